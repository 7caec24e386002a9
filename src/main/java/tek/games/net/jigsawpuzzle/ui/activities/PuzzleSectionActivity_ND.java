/*
 * Subclasses change what the grid shows by overriding four hooks: getSectionUUID picks the
 * section, getGroup resolves it in GameStats, loadPuzzles lists the items and setTitle fills the
 * header. onCreate builds the grid and asks for the configuration and purchase dialogs, which
 * arrive later through callbacks and are stored in fields; until then a click on a puzzle does
 * nothing. refreshPuzzles reloads the items and sizes their cells from the screen and column
 * count. It runs on resume when GameStats is loaded, on a rotation, after a purchase and after a
 * confirmed delete.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.util.Utility;

import base.PuzzleActivity;

import data.GameStats;
import data.PuzzleItem;

import game.PuzzleSection;

import puzzle.dialog.MessageDialog;
import puzzle.dialog.PurchaseDialog;
import puzzle.dialog.PuzzleConfigDialog;

import puzzlelist.PuzzleItemsAdapter;
import puzzlelist.PuzzleListListener;

import tek.games.net.jigsawpuzzle.R;

/**
 * The puzzles of one section (extra SectionUUID) as a grid; a click opens the configuration
 * dialog, a pack opens as a category, a locked puzzle with a price the purchase dialog. The
 * category, history and daily puzzles screens show other puzzles the same way.
 */
public class PuzzleSectionActivity_ND extends PuzzleActivity implements PuzzleListListener
{
	private final PuzzleItemsAdapter puzzlesAdapter = new PuzzleItemsAdapter(this);
	/**
	 * Both dialog fields stay null until their factory callbacks in onCreate assign them, so each
	 * use checks for null first.
	 */
	private PuzzleConfigDialog puzzleConfigDialog;
	private PurchaseDialog purchaseDialog;
	private MessageDialog deleteConfirmDialog;

	protected String getSectionUUID()
	{
		return getIntent().getStringExtra("SectionUUID");
	}

	/**
	 * The section or pack whose children are shown; its name is the title.
	 */
	protected PuzzleItem getGroup()
	{
		return GameStats.getInstance().getSection(getSectionUUID());
	}

	protected ArrayList<PuzzleItem> loadPuzzles()
	{
		return getGroup().getChildren();
	}

