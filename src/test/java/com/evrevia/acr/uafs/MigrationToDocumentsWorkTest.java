package com.evrevia.acr.uafs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.TestApp;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.devices.IdIds;

/** An update started on Android 11+: the recordings in the old external folder move into Documents. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MigrationToDocumentsWorkTest.UpdatedApp.class)
public class MigrationToDocumentsWorkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app as it starts after the update: an older version's recordings are there, storage access granted. */
    public static class UpdatedApp extends TestApp {
        @Override
        public void onCreate() {
            FolderDocumentsProvider.resetStorage();
            try {
                prepare(Environment.getExternalStorageDirectory());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(this).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            WorkManagerTestInitHelper.initializeTestWorkManager(this);
            super.onCreate();
        }

        void prepare(File storage) throws java.io.IOException {
            File old = new File(storage, "TalkerACR/All");
            Files.createDirectories(old.toPath());
            Files.write(new File(old, "a.m4a").toPath(), "one".getBytes());
        }
    }

    /** The same, but a folder stands where the copy of a.m4a must go, so the copy fails. */
    public static class BlockedApp extends UpdatedApp {
        @Override
        void prepare(File storage) throws java.io.IOException {
            super.prepare(storage);
            Files.createDirectories(new File(storage, "Documents/TalkerACR/All/a.m4a").toPath());
        }
    }

    @Test
    public void startupCopiesOldRecordingsIntoDocumentsAndShowsTheNotice() throws Exception {
        PrefStore prefs = new PrefStore(app);
        for (int i = 0; i < 500 && !prefs.getBoolean("API30StorageMigrationDone", false); i++)
            Thread.sleep(10);
        assertTrue(prefs.getBoolean("API30StorageMigrationDone", false));
        File copied = new File(Environment.getExternalStorageDirectory(), "Documents/TalkerACR/All/a.m4a");
        assertEquals("one", new String(Files.readAllBytes(copied.toPath())));

        Thread.sleep(5); // the notice shows from the next moment on
        ActivityTestSupport.finishTutorial(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(main.findViewById(IdIds.panel_container), "Your recordings were moved to the new storage folder."));
    }

    @Test
    @Config(application = BlockedApp.class)
    public void aFailedCopyIsTriedAgainOnTheNextStart() throws Exception {
        WorkInfo.State state = null;
        for (int i = 0; i < 500 && (state == null || !state.isFinished()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MigrationToDocuments").get();
            state = work.isEmpty() ? null : work.get(0).getState();
        }
        assertEquals(WorkInfo.State.FAILED, state);
        assertFalse(new PrefStore(app).getBoolean("API30StorageMigrationDone", false));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }
}
