/*
 * Renames a device template from a modal dialog by building a command string that calls back into
 * the static renameTemplate. rename rejects design templates, then shows the dialog. The dialog
 * keeps OK enabled only while the trimmed new name is non-empty. On OK it rejects a name already
 * used in the template's substrate, then passes the escaped old name, new name and substrate name
 * to Cp.exec, which leads to renameTemplate looking the template up and calling setName.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ADocumentAdapter;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RenameDeviceTemplateUI
{

	//
	// Rename Template
	//

	public static boolean renameTemplate(String templateName, String newName, String substrateName)
	{
		// Both lookups go by name, so the command string carries names rather than object
		// references.
		Substrate s = Substrate.getSubstrate(OrbitIO.getCurDb(), substrateName);

		DeviceTemplate dt = DeviceTemplate.getDeviceTemplate(s, templateName);

		if (dt == null) {

			ALog.logError("No device template named '%s' exists in the current database.",
					templateName);

			return false;
		}

		dt.setName(newName);

		return true;
	}

	/**
	 * Returns true once the modal dialog has been shown and closed, whether or not a rename
	 * happened; false only for design templates.
	 */
	public static boolean rename(Window dlgOwner, DeviceTemplate dt)
	{
		if (Design.getIsDesign(dt)) {
			JOptionPane
					.showMessageDialog(dlgOwner, "Cannot rename design template.",
							"Rename Device Template", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		RenameDeviceTemplateDlg dlg = new RenameDeviceTemplateDlg(dlgOwner, dt);
		dlg.setVisible(true);
		return true;
	}

	private static String quoteArg(String value)
	{
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again; for example a"b becomes a\"b inside the quoted argument.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
				.replace("\r", "\\r");
	}

	//
	// Rename Template Dlg
	//
	static class RenameDeviceTemplateDlg extends ADialog
	{
		protected DeviceTemplate mDT;

		protected JTextField mTxtNewName;

		protected JButton mBtnOk;

		public RenameDeviceTemplateDlg(Window owner, DeviceTemplate dt)
		{
			super(owner);

			setTitle("Rename Device Template");
			mDT = dt;
			setModal(true);

			GridBagManager l = new GridBagManager(getContentPane());

			l.add("Current name:");
			l.add(mDT.getName());
			l.newline();

			l.add("New name:");
			mTxtNewName = new JTextField(20);
			l.add(mTxtNewName, GridBagManager.FILLX);

			mTxtNewName.getDocument().addDocumentListener(mNameChangeListener);

			l.newline();

			l.pushFillXRemainX();
			l.addFillX();
			mBtnOk = new JButton("OK");
			l.add(mBtnOk, GridBagManager.RIGHT);
			mBtnOk.addActionListener(mOk);
			JButton btnCancel = new JButton("Cancel");
			l.add(btnCancel, GridBagManager.RIGHT);
			l.pop();
			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);
			pack();
			UIUtil.center(this);
			// Sets the OK state through the listener before setText fills in the current name,
			// which changes the document again.
			mNameChangeListener.changedUpdate(null);
			mTxtNewName.setText(mDT.getName());
		}

		protected DocumentListener mNameChangeListener = new ADocumentAdapter() {
			@Override
			public void documentChanged(DocumentEvent e)
			{
				super.documentChanged(e);
				mBtnOk.setEnabled(mTxtNewName.getText().trim().length() > 0);
			}
		};

		protected ActionListener mOk = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				String newName = mTxtNewName.getText().trim();

				// The lookup is by name within the same substrate, so an unchanged name finds the
				// template itself and is reported as a duplicate.
				if (DeviceTemplate.getDeviceTemplate(mDT.getSubstrate(), newName) != null) {
					mTxtNewName.requestFocus();
					String msg =
						String.format("A device template named '%s' already exists in the design.",
								newName);
					JOptionPane.showMessageDialog(RenameDeviceTemplateDlg.this, msg,
							"Duplicate Device Template Name",
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				// The anonymous class lives in this package, so the command names this class's
				// static renameTemplate.
				String pkg = getClass().getPackage().getName();
				Cp.exec("%s.RenameDeviceTemplateUI.renameTemplate(\"%s\", \"%s\" , \"%s\")", pkg,
						quoteArg(mDT.getName()), quoteArg(newName),
						quoteArg(mDT.getSubstrate().getName()));
				UIUtil.closeWindow(RenameDeviceTemplateDlg.this);
			}
		};
	}
}
