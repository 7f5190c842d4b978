/*
 * Counts rewarded-video views per local calendar day. The counter is kept as one encrypted
 * preference entry keyed "rewardedVideoViews", with PremiumRewardState.getStorageKey() as the
 * secret. getInstance loads or creates one cached instance, and both recordView and isLimitReached
 * reset the count when the stored day start is not today's local midnight. The daily limit comes
 * from PromoConfig.
 */
package com.evrevia.acr.database;

import android.content.Context;

import app.devices.PromoConfig;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Serializable is needed because EncryptedStorable.save writes this object with
 * ObjectOutputStream.
 */
public class RewardedVideoCounter extends PreferenceStorable implements Serializable {
    private static String rewardedVideoKey = "rewardedVideoViews";
    private static RewardedVideoCounter instance;

    /**
     * Local midnight in epoch milliseconds of the day views belongs to. The initial 0 never equals
     * today's value, so the first check always resets.
     */
    private long dayStart = 0;
    private long views = 0;

    RewardedVideoCounter() {

    }

    public long getViews() {
        return views;
    }

    public long getDayStart() {
        return dayStart;
    }

    public void persist(Context context) {
        saveToPrefs(context, rewardedVideoKey, PremiumRewardState.getStorageKey());
    }

    public void setViews(long views) {
        this.views = views;
    }

    public void setDayStart(long dayStart) {
        this.dayStart = dayStart;
    }

    /**
     * Resets to zero when the day changed, then adds one and saves. For example, a dayStart from
     * yesterday with views 3 leaves views 1 for today.
     */
    public static void recordView(Context context) {
        RewardedVideoCounter counter = getInstance(context);
        Calendar calendar = Calendar.getInstance();

        // Truncating to 00:00:00.000 in the default time zone gives the same value for every
        // moment of one local day, so day starts can be compared by equality.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long today = calendar.getTimeInMillis();

        if (counter.getDayStart() != today) {
            counter.setDayStart(today);
            counter.setViews(0);
        }

        counter.setViews(counter.getViews() + 1);
        counter.persist(context);
    }

    /**
     * A maximum of zero or less turns the limit off without loading the counter. Otherwise a new
     * day resets and saves the count first. With maxViews 3, views 3 gives true and views 2 gives
     * false.
     */
    public static boolean isLimitReached(Context context) {
        long maxViews = PromoConfig.getPremium4VideoAdsMaxViewsPerDay(context);

        if (maxViews <= 0) {
            return false;
        }

        RewardedVideoCounter counter = getInstance(context);
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long today = calendar.getTimeInMillis();

        if (counter.getDayStart() != today) {
            counter.setDayStart(today);
            counter.setViews(0);
            counter.persist(context);
        }

        return counter.getViews() >= maxViews;
    }

    /**
     * Synchronized so that concurrent first calls create one instance. A missing or unreadable
     * entry makes loading return null, and then a zero counter is created and saved at once. Later
     * calls return the cached object without rereading preferences.
     */
    public static synchronized RewardedVideoCounter getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        RewardedVideoCounter state = (RewardedVideoCounter) loadFromPrefs(context, rewardedVideoKey, PremiumRewardState.getStorageKey());

        if (state == null) {
            state = new RewardedVideoCounter();
            state.persist(context);
        }

        instance = state;
        return state;
    }
}
