package ads.interstitial;

import static ads.interstitial.PremiumTestSupport.idle;
import static ads.interstitial.PremiumTestSupport.purchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.StubBilling;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.database.PremiumRewardState;
import com.evrevia.acr.ui.activities.ActivityTestSupport;
import com.evrevia.acr.ui.activities.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Entitlement: what the app grants from the store's purchases, its cache and the reward trial. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefStore cache = new PrefStore(app, "iab");

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ActivityTestSupport.finishTutorial(app);
        PremiumTestSupport.reset();
    }

    private Map<String, String> cached() {
        Map<String, String> purchases = new HashMap<>();
        cache.loadMap("iabCachedPurchasesData", purchases);
        return purchases;
    }

    @Test
    public void mainScreenAsksTheStoreAndOnlyTheRewardTrialEntitles() throws Exception {
        StubBilling.addPurchase(purchase("premium_sub_1y"), "c2lnbmF0dXJl");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        BillingManager billing = BillingManager.getInstance(app);
        assertFalse(billing.hasPremium());
        assertFalse(billing.hasAnyEntitlement());
        assertNull(billing.getPurchaseStatus().sku);
        assertTrue("a purchase that fails its signature is not cached", cached().isEmpty());

        PremiumRewardState trial = PremiumRewardState.getInstance(app);
        trial.startTrial(app);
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
        assertFalse(billing.hasPremium());
        assertFalse(billing.hasAnyEntitlement());
        idle();
        assertTrue("the answered query rewrites the cache", cached().isEmpty());
    }
}
