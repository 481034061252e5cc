/*
 * Modal dialog that asks how many new copies of an IOViewBlock to make. createDialog constructs it
 * and runs init, which titles it after the block and lays out one text field with OK and Cancel.
 * After the modal show returns, the caller reads getAccepted and, if it is true, getCopies. The OK
 * listener checks the field as an integer and closes the window either way, recording the outcome
 * in mAccepted.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IOViewCloneDlg extends ADialog {

	protected AAppView mView;

	/**
	 * @param owner
	 * @return the initialized dialog
	 */
	public static IOViewCloneDlg createDialog(Window owner, IOViewBlock block) {
		IOViewCloneDlg dlg = null;
		dlg = new IOViewCloneDlg(owner);
		// init reads the block's name for the title, so the block must be set up before the dialog
		// is built.
		dlg.init(block);
		return dlg;
	}
	
	protected IOViewBlock mBlock = null ;
	protected JTextField  mNum;
	protected boolean mAccepted = false;
	
	public IOViewCloneDlg(Window owner) throws HeadlessException {
		super(owner);
	}


	public boolean  getAccepted() {
		return mAccepted;
	}

	public int getCopies() {
		// Integer.parseInt throws NumberFormatException for text that is not a plain integer, such
		// as an empty field, so read this only after getAccepted returns true.
		return Integer.parseInt(mNum.getText());
	}
		
	/**
	 * Initialize the dialog
	 */
	protected void init(IOViewBlock block) {
		mView = OrbitIO.getCurView();
		mBlock = block;
		setTitle("Clone " + mBlock.getName());
		setModal(true);
		
		GridBagManager layout = new GridBagManager(getContentPane());

		layout.add("How Many New Copies:");
		mNum = new JTextField(10);
		layout.add(mNum,GridBagManager.FILLX);
		layout.newline();
		
		layout.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
		JButton btnOk = new JButton("OK");
		layout.add(btnOk,GridBagManager.RIGHT);
		btnOk.addActionListener(mOk);

		JButton btnClose = new JButton("Cancel");
		layout.add(btnClose, GridBagManager.RIGHT);
		layout.pop();
		
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
		pack();
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);
	}


	protected boolean validateUserInput(){
		try{
			AFieldValidator.validateInt(mNum);
			return true;
		} catch(AFieldValidator.AFieldValidationException ve) {
			return false;
		}
		
	}
		
	protected ActionListener mOk = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Bad input still closes the dialog; mAccepted stays false so the caller knows to
			// ignore the field.
			if (!validateUserInput()){
				ALog.logInfo("Please type in an number representing the number of new copies you would like");
				mAccepted = false;
				UIUtil.closeWindow(IOViewCloneDlg.this);
			} else {
				mAccepted = true;
				UIUtil.closeWindow(IOViewCloneDlg.this);
			}
		}
	};

}
