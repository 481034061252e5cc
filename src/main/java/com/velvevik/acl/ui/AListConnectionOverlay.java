package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Rectangle2D;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * A component that may be added as a layer above two lists, allowing
 * connections to be drawn between items in the lists.
 */
public class AListConnectionOverlay<L,R> extends JComponent {

    /**
     * Maps list indices between the left and right lists.
     */    
    public interface ListItemMapper<L,R> {
        /** Get the right list index associated with left index leftIndex.
         * @return -1 if there is no corresponding right index
         */
        int getRightListIndex(int leftIndex);
        
        /** put mapping from a left list item to a right list item */
        void put(L leftItem, R rightItem);    
    }
    
    protected JList<L> mLstLeft;
    protected JList<R> mLstRight;
    protected ListItemMapper<L,R> mListItemMapper;
    
    /** Create a list connection overlay component
     * @param left left list
     * @param right right list
     * @param map maps list indices between the left and right lists
     */
    public AListConnectionOverlay(
        JList<L> left, JList<R> right,
        ListItemMapper<L,R> map
    ) {
        mLstLeft = left;
        mLstRight = right;
        mListItemMapper = map;
        // A list inside a scroll pane moves when it is scrolled, so repainting on move and resize
        // keeps the arrows lined up with the rows.
        mLstLeft.addComponentListener(mListMotionListener);
        mLstRight.addComponentListener(mListMotionListener);
    }

    @Override
    protected void paintComponent(Graphics gIn) {
        Graphics2D g = (Graphics2D) gIn;
        Color oldColor = g.getColor();
        Object oldAntiAliasing 
            = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        );
        Rectangle oldClip = g.getClipBounds();
        Rectangle srcListVisible 
            = SwingUtilities.convertRectangle(
                mLstLeft, mLstLeft.getVisibleRect(), this);
        Rectangle destListVisible
            = SwingUtilities.convertRectangle(
                mLstRight, mLstRight.getVisibleRect(), this);
        // Clip to the union of the two lists' visible areas so arrows to rows scrolled out of view
        // are cut off at the list edges.
        Rectangle2D clipRect = new Rectangle(srcListVisible);
        clipRect = clipRect.createUnion(destListVisible);
        g.setClip(clipRect);
        
        ListModel<?> modelL = mLstLeft.getModel();
        IntStream.range(0, modelL.getSize()).forEach(idxLeft -> {
            int idxRight = mListItemMapper.getRightListIndex(idxLeft);
            // Left items that map to no right item (-1) get no arrow.
            if (idxRight < 0) return;

            Rectangle rectLeft = mLstLeft.getCellBounds(idxLeft, idxLeft);
            rectLeft = SwingUtilities.convertRectangle(mLstLeft, rectLeft, this);
            Rectangle rectRight = mLstRight.getCellBounds(idxRight, idxRight);
            rectRight = SwingUtilities.convertRectangle(mLstRight, rectRight, this);

            boolean isLeftSelected = mLstLeft.isSelectedIndex(idxLeft);

            g.setColor(isLeftSelected ? Color.RED : Color.BLACK);

            L val = (L) modelL.getElementAt(idxLeft);
            // The renderer's preferred width marks where the item's content ends, so the arrow
            // starts just after it rather than at the cell's far edge. For example, a 200-wide
            // cell with 80-wide content starts the arrow at x + 81.
            Dimension leftCellSize
                = mLstLeft.getCellRenderer()
                    .getListCellRendererComponent(
                        mLstLeft, val, idxLeft, isLeftSelected, false
                    ).getPreferredSize();
            int leftXOffset = Math.min(rectLeft.width, leftCellSize.width);
            Point ptLeft = new Point(
                rectLeft.x + leftXOffset + 1, (int) rectLeft.getCenterY()
            );
            // When the left list is scrolled horizontally, pull the start point back to the
            // visible right edge of that list.
            if (ptLeft.x > srcListVisible.x + srcListVisible.width)
                ptLeft.x = srcListVisible.x + srcListVisible.width;
            Point ptRight = new Point(rectRight.x, (int) rectRight.getCenterY());
            
            // The arrowhead size scales with the row height, one third of it.
            ADraw2D.drawArrow(g, ptLeft, ptRight, leftCellSize.height / 3);
        });

        // The Graphics object is reused for later painting, so the clip, hint and colour changed
        // above are put back.
        g.setClip(oldClip);
        g.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            oldAntiAliasing
        );
        g.setColor(oldColor);
    }

    protected ComponentListener mListMotionListener = new ComponentAdapter() {
        @Override
        public void componentMoved(ComponentEvent e) {
            repaint();
        }

        @Override
        public void componentResized(ComponentEvent e) {
            repaint();
        }
    };    
}
