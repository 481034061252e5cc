/*
 * Shows the nets of the device template picked by a device path, in a table where they can be
 * renamed, reclassified, created, deleted, imported, exported, selected, located, graphed and
 * inspected. EditNetUI is opened through getAction or createDialog and gets its content from
 * createJfxPanel. That content is an EditNetPanel, which wraps a NetTableBodyPanel and adds a
 * close box. Inside the body, a DevicePathTextBox, a Toolbar and a NetTableView share one path
 * box, and the table reloads whenever the box refreshes. Toolbar and cell handlers run on the
 * JavaFX thread and read the selection there. They pass the work to the Swing thread with
 * SwingUtilities.invokeLater and return with Platform.runLater to reload the table. Changes to the
 * design are sent as formatted Cp.exec command strings.
 */
package com.velvevik.orbit.ui.table_editor;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.jfxui.AJFXAlerts;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.CloseHBox;
import com.velvevik.acl.jfxui.Separators;
import com.velvevik.acl.jfxui.SlowOperationAlert;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.NetFilters;
import com.velvevik.orbit.NetGraphPanel;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.cmd.NetCommands;
import com.velvevik.orbit.jfxui.DevicePathTextBox;
import com.velvevik.orbit.jfxui.EditorTableView;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.ui.CSVNetlistInDlg;
import com.velvevik.orbit.ui.CSVNetlistOutDlg;
import com.velvevik.orbit.ui.DbObjectDetailsUI;
import com.velvevik.orbit.ui.NetUI;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * A dialog owned by an AWT window whose body is a JavaFX panel supplied by createJfxPanel.
 * Instances are made only through createDialog because the constructor is private.
 */
@SuppressWarnings("serial")
public class EditNetUI extends AJFXDesignDialog {

    private static final String ACTION_TITLE = "Nets Table";
    private static final String DIALOG_TITLE = "Net Table Editor";

    /**
     * Path the table first shows. It may be null when the dialog comes from the no-argument
     * getAction(). It is stored before init() is called because createJfxPanel reads it.
     */
    private final DevicePath mInitDevPath;

    /**
     * Same action as the overload, with a null starting path.
     */
    public static Action getAction() {
        return getAction(null);
    }

