package com.velvevik.acl.ui.atree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * A table whose rows are the visible nodes of a tree: the column of class ATreeTableModel.class
 * draws the tree (with its handles; clicks there expand and collapse), the other columns show
 * the model's values for each node. Row selection and tree selection are the same.
 */
public class ATreeTable extends JTable {
	private static final long serialVersionUID = 1L;

	protected final TreeRenderer mTree;
	protected ATreeTableModel mTreeTableModel;
	protected TableAdapter mAdapter;

	public ATreeTable(ATreeTableModel model) {
		mTree = new TreeRenderer();
		// Tree and table share one selection.
		SelectionSync sync = new SelectionSync();
		mTree.setSelectionModel(sync);
		setSelectionModel(sync.getListSelectionModel());
		setShowGrid(false);
		setIntercellSpacing(new java.awt.Dimension(0, 0));
		setTreeTableModel(model);
	}

	/** Shows model; the tree's expansion starts afresh. */
	public void setTreeTableModel(ATreeTableModel model) {
		mTreeTableModel = model;
		mTree.setModel(model);
		if (mAdapter != null)
			mAdapter.detach();
		mAdapter = new TableAdapter(model);
		setModel(mAdapter);
		setDefaultRenderer(ATreeTableModel.class, mTree);
		setDefaultEditor(ATreeTableModel.class, new TreeColumnEditor());
		mTree.setRowHeight(getRowHeight());
	}

	public ATreeTableModel getTreeModel() {
		return mTreeTableModel;
	}

	/** The tree drawn in the tree column; its rows are the table's rows. */
	public ATree getTree() {
		return mTree;
	}

	/** The node shown in row, or null for no such row. */
	public Object getTreeNode(int row) {
		if (row < 0)
			return null;
		TreePath p = mTree.getPathForRow(row);
		return p == null ? null : p.getLastPathComponent();
	}

	public void setRootVisible(boolean visible) {
		mTree.setRootVisible(visible);
		mAdapter.fireTableDataChanged();
	}

	public void setShowsRootHandles(boolean show) {
		mTree.setShowsRootHandles(show);
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		if (mTree != null && mTree.getRowHeight() != rowHeight)
			mTree.setRowHeight(rowHeight);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		if (mTree != null)
			mTree.updateUI();
	}

	/** The column that shows the tree, or -1. */
	protected int getTreeColumn() {
		for (int c = 0; c < getColumnCount(); c++)
			if (getColumnClass(c) == ATreeTableModel.class)
				return c;
		return -1;
	}

	/** The tree, painted one row at a time into the tree column's cells. */
	protected class TreeRenderer extends ATree implements TableCellRenderer {
		private static final long serialVersionUID = 1L;
		protected int mVisibleRow;
		protected Color mCellBackground;

		TreeRenderer() {
			super(new ATreeModel());
			setOpaque(false);
		}

		@Override
		public void setBounds(int x, int y, int w, int h) {
			// As tall as the whole table, so every row is laid out.
			super.setBounds(x, 0, w, ATreeTable.this.getHeight());
		}

		@Override
		public void paint(Graphics g) {
			if (mCellBackground != null) {
				g.setColor(mCellBackground);
				g.fillRect(0, 0, getWidth(), getRowHeight());
			}
			g.translate(0, -mVisibleRow * getRowHeight());
			super.paint(g);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			mCellBackground = isSelected ? table.getSelectionBackground() : table.getBackground();
			mVisibleRow = row;
			return this;
		}
	}

	/** Passes clicks in the tree column to the tree (handles) and never edits. */
	protected class TreeColumnEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			return mTree;
		}

		@Override
		public Object getCellEditorValue() {
			return null;
		}

		@Override
		public boolean isCellEditable(EventObject e) {
			if (e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) e;
				int col = columnAtPoint(me.getPoint());
				Rectangle cell = getCellRect(0, col, true);
				MouseEvent te = new MouseEvent(mTree, me.getID(), me.getWhen(), me.getModifiersEx(),
						me.getX() - cell.x, me.getY(), me.getClickCount(), me.isPopupTrigger(), me.getButton());
				mTree.dispatchEvent(te);
			}
			return false;
		}
	}

	/** The table view of the tree's visible rows. */
	protected class TableAdapter extends AbstractTableModel implements TreeExpansionListener, TreeModelListener {
		private static final long serialVersionUID = 1L;
		protected final ATreeTableModel mModel;

		TableAdapter(ATreeTableModel model) {
			mModel = model;
			mTree.addTreeExpansionListener(this);
			model.addTreeModelListener(this);
		}

		void detach() {
			mTree.removeTreeExpansionListener(this);
			mModel.removeTreeModelListener(this);
		}

		@Override
		public int getRowCount() {
			return mTree.getRowCount();
		}

		@Override
		public int getColumnCount() {
			return mModel.getColumnCount();
		}

		@Override
		public String getColumnName(int column) {
			return mModel.getColumnName(column);
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return mModel.getColumnClass(column);
		}

		@Override
		public Object getValueAt(int row, int column) {
			Object node = getTreeNode(row);
			return node == null ? null : mModel.getValueAt(node, column);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			Object node = getTreeNode(row);
			return node != null && mModel.isCellEditable(node, column);
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			Object node = getTreeNode(row);
			if (node != null)
				mModel.setValueAt(value, node, column);
		}

		private void changedLater() {
			// After the tree has updated its rows.
			SwingUtilities.invokeLater(this::fireTableDataChanged);
		}

		@Override
		public void treeExpanded(TreeExpansionEvent event) {
			fireTableDataChanged();
		}

		@Override
		public void treeCollapsed(TreeExpansionEvent event) {
			fireTableDataChanged();
		}

		@Override
		public void treeNodesChanged(TreeModelEvent e) {
			changedLater();
		}

		@Override
		public void treeNodesInserted(TreeModelEvent e) {
			changedLater();
		}

		@Override
		public void treeNodesRemoved(TreeModelEvent e) {
			changedLater();
		}

		@Override
		public void treeStructureChanged(TreeModelEvent e) {
			changedLater();
		}
	}

	/** A tree selection model driven by the table's row selection. */
	protected class SelectionSync extends DefaultTreeSelectionModel implements ListSelectionListener {
		private static final long serialVersionUID = 1L;
		protected boolean mUpdating = false;

		SelectionSync() {
			getListSelectionModel().addListSelectionListener(this);
			setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
		}

		ListSelectionModel getListSelectionModel() {
			return listSelectionModel;
		}

		@Override
		public void resetRowSelection() {
			// The list selection is the master; the tree must not rewrite it.
			if (!mUpdating) {
				mUpdating = true;
				try {
					super.resetRowSelection();
				} finally {
					mUpdating = false;
				}
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (mUpdating || e.getValueIsAdjusting())
				return;
			mUpdating = true;
			try {
				clearSelection();
				int min = listSelectionModel.getMinSelectionIndex();
				int max = listSelectionModel.getMaxSelectionIndex();
				if (min >= 0) {
					for (int i = min; i <= max; i++) {
						if (listSelectionModel.isSelectedIndex(i)) {
							TreePath p = mTree.getPathForRow(i);
							if (p != null)
								addSelectionPath(p);
						}
					}
				}
			} finally {
				mUpdating = false;
			}
		}
	}
}
