// Stand-in for Firebase Analytics (no com.google.firebase artifact is served here): keeps each
// event and user property it is given in a list and logs it with android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Any name is kept here, while Firebase drops events with invalid or reserved names.
        String entry = "event " + name + " " + params;
        events.add(entry);
        Log.i(TAG, entry);
    }

    public void setUserProperty(String name, String value) {
        String entry = "userProperty " + name + "=" + value;
        events.add(entry);
        Log.i(TAG, entry);
    }
}
