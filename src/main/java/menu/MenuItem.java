package menu;

/**
 * One entry of the settings menu: a text and an icon, or a pair of them (log in / log out) of
 * which the first is shown while useFirst is set.
 */
public class MenuItem {
    private final MenuItemType type;
    private final int textRes;
    private final int iconRes;
    private final int altTextRes;
    private final int altIconRes;
    /**
     * useFirst is fixed at construction. To swap log in and log out, build a new item and pass the
     * list to setItems.
     */
    private final boolean useFirst;

    public MenuItem(MenuItemType type, int textRes, int iconRes) {
        // Single items repeat their own text and icon as the alternate, so useFirst makes no
        // difference.
        this(type, textRes, iconRes, textRes, iconRes, true);
    }

    public MenuItem(MenuItemType type, int textRes, int iconRes, int altTextRes, int altIconRes, boolean useFirst) {
        this.type = type;
        this.textRes = textRes;
        this.iconRes = iconRes;
        this.altTextRes = altTextRes;
        this.altIconRes = altIconRes;
        this.useFirst = useFirst;
    }

    public MenuItemType getType() {
        return type;
    }

    public int getTextRes() {
        return useFirst ? textRes : altTextRes;
    }

    public int getIconRes() {
        return useFirst ? iconRes : altIconRes;
    }
}
