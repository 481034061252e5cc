/*
 * Shows a modal JavaFX editor for the application's env variables, grouped by category. A tree on
 * the left lists one node per category from OrbitIOEnv's scheme. Selecting a node rebuilds the
 * right-hand workspace as a table of that category's variables, with an editor cell per type and a
 * detail pane. Edits from any value cell go into the shared mChange map keyed by Env. Only the OK
 * handler writes that map to the user env file and reapplies the env to the app. A bottom button
 * opens the folder that holds the env file.
 */
package com.velvevik.orbit.ui.settings;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AclInfo;
import com.velvevik.acl.app.AAppEnv.CATEGORY;
import com.velvevik.acl.app.AAppEnv.EFFECTIVE;
import com.velvevik.acl.app.AAppEnv.Env;
import com.velvevik.acl.app.AAppEnv.TYPE;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitIOEnv;
import com.velvevik.orbit.ui.OrbitIcons;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Dialog shell whose JavaFX content is the inner EnvEditorPanel returned by createJfxPanel.
 */
public class EnvEditorDialog extends AJFXDialog {
    
    /**
     * Opens the editor with no owner window, so it can be run on its own.
     */
    public static void main(String[] args) {
        showMe(null);
    }
    
    /**
     * Creates and shows the dialog, then fixes its size, and returns the instance to the caller.
     */
    public static EnvEditorDialog showMe(Window owner) {
        EnvEditorDialog dialog = new EnvEditorDialog(owner);
        dialog.setVisible(true);
        dialog.setResizable(false);
        return dialog;
    }

    public EnvEditorDialog(Window owner) {
        super(owner, "Env Editor");
        init();
        setModal(true);
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        return new EnvEditorPanel();
    }
    
    private class EnvEditorPanel extends AJFXPanel {
        
        protected TreeView<String> mEnvTree;
        protected VBox mWorkspace;
        /**
         * Pending edits, one entry per Env; a later edit of the same Env overwrites the earlier
         * value. Values are Boolean from checkboxes and String from text and option cells, and an
         * option set back to the empty entry stores null.
         */
        protected Map<Env, Object> mChange = new HashMap<>();

        /**
         * Constructor.
         */
        public EnvEditorPanel() {
            setPreferredSize(new Dimension(800, 600));
        }

        @Override
        protected Parent initSceneGraph() {
            VBox root = new VBox(5.0);
            SplitPane splitPane = new SplitPane();
            
            //create category tree
            mEnvTree = new TreeView<>(new EnvTreeRoot());
            mEnvTree.setEditable(false);
            // The root is only a holder, so the categories appear as the top-level entries.
            mEnvTree.setShowRoot(false);
            mEnvTree.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<String>>() {
                @Override
                public void changed(ObservableValue<? extends TreeItem<String>> observable, TreeItem<String> oldValue, TreeItem<String> newValue) {
                    // Only category nodes carry a CATEGORY; any other item, such as the hidden
                    // root, leaves the workspace as it is.
                    if (newValue instanceof EnvCatNode) {
                        EnvCatNode catNode =  (EnvCatNode) newValue;
                        loadWorkspace(catNode.getCategory());
                    }
                }
            });
            
            //create environment table
            mWorkspace = new VBox(5.0);
            splitPane.setPrefSize(800, 600);
            splitPane.getItems().addAll(mEnvTree, mWorkspace);
            // Gives the tree about a fifth of the width and the workspace the rest.
            splitPane.setDividerPositions(0.2);
            
            //root pane
            root.getChildren().addAll(splitPane);
            
            // configPanel
            AJFXButton configButton = new AJFXButton(OrbitIcons.COG, "Open Containing Folder (file 'env')");
            configButton.setBorder(null);
            configButton.setAlignment(Pos.BOTTOM_LEFT);
            configButton.setOnAction( (e) -> {
                    try {
                        // Opens the directory that holds the user env file in the system file
                        // browser; an IOException is only logged and the dialog stays open.
                        Desktop.getDesktop().open(OrbitIO.getUserEnvFile().getParentFile());
                    } catch (IOException err) {
                        ALog.logError(err, "Cannot open env directory.");
                    }
            });
            
            //root bottom
            HBox okCancelHBox = new OkCancelHBox(EnvEditorDialog.this, mOkHandler);
            HBox bottomHBox = new HBox(5.0);
            HBox center = new HBox(5.0);
            bottomHBox.getChildren().addAll(configButton, center, okCancelHBox);
            // The empty center box takes all spare width, which pushes the config button to the
            // left and the OK/Cancel buttons to the right.
            HBox.setHgrow(center, Priority.ALWAYS);
            root.getChildren().add(bottomHBox);
            
            //load
            loadWorkspace(CATEGORY.UI);
            
            return root;
        }
       
