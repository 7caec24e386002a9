// Stand-in for the Facebook SDK's FacebookSdk (Facebook is not usable here, see the README's stand-ins list): keeps
// the settings it is given and logs them with android.util.Log.
package com.facebook;

import android.util.Log;

import java.util.EnumSet;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";
    private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static boolean isDebugEnabled = false;
    private static boolean advertiserIDCollectionEnabled = true;

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
        isDebugEnabled = enabled;
        Log.i(TAG, "setIsDebugEnabled " + enabled);
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
        Log.i(TAG, "addLoggingBehavior " + behavior);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
        Log.i(TAG, "setAdvertiserIDCollectionEnabled " + enabled);
    }
}
