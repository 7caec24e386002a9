package app.util;

import android.content.Context;

/**
 * Keeps the application context, for code that runs after the activity that started it is gone.
 */
public class AppContextHolder {

    private static Context appContext;

    public static synchronized Context get(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        return appContext;
    }
}
