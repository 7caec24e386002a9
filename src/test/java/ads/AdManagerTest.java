/*
 * Robolectric tests of the ad manager together with consent, covering: rewarded video rewards,
 * pending rewards, non-personalised requests, the rewarded video shown before a reward-eligible
 * puzzle starts, the list's interstitial, and consent asked again in the EEA. AdManager is a
 * shared singleton, so setUp resets it and builds a fresh Activity. Most tests get a ready
 * rewarded ad through a helper that records enough app uses, gathers consent and polls until the
 * ad is loaded. Waiting is done by idling Robolectric's main looper, with short real sleeps
 * between idles.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util.Prefs;
import app.util.Utility;
import data.GameStats;
import data.PuzzleItem;
import puzzle.dialog.PuzzleConfigDialog;
import puzzlelist.SectionViewHolder;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Earlier tests' screens may have created the ad manager already.
        if (AdManager.isCreated()) {
            // The shared instance outlives each test, so it is reset before the new activity is
            // built.
            AdManager.getInstance().reset(true);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A user past the launches AdManager waits for, whose consent an earlier launch gathered. */
    private AdManager adManagerWithRewardedVideo() throws Exception {
        // Sets the stored launch count to exactly the minimum AdManager asks for, stored as a
        // string.
        Prefs.getInstance(activity).putString("appUsageCounter", String.valueOf(AdManager.getMinAppUsesForAds()));
        // An empty callback, because the test only needs consent gathered before init; idling the
        // looper then lets the request run.
        ConsentManager.getInstance(activity).requestConsent(activity, false, null, consent -> { });
        shadowOf(Looper.getMainLooper()).idle();
        AdManager adManager = AdManager.init(activity);
        // Polls up to 200 times, sleeping 10 ms and idling between checks, which is roughly 2 s of
        // sleeping; callers assert readiness where it matters.
        for (int i = 0; i < 200 && !adManager.isRewardedReady(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return adManager;
    }

    @Test
    public void watchedRewardedVideoGrantsTheRewardOnClose() throws Exception {
        AdManager adManager = adManagerWithRewardedVideo();
        assertTrue(adManager.isRewardedReady());
        // closed[0] receives the amount given to onRewardClosed, and closed[1] becomes 1 when
        // fullyWatched was true.
        final int[] closed = new int[2];
        adManager.showRewardedVideo(activity, "COIN_REWARD", null, 100, 0, 0, new AdManager.RewardVideoCallback() {
            @Override
            public void onRewardWatched(String key, Intent data, int amount, int coins, int puzzles) {
            }

            @Override
            public void onRewardClosed(String key, Intent data, int amount, int coins, int puzzles, boolean fullyWatched) {
                closed[0] = amount;
                closed[1] = fullyWatched ? 1 : 0;
            }

            @Override
            public void onRewardFailed(String key, Intent data, int amount, int coins, int puzzles, Exception ex) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, closed[0]);
        assertEquals(1, closed[1]);
        // A shown ad is used up, so none is ready straight afterwards.
        assertFalse(adManager.isRewardedReady());
    }

    @Test
    public void rewardEarnedWithNoScreenListeningIsPendingUntilAListenerIsSet() throws Exception {
        AdManager adManager = adManagerWithRewardedVideo();
        // A null callback, so the earned reward has no screen to go to.
        adManager.showRewardedVideo(activity, "COIN_REWARD", null, 100, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        final Object[] pending = new Object[2];
        // Asserted right after the listener is set, with no idle, so the held reward is handed
        // over inside setPendingRewardListener itself.
        adManager.setPendingRewardListener((key, data, amount, coins, puzzles) -> {
            pending[0] = key;
            pending[1] = amount;
        });
        assertEquals("COIN_REWARD", pending[0]);
        assertEquals(100, pending[1]);
    }

    @Test
    public void withConsentRequiredAndNotGivenAdsAreNotPersonalised() throws Exception {
        // No consent was requested in this test, so it stays not gathered.
        AdManager adManager = AdManager.init(activity);
        assertTrue(ConsentManager.getInstance(activity).isConsentRequired(activity));
        assertFalse(ConsentManager.getInstance(activity).isConsentGathered(activity));
        // buildAdRequest is private, so it is reached by reflection.
        Method buildAdRequest = AdManager.class.getDeclaredMethod("buildAdRequest");
        buildAdRequest.setAccessible(true);
        AdRequest request = (AdRequest) buildAdRequest.invoke(adManager);
        // Robolectric's region is the US, which asks the AdMob adapter for restricted data processing.
        assertEquals(1, request.getNetworkExtrasBundle(AdMobAdapter.class).getInt("rdp"));
    }

    /**
     * Advances the looper clock in 50 ms steps with a 10 ms real sleep per step; ms is rounded up
     * to whole steps, so 120 runs three steps.
     */
    private static void idleFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void rewardEligiblePuzzleShowsTheRewardedVideoBeforeTheGameStarts() throws Exception {
        // frames only as the clock moves on: the config dialog's loading shimmer repeats endlessly
        ShadowChoreographer.setPaused(true);
        AdManager adManager = adManagerWithRewardedVideo();
        // The order of these events shows whether the video opened before the game started.
        final List<String> events = new ArrayList<>();
        final PuzzleConfigDialog[] dialog = new PuzzleConfigDialog[1];
        // opened as PuzzleListActivity opens it
        PuzzleConfigDialog.launch(activity, new PuzzleConfigDialog.StartListener() {
            public void onStart(Intent intent) { events.add("game " + intent.getStringExtra("puzzleUUID")); }
            public void onCancel() { }
        }, d -> dialog[0] = d);
        idleFor(50);
        // A small JPEG saved under the puzzle images path with the same name as the item's uuid
        // below, whose download URL is empty.
        File picture = new File(Utility.getPuzzleImagesFilesPath(activity), "reward.jpg");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(70, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        dialog[0].setPuzzleItemAndBind(new PuzzleItem(new JSONObject().put("uuid", "reward").put("downloadUrl", "").put("rewardEligible", true)));
        dialog[0].show();
        // Waits up to 100 steps of 50 ms for the footer to become visible, which the test takes as
        // binding done.
        for (int i = 0; i < 100 && dialog[0].findViewById(R.id.footerHolder).getVisibility() != View.VISIBLE; i++) {
            idleFor(50);
        }
        // binding released the ad and loaded a new one; this listener hears it open
        adManager.loadRewardedVideo(activity, new AdManager.AdStateCallback() {
            public void onAdFailed() { }
            public void onAdLoaded() { }
            public void onAdOpened() { events.add("video shown"); }
        });

        // No idle follows the click, so events must still be empty: the game may start only after
        // the video has opened.
        dialog[0].findViewById(R.id.btnStartNow).performClick();
        assertTrue(events.isEmpty());
        idleFor(50);

        // The game intent carries the puzzleUUID "reward".
        assertEquals(Arrays.asList("video shown", "game reward"), events);
        assertFalse(adManager.isRewardedReady());
    }

    @Test
    public void theListShowsTheInterstitialAdManagerHoldsOnceNoDialogIsShowing() throws Exception {
        // in a session with interstitials, AdManager started as the splash starts it
        Prefs.getInstance(activity).putString("showInterstitialAds", "true");
        // The returned manager is not needed, because the list reads the shared instance.
        adManagerWithRewardedVideo();
        PuzzleListActivity list = Robolectric.buildActivity(PuzzleListActivity.class, new Intent(activity, PuzzleListActivity.class)).setup().get();
        // GameStats' private state object is read by reflection; its interstitialAdShown count
        // tells whether the list showed an interstitial.
        JSONObject stats = ReflectionHelpers.getField(GameStats.getInstance(list), "state");
        // Polls up to 100 times with 100 ms of looper time each, about 10 s on the clock.
        for (int i = 0; i < 100 && stats.optInt("interstitialAdShown") == 0; i++) {
            idleFor(100);
        }
        assertEquals(1, stats.optInt("interstitialAdShown"));
        assertFalse(AdManager.getInstance().isInterstitialShowing());
    }

    @Test
    public void declinedConsentInTheEeaIsAskedAgainByTheListOnItsCounterAndTheNewAnswerIsKept() throws Exception {
        Prefs prefs = Prefs.getInstance(activity);
        prefs.putString("appUsageCounter", "6");
        // consent was gathered at an earlier launch, the last reconsent prompt was 4 days ago
        prefs.putString("googleAdsConsentStatus", "OBTAINED");
        prefs.putString("lastReconsentingDialogTime", String.valueOf(System.currentTimeMillis() - 4 * 86400000L));
        // a device in Germany, where the consent form asks again
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        PuzzleListActivity list = Robolectric.buildActivity(PuzzleListActivity.class, new Intent(activity, PuzzleListActivity.class)).setup().get();
        // Waits for the consent form, which appears as an AlertDialog.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            idleFor(100);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits until the manager exists with a rewarded ad ready and the list has built its
        // reconsent dialog, then gives a further second of clock for anything still pending.
        for (int i = 0; i < 100 && !(AdManager.isCreated() && AdManager.getInstance().isRewardedReady()
                && ReflectionHelpers.getField(list, "reconsentDialog") != null); i++) {
            idleFor(100);
        }
        idleFor(1000);
        // Pressing the negative button is stored as a declined consent.
        assertTrue(ConsentManager.getInstance().isConsentDeclined(list));
        // the consent form was dismissed more than 20 s ago
        GoogleConsentManager.getInstance().lastConsentFormDismissedTime -= 21000;

        // Clicks the first item of the list's row at adapter position 2, which has to bring up the
        // reconsent dialog.
        SectionViewHolder row = (SectionViewHolder) ((RecyclerView) list.findViewById(R.id.puzzleLists)).findViewHolderForAdapterPosition(2);
        row.getItemHolder(0).itemView.performClick();

        Dialog reconsent = ReflectionHelpers.getField(list, "reconsentDialog");
        // The reconsent dialog must be the newest dialog and must be showing, with the hint count
        // raised to 1.
        assertTrue(ShadowDialog.getLatestDialog() == reconsent);
        assertTrue(reconsent.isShowing());
        assertEquals(1, prefs.getInt("reconsentingDialogHintCount", 0));

        // the review shows the privacy options form, whose new answer is kept
        reconsent.findViewById(R.id.messagePositiveButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // After the positive answer in the privacy options form, consent is no longer declined and
        // counts as given.
        assertFalse(ConsentManager.getInstance().isConsentDeclined(list));
        assertTrue(ConsentManager.getInstance().hasConsent());
    }
}
