/*
 * Shows a modal dialog that renames one device, then applies the rename by running a script
 * command instead of changing the device directly. The dialog checks the new name against the
 * other devices under the same parent. It passes the escaped device key and name to a script that
 * calls the static key-and-name renameDevice, which looks the device up in the current database
 * and sets its name.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ADocumentAdapter;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RenameDeviceUI {

  /**
   * Makes a value fit inside a double-quoted script string literal. Backslashes are doubled first,
   * so the backslashes added for quotes and line breaks are not doubled again; for example a"b
   * becomes a\"b.
   */
  private static String escapeScriptString(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * Script entry point called by the dialog; a key that finds no device changes nothing and logs
   * nothing.
   */
  public static void renameDevice(String deviceKey, String newDeviceName) {
    Device d = (Device) OrbitIO.getCurDb().getByKeyStr(Device.class, deviceKey);
    if (d != null) {
      ALog.logInfo("Device %s is renamed to %s", d.getName(), newDeviceName);
      d.setName(newDeviceName);
    }
  }

  /**
   * The owner must be a Dialog or a Frame, because any other Window fails the Frame cast. The
   * dialog is modal, so setVisible blocks until it closes.
   */
  public static boolean renameDevice(Window dlgOwner, Device device) {
    RenameDeviceDlg dlg = dlgOwner instanceof Dialog ?
        new RenameDeviceDlg((Dialog) dlgOwner, device) :
        new RenameDeviceDlg((Frame) dlgOwner, device);
    dlg.setVisible(true);
    return true;
  }


  static class RenameDeviceDlg extends ADialog {

    public RenameDeviceDlg(Dialog owner, Device device) {
      super(owner);
      init(device);
    }

    public RenameDeviceDlg(Frame owner, Device device) {
      super(owner);
      init(device);
    }

    protected Device mDevice;


    protected void init(Device device) {
      setTitle("Rename Device");
      mDevice = device;

      setModal(true);

      // Create GUI
      GridBagManager l = new GridBagManager(getContentPane());

      l.add("Current name:");
      l.add(mDevice.getName());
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
      // Runs the listener once by hand, with no event, so the OK state is set before any text
      // exists; setText then pre-fills the field with the current name.
      mNameChangeListener.changedUpdate(null);

      mTxtNewName.setText(mDevice.getName());
    }


    protected JTextField mTxtNewName;
    protected JButton mBtnOk;
    protected DocumentListener mNameChangeListener = new ADocumentAdapter() {
      @Override
      public void documentChanged(DocumentEvent e) {
        super.documentChanged(e);
        // OK is enabled only while the trimmed text is non-empty, so a name made only of spaces
        // keeps it disabled.
        mBtnOk.setEnabled(mTxtNewName.getText().trim().length() > 0);
      }
    };


    protected ActionListener mOk = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        String newName = mTxtNewName.getText().trim();

        DeviceTemplate dtParent = mDevice.getParent();

        // A name already used by a child of the same parent is rejected: the field gets focus, an
        // error is shown and the dialog stays open.
        if (Device.getChildDevice(dtParent, newName) != null) {
          mTxtNewName.requestFocus();

          String parentDesc = DeviceTemplate.getShortDesc(dtParent);

          String msg = String.format("A device named '%s' already exists in the %s.", newName, parentDesc);

          JOptionPane.showMessageDialog(RenameDeviceDlg.this, msg, "Duplicate Device Name", JOptionPane.ERROR_MESSAGE);

          return;
        }

        // Escaping keeps quotes or backslashes in the key or name from ending the script's string
        // literals early.
        Cp.exec("com.velvevik.orbit.ui.RenameDeviceUI.renameDevice(\"%s\", \"%s\")",
            escapeScriptString(mDevice.getKeyStr()), escapeScriptString(newName));
        UIUtil.closeWindow(RenameDeviceDlg.this);
      }
    };
  }


  /**
   * Action bound to one device that opens the rename dialog on the application's main window.
   */
  protected static class ActionRenameDevice extends AbstractAction {

    public ActionRenameDevice(Device device) {
      super("Rename Device...");
      mDevice = device;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
      RenameDeviceUI.renameDevice(OrbitIO.getMainWindow(), mDevice);
    }


    protected Device mDevice;

  }
}
