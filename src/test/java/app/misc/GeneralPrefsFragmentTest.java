/*
 * Robolectric tests that drive the general settings screen inside the main activity. Each test
 * starts the main screen, opens the fragment from the side bar, and acts on its rows through the
 * SettingsTestSupport helpers. It then checks what the screen left behind: values in PrefStore,
 * activities started by the app, the latest dialog or toast, and the visibility or enabled state
 * of rows. The PIN tests depend on order: a tap opens a dialog, and enterPin then fills whichever
 * dialog was shown last. tearDown locks PinStore again after every test, so no test begins with
 * another one's PIN state.
 */
package app.misc;

import static app.misc.SettingsTestSupport.choose;
import static app.misc.SettingsTestSupport.idle;
import static app.misc.SettingsTestSupport.latestDialog;
import static app.misc.SettingsTestSupport.press;
import static app.misc.SettingsTestSupport.tap;
import static app.misc.SettingsTestSupport.unlock;
import static app.misc.SettingsTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.PinlockActivity;
import com.evrevia.acr.ui.activities.tutorial.TutorialOverlay;
import com.evrevia.acr.ui.activities.tutorial.TutorialPremiumMain;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.devices.IdIds;
import app.devices.StringIds;
import app.helpers.AppUtils;
import app.helpers.PermissionUtils;
import base.BaseActivity;
import lock.PinStore;
import popup.PopupMode;

/** The general settings screen, opened from the side bar. */
@RunWith(RobolectricTestRunner.class)
public class GeneralPrefsFragmentTest {
    /**
     * The application Robolectric builds for each test; PrefStore and every shadowOf(app) lookup
     * use it, so any activity the app starts lands in its queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the store the screen writes to, so a test can preset values before open() and read
     * the user's choices back afterwards.
     */
    private final PrefStore prefs = new PrefStore(app);
    /**
     * Set by open(), or directly in tests that need an ActivityController; later checks such as
     * isDestroyed and receiveResult act on this instance.
     */
    private MainActivity main;

    private GeneralPrefsFragment open() {
        // Builds a fresh main screen, so open() must come before anything else in a test touches
        // main.
        main = SettingsTestSupport.startMain(app);
        return SettingsTestSupport.open(main, IdIds.nav_save);
    }

    @After
    public void tearDown() {
        // Runs after failed tests too, because PinStore.lock() acts on static state that would
        // otherwise carry over into the next test.
        PinStore.lock();
    }

    /** Types into the PIN dialog's fields (the second only in the set dialog) and confirms. */
    private static AlertDialog enterPin(String pin, String confirm) {
        // Picks the dialog shown last, so this must follow the tap that opened a PIN dialog; after
        // a refused entry, a second call refills the same dialog while it is still open.
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(IdIds.pinEdit)).setText(pin);
        // Pass null for the remove dialog, which has only the one field.
        if (confirm != null)
            ((EditText) dialog.findViewById(IdIds.pinConfirmEdit)).setText(confirm);
        // Returning the dialog lets the caller check whether it stayed open, which is how refused
        // input shows up.
        press(DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    /** The PIN screen the main screen sent the user to, or null. */
    private Intent pinScreenStarted() {
        // Reading the queue consumes it in order and skips any other screens, such as tutorial
        // steps, so a second call sees only activities started after the first.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (PinlockActivity.class.getName().equals(i.getComponent().getClassName()))
                return i;
        }
        // The queue ran out without a start of the PIN screen.
        return null;
    }

    @Test
    public void darkThemeChoiceRecreatesTheScreen() {
        GeneralPrefsFragment screen = open();
        // This switch is hidden at the SDK the test runs on, where the theme is chosen from the
        // mode list instead.
        assertFalse("the switch is for Android 9 and older", screen.findPreference("appThemeIsDark").isVisible());

        choose(screen, "darkThemeMode", "dark");
        // Recreation is posted rather than done at once; letting 200 ms of main-looper time pass
        // runs it before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertTrue(BaseActivity.isDarkTheme(app));
        // main still holds the old instance, which recreation has destroyed.
        assertTrue("recreated", main.isDestroyed());
    }

    @Test
    public void overlayModeWaitsForThePermissionThenShowsTheWidgetSide() {
        GeneralPrefsFragment screen = open();
        Preference widgetSide = screen.findPreference("recordWidgetAtLeft");
        // The widget side row is visible under the control mode the screen starts with.
        assertTrue(widgetSide.isVisible());

        choose(screen, "recordingControlMode", "notification");
        assertEquals(PopupMode.Notification, PopupMode.fromPrefs(prefs));
        // In notification mode there is no on-screen widget, so its side row is hidden.
        assertFalse(widgetSide.isVisible());

        // With the overlay permission denied, choosing overlay starts the overlay tutorial for a
        // result instead of saving the choice.
        ShadowSettings.setCanDrawOverlays(false);
        choose(screen, "recordingControlMode", "overlay");
        Intent tutorial = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TutorialOverlay.class.getName(), tutorial.getComponent().getClassName());
        // The previous mode stays saved while the permission is still missing.
        assertEquals("kept until allowed", PopupMode.Notification, PopupMode.fromPrefs(prefs));
        assertFalse(widgetSide.isVisible());

