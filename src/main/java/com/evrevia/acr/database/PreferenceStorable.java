/*
 * Keeps an EncryptedStorable subclass as one encrypted string in a PrefStore under a caller-chosen
 * key, encrypted with a separate secret. The Context variants only build a default PrefStore and
 * delegate to the store variants.
 */
package com.evrevia.acr.database;

import android.content.Context;

public abstract class PreferenceStorable extends EncryptedStorable {
    protected static PreferenceStorable loadFromPrefs(Context context, String key, String secret) {
        PrefStore prefs = new PrefStore(context);
        return loadFromStore(prefs, key, secret);
    }

    /**
     * An absent or empty entry gives null without decrypting; anything else goes through
     * EncryptedStorable.load and is cast to PreferenceStorable.
     */
    protected static PreferenceStorable loadFromStore(PrefStore prefs, String key, String secret) {
        String data = prefs.getString(key, "");

        if (data.isEmpty()) {
            return null;
        }

        EncryptedStorable state = EncryptedStorable.load(data, secret);
        return (PreferenceStorable) state;
    }

    public void saveToPrefs(Context context, String key, String secret) {
        PrefStore prefs = new PrefStore(context);
        saveToStore(prefs, key, secret);
    }

    /**
     * Replaces any earlier value under the key with the new encrypted text.
     */
    public void saveToStore(PrefStore prefs, String key, String secret) {
        String data = save(secret);
        prefs.putString(key, data);
    }
}