	protected void setTitle()
	{
		setHeaderText(getGroup().getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the startup check fails the screen keeps no layout, list or dialogs.
		if (!checkStartup())
		{
			return;
		}

		setContentView(R.layout.activity_puzzle_list);

		setHeaderIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
		setTitle();

		RecyclerView puzzleList = findViewById(R.id.puzzleLists);
		puzzleList.setLayoutManager(new GridLayoutManager(this, getColumns()));
		puzzleList.setAdapter(puzzlesAdapter);

		// launch hands the dialog back through the last argument rather than returning it.
		PuzzleConfigDialog.launch(this, new PuzzleConfigDialog.StartListener()
		{
			@Override
			public void onStart(Intent intent)
			{
				intent.setClass(PuzzleSectionActivity_ND.this, PuzzlePlayActivity.class);
				startActivity(intent);
				// Closes this screen and the ones below it in the task; leaving the play screen
				// then starts the puzzle list anew.
				ActivityCompat.finishAffinity(PuzzleSectionActivity_ND.this);
			}

			@Override
			public void onCancel()
			{
			}
		}, dialog -> puzzleConfigDialog = dialog);

		PurchaseDialog.create(this, new PurchaseDialog.PurchaseListener()
		{
			@Override
			public void onPurchaseStarted()
			{
			}

			@Override
			public void onPurchasesRestored(ArrayList<PuzzleItem> puzzlesBought)
			{
			}

			@Override
			public void onRestoreFinished()
			{
			}

			@Override
			public void onPurchaseError(PuzzleItem puzzle, int errorResponse)
			{
				// A failed purchase only closes the dialog; the puzzle stays locked.
				purchaseDialog.dismiss();
			}

			@Override
			public void onPurchaseCompleted()
			{
				purchaseDialog.dismiss();
				// The purchase state is updated before the reload so the bought puzzle shows as
				// unlocked.
				updatePurchaseState(false);
				refreshPuzzles();
			}
		}, dialog -> purchaseDialog = dialog);
	}

	private int getColumns()
	{
		// Five columns in landscape and three in portrait; refreshPuzzles relies on this to tell
		// the orientation.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3;
	}

	/**
	 * Shows the puzzles again (after a purchase, a delete or a return to this screen).
	 */
	protected void refreshPuzzles()
	{
		int[] screenSize = Utility.getScreenSize(this);
		// Takes screenSize[0] when there are five columns and screenSize[1] when there are three.
		// Example: with five columns and a width of 1500 px, each cell is 300 px wide and 200 px
		// high.
		int screenWidth = getColumns() == 5 ? screenSize[0] : screenSize[1];
		int itemWidth = screenWidth / getColumns();

		puzzlesAdapter.setPuzzles(loadPuzzles(), getSectionUUID(), itemWidth, itemWidth * 2 / 3);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// loadPuzzles reads from GameStats, so the list is refreshed only once GameStats is
		// loaded.
		if (GameStats.isLoaded())
		{
			refreshPuzzles();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		((GridLayoutManager) ((RecyclerView) findViewById(R.id.puzzleLists)).getLayoutManager()).setSpanCount(getColumns());
		// The span count is set first so the cell widths are computed for the new column count.
		refreshPuzzles();
	}

	/**
	 * Shows the configuration dialog for a puzzle that is free or unlocked.
	 */
	protected void showPuzzleDialog(PuzzleItem puzzle)
	{
		if (puzzleConfigDialog != null)
		{
			puzzleConfigDialog.setPuzzleItemAndBind(puzzle);
			puzzleConfigDialog.show();
		}
	}

	@Override
	public void onSectionClicked(PuzzleSection section)
	{
	}

	@Override
	public void onPuzzleClicked(PuzzleItem puzzleItem, String parentSectionUUID)
	{
		playSound(50, "button_click");

		// A puzzle with children is treated as a pack and is tested first, so a pack opens even
		// when it is locked or has a price.
		if (puzzleItem.getChildren().size() > 0)
		{
			Intent intent = new Intent(this, PuzzleCategoryActivity_ND.class);
			intent.putExtra("PuzzleListSectionItem", puzzleItem.toBundle());
			intent.putExtra("parentSectionUUID", parentSectionUUID);
			intent.putExtra("paletteColor", puzzleItem.getPaletteColor());

			startActivity(intent);
			overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
		}
		else if (puzzleItem.isUnlocked() || (puzzleItem.getPrice() == 0))
		{
			showPuzzleDialog(puzzleItem);
		}
		else if (purchaseDialog != null)
		{
			purchaseDialog.setPuzzle(puzzleItem);
			// The dialog is shown only from prepare's callback, after it has been set up for this
			// price.
			purchaseDialog.prepare(this, puzzleItem.getPrice(), R.string.purchase_this_puzzle, false, result -> purchaseDialog.show());
		}
	}

	@Override
	public void onDeleteRequested(final PuzzleItem puzzleItem)
	{
		deleteConfirmDialog = new MessageDialog(this, true, new MessageDialog.MessageListener()
		{
			@Override
			public void onDismissed()
			{
			}

			@Override
			public void onButtonClicked(String buttonName)
			{
				// Only the positive button deletes, then reloads the grid; either button closes
				// the dialog.
				if (buttonName.equalsIgnoreCase("Positive"))
				{
					GameStats.getInstance().deletePuzzle(puzzleItem.getUuid());
					refreshPuzzles();
				}

				deleteConfirmDialog.dismiss();
			}
		});

		deleteConfirmDialog.setContent(R.string.please_confirm, R.drawable.ic_highlight_off_white_48dp, R.string.agree_to_delete_list_item, R.string.yes_sure, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
		deleteConfirmDialog.show();
	}
}
