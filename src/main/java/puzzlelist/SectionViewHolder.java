package puzzlelist;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import data.PuzzleItem;

import game.PuzzleSection;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

/**
 * One row of the puzzle list: the section's title and its puzzles in a horizontal list.
 */
public class SectionViewHolder extends RecyclerView.ViewHolder
{
	private final TextView title;
	private final RecyclerView items;
	private final PuzzleItemsAdapter itemsAdapter;
	private final PuzzleListListener listener;

	public SectionViewHolder(View itemView, PuzzleListListener listener)
	{
		super(itemView);

		this.listener = listener;

		title = itemView.findViewById(R.id.sectionTitle);
		items = itemView.findViewById(R.id.sectionItems);
		items.setLayoutManager(new CustomLinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
		// Each row keeps its own inner adapter across rebinds; bind only swaps the data.
		itemsAdapter = new PuzzleItemsAdapter(listener);
		items.setAdapter(itemsAdapter);
	}

	void bind(final PuzzleSection section, ArrayList<PuzzleItem> puzzles, int itemWidth, int itemHeight)
	{
		title.setText(section.getName());
		title.setOnClickListener(view -> listener.onSectionClicked(section));

		// Every puzzle of the row gets this section's UUID, which is passed on to onPuzzleClicked.
		itemsAdapter.setPuzzles(puzzles, section.getUuid(), itemWidth, itemHeight);
	}

	/**
	 * Loads again the thumbnails of this row that are on screen and not loaded yet.
	 */
	public void refreshItem(int position)
	{
		// Holders of puzzles that are not laid out come back null and are skipped; they load on
		// their next bind.
		for (int i = 0; i < itemsAdapter.getItemCount(); i++)
		{
			PuzzleItemHolder holder = getItemHolder(i);

			if ((holder != null) && !holder.isImageLoaded())
			{
				holder.loadImage();
			}
		}
	}

	/**
	 * The holder of the puzzle at that index of the row, or null when it is not laid out.
	 */
	public PuzzleItemHolder getItemHolder(int index)
	{
		// The cast holds because PuzzleItemsAdapter creates only PuzzleItemHolders.
		return (PuzzleItemHolder) items.findViewHolderForAdapterPosition(index);
	}
}
