/*
 * Shows a modal dialog where the user picks a target type and a name for a new substrate and sees
 * a preview of that type's default layers. On OK, the form checks the name on the JavaFX side,
 * then queues work on the Swing thread. That work creates the substrate inside a named history
 * transaction by passing command strings to Cp.exec, refreshes the views and closes the dialog.
 * For die substrates, a grid editor opens before the transaction closes.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Dimension;
import java.awt.Window;

import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.swing.SwingUtilities;

public class CreateSubstrateUI {
	
	private CreateSubstrateUI() {
		
	}
	
	/**
	 * Builds and shows the dialog; setResizable(false) runs only after setVisible(true) has
	 * returned, and the same dialog object is returned.
	 */
	public static CreateSubstrateDialog showMe(Db db, Window owner) {
		
		CreateSubstrateDialog dialog = new CreateSubstrateDialog(db, owner);
		
		dialog.setVisible(true);
		dialog.setResizable(false);
		
		return dialog;
		
	}
	
	public static class CreateSubstrateDialog extends AJFXDesignDialog {
		
		public CreateSubstrateDialog(Db db, Window owner) {
			super(db, owner, "Create Substrate");
			
			init();
			setModal(true);
		}
		
		/**
		 * Supplies the dialog's content as a new NewSubstratePanel each time it is called.
		 */
		protected AJFXPanel createJfxPanel() {
			return new NewSubstratePanel();
		}
		
		private class NewSubstratePanel extends AJFXPanel {
			
			private static final int PANEL_WIDTH = 400;
			private static final int PANEL_HEIGHT = 360;
			
			/**
			 * Stays null until initSceneGraph runs, and the OK handler reads it, so the scene
			 * graph must be built before OK can be handled.
			 */
			private SubstrateInfoForm mSubstrateInfoForm;
			
			public NewSubstratePanel() {
				
				setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
				
			}
			
			@Override
			protected Parent initSceneGraph() {
				
				VBox root = new VBox(5.0);
				
				mSubstrateInfoForm = new SubstrateInfoForm();
				root.getChildren().add(mSubstrateInfoForm);
				
				HBox okCancelHBox = new OkCancelHBox(CreateSubstrateDialog.this, mOkHandler);
				
				root.getChildren().add(okCancelHBox);
				
				return root;
				
			}
			
			/**
			 * When the name is empty, validation fails and the handler returns, so the dialog
			 * stays open with the validator popup showing.
			 */
			EventHandler<ActionEvent> mOkHandler = new EventHandler<ActionEvent>() {
				
				@Override
				public void handle(ActionEvent e) {
					
					// Validation Rule Check
					if (!mSubstrateInfoForm.validateRules()) {
						return;
					}
					
					// Deferred with SwingUtilities.invokeLater, so creation, refresh and close run
					// later on the Swing event dispatch thread, not inside this JavaFX event.
					SwingUtilities.invokeLater( () -> {
						
						DbHistory history = getDb().getHistory();
						// Try-with-resources closes the "Create Substrate" transaction when
						// cpCreateSubstrate returns or throws; if it throws, the refresh and close
						// below are skipped.
						try (DbHistory.DbTransaction transaction = history.newDbTransaction("Create Substrate")) {
							cpCreateSubstrate();
						}
						
						OrbitIO.refreshViewsOf(mDb);
						
						DbExplorerPanel.refreshAll();
						
						UIUtil.closeWindow(CreateSubstrateDialog.this);
						
					});

				}
				
				// Keeps the new substrate in the Cp variable "_createSubstrate" across commands,
				// reads it back with getValue, then unsets it. For example, name S1 with type DIE
				// runs Substrate.create(curDb(), "S1") and then
				// createDefaultLayers(DeviceTemplate.Type.DIE).
				private void cpCreateSubstrate() {
					
					String name = mSubstrateInfoForm.getSubstrateName();
					DeviceTemplate.Type sourceType = mSubstrateInfoForm.getSourceType();
					
					String varName = "_createSubstrate";
					
					Cp.exec("%s = Substrate.create(curDb(), \"%s\")", varName, name);
					Cp.exec("%s.createDefaultLayers(DeviceTemplate.Type.%s)", varName, sourceType.name());
					Substrate.SubstrateType subType = Substrate.SubstrateType.get(sourceType);
					if (subType != null) {
						// subType is used only as a null check; the command names the constant by
						// sourceType.name(), so it relies on SubstrateType having a constant of
						// the same name.
						Cp.exec("%s.setSubstrateType(Substrate.SubstrateType.%s)", varName, sourceType.name());
					}
					Substrate substrate = (Substrate)Cp.getValue(varName);
					
					Cp.exec("unset(\"%s\")", varName);
					
					// Runs only for DIE with a substrate read back, and still inside the caller's
					// transaction.
					if ( sourceType == DeviceTemplate.Type.DIE && substrate != null ) {
						GridChooser.editGrids(OrbitIO.getMainWindow(), substrate);
					}
					
				}
			};
			
		}
		
		/**
		 * Used for both the dropdown rows and the combo's button cell; it shows the type's
		 * toString text with the explorer icon for that template type.
		 */
		private class DeviceTypeCell extends ListCell<DeviceTemplate.Type> {
			
			public void updateItem(DeviceTemplate.Type item, boolean empty) {
				
				super.updateItem(item, empty);
				
				if (item != null) {
					setText(item.toString());
					Image icon = JFXUtil.getFxImage( DbExplorerPanel.getIconForTemplateType(item) );
					setGraphic(new ImageView(icon));
				}
				else {
					setText(null);
				}
				
			}
			
		}
		
		/**
		 * Shows, for example, "Top / Height 1.5 mm" style text, with the height converted by the
		 * design unit read from mDb on each update.
		 */
		private class LayerCell extends ListCell<Layer> {
			
			public void updateItem(Layer item, boolean empty) {
				
				super.updateItem(item, empty);
				
				if (item != null) {
					Unit unit = Design.getUnit(mDb);
					setText(String.format("%s / Height %s", item.getName(), unit.toUserStr(item.getHeight())));
				}
				else {
					setText(null);
				}
				
			}
			
		}
		
		/**
		 * Two-column grid: column 0 is fixed at 100 px for labels, and column 1 ranges from 50 to
		 * 300 (preferred 150) and grows. Rows hold the type, the name, and then a label and layer
		 * list that span both columns.
		 */
		private class SubstrateInfoForm extends GridPane {
			
			protected ComboBox<DeviceTemplate.Type> mCboType;
			protected TextField mNameField;
			protected ListView<Layer> mLayerList;
			
			protected ContextMenu mNameValidator;
			
			protected DeviceTemplate.Type[] mTargetTypes = new DeviceTemplate.Type[] {
					DeviceTemplate.Type.DIE, DeviceTemplate.Type.PACKAGE, DeviceTemplate.Type.BOARD, DeviceTemplate.Type.SPACER};
			
			public SubstrateInfoForm() {
				
				setAlignment(Pos.TOP_LEFT);
				setHgap(10);
				setVgap(10);
				setPadding(new Insets(10, 10, 10, 10));
				
				ColumnConstraints column1 = new ColumnConstraints(100);
				ColumnConstraints column2 = new ColumnConstraints(50, 150, 300);
				column2.setHgrow(Priority.ALWAYS);
				getColumnConstraints().addAll(column1, column2);
				
				Label targetType = new Label("Target Type:");
				mCboType = new ComboBox<>();
				mCboType.getItems().addAll(mTargetTypes);
				mCboType.setCellFactory(new Callback<ListView<DeviceTemplate.Type>, ListCell<DeviceTemplate.Type>>() {

                    @Override
                    public ListCell<DeviceTemplate.Type> call(ListView<DeviceTemplate.Type> param) {
                    	return new DeviceTypeCell();
                    }
                    
                });
				mCboType.setButtonCell(new DeviceTypeCell());
				// Starts at the first declared DeviceTemplate.Type constant; updateLayers at the
				// end of the constructor fills the list for it.
				mCboType.setValue(DeviceTemplate.Type.values()[0]);
				// Each selection change rebuilds the layer preview.
				mCboType.setOnAction(e -> {
					updateLayers();
				});
				add(targetType, 0, 0);
				add(mCboType, 1, 0);
				
				Label substrateName = new Label("Substrate Name:");
				mNameField = new TextField();
				// Replaces text that is not a valid key field with
				// PrimaryKey.getValidField(newValue); setting the property fires this listener
				// again with the corrected text. Any edit also hides the validator popup.
				mNameField.textProperty().addListener((observable, oldValue, newValue) -> {
					
					if (!PrimaryKey.isValidField(newValue)) {
                        ((StringProperty)observable).setValue(PrimaryKey.getValidField(newValue));
                    }
					
					mNameValidator.hide();
					
				});
				
				mNameValidator = new ContextMenu();
		    	// With auto-hide off, the message stays up until the next edit hides it.
		    	mNameValidator.setAutoHide(false);
				
				add(substrateName, 0, 1);
				add(mNameField, 1, 1);
				
				mLayerList = new ListView<>();
				mLayerList.setCellFactory(new Callback<ListView<Layer>, ListCell<Layer>>() {

					@Override
					public ListCell<Layer> call(ListView<Layer> param) {
						return new LayerCell();
					}
					
				});
				add(new Label("Create Layer:"), 0, 2, 2 ,1);
				add(mLayerList, 0, 3, 2, 1);
				
				updateLayers();
				
			}
			
			/**
			 * Checks only that the name is non-empty; on failure it shows one message 10 px to the
			 * right of the name field.
			 */
			public boolean validateRules() {
				
				boolean pass = true;
				
				if (mNameField.getText().isEmpty()) {

					mNameValidator.getItems().clear();
					mNameValidator.getItems().add(new MenuItem("Please enter non-empty name."));
		    		mNameValidator.show(mNameField, Side.RIGHT, 10, 0);
		    		
		    		pass = false;
		    		
				}
				
				return pass;
			}
			
			public String getSubstrateName() {
				return mNameField.getText();
			}
			
			public DeviceTemplate.Type getSourceType() {
				return mCboType.getValue();
			}
			
			/**
			 * Display-only preview; cpCreateSubstrate never reads mLayerList and creates the
			 * layers itself with createDefaultLayers.
			 */
			private void updateLayers() {
				
				Unit unit = Design.getUnit(mDb);
				mLayerList.getItems().clear();
				Substrate.getDefaultLayers(mCboType.getValue(), unit).forEach( layer -> {
					mLayerList.getItems().add(layer);
				});
				
			}
			
		}
		
	}

}
