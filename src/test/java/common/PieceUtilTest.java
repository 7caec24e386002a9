/*
 * Checks two PieceUtil operations on solid red 120x100 pieces of a 400x300 board: joining two
 * pieces into one group, and rebuilding the board's pieces from a saved JSON array against a
 * catalog of fresh pieces. Each test builds its pieces through the piece helper, makes one
 * PieceUtil call, and then reads the result's ids, bounds, bitmap and lock state.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import jigsaw.piece.PuzzlePiece;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PieceUtilTest {

    /**
     * Robolectric's application, passed to every PuzzlePiece and PieceUtil call. The NATIVE
     * graphics mode gives the bitmaps real pixels, so getPixel reads back the erased colour.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A solid 120x100 piece lying in its slot (originalLeft, originalTop) of a 400x300 board. */
    private PuzzlePiece piece(String id, int originalLeft, int originalTop) {
        Bitmap image = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // Only the id and the slot vary between pieces, so every piece has the same size and
        // colour.
        return new PuzzlePiece(context, id, 400, 300, image, 0, 0, originalLeft, originalTop, 0, null);
    }

    @Test
    public void joiningKeepsBothPartsInOnePieceThatStaysLockedAndEdged() {
        // A slot at left 0 lies on the board's left border, so this piece counts as an edge and
        // may lock. The slot at left 120 is not on a border.
        PuzzlePiece edge = piece("1", 0, 100);
        edge.setLocked(true);
        PuzzlePiece inner = piece("2", 120, 100);
        assertFalse(inner.isEdge());

        // The test expects the ids to be joined with '|' in argument order. It also expects a
        // union rect covering 0..240 by 100..200, which is two 120-wide slots side by side.
        // Finally it expects a 240-wide red bitmap, checked at x 200, which lies in the second
        // piece's half.
        PuzzlePiece joined = PieceUtil.joinPieces(context, edge, inner, true);

        assertEquals("1|2", joined.getIds());
        assertEquals(new Rect(0, 100, 240, 200), joined.getUnionRect());
        assertEquals(0, joined.getLeft());
        assertEquals(100, joined.getTop());
        assertEquals(240, joined.getBitmapWidth());
        assertEquals(Color.RED, joined.getBitmap().getPixel(200, 50));
        assertTrue(joined.isEdge());
        assertTrue(joined.isLocked());
        // The source pieces are expected to have null bitmaps afterwards, so they must not be
        // drawn or joined again.
        assertNull(edge.getBitmap());
        assertNull(inner.getBitmap());
    }

    @Test
    public void restoredLockedPiecesGoToTheirSlotAndLoosePiecesToTheirSavedSpot() throws Exception {
        ArrayList<PuzzlePiece> catalog = new ArrayList<>(Arrays.asList(piece("1", 0, 100), piece("2", 120, 100), piece("3", 240, 100)));
        // Entry 1 is locked but carries stray coordinates (5,7). Entry 2|3 is a loose group turned
        // 90 degrees.
        JSONArray saved = new JSONArray("[{\"ids\":\"1\",\"locked\":true,\"left\":5,\"top\":7,\"angle\":0},"
                + "{\"ids\":\"2|3\",\"locked\":false,\"left\":50,\"top\":20,\"angle\":90}]");

        // The rect passed is the whole 400x300 board.
        ArrayList<PuzzlePiece> pieces = PieceUtil.restorePieces(context, saved, catalog, new Rect(0, 0, 400, 300));

        assertEquals(2, pieces.size());
        // A locked entry ignores its saved left and top and lands in its slot at (0,100).
        assertTrue(pieces.get(0).isLocked());
        assertEquals(0, pieces.get(0).getLeft());
        assertEquals(100, pieces.get(0).getTop());
        PuzzlePiece group = pieces.get(1);
        assertEquals("2|3", group.getIds());
        assertFalse(group.isLocked());
        assertEquals(90, group.getAngle());
        // Slots 2 and 3 lie side by side and form a 240x100 union. Turned 90 degrees, the group is
        // expected to be 100 wide and 240 high, while keeping the saved position (50,20).
        assertEquals(100, group.getBitmapWidth());
        assertEquals(240, group.getBitmapHeight());
        assertEquals(50, group.getLeft());
        assertEquals(20, group.getTop());
        // The catalog is copied, not used up.
        assertEquals(Color.RED, catalog.get(1).getBitmap().getPixel(0, 0));
    }
}
