/*
 * Reads the app's own version name from the package manager and turns a missing package or a null
 * versionName into an empty string, so callers never get null.
 */
package helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class BuildInfo {
    /**
     * The installed version name, e.g. "1.2.3"; "" if the package cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
