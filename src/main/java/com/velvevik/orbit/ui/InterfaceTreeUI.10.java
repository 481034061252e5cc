package com.velvevik.orbit.ui;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPinTempWithNetAndInterface;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.BundleMover;
import com.velvevik.orbit.ui.canvas_modes.GeometryDrawerMode;
import com.velvevik.orbit.ui.canvas_modes.InteractiveSelectMode;
import com.velvevik.orbit.ui.canvas_modes.InteractiveSelectionUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.intf.IntfTreeNode;
import com.velvevik.orbit.ui.settings.SettingsUI;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTree;

public class InterfaceTreeUI extends DbDialog {

    /**
     * Single instance of this dialog, shared through this static field.
     */
    private static InterfaceTreeUI theInterfaceTreeUI = null;

	/**
	 * The tree of interfaces and floorplans.
	 */
    protected JTree mTree = null;

    /**
     * A text label for the main context menu.
     */
    protected JLabel mInformationLabel = null;

    /**
     * The nets of the selected {@code Interface} as represented in a table object
     */
    protected InterfaceNetsPanel mInterfaceNetsPanel = null;

    /**
     * The input-stream based geometry mode
     */
    protected GeometryDrawerMode mInterfacePinGeometryMode = null;

    /**
     * Lets us know that we are already doing globbing
     */
    protected boolean doingGlobbing = false;

    /**
     * The geometry mode chosen for adding/removing pins on the canvas
     */
    protected GeometryDrawerMode.Mode mUserSelectedIntfMode = null;

    /**
     * True if the ChooserAdaptor should be drawing
     */
    protected boolean mUserSelectedIntfModeActive = false;

    /**
     * The area mode used when assigning pins by area
     */
    protected String mAreaMode = Selection.AreaMode.Contain.toString();
    // "Inside" or "Touching"

    /**
     * Whether I/O pads are used
     */
    protected boolean mUseIOPads = false;

    /**
     * The Interface in the mTree that is currently selected
     */
    protected Interface mSelectedInterface = null;

    // Checkbox menuitems
    protected static JCheckBoxMenuItem visibleCheckbox;

    protected static JCheckBoxMenuItem useIOPadsCheckbox;


    private void showTreeContextMenu(Object o, int x, int y) {

        List<JMenuItem> menuItems = createContextMenu();

        JPopupMenu m = new JPopupMenu();
        for (JMenuItem mi : menuItems) {
            // A null entry in the item list stands for a separator.
            if (mi == null) {
                m.addSeparator();
                continue;
            }
            m.add(mi);
            UIUtil.setUniqueMnemonic(m, mi);
        }
        // Runs after all items are added so mnemonics are assigned across the whole popup.
        AMenuUtil.setMnemonics(m, true, true);
        OrbitIO.getGuiWorkspace().beautify(m);

        m.show(mTree, x, y);
    }

    private void cloneNode() {
        IntfTreeNode editedNode = getSelectedIntfTreeNode(true);
        InterfaceCloneUI.createDialog(OrbitIO.getMainWindow(), getSelected(editedNode));
        refreshNode(editedNode, false);
    }

    private void editSelectedNode() {
        IntfTreeNode editedNode = getSelectedIntfTreeNode(true);
        InterfaceUI.showEditDialog(OrbitIO.getMainWindow(), getSelected(editedNode));
        refreshNode(editedNode, false);
        Interface intf = getSelected(null);
        // The label changes only if an interface is still selected after the dialog returns.
        if (intf != null) {
            mInformationLabel.setText("Selected " + intf.info());
        }
    }

    /**
     * Resets the Nets table
     */
    private void refreshNetsTable() {
        // Nothing is refreshed once the database is gone or closed.
        if (mDb == null || mDb.closed()) {
            return;
        }
        // we may need to repopulate the table too.
        if (mSelectedInterface != null) {
            mSelectedInterface.resetInterfaceStatus();
        }
        theInterfaceTreeUI.refreshNetTable();
    }

