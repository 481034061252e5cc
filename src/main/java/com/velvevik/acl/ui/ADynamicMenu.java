package com.velvevik.acl.ui;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * ADynamicMenu class to provide common utilities frame JMenu.
 */
public class ADynamicMenu extends JMenu {
    /**
     * Client property keys for {@link ADynamicMenu} behavior.
     */
    public static final String ACTION_PREPARE_ITEM = "prepareItem";
    public static final String ACTION_PREPARE_CONTENT = "prepareContents";

    /**
     * Constructors that provides child class
     */
    public ADynamicMenu() {
        super();
    }

    public ADynamicMenu(String s) {
        super(s);
    }

    public ADynamicMenu(Action a) {
        super(a);
    }

    public ADynamicMenu(String s, boolean b) {
        super(s, b);
    }

    /**
     * Adds a JMenuItem to this menu, and set the mnemonic
     *
     * @param mi the item to add
     */
    public void addAndSetMnemonic(JMenuItem mi) {
        add(mi);
        UIUtil.setUniqueMnemonic(this, mi);
    }

    /**
     * Prepares the Menu to be displayed.
     * <p>
     * Can be used by child to update the content of the menu.
     */
    public void prepareToDisplay() {
    }

    /**
     * Prepares the Menu contents to be displayed. The difference versus {@link #prepareToDisplay()} is that
     * {@code prepareToDisplay} is called by the parent menu, but {@code prepareToDisplayContents} is called when this
     * menu itself gets selected.
     */
    public void prepareToDisplayContents() {
    }

    /**
     * Sets whether or not this menu is selected. {@inheritDoc}
     *
     * @param isIncluded {@code true} if this menu is selected, otherwise {@code false}
     */
    public void menuSelectionChanged(boolean isIncluded) {
        // The base selection handling runs first. Content preparation happens only on selection,
        // never on deselection.
        super.menuSelectionChanged(isIncluded);
        if (isIncluded) {
            // Disabling is done by each dymanic component.
            this.prepareToDisplayContents();
            // Only direct children are visited; a nested ADynamicMenu prepares its own contents
            // when it is selected. Check order matters because ADynamicMenuItem children are also
            // JMenuItems and must not fall into the action-sync branch.
            for (Component m : this.getMenuComponents()) {
                if (m instanceof ADynamicMenuItem) {
                    ((ADynamicMenuItem)m).prepareToDisplay();
                } else if (m instanceof ADynamicMenu) {
                    ((ADynamicMenu)m).prepareToDisplay();
                } else if (m instanceof JMenuItem) {
                    JMenuItem mi = (JMenuItem)m;
                    Action a = mi.getAction();
                    // Plain items without an Action keep their current enabled state.
                    if (a != null) {
                        m.setEnabled(a.isEnabled());
                    }
                }
            }
        }
    }
}
