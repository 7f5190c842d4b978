/*
 * Checks Dropbox backup for row 1 end to end against a local server that keeps the uploaded files,
 * the tokens and a log of writes. Each test connects through CloudBackupScreen, then adds,
 * changes, forgets or fails to send a recording, and waits until the server or the device shows
 * the expected result.
 */
package com.evrevia.acr.backup.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dropbox.core.android.Auth;
import com.evrevia.acr.backup.BackupService;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.devices.IdIds;
import servers.DropboxServer;

/** Dropbox backup, row 1, against the replacement Dropbox server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxBackupSystemTest {
    /**
     * The remote base name expected for RECORDING: the audio is stored under this name with .m4a
     * and its properties with .json.
     */
    private static final String TITLE = "555 (phone) 2024-05-01 10-20-30";
    private DropboxServer server;
    private CloudBackupScreen screen;

    @Before
    public void setUp() throws Exception {
        // The server accepts the tokens that the Auth class hands the app, so the sign-in succeeds
        // against it.
        server = new DropboxServer(Auth.accessToken, Auth.refreshToken);
        screen = new CloudBackupScreen(1, "dropBoxServer", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Files in the app's folder, as text. */
    private Map<String, String> remote() {
        // Strips the first folder of each path, which is the app's folder on the server.
        return CloudBackupScreen.texts(server.files(), "^/[^/]+/");
    }

    /** The stand-in sign-in screen closes at once; the settings screen resumes and reads the credential. */
    private void returnToSettings() {
        screen.controller.pause().resume();
    }

    @Test
    public void connectBacksUpExistingRecordingsAndSwitchingOffForgetsTheAccount() throws Exception {
        screen.record(CloudBackupScreen.RECORDING, "audio-1", "first call");
        View separate = screen.connect(this::returnToSettings, false).findViewById(IdIds.separateByDate);
        // Dropbox hides the option to separate by date.
        assertEquals(View.GONE, separate.getVisibility());
        assertEquals(server.email, screen.service.getSystemAccount(1));

        // Two remote files: the audio and its properties.
        screen.waitForBackup(() -> remote().size() == 2);
        assertEquals("audio-1", remote().get(TITLE + ".m4a"));
        assertTrue(remote().get(TITLE + ".json").contains("first call"));
        // A freshly created service reports the same account, so the account is kept in storage
        // and not only in memory.
        assertEquals(server.email, Robolectric.buildService(BackupService.class).create().get().getSystemAccount(1));

        screen.service.disconnectSystem(1);
        assertNull(screen.service.getSystemAccount(1));
        assertFalse(DropboxBackupSystem.isConnected(screen.prefs));
        // The server's token is cleared asynchronously after disconnecting, hence the wait.
        screen.waitFor(() -> server.token == null);
    }

    @Test
    public void newChangedRenamedAndAllRecordingsReachTheServer() throws Exception {
        screen.connect(this::returnToSettings, false);
        String path = screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        screen.waitForBackup(() -> remote().size() == 2);

        // writes is cleared so the next wait counts only what starring causes: one write, to the
        // properties file.
        server.writes.clear();
        screen.player(path).setStarred(true);
        screen.waitForBackup(() -> server.writes.size() == 1);
        assertTrue(server.writes.get(0).endsWith(TITLE + ".json"));
        assertEquals("audio-1", remote().get(TITLE + ".m4a"));

        screen.player(path).rename("Bob");
        // After the rename both files carry the new name; the total staying at 2 shows the old
        // names are gone.
        screen.waitForBackup(() -> remote().containsKey("Bob (phone) 2024-05-01 10-20-30.json") && remote().size() == 2);
        assertEquals("audio-1", remote().get("Bob (phone) 2024-05-01 10-20-30.m4a"));

        server.writes.clear();
        // A manual run uploads both files again, with the audio first.
        screen.service.runSystemTask(1, 0);
        screen.waitForBackup(() -> server.writes.size() == 2);
        assertTrue(server.writes.get(0).endsWith("Bob (phone) 2024-05-01 10-20-30.m4a"));
    }

    @Test
    public void restoreBringsBackMissingRecordingsWithTheirMetadata() throws Exception {
        // A page size of 1 makes the server list the two files over two pages, so the restore must
        // follow the paging.
        server.pageSize = 1;
        screen.connect(this::returnToSettings, false);
        String path = screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        screen.waitForBackup(() -> remote().size() == 2);
        screen.forget(path);

        // Task 1 restores: the forgotten file and its note must come back to the device.
        screen.service.runSystemTask(1, 1);
        screen.waitForBackup(() -> "audio-1".equals(screen.local(path)) && "first call".equals(screen.note(path)));
    }

    @Test
    public void refusedTokenShowsOnTheRowAndTheRecordingStaysPending() throws Exception {
        screen.connect(this::returnToSettings, false);
        // The server now expects a different token and offers no refresh, so requests from the app
        // are refused.
        server.token = "another-token";
        server.refreshToken = null;
        screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        screen.assertRowShowsError("DropBox: ");
        // Nothing reached the server, and the recording stays pending.
        assertTrue(remote().isEmpty());

        server.token = Auth.accessToken;
        // With the token accepted again, a single start request sends the pending recording.
        BackupService.tryStartAutoBackup(screen.app);
        screen.waitForBackup(() -> remote().size() == 2);
    }
}
