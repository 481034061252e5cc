package com.velvevik.acl.ui.atree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** The model of a tree of ATreeNodes. */
public class ATreeModel extends DefaultTreeModel {
	private static final long serialVersionUID = 1L;

	public ATreeModel() {
		super(null);
	}

	public ATreeModel(TreeNode root) {
		super(root);
		if (root instanceof ATreeNode)
			((ATreeNode) root).setTreeModel(this);
	}

	@Override
	public ATreeNode getRoot() {
		return (ATreeNode) super.getRoot();
	}

	/**
	 * Makes root the root (null empties the tree), now belonging to this model, and tells the
	 * listeners.
	 */
	@Override
	public void setRoot(TreeNode root) {
		if (root instanceof ATreeNode)
			((ATreeNode) root).setTreeModel(this);
		super.setRoot(root);
	}

	/** Drops the children of every populated lazy node and reloads the tree. */
	public void refresh() {
		ATreeNode root = getRoot();
		if (root instanceof ALazyTreeNode)
			((ALazyTreeNode) root).invalidate();
		reload();
	}
}
