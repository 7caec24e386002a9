package tek.games.net.jigsawpuzzle.ui.activities;

/**
 * The older daily puzzles: the section with the daily puzzles UUID.
 */
public class DailyPuzzlesActivity extends PuzzleSectionActivity_ND
{
	@Override
	protected String getSectionUUID()
	{
		// A fixed section; the inherited screen lists that section's children under its name.
		return "6B2FBDD1-F331-44BC-8D49-5A797A86E0E1";
	}
}
