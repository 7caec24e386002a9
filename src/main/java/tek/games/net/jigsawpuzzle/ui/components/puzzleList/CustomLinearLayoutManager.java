/*
 * Extends LinearLayoutManager without changing its behaviour; the constructor only passes on the
 * context, the orientation and the reverse-layout flag.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager of the app's lists.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
