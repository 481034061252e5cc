package com.velvevik.acl.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.velvevik.acl.ui.atree.ATreeNode;

/**
 * Finds the nodes of a tree that match (e.g. whose text matches a regular expression) and steps
 * through them, selecting and revealing each in the tree.
 */
public class ATreeSearcher {

	public static final int BREADTHFIRST = 0;
	public static final int DEPTHFIRST = 1;

	/** The text of a node that patterns are matched against. */
	@FunctionalInterface
	public interface NodeToString {
		String toString(Object node);
	}

	/** An ATreeNode's text, else the node's toString. */
	public static final NodeToString DefaultNodeToString = node -> {
		if (node instanceof ATreeNode) {
			String t = ((ATreeNode) node).getText();
			return t == null ? "" : t;
		}
		return String.valueOf(node);
	};

	protected final JTree mTree;
	protected TreeModel mModel;
	protected final NodeToString mNodeToString;
	protected final ATreeUtil.TreePathFilter mFilter;
	protected int mIteration = DEPTHFIRST;
	protected TreePath mStart;

	protected Pattern mLastPattern;
	protected Predicate<TreePath> mMatcher;
	protected List<TreePath> mMatches = null;
	protected int mIndex = -1;

	public ATreeSearcher(JTree tree, TreePath start, NodeToString nodeToString, ATreeUtil.TreePathFilter filter) {
		mTree = tree;
		mModel = tree.getModel();
		mStart = start;
		mNodeToString = nodeToString == null ? DefaultNodeToString : nodeToString;
		mFilter = filter;
	}

	/** BREADTHFIRST or DEPTHFIRST. */
	public void setIteration(int iteration) {
		mIteration = iteration;
		invalidate();
	}

	public void setModel(TreeModel model) {
		mModel = model;
		invalidate();
	}

	public TreeModel getModel() {
		return mModel;
	}

	/** Forgets the matches (the tree changed); the next step searches again. */
	public void invalidate() {
		mMatches = null;
		mIndex = -1;
	}

	public Pattern getLastPattern() {
		return mLastPattern;
	}

	/** Searches for nodes whose text contains a match of pattern; null clears the matches. */
	public void searchFor(Pattern pattern) {
		mLastPattern = pattern;
		if (pattern == null) {
			mMatcher = null;
			mMatches = new ArrayList<>();
			mIndex = -1;
			return;
		}
		search(p -> pattern.matcher(mNodeToString.toString(p.getLastPathComponent())).find());
	}

	/** Searches for the paths that matcher accepts. */
	public void search(Predicate<TreePath> matcher) {
		mMatcher = matcher;
		mMatches = null;
		mIndex = -1;
		ensureMatches();
		// Start after the start path, if it is one of the matches.
		if (mStart != null) {
			int i = mMatches.indexOf(mStart);
			if (i >= 0)
				mIndex = i - 1;
		}
	}

	protected void ensureMatches() {
		if (mMatches != null)
			return;
		mMatches = new ArrayList<>();
		if (mMatcher == null || mModel == null)
			return;
		Iterable<TreePath> all = mIteration == BREADTHFIRST ? ATreeUtil.getBreadthFirstItr(mModel)
				: ATreeUtil.getDepthFirstItr(mModel);
		for (TreePath p : all) {
			if (mFilter != null && !mFilter.accept(p))
				continue;
			if (mMatcher.test(p))
				mMatches.add(p);
		}
	}

	public int getMatchCount() {
		ensureMatches();
		return mMatches.size();
	}

	/** The index of the current match, -1 before the first step. */
	public int getIndex() {
		return mIndex;
	}

	public boolean hasNext() {
		ensureMatches();
		return !mMatches.isEmpty();
	}

	/** Selects the next match (after the last, the first again); false when there is none. */
	public boolean next() {
		ensureMatches();
		if (mMatches.isEmpty())
			return false;
		mIndex = (mIndex + 1) % mMatches.size();
		show(mMatches.get(mIndex));
		return true;
	}

	/** Selects the previous match (before the first, the last); false when there is none. */
	public boolean back() {
		ensureMatches();
		if (mMatches.isEmpty())
			return false;
		mIndex = mIndex <= 0 ? mMatches.size() - 1 : mIndex - 1;
		show(mMatches.get(mIndex));
		return true;
	}

	protected void show(TreePath p) {
		mStart = p;
		if (mTree.getModel() != mModel)
			return;
		mTree.setSelectionPath(p);
		mTree.scrollPathToVisible(p);
	}

	// ---------------------------------------------------------------------------------------

	/** Previous and next buttons with a label of the match count, for a searcher. */
	public static class ButtonsUI extends JPanel {
		private static final long serialVersionUID = 1L;

		protected final ATreeSearcher mSearcher;
		protected final JButton mBtnPrev = new JButton("Previous");
		protected final JButton mBtnNext = new JButton("Next");
		protected final JLabel mLblStatus = new JLabel();
		protected final GridBagManager mLayout;
		protected Icon mIconPrev, mIconPrevDisabled, mIconNext, mIconNextDisabled;
		protected boolean mCancelable = false;

