package menu;

/**
 * Listener of the settings menu: called with the item the user tapped.
 */
public interface MenuItemListener {
    /**
     * This receives the item as bound to the tapped row.
     */
    void onMenuItemSelected(MenuItem item);
}
