/*
 * Collects the options for generating a contact device between the two sides (A and B) of a
 * contact layer, then runs them as a sequence of Cp script commands inside one database history
 * transaction. createDialog builds the modal dialog, which supplies a ContactDevPanel; that panel
 * builds a "From"/"To" info row, a pin pane, a contact device pane and an advanced options pane.
 * The outer flag mIsCreateOnDevPathA is state shared by all of them: it decides which side is the
 * target, which contact layer feeds the pin candidate lists and which template is checked for an
 * existing contact device. The swap button flips it and calls updateContactDevPane to refresh
 * everything. On OK, the handler moves to the Swing thread, builds and configures a script
 * variable _ContactDeviceFactory, executes it, unsets it, refreshes the views and closes the
 * dialog.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXFileChooser;
import com.velvevik.acl.jfxui.AJFXFileChooserControl;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ATransformableIcon;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Modal dialog whose only state is the contact layer being worked on and the side that receives
 * the new device; the inner panes read both fields directly.
 */
public class ContactDeviceFactoryUI extends AJFXDesignDialog {
    /**
     * True means the device is created on path A, so A is shown as "To" and A's contact layer and
     * substrate template drive the pin pane. The swap button toggles it, and its value at OK time
     * is passed as the second argument of the factory constructor.
     */
    private boolean mIsCreateOnDevPathA;
    /**
     * Supplies both sides' device paths, contact layers and templates to the panes, and its key
     * string identifies the layer to the script factory.
     */
    private ContactLayer mContactLayer;

    /**
     * Convenience overload that targets side B, since the flag defaults to false.
     */
    public static ContactDeviceFactoryUI createDialog(Window owner, Db db, ContactLayer contactLayer) {
        return createDialog(owner, db, contactLayer, false);
    }

    public static ContactDeviceFactoryUI createDialog(Window owner, Db db, ContactLayer contactLayer,
            boolean isCreateOnDevPathA) {

        // Without a database there is nothing to edit, so no dialog is built and callers get null
        // back.
        if (db == null)
            return null;

        ContactDeviceFactoryUI dlg = new ContactDeviceFactoryUI(owner, db, contactLayer, isCreateOnDevPathA);

        // The dialog is shown before it is returned, so the caller receives the same instance that
        // was displayed.
        dlg.setVisible(true);

        return dlg;
    }

    private ContactDeviceFactoryUI(Window owner, Db db, ContactLayer contactLayer, boolean isCreateOnDevPathA) {
        // Application modality blocks input to the application's other windows while the dialog is
        // open.
        super(db, owner, "Generate Contact Device", Dialog.ModalityType.APPLICATION_MODAL);

        mContactLayer = contactLayer;
        mIsCreateOnDevPathA = isCreateOnDevPathA;
        // Both fields are assigned before init() so that they are already set when init() runs;
        // the inner panes read mContactLayer and the flag as soon as their controls are built.
        init();
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        // Hook called by the base dialog to obtain the content panel that holds every control.
        return new ContactDevPanel();
    }

    /**
     * Builds the scene graph, keeps references to each sub-pane so that OK can read their values,
     * and owns the OK action.
     */
    private class ContactDevPanel extends AJFXPanel {
        /**
         * Preferred size in pixels applied in the constructor; the content is laid out to fit
         * roughly 600 by 570.
         */
        private static final int PANEL_WIDTH = 600;
        private static final int PANEL_HEIGHT = 570;

        private ContactDevInfoBox mFromContactInfoBox;
        private ContactDevInfoBox mToContactInfoBox;

        private ContactPinPane mContactPinPane;
        private ContactDevPane mContactDevPane;
        private AdvancedOptionsPane mAdvanceOptionsPane;

        /**
         * The JavaFX action only posts a Runnable to the Swing event thread, so the script calls,
         * the view refresh and the window close all run there, in that order, and the JavaFX event
         * returns at once.
         */
        EventHandler<ActionEvent> mOkHandler = event -> {
            SwingUtilities.invokeLater(() -> {
                // Try-with-resources groups every command issued below into one history
                // transaction named "Generate contact device" and closes it even if a command
                // throws. In that case the exception leaves the Runnable, so the log line, the
                // refresh and the close are skipped and the dialog stays open.
                try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(ContactDeviceFactoryUI.this.getDb(),
                        "Generate contact device")) {
                    cpGenerateContactDevice();
                }

                ALog.logInfo("Generate contact device complete.");

                // The refresh runs only after the transaction block has closed, so the views show
                // the completed change.
                OrbitIO.refreshViewsOf(ContactDeviceFactoryUI.this.mDb);
                DbExplorerPanel.refreshAll();

                // Closing comes last so that the dialog is still available to the steps above.
                UIUtil.closeWindow(ContactDeviceFactoryUI.this);
            });
        };

