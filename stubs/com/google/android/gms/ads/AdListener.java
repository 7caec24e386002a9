// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served here): banner
// events; every method is an empty default, as in the SDK.
package com.google.android.gms.ads;

/**
 * The SDK's AdListener also has onAdClicked, which this stub lacks.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
