package com.velvevik.acl.ui.atree;

/**
 * A tree table model with the usual defaults: the tree column (class ATreeTableModel.class) is
 * editable, so clicks reach the tree; the other columns are not, and column 0 is the tree.
 */
public abstract class AAbstractTreeTableModel extends ATreeTableModel {
	private static final long serialVersionUID = 1L;

	protected ATreeNode mRoot;

	public AAbstractTreeTableModel(ATreeNode root) {
		super(root);
		mRoot = root;
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == 0 ? ATreeTableModel.class : Object.class;
	}

	@Override
	public boolean isCellEditable(Object node, int column) {
		return getColumnClass(column) == ATreeTableModel.class;
	}

	@Override
	public void setValueAt(Object value, Object node, int column) {
	}
}
