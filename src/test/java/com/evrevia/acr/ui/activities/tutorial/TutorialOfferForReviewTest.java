/*
 * Follows the review-bonus offer from the install-age check that schedules its notification,
 * through the notification and its screen, to the picked and cropped screenshot and the thanks
 * dialog. The install time is moved by editing the package manager's record. The scheduled work is
 * found under its unique name and is run by marking its delay as met. Each step reads the intent
 * that the step before it started, so the test runs in the order a user would follow.
 */
package com.evrevia.acr.ui.activities.tutorial;

import static ads.interstitial.PremiumTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ads.interstitial.PremiumTestSupport;
import app.devices.R;

/** The offer of a bonus for a review: its notification, its screen and the screenshot it asks for. */
@RunWith(RobolectricTestRunner.class)
public class TutorialOfferForReviewTest {
    /**
     * This is 86,400,000 ms. The long factor comes last, but 24 * 3600 is only 86,400, so the int
     * part cannot overflow.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        PremiumTestSupport.reset();
        // Registers a package named com.evrevia.acr.helper as installed before any screen starts.
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.evrevia.acr.helper";
        shadowOf(app.getPackageManager()).installPackage(helper);
    }

    private void installedDaysAgo(long days) {
        // Only firstInstallTime of the app's own package changes. days * DAY is long arithmetic,
        // so 20 days moves it 1,728,000,000 ms back.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * DAY;
    }

    private List<WorkInfo> posters() throws Exception {
        // get() blocks until WorkManager answers, and an empty list means nothing was scheduled
        // under that name.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("OfferForReviewNotificationPoster").get();
    }

    @Test
    public void offerIsNotifiedAfterTheInstallWindowAndThanksForTheScreenshot() throws Exception {
        installedDaysAgo(1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // One day after install, no poster is scheduled.
        assertTrue("too soon after install", posters().isEmpty());

        installedDaysAgo(20);
        // Cycling the activity through pause and resume runs the check again, now with the install
        // 20 days back. That sets the show time more than 23 hours ahead and enqueues the poster.
        main.pause().stop().start().resume();
        idle();
        long due = new PrefStore(app).getLong("tutorialOfferForReviewShow", 0);
        assertTrue(due > System.currentTimeMillis() + 23 * 3600 * 1000L);
        WorkInfo poster = posters().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, poster.getState());

        // Marking the initial delay as met makes the test WorkManager run the poster, which posts
        // notification 56768. The notification's first action opens the offer screen.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(poster.getId());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(56768);
        Intent open = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(TutorialOfferForReview.class.getName(), open.getComponent().getClassName());

        TutorialOfferForReview screen = Robolectric.buildActivity(TutorialOfferForReview.class, open).setup().get();
        assertNull("opening the screen removes the notification", shadowOf(notifications).getNotification(56768));
        screen.findViewById(R.id.leaveReviewButton).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));

        screen.findViewById(R.id.getBonusButton).performClick();
        // The bonus button starts an intent with request code 5054 that wraps an ACTION_PICK in
        // EXTRA_INTENT. Answering it with an image URI starts the crop with code 5055 on that same
        // URI.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(5054, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(5055, crop.requestCode);
        assertEquals("content://media/images/7", crop.intent.getDataString());

        // A successful crop shows the thanks dialog, and dismissing that dialog finishes the
        // screen.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        thanks.dismiss();
        idle();
        assertTrue(screen.isFinishing());
    }
}
