package puzzle.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;

import data.GameStats;
import data.PuzzleItem;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Unlocks a priced puzzle with coins: Buy spends the price from GameStats and unlocks the puzzle;
 * with too few coins the purchase fails and nothing is spent. There is no store billing.
 */
public class PurchaseDialog
{
	public interface PurchaseListener
	{
		void onPurchaseStarted();

		void onPurchasesRestored(ArrayList<PuzzleItem> puzzlesBought);

		void onRestoreFinished();

		void onPurchaseError(PuzzleItem puzzle, int errorResponse);

		void onPurchaseCompleted();
	}

	public interface ReadyListener
	{
		void onReady(PurchaseDialog dialog);
	}

	/**
	 * errorResponse of a purchase without enough coins.
	 */
	public static final int ERROR_NOT_ENOUGH_COINS = 1;

	private final MessageDialog dialog;
	private final PurchaseListener listener;
	private PuzzleItem puzzle;
	private int price;

	public static void create(final Activity activity, final PurchaseListener listener, final ReadyListener readyListener)
	{
		// The dialog is built on the main thread even when create is called from another thread.
		// readyListener gets it only after that post runs, so callers cannot use it as soon as
		// create returns.
		new Handler(Looper.getMainLooper()).post(() -> readyListener.onReady(new PurchaseDialog(activity, listener)));
	}

	private PurchaseDialog(final Activity activity, PurchaseListener listener)
	{
		this.listener = listener;

		dialog = new MessageDialog(activity, true, new MessageDialog.MessageListener()
		{
			@Override
			public void onDismissed()
			{
			}

			@Override
			public void onButtonClicked(String buttonName)
			{
				// Any other button name, Negative included, closes the dialog without spending
				// coins.
				if (buttonName.equalsIgnoreCase("Positive"))
				{
					buy(activity);
				}
				else
				{
					dismiss();
				}
			}
		});
	}

	private void buy(Activity activity)
	{
		// This fires before the coin check, so a listener also sees it for purchases that then
		// fail.
		listener.onPurchaseStarted();

		// The unlock depends only on spendCoins returning true. On false the puzzle stays locked
		// and the listener gets ERROR_NOT_ENOUGH_COINS.
		if (GameStats.getInstance().spendCoins(price))
		{
			// setPuzzle must be called before Buy is clicked. The amount spent is the price from
			// the last prepare.
			GameStats.getInstance().unlockPuzzle(puzzle.getUuid());

			listener.onPurchaseCompleted();
		}
		else
		{
			Toast.makeText(activity, R.string.not_enough_coins, Toast.LENGTH_SHORT).show();

			listener.onPurchaseError(puzzle, ERROR_NOT_ENOUGH_COINS);
		}
	}

	/**
	 * The puzzle the next purchase unlocks.
	 */
	public void setPuzzle(PuzzleItem puzzle)
	{
		this.puzzle = puzzle;
	}

	/**
	 * Shows the price in coins next to the player's coins; callback gets true when the dialog can
	 * be shown. The flag is not used by the coin purchase.
	 */
	public void prepare(Activity activity, int price, int titleRes, boolean flag, ResultCallback callback)
	{
		// Kept for buy, so a later prepare changes what the next Buy spends.
		this.price = price;

		dialog.setContent(titleRes, R.drawable.ic_puzzle_gold_coin_48dp, R.string.purchase_this_puzzle, R.string.buy, R.drawable.ic_puzzle_gold_coin_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
		// XX gets the price and YY the coin count at prepare time. The text stays the same if the
		// coins change while the dialog is shown.
		dialog.setBodyText(activity.getString(R.string.purchase_price_coins).replace("XX", String.valueOf(price)).replace("YY", String.valueOf(GameStats.getInstance().getCoins())));
		dialog.highlightPositiveButton();

		// Always true here, and called before prepare returns.
		callback.onResult(true);
	}

	public void show()
	{
		dialog.show();
	}

	public void dismiss()
	{
		dialog.dismiss();
	}

	public boolean isShowing()
	{
		return dialog.isShowing();
	}
}
