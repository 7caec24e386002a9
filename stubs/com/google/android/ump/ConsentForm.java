// Stand-in for Google's User Messaging Platform ConsentForm (UMP is not served here): only the
// dismissal listener; UserMessagingPlatform shows the stand-in's form.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
