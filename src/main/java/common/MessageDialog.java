package common;

/**
 * Screen-width types, picked by how much wider the board is than the picture's play area
 * (PuzzleBoardView.updateScreenWidthType) and stored by name in Prefs.
 */
public enum MessageDialog {
    UNKNOWN, WIDEST, WIDER, WIDE, OKAY, COMPACT;

    /**
     * Unknown or missing names give UNKNOWN, so the type is worked out again.
     */
    public static MessageDialog fromName(String name) {
        for (MessageDialog type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public boolean isSame(MessageDialog other) {
        return this == other;
    }
}
