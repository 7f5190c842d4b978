/*
 * Starts services in the way the API level requires and puts a service into the foreground with a
 * notification. isServiceForeground scans up to ten running services by class name.
 * startForegroundWithNotification uses it both to skip promotion and in a check scheduled two
 * seconds later.
 */
package app.helpers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

public abstract class ServiceUtils {
    public interface ForegroundCondition {
        boolean shouldStop();
    }

    public interface IntentConfigurer {
        void configure(Intent intent);
    }

    public static boolean isServiceForeground(Service service) {
        ActivityManager manager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the first 10 entries returned are inspected; a service beyond them reads as not
        // foreground.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(10)) {
            if (info.service.getClassName().equals(service.getClass().getName())) {
                if (info.foreground) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void startServiceWithIntent(Context context, IntentConfigurer configurer, Class serviceClass) {
        Intent intent = new Intent(context.getApplicationContext(), serviceClass);
        if (configurer != null) {
            configurer.configure(intent);
        }

        // From API 26 the foreground start is used, so the platform expects the started service to
        // call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * Unless force is set, a service that is already foreground is left as it is. Otherwise it is
     * promoted with a new notification, and after 2000 ms it is stopped if it is still foreground
     * and shouldStop() returns false.
     */
    public static void startForegroundWithNotification(Service service, Handler handler, boolean force, int notificationId, int iconId, int foregroundServiceType, ForegroundCondition condition) {
        if (!force && isServiceForeground(service))
            return;

        Notification notification = AppUtils.buildNotification(service, iconId, -1, -1, false, null);
        // API 29 and later pass the service type; earlier levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= 29)
            service.startForeground(notificationId, notification, foregroundServiceType);
        else
            service.startForeground(notificationId, notification);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops only when the service is still foreground and the condition reports it
                // should not stop; stopForeground(true) also removes the notification.
                if (isServiceForeground(service) && !condition.shouldStop()) {
                    service.stopForeground(true);
                    service.stopSelf();
                }
            }
        }, 2000L);
    }
}
