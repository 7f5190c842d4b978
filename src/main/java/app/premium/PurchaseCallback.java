/*
 * Receives the outcome of the subscription launched by PurchaseClickListener and reads owner,
 * mode, sourceName and config back through that listener. On success it logs a purchase of
 * config.selected, then closes the owner when mode is 0 and otherwise completes it. On error it
 * passes the message to the owner's showError.
 */
package app.premium;

import app.devices.AnalyticsTracker;
import ads.interstitial.BillingManager;

class PurchaseCallback implements BillingManager.PurchaseListener {
    final PurchaseClickListener clickListener;

    PurchaseCallback(PurchaseClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public final void onSuccess() {
        AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.PremiumSubPurchased, this.clickListener.owner.getSourceType(), this.clickListener.sourceName, this.clickListener.config.selected);
        if (this.clickListener.mode == 0) {
            this.clickListener.owner.close();
        } else {
            this.clickListener.owner.complete();
        }
    }

    @Override
    public final void onError(String error) {
        this.clickListener.owner.showError(error);
    }
}
