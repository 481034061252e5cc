package com.velvevik.acl.ui.atree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * A node whose children are made by populateChildren() the first time they are asked for, e.g.
 * when the node is expanded. refresh() drops them, so they are made again.
 */
public abstract class ALazyTreeNode extends ATreeNode {

	/** The children, null until populated. */
	protected List<? extends ATreeNode> mChildren = null;

	/**
	 * Whether populated children are sorted (by ATreeNode.compareTo). Read after populateChildren()
	 * returns, so populateChildren() may switch it off; when off, the populated list itself is kept.
	 */
	protected boolean mSortChildren = true;

	public ALazyTreeNode() {
	}

	public ALazyTreeNode(ATreeModel model) {
		super(model);
	}

	public ALazyTreeNode(ATreeNode parent) {
		super(parent);
	}

	/** Makes the children of this node (each made with this node as parent). */
	public abstract List<? extends ATreeNode> populateChildren();

	public void populateChildrenAsNeeded() {
		if (mChildren == null) {
			List<? extends ATreeNode> c = populateChildren();
			if (c == null)
				c = new ArrayList<>();
			else if (mSortChildren) {
				// Sorted in place, so a node that keeps and edits its own child list (add/remove
				// with treeNodesInserted/Removed) stays in step with mChildren; a copy only when
				// the list cannot be changed.
				@SuppressWarnings("unchecked")
				List<ATreeNode> l = (List<ATreeNode>) c;
				try {
					Collections.sort(l);
				} catch (UnsupportedOperationException e) {
					ArrayList<ATreeNode> sorted = new ArrayList<>(c);
					Collections.sort(sorted);
					c = sorted;
				}
			}
			mChildren = c;
			for (ATreeNode n : mChildren) {
				if (n.mParent == null)
					n.mParent = this;
				if (n.mTreeModel == null)
					n.mTreeModel = getTreeModel();
			}
		}
	}

	public void setSortChildren(boolean sort) {
		mSortChildren = sort;
	}

	public boolean isPopulated() {
		return mChildren != null;
	}

	/** Drops the children, so they are populated again when next asked for. */
	public void invalidate() {
		mChildren = null;
	}

	/** Drops the children and tells the model that this node's subtree changed. */
	public void refresh() {
		invalidate();
		ATreeModel m = getTreeModel();
		if (m != null)
			m.nodeStructureChanged(this);
	}

	/** Drops the children, so they are made again from the data, and updates the tree (= refresh). */
	public void invalidateChildren() {
		refresh();
	}

	@Override
	public ATreeNode getChildAt(int childIndex) {
		populateChildrenAsNeeded();
		return mChildren.get(childIndex);
	}

	@Override
	public int getChildCount() {
		populateChildrenAsNeeded();
		return mChildren.size();
	}

	@Override
	public int getIndex(TreeNode node) {
		populateChildrenAsNeeded();
		return mChildren.indexOf(node);
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		populateChildrenAsNeeded();
		return Collections.enumeration(mChildren);
	}
}
