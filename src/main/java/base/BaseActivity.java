package base;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import puzzle.dialog.MessageDialog;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Common base of the app's activities; a FragmentActivity so that screens can host the settings
 * menu fragment. It shows the screens' messages and information dialogs.
 */
public class BaseActivity extends FragmentActivity
{
	/**
	 * The message line, bound by the screens that show messages.
	 */
	protected TextView messageText;

	public void showMessage(int textRes, long duration)
	{
		showMessageRes(textRes, duration);
	}

	public void showMessageRes(int textRes, long duration)
	{
		showMessageText(getString(textRes), duration);
	}

	/**
	 * Shows the text over the screen for duration ms.
	 */
	public void showMessageText(String text, long duration)
	{
		// messageText must be bound first; only the screens that show messages bind it.
		messageText.setText(text);
		messageText.setVisibility(View.VISIBLE);

		// The earlier hide is cancelled, so a new message gets its full duration instead of
		// vanishing on the old one's timer.
		messageText.removeCallbacks(hideMessage);
		messageText.postDelayed(hideMessage, duration);
	}

	private final Runnable hideMessage = () -> messageText.setVisibility(View.GONE);

	/**
	 * Plain information dialog with one OK button; callback (if any) runs when it closes.
	 */
	public void showInfoDialog(String text, final ResultCallback callback)
	{
		// A one-element array lets the listener, made before the dialog exists, reach the dialog
		// to dismiss it.
		final MessageDialog[] holder = new MessageDialog[1];

		holder[0] = new MessageDialog(this, true, new MessageDialog.MessageListener()
		{
			@Override
			public void onDismissed()
			{
				if (callback != null)
				{
					callback.onResult(true);
				}
			}

			@Override
			public void onButtonClicked(String buttonName)
			{
				holder[0].dismiss();
			}
		});

		holder[0].setContent(R.string.info, R.drawable.ic_info_white_48dp, R.string.info, R.string.ok_with_space, R.drawable.ic_check_white_48dp, -1, -1, -1, -1);
		holder[0].setBodyText(text);
		holder[0].show();
	}
}
