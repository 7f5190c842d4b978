/*
 * Answers every config question of the app with fixed values: tutorial links, subscription screen
 * setup and product names, premium-for-video limits, review and promo timing, ad settings, rating
 * prompt intervals and recording defaults. Only getTutorialPremiumConfigV2 and getInitialPresets
 * read overrides, through stored. Every getter takes a Context, most ignore it, and each call
 * builds new objects, so a caller may keep or change what it gets. The small value classes are
 * immutable holders filled by these getters, and PremiumPromoConfig alone has logic, picking a
 * step by the time since first launch.
 */
package app.devices;

import android.content.Context;

import com.evrevia.acr.database.PrefStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's remote-config values. No config service is connected, so the defaults below are the
 * config: runWhenReady runs at once and every getter answers its default, except where a value is
 * stored in the prefs "promoConfig" (see stored).
 */
public final class PromoConfig {

    private PromoConfig() {
    }

    /** Config values stored as a config fetch would leave them; a key not stored keeps its default. */
    private static PrefStore stored(Context context) {
        // A fresh PrefStore on each call; nothing in this class writes to it, so the getters only
        // read it.
        return new PrefStore(context, "promoConfig");
    }

    /** Runs the action once the config is loaded; the defaults are always loaded. */
    public static void runWhenReady(Context context, Runnable action) {
        // The action runs synchronously on the caller's thread before this returns, so code after
        // the call can rely on it having run.
        action.run();
    }

    // ---- tutorial ----

    /** Argument: the language code, e.g. "en". */
    public static String getHelperInstallUrlFormat(Context context) {
        // Callers fill the single %s with String.format, so exactly one argument is expected.
        return "https://play.google.com/store/apps/details?id=com.evrevia.acr.helper&hl=%s";
    }

    public static String getHelperInstructionsUrlFormat(Context context) {
        // Same one-argument format as getHelperInstallUrlFormat.
        return "https://promo.example/helper/instructions?lang=%s";
    }

    public static boolean isWifiCallingAskInTutorial(Context context) {
        return true;
    }

    // ---- subscriptions ----

    public static class TutorialPremiumConfigV2 {
        /** Presenter: "type1a", "type2", "type3" or "default". */
        public final String type;
        /**
         * Product ids in the order they appear in the stored comma-separated text.
         */
        public final String[] subscriptions;
        /**
         * Nothing here checks that the preselected product is one of subscriptions.
         */
        public final String selected;

        public TutorialPremiumConfigV2(String type, String[] subscriptions, String selected) {
            this.type = type;
            this.subscriptions = subscriptions;
            this.selected = selected;
        }
    }

    /** Fade-in of the close button of the subscription screen, in ms. */
    public static class TutorialPremiumCloseConfig {
        /**
         * Wait before the fade starts and length of the fade; the defaults 2000 and 500 make the
         * button fully shown 2500 ms after the delay starts counting.
         */
        public final long delay;
        public final long duration;

        TutorialPremiumCloseConfig(long delay, long duration) {
            this.delay = delay;
            this.duration = duration;
        }
    }

    /** Time-limited offer: product offered, product whose price is shown crossed out, length in s. */
    public static class OfferPromoConfig {
        public final String offer;
        public final String compared;
        /**
         * In seconds.
         */
        public final long duration;

        OfferPromoConfig(String offer, String compared, long duration) {
            this.offer = offer;
            this.compared = compared;
            this.duration = duration;
        }
    }

    /** Stored keys: tutorialPremiumType, tutorialPremiumSubscriptions (comma-separated), tutorialPremiumSelected. */
    public static TutorialPremiumConfigV2 getTutorialPremiumConfigV2(Context context) {
        PrefStore config = stored(context);
        // split(",") keeps the stored order and does not trim, so "a, b" yields " b" with a
        // leading space; an empty stored string yields one empty id, not an empty array.
        return new TutorialPremiumConfigV2(config.getString("tutorialPremiumType", "default"),
                config.getString("tutorialPremiumSubscriptions", "premium_sub_1m,premium_sub_1y").split(","),
                config.getString("tutorialPremiumSelected", "premium_sub_1y"));
    }

