/*
 * Shows the single configured subscription. Subscribe is bound to purchaseOf for config.selected
 * up front but stays disabled, and the price and trial lines stay hidden, until the billing query
 * for that one SKU returns. The first returned detail fills in the price and, when it has a free
 * trial period, the trial line.
 */
package premium;

import app.devices.PromoConfig;
import app.devices.R;
import app.premium.PromoBase;
import ads.interstitial.BillingManager;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

/**
 * Subscription screen "type1a": the configured subscription alone, its price and free trial, one
 * subscribe button.
 */
public class PremiumType1aView extends PromoBase {
    public PremiumType1aView(Activity activity, PromoListener listener) {
        super(activity, listener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.premium_type1a;
    }

    @Override
    public String getSourceType() {
        return "type1a";
    }

    @Override
    public void showOffer(PromoConfig.TutorialPremiumConfigV2 config) {
        final Activity activity = getActivity();
        bindClose(findView(R.id.close));
        ((TextView) findView(R.id.description)).setMovementMethod(LinkMovementMethod.getInstance());

        final TextView price = (TextView) findView(R.id.price);
        final TextView trial = (TextView) findView(R.id.trial);
        final View subscribe = findView(R.id.subscribe);
        final View loader = findView(R.id.loader);
        // INVISIBLE keeps the price line's space while it loads. The trial line takes no space and
        // stays GONE when there is no trial.
        price.setVisibility(View.INVISIBLE);
        trial.setVisibility(View.GONE);
        subscribe.setEnabled(false);
        subscribe.setOnClickListener(purchaseOf(config, config.selected));
        loader.setVisibility(View.VISIBLE);

        getParams().getPremiumManager().querySkuDetails(activity, new String[] {config.selected}, new BillingManager.SkuDetailsCallback() {
            @Override
            public void onSkuDetails(SkuDetails[] details) {
                price.setText(activity.getString(R.string.premium_price_cost, details[0].getPrice()));
                price.setVisibility(View.VISIBLE);
                String period = details[0].getFreeTrialPeriod();
                // An empty trial period means no trial, so the trial line stays hidden.
                if (!period.isEmpty()) {
                    trial.setText(activity.getString(R.string.premium_price_title, formatPrice(period)));
                    trial.setVisibility(View.VISIBLE);
                }
                loader.setVisibility(View.GONE);
                // Because the button is enabled only here, a purchase can start only after the
                // price has been filled in.
                subscribe.setEnabled(true);
            }

            @Override
            public void onError(String error) {
                showError(error);
            }
        });
        // Runs right after the query is started, not after the price arrives.
        onOfferShown();
    }
}
