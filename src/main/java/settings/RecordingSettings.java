/*
 * Copies the recording preferences into a JSON object under their own keys. Unset values fall back
 * to defaults taken from BaseRecorder, PhoneRecording, ActivityCallRecording and PromoConfig, so
 * every key is always present in the result.
 */
package settings;

import android.content.Context;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.recorders.BaseRecorder;
import com.evrevia.acr.service.recordings.ActivityCallRecording;
import com.evrevia.acr.service.recordings.PhoneRecording;

import app.devices.PromoConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recording settings sent to the helper app with each start request, so it records as this
 * app would. Keys are the preference keys.
 */
public class RecordingSettings {
    /**
     * Boolean preferences copied as they are, each false when unset; a new flag of that kind only
     * needs adding here.
     */
    private static final String[] FLAGS = {"callsEnhanceAudioLevel", "voipCallsEnhanceAudioLevel",
            "useSpeakerForMicAudioSource", "useSpeakerForVoipMicAudioSource", "voipForceInCallMode",
            "qPhoneForceInCommMode"};

    private final Context context;
    private final PrefStore prefs;

    public RecordingSettings(Context context, PrefStore prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(BaseRecorder.FORMAT_PREF, prefs.getString(BaseRecorder.FORMAT_PREF, BaseRecorder.FORMAT_M4A));
        // The audio source defaults are converted with toString, so every value in the object is
        // either a string or a boolean.
        json.put("callsAudioSource", prefs.getString("callsAudioSource",
                PhoneRecording.kAudioSourcePrefDefaultValue.toString()));
        json.put("voipCallsAudioSource", prefs.getString("voipCallsAudioSource",
                ActivityCallRecording.kAudioSourcePrefDefaultValue.toString()));
        for (String flag : FLAGS)
            json.put(flag, prefs.getBoolean(flag, false));
        // Unlike the flags, its default comes from PromoConfig for this context.
        json.put("maximizeInCallVolume", prefs.getBoolean("maximizeInCallVolume",
                PromoConfig.defaultMaximizeInCallVolume(context)));
        return json;
    }
}
