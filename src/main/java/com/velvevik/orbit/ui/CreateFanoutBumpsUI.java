/*
 * A Swing dialog that collects options for placing bumps on the layer shapes of the selected pins,
 * ports and shapes, then drives a scripted BumpFanout factory inside one database transaction. The
 * constructor attaches a selection listener, builds the form, and registers add and remove
 * listeners on pad templates and layer shapes. Selection changes are collapsed into one queued
 * refresh that recomputes the common device path, the substrate, the source layer list and the pad
 * template list. Apply validates the numeric fields and then issues script commands in a fixed
 * order: construct the factory, call its setters, run createBump, unset the variable and fix up
 * bundles. removeNotify detaches the database listeners.
 */
package com.velvevik.orbit.ui;

import static java.util.stream.Collectors.toSet;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbClass.DbObjectAdapter;
import com.velvevik.acl.db.DbClass.DbObjectEventType;
import com.velvevik.acl.db.DbClass.DbObjectListener;
import com.velvevik.acl.db.DbClass.ObjectAdd;
import com.velvevik.acl.db.DbClass.ObjectChange;
import com.velvevik.acl.db.DbClass.ObjectRemove;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.Selection.SelSet;
import com.velvevik.acl.db.Selection.SelectionListener;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFieldValidator.AFieldValidationException;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.BumpFanout.BumpAlignment;
import com.velvevik.orbit.automation.BumpFanout.BumpType;
import com.velvevik.orbit.ui.LayerUI.LayerListCellRenderer;
import com.velvevik.orbit.ui.wb_route.PadStackDlg;
import com.velvevik.orbit.ui.wb_route.PadTemplateComboBox;
import com.velvevik.orbit.ui.wb_route.PinDeviceComboBox;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The widget fields stay null until updateGrid runs, and the constructor only calls it when a
 * selection is given.
 */
public class CreateFanoutBumpsUI extends DbDialog {

    /**
     * Converts user-entered decimal text into the long internal units used for the size filters
     * and the bump pitch.
     */
    protected final Unit mUnit;

    /**
     * Passed to setRefWorldLoc; when it is null, the %s format writes the word null into the
     * script call.
     */
    protected final APoint2D mRefWorldLoc;

    protected JCheckBox mIncludeAllInstances;

    protected JCheckBox mIncludeUnassignedPins;

    protected JCheckBox mAutoGenNetForUnassigned;

    /**
     * Lists the layers of mSubstrate, top first; its selection also bounds the layers offered by
     * the pad template combo.
     */
    protected JComboBox<Layer> mCboStartLayer;

    /**
     * Holds only ">=" or "<=", and the chosen text is passed verbatim to setShapeSizeFilterOp.
     */
    protected JComboBox<String> mCboShapeSizeFilterOp;

    protected JTextField mTxtMinShapeHeightFilter;

    protected JTextField mTxtShapeWidthFilter;

    protected JTextField mTxtBumpBumpPitch;

    protected JTextField mTxtTermPrefix;

    protected JComboBox<BumpType> mCboBumpType;

    protected JComboBox<BumpAlignment> mCboBumpAlign;

    /**
     * controlBumpList switches this label between device and pad wording to match the visible
     * combo.
     */
    protected JLabel mLbBumpTemplate;

    protected PadTemplateComboBox mCboViaPadstack;

    protected PinDeviceComboBox mCboPinDevice;

    protected JTextField mTxtRotation;

    protected JCheckBox mCbMirror;

    protected JTextField mTxtNamePrefix;

    protected AFileChooserControl mTermListCSV;

    /**
     * The three term radios share one ButtonGroup, so at most one is selected; None sends no term
     * option to the factory.
     */
    protected JRadioButton mRadioTermNone;

    protected JRadioButton mRadioTermPrefix;

    protected JRadioButton mRadioTermList;

    protected Selection mSelection;

    /**
     * Derived from mDevicePath and null whenever no common device path exists, which empties and
     * disables the layer combo.
     */
    protected Substrate mSubstrate;

    /**
     * The common parent of all selected pin, port and shape device paths; the template combos are
     * scoped to it.
     */
    protected DevicePath mDevicePath;

    protected PinSelectionListener mSelectionListener;

    /**
     * Collapses a burst of selection events into one queued refresh: it is set before scheduling
     * and cleared at the end of the queued task.
     */
    protected boolean mUpdatePending = false;

