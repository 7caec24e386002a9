// Stand-in for Google's User Messaging Platform ConsentInformation (UMP is not served here): there
// is no consent server, so requestConsentInfoUpdate decides where the device is as the SDK does:
// the request's debug geography counts only on a listed test device (the upper-case MD5 of its
// ANDROID_ID), elsewhere the SIM's, else the network's, else the locale's country. In the EEA,
// consent is REQUIRED (until the form is answered, then OBTAINED) and privacy options are
// REQUIRED; anywhere else neither is. The status is kept in SharedPreferences, so it survives
// restarts, and the IABTCF values are written as a CMP writes them.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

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
    private static final String EEA = "AT BE BG CY CZ DE DK EE ES FI FR GR HR HU IE IS IT LI LT LU LV MT NL NO PL PT RO SE SI SK";
    private static final String BASE64URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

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
        boolean eea = debug != null && debug.testDeviceHashedIds.contains(hashedDeviceId())
                ? debug.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                : Arrays.asList(EEA.split(" ")).contains(country());
        int status = getConsentStatus();
        if (eea) {
            status = status == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        } else {
            status = ConsentStatus.NOT_REQUIRED;
        }
        // Stored at once, so getConsentStatus shows the new status before the success callback
        // runs; the SDK changes it only when the request completes.
        prefs().edit()
                .putInt(KEY_STATUS, status)
                .putString(KEY_PRIVACY, (eea ? PrivacyOptionsRequirementStatus.REQUIRED
                        : PrivacyOptionsRequirementStatus.NOT_REQUIRED).name())
                .putBoolean(KEY_FORM, eea)
                .apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", eea ? 1 : 0)
                .apply();
        // The failure listener is never called here, while the SDK calls it when the update fails,
        // as when offline.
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

    private String hashedDeviceId() {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes("UTF-8"));
            return String.format("%032X", new BigInteger(1, md5));
        } catch (Exception e) {
            return "";
        }
    }

    private String country() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        if ((country == null || country.isEmpty()) && telephony != null) {
            country = telephony.getNetworkCountryIso();
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ROOT);
    }

    /**
     * The user answered the stand-in's form: consent to all ten IAB purposes, or to none. The TC
     * string carries only its version and creation time (deciseconds, 36 bits) as the TCF
     * header does, which is all the app reads of it.
     */
    void onFormAnswered(boolean consent) {
        long created = System.currentTimeMillis() / 100;
        StringBuilder tcString = new StringBuilder("C");
        for (int shift = 30; shift >= 0; shift -= 6) {
            tcString.append(BASE64URL.charAt((int) (created >> shift) & 63));
        }
        String purposes = consent ? "1111111111" : "0000000000";
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("IABTCF_TCString", tcString.append("AAAAAAAAAA").toString())
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_PurposeLegitimateInterests", purposes)
                .apply();
        prefs().edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply();
    }
}