        EventHandler<ActionEvent> mOkHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Edits reach the env file only through this handler, which saves them and then
                // closes the dialog.
                saveEnvChange(OrbitIO.getApp(), mChange);
                UIUtil.closeWindow(EnvEditorDialog.this);
            }
        };
        
        /**
         * Writes change into the user env file, then rebuilds the app's env through setupEnv. When
         * the file does not exist yet, a default env is created instead and the method returns
         * without saving change or calling setupEnv.
         */
        public void saveEnvChange(final OrbitApp app, final Map<Env, Object> change) {
            File envFile = OrbitApp.getUserEnvFile();
            if (!envFile.exists()) {
                OrbitApp.createDefaultEnv();
                return;
            }
            OrbitIOEnv.saveChange(envFile, change);
            OrbitApp.setupEnv(app);
        }
        
        /**
         * Replaces the workspace content with a new table and detail pane for cat; a null category
         * leaves the current content in place. Each call creates new cells, so mChange is the only
         * state kept across category switches.
         */
        private void loadWorkspace(CATEGORY cat) {
            if (cat == null) {
                return;
            }
            
            mWorkspace.getChildren().clear();
            
            // The scheme maps each category to its variable list. The filter drops debug-only
            // variables unless debug mode is on, so a debug variable shows only when
            // AclInfo.getDebugMode() is true.
            List<Env> vars = (List<Env>) OrbitIOEnv.getScheme().get(cat);
            vars = vars.stream()
                    .filter( (var) -> {return AclInfo.getDebugMode() || !var.getDebug();})
                    .collect(Collectors.toList());
            
            //create table
            TableView<Env> table = new TableView<>();
            TableColumn<Env, String> namCol = new TableColumn<>("Name");
            TableColumn<Env, Env> valCol = new TableColumn<>("Value");
            TableColumn<Env, EFFECTIVE> effCol = new TableColumn<>("Effective");
            
            namCol.setPrefWidth(30);
            namCol.setCellValueFactory( param -> new ReadOnlyStringWrapper(param.getValue().getName()) );
            namCol.setCellFactory(column -> getVarCellFactory());
            table.getColumns().add(namCol);
            
            valCol.setPrefWidth(20);
            // The value column gets the whole Env rather than a plain value, because ValCell needs
            // its type, options and current setting to choose an editor.
            valCol.setCellValueFactory( param -> new SimpleObjectProperty<Env>(param.getValue()) );
            valCol.setCellFactory(column -> getValCellFactory());
            valCol.setEditable(true);
            table.getColumns().add(valCol);
            
            effCol.setPrefWidth(10);
            effCol.setCellValueFactory( param -> new SimpleObjectProperty<EFFECTIVE>(param.getValue().getEffective()));
            effCol.setCellFactory(column -> getEffectiveCellFactory());
            table.getColumns().add(effCol);
            
            // Columns are resized to fill the table's width, with no extra filler column.
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            table.getSelectionModel().setCellSelectionEnabled(true);
            
            //detail
            Text descText = new Text();
            VBox textBox = new VBox(5.0);
            TitledPane infoPane = new TitledPane("Detail", textBox);
            textBox.getChildren().add(descText);
            infoPane.setCollapsible(false);
            descText.setTextAlignment(TextAlignment.LEFT);
            table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Env>() {
                @Override
                public void changed(ObservableValue<? extends Env> ov, Env oldEnv, Env newEnv) {
                    // A null selection keeps the previous description on screen.
                    if (newEnv != null) {
                        descText.setText(newEnv.getDesc());
                    }
                }
            });
            ObservableList<Env> infos = FXCollections.observableArrayList(vars);
            table.setItems(infos);
            table.setEditable(true);
            
            //add to workspace
            mWorkspace.getChildren().addAll(table, infoPane);
            
            HBox.setHgrow(table, Priority.ALWAYS);
            // Lets the table and the detail pane share the remaining height.
            VBox.setVgrow(table, Priority.ALWAYS);
            VBox.setVgrow(infoPane, Priority.ALWAYS);
        }
        
        private TableCell<Env, String> getVarCellFactory() {
            return new TableCell<Env, String>() {
                @Override
                protected void updateItem(String name, boolean empty) {
                    super.updateItem(name, empty);
                    // Cells are reused, so an empty row must clear its text rather than keep a
                    // previous name.
                    if (empty) {
                        setText(null);
                    }
                    else {
                        setText(name);
                    }
                    this.setAlignment(Pos.BOTTOM_RIGHT);
                    this.setFont(new Font("Monospaced", 14));
                    this.setPadding(new Insets(0, 10.0, 0, 5.0));
                }
            };
        }
        
        private TableCell<Env, Env> getValCellFactory() {
            return new ValCell();
        }
        
        /**
         * Edits one Env value with a control chosen by its TYPE: a checkbox for BOOLEAN, a text
         * field for STRING, a combo box for OPTION. Each control is created once per cell and set
         * as the graphic, and the cell itself is reused across rows.
         */
        private class ValCell extends TableCell<Env, Env> {

            CheckBox checkbox = new CheckBox();
            TextField textfield = new TextField();
            ComboBox<String> combobox = new ComboBox<>();

            /**
             * The Env this cell currently shows; the listeners use it as the mChange key.
             */
            Env env;
            
            public ValCell() {
                //the three registered listener should send message to mChange.
                this.checkbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        // Records the value under whichever row the cell shows at the moment the
                        // value changes.
                        mChange.put(env, newValue);
                    }
                });
                
                this.textfield.textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        mChange.put(env, newValue);
                    }
                });
                
                this.combobox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        mChange.put(env, newValue);
                    }
                });
                
                this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                this.setEditable(true);
            }

            @Override
            protected void updateItem(Env e, boolean empty) {
                // Set before the controls are updated below, so any listener fired by those
                // updates records against the new row's Env rather than the previous one.
                env = e;
                super.updateItem(e, empty);
                if (e == null) {
                    setText(null);
                } 
                else if (e.getType() == TYPE.BOOLEAN) {
                    // The checkbox is checked exactly when the app has this variable set.
                    checkbox.setSelected(OrbitIO.getApp().hasEnv(e));
                    this.setAlignment(Pos.CENTER);
                    setGraphic(checkbox);
                }
                else if (e.getType() == TYPE.STRING) {
                    // Cleared first so a reused cell never shows the previous row's text when this
                    // variable has no value.
                    this.textfield.setText("");
                    if (OrbitIO.getApp().hasEnv(e)) {
                        this.textfield.setText( OrbitIO.getApp().getEnv(e) );
                    }
                    setGraphic(textfield);
                }
                else if (e.getType() == TYPE.OPTION) {
                    // Items are rebuilt for each row because options differ per variable. The
                    // leading null entry stands for not set, so options [a, b] give the list
                    // [null, a, b].
                    this.combobox.getItems().clear();
                    this.combobox.getItems().add(null); //add empty for user not set
                    this.combobox.getItems().addAll(e.getOptions());
                    if (OrbitIO.getApp().hasEnv(e)) {
                        // Selects the option equal to the stored value; with no stored value
                        // nothing is selected.
                        this.combobox.getSelectionModel().select( OrbitIO.getApp().getEnv(e) );
                    }
                    setGraphic(combobox);
                    combobox.setMaxWidth(Double.MAX_VALUE);
                }
            }

            @Override
            public void startEdit() {
                super.startEdit();
                if (isEmpty()) {
                    return;
                }
                // Only the checkbox is enabled for editing; on an empty row startEdit stops after
                // the base call.
                checkbox.setDisable(false);
                checkbox.requestFocus();
            }

            @Override
            public void cancelEdit() {
                super.cancelEdit();
                // Cancel and commit disable the checkbox again; the text field and combo box are
                // left as they are.
                checkbox.setDisable(true);
            }

            @Override
            public void commitEdit(Env t) {
                super.commitEdit(t);
                checkbox.setDisable(true);
            }
        }
        
        private TableCell<Env, EFFECTIVE> getEffectiveCellFactory() {
            return new TableCell<Env, EFFECTIVE>() {
                @Override
                protected void updateItem(EFFECTIVE eff, boolean empty) {
                    super.updateItem(eff, empty);
                    if (empty) {
                        setText(null);
                    }
                    else {
                        // Shows the description of the EFFECTIVE value.
                        setText(eff.getDesc());
                    }
                    this.setFont(new Font("Monospaced", 14));
                    this.setAlignment(Pos.CENTER);
                }
            };
        }
        
        
        /**
         * Hidden root of the category tree, with one child per scheme category in the key order of
         * the scheme map.
         */
        public class EnvTreeRoot extends TreeItem<String> {
            EnvTreeRoot() {
                super("", new ImageView( JFXUtil.getFxImage(UIUtil.getScaledIcon(OrbitIcons.FOLDER, 14, 14))) );
                
                for (CATEGORY cat : OrbitIOEnv.getScheme().keySet()) {
                    this.getChildren().add(new EnvCatNode(cat));
                }
                this.setExpanded(false);
            }
        }
        
        /**
         * Tree node for one category, labelled with its description and holding the CATEGORY for
         * the selection listener.
         */
        public class EnvCatNode extends TreeItem<String> {
            protected CATEGORY mCat;
            
            EnvCatNode(CATEGORY cat) {
                super(cat.getDesc(), new ImageView( JFXUtil.getFxImage(UIUtil.getScaledIcon(OrbitIcons.FOLDER, 14, 14))) );
                this.mCat = cat;
                this.setExpanded(false);
            }
            
            public CATEGORY getCategory() {
                return mCat;
            }
        }
    }
}
