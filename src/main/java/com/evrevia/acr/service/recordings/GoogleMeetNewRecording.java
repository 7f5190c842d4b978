/*
 * Handles Google Meet calls shown in the tachyon package's SingleCallActivity. Instead of reading
 * a callee name from the screen, it overrides tryGetCallInfoInner to set a fixed, localized
 * meeting label with unknown direction, so its callee view table is empty. register gives the
 * factory this class, the package name and the single activity id.
 */
package com.evrevia.acr.service.recordings;

import app.devices.StringIds;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.evrevia.acr.service.CallInfo;

import java.util.Set;

public class GoogleMeetNewRecording extends ActivityCallRecording {
    public final static String kPackageName = "com.google.android.apps.tachyon";
    /**
     * Equal to GoogleMeetRecording.kName, although that class registers a different package.
     */
    public final static String kName = "gmeet";

    private final static String[] kIds =
            new String[]{
                    "com.google.android.apps.tachyon/com.google.android.libraries.communications.conference.ui.callui.SingleCallActivity"
            };
    /**
     * Empty rather than null; this class never takes the callee from a view, because of the
     * override below.
     */
    private final static String[] kCalleeViewIds = new String[0];

    public GoogleMeetNewRecording(Context context) {
        super(kName, context);
    }

    static void register(ActivityRecordingFactory aFactory) {
        aFactory.register(GoogleMeetNewRecording.class, kPackageName, kIds);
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
     * Ignores both the node and the visited set, and always succeeds. It sets call info to
     * direction Unknown with the text of StringIds.meetingCalleeName, looked up through the base
     * context on each call, then returns true.
     */
    @Override
    protected boolean tryGetCallInfoInner(@NonNull AccessibilityNodeInfo aInfo, Set<AccessibilityNodeInfo> aVisitedNodes) {
        setCallInfo(new CallInfo(CallInfo.CallDirection.Unknown, getContext().getString(StringIds.meetingCalleeName)));
        return true;
    }
}
