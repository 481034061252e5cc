/*
 * Lets the user pick two design files, compare them, and browse the differences in non-modal
 * dialogs. The Swing action opens DiffConfigDlg. Its OK handler closes that dialog and passes both
 * paths and the view mode to showDiffResultUI, which opens DiffDesignDlg only when both files
 * exist. DiffDesignDlg loads both designs and runs DbCompare in its constructor. It then builds a
 * tree that groups the diff records by class and then by object. Selecting a tree node fills a
 * table with that node's records, and selecting a row shows the record's description. LazyTreeItem
 * is a tree item that builds its children only when they are first asked for.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATriple;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbCompare;
import com.velvevik.acl.jfxui.AJFXDialog;
import com.velvevik.acl.jfxui.AJFXFileChooser;
import com.velvevik.acl.jfxui.AJFXFileChooserControl;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitTest;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DesignDiffUI {

    /**
     * All entry points are static, so the class is never instantiated.
     */
    private DesignDiffUI() {

    }

    /**
     * Chosen in the configuration dialog and carried through showDiffResultUI into the result
     * dialog.
     */
    public enum ViewMode {
        OBJECT,
        HIERARCHY
    }

    /**
     * Each call makes a new action, and every time it fires it builds a fresh configuration
     * dialog.
     */
    public static Action getAction() {
        return new AbstractAction("Compare Design...") {
            @Override public void actionPerformed(ActionEvent e) {
                showDiffConfigUI();
            }
        };
    }

    private static void showDiffConfigUI() {
        DiffConfigDlg configDlg = new DiffConfigDlg();
        configDlg.setVisible(true);
    }

    /**
     * The left path is checked first, so when both files are missing only the left one is logged;
     * in either failing case no dialog is opened.
     */
    private static void showDiffResultUI(String lPath, String rPath, ViewMode mode) {
        final File l = new File(lPath);
        final File r = new File(rPath);
        if (!l.exists()) {
            ALog.logError("Cannot find design at '%s'.", lPath); return;
        }
        if (!r.exists()) {
            ALog.logError("Cannot find design at '%s'.", rPath); return;
        }
        DiffDesignDlg configDlg = new DiffDesignDlg(l, r, mode);
        configDlg.setVisible(true);
    }

    /**
     * Collects the current and golden design paths plus a view mode, then hands them to
     * showDiffResultUI.
     */
    private static class DiffConfigDlg extends AJFXDialog {

        protected DiffConfigDlg() {
            super(OrbitIO.getMainWindow(), "Diff Design Configuration");
            init();
            // Non-modal, so the rest of the application stays usable while the dialog is open.
            setModal(false);
        }

        @Override
        protected AJFXPanel createJfxPanel() {
            return new ChooseDesignPanel();
        }

        private class ChooseDesignPanel extends AJFXPanel {

            private static final int PANEL_WIDTH = 600;
            private static final int PANEL_HEIGHT = 300;

            public ChooseDesignPanel() {
                this.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
            }

            /**
             * The left chooser holds the current design and the right chooser the golden one;
             * mOkHandler reads both, so initSceneGraph must have built them before OK can be
             * pressed.
             */
            AJFXFileChooserControl mLDesign;
            AJFXFileChooserControl mRDesign;
            ViewMode mMode;

            @Override protected Parent initSceneGraph() {
                BorderPane pane = new BorderPane();

                VBox main = new VBox(5);
                main.setPadding(new Insets(5, 5, 5, 5));

                mLDesign = new AJFXFileChooserControl(DiffConfigDlg.this);
                mLDesign.addChoosableFileFilter(AJFXFileChooser.OIO_FILE_FILTER);

                mRDesign = new AJFXFileChooserControl(DiffConfigDlg.this);
                mRDesign.addChoosableFileFilter(AJFXFileChooser.OIO_FILE_FILTER);

                // The left chooser is prefilled only when a design is open and has a backing file;
                // otherwise both choosers start empty.
                if (OrbitIO.getCurDb() != null && OrbitIO.getCurDb().getFile() != null) {
                    mLDesign.setPath(OrbitIO.getCurDb().getFile().getPath());
                }

                main.getChildren().addAll(new Label("Current Design"), new Separator(), mLDesign);
                main.getChildren().addAll(new Label("Golden Design"), new Separator(), mRDesign);
                main.getChildren().addAll(new Label("Options"), new Separator(), getOptionPanel());

                OkCancelHBox okCancelHBox = new OkCancelHBox(DiffConfigDlg.this, mOkHandler);

                pane.setTop(main);
                pane.setBottom(okCancelHBox);

                return pane;
            }

            /**
             * The radio buttons carry their ViewMode as user data, and the toggle listener copies
             * that value into mMode.
             */
            VBox getOptionPanel() {
                VBox panel = new VBox(5);

                HBox viewOption = new HBox(5);
                panel.getChildren().add(viewOption);

                RadioButton objView = new RadioButton("Object");
                RadioButton hierView = new RadioButton("Hierarchy");
                ToggleGroup viewGroup = new ToggleGroup();
                objView.setToggleGroup(viewGroup);
                objView.setSelected(true);
                objView.setUserData(ViewMode.OBJECT);
                hierView.setToggleGroup(viewGroup);
                hierView.setUserData(ViewMode.HIERARCHY);
                viewGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
                    @Override public void changed(ObservableValue<? extends Toggle> ov, Toggle oldVal, Toggle newVal) {
                        // A toggle group can have no selected toggle, so mMode is left unchanged
                        // in that case.
                        if (viewGroup.getSelectedToggle() != null) {
                            mMode = (ViewMode) viewGroup.getSelectedToggle().getUserData();
                        }
                    }
                });
                // The Object button was selected before the listener was attached, so the listener
                // never saw that selection; mMode is therefore set to OBJECT here by hand.
                mMode = ViewMode.OBJECT;

                viewOption.getChildren().addAll(new Label("View: "), objView);


                panel.getChildren();

                return panel;
            }

            /**
             * Paths are passed exactly as entered. An empty path gives a File whose exists() is
             * false, so that case ends in the logged error instead of a result dialog.
             */
            EventHandler<javafx.event.ActionEvent> mOkHandler = new EventHandler<javafx.event.ActionEvent>() {
                @Override public void handle(javafx.event.ActionEvent e) {
                    UIUtil.closeWindow(DiffConfigDlg.this);
                    DesignDiffUI.showDiffResultUI(mLDesign.getPath(), mRDesign.getPath(), mMode);
                }
            };
        }
    }

    /**
     * The comparison runs in the constructor, before any UI is built. The tree and tables then
     * only read the finished diff list.
     */
    private static class DiffDesignDlg extends AJFXDialog {

        protected final Db mDbCur;
        protected final Db mDbRef;
        protected ViewMode mMode;
        protected DbCompare mCompare;
        /**
         * These flags record whether each design was already open in the application before this
         * dialog loaded it. mOkHandler uses them to close only the designs this dialog opened.
         */
        protected boolean mOpenedCur;
        protected boolean mOpenedRef;

        protected TreeView<String> mDiffTree;
        protected VBox mWorkspace;
        protected TextArea mSelectInfo;

        protected DiffDesignDlg(File current, File golden, ViewMode mode) {
            super(OrbitIO.getMainWindow(), "Diff Design");

            // These checks must run before OrbitTest.getDesign, so they reflect the state before
            // this dialog loads anything.
            mOpenedCur = OrbitIO.getApp().getDb(current.getAbsolutePath()) != null;
            mOpenedRef = OrbitIO.getApp().getDb(golden.getAbsolutePath()) != null;

            mDbCur = OrbitTest.getDesign(current.getAbsolutePath());
            mDbRef = OrbitTest.getDesign(golden.getAbsolutePath());

            mMode = mode;

            DbCompare.setMaxDiff(Long.MAX_VALUE);
            mCompare = new DbCompare(mDbCur, mDbRef, null);
            mCompare.setSilence(true);
            // The compare must finish before init(), because DiffTreeRoot reads
            // mCompare.getDiffList() while the scene graph is built.
            mCompare.compare();

            init();
            setModal(false);
        }

        @Override
        protected AJFXPanel createJfxPanel() {
            return new DiffDesignPanel();
        }


        private class DiffDesignPanel extends AJFXPanel {

            private static final int PANEL_WIDTH = 800;
            private static final int PANEL_HEIGHT = 600;

            public DiffDesignPanel() {
                this.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
            }

            @Override protected Parent initSceneGraph() {
                // Both branches return the object view pane, so HIERARCHY shows the same layout as
                // OBJECT.
                if (mMode == ViewMode.OBJECT) {
                    return getObjectViewPane();
                }

                return getObjectViewPane();
            }

        }
        /**
         * Puts the diff tree on the left (divider at 20%) and the record workspace on the right.
         * Selecting a tree node drives loadWorkspace.
         */
        private Pane getObjectViewPane() {
            BorderPane pane = new BorderPane();
            SplitPane splitPane = new SplitPane();

            // The root has an empty name and is hidden, so the visible top level is the per-class
            // nodes it builds.
            mDiffTree = new TreeView(new DiffTreeRoot(""));
            mDiffTree.setEditable(false);
            mDiffTree.setShowRoot(false);
            mDiffTree.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<String>>() {
                @Override public void changed(ObservableValue<? extends TreeItem<String>> observable, TreeItem<String> oldValue, TreeItem<String> newValue) {
                    // Every node this tree creates implements DiffSupport. The instanceof test
                    // also rejects the null value sent when the selection is cleared, so the
                    // workspace keeps its last table.
                    if (newValue instanceof DiffSupport) {
                        DiffSupport diff = (DiffSupport) newValue;
                        loadWorkspace(diff.getDiffList());
                    }
                }
            });

            mWorkspace = new VBox();

            splitPane.setPrefSize(800, 500);
            splitPane.getItems().addAll(mDiffTree, mWorkspace);
            splitPane.setDividerPositions(0.2);

            OkCancelHBox okCancelHBox = new OkCancelHBox(this, mOkHandler);

            pane.setTop(splitPane);
            pane.setBottom(okCancelHBox);

            return pane;
        }

        /**
         * A null list leaves the workspace as it is. Otherwise the table and info area are rebuilt
         * from scratch on each tree selection. The row listener reads the mSelectInfo field, so it
         * always writes to the newest text area.
         */
        private void loadWorkspace(List<DbCompare.DiffRecord> diffList) {
            if (diffList == null) {
                return;
            }

            mWorkspace.getChildren().clear();

            TableView<DbCompare.DiffRecord> table = new TableView<>();
            TableColumn<DbCompare.DiffRecord, String> itemCol = new TableColumn<>("");
            // The Current and Golden columns take the whole record as their value. Their cells can
            // then read both the description text and the diff type used for colouring.
            TableColumn<DbCompare.DiffRecord, DbCompare.DiffRecord> leftCol = new TableColumn<>("Current");
            TableColumn<DbCompare.DiffRecord, DbCompare.DiffRecord> rightCol = new TableColumn<>("Golden");

            itemCol.setPrefWidth(30);
            itemCol.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getItem()));
            itemCol.setCellFactory(column -> {
                return getItemCellFactory();
            });
            table.getColumns().add(itemCol);

            leftCol.setPrefWidth(20);
            leftCol.setCellValueFactory(param -> new SimpleObjectProperty(param.getValue()));
            leftCol.setCellFactory(column -> {
                return getLDescCellFactory();
            });
            table.getColumns().add(leftCol);

            rightCol.setPrefWidth(10);
            rightCol.setCellValueFactory(param -> new SimpleObjectProperty(param.getValue()));
            rightCol.setCellFactory(column -> {
                return getRDescCellFactory();
            });
            table.getColumns().add(rightCol);

            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

            table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<DbCompare.DiffRecord>() {
                @Override public void changed(ObservableValue<? extends DbCompare.DiffRecord> ov, DbCompare.DiffRecord oldValue, DbCompare.DiffRecord newValue) {
                    // selection is cleared when the row is deselected
                    if (newValue == null) {
                        mSelectInfo.setText("");
                        return;
                    }
                    // Shows the full description of the single selected record; the selection mode
                    // below allows only one row at a time.
                    mSelectInfo.setText(newValue.getDesc());
                }
            });

            ObservableList<DbCompare.DiffRecord> infos = FXCollections.observableArrayList(diffList);
            table.setItems(infos);
            table.setEditable(true);

            VBox infoBox = new VBox(5);

            mSelectInfo = new TextArea();
            mSelectInfo.setEditable(false);
            infoBox.getChildren().add(mSelectInfo);
            HBox.setHgrow(mSelectInfo, Priority.ALWAYS);

            HBox.setHgrow(infoBox, Priority.ALWAYS);
            mWorkspace.getChildren().setAll(table, infoBox);
            HBox.setHgrow(table, Priority.ALWAYS);
        }

        /**
         * Empty rows get null text, so a reused cell does not keep text from an earlier row.
         */
        private TableCell<DbCompare.DiffRecord, String> getItemCellFactory() {
            TableCell<DbCompare.DiffRecord, String> cell = new TableCell<DbCompare.DiffRecord, String>() {
                @Override protected void updateItem(String name, boolean empty) {
                    super.updateItem(name, empty);

                    if (empty) {
                        setText(null);
                    } else {
                        setText(name);
                    }

                    setAlignment(Pos.BOTTOM_RIGHT);
                }
            };

            return cell;
        }

        /**
         * Shows the current-side description. REMOVE records are coloured with the remove colour
         * and CHANGE records with the change colour; any other type gets no background style from
         * this cell.
         */
        private TableCell<DbCompare.DiffRecord, DbCompare.DiffRecord> getLDescCellFactory() {
            TableCell<DbCompare.DiffRecord, DbCompare.DiffRecord> cell = new TableCell<DbCompare.DiffRecord, DbCompare.DiffRecord>() {
                @Override protected void updateItem(DbCompare.DiffRecord r, boolean empty) {
                    super.updateItem(r, empty);

                    if (empty) {
                        setText(null);
                    } else {
                        setText(r.getLDesc());
                    }

                    // When the row holds no record, the method stops after clearing the text, so
                    // no style or alignment is applied.
                    if (r == null) {
                        return;
                    }

                    if (r.getDiffType() == DbCompare.DiffType.REMOVE) {
                        setStyle("-fx-background-color: "+ AColor.formatColor(DbCompare.COLOR_REMOVE));
                    } else if (r.getDiffType() == DbCompare.DiffType.CHANGE) {
                        setStyle("-fx-background-color: "+ AColor.formatColor(DbCompare.COLOR_CHANGE));
                    }
                    setAlignment(Pos.BOTTOM_LEFT);
                }
            };

            return cell;
        }

        /**
         * Mirror of the left cell for the golden side. Here ADD records get the add colour and
         * CHANGE records the change colour.
         */
        private TableCell<DbCompare.DiffRecord, DbCompare.DiffRecord> getRDescCellFactory() {
            TableCell<DbCompare.DiffRecord, DbCompare.DiffRecord> cell = new TableCell<DbCompare.DiffRecord, DbCompare.DiffRecord>() {
                @Override protected void updateItem(DbCompare.DiffRecord r, boolean empty) {
                    super.updateItem(r, empty);

                    if (empty) {
                        setText(null);
                    } else {
                        setText(r.getRDesc());
                    }

                    if (r == null) {
                        return;
                    }

                    if (r.getDiffType() == DbCompare.DiffType.ADD) {
                        setStyle("-fx-background-color: "+ AColor.formatColor(DbCompare.COLOR_ADD));
                    } else if (r.getDiffType() == DbCompare.DiffType.CHANGE) {
                        setStyle("-fx-background-color: "+ AColor.formatColor(DbCompare.COLOR_CHANGE));
                    }
                    setAlignment(Pos.BOTTOM_LEFT);
                }
            };

            return cell;
        }


        /**
         * Closes the dialog, then closes only the designs this dialog opened itself. Designs the
         * user already had open stay open.
         */
        EventHandler<javafx.event.ActionEvent> mOkHandler = new EventHandler<javafx.event.ActionEvent>() {
            @Override public void handle(javafx.event.ActionEvent e) {
                UIUtil.closeWindow(DiffDesignDlg.this);
                if (!mOpenedCur) {
                    OrbitIO.getApp().closeDesign(mDbCur);
                }
                if (!mOpenedRef) {
                    OrbitIO.getApp().closeDesign(mDbRef);
                }
            }
        };



        /**
         * Common view of every tree node, so the tree's selection listener can load any node's
         * records without knowing its type.
         */
        public interface DiffSupport {
            List<DbCompare.DiffRecord> getDiffList();
        }

        /**
         * Builds the whole tree eagerly in its constructor, grouping the compare's records by
         * their database class.
         */
        public class DiffTreeRoot extends TreeItem<String> implements DiffSupport {

            DiffTreeRoot(String name) {
                super(name);
                this.setGraphic(
                        new ImageView(JFXUtil.getFxImage(UIUtil.getScaledIcon(OrbitIcons.FOLDER, 14, 14)))
                );
                this.setExpanded(true);
                populateChildren();
            }

            /**
             * Records are grouped into one node per getDbClass value through a HashMap. HashMap
             * order is arbitrary, so the children are sorted by label afterwards. Each class node
             * builds its own children first, so the sort compares final labels: classes Net, Cell,
             * Net give "Cell (1)" then "Net (2)".
             */
            public void populateChildren() {
                List<DiffClassNode> children = new ArrayList<>();
                Map<String, DiffClassNode> map = new HashMap<>();

                DiffClassNode d;
                for (DbCompare.DiffRecord r : mCompare.getDiffList()) {
                    String cls = r.getDbClass();
                    // Every class node is created with the CHANGE type, whatever the types of its
                    // records.
                    d = map.computeIfAbsent(cls, k -> new DiffClassNode(cls, DbCompare.DiffType.CHANGE));
                    d.addDiffRecord(r);
                }

                for (DiffClassNode d1 : map.values()) {
                    children.add(d1);
                    d1.populateChildren();
                }

                children.sort((a, b) -> ((String)a.getValue()).compareTo((String)b.getValue()));
                this.getChildren().setAll(children);
            }

            /**
             * The root stands for the complete diff list of the comparison.
             */
            @Override public List<DbCompare.DiffRecord> getDiffList() {
                return mCompare.getDiffList();
            }
        }

        /**
         * Holds all records of one database class and groups them into per-object children.
         */
        public class DiffClassNode extends TreeItem<String> implements DiffSupport {

            protected String mClassName;
            protected DbCompare.DiffType mType;
            protected List<DbCompare.DiffRecord> mDiffList = new ArrayList<>();

            DiffClassNode(String className, DbCompare.DiffType type) {
                super(className);
                this.setGraphic(
                        new ImageView(JFXUtil.getFxImage(UIUtil.getScaledIcon(OrbitIcons.FOLDER, 14, 14)))
                );
                mClassName = className;
                mType = type;
            }

            public void addDiffRecord(DbCompare.DiffRecord r) {
                mDiffList.add(r);
            }

            /**
             * OBJECT records carry a pair key and OBJECT_FIELD records a triple key. Both are
             * grouped by the key's second element, so an object's own record and its field records
             * share one node. Keys ("Net","n1"), ("Net","n1","width") and ("Net","n2") give
             * children "n1 (2)" and "n2 (1)", and this node becomes "Net (3)".
             */
            public void populateChildren() {
                List<DiffObjectNode> children = new ArrayList<>();
                Map<String, DiffObjectNode> map = new HashMap<>();

                DiffObjectNode d;
                for (DbCompare.DiffRecord r : mDiffList) {
                    d = null;
                    if (r.getDiffClass() == DbCompare.DiffClass.OBJECT) {
                        String objKeyStr = ((APair<String, String>) r.getKey()).second;
                        d = map.computeIfAbsent(objKeyStr, k -> new DiffObjectNode(k, DbCompare.DiffType.CHANGE));
                    } else if(r.getDiffClass() == DbCompare.DiffClass.OBJECT_FIELD) {
                        String objKeyStr = ((ATriple<String, String, String>) r.getKey()).second;
                        d = map.computeIfAbsent(objKeyStr, k -> new DiffObjectNode(k, DbCompare.DiffType.CHANGE));
                    }
                    // Records of any other diff class get no child node, but they stay in
                    // mDiffList. They are counted in the label and shown when the class node is
                    // selected.
                    if (d != null) {
                        d.addDiffRecord(r);
                    }
                }

                for (DiffObjectNode d1 : map.values()) {
                    children.add(d1);
                    d1.populateChildren();
                }

                children.sort((a, b) -> ((String)a.getValue()).compareTo((String)b.getValue()));
                this.getChildren().setAll(children);
                // The plain class name is replaced by the name with its record count only after
                // the children are built.
                this.setValue(String.format("%s (%d)", mClassName, mDiffList.size()));
            }

            @Override public List<DbCompare.DiffRecord> getDiffList() {
                return mDiffList;
            }
        }

        /**
         * Leaf node for one object key. It holds that object's own record and its field records.
         */
        public class DiffObjectNode extends TreeItem<String> implements DiffSupport {

            protected String mObjKey;
            protected DbCompare.DiffType mType;
            protected List<DbCompare.DiffRecord> mDiffList = new ArrayList<>();

            public DiffObjectNode(String name, DbCompare.DiffType type) {
                super(name);
                mType = type;
                mObjKey = name;
            }

            public void addDiffRecord(DbCompare.DiffRecord r) {
                mDiffList.add(r);
            }

            /**
             * Only the label changes, to the key followed by its record count; no children are
             * created.
             */
            public void populateChildren() {
                this.setValue(String.format("%s (%d)", mObjKey, mDiffList.size()));
            }

            @Override public List<DbCompare.DiffRecord> getDiffList() {
                return mDiffList;
            }
        }
    }

    /**
     * The dummy child shows the expand arrow before any real children exist. The real children are
     * built the first time getChildren is called, and rebuilt after each collapse.
     */
    public static abstract class LazyTreeItem<T> extends TreeItem<T> {

        protected boolean needToLoadData = true;

        public LazyTreeItem(T value) {
            super(value);
            // super.getChildren is used so that adding the placeholder does not trigger the
            // loading in the overridden getChildren.
            super.getChildren().add(new TreeItem<>());

            addExpandedListener();
        }

        private void addExpandedListener() {
            this.expandedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    needToLoadData = true;
                    // Collapsing throws away the loaded children and marks them for reloading, so
                    // populateChildren runs again on the next expand.
                    super.getChildren().setAll(new TreeItem<>());
                }
            });
        }

        @Override
        public ObservableList<TreeItem<T>> getChildren() {
            if (needToLoadData) {
                // The flag is cleared before populateChildren runs. A getChildren call made while
                // loading therefore returns the current list instead of loading again.
                needToLoadData = false;
                super.getChildren().setAll( populateChildren());
            }
            return super.getChildren();
        }

        /**
         * Subclasses return the real children. This may be called again after each collapse and
         * re-expand, so it should return new items each time.
         */
        public abstract List<? extends TreeItem<T>> populateChildren();
    }

}
