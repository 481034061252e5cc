/*
 * Shows a modal Swing dialog over a CSVIOWizard's header and column order. createRows turns the
 * wizard's state into one Row list. The table model, the Up and Down handlers and the OK handler
 * all share that list and change it in place. The wizard is changed only on OK, so Cancel or
 * closing the window leaves its order as it was. showMe needs setWizard first; without a wizard it
 * logs an error and returns.
 */
package com.velvevik.acl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * A modal dialog to pick and order the columns a {@link CSVIOWizard} writes: tick the columns to
 * write, move them with Up and Down; OK hands the new order to the wizard.
 */
public class CSVIOWizardUI {
	protected final Component mOwner;
	protected CSVIOWizard mWizard;

	/**
	 * One table line: mWrite backs the editable tick box, and mName is the fixed column name.
	 */
	protected static class Row {
		boolean mWrite;
		final String mName;

		Row(boolean write, String name) {
			mWrite = write;
			mName = name;
		}
	}

	public CSVIOWizardUI(Component owner) {
		mOwner = owner;
	}

	public void setWizard(CSVIOWizard wizard) {
		mWizard = wizard;
	}

	/** The columns in display order: the written ones in their order, then the others. */
	protected List<Row> createRows() {
		List<Row> rows = new ArrayList<>();
		// Written columns come first in the wizard's order, then the unticked rest in header
		// order. For example, header A,B,C with order C,A gives rows C (ticked), A (ticked), B.
		for (String c : mWizard.getColumnOrder()) {
			rows.add(new Row(true, c));
		}
		for (String c : mWizard.getHeader()) {
			if (!mWizard.getColumnOrder().contains(c)) {
				rows.add(new Row(false, c));
			}
		}
		return rows;
	}

	/** Shows the dialog and waits until it is closed. */
	public void showMe() {
		if (mWizard == null) {
			ALog.logError("No CSV wizard to edit.");
			return;
		}
		// The dialog is owned by the window that holds mOwner. It has no owner when mOwner is null
		// or is not yet inside a window.
		Window w = mOwner == null ? null : (mOwner instanceof Window ? (Window) mOwner : SwingUtilities.getWindowAncestor(mOwner));
		// The dialog is modal, so setVisible at the end blocks until OK or Cancel disposes it.
		JDialog dlg = new JDialog(w, "CSV Column Wizard", JDialog.DEFAULT_MODALITY_TYPE);
		List<Row> rows = createRows();
		AbstractTableModel model = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return rows.size();
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			@Override
			public String getColumnName(int col) {
				return col == 0 ? "Write" : "Column";
			}

			// Boolean as the class of column 0 makes JTable draw and edit that column as a check
			// box.
			@Override
			public Class<?> getColumnClass(int col) {
				return col == 0 ? Boolean.class : String.class;
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				return col == 0;
			}

			@Override
			public Object getValueAt(int row, int col) {
				return col == 0 ? rows.get(row).mWrite : rows.get(row).mName;
			}

			@Override
			public void setValueAt(Object v, int row, int col) {
				if (col == 0) {
					rows.get(row).mWrite = Boolean.TRUE.equals(v);
				}
			}
		};
		JTable table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(0).setMaxWidth(60);

		JButton up = new JButton("Up");
		JButton down = new JButton("Down");
		up.addActionListener(e -> move(table, model, rows, -1));
		down.addActionListener(e -> move(table, model, rows, 1));
		JPanel moves = new JPanel(new GridLayout(0, 1, 4, 4));
		moves.add(up);
		moves.add(down);
		JPanel east = new JPanel(new BorderLayout());
		east.add(moves, BorderLayout.NORTH);

		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ok.addActionListener(e -> {
			// A tick still being edited reaches its Row only when editing stops; without this step
			// the last click could be lost.
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			// The new order is the ticked rows, from top to bottom.
			List<String> order = new ArrayList<>();
			for (Row r : rows) {
				if (r.mWrite) {
					order.add(r.mName);
				}
			}
			// setColumnOrder also records a script fragment for this change.
			mWizard.setColumnOrder(order);
			dlg.dispose();
		});
		cancel.addActionListener(e -> dlg.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		content.add(east, BorderLayout.EAST);
		content.add(buttons, BorderLayout.SOUTH);
		dlg.setContentPane(content);
		dlg.getRootPane().setDefaultButton(ok);
		dlg.pack();
		dlg.setLocationRelativeTo(w);
		dlg.setVisible(true);
	}

	/**
	 * Moves the selected row one place up (delta -1) or down (delta 1) and keeps it selected.
	 * Nothing happens with no selection or at either end. For example, rows A,B,C with B selected
	 * and delta -1 give B,A,C with row 0 selected.
	 */
	protected void move(JTable table, AbstractTableModel model, List<Row> rows, int delta) {
		int i = table.getSelectedRow();
		int j = i + delta;
		if (i < 0 || j < 0 || j >= rows.size()) {
			return;
		}
		// Removing first and then inserting at j works both ways, because j is next to i.
		rows.add(j, rows.remove(i));
		model.fireTableDataChanged();
		table.setRowSelectionInterval(j, j);
	}
}
