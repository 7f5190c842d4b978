// Stand-in for com.google.android.gms.ads.AdLoader (play-services-ads): native ad loads. Each
// loadAd answers on the main thread with a stand-in ad when StubAdServer.fill is set, else "no fill".
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    AdLoader(Builder builder) {
        this.nativeListener = builder.nativeListener;
        this.adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        StubAdServer.post(new Runnable() {
            @Override
            public void run() {
                if (StubAdServer.fill) {
                    if (nativeListener != null) {
                        nativeListener.onNativeAdLoaded(new NativeAd.StubNativeAd());
                    }
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(StubAdServer.noFill());
                }
            }
        });
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        /**
         * Drops the context and ad unit ID; the SDK loads ads for the unit given here.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
