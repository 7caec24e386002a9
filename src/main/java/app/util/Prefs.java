package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store. Every value is written as a string and converted when it is read, so
 * putString("askUserToRate", "false") reads back with getBoolean.
 */
public class Prefs {

    private static Prefs instance;
    private final Context appContext;
    private final SharedPreferences preferences;

    private Prefs(Context appContext) {
        this.appContext = appContext;
        preferences = appContext.getSharedPreferences("puzzlePrefs", Context.MODE_PRIVATE);
    }

    /**
     * One store for the application; a new application (as in each test) gets its own.
     */
    public static synchronized Prefs getInstance(Context context) {
        // Compared by identity: a different application context replaces the held store.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new Prefs(context.getApplicationContext());
        }
        return instance;
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = preferences.getString(key, null);
        // Only "true" in any case reads as true. Any other stored text reads as false, not as
        // defaultValue.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key gives null, which parseInt rejects with NumberFormatException, so
            // defaultValue is returned.
            return Integer.parseInt(preferences.getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(preferences.getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setFirstLaunch(boolean firstLaunch) {
        putString("firstLaunch", String.valueOf(firstLaunch));
    }

    /** Lets go of the store held for the application (as the app exits); the stored values stay. */
    public void clear() {
        synchronized (Prefs.class) {
            // Only the held store is dropped. An older Prefs object clearing itself leaves the
            // current one in place.
            if (instance == this) instance = null;
        }
    }
}