        public ContactDevPanel() {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        @Override
        protected Parent initSceneGraph() {
            // The top holds the side-by-side info row above the stacked option panes; the bottom
            // holds OK/Cancel.
            BorderPane pane = new BorderPane();
            VBox mainBox = new VBox(5);

            // Zero spacing keeps the titled panes flush against each other.
            VBox optionsVBox = new VBox(0);

            // Contact info.
            {
                mFromContactInfoBox = new ContactDevInfoBox("From");
                mToContactInfoBox = new ContactDevInfoBox("To");

                // The swap button sits between the two info boxes, so the row reads From, swap,
                // To.
                Button flipBtn = createSwapFromToDevBtn();

                HBox contactInfosHBox = new HBox(10, mFromContactInfoBox, flipBtn, mToContactInfoBox);
                contactInfosHBox.setAlignment(Pos.CENTER);
                contactInfosHBox.setPadding(new Insets(10, 10, 10, 10));

                mainBox.getChildren().add(contactInfosHBox);
            }

            // Contact Pin
            {
                mContactPinPane = new ContactPinPane();
                optionsVBox.getChildren().add(mContactPinPane);
            }

            // Contact Device
            {
                mContactDevPane = new ContactDevPane();
                optionsVBox.getChildren().add(mContactDevPane);
                // Sets the pane's title, enabled state and expansion from whether the target
                // template is already an abstract contact device.
                mContactDevPane.refresh();
            }

            // Advanced Options
            {
                mAdvanceOptionsPane = new AdvancedOptionsPane();
                optionsVBox.getChildren().add(mAdvanceOptionsPane);
            }

            mainBox.getChildren().add(optionsVBox);
            pane.setTop(mainBox);

            // Ok, Cancel buttons.
            {
                // The OK handler is handed to the shared OK/Cancel bar along with the owning
                // dialog.
                HBox okCancelHBox = new OkCancelHBox(ContactDeviceFactoryUI.this, mOkHandler);
                pane.setBottom(okCancelHBox);
            }

            // This must run after every pane above exists, because it writes to the info boxes,
            // the pin pane and the contact device pane. It also replaces the combo lists that were
            // first filled from side B with the lists for the actual target side.
            updateContactDevPane();

            return pane;
        }

        private Button createSwapFromToDevBtn() {
            ATransformableIcon ti = new ATransformableIcon();
            // The swap icon is rotated 90 degrees before it is placed on the button.
            ti.setImageIcon((ImageIcon)OrbitIcons.SWAP);
            ti.setIconRot(90f);

            Button btn = new AJFXButton(ti, "Swap devices");

            // A transparent border makes the button look like a plain icon.
            String style = "-fx-border-color: transparent;";
            btn.setStyle(style);

            // Flipping the flag and then rebuilding keeps the display in line with the flag. Both
            // candidate lists are cleared and refilled, so any pad or pin device the user picked
            // is lost.
            btn.setOnAction(event -> {
                mIsCreateOnDevPathA = !mIsCreateOnDevPathA;
                updateContactDevPane();
            });

            return btn;
        }

        /**
         * Shows the non-target side as "From" and the target as "To". For example, with the flag
         * true, From shows B's path and layer, To shows A's, and the pin pane gets A's contact
         * layer and A's substrate template; with it false, the roles are reversed. The pin
         * candidates always come from the "To" side's layer.
         */
        private void updateContactDevPane() {
            if (mIsCreateOnDevPathA) {
                mFromContactInfoBox.updateDevInfo(mContactLayer.getDevicePathB(), mContactLayer.getContactLayerB());
                mToContactInfoBox.updateDevInfo(mContactLayer.getDevicePathA(), mContactLayer.getContactLayerA());
                mContactPinPane.updateCandidatePad(mContactLayer.getContactLayerA());
                // A die template switches the pin pane to Device mode; any other template switches
                // it to Padstack mode.
                mContactPinPane.updateDefaultPadType(mContactLayer.getSubstrateDeviceTemplateA());
            } else {
                mFromContactInfoBox.updateDevInfo(mContactLayer.getDevicePathA(), mContactLayer.getContactLayerA());
                mToContactInfoBox.updateDevInfo(mContactLayer.getDevicePathB(), mContactLayer.getContactLayerB());
                mContactPinPane.updateCandidatePad(mContactLayer.getContactLayerB());
                mContactPinPane.updateDefaultPadType(mContactLayer.getSubstrateDeviceTemplateB());
            }

            // Re-checks the existing-contact-device state because the target template may have
            // changed.
            mContactDevPane.refresh();
        }

        /// OK function
        private void cpGenerateContactDevice() {
            // Clears any leftover _ContactDeviceFactory before creating a new one from the layer
            // key and the flag; %b renders the flag as true or false in the script.
            Cp.exec("unset(\"_ContactDeviceFactory\");");
            Cp.exec("_ContactDeviceFactory = new com.velvevik.orbit.factory.ContactDeviceFactory(curDb(), \"%s\", %b)",
                    mContactLayer.getKeyStr(), mIsCreateOnDevPathA);

            // pin config.
            {
                // The prefix is always sent, as an empty string when the field is blank, because
                // the getter trims the text.
                Cp.exec("_ContactDeviceFactory.setContactPinPrefix(\"%s\")",
                        mContactPinPane.getSelectedPinPrefix());

                // Only one pin mode is configured. Device mode sends the create flag and, if a
                // template is chosen, its key string. Padstack mode sends a pad template name only
                // when one is chosen. The "Match Contact Pad" entry returns null, so nothing is
                // sent and the factory keeps its own choice.
                if (mContactPinPane.isPinDev()) {
                    Cp.exec("_ContactDeviceFactory.setCreatePinDev(true)");
                    if (mContactPinPane.getSelectedPinDevTKeyStr() != null)
                        Cp.exec("_ContactDeviceFactory.setContactPinDevT(\"%s\")",
                                mContactPinPane.getSelectedPinDevTKeyStr());
                } else {
                    if (mContactPinPane.getSelectedPadName() != null)
                        Cp.exec("_ContactDeviceFactory.setContactPadTemplate(\"%s\")",
                                mContactPinPane.getSelectedPadName());
                }
            }

            // Contact device.
            {
                // Scribe values are sent only when both "Create contact device" and "Extents" are
                // checked. Blank or non-numeric fields go out as 0, and %dL writes long literals,
                // so 25 becomes "25L".
                if (mContactDevPane.createContactDev()) {
                    Cp.exec("_ContactDeviceFactory.setCreateContactDev(true)");
                    if (mContactDevPane.hasExtents()) {
                        Cp.exec("_ContactDeviceFactory.setContactDeviceScribe(%dL, %dL, %dL, %dL)",
                                mContactDevPane.getNorthScribe(), mContactDevPane.getSouthScribe(),
                                mContactDevPane.getEastScribe(), mContactDevPane.getWestScribe());
                    }
                }
            }

            // Advanced options config.
            {
                // Each advanced setting is sent only when it is on, so options left off keep the
                // factory's defaults.
                if (mAdvanceOptionsPane.specifyPinNet())
                    Cp.exec("_ContactDeviceFactory.setCsvPinMap(\"%s\")",
                            mAdvanceOptionsPane.getCsvFilePath());
                if (mAdvanceOptionsPane.isOnlySelectedPins())
                    Cp.exec("_ContactDeviceFactory.setOnlySelectedPins(true)");
                if (mAdvanceOptionsPane.isInferHierarchy())
                    Cp.exec("_ContactDeviceFactory.setInferDeviceHierarchy(true)");
                if (mAdvanceOptionsPane.isAutoConnectNets())
                    Cp.exec("_ContactDeviceFactory.setInferNetMap(true)");
            }

            // The script variable is unset right after execute, so the factory object does not
            // outlive this run.
            Cp.exec("_ContactDeviceFactory.execute();");
            Cp.exec("unset(\"_ContactDeviceFactory\");");
        }

        /**
         * Keeps a fixed title and separator; the grid of device and layer rows below them is
         * replaced on each update.
         */
        private class ContactDevInfoBox extends VBox {
            private GridPane mGridPane;

            /**
             * Both row labels are fields reused by every rebuilt grid; they can be added to a new
             * grid because the old grid has been removed first.
             */
            private Label mDevLabel = new Label("Device: ");
            private Label mLayerLabel = new Label("Layer: ");

            protected ContactDevInfoBox(String title) {
                super(5);
                Label titleLabel = new Label(title);
                getChildren().add(titleLabel);
                getChildren().add(new Separator());

                // The minimum width keeps both boxes readable on either side of the swap button.
                setMinWidth(250);
            }

            protected void updateDevInfo(DevicePath devPath, Layer layer) {
                // Both arguments must be non-null; the assert only checks this when assertions are
                // enabled.
                assert (devPath != null && layer != null);

                // The grid is null on the first call; after that the previous grid is dropped so
                // that only one device/layer grid is shown.
                if (mGridPane != null)
                    getChildren().remove(mGridPane);

                loadDevInfoPane(devPath, layer);
            }

            private void loadDevInfoPane(DevicePath devPath, Layer layer) {
                assert (devPath != null && layer != null);

                // The grid has three columns, label, icon and text, in two rows: the device on row
                // 0 and the layer on row 1.
                mGridPane = new GridPane();
                mGridPane.setHgap(10);

                // The label may span several lines when the path has more than one full path.
                Label devPathLabel = new Label(getFullPathsString(devPath));
                ImageView devImageView = getDevImageView(devPath);

                Label contactlayerLabel = new Label(layer.getName());
                ImageView layerImageView = getLayerImageView(devPath, layer);

                mGridPane.add(mDevLabel, 0, 0);
                mGridPane.add(devImageView, 1, 0);
                mGridPane.add(devPathLabel, 2, 0);

                mGridPane.add(mLayerLabel, 0, 1);
                mGridPane.add(layerImageView, 1, 1);
                mGridPane.add(contactlayerLabel, 2, 1);

                getChildren().add(mGridPane);
            }

            private ImageView getDevImageView(DevicePath devPath) {
                assert (devPath != null);

                // Uses the same template icon as the database explorer, converted to a JavaFX
                // image.
                Image devImage = JFXUtil.getFxImage(DbExplorerPanel
                        .getIconForTemplate(devPath.getDeviceTemplate()));
                return new ImageView(devImage);
            }

            private ImageView getLayerImageView(DevicePath devPath, Layer layer) {
                assert (devPath != null && layer != null);

                // Takes the layer's colour for this device path from the current colorizer and
                // draws it as a 12 by 12 swatch.
                ViewColorizer colorizer = OrbitIO.getCurColorizer();
                APatternColor color = colorizer.getColor(devPath, layer, true);

                Image layerImage = JFXUtil.getFxImage(new AColorIcon(12, 12, color.getColor()));

               return new ImageView(layerImage);
            }

            private String getFullPathsString(DevicePath devPath) {
                assert (devPath != null);

                // Joins the path strings with the platform line separator (%n), so two paths p1
                // and p2 become p1, a line break, then p2. When there are no strings, the path's
                // escaped string is shown instead.
                return devPath.getAllFullPaths()
                              .mapAndNonNull(DevicePath::toString)
                              .reduce((pathStr1, pathStr2) -> String.format("%s%n%s", pathStr1, pathStr2))
                              .orElse(devPath.escapedString());
            }
        }

        /**
         * Two exclusive modes, each with its own combo box: a padstack (pad template) or a pin
         * device template, plus a prefix field that is sent in either mode.
         */
        private class ContactPinPane extends TitledPane {
            private RadioButton mPadStackRBtn;
            private RadioButton mDevRBtn;

            private TextField mPinPrefixTxtFld;

            private ComboBox<PadTemplate> mPadTComboBox;
            private ComboBox<DeviceTemplate> mPinDevTComboBox;

            public ContactPinPane() {
                 GridPane grid = new GridPane();
                 grid.setHgap(10);
                 grid.setVgap(10);

                 // The toggle group makes the radio buttons exclusive. Padstack is selected here,
                 // but updateDefaultPadType overrides this before the dialog is shown.
                 ToggleGroup group = new ToggleGroup();
                 mPadStackRBtn = new RadioButton("Padstack");
                 mPadStackRBtn.setToggleGroup(group);
                 mPadStackRBtn.setSelected(true);
                 GridPane.setHgrow(mPadStackRBtn, Priority.NEVER);
                 grid.add(mPadStackRBtn, 0, 0);

                 mDevRBtn = new RadioButton("Device");
                 mDevRBtn.setToggleGroup(group);
                 GridPane.setHgrow(mDevRBtn, Priority.NEVER);
                 grid.add(mDevRBtn, 0, 1);

                 mPadTComboBox = createPadTComboBox();
                 GridPane.setHgrow(mPadTComboBox, Priority.ALWAYS);
                 grid.add(mPadTComboBox, 1, 0);

                 mPinDevTComboBox = createPinDevTComboBox();
                 GridPane.setHgrow(mPinDevTComboBox, Priority.ALWAYS);
                 grid.add(mPinDevTComboBox, 1, 1);

                 // These handlers fire only on user clicks and keep exactly one combo enabled.
                 // Programmatic selection in updateDefaultPadType sets the disable states itself.
                 mPadStackRBtn.setOnAction(event -> {
                    mPadTComboBox.setDisable(!mPadStackRBtn.isSelected());
                    mPinDevTComboBox.setDisable(mPadStackRBtn.isSelected());
                 });

                 mDevRBtn.setOnAction(event -> {
                     mPadTComboBox.setDisable(mDevRBtn.isSelected());
                     mPinDevTComboBox.setDisable(!mDevRBtn.isSelected());
                 });

                 grid.add(new Label("Prefix name"), 0, 2);

                 mPinPrefixTxtFld = new TextField();
                 mPinPrefixTxtFld.setTooltip(
                         new Tooltip("Prefix name for each pin/device"));
                 grid.add(mPinPrefixTxtFld, 1, 2);

                 setText("Contact Pin");
                 setContent(grid);
            }

            /**
             * True means Device mode; OK then sends a pin device template rather than a pad
             * template.
             */
            public boolean isPinDev() {
                return mDevRBtn.isSelected();
            }

            //retrieve the keystr to be pass later to CP, to find the associated DeviceTemplate
            public String getSelectedPinDevTKeyStr () {
                // Null when the "Match Contact Pad" entry or nothing at all is selected.
                DeviceTemplate selectedPadT = mPinDevTComboBox.getSelectionModel().getSelectedItem();

                return selectedPadT == null ? null : selectedPadT.getKeyStr();
            }

            //obtains pin prefix, trimmed
            public String getSelectedPinPrefix() {
                // Surrounding spaces are dropped, so "  P " becomes "P" and a blank field becomes
                // "".
                return mPinPrefixTxtFld.getText().trim();
            }

            //retrieve the Padname to be pass later to CP, to find the associated PadTemplate
            public String getSelectedPadName() {
                // Null under the same conditions as the device template getter; otherwise the pad
                // template is identified to the script by name.
                PadTemplate selectedPadT = mPadTComboBox.getSelectionModel().getSelectedItem();

                return selectedPadT == null ? null : selectedPadT.getName();
            }

            /**
             * Rebuilds both lists for the new layer. Clearing the items drops the current
             * selection, and with no selection both getters return null, which is treated the same
             * as "Match Contact Pad".
             */
            public void updateCandidatePad(Layer padLayer) {
                updateCandidatePadT(padLayer);
                updateCandidatePinDevT(padLayer);
            }

            private void updateCandidatePadT(Layer padLayer) {
                mPadTComboBox.getItems().clear();

                List<PadTemplate> candidatePadT = getCandiatePadT(padLayer);

                // A null placeholder always comes first; the converter renders it as "Match
                // Contact Pad".
                mPadTComboBox.getItems().add(null);
                mPadTComboBox.getItems().addAll(candidatePadT);
            }

            private void updateCandidatePinDevT(Layer padLayer) {
                mPinDevTComboBox.getItems().clear();

                List<DeviceTemplate> candidatePadT = getCandidatePinDevT(padLayer);

                mPinDevTComboBox.getItems().add(null);
                mPinDevTComboBox.getItems().addAll(candidatePadT);
            }

            /**
             * Example: for a die template, Device is selected, the pad combo is disabled and the
             * pin device combo is enabled; for anything else, the reverse. The template must not
             * be null.
             */
            public void updateDefaultPadType(DeviceTemplate devT) {
                boolean isDie = devT.isDie();

                mPadStackRBtn.setSelected(!isDie);
                mPadTComboBox.setDisable(isDie);

                mDevRBtn.setSelected(isDie);
                mPinDevTComboBox.setDisable(!isDie);
            }

            private ComboBox<PadTemplate> createPadTComboBox() {
                ComboBox<PadTemplate> padTComboBox = new ComboBox<>();

                // The first list comes from side B's layer; updateContactDevPane replaces it with
                // the target side's list before the dialog is shown.
                List<PadTemplate> candidatePadT = getCandiatePadT(mContactLayer.getContactLayerB());

                padTComboBox.getItems().add(null);
                padTComboBox.getItems().addAll(candidatePadT);

                // Items are displayed by name. fromString is never needed because the combo is not
                // editable, so it returns null.
                StringConverter<PadTemplate> converter = new StringConverter<PadTemplate>() {
                    @Override public String toString(PadTemplate padT) {
                        return padT == null ? "Match Contact Pad" : padT.getName();
                    }

                    @Override public PadTemplate fromString(String string) {
                        return null;
                    }
                };
                padTComboBox.setConverter(converter);
                // Index 0 is the null "Match Contact Pad" entry, which is therefore the default.
                padTComboBox.getSelectionModel().select(0);

                // Removing the maximum width lets the combo fill its grid column, which has ALWAYS
                // horizontal grow.
                padTComboBox.setMaxWidth(Double.MAX_VALUE);

                return padTComboBox;
            }

            /**
             * Keeps every pad template in the database that has at least one shape on the given
             * layer.
             */
            private List<PadTemplate> getCandiatePadT(Layer padLayer) {
                return mDb.getObjects(PadTemplate.class)
                          .stream()
                          .filter(padT -> padT.getLayerShapes(padLayer).hasNext())
                          .collect(Collectors.toList());
            }

            private javafx.scene.control.ComboBox<DeviceTemplate> createPinDevTComboBox() {
                ComboBox<DeviceTemplate> pinDevTComboBox = new ComboBox<>();

                // initial candidates come from contact layer B
                List<DeviceTemplate> candidatePadT = getCandidatePinDevT(mContactLayer.getContactLayerB());

                // Same layout as the pad combo: the null "Match Contact Pad" entry first, then the
                // candidates, with index 0 selected.
                pinDevTComboBox.getItems().add(null);
                pinDevTComboBox.getItems().addAll(candidatePadT);

                StringConverter<DeviceTemplate> converter = new StringConverter<DeviceTemplate>() {
                    @Override
                    public String toString(DeviceTemplate padT) {
                        return padT == null ? "Match Contact Pad" : padT.getName();
                    }

                    @Override
                    public DeviceTemplate fromString(String string) {
                        return null;
                    }
                };
                pinDevTComboBox.setConverter(converter);
                pinDevTComboBox.getSelectionModel().select(0);

                pinDevTComboBox.setMaxWidth(Double.MAX_VALUE);

                return pinDevTComboBox;
            }

            private List<DeviceTemplate> getCandidatePinDevT(Layer padLayer) {
                // The candidates are templates of the layer's substrate that are pins, have a
                // single pin, and whose pin 1 has shapes on this layer.
                return padLayer.getSubstrate()
                        .getDeviceTemplates()
                        .stream()
                        .filter(pinDevT -> pinDevT.amIAPin() && pinDevT.hasSinglePin()
                                && pinDevT.getPin1()
                                    .hasShapesOnLayer(padLayer))
                        .collect(Collectors.toList());
            }
        }

        /**
         * Nested enabling: "Extents" is usable only when "Create contact device" is checked, and
         * the four scribe fields only when both are checked.
         */
        private class ContactDevPane extends TitledPane {
            private CheckBox mCreateContactDevCheckBox;
            private CheckBox mExtentsCheckBox;

            private TextField mNorthTxtFld;
            private TextField mSouthTxtFld;
            private TextField mEastTxtFld;
            private TextField mWestTxtFld;

            public ContactDevPane() {
                VBox vBox = new VBox(5);

                mCreateContactDevCheckBox = new CheckBox("Create contact device");
                vBox.getChildren().add(mCreateContactDevCheckBox);

                mExtentsCheckBox = new CheckBox("Extents");
                // The 20 and 40 pixel left indents show Extents under Create, and the fields under
                // Extents.
                mExtentsCheckBox.setPadding(new Insets(0, 0, 0, 20));
                mExtentsCheckBox.setDisable(true);
                vBox.getChildren().add(mExtentsCheckBox);

                GridPane extentsPane = new GridPane();
                extentsPane.setPadding(new Insets(0, 0, 0, 40));
                extentsPane.setVgap(5);
                extentsPane.setHgap(10);

                mNorthTxtFld = new TextField();
                extentsPane.add(new Label("North scribe"), 0, 0);
                extentsPane.add(mNorthTxtFld, 1, 0);

                mSouthTxtFld = new TextField();
                extentsPane.add(new Label("South scribe"), 2, 0);
                extentsPane.add(mSouthTxtFld, 3, 0);

                mEastTxtFld = new TextField();
                extentsPane.add(new Label("East scribe"), 0, 1);
                extentsPane.add(mEastTxtFld, 1, 1);

                mWestTxtFld = new TextField();
                extentsPane.add(new Label("West scribe"), 2, 1);
                extentsPane.add(mWestTxtFld, 3, 1);

                // The fields start disabled because both checkboxes start unchecked.
                extentsPane.setDisable(true);

                GridPane.setHgrow(mNorthTxtFld, Priority.ALWAYS);
                GridPane.setHgrow(mSouthTxtFld, Priority.ALWAYS);
                GridPane.setHgrow(mEastTxtFld, Priority.ALWAYS);
                GridPane.setHgrow(mWestTxtFld, Priority.ALWAYS);

                // Unchecking Create disables Extents but keeps its checked state. This is harmless
                // because OK reads hasExtents only when createContactDev is true.
                mCreateContactDevCheckBox.setOnAction(event -> {
                    mExtentsCheckBox.setDisable(!mCreateContactDevCheckBox.isSelected());
                    extentsPane.setDisable(!mCreateContactDevCheckBox.isSelected()
                            || !mExtentsCheckBox.isSelected());
                });
                mExtentsCheckBox.setOnAction(event -> {
                    extentsPane.setDisable(!mCreateContactDevCheckBox.isSelected()
                            || !mExtentsCheckBox.isSelected());
                });

                vBox.getChildren().add(extentsPane);

                setText("Contact Device");
                setContent(vBox);
            }

            /**
             * When the target template is already an abstract contact device, the pane is retitled
             * "Contact Device Exist", disabled and collapsed; otherwise it is enabled and
             * expanded.
             */
            public void refresh() {
                boolean hasAbstractContactDev = hasAbstractContactDev();

                final String txt = hasAbstractContactDev ? "Contact Device Exist" : "Contact Device";
                setText(txt);
                setDisable(hasAbstractContactDev);
                setExpanded(!hasAbstractContactDev);
            }

            public boolean createContactDev() {
                return mCreateContactDevCheckBox.isSelected();
            }

            public boolean hasExtents() {
                return mExtentsCheckBox.isSelected();
            }

            public long getNorthScribe() {
                final Long value = parseScribe(mNorthTxtFld.getText());
                // Missing or invalid text becomes 0, for example " 15 " gives 15, while "abc" and
                // "" give 0.
                return value == null ? 0 : value;
            }

            public long getSouthScribe() {
                Long value = parseScribe(mSouthTxtFld.getText());
                return value == null ? 0 : value;
            }

            public long getEastScribe() {
                Long value = parseScribe(mEastTxtFld.getText());
                return value == null ? 0 : value;
            }

            public long getWestScribe() {
                Long value = parseScribe(mWestTxtFld.getText());
                return value == null ? 0 : value;
            }

            // Empty or invalid text yields null.
            private Long parseScribe(String text) {
                // A number outside the long range also throws NumberFormatException, so it yields
                // null and ends up as 0.
                if (text == null)
                    return null;
                try {
                    return Long.parseLong(text.trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            private boolean hasAbstractContactDev() {
                // Checks only the target side's template, the one chosen by the shared flag.
                if (mIsCreateOnDevPathA)
                    return mContactLayer.getDeviceTemplateA().getIsAbstractContactDevice();

                return mContactLayer.getDeviceTemplateB().getIsAbstractContactDevice();
            }
        }

        /**
         * Holds the optional pin-net CSV and three factory flags; it starts collapsed.
         */
        private class AdvancedOptionsPane extends TitledPane {
            private PinNetBox mPinNetConfigBox;

            private CheckBox mOnlySelectedPinsCheckBox;
            private CheckBox mInferHierarchyCheckBox;
            private CheckBox mAutoConnectNetsCheckBox;

            public AdvancedOptionsPane() {
                VBox box = new VBox(10);

                mPinNetConfigBox = new PinNetBox();
                box.getChildren().add(mPinNetConfigBox);

                mOnlySelectedPinsCheckBox = new CheckBox("Only Selected Pins");
                mOnlySelectedPinsCheckBox.setTooltip(new Tooltip("Create contact pins only"
                        + "for the selected pins."));
                mOnlySelectedPinsCheckBox.setSelected(false);
                box.getChildren().add(mOnlySelectedPinsCheckBox);

                mInferHierarchyCheckBox = new CheckBox("Infer Device Hierarchy");
                mInferHierarchyCheckBox.setTooltip(new Tooltip("Move the reference device "
                        + "under the contact device."));
                mInferHierarchyCheckBox.setSelected(false);
                box.getChildren().add(mInferHierarchyCheckBox);

                mAutoConnectNetsCheckBox = new CheckBox("Auto-Connect Net");
                mAutoConnectNetsCheckBox.setTooltip(new Tooltip("Generate net mapping "
                        + "between the contact devices."));
                // Auto-connect is the only option that starts checked, so unless the user clears
                // it OK sends setInferNetMap(true).
                mAutoConnectNetsCheckBox.setSelected(true);
                box.getChildren().add(mAutoConnectNetsCheckBox);

                setText("Advanced Options");
                setContent(box);
                setExpanded(false);
            }

            public boolean specifyPinNet() {
                // Only when this is true does OK read the CSV path and pass it to the factory.
                return mPinNetConfigBox.specifyPinNet();
            }

            public String getCsvFilePath() {
                return mPinNetConfigBox.getCsvFilePath();
            }

            public boolean isOnlySelectedPins() {
                return mOnlySelectedPinsCheckBox.isSelected();
            }

            public boolean isInferHierarchy() {
                return mInferHierarchyCheckBox.isSelected();
            }

            public boolean isAutoConnectNets() {
                return mAutoConnectNetsCheckBox.isSelected();
            }
        }

        /**
         * A checkbox that gates a CSV file chooser; the path is used only while the box is
         * checked.
         */
        private class PinNetBox extends HBox {
            private CheckBox mPinNetCheckBox = new CheckBox("Pin Net Configuration File");
            private AJFXFileChooserControl mPinNetFileChooser;

            public PinNetBox() {
                super(10);
                mPinNetCheckBox.setTooltip(new Tooltip("Specify a configuration file for customized net of pin."));
                HBox.setHgrow(mPinNetCheckBox, Priority.NEVER);
                getChildren().add(mPinNetCheckBox);

                // The chooser is owned by the dialog, limited to CSV files, and opens for reading;
                // it stays disabled until the checkbox is ticked.
                mPinNetFileChooser = new AJFXFileChooserControl(ContactDeviceFactoryUI.this);
                mPinNetFileChooser.addChoosableFileFilter(AJFXFileChooser.CSV_FILE_FILTER);
                mPinNetFileChooser.setUseSaveChooser(false);
                mPinNetFileChooser.setDisable(true);
                HBox.setHgrow(mPinNetFileChooser, Priority.ALWAYS);
                getChildren().add(mPinNetFileChooser);

                mPinNetCheckBox.setOnAction(event -> {
                    mPinNetFileChooser.setDisable(!mPinNetCheckBox.isSelected());
                });

                setAlignment(Pos.CENTER);

                // Pin the panel's current minimum size.
                ContactDevPanel.this.setMinimumSize(ContactDevPanel.this.getMinimumSize());
            }

            public boolean specifyPinNet() {
                return mPinNetCheckBox.isSelected();
            }

            public String getCsvFilePath() {
                // The path is placed inside quotes in the setCsvPinMap script command without any
                // change.
                return mPinNetFileChooser.getPath();
            }
        }
    }
}
