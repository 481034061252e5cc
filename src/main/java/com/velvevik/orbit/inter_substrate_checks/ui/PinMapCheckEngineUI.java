/*
 * Shows the results of one or more pin-map checks in a dialog and lets the user act on them. A
 * left tree groups the checks by CheckType, and under each type by result class or by violation
 * type. Selecting a result node fills the right tree-table with one row per result and shows only
 * the columns that type needs. Toolbar actions read the selected table cells and use the column
 * group a cell sits under (Contact Device A or B) to pick which side's pin, port or net to use.
 * The design work runs on the Swing thread through SwingUtilities.invokeLater, and rows are
 * updated back on the JavaFX thread through Platform.runLater.
 */
package com.velvevik.orbit.inter_substrate_checks.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AValidator;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXDirectoryChooser;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.CloseHBox;
import com.velvevik.acl.jfxui.SlowOperationAlert;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.NetGraphPanel;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.inter_substrate_checks.NetPersonalityCheck;
import com.velvevik.orbit.inter_substrate_checks.NetPersonalityCheck.NetPersonalityViolation;
import com.velvevik.orbit.inter_substrate_checks.PinCountMismatchCheck;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck.Check;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck.CheckResult;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck.CheckType;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck.Violation;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck.CsvPinCountMismatchResult;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck.CsvPinNetViolation;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck.CsvResult;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck.ReferencePinMap;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.CheckTypeInfo;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.Info;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.NetMapViolationInfo;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.PinOffsetViolationInfo;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.PinUnmappedViolationInfo;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.PinsInfo;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.PortContactViolationInfo;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.PortsInfo;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.TypeInfo;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.ValidatedResultTypeInfo;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapPortMapInfo.ViolationInfo;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableColumn.CellDataFeatures;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.swing.SwingUtilities;

public class PinMapCheckEngineUI extends AJFXDesignDialog {
	
	/**
	 * Static, so one value is shared by every dialog; it is read only when a Toolbar is built, so
	 * it must be set before createDialog for the Auto-fix button to appear.
	 */
	private static boolean mDebugAutoFix = false;

	/**
	 * Sets the shared auto-fix flag; dialogs that already exist keep the toolbar they were built
	 * with.
	 */
	public static void debugAutoFix(final boolean debug) {
		mDebugAutoFix = debug;
	}

	/**
	 * Single-check convenience overload: db goes through AValidator.validateNotNull instead of the
	 * null return used by the list overload, the one check is wrapped in a new list, and the
	 * dialog is made visible before it is returned.
	 */
	public static PinMapCheckEngineUI createDialog(Window owner, Db db, PinMapCheck pinMapCheck) {
		AValidator.validateNotNull(db);
		List<PinMapCheck> pinMapChecks = new LinkedList<>();
		pinMapChecks.add(pinMapCheck);
		PinMapCheckEngineUI dlg = new PinMapCheckEngineUI(owner, db, pinMapChecks);
		dlg.setVisible(true);
		return dlg;
	}

	/**
	 * Returns null and builds no dialog when db is null; otherwise pinMapChecks must be non-null
	 * because the constructor copies it with addAll.
	 */
	public static PinMapCheckEngineUI createDialog(final Window owner, final Db db, final List<PinMapCheck> pinMapChecks) {
		if (db == null) {
			return null;
		}
		PinMapCheckEngineUI dlg = new PinMapCheckEngineUI(owner, db, pinMapChecks);
		dlg.setVisible(true);
		return dlg;
	}

	/**
	 * The dialog's own list of checks; the check tree and the CSV export both flatten it through
	 * getChecks(), so later changes to the caller's list do not reach the dialog.
	 */
	private List<PinMapCheck> mPinMapChecks = new LinkedList<>();

	/**
	 * The checks are copied into mPinMapChecks before init() is called, so everything init()
	 * triggers already sees the full list.
	 */
	private PinMapCheckEngineUI(Window owner, Db db, List<PinMapCheck> pinMapChecks) {
		super(db, owner, "Inter-Substrate Connectivity Check");
		mPinMapChecks.addAll(pinMapChecks);
		init();
	}

	/**
	 * Supplies the JavaFX content of this Swing dialog: the check tree, the violation table, the
	 * toolbar and the close bar.
	 */
	@Override
	protected AJFXPanel createJfxPanel() {
		return new CheckFXPanel();
	}

	/**
	 * The side of a contact that a selected table cell refers to; BOTH is returned for cells
	 * outside the two contact-device column groups (row number and offset columns), and every
	 * action that needs a side ignores such cells.
	 */
	private enum TargetObject {
		BOTH, PINA, PINB
	};

	/**
	 * Holds the three views as fields so the toolbar, the tree listener and the auto-fix handler
	 * can reach each other through the enclosing panel.
	 */
	private class CheckFXPanel extends AJFXPanel {
		private static final int PANEL_WIDTH = 1400;
		private static final int PANEL_HEIGHT = 300;

		private Toolbar mToolbar;
		private CheckTreeView mCheckTreeView;
		private ViolationTreeTableView mViolationTreeTableView;

		public CheckFXPanel() {
			setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		}

		@Override
		protected Parent initSceneGraph() {
			// Lays out, from top to bottom, the toolbar, a row with the fixed-width check tree
			// beside the violation table (only the table grows sideways), and the close bar; the
			// whole root is cached for speed.
			VBox root = new VBox(5);
			root.setCache(true);
			root.setCacheHint(CacheHint.SPEED);
			// The Toolbar is built before mCheckTreeView is assigned, so on the first build its
			// refreshBtnDisable call finds no tree and returns; the button state is set later by
			// the tree's selection listener.
			mToolbar = new Toolbar();
			VBox.setVgrow(mToolbar, Priority.NEVER);
			root.getChildren().add(mToolbar);
			HBox checkInfoHBox = new HBox(2);
			mCheckTreeView = new CheckTreeView();
			// init() loads the checks and only then adds the selection listener, which writes to
			// mViolationTreeTableView and mToolbar; both are assigned before the user can select
			// anything.
			mCheckTreeView.init();
			HBox.setHgrow(mCheckTreeView, Priority.NEVER);
			checkInfoHBox.getChildren().add(mCheckTreeView);
			mViolationTreeTableView = new ViolationTreeTableView();
			// Columns are built in init() rather than in the constructor, because they need the
			// two parent group columns the constructor creates.
			mViolationTreeTableView.init();
			HBox.setHgrow(mViolationTreeTableView, Priority.ALWAYS);
			checkInfoHBox.getChildren().add(mViolationTreeTableView);
			VBox.setVgrow(checkInfoHBox, Priority.ALWAYS);
			root.getChildren().add(checkInfoHBox);
			HBox closeBox = new CloseHBox(PinMapCheckEngineUI.this);
			root.getChildren().add(closeBox);
			return root;
		}

		private class Toolbar extends HBox {
			private AJFXButton mZoomToBtn;
			private AJFXButton mShowMeBtn;
			private AJFXButton mSelectBtn;
			private AJFXButton mNetGraphBtn;
			private AJFXButton mExportCsvBtn;
			private AJFXButton mAutoFixBtn;

			private Toolbar() {
				// The three per-pin actions (zoom, show me, select) share one inner HBox with no
				// separators between them; the later buttons are each preceded by a vertical
				// separator.
				HBox pinToolBar = new HBox();
				// Zoom to
				mZoomToBtn = new AJFXButton(OrbitJFXImages.ZOOM_FIT, "Zoom to");
				mZoomToBtn.transparentBorder();
				mZoomToBtn.setOnAction(newZoomToAction());
				pinToolBar.getChildren().add(mZoomToBtn);
				// Show me
				mShowMeBtn = new AJFXButton(OrbitJFXImages.SHOW_ME, "Show me");
				mShowMeBtn.transparentBorder();
				mShowMeBtn.setOnAction(newShowMeAction());
				pinToolBar.getChildren().add(mShowMeBtn);
				// select
				mSelectBtn = new AJFXButton(OrbitJFXImages.SELECT_PORT, "Select");
				mSelectBtn.transparentBorder();
				mSelectBtn.setOnAction(newSelectAction());
				pinToolBar.getChildren().add(mSelectBtn);
				getChildren().add(pinToolBar);

				// Net graph
				mNetGraphBtn = new AJFXButton(OrbitJFXImages.GRAPHNET, "Graph net");
				mNetGraphBtn.transparentBorder();
				mNetGraphBtn.setOnAction(newShowGraphNetAction());
				getChildren().add(newSeparator());
				getChildren().add(mNetGraphBtn);

				// Export CSV
				mExportCsvBtn = new AJFXButton(OrbitJFXImages.EXPORT, "Export to CSV");
				mExportCsvBtn.transparentBorder();
				mExportCsvBtn.setOnAction(mExportCsvEventHandler);
				getChildren().add(newSeparator());
				getChildren().add(mExportCsvBtn);

				// Auto-fix
				if (mDebugAutoFix) {
					mAutoFixBtn = new AJFXButton(OrbitJFXImages.WRENCH, "Auto-fix");
					mAutoFixBtn.transparentBorder();
					mAutoFixBtn.setOnAction(mAutoFixEventHandler);
					mAutoFixBtn.setDisable(true);
					getChildren().add(newSeparator());
					getChildren().add(mAutoFixBtn);
				}

				setAlignment(Pos.CENTER_LEFT);
				refreshBtnDisable();
			}

