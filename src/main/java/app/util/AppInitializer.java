package app.util;

import android.content.Context;

/**
 * Start-up bookkeeping run once per launch by the splash: counts the launch in the
 * "appUsageCounter" preference that the splash, the list and the dialogs read.
 */
public class AppInitializer {

    public static void initialize(Context context) {
        int appUsageCounter = Prefs.getInstance(context).getInt("appUsageCounter", 0);
        // Stored as a string, like every Prefs value. A missing or unparsable counter reads as 0,
        // so it becomes 1.
        Prefs.getInstance(context).putString("appUsageCounter", String.valueOf(appUsageCounter + 1));
    }
}
