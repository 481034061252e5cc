/*
 * Modal dialog that picks two device templates, each chosen as a substrate and then one of its
 * templates, plus a term-map CSV and an instance-pair CSV, and then generates a netlist from them.
 * createDialog builds and shows the dialog, and ContactDevPanel supplies its JavaFX content.
 * Pressing OK checks the four inputs in turn and shows an error alert for the first one that
 * fails. When all four pass, the work moves to the Swing thread. There it drives a netlist engine
 * through Cp script commands inside one database transaction, logs completion and closes the
 * dialog.
 */
package com.velvevik.orbit.ui.contact_oriented_netlist;

import com.velvevik.acl.AFile;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.jfxui.AJFXAlerts;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXFileChooser;
import com.velvevik.acl.jfxui.AJFXFileChooserControl;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import javax.swing.SwingUtilities;

public class ContactOrientedNetlistEngineUI extends AJFXDesignDialog {

    private static final String TITLE = "Generate Netlist by Contact";

    /**
     * Returns null and shows nothing when there is no database; otherwise builds the dialog, makes
     * it visible and returns it.
     */
    public static ContactOrientedNetlistEngineUI createDialog(Window owner, Db db) {
        if (db == null) return null;

        ContactOrientedNetlistEngineUI dlg = new ContactOrientedNetlistEngineUI(owner, db);
        dlg.setVisible(true);
        return dlg;
    }

    private ContactOrientedNetlistEngineUI(Window owner, Db db) {
        super(db, owner, TITLE, Dialog.ModalityType.APPLICATION_MODAL);
        init();
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        // Provides the panel whose scene graph becomes the dialog's content.
        return new ContactDevPanel();
    }

    private class ContactDevPanel extends AJFXPanel {

        /**
         * These three are created in initSceneGraph and later read by both validation and netlist
         * generation.
         */
        private ContactDevInfoBox mDevTAPanel;
        private ContactDevInfoBox mDevTBPanel;
        private ConfigCsvPane mConfigCsvPane;

        private static final int PANEL_WIDTH = 600;
        private static final int PANEL_HEIGHT = 250;

        public ContactDevPanel() {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        protected Parent initSceneGraph() {
            BorderPane pane = new BorderPane();

            VBox mainBox = new VBox(5.0);

            // The two template boxes sit side by side and share any spare width, because both grow
            // horizontally.
            mDevTAPanel = new ContactDevInfoBox("Device Template A");
            HBox.setHgrow(mDevTAPanel, Priority.ALWAYS);
            mDevTBPanel = new ContactDevInfoBox("Device Template B");
            HBox.setHgrow(mDevTBPanel, Priority.ALWAYS);

            HBox devInfosHBox = new HBox(10.0, mDevTAPanel, mDevTBPanel);
            devInfosHBox.setAlignment(Pos.CENTER);
            devInfosHBox.setPadding(new Insets(10.0));
            mainBox.getChildren().add(devInfosHBox);

            mConfigCsvPane = new ConfigCsvPane();
            mConfigCsvPane.setPadding(new Insets(10.0));
            mainBox.getChildren().add(mConfigCsvPane);

            pane.setTop(mainBox);

            // Wires the OK action to mOkHandler.
            OkCancelHBox okCancelBox = new OkCancelHBox(ContactOrientedNetlistEngineUI.this, mOkHandler);
            pane.setBottom(okCancelBox);
            return pane;
        }

        /**
         * Checks run in a fixed order: template A, template B, term map file, instance pair file.
         * The method stops at the first failure, so at most one alert appears per OK press.
         */
        private boolean isReadyToRun() {
            DeviceTemplate selectedDevTA = mDevTAPanel.getSelectedDevT();
            DeviceTemplate selectedDevTB = mDevTBPanel.getSelectedDevT();
            if (!checkDevTSelected("A", selectedDevTA)) {
                return false;
            } else if (!checkDevTSelected("B", selectedDevTB)) {
                return false;
            }

            String termMapCsvStr = mConfigCsvPane.getTermMapCsv();
            String instPairCsvStr = mConfigCsvPane.getInstPairCsv();

            if (!checkFileReadable("Term Map", termMapCsvStr)) {
                return false;
            }

            if (!checkFileReadable("Instance Pair", instPairCsvStr)) {
                return false;
            }
            return true;
        }

        /**
         * The handler runs on the JavaFX thread, so validation and its alerts happen there before
         * the generation work is handed off.
         */
        private EventHandler<ActionEvent> mOkHandler = e -> {
            if (!isReadyToRun()) {
                return;
            }

            // The work is queued on the Swing event thread, and the handler returns right away.
            SwingUtilities.invokeLater(() -> {
                // Try-with-resources closes the transaction even if a command throws, but the
                // exception then skips the log line and the dialog stays open.
                try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(ContactOrientedNetlistEngineUI.this.getDb(), "Generate netlist")) {
                    cpGenerateNetlist();
                }
                ALog.logInfo("Generate netlist by contact complete.");
                // Reached only after generation finished without an exception.
                UIUtil.closeWindow(ContactOrientedNetlistEngineUI.this);
            });
        };


