package com.velvevik.tools.dbexplorer.tree;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.tree.TreeNode;

/**
 * A node that dynamically populates itself with children as it needs to. This is good for display of huge directory trees
 * for example.<br>
 * <br>
 * How much laziness you want in a given node is up to you. You may decide to create all the children that you know about,
 * but not fill in the "grandchildren". Other times this may be too much work to keep up with so you only dynamically fill
 * in children as they are requested. Overbuilding the children in populateChildren() isn't typically dangerous, but you do
 * run the risk of squandering resources (as well as start your app up slower) if there are really really many children.
 * <br>
 */
public abstract class JitDbTreeNode extends DbTreeNode {

	/** Our kids. */
	protected List<DbTreeNode> mChildren = null;

	/** If true, the list of children in mChildren are valid. */
	protected boolean mChildrenValid = false;
	
	/** Override and set to false to disable automatic sorting of children. */
	protected boolean mSortChildren = true;

	public JitDbTreeNode(DbTreeNode parent) {
		super(parent);
	}

	public JitDbTreeNode(DbTreeModel model) {
		super(model);
	}

	/**
	 * If you need to add children, call setChildren().
	 */
	abstract public void populateChildren();

	/** Return true if our list of children is valid. */
	public boolean isChildrenValid() {
		return mChildrenValid;
	}

	/** Set children (and mark valid). */
	public void setChildren(List<? extends DbTreeNode> children) {
		// Copies the list, so later changes to the caller's list do not reach this node. Sorting
		// then replaces the copy.
		mChildren = new ArrayList<DbTreeNode>(children);
		mChildrenValid = true;
		sortChildren();
	}

	public TreeNode getChildAt(int childIndex) {
		// Every TreeNode accessor populates lazily first, so the tree's first query builds the
		// children.
		populateChildrenAsNeeded();

		if (mChildren == null || childIndex < 0 || childIndex >= mChildren.size()) {
			return null;
		}

		return (mChildren.get(childIndex));
	}

	public int getChildCount() {
		populateChildrenAsNeeded();

		if (mChildren == null) {
			return 0;
		}

		return mChildren.size();
	}

	public int getIndex(TreeNode node) {
		populateChildrenAsNeeded();

		if (mChildren == null) {
			return 0;
		}

		return mChildren.indexOf(node);
	}

	@SuppressWarnings("unchecked")
	public Enumeration<DbTreeNode> children() {
		populateChildrenAsNeeded();

		if (mChildren == null) {
			return null;
		}

		return (AUtil.getEnumeration(mChildren.iterator()));
	}

	private void sortChildren() {
		if (mChildren != null && mSortChildren) {
			try {
				// Sorts by DbTreeNode.compareTo() into a new mutable list. mChildren is only
				// reassigned on success, so if a comparison throws, the previous order is kept.
				mChildren = new ArrayList<DbTreeNode>(mChildren.parallelStream().sorted().collect(Collectors.toList()));
			} catch (Exception e) {
				ALog.logWarn(e, "Sorting DbTreeNode children failed, nodes under '%s' are unsorted.", this);
			}
		}
	}

	protected void populateChildrenAsNeeded() {
		if (!mChildrenValid) {
			try {
				populateChildren();
			} catch (Exception e) {
				ALog.logWarn(e, "Populate DbTreeNode children failed, nodes under '%s' are reused.", this);

				// Keeps any children already set before the failure and appends an ExceptionNode,
				// so the error shows in the tree instead of propagating into Swing.
				ArrayList<DbTreeNode> children = mChildren != null ? new ArrayList<DbTreeNode>(mChildren)
						: new ArrayList<DbTreeNode>();
				DbTreeNode n = new ExceptionNode(this, e);
				children.add(n);
				mChildren = children;
			}

			sortChildren();
			// Marked valid even after a failure, so a failing populate is not retried on every
			// query until invalidateChildren() is called.
			mChildrenValid = true;
		}
	}

	/** Clear the children and mark the list of children as invalid. Refreshes the node. */
	public void invalidateChildren() {
		clearChildren();

		DbTreeModel tm = getModel();
		// Children are cleared first, so when the tree re-queries after this event, it repopulates
		// lazily.
		tm.fireTreeStructureChanged(this, getTreePath().getPath(), new int[0], new Object[0]);
	}

	/** Clean up cleanly. */
	public void dispose() {
		clearChildren();
	}

	protected void clearChildren() {
		// Only the children of a valid list are disposed; either way, the list is dropped.
		if (mChildrenValid) {
			if (mChildren != null) {
				for (DbTreeNode n : mChildren) {
					n.dispose();
				}
			}
		}
		mChildren = null;

		mChildrenValid = false;
	}

}
