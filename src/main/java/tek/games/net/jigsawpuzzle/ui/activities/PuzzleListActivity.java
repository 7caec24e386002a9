/*
 * Shows the main puzzle list and drives everything that pops up over it. Startup runs in stages
 * through delayed posts on uiHandler. onCreate waits 300 ms, then ads start loading and the list
 * data is built on a worker thread. The RecyclerView is wired on the UI thread, and after its
 * first layout the dialogs are created asynchronously and consent is requested. showPendingDialogs
 * then tries a notification dialog, an in-app event or the periodic prompts, and checks the
 * returning reward, interstitial and star rewards. GameStats changes arrive through DataListener
 * and are posted to the adapter, rewarded-video results end in grantRewardCoins, and Prefs holds
 * the counters and timestamps that gate prompts across launches.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ads.AdManager;
import ads.ConsentManager;


import app.util.InAppEventsManager;
import app.util.NotificationScheduler;
import app.util.PermissionHelper;
import app.util.Prefs;
import app.util.PuzzleMeta;
import app.util.SessionManager;
import app.util.Utility;

import base.PuzzleActivity;

import data.GameStats;
import game.PuzzleInfo;
import data.PuzzleItem;
import game.PuzzleSection;

import images.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import puzzle.dialog.MessageDialog;
import puzzle.dialog.PurchaseDialog;
import puzzle.dialog.PuzzleConfigDialog;
import puzzle.dialog.RewardDialog;
import puzzle.dialog.SortDialog;

import puzzlelist.PuzzleItemHolder;
import puzzlelist.PuzzleListAdapter;
import puzzlelist.PuzzleListListener;
import puzzlelist.SectionViewHolder;
import puzzlelist.SortMode;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

/**
 * Implements the adapter's click callbacks, GameStats change notifications and AdManager pending
 * rewards; the adapter receives this instance when it is built, while the last two are registered
 * in initPostDialogs and removed in onDestroy.
 */
public class PuzzleListActivity extends PuzzleActivity implements PuzzleListListener, GameStats.DataListener, AdManager.PendingRewardCallback
{
	/**
	 * Static so that only one watchdog runs across instances of this activity; onDestroy stops and
	 * clears it.
	 */
	private static ANRWatchDog anrWatchDogInstance;

	/**
	 * Package-private because RewardVideoCoinRunnable anchors its coin animation on this view; it
	 * is null until setupRecyclerView runs, so every user of it checks first.
	 */
	RecyclerView puzzleList;
	private CustomLinearLayoutManager layoutManager;
	private PuzzleListAdapter listAdapter;
	/**
	 * GameStats singleton fetched in loadListData on the worker thread; null before that and after
	 * onDestroy, which is why most prompt paths test it.
	 */
	private GameStats puzzleDataStore;
	private SessionManager sessionManager;
	/**
	 * Set in initAdsAndLoad and nulled in onDestroy; several checks below treat a null value as
	 * "ads not available".
	 */
	private AdManager adManager;
	/**
	 * Created with the activity on the main thread, so every post below runs on the UI thread;
	 * onDestroy removes all its pending callbacks, so delayed startup steps and delayed reward
	 * feedback queued here never run after destruction.
	 */
	final Handler uiHandler = new Handler();
	/**
	 * Wall-clock millis of the latest scroll state change, written by the scroll listener and read
	 * by refreshVisibleItems to skip refreshes within 1000 ms of any scroll activity.
	 */
	long lastScrollTime = 0;
	/**
	 * Like the other startup dialogs below, this field is filled only when its ReadyListener fires
	 * in setupDialogs, so it can be null for a short time after startup.
	 */
	private PuzzleConfigDialog puzzleConfigDialog;
	private MessageDialog rateDialog;
	private MessageDialog shareDialog;
	private MessageDialog dailyRewardDialog;
	private PurchaseDialog purchaseDialog;
	private RewardDialog rewardDialog;
	private MessageDialog iosAnnouncementDialog;
	private MessageDialog reconsentDialog;
	/**
	 * Set while a rewarded video for the daily reward is in flight so a second request is ignored;
	 * cleared by awardCoinsForVideo, by the not-watched close path, and by
	 * showReturningRewardOffer.
	 */
	private boolean rewardVideoPending = false;
	private SortDialog sortDialog;
	/**
	 * Created on each delete request and set back to null on dismiss, so it is not part of
	 * allDialogsCreated.
	 */
	private MessageDialog deleteConfirmDialog;

	/**
	 * Sends the named analytics event with a single "action" parameter.
	 */
	private void trackEvent(String eventName, String actionName)
	{
		Bundle bundle = new Bundle();
		bundle.putString("action", actionName);

		Utility.logAnalyticsEvent(getApplicationContext(), eventName, bundle);
	}

	/**
	 * True only once every ReadyListener in setupDialogs has stored its dialog; showPendingDialogs
	 * polls this because the dialogs are built asynchronously. The delete and sort dialogs are
	 * created on demand and are not part of the check.
	 */
	private boolean allDialogsCreated()
	{
		if ((puzzleConfigDialog != null) && (rateDialog != null) && (shareDialog != null) && (dailyRewardDialog != null) && (purchaseDialog != null) && (rewardDialog != null) && (iosAnnouncementDialog != null) && (reconsentDialog != null))
		{
			return true;
		}

		return false;
	}

	/**
	 * Applies the checkbox choice from a reward dialog and stores it as text in Prefs. Allowing
	 * schedules notifications 1500 ms later; refusing records the user property and a refusal
	 * event.
	 */
	private void setNotificationsAllowed(boolean allow)
	{
		// salvo il valore delle preferenze
		Prefs.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(allow));

