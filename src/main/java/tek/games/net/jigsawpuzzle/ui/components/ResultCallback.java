package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Called once with the result of an asynchronous step.
 */
public interface ResultCallback {
    /**
     * data is untyped and receivers cast it, as the scatter button casts it to a piece list.
     */
    void onResult(Object data);
}
