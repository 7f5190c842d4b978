/*
 * Tests the FTP backup system end to end against a real FTP server, covering the connect dialogs
 * and login check, uploads started by saved or changed recordings, the manual back-up-all and
 * restore tasks, and the pending queue that holds work while Wi-Fi is off or an upload fails. Each
 * test changes recordings through BackupService and CallRecordingPlayer, the same way the app
 * does. It then checks the server's folder on disk through remote(), the pending map kept under
 * "ftpAccounts" for account(), and the state field. Every service call addresses FTP as system 3.
 */
package com.evrevia.acr.backup.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.devices.IdIds;
import app.devices.StringIds;
import com.evrevia.acr.backup.FtpRig;
import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.RecordPropertiesStore;
import com.evrevia.acr.uafs.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import playback.CallRecordingPlayer;

/** FTP backup: the row and dialogs on the settings screen, the service, and a real FTP server. */
@RunWith(RobolectricTestRunner.class)
public class FtpBackupTest extends FtpRig {
    /**
     * The account text the service reports for FTP, made of user, host, the running server's port
     * and the folder without its slashes. The same text keys the account's pending map, so it must
     * match what connectFtp stores.
     */
    private String account() {
        return "rec@127.0.0.1:" + ftp.getPort() + "/calls";
    }

    @Test
    public void connectChecksLoginSavesAccountAndDisconnectForgetsIt() throws Exception {
        // Starts connecting system 3, which opens the server dialog that dialog() returns below.
        signIn(3);
        // A blank port falls back to the FTP port: back from the login step shows it.
        AlertDialog server = dialog();
        type(server, IdIds.host_edit, "127.0.0.1");
        // The port is left blank on purpose, so the check below can show it filled with the
        // default.
        type(server, IdIds.port_edit, "");
        type(server, IdIds.path_edit, "/calls/");
        press(server, DialogInterface.BUTTON_POSITIVE);
        // Back on the login dialog returns to the server dialog with the values it normalised: the
        // blank port has become 21 and the typed path has lost its leading and trailing slashes.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("the server dialog again", () -> dialog().findViewById(IdIds.host_edit) != null);
        assertEquals("21", ((TextView) dialog().findViewById(IdIds.port_edit)).getText().toString());
        assertEquals("calls", ((TextView) dialog().findViewById(IdIds.path_edit)).getText().toString());
        // Cancelling here ends the flow without connecting, so the sign-in result is FALSE.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Boolean.FALSE, signedIn);

        // With a wrong password the login dialog stays open, shows the failure text, and nothing
        // is recorded as connected.
        connectFtp(ftp.getPort(), "calls", "rec", "wrong");
        AlertDialog login = dialog();
        assertTrue(login.isShowing());
        assertEquals(app.getString(StringIds.loginFailed), ((TextView) login.findViewById(IdIds.progress_text)).getText().toString());
        assertFalse(FTP.isConnected(new PrefStore(app)));

        // Retrying on the same dialog with the right password passes the check, closes it, and
        // opens the options dialog.
        type(login, IdIds.password_edit, "secret");
        press(login, DialogInterface.BUTTON_POSITIVE);
        await("the login check", () -> !login.isShowing());
        AlertDialog options = dialog();
        // FTP hides the separate-by-date option in its options dialog.
        assertEquals(View.GONE, options.findViewById(IdIds.separateByDate).getVisibility());
        press(options, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Boolean.TRUE, signedIn);

        // The login was tried by storing and deleting test.file in the folder it made.
        assertTrue(folder.isDirectory());
        assertFalse(new File(folder, "test.file").exists());
        // The stored account preference must not contain the password text.
        String saved = new PrefStore(app).getString("ftpCurrentAccount", null);
        assertFalse(saved.contains("secret"));
        assertEquals(account(), service.getSystemAccount(3));
        // A restarted service reads the saved account back.
        assertEquals(account(), Robolectric.buildService(BackupService.class).create().get().getSystemAccount(3));

        // Disconnecting clears both the stored preference and the account the service reports.
        service.disconnectSystem(3);
        assertNull(new PrefStore(app).getString("ftpCurrentAccount", null));
        assertNull(service.getSystemAccount(3));
    }

    /**
     * Maps a name to its file in the server's folder on disk, so uploads are checked by reading
     * files directly.
     */
    private File remote(String name) {
        return new File(folder, name);
    }

    /**
     * Metadata text kept for a record key, which is the recording path without its extension; the
     * backup writes this same text as the remote .json.
     */
    private String props(String key) {
        return RecordPropertiesStore.findByPath(app, key).getData();
    }

    /**
     * A player on a local recording, so stars, notes and renames go through the app's own code
     * path; its loader reads entries from RecordPropertiesStore and ignores load errors.
     */
    private CallRecordingPlayer player(String path) throws Exception {
        return new CallRecordingPlayer(app, "All", Storage.resolveFile(app, path), new CallRecordingPlayer.RecordingLoader() {
            public CallRecord loadEntry(String key) {
                return RecordPropertiesStore.findByPath(app, key);
            }

            public void onLoadError() {
            }
        });
    }