    private void editNets() {
        // Bring up the GetObjectsChooserDlg dialog
        setEnabled(false);
        GetObjectsChooserDlg.createDialog(OrbitIO.getMainWindow(), new InterfaceUI.GetDbObjectsChooserAdaptor(
                mSelectedInterface, () -> {
                    // The "yes" button... do some bookkeeping
                    refreshNetTable();
                    refreshNode(getSelectedIntfTreeNode(true), false);
                    Interface intf = getSelected(null);
                    if (intf != null) {
                        mInformationLabel.setText("Selected " + intf.info());
                    }
                }, () -> {
            // the close button, or closing, etc.
            theInterfaceTreeUI.setEnabled(true);
        }), false);

    }

    private void populateEditMenuItems(List<JMenuItem> items, Object object) {
        class newActionIOpad extends AbstractAction {
            public newActionIOpad() {
                putValue("Name", "Use I/O Pads");
                putValue("SwingSelectedKey", true);
                // InitUnChecked is added only when I/O pads are off, so the item starts unchecked
                // in that case.
                if (mUseIOPads == false) {
                    putValue("InitUnChecked", true);
                }
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton abstractButton = (AbstractButton) e.getSource();
                // The flag is not set here. The checkbox state is passed as "true" or "false" to
                // the command run by Cp.exec.
                Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setUseIOPads(%s);",
                        new Object[] { Boolean.toString(abstractButton.getModel().isSelected()) });
            }
        }

        Interface selInterface = (object instanceof Interface) ? (Interface) object : null;
        Floorplan selFloorplan = (object instanceof Floorplan) ? (Floorplan) object : null;
        int selInterfaceCount = getNumInterfacesSelected(mTree.getSelectionModel());
        int selFloorplanCount = getNumFloorplansSelected(mTree.getSelectionModel());
        List<Interface> selInterfaces = getInterfacesSelected(mTree.getSelectionModel());
        List<Floorplan> selFloorplans = getFloorplansSelected(mTree.getSelectionModel());
        int selTotalCount = mTree.getSelectionCount();

        if (object == null) {
            items.add(new JMenuItem(new AbstractAction("New Interface...") {
                public void actionPerformed(ActionEvent e) {
                    addObject(null, true);
                }
            }));
            items.add(null);
            items.add(new JMenuItem(new AbstractAction("Expand All") {
                public void actionPerformed(ActionEvent e) {
                    expandAll(true);
                }
            }));
            items.add(new JMenuItem(new AbstractAction("Compress All") {
                public void actionPerformed(ActionEvent e) {
                    expandAll(false);
                }
            }));
            items.add(null);
            items.add(new JMenuItem(new AbstractAction("Interface Defaults...") {
                public void actionPerformed(ActionEvent e) {
                    SettingsUI.showSettingsDialog(OrbitIO.getMainWindow(), "Design");
                }
            }));
        }

        // Import is hidden only when floorplans are selected and no interface is selected.
        if (selFloorplanCount == 0 || selInterfaceCount > 0) {
            items.add(new JMenuItem(new AbstractAction("Import...") {
                public void actionPerformed(ActionEvent e) {
                    importInterfaces(mTree);
                }
            }));
         }

