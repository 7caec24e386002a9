// Stand-in for Google's User Messaging Platform (UMP is not served here): the consent state lives
// in the app's SharedPreferences (see ConsentInformation). A consent form is "shown" only when
// consent is REQUIRED and counts as dismissed with a choice made (status OBTAINED); the privacy
// options form likewise, only when it is REQUIRED. Listeners are answered on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            info.onFormDismissed();
        }
        dismiss(listener, null);
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            info.onFormDismissed();
            dismiss(listener, null);
        } else {
            dismiss(listener, new FormError(FormError.ErrorCode.INVALID_OPERATION,
                    "Privacy options form is not required."));
        }
    }

    private static void dismiss(final ConsentForm.OnConsentFormDismissedListener listener,
                                final FormError formError) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(formError);
            }
        });
    }
}
