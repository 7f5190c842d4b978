/*
 * Ties the tests' application into Robolectric's per-test lifecycle: only afterTest does work, and
 * awaitBackground is public so that tests can also wait for the app's background executor
 * mid-test.
 */
package com.evrevia.acr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import ads.interstitial.PremiumTestSupport;
import app.helpers.AppExecutors;
import app.helpers.PermissionUtils;

/**
 * The app as the tests run it (robolectric.properties names it; a test's own app extends it).
 * After each test it lets the work on the app's background threads end and runs what that work
 * hands to the main thread, so that none of one test's work runs into the next one's set-up; then
 * it drops the process-wide state the app keeps in statics, so that each test starts as in a new
 * process, whatever ran before it.
 */
public class TestApp extends App implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // The background work is drained before statics are reset, because work still running
        // could write them again after the reset.
        awaitBackground(true);
        PremiumTestSupport.reset();
        // Cleared to null, so that a value set in one test does not carry over to the next.
        ReflectionHelpers.setStaticField(PermissionUtils.class, "batteryIntentSupported", null);
    }

    /**
     * Waits until the app's background threads have nothing left to run; with runMainThread, what
     * they hand to the main thread runs meanwhile, otherwise it stays waiting there.
     */
    public static void awaitBackground(boolean runMainThread) {
        // The cast throws ClassCastException if AppExecutors.background is not a
        // ThreadPoolExecutor.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AppExecutors.background;
        // Quiet twice in a row: a task just handed to a thread shows as active by the second look.
        for (long end = System.currentTimeMillis() + 60_000, quiet = 0; quiet < 2; ) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("background work still running");
            if (runMainThread)
                shadowOf(Looper.getMainLooper()).idle();
            // Any busy look resets the count to 0; with 10 ms between looks, the pool must be seen
            // empty twice, at least 10 ms apart.
            quiet = background.getActiveCount() == 0 && background.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