        // The Interface submenu, Edit Nets, the visibility checkbox and the details view need
        // exactly one selected node, which is an interface.
        if (selInterface != null && selTotalCount == 1) {
            //Create an Interface Menu
            JMenu menu = new JMenu("Interface");
            items.add(menu);

            menu.add(new JMenuItem(new AbstractAction("Add Child") {
                public void actionPerformed(ActionEvent e) {
                    addObject();
                }
            }));
            menu.add(new JMenuItem(new AbstractAction("Clone") {
                public void actionPerformed(ActionEvent e) {
                    cloneNode();
                }
            }));

            menu.add(new JMenuItem(new AbstractAction("Edit") {
                public void actionPerformed(ActionEvent e) {
                    editSelectedNode();
                }
            }));

            menu.add(new JMenuItem(new InterfaceUI.ActionFixUpInterface((Interface) object)));


            items.add(new JMenuItem(new AbstractAction("Edit Nets...") {
                public void actionPerformed(ActionEvent e) {
                    editNets();
                }
            }));

            // The checkbox is a shared static item. Its state is set from the selected interface
            // each time the menu is built.
            items.add(visibleCheckbox);

            items.add(new JMenuItem(
                    new OrbitGuiObjectActionRegistry.ActionShowDetails(null, selInterface, null, null)));

            //The Action for the Visible Checkbox
            visibleCheckbox.setSelected(((Interface) object).getVisible());

            // select net pins
            JMenu selMenu = new InterfaceUI.ActionSelectInterfacePinMenu(selInterface).getJMenu();
            items.add(selMenu);
        }

        // Export, Delete and Contract are offered whenever the node under the menu is an
        // interface, including multi-selections.
        if (selInterface != null) {
            items.add(new JMenuItem(new AbstractAction("Export...") {
                public void actionPerformed(ActionEvent e) {
                    exportSelectedNodes();
                }
            }));

            items.add(new JMenuItem(new AbstractAction("Delete") {
                public void actionPerformed(ActionEvent e) {
                    deleteObject();
                }
            }));

            items.add(new JMenuItem(new InterfaceUI.ActionContractInterfaces(selInterfaces.toArray(new Interface[0]))));
        }

        // Shared between the single-floorplan block and the Remove All Pins block, so Remove All
        // Pins joins the existing Edit Pins menu instead of creating a second one.
        JMenu addSelector = null;

