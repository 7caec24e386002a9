// Stand-in for Google Mobile Ads' MobileAds (play-services-ads is not served here): initialize
// reports completion on the main looper, as the SDK does; the request configuration is logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        Log.i(TAG, "initialize (stand-in: no ad server, placeholder ads)");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitializationComplete(new InitializationStatus() {
                    });
                }
            });
        }
    }

    /**
     * This only logs. The SDK applies this configuration to later ad requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.i(TAG, "setRequestConfiguration " + configuration);
    }
}