    public static TutorialPremiumCloseConfig getTutorialPremiumCloseConfig(Context context) {
        return new TutorialPremiumCloseConfig(2000, 500);
    }

    public static OfferPromoConfig getOfferPromoConfig(Context context) {
        // Offers the one-year offer product against the regular one-year price for 24 * 3600 =
        // 86400 s, one day.
        return new OfferPromoConfig("premium_sub_1y_offer", "premium_sub_1y", 24 * 3600);
    }

    /** Product id mapped to its display name; only these products count as premium. */
    public static Map<String, String> getSubscriptionNames(Context context) {
        // LinkedHashMap keeps the insertion order below, so iteration gives 1 month, 1 year,
        // offer, 6 months; a new map per call, so changing it affects nothing here.
        Map<String, String> names = new LinkedHashMap<>();
        names.put("premium_sub_1m", "Premium (1 month)");
        names.put("premium_sub_1y", "Premium (1 year)");
        names.put("premium_sub_1y_offer", "Premium (1 year, offer)");
        names.put("premium_sub_7b_6m", "Premium (6 months)");
        return names;
    }

    // ---- premium for a video ----

    public static boolean isPremium4VideoAdsMopubEnabled(Context context) {
        return true;
    }

    public static long getPremium4VideoAdsDaysCount(Context context) {
        return 3;
    }

    /** 0 or less means no limit. */
    public static long getPremium4VideoAdsMaxViewsPerDay(Context context) {
        // Default limit of 5 views per day; a value of 0 or less would lift it.
        return 5;
    }

    // ---- offer for a review ----

    public static class OfferForReviewConfig {
        /**
         * Install age window in days (3 to 10 by default) and hours before the first showing (24
         * by default).
         */
        public final long daysSinceInstallationMin;
        public final long daysSinceInstallationMax;
        public final long initialDelayHours;

        OfferForReviewConfig(long daysSinceInstallationMin, long daysSinceInstallationMax, long initialDelayHours) {
            this.daysSinceInstallationMin = daysSinceInstallationMin;
            this.daysSinceInstallationMax = daysSinceInstallationMax;
            this.initialDelayHours = initialDelayHours;
        }
    }

    public static OfferForReviewConfig getOfferForReviewConfig(Context context) {
        return new OfferForReviewConfig(3, 10, 24);
    }

    public static long getOfferForReviewRepeatHours(Context context) {
        // Hours between repeat showings; 48 by default, two days.
        return 48;
    }

    // ---- premium promo push ----

    public static class PremiumPromoConfig {
        /** Hours after first launch past which nothing is offered. */
        public final long lifeHoursEnd;
        /** Least hours between two showings. */
        public final long timeoutHours;
        /**
         * Step tables for pushes and in-app promos; each must be non-empty and sorted by
         * lifeHoursFrom, as repeatFor relies on both.
         */
        private final PromoRepeat[] pushRepeats;
        private final PromoRepeat[] promoRepeats;

        PremiumPromoConfig(long lifeHoursEnd, long timeoutHours, PromoRepeat[] pushRepeats, PromoRepeat[] promoRepeats) {
            this.lifeHoursEnd = lifeHoursEnd;
            this.timeoutHours = timeoutHours;
            this.pushRepeats = pushRepeats;
            this.promoRepeats = promoRepeats;
        }

        /** Step for a push, chosen by the time since first launch. */
        public PromoRepeat getPushRepeatFor(long lifeMs) {
            return repeatFor(pushRepeats, lifeMs);
        }

        /** Step for an in-app promo, chosen by the time since first launch. */
        public PromoRepeat getPromoRepeatFor(long lifeMs) {
            return repeatFor(promoRepeats, lifeMs);
        }

        /** The last step that has begun; steps are sorted by lifeHoursFrom, the first from 0. */
        private static PromoRepeat repeatFor(PromoRepeat[] repeats, long lifeMs) {
            // Starts from the first step so a lifeMs below every start (a first step from above 0,
            // or a negative lifeMs) still gets a step; an empty array throws
            // ArrayIndexOutOfBoundsException here.
            PromoRepeat found = repeats[0];
            // Scans all steps and keeps the last whose start has passed; e.g. lifeMs of 100 h
            // against push steps from 0 and 72 h: 100 * 3600000 >= 72 * 3600000, so the second
            // step wins with lifeHoursAfter 48 and offer true.
            for (PromoRepeat repeat : repeats) {
                // Multiplying by 3600000 ms per hour turns the step start into ms so it compares
                // with lifeMs.
                if (lifeMs >= repeat.lifeHoursFrom * 3600000L) {
                    found = repeat;
                }
            }
            return found;
        }

