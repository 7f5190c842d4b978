/*
 * Checks PinStore's static PIN handling against a PrefStore: setting, hashing, checking and
 * clearing a PIN, and an unlocked flag that only verifyPin sets and lock() clears. isUnlocked()
 * takes no store, so the flag is held in PinStore itself, and tearDown() locks after every test so
 * that it cannot carry into the next.
 */
package lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evrevia.acr.database.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinStoreTest {
    private final PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        PinStore.lock();
    }

    @Test
    public void withoutPinNothingMatches() {
        assertFalse(PinStore.isPinSet(prefs));
        assertFalse(PinStore.checkPin(prefs, ""));
        assertFalse(PinStore.verifyPin(prefs, "1234"));
        assertFalse(PinStore.isUnlocked());
    }

    @Test
    public void storedPinIsCheckedByItsHash() {
        PinStore.setPin(prefs, "1234");

        assertTrue(PinStore.isPinSet(prefs));
        // The stored pinLockHash differs from the PIN as typed.
        assertNotEquals("1234", prefs.getString("pinLockHash", ""));
        assertTrue(PinStore.checkPin(prefs, "1234"));
        assertFalse(PinStore.checkPin(prefs, "4321"));
        assertFalse(PinStore.checkPin(prefs, null));
        // checkPin only compares; unlocking is left to verifyPin.
        assertFalse("checkPin alone does not unlock", PinStore.isUnlocked());
    }

    @Test
    public void verifyUnlocksUntilLocked() {
        PinStore.setPin(prefs, "1234");

        // A wrong PIN returns false and leaves the store locked.
        assertFalse(PinStore.verifyPin(prefs, "0000"));
        assertFalse(PinStore.isUnlocked());
        assertTrue(PinStore.verifyPin(prefs, "1234"));
        assertTrue(PinStore.isUnlocked());
        PinStore.lock();
        assertFalse(PinStore.isUnlocked());
    }

    @Test
    public void nullPinRemovesTheLock() {
        PinStore.setPin(prefs, "1234");
        // null clears the stored PIN instead of setting one.
        PinStore.setPin(prefs, null);

        assertFalse(PinStore.isPinSet(prefs));
        assertFalse(PinStore.checkPin(prefs, "1234"));
    }
}
