/*
 * Checks the PIN lock that MainActivity puts in front of itself once the user has an entitlement
 * and a PIN. setUp earns the entitlement through the real reward offer screen with the stub ad
 * server filling. It then drops the intents that flow started and stores the PIN 1234. Each test
 * reads the started-activity queue to see whether the main screen sent the user to
 * PinlockActivity. tearDown calls the static PinStore.lock() so an unlocked state does not outlive
 * the test.
 */
package com.evrevia.acr.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.work.testing.WorkManagerTestInitHelper;

import ads.interstitial.BillingManager;
import app.devices.IdIds;
import app.devices.StringIds;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.reward.PremiumForVideoPre;
import com.google.android.gms.ads.StubAdServer;
import lock.PinStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The PIN lock in front of the main screen, for users with an entitlement (here: a watched video). */
@RunWith(RobolectricTestRunner.class)
public class PinlockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        // The entitlement comes from the app's own reward path: watch the video on the offer screen.
        StubAdServer.fill = true;
        PremiumForVideoPre offer = Robolectric.buildActivity(PremiumForVideoPre.class).setup().get();
        offer.findViewById(IdIds.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingManager.getInstance(app).hasAnyEntitlement());
        // Drops intents started by the offer flow, so pinScreenStarted later sees only what the
        // main screen starts.
        drainStartedActivities();
        PinStore.setPin(new PrefStore(app), "1234");
    }

    @After
    public void tearDown() {
        PinStore.lock();
    }

    /**
     * Each getNextStartedActivity call pops one intent; the empty body simply repeats until the
     * queue is empty.
     */
    private void drainStartedActivities() {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /** The PIN screen the main screen sent the user to, or null. */
    private Intent pinScreenStarted() {
        // Pops other intents until one targets PinlockActivity. The queue is consumed either way,
        // so a later call sees only newer starts.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && PinlockActivity.class.getName().equals(i.getComponent().getClassName()))
                return i;
        }
        return null;
    }

    private static void enter(PinlockActivity lock, String pin) {
        ((EditText) lock.findViewById(IdIds.pin_value)).setText(pin);
        lock.findViewById(IdIds.action_button).performClick();
    }

    @Test
    public void wrongPinIsRefusedRightPinOpensUntilPaused() {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        Intent pinIntent = pinScreenStarted();
        assertNotNull(pinIntent);

        // The lock screen is built from the very intent the main screen sent, as the system would
        // build it.
        PinlockActivity lock = Robolectric.buildActivity(PinlockActivity.class, pinIntent).setup().get();
        enter(lock, "0000");
        // A wrong PIN shows the wrong_pin toast and leaves the screen open.
        assertEquals(lock.getString(StringIds.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());

        enter(lock, "1234");
        // The right PIN finishes the lock screen.
        assertTrue(lock.isFinishing());

        // Back on the main screen: it lets the user through while unlocked...
        mainController.pause().stop().restart().start().resume();
        assertNull(pinScreenStarted());

        // ...and locks again once it is paused.
        mainController.pause().stop().restart().start();
        assertNotNull(pinScreenStarted());
    }
}
