// Stand-in for Google Mobile Ads' RewardedAdLoadCallback (play-services-ads is not served here):
// both methods are empty defaults, as in the SDK's AdLoadCallback.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
