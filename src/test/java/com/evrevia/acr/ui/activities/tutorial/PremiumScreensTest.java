/*
 * Drives the premium purchase screen and the timed follow-up offer through Robolectric, with
 * StubBilling supplying product details and purchases. Each test starts from the state set in
 * setUp: a test WorkManager, a finished tutorial, reset premium state and three products, which
 * are two plain plans and one carrying a second, lower price. A screen is opened from an intent,
 * and the pending work is run with idle() before its views are read, because the product details
 * fill those views only after start-up. The tests check what each screen shows, where each button
 * leads and which stored deadline decides whether the offer is still running.
 */
package com.evrevia.acr.ui.activities.tutorial;

import static ads.interstitial.PremiumTestSupport.idle;
import static ads.interstitial.PremiumTestSupport.purchase;
import static ads.interstitial.PremiumTestSupport.sku;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.StubBilling;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;
import com.evrevia.acr.ui.components.SideBarView;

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

/** The subscription screen and the time-limited offer, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        PremiumTestSupport.reset();
        // Prices are also given in micros, a million per unit, so 2990000 is $2.99. The last two
        // values are a lower price and its micros. Only the offer product has them, and the offer
        // screen shows that lower price as its price.
        StubBilling.setSkuDetails(sku("premium_sub_1m", "$2.99", 2990000, "", 0),
                sku("premium_sub_1y", "$19.99", 19990000, "", 0),
                sku("premium_sub_1y_offer", "$19.99", 19990000, "$9.99", 9990000));
    }

    /**
     * Runs create, start and resume, then idles so the product details posted during start-up are
     * already shown when the caller reads the views.
     */
    private TutorialPremiumMain open(Intent intent) {
        TutorialPremiumMain screen = Robolectric.buildActivity(TutorialPremiumMain.class, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * Casts the most recent dialog, so it throws ClassCastException if the last dialog shown is
     * not an AlertDialog, and returns null when no dialog was shown.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void drawerOpensPlansWithStorePricesAndBuyingEndsUnpaid() throws Exception {
        // The user "buys" in the store stand-in; the purchase carries no valid signature.
        StubBilling.addPurchase(purchase("premium_sub_1y"), "c2lnbmF0dXJl");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((SideBarView) main.findViewById(R.id.side_bar)).getMenu().performIdentifierAction(R.id.nav_go_premium, 0);
        // The side bar item starts the screen through the application, so its intent is taken from
        // the application's queue of started activities and reused to build the screen.
        TutorialPremiumMain screen = open(shadowOf(app).getNextStartedActivity());

        RadioGroup plans = screen.findViewById(R.id.options);
        // Only the two plain plans are listed, so the offer product set up beside them is not
        // offered as a choice here, and the yearly plan is the one checked at first.
        assertEquals(2, plans.getChildCount());
        assertEquals("Premium (1 month): $2.99", ((RadioButton) plans.getChildAt(0)).getText().toString());
        assertEquals("Premium (1 year): $19.99", ((RadioButton) plans.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) plans.getChildAt(1)).isChecked());

        screen.findViewById(R.id.subscribe).performClick();
        idle();
        // The purchase lacks a valid signature, so it ends in the failure dialog and premium stays
        // off; confirming the dialog closes the screen.
        assertEquals(app.getString(R.string.purchaseFailed), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(BillingManager.getInstance(app).hasPremium());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void offerFollowsTheSubscriptionScreenWithItsCountdownAndIntroPrice() {
        // The promo notification's intent asks for the follow-up offer.
        TutorialPremiumMain screen = open(TutorialActivityBase.createIntent(app, 4, true));
        // With mode 4 and the flag set, closing the screen finishes it and starts the offer
        // screen.
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TutorialPremiumOffer.class.getName(), next.getComponent().getClassName());

        TutorialPremiumOffer offer = Robolectric.buildActivity(TutorialPremiumOffer.class, next).setup().get();
        idle();
        TextView oldPrice = offer.findViewById(R.id.oldPrice);
        assertEquals("$19.99", oldPrice.getText().toString());
        // The regular price is shown struck through, with the lower price of the offer product
        // beside it.
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("$9.99", ((TextView) offer.findViewById(R.id.price)).getText().toString());
        // The 24-hour countdown starts with the deadline: a whole day in the millisecond it was set, a second less after.
        String countdown = ((TextView) offer.findViewById(R.id.countdownText)).getText().toString();
        assertTrue(countdown, countdown.equals("24:00:00") || countdown.equals("23:59:59"));
        // Opening the offer has stored a deadline, so the offer now counts as active.
        assertTrue(TutorialPremiumOffer.isOfferActive(app, new PrefStore(app)));

        offer.findViewById(R.id.declineButton).performClick();
        assertTrue(offer.isFinishing());
    }

    @Test
    public void anEndedOfferIsNoLongerOffered() {
        PrefStore prefs = new PrefStore(app);
        // An expiry one second in the past makes the offer both inactive and unavailable, and an
        // offer screen opened in mode 1 then finishes itself at once.
        prefs.putLong("tutorialSubscriptionOfferExpiration", System.currentTimeMillis() - 1000);
        assertFalse(TutorialPremiumOffer.isOfferActive(app, prefs));
        assertFalse(TutorialPremiumOffer.isOfferAvailable(app, prefs));

        TutorialPremiumOffer offer = Robolectric.buildActivity(TutorialPremiumOffer.class,
                new Intent(app, TutorialPremiumOffer.class).putExtra("mode", 1)).setup().get();
        idle();
        assertTrue("an ended countdown closes the screen", offer.isFinishing());
    }

    @Test
    public void type3ScreenHidesTitleAndPriceUntilTheDetailsArrive() {
        new PrefStore(app, "promoConfig").putString("tutorialPremiumType", "type3");
        // Only create() runs, so the views are read before any product details have arrived. With
        // type3 the title and price stay invisible until then; after idling they show the trial
        // text and the monthly price.
        TutorialPremiumMain screen = Robolectric.buildActivity(TutorialPremiumMain.class,
                TutorialActivityBase.createIntent(app, 1, false)).create().get();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.title).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.cost).getVisibility());

        idle();
        assertEquals("1 week free trial", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("then $2.99", ((TextView) screen.findViewById(R.id.cost)).getText().toString());
    }

    @Test
    public void misconfiguredScreenIsSkippedStraightToTheOffer() {
        // premium_sub_2y is not among the products set in setUp. The screen therefore finishes
        // during create, goes straight to the offer screen and shows no dialog.
        new PrefStore(app, "promoConfig").putString("tutorialPremiumSelected", "premium_sub_2y");
        TutorialPremiumMain screen = Robolectric.buildActivity(TutorialPremiumMain.class,
                TutorialActivityBase.createIntent(app, 4, true)).create().get();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TutorialPremiumOffer.class.getName(), next.getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
