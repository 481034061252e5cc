/*
 * A Swing dialog that hosts a JavaFX table listing and editing the pins of the device template
 * reached through a device path. getAction and createDialog build EditPinUI, whose panel stacks a
 * device path box, a toolbar and the pin table. Handlers read the current path and selection on
 * the JavaFX thread and then move the work to the Swing thread with SwingUtilities.invokeLater.
 * Most changes are applied by running script strings through Cp.exec, and the table is then
 * reloaded back on the JavaFX thread through Platform.runLater. The path box is the shared state:
 * every action reads the current path from it, and its refresh callback reloads the table.
 */
package com.velvevik.orbit.ui.table_editor;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.jfxui.AJFXAlerts;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.CloseHBox;
import com.velvevik.acl.jfxui.Separators;
import com.velvevik.acl.jfxui.SlowOperationAlert;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.jfxui.DevicePathTextBox;
import com.velvevik.orbit.jfxui.EditorTableView;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.ui.CSVPinListUI;
import com.velvevik.orbit.ui.DbObjectDetailsUI;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.SetPinNetUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.wb_route.PadStackDlg;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Dialog for editing the pins of a device in a table
 *
 */
public class EditPinUI extends AJFXDesignDialog {
	private static final String ACTION_TITLE = "Pins Table";
	private static final String DIALOG_TITLE = "Pin Table Editor";

	private final DevicePath mInitDevPath;
	private final Set<PinTemplate.Type> mInitTypes;

	/**
	 * Opens the editor with no initial device path and no pin type filter.
	 */
	public static Action getAction() {
		return getAction(null);
	}

	public static Action getAction(DevicePath devPath) {
		return getAction(devPath, null);
	}

