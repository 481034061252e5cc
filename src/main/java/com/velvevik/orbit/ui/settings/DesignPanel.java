/*
 * A settings page for design-related preferences: it builds a Swing panel once, fills it from the
 * "App", "UserPreferences" and pin template settings sections, checks the entries and writes them
 * back. getComponent must run before load, validateInput or save, because those methods use the
 * widgets it creates. The distance-unit combo box and its four text fields stay in step through
 * setDistUnitEditFields and an item listener on the combo. The ignore-pin-type choice lives in an
 * array that a modal dialog edits and a read-only text area shows. Nested interface settings are
 * handed on to InterfacesPanel in each phase.
 */
package com.velvevik.orbit.ui.settings;

import static com.velvevik.acl.ui.GridBagManager.FILLALL;
import static com.velvevik.acl.ui.GridBagManager.FILLALL_REMAINX;
import static com.velvevik.acl.ui.GridBagManager.FILLX;
import static com.velvevik.acl.ui.GridBagManager.FILLX_REMAINX;
import static com.velvevik.acl.ui.GridBagManager.LEFT;
import static com.velvevik.acl.ui.GridBagManager.LEFT_REMAINX;
import static com.velvevik.acl.ui.GridBagManager.TOPLEFT;

import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.SelectionCriteria;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.ui.ACheckBoxList;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.ASeparator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIOSettings;
import com.velvevik.orbit.UnitDef;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DesignPanel implements SettingsPanel {

    /**
     * Gives the page the name "Design" and makes a new, not yet built, DesignPanel on each
     * createPanel call.
     */
    public static class Factory implements SettingsPanel.Factory {
        @Override
        public String getName() {
            return "Design";
        }

        @Override
        public SettingsPanel createPanel() {
            return new DesignPanel();
        }
    }

    /**
     * Pairs a settings key (first) with a display name (second); toString returns the display
     * name, so the combo box shows "Zoom Region" while the stored value is "ZoomRegionMode".
     */
    public static class ViewModeDesc extends APair<String, String> {
        public static ViewModeDesc create(String key, String name) {
            return new ViewModeDesc(key, name);
        }
        public ViewModeDesc(String key, String name) {
            super(key, name);
        }
        @Override
        public String toString() {
            return second;
        }
    }

    /**
     * The view modes offered in the combo box. load matches the saved "DefaultViewMode" key
     * against these, and save writes the chosen entry's key back. A saved key with no match leaves
     * the combo on its current entry.
     */
    private static ViewModeDesc[] DEFAULT_VIEWMODES = {
        ViewModeDesc.create("InspectMode", "Inspect"), 
        ViewModeDesc.create("RulerMode", "Ruler"), 
        ViewModeDesc.create("NavigateMode", "Navigate"), 
        ViewModeDesc.create("ZoomRegionMode", "Zoom Region"),
        ViewModeDesc.create("InteractiveSelectMode", "Interactive Select"),
    };

    /**
     * Used by load when no "DefaultViewMode" setting exists yet.
     */
    public static final String DEFAULT_DEFAULT_VIEW_MODE = "InspectMode";

    /**
     * Reads the four default-distance settings from the given section, each falling back to the
     * matching Design default when unset. It uses the same keys that save writes, so a saved
     * custom unit comes back here on the next load.
     */
    public static UnitDef.Distance getDfltDistSettings(Settings appSettings) {
        String name = appSettings.getSetting("DefaultDistanceUnitName", Design.getDefaultUnitDistName());
        long internalPer = appSettings.getSetting("DefaultDistanceUnitDbuCount",
                Design.getDefaultUnitDistDbuCount());
        int displayDecimals = appSettings.getSetting("DefaultDistanceUnitDecimals",
                Design.getDefaultUnitDistDecimalPlaces());
        long internalPerMicron = appSettings.getSetting("DefaultDistanceUnitDbuPerMicron",
                Design.getDefaultUnitDistDbuPerMicron());
        return new UnitDef.Distance(null, name, internalPer, displayDecimals, internalPerMicron);
    }

    /**
     * Built on the first getComponent call; a non-null value makes later calls return the same
     * panel.
     */
    protected JPanel mPanel;

    protected JComboBox<ViewModeDesc> mCboDefaultViewMode;
    /**
     * Refilled by each load. Its first entry is always null, which means "no criteria"; the
     * renderer shows it as <NONE> and save stores it as an empty id.
     */
    protected DefaultComboBoxModel<SelectionCriteria> mSelectionCriteria = new DefaultComboBoxModel<>();
    protected JComboBox<SelectionCriteria> mCboSelectionCriteria;
    protected JCheckBox mCbGuessDevice;
    protected JCheckBox mCbAssumeMST;
    protected JCheckBox mCbChangeHierarchyWhenMoving;
    protected JCheckBox mCbRatsOnClosestEndPoints;

    protected JComboBox<PinTemplate.Use> mCboPinUse;
    protected JComboBox<PinTemplate.Direction> mCboPinDir;

    protected JTextField mTxtIgnoreLayerPattern;
    protected JTextArea mTxtDefSelIgnorePinTypes;
    /**
     * The ignore-pin-type selection itself; the text area only shows it. It starts empty so the
     * display can be built before load runs.
     */
    protected PinTemplate.Type[] mDefSelIgnorePinTypes = new PinTemplate.Type[0];
    protected InterfacesPanel mInterfacesPanel;

    protected JComboBox<UnitDef.Distance> mCboDistUnit;

    protected JTextField mTxtDfltUnitDistName;
    protected JTextField mTxtDfltUnitDistDbuCount;
    protected JTextField mTxtDfltUnitDistDecimalPlaces;
    protected JTextField mTxtDfltUnitDistDbuPerMicron;

    @Override
    public Component getComponent() {
        if (mPanel != null) {
            return mPanel;
        }

        mPanel = new JPanel();

        GridBagManager l = GridBagManager.layout(mPanel);

        l.push(FILLX.anchor(GridBagConstraints.NORTH).width(2));

        l.addNl(new ASeparator("Canvas View"), FILLALL.width(4));

        l.add("Default View Mode:");
        mCboDefaultViewMode = l.add(new JComboBox<ViewModeDesc>(DEFAULT_VIEWMODES));
        mCboDefaultViewMode.setToolTipText("The default mode for newly created design views.");
        JLabel lblSelCriteria = l.add("Criteria:");
        mCboSelectionCriteria = l.add(new JComboBox<SelectionCriteria>(mSelectionCriteria));
        // The criteria label and combo show only while "InteractiveSelectMode" is chosen. The
        // update happens only on action events, which include load's setSelectedItem call; until
        // one fires, both keep their default visibility.
        mCboDefaultViewMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final boolean ism = "InteractiveSelectMode"
                        .equals(((ViewModeDesc) mCboDefaultViewMode.getSelectedItem()).first);
                lblSelCriteria.setVisible(ism);
                mCboSelectionCriteria.setVisible(ism);
            }
        });
        // Draws the null entry as <NONE> with a tooltip; other entries show the criterion name as
        // both text and tooltip.
        mCboSelectionCriteria.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value == null) {
                    setText("<NONE>");
                    setToolTipText("No selection criteria, use standard interactive selection mode");
                } else {
                    SelectionCriteria sc = (SelectionCriteria) value;
                    setText(sc.getName());
                    setToolTipText(sc.getName());
                }
                return this;
            }
        });
        l.pop();
        l.newline();

        l.push(FILLX.anchor(GridBagConstraints.NORTH));

        l.addNl(new ASeparator("Algorithm"), FILLALL);

        mCbGuessDevice = new JCheckBox("Guess best device on click");
        l.add(mCbGuessDevice, LEFT_REMAINX);
        mCbGuessDevice
                .setToolTipText("Guess the device to choose when clicking in the design, override with shift-click.");
        l.newline();

        mCbChangeHierarchyWhenMoving = new JCheckBox("Change hierarchy when moving device");
        l.add(mCbChangeHierarchyWhenMoving, LEFT_REMAINX.insetTop(0));
        mCbChangeHierarchyWhenMoving.setToolTipText(
                "When moving a device on the cursor, it will also move in the heirarchy if enabled; negate during drag by using the shift key.");
        l.newline();

        mCbAssumeMST = new JCheckBox("Schedule to the closest pin");
        l.add(mCbAssumeMST, LEFT_REMAINX.insetTop(0));
        mCbAssumeMST.setToolTipText(
                "<html>Always schedule to the closest pin, independent of substrate junction or pin type.<br/>"
                        + "Connection engine will use minimum spanning tree with Educlidean distance.</html>");
        l.newline();

        mCbRatsOnClosestEndPoints = new JCheckBox("Draw connections on closest endpoints");
        l.add(mCbRatsOnClosestEndPoints, LEFT_REMAINX.insetTop(0));
        mCbRatsOnClosestEndPoints
                .setToolTipText("Draw connections on the closest endpoints if any exist, or draw from pin to pin");
        l.newline();

        l.pop();

        l.push(FILLX.anchor(GridBagConstraints.NORTH));

        l.addNl(new ASeparator("Other"), FILLALL.width(2));

        l.add("Ignore Layer Pattern for .LEFs:");
        l.newline();
        mTxtIgnoreLayerPattern = new JTextField(10);
        mTxtIgnoreLayerPattern.setToolTipText(
                "Any layer whose name matches this regular expression will be ignored on .lef reads. Useful for make reads faster");
        l.add(mTxtIgnoreLayerPattern, FILLX.noInsets().insetLeft(12));
        l.add(new APatternHelpButton(), LEFT.noInsets());
        l.newline();

        l.add("Default selection ignore pin types:", LEFT_REMAINX);
        l.newline();
        l.push(FILLX_REMAINX.noInsets().insetLeft(12));
        mTxtDefSelIgnorePinTypes = new JTextArea(4, 10);
        mTxtDefSelIgnorePinTypes.setEditable(false);
        mTxtDefSelIgnorePinTypes.setOpaque(false);
        mTxtDefSelIgnorePinTypes.setLineWrap(true);
        mTxtDefSelIgnorePinTypes.setWrapStyleWord(true);
        mTxtDefSelIgnorePinTypes.setFont(mTxtDefSelIgnorePinTypes.getFont().deriveFont(Font.ITALIC));
        // The text area scrolls in place with no editing; the only way to change the list is the
        // Edit button next to it, which opens the dialog in mEditSelIgnorePinTypesAction.
        l.add(new JScrollPane(mTxtDefSelIgnorePinTypes), FILLX.insetTop(0));
        JButton btnEditSelIgnorePinTypes = l.add(new JButton("Edit..."), TOPLEFT.insetTop(0));
        Font f;
        f = btnEditSelIgnorePinTypes.getFont();
        // Shrinks the button font by 2 points and drops the margin so the button stays compact
        // beside the text area.
        f = f.deriveFont(f.getSize2D() - 2.0f);
        btnEditSelIgnorePinTypes.setFont(f);
        btnEditSelIgnorePinTypes.setMargin(new Insets(0, 0, 0, 0));
        btnEditSelIgnorePinTypes.addActionListener(mEditSelIgnorePinTypesAction);
        l.pop();
        l.pop();

        l.newline();

        // The nested panel's load, validateInput and save are called from this class's methods of
        // the same name.
        mInterfacesPanel = l.add(new InterfacesPanel(), FILLALL);

        l.pushFillAllRemainX("New Pin Defaults");
        l.add("Use:", LEFT);
        mCboPinUse = l.add(new JComboBox<PinTemplate.Use>(PinTemplate.Use.values()), FILLX);
        l.newline();
        l.add("Direction:", LEFT);
        mCboPinDir = l.add(new JComboBox<PinTemplate.Direction>(PinTemplate.Direction.values()), FILLX);
        l.addFillX();
        l.pop();

        l.newline();
        l.push("New Design Defaults", FILLX_REMAINX);
        l.push(LEFT_REMAINX.noInsets());
        l.add("Distance unit:", LEFT.insetBottom(0).insetTop(0));
        mCboDistUnit = l.add(new JComboBox<UnitDef.Distance>(), LEFT_REMAINX);
        // Shows each unit by getDesc instead of toString; values of any other type keep the
        // default text.
        mCboDistUnit.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object val, int idx, boolean selected,
                    boolean hasFocus) {
                super.getListCellRendererComponent(list, val, idx, selected, hasFocus);
                if (val instanceof UnitDef.Distance)
                    setText(((UnitDef.Distance) val).getDesc());
                return this;
            }
        });
        // The custom sentinel must sit at index 0, because setDistUnitEditFields falls back to
        // index 0 when a unit is not registered. Registered units follow it in registry order.
        mCboDistUnit.addItem(CustomDistanceUnit);
        for (UnitDef.Distance unitDef : UnitDef.getRegistry().get(UnitDef.Distance.class)) {
            mCboDistUnit.addItem(unitDef);
        }
        mCboDistUnit.setToolTipText(
                "Select a predfined distance unit or select '" + CustomDistanceUnit.getDesc() + "' to enter other values");
        l.pop();

        l.newline();
        l.indent();
        l.add("Unit name:", LEFT.insetBottom(0).insetTop(0));
        mTxtDfltUnitDistName = l.add(new JTextField(20), LEFT.insetBottom(0).insetTop(0));
        mTxtDfltUnitDistName.setToolTipText("The name of the distance unit for new designs (for example, 'micron')");
        l.newline();
        l.indent();
        l.add("Internal per unit:", LEFT.insetBottom(0).insetTop(0));
        mTxtDfltUnitDistDbuCount = l.add(new JTextField(10), LEFT.insetBottom(0).insetTop(0));
        mTxtDfltUnitDistDbuCount
                .setToolTipText("The number of internal units per design distance unit (for example, 1000)");
        l.newline();
        l.indent();
        l.add("Internal per micron:", LEFT.insetBottom(0).insetTop(0));
        mTxtDfltUnitDistDbuPerMicron = l.add(new JTextField(10), LEFT.insetBottom(0).insetTop(0));
        mTxtDfltUnitDistDbuPerMicron.setToolTipText("The number of internal units per micron");
        l.newline();
        l.indent();
        l.add("Display decimal places:", LEFT.insetBottom(0).insetTop(0));
        mTxtDfltUnitDistDecimalPlaces = l.add(new JTextField(5), LEFT.insetBottom(0).insetTop(0));
        mTxtDfltUnitDistDecimalPlaces
                .setToolTipText("The default number of decimal places to use when displaying design distance units");

        // Choosing a registered unit copies its values into the four fields and disables them.
        // Choosing the custom entry enables them and keeps their text, so a saved unregistered
        // unit stays editable.
        mCboDistUnit.addItemListener(new ItemListener() {
            // Guards against re-entry while setDistUnitEditFields changes the selection
            boolean processing = false;

            @Override
            public void itemStateChanged(ItemEvent e) {
                // setDistUnitEditFields calls setSelectedItem on this same combo, which would run
                // this listener again; the flag stops that nested call. The finally block clears
                // it even if copying throws.
                if (processing) {
                    return;
                }
                processing = true;
                try {
                    UnitDef.Distance sel = (UnitDef.Distance) mCboDistUnit.getModel()
                            .getElementAt(mCboDistUnit.getSelectedIndex());

                    JTextField[] fields = { mTxtDfltUnitDistName, mTxtDfltUnitDistDbuCount,
                            mTxtDfltUnitDistDecimalPlaces, mTxtDfltUnitDistDbuPerMicron };

                    // Identity comparison against the sentinel object, so only that exact instance
                    // counts as custom.
                    boolean custom = sel == CustomDistanceUnit;
                    if (!custom) {
                        setDistUnitEditFields(sel);
                    }

                    for (JTextField f : fields) {
                        f.setEnabled(custom);
                    }
                } finally {
                    processing = false;
                }
            }
        });

        l.addFillX();
        l.pop();

        return mPanel;
    }

    /**
     * Needs getComponent to have run first. On load, setDistUnitEditFields fires the combo
     * listener: a registered match disables the fields, while an unknown unit selects the custom
     * entry and leaves them editable. Most keys read here are the same ones save writes.
     */
    @Override
    public void load() {
        Settings appSettings = Settings.getSettings("App");
        UnitDef distUnitSettings = getDfltDistSettings(appSettings);
        setDistUnitEditFields(distUnitSettings);
        
        Settings userPrefs = Settings.getSettings("UserPreferences");
        // Missing settings give these defaults: guessing, the minimum spanning tree and hierarchy
        // change are off; drawing on endpoints is on.
        mCbGuessDevice.setSelected(userPrefs.getSetting("DevicePickGuessBestDevice", false));

        mCbAssumeMST.setSelected(userPrefs.getSetting("AssumeMSPTopology", false));

        mCbRatsOnClosestEndPoints.setSelected(userPrefs.getSetting("DrawRatsOnEndPoints", true));

        mCbChangeHierarchyWhenMoving.setSelected(userPrefs.getSetting("ChangeHeirarchyDuringMove", false));

        String defViewModeKey = userPrefs.getSetting("DefaultViewMode", DEFAULT_DEFAULT_VIEW_MODE);
        for (ViewModeDesc vmd : DEFAULT_VIEWMODES) {
            if (vmd.first.equals(defViewModeKey)) {
                mCboDefaultViewMode.setSelectedItem(vmd);
                break;
            }
        }

        // The model is rebuilt from the saved criteria, with the null entry first. The saved
        // criterion whose id string equals the stored value gets selected. If none matches, the
        // selection stays on the null entry after removeAllElements, so <NONE> shows.
        String selCriteriaId = userPrefs.getSetting("DefaultViewModeSelCriteria", "");
        mSelectionCriteria.removeAllElements();
        mSelectionCriteria.addElement(null);
        for (SelectionCriteria sc : SelectionCriteria.getSavedCriteria()) {
            mSelectionCriteria.addElement(sc);
            if (sc.getId().toString().equals(selCriteriaId)) {
                mCboSelectionCriteria.setSelectedItem(sc);
            }
        }


        // With no saved pattern, layers matching "VIA.*" are ignored on .lef reads.
        String ignoreLayerLefPattern = userPrefs.getSetting("LefIgnoreLayerPattern", "VIA.*");
        mTxtIgnoreLayerPattern.setText(ignoreLayerLefPattern);

        // The shown text is rebuilt after the array is replaced, because the text area is not tied
        // to the array.
        mDefSelIgnorePinTypes = userPrefs.getSetting("DefaultSelectIgnorePinTypes",
                OrbitIOSettings.DEFAULT_SELECT_IGNORE_PIN_TYPES_DEFAULT);
        updateDefSelIgnorePinTypesDisplay();

        // The pin defaults come from the pin template section, not from user preferences; save
        // writes them back to that same section.
        mCboPinUse.setSelectedItem(Settings.get(PinTemplate.SettingSection, "DefaultUse", PinTemplate.DfltUse));
        mCboPinDir.setSelectedItem(Settings.get(PinTemplate.SettingSection, "DefaultDirection", PinTemplate.DfltDir));

        mInterfacesPanel.load();
    }

    /**
     * Returns false at the first failing check, so the nested panel is checked only if every field
     * here passes. An empty ignore pattern is allowed and skips the regex check. Both unit counts
     * must be between 1 and Integer.MAX_VALUE, even though they are stored as longs. Decimal
     * places may be 0.
     */
    @Override
    public boolean validateInput() {
        try {
            if (!mTxtIgnoreLayerPattern.getText().isEmpty()) {
                AFieldValidator.validateRegex(mTxtIgnoreLayerPattern);
            }
            AFieldValidator.validateText(mTxtDfltUnitDistName);
            AFieldValidator.validateLong(mTxtDfltUnitDistDbuCount, 1, Integer.MAX_VALUE);
            AFieldValidator.validateInt(mTxtDfltUnitDistDecimalPlaces, 0, Integer.MAX_VALUE);
            AFieldValidator.validateLong(mTxtDfltUnitDistDbuPerMicron, 1, Integer.MAX_VALUE);
        } catch (AFieldValidator.AFieldValidationException e) {
            return false;
        }

        if (!mInterfacesPanel.validateInput()) {
            return false;
        }

        return true;
    }

    /**
     * Writes the App and user-preference sections and saves them, then saves the pin section and
     * has PinTemplate pick up its new defaults, and only then saves the nested panel. A false
     * result from the nested panel therefore comes after everything above it is already saved.
     * Numbers that fail to parse are stored as the Design defaults.
     */
    @Override
    public boolean save() {
        Settings appSettings = Settings.getSettings("App");
        Settings userPrefs = Settings.getSettings("UserPreferences");

        appSettings.putSetting("DefaultDistanceUnitName", mTxtDfltUnitDistName.getText());
        appSettings.putSetting("DefaultDistanceUnitDbuCount", AFieldValidator.getLong(mTxtDfltUnitDistDbuCount,
                Design.getDefaultUnitDistDbuCount()));
        appSettings.putSetting("DefaultDistanceUnitDecimals", AFieldValidator.getInt(mTxtDfltUnitDistDecimalPlaces,
                Design.getDefaultUnitDistDecimalPlaces()));
        appSettings.putSetting("DefaultDistanceUnitDbuPerMicron", AFieldValidator.getLong(mTxtDfltUnitDistDbuPerMicron,
                Design.getDefaultUnitDistDbuPerMicron()));

        userPrefs.putSetting("DevicePickGuessBestDevice", mCbGuessDevice.isSelected());

        userPrefs.putSetting("DefaultViewMode", ((ViewModeDesc) mCboDefaultViewMode.getSelectedItem()).first);
        SelectionCriteria selCriteria = (SelectionCriteria) mCboSelectionCriteria.getSelectedItem();
        // The null "no criteria" entry is stored as an empty string, which is the same default
        // load uses for this key.
        userPrefs.putSetting("DefaultViewModeSelCriteria", selCriteria == null ? "" : selCriteria.getId().toString());
        userPrefs.putSetting("AssumeMSPTopology", mCbAssumeMST.isSelected());
        userPrefs.putSetting("DrawRatsOnEndPoints", mCbRatsOnClosestEndPoints.isSelected());
        userPrefs.putSetting("ChangeHeirarchyDuringMove", mCbChangeHierarchyWhenMoving.isSelected());
        userPrefs.putSetting("LefIgnoreLayerPattern", mTxtIgnoreLayerPattern.getText());
        userPrefs.putSetting("DefaultSelectIgnorePinTypes", mDefSelIgnorePinTypes);

        appSettings.save();
        userPrefs.save();

        Settings pinSettings = Settings.getSettings(PinTemplate.SettingSection);
        pinSettings.putSetting("DefaultUse", mCboPinUse.getSelectedItem());
        pinSettings.putSetting("DefaultDirection", mCboPinDir.getSelectedItem());
        pinSettings.save();
        PinTemplate.updatePreferenceSettings();

        if (!mInterfacesPanel.save()) {
            return false;
        }

        return true;
    }

    /**
     * Opens a modal dialog listing every pin type, with the current selection checked. setVisible
     * blocks until the dialog closes. Only OK replaces mDefSelIgnorePinTypes; closing any other
     * way leaves it unchanged.
     */
    protected ActionListener mEditSelIgnorePinTypesAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultListModel<PinTemplate.Type> lmPinTypes = new DefaultListModel<>();
            for (PinTemplate.Type pt : PinTemplate.Type.values()) {
                lmPinTypes.addElement(pt);
            }

            final JDialog dlg = new JDialog((Window) UIUtil.getParentWindow(mPanel), "Default Selection Ignore Pin Types");
            dlg.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
            GridBagManager l = GridBagManager.layout(dlg);
            l.add("Ignore pins of type:");
            l.newline();
            final ACheckBoxList<PinTemplate.Type> lstPinTypes = new ACheckBoxList<>(lmPinTypes);
            l.add(new JScrollPane(lstPinTypes), FILLALL_REMAINX);
            l.newline();
            l.addFillX();
            JButton btnYup = l.add(new JButton("OK"));
            JButton btnNope = l.add(new JButton("Cancel"));

            // indexOf always finds the type, because the list model holds every value of
            // PinTemplate.Type.
            for (PinTemplate.Type pt : mDefSelIgnorePinTypes) {
                lstPinTypes.setChecked(lmPinTypes.indexOf(pt), true);
            }

            lstPinTypes.setCellRenderer(new ACheckBoxList.CheckBoxListCellRenderer<PinTemplate.Type>() {
                @Override
                public Boolean isChecked(int idx) {
                    return lstPinTypes.isChecked(idx);
                }

                @Override
                public Component getListCellRendererComponent(JList<? extends PinTemplate.Type> list,
                        PinTemplate.Type value,
                        int index, boolean isSelected, boolean cellHasFocus) {
                    // Passes false for isSelected so the list highlight never shows; the checkbox
                    // alone shows the state.
                    super.getListCellRendererComponent(list, value, index, false, cellHasFocus);
                    return this;
                }
            });

            btnYup.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Builds a new array from the checked items in list order, so the order of
                    // values matters here, not the order of the clicks.
                    mDefSelIgnorePinTypes = AUtil.linkedList(lstPinTypes.getCheckedItems())
                            .toArray(new PinTemplate.Type[0]);
                    updateDefSelIgnorePinTypesDisplay();
                    UIUtil.closeWindow(dlg);
                }
            });

            UIUtil.enableEscCloseDefaultMinSize(dlg, btnNope, btnYup);
            dlg.pack();
            UIUtil.center(dlg);
            dlg.setVisible(true);
        }
    };

    /**
     * Joins user names with ", ": types whose user names are a and b give "a, b", and an empty
     * array gives empty text.
     */
    protected void updateDefSelIgnorePinTypesDisplay() {
        String pinTypes = "";
        for (PinTemplate.Type pt : mDefSelIgnorePinTypes) {
            if (!pinTypes.isEmpty()) {
                pinTypes += ", ";
            }
            pinTypes += pt.getUserName();
        }
        mTxtDefSelIgnorePinTypes.setText(pinTypes);
    }

    /**
     * Fills the four fields from the given unit and then selects the registered unit that lookup
     * returns, or index 0 (the custom entry) when there is none. The selection change fires the
     * combo listener, which sets whether the fields can be edited.
     */
    protected void setDistUnitEditFields(UnitDef distUnitSettings) {
        mTxtDfltUnitDistName.setText(distUnitSettings.getName());
        mTxtDfltUnitDistDbuCount.setText(Long.toString(distUnitSettings.getInternalPer()));
        mTxtDfltUnitDistDecimalPlaces.setText(Integer.toString(distUnitSettings.getDisplayDecimalPlaces()));
        mTxtDfltUnitDistDbuPerMicron.setText(Long.toString(distUnitSettings.getInternalPerKnown()));
        UnitDef distUnitRegistered = UnitDef.getRegistry().lookup(distUnitSettings);
        if (distUnitRegistered != null) {
            mCboDistUnit.setSelectedItem(distUnitRegistered);
        } else {
            mCboDistUnit.setSelectedIndex(0);
        }
    }

    /**
     * Builds a unit from the current field text, and any field that does not parse falls back to
     * its Design default. The first argument is null, as in getDfltDistSettings.
     */
    protected UnitDef.Distance getDistUnitEditFields() {
        String name = mTxtDfltUnitDistName.getText();
        long internalPer = AFieldValidator.getLong(mTxtDfltUnitDistDbuCount, Design.getDefaultUnitDistDbuCount());
        int displayDecimals = AFieldValidator.getInt(mTxtDfltUnitDistDecimalPlaces, Design.getDefaultUnitDistDecimalPlaces());
        long internalPerMicron = AFieldValidator.getLong(mTxtDfltUnitDistDbuPerMicron, Design.getDefaultUnitDistDbuPerMicron());
        return new UnitDef.Distance(null, name, internalPer, displayDecimals, internalPerMicron);
    }


    /**
     * A marker entry compared by identity. Its zero values never reach the text fields, because
     * the listener skips setDistUnitEditFields for it. Its description is also used in the combo
     * tooltip.
     */
    protected static UnitDef.Distance CustomDistanceUnit = new UnitDef.Distance("<Custom>", "<Custom>", 0, 0, 0);
}
