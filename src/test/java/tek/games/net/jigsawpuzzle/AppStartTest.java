/*
 * Runs the real launch path. It resolves the package's launch intent, starts the activity it
 * names, and lets the main looper and worker threads run until the splash starts its next screen.
 * Along the way it saves the splash once its label shows a percentage. It then builds the list
 * from the splash's intent, runs it for about two seconds and saves it too. The qualifiers fix a
 * portrait screen size for the PNGs.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.savePng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

/**
 * The app's start as Android runs it: the launcher activity from its launch intent, then each
 * screen it opens by itself, with a PNG of every screen in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port")
public class AppStartTest {

    @Test
    public void theSplashLoadsAndOpensThePuzzleList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is resolved from the package manager, so the test fails if the launcher entry
        // names anything but the splash.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(IntroLoadingActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(IntroLoadingActivity.class, launch).setup().get();
        TextView label = splash.findViewById(R.id.lblPleaseWait);
        Intent next = null;
        boolean saved = false;
        // Runs up to 600 rounds of a 100 ms looper step plus a 20 ms sleep, stopping as soon as
        // the splash has started an activity.
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only the first frame whose label contains a percent sign is saved; saved then stays
            // true.
            if (!saved && label.getText().toString().contains("%")) {
                savePng(splash, "1-splash");
                saved = true;
            }
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertTrue("the splash showed no percentage", saved);
        assertNotNull("the splash opened no screen", next);
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());

        // The list is built from the splash's own intent, so it receives the same extras.
        Activity list = Robolectric.buildActivity(PuzzleListActivity.class, next).setup().get();
        // Twenty 100 ms steps let the list's content and images settle before the screenshot.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        savePng(list, "2-puzzle-list");
    }
}