			/**
			 * Enables Auto-fix only when the selected check-tree node is a CheckTypeInfo whose
			 * type is one of the four cases autoFix handles; any other node, such as a
			 * result-class child, leaves it disabled. With no tree yet or no selection, the button
			 * keeps its current state.
			 */
			public void refreshBtnDisable() {
				if (mCheckTreeView == null) {
					return;
				}
				TreeItem<PinMapPortMapInfo.TypeInfo> selectedCheckItem = mCheckTreeView.getSelectionModel().getSelectedItem();
				if (selectedCheckItem == null) {
					return;
				}
				boolean isDisable = true;
				TypeInfo typeInfo = selectedCheckItem.getValue();
				if (typeInfo instanceof PinMapPortMapInfo.CheckTypeInfo) {
					CheckType checkType = ((CheckTypeInfo) typeInfo).getCheckType();
					// Example: a selected PIN_DIRECTION node gives isDisable = true, while a
					// PIN_OFFSET node gives false. This list must stay in step with the switch in
					// autoFix.
					isDisable = !(checkType == CheckType.PORT_CONTACT || checkType == CheckType.PIN_UNMAPPED || checkType == CheckType.PIN_OFFSET || checkType == CheckType.NET_MAPPING);
				}
				if (mAutoFixBtn != null) {
					mAutoFixBtn.setDisable(isDisable);
				}
			}

			/**
			 * Vertical separator between toolbar groups, capped at 20 pixels high so it does not
			 * stretch to the toolbar's height.
			 */
			private Separator newSeparator() {
				Separator separator = new Separator();
				separator.setOrientation(Orientation.VERTICAL);
				separator.setMaxHeight(20);
				return separator;
			}

			/**
			 * Zooms to one object: the row comes from the selected item, and the side comes from
			 * the first selected cell only. PinsInfo and PortsInfo rows are handled, and a BOTH
			 * cell or any other row type does nothing.
			 */
			private EventHandler<ActionEvent> newZoomToAction() {
				return (event) -> {
					TreeItem<PinMapPortMapInfo.Info> treeItem = mViolationTreeTableView.getSelectionModel().getSelectedItem();
					if (treeItem == null) {
						return;
					}
					TreeTablePosition<PinMapPortMapInfo.Info, ?> cell = mViolationTreeTableView.getSelectionModel().getSelectedCells().get(0);
					Info info = treeItem.getValue();
					TargetObject targetObj = mViolationTreeTableView.getTargetObject(cell);
					if (info instanceof PinMapPortMapInfo.PinsInfo) {
						if (targetObj == TargetObject.PINA) {
							zoomToA((PinsInfo) info);
						} else if (targetObj == TargetObject.PINB) {
							zoomToB((PinsInfo) info);
						}
					} else if (info instanceof PinMapPortMapInfo.PortsInfo) {
						if (targetObj == TargetObject.PINA) {
							zoomToA((PinMapPortMapInfo.PortsInfo) info);
						} else if (targetObj == TargetObject.PINB) {
							zoomToB((PinMapPortMapInfo.PortsInfo) info);
						}
					}
				};
			}

			/**
			 * The A and B variants differ only in which side's path, template and layer they read
			 * from the row; the pin and port forms differ only in the template type passed on.
			 */
			private void zoomToA(PinsInfo pinsInfo) {
				DevicePath pinPath = pinsInfo.getPinPathAFromOwner();
				PinTemplate pinT = pinsInfo.getPinA();
				Layer layer = pinsInfo.getLayerA();
				zoomToLater(pinPath, pinT, layer);
			}

			private void zoomToB(PinsInfo pinsInfo) {
				DevicePath pinPath = pinsInfo.getPinPathBFromOwner();
				PinTemplate pinT = pinsInfo.getPinB();
				Layer layer = pinsInfo.getLayerB();
				zoomToLater(pinPath, pinT, layer);
			}

			private void zoomToA(PortsInfo portsInfo) {
				DevicePath portPath = portsInfo.getPortPathAFromOwner();
				PortTemplate port = portsInfo.getPortA();
				Layer layer = portsInfo.getLayerA();
				zoomToLater(portPath, port, layer);
			}

			private void zoomToB(PortsInfo portsInfo) {
				DevicePath portPath = portsInfo.getPortPathBFromOwner();
				PortTemplate port = portsInfo.getPortB();
				Layer layer = portsInfo.getLayerB();
				zoomToLater(portPath, port, layer);
			}

			/**
			 * Runs on the Swing thread: it first leaves only the object's layer visible, then
			 * fixes the view on the object, so the zoomed area shows just that layer.
			 */
			private void zoomToLater(final DevicePath pinPath, final PinTemplate pinT, final Layer layer) {
				SwingUtilities.invokeLater(() -> {
					setOnlyOneLayerVisible(layer);
					zoomTo(pinPath, pinT);
				});
			}

			private void zoomToLater(final DevicePath portPath, final PortTemplate port, final Layer layer) {
				SwingUtilities.invokeLater(() -> {
					setOnlyOneLayerVisible(layer);
					zoomTo(portPath, port);
				});
			}

			/**
			 * Order matters: the script first hides every layer of the current design and then
			 * turns the target layer back on; reversing the two commands would leave every layer
			 * hidden.
			 */
			private void setOnlyOneLayerVisible(final Layer layer) {
				Cp.exec("com.velvevik.orbit.cmd.LayerCommands.setAllLayersVisible(curDb(), false);");
				Cp.exec("com.velvevik.orbit.cmd.LayerCommands.setLayerVisible(%s, true)", CpHelper.getObjCmdStr(layer));
			}

			private void zoomTo(DevicePath pinPath, PinTemplate pin) {
				// The template's bounds are in the template's own coordinates, so they are moved
				// into top-level coordinates with the transform of the full device path before
				// being used as a view area; a null result skips the zoom.
				ARect bounds = pin.getBounds().transform(pinPath.getAFullPath().getTransform()).getBounds();
				if (bounds == null) {
					return;
				}
				zoomToArea(bounds);
			}

			private void zoomTo(DevicePath portPath, PortTemplate port) {
				ARect bounds = port.getBounds().transform(portPath.getAFullPath().getTransform()).getBounds();
				if (bounds == null) {
					return;
				}
				zoomToArea(bounds);
			}

			/**
			 * Requires the current view to be a DesignView2D. The bounds are grown with
			 * changeSizeBy(0.1), set as the canvas's visible world area and then redrawn.
			 */
			private void zoomToArea(ARect bounds) {
				DesignView2D v = (DesignView2D) OrbitIO.getCurView();
				bounds.changeSizeBy(0.1);
				v.getCanvas().getXForm().setWorld(bounds);
				v.getCanvas().refresh();
			}

			/**
			 * Unlike zoom, this gathers ports from every selected cell, not just the first. An
			 * empty set does nothing; otherwise each port is added to ShowMeTheWay on the Swing
			 * thread.
			 */
			private EventHandler<ActionEvent> newShowMeAction() {
				return (event) -> {
					Set<HierInst<PortTemplate>> hierPorts = getSelectedHierPorts();
					if (hierPorts.isEmpty()) {
						return;
					}
					SwingUtilities.invokeLater(() -> {
						hierPorts.forEach((hierPort) -> {
							showMe(hierPort.getPath(), hierPort.getDbObject());
						});
					});
				};
			}

			/**
			 * Same gathering as Show me, but adds the ports to the design's current selection
			 * instead of highlighting them.
			 */
			private EventHandler<ActionEvent> newSelectAction() {
				return (event) -> {
					Set<HierInst<PortTemplate>> hierPorts = getSelectedHierPorts();
					if (hierPorts.isEmpty()) {
						return;
					}
					SwingUtilities.invokeLater(() -> {
						hierPorts.forEach((hierPort) -> {
							select(hierPort.getPath(), hierPort.getDbObject());
						});
					});
				};
			}

			/**
			 * A DevicePath can expand to several full paths, and the port is added once for each
			 * of them, so every placement of the device is shown.
			 */
			private void showMe(DevicePath portPath, PortTemplate port) {
				for (DevicePath path : portPath.getAllFullPaths().collect(Collectors.toList())) {
					ShowMeTheWay.addHierPort(path, port);
				}
			}

			/**
			 * Paths where the port is already in the current selection are skipped; for the rest,
			 * both the owning pin template and the port are added, pin first.
			 */
			private void select(DevicePath portPath, PortTemplate port) {
				Selection curSelection = Selection.getCurrentSelectionForDb(mDb);
				portPath.getAllFullPaths().filter((path) -> {
					return !curSelection.contains(path, port);
				}).forEach((path) -> {
					curSelection.add(path, port.getPinTemplate());
					curSelection.add(path, port);
				});
			}

			/**
			 * Opens one net-graph window per distinct selected net on the Swing thread. Above 10
			 * nets the user is asked first, and anything other than OK cancels. Example: 11
			 * selected nets ask first, while 10 open at once.
			 */
			private EventHandler<ActionEvent> newShowGraphNetAction() {
				return (ActionEvent event) -> {
					Set<HierInst<Net>> hierNets = getSelectedHierNets();
					if (hierNets.isEmpty()) {
						return;
					}
					int netCount = hierNets.size();
					if (netCount > 10) {
						Optional<ButtonType> result = SlowOperationAlert.showLargeNumUIAlert(PinMapCheckEngineUI.this, netCount);
						if (result.isEmpty() || result.get() != ButtonType.OK) {
							return;
						}
					}
					SwingUtilities.invokeLater(() -> {
						for (HierInst<Net> hierNet : hierNets) {
							NetGraphPanel.showNetGraph(PinMapCheckEngineUI.this, hierNet.getPath(), (Net) hierNet.getDbObject());
						}
					});
				};
			}

