/*
 * Builds a titleless dialog from the menu layout and sets the grid's column count. It then wires
 * each button listed in ITEM_VIEWS to report its array index to the listener, and calls the
 * listener's onOpen on every show. onItemClick receives the index, not the view id, so the
 * numbering in the class comment rests entirely on the order of ITEM_VIEWS.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

/**
 * "More options": a grid of buttons reported by number: 0 how to play, 1 contact, 2 FAQ,
 * 3 privacy policy, 4 support, 5 terms of use, 7 language, 8 music and sound, 9 sort.
 * Compact mode lays the grid out in more, shorter rows.
 */
public class AdditionalMenuDialog extends Dialog {

    public interface AdditionalMenuListener {
        void onOpen();

        void onItemClick(CompositeButton button, int id);
    }

    /**
     * The position in this array is the number passed to onItemClick. The 0 at index 6 keeps the
     * later items at 7, 8 and 9, and the loop skips it instead of looking up a view. Reordering
     * the entries changes the numbers callers receive.
     */
    private static final int[] ITEM_VIEWS = {R.id.additionalMenuHowToPlay, R.id.additionalMenuContact,
            R.id.additionalMenuFaq, R.id.additionalMenuPrivacy, R.id.additionalMenuSupport,
            R.id.additionalMenuTerms, 0, R.id.additionalMenuLanguage, R.id.additionalMenuSound,
            R.id.additionalMenuSort};

    public AdditionalMenuDialog(Context context, boolean compactMode, final AdditionalMenuListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_additional_menu);
        ((GridLayout) findViewById(R.id.additionalMenuGrid)).setColumnCount(compactMode ? 5 : 3);
        for (int i = 0; i < ITEM_VIEWS.length; i++) {
            if (ITEM_VIEWS[i] == 0) continue;
            // The index is copied to a final local so each click listener keeps its own
            // iteration's number; the loop variable itself changes and cannot be captured.
            final int id = i;
            final CompositeButton button = findViewById(ITEM_VIEWS[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(button, id);
                }
            });
        }
        // onOpen fires each time the dialog is shown, not once at construction.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.onOpen();
            }
        });
    }
}
