/*
 * Decides, from the source number alone, which audio sources take BaseRecorder's PCM path, and
 * whether the device can offer them.
 */
package com.evrevia.acr.service.recorders;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Audio sources from EXTENDED_SOURCE up are EXTENDED_SOURCE plus a MediaRecorder.AudioSource
 * (260 = VOICE_CALL, 262 = VOICE_RECOGNITION, 263 = VOICE_COMMUNICATION): the app reads them as
 * PCM through AudioRecord and encodes them itself instead of leaving that to MediaRecorder.
 */
public final class RecorderSupport {
    public static final int EXTENDED_SOURCE = 256;

    private RecorderSupport() {
    }

    static boolean isExtendedSource(int source) {
        // Any value of 256 or more counts, e.g. 263; BaseRecorder subtracts EXTENDED_SOURCE again.
        return source >= EXTENDED_SOURCE;
    }

    /** Only PCM that the app reads itself can be raised in level. */
    public static boolean supportsLevelEnhancement(int source) {
        return isExtendedSource(source);
    }

    /** The PCM sources need a microphone input that AudioRecord can read at 8 kHz. */
    public static boolean hasExtendedAudioSources(Context context) {
        // Checks the same 8 kHz mono 16-bit setup that BaseRecorder uses for AMR; a minimum buffer
        // of zero or less means AudioRecord cannot use it.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
                && AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
    }
}
