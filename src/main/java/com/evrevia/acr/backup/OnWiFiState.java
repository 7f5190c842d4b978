/*
 * Listens for Wi-Fi broadcasts and, when Wi-Fi is enabled or a network reaches CONNECTED, asks
 * BackupService to try an auto backup four seconds later, provided some backup provider is
 * connected. A static timestamp suppresses triggers that come within five seconds of the last one.
 */
package com.evrevia.acr.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class OnWiFiState extends BroadcastReceiver {

    /**
     * Shared by all receiver instances; it is updated only when a trigger is actually scheduled.
     * For example, triggers at 0 ms and 3000 ms collapse into one, while a trigger at 6000 ms
     * fires again.
     */
    private static long lastTriggerTime = 0;
    /**
     * Created lazily on the first trigger, on the looper of the thread running onReceive, and
     * reused afterwards.
     */
    private static Handler handler = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if(intent == null) return;
        boolean connected = false;
        // Both actions can mark the state as connected; any other action leaves it false and
        // nothing happens.
        if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            }
        }
        if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // If WiFi is turned on, try to backup.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            if(wifiState == WifiManager.WIFI_STATE_ENABLED) {
                connected = true;
            }
        }

        final long now = System.currentTimeMillis();

        if(connected && now > lastTriggerTime + 5000) {

            // Without a connected provider the timestamp stays unchanged, so a later event can
            // trigger immediately once a provider is connected.
            if(BackupService.hasConnectedSystems(context)) {

                lastTriggerTime = now;

                if(handler == null) handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Errors from starting the service are swallowed inside the delayed task.
                        try
                        {
                            BackupService.tryStartAutoBackup(context);
                        }catch(Exception e){}
                    }
                }, 4000);
            }
        }
    }
}
