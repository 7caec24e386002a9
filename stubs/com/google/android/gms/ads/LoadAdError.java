// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads is not served here): the error a
// failed load reports. The stand-in's ads always load, so it is only a type here.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    /**
     * Drops cause and responseInfo, which the SDK keeps for getCause and getResponseInfo.
     */
    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
    }
}
