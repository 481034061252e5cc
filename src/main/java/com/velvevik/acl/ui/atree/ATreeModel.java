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

	/** Tells the listeners that children were inserted under the node at path (at indices). */
	public void treeNodesInserted(Object source, Object[] path, int[] indices, Object[] children) {
		fireTreeNodesInserted(source, path, indices, children);
	}

	/** Tells the listeners that children (then at indices) were removed from the node at path. */
	public void treeNodesRemoved(Object source, Object[] path, int[] indices, Object[] children) {
		fireTreeNodesRemoved(source, path, indices, children);
	}

	/** Tells the listeners that children at indices of the node at path changed how they look. */
	public void treeNodesChanged(Object source, Object[] path, int[] indices, Object[] children) {
		fireTreeNodesChanged(source, path, indices, children);
	}

	/** Drops the children of every populated lazy node and reloads the tree. */
	public void refresh() {
		ATreeNode root = getRoot();
		if (root instanceof ALazyTreeNode)
			((ALazyTreeNode) root).invalidate();
		reload();
	}
}
