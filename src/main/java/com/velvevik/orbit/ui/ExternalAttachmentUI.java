/*
 * Modal dialog that attaches an external file to a database object. The user enters a type and
 * picks a file, and OK runs the ExternalAttachment.add script command with the owner's class name,
 * key, type and file URI. addAttachment finds the owner in the current database and shows the
 * dialog; because it is modal, it returns only after the dialog closes, giving the attachment
 * created by OK or null. When the add fails, an error box is shown and the dialog stays open for
 * another try.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Attachment;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class ExternalAttachmentUI extends ADialog {

	public static boolean add(final String dbClass, final String keyStr) {
		return addAttachment(dbClass, keyStr) != null;
	}

	/**
	 * Returns null both when no object has that class and key and when the dialog closes without a
	 * successful OK.
	 */
	public static Attachment addAttachment(final String dbClass, final String keyStr) {
		Db db = OrbitIO.getCurDb();
		DbObject dbo = db.get(dbClass, keyStr);
		if (dbo == null) {
			ALog.logError("There is no '%s' with key '%s' in the current database.", dbClass, keyStr);
			return null;
		}

		ExternalAttachmentUI ui = create(OrbitIO.getMainWindow(), dbo);
		ui.setVisible(true);
		return ui.getCreatedAttachment();
	}

	public static ExternalAttachmentUI create(Window owner, final DbObject attachmentOwner) {
		final ExternalAttachmentUI dialog = new ExternalAttachmentUI(owner, attachmentOwner);
		// The listener only removes itself when the window is closing and has no other effect.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dialog.removeWindowListener(this);
			}
		});
		return dialog;
	}

	protected DbObject mAttachmentOwner;

	protected JTextField mTxtType;
	protected AFileChooserControl mTxtFilePath;

	/**
	 * Stays null until OK succeeds; callers read it after the modal dialog returns.
	 */
	protected Attachment mCreatedAttachment = null;

	/**
	 * Builds the dialog without an owner window; the other constructor passes one to ADialog.
	 */
	public ExternalAttachmentUI(final DbObject attachmentOwner) {
		init(attachmentOwner);
	}

	public ExternalAttachmentUI(Window owner, final DbObject attachmentOwner) {
		super(owner);
		init(attachmentOwner);
	}

	protected void init(final DbObject attachmentOwner) {
		mAttachmentOwner = attachmentOwner;
		// Closing disposes the window; mCreatedAttachment remains readable afterwards through
		// getCreatedAttachment.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		setTitle("Add Attachment");
		setModal(true);

		GridBagManager layout = new GridBagManager(getContentPane());

		layout.add("Owner:");
		layout.add(String.format("%s '%s'", attachmentOwner.getDbClass().getName(), attachmentOwner.getKeyStr()));
		layout.newline();

		layout.add("Type:");
		mTxtType = new JTextField(10);
		layout.add(mTxtType, GridBagManager.FILLX);
		layout.newline();

		layout.add("File:");
		mTxtFilePath = new AFileChooserControl();

		layout.add(mTxtFilePath, GridBagManager.FILLX);
		layout.newline();

		layout.push(GridBagManager.RIGHT_REMAINX);
		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(mOk);
		JButton btnClose = new JButton("Cancel");
		layout.add(btnOk);
		layout.add(btnClose);
		layout.pop();
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
		pack();
		// Uses the packed size as the minimum so the fields can't be squeezed smaller.
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);
	}

	public Attachment getCreatedAttachment() {
		return mCreatedAttachment;
	}
	
	protected ActionListener mOk = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// A failed type check returns early and leaves the dialog open; no command is run.
				AFieldValidator.validateText(mTxtType);
			} catch (AFieldValidator.AFieldValidationException ex) {
				return;
			}

			String type = mTxtType.getText();
			// File.toURI works on the absolute file, so a relative path is resolved against the
			// working directory before it is sent.
			String uri = new File(mTxtFilePath.getPath()).toURI().toString();

			Object result = Cp.exec("com.velvevik.orbit.cmd.ExternalAttachment.add(\"%s\", \"%s\", \"%s\", \"%s\")", 
					mAttachmentOwner.getDbClass().getName(), mAttachmentOwner.getKeyStr(), type, uri);
			// Only a Boolean TRUE result counts as success; any other value, including null, shows
			// the error box. On success, the attachment is looked up by owner, type and URI before
			// the window closes.
			if (Boolean.TRUE.equals(result)) {
				mCreatedAttachment = Attachment.lookup(mAttachmentOwner, type, uri);
				UIUtil.closeWindow(ExternalAttachmentUI.this);
			} else
				JOptionPane.showMessageDialog(ExternalAttachmentUI.this, "Unable to add attachment",
						"Add Attachment Error", JOptionPane.ERROR_MESSAGE);
		}
	};

}
