/*
 * Builds a JavaFX editor, hosted in a Swing dialog, for the layers of one substrate at a time: a
 * substrate bar on top, a layer toolbar under it, and an editable layer table that fills the rest.
 * Each change the user makes becomes a command string that is passed to Cp.exec on the Swing
 * thread through SwingUtilities.invokeLater, and the view is refreshed afterwards on the JavaFX
 * thread through Platform.runLater or the table's refreshFocusLater. The inner widgets share the
 * panel's state: the toolbar and the table read the current substrate from the substrate box, and
 * the substrate box's refresh handler resets button states and reloads the table. Cell edits apply
 * to every selected cell in the edited column, and drag and drop on text cells reorders layers
 * inside one DbTransaction.
 */
package com.velvevik.orbit.ui.table_editor;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Layer.LayerType;
import com.velvevik.acl.db.std.LayerMaterialTable;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.jfxui.AJFXAlerts;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXFileChooser;
import com.velvevik.acl.jfxui.AJFXKeyCombination;
import com.velvevik.acl.jfxui.AJFXMenuButton;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.CloseHBox;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.jfxui.EditorTableView;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.jfxui.SubstrateChooser;
import com.velvevik.orbit.ui.CreateSubstrateUI;
import com.velvevik.orbit.ui.LefDefUI;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.converter.DefaultStringConverter;
import javafx.util.converter.NumberStringConverter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Dialog tied to one Db, holding the design unit used for thickness conversion and an optional
 * substrate to preselect. Instances are made only through createDialog, because the constructor is
 * private.
 */
public class EditLayerUI extends AJFXDesignDialog {

    private static final String ACTION_TITLE = "Layers Table";
    private static final String DIALOG_TITLE = "Layer Table Editor";

    /**
     * Defaults for layers made by cpCreateLayer: names start from this base and are made unique
     * within the substrate, the type is Signal, and the thickness is one user unit, converted
     * through mUnit before it is sent.
     */
    private static final String DEFAULT_LAYER_BASE_NAME = "LAYER";
    private static final Layer.LayerType DEFAULT_LAYER_TYPE = Layer.LayerType.Signal;
    private static final double DEFAULT_LAYER_THICKNESS = 1.0;

    /**
     * Row styles shown while layers are dragged. A green top border means the drop goes above the
     * hovered row. The bottom-border style goes on the last layer's row when the pointer is over
     * empty space, where a drop lands at order 0.
     */
    private static final String MOVE_LAYER_DRAG_ENTER_STYLE = "-fx-border-color: green transparent transparent transparent; -fx-border-width: 2px;";
    private static final String MOVE_LAYER_BOT_DRAG_ENTER_STYLE = "-fx-border-color: transparent transparent green transparent; -fx-border-width: 2px;";

    /**
     * @return action for this dialog
     */
    public static Action getAction() {
        // Same action, with no substrate preselected.
        return getAction(null);
    }

