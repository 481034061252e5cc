/*
 * A modal options dialog for a database explorer panel. The static show method builds it over the
 * main window, and the constructor stores the explorer before calling init. createJfxPanel
 * supplies a ConfigPanel whose controls are grouped into titled panes and an accordion. Each
 * control takes its starting state from the explorer, from NodeIcons for the current design, or
 * from NodeOptions, and its listener writes every change back at once, so nothing waits for OK.
 * The OK handler then closes the dialog and refreshes the explorer so the options already written
 * take effect.
 */
package com.velvevik.orbit.ui.side_panels;

import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitUIMisc;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;
import com.velvevik.tools.dbexplorer.NodeIcons;
import com.velvevik.tools.dbexplorer.NodeOptions;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Design Explorer options
 */
public class DbExplorerConfigDialog extends AJFXDialog {

    /**
     * Explorer being configured: the relations checkbox reads and sets its display mode, and the
     * OK handler refreshes it.
     */
    protected final DbExplorerPanel mExplorer;

    /**
     * Show the options dialog for an explorer.
     * 
     * @param explorer  the associated explorer
     */
    public static void show(DbExplorerPanel explorer) {
        // The title is built from the explorer's name, so an explorer named "Designs" gives
        // "Designs - Properties".
        String title = String.format("%s - Properties", explorer.getName());
        DbExplorerConfigDialog dialog = new DbExplorerConfigDialog(OrbitIO.getMainWindow(), title, explorer);
        dialog.setVisible(true);
        dialog.setResizable(false);
    }

    /**
     * Constructor
     * 
     * @param owner  the owner window
     * @param title  title of the dialog
     * @param explorer  the associated explorer
     */
    public DbExplorerConfigDialog(Window owner, String title, DbExplorerPanel explorer) {
        super(owner, title);
        // Assigned before init() so the explorer is already set when init runs.
        this.mExplorer = explorer;
        init();
        // Modality is set only after init has run.
        setModal(true);
    }

    /**
     * Create the main entry panel
     * 
     * @method createJfxPanel
     *
     * @return created panel
     */
    @Override
    protected AJFXPanel createJfxPanel() {
        // Returns a new inner ConfigPanel, which can reach this dialog's mExplorer and mOkHandler.
        return new ConfigPanel();
    }

    /**
     * Options panel
     */
    private class ConfigPanel extends AJFXPanel {

        /**
         * Preferred pixel size that the constructor gives to the panel, 600 wide by 460 high.
         */
        private static final int PANEL_WIDTH = 600;
        private static final int PANEL_HEIGHT = 460;

        /**
         * Constructor
         */
        public ConfigPanel() {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        /**
         * Builds the layout: a top VBox holding a row with the Extra and Icon panes above an
         * accordion of Device, Net and Pin panes, and a right-aligned OK button along the bottom
         * of the BorderPane.
         */
        @Override
        protected Parent initSceneGraph() {

            BorderPane pane = new BorderPane();
            pane.setPadding(new Insets(5.0, 5.0, 5.0, 5.0));

            TitledPane extraBox = new TitledPane("Extra Information", getExtraPane());
            // The Extra and Icon panes sit outside the accordion, so turning off collapsing keeps
            // them always open.
            extraBox.setCollapsible(false);
            TitledPane iconBox = new TitledPane("Icon Descoration", getIconPane());
            iconBox.setCollapsible(false);
            TitledPane deviceBox = new TitledPane("Device", getDevicePane());
            // The Net and Pin panes are added to the accordion below and can be expanded from
            // there.
            TitledPane netBox = new TitledPane("Net", getNetPane());
            TitledPane pinBox = new TitledPane("Pin", getPinPane());

            VBox main = new VBox(10.0);

            HBox misc = new HBox(5.0);
            Accordion accordion = new Accordion();
            accordion.getPanes().addAll(deviceBox,
                                        netBox,
                                        pinBox);
            // A JavaFX Accordion shows at most one expanded pane, so the Device pane is open first
            // and opening Net or Pin closes it.
            accordion.setExpandedPane(deviceBox);

            misc.getChildren().addAll(extraBox, iconBox);
            VBox.setVgrow(extraBox, Priority.ALWAYS);
            HBox.setHgrow(extraBox, Priority.ALWAYS);
            VBox.setVgrow(iconBox, Priority.ALWAYS);
            HBox.setHgrow(iconBox, Priority.ALWAYS);
            VBox.setVgrow(misc, Priority.ALWAYS);
            // The preferred heights 100 and 300 plus the VBox spacing of 10 come to 410 of the
            // 460-pixel panel, which leaves room for the padding and the OK row.
            misc.setPrefHeight(100.0);
            accordion.setPrefHeight(300);
            main.getChildren().addAll(misc, accordion);

            // mOkHandler is the field declared at the end of the dialog, which closes the window
            // and then refreshes the explorer.
            AJFXButton okBtn = AJFXButton.createOkBtn(mOkHandler);
            HBox bottom = new HBox(5.0);
            bottom.getChildren().add(okBtn);
            bottom.setAlignment(Pos.CENTER_RIGHT);

            pane.setTop(main);
            pane.setBottom(bottom);

            return pane;
        }

        /**
         * Create extra pane
         */
        public Pane getExtraPane() {
            Pane extraBox = new VBox(5.0);

            CheckBox showRelations = new CheckBox("Show Relations");
            // Starts from the explorer's current relation setting. The listener maps checked to
            // RELATION_DISPLAY.DISPLAY and unchecked to RELATION_DISPLAY.HIDE.
            showRelations.setSelected(mExplorer.isShowRelations());
            showRelations.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
                    if (newVal) {
                        mExplorer.setRelationDisplay(DbExplorerPanel.RELATION_DISPLAY.DISPLAY);
                    } else {
                        mExplorer.setRelationDisplay(DbExplorerPanel.RELATION_DISPLAY.HIDE);
                    }
                }
            });