		// se confermo il permesso allora schedulo le notifiche
		if (allow)
		{
			NotificationScheduler.schedule(PuzzleListActivity.this, 1500);
		}
		else
		{
			Utility.setAnalyticsUserProperty(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(allow));

			Bundle bundle = new Bundle();
			bundle.putBoolean("allowNotifications", allow);
			Utility.logAnalyticsEvent(PuzzleListActivity.this, "own_notification_refused", bundle);
		}
	}

	/**
	 * Rebinds the SectionViewHolders currently on screen one second after the list settles. The
	 * task does nothing unless at least 1000 ms have passed since the last scroll state change and
	 * the list is still idle, and the loop stops as soon as scrolling resumes. Example: the list
	 * goes idle at t=0, so lastScrollTime is 0 and the task runs at about t=1000; if the user
	 * flicks at t=600, lastScrollTime becomes 600, the t=1000 run skips, and the next idle posts a
	 * fresh task.
	 */
	private void refreshVisibleItems()
	{
		if (uiHandler != null)
		{
			uiHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						long now = new Date().getTime();

						// procedo solo se e' passato almeno un secondo dall'ultimo scrolling
						if (now - lastScrollTime >= 1000)
						{
							// controllo che la lista sia ferma
							if ((layoutManager != null) && (puzzleList != null) && (puzzleList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE))
							{
								int firstItemIndex = layoutManager.findFirstVisibleItemPosition();
								int lastItemIndex = layoutManager.findLastVisibleItemPosition();

								for (int itemIdx = firstItemIndex; (itemIdx <= lastItemIndex) && (puzzleList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE); itemIdx++)
								{
									// findViewHolderForAdapterPosition returns null for positions
									// without a bound view; the instanceof test skips those and
									// any non-section rows.
									RecyclerView.ViewHolder holder = puzzleList.findViewHolderForAdapterPosition(itemIdx);

									if (holder instanceof SectionViewHolder)
									{
										SectionViewHolder itemHolder = (SectionViewHolder) holder;

										itemHolder.refreshItem(itemIdx);
									}
								}
							}
						}
					}
					catch (Exception ex)
					{
						Utility.logException(ex);
					}
				}
			}, 1000);
		}
	}

	/**
	 * Used by the startup flow and the returning-reward auto-open so a prompt is not opened over
	 * another one. It covers the eight asynchronously created dialogs plus the delete
	 * confirmation, and a null field counts as not showing.
	 */
	private boolean isAnyDialogShowing()
	{
		boolean anyDialogShowing = false;

		if (puzzleConfigDialog != null)
		{
			if (puzzleConfigDialog.isShowing())
			{
				anyDialogShowing = true;
			}
		}

		// controllo tutti i dialog
		if (deleteConfirmDialog != null)
		{
			if (deleteConfirmDialog.isShowing())
			{
				anyDialogShowing = true;
			}
		}

		// controllo tutti i dialog
		if (rateDialog != null)
		{
			if (rateDialog.isShowing())
			{
				anyDialogShowing = true;
			}
		}

		// controllo tutti i dialog
		if (shareDialog != null)
		{
			if (shareDialog.isShowing())
			{
				anyDialogShowing = true;
			}
		}

		// controllo tutti i dialog
		if (dailyRewardDialog != null)
		{
			if (dailyRewardDialog.isShowing())
			{
				anyDialogShowing = true;
			}
		}

		// controllo tutti i dialog
		if (purchaseDialog != null)
		{
			if (purchaseDialog.isShowing())
			{
				anyDialogShowing = true;
			}
		}

		// controllo tutti i dialog
		if (rewardDialog != null)
		{
			if (rewardDialog.isShowing())
			{
				anyDialogShowing = true;
			}
		}

		// controllo tutti i dialog
		if (iosAnnouncementDialog != null)
		{
			if (iosAnnouncementDialog.isShowing())
			{
				anyDialogShowing = true;
			}
		}

		if (reconsentDialog != null)
		{
			if (reconsentDialog.isShowing())
			{
				anyDialogShowing = true;
			}
		}

		return anyDialogShowing;
	}

	/**
	 * Final step of a rewarded-video attempt, whether the video was watched, failed or never
	 * started. It closes the daily reward dialog and credits coinsWatched through
	 * grantRewardCoins. It logs the outcome with hasError set when no video was watched, then
	 * clears rewardVideoPending so another video may be requested.
	 */
	private void awardCoinsForVideo(int coinsWatched, int videoCoins, int videoExtraStars, boolean videoWatched)
	{
		try
		{
			Utility.logDebug("PuzzleListActivity", "awardCoinsForWatchingRewardVideo");

			if (dailyRewardDialog != null)
			{
				// rimuovo il dialog relativo
				dailyRewardDialog.dismiss();
			}

			// The arguments after the amounts are a 150 ms feedback delay, the animated coin
			// display, and notification scheduling once the animation ends.
			grantRewardCoins(coinsWatched, videoCoins, videoExtraStars, videoWatched, 150, true, true);

			// logging fatto con bundle
			Bundle itemBundle = new Bundle();
			itemBundle.putString("purchase_item_price", String.valueOf(coinsWatched));
			itemBundle.putString("purchase_item_id", "dailyRewardVideo");
			itemBundle.putString("action", "on_reward_Video_watched");
			itemBundle.putBoolean("hasError", !videoWatched);
			Utility.logAnalyticsEvent(getApplicationContext(), "in_app_billing", itemBundle);

			if (!videoWatched)
			{
				trackEvent("rewarded_video_stats", "dailyRVideo_watched_has_error");
			}
			else
			{
				trackEvent("rewarded_video_stats", "dailyRVideo_watched");
			}

			// a questo punto posso rigiocare un altro video
			rewardVideoPending = false;
		}
		catch (Exception ex)
		{
			Utility.logException(ex);
		}

	}

	/**
	 * Runs on the worker thread started by initAdsAndLoad. It fetches the data singletons and the
	 * visible items and builds the adapter; all view work is posted to uiHandler, because views
	 * may only be touched on the UI thread.
	 */
	private void loadListData(final Bundle extras)
	{
		sessionManager = SessionManager.getInstance(this);
		puzzleDataStore = GameStats.getInstance(this);

		boolean completedLast = true;

		// restituisco solo puzzle aperti e da mostrare
		ArrayList<PuzzleItem> listData = puzzleDataStore.getPuzzleItems(true);

		// riproporziono layout in base alle dimensioni dello schermo
		int[] screenSize = Utility.getScreenSize(this);

		// In landscape screenSize[0] becomes the width and screenSize[1] the height; in portrait
		// the two indices are swapped.
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		int screenWidth = isLandscape ? screenSize[0] : screenSize[1];
		int screenHeight = isLandscape ? screenSize[1] : screenSize[0];

		// vedo se mostrare i puzzle completati alla fine
		boolean sortCompletedItemstoEnd = Prefs.getInstance(this).getBoolean("sortItemsByCompletedLast", true);

		// The preference defaults to true when it was never set; showSortDialog writes this key
		// with the user's last choice.
		if (sortCompletedItemstoEnd)
		{
			completedLast = true;
		}
		else
		{
			completedLast = false;
		}

		// creo l'adapter della lista
		listAdapter = new PuzzleListAdapter(listData, completedLast ? SortMode.DEFAULT_COMPLETED_LAST : SortMode.DEFAULT, screenWidth, screenHeight, this, this);

		// The post hands the view setup to the UI thread once the adapter exists; the launch
		// extras travel along for the notification handling at the end of startup.
		uiHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// stampo l'area principale dei dati
				setupRecyclerView(extras);
			}
		}, 50);

		trackEvent("PuzzleListActivity", "buildData");
	}

	/**
	 * Starts the asynchronous creation of the eight startup dialogs. None is usable when this
	 * returns: each is stored in its field only when its ReadyListener fires. This is why the
	 * click handlers check their field for null and showPendingDialogs retries until
	 * allDialogsCreated holds.
	 */
	private void setupDialogs()
	{
		// dialog di configurazione del puzzle
		PuzzleConfigDialog.launch(this, new PuzzleConfigDialog.StartListener()
		{
			@Override
			public void onStart(Intent intent)
			{
				// permetto di avviare la puzzlePlay activity
				Utility.logInfo("PuzzleListActivity", "onConfigurationSelected");

				// The config dialog supplies the intent with the chosen setup; only the target
				// class is set here. startActivityDelayed also finishes every activity of this
				// task affinity after launching.
				intent.setClass(PuzzleListActivity.this, PuzzlePlayActivity.class);
				startActivityDelayed(intent, 300);
			}

			@Override
			public void onCancel()
			{
			}

		}, new PuzzleConfigDialog.ConfigListener()
		{
			@Override
			public void onReady(PuzzleConfigDialog dialog)
			{
				// From here on puzzleConfigDialog is non-null, which both allDialogsCreated and
				// the puzzle click paths rely on.
				puzzleConfigDialog = dialog;
			}
		});

		// dialog di acquisto
		PurchaseDialog.create(this, new PurchaseDialog.PurchaseListener()
		{
			@Override
			public void onPurchaseStarted()
			{
			}

			@Override
			public void onPurchasesRestored(ArrayList<PuzzleItem> puzzlesBought)
			{
				if (purchaseDialog != null)
				{
					// ripulisco il solo dialog e non la struttura dati
					purchaseDialog.dismiss();
				}
			}

			@Override
			public void onRestoreFinished()
			{
				if (purchaseDialog != null)
				{
					// ripulisco il solo dialog e non la struttura dati
					purchaseDialog.dismiss();
				}
			}

			@Override
			public void onPurchaseError(PuzzleItem puzzle, int errorResponse)
			{
				// ripulisco il solo dialog e non la struttura dati
				purchaseDialog.dismiss();
			}

			@Override
			public void onPurchaseCompleted()
			{
				if (purchaseDialog != null)
				{
					updatePurchaseState(false);

					// ripulisco il solo dialog e non la struttura dati
					purchaseDialog.dismiss();
				}
			}
		}, new PurchaseDialog.ReadyListener()
		{
			@Override
			public void onReady(PurchaseDialog dialog)
			{
				purchaseDialog = dialog;
			}
		});

		MessageDialog.create(this, true, new MessageDialog.MessageListener()
		{
			@Override
			public void onDismissed()
			{
				trackEvent("PeriodicalRate", "close");
			}

			@Override
			public void onButtonClicked(String response)
			{
				// Button ids arrive as text. Here "Positive" is handled as close, "Negative" as
				// never asking again, and "Neutral" as rating.
				if (rateDialog != null)
				{
					if (response.equalsIgnoreCase("Positive"))
					{
						// non clicco il pulsante
						trackEvent("PeriodicalRate", "cancel");
					}
					else if (response.equalsIgnoreCase("Negative"))
					{
						trackEvent("PeriodicalRate", "never");

						// Turns off the rate branch of showPeriodicDialogs, which reads
						// askUserToRate with a default of true.
						Prefs.getInstance(PuzzleListActivity.this).putString("askUserToRate", "false");
					}
					else if (response.equalsIgnoreCase("Neutral"))
					{
						trackEvent("PeriodicalRate", "rate");

						// The Play in-app review is tried first; a false result falls back to the
						// app's own rate dialog through appMenu.
						requestInAppReview(new ResultCallback()
						{
							@Override
							public void onResult(Object resultData)
							{
								try
								{
									boolean requestInAppReviewSuccess = (Boolean) resultData;

									if (requestInAppReviewSuccess)
									{
										trackEvent("PeriodicalRate", "rateInApp");

										// On success the rate time is recorded, which stops the
										// rate prompt in showPeriodicDialogs because that prompt
										// needs LastRateTime 0. inAppReviewCounter is set to 10,
										// so the next requestInAppReview, which only runs the flow
										// at counter 0, falls back at once.
										Prefs.getInstance(PuzzleListActivity.this).putString("LastRateTime", String.valueOf(new Date().getTime()));

										Prefs.getInstance(PuzzleListActivity.this).putString("inAppReviewCounter", "10");
									}
									else
									{
										trackEvent("PeriodicalRate", "rateDialog");

										// In questo caso utilizzo il dialog tradizionale
										if (appMenu != null)
										{
											appMenu.showRateDialog(false);
										}
									}

								}
								catch (Exception ex)
								{
									Utility.logException(ex);
								}
							}

						});
					}

					// ripulisco il solo dialog e non la struttura dati
					rateDialog.dismiss();
				}
			}
		}, new MessageDialog.ReadyListener()
		{
			@Override
			public void onReady(MessageDialog dialog)
			{
				rateDialog = dialog;

				rateDialog.setContent(R.string.enjoying_game, R.drawable.ic_grade_white_48dp, R.string.please_rate_us_message, R.string.close, R.drawable.ic_clear_white_48dp, R.string.never, R.drawable.ic_do_not_disturb_white_48dp, R.string.rate, R.drawable.ic_grade_gold_48dp);

				// Both the rate and the close buttons are highlighted; the never button is left
				// plain.
				rateDialog.highlightNeutralButton();
				rateDialog.highlightPositiveButton();
				rateDialog.setCanceledOnTouchOutside(false);
			}
		});

		MessageDialog.create(this, true, new MessageDialog.MessageListener()
		{
			@Override
			public void onDismissed()
			{
			}

			@Override
			public void onButtonClicked(String response)
			{
				if (shareDialog != null)
				{
					if (response.equalsIgnoreCase("Positive"))
					{
					}
					else if (response.equalsIgnoreCase("Negative"))
					{
						// Stops the share branch of showPeriodicDialogs, which reads
						// askUserToShare with a default of true.
						Prefs.getInstance(PuzzleListActivity.this).putString("askUserToShare", "false");
					}
					else if (response.equalsIgnoreCase("Neutral"))
					{
						if (appMenu != null)
						{
							appMenu.shareApp();
						}
					}

					// ripulisco il solo dialog e non la struttura dati
					shareDialog.dismiss();
				}
			}
		}, new MessageDialog.ReadyListener()
		{
			@Override
			public void onReady(MessageDialog dialog)
			{
				shareDialog = dialog;

				shareDialog.setContent(R.string.share_us, R.drawable.ic_share_white_48dp, R.string.please_share_us_message, R.string.close, R.drawable.ic_clear_white_48dp, R.string.never, R.drawable.ic_do_not_disturb_white_48dp, R.string.share, R.drawable.ic_share_gold_48dp);

				shareDialog.highlightNeutralButton();
				shareDialog.highlightPositiveButton();
				shareDialog.setCanceledOnTouchOutside(false);
			}
		});

		MessageDialog.create(this, true, new MessageDialog.MessageListener()
		{
			@Override
			public void onDismissed()
			{
				// nascondo il pulsante del reward
				setReturningRewardButton(View.GONE, null, false, false);

			}

			@Override
			public void onButtonClicked(String response)
			{
				if (dailyRewardDialog != null)
				{
					Bundle itemBundle = new Bundle();

					// Neutral collects the plain reward, Negative declines, and Positive asks for
					// a video worth 100 coins. The dialog stays open for Positive and is closed or
					// reconfigured by the video callbacks or by awardCoinsForVideo.
					if (response.equalsIgnoreCase("Neutral"))
					{
						itemBundle.putBoolean("collect_returning_reward", true);
						dailyRewardDialog.dismiss();

						// Collect without a video: 50 coins after 100 ms, shown as a message
						// rather than an animation, with notifications scheduled.
						grantRewardCoins(50, 0, 0, true, 100, false, true);
					}
					else if (response.equalsIgnoreCase("Negative"))
					{
						itemBundle.putBoolean("cancel_returning_reward", true);
						dailyRewardDialog.dismiss();
					}
					else if (response.equalsIgnoreCase("Positive"))
					{
						// Example: with no video ready, playRewardVideo grants the 100 coins at
						// once through awardCoinsForVideo, and the grant is logged with hasError
						// true.
						itemBundle.putBoolean("collect_returning_reward_video", true);

						// richiedo la visualizzazione del video
						playRewardVideo(100);
					}

					// One analytics event per click; only the flag for the pressed button is set
					// in the bundle.
					Utility.logAnalyticsEvent(PuzzleListActivity.this, "returning_reward", itemBundle);
				}
			}
		}, new MessageDialog.ReadyListener()
		{
			@Override
			public void onReady(MessageDialog dialog)
			{
				dailyRewardDialog = dialog;

				dailyRewardDialog.setContent(R.string.daily_reward, R.drawable.ic_reward_with_star_white_48dp, R.string.daily_reward_message, R.string.collect_more_reward, R.drawable.ic_ad_play_white_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.collect_reward, R.drawable.ic_puzzle_gold_coin_48dp);
			}
		});

		RewardDialog.create(this, true, new RewardDialog.ReadyListener()
		{
			@Override
			public void onReady(RewardDialog dialog)
			{
				rewardDialog = dialog;
				rewardDialog.setCanceledOnTouchOutside(false);
			}
		});

		MessageDialog.create(this, true, new MessageDialog.MessageListener()
		{
			@Override
			public void onDismissed()
			{
			}

			@Override
			public void onButtonClicked(String response)
			{
				if (iosAnnouncementDialog != null)
				{
					if (response.equalsIgnoreCase("Positive"))
					{
					}
					else if (response.equalsIgnoreCase("Negative"))
					{
					}
					else if (response.equalsIgnoreCase("Neutral"))
					{
						if (appMenu != null)
						{
							// registro nelle preferenze l'avvenuto show del dialog
							// cosi' da non riproporlo piu'
							Prefs.getInstance(PuzzleListActivity.this).putString("seenIosAnnouncementCount", "100");

							appMenu.shareApp();
						}
					}

					// ripulisco il solo dialog e non la struttura dati
					iosAnnouncementDialog.dismiss();
				}
			}
		}, new MessageDialog.ReadyListener()
		{
			@Override
			public void onReady(MessageDialog dialog)
			{
				iosAnnouncementDialog = dialog;

				// Passing -1 for the third button's text and icon leaves this dialog with two
				// buttons, close and share.
				iosAnnouncementDialog.setContent(R.string.ios_version, R.drawable.ic_apple_logo_48dp, R.string.please_share_ios_version_message, R.string.close, R.drawable.ic_clear_white_48dp, -1, -1, R.string.share, R.drawable.ic_share_gold_48dp);

				iosAnnouncementDialog.highlightNeutralButton();
				iosAnnouncementDialog.highlightPositiveButton();
				iosAnnouncementDialog.setCanceledOnTouchOutside(false);
			}
		});

		MessageDialog.create(this, true, new MessageDialog.MessageListener()
		{
			@Override
			public void onDismissed()
			{
			}

			@Override
			public void onButtonClicked(String response)
			{
				if (reconsentDialog != null)
				{
					if (response.equalsIgnoreCase("Positive"))
					{
						trackEvent("cmp_consent_amendment", "positive");

						// rinnovo il consenso
						ConsentManager.getInstance(PuzzleListActivity.this).renewConsent(PuzzleListActivity.this, getConsentSettings());

						// registro nelle preferenze l'avvenuto show del dialog
						// cosi' da non riproporlo piu'
						Prefs.getInstance(PuzzleListActivity.this).putString("reconsentingDialogHintCount", "100");
					}
					else if (response.equalsIgnoreCase("Negative"))
					{
						trackEvent("cmp_consent_amendment", "negative");

						// Read after showReconsentDialog has already incremented the count for
						// this showing. The first and second refusals see 1 and 2 and change
						// nothing; the third sees 3 and pins the counter at 100.
						int reconsentCount = Prefs.getInstance(PuzzleListActivity.this).getInt("reconsentingDialogHintCount", 0);

						if (reconsentCount > 2)
						{
							// se superata la soglia imposto il counter direttamente sul valore 100
							Prefs.getInstance(PuzzleListActivity.this).putString("reconsentingDialogHintCount", "100");
						}

					}

					// ripulisco il solo dialog e non la struttura dati
					reconsentDialog.dismiss();
				}
			}
		}, new MessageDialog.ReadyListener()
		{
			@Override
			public void onReady(MessageDialog dialog)
			{
				reconsentDialog = dialog;

				// Only the first-time wording is set here; showReconsentDialog replaces title,
				// body, icon and buttons each time it shows the dialog.
				reconsentDialog.setContent(R.string.reconsent_dialog_title_1, R.drawable.ic_info_outline_white_48dp, R.string.reconsent_dialog_body_1, R.string.reconsent_dialog_positive_button1, R.drawable.ic_check_gold_48dp, R.string.no_thanks, R.drawable.ic_clear_white_48dp, -1, -1);

				reconsentDialog.setCanceledOnTouchOutside(false);
			}
		});

	}

	/**
	 * Wires the list on the UI thread. The global-layout listener removes itself on its first
	 * call, so setListState and delayedSetup run exactly once, after the list has real sizes.
	 */
	private void setupRecyclerView(final Bundle extras)
	{
		try
		{
			// configuro layout per recycler view
			layoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

			puzzleList = findViewById(R.id.puzzleLists);
			puzzleList.setLayoutManager(layoutManager);

			puzzleList.setHasFixedSize(true);

			if (!Utility.isInLowMemoryState())
			{
				// Keeps a cached view for every row, so scrolling back does not rebind; this is
				// skipped in a low-memory state to avoid holding that many views.
				puzzleList.setItemViewCacheSize(listAdapter.getItemCount());
			}

			puzzleList.setAdapter(listAdapter);

			puzzleList.addOnScrollListener(new RecyclerView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState)
				{
					super.onScrollStateChanged(recyclerView, newState);

					// Every state change, including the return to idle, stamps lastScrollTime;
					// refreshVisibleItems measures its one-second quiet period from here.
					lastScrollTime = new Date().getTime();

					if (newState == RecyclerView.SCROLL_STATE_IDLE)
					{
						// Position 0 fully visible means the list is at its top; the base class is
						// told which of the two cases applies each time scrolling stops.
						if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
						{
							PuzzleListActivity.super.onListScrolledToTop();
						}
						else
						{
							PuzzleListActivity.super.onListScrolledAway();
						}

						refreshVisibleItems();
					}
				}
			});

			puzzleList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					puzzleList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					setListState(0);

					// posticipo START delle varie istanze
					delayedSetup(extras);

				}
			});

		}
		catch (Exception ex)
		{
			Utility.logException(ex);
		}
	}

	/**
	 * Frees the image memory cache before each navigation away and on destroy.
	 */
	private void prepareForNavigation()
	{
		// ripulisco la cache delle immagini
		ImageLoader.getInstance(PuzzleListActivity.this).clearMemory();
	}

	/**
	 * Third startup stage, run 50 ms after the first layout. Data and pending-reward listeners are
	 * registered here, once the adapter exists. The consent request ends by posting
	 * SectionInitRetryRunnable, which starts showPendingDialogs at attempt 0 whatever the consent
	 * result.
	 */
	private void initPostDialogs(final Bundle extras)
	{
		setupDialogs();

		if (puzzleDataStore != null)
		{
			puzzleDataStore.addDataListener(this);
		}

		if (adManager != null)
		{
			adManager.setPendingRewardListener(this);
		}

		// richiedo il consenso e al termine mostro eventuali dialog in attesa
		ConsentManager.getInstance(PuzzleListActivity.this).requestConsent(this, false, getConsentSettings(), new ConsentManager.ConsentListener()
		{
			@Override
			public void onConsentReady(boolean consentResult)
			{
				uiHandler.post(new SectionInitRetryRunnable(PuzzleListActivity.this, extras));
			}
		});

	}

	/**
	 * Package-private so SectionInitRetryRunnable can start it. With all dialogs ready it tries a
	 * notification, then an in-app event, then the periodic prompts, each only if the previous
	 * showed nothing, and always checks the returning reward. 250 ms later it shows a pending
	 * interstitial if the screen is clear. Otherwise it retries every 500 ms: attempts run with
	 * listenerCount 0 to 6, so after seven tries, about 3000 ms of waiting, it gives up without a
	 * log.
	 */
	final void showPendingDialogs(final Bundle extras, final int listenerCount)
	{

		try
		{
			if (uiHandler != null)
			{
				// This early return also skips the retries, so a visible dialog ends the whole
				// pending sequence for this start.
				if (isAnyDialogShowing())
				{
					return;
				}

				// controllo di avere creato tutti i dialog
				// in tal caso posso mostrare i dialog PENDING
				if (allDialogsCreated())
				{
					Utility.logInfo("PuzzleListActivity", "allAsyncDialogsFinishedInflating = true " + listenerCount);

					// Besides the dialogs, puzzleDataStore must be loaded before any pending
					// prompt is handled.
					if ((puzzleDataStore != null) && (puzzleConfigDialog != null) && (purchaseDialog != null) && (rewardDialog != null))
					{
						if (!handleNotificationIntent(extras))
						{
							if (!handleInAppEvent())
							{
								// The periodic prompts are skipped while the config or purchase
								// dialog is open.
								if (!puzzleConfigDialog.isShowing())
								{
									if (!purchaseDialog.isShowing())
									{
										showPeriodicDialogs();
									}
								}
							}
						}

						checkReturningReward();
					}

					uiHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// controllo che non ci siano altri dialog mostrati
								if (!isAnyDialogShowing())
								{
									if (adManager != null)
									{
										if (!adManager.isInterstitialShowing())
										{
											showPendingInterstitial();
										}
									}
								}

								// Star rewards are checked even when a dialog is visible; only the
								// interstitial waits for a clear screen.
								checkStarRewards();
							}
							catch (Exception ex)
							{
								Utility.logException(ex);
							}
						}
					}, 250);

				}
				else
				{
					// listenerCount counts attempts; the last retry is posted from attempt 5.
					if (listenerCount < 6)
					{
						// tento la riesecuzione
						Utility.logInfo("PuzzleListActivity", "allAsyncDialogsFinishedInflating = false -> wait & retry " + listenerCount);

						uiHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								showPendingDialogs(extras, listenerCount + 1);
							}
						}, 500);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Utility.logException(ex);
		}
	}

	/**
	 * Credits coinsWatched to GameStats immediately and posts only the on-screen feedback after
	 * delayBeforeGranting ms. The balance is therefore updated even if the activity is destroyed
	 * and the post is removed. videoCoins and videoExtraStars are not added here; they only reach
	 * RewardVideoCoinRunnable for display. Nothing happens when either singleton is missing or
	 * coinsWatched is zero or negative.
	 */
	private void grantRewardCoins(int coinsWatched, int videoCoins, int videoExtraStars, boolean videoWatched, int delayBeforeGranting, boolean withAnim, boolean scheduleNotifications)
	{
		try
		{
			// controllo se ho requisiti minimi dati da AdManager e GameStats
			if (AdManager.isCreated() && GameStats.isInitialized())
			{
				if (coinsWatched > 0)
				{
					GameStats gs = GameStats.getInstance();

					gs.addCoins(coinsWatched);

					uiHandler.postDelayed(new RewardVideoCoinRunnable(this, coinsWatched, videoCoins, videoWatched, withAnim, videoExtraStars, scheduleNotifications), delayBeforeGranting);
				}
			}
		}
		catch (Exception ex)
		{
			Utility.logException(ex);
		}
	}

	/**
	 * After delay ms it plays the booster sound, runs the booster animation anchored on the list
	 * and marks the booster active; it needs the ad manager, data store and list to exist.
	 */
	private void showBoosterReceived(int delay)
	{
		try
		{
			if ((adManager != null) && (puzzleDataStore != null))
			{
				if (puzzleList != null)
				{
					uiHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							playSound(50, "booster_received");

							animateBoosterReward(puzzleList, 6, 700);

							setBoosterActive(true);
						}
					}, delay);
				}
			}
		}
		catch (Exception ex)
		{
			// tracciamento dell'eccezione
			Utility.logException(ex);
		}
	}

	/**
	 * Fallback for extras sent as text: Bundle.getInt returns 0 when the stored value is a String,
	 * so callers retry through here. Example: rewardCoins stored as "25" gives 0 from getInt, then
	 * 25 from this method; "abc", an empty value or a missing key returns defaultValue.
	 */
	private int getIntFromBundle(Bundle extras, String stringName, int defaultValue)
	{
		try
		{
			String tmpStr = extras.getString(stringName, "");

			if ((tmpStr != "") && (tmpStr.length() > 0))
			{
				return Integer.parseInt(tmpStr);
			}
		}
		catch (NumberFormatException nfe)
		{
			// nothing to do, return defaultValue
		}

		return defaultValue;
	}

	/**
	 * Special puzzles are those with an image source. The two crop sources open the crop screen
	 * and charge the puzzle price, the old daily puzzles source opens that list, and any other
	 * value does nothing.
	 */
	private void handleSpecialPuzzle(PuzzleItem puzzle)
	{
		String imageSource = puzzle.getImageSource();
		int coinConsume = puzzle.getPrice();

		if (imageSource.equalsIgnoreCase("cameraCrop") || imageSource.equalsIgnoreCase("galleryCrop"))
		{
			openCropImage(imageSource, coinConsume);
		}
		else if (imageSource.equalsIgnoreCase("oldDailyPuzzles"))
		{
			openDailyPuzzles();
		}

	}

	/**
	 * Second startup stage. It starts loading a rewarded video and an interstitial before the
	 * prompts run, then builds the list data off the UI thread; exceptions in either part are only
	 * logged.
	 */
	private void initAdsAndLoad(final Bundle extras)
	{
		try
		{
			setBannerState(0);

			adManager = AdManager.init(this);

			adManager.loadRewardedVideo(this, null);

			adManager.loadInterstitial(this, null);

			// caricamento asincrono dei dati della lista
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						loadListData(extras);
					}
					catch (Exception ex)
					{
						Utility.logException(ex);
					}
				}
			}).start();
		}
		catch (Exception ex)
		{
			Utility.logException(ex);
		}
	}

	/**
	 * Decides whether the returning reward is due and shows its button. The offer is due when
	 * offerDailyReward is on, none is already active, and the app has been opened more than 2
	 * times. On top of that, either no offer was ever made or more than the configured interval
	 * has passed since the last one. When nothing is due and nothing is active, it hides the
	 * button and returns, skipping the video hint and the analytics event below.
	 */
	private void checkReturningReward()
	{
		try
		{
			int appUsageCounter = Prefs.getInstance(PuzzleListActivity.this).getInt("appUsageCounter", 0);
			long lastReturningRewardOfferTime = Prefs.getInstance(PuzzleListActivity.this).getLong("LastReturningRewardOfferTime", 0);
			long lastReturningRewardOfferTimeAlt = Prefs.getInstance(PuzzleListActivity.this).getLong("LastReturningRewardOfferTimeAlt", 0);
			boolean offerDailyReward = Prefs.getInstance(PuzzleListActivity.this).getBoolean("offerDailyReward", true);
			boolean hasActiveReturningReward = Prefs.getInstance(PuzzleListActivity.this).getBoolean("hasActiveReturningReward", false);

			// procedo con inizializzarla se nulla
			if (lastReturningRewardOfferTimeAlt == 0)
			{
				// Seeds the wall-clock copy for later runs; the local value read above stays 0 for
				// this run.
				Prefs.getInstance(PuzzleListActivity.this).putString("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));
			}

			boolean canShowReturningReward = false;

			// controllo se e' arrivato il momento di offrire il returning reward
			if (offerDailyReward && !hasActiveReturningReward && (appUsageCounter > 2))
			{
				if (lastReturningRewardOfferTime == 0)
				{
					canShowReturningReward = true;
				}
				else
				{
					// LastReturningRewardOfferTime holds SystemClock.elapsedRealtime, stored by
					// showReturningRewardOffer. When the wall-clock copy is missing as well, the
					// current time since boot stands in as the delta.
					long offerTimeDelta = SystemClock.elapsedRealtime() - lastReturningRewardOfferTime;

					// dopo un riavvio del terminale la differenza puo' risultare negativa
					if (offerTimeDelta <= 0)
					{
						if (lastReturningRewardOfferTimeAlt > 0)
						{
							offerTimeDelta = new Date().getTime() - lastReturningRewardOfferTimeAlt;
						}
						else
						{
							offerTimeDelta = SystemClock.elapsedRealtime();
						}
					}

					// converto l'intervallo da ore a millisecondi
					// Example: a 24 h interval gives 24 * 3600 * 1000 = 86,400,000 ms.
					long oraDeltaMillis = PuzzleMeta.getRewardIntervalHours(PuzzleListActivity.this) * 3600 * 1000L;

					if (offerTimeDelta > oraDeltaMillis)
					{
						canShowReturningReward = true;
					}
				}
			}

			// An active reward from an earlier run keeps the button visible even when no new offer
			// is due.
			if (!canShowReturningReward && !hasActiveReturningReward)
			{
				setReturningRewardButton(View.GONE, null, true, false);
				return;
			}
			else
			{
				// segnalo la presenza di un reward attivo
				Prefs.getInstance(PuzzleListActivity.this).putString("hasActiveReturningReward", String.valueOf(true));

				// The start sound is requested only when the reward becomes active on this run; a
				// reward carried over from an earlier run shows the button silently.
				boolean shouldPlayStartsSound = !hasActiveReturningReward;

				setReturningRewardButton(View.VISIBLE, new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// nascondo il pulsante del reward
						setReturningRewardButton(View.GONE, null, true, false);

						showReturningRewardOffer(false);
					}
				}, true, shouldPlayStartsSound);

				// A reward left active from an earlier run opens on its own once it is far enough
				// overdue, no dialog is showing and a video is ready.
				if (!shouldPlayStartsSound)
				{
					long elapsedTime = SystemClock.elapsedRealtime() - lastReturningRewardOfferTime;

					// dopo un riavvio del terminale la differenza puo' risultare negativa
					if (elapsedTime <= 0)
					{
						if (lastReturningRewardOfferTimeAlt > 0)
						{
							elapsedTime = new Date().getTime() - lastReturningRewardOfferTimeAlt;
						}
						else
						{
							elapsedTime = SystemClock.elapsedRealtime();
						}
					}

					// The multiplier is 10800 seconds, three hours per configured interval hour.
					// Example: a 24 h interval gives 24 * 10800 * 1000 = 259,200,000 ms, so an
					// active reward opens on its own only 72 h after its last offer.
					long minimumTimeForStartRewardMillis = PuzzleMeta.getRewardIntervalHours(PuzzleListActivity.this) * 10800 * 1000L;

					if (elapsedTime > minimumTimeForStartRewardMillis)
					{
						if (!isAnyDialogShowing())
						{
							if (adManager.isRewardedReady())
							{
								uiHandler.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											// nascondo il pulsante del reward
											setReturningRewardButton(View.GONE, null, false, false);

											showReturningRewardOffer(false);
										}
										catch (Exception ex)
										{
											Utility.logException(ex);
										}
									}

								}, 1250);
							}
						}
					}
				}
			}

			// Three seconds later a hint about the rewarded video appears if one is ready, whether
			// or not the offer was opened.
			uiHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// controllo di avere un video pronto per la visualizzazione
						if (adManager != null)
						{
							if (adManager.isRewardedReady())
							{
								showVideoRewardHint();
							}
						}

					}
					catch (Exception ex)
					{
						// tracciamento dell'eccezione
						Utility.logException(ex);
					}
				}

			}, 3000);

			// Logged whenever the button is shown, both for a new offer and for one carried over.
			Bundle itemBundle = new Bundle();
			itemBundle.putBoolean("offer_returning_reward", true);
			Utility.logAnalyticsEvent(PuzzleListActivity.this, "returning_reward", itemBundle);
		}
		catch (Exception ex)
		{
			Utility.logException(ex);
		}

	}

	/**
	 * Puts a 50 ms gap between the first-layout callback and dialog creation.
	 */
	private void delayedSetup(final Bundle extras)
	{

		if (uiHandler != null)
		{
			uiHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					initPostDialogs(extras);

				}
			}, 50);
		}

	}

	/**
	 * Returns true only if a notification led to a dialog or a pack opening. The bundle is the
	 * launch intent's extras.
	 */
	private boolean handleNotificationIntent(Bundle extras)
	{
		String notificationType = "";

		if (extras != null)
		{
			try
			{
				// vedo se provengo da notifica
				if ((rewardDialog != null) && (extras.get("notificationSource") != null))
				{
					// Missing extras become "" or 0 through the defaults; a 0 triggers the string
					// fallback below.
					String notificationSource = extras.getString("notificationSource", "");
					int notificationId = extras.getInt("notificationId", 0);
					String pushMessageTitle = extras.getString("userMsgTitle", "");
					String pushMessageBody = extras.getString("userMsgBody", "");
					int rewardBooster = extras.getInt("rewardBooster", 0);
					int rewardCoins = extras.getInt("rewardCoins", 0);
					int rewardStars = extras.getInt("rewardStars", 0);
					String puzzlePackUUID = extras.getString("puzzlePackUUID", "");

					if (notificationId == 0)
					{
						// tento di recuperarlo da una stringa
						notificationId = getIntFromBundle(extras, "notificationId", 0);
					}

					if (rewardBooster == 0)
					{
						// tento di recuperarlo da una stringa
						rewardBooster = getIntFromBundle(extras, "rewardBooster", 0);
					}

					if (rewardCoins == 0)
					{
						// tento di recuperarlo da una stringa
						rewardCoins = getIntFromBundle(extras, "rewardCoins", 0);
					}

					if (rewardStars == 0)
					{
						// tento di recuperarlo da una stringa
						rewardStars = getIntFromBundle(extras, "rewardStars", 0);
					}

					boolean notificationShowed;

					// Each known id selects a type name for the analytics event and a dialog
					// helper. The helpers report whether they actually showed something, and that
					// becomes the result. An unknown id is logged with unexpected_id and leaves
					// notificationType empty, so the second event is skipped.
					switch (notificationId)
					{
					// notifica relativa ad un nuovo PuzzlePack
					case 129846:
					{
						notificationShowed = false;

						// The pack opens only if GameStats knows its UUID; otherwise the result
						// stays false and the other startup prompts may run.
						if ((puzzlePackUUID != null) && (puzzlePackUUID.length() > 0) && GameStats.isInitialized())
						{
							PuzzleItem puzzleItem = GameStats.getInstance().findPuzzleItem(puzzlePackUUID);

							if (puzzleItem != null)
							{
								openPuzzleCategory(puzzleItem, "");

								notificationShowed = true;
							}
						}

						notificationType = "NEW_PUZZLE_PACK";

						break;
					}

					case 238420:
						notificationType = "REMOTE_REWARD";
						// Stars are passed along but only coins are granted by this helper.
						notificationShowed = showRemoteRewardDialog(notificationSource, rewardCoins, rewardStars);

						break;

					case 345173:
						notificationType = "BOOSTER_REWARD";
						notificationShowed = showBoosterRewardDialog(notificationSource, rewardBooster);

						break;

					case 424417:
						notificationType = "MESSAGE_TO_USER";
						notificationShowed = showMessageDialog(pushMessageTitle, pushMessageBody);

						break;

					case 436284:
						notificationType = "STAGE_1_REWARD";
						notificationShowed = showStage1RewardDialog(notificationSource, rewardCoins, rewardStars);

						break;

					case 627495:
						notificationType = "STAGE_2_REWARD";
						notificationShowed = showStage2RewardDialog(notificationSource, rewardBooster, rewardCoins, rewardStars);

						break;

					default:
					{
						Bundle notificationBundle = new Bundle();
						notificationBundle.putInt("unexpected_id", notificationId);
						notificationBundle.putString("notificationSource", notificationSource);

						Utility.logAnalyticsEvent(this, "own_notification_open", notificationBundle);

						notificationShowed = false;

						break;
					}
					}

					if (notificationType.length() > 0)
					{
						Bundle itemBundle = new Bundle();
						itemBundle.putInt("rewardCoins", rewardCoins);
						itemBundle.putInt("rewardStars", rewardStars);
						itemBundle.putInt("rewardBooster", rewardBooster);
						itemBundle.putBoolean("dialogShown", notificationShowed);
						itemBundle.putString("notificationSource", notificationSource);
						itemBundle.putString("newPuzzlePackUUID", puzzlePackUUID);
						itemBundle.putString("notificationType", notificationType);

						Utility.logAnalyticsEvent(this, "own_notification_open", itemBundle);
					}

					// A false result lets showPendingDialogs move on to in-app events and the
					// periodic prompts.
					return notificationShowed;
				}
			}
			catch (Exception ex)
			{
				// tracciamento dell'eccezione
				Utility.logException(ex);
			}
		}

		return false;
	}

	/**
	 * True when GameStats was last updated more than 43,200,000 ms (12 * 3600 * 1000) away from
	 * now in either direction. Math.abs makes a clock moved backwards trigger it too. Example: an
	 * update 13 h ago gives 46,800,000 ms, so onResume reloads.
	 */
	private boolean isListRefreshNeeded()
	{
		boolean needsRefresh = false;

		try
		{
			if (GameStats.isInitialized())
			{
				long lastListUpdateTime = GameStats.getInstance().getLastUpdateTime();
				long deltaMillis = Math.abs(new Date().getTime() - lastListUpdateTime);

				if (deltaMillis > 43200000L)
				{
					Utility.logInfo("PuzzleListActivity", "puzzleListNeedsRefreshing");

					// sono passate 12 ore
					needsRefresh = true;
				}
			}
		}
		catch (Exception ex)
		{
			// tracciamento dell'eccezione
			Utility.logException(ex);
		}

		return needsRefresh;
	}

	/**
	 * Shows a rewarded video worth videoCoins for the daily reward, and rewardVideoPending blocks
	 * re-entry until the attempt resolves. If anything needed is missing or no video is ready,
	 * awardCoinsForVideo grants the coins straight away with videoWatched false.
	 */
	private void playRewardVideo(int videoCoins)
	{
		try
		{
			if (rewardVideoPending)
			{
				Utility.logDebug("PuzzleListActivity", "ignoring rewardVideoRequested, already doing it!");
				return;
			}

			rewardVideoPending = true;

			Utility.logDebug("PuzzleListActivity", "rewardVideoRequested");

			if ((puzzleList != null) && (adManager != null) && (puzzleDataStore != null) && (videoCoins > 0) && adManager.isRewardedReady())
			{
				// COIN_REWARD tags the callbacks; the same tag routes a reward delivered later
				// through onPendingReward.
				adManager.showRewardedVideo(this, "COIN_REWARD", null, videoCoins, 0, 0, new AdManager.RewardVideoCallback()
				{
					@Override
					public void onRewardWatched(String rewardSource, Intent intentData, int coins, int bonus_coins, int tokens)
					{
						Utility.logInfo("PuzzleListActivity", "onRewardedVideoWatched");

						if (dailyRewardDialog != null)
						{
							// rimuovo il dialog relativo
							dailyRewardDialog.dismiss();
						}
					}

					@Override
					public void onRewardClosed(String rewardSource, Intent intentData, int coins, int bonus_coins, int tokens, boolean watched)
					{
						Utility.logInfo("PuzzleListActivity", "onRewardedVideoClosed");

						// Callbacks for any other source are ignored, which leaves
						// rewardVideoPending set until showReturningRewardOffer clears it.
						if (rewardSource != null)
						{
							if (rewardSource.equalsIgnoreCase("COIN_REWARD"))
							{
								// The coin amounts come from the callback, not from videoCoins, so
								// AdManager decides what is credited.
								if (watched)
								{
									Utility.logDebug("PuzzleListActivity", "playRewardVideo -> onWatched");

									awardCoinsForVideo(coins, bonus_coins, tokens, true);
								}
								else
								{
									Utility.logDebug("PuzzleListActivity", "playRewardVideo -> onClosed");

									// riconfiguro il dialog senza video
									if (dailyRewardDialog != null)
									{
										// Reverts the open daily reward dialog to its no-video
										// layout with the 50-coin collect, then starts loading a
										// new video for the next attempt.
										dailyRewardDialog.useDefaultLayout();
										dailyRewardDialog.refreshButtons();
										dailyRewardDialog.hideVideoIcon();
										dailyRewardDialog.animateNeutralButton();
										dailyRewardDialog.animatePositiveButton();

										// The first replace wraps the XX marker in a font tag and
										// the last puts the amount inside it. Example: "Get XX
										// coins\nnow" becomes "Get <font color=#fad100>50</font>
										// coins<br />now".
										String msgText = getResources().getString(R.string.daily_reward_message_no_video).replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />").replace("XX", String.valueOf(50));

										dailyRewardDialog.setHtmlMessage(msgText);
									}

									if (AdManager.isCreated())
									{
										AdManager adMan = AdManager.getInstance();
										adMan.loadRewardedVideo(PuzzleListActivity.this, null);
									}

									// a questo punto posso rigiocare un altro video
									rewardVideoPending = false;
								}
							}

						}

					}

					@Override
					public void onRewardFailed(String rewardSource, Intent intentData, int coins, int bonus_coins, int tokens, Exception ex)
					{
						Utility.logInfo("PuzzleListActivity", "onRewardedVideoError");

						if (rewardSource != null)
						{
							if (rewardSource.equalsIgnoreCase("COIN_REWARD"))
							{
								Utility.logDebug("PuzzleListActivity", "playRewardVideo -> onError");

								// assegno comunque coin anche in caso di problemi con il video
								awardCoinsForVideo(coins, 0, 0, false);
							}
						}
					}
				});
			}
			else
			{
				Utility.logDebug("PuzzleListActivity", "playRewardVideo -> not ready");

				// Same grant as a failed video: videoCoins credited, no bonus or stars, logged
				// with hasError.
				awardCoinsForVideo(videoCoins, 0, 0, false);
			}
		}
		catch (Exception ex)
		{
			Utility.logException(ex);
		}
	}

	private void openDailyPuzzles()
	{
		// creo intent per action
		final Intent activityIntent = new Intent(this, DailyPuzzlesActivity.class);

		prepareForNavigation();
		startActivity(activityIntent);
		overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);

	}

	/**
	 * Consumes one pending in-app event. A puzzlePack event opens the pack after applying its
	 * disabled override. A singlePuzzle event builds a PuzzleItem from the UUID alone and opens
	 * its config dialog. The event is cleared whenever the manager exists, even when nothing was
	 * shown, so each event is handled only once.
	 */
	private boolean handleInAppEvent()
	{
		boolean result = false;

		try
		{
			InAppEventsManager eventManager = InAppEventsManager.getInstance();

			if (eventManager != null)
			{
				InAppEventsManager.EventType eventType = eventManager.getEventType();

				if (eventType == InAppEventsManager.EventType.puzzlePack)
				{
					String packUUID = eventManager.getItemUUID();

					if (packUUID != null)
					{
						result = false;

						if (GameStats.isInitialized())
						{
							PuzzleItem puzzlePack = GameStats.getInstance().findPuzzleItem(packUUID);

							if (puzzlePack != null)
							{
								result = true;

								// -1 is the default when the event carries no value, so the pack
								// is left as stored.
								int newDisabled = eventManager.getDisabled(-1);

								if (newDisabled != -1)
								{
									puzzlePack.setDisabled(newDisabled);

									if (newDisabled == 0)
									{
										// Re-enabling a pack also clears its consumed flag and
										// persists the change; other disabled values are applied
										// to this object without a save.
										puzzlePack.setConsumed(false);

										// salvo l'informazione del pacchetto modificato
										GameStats.getInstance().updatePuzzleItem(puzzlePack);
									}
								}

								Bundle itemBundle = new Bundle();
								itemBundle.putString("eventName", eventManager.getEventName());
								Utility.logAnalyticsEvent(this, "InAppEventsManager", itemBundle);

								// mostro l'intero pack
								openPuzzleCategory(puzzlePack, "");
							}
						}
					}
				}
				else if (eventManager.getEventType() == InAppEventsManager.EventType.singlePuzzle)
				{
					String puzzleUUID = eventManager.getItemUUID();

					if (puzzleUUID != null)
					{
						PuzzleInfo puzzleInfo = new PuzzleInfo(puzzleUUID, 0, 0, "", 0, false, 0, 0);

						// recupero il puzzle direttamente in formato PuzzleItem
						PuzzleItem mPuzzleItem = PuzzleItem.fromInfo(puzzleInfo, this);

						// true is returned once the item resolves, even if showPuzzleDialog then
						// shows nothing because the puzzle is locked or a reconsent dialog comes
						// first.
						if (mPuzzleItem != null)
						{
							result = true;

							Bundle itemBundle = new Bundle();
							itemBundle.putString("eventName", eventManager.getEventName());
							Utility.logAnalyticsEvent(this, "InAppEventsManager", itemBundle);

							showPuzzleDialog(mPuzzleItem);
						}
					}
				}

				// ripulisco informazioni in-app event
				InAppEventsManager.clear();
			}

		}
		catch (Exception ex)
		{
			Utility.logException(ex);
		}

		return result;
	}

	/**
	 * Builds the shared rewardDialog for a server-sent coin gift. Nothing is shown without a
	 * source or when coins plus stars are not positive; stars only count toward that check, and
	 * only rewardCoins are granted on Positive. reset clears what an earlier use of the same
	 * dialog set, and the listener is replaced each time.
	 */
	private boolean showRemoteRewardDialog(String notificationSource, int rewardCoins, int rewardStars)
	{
		boolean dialogShowed = false;

		if (notificationSource == null)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		if ((rewardCoins + rewardStars) <= 0)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		if (rewardDialog != null)
		{
			String title = getResources().getString(R.string.remote_reward_notification_title);
			String body = getResources().getString(R.string.remote_reward_notification_desc).replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />").replace("XX", String.valueOf(rewardCoins));

			rewardDialog.reset();

			rewardDialog.setButtonListener(new RewardDialog.ButtonListener()
			{
				@Override
				public void onClose()
				{
				}

				@Override
				public void onButtonClicked(String buttonID, boolean checkStatus)
				{
					if (rewardDialog != null)
					{
						if (buttonID.equalsIgnoreCase("Positive"))
						{
							// The checkbox state becomes the notification choice only when the
							// reward is collected; cancelling leaves the stored preference
							// unchanged.
							setNotificationsAllowed(checkStatus);

							// The arguments after the amounts give 100 ms feedback as a message
							// rather than an animation, with no notification scheduling, because
							// setNotificationsAllowed has already handled that.
							grantRewardCoins(rewardCoins, 0, 0, true, 100, false, false);
						}

						// ripulisco il solo dialog e non la struttura dati
						rewardDialog.dismiss();
					}
				}

			});

			rewardDialog.setIconResource(R.drawable.ic_reward_with_star_white_48dp);
			rewardDialog.setTitleText(title);
			rewardDialog.setHtmlMessage(body);
			rewardDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
			rewardDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);

			rewardDialog.showCheckbox();
			rewardDialog.showNegativeButton();
			rewardDialog.showPositiveButton();

			rewardDialog.show();

			playSound(25, "reward_granted");

			dialogShowed = true;
		}

		return dialogShowed;

	}

	/**
	 * Requires rewardBooster to be exactly 1, so any other value shows nothing; nothing is shown
	 * either while a booster is already active.
	 */
	private boolean showBoosterRewardDialog(String notificationSource, int rewardBooster)
	{
		boolean dialogShowed = false;

		boolean hasActiveRewardBooster = Prefs.getInstance(this).getBoolean("hasActiveRewardBooster", false);

		if (notificationSource == null)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		// vedo se e' una notifica di tipo BOOSTER reward
		if (rewardBooster != 1)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		// non mostro nulla se c'e' gia' un booster attivo
		if (hasActiveRewardBooster)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		if (rewardDialog != null)
		{
			String title = getResources().getString(R.string.booster_notification_title);
			String body = getResources().getString(R.string.booster_notification_desc);

			rewardDialog.reset();

			rewardDialog.setButtonListener(new RewardDialog.ButtonListener()
			{
				@Override
				public void onClose()
				{
				}

				@Override
				public void onButtonClicked(String buttonID, boolean checkStatus)
				{
					if (rewardDialog != null)
					{
						if (buttonID.equalsIgnoreCase("Positive"))
						{
							setNotificationsAllowed(checkStatus);

							// registro il booster
							Prefs.getInstance(PuzzleListActivity.this).putString("hasActiveRewardBooster", "true");

							// The booster flag is written before the 100 ms animation, so a later
							// booster notification is refused by the check above.
							showBoosterReceived(100);
						}

						// ripulisco il solo dialog e non la struttura dati
						rewardDialog.dismiss();
					}
				}

			});

			rewardDialog.setIconResource(R.drawable.ic_reward_with_star_white_48dp);
			rewardDialog.setTitleText(title);
			rewardDialog.setMessageText(body);
			rewardDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
			rewardDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);

			rewardDialog.showCheckbox();
			rewardDialog.showNegativeButton();
			rewardDialog.showPositiveButton();

			rewardDialog.show();

			playSound(25, "reward_granted");

			dialogShowed = true;
		}

		return dialogShowed;
	}

	/**
	 * Same flow as the remote reward, with the stage 1 title and text.
	 */
	private boolean showStage1RewardDialog(String notificationSource, int rewardCoins, int rewardStars)
	{
		boolean dialogShowed = false;

		if (notificationSource == null)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		if ((rewardCoins + rewardStars) <= 0)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		if (rewardDialog != null)
		{
			String title = getResources().getString(R.string.stage1_notification_title);
			String body = getResources().getString(R.string.stage1_notification_desc).replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />").replace("XX", String.valueOf(rewardCoins));

			rewardDialog.reset();

			rewardDialog.setButtonListener(new RewardDialog.ButtonListener()
			{
				@Override
				public void onClose()
				{
				}

				@Override
				public void onButtonClicked(String buttonID, boolean checkStatus)
				{
					if (rewardDialog != null)
					{
						if (buttonID.equalsIgnoreCase("Positive"))
						{
							setNotificationsAllowed(checkStatus);

							grantRewardCoins(rewardCoins, 0, 0, true, 100, false, false);
						}

						// ripulisco il solo dialog e non la struttura dati
						rewardDialog.dismiss();
					}
				}

			});

			rewardDialog.setIconResource(R.drawable.ic_reward_with_star_white_48dp);
			rewardDialog.setTitleText(title);
			rewardDialog.setHtmlMessage(body);
			rewardDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
			rewardDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);

			rewardDialog.showCheckbox();
			rewardDialog.showNegativeButton();
			rewardDialog.showPositiveButton();

			rewardDialog.show();

			playSound(25, "reward_granted");

			dialogShowed = true;
		}

		return dialogShowed;
	}

	/**
	 * Stage 2 may carry a booster together with coins and is shown when booster plus coins plus
	 * stars is positive. Positive grants the coins with feedback after 100 ms, records the booster
	 * and animates it after 450 ms, so the two effects follow each other.
	 */
	private boolean showStage2RewardDialog(String notificationSource, int rewardBooster, int rewardCoins, int rewardStars)
	{
		boolean dialogShowed = false;

		// vedo se e' una notifica di tipo STAGE2
		if (notificationSource == null)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		// controllo di avere un reward con booster + coins + stelle
		if ((rewardBooster + rewardCoins + rewardStars) <= 0)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		String title = getResources().getString(R.string.stage2_notification_title);
		// Besides the XX amount, the literal word "Booster" in the text is wrapped in the same
		// gold font tag.
		String body = getResources().getString(R.string.stage2_notification_desc).replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />").replace("XX", String.valueOf(rewardCoins)).replace("Booster", "<font color=#fad100>Booster</font>");

		rewardDialog.reset();

		rewardDialog.setButtonListener(new RewardDialog.ButtonListener()
		{
			@Override
			public void onClose()
			{
			}

			@Override
			public void onButtonClicked(String buttonID, boolean checkStatus)
			{
				if (rewardDialog != null)
				{
					if (buttonID.equalsIgnoreCase("Positive"))
					{
						setNotificationsAllowed(checkStatus);

						grantRewardCoins(rewardCoins, 0, 0, true, 100, false, false);

						// registro il booster
						Prefs.getInstance(PuzzleListActivity.this).putString("hasActiveRewardBooster", "true");

						showBoosterReceived(450);
					}

					// ripulisco il solo dialog e non la struttura dati
					rewardDialog.dismiss();
				}
			}

		});

		rewardDialog.setIconResource(R.drawable.ic_reward_with_star_white_48dp);
		rewardDialog.setTitleText(title);
		rewardDialog.setHtmlMessage(body);
		rewardDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
		rewardDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);

		rewardDialog.showCheckbox();
		rewardDialog.showNegativeButton();
		rewardDialog.showPositiveButton();

		rewardDialog.show();

		playSound(25, "reward_granted");

		dialogShowed = true;

		return dialogShowed;
	}

	/**
	 * Shows a plain server message. Title and body must be non-null and the body non-empty, and an
	 * empty title falls back to the generic info string. Only the negative button is set up,
	 * acting as OK, and any button just dismisses.
	 */
	private boolean showMessageDialog(String pushMessageTitle, String pushMessageBody)
	{
		boolean dialogShowed = false;

		if (pushMessageTitle == null)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		// verifico di avere un testo del messaggio
		if (pushMessageBody == null)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		// controllo che il testo del messaggio non sia vuoto
		if (pushMessageBody.length() == 0)
		{
			// e non disegno nulla
			return dialogShowed;
		}

		if (rewardDialog != null)
		{

			if (pushMessageTitle.length() == 0)
			{
				pushMessageTitle = getResources().getString(R.string.info);
			}

			rewardDialog.reset();

			rewardDialog.setButtonListener(new RewardDialog.ButtonListener()
			{
				@Override
				public void onClose()
				{
				}

				@Override
				public void onButtonClicked(String buttonID, boolean checkStatus)
				{
					if (rewardDialog != null)
					{
						// ripulisco il solo dialog e non la struttura dati
						rewardDialog.dismiss();
					}
				}

			});

			rewardDialog.setIconResource(R.drawable.ic_info_white_48dp);
			rewardDialog.setTitleText(pushMessageTitle);
			rewardDialog.setMessageText(pushMessageBody);
			rewardDialog.setNegativeButton(R.string.ok_with_space, R.drawable.ic_check_white_48dp);

			rewardDialog.showNegativeButton();
			rewardDialog.hideCheckbox();

			rewardDialog.show();

			dialogShowed = true;
		}

		return dialogShowed;
	}

	/**
	 * Runs the recurring prompts in priority order and stops at the first one shown: the welcome
	 * hint on early launches, then rate or share, then the login hint, the challenge hint and the
	 * iOS announcement. Rate and share also need more than 4 launches and the periodic gap since
	 * the last periodic dialog.
	 */
	private void showPeriodicDialogs()
	{
		try
		{
			boolean askToRate = Prefs.getInstance(PuzzleListActivity.this).getBoolean("askUserToRate", true);
			boolean askToShare = Prefs.getInstance(PuzzleListActivity.this).getBoolean("askUserToShare", true);

			int appUsageCounter = Prefs.getInstance(PuzzleListActivity.this).getInt("appUsageCounter", 0);

			long lastShare = Prefs.getInstance(this).getLong("LastSharedTime", 0);
			long lastRate = Prefs.getInstance(this).getLong("LastRateTime", 0);
			long lastPeriodicDialogTime = Prefs.getInstance(this).getLong("lastPeriodicDialogTime", 0);

			// The welcome hint is only considered when the launch counter is at most 1 and the
			// first row on screen is a section.
			if ((appUsageCounter <= 1) && (layoutManager != null) && (puzzleList != null))
			{
				// controllo se non e' mai stata visualizzata
				if (!Prefs.getInstance(this).getBoolean("startPlayingWelcomeHintSeen", false))
				{
					if (layoutManager.findFirstVisibleItemPosition() == 0)
					{
						// controllo se esistono dati disponibili nella prima riga
						RecyclerView.ViewHolder holder = puzzleList.findViewHolderForAdapterPosition(0);
						if (holder instanceof SectionViewHolder)
						{
							SectionViewHolder holderSection = (SectionViewHolder) holder;

							PuzzleItemHolder itemHolder = holderSection.getItemHolder(0);

							if ((itemHolder != null) && (itemHolder.itemView != null))
							{
								// A first thumbnail that is already loaded lets the hint appear
								// after 50 ms; otherwise it waits 550 ms.
								long hintDelay = itemHolder.isImageLoaded() ? 50 : 550;

								// ho visualizzato l'hint: non lo ripropongo piu'
								if (showWelcomeHint(itemHolder.itemView, hintDelay, 4500))
								{
									// The return means a shown welcome hint suppresses every other
									// periodic prompt on this launch.
									Prefs.getInstance(this).putString("startPlayingWelcomeHintSeen", "true");

									// blocco tutti i dialog successivi
									return;
								}
							}

						}
					}

				}
			}

			// 18,000,000 ms = 5 * 3600 * 1000, five hours between periodic dialogs.
			long periodicTelapsed = 18000000L;
			long now = new Date().getTime();

			boolean hintCanShow = (now - lastPeriodicDialogTime > periodicTelapsed) && (appUsageCounter > 4);

			if (hintCanShow)
			{
				// controllo se e' necessario mostrare una hint per i rate
				if (askToRate && (appUsageCounter % 5 == 0) && lastRate == 0)
				{
					// Example: on launch 35, with rating still wanted and never rated, 35 % 5 == 0
					// picks rate, and the return below means the share check (35 % 7 == 0) is not
					// reached on that launch. The return happens even when the dialog or appMenu
					// is missing.
					if (rateDialog != null)
					{
						if (appMenu != null)
						{
							// aggiorno il tempo di visualizzazione del periodic messages dialog
							Prefs.getInstance(this).putString("lastPeriodicDialogTime", String.valueOf(now));

							rateDialog.show();
						}
					}

					return;
				}

				// controllo se e' necessario mostrare una hint per le condivisioni
				if (askToShare)
				{
					// Before the first share it asks on every 7th launch and afterwards on every
					// 14th. Example: launch 21 asks only if never shared, while launch 28 asks
					// either way.
					boolean firstTime = (lastShare == 0) && (appUsageCounter % 7 == 0);
					boolean recallMoment = (lastShare > 0) && (appUsageCounter % 14 == 0);

					if (firstTime || recallMoment)
					{
						if (shareDialog != null)
						{
							if (appMenu != null)
							{
								// aggiorno il tempo di visualizzazione del periodic messages dialog
								Prefs.getInstance(this).putString("lastPeriodicDialogTime", String.valueOf(now));

								shareDialog.show();
							}
						}

						return;
					}
				}

			}

			// controllo se mostrare un hint di Please Login
			if ((puzzleDataStore != null) && !puzzleDataStore.isSignedIn() && (puzzleDataStore.getTotalScore() > 4500 || puzzleDataStore.hasProgress()))
			{
				// Shown to unsigned users with progress or a total score over 4500, on even launch
				// counts, and counted only when showLoginHint reports it was shown.
				int count = Prefs.getInstance(PuzzleListActivity.this).getInt("please_login_hint_count", 0);

				// mostro l'hint al massimo 3 volte
				if (count < 3)
				{
					// solo per i valori pari del contatore
					if (appUsageCounter % 2 == 0)
					{
						if (showLoginHint(150, 2 * 2500))
						{
							// incremento il counter
							Prefs.getInstance(PuzzleListActivity.this).putString("please_login_hint_count", String.valueOf(count + 1));

							return;
						}

					}

				}
			}

			// controllo se mostrare un hint di Ready For Challenges
			if (puzzleDataStore != null)
			{
				if (appUsageCounter > 5)
				{
					// The challenge hint needs more than 5 launches and more than 25 solved
					// puzzles, and it is counted like the login hint.
					int maxSolvedCount = puzzleDataStore.getSolvedCount();

					int count = Prefs.getInstance(PuzzleListActivity.this).getInt("readyForChallengeHintCount", 0);

					// mostro l'hint al massimo 3 volte
					if (count < 3)
					{
						if (maxSolvedCount > 25)
						{
							if (showChallengeHint(3 * 150, 2 * 2500))
							{
								// incremento il counter
								Prefs.getInstance(PuzzleListActivity.this).putString("readyForChallengeHintCount", String.valueOf(count + 1));

								return;
							}

						}

					}

				}
			}

			// annuncio della versione iOS
			if (puzzleDataStore != null)
			{
				if (appUsageCounter > 10)
				{
					// The same five-hour gap as rate and share; this block is only reached when no
					// earlier prompt returned.
					if (new Date().getTime() - lastPeriodicDialogTime > periodicTelapsed)
					{
						if ((iosAnnouncementDialog != null) && (appMenu != null))
						{
							if (appUsageCounter % 2 == 0)
							{
								// Also needs the announcement enabled in Prefs, fewer than 2
								// showings, and 259,200,000 ms (3 * 24 * 3600 * 1000) since the
								// last one; showing it updates both timestamps.
								boolean showIosAnnouncement = Prefs.getInstance(this).getBoolean("showIosAnnouncement", false);

								int seenIosAnnouncementCount = Prefs.getInstance(this).getInt("seenIosAnnouncementCount", 0);

								// mostro il messaggio al massimo 2 volte
								boolean warningCanBeShowed = (seenIosAnnouncementCount < 2);

								long lastIosAnnouncementTime = Prefs.getInstance(this).getLong("lastIosAnnouncementTime", 0);

								boolean timeToShow = false;

								// mostro il dialog solo dopo almeno 3 giorni
								if (new Date().getTime() - lastIosAnnouncementTime > 259200000L)
								{
									timeToShow = true;
								}

								if (showIosAnnouncement && warningCanBeShowed && timeToShow)
								{
									// incremento il counter
									Prefs.getInstance(PuzzleListActivity.this).putString("seenIosAnnouncementCount", String.valueOf(seenIosAnnouncementCount + 1));

									// registro data attuale
									Prefs.getInstance(PuzzleListActivity.this).putString("lastPeriodicDialogTime", String.valueOf(new Date().getTime()));

									Prefs.getInstance(PuzzleListActivity.this).putString("lastIosAnnouncementTime", String.valueOf(new Date().getTime()));

									iosAnnouncementDialog.show();
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Utility.logException(ex);
		}
	}

	/**
	 * Opens the category screen for a container item, passing the item as a bundle, the parent
	 * section UUID and its palette colour.
	 */
	private void openPuzzleCategory(PuzzleItem puzzleGroupData, String parentSectionUUID)
	{
		// creo intent per action
		final Intent activityIntent = new Intent(this, PuzzleCategoryActivity_ND.class);
		activityIntent.putExtra("PuzzleListSectionItem", puzzleGroupData.toBundle());
		activityIntent.putExtra("parentSectionUUID", parentSectionUUID);
		activityIntent.putExtra("paletteColor", puzzleGroupData.getPaletteColor());

		prepareForNavigation();
		startActivity(activityIntent);
		overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
	}

	/**
	 * Opens the config dialog for an unlocked or free puzzle. A due reconsent dialog takes
	 * precedence, and the puzzle dialog is then not shown for this tap.
	 */
	private void showPuzzleDialog(PuzzleItem puzzle)
	{
		if (puzzle.isUnlocked() || (puzzle.getPrice() == 0))
		{
			// il dialog di reconsent ha la precedenza
			if (!showReconsentDialog())
			{
				if (puzzleConfigDialog != null)
				{
					puzzleConfigDialog.setPuzzleItemAndBind(puzzle);

					puzzleConfigDialog.show();
				}
			}
		}
	}

	/**
	 * Same as showPuzzleDialog but gated on the new flag instead of unlock or price, so a new paid
	 * puzzle also reaches the config dialog.
	 */
	private void showNewPuzzleDialog(PuzzleItem puzzle)
	{
		if (puzzle.isNew())
		{
			if (!showReconsentDialog())
			{
				if (puzzleConfigDialog != null)
				{
					puzzleConfigDialog.setPuzzleItemAndBind(puzzle);

					puzzleConfigDialog.show();
				}
			}
		}
	}

	private void openPuzzleHistory()
	{
		// creo intent per action
		final Intent activityIntent = new Intent(this, PuzzleHistoryActivity_ND.class);

		prepareForNavigation();
		startActivity(activityIntent);
		overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
	}

	/**
	 * Launches the intent after delay ms, then finishes every activity of this affinity, this one
	 * included, and calls cleanup(false) on the config dialog.
	 */
	private void startActivityDelayed(final Intent intent, long delay)
	{
		if (intent != null)
		{
			if (uiHandler != null)
			{
				uiHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						prepareForNavigation();

						startActivity(intent);
						overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);

						// termino le activity precedenti
						ActivityCompat.finishAffinity(PuzzleListActivity.this);

						if (puzzleConfigDialog != null)
						{
							puzzleConfigDialog.cleanup(false);
						}

					}
				}, delay);
			}

		}
	}

	/**
	 * Prepares the purchase dialog for a locked paid puzzle; it is shown only when prepare reports
	 * true. The toast with the puzzle name appears on every call.
	 */
	private void showPurchaseDialog(PuzzleItem puzzle)
	{
		if (!puzzle.isUnlocked() && (puzzle.getPrice() > 0))
		{
			if (purchaseDialog != null)
			{

				Toast.makeText(this, "showPuzzlePurchaseDialog -> " + puzzle.getName(), Toast.LENGTH_SHORT).show();

				purchaseDialog.setPuzzle(puzzle);
				purchaseDialog.prepare(this, puzzle.getPrice(), R.string.purchase_this_puzzle, false, new ResultCallback()
				{
					@Override
					public void onResult(Object resultData)
					{
						try
						{
							boolean erogationResult = (Boolean) resultData;

							if (erogationResult)
							{
								purchaseDialog.show();
							}

						}
						catch (Exception ex)
						{
							// tracciamento dell'eccezione
							Utility.logException(ex);
						}
					}

				});
			}
		}
	}

	/**
	 * Only the section UUID is passed; the section screen looks up the rest itself.
	 */
	private void openSection(PuzzleSection section)
	{
		// creo intent per action
		final Intent activityIntent = new Intent(this, PuzzleSectionActivity_ND.class);
		activityIntent.putExtra("SectionUUID", section.getUuid());

		prepareForNavigation();
		startActivity(activityIntent);
		overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
	}

	/**
	 * Shows the consent renewal dialog when AdManager.checkReconsent agrees, the app has been
	 * opened more than 5 times and the dialog exists. The stored count picks the wording: 0 the
	 * first text, 1 the second text plus forceVideosOnOlderDailyPuzzles, 2 or more the third text
	 * with different buttons. Each showing increments the count, and the button handlers may pin
	 * it at 100. Returns whether it was shown.
	 */
	private boolean showReconsentDialog()
	{
		boolean dialogShowed = false;

		try
		{
			int appUsageCounter = Prefs.getInstance(PuzzleListActivity.this).getInt("appUsageCounter", 0);

			if ((puzzleDataStore != null) && (adManager != null) && (appUsageCounter > 5) && (reconsentDialog != null) && (adManager.checkReconsent(this)))
			{
				int count = Prefs.getInstance(PuzzleListActivity.this).getInt("reconsentingDialogHintCount", 0);

				int buttonNegative = R.string.no_thanks;
				int buttonPositive = R.string.reconsent_dialog_positive_button1;
				String title;
				String body;

				if (count == 0)
				{
					title = getResources().getString(R.string.reconsent_dialog_title_1);
					body = getResources().getString(R.string.reconsent_dialog_body_1);

					reconsentDialog.setIconResource(R.drawable.ic_daily_reward_4_48dp);
				}
				else if (count == 1)
				{
					Prefs.getInstance(PuzzleListActivity.this).putString("forceVideosOnOlderDailyPuzzles", "true");

					title = getResources().getString(R.string.reconsent_dialog_title_2);
					body = getResources().getString(R.string.reconsent_dialog_body_2);

					reconsentDialog.setIconResource(R.drawable.ic_info_outline_white_48dp);
				}
				else
				{
					title = getResources().getString(R.string.reconsent_dialog_title_3);
					body = getResources().getString(R.string.reconsent_dialog_body_3);

					reconsentDialog.setIconResource(R.drawable.ic_info_outline_white_48dp);

					buttonPositive = R.string.continue_with_space;
					buttonNegative = R.string.consent_choice_non_personalised_alt;
				}

				reconsentDialog.setPositiveButton(R.drawable.ic_check_gold_48dp, buttonPositive);
				reconsentDialog.setNegativeButton(R.drawable.ic_clear_white_48dp, buttonNegative);
				reconsentDialog.setBodyText(body);
				reconsentDialog.setTitleText(title);

				reconsentDialog.show();

				// registro data attuale dell'ultimo dialog show
				Prefs.getInstance(PuzzleListActivity.this).putString("lastReconsentingDialogTime", String.valueOf(new Date().getTime()));

				// incremento il counter DI 1
				Prefs.getInstance(PuzzleListActivity.this).putString("reconsentingDialogHintCount", String.valueOf(count + 1));

				// The event name carries the count before incrementing, e.g. show_0 for the first
				// showing.
				trackEvent("cmp_consent_amendment", "show_" + String.valueOf(count));

				dialogShowed = true;
			}
		}
		catch (Exception ex)
		{
			// tracciamento dell'eccezione
			Utility.logException(ex);
		}

		if (dialogShowed)
		{
			Utility.logInfo("PuzzleListActivity", "ReconsentingRequestDialog Needed");
		}
		else
		{
			Utility.logInfo("PuzzleListActivity", "ReconsentingRequestDialog NOT Needed");
		}

		return dialogShowed;
	}

	/**
	 * Opens the returning reward dialog and marks the offer as no longer pending. It stores the
	 * offer time as both uptime and wall clock, which checkReturningReward measures the next
	 * interval from. The content depends on whether a rewarded video is ready: 50 coins directly,
	 * or 100 with a video.
	 */
	private void showReturningRewardOffer(boolean cancelableOnTouch)
	{
		try
		{
			if (dailyRewardDialog != null)
			{
				if (!cancelableOnTouch)
				{
					// With false the dialog cannot be closed by tapping outside; true leaves the
					// current setting untouched.
					dailyRewardDialog.setCanceledOnTouchOutside(false);
				}

				// il reward non e' piu' in attesa
				Prefs.getInstance(PuzzleListActivity.this).putString("hasActiveReturningReward", String.valueOf(false));

				// salvo la data di visualizzazione
				Prefs.getInstance(PuzzleListActivity.this).putString("LastReturningRewardOfferTime", String.valueOf(SystemClock.elapsedRealtime()));
				Prefs.getInstance(PuzzleListActivity.this).putString("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));

				// video reward disponibile
				if (adManager.isRewardedReady())
				{
					// Both markers are wrapped before substitution. Example: "XX now or YY with a
					// video" becomes "<font color=#fad100>50</font> now or <font
					// color=#fad100>100</font> with a video".
					String msgText = getResources().getString(R.string.daily_reward_message_with_video).replace("XX", "<font color=#fad100>XX</font>").replace("YY", "<font color=#fad100>YY</font>").replace("\n", "<br />").replace("XX", String.valueOf(50)).replace("YY", String.valueOf(100));
					String periodText = "<font color=#fae85d>" + getResources().getString(R.string.daily_reward_return_interval).replace("XX", String.valueOf(PuzzleMeta.getRewardIntervalHours(this))) + "</font>";

					String bottomButton = getResources().getString(R.string.collect_xx).replace("XX", String.valueOf(50));
					String centerButton = getResources().getString(R.string.collect_xx).replace("XX", String.valueOf(100));

					// The amounts match the click handler in setupDialogs: Positive starts
					// playRewardVideo(100) and Neutral grants 50 directly.
					dailyRewardDialog.setPositiveButtonText(R.drawable.ic_ad_play_gold_48dp, centerButton);
					dailyRewardDialog.setNeutralButtonText(R.drawable.ic_one_coin_stacks_alt_48dp, bottomButton);
					dailyRewardDialog.setNegativeButton(R.drawable.ic_clear_white_48dp, R.string.cancel);

					dailyRewardDialog.setHtmlMessage(msgText);
					dailyRewardDialog.setFooterText(periodText);

					dailyRewardDialog.useVideoLayout();
					dailyRewardDialog.refreshButtons();
					dailyRewardDialog.showVideoIcon();
					dailyRewardDialog.animateNeutralButton();
					dailyRewardDialog.animatePositiveButton();

					trackEvent("rewarded_video_stats", "dailyRVideo_ready");
				}
				else
				{
					// Without a video both gold buttons keep their default captions; a later tap
					// on Positive still goes through playRewardVideo, which grants the coins when
					// no video is ready.
					String msgText = getResources().getString(R.string.daily_reward_message_no_video).replace("XX", "<font color=#fad100>XX</font>").replace("\n", "<br />").replace("XX", String.valueOf(50));
					String periodText = "<font color=#fae85d>" + getResources().getString(R.string.daily_reward_return_interval).replace("XX", String.valueOf(PuzzleMeta.getRewardIntervalHours(this))) + "</font>";

					dailyRewardDialog.setPositiveButton(R.drawable.ic_ad_play_gold_48dp, R.string.collect_more_reward);
					dailyRewardDialog.setNeutralButton(R.drawable.ic_puzzle_gold_coin_new_48dp, R.string.collect_reward);
					dailyRewardDialog.setNegativeButton(R.drawable.ic_clear_white_48dp, R.string.cancel);

					dailyRewardDialog.setHtmlMessage(msgText);
					dailyRewardDialog.setFooterText(periodText);

					dailyRewardDialog.useDefaultLayout();
					dailyRewardDialog.refreshButtons();
					dailyRewardDialog.hideVideoIcon();
					dailyRewardDialog.highlightPositiveButton();
					dailyRewardDialog.highlightNeutralButton();
				}

				// reset rewardVideoPending to allow new calls to playRewardVideo
				rewardVideoPending = false;

				// The progress indicator is fixed at 3 of 4 steps; nothing in this code changes
				// these values.
				int stepsDone = 3;
				int totalSteps = 4;

				dailyRewardDialog.setProgressSteps(stepsDone, totalSteps);

				// show dailyRewardDialog to collect coins for watching reward video
				dailyRewardDialog.show();

				playSound(25, "reward_granted");
			}
		}
		catch (Exception ex)
		{
			// tracciamento dell'eccezione
			Utility.logException(ex);
		}
	}

	/**
	 * Starts a single main-thread ANR watchdog when allowed in Prefs, on a debug device or on a
	 * Chromebook. The timeout is 1000 ms on debug devices and 5000 ms otherwise. Each reported ANR
	 * with a message is logged as an analytics event and recorded in Crashlytics as a non-fatal
	 * exception.
	 */
	private void startAnrWatchDog()
	{
		try
		{
			// avvio il watchdog ANR solo se abilitato o su dispositivi di debug
			boolean allowANRWatchDog = Prefs.getInstance(this).getBoolean("allowANRWatchDog", false);

			if (allowANRWatchDog || Utility.isDebugDevice() || Utility.isChromeBook(this))
			{
				// The static field stops a second list activity from starting another watchdog
				// while one is running.
				if (anrWatchDogInstance == null)
				{
					int timeoutMs = Utility.isDebugDevice() ? 1000 : 5000;

					anrWatchDogInstance = new ANRWatchDog(timeoutMs);

					anrWatchDogInstance.setReportMainThreadOnly().setANRListener(new ANRWatchDog.ANRListener()
					{
						@Override
						public void onAppNotResponding(final ANRError anr)
						{
							if (anr != null)
							{
								String message = anr.getMessage();

								if (message != null)
								{
									trackEvent("ANR_WATCH_DOG", "PuzzleListActivity");

									Utility.logDebug("ANR_WATCH_DOG", anr.getMessage());

									FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

									crashlytics.recordException(anr);
								}
							}
						}

					}).start();
				}

			}
		}
		catch (Exception ex)
		{
			// tracciamento dell'eccezione
			Utility.logException(ex);
		}
	}

	private void openCropImage(final String imageSource, final int actionPrice)
	{
		// When the crop screen needs storage permission and PermissionHelper reports it missing,
		// only a log line is written and nothing opens.
		if (CropImageActivity_ND.requiresStoragePermission && !PermissionHelper.hasPermission(PuzzleListActivity.this, 13446))
		{
			Utility.logInfo("PuzzleListActivity", "StorageReadPermission Missing!");
			return;
		}

		final Intent intent = new Intent(PuzzleListActivity.this, CropImageActivity_ND.class);
		intent.putExtra("imageSource", imageSource);
		// Each crop gets a fresh random UUID, and the puzzle price travels as actionPrice; the
		// launch then waits 300 ms.
		intent.putExtra("imageUUID", UUID.randomUUID().toString());
		intent.putExtra("actionPrice", actionPrice);

		uiHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				prepareForNavigation();
				startActivity(intent);
				overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
			}
		}, 300);
	}

	/**
	 * Runs the Play in-app review flow and reports through finalCallback: true once the launched
	 * flow completes, false on every other path. The false paths include allowInAppReview off,
	 * inAppReviewCounter not 0, a null or failed task, and any exception. A true result only says
	 * the flow finished, since the review API does not tell whether a review was written.
	 */
	private void requestInAppReview(final ResultCallback finalCallback)
	{
		try
		{
			// recupero dalle preferenze il counter per la visualizzazione in app Review
			int counter = Prefs.getInstance(this).getInt("inAppReviewCounter", 0);
			boolean allowInAppReview = Prefs.getInstance(this).getBoolean("allowInAppReview", false);

			if (allowInAppReview && (counter == 0))
			{
				final ReviewManager manager = ReviewManagerFactory.create(this);

				if (manager != null)
				{
					Task<ReviewInfo> request = manager.requestReviewFlow();

					if (request != null)
					{
						request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
						{
							@Override
							public void onComplete(Task<ReviewInfo> task)
							{
								try
								{
									if (task != null)
									{
										if (task.isSuccessful())
										{
											Utility.logInfo("PuzzleListActivity", "ReviewManager request isSuccessful: true");

											ReviewInfo reviewInfo = task.getResult();

											if (reviewInfo != null)
											{
												// launchReviewFlow needs the ReviewInfo from this
												// request and this activity; its completion is
												// reported as true.
												Task<Void> flow = manager.launchReviewFlow(PuzzleListActivity.this, reviewInfo);

												if (flow != null)
												{
													flow.addOnCompleteListener(new OnCompleteListener<Void>()
													{
														@Override
														public void onComplete(Task<Void> task)
														{
															if (finalCallback != null)
															{
																finalCallback.onResult(true);
															}

															Utility.logInfo("PuzzleListActivity", "ReviewManager ReviewFlow onComplete");

														}
													});
												}
												else
												{
													if (finalCallback != null)
													{
														finalCallback.onResult(false);
													}
												}
											}
											else
											{
												if (finalCallback != null)
												{
													finalCallback.onResult(false);
												}
											}
										}
										else
										{
											Utility.logInfo("PuzzleListActivity", "ReviewManager request isSuccessful: false");

											if (finalCallback != null)
											{
												finalCallback.onResult(false);
											}
										}
									}
									else
									{
										if (finalCallback != null)
										{
											finalCallback.onResult(false);
										}
									}
								}
								catch (Exception ex)
								{
									if (finalCallback != null)
									{
										finalCallback.onResult(false);
									}

									Utility.logException(ex);
								}
							}
						});
					}
					else
					{
						// in caso di fallimento si ricade sul dialog rate tradizionale
						if (finalCallback != null)
						{
							finalCallback.onResult(false);
						}
					}
				}
				else
				{
					// in caso di fallimento si ricade sul dialog rate tradizionale
					if (finalCallback != null)
					{
						finalCallback.onResult(false);
					}
				}
			}
			else
			{
				// in caso di fallimento si ricade sul dialog rate tradizionale
				if (finalCallback != null)
				{
					finalCallback.onResult(false);
				}
			}
		}
		catch (Exception ex)
		{
			// in caso di fallimento si ricade sul dialog rate tradizionale
			if (finalCallback != null)
			{
				finalCallback.onResult(false);
			}

			Utility.logException(ex);
		}
	}

	/**
	 * Receives rewards that AdManager delivers to the pending-reward listener registered in
	 * initPostDialogs. COIN_REWARD credits coins as a watched video does; PUZZLE_REWARD with an
	 * intent starts the play screen the way the config dialog does. Other sources are ignored.
	 */
	@Override
	public void onPendingReward(String rewardSource, Intent intentData, int coins, int bonus_coins, int tokens)
	{
		Utility.logInfo("PuzzleListActivity", "onRewardedVideoPendingReward");

		if ((rewardSource != null) && rewardSource.equalsIgnoreCase("COIN_REWARD"))
		{
			Utility.logDebug("PuzzleListActivity", "playRewardVideo -> onPending COIN_REWARD");

			awardCoinsForVideo(coins, bonus_coins, tokens, true);
		}
		else if ((rewardSource != null) && rewardSource.equalsIgnoreCase("PUZZLE_REWARD") && (intentData != null))
		{
			Utility.logDebug("PuzzleListActivity", "playRewardVideo -> onPending PUZZLE_REWARD");

			intentData.setClass(PuzzleListActivity.this, PuzzlePlayActivity.class);
			startActivityDelayed(intentData, 300);
		}
	}

	/**
	 * Lets the user pick a sort order. The choice is saved for the next start and applied to the
	 * adapter on a worker thread, then onMajorChange posts the full refresh to the UI thread. The
	 * dialog closes 250 ms later, and a null choice only drops the reference.
	 */
	public void showSortDialog()
	{

		SortDialog.SortListener callback = new SortDialog.SortListener()
		{
			@Override
			public void onSortSelected(final SortMode sortStatus)
			{
				if ((sortStatus != null) && (listAdapter != null))
				{
					// kept for the next start
					Prefs.getInstance(PuzzleListActivity.this).putString("sortItemsByCompletedLast", String.valueOf(sortStatus == SortMode.DEFAULT_COMPLETED_LAST));

					// aggiornamento asincrono dell'ordinamento
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// aggiorno il sort corrente
								listAdapter.setSortMode(sortStatus);

								onMajorChange();
							}
							catch (Exception ex)
							{
								Utility.logException(ex);
							}
						}

					}).start();

					uiHandler.postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							if (sortDialog != null)
							{
								sortDialog.dismiss();
							}
						}
					}, 250);
				}
				else
				{
					sortDialog = null;
				}
			}
		};

		sortDialog = new SortDialog(PuzzleListActivity.this, callback);

		sortDialog.show();
	}

	/**
	 * Each change is posted to uiHandler so the adapter is notified on the UI thread; debug
	 * devices also get an on-screen message naming the notification.
	 */
	@Override
	public void onSectionAdded(String categoryUuid, int itemPosition, int itemType)
	{
		try
		{
			if ((puzzleDataStore != null) && (listAdapter != null))
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (Utility.isDebugDevice())
							{
								showMessage("notifyItemInserted");
							}

							Utility.logDebug("PuzzleListActivity", "onSectionAdded " + String.valueOf(itemPosition));

							listAdapter.notifyItemInserted(itemPosition);

						}
						catch (Exception ex)
						{
							Utility.logException(ex);
						}

					}
				});
			}
		}
		catch (final Exception ex)
		{
			Utility.logException(ex);
		}
	}

	/**
	 * Only fromPosition is notified; toPosition is not read.
	 */
	@Override
	public void onSectionRemoved(String categoryUuid, int fromPosition, int toPosition)
	{
		try
		{
			if ((puzzleDataStore != null) && (listAdapter != null))
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (Utility.isDebugDevice())
							{
								showMessage("notifyItemRemoved");
							}

							Utility.logDebug("PuzzleListActivity", "notifyItemRemoved " + String.valueOf(fromPosition));

							listAdapter.notifyItemRemoved(fromPosition);

						}
						catch (Exception ex)
						{
							Utility.logException(ex);
						}

					}
				});
			}
		}
		catch (final Exception ex)
		{
			Utility.logException(ex);
		}
	}

	/**
	 * As with removals, only fromPosition is refreshed.
	 */
	@Override
	public void onSectionChanged(String categoryUuid, int fromPosition, int toPosition)
	{
		try
		{
			if ((puzzleDataStore != null) && (listAdapter != null))
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (Utility.isDebugDevice())
							{
								showMessage("notifyItemChanged");
							}

							Utility.logDebug("PuzzleListActivity", "onSectionChanged " + String.valueOf(fromPosition));

							listAdapter.notifyItemChanged(fromPosition);

						}
						catch (Exception ex)
						{
							Utility.logException(ex);
						}

					}
				});
			}
		}
		catch (final Exception ex)
		{
			Utility.logException(ex);
		}
	}

	/**
	 * Full refresh; the sort worker thread also calls this, and the post moves the adapter call
	 * onto the UI thread.
	 */
	@Override
	public void onMajorChange()
	{
		try
		{
			if ((puzzleDataStore != null) && (listAdapter != null))
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (Utility.isDebugDevice())
							{
								showMessage("notifyDataSetChanged");
							}

							Utility.logDebug("PuzzleListActivity", "onMajorChange");

							listAdapter.notifyDataSetChanged();
						}
						catch (Exception ex)
						{
							Utility.logException(ex);
						}
					}
				});
			}
		}
		catch (Exception ex)
		{
			Utility.logException(ex);
		}
	}

	/**
	 * Asks for confirmation before deleting a deletable item. The dialog is set back to null on
	 * dismiss, so each request builds a new one; Positive deletes through GameStats by UUID.
	 */
	@Override
	public void onDeleteRequested(final PuzzleItem puzzleItem)
	{
		if (puzzleItem.isDeletable())
		{
			if (puzzleDataStore != null)
			{

				// chiedo conferma dell'eliminazione del puzzle
				if (deleteConfirmDialog == null)
				{
					deleteConfirmDialog = new MessageDialog(PuzzleListActivity.this, true, new MessageDialog.MessageListener()
					{
						@Override
						public void onDismissed()
						{
							deleteConfirmDialog = null;
						}

						@Override
						public void onButtonClicked(String buttonItemClicked)
						{
							if (deleteConfirmDialog != null)
							{
								if (buttonItemClicked.equalsIgnoreCase("Positive"))
								{
									// rimuovo il puzzle dalla lista
									puzzleDataStore.deletePuzzle(puzzleItem.getUuid());
								}

								// ripulisco il solo dialog e non la struttura dati
								deleteConfirmDialog.dismiss();
								deleteConfirmDialog = null;
							}
						}
					});
				}

				deleteConfirmDialog.setContent(R.string.please_confirm, R.drawable.ic_highlight_off_white_48dp, R.string.agree_to_delete_list_item, R.string.yes_sure, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);

				deleteConfirmDialog.show();
			}
		}
	}

	@Override
	public void onSectionClicked(PuzzleSection section)
	{
		playSound(50, "button_click");

		// recupero codice sezione cliccata
		String sectionUUID = section.getUuid();

		// Routes a section tap to the history screen, the daily puzzles list by its fixed UUID, or
		// the generic section screen.
		if (sectionUUID.equalsIgnoreCase(GameStats.HISTORY_SECTION_UUID))
		{
			// sezione dei puzzle recenti
			openPuzzleHistory();
		}
		else if (sectionUUID.equalsIgnoreCase("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1"))
		{
			// sezione dei DAILY PUZZLE
			openDailyPuzzles();
		}
		else
		{
			// se la sezione selezionata e una sezione di puzzle la apro in modo normale
			openSection(section);
		}

	}

	/**
	 * Items with children are containers and open a category. Leaves go, in order, to the
	 * new-puzzle dialog, the special handler when an image source is set, the config dialog when
	 * unlocked or free, or else the purchase dialog.
	 */
	@Override
	public void onPuzzleClicked(PuzzleItem puzzleItem, String parentSectionUUID)
	{
		if (puzzleItem.getChildren().size() == 0)
		{
			if (puzzleItem.isNew())
			{
				showNewPuzzleDialog(puzzleItem);
			}
			else if (puzzleItem.getImageSource().length() > 0)
			{
				// puzzle di tipo speciale
				handleSpecialPuzzle(puzzleItem);
			}
			else
			{
				// sono in un normale PUZZLE
				if ((puzzleItem.isUnlocked()) || (puzzleItem.getPrice() == 0))
				{
					showPuzzleDialog(puzzleItem);
				}
				else
				{
					// puzzle da acquistare
					showPurchaseDialog(puzzleItem);
				}

			}
		}
		else
		{
			// elemento contenitore di altri puzzle
			openPuzzleCategory(puzzleItem, parentSectionUUID);
		}
	}

	/**
	 * When Utility.allowAdjustedSize(true) is false and the menu exists, back shows the exit
	 * dialog instead of leaving.
	 */
	@Override
	public void onBackPressed()
	{
		if (!Utility.allowAdjustedSize(true))
		{
			if (appMenu != null)
			{
				appMenu.showExitDialog(false, true);
				return;
			}
		}

		super.onBackPressed();
	}

	/**
	 * onConfigurationChanged is only called when the activity handles the change itself instead of
	 * being recreated, so the adapter's portrait or landscape layout is re-applied here and every
	 * row redrawn.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (listAdapter != null)
		{
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				listAdapter.applyPortraitLayout(this);
			}
			else
			{
				listAdapter.applyLandscapeLayout(this);
			}

			listAdapter.notifyDataSetChanged();
		}

	}

	// ***********************************************************************************************************************
	// OverrIDE ACTIVITY METHODS
	// ***********************************************************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// When checkStartup fails, no layout is set and nothing is scheduled.
		super.onCreate(savedInstanceState);

		// interrompo se l'avvio non e' andato a buon fine
		if (!checkStartup())
		{
			return;
		}

		// imposto il layout per l'activity corrente
		super.setContentView(R.layout.activity_puzzle_list);

		Utility.logInfo("PuzzleListActivity", "onCreate");

		super.setHeaderTitle(R.string.app_name);
		super.setHeaderIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
		super.setToolbarState(0);

		// posticipo inizializzazione di pubblicita' e dati della lista
		uiHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// First startup stage after 300 ms; the launching intent's extras, which carry any
				// notification data, pass through every stage down to handleNotificationIntent.
				initAdsAndLoad(getIntent().getExtras());
			}
		}, 300);

		// The watchdog starts immediately, before the delayed startup stages.
		startAnrWatchDog();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Utility.logInfo("PuzzleListActivity", "onDestroy");

		// Cancels every pending post, including unfinished startup stages and delayed reward
		// feedback; coins credited by grantRewardCoins stay credited.
		if (uiHandler != null)
		{
			// ripulisco tutti i task postati
			uiHandler.removeCallbacksAndMessages(null);
		}

		if (sessionManager != null)
		{
			sessionManager.release();
			sessionManager = null;
		}

		if (adManager != null)
		{
			adManager.removePendingRewardListener(this);
			adManager = null;
		}

		// the watchdog's listener holds this activity; the next list screen starts a new one
		if (anrWatchDogInstance != null)
		{
			anrWatchDogInstance.interrupt();
			anrWatchDogInstance = null;
		}

		if (puzzleDataStore != null)
		{
			// Unregistering stops GameStats from posting adapter notifications to this destroyed
			// instance.
			puzzleDataStore.removeDataListener(this);
			puzzleDataStore = null;
		}

		prepareForNavigation();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// controllo se e' necessario ricaricare la lista
		if (isListRefreshNeeded())
		{
			// A list older than twelve hours is rebuilt on return by reloading the activity.
			reloadActivity();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