    /**
     * The returned action captures devPath. Each trigger opens a new dialog on whatever design is
     * current at that moment, not at the time the action was created.
     */
    public static Action getAction(DevicePath devPath) {
        return new AbstractAction(ACTION_TITLE, OrbitIcons.TABLE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                createDialog(OrbitIO.getMainWindow(), OrbitIO.getCurDb(), devPath);
            }

            @Override
            public boolean isEnabled() {
                // Enablement is recomputed on every query, so the action turns off while no design
                // is open instead of keeping a stored flag.
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    /**
     * Resolves the text path against the same db and then delegates to the DevicePath overload.
     */
    public static EditNetUI createDialog(Window owner, Db db, String devPathStr) {
        return createDialog(owner, db, DevicePath.fromString(db, devPathStr));
    }

    /**
     * Logs an error and returns null when no design is given. Otherwise the dialog is made visible
     * before it is returned.
     */
    public static EditNetUI createDialog(Window owner, Db db, DevicePath devPath) {
        if (db == null) {
            ALog.logError("No design is open.");
            return null;
        }
        EditNetUI dlg = new EditNetUI(owner, db, devPath);
        dlg.setVisible(true);
        return dlg;
    }

    private EditNetUI(Window owner, Db db, DevicePath devPath) {
        super(db, owner, DIALOG_TITLE);
        mInitDevPath = devPath;
        init();
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        // The dialog itself is passed as owner, so the close box and any alerts are parented to
        // it.
        return new EditNetPanel(this, mInitDevPath);
    }

    /**
     * Builds a body panel without the close box, for embedding elsewhere. init() is called here,
     * so the caller receives a ready panel and can steer it afterwards with updateDevPath.
     */
    public static NetTableBodyPanel getEditNetPanel(Window owner, DevicePath path) {
        NetTableBodyPanel netTableBodyPanel = new NetTableBodyPanel(owner, path);
        netTableBodyPanel.init();
        return netTableBodyPanel;
    }

    /**
     * Dialog content: the shared body panel with a close box appended, at a fixed preferred size
     * of 600 by 530.
     */
    private static class EditNetPanel extends AJFXPanel {

        private static final int PANEL_WIDTH = 600;
        private static final int PANEL_HEIGHT = 530;

        private NetTableBodyPanel mNetTableBodyPanel;

        public EditNetPanel(Window owner, DevicePath path) {
            mNetTableBodyPanel = new NetTableBodyPanel(owner, path);
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        @Override
        protected Parent initSceneGraph() {
            // Calls the body's initSceneGraph directly so its nodes can be embedded in this
            // panel's scene. The cast depends on that method returning a VBox.
            VBox root = (VBox) mNetTableBodyPanel.initSceneGraph();
            // The close box is tied to the dialog window passed in as owner.
            HBox closeBox = new CloseHBox(mNetTableBodyPanel.mOwner);
            root.getChildren().add(closeBox);
            return root;
        }

    }

    public static class NetTableBodyPanel extends AJFXPanel {

        /**
         * Owner window used for dialogs and alerts opened from the toolbar and the table.
         */
        protected final Window mOwner;
        /**
         * Only the starting path. Every action reads the current path from mDevicePathTextBox,
         * which can change afterwards.
         */
        protected final DevicePath mDevPath;

        private DevicePathTextBox mDevicePathTextBox;
        private NetTableView mNetTableView;

        protected NetTableBodyPanel(Window owner, DevicePath path) {
            mOwner = owner;
            mDevPath = path;
        }
        
        /**
         * Must be called only after initSceneGraph, because the path box stays null until then.
         */
        public void updateDevPath(DevicePath path) {
        	mDevicePathTextBox.setDevicePath(path);
        }

        @Override
        protected Parent initSceneGraph() {
            VBox pane = new VBox(5);

            // The override reloads the table whenever the box refreshes its dependent nodes.
            // mNetTableView is assigned only on the next statement, so a call during the box's own
            // construction would find a null table.
            mDevicePathTextBox = new DevicePathTextBox(mOwner, mDevPath) {
                @Override
                protected void refreshAssociateNodes() {
                    mNetTableView.reloadItems();
                }
            };
            // The table keeps the path box and reads the current path on every reload, rather than
            // a copy of it.
            mNetTableView = new NetTableView(mOwner, mDevicePathTextBox);
            // The toolbar works on the same table and path box, so its actions always target what
            // is displayed.
            Toolbar mToolbar = new Toolbar(mOwner, mNetTableView, mDevicePathTextBox);

            // Only the table takes extra vertical space. The path box and toolbar keep their
            // preferred heights.
            VBox.setVgrow(mDevicePathTextBox, Priority.NEVER);
            pane.getChildren().add(mDevicePathTextBox);
            VBox.setVgrow(mToolbar, Priority.NEVER);
            pane.getChildren().add(mToolbar);
            VBox.setVgrow(mNetTableView, Priority.ALWAYS);
            pane.getChildren().add(mNetTableView);

            return pane;
        }

        /**
         * Row of icon buttons. Each handler checks the selection on the JavaFX thread before
         * queuing work on the Swing thread.
         */
        private static class Toolbar extends HBox {

            private final NetTableView mNetTableView;
            private final Window mOwner;
            private final DevicePathTextBox mDevicePathTextBox;

            /**
             * The order of these calls sets the left-to-right order of the buttons. Separators
             * split them into file, locate, add/delete, classify and view groups.
             */
            public Toolbar(Window owner, NetTableView netTableView, DevicePathTextBox pathBox) {
                super();
                mNetTableView = netTableView;
                mOwner = owner;
                mDevicePathTextBox = pathBox;
                initImportBtn();
                initExportBtn();
                addSeparator();
                initShowMeBtn();
                initSelectBtn();
                addSeparator();
                initAddBtn();
                initDeleteBtn();
                addSeparator();
                initSignalBtn();
                initPowerBtn();
                initGroundBtn();
                addSeparator();
                initGraphNetBtn();
                initInformationBtn();

                setAlignment(Pos.CENTER_LEFT);
            }

            private void initImportBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.IMPORT, "Import CSV Netlist...");
                btn.transparentBorder();
                btn.setOnAction(newImportAction());
                getChildren().add(btn);
            }

            /**
             * Opens the CSV import dialog on the Swing thread with the current path as text. Once
             * showMe returns, it queues a reload, focus and selection clear on the JavaFX thread
             * so that imported nets appear.
             */
            private EventHandler<javafx.event.ActionEvent> newImportAction() {
                return e -> {
                    // The handler runs on the JavaFX thread, so the Swing dialog is deferred to
                    // the Swing thread rather than called directly.
                    SwingUtilities.invokeLater(() -> {
                        CSVNetlistInDlg.showMe(mDevicePathTextBox.getDevicePath().toString(), false);
                        Platform.runLater(() -> {
                            mNetTableView.reloadItems();
                            mNetTableView.requestFocus();
                            mNetTableView.clearSelection();
                        });
                    });
                };
            }

            private void initExportBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.EXPORT, "Export CSV Netlist...");
                btn.transparentBorder();
                btn.setOnAction(newExportAction());
                getChildren().add(btn);
            }

            /**
             * Export only reads the design, so no reload follows it.
             */
            private EventHandler<javafx.event.ActionEvent> newExportAction() {
                return e -> {
                    SwingUtilities.invokeLater(() -> {
                        CSVNetlistOutDlg.showMe(mDevicePathTextBox.getDevicePath().toString());
                    });
                };
            }

            private void initAddBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.INSERT_ROW_ABOVE, "Create net");
                btn.transparentBorder();
                btn.setOnAction(newCreateNetAction());
                getChildren().add(btn);
            }

            private void initDeleteBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.DELETE_ROW, "Delete net");
                btn.transparentBorder();
                btn.setOnAction(newDeleteNetAction());
                getChildren().add(btn);
            }

            private void initShowMeBtn() {
                AJFXButton showMeBtn = new AJFXButton(OrbitJFXImages.SHOW_ME, "Show me");
                showMeBtn.transparentBorder();
                showMeBtn.setOnAction(newShowMeAction());
                getChildren().add(showMeBtn);
            }

            private void initSelectBtn() {
                AJFXButton selectBtn = new AJFXButton(OrbitJFXImages.SELECT_NET, "Select");
                selectBtn.transparentBorder();
                selectBtn.setOnAction(newSelectAction());
                getChildren().add(selectBtn);
            }

            private void initPowerBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.POWER, "Classify as power");
                btn.transparentBorder();
                btn.setOnAction(newPowerAction());
                getChildren().add(btn);
            }

            private void initGroundBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.GROUND, "Classify as ground");
                btn.transparentBorder();
                btn.setOnAction(newGroundAction());
                getChildren().add(btn);
            }

            private void initSignalBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.SIGNAL, "Classify as signal");
                btn.transparentBorder();
                btn.setOnAction(newSignalAction());
                getChildren().add(btn);
            }

            private void initGraphNetBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.GRAPHNET, "Graph net");
                btn.transparentBorder();
                btn.setOnAction(newShowGraphNetAction());
                getChildren().add(btn);
            }

            /**
             * Opens one graph window per selected net. It does nothing without a path or a
             * selection.
             */
            private EventHandler<javafx.event.ActionEvent> newShowGraphNetAction() {
                return e -> {
                    DevicePath devPath = mDevicePathTextBox.getDevicePath();
                    List<Net> nets = mNetTableView.getSelectedItems();
                    if ((devPath == null) || (nets == null) || nets.isEmpty()) {
                        return;
                    }
                    int netCount = nets.size();
                    // Ask for confirmation before opening many windows at once
                    if (netCount > 10) {
                        Optional<ButtonType> result = SlowOperationAlert.showLargeNumUIAlert(mOwner, netCount);
                        if ((result.isEmpty()) || (result.get() != ButtonType.OK)) {
                            return;
                        }
                    }
                    SwingUtilities.invokeLater(() -> {
                        for (Net net : nets) {
                            NetGraphPanel.showNetGraph(mOwner, devPath, net);
                        }
                    });
                };
            }

            private void initInformationBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.INFORMATION, "Details");
                btn.transparentBorder();
                btn.setOnAction(newShowDetailsAction());
                getChildren().add(btn);
            }

            /**
             * Runs the add-net dialog on the Swing thread for the current template. A null result
             * skips the reload, so the table is left unchanged.
             */
            private EventHandler<javafx.event.ActionEvent> newCreateNetAction() {
                return e -> {
                    DevicePath devPath = mDevicePathTextBox.getDevicePath();
                    if (devPath == null) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> {
                        Net newNet = NetUI.AddNetUI.addNet(mOwner, devPath.getDeviceTemplate());
                        if (newNet == null) {
                            return;
                        }
                        Platform.runLater(mNetTableView::reloadItems);
                    });
                };
            }

            /**
             * Deletes the selected nets through the command processor rather than by direct model
             * calls.
             */
            private EventHandler<javafx.event.ActionEvent> newDeleteNetAction() {
                return e -> {
                    DevicePath devPath = mDevicePathTextBox.getDevicePath();
                    List<Net> nets = mNetTableView.getSelectedItems();
                    if ((devPath == null) || (nets == null) || nets.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> {
                        // The count is taken before deletion for the log message.
                        int count = nets.size();
                        // Clearing first replaces the prior command-processor selection, so only
                        // these nets are selected when the delete runs. Anything selected earlier
                        // is lost.
                        CpHelper.cpClearSelection();
                        CpHelper.cpSelect(nets);
                        CpHelper.cpDeleteSelected();
                        ALog.logInfo("Delete %d net complete.", count);
                        // Reload is queued back on the JavaFX thread so deleted rows disappear.
                        Platform.runLater(mNetTableView::reloadItems);
                    });
                };
            }

            /**
             * Hands the selected nets and the path to the locate helper on the Swing thread.
             */
            private EventHandler<javafx.event.ActionEvent> newShowMeAction() {
                return e -> {
                    DevicePath devPath = mDevicePathTextBox.getDevicePath();
                    List<Net> nets = mNetTableView.getSelectedItems();
                    if ((devPath == null) || (nets == null) || nets.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> showMe(devPath, nets));
                };
            }
            /**
             * Adds the selected nets to the design's current selection on the Swing thread.
             */
            private EventHandler<javafx.event.ActionEvent> newSelectAction() {
                return e -> {
                    DevicePath devPath = mDevicePathTextBox.getDevicePath();
                    List<Net> nets = mNetTableView.getSelectedItems();
                    if ((devPath == null) || (nets == null) || nets.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> select(devPath, nets));
                };
            }

            private void showMe(DevicePath path, List<Net> nets) {
                for (Net net : nets) {
                    showMe(path, net);
                }
            }

            /**
             * Registers one net under the given path with ShowMeTheWay.
             */
            private void showMe(DevicePath path, Net net) {
			    ShowMeTheWay.addNet(net, path);
            }

            private void select(DevicePath path, List<Net> nets) {
                for (Net net : nets) {
                    select(path, net);
                }
            }

            /**
             * Expands the path into all its full paths and adds the net at each one. Pairs already
             * in the selection are skipped, so repeated clicks add no duplicates.
             */
            private void select(DevicePath netPath, Net net) {
            	Selection curSelection = Selection.getCurrentSelectionForDb(mDevicePathTextBox.getDevicePath().getDb());
                netPath.getAllFullPaths().filter(path -> !curSelection.contains(path, net))
                    .forEach(path -> curSelection.add(path, net));
            }

            /**
             * Marks the selected nets as signal, then asks the table to refresh its focus after
             * the change.
             */
            private EventHandler<javafx.event.ActionEvent> newSignalAction() {
                return e -> {
                    List<Net> nets = mNetTableView.getSelectedItems();
                    if ((nets == null) || nets.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> {
                        classifySignal(nets);
                        mNetTableView.refreshFocusLater();
                    });
                };
            }

            /**
             * All nets are classified inside one database transaction labelled with the action
             * name. try-with-resources closes it even if a command throws.
             */
            private void classifySignal(List<Net> nets) {
                String actionName = "Classify as signal";
                try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(mDevicePathTextBox.getDevicePath().getDb(), actionName)) {
                    nets.forEach(this::cpClassifySignal);
                }
            }

            /**
             * Addresses the net by its key string inside the command text.
             */
            private void cpClassifySignal(Net i) {
                Cp.exec("%s.classifyAsSignal(curDb(), \"%s\")", //
                    NetCommands.class.getName(), i.getKeyStr());
            }

            /**
             * Same flow as signal, but it classifies as power.
             */
            private EventHandler<javafx.event.ActionEvent> newPowerAction() {
                return e -> {
                    List<Net> nets = mNetTableView.getSelectedItems();
                    if ((nets == null) || nets.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> {
                        classifyPower(nets);
                        mNetTableView.refreshFocusLater();
                    });
                };
            }

            /**
             * The whole batch runs inside a single transaction named for the action.
             */
            private void classifyPower(List<Net> nets) {
                String actionName = "Classify as power";
                try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(mDevicePathTextBox.getDevicePath().getDb(), actionName)) {
                    cpClassifyPower(nets);
                }
            }

            /**
             * Requires a non-empty list, which the handler guarantees before calling. The
             * personality goes into the command-processor variable _powerNetPersonality, so this
             * first command must run before the loop that reads it.
             */
            private void cpClassifyPower(List<Net> nets) {
                // The personality is looked up once, from the first net, and reused for all nets
                Cp.exec("_powerNetPersonality = %s.getPowerNetPersonality(\"%s\", \"%s\")", //
                    NetUI.class.getName(), //
                    mDevicePathTextBox.getDevicePath().getDeviceTemplate().getKeyStr(), //
                    nets.get(0).getName());
                for (Net net: nets) {
                    Cp.exec("%s.classifyAsPower(%s, _powerNetPersonality)", //
                        NetCommands.class.getName(), //
                        CpHelper.getObjCmdStr(net));
                }
            }

            /**
             * Same flow as power, but it classifies as ground.
             */
            private EventHandler<javafx.event.ActionEvent> newGroundAction() {
                return e -> {
                    List<Net> nets = mNetTableView.getSelectedItems();
                    if ((nets == null) || nets.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> {
                        classifyGround(nets);
                        mNetTableView.refreshFocusLater();
                    });
                };
            }

            /**
             * The whole batch runs inside a single transaction named for the action.
             */
            private void classifyGround(List<Net> nets) {
                String actionName = "Classify as ground";
                try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(mDevicePathTextBox.getDevicePath().getDb(), actionName)) {
                    cpClassifyGround(nets);
                }
            }

            /**
             * Reuses the same _powerNetPersonality variable as the power path, overwriting any
             * earlier value, and takes the first net's name for the lookup. The list must not be
             * empty.
             */
            private void cpClassifyGround(List<Net> nets) {
                Cp.exec("_powerNetPersonality = %s.getPowerNetPersonality(\"%s\", \"%s\")", //
                    NetUI.class.getName(), //
                    mDevicePathTextBox.getDevicePath().getDeviceTemplate().getKeyStr(), //
                    nets.get(0).getName());
                for (Net net: nets) {
                    Cp.exec("%s.classifyAsGround(%s, _powerNetPersonality)", //
                        NetCommands.class.getName(), //
                        CpHelper.getObjCmdStr(net));
                }
            }

            /**
             * Opens one details window per selected net and needs no device path to start. Above
             * 10 nets the same confirmation as the graph action applies.
             */
            private EventHandler<javafx.event.ActionEvent> newShowDetailsAction() {
                return e -> {
                    List<Net> nets = mNetTableView.getSelectedItems();
                    if ((nets == null) || nets.isEmpty()) {
                        return;
                    }
                    int netCount = nets.size();
                    if (netCount > 10) {
                        Optional<ButtonType> result = SlowOperationAlert.showLargeNumUIAlert(mOwner, netCount);
                        if ((result.isEmpty()) || (result.get() != ButtonType.OK)) {
                            return;
                        }
                    }
                    SwingUtilities.invokeLater(() -> {
                        for (Net net : nets) {
                            // The path and view are read on the Swing thread for each window, at
                            // display time rather than click time.
                            DbObjectDetailsUI.show(mOwner, net, mDevicePathTextBox.getDevicePath(), OrbitIO.getCurView());
                        }
                    });
                };
            }

            /**
             * Adds the shared toolbar separator between button groups.
             */
            private void addSeparator() {
                getChildren().add(Separators.newToolbarSeparator());
            }
        }

        /**
         * Editable net table with multiple cell selection, ordered by net name.
         */
        private static class NetTableView extends EditorTableView<Net> {

            private final Window mOwner;
            private final DevicePathTextBox mDevicePathTextBox;

            public NetTableView(Window owner, DevicePathTextBox pathBox) {
                mOwner = owner;
                mDevicePathTextBox = pathBox;
                // Loads the rows at construction. mDevicePathTextBox is assigned first, so
                // getItemList already sees the path.
                reloadItems();
                getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
                // Cell-level selection lets a single Use edit reach several rows, because the Use
                // handler acts on all selected items.
                getSelectionModel().setCellSelectionEnabled(true);
                setEditable(true);
                setSortedComparator(Net.NameComparator);
            }

            @Override
            protected List<Net> getItemList() {
            	// Returns an empty list when there is no path or template. Otherwise it returns a
            	// new list of the template's nets that pass NOT_UNUSED.
            	DeviceTemplate devT = getTargetDevT();
            	if (devT == null) {
            		return Collections.emptyList();
            	}
            	else {
            		return AUtil.arrayList(devT.getNets(NetFilters.NOT_UNUSED));	
            	}
            }

            @Override
            protected void initHeader() {
                initRowNumCol();
                initNameCol();
                initUseCol();
            }

            /**
             * Left empty, so no key bindings are added beyond what the base table sets up.
             */
            @Override
            protected void bindKeys() {
            }

            private void initRowNumCol() {
                addNewRowNumCol();
            }

            private void initNameCol() {
                // Text-editable name column. Its value and display both come from getName.
                EditorTableColumn<String> col = addNewEditorTableColumn("Name", name -> name, Net::getName);
                col.setCellValueFactory(col.newReadOnlyStringFactory());
                col.setCellFactory(TextFieldTableCell.forTableColumn());
                col.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Net, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<Net, String> t) {
                        // Looks up the edited net through the table's items at the edited row
                        // index.
                        Net net = t.getTableView().getItems().get(t.getTablePosition().getRow());
                        String newName = t.getNewValue();
                        DeviceTemplate devT = getTargetDevT();
                        // The rename is sent only when the template has no net with the new name.
                        // For example, editing "A" to "A" finds the net itself, so it falls
                        // through with equal names and nothing happens. Editing "A" to an existing
                        // "B" shows an alert instead.
                        if ((devT != null) && (devT.getNet(newName) == null)) {
                            SwingUtilities.invokeLater(() -> cpSetName(net, newName));
                        } else if (!net.getName().equals(newName)) {
                            showSetNameAlert(newName);
                            // Refreshing redraws the cell from the model, so the rejected text
                            // reverts to the old name.
                            t.getTableView().refresh();
                        }
                        t.getTableView().requestFocus();
                    }
                    
                    private void showSetNameAlert(String newName) {
                        String headerTxt = String.format("Invalid net name '%s'", newName);
                        String contactTxt = String.format("'%s' net already exist", newName);
                        AJFXAlerts.showErrorAlert(mOwner, DIALOG_TITLE, headerTxt, contactTxt);
                    }

                    private void cpSetName(Net net, String newName) {
                        // The new name is placed between quotes in the command text passed to
                        // Cp.exec.
                        Cp.exec("%s.setName(\"%s\")", CpHelper.getObjCmdStr(net), newName);
                    }
                });
            }

            /**
             * Use column with a combo box offering every Net.Use constant. Sorting is turned off
             * for it.
             */
            private void initUseCol() {
                EditorTableColumn<Net.Use> col = addNewEditorTableColumn("Use", Net.Use::name, Net::getUse);
                col.setSortable(false);
                col.setCellValueFactory(col.newSimpleObjectFactory());
                ObservableList<Net.Use> uses = FXCollections.observableArrayList(Net.Use.values());
                col.setCellFactory(ComboBoxTableCell.forTableColumn(uses));
                col.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Net, Net.Use>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<Net, Net.Use> t) {
                        // The new value is applied to every selected net, not only the edited row
                        List<Net> selectedItems = getSelectedItems();
                        // Selection and value are captured on the JavaFX thread before the
                        // commands run later on the Swing thread.
                        Net.Use newValue = t.getNewValue();
                        SwingUtilities.invokeLater(() -> {
                            selectedItems.forEach(i -> cpSetUse(i, newValue));
                            refreshFocusLater();
                        });
                    }

                    private void cpSetUse(Net item, Net.Use newValue) {
                        // The enum value goes in as its qualified constant name, for example
                        // Net.Use's class name followed by the constant.
                        Cp.exec("%s.setUse(%s.%s)", CpHelper.getObjCmdStr(item), Net.Use.class.getName(), newValue);
                    }
                });
            }

            /**
             * Returns null if no path box was supplied, and the callers then treat the table as
             * empty.
             */
            private DevicePath getTargetDevPath() {
                if (mDevicePathTextBox == null) {
                    return null;
                }
                return mDevicePathTextBox.getDevicePath();
            }

            /**
             * Template behind the current path, or null when there is no path. Both the row list
             * and the rename check depend on it.
             */
            private DeviceTemplate getTargetDevT() {
                DevicePath path = getTargetDevPath();
                if (path == null) {
                    return null;
                }
                return path.getDeviceTemplate();
            }

        }

    }

}