        /**
         * Drives the engine through script commands in a fixed order: clear the variable,
         * construct the engine from both templates, set both CSV files, execute, clear the
         * variable again. Both setters must run before execute.
         */
        private void cpGenerateNetlist() {
            // Clears any _engine left behind if an earlier run threw before its final unset.
            Cp.exec("unset(\"_engine\");");

            DeviceTemplate selectedDevTA = mDevTAPanel.getSelectedDevT();
            DeviceTemplate selectedDevTB = mDevTBPanel.getSelectedDevT();
            // The two templates are passed as object references built by CpHelper, not as names.
            Cp.exec("_engine = new com.velvevik.orbit.automation.contact_oriented_netlist.ContactOrientedNetlistEngine(%s, %s);",
                    CpHelper.getObjCmdStr(selectedDevTA),
                    CpHelper.getObjCmdStr(selectedDevTB)
                    );

            String termMapCsv = mConfigCsvPane.getTermMapCsv();
            Cp.exec("_engine.setConnectionCsv(%s);", Cp.getFileAsArgument(termMapCsv));
            String instPairCsv = mConfigCsvPane.getInstPairCsv();
            Cp.exec("_engine.setInstancePairCsv(%s);", Cp.getFileAsArgument(instPairCsv));
            Cp.exec("_engine.execute();");
            // Keeps the script variable from outliving this run when every command succeeds.
            Cp.exec("unset(\"_engine\");");
        }

        /**
         * Passes any non-null template. For a missing one, the slot name goes into the message:
         * for "B" the body reads "Device Template B is not defined." followed by a line break and
         * the prompt to choose one.
         */
        private boolean checkDevTSelected(String name, DeviceTemplate devT) {
            if (devT != null) {
                return true;
            }

            String headerTxt = "Device Template not defined";
            String contactTxt = String.format("Device Template %s is not defined.%nChoose a device template.", name);
            showErrorAlert(headerTxt, contactTxt);

            return false;
        }

        /**
         * Accepts the path only when AFile reports the file readable. For fileName "Term Map" the
         * alert header becomes "Term Map not defined", and the body names the given path.
         */
        private boolean checkFileReadable(String fileName, String filePathStr) {
            File file = new File(filePathStr);
            if (AFile.isFileReadable(file)) {
                return true;
            }

            String headerTxt = String.format("%s not defined", fileName);
            String contactTxt = String.format("%s file '%s' is not exist. Choose a %s file", fileName, filePathStr, fileName);
            showErrorAlert(headerTxt, contactTxt);

            return false;
        }

        private void showErrorAlert(String headerTxt, String contactTxt) {
            AJFXAlerts.showErrorAlert(ContactOrientedNetlistEngineUI.this,
                    TITLE,
                    headerTxt,
                    contactTxt);
        }

        /**
         * A titled box with two linked choices: picking a substrate refills the template list with
         * that substrate's device templates.
         */
        private class ContactDevInfoBox extends TitledPane {

            private ComboBox<Substrate> mSubstrateComboBox;
            private ComboBox<DeviceTemplate> mTemplateComboBox;

            protected ContactDevInfoBox(String title) {
                setText(title);
                initDevInfoPane();
                setMinWidth(250);
            }

            private void initDevInfoPane() {
                GridPane gridPane = new GridPane();
                gridPane.setHgap(10.0);
                gridPane.setVgap(5.0);

                Label mSubstrateLabel = new Label("Substrate: ");
                // Labels keep their preferred width so they are not truncated when the grid
                // narrows.
                mSubstrateLabel.setMinWidth(Label.USE_PREF_SIZE);
                gridPane.add(mSubstrateLabel, 0, 0);
                // The substrate box must exist before the template box, because
                // createTemplateComboBox reads the substrate selection to fill its list.
                mSubstrateComboBox = createSubstrateComboBox();
                GridPane.setHgrow(mSubstrateComboBox, Priority.ALWAYS);
                gridPane.add(mSubstrateComboBox, 1, 0);

                Label mTemplateLabel = new Label("Template: ");
                mTemplateLabel.setMinWidth(Label.USE_PREF_SIZE);
                gridPane.add(mTemplateLabel, 0, 1);
                mTemplateComboBox = createTemplateComboBox();
                GridPane.setHgrow(mTemplateComboBox, Priority.ALWAYS);
                gridPane.add(mTemplateComboBox, 1, 1);

                // The listener is added after both boxes are filled, so the first selection made
                // in createSubstrateComboBox does not trigger it. That initial template list comes
                // from createTemplateComboBox instead.
                mSubstrateComboBox.getSelectionModel().selectedItemProperty().addListener(
                        (ObservableValue<? extends Substrate> observable, Substrate oldValue, Substrate newValue) -> {
                    if (oldValue != newValue) {
                        mTemplateComboBox.getItems().clear();
                        Substrate selectedSubstrate = getSelectedSubstrate();
                        if (selectedSubstrate != null) {
                            selectedSubstrate.getDeviceTemplates().forEach(devT -> mTemplateComboBox.getItems().add(devT));
                        }

                        // Selects the first template of the new substrate; with an empty list
                        // nothing ends up selected.
                        mTemplateComboBox.getSelectionModel().clearAndSelect(0);
                    }
                });
                setContent(gridPane);
            }

