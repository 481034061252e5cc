/*
 * Lets the user rename a pin template and, when a device path with a device is given, set or clear
 * the name override of that device's pin instance. The dialog can also offer to remove every
 * instance's override. The checks on the form fields are shared two ways. updateControls uses them
 * to decide whether OK is enabled, and the OK handler uses them to choose which PinCmd script
 * commands to run. Those commands all run inside one database transaction, and the dialog closes
 * afterwards.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AReflection;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ADocumentAdapter;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.cmd.PinCmd;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class RenamePinUI {
  
  /**
   * Doubles backslashes before adding the ones for quotes and line breaks, so that a"b becomes a"b
   * with one added backslash rather than two.
   */
  private static String escapeScriptString(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
  }
  
  public static void show(Window owner, PinTemplate pinT, Optional<DevicePath> path) {
    
    // Uses a reference comparison: the path's device template must be the same object as the pin
    // template's owner, otherwise no dialog is shown.
    if (path.isPresent() && path.get().getDeviceTemplate() != pinT.getDeviceTemplate()) {
      throw new IllegalArgumentException("PinTemplate is not from the specified path's DeviceTemplate");
    }
    
    new RenamePinDlg(owner, pinT, path)
      .setVisible(true);
  }
  
  
  
  static class RenamePinDlg extends ADialog {
    
    public RenamePinDlg(Window owner, PinTemplate pinT, Optional<DevicePath> path) {
      super(owner);
      setRecallBounds(false);
      
      mPinTemplate = pinT;
      if(path.isPresent()) {
        mPath = path.get();
      }
      
      // A pin instance is edited only when the path names a device; with no path or no device, the
      // dialog edits the template name alone.
      if(mPath != null && mPath.getDevice() != null) {
        mPinInstance = PinInstance.getPinInstance(mPath.getDevice(), mPinTemplate);
      }

      setTitle("Rename Pin");

      setModal(true);

      // Create GUI
      GridBagManager l = new GridBagManager(getContentPane());

      l.add("Pin Template name:");
      mTxtTmpltName = l.add(new JTextField(getOrigPinTName(), 20));
      l.newline();
      
      if(mPinInstance != null) {        
        l.pushNoFill();
        mCbOverride = l.add(new JCheckBox(), GridBagManager.LEFT.insetRight(0));
        
        l.add("Instance name override:", GridBagManager.LEFT.insetLeft(0));
        l.pop();
        
        // The field starts with the template name and is replaced by the instance's own name when
        // an override exists, in which case the checkbox is also ticked.
        mTxtInstName = l.add(new JTextField(getOrigPinTName(), 20));
        
        String pinInstName = mPinInstance.getPinInstanceName();
        
        if (pinInstName != null) {
          mCbOverride.setSelected(true);
          
          mTxtInstName.setText(pinInstName);
        }
        
        l.newline();
      }
      
      // Instance count of PinTemplate and # Instances overriding name
      final long pinInstCount = AUtil.count(mPinTemplate.getPinInstances());
      // Counts the instances whose override name is non-null; together with the total, this goes
      // into the summary text.
      final long pinInstOverrideNameCount = mPinTemplate.getPinInstances().stream()
        .filter(pi -> pi.getPinInstanceName() != null)
        .count();
      
      final String overDesc = String.format("<html><i>There are a total of %d instance(s) of this PinTemplate, %d instance(s)<br/>override the PinTemplate name%s.", 
                                            pinInstCount, 
                                            pinInstOverrideNameCount,
                                            (mPinInstance != null && mPinInstance.getPinInstanceName() != null ? " (including this instance)" : ""));
      l.push("Name Overrides", GridBagManager.LEFT_REMAINX);
      l.add(overDesc);
      
      // Example: one override in total that belongs to the edited instance gives no checkbox,
      // because the only override is the instance's own; two overrides, or one belonging to
      // another instance, show it.
      if (pinInstOverrideNameCount > 1 ||
          // Some instance overrides the name, but not the one being edited (or there is no instance)
          (pinInstOverrideNameCount > 0 && (mPinInstance == null || mPinInstance.getPinInstanceName() == null))) {
        l.newline();
        mCbRemoveAllOverrides = l.add(new JCheckBox("Remove all current instance overrides"), GridBagManager.RIGHT);
      }
      
      l.popNl();
      l.addFillY();
      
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
      setMinimumSize(getPreferredSize());
      
      UIUtil.center(this);
      
      // Listeners are added only after the fields already hold their initial text, and
      // updateControls below sets the first state explicitly.
      mTxtTmpltName.getDocument().addDocumentListener(ADocumentAdapter.notifyChange(e -> updateControls()));
      
      if(mTxtInstName != null) {
        mTxtInstName.getDocument().addDocumentListener(ADocumentAdapter.notifyChange(e -> updateControls()));
      }
      
      if(mCbOverride != null) {
        mCbOverride.addActionListener(e -> updateControls());
      }
      
      if(mCbRemoveAllOverrides != null) {
        mCbRemoveAllOverrides.addActionListener(e -> updateControls());
      }
      
      updateControls();
    }
    
    
    protected void updateControls() {
      // OK is enabled when at least one of the four edits would cause a command. The instance
      // field can be typed in only while its override checkbox is ticked.
      mBtnOk.setEnabled(pinTNameChanged() || instNameOverrideChanged() || instNameChanged() || removeAllOverrides());
      
      if(mTxtInstName != null) {
        mTxtInstName.setEnabled(mCbOverride != null && mCbOverride.isSelected());
      }
    }
    
    
    protected boolean pinTNameChanged() {
      // Blank or unchanged template names count as no change; the text is trimmed before it is
      // compared.
      return !getNewPinTName().isEmpty() && !mPinTemplate.getName().equals(getNewPinTName());
    }
    
    
    protected boolean instNameOverrideChanged() {
      final boolean instNameOverride = mCbOverride != null && mCbOverride.isSelected();
      // True when ticking or unticking the checkbox differs from whether the instance started with
      // a name. Without an instance row this is always false.
      return mCbOverride != null && (instNameOverride != getOrigInstName().isPresent());
    }
    
    
    protected boolean instNameChanged() {
      final String origInstName = getOrigInstName().orElse("");
      // Counts only a changed name while the override state is unchanged. For example, an original
      // of "A" with the box still ticked and "B" typed gives true. With no instance row, "" is
      // compared to "" and the result is false.
      return !instNameOverrideChanged() && !origInstName.equals(getNewInstName());
    }
    
    
    protected boolean removeAllOverrides() {
      return mCbRemoveAllOverrides != null && mCbRemoveAllOverrides.isSelected();
    }
    
    
    protected String getOrigPinTName() {
      final String pinTName = mPinTemplate.getName();
      return pinTName == null ? "" : pinTName;
    }
    
    
    protected String getNewPinTName() {
      return mTxtTmpltName.getText().trim();
    }
    
    
    protected String getNewInstName() {
      // An unticked checkbox yields "", which the OK handler sends as the instance name.
      return mCbOverride == null ? "" : mCbOverride.isSelected() ? mTxtInstName.getText().trim() : "";
    }
    
    
    protected Optional<String> getOrigInstName() {
      if(mPinInstance == null) {
        return Optional.empty();
      }
      
      // With no pin instance this is empty; otherwise it wraps the instance's getName result,
      // which may itself be null.
      return Optional.ofNullable(mPinInstance.getName());
    }
    
    
    protected DevicePath mPath = null;
    protected PinTemplate mPinTemplate;
    protected PinInstance mPinInstance = null;
    
    protected JTextField mTxtTmpltName;
    protected JCheckBox mCbOverride;
    protected JTextField mTxtInstName;
    protected JCheckBox mCbRemoveAllOverrides;
    protected JButton mBtnOk;
    
    
    protected ActionListener mOk = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The try-with-resources closes the transaction after the commands run, even if one of
        // them throws.
        try(final DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitApp.getCurDb(), "Rename Pin")) {
          // Runs first, so the instance name set further down is applied after every override has
          // been removed.
          if(removeAllOverrides()) {
            Cp.exec("%s.removeAllInstNames(curDb(), \"%s\")", 
                    AReflection.getJavaClassName(PinCmd.class),
                    escapeScriptString(mPinTemplate.getKeyStr()));
          }
          
          if(pinTNameChanged()) {
            Cp.exec("%s.setPinTemplateName(curDb(), \"%s\", \"%s\")", 
                    AReflection.getJavaClassName(PinCmd.class),
                    escapeScriptString(mPinTemplate.getKeyStr()), 
                    escapeScriptString(getNewPinTName()));
          }
          
          // Uses the same comparison as instNameChanged, but it also fires when only the checkbox
          // was toggled.
          if(mPinInstance != null && !getOrigInstName().orElse("").equals(getNewInstName())) {
            Cp.exec("%s.setPinInstanceName(curDb(), \"%s\", \"%s\")", 
                    AReflection.getJavaClassName(PinCmd.class),
                    escapeScriptString(mPinInstance.getKeyStr()), 
                    escapeScriptString(getNewInstName()));
          }
        }
        
        // The dialog closes only when no command threw, since an exception leaves this listener
        // before reaching this line.
        UIUtil.closeWindow(RenamePinDlg.this);
      }
    };
  }
}
