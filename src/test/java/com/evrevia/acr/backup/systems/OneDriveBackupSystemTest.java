/*
 * Tests the OneDrive backup system, system 2, through CloudBackupScreen with a local GraphServer
 * whose url is stored under the service-root preference. Sign-in completes at once, so the connect
 * callback does nothing. The tests cover storing and forgetting the account, uploads for new,
 * starred, renamed and all recordings, a paged restore, and errors shown on the row for an
 * unreadable file and a refused token. Unlike Drive, metadata goes to a .properties file in a
 * properties folder.
 */
package com.evrevia.acr.backup.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.uafs.Storage;
import com.microsoft.identity.client.SingleAccountPublicClientApplication;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servers.GraphServer;

/** OneDrive backup, row 2, against the replacement Graph server. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveBackupSystemTest {
    /**
     * Remote base name expected for CloudBackupScreen.RECORDING, shared by the audio and its
     * .properties file.
     */
    private static final String TITLE = "555 (phone) 2024-05-01 10-20-30";
    private GraphServer server;
    private CloudBackupScreen screen;

    @Before
    public void setUp() throws Exception {
        // Requests are accepted only with this token; the last test changes server.token to make
        // them fail.
        server = new GraphServer(SingleAccountPublicClientApplication.accessToken);
        // Binds the screen to system 2 and stores the server's url as the service root.
        screen = new CloudBackupScreen(2, "oneDriveServiceRoot", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Files in the app folder, as text. */
    private Map<String, String> remote() {
        // The pattern matches only an empty string, so no prefix is removed and keys stay as the
        // server lists them.
        return CloudBackupScreen.texts(server.files(), "^$");
    }

    /** The stand-in sign-in answers at once. */
    private static void signedIn() {
    }

    @Test
    public void connectBacksUpExistingRecordingsAndSwitchingOffForgetsTheAccount() throws Exception {
        screen.record(CloudBackupScreen.RECORDING, "audio-1", "first call");
        // true here puts files under a date folder, as the names below show; false later keeps
        // them at the top level.
        screen.connect(OneDriveBackupSystemTest::signedIn, true);
        assertEquals(SingleAccountPublicClientApplication.defaultUsername, screen.service.getSystemAccount(2));

        screen.waitForBackup(() -> remote().size() == 2);
        assertEquals("audio-1", remote().get("2024-05-01/" + TITLE + ".m4a"));
        // Metadata is a .properties file in a "properties" folder beside the audio.
        assertTrue(remote().get("2024-05-01/properties/" + TITLE + ".properties").contains("first call"));
        assertEquals(SingleAccountPublicClientApplication.defaultUsername,
                Robolectric.buildService(BackupService.class).create().get().getSystemAccount(2));

        screen.service.disconnectSystem(2);
        assertNull(screen.service.getSystemAccount(2));
        assertFalse(OneDriveBackupSystem.isConnected(screen.prefs));
        assertNull(Robolectric.buildService(BackupService.class).create().get().getSystemAccount(2));
    }

    @Test
    public void newChangedRenamedAndAllRecordingsReachTheServer() throws Exception {
        screen.connect(OneDriveBackupSystemTest::signedIn, false);
        String path = screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        screen.waitForBackup(() -> remote().size() == 2);

        server.writes.clear();
        screen.player(path).setStarred(true);
        // A star rewrites only the .properties file.
        screen.waitForBackup(() -> server.writes.size() == 1);
        assertTrue(server.writes.get(0).endsWith(TITLE + ".properties"));

        screen.player(path).rename("Bob");
        // The size staying at 2 shows the pair under the old name was removed.
        screen.waitForBackup(() -> remote().containsKey("properties/Bob (phone) 2024-05-01 10-20-30.properties") && remote().size() == 2);
        assertEquals("audio-1", remote().get("Bob (phone) 2024-05-01 10-20-30.m4a"));

        server.writes.clear();
        screen.service.runSystemTask(2, 0);
        // Back up all writes both files again, audio first.
        screen.waitForBackup(() -> server.writes.size() == 2);
        assertTrue(server.writes.get(0).endsWith("Bob (phone) 2024-05-01 10-20-30.m4a"));
    }

    @Test
    public void restoreBringsBackMissingRecordingsWithTheirMetadata() throws Exception {
        // Listing one item per page makes restore follow every page.
        server.pageSize = 1;
        screen.connect(OneDriveBackupSystemTest::signedIn, true);
        String path = screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        screen.waitForBackup(() -> remote().size() == 2);
        // Drops the local recording, so restore must download the audio and reapply the note.
        screen.forget(path);

        screen.service.runSystemTask(2, 1);
        screen.waitForBackup(() -> "audio-1".equals(screen.local(path)) && "first call".equals(screen.note(path)));
    }

    @Test
    public void unreadableRecordingShowsOnTheRowAndIsNotCountedAsSent() throws Exception {
        screen.connect(OneDriveBackupSystemTest::signedIn, false);
        // A name that cannot be read as a file (here a folder) fails the upload.
        String path = "All/" + CloudBackupScreen.RECORDING;
        // Creating a folder at the recording's path makes the file unreadable, so the upload
        // fails.
        assertTrue(new File(Storage.resolveFile(screen.app, path).getAbsolutePath()).mkdirs());
        BackupService.notifyRecordSaved(screen.app, path);
        screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        screen.assertRowShowsError("OneDrive: ");
        // Nothing is counted as sent: the server holds no file.
        assertTrue(remote().isEmpty());
    }

    @Test
    public void refusedTokenShowsOnTheRowAndTheRecordingStaysPending() throws Exception {
        screen.connect(OneDriveBackupSystemTest::signedIn, false);
        // The server now refuses the app's token.
        server.token = "another-token";
        screen.recordNew(CloudBackupScreen.RECORDING, "audio-1", "first call");
        screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        screen.assertRowShowsError("OneDrive: ");
        assertTrue(remote().isEmpty());

        server.token = SingleAccountPublicClientApplication.accessToken;
        // With the accepted token back, an automatic run uploads the pending recording.
        BackupService.tryStartAutoBackup(screen.app);
        screen.waitForBackup(() -> remote().size() == 2);
    }
}
