/*
 * Receives a successful consent info request started by GoogleConsentManager.gatherConsent and
 * asks the platform to load and show the consent form if one is required, keeping the manager,
 * activity and callback for the dismissal listener.
 */
package ads;

import android.app.Activity;

import app.util.Utility;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

class ConsentInfoCallback implements ConsentInformation.OnConsentInfoUpdateSuccessListener {

    final GoogleConsentManager manager;
    final Activity activity;
    final GoogleConsentManager.ConsentResultCallback callback;

    ConsentInfoCallback(GoogleConsentManager manager, Activity activity, GoogleConsentManager.ConsentResultCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        Utility.logDebug("GoogleMobileAdsConsentManager", "onConsentInfoUpdateSuccess");
        // If either is null, the flow ends here and the caller's callback is never invoked.
        if (activity != null && callback != null) {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentFormDismissListener(this));
        }
    }
}
