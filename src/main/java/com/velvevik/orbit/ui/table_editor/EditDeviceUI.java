/*
 * Shows the devices of one device template in an editable JavaFX table hosted in a dialog, with a
 * toolbar of actions above it. A DevicePathTextBox supplies the current path, and both the toolbar
 * and the DeviceTableView read it when they act, so changing the path reloads the rows. Edits and
 * toolbar actions are captured on the JavaFX thread, then passed to the Swing thread with
 * SwingUtilities.invokeLater, where they call Cp.exec or other helpers. Work that follows, such as
 * reloading rows, goes back to JavaFX through Platform.runLater. One ReferencePoint, owned by the
 * table, is shared by the toolbar's reference menu and the X and Y columns.
 */
package com.velvevik.orbit.ui.table_editor;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.jfxui.AJFXAlerts;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXMenuButton;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.CloseHBox;
import com.velvevik.acl.jfxui.Separators;
import com.velvevik.acl.jfxui.SlowOperationAlert;
import com.velvevik.acl.jfxui.StringConverters;
import com.velvevik.acl.ui.editors.DbFieldEditor;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ReferencePoint;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.export.DeviceCSVIn;
import com.velvevik.orbit.export.DeviceCSVOut;
import com.velvevik.orbit.jfxui.DevicePathTextBox;
import com.velvevik.orbit.jfxui.EditorTableView;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.ui.DbObjectDetailsUI;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.TemplateUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * EditDeviceUI.java
 *
 * The EditDeviceUI is a table view for viewing and setting properties of Design Devices
 * Selectable items include tool buttons in a tool bar and rows of the table view
 * Button/Menu actions include -
 * Action to bring up the create device UI.<br>
 * Action to delete the selected devices.<br>
 * Action to toggle the reference point. <br>
 * 
 * DIALOG_TITLE defines the title of the dialog created from this class.<br>
 * ACTION_TITLE defines the label of the action used to open this dialog.<br>
 *
 */
public class EditDeviceUI extends AJFXDesignDialog {
	///////////////////////////////////////////////////////////////////////////
	// Static fields
	
	/** Action bar name for IO action */
	private static final String ACTION_TITLE = "Devices Table";
	/** Title of this dialog */
	private static final String DIALOG_TITLE = "Device Table Editor";
	
	///////////////////////////////////////////////////////////////////////////
	// INSTANCE VARIABLES
	
	/** ACL Unit for user to convert ACL's internal unit*/
	private final Unit mUnit;
	
	/** Used in creating table */
	private final DevicePath mInitDevPath;
	
	/** Type of devices in table */
	private final DeviceTemplate.Type mInitType;

	/**
	 * Returns the instance Action for launching the DUI.
	 * @return action to launch the EditDeviceUI
	 */
	public static Action getAction() {
		// Opens with no initial device path and no type filter.
		return getAction(null);
	}
	
	/**
	 * Returns the instance Action for launching the DUI.
	 * @param devPath The device path to edit
	 * @return action to launch the EditDeviceUI
	 */
	public static Action getAction(DevicePath devPath) {
		return getAction(devPath, null);
	}
	
	/**
	 * The returned action reads the main window and the current database at click time, not when
	 * the action is built, so each click opens a fresh dialog. isEnabled also requires an open
	 * database. A null initType lists devices of every type.
	 */
	public static Action getAction(DevicePath devPath, DeviceTemplate.Type initType) {
		return new AbstractAction(ACTION_TITLE, OrbitIcons.TABLE) {
			public void actionPerformed(ActionEvent e) {
				createDialog(OrbitIO.getMainWindow(), OrbitIO.getCurDb(), devPath, initType);
			}
			@Override public boolean isEnabled() {
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}
		};
	}
	
	/**
	 * create instance with default values for geometry
	 * @param owner widnow owner used to hold this dialog window
	 * @param db The database to look up device
	 * @param devPathStr Device path to edit
	 * @param initType Initial type to display
	 * @return instance created
	 */
	public static EditDeviceUI createDialog(Window owner, Db db, String devPathStr, DeviceTemplate.Type initType) {
		// The path string is resolved against the same database before delegating to the
		// DevicePath overload.
		return createDialog(owner, db, DevicePath.fromString(db, devPathStr), initType);
	}
	
	/**
	 * create instance with default values for geometry
	 * @param owner widnow owner used to hold this dialog window
	 * @param devPathStr Device path to edit
	 * @return instance created
	 */
	public static EditDeviceUI createDialog(Window owner, Db db, String devPathStr) {
		return createDialog(owner, db, DevicePath.fromString(db, devPathStr));
	}
	
	/**
	 * create instance with default values for geometry
	 * @param owner widnow owner used to hold this dialog window
	 * @param db The database to look up device
	 * @param devPath Device path to edit
	 * @return instance created
	 */
	public static EditDeviceUI createDialog(Window owner, Db db, DevicePath devPath) {
		return createDialog(owner, db, devPath, null);
	}
	
