// Stand-in for Google Mobile Ads' FullScreenContentCallback (play-services-ads is not served
// here): full-screen ad events; every method is an empty default, as in the SDK.
package com.google.android.gms.ads;

/**
 * The SDK's callback also has onAdClicked, which this stub lacks.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
