// Stand-in (not a library class): the ad network behind the Google Mobile Ads stand-ins in this
// package. There is no ad server here: every load answers "no fill" unless a test sets fill.
// Test hook: StubAdServer.fill = true makes loads succeed (tests only).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class StubAdServer {
    /** Whether ad loads succeed. Only tests set it. */
    public static volatile boolean fill = false;

    private StubAdServer() {
    }

    /** Answers on the main thread, as the SDK does. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN);
    }

    public static AdError alreadyShown() {
        return new AdError(1, "The ad has already been shown.", MobileAds.ERROR_DOMAIN);
    }
}
