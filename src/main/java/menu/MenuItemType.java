package menu;

/**
 * The entries of the settings menu.
 */
public enum MenuItemType {
    /**
     * Listeners switch on the type, not the text. For example, LOGIN covers both log in and log
     * out.
     */
    LOGIN, RATE, SHARE, OTHER, HISTORY, EXIT
}
