/*
 * Lazily creates one shared instance over the application context, so the singleton holds no
 * activity. getInstance is synchronized, so concurrent first calls still make only one.
 */
package settings;

import android.content.Context;

import com.evrevia.acr.database.PrefStore;

/**
 * Settings read by the recordings list.
 */
public class Preferences {
    private static Preferences instance;

    private final PrefStore store;

    private Preferences(Context context) {
        store = new PrefStore(context);
    }

    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context.getApplicationContext());
        }
        return instance;
    }

    /** Pref "exportMetadata": after each scan the list writes recordings.csv next to the recordings. */
    public boolean shouldExportMetadata() {
        // Off unless the preference has been set.
        return store.getBoolean("exportMetadata", false);
    }
}
