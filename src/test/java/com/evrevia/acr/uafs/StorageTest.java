/*
 * Checks how Storage maps relative recording paths onto the chosen documents tree, and how it
 * falls back when that tree disappears. Each test starts from
 * FolderDocumentsProvider.resetStorage. It sets a tree with setTargetUri and then checks the real
 * files under the external storage directory beside what Storage reports. The package-private
 * helpers write, read and names work on any StorageFile and are also used by
 * StorageFolderPickerTest.
 */
package com.evrevia.acr.uafs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.StorageFile;

/** Where recordings live: the chosen documents tree, the app's Documents folder, or nowhere. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File external = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        FolderDocumentsProvider.resetStorage();
    }

    /**
     * Encodes with the platform default charset. read decodes the same way, so a round trip gives
     * back the same string.
     */
    static void write(StorageFile file, String text) throws IOException {
        try (OutputStream out = file.openOutputStream()) {
            out.write(text.getBytes());
        }
    }

    static String read(StorageFile file) throws IOException {
        try (InputStream in = file.openInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Sorted so that assertions do not depend on the order listFiles returns.
     */
    static List<String> names(StorageFile folder) {
        List<String> names = new ArrayList<>();
        for (StorageFile file : folder.listFiles())
            names.add(file.getName());
        names.sort(null);
        return names;
    }

    @Test
    public void recordingsLiveInTheChosenTree() throws Exception {
        Uri tree = FolderDocumentsProvider.pickTree("Music");
        Storage.setTargetUri(app, tree);

        StorageFile recording = Storage.resolveFile(app, "All/a.m4a");
        write(recording, "voice");
        File folder = new File(external, "Music/TalkerACR/All");
        assertEquals("voice", new String(Files.readAllBytes(new File(folder, "a.m4a").toPath())));
        // Making the All folder in the tree also leaves a .nomedia file there, so the listing
        // holds two names.
        assertTrue(new File(folder, ".nomedia").exists());
        assertEquals(List.of(".nomedia", "a.m4a"), names(Storage.resolveFile(app, "All")));
        assertEquals("voice", read(Storage.resolveFile(app, "All/a.m4a")));
        // getPath stays relative to the recordings root, not to the tree.
        assertEquals("All/a.m4a", recording.getPath());

        recording.rename("b.m4a");
        // rename only changes the name and keeps the file in the same folder.
        assertArrayEquals(new String[]{".nomedia", "b.m4a"}, sorted(folder.list()));
        assertTrue(Storage.resolveFile(app, "All/b.m4a").delete());
        assertArrayEquals(new String[]{".nomedia"}, folder.list());

        Storage.StorageLocation location = Storage.probeLocation(app);
        assertTrue(location.writable);
        // The reported path ends with the tree's document id for Music followed by the app's
        // TalkerACR folder.
        assertTrue(location.path, location.path.endsWith("primary:Music/TalkerACR"));
    }

    private static String[] sorted(String[] names) {
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    public void treeNoLongerUsableFallsBackToTheDocumentsFolder() throws Exception {
        // Before any tree is set nothing is writable, and resolveFile returns a NullStorageFile
        // instead of a real file.
        Storage.StorageLocation none = Storage.probeLocation(app);
        assertFalse(none.writable);
        assertTrue(Storage.resolveFile(app, "All/a.m4a") instanceof NullStorageFile);

        Storage.setTargetUri(app, FolderDocumentsProvider.pickTree("Music"));
        write(Storage.resolveFile(app, "All/a.m4a"), "voice");
        // the card holding the folder is gone
        assertTrue(new ProcessBuilder("rm", "-rf", new File(external, "Music").getPath()).start().waitFor() == 0);

        // as the recorder and the list do before they reach a file
        Storage.refreshTarget(app);
        // After refreshTarget finds the tree gone, new files resolve into the public Documents
        // folder under TalkerACR, which gets its own .nomedia.
        StorageFile recording = Storage.resolveFile(app, "All/b.m4a");
        write(recording, "voice");
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        assertEquals("voice", new String(Files.readAllBytes(new File(documents, "TalkerACR/All/b.m4a").toPath())));
        assertTrue(new File(documents, "TalkerACR/All/.nomedia").exists());
        assertTrue(Storage.probeLocation(app).writable);
    }
}