	/**
	 * Logs an error and returns null when no database is open, so callers must allow for a null
	 * result; otherwise the dialog is built and shown before it is returned.
	 */
	public static EditDeviceUI createDialog(Window owner, Db db, DevicePath devPath, DeviceTemplate.Type initType) {
		if (db == null) {
			ALog.logError("No design is open.");
			return null;
		}
		EditDeviceUI dlg = new EditDeviceUI(owner, db, devPath, initType);
		dlg.setVisible(true);
		return dlg;
	}

	
	///////////////////////////////////////////////////////////////////////////
	// C'tors / Factory, simple bean fields
	
	/** create dialog in default location and size **/
	private EditDeviceUI(Window owner, Db db, DevicePath devPath, DeviceTemplate.Type initType) {
		super(db, owner, DIALOG_TITLE);
		// createJfxPanel reads these three fields, so they are assigned before init() is called.
		mUnit = Design.getUnit(db);
		mInitDevPath = devPath;
		mInitType = initType;
		init();
	}
	

	@Override
	protected AJFXPanel createJfxPanel() {
		// The panel wraps the table body with a close row below it.
		return new EditDevicePanel(this, mUnit, mInitDevPath, mInitType);
	}
	
	/**
	 * get edit device panel
	 * @param owner The window owner to hold this panel
	 * @param path Device path to edit
	 * @return DeviceTableBodyPanel
	 */
	public static DeviceTableBodyPanel getEditDevicePanel(Window owner, DevicePath path) {
		// Builds the table body without the dialog's close row and with no type filter, then calls
		// init() itself because no dialog does it. path must not be null, since its database
		// supplies the unit.
		DeviceTableBodyPanel deviceTableBodyPanel = new DeviceTableBodyPanel(owner, Design.getUnit(path.getDb()), path, null);
		deviceTableBodyPanel.init();
		return deviceTableBodyPanel;
	}
	
	/**
	 * Dialog content: the table body panel with a CloseHBox added at the bottom, at a preferred
	 * size of 600 by 530.
	 */
	public static class EditDevicePanel extends AJFXPanel {
		private static final int PANEL_WIDTH = 600;
		private static final int PANEL_HEIGHT = 530;
		
		private final DeviceTableBodyPanel mDeviceTableBodyPanel;
		
		public EditDevicePanel(Window owner, Unit unit, DevicePath path, DeviceTemplate.Type type) {
			mDeviceTableBodyPanel = new DeviceTableBodyPanel(owner, unit, path, type);
			setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		}
		@Override protected Parent initSceneGraph() {
			// The cast holds because DeviceTableBodyPanel.initSceneGraph builds a VBox. Its node
			// tree is taken directly here instead of through its own init().
			VBox root = (VBox)mDeviceTableBodyPanel.initSceneGraph();
			HBox closeBox = new CloseHBox(mDeviceTableBodyPanel.mOwner);
			root.getChildren().add(closeBox);
			return root;
		}
	}
	
	/**
	 * Stacks the path text box, the toolbar and the device table vertically. The three share the
	 * text box's current path.
	 */
	public static class DeviceTableBodyPanel extends AJFXPanel {
		private final Window mOwner;
		private final Unit mUnit;
		private final DevicePath mInitDevPath;
		private final DeviceTemplate.Type mInitType;
		private DevicePathTextBox mDevicePathTextBox;
		private DeviceTableView mDeviceTableView;
		protected DeviceTableBodyPanel(Window owner, Unit unit, DevicePath initDevPath, DeviceTemplate.Type initType) {
			mOwner = owner;
			mUnit = unit;
			mInitDevPath = initDevPath;
			mInitType = initType;
		}
		
		/**
		 * Only works after initSceneGraph has created the text box.
		 */
		public void updateDevPath(DevicePath path) {
			mDevicePathTextBox.setDevicePath(path);
		}
		
		@Override protected Parent initSceneGraph() {
			VBox pane = new VBox(5);
			
			// Each time the text box refreshes its associated nodes, the table re-reads its rows
			// from the new path. The override refers to mDeviceTableView, which is assigned on the
			// next statement.
			mDevicePathTextBox = new DevicePathTextBox(mOwner, mInitDevPath) {
				@Override protected void refreshAssociateNodes() {
					mDeviceTableView.reloadItems();
				}
			};
			// The table is built after the text box because its constructor loads rows from the
			// box's path. The toolbar is built after the table because it reads the table's
			// ReferencePoint and filter button.
			mDeviceTableView = new DeviceTableView(mOwner, mInitType, mUnit, mDevicePathTextBox);
			Toolbar mToolbar = new Toolbar(mOwner, mDeviceTableView, mDevicePathTextBox);
			
			VBox.setVgrow(mDevicePathTextBox, Priority.NEVER);
			pane.getChildren().add(mDevicePathTextBox);
			
			VBox.setVgrow(mToolbar, Priority.NEVER);
			pane.getChildren().add(mToolbar);
			
			// Only the table takes extra vertical space; the path box and toolbar keep their
			// preferred heights.
			VBox.setVgrow(mDeviceTableView, Priority.ALWAYS);
			pane.getChildren().add(mDeviceTableView);
			
			return pane;
		}
		
		/**
		 * A horizontal bar of icon buttons. Their left-to-right order is the order of the init
		 * calls in the constructor, split into groups by separators, with the table's filter
		 * button pinned at the right edge.
		 */
		private static class Toolbar extends HBox {
			/** The table view to be used **/
			private final DeviceTableView mDeviceTableView;
			/** Window owner */
			private final Window mOwner;
			/** Text box for devic path */
			private final DevicePathTextBox mDevicePathTextBox;
			/** Local reference holders for "Reference Point" menu items */
			private final List<CheckMenuItem> mRefsMenu;
			
