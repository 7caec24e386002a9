/*
 * Builds a message dialog once, with all its views looked up, and lets callers fill and rearrange
 * it through setters. setContent fills the whole card, while separate setters handle the title,
 * body, footer, progress and each button. Every button is bound in the constructor to report its
 * name to the listener, and any dismissal that goes through reports onDismissed. Button highlights
 * and pulse animations persist until setContent, refreshButtons or a deselect call clears them.
 * create defers construction to a main-looper post and hands the dialog over through ReadyListener
 * rather than returning it.
 */
package puzzle.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;

/**
 * Icon, title and body dialog with up to three buttons (Positive, Negative, Neutral); the listener
 * gets the clicked button's name. Neutral is the left button and Positive the right one.
 */
public class MessageDialog extends Dialog
{
	public interface MessageListener
	{
		void onDismissed();

		void onButtonClicked(String buttonName);
	}

	public interface ReadyListener
	{
		void onReady(MessageDialog dialog);
	}

	private final MessageListener listener;
	private final ImageView iconView;
	private final ImageView videoIconView;
	private final TextView titleView;
	private final TextView bodyView;
	private final TextView footerView;
	private final ProgressBar progressView;
	private final LinearLayout buttonsHolder;
	private final TextView positiveButton;
	private final TextView negativeButton;
	private final TextView neutralButton;
	/**
	 * Defaults to true, and only the dismiss override reads it.
	 */
	private boolean allowDismiss = true;

