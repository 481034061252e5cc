/*
 * Shows a modal, fixed-size dialog for creating a constraint set for one device template and rule
 * class. The rule class and template are shown read-only, and the user supplies a set name. OK
 * runs a RuleSetMgr.create command through Cp.exec inside a named database transaction, then
 * closes the dialog.
 */
package com.velvevik.orbit.ui.constraint;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Dimension;
import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class CreateConstraintSetDialog extends AJFXDesignDialog {
    private final DeviceTemplate     mDevTemplate;
    private final RuleSet.RULECLASS  mRuleType;
    
    protected CreateConstraintSetDialog(Db db, Window owner, String title, DeviceTemplate devT, RuleSet.RULECLASS type) {
        super(db, owner, title);
        // Both fields are assigned before init(), so they are in place for any panel construction
        // it causes; the config pane reads both.
        mDevTemplate = devT;
        mRuleType    = type;
        init();
        setModal(true);
        setResizable(false);
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        return new CMainPanel();
    }

    private class CMainPanel extends AJFXPanel {
        private static final int PANEL_WIDTH = 400;
        private static final int PANEL_HEIGHT = 300;
        private TextField        mNameField;
        
        public CMainPanel() {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        @Override
        protected Parent initSceneGraph() {
        	BorderPane    top           = new BorderPane();
        	VBox          main          = new VBox(10);
        	// Neither pane can be collapsed; the preview pane only holds a fixed None label.
        	TitledPane    configPane    = new TitledPane("Config", createConfigPane());
        	configPane.setCollapsible(false);
        	TitledPane    previewPane   = new TitledPane("Preview", new Label("None"));
        	previewPane.setCollapsible(false);
        	
        	main.getChildren().addAll(configPane, previewPane);
        	
            HBox okCancelHBox = new OkCancelHBox(CreateConstraintSetDialog.this, mOkHandler);
            top.setTop(main); 
            top.setBottom(okCancelHBox);
            return top;
        }
        
        protected Pane createConfigPane() {
     		GridPane pane = new GridPane();
     		// grid option
     		pane.setAlignment(Pos.TOP_LEFT);
     		pane.setHgap(10);
     		pane.setVgap(10);
     		pane.setPadding(new Insets(10, 10, 10, 10));
     		
     		// Labels get a fixed 80-pixel column, while the 120-pixel value column grows with the
     		// dialog width.
     		ColumnConstraints column1 = new ColumnConstraints(80);
     		ColumnConstraints column2 = new ColumnConstraints(120);
     		column2.setHgrow(Priority.ALWAYS);
     		pane.getColumnConstraints().addAll(column1, column2);
     		// grid content
     		Label fieldTypeLabel = new Label("Type:");
     		pane.add(fieldTypeLabel, 0, 0);
     		Button fieldType = new Button();
     		// Disabled full-width buttons act as read-only displays of the rule class and the
     		// template with its icon.
     		fieldType.setDisable(true);
     		fieldType.setMaxWidth(Double.MAX_VALUE);
     		fieldType.setText(mRuleType.getUserName());
     		GridPane.setFillWidth(fieldType, true);
     		pane.add(fieldType, 1, 0);

     		Label fieldTemplateLabel = new Label("Template:");
     		pane.add(fieldTemplateLabel, 0, 1);
     		Button fieldTemplate = new Button();
     		fieldTemplate.setDisable(true);
     		fieldTemplate.setText(mDevTemplate.getName());
     		fieldTemplate.setGraphic(new ImageView(JFXUtil.getFxImage(DbExplorerPanel.getIconForDbObject(mDevTemplate))));
     		fieldTemplate.setMaxWidth(Double.MAX_VALUE);
     		GridPane.setFillWidth(fieldTemplate, true);
     		pane.add(fieldTemplate, 1, 1);
     		
     		mNameField      = new TextField();
     		Label nameLabel = new Label("Set Name:");
     		pane.add(nameLabel,  0, 2);
     		pane.add(mNameField, 1, 2);
     		return pane;
        }

        /**
         * Kept as a field so initSceneGraph can hand it to OkCancelHBox as the OK action.
         */
        EventHandler<ActionEvent> mOkHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                DbHistory history = CreateConstraintSetDialog.this.getDb().getHistory();
                // Try-with-resources closes the transaction even if the command throws; in that
                // case the exception propagates and the dialog stays open.
                try (DbHistory.DbTransaction transaction = history.newDbTransaction("Create Constraint Set")) {
                    cpCreateConstraintSet();
                }
                UIUtil.closeWindow(CreateConstraintSetDialog.this);
            }

            private void cpCreateConstraintSet() {
                String name = mNameField.getText();
                // escape the name so it stays inside the quoted command argument
                if (name != null) {
                    // Backslashes are doubled before quotes are escaped, so the backslashes added
                    // for quotes are not doubled again; for example, a"b\c becomes a\"b\\c.
                    name = name.replace("\\", "\\\\").replace("\"", "\\\"");
                }
                // The arguments are the template's command string, the rule class's runtime class
                // name and the constant itself, and the escaped name in quotes; a null name would
                // be formatted as the text null.
                Cp.exec("com.velvevik.orbit.RuleSetMgr.create(%s, %s.%s, \"%s\")", CpHelper.getObjCmdStr(mDevTemplate), mRuleType.getClass().getName(), mRuleType, name);
            }
        };
    }
}
