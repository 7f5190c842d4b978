/*
 * Supplies the LINE Lite free-call screen and its user-name view to the ActivityCallRecording base
 * through getter overrides. register passes the class, package name and kIds to the factory.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;

import androidx.annotation.NonNull;

public class LineLiteRecording extends ActivityCallRecording{

    public final static String kPackageName = "com.linecorp.linelite";
    /**
     * Same "line" value as LineRecording.kName, although the package differs.
     */
    public final static String kName = "line";

    private final static String[] kIds =
        new String[] { "com.linecorp.linelite/.ui.android.voip.FreeCallScreenActivity"};
    private final static String[] kCalleeViewIds =
            new String[] {
                "com.linecorp.linelite:id/tv_voip_user_name"
            };

    public LineLiteRecording(Context context) {
        super(kName, context);
    }

    static void register(ActivityRecordingFactory aFactory) {
        aFactory.register(LineLiteRecording.class, kPackageName, kIds);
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
