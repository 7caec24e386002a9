/*
 * Shows the feedback for coins that grantRewardCoins has already credited, running on the UI
 * thread after its delay. It plays either the full coin animation, whose listener schedules
 * notifications, or a message plus a short coin animation with notifications after 1500 ms.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import app.util.NotificationScheduler;

import tek.games.net.jigsawpuzzle.R;

class RewardVideoCoinRunnable implements Runnable
{
	final PuzzleListActivity listActivity;
	final int coins;
	final int bonus;
	final boolean withVideo;
	final boolean animate;
	final int stars;
	final boolean scheduleNotifications;

	RewardVideoCoinRunnable(PuzzleListActivity listActivity, int coinsWatched, int videoCoins, boolean videoWatched, boolean withAnim, int videoExtraStars, boolean scheduleNotifications)
	{
		this.listActivity = listActivity;
		this.coins = coinsWatched;
		this.bonus = videoCoins;
		this.withVideo = videoWatched;
		this.animate = withAnim;
		this.stars = videoExtraStars;
		this.scheduleNotifications = scheduleNotifications;
	}

	@Override
	public void run()
	{
		String msg;

		// The text shows coins plus bonus, e.g. 50 + 100 gives "150"; the no-video text replaces
		// it when no video was watched.
		msg = listActivity.getResources().getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(coins + bonus));

		if (!withVideo)
		{
			msg = listActivity.getResources().getString(R.string.reward_video_coin_earned_no_video).replace("XX", String.valueOf(coins + bonus));
		}

		// The short animation is capped: 250 coins animate 100 over 1000 ms, and 40 coins animate
		// 40 over 700 ms.
		if (animate)
		{
			listActivity.playCoinRewardAnimation(coins, bonus, stars, true, true, new RewardVideoCoinListener(this));
		}
		else
		{
			listActivity.showMessage(msg);

			// animazione dei coin limitata a 100
			listActivity.animateCoinReward(listActivity.puzzleList, coins >= 100 ? 100 : coins, coins >= 100 ? 1000 : 700, false, true);

			if (scheduleNotifications)
			{
				NotificationScheduler.schedule(listActivity, 1500);
			}
		}
	}

}
