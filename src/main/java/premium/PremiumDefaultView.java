/*
 * Shows one radio option per subscription the billing query returns, labelled with the price and
 * either its configured display name or, failing that, its SKU. Checking an option points the
 * subscribe button at purchaseOf for that SKU, so the button buys whatever is checked. The button
 * stays disabled behind the loader until the details arrive.
 */
package premium;

import app.devices.PromoConfig;
import app.devices.R;
import app.premium.PromoBase;
import ads.interstitial.BillingManager;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import java.util.Map;

/**
 * Default subscription screen: every configured subscription is a choice with its name and price,
 * the configured one checked; subscribe buys the checked one.
 */
public class PremiumDefaultView extends PromoBase {
    public PremiumDefaultView(Activity activity, PromoListener listener) {
        super(activity, listener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.premium_default;
    }

    @Override
    public String getSourceType() {
        return "default";
    }

    @Override
    public void showOffer(final PromoConfig.TutorialPremiumConfigV2 config) {
        final Activity activity = getActivity();
        bindClose(findView(R.id.close));
        ((TextView) findView(R.id.description)).setMovementMethod(LinkMovementMethod.getInstance());

        final RadioGroup options = (RadioGroup) findView(R.id.options);
        final View subscribe = findView(R.id.subscribe);
        final View loader = findView(R.id.loader);
        // Nothing is bound to subscribe yet; it gets its click listener only when an option
        // becomes checked.
        subscribe.setEnabled(false);
        loader.setVisibility(View.VISIBLE);

        getParams().getPremiumManager().querySkuDetails(activity, config.subscriptions, new BillingManager.SkuDetailsCallback() {
            @Override
            public void onSkuDetails(SkuDetails[] details) {
                Map<String, String> names = PromoConfig.getSubscriptionNames(activity);
                for (int i = 0; i < details.length; i++) {
                    final String sku = details[i].getSku();
                    RadioButton option = new RadioButton(activity);
                    // RadioGroup keeps one option checked by view id, so each button made here
                    // needs a unique id.
                    option.setId(View.generateViewId());
                    String name = names.get(sku);
                    option.setText(activity.getString(R.string.premium_option, name != null ? name : sku, details[i].getPrice()));
                    options.addView(option);
                    // The listener is attached before setChecked below, so checking the configured
                    // SKU already binds subscribe to it; the match ignores case.
                    option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean checked) {
                            if (checked) {
                                subscribe.setOnClickListener(purchaseOf(config, sku));
                            }
                        }
                    });
                    option.setChecked(sku.equalsIgnoreCase(config.selected));
                }
                loader.setVisibility(View.GONE);
                // Enabled only if some option is checked at this point, which happens when a
                // returned SKU matches config.selected.
                subscribe.setEnabled(options.getCheckedRadioButtonId() != View.NO_ID);
            }

            @Override
            public void onError(String error) {
                showError(error);
            }
        });
        // Runs right after querySkuDetails returns, whether or not the details callback has fired
        // yet.
        onOfferShown();
    }
}
