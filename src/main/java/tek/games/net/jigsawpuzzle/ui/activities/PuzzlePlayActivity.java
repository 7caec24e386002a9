package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.graphics.PathParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Prefs;
import app.util.Utility;
import base.BaseActivity;
import common.PieceUtil;
import data.GameStats;
import data.PuzzleItem;
import jigsaw.piece.PuzzlePiece;
import settings.AppCommonSettingsMenuFragment;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PieceInventoryView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleTutorialView;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;

/**
 * The play screen: cuts the picture into pieces, keeps the pieces not yet on the board in the
 * inventory beside it, saves and restores the game, and rewards a solved puzzle.
 */
public class PuzzlePlayActivity extends BaseActivity implements PuzzleBoardView.OnPuzzleBoardCompleteListener, PuzzleBoardView.OnPuzzleBoardSaveRequestListener
{
    /**
     * A main-thread handler. onDestroy drops its pending posts, such as the delayed return to the
     * list.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private PuzzleItem puzzleItem;
    private String metaDataPath, imagePath, puzzleUUID;
    private boolean fromHistory, templatedPuzzle, rotating, leftHanded;
    /**
     * Set once the puzzle is solved. After that, pause and save requests write nothing, so the
     * deleted save stays deleted.
     */
    private boolean completed = false;
    private int coinAward, starAward, pieceCount;
    private Rect boardRect, playRect;

    private View root;
    private DragContainer dragContainer;
    private PuzzleBoardView board;
    private PieceInventoryView inventory;
    private PuzzleTutorialView tutorial;
    private AppCommonSettingsMenuFragment appMenu;

