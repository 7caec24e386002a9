package app.util;

import android.content.Context;
import android.content.Intent;

/**
 * Marks the intents the splash starts with where the launch came from: the install source found
 * by the splash, or "app".
 */
public class LaunchIntentHelper {

    private static String source = "app";

    public static void prepare(Context context) {
        // Read once here; intents marked before prepare runs carry "app".
        source = Prefs.getInstance(context).getString("appInstallSource", "app");
    }

    public static void addSource(Intent intent) {
        intent.putExtra("launchSource", source);
    }
}
