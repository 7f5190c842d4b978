/*
 * Checks, under Robolectric with a stub billing backend, which entitlement BillingManager grants.
 * A store purchase or a cached purchase whose signature fails verification grants nothing and is
 * removed from the "iab" purchase cache, and only the reward trial then gives an entitlement. A
 * subscription purchase cut off by a dropped store connection reports how its retried flow ended.
 * setUp resets the process-wide statics and the test WorkManager before each test.
 */
package ads.interstitial;

import static ads.interstitial.PremiumTestSupport.idle;
import static ads.interstitial.PremiumTestSupport.purchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StubBilling;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.PremiumRewardState;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Entitlement: what the app grants from the store's purchases, its cache and the reward trial. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preference file where the billing code caches purchases, keyed by signature, as the
     * second test writes it.
     */
    private final PrefStore cache = new PrefStore(app, "iab");

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        PremiumTestSupport.reset();
    }

    /**
     * Loads the map afresh on every call, so a check sees what the billing code wrote last.
     */
    private Map<String, String> cached() {
        Map<String, String> purchases = new HashMap<>();
        cache.loadMap("iabCachedPurchasesData", purchases);
        return purchases;
    }

    @Test
    public void mainScreenAsksTheStoreAndOnlyTheRewardTrialEntitles() throws Exception {
        // The assertions below rely on this signature being rejected by verification.
        StubBilling.addPurchase(purchase("premium_sub_1y"), "c2lnbmF0dXJl");
        // Starting the main screen is what makes the billing manager query the store; idle lets
        // the store's answer arrive on the main looper.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        BillingManager billing = BillingManager.getInstance(app);
        assertFalse(billing.hasPremium());
        assertFalse(billing.hasAnyEntitlement());
        assertNull(billing.getPurchaseStatus().sku);
        assertTrue("a purchase that fails its signature is not cached", cached().isEmpty());

        PremiumRewardState trial = PremiumRewardState.getInstance(app);
        trial.startTrial(app);
        // Once the trial is saved, hasAnyEntitlement turns true while hasPremium stays false, and
        // expiryTime stays 0 because no subscription was accepted.
        trial.save2(app);
        assertTrue(billing.hasAnyEntitlement());
        assertFalse(billing.hasPremium());
        assertEquals(0, billing.getPurchaseStatus().expiryTime);
    }

    @Test
    public void cachedPurchaseWhoseSignatureFailsIsDropped() {
        Map<String, String> stored = new HashMap<>();
        stored.put("c2lnbmF0dXJl", purchase("premium_sub_1y"));
        cache.putMap("iabCachedPurchasesData", stored);

        BillingManager billing = BillingManager.getInstance(app);
        // The entitlement is already false before idle, so the rejected cached entry counts for
        // nothing even while the store's answer is pending; after idle that answer rewrites the
        // cache.
        assertFalse(billing.hasPremium());
        assertFalse(billing.hasAnyEntitlement());
        idle();
        assertTrue("the answered query rewrites the cache", cached().isEmpty());
    }

    @Test
    public void purchaseRetriedAfterTheStoreDropsReportsHowTheRetriedFlowEnded() throws Exception {
        StubBilling.setSkuDetails(PremiumTestSupport.sku("premium_sub_1y", "$9.99", 9990000, "", 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        BillingManager billing = BillingManager.getInstance(app);
        final List<String> heard = new ArrayList<>();
        billing.launchSubscription(main, "premium_sub_1y", new BillingManager.PurchaseListener() {
            public void onSuccess() {
                heard.add("success");
            }

            public void onError(String error) {
                heard.add(error);
            }
        });
        // The store's service drops while the product's details are on their way.
        ((BillingClient) ReflectionHelpers.getField(billing, "billingClient")).endConnection();
        idle();
        assertEquals("the retried flow, cancelled in the store, is what is heard", Arrays.asList(""), heard);
    }
}
