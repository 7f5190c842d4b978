/*
 * Walks each tutorial step as its own activity. The state the step checks is arranged first,
 * through preferences, settings, the package manager and the device maker, so that the step stays
 * open. Then its main or skip button is pressed, and the test checks what was saved and which
 * screen comes next. Only the first two tests start from a fresh first run through the splash
 * screen; the others mark the tutorial finished first, and each of them ends at the main screen.
 * Started intents are read one at a time from the application's queue, so the order of reads must
 * match the order in which the code starts them.
 */
package com.evrevia.acr.ui.activities.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.devices.IdIds;
import app.devices.ItemIds;
import app.devices.StringIds;
import app.helpers.PermissionUtils;
import navigation.TutorialNavigator;
import popup.PopupMode;

/** Each tutorial step: shown when its check asks for it, its action or skip, then the next screen. */
@RunWith(RobolectricTestRunner.class)
public class TutorialStepsTest {
    /**
     * Built with the test's application and shared by every test for reading and writing the
     * stored flags.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    /**
     * Each call removes the intent it returns, so a second call gives the next started activity,
     * or null when none is left.
     */
    private Intent nextIntent() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Throws NullPointerException rather than failing the assertion when no activity was started.
     */
    private void assertNext(Class<?> expected) {
        Intent next = nextIntent();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    /** The welcome step as the first run opens it. */
    private Intent firstRunWelcome() {
        // With no tutorial recorded, the splash screen starts the welcome step, and that step's
        // intent is returned so the step can be built from it.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent welcome = nextIntent();
        assertEquals(TutorialWelcomeHowToUse.class.getName(), welcome.getComponent().getClassName());
        return welcome;
    }

    @Test
    public void welcomeLeadsToPermissions() {
        TutorialWelcomeHowToUse welcome = Robolectric.buildActivity(TutorialWelcomeHowToUse.class, firstRunWelcome()).setup().get();
        assertFalse(welcome.isFinishing());

        welcome.findViewById(IdIds.mainButton).performClick();

        assertNext(TutorialPermissions.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void grantedPermissionsMarkTutorialDoneAndOfferPremium() {
        TutorialWelcomeHowToUse welcome = Robolectric.buildActivity(TutorialWelcomeHowToUse.class, firstRunWelcome()).setup().get();
        welcome.findViewById(IdIds.mainButton).performClick();
        // Before the permission step starts, the helper and battery preferences and the overlay
        // setting are put in the state under which granting permissions ends the tutorial. The
        // tutorial is then recorded complete, and the premium screen opens in mode 0.
        prefs.putBoolean("tutorialHelperIgnored", true);
        prefs.putBoolean("ignoreBatteryOptimization", true);
        ShadowSettings.setCanDrawOverlays(true);

        TutorialPermissions step = Robolectric.buildActivity(TutorialPermissions.class, nextIntent()).setup().get();
        assertFalse(step.isFinishing());
        step.findViewById(IdIds.mainButton).performClick();
        // The button requests the permissions with request code 10, and the test answers that
        // request itself.
        assertEquals(10, shadowOf(step).getLastRequestedPermission().requestCode);

        // Granting on the application shadow makes later permission checks agree with the result
        // passed in. A new int array holds only zeros, which is PERMISSION_GRANTED for every
        // entry.
        shadowOf(app).grantPermissions(ActivityTestSupport.PERMISSIONS);
        int[] granted = new int[ActivityTestSupport.PERMISSIONS.length];
        step.onRequestPermissionsResult(10, ActivityTestSupport.PERMISSIONS, granted);

        assertTrue(TutorialNavigator.isTutorialCompleted(app));
        Intent next = nextIntent();
        assertEquals(TutorialPremiumMain.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("mode", -1));
    }

    @Test
    public void staleFolderAsksAgainAndDefaultFolderMovesOn() {
        ActivityTestSupport.finishTutorial(app);
        // A tree URI stored as the target folder makes the storage step needed. Its main button
        // clears the stored URI and moves on to the main screen.
        prefs.putString("targetContentUri", "content://com.android.externalstorage.documents/tree/primary%3ARecordings");
        assertTrue(TutorialStorage.needsStorageTutorial(app));

        TutorialStorage step = Robolectric.buildActivity(TutorialStorage.class).setup().get();
        assertFalse(step.isFinishing());
        step.findViewById(IdIds.mainButton).performClick();

        assertEquals("", prefs.getString("targetContentUri", ""));
        assertNext(MainActivity.class);
    }

    @Test
    public void overlayStepLeavesOnceDrawingIsAllowed() throws InterruptedException {
        ActivityTestSupport.finishTutorial(app);
        ShadowSettings.setCanDrawOverlays(false);
        // Overlay popup mode, with drawing not allowed, is what keeps this step open.
        PopupMode.Overlay.save(prefs);
        Uri video = Uri.parse("android.resource://" + app.getPackageName() + "/" + ItemIds.overlayTutorialVideo);
        // Gives MediaMetadataRetriever a 180 by 320 size for the step's video resource, so that
        // reading its width and height returns values.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "180");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "320");

        TutorialOverlay step = Robolectric.buildActivity(TutorialOverlay.class).setup().get();
        assertFalse(step.isFinishing());
        step.findViewById(IdIds.mainButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextIntent().getAction());

        // Once drawing is allowed, the step starts the main screen on its own. The loop sleeps 20
        // ms and runs the main looper up to 100 times, about two seconds, and stops at the first
        // started activity. If no activity starts, next stays null.
        ShadowSettings.setCanDrawOverlays(true);
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = nextIntent();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void batteryStepSkipIsRemembered() {
        ActivityTestSupport.finishTutorial(app);
        prefs.putBoolean("ignoreBatteryOptimization", false);
        // Sets the static batteryIntentSupported back to null, then registers a settings activity
        // that resolves the battery request for this package's URI.
        ReflectionHelpers.setStaticField(PermissionUtils.class, "batteryIntentSupported", null);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.BatteryOptimization";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + app.getPackageName())), settings);

        TutorialBatteryOptimization step = Robolectric.buildActivity(TutorialBatteryOptimization.class).setup().get();
        assertFalse(step.isFinishing());
        // Skipping stores ignoreBatteryOptimization as true and leads to the main screen.
        step.findViewById(IdIds.skipButton).performClick();

        assertTrue(prefs.getBoolean("ignoreBatteryOptimization", false));
        assertNext(MainActivity.class);
    }

    @Test
    public void vendorStepOpensAutostartScreenThenMovesOn() {
        ActivityTestSupport.finishTutorial(app);
        // The manufacturer and the registered autostart activity make the vendor step apply, and
        // its title is the string chosen for that maker.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName autostart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);

        ActivityController<TutorialCustomPowerManagement> controller =
                Robolectric.buildActivity(TutorialCustomPowerManagement.class).setup();
        TutorialCustomPowerManagement step = controller.get();
        assertFalse(step.isFinishing());
        assertEquals(step.getString(StringIds.xiaomiPowerTitle), ((TextView) step.findViewById(IdIds.tutorialTitle)).getText().toString());

        step.findViewById(IdIds.tutorial_button).performClick();
        // The button saves tutorialCustomPMDone and opens the autostart screen, but leaves the
        // step open. Only when the activity comes back through restart does it start the main
        // screen.
        assertTrue(prefs.getBoolean("tutorialCustomPMDone", false));
        assertEquals(autostart, nextIntent().getComponent());
        assertFalse(step.isFinishing());

        controller.pause().stop().restart().start();
        assertNext(MainActivity.class);
    }

    @Test
    @Config(qualifiers = "tr")
    public void vendorStepIsShownInTurkishToo() {
        ActivityTestSupport.finishTutorial(app);
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));

        assertFalse(Robolectric.buildActivity(TutorialCustomPowerManagement.class).setup().get().isFinishing());
    }

    @Test
    public void helperStepOffersInstallOrSkip() {
        ActivityTestSupport.finishTutorial(app);
        prefs.putBoolean("tutorialHelperIgnored", false);

        TutorialHelper step = Robolectric.buildActivity(TutorialHelper.class).setup().get();
        assertFalse(step.isFinishing());
        // The main button opens a view intent that names the helper package. That intent is read
        // before skipping, so the following assertNext sees the main screen.
        step.findViewById(IdIds.mainButton).performClick();
        Intent install = nextIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getDataString().contains("com.evrevia.acr.helper"));

        step.findViewById(IdIds.skipButton).performClick();
        assertTrue(prefs.getBoolean("tutorialHelperIgnored", false));
        assertNext(MainActivity.class);
    }

    @Test
    public void wifiCallingStepOpensCallSettingsThenMovesOn() {
        ActivityTestSupport.finishTutorial(app);
        // The manufacturer and the registered call settings activity make this step apply. As with
        // the vendor step, the button saves tutorialWiFiCallingDone and opens that activity, and
        // the main screen follows only after the restart.
        ShadowBuild.setManufacturer("samsung");
        ComponentName callSettings = new ComponentName("com.samsung.android.app.telephonyui",
                "com.samsung.android.app.telephonyui.callsettings.ui.preference.CallSettingsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(callSettings);

        ActivityController<TutorialWiFiCalling> controller = Robolectric.buildActivity(TutorialWiFiCalling.class).setup();
        TutorialWiFiCalling step = controller.get();
        assertFalse(step.isFinishing());
        step.findViewById(IdIds.mainButton).performClick();
        assertTrue(prefs.getBoolean("tutorialWiFiCallingDone", false));
        assertEquals(callSettings, nextIntent().getComponent());

        controller.pause().stop().restart().start();
        assertNext(MainActivity.class);
    }

    @Test
    public void premiumStepOfTheTutorialClosesToMainScreen() {
        ActivityTestSupport.finishTutorial(app);

        // Mode 0 with the tutorial finished. After idling, a dialog is showing, and its positive
        // button finishes the screen and starts the main screen.
        TutorialPremiumMain step = Robolectric.buildActivity(TutorialPremiumMain.class,
                TutorialActivityBase.createIntent(app, 0, false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNext(MainActivity.class);
        assertTrue(step.isFinishing());
    }
}
