// Stand-in for the Facebook SDK's FacebookSdk (Facebook is not usable here, see the README's stand-ins list): logs
// the settings it is given with android.util.Log.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
        Log.i(TAG, "setIsDebugEnabled " + enabled);
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.i(TAG, "addLoggingBehavior " + behavior);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setAdvertiserIDCollectionEnabled " + enabled);
    }
}