        public static class PromoRepeat {
            /**
             * Package-private; repeatFor compares it, in hours, against the time since first
             * launch.
             */
            final long lifeHoursFrom;
            /** Hours to wait before showing. */
            public final long lifeHoursAfter;
            /** Whether the time-limited offer follows. */
            public final boolean offer;

            PromoRepeat(long lifeHoursFrom, long lifeHoursAfter, boolean offer) {
                this.lifeHoursFrom = lifeHoursFrom;
                this.lifeHoursAfter = lifeHoursAfter;
                this.offer = offer;
            }
        }
    }

    public static PremiumPromoConfig getPremiumPromoConfig(Context context) {
        // lifeHoursEnd 30 * 24 = 720 h (30 days), at least 24 h between showings; pushes wait 24 h
        // without offer for the first 72 h and 48 h with the offer after that; in-app promos wait
        // 48 h for the first 7 * 24 = 168 h and 72 h with the offer after that.
        return new PremiumPromoConfig(30 * 24, 24,
                new PremiumPromoConfig.PromoRepeat[] {
                        new PremiumPromoConfig.PromoRepeat(0, 24, false),
                        new PremiumPromoConfig.PromoRepeat(72, 48, true)},
                new PremiumPromoConfig.PromoRepeat[] {
                        new PremiumPromoConfig.PromoRepeat(0, 48, false),
                        new PremiumPromoConfig.PromoRepeat(7 * 24, 72, true)});
    }

    // ---- ads ----

    public static class InterstitialAdsConfig {
        /**
         * Kept private behind isInterstitialAdAllowed while the other fields are public.
         */
        private final boolean allowed;
        public final long lifeHoursBegin;
        public final long repeatHours;
        public final long onResumeMaxDelaySeconds;

        InterstitialAdsConfig(boolean allowed, long lifeHoursBegin, long repeatHours, long onResumeMaxDelaySeconds) {
            this.allowed = allowed;
            this.lifeHoursBegin = lifeHoursBegin;
            this.repeatHours = repeatHours;
            this.onResumeMaxDelaySeconds = onResumeMaxDelaySeconds;
        }

        public boolean isInterstitialAdAllowed() {
            return allowed;
        }
    }

    public static InterstitialAdsConfig getInterstitialAdsConfig(Context context) {
        // Defaults: allowed, lifeHoursBegin 24, repeatHours 12, onResumeMaxDelaySeconds 5.
        return new InterstitialAdsConfig(true, 24, 12, 5);
    }

    public static boolean isNativeAdsMopubEnabled(Context context) {
        return true;
    }

    /** Ad unit of the native ads in the recordings list. */
    public static String getNativeAdsPlacement2(Context context) {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    // ---- rating prompt ----

    public static long getAppRaterFirstRunMinutes(Context context) {
        // 24 * 60 = 1440 minutes, one day.
        return 24 * 60;
    }

    public static long getAppRaterRepeatMinutes(Context context) {
        // 3 * 24 * 60 = 4320 minutes, three days.
        return 3 * 24 * 60;
    }

    public static boolean isModernAppRaterEnabled(Context context) {
        return true;
    }

    // ---- recording ----

    public static boolean isReportFailedRecords(Context context) {
        return true;
    }

    public static boolean defaultMaximizeInCallVolume(Context context) {
        return false;
    }

    /**
     * Audio presets, one line per name: name::"p":{"s":..,"f":..},"v":{..} (see ConfigLoader).
     * None by default (stored key "initialPresets"), so every name gets the empty preset.
     */
    public static String getInitialPresets(Context context) {
        // A stored value replaces the whole preset text, not single presets.
        return stored(context).getString("initialPresets", "");
    }
}
