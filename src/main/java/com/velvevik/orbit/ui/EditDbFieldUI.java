/*
 * A document-modal dialog that shows one database field's name and declared type, its current
 * value read-only, and an editor for a new value, and saves through that editor when OK is
 * pressed. edit() and editSet() get the editor from DbFieldEditor.getFieldEditor and block in
 * setVisible until the dialog closes. They then read mNewVal, which save() fills from the editor;
 * a non-null value is what tells callers that something was written. For a set of objects, the
 * editor is built against the first object, and after the dialog closes the same editor is
 * retargeted to every object in turn and saved again.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.editors.DbFieldEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class EditDbFieldUI extends DbDialog {

	/**
	 * Shows the prompting dialog.
	 *
	 * @param dbo  database object this is the field of
	 * @param dbfd field def
	 * @param w    parent component
	 * @return true if field has been set
	 */
	public static boolean edit(DbObject dbo, DbFieldDef dbfd, Component w) {
		DbFieldEditor<?> fe = DbFieldEditor.getFieldEditor(dbfd, dbo);
		if (fe == null)
			return false;
		EditDbFieldUI dlg = new EditDbFieldUI(dbo, dbfd, fe, w);
		dlg.setVisible(true);
		// setVisible blocks here because of document modality. mNewVal is non-null only when OK
		// found a new value and save() succeeded; Cancel, "no new value" and a failed save all
		// leave it null.
		return dlg.mNewVal != null;
	}

	public static boolean editSet(Set<DbObject> dbos, DbFieldDef dbfd, Component w) {
		// The set must be non-empty, since next() on an empty iterator throws. The editor and the
		// old value shown both come from this first element.
		DbObject dbo = dbos.iterator().next();
		DbFieldEditor<?> fe = DbFieldEditor.getFieldEditor(dbfd, dbo);
		if (fe == null)
			return false;
		EditDbFieldUI dlg = new EditDbFieldUI(dbo, dbfd, fe, w);

		dlg.setTitle(String.format("Edit Field ... (%d)", dbos.size()));
		dlg.setVisible(true);
		// Each object, the first included, is retargeted and saved after the dialog has closed,
		// and every save result is ORed into change.
		boolean change = (dlg.mNewVal != null);
		for (DbObject obj : dbos) {
			dlg.changeTarget(obj);
			change |= dlg.save();
		}

		return change;
	}

	protected DbObject mDbObj;
	protected DbFieldDef mDbField;
	/**
	 * Package-private so the static helpers can read it after the dialog closes; null means
	 * nothing was saved.
	 */
	Object mNewVal = null;
	protected DbFieldEditor<?> mFieldEditor;

	public <T> EditDbFieldUI(DbObject dbo, DbFieldDef dbfd,
	                         DbFieldEditor<T> fe, Component owner) {
		super(dbo.getDb(), owner, "Edit Field", Dialog.ModalityType.DOCUMENT_MODAL);
		setRecallBounds(false);
		mDbObj = dbo;
		mDbField = dbfd;
		mFieldEditor = fe;
		setTitle(String.format("Edit Field \'%s\'",
				mDbObj.toString()));
		GridBagManager l = GridBagManager.layout((Container) getContentPane());
		l.add("Field:");
		// field name
		JTextField lblFieldName = (JTextField) l.add(new JTextField(dbfd.getName()));
		lblFieldName.setEditable(false);
		lblFieldName.setBackground(null);
		lblFieldName.setBorder(null);
		// A field def without a declared class is shown as "[runtime]" in the tooltip.
		String type = (dbfd.getFieldClass() == null) ? "[runtime]" :
				(dbfd.getFieldClass().getName());
		String tt = String.format("Decalared Type: %s", type);
		lblFieldName.setToolTipText(tt);
		l.newline();

		// old value
		l.add("Old value:", GridBagManager.TOPLEFT);
		JTextField txtOld =
				(JTextField) l.add(new JTextField(fe.getValueAsString(fe.getOldValue())),
						GridBagManager.FILLX);
		txtOld.setEditable(false);
		l.newline();

		// new value
		l.add("New value:", GridBagManager.TOPLEFT);
		GridBagConstraints newEditorConstraints =
				mFieldEditor.getPreferredConstraints();
		l.add(mFieldEditor.getEditor(), newEditorConstraints);
		// If the old value's text field is wider than the editor, it is shrunk to the editor's
		// width while keeping its height, so a long old value does not widen the dialog.
		Dimension oldDim = txtOld.getPreferredSize();
		Dimension newDim = mFieldEditor.getEditor().getPreferredSize();
		if (oldDim.width > newDim.width)
			txtOld.setPreferredSize(new Dimension(newDim.width, oldDim.height));

		// A vertical filler is added only when the editor does not stretch vertically itself, so
		// extra height goes to exactly one of them.
		if (newEditorConstraints.fill != GridBagConstraints.VERTICAL &&
				newEditorConstraints.fill != GridBagConstraints.BOTH)
			l.addFillY();
		l.newline();

		// buttons
		l.push(GridBagManager.FILLX_REMAINX.noInsets());
		l.addFillX();
		JButton btnOK = (JButton) l.add(new JButton("OK"));
		btnOK.addActionListener(mOK);
		JButton btnCancel = (JButton) l.add(new JButton("Cancel"));
		l.pop();

		UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOK);
		pack();
		setMinimumSize(getMinimumSize());
		UIUtil.center(this);
	}

	/**
	 * Focus can only be requested once the window has a native peer, so it is done after
	 * super.addNotify().
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		// give focus to new value field after being added to GUI component
		// hierarchy
		mFieldEditor.getEditor().requestFocus();
	}

	/**
	 * Points the shared editor and mDbObj at another object so the next save() writes there.
	 */
	private void changeTarget(DbObject obj) {
		mFieldEditor.changeTarget(obj);
		mDbObj = obj;
	}

	private boolean save() {
		mNewVal = mFieldEditor.getNewValue();
		return mFieldEditor.saveNewValue();
	}

	/**
	 * With no new value the dialog closes without saving, leaving mNewVal null. An invalid value
	 * keeps the dialog open and focuses the editor. A failed save resets mNewVal so callers see no
	 * change, and the dialog stays open.
	 */
	protected ActionListener mOK = e -> {
		if (mFieldEditor.hasNewValue()) {
			if (!mFieldEditor.validateNewValue()) {
				mFieldEditor.getEditor().requestFocus();
				JOptionPane.
						showMessageDialog(mFieldEditor.getEditor(), "Invalid value.", "Error",
								JOptionPane.ERROR_MESSAGE);
				return; // invalid, don't close dialog
			}
			if (!save()) {
				JOptionPane.
						showMessageDialog(mFieldEditor.getEditor(), "Error saving value.", "Error",
								JOptionPane.ERROR_MESSAGE);
				mNewVal = null; // flag cancel
				return;
			}
		}
		UIUtil.closeWindow(EditDbFieldUI.this);
	};
}
