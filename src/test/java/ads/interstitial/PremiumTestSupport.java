/*
 * Shared helpers for the premium tests. reset clears process-wide statics by reflection and resets
 * the billing and ad stubs. idle and await drive Robolectric's paused main looper. sku and
 * purchase build the JSON the billing stub hands out.
 */
package ads.interstitial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.StubBilling;
import com.evrevia.acr.database.PremiumRewardState;
import com.evrevia.acr.database.RewardedVideoCounter;
import com.evrevia.acr.ui.components.PremiumOfferPanel;
import com.google.android.gms.ads.StubAdServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.devices.InstallReferrerManager;
import config.ConfigLoader;

/**
 * Shared set-up of the premium, billing and ads tests. The app keeps billing, the reward trial, the
 * view counter, the referrer and the presets in process-wide statics, which outlive one test's
 * application: reset() starts them afresh, as a new process would.
 */
public final class PremiumTestSupport {
    private PremiumTestSupport() {
    }

    public static void reset() {
        StubBilling.reset();
        // Ad requests go unfilled unless a test turns fill back on.
        StubAdServer.fill = false;
        set(BillingManager.class, "instance", null);
        set(PremiumRewardState.class, "instance", null);
        set(PremiumRewardState.class, "lastSyncTime", 0L);
        set(RewardedVideoCounter.class, "instance", null);
        set(InstallReferrerManager.class, "instance", null);
        set(PremiumOfferPanel.class, "offerDismissed", false);
        ((Map<?, ?>) get(ConfigLoader.class, "instances")).clear();
    }

    public static void idle() {
        // Runs the main-looper work that is due now; delayed posts stay queued, which is why some
        // tests use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until work of the app's background threads has made the condition true. */
    public static void await(BooleanSupplier condition) {
        // At most 250 rounds of 20 ms, about 5 seconds: each sleep gives background threads time,
        // and each idle delivers their posts. The condition is tested before the first sleep, so
        // one that is already true costs nothing.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // The assertion after the loop makes a condition that never turns true fail the test
        // instead of passing silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Product details JSON as the store lists a subscription; introMicros 0 means no intro price. */
    public static String sku(String id, String price, long micros, String intro, long introMicros) {
        // Example: sku("s", "$1", 1000000, "", 0) gives a product priced at 1000000 micros with an
        // empty intro price and 0 intro micros; every product built here carries a one-week
        // free-trial period.
        return "{\"productId\":\"" + id + "\",\"price\":\"" + price + "\",\"price_amount_micros\":" + micros
                + ",\"introductoryPrice\":\"" + intro + "\",\"introductoryPriceAmountMicros\":" + introMicros
                + ",\"freeTrialPeriod\":\"P1W\"}";
    }

    /** Purchase JSON of a bought subscription. */
    public static String purchase(String id) {
        // purchaseTime is the current clock, so two calls give different JSON; the token is
        // "token-" plus the id, with state 0 and acknowledged true.
        return "{\"productId\":\"" + id + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseToken\":\"token-" + id + "\",\"purchaseState\":0,\"acknowledged\":true}";
    }

    private static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver reads a static field; reflective failures, such as a renamed
            // field, become AssertionError so callers need no throws clause.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
