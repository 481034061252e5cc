/*
 * Presents the contact layers of the current design in a JavaFX table inside a Swing dialog. A
 * toolbar and context menus offer commands that change the design, and each row runs a pin-map
 * check in the background. User actions arrive on the JavaFX thread; design changes are sent to
 * the Swing event thread as script commands through Cp.exec, and the table is then reloaded back
 * on the JavaFX thread with Platform.runLater. Each row's check state lives in a lazily filled map
 * from contact layer to check item, and creating an item starts its check on its own single-thread
 * executor. Commands that alter a layer cancel that layer's check, then restart or discard it.
 */
package com.velvevik.orbit.ui.table_editor;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.jfxui.AJFXAlerts;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.CloseHBox;
import com.velvevik.acl.jfxui.Separators;
import com.velvevik.acl.jfxui.SlowOperationAlert;
import com.velvevik.acl.jfxui.StringConverters;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapCheckEngineUI;
import com.velvevik.orbit.jfxui.AJFXGetters;
import com.velvevik.orbit.jfxui.EditorTableView;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.ui.ContactDeviceFactoryUI;
import com.velvevik.orbit.ui.DbObjectDetailsUI;
import com.velvevik.orbit.ui.DeleteContactUI;
import com.velvevik.orbit.ui.ExportContactLayerDlg;
import com.velvevik.orbit.ui.ImportContactLayerDlg;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.PinMapExportUI;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Swing dialog whose JavaFX content is the contact-layer panel; the constructor is private, so it
 * is opened through createDialog.
 */
@SuppressWarnings("UnusedReturnValue")
public class EditContactLayerUI extends AJFXDesignDialog {
	private static final String ACTION_TITLE = "ContactLayers Table";
	private static final String DIALOG_TITLE = "ContactLayer Table Editor";
	private static final int PANEL_WIDTH = 600;
	private static final int PANEL_HEIGHT = 300;