	/**
	 * Builds the dialog on the UI thread and hands it to readyListener once it is made.
	 */
	public static void create(final Activity activity, final boolean compactMode, final MessageListener listener, final ReadyListener readyListener)
	{
		// Posted even when the caller is already on the main thread, so readyListener always runs
		// on a later turn of the loop and never inside this call.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				readyListener.onReady(new MessageDialog(activity, compactMode, listener));
			}
		});
	}

	public MessageDialog(Context context, boolean compactMode, MessageListener listener)
	{
		// A Material dialog theme without an action bar, so no title bar is drawn above the
		// layout.
		super(context, android.R.style.Theme_Material_Dialog_NoActionBar);

		this.listener = listener;

		setContentView(R.layout.dialog_message);

		iconView = findViewById(R.id.messageIcon);
		videoIconView = findViewById(R.id.messageVideoIcon);
		titleView = findViewById(R.id.messageTitle);
		bodyView = findViewById(R.id.messageBody);
		footerView = findViewById(R.id.messageFooter);
		progressView = findViewById(R.id.messageProgress);
		buttonsHolder = findViewById(R.id.messageButtons);
		positiveButton = findViewById(R.id.messagePositiveButton);
		negativeButton = findViewById(R.id.messageNegativeButton);
		neutralButton = findViewById(R.id.messageNeutralButton);

		if (compactMode)
		{
			// The value is in scaled pixels, the default unit of setTextSize.
			bodyView.setTextSize(14);
		}

		bindButton(positiveButton, "Positive");
		bindButton(negativeButton, "Negative");
		bindButton(neutralButton, "Neutral");

		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				MessageDialog.this.listener.onDismissed();
			}
		});
	}

	private void bindButton(TextView button, final String buttonName)
	{
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Clicking only reports the name; closing the dialog is left to the listener.
				listener.onButtonClicked(buttonName);
			}
		});
	}

	/**
	 * Sets text and icon of a button; a text of -1 hides the button.
	 */
	private void setButton(TextView button, int textRes, int iconRes)
	{
		// A text of -1 hides the button, while an icon of -1 only removes the icon. For example,
		// setButton(b, -1, x) hides b, keeps its old text and still sets x as its icon.
		button.setVisibility(textRes == -1 ? View.GONE : View.VISIBLE);

		if (textRes != -1)
		{
			button.setText(textRes);
		}

		// The icon is drawn above the text as the top drawable, and 0 means no icon.
		button.setCompoundDrawablesWithIntrinsicBounds(0, iconRes == -1 ? 0 : iconRes, 0, 0);
	}

	private void setButtonText(TextView button, int iconRes, String text)
	{
		// Unlike setButton, this always shows the button and takes a string. iconRes is used
		// exactly as given, with no -1 handling.
		button.setVisibility(View.VISIBLE);
		button.setText(text);
		button.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
	}

	private void setSelected(TextView button, boolean selected)
	{
		// Selection is shown only by swapping between two frame backgrounds.
		button.setBackgroundResource(selected ? R.drawable.square_button_frame_recommended : R.drawable.square_button_frame);
	}

	private void pulse(TextView button)
	{
		// Grows to 108% around the button's center, then shrinks back, each leg taking 600 ms,
		// repeating until clearAnimation is called.
		ScaleAnimation animation = new ScaleAnimation(1f, 1.08f, 1f, 1.08f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(600);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		button.startAnimation(animation);
	}

	/**
	 * Title, icon and body, then text and icon of the Positive, Negative and Neutral buttons; -1
	 * leaves a button out.
	 */
	public void setContent(int titleRes, int iconRes, int bodyRes, int positiveRes, int positiveIconRes, int negativeRes, int negativeIconRes, int neutralRes, int neutralIconRes)
	{
		titleView.setText(titleRes);
		iconView.setImageResource(iconRes);
		bodyView.setText(bodyRes);

		setButton(positiveButton, positiveRes, positiveIconRes);
		setButton(negativeButton, negativeRes, negativeIconRes);
		setButton(neutralButton, neutralRes, neutralIconRes);

		// Resets highlights left over from earlier content; running pulse animations are not
		// stopped here.
		setSelected(positiveButton, false);
		setSelected(negativeButton, false);
		setSelected(neutralButton, false);
	}

	public void setIconResource(int iconRes)
	{
		iconView.setImageResource(iconRes);
	}

	public void setTitleText(String title)
	{
		titleView.setText(title);
	}

	public void setBodyText(String body)
	{
		bodyView.setText(body);
	}

	public void setHtmlMessage(String html)
	{
		bodyView.setText(Utility.fromHtmlCompat(html));
	}

	public void setFooterText(String html)
	{
		// Once shown, the footer stays visible; no method here hides it again.
		footerView.setVisibility(View.VISIBLE);
		footerView.setText(Utility.fromHtmlCompat(html));
	}

	public void setProgressSteps(int stepsDone, int totalSteps)
	{
		progressView.setVisibility(View.VISIBLE);
		// The max is set before the progress so the new value is not clamped against the old max.
		// Going from max 3 to 5 of 8 in the other order would clamp the progress to 3.
		progressView.setMax(totalSteps);
		progressView.setProgress(stepsDone);
	}

	public void setPositiveButton(int iconRes, int textRes)
	{
		setButton(positiveButton, textRes, iconRes);
	}

	public void setNegativeButton(int iconRes, int textRes)
	{
		setButton(negativeButton, textRes, iconRes);
	}

	public void setNeutralButton(int iconRes, int textRes)
	{
		setButton(neutralButton, textRes, iconRes);
	}

	public void setPositiveButtonText(int iconRes, String text)
	{
		setButtonText(positiveButton, iconRes, text);
	}

	public void setNeutralButtonText(int iconRes, String text)
	{
		setButtonText(neutralButton, iconRes, text);
	}

	/**
	 * Left maps to Neutral and right to Positive, so clicks on these buttons report Neutral and
	 * Positive.
	 */
	public void setLeftButton(int iconRes, int textRes)
	{
		setNeutralButton(iconRes, textRes);
	}

	public void setRightButton(int iconRes, int textRes)
	{
		setPositiveButton(iconRes, textRes);
	}

	public void highlightPositiveButton()
	{
		setSelected(positiveButton, true);
	}

	public void highlightNeutralButton()
	{
		setSelected(neutralButton, true);
	}

	public void selectLeftButton()
	{
		// This has the same effect as highlightNeutralButton.
		setSelected(neutralButton, true);
	}

	public void deselectLeftButton()
	{
		setSelected(neutralButton, false);
	}

	public void selectRightButton()
	{
		setSelected(positiveButton, true);
	}

	public void deselectRightButton()
	{
		setSelected(positiveButton, false);
	}

	public void animatePositiveButton()
	{
		pulse(positiveButton);
	}

	public void animateNeutralButton()
	{
		pulse(neutralButton);
	}

	/**
	 * Stops button animations and clears the highlights before a new layout is applied.
	 */
	public void refreshButtons()
	{
		// Only the positive and neutral buttons can be pulsed, so only their animations are
		// cleared.
		positiveButton.clearAnimation();
		neutralButton.clearAnimation();
		setSelected(positiveButton, false);
		setSelected(negativeButton, false);
		setSelected(neutralButton, false);
	}

	public void showVideoIcon()
	{
		videoIconView.setVisibility(View.VISIBLE);
	}

	public void hideVideoIcon()
	{
		videoIconView.setVisibility(View.GONE);
	}

	/**
	 * Video layout: the buttons are stacked so the video button stands out; default layout: one row.
	 */
	public void useVideoLayout()
	{
		// Stacks the buttons in the layout's child order.
		buttonsHolder.setOrientation(LinearLayout.VERTICAL);
	}

	public void useDefaultLayout()
	{
		buttonsHolder.setOrientation(LinearLayout.HORIZONTAL);
	}

	public void setAlternateLayout()
	{
		useVideoLayout();
	}

	public void showButtonsRow()
	{
		// Forces a horizontal row before showing it, which undoes an earlier video layout.
		useDefaultLayout();
		buttonsHolder.setVisibility(View.VISIBLE);
	}

	public void showButtons()
	{
		buttonsHolder.setVisibility(View.VISIBLE);
	}

	public void showIcons()
	{
		iconView.setVisibility(View.VISIBLE);
	}

	public void setCancelableOnTouch(boolean cancelable)
	{
		setCanceledOnTouchOutside(cancelable);
	}

	/**
	 * With false the dialog stays up on dismiss, e.g. while the app is closing behind it.
	 */
	public void setAllowDismiss(boolean allow)
	{
		allowDismiss = allow;
	}

	@Override
	public void dismiss()
	{
		// When dismissal is disallowed the call is swallowed, so neither the dismiss listener nor
		// onDismissed fires. Cancel, including the one from the back key, also routes through
		// here.
		if (allowDismiss)
		{
			super.dismiss();
		}
	}
}
