/*
 * Exercises the rating prompt in both places it appears: the dialog opened from the side bar and
 * the panel on the records list in MainActivity. Stars are given through key presses, and looper
 * time is advanced so the answer view switches in. The test then checks which layout shows,
 * whether appRaterFinalized is saved and which intent is started.
 */
package com.evrevia.acr.ui.components;

import static ads.interstitial.PremiumTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ads.interstitial.PremiumTestSupport;
import app.devices.R;

/** Rating: the side bar's rate dialog and the rater panel on the records list. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterPromptTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore prefs = new PrefStore(app);
    /**
     * Set by rateDialog or by a test to the activity that hosts the rater being checked.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Storage already in its API 30 place before storage access is granted: the start-up
        // migration check, which runs in the background, then finds either no access or nothing
        // to move, and puts no notice above the rater.
        prefs.putBoolean("API30StorageMigrationDone", true);
        ActivityTestSupport.finishTutorial(app);
        PremiumTestSupport.reset();
    }

    /** Gives stars as a user does, with the arrow key, and waits for the answer to switch in. */
    private static void rate(View rater, int stars) {
        RatingBar bar = rater.findViewById(R.id.rating_bar);
        // Sends one right arrow press per star straight to the bar's onKeyDown. The 600 ms of
        // looper time then lets delayed work posted after the rating run.
        for (int i = 0; i < stars; i++) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private View rateDialog() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SideBarView) main.findViewById(R.id.side_bar)).getMenu().performIdentifierAction(R.id.nav_rate, 0);
        idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void goodRatingLeadsToTheStoreReview() {
        View rater = rateDialog();
        rate(rater, 5);
        // Five stars show the good rating layout. Its rate button dismisses the dialog, finalizes
        // the rater and opens the Play listing of com.evrevia.acr.main.
        assertEquals(View.VISIBLE, rater.findViewById(R.id.good_rating_layout).getVisibility());
        rater.findViewById(R.id.rate_button).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(prefs.getBoolean("appRaterFinalized", false));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.evrevia.acr.main", store.getDataString());
    }

    @Test
    public void poorRatingOnThePanelLeadsToFeedback() {
        // With one external recording and one playback counted, the panel appears on the records
        // list after start-up.
        prefs.putLong("externallyRecordedCallsCounter", 1);
        prefs.putLong("callRecordPlaybackDoneCounter", 1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View panel = main.findViewById(R.id.panel_container);
        rate(panel, 2);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.bad_rating_layout).getVisibility());
        // Two stars finalize the rater at once, before any button is pressed, and the feedback
        // button opens a mailto SENDTO intent.
        assertTrue("a poor rating is final", prefs.getBoolean("appRaterFinalized", false));
        panel.findViewById(R.id.feedback_button).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }
}
