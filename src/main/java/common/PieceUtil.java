package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Utility;
import jigsaw.piece.PuzzlePiece;

/**
 * Piece operations of the board: joining two fitting pieces into one, saving pieces as JSON and
 * building them again from the piece catalog. What was done is kept in a short log until the
 * board is disposed.
 */
public class PieceUtil {

    /**
     * Static and kept until clearLog; every join, restore and release adds a line.
     */
    private static final ArrayList<String> log = new ArrayList<String>();

    private static void note(String line) {
        log.add(line);
        Utility.logDebug("PieceUtil", line);
    }

    /**
     * Merges two pieces that already sit in their solved layout relative to each other (snapped
     * or aligned) into one piece at the first piece's position. The ids are joined with '|', the
     * solved areas are united, the result is an edge piece if either part is, and it stays locked
     * if either part was. With release set both parts' bitmaps are recycled.
     */
    public static PuzzlePiece joinPieces(Context context, PuzzlePiece first, PuzzlePiece second, boolean release) {
        Rect a = first.getOriginalRect();
        Rect b = second.getOriginalRect();
        Rect union = new Rect(a);
        union.union(b);
        // Covers both parts in solved coordinates. Example: parts at (0,0,100,100) and
        // (80,0,180,100) give a 180 x 100 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(union.width(), union.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Each part is drawn at its offset inside the union, so the joined picture keeps the
        // solved layout.
        canvas.drawBitmap(first.getBitmap(), a.left - union.left, a.top - union.top, null);
        canvas.drawBitmap(second.getBitmap(), b.left - union.left, b.top - union.top, null);
        // The position is moved back by the first part's offset in the union, so the first part
        // stays where it lay on the board.
        PuzzlePiece joined = new PuzzlePiece(context, first.getIds() + "|" + second.getIds(), first.getBoardWidth(), first.getBoardHeight(),
                bitmap, first.getLeft() - (a.left - union.left), first.getTop() - (a.top - union.top), union.left, union.top);
        // Only the first part's angle is kept; both parts must share it.
        joined.setAngle(first.getAngle());
        joined.expandUnion(first.getUnionRect(), second.getUnionRect());
        joined.setEdge(first.isEdge() || second.isEdge());
        joined.setLocked(first.isLocked() || second.isLocked());
        if (release) {
            first.release();
            second.release();
        }
        note("join " + first.getIds() + " + " + second.getIds());
        return joined;
    }

    public static JSONArray serializePieces(ArrayList<PuzzlePiece> pieces) throws JSONException {
        JSONArray result = new JSONArray();
        for (PuzzlePiece p : pieces) {
            result.put(p.toJson());
        }
        return result;
    }

    /**
     * Builds saved pieces again from copies of the catalog's single pieces: each saved entry
     * ("ids", "locked", "left", "top", "angle") becomes one piece made of its ids, turned by the
     * saved angle. A locked piece goes back to its slot; any other piece to its saved spot.
     */
    public static ArrayList<PuzzlePiece> restorePieces(Context context, JSONArray pieceList, ArrayList<PuzzlePiece> pieceCatalog, Rect boardRect) throws JSONException {
        ArrayList<PuzzlePiece> result = new ArrayList<PuzzlePiece>();
        for (int i = 0; i < pieceList.length(); i++) {
            JSONObject saved = pieceList.getJSONObject(i);
            PuzzlePiece piece = null;
            // The '|' is escaped because split takes a regular expression; it is the separator
            // joinPieces writes.
            for (String id : saved.getString("ids").split("\\|")) {
                PuzzlePiece part = copyFromCatalog(context, id, pieceCatalog, boardRect);
                // Every join recycles the earlier piece and the new copy, so only the latest
                // joined piece remains.
                piece = (piece == null) ? part : joinPieces(context, piece, part, true);
            }
            // Turned after joining, since the catalog copies start unturned. A missing angle means
            // no turn.
            piece.rotateBy(saved.optInt("angle"));
            if (saved.optBoolean("locked")) {
                piece.snapToSlot();
                piece.setLocked(true);
            } else {
                piece.setLeft(saved.getInt("left"));
                piece.setTop(saved.getInt("top"));
            }
            result.add(piece);
        }
        note("restore " + result.size() + " pieces");
        return result;
    }

    /**
     * A fresh, unturned copy of the catalog piece with that id, lying in its slot.
     */
    private static PuzzlePiece copyFromCatalog(Context context, String id, ArrayList<PuzzlePiece> pieceCatalog, Rect boardRect) {
        for (PuzzlePiece p : pieceCatalog) {
            // Ids match ignoring case. With no match the method returns null.
            if (p.getIds().equalsIgnoreCase(id)) {
                Rect slot = p.getUnionRect();
                // The bitmap is copied, so recycling a restored piece leaves the catalog's bitmap
                // intact.
                PuzzlePiece copy = new PuzzlePiece(context, p.getIds(), boardRect.width(), boardRect.height(),
                        p.getBitmap().copy(Bitmap.Config.ARGB_8888, false), slot.left, slot.top, slot.left, slot.top);
                copy.setEdge(p.isEdge());
                return copy;
            }
        }
        return null;
    }

    /**
     * Lets go of a dropped piece: no pointer holds it any more.
     */
    public static void release(PuzzlePiece piece) {
        // -1 marks that no pointer holds the piece.
        piece.setPointer(-1);
        note("release " + piece.getIds());
    }

    public static void clearLog() {
        log.clear();
    }
}
