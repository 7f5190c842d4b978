/*
 * Supplies the Hike app's single voice/video call activity and its one partner-name view to the
 * ActivityCallRecording base through plain getter overrides. register passes the class, package
 * name and kIds to the factory.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;

import androidx.annotation.NonNull;

public class HikeRecording extends ActivityCallRecording {

    public final static String kPackageName = "com.hike.chat.stickers";
    public final static String kName = "hike";

    /**
     * Full class name after the slash, since com.bsb.hike is not under the package prefix.
     */
    private final static String[] kIds =
        new String[] {"com.hike.chat.stickers/com.bsb.hike.voip.view.VideoVoiceActivity"};
    private final static String[] kCalleeViewIds =
        new String[] {"com.hike.chat.stickers:id/tv_partner_name"};

    public HikeRecording(Context context) {
        super(kName, context);
    }

    static void register(ActivityRecordingFactory aFactory) {
        aFactory.register(HikeRecording.class, kPackageName, kIds);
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
