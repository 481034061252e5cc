/*
 * Lets the user delete contacts between a given device path and the devices it is in contact with.
 * The table lists each valid contact layer that touches that path, showing the device on the other
 * side. When the user confirms, every selected row is removed by deleting either the contact pins
 * or the contact device. The device option is only offered when the other side is an abstract
 * contact device. All deletions run on the Swing thread inside one database transaction, through
 * Cp commands that drive a ContactsRemover; then the views are refreshed and the dialog closes.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public class DeleteContactUI extends AJFXDesignDialog{
    private DevicePath mDevPath;
    
    /**
     * The returned action checks for a current database each time Swing asks whether it is
     * enabled, not once at creation.
     */
    public static Action getAction(DevicePath devPath) {
        return new AbstractAction("Delete Contact...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                createDialog(OrbitIO.getMainWindow(), devPath);
            }

            @Override
            public boolean isEnabled() {
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }
    
    public static boolean hasContacts(DevicePath devPath) {
        // A contact layer touches devPath when devPath ends with either side's path or shares that
        // side's path to the substrate; any one match is enough.
        return ContactLayer.getValid(devPath.getDb()).stream().anyMatch(contactLayer -> {
            DevicePath devPathA = contactLayer.getDevicePathA();
            DevicePath devPathB = contactLayer.getDevicePathB();
            // If devPath is on either side of the current contactLayer
            if (   devPath.endsWith(devPathA) || devPath.pathToSubstrate().equals(devPathA.pathToSubstrate()) 
                || devPath.endsWith(devPathB) || devPath.pathToSubstrate().equals(devPathB.pathToSubstrate()) ) {
                return true;
            } else {
                return false;
            }});
    }
    
    /**
     * A null path opens nothing and returns null. Because the dialog is application-modal,
     * setVisible blocks until it closes.
     */
    public static DeleteContactUI createDialog(Window owner, DevicePath db) {
        if (db == null) {
            return null;
        }
        DeleteContactUI dlg = new DeleteContactUI(owner, db);
        dlg.setVisible(true);
        return dlg;
    }
    
    private DeleteContactUI(Window owner, DevicePath devPath) {
        super(devPath.getDb(), owner, "Delete Contacts", Dialog.ModalityType.APPLICATION_MODAL);
        mDevPath = devPath;
        init();
    }
    
    @Override
    protected AJFXPanel createJfxPanel() {
        return new ContactInfoPanel();
    }
    
    private class ContactInfoPanel extends AJFXPanel {

        private static final int PANEL_WIDTH = 460;
        private static final int PANEL_HEIGHT = 180;
        private ContactInfoTable mImportInfoTable;

        public ContactInfoPanel() {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        @Override
        public void resize(Dimension d) {
            //Explicitly prevent the FX toolkit from exiting when last attached scene is dismissed.
            Platform.setImplicitExit(false);
            // The table is a JavaFX node, so its resize is posted to the FX application thread.
            // The table's size is the dialog size less 40 wide and 80 high.
            Platform.runLater(() -> {
                mImportInfoTable.resize(d);
            });
        }
        
        @Override
        protected Parent initSceneGraph() {
            VBox root = new VBox(5.0);
            mImportInfoTable = new ContactInfoTable();
            root.getChildren().add(mImportInfoTable);
            // Ok and cancel button
            HBox okCancelHBox = new OkCancelHBox(DeleteContactUI.this, mOkHandler);
            root.getChildren().add(okCancelHBox);
            
            return root;
        }
        
        /**
         * Runs on the FX thread. It first decides an action for each selected row, asking the user
         * where needed, and then hands the deletions to the Swing thread.
         */
        EventHandler<javafx.event.ActionEvent> mOkHandler = new EventHandler<javafx.event.ActionEvent>() {
            @Override
            public void handle(javafx.event.ActionEvent arg0) {
                Map<Info, DeleteActionType> info2DeleteActionType = new HashMap<>();
                mImportInfoTable.getSelectionModel().getSelectedItems().forEach(info -> {
                    // Pins are deleted by default. Only rows whose device is an abstract contact
                    // device get a choice dialog, pre-set to deleting the device.
                    Optional<DeleteActionType> deleteActionType = Optional.of(DeleteActionType.PIN);
                    
                    if (info.getDevPath().getIsAbstractContactDevice()) {
                        ChoiceDialog<DeleteActionType> dialog = new ChoiceDialog<>(DeleteActionType.DEVICE, DeleteActionType.values());
                        dialog.setTitle("Delete contacts");
                        String msg = String.format("'%s' is a contact device", DeleteContactUI.getFullPathsString(info.getDevPath()));
                        dialog.setHeaderText(msg);

                        // Cancelling the choice returns an empty Optional, so that row is left out
                        // and nothing is deleted for it.
                        deleteActionType = dialog.showAndWait();
                    }
                    if (deleteActionType.isPresent()) {
                        info2DeleteActionType.put(info, deleteActionType.get());
                    }
                });
                
                // The deletions share one transaction, closed by try-with-resources before views
                // and the explorer are refreshed and the window is closed. Rows are processed in
                // HashMap order, not in selection order.
                SwingUtilities.invokeLater(() -> {
                    try(DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(DeleteContactUI.this.getDb(), "Delete contacts");) {
                        info2DeleteActionType.forEach((info, deleteActionType) -> {
                            if (deleteActionType == DeleteActionType.PIN) {
                                deletePins(info);
                            } else if (deleteActionType == DeleteActionType.DEVICE) {
                                deleteDevs(info);
                            }
                        });
                    }
                    
                    // Refresh views showing the database
                    OrbitIO.refreshViewsOf(DeleteContactUI.this.mDb);
                    DbExplorerPanel.refreshAll();

                    // close the window
                    UIUtil.closeWindow(DeleteContactUI.this);
                });
            }
            
            // The isDevPathA flag tells ContactsRemover which side of the contact layer to act on.
            private void deletePins(Info info) {
                cpDeletePins(info.getContactLayerKeyStr(), info.getIsDevPathA());
            }
            
            private void deleteDevs(Info info) {
                cpDeleteDevs(info.getContactLayerKeyStr(), info.getIsDevPathA());
            }
        };
        
        private class ContactInfoTable extends TableView<Info> {
            
            private static final int PANEL_WIDTH_INT = PANEL_WIDTH - 40;
            private static final int PANEL_HEIGHT_INT = PANEL_HEIGHT - 80;
            
            public ContactInfoTable() {
                // The constructor order matters: selection mode and columns are set before
                // initTableRow loads the rows.
                setColumnResizePolicy(UNCONSTRAINED_RESIZE_POLICY);
                setMinSize(PANEL_WIDTH_INT, PANEL_HEIGHT_INT);
                // Multiple selection lets several contacts be deleted in one confirmation.
                setSelectionModel();
                setEditable(true);
                initTableColumn();
                initTableRow();
            }
            
            private void setSelectionModel() {
                TableViewSelectionModel<Info> selectionModel = getSelectionModel();
                selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
            }
            
            public void initTableColumn() {
                TableColumn<Info, DevicePath> devPathColumn = new TableColumn<Info, DevicePath>("DevicePath");
                devPathColumn.setPrefWidth(200);
                devPathColumn.setCellValueFactory(param -> new SimpleObjectProperty<DevicePath>(param.getValue().getDevPath()));
                // The path column shows every full path of the device, one per line, instead of
                // DevicePath's own text.
                devPathColumn.setCellFactory(column -> getDevicePathCellFactory());
                getColumns().add(devPathColumn);
                
                TableColumn<Info, String> layerColumn = new TableColumn<Info, String>("Layer");
                layerColumn.setPrefWidth(100);
                layerColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getLayerName()));
                getColumns().add(layerColumn);
                
                TableColumn<Info, String> numContactPinColumn = new TableColumn<Info, String>("# Contact Pin");
                numContactPinColumn.setPrefWidth(120);
                numContactPinColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getNumContactPinStr()));
                getColumns().add(numContactPinColumn);
            }
            
            private TableCell<Info, DevicePath> getDevicePathCellFactory() {
                return new TableCell<Info, DevicePath>() {
                    @Override
                    protected void updateItem(DevicePath devPath, boolean empty) {
                        super.updateItem(devPath, empty);
                        // JavaFX reuses cells, so empty or null cells must clear their text or
                        // they would keep a previous row's path.
                        if(devPath != null && !empty) {
                            setText(DeleteContactUI.getFullPathsString(devPath)); 
                        }else {
                            setText(null);
                        }
                    }
                };
            }
            
            private void initTableRow() {
                ObservableList<Info> infos = FXCollections.observableArrayList(getContactInfos());
                setItems(infos);
            }
            
            private List<Info> getContactInfos() {
                // Turns each valid contact layer into one Info, or null when mDevPath is on
                // neither side; nulls are filtered out. When both sides match, the A check wins,
                // so a layer never gives two rows.
                return ContactLayer.getValid(mDevPath.getDb()).stream().map(contactLayer -> {
                    DevicePath devPathA = contactLayer.getDevicePathA();
                    DevicePath devPathB = contactLayer.getDevicePathB();
                    
                    // Keep the contactLayer if mDevPath is on one of its sides; the info refers to the other side
                    if (mDevPath.endsWith(devPathA) || mDevPath.pathToSubstrate().equals(devPathA.pathToSubstrate())) {
                        return new Info(contactLayer, false);
                    } else if (mDevPath.endsWith(devPathB) || mDevPath.pathToSubstrate().equals(devPathB.pathToSubstrate())) {
                        return new Info(contactLayer, true);
                    } else {
                        return null;
                    }}).filter(Objects::nonNull).collect(Collectors.toList());
            }
            
            public void resize(Dimension d) {
                // Keeps the same 40 and 80 margins as the initial size; for example, 460 by 180
                // gives 420 by 100.
                setMinSize(d.getWidth() - 40, d.getHeight() - 80);
                setPrefSize(d.getWidth() - 40,  d.getHeight() - 80);
            }
        }
        
    }
    
    /**
     * One table row: a contact layer plus which of its sides, A or B, the row describes. Every
     * getter reads through to that side.
     */
    private static class Info {
        private ContactLayer contactLayer;
        private boolean isDevPathA;
        
        public Info(ContactLayer contactLayer, boolean isDevPathA) {
            this.contactLayer = contactLayer;
            this.isDevPathA = isDevPathA;
        }
        
        public String getContactLayerKeyStr() {
            return contactLayer.getKeyStr();
        }
        
        public boolean getIsDevPathA() {
            return isDevPathA;
        }
        
        public DevicePath getDevPath() {
            return isDevPathA ? contactLayer.getDevicePathA() : contactLayer.getDevicePathB();
        }
        
        public Layer getLayer() {
            return isDevPathA ? contactLayer.getContactLayerA() : contactLayer.getContactLayerB();
        }
        
        public String getLayerName() {
            return getLayer().getName();
        }
        
        /**
         * Counts the distinct hierarchical pins on this row's side across the layer's pin maps.
         * For example, three maps whose A pins are p1, p1 and p2 give 2.
         */
        public long getNumContactPin() {
            return PinMap.get(contactLayer)
                    .stream()
                    .map(pinMap -> isDevPathA ? pinMap.getHierPinA() : pinMap.getHierPinB())
                    .distinct()
                    .count();
        }
        
        public String getNumContactPinStr() {
            return Long.toString(getNumContactPin());
        }
    }
    
    /**
     * Joins all full paths of the device with the platform line separator. It returns null for a
     * null device or for one with no paths.
     */
    private static String getFullPathsString(DevicePath devPath) {
        if (devPath == null) {
            return null;
        }
        return devPath.getAllFullPaths().mapAndNonNull(DevicePath::toString)
                .reduce((pathStr1, pathStr2) -> String.format("%s%n%s", pathStr1, pathStr2))
                .orElse(null);
    }
    
    /**
     * toString returns the label, so the ChoiceDialog shows these strings instead of the constant
     * names.
     */
    public static enum DeleteActionType {
        DEVICE("Delete the contact device"),
        PIN("Delete contact pins");
        
        String showStr;
        
        private DeleteActionType(String showStr) {
            this.showStr = showStr;
        }
        
        @Override
        public String toString() {
            return showStr;
        }
    }
    
    /**
     * The Cp variable is unset before creation, so no earlier value is left behind, and unset
     * again afterwards, so none remains. The key string is placed inside quotes in the command.
     */
    public static void cpDeletePins(String contactLayerKeyStr, boolean isDevPathA) {
        Cp.exec("unset(\"_deleteContactPins\");");
        Cp.exec("_deleteContactPins = new com.velvevik.orbit.factory.ContactsRemover(curDb(), \"%s\", %b);", contactLayerKeyStr, isDevPathA);
        Cp.exec("_deleteContactPins.deleteContactPins();");
        Cp.exec("unset(\"_deleteContactPins\");");
    }
    
    /**
     * Same sequence as cpDeletePins, with its own variable name, but it calls deleteContactDevice
     * to remove the contact device rather than its pins.
     */
    public static void cpDeleteDevs(String contactLayerKeyStr, boolean isDevPathA) {
        Cp.exec("unset(\"_deleteContactDev\");");
        Cp.exec("_deleteContactDev = new com.velvevik.orbit.factory.ContactsRemover(curDb(), \"%s\", %b);", contactLayerKeyStr, isDevPathA);
        Cp.exec("_deleteContactDev.deleteContactDevice();");
        Cp.exec("unset(\"_deleteContactDev\");");
    }
}
