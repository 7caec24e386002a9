/*
 * One session is created lazily and its start is stamped at construction. release logs the elapsed
 * time and drops the instance, so the next getInstance starts a new session.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Times the visit to the puzzle list; release logs its length in seconds.
 */
public class SessionManager {

    private static SessionManager instance;

    private final Context context;
    /**
     * elapsedRealtime keeps counting through sleep and ignores clock changes. For example, 125,400
     * ms logs 125 seconds after integer division.
     */
    private final long startTime = SystemClock.elapsedRealtime();

    private SessionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    public void release() {
        Bundle bundle = new Bundle();
        bundle.putLong("seconds", (SystemClock.elapsedRealtime() - startTime) / 1000);
        Utility.logAnalyticsEvent(context, "session_length", bundle);
        synchronized (SessionManager.class) {
            instance = null;
        }
    }
}
