/*
 * Builds the Swing actions and submenus that a design view offers for devices, pins, connections
 * and I/O drivers. Two static factories read the current Selection (the view factory also reads
 * the clicked world point and the current DesignView2D). They return iterators of Action or JMenu
 * entries, chosen from counts of selected devices, pins, drivers and connections. Most action
 * classes keep only the devices, key strings or paths captured when the menu was built. When
 * fired, they format a command string for Cp.exec, usually inside a DbHistory transaction on the
 * current database that try-with-resources closes. The dimension actions share one
 * DeviceDimensionUI per view and device and toggle what it draws.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.edaMgrs.HConnEngine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.AActionGroup;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.ActionOnPlaceableItem;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.AutoBundleNetUI;
import com.velvevik.orbit.automation.iocellplacement.ui.DriverRespacerUI;
import com.velvevik.orbit.cmd.DeviceCommands;
import com.velvevik.orbit.ui.canvas_modes.EditDeviceBoundsMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Holder for static factories and nested action classes; its constructor is private, so it is
 * never instantiated.
 */
public class DeviceUI {

    //
    // BEGIN: ActionFactory-related
    //

    public static final ObjectActionRegistry.ActionFactory<Selection> ActionFactorySelection = (selection, constraints) -> {
        // The selected devices are first copied into a list so they can be counted and indexed. A
        // count of zero returns an empty iterator, so the registry gets no entries for a selection
        // without devices.
        long count = 0;
        ArrayList<Device> dev = new ArrayList<>();
        for (Device d : selection.get(Device.class)) {
            dev.add(d);
        }
        count = dev.size();
        if(count == 0) return AEmptyItr.create();

        LinkedList<Action> actions = new LinkedList<>();
        // Only exactly two selected devices give an auto-bundle entry, paired in the selection's
        // iteration order; the select entry below follows it in the returned list.
        if(count == 2) {
            actions.add(new ActionAutoBundleDevice(dev.get(0), dev.get(1)));
        }
        if(count > 0) {
            // Each HierInst pairs a selected device with its path; the whole list goes to the
            // select action along with the Device class.
            List<HierInst<Device>> devInsts = AUtil.arrayList(selection.getSelectedHierInsts(Device.class));
            actions.add(new OrbitGuiObjectActionRegistry.ActionSelectMultiDbObject(devInsts, Device.class));
        }
        return actions.iterator();
    };

    /**
     * Keeps two devices and, when fired, passes only their key strings to AutoBundleNetUI.go, read
     * at that moment. The label always says two.
     */
    public static class ActionAutoBundleDevice extends AbstractAction {
        Device d1, d2;
        public ActionAutoBundleDevice(Device d1, Device d2) {
            super("Auto Bundle between (2)");
            this.d1 = d1;
            this.d2 = d2;
        }
        public void actionPerformed(ActionEvent e) {
            AutoBundleNetUI.go(d1.getKeyStr(), d2.getKeyStr());
        }
    }


    //
    // BEGIN ViewActionFactory
    //

