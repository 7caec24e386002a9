package base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.Prefs;
import app.util.Utility;

import ads.AdManager;

import data.GameStats;

import feedback.FeedbackManager;

import settings.AppCommonSettingsMenuFragment;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

/**
 * Base of the list screens: header with title, icon, coins, booster and returning reward button,
 * the settings menu fragment, messages, loading, hints, sounds and the reward animations. Views
 * are bound when the subclass sets its content view.
 */
public class PuzzleActivity extends BaseActivity
{
	protected AppCommonSettingsMenuFragment appMenu;

	/**
	 * Uses the looper of the thread that creates the screen; the loading, counter and callback
	 * tasks below run on it.
	 */
	private final Handler handler = new Handler();
	private View header;
	private TextView headerTitle;
	private ImageView headerIcon;
	private TextView coinsLabel;
	private ImageView boosterIcon;
	private ImageView returningRewardButton;
	private ImageView menuButton;
	private LoadingView loadingView;
	private SpeechBubbleView speechBubble;
	private View bannerHolder;

	@Override
	public void setContentView(int layoutResID)
	{
		// The layout must hold all these ids. menuButton is used below, so a layout without it
		// fails here.
		super.setContentView(layoutResID);

		header = findViewById(R.id.listHeader);
		headerTitle = findViewById(R.id.headerTitle);
		headerIcon = findViewById(R.id.headerIcon);
		coinsLabel = findViewById(R.id.coinsLabel);
		boosterIcon = findViewById(R.id.boosterIcon);
		returningRewardButton = findViewById(R.id.returningRewardButton);
		menuButton = findViewById(R.id.menuButton);
		messageText = findViewById(R.id.messageText);
		loadingView = findViewById(R.id.listLoadingView);
		speechBubble = findViewById(R.id.speechBubbleView);
		bannerHolder = findViewById(R.id.bannerHolder);

		appMenu = AppCommonSettingsMenuFragment.newInstance(false);
		// replace, so a second setContentView swaps in a new menu instead of stacking menus.
		getSupportFragmentManager().beginTransaction().replace(R.id.appMenuHolder, appMenu).commit();

		menuButton.setOnClickListener(view -> appMenu.showMenu(view));

		// Runs after the counters are bound, so the header starts with the stored coins and
		// booster.
		checkStarRewards();
	}

	/**
	 * False when the game data is not loaded (e.g. the process was restarted on this screen): the
	 * splash is started again and this screen closes.
	 */
	protected boolean checkStartup()
	{
		if (GameStats.isLoaded())
		{
			return true;
		}

		Utility.logInfo("PuzzleActivity", "checkStartup -> restart from splash");

		// The screen closes so back does not return to it without data. Callers stop their own
		// setup on false.
		startActivity(new Intent(this, IntroLoadingActivity.class));
		finish();

		return false;
	}

	protected void reloadActivity()
	{
		recreate();
	}

	protected void setHeaderTitle(int titleRes)
	{
		headerTitle.setText(titleRes);
	}

	protected void setHeaderText(String title)
	{
		headerTitle.setText(title);
	}

	protected void setHeaderIcon(int iconRes)
	{
		headerIcon.setImageResource(iconRes);
	}

	/**
	 * 0: header flat over the list top; 1: header raised over scrolled content.
	 */
	protected void setToolbarState(int state)
	{
		// Example: state 1 raises the header by 6 dp in pixels; 0 removes the shadow.
		header.setElevation(state * Utility.convertToPixels(this, 6));
	}

	/**
	 * 0: list ready, loading hidden; any other value shows the loading indicator.
	 */
	protected void setListState(int state)
	{
		if (state == 0)
		{
			hideLoading(0);
		}
		else
		{
			showLoading(0);
		}
	}

	protected void onListScrolledToTop()
	{
		setToolbarState(0);
	}

	protected void onListScrolledAway()
	{
		setToolbarState(1);
	}

	public void showMessage(String text)
	{
		showMessageText(text, 3000L);
	}

	public void showLoading(int delay)
	{
		// Both go through the handler, so with equal delays show and hide run in the order they
		// were called.
		handler.postDelayed(() -> loadingView.show(), delay);
	}

	public void hideLoading(int delay)
	{
		handler.postDelayed(() -> loadingView.hide(), delay);
	}

	public void setNavigationEnabled(boolean enabled)
	{
		menuButton.setEnabled(enabled);
	}

	public void playSound(int delay, String soundName)
	{
		FeedbackManager.getInstance(this).play(soundName, delay);
	}

	private void updateCoins()
	{
		// With no game data loaded (see checkStartup) the counter is left as it is.
		if (GameStats.isLoaded())
		{
			coinsLabel.setText(String.valueOf(GameStats.getInstance().getCoins()));
		}
	}

	/**
	 * Sends count copies of an icon from the centre of one view to the centre of another, one after
	 * the other within duration ms.
	 */
	private void flyIcons(View from, View to, int iconRes, int count, int duration)
	{
		final FrameLayout root = findViewById(android.R.id.content);
		int[] rootPos = new int[2];
		int[] fromPos = new int[2];
		int[] toPos = new int[2];
		root.getLocationInWindow(rootPos);
		from.getLocationInWindow(fromPos);
		to.getLocationInWindow(toPos);

		int size = Utility.convertToPixels(this, 32);

		for (int i = 0; i < count; i++)
		{
			final ImageView icon = new ImageView(this);
			icon.setImageResource(iconRes);
			root.addView(icon, new FrameLayout.LayoutParams(size, size));

			// Positions are taken relative to the content root, which holds the icons. The size
			// offset centres each icon on the view.
			icon.setTranslationX(fromPos[0] - rootPos[0] + (from.getWidth() - size) / 2f);
			icon.setTranslationY(fromPos[1] - rootPos[1] + (from.getHeight() - size) / 2f);

			// Example: duration 1000 and 5 icons: each flies for 500 ms, starting at 0, 100, 200,
			// 300 and 400 ms, so the last lands at 900 ms. Each icon is removed when it lands.
			icon.animate().translationX(toPos[0] - rootPos[0] + (to.getWidth() - size) / 2f).translationY(toPos[1] - rootPos[1] + (to.getHeight() - size) / 2f).setStartDelay(i * duration / (2L * count)).setDuration(duration / 2).withEndAction(() -> root.removeView(icon)).start();
		}
	}

