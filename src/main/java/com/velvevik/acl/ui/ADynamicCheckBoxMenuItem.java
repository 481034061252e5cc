/*
 * Abstract check-box menu item that joins the ADynamicMenuItem contract, so a containing
 * ADynamicMenu calls the subclass's prepareToDisplay whenever that menu becomes selected; each
 * constructor only forwards its arguments to the matching JCheckBoxMenuItem constructor.
 */
package com.velvevik.acl.ui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

/**
 * Child of JCheckBoxMenuItem that implements {@link ADynamicMenuItem}.
 */
public abstract class ADynamicCheckBoxMenuItem extends JCheckBoxMenuItem implements ADynamicMenuItem {
    /**
     * Empty constructor that does nothing and provides child compatibility
     */
    public ADynamicCheckBoxMenuItem() {
    }

    /**
     * For an ADynamicMenuItem, ADynamicMenu calls prepareToDisplay instead of copying the Action's
     * enabled state, so subclasses must update enablement themselves.
     */
    public ADynamicCheckBoxMenuItem(Action a) {
        super(a);
    }

    public ADynamicCheckBoxMenuItem(Icon icon) {
        super(icon);
    }

    public ADynamicCheckBoxMenuItem(String text, boolean selected) {
        super(text, selected);
    }

    public ADynamicCheckBoxMenuItem(String text, Icon icon, boolean selected) {
        super(text, icon, selected);
    }

    public ADynamicCheckBoxMenuItem(String text, Icon icon) {
        super(text, icon);
    }

    public ADynamicCheckBoxMenuItem(String text) {
        super(text);
    }
}
