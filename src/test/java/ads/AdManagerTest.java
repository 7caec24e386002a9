package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.util.Prefs;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Earlier tests' screens may have created the ad manager already.
        if (AdManager.isCreated()) {
            AdManager.getInstance().reset(true);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Prefs.getInstance(activity).clear();
    }

    /** A user past the launches AdManager waits for, whose consent an earlier launch gathered. */
    private AdManager adManagerWithRewardedVideo() throws Exception {
        Prefs.getInstance(activity).putString("appUsageCounter", String.valueOf(AdManager.getVersion()));
        ConsentManager.getInstance(activity).requestConsent(activity, false, null, consent -> { });
        shadowOf(Looper.getMainLooper()).idle();
        AdManager adManager = AdManager.init(activity);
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
        assertFalse(adManager.isRewardedReady());
    }

    @Test
    public void rewardEarnedWithNoScreenListeningIsPendingUntilAListenerIsSet() throws Exception {
        AdManager adManager = adManagerWithRewardedVideo();
        adManager.showRewardedVideo(activity, "COIN_REWARD", null, 100, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        final Object[] pending = new Object[2];
        adManager.setPendingRewardListener((key, data, amount, coins, puzzles) -> {
            pending[0] = key;
            pending[1] = amount;
        });
        assertEquals("COIN_REWARD", pending[0]);
        assertEquals(100, pending[1]);
    }

    @Test
    public void withConsentRequiredAndNotGivenAdsAreNotPersonalised() throws Exception {
        AdManager adManager = AdManager.init(activity);
        assertTrue(ConsentManager.getInstance(activity).isConsentRequired(activity));
        assertFalse(ConsentManager.getInstance(activity).isConsentGathered(activity));
        Method buildAdRequest = AdManager.class.getDeclaredMethod("buildAdRequest");
        buildAdRequest.setAccessible(true);
        AdRequest request = (AdRequest) buildAdRequest.invoke(adManager);
        // Robolectric's region is the US, which asks the AdMob adapter for restricted data processing.
        assertEquals(1, request.getNetworkExtrasBundle(AdMobAdapter.class).getInt("rdp"));
    }
}
