package game;

/**
 * The short record of one puzzle that PuzzleItem.fromInfo resolves into the full
 * catalog item by its UUID; the catalog item holds the progress, style, rotation and rewards the
 * caller also passes, so only the UUID is kept.
 */
public class PuzzleInfo {

    private final String uuid;

    /**
     * Only the UUID is stored; the other arguments are not kept.
     */
    public PuzzleInfo(String uuid, int progress, int solvedCount, String style, long playDuration, boolean rotating, int coinReward, int starReward) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
