/*
 * Drives DragContainer through a drag made of touch events and through one layout pass. A
 * recording DropTarget sits inside a board child; the first test starts a drag of a PuzzlePiece,
 * feeds MOVE and UP events through dispatchTouchEvent, and expects the target to see started,
 * location and drop, with the drop at the touch point. The second test checks that the single
 * child fills the container's own bounds.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jigsaw.piece.PuzzlePiece;

@RunWith(RobolectricTestRunner.class)
public class DragContainerTest {

    /**
     * Accepts every drag event and records its mode in order, so a test can assert the exact
     * sequence it received.
     */
    static class Target extends View implements DragContainer.DropTarget {
        final List<Integer> modes = new ArrayList<>();
        /**
         * -1 stays until an ACTION_DROP arrives, which marks that no drop was seen.
         */
        int dropX = -1;
        int dropY = -1;

        Target(Context context) {
            super(context);
        }

        @Override
        public boolean handleDrop(DragContainer.DragInfo dragInfo) {
            modes.add(dragInfo.getMode());
            if (dragInfo.getMode() == DragEvent.ACTION_DROP) {
                dropX = dragInfo.getX();
                dropY = dragInfo.getY();
            }
            return true;
        }
    }

    /**
     * Down time and event time are both now, with no modifier keys held.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void aDragEndsAsADropOnTheTargetUnderTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DragContainer container = new DragContainer(activity, null);
        FrameLayout board = new FrameLayout(activity);
        Target target = new Target(activity);
        board.addView(target, new FrameLayout.LayoutParams(200, 200));
        container.addView(board);
        activity.setContentView(container, new FrameLayout.LayoutParams(400, 400));
        // The explicit 400x400 pass puts the 200x200 target at the origin, so the point 50,70 lies
        // over it.
        container.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 400, 400);

        PuzzlePiece piece = new PuzzlePiece(activity, "1", 400, 400,
                Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888), 10, 10, 10, 10);
        assertTrue(container.startDrag(board, null, piece, 0, "i"));
        assertTrue(container.isDragging());
        assertEquals(-1, piece.getLeft());

        // No ACTION_DOWN is sent, because startDrag has already begun the drag: this MOVE gives
        // one DRAG_LOCATION and the UP gives the DROP.
        container.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 70));
        container.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 70));

        assertFalse(container.isDragging());
        assertEquals(List.of(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP),
                target.modes);
        // The container, board and target all sit at 0,0, so the drop point equals the raw touch
        // point, 50,70.
        assertEquals(50, target.dropX);
        assertEquals(70, target.dropY);
    }

    @Test
    public void theChildFillsTheContainerBelowAToolbar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DragContainer container = new DragContainer(activity, null);
        FrameLayout board = new FrameLayout(activity);
        container.addView(board);
        container.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // The top of 50 places the container as if below a 50px toolbar. Child bounds are relative
        // to it, so the board still runs from 0 to 300 and is not shifted or cut by 50.
        container.layout(0, 50, 400, 350);

        assertEquals(0, board.getTop());
        assertEquals(400, board.getRight());
        assertEquals(300, board.getBottom());
    }
}
