// Stand-in for play-services-ads' internal parcelable com.google.android.gms.ads.internal.offline.buffering.zza
// (three string fields), which the fragment offline.OfflineBufferCreator builds.
package com.google.android.gms.ads.internal.offline.buffering;

public final class zza {
    public final String first;
    public final String second;
    public final String third;

    public zza(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
