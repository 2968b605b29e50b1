package com.obvilio.gameUtil;

/**
 * Listener interface for menu item selection.
 */
public interface ItemListener {

    /**
     * Called when a menu item is selected.
     *
     * @param itemIndex the index of the selected item
     */
    void onItemChosen(int itemIndex);

    /**
     * Called when the menu is closed.
     */
    void onClose();
}