    protected boolean mUpdatePadstacksPending = false;

    class PinSelectionListener implements SelectionListener {

        /**
         * Keeps the current source layer if it still belongs to the new substrate. Otherwise the
         * list is rebuilt with the top layer selected, and that choice is replaced by the
         * selection-based default when one is found.
         */
        private void updateLayerListEvent(Selection s) {
            Layer selLayerStart = currentSelectedLayer(mSubstrate, mCboStartLayer);

            boolean usingPrevValues = false;
            if (selLayerStart != null) {
                usingPrevValues = true;
            }

            // Rebuilding first means the default-layer lookup below can select an item that is
            // already in the list.
            updateLayerList(mCboStartLayer, true, selLayerStart);
            if (!usingPrevValues) {
                Layer startLayer = findDefaultStartLayer(s, mSubstrate);
                if (startLayer != null) mCboStartLayer.setSelectedItem(startLayer);
            }
        }

        @Override
        public void selectionChanged(HashMap<DbClass, SelSet> set) {
            if (!mUpdatePending) {
                mUpdatePending = true;
                // Deferred to the event queue, so later events that arrive before it runs are
                // dropped; the task reads the current selection anyway.
                EventQueue.invokeLater(() -> {
                    Selection s = Selection.getCurrentSelectionForDb(mDb);
                    // computeCommonDevicePath reads mSelection, not s; here s only decides whether
                    // the path is computed at all.
                    mDevicePath = null;
                    if (s != null) {
                        mDevicePath = computeCommonDevicePath();
                    }
                    mSubstrate = (mDevicePath == null ? null : mDevicePath.getSubstrate());
                    updateLayerListEvent(s);
                    // Runs after the layer update because the pad template list is filtered by the
                    // newly selected start layer.
                    updatePadstackListEvent();
                    mUpdatePending = false;
                });
            }
        }
    }

    private ActionListener mIncUnassignedListener = ae -> controlOption();

    /**
     * Field validation happens in createBump before the transaction opens, so a bad value stops
     * apply with no script commands issued and no view refresh.
     */
    protected ActionListener mApplyListener = ae -> {
        try {
            apply();
        }
        catch (AFieldValidationException e) {
        }
    };

    protected ActionListener mCreatePadstackListener = ae -> PadStackDlg.createDialog(OrbitIO.getMainWindow(),
            mDevicePath);

    /**
     * A new start layer changes which pad templates apply, so both template combos are refreshed.
     */
    protected ActionListener mBumpLayerListener = ae -> updateBumpList();

    protected ActionListener mBumpTypeListener = ae -> controlBumpList();

    /**
     * Pad templates and layer shapes being added or removed can change the template choices, so
     * each such event refreshes both combos.
     */
    protected DbObjectListener mDbObjectsListener = new DbObjectAdapter() {

        @Override
        public void removedObject(com.velvevik.acl.db.DbClass.ObjectRemove e) {
            updateBumpList();
        }

        @Override
        public boolean removingObject(ObjectRemove e) {
            return true;
        }

        @Override
        public void changedObject(ObjectChange e) {

        }

        @Override
        public void addedObject(ObjectAdd e) {
            updateBumpList();
        }

    };

    /**
     * The steps are ordered: the form must exist and mDevicePath must be computed by updateGrid
     * before the start layer combo can be filled and selected.
     */
    public CreateFanoutBumpsUI(Component uiOwner, Db db, Selection selection, APoint2D refWorldLoc) {
        super(db, uiOwner);

        mDb = db;
        mUnit = Design.getUnit(db);
        mRefWorldLoc = refWorldLoc;
        mSelectionListener = new PinSelectionListener();
        mSelection = selection;
        if (mSelection != null) {
            mSelection.addSelectionListener(mSelectionListener);
            updateTitle();
            updateGrid();
            updateDbEvent();
            Layer layer = findDefaultStartLayer(mSelection, mSubstrate);
            mCboStartLayer.setSelectedItem(layer);

            // refresh the source layer list
            mSubstrate = (mDevicePath == null ? null : mDevicePath.getSubstrate());
            // The list is only rebuilt with a substrate, and with no default layer it selects the
            // top layer.
            if (mSubstrate != null) {
                updateLayerList(mCboStartLayer, true, null);
            }
        }
        else {
            // Without a selection, no widgets are built and no listeners are attached.
            ALog.logWarn("No Pin is selected.");
        }
    }