			/**
			 * Maps each selected cell to ports on the side its column belongs to. For a PinsInfo
			 * row this is every port of that side's pin; for a PortsInfo row it is the single
			 * port. Example: a click in the A Pin column of a pin with 3 ports adds 3 entries.
			 * Cells with no tree item, BOTH cells and other row types add nothing.
			 */
			private Set<HierInst<PortTemplate>> getSelectedHierPorts() {
				Set<HierInst<PortTemplate>> hierPorts = new HashSet<>();
				for (TreeTablePosition<PinMapPortMapInfo.Info, ?> cell : mViolationTreeTableView.getSelectionModel().getSelectedCells()) {
					TreeItem<PinMapPortMapInfo.Info> treeItem = cell.getTreeItem();
					if (treeItem == null) {
						continue;
					}
					Info info = treeItem.getValue();
					TargetObject targetObj = mViolationTreeTableView.getTargetObject(cell);
					if (info instanceof PinMapPortMapInfo.PinsInfo) {
						PinsInfo pinsInfo = (PinsInfo) info;
						if (targetObj == TargetObject.PINA) {
							DevicePath pinPath = pinsInfo.getPinPathAFromOwner();
							PinTemplate pin = pinsInfo.getPinA();
							for (PortTemplate port : pin.getPortTemplates()) {
								hierPorts.add(HierInst.create(pinPath, port));
							}
						}
						if (targetObj == TargetObject.PINB) {
							DevicePath pinPath = pinsInfo.getPinPathBFromOwner();
							PinTemplate pin = pinsInfo.getPinB();
							for (PortTemplate port : pin.getPortTemplates()) {
								hierPorts.add(HierInst.create(pinPath, port));
							}
						}
					} else if (info instanceof PinMapPortMapInfo.PortsInfo) {
						PortsInfo pinsInfo = (PortsInfo) info;
						if (targetObj == TargetObject.PINA) {
							DevicePath portPath = pinsInfo.getPortPathAFromOwner();
							PortTemplate port = pinsInfo.getPortA();
							hierPorts.add(HierInst.create(portPath, port));
						}
						if (targetObj == TargetObject.PINB) {
							DevicePath portPath = pinsInfo.getPortPathBFromOwner();
							PortTemplate port = pinsInfo.getPortB();
							hierPorts.add(HierInst.create(portPath, port));
						}
					}
				}
				return hierPorts;
			}

			/**
			 * Same side rules as getSelectedHierPorts, but each cell gives the net of its pin or
			 * port, paired with the same path.
			 */
			private Set<HierInst<Net>> getSelectedHierNets() {
				Set<HierInst<Net>> hierNets = new HashSet<>();
				for (TreeTablePosition<PinMapPortMapInfo.Info, ?> cell : mViolationTreeTableView.getSelectionModel().getSelectedCells()) {
					TreeItem<PinMapPortMapInfo.Info> treeItem = cell.getTreeItem();
					if (treeItem == null) {
						continue;
					}
					Info info = treeItem.getValue();
					TargetObject targetObj = mViolationTreeTableView.getTargetObject(cell);
					if (info instanceof PinMapPortMapInfo.PinsInfo) {
						PinsInfo pinsInfo = (PinsInfo) info;
						if (targetObj == TargetObject.PINA) {
							hierNets.add(HierInst.create(pinsInfo.getPinPathAFromOwner(), pinsInfo.getPinA().getNet()));
						}
						if (targetObj == TargetObject.PINB) {
							hierNets.add(HierInst.create(pinsInfo.getPinPathBFromOwner(), pinsInfo.getPinB().getNet()));
						}
					} else if (info instanceof PinMapPortMapInfo.PortsInfo) {
						PortsInfo pinsInfo = (PortsInfo) info;
						if (targetObj == TargetObject.PINA) {
							hierNets.add(HierInst.create(pinsInfo.getPortPathAFromOwner(), pinsInfo.getPortA().getNet()));
						}
						if (targetObj == TargetObject.PINB) {
							hierNets.add(HierInst.create(pinsInfo.getPortPathBFromOwner(), pinsInfo.getPortB().getNet()));
						}
					}
				}
				return hierNets;
			}

		}

		/**
		 * Right-hand table: a hidden root whose children are the rows of the result node last
		 * selected in the check tree. Leaf columns sit under the two group columns
		 * mContactDevAColumn and mContactDevBColumn, and getTargetObject relies on comparing a
		 * column's parent with those two objects.
		 */
		private class ViolationTreeTableView extends TreeTableView<PinMapPortMapInfo.Info> {
			private static final int PANEL_WIDTH_INT = 1100;
			private static final int PANEL_HEIGHT_INT = 200;
			private final TreeItem<PinMapPortMapInfo.Info> mRoot;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mContactDevAColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mContactDevBColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mMaxOffsetColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mCurOffsetColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> mNetAColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mDesignNetAColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mRefNetAColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mPortAColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mDirectionAColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mNetAPersonalityColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> mNetBColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mDesignNetBColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mRefNetBColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mPortBColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mDirectionBColumn;
			private TreeTableColumn<PinMapPortMapInfo.Info, String> mNetBPersonalityColumn;

			public ViolationTreeTableView() {
				mRoot = new TreeItem<>(new PinMapPortMapInfo.RootInfo());
				mRoot.setExpanded(true);
				// The two group columns are created here so they exist before init() fills them
				// and before any cell asks getTargetObject for its side.
				mContactDevAColumn = new TreeTableColumn<>("Contact Device A");
				mContactDevBColumn = new TreeTableColumn<>("Contact Device B");

				setRoot(mRoot);
				setShowRoot(false);
				// Unconstrained resizing keeps each column at its preferred width and lets the
				// table scroll sideways instead of squeezing the many columns.
				setColumnResizePolicy(TreeTableView.UNCONSTRAINED_RESIZE_POLICY);
				setPrefSize(PANEL_WIDTH_INT, PANEL_HEIGHT_INT);
				// Cell selection is switched on because every toolbar action decides A or B from
				// the column of a selected cell, not from the row.
				setSelectionModel();
			}

			/**
			 * Builds the columns in this top-level order: "#", Max Offset, Current Offset, the
			 * Contact Device A group, then the Contact Device B group. Each leaf column shows one
			 * Info getter for its row. The offset columns and both groups start hidden, and
			 * setVisibleColumn shows the ones a result type needs.
			 */
			public void init() {
				// row numbers
				TreeTableColumn<PinMapPortMapInfo.Info, String> numberColumn = new TreeTableColumn<>("#");
				numberColumn.setPrefWidth(25);
				numberColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getRowNumCellFactory();
				});
				numberColumn.getStyleClass().add("row-number-column");
				numberColumn.setSortable(false);
				getColumns().add(numberColumn);

