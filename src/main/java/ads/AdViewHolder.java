package ads;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * An ad view placed in a container, paused, resumed and destroyed with its screen.
 */
abstract class AdViewHolder {

    protected AdView adView = null;

    /**
     * Replaces the container's views with the ad view and loads it.
     */
    protected void load(final ViewGroup container, final AdListener listener, final AdRequest adRequest) {
        // adView must be set before this runs. The listener goes on before loadAd so it receives
        // that load's events.
        adView.setAdListener(listener);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(adRequest);
    }

    void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    void destroy() {
        if (adView != null) {
            adView.destroy();
            // Cleared so later pause, resume or destroy calls do nothing until show builds a new
            // ad view.
            adView = null;
        }
    }
}
