// Stand-in for com.android.billingclient.api.BillingClient (Play Billing Library 4.x). No store is
// behind it, so it answers UNPAID: connecting succeeds; purchase queries give only what a test put
// into StubBilling (nothing by default); product details likewise; a purchase flow ends with that
// purchase of the product, else USER_CANCELED. Results arrive on the main thread, as from the library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_DISCONNECTED = -1;

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
        final BillingResult result = readyResult();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result,
                        result.getResponseCode() == OK ? StubBilling.purchasesOf(skuType) : new ArrayList<Purchase>());
            }
        });
    }

    /**
     * Ignores params.skuType, so a listed product of any type matches; the library returns only
     * products of the requested type.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = readyResult();
        main.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> found = new ArrayList<>();
                if (result.getResponseCode() == OK) {
                    for (SkuDetails details : StubBilling.skuDetails) {
                        if (params.skus.contains(details.getSku())) {
                            found.add(details);
                        }
                    }
                }
                listener.onSkuDetailsResponse(result, found);
            }
        });
    }

    /**
     * Opens no store screen: the flow ends with the purchase of this product a test put into
     * StubBilling, else the user is reported as having cancelled it.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        BillingResult result = readyResult();
        if (result.getResponseCode() == OK && purchasesListener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (Purchase purchase : StubBilling.purchasesOf("subs")) {
                        if (purchase.getSkus().contains(params.skuDetails.getSku())) {
                            List<Purchase> bought = new ArrayList<>();
                            bought.add(purchase);
                            purchasesListener.onPurchasesUpdated(new BillingResult(OK, ""), bought);
                            return;
                        }
                    }
                    purchasesListener.onPurchasesUpdated(new BillingResult(USER_CANCELED, "User canceled."), null);
                }
            });
        }
        return result;
    }

    /**
     * Ignores the token and records nothing, so later queries still report the JSON's acknowledged
     * flag; the library records the acknowledgement with the store.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = readyResult();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private BillingResult readyResult() {
        return ready ? new BillingResult(OK, "") : new BillingResult(SERVICE_DISCONNECTED, "Service disconnected.");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no listener and without enablePendingPurchases; the library's build throws
         * IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
