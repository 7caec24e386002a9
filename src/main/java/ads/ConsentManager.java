package ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The consent calls of the screens and of AdManager, answered by GoogleConsentManager (the user
 * messaging platform). getInstance(context) starts both; release() drops both.
 */
public class ConsentManager {

    private static ConsentManager instance = null;

    private final Context context;

    private ConsentManager(final Context context) {
        // Kept as the application context, since the singleton outlives the screen that created
        // it.
        this.context = context.getApplicationContext();
    }

    public interface ConsentListener {
        void onConsentReady(boolean consentResult);
    }

    public static ConsentManager getInstance(final Context context) {
        if (instance == null) {
            // Runs only on the first call. Later calls return the same instance, whatever context
            // they pass.
            GoogleConsentManager.initialize(context);
            instance = new ConsentManager(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(context) has run, and again after release().
     */
    public static ConsentManager getInstance() {
        return instance;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * Gathers consent, showing the form when it is required. The listener gets true unless ads
     * are limited. The flag and settings are not needed by the messaging platform's form.
     */
    public void requestConsent(final Activity activity, final boolean flag, final Bundle settings, final ConsentListener listener) {
        GoogleConsentManager.getInstance().gatherConsent(activity, new GoogleConsentManager.ConsentResultCallback() {
            @Override
            public void onConsentResult(boolean limitedAds, int consentStatus) {
                // Limited ads count as no consent. The consent status itself is not passed on.
                listener.onConsentReady(!limitedAds);
            }
        });
    }

    /**
     * Shows the privacy options form again, for a user who declined.
     */
    public void renewConsent(final Activity activity, final Bundle settings) {
        // settings is not used. The form is shown with no callback.
        GoogleConsentManager.getInstance().showPrivacyOptionsForm(activity, null);
    }

    public boolean isConsentRequired(final Context context) {
        return GoogleConsentManager.getInstance().isManagementEnabled(context);
    }

    public boolean isConsentGathered(final Context context) {
        return GoogleConsentManager.getInstance().hasStoredAdsConsentStatus(context);
    }

    public boolean hasConsent() {
        return GoogleConsentManager.getInstance().isConsentObtained(context);
    }

    /**
     * Ads wait for a stored consent status while consent is managed.
     */
    public boolean canRequestAds(final Context context) {
        // Example: when consent is not managed this is true at once; when it is managed but no
        // status is stored, it is false.
        return !isConsentRequired(context) || isConsentGathered(context);
    }

    public boolean isFormAvailable(final Context context) {
        return GoogleConsentManager.getInstance().isPrivacyOptionsRequired(context);
    }

    public boolean isConsentDeclined(final Context context) {
        return GoogleConsentManager.getInstance().isLimitedAds(context);
    }

    public boolean canShowConsentForm(final Context context) {
        return GoogleConsentManager.getInstance().isPrivacyOptionsFormReady(context);
    }

    public void release() {
        GoogleConsentManager.getInstance().reset();
        // From here getInstance() returns null, and the next getInstance(context) starts the
        // platform manager again.
        instance = null;
    }
}
