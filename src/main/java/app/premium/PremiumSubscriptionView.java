/*
 * A premium subscription offer screen built on PromoBase. showOffer wires the close button, which
 * logs a decline and closes, and the subscribe button, which PurchaseClickListener handles. It
 * hides the title and cost and shows a loader while the billing manager fetches details for
 * config.subscriptions. When the details arrive, the first SkuDetails is stored, the prices are
 * bound, and the views and button become active; on failure the error goes to showError. The
 * method also logs a shown event, records the promo as shown or cancels a notification depending
 * on mode, and can fade in the close button.
 */
package app.premium;

import app.devices.AnalyticsTracker;
import app.devices.PromoConfig;
import app.devices.R;
import ads.interstitial.BillingManager;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.SkuDetails;
import com.evrevia.acr.database.PremiumPromo;
import com.evrevia.acr.database.PrefStore;

public class PremiumSubscriptionView extends PromoBase {
    public PremiumSubscriptionView(Activity activity, PromoListener listener) {
        super(activity, listener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.premium_subscription;
    }

    /**
     * Stays null until onSkuDetails assigns it, and bindPrices reads it, so prices can only be
     * bound after the details arrive.
     */
    private SkuDetails skuDetails;

    /**
     * The type tag sent with every analytics event from this screen, including the events that
     * PurchaseClickListener and PurchaseCallback log through owner.
     */
    public String getSourceType() {
        return "type3";
    }

    /**
     * Formats the free-trial period into the title string and the price into the cost string;
     * skuDetails must already be set.
     */
    private void bindPrices() {
        ((TextView) this.findView(R.id.title)).setText(getActivity().getString(R.string.premium_price_title, formatPrice(skuDetails.getFreeTrialPeriod())));
        ((TextView) this.findView(R.id.cost)).setText(getActivity().getString(R.string.premium_price_cost,
                skuDetails.getPrice()));
    }

    @Override
    public void showOffer(PromoConfig.TutorialPremiumConfigV2 config) {
        final Activity activity = getActivity();
        BillingManager billingManager = getParams().getPremiumManager();
        final PrefStore prefStore = getParams().getDatabase();
        final int mode = getParams().getMode();
        final String sourceName = getParams().getSourceName();
        Window window = activity.getWindow();
        // Color 0 is fully transparent, so the root's background shows behind the status bar.
        window.setStatusBarColor(0);
        View root = this.findView(R.id.root);
        // Clears the root's padding every time insets are applied and returns the insets
        // unchanged, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                root.setPadding(0, 0, 0, 0);
                return windowInsets;
            }
        });

        View closeButton = findView(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.PremiumSubDeclined, getSourceType(), sourceName, null);
                                               close();
                                           }
                                       }
        );

        TextView description = (TextView) findView(R.id.description);
        description.setMovementMethod(LinkMovementMethod.getInstance());

        final View subscribe = findView(R.id.subscribe);
        // Kept disabled until onSkuDetails runs, so a purchase cannot start before prices are
        // shown.
        subscribe.setEnabled(false);
        subscribe.setOnClickListener(new PurchaseClickListener(this, sourceName, config, billingManager, activity, mode));

        // Cost and title stay invisible, and the loader visible, until the details callback swaps
        // them.
        final View cost = findView(R.id.cost);
        cost.setVisibility(View.INVISIBLE);
        final View title = findView(R.id.title);
        title.setVisibility(View.INVISIBLE);
        final View loader = findView(R.id.loader);
        loader.setVisibility(View.VISIBLE);

        BillingManager.SkuDetailsCallback skuDetailsCallback = new BillingManager.SkuDetailsCallback() {
            @Override
            public void onSkuDetails(SkuDetails[] subsDetails) {
                subscribe.setEnabled(true);
                loader.setVisibility(View.INVISIBLE);
                title.setVisibility(View.VISIBLE);
                cost.setVisibility(View.VISIBLE);
                // Only the first entry is used, so the callback is expected to deliver at least
                // one SkuDetails.
                skuDetails = subsDetails[0];
                bindPrices();
            }

            @Override
            public void onError(String error) {
                // The loader, the hidden prices and the disabled subscribe button stay as they
                // are.
                showError(error);
            }
        };
        billingManager.querySkuDetails(activity, config.subscriptions, skuDetailsCallback);

        // Logged right away, before any prices load.
        AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.PremiumSubShown, getSourceType(), sourceName, null);

        // Modes 2 and 4 both record the promo as shown in prefStore, and mode 4 also cancels
        // notification id 56767; other modes do neither.
        if (mode == 2 || mode == 4) {
            PremiumPromo.markPromoShown(prefStore);
        }
        // cancel notification
        if (mode == 4) {
            NotificationManagerCompat.from(activity).cancel(56767);
        }

        // With a close config, the button starts at alpha 0 and fades to 1 after closeConfig.delay
        // over closeConfig.duration, both in milliseconds. With no config it is fully visible at
        // once.
        PromoConfig.TutorialPremiumCloseConfig closeConfig = PromoConfig.getTutorialPremiumCloseConfig(activity);
        if (closeConfig != null) {
            closeButton.setAlpha(0);
            ViewCompat.animate(closeButton).setStartDelay(closeConfig.delay).alpha(1).setDuration(closeConfig.duration).start();
        }
    }
}
