/*
 * Shows a flow as a scrollable FlowTree that fills the panel and passes flow and edit-mode queries
 * to the tree.
 */
package com.velvevik.flowman.ui;

import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.flowman.Flow;
import com.velvevik.flowman.FlowStep;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FlowPanel extends JPanel
{
    //  -- Object Members --
    protected final FlowTree mTree;

    //  -- Object Methods --
    public FlowPanel(Flow flow) {

        GridBagManager layout = GridBagManager.layout(this);

        mTree = new FlowTree(flow);
        JScrollPane spTree = new JScrollPane(mTree);

        layout.add(spTree, GridBagManager.FILLALL.noInsets());
    }

    public Flow getFlow() {

        return mTree.getFlow();
    }

    public boolean getEditMode() {

        return mTree.getEditMode();
    }

    public void resetState() {

        // Resets the step at the tree root, which for a group resets its children too, then
        // repaints so the cleared state shows.
        FlowTreeNode root = (FlowTreeNode)mTree.getModel().getRoot();

        FlowStep step = root.getStep();

        if (step != null)
            step.resetState();

        revalidate();
        repaint();
    }
}
