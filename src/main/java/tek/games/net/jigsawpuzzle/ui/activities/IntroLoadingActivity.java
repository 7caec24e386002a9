/*
 * Splash screen that shows a percentage label while a background thread warms up app services,
 * then forwards to the puzzle list or, for some early users, into a templated puzzle. After a 500
 * ms delay, startBackgroundTasks starts a performance trace, arms an 8-second fallback and runs
 * initServices on a new thread, which reports progress through setLoadingProgress; every label
 * update is posted to the main-thread handler. The completion callback and the timers all end in
 * openPuzzleList, where the launched flag and GameStats.isLoaded allow a single launch.
 * Install-source detection chains the install referrer, a Firebase dynamic link and intent data.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import app.util.AppContextHolder;
import app.util.AppInitializer;
import app.util.DeepLinkTracker;
import app.util.LaunchIntentHelper;
import app.util.PuzzleMeta;
import app.util.Prefs;
import app.util.StartupTasks;
import app.util.Utility;

import data.GameStats;
import data.PuzzleItem;
import data.TemplatedPuzzleCatalog;

import base.BaseActivity;

import feedback.FeedbackManager;

import ads.AdManager;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdHocRewardedVideoDialog;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.ProgressCallback;

/**
 * IntroLoadingActivity: a splash screen that warms up app services in the background,
 * then opens PuzzleListActivity (or a templated puzzle if applicable).
 */
