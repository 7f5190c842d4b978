/*
 * Time-limited subscription offer screen. onCreate loads the offer config, hides the price section
 * and disables the buy button, then asks the billing manager for details of the offered and the
 * compared product. Only when the offer has a discounted introductory price are prices shown, the
 * button enabled, the expiry stored on first display and a once-per-second countdown started.
 * Decline, purchase, billing errors, missing config or details, and a countdown past zero all end
 * in leaveOffer, which advances the tutorial in mode 0 and finishes otherwise. The static helpers
 * read the same stored expiry, where 0 means no countdown has started.
 */
package com.evrevia.acr.ui.activities.tutorial;

import app.devices.AnalyticsTracker;
import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.PromoConfig;
import ads.interstitial.BillingManager;
import navigation.TutorialNavigator;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.components.CallEntryView;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.SkuDetails;

public class TutorialPremiumOffer extends TutorialActivityBase {
    private BillingManager premiumManager;
    private PrefStore database;
    private Handler handler;
    private TextView countdownView;

    /**
     * Stricter than isOfferAvailable: an expiry of 0 is never later than now, so this is true only
     * while a started countdown is still running, the user has no premium and an offer config
     * exists.
     */
    public static boolean isOfferActive(Context context, PrefStore database) {
        long expires = database.getLong("tutorialSubscriptionOfferExpiration", 0L);
        return !BillingManager.getInstance(context).hasPremium() &&
                PromoConfig.getOfferPromoConfig(context) != null &&
                (System.currentTimeMillis() < expires);
    }

    /**
     * Sets the expiry back to 0, the not-started value, so the next successful display of the
     * offer stores a fresh deadline.
     */
    public static void clearOfferExpiration(PrefStore database) {
        database.putLong("tutorialSubscriptionOfferExpiration", 0L);
    }

    /**
     * Also true when no countdown has started (expiry 0), the state that clearOfferExpiration
     * leaves. Example: an expiry of 0 with no premium and a config present gives true; an expiry
     * five seconds in the past gives false.
     */
    public static boolean isOfferAvailable(Context context, PrefStore database) {
        long offerExpires = database.getLong("tutorialSubscriptionOfferExpiration", 0L);
        return !BillingManager.getInstance(context).hasPremium() &&
                PromoConfig.getOfferPromoConfig(context) != null &&
                (0 == offerExpires || System.currentTimeMillis() < offerExpires);
    }

