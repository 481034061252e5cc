package com.velvevik.acl.ui.atree;

import javax.swing.tree.TreeNode;

/**
 * The model of an ATreeTable: a tree model whose nodes also have column values. The column
 * whose class is ATreeTableModel.class shows the tree itself.
 */
public abstract class ATreeTableModel extends ATreeModel {
	private static final long serialVersionUID = 1L;

	public ATreeTableModel(TreeNode root) {
		super(root);
	}

	public abstract int getColumnCount();

	public abstract String getColumnName(int column);

	public abstract Class<?> getColumnClass(int column);

	public abstract Object getValueAt(Object node, int column);

	public abstract boolean isCellEditable(Object node, int column);

	public abstract void setValueAt(Object value, Object node, int column);
}
