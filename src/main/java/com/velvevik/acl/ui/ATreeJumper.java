package com.velvevik.acl.ui;

import javax.swing.JTree;

/**
 * Steps through the nodes of a tree whose objects match (e.g. are in the current selection):
 * a mapper gives each node's object, a matcher accepts objects.
 */
public class ATreeJumper {

	private ATreeJumper() {
	}

	/** The object a node stands for, or null. */
	@FunctionalInterface
	public interface TreeNodeMapper<T> {
		T map(Object node);
	}

	@FunctionalInterface
	public interface JumpMatcher<T> {
		boolean match(T obj);
	}

	/**
	 * Previous and next buttons; each press looks at the tree again (the matching objects may
	 * have changed) and selects the next or previous matching node.
	 */
	public static class UI<T> extends ATreeSearcher.ButtonsUI {
		private static final long serialVersionUID = 1L;

		protected final TreeNodeMapper<T> mMapper;
		protected final JumpMatcher<T> mMatcher;

		public UI(JTree tree, TreeNodeMapper<T> mapper, JumpMatcher<T> matcher, ATreeUtil.TreePathFilter filter) {
			super(new ATreeSearcher(tree, tree.getSelectionPath(), null, filter));
			mMapper = mapper;
			mMatcher = matcher;
			mLayout.add("Selected:", GridBagManager.LEFT.insets(0, 2, 0, 4));
			addButtons();
			mBtnPrev.setEnabled(true);
			mBtnNext.setEnabled(true);
		}

		@Override
		protected void step(boolean forward) {
			int index = mSearcher.getIndex();
			mSearcher.search(p -> mMatcher.match(mMapper.map(p.getLastPathComponent())));
			// Keep the place in the sequence when the matches did not move.
			if (index >= 0 && index < mSearcher.getMatchCount())
				mSearcher.mIndex = index;
			super.step(forward);
		}

		@Override
		protected void updateButtons() {
			super.updateButtons();
			boolean enabled = mSearcher.getModel() != null;
			mBtnPrev.setEnabled(enabled);
			mBtnNext.setEnabled(enabled);
		}

		@Override
		public void requestFocus() {
			mBtnNext.requestFocusInWindow();
		}
	}
}
