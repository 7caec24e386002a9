/*
 * Builds a standard-size banner view for the activity and passes it to the inherited load, which
 * puts it in the container and requests an ad. The unit id comes from Prefs unless test mode is
 * on.
 */
package ads;

import android.app.Activity;
import android.view.ViewGroup;

import app.util.Prefs;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A fixed-size banner on the simple banner ad unit. Test mode uses the ad network's sample banner
 * unit.
 */
class SimpleBannerAd extends AdViewHolder {

    private final Activity activity;
    private final boolean testMode;

    SimpleBannerAd(final Activity activity, final boolean testMode) {
        this.activity = activity;
        this.testMode = testMode;
    }

    void show(final ViewGroup banner, final AdListener listener) {
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        // The preference is read on each show, so a changed unit id takes effect on the next
        // banner.
        adView.setAdUnitId(testMode ? "ca-app-pub-3940256099942544/6300978111"
                : Prefs.getInstance(activity).getString("adMobSimpleBannerAdUnitId", "YOUR_ADMOB_SIMPLE_BANNER_AD_UNIT_ID"));
        load(banner, listener, new AdRequest.Builder().build());
    }
}
