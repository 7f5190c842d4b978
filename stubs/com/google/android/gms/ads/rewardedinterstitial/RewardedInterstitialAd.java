// Stand-in for com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
// (play-services-ads); the app only names the type (in its load callback).
package com.google.android.gms.ads.rewardedinterstitial;

public class RewardedInterstitialAd {
    protected RewardedInterstitialAd() {
    }
}
