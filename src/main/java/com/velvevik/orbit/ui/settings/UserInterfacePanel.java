/*
 * Builds a Swing settings page for user interface preferences, copies values from the "App" and
 * "UserPreferences" settings stores into its controls, checks the input, and writes it back.
 * getComponent creates every control field and caches the panel, so it must run before load,
 * validateInput or save, which all read those fields. load fills the controls and then syncs which
 * ones are enabled. save writes each control back, persists both stores and applies the
 * blurry-canvas flag right away through useImmediately. Two action listeners keep the
 * start-directory chooser and the level-count field enabled only while their radio button is
 * selected.
 */
package com.velvevik.orbit.ui.settings;

import static com.velvevik.acl.ui.GridBagManager.FILLX;
import static com.velvevik.acl.ui.GridBagManager.LEFT;
import static com.velvevik.acl.ui.GridBagManager.LEFT_REMAINX;

import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.GridBagManager.GridBagConstraintsEx;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.NetFilters;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitIOSettings;
import com.velvevik.orbit.ui.DesignCanvasInfoDisplay;
import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class UserInterfacePanel implements SettingsPanel
{
    /**
     * Gives the page its display name and builds a new, unbuilt panel on each createPanel call.
     */
    public static class Factory implements SettingsPanel.Factory
    {
        @Override public String     getName ()         { return "User Interface"; }
        @Override public SettingsPanel createPanel ()  { return new UserInterfacePanel(); }
    }
    
    /**
     * Stays null until the first getComponent call, then holds the built panel for reuse.
     */
    protected JPanel mPanel = null;
    /**
     * Holds the three start-directory radio buttons; its selected button decides what save writes
     * for GUIStartDir.
     */
    protected AButtonGroup      mBgStartupDir = new AButtonGroup ();
    protected JRadioButton      mRbStartHome;
    protected JRadioButton      mRbStartCurrent;
    protected JRadioButton      mRbStartSpecified;
    protected AFileChooserControl   mFcStartDir;
    /**
     * These two radios are grouped through UIUtil.groupButtons rather than a field group, so code
     * reads them with isSelected.
     */
    protected JRadioButton      mRbDfltHierLevelsAllSubstrates;
    protected JRadioButton      mRbDfltHierLevelsSpecifyCount;
    protected JTextField        mTxtDfltDevHierLevelCount;
    protected JCheckBox         mCbRestoreLastZoom;
    protected JCheckBox         mCbEnableSpotlights;
    protected JCheckBox         mCbEnableDrawDynConns;
    
    protected JCheckBox				mCbEnableFixBlurryCanvas;
    
    protected JCheckBox			    mEnableTabsInPersonalityEditor;
    /**
     * Holds a leading null entry followed by registry factory names; the null entry stands for no
     * default.
     */
    protected JComboBox<String>     mCboDefaultCanvasInfoDisplay;
    protected JComboBox<DeviceTemplate.NetFilter> mCboDefaultNetFilter;
    
    protected JCheckBox			 mCbFloatWindowsDefaultPinned;
    protected JCheckBox			 mCbDboDtlsHideNullHardFields;
    
    /**
     * Slider range 1 to 100 holds the zoom speed times 100.
     */
    protected JSlider            mSlideMouseWheelZoomSpeed;
    
    @Override public Component getComponent ()
    {
        // Returning the cached panel keeps the controls that load and save use the same as the
        // ones on screen; a second build would replace them.
        if (mPanel != null)
            return mPanel;

        mPanel = new JPanel () {
            // When the panel joins a displayable hierarchy, focus goes to the selected
            // start-directory radio; if none is selected, no focus is requested.
            @Override public void addNotify ()
            {
                super.addNotify();
                
                AbstractButton selButton = mBgStartupDir.getSelectedButton();
                if (selButton != null)
                    selButton.requestFocus();
            }
        };
        GridBagManager  l = GridBagManager.layout(mPanel);
        
        l.pushFillX("GUI Startup Directory");
        // One constraint object shared by every radio button on the page, including the hierarchy
        // radios below.
        GridBagConstraintsEx    rbc = LEFT.insets(LEFT.insets.left, 0);
        {
            mRbStartHome = new JRadioButton ("Home Directory");
                mRbStartHome.setToolTipText(String.format("%s", System.getProperty("user.home")));
                l.addNl(mRbStartHome, rbc);
                
            mRbStartCurrent = new JRadioButton ("Working Directory");
                mRbStartCurrent.setToolTipText("Use the current working directory when the application is started");
                l.addNl(mRbStartCurrent, rbc);
                
            mRbStartSpecified = new JRadioButton ("Specified Directory:");
                mRbStartSpecified.setToolTipText("Start in the specified directory");
                l.addNl(mRbStartSpecified, rbc);
                // The nested push and indent place the chooser under the Specified radio; pop
                // returns to the group's layout.
                l.pushFillX();
                l.indent();
                    mFcStartDir = new AFileChooserControl(true);
                    l.add(mFcStartDir, FILLX);
                l.pop();
            
            // One group makes the three choices exclusive, so at most one start directory is
            // selected.
            mBgStartupDir.add(mRbStartHome);
            mBgStartupDir.add(mRbStartCurrent);
            mBgStartupDir.add(mRbStartSpecified);
            
            // Each click re-runs enableControls so the chooser follows the Specified radio.
            mRbStartHome.addActionListener(mStartDirChangeListener);
            mRbStartCurrent.addActionListener(mStartDirChangeListener);
            mRbStartSpecified.addActionListener(mStartDirChangeListener);
        }
        l.popNl();
        
        l.pushFillX("Default Hierarchy Explorer Levels");
        {
            mRbDfltHierLevelsAllSubstrates = l.add(new JRadioButton("Show all substrates"), rbc.width(0));
            mRbDfltHierLevelsAllSubstrates.setToolTipText("Show all substrates by default in device hierarchy tree displays");
                l.newline();
            mRbDfltHierLevelsSpecifyCount = l.add(new JRadioButton("Specified number of levels:"), rbc);
            mTxtDfltDevHierLevelCount = l.add(new JTextField (2));
                l.addFillX();
            String  tip = "Show the specified number of hierarchy levels by default in device hierarchy tree displays";
            mTxtDfltDevHierLevelCount.setToolTipText(tip);
            mRbDfltHierLevelsSpecifyCount.setToolTipText(tip);
            // Makes the two hierarchy choices mutually exclusive.
            UIUtil.groupButtons(new AbstractButton[] { mRbDfltHierLevelsAllSubstrates, mRbDfltHierLevelsSpecifyCount });
            mRbDfltHierLevelsAllSubstrates.addActionListener(mDfltLevelsChangeListener);
            mRbDfltHierLevelsSpecifyCount.addActionListener(mDfltLevelsChangeListener);
        }
        l.pop();
        
        l.newline();
        mCbRestoreLastZoom = l.add(new JCheckBox("Restore last known zoom on design open"), LEFT_REMAINX);
            l.newline();
            
        mCbEnableSpotlights = l.add(new JCheckBox("Enable spotlights where applicable"), LEFT_REMAINX.insetTop(0));
            l.newline();
            
        mCbEnableDrawDynConns = l.add(new JCheckBox("Enable drawing dynamic connections"), LEFT_REMAINX.insetTop(0));
            l.newline();
            
        mEnableTabsInPersonalityEditor = l.add(new JCheckBox("Enable Tabs in Personality Editor"), LEFT_REMAINX.insetTop(0));
            l.newline();
            
        mCbFloatWindowsDefaultPinned = new JCheckBox("Pin floating windows by default");
        l.add(mCbFloatWindowsDefaultPinned, LEFT_REMAINX);
            mCbFloatWindowsDefaultPinned.setToolTipText("Should floating windows close automatically when they lose focus.");
            l.newline();
            
        mCbDboDtlsHideNullHardFields = new JCheckBox("Object details dialog hides null hard fields");
        l.add(mCbDboDtlsHideNullHardFields, LEFT_REMAINX.insetTop(0));
            mCbDboDtlsHideNullHardFields.setToolTipText("Should the Details dialog hide hard fields containing null values by default.");
            l.newline();
        
        mCbEnableFixBlurryCanvas = new JCheckBox("Try to fix blurry canvas in HDPI environment");
				l.add(mCbEnableFixBlurryCanvas, LEFT_REMAINX.insetTop(0));
				l.newline();
				
        l.add("Default Canvas Info View:");
            mCboDefaultCanvasInfoDisplay = l.add(new JComboBox<String> (), LEFT_REMAINX);
        // Null goes first so the user can pick no default; the renderer shows it as "<None>" and
        // save stores an empty string for it.
        mCboDefaultCanvasInfoDisplay.addItem(null);
        // Entries are factory names, not factories, so load must select by name.
        for (DesignCanvasInfoDisplay.Factory dcidf : DesignCanvasInfoDisplay.getRegistry().getFactories())
            mCboDefaultCanvasInfoDisplay.addItem(dcidf.getName());
        mCboDefaultCanvasInfoDisplay.setRenderer (new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                // The super call sets colors and selection look; only the text is replaced
                // afterwards.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == null)
                    setText("<None>");
                else
                    setText(value.toString());
                return this;
            }
        });
            l.newline();
        
        l.add("Default Net Filter:");
            mCboDefaultNetFilter = l.add(new JComboBox<DeviceTemplate.NetFilter>(), LEFT_REMAINX);
        // Shows each filter by name with its description as a tooltip; for a null value the text
        // set by the super call is kept.
        mCboDefaultNetFilter.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                DeviceTemplate.NetFilter nf = (DeviceTemplate.NetFilter) value;
                if (nf != null)
                {
                    setText(nf.getName());
                    setToolTipText(nf.getDescription());
                }
                return this;
            }
        });
        // Entries are filter objects, so load selects through setSelectedItem, which on a
        // non-editable combo selects only an item that equals one of these entries.
        for (DeviceTemplate.NetFilter nf : OrbitIO.getOrbitIO().getNetFilters())
            mCboDefaultNetFilter.addItem(nf);
            l.newline();
            
        l.pushFillXRemainX();
            JLabel  lblMouseWheelZoomSpeed = l.add("Mouse wheel zoom speed:");
            // Values 1 to 100 map to speeds 0.01 to 1.00 in load and save.
            mSlideMouseWheelZoomSpeed = new JSlider (1, 100);
            mSlideMouseWheelZoomSpeed.setMajorTickSpacing(10);
            mSlideMouseWheelZoomSpeed.setMinorTickSpacing(2);
            mSlideMouseWheelZoomSpeed.setPaintTicks(true);
            l.add(mSlideMouseWheelZoomSpeed, FILLX);
            // Ties the label to the slider so accessibility and mnemonics refer to it.
            lblMouseWheelZoomSpeed.setLabelFor(mSlideMouseWheelZoomSpeed);
            l.newline();
        l.pop();
            
        l.addFillY();
        return mPanel;
    }
    
    @Override public void load ()
    {
        Settings settings = Settings.getSettings ("App");
        // With no stored value the working directory is chosen.
        OrbitIOSettings.AppStartDir sd = (OrbitIOSettings.AppStartDir) settings.getSetting("GUIStartDir", OrbitIOSettings.AppStartDir.CWD);
        switch (sd)
        {
            case USERHOME:  mBgStartupDir.setSelected(mRbStartHome.getModel(), true);       break;
            case CWD:       mBgStartupDir.setSelected(mRbStartCurrent.getModel(), true);    break;
            case SPECIFIED: mBgStartupDir.setSelected(mRbStartSpecified.getModel(), true);  break;
        }
        // The specified path is loaded even when another radio is chosen, so the chooser keeps it
        // ready if the user switches.
        String  dir = (String) settings.getSettingOfClass("GUIStartDirSpecified", String.class);
        if (dir != null)
            mFcStartDir.setPath(dir);
        
        Settings    userPrefs = Settings.getSettings("UserPreferences");
        mCbRestoreLastZoom.setSelected((Boolean) userPrefs.getSetting("RestoreLastDesignZoomOnOpen", true));
        mCbEnableSpotlights.setSelected((Boolean) userPrefs.getSetting ("EnableSpotlights", false));
        mCbEnableDrawDynConns.setSelected((Boolean) userPrefs.getSetting ("EnableDrawingDynamicConnections", true));
        
        mEnableTabsInPersonalityEditor.setSelected((Boolean) userPrefs.getSetting("EnableTabsInPersonalityEditor", true));
        mCbFloatWindowsDefaultPinned.setSelected((Boolean) userPrefs.getSetting("FloatWindowsDefaultPinned", true));
        mCbDboDtlsHideNullHardFields.setSelected((Boolean) userPrefs.getSetting("DboDetailsDlgHideNullHardFields", false));
        
        mCbEnableFixBlurryCanvas.setSelected((Boolean) userPrefs.getSetting("UserFixHDPI", false));
        // Falls back to the default filter's name; the name is then looked up in the OrbitIO
        // filter set to get the object to select.
        String  defNetFilter = (String) userPrefs.getSetting ("DefaultNetFilter", NetFilters.DEFAULT.getName());
        if (defNetFilter != null)
            mCboDefaultNetFilter.setSelectedItem(OrbitIO.getOrbitIO().getNetFilters().getFilter(defNetFilter));
        
        // A negative value means show all substrates; for example a stored 3 selects the count
        // radio and puts "3" in the field, while -1 selects all substrates and leaves the field as
        // it was.
        int hierLevels = (Integer) userPrefs.getSetting ("DfltHiearchyExplorerLevels", -1);
        mRbDfltHierLevelsAllSubstrates.setSelected(hierLevels < 0);
        mRbDfltHierLevelsSpecifyCount.setSelected(hierLevels >= 0);
        if (hierLevels >= 0)
            mTxtDfltDevHierLevelCount.setText("" + hierLevels);
        
        // The cast drops the fraction; for example the default 0.3f becomes 30.0 and sets the
        // slider to 30.
        float   zoomSpeed = (Float) userPrefs.getSetting ("MouseWheelZoomSpeed", 0.3f);
        double  zsv = zoomSpeed * 100.0;
        mSlideMouseWheelZoomSpeed.setValue((int) zsv);
        
        // The registry default is found first so it can stand in when nothing is stored.
        String dfltCanvasInfoDisplaNamey = null;
        DesignCanvasInfoDisplay.Registry    registry = DesignCanvasInfoDisplay.getRegistry();
        DesignCanvasInfoDisplay.Factory     dfltFactory = registry == null ? null : registry.getDefault();
        dfltCanvasInfoDisplaNamey = dfltFactory == null ? null : dfltFactory.getName();
        String  dcidfName = (String) userPrefs.getSettingOfClass("DefaultCanvasDisplayInfo", String.class);
        if (dcidfName == null)
            dcidfName = dfltCanvasInfoDisplaNamey;
        // The name is resolved through the registry and the factory's own name is selected; an
        // unknown name gives null and selects "<None>".
        DesignCanvasInfoDisplay.Factory dcidf = dcidfName == null ? null : DesignCanvasInfoDisplay.getRegistry().getByName(dcidfName);
        mCboDefaultCanvasInfoDisplay.setSelectedItem(dcidf == null ? null : dcidf.getName());
        
        // Setting selection in code fires no action events, so the enabled state is synced by
        // hand; the levels listener ignores its event, so null is passed.
        enableControls();
        mDfltLevelsChangeListener.actionPerformed(null);
    }
    
    /**
     * Returns false at the first failing check; the directory is checked only when Specified is
     * chosen, and the count only when the count radio is chosen, where it must be between 0 and
     * Integer.MAX_VALUE.
     */
    @Override public boolean validateInput ()
    {
        try {
            if (mBgStartupDir.getSelectedButton() == mRbStartSpecified)
                AFieldValidator.validateDirectoryExists(mFcStartDir.getTextField());
            if (mRbDfltHierLevelsSpecifyCount.isSelected())
                AFieldValidator.validateInt(mTxtDfltDevHierLevelCount, 0, Integer.MAX_VALUE);
            return true;
        } catch (AFieldValidator.AFieldValidationException e) {
            return false;
        }
    }

    /**
     * Writes all controls, persists both stores and applies what takes effect at once; always
     * returns true, so callers are expected to run validateInput first.
     */
    @Override public boolean save ()
    {
        Settings    appSettings = Settings.getSettings("App");
        Settings    userPrefs = Settings.getSettings("UserPreferences");
        
        AbstractButton  selStartDirBtn = mBgStartupDir.getSelectedButton();
        // If no start-directory radio is selected, GUIStartDir is left unchanged.
        if (selStartDirBtn == mRbStartCurrent)
            appSettings.putSetting("GUIStartDir", OrbitIOSettings.AppStartDir.CWD);
        else if (selStartDirBtn == mRbStartHome)
            appSettings.putSetting("GUIStartDir", OrbitIOSettings.AppStartDir.USERHOME);
        else if (selStartDirBtn == mRbStartSpecified)
        {
            appSettings.putSetting("GUIStartDir", OrbitIOSettings.AppStartDir.SPECIFIED);
            // The specified path is stored only with the SPECIFIED choice, so a path saved earlier
            // stays when another choice is made.
            appSettings.putSetting("GUIStartDirSpecified", mFcStartDir.getPath());
        }

        userPrefs.putSetting("RestoreLastDesignZoomOnOpen", mCbRestoreLastZoom.isSelected());
        userPrefs.putSetting("EnableSpotlights", mCbEnableSpotlights.isSelected());
        userPrefs.putSetting("EnableDrawingDynamicConnections", mCbEnableDrawDynConns.isSelected());
        
        userPrefs.putSetting("EnableTabsInPersonalityEditor", mEnableTabsInPersonalityEditor.isSelected());
        userPrefs.putSetting("FloatWindowsDefaultPinned", mCbFloatWindowsDefaultPinned.isSelected());
        userPrefs.putSetting("DboDetailsDlgHideNullHardFields", mCbDboDtlsHideNullHardFields.isSelected());
        
        userPrefs.putSetting("UserFixHDPI", mCbEnableFixBlurryCanvas.isSelected());
        
        // Besides storing it, the pin default is pushed into AFloatWindow so new floating windows
        // use it without a restart.
        AFloatWindow.setPinByDefault(mCbFloatWindowsDefaultPinned.isSelected());
        DeviceTemplate.NetFilter   nf = (DeviceTemplate.NetFilter) mCboDefaultNetFilter.getSelectedItem();
        // With no filter selected, the previously stored default filter stays.
        if (nf != null)
            userPrefs.putSetting("DefaultNetFilter", nf.getName());
        
        if (mRbDfltHierLevelsAllSubstrates.isSelected())
            userPrefs.putSetting("DfltHiearchyExplorerLevels", -1);
        else
            userPrefs.putSetting("DfltHiearchyExplorerLevels", AFieldValidator.getInt(mTxtDfltDevHierLevelCount, -1));
        
        // For example a slider value of 30 stores 0.3f, the same scale load reads back.
        float   speed = mSlideMouseWheelZoomSpeed.getValue() / 100.0f;
        userPrefs.putSetting("MouseWheelZoomSpeed", speed);

        Object  o = mCboDefaultCanvasInfoDisplay.getSelectedItem();
        // An empty string records the "<None>" choice.
        if (o == null)
            userPrefs.putSetting("DefaultCanvasDisplayInfo", "");
        else
            userPrefs.putSetting("DefaultCanvasDisplayInfo", o.toString());

        // Both stores are persisted before any setting is applied live.
        appSettings.save();
        userPrefs.save();
        useImmediately();
        return true;
        
    }
    
    /**
     * Only the blurry-canvas flag is applied live here; the other values are just stored.
     */
    protected void useImmediately ()
    {
        DesignCanvas2D.setAppFixBlurry(mCbEnableFixBlurryCanvas.isSelected());
    }
    
    /**
     * The chooser is enabled only while the Specified radio is selected.
     */
    protected void enableControls ()
    {
        mFcStartDir.setEnabled(mRbStartSpecified.isSelected());
    }
    
    /**
     * Ignores the event, so the same call works for every start-directory radio.
     */
    protected ActionListener  mStartDirChangeListener = new ActionListener() {
        @Override public void actionPerformed (ActionEvent e)
        {
            enableControls ();
        }
    };
    
    /**
     * Enables the count field only while the count radio is selected; the event is ignored, which
     * lets load call it with null.
     */
    protected ActionListener  mDfltLevelsChangeListener = new ActionListener() {
        @Override public void actionPerformed (ActionEvent e)
        {
            mTxtDfltDevHierLevelCount.setEnabled(mRbDfltHierLevelsSpecifyCount.isSelected());
        }
    };
    
}
