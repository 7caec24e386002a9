package tek.games.net.jigsawpuzzle.ui.activities;

import java.util.ArrayList;

import data.GameStats;
import data.PuzzleItem;

import tek.games.net.jigsawpuzzle.R;

/**
 * The games in progress; a click opens the configuration dialog, which offers to continue.
 */
public class PuzzleHistoryActivity_ND extends PuzzleSectionActivity_ND
{
	@Override
	protected String getSectionUUID()
	{
		return GameStats.HISTORY_SECTION_UUID;
	}

	/**
	 * The puzzles GameStats has in progress whose saved game the play screen can restore.
	 */
	@Override
	protected ArrayList<PuzzleItem> loadPuzzles()
	{
		ArrayList<PuzzleItem> puzzles = new ArrayList<>();

		for (PuzzleItem item : GameStats.getInstance().getHistoryItems())
		{
			// History entries with no saved game for their style and rotation are left out, so
			// every row can be continued.
			if (PuzzlePlayActivity.hasSavedGame(this, item.getStyle(), item.isRotating(), item.getUuid()))
			{
				puzzles.add(item);
			}
		}

		return puzzles;
	}

	@Override
	protected void setTitle()
	{
		// A fixed title. With loadPuzzles also overridden, this screen does not use getGroup.
		setHeaderTitle(R.string.history);
	}
}
