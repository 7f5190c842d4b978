/*
 * Lets the ad list reject a loaded native ad before it is placed.
 */
package nativeads;

import com.google.android.gms.ads.nativead.NativeAd;

/** Decides whether a loaded native ad may be shown in the list. */
public interface AdFilter {
    boolean isSuitable(NativeAd ad);
}
