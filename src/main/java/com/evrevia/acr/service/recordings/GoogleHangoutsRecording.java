/*
 * Maps the two Hangouts call activities and three candidate callee views onto the
 * ActivityCallRecording base. register sends the class, the package name and kIds to the factory.
 * Unlike the two Facebook recordings, it does not override getCalleeViewIndices, so the base class
 * version applies.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;

import androidx.annotation.NonNull;

public class GoogleHangoutsRecording extends ActivityCallRecording {

    public final static String kPackageName = "com.google.android.talk";
    public final static String kName = "hangouts";

    private final static String[] kIds =
        new String[] {
            "com.google.android.talk/com.google.android.apps.hangouts.hangout.HangoutActivity",
            "com.google.android.talk/com.google.android.apps.hangouts.elane.CallActivity"
        };
    /**
     * The second entry carries the com.google.android.apps.hangouts prefix rather than
     * kPackageName. The third names a status overlay rather than a title view.
     */
    private final static String[] kCalleeViewIds =
        new String[] {
            "com.google.android.talk:id/hangout_title_text",
            "com.google.android.apps.hangouts:id/hangout_title_text",
            "com.google.android.talk:id/status_overlay_text"
        };

    public GoogleHangoutsRecording(Context context) {
        super(kName, context);
    }

    static void register(ActivityRecordingFactory aFactory) {
        aFactory.register(GoogleHangoutsRecording.class, kPackageName, kIds);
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
