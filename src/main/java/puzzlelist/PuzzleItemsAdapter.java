package puzzlelist;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import data.PuzzleItem;

import tek.games.net.jigsawpuzzle.R;

/**
 * The puzzles of one section (a row of the list, or the grid of a section screen).
 */
public class PuzzleItemsAdapter extends RecyclerView.Adapter<PuzzleItemHolder>
{
	private final PuzzleListListener listener;
	/**
	 * Starts empty so getItemCount is 0 before the first setPuzzles.
	 */
	private ArrayList<PuzzleItem> puzzles = new ArrayList<>();
	private String sectionUUID = "";
	private int itemWidth;
	private int itemHeight;

	public PuzzleItemsAdapter(PuzzleListListener listener)
	{
		this.listener = listener;
	}

	/**
	 * New puzzles of the section sectionUUID, shown at the given size.
	 */
	public void setPuzzles(ArrayList<PuzzleItem> puzzles, String sectionUUID, int itemWidth, int itemHeight)
	{
		// The list is kept, not copied. A caller that changes it afterwards must notify the
		// adapter itself.
		this.puzzles = puzzles;
		this.sectionUUID = sectionUUID;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;

		// Full refresh, because the item size can change together with the list and every holder
		// must bind again.
		notifyDataSetChanged();
	}

	@Override
	public PuzzleItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new PuzzleItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_puzzle, parent, false));
	}

	@Override
	public void onBindViewHolder(PuzzleItemHolder holder, int position)
	{
		holder.bind(puzzles.get(position), sectionUUID, listener, itemWidth, itemHeight);
	}

	@Override
	public int getItemCount()
	{
		return puzzles.size();
	}
}
