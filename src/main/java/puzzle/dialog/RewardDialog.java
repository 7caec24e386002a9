/*
 * Builds a message dialog from the dialog_message layout that the caller fills piece by piece:
 * reset clears it, the setters fill the icon, title, message and buttons, and the show methods
 * reveal the hidden parts. Clicks reach the ButtonListener as "Positive" or "Negative", with the
 * checkbox state read at the moment of the click. The buttons do not close the dialog, and every
 * dismissal, whatever its cause, calls onClose. create builds the dialog on the main thread and
 * hands it over later through ReadyListener.
 */
package puzzle.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;

/**
 * Reward dialog of the notifications: icon, title, message, a Positive and a Negative button and
 * a checkbox (allow reward notifications) whose state goes with the clicked button.
 */
public class RewardDialog extends Dialog
{
	public interface ButtonListener
	{
		void onClose();

		void onButtonClicked(String buttonID, boolean checkStatus);
	}

	public interface ReadyListener
	{
		void onReady(RewardDialog dialog);
	}

	private final ImageView iconView;
	private final TextView titleView;
	private final TextView messageView;
	private final CheckBox checkBox;
	private final TextView positiveButton;
	private final TextView negativeButton;
	private ButtonListener buttonListener;

	public static void create(final Activity activity, final boolean compactMode, final ReadyListener readyListener)
	{
		// Posted to the main looper, so the constructor and its view lookups run on the UI thread,
		// and readyListener gets the dialog only after the caller's current work ends.
		new Handler(Looper.getMainLooper()).post(() -> readyListener.onReady(new RewardDialog(activity, compactMode)));
	}

	public RewardDialog(Context context, boolean compactMode)
	{
		super(context, android.R.style.Theme_Material_Dialog_NoActionBar);

		setContentView(R.layout.dialog_message);

		iconView = findViewById(R.id.messageIcon);
		titleView = findViewById(R.id.messageTitle);
		messageView = findViewById(R.id.messageBody);
		checkBox = findViewById(R.id.messageCheckbox);
		positiveButton = findViewById(R.id.messagePositiveButton);
		negativeButton = findViewById(R.id.messageNegativeButton);

		if (compactMode)
		{
			// The float overload of setTextSize takes scaled pixels, so compact mode uses 14sp.
			messageView.setTextSize(14);
		}

		// buttonListener must be set before any click or dismissal. These lambdas read the field
		// only when they fire, so a later setButtonListener call changes where clicks go.
		positiveButton.setOnClickListener(view -> buttonListener.onButtonClicked("Positive", checkBox.isChecked()));
		negativeButton.setOnClickListener(view -> buttonListener.onButtonClicked("Negative", checkBox.isChecked()));
		setOnDismissListener(dialog -> buttonListener.onClose());
	}

	/**
	 * Hides buttons and checkbox and clears the texts before the next use.
	 */
	public void reset()
	{
		titleView.setText("");
		messageView.setText("");
		checkBox.setVisibility(View.GONE);
		// The checkbox comes back checked, so once it is shown again it starts as allowing reward
		// notifications unless the player unticks it.
		checkBox.setChecked(true);
		positiveButton.setVisibility(View.GONE);
		negativeButton.setVisibility(View.GONE);
	}

	public void setButtonListener(ButtonListener listener)
	{
		buttonListener = listener;
	}

	public void setIconResource(int iconRes)
	{
		iconView.setImageResource(iconRes);
	}

	public void setTitleText(String title)
	{
		titleView.setText(title);
	}

	public void setHtmlMessage(String html)
	{
		messageView.setText(Utility.fromHtmlCompat(html));
	}

	public void setMessageText(String text)
	{
		messageView.setText(text);
	}

	public void setPositiveButton(int textRes, int iconRes)
	{
		positiveButton.setText(textRes);
		positiveButton.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
	}

	public void setNegativeButton(int textRes, int iconRes)
	{
		negativeButton.setText(textRes);
		negativeButton.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
	}

	public void showPositiveButton()
	{
		positiveButton.setVisibility(View.VISIBLE);
	}

	public void showNegativeButton()
	{
		negativeButton.setVisibility(View.VISIBLE);
	}

	public void showCheckbox()
	{
		checkBox.setVisibility(View.VISIBLE);
	}

	public void hideCheckbox()
	{
		checkBox.setVisibility(View.GONE);
	}
}