	/**
	 * Each trigger looks up the main window and current design at that moment, not when the Action
	 * was built, and opens a new dialog.
	 */
	public static Action getAction(DevicePath devPath, Set<PinTemplate.Type> initTypes) {
		return new AbstractAction(ACTION_TITLE, OrbitIcons.TABLE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				EditPinUI.createDialog(
						OrbitIO.getMainWindow(), OrbitIO.getCurDb(), devPath, initTypes
				);
			}

			// The action is enabled only while a design is open, matching the null check in
			// createDialog.
			@Override
			public boolean isEnabled() {
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}
		};
	}

	/**
	 * Parses the path string against db, then delegates with no type filter.
	 */
	public static EditPinUI createDialog(Window owner, Db db, String devPathStr) {
		return createDialog(owner, db, DevicePath.fromString(db, devPathStr), null);
	}

	/**
	 * Logs an error and returns null when no design is open; otherwise shows the dialog and
	 * returns it.
	 */
	public static EditPinUI createDialog(
			Window owner, Db db, DevicePath devPath, Set<PinTemplate.Type> initTypes
	) {
		if (db == null) {
			ALog.logError("No design is open.");
			return null;
		}

		EditPinUI dlg = new EditPinUI(owner, db, devPath, initTypes);
		dlg.setVisible(true);
		return dlg;
	}

	/**
	 * mInitDevPath and mInitTypes are assigned before init(), because createJfxPanel reads them to
	 * build the panel.
	 */
	private EditPinUI(Window owner, Db db, DevicePath devPath, Set<PinTemplate.Type> initTypes) {
		super(db, owner, DIALOG_TITLE);
		mInitDevPath = devPath;
		mInitTypes = initTypes;

		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new EditPinPanel(this, mInitDevPath, mInitTypes);
	}

	/**
	 * Builds the table body without the close-button row, so other windows can embed it; there is
	 * no type filter, and init() runs before it is returned.
	 */
	public static PinTableBodyPanel getEditPinPanel(Window owner, DevicePath path) {
		PinTableBodyPanel pinTableBodyPanel = new PinTableBodyPanel(owner, path, null);
		pinTableBodyPanel.init();
		return pinTableBodyPanel;
	}

	/**
	 * Pin table panel with a close button row below it
	 *
	 */
	private static class EditPinPanel extends AJFXPanel {
		/**
		 * Preferred panel size in pixels, 600 wide by 530 high.
		 */
		private static final int PANEL_WIDTH = 600;
		private static final int PANEL_HEIGHT = 530;

		private final PinTableBodyPanel mPinTableBodyPanel;

		public EditPinPanel(Window owner, DevicePath path, Set<PinTemplate.Type> types) {
			mPinTableBodyPanel = new PinTableBodyPanel(owner, path, types);
			setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		}

		@Override
		protected Parent initSceneGraph() {
			// The cast relies on PinTableBodyPanel.initSceneGraph returning a VBox. The close row
			// is added last, so it sits below the table.
			VBox root = (VBox)mPinTableBodyPanel.initSceneGraph();
			HBox closeBox = new CloseHBox(mPinTableBodyPanel.mOwner);
			root.getChildren().add(closeBox);
			return root;
		}
	}

	/**
	 * Stacks the path box, toolbar and pin table vertically. All three are created in
	 * initSceneGraph, so the fields stay null until that runs.
	 */
	public static class PinTableBodyPanel extends AJFXPanel {
		private final Window mOwner;

		private final DevicePath mDevPath;
		private final Set<PinTemplate.Type> mInitTypes;

		private DevicePathTextBox mDevicePathTextBox;
		private PinTableView mPinTableView;


		protected PinTableBodyPanel(
				Window parent, DevicePath path, Set<PinTemplate.Type> initTypes
		) {
			mOwner = parent;
			mDevPath = path;
			mInitTypes = initTypes;
		}

		/**
		 * Works only after initSceneGraph has created the path box; before that the field is null.
		 */
		public void updateDevPath(DevicePath path) {
			mDevicePathTextBox.setDevicePath(path);
		}

		@Override
		protected Parent initSceneGraph() {
			VBox pane = new VBox(5.0);
			// Links the path box to the table: when the box refreshes its associated nodes, the
			// table reloads. mPinTableView is assigned on the next statement, and the callback
			// reads it only when it fires.
			mDevicePathTextBox = new DevicePathTextBox(mOwner, mDevPath) {
				@Override
				protected void refreshAssociateNodes() {
					mPinTableView.reloadItems();
				}
			};
			mPinTableView = new PinTableView(mOwner, mInitTypes, mDevicePathTextBox);
			Toolbar mToolbar = new Toolbar(mOwner, mPinTableView, mDevicePathTextBox);

			// Only the table grows vertically; the path box and toolbar keep their preferred
			// heights.
			VBox.setVgrow(mDevicePathTextBox, Priority.NEVER);
			pane.getChildren().add(mDevicePathTextBox);
			VBox.setVgrow(mToolbar, Priority.NEVER);
			pane.getChildren().add(mToolbar);
			VBox.setVgrow(mPinTableView, Priority.ALWAYS);
			pane.getChildren().add(mPinTableView);

			return pane;
		}

		/**
		 * Row of action buttons. Each button works on the path currently in the path box and on
		 * the table selection at the moment it is clicked.
		 */
		private static class Toolbar extends HBox {
			private final Window mOwner;
			private final PinTableView mPinTableView;
			private final DevicePathTextBox mDevicePathTextBox;

			public Toolbar(
					Window owner, PinTableView tableView, DevicePathTextBox pathBox
			) {
				mOwner = owner;
				mPinTableView = tableView;
				mDevicePathTextBox = pathBox;

				// The call order sets the left-to-right button order, and the separators split
				// them into groups.
				initImportBtn();
				initExportBtn();
				addSeparator();
				initZoomToBtn();
				initShowMeBtn();
				initSelectBtn();
				addSeparator();
				initDeleteBtn();
				addSeparator();
				initInformationBtn();

				setAlignment(Pos.CENTER_LEFT);
			}

			private void initImportBtn() {
				AJFXButton btn = new AJFXButton(
						OrbitJFXImages.IMPORT, "Import CSV Pins..."
				);
				btn.transparentBorder();
				// The import dialog runs on the Swing thread. The reload is queued only after
				// showPinInDlg returns, and on the JavaFX thread because it touches the table.
				btn.setOnAction(e -> {
					SwingUtilities.invokeLater(() -> {
						CSVPinListUI.showPinInDlg(mDevicePathTextBox.getDevicePath());
						// Refresh the table after the import
						Platform.runLater(() -> {
							mPinTableView.reloadItems();
							mPinTableView.requestFocus();
							mPinTableView.clearSelection();
						});
					});
				});
				getChildren().add(btn);
			}

			private void initExportBtn() {
				AJFXButton btn = new AJFXButton(
						OrbitJFXImages.EXPORT, "Export CSV Pins..."
				);
				btn.transparentBorder();
				btn.setOnAction(e -> {
					SwingUtilities.invokeLater(() ->
							CSVPinListUI.showPinOutDlg(mDevicePathTextBox.getDevicePath())
					);
				});
				getChildren().add(btn);
			}

			private void initDeleteBtn() {
				AJFXButton btn = new AJFXButton(
						OrbitJFXImages.DELETE_ROW, "Delete pin"
				);
				btn.transparentBorder();
				btn.setOnAction(e -> {
					// The path and selected pins are captured on the JavaFX thread; the Swing task
					// later uses these snapshots.
					DevicePath devPath = mDevicePathTextBox.getDevicePath();
					List<PinTemplate> items = mPinTableView.getSelectedItems();

					if (devPath == null || items == null || items.isEmpty()) {
						return;
					}

					SwingUtilities.invokeLater(() -> {
						int count = items.size();

						// Deletion runs through the script interpreter. It stores the design's
						// current selection in _curSelection, clears it, marks each pin instance,
						// runs the pin delete commands and finally unsets the variable. Clearing
						// first keeps anything selected elsewhere from being deleted with the
						// pins.
						Cp.exec("_curSelection = OrbitIO.getCurDesign().getCurSelection();");
						Cp.exec("_curSelection.clearSelection();");
						StringBuilder sb = new StringBuilder();
						// Each template is mapped to its instance on the path's device, and each
						// instance is selected by class name and key string. For example, two
						// selected pins yield two setSelected calls joined into one script string.
						for (PinTemplate i : items) {
							PinInstance pinInst = devPath.getDevice().getPin(i);
							sb.append(String.format(
									"_curSelection.setSelected(\"%s\", \"%s\", true);",
									pinInst.getDbClass().getName(), pinInst.getKeyStr()
							));
						}
						Cp.exec(sb.toString());
						Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.DoPin.Start();");
						Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.deleteSelected();");
						Cp.exec("unset(\"_curSelection\")");
						// count is the number of selected rows taken from the snapshot, not a
						// count read back from the design.
						ALog.logInfo("Delete %d pin complete.", count);

						// The table is reloaded on the JavaFX thread so that deleted pins drop
						// out.
						Platform.runLater(() -> {
							mPinTableView.reloadItems();
						});
					});
				});
				getChildren().add(btn);
			}

			private void initZoomToBtn() {
				AJFXButton zoomToBtn = new AJFXButton(
						OrbitJFXImages.ZOOM_FIT, "Zoom to"
				);
				zoomToBtn.transparentBorder();
				zoomToBtn.setOnAction(e -> {
					DevicePath pinPath = mDevicePathTextBox.getDevicePath();
					// Zoom uses the single selected item rather than the whole selection list.
					PinTemplate pinT = mPinTableView.getSelectedItem();

					if (pinPath == null || pinT == null) {
						return;
					}

					SwingUtilities.invokeLater(() -> zoomTo(pinPath, pinT));
				});
				getChildren().add(zoomToBtn);
			}

			private void initShowMeBtn() {
				AJFXButton showMeBtn = new AJFXButton(OrbitJFXImages.SHOW_ME, "Show me");
				showMeBtn.transparentBorder();
				showMeBtn.setOnAction(e -> {
					DevicePath pinPath = mDevicePathTextBox.getDevicePath();
					List<PinTemplate> pinTs = mPinTableView.getSelectedItems();

					if (pinPath == null || pinTs == null || pinTs.isEmpty()) {
						return;
					}

					SwingUtilities.invokeLater(() -> showMe(pinPath, pinTs));
				});
				getChildren().add(showMeBtn);
			}

			private void initSelectBtn() {
				AJFXButton selectBtn = new AJFXButton(OrbitJFXImages.SELECT_PORT, "Select");
				selectBtn.transparentBorder();
				selectBtn.setOnAction(e -> {
					DevicePath pinPath = mDevicePathTextBox.getDevicePath();
					List<PinTemplate> pinTs = mPinTableView.getSelectedItems();

					if (pinPath == null || pinTs == null || pinTs.isEmpty()) {
						return;
					}

					SwingUtilities.invokeLater(() -> select(pinPath, pinTs));
				});
				getChildren().add(selectBtn);
			}

			private void initInformationBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.INFORMATION, "Details");
				btn.transparentBorder();
				btn.setOnAction(e -> {
					List<PinTemplate> items = mPinTableView.getSelectedItems();
					if (items == null || items.isEmpty()) {
						return;
					}

					int itemCount = items.size();
					// Selections of more than 10 pins ask for confirmation first, so 11 pins
					// prompt and 10 do not. Cancelling, or closing the alert (an empty Optional),
					// aborts.
					if (itemCount > 10) {
						Optional<ButtonType> result =
								SlowOperationAlert.showLargeNumUIAlert(mOwner, itemCount);
						if (result.isEmpty() || result.get() != ButtonType.OK) {
							return;
						}
					}

					SwingUtilities.invokeLater(() -> {
						// Opens one details window per pin. The path is read again inside the
						// Swing task, so it reflects the path box at that moment.
						for (PinTemplate i : items) {
							DbObjectDetailsUI.show(
									mOwner, i, mDevicePathTextBox.getDevicePath(),
									OrbitIO.getCurView()
							);
						}
					});
				});
				getChildren().add(btn);
			}

			/**
			 * Pin bounds in template coordinates are transformed by the full path's transform into
			 * design coordinates, and the bounding box of the result is taken. A null result means
			 * there is nothing to zoom to.
			 */
			private void zoomTo(DevicePath pinPath, PinTemplate pin) {
				ARect bounds = pin.getBounds()
						.transform(pinPath.getAFullPath().getTransform())
						.getBounds();
				if (bounds == null) {
					return;
				}
				zoomToArea(bounds);
			}

			private void zoomToArea(ARect bounds) {
				// The cast assumes the current view is a DesignView2D.
				DesignView2D v = (DesignView2D)OrbitIO.getCurView();
				// changeSizeBy(0.1) is applied to bounds before it becomes the canvas world
				// window. The canvas is then redrawn and the application's current view refreshed.
				bounds.changeSizeBy(0.1);
				v.getCanvas().getXForm().setWorld(bounds);
				v.getCanvas().refresh();
				OrbitIO.getApp().refreshCurrentView(false);
			}

			/**
			 * Show me fans out from pins to their port templates and then to every full path of
			 * the device path, adding each path and port pair to ShowMeTheWay. For example, 2 pins
			 * with 3 ports each on a path with 4 full paths add 24 entries.
			 */
			private void showMe(DevicePath pinPath, List<PinTemplate> pinTs) {
				for (PinTemplate pinT : pinTs) {
					showMe(pinPath, pinT);
				}
			}

			private void showMe(DevicePath pinPath, PinTemplate pin) {
				for (PortTemplate port : pin.getPortTemplates()) {
					showMe(pinPath, port);
				}
			}

			private void showMe(DevicePath portPath, PortTemplate port) {
				for (DevicePath path : portPath.getAllFullPaths()
						.collect(Collectors.toList())) {
					ShowMeTheWay.addHierPort(path, port);
				}
			}

			private void select(DevicePath pinPath, List<PinTemplate> pinTs) {
				for (PinTemplate pinT : pinTs) {
					select(pinPath, pinT);
				}
			}

			/**
			 * For each full path, the pin's instance at that path is added to the current
			 * selection of the current design, unless it is already there. Repeated clicks
			 * therefore add no duplicates.
			 */
			private void select(DevicePath pinPath, PinTemplate pin) {
				Selection curSelection = Selection.getCurrentSelectionForDb(OrbitApp.getCurDb());

				pinPath.getAllFullPaths()
						.filter(path -> !curSelection.contains(path, pin.getPinInstance(path)))
						.forEach(path -> curSelection.add(path, pin.getPinInstance(path)));
			}

			private void addSeparator() {
				getChildren().add(Separators.newToolbarSeparator());
			}
		}

		/**
		 * Editable table whose rows are the pins of the device template at the path box's current
		 * path.
		 */
		private static class PinTableView extends EditorTableView<PinTemplate> {
			private Window mOwner;
			private Set<PinTemplate.Type> mInitTypes;
			private DevicePathTextBox mDevicePathTextBox;

			public PinTableView(
					Window owner, Set<PinTemplate.Type> types, DevicePathTextBox pathBox
			) {
				mOwner = owner;
				mInitTypes = types;
				mDevicePathTextBox = pathBox;

				// reloadItems reads mDevicePathTextBox, so the fields must be assigned before it
				// runs.
				reloadItems();
				// Multiple cell selection lets one combo-box edit apply to every selected cell in
				// the same column; see getSelectedPins.
				getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
				getSelectionModel().setCellSelectionEnabled(true);
				setEditable(true);
				setSortedComparator(PinTemplate.CompareByDevTAndName);
			}

			@Override
			protected List<PinTemplate> getItemList() {
				// With no path or no device template, the table is empty.
				DeviceTemplate devT = getTargetDevT();
				if (devT == null) {
					return Collections.emptyList();
				}
				return AUtil.arrayList(devT.getPins());
			}

			/**
			 * The call order here is the column order shown left to right.
			 */
			@Override
			protected void initHeader() {
				initRowNumCol();
				initNameCol();
				initNetCol();
				initPadStackCol();
				initTypeCol();
				initUseCol();
				initDirectionCol();
			}

			private void initRowNumCol() {
				addNewRowNumCol();
			}

			private void initNameCol() {
				EditorTableColumn<String> col = addNewEditorTableColumn(
						"Name", name -> name, PinTemplate::getName
				);
				col.setCellValueFactory(col.newReadOnlyStringFactory());
				col.setCellFactory(TextFieldTableCell.forTableColumn());
				// A rename is refused when there is no device template or another pin already has
				// the new name. Committing the current name unchanged finds the pin itself, so
				// nothing is shown or changed. For example, renaming A1 to an existing B2 shows an
				// alert, and the refresh restores the old text.
				col.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<PinTemplate, String>>() {
					@Override
					public void handle(TableColumn.CellEditEvent<PinTemplate, String> t) {
						// The edited row's pin is taken from the table position's row index.
						final PinTemplate pinT = t.getTableView().getItems().get(
								t.getTablePosition().getRow()
						);
						final String newName = t.getNewValue();
						final DeviceTemplate devT = getTargetDevT();

						if (devT == null || devT.getPinByName(newName) != null) {
							if (!pinT.getName().equals(newName)) {
								showSetNameAlert(newName);
								t.getTableView().refresh();
							}
						} else {
							// Valid renames are applied by a script on the Swing thread; the table
							// shows the new name once it reloads.
							SwingUtilities.invokeLater(() -> cpSetPinName(pinT, newName));
						}
						// Focus returns to the table on every commit, whether it was accepted or
						// rejected.
						t.getTableView().requestFocus();
					}

					private void showSetNameAlert(String newName) {
						String headerTxt = String.format(
								"Invalid pin name '%s'", newName
						);
						String contactTxt = String.format("'%s' pin already exist", newName);

						AJFXAlerts.showErrorAlert(
								mOwner, DIALOG_TITLE, headerTxt, contactTxt
						);
					}

					private void cpSetPinName(PinTemplate pin, String newName) {
						// Escape the name so it stays a single string literal in the script
						String escapedName = newName.replace("\\", "\\\\").replace("\"", "\\\"");
						// The script becomes a setName call on the pin's script reference. For
						// example, a name a"b is written as a\"b inside the quotes.
						Cp.exec("%s.setName(\"%s\")", CpHelper.getObjCmdStr(pin), escapedName);
					}
				});
			}

			/**
			 * The net column cannot be edited in place; clicking a cell opens the set-net dialog
			 * for that pin.
			 */
			private void initNetCol() {
				EditorTableColumn<Net> col = addNewEditorTableColumn(
						"Net", Net::getName, PinTemplate::getNet
				);
				col.setSortable(false);
				col.setCellValueFactory(col.newSimpleObjectFactory());
				col.setCellFactory(col.newValueTextCellFactory(new NetMouseClickHandler()));
			}

			private class NetMouseClickHandler implements MouseClickHandler<PinTemplate, Net> {
				@Override
				public void handle(TableCell<PinTemplate, Net> tableCell) {
					PinTemplate pinT= tableCell.getTableRow().getItem();
					// Pairs the current path with the clicked row's pin, so the dialog edits the
					// pin in that hierarchy context.
					final HierInst<PinTemplate> hpin =
							HierInst.create(getTargetDevicePath(), pinT);

					SwingUtilities.invokeLater(() -> {
						SetPinNetUI.SetPinNetDlg dlg =
								SetPinNetUI.SetPinNetDlg.createDialog(mOwner, hpin);
						// The table focus is refreshed once now and again when the dialog closes,
						// so changes made in the dialog appear.
						dlg.addWindowListener(newCloseRefreshWindowListener());
						refreshFocusLater();
					});
				}
			}

			private void initPadStackCol() {
				EditorTableColumn<PadTemplate> col = addNewEditorTableColumn(
						"Pad Stack", PadTemplate::getName, PinTemplate::getPadTemplate
				);
				col.setSortable(false);
				col.setCellValueFactory(col.newSimpleObjectFactory());
				col.setCellFactory(col.newValueTextCellFactory(new PadStackMouseClickHandler()));
			}

			private class PadStackMouseClickHandler
				implements MouseClickHandler<PinTemplate, PadTemplate> {
				@Override
				public void handle(TableCell<PinTemplate, PadTemplate> tableCell) {
					// Opens the pad stack dialog for the pad template in the clicked cell, within
					// the current device path.
					PadTemplate padT = tableCell.getItem();

					SwingUtilities.invokeLater(() -> {
						PadStackDlg dlg = PadStackDlg.createDialog(mOwner, getTargetDevicePath(), padT);
						dlg.addWindowListener(newCloseRefreshWindowListener());
						refreshFocusLater();
					});
				}
			}

			private void initTypeCol() {
				EditorTableColumn<PinTemplate.Type> col = addNewEditorTableColumn(
						"Type", Enum::name, PinTemplate::getType
				);
				col.setSortable(false);
				col.setCellValueFactory(col.newSimpleObjectFactory());
				ObservableList<PinTemplate.Type> layerTypes =
						FXCollections.observableArrayList(PinTemplate.Type.values());
				col.setCellFactory(ComboBoxTableCell.forTableColumn(layerTypes));
				col.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<PinTemplate, PinTemplate.Type>>() {
					@Override
					public void handle(TableColumn.CellEditEvent<PinTemplate, PinTemplate.Type> t) {
						// The new type is applied to every pin whose Type cell is selected, not
						// just the edited row. For example, with Type selected in rows 1, 3 and 5,
						// a commit on row 5 sends three setType scripts.
						List<PinTemplate> selectedPins = getSelectedPins(col);
						PinTemplate.Type newValue = t.getNewValue();
						SwingUtilities.invokeLater(() -> {
							selectedPins.forEach(layer -> cpSetPinType(layer, newValue));
							refreshFocusLater();
						});
					}

					private void cpSetPinType(PinTemplate pin, PinTemplate.Type newValue) {
						// Builds a script such as ref.setType(EnumClass.VALUE), using the fully
						// qualified enum class name and the constant's name.
						Cp.exec("%s.setType(%s.%s)",
								CpHelper.getObjCmdStr(pin),
								PinTemplate.Type.class.getName(), newValue);
					}
				});

				// With an initial type set, every value is hidden first and then each listed type
				// is shown again, so the column starts filtered to those types.
				if (mInitTypes != null) {
					col.setAllShow(false);
					mInitTypes.forEach(type -> col.setItemShow(type, true));
				}
			}

			private void initUseCol() {
				EditorTableColumn<PinTemplate.Use> col = addNewEditorTableColumn(
						"Use", Enum::name, PinTemplate::getUse
				);
				col.setSortable(false);
				col.setCellValueFactory(col.newSimpleObjectFactory());
				ObservableList<PinTemplate.Use> layerTypes =
						FXCollections.observableArrayList(PinTemplate.Use.values());
				col.setCellFactory(ComboBoxTableCell.forTableColumn(layerTypes));
				col.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<PinTemplate, PinTemplate.Use>>() {
					@Override
					public void handle(TableColumn.CellEditEvent<PinTemplate, PinTemplate.Use> t) {
						// The chosen Use is applied to all pins with a selected cell in this
						// column, through scripts on the Swing thread.
						final List<PinTemplate> selectedPins = getSelectedPins(col);
						final PinTemplate.Use newValue = t.getNewValue();
						SwingUtilities.invokeLater(() -> {
							selectedPins.forEach(layer -> cpSetPinUse(layer, newValue));
							refreshFocusLater();
						});
					}

					private void cpSetPinUse(PinTemplate pin, PinTemplate.Use newValue) {
						Cp.exec("%s.setUse(%s.%s)",
								CpHelper.getObjCmdStr(pin),
								PinTemplate.Use.class.getName(), newValue);
					}
				});
			}

			private void initDirectionCol() {
				EditorTableColumn<PinTemplate.Direction> col =
						addNewEditorTableColumn(
								"Direction", Enum::name, PinTemplate::getDirection
						);
				col.setSortable(false);
				col.setCellValueFactory(col.newSimpleObjectFactory());
				ObservableList<PinTemplate.Direction> layerTypes =
						FXCollections.observableArrayList(PinTemplate.Direction.values());
				col.setCellFactory(ComboBoxTableCell.forTableColumn(layerTypes));
				col.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<PinTemplate, PinTemplate.Direction>>() {
					@Override
					public void handle(TableColumn.CellEditEvent<PinTemplate, PinTemplate.Direction> t) {
						// The chosen direction is applied to all pins with a selected cell in this
						// column; the helper sends a setDirection script for each pin.
						List<PinTemplate> selectedPins = getSelectedPins(col);
						PinTemplate.Direction newValue = t.getNewValue();
						SwingUtilities.invokeLater(() -> {
							selectedPins.forEach(layer -> cpSetPinUse(layer, newValue));
							refreshFocusLater();
						});
					}

					private void cpSetPinUse(PinTemplate pin,
					                         PinTemplate.Direction newValue) {
						Cp.exec("%s.setDirection(%s.%s)",
								CpHelper.getObjCmdStr(pin),
								PinTemplate.Direction.class.getName(), newValue);
					}
				});
			}

			/**
			 * Left empty, so this table adds no key bindings of its own.
			 */
			@Override
			protected void bindKeys() {
			}

			/**
			 * Maps the selected cells in the given column to their row's pin. Cells selected in
			 * other columns are ignored, so each row appears at most once.
			 */
			private List<PinTemplate> getSelectedPins(TableColumn<PinTemplate, ?> col) {
				return getSelectionModel().getSelectedCells().stream()
						.filter(cell -> cell.getTableColumn() == col)
						.map(cell -> getItems().get(cell.getRow()))
						.collect(Collectors.toList());
			}

			/**
			 * Returns null when no path box was supplied, so callers get an empty table instead of
			 * an exception.
			 */
			private DevicePath getTargetDevicePath() {
				if (mDevicePathTextBox == null) {
					return null;
				}
				return mDevicePathTextBox.getDevicePath();
			}

			private DeviceTemplate getTargetDevT() {
				DevicePath path = getTargetDevicePath();
				return path == null ? null : path.getDeviceTemplate();
			}

			/**
			 * A new listener is made for each opened dialog, and the table focus is refreshed when
			 * that dialog closes.
			 */
			private WindowAdapter newCloseRefreshWindowListener() {
				return new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						refreshFocusLater();
					}
				};
			}
		}
	}
}
