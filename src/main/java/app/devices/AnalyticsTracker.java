/*
 * Turns each app event into one info line in the Android log, with the source, screen variant,
 * product or purchase JSON added as text. Nothing is sent or stored, and the class offers only
 * static methods.
 */
package app.devices;

import android.util.Log;

/**
 * App events. No analytics service is connected, so each event goes to the log under tag
 * "Analytics".
 */
public final class AnalyticsTracker {
    private static final String TAG = "Analytics";

    public enum EventType {
        ShowRecordsList,
        InstallReferrerGot,
        PremiumSubShown, PremiumSubApproved, PremiumSubDeclined, PremiumSubPurchased,
        OfferSubShown, OfferSubApproved, OfferSubDeclined, OfferSubPurchased,
        Offer4ReviewShown, Offer4ReviewLeaveReview, Offer4ReviewGetBonus, Offer4ReviewThankYou
    }

    /**
     * Private, so the class is never instantiated.
     */
    private AnalyticsTracker() {
    }

    public static void trackEvent(EventType event) {
        Log.i(TAG, event.name());
    }

    public static void trackEventWithSource(EventType event, String source) {
        Log.i(TAG, event.name() + " source=" + source);
    }

    /** sourceType: the screen variant; sourceName: where it was opened from; item: the product. */
    public static void trackEventWithItem(EventType event, String sourceType, String sourceName, String item) {
        // Null arguments print as "null" through string concatenation, so no check is needed; e.g.
        // PremiumSubShown, "type2", "tutorial", "premium_sub_1y" logs "PremiumSubShown type=type2
        // source=tutorial item=premium_sub_1y".
        Log.i(TAG, event.name() + " type=" + sourceType + " source=" + sourceName + " item=" + item);
    }

    /** json: the purchase's original JSON. */
    public static void trackPurchase(String json) {
        Log.i(TAG, "Purchase " + json);
    }
}
