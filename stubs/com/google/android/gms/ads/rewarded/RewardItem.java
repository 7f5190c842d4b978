// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (play-services-ads); no caller reads
// a member.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
