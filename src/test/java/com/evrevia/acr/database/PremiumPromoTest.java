/*
 * Tests the premium promo chain: at app start, unique work is enqueued, and each run posts a push
 * that opens the subscription screen and then enqueues the next run. The test drives the chain
 * with the WorkManager test driver, checks the push's intent, and opens that screen to show it
 * cancels the push and records when it was shown. A further run after that does not post again
 * before its timeout and stays enqueued.
 */
package com.evrevia.acr.database;

import static ads.interstitial.PremiumTestSupport.await;
import static ads.interstitial.PremiumTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.TestApp;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.tutorial.TutorialPremiumMain;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The premium promo push: scheduled by the app's start, a chain of notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PremiumPromoTest.PromoApp.class)
public class PremiumPromoTest {

    /** The app, started on a test WorkManager. */
    public static class PromoApp extends TestApp {
        @Override
        public void onCreate() {
            // The test WorkManager must exist before super.onCreate, because app start enqueues
            // the promo work.
            WorkManagerTestInitHelper.initializeTestWorkManager(this);
            super.onCreate();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private List<UUID> enqueued() throws Exception {
        List<UUID> ids = new ArrayList<>();
        // Reads all runs of the unique work and keeps only the enqueued ones, so finished runs are
        // not counted.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("PremiumPromoPushNotificationPoster").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                ids.add(info.getId());
            }
        }
        return ids;
    }

    private UUID awaitEnqueued() {
        // Polls until exactly one run is waiting; the exceptions from the future are rethrown
        // unchecked because the lambda cannot throw them.
        await(() -> {
            try {
                return enqueued().size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        try {
            return enqueued().get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startSchedulesPushesThatOpenTheSubscriptionScreen() throws Exception {
        // Finishing the tutorial is what starts the scheduling.
        ActivityTestSupport.finishTutorial(app);
        UUID first = awaitEnqueued();
        // Marks the delay as passed, so the run executes at once and posts its push.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(first);

        Notification push = shadowOf(notifications).getNotification(56767);
        assertNotNull(push);
        Intent open = shadowOf(push.contentIntent).getSavedIntent();
        assertEquals(TutorialPremiumMain.class.getName(), open.getComponent().getClassName());
        assertEquals(4, open.getIntExtra("mode", -1));
        // The offer flag is false here; true is the default passed, so a missing extra would fail
        // the check.
        assertFalse("no offer in the first days", open.getBooleanExtra("offer", true));
        // The run has enqueued a new run with a new id, so the chain continues.
        UUID next = awaitEnqueued();
        assertFalse("the chain goes on", next.equals(first));

        // Opening the screen with the push's own intent cancels the push and stores the time it
        // was shown.
        Robolectric.buildActivity(TutorialPremiumMain.class, open).setup();
        idle();
        assertNull("the screen removes its push", shadowOf(notifications).getNotification(56767));
        assertTrue(new PrefStore(app).getLong("premiumPromoShownTimestamp", 0) > 0);

        // The next push comes only after the timeout since that showing; it waits again.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(next);
        // The timeout since that showing has not passed, so this run posts nothing.
        assertNull(shadowOf(notifications).getNotification(56767));
        // One run is still enqueued, which shows the chain continues after a skipped push.
        assertEquals(1, enqueued().size());
    }
}
