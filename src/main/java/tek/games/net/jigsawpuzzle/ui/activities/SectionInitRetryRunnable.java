/*
 * Posted once consent is ready; starts showPendingDialogs at attempt 0, and that method posts its
 * own retries.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;

class SectionInitRetryRunnable implements Runnable
{
	final PuzzleListActivity activity;
	final Bundle bundle;

	SectionInitRetryRunnable(PuzzleListActivity activity, Bundle bundle)
	{
		this.activity = activity;
		this.bundle = bundle;
	}

	@Override
	public void run()
	{
		activity.showPendingDialogs(bundle, 0);
	}
}