            extraBox.getChildren().add(showRelations);

            return extraBox;
        }

        /**
         * Create icon pane
         */
        public Pane getIconPane() {
            VBox iconBox = new VBox(5.0);

            CheckBox showDeviceDir = new CheckBox("Show Device Direction");
            CheckBox showBumpDir = new CheckBox("Show Bump Direction");
            CheckBox showContactAttr = new CheckBox("Show Contact Attribute");

            // The design of the current database is used only to read the starting state of the
            // three boxes. The NodeIcons setters in the listeners take only the new flag.
            Design design = Design.getDesign(OrbitIO.getCurDb());

            showDeviceDir.setSelected(NodeIcons.isShowDeviceDirection(design));
            showDeviceDir.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
                    NodeIcons.setShowDeviceDirection(newVal);
                }
            });
            // Same pattern as above: the box starts from the design's current setting and passes
            // each new value straight to NodeIcons.
            showBumpDir.setSelected(NodeIcons.isShowBumpDirection(design));
            showBumpDir.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
                    NodeIcons.setShowBumpDirection(newVal);
                }
            });
            showContactAttr.setSelected(NodeIcons.isShowContactAttribute(design));
            showContactAttr.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
                    NodeIcons.setShowContactAttribute(newVal);
                }
            });

            iconBox.getChildren().addAll(showDeviceDir,
                                         showBumpDir,
                                         showContactAttr);

            return iconBox;
        }

        /**
         * Create pin pane
         */
        public Pane getPinPane() {
            HBox pinBox = new HBox(10.0);

            CheckBox typeCb = new CheckBox("Group By Type");
            // Pin grouping by type is read from and written to NodeOptions.
            typeCb.setSelected(NodeOptions.getGroupPinByType());
            typeCb.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
                    NodeOptions.setGroupPinByType(newVal);
                }
            });

            pinBox.getChildren().add(typeCb);

            return pinBox;
        }

        /**
         * Create net pane
         */
        public Pane getNetPane() {
            HBox netBox = new HBox(10.0);

            VBox filterNetBox = new VBox(5.0);
            VBox groupNetBox = new VBox(5.0);
            VBox sortNetBox = new VBox(5.0);

            filterNetBox.getChildren().addAll(new Label("Filter"), new Separator());
            final ToggleGroup netFilterGroup = new ToggleGroup();
            // Adds one radio button per net filter from OrbitIO, with the filter's description as
            // its tooltip. The filter object is kept as user data so the group listener can read
            // it back.
            for (DeviceTemplate.NetFilter nf : OrbitIO.getOrbitIO().getNetFilters()) {
                RadioButton option = new RadioButton(nf.getName());
                Tooltip tooltip = new Tooltip();
                tooltip.setText(nf.getDescription());
                option.setTooltip(tooltip);
                option.setToggleGroup(netFilterGroup);
                // Compares by reference, so an option is preselected only when it is the same
                // filter instance that NodeOptions holds as the default.
                option.setSelected(nf == NodeOptions.getDefaultNetFilter());
                option.setUserData(nf);
                filterNetBox.getChildren().add(option);
            }

            netFilterGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
                @Override
                public void changed(ObservableValue<? extends Toggle> ov, Toggle oldVal, Toggle newVal) {
                    // Reads the toggle from the group rather than newVal. A selection cleared to
                    // null is skipped, so the stored default filter is left unchanged.
                    if (netFilterGroup.getSelectedToggle() != null) {
                        DeviceTemplate.NetFilter nf = (DeviceTemplate.NetFilter)netFilterGroup.getSelectedToggle().getUserData();
                        NodeOptions.setDefaultNetFilter(nf);
                    }
                }
            });

            CheckBox intfCb = new CheckBox("Interface");
            CheckBox pgCb = new CheckBox("Power/Ground Signal");

            // Both grouping checkboxes start from NodeOptions, and each listener writes its own
            // flag back.
            intfCb.setSelected(NodeOptions.getGroupNetByInterface());
            pgCb.setSelected(NodeOptions.getGroupNetByPowerSignal());

            intfCb.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
                    NodeOptions.setGroupNetByInterface(newVal);
                }
            });

            pgCb.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
                    NodeOptions.setGroupNetByPowerSignal(newVal);
                }
            });

            groupNetBox.getChildren().addAll(new Label("Group"), new Separator());
            groupNetBox.getChildren().addAll(intfCb, pgCb);

            sortNetBox.getChildren().addAll(new Label("Sort"), new Separator());
            final ToggleGroup sortGroup = new ToggleGroup();
            // One radio button per SortType constant, in declaration order. The constant is kept
            // as user data, and the button for the current sort type starts selected.
            for (NodeOptions.SortType t : NodeOptions.SortType.values()) {
                RadioButton option = new RadioButton(t.getName());
                Tooltip tooltip = new Tooltip();
                tooltip.setText(t.getDescription());
                option.setTooltip(tooltip);
                option.setToggleGroup(sortGroup);
                option.setSelected(t == NodeOptions.getSortType());
                option.setUserData(t);
                sortNetBox.getChildren().add(option);
            }

            sortGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
                @Override
                public void changed(ObservableValue<? extends Toggle> ov, Toggle oldVal, Toggle newVal) {
                    // As with the filter group, a null selection leaves the stored sort type
                    // unchanged.
                    if (sortGroup.getSelectedToggle() != null) {
                        NodeOptions.SortType sortType = (NodeOptions.SortType)sortGroup.getSelectedToggle().getUserData();
                        NodeOptions.setSortType(sortType);
                    }
                }
            });

            netBox.getChildren().addAll(filterNetBox,
                                        groupNetBox,
                                        sortNetBox);

            return netBox;
        }

        /**
         * Create device pane
         */
        public Pane getDevicePane() {
            HBox deviceBox = new HBox(5.0);
            VBox groupDeviceBox = new VBox(5.0);

            GridPane typeList = new GridPane();
            typeList.setHgap(16.0);

            groupDeviceBox.getChildren().addAll(new Label("Group"),  new Separator(), typeList);
            // Collects every type checkbox so that any one listener can rebuild the full
            // selection.
            final List<CheckBox> group = new ArrayList<>();

            int counter = 0;
            // One checkbox per entry in OrbitUIMisc.GroupDeviceTemplateTypes, checked when
            // NodeOptions already groups that type.
            for (DeviceTemplate.Type t : OrbitUIMisc.GroupDeviceTemplateTypes) {
                CheckBox cb = new CheckBox(t.toString());
                cb.setUserData(t);
                cb.setSelected(NodeOptions.getDeviceGroupTypes().contains(t));
                cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
                        // Rebuilds the whole set from all checkboxes on each change, so
                        // NodeOptions always receives the full current selection. For example,
                        // checking B while A and C are checked stores {A, B, C}.
                        Set<DeviceTemplate.Type> selTypes = new HashSet<>();
                        for (CheckBox c: group) {
                            if (c.isSelected()) {
                                selTypes.add((DeviceTemplate.Type)c.getUserData());
                            }    
                        }
                        NodeOptions.setDeviceGroupTypes(selTypes);
                    }
                });
                // Grid position comes from the running counter: the fourth type (counter 3) goes
                // to column 3%2 = 1, row 3/2 = 1.
                group.add(cb);
                // two columns, filled row by row
                typeList.add(cb, counter%2, counter/2);
                ++ counter;
            }

            VBox extraGroupBox = new VBox(5.0);
            CheckBox unplacedCb = new CheckBox("Show Unplaced Group");
            // Grouping of unplaced devices is read from and written to NodeOptions.
            unplacedCb.setSelected(NodeOptions.getGroupUnplacedDevice());
            unplacedCb.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
                    NodeOptions.setGroupUnplacedDevice(newVal);
                }
            });
            extraGroupBox.getChildren().addAll(new Label("Extra"),  new Separator(), unplacedCb);

            deviceBox.getChildren().addAll(groupDeviceBox, extraGroupBox);
            return deviceBox;
        }

    }

    /**
     * Option changes have already been applied by the control listeners, so OK only closes the
     * dialog and then refreshes the explorer so its display picks up the new settings.
     */
    EventHandler<ActionEvent> mOkHandler = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent e) {
            UIUtil.closeWindow(DbExplorerConfigDialog.this);
            mExplorer.refresh();
        }
    };
}
