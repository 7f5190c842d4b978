/*
 * Exercises MainActivity under Robolectric: the fragment shown in the content frame, the back
 * stack, the toolbar's navigation button, and the side bar with the intents and dialogs its items
 * open. setUp finishes the tutorial so the main screen opens directly. Every action is followed by
 * idling the main looper, so posted fragment transactions and dialogs take effect before the
 * assertions. openSideBar sizes the window and steps the drawer's scroller by hand until it
 * reports open.
 */
package com.evrevia.acr.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.backup.BackupService;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.recordings.CallRecording;
import com.evrevia.acr.ui.activities.reward.PremiumForVideoPre;
import com.evrevia.acr.ui.activities.tutorial.TutorialPremiumMain;
import com.evrevia.acr.ui.components.SideBarView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.devices.IdIds;
import app.misc.BackupPreferencesFragment;
import app.misc.BackupRefresher;
import app.misc.CallPrefsFragment;
import app.misc.GeneralPrefsFragment;
import helpers.BuildInfo;

/** The main screen: toolbar, records list, side bar and its items. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment now in the content frame. It is the records list (BackupRefresher) when nothing
     * is stacked.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(IdIds.content_frame);
    }

    private int backStack() {
        return main.getSupportFragmentManager().getBackStackEntryCount();
    }

    private SideBarView sideBar() {
        return main.findViewById(IdIds.side_bar);
    }

    /**
     * Goes through the side bar's menu as a tap would. The assertion fails if no handler takes the
     * item.
     */
    private void select(int itemId) {
        assertTrue(sideBar().getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    /** Taps the toolbar's navigation button: the menu icon, or the back arrow. */
    private void tapNavigation() {
        // Clicks each ImageButton child of the toolbar, so the navigation button is found without
        // knowing its index.
        Toolbar toolbar = main.findViewById(IdIds.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        }
        idle();
    }

    /** Opens the side bar with the menu icon and lets it slide open (a draw pass runs computeScroll). */
    private DrawerLayout openSideBar() {
        View decor = main.getWindow().getDecorView();
        // The window needs a size before the drawer has a width it can slide across.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        DrawerLayout drawer = main.findViewById(IdIds.drawer_layout);
        tapNavigation();
        // Up to 40 steps of 50 ms, about two seconds of animation. computeScroll advances the
        // drawer's scroller, which no real draw pass calls here.
        for (int i = 0; i < 40 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        return drawer;
    }

    @Test
    public void showsToolbarAndRecordsListFirst() {
        assertNotNull(main.getSupportActionBar());
        // The records list is the first screen and is not on the back stack.
        assertTrue(shown() instanceof BackupRefresher);
        assertEquals(0, backStack());
    }

    @Test
    public void menuIconOpensSideBarWithBuildNumber() {
        DrawerLayout drawer = openSideBar();

        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        TextView build = sideBar().getMenu().findItem(IdIds.nav_build).getActionView().findViewById(IdIds.build_version);
        // The label reads "Build " followed by the version from BuildInfo.
        assertEquals("Build " + BuildInfo.getVersion(main), build.getText().toString());
    }

    @Test
    public void settingsScreensOpenOnTheBackStack() {
        // A settings screen is pushed on the back stack. The navigation button, now a back arrow,
        // pops it again.
        select(IdIds.nav_records);
        assertTrue(shown() instanceof CallPrefsFragment);
        assertEquals(1, backStack());
        tapNavigation();
        assertTrue(shown() instanceof BackupRefresher);

        // Robolectric starts no services: the backup screen gets the real service's binder.
        BackupService service = Robolectric.buildService(BackupService.class).create().get();
        // Robolectric would not bind the service otherwise. The binder must be registered before
        // the backup settings screen is selected.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                service.onBind(new Intent(app, BackupService.class)));
        select(IdIds.nav_settings);
        assertTrue(shown() instanceof BackupPreferencesFragment);
        select(IdIds.nav_save);
        // A second settings screen replaces the first instead of stacking on it, so the count
        // stays 1 and one back press returns to the records list.
        assertTrue(shown() instanceof GeneralPrefsFragment);
        assertEquals(1, backStack());
        main.onBackPressed();
        idle();
        assertTrue(shown() instanceof BackupRefresher);
    }

    @Test
    public void shareOffersTheStoreLink() {
        select(IdIds.nav_share);

        // Share starts a chooser that wraps the actual send intent. The wrapped intent's text must
        // hold the store listing link.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details"));
    }

    @Test
    public void rateAndAboutShowDialogs() {
        select(IdIds.nav_rate);
        // Rate only has to show a dialog; its contents are not checked.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        select(IdIds.nav_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView message = about.findViewById(android.R.id.message);
        // The about dialog's message must include the same version as the build label.
        assertTrue(message.getText().toString().contains(BuildInfo.getVersion(main)));
    }

    @Test
    public void promoOpensTheHelperPage() {
        select(IdIds.nav_promo);
        // A second idle lets work posted by the item's handler run before the intent is read.
        idle();

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's data names the helper app's package id.
        assertTrue(view.getDataString().contains("id=com.evrevia.acr.helper"));
    }

    @Test
    public void turningRecordingOffAsksFirst() {
        openSideBar();
        SwitchCompat recordSwitch = sideBar().getMenu().findItem(IdIds.nav_record_calls).getActionView().findViewById(IdIds.record_switch);
        PrefStore prefs = new PrefStore(app);
        assertTrue(recordSwitch.isChecked());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (1,1) acts as a tap on the switch. Recording stays enabled while
        // the confirmation is open.
        recordSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue("still on until confirmed", CallRecording.isEnabled(prefs));

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // In this dialog the negative button confirms turning recording off, as the assertions
        // below show.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(CallRecording.isEnabled(prefs));
        assertFalse(recordSwitch.isChecked());
    }

    @Test
    public void premiumItemsOpenTheirScreens() {
        select(IdIds.nav_go_premium);
        Intent premium = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialPremiumMain.class.getName(), premium.getComponent().getClassName());
        // The premium screen must receive mode 1. The -1 default would mean the extra is missing.
        assertEquals(1, premium.getIntExtra("mode", -1));

        select(IdIds.nav_premium_for_video);
        // nextStarted reads the activity's own started queue, which here holds the reward offer
        // screen.
        assertEquals(PremiumForVideoPre.class.getName(), ActivityTestSupport.nextStarted(main));
    }
}
