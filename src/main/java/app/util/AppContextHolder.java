package app.util;

import android.content.Context;

/**
 * The application context, for code that runs after the activity that started it is gone.
 */
public class AppContextHolder {

    public static Context get(Context context) {
        // Holds nothing itself; each call returns the application context again.
        return context.getApplicationContext();
    }
}
