/*
 * Checks the puzzle list screen: sections and thumbnails, opening the config dialog, sorting, and
 * the default order that puts solved puzzles last. It also covers deleting one's own puzzle,
 * dropping a deleted save from the section at position 0, and opening history from that section's
 * title. startList loads GameStats, builds the activity with the given extras and runs the looper
 * until the reconsentDialog field is set, then one second more. The helpers are static; savePng is
 * public and also used by AppStartTest. Rows are SectionViewHolders found by adapter position,
 * each holding PuzzleItemHolders by index.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.util.Utility;
import data.GameStats;
import puzzle.dialog.PuzzleConfigDialog;
import puzzle.dialog.SortDialog;
import puzzlelist.PuzzleItemHolder;
import puzzlelist.SectionViewHolder;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleListActivityTest {

    /**
     * The uuid of the catalog section whose first child the tests solve or give a saved game.
     */
    static final String COLOURS = "36F675CC-81E7-4EF5-A8E2-5D940ED90475";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the singleton so each test starts from freshly loaded game data.
        ReflectionHelpers.setStaticField(GameStats.class, "instance", null);
    }

    /** Runs the main looper (100 ms steps, real time for worker threads) until done, at most ms. */
    static void runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // Pairs each 100 ms step of the looper clock with 50 ms of real sleep, so worker threads
        // can deliver results for the next step to pick up. It returns when done holds or after ms
        // of clock time, and does not fail on timeout.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    static void run(long ms) throws InterruptedException {
        // A condition that never holds makes the loop run the full time.
        runUntil(() -> false, ms);
    }

    public static void savePng(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses at least 1x1, since createBitmap rejects a zero width or height, as a root not yet
        // laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test's working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one has been dismissed, so callers
        // can tell that nothing is open.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The list as the splash opens it with these extras, once its dialogs are made. */
    static PuzzleListActivity startList(Context context, Intent extras) throws InterruptedException {
        GameStats.load(context, null);
        Intent intent = new Intent(context, PuzzleListActivity.class).putExtras(extras);
        PuzzleListActivity list = Robolectric.buildActivity(PuzzleListActivity.class, intent).setup().get();
        // Uses the reconsentDialog field, read by reflection, as the sign that the list has made
        // its dialogs, waiting up to 10 s.
        runUntil(() -> ReflectionHelpers.getField(list, "reconsentDialog") != null, 10000);
        run(1000);
        return list;
    }

    static SectionViewHolder row(PuzzleListActivity list, int position) {
        // Gives null if that position is not laid out, which is why the delete test scrolls to
        // position 4 first.
        return (SectionViewHolder) ((RecyclerView) list.findViewById(R.id.puzzleLists)).findViewHolderForAdapterPosition(position);
    }

    static String name(PuzzleItemHolder holder) {
        return ((TextView) holder.itemView.findViewById(R.id.puzzleName)).getText().toString();
    }

    @Test
    public void showsTheCatalogSectionsWithThumbnailsAndOpensTheConfigDialogOnAClick() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        IntroLoadingActivity splash = Robolectric.buildActivity(IntroLoadingActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polls for.
        runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000);

        PuzzleListActivity list = Robolectric.buildActivity(PuzzleListActivity.class, next[0]).setup().get();
        // Waits for the dialogs and for the first thumbnail in the row at position 2.
        runUntil(() -> ReflectionHelpers.getField(list, "reconsentDialog") != null && row(list, 2).getItemHolder(0).isImageLoaded(), 10000);

        // The adapter is expected to hold one row per entry of getPuzzleItems(true).
        assertEquals(GameStats.getInstance().getPuzzleItems(true).size(), ((RecyclerView) list.findViewById(R.id.puzzleLists)).getAdapter().getItemCount());
        PuzzleItemHolder red = row(list, 2).getItemHolder(0);
        assertEquals("Red", name(red));
        assertTrue(red.isImageLoaded());
        savePng(list, "PuzzleListActivity");

        red.itemView.performClick();
        assertTrue(showingDialog() instanceof PuzzleConfigDialog);
    }

    @Test
    public void aSortChosenInTheSortDialogReordersThePuzzlesAndIsKept() throws Exception {
        GameStats.load(context, null);
        // Solves the section's first puzzle with zero rewards, which moves Green to the front
        // under the default order.
        GameStats.getInstance().setPuzzleSolved(GameStats.getInstance().getSection(COLOURS).getChildren().get(0).getUuid(), 0, 0);
        PuzzleListActivity list = startList(context, new Intent());
        assertEquals("Green", name(row(list, 2).getItemHolder(0)));

        list.showSortDialog();
        LinearLayout modes = ((SortDialog) showingDialog()).findViewById(R.id.sortModes);
        modes.getChildAt(1).performClick(); // after the title: catalog order
        run(1000);

        assertEquals("Red", name(row(list, 2).getItemHolder(0)));
        // A new list built from the same data still shows catalog order, so the sort choice was
        // stored.
        assertEquals("Red", name(row(startList(context, new Intent()), 2).getItemHolder(0)));
    }

    @Test
    public void solvedPuzzlesGoLastByDefault() throws Exception {
        GameStats.load(context, null);
        GameStats.getInstance().setPuzzleSolved(GameStats.getInstance().getSection(COLOURS).getChildren().get(0).getUuid(), 0, 0);

        PuzzleListActivity list = startList(context, new Intent());

        assertEquals("Green", name(row(list, 2).getItemHolder(0)));
    }

    @Test
    public void aDeleteAsksFirstThenRemovesTheOwnPuzzle() throws Exception {
        GameStats.load(context, null);
        // Adds an own puzzle with uuid own-1, shown as Mine at index 1 of the section at position
        // 4.
        GameStats.getInstance().addOwnPuzzle("own-1", "Mine");
        PuzzleListActivity list = startList(context, new Intent());
        RecyclerView rows = list.findViewById(R.id.puzzleLists);
        // Position 4 starts off screen; scrolling and running 300 ms lays it out, so row returns a
        // holder.
        rows.scrollToPosition(4);
        run(300);
        PuzzleItemHolder mine = row(list, 4).getItemHolder(1);
        assertEquals("Mine", name(mine));

        mine.itemView.findViewById(R.id.puzzleDeleteButton).performClick();
        Dialog confirm = showingDialog();
        // The puzzle still exists while the confirmation is open; removal waits for the positive
        // button.
        assertTrue(GameStats.getInstance().findPuzzleItem("own-1") != null);
        confirm.findViewById(R.id.messagePositiveButton).performClick();
        run(300);

        assertNull(GameStats.getInstance().findPuzzleItem("own-1"));
        assertFalse(confirm.isShowing());
        // The section at position 4 keeps one item once Mine is gone.
        assertEquals(1, ((RecyclerView) row(list, 4).itemView.findViewById(R.id.sectionItems)).getAdapter().getItemCount());
    }

    @Test
    public void deletingASavedGameInTheConfigDialogDropsItFromContinuePlaying() throws Exception {
        // frames only as the clock is run: the config dialog's shimmer repeats endlessly
        ShadowChoreographer.setPaused(true);
        GameStats.load(context, null);
        String red = GameStats.getInstance().getSection(COLOURS).getChildren().get(0).getUuid();
        // Saves progress 40 on the 7x5 non-rotating layout and writes a matching board file, so
        // the section at position 0 lists the game and the dialog offers Remove.
        GameStats.getInstance().saveProgress(red, 40, "assets/metaData/7x5.json", false);
        Utility.writeFileContent(Utility.createFile(Utility.getPuzzleHistoryFilesPath(context) + "/assets_metaData_7x5_json/noneRotating/"
                + red + "/puzzleBoard.tmp").getPath(), "{\"itemCount\":3}");
        PuzzleListActivity list = startList(context, new Intent());
        // The section at position 0 lists the single saved game.
        assertEquals(1, ((RecyclerView) row(list, 0).itemView.findViewById(R.id.sectionItems)).getAdapter().getItemCount());

        row(list, 0).getItemHolder(0).itemView.performClick();
        // Presses Remove, then confirms in the message dialog that opens on top.
        showingDialog().findViewById(R.id.btnRemoveGame).performClick();
        run(300);
        showingDialog().findViewById(R.id.messagePositiveButton).performClick();
        run(300);

        // Deleting the save empties the section.
        assertEquals(0, ((RecyclerView) row(list, 0).itemView.findViewById(R.id.sectionItems)).getAdapter().getItemCount());
    }

    @Test
    public void theHistorySectionOpensTheHistoryScreen() throws Exception {
        PuzzleListActivity list = startList(context, new Intent());

        // Clicking the title of the section at position 0 starts the history screen.
        row(list, 0).itemView.findViewById(R.id.sectionTitle).performClick();

        assertEquals(PuzzleHistoryActivity_ND.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
