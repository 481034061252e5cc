package com.velvevik.acl.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;

public class ATreeUtil {

	private ATreeUtil() {
	}

	/** Which tree paths take part (e.g. in a search). */
	@FunctionalInterface
	public interface TreePathFilter {
		boolean accept(TreePath path);
	}

	/** All paths of model, level by level from the root. Lazy nodes get populated. */
	public static IterableIterator<TreePath> getBreadthFirstItr(final TreeModel model) {
		return new AIterableItr<>(new Iterator<TreePath>() {
			private final Deque<TreePath> mQueue = initial(model);

			@Override
			public boolean hasNext() {
				return !mQueue.isEmpty();
			}

			@Override
			public TreePath next() {
				if (mQueue.isEmpty())
					throw new NoSuchElementException();
				TreePath p = mQueue.removeFirst();
				Object node = p.getLastPathComponent();
				int n = model.getChildCount(node);
				for (int i = 0; i < n; i++)
					mQueue.addLast(p.pathByAddingChild(model.getChild(node, i)));
				return p;
			}
		});
	}

	/** All paths of model, each node before its children (pre-order). Lazy nodes get populated. */
	public static IterableIterator<TreePath> getDepthFirstItr(final TreeModel model) {
		return new AIterableItr<>(new Iterator<TreePath>() {
			private final Deque<TreePath> mStack = initial(model);

			@Override
			public boolean hasNext() {
				return !mStack.isEmpty();
			}

			@Override
			public TreePath next() {
				if (mStack.isEmpty())
					throw new NoSuchElementException();
				TreePath p = mStack.removeFirst();
				Object node = p.getLastPathComponent();
				int n = model.getChildCount(node);
				for (int i = n - 1; i >= 0; i--)
					mStack.addFirst(p.pathByAddingChild(model.getChild(node, i)));
				return p;
			}
		});
	}

	private static Deque<TreePath> initial(TreeModel model) {
		Deque<TreePath> d = new ArrayDeque<>();
		if (model != null && model.getRoot() != null)
			d.add(new TreePath(model.getRoot()));
		return d;
	}

	/** Expands every node of tree. */
	public static void expandAll(JTree tree) {
		for (int row = 0; row < tree.getRowCount(); row++)
			tree.expandRow(row);
	}

	/**
	 * Collapses every node of tree; the root stays expanded (its children showing) unless
	 * includeRoot.
	 */
	public static void compressAll(JTree tree, boolean includeRoot) {
		for (int row = tree.getRowCount() - 1; row >= 0; row--) {
			TreePath p = tree.getPathForRow(row);
			if (p.getPathCount() > 1 || includeRoot)
				tree.collapseRow(row);
		}
		if (!includeRoot && tree.getModel().getRoot() != null)
			tree.expandPath(new TreePath(tree.getModel().getRoot()));
	}

	/**
	 * The expanded and selected paths of a tree, remembered by the texts of their nodes, so they
	 * can be restored after the tree's nodes were rebuilt.
	 */
	public static class NodeTextTreeState {
		protected final List<List<String>> mExpanded = new ArrayList<>();
		protected final List<List<String>> mSelected = new ArrayList<>();

		public static NodeTextTreeState from(JTree tree) {
			NodeTextTreeState s = new NodeTextTreeState();
			Object root = tree.getModel().getRoot();
			if (root != null) {
				Enumeration<TreePath> e = tree.getExpandedDescendants(new TreePath(root));
				if (e != null)
					while (e.hasMoreElements())
						s.mExpanded.add(texts(e.nextElement()));
			}
			TreePath[] sel = tree.getSelectionPaths();
			if (sel != null)
				for (TreePath p : sel)
					s.mSelected.add(texts(p));
			return s;
		}

		/** Expands and selects the paths of tree whose node texts match the remembered ones. */
		public void to(JTree tree) {
			for (List<String> t : mExpanded) {
				TreePath p = find(tree.getModel(), t);
				if (p != null)
					tree.expandPath(p);
			}
			List<TreePath> sel = new ArrayList<>();
			for (List<String> t : mSelected) {
				TreePath p = find(tree.getModel(), t);
				if (p != null)
					sel.add(p);
			}
			if (!sel.isEmpty())
				tree.setSelectionPaths(sel.toArray(new TreePath[0]));
		}

		private static List<String> texts(TreePath p) {
			List<String> l = new ArrayList<>();
			for (Object o : p.getPath())
				l.add(String.valueOf(o));
			return l;
		}

		private static TreePath find(TreeModel model, List<String> texts) {
			Object node = model.getRoot();
			if (node == null || texts.isEmpty() || !String.valueOf(node).equals(texts.get(0)))
				return null;
			TreePath p = new TreePath(node);
			for (int i = 1; i < texts.size(); i++) {
				Object next = null;
				int n = model.getChildCount(node);
				for (int c = 0; c < n && next == null; c++) {
					Object child = model.getChild(node, c);
					if (String.valueOf(child).equals(texts.get(i)))
						next = child;
				}
				if (next == null)
					return null;
				node = next;
				p = p.pathByAddingChild(node);
			}
			return p;
		}
	}
}
