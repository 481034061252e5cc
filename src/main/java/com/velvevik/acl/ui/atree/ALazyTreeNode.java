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
			mChildren = c == null ? new ArrayList<>() : c;
			for (ATreeNode n : mChildren) {
				if (n.mParent == null)
					n.mParent = this;
			}
		}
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
