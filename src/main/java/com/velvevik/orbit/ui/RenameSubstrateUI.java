/*
 * Shows a modal dialog that renames a substrate, then applies the rename by running a script
 * command that calls back into renameSubstrate by name. The dialog records the script's boolean
 * result. rename reads that result after the modal dialog closes.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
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
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RenameSubstrateUI {

  private static String escapeScriptString(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * Script entry point: looks up the substrate by its old name in the current database. If none is
   * found it logs an error and returns false, otherwise it sets the new name and returns true.
   */
  public static boolean renameSubstrate(String oldName, String newName) {
    Substrate s = Substrate.getSubstrate(OrbitIO.getCurDb(), oldName);

    if (s == null) {
      ALog.logError("No substrate named '%s' exists in the current database.", oldName);
      return false;
    }

    s.setName(newName);
    return true;
  }
  
  public static boolean rename(Window dlgOwner, Substrate substrate) {
    RenameSubstrateDlg dlg = new RenameSubstrateDlg(dlgOwner, substrate);
    dlg.setVisible(true);
    // The dialog is modal, so this line runs only after it closes; it stays false when the user
    // cancels.
    return dlg.mRenamed;
  }
  
  static class RenameSubstrateDlg extends ADialog {
    
    public RenameSubstrateDlg(Window owner, Substrate substrate) {
      super(owner);
      setTitle("Rename Substrate");
      mSubstrate = substrate;

      setModal(true);
      
      // Create GUI
      GridBagManager l = new GridBagManager(getContentPane());

      l.add("Current name:");
      l.add(mSubstrate.getName());
      l.newline();

      l.add("New name:");
      mTxtNewName = new JTextField(20);
      l.add(mTxtNewName, GridBagManager.FILLX);
      mTxtNewName.getDocument().addDocumentListener(mNameChangeListener);
      l.newline();

      // Filler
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

      // The field is filled after pack, and the listener is then run by hand, so OK starts
      // disabled because the text equals the current name.
      mTxtNewName.setText(mSubstrate.getName());

      mNameChangeListener.changedUpdate(null);
    }
    
    
    protected Substrate mSubstrate;
    protected boolean mRenamed = false;
    
    protected JTextField mTxtNewName;
    protected JButton mBtnOk;
    
    
    protected DocumentListener mNameChangeListener = new ADocumentAdapter() {
      public void documentChanged(DocumentEvent e) {
        super.documentChanged(e);

        // The untrimmed text is compared with the current name, so "Foo " next to a current name
        // of "Foo" enables OK even though the trimmed name sent is unchanged.
        mBtnOk.setEnabled(
            mTxtNewName.getText().trim().length() > 0 &&
            !mTxtNewName.getText().equals(mSubstrate.getName()));
      }
    };
    
    
    protected ActionListener mOk = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String newName = mTxtNewName.getText().trim();
        
        // The substrate's current name serves as the lookup key passed to the script.
        String deviceTemplateName = mSubstrate.getName();
        // The package of this anonymous class is com.velvevik.orbit.ui, which makes the script
        // resolve to RenameSubstrateUI.renameSubstrate. Its result is unboxed into mRenamed.
        String pkg = this.getClass().getPackage().getName();
        mRenamed = (Boolean) Cp.exec("%s.RenameSubstrateUI.renameSubstrate(\"%s\", \"%s\")",
            pkg, escapeScriptString(deviceTemplateName), escapeScriptString(newName));
        // Closes after the script returns, so mRenamed is set before rename reads it.
        UIUtil.closeWindow(RenameSubstrateDlg.this);
      }
    };
    
  }
}