    public static final OrbitGuiShortcutActionRegistry.ViewActionFactory ViewActionFactory = new OrbitGuiShortcutActionRegistry.ViewActionFactory() {

        // Builds a two-level submenu. 'Common X' holds LEFT, CENTER, RIGHT, PIN_CENTER and ORIGIN;
        // 'Common Y' holds TOP, CENTER, BOTTOM, PIN_CENTER and ORIGIN. Each item is an ActionAlign
        // that carries the clicked world point as its reference.
        private JMenu createAlignDeviceMenu(APoint2D worldPoint) {
            JMenu alignSelBy = new JMenu("Align Selected by");
            JMenu byX = new JMenu("Common X");
            JMenu byY = new JMenu("Common Y");
            alignSelBy.add(byX);
            alignSelBy.add(byY);
            // The coordinates are copied as longs into every action, so each item keeps the point
            // where the menu was opened.
            long x = worldPoint.getX();
            long y = worldPoint.getY();
            // X items pass commonX=true, which also makes the ActionAlign constructor give CENTER
            // the X-center icon instead of the Y one.
            byX.add(new JMenuItem(new ActionAlign(x, y, true, ActionAlign.ALIGN_DIR.LEFT)));
            byX.add(new JMenuItem(new ActionAlign(x, y, true, ActionAlign.ALIGN_DIR.CENTER)));
            byX.add(new JMenuItem(new ActionAlign(x, y, true, ActionAlign.ALIGN_DIR.RIGHT)));
            byX.add(new JMenuItem(new ActionAlign(x, y, true, ActionAlign.ALIGN_DIR.PIN_CENTER)));
            byX.add(new JMenuItem(new ActionAlign(x, y, true, ActionAlign.ALIGN_DIR.ORIGIN)));
            byY.add(new JMenuItem(new ActionAlign(x, y, false, ActionAlign.ALIGN_DIR.TOP)));
            byY.add(new JMenuItem(new ActionAlign(x, y, false, ActionAlign.ALIGN_DIR.CENTER)));
            byY.add(new JMenuItem(new ActionAlign(x, y, false, ActionAlign.ALIGN_DIR.BOTTOM)));
            byY.add(new JMenuItem(new ActionAlign(x, y, false, ActionAlign.ALIGN_DIR.PIN_CENTER)));
            byY.add(new JMenuItem(new ActionAlign(x, y, false, ActionAlign.ALIGN_DIR.ORIGIN)));
            return alignSelBy;
        }

        // Adds one item per device path. Each label is the display name plus the number of
        // selected connections ending on a die driver in that path, for example 'name (3)'.
        // Clicking an item selects the drivers of that path.
        private JMenu createSelectIODriversMenu(List<DevicePath> pths, Selection selection) {
            JMenu selectMenu = new JMenu("Select Connected I/O Drivers");
            List<JMenuItem> menuItems = new LinkedList<>();
            for (DevicePath devPath : pths) {
                String txt = DevicePath.getUserDisplayName(devPath);
                txt += " (" + selection.numberOfConnectionsEndingOnDieDriver(devPath) + ")";
                JMenuItem menuItem = new JMenuItem(txt);
                Icon icon;
                icon = DbExplorerPanel.getIconForDevice(devPath.getLast());
                menuItem.setIcon(icon);
                menuItem.addActionListener(new ActionSelectedIODriversOfSelectedConnections(devPath));
                menuItems.add(menuItem);
            }
            // The items are grouped by first word, then sorted; the grouped and sorted list, not
            // the built one, is what goes into the menu.
            List<JMenuItem> sortedItems = AMenuUtil.groupByFirstWord(menuItems.iterator());
            AMenuUtil.sort(sortedItems, true);
            for (JMenuItem item : sortedItems) {
                selectMenu.add(item);
            }
            return selectMenu;
        }

        // Builds the view's device context entries. Each block tests its own counts and appends
        // zero or more entries to one list, in fixed order: cursor-device actions, rats,
        // auto-bundle, align menu, driver select/optimize/align menus, swap and align drivers,
        // respace, rats between or on devices, then copy/move/delete/group. Entries are Actions or
        // JMenus, so the list holds Object.
        @Override
        public Iterator<Object> getActions(Db db, Selection selection, APoint2D worldPoint) {
            // Pins and devices are counted separately. Their sum being zero is what routes the
            // menu to the device under the cursor instead of to the selection.
            int selPinCount = selection.getCount(db.getDbClass(PinInstance.class));
            int selDeviceCount = selection.getCount(db.getDbClass(Device.class));
            int selItemCount = selPinCount + selDeviceCount;
            DbClass devClz = db.getDbClass(Device.class);
            // Counts of selected drivers and of selected connections between drivers, balls or
            // bumps gate the I/O driver blocks further down.
            int numDrivers = selection.numberOfDevicesAreDrivers();
            int numConnections = selection.numberOfConnectionsIncludedBetweenDriversBallsOrBumps();
            // A current view of another type would throw ClassCastException here. A null view
            // passes the cast, and every block that uses view checks it for null.
            DesignView2D view = (DesignView2D)OrbitIO.getCurView();
            LinkedList<Object> actions = new LinkedList<>();

            // Move for device
            if (selItemCount==0 && worldPoint!=null && view!=null) {
                // getDeviceAt may return null when no device lies under the point; then no
                // per-device entries are added. The five entries all act on the path found here,
                // not on the selection.
                DevicePath best = view.getDeviceAt(worldPoint);
                if (best!=null) {
                    Device device = best.getDevice();
                    String deviceName = device.getName();
                    String label;

                    label = String.format("Move Device '%s' Interactively", deviceName);
                    // The interactive move gets the click point through setStartLoc; the flag
                    // string "false,false" is passed to ActionOnPlaceableItem as it stands.
                    ActionOnPlaceableItem moveAction = new ActionOnPlaceableItem(best, device, ActionOnPlaceableItem.ACTION.MOVE_OBJ_INT, true, "false,false", label);
                    moveAction.setStartLoc(worldPoint);
                    actions.add(moveAction);

                    label = String.format("Copy Device '%s'...", deviceName);
                    actions.add(new ActionOnPlaceableItem(best, device, ActionOnPlaceableItem.ACTION.COPY, label));

                    label = String.format("Move Device '%s'...", deviceName);
                    actions.add(new ActionOnPlaceableItem(best, device, ActionOnPlaceableItem.ACTION.MOVE, label));

                    label = String.format("Text for '%s'...", deviceName);
                    actions.add(new TextUI.ActionTextDevice(best, label));

                    label = String.format("Dimensions for '%s'...", deviceName);
                    actions.add(new DimensionsUI.ActionDimsDevice(best, label));
                }
            }

            // Show rat for selected device
            if (selDeviceCount==1) {
                // With a count of one, findFirst yields the single selected instance; orElse(null)
                // and the check below cover an empty result.
                HierInst<Device> hierDevice = selection.getSelectedHierInsts(Device.class).findFirst().orElse(null);
                if (hierDevice != null) {
                    actions.add(new ActionRatsFrom1(hierDevice));
                }
            }

            // Auto bundle between two selected devices
            if(selDeviceCount == 2) {
                // next() is called twice without hasNext, relying on the count of two matching
                // what the iterator returns.
                IterableIterator<Device> selDevice = selection.get(Device.class);
                Device d1 = selDevice.next();
                Device d2 = selDevice.next();
                actions.add(new ActionAutoBundleDevice(d1, d2));
            }

            // Align Selected Device By
            if (selDeviceCount > 1 && worldPoint != null) {
                actions.add(createAlignDeviceMenu(worldPoint));
            }

            // select I/O Driver Menu
            if(numConnections > 0) {
                // pths starts null. Each call receives the list built so far and returns it, so it
                // may still be null afterwards, which the check below covers. The two boolean
                // arguments are passed as they stand.
                List<DevicePath> pths = null;
                for (Connection connection : selection.get(Connection.class)) {
                    pths = connection.addDriversOrPackagesToList(pths, true, false);
                }
                if (pths != null && !pths.isEmpty()) {
                    actions.add(createSelectIODriversMenu(pths, selection));
                }
            }

            // Optimize Alignment Menu and Align Selected IO Drivers to X, Y
            Set<Connection> connections = selection.connectionsOfDriversBallsOrBumps();
            // driversList stays null when no driver, ball or bump connections are selected. The
            // later 'Align IO Drivers to' block tests it before use.
            Set<HierInst<Device>> driversList = null;
            if(!connections.isEmpty()) {
                driversList = Connection.driversListedInConnections(connections);

                // Optimize Alignment Menu
                List<DevicePath> pths = null;
                // Same accumulation as above, but through addDriversAndPackagesToList, which takes
                // only the list, so package paths can join driver paths here.
                for (Connection connection : connections) {
                    pths = connection.addDriversAndPackagesToList(pths);
                }

                JMenu optimizeMenu = new JMenu("Optimize");
                List<JMenuItem> menuItems = new LinkedList<>();
                if (pths!= null) {
                    for (DevicePath devPath : pths) {
                        String txt = DevicePath.getUserDisplayName(devPath);
                        DeviceTemplate.Type type = devPath.getDeviceTemplate().getType();
                        // Types other than PACKAGE and COVER count connections ending on a die
                        // driver; PACKAGE and COVER count connections ending on a package pin. For
                        // example a die path with four connections reads 'name drivers
                        // placement(4)', and a package with two reads 'name pins placement(2)'.
                        if (type != DeviceTemplate.Type.PACKAGE && type != DeviceTemplate.Type.COVER) {
                            txt += " drivers placement(" + selection.numberOfConnectionsEndingOnDieDriver(devPath) + ")";
                        }
                        else {
                            txt += " pins placement(" + selection.numberOfConnectionsEndingOnPackagePin(devPath) + ")";
                        }
                        JMenuItem menuItem = new JMenuItem(txt);
                        Icon icon;
                        icon = DbExplorerPanel.getIconForDevice(devPath.getLast());
                        menuItem.setIcon(icon);
                        // reschedule=true is what makes an Optimize item differ from a plain
                        // align-to call.
                        menuItem.addActionListener(new ActionAlignSelectedIODriversWithConnected(devPath, true));
                        menuItems.add(menuItem);
                    }
                    List<JMenuItem> sortedItems = AMenuUtil.groupByFirstWord(menuItems.iterator());
                    AMenuUtil.sort(sortedItems, true);
                    for (JMenuItem item : sortedItems) {
                        optimizeMenu.add(item);
                    }
                    // The menu is added only if it ended up with at least one item.
                    if(optimizeMenu.getMenuComponentCount() > 0) {
                        actions.add(optimizeMenu);
                    }
                }


            }

            // Collect the selected devices and the one under the cursor
            HierInst<Device> device1 = null, device2 = null, refDevice = null;
            // One pass over the selected devices. refDevice becomes the first device whose path
            // the view finds at the click point. device1 becomes the first element. device2 is
            // overwritten by every later element, so with three or more selected it ends as the
            // last one.
            Selection.SelSet selSet = selection.getSelSet(devClz);
            for (APair<DevicePath, DbObject> thePair : selSet.getElements()) {
                Device device = (Device)thePair.second;
                if (refDevice==null && view!=null && view.getDevicePathAt(worldPoint, device)!=null)
                    refDevice = HierInst.create(thePair.first, device);
                if (device1==null)
                    device1 = HierInst.create(thePair.first, device);
                else
                    device2 = HierInst.create(thePair.first, device);
            }

            // Align Selected IO Drivers to x , y
            if(driversList != null && !driversList.isEmpty() && worldPoint != null) {
                JMenu alignMenu = new JMenu("Align IO Drivers to");
                List<DevicePath> pths;
                List<JMenuItem> menuItems = new LinkedList<>();
                // The menu lists the paths connected to the selected connections' drivers, not the
                // drivers themselves.
                pths = Connection.devicePathsConnectedToDrivers(connections);
                for (DevicePath devPath : pths) {
                    // The world point is captured per item, so the command later receives the
                    // point where the menu was opened.
                    JMenuItem menuItem = new JMenuItem(new ActionAlignToBumpsOrBalls(devPath, worldPoint.getX(), worldPoint.getY()));
                    Icon icon;
                    icon = DbExplorerPanel.getIconForDevice(devPath.getLast());
                    menuItem.setIcon(icon);
                    // The action is built without a name, so setText supplies the visible label
                    // after the action is attached.
                    menuItem.setText(DevicePath.getUserDisplayName(devPath));
                    menuItems.add(menuItem);
                }
                List<JMenuItem> sortedItems = AMenuUtil.groupByFirstWord(menuItems.iterator());
                AMenuUtil.sort(sortedItems, true);
                for (JMenuItem item : sortedItems) {
                    alignMenu.add(item);
                }
                if(alignMenu.getMenuComponentCount() > 0) {
                    actions.add(alignMenu);
                }
            }

            // Swap IO Drivers [if 2 selected]
            if(numDrivers == 2 && device1 != null && device2 != null) {
                // pathToLowestOfType(DIE) gives each device's die-level path. Swap is offered only
                // when the two paths are equal; this path is also what the swap command receives.
                DevicePath driverDiePath1 = device1.getPath().pathToLowestOfType(DeviceTemplate.Type.DIE);
                DevicePath driverDiePath2 = device2.getPath().pathToLowestOfType(DeviceTemplate.Type.DIE);
                if(driverDiePath1.equals(driverDiePath2)) { // both drivers must belong to the same die
                    actions.add(new ActionSwapIODrivers((Device)device1.getDbObject(), (Device)device2.getDbObject(), driverDiePath1));
                }
                // Align I/O Drivers [if 2 selected], relative to the one under the cursor
                if(refDevice != null) {
                    actions.add(new ActionAlignIODrivers((Device)refDevice.getDbObject(), refDevice.getPath(),
                        device1.getDbObject() == refDevice.getDbObject() ? (Device)device2.getDbObject() : (Device)device1.getDbObject(),
                                            device1.getDbObject() == refDevice.getDbObject() ? device2.getPath() : device1.getPath()));
                }
            }

            // Respace IO Drivers
            if (numDrivers >= 1 && worldPoint !=null) {
                refDevice = selection.getClosestDriver(worldPoint);
                if(refDevice != null) {
                    JMenu respace = new JMenu("Respace IO Drivers");
                    respace.setIcon(OrbitIcons.SPACE);
                    // Both items share the same reference driver and path; only the boolean, X
                    // (true) or Y (false), differs.
                    JMenuItem byX = new JMenuItem(new ActionRespaceIODrivers((Device)refDevice.getDbObject(), refDevice.getPath(), true)),
                          byY = new JMenuItem(new ActionRespaceIODrivers((Device)refDevice.getDbObject(), refDevice.getPath(), false));
                    byX.setText("by X");
                    byY.setText("by Y");
                    respace.add(byX);
                    respace.add(byY);
                    actions.add(respace);
                }
            }

            // Show rat between two or more devices
            if (selDeviceCount > 1) {
                actions.add(new ActionShowRatsBetweenN(selection));
            }

            // Show-connections-on is offered only when devices are selected and no pins are, so a
            // mixed selection does not get it.
            int selPinCnt = selection.getCount(db.getDbClass(PinInstance.class));
            if(selDeviceCount > 0 && selPinCnt == 0) {
                actions.add(new ActionShowRatsOnDevice(selection));
            }

            // Copy, move, delete and group selected devices (whether only one selected or more)
            if (selDeviceCount > 0) {
                actions.add(new ActionOnPlaceableItem(selection, devClz, ActionOnPlaceableItem.ACTION.COPY, "Copy Selected Devices..."));
                actions.add(new ActionOnPlaceableItem(selection, selDeviceCount, "Device", ActionOnPlaceableItem.ACTION.MOVE_SEL_INT, true, "true, false", "Copy Selected Devices Interactively"));
                actions.add(new ActionOnPlaceableItem(selection, devClz, ActionOnPlaceableItem.ACTION.MOVE, "Move Selected Devices..."));
                actions.add(new ActionOnPlaceableItem(selection, selDeviceCount, "Device", ActionOnPlaceableItem.ACTION.MOVE_SEL_INT, true, "false, false", "Move Selected Devices Interactively"));
                actions.add(new ActionOnPlaceableItem(selection, selDeviceCount, "Device", ActionOnPlaceableItem.ACTION.DELETE_SEL, false, "", "Delete Selected Devices"));
                actions.add(new ActionGroupDevices(selection));
            }

            return actions.iterator();
        }

        // Name returned to the shortcut registry for the entries this factory produces.
        @Override
        public String getGroupName() {
            return "Device Actions";
        }

    };
    // END ViewActionFactory
    

