/*
 * Keeps the off-board pieces in one list and works on a filtered copy of it. getShownPieces
 * applies the edge filter, and drawing, hit testing and scrolling all index into that copy, with
 * square cells whose side is the view's width. A touch either scrolls the column or hands its
 * piece to the DragContainer, and the piece is removed here only when startDrag accepts it.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import app.util.Utility;
import jigsaw.piece.PuzzlePiece;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;

/**
 * The column of pieces not on the board, one square cell each, scrolled up and down. A sideways
 * move on a piece drags it out (mode "i"); a piece dropped here, or dropped where nothing takes
 * it, comes back to the top. With the edge filter on only edge pieces are shown.
 */
public class PieceInventoryView extends View implements DragContainer.DropTarget
{
    private final ArrayList<PuzzlePiece> pieces = new ArrayList<PuzzlePiece>();
    private DragContainer dragContainer;
    private boolean edgeOnly = false;
    private float downX, downY;
    private PuzzlePiece downPiece;
    private boolean scrolling = false;
    private final int touchSlop;

    public PieceInventoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The slop is 8 converted by Utility.convertToPixels; moves smaller than it neither scroll
        // nor start a drag.
        touchSlop = Utility.convertToPixels(context, 8);
    }

    public void setDragContainer(DragContainer dragContainer)
    {
        this.dragContainer = dragContainer;
    }

    public ArrayList<PuzzlePiece> getPieces()
    {
        return pieces;
    }

    public void addPieces(ArrayList<PuzzlePiece> list)
    {
        pieces.addAll(0, list);
        invalidate();
    }

    public void setEdgeOnly(boolean edgeOnly)
    {
        this.edgeOnly = edgeOnly;
        // Scrolls back to the top, because the filter changes which piece sits in each cell.
        scrollTo(0, 0);
        invalidate();
    }

    public boolean isEdgeOnly()
    {
        return edgeOnly;
    }

    /**
     * The pieces the filter lets through, in order.
     */
    public ArrayList<PuzzlePiece> getShownPieces()
    {
        ArrayList<PuzzlePiece> shown = new ArrayList<PuzzlePiece>();
        for (PuzzlePiece p : pieces)
        {
            if (!edgeOnly || p.isEdge())
                shown.add(p);
        }
        return shown;
    }

    /**
     * Removes the shown pieces and returns them.
     */
    public ArrayList<PuzzlePiece> takeShownPieces()
    {
        ArrayList<PuzzlePiece> shown = getShownPieces();
        // removeAll drops every entry equal to a shown piece, so the full list keeps only the
        // pieces the filter hid.
        pieces.removeAll(shown);
        invalidate();
        return shown;
    }

    private PuzzlePiece pieceAt(float y)
    {
        ArrayList<PuzzlePiece> shown = getShownPieces();
        // With width 100, scrollY 250 and y 30, the index is 280 / 100 = 2, which is the third
        // shown piece. A touch below the last cell gives null.
        int index = (int) ((y + getScrollY()) / getWidth());
        return index >= 0 && index < shown.size() ? shown.get(index) : null;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int cell = getWidth();
        int pad = cell / 10;
        ArrayList<PuzzlePiece> shown = getShownPieces();
        for (int i = 0; i < shown.size(); i++)
        {
            PuzzlePiece p = shown.get(i);
            // Shrinks a piece to fit the cell minus a tenth on each side and never enlarges it.
            // For example, cell 100, pad 10 and a 160-pixel piece give a scale of 80 / 160 = 0.5.
            float scale = Math.min(1f, (cell - 2f * pad) / Math.max(p.getBitmapWidth(), p.getBitmapHeight()));
            canvas.save();
            canvas.translate((cell - p.getBitmapWidth() * scale) / 2, i * cell + (cell - p.getBitmapHeight() * scale) / 2);
            canvas.scale(scale, scale);
            p.draw(canvas, 0, 0);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            downPiece = pieceAt(downY);
            scrolling = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            // A drag starts only for a piece under the finger, before any scrolling, when the
            // sideways move exceeds both the slop and the vertical move.
            if (!scrolling && downPiece != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy))
            {
                PuzzlePiece p = downPiece;
                // Cleared first, so one touch can start at most one drag, even when startDrag
                // refuses.
                downPiece = null;
                p.initDragOffset();
                if (dragContainer.startDrag(this, null, p, 0, "i"))
                {
                    pieces.remove(p);
                    invalidate();
                }
            }
            else if (scrolling || Math.abs(dy) > touchSlop)
            {
                scrolling = true;
                downPiece = null;
                // Scrolling stops at the end of the column: 10 shown pieces in a view 100 wide and
                // 600 tall give max = 10 * 100 - 600 = 400. A column shorter than the view gets
                // max 0.
                int max = Math.max(0, getShownPieces().size() * getWidth() - getHeight());
                scrollTo(0, (int) Math.max(0, Math.min(max, getScrollY() - dy)));
                // downY follows each scroll step, so dy is the movement since the previous event
                // and the column tracks the finger.
                downY = event.getY();
            }
            return true;
        }
        return false;
    }

    /**
     * Takes part in every drag; a drop on this view (ACTION_DROP) or a drag nobody took
     * (ACTION_DRAG_ENDED) brings the piece back.
     */
    @Override
    public boolean handleDrop(DragContainer.DragInfo info)
    {
        if (info.getMode() == DragEvent.ACTION_DROP || info.getMode() == DragEvent.ACTION_DRAG_ENDED)
        {
            pieces.add(0, info.getPiece());
            scrollTo(0, 0);
            invalidate();
        }
        return true;
    }
}
