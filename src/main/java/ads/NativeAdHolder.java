package ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.util.Utility;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The side native ad slot: an ad view as tall as the slot, laid out right to left when asked.
 */
class NativeAdHolder extends AdViewHolder {

    private final Activity activity;
    private final boolean rtl;
    private final AdRequest adRequest;

    NativeAdHolder(final Activity activity, final boolean rtl, final AdRequest adRequest) {
        this.activity = activity;
        this.rtl = rtl;
        this.adRequest = adRequest;
    }

    /**
     * Replaces the container's views with the ad and loads it. size is the slot height in pixels.
     */
    void show(final ViewGroup container, final String adUnitId, final int size, final AdListener listener) {
        adView = new AdView(activity);
        // Set either way, so the ad's direction follows rtl rather than the direction it would
        // inherit from the container.
        adView.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Width stays the standard banner width. Only the height follows the slot, converted by
        // Utility.percentOfhdpi.
        adView.setAdSize(new AdSize(AdSize.BANNER.getWidth(), Utility.percentOfhdpi(activity, size)));
        adView.setAdUnitId(adUnitId);
        // Each call builds a new AdView and replaces whatever the container held.
        load(container, listener, adRequest);
    }
}
