package puzzlelist;

import data.PuzzleItem;

import game.PuzzleSection;

/**
 * Clicks on the puzzle list: a section title, a puzzle (with the UUID of its section) and the
 * delete button of a puzzle.
 */
public interface PuzzleListListener
{
	void onSectionClicked(PuzzleSection section);

	/**
	 * parentSectionUUID is the UUID of the row or grid the puzzle was tapped in, which can be the
	 * history section.
	 */
	void onPuzzleClicked(PuzzleItem puzzleItem, String parentSectionUUID);

	void onDeleteRequested(PuzzleItem puzzleItem);
}
