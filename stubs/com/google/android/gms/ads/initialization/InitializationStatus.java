// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (play-services-ads);
// no caller reads a member.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
