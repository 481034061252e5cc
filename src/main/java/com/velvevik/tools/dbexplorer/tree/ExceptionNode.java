/*
 * Shows a failure as a tree node with no children whose label and text are the exception's
 * message; JitDbTreeNode adds one to its children when populateChildren throws, so the error
 * appears in place of the entries that could not be loaded.
 */
package com.velvevik.tools.dbexplorer.tree;

import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

public class ExceptionNode extends DbTreeNode {

	protected Exception mException = null;

	public ExceptionNode(DbTreeNode parent, Exception e) {
		super(parent);
		mException = e;
	}

	public TreeNode getChildAt(int childIndex) {
		return null;
	}

	public int getChildCount() {
		return 0;
	}

	public int getIndex(TreeNode node) {
		return 0;
	}

	public Enumeration<? extends TreeNode> children() {
		return Collections.emptyEnumeration();
	}

	public void render(DbExplorerPanel.DbTreeCellRenderer r) {
		r.setText(mException.getMessage());
	}

	/**
	 * Identity only, so two nodes built from equal exceptions are never equivalent.
	 */
	public boolean equiv(DbTreeNode other) {
		return other == this;
	}

	@Override
	public String getText() {
		return mException.getMessage();
	}
}