	/**
	 * Builds the menu action that opens the editor for the current design; isEnabled is overridden
	 * so the action is off whenever no design is open.
	 */
	public static Action getAction() {
		return new AbstractAction(ACTION_TITLE, OrbitIcons.TABLE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				createDialog(OrbitIO.getMainWindow(), OrbitIO.getCurDb());
			}

			@Override
			public boolean isEnabled() {
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}
		};
	}

	/**
	 * Returns null and logs an error when db is null, so callers must check the result; otherwise
	 * the dialog is built and made visible before it is returned.
	 */
	public static EditContactLayerUI createDialog(java.awt.Window owner, Db db) {
		if (db == null) {
			ALog.logError("No design is open.");
			return null;
		}

		EditContactLayerUI dlg = new EditContactLayerUI(owner, db);
		dlg.setVisible(true);
		return dlg;
	}

	private EditContactLayerUI(java.awt.Window owner, Db db) {
		super(db, owner, DIALOG_TITLE);

		init();
	}

	/**
	 * The dialog passes itself as owner, so the panel's Close row and its window-closed listener
	 * are tied to this dialog.
	 */
	@Override
	protected AJFXPanel createJfxPanel() {
		return new EditContactLayerPanel(this, getDb());
	}

	/**
	 * Builds the table body alone, without the Close row. setImplicitExit(false) keeps the JavaFX
	 * runtime alive when its last window closes.
	 */
	public static TableBodyPanel getBodyPanel(Window owner, Db db) {
		Platform.setImplicitExit(false);

		TableBodyPanel tableBodyPanel = new TableBodyPanel(owner, db);
		tableBodyPanel.init();
		return tableBodyPanel;
	}

	/**
	 * Full dialog content: the table body with a Close row appended below it.
	 */
	public static class EditContactLayerPanel extends AJFXPanel {
		private final TableBodyPanel mTableBodyPanel;

		public EditContactLayerPanel(Window owner, Db db) {
			mTableBodyPanel = new TableBodyPanel(owner, db);
			setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		}

		@Override
		protected Parent initSceneGraph() {
			// The cast holds because TableBodyPanel.initSceneGraph builds a VBox; the Close row is
			// then added as its last child.
			VBox root = (VBox) mTableBodyPanel.initSceneGraph();
			HBox closeBox = new CloseHBox(mTableBodyPanel.mOwner);
			root.getChildren().add(closeBox);
			return root;
		}
	}

	/**
	 * Holds the design, its unit converter and the shared check options for one table; the toolbar
	 * and the table view are inner classes that read these fields and the mTableView reference.
	 */
	private static class TableBodyPanel extends AJFXPanel {
		private final Window mOwner;
		private final Db mDb;
		private final Unit mUnit;

		/**
		 * Single options object for every row's check; each new check item takes its engine from
		 * it, and the Check options dialog receives it.
		 */
		private final com.velvevik.orbit.ui.EditContactLayerUI.Options mDefaultOptions;

		/**
		 * Assigned only in initSceneGraph, so it is null until the scene graph is built; check
		 * tasks test it before asking for a refresh.
		 */
		private ContactLayerTableView mTableView;

		public TableBodyPanel(Window owner, Db db) {
			mOwner = owner;
			mDb = db;
			mUnit = Design.getUnit(db);

			mDefaultOptions = new com.velvevik.orbit.ui.EditContactLayerUI.Options(db);

			setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		}

		@Override
		protected Parent initSceneGraph() {
			// The toolbar keeps its natural height while the table takes all extra vertical space.
			VBox pane = new VBox(5);

			Toolbar mToolbar = new Toolbar();
			VBox.setVgrow(mToolbar, Priority.NEVER);
			pane.getChildren().add(mToolbar);

			mTableView = new ContactLayerTableView();
			VBox.setVgrow(mTableView, Priority.ALWAYS);
			pane.getChildren().add(mTableView);

			// When the owner window closes, every running check is cancelled on the JavaFX thread,
			// the thread where the check map is otherwise read and changed.
			mOwner.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					Platform.runLater(() -> mTableView.cancelCheckingTasks());
				}
			});

			return pane;
		}

		/**
		 * Buttons are added left to right in groups: refresh; import and export; add and delete;
		 * pin-map export and net auto-connect; details.
		 */
		private class Toolbar extends HBox {
			public Toolbar() {
				initUI();
			}

			private void initUI() {
				initRefreshBtn();
				addSeparator();

				initImportBtn();
				initExportBtn();
				addSeparator();

				initAddBtn();
				initDeleteLayerBtn();
				addSeparator();

				initExportPinMapBtn();
				initAutoNetMapBtn();
				addSeparator();

				initInformationBtn();

				setAlignment(Pos.CENTER_LEFT);
			}

			private void initRefreshBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.REFRESH, "Refresh");
				btn.transparentBorder();
				btn.setOnAction(newRefreshAction());
				getChildren().add(btn);
			}

			/**
			 * Rebuilds every pin map in the design, then throws away all cached check items, so
			 * each row's check reruns when its Check cell asks for a value after the reload.
			 */
			private EventHandler<javafx.event.ActionEvent> newRefreshAction() {
				return e -> {
					SwingUtilities.invokeLater(() -> {
						try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(mDb, "Refresh")) {
							cpRecreatePinMaps();
						}

						Platform.runLater(() -> {
							mTableView.clearCheckItems();
							mTableView.reloadItems();
							mTableView.requestFocus();
						});
					});
				};
			}

			/**
			 * Order matters: all pin maps are deleted first, then regenerated from the physical
			 * contacts, so no old map survives the refresh.
			 */
			private void cpRecreatePinMaps() {
				Cp.exec("com.velvevik.acl.db.std.PinMap.deleteAll()");
				Cp.exec("com.velvevik.orbit.automation.pinMap.PinMapGenerator.createPinMapFromPhysicalContact()");
			}

			private void initDeleteLayerBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.DELETE_ROW, "Delete contactLayer");
				btn.transparentBorder();
				btn.setOnAction(newDeleteAction());
				getChildren().add(btn);
			}

			/**
			 * Cancels the checks of the selected layers before they are deleted and remembers the
			 * selected index. After the reload, the selection lands on whatever row now sits at
			 * that index; for example, deleting index 2 of five rows selects the row that was at
			 * index 3.
			 */
			private EventHandler<javafx.event.ActionEvent> newDeleteAction() {
				return e -> {
					List<ContactLayer> items = mTableView.getSelectedItems();
					if (items == null || items.isEmpty()) return;

					items.forEach(mTableView::cancelCheckingTask);
					int preSelectedIndex = mTableView.getSelectedIndex();

					SwingUtilities.invokeLater(() -> {
						// All deletions run inside one named transaction that closes when the
						// block ends.
						try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(mDb, "Delete contactLayers")) {
							items.forEach(this::cpDeleteContactLayer);
						}

						Platform.runLater(() -> {
							mTableView.reloadItems();
							mTableView.requestFocus();
							mTableView.clearSelection();
							mTableView.select(preSelectedIndex);
						});
					});
				};
			}

			/**
			 * CpHelper.getObjCmdStr turns the layer into a script reference, so the deletion runs
			 * as a Cp command on that object.
			 */
			private void cpDeleteContactLayer(ContactLayer cl) {
				Cp.exec("%s.deleteFromDb()", CpHelper.getObjCmdStr(cl));
			}

			private void initAddBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.INSERT_ROW_ABOVE, "Add contactLayer");
				btn.transparentBorder();
				btn.setOnAction(newAddAction());
				getChildren().add(btn);
			}

			/**
			 * The dialog is created on the Swing thread; the table reloads, takes focus and clears
			 * its selection when the dialog's window-closing event arrives.
			 */
			private EventHandler<javafx.event.ActionEvent> newAddAction() {
				return e -> SwingUtilities.invokeLater(() -> {
					com.velvevik.orbit.ui.EditContactLayerUI.AddContactLayerDlg addContactLayerDlg =
							new com.velvevik.orbit.ui.EditContactLayerUI.AddContactLayerDlg(mDb, mOwner);
					addContactLayerDlg.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) {
							Platform.runLater(() -> {
								mTableView.reloadItems();
								mTableView.requestFocus();
								mTableView.clearSelection();
							});
						}
					});
					addContactLayerDlg.setVisible(true);
				});
			}

			private void initImportBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.IMPORT, "Import contactLayer csv");
				btn.transparentBorder();
				btn.setOnAction(newImportAction());
				getChildren().add(btn);
			}

			/**
			 * The reload is queued on the JavaFX thread after showUI returns, so it reads the
			 * layers as they stand at that moment.
			 */
			private EventHandler<javafx.event.ActionEvent> newImportAction() {
				return e -> SwingUtilities.invokeLater(() -> {
					ImportContactLayerDlg.showUI();

					Platform.runLater(() -> {
						mTableView.reloadItems();
						mTableView.requestFocus();
						mTableView.clearSelection();
					});
				});
			}

			private void initExportBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.EXPORT, "Export contactLayer csv");
				btn.transparentBorder();
				btn.setOnAction(newExportAction());
				getChildren().add(btn);
			}

			private EventHandler<javafx.event.ActionEvent> newExportAction() {
				return e -> SwingUtilities.invokeLater(ExportContactLayerDlg::showUI);
			}

			private void initExportPinMapBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.EXPORT_PIN, "Export pinMap csv");
				btn.transparentBorder();
				btn.setOnAction(newExportPinMapAction());
				getChildren().add(btn);
			}

			/**
			 * With nothing selected, a warning is logged and no dialog opens; otherwise the
			 * selected list is handed to the export UI.
			 */
			private EventHandler<javafx.event.ActionEvent> newExportPinMapAction() {
				return e -> {
					List<ContactLayer> items = mTableView.getSelectedItems();

					if (items == null || items.isEmpty()) {
						ALog.logWarn("No contactLayer selected. Select contactLayers before export pinMap csv");
						return;
					}

					SwingUtilities.invokeLater(() -> {
						PinMapExportUI ui = new PinMapExportUI(items);
						ui.showUI();
					});
				};
			}

			private void initAutoNetMapBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.NETMAP_UP, "Auto-connect nets");
				btn.transparentBorder();
				btn.setOnAction(newAutoNetMapAction());
				getChildren().add(btn);
			}

			/**
			 * Generates net maps from the pin maps of the selected layers in one transaction, then
			 * restarts those layers' checks. Layers whose check item has not been created yet are
			 * skipped by startNewCheckingTasks.
			 */
			private EventHandler<javafx.event.ActionEvent> newAutoNetMapAction() {
				return e -> {
					List<ContactLayer> items = mTableView.getSelectedItems();
					if (items == null || items.isEmpty()) {
						ALog.logWarn("No contactLayer selected. Select contactLayers before auto-connect nets");
						return;
					}

					SwingUtilities.invokeLater(() -> {
						ALog.logInfo("Auto-Connecting nets for %d contactLayer", items.size());

						try (DbHistory.DbTransaction dbTransaction = DbHistory.newDbTransaction(mDb, "Auto-Connect Net")) {
							cpAutoNetMap(items);
						}

						ALog.logInfo("Auto-Connecting nets complete");

						Platform.runLater(() -> mTableView.startNewCheckingTasks(items));
					});
				};
			}

			/**
			 * The generator lives in the script variable _netMapGenerator. It is unset before
			 * creation so no earlier instance is reused, and unset again at the end so none is
			 * left behind. Every layer is added before createNetMapFromPinMap runs once for the
			 * whole set.
			 */
			private void cpAutoNetMap(List<ContactLayer> contactLayers) {
				Cp.exec("unset(\"_netMapGenerator\");");
				Cp.exec("_netMapGenerator = new com.velvevik.orbit.automation.pinMap.NetMapGenerator(curDb());");

				for (ContactLayer cl : contactLayers) {
					Cp.exec("_netMapGenerator.addContactLayer(%s)", CpHelper.getObjCmdStr(cl));
				}

				Cp.exec("_netMapGenerator.createNetMapFromPinMap()");

				Cp.exec("unset(\"_netMapGenerator\");");
			}

			private void initInformationBtn() {
				AJFXButton btn = new AJFXButton(OrbitJFXImages.INFORMATION, "Details");
				btn.transparentBorder();
				btn.setOnAction(newShowDetailsAction());
				getChildren().add(btn);
			}

			/**
			 * Opens one details window per selected layer. More than ten selections first show a
			 * confirmation and stop unless OK is chosen: 10 items open at once, 11 show the alert.
			 */
			private EventHandler<javafx.event.ActionEvent> newShowDetailsAction() {
				return e -> {
					List<ContactLayer> items = mTableView.getSelectedItems();
					if (items == null || items.isEmpty()) return;

					int itemCount = items.size();
					if (itemCount > 10) {
						Optional<ButtonType> result = SlowOperationAlert.showLargeNumUIAlert(mOwner, itemCount);
						if (result.isEmpty() || result.get() != ButtonType.OK) return;
					}

					SwingUtilities.invokeLater(() -> {
						for (ContactLayer net : items) {
							DbObjectDetailsUI.show(mOwner, net, null, OrbitIO.getCurView());
						}
					});
				};
			}

			/**
			 * Each separator is appended at the current end, so its place follows the order of
			 * calls in initUI.
			 */
			private void addSeparator() {
				getChildren().add(Separators.newToolbarSeparator());
			}
		}

		/**
		 * Table of valid contact layers with multiple, per-cell selection and editing.
		 * contactLayer2CheckColumnItem caches one check item per layer and is created on first
		 * use, so null means no Check cell has asked for a value since the last full clear.
		 */
		private class ContactLayerTableView extends EditorTableView<ContactLayer> {
			private Map<ContactLayer, CheckColumnItem> contactLayer2CheckColumnItem;

			public ContactLayerTableView() {
				getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
				getSelectionModel().setCellSelectionEnabled(true);

				setEditable(true);
				setSortedComparator(ContactLayer.StableComparator);
			}

			@Override
			protected List<ContactLayer> getItemList() {
				// Returns a new list of the layers that ContactLayer.getValid gives for this
				// design.
				return AUtil.arrayList(ContactLayer.getValid(mDb));
			}

			@Override
			protected void bindKeys() {

			}

			@Override
			protected void initHeader() {
				// Column order: row number, Check, the grouped Contact Device A and B columns,
				// then Height.
				initRowNumCol();
				initCheckCol();
				iniContactDeviceACol();
				iniContactDeviceBCol();
				initHeightCol();
			}

			/**
			 * Dropping the whole map makes every row build a new check item, and so start a new
			 * check, the next time its Check cell asks for a value.
			 */
			public void clearCheckItems() {
				contactLayer2CheckColumnItem = null; // Lazy evaluation
			}

			/**
			 * Removes only the given layers' items; their checks start again on the next cell
			 * query. Expects the map to exist already.
			 */
			public void clearCheckItems(List<ContactLayer> contactLayers) {
				contactLayers.forEach(contactLayer2CheckColumnItem::remove);
			}

			public void startNewCheckingTasks(List<ContactLayer> cls) {
				cls.forEach(this::startNewCheckingTask);
			}

			public void startNewCheckingTask(ContactLayer cl) {
				// If null, contactLayer2CheckColumnItem has not yet been initialized
				if (contactLayer2CheckColumnItem == null) return;

				// Layers without an item are left alone; their check starts when their item is
				// first created.
				CheckColumnItem checkColumnItem = contactLayer2CheckColumnItem.get(cl);
				if (checkColumnItem != null) checkColumnItem.startNewCheckingTask();
			}

			public void cancelCheckingTasks() {
				// If null, contactLayer2CheckColumnItem has not yet been initialized
				if (contactLayer2CheckColumnItem == null) return;

				// Cancels the check of every cached item; the map itself is kept.
				contactLayer2CheckColumnItem.forEach((k, v) -> v.cancelCheckingTask());
			}

			public void cancelCheckingTask(ContactLayer cl) {
				// If null, contactLayer2CheckColumnItem has not yet been initialized
				if (contactLayer2CheckColumnItem == null) return;

				CheckColumnItem checkColumnItem = contactLayer2CheckColumnItem.get(cl);
				if (checkColumnItem != null) checkColumnItem.cancelCheckingTask();
			}

			private void initRowNumCol() {
				addNewRowNumCol();
			}

			private void initCheckCol() {
				// The value getter calls getOrCreateCheckColumnItem, so the first value request
				// for a row's Check cell also starts that layer's check. The cell shows a graphic,
				// a context menu and a click handler instead of plain text.
				var col = addNewEditorTableColumn("Check", CheckState::toString, cl -> getOrCreateCheckColumnItem(cl).getCheckState());
				col.setSortable(false);

				col.setCellValueFactory(col.newSimpleObjectFactory());
				col.setCellFactory(col.newGraphicCellFactory(new CheckGraphicGetter(), new CheckContextMenuGetter(), new CheckMouseClickHandler()));
			}

			private CheckColumnItem getOrCreateCheckColumnItem(ContactLayer cl) {
				if (contactLayer2CheckColumnItem == null) {
					contactLayer2CheckColumnItem = new HashMap<>();
				}

				// computeIfAbsent keeps one item per layer; a second request for the same layer
				// returns the existing item and starts no new check.
				return contactLayer2CheckColumnItem.computeIfAbsent(cl, x -> new CheckColumnItem(cl));
			}

			private void iniContactDeviceACol() {
				String colName = "Contact Device A";
				iniContactDeviceCol(colName, ContactLayer::getDevicePathA, ContactLayer::getContactLayerA);
			}

			private void iniContactDeviceBCol() {
				String colName = "Contact Device B";
				iniContactDeviceCol(colName, ContactLayer::getDevicePathB, ContactLayer::getContactLayerB);
			}

			/**
			 * Builds a header column with two nested sub-columns, DevicePath and Layer, which read
			 * one side of the contact layer through the given getters; the parent is added to the
			 * table after both children are set up.
			 */
			private void iniContactDeviceCol(String colName,
			                                 AJFXGetters.ValueGetter<ContactLayer, DevicePath> devPathGetter,
			                                 AJFXGetters.ValueGetter<ContactLayer, Layer> layerGetter) {
				TableColumn<ContactLayer, String> col = new TableColumn<>(colName);

				initDevicePathCol(col, devPathGetter);
				initLayerCol(col, layerGetter);

				getColumns().add(col);
			}

			private void initDevicePathCol(TableColumn<ContactLayer, String> parentCol,
			                               AJFXGetters.ValueGetter<ContactLayer, DevicePath> valueGetter) {
				// Cells show the path text from getDevPathShowedStr, an icon chosen from the
				// path's device template, and the menu to generate or delete contacts.
				AJFXGetters.TextGetter<DevicePath> textGetter = EditContactLayerUI::getDevPathShowedStr;
				var col = addNewEditorTableColumn("DevicePath", textGetter, valueGetter, parentCol);
				col.setSortable(false);

				col.setCellValueFactory(col.newSimpleObjectFactory());
				col.setCellFactory(col.newValueTextCellFactory(devPath -> new ImageView(OrbitJFXImages.getImageForTemplate(devPath.getDeviceTemplate())),
						new DevicePathContextMenuGetter()));
				col.setMinWidth(110);
			}

			private void initLayerCol(TableColumn<ContactLayer, String> parentCol,
			                          AJFXGetters.ValueGetter<ContactLayer, Layer> valueGetter) {
				var col = addNewEditorTableColumn("Layer", Layer::getName, valueGetter, parentCol);
				col.setSortable(false);

				col.setCellValueFactory(col.newSimpleObjectFactory());
				col.setCellFactory(col.newValueTextCellFactory());
			}

			private void initHeightCol() {
				// Heights are shown in user units through mUnit.toUser and stored back through
				// mUnit.fromUser as a long in design units.
				EditorTableColumn<Number> col = addNewEditorTableColumn("Height", Object::toString, cl -> mUnit.toUser(cl.getHeight()));
				col.setSortable(false);

				col.setCellValueFactory(col.newSimpleDoubleFactory());
				col.setCellFactory(TextFieldTableCell.forTableColumn(new StringConverters.DoubleNumberStringConverter()));
				col.setOnEditCommit(new EventHandler<>() {
					@Override
					public void handle(TableColumn.CellEditEvent<ContactLayer, Number> t) {
						// A null new value is rejected with an alert and a refresh, leaving the
						// design unchanged.
						Number newNumber = t.getNewValue();
						if (newNumber == null) {
							showSetHeightAlert();
							refreshFocus();
							return;
						}
						// The new height applies to every selected row, not only the edited one:
						// entering 2.5 with three rows selected sets each of the three to
						// mUnit.fromUser(2.5).
						List<ContactLayer> selectedItems = getSelectedItems();

						double newValue = newNumber.doubleValue();
						long orbitValue = mUnit.fromUser(newValue);

						SwingUtilities.invokeLater(() -> {
							selectedItems.forEach(i -> cpSetHeight(i, orbitValue));
							refreshFocusLater();
						});
					}

					private void showSetHeightAlert() {
						String headerTxt = "Invalid height of contactLayer";
						String contactTxt = "Height of contactLayer should be a number.";
						AJFXAlerts.showErrorAlert(mOwner, DIALOG_TITLE, headerTxt, contactTxt);
					}

					private void cpSetHeight(ContactLayer layer, long orbitValue) {
						// %dL writes the value as a long literal in the script command rather than
						// an int.
						Cp.exec("%s.setHeight(%dL)", CpHelper.getObjCmdStr(layer), orbitValue);
					}
				});
			}

			/**
			 * Context menu for Check cells, with one entry that opens the options dialog for the
			 * selected layers.
			 */
			private class CheckContextMenuGetter implements AJFXGetters.ContextMenuGetter<CheckState> {
				@Override
				public ContextMenu get(CheckState item) {
					ContextMenu contextMenu = new ContextMenu();

					MenuItem checkOptionsMenu = getCheckOptionsMenu();
					contextMenu.getItems().add(checkOptionsMenu);

					return contextMenu;
				}

				private MenuItem getCheckOptionsMenu() {
					ImageView imageView = new ImageView(OrbitJFXImages.COG_EDIT);
					MenuItem menuItem = new MenuItem("Check options", imageView);
					menuItem.setOnAction(e -> {
						List<ContactLayer> items = mTableView.getSelectedItems();
						if (items.isEmpty()) return;

						// After the options dialog closes, the selected layers' items are removed
						// and the table is reloaded, so their checks rerun with engines taken
						// again from mDefaultOptions.
						SwingUtilities.invokeLater(() -> {
							com.velvevik.orbit.ui.EditContactLayerUI.OptionsDlg dlg =
									new com.velvevik.orbit.ui.EditContactLayerUI.OptionsDlg(mDb, mOwner, mDefaultOptions, items);
							dlg.setVisible(true);
							dlg.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosed(WindowEvent e) {
									Platform.runLater(() -> {
										mTableView.clearCheckItems(items);
										mTableView.reloadItems();
									});
								}
							});
						});
					});

					return menuItem;
				}
			}

			/**
			 * Maps each state to a graphic: a wait icon, a 16 by 16 indeterminate progress
			 * indicator (progress -1), an exclamation mark for failure, and a check mark for
			 * success. Every enum value has a case, so the default branch is not reached.
			 */
			private class CheckGraphicGetter implements AJFXGetters.GraphicGetter<CheckState> {
				@Override
				public Node get(CheckState item) {
					switch (item) {
						case IDLE -> {
							return new ImageView(OrbitJFXImages.WAIT);
						}
						case RUNNING -> {
							ProgressIndicator progressIndicator = new ProgressIndicator(-1);
							progressIndicator.setMaxSize(16, 16);
							progressIndicator.setPrefSize(16, 16);
							return progressIndicator;
						}
						case FAILED -> {
							return new ImageView(OrbitJFXImages.EXCLAMATION);
						}
						case SUCCESS -> {
							return new ImageView(OrbitJFXImages.CHECK);
						}
						default -> {
							assert false;
							return null;
						}
					}
				}
			}

			/**
			 * Clicking a Check cell opens the result dialog for that row's engine; if the row has
			 * no item yet, one is created first, which also starts its check.
			 */
			private class CheckMouseClickHandler implements EditorTableView.MouseClickHandler<ContactLayer, CheckState> {
				@Override
				public void handle(TableCell<ContactLayer, CheckState> tableCell) {
					ContactLayer cl = tableCell.getTableRow().getItem();
					CheckColumnItem i = getOrCreateCheckColumnItem(cl);

					SwingUtilities.invokeLater(i::showResultUI);
				}
			}

			/**
			 * Menu for a DevicePath cell. Both entries act on the selected row and use the clicked
			 * path to decide whether side A or side B is meant.
			 */
			private class DevicePathContextMenuGetter implements AJFXGetters.ContextMenuGetter<DevicePath> {
				@Override
				public ContextMenu get(DevicePath item) {
					ContextMenu contextMenu = new ContextMenu();

					MenuItem generateContactMenu = getGenerateContactMenu(item);
					contextMenu.getItems().add(generateContactMenu);

					MenuItem deleteContactMenu = getDeleteContactMenu(item);
					contextMenu.getItems().add(deleteContactMenu);

					return contextMenu;
				}

				private MenuItem getGenerateContactMenu(DevicePath item) {
					ImageView imageView = new ImageView(OrbitJFXImages.CONTACT_DEVICE);
					MenuItem menuItem = new MenuItem("Generate contacts", imageView);
					menuItem.setOnAction(e -> {
						// Uses the single selected layer and does nothing when none is selected.
						// The layer's check is cancelled before the contact factory can change it.
						ContactLayer cl = mTableView.getSelectedItem();
						if (cl == null) return;

						mTableView.cancelCheckingTask(cl);
						SwingUtilities.invokeLater(() -> {
							// If the clicked path equals path A, side A is used; any other path is
							// treated as side B.
							boolean isDevPathA = item.equals(cl.getDevicePathA());
							ContactDeviceFactoryUI dlg = ContactDeviceFactoryUI.createDialog(mOwner,
									mDb, cl, isDevPathA);

							dlg.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosed(WindowEvent e) {
									Platform.runLater(() -> {
										// After the factory closes, a layer that is still valid
										// gets a fresh check; otherwise the table is reloaded.
										if (item != null && cl.isValid()) {
											mTableView.startNewCheckingTask(cl);
										} else {
											mTableView.reloadItems();
										}
									});
								}
							});
						});

					});

					return menuItem;
				}

				private MenuItem getDeleteContactMenu(DevicePath item) {
					ImageView imageView = new ImageView(OrbitJFXImages.CROSS);
					MenuItem menuItem = new MenuItem("Delete contacts", imageView);
					menuItem.setOnAction(e -> {
						ContactLayer cl = mTableView.getSelectedItem();
						if (cl == null) return;

						// An empty option, such as from a cancelled choice dialog, ends the action
						// before any check is cancelled or any contact is deleted.
						Optional<DeleteContactUI.DeleteActionType> deleteOption = getDeleteOption(item);
						if (deleteOption.isEmpty()) {
							return;
						}

						mTableView.cancelCheckingTask(cl);
						SwingUtilities.invokeLater(() -> {
							String devPathShowedStr = getDevPathShowedStr(item);
							ALog.logInfo("Deleting contacts on '%s'...", devPathShowedStr);

							boolean isDevPathA = item.equals(cl.getDevicePathA());
							// PIN deletes pins and DEVICE deletes contact devices on the chosen
							// side of the layer, found by its key string; any other choice deletes
							// nothing.
							if (deleteOption.get() == DeleteContactUI.DeleteActionType.PIN) {
								DeleteContactUI.cpDeletePins(cl.getKeyStr(), isDevPathA);
							} else if (deleteOption.get() == DeleteContactUI.DeleteActionType.DEVICE) {
								DeleteContactUI.cpDeleteDevs(cl.getKeyStr(), isDevPathA);
							}

							ALog.logInfo("Delete contacts on '%s' complete", devPathShowedStr);

							Platform.runLater(() -> {
								// A layer that became invalid through the deletion is dropped by a
								// reload; a layer that is still valid has its check restarted.
								if (cl == null || !cl.isValid()) {
									mTableView.reloadItems();
								} else {
									mTableView.startNewCheckingTask(cl);
								}
							});
						});
					});

					return menuItem;
				}

				/**
				 * Only abstract contact devices offer a choice, with DEVICE preselected among all
				 * action types; for other paths the answer is PIN without asking.
				 */
				private Optional<DeleteContactUI.DeleteActionType> getDeleteOption(DevicePath devPath) {
					if (devPath.getIsAbstractContactDevice()) {
						return showWarningDialog(devPath);
					}

					// User have no need to select. Only delete pins.
					return Optional.of(DeleteContactUI.DeleteActionType.PIN);
				}

				private Optional<DeleteContactUI.DeleteActionType> showWarningDialog(DevicePath devPath) {
					String title = "Delete Contacts";
					String message = String.format("'%s' is a contact device", devPath);
					ChoiceDialog<DeleteContactUI.DeleteActionType> dialog
							= new ChoiceDialog<>(DeleteContactUI.DeleteActionType.DEVICE,
							DeleteContactUI.DeleteActionType.values());
					dialog.setTitle(title);
					dialog.setHeaderText(message);

					return dialog.showAndWait();
				}
			}

		}

		/**
		 * Owns one layer's check engine, its last state and the executor that runs it. The state
		 * is written by the executor thread and read by the Check cell on the JavaFX thread.
		 */
		private class CheckColumnItem {
			private PinMapCheck mCheckEngine;
			private CheckState mCheckState;
			private ExecutorService mExeService;

			private CheckColumnItem(ContactLayer contactLayer) {
				// Constructing an item starts its check at once; the state shows IDLE only until
				// the task begins.
				mCheckEngine = mDefaultOptions.getCheckEngine(contactLayer);
				mCheckState = CheckState.IDLE;
				startNewCheckingTask();
			}

			public CheckState getCheckState() {
				return mCheckState;
			}

			public void showResultUI() {
				PinMapCheckEngineUI.createDialog(mOwner, mDb, mCheckEngine);
			}

			/**
			 * Cancels any earlier run, then runs the engine on a new single-thread executor:
			 * RUNNING while it works, then SUCCESS for zero violations or FAILED otherwise, with a
			 * table refresh before and after. Calling shutdown right after submitting lets the
			 * thread end when the task finishes and rejects further tasks, so each run needs its
			 * own executor.
			 */
			private void startNewCheckingTask() {
				cancelCheckingTask();

				mExeService = Executors.newSingleThreadExecutor();
				mExeService.execute(() -> {
					mCheckState = CheckState.RUNNING;
					// The null test covers the case where the table field is not yet assigned.
					if (mTableView != null) mTableView.refreshFocusLater();

					mCheckEngine.execute();

					int violationCount = mCheckEngine.getViolationCount();
					if (violationCount == 0) {
						mCheckState = CheckState.SUCCESS;
					} else {
						mCheckState = CheckState.FAILED;
					}

					if (mTableView != null) mTableView.refreshFocusLater();
				});
				mExeService.shutdown();
			}

			private void cancelCheckingTask() {
				// Returns when there is no executor or it is not shut down. Executors made by
				// startNewCheckingTask are shut down right after submit, so for them shutdownNow
				// runs and interrupts the task if it is still running.
				if (mExeService == null || !mExeService.isShutdown()) {
					return;
				}

				mExeService.shutdownNow();
			}
		}
	}

	/**
	 * Check status of one row; toString gives the text used by the Check column's text getter.
	 */
	private enum CheckState {
		IDLE("Idle"),
		RUNNING("Running..."),
		FAILED("Failed"),
		SUCCESS("Success");

		private String str;

		CheckState(String str) {
			this.str = str;
		}

		@Override
		public String toString() {
			return str;
		}
	}

	/**
	 * Prefers the full path from getAFullPath for display and falls back to the escaped form when
	 * that returns null.
	 */
	private static String getDevPathShowedStr(DevicePath devPath) {
		DevicePath fullPathA = devPath.getAFullPath();
		return fullPathA == null ? devPath.escapedString() : fullPathA.toString();
	}
}
