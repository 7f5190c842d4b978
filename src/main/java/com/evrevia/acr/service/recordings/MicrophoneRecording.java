/*
 * Records from the MIC source under type "mic"; everything else comes from Recording, with no call
 * info or call settings.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;
import android.media.MediaRecorder;

/** Recording from the microphone, outside any call. */
public class MicrophoneRecording extends Recording {
    public MicrophoneRecording(Context context) {
        super("mic", context);
    }

    @Override
    protected int getAudioSource() {
        return MediaRecorder.AudioSource.MIC;
    }
}
