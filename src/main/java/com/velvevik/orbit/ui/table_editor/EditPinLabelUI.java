/*
 * Shows the pin labels of one device as an editable table inside a design dialog, with a device
 * path box above it and a toolbar for CSV import and export, view navigation, selection and string
 * attributes. The path box supplies the target DevicePath, and the table reads its rows from that
 * path's DeviceTemplate. Button and edit handlers run on the JavaFX thread and collect what they
 * need there, then hand the database change to the Swing thread with SwingUtilities.invokeLater.
 * Changes are made by passing formatted command strings to Cp.exec, and any table update that must
 * follow a change is queued back to the JavaFX thread with Platform.runLater so it runs after the
 * change.
 */
package com.velvevik.orbit.ui.table_editor;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXFileChooser;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.AJFXTextInputDialog;
import com.velvevik.acl.jfxui.CloseHBox;
import com.velvevik.acl.jfxui.Separators;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.jfxui.DevicePathTextBox;
import com.velvevik.orbit.jfxui.EditorTableView;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.pin_label.ui.PinLabelAttributeValidator;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Dialog with a private constructor, so it is built only through createDialog, which also makes it
 * visible.
 */
public class EditPinLabelUI extends AJFXDesignDialog {

    private static final String ACTION_TITLE = "PinLabels Table";
    private static final String DIALOG_TITLE = "PinLabel Table Editor";
    
    /**
     * Device path the path box starts with; it may be null when the dialog is opened without a
     * device.
     */
    private final DevicePath mInitDevPath;
    
    /**
     * Action with no starting device, so the user chooses one in the path box.
     */
    public static Action getAction() {
        return getAction(null);
    }
    