public class IntroLoadingActivity extends BaseActivity {
    /**
     * Upper bound for the splash: startBackgroundTasks schedules openPuzzleList this long after it
     * runs, so roughly 8.5 s after onCreate counting the initial 500 ms delay; even then nothing
     * launches unless GameStats reports loaded.
     */
    private final long maxWaitMillis = 8_000; // max wait time before forwarding to puzzle list
    /**
     * Created during construction on the main thread, so the no-argument constructor binds it to
     * the main looper; every runnable posted here, including label updates from the worker thread,
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    // --- Callback to be invoked by GameStats when it's done loading.
    private ResultCallback loadingCallback;
    /**
     * Holds the localized loading text; initServices fills it from the worker thread, and
     * setLoadingProgress fills it itself if a progress post runs while it is still empty.
     */
    private String loadingText = "";
    /**
     * Set to true as the first step of a launch in openPuzzleList; every caller reaches
     * openPuzzleList through the main-thread handler, so later calls from the timeout, the
     * completion callback or the 3-second wait see it and return without starting another
     * activity.
     */
    private boolean launched = false; // prevent double launches
    /**
     * Started in startBackgroundTasks and stopped once in openPuzzleList; it stays null if
     * creating it threw, which is why the stop is guarded.
     */
    private Trace startupTrace; // performance trace

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_loading);
        // Looks up the background, puzzle-piece and label views that setLoadingProgress and
        // releaseResources work on.
        bindViews();

        // Run the heavy work shortly after the layout is set
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Deferred by 500 ms so the splash layout can appear before the trace, the timeout
                // and the worker thread start; releaseResources removes this runnable if the
                // activity is destroyed first.
                startBackgroundTasks();
            }
        }, 500);
    }

    /**
     * Kept as fields so onConfigurationChanged can rebind them and releaseResources can clear
     * their animations and drawables; waitLabel is the LabelView that shows the percentage and
     * shimmer.
     */
    private ImageView backgroundImage, puzzlePieceImage;
    private LabelView waitLabel;

    /**
     * Starts Firebase trace, schedules max wait, then runs background service init.
     */
    private void startBackgroundTasks() {
        // A failure to create or start the trace is only logged; the timeout and the worker thread
        // are started either way.
        try {
            startupTrace = FirebasePerformance.getInstance().newTrace("introLoadingTrace");
            startupTrace.start();
        } catch (Exception ep) {
            Utility.logException(ep);
        }

        // Max delay safeguard: if not loaded in maxWaitMillis, try to start PuzzleListActivity
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utility.logInfo("IntroLoadingActivity", "MAX_WAIT_ALLOWED timed out");
                // The fallback fires even while loading is still running; openPuzzleList then
                // launches only if GameStats.isLoaded() is already true, otherwise this tick does
                // nothing and completion must come from the loading callback.
                openPuzzleList();
            }
        }, maxWaitMillis);

        // Run actual loading logic in a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // initServices runs off the main thread so its setup does not block the UI;
                    // any exception it throws is caught below and logged, leaving the splash to
                    // whatever callbacks were already scheduled.
                    initServices();

                    // Only on devices Utility.isDebugDevice() accepts is the messaging token
                    // requested and written to the log once the task succeeds; a failed task logs
                    // nothing.
                    if (Utility.isDebugDevice()) {
                        FirebaseMessaging.getInstance()
                                .getToken()
                                .addOnCompleteListener(new OnCompleteListener() {
                                    @Override
                                    public void onComplete(Task task) {
                                        if (task.isSuccessful()) {
                                            String token = task.getResult().toString();
                                            Utility.logInfo("IntroLoadingActivity", "FirebaseToken: " + token);
                                        }
                                    }
                                });
                    }
                } catch (Exception e) {
                    Utility.logException(e);
                }
            }
        }).start();
    }

    /**
     * Sends Firebase analytics event with truncated value.
     */
    private void logActionEvent(String symbol, String action, String actionValue) {
        // Caps the value at 80 characters before it is sent, e.g. a 120-character referrer is
        // reduced to its first 80; actionValue must be non-null since length() is called on it.
        actionValue = (actionValue.length() > 80) ? actionValue.substring(0, 80) : actionValue;

        Bundle param = new Bundle();
        param.putString("actionValue", actionValue);
        param.putString("action", action);
        // symbol becomes the event name while action and actionValue travel as parameters;
        // initServices, for instance, passes "app_usage", a usage bucket name and the raw count.
        Utility.logAnalyticsEvent(getApplicationContext(), symbol, param);
    }

    /**
     * Core initializer: sequentially warms up app services.
     * - Fetches deep link & install referrer
     * - Sets progress % along the way
     */
    private void initServices() {
        // Invoked by GameStats.fetch when loading completes; the launch is posted to the handler
        // so openPuzzleList runs on the main thread whichever thread calls back, and the 100%
        // update posts itself through setLoadingProgress.
        loadingCallback = new ResultCallback() {
            @Override
            public void onResult(final Object resultObject) {
                setLoadingProgress(100);
                handler.post(new Runnable() {
                    public void run() {
                        openPuzzleList();
                    }
                });
            }
        };
        // Progress 0 also starts the label's shimmer in setLoadingProgress; the following steps
        // raise the value in fixed increments up to 70 before the usage-dependent branch.
        setLoadingProgress(0);
        Prefs.getInstance(this);
        Prefs.getInstance(this).setFirstLaunch(true);
        setLoadingProgress(5);
        // The string is read through the context that AppContextHolder returns and stored, so
        // later label updates do not have to fetch it again.
        Resources res = AppContextHolder.get(this).getResources();
        loadingText = res.getString(R.string.loading_dot_dot_dot);
        setLoadingProgress(10);
        // GameStats.load reports steps on the 10–50 band: each step adds 5 to a base of 10, capped
        // at 50, so step 3 shows 25% and step 8 or more shows 50%.
        final GameStats gameStats = GameStats.load(this, new ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                int amendProgress = 10 + (progress * 5);
                if (amendProgress > 50) amendProgress = 50;
                setLoadingProgress(amendProgress);
            }
        });

        // Set to 50 once load returns, which covers a load that reported fewer than 8 steps (step
        // 7 would only show 45%).
        setLoadingProgress(50);
        FeedbackManager.init(this);
        setLoadingProgress(55);
        // AdManager.init is posted to the main thread instead of being called here, so it runs on
        // the UI thread while the worker moves on to the next steps.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdManager.init(IntroLoadingActivity.this);
            }
        });

        AdHocRewardedVideoDialog.prepare(this);
        LaunchIntentHelper.prepare(this);
        setLoadingProgress(60);
        AppInitializer.initialize(this);
        setLoadingProgress(65);
        // handleInstallReferrer only starts asynchronous lookups and returns, so the progress
        // steps continue without waiting for a referrer.
        handleInstallReferrer(getIntent());
        handleDeepLink(getIntent());
        setLoadingProgress(70);

        // The stored usage counter picks the branch below: above 2 runs setup tasks and fetches
        // stats, exactly 2 only fetches, and 1 or less waits 3 seconds instead of fetching.
        int usageCount = Prefs.getInstance(this).getInt("appUsageCounter", 0);
        // Utility.getUsageCountRange maps the count to a bucket name that becomes the event's
        // action, with the raw count sent as its value.
        String bucketName = Utility.getUsageCountRange(usageCount);
        logActionEvent("app_usage", bucketName, String.valueOf(usageCount));
        if (usageCount > 1) {
            if (usageCount > 2) {
                runSetupTasks();
            }

            setLoadingProgress(75);
            // The supplied callback will be invoked once the load is complete.
            // GameStats provides incremental progress updates via the ProgressCallback.
            gameStats.fetch(loadingCallback, new ProgressCallback() {
                @Override
                public void onProgress(int progress) {
                    int amendProgress = 75 + (progress * 10);
                    if (amendProgress > 99) amendProgress = 99;
                    setLoadingProgress(amendProgress);
                }
            });
        } else {
            setLoadingProgress(78);
            // Without a fetch, the splash waits 3 s, then reports 100% and calls openPuzzleList;
            // the null check skips that once releaseResources has cleared loadingCallback.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingCallback != null) {
                        setLoadingProgress(100);
                        openPuzzleList();
                    }
                }
            }, 3000);
        }
    }

    private void bindViews() {
        // Sets the layout before the lookups, so when called from onConfigurationChanged the views
        // come from the layout inflated for the new configuration.
        setContentView(R.layout.activity_intro_loading);
        backgroundImage = findViewById(R.id.imgBackground);
        puzzlePieceImage = findViewById(R.id.imgPuzzlePiece);
        waitLabel = findViewById(R.id.lblPleaseWait);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Preserve label state after config change
        CharSequence labelText = waitLabel.getText();
        // bindViews inflates fresh views, so the text read just before is copied onto the new
        // label; without it the percentage would revert to the layout's default text until the
        // next progress update.
        bindViews();
        waitLabel.setText(labelText);
    }

    private void releaseResources() {
        // Removing every callback and message cancels the 500 ms start, the 8-second fallback, the
        // 3-second wait and queued label updates, so none of them touch views or launch activities
        // after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Clearing the callback is a second guard: the 3-second runnable checks it before
        // reporting 100% and launching.
        if (loadingCallback != null) {
            loadingCallback = null;
        }

        if (waitLabel != null) {
            waitLabel.stopShimmer();
        }

        // Clearing animations, bitmaps and background drawables lets go of the image memory the
        // splash views held.
        if (puzzlePieceImage != null) {
            puzzlePieceImage.clearAnimation();
            puzzlePieceImage.setImageBitmap(null);
            puzzlePieceImage.setBackgroundResource(0);
        }

        if (backgroundImage != null) {
            backgroundImage.clearAnimation();
            backgroundImage.setImageBitmap(null);
            backgroundImage.setBackgroundResource(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception during cleanup is swallowed so that super.onDestroy() is still reached.
        try {
            releaseResources();
        } catch (Exception ep) {

        }

        super.onDestroy();
    }

    /**
     * Preserve incoming notification extras and add app source metadata.
     */
    private void attachNotificationExtras(Intent origIntent, Intent newIntent) {
        // If the original intent carries a notificationSource extra, all its extras are copied to
        // the new intent; in every other case, including a null intent or no extras,
        // LaunchIntentHelper.addSource tags it instead. Errors are logged and the caller still
        // starts the intent.
        try {
            String notifySource = "notificationSource";
            if (origIntent != null) {
                Bundle origExtra = origIntent.getExtras();
                if (origExtra != null) {
                    if (origExtra.get(notifySource) != null)
                        newIntent.putExtras(origIntent); // propagate extras
                    else LaunchIntentHelper.addSource(newIntent);
                } else LaunchIntentHelper.addSource(newIntent);
            } else LaunchIntentHelper.addSource(newIntent);
        } catch (Exception ep) {
            Utility.logException(ep);
        }
    }

    /**
     * Checks install referrer/deep links to set user install source.
     */
    private void handleInstallReferrer(final Intent intent) {
        // Runs only while the usage counter is below 3 and no install source has been saved yet.
        try {
            int appUsageCounter = Prefs.getInstance(this).getInt("appUsageCounter", 0);
            String appInstallSource = Prefs.getInstance(this).getString("appInstallSource", "");
            if (appUsageCounter < 3 && appInstallSource.length() == 0) {
                // The lookups run one after another: the install referrer first, then the Firebase
                // dynamic link, and only then are the stored and intent-supplied referrers
                // combined; each step continues only when the previous one invokes its callback.
                fetchInstallReferrer(new ResultCallback() {
                    public void onResult(Object resultObject) {
                        try {
                            receiveFirebaseInvitation(new ResultCallback() {
                                public void onResult(Object resultObject) {
                                    try {
                                        // referrerStr collects the chosen referrer: a stored
                                        // install_referrer first, replaced by a decrypted
                                        // market_referrer extra, while the link's referrer query
                                        // parameter is used only if both left it empty.
                                        String referrerStr = "";
                                        String installReferrer = Prefs.getInstance(IntroLoadingActivity.this).getString("install_referrer", "");
                                        if (installReferrer.length() > 0) {
                                            logActionEvent("app_referrer", "install_referrer", installReferrer);
                                            referrerStr = installReferrer;
                                            // Clears the stored value once it has been logged and
                                            // copied into referrerStr.
                                            Prefs.getInstance(IntroLoadingActivity.this).putString("install_referrer", "");
                                        }

                                        if (intent != null) {
                                            Bundle bundle = intent.getExtras();
                                            if (bundle != null) {
                                                String key = "market_referrer";
                                                String marketRefer = bundle.getString(key);
                                                if ((marketRefer != null) && (marketRefer.length() > 0)) {
                                                    // Utility.decryptAes is given "share" and the extra;
                                                    // a null or empty result is ignored and the earlier
                                                    // referrer stays.
                                                    String inviteReferrer = Utility.decryptAes("share", marketRefer);
                                                    if ((inviteReferrer != null) && (inviteReferrer.length() > 0)) {
                                                        // Keep only the part before the first '|'
                                                        inviteReferrer = inviteReferrer.split("\\|")[0];
                                                        logActionEvent("app_referrer", key, inviteReferrer);
                                                        referrerStr = inviteReferrer;
                                                    }
                                                }
                                            }

                                            Uri intentData = intent.getData();
                                            // The query parameter is only consulted when no
                                            // earlier source produced a referrer.
                                            if ((intentData != null) && referrerStr.length() == 0) {
                                                String queryReferrer = intentData.getQueryParameter("referrer");
                                                if ((queryReferrer != null) && (queryReferrer.length() > 0)) {
                                                    queryReferrer = Utility.decryptAes("share", queryReferrer);
                                                    if ((queryReferrer != null) && (queryReferrer.length() > 0)) {
                                                        // As with the extra, only the text before the first
                                                        // '|' is kept, so a decrypted "abc|123" yields
                                                        // "abc".
                                                        queryReferrer = queryReferrer.split("\\|")[0];
                                                        referrerStr = queryReferrer;
                                                        logActionEvent("app_referrer", "open_channel", queryReferrer);
                                                    }
                                                }
                                            }
                                        }

                                        // The checks run in order and a later match overwrites an
                                        // earlier one, so a referrer containing both "campaign"
                                        // and "scoreShare" is classified as scoreShare; one
                                        // matching none of them stays "unknown".
                                        if (referrerStr.length() > 0) {
                                            String referrerSource = "unknown";
                                            if (referrerStr.indexOf("organic") > -1)
                                                referrerSource = "playStoreOrganic";
                                            if (referrerStr.indexOf("campaign") > -1)
                                                referrerSource = "googleAds";
                                            if (referrerStr.indexOf("orgShare") > -1)
                                                referrerSource = "organicShare";
                                            if (referrerStr.indexOf("scoreShare") > -1)
                                                referrerSource = "scoreShare";
                                            if (referrerStr.indexOf("inviteShare") > -1)
                                                referrerSource = "inviteShare";

                                            Utility.setAnalyticsUserProperty(IntroLoadingActivity.this, "app_install_source", referrerSource);
                                            // Saving the source also makes the length check at the
                                            // top of this method skip all of this on later
                                            // launches.
                                            Prefs.getInstance(IntroLoadingActivity.this).putString("appInstallSource", referrerSource);
                                        }

                                    } catch (Exception exception) {
                                        Utility.logException(exception);
                                    }
                                }
                            });

                        } catch (Exception exception) {
                            Utility.logException(exception);
                        }
                    }
                });
            }
        } catch (Exception ep) {
            Utility.logException(ep);
        }
    }

    /**
     * Handles deep links and tracks their events.
     */
    private void handleDeepLink(final Intent intent) {
        // A null intent is skipped; otherwise scheme, host and path must all be present before
        // anything is compared.
        if (intent != null) {
            try {
                Uri appLinkData = intent.getData();
                if (appLinkData != null) {
                    String linkPath = appLinkData.getPath();
                    String linkHost = appLinkData.getHost();
                    String linkScheme = appLinkData.getScheme();
                    if (linkScheme != null && linkPath != null && linkHost != null) {
                        // Locale.ROOT keeps lowercasing independent of the device language; the
                        // comparisons below are case-insensitive as well.
                        Locale locale = Locale.ROOT;
                        String dynamicLinkScheme = linkScheme.toLowerCase(locale);
                        String dynamicLinkHost = linkHost.toLowerCase(locale);
                        String dynamicLinkPath = linkPath.toLowerCase(locale);
                        // Only the listed schemes combined with the listed hosts qualify; any
                        // other link is ignored without tracking.
                        if ((dynamicLinkScheme.equalsIgnoreCase("http")
                                || dynamicLinkScheme.equalsIgnoreCase("https")
                                || dynamicLinkScheme.equalsIgnoreCase("puzzlecrown"))
                                && (dynamicLinkHost.equalsIgnoreCase("open")
                                || dynamicLinkHost.equalsIgnoreCase("open.applinks.example")
                                || dynamicLinkHost.equalsIgnoreCase("share"))) {
                            String eventName = appLinkData.getQueryParameter("eventname");
                            String pid = appLinkData.getQueryParameter("pid");
                            // An eventname parameter takes priority and is tracked under its own
                            // name; without one, a link whose path is "/share" or empty is tracked
                            // as "share" only when it also carries a non-empty pid.
                            if (eventName != null && eventName.length() > 0) {
                                DeepLinkTracker.track(eventName, appLinkData);
                            } else if ((dynamicLinkPath.equalsIgnoreCase("/share") || dynamicLinkPath.length() == 0) && pid != null && pid.length() > 0) {
                                DeepLinkTracker.track("share", appLinkData);
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                Utility.logException(exception);
            }
        }
    }

    /**
     * Executes the startup & deferred tasks.
     */
    private void runSetupTasks() {
        try {
            // attach is called first, then the startup tasks and then the deferred ones; an
            // exception at any step is logged and skips the remaining steps.
            StartupTasks startupTasks = new StartupTasks();
            startupTasks.attach(this);
            startupTasks.runStartup();
            startupTasks.runDeferred();
        } catch (Exception ep) {
            Utility.logException(ep);
        }
    }

    /**
     * Applies experiment variant settings based on prefs.
     */

    private void applyExperimentVariant() {
        try {
            // Applies only when a variant has been stored (the default is -1) and the usage
            // counter is exactly 1; variant values outside 0–7 change nothing and log no event.
            int variant = Prefs.getInstance(this).getInt("experiment_2_variant", -1);
            int appUsageCounter = Prefs.getInstance(this).getInt("appUsageCounter", 0);
            if ((variant != -1) && (appUsageCounter == 1)) {
                String analyticsLabel = "experiment_2_activation";

                // Every handled variant writes enableFirstTemplatedTutorial, "true" for 0–2 and
                // "false" for 3–7, and some also set a board background, background preview,
                // step-by-step tutorial or templated first puzzle; each logs the same activation
                // event with an empty bundle.
                if (variant == 0) {
                    Prefs.getInstance(this).putString("enableFirstTemplatedTutorial", "true");
                    Utility.logAnalyticsEvent(getApplicationContext(), analyticsLabel, new Bundle());
                } else if (variant == 1) {
                    Prefs.getInstance(this).putString("enableFirstTemplatedTutorial", "true");
                    Prefs.getInstance(this).putString("board_background_image_path", "assets/backgrounds/board_background_4.jpg");
                    Utility.logAnalyticsEvent(getApplicationContext(), analyticsLabel, new Bundle());
                } else if (variant == 2) {
                    Prefs.getInstance(this).putString("enableFirstTemplatedTutorial", "true");
                    Prefs.getInstance(this).putString("board_background_image_path", "assets/backgroundTiles/board_tile_9.jpg");
                    Utility.logAnalyticsEvent(getApplicationContext(), analyticsLabel, new Bundle());
                } else if (variant == 3) {
                    Prefs.getInstance(this).putString("enableFirstTemplatedTutorial", "false");
                    Utility.logAnalyticsEvent(getApplicationContext(), analyticsLabel, new Bundle());
                } else if (variant == 4) {
                    Prefs.getInstance(this).putString("enableFirstTemplatedTutorial", "false");
                    Prefs.getInstance(this).putString("inGameBackgroundPreviewOn", "true");
                    Utility.logAnalyticsEvent(getApplicationContext(), analyticsLabel, new Bundle());
                } else if (variant == 5) {
                    Prefs.getInstance(this).putString("enableFirstTemplatedTutorial", "false");
                    Prefs.getInstance(this).putString("enableStepByStepTutorial", "true");
                    Utility.logAnalyticsEvent(getApplicationContext(), analyticsLabel, new Bundle());
                } else if (variant == 6) {
                    Prefs.getInstance(this).putString("enableFirstTemplatedTutorial", "false");
                    Prefs.getInstance(this).putString("enableStepByStepTutorial", "true");
                    Prefs.getInstance(this).putString("inGameBackgroundPreviewOn", "true");
                    Utility.logAnalyticsEvent(getApplicationContext(), analyticsLabel, new Bundle());
                } else if (variant == 7) {
                    Prefs.getInstance(this).putString("enableFirstTemplatedTutorial", "false");
                    Prefs.getInstance(this).putString("enableStepByStepTutorial", "true");
                    Prefs.getInstance(this).putString("enableFirstPuzzleAsTemplated", "true");
                    Utility.logAnalyticsEvent(getApplicationContext(), analyticsLabel, new Bundle());
                }
            }

        } catch (Exception ep) {
            Utility.logException(ep);
        }
    }

    /**
     * Fetches Firebase Dynamic Link invitation,
     * persists referrer, and notifies callback.
     */
    private void receiveFirebaseInvitation(final ResultCallback callback) {
        // Asks Firebase Dynamic Links for link data attached to the launching intent; both
        // listeners are scoped to this activity, so they are removed if it stops before the task
        // finishes.
        try {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(IntroLoadingActivity.this, new OnSuccessListener<PendingDynamicLinkData>() {
                        private void handleLink(PendingDynamicLinkData deepLink) {
                            if (deepLink != null) {
                                Uri uri = deepLink.getLink();
                                if (uri != null) {
                                    // The invite code is the link's q parameter, passed through
                                    // Utility.decryptAes with "share"; the part before the first
                                    // '|' is stored as install_referrer and handed to the
                                    // callback. If the link has no usable q value, the callback is
                                    // not invoked.
                                    String inviteCode = uri.getQueryParameter("q");
                                    if (inviteCode != null && inviteCode.length() > 0) {
                                        String refererCode = Utility.decryptAes("share", inviteCode);
                                        if (refererCode != null && refererCode.length() > 0) {
                                            String referer = refererCode.split("\\|")[0];
                                            Prefs.getInstance(IntroLoadingActivity.this).putString("install_referrer", referer);
                                            if (callback != null) {
                                                callback.onResult(referer);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // No link data completes the chain with an empty string.
                                Utility.logInfo("IntroLoadingActivity", "receiveFireBaseInvitations -> no data");
                                if (callback != null) {
                                    callback.onResult("");
                                }
                            }
                        }

                        public void onSuccess(PendingDynamicLinkData deepLink) {
                            handleLink(deepLink);
                        }
                    })
                    .addOnFailureListener(IntroLoadingActivity.this, new OnFailureListener() {
                        public void onFailure(Exception ep) {
                            if (callback != null) {
                                callback.onResult("");
                            }
                            Utility.logInfo("IntroLoadingActivity", "receiveFireBaseInvitations -> onFailure");
                        }
                    });

        } catch (Exception ep) {
            // A failure while setting up the request still completes the chain with an empty
            // result.
            if (callback != null) {
                callback.onResult("");
            }
            Utility.logException(ep);
        }
    }

    /**
     * Retrieves Play Store install referrer and persists it.
     */
    private void fetchInstallReferrer(final ResultCallback callback) {
        try {
            // A referrer already stored is returned at once, so the referrer service is contacted
            // only while install_referrer is empty.
            String installReferrer = Prefs.getInstance(this).getString("install_referrer", "");
            if (installReferrer.length() > 0) {
                if (callback != null) {
                    callback.onResult(installReferrer);
                }
            } else {
                // The client connects asynchronously and reports through the listener; each branch
                // of onInstallReferrerSetupFinished ends the connection.
                final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            try {
                                // On OK the referrer string is stored and passed on; if reading it
                                // throws, the connection is closed and the error logged without
                                // calling the callback.
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                String referrer = response.getInstallReferrer();
                                Prefs.getInstance(IntroLoadingActivity.this).putString("install_referrer", referrer);
                                referrerClient.endConnection();
                                Utility.logInfo("IntroLoadingActivity", "onInstallReferrerSetupFinished OK -> " + referrer);
                                if (callback != null) {
                                    callback.onResult(referrer);
                                }
                            } catch (Exception ep) {
                                referrerClient.endConnection();
                                Utility.logException(ep);
                            }
                        } else {
                            referrerClient.endConnection();
                            // FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE complete with an empty
                            // string; other non-OK codes end the connection without a callback.
                            if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                                Utility.logInfo("IntroLoadingActivity", "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED");
                                if (callback != null) {
                                    callback.onResult("");
                                }
                            } else {
                                if (responseCode == InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE) {
                                    Utility.logInfo("IntroLoadingActivity", "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE");
                                    if (callback != null) {
                                        callback.onResult("");
                                    }
                                }
                            }
                        }
                    }

                    // A disconnect completes with an empty string, as does an exception thrown
                    // while building or connecting the client.
                    public void onInstallReferrerServiceDisconnected() {
                        Utility.logInfo("IntroLoadingActivity", "onInstallReferrerServiceDisconnected");
                        if (callback != null) {
                            callback.onResult("");
                        }
                    }
                });
            }

        } catch (Exception ep) {
            if (callback != null) {
                callback.onResult("");
            }
            Utility.logException(ep);
        }
    }

    /**
     * Updates waitLabel text with the loading percentage and toggles the shimmer effect.
     */
    private void setLoadingProgress(final int percent) {
        // Callable from the worker thread because all view work is posted to the main-thread
        // handler; updates are applied in the order they were posted.
        try {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        if (loadingText.length() == 0) {
                            Resources res = getResources();
                            loadingText = res.getString(R.string.loading_dot_dot_dot);
                        }

                        // The label is the loading text without "..." plus a space and the
                        // percentage: a text "Wait..." with 45 becomes "Wait 45%".
                        String label = loadingText.replace("...", "") + " " + String.valueOf(percent) + "%";

                        // Create a SpannableString from the text
                        SpannableString spannableString = new SpannableString(label);

                        // Apply a relative size span to the percentage value. The "0.8f" scales the text to 80% of its default size.
                        int loc = label.lastIndexOf(" ");
                        // The span starts at the last space, so " 45%" is drawn at 80% size; this
                        // relies on the percentage being the final word of the label.
                        spannableString.setSpan(new RelativeSizeSpan(0.8f), loc, label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        // Set the spannable string to the TextView
                        waitLabel.setText(spannableString);

                        // 0 starts the shimmer and 100 stops it; values in between only change the
                        // text.
                        if (percent == 0) {
                            waitLabel.startShimmer(50, 1500, 0, ContextCompat.getColor(IntroLoadingActivity.this, R.color.colorShimmer));
                        } else if (percent == 100) {
                            waitLabel.stopShimmer();
                        }
                    } catch (Exception ep) {
                        Utility.logException(ep);
                    }

                }
            });

        } catch (Exception ep) {
            Utility.logException(ep);
        }
    }

    /**
     * Loads a random templated puzzle, copies data, then launches
     * PuzzlePlayActivity in templated mode.
     */
    private void openTemplatedPuzzle() {
        try {
            // Any null or empty step (no JSON, no catalog, no puzzles) falls through to opening
            // PuzzleListActivity below.
            JSONObject object = Utility.readJsonAssetFile(IntroLoadingActivity.this, "assets/templatedData/templatedPuzzles.json", "");
            if (object != null) {
                TemplatedPuzzleCatalog templatedPuzzleCatalog = TemplatedPuzzleCatalog.fromJson(object);
                if (templatedPuzzleCatalog != null) {
                    List<PuzzleItem> puzzleItems = templatedPuzzleCatalog.getPuzzles();
                    if ((puzzleItems != null) && (puzzleItems.size() > 0)) {
                        SecureRandom random = new SecureRandom();
                        // SecureRandom picks an index in 0..size-1, so any puzzle in the catalog
                        // can be chosen.
                        PuzzleItem puzzleItem = puzzleItems.get(random.nextInt(puzzleItems.size()));
                        if (puzzleItem != null) {
                            String gridLayout = "7x5";
                            // Both awards come from PuzzleMeta for the 7x5 grid: index 0 is the
                            // coin award and index 1 the star points.
                            int puzzleCoinAward = PuzzleMeta.getMetaValues(IntroLoadingActivity.this, gridLayout)[0];
                            int starPoint = PuzzleMeta.getMetaValues(IntroLoadingActivity.this, gridLayout)[1];
                            String uuid = puzzleItem.getUuid();
                            String puzzleImagePath = puzzleItem.getImagePath(IntroLoadingActivity.this, true);
                            String extendedCachePath = Utility.getPuzzleHistoryFilesPath(IntroLoadingActivity.this);
                            String boardPath = "assets/metaData/" + "7x5" + ".json";
                            // Slashes and dots become underscores to form folder names, e.g. uuid
                            // "a/b.jpg" becomes "a_b_jpg" and the board path becomes
                            // "assets_metaData_7x5_json".
                            String sourceKey = uuid.replace("/", "_").replace(".", "_");
                            String metaKey = boardPath.replace("/", "_").replace(".", "_");
                            // The folder joins the history path, the board key, "noneRotating" and
                            // the puzzle key; the temp board and inventory files are deleted,
                            // recreated and filled from the bundled 7x5 templates.
                            String folderPath = extendedCachePath + "/" + metaKey + "/noneRotating/" + sourceKey;
                            String board = folderPath + "/puzzleBoard.tmp";
                            String inventory = folderPath + "/puzzleInventory.tmp";
                            Utility.deleteFileOrDirectory(board);
                            Utility.createFile(board);
                            Utility.deleteFileOrDirectory(inventory);
                            Utility.createFile(inventory);
                            Utility.copyAsset(this, "assets/templatedData/board7x5.json", board);
                            Utility.copyAsset(this, "assets/templatedData/inventory7x5.json", inventory);
                            // fromHistory and templatedPuzzle are set to true and rotationEnabled
                            // to false, matching the noneRotating folder the files were copied
                            // into.
                            Intent launchIntent = new Intent(IntroLoadingActivity.this, PuzzlePlayActivity.class);
                            launchIntent.putExtra("puzzleItem", puzzleItem.toBundle());
                            launchIntent.putExtra("fromHistory", true);
                            launchIntent.putExtra("templatedPuzzle", true);
                            launchIntent.putExtra("rotationEnabled", false);
                            launchIntent.putExtra("puzzleUUID", uuid);
                            launchIntent.putExtra("metaDataPath", "assets/metaData/" + "7x5" + ".json");
                            launchIntent.putExtra("puzzleImagePath", puzzleImagePath);
                            launchIntent.putExtra("puzzleCoinAward", puzzleCoinAward);
                            launchIntent.putExtra("puzzleStarAward", starPoint);
                            startActivity(launchIntent);
                            // Returning here skips the fallback launch of the puzzle list below.
                            return;
                        }
                    }
                }
            }

            Intent launchIntent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
            attachNotificationExtras(getIntent(), launchIntent);
            startActivity(launchIntent);

        } catch (Exception ep) {
            // An exception is only logged; in that case this method starts no activity.
            Utility.logException(ep);
        }
    }

    /**
     * Chooses the next activity (puzzle list vs templated puzzle)
     * based on first-launch metrics and prefs.
     */
    private void openPuzzleList() {

        try {
            // Proceeds only once stats report loaded and no launch has happened yet; a call before
            // loading finishes does nothing, which is why the 8-second fallback may not launch.
            if (GameStats.isLoaded() && !launched) {
                launched = true;

                if (startupTrace != null) {
                    Utility.logInfo("IntroLoadingActivity", "startPuzzleListActivity");
                    startupTrace.stop();
                }

                // Experiment settings are applied just before the preferences below are read.
                applyExperimentVariant();
                int appUsageCounter = Prefs.getInstance(this).getInt("appUsageCounter", 0);
                boolean gameTutorialSeen = Prefs.getInstance(this).getBoolean("isGameTutorialSeen", false);
                boolean enableFirstTemplatedTutorial = Prefs.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
                boolean firstTemplatedTutorialSeen = Prefs.getInstance(this).getBoolean("firstTemplatedTutorialSeen", false);
                // The templated puzzle opens only if the tutorial flag is on, neither tutorial has
                // been seen and at most 3 launches have been counted; a counter of 4, for example,
                // always goes to the list.
                if (enableFirstTemplatedTutorial && !firstTemplatedTutorialSeen && (appUsageCounter <= 3) && !gameTutorialSeen) {
                    openTemplatedPuzzle();
                } else {
                    Intent launchIntent = new Intent(IntroLoadingActivity.this, PuzzleListActivity.class);
                    attachNotificationExtras(getIntent(), launchIntent);
                    startActivity(launchIntent);
                }

                // The slide transition applies to the activity just started, and finishAffinity
                // closes the splash and any activities below it in the task, so back does not
                // return here.
                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                ActivityCompat.finishAffinity(this);
            }

        } catch (Exception ep) {
            // Errors are logged with a fixed message only; if the failure comes after launched was
            // set, later calls return without retrying.
            Utility.logInfo("IntroLoadingActivity", "startPuzzleListActivity ERR");
        }
    }

}
