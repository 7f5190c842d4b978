/*
 * Handles a tap on the subscribe button. It first logs an approval for config.selected. If the
 * billing manager already reports premium, the owner is closed and a purchase is logged without
 * starting a billing flow. Otherwise launchSubscription starts for config.selected, with a
 * PurchaseCallback bound to this listener, which later reads this object's final fields to log the
 * result and close or complete the owner.
 */
package app.premium;

import app.devices.AnalyticsTracker;
import app.devices.PromoConfig;
import ads.interstitial.BillingManager;

import android.app.Activity;
import android.view.View;

class PurchaseClickListener implements View.OnClickListener{
    final PromoBase owner;
    final String sourceName;
    final PromoConfig.TutorialPremiumConfigV2 config;
    final BillingManager billingManager;
    final Activity activity;
    final int mode;

    PurchaseClickListener(PromoBase owner, String sourceName, PromoConfig.TutorialPremiumConfigV2 config, BillingManager billingManager, Activity activity, int mode) {
        this.owner = owner;
        this.sourceName = sourceName;
        this.config = config;
        this.billingManager = billingManager;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.PremiumSubApproved, owner.getSourceType(), sourceName, config.selected);
        if (billingManager.hasPremium()) {
            // Closes before logging, the reverse of PurchaseCallback, which logs and then closes.
            owner.close();
            AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.PremiumSubPurchased, owner.getSourceType(), sourceName, config.selected);
        } else {
            final PurchaseCallback psl = new PurchaseCallback(this);
            billingManager.launchSubscription(activity, config.selected, psl);
        }
    }
}