            /**
             * Returns null when nothing is selected, for example when the substrate has no
             * templates; OK then reports the template as not defined.
             */
            public DeviceTemplate getSelectedDevT() {
                return mTemplateComboBox.getSelectionModel().getSelectedItem();
            }

            private ComboBox<Substrate> createSubstrateComboBox() {
                ComboBox<Substrate> comboBox = new ComboBox<Substrate>();

                // Lists every substrate of the dialog's database, in the order getSubstrates
                // returns them.
                Substrate.getSubstrates(ContactOrientedNetlistEngineUI.this.mDb).forEach(s -> comboBox.getItems().add(s));

                StringConverter<Substrate> converter = new StringConverter<Substrate>() {
                    @Override
                    public String toString(Substrate i) {
                        // Shows the substrate's name, or blank text when there is no item.
                        return i == null ?  "" : i.getName();
                    }

                    @Override
                    public Substrate fromString(String string) {
                        throw new UnsupportedOperationException(); // never happen
                    }
                };
                comboBox.setConverter(converter);
                // Preselects the first substrate when any exist.
                comboBox.getSelectionModel().select(0);

                // Lets the box stretch to fill its grid cell instead of staying at its preferred
                // width.
                comboBox.setMaxWidth(Double.MAX_VALUE);
                return comboBox;
            }

            private ComboBox<DeviceTemplate> createTemplateComboBox() {
                ComboBox<DeviceTemplate> comboBox = new ComboBox<DeviceTemplate>();

                Substrate selectedSubstrate = getSelectedSubstrate();
                if (selectedSubstrate != null) {
                    selectedSubstrate.getDeviceTemplates().forEach(devT -> comboBox.getItems().add(devT));
                }

                StringConverter<DeviceTemplate> converter = new StringConverter<DeviceTemplate>() {
                    @Override
                    public String toString(DeviceTemplate i) {
                        return i == null ?  "" : i.getName();
                    }

                    @Override
                    public DeviceTemplate fromString(String string) {
                        throw new UnsupportedOperationException(); // never happen
                    }
                };
                comboBox.setConverter(converter);
                comboBox.getSelectionModel().select(0);

                comboBox.setMaxWidth(Double.MAX_VALUE);
                return comboBox;
            }

            private Substrate getSelectedSubstrate() {
                return mSubstrateComboBox.getSelectionModel().getSelectedItem();
            }
        }

        /**
         * Two labelled rows, each holding a file chooser control; the getters return whatever path
         * each control currently holds.
         */
        private class ConfigCsvPane extends GridPane {

            private AJFXFileChooserControl mTermMapFileChooserControl;
            private AJFXFileChooserControl mInstPairFileChooserControl;

            public ConfigCsvPane() {
                setHgap(10.0);
                setVgap(5.0);

                Label termMapCsvLabel = new Label("Term Map");
                add(termMapCsvLabel, 0, 0);
                mTermMapFileChooserControl = createCsvFileControlChooser();
                add(mTermMapFileChooserControl, 1, 0);

                Label instPairCsvLabel = new Label("Instance Pair");
                add(instPairCsvLabel, 0, 1);
                mInstPairFileChooserControl = createCsvFileControlChooser();
                add(mInstPairFileChooserControl, 1, 1);
            }

            public String getTermMapCsv() {
                return mTermMapFileChooserControl.getPath();
            }

            public String getInstPairCsv() {
                return mInstPairFileChooserControl.getPath();
            }

            /**
             * Shared by both rows: the chooser offers the CSV filter, opens files rather than
             * saving them, and grows to fill its grid column.
             */
            private AJFXFileChooserControl createCsvFileControlChooser() {
                AJFXFileChooserControl mTermMapCsvFileChooserControl = new AJFXFileChooserControl(ContactOrientedNetlistEngineUI.this);
                mTermMapCsvFileChooserControl.addChoosableFileFilter(AJFXFileChooser.CSV_FILE_FILTER);
                mTermMapCsvFileChooserControl.setUseSaveChooser(false);
                GridPane.setHgrow(mTermMapCsvFileChooserControl, Priority.ALWAYS);
                return mTermMapCsvFileChooserControl;
            }
        }
    }
}
