/*
 * Base for subscription-offer presenters. A subclass supplies the layout, fills it in showOffer,
 * and wires its buttons through bindClose and purchaseOf. Every exit and every host service goes
 * through the PromoListener given at construction. onOfferShown does the shared bookkeeping once
 * the offer is visible, and formatPrice turns billing period codes into localized text.
 */
package app.premium;

import app.devices.AnalyticsTracker;
import app.devices.PromoConfig;
import app.devices.R;
import ads.interstitial.BillingManager;

import android.app.Activity;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;

import com.evrevia.acr.database.PremiumPromo;
import com.evrevia.acr.database.PrefStore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Presenter of the subscription screen: the host activity sets getLayoutId() as its content and
 * calls showOffer. The presenter leaves through its listener: close() without a purchase,
 * complete() after one, showError() on a failure.
 */
public abstract class PromoBase {

    /** The host screen. */
    public interface PromoListener {
        String getSourceName();

        View findViewById(int id);

        void showDialogThenComplete();

        void complete();

        /** An empty error (a cancelled purchase) shows nothing and leaves nothing. */
        void showErrorThenComplete(String error);

        int getMode();

        PrefStore getDatabase();

        BillingManager getPremiumManager();
    }

    /**
     * Must match the whole string: one count and one unit letter. Compound periods such as P1W2D
     * do not match.
     */
    private static final Pattern PERIOD = Pattern.compile("P(\\d+)([DWMY])");

    private final Activity activity;
    private final PromoListener listener;

    public PromoBase(Activity activity, PromoListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public abstract int getLayoutId();

    public abstract void showOffer(PromoConfig.TutorialPremiumConfigV2 config);

    /** Screen variant reported with the analytics events, e.g. "type3". */
    public abstract String getSourceType();

    public Activity getActivity() {
        return activity;
    }

    /** Billing, prefs, mode and source of this screen. */
    public PromoListener getParams() {
        return listener;
    }

    public View findView(int id) {
        return listener.findViewById(id);
    }

    /** Leaves the screen without a purchase. */
    public void close() {
        listener.complete();
    }

    /** Leaves after a purchase, once the confirmation is dismissed. */
    public void complete() {
        listener.showDialogThenComplete();
    }

    public void showError(String error) {
        listener.showErrorThenComplete(error);
    }

    /**
     * Formats a period of a product listing (ISO 8601, e.g. a free trial "P1W") for display:
     * "1 week". Anything else is returned unchanged.
     */
    public String formatPrice(String period) {
        // Null is matched as an empty string, which fails, so null is returned.
        Matcher m = PERIOD.matcher(period == null ? "" : period);
        if (!m.matches()) {
            return period;
        }
        // For P3M the count is 3 and the unit is M, so the months plural is chosen.
        int count = Integer.parseInt(m.group(1));
        int plural;
        switch (m.group(2)) {
            case "D":
                plural = R.plurals.period_days;
                break;
            case "W":
                plural = R.plurals.period_weeks;
                break;
            case "M":
                plural = R.plurals.period_months;
                break;
            // Only Y reaches here, since the pattern admits just D, W, M and Y.
            default:
                plural = R.plurals.period_years;
        }
        // count is passed twice: once to pick the plural form and once as the format argument.
        return activity.getResources().getQuantityString(plural, count, count);
    }

    /** Close button of the new presenters: the decline is reported, then the screen is left. */
    protected void bindClose(View closeButton) {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decline is reported before close(), which hands control back to the host.
                AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.PremiumSubDeclined, getSourceType(), listener.getSourceName(), null);
                close();
            }
        });
    }

    /**
     * Bookkeeping of a shown offer, as in PremiumSubscriptionView: the event, the promo marked
     * shown (modes 2 and 4) and the promo notification removed (mode 4).
     */
    protected void onOfferShown() {
        int mode = listener.getMode();
        AnalyticsTracker.trackEventWithItem(AnalyticsTracker.EventType.PremiumSubShown, getSourceType(), listener.getSourceName(), null);
        // Modes other than 2 and 4 only record the event.
        if (mode == 2 || mode == 4) {
            PremiumPromo.markPromoShown(listener.getDatabase());
        }
        if (mode == 4) {
            NotificationManagerCompat.from(activity).cancel(56767);
        }
    }

    /** Subscribe handler for one product: the shared purchase flow of PurchaseClickListener. */
    protected View.OnClickListener purchaseOf(PromoConfig.TutorialPremiumConfigV2 config, String sku) {
        // Each button gets its own config, holding type and subscriptions with sku as the chosen
        // product.
        PromoConfig.TutorialPremiumConfigV2 chosen = new PromoConfig.TutorialPremiumConfigV2(config.type, config.subscriptions, sku);
        // Source, billing manager and mode are read from the host now, when the handler is built,
        // not at click time.
        return new PurchaseClickListener(this, listener.getSourceName(), chosen, listener.getPremiumManager(), activity, listener.getMode());
    }
}
