/*
 * Custom Android view that holds the jigsaw board: it keeps an ordered list of puzzle pieces,
 * draws a faded preview image and the pieces, and lets the user pick up, drop, rotate and fade
 * pieces by touch. A touch picks a piece, which is handed to the drag container once it moves past
 * the slop; the drop comes back through handleDrop or onDrag, where the piece is re-added, snapped
 * or aligned, merged with fitting neighbours and checked for completion. Board state is saved to
 * and restored from a per-puzzle JSON file, and play time is banked between startGame and
 * pauseGame. initBoard must run, and the piece list must be set by onSizeChanged, restoreState or
 * setItems, before drawing or touch do anything; dispose releases pieces and bitmaps. It also runs
 * a random auto-solve loop that can record its moves to shared preferences, and it manages in-game
 * music.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import common.ScreenWidthType;
import common.PieceUtil;
import app.util.Prefs;
import app.util.Utility;

import jigsaw.piece.PuzzlePiece;

import feedback.FeedbackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class PuzzleBoardView extends View implements View.OnDragListener, View.OnLongClickListener, View.OnClickListener, DragContainer.DropTarget
{
    /**
     * Full board bounds; auto-solve points, import and scatter start edges are taken from its
     * size, and a board wider than the play area sets the stored screen width type.
     */
    private Rect boardRect;
    /**
     * Area where the puzzle is laid out; the preview is stretched into it, a border is drawn
     * around it when its size differs from the board's, and grid sizes divide it by the puzzle
     * step.
     */
    private Rect playArea;
    /**
     * Receives a piece once a move passes the slop and supplies the scale factor used by hit
     * tests; it is set in initBoard and is needed before any touch.
     */
    private DragContainer dragContainer;

    /**
     * Told when a join or rotation leaves the board in a state that isCompletionCandidate accepts.
     */
    private OnPuzzleBoardCompleteListener completeListener;

    public interface OnPuzzleBoardCompleteListener
    {
        void onBoardComplete();
    }

    /**
     * Asked to save after every tenth user drop or every 250th auto-solve drop; this path never
     * writes the file itself.
     */
    private OnPuzzleBoardSaveRequestListener saveRequestListener;

    public interface OnPuzzleBoardSaveRequestListener
    {
        void onSaveRequest();
    }

    private MediaPlayer backgroundMusic;
    // counts the music turned on and off, so a player prepared after a later call is let go
    private int musicRequest = 0;
    private Transformation fadeOutTransformation;
    private AlphaAnimation fadeOutAnimation;
    private Transformation fadeInTransformation;
    private AlphaAnimation fadeInAnimation;
    private Paint borderPaint;

    /**
     * Set by any drop, random placement or restore; saveCurrentState writes only while it is true,
     * and initBoard clears it.
     */
    private boolean modified = false;

    public boolean isModified()
    {
        return modified;
    }

    /**
     * Whether a tap turns pieces; it also selects the rotating or noneRotating folder of the state
     * file, and restoreState overwrites it from the file.
     */
    private boolean rotating = false;

    private String puzzleName = "", puzzleSubName = "", imagePath = "";

    /**
     * Pieces in draw order: index 0 is drawn first and lies underneath, and the last entry is on
     * top and is found first by hit tests. Locked pieces are moved to the front. The list is null
     * until onSizeChanged, restoreState or setItems sets it, and again after dispose.
     */
    private ArrayList<PuzzlePiece> items = null;

    /**
     * Time of the last resume in milliseconds; 0 means paused, and then updatePlayDuration adds
     * nothing.
     */
    private long lastResumeTime = 0;
    /**
     * Banked play time in milliseconds; it is saved with the state and reloaded by restoreState.
     */
    private long playDuration = 0;

    /**
     * Movement in pixels a touch must pass to start a drag; initBoard replaces it with 5 dp, and
     * three times its value is the radius for a double tap.
     */
    private int touchSlop = 15;
    /**
     * Shared with the auto-solve loop, which runs on another thread: stopRequested ends the loop,
     * and dropInProgress makes placeRandomPiece skip while a placement is running.
     */
    private volatile boolean dropInProgress = false, stopRequested = false;
    /**
     * Auto-solve moves, one object per move holding the piece index and point; appended to while
     * recording and stored whole by saveRandomMoves.
     */
    private JSONArray randomMoves = new JSONArray();
    /**
     * Touch state from the last ACTION_DOWN: whether this gesture has already become a drag, where
     * it went down, and the index of the unlocked piece under it, or -1.
     */
    boolean dragStarted = false;
    float touchDownX = -1, touchDownY = -1;
    int activeIndex = -1;
    /**
     * Time of the previous ACTION_DOWN; the next one is compared with it to detect a double tap
     * within 300 ms.
     */
    long lastTouchTime = new Date().getTime();
    /**
     * Drops since the last save request; it is reset whenever a request fires.
     */
    int dropCounter = 0;

    /**
     * Preview image drawn under the pieces with backgroundPaint's alpha; null until
     * setBackgroundPreview, and again after it fades to zero or dispose runs.
     */
    Bitmap backgroundBitmap = null;
    Paint backgroundPaint = null;
    Rect srcRect = null, dstRect = null;

    public PuzzleBoardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Math.random is in [0, 1) and the cast truncates, so the result runs from min up to but not
     * including max; randomInt(10, 20) gives 10 to 19. When max equals min it returns min.
     */
    private int randomInt(int min, int max)
    {
        return (int) (min + (Math.random() * (max - min)));
    }

    /**
     * Picks a random top-left point for a piece of the given size inside target. With a muted rect
     * wider than 1 px, position selects a strip around it: 1, 5 and 9 left, 2, 6 and 10 right, 3
     * and 7 above, 4 and 8 below; any other position leaves the point at 0, 0. Otherwise the point
     * falls anywhere in target that keeps the piece inside. importPieces cycles position through 1
     * to 10, so pieces spread over all four strips.
     */
    private Point findPlacement(Rect target, Rect mutedRect, int itemSize, int position)
    {
        int x = 0, y = 0;
        // halfMargin is half the smaller free margin between the target and the muted area; pieces
        // larger than it are shrunk to three quarters of it for placement. Example: target 1000
        // wide, muted 600 wide, heights 800 and 600 give halfMargin = min(400, 200) / 2 = 100, so a
        // 150 px piece is placed as 75.
        int halfMargin = Math.min(target.width() - mutedRect.width(), target.height() - mutedRect.height()) / 2;
        int itemSizeNew = (itemSize > halfMargin) ? (halfMargin * 3 / 4) : itemSize;
        if (mutedRect.width() > 1)
        {
            if (position == 1 || position == 5 || position == 9)
            {
                // Left strip: x runs from the target's left edge to where half the piece would
                // overlap the muted rect, and y spans the whole target height.
                x = randomInt(target.left, mutedRect.left - itemSizeNew / 2);
                y = randomInt(target.top, target.bottom - itemSizeNew);
            }
            else if (position == 2 || position == 6 || position == 10)
            {
                x = randomInt(mutedRect.right - itemSizeNew / 2, target.right - itemSizeNew);
                y = randomInt(target.top, target.bottom - itemSizeNew);
            }
            else if (position == 3 || position == 7)
            {
                // Above and below the muted rect, x follows its width shifted left by half a
                // piece, so pieces there can straddle its corners by half their size.
                x = randomInt(mutedRect.left - itemSizeNew / 2, mutedRect.right - itemSizeNew / 2);
                y = randomInt(target.top, mutedRect.top - itemSizeNew / 2);
            }
            else if (position == 4 || position == 8)
            {
                x = randomInt(mutedRect.left - itemSizeNew / 2, mutedRect.right - itemSizeNew / 2);
                y = randomInt(mutedRect.bottom - itemSizeNew / 2, target.bottom - itemSizeNew);
            }
        }
        else
        {
            // With no muted area the whole target is used, less one piece size at the right and
            // bottom. Example: a target 0 to 800 wide and a size of 100 give x from 0 to 699.
            x = randomInt(target.left, target.right - itemSizeNew);
            y = randomInt(target.top, target.bottom - itemSizeNew);
        }
        return new Point(x, y);
    }

    /**
     * Builds the save path from the history folder, the puzzle name, a rotating or noneRotating
     * folder and the sub name. Slashes and dots in both names become underscores, so each name
     * stays one folder level: "set/a.b" with rotating true and sub "2" maps to
     * ".../set_a_b/rotating/2/puzzleBoard.tmp". Being static, it lets callers check or delete
     * state without a view.
     */
    public static String buildStateFilePath(Context context, String puzzleName, boolean rotating, String puzzleSubName)
    {
        return Utility.getPuzzleHistoryFilesPath(context) + "/" + puzzleName.replace("/", "_").replace(".", "_") + "/" + (rotating ? "rotating" : "noneRotating") + "/" + puzzleSubName.replace("/", "_").replace(".", "_") + "/puzzleBoard.tmp";
    }

    private boolean isValidPosition(int x, int y)
    {
        // Only negative coordinates are rejected, so a drop whose left or top is below 0 is not
        // placed.
        return x >= 0 & y >= 0;
    }

    /**
     * Returns the topmost piece under the point, searching from the end because later pieces are
     * drawn on top. lockLevel true matches only locked pieces and false only unlocked ones, and
     * the ignore index is skipped, so onLongClick can find the piece beneath the active one. It
     * returns -1 for a negative point, a null list or no hit.
     */
    private int findItemIndexAt(int x, int y, int ignore, boolean lockLevel)
    {
        if (isValidPosition(x, y) && items != null)
        {
            for (int i = items.size() - 1; i >= 0; i--)
            {
                if (i != ignore)
                {
                    if (items.get(i).containsTouch(x, y, dragContainer.getScaleFactor()) && (!items.get(i).isLocked() && !lockLevel || (items.get(i).isLocked() && lockLevel)))
                    { return i; }
                }
            }
        }
        return -1;
    }

    /**
     * Running means started and not yet ended; a cancelled animation, or one never created, counts
     * as not running.
     */
    private boolean isFadeInRunning()
    {
        if (fadeInTransformation != null && fadeInAnimation != null && fadeInAnimation.hasStarted() && !fadeInAnimation.hasEnded())
        { return true; }
        return false;
    }

    private boolean isFadeOutRunning()
    {
        if (fadeOutTransformation != null && fadeOutAnimation != null && fadeOutAnimation.hasStarted() && !fadeOutAnimation.hasEnded())
        { return true; }
        return false;
    }

    /**
     * True only when the state file exists, is not empty, parses as JSON and holds an itemCount
     * above 0. A read or parse failure is logged with the raw text and gives false.
     */
    public static boolean hasSavedState(Context context, String puzzleName, boolean rotating, String puzzleSubName)
    {
        String strData = "";
        String pathFile = buildStateFilePath(context, puzzleName, rotating, puzzleSubName);
        try
        {
            if (new File(pathFile).exists())
            {
                strData = Utility.getFileContent(pathFile);
                if (strData != null && strData.length() > 0)
                { return new JSONObject(strData).getInt("itemCount") > 0; }
            }
        }
        catch (Exception e)
        {
            Utility.logDebug("PuzzleBoardView", "hasSavedState (static) -> " + strData);
            Utility.logException(e);
        }
        return false;
    }

    /**
     * Snaps or aligns the piece and merges every list piece that fits with it, or with the growing
     * merged piece, into one piece. Returns the merged piece, the piece alone if it snapped into its
     * slot without merging, or null if it neither snapped nor merged.
     */
    private PuzzlePiece joinConnectedPieces(PuzzlePiece piece)
    {
        if (items == null)
        { return null; }
        PuzzlePiece merged = null;
        // The index is taken before the piece may be moved to the front, so the loop below still
        // starts at the old last position and skips the piece by identity.
        int remIndex = items.size() - 1;
        if (piece.isInSnapRange())
        {
            // A piece in snap range is moved to its exact slot before any fit test, so neighbours
            // are compared at final positions.
            piece.snapToSlot();
            if (piece.isEdge())
            {
                // Edge pieces in their slot are locked and moved to the front of the list, so they
                // draw under loose pieces and only a lock-level hit test finds them.
                piece.setLocked(true);
                items.remove(piece);
                items.add(0, piece);
            }
            // Iterates downward so that removing a neighbour at u leaves the indexes still to
            // visit unchanged. Unlike the free-drop branch, locked pieces are tested here too, so
            // a snapped piece can join the locked area.
            for (int u = remIndex; u >= 0; u--)
            {
                if (items.get(u) == piece)
                    continue;
                // The first match joins with the piece; every later match joins with the result so
                // far, so several neighbours can merge in one drop.
                if (merged == null)
                {
                    if (piece.fitsWith(items.get(u)))
                    {
                        items.get(u).snapToSlot();
                        merged = PieceUtil.joinPieces(getContext(), piece, items.get(u), true);
                        // The neighbour is removed and released once its image is part of the
                        // merged piece.
                        items.remove(u).release();
                    }
                }
                else if (merged.fitsWith(items.get(u)))
                {
                    items.get(u).snapToSlot();
                    merged = PieceUtil.joinPieces(getContext(), merged, items.get(u), true);
                    items.remove(u).release();
                }
            }
            // When no neighbour fitted, the piece stays as snapped and is still returned, so
            // callers treat it as correctly placed.
            if (merged == null)
            {
                return piece;
            }
            else
            {
                items.remove(piece);
                // A locked merged piece goes to the front, the same rule as for edge pieces;
                // otherwise it goes on top.
                if (merged.isLocked())
                {
                    items.add(0, merged);
                }
                else
                {
                    items.add(merged);
                }
                return merged;
            }
        }
        else
        {
            merged = null;
            // Out of snap range only unlocked pieces are candidates, so a loose piece never merges
            // into the locked area from off its slot.
            for (int u = items.size() - 1; u >= 0; u--)
            {
                if (items.get(u).isLocked() || items.get(u) == piece)
                    continue;
                if (merged == null)
                {
                    if (piece.fitsWith(items.get(u)))
                    {
                        // The piece is moved to line up with its neighbour before joining, so the
                        // merged bitmap keeps the neighbour's position.
                        piece.alignTo(items.get(u));
                        merged = PieceUtil.joinPieces(getContext(), piece, items.get(u), true);
                        items.remove(u).release();
                    }
                }
                else if (merged.fitsWith(items.get(u)))
                {
                    merged.alignTo(items.get(u));
                    merged = PieceUtil.joinPieces(getContext(), merged, items.get(u), true);
                    items.remove(u).release();
                }
            }
            // Nothing snapped and nothing merged, and the list is left exactly as it was;
            // placeRandomPiece relies on this when it then rotates the piece at the same index.
            if (merged == null)
            {
                return null;
            }
            else
            {
                // The dropped piece is replaced by the merged one at the end of the list, on top.
                items.remove(piece);
                items.add(merged);
                return merged;
            }
        }
    }

    private boolean isReady()
    {
        // Drawing and touch handling do nothing until initBoard has set both rects and the list
        // exists.
        return (boardRect != null & playArea != null & items != null);
    }

    /**
     * Runs on a second quick tap when no unlocked piece was hit: the topmost locked piece under
     * the first touch is checked with validateLock and faded out over one second, with a sound
     * after 50 ms.
     */
    private void handleDoubleClick()
    {
        if (activeIndex == -1)
        {
            int index = findItemIndexAt((int) touchDownX, (int) touchDownY, -1, true);
            if (index > -1 && items.get(index).isLocked())
            {
                // In this case we have no active puzzle piece.
                Utility.logInfo("PuzzleBoardView", "onDoubleClick");
                items.get(index).validateLock();
                items.get(index).fadeOut(1000);
                playSound(50, "puzzle_game_fade_in_out");
                invalidate();
            }
        }
    }

    private void playSound(long delay, String soundName)
    {
        FeedbackManager.getInstance(getContext()).play(soundName, delay);
    }

    /**
     * Counts a drop and asks the listener to save on every countOffset-th drop. With an offset of
     * 10, drops one to nine do nothing and the tenth fires the request and resets the counter.
     * Without a listener or a list nothing is counted; with an empty list the counter grows but no
     * request fires. Callers pass 10 for user drops and 250 for auto-solve.
     */
    private void countDropAndMaybeRequestSave(int countOffset)
    {
        if (saveRequestListener != null && items != null)
        {
            dropCounter++;
            if (items.size() > 0 && dropCounter % countOffset == 0)
            {
                dropCounter = 0;
                saveRequestListener.onSaveRequest();
            }
        }
    }

    /**
     * Rotates an unlocked piece in rotating mode, then retries the join, since the new orientation
     * may now fit its slot or a neighbour; a join gets the same feedback and completion check as a
     * drop. The flag chooses which sound name is passed.
     */
    private void rotatePieceAndPlace(PuzzlePiece p, boolean playSound)
    {
        if (p != null && rotating && !p.isLocked())
        {
            p.rotateRight();
            playSound(0, playSound ? "puzzle_piece_rotate" : "no_sound");
            PuzzlePiece merged = joinConnectedPieces(p);
            if (merged != null)
            {
                acknowledgeCorrectPlacement(merged, p);
                notifyCompletionIfCandidate();
            }
            invalidate();
        }
    }

    /**
     * Writes all recorded moves as one JSON string to the app's private preferences, and commit
     * blocks until it is written. The list is not cleared here, so each call stores every move
     * recorded so far; synchronized stops calls from overlapping.
     */
    private synchronized void saveRandomMoves()
    {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("tek.games.net.jigsawpuzzle", Context.MODE_PRIVATE).edit();
        editor.putString("RandomPuzzleMoves", randomMoves.toString());
        editor.commit();
    }

    /**
     * Stores the rects. A border paint, a semi-transparent white stroke 4 dp wide, is created only
     * when the play area's size differs from the board's, so onDraw draws no border otherwise. The
     * screen width type is classified afterwards.
     */
    private void initBoardRects(Rect rect, Rect playArea)
    {
        this.boardRect = rect;
        this.playArea = playArea;
        if (boardRect.width() != this.playArea.width() | boardRect.height() != this.playArea.height())
        {
            int borderWidth = Utility.convertToPixels(getContext(), 4);
            borderPaint = new Paint();
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(Color.argb(100, 255, 255, 255));
            borderPaint.setAntiAlias(false);
            borderPaint.setStyle(Paint.Style.STROKE);
        }
        updateScreenWidthType();
    }

    /**
     * Classifies the screen once and caches the result in preferences; later calls only report the
     * cached value to analytics. The width difference between board and play area goes through
     * Utility.percentOfhdpi and is bucketed: 60 or more is WIDEST, 40 to 59 WIDER, 20 to 39 WIDE,
     * and less OKAY, so 45 gives WIDER. A board no wider than the play area is COMPACT. Errors are
     * logged and leave the preference unchanged.
     */
    private void updateScreenWidthType()
    {
        try
        {
            String screenWidthType = Prefs.getInstance(getContext()).getString("currentScreenWidthType", ScreenWidthType.UNKNOWN.toString());
            if (ScreenWidthType.fromName(screenWidthType).isSame(ScreenWidthType.UNKNOWN))
            {
                ScreenWidthType screenWidth;
                if (boardRect.width() > playArea.width())
                {
                    int diffDp = Utility.percentOfhdpi(getContext(), (boardRect.width() - playArea.width()));
                    if (diffDp >= 60)
                    {
                        screenWidth = ScreenWidthType.WIDEST;
                    }
                    else if (diffDp >= 40)
                    {
                        screenWidth = ScreenWidthType.WIDER;
                    }
                    else if (diffDp >= 20)
                    {
                        screenWidth = ScreenWidthType.WIDE;
                    }
                    else
                    {
                        screenWidth = ScreenWidthType.OKAY;
                    }
                }
                else
                {
                    screenWidth = ScreenWidthType.COMPACT;
                }
                Prefs.getInstance(getContext()).putString("currentScreenWidthType", screenWidth.toString());
                Utility.setAnalyticsUserProperty(getContext(), "SCREEN_WIDTH_TYPE", screenWidth.toString());
            }
            else
            {
                Utility.setAnalyticsUserProperty(getContext(), "SCREEN_WIDTH_TYPE", ScreenWidthType.fromName(screenWidthType).toString());
            }
        }
        catch (Exception e)
        {
            Utility.logException(e);
        }
    }

    /**
     * Fades from full opacity to toAlpha, a fraction from 0 to 1. The transformation is reused
     * while the animation is new on each call, and one getTransformation call at the start primes
     * its alpha; drawBackground samples it each frame.
     */
    private void startFadeIn(long duration, float toAlpha)
    {
        if (fadeInTransformation == null)
        {
            fadeInTransformation = new Transformation();
        }
        fadeInAnimation = new AlphaAnimation(1f, toAlpha);
        fadeInAnimation.setDuration(duration);
        fadeInAnimation.start();
        fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransformation);
    }

    /**
     * Like startFadeIn, but it always ends at 0, which drawBackground turns into recycling the
     * bitmap.
     */
    private void startFadeOut(long duration)
    {
        if (fadeOutTransformation == null)
        {
            fadeOutTransformation = new Transformation();
        }
        fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(duration);
        fadeOutAnimation.start();
        fadeOutAnimation.getTransformation(System.currentTimeMillis(), fadeOutTransformation);
    }

    /**
     * Returns the saved state, or a fresh skeleton with no pieces, the current rotating flag and a
     * play duration of 1 when no state exists. A read or parse error gives an empty object, so
     * callers cannot count on any key.
     */
    private JSONObject getSavedStateJSONObject()
    {
        JSONObject result = new JSONObject();
        try
        {
            if (hasSavedStateInstance())
            {
                String text = Utility.getFileContent(getStateHistoryFilePath());
                result = new JSONObject(text);
            }
            else
            {
                result.put("itemCount", 0);
                result.put("pieceList", new JSONArray());
                result.put("rotating", rotating);
                result.put("playDuration", 1);
            }
        }
        catch (Exception e)
        {
            Utility.logDebug("PuzzleBoardView", "Error in getSavedStateJSONObject");
            result = new JSONObject();
        }
        return result;
    }

    private String getStateHistoryFilePath()
    {
        return buildStateFilePath(getContext(), puzzleName, rotating, puzzleSubName);
    }

    /**
     * Feedback for a join or snap: the result fades in over 400 ms, given the dropped piece, and
     * the connect sound plays after 50 ms.
     */
    private void acknowledgeCorrectPlacement(PuzzlePiece p, PuzzlePiece dropped)
    {
        Utility.logDebug("PuzzleBoardView", "acknowledgeCorrectlyPlacedPiece " + describePiece(p));
        p.fadeIn(400, dropped);
        playSound(50, "puzzle_piece_connect_1");
    }

    /**
     * Plays the plain put-down sound and logs how long starting it took.
     */
    private void acknowledgeIncorrectPlacement(PuzzlePiece p)
    {
        long start = new Date().getTime();
        playSound(0, "puzzle_piece_put");
        Utility.logDebug("PuzzleBoardView", "acknowledgeIncorrectlyPlacedPiece " + String.valueOf(new Date().getTime() - start));
    }

    /**
     * Puts a dragged piece back on the board at its left and top. A negative coordinate rejects
     * the drop with false, and the piece is not added. A piece that shares an id with one already
     * on the board is not added twice, yet the drop reports true. Otherwise it is appended on top,
     * joined, given feedback, and counted towards a save request every 10 drops. The view redraws
     * in every case.
     */
    private boolean handleActivePieceDragEnd(PuzzlePiece p)
    {
        boolean result = false;
        int x = p.getLeft();
        int y = p.getTop();
        if (items != null && isValidPosition(x, y))
        {
            PieceUtil.release(p);
            Utility.logDebug("PuzzleBoardView", "activePuzzlePieceDragEnd IN " + describePiece(p));
            modified = true;
            if (containsPiece(p))
            {
                Utility.logDebug("PuzzleBoardView", "activePuzzlePieceDragEnd ignored duplicated item");
                return true;
            }
            else
            {
                items.add(p);
                p.drop(x, y);
                PuzzlePiece merged = joinConnectedPieces(p);
                result = true;
                if (merged != null)
                {
                    acknowledgeCorrectPlacement(merged, p);
                    notifyCompletionIfCandidate();
                }
                else
                {
                    acknowledgeIncorrectPlacement(p);
                }
                countDropAndMaybeRequestSave(10);
            }
        }
        else
        {
            Utility.logDebug("PuzzleBoardView", "activePuzzlePieceDragEnd OUT");
        }
        invalidate();
        return result;
    }

    private void updatePlayDuration()
    {
        // Adds the time since the last resume and moves the resume mark forward, so repeated calls
        // never count the same span twice. Example: resumed at 10000 and called at 13000, it adds
        // 3000 and sets the mark to 13000. A mark of 0, meaning paused, or one in the future adds
        // nothing.
        if (lastResumeTime > 0 && lastResumeTime < new Date().getTime())
        {
            playDuration += new Date().getTime() - lastResumeTime;
            lastResumeTime = new Date().getTime();
        }
    }

    private void notifyCompletionIfCandidate()
    {
        if (completeListener != null && isCompletionCandidate())
        {
            completeListener.onBoardComplete();
        }
    }

    public static void deleteStateFile(Context context, String puzzleName, boolean rotating, String puzzleSubName)
    {
        Utility.deleteFileOrDirectory(buildStateFilePath(context, puzzleName, rotating, puzzleSubName));
    }

    /**
     * Banks the running time first, so the value includes the current session up to now.
     */
    public long getGamePlayDuration()
    {
        updatePlayDuration();
        return playDuration;
    }

    /**
     * One auto-solve step: the piece at pieceIndex is placed at the given point as if dropped,
     * then joined. Out-of-range indexes, locked pieces and a placement already in progress are
     * skipped. If nothing joined in rotating mode, the piece is rotated silently, which tries
     * another join. A save is requested every 250 such drops.
     */
    private void placeRandomPiece(int pieceIndex, int randomX, int randomY)
    {
        if (pieceIndex < 0 || pieceIndex >= items.size())
            return;
        PuzzlePiece part = items.get(pieceIndex);
        if (!part.isLocked() && !dropInProgress)
        {
            dropInProgress = true;
            modified = true;
            // The setters and drop get the same point, matching how handleActivePieceDragEnd
            // places a dragged piece.
            part.setTop(randomY);
            part.setLeft(randomX);
            part.drop(randomX, randomY);
            PuzzlePiece merged = joinConnectedPieces(part);
            if (merged != null)
            {
                acknowledgeCorrectPlacement(merged, part);
                notifyCompletionIfCandidate();
            }
            else if (rotating)
            {
                rotatePieceAndPlace(items.get(pieceIndex), false);
            }
            countDropAndMaybeRequestSave(250);
            invalidate();
            dropInProgress = false;
        }
    }

    /**
     * Draws the preview stretched from srcRect into dstRect with the paint's alpha, updating that
     * alpha from a running fade first. A fade-out sample below 50 or a fade-in sample below 20
     * becomes 0 and cancels the animation, and any sample above 225 is capped there. Example:
     * fade-out at 0.15 gives 38, which becomes 0. Once the paint alpha is 0 the bitmap is recycled
     * and dropped, so any fade that reaches 0 ends the preview.
     */
    private void drawBackground(Canvas canvas)
    {
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled())
        {
            if (isFadeOutRunning())
            {
                fadeOutAnimation.getTransformation(System.currentTimeMillis(), fadeOutTransformation);
                int alpha = (int) (255 * fadeOutTransformation.getAlpha());
                alpha = (alpha < 50) ? 0 : alpha;
                alpha = (alpha > 255 - 30) ? 255 - 30 : alpha;
                if (alpha == 0)
                    fadeOutAnimation.cancel();
                backgroundPaint.setAlpha(alpha);
            }
            else if (isFadeInRunning())
            {
                fadeInAnimation.getTransformation(System.currentTimeMillis(), fadeInTransformation);
                int alpha = (int) (255 * fadeInTransformation.getAlpha());
                alpha = (alpha < 20) ? 0 : alpha;
                alpha = (alpha > 255 - 30) ? 255 - 30 : alpha;
                if (alpha == 0)
                    fadeInAnimation.cancel();
                backgroundPaint.setAlpha(alpha);
            }
            canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, backgroundPaint);
            if (backgroundPaint.getAlpha() == 0)
                fadeOutBackground(0);
        }
    }

    /**
     * Removes unlocked pieces and returns them in board order, because walking backward while
     * inserting at index 0 keeps the original order. With all false, only pieces for which
     * isInRange(1) is false are taken. Locked pieces always stay. The view redraws only when
     * something was removed.
     */
    private ArrayList<PuzzlePiece> removeUnlockedPieces(boolean all)
    {
        ArrayList<PuzzlePiece> removed = new ArrayList<PuzzlePiece>();
        if (items != null && items.size() > 0)
        {
            for (int i = items.size() - 1; i >= 0; i--)
            {
                PuzzlePiece p = items.get(i);
                if (!p.isLocked())
                {
                    if (all)
                    {
                        removed.add(0, items.remove(i));
                    }
                    else if (!p.isInRange(1))
                    {
                        removed.add(0, items.remove(i));
                    }
                }
            }
            if (removed.size() > 0)
            {
                invalidate();
            }
        }
        return removed;
    }

    /**
     * restoreState uses this to call invalidate on the UI thread and postInvalidate from any other
     * thread, because invalidate must run on the UI thread.
     */
    private boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Log text with the piece bitmap's size, density and byte counts, or NA when there is no piece
     * or bitmap; errors while reading them are logged.
     */
    private String describePiece(PuzzlePiece p)
    {
        String result = "NA";
        try
        {
            if (p != null && p.getBitmap() != null)
                result = "w: " + p.getBitmap().getWidth() + " h: " + p.getBitmap().getHeight() + " d: " + p.getBitmap().getDensity() + " bc: " + p.getBitmap().getByteCount() + " bca: " + p.getBitmap().getAllocationByteCount();
        }
        catch (Exception e)
        {
            Utility.logException(e);
        }
        return result;
    }

    /**
     * The play area size divided by the step with integer division: a 1000 by 700 area with step 3
     * gives 333 by 233.
     */
    public int[] getGridSize(int puzzleStep)
    {
        int[] size = new int[] { 0, 0 };
        size[0] = this.playArea.width() / puzzleStep;
        size[1] = this.playArea.height() / puzzleStep;
        return size;
    }

    /**
     * Matches with sharesId rather than by identity; false for a null or empty list.
     */
    public boolean containsPiece(PuzzlePiece p)
    {
        boolean result = false;
        if (items != null && items.size() > 0)
        {
            for (PuzzlePiece cp : items)
            {
                if (cp.sharesId(p))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean hasSavedStateInstance()
    {
        return hasSavedState(getContext(), puzzleName, rotating, puzzleSubName);
    }

    /**
     * True when at least one piece on the board is not locked; false for a null or empty list.
     */
    public boolean hasUnlockedItems()
    {
        boolean result = false;
        if (items != null)
        {
            for (PuzzlePiece p : items)
            {
                if (!p.isLocked())
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A positive duration starts a fade-out that drawBackground finishes by recycling the bitmap;
     * 0 recycles and drops it at once. Nothing happens when no preview is set.
     */
    public void fadeOutBackground(long duration)
    {
        if (isBackgroundReady())
        {
            if (duration > 0)
            {
                startFadeOut(duration);
            }
            else
            {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
            invalidate();
        }
    }

    /**
     * Sets up the board for one puzzle: it stores the names and the drag container, clears
     * modified, sets the touch slop to 5 dp, registers the view as its own drag, click and
     * long-click listener, sets the rects, and starts the music and play timer. The piece list is
     * not created here.
     */
    public void initBoard(DragContainer dragContainer, String puzzleName, String imagePath, String puzzleSubName, Rect boardRect, Rect playBoardRect, boolean rotating)
    {
        Utility.logInfo("PuzzleBoardView", "init");
        this.dragContainer = dragContainer;
        this.puzzleName = puzzleName;
        this.imagePath = imagePath;
        this.puzzleSubName = puzzleSubName;
        modified = false;
        this.rotating = rotating;
        this.touchSlop = Utility.convertToPixels(getContext(), 5);
        setOnDragListener(this);
        setOnClickListener(this);
        setLongClickable(true);
        setOnLongClickListener(this);
        initBoardRects(boardRect, playBoardRect);
        startGame();
    }

    /**
     * Completion test run after joins: a single piece must be locked, and two to nine pieces count
     * only when none is unlocked. Ten or more pieces never count.
     */
    public boolean isCompletionCandidate()
    {
        boolean result = false;
        if (items != null)
        {
            // Liegt nur ein Teil auf dem Spielfeld, muss es gesperrt sein.
            if (items.size() == 1 && items.get(0).isLocked())
            {
                result = true;
            }
            else if (items.size() > 1 && items.size() < 10 && !hasUnlockedItems())
            {
                Utility.logDebug("PuzzleBoardView", "isPuzzleCompletionCandidate -> hasMultipleLockedItems -> " + String.valueOf(items.size()));
                result = true;
            }
        }
        Utility.logDebug("PuzzleBoardView", "isPuzzleCompletionCandidate -> itemsLeftOnBoard -> " + String.valueOf(items.size()));
        return result;
    }

    public boolean isBackgroundReady()
    {
        return backgroundBitmap != null;
    }

    /**
     * Replaces the piece list with the saved one and returns the number of pieces and the number
     * of ids they hold. Example: three pieces, one of them merged from four, give {3, 6}. Reading
     * also restores rotating and the play time and sets modified, so the next save rewrites the
     * file. With no saved state, or on any error, the list is empty and the result is {0, 0}.
     */
    public int[] restoreState(ArrayList<PuzzlePiece> pieceCatalog)
    {
        items = new ArrayList<PuzzlePiece>();
        if (hasSavedStateInstance())
        {
            try
            {
                modified = true;
                String strData = Utility.getFileContent(getStateHistoryFilePath());
                JSONObject ret = new JSONObject(strData);
                rotating = ret.getBoolean("rotating");
                playDuration = ret.optLong("playDuration");
                items = PieceUtil.restorePieces(getContext(), ret.getJSONArray("pieceList"), pieceCatalog, boardRect);
                if (isMainThread())
                {
                    invalidate();
                }
                else
                {
                    postInvalidate();
                }
            }
            catch (Exception e)
            {
                Utility.logException(e);
                items = new ArrayList<PuzzlePiece>();
            }
        }
        int pieceCnt = items.size();
        int itemCnt = 0;
        for (PuzzlePiece p : items)
        {
            itemCnt += p.countIds();
        }
        return new int[] { pieceCnt, itemCnt };
    }

    /**
     * When pieces exist and something changed, it writes the item count, the rotating flag, the
     * pieces and the play time, then returns true. An existing but empty list deletes the state
     * file instead, and every other case returns false; a write or JSON error is logged and also
     * returns false.
     */
    public boolean saveCurrentState()
    {
        if (getItemCount() > 0 && isModified())
        {
            try
            {
                JSONObject ret = new JSONObject();
                ret.put("itemCount", items.size());
                ret.put("rotating", rotating);
                ret.put("pieceList", PieceUtil.serializePieces(items));
                ret.put("playDuration", getGamePlayDuration());
                String text = ret.toString();
                if (text != null && text.length() > 0)
                {
                    Utility.writeFileContent(getStateHistoryFilePath(), text);
                }
                return true;
            }
            catch (Exception e)
            {
                Utility.logException(e);
                return false;
            }
        }
        else if (items != null && getItemCount() == 0)
        {
            Utility.logDebug("PuzzleBoardView", "saveCurrentState -> deleteSavedState");
            deleteSavedState();
        }
        return false;
    }

    /**
     * Drop target for pieces carried by the drag container, mirroring onDrag; a missing piece or
     * an exception gives false.
     */
    @Override
    public boolean handleDrop(DragContainer.DragInfo info)
    {
        try
        {
            int mode = info.getMode();
            PuzzlePiece p = info.getPiece();
            if (p == null)
            {
                return false;
            }
            // Only ACTION_DROP places a piece; the other listed modes accept the drop without
            // changing the board.
            switch (mode)
            {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            case DragEvent.ACTION_DROP:
                return handleActivePieceDragEnd(p);
            }
        }
        catch (Exception e)
        {
            Utility.logException(e);
        }
        return false;
    }

    /**
     * Sets the view's own background from an image sampled to the play area, tiled when asked.
     * Memory pressure raises the sample size: low memory makes it at least 8 (2 becomes 8), and
     * mid memory at least 4 (3 becomes 6). Any error is logged and the background stays unchanged.
     */
    public void setBoardBackgroundImage(String imagePath, boolean tiled)
    {
        try
        {
            int sampleSize = Utility.getImageSize(getContext(), imagePath, playArea.width(), playArea.height())[0];
            if (Utility.isInLowMemoryState())
            {
                sampleSize = sampleSize < 8 ? Math.max(sampleSize * 4, 8) : sampleSize;
            }
            else if (Utility.isInMidMemoryState())
            {
                sampleSize = sampleSize < 4 ? Math.max(sampleSize * 2, 4) : sampleSize;
            }
            if (tiled)
            {
                Bitmap bitmap = Utility.decodeSampledBitmapFromFile(getContext(), imagePath, sampleSize, Bitmap.Config.ARGB_8888);
                BitmapDrawable board = new BitmapDrawable(getResources(), bitmap);
                board.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                this.setBackground(board);
            }
            else
            {
                Bitmap bitmap = Utility.decodeSampledBitmapFromFile(getContext(), imagePath, sampleSize, Bitmap.Config.ARGB_8888);
                BitmapDrawable board = new BitmapDrawable(getResources(), bitmap);
                this.setBackground(board);
            }
        }
        catch (Exception e1)
        {
            Utility.logDebug("PuzzleBoardView", "setBoardBackgroundImage -> " + e1.getMessage());
        }
    }

    /**
     * Loads the preview image reduced by the puzzle step and stretches it over the play area; -1
     * selects alpha 95. initBoard must have run first, so that playArea and imagePath are set.
     */
    public void setBackgroundPreview(int alpha, int puzzleStep)
    {
        if (alpha == -1)
        {
            alpha = 95;
        }
        backgroundPaint = new Paint();
        backgroundPaint.setAlpha(alpha);
        backgroundBitmap = createBackgroundBitmap(puzzleStep);
        dstRect = new Rect(playArea.left, playArea.top, playArea.right, playArea.bottom);
        srcRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        invalidate();
    }

    /**
     * Blocks the calling thread, posting one random placement every 20 ms until one piece remains
     * or pauseGame sets stopRequested. If the caller runs on the handler's own thread, the posted
     * steps cannot run while it loops. With record, each step's index and point are appended, and
     * the moves are stored before and after the loop.
     */
    public void autoSolveRandomly(Handler handler, final boolean record) throws InterruptedException
    {
        if (items != null && items.size() > 0)
        {
            stopRequested = false;
            dropInProgress = false;
            saveRandomMoves();
            while (items.size() > 1 && !stopRequested)
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (items != null)
                        {
                            // Rounding random * (size - 1) gives indexes 0 to size - 1, with the
                            // two ends half as likely as the others; the point spans the board
                            // size.
                            final int elementIndex = (int) Math.round((Math.random() * (items.size() - 1)));
                            final int x = (int) Math.round(Math.random() * boardRect.width());
                            final int y = (int) Math.round(Math.random() * boardRect.height());
                            
                            try
                            {
                                if (record) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("randomPieceIndex", elementIndex);
                                    obj.put("randomX", x);
                                    obj.put("randomY", y);
                                    randomMoves.put(obj);
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            
                            placeRandomPiece(elementIndex, x, y);
                        }
                    }
                });
                Thread.sleep(20);
            }
            
            saveRandomMoves();
        }
    }

    public int getItemCount()
    {
        return items == null ? 0 : items.size();
    }

    /**
     * Total ids across the pieces, so a merged piece counts once per id it holds; this matches the
     * second value returned by restoreState.
     */
    public int getItemInnerCount()
    {
        if (items == null)
        { return 0; }
        int count = 0;
        for (int i = 0; i < items.size(); i++)
        {
            count += items.get(i).countIds();
        }
        return count;
    }

    /**
     * The saved piece list as stored, without building any pieces; empty when there is no state or
     * it cannot be read.
     */
    public JSONArray getRawPuzzlePiecesFromSavedState()
    {
        JSONArray result = new JSONArray();
        if (hasSavedStateInstance())
        {
            try
            {
                String strData = Utility.getFileContent(getStateHistoryFilePath());
                JSONObject ret = new JSONObject(strData);
                result = ret.getJSONArray("pieceList");
            }
            catch (Exception e)
            {
                Utility.logException(e);
                result = new JSONArray();
            }
        }
        return result;
    }

    /**
     * Raises musicRequest first, so a player still being prepared is stopped when it arrives. A
     * set player is stopped asynchronously, and the callback clears the field and forwards the
     * result. When no player is set, the callback is not called. Errors clear the field and report
     * false.
     */
    public void turnBackgroundMusicOff(final ResultCallback cb)
    {
        try
        {
            musicRequest++;
            if (backgroundMusic != null)
            {
                FeedbackManager.getInstance(getContext()).stopMusic(backgroundMusic, new ResultCallback()
                {
                    @Override
                    public void onResult(Object result)
                    {
                        backgroundMusic = null;
                        if (cb != null)
                        {
                            cb.onResult(result);
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            Utility.logInfo("PuzzleBoardView", "turnBackgroundMusicOff Error");
            backgroundMusic = null;
            if (cb != null)
            {
                cb.onResult(false);
            }
        }
    }

    /**
     * Starts music only when none is set and the in-game preference is on, using the stored track
     * name or a default. The sync path stores the player at once. The async path captures a
     * request number, and the prepared player is kept only if no on or off call has happened since
     * and no player is set; otherwise it is stopped. Example: on takes request 1, off raises the
     * counter to 2, so a player prepared afterwards is stopped.
     */
    public void turnBackgroundMusicOn()
    {
        try
        {
            if (backgroundMusic == null && Prefs.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true))
            {
                String path = Prefs.getInstance(getContext()).getString("board_background_music_path", "music_game_background_1");
                if (!Prefs.getInstance(getContext()).getBoolean("allowAsyncMusic", true))
                {
                    backgroundMusic = FeedbackManager.getInstance(getContext()).loadMusic(path, true);
                }
                else
                {
                    final int request = ++musicRequest;
                    FeedbackManager.getInstance(getContext()).loadMusicAsync(path, true, new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer player)
                        {
                            if (request == musicRequest && backgroundMusic == null)
                                backgroundMusic = player;
                            else
                                FeedbackManager.getInstance(getContext()).stopMusic(player, null);
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
            Utility.logInfo("PuzzleBoardView", "turnBackgroundMusicOn Error");
            backgroundMusic = null;
        }
    }

    /**
     * Places pieces brought back from the inventory and animates them in from the left or right
     * edge at a random height over 100 to 450 ms. When the muted rect covers at least 95% of the
     * board both ways, pieces go around an inner area inset by a sixth on each side; otherwise
     * they land anywhere inside the muted rect. Example: a 1200 by 900 board gives an inner area
     * from 200,150 to 1000,750. Nothing happens for a null or empty list, or before the piece list
     * exists.
     */
    public void importPieces(ArrayList<PuzzlePiece> pieces, Rect mutedRect, boolean leftSide)
    {
        if (items == null || pieces == null || pieces.size() <= 0)
            return;

        playSound(50, "puzzle_inventory_import");

        int counter = 0;

        Rect drawRect = null, mutedRectTwo = null;
        if (mutedRect.width() >= boardRect.width() * 0.95 && mutedRect.height() >= boardRect.height() * 0.95)
        {
            drawRect = new Rect(0, 0, boardRect.width(), boardRect.height());
            mutedRectTwo = new Rect(0, 0, boardRect.width(), boardRect.height());
            mutedRectTwo.inset(boardRect.width() / 6, boardRect.height() / 6);
        }
        else
        {
            drawRect = new Rect(mutedRect.left, mutedRect.top, mutedRect.right, mutedRect.bottom);
            // An empty rect has width 0, so findPlacement uses the whole draw rect.
            mutedRectTwo = new Rect();
        }

        for (PuzzlePiece piece : pieces)
        {
            int size = Math.max(piece.getBitmapWidth(), piece.getBitmapHeight());
            // The counter runs 1 to 10 and repeats, selecting findPlacement's strips in turn.
            counter = (counter >= 10) ? 1 : counter + 1;
            Point importDropSpot = findPlacement(drawRect, mutedRectTwo, size, counter);
            piece.setLeft(importDropSpot.x);
            piece.setTop(importDropSpot.y);
            piece.drop(importDropSpot.x, importDropSpot.y);
            int startX = leftSide ? 0 : boardRect.width();
            int startY = (int) Math.round(Math.random() * boardRect.height());
            long duration = 100 + (int) Math.round(Math.random() * 350);
            piece.startDimAnimation((int) duration, startX, startY, true);
            items.add(piece);
        }
        invalidate();
    }

    public void deleteSavedState()
    {
        Utility.deleteFileOrDirectory(getStateHistoryFilePath());
    }

    /**
     * Releases every piece and drops the list, so isReady fails and drawing and touch stop. It
     * also recycles the preview, clears the view background and clears PieceUtil's log; initBoard
     * alone does not recreate the list.
     */
    public void dispose()
    {
        Utility.logInfo("PuzzleBoardView", "dispose");
        if (items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                items.get(i).release();
            }
            items.clear();
            items = null;
        }
        if (backgroundBitmap != null)
        {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        this.setBackground(null);
        PieceUtil.clearLog();
    }

    /**
     * In rotating mode, a tap on the unlocked piece picked at touch-down rotates it; onTouchEvent
     * sets activeIndex.
     */
    @Override
    public void onClick(View v)
    {
        if (activeIndex > -1 && rotating && items != null && activeIndex < items.size())
        {
            PuzzlePiece p = items.get(activeIndex);
            if (!p.isLocked())
            {
                Utility.logDebug("PuzzleBoardView", "onClick");
                rotatePieceAndPlace(p, true);
            }
        }
    }

    /**
     * Platform drag path, handled like handleDrop: only a PuzzlePiece as local state is accepted,
     * and only ACTION_DROP changes the board.
     */
    @Override
    public boolean onDrag(View view, DragEvent event)
    {
        try
        {
            int action = event.getAction();
            if (!(event.getLocalState() instanceof PuzzlePiece))
                return false;
            PuzzlePiece p = (PuzzlePiece) event.getLocalState();

            switch (action)
            {
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DROP:
                return handleActivePieceDragEnd(p);
            case DragEvent.ACTION_DRAG_STARTED:
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                return true;
            } // END OF SWITCH
        }
        catch (Exception e)
        {
            Utility.logException(e);
        }
        return false;
    }

    /**
     * Draws the border, the preview and then the pieces in list order, so later pieces cover
     * earlier ones. itemDimmed collects any running background fade or piece animation and, once
     * set, stays set for the rest of the frame; it triggers another invalidate so the animations
     * advance.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);
            if (isReady())
            {
                boolean itemDimmed = false;
                if (borderPaint != null)
                {
                    canvas.drawRect(playArea, borderPaint);
                }
                // Hintergrundbild des Spiels.
                if (isBackgroundReady())
                {
                    if (isFadeOutRunning() || isFadeInRunning())
                    {
                        itemDimmed = true;
                    }
                    drawBackground(canvas);
                }
                for (int i = 0; i < items.size(); i++)
                {
                    PuzzlePiece item = items.get(i);
                    itemDimmed |= item.isDimming();
                    itemDimmed |= item.isFadingIn();
                    itemDimmed |= item.isFadingOut();
                    // Ohne laufende Animation wird der Schatten gesperrter Teile freigegeben.
                    if (item.isLocked() && !(itemDimmed))
                    {
                        item.recycleShadow();
                    }
                    item.draw(canvas, item.getLeft(), item.getTop());
                }
                if (itemDimmed)
                {
                    invalidate();
                }
            }
        }
        catch (Exception e)
        {
            Utility.logException(e);
        }
    }

    /**
     * Works only while a piece is active: it finds the unlocked piece under the touch-down point
     * other than the active one, which is the one lying beneath it, and returns true to consume
     * the long click when one is found.
     */
    @Override
    public boolean onLongClick(View v)
    {
        if (activeIndex > -1 && items != null)
        {
            int parentIndex = findItemIndexAt((int) touchDownX, (int) touchDownY, activeIndex, false);
            if (parentIndex > -1)
            {
                Utility.logDebug("PuzzleBoardView", "onLongClick");
                // Das gefundene Teil wird nach oben gelegt und wird zum aktiven Teil.
                items.add(items.remove(parentIndex));
                activeIndex = items.size() - 1;
                playSound(0, "puzzle_piece_put");
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an empty list the first time the view gets a size, if none was set; existing pieces
     * are kept.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (items == null)
        {
            items = new ArrayList<PuzzlePiece>();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            super.onTouchEvent(event);
            if (isReady())
            {
                // Both differences are measured from the previous touch-down, since touchDownX and
                // touchDownY are only updated below.
                float diffX = event.getX() - touchDownX;
                float diffY = event.getY() - touchDownY;
                // Über einen minimalen Bewegungsradius wird die Bestimmung der Geste ausgerufen.
                // Falls keine Geste zugeordnet werden kann (als Drag), wird die Klicknotion verwendet.
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    // A second down within three slops of the first and under 300 ms later is a
                    // double tap: with a 15 px slop, a down 20 px away after 250 ms qualifies. It
                    // returns before the touch point and time are updated.
                    if (Math.max(Math.abs(diffX), Math.abs(diffY)) < touchSlop * 3)
                    {
                        if (new Date().getTime() - lastTouchTime < 300)
                        {
                            handleDoubleClick();
                            return false;
                        }
                    }
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    dragStarted = false;
                    lastTouchTime = new Date().getTime();
                    // A down over an unlocked piece returns true, so the rest of the gesture
                    // arrives; a down elsewhere returns false.
                    activeIndex = findItemIndexAt((int) touchDownX, (int) touchDownY, -1, false);
                    return activeIndex > -1;
                case MotionEvent.ACTION_MOVE:
                    // Moves are ignored once the drag has started, or when there is no valid
                    // active piece.
                    if (dragStarted || activeIndex <= -1 || activeIndex >= items.size())
                    {
                        return false;
                    }
                    dragStarted |= Math.abs(diffX) > touchSlop;
                    dragStarted |= Math.abs(diffY) > touchSlop;
                    if (dragStarted)
                    {
                        PuzzlePiece p = items.get(activeIndex);
                        int lastOffsetX = p.getDragOffsetX();
                        int lastOffsetY = p.getDragOffsetY();
                        // The drag offset is set to the touch-down point before the drag starts,
                        // and restored if the container refuses the drag.
                        p.setDragOffset((int) touchDownX, (int) touchDownY);
                        if (dragContainer.startDrag(this, null, p, 0, "b"))
                        {
                            // While dragged the piece is off the list; it comes back only through
                            // a drop.
                            items.remove(activeIndex);
                            activeIndex = -1;
                            Utility.logInfo("PuzzleBoardView", "item drag start");
                            invalidate();
                            return true;
                        }
                        else
                        {
                            p.setDragOffset(lastOffsetX, lastOffsetY);
                        }
                    }
                    return false;
                } // END OF SWITCH
            } // END OF CONDITION
        }
        catch (Exception e)
        {
            Utility.logException(e);
        }
        return false;
    }

    /**
     * Stops the music, banks play time and clears the resume mark so paused time is not counted;
     * it also stops the auto-solve loop. startGame restarts the timer.
     */
    public void pauseGame()
    {
        turnBackgroundMusicOff(null);
        updatePlayDuration();
        lastResumeTime = 0;
        stopRequested = true;
    }

    public void setOnPuzzleBoardCompleteListener(OnPuzzleBoardCompleteListener listener)
    {
        this.completeListener = listener;
    }

    public void setOnPuzzleBoardSaveRequestListener(OnPuzzleBoardSaveRequestListener listener)
    {
        this.saveRequestListener = listener;
    }

    /**
     * Starts the music and sets the resume mark; initBoard calls it, and it resumes play after
     * pauseGame.
     */
    public void startGame()
    {
        turnBackgroundMusicOn();
        lastResumeTime = new Date().getTime();
    }

    /**
     * Accepts 1 to 255 and replaces the paint; 0 and out-of-range values are ignored.
     */
    public void setBackgroundPreviewAlpha(int alpha)
    {
        if (alpha > 0 && alpha < 256)
        {
            try
            {
                backgroundPaint = new Paint();
                backgroundPaint.setAlpha(alpha);
                invalidate();
            }
            catch (Exception e)
            {
                Utility.logException(e);
            }
        }
    }

    /**
     * Overwrites the saved piece list and count with the given list, keeping the stored rotating
     * flag and play time, or the skeleton defaults when no state exists. A null list does nothing,
     * and errors are logged.
     */
    public void setFixedPuzzlePiecesAndSaveState(JSONArray pieceList)
    {
        if (pieceList != null)
            try
            {
                JSONObject ret = getSavedStateJSONObject();
                ret.put("itemCount", pieceList.length());
                ret.put("pieceList", pieceList);
                String text = ret.toString();
                if (text != null && text.length() > 0)
                {
                    Utility.writeFileContent(getStateHistoryFilePath(), text);
                }
            }
            catch (Exception e)
            {
                Utility.logException(e);
            }
    }

    /**
     * Starts a 450 ms dim animation towards the left or right edge for each unlocked piece for
     * which isInRange(1) is false. After 300 ms it passes removeUnlockedPieces(keepLocked) to the
     * callback. The callback is called only when at least one piece was animated.
     */
    public void scatterPieces(final ResultCallback cb, final boolean keepLocked, boolean leftSide)
    {
        boolean hasDimming = false;
        if (items != null && items.size() > 0)
        {
            for (int i = items.size() - 1; i >= 0; i--)
            {
                PuzzlePiece p = items.get(i);
                if (!p.isLocked())
                {
                    if (!p.isInRange(1))
                    {
                        int startX = leftSide ? 0 : boardRect.width();
                        int startY = (int) Math.round(Math.random() * boardRect.height());
                        items.get(i).startDimAnimation(450, startX, startY, false);
                        hasDimming = true;
                    }
                }
            }
            if (hasDimming)
            {
                invalidate();
                postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        cb.onResult(removeUnlockedPieces(keepLocked));
                    }
                }, 300);
            }
        }
    }

    /**
     * Converts alpha 0..255 to a fraction: alpha * 100 / 255 / 100 equals alpha / 255, so 128
     * gives about 0.502. The fade starts from full opacity, and a duration of 0 sets the alpha at
     * once. A preview must be set.
     */
    public void fadeBackgroundTo(long duration, int alpha)
    {
        if (isBackgroundReady())
        {
            if (duration > 0)
            {
                startFadeIn(duration, ((float) alpha * 100 / 255) / 100);
            }
            else
            {
                backgroundPaint.setAlpha(alpha);
            }
            invalidate();
        }
    }

    public void setItems(ArrayList<PuzzlePiece> list)
    {
        this.items = list;
    }

    /**
     * Returns null when the index is not below the count, which includes a null list.
     */
    public PuzzlePiece getItem(int index)
    {
        return getItemCount() > index ? items.get(index) : null;
    }

    /**
     * Decodes the preview at the play area size divided by the step, with the sample size capped
     * at 4.
     */
    public Bitmap createBackgroundBitmap(int puzzleStep)
    {
        int w = playArea.width() / puzzleStep;
        int h = playArea.height() / puzzleStep;
        int sampleSize = Utility.getImageSize(getContext(), imagePath, w, h)[0];
        sampleSize = (sampleSize > 4) ? 4 : sampleSize;
        return Utility.decodeSampledBitmapFromFile(getContext(), imagePath, w, h, sampleSize, Bitmap.Config.ARGB_8888);
    }

    public Rect getPuzzlePlayArea()
    {
        return this.playArea;
    }
}
