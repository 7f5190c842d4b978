/*
 * Checks that PrefStore reloads a saved map in a new instance, and that it reads an int written
 * straight into the default preferences file as a long.
 */
package com.evrevia.acr.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mapSavedByOneStoreIsLoadedByAnother() {
        Map<String, String> saved = new HashMap<>();
        saved.put("starred", "true");
        saved.put("comment", "call back");
        // Separate PrefStore instances make the map go through storage instead of staying in
        // memory.
        new PrefStore(context).putMap("props", saved);

        Map<String, String> loaded = new HashMap<>();
        new PrefStore(context).loadMap("props", loaded);

        assertEquals(saved, loaded);
    }

    @Test
    public void intStoredUnderKeyIsReadAsLong() {
        // Writes an int directly to the default shared-preferences file, named after the package,
        // which PrefStore reads, so getLong must convert the int and return 7.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putInt("count", 7).commit();

        assertEquals(7L, new PrefStore(context).getLong("count", 0L));
    }
}
