/*
 * Builds a dialog with one clickable text row for each SortMode value, in the enum's declaration
 * order, each labelled from its labelRes. A click reports that mode to the SortListener and leaves
 * closing the dialog to the listener.
 */
package puzzle.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import puzzlelist.SortMode;

import tek.games.net.jigsawpuzzle.R;

/**
 * Lets the player pick the order of the puzzles; one row a sort mode.
 */
public class SortDialog extends Dialog
{
	public interface SortListener
	{
		void onSortSelected(SortMode sortMode);
	}

	public SortDialog(Activity activity, final SortListener listener)
	{
		super(activity, android.R.style.Theme_Material_Dialog_NoActionBar);

		setContentView(R.layout.dialog_sort);

		LinearLayout holder = findViewById(R.id.sortModes);

		for (final SortMode mode : SortMode.values())
		{
			TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_sort_mode, holder, false);
			row.setText(mode.labelRes);
			row.setOnClickListener(view -> listener.onSortSelected(mode));
			holder.addView(row);
		}
	}
}
