package app.util;

import android.content.Context;

import org.json.JSONObject;

/**
 * Rewards of the piece layouts, read from their metaData assets, and the reward timings.
 */
public class PuzzleMeta {

    /**
     * {coins, stars, coins with rotation, stars with rotation} of assets/metaData/<name>.json;
     * zeros when the asset cannot be read.
     */
    public static int[] getMetaValues(Context context, String name) {
        try {
            JSONObject meta = Utility.readJsonAssetFile(context, "assets/metaData/" + name + ".json", "");
            return new int[] { meta.getInt("coinReward"), meta.getInt("starReward"),
                    meta.getInt("rotatedCoinReward"), meta.getInt("rotatedStarReward") };
        } catch (Exception e) {
            Utility.logException(e);
            return new int[4];
        }
    }

    /** The extra coins of a mystery puzzle: half the reward. */
    public static int getBonusCount(int coinReward) {
        return coinReward / 2;
    }

    /** Hours between two returning rewards. */
    public static int getRewardIntervalHours(Context context) {
        return Prefs.getInstance(context).getInt("returningRewardIntervalHours", 24);
    }
}
