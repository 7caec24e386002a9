/*
 * Turns the end of the consent form shown after a successful consent info update into one
 * limited-ads verdict for the caller's callback, reading the activity, callback and manager from
 * the ConsentInfoCallback that created it. Only a dismissal without error and with status
 * NOT_REQUIRED or OBTAINED counts as full ads; that case also stores the status and stamps the
 * dismissal time on the manager.
 */
package ads;

import app.util.Utility;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import java.util.Date;

class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener {

    final ConsentInfoCallback parent;

    ConsentFormDismissListener(ConsentInfoCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        Utility.logDebug("GoogleMobileAdsConsentManager", "loadAndShowConsentFormIfRequired -> onConsentFormDismissed");
        // With no activity or no callback, nothing is saved and no callback fires.
        if (parent.activity != null && parent.callback != null) {
            if (formError == null) {
                // show ads if consentStatus is NOT_REQUIRED or OBTAINED
                int consentStatus = parent.manager.getConsentStatus();
                if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED || consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                    parent.manager.saveConsentStatus(parent.activity, consentStatus);
                    // isPrivacyOptionsFormReady stays false until this timestamp is non-zero.
                    parent.manager.lastConsentFormDismissedTime = (new Date()).getTime();
                    parent.callback.onConsentResult(false, parent.manager.getConsentStatus());
                } else {
                    parent.callback.onConsentResult(true, parent.manager.getConsentStatus());
                }
            } else {
                Utility.logDebug("GoogleMobileAdsConsentManager", "loadAndShowConsentFormIfRequired -> onConsentFormDismissed formError: " + formError.getMessage());
                // callback with limitedAds = true
                parent.callback.onConsentResult(true, parent.manager.getConsentStatus());
            }
        }
    }
}
