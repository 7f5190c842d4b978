/*
 * Shared layer for phone and VoIP call recordings on top of Recording. It holds the other party's
 * CallInfo and broadcasts changes to listeners. The audio source, level enhancement and speaker
 * option are read through the preference keys the subclass passes in. prepareAudio may turn on the
 * speaker and raise the in-call volume, and restoreAudio undoes only what prepareAudio itself
 * changed. Static helpers cover the on/off switch, the skip list, dropping short calls and file
 * naming.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.CallInfo;
import com.evrevia.acr.service.recorders.RecorderSupport;

import ads.interstitial.BillingManager;
import app.devices.PromoConfig;
import app.helpers.AppUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Recording of a call, phone or VoIP. Knows the other party (CallInfo) and takes its audio
 * source, level enhancement and speaker option from the preference keys its subclass names.
 */
public abstract class CallRecording extends Recording {
    public static abstract class Listener extends Recording.Listener {
        /** The call info became known or changed; also sent to listeners added after that. */
        public void onCallInfo(CallRecording sender) {
        }
    }

    private static final String ENABLED_PREF = "callRecordingEnabled";
    private static final String SKIP_PREF = "servicesToSkip";
    /**
     * Limits how much of the sanitized callee goes into a file name.
     */
    private static final int MAX_CALLEE_LENGTH = 64;

    private final String sourcePref;
    private final int defaultSource;
    private final String enhancePref;
    private final String speakerPref;
    private CallInfo callInfo;
    /**
     * Ensures restoreAudio never turns off a speaker that was already on before recording.
     */
    private boolean speakerTurnedOn;
    /**
     * -1 means no volume was saved; any value of 0 or more is restored.
     */
    private int savedCallVolume = -1;

    protected CallRecording(String type, Context context, String sourcePref, int defaultSource,
                            String enhancePref, String speakerPref) {
        super(type, context);
        this.sourcePref = sourcePref;
        this.defaultSource = defaultSource;
        this.enhancePref = enhancePref;
        this.speakerPref = speakerPref;
    }

    public static boolean isEnabled(PrefStore prefs) {
        return prefs.getBoolean(ENABLED_PREF, true);
    }

    public static void setEnabled(PrefStore prefs, boolean enabled) {
        prefs.putBoolean(ENABLED_PREF, enabled);
    }

    /** Services ("phone" or a VoIP package name) whose calls are not recorded. */
    public static HashSet<String> getServicesToSkip(Context context, PrefStore prefs) {
        // Returns a new set, so callers can change it without touching the stored one.
        return new HashSet<String>(prefs.getStringSet(SKIP_PREF));
    }

    public static void setServicesToSkip(PrefStore prefs, Set<String> services) {
        prefs.putStringSet(SKIP_PREF, services);
    }

    /**
     * True when "dontSaveShortCallsTimed" (seconds, a premium option) is set and the call lasted
     * less; durationMs is the recording length in milliseconds.
     */
    public static boolean shouldDiscard(Context context, PrefStore prefs, int durationMs) {
        long minSeconds;
        try {
            // Stored as a string; an unparsable value counts as 0, which turns the option off.
            minSeconds = Long.parseLong(prefs.getString("dontSaveShortCallsTimed", "0"));
        } catch (NumberFormatException e) {
            minSeconds = 0;
        }
        // Example: "10" with 7500 ms gives 7500 < 10000, so the call is discarded if premium; 0 or
        // a negative value never discards.
        return minSeconds > 0 && durationMs < minSeconds * 1000
                && BillingManager.getInstance(context).hasPremium();
    }

    /**
     * The volume is raised through AudioManager.setStreamVolume, which every supported API level
     * lets an app do; a device that refuses it (SecurityException) is left as it is.
     */
    public static boolean isMaximizeInCallVolumeAvailable() {
        return true;
    }

    /** base, then "_" and the callee made safe for a file name (cut to 64 characters). */
    public static String generateBaseFileName(String type, String base, String callee, String ext) {
        // A null or empty callee leaves base unchanged.
        if (TextUtils.isEmpty(callee))
            return base;
        String safe = AppUtils.sanitizeName(callee);
        // Example: a sanitized callee of 80 characters keeps its first 64.
        if (safe.length() > MAX_CALLEE_LENGTH)
            safe = safe.substring(0, MAX_CALLEE_LENGTH);
        return base + "_" + safe;
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }

