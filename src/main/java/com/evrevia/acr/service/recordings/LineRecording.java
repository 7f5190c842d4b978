/*
 * Describes LINE calls for the ActivityCallRecording base: four free-call or VoIP activities and
 * five candidate callee name views, returned unchanged by the getters. register passes the class,
 * package name and kIds to the factory. No index table is given, so the base getCalleeViewIndices
 * applies.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;

import androidx.annotation.NonNull;

public class LineRecording extends ActivityCallRecording {

    public final static String kPackageName = "jp.naver.line.android";
    public final static String kName = "line";

    /**
     * The first entry uses the leading-dot form under jp.naver.line.android. The others name
     * classes in com.linecorp, so they are written in full.
     */
    private final static String[] kIds =
        new String[] { "jp.naver.line.android/.freecall.FreeCallActivity",
                "jp.naver.line.android/com.linecorp.voip.ui.freecall.FreeCallActivity",
                "jp.naver.line.android/com.linecorp.voip.ui.base.VoIPServiceActivity",
                "jp.naver.line.android/com.linecorp.voip2.service.VoIPServiceActivity" };
    /**
     * Separate voip, video and voice target-name ids plus a peer_name view, all under the
     * jp.naver.line.android resource package.
     */
    private final static String[] kCalleeViewIds =
        new String[] { "jp.naver.line.android:id/voipcall_target_name",
                "jp.naver.line.android:id/videocall_target_name",
                "jp.naver.line.android:id/voicecall_target_name",
                "jp.naver.line.android:id/videocall_name",
                "jp.naver.line.android:id/peer_name"
            };

    public LineRecording(Context context) {
        super(kName, context);
    }

    static void register(ActivityRecordingFactory aFactory) {
        aFactory.register(LineRecording.class, kPackageName, kIds);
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