    private void updateTitle() {
        setTitle("Create Bumps For All Layer Shapes");
    }

    /**
     * Builds the Option, Select, Bump and Term sections and the button row, then packs and centers
     * the dialog and syncs widget visibility and enabling with the defaults.
     */
    private void updateGrid() {
        GridBagManager l = GridBagManager.layout(this);

        /**
         * ************ Option *****************
         */
        l.pushFillX("Option");
        mIncludeAllInstances = l.add(new JCheckBox("Include All Instances", false), GridBagManager.LEFT);
        l.newline();
        mIncludeUnassignedPins = l.add(new JCheckBox("Include Unassigned Pins"), GridBagManager.LEFT);
        mIncludeUnassignedPins.addActionListener(mIncUnassignedListener);
        l.newline();
        mAutoGenNetForUnassigned = l.add(new JCheckBox("Auto Generate Net For Unassigned Pins"),
                GridBagManager.LEFT);
        l.addFillX();
        l.popNl();
        /**
         * ************ Select *****************
         */
        mDevicePath = computeCommonDevicePath();
        l.pushFillX("Select");
        l.add("Source Layer:", GridBagManager.LEFT);
        mCboStartLayer = l.add(new JComboBox(), GridBagManager.FILLX_REMAINX);
        mCboStartLayer.setRenderer(new LayerListCellRenderer());
        mCboStartLayer.addActionListener(mBumpLayerListener);
        l.newline();
        l.add("Shape Size Filter:", GridBagManager.LEFT);
        mCboShapeSizeFilterOp = new JComboBox<>();
        mCboShapeSizeFilterOp.addItem(">=");
        mCboShapeSizeFilterOp.addItem("<=");
        mCboShapeSizeFilterOp.setSelectedItem(">=");
        l.add(mCboShapeSizeFilterOp, GridBagManager.LEFT);

        l.add("Width:");
        // Zero width and height are the initial filter values.
        mTxtShapeWidthFilter = l.add(new JTextField("0", 5));
        l.add("Height:");
        mTxtMinShapeHeightFilter = l.add(new JTextField("0", 5));

        l.popNl();

        /**
         * ************ Bump *****************
         */
        l.pushFillX("Bump");
        l.add("Bump Type:", GridBagManager.LEFT);
        mCboBumpType = l.add(new JComboBox(BumpType.values()), GridBagManager.LEFT);
        mCboBumpType.addActionListener(mBumpTypeListener);

        l.newline();

        mLbBumpTemplate = l.add("Device Template:", GridBagManager.LEFT);
        l.pushNoFill();
        // The start layer combo is still empty at this point, so this combo is created with null
        // layer bounds until a later refresh supplies a layer.
        mCboViaPadstack = l.add(
                new PadTemplateComboBox(mDevicePath, (Layer) mCboStartLayer.getSelectedItem(),
                        (Layer) mCboStartLayer.getSelectedItem()),
                GridBagManager.LEFT);
        // The device combo gets no layer bounds, so it does not depend on the source layer.
        mCboPinDevice = l.add(new PinDeviceComboBox(mDevicePath, null, null), GridBagManager.LEFT);

        l.popNl();

        mTxtRotation = l.add("Rotate:", new JTextField(5), GridBagManager.LEFT);
        mTxtRotation.setText("0.00");
        l.newline();

        l.add("Mirror:");
        mCbMirror = l.add(new JCheckBox(), GridBagManager.LEFT);
        l.newline();
        mTxtNamePrefix = l.add("Name Prefix:", new JTextField(20), GridBagManager.LEFT);
        mTxtNamePrefix.setText("BUMP");
        l.newline();
        JLabel lblAligment = new JLabel("Alignment:");
        lblAligment.setToolTipText("Align <refer shape geometry> to <placed bump>");
        l.add(lblAligment, GridBagManager.LEFT);
        mCboBumpAlign = l.add(new JComboBox(BumpAlignment.values()), GridBagManager.LEFT);
        // Passing null to the superclass leaves the visible text entirely to the alignment's user
        // text, and the description becomes the tooltip.
        mCboBumpAlign.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);

                BumpAlignment pos = (BumpAlignment) value;
                setText(pos.getUserText());
                setToolTipText(pos.getDesc());

