// Stand-in for the Facebook SDK's AppEventsLogger (Facebook is not usable here, see the README's stand-ins list):
// keeps each event it is given in a list and logs it with android.util.Log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {

    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private AppEventsLogger() {
    }

    /**
     * The context is ignored here, unlike the SDK.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        String entry = eventName + " " + parameters;
        events.add(entry);
        Log.i("AppEventsLogger", entry);
    }
}