    /**
     * Each tick recomputes the remaining time from the stored expiry instead of counting down in
     * memory, so a reopened screen continues the same deadline. Example: an expiry 90,000 ms ahead
     * shows that duration and schedules the next tick one second later.
     */
    private void updateCountdown() {
        long now = System.currentTimeMillis() ;
        long expires = database.getLong("tutorialSubscriptionOfferExpiration", 0L);
        long millis = expires - now;
        // Exactly zero still shows and schedules one more tick; the screen leaves on the first
        // negative value.
        if (millis < 0) {
            leaveOffer();
        }
        else {
            countdownView.setText(CallEntryView.formatDuration((int)millis));
            // Every tick posts the next one on this screen's handler, and onDestroy removes all of
            // them so no tick runs after the screen is gone.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCountdown();
                }
            }, 1000L);
        }
    }

    /**
     * Fixed source type sent with every analytics event of this screen, alongside the mode label
     * from getSourceName.
     */
    String getSourceType() {
        return "offer";
    }

    public void applyWindowStyle(Window window) {
        setTransparentStatusBar(window);
    }

    /**
     * Color 0 is fully transparent in ARGB, so content drawn under the status bar shows through.
     */
    private void setTransparentStatusBar(Window window) {
        window.setStatusBarColor(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.tutorialPremiumOffer);
        applyWindowStyle(getWindow());

        final View rootView = findViewById(IdIds.rootLayout);
        // Ignores the inset sizes and keeps the root at zero padding, so the layout stays drawn
        // edge to edge under the transparent status bar. The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, @NonNull WindowInsetsCompat insets) {
                rootView.setPadding(0, 0, 0, 0);
                return insets;
            }
        });

        premiumManager = BillingManager.getInstance(this);
        database = new PrefStore(this);

        // Created before the config check, so onDestroy can remove callbacks even when the screen
        // leaves early.
        handler = new Handler();
        final PromoConfig.OfferPromoConfig offerConfig = PromoConfig.getOfferPromoConfig(this);
        if (offerConfig == null) {
            leaveOffer();
            return;
        }

        countdownView = findViewById(IdIds.countdownText);

        // Hidden until valid prices arrive, with a progress spinner shown in its place.
        final View priceSection = findViewById(IdIds.priceSection);
        priceSection.setVisibility(View.GONE);

        final TextView oldPriceView = findViewById(IdIds.oldPrice);
        // Adds strike-through to the compared price while keeping the view's other paint flags.
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        final TextView priceView = findViewById(IdIds.price);

        final View subscribeButton = findViewById(IdIds.mainButton);
        final TutorialPremiumOffer self = this;
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Approval is logged before the premium check. A user who already has premium just
                // leaves, with a purchase event logged and no billing flow launched.
                AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.OfferSubApproved, getSourceType(), getSourceName(), offerConfig.offer);
                if (premiumManager.hasPremium()) {
                    leaveOffer();
                    AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.OfferSubPurchased, getSourceType(), getSourceName(), offerConfig.offer);
                }
                else {
                    // Both listener outcomes end in leaveOffer: an error after its dialog closes,
                    // and a success at once in mode 0 or after the purchase-complete dialog in
                    // other modes.
                    premiumManager.launchSubscription(self, offerConfig.offer,
                            new BillingManager.PurchaseListener() {
                                public final void onError(String message) {
                                    showErrorDialog(self, message, new Runnable() {
                                        @Override
                                        public void run() {
                                            leaveOffer();
                                        }
                                    });
                                }

                                public final void onSuccess() {
                                    AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.OfferSubPurchased, getSourceType(), getSourceName(), offerConfig.offer);
                                    if (getMode() == 0) {
                                        leaveOffer();
                                    }
                                    else {
                                        showMessageDialog(self, new Runnable() {
                                            @Override
                                            public void run() {
                                                leaveOffer();
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        });

        findViewById(IdIds.declineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.OfferSubDeclined, getSourceType(), getSourceName(), offerConfig.offer);
                leaveOffer();
            }
        });

        ((TextView)findViewById(IdIds.linkText)).setMovementMethod(LinkMovementMethod.getInstance());

        final ProgressBar progressBar = findViewById(IdIds.progress);
        progressBar.setVisibility(View.VISIBLE);
        subscribeButton.setEnabled(false);
        // The ids are requested in this order, and the callback reads index 0 as the offered
        // product and index 1 as the compared one.
        premiumManager.querySkuDetails(this, new String[] {offerConfig.offer, offerConfig.compared},
                new BillingManager.SkuDetailsCallback() {
                    public void onSkuDetails(SkuDetails[] details) {
                        // With fewer than two results the compared price cannot be shown, so the
                        // screen leaves instead.
                        if (details.length < 2) {
                            leaveOffer();
                        }
                        else {
                            SkuDetails offerDetails = details[0];
                            SkuDetails offerComparedDetails = details[1];

                            // An introductory price of 0 micros, or one equal to the full price,
                            // gives no discount to show. Example: an intro price of 990000 micros
                            // against a full price of 4990000 shows the offer, while equal prices
                            // leave.
                            if (offerDetails.getIntroductoryPriceAmountMicros() == 0 || offerDetails.getIntroductoryPriceAmountMicros() == offerDetails.getPriceAmountMicros()) {
                                leaveOffer();
                            }
                            else {
                                oldPriceView.setText(offerComparedDetails.getPrice());
                                priceView.setText(offerDetails.getIntroductoryPrice());

                                subscribeButton.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                priceSection.setVisibility(View.VISIBLE);

                                long expires = database.getLong("tutorialSubscriptionOfferExpiration", 0L);
                                // Only the first successful display sets the expiry, so reopening
                                // keeps the same deadline. The duration is in seconds: 86400 gives
                                // an expiry 86,400,000 ms from now.
                                if (expires == 0) {
                                    database.putLong("tutorialSubscriptionOfferExpiration", System.currentTimeMillis() + offerConfig.duration * 1000L);
                                }

                                updateCountdown();
                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                        showErrorDialog(self, message, new Runnable() {
                            @Override
                            public void run() {
                                leaveOffer();
                            }
                        });
                    }
                });
        // The shown event is logged as soon as the query starts, before prices arrive and before
        // the screen decides whether to leave.
        AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.OfferSubShown, getSourceType(), getSourceName(), offerConfig.offer);
    }

    /**
     * Same rule as completeStep in the main premium screen: mode 0 moves the tutorial on, and any
     * other mode closes the screen.
     */
    private void leaveOffer() {
        int mode = getMode();
        if (mode == 0) {
            TutorialNavigator.navigateNext(this);
        }
        else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks so none runs against a destroyed screen.
        handler.removeCallbacksAndMessages(null);
    }
}
