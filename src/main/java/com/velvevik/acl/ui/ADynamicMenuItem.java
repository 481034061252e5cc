package com.velvevik.acl.ui;

/**
 * Common interface for menu items to represent their dynamic state.
 * <p>
 * All the user usually need to do is to override the {@code prepareToDisplay()} method;
 */
public interface ADynamicMenuItem {
    /**
     * Prepares this menu item to be viewed
     * <p>
     * The host menu usually calls this method on its children.
     */
    void prepareToDisplay();
}