        if (selFloorplan != null && selTotalCount == 1) {
            items.add(new JMenuItem(
                    new OrbitGuiObjectActionRegistry.ActionShowDetails(null, selFloorplan, null, null)));

            items.add(new JMenuItem(new FloorplanUI.ActionDynamicGlob(selFloorplan)));

            items.add(new JMenuItem(new FloorplanUI.ActionPartitionFloorplanByPersonality(selFloorplan)));

            JMenu viewSelector = new JMenu("Assign Pins by Area");
            items.add(viewSelector);
            JMenuItem mi = new JRadioButtonMenuItem(new AbstractAction("Inside") {
                public void actionPerformed(ActionEvent e) {
                    mAreaMode = Selection.AreaMode.Contain.toString();
                }
            });
            viewSelector.add(mi);
            // Each radio item's checked state is taken from mAreaMode every time the menu is
            // built.
            mi.setSelected(mAreaMode.equals(Selection.AreaMode.Contain.toString()));
            UIUtil.setUniqueMnemonic(viewSelector, mi);
            mi = new JRadioButtonMenuItem(new AbstractAction("Touching") {
                public void actionPerformed(ActionEvent e) {
                    mAreaMode = Selection.AreaMode.Touch.toString();
                }
            });
            viewSelector.add(mi);
            mi.setSelected(mAreaMode.equals(Selection.AreaMode.Touch.toString()));
            UIUtil.setUniqueMnemonic(viewSelector, mi);

            // the io pad checkbox should stay
            items.add(useIOPadsCheckbox);

            //The Action for the IO pad Checkbox
            useIOPadsCheckbox.setSelected(mUseIOPads);

            // select floorplan pins
            JMenu selMenu = new JMenu("Select");
            items.add(selMenu);
            selMenu.add(new JMenuItem(new AbstractAction("Descendant Floorplan Pins") {
                public void actionPerformed(ActionEvent e) {
                    selectPins(false);
                }
            }));
            selMenu.add(new JMenuItem(new AbstractAction("Floorplan Pins") {
                public void actionPerformed(ActionEvent e) {
                    selectPins(true);
                }
            }));

            // add/remove on canvas
            mi = new JMenuItem(new AbstractAction("Add/Remove on Canvas") {
                public void actionPerformed(ActionEvent e) {
                    InteractiveSelectionUI.SelectFilter selDlg;
                    String geomType;

                    // If the current view has no InteractiveSelectMode or no select filter, the
                    // geometry type falls back to "Standard".
                    DesignView2D.ViewMode sm = ((DesignView2D) OrbitIO.getCurView()).getMode("InteractiveSelectMode");
                    selDlg = (sm == null) ? null : ((InteractiveSelectMode) sm).getSelectFilter();

                    geomType = (selDlg == null) ? "Standard" : selDlg.getGeometryType();
                    // Pick the drawing mode for the Interface pin selection
                    mUserSelectedIntfModeActive = true;

                    switch (geomType) {

                        case ("Standard"): {
                            mUserSelectedIntfMode = GeometryDrawerMode.Mode.START_RECTANGLE;
                            break;
                        }
                        case ("Polygon"): {
                            mUserSelectedIntfMode = GeometryDrawerMode.Mode.START_POLYGON;
                            break;
                        }
                        case ("Lasso"): {
                            mUserSelectedIntfMode = GeometryDrawerMode.Mode.START_LASSO;
                            break;
                        }
                        case ("Path"): {
                            mUserSelectedIntfMode = GeometryDrawerMode.Mode.START_PATH;
                            break;
                        }
                        // Any geometry type that is not recognized draws a rectangle, the same as
                        // "Standard".
                        default : {
                            mUserSelectedIntfMode = GeometryDrawerMode.Mode.START_RECTANGLE;
                            break;
                        }
                    }
                    associatePins(mUserSelectedIntfMode);
                }
            });
            addSelector = new JMenu("Edit Pins");
            items.add(addSelector);
            addSelector.add(mi);
            UIUtil.setUniqueMnemonic(addSelector, mi);
            mi = addSelector.add(new JMenuItem(new AbstractAction("Add Selected Pins") {
                public void actionPerformed(ActionEvent e) {
                    associateSelectedPins(false);
                }
            }));
            UIUtil.setUniqueMnemonic(addSelector, mi);

            mi = addSelector.add(new JMenuItem(new AbstractAction("Remove Selected Pins") {
                public void actionPerformed(ActionEvent e) {
                    associateSelectedPins(true);
                }
            }));
            UIUtil.setUniqueMnemonic(addSelector, mi);

            items.add(new JMenuItem(new FloorplanUI.ActionMovePinOnCursor(selFloorplan)));
        }

        // Swapping needs the focused node to be a floorplan and more than one floorplan selected.
        if (selFloorplan != null && selFloorplanCount > 1) {
            items.add(new JMenuItem(new FloorplanUI.ActionSwapFloorplanPin(selFloorplans.toArray(new Floorplan[0]))));
        }

