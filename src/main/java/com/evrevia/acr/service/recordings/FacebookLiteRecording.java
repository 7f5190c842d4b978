/*
 * Supplies the call screens of the Facebook Lite messenger package to the ActivityCallRecording
 * base. It holds static tables of activity component names and callee-view positions, and the
 * overridden getters return them unchanged. register hands the class, the package name and the
 * same kIds array to the factory.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;

import androidx.annotation.NonNull;

public class FacebookLiteRecording extends ActivityCallRecording {

    public final static String kPackageName = "com.facebook.mlite";
    /**
     * Passed to the base constructor; it holds the same value, "facebook", as
     * FacebookRecording.kName.
     */
    public final static String kName = "facebook";

    /**
     * Component name in the flattened package/class form, where a class starting with a dot is
     * relative to the package.
     */
    private final static String[] kIds =
            new String[] {
                    "com.facebook.mlite/.rtc.view.CallActivity"
            };
    /**
     * No view ids are given, so getCalleeViewIds returns null and the index table below is the
     * only callee hint this class supplies.
     */
    private final static String[] kCalleeViewIds =
            null;
    private final static int[] kCalleeViewIndicies =
            new int[] {3};

    public FacebookLiteRecording(Context context) {
        super(kName, context);
    }

    static void register(ActivityRecordingFactory aFactory) {
        aFactory.register(FacebookLiteRecording.class, kPackageName, kIds);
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
