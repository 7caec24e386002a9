package tek.games.net.jigsawpuzzle.ui.activities;

import data.GameStats;
import data.PuzzleItem;

import tek.games.net.jigsawpuzzle.R;

/**
 * The puzzles of a pack (extras PuzzleListSectionItem, parentSectionUUID, paletteColor); the
 * header takes the pack's palette colour.
 */
public class PuzzleCategoryActivity_ND extends PuzzleSectionActivity_ND
{
	@Override
	protected String getSectionUUID()
	{
		// This is the section the pack was clicked in, not the pack's own UUID. refreshPuzzles
		// hands it to the adapter as the section.
		return getIntent().getStringExtra("parentSectionUUID");
	}

	/**
	 * The pack as stored in GameStats, so its puzzles carry the player's current state.
	 */
	@Override
	protected PuzzleItem getGroup()
	{
		return GameStats.getInstance().findPuzzleItem(PuzzleItem.fromBundle(getIntent().getBundleExtra("PuzzleListSectionItem")).getUuid());
	}

	@Override
	protected void setTitle()
	{
		super.setTitle();

		// The default 0 is a fully transparent colour.
		findViewById(R.id.listHeader).setBackgroundColor(getIntent().getIntExtra("paletteColor", 0));
	}
}
