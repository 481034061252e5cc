/*
 * Shows the terms of one device template, chosen by a device path, in an editable JavaFX table
 * inside a Swing-owned dialog. The dialog builds an EditTermPanel, which wraps a
 * TermTableBodyPanel holding a path text box, a toolbar and the table. When the path box refreshes
 * its associated nodes, the table reloads. Toolbar and cell handlers capture the selection on the
 * JavaFX thread and then queue the work on the Swing thread with SwingUtilities.invokeLater.
 * Changes go to the design through Cp.exec command strings or CpHelper. Where a reload follows a
 * change, it is posted back to the JavaFX thread with Platform.runLater.
 */
package com.velvevik.orbit.ui.table_editor;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.jfxui.AJFXAlerts;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.CloseHBox;
import com.velvevik.acl.jfxui.Separators;
import com.velvevik.acl.jfxui.SlowOperationAlert;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.NetGraphPanel;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.jfxui.DevicePathTextBox;
import com.velvevik.orbit.jfxui.EditorTableView;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.term.ui.TermMapCsvExportUI;
import com.velvevik.orbit.term.ui.TermMapCsvImportUI;
import com.velvevik.orbit.ui.DbObjectDetailsUI;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignView2D;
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
 * Dialog shell whose scene content comes from createJfxPanel, which hands on the device path given
 * at creation.
 */
public class EditTermUI extends AJFXDesignDialog {
    private static final String ACTION_TITLE           = "Terms Table";
    private static final String DIALOG_TITLE           = "Term Table Editor";

    /**
     * Path the table shows first; it is null when the dialog comes from getAction() with no
     * argument. Later path changes in the text box do not write back to this field.
     */
    private final DevicePath    mInitDevPath;

    /**
     * Menu action variant with no starting path, so the table starts empty until a path is
     * entered.
     */
    public static Action getAction() {
        return getAction(null);
    }