        // The permission is granted before the result comes back, so the result handler finds it
        // and saves overlay mode.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(tutorial, Activity.RESULT_OK, null);
        // Runs the posted work that stores the mode and updates the row's visibility.
        idle();
        assertEquals(PopupMode.Overlay, PopupMode.fromPrefs(prefs));
        assertTrue(widgetSide.isVisible());
    }

    @Test
    public void buttonsOpenSettingsAndPages() {
        // a phone with a battery-optimisation screen and a vendor power manager (the app looks for
        // the first once per process)
        ReflectionHelpers.setStaticField(PermissionUtils.class, "batteryIntentSupported", null);
        // Registers an activity that answers the battery-optimisation request for this package, so
        // the app counts that screen as present.
        ResolveInfo battery = new ResolveInfo();
        battery.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("android", "Battery"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + app.getPackageName())), battery);
        // With this manufacturer and this component installed, the app offers the vendor's power
        // manager.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName vendor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        GeneralPrefsFragment screen = open();
        // Drains what open() started, so the loop below reads only the starts caused by the
        // buttons.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;   // the tutorial step for the power manager

        // Each entry is a row key, the expected action, and the expected data string. A null
        // action marks the one intent that is addressed by component instead.
        String[][] buttons = {
                {"goToAppPermissions", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + app.getPackageName()},
                {"goToAppOverlaySettings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:" + app.getPackageName()},
                {"goToIgnoreBatteryOptimization", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null},
                {"goToCustomPowerManagement", null, null},
                {"goToManageSubscriptions", Intent.ACTION_VIEW, "https://play.google.com/store/account/subscriptions"},
                {"goToToS", Intent.ACTION_VIEW, "https://vendor.example/terms.html"},
                {"goToPP", Intent.ACTION_VIEW, "https://vendor.example/privacy.html"}};
        for (String[] button : buttons) {
            // The click goes to the button view inside the row, not to the row itself.
            row(screen, button[0]).findViewById(IdIds.preferenceButton).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            // The key is used as the failure message, so a failing check names its button.
            assertEquals(button[0], button[1], started.getAction());
            assertEquals(button[0], button[2], started.getDataString());
            if (button[1] == null)
                assertEquals(vendor, started.getComponent());
        }
        // Each button started exactly one activity and nothing more.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void premiumRowsAreLockedForUnpaidUsersAndTheHintOpensThePremiumScreen() {
        GeneralPrefsFragment screen = open();

        // These three rows are premium: they are disabled, and each shows the hint that leads to
        // the premium screen.
        for (String key : new String[]{"justRecordedPopupEnabled", "pinLockHash", "autoStarCallees"}) {
            assertFalse(key, screen.findPreference(key).isEnabled());
            assertEquals(key, View.VISIBLE, row(screen, key).findViewById(IdIds.recordingHint).getVisibility());
        }
        // A row that is not premium has no hint.
        assertEquals(View.GONE, row(screen, "exportMetadata").findViewById(IdIds.recordingHint).getVisibility());

        // performClick on a disabled preference is ignored, so no PIN dialog appears.
        screen.findPreference("pinLockHash").performClick();
        assertNull("a locked row does nothing", ShadowDialog.getLatestDialog());
        row(screen, "pinLockHash").findViewById(IdIds.recordingHint).performClick();
        Intent premium = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialPremiumMain.class.getName(), premium.getComponent().getClassName());
        // The premium screen receives mode 1 as an extra.
        assertEquals(1, premium.getIntExtra("mode", -1));
    }

    @Test
    public void rowsFollowTheSettingsTheyDependOn() {
        // These are set before open() so the screen builds its row visibility from them.
        prefs.putBoolean("autorecord", false);
        prefs.putBoolean("recordingShakeMarkEnabled", true);
        GeneralPrefsFragment screen = open();

        assertFalse("hiding the widget needs auto-recording", screen.findPreference("hideWidget").isVisible());
        assertTrue(screen.findPreference("shakeDetectorThreshold").isVisible());
        assertTrue(screen.findPreference("recordingShakeMarkVibrate").isVisible());

        // These changes come after the screen was built. The test leaves the screen and opens it
        // again so the new values are read.
        prefs.putBoolean("autorecord", true);
        prefs.putBoolean("recordingShakeMarkEnabled", false);
        main.onBackPressed();
        // Lets the back navigation's fragment transaction finish before the screen is reopened.
        idle();
        screen = SettingsTestSupport.open(main, IdIds.nav_save);
        assertTrue(screen.findPreference("hideWidget").isVisible());
        assertFalse(screen.findPreference("shakeDetectorThreshold").isVisible());
        assertFalse(screen.findPreference("recordingShakeMarkVibrate").isVisible());
    }

    @Test
    public void pinSetInSettingsIsAskedForAndRemovedWithIt() {
        SettingsTestSupport.watchRewardVideo(app);   // the PIN screen's own gate
        // A controller is used so the test can drive the main screen's lifecycle by hand.
        ActivityController<MainActivity> controller = SettingsTestSupport.startMainController(app);
        main = controller.get();
        GeneralPrefsFragment screen = SettingsTestSupport.open(main, IdIds.nav_save);
        TwoStatePreference pinLock = screen.findPreference("pinLockHash");
        // Lifts the premium lock on this row so a tap reaches the PIN dialog.
        unlock(screen, "pinLockHash");

        tap(screen, "pinLockHash");
        // Matching entries close the dialog, check the switch and store the PIN.
        assertFalse(enterPin("2580", "2580").isShowing());
        assertTrue(pinLock.isChecked());
        assertTrue(PinStore.checkPin(prefs, "2580"));

        // the user leaves and comes back: the PIN screen asks for it
        controller.pause().stop().restart().start();
        // Restarting the main screen while a PIN is set makes it start the PIN screen.
        Intent ask = pinScreenStarted();
        assertNotNull(ask);
        // Builds the PIN screen from the very intent that started it and enters the stored PIN.
        PinlockActivity lock = Robolectric.buildActivity(PinlockActivity.class, ask).setup().get();
        ((EditText) lock.findViewById(IdIds.pin_value)).setText("2580");
        lock.findViewById(IdIds.action_button).performClick();
        // A correct PIN finishes the PIN screen.
        assertTrue(lock.isFinishing());
        controller.resume();
        idle();

        unlock(screen, "pinLockHash");   // the screen ran its gate again on start
        tap(screen, "pinLockHash");
        // With a PIN already set, the dialog asks for the current PIN in a single field before
        // removing it.
        AlertDialog remove = enterPin("1111", null);
        assertEquals(app.getString(StringIds.pinInvalid), ShadowToast.getTextOfLatestToast());
        assertTrue("a wrong PIN keeps it", remove.isShowing());
        assertTrue(PinStore.isPinSet(prefs));
        // The same still-open dialog takes the correct PIN, which removes the PIN and unchecks the
        // switch.
        enterPin("2580", null);
        assertFalse(remove.isShowing());
        assertFalse(PinStore.isPinSet(prefs));
        assertFalse(pinLock.isChecked());

        // Drains earlier starts so that pinScreenStarted below sees only what the next restart
        // does.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
        controller.pause().stop().restart().start();
        assertNull("no PIN, no PIN screen", pinScreenStarted());
    }

    @Test
    public void pinDialogsRefuseBadInputAndCancelKeepsTheOldState() {
        GeneralPrefsFragment screen = open();
        TwoStatePreference pinLock = screen.findPreference("pinLockHash");
        unlock(screen, "pinLockHash");

        tap(screen, "pinLockHash");
        // Entries that differ are refused with the pinInvalid toast.
        AlertDialog set = enterPin("1234", "1243");
        assertEquals(app.getString(StringIds.pinInvalid), ShadowToast.getTextOfLatestToast());
        // Empty entries are refused with the pinEmpty toast; both refusals keep the dialog open
        // and store nothing.
        enterPin("", "");
        assertEquals(app.getString(StringIds.pinEmpty), ShadowToast.getTextOfLatestToast());
        assertTrue(set.isShowing());
        assertFalse(PinStore.isPinSet(prefs));
        // Cancelling the set dialog leaves the switch unchecked.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(pinLock.isChecked());

        tap(screen, "pinLockHash");
        enterPin("1234", "1234");
        // With the PIN now set, a second tap opens the remove dialog; cancelling it keeps both the
        // switch and the PIN.
        tap(screen, "pinLockHash");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pinLock.isChecked());
        assertTrue(PinStore.checkPin(prefs, "1234"));
    }

    @Test
    public void premiumRowsWorkOnceUnlocked() {
        GeneralPrefsFragment screen = open();

        // Autostarred callees is premium, so the lock is lifted before the tap.
        unlock(screen, "autoStarCallees");
        tap(screen, "autoStarCallees");
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(IdIds.calleeNumberEdit)).setText("+1 555 0100");
        dialog.findViewById(IdIds.calleeAddButton).performClick();
        // The add button puts one row into the dialog's list; the list is stored only on positive.
        assertEquals(1, ((LinearLayout) dialog.findViewById(IdIds.calleeList)).getChildCount());
        press(DialogInterface.BUTTON_POSITIVE);
        // The number was entered with spaces, and the check passes when it is looked up without
        // them.
        assertTrue(AppUtils.isCalleeListed(app, prefs, "autoStarCallees", null, "phone", "+15550100"));

        unlock(screen, "justRecordedPopupEnabled");
        tap(screen, "justRecordedPopupEnabled");   // drawing over apps is allowed
        // With drawing over apps allowed, the tap saves the setting directly.
        assertTrue(prefs.getBoolean("justRecordedPopupEnabled", false));
    }
}
