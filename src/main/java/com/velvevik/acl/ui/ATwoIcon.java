package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon painting two icons side by side, separated by one pixel and vertically centered.
 */
public class ATwoIcon implements Icon {

    protected Icon m1, m2;

    /**
     * Neither icon may be null; every method dereferences both.
     */
    public ATwoIcon(Icon one, Icon two) {
        super();
        m1 = one;
        m2 = two;
    }

    /* (non-Javadoc)
     * @see javax.swing.Icon#getIconHeight()
     */
    public int getIconHeight() {
        return Math.max(m1.getIconHeight(),m2.getIconHeight());
    }

    /* (non-Javadoc)
     * @see javax.swing.Icon#getIconWidth()
     */
    public int getIconWidth() {
        // One pixel gap, e.g. 16 + 1 + 8 = 25.
        return m1.getIconWidth()+1+m2.getIconWidth();
    }

    /* (non-Javadoc)
     * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
     */
    public void paintIcon( Component c, Graphics g, int x, int y) {
        // Each icon is centred vertically; integer division rounds down. E.g. heights 16 and 11
        // put the smaller one 2 px lower.
        m1.paintIcon(c, g, x, y + (getIconHeight()-m1.getIconHeight())/2);
        m2.paintIcon(c, g, x + m1.getIconWidth() + 1, y + (getIconHeight()-m2.getIconHeight())/2);
    }
}
