// Stand-in for Google Mobile Ads' RewardItem (play-services-ads is not served here): the reward
// type and amount a rewarded ad grants.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

    int getAmount();

    String getType();
}
