// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (play-services-ads). A load answers
// per StubAdServer.fill; show plays the ad to its end on the main thread: shown, impression, the
// reward (one "reward"), dismissed. An ad shows once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StubAdServer;

public class RewardedAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    protected RewardedAd() {
    }

    /**
     * context, adUnitId and request are ignored, while the real load sends the request to the ad
     * service.
     */
    public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback loadCallback) {
        StubAdServer.post(new Runnable() {
            @Override
            public void run() {
                if (StubAdServer.fill) {
                    loadCallback.onAdLoaded(new RewardedAd());
                } else {
                    loadCallback.onAdFailedToLoad(StubAdServer.noFill());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Nothing is drawn and activity is ignored, while the real ad opens full screen and stays
     * until the user closes it.
     */
    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        final FullScreenContentCallback cb = callback;
        final boolean again = shown;
        shown = true;
        StubAdServer.post(new Runnable() {
            @Override
            public void run() {
                if (again) {
                    if (cb != null) {
                        cb.onAdFailedToShowFullScreenContent(StubAdServer.alreadyShown());
                    }
                    return;
                }
                if (cb != null) {
                    cb.onAdShowedFullScreenContent();
                    cb.onAdImpression();
                }
                if (rewardListener != null) {
                    rewardListener.onUserEarnedReward(new RewardItem() {
                    });
                }
                if (cb != null) {
                    cb.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
