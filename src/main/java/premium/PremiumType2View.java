/*
 * Turns each subscription the billing query returns into its own button inflated from
 * premium_plan_button. Each button is labelled with the price and either the configured name or
 * the SKU. A tap buys that SKU through purchaseOf at once, with no separate subscribe step. The
 * button whose SKU matches config.selected, ignoring case, is marked selected.
 */
package premium;

import app.devices.PromoConfig;
import app.devices.R;
import app.premium.PromoBase;
import ads.interstitial.BillingManager;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import java.util.Map;

/**
 * Subscription screen "type2": one button per configured subscription, each buying its own
 * product at once; the configured one is highlighted.
 */
public class PremiumType2View extends PromoBase {
    public PremiumType2View(Activity activity, PromoListener listener) {
        super(activity, listener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.premium_type2;
    }

    @Override
    public String getSourceType() {
        return "type2";
    }

    @Override
    public void showOffer(final PromoConfig.TutorialPremiumConfigV2 config) {
        final Activity activity = getActivity();
        bindClose(findView(R.id.close));
        ((TextView) findView(R.id.description)).setMovementMethod(LinkMovementMethod.getInstance());

        final LinearLayout plans = (LinearLayout) findView(R.id.plans);
        final View loader = findView(R.id.loader);
        // Only the loader shows until the details arrive, because buttons are added only in the
        // callback.
        loader.setVisibility(View.VISIBLE);

        getParams().getPremiumManager().querySkuDetails(activity, config.subscriptions, new BillingManager.SkuDetailsCallback() {
            @Override
            public void onSkuDetails(SkuDetails[] details) {
                Map<String, String> names = PromoConfig.getSubscriptionNames(activity);
                LayoutInflater inflater = LayoutInflater.from(activity);
                for (SkuDetails detail : details) {
                    String sku = detail.getSku();
                    // Inflated against plans with attachToRoot false, so its layout params come
                    // from the parent; it is then added explicitly below.
                    Button plan = (Button) inflater.inflate(R.layout.premium_plan_button, plans, false);
                    String name = names.get(sku);
                    plan.setText(activity.getString(R.string.premium_option, name != null ? name : sku, detail.getPrice()));
                    // selected is only a view state; it does not change which SKU a tap buys.
                    plan.setSelected(sku.equalsIgnoreCase(config.selected));
                    plan.setOnClickListener(purchaseOf(config, sku));
                    plans.addView(plan);
                }
                loader.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                showError(error);
            }
        });
        // Runs right after the query is started, not after the buttons are built.
        onOfferShown();
    }
}