    private DeviceUI() { }

    /**
     * Keeps a reference point, an axis flag and a direction command. When fired, it runs
     * UserCommands.alignSelected on the current database through Cp.exec.
     */
    public static class ActionAlign extends AbstractAction {
        private long mRefX, mRefY;
        private boolean mCommonX;
        String mStrType;
        /**
         * text is the menu label, command is the word sent in the align command, and icon may be
         * null; CENTER's icon is chosen per axis in the constructor.
         */
        public enum ALIGN_DIR {
            LEFT("left edge", "left", OrbitIcons.ALIGN_LEFT),
            RIGHT("right edge", "right", OrbitIcons.ALIGN_RIGHT),
            CENTER("center", "center", null),
            ORIGIN("origin", "origin", null),
            BOTTOM("bottom edge", "bottom", OrbitIcons.ALIGN_BOTTOM),
            TOP("top edge", "top", OrbitIcons.ALIGN_TOP),
            PIN_CENTER("pin center", "pin center", null);
            public final String text, command; public final Icon icon;
            ALIGN_DIR(String text, String command, Icon icon) {this.text = text; this.command=command; this.icon=icon;}
            /**
             * Linear search on the command word. For example "pin center" gives PIN_CENTER, and
             * any unknown word gives null.
             */
            public static ALIGN_DIR valueFromCommand(String command) {
                for (ALIGN_DIR d : ALIGN_DIR.values()) {
                    if (d.command.equals(command)) return d;
                }
                return null;
            }
        }

