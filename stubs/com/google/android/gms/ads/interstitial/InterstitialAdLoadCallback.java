// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (play-services-ads is not served
// here): both methods are empty defaults, as in the SDK's AdLoadCallback.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
