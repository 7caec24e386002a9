// Stand-in for Google's User Messaging Platform ConsentInformation (UMP is not served here): there
// is no consent server, so requestConsentInfoUpdate decides from the request's debug settings: a
// debug geography of EEA means consent is REQUIRED (until a form is shown and dismissed, then
// OBTAINED) and privacy options are REQUIRED; anything else means NOT_REQUIRED. The status is kept
// in SharedPreferences, so it survives restarts, and IABTCF_gdprApplies is written as a CMP does.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class ConsentInformation {

    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static final String KEY_STATUS = "consentStatus";
    private static final String KEY_PRIVACY = "privacyOptionsRequirementStatus";
    private static final String KEY_FORM = "consentFormAvailable";

    private final Context context;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        ConsentDebugSettings debug = params != null ? params.consentDebugSettings : null;
        boolean eea = debug != null
                && debug.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        int status = getConsentStatus();
        if (eea) {
            status = status == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        } else {
            status = ConsentStatus.NOT_REQUIRED;
        }
        prefs().edit()
                .putInt(KEY_STATUS, status)
                .putString(KEY_PRIVACY, (eea ? PrivacyOptionsRequirementStatus.REQUIRED
                        : PrivacyOptionsRequirementStatus.NOT_REQUIRED).name())
                .putBoolean(KEY_FORM, eea)
                .apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", eea ? 1 : 0)
                .apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                successListener.onConsentInfoUpdateSuccess();
            }
        });
    }

    public int getConsentStatus() {
        return prefs().getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
    }

    public boolean isConsentFormAvailable() {
        return prefs().getBoolean(KEY_FORM, false);
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.valueOf(
                prefs().getString(KEY_PRIVACY, PrivacyOptionsRequirementStatus.UNKNOWN.name()));
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
    }

    public void reset() {
        prefs().edit().clear().apply();
    }

    /** The stand-in's form was shown and the user dismissed it after making a choice. */
    void onFormDismissed() {
        prefs().edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply();
    }
}
