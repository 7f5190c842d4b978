/*
 * Phone-call recording built on CallRecording, using the phone preference keys and service id
 * "phone". CallInfo is given at construction and can be updated when the number arrives later. On
 * Android 10 and above, an optional setting switches audio to communication mode in prepareAudio.
 * turnOffQForceInCommMode switches it back, and it is static so that only a Context and
 * preferences are needed.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.CallInfo;

/**
 * Recording of a phone call. Settings: "callsAudioSource", "callsEnhanceAudioLevel",
 * "useSpeakerForMicAudioSource", "autoRecordingDelay" (seconds) and, from Android 10,
 * "qPhoneForceInCommMode", which puts audio into MODE_IN_COMMUNICATION while recording.
 */
public class PhoneRecording extends CallRecording {
    public static final Integer kAudioSourcePrefDefaultValue = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    public PhoneRecording(CallInfo callInfo, Context context) {
        super("phone", context, "callsAudioSource", kAudioSourcePrefDefaultValue,
                "callsEnhanceAudioLevel", "useSpeakerForMicAudioSource");
        setCallInfo(callInfo);
    }

    /** In milliseconds. */
    public static int getAutoRecordingStartDelay(PrefStore prefs) {
        // The default 0 starts at once; 1.5 gives 1500.
        return (int) (prefs.getFloat("autoRecordingDelay", 0f) * 1000);
    }

    public int getAutoRecordingStartDelay() {
        return getAutoRecordingStartDelay(getCommonPreferences());
    }

    /** Sets the number learned after the call began; the direction stays. */
    public void updateCallee(String number) {
        CallInfo info = getCallInfo();
        // Without earlier info, the direction is Unknown.
        setCallInfo(new CallInfo(info != null ? info.direction : CallInfo.CallDirection.Unknown, number));
    }

    private static boolean forcesCommMode(PrefStore prefs) {
        // SDK 29 is Android 10; below it the setting is ignored.
        return Build.VERSION.SDK_INT >= 29 && prefs.getBoolean("qPhoneForceInCommMode", false);
    }

    @Override
    protected void prepareAudio() {
        // Speaker and volume are handled first, then the mode.
        super.prepareAudio();
        if (forcesCommMode(getCommonPreferences()))
            getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /** Ends the MODE_IN_COMMUNICATION that qPhoneForceInCommMode set for the call. */
    public static void turnOffQForceInCommMode(Context context, PrefStore prefs) {
        if (!forcesCommMode(prefs))
            return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The mode returns to normal only while it is still in communication, so a mode set by
        // something else is left as it is.
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
            audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
