package common;

/**
 * Screen-width types, picked by how much wider the board is than the picture's play area
 * (PuzzleBoardView.updateScreenWidthType) and stored by name in Prefs.
 */
public enum ScreenWidthType {
    UNKNOWN, WIDEST, WIDER, WIDE, OKAY, COMPACT;

    /**
     * Unknown or missing names give UNKNOWN, so the type is worked out again.
     */
    public static ScreenWidthType fromName(String name) {
        for (ScreenWidthType type : values()) {
            // Case is ignored, so a name saved in any case matches; a null name matches no
            // constant and gives UNKNOWN.
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public boolean isSame(ScreenWidthType other) {
        return this == other;
    }
}
