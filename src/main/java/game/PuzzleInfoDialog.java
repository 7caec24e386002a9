package game;

/**
 * Not a dialog: the short record of one puzzle (UUID, progress, solved count, piece style, play
 * time, rotation and its rewards) that PuzzleItem.fromInfo resolves into the full catalog item.
 */
public class PuzzleInfoDialog {

    private final String uuid;
    private final int progress;
    private final int solvedCount;
    private final String style;
    private final long playDuration;
    private final boolean rotating;
    private final int coinReward;
    private final int starReward;

    public PuzzleInfoDialog(String uuid, int progress, int solvedCount, String style, long playDuration, boolean rotating, int coinReward, int starReward) {
        this.uuid = uuid;
        this.progress = progress;
        this.solvedCount = solvedCount;
        this.style = style;
        this.playDuration = playDuration;
        this.rotating = rotating;
        this.coinReward = coinReward;
        this.starReward = starReward;
    }

    public String getUuid() {
        return uuid;
    }
}
