/*
 * Shows one puzzle's picture in a plain ImageView that is the whole content of a BaseDialog.
 * setPuzzleItem loads the picture, and the dismiss listener given to the constructor runs however
 * the dialog closes.
 */
package puzzle.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import data.PuzzleItem;

/**
 * Shows a puzzle's picture as large as the window allows; a tap or a fling closes it.
 */
public class PuzzleInfoDialog extends BaseDialog {

    private final ImageView imageView;

    public PuzzleInfoDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        super(context, 250L, true, true, true, true);
        setOnDismissListener(dismissListener);

        imageView = new ImageView(context);
        // Keeps the picture's aspect ratio when the view is sized.
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(v -> dismiss());
        setContentView(imageView);
    }

    public void setPuzzleItem(PuzzleItem puzzleItem) {
        Glide.with(getContext()).load(puzzleItem.getThumbnailUrl(getContext(), true, false)).dontAnimate().into(imageView);
    }
}
