package tek.games.net.jigsawpuzzle.ui.activities;

import app.util.NotificationScheduler;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Runs after the coin animation ends; schedules notifications in 3000 ms when they were requested.
 */
class RewardVideoCoinListener implements ResultCallback
{
	final RewardVideoCoinRunnable owner;

	RewardVideoCoinListener(RewardVideoCoinRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public void onResult(final Object result)
	{
		if (owner.scheduleNotifications)
		{
			NotificationScheduler.schedule(owner.listActivity, 3000);
		}
	}

}