        // Remove All Pins is offered for any selection whose focused node is a floorplan, not just
        // a single one.
        if (selFloorplan != null) {
            if (addSelector == null) {
                addSelector = new JMenu("Edit Pins");
                items.add(addSelector);
            }

            JMenuItem mi = addSelector.add(new JMenuItem(new AbstractAction("Remove All Pins") {
                public void actionPerformed(ActionEvent e) {
                    removeAllPins();
                }
            }));
            UIUtil.setUniqueMnemonic(addSelector, mi);
        }
    }

    public void populateMenuItems(List<JMenuItem> items) {
        IntfTreeNode parentNode = getSelectedIntfTreeNode(false);
        // check if any interfaces are selected.
        int selInterfaceCount = getNumInterfacesSelected(mTree.getSelectionModel());
        int selTotalCount = mTree.getSelectionModel().getSelectionCount();
        Object object = null;
        if (parentNode != null) {
            object = parentNode.getUserObject();
        }
        // While globbing is in progress, the edit items are left out and only the Set Selected and
        // Show menus can appear.
        if (!doingGlobbing) {
            populateEditMenuItems(items, object);
        }

        // Set Selected appears only when more than one node is selected and every selected node is
        // an interface.
        if (selTotalCount > 1 && selInterfaceCount == selTotalCount) {
            JMenu menu = new JMenu("Set Selected");
            items.add(menu);
            menu.add(new JMenuItem(new AbstractAction("Visible") {
                public void actionPerformed(ActionEvent e) {
                    setSelectedVisible(true);
                }
            }));
            menu.add(new JMenuItem(new AbstractAction("Invisible") {
                public void actionPerformed(ActionEvent e) {
                    setSelectedVisible(false);
                }
            }));
        }

        if (selTotalCount > 0) {
            JMenu  showMenu = new JMenu("Show");
            items.add(showMenu);
            showMenu.add(new JMenuItem(new AbstractAction("Me All Pins") {
                public void actionPerformed(ActionEvent e) {
                    showMeAllSelected();
                }
            }));
            showMenu.add(new JMenuItem(new AbstractAction("Me All Pins and Zoom") {
                public void actionPerformed(ActionEvent e) {
                    APair<Integer, ARect> ans = showMeAndZoomNear(null, null, null);
                    // A null rectangle means there is nothing to zoom to, so the view is left
                    // unchanged.
                    if (ans.second == null) {
                        return;
                    }
                    // The rectangle is enlarged by 0.10 when ans.first is greater than 1 and by
                    // 15.0 otherwise, before it becomes the canvas world.
                    ans.second.changeSizeBy((ans.first > 1) ? 0.10 : 15.0);
                    ((DesignView2D) OrbitIO.getCurView()).getCanvas().getXForm().setWorld(ans.second);
                    ((DesignView2D) OrbitIO.getCurView()).getCanvas().refresh();
                }
            }));
            items.add(new JMenuItem(new AbstractAction("Zoom To") {
                public void actionPerformed(ActionEvent e) {
                    zoomTo();
                }
            }));
        }
    }

    protected LinkedList<JMenuItem> createContextMenu() {
        LinkedList<JMenuItem> menuItems = new LinkedList<>();
        populateMenuItems(menuItems);
        return menuItems;
    }

    protected class HistoryListener extends DbHistory.ListenerAdapter {
        /**
         * After an undo or redo, every interface status in the current database is reset before
         * the tree is scheduled to repopulate.
         */
        public void endUndoRedo(boolean isRedo) {
            Interface.resetAllStatus(OrbitIO.getCurDb());
            scheduleRepopulateTree();
        }
    }

    // refreshNetTable is a bit different, because it gets called when the
    // interface changes for the panel

    /**
     * Updates the contents of the table for the selected {@code Interface}
     * object. When the object is selected, it's table is created. The table is
     * subsequently updated if/when the contents of the table is changed.
     */
    public void refreshNetTable() {
        if (mSelectedInterface != null) {
            mInterfaceNetsPanel.setupArray(mSelectedInterface);
        }
        // Columns are set up even when no interface is selected.
        mInterfaceNetsPanel.setupColumns(); // when one stretch the table, and select another interface
    }


    /**
     * Set the GeometryDrawerMode used for input-stream based geometry in this {@code InterfaceTreeUI}.
     *
     * @param mode the mode to use
     */
    public void setInterfaceMode(GeometryDrawerMode mode) {
        mInterfacePinGeometryMode = mode;
    }

    // CORE SWAP PIN DEALINGS

    public static void swapPins(DevicePath origDevPath, PinInstance origPinInst, HierPinTempWithNetAndInterface h1,
                                DevicePath newDevPath, PinInstance newPinInst, HierPinTempWithNetAndInterface h2,
                                BundleMover bundleMover) {
        // Templates are taken before the bundle moves so the nets can be reset on the original
        // positions afterwards.
        PinTemplate origPinTemplate = origPinInst.getPinTemplate();
        PinTemplate newPinTemplate = newPinInst.getPinTemplate();

        bundleMover.moveBundlePin(origDevPath, origPinInst, newDevPath, newPinInst);
        bundleMover.moveBundlePin(newDevPath, newPinInst, origDevPath, origPinInst);

        // Each position receives the other side's net: the original position gets h2's net and the
        // new position gets h1's net.
        NetMap.resetNet(new HierInst(origDevPath, origPinTemplate), h2.getNet(), true);
        NetMap.resetNet(new HierInst(newDevPath, newPinTemplate), h1.getNet(), true);
    }

    public static void swapPins(FloorplanPin pin1, FloorplanPin pin2, BundleMover bundleMover) {
        // Nets and owners are read before any change, because setNet and setOwner below overwrite
        // the values the other pin needs.
        Net net1 = pin1.getSubstrateNet();
        Net net2 = pin2.getSubstrateNet();
        Floorplan floorplan1 = pin1.getOwner();
        Floorplan floorplan2 = pin2.getOwner();

        // Both directions are moved with the instances as they were before the swap, so the bundle
        // move is symmetric.
        bundleMover.moveBundlePin(pin1.getDevicePath(), pin1.getAnInstance(),
                pin2.getDevicePath(), pin2.getAnInstance());
        bundleMover.moveBundlePin(pin2.getDevicePath(), pin2.getAnInstance(),
                pin1.getDevicePath(), pin1.getAnInstance());
        pin1.setNet(net2);
        pin2.setNet(net1);
        pin1.setOwner(floorplan2);
        pin2.setOwner(floorplan1);
    }

    /**
     * Looks up both floorplans by key string. If either is missing, it logs a warning and returns
     * before any transaction is opened, so nothing in the database is changed.
     */
    public static void swapPins(Db db, String keyStr1, String keyStr2) {
        Floorplan floorplan1 = (Floorplan) db.getByKeyStr(Floorplan.class, keyStr1);
        Floorplan floorplan2 = (Floorplan) db.getByKeyStr(Floorplan.class, keyStr2);

        if (floorplan1 == null || floorplan2 == null) {
            ALog.logWarn("Invalid floorplan from '%s' or '%s'", keyStr1, keyStr2);
            return;
        }

        // Move the FloorplanPins between these Floorplans.
        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Swap Floorplan Pins")) {
            List<Personality> personalities1 = floorplan1.getPersonalitiesOfPins();
            for (Personality personality : personalities1) {
                // Each personality gets its own BundleMover, and the start/end calls bracket only
                // that personality's swaps.
                BundleMover bundleMover = new BundleMover();
                bundleMover.startBundleMove();

                // Get the FloorplanPins in each Floorplan with this Personality,
                // and swap the FloorplanPins one at a time on a one-to-one basis,
                // sorting the FloorplanPins by location so they are swapped in positional order.
                List<FloorplanPin> list1 = floorplan1.getPinsWithPersonality(personality);
                List<FloorplanPin> list2 = floorplan2.getPinsWithPersonality(personality);
                // Both lists are sorted by location before pairing, so the i-th pin of one
                // floorplan is swapped with the pin in the same positional rank in the other.
                Collections.sort(list1, FloorplanPin.CompareLocation);
                Collections.sort(list2, FloorplanPin.CompareLocation);
                // Only the first min(size1, size2) pins are paired. For example, with 5 pins in
                // one floorplan and 3 in the other, 3 pairs are swapped and the 2 extra pins keep
                // their owner.
                for (int i = 0; i < Math.min(list1.size(), list2.size()); ++i) {
                    swapPins(list1.get(i), list2.get(i), bundleMover);
                }

                bundleMover.endBundleMove();
            }
        }

        // Runs after the try block has closed the transaction, so the view is refreshed only once
        // per swap request.
        OrbitApp.getApp().refreshCurrentView(false);
    }
}
