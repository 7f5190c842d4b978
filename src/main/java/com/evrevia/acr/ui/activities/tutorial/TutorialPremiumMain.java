/*
 * Premium purchase screen of the tutorial. It reads a promo config, picks one of four presenter
 * views from the config's type string, and lets that presenter run the purchase through a callback
 * object. The callback exposes this activity's mode, source name, views, preference store and
 * billing manager. Each completion goes through completeStep, which advances the tutorial in mode
 * 0 or finishes otherwise, and may then open the time-limited offer screen when the intent asked
 * for an offer. A back press skips completeStep but still tries the offer.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.PromoConfig;
import ads.interstitial.BillingManager;
import app.helpers.ArrayUtils;
import navigation.TutorialNavigator;
import premium.PremiumDefaultView;
import app.premium.PremiumSubscriptionView;
import premium.PremiumType1aView;
import premium.PremiumType2View;
import app.premium.PromoBase;
import com.evrevia.acr.database.PrefStore;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class TutorialPremiumMain extends TutorialActivityBase {
    private PromoBase presenter;
    private PrefStore database;

    /**
     * True while the billing manager reports no premium.
     */
    public static boolean shouldShowPromo(Context context) {
        return !BillingManager.getInstance(context).hasPremium();
    }

    /**
     * Adapter passed to the presenter. Its two dialog-based completions reach completeStep through
     * the dialog callback, which also runs when the dialog cannot be shown.
     */
    private class PresenterCallbacks implements PromoBase.PromoListener {
        private final TutorialPremiumMain activity;

        PresenterCallbacks(TutorialPremiumMain activity) {
            this.activity = activity;
        }

        @Override
        public String getSourceName() {
            return activity.getSourceName();
        }

        @Override
        public View findViewById(int id) {
            return activity.findViewById(id);
        }

        @Override
        public void showDialogThenComplete() {
            showMessageDialog(activity, new Runnable() {
                @Override
                public void run() {
                    activity.completeStep();
                }
            });
        }

        @Override
        public void complete() {
            activity.completeStep();
        }

        @Override
        public void showErrorThenComplete(String error) {
            showErrorDialog(activity, error, new Runnable() {
                @Override
                public void run() {
                    activity.completeStep();
                }
            });
        }

        @Override
        public int getMode() {
            return activity.getMode();
        }

        @Override
        public PrefStore getDatabase() {
            // Reads the outer field at call time; onCreate sets it before any presenter is built.
            return database;
        }

        @Override
        public BillingManager getPremiumManager() {
            return BillingManager.getInstance(activity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PromoConfig.TutorialPremiumConfigV2 pc = PromoConfig.getTutorialPremiumConfigV2(this);
        // getDatabase returns this field, and a skipped step still clears the offer in it.
        database = new PrefStore(this);
        if (pc == null) {
            completeStep();
            return;
        }

        // A selected subscription that is missing from the config's list leaves nothing to offer,
        // so the step completes at once without ever setting a layout.
        int subIndex = ArrayUtils.indexOf(pc.subscriptions, pc.selected);
        if (subIndex == -1) {
            completeStep();
            return;
        }

        PresenterCallbacks callbacks = new PresenterCallbacks(this);
        // Maps the type string to an index, for example "type2" gives 1 and PremiumType2View. An
        // unknown string leaves -1, which falls to the default branch below just like "default".
        int presenterType = -1;
        switch (pc.type) {
            case "type1a":
                presenterType = 0;
                break;
            case "type2":
                presenterType = 1;
                break;
            case "type3":
                presenterType = 2;
                break;
            case "default":
                presenterType = 3;
                break;
        }

        switch (presenterType) {
            case 0:
                presenter = new PremiumType1aView(this, callbacks);
                break;
            case 1:
                presenter = new PremiumType2View(this, callbacks);
                break;
            case 2:
                presenter = new PremiumSubscriptionView(this, callbacks);
                break;
            case 3:
            default:
                presenter = new PremiumDefaultView(this, callbacks);
        }

        // showOffer runs after setContentView, so the presenter's findViewById calls through the
        // callbacks find the layout's views.
        setContentView(presenter.getLayoutId());
        presenter.showOffer(pc);
    }

    /**
     * In mode 0 the tutorial moves on, and in any other mode the screen simply closes. The offer
     * check runs after either, so the offer screen opens on top of whatever comes next.
     */
    private void completeStep() {
        if (getMode() == 0) {
            TutorialNavigator.navigateNext(this);
        }
        else {
            finish();
        }

        showPremiumOffer();
    }

    /**
     * Acts only when the intent's offer flag was set. Resetting the stored expiry first makes
     * isOfferAvailable treat the offer as not yet started (0 counts as available), so the offer
     * screen stores a new deadline once prices load.
     */
    private void showPremiumOffer() {
        if (!isOffer()) {
            return;
        }
        TutorialPremiumOffer.clearOfferExpiration(database);
        if (TutorialPremiumOffer.isOfferAvailable(this, database)) {
            // The offer screen gets this screen's mode, so it advances or finishes by the same
            // rule.
            TutorialActivityBase.startWithClass(this, getMode(), TutorialPremiumOffer.class);
        }
    }

    /**
     * A back press leaves without completeStep, but the offer can still open.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        showPremiumOffer();
    }
}
