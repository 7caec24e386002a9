/*
 * Runs banner, native, interstitial and rewarded ads for the game as one shared instance built by
 * init from an Activity. loadConfig turns Prefs flags, the launch count, the ad-free state, the
 * click rate, ChromeBook detection and consent into four enable flags, then starts MobileAds on a
 * worker thread; its completion callback sets initialized, and only then can any load or show pass
 * the is*Ready checks. buildAdRequest is shared by every load and picks a test, non-personalized
 * or plain request. A rewarded ad moves through loadRewardedVideo, the load callback,
 * showRewardedVideo and the full-screen callbacks, which report to the on* methods. A reward
 * earned with no RewardVideoCallback is kept in pendingReward until a PendingRewardCallback claims
 * it.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.unity3d.ads.metadata.MetaData;

import app.util.Prefs;
import app.util.Utility;

import data.GameStats;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AdManager {

    /**
     * Set true only by the MobileAds completion callback, and back to false by reset, by a failed
     * setup or when consent does not allow ad requests. Every is*Ready check and every load needs
     * it.
     */
    private boolean initialized = false;
    /**
     * The four enable flags are written only by loadConfig and cleared by reset. The banner and
     * native flags are never both true when loadConfig ends, because a banner forces native off
     * and a high click rate swaps the two.
     */
    private boolean rewardedVideoEnabled = false;
    private boolean bannerEnabled = false;
    private boolean interstitialEnabled = false;
    private boolean nativeEnabled = false;
    /**
     * True only between a successful rewarded load and the next close, failed show or failed load;
     * isRewardedReady also needs rewardedAd to be non-null.
     */
    private boolean rewardedReady = false;
    /**
     * Stays false unless consent allows ad requests, since loadConfig assigns it only inside that
     * branch. When true, each buildAdRequest call registers the test devices again.
     */
    private boolean testMode = false;
    /**
     * True from onAdShowedFullScreenContent until the interstitial is dismissed.
     */
    private boolean interstitialShowing = false;

    /**
     * At most one instance of each ad kind is held; a new show destroys or replaces the old one,
     * and pause, resume, destroy and destroyAll act on whatever is held.
     */
    private AdView bannerView = null;
    private RewardedAd rewardedAd = null;
    private InterstitialAd interstitialAd = null;
    private NativeAdHolder nativeAd = null;
    private SimpleBannerAd simpleBanner = null;

    /**
     * Both refer to the Activity passed to the constructor, and reset sets both to null.
     */
    private Activity activity;
    private Context context;

    /**
     * Gets onAdLoaded, onAdFailed and onAdOpened for the current load; it is replaced only when a
     * load starts while none is in flight.
     */
    private AdStateCallback rewardedLoadListener = null;
    /**
     * Set by showRewardedVideo and cleared after the ad closes or fails to show, so each callback
     * serves one showing.
     */
    private RewardVideoCallback rewardedCallback = null;
    /**
     * Receives a reward that arrived while rewardedCallback was null; showRewardedVideo clears it
     * so that during a showing the reward goes to rewardedCallback.
     */
    private PendingRewardCallback pendingRewardListener = null;
    // rewardKey, intent, rewardCoins, points, coins of a reward that had no callback
    private Object[] pendingReward = null;
    /**
     * Keeps one rewarded load in flight at a time; every load outcome, a close, a failed show and
     * reset set it back to false.
     */
    boolean rewardedLoading = false;
    /**
     * Set by the earned-reward listener and passed on as fullyWatched when the ad is dismissed, so
     * a video closed early reports false.
     */
    private boolean rewardEarned = false;

    private boolean paused = false;

    /**
     * Built by init and set to null by reset, so getInstance returns null before the first init
     * and after a reset.
     */
    private static AdManager instance = null;

    /**
     * loadConfig compares the stored launch counter with this: a counter of 0 or 1 gives no
     * banner, native, interstitial or rewarded ads.
     */
    public static int getMinAppUsesForAds() {
        return 2;
    }

    /**
     * Builds the request passed to every ad load. In test mode it also registers test device IDs
     * with Mobile Ads and the Facebook audience network and turns on Facebook debug logging, and
     * it returns a plain request. Otherwise, when consent is required, the request is
     * non-personalized only for a user in the US or Canada whose consent was neither gathered nor
     * given; when consent is not required, it is non-personalized whenever hasConsent is false.
     * Example: consent not required and no consent in Germany gives npa "1".
     */
    private AdRequest buildAdRequest() {
        AdRequest adRequest = null;
        if (testMode) {
            List<String> testDeviceIds = Arrays.asList("85209DD1B4AF5C8E7E236BB46EBCE633",
                    "6ACF3D92AC75DCBE0934D9B47D7EFC3E",
                    "C9D3A32C815CE7E6093AFE855FE701E6",
                    "EBAC325E407C86E58B69EB1C4011A232",
                    "D9712DCD60274C3289F31695635D618B",
                    "C9D3A32C815CE7E6093AFE855FE701E6");
            RequestConfiguration configuration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIds)
                    .build();
            // This sets the global Mobile Ads configuration, so it covers every later request, not
            // just the one built here.
            MobileAds.setRequestConfiguration(configuration);
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            AdSettings.setDebugBuild(true);
            AdSettings.setTestMode(true);
            AdSettings.clearTestDevices();
            List<String> devicesIds = Arrays.asList(
                    "c2dc1b34-eda9-4cbf-8f7c-3bd85c4188d5",
                    "ec7dbc4c-c883-4271-8cae-2cc02852a82d",
                    "cca71588-40a0-454b-b732-8092256361e9",
                    "2576e744-a9e7-43a6-b2ae-eceb7fc01b2f",
                    "9eaf00b6-ba84-4bc5-8359-b0e6d26766a0",
                    "HASHED ID");
            AdSettings.addTestDevices(devicesIds);
            adRequest = new AdRequest.Builder()
                    .build();
        } else if (ConsentManager.getInstance(context).isConsentRequired(context)
                ? Utility.isUsOrCanada(context) && !ConsentManager.getInstance(context).isConsentGathered(context) && !ConsentManager.getInstance(context).hasConsent()
                : !ConsentManager.getInstance(context).hasConsent()
        ) { // non-personalized
            // The US or Canada gets the integer extra rdp = 1 and all other regions get the string
            // extra npa = "1"; with a null context the region cannot be checked, so npa is used.
            Bundle extras = new Bundle();
            if (context != null) {
                if (Utility.isUsOrCanada(context)) {
                    extras.putInt("rdp", 1);
                } else {
                    extras.putString("npa", "1");
                }
            } else {
                extras.putString("npa","1");
            }
            // The extras bundle is attached to the AdMob adapter only, so other mediation networks
            // get their consent through applyConsent.
            adRequest =
                    new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }
        return adRequest;
    }

    /**
     * Returns null until init succeeds and again after reset.
     */
    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Only the first call with a non-null activity builds the instance; later calls ignore their
     * argument and return the existing one, so moving to a new activity needs restart. Test mode
     * is on for a debug device or an emulator. The ad-free state goes into loadConfig's
     * restartedConfig parameter, which turns off banner, native and interstitial ads but keeps
     * rewarded video.
     */
    public static AdManager init(final Activity activity) {
        if (instance == null) {
            if (activity != null) {
                instance = new AdManager(activity);
                boolean testMode = Utility.isDebugDevice() || Utility.isEmulator();
                instance.loadConfig(GameStats.getInstance(activity).isAdFree(), testMode);
            }
        }
        return instance;
    }

    /**
     * Picks a side ad size in pixels by click-rate tier. Both thresholds come from Prefs, with
     * higher defaults on tablets, and are compared with the click rate times 100. Above the higher
     * threshold the result is adSize; above the high one it is adSize on phones and the mean of
     * baseAdSize and adSize on tablets; otherwise it is baseAdSize. Every result is capped at 620
     * dp in pixels. Example: a tablet in the middle tier with base 1000 and adSize 320 gets (1000
     * + 320) / 2 = 660, then the cap.
     */
    private int computeAdHeight(final Activity activity, final int baseAdSize, final int adSize) {
        int result = baseAdSize;
        final boolean isTabletDevice = context != null && Utility.isTabletDevice(context);
        final int highCtr = Utility.convertToPixels(activity, Prefs.getInstance(context).getInt("highSideAdsCTR",  isTabletDevice ? 450 : 400));
        final int higherCtr = Utility.convertToPixels(activity, Prefs.getInstance(context).getInt("higherSideAdsCTR", isTabletDevice ? 500 : 450));
        final int MAX_BANNER_AD_HEIGHT = Utility.convertToPixels(activity, 620);
        // A highSideAdsCTR of zero or less, or GameStats not yet set up, turns off tiering and
        // keeps the base size.
        if (GameStats.isInitialized() && highCtr > 0) {
            final double ctr = GameStats.getInstance().getAdClickRate();
            // A higherSideAdsCTR of zero or less skips the top tier, leaving only the high tier.
            if (higherCtr > 0 && ctr * 100 > higherCtr) {
                result = Math.min(MAX_BANNER_AD_HEIGHT, adSize);
            } else if (ctr * 100 > highCtr) {
                if (isTabletDevice) {
                    result = Math.min(MAX_BANNER_AD_HEIGHT, (baseAdSize + adSize) / 2);
                } else {
                    result = Math.min(MAX_BANNER_AD_HEIGHT, adSize);
                }
            } else {
                result = Math.min(MAX_BANNER_AD_HEIGHT, baseAdSize);
            }
        } else {
            result = Math.min(MAX_BANNER_AD_HEIGHT, baseAdSize);
        }
        return result;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * This check has a side effect: when the reward is absent or malformed, it sets pendingReward
     * to null.
     */
    private boolean hasUnclaimedReward() {
        boolean result = pendingReward != null && pendingReward.length == 5;
        if (result) {
            Utility.logDebug("AdManager", "hasUnClaimedVideoAdRewards YES");
        } else {
            Utility.logDebug("AdManager", "hasUnClaimedVideoAdRewards NO");
            pendingReward = null;
        }
        return result;
    }

    /**
     * The order of steps matters because each one narrows the flags set by the one before. First
     * the Prefs flags are read, and a banner turns native off. A click rate above maxBannerAdsCTR
     * then swaps the banner for native, and the consent gate clears everything if ad requests are
     * not allowed. Early launches or ad-free turn off banner, native and interstitial, and on a
     * ChromeBook two Prefs switches can turn off side or full-screen ads. Mobile Ads starts only
     * if some flag survives; otherwise initialized stays false and no ad ever loads.
     */
    private void loadConfig(boolean restartedConfig, boolean testModeOn) {
        try {
            int appUsageCounter = Prefs.getInstance(context).getInt("appUsageCounter", 0);
            rewardedVideoEnabled = Prefs.getInstance(context).getBoolean("showRewardVideoAds", true);
            bannerEnabled = Prefs.getInstance(context).getBoolean("showBannerAds", true);
            interstitialEnabled = Prefs.getInstance(context).getBoolean("showInterstitialAds", false);
            nativeEnabled = Prefs.getInstance(context).getBoolean("showNativeAds", true);
            if (bannerEnabled) nativeEnabled = false;
            if (GameStats.isInitialized() && bannerEnabled) {
                final int maxCtr = Prefs.getInstance(context).getInt("maxBannerAdsCTR",  1500);
                if (maxCtr > 0) {
                    final double ctr = GameStats.getInstance().getAdClickRate();
                    // Example with the default 1500: a click rate of 16 gives 1600 > 1500, so
                    // banners are turned off and native ads are used in their place, and the event
                    // is logged with the rate.
                    if (ctr * 100 > maxCtr) {
                        bannerEnabled = false;
                        nativeEnabled = true;
                        final Bundle bundle = new Bundle();
                        bundle.putDouble("CTR", ctr);
                        Utility.logAnalyticsEvent(context, "MAX_BANNER_ADS_CTR", bundle);
                    }
                }
            }
            if (ConsentManager.getInstance(context).canRequestAds(context)) {
                if (appUsageCounter < getMinAppUsesForAds() || restartedConfig) {
                    bannerEnabled = false; // no banner, native or interstitial ads during the first app uses
                    nativeEnabled = false;
                    interstitialEnabled = false;
                    // Ad-free users keep rewarded video, because restartedConfig carries the
                    // ad-free flag; only the early-launch case turns it off.
                    if (!restartedConfig) {
                        rewardedVideoEnabled = false;
                    }
                }
                // Both Prefs switches default to true, so on a ChromeBook with any ad enabled
                // every ad type is turned off unless remote settings say otherwise.
                if (Utility.isChromeBook(activity) && (bannerEnabled || nativeEnabled || rewardedVideoEnabled)) {
                    if (Prefs.getInstance(context).getBoolean("disableSideAdsOnHighANRGroup", true)) {
                        bannerEnabled = false;
                        nativeEnabled = false;
                    }
                    if (Prefs.getInstance(context).getBoolean("disableNoneSideAdsOnHighANRGroup", true)) {
                        interstitialEnabled = false;
                        rewardedVideoEnabled = false;
                    }
                }
                testMode = testModeOn;
                if (rewardedVideoEnabled || bannerEnabled || interstitialEnabled || nativeEnabled) {
                    // MobileAds.initialize runs on a new thread here; the flags above are already
                    // final when it starts, so the completion callback reads a stable
                    // configuration.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            initializeMobileAds();
                        }
                    });
                    thread.start();
                }
            } else {
                initialized = false;
                bannerEnabled = false;
                nativeEnabled = false;
                rewardedVideoEnabled = false;
                interstitialEnabled = false;
            }
        } catch (final Exception e) {
            // An exception part way through leaves the flags as they were at the moment it was
            // thrown, but initialized false blocks every load and show.
            initialized = false;
            Utility.logException(e);
        }
    }

    /**
     * Starts Mobile Ads with the application context. On completion it first passes consent to the
     * mediation SDKs when consent is not required, or when it is required in the US or Canada but
     * not yet gathered. initialized is set before destroyRewarded runs, because that method loads
     * the first rewarded ad only when initialized is true. A null status leaves initialized false.
     */
    private void initializeMobileAds() {
        try {
            MobileAds.initialize(activity.getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    if (initializationStatus != null) {
                        if (!ConsentManager.getInstance(context).isConsentRequired(activity)) {
                            applyConsent(context, ConsentManager.getInstance(context).hasConsent());
                        } else if (Utility.isUsOrCanada(context)) {
                            if (!ConsentManager.getInstance(context).isConsentGathered(context)) {
                                applyConsent(context, ConsentManager.getInstance(context).hasConsent());
                            }
                        }
                        initialized = true;
                        if (rewardedVideoEnabled) {
                            // destroyRewarded here starts the first rewarded load, and
                            // destroyInterstitial drops any interstitial kept from before.
                            destroyRewarded(activity);
                        }
                        if (interstitialEnabled) {
                            destroyInterstitial(activity);
                        }
                    }
                }
            });
        } catch (Exception e) {
            initialized = false;
            Utility.logException(e);
        }
    }

    /**
     * For each paid impression of the banner it logs a paid_ad_impression analytics event with
     * value, currency, precision, unit and the mediation adapter class, then adds the value to the
     * running total in Prefs. The listener is attached again on each banner load.
     */
    private void trackBannerPaidEvent(final Context context, final AdView banner, final String adUnitId) {
        try {
            banner.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle extras = new Bundle();
                    extras.putLong("valuemicros", adValue.getValueMicros());
                    extras.putString("adType", "BannerAd");
                    extras.putString("currency", adValue.getCurrencyCode());
                    extras.putInt("precision", adValue.getPrecisionType());
                    extras.putString("adunitid", adUnitId);
                    extras.putString("network", banner.getResponseInfo().getMediationAdapterClassName());
                    Utility.logAnalyticsEvent(context, "paid_ad_impression", extras);
                    Utility.logInfo("AdManager", "paid_ad_impression: " + extras.toString());
                    // This is a running sum in micros of the currency, for example 1200 + 3500 =
                    // 4700. The value is not converted to one currency.
                    long paidEventMicros = Prefs.getInstance(context).getLong("currentPaidEventValue", 0);
                    paidEventMicros += adValue.getValueMicros();
                    Prefs.getInstance(context).putString("currentPaidEventValue", String.valueOf(paidEventMicros));
                }
            });
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * The same paid-impression logging as for banners, tagged InterstitialAd and added to the same
     * currentPaidEventValue total.
     */
    private void trackInterstitialPaidEvent(final Context context, final InterstitialAd ad, final String adUnitId) {
        try {
            ad.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle extras = new Bundle();
                    extras.putLong("valuemicros", adValue.getValueMicros());
                    extras.putString("adType", "InterstitialAd");
                    extras.putString("currency", adValue.getCurrencyCode());
                    extras.putInt("precision", adValue.getPrecisionType());
                    extras.putString("adunitid", adUnitId);
                    extras.putString("network", ad.getResponseInfo().getMediationAdapterClassName());
                    Utility.logAnalyticsEvent(context, "paid_ad_impression", extras);
                    Utility.logInfo("AdManager", "paid_ad_impression: " + extras.toString());
                    long paidEventMicros = Prefs.getInstance(context).getLong("currentPaidEventValue", 0);
                    paidEventMicros += adValue.getValueMicros();
                    Prefs.getInstance(context).putString("currentPaidEventValue", String.valueOf(paidEventMicros));
                }
            });
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * The same paid-impression logging, tagged RewardedAd; the total in Prefs is shared by all
     * three ad kinds.
     */
    private void trackRewardedPaidEvent(final Context context, final RewardedAd ad, final String adUnitId) {
        try {
            ad.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Bundle extras = new Bundle();
                    extras.putLong("valuemicros", adValue.getValueMicros());
                    extras.putString("adType", "RewardedAd");
                    extras.putString("currency", adValue.getCurrencyCode());
                    extras.putInt("precision", adValue.getPrecisionType());
                    extras.putString("adunitid", adUnitId);
                    extras.putString("network", ad.getResponseInfo().getMediationAdapterClassName());
                    Utility.logAnalyticsEvent(context, "paid_ad_impression", extras);
                    Utility.logInfo("AdManager", "paid_ad_impression: " + extras.toString());
                    long paidEventMicros = Prefs.getInstance(context).getLong("currentPaidEventValue", 0);
                    paidEventMicros += adValue.getValueMicros();
                    Prefs.getInstance(context).putString("currentPaidEventValue", String.valueOf(paidEventMicros));
                }
            });
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Does nothing unless isBannerReady holds; otherwise it keeps the view for pause, resume and
     * destroy, attaches the listener and starts the load. FOCUS_BLOCK_DESCENDANTS keeps the ad's
     * child views from taking keyboard focus.
     */
    private void loadBanner(final AdView banner) {
        if (isBannerReady()) {
            try {
                bannerView = banner;
                bannerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                bannerView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Utility.logInfo("AdManager", "onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Utility.logInfo("AdManager", "onBannerFailedToLoad " + String.valueOf(loadAdError != null ? loadAdError.getCode() : -1));
                    }

                    @Override
                    public void onAdImpression() {
                        Utility.logInfo("AdManager", "onAdImpression");
                    }

                    @Override
                    public void onAdLoaded() {
                        Utility.logInfo("AdManager", "onBannerLoaded");
                        // Paid-event tracking is attached after each load, using the banner's own
                        // context and ad unit ID.
                        trackBannerPaidEvent(banner.getContext(), banner, banner.getAdUnitId());
                        GameStats.getInstance(context).onBannerAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        Utility.logInfo("AdManager", "onAdOpened");
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "Banner");
                        Utility.logAnalyticsEvent(context, "AdUnitClicked", bundle);
                        Utility.logAnalyticsEvent(context, "BannerAdOpened", bundle);
                        // elapsedRealtime counts milliseconds since boot, so lastAdInteractionTime
                        // can be compared only with values taken before the device restarts.
                        Prefs.getInstance(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                        GameStats.getInstance(context).onBannerAdOpened();
                    }
                });
                bannerView.loadAd(buildAdRequest());
            } catch (final Exception e) {
                Utility.logException(e);
            }
        }
    }

    /**
     * Sends nothing from debug devices or when the context is null, so test sessions stay out of
     * analytics.
     */
    private void logAdEvent(final String event, final String type, final String msg) {
        if (!Utility.isDebugDevice() && context != null) {
            Bundle bundle = new Bundle();
            bundle.putString("action", type);
            bundle.putString("actionValue", msg);
            Utility.logAnalyticsEvent(context, event, bundle);
        }
    }

    /**
     * Passes one consent value to three mediation SDKs, each in its own try so that a failure in
     * one still lets the others run. In the US or Canada the Unity key privacy.consent is set and
     * MBridge gets do-not-track as the inverse of consent; elsewhere the Unity key is gdpr.consent
     * and MBridge gets a status of 1 or 0. Facebook advertiser ID collection follows consent in
     * all regions.
     */
    private void applyConsent(final Context context, final boolean consent) {
        try {
            try {
                FacebookSdk.setAdvertiserIDCollectionEnabled(consent);
            } catch (final Exception e) {
                Utility.logException(e);
            }
            try {
                final MetaData gdprData = new MetaData(context);
                if (Utility.isUsOrCanada(context)) {
                    gdprData.set("privacy.consent", consent);
                } else {
                    gdprData.set("gdpr.consent", consent);
                }
                gdprData.commit();
            } catch (final Exception e) {
                Utility.logException(e);
            }
            try {
                final MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
                if (Utility.isUsOrCanada(context)) {
                    sdk.setDoNotTrackStatus(!consent);
                } else {
                    sdk.setConsentStatus(context, consent ? 1 : 0);
                }
            } catch (final Exception e) {
                Utility.logException(e);
            }
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Acts only with a non-null activity while interstitials are initialized and enabled. It
     * detaches the full-screen callback before dropping the ad so that the old ad can no longer
     * reach this class; unlike destroyRewarded it does not reload.
     */
    public void destroyInterstitial(final Activity activity) {
        try {
            if (activity != null) {
                if (initialized && interstitialEnabled) {
                    if (interstitialAd != null) {
                        interstitialAd.setFullScreenContentCallback(null);
                        interstitialAd = null;
                    }
                }
            }
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Drops the held ad and all three rewarded listeners, then asks for a new load with no load
     * listener, even if no ad was held. If a load is already in flight, the rewardedLoading guard
     * turns the reload into a no-op.
     */
    public void destroyRewarded(final Activity activity) {
        try {
            if (activity != null) {
                if (initialized && rewardedVideoEnabled) {
                    if (rewardedAd != null) {
                        rewardedAd.setFullScreenContentCallback(null);
                        rewardedAd = null;
                        rewardedLoadListener = null;
                        rewardedCallback = null;
                        pendingRewardListener = null;
                    }
                    // The reload clears rewardedLoadListener again, so a caller waiting on an
                    // earlier load gets no result from it.
                    loadRewardedVideo(activity, null); // reload
                }
            }
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Returns a copy of the five parked values, or null if none is parked. It leaves pendingReward
     * in place; setPendingRewardListener clears it once the reward is delivered.
     */
    private Object[] collectUnclaimedRewards() {
        Object[] result = null;
        if (hasUnclaimedReward()) {
            result = new Object[5];
            result[0] = pendingReward[0];
            result[1] = pendingReward[1];
            result[2] = pendingReward[2];
            result[3] = pendingReward[3];
            result[4] = pendingReward[4];
            Utility.logDebug("AdManager", "collectUnClaimedVideoAdRewards");
        }
        return result;
    }

    /**
     * Destroys the banner view and drops the reference so that pause and resume skip it.
     */
    private void destroyBanner() {
        try {
            if (bannerView != null) {
                bannerView.destroy();
                bannerView = null;
            }
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    private AdManager(final Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    /**
     * Returns the manager to an unusable state and sets the static instance to null, so the next
     * init builds a new one. removeAll also releases the ConsentManager. Full-screen callbacks are
     * detached before the ads are dropped. Banner, simple banner and native views are not
     * destroyed here; destroyAll does that.
     */
    public void reset(final boolean removeAll) {
        initialized = false;
        rewardedVideoEnabled = false;
        bannerEnabled = false;
        interstitialEnabled = false;
        rewardedReady = false;
        nativeEnabled = false;
        if (removeAll) {
            if (ConsentManager.isCreated()) {
                ConsentManager.getInstance().release();
            }
        }
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(null);
            rewardedAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
        rewardedLoading = false;
        rewardedLoadListener = null;
        rewardedCallback = null;
        pendingRewardListener = null;
        activity = null;
        context = null;
        instance = null;
    }

    public boolean isBannerReady() {
        return initialized && bannerEnabled && !Utility.isInLowMemoryState();
    }

    public boolean isInterstitialShowing() {
        return interstitialShowing;
    }

    public boolean isInterstitialReady() {
        return initialized && interstitialEnabled && interstitialAd != null && !Utility.isInLowMemoryState();
    }

    /**
     * Returns true only when ads are initialized, the user is not ad-free, a form is available,
     * consent was declined and can be asked again, the app has had more than 5 launches, the
     * reminder is allowed and it was shown fewer than 3 times. The first eligible call only stores
     * the current time and returns false. Example: last 1,000,000,000 ms and now 1,259,200,001 ms
     * gives a gap of 259,200,001, more than 259,200,000, so it returns true.
     */
    public boolean checkReconsent(final Context context) {
        try {
            if (initialized && GameStats.isInitialized() && !GameStats.getInstance().isAdFree() &&
                    ConsentManager.isCreated() && ConsentManager.getInstance().isFormAvailable(context) && ConsentManager.getInstance().isConsentDeclined(context) &&
                    ConsentManager.getInstance().canShowConsentForm(context)) {
                int usages = Prefs.getInstance(context).getInt("appUsageCounter", 0);
                boolean allowReconsentDialog = Prefs.getInstance(context).getBoolean("allowReconsentingDialog", true);
                int dialogShownCounter = Prefs.getInstance(context).getInt("reconsentingDialogHintCount", 0);
                long lastTime = Prefs.getInstance(context).getLong("lastReconsentingDialogTime", 0);
                // reconsentingDialogHintCount is only read here, so the limit of 3 depends on code
                // elsewhere raising it.
                if (usages > 5 && allowReconsentDialog && dialogShownCounter < 3) {
                    if (lastTime > 0 ) {
                        long currentTimeMs = new Date().getTime();
                        // three days
                        final boolean itsTimeForAnotherConsentAttempt = (currentTimeMs - lastTime > 259200000L);
                        if (itsTimeForAnotherConsentAttempt) {
                            Utility.logDebug("AdManager", "ItIsTimeForAnotherConsentAttempt");
                            return true;
                        } else if (Utility.isDebugDevice()) {
                            Utility.logInfo("AdManager", "ItIsTimeForAnotherConsentAttempt isItMe");
                            return true;
                        }
                    } else {
                        Prefs.getInstance(context).putString("lastReconsentingDialogTime", String.valueOf(new Date().getTime()));
                    }
                } else if (usages > 5 && allowReconsentDialog && dialogShownCounter >= 3) {
                    Prefs.getInstance(context).putString("forceVideosOnAllDailyPuzzles", "true");
                    Prefs.getInstance(context).putString("forceVideosOnOlderDailyPuzzles", "true");
                    Prefs.getInstance(context).putString("allowReconsentingDialog", "false");
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isNativeReady() {
        return initialized && nativeEnabled && !Utility.isInLowMemoryState();
    }

    /**
     * rewardedReady is needed as well as a non-null rewardedAd, because the flag is set only after
     * the load callback has also run onRewardedVideoLoaded.
     */
    public boolean isRewardedReady() {
        return initialized && rewardedVideoEnabled && rewardedAd != null && !Utility.isInLowMemoryState() && rewardedReady;
    }

    /**
     * Starts an interstitial load only if none is held, and the result arrives later through the
     * load callback. On success the ad is stored with paid-event tracking; on failure the field is
     * set to null. The ad unit comes from Prefs, and the callback argument is not passed on.
     */
    public void loadInterstitial(final Context context, ResultCallback callback) {
        try {
            if (initialized && interstitialEnabled && !Utility.isInLowMemoryState()) {
                if (!isInterstitialReady()) {
                    InterstitialAd.load(context,
                            Prefs.getInstance(context).getString("adMobInterstitialAdUnitId",
                                    "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID"), buildAdRequest(),
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(InterstitialAd interstitialAdLoaded) {
                                    super.onAdLoaded(interstitialAdLoaded);
                                    Utility.logInfo("AdManager", "onInterstitialLoaded");
                                    trackInterstitialPaidEvent(context, interstitialAdLoaded, interstitialAdLoaded.getAdUnitId());
                                    interstitialAd = interstitialAdLoaded;
                                }
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    super.onAdFailedToLoad(loadAdError);
                                    if (loadAdError != null && loadAdError.getMessage() != null) {
                                        Utility.logInfo("AdManager", "onInterstitialFailedToLoad " + loadAdError.getMessage());
                                    } else {
                                        Utility.logInfo("AdManager", "onInterstitialFailedToLoad NA");
                                    }
                                    interstitialAd = null;
                                }
                            });
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the container, replaces any previous native ad and loads a new one. The banner inset,
     * minimum width and height come from the theme's puzzle_play attributes, with 0, 320 and 50 px
     * as fallbacks.
     */
    public void showNativeAd(final Activity activity, final ViewGroup container, final boolean rtl, final String adUnitId) {

        try {
            if (isNativeReady()) {
                // screenSize[1] minus the inset taken from both sides gives baseAdSize, the
                // largest size the container can take.
                final int[] screenSize = Utility.getScreenSizeRaw(activity, true);
                final TypedArray playAttributes = activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
                final int baseWidth = (int) playAttributes.getDimension(
                        R.styleable.puzzle_play_bannerInset, 0);
                final int baseAdSize = screenSize[1] - baseWidth - baseWidth;
                final int maxAdSize = (int) playAttributes.getDimension(
                        R.styleable.puzzle_play_bannerMinWidth, 320f);
                final int adSize = computeAdHeight(activity, baseAdSize, maxAdSize);
                final int adSizeY = (int) playAttributes.getDimension(
                        R.styleable.puzzle_play_bannerHeight, 50f);
                playAttributes.recycle();
                // The smaller of the space and the click-rate size is used, then raised to at
                // least bannerMinWidth. Example: base 900 and tier size 320 give 320; base 200
                // gives 200, raised to 320.
                int finalAdSize = baseAdSize > adSize ? adSize : baseAdSize; // honor CTR
                finalAdSize = Math.max(finalAdSize, maxAdSize);
                // Only a RelativeLayout container has its height set; any other container keeps
                // its own layout.
                if (container instanceof RelativeLayout) {
                    final RelativeLayout.LayoutParams lp =
                            (RelativeLayout.LayoutParams) container.getLayoutParams();
                    lp.height = finalAdSize;
                    container.requestLayout();
                }
                // The previous native ad is destroyed before a new one is built, so only one is
                // held at a time.
                if (nativeAd != null) {
                    nativeAd.destroy();
                    nativeAd = null;
                }
                // On a ChromeBook the simple native unit from Prefs replaces the unit passed in by
                // the caller.
                String nativeAdUnitId = !Utility.isChromeBook(activity) ? adUnitId : Prefs.getInstance(activity).getString("adMobSimpleNativeAdUnitId", "YOUR_ADMOB_SIMPLE_NATIVE_AD_UNIT_ID");
                nativeAd = new NativeAdHolder(activity, rtl, buildAdRequest());
                nativeAd.show(container, nativeAdUnitId, finalAdSize, new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Utility.logInfo("AdManager", "onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Utility.logInfo("AdManager", "onNativeFailedToLoad " + String.valueOf(loadAdError != null ? loadAdError.getCode() : -1));
                    }

                    @Override
                    public void onAdImpression() {
                        Utility.logInfo("AdManager", "onAdImpression");
                    }

                    @Override
                    public void onAdLoaded() {
                        Utility.logInfo("AdManager", "onNativeLoaded");
                        GameStats.getInstance(context).onNativeAdLoaded();
                    }

                    // Opening a native ad is logged as AdUnitOpened, while a banner open is logged
                    // as AdUnitClicked.
                    @Override
                    public void onAdOpened() {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "Native");
                        Utility.logAnalyticsEvent(context, "AdUnitOpened", bundle);
                        Utility.logAnalyticsEvent(context, "NativeAdOpened", bundle);
                        GameStats.getInstance(context).onNativeAdOpened();
                        Prefs.getInstance(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                    }
                });
            }
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * While a load is in flight, a second call does nothing and its listener never hears back.
     * Otherwise the listener is stored and answered in one of three ways: at once with onAdLoaded
     * if an ad is already ready, at once with onAdFailed if loading is impossible (not
     * initialized, disabled, null activity or low memory), or later from the load callback.
     */
    public void loadRewardedVideo(final Activity activity, final AdStateCallback loadListener) {
        if (!rewardedLoading) {
            rewardedLoadListener = loadListener;
            rewardedLoading = true;
            if (!isRewardedReady()) {
                if (initialized && rewardedVideoEnabled && activity != null && !Utility.isInLowMemoryState()) {
                    String adUnit = Prefs.getInstance(activity).getString("adMobVideoAdUnitId", "YOUR_ADMOB_VIDEO_AD_UNIT_ID");
                    Utility.logDebug("AdManager", "loadRewardedVideoAd");
                    // A ChromeBook uses the simple video unit from Prefs, and every other device
                    // uses adMobVideoAdUnitId.
                    RewardedAd.load(activity, !Utility.isChromeBook(activity) ? adUnit : Prefs.getInstance(activity).getString("adMobSimpleVideoAdUnitId", "YOUR_ADMOB_SIMPLE_VIDEO_AD_UNIT_ID"), buildAdRequest(),
                            new RewardedAdLoadCallback() {
                                @Override
                                public void onAdLoaded(RewardedAd ad) {
                                    // The ad is stored before onRewardedVideoLoaded runs, so
                                    // isRewardedReady is true by the time the load listener is
                                    // called.
                                    trackRewardedPaidEvent(activity, ad, ad.getAdUnitId());
                                    rewardedAd = ad;
                                    onRewardedVideoLoaded();
                                }
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    rewardedAd = null;
                                    onRewardedVideoFailedToLoad(adError != null ? adError.getCode() : -1, adError != null ? adError.getMessage() : "NA");
                                }
                            });
                } else {
                    rewardedLoading = false;
                    if (rewardedLoadListener != null) {
                        rewardedLoadListener.onAdFailed();
                    }
                }
            } else {
                rewardedLoading = false;
                if (rewardedLoadListener != null) {
                    rewardedLoadListener.onAdLoaded();
                }
            }
        } else {
            Utility.logInfo("AdManager", "Already busy loading the video ad!");
        }
    }

    /**
     * Tears down the banner and simple banner but keeps the native ad; destroyAll also removes
     * that.
     */
    public void destroy() {
        try {
            destroyBanner();
            if (simpleBanner != null) {
                simpleBanner.destroy();
                simpleBanner = null;
            }
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Pauses every held ad view and sets the paused flag; resume reverses both steps.
     */
    public void pause() {
        try {
            paused = true;
            if (bannerView != null) {
                bannerView.pause();
            }
            if (simpleBanner != null) {
                simpleBanner.pause();
            }
            if (nativeAd != null) {
                nativeAd.pause();
            }
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    public void resume() {
        try {
            paused = false;
            if (bannerView != null) {
                bannerView.resume();
            }
            if (simpleBanner != null) {
                simpleBanner.resume();
            }
            if (nativeAd != null) {
                nativeAd.resume();
            }
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Called from the earned-reward listener during a showing, and counted in analytics and
     * GameStats as a click. With a RewardVideoCallback the reward goes straight to it and any
     * parked reward is dropped. Without one, the reward is parked as the five-element array and,
     * if a PendingRewardCallback is set, handed to it through setPendingRewardListener. A newer
     * parked reward overwrites an older one.
     */
    public void onRewarded(final RewardItem rewardItem, final String rewardKey, final Intent data, final int rewardCoins, final int points, final int coins) {
        Utility.logDebug("AdManager", "onRewarded! currency: " + rewardItem.getType() + "  amount: " + rewardItem.getAmount() + " coins: " + rewardCoins);
        Bundle bundle = new Bundle();
        bundle.putString("type", "RewardedVideo");
        Utility.logAnalyticsEvent(this.context, "AdUnitClicked", bundle);
        Utility.logAnalyticsEvent(this.context, "RewardedAdOpened", bundle);
        Prefs.getInstance(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
        GameStats.getInstance(this.context).onRewardedAdRewarded();
        if (rewardedCallback != null) {
            Utility.logInfo("AdManager", "onWatched callback");
            rewardedCallback.onRewardWatched(rewardKey, data, rewardCoins, points, coins);
            pendingReward = null;
            pendingRewardListener = null;
        } else {
            logAdEvent("game_error", "NoVideoCallBack", "pending_reward " + rewardKey);
            final String msg = "onRewarded -> pending_reward " + rewardKey;
            Exception exception = new Exception(msg);
            Utility.logError("AdManager", "onRewarded -> NoVideoAdCallBack", exception);
            pendingReward = new Object[5];
            pendingReward[0] = rewardKey;
            pendingReward[1] = data;
            pendingReward[2] = rewardCoins;
            pendingReward[3] = points;
            pendingReward[4] = coins;
            if (pendingRewardListener != null) {
                Utility.logInfo("AdManager", "PendingRewardCallback found");
                // Setting the same listener again goes through its delivery path, which passes the
                // parked reward on and clears it.
                setPendingRewardListener(pendingRewardListener);
            } else {
                Utility.logInfo("AdManager", "PendingRewardCallback NOT found");
            }
        }
    }

    /**
     * Clears rewardedReady and rewardedLoading so that the next loadRewardedVideo can start;
     * rewardedAd is set to null by the dismiss callback, and no reload happens here. fullyWatched
     * carries rewardEarned.
     */
    public void onRewardedVideoClosed(final String rewardKey, final Intent data, final int rewardCoins, final int points, final int coins, final boolean fullyWatched) {
        Utility.logDebug("AdManager", "onRewardedVideoAdClosed");
        rewardedReady = false;
        rewardedLoading = false;
        if (rewardedCallback != null) {
            rewardedCallback.onRewardClosed(rewardKey, data, rewardCoins, points, coins, fullyWatched);
        }
        rewardedCallback = null;
    }

    /**
     * Reports failure to the current load listener; the ad field was already set to null by the
     * load callback.
     */
    public void onRewardedVideoFailedToLoad(final int error, final String adError) {
        Utility.logDebug("AdManager", "onRewardedVideoAdFailedToLoad " + String.valueOf(error) + " " + adError);
        rewardedReady = false;
        rewardedLoading = false;
        if (rewardedLoadListener != null) {
            rewardedLoadListener.onAdFailed();
        }
    }

    /**
     * Reports the failure to the show callback with a VideoAdFailedToShow exception, then drops
     * the callback so that it is used once.
     */
    public void onRewardedVideoFailedToShow(final int error, final String adError, final String rewardKey, final Intent data, final int rewardCoins, final int points, final int coins) {
        Utility.logDebug("AdManager", "onRewardedVideoAdFailedToShow " + String.valueOf(error) + " " + adError);
        rewardedReady = false;
        rewardedLoading = false;
        if (rewardedCallback != null) {
            rewardedCallback.onRewardFailed(rewardKey, data, rewardCoins, points, coins, new Exception("VideoAdFailedToShow"));
        }
        rewardedCallback = null;
    }

    /**
     * Called after rewardedAd is set; it sets the flags before notifying the listener, so the
     * listener can show the ad right away.
     */
    public void onRewardedVideoLoaded() {
        Utility.logDebug("AdManager", "onRewardedVideoAdLoaded");
        rewardedReady = true;
        rewardedLoading = false;
        if (rewardedLoadListener != null) {
            rewardedLoadListener.onAdLoaded();
        }
        GameStats.getInstance(context).onRewardedAdLoaded();
    }

    /**
     * The open event goes to the load listener, not to the show callback.
     */
    public void onRewardedVideoOpened() {
        Utility.logDebug("AdManager", "onRewardedVideoAdOpened");
        if (rewardedLoadListener != null) {
            rewardedLoadListener.onAdOpened();
        }
    }

    /**
     * reset(false) keeps the ConsentManager and sets the static instance to null, so init builds a
     * new manager. This object then has null activity and context, so callers must get the new one
     * from getInstance.
     */
    public void restart(final Activity activity) {
        reset(false);
        AdManager.init(activity);
    }

    /**
     * Stores the listener and, if a reward is parked, delivers it at once. The reward is cleared
     * only when its key and the listener are both non-null, so a parked reward with a null key
     * stays parked. The three numbers were boxed as Integer on storing and are unboxed here.
     */
    public void setPendingRewardListener(final PendingRewardCallback listener) {
        Utility.logDebug("AdManager", "setPendingVideoAdRewardListener");
        this.pendingRewardListener = listener;
        if (hasUnclaimedReward()) {
            Object[] reward = collectUnclaimedRewards();
            if (reward != null && reward.length == 5) {
                String rewardKey = (String) reward[0];
                Intent intent = (Intent) reward[1];
                int rewardCoins = (int) reward[2];
                int points = (int) reward[3];
                int coins = (int) reward[4];
                if (rewardKey != null && this.pendingRewardListener != null) {
                    logAdEvent("pending_reward", rewardKey, "rewardCoins " + rewardCoins);
                    this.pendingRewardListener.onPendingReward(rewardKey, intent, rewardCoins, points, coins);
                    this.pendingReward = null;
                }
            }
        }
    }

    /** Forgets the listener if it is still the one set, so a screen that is gone gets no reward. */
    public void removePendingRewardListener(final PendingRewardCallback listener) {
        // Comparing by identity means a screen removing itself cannot clear a listener that a
        // newer screen has set since.
        if (this.pendingRewardListener == listener) this.pendingRewardListener = null;
    }

    /**
     * Clears the container and destroys the old banner before building a new AdView. A ChromeBook
     * uses the simple unit from Prefs and the fixed BANNER size; other devices use an adaptive
     * size only when allowAdaptiveBanners is set. The AdView is added to the container even when
     * loadBanner skips the load because banners are not ready.
     */
    public void showBanner(final Activity activity, final ViewGroup container, final boolean rtl, final String adUnitId) {
        container.removeAllViews();
        destroyBanner();
        final AdView adView = new AdView(activity);
        boolean isAdaptiveBanner = Prefs.getInstance(activity).getBoolean("allowAdaptiveBanners", false);
        String adMobBannerId = adUnitId;
        if (Utility.isChromeBook(activity)) {
            adMobBannerId = Prefs.getInstance(activity).getString("adMobSimpleBannerAdUnitId", "YOUR_ADMOB_SIMPLE_BANNER_AD_UNIT_ID");
            isAdaptiveBanner = false;
        }
        if (!isAdaptiveBanner) {
            adView.setAdSize(AdSize.BANNER);
        } else {
            final int[] screenSize = Utility.getScreenSizeRaw(activity, true);
            final TypedArray playAttributes = activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
            final int baseWidth = (int) playAttributes.getDimension(
                    R.styleable.puzzle_play_bannerInset, 0);
            final int baseAdSize = screenSize[1] - baseWidth - baseWidth;
            final int maxAdSize = (int) playAttributes.getDimension(
                    R.styleable.puzzle_play_bannerMinWidth, 320f);
            final int adSize = computeAdHeight(activity, baseAdSize, maxAdSize);
            final int adSizeY = (int) playAttributes.getDimension(
                    R.styleable.puzzle_play_bannerHeight, 50f);
            playAttributes.recycle();
            // As in showNativeAd, the smaller of the space and the click-rate size, raised to
            // bannerMinWidth, becomes the banner width, and bannerHeight becomes its height.
            int finalAdSize = baseAdSize > adSize ? adSize : baseAdSize; // honor CTR
            finalAdSize = Math.max(finalAdSize, maxAdSize);
            final int adHeight = adSizeY;
            int adWidth = finalAdSize;
            final int adPercentHeight = Utility.percentOfhdpi(activity, adHeight);
            final int adPercentWidth = Utility.percentOfhdpi(activity, adWidth);
            final AdSize adaptiveSize = new AdSize(adPercentWidth, adPercentHeight);
            if (container instanceof RelativeLayout) {
                final RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) container.getLayoutParams();
                lp.width = adWidth;
                lp.height = adHeight;
                // The container is shifted by half the difference between width and height, to the
                // left in RTL layouts. Example: 320 by 50 gives 270 / 2 = 135, or -135 in RTL;
                // with integer division 271 also gives 135.
                int translationX = adWidth - adHeight;
                final int sign = rtl ? -1 : 1;
                translationX = sign * translationX / 2;
                container.setTranslationX(translationX);
                container.requestLayout();
            }
            adView.setAdSize(adaptiveSize);
        }
        adView.setAdUnitId(adMobBannerId);
        loadBanner(adView);
        container.addView(adView);
    }

    /**
     * Replaces any previous simple banner and passes testMode to it. Unlike showBanner, it does
     * not check isBannerReady first.
     */
    public void showSimpleBanner(final Activity activity, final ViewGroup banner) {
        try {
            if (simpleBanner != null) {
                simpleBanner.destroy();
                simpleBanner = null;
            }
            simpleBanner = new SimpleBannerAd(activity, testMode);
            simpleBanner.show(banner, new AdListener() {
                @Override
                public void onAdClosed() {
                    Utility.logInfo("AdManager", "onAdClosed");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Utility.logInfo("AdManager", "onBannerFailedToLoad " + String.valueOf(loadAdError != null ? loadAdError.getCode() : -1));
                }

                @Override
                public void onAdLoaded() {
                    Utility.logInfo("AdManager", "onBannerLoaded");
                    GameStats.getInstance(context).onBannerAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "Banner");
                    Utility.logAnalyticsEvent(context, "AdUnitClicked", bundle);
                    Utility.logAnalyticsEvent(context, "BannerAdOpened", bundle);
                    Prefs.getInstance(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                    GameStats.getInstance(context).onBannerAdOpened();
                }
            });
        } catch (final Exception ex) {
            Utility.logException(ex);
        }
    }

    /**
     * The callback gets true after the interstitial is dismissed or fails to show, and false at
     * once when none is ready. Any exception is printed and the callback is not called.
     */
    public void showInterstitial(final Activity activity, final ResultCallback callback) {
        try {
            if (isInterstitialReady()) {
                // The old callback is detached first so that only the new one gets events for this
                // showing.
                interstitialAd.setFullScreenContentCallback(null);
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialShowing = false;
                        interstitialAd = null;
                        Utility.logInfo("AdManager", "onAdClosed Interstitial");
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        if (adError != null && adError.getMessage() != null) {
                            Utility.logInfo("AdManager", "onAdFailedToShowFullScreenContent " + adError.getMessage());
                        } else {
                            Utility.logInfo("AdManager", "onAdFailedToShowFullScreenContent NA");
                        }
                        interstitialAd = null;
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }
                    @Override
                    public void onAdImpression() {
                        Utility.logInfo("AdManager", "onAdImpression Interstitial");
                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                        interstitialShowing = true;
                        // The reference is dropped as soon as the ad shows, so isInterstitialReady
                        // turns false and another loadInterstitial is needed before the next show.
                        interstitialAd = null;
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "Interstitial");
                        Utility.logAnalyticsEvent(context, "AdUnitOpened", bundle);
                        Utility.logAnalyticsEvent(context, "InterstitialAdOpened", bundle);
                        Prefs.getInstance(context).putString("lastAdInteractionTime", String.valueOf(SystemClock.elapsedRealtime()));
                        GameStats.getInstance(context).onInterstitialAdShown();
                    }
                });
                interstitialAd.show(activity);
            } else {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a ready ad and a non-null activity; otherwise the callback gets onRewardFailed with
     * NOT_READY at once. It sets this showing's callback, clears the pending listener so the
     * reward goes to the callback, and resets rewardEarned. Dismissal then leads to
     * onRewardedVideoClosed, a failed show to onRewardedVideoFailedToShow, and the earned reward
     * to onRewarded. An exception while showing reports INTERNAL_ERROR.
     */
    public void showRewardedVideo(final Activity activity, final String rewardKey, final Intent intent, final int rewardCoins, final int points, final int coins, final RewardVideoCallback callback) {
        Utility.logInfo("AdManager", "showRewardedVideoAd");
        if (isRewardedReady() && activity != null) {
            try {
                rewardedCallback = callback;
                pendingRewardListener = null;
                rewardEarned = false;
                rewardedAd.setFullScreenContentCallback(null);
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // rewardEarned is read here before being reset, so a user who earned the
                        // reward and then closed the ad gets fullyWatched true.
                        onRewardedVideoClosed(rewardKey, intent, rewardCoins, points, coins, rewardEarned);
                        rewardEarned = false;
                        rewardedCallback = null;
                        // After a showing the ad is gone and nothing in this class reloads it; the
                        // caller must call loadRewardedVideo again.
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        onRewardedVideoFailedToShow(adError != null ? adError.getCode() : -1, adError != null ? adError.getMessage() : "NA", rewardKey, intent, rewardCoins, points, coins);
                        rewardedCallback = null;
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        onRewardedVideoOpened();
                    }
                });
                rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        rewardEarned = true;
                        onRewarded(rewardItem, rewardKey, intent, rewardCoins, points, coins);
                    }
                });
            } catch (final Exception e) {
                Utility.logException(e);
                if (callback != null) {
                    callback.onRewardFailed(rewardKey, intent, rewardCoins, points, coins, new Exception("INTERNAL_ERROR"));
                }
            }
        } else {
            if (callback != null) {
                callback.onRewardFailed(rewardKey, intent, rewardCoins, points, coins, new Exception("NOT_READY"));
            }
        }
    }

    /**
     * Drops all three rewarded listeners but keeps the loaded ad and any parked reward.
     */
    public void clearRewardedListeners() {
        Utility.logDebug("AdManager", "clearRewardedVideoStateListeners");
        rewardedLoadListener = null;
        rewardedCallback = null;
        pendingRewardListener = null;
    }

    /**
     * Destroys the native ad, simple banner and banner view, and sets each reference to null.
     */
    public void destroyAll() {
        try {
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            if (simpleBanner != null) {
                simpleBanner.destroy();
                simpleBanner = null;
            }
            if (bannerView != null) {
                bannerView.destroy();
                bannerView = null;
            }
        } catch (final Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * onAdLoaded and onAdFailed end a loadRewardedVideo call, and onAdOpened follows when the
     * full-screen ad appears.
     */
    public interface AdStateCallback {
        void onAdFailed();

        void onAdLoaded();

        void onAdOpened();
    }

    /**
     * Callers pass rewardKey, intent, rewardCoins, points and coins in that order, so amount,
     * coins and puzzles receive the last three.
     */
    public interface PendingRewardCallback {

        void onPendingReward(final String key, final Intent data, final int amount, final int coins, final int puzzles);

    }

    /**
     * The values arrive in the same positional order as PendingRewardCallback; onRewardFailed
     * carries NOT_READY, INTERNAL_ERROR or VideoAdFailedToShow.
     */
    public interface RewardVideoCallback {

        void onRewardWatched(final String key, final Intent data, final int amount, final int coins, final int puzzles);

        void onRewardClosed(final String key, final Intent data, final int amount, final int coins, final int puzzles, final boolean fullyWatched);

        void onRewardFailed(final String key, final Intent data, final int amount, final int coins, final int puzzles, final Exception ex);
    }

}
