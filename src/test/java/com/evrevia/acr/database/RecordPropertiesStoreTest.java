/*
 * Checks that a recording's metadata is kept in two places: as a JSON row in the RECORD_PROPERTIES
 * table of record-properties-db, and as a JSON side file under the folder's .props directory,
 * which is written in the background. Each test starts from cleared storage and a fresh DAO, works
 * only through RecordPropertiesStore's public calls, then checks both places directly. row reads
 * the table with plain SQL, and sideFile polls until the file has content. The cases are save and
 * reload, delete, defaults for an unknown recording, adopting a copied side file, migrating legacy
 * entries, and a rename done through CallRecordingPlayer.
 */
package com.evrevia.acr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.evrevia.acr.service.CallInfo;
import com.evrevia.acr.uafs.FolderDocumentsProvider;
import com.evrevia.acr.uafs.Storage;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playback.CallRecordingPlayer;

/** Metadata of recordings: the greenDAO table and the .props side files. */
@RunWith(RobolectricTestRunner.class)
public class RecordPropertiesStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp after the target folder is refreshed, so it names the same folder the store
     * writes side files into.
     */
    private File all;

    @Before
    public void setUp() {
        // Storage state outlives a single test, so it is cleared before the target folder is
        // chosen again.
        FolderDocumentsProvider.resetStorage();
        // the list does this before it reads recordings: the default folder gets made
        Storage.refreshTarget(app);
        // Drops the DAO the store holds, so each test opens the database anew.
        RecordPropertiesStore.resetDao(app);
        all = new File(Environment.getExternalStorageDirectory(), "Documents/TalkerACR/All");
    }

    /** The side file's text once the background write has put it there. */
    private String sideFile(String name) throws Exception {
        // A side file sits at .props/<name>.json, where name is the recording's path without the
        // All/ folder and without any extension.
        File file = new File(all, ".props/" + name + ".json");
        // Polls every 10 ms, at most 500 times (about 5 s), while the file is missing or empty,
        // since length is 0 in both cases; if it never appears, readAllBytes throws and the test
        // fails.
        for (int i = 0; i < 500 && file.length() == 0; i++)
            Thread.sleep(10);
        return new String(Files.readAllBytes(file.toPath()));
    }

    private String row(String path) {
        // Reads the file read-only with raw SQL, apart from the store's DAO, so a row counts only
        // once it is really written; try-with-resources closes the cursor and then the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("record-properties-db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT DATA FROM RECORD_PROPERTIES WHERE PATH = ?", new String[]{path})) {
            // Null means no row for the path, which the delete and rename checks rely on.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void savedMetadataIsFoundAgainAndRemoved() throws Exception {
        // findByPath returns a record even for a path with no metadata yet (see the next test), so
        // it also serves to get a blank record to fill.
        CallRecord record = RecordPropertiesStore.findByPath(app, "All/phone_1");
        record.setStarred(true);
        record.setComment("call back");
        record.setCallee("Alice");
        record.putProperty("direction", "Incoming");
        record.setDuration(42);
        record.putProperty("tlm", "1500,9000");
        RecordPropertiesStore.save(app, "All/phone_1", record);

        // The row can be read at once after save, while the side file needs sideFile's polling.
        assertEquals("Alice", new JSONObject(row("All/phone_1")).getString("callee"));
        assertEquals("call back", new JSONObject(sideFile("phone_1")).getString("comment"));
        // With the DAO reset, the record below must be read back from stored data rather than from
        // objects the old DAO held.
        RecordPropertiesStore.resetDao(app);
        CallRecord found = RecordPropertiesStore.findByPath(app, "All/phone_1");
        assertTrue(found.isStarred());
        assertEquals("call back", found.getComment());
        assertEquals("Alice", found.getCallee());
        // The direction was stored as the string Incoming and comes back as the enum value.
        assertEquals(CallInfo.CallDirection.Incoming, found.getDirection());
        assertEquals(42, found.getDuration());
        assertEquals("1500,9000", found.getTlm());
        // Exactly one key means the save added no other rows.
        assertEquals(Collections.singleton("All/phone_1"), RecordPropertiesStore.getAllByPath(app).keySet());

        // Deletion takes records, not paths, and clears both places; the side file is checked
        // without polling, so it is gone by the time deleteProperties returns.
        RecordPropertiesStore.deleteProperties(app, Collections.singletonList(found));
        assertNull(row("All/phone_1"));
        assertFalse(new File(all, ".props/phone_1.json").exists());
    }

    @Test
    public void recordingWithoutMetadataGetsAnEmptyOneOrItsSideFile() throws Exception {
        CallRecord none = RecordPropertiesStore.findByPath(app, "All/phone_2");
        assertFalse(none.isStarred());
        assertEquals("", none.getCallee());
        assertEquals(CallInfo.CallDirection.Unknown, none.getDirection());
        assertEquals(0, none.getDuration());
        // A lookup that finds nothing still inserts an empty JSON object as the row.
        assertEquals("{}", row("All/phone_2"));

        // a recording copied in from elsewhere with its side file
        new File(all, ".props").mkdirs();
        // The side file exists before any lookup and holds starred as the string true.
        Files.write(new File(all, ".props/phone_3.json").toPath(), "{\"starred\":\"true\",\"callee\":\"Bob\"}".getBytes());
        // With no row yet, the store takes the side file's content and copies it into the table,
        // as the row check shows.
        CallRecord copied = RecordPropertiesStore.findByPath(app, "All/phone_3");
        assertTrue(copied.isStarred());
        assertEquals("Bob", new JSONObject(row("All/phone_3")).getString("callee"));
    }

    @Test
    public void migrateLegacyMovesOldEntriesIntoTheTable() throws Exception {
        new File(all, ".props").mkdirs();
        Files.write(new File(all, ".props/phone_4.json").toPath(), "{\"comment\":\"old\"}".getBytes());
        // Side files that have no row become rows under All/<name>.
        RecordPropertiesStore.migrateLegacy(app);
        assertEquals("old", new JSONObject(row("All/phone_4")).getString("comment"));

        // Legacy preference entries are keyed by the bare name; migration turns them into rows
        // under All/<name> and then empties the preference store.
        new PrefStore(app, "RecordsPropertiesPrefs").putString("phone_5", "{\"callee\":\"Carol\"}");
        RecordPropertiesStore.migrateLegacy(app);
        assertEquals("Carol", new JSONObject(row("All/phone_5")).getString("callee"));
        assertTrue(new PrefStore(app, "RecordsPropertiesPrefs").getAllKeys().isEmpty());
    }

    @Test
    public void renameMovesTheMetadata() throws Exception {
        String oldName = "phone_20240102-030405_5550100";
        // A real 10-byte audio file, so the player has something to rename.
        Files.write(new File(all, oldName + ".m4a").toPath(), new byte[10]);
        CallRecord record = RecordPropertiesStore.findByPath(app, "All/" + oldName);
        record.setComment("call back");
        RecordPropertiesStore.save(app, "All/" + oldName, record);
        // Waits for the old side file first, so the rename has to move an existing file instead of
        // racing the background write.
        sideFile(oldName);

        CallRecordingPlayer player = new CallRecordingPlayer(app, "All", Storage.resolveFile(app, "All/" + oldName + ".m4a"),
                new CallRecordingPlayer.RecordingLoader() {
                    public CallRecord loadEntry(String path) {
                        return RecordPropertiesStore.findByPath(app, path);
                    }

                    public void onLoadError() {
                    }
                });
        // Going by the asserted names, the rename keeps the prefix and the date-time part and
        // replaces the last underscore-separated part with the given text.
        player.rename("Alice");

        String newName = "phone_20240102-030405_Alice";
        assertEquals("All/" + newName + ".m4a", player.getSourceName());
        assertTrue(new File(all, newName + ".m4a").exists());
        // The old row and side file are both gone, and the new row keeps the comment and also
        // gains the callee taken from the new name.
        assertNull(row("All/" + oldName));
        assertFalse(new File(all, ".props/" + oldName + ".json").exists());
        JSONObject moved = new JSONObject(row("All/" + newName));
        assertEquals("call back", moved.getString("comment"));
        assertEquals("Alice", moved.getString("callee"));
        // The new side file is also written in the background, which is why this read uses
        // sideFile.
        assertEquals("Alice", new JSONObject(sideFile(newName)).getString("callee"));
    }
}
