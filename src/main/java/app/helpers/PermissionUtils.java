/*
 * Decides which runtime permissions the app needs on the running API level and classifies whatever
 * is missing. It also wraps the settings screens and checks for battery optimization exemption and
 * overlay drawing. checkPermissions picks the list for the current SDK, skips phone-related
 * entries unless call recording is enabled, then sorts denials into optional and required. The
 * battery and overlay checks return true below API 23.
 */
package app.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionUtils {
    /**
     * GRANTED when nothing is denied, OPTIONAL_DENIED when every denial is in optionalPermissions,
     * and REQUIRED_DENIED when any other permission is denied.
     */
    public enum PermissionResult {
        GRANTED, OPTIONAL_DENIED, REQUIRED_DENIED
    }

    private static final String[] permissionsLegacy = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    /**
     * Same entries as permissionsLegacy; selected from API 28 up to API 30.
     */
    private static final String[] permissionsApi28 = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    private static final String[] permissionsApi31 = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * From API 33 the external storage permissions leave the required list and notification
     * posting is added.
     */
    private static final String[] permissionsApi33 = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
    };

    private static final String[] permissionsApi34 = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Denials limited to these still let hasRequiredPermissions return true.
     */
    private static final String[] optionalPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * checkPermissions skips these when call recording is off, so neither phone state nor contacts
     * is then checked at all.
     */
    private static final String[] phonePermissionsLegacy = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS
    };

    private static final String[] phonePermissionsApi28 = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Picks the list for the API level; the API 28 and legacy lists hold the same two permissions.
     */
    private static String[] getPhonePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return phonePermissionsApi28;
        } else {
            return phonePermissionsLegacy;
        }
    }

    /**
     * Tests API thresholds in descending order, so the first matching branch wins; for example,
     * API 32 gets the API 31 list with BLUETOOTH_CONNECT.
     */
    private static String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return permissionsApi34;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return permissionsApi33;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return permissionsApi31;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return permissionsApi28;
        else
            return permissionsLegacy;
    }

    /**
     * Returns false only when the settings activity cannot be started. Below API 23 there is
     * nothing to open, and it reports success.
     */
    public static boolean openBatteryOptimizationSettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            try {
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else
            return true;
    }

    /**
     * Caches the intent resolution result for the process lifetime; null means it has not been
     * computed yet.
     */
    private static Boolean batteryIntentSupported = null;

    public static boolean canRequestIgnoreBatteryOptimizations(Context context) {
        if (batteryIntentSupported == null) {
            // Set to false first, so pre-API 23 devices and the one manufacturer excluded by name
            // stay cached as unsupported without the intent being resolved.
            batteryIntentSupported = false;

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));

                // Supported only if some activity handles the request intent for this package.
                batteryIntentSupported = (intent.resolveActivity(context.getPackageManager()) != null);
            }
        }

        return (batteryIntentSupported == Boolean.TRUE);
    }

    /**
     * Shows the system request to exempt this package. A true result means the activity started,
     * not that the user agreed.
     */
    public static boolean requestIgnoreBatteryOptimizations(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));

            try {
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else
            return true;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as not exempt.
            return (pm != null) && pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } else
            return true;
    }

    /**
     * Returns true below API 23 or when the platform reports the overlay permission. Otherwise
     * only API 26 gets a second chance through the app op and a test window; every other level
     * returns false.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if (Settings.canDrawOverlays(context)) return true;

        // On API 26 check the app op and probe by adding a test overlay window
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = AppOpsManager.MODE_DEFAULT;

            if (manager != null) {
                try {
                    // Reads the overlay app op for the calling uid. A failure leaves MODE_DEFAULT,
                    // which is not MODE_ALLOWED, so the window probe decides.
                    mode = manager.checkOp("android:system_alert_window", Binder.getCallingUid(), context.getPackageName());
                } catch (Exception e) {
                    // ignore and fall through to attempt
                }
            }

            if (mode == AppOpsManager.MODE_ALLOWED) {
                return true;
            }

            // Adding a zero-size, untouchable overlay and removing it at once counts as proof of
            // permission; an exception from either call means not granted. If no WindowManager is
            // available, the probe is skipped and true is returned.
            boolean defaultAllowed;
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) {
                    View view = new View(context);

                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            0, 0,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
                    view.setLayoutParams(params);

                    wm.addView(view, params);
                    wm.removeView(view);
                }

                defaultAllowed = true;
            } catch (Exception e) {
                defaultAllowed = false;
            }

            return defaultAllowed;
        }

        return false;
    }

    /**
     * False only on a low-RAM device running API 29 or later.
     */
    public static boolean isLowRamCompatible(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return !manager.isLowRamDevice() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
    }

    /**
     * From API 33, WRITE_EXTERNAL_STORAGE is reported as granted without asking the platform;
     * every other check goes through ContextCompat.
     */
    public static int checkPermission(Context context, String permission) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
            return PackageManager.PERMISSION_GRANTED;
        else
            return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * When deniedList is given, it is cleared and refilled only if something is denied; on GRANTED
     * it is left untouched. A RuntimeException from one check skips that permission, which then
     * counts as granted.
     */
    public static PermissionResult checkPermissions(Context context, List deniedList) {
        boolean acrMode = AppUtils.isCallRecordingEnabled(context);
        List denied = new ArrayList();
        String[] permissions = getRequiredPermissions();

        for (String permission : permissions) {
            if (!acrMode && (ArrayUtils.indexOf(getPhonePermissions(), permission) != -1))
                continue;

            try {
                int permissionState = checkPermission(context, permission);

                if (permissionState != PackageManager.PERMISSION_GRANTED)
                    denied.add(permission);
            } catch (RuntimeException e) {
            }
        }

        if (denied.isEmpty())
            return PermissionResult.GRANTED;

        boolean isRequiredDenied = false;

        for (Object permission : denied) {
            // A single denial outside optionalPermissions is enough to make the result
            // REQUIRED_DENIED.
            if (ArrayUtils.indexOf(optionalPermissions, permission) == -1) {
                isRequiredDenied = true;
                break;
            }
        }

        if (deniedList != null) {
            deniedList.clear();
            deniedList.addAll(denied);
        }

        return isRequiredDenied ? PermissionResult.REQUIRED_DENIED : PermissionResult.OPTIONAL_DENIED;
    }

    /**
     * Optional denials still count as having the required permissions.
     */
    public static boolean hasRequiredPermissions(Context context) {
        return checkPermissions(context, null) != PermissionResult.REQUIRED_DENIED;
    }

    /**
     * Opens the app details settings screen for this package, started for a result with request
     * code 0.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 0);
    }


    /**
     * Opens the overlay permission screen for this package. If no activity can start it, the app
     * details screen opens instead. Does nothing below API 23.
     */
    public static void openOverlaySettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();

            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            ComponentName componentName = intent.resolveActivity(activity.getPackageManager());

            if (componentName == null) {
                intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            }

            try {
                activity.startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
                openAppSettings(activity);
            }
        }
    }
}
