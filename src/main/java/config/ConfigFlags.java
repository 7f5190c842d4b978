/*
 * Holds a name and four nullable values, a primary and a fallback pair of an integer and a flag.
 * The two write methods copy one pair into a PrefStore under caller-given keys, skipping each
 * null, so an entry already stored under that key is left unchanged.
 */
package config;

import com.evrevia.acr.database.PrefStore;

/**
 * Named set of audio source and flag values, with primary and fallback variants.
 */
public abstract class ConfigFlags {
    private final String name;

    protected ConfigFlags(String name) {
        this.name = name;
    }

    public abstract Integer getIntValue();

    public abstract Boolean getBoolValue();

    public abstract Integer getFallbackInt();

    public abstract Boolean getFallbackBool();

    /**
     * The integer is stored as a decimal string, e.g. 260 becomes "260", while the flag is stored
     * as a boolean.
     */
    public void writeFlags(PrefStore store, String intKey, String boolKey) {
        Integer intVal = getIntValue();
        if (intVal != null) {
            store.putString(intKey, Integer.toString(intVal));
        }

        Boolean boolVal = getBoolValue();
        if (boolVal != null) {
            store.putBoolean(boolKey, boolVal);
        }
    }

    public void writeFallbacks(PrefStore store, String intKey, String flagKey) {
        Integer intVal = getFallbackInt();
        if (intVal != null) {
            store.putString(intKey, Integer.toString(intVal));
        }

        Boolean boolVal = getFallbackBool();
        if (boolVal != null) {
            store.putBoolean(flagKey, boolVal);
        }
    }

    public String getName() {
        return name;
    }
}
