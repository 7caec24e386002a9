package puzzlelist;

import tek.games.net.jigsawpuzzle.R;

/**
 * Order of the puzzles inside each section: the catalog's, or the catalog's with solved puzzles
 * at the end (the list keeps the choice as sortItemsByCompletedLast).
 */
public enum SortMode
{
	DEFAULT(R.string.sort_default),
	/**
	 * Only this mode reorders anything; DEFAULT keeps the stored order. SortDialog lists the modes
	 * in this order.
	 */
	DEFAULT_COMPLETED_LAST(R.string.sort_completed_last);

	public final int labelRes;

	SortMode(int labelRes)
	{
		this.labelRes = labelRes;
	}
}