			public Toolbar(Window owner, DeviceTableView deviceTableView, DevicePathTextBox pathBox) {
				mDeviceTableView = deviceTableView;
				mOwner = owner;
				mDevicePathTextBox = pathBox;
				// Holds the "Reference Point" check items so that setReference can re-check them
				// as a group.
				mRefsMenu = new ArrayList<>();
				
				initImportBtn();
				initExportBtn();
				addSeparator();
				
				initZoomToBtn();
				initShowMeBtn();
				initSelectBtn();
				addSeparator();
	
				initCreateBtn();
				initDeleteBtn();
				addSeparator();
				
				initReferencePointBtn();
				addSeparator();
				
				initInformationBtn();
				
				setAlignment(Pos.CENTER_LEFT);
				
				// The trailing box grows to fill the remaining width and aligns right, which
				// pushes the filter button to the far right.
				HBox rightBar = new HBox();
				rightBar.setAlignment(Pos.CENTER_RIGHT);
				HBox.setHgrow(rightBar, Priority.ALWAYS);
				getChildren().add(rightBar);
				rightBar.getChildren().add(mDeviceTableView.getTableFilterButton());
			}
			private void initImportBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.IMPORT, "Import CSV Devices...");
				btn.transparentBorder();
				btn.setOnAction(newImportAction());
				getChildren().add(btn);
			}
			/**
			 * The path is read on the Swing thread when the import UI opens. Once
			 * DeviceCSVIn.showUI returns, the table is reloaded, focused and cleared of selection
			 * on the JavaFX thread.
			 */
			private EventHandler<javafx.event.ActionEvent> newImportAction() {
				return e -> {
					SwingUtilities.invokeLater(() -> {
						DeviceCSVIn.showUI(mDevicePathTextBox.getDevicePath());
						Platform.runLater(() -> {
							mDeviceTableView.reloadItems();
							mDeviceTableView.requestFocus();
							mDeviceTableView.clearSelection();
						});
					});
				};
			}
			
