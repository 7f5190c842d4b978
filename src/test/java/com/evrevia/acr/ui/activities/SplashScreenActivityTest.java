/*
 * Checks where the splash screen sends the user and that it finishes itself. On a fresh start it
 * opens the first tutorial step. Once finishTutorial has recorded a completed tutorial, it opens
 * MainActivity instead. The test WorkManager is initialized in setUp so any WorkManager use during
 * start-up runs against it.
 */
package com.evrevia.acr.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.ui.activities.tutorial.TutorialWelcomeHowToUse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start: the splash screen hands off to the tutorial or to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @Test
    public void firstStartOpensWelcomeStep() {
        // setup drives the activity through create, start and resume, so the handoff has happened
        // by the time it returns.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(TutorialWelcomeHowToUse.class.getName(), ActivityTestSupport.nextStarted(splash));
        // A finished splash is not on the back stack when the user presses back.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startAfterTutorialOpensMainScreen() {
        ActivityTestSupport.finishTutorial(app);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), ActivityTestSupport.nextStarted(splash));
        assertTrue(splash.isFinishing());
    }
}
