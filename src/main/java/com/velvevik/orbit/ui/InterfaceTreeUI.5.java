package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.app.ViewListener;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.orbit.InterfaceStatus;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.canvas_modes.GeometryDrawerMode;
import com.velvevik.orbit.ui.intf.IntfTreeNode;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class InterfaceTreeUI extends DbDialog {

    private static InterfaceTreeUI theInterfaceTreeUI = null;

    protected JTree mTree = null;
    protected JLabel mInformationLabel = null;
    protected InterfaceNetsPanel mInterfaceNetsPanel = null;
    protected FloorplanPanel mFloorplanPanel = null;
    protected GeometryDrawerMode mInterfacePinGeometryMode = null;
    protected TreePath mMainSelectedPath = null;

    protected GeometryDrawerMode.Mode mIntfMode = null;
    protected boolean mAllowStealing = false;
    protected boolean mUseIOPads = false;
    protected Interface mSelectedInterface = null;
    protected Floorplan mSelectedFloorplan = null;
    protected List<DbObject> mSubstratePersonalities = null;
    protected boolean mDisableModeChange = false;
    /**
     * Static, so recorded moves are shared by every dialog and database until
     * moveTemporaryNetsBack clears them. Created lazily on the first move.
     */
    protected static LinkedList<TempMoveNet> listOfTempMovedNets = null;

    public static class TempMoveNet {
        protected Db mDb;
        protected String mNetKeyStr;
        protected String mFromInterfaceStr;
        protected String mToInterfaceStr;
        
        /**
         * Moves the net as soon as it is constructed. moveBack reverses it with a single moveNet
         * from the destination interface to the source.
         */
        public TempMoveNet(Db db, String net, String from, String to)
        {
            mDb = db;
            mNetKeyStr = net;
            mFromInterfaceStr = from;
            mToInterfaceStr = to;
            // Let's try to move the net now.
            Interface.removeNet(mDb, from, net, false);
            Interface.addNet(mDb, to, net);
        }
        
        public void moveBack()
        {
            Interface.moveNet(mDb, mToInterfaceStr, mFromInterfaceStr, mNetKeyStr);
        }
    }
    protected static LinkedList<TempMovePin> listOfTempMovedPins = null;

    public static class TempMovePin {
        protected Db mDb;
        protected FloorplanPin mFpPin;
        protected Floorplan mFromFloorplan;
        protected Floorplan mToFloorplan;

        /**
         * Moves the pin as soon as it is constructed. The target floorplan is looked up on the
         * destination interface using the device template of the pin's current owner, so both
         * floorplans share a template.
         */
        public TempMovePin(Db db, String pin, String toIntf)
        {
            mDb = db;
            mFpPin = (FloorplanPin) db.getByKeyStr(FloorplanPin.class, pin);
            mFromFloorplan = mFpPin.getOwner();
            Interface toInterface = Interface.find(db, toIntf);
            mToFloorplan = toInterface.getFloorplan(mFromFloorplan.getDeviceTemplate(), true);
            
            // Let's try to move the pin now.
            mFpPin.setOwner(mToFloorplan);
        }
        
        /**
         * Does not reassign the pin's owner; it only resets the interface status of the original
         * floorplan's interface, and does nothing if that floorplan or its interface is null.
         */
        public void moveBack()
        {
            if (mFromFloorplan == null || mFromFloorplan.getMyInterface() == null) {
                return;
            }
            
            // Reset the interface status.
            mFromFloorplan.getMyInterface().resetInterfaceStatus();
        }
    }

    /**
     * The original owner must be stored before TempMovePin is built, because its constructor
     * immediately reassigns the pin to the temporary interface's floorplan.
     */
    public static void temporarlyMovePin(Db db, String pinKeyString, String toInterfaceStr)
    {
        // Be sure the original floorplan pin owner is set.
        FloorplanPin pin = (FloorplanPin) db.getByKeyStr(FloorplanPin.class, pinKeyString);
        pin.getPinTemplate().storeOriginalPinOwner(pin.getOwner(), pin.getDevicePath());

        if (listOfTempMovedPins == null) {
            listOfTempMovedPins = new LinkedList<TempMovePin>();
        }
        TempMovePin tmp = new TempMovePin(db, pinKeyString, toInterfaceStr);
        listOfTempMovedPins.add(tmp);
    }
    
    public static void temporarlyMoveNet(Db db, String netKeyString, String fromInterfaceStr, String toInterfaceStr,
                                         String floorplanPinKeyStr, String floorplanKeyStr)
    {
        // Be sure the original floorplan pin owner is set.
        if (floorplanPinKeyStr.length() > 0 && floorplanKeyStr.length() > 0) {
            FloorplanPin floorplanPin;
            Floorplan floorplan;
            floorplanPin = (FloorplanPin) db.getByKeyStr(FloorplanPin.class, floorplanPinKeyStr);
            floorplan = (Floorplan) db.getByKeyStr(Floorplan.class, floorplanKeyStr);
            if (floorplanPin != null && floorplan != null) {
                floorplanPin.setOwner(floorplan);
            }
        }

        if (listOfTempMovedNets == null) {
            listOfTempMovedNets = new LinkedList<TempMoveNet>();
        }
        TempMoveNet tmp = new TempMoveNet(db, netKeyString, fromInterfaceStr, toInterfaceStr);
        listOfTempMovedNets.add(tmp);
    }
    
    /**
     * Pins are moved back only when no nets were recorded; when nets were recorded, only the net
     * list is replayed and cleared, and the pin list is left as it is.
     */
    public static void moveTemporaryNetsBack()
    {
        if (listOfTempMovedNets == null) {
            if (listOfTempMovedPins != null) {
                for (TempMovePin tmp : listOfTempMovedPins) {
                    tmp.moveBack();
                }
            }
            listOfTempMovedPins = null;
            return;
        }
        
        for (TempMoveNet tmp : listOfTempMovedNets) {
            tmp.moveBack();
        }
        listOfTempMovedNets = null;
    }

    /**
     * Menu action that only clears the table's row selection; the underlying data is not changed.
     */
    protected static class ActionClearSelectedRows extends AbstractAction {
        protected JTable mTable;

        public ActionClearSelectedRows(JTable table) {
            super("Clear Selected Rows");
            mTable = table;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            mTable.clearSelection();
        }
    }

    /**
     * Return true if the set of floorplans already selected in the column is the same as that for curRow.
     */
    protected boolean allowPartialGlobbing(int curRow, int column, InterfaceStatus interfaceStatus, JTable table) {
        // For example, if the selected rows all hold pins from floorplan F, a right-clicked
        // unselected row with a pin from G returns false. Rows without a pin in this column are
        // ignored.
        Floorplan floorplan = null;
        boolean pickedRowSelected = false;

        // Get a pin from each row
        for (int row : table.getSelectedRows()) {
            if (row == curRow) {
                pickedRowSelected = true;
            }

            FloorplanPin pin = interfaceStatus.getAPin(row, column);
            if (pin != null) {
                if (floorplan == null) {
                    floorplan = pin.getOwner();
                } else if (floorplan != pin.getOwner()) {
                    // Multiple floorplans
                    return false;
                }
            }
        }

        // Now, get a pin from the current row we right-clicked on.
        FloorplanPin pin = interfaceStatus.getAPin(curRow, column);
        if (pin != null) {
            if (!pickedRowSelected && floorplan != null && floorplan != pin.getOwner()) {
                // Have a floorplan, but it is different, so not allowed.
                return false;
            }
        }

        // Either the current row is null or it matches an other floorplan, so allowed.
        return true;
    }

    // Glob the selected nets of interface status into a temporary interface.
    protected class ActionDynamicGlobPins extends AbstractAction {
        protected int mRow;
        protected int mNumRows;
        protected int mColumn;
        protected InterfaceStatus mInterfaceStatus;
        protected Floorplan mFloorplan;
        protected JTable mTable;
        protected boolean mPickedRowSelected;

        public ActionDynamicGlobPins(int curRow, int column, InterfaceStatus interfaceStatus, JTable table) {
            super("Dynamic Glob selected pins of Floorplan '" + interfaceStatus.getFloorplan(column).getName() + "'");
            mColumn = column;
            mFloorplan = interfaceStatus.getFloorplan(mColumn);
            mRow = curRow;
            mInterfaceStatus = interfaceStatus;
            mTable = table;

            // Determine the number of rows to store and whether the current row is selected (picked)
            mPickedRowSelected = false;
            mNumRows = 0;
            // Rows to glob are the selected rows, plus the right-clicked row if it is not among
            // them. With 3 selected rows and an unselected pick, mNumRows is 4.
            for (int row : mTable.getSelectedRows()) {
                mNumRows++;
                if (row == mRow) {
                    mPickedRowSelected = true;
                }
            }

            if (!mPickedRowSelected) {
                mNumRows++;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            globSelectedNets(mFloorplan, mTable, mNumRows, mRow, mColumn, mPickedRowSelected);
        }
    }

    /**
     * Common processing at each row for globSelectedNets.
     * 
     * @param row
     *            The row number
     * @param temporaryInterface
     * @param status
     * @param interfaceName
     * @param tempInterfaceName
     * @param curColumn
     */
    private void processRow(int row, Interface temporaryInterface, InterfaceStatus status, String interfaceName,
                            String tempInterfaceName, int curColumn) {
        // With explicit nets the net itself moves, and its pin is first re-owned by the temporary
        // floorplan. Without them only the pin moves, and the row must have a pin in this column.
        if (status.getHasExplicitNets()) {
            // Move the net to the temporary interface for a partial globbing.
            Floorplan fp = temporaryInterface.getFloorplan(temporaryInterface.getParent().getInterfaceStatus()
                                                                                  .getHasExplicitNets() ? curColumn - 1
                                                                                                        : curColumn);
            Net net = status.getIntefaceNet(row);
            FloorplanPin pin = status.getAPin(row, curColumn);
            String pinStr = "";
            if (pin != null) {
                pinStr = pin.getKeyStr();
            }
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.temporarlyMoveNet(curDb(), \"" + net.getKeyStr()
                    + "\", \"" + interfaceName + "\", \"" + tempInterfaceName + "\", \"" + pinStr + "\", \""
                    + fp.getKeyStr() + "\")", new Object[0]);
        } else {
            FloorplanPin pin = status.getAPin(row, curColumn);
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.temporarlyMovePin(curDb(), \"" + pin.getKeyStr() + "\", \""
                    + tempInterfaceName + "\")", new Object[0]);
        }
    }
    
    public static InterfaceTreeUI storeOriginalFPsForPins(Db db, String floorplanStr)
    {
        // Store the original pin owner with the pin template.
        Floorplan floorplan = (Floorplan)db.getByKeyStr(Floorplan.class, floorplanStr);
        LinkedList<FloorplanPin> pins = floorplan.getAllDescendantPins(true);
        for (FloorplanPin fpPin : pins) {
            fpPin.getPinTemplate().storeOriginalPinOwner(fpPin.getOwner(), fpPin.getDevicePath());
            addPinTemplateToList(fpPin.getPinTemplate());
        }
        
        // A single dialog is created lazily and reused. Its database and flags are overwritten on
        // every call, so it always works on the caller's database with stealing and IO pads off.
        if (theInterfaceTreeUI == null) {
            theInterfaceTreeUI = InterfaceTreeUI.createDialog(OrbitIO.getMainWindow(), db);
        }
        // Make sure the correct database is set.
        theInterfaceTreeUI.mDb = db;
        theInterfaceTreeUI.mAllowStealing = false;
        theInterfaceTreeUI.mUseIOPads = false;
        return theInterfaceTreeUI;
    }

    public void prepareForPartialGlobbing(Db db, String tempIntfStr, String floorplanStr)
    {
        Interface temporaryInterface = (Interface)db.getByKeyStr(Interface.class, tempIntfStr);
        Floorplan floorplan = (Floorplan)db.getByKeyStr(Floorplan.class, floorplanStr);
        
        // Get the floorplan of the temporary interface and set it up for globbing.
        mSelectedFloorplan = temporaryInterface.getFloorplan(floorplan.getDeviceTemplate(), false);
        setTemporaryGlobbingFloorplan(mSelectedFloorplan);

        floorplan.getMyInterface().resetInterfaceStatus();
    }

    /**
     * Moves the selected nets in the interface status into a temporary interface for partial globbing.
     * 
     * @param floorplan
     */
    public void globSelectedNets(Floorplan floorplan, JTable table, int numRows, int curRow, int curColumn,
                                 boolean pickedRowSelected) {
        setRepolulateDisabled(true);

        // Get the information we are going to need
        String interfaceName = floorplan.getMyInterface().toStringPath();
        // The temporary interface is created as a child of the globbed interface. For "A/B" the
        // name becomes "A/B/TemporaryInterfaceForPartialGlobbing", and getParent() below returns
        // "A/B".
        String tempInterfaceName = interfaceName + "/TemporaryInterfaceForPartialGlobbing";
        InterfaceStatus status = floorplan.getMyInterface().getInterfaceStatus();

        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(floorplan.getDb(), "Glob Partial Floorplan")) {

            // Create the temporary interface.
            Cp.exec("_temporaryInterface = com.velvevik.acl.db.std.Interface.getOrCreate(curDb(), \""
                            + tempInterfaceName + "\", false)", new Object[0]);
            // The same getOrCreate is issued through Cp and also called directly, because this
            // method needs the Java object to read its parent and key.
            Interface temporaryInterface = Interface.getOrCreate(floorplan.getDb(), tempInterfaceName, false);
            Cp.exec("com.velvevik.acl.db.std.Interface.setColorFromString(curDb(), \""
                    + temporaryInterface.toStringPath() + "\", \""
                    + AUtil.colorToString(AColor.getComplementary(temporaryInterface.getParent().getColor())) + "\");", new Object[0]);


            // Setup the floorplan to be globbed.
            setGlobbingPartialFloorplan(temporaryInterface);

            // numRows includes the right-clicked row when it was not selected, so the count
            // matches the rows processed below.
            Cp.exec("com.velvevik.acl.db.std.Interface.setCount(curDb(), \"" + tempInterfaceName + "\", "
                    + numRows + ")", new Object[0]);
            // Must run before the rows are processed, so original owners are stored before any pin
            // changes owner. It also binds _theInterfaceTreeUI, which is used by the
            // prepareForPartialGlobbing call below.
            Cp.exec("_theInterfaceTreeUI = com.velvevik.orbit.ui.InterfaceTreeUI.storeOriginalFPsForPins(curDb(), \""
                    + floorplan.getKeyStr() + "\")", new Object[0]);

            // Process the selected rows.
            for (int row : table.getSelectedRows()) {
                processRow(row, temporaryInterface, status, interfaceName, tempInterfaceName, curColumn);
            }

            // Process the row we picked, if it was not previously processed.
            if (!pickedRowSelected) {
                processRow(curRow, temporaryInterface, status, interfaceName, tempInterfaceName, curColumn);
            }
            
            // Sets mSelectedFloorplan, which startGlobber reads after the transaction closes. It
            // must stay the last step inside the transaction.
            Cp.exec("_theInterfaceTreeUI.prepareForPartialGlobbing(curDb(), \"" + temporaryInterface.getKeyStr()
                          + "\", \"" + floorplan.getKeyStr() + "\")", new Object[0]);
        }

        // Glob into the temporary interface.
        Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.startGlobber(curDb(), \""
                + mSelectedFloorplan.getKeyStr()
                + "\", false, true, false);", new Object[0]);
    }

    protected TreeSelectionListener mSelectionChanged = new TreeSelectionListener() {
        private boolean inValueChanged = false;

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // Guards against re-entry, because clearing and setting the selection below fires this
            // listener again. Every return path resets the flag.
            if (inValueChanged) {
                return;
            }

            inValueChanged = true;
            IntfTreeNode parentNode;
            IntfTreeNode treeNode;

            int numSelectedFloorplans = getNumFloorplansSelected(mTree.getSelectionModel());
            int numSelectedInterfaces = getNumInterfacesSelected(mTree.getSelectionModel());

            boolean enableSwapFloorplans = false;
            boolean multipleFloorplansSelected = false;
            if (e.isAddedPath() && mTree.getSelectionModel().getSelectionCount() > 1) {
                TreePath newPath = e.getPath();
                // Floorplan-only multi-selection. Swapping is enabled only when exactly two
                // floorplans share one device template.
                if (numSelectedFloorplans > 1 && numSelectedInterfaces == 0) {
                    // If two floorplans selected, and they have the same DT, allow swap
                    multipleFloorplansSelected = true;
                    if (numSelectedFloorplans == 2) {
                        DeviceTemplate parentTemplate = null;
                        for (TreePath path : mTree.getSelectionModel().getSelectionPaths()) {
                            treeNode = (IntfTreeNode) path.getLastPathComponent();
                            if (treeNode != null && treeNode.getUserObject() instanceof Floorplan
                                    && parentTemplate == null) {
                                Floorplan.setHighlightedObject((Floorplan) treeNode.getUserObject());

                                parentTemplate = ((Floorplan) treeNode.getUserObject()).getDeviceTemplate();
                            } else if (treeNode != null && treeNode.getUserObject() instanceof Floorplan
                                    && parentTemplate == ((Floorplan) treeNode.getUserObject()).getDeviceTemplate()) {
                                Floorplan.setHighlightedObject((Floorplan) treeNode.getUserObject());
                                enableSwapFloorplans = true;
                            }
                        }
                    }
                    if (!enableSwapFloorplans) {
                        treeNode = (IntfTreeNode) newPath.getLastPathComponent();
                    }
                }

                // Select a single interface only, but from multiple interfaces.
                else if (numSelectedInterfaces == 1) {
                    // Zeroed so the later floorplan branch does not report a multi-floorplan
                    // selection after the selection was reduced to one interface.
                    numSelectedFloorplans = 0;

                    // For all the interfaces pick one, make sure that is the only selected.
                    for (TreePath path : mTree.getSelectionModel().getSelectionPaths()) {
                        parentNode = (IntfTreeNode) path.getLastPathComponent();
                        if (parentNode != null && parentNode.getUserObject() instanceof Interface) {
                            mTree.getSelectionModel().clearSelection();
                            mTree.getSelectionModel().setSelectionPath(path);

                            mMainSelectedPath = path;
                            Floorplan.setHighlightedObject((Interface) parentNode.getUserObject());

                            break;
                        }
                    }
                } else {
                    // Select multiple interface only.
                    mMainSelectedPath = null;
                    LinkedList<TreePath> intfPaths = new LinkedList<TreePath>();
                    for (TreePath path : mTree.getSelectionModel().getSelectionPaths()) {
                        parentNode = (IntfTreeNode) path.getLastPathComponent();
                        if (parentNode != null && parentNode.getUserObject() instanceof Interface) {
                            if (mMainSelectedPath == null) {
                                mMainSelectedPath = path;
                            }
                            intfPaths.add(path);
                            Floorplan.setHighlightedObject((Interface) parentNode.getUserObject());
                        }
                    }

                    mTree.getSelectionModel().clearSelection();
                    for (TreePath path : intfPaths) {
                        mTree.getSelectionModel().addSelectionPath(path);
                    }

                    mInterfaceNetsPanel.removeColumns();
                    mInterfaceNetsPanel.setVisible(false);
                    mFloorplanPanel.setVisible(false);

                    mInformationLabel.setText(numSelectedInterfaces + " interfaces selected.");
                    inValueChanged = false;
                    OrbitApp.getApp().refreshCurrentView(false);
                    return;
                }
            } else {
                mMainSelectedPath = mTree.getSelectionModel().getSelectionPath();
            }

            if (!multipleFloorplansSelected) {
                Floorplan.setHighlightedObject(null);
            }

            String pathStr;
            Object obj;
            treeNode = null;
            TreePath path = e.getNewLeadSelectionPath();
            mSelectedInterface = null;
            mSelectedFloorplan = null;
            mSubstratePersonalities = null;
            mInterfaceNetsPanel.resetStatus();

            if (path == null) {
                mInformationLabel.setText("Nothing selected");
            } else {
                treeNode = (IntfTreeNode) path.getLastPathComponent();

                pathStr = getInterfacePathString(treeNode.getParent());
    
                // The parent path and the node name are joined with "/" only when the parent path
                // is non-empty, giving a path usable by Interface.find.
                if (pathStr != null && pathStr.length() > 0) {
                    pathStr += "/" + Interface.nameFromToString(treeNode.toString());
                } else {
                    pathStr += Interface.nameFromToString(treeNode.toString());
                }
    
                if (treeNode != null && treeNode.getUserObject() instanceof Floorplan) {
                    if (numSelectedFloorplans > 1) {
                        mInterfaceNetsPanel.removeColumns();
                        mInterfaceNetsPanel.setVisible(false);
                        mFloorplanPanel.setVisible(false);
    
                        mInformationLabel.setText(numSelectedFloorplans + " floorplans selected.");
                        inValueChanged = false;
                        OrbitApp.getApp().refreshCurrentView(false);
                        return;
                    }
    
                    mSelectedFloorplan = (Floorplan) treeNode.getUserObject();
                    populateSubstratePersonalities();
    
                    // The more general case of a selected floorplan
                    mInformationLabel.setText("Selected " + mSelectedFloorplan.info());
                    Floorplan.setHighlightedObject(mSelectedFloorplan);
                } else {
                    // Else assume we selected the interface of the tree
    
                    mSelectedInterface = Interface.find(OrbitIO.getCurDb(), pathStr);
    
                    if (mSelectedInterface != null) {
                        mInformationLabel.setText("Selected " + mSelectedInterface.info());
                        mInterfaceNetsPanel.setupArray(mSelectedInterface);
                        Floorplan.setHighlightedObject(mSelectedInterface);
                    }
                }
            }

            // If no interface is selected but a floorplan is, use the parent if it is an interface
            if (mSelectedInterface == null && mSelectedFloorplan != null && treeNode != null) {
                parentNode = (IntfTreeNode) treeNode.getParent();
                obj = parentNode == null ? null : parentNode.getUserObject();
                mSelectedInterface = obj instanceof Interface ? ((Interface) obj) : null;
            }

            if (mSelectedInterface == null) {
                mInterfaceNetsPanel.removeColumns();
                mInterfaceNetsPanel.setVisible(false);
            } else {
                mInterfaceNetsPanel.setVisible(true);
                refreshNetTable();
            }

            mFloorplanPanel.setVisible(mSelectedFloorplan != null);
            if (mSelectedFloorplan != null) {
                mFloorplanPanel.update();
            }

            // Pin drawing mode is cancelled when no floorplan is selected, or when
            // setupForEditPins returns null for the selected one.
            if (!mDisableModeChange) {
                if (mIntfMode != null && mSelectedFloorplan == null) {
                    if (mInterfacePinGeometryMode != null) {
                        mInterfacePinGeometryMode.cancelDrawingMode();
                    }
                } else if (mSelectedFloorplan != null && setupForEditPins() == null) {
                    if (mInterfacePinGeometryMode != null) {
                        mInterfacePinGeometryMode.cancelDrawingMode();
                    }
                }
            }
            
            OrbitApp.getApp().refreshCurrentView(false);
            inValueChanged = false;
        }
    };

    // Listen for view changes, so we can update with the new interfaces as appropriate
    protected ViewListener mInterfaceViewChangeListener = new ViewAdapter() {
        @Override
        public void activeViewChanged(AAppView oldView, AAppView newView) {
            // Rebinds the dialog to the database of the newly active view. A null new view leaves
            // it unchanged.
            if (newView != null) {
                InterfaceTreeUI.setTheInterface(newView.getDb());
            }
        }
    };

    /** Checkbox value for visibility */
    protected static JCheckBoxMenuItem visibleCheckbox;
    protected static JCheckBoxMenuItem useIOPadsCheckbox;
}
