/*
 * Checks which activity TutorialNavigator starts next from a caller Activity. The choice depends
 * on whether the tutorial was finished, whether a permission was revoked, and whether the caller
 * came from the first run. Each test builds its own caller with Robolectric and reads the next
 * started intent from the shadow of the caller or of the application.
 */
package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.tutorial.TutorialHelper;
import com.evrevia.acr.ui.activities.tutorial.TutorialPermissions;
import com.evrevia.acr.ui.activities.tutorial.TutorialPremiumMain;
import com.evrevia.acr.ui.activities.tutorial.TutorialWelcomeHowToUse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The navigator's choice of the next screen. */
@RunWith(RobolectricTestRunner.class)
public class TutorialNavigatorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A test WorkManager is initialised before every test so that WorkManager can be used
        // under Robolectric.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    private Activity caller() {
        // A plain Activity, only created, serves as the caller whose started intents and finishing
        // state are checked.
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    @Test
    public void firstRunStartsWithWelcome() {
        Activity caller = caller();

        // With nothing finished, the call returns true, starts the welcome step marked as first
        // run and finishes the caller.
        assertTrue(TutorialNavigator.showTutorialIfNeeded(caller));
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals(TutorialWelcomeHowToUse.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(TutorialNavigator.EXTRA_FIRST_RUN, false));
        assertTrue(caller.isFinishing());
    }

    @Test
    public void finishedTutorialGoesToMainScreen() {
        ActivityTestSupport.finishTutorial(app);
        Activity caller = caller();

        // Once the tutorial is finished, the call returns false, and start() goes straight to the
        // main screen.
        assertFalse(TutorialNavigator.showTutorialIfNeeded(caller));
        TutorialNavigator.start(caller);
        assertEquals(MainActivity.class.getName(), ActivityTestSupport.nextStarted(caller));
    }

    @Test
    public void revokedPermissionReopensOnlyThatStep() {
        ActivityTestSupport.finishTutorial(app);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);

        TutorialNavigator.start(caller());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialPermissions.class.getName(), next.getComponent().getClassName());
        // The default true makes a missing extra fail; the permissions step must be reopened
        // explicitly as not the first run.
        assertFalse(next.getBooleanExtra(TutorialNavigator.EXTRA_FIRST_RUN, true));
    }

    @Test
    public void premiumOfferEndsOnlyTheFirstRun() {
        ActivityTestSupport.finishTutorial(app);
        Intent firstRun = new Intent(app, TutorialHelper.class).putExtra(TutorialNavigator.EXTRA_FIRST_RUN, true);
        Activity helper = Robolectric.buildActivity(TutorialHelper.class, firstRun).create().get();

        TutorialNavigator.navigateNext(helper);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialPremiumMain.class.getName(), next.getComponent().getClassName());
        // Default -1 makes a missing extra fail, so mode must be present and 0.
        assertEquals(0, next.getIntExtra("mode", -1));
        assertTrue(helper.isFinishing());

        Activity later = Robolectric.buildActivity(TutorialHelper.class).create().get();
        // Without the first-run extra, the same step leads to the main screen instead of the
        // offer.
        TutorialNavigator.navigateNext(later);
        assertEquals(MainActivity.class.getName(), ActivityTestSupport.nextStarted(later));
    }
}
