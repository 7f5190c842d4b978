/*
 * Holds the arguments for one rewarded interstitial ad load and performs the load when run, so it
 * can be posted to any thread or executor as a Runnable. run builds Lo from the context and ad
 * unit id, then calls d with the request's data and the callback. An IllegalStateException from
 * that call is caught and handed, with the label "RewardedInterstitialAd.load", to on.c(context).b
 * instead of being rethrown.
 */
package app.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import android.content.Context;

import com.google.android.gms.internal.ads.Lo;
import com.google.android.gms.internal.ads.on;

public final class RewardedAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest adRequest;
    public final RewardedInterstitialAdLoadCallback callback;

    public RewardedAdLoadTask(Context context, String adUnitId, AdRequest adRequest, RewardedInterstitialAdLoadCallback rewardedAdLoadCallback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.callback = rewardedAdLoadCallback;
    }

    @Override
    public final void run() {
        try {
            new Lo(context, adUnitId).d(adRequest.getRequestData(), callback);
        } catch (IllegalStateException e) {
            on.c(context).b(e, "RewardedInterstitialAd.load");
        }
    }
}
