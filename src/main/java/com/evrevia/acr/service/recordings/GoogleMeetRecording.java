/*
 * Covers Google Meet calls in the com.google.android.apps.meetings package. It registers two call
 * activities with the factory and supplies no callee views. Its tryGetCallInfoInner override
 * replaces any screen parsing with a fixed localized meeting label. The shape is the same as
 * GoogleMeetNewRecording, except for the package and the second activity.
 */
package com.evrevia.acr.service.recordings;

import app.devices.StringIds;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.evrevia.acr.service.CallInfo;

import java.util.Set;

public class GoogleMeetRecording extends ActivityCallRecording {
    public final static String kPackageName = "com.google.android.apps.meetings";
    /**
     * Same "gmeet" value as GoogleMeetNewRecording.kName, so the two Meet packages share one name.
     */
    public final static String kName = "gmeet";

    /**
     * The first id spells out the full class name. The second uses the leading-dot form, which
     * expands to com.google.android.apps.meetings.conference.ConferenceActivity.
     */
    private final static String[] kIds =
            new String[]{
                    "com.google.android.apps.meetings/com.google.android.libraries.communications.conference.ui.callui.SingleCallActivity",
                    "com.google.android.apps.meetings/.conference.ConferenceActivity"
            };
    private final static String[] kCalleeViewIds = new String[0];

    public GoogleMeetRecording(Context context) {
        super(kName, context);
    }

    static void register(ActivityRecordingFactory aFactory) {
        aFactory.register(GoogleMeetRecording.class, kPackageName, kIds);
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

    /**
     * Returns true without walking aInfo. The result is always direction Unknown with the
     * meetingCalleeName string resource as the callee.
     */
    @Override
    protected boolean tryGetCallInfoInner(@NonNull AccessibilityNodeInfo aInfo, Set<AccessibilityNodeInfo> aVisitedNodes) {
        setCallInfo(new CallInfo(CallInfo.CallDirection.Unknown, getContext().getString(StringIds.meetingCalleeName)));
        return true;
    }
}
