package puzzlelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.util.Utility;

import data.GameStats;
import data.PuzzleItem;

import game.PuzzleSection;

import tek.games.net.jigsawpuzzle.R;

/**
 * The puzzle list: one row a section, its puzzles in the chosen sort order. Item sizes follow the
 * screen: three puzzles across in portrait, five in landscape.
 */
public class PuzzleListAdapter extends RecyclerView.Adapter<SectionViewHolder>
{
	private final ArrayList<PuzzleItem> sections;
	private final PuzzleListListener listener;
	/**
	 * volatile so a sort mode set from another thread is seen at the next bind.
	 */
	private volatile SortMode sortMode;
	private final int screenHeight;
	private int itemWidth;
	private int itemHeight;

	public PuzzleListAdapter(ArrayList<PuzzleItem> sections, SortMode sortMode, int screenWidth, int screenHeight, PuzzleListListener listener, Context context)
	{
		this.sections = sections;
		this.sortMode = sortMode;
		this.screenHeight = screenHeight;
		this.listener = listener;

		// Wider than tall counts as landscape with five items per row; otherwise three.
		setItemSize(screenWidth, screenWidth > screenHeight ? 5 : 3);
	}

	private void setItemSize(int screenWidth, int perRow)
	{
		itemWidth = screenWidth / perRow;
		// Two thirds of the width, capped at a quarter of the screen height. For 1080×1920: width
		// 360, min(240, 480) = 240. For 1920×1080: width 384, min(256, 270) = 256.
		itemHeight = Math.min(itemWidth * 2 / 3, screenHeight / 4);
	}

	/**
	 * Neither layout call notifies the change; the caller must refresh the list for the new size
	 * to show.
	 */
	public void applyPortraitLayout(Context context)
	{
		setItemSize(Utility.getScreenSize(context)[1], 3);
	}

	public void applyLandscapeLayout(Context context)
	{
		setItemSize(Utility.getScreenSize(context)[0], 5);
	}

	/**
	 * Takes effect at the next bind; the caller notifies the change.
	 */
	public void setSortMode(SortMode sortMode)
	{
		this.sortMode = sortMode;
	}

	/**
	 * The puzzles of a section in the current sort order.
	 */
	ArrayList<PuzzleItem> sortedChildren(PuzzleItem section)
	{
		// The history section takes its puzzles from GameStats instead of its children. Both are
		// copied, so sorting never reorders the source list.
		ArrayList<PuzzleItem> puzzles = new ArrayList<>(section.getUuid().equalsIgnoreCase(GameStats.HISTORY_SECTION_UUID) ? GameStats.getInstance().getHistoryItems() : section.getChildren());

		if (sortMode == SortMode.DEFAULT_COMPLETED_LAST)
		{
			// stable sort: the catalog order stays within solved and unsolved puzzles
			Collections.sort(puzzles, Comparator.comparing(PuzzleItem::isSolved));
		}

		return puzzles;
	}

	@Override
	public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_puzzle_section, parent, false), listener);
	}

	@Override
	public void onBindViewHolder(SectionViewHolder holder, int position)
	{
		PuzzleItem section = sections.get(position);

		// Every entry of sections must be a PuzzleSection, or this cast throws.
		holder.bind((PuzzleSection) section, sortedChildren(section), itemWidth, itemHeight);
	}

	@Override
	public int getItemCount()
	{
		return sections.size();
	}
}