    public void setCallInfo(CallInfo info) {
        callInfo = info;
        fire(new Event() {
            // Only listeners of this class's Listener type get the event.
            public void send(Recording.Listener listener) {
                if (listener instanceof Listener)
                    ((Listener) listener).onCallInfo(CallRecording.this);
            }
        });
    }

    /** Whether this call's service is in the set (see getServicesToSkip). */
    public boolean isInList(Set set) {
        // Matched on the service id: the type ("phone") for phone calls, the package name for
        // VoIP.
        return set.contains(getServiceId());
    }

    protected String getServiceId() {
        return getType();
    }

    @Override
    public void addListener(final Recording.Listener listener) {
        super.addListener(listener);
        // A late listener still gets the current info, posted to the main thread rather than
        // called inline.
        if (callInfo != null && listener instanceof Listener)
            postToMain(new Runnable() {
                @Override
                public void run() {
                    ((Listener) listener).onCallInfo(CallRecording.this);
                }
            });
    }

    @Override
    protected int getAudioSource() {
        try {
            // Stored as a string; an unparsable value falls back to the subclass default.
            return Integer.parseInt(getCommonPreferences().getString(sourcePref, Integer.toString(defaultSource)));
        } catch (NumberFormatException e) {
            return defaultSource;
        }
    }

    @Override
    protected boolean isLevelEnhanced() {
        // Both must hold: a PCM source, and the subclass's setting turned on.
        return RecorderSupport.supportsLevelEnhancement(getAudioSource())
                && getCommonPreferences().getBoolean(enhancePref, false);
    }

    @Override
    protected String generateFileName(long time, String extension) {
        // The time-based base name, then "_" and the number when one is known.
        return generateBaseFileName(getType(), generateBaseFileName(getType(), time),
                callInfo == null ? null : callInfo.number, extension);
    }

    protected AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Speaker on for the microphone source when asked, in-call volume at maximum when asked. */
    @Override
    protected void prepareAudio() {
        AudioManager audioManager = getAudioManager();
        PrefStore prefs = getCommonPreferences();
        // The speaker is only switched on for the MIC source, when asked, and when it is not on
        // already.
        if (getAudioSource() == MediaRecorder.AudioSource.MIC && prefs.getBoolean(speakerPref, false)
                && !audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
            speakerTurnedOn = true;
        }
        if (isMaximizeInCallVolumeAvailable() &&
                prefs.getBoolean("maximizeInCallVolume", PromoConfig.defaultMaximizeInCallVolume(getContext()))) {
            try {
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                // Saved only after setStreamVolume succeeded, so restoreAudio never resets a
                // volume that was not changed.
                savedCallVolume = volume;
            } catch (SecurityException ignored) {
            }
        }
    }

    @Override
    protected void restoreAudio() {
        AudioManager audioManager = getAudioManager();
        if (speakerTurnedOn) {
            audioManager.setSpeakerphoneOn(false);
            speakerTurnedOn = false;
        }
        if (savedCallVolume >= 0) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedCallVolume, 0);
            } catch (SecurityException ignored) {
            }
            // Reset so that a second restoreAudio does nothing.
            savedCallVolume = -1;
        }
    }

    @Override
    protected boolean shouldKeep(int durationMs) {
        return !shouldDiscard(getContext(), getCommonPreferences(), durationMs);
    }

    /** Adds direction and callee; a callee on "autoStarCallees" is starred when entitled. */
    @Override
    protected Map<String, String> getProperties(int durationMs) {
        Map<String, String> properties = super.getProperties(durationMs);
        if (callInfo != null) {
            properties.put("direction", callInfo.direction.name());
            if (callInfo.number != null) {
                properties.put("callee", callInfo.number);
                // Starred only when the callee is on the list and some entitlement is held.
                if (AppUtils.isCalleeListed(getContext(), getCommonPreferences(), "autoStarCallees", null,
                        getType(), callInfo.number) && BillingManager.getInstance(getContext()).hasAnyEntitlement())
                    properties.put("starred", String.valueOf(true));
            }
        }
        return properties;
    }
}
