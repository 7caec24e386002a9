package puzzlelist;

import tek.games.net.jigsawpuzzle.R;

/**
 * Order of the puzzles inside each section: the catalog's, the catalog's with solved puzzles at
 * the end, or by name.
 */
public enum SortMode
{
	DEFAULT(R.string.sort_default),
	DEFAULT_COMPLETED_LAST(R.string.sort_completed_last),
	NAME(R.string.sort_by_name);

	public final int labelRes;

	SortMode(int labelRes)
	{
		this.labelRes = labelRes;
	}
}
