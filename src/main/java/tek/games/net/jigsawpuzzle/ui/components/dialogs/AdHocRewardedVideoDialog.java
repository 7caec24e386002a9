package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;

/**
 * The offer of a rewarded video outside the usual places. The splash prepares it while loading;
 * the game shows no such offer, so there is nothing to set up.
 */
public class AdHocRewardedVideoDialog {

    /**
     * This has no body, so the splash's call has no effect.
     */
    public static void prepare(Context context) {
    }
}
