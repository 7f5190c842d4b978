/*
 * Walks the tutorial step list in a fixed order. openStep scans from a start index, asks isNeeded
 * about each step, opens the first one that is needed and finishes the calling activity; openMain
 * takes over when none is needed. The firstRun flag starts as the inverse of the tutorialCompleted
 * preference and then travels in each step's intent extra. A run therefore keeps its first-run
 * status even after the permissions step marks the tutorial done. Steps call navigateNext to
 * continue from their own index.
 */
package navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.activities.tutorial.TutorialActivityBase;
import com.evrevia.acr.ui.activities.tutorial.TutorialBatteryOptimization;
import com.evrevia.acr.ui.activities.tutorial.TutorialCustomPowerManagement;
import com.evrevia.acr.ui.activities.tutorial.TutorialHelper;
import com.evrevia.acr.ui.activities.tutorial.TutorialOverlay;
import com.evrevia.acr.ui.activities.tutorial.TutorialPermissions;
import com.evrevia.acr.ui.activities.tutorial.TutorialPremiumMain;
import com.evrevia.acr.ui.activities.tutorial.TutorialStorage;
import com.evrevia.acr.ui.activities.tutorial.TutorialWelcomeHowToUse;
import com.evrevia.acr.ui.activities.tutorial.TutorialWiFiCalling;

import java.util.Arrays;

/**
 * Runs the tutorial: each step is opened only when its own check says it is needed, and the last
 * step leads to the main screen. Welcome and the premium offer belong to the first run only (until
 * the permissions step marks the tutorial done); the other steps come back whenever their check
 * asks for them again.
 */
public final class TutorialNavigator {

    /** Carried from step to step while the first run lasts. */
    static final String EXTRA_FIRST_RUN = "tutorialFirstRun";

    /** Welcome first, then permissions (the later steps and the popup settings depend on them). */
    private static final Class<?>[] STEPS = {
            TutorialWelcomeHowToUse.class, TutorialPermissions.class, TutorialStorage.class,
            TutorialOverlay.class, TutorialBatteryOptimization.class,
            TutorialCustomPowerManagement.class, TutorialHelper.class, TutorialWiFiCalling.class,
            TutorialPremiumMain.class};

    private TutorialNavigator() {
    }

    /** Set by AppUtils.markTutorialDone when the permissions step is passed. */
    public static boolean isTutorialCompleted(Context context) {
        // Read fresh from preferences on every call; nothing is cached here.
        return new PrefStore(context).getBoolean("tutorialCompleted", false);
    }

    /** Opens the first needed step, or the main screen, in place of the given activity. */
    public static void start(Activity activity) {
        if (!showTutorialIfNeeded(activity))
            openMain(activity);
    }

    /** Returns true when a step was opened in place of the given activity. */
    public static boolean showTutorialIfNeeded(Activity activity) {
        // Scans from step 0; firstRun is true only while tutorialCompleted is unset.
        return openStep(activity, 0, !isTutorialCompleted(activity));
    }

    /** Leaves the current step for the next needed one, or for the main screen. */
    public static void navigateNext(Activity activity) {
        // The premium offer screen that may follow the premium step counts as that step.
        int current = (activity instanceof TutorialActivityBase) ? STEPS.length - 1
                : Arrays.asList(STEPS).indexOf(activity.getClass());
        // An activity that is neither in STEPS nor a TutorialActivityBase gets index -1 from
        // indexOf, so the scan restarts at step 0. An intent without the extra counts as not the
        // first run.
        boolean firstRun = activity.getIntent().getBooleanExtra(EXTRA_FIRST_RUN, false);
        if (!openStep(activity, current + 1, firstRun))
            openMain(activity);
    }

    /**
     * The case numbers are indexes into STEPS and must follow its order; the default case is the
     * last entry, the premium step.
     */
    private static boolean isNeeded(int step, Context context, PrefStore settings, boolean firstRun) {
        switch (step) {
            case 0:
                return firstRun;
            case 1:
                // Passing this step marks the tutorial done, so the first run always goes through it.
                return firstRun || TutorialPermissions.isPermissionRequired(context);
            case 2:
                return TutorialStorage.needsStorageTutorial(context);
            case 3:
                return TutorialOverlay.needsOverlayTutorial(context, settings);
            case 4:
                return TutorialBatteryOptimization.needsBatteryOptimizationTutorial(context, settings);
            case 5:
                return TutorialCustomPowerManagement.needsCustomPowerTutorial(context, settings);
            case 6:
                return TutorialHelper.needsHelperTutorial(context, settings);
            case 7:
                return TutorialWiFiCalling.shouldShowWiFiCallingTutorial(context, settings);
            default:
                return firstRun && TutorialPremiumMain.shouldShowPromo(context);
        }
    }

    private static boolean openStep(Activity activity, int from, boolean firstRun) {
        PrefStore settings = new PrefStore(activity);
        // Steps before from are never checked again, so a later step cannot send the user back to
        // an earlier one.
        for (int i = from; i < STEPS.length; i++) {
            if (!isNeeded(i, activity, settings, firstRun))
                continue;
            // The premium step is opened through TutorialActivityBase.start with 0 instead of by
            // its class, and without the first-run extra.
            if (STEPS[i] == TutorialPremiumMain.class)
                TutorialActivityBase.start(activity, 0);
            else
                activity.startActivity(new Intent(activity, STEPS[i]).putExtra(EXTRA_FIRST_RUN, firstRun));
            // The current screen is finished after the next one starts, so back does not return to
            // it.
            activity.finish();
            return true;
        }
        return false;
    }

    private static void openMain(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
