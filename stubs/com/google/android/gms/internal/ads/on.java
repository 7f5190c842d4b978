// Stand-in for the play-services-ads internal exception reporter (obfuscated name "on"), as the
// fragment app.ads.RewardedAdLoadTask calls it: c(context) gives the reporter, b(e, label) logs.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public final class on {
    private static final on INSTANCE = new on();

    public static on c(Context context) {
        return INSTANCE;
    }

    public void b(Throwable e, String label) {
        Log.w("Ads", label, e);
    }
}
