// Stand-in (not a library class): the store data behind the BillingClient stand-in. Empty unless a
// test fills it, so the app is UNPAID. Test hooks (tests only): addPurchase puts a purchase into
// the "subs" query result; the app still checks its signature, and no key for that exists here, so
// it is not accepted as premium; a purchase flow for its product ends with it. setSkuDetails
// lists products with prices. reset clears both.
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class StubBilling {
    static final List<Purchase> subsPurchases = new ArrayList<>();
    static final List<SkuDetails> skuDetails = new ArrayList<>();

    private StubBilling() {
    }

    public static synchronized void addPurchase(String originalJson, String signature) throws JSONException {
        subsPurchases.add(new Purchase(originalJson, signature));
    }

    public static synchronized void setSkuDetails(String... originalJson) throws JSONException {
        skuDetails.clear();
        for (String json : originalJson) {
            skuDetails.add(new SkuDetails(json));
        }
    }

    public static synchronized void reset() {
        subsPurchases.clear();
        skuDetails.clear();
    }

    static synchronized List<Purchase> purchasesOf(String skuType) {
        return "subs".equals(skuType) ? new ArrayList<>(subsPurchases) : new ArrayList<Purchase>();
    }
}
