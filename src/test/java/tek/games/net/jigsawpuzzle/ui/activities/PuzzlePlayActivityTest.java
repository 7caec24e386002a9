/*
 * Robolectric tests of the puzzle play screen on an 800x480 dp landscape layout with native
 * graphics, using the 7x5 metadata file and a 700x500 gradient picture generated before each test.
 * Each test starts the activity with the extras a new or continued game needs, then drives it with
 * synthetic touch events sent through the window's decor view or the activity: drags from the
 * piece inventory to the board, taps, and a two-finger pinch. The checks cover the tutorial,
 * snapping and joining, zoom, rotation, saving and restoring, finishing with awards, and the music
 * and sound switches, mostly by reading the board, the inventory and GameStats.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import app.util.Prefs;
import app.util.Utility;
import data.GameStats;
import data.PuzzleItem;
import dialogs.SoundDialog;
import jigsaw.piece.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PieceInventoryView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class PuzzlePlayActivityTest {

    /**
     * The metadata path also keys saved games: hasSavedGame takes it, and the history folder used
     * in the finishing test is this path with '/' and '.' replaced by '_'.
     */
    private static final String META = "assets/metaData/7x5.json";
    private static final String UUID = "test-puzzle";
    /**
     * Fields below are reset by every start call, so a second start in one test points them at the
     * new activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private String picturePath;

    private ActivityController<PuzzlePlayActivity> controller;
    private PuzzlePlayActivity activity;
    private PuzzleBoardView board;
    private PieceInventoryView inventory;
    private DragContainer container;

    @Before
    public void makePicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(700, 500, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 700, 500, Color.YELLOW, Color.BLUE, Shader.TileMode.CLAMP));
        new Canvas(picture).drawRect(0, 0, 700, 500, paint);
        // The PNG goes into the app's files folder; its absolute path is passed to every start as
        // puzzleImagePath.
        File file = new File(context.getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        picturePath = file.getAbsolutePath();
        // GameStats is loaded here so the finishing test can read coins and stars before playing
        // and compare them afterwards.
        GameStats.load(context, null);
    }

    /** Starts the play screen with the extras PuzzleConfigDialog.startPuzzle puts. */
    private void start(boolean fromHistory, boolean rotating) throws Exception {
        start(new Intent(context, PuzzlePlayActivity.class), fromHistory, rotating);
    }

    /**
     * setup() takes the activity through create, start and resume; the main looper is then idled
     * so posted layout and dealing work is done before the view fields are read.
     */
    private void start(Intent intent, boolean fromHistory, boolean rotating) throws Exception {
        intent.putExtra("puzzleItem", new PuzzleItem(new JSONObject("{\"uuid\":\"" + UUID + "\",\"name\":\"Test\"}")).toBundle());
        intent.putExtra("fromHistory", fromHistory);
        intent.putExtra("rotationEnabled", rotating);
        intent.putExtra("puzzleUUID", UUID);
        intent.putExtra("metaDataPath", META);
        intent.putExtra("puzzleImagePath", picturePath);
        intent.putExtra("puzzleCoinAward", 40);
        intent.putExtra("puzzleStarAward", 3);
        controller = Robolectric.buildActivity(PuzzlePlayActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        board = activity.findViewById(R.id.puzzleBoard);
        inventory = activity.findViewById(R.id.pieceInventory);
        container = activity.findViewById(R.id.dragContainer);
    }

    /**
     * A single-pointer event whose down time and event time are both now; x and y are in the
     * receiving view's own coordinates, which callers take from window positions.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Finds a piece by its ids string, which for a single piece is its number; returns null once
     * the piece has left the inventory.
     */
    private PuzzlePiece inventoryPiece(String id) {
        for (PuzzlePiece p : inventory.getPieces()) {
            if (p.getIds().equals(id)) return p;
        }
        return null;
    }

    /**
     * Drags the piece out of the inventory's top cell (moving it there first) and lets go where
     * the piece's corner lands on (left, top) of the board.
     */
    private void dragToBoard(PuzzlePiece piece, int left, int top) {
        // Moving the piece to index 0 puts it in the top cell, so a press at that cell's centre
        // grabs it.
        inventory.getPieces().remove(piece);
        inventory.getPieces().add(0, piece);
        View decor = activity.getWindow().getDecorView();
        int[] at = new int[2];
        inventory.getLocationInWindow(at);
        // y also uses the width because the top cell is taken as a square as wide as the
        // inventory.
        float x = at[0] + inventory.getWidth() / 2f, y = at[1] + inventory.getWidth() / 2f;
        touch(decor, MotionEvent.ACTION_DOWN, x, y);
        // A first 40 px move to the left starts the drag; the assertion stops the helper early if
        // the container did not pick the piece up.
        touch(decor, MotionEvent.ACTION_MOVE, x - 40, y);
        assertTrue(container.isDragging());
        // The drag offset is added so the piece's corner, not the finger, ends on (left, top); for
        // example left 100 with offset 30 gives a drop at x 130.
        float dropX = left + piece.getDragOffsetX(), dropY = top + piece.getDragOffsetY();
        touch(decor, MotionEvent.ACTION_MOVE, dropX, dropY);
        // One frame of the drag is drawn into a throwaway bitmap before the finger lifts.
        container.draw(new Canvas(Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(decor, MotionEvent.ACTION_UP, dropX, dropY);
    }

    /** Two fingers spread from 100 px apart to 300 about (x, y): the board zooms about there. */
    private void pinchOut(float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // Pointer index 1 is shifted into the action's index bits to mark the down and up of the
        // second finger.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Each step is {action, pointer count}: first finger down, second down, four moves, second
        // up, first up.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1}, {secondDown, 2}, {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_MOVE, 2},
                {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_MOVE, 2}, {secondUp, 2}, {MotionEvent.ACTION_UP, 1}};
        for (int i = 0; i < steps.length; i++) {
            // Half the finger gap: steps 0 and 1 give 50, the moves at steps 2 to 5 give 75, 100,
            // 125 and 150, and steps 6 and 7 stay at 150, so the gap grows from 100 to 300 px.
            float half = 50 + 25 * Math.max(0, Math.min(4, i - 1));
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x - half; at[1].x = x + half;
            at[0].y = at[1].y = y;
            // Event times advance 16 ms per step; with pointer count 1 only fingers[0] and at[0]
            // are read.
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 16 * i, steps[i][0], steps[i][1], fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Snapshot of every board item as JSON text, compared with equals in the restore test, so
     * order and every field must match.
     */
    private ArrayList<String> boardState() throws Exception {
        ArrayList<String> state = new ArrayList<>();
        for (int i = 0; i < board.getItemCount(); i++) state.add(board.getItem(i).toJson().toString());
        return state;
    }

    @Test
    public void aNewGameDealsThePiecesBesideTheBoardWhereTheySnapLockAndJoin() throws Exception {
        start(false, false);
        // The first game opens with the tutorial; from its second step it can go back; skipping
        // it marks it seen.
        View tutorial = activity.findViewById(R.id.puzzleTutorialView);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.btnPreviousStep).getVisibility());
        tutorial.findViewById(R.id.btnNextStep).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.btnPreviousStep).getVisibility());
        tutorial.findViewById(R.id.btnSkipTutorial).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Prefs.getInstance(context).getBoolean("isGameTutorialSeen", false));

        // All 35 pieces of the 7x5 game start in the inventory, none on the board.
        assertEquals(35, inventory.getPieces().size());
        assertEquals(0, board.getItemCount());
        // The screenshot is written under target/screens relative to the working folder; nothing
        // asserts on it.
        File screens = new File("target/screens");
        screens.mkdirs();
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File(screens, "play_new_game.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The top-left corner dropped a few pixels off its place snaps into it and locks.
        PuzzlePiece corner = inventoryPiece("0");
        // A copy of the piece's union rect, its place on the board; the drop lands 4 px right and
        // 3 px below it.
        Rect slot = new Rect(corner.getUnionRect());
        dragToBoard(corner, slot.left + 4, slot.top + 3);
        assertEquals(1, board.getItemCount());
        assertTrue(board.getItem(0).isLocked());
        // Snapping puts the piece exactly on the slot's left and top.
        assertEquals(slot.left, board.getItem(0).getLeft());
        assertEquals(slot.top, board.getItem(0).getTop());

        // Two neighbours dropped side by side away from their places join into one piece.
        PuzzlePiece left = inventoryPiece("16");
        PuzzlePiece right = inventoryPiece("17");
        dragToBoard(left, left.getUnionRect().left + 60, left.getUnionRect().top + 40);
        dragToBoard(right, right.getUnionRect().left + 60, right.getUnionRect().top + 40);
        assertEquals(2, board.getItemCount());
        // The joined item lists the piece dropped last first, "17|16", and stays loose; 35 pieces
        // minus 3 placed leaves 32 in the inventory.
        assertEquals("17|16", board.getItem(1).getIds());
        assertFalse(board.getItem(1).isLocked());
        assertEquals(32, inventory.getPieces().size());
    }

    @Test
    public void theTemplatedGameHandMovesToThePiecePlaceFromTheLeftHandedInventory() throws Exception {
        // The preference is written as the string "true"; it selects the left-handed layout, whose
        // tutorial hand is checked below.
        Prefs.getInstance(context).putString("showLeftHandedView", "true");
        start(new Intent(context, PuzzlePlayActivity.class).putExtra("templatedPuzzle", true), false, false);
        View hand = activity.findViewById(R.id.puzzleTutorialLeftHandedView).findViewById(R.id.pnlHandDragAltHolder);
        int[] boardAt = new int[2], handAt = new int[2];
        board.getLocationInWindow(boardAt);
        // The target is the first inventory piece's slot centre shifted by the board's window
        // position.
        int place = boardAt[0] + inventory.getPieces().get(0).getUnionRect().centerX();
        // slide-in, press, then the 2 s drag; the hand stops half its width past the place
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
        hand.getLocationInWindow(handAt);
        // The hand's left edge should sit half its width past the place, within 2 px.
        assertEquals(place + hand.getWidth() / 2, handAt[0], 2);
    }

    @Test
    public void aPieceDroppedOnTheRightOfTheZoomedBoardStaysOnIt() throws Exception {
        // Marking the tutorial seen as a string stops it from opening over the board at start.
        Prefs.getInstance(context).putString("isGameTutorialSeen", "true");
        start(false, false);
        pinchOut(board.getWidth() / 2f, board.getHeight() / 2f);
        // The pinch from 100 to 300 px apart must zoom the board by more than 1.4 times.
        assertTrue(board.getScaleX() > 1.4f);
        // (560, 300) falls in the right part of the zoomed board; the piece must still end up as a
        // board item.
        dragToBoard(inventoryPiece("20"), 560, 300);
        assertEquals(1, board.getItemCount());
    }

    @Test
    public void aTapTurnsAPieceOfARotatingGame() throws Exception {
        Prefs.getInstance(context).putString("isGameTutorialSeen", "true");
        start(false, true);
        PuzzlePiece piece = inventoryPiece("10");
        dragToBoard(piece, 200, 150);
        PuzzlePiece onBoard = board.getItem(0);
        int angle = onBoard.getAngle();
        int[] at = new int[2];
        board.getLocationInWindow(at);
        View decor = activity.getWindow().getDecorView();
        // The tap point is the centre of the piece's bitmap in window coordinates: board position
        // plus the piece's left and top plus half its bitmap size.
        float x = at[0] + onBoard.getLeft() + onBoard.getBitmapWidth() / 2f, y = at[1] + onBoard.getTop() + onBoard.getBitmapHeight() / 2f;
        touch(decor, MotionEvent.ACTION_DOWN, x, y);
        touch(decor, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
        // One tap adds 90 degrees, wrapping at 360, so 270 becomes 0.
        assertEquals((angle + 90) % 360, board.getItem(0).getAngle());
    }

    @Test
    public void leavingAndContinuingRestoresTheSameBoard() throws Exception {
        Prefs.getInstance(context).putString("isGameTutorialSeen", "true");
        start(false, false);
        PuzzlePiece corner = inventoryPiece("6");
        // Piece 6 is the top-right corner of the 7-wide grid and is dropped exactly on its place,
        // while piece 20 stays loose at (150, 120).
        dragToBoard(corner, corner.getUnionRect().left, corner.getUnionRect().top);
        dragToBoard(inventoryPiece("20"), 150, 120);
        ArrayList<String> before = boardState();
        // Pausing is what must write the save; hasSavedGame is asked with the metadata path, no
        // rotation and the puzzle uuid.
        controller.pause();
        assertTrue(PuzzlePlayActivity.hasSavedGame(context, META, false, UUID));

        // Starting again with fromHistory true must load the same two items; 35 minus the 2 placed
        // leaves 33 in the inventory.
        start(true, false);
        assertEquals(before, boardState());
        assertEquals(33, inventory.getPieces().size());
    }

    @Test
    public void finishingAContinuedGameAddsTheAwardsAndReturnsToTheList() throws Exception {
        Prefs.getInstance(context).putString("isGameTutorialSeen", "true");
        // A saved game with all but ten pieces in a locked group; the tenth drop, which finishes
        // it, is also the one the board asks a save for.
        String folder = Utility.getPuzzleHistoryFilesPath(context) + "/assets_metaData_7x5_json/noneRotating/" + UUID;
        // Builds "0|1|...|24", pieces 0 to 24 as one locked group, so with the ten loose pieces
        // all 35 are accounted for.
        StringBuilder ids = new StringBuilder("0");
        for (int i = 1; i < 25; i++) ids.append("|").append(i);
        StringBuilder loose = new StringBuilder();
        // Pieces 25 to 34 as loose inventory entries, joined by commas, each at 0,0 with angle 0.
        for (int i = 25; i < 35; i++) loose.append(i > 25 ? "," : "").append("{\"ids\":\"").append(i).append("\",\"locked\":false,\"left\":0,\"top\":0,\"angle\":0}");
        Utility.writeFileContent(folder + "/puzzleBoard.tmp", "{\"itemCount\":1,\"rotating\":false,\"playDuration\":1,\"pieceList\":"
                + "[{\"ids\":\"" + ids + "\",\"locked\":true,\"left\":0,\"top\":0,\"angle\":0}]}");
        Utility.writeFileContent(folder + "/puzzleInventory.tmp", "{\"itemCount\":10,\"pieceList\":[" + loose + "]}");
        // Balances are read first so the awards are checked as differences: 40 coins and 3 stars,
        // the values put in the start extras.
        int coins = GameStats.getInstance(context).getCoins();
        int stars = GameStats.getInstance(context).getStars();

        start(true, false);
        assertEquals(1, board.getItemCount());
        for (int i = 25; i < 35; i++) {
            PuzzlePiece piece = inventoryPiece(String.valueOf(i));
            dragToBoard(piece, piece.getUnionRect().left, piece.getUnionRect().top);
        }

        assertEquals(coins + 40, GameStats.getInstance(context).getCoins());
        assertEquals(stars + 3, GameStats.getInstance(context).getStars());
        assertFalse(PuzzlePlayActivity.hasSavedGame(context, META, false, UUID));
        // Four seconds of clock let the finished game move on to the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMusicAndSoundSwitchesDecideWhetherTheMusicAndThePieceSoundsPlay() throws Exception {
        Prefs.getInstance(context).putString("isGameTutorialSeen", "true");
        // every source plays; a file descriptor source is named by its offset in the apk
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        ArrayList<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer as it is created, in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start(false, false);
        dragToBoard(inventoryPiece("20"), 150, 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Exactly two players: background music first, then the piece-put sound for the drop.
        assertEquals(2, players.size());
        // The music is matched by its offset in the apk, using the name scheme set by the
        // transform above.
        long musicOffset = context.getResources().openRawResourceFd(R.raw.music_game_background_1).getStartOffset();
        assertEquals(DataSource.toDataSource("offset " + musicOffset), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        assertEquals(R.raw.puzzle_piece_put, shadowOf(players.get(1)).getSourceResId());
        assertTrue(players.get(1).isPlaying());

        // both switches off in the Music and sound dialog: no music after a pause, no piece sound
        SoundDialog switches = new SoundDialog(activity, false, false, new SoundDialog.SoundListener() {
            @Override
            public void onOpen() {}

            @Override
            public void onChoice(String choice) {}
        });
        // One click on each switch turns the music and the piece sound off.
        switches.findViewById(R.id.soundDialogMusic).performClick();
        switches.findViewById(R.id.soundDialogSound).performClick();
        // The list is cleared so only players created after the pause and resume count; the music
        // setting is taken up on resume.
        players.clear();
        controller.pause().resume();
        dragToBoard(inventoryPiece("21"), 300, 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // With both switches off, neither music nor the drop sound creates a player.
        assertTrue(players.isEmpty());
    }
}