	/**
	 * Coins fly from the anchor to the header counter, which then shows the new total.
	 */
	public void animateCoinReward(View anchor, int coins, int duration, boolean withSound, boolean updateCounter)
	{
		// One icon per 10 coins plus one, at most 10: 25 coins fly 3 icons, 200 coins fly 10.
		flyIcons(anchor, coinsLabel, R.drawable.ic_puzzle_gold_coin_48dp, Math.min(coins / 10 + 1, 10), duration);

		if (withSound)
		{
			playSound(0, "coins_received");
		}

		if (updateCounter)
		{
			// The total changes once the flight time is over, not when the coins set off.
			handler.postDelayed(this::updateCoins, duration);
		}
	}

	/**
	 * Message and coin animation of a granted reward (the coins are already added); callback runs
	 * when the animation is over.
	 */
	public void playCoinRewardAnimation(int coins, int bonus, int stars, boolean withMessage, boolean withSound, final ResultCallback callback)
	{
		if (withMessage)
		{
			// XX in the string becomes coins plus bonus.
			showMessage(getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(coins + bonus)));
		}

		// The icons start from the centre of the whole content area.
		animateCoinReward(findViewById(android.R.id.content), coins + bonus, 1000, withSound, true);

		// callback must not be null. It runs at 1000 ms, with the counter update.
		handler.postDelayed(() -> callback.onResult(true), 1000);
	}

	public void animateBoosterReward(View anchor, int count, int duration)
	{
		// Made visible first, so the icons fly to where it is shown.
		boosterIcon.setVisibility(View.VISIBLE);

		flyIcons(anchor, boosterIcon, R.drawable.ic_booster_48dp, count, duration);
	}

	public void setBoosterActive(boolean active)
	{
		boosterIcon.setVisibility(active ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows or hides the returning reward button; animate makes it pulse.
	 */
	public void setReturningRewardButton(int visibility, View.OnClickListener listener, boolean animate, boolean withSound)
	{
		returningRewardButton.setVisibility(visibility);
		returningRewardButton.setOnClickListener(listener);
		// Any earlier pulse stops, so showing or hiding without animate leaves the button still.
		returningRewardButton.clearAnimation();

		if (animate && (visibility == View.VISIBLE))
		{
			// Grows to 120% around its centre and back, 500 ms each way, until cleared.
			ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			pulse.setDuration(500);
			pulse.setRepeatMode(Animation.REVERSE);
			pulse.setRepeatCount(Animation.INFINITE);
			returningRewardButton.startAnimation(pulse);
		}

		if (withSound)
		{
			playSound(50, "reward_available");
		}
	}

	/**
	 * Shows a hint bubble unless one is already up.
	 */
	private boolean showHint(int textRes, View anchor, long delay, long duration)
	{
		// A bubble already up wins. False tells the caller this hint was not shown.
		if (speechBubble.getVisibility() == View.VISIBLE)
		{
			return false;
		}

		speechBubble.showBubble(textRes, 160, 70, anchor, 0, 0, delay, duration, true, true, R.drawable.speech_bubble_up_right);

		return true;
	}

	public boolean showWelcomeHint(View anchor, long delay, int duration)
	{
		return showHint(R.string.start_playing_hint, anchor, delay, duration);
	}

	public boolean showLoginHint(int delay, int duration)
	{
		return showHint(R.string.please_login_hint, menuButton, delay, duration);
	}

	public boolean showChallengeHint(int delay, int duration)
	{
		return showHint(R.string.ready_for_challenges_hint, menuButton, delay, duration);
	}

	public void showVideoRewardHint()
	{
		showHint(R.string.video_reward_hint, returningRewardButton, 0, 4000);
	}

	/**
	 * 0 keeps the banner area hidden; any other value shows it.
	 */
	public void setBannerState(int state)
	{
		bannerHolder.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * After a purchase: refreshes the coin counter and, unless silent, tells the player.
	 */
	public void updatePurchaseState(boolean silent)
	{
		updateCoins();

		if (!silent)
		{
			showMessageRes(R.string.puzzle_unlocked, 3000L);
		}
	}

	/**
	 * Brings the header counters up to date with the stored coins and booster.
	 */
	public void checkStarRewards()
	{
		updateCoins();
		// Read through the string-based Prefs, so only a stored "true" shows the booster.
		setBoosterActive(Prefs.getInstance(this).getBoolean("hasActiveRewardBooster", false));
	}

	/**
	 * Shows the interstitial AdManager holds ready, if its rules let one load.
	 */
	public void showPendingInterstitial()
	{
		// Nothing is shown when the ad manager was never created.
		if (AdManager.isCreated())
		{
			AdManager.getInstance().showInterstitial(this, null);
		}
	}

	public Bundle getConsentSettings()
	{
		return new Bundle();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Skipped when no content view has bound the counter yet.
		if (coinsLabel != null)
		{
			updateCoins();
		}
	}
}
