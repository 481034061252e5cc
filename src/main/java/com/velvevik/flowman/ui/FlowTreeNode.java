/*
 * Wraps one flow step as a lazily filled tree node, so a flow's step hierarchy can be shown in a
 * tree. Children are built only for group steps, one node per sub-step in the group's order.
 * findStep resolves a slash-separated step path one name at a time through getNode, adding each
 * match to a TreePath rooted at this node. Icon and cursor are taken from the step, except that a
 * simple step directly under a choice step gets a round icon.
 */
package com.velvevik.flowman.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.flowman.FlowIcons;
import com.velvevik.flowman.FlowStep;
import com.velvevik.flowman.step.Choice;
import com.velvevik.flowman.step.Group;
import com.velvevik.flowman.step.Simple;

import java.awt.Cursor;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class FlowTreeNode extends ALazyTreeNode {
	protected FlowStep mStep;

	public FlowTreeNode(FlowStep step, ATreeModel model) {
		super(model);
		init(step);
	}

	public FlowTreeNode(FlowStep step, ATreeNode parent) {
		super(parent);
		init(step);
	}

	/**
	 * Returns null and logs an error as soon as one name is missing; for example "a/b" yields
	 * [this, a, b], or null if "a" has no child "b". An empty string splits to one empty name, so
	 * it looks for a child named "".
	 */
	public TreePath findStep(String stepPath) {
		TreePath res = new TreePath(this);

		FlowTreeNode curNode = this;
		String[] path = stepPath.split("/");
		for (String curStepName : path) {
			curNode = curNode.getNode(curStepName);
			if (curNode == null) {
				ALog.logError("Unable to find flow step '%s', node '%s' does not exist.", stepPath, curStepName);
				return null;
			}
			res = res.pathByAddingChild(curNode);
		}

		return res;
	}

	/**
	 * Linear scan of the direct children by step name; with duplicate names the first match wins.
	 * Returns null when nothing matches.
	 */
	public FlowTreeNode getNode(String stepName) {
		for (int i = 0; i < getChildCount(); i++) {
			FlowTreeNode n = (FlowTreeNode) getChildAt(i);
			if (stepName.equals(n.mStep.getName()))
				return n;
		}
		return null;
	}

	protected void init(FlowStep step) {
		mStep = step;

		// Sorting stays off so children keep the order given by the group's step list.
		setSortChildren(false);
	}

	public FlowStep getStep() {
		return mStep;
	}

	/**
	 * A hand cursor only for steps that both have an action and are enabled; null otherwise.
	 */
	public Cursor getCursor() {
		if (mStep.hasAction() && mStep.isEnabled())
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		else
			return null;
	}

	// Node manipulation
	public int addChild(FlowTreeNode child, int index) {
		// Children are filled first so the insert lands in the real child list rather than a list
		// that is later rebuilt.
		populateChildrenAsNeeded();

		if (mChildren == null)
			return -1;

		// An index that is negative or not below the current size appends; with 3 children, index
		// 3 or 7 both append and return 3.
		if (index >= 0 && index < mChildren.size())
			mFTNChildren.add(index, child);
		else {
			mFTNChildren.add(child);
			return mFTNChildren.size() - 1;
		}

		return index;
	}

	public int removeChild(FlowTreeNode node) {
		if (mChildren == null)
			return -1;

		// Returns the removed position, or -1 if children were never built or the node is absent.
		int idx = mChildren.lastIndexOf(node);
		if (idx < 0)
			return -1;

		mChildren.remove(idx);
		return idx;
	}

	// ALazyTreeNode
	protected ArrayList<FlowTreeNode> mFTNChildren = null;
	@Override
	public ArrayList<FlowTreeNode> populateChildren() {
		// Non-group steps leave the list null, which matches isLeaf returning true for them.
		if (mStep instanceof Group) {
			mFTNChildren = new ArrayList<FlowTreeNode>();
			for (FlowStep step : ((Group) mStep).getSteps())
				mFTNChildren.add(new FlowTreeNode(step, FlowTreeNode.this));
		}
		return mFTNChildren;
	}


	// ATreeNode
	@Override
	public String getText() {
		return mStep.getName();
	}

	@Override
	public Icon getIcon() {
		if ((mStep instanceof Simple) &&
		    (getParent() instanceof FlowTreeNode)) {
			FlowTreeNode ftnParent = (FlowTreeNode) getParent();
			if (ftnParent.getStep() instanceof Choice) {
				return (FlowIcons.SIMPLE_ROUND);
			}
		}
		Icon stepIcon = (Icon) mStep.getValue(Action.SMALL_ICON);
		return (stepIcon != null) ? stepIcon : null;
	}

	@Override
	public boolean isLeaf() {
		return !(mStep instanceof Group);
	}


	@Override
	public String toString() {
		// Adds the step name in braces to the default text, which helps when logging nodes.
		return super.toString() + String.format("{%s}", getText());
	}
}