    /**
     * Done when the pending map is empty, the system is back in Connected and every given file
     * exists remotely; called with no files, it waits only for the queue to drain.
     */
    private void awaitBackedUp(File... files) throws InterruptedException {
        await("the backup", () -> pending("ftpAccounts", account()).isEmpty()
                && state == BackupSystem.BackupState.Connected && Arrays.stream(files).allMatch(File::isFile));
    }

    @Test
    public void newRecordingIsUploadedChangesRewriteJsonRenameRemovesOldCopy() throws Exception {
        watchRewardVideo();
        connectFtp(ftp.getPort(), "calls", "rec", "secret");
        // record returns the local path in the form "All/<name>", which serves as both the
        // notification argument and the pending key.
        String path = record("phone_20240102-030405_Alice.m4a", "Alice", "audio-1");
        BackupService.notifyRecordSaved(app, path);
        // The .json is awaited, not the audio, so the metadata is also in place before both are
        // read.
        awaitBackedUp(remote("phone_20240102-030405_Alice.json"));
        assertEquals("audio-1", read(remote("phone_20240102-030405_Alice.m4a")));
        assertEquals(props("All/phone_20240102-030405_Alice"), read(remote("phone_20240102-030405_Alice.json")));

        // A star rewrites the metadata only: the remote audio is left as it is.
        Files.write(remote("phone_20240102-030405_Alice.m4a").toPath(), "kept".getBytes());
        CallRecordingPlayer player = player(path);
        player.setStarred(true);
        await("the starred metadata", () -> String.valueOf(read(remote("phone_20240102-030405_Alice.json"))).contains("starred"));
        // Waiting for the queue to drain as well means no late upload can overwrite the remote
        // audio after the check below.
        awaitBackedUp();
        assertEquals("kept", read(remote("phone_20240102-030405_Alice.m4a")));

        // A rename changes the callee part of the file name, so a new remote pair is needed and
        // the old pair must go.
        player.rename("Bob");
        awaitBackedUp(remote("phone_20240102-030405_Bob.m4a"), remote("phone_20240102-030405_Bob.json"));
        // The remote audio holds the local content again, not the "kept" text, so a rename uploads
        // the local file instead of moving the remote one.
        assertEquals("audio-1", read(remote("phone_20240102-030405_Bob.m4a")));
        assertEquals(props("All/phone_20240102-030405_Bob"), read(remote("phone_20240102-030405_Bob.json")));
        assertFalse(remote("phone_20240102-030405_Alice.m4a").exists());
        assertFalse(remote("phone_20240102-030405_Alice.json").exists());
    }

    @Test
    public void backUpAllOnlyStarredAndRemoveLocalCopies() throws Exception {
        watchRewardVideo();
        record("phone_20240103-010101_Ann.m4a", "Ann", "ann");
        // Recordings made before connecting are found by the first scan and backed up.
        connectFtp(ftp.getPort(), "calls", "rec", "secret");
        awaitBackedUp(remote("phone_20240103-010101_Ann.m4a"));

        // "Back up now" sends everything again, whatever the server holds.
        Files.write(remote("phone_20240103-010101_Ann.m4a").toPath(), "stale".getBytes());
        // Task 0 is back up all; the restore test uses task 1.
        service.runSystemTask(3, 0);
        await("the manual backup", () -> "ann".equals(read(remote("phone_20240103-010101_Ann.m4a"))));

        // Option 0 is only-starred, read back below through FTP.isOnlyStarred.
        service.setSystemOption(3, 0, true);
        assertTrue(service.isSystemOptionSet(3, 0));
        PrefStore prefs = new PrefStore(app);
        prefs.putBoolean("removeLocalAfterBackup", true);
        String plain = record("phone_20240103-020202_Ben.m4a", "Ben", "ben");
        String starred = record("phone_20240103-030303_Cid.m4a", "Cid", "cid");
        // The star is set before either recording is announced, so only this one passes the
        // only-starred filter.
        player(starred).setStarred(true);
        BackupService.notifyRecordSaved(app, plain);
        BackupService.notifyRecordSaved(app, starred);
        awaitBackedUp(remote("phone_20240103-030303_Cid.m4a"));
        assertEquals("cid", read(remote("phone_20240103-030303_Cid.m4a")));
        // The unstarred recording is skipped, not queued for upload.
        assertFalse(remote("phone_20240103-020202_Ben.m4a").exists());
        // Only the copy that is on the server is removed here.
        await("the local copy removed", () -> !new File(all, "phone_20240103-030303_Cid.m4a").exists());
        // The unstarred recording never reached the server, so it is kept locally even though
        // removal is on.
        assertTrue(new File(all, "phone_20240103-020202_Ben.m4a").exists());

        // Switched off and on again: the options dialog offers the option kept, and OK keeps it.
        service.disconnectSystem(3);
        connectFtp(ftp.getPort(), "calls", "rec", "secret");
        // The option comes from preferences, so it survives the disconnect and the reconnect.
        assertTrue(FTP.isOnlyStarred(prefs));
    }

