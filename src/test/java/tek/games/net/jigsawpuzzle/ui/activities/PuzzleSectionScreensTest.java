/*
 * Robolectric tests of the screens built on PuzzleSectionActivity_ND: section, category, daily,
 * history and photo crop. A shared start helper launches a screen with its caller's intent, waits
 * until its puzzleConfigDialog field is set, then runs the clock a further 300 ms. Tests then read
 * the puzzle grid and its item holders, click items to open a PuzzleConfigDialog, and check
 * GameStats. The photo tests feed the crop screen a picked file through a simulated activity
 * result and test the 20-coin price against balances of 10 and 30.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.COLOURS;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.run;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.runUntil;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.savePng;
import static tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivityTest.showingDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import app.util.Utility;
import data.GameStats;
import data.PuzzleItem;
import puzzle.dialog.PuzzleConfigDialog;
import puzzlelist.PuzzleItemHolder;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleSectionScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Reset then load, so every test begins from freshly loaded stats and not from coins or
        // puzzles added by an earlier test.
        ReflectionHelpers.setStaticField(GameStats.class, "instance", null);
        GameStats.load(context, null);
        // frames only as the clock is run, so the config dialog's endless shimmer cannot hold up idle()
        ShadowChoreographer.setPaused(true);
    }

    /** Starts the screen with its caller's intent and waits for its configuration dialog. */
    private <T extends PuzzleSectionActivity_ND> T start(Class<T> screen, Intent intent) throws Exception {
        // The intent is retargeted to the screen class, so callers pass a bare Intent holding only
        // extras.
        T activity = Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
        // Polls for up to 5000 ms until the private puzzleConfigDialog field, read by reflection,
        // is set.
        runUntil(() -> ReflectionHelpers.getField(activity, "puzzleConfigDialog") != null, 5000);
        run(300);
        return activity;
    }

    private RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.puzzleLists);
    }

    private PuzzleItemHolder item(Activity activity, int position) {
        // Null if no holder is laid out at that position; the tests only use position 0.
        return (PuzzleItemHolder) grid(activity).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void theSectionCategoryAndDailyScreensShowTheirPuzzlesAndOpenTheConfigDialog() throws Exception {
        // The first child of the section with that fixed uuid serves as the pack opened by the
        // category screen.
        PuzzleItem pack = GameStats.getInstance().getSection("0FD630F1-F29D-4DA9-953F-48F1A09F76B5").getChildren().get(0);
        Intent category = new Intent().putExtra("PuzzleListSectionItem", pack.toBundle())
                .putExtra("parentSectionUUID", "0FD630F1-F29D-4DA9-953F-48F1A09F76B5").putExtra("paletteColor", pack.getPaletteColor());
        // Each row holds the screen class, its starting intent and the expected grid count: 5 for
        // COLOURS, the pack's child count, and 2 for the daily screen.
        Object[][] screens = {
                {PuzzleSectionActivity_ND.class, new Intent().putExtra("SectionUUID", COLOURS), 5},
                {PuzzleCategoryActivity_ND.class, category, pack.getChildren().size()},
                {DailyPuzzlesActivity.class, new Intent(), 2}};

        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            PuzzleSectionActivity_ND activity = start((Class<PuzzleSectionActivity_ND>) screen[0], (Intent) screen[1]);
            // The first item's image must be loaded before the count is read and the screenshot
            // saved.
            runUntil(() -> item(activity, 0).isImageLoaded(), 5000);
            run(300);
            // screen[2] is an Integer, so this compares objects with the boxed item count.
            assertEquals(screen[2], grid(activity).getAdapter().getItemCount());
            savePng(activity, activity.getClass().getSimpleName());

            item(activity, 0).itemView.performClick();
            assertTrue(showingDialog() instanceof PuzzleConfigDialog);
            // The dialog is dismissed so the next screen's check finds its own dialog.
            showingDialog().dismiss();
        }
    }

    @Test
    public void theHistoryScreenListsAGameSavedByThePlayScreen() throws Exception {
        PuzzleItem red = GameStats.getInstance().getSection(COLOURS).getChildren().get(0);
        // Records progress for the first COLOURS puzzle and writes a board file in the play
        // screen's history folder, giving the history screen exactly one saved game.
        GameStats.getInstance().saveProgress(red.getUuid(), 40, "assets/metaData/7x5.json", false);
        Utility.writeFileContent(Utility.createFile(Utility.getPuzzleHistoryFilesPath(context) + "/assets_metaData_7x5_json/noneRotating/"
                + red.getUuid() + "/puzzleBoard.tmp").getPath(), "{\"itemCount\":3}");

        PuzzleHistoryActivity_ND history = start(PuzzleHistoryActivity_ND.class, new Intent());

        assertEquals(1, grid(history).getAdapter().getItemCount());
        item(history, 0).itemView.performClick();
        assertTrue(showingDialog() instanceof PuzzleConfigDialog);
    }

    /**
     * Adds the coins, writes picked.jpg as either a real 300x300 JPEG or plain text, starts the
     * crop screen at price 20, checks it asked for ACTION_GET_CONTENT, and returns the file as
     * that request's result.
     */
    private CropImageActivity_ND pickPicture(int coins, boolean aPicture) throws Exception {
        GameStats.getInstance().addCoins(coins);
        File picture = new File(context.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            if (aPicture) Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            else out.write("not a picture".getBytes());
        }
        Intent intent = new Intent().putExtra("imageSource", "galleryCrop").putExtra("imageUUID", "photo-1").putExtra("actionPrice", 20);
        CropImageActivity_ND crop = start(CropImageActivity_ND.class, intent);
        Intent picker = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        shadowOf(crop).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return crop;
    }

    @Test
    public void thePhotoScreenAddsAPuzzleCutToTheAspectRatioAndTakesItsCoins() throws Exception {
        CropImageActivity_ND crop = pickPicture(30, true);

        PuzzleItem photo = GameStats.getInstance().findPuzzleItem("photo-1");
        // 30 coins minus the price of 20 leaves 10, shown in the coin label too.
        assertEquals(10, GameStats.getInstance().getCoins());
        assertEquals("10", ((TextView) crop.findViewById(R.id.coinsLabel)).getText().toString());
        int[] size = Utility.getImageSize(context, photo.getImagePath(context, false), 1000, 1000);
        // size[2] of the stored image must be 300 times the aspect-ratio dimension, within 1.
        assertEquals(300 * context.getResources().getDimension(R.dimen.puzzle_images_aspect_ratio), size[2], 1);
        assertTrue(showingDialog() instanceof PuzzleConfigDialog);
        assertEquals(1, grid(crop).getAdapter().getItemCount());
    }

    @Test
    public void thePhotoScreenRefusesWhenTheCoinsAreShort() throws Exception {
        // 10 coins is below the price of 20: no puzzle is added and the balance stays 10.
        pickPicture(10, true);

        assertNull(GameStats.getInstance().findPuzzleItem("photo-1"));
        assertEquals(10, GameStats.getInstance().getCoins());
    }

    @Test
    public void thePhotoScreenTakesNoCoinsForAFileThatIsNoPicture() throws Exception {
        // A text file under a .jpg name must add no puzzle, keep all 30 coins and show the
        // not_a_picture message.
        CropImageActivity_ND crop = pickPicture(30, false);

        assertNull(GameStats.getInstance().findPuzzleItem("photo-1"));
        assertEquals(30, GameStats.getInstance().getCoins());
        assertEquals(context.getString(R.string.not_a_picture), ((TextView) crop.findViewById(R.id.messageText)).getText().toString());
    }
}
