/*
 * Keeps the last reported helper state string in the app preferences under one key, or removes
 * that key when given null.
 */
package status;

import android.content.Context;

import com.evrevia.acr.database.PrefStore;

/**
 * Last state the helper app reported through its "helper_state" broadcast.
 */
public final class HelperState {
    private static final String PREF_KEY = "helperState";

    private HelperState() {
    }

    /** A null state forgets the stored one. */
    public static void setState(Context context, String state) {
        PrefStore prefs = new PrefStore(context);
        if (state == null)
            prefs.remove(PREF_KEY);
        else
            prefs.putString(PREF_KEY, state);
    }
}
