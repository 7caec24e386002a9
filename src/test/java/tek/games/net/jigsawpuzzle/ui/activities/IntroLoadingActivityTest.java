package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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

    /** Starts the splash from its launch intent and lets it run until it opens the next screen. */
    private Intent runSplash() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        IntroLoadingActivity splash = Robolectric.buildActivity(IntroLoadingActivity.class, launch).setup().get();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        throw new AssertionError("the splash opened no screen");
    }

    @Test
    public void forwardsToThePuzzleListOnceTheGameDataIsLoaded() throws Exception {
        Intent next = runSplash();

        assertTrue(GameStats.isLoaded());
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, Prefs.getInstance(context).getInt("appUsageCounter", 0));
    }

    @Test
    public void opensThePreparedPuzzleOnAnEarlyLaunchWithTheTemplatedTutorial() throws Exception {
        Prefs.getInstance(context).putString("enableFirstTemplatedTutorial", "true");

        Intent next = runSplash();

        assertEquals(PuzzlePlayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("templatedPuzzle", false));
        assertTrue(next.getBooleanExtra("fromHistory", false));
        assertEquals("assets/metaData/7x5.json", next.getStringExtra("metaDataPath"));
        assertEquals(10, next.getIntExtra("puzzleCoinAward", 0));
        assertNotNull(next.getBundleExtra("puzzleItem"));
        String uuid = next.getStringExtra("puzzleUUID");
        File board = new File(Utility.getPuzzleHistoryFilesPath(context) + "/assets_metaData_7x5_json/noneRotating/" + uuid + "/puzzleBoard.tmp");
        assertEquals(1, new JSONObject(Utility.getFileContent(board.getPath())).getInt("itemCount"));
    }
}