		protected ButtonsUI(ATreeSearcher searcher) {
			mSearcher = searcher;
			mLayout = GridBagManager.layout(this);
			for (JButton b : new JButton[] { mBtnPrev, mBtnNext }) {
				b.setMargin(new Insets(0, 2, 0, 2));
				b.setFocusable(false);
			}
			mBtnPrev.setToolTipText("Previous match");
			mBtnNext.setToolTipText("Next match");
			mBtnPrev.addActionListener(e -> step(false));
			mBtnNext.addActionListener(e -> step(true));
		}

		/** Adds the buttons and the status label after the caller's own controls. */
		protected void addButtons() {
			mLayout.add(mBtnPrev, GridBagManager.LEFT.noInsets());
			mLayout.add(mBtnNext, GridBagManager.LEFT.noInsets());
			mLayout.add(mLblStatus, GridBagManager.LEFT.insets(0, 4, 0, 2));
			updateButtons();
		}

		public ATreeSearcher getSearcher() {
			return mSearcher;
		}

		/** Icons of the buttons, enabled and disabled; null keeps the text only. */
		public void setButtonIcons(Icon prev, Icon prevDisabled, Icon next, Icon nextDisabled) {
			mIconPrev = prev;
			mIconPrevDisabled = prevDisabled;
			mIconNext = next;
			mIconNextDisabled = nextDisabled;
			mBtnPrev.setIcon(prev);
			mBtnPrev.setDisabledIcon(prevDisabled);
			mBtnNext.setIcon(next);
			mBtnNext.setDisabledIcon(nextDisabled);
		}

		/** Texts of the buttons; null shows no text. */
		public void setButtonText(String prev, String next) {
			mBtnPrev.setText(prev);
			mBtnNext.setText(next);
		}

		/** Whether Escape in this panel clears the search. */
		public void setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			String key = "ATreeSearcher.cancel";
			if (cancelable) {
				getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
						.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
				getActionMap().put(key, new AbstractAction() {
					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(ActionEvent e) {
						cancel();
					}
				});
			} else {
				getActionMap().remove(key);
			}
		}

		/** The tree's model changed (null: no tree to search). */
		public void setModel(TreeModel model) {
			mSearcher.setModel(model);
			updateButtons();
		}

		protected void cancel() {
			mSearcher.invalidate();
			updateButtons();
		}

		protected void step(boolean forward) {
			if (forward)
				mSearcher.next();
			else
				mSearcher.back();
			updateButtons();
		}

		protected void updateButtons() {
			boolean enabled = mSearcher.getModel() != null && mSearcher.mMatches != null && !mSearcher.mMatches.isEmpty();
			mBtnPrev.setEnabled(enabled);
			mBtnNext.setEnabled(enabled);
			if (mSearcher.mMatches == null)
				mLblStatus.setText("");
			else if (mSearcher.mMatches.isEmpty())
				mLblStatus.setText("none");
			else
				mLblStatus.setText(String.format("%d/%d", mSearcher.getIndex() + 1, mSearcher.mMatches.size()));
		}
	}

	/**
	 * A search field (regular expression, not case sensitive) with previous and next buttons.
	 * Typing searches after a short pause and selects the first match; Enter steps to the next.
	 */
	public static class UI extends ButtonsUI {
		private static final long serialVersionUID = 1L;

		protected final JTextField mTxtPattern = new JTextField(12);
		protected final Timer mTimer;

		public UI(JTree tree, TreePath start, NodeToString nodeToString, ATreeUtil.TreePathFilter filter) {
			super(new ATreeSearcher(tree, start, nodeToString, filter));
			mTxtPattern.setToolTipText("Regular expression to find in the tree");
			mLayout.add(mTxtPattern, GridBagManager.FILLX.noInsets());
			addButtons();
			mTimer = new Timer(300, e -> search());
			mTimer.setRepeats(false);
			mTxtPattern.getDocument().addDocumentListener(ADocumentListener.create(e -> mTimer.restart()));
			mTxtPattern.addActionListener(e -> {
				if (mTimer.isRunning()) {
					mTimer.stop();
					search();
				} else {
					step(true);
				}
			});
		}

		public JTextField getTextField() {
			return mTxtPattern;
		}

		protected void search() {
			String s = mTxtPattern.getText();
			Pattern p = null;
			boolean valid = true;
			if (!s.isEmpty()) {
				try {
					p = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
				} catch (PatternSyntaxException e) {
					valid = false;
				}
			}
			mTxtPattern.setForeground(valid ? UIManager.getColor("TextField.foreground") : java.awt.Color.RED);
			if (!valid)
				return;
			mSearcher.searchFor(p);
			if (p != null)
				mSearcher.next();
			updateButtons();
		}

		@Override
		protected void cancel() {
			mTxtPattern.setText("");
			mTimer.stop();
			super.cancel();
		}

		@Override
		public void requestFocus() {
			mTxtPattern.requestFocusInWindow();
		}
	}
}
