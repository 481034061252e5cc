package com.velvevik.acl.ui.atree;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeModel;

/** A JTree that shows ATreeNodes with their text, icon and tool tip. */
public class ATree extends JTree {
	private static final long serialVersionUID = 1L;

	public ATree() {
		this(new ATreeModel());
	}

	public ATree(TreeModel model) {
		super(model);
		setCellRenderer(new ATreeCellRenderer());
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	public ATreeModel getModel() {
		return (ATreeModel) super.getModel();
	}
}
