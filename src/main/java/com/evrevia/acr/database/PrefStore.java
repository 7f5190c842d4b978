/*
 * Wraps one SharedPreferences file, by default the package's "_preferences" file, with typed
 * getters and setters that mostly write asynchronously through apply. Maps are kept as one JSON
 * string per key. loadMap reads that string back and also accepts a Base64 Java-serialized form,
 * which it rewrites as JSON after a successful read. toJson and fromJson are static and need no
 * instance.
 */
package com.evrevia.acr.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefStore {

    private final SharedPreferences prefs ;

    public PrefStore(Context context) {
        // This name matches the file Android uses for a package's default shared preferences.
        String prefsName = context.getPackageName() + "_preferences" ;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS) ;
    }

    public PrefStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS) ;
    }

    public boolean hasKey(String name) {
        return prefs.contains(name);
    }

    public Set getAllKeys() {
        return prefs.getAll().keySet();
    }

    public float getFloat(String name, float defaultValue) {
        return prefs.getFloat(name, defaultValue);
    }

    public long getLong(String name, long defaultValue) {
        SharedPreferences prefs = this.prefs ;
        try {
            // A value saved as int makes getLong throw ClassCastException; the value is then read
            // as an int and widened to long.
            return prefs.getLong(name, defaultValue);
        } catch (ClassCastException e) {
            return prefs.getInt(name, (int) defaultValue) ;
        }
    }

    public String getString(String name, String defaultValue) {
        return prefs.getString(name, defaultValue);
    }

    public Set getStringSet(String name) {
        // Returns a new empty set when the key is absent, not null.
        return prefs.getStringSet(name, new HashSet());
    }

    /**
     * Returns false when the stream can't be read or a class in it is unknown. A decoded object
     * that is not a Map leaves map unchanged.
     */
    private boolean deserializeMap(String encoded, final Map map) {
        try {
            ByteArrayInputStream bi = new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT));
            ObjectInputStream ois = new ObjectInputStream(bi);
            Object restoreObject = ois.readObject();
            if (restoreObject instanceof Map) {
                final Map restoredMap = (Map) restoreObject ;
                map.putAll(restoredMap);
            }
        } catch (IOException e) {
            return false ;
        } catch (ClassNotFoundException e) {
            return false ;
        }
        return true;
    }

    public void loadMap(String propName, final Map map) {
        String s = prefs.getString(propName, null);
        if (s != null) {
            // JSON is tried first, and only text that fails JSON parsing goes to deserializeMap. A
            // successful read there is saved back as JSON, so later loads take the first path.
            // Entries are added to map, and existing ones stay unless a key overwrites them.
            boolean loaded = fromJson(s, map) ;
            if (!loaded) {
                loaded = deserializeMap(s, map) ;
                if (loaded)
                    putMap(propName, map) ;
            }
        }
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return prefs.getBoolean(name, defaultValue);
    }

    public void remove(String key) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        edit.apply();
    }

    public void removeSync(String key) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        // commit writes synchronously and blocks until the file is stored, unlike the apply in
        // remove.
        edit.commit();
    }

    public void putLong(String name, long value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(name, value);
        edit.apply();
    }

    public void putString(String name, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(name, value);
        edit.apply();
    }

    public static String toJson(Map map) {
        JSONObject obj = new JSONObject() ;
        for (Object key0 : map.keySet()) {
            // Keys must be Strings; any other key type throws ClassCastException. Entries that
            // JSONObject rejects are skipped.
            String key = (String) key0 ;
            try {
                obj.put(key, map.get(key)) ;
            }
            catch (JSONException e) {
            }
        }
        return obj.toString() ;
    }

    public static boolean fromJson(String json, Map target) {
        JSONObject obj = null ;
        try {
            obj = new JSONObject(json) ;
        } catch (JSONException e) {
            return false;
        }
        Iterator<String> it = obj.keys() ;
        while (it.hasNext()) {
            String name = it.next();
            // optString turns any present value into its string form, so non-string JSON values
            // are kept here as text, unlike in CallRecord.
            String value = obj.optString(name, null) ;
            if (value != null)
                target.put(name, value) ;
        }
        // Returns true for any JSON object that parses, even an empty one.
        return true ;
    }

    public void putMap(String propName, final Map map) {
        SharedPreferences.Editor edit = prefs.edit();

        String json = toJson(map) ;
        // The whole map replaces the previous value, so keys absent from map are gone after this
        // call.
        edit.putString(propName, json);
        edit.apply();
    }

    public void putStringSet(String name, final Set set) {
        SharedPreferences.Editor edit = prefs.edit();
        // The key is removed and applied before the new set is put and applied, so the stored set
        // is replaced as a whole.
        edit.remove(name);
        edit.apply();
        edit.putStringSet(name, set);
        edit.apply();
    }

    public void putBoolean(String name, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(name, value);
        edit.apply();
    }

}
