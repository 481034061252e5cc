/*
 * Shows a dialog that lists bump device templates, one per row, each with a combo box to pick one
 * of its terms. Each template gets a BumpSelectedInfo in a shared map when the dialog is built.
 * The combo box listeners write the chosen term into that map. The map itself becomes the dialog
 * result only when OK is pressed. Any other button makes the result converter return null, so
 * showAndWait yields an empty Optional.
 */
package com.velvevik.orbit.bump;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.orbit.DeviceFilters;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.jfxui.EditorTableView;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class BumpContentsChooserDlg extends ChoiceDialog<Map<DeviceTemplate, BumpSelectedInfo>>
{
    private static final String TITLE = "Bump Contents";
    private static final String HEADER_TEXT = "Bump has multiple terms";

    private final Map<DeviceTemplate, BumpSelectedInfo> bumpDevT2SelectedInfo = new HashMap<>();

    // /////////////////////////////////////////////////////////
    // static methods
    // /////////////////////////////////////////////////////////
    public static Optional<Map<DeviceTemplate, BumpSelectedInfo>> showAndWait(Window owner, DevicePath devPath)
    {
        // distinct keeps one entry per template when several bump children share it, so each
        // template gets one row and one map key.
        ArrayList<DeviceTemplate> bumpDevTs =
            AUtil.arrayList(devPath.getDeviceTemplate().getChildren(DeviceFilters.FILTER_BUMP)
                .filter(devT -> devT.getTerms().ifExactlyOne().isEmpty()) // not exactly one term
                .mapAndNonNull(Device::getTemplate)
                .distinct());
        return showAndWait(owner, bumpDevTs);
    }

    public static Optional<Map<DeviceTemplate, BumpSelectedInfo>> showAndWait(Window owner,
        List<DeviceTemplate> bumpDevTs)
    {
        // A null list yields an empty Optional, but an empty list yields an empty map without
        // showing the dialog, so callers can tell the two apart.
        if ( bumpDevTs == null ) {
            return Optional.empty();
        }
        if ( bumpDevTs.isEmpty() ) {
            return Optional.of(Collections.emptyMap());
        }
        BumpContentsChooserDlg dlg = new BumpContentsChooserDlg(bumpDevTs);
        JFXUtil.tryToAddTitleIcon(dlg);
        JFXUtil.placeDialogPos(dlg, owner);
        return dlg.showAndWait();
    }

    // /////////////////////////////////////////////////////////
    // Private constructor and methods
    // /////////////////////////////////////////////////////////
    private BumpContentsChooserDlg(List<DeviceTemplate> bumpDevTs)
    {
        // Every selected term starts as null until that row's combo box is built; rows follow the
        // HashMap's key order, not the input list order.
        bumpDevTs.forEach(bump -> bumpDevT2SelectedInfo.put(bump, new BumpSelectedInfo(bump)));
        initUI();
    }

    private void initUI()
    {
        this.setTitle(TITLE);
        this.setHeaderText(HEADER_TEXT);
        this.setResizable(true);

        DialogPane dlgPane = this.getDialogPane();

        // Keeps the pane from shrinking below its preferred height when the resizable dialog is
        // made smaller.
        dlgPane.setMinHeight(Region.USE_PREF_SIZE);

        // ////////////////////////////////
        // Content
        // ////////////////////////////////
        VBox contentBox = new VBox(8.0);
        {
            // info label
            Label infoLabel = new Label("Choose a term in the bump device template.");
            VBox.setVgrow(infoLabel, Priority.NEVER);
            contentBox.getChildren().add(infoLabel);

            // BumpTableView
            BumpTableView tableView = new BumpTableView();
            VBox.setVgrow(tableView, Priority.NEVER);
            contentBox.getChildren().add(tableView);
        }

        // ////////////////////////////////
        // DialogPane
        // ////////////////////////////////
        dlgPane.setContent(contentBox);

        // result only when confirmed with OK
        this.setResultConverter(dlgBtn -> {
            if ( dlgBtn == ButtonType.OK ) {
                // Returns the same live map that the combo listeners have been updating, not a
                // copy.
                return bumpDevT2SelectedInfo;
            }
            return null;
        });
    }

    // ///////////////////////////////////////////////////////////////////////////
    // BumpTableView
    // ///////////////////////////////////////////////////////////////////////////
    private class BumpTableView extends EditorTableView<DeviceTemplate>
    {
        public BumpTableView()
        {
            getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            getSelectionModel().setCellSelectionEnabled(true);
            setEditable(true);
            setPrefHeight(100);
        }

        @Override
        protected List<DeviceTemplate> getItemList()
        {
            return AUtil.arrayList(bumpDevT2SelectedInfo.keySet());
        }

        @Override
        protected void initHeader()
        {
            initRowNumCol();
        }

        @Override
        protected void bindKeys()
        {
            // no custom key bindings
        }

        /**
         * Despite its name, this also adds the name and term columns after the row-number column.
         */
        private void initRowNumCol()
        {
            addNewRowNumCol();
            initNameCol();
            initTermCol();
        }

        private void initNameCol()
        {
            EditorTableColumn<String> col = addNewEditorTableColumn("Bump Template", s -> s, DeviceTemplate::getName);
            col.setSortable(false);
            col.setPrefWidth(200);
            col.setCellValueFactory(col.newSimpleObjectFactory());
            col.setCellFactory(col.newValueTextCellFactory());
        }

        private void initTermCol()
        {
            // The cell value is the template's first term, or null if it has none; the combo box
            // reads its template from that term.
            EditorTableColumn<Term> col = addNewEditorTableColumn("Bump Term", Term::getName,
                devT -> devT.getTerms().findFirst().orElse(null));
            col.setSortable(false);
            col.setPrefWidth(200);
            col.setCellValueFactory(col.newSimpleObjectFactory());
            col.setCellFactory(param -> new TableCell<DeviceTemplate, Term>() {
                @Override
                public void updateItem(Term item, boolean empty)
                {
                    super.updateItem(item, empty);
                    if ( !empty ) {
                        // A new combo box is built on every updateItem, and its select(0) stores
                        // the first term again, so a cell refresh overwrites an earlier choice.
                        ComboBox comboBox = createTermComboBox(item);
                        setGraphic(comboBox);
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    }
                    else {
                        setGraphic(null);
                    }
                }

                private ComboBox<Term> createTermComboBox(Term item)
                {
                    DeviceTemplate bumpDevT = item.getDeviceTemplate();
                    ComboBox comboBox = new ComboBox();
                    ArrayList bumpTerms = AUtil.arrayList(bumpDevT.getTerms());
                    comboBox.getItems().setAll(bumpTerms);

                    // Added before select(0), so the initial selection already fires it and
                    // records the first term as the default.
                    comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue,
                        newValue) -> bumpDevT2SelectedInfo.get(bumpDevT).setTerm((Term) newValue));

                    StringConverter converter = new StringConverter<Term>() {
                        @Override
                        public String toString(Term item)
                        {
                            // Null items show no text; fromString returns null.
                            return (item == null) ? null : item.getName();
                        }

                        @Override
                        public Term fromString(String string)
                        {
                            return null;
                        }
                    };
                    comboBox.setConverter(converter);
                    comboBox.getSelectionModel().select(0);
                    // Lets the combo box stretch to the column's width instead of staying at its
                    // preferred size.
                    comboBox.setMaxWidth(Double.MAX_VALUE);

                    return comboBox;
                }
            });
        }
    } // End of BumpTableView class
}