    private ScaleGestureDetector scaleDetector;
    /**
     * The board's scale, kept between 1 and 3, and its translation in px. lastFocus is the gesture
     * focus of the previous step.
     */
    private float zoom = 1, panX = 0, panY = 0, lastFocusX, lastFocusY;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle_play);

        Intent intent = getIntent();
        puzzleItem = PuzzleItem.fromBundle(intent.getBundleExtra("puzzleItem"));
        fromHistory = intent.getBooleanExtra("fromHistory", false);
        templatedPuzzle = intent.getBooleanExtra("templatedPuzzle", false);
        rotating = intent.getBooleanExtra("rotationEnabled", false);
        puzzleUUID = intent.getStringExtra("puzzleUUID");
        metaDataPath = intent.getStringExtra("metaDataPath");
        imagePath = intent.getStringExtra("puzzleImagePath");
        coinAward = intent.getIntExtra("puzzleCoinAward", 0);
        starAward = intent.getIntExtra("puzzleStarAward", 0);
        leftHanded = Prefs.getInstance(this).getBoolean("showLeftHandedView", false);

        root = findViewById(R.id.pnlPlayRoot);
        dragContainer = findViewById(R.id.dragContainer);
        board = findViewById(R.id.puzzleBoard);
        inventory = findViewById(R.id.pieceInventory);
        messageText = findViewById(R.id.txtPlayMessage);
        PuzzleTutorialView rightTutorial = findViewById(R.id.puzzleTutorialView);
        PuzzleTutorialView leftTutorial = findViewById(R.id.puzzleTutorialLeftHandedView);
        // Both tutorial views are in the layout; only the one on the player's side is used.
        tutorial = leftHanded ? leftTutorial : rightTutorial;

        // The inventory goes on the side the player chose, the board on the other.
        if (leftHanded)
        {
            alignToParent(board, RelativeLayout.ALIGN_PARENT_RIGHT);
            alignToParent(findViewById(R.id.pnlSidePanel), RelativeLayout.ALIGN_PARENT_LEFT);
        }
        dragContainer.setLeftHandedUI(leftHanded);
        inventory.setDragContainer(dragContainer);

        appMenu = AppCommonSettingsMenuFragment.newInstance(false);
        getSupportFragmentManager().beginTransaction().replace(R.id.pnlAppMenu, appMenu).commit();
        bindControls();

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                zoomBoard(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        // The board's size comes from the laid-out screen.
        root.post(this::setupGame);
    }

    private void alignToParent(View view, int rule)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(rule);
        view.setLayoutParams(params);
    }

    private void bindControls()
    {
        final View modeOptions = findViewById(R.id.pnlModeOptions);
        final View puzzleSettings = findViewById(R.id.pnlPuzzleSettings);
        findViewById(R.id.btnAppSettings).setOnClickListener(v -> appMenu.showMenu(v));
        findViewById(R.id.btnPuzzleSettings).setOnClickListener(v -> toggle(puzzleSettings));
        findViewById(R.id.btnModeOptions).setOnClickListener(v -> toggle(modeOptions));
        findViewById(R.id.btnEdgeFilter).setOnClickListener(v -> inventory.setEdgeOnly(!inventory.isEdgeOnly()));
        // Loose pieces away from their places go back to the inventory.
        findViewById(R.id.btnScatterPieces).setOnClickListener(v -> board.scatterPieces(result -> inventory.addPieces((ArrayList<PuzzlePiece>) result), false, leftHanded));
        // The inventory's shown pieces are spread around the board's edges.
        findViewById(R.id.btnImportPieces).setOnClickListener(v -> board.importPieces(inventory.takeShownPieces(), boardRect, leftHanded));
        // The picture shows in full, then fades to a faint guide; a second tap hides it.
        findViewById(R.id.btnPicturePreview).setOnClickListener(v -> {
            if (board.isBackgroundReady())
            {
                board.fadeOutBackground(500);
            }
            else
            {
                board.setBackgroundPreview(255, 2);
                board.fadeBackgroundTo(1500, 95);
            }
        });
        findViewById(R.id.btnMusic).setOnClickListener(v -> {
            boolean musicOn = !Prefs.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true);
            Prefs.getInstance(this).putString("isInGameBackgroundMusicOn", String.valueOf(musicOn));
            if (musicOn)
                board.turnBackgroundMusicOn();
            else
                board.turnBackgroundMusicOff(null);
        });
    }

    private void toggle(View view)
    {
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Sizes the board and play area for the screen, starts the board, then restores the saved
     * game (Continue or a templated start) or deals a new one into the inventory.
     */
    private void setupGame()
    {
        try
        {
            // In the result, [0] and [1] are the play area's width and height, [3] and [4] the
            // margins left and right of it, and [5] and [6] those above and below. E.g. {800, 600,
            // _, 100, 100, 50, 50} gives a 1000 x 700 board with the play area at (100, 50)-(900,
            // 650).
            int[] layout = Utility.getPlayAreaLayout(this, new int[] { root.getWidth(), root.getHeight() });
            boardRect = new Rect(0, 0, layout[0] + layout[3] + layout[4], layout[1] + layout[5] + layout[6]);
            playRect = new Rect(layout[3], layout[5], layout[3] + layout[0], layout[5] + layout[1]);
            board.getLayoutParams().width = boardRect.width();
            board.getLayoutParams().height = boardRect.height();
            board.requestLayout();

            board.initBoard(dragContainer, metaDataPath, imagePath, puzzleUUID, boardRect, playRect, rotating);
            board.setOnPuzzleBoardCompleteListener(this);
            board.setOnPuzzleBoardSaveRequestListener(this);
            String background = Prefs.getInstance(this).getString("board_background_image_path", "");
            if (background.length() > 0)
                board.setBoardBackgroundImage(background, background.contains("backgroundTiles"));

            int sampleSize = Utility.getImageSize(this, imagePath, playRect.width(), playRect.height())[0];
            Bitmap picture = Utility.decodeSampledBitmapFromFile(this, imagePath, playRect.width(), playRect.height(), sampleSize, Bitmap.Config.ARGB_8888);
            JSONObject meta = Utility.readJsonAssetFile(this, metaDataPath, "");
            // Only a Continue from history restores. Every other start deals a new game, even when
            // a save exists.
            if (fromHistory && hasSavedGame(this, metaDataPath, rotating, puzzleUUID))
            {
                // Cut without random turns; the saved board and inventory are rebuilt from this
                // catalog.
                ArrayList<PuzzlePiece> catalog = cutPieces(picture, meta, false);
                // The full piece count in both branches; saveGame divides by it.
                pieceCount = catalog.size();
                board.restoreState(catalog);
                JSONObject saved = new JSONObject(Utility.getFileContent(getInventoryPath(this, metaDataPath, rotating, puzzleUUID)));
                inventory.addPieces(PieceUtil.restorePieces(this, saved.getJSONArray("pieceList"), catalog, boardRect));
                // The catalog pieces are released once the board and inventory have been restored
                // from them.
                for (PuzzlePiece p : catalog)
                    p.release();
            }
            else
            {
                ArrayList<PuzzlePiece> pieces = cutPieces(picture, meta, rotating);
                pieceCount = pieces.size();
                // Shuffled so the inventory does not follow the metaData order.
                Collections.shuffle(pieces, random);
                board.setItems(new ArrayList<PuzzlePiece>());
                inventory.addPieces(pieces);
            }
            // Each piece drew into its own bitmap, so the picture can be recycled now.
            picture.recycle();
            showFirstGameTutorial();
        }
        catch (Exception e)
        {
            // A failure is only logged; the screen keeps whatever was set up before it.
            Utility.logException(e);
        }
    }

    /**
     * Cuts the picture (already sized to the play area) into the pieces of the metaData asset:
     * {"width": w, "height": h, "pieces": [{"id": "..", "path": "<SVG path data>"}, ...]}, the
     * shapes drawn on a w x h picture and scaled here to the play area. Each piece keeps the
     * picture inside its shape plus a 1 px rim, so neighbours overlap a little, which
     * PuzzlePiece.fitsWith looks for. With randomAngles each piece is turned by a random quarter.
     */
    private ArrayList<PuzzlePiece> cutPieces(Bitmap picture, JSONObject meta, boolean randomAngles) throws JSONException
    {
        ArrayList<PuzzlePiece> result = new ArrayList<PuzzlePiece>();
        Matrix scale = new Matrix();
        // Each axis is scaled on its own, e.g. a 1000 x 750 layout on an 800 x 600 picture gives
        // 0.8 by 0.8.
        scale.setScale((float) picture.getWidth() / meta.getInt("width"), (float) picture.getHeight() / meta.getInt("height"));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // A 2 px stroke adds 1 px on each side of the outline; that is the rim.
        paint.setStrokeWidth(2);
        JSONArray shapes = meta.getJSONArray("pieces");
        for (int i = 0; i < shapes.length(); i++)
        {
            JSONObject shape = shapes.getJSONObject(i);
            Path path = PathParser.createPathFromPathData(shape.getString("path"));
            path.transform(scale);
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // The bounds are rounded outward and the 1 px rim added: 10.4..50.2 becomes 9..52, 43
            // px wide.
            Rect cell = new Rect((int) bounds.left - 1, (int) bounds.top - 1, (int) Math.ceil(bounds.right) + 1, (int) Math.ceil(bounds.bottom) + 1);
            // Pieces on the picture's edge are clipped to it.
            cell.intersect(0, 0, picture.getWidth(), picture.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(cell.width(), cell.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Moves the path from picture coordinates into the cell's own.
            canvas.translate(-cell.left, -cell.top);
            canvas.drawPath(path, paint);
            // 0, 90, 180 or 270 degrees.
            int angle = randomAngles ? 90 * random.nextInt(4) : 0;
            result.add(new PuzzlePiece(this, shape.getString("id"), boardRect.width(), boardRect.height(), bitmap, playRect.left, playRect.top, cell.left, cell.top, angle, null));
        }
        return result;
    }

    /**
     * A templated first game shows where its first piece goes; the first other game walks through
     * the controls.
     */
    private void showFirstGameTutorial()
    {
        Prefs prefs = Prefs.getInstance(this);
        tutorial.setPuzzleAreaFrame(playRect);
        // Runs only when the inventory has a piece to point at.
        if (templatedPuzzle && !prefs.getBoolean("firstTemplatedTutorialSeen", false) && inventory.getPieces().size() > 0)
        {
            // The hand moves in the step's own space, which starts 20 px inside the play area.
            Rect slot = inventory.getPieces().get(0).getUnionRect();
            // E.g. right-handed with playRect.left 100, this gives 120. Left-handed, with root
            // 1200 px and the play area at 100 and 800 wide: 1200 - 100 - 20 - 760 = 320.
            int helperLeft = leftHanded ? root.getWidth() - playRect.left - 20 - (playRect.width() - 40) : playRect.left + 20;
            // The board's left on screen; it is right-aligned in the left-handed layout.
            int boardLeft = leftHanded ? root.getWidth() - boardRect.width() : 0;
            tutorial.showPieceTutorial(tutorialListener("firstTemplatedTutorialSeen"), boardLeft + slot.centerX() - helperLeft, slot.centerY());
        }
        else if (!prefs.getBoolean("isGameTutorialSeen", false))
        {
            tutorial.showTutorial(true, rotating, true, tutorialListener("isGameTutorialSeen"));
        }
    }

    private PuzzleTutorialView.TutorialListener tutorialListener(final String seenKey)
    {
        return new PuzzleTutorialView.TutorialListener()
        {
            @Override
            public void onSkipped()
            {
                // Skipping counts as seen too.
                onCompleted();
            }

            @Override
            public void onCompleted()
            {
                Prefs.getInstance(PuzzlePlayActivity.this).putString(seenKey, "true");
                // Either tutorial also marks the dragging tutorial as seen.
                Prefs.getInstance(PuzzlePlayActivity.this).putString("gameDraggingTutorialSeen", "true");
            }
        };
    }

    /**
     * Zooms the board between 1x and 3x about the fingers and pans it with them, keeping it
     * covering its place; the drag container is told so dropped pieces land under the finger.
     */
    private void zoomBoard(float factor, float focusX, float focusY)
    {
        // E.g. zoom 2.5 times factor 1.5 is 3.75, clamped to 3.
        float newZoom = Math.max(1f, Math.min(3f, zoom * factor));
        // Keeps the board point that was under the last focus under the new focus. Going from zoom
        // 1, pan 0, focus 100 to zoom 2 gives pan -100.
        panX = focusX - board.getLeft() - (lastFocusX - board.getLeft() - panX) * newZoom / zoom;
        panY = focusY - board.getTop() - (lastFocusY - board.getTop() - panY) * newZoom / zoom;
        zoom = newZoom;
        lastFocusX = focusX;
        lastFocusY = focusY;
        // Pan stays between width * (1 - zoom) and 0, so the scaled board still covers its frame.
        // At zoom 2 and 1000 px that is -1000..0; at zoom 1 it is only 0.
        panX = Math.max(board.getWidth() * (1 - zoom), Math.min(0, panX));
        panY = Math.max(board.getHeight() * (1 - zoom), Math.min(0, panY));
        // The pivot is the top-left, which the pan formula above assumes.
        board.setPivotX(0);
        board.setPivotY(0);
        board.setScaleX(zoom);
        board.setScaleY(zoom);
        board.setTranslationX(panX);
        board.setTranslationY(panY);
        // The visible top-left in unscaled board px: pan -100 at zoom 2 gives 50.
        dragContainer.setScaleSettings(zoom, (int) (-panX / zoom), (int) (-panY / zoom));
    }

    /**
     * Two fingers zoom and pan the board unless a piece is being dragged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The detector sees every event, even while a piece is dragged.
        scaleDetector.onTouchEvent(ev);
        // While no piece is dragged, multi-touch events reach no view.
        if (ev.getPointerCount() > 1 && !dragContainer.isDragging())
            return true;
        return super.dispatchTouchEvent(ev);
    }

    private static String getInventoryPath(Context context, String metaDataPath, boolean rotating, String puzzleUUID)
    {
        // A fixed file name beside the board's state file.
        return new File(PuzzleBoardView.buildStateFilePath(context, metaDataPath, rotating, puzzleUUID)).getParent() + "/puzzleInventory.tmp";
    }

    /**
     * Saves the board and, beside it, the inventory, and records the puzzle's progress (percent of
     * the pieces on the board; 0 when no game is saved), layout and rotation.
     */
    private void saveGame()
    {
        try
        {
            // The inventory is written only together with a saved board, so the two stay in step.
            boolean saved = board.saveCurrentState();
            if (saved)
            {
                JSONObject data = new JSONObject();
                data.put("itemCount", inventory.getPieces().size());
                data.put("pieceList", PieceUtil.serializePieces(inventory.getPieces()));
                Utility.writeFileContent(getInventoryPath(this, metaDataPath, rotating, puzzleUUID), data.toString());
            }
            // The percent is rounded up: 1 of 300 pieces gives 1, 150 of 300 gives 50, 299 of 300
            // gives 100.
            int progress = saved ? (board.getItemInnerCount() * 100 + pieceCount - 1) / pieceCount : 0;
            GameStats.getInstance(this).saveProgress(puzzleUUID, progress, metaDataPath, rotating);
        }
        catch (Exception e)
        {
            Utility.logException(e);
        }
    }

    @Override
    public void onSaveRequest()
    {
        if (!completed)
            saveGame();
    }

    /**
     * The board reports a candidate (one locked piece, or a few all locked); the puzzle is solved
     * when no piece is left in the inventory.
     */
    @Override
    public void onBoardComplete()
    {
        // A board report while pieces are still in the inventory is not a solve.
        if (inventory.getPieces().size() > 0)
            return;
        // Set first, so the onPause that follows does not save the finished game again.
        completed = true;
        GameStats.getInstance(this).setPuzzleSolved(puzzleUUID, coinAward, starAward);
        board.deleteSavedState();
        Utility.deleteFileOrDirectory(getInventoryPath(this, metaDataPath, rotating, puzzleUUID));
        Bundle bundle = new Bundle();
        bundle.putString("action", "complete_" + puzzleItem.getEventName());
        Utility.logAnalyticsEvent(this, "puzzle_complete_tag", bundle);
        showMessageText(getString(R.string.puzzle_solved_reward, coinAward, starAward), 3000L);
        // Leaves when the 3 s message ends.
        handler.postDelayed(this::returnToList, 3000L);
    }

    private void returnToList()
    {
        // The list screens were closed by finishAffinity when play started, so a new list screen
        // is opened instead of returning to one.
        startActivity(new Intent(this, PuzzleListActivity.class));
        finish();
    }

    @Override
    public void onBackPressed()
    {
        returnToList();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // boardRect is set by setupGame, which is posted until after layout; before that there is
        // no board to start.
        if (boardRect != null)
            board.startGame();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        board.pauseGame();
        if (!completed)
            saveGame();
    }

    @Override
    protected void onDestroy()
    {
        // Drops a pending return to the list before the board is disposed.
        handler.removeCallbacksAndMessages(null);
        board.dispose();
        super.onDestroy();
    }

    /**
     * True when a game is saved for this puzzle, piece layout and rotation.
     */
    public static boolean hasSavedGame(Context context, String metaDataPath, boolean rotation, String puzzleUUID)
    {
        return PuzzleBoardView.hasSavedState(context, metaDataPath, rotation, puzzleUUID);
    }

    /**
     * Clears the saved game of this puzzle, piece layout and rotation (board, inventory and
     * progress), so the next start deals a new game; the config dialog calls it after the player
     * agreed to delete.
     */
    public static void deleteSavedGame(Context context, String metaDataPath, boolean rotation, String puzzleUUID)
    {
        PuzzleBoardView.deleteStateFile(context, metaDataPath, rotation, puzzleUUID);
        Utility.deleteFileOrDirectory(getInventoryPath(context, metaDataPath, rotation, puzzleUUID));
        // Progress goes back to 0, with no layout path and no rotation.
        GameStats.getInstance(context).saveProgress(puzzleUUID, 0, "", false);
    }
}
