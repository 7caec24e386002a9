// Part of the stand-in for Google Mobile Ads (play-services-ads is not served here): what the
// InterstitialAd and RewardedAd stand-ins share. There is no ad server, so show reports the ad
// shown, then (for a rewarded ad) the reward earned, then dismissed, each posted on the main
// looper. A second show fails, as in the SDK.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAdStandIn {

    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown = false;

    protected FullScreenAdStandIn(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /** Placeholder ads earn nothing, so no paid event is ever reported. */
    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    /** Plays the ad; reward, when given, runs between shown and dismissed. */
    protected void present(final Runnable reward) {
        final boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (again) {
                    if (callback != null) {
                        callback.onAdFailedToShowFullScreenContent(
                                new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
                    }
                    return;
                }
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdImpression();
                }
                if (reward != null) {
                    reward.run();
                }
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
