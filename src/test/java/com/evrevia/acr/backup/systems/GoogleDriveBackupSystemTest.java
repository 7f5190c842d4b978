/*
 * Tests the Google Drive backup system, reached as system 0 through CloudBackupScreen, which
 * points the app at a local DriveServer by setting a preference. They cover sign-in and forgetting
 * the account, uploads for new, starred, renamed and all recordings, the only-starred option,
 * names with an apostrophe, a paged restore, and a refused token. The remote side is checked
 * through the server's file list and its log of writes.
 */
package com.evrevia.acr.backup.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrevia.acr.backup.BackupService;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servers.DriveServer;

/** Google Drive backup, row 0, against the replacement Drive server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveBackupSystemTest {
    /**
     * Remote base name expected for CloudBackupScreen.RECORDING, built from the callee, the call
     * type, and the call's date and time; the audio and the .json share it.
     */
    private static final String TITLE = "555 (phone) 2024-05-01 10-20-30";
    private DriveServer server;
    private CloudBackupScreen screen;

    @Before
    public void setUp() throws Exception {
        // The server accepts only this token, so a later change to server.token makes it refuse
        // every request.
        server = new DriveServer(GoogleAuthUtil.accessToken);
        // Binds the screen to system 0 and stores the server's url under the root-url preference,
        // so the backup talks to this server.
        screen = new CloudBackupScreen(0, "googleDriveRootUrl", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Files in the app's folder on the drive, as text. */
    private Map<String, String> remote() {
        // Drops the leading folder from each path, up to its first slash, so a key
        // "folder/sub/name.m4a" becomes "sub/name.m4a".
        return CloudBackupScreen.texts(server.files(), "^[^/]+/");
    }

    @Test
    public void connectBacksUpExistingRecordingsAndSwitchingOffForgetsTheAccount() throws Exception {
        screen.record(CloudBackupScreen.RECORDING, "audio-1", "first call");
        // The boolean decides whether remote names get a date folder: true here puts the files
        // under one, while false later keeps them at the top level.
        screen.connect(screen::returnSignInResult, true);
        assertEquals(SignInHubActivity.defaultAccountName, screen.service.getSystemAccount(0));
        assertEquals(SignInHubActivity.defaultAccountName,
                Robolectric.buildService(BackupService.class).create().get().getSystemAccount(0));

        // Each recording gives two remote files, the audio and its .json.
        screen.waitForBackup(() -> remote().size() == 2);
        assertEquals("audio-1", remote().get("2024-05-01/" + TITLE + ".m4a"));
        assertTrue(remote().get("2024-05-01/" + TITLE + ".json").contains("first call"));

        screen.service.disconnectSystem(0);
        assertNull(screen.service.getSystemAccount(0));
        assertFalse(GoogleDriveBackupSystem.isConnected(screen.prefs));
        assertNull(Robolectric.buildService(BackupService.class).create().get().getSystemAccount(0));
    }

    @Test
    public void newChangedRenamedAndAllRecordingsReachTheServer() throws Exception {
        screen.connect(screen::returnSignInResult, false);
        String path = screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        screen.waitForBackup(() -> remote().size() == 2);
        assertEquals("audio-1", remote().get(TITLE + ".m4a"));
        assertTrue(remote().get(TITLE + ".json").contains("first call"));

        // Writes are counted from here, so the star must cause exactly one write, and that write
        // must be the .json.
        server.writes.clear();
        screen.player(path).setStarred(true);
        screen.waitForBackup(() -> server.writes.size() == 1);
        assertTrue(server.writes.get(0).endsWith(TITLE + ".json"));

        screen.player(path).rename("Bob");
        // The size staying at 2 shows the pair under the old name was removed, not left next to
        // the new one.
        screen.waitForBackup(() -> remote().containsKey("Bob (phone) 2024-05-01 10-20-30.json") && remote().size() == 2);
        assertEquals("audio-1", remote().get("Bob (phone) 2024-05-01 10-20-30.m4a"));

        server.writes.clear();
        screen.service.runSystemTask(0, 0);
        // Back up all writes both files again, audio first, even though they are already on the
        // server.
        screen.waitForBackup(() -> server.writes.size() == 2);
        assertTrue(server.writes.get(0).endsWith("Bob (phone) 2024-05-01 10-20-30.m4a"));
    }

    @Test
    public void withOnlyStarredOnARecordingIsBackedUpOnceStarred() throws Exception {
        screen.connect(screen::returnSignInResult, false);
        screen.service.setSystemOption(0, 0, true);
        String path = screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        // A condition that is always true waits only for the backup run to finish, so the empty
        // result is not read too early.
        screen.waitForBackup(() -> true);
        assertTrue(remote().isEmpty());

        screen.player(path).setStarred(true);
        screen.waitForBackup(() -> remote().size() == 2);
        assertEquals("audio-1", remote().get(TITLE + ".m4a"));
    }

    @Test
    public void aRecordingOfAContactWithAnApostropheGetsItsOwnCopy() throws Exception {
        screen.connect(screen::returnSignInResult, false);
        screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        screen.waitForBackup(() -> remote().size() == 2);
        screen.recordNew("phone_20240501-112030_O'Brien.m4a", "audio-2", "second call");
        // Four files means the second recording got its own pair instead of overwriting or being
        // confused with the first.
        screen.waitForBackup(() -> remote().size() == 4);
        assertEquals("audio-1", remote().get(TITLE + ".m4a"));
        assertTrue(remote().containsValue("audio-2"));
    }

    @Test
    public void restoreBringsBackMissingRecordingsWithTheirMetadata() throws Exception {
        // One item per page makes restore follow the listing across several pages.
        server.pageSize = 1;
        screen.connect(screen::returnSignInResult, true);
        String path = screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        screen.waitForBackup(() -> remote().size() == 2);
        // Drops the local recording, so restore has something missing to bring back.
        screen.forget(path);

        screen.service.runSystemTask(0, 1);
        // Both the audio and the note must come back, which shows the .json was applied.
        screen.waitForBackup(() -> "audio-1".equals(screen.local(path)) && "first call".equals(screen.note(path)));
    }

    @Test
    public void refusedTokenShowsOnTheRowAndTheRecordingStaysPending() throws Exception {
        screen.connect(screen::returnSignInResult, false);
        // The server now refuses the app's token, so the upload fails.
        server.token = "another-token";
        screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure is shown as a toast, and the row shows an error starting with the system's
        // prefix.
        screen.assertRowShowsError("GoogleDrive: ");
        assertTrue(remote().isEmpty());

        // With the accepted token back, an automatic run uploads the recording that stayed
        // pending.
        server.token = GoogleAuthUtil.accessToken;
        BackupService.tryStartAutoBackup(screen.app);
        screen.waitForBackup(() -> remote().size() == 2);
    }
}
