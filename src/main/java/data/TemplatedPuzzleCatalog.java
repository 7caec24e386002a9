package data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The puzzles offered as the prepared first game (templatedData/templatedPuzzles.json:
 * {"puzzles": [catalog items]}).
 */
public class TemplatedPuzzleCatalog {

    private final ArrayList<PuzzleItem> puzzles = new ArrayList<>();

    /** Null when the JSON has no "puzzles" list. */
    public static TemplatedPuzzleCatalog fromJson(JSONObject json) {
        JSONArray list = json.optJSONArray("puzzles");
        if (list == null) return null;
        TemplatedPuzzleCatalog catalog = new TemplatedPuzzleCatalog();
        for (int i = 0; i < list.length(); i++) {
            // These items carry no player state and are not the objects GameStats keeps; since
            // none is a section, their children are sub items.
            catalog.puzzles.add(new PuzzleItem(list.optJSONObject(i)));
        }
        return catalog;
    }

    public List<PuzzleItem> getPuzzles() {
        return puzzles;
    }
}