    /**
     * @param initSubstrate
     *            substrate desired to be shown after creation of dialog.
     * @return action for this dialog
     */
    public static Action getAction(Substrate initSubstrate) {
        // Each time the action fires it opens a new dialog on the main window for the current Db.
        // isEnabled is checked again on every query, so the action is off while no design is open.
        return new AbstractAction(ACTION_TITLE, OrbitIcons.TABLE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                createDialog(OrbitIO.getMainWindow(), OrbitIO.getCurDb(), initSubstrate);
            }

            @Override
            public boolean isEnabled() {
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    /**
     * Opens the dialog without a preselected substrate.
     */
    public static EditLayerUI createDialog(Window owner, Db db) {
        return createDialog(owner, db, null);
    }

    /**
     * Logs an error and returns null when db is null. Otherwise it runs substrate validation
     * through Cp before the dialog reads any substrate, then builds the dialog and shows it.
     */
    public static EditLayerUI createDialog(Window owner, Db db, Substrate initSubstrate) {
        if (db == null) {
            ALog.logError("No design is open.");
            return null;
        }
        Cp.exec("Substrate.validateAllSubstrates(curDb())");

        EditLayerUI dlg = new EditLayerUI(owner, db, initSubstrate);
        dlg.setVisible(true);
        return dlg;
    }

    /**
     * Design unit of the Db, read once at construction. Thickness is shown through toUser and
     * written back through fromUser as a long.
     */
    private Unit mUnit;
    /**
     * Substrate to select first in the chooser; may be null.
     */
    private Substrate mInitSubstrate;

    private EditLayerUI(Window owner, Db db, Substrate initSubstrate) {
        super(db, owner, DIALOG_TITLE);
        mUnit = Design.getUnit(db);
        mInitSubstrate = initSubstrate;
        init();
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        // Supplies the panel that holds the whole editor scene.
        return new EditLayerPanel();
    }

    // ============== EditLayerPanel ==============
    private class EditLayerPanel extends AJFXPanel {

        /**
         * Preferred panel size in pixels, width then height, applied in the constructor.
         */
        private static final int PANEL_WIDTH = 600;
        private static final int PANEL_HEIGHT = 530;

        private SubstrateBox mSubstrateBox;
        private Toolbar mToolbar;
        private LayerTableView mLayerTableView;

        public EditLayerPanel() {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        @Override
        protected Parent initSceneGraph() {
            // Runs before any widget exists. When the Db has no substrate, it shows an info alert
            // and schedules the create-substrate dialog. That dialog's close handler runs later,
            // after the fields below have been assigned, and reloads them.
            checkSubstrateExist();

            // Vertical stack with 5 px spacing: substrate bar, toolbar, table, then close buttons.
            // Only the table grows with the window.
            VBox pane = new VBox(5.0);

            // The SubstrateBox must be built first, because the Toolbar constructor already calls
            // getSelectedSubstrate, which reads mSubstrateBox.
            mSubstrateBox = new SubstrateBox();
            VBox.setVgrow(mSubstrateBox, Priority.NEVER);
            pane.getChildren().add(mSubstrateBox);

            mToolbar = new Toolbar();
            VBox.setVgrow(mToolbar, Priority.NEVER);
            pane.getChildren().add(mToolbar);

            mLayerTableView = new LayerTableView();
            VBox.setVgrow(mLayerTableView, Priority.ALWAYS);
            pane.getChildren().add(mLayerTableView);

            HBox closeHBox = new CloseHBox(EditLayerUI.this);
            pane.getChildren().add(closeHBox);

            // Both the refresh button and a new chooser selection run this handler. Button states
            // follow whether a substrate is selected, and then the table reloads the selected
            // substrate's layers.
            mSubstrateBox.setRefreshAction(e -> {
                mSubstrateBox.refreshBtnDisable();
                mToolbar.refreshBtnDisable();
                mLayerTableView.reloadItems();
            });
            // The table's column filter button goes into the toolbar's right-aligned box.
            mToolbar.addInLeftBar(mLayerTableView.getTableFilterButton());

            return pane;
        }

        /**
         * Null when nothing is selected. Button states and the table's item list both depend on
         * this value.
         */
        private Substrate getSelectedSubstrate() {
            return mSubstrateBox.getSelectedSubstrate();
        }

        private void checkSubstrateExist() {
            // Only the presence of a first substrate is tested.
            if (!Substrate.getSubstrates(EditLayerUI.this.mDb).hasNext()) {
                showInfoDlg();
                showCreateSubstrateUI();
            }
        }

        private void showInfoDlg() {
            Alert alert = new Alert(AlertType.INFORMATION);
            alert.setTitle(DIALOG_TITLE);
            alert.setHeaderText("No substrate in current design");
            alert.setContentText("Create a new substrate");
            // Blocks until the alert is dismissed, so the create dialog opens only after it.
            alert.showAndWait();
        }

        private void showCreateSubstrateUI() {
            // The create dialog is a Swing DbDialog, so it is opened on the Swing thread. When it
            // closes, the chooser, the toolbar state and the table are refreshed on the JavaFX
            // thread so that a newly created substrate appears.
            SwingUtilities.invokeLater(() -> {
                DbDialog dlg = CreateSubstrateUI.showMe(EditLayerUI.this.getDb(), EditLayerUI.this);
                dlg.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        Platform.runLater(() -> {
                            mSubstrateBox.reload();
                            mToolbar.refreshBtnDisable();
                            mLayerTableView.reloadItems();
                        });
                    }
                });
            });
        }

        /**
         * Icon button with a transparent border, used for most buttons in the substrate bar and
         * the toolbar.
         */
        private AJFXButton newIconBtn(Image image, String title) {
            AJFXButton btn = new AJFXButton(image, title);
            btn.transparentBorder();
            return btn;
        }

        /**
         * Menu-button form of newIconBtn, with the same transparent border.
         */
        private AJFXMenuButton newIconMenuBtn(Image image, String title) {
            AJFXMenuButton btn = new AJFXMenuButton(image, title);
            btn.transparentBorder();
            return btn;
        }

        /**
         * Vertical separator capped at 20 px, so it stays short inside the substrate bar.
         */
        private Separator newSeparator() {
            Separator separator = new Separator();
            separator.setOrientation(Orientation.VERTICAL);
            separator.setMaxHeight(20.0);
            return separator;
        }

        // ============== SubstrateBox ==============
        private class SubstrateBox extends HBox {

            /**
             * Refresh button; its handler is attached later through setRefreshAction.
             */
            private AJFXButton mRefreshBtn = new AJFXButton(OrbitJFXImages.REFRESH, "Refresh");
            /**
             * Chooser over the Db's substrates, starting on mInitSubstrate when one was given.
             */
            private SubstrateChooser mSubstrateChooser;
            /**
             * Kept as fields so refreshBtnDisable can enable and disable them as the selection
             * changes.
             */
            private AJFXButton mDeleteSubstrateBtn;
            private AJFXButton mExportCsvBtn;

            public SubstrateBox() {
                mRefreshBtn.transparentBorder();
                getChildren().add(mRefreshBtn);

                // mInitSubstrate is read here, which is why the dialog constructor assigns it
                // before init().
                mSubstrateChooser = new SubstrateChooser(EditLayerUI.this.getDb(), mInitSubstrate);
                HBox.setHgrow(mSubstrateChooser, Priority.ALWAYS);
                getChildren().add(mSubstrateChooser);

                HBox substrateToolbar = new HBox();
                substrateToolbar.setAlignment(Pos.CENTER);
                substrateToolbar.getChildren().add(newAddSubstrateBtn());
                mDeleteSubstrateBtn = newDeleteSubstrateBtn();
                substrateToolbar.getChildren().add(mDeleteSubstrateBtn);
                getChildren().add(substrateToolbar);

                getChildren().add(newSeparator());

                HBox csvToolbar = new HBox();
                csvToolbar.setAlignment(Pos.CENTER);
                csvToolbar.getChildren().add(newImportLayersBtn());
                mExportCsvBtn = newExportCsvBtn();
                csvToolbar.getChildren().add(mExportCsvBtn);
                getChildren().add(csvToolbar);

                setAlignment(Pos.CENTER);

                // Starts with delete and export disabled if the chooser has nothing selected.
                refreshBtnDisable();
            }

            public Substrate getSelectedSubstrate() {
                return mSubstrateChooser.getSelectedSubstrate();
            }

            /**
             * Rereads the substrates into the chooser; used after a substrate is created or a CSV
             * is imported.
             */
            public void reload() {
                mSubstrateChooser.refreshSubstrates();
            }

            /**
             * Delete and export need a selected substrate. Create and import stay enabled.
             */
            private void refreshBtnDisable() {
                boolean isDisable = getSelectedSubstrate() == null;
                mDeleteSubstrateBtn.setDisable(isDisable);
                mExportCsvBtn.setDisable(isDisable);
            }

            public void setRefreshAction(EventHandler<javafx.event.ActionEvent> eventHandler) {
                mRefreshBtn.setOnAction(eventHandler);
                mSubstrateChooser.setOnAction(eventHandler);
            }

            private AJFXMenuButton newImportLayersBtn() {
                // Menu with two import sources: a LEF file through LefDefUI, and a layer CSV file.
                AJFXMenuButton btn = newIconMenuBtn(OrbitJFXImages.IMPORT, "Import Layers");
                btn.getItems().add(newImportLayerFromLEFMenuItem());
                btn.getItems().add(newImportLayerCSVMenuItem());
                return btn;
            }

            private MenuItem newImportLayerFromLEFMenuItem() {
                MenuItem menuItem = new MenuItem("From LEF");
                // The LEF dialog receives the substrate selected at click time, which may be null.
                menuItem.setOnAction(e -> LefDefUI.showDialog(OrbitIO.getMainWindow(), getSelectedSubstrate()));
                return menuItem;
            }

            private MenuItem newImportLayerCSVMenuItem() {
                MenuItem menuItem = new MenuItem("From Layer CSV");
                menuItem.setOnAction(e -> {
                    AJFXFileChooser fileChooser = new AJFXFileChooser("Import Layer CSV");
                    fileChooser.addChoosableFileFilter(AJFXFileChooser.CSV_FILE_FILTER);
                    // A null file means the user cancelled, so nothing is imported.
                    File file = fileChooser.showOpenDialog(EditLayerUI.this);
                    if (file != null) {
                        importLayerCSV(file);
                    }
                });
                return menuItem;
            }

            /**
             * The import runs on the Swing thread. Afterwards, on the JavaFX thread, the chooser
             * is reloaded, the button state is recomputed, and the table is reloaded, redrawn and
             * focused, so the view shows whatever the import changed.
             */
            private void importLayerCSV(File file) {
                SwingUtilities.invokeLater(() -> {
                    cpImportLayerCsv(file.getPath());
                    Platform.runLater(() -> {
                        reload();
                        refreshBtnDisable();
                        mLayerTableView.reloadItems();
                        mLayerTableView.refresh();
                        mLayerTableView.requestFocus();
                    });
                });
            }

            /**
             * Imports into curDb(). The path is wrapped by Cp.getFileAsArgument before it is
             * placed in the command.
             */
            private void cpImportLayerCsv(String filePath) {
                Cp.exec("com.pribefen.orbit.pi.csvio.LayerCsvImport.importCsv(curDb(), %s)",
                        Cp.getFileAsArgument(filePath));
            }

            /**
             * Disabled while no substrate is selected. A cancelled save dialog does nothing;
             * otherwise the chosen path goes to cpExportLayerCsv on the Swing thread.
             */
            private AJFXButton newExportCsvBtn() {
                String title = "Export Layer CSV";
                AJFXButton btn = newIconBtn(OrbitJFXImages.EXPORT, title);
                btn.setOnAction(e -> {
                    AJFXFileChooser fileChooser = new AJFXFileChooser(title);
                    fileChooser.addChoosableFileFilter(AJFXFileChooser.CSV_FILE_FILTER);
                    File file = fileChooser.showSaveDialog(EditLayerUI.this);
                    if (file != null) {
                        SwingUtilities.invokeLater(() -> cpExportLayerCsv(file.getPath()));
                    }
                });

                return btn;
            }

            /**
             * Builds the exporter in the command variable _exportCsv, which is unset both before
             * and after use. The GDS flag is taken from whether the GDS column group is visible,
             * so hiding those columns also leaves GDS data out of the exported file.
             */
            private void cpExportLayerCsv(String filePath) {
                Cp.exec("unset(\"_exportCsv\")");
                Cp.exec("_exportCsv = new com.pribefen.orbit.pi.csvio.LayerCsvExport(curDb(), %s)",
                        Cp.getFileAsArgument(filePath));
                Cp.exec("_exportCsv.setIsExportGDSData(%b)", mLayerTableView.mGdsCol.isVisible());
                Cp.exec("_exportCsv.execute()");
                Cp.exec("unset(\"_exportCsv\")");
            }

            /**
             * Opens the same create-substrate dialog as the startup check, including its reload
             * when the dialog closes.
             */
            private AJFXButton newAddSubstrateBtn() {
                String title = "Create new substrate";
                AJFXButton btn = newIconBtn(OrbitJFXImages.ADD_ROWS, title);
                btn.setOnAction(e -> showCreateSubstrateUI());
                return btn;
            }

            /**
             * Asks for confirmation first. Only an OK answer deletes; closing the alert any other
             * way keeps the substrate.
             */
            private AJFXButton newDeleteSubstrateBtn() {
                String title = "Delete substrate";
                AJFXButton btn = newIconBtn(OrbitJFXImages.DELETE_ROWS, title);
                btn.setOnAction(e -> {
                    // Read before the alert, so the substrate deleted is the one that was selected
                    // when the button was pressed.
                    Substrate selectedSubstrate = getSelectedSubstrate();
                    String headerTxt = "OrbitIO will permanently delete this substrate";
                    String contactTxt = "Do you want to continue?";
                    Optional<ButtonType> result = AJFXAlerts.showConfirmationAlert(EditLayerUI.this, DIALOG_TITLE,
                            headerTxt, contactTxt);
                    if (result.isPresent() && result.get() == ButtonType.OK) {
                        deleteSubstrate(selectedSubstrate);
                    }
                });
                return btn;
            }

            /**
             * Sends the delete command on the Swing thread. The substrate counts as removed only
             * if getDb() then returns null; only in that case is it dropped from the chooser and
             * the table reloaded. Otherwise the view stays as it was.
             */
            protected void deleteSubstrate(Substrate substrate) {
                assert substrate != null;
                SwingUtilities.invokeLater(() -> {
                    Cp.exec("%s.deleteFromDb()", CpHelper.getObjCmdStr(substrate));
                    if (substrate.getDb() == null) {
                        Platform.runLater(() -> {
                            mSubstrateChooser.removeSubstrate(substrate);
                            mLayerTableView.reloadItems();
                        });
                    }
                });
            }

        }

        // ============== Toolbar ==============
        private class Toolbar extends HBox {

            /**
             * Fields so that refreshBtnDisable can switch all three layer buttons together.
             */
            private AJFXButton mInsertLayerAboveBtn;
            private AJFXButton mInsertLayerBelowBtn;
            private AJFXButton mDeleteLayerBtn;
            /**
             * Right-aligned box that grows to fill the rest of the toolbar row; it is filled
             * through addInLeftBar.
             */
            private HBox mLeftBar;

            private Toolbar() {
                HBox layerToolbar = new HBox();
                mInsertLayerAboveBtn = newInsertLayerAboveBtn();
                layerToolbar.getChildren().add(mInsertLayerAboveBtn);
                mInsertLayerBelowBtn = newInsertLayerBelowBtn();
                layerToolbar.getChildren().add(mInsertLayerBelowBtn);
                mDeleteLayerBtn = newDeleteLayerBtn();
                layerToolbar.getChildren().add(mDeleteLayerBtn);
                getChildren().add(layerToolbar);

                mLeftBar = new HBox();
                mLeftBar.setAlignment(Pos.CENTER_RIGHT);
                HBox.setHgrow(mLeftBar, Priority.ALWAYS);
                getChildren().add(mLeftBar);

                // Starts disabled when no substrate is selected. This reads mSubstrateBox, which
                // therefore has to exist before the toolbar is built.
                refreshBtnDisable();
            }

            private void refreshBtnDisable() {
                boolean isDisable = getSelectedSubstrate() == null;
                mInsertLayerAboveBtn.setDisable(isDisable);
                mInsertLayerBelowBtn.setDisable(isDisable);
                mDeleteLayerBtn.setDisable(isDisable);
            }

            private void addInLeftBar(Node node) {
                mLeftBar.getChildren().add(node);
            }

            private AJFXButton newInsertLayerAboveBtn() {
                AJFXButton btn = newIconBtn(OrbitJFXImages.INSERT_ROW_ABOVE, "Insert layer above");
                // Inserts one order above the selected layer, or at order layerCount, the top,
                // when nothing is selected. The new row is selected at layerCount - order, which
                // matches rows running from the highest order at row 0. Example: with 5 layers and
                // the order-2 layer selected, the new layer gets order 3 and ends at row 6 - 1 - 3
                // = 2.
                btn.setOnAction(e -> {
                    SwingUtilities.invokeLater(() -> {
                        Layer selectedLayer = getSelectedLayer();
                        int layerCount = getSelectedSubstrate().getLayerCount();
                        int order = selectedLayer == null ? layerCount : selectedLayer.getOrder() + 1;
                        cpCreateLayer(order);
                        Platform.runLater(() -> {
                            mLayerTableView.reloadItems();
                            mLayerTableView.requestFocus();
                            mLayerTableView.clearSelection();
                            mLayerTableView.select(Math.abs(layerCount - order));
                        });
                    });
                });

                return btn;
            }

            private AJFXButton newInsertLayerBelowBtn() {
                AJFXButton btn = newIconBtn(OrbitJFXImages.INSERT_ROW_BELOW, "Insert layer below");
                // Inserts at the selected layer's own order, or at order 0, the bottom, when
                // nothing is selected. Example: with 5 layers and the order-2 layer selected, the
                // new layer is created with order 2, and the row selected is 5 - 2 = 3, the row of
                // order 2 among 6 rows. With no selection it is row 5, the last.
                btn.setOnAction(e -> {
                    SwingUtilities.invokeLater(() -> {
                        Layer selectedLayer = getSelectedLayer();
                        int layerCount = getSelectedSubstrate().getLayerCount();
                        int order = selectedLayer == null ? 0 : selectedLayer.getOrder();
                        cpCreateLayer(order);
                        Platform.runLater(() -> {
                            mLayerTableView.reloadItems();
                            mLayerTableView.requestFocus();
                            mLayerTableView.clearSelection();
                            mLayerTableView.select(Math.abs(layerCount - order));
                        });
                    });
                });

                return btn;
            }

            /**
             * The substrate is named in the command by its name. The thickness is sent as a long
             * literal produced by mUnit.fromUser from DEFAULT_LAYER_THICKNESS, and the type as the
             * enum's name.
             */
            private void cpCreateLayer(int order) {
                String substrateName = getSelectedSubstrate().getName();
                String layerName = Layer.getUniqueName(getSelectedSubstrate(), DEFAULT_LAYER_BASE_NAME);
                long thickness = mUnit.fromUser(DEFAULT_LAYER_THICKNESS);

                Cp.exec("Layer.create(curDb(), \"%s\", \"%s\", \"%s\", %dL, %d)", substrateName, layerName,
                        DEFAULT_LAYER_TYPE, thickness, order);
            }

            private AJFXButton newDeleteLayerBtn() {
                AJFXButton btn = newIconBtn(OrbitJFXImages.DELETE_ROW, "Delete layer");

                btn.setOnAction(e -> {
                    deleteLayers();
                });

                return btn;
            }

            /**
             * Deletes every selected layer, then asks the substrate to validate its layer order,
             * all inside one DbTransaction named "Delete layers" that try-with-resources closes
             * even if a command throws. Afterwards the selection goes back to the index that was
             * selected before, which now holds the row that moved into that place.
             */
            private void deleteLayers() {
                SwingUtilities.invokeLater(() -> {
                    try (DbTransaction dbT = DbHistory.newDbTransaction(EditLayerUI.this.getDb(), "Delete layers")) {
                        getSelectedLayers().forEach(this::cpDeletelayer);
                        cpValidLayerOrder();
                    }
                    Platform.runLater(() -> {
                        int index = getSelectedIndex();
                        mLayerTableView.reloadItems();
                        mLayerTableView.requestFocus();
                        mLayerTableView.clearSelection();
                        mLayerTableView.select(index);
                    });
                });
            }

            /**
             * Order validation runs after the removals, while the transaction is still open.
             */
            private void cpValidLayerOrder() {
                Cp.exec("%s.validateLayerOrder()", CpHelper.getObjCmdStr(getSelectedSubstrate()));
            }

            private void cpDeletelayer(Layer layer) {
                Cp.exec("%s.deleteFromDb()", CpHelper.getObjCmdStr(layer));
            }

            private int getSelectedIndex() {
                return mLayerTableView.getSelectedIndex();
            }

            /**
             * Whole-row selection taken from the table, unlike the per-column getSelectedLayers
             * that the cell edit handlers use.
             */
            private List<Layer> getSelectedLayers() {
                return mLayerTableView.getSelectedItems();
            }

            private Layer getSelectedLayer() {
                return mLayerTableView.getSelectedItem();
            }
        }

        // ============== LayerTableView ==============
        private class LayerTableView extends EditorTableView<Layer> {

            /**
             * Group header for the GDS columns. Its visibility also decides whether the CSV export
             * includes GDS data.
             */
            private TableColumn<Layer, String> mGdsCol;
            /**
             * Child columns kept as fields so clearCell can tell which GDS value a selected cell
             * holds.
             */
            private TableColumn<Layer, String> mLayerNumCol;
            private TableColumn<Layer, String> mLayerTypeCol;
            private TableColumn<Layer, String> mTextNumCol;
            private TableColumn<Layer, String> mTextTypeCol;
            private TableColumn<Layer, String> mTextUseCol;
            /**
             * Group header for the material columns, hidden at start.
             */
            private TableColumn<Layer, String> mMaterialGroupCol;
            /**
             * Layers being dragged. The list is replaced with a copy of the selection when a drag
             * starts, and cleared once the moved layers have been reselected after the drop.
             */
            private List<Layer> mSnapshotLayers = new LinkedList<>();
            /**
             * Row showing the last layer, set by the row factory that markLastRow installs. The
             * drag handlers use it to mark a drop into the empty space under the rows.
             */
            private TableRow<Layer> mLastRow;

            public LayerTableView() {
                // Multiple cell selection lets one edit reach several layers, because the commit
                // handlers act on every selected cell in the edited column.
                getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
                getSelectionModel().setCellSelectionEnabled(true);
                setEditable(true);

                // Rows follow Layer.TopFirstSort. The index arithmetic in the insert, drop and
                // reselect code treats row 0 as the highest order.
                setSortedComparator(Layer.TopFirstSort);
            }

            public void setGDSColVisible(boolean b) {
                mGdsCol.setVisible(b);
            }

            public void setMaterialColVisible(boolean b) {
                mMaterialGroupCol.setVisible(b);
            }

            @Override
            public void reloadItems() {
                // Reinstalls the row factory after every reload, so mLastRow follows the row of
                // the current last layer.
                super.reloadItems();
                markLastRow();
            }

            @Override
            protected List<Layer> getItemList() {
                // Returns an empty list when no substrate is selected, so the table shows no rows.
                // Otherwise the substrate's layers are copied into a new ArrayList.
                Substrate selectedSubstrate = getSelectedSubstrate();
                if (selectedSubstrate == null) {
                    return Collections.emptyList();
                }
                return AUtil.arrayList(selectedSubstrate.getLayers());
            }

            @Override
            protected void initHeader() {
                // Column order: order, name, type and thickness, then the material and GDS groups,
                // both of which start hidden.
                initOrderCol();
                initNameCol();
                initTypeCol();
                initThicknessCol();
                initMaterialGroupCol();
                initGDSCol();
            }

            // ============== Order Column ==============
            protected void initOrderCol() {
                // The row-number column shows each layer's getOrder value as text.
                addNewRowNumCol(item -> Integer.toString(item.getOrder()));
            }

            // ============== Name Column ==============
            protected void initNameCol() {
                // The cell text is the layer name itself. The cells are text fields that also
                // carry the drag handlers used for reordering.
                EditorTableColumn<String> col = addNewEditorTableColumn("Name", name -> name, Layer::getName);
                // Column bindings
                col.setCellValueFactory(col.newReadOnlyStringFactory());
                col.setCellFactory(c -> getNameColCellFactory());
                col.setOnEditCommit(new EventHandler<CellEditEvent<Layer, String>>() {

                    @Override
                    public void handle(CellEditEvent<Layer, String> t) {
                        // Acts only on the layer in the edited cell's row. A name not used in the
                        // substrate is sent as setName. A name held by another layer shows an
                        // alert, and refresh() puts the old text back. Committing the layer's own
                        // unchanged name does nothing.
                        Layer layer = t.getTableView().getItems().get(t.getTablePosition().getRow());
                        String newName = t.getNewValue();
                        if (getSelectedSubstrate().getLayer(newName) == null) {
                            SwingUtilities.invokeLater(() -> cpSetLayerName(layer, newName));
                        } else if (!layer.getName().equals(newName)) {
                            showSetNameAlert(newName);
                            t.getTableView().refresh();
                        }
                        t.getTableView().requestFocus();
                    }

                    private void showSetNameAlert(String newName) {
                        String headerTxt = String.format("Invalid layer name '%s'", newName);
                        String contactTxt = String.format("'%s' layer already exist", newName);
                        AJFXAlerts.showErrorAlert(EditLayerUI.this, DIALOG_TITLE, headerTxt, contactTxt);
                    }

                    private void cpSetLayerName(Layer layer, String newName) {
                        Cp.exec("%s.setName(\"%s\")", CpHelper.getObjCmdStr(layer), newName);
                    }
                });
            }

            private TableCell<Layer, String> getNameColCellFactory() {
                // The same cell type backs the name column and the three read-only material value
                // columns, so a drag can start in any of them.
                TableCell<Layer, String> cell = new TextFieldTableCell(new DefaultStringConverter());
                cell.setOnDragDetected(getDragDetectedHandler(cell));
                cell.setOnDragEntered(getDragEnteredHandler(cell));
                cell.setOnDragExited(getDragExitedHandler(cell));
                cell.setOnDragOver(getDragOverHandler());
                cell.setOnDragDropped(getDragDroppedHandler(cell));
                return cell;
            }

            /**
             * A drag that starts on a filled cell snapshots the current selection as the layers to
             * move. The dragboard carries only a marker string, which is what the drag-over
             * handler checks for. Dragging an empty cell starts nothing, and the mouse event is
             * consumed in both cases.
             */
            private EventHandler<MouseEvent> getDragDetectedHandler(final TableCell<Layer, String> cell) {
                return event -> {
                    // Active when user drag a non-empty cell origin.
                    if (!cell.isEmpty()) {
                        mSnapshotLayers.clear();
                        mSnapshotLayers = AUtil.arrayList(getSelectedItems());
                        // Initiate drag-and-drop
                        Dragboard db = startDragAndDrop(TransferMode.COPY);
                        // Put string on dragboard
                        ClipboardContent content = new ClipboardContent();
                        content.putString("MoveLayer");
                        db.setContent(content);
                    }
                    event.consume();
                };
            }

            /**
             * Over an empty cell, the bottom border goes on the last layer's row, standing for a
             * drop at order 0. Over a filled cell, that cell's own row gets the top border.
             */
            private EventHandler<DragEvent> getDragEnteredHandler(final TableCell<Layer, String> cell) {
                return event -> {
                    if (cell.isEmpty()) {
                        mLastRow.setStyle(MOVE_LAYER_BOT_DRAG_ENTER_STYLE);
                    } else {
                        cell.getTableRow().setStyle(MOVE_LAYER_DRAG_ENTER_STYLE);
                    }
                };
            }

            /**
             * Restores the row by giving it the table's own style string.
             */
            private EventHandler<DragEvent> getDragExitedHandler(final TableCell<Layer, String> cell) {
                return event -> {
                    if (cell.isEmpty()) {
                        mLastRow.setStyle(getStyle());
                    } else {
                        cell.getTableRow().setStyle(getStyle());
                    }
                };
            }

            /**
             * Accepts any drag whose dragboard holds a string, which allows the drop handler to
             * run.
             */
            private EventHandler<DragEvent> getDragOverHandler() {
                return event -> {
                    Dragboard db = event.getDragboard();
                    if (db.hasString()) {
                        event.acceptTransferModes(TransferMode.COPY);
                    }
                    event.consume();
                };
            }

            /**
             * The target order comes from the drop row. Past the end of the items it is 0, the
             * bottom; otherwise it is one above that row's layer. Example: with rows of order 3,
             * 2, 1, 0, a drop on row 1 gives toOrder 3. After the reload, each moved layer is
             * selected at |size - order - 1|, where size is taken from the list read before the
             * move; order 3 in 4 rows gives row 0.
             */
            private EventHandler<DragEvent> getDragDroppedHandler(final TableCell<Layer, String> cell) {
                return event -> {
                    // Sort layer form top to bottom
                    Collections.sort(mSnapshotLayers, Layer.TopFirstSort);
                    List<Layer> layers = getItems();
                    int index = cell.getTableRow().getIndex();
                    int toOrder = index >= layers.size() ? 0 : layers.get(index).getOrder() + 1;
                    SwingUtilities.invokeLater(() -> {
                        moveLayers(toOrder);
                        Platform.runLater(() -> {
                            mLayerTableView.reloadItems();
                            mLayerTableView.clearSelection();
                            mSnapshotLayers.forEach(layer -> {
                                int layerIndex = Math.abs(layers.size() - layer.getOrder() - 1);
                                mLayerTableView.select(layerIndex);
                            });
                            mSnapshotLayers.clear();
                        });
                    });
                    // The drop is reported complete at once, before the move command has run on
                    // the Swing thread.
                    event.setDropCompleted(true);
                    event.consume();
                };
            }

            /**
             * Each snapshot layer, taken top-first, is passed the same toOrder. All insertAtOrder
             * calls and the final order validation share one DbTransaction named "Move Layers".
             */
            private void moveLayers(int toOrder) {
                // Pull the input layers to `toOrder` one by one.
                try (DbTransaction dbT = DbHistory.newDbTransaction(EditLayerUI.this.getDb(), "Move Layers")) {
                    mSnapshotLayers.forEach(layer -> Cp.exec("%s.insertAtOrder(%d)",
                            CpHelper.getObjCmdStr(layer), toOrder));
                    Cp.exec("%s.validateLayerOrder()", CpHelper.getObjCmdStr(getSelectedSubstrate()));
                }
            }

            // ============== Type Column ==============
            protected void initTypeCol() {
                // Shows the enum constant name and cannot be sorted. Editing uses a combo box
                // listing every LayerType value.
                EditorTableColumn<LayerType> col = addNewEditorTableColumn("Type",
                        Enum::name, Layer::getType);
                col.setSortable(false);

                // Column bindings
                col.setCellValueFactory(col.newSimpleObjectFactory());
                ObservableList<LayerType> layerTypes = FXCollections.observableArrayList(LayerType.values());
                col.setCellFactory(ComboBoxTableCell.forTableColumn(layerTypes));
                col.setOnEditCommit(new EventHandler<CellEditEvent<Layer, LayerType>>() {

                    @Override
                    public void handle(CellEditEvent<Layer, LayerType> t) {
                        // The layers selected in this column are collected on the JavaFX thread
                        // before the commands run, so every one of them receives the new type.
                        List<Layer> selectedLayers = getSelectedLayers(col);
                        LayerType newType = t.getNewValue();
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpSetLayerType(layer, newType));
                            refreshFocusLater();
                        });
                    }

                    // The enum goes into the command as Class.getName() of LayerType followed by
                    // the constant's name.
                    private void cpSetLayerType(Layer layer, LayerType newValue) {
                        Cp.exec("%s.setType(%s.%s)", CpHelper.getObjCmdStr(layer), LayerType.class.getName(),
                                newValue);
                    }
                });
            }

            // ============== Thickness Column ==============
            protected void initThicknessCol() {
                // Shows the layer height converted to user units by mUnit. Edits are parsed with
                // NumberStringConverter, whose format follows the default locale.
                EditorTableColumn<Number> col = addNewEditorTableColumn("Thickness",
                        (number) -> number.toString(), (l) -> mUnit.toUser(l.getHeight()));
                col.setSortable(false);

                // Column bindings
                col.setCellValueFactory(col.newSimpleDoubleFactory());
                col.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
                col.setOnEditCommit(new EventHandler<CellEditEvent<Layer, Number>>() {

                    @Override
                    public void handle(CellEditEvent<Layer, Number> t) {
                        // A null value or a negative number is rejected with an alert and the cell
                        // is refreshed; zero is accepted. Otherwise the value is converted once
                        // with mUnit.fromUser, and that same long is set as the height of every
                        // layer selected in this column.
                        Number newNumber = t.getNewValue();
                        if (newNumber == null || newNumber.doubleValue() < 0) {
                            showSetThicknessAlert(newNumber);
                            refreshFocus();
                        } else {
                            List<Layer> selectedLayers = getSelectedLayers(col);
                            double newValue = newNumber.doubleValue();
                            long orbitValue = mUnit.fromUser(newValue);
                            SwingUtilities.invokeLater(() -> {
                                selectedLayers.forEach(layer -> cpSetLayerThickness(layer, orbitValue));
                                refreshFocusLater();
                            });
                        }
                    }

                    // The header shows the rejected number, or nothing after it when the value was
                    // null.
                    private void showSetThicknessAlert(Number newNumber) {
                        String headerTxt = String.format("Invalid layer thickness %s",
                                newNumber == null ? "" : newNumber.toString());
                        String contactTxt = "Thickness of layer should be equal or larger than 0.";
                        AJFXAlerts.showErrorAlert(EditLayerUI.this, DIALOG_TITLE, headerTxt, contactTxt);
                    }

                    private void cpSetLayerThickness(Layer layer, long orbitValue) {
                        Cp.exec("%s.setHeight(%dL)", CpHelper.getObjCmdStr(layer), orbitValue);
                    }
                });
            }

            // ============== Material Group ==============
            private void initMaterialGroupCol() {
                // Builds the four material columns under one header, adds the group to the table
                // hidden, and registers it with the filter button so the user can show it.
                String materialGroupColName = "Layer Material";

                // Create group column
                mMaterialGroupCol = new TableColumn<>(materialGroupColName);

                // Add material column to group
                TableColumn<Layer, String> materialCol = initMaterialCol();
                mMaterialGroupCol.getColumns().add(materialCol);

                // Add conductivity column to group
                TableColumn<Layer, String> conductivityCol = initConductivityCol();
                mMaterialGroupCol.getColumns().add(conductivityCol);

                // Add dielectric constant column to group;
                TableColumn<Layer, String> dielConstCol = initDielConstCol();
                mMaterialGroupCol.getColumns().add(dielConstCol);

                // Add loss tangent column to group
                TableColumn<Layer, String> lossTangentCol = initLossTangentCol();
                mMaterialGroupCol.getColumns().add(lossTangentCol);

                // Add LayerMaterial group to table
                getColumns().add(mMaterialGroupCol);

                // Hide group column by default
                setMaterialColVisible(false);

                // Add group column to filter
                getTableFilterButton().addFilterCheckBox(materialGroupColName, mMaterialGroupCol);
            }

            private TableColumn<Layer, String> initMaterialCol() {
                TableColumn<Layer, String> col = new TableColumn<>("Material");
                col.setSortable(false);
                // The material text comes straight from the layer. The combo box offers every
                // material from LayerMaterialTable, read once when the column is built.
                col.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getMaterial()));
                ObservableList<String> allMat = FXCollections.observableArrayList(LayerMaterialTable.getAllMaterial());
                col.setCellFactory(ComboBoxTableCell.forTableColumn(allMat));
                col.setOnEditCommit(new EventHandler<CellEditEvent<Layer, String>>() {

                    @Override
                    public void handle(CellEditEvent<Layer, String> t) {
                        // Unlike the other editable columns, this sets the material only on the
                        // edited row, not on every selected cell.
                        Layer layer = t.getTableView().getItems().get(t.getTablePosition().getRow());
                        String newMat = t.getNewValue();
                        SwingUtilities.invokeLater(() -> {
                            cpSetLayerMaterial(layer, newMat);
                            refreshFocusLater();
                        });
                    }

                    private void cpSetLayerMaterial(Layer layer, String newMat) {
                        Cp.exec("%s.setMaterial(\"%s\")", CpHelper.getObjCmdStr(layer), newMat);
                    }
                });
                return col;
            }

            private TableColumn<Layer, String> initConductivityCol() {
                // Read-only. The conductivity string is shown as the layer returns it, and the
                // newline splits the header over two lines.
                TableColumn<Layer, String> col = new TableColumn<>("Conductivity\n(mho/m)");
                col.setSortable(false);
                col.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getConductivity()));
                col.setCellFactory(c -> getNameColCellFactory());
                col.setEditable(false);
                return col;
            }

            private TableColumn<Layer, String> initDielConstCol() {
                // Read-only; shows the layer's dielectric constant string.
                TableColumn<Layer, String> col = new TableColumn<>("Dielectric\nConstant");
                col.setSortable(false);
                col.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getDielConst()));
                col.setCellFactory(c -> getNameColCellFactory());
                col.setEditable(false);
                return col;
            }

            private TableColumn<Layer, String> initLossTangentCol() {
                // Read-only, like the other material value columns.
                TableColumn<Layer, String> col = new TableColumn<>("Loss Tangent");
                col.setSortable(false);
                col.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getLossTangent()));
                col.setCellFactory(c -> getNameColCellFactory());
                col.setEditable(false);
                return col;
            }

            // ============== GDS Group ==============
            private void initGDSCol() {
                // Builds the five GDS columns under one header, hidden at start and offered in the
                // filter button. bindDeleteKey clears only cells whose parent column is this
                // group.
                String gdsColName = "GDS Layer Map";
                mGdsCol = new TableColumn<>(gdsColName);

                mLayerNumCol = initLayerNumCol();
                mGdsCol.getColumns().add(mLayerNumCol);

                mLayerTypeCol = initLayerTypeCol();
                mGdsCol.getColumns().add(mLayerTypeCol);

                mTextNumCol = initTextNumCol();
                mGdsCol.getColumns().add(mTextNumCol);

                mTextTypeCol = initTextTypeCol();
                mGdsCol.getColumns().add(mTextTypeCol);

                mTextUseCol = initTextUseCol();
                mGdsCol.getColumns().add(mTextUseCol);

                getColumns().add(mGdsCol);

                setGDSColVisible(false);

                getTableFilterButton().addFilterCheckBox(gdsColName, mGdsCol);
            }

            private TableColumn<Layer, String> initLayerNumCol() {
                TableColumn<Layer, String> layerNumCol = new TableColumn<>("Layer\nNumber");
                layerNumCol.setSortable(false);
                // A layer without a GDS layer number shows an empty cell, and an empty edit clears
                // the value, so empty text stands for null in both directions.
                layerNumCol.setCellValueFactory(param -> {
                    Integer layerNumber = param.getValue().getGDSLayerNumber();
                    return new SimpleStringProperty(layerNumber == null ? "" : layerNumber.toString());
                });
                layerNumCol.setCellFactory(TextFieldTableCell.forTableColumn());
                layerNumCol.setOnEditCommit(new EventHandler<CellEditEvent<Layer, String>>() {

                    @Override
                    public void handle(CellEditEvent<Layer, String> t) {
                        // Integer.parseInt decides the outcome. Any int, negatives included, is
                        // set on every layer selected in this column. Empty text clears them. Any
                        // other text, including numbers outside the int range, shows an alert and
                        // leaves the values unchanged.
                        List<Layer> selectedLayers = getSelectedLayers(layerNumCol);
                        String newValue = t.getNewValue();
                        try {
                            int newIntValue = Integer.parseInt(newValue);
                            setLayerNumber(selectedLayers, newIntValue);
                        } catch (NumberFormatException e) {
                            if (newValue.isEmpty()) {
                                clearLayerNumber(selectedLayers);
                            } else {
                                showSetLayerNumberAlert(newValue);
                                refreshFocus();
                            }
                        }
                    }

                    // Only layers that still hold a number receive a command, through
                    // cpClearLayerNumber.
                    private void clearLayerNumber(List<Layer> selectedLayers) {
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpClearLayerNumber(layer));
                            refreshFocusLater();
                        });
                    }

                    // The parsed value is applied to each selected layer on the Swing thread,
                    // followed by a deferred refresh and focus.
                    private void setLayerNumber(List<Layer> selectedLayers, int newIntValue) {
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpSetLayerNumber(layer, newIntValue));
                            refreshFocusLater();
                        });
                    }

                    private void showSetLayerNumberAlert(String newValue) {
                        String headerTxt = String.format("Invalid layer number '%s'", newValue);
                        String contactTxt = "Layer number should be an integer";
                        AJFXAlerts.showErrorAlert(EditLayerUI.this, DIALOG_TITLE, headerTxt, contactTxt);
                    }

                    private void cpSetLayerNumber(Layer layer, int newValue) {
                        Cp.exec("%s.setGDSLayerNumber(%d)", CpHelper.getObjCmdStr(layer), newValue);
                    }
                });
                return layerNumCol;
            }

            private TableColumn<Layer, String> initLayerTypeCol() {
                TableColumn<Layer, String> layerTypeCol = new TableColumn<>("Layer\nType");
                layerTypeCol.setSortable(false);
                // A null GDS layer type shows an empty cell.
                layerTypeCol.setCellValueFactory(param -> {
                    Integer layerType = param.getValue().getGDSLayerType();
                    return new SimpleStringProperty(layerType == null ? "" : layerType.toString());
                });
                layerTypeCol.setCellFactory(TextFieldTableCell.forTableColumn());
                layerTypeCol.setOnEditCommit(new EventHandler<CellEditEvent<Layer, String>>() {

                    @Override
                    public void handle(CellEditEvent<Layer, String> t) {
                        // Same rules as the layer number column. For example, "7" sets 7 on the
                        // selected layers, "" clears them, and "7a" shows an alert.
                        List<Layer> selectedLayers = getSelectedLayers(layerTypeCol);
                        String newValue = t.getNewValue();
                        try {
                            int newIntValue = Integer.parseInt(newValue);
                            setLayerType(selectedLayers, newIntValue);
                        } catch (NumberFormatException e) {
                            if (newValue.isEmpty()) {
                                clearLayerType(selectedLayers);
                            } else {
                                showSetLayerTypeAlert(newValue);
                                refreshFocus();
                            }
                        }
                    }

                    private void clearLayerType(List<Layer> selectedLayers) {
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpClearLayerType(layer));
                            refreshFocusLater();
                        });
                    }

                    private void setLayerType(List<Layer> selectedLayers, int newIntValue) {
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpSetLayerType(layer, newIntValue));
                            refreshFocusLater();
                        });
                    }

                    private void showSetLayerTypeAlert(String newValue) {
                        String headerTxt = String.format("Invalid layer type '%s'", newValue);
                        String contactTxt = "Layer type should be an integer";
                        AJFXAlerts.showErrorAlert(EditLayerUI.this, DIALOG_TITLE, headerTxt, contactTxt);
                    }

                    private void cpSetLayerType(Layer layer, int newValue) {
                        Cp.exec("%s.setGDSLayerType(%d)", CpHelper.getObjCmdStr(layer), newValue);
                    }
                });
                return layerTypeCol;
            }

            private TableColumn<Layer, String> initTextNumCol() {
                TableColumn<Layer, String> textNumCol = new TableColumn<>("Text\nNumber");
                textNumCol.setSortable(false);
                textNumCol.setCellValueFactory(param -> {
                    // A null GDS text number shows an empty cell.
                    Integer num = param.getValue().getGDSTextNumber();
                    return new SimpleStringProperty(num == null ? "" : num.toString());
                });
                textNumCol.setCellFactory(TextFieldTableCell.forTableColumn());
                textNumCol.setOnEditCommit(new EventHandler<CellEditEvent<Layer, String>>() {

                    @Override
                    public void handle(CellEditEvent<Layer, String> t) {
                        // Same parse rules again. "-1" parses and is set, while "2147483648"
                        // overflows int and is rejected with an alert.
                        List<Layer> selectedLayers = getSelectedLayers(textNumCol);
                        String newValue = t.getNewValue();
                        try {
                            int newIntValue = Integer.parseInt(newValue);
                            setTextNumber(selectedLayers, newIntValue);
                        } catch (NumberFormatException e) {
                            if (newValue.isEmpty()) {
                                clearTextNumber(selectedLayers);
                            } else {
                                showSetTextNumberAlert(newValue);
                                refreshFocus();
                            }
                        }
                    }

                    private void clearTextNumber(List<Layer> selectedLayers) {
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpClearTextNumber(layer));
                            refreshFocusLater();
                        });
                    }

                    private void setTextNumber(List<Layer> selectedLayers, int newIntValue) {
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpSetTextNumber(layer, newIntValue));
                            refreshFocusLater();
                        });
                    }

                    private void showSetTextNumberAlert(String newValue) {
                        String headerTxt = String.format("Invalid text number '%s'", newValue);
                        String contactTxt = "Text number should be an integer";
                        AJFXAlerts.showErrorAlert(EditLayerUI.this, DIALOG_TITLE, headerTxt, contactTxt);
                    }

                    private void cpSetTextNumber(Layer layer, int newValue) {
                        Cp.exec("%s.setGDSTextNumber(%d)", CpHelper.getObjCmdStr(layer), newValue);
                    }
                });
                return textNumCol;
            }

            private TableColumn<Layer, String> initTextTypeCol() {
                TableColumn<Layer, String> textTypeCol = new TableColumn<>("Text\nType");
                textTypeCol.setSortable(false);
                textTypeCol.setCellValueFactory(param -> {
                    // A null GDS text type shows an empty cell.
                    Integer type = param.getValue().getGDSTextType();
                    return new SimpleStringProperty(type == null ? "" : type.toString());
                });
                textTypeCol.setCellFactory(TextFieldTableCell.forTableColumn());
                textTypeCol.setOnEditCommit(new EventHandler<CellEditEvent<Layer, String>>() {

                    @Override
                    public void handle(CellEditEvent<Layer, String> t) {
                        // Same rules as the other integer GDS columns. The whole string must
                        // parse, so " 5" with a leading space is rejected.
                        List<Layer> selectedLayers = getSelectedLayers(textTypeCol);
                        String newValue = t.getNewValue();
                        try {
                            int newIntValue = Integer.parseInt(newValue);
                            setTextType(selectedLayers, newIntValue);
                        } catch (NumberFormatException e) {
                            if (newValue.isEmpty()) {
                                clearTextType(selectedLayers);
                            } else {
                                showSetTextTypeAlert(newValue);
                                refreshFocus();
                            }
                        }
                    }

                    private void clearTextType(List<Layer> selectedLayers) {
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpClearTextType(layer));
                            refreshFocusLater();
                        });
                    }

                    private void setTextType(List<Layer> selectedLayers, int newIntValue) {
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpSetTextType(layer, newIntValue));
                            refreshFocusLater();
                        });
                    }

                    private void showSetTextTypeAlert(String newValue) {
                        String headerTxt = String.format("Invalid text type '%s'", newValue);
                        String contactTxt = "Text type should be an integer";
                        AJFXAlerts.showErrorAlert(EditLayerUI.this, DIALOG_TITLE, headerTxt, contactTxt);
                    }

                    private void cpSetTextType(Layer layer, int newValue) {
                        Cp.exec("%s.setGDSTextType(%d)", CpHelper.getObjCmdStr(layer), newValue);
                    }

                });
                return textTypeCol;
            }

            private TableColumn<Layer, String> initTextUseCol() {
                TableColumn<Layer, String> textUseCol = new TableColumn<>("Text\nUse");
                textUseCol.setSortable(false);
                textUseCol.setCellValueFactory(param -> {
                    // A null text use shows an empty cell.
                    String use = param.getValue().getGDSTextUse();
                    return new SimpleStringProperty(use == null ? "" : use);
                });
                textUseCol.setCellFactory(TextFieldTableCell.forTableColumn());
                textUseCol.setOnEditCommit(new EventHandler<CellEditEvent<Layer, String>>() {

                    @Override
                    public void handle(CellEditEvent<Layer, String> t) {
                        // Free text with no parsing. Empty text clears the value on the selected
                        // layers; anything else is set as given, inside double quotes in the
                        // command.
                        String newValue = t.getNewValue();
                        List<Layer> selectedLayers = getSelectedLayers(textUseCol);
                        if (newValue.isEmpty()) {
                            clearTextUse(selectedLayers);
                        } else {
                            setTextUse(selectedLayers, newValue);
                        }
                    }

                    protected void setTextUse(List<Layer> selectedLayers, String newValue) {
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpSetTextUse(layer, newValue));
                            refreshFocusLater();
                        });
                    }

                    private void clearTextUse(List<Layer> selectedLayers) {
                        SwingUtilities.invokeLater(() -> {
                            selectedLayers.forEach(layer -> cpClearTextUse(layer));
                            refreshFocusLater();
                        });
                    }

                    private void cpSetTextUse(Layer layer, String newValue) {
                        Cp.exec("%s.setGDSTextUse(\"%s\")", CpHelper.getObjCmdStr(layer), newValue);
                    }
                });
                return textUseCol;
            }

            // ============== Last Row ==============
            private void markLastRow() {
                // Installs a row factory whose rows store themselves in mLastRow when given the
                // index layerCount - 1. Rows are reused as the table scrolls, so mLastRow holds
                // the row most recently given that index.
                setRowFactory(tv -> new TableRow<Layer>() {

                    @Override
                    public void updateIndex(int index) {
                        super.updateIndex(index);
                        Substrate selectedSubstrate = getSelectedSubstrate();
                        // The count is read from the substrate at each call, so after an insert or
                        // delete the new last index is used.
                        if (selectedSubstrate != null && index == selectedSubstrate.getLayerCount() - 1) {
                            mLastRow = this;
                        }
                    }
                });
            }

            /**
             * Maps each selected cell in col to its row's layer. Example: with cells selected in
             * rows 0 and 2 of col and in row 1 of another column, the result holds the layers of
             * rows 0 and 2.
             */
            private List<Layer> getSelectedLayers(TableColumn<Layer, ?> col) {
                return getSelectionModel().getSelectedCells().stream()
                        .filter(cell -> cell.getTableColumn() == col)
                        .map(cell -> getItems().get(cell.getRow()))
                        .collect(Collectors.toList());
            }

            // =============== TableKeyMap ===============

            @Override
            protected void bindKeys() {
                // Only two keys are handled here. Delete clears the selected GDS cells, and the
                // undo combination undoes the last history step.
                setOnKeyPressed(e -> {
                    if (e.getCode() == KeyCode.DELETE) {
                        bindDeleteKey();
                    } else if (AJFXKeyCombination.UNDO.match(e)) {
                        bindUndoKey();
                    }
                });
            }

            /**
             * Copies the selected cells whose parent column is the GDS group, so cells in any
             * other column are ignored. Each one is then cleared on the Swing thread.
             */
            private void bindDeleteKey() {
                ArrayList<TablePosition> cells = AUtil
                        .arrayList(getSelectionModel().getSelectedCells()
                                .filtered(cell -> cell.getTableColumn().getParentColumn() == mGdsCol));
                SwingUtilities.invokeLater(() -> {
                    cells.forEach(this::clearCell);
                    refreshFocusLater();
                });
            }

            /**
             * Returns at once when the history has nothing to undo. Otherwise it runs the undo
             * command and then reloads and refocuses the table on the JavaFX thread.
             */
            private void bindUndoKey() {
                if (!EditLayerUI.this.getDb().getHistory().canUndo()) {
                    return;
                }
                SwingUtilities.invokeLater(() -> {
                    Cp.exec("curDb().getHistory().undo();");
                    Platform.runLater(() -> {
                        reloadItems();
                        refreshFocus();
                    });
                });
            }

            /**
             * Dispatches on the cell's column to the matching clear command. A GDS cell in none of
             * these columns is skipped.
             */
            protected void clearCell(TablePosition cell) {
                Layer layer = (Layer) cell.getTableView().getItems().get(cell.getRow());
                if (cell.getTableColumn() == mLayerNumCol) {
                    cpClearLayerNumber(layer);
                } else if (cell.getTableColumn() == mLayerTypeCol) {
                    cpClearLayerType(layer);
                } else if (cell.getTableColumn() == mTextNumCol) {
                    cpClearTextNumber(layer);
                } else if (cell.getTableColumn() == mTextTypeCol) {
                    cpClearTextType(layer);
                } else if (cell.getTableColumn() == mTextUseCol) {
                    cpClearTextUse(layer);
                }
            }

            /**
             * Skips layers whose value is already null, so no command is sent for them.
             */
            private void cpClearLayerNumber(Layer layer) {
                if (layer.getGDSLayerNumber() == null) {
                    return;
                }
                Cp.exec("%s.setGDSLayerNumber(null)", CpHelper.getObjCmdStr(layer));
            }

            /**
             * Same null check as cpClearLayerNumber, for the GDS layer type.
             */
            private void cpClearLayerType(Layer layer) {
                if (layer.getGDSLayerType() == null) {
                    return;
                }
                Cp.exec("%s.setGDSLayerType(null)", CpHelper.getObjCmdStr(layer));
            }

            /**
             * Same null check, for the GDS text number.
             */
            private void cpClearTextNumber(Layer layer) {
                if (layer.getGDSTextNumber() == null) {
                    return;
                }
                Cp.exec("%s.setGDSTextNumber(null)", CpHelper.getObjCmdStr(layer));
            }

            /**
             * Same null check, for the GDS text type.
             */
            private void cpClearTextType(Layer layer) {
                if (layer.getGDSTextType() == null) {
                    return;
                }
                Cp.exec("%s.setGDSTextType(null)", CpHelper.getObjCmdStr(layer));
            }

            /**
             * Same null check, for the GDS text use string.
             */
            private void cpClearTextUse(Layer layer) {
                if (layer.getGDSTextUse() == null) {
                    return;
                }
                Cp.exec("%s.setGDSTextUse(null)", CpHelper.getObjCmdStr(layer));
            }

        }
    }

}
