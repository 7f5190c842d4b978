/*
 * Drives the backup service end to end against a local FTP server. The tests check when automatic
 * backups run, what the listener and the foreground notification report during a manual run, and
 * that nothing leaves the device until an entitlement exists. Each test first connects through the
 * app's FTP dialogs, then saves recordings and waits for files to appear in the server folder.
 */
package com.evrevia.acr.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;

import app.devices.IdIds;
import app.devices.StringIds;
import com.evrevia.acr.TestApp;
import com.evrevia.acr.backup.systems.BackupSystem.BackupState;
import com.evrevia.acr.backup.systems.FTP;
import com.evrevia.acr.database.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** What starts a backup, what the user is shown while it runs, and the entitlement gate (with FTP). */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest extends FtpRig {
    @Test
    public void autoBackupWaitsForWifiOrTheCellularSetting() throws Exception {
        watchRewardVideo();
        // Wi-Fi goes off before connecting, so the scan and the first automatic backup see only
        // cellular.
        setWifi(false);
        connectFtp(ftp.getPort(), "calls", "rec", "secret");
        BackupService.notifyRecordSaved(app, record("phone_20240107-070707_Ida.m4a", "Ida", "ida"));
        settle();
        // The state is Waiting while the work is held back by the network, and the file must not
        // be on the server yet.
        assertEquals(BackupState.Waiting, state);
        assertFalse(new File(folder, "phone_20240107-070707_Ida.m4a").exists());

        setWifi(true);
        // The broadcast receiver is called directly with an enabled Wi-Fi state, the way the
        // system would deliver the change.
        new OnWiFiState().onReceive(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        await("the backup on Wi-Fi", () -> state == BackupState.Connected
                && new File(folder, "phone_20240107-070707_Ida.m4a").isFile());

        setWifi(false);
        BackupService.notifyRecordSaved(app, record("phone_20240107-080808_Jon.m4a", "Jon", "jon"));
        settle();
        assertEquals(BackupState.Waiting, state);
        // What confirming the cellular setting does.
        new PrefStore(app).putBoolean("enableCellularAutoBackup", true);
        // The backup is requested explicitly after the preference is written; the wait then
        // expects the second file to arrive over cellular.
        BackupService.tryStartAutoBackup(app);
        await("the backup on the cellular setting", () -> state == BackupState.Connected
                && new File(folder, "phone_20240107-080808_Jon.m4a").isFile());
    }

    @Test
    public void aRecordingSavedAsAnAutoBackupEndsIsBackedUpToo() throws Exception {
        watchRewardVideo();
        connectFtp(ftp.getPort(), "calls", "rec", "secret");
        BackupService.notifyRecordSaved(app, record("phone_20240110-101010_Ned.m4a", "Ned", "ned"));
        // Delivers the start request and runs the looper once instead of using await, so the run
        // begins while its end stays queued.
        deliverStartRequests();
        idle();
        // The run has sent its last entry; its end still waits for the main thread.
        TestApp.awaitBackground(false);
        assertTrue(new File(folder, "phone_20240110-101010_Ned.m4a").isFile());
        // This recording is saved while the finished run's end is still waiting on the main
        // thread; the wait checks that it is not lost.
        BackupService.notifyRecordSaved(app, record("phone_20240110-111111_Oli.m4a", "Oli", "oli"));
        await("the recording saved as the run ended", () -> state == BackupState.Connected
                && new File(folder, "phone_20240110-111111_Oli.m4a").isFile());
    }

    @Test
    public void stateProgressErrorsAndNotificationFollowTheService() throws Exception {
        watchRewardVideo();
        connectFtp(ftp.getPort(), "calls", "rec", "secret");
        // Both recordings are stored without notifying the service, so only the manual run below
        // sends them.
        record("phone_20240108-080808_Kim.m4a", "Kim", "kim");
        record("phone_20240108-090909_Lou.m4a", "Lou", "lou");
        events.clear();
        // Uses the same type 3 as connectFtp; task 0 is the manual backup this wait names.
        service.runSystemTask(3, 0);
        await("the manual backup", () -> state == BackupState.Connected);
        String text = app.getString(StringIds.backupMessage);
        // Two files give progress steps of 100 / 2 = 50: 0 before the first file, 50 after it and
        // 100 after the second, each with the backup message as the notification text.
        assertEquals(Arrays.asList("state ManualBackingUp", "progress 0 " + text, "progress 50 " + text,
                "progress 100 " + text, "state Connected"), events);
        // The foreground notification must be removed once the run ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // With the server stopped the run fails, reports an error beginning "FTP: " and returns to
        // Connected.
        ftp.stop();
        events.clear();
        service.runSystemTask(3, 0);
        await("the failed backup", () -> state == BackupState.Connected);
        assertEquals("state ManualBackingUp", events.get(0));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("error FTP: ")));
    }

    @Test
    public void withoutEntitlementNothingIsSent() throws Exception {
        // The settings row is for subscribers: it stays disabled here.
        assertFalse(cell(StringIds.backup_system_ftp).findViewById(IdIds.backupEnableSwitch).isEnabled());
        // Connecting still works without an entitlement; the gate applies to sending.
        connectFtp(ftp.getPort(), "calls", "rec", "secret");
        String path = record("phone_20240109-090909_Max.m4a", "Max", "max");
        BackupService.notifyRecordSaved(app, path);
        service.runSystemTask(3, 0);
        service.setSystemOption(3, 0, true);
        settle();
        // Nothing reached the server folder, and the saved recording stays in the pending list of
        // this account, keyed as user@host:port/folder.
        assertArrayEquals(new String[0], folder.list());
        assertTrue(pending("ftpAccounts", "rec@127.0.0.1:" + ftp.getPort() + "/calls").containsKey(path));
        // Option 0 was set to true above, yet FTP.isOnlyStarred stays false, so the option change
        // was not applied either.
        assertFalse(FTP.isOnlyStarred(new PrefStore(app)));

        // Once the entitlement is granted, a single start request sends the pending recording.
        watchRewardVideo();
        BackupService.tryStartAutoBackup(app);
        await("the backup", () -> new File(folder, "phone_20240109-090909_Max.m4a").isFile());
    }
}
