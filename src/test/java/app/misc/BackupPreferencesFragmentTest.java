package app.misc;

import static app.misc.SettingsTestSupport.idle;
import static app.misc.SettingsTestSupport.latestDialog;
import static app.misc.SettingsTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;

import com.evrevia.acr.backup.BackupService;
import storage.StorageFile;
import com.evrevia.acr.uafs.Storage;
import com.evrevia.acr.uafs.StorageTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.preferences.BackupSystemPreference;

import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.devices.IdIds;

/** The backup and storage settings screen, opened from the side bar. */
@RunWith(RobolectricTestRunner.class)
public class BackupPreferencesFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private BackupPreferencesFragment screen;
    private File root;

    @Before
    public void setUp() throws Exception {
        main = SettingsTestSupport.startMain(app);
        root = StorageTestSupport.createDefaultRoot();
        StorageFile recording = Storage.resolveFile(app, "All").getChild("phone_20240102-030405_5550100.m4a");
        try (OutputStream out = recording.openOutputStream()) {
            out.write(new byte[3000]);
        }
        // Robolectric starts no services: the screen gets the real service's binder.
        BackupService service = Robolectric.buildService(BackupService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                service.onBind(new Intent(app, BackupService.class)));
        screen = SettingsTestSupport.open(main, IdIds.nav_settings);
    }

    @Test
    public void showsARowPerBackupSystemAndTheStorageUsed() throws Exception {
        PreferenceCategory systems = screen.findPreference("backup");
        String[] titles = {"Google Drive", "Dropbox", "OneDrive", "FTP", "E-mail"};
        assertEquals(titles.length, systems.getPreferenceCount());
        for (int i = 0; i < titles.length; i++) {
            BackupSystemPreference system = (BackupSystemPreference) systems.getPreference(i);
            TextView title = row(screen, system.getKey()).findViewById(IdIds.backupSystemTitle);
            assertEquals(titles[i], title.getText().toString());
            assertFalse("cloud backup is premium", system.isEnabled());
        }

        String path = screen.findPreference("currentPath").getSummary().toString();
        assertTrue(path, path.endsWith("/Documents/" + root.getName()));
        for (int i = 0; i < 200 && screen.findPreference("totalSize").getSummary().toString().startsWith("Calc"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("2.9 KB", screen.findPreference("totalSize").getSummary().toString());
    }

    @Test
    public void moveRecordingsOpensTheFolderPicker() {
        row(screen, "migrateData").findViewById(IdIds.preferenceButton).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    }
}
