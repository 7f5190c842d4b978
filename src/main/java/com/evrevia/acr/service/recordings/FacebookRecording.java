/*
 * Describes Facebook Messenger calls for the ActivityCallRecording base: four in-call activity
 * component names, two callee view resource ids and an index list, all static and returned as-is
 * by the getters. register gives the factory the class, package name and kIds, so one array serves
 * both registration and getActivityIds.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;

import androidx.annotation.NonNull;

public class FacebookRecording extends ActivityCallRecording {

    public final static String kPackageName = "com.facebook.orca";
    public final static String kName = "facebook";

    /**
     * Full class names follow the slash because these activities live outside the
     * com.facebook.orca class prefix, so the dot shorthand cannot be used.
     */
    private final static String[] kIds =
        new String[] {
            "com.facebook.orca/com.facebook.messaging.rtc.incall.activity.InCallActivity",
            "com.facebook.orca/com.facebook.rtc.activities.InCallActivity",
            "com.facebook.orca/com.facebook.rtc.activities.WebrtcIncallActivity",
            "com.facebook.orca/com.facebook.rtc.activities.WebrtcIncallFragmentHostActivity"
        };
    /**
     * Resource names in the package:id/name form that Android reports for views in the
     * accessibility tree.
     */
    private final static String[] kCalleeViewIds =
        new String[] {
            "com.facebook.orca:id/contact_display_name",
            "com.facebook.orca:id/minimize_button_text"
        };
    /**
     * Handed to the base class unchanged through getCalleeViewIndices, alongside the view ids
     * above rather than in place of them.
     */
    private final static int[] kCalleeViewIndicies =
        new int[] {2, 3, 4, 6};

    public FacebookRecording(Context context) {
        super(kName, context);
    }

    static void register(ActivityRecordingFactory aFactory) {
        aFactory.register(FacebookRecording.class, kPackageName, kIds);
    }

    @Override
    protected String[] getActivityIds() {
        return kIds;
    }

    @Override
    protected String[] getCalleeViewIds() {
        return kCalleeViewIds;
    }

    @Override
    protected int[] getCalleeViewIndices() {
        return kCalleeViewIndicies;
    }

    @NonNull
    @Override
    public String getPackageName() {
        return kPackageName;
    }
}
