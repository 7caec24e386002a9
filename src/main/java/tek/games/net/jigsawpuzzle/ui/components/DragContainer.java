/*
 * Hosts exactly one child view and runs a custom drag of a PuzzlePiece over it, drawing the piece
 * itself above the child. startDrag collects every DropTarget in the child's tree, offers each one
 * a DragInfo with ACTION_DRAG_STARTED, and keeps those that accept. While dragging,
 * dispatchTouchEvent updates the finger position in setDragXY, sends ACTION_DRAG_LOCATION to
 * targets under the point, and redraws. ACTION_UP or ACTION_CANCEL calls finishDrag, which offers
 * ACTION_DROP to targets under the point and otherwise sends ACTION_DRAG_ENDED to all of them.
 * When enabled is false, startDrag uses the platform drag and drop instead, and dispatchDragEvent
 * tracks its coordinates.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jigsaw.piece.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;
import app.util.Utility;

public class DragContainer extends ViewGroup {
    private PuzzlePiece dragInfo; // data container
    /**
     * True from a successful startDrag until finishDrag. On ACTION_DOWN, dispatchTouchEvent brings
     * it back in line with whether dragInfo is set.
     */
    private boolean dragging;
    /**
     * Raw list of DropTarget objects. collectTargets fills it, startDrag drops the refusing ones,
     * and resetDrag empties it.
     */
    private List dropTargets = new ArrayList();
    /**
     * Finger position in this container's coordinates; setDragXY may lift dragY above the touch
     * point.
     */
    private float dragX, dragY;
    /**
     * Board scale used to size the drawn piece in drawPiece and to judge piece size in setDragXY.
     */
    private float scaleFactor = 1;
    /**
     * Added to the piece's stored left and top in drawPiece, and dropOffsetY also enters the
     * bottom-edge check in setDragXY.
     */
    private int dropOffsetX, dropOffsetY;
    /**
     * Set while startDrag offers ACTION_DRAG_STARTED to targets, so a nested startDrag call is
     * refused.
     */
    private boolean starting = false;
    private boolean enabled = true;
    /**
     * Drawing rect cached by setDragXY. Touch points outside it are ignored, and nulling it makes
     * the next move rebuild it from the current size.
     */
    private Rect dragBounds = null;
    /**
     * Read from resources the first time setDragXY needs it, then cached; -1 means not yet read.
     */
    private int minTouchSize = -1;
    private boolean leftHanded = false;
    public boolean hasPendingDrop = false;
    /**
     * Side panel width read once from the theme in drawPiece; -1 means not yet read.
     */
    private int leftHandedOffset = -1;

    public DragContainer(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public DragContainer(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Without checkPoint, every target passes. With it, the target must be a View whose box
     * contains the current drag point, and an exception during the check leaves the result false.
     */
    private boolean canDrop(DropTarget target, boolean checkPoint) {
        boolean result = true;
        try {
            if (checkPoint) {
                result = false;
                if (target != null) {
                    if (target instanceof View) {
                        result = isPointInView((View) target, (int) getDragX(), (int) getDragY());
                    }
                }
            }
        } catch (Exception ex) {
            Utility.logException(ex);
        }
        return result;
    }

    /**
     * dragBounds is cleared together with the targets, so each new drag measures the container
     * again.
     */
    private void resetDrag() {
        dragBounds = null;
        dropTargets.clear();
    }

    // only failed steps are logged
    private void logDragState(String state, boolean on, PuzzlePiece pp) {
        if (!on) {
            try {
                Utility.logInfo("DragContainer", state);
            } catch (Exception e) {
                Utility.logException(e);
            }
        }
    }

    /**
     * Targets are tried in list order with the point check, and the first one that accepts
     * ACTION_DROP wins; the targets after it get no event. If none accepts, every target gets
     * ACTION_DRAG_ENDED without a point check. The drag state is cleared in both cases.
     */
    private void finishDrag() {
        boolean done = false;
        for (Object target : dropTargets) {
            done = dropOn((DropTarget) target, dragInfo, DragEvent.ACTION_DROP, false, true);
            if (done) {
                logDragState("Drop/DragEnd DROP", done, dragInfo);
                break;
            }
        }
        if (!done) {
            done = dropAll(dropTargets, dragInfo, DragEvent.ACTION_DRAG_ENDED, false, false);
            if (done) {
                logDragState("Drop/DragEnd ENDED", done, dragInfo);
            } else {
                logDragState("Drop/DragEnd ENDED bad", done, dragInfo);
            }
        }
        dragging = false;
        dragInfo = null;
        resetDrag();
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * scale multiplies the piece size in drawPiece and setDragXY, and the offsets shift the piece
     * position that drawPiece writes back.
     */
    public void setScaleSettings(float scale, int xOffset, int yOffset) {
        scaleFactor = scale;
        dropOffsetX = xOffset;
        dropOffsetY = yOffset;
    }

    /**
     * Subtracting the two window positions gives the view's top-left in this container's
     * coordinates. For example, a view at (150, 300) in a container at (50, 100) gives (100, 200).
     */
    private int[] getRelativeLocation(View view) {
        int[] result = new int[2];
        int[] viewLocationI = new int[2];
        int[] conLocationI = new int[2];

        view.getLocationInWindow(viewLocationI);
        DragContainer.this.getLocationInWindow(conLocationI);

        result[0] = viewLocationI[0] - conLocationI[0];
        result[1] = viewLocationI[1] - conLocationI[1];
        return result;
    }

    /**
     * Converts a container point into the target's own coordinates. For example, drag point (120,
     * 260) with the target at (100, 200) gives (20, 60). A target that is not a View, or an error,
     * yields (-1, -1).
     */
    private Point getDropPoint(DragContainer.DropTarget target, float x, float y) {
        Point result = new Point(-1, -1);
        try {
            if (target != null) {
                if (target instanceof View) {
                    int[] loc = getRelativeLocation((View) target);
                    // get relative point in target space
                    result.set((int) (x - loc[0]), (int) (y - loc[1]));
                }
            }
        } catch (Exception ex) {
            Utility.logException(ex);
        }
        return result;
    }

    private boolean isPointInView(View view, int x, int y) {
        boolean result = false;
        if (view != null) {
            Rect bnds = new Rect();
            // the view's box in its parent, which a zoomed (scaled and moved) board still fills
            int[] loc = getRelativeLocation((View) view.getParent());

            bnds.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            bnds.offset(loc[0], loc[1]);
            result = bnds.contains(x, y);
        }
        return result;
    }

    /**
     * Depth-first search that stops at the first DropTarget on each branch, so targets nested
     * inside another target are never collected.
     */
    private void collectTargets(View parent) {
        if (parent instanceof DropTarget) {
            dropTargets.add((DropTarget) parent);
        } else if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0, j = group.getChildCount(); i < j; i++) {
                collectTargets(group.getChildAt(i));
            }
        }
    }

    /**
     * &= does not short-circuit, so every target is called even after one refuses. The result is
     * true only if all accept, and true for an empty list.
     */
    private boolean dropAll(List targets, PuzzlePiece dragInfo, int mode, boolean flagged, boolean checkPoint) {
        boolean result = true;
        for (Object item : targets) {
            DropTarget target = (DropTarget) item;
            result &= dropOn(target, dragInfo, mode, flagged, checkPoint);
        }
        return result;
    }

    /**
     * Each target gets its own DragInfo holding the drag point in its local coordinates. An
     * exception thrown by the handler is logged and counts as a refusal.
     */
    private boolean dropOn(DropTarget target, PuzzlePiece dragInfo, int mode, boolean flagged, boolean checkPoint) {
        boolean accept = false;
        try {
            if (target != null && dragInfo != null && canDrop(target, checkPoint)) {
                DragInfo info = new DragInfo();
                Point p = getDropPoint(target, getDragX(), getDragY());

                info.setX(p.x);
                info.setY(p.y);
                info.setMode(mode);
                info.setFlagged(flagged);
                info.setPiece(dragInfo);
                accept = target.handleDrop(info);
            }
        } catch (Exception ex) {
            Utility.logException(ex);
        }
        return accept;
    }

    protected float getDragX() {
        return dragX;
    }

    protected float getDragY() {
        return dragY;
    }

    /**
     * A point outside the container's drawing rect leaves dragX and dragY unchanged, so the piece
     * stays at its last position inside.
     */
    private void setDragXY(MotionEvent event) {
        // protect against edge cases
        if (dragBounds == null) {
            dragBounds = new Rect();
            getDrawingRect(dragBounds);
        }
        if (dragBounds != null && event != null) {
            if (dragBounds.contains((int) event.getX(), (int) event.getY())) {
                dragX = event.getX();
                dragY = event.getY();
                // small pieces are moved up away from the finger
                if (dragInfo != null) {
                    if (minTouchSize == -1) {
                        minTouchSize = (int) getContext().getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);
                    }
                    // Piece size on screen; a piece smaller than minTouchSize is lifted by up to half
                    // of minTouchSize so it shows above the finger.
                    int netPieceMax = Math.round(Math.max(dragInfo.getBitmapWidth(), dragInfo.getBitmapHeight()) * scaleFactor);
                    int adjust = 0;
                    if (netPieceMax < minTouchSize) {
                        // Example: minTouchSize 80 and bitmap height 30 gives min(min(40, 50), 30) =
                        // 30 px.
                        adjust = Math.min(Math.min(minTouchSize / 2, minTouchSize - dragInfo.getBitmapHeight()), dragInfo.getBitmapHeight());
                        // limit the shift by the distance to the bottom or the top edge
                        if ((getHeight() - (dragY + dropOffsetY)) < (adjust * 2)) {
                            // is the bottom edge too close?
                            adjust = Math.min(adjust, (int) (getHeight() - (dragY + dropOffsetY)));
                            if (adjust < 0) {
                                adjust = 0;
                            }
                        } else {
                            // bottom distance ok. is the top too close?
                            float pad = netPieceMax / 4; // quarter of the scaled piece size
                            if (adjust > (dragY - pad - 0)) {
                                adjust = (int) ((dragY) - 0 - pad);
                                if (adjust < 0) {
                                    adjust = 0;
                                }
                            }
                        }
                        dragY -= adjust;
                    }
                }
            }
        }
    }

    /**
     * The piece is drawn after the children so it appears above the board, and save and restore
     * keep its translate and scale from affecting later drawing.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragInfo != null) {
            canvas.save();
            drawPiece(canvas);
            canvas.restore();
        }
    }

    /**
     * During a custom drag, extra-finger events and moves are consumed, so the child never sees
     * them. Up, cancel and other actions still reach the child through super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handledTouch = false;

        if (enabled) {
            if (dragging && dragInfo != null) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_POINTER_2_DOWN: // second pointer down
                    case MotionEvent.ACTION_POINTER_2_UP: // second pointer up
                        // further fingers are swallowed while a drag is running
                        Utility.logInfo("DragContainer", "dispatchTouchEvent consume & ignore action:" + ev.getAction());
                        handledTouch = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // consume and dispatch to any drop targets any movement if there is a drag
                        setDragXY(ev);
                        // The point check limits location updates to the targets under the finger.
                        dropAll(dropTargets, dragInfo, DragEvent.ACTION_DRAG_LOCATION, false, true);
                        invalidate(); // the drop targets may have made UI changes ...
                        handledTouch = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setDragXY(ev);
                        // finishDrag clears dragInfo, so later touches take the non-dragging path.
                        finishDrag();
                        invalidate();
                        break;
                    // Pointer events from a third or later finger also arrive here, because
                    // getAction keeps the pointer index bits.
                    default:
                        setDragXY(ev);
                        Utility.logInfo("DragContainer", "dispatchTouchEvent pass-through action:" + ev.getAction());
                        break;
                }
            } else {
                // The check is done only at the start of a gesture, so a mismatched dragging flag
                // is fixed before the touches of a new gesture are handled.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (dragging && dragInfo == null) {
                        dragging = false;
                        Utility.logInfo("DragContainer", "dispatchTouchEvent state not aligned 1");
                    } else if (!dragging && dragInfo != null) {
                        dragging = true;
                        Utility.logInfo("DragContainer", "dispatchTouchEvent state not aligned 2");
                    }
                }
            }
        }
        return handledTouch || super.dispatchTouchEvent(ev);
    }

    /**
     * Tracks the platform drag started by startDrag's disabled path. The stored position is the
     * event's coordinates minus this container's screen position, and dragging runs from STARTED
     * until DROP or ENDED. Every event triggers a redraw and is still passed to the children.
     */
    @Override
    public boolean dispatchDragEvent(DragEvent evt) {
        int[] conLocationI = new int[2];

        // cache coordinate to offset to container origin
        getLocationOnScreen(conLocationI);
        switch (evt.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                dragX = evt.getX() - conLocationI[0];
                dragY = evt.getY() - conLocationI[1];
                dragging = true;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                dragX = evt.getX() - conLocationI[0];
                dragY = evt.getY() - conLocationI[1];
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                dragX = evt.getX() - conLocationI[0];
                dragY = evt.getY() - conLocationI[1];
                dragging = false;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                dragging = false;
                break;
        }
        invalidate();
        return super.dispatchDragEvent(evt);
    }

    /**
     * Returns false when a drag is already running or starting, or when dragInfo is null, and also
     * when no target accepts ACTION_DRAG_STARTED. On success, mode "i" sets the piece's left and
     * top to -1, and any other mode shifts them by the piece's drag offset.
     */
    public boolean startDrag(View parent, ClipData data, PuzzlePiece dragInfo, int flags, String mode) {
        boolean result = false;

        if (!enabled) {
            // use the system drag and drop
            this.dragInfo = dragInfo;
            // startDragAndDrop is used only above API level N; N and lower use startDrag.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                result = parent.startDragAndDrop(data, new DragContainer.PieceShadowBuilder(parent), dragInfo, flags);
            } else {
                result = parent.startDrag(data, new DragContainer.PieceShadowBuilder(parent), dragInfo, flags);
            }
        } else {
            if (!dragging && !starting && dragInfo != null) {
                boolean done = false;
                starting = true;
                resetDrag();
                // The single child is guaranteed by onMeasure, so the search starts there.
                collectTargets(getChildAt(0));
                if (dropTargets.size() > 0) {
                    // First filter the drop targets in a single pass
                    for (int idx = dropTargets.size() - 1; idx >= 0; idx--) {
                        done = dropOn((DropTarget) dropTargets.get(idx), dragInfo, DragEvent.ACTION_DRAG_STARTED, false, false);
                        if (!done) {
                            // cancel this target
                            dropTargets.remove(idx);
                        }
                    }
                    if (dropTargets.size() > 0) {
                        result = true;
                        starting = false;
                        dragging = true;
                        this.dragInfo = dragInfo;
                        if (mode.equalsIgnoreCase("i")) {
                            this.dragInfo.setLeft(-1);
                            this.dragInfo.setTop(-1);
                        } else {
                            this.dragInfo.setLeft(this.dragInfo.getLeft() + this.dragInfo.getDragOffsetX());
                            this.dragInfo.setTop(this.dragInfo.getTop() + this.dragInfo.getDragOffsetY());

                        }
                        logDragState("startDrag " + mode, result, dragInfo);
                    } else {
                        result = false;
                        starting = false;
                        dragging = false;
                        this.dragInfo = null;
                        resetDrag();
                        logDragState("startDrag bad 1 " + mode, result, dragInfo);
                    }
                } else {
                    result = false;
                    starting = false;
                    dragging = false;
                    this.dragInfo = null;
                    resetDrag();
                    logDragState("startDrag bad 2 " + mode, result, dragInfo);
                }
            } else {
                logDragState("startDrag bad 3 " + mode, result, dragInfo);
            }
        }
        return result;
    }

    /**
     * Ends a running custom drag from outside touch handling, doing the same drop-or-end pass as
     * lifting the finger at the last known point.
     */
    public void endDragIfNeeded() {
        if (enabled && dragging && dropTargets != null) {
            finishDrag();
            dragBounds = null; // it can be reacquired dynamically
        }
    }

    /**
     * The canvas is moved so the piece's grab offset sits on the drag point, then scaled about the
     * bitmap centre. The piece's left and top are then written back on every draw, from the
     * transformed clip bounds plus the drop offsets. In left-handed mode, the side panel width
     * divided by scale is subtracted; for example, 200 px at scale 2 subtracts 100.
     */
    protected void drawPiece(Canvas canvas) {
        int pieceHeight = dragInfo.getBitmapHeight();
        int pieceWidth = dragInfo.getBitmapWidth();
        int pieceOriginOffsetX = dragInfo.getDragOffsetX();
        int pieceOriginOffsetY = dragInfo.getDragOffsetY();

        canvas.translate((int) getDragX() - pieceOriginOffsetX,
                (int) getDragY() - pieceOriginOffsetY);
        canvas.scale(scaleFactor, scaleFactor,
                pieceWidth / 2,
                pieceHeight / 2);

        dragInfo.drawShadow(canvas, 0, 0);

        int rightLeftUIOffset = 0;
        if (leftHanded) {
            if (leftHandedOffset == -1) {
                TypedArray playAttributes = getContext().getTheme().obtainStyledAttributes(
                        R.styleable.puzzle_play);
                leftHandedOffset = (int) playAttributes.getDimension(R.styleable.puzzle_play_sidePanelWidth, 0);
                playAttributes.recycle();
            }
            // offset for the left-handed layout
            rightLeftUIOffset = (int) (leftHandedOffset / scaleFactor);
        }
        dragInfo.setLeft(-(canvas.getClipBounds().left) + dropOffsetX + pieceOriginOffsetX - rightLeftUIOffset);
        dragInfo.setTop(-(canvas.getClipBounds().top) + dropOffsetY + pieceOriginOffsetY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The single child fills this container.
        getChildAt(0).layout(0, 0, r - l, b - t);
    }

    /**
     * Anything other than exactly one child throws. super.onMeasure sizes this container from the
     * specs alone, not from the child's measured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 1) {
            throw new IllegalStateException("Only Support One Child");
        }

        measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setActivityWatcher(ActivityWatcher watcher) {

    }

    /**
     * Only changes drawPiece's left-offset correction.
     */
    public void setLeftHandedUI(boolean on) {
        leftHanded = on;
    }


    /**
     * handleDrop receives a DragInfo whose mode is a DragEvent action. Returning true at
     * ACTION_DRAG_STARTED keeps the target for the drag, and returning true at ACTION_DROP claims
     * the drop.
     */
    public interface DropTarget {
        boolean handleDrop(DragContainer.DragInfo dragInfo);
    }

    public interface ActivityWatcher {

    }

    /**
     * Built fresh for each call to dropOn. x and y are in the target's local space and stay -1
     * when the target is not a View.
     */
    public class DragInfo {
        int x = -1;
        int y = -1;
        int mode = -1;
        PuzzlePiece piece;
        boolean flagged = false;

        public int getMode() {
            return mode;
        }

        public PuzzlePiece getPiece() {
            return piece;
        }

        public boolean isFlagged() {
            return flagged;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setPiece(PuzzlePiece piece) {
            this.piece = piece;
        }

        public void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }

    /**
     * Used only by startDrag's disabled path. Since it draws nothing, the visible piece can come
     * from this container's dispatchDraw, which draws once dragInfo is set and ACTION_DRAG_STARTED
     * has set dragging.
     */
    private static class PieceShadowBuilder extends View.DragShadowBuilder {
        private PieceShadowBuilder(View view) {
            super(view);
        }

        // Defines a callback that sends the drag shadow dimensions and touch point back to the
        // system.
        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
            super.onProvideShadowMetrics(shadowSize, touchPoint);
        }

        // Draws no shadow.
        @Override
        public void onDrawShadow(Canvas canvas) {
        }

    }
}