        /**
         * Private, so only code inside DeviceUI, such as the align submenu builder, can create
         * one.
         */
        private ActionAlign(long x, long y, boolean commonX, ALIGN_DIR dir) {
            super(dir.text, dir.icon);
            // CENTER carries no icon in the enum, so the icon is set here from the axis: X-center
            // when commonX is true, Y-center otherwise.
            if(dir == ALIGN_DIR.CENTER)
            {
                putValue(Action.SMALL_ICON, commonX ? OrbitIcons.ALIGN_CENTER_X : OrbitIcons.ALIGN_CENTER_Y);
            }
            mCommonX = commonX;
            mStrType = dir.command;
            mRefX = x;
            mRefY = y;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // With commonX true, LEFT and the point (100, 200), the executed text reads
            // alignSelected(curDb(), true, "left", 100L, 200L); the L suffix makes the numbers
            // long literals.
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this)) {
                Cp.exec("com.velvevik.orbit.UserCommands.alignSelected(curDb(), %s, \"%s\", %dL, %dL)",
                        Boolean.toString(mCommonX), mStrType, mRefX, mRefY);
            }
        }
    }

    /**
     * The label counts the selected devices when the menu is built; activation groups whatever
     * this selection holds at that time.
     */
    public static class ActionGroupDevices extends AbstractAction {
        private final Selection selection;

        public ActionGroupDevices(Selection selection) {
            super(String.format("Group Devices (%d)", selection.getCount(Device.class)), 
                  UIUtil.getScaledIcon(UIManager.getIcon("CDNS.hierarchyAscendIcon"), 16, 16));
            this.selection = selection;
        }

        @Override
        public void actionPerformed(ActionEvent e) {     
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this)) {
                // groupSelected takes no arguments, so when this action holds a selection other
                // than the design's current one, that selection is cleared first. This action's
                // device instances then take its place before the command runs.
                if (selection != null && selection!=OrbitIO.getCurDesign().getCurSelection()) {
                    CpHelper.cpClearSelection();
                    CpHelper.cpHierSelect(selection.getSelectedHierInsts(Device.class));
                }
                Cp.exec("com.velvevik.orbit.ui.DeviceTemplateUI.groupSelected()");
            }
        }
    }
    
    /**
     * Shows connections for one device instance. The instance is copied at construction and used
     * at activation.
     */
    public static class ActionRatsFrom1 extends AbstractAction {
        final HierInst<Device> mDevInst;
        public ActionRatsFrom1(HierInst<Device> devInst) {
            super(String.format("Show Connections on '%s'", devInst.getDbObject().getName()), OrbitIcons.SHOW_RATS);
            String tooltip = new HConnEngine.ShowOnOrBetweenDevices().getDescription();
            putValue(Action.SHORT_DESCRIPTION, tooltip);
            mDevInst = devInst.copy();
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            try ( DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Show Connections From One Device"); ) {
                // The four commands share the interpreter variable _show: create the engine, add
                // one device path, show, then unset it. Order matters because each later statement
                // refers to _show.
                Cp.exec("_show = new com.velvevik.acl.edaMgrs.HConnEngine.ShowOnOrBetweenDevices();");
                // The path is rebuilt from the instance path and the device, and its escapedString
                // form is placed between the quotes of the command.
                Cp.exec("_show.addDevicePath(\"%s\");", new DevicePath(mDevInst.getPath(), mDevInst.getDbObject()).escapedString());
                Cp.exec("_show.showOn();");
                Cp.exec("unset(\"_show\");");
                // The view is refreshed after the show command so the connections appear.
                OrbitIO.getApp().refreshCurrentView(false);
            }
        }
    }

    /**
     * Has no name of its own; the menu item supplies the label and icon. Unlike most actions here,
     * it runs its select command without opening a transaction.
     */
    public static class ActionSelectedIODriversOfSelectedConnections extends AbstractAction {
        protected DevicePath mDevPath;
        public ActionSelectedIODriversOfSelectedConnections(DevicePath path) {
            mDevPath = path;
        }
        public void actionPerformed(ActionEvent e) {
            Cp.exec("com.velvevik.orbit.UserCommands.selectDriversConnectedToSelectedConnections(curDb(), \"%s\")",
                    mDevPath.escapedString());
        }
    }

    /**
     * Aligns selected drivers to a device path, with a reschedule flag that the Optimize menu sets
     * to true.
     */
    public static class ActionAlignSelectedIODriversWithConnected extends AbstractAction {
        private DevicePath mDevPath;
        private boolean mDoReschedule;
        public ActionAlignSelectedIODriversWithConnected(DevicePath path, boolean reschedule) {
            mDevPath = path;
            mDoReschedule = reschedule;
        }
        public void actionPerformed(ActionEvent e) {
            DevicePath substratePath = mDevPath.pathToSubstrate();
            // When the path's substrate is a die, the driver respacer dialog is shown first; a
            // false result cancels before any transaction is opened.
            if (substratePath.getDevice().isDie()) {
                boolean status;
                status = DriverRespacerUI.showMe(OrbitApp.getCurDb(),substratePath.escapedString());
                if(!status) return;
            }
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this)) {
                // %s formats the boolean as true or false text inside the command.
                Cp.exec("com.velvevik.orbit.UserCommands.alignSelectedTo(curDb(), \"%s\", %s)",
                        mDevPath.escapedString(), mDoReschedule);
            }
        }
    }

    /**
     * Aligns selected drivers to bumps or balls on the given path, using the world point captured
     * when the menu was built.
     */
    public static class ActionAlignToBumpsOrBalls extends AbstractAction {
        protected DevicePath mDevPath;
        protected long mWorldPointX, mWorldPointY;
        public ActionAlignToBumpsOrBalls(DevicePath path, long worldPointX, long worldPointY) {
            mDevPath = path;
            mWorldPointX = worldPointX;
            mWorldPointY = worldPointY;
        }
        public void actionPerformed(ActionEvent e)
        {
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this)) {
                Cp.exec("com.velvevik.orbit.UserCommands.alignSelectedToBumpsOrBalls(curDb(), \"%s\", %dL, %dL)",
                        mDevPath.escapedString(), mWorldPointX, mWorldPointY);
            }
        }
    }

    /**
     * Swaps two drivers within one die path. The last argument is the fixed string "IOpad center",
     * and no transaction is opened here.
     */
    public static class ActionSwapIODrivers extends AbstractAction {
        protected Device mDriver1, mDriver2;
        protected DevicePath mDiePath;
        public ActionSwapIODrivers(Device driver1, Device driver2, DevicePath diePath) {
            super("Swap IO Drivers");
            mDriver1 = driver1;
            mDriver2 = driver2;
            mDiePath = diePath;
        }
        public void actionPerformed(ActionEvent even) {
            Cp.exec(
                    "com.velvevik.orbit.UserCommands.swapIODrivers(curDb(), \"%s\", \"%s\", \"%s\", \"%s\")",
                    mDriver1.getKeyStr(), mDriver2.getKeyStr(), mDiePath.escapedString(), "IOpad center");
        }
    }

    /**
     * The second constructor argument is stored as the reference driver's path and the fourth as
     * the moved driver's path, whatever the parameter names say.
     */
    public static class ActionAlignIODrivers extends AbstractAction {
        protected Device mRefDriver, mDriver;
        protected DevicePath mRefDriverPath, mDriverPath;
        public ActionAlignIODrivers(Device refDriver, DevicePath refDevicePath, Device driver, DevicePath refDriverPath) {
            super("Align IO Drivers");
            mRefDriver = refDriver;
            mDriver = driver;
            mRefDriverPath = refDevicePath;
            mDriverPath = refDriverPath;
        }
        public void actionPerformed(ActionEvent even) {
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this)) {
            Cp.exec(
                "com.velvevik.orbit.UserCommands.alignIODrivers(curDb(), \"%s\", \"%s\", \"%s\", \"%s\", \"%s\")",
                mRefDriver.getKeyStr(), mRefDriverPath.escapedString(), mDriver.getKeyStr(), mDriverPath.escapedString(), "IOpad center");
            }
        }
    }

    /**
     * Opening the dialog is all this does; the respacing command runs only when Apply is pressed
     * there.
     */
    public static class ActionRespaceIODrivers extends AbstractAction {
        protected Device mRefDriver;
        protected DevicePath mRefDriverPath;
        private boolean mXAsRef;
        public ActionRespaceIODrivers(Device refDriver, DevicePath driverPath, boolean xAsRef) {
            mRefDriver = refDriver;
            mRefDriverPath = driverPath;
            mXAsRef = xAsRef;
        }
        public void actionPerformed(ActionEvent even) {
            SpaceDriversDlg dlg = new SpaceDriversDlg(OrbitIO.getMainWindow(), OrbitIO.getCurDb(),
                    OrbitIO.getCurView(), mRefDriver, mRefDriverPath, mXAsRef);
            dlg.setVisible(true);
        }
    }

    /**
     * Dialog that reads one spacing value and applies it to the selected drivers, anchored on a
     * reference driver along X or Y.
     */
    private static class SpaceDriversDlg extends DbDialog {
        protected Unit mUnit;
        protected JTextField mTxtSpace;
        protected Device mRefDriver;
        protected DevicePath mRefDriverPath;
        private boolean mXAsRef;

        /**
         * The text must parse as a double. It is converted through the view's unit to a long, and
         * that long goes into spaceSelectedIODrivers. If validation fails, the exception is thrown
         * before Cp.exec runs.
         */
        protected void apply() throws AFieldValidator.AFieldValidationException {
            long spacing = mUnit.fromUserString(AFieldValidator.validateDouble(mTxtSpace));
            Cp.exec("com.velvevik.orbit.UserCommands.spaceSelectedIODrivers(curDb(), \"%s\", \"%s\", %dL, %s);",
                    mRefDriver.getKeyStr(), mRefDriverPath.escapedString(), spacing, Boolean.toString(mXAsRef));
        }
        /**
         * A validation failure is only logged at debug level; nothing is executed and the dialog
         * is not closed here.
         */
        protected ActionListener mApplyListener = (ActionEvent e) -> {
            try {
                apply();
            } catch (AFieldValidator.AFieldValidationException fve)
            {
                ALog.logDebug(fve, "?");
            }
        };

        /**
         * The unit is read from the view once, at construction. The layout shows the anchor device
         * name, a spacing field preset to "0", and Apply and Close buttons; Apply may be pressed
         * repeatedly.
         */
        protected SpaceDriversDlg(Component uiOwner, Db db, AAppView view,
                Device refDriver, DevicePath refDriverPath, boolean xAsRef) {
            super(db, uiOwner);
            mRefDriver = refDriver;
            mRefDriverPath = refDriverPath;
            mUnit = view.getUnit();
            mXAsRef = xAsRef;
            String title = "Space IO Drivers By " + (mXAsRef ? "X" : "Y");
            setTitle(title);
            GridBagManager l = GridBagManager.layout(this);
            String refText = refDriver.getName();
            l.add("Anchor Device: ", GridBagManager.LEFT);
            l.add(refText, GridBagManager.LEFT);
            l.newline();
            l.add("Spacing:", GridBagManager.LEFT);
            mTxtSpace = (JTextField)l.add(new JTextField(10));
            mTxtSpace.setText("0");
            l.addFillY();
            l.pushFillXRemainX();
            l.addFillX();
            JButton btnApply = (JButton)l.add(new JButton("Apply"), GridBagManager.RIGHT);
            JButton btnClose = (JButton)l.add(new JButton("Close"), GridBagManager.RIGHT);
            btnApply.addActionListener(mApplyListener);
            UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnApply);
            pack();
            UIUtil.center(this);
        }
    }

    /**
     * The device count in the label is fixed at construction, while activation iterates the stored
     * selection as it is then.
     */
    public static class ActionShowRatsBetweenN extends AbstractAction {
        Selection mSelection;

        public ActionShowRatsBetweenN(Selection selection) {
            super("", OrbitIcons.SHOW_RATS);
            Db db = selection.getDb();
            int selDeviceCount = selection.getCount(db.getDbClass(Device.class));
            putValue(NAME, String.format("Show Connections between (%d)",selDeviceCount));
            String tooltip = new HConnEngine.ShowOnOrBetweenDevices().getDescription();
            putValue(Action.SHORT_DESCRIPTION, tooltip);
            mSelection = selection;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Same _show sequence as for one device, but it adds one path per selected instance
            // before calling showOn.
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Show Connections Between Selected Devices")) {
                Cp.exec("_show = new com.velvevik.acl.edaMgrs.HConnEngine.ShowOnOrBetweenDevices();");
                for (HierInst<Device> d : mSelection.getSelectedHierInsts(Device.class)) {
                    Cp.exec("_show.addDevicePath(\"%s\");", new DevicePath(d.getPath(), d.getDbObject()).escapedString());
                }
                Cp.exec("_show.showOn();");
                Cp.exec("unset(\"_show\");");
                OrbitIO.getApp().refreshCurrentView(false);               
            }
        }
    }
    
    /**
     * Uses ShowOnDevicesOrPins rather than ShowOnOrBetweenDevices, and sets no icon.
     */
    public static class ActionShowRatsOnDevice extends AbstractAction {
        Selection mSelection;

        public ActionShowRatsOnDevice(Selection selection) {
            Db db = selection.getDb();
            int selDeviceCount = selection.getCount(db.getDbClass(Device.class));
            putValue(NAME, String.format("Show Connections on (%d)",selDeviceCount));
            String tooltip = new HConnEngine.ShowOnDevicesOrPins().getDescription();
            putValue(Action.SHORT_DESCRIPTION, tooltip);
            mSelection = selection;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Show Connections On Selected Devices")) {
                Cp.exec("_show = new com.velvevik.acl.edaMgrs.HConnEngine.ShowOnDevicesOrPins();");
                for (HierInst<Device> hierDevice : mSelection.getSelectedHierInsts(Device.class)) {
                    // Each path is built as the instance path with the device added as a child
                    // through withChild.
                    DevicePath path = hierDevice.getPath().withChild(hierDevice.getDbObject());
                    Cp.exec("_show.addDevicePath(\"%s\");", path.escapedString());
                }
                Cp.exec("_show.showOn();");
                Cp.exec("unset(\"_show\");");
               OrbitIO.getApp().refreshCurrentView(false);
            }
        }
    }

    
    /**
     * Copies a device under a parent that the user picks from a chooser dialog.
     */
    public static class ActionCopyDevice extends AbstractAction {
        protected Device mSrc;

        public ActionCopyDevice(Device device) {
            super("Copy Device to New Parent...");
            mSrc = device;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DevicePath dPath = DevicePathChooser.Dialog.createDialog(OrbitIO.getMainWindow(), mSrc.getDb());
            // A cancelled chooser (null) or a path without a template ends the action with no
            // transaction opened.
            if (dPath == null || dPath.getDeviceTemplate() == null) {
                return;
            }
            DeviceTemplate dest = dPath.getDeviceTemplate();
            Object res = null;
            // The copy is addressed by the source's parent key and name and the destination key,
            // in a transaction on the destination's database.
            try (DbHistory.DbTransaction txt = DbHistory.newDbTransaction(dest.getDb() , this);) {
                res = Cp.exec("Device.copy(curDb(), \"%s\", \"%s\", \"%s\")", 
                        mSrc.getParent().getKeyStr(), mSrc.getName(), dest.getKeyStr());
            }
            // Logging and refreshing happen after the transaction closes, and only when the
            // command returned a device.
            if (res != null) {
                Device d = (Device)res;
                ALog.logInfo("Device '%s' created as a child of '%s'.", d.getName(), dest.getName());
                OrbitIO.refreshViewsOf(OrbitIO.getCurDb());

                // Only when the destination is not the top-level design
                if (!(dest instanceof Design) && d.getIsSubstrate()) {
                    ContactToParentUI.showUI(d.getADevicePath());
                }
            }
        }
    }
    
    /**
     * Moves a device to a parent that the user picks. With a path, the constructor requires the
     * path's device to be this device and throws IllegalArgumentException otherwise.
     */
    public static class ActionMoveDevice extends AbstractAction {
        protected DevicePath mPath;
        protected Device mSrc;

        public ActionMoveDevice(DevicePath path, Device device) {
            super("Move Device to New Parent...");
            mSrc = device;
            mPath = path;
            if(mPath != null && mPath.getDevice() != device)
            {
                throw new IllegalArgumentException("Not match path and device");
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DevicePath dPath = DevicePathChooser.Dialog.createDialog(OrbitIO.getMainWindow(), mSrc.getDb());
            if (dPath == null || dPath.getDeviceTemplate() == null) {
                return;
            }
            // Without a path, the move is done by parent key and device name through Cp inside a
            // transaction. With a path, DeviceCommands.setDeviceToNewParent does the move and no
            // transaction is opened here.
            if(mPath == null)
            {
                DeviceTemplate dest = dPath.getDeviceTemplate();

                try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
                {
                    Object res = Cp.exec("Device.move(curDb(), \"%s\", \"%s\", \"%s\", false)", 
                            mSrc.getParent().getKeyStr(), mSrc.getName(), dest.getKeyStr());
                    if (res != null) {
                        Device d = (Device)res;
                        ALog.logInfo("Device '%s' created as a child of '%s'.", d.getName(), dest.getName());
                        OrbitIO.refreshViewsOf(d.getDb());                
                        if(!(dest instanceof Design) && d.getIsSubstrate())
                        {
                            ContactToParentUI.showUI(d.getADevicePath());
                        }
                    }
                }
            }
            else
            {
                DeviceCommands.setDeviceToNewParent(mPath.getDb(), mPath, dPath);     
            }
        }
    }
    
    static class ActionMoveOrigin extends AbstractAction {
        private final DevicePath path;
        private final DeviceCommands.ORIGIN_POS pos;

        public ActionMoveOrigin(DevicePath path, DeviceCommands.ORIGIN_POS pos) {
            super(pos.getText(), pos.getIcon());
            this.path = path;
            this.pos = pos;
        }

        @Override
        public void actionPerformed(ActionEvent e) { 
            try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Move Origin")) {
                // The enum constant is passed by class name and constant name, so the command text
                // refers to the same ORIGIN_POS value this action holds.
                Cp.exec("com.velvevik.orbit.cmd.DeviceCommands.moveDeviceOrigin(curDb(), \"%s\", %s.%s);", 
                        path.escapedString(), DeviceCommands.ORIGIN_POS.class.getName(),pos.name());
            }
        }        
    }
    
    /**
     * Ungroups the device at the given path; the path goes into the command through toString
     * rather than escapedString.
     */
    protected static class ActionUngroupDevices extends AbstractAction {
        protected DevicePath mDevicePath;

        public ActionUngroupDevices(DevicePath path) {
            super("Ungroup", UIUtil.getScaledIcon(UIManager.getIcon("CDNS.hierarchyDescendIcon"), 16, 16));
            mDevicePath = path;
        }

        @Override
        public void actionPerformed(ActionEvent e) {     
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this)) {
                Cp.exec("com.velvevik.acl.db.std.Device.unGroup (\"%s\");", mDevicePath.toString());
            }
        }
    }
    
    protected static class ActionCenterDevice extends AbstractAction {
        DevicePath mDevicePath;

        public ActionCenterDevice(DevicePath path) {
            super("Move Device to Parent Center");
            mDevicePath = path;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // The view refresh runs inside the transaction, right after the centering command.
            try (DbHistory.DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(),this)) {
                Cp.exec("Device.centerOnParent(\"%s\");", mDevicePath.toString());
                OrbitIO.getApp().refreshCurrentView(false);
            }
        }
    }

    /**
     * A null path leaves the action disabled; otherwise activation starts the edit-bounds canvas
     * mode on that path.
     */
    public static class ActionEditDevice extends AbstractAction {
        protected DevicePath mDevicePath;
        
        public ActionEditDevice(DevicePath path) {
            super("Edit Device");
            mDevicePath = path;
            if (mDevicePath == null) {
                setEnabled(false);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EditDeviceBoundsMode.create(OrbitIO.getMainWindow(), mDevicePath);
        }
    }
    
    /**
     * Runs the ball-pad personality assignment for the device path inside a transaction.
     */
    protected static class ActionAssignBallsToPersonalities extends AbstractAction {
        protected final DevicePath mDevicePath;
        
        public ActionAssignBallsToPersonalities(DevicePath path) {
            super("Auto-Assign Personalities (Ball Pad)");
            putValue(SHORT_DESCRIPTION, "Assign personalities for `BALLPAD` pins");
            mDevicePath = path;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(),this)) {
                Cp.exec("com.velvevik.orbit.ui.PersonalityUI.assignBallsToPersonalities(\"%s\");", mDevicePath.toString());
            }
        }
    }

    /**
     * Same as the ball-pad variant, but it calls the assignment for all pins.
     */
    protected static class ActionAssignPinsToPersonalities extends AbstractAction {
        protected final DevicePath mDevicePath;
        
        public ActionAssignPinsToPersonalities(DevicePath path) {
            super("Auto-Assign Personalities");
            putValue(SHORT_DESCRIPTION, "Assign personalities for all pins");
            mDevicePath = path;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(),this)) {
                Cp.exec("com.velvevik.orbit.ui.PersonalityUI.assignPCBPinsToPersonalities(\"%s\");", mDevicePath.toString());
            }
        }
    }
    
    /**
     * Same pattern, for bump-pad pins.
     */
    protected static class ActionAssignBumpsToPersonalities extends AbstractAction {
        protected final DevicePath mDevicePath;
        
        public ActionAssignBumpsToPersonalities(DevicePath path) {
            super("Auto-Assign Personalities (Bump Pad)");
            putValue(SHORT_DESCRIPTION, "Assign personalities for `BUMPPAD` pins");
            mDevicePath = path;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(),this)) {
                Cp.exec("com.velvevik.orbit.ui.PersonalityUI.assignBumpsToPersonalities(\"%s\");", mDevicePath.toString());
            }
        }
    }

    //
    // BEGIN DIMENSIONS ACTIONS
    //

    /**
     * Abstract class for the dimension related actions invoked from a gui menu
     *
     */
    protected static abstract class ActionDimensions extends AbstractAction {
        /**
         * mUI is shared state: it is looked up at construction, may stay null, and is created on
         * first activation.
         */
        Device mDevice = null;
        AAppView mView = null;
        DeviceDimensionUI mUI = null;

        /**
         * The view is taken as current at construction. SELECTED_KEY mirrors what is drawn now and
         * is false when no dimension UI exists yet for this view and device.
         */
        public ActionDimensions(String name, Device d) {
            super(name);
            mDevice = d;
            mView = OrbitIO.getCurView();
            mUI = DeviceDimensionUI.getDimensionUI(mView,mDevice);
            putValue(SELECTED_KEY, (mUI!=null && displayed()));
        }

        /**
         * The UI is created lazily, then the display is toggled. For example, if nothing is shown,
         * displayed() is false and display(true) is called.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            if(mUI == null)
            {
                mUI = DeviceDimensionUI.createInstance(mView, mDevice);
            }
            display(!displayed());
        }
        
        public abstract boolean displayed();
        
        public abstract void display(boolean b);
        
    }

    /**
     * Action class for displaying device dimensions in a gui menu
     *
     */
    protected static class ActionDimensionsDevice extends ActionDimensions {
        public ActionDimensionsDevice(Device d) {
            super("Device Dimensions", d);
        }
        
        /**
         * Draws or clears the device outline dimension on the shared UI.
         */
        public void display(boolean b) {
            mUI.drawDeviceDimension(b);
        }

        public boolean displayed() {
            return mUI.isShowDeviceDimension();
        }
        
    }

    /**
     * Action class for displaying dimension of selected pins in a gui menu
     *
     */
    protected static class ActionDimensionsSelPorts extends ActionDimensions {
        public ActionDimensionsSelPorts(Device d) {
            super("Selected Pin Dimensions", d);
        }

        public void display(boolean b) {
            // The selected ports are recomputed on every call, so the toggle follows the current
            // pin selection rather than the one at construction.
            mUI.drawPortDimension(DeviceDimensionUI.getSelectedPorts(mDevice), b);
        }
        
        public boolean displayed() {
            return mUI.isShowPortDimensions(DeviceDimensionUI.getSelectedPorts(mDevice));
        }
    }

    /**
     * Action class for displaying dimension of all pins in a gui menu
     *
     */
    protected static class ActionDimensionsAllPorts extends ActionDimensions {
        public ActionDimensionsAllPorts(Device d) {
            super("All Pin Dimensions", d);
        }
        
        public void display(boolean b) {
            // Uses every pin of the device, selected or not.
            mUI.drawPortDimension(mDevice.getPins(), b);
        }
        
        public boolean displayed() {
            return mUI.isShowPortDimensions(mDevice.getPins());
        }
    }
    
    /**
     * Action class for displaying dimension of adjacent selected pins in a gui menu
     *
     */
    protected static class ActionDimensionsSelPortsAdjacent extends ActionDimensions {
        public ActionDimensionsSelPortsAdjacent(Device d) {
            super("Selected Pin Clearances", d);
        }

        public void display(boolean b) {
            // Same toggle as the selected-pin dimensions, but for clearances between adjacent
            // selected pins.
            mUI.drawAdjacentDimension(DeviceDimensionUI.getSelectedPorts(mDevice), b);
        }
        
        public boolean displayed() {
            return mUI.isShowAdjacentDimensions(DeviceDimensionUI.getSelectedPorts(mDevice));
        }
    }
    
    /**
     * Action class for displaying dimension of adjacent pins in a gui menu
     *
     */
    protected static class ActionDimensionsAllPortsAdjacent extends ActionDimensions {
        public ActionDimensionsAllPortsAdjacent(Device d) {
            super("All Pin Clearances", d);
        }
        
        public void display(boolean b) {
            // Clearances for all pins, fetched anew on each call.
            mUI.drawAdjacentDimension(mDevice.getPins(), b);
        }

        public boolean displayed() {
            return mUI.isShowAdjacentDimensions(mDevice.getPins());
        }
    }

    
    /**
     * Returns an AActionGroup of dimension related actions
     *
     * @param device    The device to collect dimension related actions from
     * @return          An action group of device dimension actions
     */
    static AActionGroup getDimensionActions(Device device) {
        // The device action is always first. All-pin actions follow only if the device has pins,
        // and selected-pin actions only if some pins are also selected. The full order is device,
        // all, all-adjacent, selected, selected-adjacent.
        LinkedList<Action> actions = new LinkedList<>();
        
        actions.add(new ActionDimensionsDevice(device));
        boolean hasPorts = device.getPins().hasNext();
        boolean hasSelPorts = hasPorts && DeviceDimensionUI.getSelectedPorts(device).hasNext();
        if(hasPorts) {
            actions.add(new ActionDimensionsAllPorts(device));
            actions.add(new ActionDimensionsAllPortsAdjacent(device));
        }
        if(hasSelPorts) {
            actions.add(new ActionDimensionsSelPorts(device));
            actions.add(new ActionDimensionsSelPortsAdjacent(device));
        }
                
        return new AActionGroup("Show dimensions", actions.iterator());
    }
    
    protected static class ActionSelectPadsOfType extends AbstractAction {
        /**
         * %s takes the pad type's user name and an s is added, so a type named "Pad" gives "Select
         * Pads".
         */
        public static final String TITLE_FORMAT = "Select %ss";
        
        protected DevicePath mDevicePath;
        protected PinTemplate.Type mPadType;
        
        // Returns (True, False) if pins of the type exist but not all are selected.
        // Return (True, True) if has all selected of type.
        // Returns (False, False) if no pins of type exist.
        static APair<Boolean, Boolean> getPadSelectStatus(DevicePath path, PinTemplate.Type padType) {
            // Walks every descendant path, skipping null devices, and returns at the first
            // matching pin that is not selected. For example, with three matching pins where the
            // second is unselected, it returns (true, false) after checking two.
            Selection selection = Design.getSelection(path.getDb());
            boolean found = false;
            for (DevicePath dp : path.getDescendants()) {
                Device d = dp.getLast();
                if (d==null) continue;
                for (PinInstance port : d.getPins()) {
                    PinTemplate padTemplate = port.getPinTemplate();
                    if (padTemplate.getType()==padType) {
                        found = true;
                        if (!selection.contains(dp, port)) {
                            return new APair<>(true, false);
                        }
                    }
                }
            }
            if (!found)
                return new APair<>(false, false);
            return new APair<>(true, true);
        }
        
        public ActionSelectPadsOfType(DevicePath path, PinTemplate.Type type) {
            super(String.format(TITLE_FORMAT, type.getUserName()));
            mDevicePath = path;
            mPadType = type;
            
            // If no pin of the type exists, the label gains " (None)" and the action is disabled.
            // SELECTED_KEY is true only when every matching pin is selected.
            APair<Boolean,Boolean> status = getPadSelectStatus(mDevicePath, mPadType);
            if (!status.first) {
                String name = (String)getValue(NAME);
                putValue(NAME, name + " (None)");
                setEnabled(false);
            }
            putValue(SELECTED_KEY, status.second);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // The current SELECTED_KEY value becomes the select flag in the command, and the view
            // is refreshed inside the same transaction.
            boolean select = (Boolean)getValue(SELECTED_KEY);
            try (DbHistory.DbTransaction txt = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this)) {
                Cp.exec("Device.selectPadsOfType(\"%s\", PinTemplate.Type.%s, %s);",
                        mDevicePath.toString(), mPadType.name(), Boolean.toString(select));
                OrbitIO.getApp().refreshCurrentView(false);
            }
        }
    }    
}
