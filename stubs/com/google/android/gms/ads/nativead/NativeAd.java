// Stand-in for com.google.android.gms.ads.nativead.NativeAd (play-services-ads). StubNativeAd (not a
// library class) is the creative the stand-in AdLoader delivers.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Image getIcon();

    public abstract void destroy();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static final class StubNativeAd extends NativeAd {
        public String getHeadline() {
            return "Test ad";
        }

        public String getBody() {
            return "Stand-in ad served without an ad network.";
        }

        public String getCallToAction() {
            return "Open";
        }

        public Image getIcon() {
            return null;
        }

        public void destroy() {
        }
    }
}
