/*
 * Fixes isLeaf to true and getAllowsChildren to false, instead of the base node's defaults, which
 * derive both from getChildCount.
 */
package com.velvevik.acl.ui.atree;

/** A node that never has children. */
public class ATreeLeaf extends ATreeNode {

	public ATreeLeaf() {
	}

	public ATreeLeaf(ATreeModel model) {
		super(model);
	}

	public ATreeLeaf(ATreeNode parent) {
		super(parent);
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}
}
