/*
 * Builds and drives a JavaFX table for editing constraint values for each database object.
 * setConstraintItems must be called to fill it. It rebuilds the fixed object and referenced-set
 * columns and adds the columns of each constraint group. It then installs the rows and rebuilds
 * the context menu whenever the selection changes. Cells write edits straight back into their
 * ConstraintItem rows: the referenced-set combo box through setReferencedSet, and constraint cells
 * through ConstraintValue.commit. The rule class passed to setConstraintItems is kept for the
 * menu's constraint set creation action.
 */
package com.velvevik.orbit.ui.constraint;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.ui.OrbitIcons;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class ConstraintMgrTable extends TableView<ConstraintItem> {
	// used to display ** when the constraint value is null
	private static final String TEXT_INHERIT = "**";
	private DeviceTemplate    mDevTemplate;
	/**
	 * Kept from the last setConstraintItems call and handed to the create-constraint-set handler
	 * when the menu is rebuilt.
	 */
	private RuleSet.RULECLASS mRuleType;

    /**
     * A single menu instance: updateMenu clears and refills its items rather than replacing it, so
     * the one setContextMenu call keeps showing the current entries.
     */
    protected ContextMenu     mContextMenu		  = new ContextMenu();

    public void setConstraintItems(List<ConstraintItem> rows, List<Object> columns, RuleSet.RULECLASS type, DeviceTemplate template) {
		// Clearing first lets the method be called again to rebuild the whole column layout for
		// another rule class or template.
		getColumns().clear();
		mDevTemplate = template;
		mRuleType = type;

		/* Default columns (fixed) */
		TableColumn<ConstraintItem, String> objectCol = new TableColumn<>("Objects");

		// Type and Name sit under the Objects header; both are backed by read-only string
		// wrappers, so these columns hold plain text only.
		TableColumn<ConstraintItem, String> objTypeCol = new TableColumn<>("Type");
		TableColumn<ConstraintItem, String> objNameCol = new TableColumn<>("Name");
		objTypeCol.setPrefWidth(60);
		objTypeCol.setCellValueFactory(param-> new ReadOnlyStringWrapper(param.getValue().getTypeName()));
		objTypeCol.setCellFactory	  (column -> getTypeCellFactory());
		objNameCol.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getObjetName()));
		objNameCol.setCellFactory(column -> getNameCellFactory());
		objectCol.getColumns().addAll(objTypeCol, objNameCol);
		
		// referenced set column
		TableColumn<ConstraintItem, ConstraintItem> refCol = new TableColumn<>("Referenced Set");
		// The whole row is the cell value, because the combo box needs both the option list and
		// the current referenced set from it.
		refCol.setCellValueFactory(param ->  new SimpleObjectProperty<ConstraintItem>(param.getValue()));
		refCol.setCellFactory(column-> getRefCellFactory());
		refCol.setPrefWidth(120);
		getColumns().addAll(objectCol, refCol);
		
		// Each entry is expected to be a RuleSetMgr.ConstraintGroup; getDynamicColumn adds the
		// columns to the table itself, so its return value is not used here.
		for (Object obj : columns) {
			getDynamicColumn(obj, 0);
		}

	
		ObservableList<ConstraintItem> infos = FXCollections.observableArrayList(rows);
        setItems(infos);
        setEditable(true);
        getSelectionModel().setCellSelectionEnabled(true);
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        getSelectionModel().selectedIndexProperty().addListener((obs, oldItem, newItem) -> {
            // Rows of all selected cells go into a TreeSet to drop duplicates and keep ascending
            // order. For example, cells at (row 3, col 2), (row 1, col 4) and (row 3, col 5) give
            // rows {1, 3}, so two items reach updateMenu.
            Set<Integer> selectRows = getSelectionModel().getSelectedCells().stream().map(t -> t.getRow()).collect(Collectors.toCollection(TreeSet::new));
            List<ConstraintItem> items = selectRows.stream().map(index -> getItems().get(index)).collect(Collectors.toList());
            updateMenu(mContextMenu, items);
        });

        // Starts with the menu for an empty selection, which holds only Refresh Table.
        updateMenu(mContextMenu, Collections.emptyList());
        setContextMenu(mContextMenu); 
	}

    /**
     * Rebuilds the menu from the selected rows. Refresh Table always comes first. Create
     * Constraint Set follows if any row is a device template, then a Group entry showing the row
     * count if any row can be grouped, with a separator before each added section.
     */
    private void updateMenu(ContextMenu menu, List<ConstraintItem> items) {
        menu.getItems().clear();
        boolean hasDesign = items.stream().anyMatch(ConstraintItem::isDeviceTemplate);
        boolean canGroup  = items.stream().anyMatch(ConstraintItem::canGroup);

        MenuItem itemRefresh = new MenuItem("Refresh Table");
        itemRefresh.setGraphic(new ImageView(JFXUtil.getFxImage(OrbitIcons.REFRESH)));
        itemRefresh.setOnAction(e -> refresh());
        
        menu.getItems().add(itemRefresh);

        if (hasDesign) {
            if (menu.getItems().size() > 0) {
                menu.getItems().add(new SeparatorMenuItem());
            }

            // With several device template rows selected, findAny picks one of them; the cast
            // relies on isDeviceTemplate rows returning a DeviceTemplate from getDbObject.
            DeviceTemplate devT = items.stream().filter(ConstraintItem::isDeviceTemplate)
            		.map(item -> (DeviceTemplate) item.getDbObject())
            		.findAny().orElse(null);
            MenuItem itemCreate = new MenuItem("Create Constraint Set..."); 
            itemCreate.setGraphic(new ImageView(JFXUtil.getFxImage(OrbitIcons.EMPTY16x16)));
            itemCreate.setOnAction(ConstraintMgrUI.getCreateConstraintSetHandler(mRuleType, devT));
            menu.getItems().add(itemCreate);
        }

        if (canGroup) {
            if (menu.getItems().size() > 0) {
                menu.getItems().add(new SeparatorMenuItem());
            }

            menu.getItems().add(new MenuItem(String.format("Group (%d)", items.size())));
        }
    }
    
	/**
	 * Builds the header for a constraint group and recurses into its children with depth + 1. A
	 * child whose getConstraints is non-null is a leaf; it gets an editable ConstraintValue cell
	 * for that descriptor. Children of a depth-0 group go straight into the table as top-level
	 * columns, while deeper children are nested under the header column that the recursion
	 * returns. Any other object is logged and yields null.
	 */
	private TableColumn getDynamicColumn(Object obj, int dep) {
		if(obj instanceof RuleSetMgr.ConstraintGroup) {
			RuleSetMgr.ConstraintGroup cg = (RuleSetMgr.ConstraintGroup) obj;
			TableColumn<ConstraintItem, ConstraintValue> consCol = new TableColumn<>(cg.getName());
			
			for (RuleSetMgr.ConstraintGroup c : cg.getChildren()) {
				TableColumn<ConstraintItem, ConstraintValue> cCol = getDynamicColumn(c, dep+1);
				if(c.getConstraints()!=null) { // leaf node
					cCol.setCellValueFactory(item->{
						SimpleObjectProperty<ConstraintValue> property = new SimpleObjectProperty<>();
						property.setValue(new ConstraintValue(item.getValue(), c.getConstraints()));
						return property;
					});
					cCol.setCellFactory(column->getContraintCellFactory());
					cCol.setEditable(true);
					// The header graphic is a label repeating the column text, so the descriptor's
					// description can appear as a tooltip.
					Label label = new Label(cCol.getText());
					label.setTooltip(new Tooltip(c.getConstraints().getDesc()));
				
					cCol.setGraphic(label);
				}
				if(dep == 0) { // top level
					getColumns().add(cCol);
				}
				if(dep >0) { // middle layer
					consCol.getColumns().add(cCol);
				}
			}
			return consCol;
		} else {
			ALog.logWarn("Unsupport column %s", obj);
			return null;
		}
	}

	/**
	 * Each cell owns its own combo box. When the cell receives a row, the options are reloaded
	 * from that row and its current referenced set is selected. A user choice is written back
	 * through setReferencedSet on the row the cell currently shows.
	 */
	private TableCell<ConstraintItem, ConstraintItem> getRefCellFactory() {
        ComboBox<String> comboBox = new ComboBox<>();
		TableCell<ConstraintItem, ConstraintItem> c = new TableCell<>();
		c.itemProperty().addListener((obs, oldVal, newVal) -> {
			comboBox.getItems().clear();
			if (newVal != null) {
				for (String s : newVal.getReferencedSetOptionList()) {
					comboBox.getItems().add(s);
				}
				String used = newVal.getReferencedSetString(); 
				// This programmatic select can also fire the selection listener below, writing the
				// row's current value back to it.
				comboBox.getSelectionModel().select(used);
			}
        });
		comboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			ConstraintItem item = c.getItem();
			if (item != null) {
				item.setReferencedSet(newVal);
			}

        });
        
        // Empty rows show no combo box; filled rows show it as the cell graphic.
        c.graphicProperty().bind(
        		Bindings.when(c.emptyProperty()).then((Node)null).otherwise(comboBox));
        return c;
	}
	/**
	 * Type and Name cells show plain text aligned bottom-left; empty rows clear their text so
	 * reused cells show nothing from an earlier row.
	 */
	private TableCell<ConstraintItem, String> getTypeCellFactory(){
		return new TableCell<ConstraintItem,String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
            	super.updateItem(item, empty);
				if (empty) {
					setText(null);
				} else {
					setText(item);
				}
    			setAlignment(Pos.BOTTOM_LEFT);
            }
         };
	}
	private TableCell<ConstraintItem, String> getNameCellFactory(){
		return new TableCell<ConstraintItem,String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
            	super.updateItem(item, empty);
				if (empty) {
					setText(null);
				} else {
					setText(item);
				}
    			setAlignment(Pos.BOTTOM_LEFT);
            }
         };
	}
	private TableCell<ConstraintItem, ConstraintValue> getContraintCellFactory() {
		return new EditingConstraintCell();
	}
	/**
	 * Pairs one row with one constraint descriptor, so a single cell can read and write that
	 * constraint.
	 */
	private class ConstraintValue {
		ConstraintItem item;
		Constraint.Descriptor<?> descriptor;
		public ConstraintValue(ConstraintItem item, Constraint.Descriptor<?> descriptor) {
			this.item       = item;
			this.descriptor = descriptor;
		}
		public String getText() {
			String text = item.getConstraintValue(descriptor);
			// A null value from the row is displayed as **.
			if(text == null) text = TEXT_INHERIT;
			return text;
		}
		public boolean commit(String value) {
			// Returns the result of setConstraintValue; the editing cell ignores it and commits
			// the edit either way.
			return item.setConstraintValue(descriptor,value);
		}
	}
	private class EditingConstraintCell extends TableCell<ConstraintItem, ConstraintValue> {
		private TextField mTextField;

		@Override
	    public void startEdit() {
	        if (!isEmpty()) {

	            super.startEdit();

	            createTextField();
	            setText(null);
	            setGraphic(mTextField);
	            mTextField.selectAll();
	        }
	    }
		@Override
	    public void cancelEdit() {
			super.cancelEdit();
			// Restores the display text, which is ** when the row has no value for this
			// descriptor.
			setText(((ConstraintValue)getItem()).getText());
            setGraphic(null);
	    }
		
		@Override
	    public void updateItem(ConstraintValue item, boolean empty) {
	        super.updateItem(item, empty);

	        if (empty) {
	            setText(null);
	            setGraphic(null);
	        } else {
	        	// While editing, a refresh keeps the text field in place and resyncs its text when
	        	// it exists.
	        	if (isEditing()) {
					if (mTextField != null) {
						mTextField.setText(item.getText());
					}
					setText(null);
					setGraphic(mTextField);
				} else {
					setGraphic(null);

					// Values that are not overridden on this row show in grey italics, overridden
					// ones in normal style; the style is set each time because cells are reused
					// for other rows.
					boolean isOverride = item.item.isOverrideConstraintValue(item.descriptor);
					if (!isOverride) {
						setStyle("-fx-font-style: italic; -fx-text-fill: slategray;");
					} else {
						setStyle("-fx-font-style: normal;");
					}
					setText(item.getText());
				    setAlignment(Pos.CENTER_RIGHT);
				}
	        }

	    }

	    private void createTextField() {
			mTextField = new TextField(((ConstraintValue)getItem()).getText());
			mTextField.setAlignment(Pos.CENTER_RIGHT);
	        // Leaves room for the gap on both sides; for example, a 100-pixel cell with a 4-pixel
	        // gap gives a minimum width of 92.
	        mTextField.setMinWidth(this.getWidth() - this.getGraphicTextGap()*2);
			mTextField.focusedProperty().addListener((obs, oldVal, newVal) -> {
				// Losing focus commits just as Enter does: the text is written into the row first,
				// then commitEdit passes the same ConstraintValue back to the table.
				if(!newVal) {
					if (getItem() != null) {
						((ConstraintValue)getItem()).commit(mTextField.getText());
					}
					commitEdit(getItem());
				}
			});
			mTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent e) {
					if (e.getCode().equals(KeyCode.ENTER)) {
						if (getItem() != null) {
							((ConstraintValue)getItem()).commit(mTextField.getText());
						}
						commitEdit(getItem());
					}
				}
			});
	    }
	}
	    
}
