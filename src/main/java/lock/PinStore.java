/*
 * Keeps the PIN lock: setPin stores HashUtils.sha1 of the PIN under one preference key, and
 * checkPin compares hashes, returning false whenever no PIN is set. The open state is a static
 * volatile flag shared by the whole process. Only verifyPin sets it and only lock clears it, so
 * changing or removing the PIN leaves it as it is.
 */
package lock;

import app.helpers.HashUtils;
import com.evrevia.acr.database.PrefStore;

/**
 * The PIN lock: only a hash of the PIN is stored. The unlocked state lives in the process and is
 * dropped by lock() (the main screen locks again when it is paused).
 */
public final class PinStore {
    private static final String KEY = "pinLockHash";

    private static volatile boolean unlocked = false;

    private PinStore() {
    }

    public static boolean isPinSet(PrefStore prefs) {
        // An empty stored hash means no PIN, which is also what remove leaves behind.
        return !prefs.getString(KEY, "").isEmpty();
    }

    /** A null PIN removes the lock. */
    public static void setPin(PrefStore prefs, String pin) {
        if (pin == null)
            prefs.remove(KEY);
        else
            prefs.putString(KEY, HashUtils.sha1(pin));
    }

    public static boolean checkPin(PrefStore prefs, String pin) {
        String hash = prefs.getString(KEY, "");
        return pin != null && !hash.isEmpty() && hash.equals(HashUtils.sha1(pin));
    }

    /** checkPin, and on success the lock opens. */
    public static boolean verifyPin(PrefStore prefs, String pin) {
        if (!checkPin(prefs, pin))
            return false;
        unlocked = true;
        return true;
    }

    public static boolean isUnlocked() {
        return unlocked;
    }

    public static void lock() {
        unlocked = false;
    }
}
