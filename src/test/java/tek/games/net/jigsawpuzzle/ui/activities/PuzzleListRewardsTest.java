/*
 * Robolectric tests that drive the puzzle list screen through its reward paths: push intents
 * carrying coins or a booster, the returning-player reward button, buying locked puzzles with
 * coins, and a reminder followed from alarm to notification to splash screen to list. Each test
 * starts the list with helpers imported from PuzzleListActivityTest, clicks dialog buttons, lets
 * queued work run, then reads GameStats and Prefs. The GameStats singleton is cleared before every
 * test so coins or unlocks from one test cannot reach the next.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.row;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.run;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.runUntil;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.showingDialog;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.startList;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.util.NotificationScheduler;
import app.util.Prefs;
import data.GameStats;
import puzzle.dialog.RewardDialog;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class PuzzleListRewardsTest {

    /**
     * The application context shared by the screens, Prefs and GameStats in every test here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the cached singleton by reflection; the tests assert absolute balances such as 40
        // and 50, which would fail if an earlier test's coins were still held.
        ReflectionHelpers.setStaticField(GameStats.class, "instance", null);
    }

    /**
     * Builds the extras of a push notification; callers add the reward extra, coins or booster,
     * that decides which reward the list offers.
     */
    private Intent notification(int id) {
        return new Intent().putExtra("notificationSource", "push").putExtra("notificationId", id);
    }

    @Test
    public void aRemoteRewardNotificationShowsTheRewardDialogAndCollectAddsItsCoins() throws Exception {
        // The push extras with 40 reward coins are expected to make the list open a RewardDialog
        // at once, before any click.
        PuzzleListActivity list = startList(context, notification(238420).putExtra("rewardCoins", 40));
        Dialog dialog = showingDialog();
        assertTrue(dialog instanceof RewardDialog);

        // The positive button collects the reward; the clock is then run so the follow-up work is
        // done before GameStats is read.
        dialog.findViewById(R.id.messagePositiveButton).performClick();
        run(500);

        // With the singleton cleared in setUp, the balance is exactly the 40 coins from the
        // extras; collecting also turns on local notifications and closes the dialog.
        assertEquals(40, GameStats.getInstance().getCoins());
        assertTrue(Prefs.getInstance(context).getBoolean("allowLocalNotifications", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theBoosterNotificationActivatesTheBooster() throws Exception {
        // Same flow as the coin reward, but the extra is rewardBooster 1 instead of rewardCoins.
        PuzzleListActivity list = startList(context, notification(345173).putExtra("rewardBooster", 1));

        showingDialog().findViewById(R.id.messagePositiveButton).performClick();
        run(500);

        // The booster must show in two places: the flag in GameStats and the visible booster icon
        // on the list.
        assertTrue(GameStats.getInstance().isBoosterUsed());
        assertEquals(View.VISIBLE, list.findViewById(R.id.boosterIcon).getVisibility());
    }

    @Test
    public void afterAFewLaunchesTheDailyRewardButtonOffersFiftyCoins() throws Exception {
        // The launch counter is stored as the string "3"; with that value the returning reward
        // button is expected visible as soon as the list starts.
        Prefs.getInstance(context).putString("appUsageCounter", "3");
        PuzzleListActivity list = startList(context, new Intent());
        View button = list.findViewById(R.id.returningRewardButton);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        Dialog daily = showingDialog();
        // The daily reward is taken with the neutral button, not the positive one used by the
        // notification rewards.
        daily.findViewById(R.id.messageNeutralButton).performClick();
        run(500);

        // From a cleared balance the daily reward adds exactly 50 coins and closes its dialog.
        assertEquals(50, GameStats.getInstance().getCoins());
        assertFalse(daily.isShowing());
    }

    @Test
    public void aLockedPuzzleIsBoughtWithCoinsOnlyWhenTheyAreEnough() throws Exception {
        // Stats are loaded first so the 60 coins are added to the loaded state that the list then
        // reads.
        GameStats.load(context, null);
        GameStats.getInstance().addCoins(60);
        PuzzleListActivity list = startList(context, new Intent());

        // Row 2, item 2 is the puzzle read back by blueUuid; buying it from 60 leaves 10, so its
        // price is 50.
        row(list, 2).getItemHolder(2).itemView.performClick();
        showingDialog().findViewById(R.id.messagePositiveButton).performClick();
        run(300);
        assertTrue(GameStats.getInstance().findPuzzleItem(blueUuid()).isUnlocked());
        assertEquals(10, GameStats.getInstance().getCoins());

        // With only 10 coins left, confirming the purchase of row 3, item 2 must leave that puzzle
        // locked and the balance unchanged.
        row(list, 3).getItemHolder(2).itemView.performClick();
        showingDialog().findViewById(R.id.messagePositiveButton).performClick();
        run(300);
        assertFalse(GameStats.getInstance().getSection("0FD630F1-F29D-4DA9-953F-48F1A09F76B5").getChildren().get(2).isUnlocked());
        assertEquals(10, GameStats.getInstance().getCoins());
    }

    /**
     * UUID of the third child of the COLOURS section, the puzzle bought in the purchase test.
     */
    private String blueUuid() {
        return GameStats.getInstance().getSection(PuzzleListActivityTest.COLOURS).getChildren().get(2).getUuid();
    }

    @Test
    public void anOpenedReminderBringsItsExtrasThroughTheSplashToTheList() throws Exception {
        // Schedules a reminder, reads back the intent its alarm would fire, and hands that intent
        // straight to ReminderReceiver instead of waiting for the alarm.
        NotificationScheduler.schedule(context, 0);
        run(200);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new NotificationScheduler.ReminderReceiver().onReceive(context, alarm);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent of the first posted notification is the one the player would open.
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        IntroLoadingActivity splash = Robolectric.buildActivity(IntroLoadingActivity.class, open).setup().get();
        // A one-element array lets the lambda keep the intent it finds; the splash is polled for
        // up to 20000 ms until it starts its next activity.
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000);

        // The splash must forward to the list and pass on notificationSource "localReminder" from
        // the reminder intent.
        assertEquals(PuzzleListActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("localReminder", next[0].getStringExtra("notificationSource"));
    }
}
