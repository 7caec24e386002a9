/*
 * Checks that the GameStats singleton keeps coins and puzzle progress across app restarts. setUp
 * clears the static instance field by reflection, so getInstance builds a fresh object. restart
 * clears it again and calls load, so every later read comes from what was stored rather than from
 * memory.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameStatsTest {

    private static final String RED = "Red";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the singleton so each test starts from a fresh GameStats instead of one left by
        // an earlier test.
        ReflectionHelpers.setStaticField(GameStats.class, "instance", null);
    }

    /** A new start of the app: the instance is gone and everything is read from disk again. */
    private GameStats restart() {
        ReflectionHelpers.setStaticField(GameStats.class, "instance", null);
        return GameStats.load(context, null);
    }

    /**
     * Searches every section's children from getPuzzleItems(false) and returns the uuid of the
     * first item with this name. If no item matches, the test fails with the name as the message.
     */
    private String uuidOf(GameStats stats, String name) {
        for (PuzzleItem section : stats.getPuzzleItems(false)) {
            for (PuzzleItem item : section.getChildren()) {
                if (item.getName().equals(name)) return item.getUuid();
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void coinsCannotBeSpentBeyondTheBalanceAndAreKept() {
        GameStats stats = GameStats.getInstance(context);
        stats.addCoins(30);

        // Spending 50 out of 30 must be refused without touching the balance. The spend of 20 then
        // succeeds, and 30 - 20 = 10 must survive the restart.
        assertFalse(stats.spendCoins(50));
        assertTrue(stats.spendCoins(20));
        assertEquals(10, restart().getCoins());
    }

    @Test
    public void aSavedGameIsRestoredAndSolvingItPaysTheRewards() {
        GameStats stats = GameStats.getInstance(context);
        String red = uuidOf(stats, RED);
        // Stores progress 40, the 7x5 layout and true; after the reload, the item reads back as
        // rotating and unlocked.
        stats.saveProgress(red, 40, "assets/metaData/7x5.json", true);

        PuzzleItem saved = restart().findPuzzleItem(red);
        assertEquals(40, saved.getProgress());
        assertEquals("assets/metaData/7x5.json", saved.getStyle());
        assertTrue(saved.isRotating() && saved.isUnlocked());

        // Pays 10 coins and 5 stars. After the restart, the puzzle is expected to be solved, its
        // progress reset to 0, and the totals to reflect this single solve.
        GameStats.getInstance().setPuzzleSolved(red, 10, 5);
        GameStats reloaded = restart();
        assertTrue(reloaded.findPuzzleItem(red).isSolved());
        assertEquals(0, reloaded.findPuzzleItem(red).getProgress());
        assertEquals(1, reloaded.getSolvedCount());
        assertEquals(10, reloaded.getCoins());
        assertEquals(5, reloaded.getStars());
    }
}
