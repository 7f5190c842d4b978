// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd (play-services-ads). A load
// answers per StubAdServer.fill; show runs the full-screen callbacks (shown, impression, dismissed)
// on the main thread; an ad shows once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.StubAdServer;

public class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    protected InterstitialAd() {
    }

    /**
     * Ignores the unit ID and request, which the SDK sends to its server.
     */
    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        StubAdServer.post(new Runnable() {
            @Override
            public void run() {
                if (StubAdServer.fill) {
                    loadCallback.onAdLoaded(new InterstitialAd());
                } else {
                    loadCallback.onAdFailedToLoad(StubAdServer.noFill());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        final FullScreenContentCallback cb = callback;
        final boolean again = shown;
        shown = true;
        StubAdServer.post(new Runnable() {
            @Override
            public void run() {
                if (cb == null) {
                    return;
                }
                if (again) {
                    cb.onAdFailedToShowFullScreenContent(StubAdServer.alreadyShown());
                    return;
                }
                // Fires in one pass with no screen, where the SDK waits for the user to dismiss
                // the ad.
                cb.onAdShowedFullScreenContent();
                cb.onAdImpression();
                cb.onAdDismissedFullScreenContent();
            }
        });
    }
}
