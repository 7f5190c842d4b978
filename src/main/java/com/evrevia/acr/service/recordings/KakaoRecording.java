/*
 * Lists the KakaoTalk call activities and callee views for the ActivityCallRecording base, across
 * several generations of its vox call screens. The getters return the static arrays as they stand.
 * register passes the class, package name and kIds to the factory.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;

import androidx.annotation.NonNull;

public class KakaoRecording extends ActivityCallRecording {

    public final static String kPackageName = "com.kakao.talk";
    public final static String kName = "kakao";

    /**
     * CecallActivity and CeCallActivity differ only in letter case, and both are listed. The rest
     * cover the vox30, vox20 and plain vox activity packages.
     */
    private final static String[] kIds =
        new String[] {"com.kakao.talk/.vox.ui.cecall.CecallActivity",
                "com.kakao.talk/.vox.ui.cecall.CeCallActivity",
                "com.kakao.talk/.vox.vox30.ui.cecall.CeCallActivity",
                "com.kakao.talk/.vox.vox20.activity.VoxVoiceTalkActivity",
                "com.kakao.talk/.vox.vox20.activity.VoxFaceTalkActivity",
                "com.kakao.talk/.vox.activity.VoxFaceTalkActivity",
                "com.kakao.talk/.vox.activity.VoxVoiceTalkActivity"};
    /**
     * Ids come from three resource packages, com.kakao.talk.vox_main, com.kakao.talk.vox and
     * com.kakao.talk. friend_info and friendInfo appear in both spellings.
     */
    private final static String[] kCalleeViewIds =
        new String[] {"com.kakao.talk.vox_main:id/tv_profile_name",
                "com.kakao.talk.vox_main:id/tv_waiting_title",
                "com.kakao.talk.vox:id/tv_profile_name",
                "com.kakao.talk.vox:id/tv_waiting_title",
                "com.kakao.talk.vox:id/friend_info",
                "com.kakao.talk.vox:id/friendInfo",
                "com.kakao.talk:id/friendInfo",
                "com.kakao.talk:id/incomingFriendInfo",
                "com.kakao.talk:id/friend_info"};

    public KakaoRecording(final Context context) {
        super(kName, context);
    }

    static void register(ActivityRecordingFactory aFactory) {
        aFactory.register(KakaoRecording.class, kPackageName, kIds);
    }

    @Override
    protected String[] getActivityIds() {
        return kIds;
    }

    @Override
    protected String[] getCalleeViewIds() {
        return kCalleeViewIds;
    }

    @NonNull
    @Override
    public String getPackageName() {
        return kPackageName;
    }
}
