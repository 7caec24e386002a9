package app.util;

import android.content.Context;

/**
 * Layout choices kept in Prefs; letterboxing keeps the play area near the picture's aspect ratio.
 */
public class LayoutPreferences {

    public static boolean isLetterboxEnabled(Context context) {
        // On by default. Any stored value other than "true" (in any case) turns it off.
        return Prefs.getInstance(context).getBoolean("letterboxEnabled", true);
    }
}
