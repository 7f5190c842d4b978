/*
 * Drives the backup and storage settings screen under Robolectric. Each test starts the main
 * screen with a default recordings root that holds one 3000-byte recording. It binds the screen to
 * a real BackupService instance, because no service is started for it, and opens settings from the
 * side bar. The tests cover the row per backup system and the storage summaries, the
 * move-recordings picker, and connecting and disconnecting the first system. They also cover the
 * confirmations on two switches and the one-time auto-cleanup warning.
 */
package app.misc;

import static app.misc.SettingsTestSupport.choose;
import static app.misc.SettingsTestSupport.idle;
import static app.misc.SettingsTestSupport.latestDialog;
import static app.misc.SettingsTestSupport.message;
import static app.misc.SettingsTestSupport.press;
import static app.misc.SettingsTestSupport.row;
import static app.misc.SettingsTestSupport.tap;
import static app.misc.SettingsTestSupport.unlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceCategory;

import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.database.PrefStore;
import storage.StorageFile;
import com.evrevia.acr.uafs.Storage;
import com.evrevia.acr.uafs.StorageTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.preferences.BackupSystemPreference;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.devices.IdIds;
import app.devices.StringIds;

/** The backup and storage settings screen, opened from the side bar. */
@RunWith(RobolectricTestRunner.class)
public class BackupPreferencesFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private BackupPreferencesFragment screen;
    private File root;
    private static final String ACCOUNT = "drive-user@localhost";

    @Before
    public void setUp() throws Exception {
        main = SettingsTestSupport.startMain(app);
        root = StorageTestSupport.createDefaultRoot();
        // Writes a real file under the "All" folder of the root, so the total-size summary has
        // something to count.
        StorageFile recording = Storage.resolveFile(app, "All").getChild("phone_20240102-030405_5550100.m4a");
        try (OutputStream out = recording.openOutputStream()) {
            // 3000 zero bytes; the size summary later shows 3000 / 1024 ≈ 2.93, printed as "2.9
            // KB".
            out.write(new byte[3000]);
        }
    }

    private void open() {
        // Robolectric starts no services: the screen gets the real service's binder.
        BackupService service = Robolectric.buildService(BackupService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                service.onBind(new Intent(app, BackupService.class)));
        screen = SettingsTestSupport.open(main, IdIds.nav_settings);
    }

    /** A user who connected Google Drive earlier and has nothing waiting to be backed up. */
    private static void driveConnectedBefore(Application app) {
        // Sets both the current-account preference and an empty map for that account in its own
        // accounts file; the empty map stands for nothing waiting to upload.
        new PrefStore(app).putString("googleDriveCurrentAccount", ACCOUNT);
        new PrefStore(app, "GoogleDriveAccounts").putMap(ACCOUNT, new HashMap<>());
    }

    @Test
    public void showsARowPerBackupSystemAndTheStorageUsed() throws Exception {
        open();
        PreferenceCategory systems = screen.findPreference("backup");
        String[] titles = {"Google Drive", "Dropbox", "OneDrive", "FTP", "E-mail"};
        assertEquals(titles.length, systems.getPreferenceCount());
        for (int i = 0; i < titles.length; i++) {
            BackupSystemPreference system = (BackupSystemPreference) systems.getPreference(i);
            TextView title = row(screen, system.getKey()).findViewById(IdIds.backupSystemTitle);
            assertEquals(titles[i], title.getText().toString());
            // Every system is disabled because the fresh state has no premium entitlement.
            assertFalse("cloud backup is premium", system.isEnabled());
        }

        String path = screen.findPreference("currentPath").getSummary().toString();
        // The path ends in the Documents folder plus the root's name, matching where
        // createDefaultRoot placed it.
        assertTrue(path, path.endsWith("/Documents/" + root.getName()));
        // The size is computed off the main thread. While its summary still starts with "Calc",
        // the loop sleeps 10 ms and idles, for at most 200 rounds, about 2 seconds.
        for (int i = 0; i < 200 && screen.findPreference("totalSize").getSummary().toString().startsWith("Calc"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("2.9 KB", screen.findPreference("totalSize").getSummary().toString());
    }

    @Test
    public void moveRecordingsOpensTheFolderPicker() {
        open();
        row(screen, "migrateData").findViewById(IdIds.preferenceButton).performClick();
        idle();
        // The button asks first; only the positive button of that dialog launches the picker.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The picker is started for a result, so the shadow records it as the next activity
        // started for result.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    }

    @Test
    public void backupRowSwitchStatusAndOptionsGoThroughTheService() {
        driveConnectedBefore(app);
        // The reward video gives the entitlement that BackupService checks itself, apart from the
        // screen's own unlock below.
        SettingsTestSupport.watchRewardVideo(app);   // BackupService's own checks
        open();
        PreferenceCategory systems = screen.findPreference("backup");
        String drive = systems.getPreference(0).getKey();
        // Makes the premium row usable on the screen so its views can be clicked.
        unlock(screen, drive);

        View row = row(screen, drive);
        SwitchCompat toggle = row.findViewById(IdIds.backupEnableSwitch);
        TextView status = row.findViewById(IdIds.backupSystemStatus);
        ViewGroup buttons = row.findViewById(IdIds.backupButtonContainer);
        ViewGroup options = row.findViewById(IdIds.backupCheckBoxContainer);
        // The row opens connected because driveConnectedBefore stored an account, and the status
        // line shows that account.
        assertTrue(toggle.isChecked());
        assertEquals(ACCOUNT, status.getText().toString());
        // The details panel holds the action buttons and the option checkboxes, and it shows only
        // after the header is clicked.
        row.findViewById(IdIds.backupHeader).performClick();
        assertEquals(View.VISIBLE, row.findViewById(IdIds.backupDetailsPanel).getVisibility());
        assertEquals("Back up now", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("Restore", ((Button) buttons.getChildAt(1)).getText().toString());
        // Index 1 is the by-date option; index 0 is the only-starred option that is checked at the
        // end.
        CheckBox byDate = (CheckBox) options.getChildAt(1);
        assertEquals("Separate folders by date", byDate.getText().toString());
        assertTrue(byDate.isEnabled());
        byDate.performClick();
        // Clicking a checkbox stores its preference at once, with no dialog.
        assertTrue(new PrefStore(app).getBoolean("googleDriveSeparateByDate", false));

        // off: disconnected at once
        toggle.performClick();
        idle();
        // Turning the switch off asks nothing: the account preference is removed and the status
        // line hidden.
        assertFalse(toggle.isChecked());
        assertEquals(View.GONE, status.getVisibility());
        assertNull(new PrefStore(app).getString("googleDriveCurrentAccount", null));

        // on, then the question backed out of with the back key: still off
        toggle.performClick();
        idle();
        latestDialog().onBackPressed();
        idle();
        // Backing out of the question counts as a refusal and leaves the switch unchecked.
        assertFalse(toggle.isChecked());

        // on: confirmed, then the sign-in screen picks the account and the options dialog follows
        toggle.performClick();
        idle();
        assertEquals(app.getString(StringIds.backupConnectMessage), message(latestDialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming starts the sign-in activity for a result. The test builds that activity
        // itself and hands its result back to main, as the system would.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        SignInHubActivity picker = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        shadowOf(main).receiveResult(signIn, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // After sign-in the options dialog appears. Checking only-starred there and confirming
        // writes the preference and ticks the row's first checkbox.
        AlertDialog optionsDialog = latestDialog();
        ((CheckBox) optionsDialog.findViewById(IdIds.onlyStarred)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(toggle.isChecked());
        assertEquals(ACCOUNT, status.getText().toString());
        assertTrue(new PrefStore(app).getBoolean("googleDriveOnlyStarred", false));
        assertTrue(((CheckBox) options.getChildAt(0)).isChecked());
    }

    @Test
    public void cellularAutoBackupAndLocalRemovalAskFirst() {
        driveConnectedBefore(app);
        open();
        PrefStore prefs = new PrefStore(app);
        // Each pair holds a switch key and the exact confirmation message that switch must show.
        String[][] switches = {{"enableCellularAutoBackup", "Backing up over mobile data may cost you data charges."},
                {"removeLocalAfterBackup", "Recordings are deleted from the phone once they are backed up."}};
        for (String[] s : switches) {
            unlock(screen, s[0]);
            tap(screen, s[0]);
            assertEquals(s[1], message(latestDialog()));
            // Refusing leaves the preference false.
            press(DialogInterface.BUTTON_NEGATIVE);
            assertFalse(s[0], prefs.getBoolean(s[0], false));

            // Drains service starts recorded earlier, so the check below sees only the one caused
            // by turning this switch on.
            while (shadowOf(app).getNextStartedService() != null)
                ;
            tap(screen, s[0]);
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(s[0], prefs.getBoolean(s[0], false));
            Intent started = shadowOf(app).getNextStartedService();
            // Turning cellular auto backup on must start the backup service with Event
            // "tryStartAutoBackup"; the removal switch must start nothing, so null is expected for
            // it.
            assertEquals(s[0], s[0].startsWith("enable") ? "tryStartAutoBackup" : null,
                    started == null ? null : started.getStringExtra("Event"));

            tap(screen, s[0]);
            // The default of true would make the check fail if the key were missing, so passing
            // proves that false was stored.
            assertFalse("turning off asks nothing", prefs.getBoolean(s[0], true));
        }
    }

    @Test
    public void autoCleanupWarnsOnceAndStoresTheAge() {
        open();
        unlock(screen, "autoCleanupTimeOut");

        // Choosing an age stores the string at once; the warning shows only after a short delay,
        // hence idleFor 100 ms before reading it.
        choose(screen, "autoCleanupTimeOut", "30");
        assertEquals("30", new PrefStore(app).getString("autoCleanupTimeOut", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog warning = latestDialog();
        assertEquals(app.getString(StringIds.auto_cleanup_warning), message(warning));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        choose(screen, "autoCleanupTimeOut", "7");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("7", new PrefStore(app).getString("autoCleanupTimeOut", null));
        // The latest dialog is still the dismissed warning, so its not showing proves that no
        // second warning opened.
        assertFalse("warned once: no new dialog", latestDialog().isShowing());
    }
}