			private void initExportBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.EXPORT, "Export CSV Devices...");
				btn.transparentBorder();
				btn.setOnAction(newExportAction());
				getChildren().add(btn);
			}
			/**
			 * The export receives the table's type filter along with the current path.
			 */
			private EventHandler<javafx.event.ActionEvent> newExportAction() {
				return e -> {
					SwingUtilities.invokeLater(() -> DeviceCSVOut.showUI(mDevicePathTextBox.getDevicePath(), mDeviceTableView.mInitType));
				};
			}
			
			private void initCreateBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.INSERT_ROW_ABOVE, "Create device");
				btn.transparentBorder();
				btn.setOnAction(newCreateAction());
				getChildren().add(btn);
			}
			private void initDeleteBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.DELETE_ROW, "Delete device");
				btn.transparentBorder();
				btn.setOnAction(newDeleteAction());
				getChildren().add(btn);
			}
			private void initZoomToBtn() {
				AJFXButton zoomToBtn = new AJFXButton(OrbitJFXImages.ZOOM_FIT, "Zoom to");
				zoomToBtn.transparentBorder();
				zoomToBtn.setOnAction(newZoomToAction());
				getChildren().add(zoomToBtn);
			}
			private void initShowMeBtn() {
				AJFXButton showMeBtn = new AJFXButton(OrbitJFXImages.SHOW_ME, "Show me");
				showMeBtn.transparentBorder();
				showMeBtn.setOnAction(newShowMeAction());
				getChildren().add(showMeBtn);
			}
			private void initSelectBtn() {
				AJFXButton selectBtn = new AJFXButton(OrbitJFXImages.SELECT_DEVICE, "Select");
				selectBtn.transparentBorder();
				selectBtn.setOnAction(newSelectAction());
				getChildren().add(selectBtn);
			}
			
			private void initInformationBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.INFORMATION, "Details");
				btn.transparentBorder();
				btn.setOnAction(newShowDetailsAction());
				getChildren().add(btn);
			}
			
			private void initReferencePointBtn() {
				AJFXMenuButton btn = new AJFXMenuButton(OrbitJFXImages.MOVE_DEVICE, "Reference Point");
				btn.transparentBorder();
				// One check item is added for each Reference value except XY. Each item's action
				// sets that reference.
				for (ReferencePoint.Reference ref : ReferencePoint.Reference.values()) {
					if(ref != ReferencePoint.Reference.XY) {
						CheckMenuItem menuItem = new CheckMenuItem(ref.getDesc());
						menuItem.setOnAction(e -> setReference(ref));
						addReferenceMenu(menuItem);
						
						btn.getItems().add(menuItem);
					}
				}
				getChildren().add(btn);
			}
			private void addReferenceMenu(CheckMenuItem menuItem) {
				// An item starts checked when its text matches the description of the reference
				// currently held by the table's ReferencePoint.
				menuItem.setSelected(menuItem.getText().equals(mDeviceTableView.mRefP.getRef().getDesc()));
				mRefsMenu.add(menuItem);
			}
			
			/**
			 * Updates the shared ReferencePoint, then checks only the items whose text matches the
			 * new reference. It reloads the rows so that the X and Y columns are recomputed
			 * against the new reference.
			 */
			private void setReference(ReferencePoint.Reference ref) {
				mDeviceTableView.mRefP.setRef(ref);
				mRefsMenu.forEach(m -> m.setSelected(m.getText().equals(ref.getDesc())));
				mDeviceTableView.reloadItems();
			}
	
			/**
			 * Does nothing when no path is set. Otherwise a TemplateUI for "device" is created on
			 * the Swing thread with the path as parent. The table reloads on the JavaFX thread
			 * whenever that window closes, whether or not anything was created.
			 */
			private EventHandler<javafx.event.ActionEvent> newCreateAction() {
				return e -> {
					DevicePath devPath = mDevicePathTextBox.getDevicePath();
					if (devPath == null) { return; }
					
					SwingUtilities.invokeLater(() -> {
						TemplateUI templateUI = new TemplateUI(mOwner, "device");
						templateUI.setParentDevPath(devPath);
						templateUI.addWindowListener(new WindowAdapter() {
							@Override public void windowClosed(WindowEvent e) {
								Platform.runLater(mDeviceTableView::reloadItems);
							}
						});
						});
					};
			}
	
			/**
			 * The path and the selected rows are captured on the JavaFX thread before the hop, so
			 * later changes to the selection do not affect this delete.
			 */
			private EventHandler<javafx.event.ActionEvent> newDeleteAction() {
				return e -> {
					DevicePath devPath = mDevicePathTextBox.getDevicePath();
					List<Device> items = mDeviceTableView.getSelectedItems();
					if (devPath == null || items == null ||items.isEmpty()) return;
					
					SwingUtilities.invokeLater(() -> {
						int count = items.size();
						
						// Order matters here: the selected devices are first put into the
						// selection, then the start and deleteSelected command strings run, and
						// _curSelection is unset afterwards. The logged count is the number of
						// selected rows.
						CpHelper.cpClearSelection();
						CpHelper.cpSelect(items);
						Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.DoDevice.Start();");
						Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.deleteSelected();");
						Cp.exec("unset(\"_curSelection\")");
						ALog.logInfo("Delete %d device complete.", count);
						
						Platform.runLater(mDeviceTableView::reloadItems);
					});
				};
			}
			/**
			 * Zoom acts on the single selected item, while Show me and Select act on every
			 * selected row.
			 */
			private EventHandler<javafx.event.ActionEvent> newZoomToAction() {
				return e -> {
					DevicePath devPath = mDevicePathTextBox.getDevicePath();
					Device dev = mDeviceTableView.getSelectedItem();
					if (devPath == null || dev == null) { return; }
					
					SwingUtilities.invokeLater(() -> zoomTo(devPath, dev));
				};
			}
			private EventHandler<javafx.event.ActionEvent> newShowMeAction() {
				return e -> {
					DevicePath devPath = mDevicePathTextBox.getDevicePath();
					List<Device> devs = mDeviceTableView.getSelectedItems();
					if (devPath == null || devs == null || devs.isEmpty()) { return; }
					
					SwingUtilities.invokeLater(() -> showMe(devPath, devs));
				};
			}
			private EventHandler<javafx.event.ActionEvent> newSelectAction() {
				return e -> {
					DevicePath devPath = mDevicePathTextBox.getDevicePath();
					List<Device> devs = mDeviceTableView.getSelectedItems();
					// Like Show me, this does nothing without a path or with no rows selected.
					if (devPath == null || devs == null || devs.isEmpty()) { return; }
					
					SwingUtilities.invokeLater(() -> select(devPath, devs));
				};
			}
			
			private EventHandler<javafx.event.ActionEvent> newShowDetailsAction() {
				return e -> {
					List<Device> items = mDeviceTableView.getSelectedItems();
					if (items == null || items.isEmpty()) { return; }
					
					int itemCount = items.size();
					// Selecting more than ten devices asks for confirmation first. For example, 11
					// rows show the alert and 10 rows do not. Any answer other than OK, including
					// closing the alert with no button, which gives an empty Optional, cancels the
					// action.
					if (itemCount > 10) {
						Optional<ButtonType> result = SlowOperationAlert.showLargeNumUIAlert(mOwner, itemCount);
						if (result.isEmpty() || result.get() != ButtonType.OK) {
							return;
						}
					}
					
					// Opens one details window per selected device, each using the path and view
					// current when the Swing task runs.
					SwingUtilities.invokeLater(() -> {
						for (Device net : items) {
							DbObjectDetailsUI.show(mOwner, net, mDevicePathTextBox.getDevicePath(), OrbitIO.getCurView());
						}
					});
				};
			}
			private void zoomTo(DevicePath devPath, Device dev) {
				// The device's bounds are given in template coordinates. Transforming them by the
				// full path's transform puts them in the coordinates of the current view before
				// zooming.
				ARect bounds = dev.getBounds().transform(devPath.getAFullPath().getTransform()).getBounds();
				if (bounds == null) return;
				
				zoomToArea(bounds);
			}
	
			/**
			 * Requires the current view to be a DesignView2D, or the cast fails. changeSizeBy(0.1)
			 * adjusts the passed rectangle in place before it is set as the canvas's world window,
			 * and then both the canvas and the current view are refreshed.
			 */
			private void zoomToArea(ARect bounds) {
				DesignView2D v = (DesignView2D)OrbitIO.getCurView();
				bounds.changeSizeBy(0.1);
				v.getCanvas().getXForm().setWorld(bounds);
				v.getCanvas().refresh();
				OrbitIO.getApp().refreshCurrentView(false);
			}
			
			private void showMe(DevicePath devPath, List<Device> devs) {
				for (Device dev : devs) {
					showMe(devPath, dev);
				}
			}
			
			/**
			 * Each device is passed to ShowMeTheWay as a child path of the current path.
			 */
			private void showMe(DevicePath devPath, Device dev) {
				ShowMeTheWay.addDevicePath(new DevicePath(devPath, dev));
			}
			
			private void select(DevicePath devPath, List<Device> devs) {
				for (Device dev : devs) {
					select(devPath, dev);
				}
			}
			
			private void select(DevicePath devPath, Device dev) {
				// The selection is looked up for the database of the path in the text box when
				// this runs.
				Selection curSelection = Selection.getCurrentSelectionForDb(mDevicePathTextBox.getDevicePath().getDb());
				
				//we only select the path if it is not selected yet
				devPath.getAllFullPaths().filter(path -> { return !curSelection.contains(path, dev); }).forEach(path -> curSelection.add(path, dev));
			}
			
			private void addSeparator() {
				getChildren().add(Separators.newToolbarSeparator());
			}
			
			
			
		}
		
		/**
		 * The rows are the child devices of the current path's template, optionally filtered by
		 * one type. Every cell edit becomes a command sent through Cp.exec on the Swing thread,
		 * using the device found for the edited row.
		 */
		static class DeviceTableView extends EditorTableView<Device> {
			/** The owner windows **/
			private final Window mOwner;
			/** 
			 * Only devices of this type are listed in the table; null lists all devices.
			 */
			private final DeviceTemplate.Type mInitType;
			/** unit used to format field values in columns */
			private final Unit mUnit;
			/** Device Path text box */
			private final DevicePathTextBox mDevicePathTextBox;
			/** Reference point */
			private final ReferencePoint mRefP;
			
			public DeviceTableView(Window owner, DeviceTemplate.Type type, Unit unit, DevicePathTextBox pathBox) {
				// The fields are assigned before reloadItems because getItemList reads the text
				// box and the type filter.
				mDevicePathTextBox = pathBox;
				mOwner = owner;
				mInitType = type;
				mUnit = unit;
				mRefP = new ReferencePoint();
				reloadItems();
				
				getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
				// Multiple selection with cell selection enabled lets the bulk edits in the type
				// and placement columns apply to every selected row. Rows are ordered by
				// Device.CompareName.
				getSelectionModel().setCellSelectionEnabled(true);
				setEditable(true);
				setSortedComparator(Device.CompareName);
			}
			
			/**
			 * Returns null when the table has no text box or the box has no path. getItemList
			 * treats that as an empty table.
			 */
			private DevicePath getTargetDevicePath() {
				if (mDevicePathTextBox == null) return null;
				
				return mDevicePathTextBox.getDevicePath();
			}
			
			private DeviceTemplate getTargetDevT() {
				DevicePath path = getTargetDevicePath();
				if (path == null) { return null; }
				
				return path.getDeviceTemplate();
			}
	
			/** Returns the device instances under the device template, filtered by type if one is set **/
			@Override protected List<Device> getItemList() {
				DeviceTemplate devT = getTargetDevT();
				if (devT == null) { return Collections.emptyList(); }
				
				if (mInitType == null) {
					return AUtil.arrayList(devT.getChildren());
				} else {
					return devT.getChildren().stream().filter(dev -> dev.getType() == mInitType).collect(Collectors.toList());
				}
			}
	
			@Override protected void bindKeys() {
				// No need so far
			}
	
			/**
			 * The call order here sets the column order. After the fixed columns, every field of
			 * the Device class that is not hard gets a hidden column registered with the filter
			 * button so it can be shown. These fields come from the current database, not from the
			 * path's database.
			 */
			@Override protected void initHeader() {
				initRowNumCol();
				initNameCol();
				initTemplateCol();
				initTypeCol();
				iniPlacementCol();
				
				Db db = OrbitIO.getCurDb();
				if (db != null && db.getDbClass(Device.class) != null) {
					for (DbFieldDef def : db.getDbClass(Device.class).getFields()) {
						if (!def.getIsHard()) {
							EditorTableColumn<String> col = initSoftFieldCol(def);
							col.setVisible(false);
							getTableFilterButton().addFilterCheckBox(def.getName(), col);
						}
					}
				}
			}
	
			/**
			 * A cell shows the field editor's current value as a string, or "CANNOT EDIT" when
			 * there is no editor for that field and device. On commit the editor is fetched again
			 * on the Swing thread and given the new string; the value is saved only if an editor
			 * exists.
			 */
			private EditorTableColumn<String> initSoftFieldCol(DbFieldDef def) {
				EditorTableColumn<String> col = addNewEditorTableColumn(
						def.getName(), 
						name->name, 
						dev->{
							DbFieldEditor<?> editor = DbFieldEditor.getFieldEditor(def, dev);
							if(editor == null)
								return "CANNOT EDIT";
							else
								return editor.getOldValueAsString();
						});
	
				col.setTooltip(def.getDescription());
				col.setCellValueFactory(col.newReadOnlyStringFactory());
				col.setCellFactory(TextFieldTableCell.forTableColumn());
				col.setOnEditCommit(
					new EventHandler<CellEditEvent<Device, String>>() {
						@Override public void handle(CellEditEvent<Device, String> t) {
							// The edited device is found by row index in the table's items at
							// commit time.
							Device dev = t.getTableView().getItems().get(t.getTablePosition().getRow());
							String newValue = t.getNewValue();
							SwingUtilities.invokeLater(() -> cpSetValue(dev, newValue));
							t.getTableView().requestFocus();
						}
						private void cpSetValue(Device dev, String newName) {
							DbFieldEditor<?> editor = DbFieldEditor.getFieldEditor(def, dev);
							if(editor == null)
								return;
							editor.getValueEditor().setNewValueAsString(newName);
							editor.saveNewValue();
						}
					});
				
				return col;
			}
			
			private void initRowNumCol() {
				// Add row number column
				addNewRowNumCol();
			}
			
			/**
			 * A rename is sent only when the template has no child with the new name. If the name
			 * is taken and differs from the device's own name, an alert is shown and the cell is
			 * refreshed back. Committing the unchanged name does nothing. For example, with R1 and
			 * R2 present, renaming R1 to R2 shows an alert, and renaming R1 to R1 is ignored.
			 */
			private void initNameCol() {
				// Add device name column
				EditorTableColumn<String> col = addNewEditorTableColumn(
						"Name", 
						name->name, 
						Device::getName);
				col.setCellValueFactory(col.newReadOnlyStringFactory());
				col.setCellFactory(TextFieldTableCell.forTableColumn());
				col.setOnEditCommit(
						new EventHandler<CellEditEvent<Device, String>>() {
							@Override public void handle(CellEditEvent<Device, String> t) {
								Device dev = t.getTableView().getItems().get(t.getTablePosition().getRow());
								DeviceTemplate devT = getTargetDevT();
								String newName = t.getNewValue();
								if (devT != null && devT.getChild(newName) == null) {
									SwingUtilities.invokeLater(() -> cpSetName(dev, newName));
								} else if (!dev.getName().equals(newName)) {
									showSetNameAlert(newName);
									t.getTableView().refresh();
								}
								t.getTableView().requestFocus();
							}
	
							private void showSetNameAlert(String newName) {
								String headerTxt = String.format("Invalid device name '%s'", newName);
								String contactTxt = String.format("'%s' device already exist", newName);
								AJFXAlerts.showErrorAlert(mOwner, DIALOG_TITLE, headerTxt, contactTxt);
							}
	
							private void cpSetName(Device dev, String newName) {
								// The new name is placed inside the quotes of the command string
								// as typed.
								Cp.exec("%s.setName(\"%s\")", CpHelper.getObjCmdStr(dev), newName);
							}
						});
			}
	
			/**
			 * Shows "<INVALID>" for a device that has no database. Editing renames the device's
			 * template, not the device, so every device sharing that template shows the new name
			 * after a reload.
			 */
			private void initTemplateCol() {
				EditorTableColumn<String> col = addNewEditorTableColumn(
						"Template", 
						s->s, 
						d->d.getDb() == null ? "<INVALID>" : d.getTemplate().getName());
				col.setCellValueFactory(col.newSimpleObjectFactory());
				col.setCellFactory(TextFieldTableCell.forTableColumn());
				col.setOnEditCommit(
						new EventHandler<CellEditEvent<Device, String>>() {
							@Override public void handle(CellEditEvent<Device, String> t) {
								Device dev = t.getTableView().getItems().get(t.getTablePosition().getRow());
								String newName = t.getNewValue();
								// The rename goes ahead only when the device's substrate has no
								// template with the new name. A taken name that differs from the
								// current one triggers the alert and a refresh.
								if (dev.getSubstrate().getDeviceTemplate(newName) == null) {
									SwingUtilities.invokeLater(() -> {
										cpSetName(dev, newName);
										refreshFocusLater();
									});
								} else if (!dev.getTemplate().getName().equals(newName)) {
									showSetNameAlert(newName);
									t.getTableView().refresh();
								}
								t.getTableView().requestFocus();
							}
	
							private void showSetNameAlert(String newName) {
								String headerTxt = String.format("Invalid device template name '%s'", newName);
								String contactTxt = String.format("'%s' device template already exist", newName);
								AJFXAlerts.showErrorAlert(mOwner, DIALOG_TITLE, headerTxt, contactTxt);
							}
	
							private void cpSetName(Device dev, String newName) {
								Cp.exec("%s.setName(\"%s\")", CpHelper.getObjCmdStr(dev.getTemplate()), newName);
							}
	
						});
			}
			
			/**
			 * The type lives on the template. Any device in the table that shares an edited
			 * template shows the change, even one that was not selected.
			 */
			private void initTypeCol() {
				// Add device type column
				EditorTableColumn<DeviceTemplate.Type> col = addNewEditorTableColumn(
						"Type", 
						Enum::name, 
						Device::getType);
				col.setSortable(false);
				col.setCellValueFactory(col.newSimpleObjectFactory());
				
				// With a type filter set, the column's shown items are narrowed to that type
				// alone.
				if (mInitType != null) {
					col.setAllShow(false);
					col.setItemShow(mInitType, true);
				}
				
				ObservableList<DeviceTemplate.Type> layerTypes = 
					FXCollections.observableArrayList(DeviceTemplate.Type.values());
				col.setCellFactory(
						ComboBoxTableCell.forTableColumn(layerTypes));
				col.setOnEditCommit(
						new EventHandler<CellEditEvent<Device, DeviceTemplate.Type>>() {
							@Override public void handle(CellEditEvent<Device, DeviceTemplate.Type> t) {
								// The commit applies the chosen type to every selected device's
								// template, not just the edited row. The selection is captured
								// before the Swing hop.
								List<Device> selectedPins = getSelectedItems();
								DeviceTemplate.Type newValue = t.getNewValue();
								SwingUtilities.invokeLater(() -> {
									selectedPins.forEach(layer -> cpSetType(layer, newValue));
									refreshFocusLater();
								});
							}
							private void cpSetType(Device dev, DeviceTemplate.Type newValue) {
								// The command names the value by the enum's class name followed by
								// the constant.
								Cp.exec("%s.setType(%s.%s)", 
									CpHelper.getObjCmdStr(dev.getTemplate()), 
									DeviceTemplate.Type.class.getName(),
									newValue
								);
							}
						});
			}
			
			/**
			 * Groups the X, Y, Rotate, Flip and Mirror columns under one "Placement" header. Each
			 * is added as a child of that header in this order.
			 */
			private void iniPlacementCol() {
				String colName = "Placement";
				TableColumn<Device, String> col = new TableColumn<Device, String>(colName);
				initXCol(col);
				initYCol(col);
				initRotateCol(col);
				initFlipCol(col);
				initMirrorCol(col);
				getColumns().add(col);
			}
			
			/**
			 * A cell shows the device's X plus the reference offset for that device, converted to
			 * user units by mUnit.
			 */
			private void initXCol(TableColumn<Device, String> parentCol) {
				EditorTableColumn<Number> col = addNewEditorTableColumn(
						"X", 
						Object::toString, 
						l -> {
							mRefP.setDbObj(l);
							return mUnit.toUser(l.getLocX() + mRefP.getRefX()); 
						}, parentCol);
				col.setSortable(false);
				col.setCellValueFactory(col.newSimpleDoubleFactory());
				col.setCellFactory(TextFieldTableCell.forTableColumn(new StringConverters.DoubleNumberStringConverter()));
				col.setOnEditCommit(
						new EventHandler<CellEditEvent<Device, Number>>() {
							@Override public void handle(CellEditEvent<Device, Number> t) {
								Number newNumber = t.getNewValue();
								// A null value means the text could not be read as a number. The
								// alert is shown and the cell is refreshed back.
								if (newNumber == null) {
									showSetLocXAlert(newNumber);
									refreshFocus();
								} else {
									List<Device> selectedItems = getSelectedItems();
									double newValue = newNumber.doubleValue();
									// The entered value is converted to internal units once. Then,
									// for each selected device, the reference point is set to that
									// device and toRefX converts the position for that device's
									// own reference before setLocX is sent.
									final long orbitValue = mUnit.fromUser(newValue);
									SwingUtilities.invokeLater(() -> {
										selectedItems.forEach(dev -> { 
											mRefP.setDbObj(dev);
											cpSetX(dev, mRefP.toRefX(orbitValue)); });
										refreshFocusLater();
									});
								}
							}
							private void showSetLocXAlert(Number newNumber) {
								String headerTxt = String.format("Invalid device x location %s", newNumber == null ? "" : newNumber.toString());
								String contactTxt = "X location of device should be a number.";
								AJFXAlerts.showErrorAlert(OrbitIO.getMainWindow(), DIALOG_TITLE, headerTxt, contactTxt);
							}
							private void cpSetX(Device layer, long orbitValue) {
								// The trailing L makes the number a long literal in the command
								// string.
								Cp.exec("%s.setLocX(%dL)", CpHelper.getObjCmdStr(layer), orbitValue);
							}
						});
			}
			
			/**
			 * Same rules as X, using the Y location and the Y offset.
			 */
			private void initYCol(TableColumn<Device, String> parentCol) {
				EditorTableColumn<Number> col = addNewEditorTableColumn(
						"Y", 
						Object::toString, 
						dev -> { 
							mRefP.setDbObj(dev);
							return mUnit.toUser(dev.getLocY() + mRefP.getRefY());
						}, parentCol);
				col.setSortable(false);
				col.setCellValueFactory(col.newSimpleDoubleFactory());
				col.setCellFactory(TextFieldTableCell.forTableColumn(new StringConverters.DoubleNumberStringConverter()));
				col.setOnEditCommit(
						new EventHandler<CellEditEvent<Device, Number>>() {
							@Override public void handle(CellEditEvent<Device, Number> t) {
								Number newNumber = t.getNewValue();
								if (newNumber == null) {
									showSetLocYAlert(newNumber);
									refreshFocus();
								} else {
									List<Device> selectedItems = getSelectedItems();
									double newValue = newNumber.doubleValue();
									final long orbitValue = mUnit.fromUser(newValue);
									SwingUtilities.invokeLater(() -> {
										selectedItems.forEach(dev -> {
											mRefP.setDbObj(dev);
											cpSetY(dev, mRefP.toRefY(orbitValue)); });
										refreshFocusLater();
									});
								}
							}
							private void showSetLocYAlert(Number newNumber) {
								String headerTxt = String.format("Invalid device y location %s", newNumber == null ? "" : newNumber.toString());
								String contactTxt = "Y location of device should be a number.";
								AJFXAlerts.showErrorAlert(mOwner, DIALOG_TITLE, headerTxt, contactTxt);
							}
							private void cpSetY(Device layer, long orbitValue) {
								Cp.exec("%s.setLocY(%dL)", CpHelper.getObjCmdStr(layer), orbitValue);
							}
						});
			}
			
			/**
			 * Rotation is shown and set as a raw float with no unit conversion or reference
			 * offset. The %fF format makes a float literal in the command.
			 */
			private void initRotateCol(TableColumn<Device, String> parentCol) {
				EditorTableColumn<Number> col = addNewEditorTableColumn(
						"Rotate", 
						Object::toString, 
						Device::getRotate, parentCol);
				col.setSortable(false);
				col.setCellValueFactory(col.newSimpleFloatFactory());
				col.setCellFactory(TextFieldTableCell.forTableColumn(new StringConverters.FloatNumberStringConverter()));
				col.setOnEditCommit(
						new EventHandler<CellEditEvent<Device, Number>>() {
							@Override public void handle(CellEditEvent<Device, Number> t) {
								Number newNumber = t.getNewValue();
								if (newNumber == null) {
									showSetRotationAlert(newNumber);
									refreshFocus();
								} else {
									List<Device> selectedItems = getSelectedItems();
									float newValue = newNumber.floatValue();
									SwingUtilities.invokeLater(() -> {
										// Every selected device receives the same rotation.
										selectedItems.forEach(dev -> { cpSetRotation(dev, newValue); });
										refreshFocusLater();
									});
								}
							}
							private void showSetRotationAlert(Number newNumber) {
								String headerTxt = String.format("Invalid device rotation %s", newNumber == null ? "" : newNumber.toString());
								String contactTxt = "Rotation of device should be a number.";
								AJFXAlerts.showErrorAlert(mOwner, DIALOG_TITLE, headerTxt, contactTxt);
							}
							private void cpSetRotation(Device dev, float value) {
								Cp.exec("%s.setRotate(%fF)", CpHelper.getObjCmdStr(dev), value);
							}
						});
			}
			
			/**
			 * The check box is backed by a new property built from the device's current flag each
			 * time the cell asks for its value. Toggling it sends setFlipped for that row's device
			 * only, not for the whole selection.
			 */
			private void initFlipCol(TableColumn<Device, String> parentCol) {
				EditorTableColumn<Boolean> col = addNewEditorTableColumn(
						"Flip", 
						b -> b.toString(),
						d -> d.getFlipped(),
						parentCol);
				col.setSortable(false);
				col.setCellFactory(CheckBoxTableCell.forTableColumn(col));
				col.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Device,Boolean>, ObservableValue<Boolean>>() {
					public ObservableValue<Boolean> call(CellDataFeatures<Device, Boolean> param) {
						final Device dev = param.getValue();
						SimpleBooleanProperty booleanProp = new SimpleBooleanProperty(dev.getFlipped());
						booleanProp.addListener(new ChangeListener<Boolean>() {
							@Override public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
								SwingUtilities.invokeLater(() -> cpSetFlipped(dev, newValue));
							}
						});
						return booleanProp;
					}
					private void cpSetFlipped(Device dev, boolean value) {
						Cp.exec("%s.setFlipped(%b)", CpHelper.getObjCmdStr(dev), value);
					}
				});
			}
			
			/**
			 * Works like Flip, using the mirror flag: a toggle sends setMirror for that row's
			 * device alone.
			 */
			private void initMirrorCol(TableColumn<Device, String> parentCol) {
				EditorTableColumn<Boolean> col = addNewEditorTableColumn(
						"Mirror", 
						b -> b.toString(),
						d -> d.getMirror(),
						parentCol);
				col.setSortable(false);
				col.setCellFactory(CheckBoxTableCell.forTableColumn(col));
				col.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Device,Boolean>, ObservableValue<Boolean>>() {
					public ObservableValue<Boolean> call(CellDataFeatures<Device, Boolean> param) {
						final Device dev = param.getValue();
						SimpleBooleanProperty booleanProp = new SimpleBooleanProperty(dev.getMirror());
						booleanProp.addListener(new ChangeListener<Boolean>() {
							@Override public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
								SwingUtilities.invokeLater(() -> cpSetMirror(dev, newValue));
							}
						});
						return booleanProp;
					}
					private void cpSetMirror(Device dev, boolean value) {
						Cp.exec("%s.setMirror(%b)", CpHelper.getObjCmdStr(dev), value);
					}
				});
			}
		}
	}
} // EditDeviceUI
