/*
 * Drives the move of recordings to a user-picked folder through the real backup settings screen of
 * MainActivity under Robolectric. setUp resets the documents provider, writes two recordings to
 * the default location and opens the settings screen, handing it BackupService's binder by hand.
 * Each test then calls the helpers in a fixed order. pickFolder taps the move button and answers
 * the document-tree request. result waits out the progress dialog and reads the outcome.
 * awaitCleanup polls StorageFolderPicker's static running flag, which a following move depends on,
 * before the files on disk are checked.
 */
package com.evrevia.acr.uafs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.components.SideBarView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.devices.IdIds;

/** Moving the recordings to a folder the user picks, from the backup settings' move button. */
@RunWith(RobolectricTestRunner.class)
public class StorageFolderPickerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File external = Environment.getExternalStorageDirectory();
    /**
     * The default recordings folder on external storage. Tests expect it gone after a move away
     * and filled again after a move back or a failed move.
     */
    private final File documents = new File(external, "Documents/TalkerACR");
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity and Storage are touched, so a tree or room limit from an
        // earlier test cannot leak into this one.
        FolderDocumentsProvider.resetStorage();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Storage resolves its target again after the reset, so the two recordings written next
        // land in the default folder the tests check.
        Storage.refreshTarget(app);
        StorageTest.write(Storage.resolveFile(app, "All/a.m4a"), "one");
        StorageTest.write(Storage.resolveFile(app, "All/b.m4a"), "two");
        // Robolectric starts no services: the settings screen gets the real service's binder
        BackupService service = Robolectric.buildService(BackupService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                service.onBind(new Intent(app, BackupService.class)));
        // Opens the backup settings through the side bar's menu, as a tap would.
        // performIdentifierAction returns false when no handler takes the item, which fails the
        // set-up early.
        SideBarView sideBar = main.findViewById(IdIds.side_bar);
        assertTrue(sideBar.getMenu().performIdentifierAction(IdIds.nav_settings, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 10 ms apart, draining the main looper each time so results posted
     * from the move reach the UI. That is about five seconds at most, after which the final
     * assertion fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the move's clean-up has reported back; the app refuses a new move before. */
    private static void awaitCleanup() throws Exception {
        // Read by reflection. getBoolean(null) works only because the field is static.
        Field running = StorageFolderPicker.class.getDeclaredField("running");
        running.setAccessible(true);
        await(() -> {
            try {
                return !running.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Gives the window a 720 by 1280 size. Without a layout pass the RecyclerView has no rows and
     * findViewHolderForAdapterPosition returns null.
     */
    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Taps the settings' "move recordings" button and then the choice dialog's button. */
    private void choose(int which) {
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(IdIds.content_frame);
        RecyclerView list = screen.getListView();
        // List position of the preference keyed migrateData, whose row holds the move button.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition("migrateData");
        // Lays out once so the list has a height, scrolls the row into range, then lays out again
        // so the scroll is applied and the row's view holder exists.
        layout(main.getWindow().getDecorView());
        list.scrollToPosition(position);
        layout(main.getWindow().getDecorView());
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(IdIds.preferenceButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Waits out the move's progress dialog (the moves' count shown so far) and returns the result's text. */
    private String result(int moves) throws InterruptedException {
        // The move has ended once the newest dialog has no progress view, meaning the result
        // dialog has replaced it.
        await(() -> ShadowDialog.getLatestDialog().findViewById(IdIds.progress) == null);
        // ShadowDialog keeps every dialog shown in the test, so the number of progress dialogs
        // counts the moves so far: 1 after the first move, 2 after moving back.
        assertEquals(moves, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(IdIds.progress) != null).count());
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) result.findViewById(android.R.id.message)).getText().toString();
        // Dismisses the result so that the next choose finds its own choice dialog as the latest
        // one.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return text;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Picks a folder on storage that takes so many more files. */
    private void pickFolder(String folder, int room) {
        choose(DialogInterface.BUTTON_POSITIVE);
        // The choice must launch the document-tree picker with request code 5050. receiveResult
        // below answers that same intent, which routes the result to the app's handler for it.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(5050, picker.requestCode);
        Uri tree = FolderDocumentsProvider.pickTree(folder);
        // The number of further files the provider will accept. With 1, the first recording copies
        // and the second fails.
        FolderDocumentsProvider.filesLeft = room;
        // Answers the picker as if the user had chosen the tree, which starts the move.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
    }

    @Test
    public void recordingsMoveToThePickedFolderAndBack() throws Exception {
        pickFolder("Music", Integer.MAX_VALUE);
        assertEquals("The recordings were moved.", result(1));
        awaitCleanup();
        assertFalse(documents.exists());
        // The app adds its own TalkerACR folder under the picked one. b.m4a is read back through
        // Storage, so it resolves into the new tree.
        assertEquals("one", read(new File(external, "Music/TalkerACR/All/a.m4a")));
        assertEquals("two", StorageTest.read(Storage.resolveFile(app, "All/b.m4a")));

        choose(DialogInterface.BUTTON_NEGATIVE); // "Default folder"
        // Moving back removes the picked tree's TalkerACR folder and puts both files under the
        // default folder again.
        assertEquals("The recordings were moved.", result(2));
        awaitCleanup();
        assertFalse(new File(external, "Music/TalkerACR").exists());
        assertEquals("one", read(new File(documents, "All/a.m4a")));
        assertEquals("two", StorageTest.read(Storage.resolveFile(app, "All/b.m4a")));
    }

    @Test
    public void recordingsMoveToASiblingFolderWhoseNameBeginsTheSame() throws Exception {
        // The picked folder's name begins with the default folder's name. The test expects it to
        // be treated as a different folder, so the files go under it in a TalkerACR folder of
        // their own.
        pickFolder("Documents/TalkerACR old", Integer.MAX_VALUE);
        assertEquals("The recordings were moved.", result(1));
        awaitCleanup();
        assertEquals("one", read(new File(external, "Documents/TalkerACR old/TalkerACR/All/a.m4a")));
    }

    @Test
    public void copyFailingHalfWayLeavesTheOldFolder() throws Exception {
        // Room for one file only, so the copy stops half way.
        pickFolder("Music", 1);
        assertEquals("The recordings could not be moved.", result(1));
        awaitCleanup();
        // After the failure the partial copy is removed, both recordings stay in the default
        // folder, and no custom target is kept.
        assertFalse(new File(external, "Music/TalkerACR").exists());
        assertEquals("one", read(new File(documents, "All/a.m4a")));
        assertEquals("two", read(new File(documents, "All/b.m4a")));
        assertFalse(Storage.hasCustomTarget(app));
    }
}
