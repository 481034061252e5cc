package com.velvevik.acl.ui.atree;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.Icon;

import com.velvevik.acl.AAlphaNumComp;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A node of an ATreeModel that knows its model and parent and how it is shown (text, icon,
 * tool tip; see render). This base node has no children; ALazyTreeNode adds them.
 */
public class ATreeNode implements TreeNode, Comparable<ATreeNode> {

	/** The model: set on a root, and on a child from its parent when it is made or populated. */
	protected ATreeModel mTreeModel;
	protected ATreeNode mParent;

	public ATreeNode() {
	}

	/** A root node of model. */
	public ATreeNode(ATreeModel model) {
		mTreeModel = model;
	}

	/** A child of parent, in parent's model. */
	public ATreeNode(ATreeNode parent) {
		mParent = parent;
		if (parent != null)
			mTreeModel = parent.getTreeModel();
	}

	/** The model this node belongs to: the root's model. */
	public ATreeModel getTreeModel() {
		return mParent != null ? mParent.getTreeModel() : mTreeModel;
	}

	/** Makes this (root) node belong to model. */
	public void setTreeModel(ATreeModel model) {
		mTreeModel = model;
	}

	/** The text shown for the node; empty by default. */
	public String getText() {
		return "";
	}

	public Icon getIcon() {
		return null;
	}

	public String getToolTipText() {
		return null;
	}

	/** Sets up the renderer to show this node: text, icon and tool tip. */
	public void render(ATreeCellRenderer r) {
		r.setText(getText());
		Icon icon = getIcon();
		if (icon != null)
			r.setIcon(icon);
		r.setToolTipText(getToolTipText());
	}

	/** The path from the root to this node. */
	public TreePath getTreePath() {
		LinkedList<Object> nodes = new LinkedList<>();
		for (ATreeNode n = this; n != null; n = n.mParent)
			nodes.addFirst(n);
		return new TreePath(nodes.toArray());
	}

	/** Tells the model's listeners that this node's appearance changed. */
	public void nodeChanged() {
		ATreeModel m = getTreeModel();
		if (m != null)
			m.nodeChanged(this);
	}

	// TreeNode: no children.

	@Override
	public TreeNode getChildAt(int childIndex) {
		throw new IndexOutOfBoundsException("No child " + childIndex);
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public ATreeNode getParent() {
		return mParent;
	}

	@Override
	public int getIndex(TreeNode node) {
		return -1;
	}

	@Override
	public boolean getAllowsChildren() {
		return !isLeaf();
	}

	@Override
	public boolean isLeaf() {
		return getChildCount() == 0;
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		return Collections.emptyEnumeration();
	}

	/** Orders nodes by their text, numbers in it by value (see AAlphaNumComp). */
	@Override
	public int compareTo(ATreeNode o) {
		return AAlphaNumComp.get().compare(getText(), o.getText());
	}

	@Override
	public String toString() {
		String t = getText();
		return t == null ? "" : t;
	}
}
