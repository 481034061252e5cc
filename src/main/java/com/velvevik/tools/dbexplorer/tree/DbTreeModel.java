package com.velvevik.tools.dbexplorer.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The model of a tree of DbTreeNodes. Setting a root hands it this model, so its children (which
 * take their parent's model) can fire changes on it.
 */
public class DbTreeModel extends DefaultTreeModel {
	private static final long serialVersionUID = 1L;

	public DbTreeModel() {
		super(null);
	}

	public DbTreeModel(DbTreeNode root) {
		super(null);
		setRoot(root);
	}

	@Override
	public void setRoot(TreeNode root) {
		if (root instanceof DbTreeNode) {
			((DbTreeNode) root).setModel(this);
		}
		super.setRoot(root);
	}

	public void setRoot(DbTreeNode root) {
		setRoot((TreeNode) root);
	}

	/**
	 * Widens access from protected to public so that the nodes can fire structure changes on the
	 * model.
	 */
	@Override
	public void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		super.fireTreeStructureChanged(source, path, childIndices, children);
	}

	/** Releases the nodes (their children and what they hold). The model stays usable. */
	public void dispose() {
		Object root = getRoot();
		if (root instanceof DbTreeNode) {
			((DbTreeNode) root).dispose();
		}
	}
}
