/*
 * Called once for a settings fragment. It sets each dependent row's visibility from the stored
 * values. It keeps the shake-mark rows in step by re-running the same check whenever the master
 * switch changes. Rows absent from the screen are skipped.
 */
package app.settings;

import android.os.Handler;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.evrevia.acr.database.PrefStore;

/**
 * Binds the recording-time options of the general settings screen whose rows depend on other
 * stored settings.
 */
public class CommonPrefsBinder {
    public static void bind(final PreferenceFragmentCompat fragment, final PrefStore prefs, final Handler handler) {
        // hiding the recording widget is offered only while calls are recorded automatically
        // (autorecord lives on the call settings screen, so it is read from the store)
        Preference hideWidget = fragment.findPreference("hideWidget");
        if (hideWidget != null)
            hideWidget.setVisible(prefs.getBoolean("autorecord", true));

        // the shake-mark threshold and vibration rows are shown only while shake marking is on
        final Runnable updateShakeMark = new Runnable() {
            @Override
            public void run() {
                boolean enabled = prefs.getBoolean("recordingShakeMarkEnabled", false);
                for (String key : new String[]{"shakeDetectorThreshold", "recordingShakeMarkVibrate"}) {
                    Preference pref = fragment.findPreference(key);
                    if (pref != null)
                        pref.setVisible(enabled);
                }
            }
        };
        // Run once now for the initial state; the listener below only reacts to later changes.
        updateShakeMark.run();

        Preference shakeMark = fragment.findPreference("recordingShakeMarkEnabled");
        if (shakeMark != null)
            shakeMark.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // posted: the store holds the new value only after this listener returns true
                    handler.post(updateShakeMark);
                    // Returning true accepts the change so it is stored. The handler must run on
                    // the UI thread, because the posted runnable changes row visibility.
                    return true;
                }
            });
    }
}
