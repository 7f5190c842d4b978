/*
 * Supplies the ad row layout and fills a reused or newly inflated NativeAdView with one ad's
 * assets.
 */
package nativeads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/** Fills an ad row: getLayoutId() is inflated (its root a NativeAdView), then bind is called. */
public interface NativeAdBinder {
    void bind(NativeAdView view, NativeAd ad);

    int getLayoutId();
}
