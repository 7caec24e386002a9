package game;

import org.json.JSONObject;

import data.PuzzleItem;

/**
 * A row of the puzzle list: a named group whose children are the puzzles and packs it shows.
 */
public class PuzzleSection extends PuzzleItem {

    /**
     * This is parsed from JSON exactly like any PuzzleItem.
     */
    public PuzzleSection(JSONObject json) {
        super(json);
    }
}
