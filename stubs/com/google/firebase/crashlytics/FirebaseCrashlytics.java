// Stand-in for Firebase Crashlytics (no com.google.firebase artifact is served here): keeps each
// log line and recorded exception it is given in a list and logs it with android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    static final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        records.add("log " + message);
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        records.add("exception " + throwable);
        Log.w(TAG, "recordException", throwable);
    }
}
