package anr;

import android.os.Handler;
import android.os.Looper;

/**
 * A background thread that posts a tick to the main thread and reports an AnrError when the
 * tick has not run after the timeout.
 */
public class AnrWatchDog extends Thread {

    public interface AnrListener {
        void onAppNotResponding(AnrError anr);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int timeoutMs;
    private AnrListener listener;
    private volatile boolean ticked;

    public AnrWatchDog(int timeoutMs) {
        super("AnrWatchDog");
        this.timeoutMs = timeoutMs;
        setDaemon(true);
    }

    public AnrWatchDog configure() {
        return this;
    }

    public AnrWatchDog setListener(AnrListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            ticked = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ticked = true;
                }
            });
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                return;
            }
            if (!ticked && listener != null) {
                listener.onAppNotResponding(new AnrError("main thread blocked for " + timeoutMs + " ms",
                        Looper.getMainLooper().getThread().getStackTrace()));
            }
        }
    }
}
