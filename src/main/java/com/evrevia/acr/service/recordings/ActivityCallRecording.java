/*
 * Base class for recordings of VoIP calls made in other apps. Subclasses name the app package, its
 * call screens, and where the callee appears. tryGetCallInfoInner searches an accessibility node
 * tree for that text and stores it through setCallInfo, which notifies listeners. The package name
 * doubles as the service id for the skip list. The auto-start delay is read in seconds and
 * returned in milliseconds.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.CallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Recording of a VoIP call in another app, known by its call screens. Settings:
 * "voipCallsAudioSource", "voipCallsEnhanceAudioLevel", "useSpeakerForVoipMicAudioSource" and
 * "voipAutoRecordingDelay" (seconds).
 */
public abstract class ActivityCallRecording extends CallRecording {
    public static final Integer kAudioSourcePrefDefaultValue = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    protected ActivityCallRecording(String name, Context context) {
        super(name, context, "voipCallsAudioSource", kAudioSourcePrefDefaultValue,
                "voipCallsEnhanceAudioLevel", "useSpeakerForVoipMicAudioSource");
    }

    /** Call screens as flattened component names "package/class". */
    protected abstract String[] getActivityIds();

    /** View resource names "package:id/name" that may show the callee; may be null. */
    protected abstract String[] getCalleeViewIds();

    @NonNull
    public abstract String getPackageName();

    /** Positions, among the call screen's nodes with text in tree order, that may show the callee. */
    protected int[] getCalleeViewIndices() {
        return null;
    }

    @Override
    protected String getServiceId() {
        return getPackageName();
    }

    /** In milliseconds. */
    public static int getAutoRecordingStartDelay(PrefStore prefs) {
        // Example: the default 2 gives 2000 and 1.5 gives 1500; the cast drops any fraction of a
        // millisecond.
        return (int) (prefs.getFloat("voipAutoRecordingDelay", 2f) * 1000);
    }

    public int getAutoRecordingStartDelay() {
        return getAutoRecordingStartDelay(getCommonPreferences());
    }

    /**
     * Finds the callee on a call screen: the text of the first listed view id that has one, else
     * the text at the first listed position. Sets the call info and returns true when found.
     */
    protected boolean tryGetCallInfoInner(@NonNull AccessibilityNodeInfo aInfo, Set<AccessibilityNodeInfo> aVisitedNodes) {
        String[] ids = getCalleeViewIds();
        if (ids != null) {
            for (String id : ids) {
                // Ids are tried in listed order, and matches within one id in the order the
                // framework returns them; empty texts are passed over.
                for (AccessibilityNodeInfo node : aInfo.findAccessibilityNodeInfosByViewId(id)) {
                    if (!TextUtils.isEmpty(node.getText())) {
                        setCallInfo(new CallInfo(node.getText().toString()));
                        return true;
                    }
                }
            }
        }
        int[] indices = getCalleeViewIndices();
        if (indices == null)
            return false;
        List<CharSequence> texts = new ArrayList<>();
        // The visited set comes from the caller, so nodes already in it are skipped and not
        // counted, which shifts the positions.
        collectTexts(aInfo, aVisitedNodes, texts);
        for (int index : indices) {
            // Out-of-range indices are skipped; e.g. indices {3, 0} with two texts pick text 0.
            if (index < texts.size()) {
                setCallInfo(new CallInfo(texts.get(index).toString()));
                return true;
            }
        }
        return false;
    }

    private static void collectTexts(AccessibilityNodeInfo node, Set<AccessibilityNodeInfo> visited, List<CharSequence> texts) {
        // Null children are skipped, and a node already in the set is never visited twice, which
        // also guards against cycles.
        if (node == null || !visited.add(node))
            return;
        if (!TextUtils.isEmpty(node.getText()))
            texts.add(node.getText());
        // Depth-first, parent before children, so the positions follow tree order.
        for (int i = 0; i < node.getChildCount(); i++)
            collectTexts(node.getChild(i), visited, texts);
    }
}
