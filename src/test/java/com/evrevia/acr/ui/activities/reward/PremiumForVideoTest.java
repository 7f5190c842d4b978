/*
 * Follows the rewarded-video premium path: the offer screen, the ad from StubAdServer, the
 * thank-you screen, and the trial and daily counters it writes. setUp finishes the tutorial,
 * resets the premium state through PremiumTestSupport and lets the stub serve ads; one test turns
 * fill off to get a failure. BillingManager, RewardedVideoCounter and PremiumRewardState are
 * obtained with getInstance and keep state between calls. PremiumTestSupport.reset is therefore
 * used as a new process when a test checks what was saved.
 */
package com.evrevia.acr.ui.activities.reward;

import static ads.interstitial.PremiumTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrevia.acr.database.PremiumRewardState;
import com.evrevia.acr.database.RewardedVideoCounter;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.components.SideBarView;
import com.google.android.gms.ads.StubAdServer;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ads.interstitial.BillingManager;
import ads.interstitial.PremiumTestSupport;
import app.devices.R;

/** Premium for a video: the offer screen, the rewarded ad, the reward trial and its counters. */
@RunWith(RobolectricTestRunner.class)
public class PremiumForVideoTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. The L suffix makes the product a
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        PremiumTestSupport.reset();
        StubAdServer.fill = true;
    }

    private PremiumForVideoPre openOffer() {
        return Robolectric.buildActivity(PremiumForVideoPre.class).setup().get();
    }

    /**
     * Text of the newest dialog's message view.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the side bar, which builds its menu, and reads the reward counter. */
    private String counterText(MainActivity main) {
        // Sizes the window and opens the drawer with animation off (false), so no looper stepping
        // is needed before the menu's action views exist.
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        SideBarView sideBar = main.findViewById(R.id.side_bar);
        TextView counter = sideBar.getMenu().findItem(R.id.nav_premium_for_video).getActionView().findViewById(R.id.reward_counter);
        // Returns null when the counter is hidden, so a hidden counter is told apart from an empty
        // one.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : null;
    }

    @Test
    public void watchedVideoStartsTheRewardTrial() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SideBarView) main.findViewById(R.id.side_bar)).getMenu().performIdentifierAction(R.id.nav_premium_for_video, 0);
        // The side bar item started the offer screen, and the test builds it from that same
        // intent.
        PremiumForVideoPre offer = Robolectric.buildActivity(PremiumForVideoPre.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Watch a short video and get premium features for 3 days.",
                ((TextView) offer.findViewById(R.id.description)).getText().toString());

        offer.findViewById(R.id.action_button).performClick();
        idle();
        // A watched video finishes the offer and starts the thank-you screen.
        assertTrue(offer.isFinishing());
        Intent post = shadowOf(offer).getNextStartedActivity();
        assertEquals(PremiumForVideoPost.class.getName(), post.getComponent().getClassName());
        PremiumForVideoPost thanks = Robolectric.buildActivity(PremiumForVideoPost.class, post).setup().get();
        assertTrue(((TextView) thanks.findViewById(R.id.description)).getText().toString().contains("on for 3 days"));

        BillingManager billing = BillingManager.getInstance(app);
        assertTrue(billing.hasAnyEntitlement());
        // The reward grants an entitlement but not premium, and the purchase status names it with
        // the sku "video reward".
        assertFalse("the reward is no subscription", billing.hasPremium());
        assertEquals("video reward", billing.getPurchaseStatus().sku);
        assertEquals(1, RewardedVideoCounter.getInstance(app).getViews());
        Thread.sleep(2); // a millisecond past the start: 3 days left, not 4
        // A fresh MainActivity reads the saved trial for its side bar counter.
        assertEquals("3 days left", counterText(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void failedAdShowsItsErrorAndGrantsNothing() {
        StubAdServer.fill = false;
        PremiumForVideoPre offer = openOffer();
        offer.findViewById(R.id.action_button).performClick();
        idle();
        // An ad that does not fill shows the reward_video_error text formatted with an empty
        // argument, keeps the offer open and grants nothing.
        assertEquals(app.getString(R.string.reward_video_error, ""), dialogMessage());
        assertFalse(offer.isFinishing());
        assertFalse(BillingManager.getInstance(app).hasAnyEntitlement());
    }

    @Test
    public void dailyViewLimitHoldsAndANewDayStartsTheCountAgain() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        RewardedVideoCounter counter = RewardedVideoCounter.getInstance(app);
        // The counter's day starts at yesterday's midnight, today's midnight minus 86,400,000 ms,
        // with 5 views. isLimitReached sees the day is over and sets the views back to 0.
        counter.setDayStart(midnight.getTimeInMillis() - DAY);
        counter.setViews(5);
        counter.persist(app);
        assertFalse("yesterday's views do not count today", RewardedVideoCounter.isLimitReached(app));
        assertEquals(0, counter.getViews());

        // 4 saved views plus one watched video makes 5, which isLimitReached reports as the limit.
        counter.setViews(4);
        counter.persist(app);
        PremiumForVideoPre offer = openOffer();
        offer.findViewById(R.id.action_button).performClick();
        idle();
        assertEquals(5, counter.getViews());
        assertTrue(RewardedVideoCounter.isLimitReached(app));

        // The thank-you screen's button asks for another video. At the limit it shows the error,
        // and the count stays at 5.
        PremiumForVideoPost post = Robolectric.buildActivity(PremiumForVideoPost.class).setup().get();
        post.findViewById(R.id.action_button).performClick();
        idle();
        assertEquals(app.getString(R.string.reward_video_error, ""), dialogMessage());
        assertEquals("no sixth video today", 5, counter.getViews());
    }

    @Test
    public void rewardTrialLastsTheConfiguredDaysAndEndsWhenTheClockIsSetBack() throws Exception {
        PremiumRewardState state = PremiumRewardState.getInstance(app);
        state.startTrial(app);
        // save2 persists the trial so that the reset further down can read it back.
        state.save2(app);
        // Read in the millisecond it started, a 3-day trial rounds up to 4 (the code's rule): let one pass.
        Thread.sleep(2);
        assertEquals(3, state.getRemaining());
        // A second startTrial adds another 3 days to the remaining 3, giving 6.
        state.startTrial(app);
        assertEquals("a second video adds its days", 6, state.getRemaining());
        state.save2(app);

        // A new process reads the saved trial back.
        PremiumTestSupport.reset();
        // After the reset the entitlement comes only from the saved trial.
        assertTrue(BillingManager.getInstance(app).hasAnyEntitlement());
        state = PremiumRewardState.getInstance(app);
        assertEquals(6, state.getRemaining());

        // The clock set back an hour: now lies before the trial's last seen time.
        state.setStartTime(System.currentTimeMillis() + 3600 * 1000L);
        // With the stored time an hour ahead of now, the trial counts as completed, and
        // BillingManager stops reporting any entitlement.
        assertTrue(state.isCompleted());
        assertFalse(BillingManager.getInstance(app).hasAnyEntitlement());
    }
}
