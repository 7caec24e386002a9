/*
 * Holds a single process-wide Google UMP consent manager that combines the platform's consent
 * status with IAB TCF values from the default shared preferences. initialize creates the instance
 * and loads state; until then getInstance returns null, and if loading fails the instance exists
 * but management stays disabled. gatherConsent and showPrivacyOptionsForm start platform flows
 * whose dismissal listeners call saveConsentStatus to persist the status and the derived consent
 * string in Prefs. The query methods either read those stored values or recompute the string from
 * the TCF keys, and most are gated by isManagementEnabled.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import app.util.Prefs;
import app.util.Utility;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Date;

public class GoogleConsentManager {
    /**
     * Null before initialize and after reset.
     */
    private static GoogleConsentManager instance;
    /**
     * Set true only after loadConsentState has assigned consentInformation, so a true
     * isManagementEnabled implies consentInformation is non-null.
     */
    private boolean initialized = false;
    private ConsentInformation consentInformation;
    /** Time when the consent form was last dismissed with consent obtained or not required */
    long lastConsentFormDismissedTime = 0;

    private GoogleConsentManager() {
    }

    /**
     * Position i of a TCF purpose string is purpose i+1; a null or too-short string counts as no
     * consent, e.g. bit 9 of a nine-character string gives false.
     */
    private boolean hasConsentBit(String bitSet, int bit) {
        try {
            return (bitSet != null && bitSet.length() > bit && bitSet.charAt(bit) == '1');
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void checkOutdatedConsent(Context context) {
        try {
            // Runs for the analytics event it logs when the TC string is more than 365 days old.
            isTcStringOutdated(context, 365);
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * The consent string is cached as google_cmp_consent so saveConsentStatus can later detect a
     * change, and initialized is set last, after consentInformation is obtained; any exception
     * leaves management disabled.
     */
    private void loadConsentState(Context context) {
        try {
            if (context != null) {
                checkOutdatedConsent(context);

                String cmpConsentStr = getConsentString(context);
                Prefs.getInstance(context).putString("google_cmp_consent", cmpConsentStr);
                Utility.setAnalyticsUserProperty(context, "g_cmp_consent", cmpConsentStr);
                Utility.logInfo("GoogleMobileAdsConsentManager", "google_cmp_consent: " + cmpConsentStr);
                consentInformation = UserMessagingPlatform.getConsentInformation(context);

                initialized = true;
            } else {
                initialized = false;
            }
        } catch (Exception e) {
            initialized = false;
            Utility.logException(e);
        }
    }

    /**
     * Returns false for TC strings of 10 characters or fewer and on any parse error.
     */
    private boolean isTcStringOutdated(Context context, int maxAge) {
        boolean outdated = false;
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String tcString = defaultSharedPreferences.getString("IABTCF_TCString", "");

            if (tcString.length() > 10) {
                // decode the TC string creation time (deciseconds) from its base64url header
                String createdField = tcString
                        .replace("-", "+")
                        .replace("_", "/")
                        .substring(1, 7);
                // Characters 1 to 6 are six 6-bit digits forming a count of deciseconds, folded in
                // most significant first.
                long created = 0L;
                for (int i = 0; i < createdField.length(); i++) {
                    created = created * 64 + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(createdField.charAt(i));
                }
                // Deciseconds times 100 gives milliseconds, and integer division by DAY_IN_MILLIS
                // gives whole days, so an age of 365.9 days becomes 365 and is not outdated with
                // maxAge 365.
                long tcAge = (System.currentTimeMillis() - (created * 100)) / DateUtils.DAY_IN_MILLIS;
                if (tcAge > maxAge) {
                    Bundle params = new Bundle();
                    // The age in days is sent under the action key.
                    params.putLong("action", tcAge);
                    Utility.logAnalyticsEvent(context, "outdatedTCString", params);
                    outdated = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outdated;
    }

    /**
     * Falls back to UNKNOWN when no ConsentInformation is held, such as before a successful load
     * or after reset.
     */
    final int getConsentStatus() {
        return consentInformation != null ? consentInformation.getConsentStatus() : ConsentInformation.ConsentStatus.UNKNOWN;
    }

    /**
     * Only the first call with a non-null context builds the instance; later calls do nothing
     * until reset clears it, even if the first load failed.
     */
    public static void initialize(Context context) {
        if (instance == null && context != null) {
            instance = new GoogleConsentManager();
            instance.loadConsentState(context);
        }
    }

    /**
     * Clears the shared instance as well as this object's state, so the next initialize builds and
     * loads a new manager, while callers still holding this object see management disabled.
     */
    public void reset() {
        initialized = false;
        consentInformation = null;
        instance = null;
    }

    public static GoogleConsentManager getInstance() {
        return instance;
    }

    /**
     * Reports whether an instance exists, not whether its state loaded; after a failed load this
     * still returns true.
     */
    public static boolean isInitialized() {
        return (instance != null);
    }

    /**
     * Called from both dismissal listeners; a status other than NOT_REQUIRED or OBTAINED stores no
     * status string but still runs the consent string check below.
     */
    final void saveConsentStatus(Context context, int status) {
        try {
            // NOT_REQUIRED = 1
            // OBTAINED = 3
            // status either 1 or 3 at this point
            if (status == ConsentInformation.ConsentStatus.OBTAINED) {
                Prefs.getInstance(context).putString("googleAdsConsentStatus", "OBTAINED");
            } else if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                Prefs.getInstance(context).putString("googleAdsConsentStatus", "NOT_REQUIRED");
            }

            String oldConsent = Prefs.getInstance(context).getString("google_cmp_consent", "");
            String newConsentStr = getConsentString(context);
            // Only a non-empty string that differs, ignoring case, from the cached one updates the
            // cache and logs set_google_cmp_consent, so repeated dismissals with unchanged TCF
            // choices log nothing.
            if (newConsentStr.length() > 0 && !newConsentStr.equalsIgnoreCase(oldConsent)) {
                Prefs.getInstance(context).putString("google_cmp_consent", newConsentStr);

                Bundle params = new Bundle();
                params.putString("action", newConsentStr);
                params.putString("status", (status == ConsentInformation.ConsentStatus.OBTAINED) ? "OBTAINED" : "NOT_REQUIRED");
                Utility.setAnalyticsUserProperty(context, "g_cmp_consent", newConsentStr);
                Utility.logAnalyticsEvent(context, "set_google_cmp_consent", params);
            }
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    public interface ConsentResultCallback {
        /**
         * @param limitedAds    whether ads should be treated as limited
         * @param consentStatus consent status (1 = NOT_REQUIRED, 3 = OBTAINED)
         */
        void onConsentResult(boolean limitedAds, int consentStatus);
    }

    /**
     * Reports limited ads at once when management is off or there is no activity; otherwise the
     * result arrives later through ConsentInfoCallback and ConsentFormDismissListener, or through
     * the failure listener below.
     */
    public void gatherConsent(Activity activity, final ConsentResultCallback callback) {
        try {
            if (!isManagementEnabled(activity) || activity == null) {
                if (callback != null) {
                    callback.onConsentResult(true, getConsentStatus());
                }
                return;
            }

            // The platform applies the debug geography only on devices whose hashed ids are added
            // here.
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA)
                    .addTestDeviceHashedId("85209DD1B4AF5C8E7E236BB46EBCE633")
                    .addTestDeviceHashedId("D91214763935D572D2A0BA71442B81DB")
                    .addTestDeviceHashedId("6A05B8031C2E149FD90FBE401E181E96")
                    .build();

            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setConsentDebugSettings(debugSettings)
                    .build();
            Utility.logDebug("GoogleMobileAdsConsentManager", "gatherConsentIfRequired");
            // consentInformation is non-null here because isManagementEnabled required
            // initialized, which loadConsentState sets only after assigning it.
            consentInformation.requestConsentInfoUpdate(
                    activity,
                    params,
                    new ConsentInfoCallback(this, activity, callback),
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(FormError requestConsentError) {
                            // Consent gathering failed
                            Utility.logDebug("GoogleMobileAdsConsentManager", "onConsentInfoUpdateFailure");
                            if (callback != null) {
                                // A failed request reports limited ads with whatever status is
                                // currently known.
                                callback.onConsentResult(true, getConsentStatus());
                            }
                        }
                    });
        } catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * @return ALL_ADS, LIMITED_ADS, NP_ADS, NOT_IN_GDPR, UNKNOWN or ERR
     */
    public String getConsentString(Context context) {
        // Returned only if reading the preferences throws.
        String result = "ERR";
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing keys read as -1 and all-zero purpose strings, so an empty store gives
            // UNKNOWN, and gdprApplies 1 with a TC string but no purpose strings gives
            // LIMITED_ADS.
            int subjectToGdpr = defaultSharedPreferences.getInt("IABTCF_gdprApplies", -1);
            String consentPurposes = defaultSharedPreferences.getString("IABTCF_PurposeConsents", "0000000000");
            String legitimateInterests = defaultSharedPreferences.getString("IABTCF_PurposeLegitimateInterests", "0000000000");
            String tcString = defaultSharedPreferences.getString("IABTCF_TCString", "");

            // Classification needs GDPR to apply and a TC string longer than 10 characters;
            // otherwise only an explicit 0 gives NOT_IN_GDPR, and gdprApplies 1 with a short
            // string gives UNKNOWN.
            if (subjectToGdpr != 1 || (tcString.length() <= 10)) {
                if (subjectToGdpr == 0) {
                    return "NOT_IN_GDPR";
                } else {
                    return "UNKNOWN";
                }
            }

            //check each required purpose has consent or legitimate interest
            if ((hasConsentBit(consentPurposes, 1) || hasConsentBit(legitimateInterests, 1))
                    && (hasConsentBit(consentPurposes, 6) || hasConsentBit(legitimateInterests, 6))
                    && (hasConsentBit(consentPurposes, 8) || hasConsentBit(legitimateInterests, 8))
                    && (hasConsentBit(consentPurposes, 9) || hasConsentBit(legitimateInterests, 9))) {

                //check purposes 1, 3 and 4 are consented
                if (hasConsentBit(consentPurposes, 0)
                        && hasConsentBit(consentPurposes, 2)
                        && hasConsentBit(consentPurposes, 3)) {
                    return "ALL_ADS";
                } else {
                    // Example with the required purposes set: 1011111111 lacks purpose 3, so it
                    // gives NP_ADS, while 0111111111 lacks purpose 1 and gives LIMITED_ADS.
                    if (hasConsentBit(consentPurposes, 0)) {
                        return "NP_ADS";
                    } else {
                        return "LIMITED_ADS";
                    }
                }

            } else {
                // Any of purposes 2, 7, 9 or 10 lacking both consent and legitimate interest gives
                // LIMITED_ADS regardless of the other bits.
                return "LIMITED_ADS";
            }

        } catch (Exception e) {
            Utility.logException(e);
        }

        return result;
    }

    /**
     * Any non-empty stored status counts, so OBTAINED and NOT_REQUIRED both give true.
     */
    public boolean hasStoredAdsConsentStatus(Context context) {
        return (isManagementEnabled(context) && (Prefs.getInstance(context).getString("googleAdsConsentStatus", "")).length() > 0);
    }

    /**
     * True only after a successful load and while the allowGoogleConsentManagement preference,
     * which defaults to true, has not been set false.
     */
    public boolean isManagementEnabled(Context context) {
        return (initialized && Prefs.getInstance(context).getBoolean("allowGoogleConsentManagement", true));
    }

    /**
     * Recomputes from the TCF preferences on each call without checking isManagementEnabled;
     * NOT_IN_GDPR, UNKNOWN and ERR all give false.
     */
    public boolean isLimitedAds(Context context) {
        String consentStr = getConsentString(context);
        return consentStr.equalsIgnoreCase("LIMITED_ADS");
    }

    /**
     * Reads the status stored by saveConsentStatus rather than asking the platform, so the answer
     * changes only when a later save overwrites it.
     */
    public boolean isConsentObtained(Context context) {
        if (isManagementEnabled(context)) {
            String status = Prefs.getInstance(context).getString("googleAdsConsentStatus", "");
            return status.equalsIgnoreCase("OBTAINED");
        }
        return false;
    }

    /**
     * Needs a full-ads consent form dismissal to have stamped lastConsentFormDismissedTime and
     * more than 20 seconds to have passed: a stamp of 10000 checked at 25000 gives 15000 elapsed
     * and false, while at 31000 it gives 21000 and true.
     */
    public boolean isPrivacyOptionsFormReady(Context context) {
        if (initialized && isManagementEnabled(context)) {
            if (consentInformation != null
                    && isPrivacyOptionsRequired(context)
                    && consentInformation.isConsentFormAvailable()
                    && lastConsentFormDismissedTime > 0) {
                long elapsed = (new Date()).getTime() - lastConsentFormDismissedTime;
                if (elapsed > 20000L) { // Don't attempt to show too fast if already shown it
                    Utility.logDebug("GoogleMobileAdsConsentManager", "PrivacyOptionsFormReady");
                    return true;
                } else {
                    Utility.logDebug("GoogleMobileAdsConsentManager", "PrivacyOptionsFormReady NOT");
                }
            }
        }
        return false;
    }

    /**
     * @return true if privacy options are required, and false otherwise.
     */
    public boolean isPrivacyOptionsRequired(Context context) {
        // Uses the requirement status the platform currently reports, and gives false whenever
        // management is off.
        if (isManagementEnabled(context)) {
            return (consentInformation != null
                    && consentInformation
                    .getPrivacyOptionsRequirementStatus()
                    == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
        } else {
            return false;
        }
    }

    /**
     * Shows a privacy options form.
     */
    public void showPrivacyOptionsForm(final Activity activity, final ConsentResultCallback callback) {
        try {
            // When the form cannot be shown, the callback still fires and reports limited ads for
            // every status except NOT_REQUIRED, so OBTAINED reports limited ads on this path.
            if (!isManagementEnabled(activity) || activity == null || !isPrivacyOptionsRequired(activity)) {
                if (callback != null) {
                    callback.onConsentResult(getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED, getConsentStatus());
                }
                return;
            }

            Utility.logDebug("GoogleMobileAdsConsentManager", "presentPrivacyOptionsFormIfRequired");

            ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener =
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            Utility.logDebug("GoogleMobileAdsConsentManager", "showPrivacyOptionsForm -> onConsentFormDismissed");
                            // Handles dismissal like ConsentFormDismissListener, except that the
                            // callback may be null here and is checked on each branch.
                            if (formError == null) {
                                // show ads if consentStatus is NOT_REQUIRED or OBTAINED
                                int consentStatus = getConsentStatus();
                                if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED || consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                                    // This path does not update lastConsentFormDismissedTime; only the
                                    // initial consent form does.
                                    saveConsentStatus(activity, consentStatus);
                                    if (callback != null) {
                                        callback.onConsentResult(false, getConsentStatus());
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onConsentResult(true, getConsentStatus());
                                    }
                                }
                            } else {
                                Utility.logDebug("GoogleMobileAdsConsentManager", "showPrivacyOptionsForm -> onConsentFormDismissed formError: " + formError.getMessage());
                                // callback with limitedAds = true
                                if (callback != null) {
                                    callback.onConsentResult(true, getConsentStatus());
                                }
                            }
                        }
                    };

            // If this throws, the catch below logs it and the callback never fires.
            UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);

        } catch (Exception e) {
            Utility.logException(e);
        }
    }
}