                return this;
            }

        });

        l.newline();

        mTxtBumpBumpPitch = new JTextField(5);
        mTxtBumpBumpPitch.setText("0.00");
        l.add("Min Bump Pitch:", mTxtBumpBumpPitch, GridBagManager.LEFT);
        l.addFillX();
        l.popNl();

        /**
         * ************ Term *****************
         */
        l.pushFillX("Term");

        mRadioTermNone = new JRadioButton("None");
        mRadioTermNone.setToolTipText("Disable pin label creation");
        // None starts selected, so by default no pin labels are requested.
        mRadioTermNone.setSelected(true);
        mRadioTermPrefix = new JRadioButton("Name Prefix:");
        mRadioTermPrefix.setToolTipText("Refer term name prefix to create pin label on bump pins");
        mTxtTermPrefix = new JTextField(20);
        mRadioTermList = new JRadioButton("Term List CSV:");
        mRadioTermList.setToolTipText("Refer term list to create pin label on bump pins");
        mTermListCSV = new AFileChooserControl();
        mTermListCSV.addChoosableFileFilter(AFileFilter.CSV);
        mTermListCSV.setMultiple(false);

        ButtonGroup termOptGroup = new ButtonGroup();
        termOptGroup.add(mRadioTermNone);
        termOptGroup.add(mRadioTermPrefix);
        termOptGroup.add(mRadioTermList);

        l.add(mRadioTermNone, GridBagManager.LEFT);
        l.newline();

        l.add(mRadioTermPrefix, GridBagManager.LEFT);
        l.add(mTxtTermPrefix, GridBagManager.LEFT);
        l.newline();

        l.add(mRadioTermList, GridBagManager.LEFT);
        l.add(mTermListCSV, GridBagManager.FILLX);

        l.addFillX();
        l.popNl();

        /**
         * ************ Button *****************
         */
        l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
        JButton btnApply = l.add(new JButton("Apply"), GridBagManager.RIGHT);
        JButton btnClose = l.add(new JButton("Close"), GridBagManager.RIGHT);
        l.pop();
        btnApply.addActionListener(mApplyListener);

        UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnApply);

        pack();
        UIUtil.center(this);
        // These run only after every widget exists, so the initial label, visibility and enabled
        // state match the default combo and checkbox values.
        controlBumpList();
        controlOption();
    }

    /**
     * Folds the device paths of the selected pins, ports and layer shapes with commonParent. With
     * an empty selection it returns null, and with one path it returns that path unchanged.
     */
    private DevicePath computeCommonDevicePath() {
        DevicePath path = null;
        Stream<DevicePath> selPaths = Stream.concat(Stream.concat(
                mSelection.getSelSet(mDb.getDbClass(PinInstance.class)).getDevicePaths().stream(),
                mSelection.getSelSet(mDb.getDbClass(PortTemplate.class)).getDevicePaths().stream()),
                mSelection.getSelSet(mDb.getDbClass(LayerShape.class)).getDevicePaths().stream());
        // The concatenated stream is collected into a list before the fold.
        for (DevicePath dp : AUtil.arrayList(selPaths.iterator())) {
            if (path == null)
                path = dp;
            else
                path = path.commonParent(dp);
        }
        return path;
    }

    /**
     * Creates the database class when it is absent, so the listener can attach before any object
     * of that class exists.
     */
    private void updateDbEvent() {
        DbObjectEventType[] events = { DbObjectEventType.ADDED, DbObjectEventType.REMOVED };
        DbClass dbc = mDb.getDbClass(PadTemplate.class);
        if (dbc == null)
            dbc = mDb.addDbClass(PadTemplate.class);
        dbc.addObjectListener(mDbObjectsListener, events);
        dbc = mDb.getDbClass(LayerShape.class);
        if (dbc == null)
            dbc = mDb.addDbClass(LayerShape.class);
        dbc.addObjectListener(mDbObjectsListener, events);
    }

    /**
     * Repopulates the combo and selects the layer identical to defaultLayer if it is present,
     * otherwise the first or last layer depending on selTop. For example, with four layers and no
     * default, selTop false selects index 3.
     */
    public void updateLayerList(JComboBox<Layer> cboLayer, boolean selTop, Layer defaultLayer) {
        if (cboLayer == null) return;
        int cnt = 0;
        cboLayer.removeAllItems();
        int defaultLayerIndex = -1;
        if (mSubstrate != null) {
            for (Layer l : mSubstrate.getLayers(Layer.TopFirstSort)) {
                cboLayer.addItem(l);
                if (defaultLayer == l) {
                    defaultLayerIndex = cnt;
                }
                cnt++;
            }
        }
        else {
            // The single null placeholder leaves cnt at 0, so no index is set and the combo is
            // disabled.
            cboLayer.addItem(null);
        }
        if (cnt > 0) {
            if (defaultLayerIndex > -1)
                cboLayer.setSelectedIndex(defaultLayerIndex);
            else
                cboLayer.setSelectedIndex(selTop ? 0 : cnt - 1);
        }
        UIUtil.setComponentEnabled(cboLayer, cnt > 0);
    }

    /**
     * Gathers the layers in use by the selected pins on the given substrate, keeping pins on used
     * nets apart from pins on unused nets. Used-net layers are preferred. If any pin is a ball or
     * bump pad, the layer that compares greatest is chosen, otherwise the one that compares least;
     * for example, with L1 comparing below L3 the result is L1, or L3 with a bump pad.
     */
    public Layer findDefaultStartLayer(Selection selection, Substrate substrate) {
        Set<Layer> layerSet = new LinkedHashSet<>();
        Set<Layer> netUnusedLayerSet = new LinkedHashSet<>();
        boolean bga = false;
        SelSet selSet = selection.getSelSet(selection.getDb().getDbClass(PinInstance.class));
        for (APair<DevicePath, DbObject> thePair : selSet.getElements()) {
            PinInstance pin = (PinInstance) thePair.second;
            if (pin.getSubstrate() != substrate) continue;

            if (pin.getType() == PinTemplate.Type.BALLPAD || pin.getType() == PinTemplate.Type.BUMPPAD)
                bga = true;
            // The pin's net is resolved to its substrate net through the pin's device path before
            // its unused flag is checked.
            Net net = NetMap.getSubstrateNet(pin.getNet(), thePair.first);
            if (net.isUnused()) {
                netUnusedLayerSet.addAll(pin.getPinTemplate().getLayersInUse().collect(toSet()));
            }
            else {

                layerSet.addAll(pin.getPinTemplate().getLayersInUse().collect(toSet()));
            }
        }
        List<Layer> layers = new ArrayList<>(layerSet);
        List<Layer> netUnusedLayers = new ArrayList<>(netUnusedLayerSet);

        // Layers of pins on unused nets are only a fallback when no used-net pin contributed a
        // layer.
        if (layers.isEmpty()) {
            if (netUnusedLayers.isEmpty()) return null;
            Layer ans = netUnusedLayers.get(0);
            if (netUnusedLayers.size() <= 1) return ans;
            for (Layer layer : netUnusedLayers) {
                if (bga) {
                    // findBottom
                    if (ans.compareTo(layer) < 0) ans = layer;
                }
                else {
                    // findTop
                    if (ans.compareTo(layer) > 0) ans = layer;
                }
            }
            return ans;
        }
        Layer ans = layers.get(0);
        for (Layer layer : layers) {
            if (bga) {
                // findBottom
                if (ans.compareTo(layer) < 0) ans = layer;
            }
            else {
                // findTop
                if (ans.compareTo(layer) > 0) ans = layer;
            }
        }
        return ans;
    }

    /**
     * Returns the first layer in top-first order that differs from startLayer, or startLayer
     * itself when it is the only layer.
     */
    public Layer findDefaultEndLayer(Substrate substrate, Layer startLayer) {
        if (substrate == null) return null;

        for (Layer l : substrate.getLayers(Layer.TopFirstSort)) {
            if (l != startLayer) return l;
        }
        return startLayer;
    }

    /**
     * Returns null when nothing is selected or the selected layer belongs to another substrate,
     * which makes callers fall back to a default.
     */
    public Layer currentSelectedLayer(Substrate s, JComboBox<Layer> cboLayer) {
        Layer curSelectedLayer = (Layer) cboLayer.getSelectedItem();
        if (curSelectedLayer != null && curSelectedLayer.getSubstrate() == s)
            return curSelectedLayer;
        else
            return null;
    }

    /**
     * The view refresh runs for either bump type, including when a branch returns early after
     * logging a warning.
     */
    protected void apply() throws AFieldValidationException {
        if (isBumpTypeDevice()) {
            applyForDevice();
        }
        else if (isBumpTypePin()) {
            applyForPin();
        }

        OrbitIO.refreshViewsOf(mDb);
    }

    protected void applyForDevice() throws AFieldValidationException {
        DeviceTemplate deviceTemplate = (DeviceTemplate) mCboPinDevice.getSelectedItem();
        if (deviceTemplate == null) {
            ALog.logWarn("No Bump selected for fanout.");
            return;
        }

        createBump(BumpType.DEVICE.name(), deviceTemplate.getKeyStr());
    }

    protected void applyForPin() throws AFieldValidationException {
        PadTemplate padTemplate = (PadTemplate) mCboViaPadstack.getSelectedItem();
        if (padTemplate == null) {
            ALog.logWarn("No Bump selected for fanout.");
            return;
        }

        createBump(BumpType.PIN.name(), padTemplate.getKeyStr());

    }

    /**
     * Every field is read and validated before the transaction opens, so an invalid number throws
     * before any script command changes the database.
     */
    private void createBump(String bumpType, String bumpKeyStr) throws AFieldValidationException {
        String startLayerkeyStr = ((Layer) mCboStartLayer.getSelectedItem()).getKeyStr();
        String namePrefix = mTxtNamePrefix.getText().trim();
        String shapeSizeFilterOp = (String) mCboShapeSizeFilterOp.getSelectedItem();

        float rotate = AUtil.floatFromString(
                AFieldValidator.validateFloat(mTxtRotation));
        long shapeWidthFilter = mUnit.fromUserString(
                AFieldValidator.validateFloat(mTxtShapeWidthFilter));
        long shapeHeightFilter = mUnit.fromUserString(
                AFieldValidator.validateFloat(mTxtMinShapeHeightFilter));

        long bumpBumpPitch = mUnit.fromUserString(
                AFieldValidator.validateFloat(mTxtBumpBumpPitch));
        boolean includeUnassignedPins = mIncludeUnassignedPins.isSelected();
        boolean includeAllInstances = mIncludeAllInstances.isSelected();
        // Counts only when the checkbox is enabled, which controlOption ties to including
        // unassigned pins.
        boolean autoGenNet = (mAutoGenNetForUnassigned.isEnabled()) && (mAutoGenNetForUnassigned.isSelected());
        boolean mirror = mCbMirror.isSelected();
        BumpAlignment alignement = (BumpAlignment) mCboBumpAlign.getSelectedItem();

        // The transaction groups all the script commands under one history entry, and
        // try-with-resources closes it even if a command throws.
        try (DbTransaction txn = DbHistory.newDbTransaction(this.getDb(), "Bump Fanout")) {
            // The factory lives in the script variable _bumpFactory; every later command depends
            // on this constructor call running first.
            Cp.exec("_bumpFactory = new com.velvevik.orbit.automation.BumpFanout(curDb(), \"%s\", \"%s\", \"%s\");",
                    bumpType, bumpKeyStr, startLayerkeyStr);

            Cp.exec("_bumpFactory.setIncludeUnassignedPins(%b);", includeUnassignedPins);

            Cp.exec("_bumpFactory.setIncludeAllInstances(%b);", includeAllInstances);

            Cp.exec("_bumpFactory.setAutoGenNet(%b);", autoGenNet);

            // %f gives six decimals before the float suffix, so a rotation of 90 becomes
            // setRotate(90.000000f).
            Cp.exec("_bumpFactory.setRotate(%ff);", rotate);

            Cp.exec("_bumpFactory.setMirror(%b);", mirror);

            // User text is escaped so that quotes or backslashes cannot end the script string
            // literal early.
            Cp.exec("_bumpFactory.setNamePrefix(\"%s\");", escapeScriptString(namePrefix));

            Cp.exec("_bumpFactory.setShapeSizeFilterOp(\"%s\")", shapeSizeFilterOp);

            // The L suffix makes the value a long literal, for example 2500 becomes
            // setShapeWidthFilter(2500L).
            Cp.exec("_bumpFactory.setShapeWidthFilter(%dL)", shapeWidthFilter);

            Cp.exec("_bumpFactory.setShapeHeightFilter(%dL)", shapeHeightFilter);

            // The alignment is written as a fully qualified enum constant that the script can
            // resolve.
            Cp.exec("_bumpFactory.setBumpAlignment(%s.%s)", BumpAlignment.class.getName(), alignement.name());

            Cp.exec("_bumpFactory.setMinBumpBumpPitch(%dL)", bumpBumpPitch);

            Cp.exec("_bumpFactory.setRefWorldLoc(%s)", mRefWorldLoc == null ? null : mRefWorldLoc.getAsStringArg());

            // With None selected, neither term setter is called.
            if (mRadioTermPrefix.isSelected()) {
                Cp.exec("_bumpFactory.setRefTermNamePrefix(\"%s\")", escapeScriptString(mTxtTermPrefix.getText()));
            }
            else if (mRadioTermList.isSelected()) {
                Cp.exec("_bumpFactory.setRefTermListFile(%s)", Cp.getFileAsArgument(mTermListCSV.getPath()));
            }

            // createBump must follow all the setters; the variable is unset afterwards, and
            // bundles are fixed up inside the same transaction.
            Cp.exec("_bumpFactory.createBump();");

            Cp.exec("unset(\"_bumpFactory\");");

            Cp.exec("Bundle.fixUpBundles(OrbitIO.getCurDb())");
        }
    }

    // Escapes user text for use inside a double-quoted script string literal.
    private static String escapeScriptString(String value) {
        if (value == null) return null;
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    protected BumpType getBumpType() {
        return (BumpType) mCboBumpType.getSelectedItem();
    }

    protected boolean isBumpTypeDevice() {
        return (getBumpType() == BumpType.DEVICE);
    }

    protected boolean isBumpTypePin() {
        return (getBumpType() == BumpType.PIN);
    }

    /**
     * Defers the refresh of both template combos to the event queue, so it runs after the database
     * event or action that triggered it.
     */
    private void updateBumpList() {
        if (!mUpdatePadstacksPending) {
            mUpdatePadstacksPending = true;
            EventQueue.invokeLater(() -> {
                updatePinDeviceListEvent();
                updatePadstackListEvent();
            });
            mUpdatePadstacksPending = false;
        }
    }

    private void updatePinDeviceListEvent() {
        // The previous choice is reselected after the combo is repopulated for the current device
        // path.
        Object selItem = mCboPinDevice.getSelectedItem();
        mCboPinDevice.changeDevicePath(mDevicePath, null, null);
        if (selItem != null) mCboPinDevice.setSelectedItem(selItem);
    }

    private void updatePadstackListEvent() {
        Object selItem = mCboViaPadstack.getSelectedItem();
        // The selected start layer is passed as both layer bounds, so the pad templates are scoped
        // to that single layer.
        mCboViaPadstack.changeDevicePath(mDevicePath, (Layer) mCboStartLayer.getSelectedItem(),
                (Layer) mCboStartLayer.getSelectedItem());
        if (selItem != null) mCboViaPadstack.setSelectedItem(selItem);
    }

    private void controlOption() {
        // Unchecking unassigned pins also clears auto net generation, so a hidden stale check
        // cannot reach createBump.
        boolean isSelected = mIncludeUnassignedPins.isSelected();
        mAutoGenNetForUnassigned.setEnabled(isSelected);
        if (!isSelected) mAutoGenNetForUnassigned.setSelected(false);
    }

    private void controlBumpList() {
        // For DEVICE the device template combo shows, and for PIN the pad template combo shows.
        mLbBumpTemplate.setText(isBumpTypeDevice() ? "Device Template:" : "Pad Template:");
        mCboPinDevice.setVisible(isBumpTypeDevice());
        mCboViaPadstack.setVisible(isBumpTypePin());
    }

    @Override
    public void removeNotify() {
        // Detaches the pad template and layer shape listeners once the dialog leaves the screen,
        // so database edits no longer queue refreshes for it.
        super.removeNotify();
        if (mDb != null) {
            DbObjectEventType[] events = { DbObjectEventType.ADDED, DbObjectEventType.REMOVED };
            DbClass clazz = mDb.getDbClass("PadTemplate");
            if (clazz != null) clazz.removeObjectListener(mDbObjectsListener, events);
            clazz = mDb.getDbClass("LayerShape");
            if (clazz != null) clazz.removeObjectListener(mDbObjectsListener, events);
        }
    }

}
