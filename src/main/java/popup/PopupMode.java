/*
 * Maps the stored recordingControlMode string to one of two modes and back. save writes the same
 * value that fromValue reads, and an unset preference reads as Overlay.
 */
package popup;

import com.evrevia.acr.database.PrefStore;

/**
 * How recording controls are offered during a recording: a floating overlay bar or buttons in the
 * notification. Stored as its value under "recordingControlMode".
 */
public enum PopupMode {
    Overlay("overlay"),
    Notification("notification");

    private static final String PREF_KEY = "recordingControlMode";
    private final String value;

    PopupMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Any value other than the notification one, null included, gives the default Overlay. */
    public static PopupMode fromValue(String value) {
        // Comparing from the constant's side means a null value simply fails the check.
        return Notification.value.equals(value) ? Notification : Overlay;
    }

    public static PopupMode fromPrefs(PrefStore prefs) {
        return fromValue(prefs.getString(PREF_KEY, Overlay.value));
    }

    public void save(PrefStore prefs) {
        prefs.putString(PREF_KEY, value);
    }
}
