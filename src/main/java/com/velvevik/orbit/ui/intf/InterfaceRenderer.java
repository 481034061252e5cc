/*
 * Renders each JTree row as one horizontal strip: an icon label, the text drawn by a
 * DefaultTreeCellRenderer with its own icons removed, and a grey comment in parentheses. The same
 * panel is reused for every cell, so each call overwrites all three parts from the node.
 */
package com.velvevik.orbit.ui.intf;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class InterfaceRenderer extends JPanel implements TreeCellRenderer {
    protected DefaultTreeCellRenderer mDfltRenderer;
    protected JLabel mIconLabel;
    protected JLabel mCommentLabel;

    public InterfaceRenderer() {
        super();

        mDfltRenderer = new DefaultTreeCellRenderer();
        mIconLabel = new JLabel();
        mCommentLabel = new JLabel();

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(mIconLabel);
        add(Box.createHorizontalStrut(2));
        add(mDfltRenderer);
        add(Box.createHorizontalStrut(2));
        add(mCommentLabel);

        mCommentLabel.setForeground(Color.GRAY);

        // The inner renderer's icons are cleared because the node's icon is shown in mIconLabel
        // instead.
        mDfltRenderer.setLeafIcon(null);
        mDfltRenderer.setOpenIcon(null);
        mDfltRenderer.setClosedIcon(null);
        mDfltRenderer.setIcon(null);

        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // This call comes first so the inner renderer takes selection, focus and colours from the
        // tree. Its text is then replaced with the node's own text. The value must be an
        // IntfTreeNode, or the cast below throws ClassCastException.
        mDfltRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        mIconLabel.setIcon(null);

        IntfTreeNode node = (IntfTreeNode)value;
        mDfltRenderer.setText(node.getText());
        mIconLabel.setIcon(node.getIcon());
        mCommentLabel.setText("(" + node.getComment() + ")");

        revalidate();
        return this;
    }
}
