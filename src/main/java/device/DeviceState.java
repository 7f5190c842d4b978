/*
 * Static helper with no state; it reports through UserManagerCompat whether the current user's
 * storage is still locked.
 */
package device;

import android.content.Context;

import androidx.core.os.UserManagerCompat;

public final class DeviceState {
    private DeviceState() {
    }

    /**
     * True while the user's credential-protected storage is still locked (after a reboot, before
     * the first unlock). Preferences, the record database and WorkManager are out of reach then.
     */
    public static boolean isDeviceLocked(Context context) {
        return !UserManagerCompat.isUserUnlocked(context);
    }
}