    /**
     * Each call returns a new action; isEnabled checks the current database every time it is
     * asked, so the action is disabled whenever no design is open.
     */
    public static Action getAction(DevicePath devPath) {
        return new AbstractAction(ACTION_TITLE, OrbitIcons.TABLE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                createDialog(OrbitIO.getMainWindow(), OrbitIO.getCurDb(), devPath);
            }
            @Override
            public boolean isEnabled() {
                return super.isEnabled() && (OrbitIO.getCurDb() != null);
            }
        };
    }
    
    /**
     * Resolves the path string against db and then opens the dialog the same way as the DevicePath
     * overload.
     */
    public static EditPinLabelUI createDialog(Window owner, Db db, String devPathStr) {
        return createDialog(owner, db, DevicePath.fromString(db, devPathStr));
    }

    /**
     * Returns null and logs an error when no database is given; otherwise the dialog is shown
     * before it is returned to the caller.
     */
    public static EditPinLabelUI createDialog(Window owner, Db db, DevicePath devPath) {
        if (db == null) {
            ALog.logError("No design is open.");
            return null;
        }
        final EditPinLabelUI dlg = new EditPinLabelUI(owner, db, devPath);
        dlg.setVisible(true);
        return dlg;
    }

    private EditPinLabelUI(Window owner, Db db, DevicePath devPath) {
        super(db, owner, DIALOG_TITLE);
        // Assigned before init() so the value is already set if init leads to initSceneGraph,
        // which passes it to the path box.
        mInitDevPath = devPath;
        init();
    }
    
    @Override
    protected AJFXPanel createJfxPanel() {
        return new EditPinLabelPanel();
    }
    
    /**
     * JavaFX content of the dialog; it owns the path box and the table, and the toolbar and table
     * both read the target device through getTargetDevPath.
     */
    @SuppressWarnings("serial")
    private class EditPinLabelPanel extends AJFXPanel {

        private final static int PANEL_WIDTH = 600;
        private final static int PANEL_HEIGHT = 530;

        private DevicePathTextBox mDevicePathTextBox;
        private PinLabelTableView mTableEditorView;
        
        public EditPinLabelPanel() {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        @Override
        protected Parent initSceneGraph() {
            // Children are stacked in order: path box, toolbar, table, close buttons; only the
            // table grows with the dialog height.
            final VBox pane = new VBox(5);
            
            // The override reloads the table rows when the path changes; mTableEditorView is only
            // assigned further down, so this callback must not run before the table is created.
            mDevicePathTextBox = new DevicePathTextBox(EditPinLabelUI.this, mInitDevPath) {
                @Override
                protected void refreshAssociateNodes() {
                    mTableEditorView.reloadItems();
                }
            };
            VBox.setVgrow(mDevicePathTextBox, Priority.NEVER);
            pane.getChildren().add(mDevicePathTextBox);

            final Toolbar toolbar = new Toolbar();
            VBox.setVgrow(toolbar, Priority.NEVER);
            pane.getChildren().add(toolbar);

            mTableEditorView = new PinLabelTableView();
            VBox.setVgrow(mTableEditorView, Priority.ALWAYS);
            pane.getChildren().add(mTableEditorView);

            final HBox closeBox = new CloseHBox(EditPinLabelUI.this);
            pane.getChildren().add(closeBox);

            return pane;
        }
        
        /**
         * Buttons are added left to right in the order of the init calls, split into file,
         * navigation and attribute groups by separators.
         */
        private class Toolbar extends HBox {
            
            private static final String DELETE_ATTRIBUTE_STR = "Delete attribute";
            private static final String EXPORT_PIN_LABEL_STR = "Export pinLabel";
            private static final String IMPORT_PIN_LABEL_STR = "Import pinLabel";

            public Toolbar() {
                initImportBtn();
                initExportBtn();
                addSeparator();
                initZoomToBtn();
                initShowMeBtn();
                initSelectBtn();
                addSeparator();
                initAddColumnBtn();
                initDeleteColumnBtn();
                setAlignment(Pos.CENTER_LEFT);
            }
            
            private void initZoomToBtn() {
                AJFXButton zoomToBtn = new AJFXButton(OrbitJFXImages.ZOOM_FIT, "Zoom to");
                zoomToBtn.transparentBorder();
                zoomToBtn.setOnAction(newZoomToAction());
                getChildren().add(zoomToBtn);
            }
            
            private void initShowMeBtn() {
                final AJFXButton showMeBtn = new AJFXButton(OrbitJFXImages.SHOW_ME, "Show me");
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

            private void initAddColumnBtn() {
                final AJFXButton btn = new AJFXButton(OrbitJFXImages.INSERT_COLUMN_RIGHT, "Add attribute");
                btn.transparentBorder();
                btn.setOnAction(newAddAttributeAction());
                getChildren().add(btn);
            }

            private void initDeleteColumnBtn() {
                final AJFXButton btn = new AJFXButton(OrbitJFXImages.DELETE_COLUMN, DELETE_ATTRIBUTE_STR);
                btn.transparentBorder();
                btn.setOnAction(newDeleteAttributeAction());
                getChildren().add(btn);
            }
            
            private void initImportBtn() {
                final AJFXButton btn = new AJFXButton(OrbitJFXImages.IMPORT, IMPORT_PIN_LABEL_STR);
                btn.transparentBorder();
                btn.setOnAction(newImportAction());
                getChildren().add(btn);
            }
            
            private void initExportBtn() {
                final AJFXButton btn = new AJFXButton(OrbitJFXImages.EXPORT, EXPORT_PIN_LABEL_STR);
                btn.transparentBorder();
                btn.setOnAction(newExportAction());
                getChildren().add(btn);
            }

            /**
             * Zoom works on a single selected label; with no device path or no selection the click
             * does nothing.
             */
            private EventHandler<javafx.event.ActionEvent> newZoomToAction() {
                return e -> {
                    DevicePath devPath = getTargetDevPath();
                    PinLabel pinT = mTableEditorView.getSelectedItem();
                    if ((devPath == null) || (pinT == null)) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> zoomTo(devPath, pinT));                    
                };
            }
            
            /**
             * Joins the device path with the label's pin path so the pin's bounds can be moved
             * into the coordinates of the full device instance; a null result leaves the view as
             * it was.
             */
            private void zoomTo(DevicePath devPath, PinLabel pinLabel) {
                PinTemplate pin = pinLabel.getPin();
                DevicePath fullPath = new DevicePath(devPath, pinLabel.getPinPath());
                ARect bounds = pin.getBounds().transform(fullPath.getTransform()).getBounds();
                if (bounds == null) {
                    return;
                }
                zoomToArea(bounds);
            }

            /**
             * The current view is cast to DesignView2D, so this only works while a 2D design view
             * is current; the canvas world window is set to the enlarged bounds and redrawn.
             */
            private void zoomToArea(ARect bounds) {
                final DesignView2D v = (DesignView2D) OrbitIO.getCurView();
                bounds.changeSizeBy(0.1); // add some margin for the area
                v.getCanvas().getXForm().setWorld(bounds);
                v.getCanvas().refresh();

                OrbitIO.getApp().refreshCurrentView(false); // need to update overview view
            }

            /**
             * Unlike zoom, Show me takes every selected row; an empty selection or missing device
             * path ends the handler before anything is queued.
             */
            private EventHandler<javafx.event.ActionEvent> newShowMeAction() {
                return e -> {
                    DevicePath devPath = getTargetDevPath();
                    List<PinLabel> pinLabels = mTableEditorView.getSelectedItems();
                    if ((devPath == null) || (pinLabels == null) || pinLabels.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> showMe(devPath, pinLabels));                    
                };
            }

            /**
             * Same checks as Show me; the selected labels are added to the database selection on
             * the Swing thread.
             */
            private EventHandler<javafx.event.ActionEvent> newSelectAction() {
                return e -> {
                    DevicePath devPath = getTargetDevPath();
                    List<PinLabel> pinLabels = mTableEditorView.getSelectedItems();
                    if ((devPath == null) || (pinLabels == null) || pinLabels.isEmpty()) {
                        return;
                    }
                    SwingUtilities.invokeLater(() -> select(devPath, pinLabels));                    
                };
            }

            /**
             * The name is asked for on the JavaFX thread; only a name that passes validation
             * reaches the Swing step, where the field is added first and the column is queued
             * after it, because the column is built from the field definition that the add
             * creates.
             */
            private EventHandler<javafx.event.ActionEvent> newAddAttributeAction() {
                return e -> {
                    final DbClass pinLabelDbClass = mDb.getDbClass(PinLabel.class);
                    if (pinLabelDbClass == null) return;
                    
                    final String fieldName = getFieldName();
                    if (fieldName == null) return;
                    
                    SwingUtilities.invokeLater(() -> {
                        cpAddSoftField(fieldName);
                        addNewTableColumnLater(fieldName);
                    });                    
                };
            }
            
            /**
             * Returns null when the dialog is cancelled or PinLabelAttributeValidator rejects the
             * text, so callers treat null as stop.
             */
            private String getFieldName() {
                final String title = "New Attribute";
                final String headerTxt = "Enter an attribute name";
                final String contactTxt = "Attribute Name:";
                
                final Optional<String> result = AJFXTextInputDialog.showDlg(
                        EditPinLabelUI.this, title, headerTxt, contactTxt);
                if (result.isPresent()) {
                    String name = result.get();
                    if (PinLabelAttributeValidator.validate(EditPinLabelUI.this, EditPinLabelUI.this.getDb(), name)) {
                        return name;
                    }
                }
                return null;
            }

            /**
             * Adds a soft String field with the given name to the PinLabel class of this dialog's
             * database; the name is placed inside the quoted command argument.
             */
            private void cpAddSoftField(String fieldName) {
                Cp.exec("%s.addSoftField(\"%s\", String.class)",
                        CpHelper.getDbClassCmdStr(EditPinLabelUI.this.getDb(), PinLabel.class),
                        fieldName);
            }
            
            private void addNewTableColumnLater(String fieldName) {
                Platform.runLater(() -> addNewTableColumn(fieldName));
            }
            
            /**
             * Runs on the JavaFX thread after cpAddSoftField, and looks the new field up by the
             * same name it was created with.
             */
            private void addNewTableColumn(String fieldName) {
                final DbClass pinLabelDbClass = mDb.getDbClass(PinLabel.class);
                assert pinLabelDbClass != null;

                final DbFieldDef field = pinLabelDbClass.getField(fieldName);
                mTableEditorView.initAttributeCol(field);
            }
            
            /**
             * Each selected cell names its column; only columns whose title is a soft field of
             * PinLabel are collected, and the sets merge repeats, so selecting three cells in one
             * attribute column deletes that attribute once.
             */
            private EventHandler<javafx.event.ActionEvent> newDeleteAttributeAction() {
                return e -> {
                    final DbClass pinLabelDbClass = mDb.getDbClass(PinLabel.class);
                    if (pinLabelDbClass == null) return;
                    
                    final Set<EditorTableView.EditorTableColumn> cols = new HashSet<>();
                    final Set<String> fieldNames = new HashSet<>();
                    
                    // delete soft field attribute
                    mTableEditorView.getSelectedCells().forEach(cell -> {
                        EditorTableView.EditorTableColumn col = (EditorTableView.EditorTableColumn) cell.getTableColumn();
                        String fieldName = col.getTitle();
                        DbFieldDef field = pinLabelDbClass.getField(fieldName);
                        if ((field != null) && field.getIsSoft()) {
                            cols.add(col);
                            fieldNames.add(fieldName);
                        }
                    });
                    
                    // Fields are deleted on the Swing thread first, then their columns are removed
                    // on the JavaFX thread so the table never shows a column for a field that is
                    // gone.
                    SwingUtilities.invokeLater(() -> {
                        deleteSoftFields(fieldNames);
                        Platform.runLater(() -> {
                            cols.forEach(mTableEditorView::removeColumn);
                            mTableEditorView.refreshFocus();
                        });
                    });
                };
            }

            /**
             * Every removal runs inside one transaction named after the button, and the try block
             * closes it when all removals are done; an empty set opens and closes a transaction
             * with no commands.
             */
            private void deleteSoftFields(Set<String> fieldNames) {
                try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(EditPinLabelUI.this.getDb(), DELETE_ATTRIBUTE_STR)) {
                    fieldNames.forEach(this::cpRemoveSoftField);
                }
            }
            
            /**
             * Deletes by field name through PinLabel.deleteAttribute on the current database, one
             * command per name.
             */
            private void cpRemoveSoftField(String fName) {
                Cp.exec("com.velvevik.acl.db.std.PinLabel.deleteAttribute(curDb(), \"%s\")",
                        fName);
            }
            
            /**
             * After the import, any attribute field that has no column yet gets one, so attributes
             * brought in by the CSV file appear without reopening the dialog; existing columns are
             * left as they are.
             */
            private EventHandler<javafx.event.ActionEvent> newImportAction() {
                return e -> {
                    final AJFXFileChooser fileChooser = new AJFXFileChooser(IMPORT_PIN_LABEL_STR);
                    fileChooser.addChoosableFileFilter(AJFXFileChooser.CSV_FILE_FILTER);
                    File file = fileChooser.showOpenDialog(EditPinLabelUI.this);
                    if (file != null) {
                        SwingUtilities.invokeLater(() -> {
                            cpImportCsv(file.getPath());
                            Platform.runLater(() -> {
                                PinLabel.getAttirbutes(EditPinLabelUI.this.getDb()).forEach(field -> {
                                    if (mTableEditorView.getColumn(field) == null) {
                                        mTableEditorView.initAttributeCol(field);
                                    }                                    
                                });
                                mTableEditorView.refreshFocus();
                            });                            
                            
                        });
                    }
                };
            }
            
            /**
             * The _importCsv name is unset before use so no earlier value is picked up, and unset
             * again afterwards; the importer is built for the target device template, so a device
             * path must be set before importing.
             */
            private void cpImportCsv(String filePath) {
                Cp.exec("unset(\"_importCsv\")");
                Cp.exec("_importCsv = new com.velvevik.orbit.pin_label.PinLabelImport(%s)",
                        CpHelper.getObjCmdStr(getTargetDevT()));
                Cp.exec("_importCsv.importCsv(\"%s\")",
                        filePath);
                Cp.exec("unset(\"_importCsv\")");
            }
            
            /**
             * Export changes nothing, so no table refresh is queued after the command.
             */
            private EventHandler<javafx.event.ActionEvent> newExportAction() {
                return e -> {
                    final AJFXFileChooser fileChooser = new AJFXFileChooser(EXPORT_PIN_LABEL_STR);
                    fileChooser.addChoosableFileFilter(AJFXFileChooser.CSV_FILE_FILTER);
                    File file = fileChooser.showSaveDialog(EditPinLabelUI.this);
                    if (file != null) {
                        SwingUtilities.invokeLater(() -> cpExportCsv(file.getPath()));
                    }
                };
            }
            
            /**
             * Mirrors cpImportCsv with the _exportCsv name and the exporter class, using the
             * chosen save path.
             */
            private void cpExportCsv(String filePath) {
                Cp.exec("unset(\"_exportCsv\")");
                Cp.exec("_exportCsv = new com.velvevik.orbit.pin_label.PinLabelExport(%s)",
                        CpHelper.getObjCmdStr(getTargetDevT()));
                Cp.exec("_exportCsv.exportCsv(\"%s\")",
                        filePath);
                Cp.exec("unset(\"_exportCsv\")");
            }

            /**
             * Calls ShowMeTheWay.addPinLabel once per label, in selection order.
             */
            private void showMe(DevicePath path, List<PinLabel> pinLabels) {
                for (PinLabel pl : pinLabels) {
                    showMe(path, pl);
                }
            }
            
            private void showMe(DevicePath devPath, PinLabel pinLabel) {
                ShowMeTheWay.addPinLabel(devPath, pinLabel);
            }
            
            private void select(DevicePath path, List<PinLabel> pinLabels) {
                for (PinLabel pl : pinLabels) {
                    select(path, pl);
                }
            }

            /**
             * Adds the label under every full path that the device path expands to, skipping paths
             * where it is already selected, so pressing Select twice adds nothing the second time.
             */
            private void select(DevicePath devPath, PinLabel pinLabel) {
                Selection curSelection = Selection.getCurrentSelectionForDb(mDb);
                devPath.getAllFullPaths()
                       .filter(path -> !curSelection.contains(path, pinLabel))
                       .forEach(path -> curSelection.add(path, pinLabel));
            }

            private void addSeparator() {
                getChildren().add(Separators.newToolbarSeparator());
            }
        }
        
        /**
         * Table with one row per pin label of the target device; fixed columns show pin path, pin
         * and term, and one editable text column exists per attribute field, tracked in
         * mAttributeField2Column so columns can be found and removed by field.
         */
        private class PinLabelTableView extends EditorTableView<PinLabel> {
            private EditorTableColumn<DevicePath> mPinPathCol;
            private EditorTableColumn<PinTemplate> mPinCol;
            private Map<DbFieldDef, EditorTableColumn<String>> mAttributeField2Column;
            
            /**
             * Cell selection is enabled so the delete and clear actions can act on single columns,
             * and several cells may be selected at once.
             */
            public PinLabelTableView() {
                getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
                getSelectionModel().setCellSelectionEnabled(true);
                setEditable(true);
                setSortedComparator(PinLabel.CompareByPinPathAndPin);
            }
            
            @Override
            protected List<PinLabel> getItemList() {
                if (getTargetDevPath() == null) {
                    return Collections.emptyList();
                }
                return AUtil.arrayList(PinLabel.get(getTargetDevT()));
            }

            @Override
            protected void initHeader() {
                initRowNumCol();
            }

            /**
             * Only the Delete key is handled; other keys are ignored by this handler.
             */
            @Override
            protected void bindKeys() {
                setOnKeyPressed(e -> {
                    if (e.getCode() == KeyCode.DELETE) {
                        bindDeleteKey();
                    }
                });
            }

            /**
             * All selected cells are cleared inside one transaction named "Clear cells", and the
             * focus refresh is queued only after the transaction block closes.
             */
            private void bindDeleteKey() {
                SwingUtilities.invokeLater(() -> {
                    try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(EditPinLabelUI.this.getDb(), "Clear cells")) {
                        getSelectedCells().forEach(this::clearCell);                        
                    }
                    refreshFocusLater();
                });
            }
            
            @SuppressWarnings("unchecked")
            private void clearCell(TablePosition cell) {
                TableColumn col = cell.getTableColumn();
                assert (col instanceof EditorTableColumn);
                if ((col == mPinPathCol) || (col == mPinCol)) {
                    return;
                }
                final PinLabel pinLabel = (PinLabel) cell.getTableView().getItems().get(cell.getRow());                
                final EditorTableColumn<String> editCol = (EditorTableColumn<String>) col;
                Cp.exec("%s.setValue(\"%s\", null)",
                        CpHelper.getObjCmdStr(pinLabel),
                        editCol.getTitle());
            }
            
            /**
             * Removes the column from the table, then drops its map entry by looking the field up
             * through the column title.
             */
            protected void removeColumn(EditorTableColumn<String> tableColumn) {
                super.removeTableColumn(tableColumn);
                
                final DbClass dbClass = EditPinLabelUI.this.getDb().getDbClass(PinLabel.class);
                assert (dbClass != null);
                final DbFieldDef field = dbClass.getField(tableColumn.getTitle());
                mAttributeField2Column.remove(field);
            }
            
            protected EditorTableColumn<String> getColumn(DbFieldDef field) {
                // the map is created lazily with the first attribute column
                if (mAttributeField2Column == null) {
                    return null;
                }
                return mAttributeField2Column.get(field);
            }
            
            /**
             * Column order in the table follows these calls: row number, pin path, pin, term, then
             * one column per existing attribute.
             */
            private void initRowNumCol() {
                addNewRowNumCol();
                initPinPathCol();
                initPinCol();
                initTermCol();
                initAttributes();
            }
            
            /**
             * The column value comes from the label getter and its text from the converter, here
             * the path's toString; the column cannot be sorted.
             */
            private void initPinPathCol() {
                mPinPathCol = addNewEditorTableColumn("Pin Path",
                                                               p -> p.toString(),
                                                               PinLabel::getPinPath);
                mPinPathCol.setSortable(false);
                mPinPathCol.setCellValueFactory(mPinPathCol.newSimpleObjectFactory());
                mPinPathCol.setCellFactory(mPinPathCol.newValueTextCellFactory());
            }
            
            /**
             * Shows the pin template name of each label; like the other fixed columns it cannot be
             * sorted.
             */
            private void initPinCol() {
                mPinCol = addNewEditorTableColumn("Pin",
                                                           PinTemplate::getName,
                                                           PinLabel::getPin);
                mPinCol.setSortable(false);
                mPinCol.setCellValueFactory(mPinCol.newSimpleObjectFactory());
                mPinCol.setCellFactory(mPinCol.newValueTextCellFactory());
            }
            
            
            /**
             * Shows the name of the label's term through the same read-only pattern.
             */
            private void initTermCol() {
                final EditorTableColumn<Term> col = addNewEditorTableColumn("Term",
                                                                            Term::getName,
                                                                            PinLabel::getTerm);
                col.setSortable(false);
                col.setCellValueFactory(col.newSimpleObjectFactory());
                col.setCellFactory(col.newValueTextCellFactory());
            }
            
            /**
             * Builds a column for each attribute PinLabel.getAttirbutes reports for this database.
             */
            private void initAttributes() {
                PinLabel.getAttirbutes(EditPinLabelUI.this.getDb()).forEach(this::initAttributeCol);                
            }
            
            /**
             * The header shows the field's user name while values are read and written by the
             * field name; every value is read as a String.
             */
            protected void initAttributeCol(DbFieldDef field) {
                final String fieldName = field.getName();
                final EditorTableColumn<String> col = addNewEditorTableColumn(
                        field.getUserName(),
                        s -> s,
                        pinlabel -> (String) pinlabel.getValue(fieldName, String.class));
                col.setSortable(false);
                col.setCellValueFactory(col.newSimpleObjectFactory());
                col.setCellFactory(TextFieldTableCell.forTableColumn());
                // A commit writes the new text to every selected row, not only the edited one; the
                // list and value are captured on the JavaFX thread before the Swing task runs.
                col.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<PinLabel,String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<PinLabel, String> t) {
                        List<PinLabel> selectedItems = getSelectedItems();
                        String newName = t.getNewValue();
                        SwingUtilities.invokeLater(() -> {
                            selectedItems.forEach(i -> cpSetValue(i, newName));
                            refreshFocusLater();                            
                        });
                    }

                    // Skips writes that change nothing and stores empty text as null: old null
                    // with new "" is skipped, old "x" with new "" sets null, and old "x" with new
                    // "y" sets "y".
                    private void cpSetValue(PinLabel pinLabel, String newValue) {
                        assert (newValue != null);
                        String oldValue = (String) pinLabel.getValue(fieldName, String.class);
                        if (((oldValue != null) && oldValue.equals(newValue))
                                || ((oldValue == null) && newValue.isEmpty())) {
                            return;
                        }
                        if (newValue.isEmpty()) {
                            Cp.exec("%s.setValue(\"%s\", null)",
                                    CpHelper.getObjCmdStr(pinLabel),
                                    fieldName);
                        } else {
                            Cp.exec("%s.setValue(\"%s\", \"%s\")",
                                    CpHelper.getObjCmdStr(pinLabel),
                                    fieldName,
                                    newValue);                        
                        }
                    }
                });
                // The map is created with the first attribute column, which is why getColumn
                // returns null until then.
                if (mAttributeField2Column == null) {
                    mAttributeField2Column = new HashMap<>();
                }
                mAttributeField2Column.put(field, col);
            }
        }
        
        /**
         * May return null when the path box holds no device; callers check for that before using
         * it.
         */
        private DevicePath getTargetDevPath() {
            return mDevicePathTextBox.getDevicePath();
        }
        
        /**
         * Dereferences the path without a check, so callers need a non-null target device path.
         */
        private DeviceTemplate getTargetDevT() {
            return getTargetDevPath().getDeviceTemplate();
        }
    }
}
