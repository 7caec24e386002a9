package app.util;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Rewards of the piece layouts, read from their metaData assets, and the reward timings.
 */
public class PuzzleMeta {

    private static final HashMap<String, int[]> metaValues = new HashMap<>();

    /**
     * {coins, stars, coins with rotation, stars with rotation} of assets/metaData/<name>.json,
     * read once per name; zeros when the asset cannot be read.
     */
    public static synchronized int[] getMetaValues(Context context, String name) {
        if (metaValues.containsKey(name)) {
            // The cached array itself is returned, so changing it changes every later read.
            return metaValues.get(name);
        }
        try {
            JSONObject meta = Utility.readJsonAssetFile(context, "assets/metaData/" + name + ".json", "");
            int[] values = new int[] { meta.getInt("coinReward"), meta.getInt("starReward"),
                    meta.getInt("rotatedCoinReward"), meta.getInt("rotatedStarReward") };
            metaValues.put(name, values);
            return values;
        } catch (Exception e) {
            Utility.logException(e);
            // A failed read is not cached, so the next call tries the asset again. Until then
            // callers get four zeros.
            return new int[4];
        }
    }

    /** The extra coins of a mystery puzzle: half the reward. */
    public static int getBonusCount(int coinReward) {
        // Integer division rounds down: 25 coins give 12.
        return coinReward / 2;
    }

    /** Hours between two returning rewards. */
    public static int getRewardIntervalHours(Context context) {
        return Prefs.getInstance(context).getInt("returningRewardIntervalHours", 24);
    }
}