    /**
     * The action reads the current design and main window when clicked, not when built, so one
     * instance follows whichever design is open. isEnabled adds the condition that a design is
     * open.
     */
    public static Action getAction(DevicePath devPath) {
        return new AbstractAction(ACTION_TITLE, OrbitIcons.TABLE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                EditTermUI.createDialog(OrbitIO.getMainWindow(), OrbitIO.getCurDb(), devPath);
            }

            @Override
            public boolean isEnabled() {
                return super.isEnabled()
                        && OrbitIO.getCurDb() != null;
            }
        };
    }

    /**
     * Parses the path string in the context of db, then takes the same route as the DevicePath
     * overload.
     */
    public static EditTermUI createDialog(Window owner, Db db, String devPathStr) {
        return createDialog(owner, db, DevicePath.fromString(db, devPathStr));
    }

    /**
     * Logs an error and returns null when no design is given; otherwise the dialog is made visible
     * before it is returned.
     */
    public static EditTermUI createDialog(Window owner, Db db, DevicePath devPath) {
        if (db == null) {
            ALog.logError("No design is open.");
            return null;
        }

        EditTermUI dlg = new EditTermUI(owner, db, devPath);
        dlg.setVisible(true);
        return dlg;
    }

    /**
     * mInitDevPath is assigned before init() because createJfxPanel reads it.
     */
    private EditTermUI(Window owner, Db db, DevicePath devPath) {
        super(db, owner, DIALOG_TITLE);

        mInitDevPath = devPath;

        init();
    }

    /**
     * Gives other windows the term table body without the dialog's close row; init() is called
     * here on the body before it is returned.
     */
    public static TermTableBodyPanel getEditTermPanel(Window owner, DevicePath path) {
        TermTableBodyPanel termTableBodyPanel = new TermTableBodyPanel(owner, path);
        termTableBodyPanel.init();
        return termTableBodyPanel;
    }

    /**
     * Passes the dialog itself as owner, so the close box and alerts attach to this window.
     */
    protected AJFXPanel createJfxPanel() {
        return new EditTermPanel(this, mInitDevPath);
    }

    /**
     * Wrapper that puts a close row under the body's layout, at a fixed preferred size of 600 by
     * 530.
     */
    public static class EditTermPanel extends AJFXPanel {
        private static final int        PANEL_WIDTH  = 600;
        private static final int        PANEL_HEIGHT = 530;

        private final TermTableBodyPanel mTermTableBodyPanel;

        public EditTermPanel(Window owner, DevicePath path) {
            mTermTableBodyPanel = new TermTableBodyPanel(owner, path);

            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        protected Parent initSceneGraph() {
            // The cast holds because TermTableBodyPanel.initSceneGraph builds a VBox; the close
            // box is appended last, below the table.
            VBox root = (VBox) mTermTableBodyPanel.initSceneGraph();

            HBox closeBox = new CloseHBox(mTermTableBodyPanel.mOwner);
            root.getChildren().add(closeBox);
            return root;
        }
    }

    /**
     * Path box, toolbar and table share one DevicePathTextBox, so every action reads the path
     * currently in the box rather than mDevPath. Both UI fields stay null until initSceneGraph
     * runs.
     */
    public static class TermTableBodyPanel extends AJFXPanel {
        private DevicePathTextBox mDevicePathTextBox;
        private TermTableView mTermTableView;
        private final Window mOwner;
        private final DevicePath mDevPath;

        protected TermTableBodyPanel(Window owner, DevicePath path) {
            this.mOwner = owner;
            this.mDevPath = path;
        }

        /**
         * Valid only after initSceneGraph has created the text box; before that mDevicePathTextBox
         * is null.
         */
        public void updateDevPath(DevicePath path) {
            mDevicePathTextBox.setDevicePath(path);
        }

        protected Parent initSceneGraph() {

            VBox pane = new VBox(5.0d);

            // The override refers to mTermTableView, which is assigned in the next statement, so
            // the box must not trigger refreshAssociateNodes while it is being constructed, or the
            // field would still be null.
            mDevicePathTextBox = new DevicePathTextBox(mOwner, mDevPath) {
                @Override
                protected void refreshAssociateNodes() {
                    mTermTableView.reloadItems();
                }
            };
            // The toolbar receives the same table and path box, so its buttons act on exactly what
            // the table shows.
            mTermTableView = new TermTableView(mOwner, mDevicePathTextBox);
            Toolbar toolbar = new Toolbar(mOwner, mTermTableView, mDevicePathTextBox);

            // Only the table gets Priority.ALWAYS, so extra height goes to the rows while the path
            // box and toolbar keep their preferred height.
            VBox.setVgrow(mDevicePathTextBox, Priority.NEVER);
            pane.getChildren().add(mDevicePathTextBox);

            VBox.setVgrow(toolbar, Priority.NEVER);
            pane.getChildren().add(toolbar);

            VBox.setVgrow(mTermTableView, Priority.ALWAYS);
            pane.getChildren().add(mTermTableView);

            return pane;
        }

        /**
         * Icon buttons grouped by separators: CSV import and export, then view navigation, then
         * delete, then net graph and details. The order of the init calls in the constructor is
         * the order on screen.
         */
        private static class Toolbar extends HBox {
            private final Window          mOwner;
            private final TermTableView   mTermTableView;
            private final DevicePathTextBox  mDevicePathTextBox;

            public Toolbar(Window owner, TermTableView tableView, DevicePathTextBox pathBox) {
                this.mDevicePathTextBox = pathBox;
                this.mOwner        = owner;
                this.mTermTableView = tableView;

                initImportBtn();
                initExportBtn();
                addSeparator();

                initZoomToBtn();
                initShowMeBtn();
                initSelectBtn();
                addSeparator();

                initDeleteBtn();
                addSeparator();

                initGraphNetBtn();
                initInformationBtn();

                setAlignment(Pos.CENTER_LEFT);
            }

            private void initImportBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.IMPORT, "Import TermMap CSV");
                btn.transparentBorder();
                btn.setOnAction(newImportAction());
                getChildren().add(btn);
            }

            /**
             * The import dialog runs on the Swing thread, and the reload is queued only after
             * showUI returns. The reload, focus and clearSelection go back to the JavaFX thread
             * because the table is a JavaFX control. Clearing the selection leaves no rows
             * selected after the list is replaced.
             */
            private EventHandler<javafx.event.ActionEvent> newImportAction() {
                return e -> {
                    SwingUtilities.invokeLater(() -> {
                        TermMapCsvImportUI.showUI(mOwner, mDevicePathTextBox.getDevicePath().getDeviceTemplate());
                        Platform.runLater(() -> {
                            mTermTableView.reloadItems();
                            mTermTableView.requestFocus();
                            mTermTableView.clearSelection();
                        });
                    });
                };
            }

            private void initExportBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.EXPORT, "Export TermMap CSV");
                btn.transparentBorder();
                btn.setOnAction(newExportAction());
                getChildren().add(btn);
            }

            /**
             * Export only reads the template, so no reload follows it.
             */
            private EventHandler<javafx.event.ActionEvent> newExportAction() {
                return e -> {
                    SwingUtilities.invokeLater(() ->
                            TermMapCsvExportUI.showUI(mDevicePathTextBox.getDevicePath().getDeviceTemplate()));
                };
            }

            private void initDeleteBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.DELETE_ROW, "Delete term");
                btn.transparentBorder();
                btn.setOnAction(newDeleteAction());
                getChildren().add(btn);
            }

            private void initZoomToBtn() {
                AJFXButton zoomToBtn = new AJFXButton(OrbitJFXImages.ZOOM_FIT, "Zoom to");
                zoomToBtn.transparentBorder();
                zoomToBtn.setOnAction(newZoomToAction());
                getChildren().add(zoomToBtn);
            }

            private void initShowMeBtn() {
                AJFXButton showMeBtn = new AJFXButton(OrbitJFXImages.SHOW_ME, "Show me");
                showMeBtn.transparentBorder();
                showMeBtn.setOnAction(newShowMeAction());
                getChildren().add(showMeBtn);
            }

            private void initSelectBtn() {
                AJFXButton selectBtn = new AJFXButton(OrbitJFXImages.SELECT_DEVICE, "Select");
                selectBtn.transparentBorder();
                selectBtn.setOnAction(newSelectAction());
                getChildren().add(selectBtn);
            }

            private void initGraphNetBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.GRAPHNET, "Graph net");
                btn.transparentBorder();
                btn.setOnAction(newShowGraphNetAction());
                getChildren().add(btn);
            }

            private void initInformationBtn() {
                AJFXButton btn = new AJFXButton(OrbitJFXImages.INFORMATION, "Details");
                btn.transparentBorder();
                btn.setOnAction(newShowDetailsAction());
                getChildren().add(btn);
            }

            /**
             * Needs a path and at least one selected term. The selection is taken on the JavaFX
             * thread, and the deletions then run on the Swing thread as one CpHelper delete per
             * term.
             */
            private EventHandler<javafx.event.ActionEvent> newDeleteAction() {
                return e -> {
                    DevicePath devPath = mDevicePathTextBox.getDevicePath();
                    List<Term> items = mTermTableView.getSelectedItems();

                    if (devPath == null || items == null || items.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> {
                        // Loops over a copy, since the list taken from the table may change as
                        // terms are deleted.
                        List<Term> deletedItems = AUtil.arrayList(items);

                        // count is the number selected at click time; three selected rows log
                        // "Delete 3 term complete.".
                        int count = items.size();
                        for (Term selectedItem : deletedItems) {
                            CpHelper.cpDbObjectDelete(selectedItem);
                        }

                        ALog.logInfo("Delete %d term complete.", count);
                        // The reload is posted back to the JavaFX thread so the deleted rows leave
                        // the table.
                        Platform.runLater(mTermTableView::reloadItems);
                    });
                };
            }

            /**
             * Zoom uses a single term from getSelectedItem, while the other view actions take the
             * whole selection.
             */
            private EventHandler<javafx.event.ActionEvent> newZoomToAction() {
                return e -> {
                    Term pinT = mTermTableView.getSelectedItem();
                    if (mDevicePathTextBox.getDevicePath() == null || pinT == null) {
                        return;
                    }
                    // The path is read again inside the Swing task, so the zoom uses the path
                    // current when the task runs.
                    SwingUtilities.invokeLater(() -> zoomTo(mDevicePathTextBox.getDevicePath(), pinT));
                };
            }

            // Zooms the current view to the union of the bounds of all pins labelled with the term.
            private void zoomTo(DevicePath devPath, Term term) {
                // bounds stays null until the first pin label; a term with no labels leaves it
                // null and the view is not moved.
                ARect bounds = null;
                IterableIterator<PinLabel> pinLabelItr = PinLabel.get(term);
                while (pinLabelItr.hasNext()) {
                    PinLabel pinLabel = pinLabelItr.next();
                    // Joins each label's pin path onto the viewed device path, so the pin's
                    // transform places it within that hierarchy.
                    DevicePath pinPath = new DevicePath(devPath, pinLabel.getPinPath());

                    PinTemplate pinT = pinLabel.getPin();

                    // Takes the pin template's local bounds, applies the pin path's transform, and
                    // boxes the result again as a rectangle in view coordinates.
                    ARect pinBounds = pinT.getBounds().transform(pinPath.getTransform()).getBounds();

                    if (bounds == null) {
                        bounds = pinBounds;
                    } else {
                        // Later pins grow the running rectangle so it covers them all; pins
                        // spanning x 0 to 2 and x 5 to 6 give 0 to 6.
                        bounds.expand(pinBounds);
                    }
                }
                if (bounds == null) {
                    return;
                }

                zoomToArea(bounds);
            }

            /**
             * The current view must be a DesignView2D, or the cast throws.
             */
            private void zoomToArea(ARect bounds) {
                DesignView2D v = (DesignView2D) OrbitIO.getCurView();
                // Resizes bounds in place before it becomes the world window, so the window is not
                // exactly the pins' union.
                bounds.changeSizeBy(0.1d);
                // Sets the visible world area, then redraws the canvas and asks the application to
                // refresh the current view.
                v.getCanvas().getXForm().setWorld(bounds);
                v.getCanvas().refresh();
                OrbitIO.getApp().refreshCurrentView(false);
            }

            /**
             * Show me and Select share one guard: a path is set and at least one term is selected.
             * The work runs later on the Swing thread.
             */
            private EventHandler<javafx.event.ActionEvent> newShowMeAction() {
                return e -> {
                    List<Term> terms = mTermTableView.getSelectedItems();
                    if (mDevicePathTextBox.getDevicePath() == null || terms == null || terms.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> showMe(mDevicePathTextBox.getDevicePath(), terms));
                };
            }

            private EventHandler<javafx.event.ActionEvent> newSelectAction() {
                return e -> {
                    List<Term> terms = mTermTableView.getSelectedItems();
                    if (mDevicePathTextBox.getDevicePath() == null || terms == null || terms.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> select(mDevicePathTextBox.getDevicePath(), terms));
                };
            }

            /**
             * Hands each selected term to ShowMeTheWay under the same device path, one call per
             * term.
             */
            private void showMe(DevicePath path, List<Term> terms) {
                for (Term term : terms) {
                    showMe(path, term);
                }
            }

            private void showMe(DevicePath devPath, Term term) {
                ShowMeTheWay.addHierTerm(devPath, term);
            }

            private void select(DevicePath path, List<Term> terms) {
                for (Term net : terms) {
                    select(path, net);
                }
            }

            /**
             * Adds the term under every full path that netPath expands to, skipping pairs already
             * in the selection so none is added twice. The selection belongs to the design of the
             * path box, not to netPath.
             */
            private void select(DevicePath netPath, Term term) {
                Selection curSelection = Selection.getCurrentSelectionForDb(mDevicePathTextBox.getDevicePath().getDb());
                netPath.getAllFullPaths()
                        .filter(path -> !curSelection.contains(path, term))
                        .forEach(path -> curSelection.add(path, term));
            }

            /**
             * Opens one net graph per selected term, using each term's net. With more than 10
             * terms the user must confirm with OK, and any other answer or a closed alert cancels.
             * Eleven terms show the alert; ten do not.
             */
            private EventHandler<javafx.event.ActionEvent> newShowGraphNetAction() {
                return e -> {
                    DevicePath devPath = mDevicePathTextBox.getDevicePath();
                    List<Term> terms = mTermTableView.getSelectedItems();
                    if (devPath == null || terms == null || terms.isEmpty()) {
                        return;
                    }

                    int count = terms.size();
                    if (count > 10) {
                        Optional<ButtonType> result = SlowOperationAlert.showLargeNumUIAlert(mOwner, count);
                        if (result.isEmpty() || result.get() != ButtonType.OK) {
                            return;
                        }
                    }

                    SwingUtilities.invokeLater(() -> {
                        for (Term term : terms) {
                            NetGraphPanel.showNetGraph(mOwner, devPath, term.getNet());
                        }
                    });
                };
            }

            /**
             * Same confirm-above-10 rule as Graph net, but no device path is required. The path
             * passed to each details window is read when the Swing task runs.
             */
            private EventHandler<javafx.event.ActionEvent> newShowDetailsAction() {
                return e -> {
                    List<Term> items = mTermTableView.getSelectedItems();
                    if (items == null || items.isEmpty()) {
                        return;
                    }
                    int itemCount = items.size();
                    if (itemCount > 10) {
                        Optional<ButtonType> result = SlowOperationAlert.showLargeNumUIAlert(mOwner, itemCount);
                        if (result.isEmpty() || result.get() != ButtonType.OK) {
                            return;
                        }
                    }

                    SwingUtilities.invokeLater(() -> {
                        for (Term i : items) {
                            DbObjectDetailsUI.show(mOwner, i, mDevicePathTextBox.getDevicePath(), OrbitIO.getCurView());
                        }
                    });
                };
            }

            private void addSeparator() {
                getChildren().add(Separators.newToolbarSeparator());
            }
        }

        /**
         * Editable table of the target template's terms, with multi-row selection at cell level
         * and rows ordered by term name.
         */
        private static class TermTableView extends EditorTableView<Term> {
            private final DevicePathTextBox mDevicePathTextBox;
            private final Window            mOwner;

            public TermTableView(Window owner, DevicePathTextBox pathBox) {
                this.mDevicePathTextBox = pathBox;
                this.mOwner       = owner;

                // The path box is assigned before reloadItems so the item list can resolve the
                // template.
                reloadItems();

                getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
                getSelectionModel().setCellSelectionEnabled(true);

                setEditable(true);

                setSortedComparator(Term.NAME_COMPARATOR);
            }

            @Override
            protected List<Term> getItemList() {
                // When no template can be resolved, the table gets an empty list instead of an
                // error.
                DeviceTemplate devT = getTargetDevT();
                if (devT == null) {
                    return Collections.emptyList();
                }
                return AUtil.arrayList(devT.getTerms());
            }

            @Override
            protected void initHeader() {
                initRowNumCol();
                initNameCol();
                initNetCol();
                initTypeCol();
                initUseCol();
            }

            /**
             * Left empty, so this table binds no extra keys.
             */
            @Override
            protected void bindKeys() {
            }

            private void initRowNumCol() {
                addNewRowNumCol();
            }

            /**
             * Name cells edit a String; on commit the new name is checked against the template
             * before a rename command is sent.
             */
            private void initNameCol() {
                EditorTableColumn<String> col = addNewEditorTableColumn("Name", name -> name, Term::getName);
                col.setCellValueFactory(col.newReadOnlyStringFactory());
                col.setCellFactory(TextFieldTableCell.forTableColumn());
                col.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Term, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<Term, String> t) {
                        Term term = t.getTableView().getItems().get(t.getTablePosition().getRow());
                        DeviceTemplate devT = getTargetDevT();
                        String newName = t.getNewValue();
                        // Rejects a name already used in the template, and rejects any name when
                        // no template resolves. Committing the unchanged name shows no alert.
                        // Renaming A to B while B exists shows the alert, and refresh() puts A
                        // back in the cell.
                        if (devT == null || devT.getTerm(newName) != null) {
                            if (!term.getName().equals(newName)) {
                                showSetNameAlert(newName);
                                t.getTableView().refresh();
                            }
                        } else {
                            // Accepted renames run on the Swing thread as a Cp command; this
                            // handler does not reload the table itself.
                            SwingUtilities.invokeLater(() -> cpSetName(term, newName));
                        }
                        t.getTableView().requestFocus();
                    }

                    private void showSetNameAlert(String newName) {
                        String headerTxt = String.format("Invalid term name '%s'", newName);
                        String contactTxt = String.format("'%s' term already exist", newName);
                        AJFXAlerts.showErrorAlert(mOwner,
                                DIALOG_TITLE,
                                headerTxt, contactTxt);
                    }

                    private void cpSetName(Term term, String newName) {
                        // Builds setName with the new name in double quotes on the term's command
                        // reference from CpHelper, and runs it through Cp.
                        Cp.exec("%s.setName(\"%s\")", CpHelper.getObjCmdStr(term), newName);
                    }
                });
            }

            private void initNetCol() {
                // Display-only column: it shows the net's name and has no commit handler or
                // sorting.
                EditorTableColumn<Net> col = addNewEditorTableColumn("Net", Net::getName, Term::getNet);
                col.setSortable(false);
                col.setCellValueFactory(col.newSimpleObjectFactory());
                col.setCellFactory(col.newValueTextCellFactory());
            }

            private void initTypeCol() {
                // Offers every Term.Type value in a combo box and shows each by its user name.
                EditorTableColumn<Term.Type> col = addNewEditorTableColumn("Type", Term.Type::getUserName, Term::getType);
                col.setSortable(false);
                col.setCellValueFactory(col.newSimpleObjectFactory());
                ObservableList<Term.Type> uses = FXCollections.observableArrayList(Term.Type.values());
                col.setCellFactory(ComboBoxTableCell.forTableColumn(uses));
                col.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Term, Term.Type>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<Term, Term.Type> t) {
                        // The chosen type is applied to every selected row, not only the edited
                        // cell's row. The selection is captured before the Swing task runs, so
                        // with rows 1 and 3 selected, editing row 1 changes both.
                        List<Term> selectedItems = getSelectedItems();
                        Term.Type newValue = t.getNewValue();
                        SwingUtilities.invokeLater(() -> {
                            selectedItems.forEach(i -> cpSetType(i, newValue));
                            // Called on the Swing thread after all commands have been queued
                            // through Cp.
                            refreshFocusLater();
                        });
                    }

                    private void cpSetType(Term item, Term.Type newValue) {
                        // The command names the value as the enum's fully qualified class name, a
                        // dot, and newValue's string form.
                        Cp.exec("%s.setType(%s.%s)", CpHelper.getObjCmdStr(item), Term.Type.class.getName(), newValue);
                    }
                });
            }

            /**
             * Works like the Type column, but shows each value by its enum name.
             */
            private void initUseCol() {
                EditorTableColumn<Term.Use> col = addNewEditorTableColumn("Use", Term.Use::name, Term::getUse);
                col.setSortable(false);
                col.setCellValueFactory(col.newSimpleObjectFactory());
                ObservableList<Term.Use> uses = FXCollections.observableArrayList(Term.Use.values());
                col.setCellFactory(ComboBoxTableCell.forTableColumn(uses));
                col.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Term, Term.Use>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<Term, Term.Use> t) {
                        List<Term> selectedItems = getSelectedItems();
                        Term.Use newValue = t.getNewValue();
                        SwingUtilities.invokeLater(() -> {
                            selectedItems.forEach(i -> cpSetUse(i, newValue));
                            refreshFocusLater();
                        });
                    }

                    private void cpSetUse(Term item, Term.Use newValue) {
                        Cp.exec("%s.setUse(%s.%s)", CpHelper.getObjCmdStr(item), Term.Use.class.getName(), newValue);
                    }
                });
            }

            /**
             * Returns null before the path box exists or while it holds no path; getTargetDevT
             * then also yields null.
             */
            private DevicePath getTargetDevPath() {
                if (mDevicePathTextBox == null) {
                    return null;
                }
                return mDevicePathTextBox.getDevicePath();
            }

            private DeviceTemplate getTargetDevT() {
                DevicePath path = getTargetDevPath();
                return path == null ? null : path.getDeviceTemplate();
            }
        }

    }
}
