// Stand-in for Google's User Messaging Platform (UMP is not served here): the consent state lives
// in the app's SharedPreferences (see ConsentInformation). The consent form shows only when
// consent is REQUIRED, the privacy options form only when privacy options are REQUIRED; each is a
// plain dialog with two answers, consent or do not consent, that stores the answer as a CMP does
// and then reports the form dismissed. Listeners are answered on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
            // This never fails here, while the SDK reports a FormError when the form cannot load.
            showForm(activity, info, listener);
        } else {
            dismiss(listener, null);
        }
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            showForm(activity, info, listener);
        } else {
            dismiss(listener, new FormError(FormError.ErrorCode.INVALID_OPERATION,
                    "Privacy options form is not required."));
        }
    }

    private static void showForm(Activity activity, final ConsentInformation info,
                                 final ConsentForm.OnConsentFormDismissedListener listener) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                info.onFormAnswered(which == DialogInterface.BUTTON_POSITIVE);
                dismiss(listener, null);
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("This app and its ad partners would like your consent to use your data for personalised ads.")
                .setPositiveButton("Consent", answer)
                .setNegativeButton("Do not consent", answer)
                .setCancelable(false)
                .show();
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
