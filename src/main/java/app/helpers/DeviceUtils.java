/*
 * Reads ANDROID_ID through Settings.Secure and the context's content resolver.
 */
package app.helpers;

import android.content.Context;
import android.provider.Settings;

public abstract class DeviceUtils {
    /**
     * The device's ANDROID_ID; "" when the system has none. Never null.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Callers always get a non-null String that they can compare or concatenate.
        return id != null ? id : "";
    }
}
