/*
 * Non-modal dialog for browsing and editing constraints. It first runs a rule set preparation
 * command in a transaction, then builds a panel with a menu bar and a refresh toolbar over a
 * three-way split. The split holds a substrate chooser with a device template list, an accordion
 * of four rule-class tree panes, and a constraint table. Selection drives the table from left to
 * right. Choosing a substrate refills the device list and selects its first entry. Choosing a
 * device pushes that template to every rule-set pane and reloads the table for the last chosen
 * constraint node. Choosing a constraint node in any pane records it and loads its rows, columns,
 * rule class and template into the table.
 */
package com.velvevik.orbit.ui.constraint;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class ConstraintMgrDialog extends AJFXDesignDialog {
    protected ConstraintMgrDialog(Db db, Window owner, String title) {
        super(db, owner, title);
        init();
        setModal(false);
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        // Runs prepareRuleSet on the current db inside a named transaction. The transaction is
        // closed before the panel that reads rule sets is constructed.
        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Prepare Constraint Managr")) {
            Cp.exec("com.velvevik.orbit.RuleSetMgr.prepareRuleSet(curDb())");
        }

        return new CMainPanel();
    }

    private class CMainPanel extends AJFXPanel {
        private static final int PANEL_WIDTH = 1024;
        private static final int PANEL_HEIGHT = 600;

        /**
         * Substrates of mDb. Its selection fills mListDev.
         */
        protected ComboBox<Substrate> mCboSub;
        protected ListView<DeviceTemplate> mListDev;
        /**
         * Created in createTablePane and used by the toolbar refresh and every selection listener.
         */
        protected ConstraintMgrTable mTable;

        /**
         * One pane per rule class, in accordion order. Device changes are broadcast to every
         * entry.
         */
        protected List<RuleSetPane> mRuleSetPaneList = new ArrayList<RuleSetPane>();

        /**
         * Constraint node last chosen in any rule-set pane, null until one is chosen. A device
         * change reloads the table for this node, so switching templates keeps the same view.
         */
        protected RuleSetPane.ConstraintSupport mLastSelectSupport;

        public CMainPanel() {
            setPreferredSize(new Dimension(1024, PANEL_HEIGHT));
        }

        @Override
        protected Parent initSceneGraph() {
            BorderPane root = new BorderPane();

            VBox topContainer = new VBox();
            {
                MenuBar mainMenu = createMenuBar();
                ToolBar toolBar = createToolBar();
                topContainer.getChildren().add(mainMenu);
                topContainer.getChildren().add(toolBar);
            }
            Pane sidePane = createMainPane();

            root.setTop(topContainer);
            root.setCenter(sidePane);

            return root;
        }

        private MenuBar createMenuBar() {
            MenuBar menubar = new MenuBar();
            menubar.getMenus().add(new Menu("File"));
            return menubar;
        }

        protected ToolBar createToolBar() {
            ToolBar toolbar = new ToolBar();

            Button btnRefresh = new Button();
            btnRefresh.setGraphic(new ImageView(JFXUtil.getFxImage(OrbitIcons.REFRESH)));
            btnRefresh.setOnAction(e -> {
                mTable.refresh();
            });
            toolbar.getItems().add(btnRefresh);

            return toolbar;
        }

        /**
         * The table is built first so mTable exists before selectDefaultItem in the rule chooser
         * can reach the listener. The rule panes are built before the device chooser because
         * setting the default substrate selects a device, and that loops over mRuleSetPaneList.
         * The split shows the panes in a different order: devices, rules, table.
         */
        protected Pane createMainPane() {
            BorderPane pane = new BorderPane();

            SplitPane splitPane = new SplitPane();
            {
                Pane tablePane = createTablePane();
                Pane rulePane = createRuleClassChooser();
                Pane devicePane = createDeviceChooser();
                splitPane.getItems().addAll(devicePane, rulePane, tablePane);
            }

            pane.setCenter(splitPane);
            // With the 1024 by 600 panel, the split prefers 1024 by 500. Dividers at 0.15 and 0.35
            // fall near 154 px and 358 px.
            splitPane.setPrefSize(PANEL_WIDTH, PANEL_HEIGHT - 100);
            splitPane.setDividerPositions(0.15, 0.35);
            return pane;
        }

        protected Pane createDeviceChooser() {
            VBox top = new VBox(5);

            mListDev = new ListView<DeviceTemplate>();
            // newVal can be null, for example while the list is cleared for a new substrate. It is
            // passed on to the panes and the table unchanged.
            mListDev.getSelectionModel().selectedItemProperty()
                            .addListener(new ChangeListener<DeviceTemplate>() {
                                @Override
                                public void changed(
                                                ObservableValue<? extends DeviceTemplate> ov,
                                                DeviceTemplate oldVal, DeviceTemplate newVal) {
                                    for (RuleSetPane pane : mRuleSetPaneList) {
                                        pane.setDeviceTemplate(newVal);
                                    }
                                    if (mLastSelectSupport != null) {
                                        mTable.setConstraintItems(mLastSelectSupport.getRows(),
                                                        mLastSelectSupport.getColumns(),
                                                        mLastSelectSupport.getRuleClass(), newVal);
                                    }
                                }
                            });
            // Rows show each template's name and its db explorer icon.
            mListDev.setCellFactory(new Callback<ListView<DeviceTemplate>, ListCell<DeviceTemplate>>() {
                @Override
                public ListCell<DeviceTemplate> call(ListView<DeviceTemplate> param) {
                    return new DeviceTemplateCell();
                }
            });

            mCboSub = new ComboBox<Substrate>();
            // Default is the first substrate returned by mDb. With no substrates it stays null,
            // nothing is selected, and the device list stays empty.
            Substrate defSub = null;
            for (Substrate sub : mDb.getObjects(Substrate.class)) {
                mCboSub.getItems().add(sub);
                if (defSub == null) {
                    defSub = sub;
                }
            }

            mCboSub.setCellFactory(new Callback<ListView<Substrate>, ListCell<Substrate>>() {
                @Override
                public ListCell<Substrate> call(ListView<Substrate> param) {
                    return new SubstrateCell();
                }
            });
            // The same cell type renders the closed combo box, so the selected substrate also
            // shows its name and icon.
            mCboSub.setButtonCell(new SubstrateCell());
            mCboSub.getSelectionModel().selectedItemProperty()
                            .addListener(new ChangeListener<Substrate>() {
                                @Override
                                public void changed(ObservableValue<? extends Substrate> ov,
                                                Substrate oldVal, Substrate newVal) {
                                    // A null selection is ignored, so the device list keeps its
                                    // previous contents.
                                    if (newVal != null) {
                                        mListDev.getItems().clear();
                                        for (DeviceTemplate devT : newVal.getDeviceTemplates()) {
                                            mListDev.getItems().add(devT);
                                        }
                                        // Selecting the first template triggers the device
                                        // listener, which loads that template into the panes and
                                        // the table.
                                        mListDev.getSelectionModel().select(0);
                                    }
                                }
                            });
            // Set after the listener is attached, so the initial substrate fills the device list
            // when the dialog opens.
            mCboSub.setValue(defSub);
            HBox.setHgrow(mCboSub, Priority.ALWAYS);
            VBox.setVgrow(mListDev, Priority.ALWAYS);
            top.getChildren().addAll(mCboSub, mListDev);
            top.setPrefWidth(50);

            return top;
        }

        protected Pane createRuleClassChooser() {
            // Cleared so that a repeated call does not leave stale panes receiving device changes.
            mRuleSetPaneList.clear();

            VBox top = new VBox(5);
            RuleSetPane electRulePane = new RuleSetPane(RuleSet.RULECLASS.ELECTRICAL);
            RuleSetPane physicalRulePane = new RuleSetPane(RuleSet.RULECLASS.PHYSICAL);
            RuleSetPane spaceRulePane = new RuleSetPane(RuleSet.RULECLASS.SPACING);
            RuleSetPane propRulePane = new RuleSetPane(RuleSet.RULECLASS.PROPERTY);
            mRuleSetPaneList.add(electRulePane);
            mRuleSetPaneList.add(physicalRulePane);
            mRuleSetPaneList.add(spaceRulePane);
            mRuleSetPaneList.add(propRulePane);


            for (RuleSetPane rsPane : mRuleSetPaneList) {
                rsPane.getSelectionModel().selectedItemProperty()
                                .addListener(new ChangeListener<TreeItem<String>>() {
                                    @Override
                                    public void changed(
                                                    ObservableValue<? extends TreeItem<String>> ov,
                                                    TreeItem<String> oldVal,
                                                    TreeItem<String> newVal) {
                                        // Only ConstraintSupport tree items change the table.
                                        // Selecting any other node leaves both the table and
                                        // mLastSelectSupport as they were. The template comes from
                                        // the node itself, not from the device list.
                                        if (newVal instanceof RuleSetPane.ConstraintSupport) {
                                            RuleSetPane.ConstraintSupport cs = (RuleSetPane.ConstraintSupport) newVal;
                                            mLastSelectSupport = cs;
                                            mTable.setConstraintItems(cs.getRows(),
                                                            cs.getColumns(), cs.getRuleClass(),
                                                            cs.getTemplate());
                                        }
                                    }
                                });

            }
            // Called after every listener is attached, so a selection it makes loads the table at
            // startup.
            electRulePane.selectDefaultItem();

            TitledPane electricalPane = new TitledPane("Electrical", electRulePane);
            electricalPane
                            .setGraphic(new ImageView(JFXUtil.getFxImage(UIUtil.getScaledIcon(
                                            OrbitIcons.CONS_ELECTRICAL, 16, 16))));
            TitledPane physicalPane = new TitledPane("Physical", physicalRulePane);
            physicalPane
                            .setGraphic(new ImageView(JFXUtil.getFxImage(UIUtil.getScaledIcon(
                                            OrbitIcons.CONS_PHYSICAL, 16, 16))));
            TitledPane spacingPane = new TitledPane("Spacing", spaceRulePane);
            spacingPane
                            .setGraphic(new ImageView(JFXUtil.getFxImage(UIUtil.getScaledIcon(
                                            OrbitIcons.CONS_SPACING, 16, 16))));

            TitledPane propertyPane = new TitledPane("Property", propRulePane);
            propertyPane
                            .setGraphic(new ImageView(JFXUtil.getFxImage(UIUtil.getScaledIcon(
                                            OrbitIcons.CONS_PROPERTY, 16, 16))));

            Accordion accordion = new Accordion();
            accordion.getPanes().addAll(electricalPane, physicalPane, spacingPane, propertyPane);
            // The electrical pane is expanded to match the electrical pane's default selection.
            accordion.setExpandedPane(electricalPane);

            top.getChildren().add(accordion);

            return top;
        }

        protected Pane createTablePane() {
            VBox box = new VBox(5);
            mTable = new ConstraintMgrTable();

            box.getChildren().add(mTable);
            VBox.setVgrow(mTable, Priority.ALWAYS);

            return box;
        }


        /**
         * Shows a substrate's name and its db explorer icon, both in the dropdown and in the
         * button cell. An empty row clears only the text.
         */
        private class SubstrateCell extends ListCell<Substrate> {
            @Override
            public void updateItem(Substrate item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.getName());
                    Image icon = JFXUtil.getFxImage(DbExplorerPanel.getIconForDbObject(item));
                    setGraphic(new ImageView(icon));
                }
                else {
                    setText(null);
                }
            }
        }

        private class DeviceTemplateCell extends ListCell<DeviceTemplate> {
            @Override
            public void updateItem(DeviceTemplate item, boolean empty) {
                // The superclass update comes first. Empty rows then clear both text and graphic,
                // so a reused cell does not keep an old template's icon.
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.getName());
                    Image icon = JFXUtil.getFxImage(DbExplorerPanel.getIconForDbObject(item));
                    setGraphic(new ImageView(icon));
                }
                else {
                    setText(null);
                    setGraphic(null);
                }
            }
        }
    }
}
