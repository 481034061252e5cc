package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Provides a Swing titled border using a component instead of a string. The component in this border can process mouse
 * events and modify selections as appropriate.
 */
public class AComponentTitledBorder implements Border {

    /**
     * The component that renders this border. This class listens to events on it and re-dispatch them to the title
     * component when appropriate
     */
    protected JComponent mOwner;

    /**
     * The base border to use. Defaults to a TitledBorder when none is given
     */
    protected Border mBaseBorder;

    /**
     * The component rendering the title
     */
    protected Component mTitleComponent;

    /**
     * The title interior spacing
     */
    protected int mTitleXInset = 6;
    /**
     * The constructor overwrites this from the title component's preferred height.
     */
    protected int mTitleYInset = 0;

    /**
     * Constructor.
     *
     * @param titleComp Component rendering the title
     * @param owner     Component rendering this border
     */
    public AComponentTitledBorder(Component titleComp, JComponent owner) {
        this(titleComp, owner, null);
    }

    /**
     * Constructor with border
     *
     * @param titleComp  Component rendering the title
     * @param owner      Component rendering this border
     * @param baseBorder Base border to use, may be null
     */
    public AComponentTitledBorder(Component titleComp, JComponent owner, Border baseBorder) {
        mOwner = owner;
        mTitleComponent = titleComp;
        mBaseBorder = baseBorder;
        if (mBaseBorder == null) {
            // A single-space title is used instead of an empty one so the base border still lays
            // out a title line; the title component is painted over it.
            mBaseBorder = new TitledBorder(" ");
        }
        // mMouseListener is declared below but is initialised before this constructor body runs.
        // The listener goes on the owner because the title component is only painted, so it gets
        // mouse input only through this listener.
        mOwner.addMouseListener(mMouseListener);

        //Adjust the vertical offset for the title
        mTitleYInset = 8 - mTitleComponent.getPreferredSize().height/2;
    }

    /**
     * Handles the MouseEvent. If the MouseEvent occured in the title component, it is redispatched to the component.
     *
     * @param me MouseEvent to handle.
     */
    protected void handleMouseEvent(MouseEvent me) {
        Rectangle r = getTitleComponentBounds();
        if (r != null && r.contains(me.getX(), me.getY())) {
            Point pt = me.getPoint();
            // Shifts x into the title component's own coordinates.
            pt.translate(-mTitleXInset, 0);

            // The title component is only painted, so it is sized here to make its hit-testing
            // match the painted area.
            mTitleComponent.setBounds(r);

            mTitleComponent.dispatchEvent(new MouseEvent(mTitleComponent,
                                                         me.getID(),
                                                         me.getWhen(),
                                                         me.getModifiers(),
                                                         pt.x,
                                                         pt.y,
                                                         me.getClickCount(),
                                                         me.isPopupTrigger(),
                                                         me.getButton()));
            // If handling the event invalidated the title, its new look shows only after the owner
            // repaints the border.
            if (!mTitleComponent.isValid()) {
                mOwner.repaint();
            }
        }
    }

    /**
     * Returns the bounds of the title component
     *
     * @return the bounds of the title component
     */
    public Rectangle getTitleComponentBounds() {
        Dimension size = mTitleComponent.getPreferredSize();
        return new Rectangle(mTitleXInset, mTitleYInset, size.width, size.height);
    }

    /**
     * Whether the border is opaque
     *
     * @return true
     */
    public boolean isBorderOpaque() {
        return true;
    }

    /**
     * Paints the border
     *
     * @param component owner component
     * @param g         graphics
     * @param x         x offset
     * @param y         y offset
     * @param width     width
     * @param height    height
     */
    public void paintBorder(Component component, Graphics g, int x, int y, int width, int height) {
        mBaseBorder.paintBorder(component, g, x, y, width, height);
        Rectangle r = getTitleComponentBounds();
        // Painted after the base border so the title covers the border line.
        SwingUtilities.paintComponent(g, mTitleComponent, (Container)component, r);
    }

    /**
     * Returns the border insets
     *
     * @param component owner component
     * @return The insets for this border
     */
    public Insets getBorderInsets(Component component) {
        Insets insets = mBaseBorder.getBorderInsets(component);
        Dimension titleCompDim = mTitleComponent.getPreferredSize();
        // The top inset is at least half the title height plus twice the y inset. For a height of
        // 20 and an inset of -2: 10 - 4 = 6, then the larger of that and the base top.
        insets.top = Math.max(insets.top, titleCompDim.height / 2 + mTitleYInset * 2);
        return insets;
    }

    // Internal mouse listener to implement events
    protected MouseListener mMouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent me) {
            handleMouseEvent(me);
        }

        public void mouseEntered(MouseEvent me) {
            handleMouseEvent(me);
        }

        public void mouseExited(MouseEvent me) {
            handleMouseEvent(me);
        }

        public void mousePressed(MouseEvent me) {
            handleMouseEvent(me);
        }

        public void mouseReleased(MouseEvent me) {
            handleMouseEvent(me);
        }
    };
}
