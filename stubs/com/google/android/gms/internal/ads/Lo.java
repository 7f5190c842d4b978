// Stand-in for the play-services-ads internal loader (obfuscated name "Lo") behind
// RewardedInterstitialAd.load, as the fragment app.ads.RewardedAdLoadTask calls it. Answers on the
// main thread per StubAdServer.fill.
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StubAdServer;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

public final class Lo {
    public Lo(Context context, String adUnitId) {
    }

    public void d(AdRequest requestData, final RewardedInterstitialAdLoadCallback callback) {
        StubAdServer.post(new Runnable() {
            @Override
            public void run() {
                if (StubAdServer.fill) {
                    callback.onAdLoaded(new RewardedInterstitialAd() {
                    });
                } else {
                    callback.onAdFailedToLoad(StubAdServer.noFill());
                }
            }
        });
    }
}
