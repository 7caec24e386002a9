package anr;

/**
 * A main thread that did not answer in time, with the main thread's stack at that moment.
 */
public class AnrError extends Error {

    public AnrError(String message, StackTraceElement[] mainStack) {
        super(message);
        setStackTrace(mainStack);
    }
}
