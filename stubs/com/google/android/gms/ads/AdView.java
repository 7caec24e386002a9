// Stand-in for Google Mobile Ads' AdView (play-services-ads is not served here): there is no ad
// server, so loadAd fills the view with a plain coloured placeholder of the ad size and reports
// onAdLoaded and onAdImpression on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private ResponseInfo responseInfo;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Placeholder ads earn nothing, so no paid event is ever reported. */
    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                float density = getResources().getDisplayMetrics().density;
                View placeholder = new View(getContext());
                placeholder.setBackgroundColor(Color.LTGRAY);
                removeAllViews();
                addView(placeholder, new LayoutParams(Math.round(adSize.getWidth() * density),
                        Math.round(adSize.getHeight() * density), Gravity.CENTER));
                responseInfo = new ResponseInfo();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                if (adListener != null) {
                    adListener.onAdImpression();
                }
            }
        });
    }

    /**
     * Empty here, as is resume, unlike the SDK, where they pause and resume the view's extra
     * processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
        adListener = null;
    }
}
