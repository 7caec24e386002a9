// Stand-in for Firebase Performance Monitoring's Trace (no com.google.firebase artifact is served
// here): times start to stop and logs the duration with android.util.Log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {

    private final String name;
    private long startMillis = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        // Restarting is allowed here, while Firebase warns and ignores it.
        startMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startMillis < 0) {
            Log.w("FirebasePerformance", "Trace '" + name + "' has not been started so unable to stop!");
            return;
        }
        Log.i("FirebasePerformance", "Trace '" + name + "' took " + (SystemClock.elapsedRealtime() - startMillis) + " ms");
        startMillis = -1;
    }
}