				// ContactDev A
				// DevicePath column
				TreeTableColumn<PinMapPortMapInfo.Info, String> devPathAColumn = new TreeTableColumn<>("DevicePath");
				devPathAColumn.setPrefWidth(120);
				devPathAColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getDevPathAStr());
				});
				devPathAColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevAColumn.getColumns().add(devPathAColumn);
				// Layer column
				TreeTableColumn<PinMapPortMapInfo.Info, String> layerAColumn = new TreeTableColumn<>("Layer");
				layerAColumn.setPrefWidth(80);
				layerAColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getLayerAName());
				});
				layerAColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevAColumn.getColumns().add(layerAColumn);
				// (PinPathA, Pin1) column
				TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> pinPathAColumn = new TreeTableColumn<>("PinPath");
				pinPathAColumn.setPrefWidth(100);
				pinPathAColumn.setCellValueFactory(getPinPathACellValueFactory());
				pinPathAColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> column) -> {
					return getCellFactoryWithHighlight();
				});
				mContactDevAColumn.getColumns().add(pinPathAColumn);
				TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> pinNameAColumn = new TreeTableColumn<>("Pin");
				pinNameAColumn.setPrefWidth(100);
				pinNameAColumn.setCellValueFactory(getPinACellValueFactory());
				pinNameAColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> column) -> {
					return getCellFactoryWithHighlight();
				});
				mContactDevAColumn.getColumns().add(pinNameAColumn);
				// (Net1, Boolean) columns
				mNetAColumn = new TreeTableColumn<>("Net");
				mNetAColumn.setPrefWidth(100);
				mNetAColumn.setCellValueFactory(getNetACellValueFactory());
				mNetAColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> column) -> {
					return getCellFactoryWithHighlight();
				});
				mContactDevAColumn.getColumns().add(mNetAColumn);
				// (Design Net) column
				mDesignNetAColumn = new TreeTableColumn<>("Design Net");
				mDesignNetAColumn.setPrefWidth(100);
				mDesignNetAColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getDesignNetAName());
				});
				mDesignNetAColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevAColumn.getColumns().add(mDesignNetAColumn);
				// (Ref Net) column
				mRefNetAColumn = new TreeTableColumn<>("Reference Net");
				mRefNetAColumn.setPrefWidth(100);
				mRefNetAColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getRefNetAName());
				});
				mRefNetAColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevAColumn.getColumns().add(mRefNetAColumn);

				// Port A
				mPortAColumn = new TreeTableColumn<>("Port");
				mPortAColumn.setPrefWidth(80);
				mPortAColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getPortNumAStr());
				});
				mPortAColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevAColumn.getColumns().add(mPortAColumn);
				// Direction
				mDirectionAColumn = new TreeTableColumn<>("Direction");
				mDirectionAColumn.setPrefWidth(100);
				mDirectionAColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getPinADirationStr());
				});
				mDirectionAColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevAColumn.getColumns().add(mDirectionAColumn);
				// Net (Lumped) Personality
				mNetAPersonalityColumn = new TreeTableColumn<>("Net Personality");
				mNetAPersonalityColumn.setPrefWidth(100);
				mNetAPersonalityColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getNetAPersonalityStr());
				});
				mNetAPersonalityColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevAColumn.getColumns().add(mNetAPersonalityColumn);

				// ContactDev B
				// DevicePath column
				TreeTableColumn<PinMapPortMapInfo.Info, String> devPathBColumn = new TreeTableColumn<>("DevicePath");
				devPathBColumn.setPrefWidth(120);
				devPathBColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getDevPathBStr());
				});
				devPathBColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevBColumn.getColumns().add(devPathBColumn);
				// Layer column
				TreeTableColumn<PinMapPortMapInfo.Info, String> layerBColumn = new TreeTableColumn<>("Layer");
				layerBColumn.setPrefWidth(80);
				layerBColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getLayerBName());
				});
				layerBColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevBColumn.getColumns().add(layerBColumn);
				// PinPath, Pin2
				TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> pinPathBColumn = new TreeTableColumn<>("PinPath");
				pinPathBColumn.setPrefWidth(100);
				pinPathBColumn.setCellValueFactory(getPinPathBCellValueFactory());
				pinPathBColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> column) -> {
					return getCellFactoryWithHighlight();
				});
				mContactDevBColumn.getColumns().add(pinPathBColumn);
				TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> pinNameBColumn = new TreeTableColumn<>("Pin");
				pinNameBColumn.setPrefWidth(100);
				pinNameBColumn.setCellValueFactory(getPinBCellValueFactory());
				pinNameBColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> column) -> {
					return getCellFactoryWithHighlight();
				});
				mContactDevBColumn.getColumns().add(pinNameBColumn);
				// (Net2, Boolean) columns
				mNetBColumn = new TreeTableColumn<>("Net");
				mNetBColumn.setPrefWidth(100);
				mNetBColumn.setCellValueFactory(getNetBCellValueFactory());
				mNetBColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, APair<String, Boolean>> column) -> {
					return getCellFactoryWithHighlight();
				});
				mContactDevBColumn.getColumns().add(mNetBColumn);
				// (Design Net) column
				mDesignNetBColumn = new TreeTableColumn<>("Design Net");
				mDesignNetBColumn.setPrefWidth(100);
				mDesignNetBColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getDesignNetBName());
				});
				mDesignNetBColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevBColumn.getColumns().add(mDesignNetBColumn);
				// (Ref Net) column
				mRefNetBColumn = new TreeTableColumn<>("Reference Net");
				mRefNetBColumn.setPrefWidth(100);
				mRefNetBColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getRefNetBName());
				});
				mRefNetBColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevBColumn.getColumns().add(mRefNetBColumn);

				// Port B
				mPortBColumn = new TreeTableColumn<>("Port");
				mPortBColumn.setPrefWidth(50);
				mPortBColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getPortNumBStr());
				});
				mPortBColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevBColumn.getColumns().add(mPortBColumn);
				// Direction
				mDirectionBColumn = new TreeTableColumn<>("Direction");
				mDirectionBColumn.setPrefWidth(100);
				mDirectionBColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getPinBDirationStr());
				});
				mDirectionBColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevBColumn.getColumns().add(mDirectionBColumn);
				// Net Personality
				mNetBPersonalityColumn = new TreeTableColumn<>("Net Personality");
				mNetBPersonalityColumn.setPrefWidth(100);
				mNetBPersonalityColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getNetBPersonalityStr());
				});
				mNetBPersonalityColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				mContactDevBColumn.getColumns().add(mNetBPersonalityColumn);

				// Offset columns
				mMaxOffsetColumn = new TreeTableColumn<>("Max Offset");
				mMaxOffsetColumn.setPrefWidth(50);
				mMaxOffsetColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getMaxOffsetStr());
				});
				mMaxOffsetColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				getColumns().add(mMaxOffsetColumn);
				mCurOffsetColumn = new TreeTableColumn<>("Current Offset");
				mCurOffsetColumn.setPrefWidth(50);
				mCurOffsetColumn.setCellValueFactory((CellDataFeatures<PinMapPortMapInfo.Info, String> param) -> {
					return new ReadOnlyStringWrapper(param.getValue().getValue().getCurOffsetStr());
				});
				mCurOffsetColumn.setCellFactory((TreeTableColumn<PinMapPortMapInfo.Info, String> column) -> {
					return getTreeTableCellFactory();
				});
				getColumns().add(mCurOffsetColumn);

				// add contact A and B columns
				getColumns().add(mContactDevAColumn);
				getColumns().add(mContactDevBColumn);

				// initialize the columns,
				// to be changed according to the violation type
				setOffsetColumnVisible(false);
				setContactDevColumnVisible(false);
			}

			private void setSelectionModel() {
				TreeTableView.TreeTableViewSelectionModel<PinMapPortMapInfo.Info> selectionModel = getSelectionModel();
				selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
				selectionModel.setCellSelectionEnabled(true);
			}

			/**
			 * Shows the row's index among the currently visible rows, counting from 0, so rows
			 * inside an expanded parent are numbered in the same sequence as top-level rows; empty
			 * rows show nothing.
			 */
			private TreeTableCell<PinMapPortMapInfo.Info, String> getRowNumCellFactory() {
				return new TreeTableCell<PinMapPortMapInfo.Info, String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (empty) {
							setText(null);
						} else {
							int rowNum = getTreeTableRow().getIndex();
							setText(Integer.toString(rowNum));
							setAlignment(Pos.CENTER_LEFT);
						}
					}
				};
			}

			/**
			 * A non-empty row whose value is null gets a blank light-yellow cell, marking a value
			 * this result does not have. The style is reset on every update because JavaFX reuses
			 * cell objects across rows.
			 */
			private TreeTableCell<PinMapPortMapInfo.Info, String> getTreeTableCellFactory() {
				return new TreeTableCell<PinMapPortMapInfo.Info, String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (item == null && !empty) {
							setText(null);
							setStyle("-fx-background-color: lightyellow;");
						} else {
							setText(item);
							setStyle("-fx-background-color: transparent;");
						}
						setAlignment(Pos.CENTER_LEFT);
					}
				};
			}

			/**
			 * Each value factory builds a new, unobserved pair from the row's Info, so later
			 * changes to the Info appear only after the table refreshes (for example through
			 * removeItem).
			 */
			private Callback<TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>>, ObservableValue<APair<String, Boolean>>> getPinPathACellValueFactory() {
				return (TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>> param) -> {
					PinMapPortMapInfo.Info info = param.getValue().getValue();
					return new SimpleObjectProperty<APair<String, Boolean>>(APair.create(info.getPinPathAStr(), info.highLightPinPathA()));
				};
			}

			private Callback<TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>>, ObservableValue<APair<String, Boolean>>> getPinPathBCellValueFactory() {
				return (TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>> param) -> {
					PinMapPortMapInfo.Info info = param.getValue().getValue();
					return new SimpleObjectProperty<APair<String, Boolean>>(APair.create(info.getPinPathBStr(), info.highLightPinPathB()));
				};
			}

			private Callback<TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>>, ObservableValue<APair<String, Boolean>>> getPinACellValueFactory() {
				return (TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>> param) -> {
					PinMapPortMapInfo.Info info = param.getValue().getValue();
					return new SimpleObjectProperty<APair<String, Boolean>>(APair.create(info.getPinAName(), info.highLightPinA()));
				};
			}

			private Callback<TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>>, ObservableValue<APair<String, Boolean>>> getPinBCellValueFactory() {
				return (TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>> param) -> {
					PinMapPortMapInfo.Info info = param.getValue().getValue();
					return new SimpleObjectProperty<APair<String, Boolean>>(APair.create(info.getPinBName(), info.highLightPinB()));
				};
			}

			private Callback<TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>>, ObservableValue<APair<String, Boolean>>> getNetACellValueFactory() {
				return (TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>> param) -> {
					PinMapPortMapInfo.Info info = param.getValue().getValue();
					return new SimpleObjectProperty<APair<String, Boolean>>(APair.create(info.getNetAName(), info.highLightNetA()));
				};
			}

			private Callback<TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>>, ObservableValue<APair<String, Boolean>>> getNetBCellValueFactory() {
				return (TreeTableColumn.CellDataFeatures<PinMapPortMapInfo.Info, APair<String, Boolean>> param) -> {
					PinMapPortMapInfo.Info info = param.getValue().getValue();
					return new SimpleObjectProperty<APair<String, Boolean>>(APair.create(info.getNetBName(), info.highLightNetB()));
				};
			}

			/**
			 * A missing pair or missing text gives a blank cell, yellow only when the row itself
			 * exists. Otherwise the text is red when the pair's flag is true and black when it is
			 * false.
			 */
			private TreeTableCell<PinMapPortMapInfo.Info, APair<String, Boolean>> getCellFactoryWithHighlight() {
				return new TreeTableCell<PinMapPortMapInfo.Info, APair<String, Boolean>>() {
					@Override
					protected void updateItem(APair<String, Boolean> item, boolean empty) {
						super.updateItem(item, empty);
						if (item == null || item.getFirst() == null) {
							setText(null);
							if (empty) {
								setStyle("-fx-background-color: transparent;");
							} else {
								setStyle("-fx-background-color: lightyellow;");
							}
						} else {
							setText(item.getFirst());
							if (item.getSecond()) {
								setStyle("-fx-background-color: transparent; -fx-text-fill: red;");
							} else {
								setStyle("-fx-background-color: transparent; -fx-text-fill: black;");
							}
						}
						setAlignment(Pos.CENTER_LEFT);
					}
				};
			}

			/**
			 * Shows both contact groups, hides the design-net and reference-net columns, then sets
			 * the other column families for the check type. Example: PIN_OFFSET shows the offset
			 * and port columns and hides net, direction and personality. This must run before the
			 * class overload, which may turn the reference-net columns back on.
			 */
			public void setVisibleColumn(CheckType checkType) {
				setContactDevColumnVisible(true);
				setDesignNetColumnVisible(false);
				setRefNetColumnVisible(false);
				switch (checkType) {
				case PIN_OFFSET:
					setOffsetColumnVisible(true);
					setNetColumnVisible(false);
					setDesignNetColumnVisible(false);
					setPortColumnVisible(true);
					setDirectionColumnVisible(false);
					setPersonalityColumnVisible(false);
					break;
				case PORT_CONTACT:
					setOffsetColumnVisible(false);
					setNetColumnVisible(false);
					setDesignNetColumnVisible(false);
					setPortColumnVisible(true);
					setDirectionColumnVisible(false);
					setPersonalityColumnVisible(false);
					break;
				case PIN_DIRECTION:
					setOffsetColumnVisible(false);
					setNetColumnVisible(true);
					setDesignNetColumnVisible(false);
					setPortColumnVisible(false);
					setDirectionColumnVisible(true);
					setPersonalityColumnVisible(false);
					break;
				case NET_PERSONALITY:
					setOffsetColumnVisible(false);
					setNetColumnVisible(true);
					setDesignNetColumnVisible(false);
					setPortColumnVisible(false);
					setDirectionColumnVisible(false);
					setPersonalityColumnVisible(true);
					break;
				case DESIGN_NET_NAME:
					setOffsetColumnVisible(false);
					setNetColumnVisible(false);
					setDesignNetColumnVisible(true);
					setPortColumnVisible(false);
					setDirectionColumnVisible(false);
					setPersonalityColumnVisible(false);
					break;
				// Every check type not listed above, for example PIN_UNMAPPED, NET_MAPPING or
				// REFERENCE_COMPARE, gets only the net columns as its extra family.
				default:
					setOffsetColumnVisible(false);
					setNetColumnVisible(true);
					setDesignNetColumnVisible(false);
					setPortColumnVisible(false);
					setDirectionColumnVisible(false);
					setPersonalityColumnVisible(false);
					break;
				}
			}

			/**
			 * Can only turn the reference-net columns on, for CsvPinNetViolation results; turning
			 * them off is left to the CheckType overload, which resets them first.
			 */
			public void setVisibleColumn(Class<?> violationClass) {
				if (violationClass == CsvPinNetViolation.class) {
					setRefNetColumnVisible(true);
				}
			}

			/**
			 * Each of these helpers switches the A and B columns of one family together, so the
			 * two sides always show the same set of columns.
			 */
			private void setOffsetColumnVisible(boolean b) {
				mMaxOffsetColumn.setVisible(b);
				mCurOffsetColumn.setVisible(b);
			}

			private void setContactDevColumnVisible(boolean b) {
				mContactDevAColumn.setVisible(b);
				mContactDevBColumn.setVisible(b);
			}

			private void setNetColumnVisible(boolean b) {
				mNetAColumn.setVisible(b);
				mNetBColumn.setVisible(b);
			}

			private void setDesignNetColumnVisible(boolean b) {
				mDesignNetAColumn.setVisible(b);
				mDesignNetBColumn.setVisible(b);
			}

			private void setRefNetColumnVisible(boolean b) {
				mRefNetAColumn.setVisible(b);
				mRefNetBColumn.setVisible(b);
			}

			private void setPortColumnVisible(boolean b) {
				mPortAColumn.setVisible(b);
				mPortBColumn.setVisible(b);
			}

			private void setDirectionColumnVisible(boolean b) {
				mDirectionAColumn.setVisible(b);
				mDirectionBColumn.setVisible(b);
			}

			private void setPersonalityColumnVisible(boolean b) {
				mNetAPersonalityColumn.setVisible(b);
				mNetBPersonalityColumn.setVisible(b);
			}

			/**
			 * Removes every row and leaves column visibility as it is; the next setVisibleColumn
			 * call sets the columns.
			 */
			public void clear() {
				getRoot().getChildren().clear();
			}

			/**
			 * Removes the item from the root's direct children, then refresh() makes the cells
			 * re-read their values.
			 */
			public void removeItem(TreeItem<PinMapPortMapInfo.Info> fixedItem) {
				getRoot().getChildren().remove(fixedItem);
				super.refresh();
			}

			private void loadViolations(List<Violation> violations) {
				for (Violation v : violations) {
					loadCheckResult(v);
				}
			}

			private void loadValidations(List<CheckResult> validations) {
				for (CheckResult v : validations) {
					loadCheckResult(v);
				}
			}

			/**
			 * Pin-count mismatch results, both design and reference-CSV kinds, with exactly one
			 * pin map become a single row for that map. With more maps they become a parent row
			 * for the result with one child row per map. Example: 3 maps give 1 parent and 3
			 * children. A result with no maps becomes a parent with no children. Every other
			 * result is one row.
			 */
			private void loadCheckResult(CheckResult result) {
				TreeItem<Info> resultTreeItem = null;
				if (result instanceof PinCountMismatchCheck.PinCountMismatchResult) {
					List<PinMap> pinMaps = ((PinCountMismatchCheck.PinCountMismatchResult) result).getPinMaps();
					if (pinMaps.size() == 1) {
						// no need to have a parent
						resultTreeItem = new TreeItem<Info>(PinMapPortMapInfo.create(pinMaps.get(0)));
					} else {
						resultTreeItem = new TreeItem<Info>(PinMapPortMapInfo.create(result));
						for (PinMap pinMap : pinMaps) {
							TreeItem<Info> pinMapTreeItem = new TreeItem<Info>(PinMapPortMapInfo.create(pinMap));
							resultTreeItem.getChildren().add(pinMapTreeItem);
						}
					}
				} else if (result instanceof CsvPinCountMismatchResult) {
					List<ReferencePinMap> refPinMaps = ((CsvPinCountMismatchResult) result).getPinMaps();
					if (refPinMaps.size() == 1) {
						// no need to have a parent
						resultTreeItem = new TreeItem<Info>(PinMapPortMapInfo.create(refPinMaps.get(0)));
					} else {
						resultTreeItem = new TreeItem<Info>(PinMapPortMapInfo.create(result));
						for (ReferencePinMap refPinMap : refPinMaps) {
							TreeItem<Info> pinMapTreeItem = new TreeItem<Info>(PinMapPortMapInfo.create(refPinMap));
							resultTreeItem.getChildren().add(pinMapTreeItem);
						}
					}
				} else {
					resultTreeItem = new TreeItem<Info>(PinMapPortMapInfo.create(result));
				}
				mRoot.getChildren().add(resultTreeItem);
			}

			// the parent column of the cell tells which contact device it belongs to
			private TargetObject getTargetObject(TreeTablePosition<PinMapPortMapInfo.Info, ?> cell) {
				TableColumnBase<TreeItem<PinMapPortMapInfo.Info>, ?> parentColumn = cell.getTableColumn().getParentColumn();
				if (parentColumn == mContactDevAColumn) {
					return TargetObject.PINA;
				} else if (parentColumn == mContactDevBColumn) {
					return TargetObject.PINB;
				} else {
					return TargetObject.BOTH;
				}
			}

		}

		/**
		 * Left-hand tree of check types. Under each CheckType node hang result-class nodes, or
		 * net-personality violation-type nodes, or reference-CSV violation-type nodes that in turn
		 * hold result-class nodes. The maps make sure each key gets exactly one node, so results
		 * from several PinMapChecks merge into the same nodes.
		 */
		private class CheckTreeView extends TreeView<PinMapPortMapInfo.TypeInfo> {
			private static final int PANEL_WIDTH_INT = 202;
			private static final int PANEL_HEIGHT_INT = 200;
			private final TreeItem<PinMapPortMapInfo.TypeInfo> mRoot;
			/**
			 * One node per CheckType; the root's children follow the order in which each type is
			 * first met in the flattened check list.
			 */
			private EnumMap<CheckType, TreeItem<PinMapPortMapInfo.TypeInfo>> checkType2TreeItem = new EnumMap<>(CheckType.class);
			private EnumMap<NetPersonalityCheck.ViolationType, TreeItem<PinMapPortMapInfo.TypeInfo>> netViolationType2TreeItem = new EnumMap<>(NetPersonalityCheck.ViolationType.class);
			private EnumMap<ReferenceCsvCheck.ViolationType, TreeItem<PinMapPortMapInfo.TypeInfo>> refCsvViolationType2TreeItem = new EnumMap<>(ReferenceCsvCheck.ViolationType.class);
			/**
			 * Both result-class maps are keyed by class alone, so every result of a class gathers
			 * in one node, under whichever parent created it first.
			 */
			private HashMap<Class<? extends CheckResult>, TreeItem<PinMapPortMapInfo.TypeInfo>> validatedResultType2TreeItem = new HashMap<>();
			private HashMap<Class<? extends Violation>, TreeItem<PinMapPortMapInfo.TypeInfo>> violatedResultType2TreeItem = new HashMap<>();


			public CheckTreeView() {
				// create the root
				mRoot = new TreeItem<>(new PinMapPortMapInfo.RootInfo());
				mRoot.setExpanded(true);
				// settings for the tree view
				setRoot(mRoot);
				setShowRoot(false);
				setMaxWidth(PANEL_WIDTH_INT);
				setMinSize(PANEL_WIDTH_INT, PANEL_HEIGHT_INT);
			}

			public void init() {
				loadChecks();
				setCellFactory(getTypeInfoCellFactory());
				getSelectionModel().selectedItemProperty().addListener(new CheckTableListener());
			}

			/**
			 * Chooses each row's icon: check-type and reference-CSV type nodes get an exclamation
			 * mark when they hold violations and a check mark otherwise; validated-result nodes
			 * always get a check and violated-result nodes an exclamation. The label comes from
			 * getTypeStr().
			 */
			private Callback<TreeView<PinMapPortMapInfo.TypeInfo>, TreeCell<PinMapPortMapInfo.TypeInfo>> getTypeInfoCellFactory() {
				return (TreeView<PinMapPortMapInfo.TypeInfo> param) -> {
					return new TreeCell<PinMapPortMapInfo.TypeInfo>() {
						@Override
						protected void updateItem(PinMapPortMapInfo.TypeInfo info, boolean empty) {
							super.updateItem(info, empty);
							if (empty) {
								setText(null);
								setGraphic(null);
								return;
							}
							if (info instanceof PinMapPortMapInfo.CheckTypeInfo) {
								if (((PinMapPortMapInfo.CheckTypeInfo) info).hasViolation()) {
									setIcon(this, OrbitJFXImages.EXCLAMATION);
								} else {
									setIcon(this, OrbitJFXImages.CHECK);
								}
							} else if (info instanceof PinMapPortMapInfo.RefCsvViolationTypeInfo) {
								if (((PinMapPortMapInfo.RefCsvViolationTypeInfo) info).hasViolation()) {
									setIcon(this, OrbitJFXImages.EXCLAMATION);
								} else {
									setIcon(this, OrbitJFXImages.CHECK);
								}
							} else if (info instanceof PinMapPortMapInfo.ValidatedResultTypeInfo) {
								setIcon(this, OrbitJFXImages.CHECK);
							} else if (info instanceof PinMapPortMapInfo.ViolatedResultTypeInfo) {
								setIcon(this, OrbitJFXImages.EXCLAMATION);
							}
							if (info != null) {
								setText(info.getTypeStr());
							}
						}
					};
				};
			}

			/**
			 * A fresh ImageView is made for each call because a JavaFX node can have only one
			 * parent, so one view cannot be shared by several cells.
			 */
			private void setIcon(TreeCell<PinMapPortMapInfo.TypeInfo> treeItem, Image image) {
				ImageView imageView = new ImageView(image);
				treeItem.setGraphic(imageView);
			}

			/**
			 * Flattens the checks of every PinMapCheck in list order, finds or creates the node
			 * for each check's type and adds the check to that node's CheckTypeInfo. It then sends
			 * the results down one of three paths by check class. The raw (List) casts pass the
			 * result lists to methods typed for CheckResult or Violation lists.
			 */
			private void loadChecks() {
				List<Check> checks = new LinkedList<>();
				mPinMapChecks.forEach((pinMapCheck) -> {
					checks.addAll(pinMapCheck.getChecks());
				});
				for (Check check : checks) {
					TreeItem<PinMapPortMapInfo.TypeInfo> checkTreeItem = checkType2TreeItem.get(check.getType());
					if (checkTreeItem == null) {
						checkTreeItem = new TreeItem<>(new PinMapPortMapInfo.CheckTypeInfo(check.getType()));
						checkType2TreeItem.put(check.getType(), checkTreeItem);
						mRoot.getChildren().add(checkTreeItem);
					}
					TypeInfo info = checkTreeItem.getValue();
					CheckTypeInfo checkTypeInfo = null;
					if (info instanceof PinMapPortMapInfo.CheckTypeInfo) {
						checkTypeInfo = (PinMapPortMapInfo.CheckTypeInfo) info;
						checkTypeInfo.addCheck(check);
						if (check instanceof NetPersonalityCheck) {
							loadValidatedResultType(checkTreeItem, check.getType(), (List) check.getValidations());
							loadNetPersonalityViolationType(checkTreeItem, (List) check.getViolations());
						} else if (check instanceof ReferenceCsvCheck) {
							// load validation and violations under the violation type
							loadRefCsvViolationTypeInfo(checkTreeItem, check.getValidations(), check.getViolations());
						} else {
							loadValidatedResultType(checkTreeItem, check.getType(), (List) check.getValidations());
							loadViolatedResultType(checkTreeItem, check.getType(), (List) check.getViolations());
						}
					} else {
						// A type node holding anything but a CheckTypeInfo logs an error and stops
						// loading, so checks later in the list get no nodes.
						ALog.logError("PinMapCheckEngineUI: Not a CheckTypeInfo node exception.");
						return;
					}
				}
			}

			/**
			 * A null or empty list adds nothing. The node is looked up or created by the class of
			 * the first result, and the whole list is added to it, so the list is treated as
			 * holding one class. Example: two checks each yielding results of the same class feed
			 * one node.
			 */
			private void loadValidatedResultType(TreeItem<PinMapPortMapInfo.TypeInfo> treeItem, CheckType checkType, List<CheckResult> validations) {
				if (validations == null || validations.isEmpty()) {
					return;
				}
				TreeItem<PinMapPortMapInfo.TypeInfo> vResultTreeItem = validatedResultType2TreeItem.get(validations.get(0).getClass());
				if (vResultTreeItem == null) {
					vResultTreeItem = new TreeItem<PinMapPortMapInfo.TypeInfo>(new PinMapPortMapInfo.ValidatedResultTypeInfo(checkType, validations.get(0).getClass()));
					validatedResultType2TreeItem.put(validations.get(0).getClass(), vResultTreeItem);
					treeItem.getChildren().add(vResultTreeItem);
				}
				ValidatedResultTypeInfo vResultTypeInfo = (ValidatedResultTypeInfo) vResultTreeItem.getValue();
				vResultTypeInfo.addValidations(validations);
			}

			/**
			 * Mirror of loadValidatedResultType for violations, keyed by the first violation's
			 * class in violatedResultType2TreeItem.
			 */
			private void loadViolatedResultType(TreeItem<PinMapPortMapInfo.TypeInfo> treeItem, CheckType checkType, List<Violation> violations) {
				if (violations == null || violations.isEmpty()) {
					return;
				}
				TreeItem<PinMapPortMapInfo.TypeInfo> vResultTreeItem = violatedResultType2TreeItem.get(violations.get(0).getClass());
				if (vResultTreeItem == null) {
					vResultTreeItem = new TreeItem<PinMapPortMapInfo.TypeInfo>(new PinMapPortMapInfo.ViolatedResultTypeInfo(checkType, violations.get(0).getClass()));
					violatedResultType2TreeItem.put(violations.get(0).getClass(), vResultTreeItem);
					treeItem.getChildren().add(vResultTreeItem);
				}
				PinMapPortMapInfo.ViolatedResultTypeInfo vResultTypeInfo = (PinMapPortMapInfo.ViolatedResultTypeInfo) vResultTreeItem.getValue();
				vResultTypeInfo.addViolations(violations);
			}

			/**
			 * Groups the violations by NetPersonalityCheck violation type, keeping first-seen
			 * order through LinkedHashMap. Each type gets one node, labelled from the first
			 * violation's class, and a later check's violations of the same type are added to that
			 * node.
			 */
			private void loadNetPersonalityViolationType(TreeItem<PinMapPortMapInfo.TypeInfo> treeItem, List<Violation> allV) {
				if (allV == null || allV.isEmpty()) {
					return;
				}
				// group violations by type
				Map<NetPersonalityCheck.ViolationType, List<NetPersonalityViolation>> vMap = allV.stream().map((v) -> {
					return (NetPersonalityViolation) v;
				}).collect(Collectors.groupingBy(NetPersonalityViolation::getViolationType, LinkedHashMap::new, Collectors.toList()));
				// load them
				vMap.forEach((vType, violations) -> {
					TreeItem<PinMapPortMapInfo.TypeInfo> vTypeTreeItem = netViolationType2TreeItem.get(vType);
					if (vTypeTreeItem == null) {
						vTypeTreeItem = new TreeItem<PinMapPortMapInfo.TypeInfo>(new PinMapPortMapInfo.NetPersonalityViolationTypeInfo(violations.get(0).getClass()));
						netViolationType2TreeItem.put(vType, vTypeTreeItem);
						treeItem.getChildren().add(vTypeTreeItem);
					}
					PinMapPortMapInfo.NetPersonalityViolationTypeInfo npTypeInfo = (PinMapPortMapInfo.NetPersonalityViolationTypeInfo) vTypeTreeItem.getValue();
					npTypeInfo.addNetPersonalityViolations(violations);
				});
			}

			/**
			 * Streams both lists directly, so both must be non-null. Validations and violations
			 * are each grouped by their CsvResult violation type. A type node is created the first
			 * time either list mentions that type. Under it go result-class nodes tagged
			 * REFERENCE_COMPARE, and the same lists are added to the type node for its icon.
			 */
			private void loadRefCsvViolationTypeInfo(TreeItem<PinMapPortMapInfo.TypeInfo> treeItem, List<CheckResult> allValidations, List<Violation> allViolations) {
				// add validations
				Map<ReferenceCsvCheck.ViolationType, List<CsvResult>> vMap = allValidations.stream().map((v) -> {
					return (CsvResult) v;
				}).collect(Collectors.groupingBy(CsvResult::getViolationType, LinkedHashMap::new, Collectors.toList()));
				vMap.forEach((vType, validations) -> {
					TreeItem<PinMapPortMapInfo.TypeInfo> vTypeTreeItem = refCsvViolationType2TreeItem.get(vType);
					if (vTypeTreeItem == null) {
						vTypeTreeItem = new TreeItem<PinMapPortMapInfo.TypeInfo>(new PinMapPortMapInfo.RefCsvViolationTypeInfo(vType));
						refCsvViolationType2TreeItem.put(vType, vTypeTreeItem);
						treeItem.getChildren().add(vTypeTreeItem);
					}
					// Inside forEach, return only skips to the next group; it does not end the
					// whole method.
					if (validations == null || validations.isEmpty()) {
						return;
					}
					PinMapPortMapInfo.RefCsvViolationTypeInfo refCsvViolationTypeInfo = (PinMapPortMapInfo.RefCsvViolationTypeInfo) vTypeTreeItem.getValue();
					refCsvViolationTypeInfo.addValidations(validations);
					loadValidatedResultType(vTypeTreeItem, CheckType.REFERENCE_COMPARE, validations.stream().map((v) -> {
						return (CheckResult) v;
					}).collect(Collectors.toList()));
				});
				// add violations
				vMap = allViolations.stream().map((v) -> {
					return (CsvResult) v;
				}).collect(Collectors.groupingBy(CsvResult::getViolationType, LinkedHashMap::new, Collectors.toList()));
				vMap.forEach((vType, violations) -> {
					TreeItem<PinMapPortMapInfo.TypeInfo> vTypeTreeItem = refCsvViolationType2TreeItem.get(vType);
					if (vTypeTreeItem == null) {
						vTypeTreeItem = new TreeItem<PinMapPortMapInfo.TypeInfo>(new PinMapPortMapInfo.RefCsvViolationTypeInfo(vType));
						refCsvViolationType2TreeItem.put(vType, vTypeTreeItem);
						treeItem.getChildren().add(vTypeTreeItem);
					}
					if (violations == null || violations.isEmpty()) {
						return;
					}
					PinMapPortMapInfo.RefCsvViolationTypeInfo refCsvViolationTypeInfo = (PinMapPortMapInfo.RefCsvViolationTypeInfo) vTypeTreeItem.getValue();
					refCsvViolationTypeInfo.addViolations(violations);
					loadViolatedResultType(vTypeTreeItem, CheckType.REFERENCE_COMPARE, violations.stream().map((v) -> {
						return (Violation) v;
					}).collect(Collectors.toList()));
				});
			}

			/**
			 * Rebuilds the table whenever the tree selection changes. Only result-class nodes load
			 * rows; for any other node the table stays empty after clear(). The toolbar is
			 * refreshed afterwards so the Auto-fix button matches the new node.
			 */
			private class CheckTableListener implements ChangeListener<TreeItem<PinMapPortMapInfo.TypeInfo>> {
				@Override
				public void changed(ObservableValue<? extends TreeItem<PinMapPortMapInfo.TypeInfo>> obs, TreeItem<PinMapPortMapInfo.TypeInfo> oldSelection, TreeItem<PinMapPortMapInfo.TypeInfo> newSelection) {
					// obs.getValue() is the newly selected item, the same one passed as
					// newSelection.
					TypeInfo info = obs.getValue().getValue();
					// update the violation table
					mViolationTreeTableView.clear();
					if (info instanceof PinMapPortMapInfo.ValidatedResultTypeInfo) {
						PinMapPortMapInfo.ValidatedResultTypeInfo validatedResultTypeInfo = ((PinMapPortMapInfo.ValidatedResultTypeInfo) info);
						// The check-type call must come before the class call, because it resets
						// the reference-net columns that the class call may show.
						mViolationTreeTableView.setVisibleColumn(validatedResultTypeInfo.getCheckType());
						mViolationTreeTableView.setVisibleColumn(validatedResultTypeInfo.getValidatedResultClass());
						mViolationTreeTableView.loadValidations(validatedResultTypeInfo.getValidatedResults());
					} else if (info instanceof PinMapPortMapInfo.ViolatedResultTypeInfo) {
						PinMapPortMapInfo.ViolatedResultTypeInfo violatedResultTypeInfo = ((PinMapPortMapInfo.ViolatedResultTypeInfo) info);
						mViolationTreeTableView.setVisibleColumn(violatedResultTypeInfo.getCheckType());
						mViolationTreeTableView.setVisibleColumn(violatedResultTypeInfo.getViolatedResultClass());
						mViolationTreeTableView.loadViolations(violatedResultTypeInfo.getViolatedResults());
					}
					// toolbar update
					mToolbar.refreshBtnDisable();
				}
			}

		}

		/**
		 * Auto-fix runs only while a CheckType node is selected in the tree. It works on the cells
		 * selected in the table, and each cell's column picks which side is changed.
		 */
		private EventHandler<ActionEvent> mAutoFixEventHandler = new EventHandler<>() {

			@Override
			public void handle(ActionEvent event) {
				TreeItem<PinMapPortMapInfo.TypeInfo> selectedCheckItem = mCheckTreeView.getSelectionModel().getSelectedItem();
				if (selectedCheckItem == null) {
					return;
				}
				TypeInfo typeInfo = selectedCheckItem.getValue();
				if (typeInfo instanceof PinMapPortMapInfo.CheckTypeInfo) {
					autoFix((CheckTypeInfo) typeInfo);
				}
			}

			// Only these four types have a fix, matching the types refreshBtnDisable enables; any
			// other type logs a warning and changes nothing.
			private void autoFix(CheckTypeInfo checkInfo) {
				CheckType checkType = checkInfo.getCheckType();
				switch (checkType) {
					case PIN_OFFSET:
						autoFixPinOffset();
						break;
					case PORT_CONTACT:
						autoFixPortContact();
						break;
					case PIN_UNMAPPED:
						autoFixPinUnmapped();
						break;
					case NET_MAPPING:
						autoFixNetMap();
						break;
					default:
						ALog.logWarn(new UnsupportedOperationException(), "Auto-fix is not available for %s.",
								checkType.getName());
						break;
				}
			}

			// Keeps only the selected cells whose row is a port-contact violation, then on the
			// Swing thread applies the fixes, redraws the views of the design and finally
			// refreshes the table on the JavaFX thread.
			private void autoFixPortContact() {
				List<TreeTablePosition<PinMapPortMapInfo.Info, ?>> selectedCells = mViolationTreeTableView
						.getSelectionModel().getSelectedCells().stream().filter((cell) -> {
							TreeItem<PinMapPortMapInfo.Info> treeItem = cell.getTreeItem();
							return treeItem.getValue() instanceof PinMapPortMapInfo.PortContactViolationInfo;
						}).collect(Collectors.toList());
				if (selectedCells.isEmpty()) {
					return;
				}
				SwingUtilities.invokeLater(() -> {
					cpAutoFixPortContact(selectedCells);
					OrbitIO.refreshViewsOf(PinMapCheckEngineUI.this.getDb());
					refreshTableLater(selectedCells.stream().map(TreeTablePosition::getTreeItem).collect(Collectors.toList()));
				});
			}

			// Every selected cell is fixed inside one DbHistory transaction named after the
			// action, and try-with-resources closes it after the last cell.
			private void cpAutoFixPortContact(List<TreeTablePosition<Info, ?>> selectedCells) {
				String actionName = "Auto-fix port contact";
				try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(PinMapCheckEngineUI.this.getDb(), actionName)) {
					selectedCells.forEach(this::cpAutoFixPortContact);
				}
			}

			// Skips rows already fixed and cells outside both groups. The script variables are
			// unset before being set, so values left by an earlier run cannot carry over. If the
			// clicked side is the side the violating port is on, that port is deleted; otherwise a
			// contact port with the same number is added on the clicked side. Example: a port on A
			// with A clicked deletes it, and with B clicked adds a matching port on B.
			private void cpAutoFixPortContact(TreeTablePosition<Info, ?> cellPos) {
				TreeItem<PinMapPortMapInfo.Info> treeItem = cellPos.getTreeItem();
				PinMapPortMapInfo.PortContactViolationInfo info = (PortContactViolationInfo) treeItem.getValue();
				if (info.isFixed()) {
					return;
				}
				PinMapCheckEngineUI.TargetObject targetObj = mViolationTreeTableView.getTargetObject(cellPos);
				if (targetObj == TargetObject.BOTH) {
					return;
				}
				final boolean fixPortA = (targetObj == TargetObject.PINA);
				Cp.exec("unset(\"_contactLayer\");");
				// Passes the contact layer to the script by its key string, since script text can
				// name database objects only through such lookups.
				Cp.exec("_contactLayer = curDb().getByKeyStr(ContactLayer.class, \"%s\")", info.getContactLayer().getKeyStr());
				Cp.exec("unset(\"_autoFix\");");
				Cp.exec("_autoFix = new com.velvevik.orbit.inter_substrate_checks.auto_fix.PortContactAutoFix(curDb(), _contactLayer, %b, \"%s\", \"%s\")",
						fixPortA, info.getPortPath(), info.getPort().getPinTemplate().getName());
				if (fixPortA == info.isPortA()) {
					Cp.exec("_autoFix.deletePort(%d)", info.getPort().getPortNum());
				} else {
					Cp.exec("_autoFix.addContactPort(%d)", info.getPort().getPortNum());
				}
				// Both variables are cleared again once the fix is done, so nothing from this cell
				// is left in the script context.
				Cp.exec("unset(\"_autoFix\");");
				Cp.exec("unset(\"_contactLayer\");");
			}

			private void autoFixPinUnmapped() {
				List<TreeTablePosition<PinMapPortMapInfo.Info, ?>> selectedCells = mViolationTreeTableView
						.getSelectionModel().getSelectedCells().stream().filter((cell) -> {
							TreeItem<PinMapPortMapInfo.Info> treeItem = cell.getTreeItem();
							return treeItem.getValue() instanceof PinMapPortMapInfo.PinUnmappedViolationInfo;
						}).collect(Collectors.toList());
				if (selectedCells.isEmpty()) {
					return;
				}
				SwingUtilities.invokeLater(() -> {
					cpAutoFixPinUnmapped(selectedCells);
					OrbitIO.refreshViewsOf(PinMapCheckEngineUI.this.getDb());
					refreshTableLater(selectedCells.stream().map(TreeTablePosition::getTreeItem).collect(Collectors.toList()));
				});
			}

			private void cpAutoFixPinUnmapped(List<TreeTablePosition<Info, ?>> selectedCells) {
				String actionName = "Auto-fix pin unmapped";
				try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(PinMapCheckEngineUI.this.getDb(), actionName)) {
					selectedCells.forEach(this::cpAutoFixPinUnmapped);
				}
			}

			// Same as the port-contact fix, but for every port of the unmapped pin. Example: a pin
			// with ports 1 and 2 causes two deletePort or addContactPort calls, chosen by
			// comparing the clicked side with isPinA().
			private void cpAutoFixPinUnmapped(TreeTablePosition<Info, ?> cellPos) {
				TreeItem<PinMapPortMapInfo.Info> treeItem = cellPos.getTreeItem();
				PinMapPortMapInfo.PinUnmappedViolationInfo info = (PinUnmappedViolationInfo) treeItem.getValue();
				if (info.isFixed()) {
					return;
				}
				PinMapCheckEngineUI.TargetObject targetObj = mViolationTreeTableView.getTargetObject(cellPos);
				if (targetObj == TargetObject.BOTH) {
					return;
				}
				final boolean fixPortA = (targetObj == TargetObject.PINA);
				Cp.exec("unset(\"_contactLayer\");");
				Cp.exec("_contactLayer = curDb().getByKeyStr(ContactLayer.class, \"%s\")", info.getContactLayer().getKeyStr());
				Cp.exec("unset(\"_autoFix\");");
				DevicePath pinPath = info.getPinPath();
				PinTemplate pin = info.getPin();
				Cp.exec("_autoFix = new com.velvevik.orbit.inter_substrate_checks.auto_fix.PortContactAutoFix(curDb(), _contactLayer, %b, \"%s\", \"%s\")",
						fixPortA, pinPath, pin.getName());
				for (PortTemplate port : pin.getPortTemplates()) {
					if (fixPortA == info.isPinA()) {
						Cp.exec("_autoFix.deletePort(%d)", port.getPortNum());
					} else {
						Cp.exec("_autoFix.addContactPort(%d)", port.getPortNum());
					}
				}
				Cp.exec("unset(\"_autoFix\");");
				Cp.exec("unset(\"_contactLayer\");");
			}

			private void autoFixPinOffset() {
				List<TreeTablePosition<PinMapPortMapInfo.Info, ?>> selectedCells = mViolationTreeTableView
						.getSelectionModel().getSelectedCells().stream().filter((cell) -> {
							TreeItem<PinMapPortMapInfo.Info> treeItem = cell.getTreeItem();
							return treeItem.getValue() instanceof PinMapPortMapInfo.PinOffsetViolationInfo;
						}).collect(Collectors.toList());
				if (selectedCells.isEmpty()) {
					return;
				}
				SwingUtilities.invokeLater(() -> {
					cpAutoFixPinOffset(selectedCells);
					OrbitIO.refreshViewsOf(mDb);
					refreshTableLater(selectedCells.stream().map(TreeTablePosition::getTreeItem).collect(Collectors.toList()));
				});
			}

			private void cpAutoFixPinOffset(List<TreeTablePosition<Info, ?>> selectedCells) {
				String actionName = "Auto-fix pin offset";
				try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(PinMapCheckEngineUI.this.getDb(), actionName)) {
					selectedCells.forEach(this::cpAutoFixPinOffset);
				}
			}

			// The clicked side is the target that is moved, and the other side is the reference it
			// is aligned to. Example: clicking a B cell adjusts port B against port A. The
			// PinOffsetAutoFix is built for the root of the target's device path, and fixHierPort
			// gets the path, pin name and port number of both ports.
			private void cpAutoFixPinOffset(TreeTablePosition<Info, ?> cellPos) {
				TreeItem<PinMapPortMapInfo.Info> treeItem = cellPos.getTreeItem();
				PinMapPortMapInfo.PinOffsetViolationInfo info = (PinOffsetViolationInfo) treeItem.getValue();
				if (info.isFixed()) {
					return;
				}
				PinMapCheckEngineUI.TargetObject targetObj = mViolationTreeTableView.getTargetObject(cellPos);
				if (targetObj == TargetObject.BOTH) {
					return;
				}
				final boolean isSelectA = (targetObj == TargetObject.PINA);
				DevicePath targetPortPath = isSelectA ? info.getPortPathAFromOwner() : info.getPortPathBFromOwner();
				DevicePath refPortPath = isSelectA ? info.getPortPathBFromOwner() : info.getPortPathAFromOwner();
				PortTemplate targetPort = isSelectA ? info.getPortA() : info.getPortB();
				PortTemplate refPort = isSelectA ? info.getPortB() : info.getPortA();
				Cp.exec("unset(\"_autoFix\");");
				Cp.exec("_autoFix = new com.velvevik.orbit.inter_substrate_checks.auto_fix.PinOffsetAutoFix(curDb(), \"%s\");", targetPortPath.getRoot().getKeyStr());
				Cp.exec("_autoFix.fixHierPort(\"%s\", \"%s\", %d, \"%s\", \"%s\", %d)",
						targetPortPath, targetPort.getPinTemplate().getName(), targetPort.getPortNum(),
						refPortPath, refPort.getPinTemplate().getName(), refPort.getPortNum());
				Cp.exec("unset(\"_autoFix\");");
			}

			// Works on selected rows rather than cells, because a net-mapping fix has no A or B
			// side. Unlike the other fixes, it does not redraw the design views before refreshing
			// the table.
			private void autoFixNetMap() {
				List<TreeItem<PinMapPortMapInfo.Info>> selectedTreeItems = mViolationTreeTableView
						.getSelectionModel().getSelectedItems().stream().filter((treeItem) -> {
							return treeItem.getValue() instanceof PinMapPortMapInfo.NetMapViolationInfo;
						}).collect(Collectors.toList());
				if (selectedTreeItems.isEmpty()) {
					return;
				}
				SwingUtilities.invokeLater(() -> {
					cpAutoFixNetMap(selectedTreeItems);
					refreshTableLater(selectedTreeItems);
				});
			}

			private void cpAutoFixNetMap(List<TreeItem<Info>> selectedTreeItems) {
				String actionName = "Auto-fix net mapping";
				try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(PinMapCheckEngineUI.this.getDb(), actionName)) {
					selectedTreeItems.forEach(this::cpAutoFixNetMap);
				}
			}

			// Rows already fixed are skipped; for the rest, the script calls createNetMapping() on
			// the row's pin map, which it names through CpHelper.
			private void cpAutoFixNetMap(TreeItem<Info> treeItem) {
				PinMapPortMapInfo.NetMapViolationInfo violationInfo = (NetMapViolationInfo) treeItem.getValue();
				if (!violationInfo.isFixed()) {
					// fix
					Cp.exec("%s.createNetMapping()", CpHelper.getObjCmdStr(violationInfo.getPinMap()));
				}
			}

			// The fixes run on the Swing thread, so the table update is sent back to the JavaFX
			// thread, where the controls must be changed.
			private void refreshTableLater(List<TreeItem<Info>> selectedTreeItems) {
				Platform.runLater(() -> {
					refreshTable(selectedTreeItems);
				});
			}

			// Reads the CheckTypeInfo still selected in the tree. Each row that now reports
			// isFixed() has its violation removed from every check of that type and is taken out
			// of the table; unfixed rows stay. Clearing the selection and refreshing the tree then
			// updates the icons from hasViolation().
			private void refreshTable(List<TreeItem<Info>> selectedTreeItems) {
				CheckTypeInfo checkInfo = (CheckTypeInfo) mCheckTreeView.getSelectionModel().getSelectedItem().getValue();
				selectedTreeItems.forEach((treeItem) -> {
					ViolationInfo violationInfo = (ViolationInfo) treeItem.getValue();
					if (!violationInfo.isFixed()) {
						return;
					}
					Violation violation = violationInfo.getViolation();
					// remove the fixed violations
					if (violation != null) {
						checkInfo.getChecks().forEach((check) -> {
							check.removeViolation(violation);
						});
					}
					mViolationTreeTableView.removeItem(treeItem);
				});
				mViolationTreeTableView.getSelectionModel().clearSelection();
				mViolationTreeTableView.requestFocus();
				mCheckTreeView.refresh();
			}

		};

		/**
		 * Asks for a directory, and a cancelled chooser returns null and exports nothing.
		 * Otherwise the checks of every PinMapCheck, not only the selected node, are copied into a
		 * list, and a PinMapCheckResultCsv writes them into that directory on the Swing thread.
		 */
		private EventHandler<ActionEvent> mExportCsvEventHandler = (event) -> {
			String title = "Select directory to export CSV";
			AJFXDirectoryChooser dirChooser = new AJFXDirectoryChooser(title);
			File dir = dirChooser.showDialog(PinMapCheckEngineUI.this);
			if (dir != null) {
				String dirPath = dir.getPath();
				List<Check> checks = new LinkedList<>();
				mPinMapChecks.forEach((pinMapCheck) -> {
					checks.addAll(pinMapCheck.getChecks());
				});
				SwingUtilities.invokeLater(() -> {
					PinMapCheckResultCsv printer = new PinMapCheckResultCsv(checks);
					printer.exportCsv(dirPath);
				});
			}
		};

	}

}
