package app.util;

import android.app.Activity;

/**
 * Housekeeping the splash runs from the third launch on: old cache files go first, old
 * downloaded pictures after.
 */
public class StartupTasks {

    private Activity activity;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    /** Cache files older than a week, at most 50 a launch. */
    public void runStartup() {
        // attach must run first. The age limit is in hours: 24 * 7 = 168.
        Utility.deleteOldFilesFromFolder(Utility.getCacheDir(activity), 24 * 7, 50);
    }

    /** Downloaded pictures older than 30 days, at most 50 a launch; they are downloaded again when needed. */
    public void runDeferred() {
        // 24 * 30 = 720 hours.
        Utility.deleteOldFilesFromFolder(Utility.getPuzzleImagesFilesPath(activity), 24 * 30, 50);
    }
}
