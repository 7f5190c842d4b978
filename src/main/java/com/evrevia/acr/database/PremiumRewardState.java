/*
 * Keeps a time-limited premium reward trial as start and end times in milliseconds, tied to a
 * device ID and persisted through PreferenceStorable. getInstance loads it once per process and
 * caches it. It creates a fresh record, or clears the times when the stored device ID differs from
 * the current one. startTrial starts or extends the window in memory only, save2 persists it, and
 * touchIfActive moves startTime to now on active checks. Since isTrialActive needs now ≥
 * startTime, a clock set back before the last touch ends the trial.
 */
package com.evrevia.acr.database;

import android.content.Context;
import android.util.Base64;

import app.devices.PromoConfig;
import app.helpers.DeviceUtils;

import java.io.Serializable;

public class PremiumRewardState extends PreferenceStorable implements Serializable {

    /**
     * Builds the second key passed to loadFromPrefs and saveToPrefs from six fragments. Fragments
     * at indexes 2 and 5 are Base64-decoded, and those at odd indexes are reversed (index 5 after
     * decoding). The joined text is then Base64-decoded once more. The key is rebuilt on every
     * call.
     */
    static String getStorageKey() {
        final String[] parts = {"XGR0", "qpzZ", "SVZCVw==", "5AUO", "JTRr", "PT1RVQ=="};

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part;
            switch (i) {
                case 0:
                    part = parts[0];
                    break;
                case 1:
                    part = parts[1];
                    break;
                case 2:
                    part = parts[2];
                    break;
                case 3:
                    part = parts[3];
                    break;
                case 4:
                    part = parts[4];
                    break;
                case 5:
                    part = parts[5];
                    break;
                default:
                    part = null;
            }
            if (i % 3 == 2)
                part = new String(Base64.decode(part, Base64.DEFAULT));
            if (i % 2 == 1)
                part = new StringBuilder(part).reverse().toString();
            sb.append(part);
        }
        final String key = new String(Base64.decode(sb.toString(), Base64.DEFAULT));
        return key;
    }

    private static String storageKey = "premiumRewardState";
    private static PremiumRewardState instance;

    PremiumRewardState() {
    }

    /**
     * Once cached, later calls return the same object without checking the device ID again.
     */
    public static synchronized PremiumRewardState getInstance(Context context) {
        PremiumRewardState state;
        if (instance != null)
            return instance;

        state = (PremiumRewardState) PreferenceStorable
                .loadFromPrefs(context, storageKey, PremiumRewardState.getStorageKey());

        boolean needSave = false;
        final String deviceId = DeviceUtils.getDeviceId(context);
        if (state == null) {
            state = new PremiumRewardState();
            state.setDeviceId(deviceId);
            needSave = true;
        } else if (!deviceId.equals(state.getDeviceId())) {
            state.setDeviceId(deviceId);
            state.startTime = 0;
            state.endTime = 0;
            needSave = true;
        }

        if (needSave)
            state.save2(context);
        instance = state;
        return state;
    }


    private long startTime = 0;
    private long endTime = 0;
    private String deviceId = "";

    private boolean isTrialActive() {
        final long currentTime = System.currentTimeMillis();
        return startTime > 0 && endTime > 0 && currentTime >= startTime && currentTime <= endTime;
    }

    /**
     * Kept in memory only and 0 at process start, so the first active check in a process always
     * saves.
     */
    private static long lastSyncTime;

    public static boolean touchIfActive(Context context) {
        final PremiumRewardState state = getInstance(context);
        final long currentTime = System.currentTimeMillis();
        if (state.isTrialActive()) {
            // Saves at most once per 5 s; a lastSyncTime later than now, as after the clock moves
            // back, also forces a save.
            if (lastSyncTime > currentTime || currentTime - lastSyncTime > 5000) {
                state.setStartTime(currentTime);
                state.saveToPrefs(context, storageKey, PremiumRewardState.getStorageKey());
                lastSyncTime = currentTime;
            }
            return true;
        }
        return false;
    }

    public void startTrial(Context context) {
        final long rewardTrialLengthMs = PromoConfig.getPremium4VideoAdsDaysCount(context) * 24L * 3600 * 1000;
        final long currentTime = System.currentTimeMillis();
        // startTime is set first, so the check below reduces to endTime being nonzero and not yet
        // passed.
        startTime = currentTime;
        if (isTrialActive()) {
            // An active trial is extended from its current end. With 3 reward days and 1 day left,
            // the end moves to 4 days from now; an ended or unstarted trial gets now plus 3 days.
            // Nothing is saved here.
            endTime += rewardTrialLengthMs;
        } else {
            endTime = currentTime + rewardTrialLengthMs;
        }
    }

    public boolean isNotStarted() {
        return endTime == 0;
    }

    /** True when no reward trial is running (never started, or ended). */
    public boolean isCompleted() {
        return !isTrialActive();
    }

    /** Remaining days of the reward trial, 0 when none is running. */
    public long getRemaining() {
        if (!isTrialActive()) return 0;
        final long currentTime = System.currentTimeMillis();
        // Partial days round up: 1.5 days left gives 1 + 1 = 2, and 2 hours left gives 0 + 1 = 1.
        return (endTime - currentTime) / (24 * 3600 * 1000) + 1;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void save2(Context context) {
        this.saveToPrefs(context, storageKey, PremiumRewardState.getStorageKey());
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