    @Test
    public void restoreDownloadsServerRecordingsWithMetadata() throws Exception {
        watchRewardVideo();
        connectFtp(ftp.getPort(), "calls", "rec", "secret");
        // Files are placed straight into the server's folder, as if an earlier backup had stored
        // them; the .json carries callee and starred as strings.
        Files.write(remote("phone_20231224-181818_Dora.m4a").toPath(), "dora".getBytes());
        Files.write(remote("phone_20231224-181818_Dora.json").toPath(), "{\"callee\":\"Dora\",\"starred\":\"true\"}".getBytes());
        service.runSystemTask(3, 1);
        File local = new File(all, "phone_20231224-181818_Dora.m4a");
        // Waiting for Connected as well as the file ensures the metadata import has finished
        // before the store is read.
        await("the restore", () -> local.isFile() && state == BackupSystem.BackupState.Connected);
        assertEquals("dora", read(local));
        CallRecord restored = RecordPropertiesStore.findByPath(app, "All/phone_20231224-181818_Dora");
        assertEquals("Dora", restored.getCallee());
        assertTrue(restored.isStarred());
    }

    @Test
    public void pendingListKeepsOpAndRmEntriesUntilWifi() throws Exception {
        watchRewardVideo();
        connectFtp(ftp.getPort(), "calls", "rec", "secret");
        String path = record("phone_20240104-040404_Eve.m4a", "Eve", "eve");
        BackupService.notifyRecordSaved(app, path);
        awaitBackedUp(remote("phone_20240104-040404_Eve.json"));

        // Without Wi-Fi, changes are only queued, which lets the pending map be inspected.
        setWifi(false);
        CallRecordingPlayer player = player(path);
        player.setNote("call back");
        settle();
        // A note on an already uploaded recording queues a metadata-only update, keyed by the
        // local path.
        assertEquals("{\"op\":true}", pending("ftpAccounts", account()).get(path));
        // Renaming while that entry waits turns it into a removal of the old remote pair and
        // queues the new path for a full upload.
        player.rename("Fay");
        settle();
        Map<String, String> waiting = pending("ftpAccounts", account());
        assertEquals(2, waiting.size());
        JSONObject old = new JSONObject(waiting.get(path));
        assertTrue(old.getBoolean("rm"));
        // The "op" flag is dropped and the old metadata is kept under "oldprops", so the note is
        // not lost with the old entry.
        assertFalse(old.has("op"));
        assertTrue(old.getString("oldprops").contains("call back"));
        // An empty object marks a plain new upload.
        assertEquals("{}", waiting.get("All/phone_20240104-040404_Fay.m4a"));
        assertFalse(remote("phone_20240104-040404_Fay.m4a").exists());

        setWifi(true);
        // With Wi-Fi back, the queue runs in order: the new pair is uploaded and the old pair is
        // removed.
        BackupService.tryStartAutoBackup(app);
        awaitBackedUp(remote("phone_20240104-040404_Fay.m4a"));
        assertFalse(remote("phone_20240104-040404_Eve.m4a").exists());
        // The new .json carries the note made under the old name.
        assertTrue(read(remote("phone_20240104-040404_Fay.json")).contains("call back"));
    }

    @Test
    public void unreadableRecordingStaysPending() throws Exception {
        watchRewardVideo();
        connectFtp(ftp.getPort(), "calls", "rec", "secret");
        // A name that cannot be read as a file (here a folder) fails the upload.
        File broken = new File(all, "phone_20240105-050505_Gus.m4a");
        assertTrue(broken.mkdir());
        BackupService.notifyRecordSaved(app, "All/phone_20240105-050505_Gus.m4a");
        // Failures show up in the rig's event list as entries that start with the system's prefix.
        await("the error", () -> events.stream().anyMatch(e -> e.startsWith("error FTP:")));
        // A failed upload leaves its entry pending so a later run can retry it.
        assertTrue(pending("ftpAccounts", account()).containsKey("All/phone_20240105-050505_Gus.m4a"));

        // Replacing the folder with a real file lets the same pending entry succeed on the next
        // automatic run.
        assertTrue(broken.delete());
        Files.write(broken.toPath(), "gus".getBytes());
        BackupService.tryStartAutoBackup(app);
        awaitBackedUp(remote("phone_20240105-050505_Gus.m4a"));
        assertEquals("gus", read(remote("phone_20240105-050505_Gus.m4a")));
    }
}
