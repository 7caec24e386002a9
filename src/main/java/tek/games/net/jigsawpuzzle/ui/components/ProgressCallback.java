package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Called with the steps of a longer task as they complete.
 */
public interface ProgressCallback {
    /**
     * The meaning and range of progress are set by the task that reports it.
     */
    void onProgress(int progress);
}
