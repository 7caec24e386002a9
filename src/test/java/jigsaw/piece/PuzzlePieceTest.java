/*
 * Checks PuzzlePiece's placement rules on solid 120x100 pieces of a 400x300 board. It covers when
 * a piece is near enough to its solved spot to snap, when a lock request takes effect, when two
 * pieces sit as they do in the solved picture, and how '|'-joined id groups overlap. Each test
 * moves the same piece with setLeft, setTop and setAngle between assertions.
 */
package jigsaw.piece;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzlePieceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A solid 120x100 piece whose solved spot is (originalLeft, originalTop) on a 400x300 board. */
    private PuzzlePiece piece(String ids, int originalLeft, int originalTop) {
        Bitmap image = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        return new PuzzlePiece(context, ids, 400, 300, image, 0, 0, originalLeft, originalTop, 0, new int[]{0});
    }

    @Test
    public void snapRangeIsNearTheSolvedSpotAndNeverWhileRotated() {
        PuzzlePiece piece = piece("1", 100, 100);
        assertTrue(piece.isInSnapRange());
        // A piece 8 pixels from its solved left is still in range; at 100 pixels off (left 200) it
        // is not.
        piece.setLeft(108);
        assertTrue(piece.isInSnapRange());
        piece.setLeft(200);
        assertFalse(piece.isInSnapRange());
        piece.setLeft(100);
        // Back at the solved spot, a 90 degree turn alone takes the piece out of range.
        piece.setAngle(90);
        assertFalse(piece.isInSnapRange());
    }

    @Test
    public void onlyAnEdgePieceInSnapRangeLocks() {
        PuzzlePiece edge = piece("1", 0, 100);
        // The piece sits at its border slot, so the lock is accepted.
        edge.setLocked(true);
        assertTrue(edge.isLocked());

        PuzzlePiece farEdge = piece("2", 0, 100);
        // The piece is 250 pixels from its slot, so setLocked(true) leaves it unlocked.
        farEdge.setLeft(250);
        farEdge.setLocked(true);
        assertFalse(farEdge.isLocked());

        // A slot at left 100 is not on a border, so the lock is refused even though the piece is
        // in range.
        PuzzlePiece inner = piece("3", 100, 100);
        assertFalse(inner.isEdge());
        inner.setLocked(true);
        assertFalse(inner.isLocked());
    }

    @Test
    public void neighboursFitWhenPlacedAsInTheSolvedPicture() {
        // The solved slots are 100 apart horizontally, at left 0 and left 100.
        PuzzlePiece left = piece("1", 0, 0);
        PuzzlePiece right = piece("2", 100, 0);
        right.setLeft(150);
        right.setTop(50);
        // The pieces are 98 apart (150 - 52), against 100 in the solved picture, with equal tops,
        // and they are expected to fit.
        left.setLeft(52);
        left.setTop(50);
        assertTrue(left.fitsWith(right));

        // At 152 the left piece lies to the right of its neighbour, the wrong side.
        left.setLeft(152);
        assertFalse(left.fitsWith(right));

        left.setLeft(52);
        // The same offset stops fitting once one piece is turned 90 degrees.
        left.setAngle(90);
        assertFalse(left.fitsWith(right));
    }

    @Test
    public void aGroupSharesTheIdsOfItsMembersOnly() {
        // sharesId is expected to be true only when every id of the argument is among the group's
        // ids. 1|3 and 2 pass; 1|4 fails on 4 even though 1 matches; null gives false.
        PuzzlePiece group = piece("1|2|3", 0, 0);
        assertTrue(group.sharesId(piece("1|3", 0, 0)));
        assertTrue(group.sharesId(piece("2", 0, 0)));
        assertFalse(group.sharesId(piece("1|4", 0, 0)));
        assertFalse(group.sharesId(null));
    }
}
