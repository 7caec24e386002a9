package perf;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

/**
 * Starts named performance traces; the caller stops the returned trace.
 */
public class PerfTracer {

    public static Trace start(String name) {
        Trace trace = FirebasePerformance.getInstance().newTrace(name);
        trace.start();
        return trace;
    }
}
