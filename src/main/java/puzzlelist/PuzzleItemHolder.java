/*
 * Fills one recycled puzzle cell. bind sizes the cell, sets its texts, buttons and click targets
 * for the given puzzle, then starts loading the thumbnail through ImageLoader. The load's outcome
 * is kept in imageLoaded, so a caller can retry only the cells whose picture is missing by calling
 * loadImage again.
 */
package puzzlelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import data.PuzzleItem;

import images.ImageLoader;

import tek.games.net.jigsawpuzzle.R;

/**
 * One puzzle of a section: thumbnail, name, price while it is locked, and the delete button when
 * it has a saved or solved game.
 */
public class PuzzleItemHolder extends RecyclerView.ViewHolder
{
	private final ImageView thumbnail;
	private final TextView name;
	private final TextView price;
	private final View deleteButton;
	private PuzzleItem puzzleItem;
	private boolean imageLoaded = false;

	public PuzzleItemHolder(View itemView)
	{
		super(itemView);

		thumbnail = itemView.findViewById(R.id.puzzleThumbnail);
		name = itemView.findViewById(R.id.puzzleName);
		price = itemView.findViewById(R.id.puzzlePrice);
		deleteButton = itemView.findViewById(R.id.puzzleDeleteButton);
	}

	void bind(final PuzzleItem item, final String parentSectionUUID, final PuzzleListListener listener, int width, int height)
	{
		puzzleItem = item;

		ViewGroup.LayoutParams lp = itemView.getLayoutParams();
		lp.width = width;
		lp.height = height;
		itemView.setLayoutParams(lp);

		name.setText(item.getName());

		// A puzzle counts as locked only when it is not unlocked and costs more than zero, so a
		// free puzzle never shows a price.
		boolean locked = !item.isUnlocked() && (item.getPrice() > 0);
		price.setVisibility(locked ? View.VISIBLE : View.GONE);
		price.setText(String.valueOf(item.getPrice()));

		deleteButton.setVisibility(item.isDeletable() ? View.VISIBLE : View.GONE);
		deleteButton.setOnClickListener(view -> listener.onDeleteRequested(item));

		itemView.setOnClickListener(view -> listener.onPuzzleClicked(item, parentSectionUUID));

		// Cleared before the new load, so a recycled holder never reports the previous puzzle's
		// picture as loaded.
		imageLoaded = false;
		loadImage();
	}

	void loadImage()
	{
		ImageLoader.getInstance(itemView.getContext()).load(thumbnail, puzzleItem.getThumbnailUrl(itemView.getContext(), false, false), result -> imageLoaded = (Boolean) result);
	}

	public boolean isImageLoaded()
	{
		return imageLoaded;
	}
}
