/*
 * Shows a modal dialog for viewing and editing four boolean column-view display preferences kept
 * in the "UserPreferences" settings. createDialog builds the check boxes in init, which then loads
 * their current values through updateUI and loadSettings. OK writes all four values back, saves
 * the settings and closes the dialog. Cancel has no listener of its own here, so only OK writes
 * anything. The overlay reads "ColView.showDimensions" on every paint.
 */
package com.velvevik.orbit.colView;

import com.velvevik.acl.app.Settings;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ColViewPreferencesDlg extends ADialog
  {

    protected JCheckBox mShowTemplateNames;
    protected JCheckBox mShowInstanceNames;
    protected JCheckBox mShowGapValues;
    protected JCheckBox mShowDimensions;


    /**
     * init must run after construction, because the constructor leaves the check boxes unset and
     * loadSettings reads them.
     */
    public static ColViewPreferencesDlg createDialog(Window owner)
      {
      ColViewPreferencesDlg dlg = null;
      dlg = new ColViewPreferencesDlg(owner);
      dlg.init();
      return dlg;
      }

    // ---------------------------------------------------------------------
    public ColViewPreferencesDlg(Window owner) throws HeadlessException
      {
      super(owner);
      }


    protected void init()
      {
      // ---------------------
      // Initialize here
      // ---------------------
      setTitle("Column View Preferences");
      setModal(true);

      GridBagManager l = new GridBagManager(getContentPane());

      //
      // Tree Look
      //
      l.push("Tree Look", GridBagManager.LEFT);
      {

      mShowTemplateNames = new JCheckBox("Show Template Names");
      l.add(mShowTemplateNames);
      l.newline();

      mShowInstanceNames = new JCheckBox("Show Instance Names");
      l.add(mShowInstanceNames);
      l.newline();

      mShowGapValues = new JCheckBox("Show Gap Values");
      l.add(mShowGapValues);
      l.newline();
      
      mShowDimensions = new JCheckBox("Show Dimensions on Canvas");
      l.add(mShowDimensions);
      l.newline();
      }
      l.popNl();

      //
      // OK/Cancel Button
      //
      l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
        JButton btnOk = new JButton("OK");
        l.add(btnOk, GridBagManager.RIGHT);
        btnOk.addActionListener(mOk);

        JButton btnClose = new JButton("Cancel");
        l.add(btnClose, GridBagManager.RIGHT);
      l.pop();

      // Loading the saved values before pack means the dialog opens showing the current
      // preferences.
      updateUI();
      UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);

      pack();
      setMinimumSize(getPreferredSize());
      UIUtil.center(this);
      }


    /**
     * Settings are written only on OK, and before the window closes.
     */
    protected ActionListener mOk = new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
        {
        writeSettings();
        UIUtil.closeWindow(ColViewPreferencesDlg.this);
        }
    };


    /**
     * A key that has never been written reads as false, through the default passed to getSetting.
     */
    protected void loadSettings()
      {
      Settings userPrefs = Settings.getSettings("UserPreferences");

      Boolean showInstanceNames = (Boolean) userPrefs.getSetting("ColView.showInstanceNames", false);
      mShowInstanceNames.setSelected(showInstanceNames);

      Boolean showTemplateNames = (Boolean) userPrefs.getSetting("ColView.showTemplateNames", false);
      mShowTemplateNames.setSelected(showTemplateNames);

      Boolean showGapValues = (Boolean) userPrefs.getSetting("ColView.showGapValues", false);
      mShowGapValues.setSelected(showGapValues);
      
      Boolean showDimensions = (Boolean) userPrefs.getSetting("ColView.showDimensions", false);
      mShowDimensions.setSelected(showDimensions);
      }


    /**
     * The keys must match those in loadSettings and in ColViewOverlay. Settings.save persists the
     * change instead of keeping it only in memory.
     */
    protected void writeSettings()
      {
      Settings userPrefs = Settings.getSettings("UserPreferences");

      userPrefs.putSetting("ColView.showTemplateNames", mShowTemplateNames.isSelected());
      userPrefs.putSetting("ColView.showInstanceNames", mShowInstanceNames.isSelected());
      userPrefs.putSetting("ColView.showGapValues", mShowGapValues.isSelected());
      userPrefs.putSetting("ColView.showDimensions", mShowDimensions.isSelected());

      Settings.save("UserPreferences");
      }


    protected void updateUI()
      {
      // ---------------------
      // Update UI here
      // ---------------------
      loadSettings();
      }


  }
