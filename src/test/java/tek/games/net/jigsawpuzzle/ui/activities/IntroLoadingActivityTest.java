/*
 * Checks where the splash screen leads. Normally it goes to the puzzle list once GameStats has
 * loaded. With the enableFirstTemplatedTutorial pref set, it goes to the play screen with a
 * prepared puzzle. runSplash starts the splash from a launcher intent and alternates 100 ms looper
 * steps with real sleeps until another activity is started. setUp clears the GameStats singleton
 * so each test loads it anew, and the turned run checks that a configuration change mid-load
 * counts no second launch.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;


import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.util.Prefs;
import app.util.Utility;
import data.GameStats;

@RunWith(RobolectricTestRunner.class)
public class IntroLoadingActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(GameStats.class, "instance", null);
    }

    /**
     * Starts the splash from its launch intent and lets it run until it opens the next screen;
     * with turn, the screen is turned to landscape once the launch is counted.
     */
    private Intent runSplash(boolean turn) throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<IntroLoadingActivity> controller = Robolectric.buildActivity(IntroLoadingActivity.class, launch).setup();
        IntroLoadingActivity splash = controller.get();
        if (turn) {
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            // Waits up to 250 rounds of 20 ms for appUsageCounter to become non-zero, so the turn
            // comes after the launch was counted. On timeout the loop ends quietly.
            for (int i = 0; i < 250 && Prefs.getInstance(context).getInt("appUsageCounter", 0) == 0; i++) Thread.sleep(20);
            Configuration landscape = new Configuration(splash.getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // Turns the screen to landscape while the splash is still loading.
            controller.configurationChange(landscape);
        }
        // Runs up to 200 steps of 100 ms before failing with no screen opened.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        throw new AssertionError("the splash opened no screen");
    }

    @Test
    public void forwardsToThePuzzleListOnceTheGameDataIsLoadedAndCountsOneLaunchWhenTurned() throws Exception {
        Intent next = runSplash(true);

        assertTrue(GameStats.isLoaded());
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one launch must be counted despite the turn.
        assertEquals(1, Prefs.getInstance(context).getInt("appUsageCounter", 0));
    }

    @Test
    public void opensThePreparedPuzzleOnAnEarlyLaunchWithTheTemplatedTutorial() throws Exception {
        // With this pref set, an early launch goes straight to a prepared 7x5 puzzle instead of
        // the list.
        Prefs.getInstance(context).putString("enableFirstTemplatedTutorial", "true");

        Intent next = runSplash(false);

        assertEquals(PuzzlePlayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("templatedPuzzle", false));
        assertTrue(next.getBooleanExtra("fromHistory", false));
        assertEquals("assets/metaData/7x5.json", next.getStringExtra("metaDataPath"));
        assertEquals(10, next.getIntExtra("puzzleCoinAward", 0));
        assertNotNull(next.getBundleExtra("puzzleItem"));
        String uuid = next.getStringExtra("puzzleUUID");
        // The board path turns the meta path's '/' and '.' into '_' and adds noneRotating and the
        // puzzle's uuid.
        File board = new File(Utility.getPuzzleHistoryFilesPath(context) + "/assets_metaData_7x5_json/noneRotating/" + uuid + "/puzzleBoard.tmp");
        // The prepared board is expected to hold itemCount 1.
        assertEquals(1, new JSONObject(Utility.getFileContent(board.getPath())).getInt("itemCount"));
    }
}
