/*
 * Wraps a FlowStepEditorPanel in a dialog with OK and Cancel buttons, and getSaved reports whether
 * the edit was committed. OK asks the panel to save. Only when that save succeeds is mOk set and
 * the window closed, so a failed save leaves the dialog open.
 */
package com.velvevik.flowman.ui.editor;

import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.flowman.FlowStep;

import java.awt.Window;

import javax.swing.JButton;

public class FlowStepEditorDlg extends ADialog {
	protected FlowStepEditorPanel mEditor = null;
	protected JButton mBtnOk = null;
	/**
	 * Stays false unless ok() completed a successful save.
	 */
	protected boolean mOk = false;
	
	public FlowStepEditorDlg(Window owner, FlowStep step) {
		super(owner, "Edit Flow Step");

		GridBagManager l = GridBagManager.layout(getContentPane());
		mEditor = l.add(new FlowStepEditorPanel(step), GridBagManager.FILLALL);
		l.newline();
		l.push(GridBagManager.FILLX_REMAINX);
		l.addFillX();
		mBtnOk = l.add(new JButton("OK"));
		mBtnOk.addActionListener(e -> ok());
		JButton btnCancel = l.add(new JButton("Cancel"));
		l.pop();
	
		UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);
		
		pack();
		UIUtil.center(this);
	}

	public boolean getSaved() {
		return mOk;
	}

	/**
	 * The return value of saveData decides the outcome, so a failing sub-editor keeps the dialog
	 * open.
	 */
	public void ok() {
		if (!mEditor.saveData())
			return;
		mOk = true;
		UIUtil.closeWindow(this);
	}
}
