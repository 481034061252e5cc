/*
 * Provides a dialog for editing the connectivity of one device template: it lists the template's
 * terms, nets, non-via pins, bump children, pad children and other children in side-by-side boxes,
 * and connects items when one is dragged onto another. A device path box at the top chooses the
 * target. When the path changes, every box reloads and boxes with nothing to show fold into a
 * column of expand buttons on the left. All boxes share one set of traced nets, set by a
 * double-click, which drives highlighting, match counts and scrolling. Edits run on the Swing
 * thread as Cp command strings built by the static helpers at the end, and each FX box then
 * reloads or refreshes through Platform.runLater.
 */
package com.velvevik.orbit.ui.netlist_editor;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.acl.jfxui.AJFXButton;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXMenuButton;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.AListView;
import com.velvevik.acl.jfxui.CloseHBox;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.acl.jfxui.SlowOperationAlert;
import com.velvevik.orbit.DeviceFilters;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.NetGraphPanel;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.bump.BumpContentsChooserDlg;
import com.velvevik.orbit.bump.BumpSelectedInfo;
import com.velvevik.orbit.jfxui.DevicePathTextBox;
import com.velvevik.orbit.jfxui.ItemSelectMenuItem;
import com.velvevik.orbit.jfxui.OrbitJFXImages;
import com.velvevik.orbit.term.ui.TermCreateUI;
import com.velvevik.orbit.term.ui.TermRenameUI;
import com.velvevik.orbit.ui.DbObjectDetailsUI;
import com.velvevik.orbit.ui.NetUI;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.bulk.BulkMapNetTermUI;
import com.velvevik.orbit.ui.bulk.BulkMapTermTermUI;
import com.velvevik.orbit.ui.bulk.BulkRenameNetUI;
import com.velvevik.orbit.ui.bulk.BulkRenameTermUI;
import com.velvevik.orbit.ui.bulk.Bump2TermBulkCreateUI;
import com.velvevik.orbit.ui.bulk.ChildTerm2ParentNetBulkCreateUI;
import com.velvevik.orbit.ui.bulk.ChildTerm2ParentTermBulkCreateUI;
import com.velvevik.orbit.ui.bulk.Net2TermBulkCreateUI;
import com.velvevik.orbit.ui.bulk.ParentNet2ChildTermBulkCreateUI;
import com.velvevik.orbit.ui.bulk.ParentTerm2ChildTermBulkCreateUI;
import com.velvevik.orbit.ui.bulk.Term2NetBulkCreateUI;
import com.velvevik.orbit.ui.bulk.UserBulkRenameNetUI;
import com.velvevik.orbit.ui.bulk.UserBulkRenameTermUI;
import com.velvevik.orbit.ui.bulk.UserBump2TermBulkCreateUI;
import com.velvevik.orbit.ui.bulk.UserNet2TermBulkCreateUI;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Callback;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Dialog shell of the editor. It keeps only the initial device path and hands its scene to a
 * NetListManagementPanel, which reads the current target from its own path box from then on.
 */
public class NetListEditorUI extends AJFXDesignDialog {

	private static final String TITLE = "Netlist Editor";

	/*******************************************************************************************************************
	 * Data members
	 ******************************************************************************************************************/
	private DevicePath mInitDevPath;

	/**
	 * Builds a Swing action that opens a new editor on the given path each time it fires.
	 * isEnabled also requires a current Db from OrbitIO, so the action reports disabled whenever
	 * no database is open, even when its own enabled flag is set.
	 */
	public static Action getAction(DevicePath devPath) {
		return new AbstractAction("Netlist...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				createDialog(OrbitIO.getMainWindow(), devPath);
			}

			@Override
			public boolean isEnabled() {
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}
		};
	}

	/**
	 * Opens the editor on the design path of the given Db. A null Db returns null without opening
	 * anything.
	 */
	public static NetListEditorUI createDialog(Window owner, Db db) {
		if (db == null)
			return null;
		DevicePath designPath = Design.getDesignPath(db);
		return createDialog(owner, designPath);
	}

	/**
	 * Parses initDevPathStr against db and delegates to the DevicePath overload, which rejects the
	 * parsed path if it is null, invalid or not absolute.
	 */
	public static NetListEditorUI createDialog(Window owner, Db db, String initDevPathStr) {
		if (db == null)
			return null;
		DevicePath initDevPath = DevicePath.fromString(db, initDevPathStr);
		return createDialog(owner, initDevPath);
	}

	/**
	 * Only a valid, absolute path bound to a Db is accepted. For anything else the assert fails
	 * when assertions are enabled; with them disabled the method returns null, so callers must
	 * handle null. On success the dialog is made visible before it is returned.
	 */
	public static NetListEditorUI createDialog(Window owner, DevicePath initDevPath) {
		if (initDevPath == null || initDevPath.getDb() == null || !initDevPath.isValid() || !initDevPath.getIsAbsolute()) {
			assert false;
			return null;
		}
		NetListEditorUI dlg = new NetListEditorUI(owner, initDevPath);
		dlg.setVisible(true);
		return dlg;
	}

	/**
	 * The Db comes from the path itself. mInitDevPath is assigned before init() so that it is
	 * already set when initSceneGraph, which reads it, builds the path box.
	 */
	protected NetListEditorUI(Window owner, DevicePath initDevPath) {
		super(initDevPath.getDb(), owner, TITLE);
		mInitDevPath = initDevPath;
		init();
	}

	/**************************************************************************************************************
	 * Overridden Methods
	 **************************************************************************************************************/
	protected AJFXPanel createJfxPanel() {
		// Each call returns a new panel. All editor state, including traced nets, drag state and
		// item boxes, lives in that panel and not in the dialog.
		return new NetListManagementPanel();
	}

	/******************************************************************************************************
	 * Create & Show UI
	 *****************************************************************************************************/
	private class NetListManagementPanel extends AJFXPanel {

		// Const
		private static final int PANEL_WIDTH = 600;
		/**
		 * The panel that hosts the whole editor: the path box on top, the collapsed-box column on
		 * the left, the split pane of item boxes in the centre and the close bar at the bottom.
		 * The constants give its preferred size of 600 by 530 pixels.
		 */
		private static final int PANEL_HEIGHT = 530;

		// data
		private DevicePathTextBox mDevicePathTextBox;
		/**
		 * Both fields are assigned in initSceneGraph and are used by almost every nested class.
		 * The collapsed column is created before the split pane because each box built in the
		 * split pane asks the column for its expand button.
		 */
		private TargetDevTPanel mTargetDevTPane;
		private CollapsedTargetBox mCollapsedTargetBox;

		public NetListManagementPanel() {
			setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
		}

		/**
		 * Builds the layout in a fixed order. The path box comes first, because every later part
		 * reads the target from it. CollapsedTargetBox must exist before TargetDevTPanel, because
		 * each ItemsBox built in the panel's constructor calls getExpandBtn, which reads
		 * mCollapsedTargetBox. The anonymous path box refers to the other two fields only inside
		 * refreshAssociateNodes, so it can be created while they are still null.
		 */
		@Override
		protected Parent initSceneGraph() {
			BorderPane mainPane = new BorderPane();
			////////////////////////////// DevicePathTextBox //////////////////////////////////
			mDevicePathTextBox = new DevicePathTextBox(NetListEditorUI.this, mInitDevPath) {
				// Runs when the target path changes. The trace is cleared first, since it belongs
				// to the old template. Open boxes then reload, boxes whose expand button would now
				// be hidden move to the left column, the collapsed boxes reload, and the column is
				// re-sorted and its visibility reset.
				@Override
				protected void refreshAssociateNodes() {
					mTargetDevTPane.clearTracedNet();
					mTargetDevTPane.reloadItems();
					mTargetDevTPane.closeInvisibleBox();
					mCollapsedTargetBox.reloadItems();
					mCollapsedTargetBox.refreshBtns();
				}
			};
			mainPane.setTop(mDevicePathTextBox);
			////////////////////////////// CollapsedTargetBox //////////////////////////////////
			mCollapsedTargetBox	= new CollapsedTargetBox();
			mainPane.setLeft(mCollapsedTargetBox);
			////////////////////////////// TargetDevTPanel //////////////////////////////////
			mTargetDevTPane = new TargetDevTPanel();
			mainPane.setCenter(mTargetDevTPane);
			////////////////////////////// ClosePanel //////////////////////////////////
			HBox closeBox = new CloseHBox(NetListEditorUI.this);
			// A 5-pixel top gap separates the close buttons from the item boxes above.
			closeBox.setPadding(new Insets(5, 0, 0, 0));
			mainPane.setBottom(closeBox);
			return mainPane;
		}

		/**
		 * Returns the path currently in the path box. The two getters below derive the template
		 * and the device from it, so each call reflects the latest path, not the initial one.
		 */
		private DevicePath getTargetDevPath() {
			return  mDevicePathTextBox.getDevicePath();
		}

		private DeviceTemplate getTargetDevT() {
			return getTargetDevPath().getDeviceTemplate();
		}

		private Device getTargetDev() {
			return getTargetDevPath().getDevice();
		}

		/******************************************************************************************************
		 * CollapsedTargetBox
		 *****************************************************************************************************/
		private class CollapsedTargetBox extends VBox {

			/**
			 * Left-hand column of buttons for boxes that are not shown. Only the Pins, Bumps and
			 * Pads buttons start here, to match the Terms, Nets and Children boxes that
			 * TargetDevTPanel shows at first. The button fields are declared below the
			 * constructor, but Java runs field initializers before the constructor body, so they
			 * already exist here. refreshBtns works at this point because mDevicePathTextBox is
			 * already set.
			 */
			public CollapsedTargetBox() {
				super(0.0);
				setPadding(new Insets(0, 10, 0, 0));
				// init btn
				add(mPinsBoxExpandBtn);
				add(mBumpsBoxExpandBtn);
				add(mPadsBoxExpandBtn);
				// set visible
				refreshBtns();
			}

			/**
			 * Updates each button's visibility, then sorts a copy of the children with
			 * mExpandBtnComparator and writes it back with setAll. The visibility must be set
			 * first, because the comparator orders by isBtnVisible.
			 */
			public void refreshBtns() {
				setBtnVisible();
				ObservableList<Node> btns = FXCollections.observableArrayList(getChildren());
				Collections.sort(btns, mExpandBtnComparator);
				getChildren().setAll(btns);
			}

			public void setBtnVisible() {
				// Each child is expected to be a TargetBoxExpandBtn, which the assert checks when
				// assertions are on. The loop runs over a copy of the children list.
				for (Node node: AUtil.arrayList(getChildren())) {
					assert (node instanceof TargetBoxExpandBtn);
					setVisible((TargetBoxExpandBtn) node);
				}
			}

			public void reloadItems() {
				// Reloads the boxes behind the collapsed buttons so they are current when expanded
				// again. If a box was never opened, its lazy getter creates it during this call.
				for (Node node : getChildren()) {
					assert (node instanceof TargetBoxExpandBtn);
					((TargetBoxExpandBtn) node).reloadItems();
				}
			}

			private void setVisible(TargetBoxExpandBtn btn) {
				btn.setVisible(btn.isBtnVisible());
			}

			/**
			 * Does not re-sort. Callers follow with refreshBtns, either directly or later in
			 * refreshAssociateNodes.
			 */
			private void add(TargetBoxExpandBtn btn) {
				getChildren().add(btn);
			}

			/**
			 * Each box fetches its own expand button through these getters to build its
			 * BoxCollapseBtn.
			 */
			public TargetBoxExpandBtn getTermsBoxExpandBtn() {
				return mTermsBoxExpandBtn;
			}

			public TargetBoxExpandBtn getNetsBoxExpandBtn() {
				return mNetsBoxExpandBtn;
			}

			public TargetBoxExpandBtn getPinsBoxExpandBtn() {
				return mPinsBoxExpandBtn;
			}

			public TargetBoxExpandBtn getBumpsBoxExpandBtn() {
				return mBumpsBoxExpandBtn;
			}

			public TargetBoxExpandBtn getPadsBoxExpandBtn() {
				return mPadsBoxExpandBtn;
			}

			public TargetBoxExpandBtn getChildrenBoxExpandBtn() {
				return mChildrenBoxExpandBtn;
			}

			/**
			 * The Terms, Nets and Children buttons keep the default isBtnVisible of true, so
			 * closeInvisibleBox never closes those boxes.
			 */
			private final TargetBoxExpandBtn mTermsBoxExpandBtn = new TargetBoxExpandBtn(DBEResources.ICON_TERMS, "Terms") {
				@Override
				public Pane getPane() {
					return mTargetDevTPane.getTermsBox();
				}

				@Override
				protected void reloadItems() {
					mTargetDevTPane.getTermsBox().reloadItems();
				}
			};

			private final TargetBoxExpandBtn mNetsBoxExpandBtn = new TargetBoxExpandBtn(DBEResources.ICON_NETS, "Nets") {
				@Override
				public Pane getPane() {
					return mTargetDevTPane.getNetsBox();
				}

				@Override
				protected void reloadItems() {
					mTargetDevTPane.getNetsBox().reloadItems();
				}
			};

			private final TargetBoxExpandBtn mPinsBoxExpandBtn = new TargetBoxExpandBtn(DBEResources.ICON_PINS, "Pins") {
				@Override
				public Pane getPane() {
					return mTargetDevTPane.getPinsBox();
				}

				// Visible only when the target template has at least one pin that is not a via,
				// which matches what PinsBox lists. A template whose pins are all vias hides the
				// button.
				@Override
				protected boolean isBtnVisible() {
					for (PinTemplate p : getTargetDevT().getPins()) {
						if (!p.isVia()) {
							return true;
						}
					}
					return false;
				}

				@Override
				protected void reloadItems() {
					mTargetDevTPane.getPinsBox().reloadItems();
				}
			};

			private final TargetBoxExpandBtn mBumpsBoxExpandBtn = new TargetBoxExpandBtn(DBEResources.ICON_BUMP, "Bumps") {
				@Override
				public Pane getPane() {
					return mTargetDevTPane.getBumpsBox();
				}

				// Visible when any child of the target template has type BUMP. The Pads button
				// below does the same for type PAD.
				@Override
				protected boolean isBtnVisible() {
					return getTargetDevT().getChildren().stream()
							    .anyMatch(dev -> dev.getType() == DeviceTemplate.Type.BUMP);
				}

				@Override
				protected void reloadItems() {
					mTargetDevTPane.getBumpsBox().reloadItems();
				}
			};

			private final TargetBoxExpandBtn mPadsBoxExpandBtn = new TargetBoxExpandBtn(DBEResources.ICON_PAD, "Pads") {
				@Override
				public Pane getPane() {
					return mTargetDevTPane.getPadsBox();
				}

				@Override
				protected boolean isBtnVisible() {
					return getTargetDevT().getChildren().stream()
							.anyMatch(dev -> dev.getType() == DeviceTemplate.Type.PAD);
				}

				@Override
				protected void reloadItems() {
					mTargetDevTPane.getPadsBox().reloadItems();
				}
			};

			/**
			 * The Children box starts open, so this button first enters the column when that box
			 * is minimized.
			 */
			private final TargetBoxExpandBtn mChildrenBoxExpandBtn = new TargetBoxExpandBtn(DBEResources.ICON_TEMPLATE, "Children") {
				@Override
				public Pane getPane() {
					return mTargetDevTPane.getChildrenBox();
				}

				@Override
				protected void reloadItems() {
					mTargetDevTPane.getChildrenBox().reloadItems();
				}
			};

			/**
			 * Fixed display order of the visible buttons. A button's index in this list is its
			 * sort key in mExpandBtnComparator.
			 */
			private final List<TargetBoxExpandBtn> mExpendBtnOrder = AUtil.arrayList(
					mTermsBoxExpandBtn,
					mNetsBoxExpandBtn,
					mPinsBoxExpandBtn,
					mBumpsBoxExpandBtn,
					mPadsBoxExpandBtn,
					mChildrenBoxExpandBtn
			);

			/**
			 * Visible buttons sort before hidden ones, two hidden buttons compare equal, and two
			 * visible buttons follow mExpendBtnOrder. Example: with Pins hidden and Bumps and Pads
			 * visible, the column reads Bumps, Pads, Pins. Collections.sort is stable, so hidden
			 * buttons keep their previous relative order.
			 */
			private final Comparator<Node> mExpandBtnComparator = (nodeA, nodeB) -> {
				TargetBoxExpandBtn a = (TargetBoxExpandBtn) nodeA;
				TargetBoxExpandBtn b = (TargetBoxExpandBtn) nodeB;
				if (!a.isBtnVisible() && b.isBtnVisible()) {
					return 1;
				} else if (a.isBtnVisible() && !b.isBtnVisible()) {
					return -1;
				} else if (!a.isBtnVisible() && !b.isBtnVisible()) {
					return 0;
				} else {
					return Integer.compare(mExpendBtnOrder.indexOf(a), mExpendBtnOrder.indexOf(b));
				}
			};
		}

		/**
		 * Expand button tied to one box of TargetDevTPanel. A click removes the button from the
		 * left column and adds the box from getPane to the split pane, which sorts the box into
		 * its slot. getPane goes through the panel's lazy getters, so the first click also creates
		 * the box.
		 */
		private abstract class TargetBoxExpandBtn extends ExpandBtn {

			public TargetBoxExpandBtn(Icon icon, String tooltip) {
				super(icon, tooltip);
			}

			@Override
			public abstract Pane getPane();

			@Override
			protected EventHandler<javafx.event.ActionEvent> getEventHandler() {
				return new EventHandler<javafx.event.ActionEvent>() {
					@Override
					public void handle(javafx.event.ActionEvent event) {
						mCollapsedTargetBox.getChildren().remove(TargetBoxExpandBtn.this);
						assert getPane() != null;
						mTargetDevTPane.addItemBox(getPane());
					}
				};
			}
		}

		/**
		 * Base of the expand buttons. The constructor calls getEventHandler, an overridable
		 * method, before any subclass constructor has run. TargetBoxExpandBtn's handler reads
		 * outer fields only when it is clicked.
		 */
		private abstract class ExpandBtn extends AJFXButton {

			public ExpandBtn(Icon icon, String tooltip) {
				super(icon, tooltip);
				setOnAction(getEventHandler());
				transparentBorder();
			}

			protected abstract Pane getPane();

			protected abstract void reloadItems();

			protected abstract EventHandler<javafx.event.ActionEvent> getEventHandler();

			/**
			 * Default visibility. Subclasses override this to hide the buttons of boxes that would
			 * have nothing to list.
			 */
			protected boolean isBtnVisible() {
				return true;
			}
		}

		/**
		 * Minimize button in an item box's title bar. It removes the box from the split pane,
		 * returns the paired expand button to the left column and re-sorts the column. The panel's
		 * getters still hold the box, so expanding it again shows the same instance with its
		 * filters and selection.
		 */
		private class BoxCollapseBtn extends AJFXButton {

			Pane box;
			TargetBoxExpandBtn expandBtn;

			public BoxCollapseBtn(Pane box, TargetBoxExpandBtn expandBtn) {
				super(OrbitIcons.WIN_MINIMIZE,  "Minimize");
				this.box = box;
				this.expandBtn = expandBtn;

				transparentBorder();
				setPadding(new Insets(0.0));

				setCollapseAction();
			}

			protected void setCollapseAction() {
				setOnAction(mCollapseTermsBox);
			}

			protected TargetBoxExpandBtn getExpandBtn() {
				return expandBtn;
			}

			/**
			 * Acts on the box and expand button passed to the constructor, so one handler class
			 * serves every parent-level box.
			 */
			private EventHandler<javafx.event.ActionEvent> mCollapseTermsBox = new EventHandler<javafx.event.ActionEvent>() {
				@Override
				public void handle(javafx.event.ActionEvent event) {
					mTargetDevTPane.getItems().remove(box);
					mCollapsedTargetBox.add(expandBtn);
					mCollapsedTargetBox.refreshBtns();
				}
			};
		}

		/******************************************************************************************************
		 * TargetDevT Panel
		 *****************************************************************************************************/
		private class TargetDevTPanel extends SplitPane {

			/**
			 * Inline CSS for rows tied to a traced net. Selected rows get the darker variant, so
			 * they stay distinguishable while highlighted.
			 */
			private static final String HIGHLIGHT_STYLE = "-fx-background-color: gold; -fx-text-fill: black;";
			private static final String SELECTED_HIGHLIGHT_STYLE = "-fx-background-color: goldenrod; -fx-text-fill: black;";

			/**
			 * Boxes are created lazily by the getters below and then cached, so minimizing and
			 * expanding a box reuses one instance.
			 */
			private ParentTermBox mTermsBox;
			private NetsBox mNetsBox;
			private PinsBox mPinsBox;
			private BumpsBox mBumpsBox;
			private PadsBox mPadsBox;
			private ChildrenBox mChildrenChildBox;

			/**
			 * Nets chosen by the last trace, from a double-click or Trace Connectivity. Each box
			 * highlights, counts and scrolls to its items connected to these nets. The set is
			 * cleared when the target path changes, and deleted nets are removed from it in
			 * NetsBox.getMenuDelete.
			 */
			private Set<Net> mTracedNets = new HashSet<>();

			// Drag & Drop
			private DbObject mDragedObj;
			/**
			 * Drag state shared by all boxes, so an item can be dragged from one box and dropped
			 * in another. mDragedObjOwner is the owner of the box the drag started in: the target
			 * device for its own terms, nets, pins and device pins, or a child device for terms in
			 * a ChildTermBox. Both are set when a drag starts and cleared after a drop on a
			 * non-empty cell.
			 */
			private Device mDragedObjOwner;

			/**
			 * Starts with the Terms, Nets and Children boxes. Pins, Bumps and Pads are created
			 * only when an expand button or a collapsed-column reload first asks for them.
			 */
			public TargetDevTPanel() {
				// init terms net & children box
				getItems().add(getTermsBox());
				getItems().add(getNetsBox());
				getItems().add(getChildrenBox());
				sortItemBox();
			}

			/**
			 * Each getter creates its box on the first call and returns the cached one after that.
			 * A box's constructor builds its list from the current target right away.
			 */
			public ParentTermBox getTermsBox() {
				if (mTermsBox == null) {
					mTermsBox = new ParentTermBox();
					HBox.setHgrow(mTermsBox, Priority.ALWAYS);
				}
				return mTermsBox;
			}

			public NetsBox getNetsBox() {
				if (mNetsBox == null) {
					mNetsBox = new NetsBox();
					HBox.setHgrow(mNetsBox, Priority.ALWAYS);
				}
				return mNetsBox;
			}

			public PinsBox getPinsBox() {
				if (mPinsBox == null) {
					mPinsBox = new PinsBox();
					HBox.setHgrow(mPinsBox, Priority.ALWAYS);
				}
				return mPinsBox;
			}

			public BumpsBox getBumpsBox() {
				if (mBumpsBox == null) {
					mBumpsBox = new BumpsBox();
					HBox.setHgrow(mBumpsBox, Priority.ALWAYS);
				}
				return mBumpsBox;
			}

			public PadsBox getPadsBox() {
				if (mPadsBox == null) {
					mPadsBox = new PadsBox();
					HBox.setHgrow(mPadsBox, Priority.ALWAYS);
				}
				return mPadsBox;
			}

			public ChildrenBox getChildrenBox() {
				if (mChildrenChildBox == null) {
					mChildrenChildBox = new ChildrenBox();
					HBox.setHgrow(mChildrenChildBox, Priority.ALWAYS);
				}
				return mChildrenChildBox;
			}

			/**
			 * Only empties the set. Callers reload or refresh afterwards so that highlights and
			 * counts update.
			 */
			public void clearTracedNet() {
				mTracedNets.clear();
			}

			// refresh for Filter & Trace changed
			public void refresh() {
				// Restyles, recounts and re-filters only the boxes that are currently in the split
				// pane. Collapsed boxes are not touched.
				for (Node node: getItems()) {
					if (node instanceof ItemsBox) {
						((ItemsBox<?>) node).refresh();
					}
				}
			}

			// refresh all items (except for traced net)
			public void reloadItems() {
				// Reloads only the boxes that are shown. The collapsed ones are reloaded by
				// CollapsedTargetBox.reloadItems when the path changes.
				for (Node node: getItems()) {
					if (node instanceof ItemsBox) {
						((ItemsBox<?>) node).reloadItems();
					}
				}
			}

			/**
			 * Iterates over a copy, because boxes are removed from getItems() inside the loop. A
			 * box is skipped unless its collapse button is a BoxCollapseBtn whose expand button
			 * now reports hidden. Such a box leaves the split pane and its button joins the left
			 * column, which refreshBtns orders later. Example: switching to a template with no
			 * non-via pins closes an open Pins box.
			 */
			public void closeInvisibleBox() {
				for (Node node: AUtil.arrayList(getItems())) {
					if (node instanceof ItemsBox) {
						// get ItemsBox
						AJFXButton btn = ((ItemsBox<?>) node).getCollapseBtn();
						if (!(btn instanceof BoxCollapseBtn)) {
							continue;
						}
						// get TargetBoxExpendBtn
						TargetBoxExpandBtn expandBtn = ((BoxCollapseBtn) btn).getExpandBtn();
						if (expandBtn.isBtnVisible()) {
							continue;
						}
						getItems().remove(node);
						mCollapsedTargetBox.add(expandBtn);
					}
				}
			}

			// scroll to all traced item in ItemsBox
			public void scrollToTraced() {
				// Each shown box scrolls its own list to its traced items. Device boxes also pass
				// the request on to their open child term boxes.
				for (Node node: getItems()) {
					if (node instanceof ItemsBox) {
						((ItemsBox<?>) node).scrollToTraced();
					}
				}
			}

			/*******************************************************************************************************************
			 * Manage SplitPane
			 ******************************************************************************************************************/
			public void addItemBox(Node itemBox) {
				// Appends the box and re-sorts, so an expanded box lands in its fixed slot and not
				// at the right end.
				getItems().add(itemBox);
				sortItemBox();
			}

			private void sortItemBox() {
				// Sorts a copy with mItemBoxComparator and writes it back with setAll.
				ObservableList<Node> boxes = FXCollections.observableArrayList(getItems());
				Collections.sort(boxes, mItemBoxComparator);
				getItems().setAll(boxes);
			}

			/**
			 * Slot order of the boxes, by exact class. ChildTermBoxes are not listed because they
			 * sit inside a DeviceBox's own split pane, not in this one.
			 */
			private final List<Class<? extends ItemsBox<? extends DbObject>>> mItemBoxOrder = AUtil.arrayList(
					ParentTermBox.class,
					NetsBox.class,
					PinsBox.class,
					BumpsBox.class,
					PadsBox.class,
					ChildrenBox.class
			);

			/**
			 * Compares the positions of each node's exact class in mItemBoxOrder. Example: with
			 * Children, Terms and Pins shown, the order becomes Terms, Pins, Children.
			 */
			private final Comparator<Node> mItemBoxComparator = (nodeA, nodeB) -> {
				if (!(nodeA instanceof ItemsBox) || !(nodeB instanceof ItemsBox)) {
					assert false;
					return 1;
				}
				int indexOfA = mItemBoxOrder.indexOf(nodeA.getClass());
				int indexOfB = mItemBoxOrder.indexOf(nodeB.getClass());
				return Integer.compare(indexOfA, indexOfB);
			};

			/*******************************************************************************************************************
			 * Terms Box
			 ******************************************************************************************************************/
			private class ParentTermBox extends TermBox {

				/**
				 * Terms of the target template itself, the parent level. A drop onto one of these
				 * terms connects the dragged item through the term's net. init() runs at the end,
				 * once the box is fully constructed.
				 */
				public ParentTermBox(){
					super(getTargetDevT(), "Terms");
					init();
				}

				/**
				 * Shows a down-arrow net map icon for terms whose net appears in at least one
				 * TermMap. Other terms show no icon.
				 */
				@Override
				protected Image getShowedImage(Term item) {
					if (TermMap.getTermMaps(item.getNet()).hasNext()) {
						return OrbitJFXImages.NETMAP_DOWN;
					}
					return null;
				}

				/**
				 * Counts the terms on all traced nets. Example: traced net A with terms a1 and a2
				 * and traced net B with b1 give 3 matches.
				 */
				@Override
				protected int getNumMatches() {
					return mTracedNets.stream().mapToInt(net -> (int) AUtil.count(net.getTerms())).sum();
				}

				/**
				 * Gathers every term of every traced net into a set and passes it to scrollTo.
				 */
				@Override
				public void scrollToTraced() {
					Set<Term> traceditems = mTracedNets.stream()
							.flatMap(net -> net.getTerms().stream())
							.collect(Collectors.toSet());
					scrollTo(traceditems);
				}

				@Override
				protected TargetBoxExpandBtn getExpandBtn() {
					return mCollapsedTargetBox.getTermsBoxExpandBtn();
				}

				/**
				 * Tracing from a term traces its net. A term without a net, or no selection,
				 * yields an empty set, which clears the trace.
				 */
				@Override
				protected Set<Net> getSelectedItemConnectNet() {
					Term selectedTerm = getSelectedItem();
					return selectedTerm != null && selectedTerm.getNet() != null ?
						AUtil.hashSet(selectedTerm.getNet()): Collections.emptySet();
				}

				@Override
				protected boolean isHighLight(Term item) {
					return item != null && mTracedNets.contains(item.getNet());
				}

				/**
				 * super checks the drag preconditions. The cast holds because connectDragItem
				 * routes here only when a Term owned by the target device is dragged. Only one
				 * side's net changes. Example: target term t1 on net N and dragged term t2 on net
				 * M leave t2 on N.
				 */
				@Override
				protected void connectParentTerm(Term dbObj) {
					/* connect to term
					* if term has net, dragged term's net = target term's net
					* else if dragged term has net, target term's net = dragged term's net
					* else, doing nothing */
					super.connectParentTerm(dbObj);
					Term dragedTerm = (Term) mDragedObj;
					Net connectNet = dbObj.getNet();
					if(connectNet == null) {
						connectNet = dragedTerm.getNet();
						if(connectNet == null) {
							ALog.logWarn("Cannot connect to a term '%s' without net.", dbObj.getName());
							return;
						} else {
							cpTermSetNet(dbObj, connectNet);
						}
					} else {
						cpTermSetNet(dragedTerm, connectNet);
					}
					ALog.logInfo("Connect term '%s' to term '%s' with net '%s'.",
						dragedTerm.getName(), dbObj.getName(), connectNet.getName());
				}

				/**
				 * Always sets the term's net to the dragged net, replacing any net the term had.
				 */
				@Override
				protected void connectParentNet(Term dbObj) {
					/* connect to net
					* term's net = dragged net*/
					super.connectParentNet(dbObj);
					Net dragedNet = (Net) mDragedObj;
					cpTermSetNet(dbObj, dragedNet);
					ALog.logInfo("Connect net '%s' to term '%s'.", dragedNet.getName(), dbObj.getName());
				}

				/**
				 * Both Cp commands run inside one DbTransaction opened on the dialog's Db and
				 * closed by try-with-resources, so setting the pin's net and its term are grouped
				 * as one change.
				 */
				@Override
				protected void connectParentPin(Term dbObj) {
					/* connect to pin
					 * if term has net, pin's net = term's net and pin's term = term
					 * else, doing nothing */
					super.connectParentPin(dbObj);
					Net connectNet = dbObj.getNet();
					if(connectNet == null) {
						ALog.logWarn("Cannot connect to a term '%s' without net.", dbObj.getName());
						return;
					} else {
						PinTemplate dragedPin = (PinTemplate) mDragedObj;
						try (DbHistory.DbTransaction transaction = DbHistory.newDbTransaction(NetListEditorUI.this.getDb(), "Connect pin to term")) {
							cpPinSetNet(dragedPin, connectNet);
							cpPinSetTerm(dragedPin, dbObj);
							ALog.logInfo("Connect pin '%s' to term '%s' with net '%s'.", dragedPin.getName(), dbObj.getName(), connectNet.getName());
						}
					}
				}

				/**
				 * The dragged device pin must have a term and this term must have a net.
				 * cpMapChildTerm then maps the device pin's term to that net. If either is
				 * missing, a warning is logged and nothing changes.
				 */
				@Override
				protected void connectParentDevPin(Term dbObj) {
					/* connect to device pin
					 * if term has net, map device pin's term to term's net
					 * else, doing nothing */
					super.connectParentDevPin(dbObj);
					Device dragedDevPin = (Device) mDragedObj;
					Term dragedDevPinTerm = dragedDevPin.getTerm();
					if (dragedDevPinTerm == null) {
						ALog.logWarn("The connected device pin '%s' should have one term.", dragedDevPin.getName());
						return;
					}
					Net connectNet = dbObj.getNet();
					if (connectNet == null) {
						ALog.logWarn("Cannot connect to a term '%s' without net.", dbObj.getName());
						return;
					} else {
						cpMapChildTerm(dragedDevPin, dragedDevPinTerm, connectNet);
						ALog.logInfo("Connect device pin '%s' to term '%s' with net '%s'.",
							dragedDevPin.getName(), dbObj.getName(), connectNet.getName());
					}
				}

				/**
				 * The child device is mDragedObjOwner, which was recorded when the drag started in
				 * a ChildTermBox.
				 */
				@Override
				protected void connectChildTerm(Term dbObj) {
					/* connect to child term
						if dbObj has net, map child term to dbObj's net
						else, doing nothing
					 */
					super.connectChildTerm(dbObj);
					Term dragedChildTerm = (Term) mDragedObj;
					Net connectNet = dbObj.getNet();
					if (connectNet == null) {
						ALog.logWarn("Cannot connect to a term '%s' without net.", dbObj.getName());
						return;
					}

					Device childDev = mDragedObjOwner;
					// map childDev & dragedNet & term
					cpMapChildTerm(childDev, dragedChildTerm, connectNet);
					ALog.logInfo("Connect '%s' term '%s' to parent term '%s' with net '%s'.",
						childDev.getName(), dragedChildTerm.getName(), dbObj.getName(), connectNet.getName());
				}

				/**
				 * Parent-level boxes are owned by the target device. A drag started here records
				 * this owner, and connectDragItem compares it with getTargetDev to choose the
				 * connect method.
				 */
				@Override
				protected Device getBoxOwner() {
					return getTargetDev();
				}

				@Override
				protected DeviceTemplate getBoxOwnerTemplate() {
					return getTargetDevT();
				}

				/**
				 * The title menu gets the Filters menu from the base call first, then a separator
				 * and the two bulk actions.
				 */
				@Override
				protected void setTiTleMenu() {
					super.setTiTleMenu();
					addTitleMenuItem(new SeparatorMenuItem());
					addTitleMenuItem(getBulkRenameTermMenu());
					addTitleMenuItem(getBulkCreateNetMenu());
				}

				/**
				 * The bulk dialog is a Swing window, so this FX handler opens it through
				 * SwingUtilities.invokeLater. When the user closes it, the reload goes back to the
				 * FX thread through Platform.runLater. Every menu in this file that opens a dialog
				 * uses the same two-step pattern.
				 */
				private MenuItem getBulkRenameTermMenu() {
					MenuItem menuItem = new MenuItem("Bulk rename terms");
					menuItem.setOnAction(e ->
						SwingUtilities.invokeLater(() -> {
							BulkRenameTermUI ui = BulkRenameTermUI.showUI(NetListEditorUI.this, getTargetDevPath());
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(getTermsBox()::reloadItems);
								}
							});
						}));

					return menuItem;
				}

				/**
				 * Reloads the whole panel, not just this box, because creating nets from terms
				 * also changes the Nets box.
				 */
				private MenuItem getBulkCreateNetMenu() {
					MenuItem menuItem = new MenuItem("Bulk create nets");
					menuItem.setOnAction(e ->
						SwingUtilities.invokeLater(() -> {
							Term2NetBulkCreateUI ui = Term2NetBulkCreateUI.showUI(NetListEditorUI.this, getTargetDevPath());
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(mTargetDevTPane::reloadItems);
								}
							});
						}));
					return menuItem;
				}

				/**
				 * An empty cell gets an empty menu. Delete acts on the box's selection, so it can
				 * remove several terms, not only the one that was clicked.
				 */
				@Override
				protected ContextMenu getCellContextMenu(Term item) {
					ContextMenu contextMenu = new ContextMenu();
					if (item != null) {
						contextMenu.getItems().add(getMenuRename(item));
						contextMenu.getItems().add(getMenuDelete());
						contextMenu.getItems().add(new SeparatorMenuItem());
						contextMenu.getItems().add(getMenuGraphTerms(item, getTargetDevPath()));
						contextMenu.getItems().add(getMenuDetails(item));
					}
					return contextMenu;
				}

				/**
				 * Details opens with the app view that the GUI workspace holds for this dialog's
				 * Db, and with the current target path.
				 */
				private MenuItem getMenuDetails(Term item) {
					MenuItem menuItemDetails = new MenuItem("Details");
					menuItemDetails.setOnAction(e -> SwingUtilities.invokeLater(() -> {
						AAppView view = OrbitIO.getGuiWorkspace().getView(NetListEditorUI.this.getDb());
						DbObjectDetailsUI.show(NetListEditorUI.this, item, getTargetDevPath(), view);
					}));
					return menuItemDetails;
				}
			}

			/*******************************************************************************************************************
			 * Nets Box
			 ******************************************************************************************************************/
			private class NetsBox extends ItemsBox<Net> {

				/**
				 * Nets of the target template, sorted by name. The list is null until getItems
				 * loads it, and reloadItems sets it back to null.
				 */
				private List<Net> nets;

				private FilteredList<Net> mFilteredList;
				private AListView<Net> mNetsListView;

				public NetsBox() {
					super("Nets", OrbitJFXImages.NETS);
					init();
				}

				/**
				 * Reads the cached list directly, so getItems must have run first. init and
				 * reloadItems both call it before the info label is built or refreshed.
				 */
				@Override
				protected int getNumItems() {
					return nets.size();
				}

				@Override
				protected int getNumMatches() {
					return mTracedNets.size();
				}

				@Override
				public void scrollToTraced() {
					// In this box the traced nets are the items themselves, so they go straight to
					// scrollTo.
					mNetsListView.scrollTo(mTracedNets);
				}

				/**
				 * Loads getNets(false) once and sorts it with Net.NameComparator. Later calls
				 * return the cached list until reloadItems clears it.
				 */
				@Override
				public List<Net> getItems() {
					if (nets == null) {
						nets = AUtil.sort(getTargetDevT().getNets(false), Net.NameComparator);
					}
					return nets;
				}

				/**
				 * The order matters. The cache is cleared, getItemsObservableList refills it, and
				 * a new FilteredList replaces the view's items. The value-filter picker gets the
				 * same items. A FilteredList built without a predicate shows every item until
				 * refresh calls refreshItemFilter to apply the menu filters again.
				 */
				@Override
				public void reloadItems() {

					// reset the nets
					nets = null;
					// refresh the ListView
					mFilteredList = new FilteredList<>(getItemsObservableList());
					mNetsListView.setItems(mFilteredList);
					mItemSelectMenuItem.refreshItems(getItemsObservableList());
					// refresh the Net Box infomation
					refresh();
				}

				@Override
				public void refresh() {
					refreshInfo();
					refreshItemFilter();
					mNetsListView.refresh();
				}

				@Override
				protected TargetBoxExpandBtn getExpandBtn() {
					return mCollapsedTargetBox.getNetsBoxExpandBtn();
				}

				/**
				 * The view is built once, and later calls return the same view. It starts with an
				 * accept-all predicate and multiple selection, which the bulk actions rely on for
				 * their selected-item lists. Typing searches by net name.
				 */
				@Override
				protected Node getItemsPaneNode() {
					if (mNetsListView == null) {
						mFilteredList = new FilteredList<>(getItemsObservableList(), data -> true);
						mNetsListView = new AListView<>(mFilteredList);
						mNetsListView.enableSearchByKeyTyped(item -> item.getName());
						mNetsListView.setCachedCellFactory(getItemListCellFactory());
						mNetsListView.setOnMouseClicked(getItemListViewEventHandler());
						mNetsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
					}
					return mNetsListView;
				}

				@Override
				protected void refreshItemFilter() {
					mFilteredList.setPredicate(this::isVisibleItem);
				}

				@Override
				protected Net getSelectedItem() {
					return mNetsListView.getSelectionModel().getSelectedItem();
				}

				@Override
				protected List<Net> getSelectedItems() {
					return mNetsListView.getSelectionModel().getSelectedItems();
				}

				/**
				 * Tracing from a net traces that net alone.
				 */
				@Override
				protected Set<Net> getSelectedItemConnectNet() {
					Net selectedItem = getSelectedItem();
					return selectedItem == null ? Collections.emptySet(): AUtil.hashSet(selectedItem);
				}

				@Override
				protected boolean isHighLight(Net item) {
					return item != null && mTracedNets.contains(item);
				}

				@Override
				protected String getShowedStr(Net item) {
					return item.getName();
				}

				/**
				 * Same down-arrow rule as for terms, applied to the net directly.
				 */
				@Override
				protected Image getShowedImage(Net item) {
					if (TermMap.getTermMaps(item).hasNext()) {
						return OrbitJFXImages.NETMAP_DOWN;
					}
					return null;
				}

				@Override
				protected void connectParentTerm(Net dbObj) {
					/* connect term
						set dragged term net = dbObj
					 */
					super.connectParentTerm(dbObj);
					Term dragedTerm = (Term) mDragedObj;
					cpTermSetNet(dragedTerm, dbObj);
					ALog.logInfo("Connect term '%s' to net '%s'.", dragedTerm.getName(), dbObj.getName());
				}

				/**
				 * A net dropped onto a net is refused with a warning, and nothing is edited.
				 */
				@Override
				protected void connectParentNet(Net dbObj) {
					/* connect to self */
					super.connectParentNet(dbObj);
					ALog.logWarn("Cannot connect nets in the same level.");
				}

				/**
				 * Overwrites any net the pin had, with no check of the previous value.
				 */
				@Override
				protected void connectParentPin(Net dbObj) {
					/* connect pin
					 	set dragged pin net = dbObj */
					super.connectParentPin(dbObj);
					Net connectNet = dbObj;
					PinTemplate dragedPin = (PinTemplate) mDragedObj;
					cpPinSetNet(dragedPin, connectNet);
					ALog.logInfo("Connect pin '%s' to net '%s'.", dragedPin.getName(), connectNet.getName());
				}

				/**
				 * Without a term on the dragged device pin there is nothing to map, so it only
				 * warns.
				 */
				@Override
				protected void connectParentDevPin(Net dbObj) {
					/* connect to child device pin
						if device pin has term, set = term map <device pin, term, dbObj> */
					super.connectParentDevPin(dbObj);
					Device dragedDevPin = (Device) mDragedObj;
					Term dragedDevPinTerm = dragedDevPin.getTerm();
					if (dragedDevPinTerm == null) {
						ALog.logWarn("Cannot connect to a device pin '%s' without term.", dragedDevPin.getName());
						return;
					}

					Net connectNet = dbObj;
					cpMapChildTerm(dragedDevPin, dragedDevPinTerm, connectNet);
					ALog.logInfo("Connect device pin '%s' to net '%s'.", dragedDevPin.getName(), connectNet.getName());
				}

				/**
				 * The drop target is a net, so no net check is needed. The dragged child term is
				 * mapped to it directly.
				 */
				@Override
				protected void connectChildTerm(Net dbObj) {
					/* connect to child term
						map child term to dbObj */
					super.connectChildTerm(dbObj);
					Term dragedChildTerm = (Term) mDragedObj;
					Net connectNet = dbObj;

					Device childDev = mDragedObjOwner;
					// map childDev & dragedNet & term
					cpMapChildTerm(childDev, dragedChildTerm, connectNet);
					ALog.logInfo("Connect '%s' term '%s' to parent net '%s'.",
						childDev.getName(), dragedChildTerm.getName(), connectNet.getName());
				}

				@Override
				protected Device getBoxOwner() {
					return getTargetDev();
				}

				@Override
				protected DeviceTemplate getBoxOwnerTemplate() {
					return getTargetDevT();
				}

				/**
				 * The menu depends on whether the cell holds a net. An empty cell offers only
				 * Create, whose Net entry needs no item. A net cell also gets Rename, Unmap,
				 * Delete, Graph Net and Details.
				 */
				@Override
				protected ContextMenu getCellContextMenu(Net item) {
					ContextMenu contextMenu = new ContextMenu();
					if (item != null) {
						contextMenu.getItems().add(getMenuRename(item));
						contextMenu.getItems().add(getMenuUnmap());
						contextMenu.getItems().add(new SeparatorMenuItem());
					}
					contextMenu.getItems().add(getMenuCreate(item));
					if (item != null) {
						contextMenu.getItems().add(getMenuDelete());
						contextMenu.getItems().add(new SeparatorMenuItem());

						contextMenu.getItems().add(getMenuGraphNets(item));
						contextMenu.getItems().add(getMenuDetails(item));
					}
					return contextMenu;
				}

				/**
				 * Term... is added only for a real net. With several nets selected it opens the
				 * bulk net-to-term dialog on all of them; otherwise it opens the single-term
				 * dialog on the clicked net.
				 */
				private Menu getMenuCreate(Net item) {
					Menu menuCreate = new Menu("Create");
					// "Terms" menu item
					if (item != null) {
						MenuItem menuItemCreateTerm = new MenuItem("Term...");
						menuItemCreateTerm.setOnAction(e -> SwingUtilities.invokeLater(() -> {
							// selection
							List<Net> selectedTerms = getSelectedItems();
							AJFXDesignDialog ui = null;
							// show the ui
							if (selectedTerms.size() > 1) {
								ui = UserNet2TermBulkCreateUI.showUI(NetListEditorUI.this, getTargetDevPath(), selectedTerms);
							} else {
								ui = TermCreateUI.showUI(NetListEditorUI.this, item);
							}
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(mTargetDevTPane::reloadItems);
								}
							});
						}));
						menuCreate.getItems().add(menuItemCreateTerm);
					}

					// "Nets" menu item
					MenuItem menuItemCreateNet = new MenuItem("Net...");
					// addNet returns null when no net was created, so the panel reloads only after
					// a new net exists.
					menuItemCreateNet.setOnAction(e -> SwingUtilities.invokeLater(() -> {
						Net newNet = NetUI.AddNetUI.addNet(NetListEditorUI.this, getBoxOwnerTemplate());
						if (newNet == null) {
							return;
						}
						Platform.runLater(mTargetDevTPane::reloadItems);
					}));
					menuCreate.getItems().add(menuItemCreateNet);

					return menuCreate;
				}

				/**
				 * selectedItems is the selection model's list, taken when the menu is built and
				 * kept up to date by it. On Delete, those nets are first removed from mTracedNets
				 * on the FX thread so later counts skip them. Then the Cp selection is replaced by
				 * them and deleted on the Swing thread, and the panel reloads back on the FX
				 * thread.
				 */
				@Override
				protected MenuItem getMenuDelete() {
					MenuItem menuItemDelete = new MenuItem("Delete");
					List<Net> selectedItems = getSelectedItems();

					menuItemDelete.setOnAction(e -> {
						mTracedNets.removeAll(selectedItems);
						SwingUtilities.invokeLater(() -> {
							CpHelper.cpClearSelection();
							CpHelper.cpSelect(selectedItems);
							CpHelper.cpDeleteSelected();
							Platform.runLater(mTargetDevTPane::reloadItems);
						});
					});
					return menuItemDelete;
				}

				/**
				 * Several selected nets open the bulk dialog, and this box reloads once its window
				 * is closed. A single rename reloads only when rename reports success.
				 * this::reloadItems still means NetsBox, because a lambda does not rebind this.
				 */
				private MenuItem getMenuRename(Net item) {
					MenuItem menuItemRename = new MenuItem("Rename");
					menuItemRename.setOnAction(e -> SwingUtilities.invokeLater(() -> {
						List<Net> selectedItems = getSelectedItems();
						if (selectedItems.size() > 1) {
							UserBulkRenameNetUI ui = UserBulkRenameNetUI.showUI(NetListEditorUI.this, getTargetDevPath(), selectedItems);
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosed(WindowEvent e) {
									Platform.runLater(NetsBox.this::reloadItems);
								}
							});
						} else {
							boolean doneRename = NetUI.RenameNetUI.rename(NetListEditorUI.this, item);
							if (doneRename) {
								Platform.runLater(this::reloadItems);
							}
						}
					}));
					return menuItemRename;
				}

				private MenuItem getMenuUnmap() {
					MenuItem menuItemUnMap = new MenuItem("Unmap all children terms");
					// The unmap command acts on the Cp selection, so the selection is set to the
					// chosen nets before it and cleared after. Only a refresh follows, because
					// unmapping changes mappings and icons, not the lists.
					menuItemUnMap.setOnAction(e -> SwingUtilities.invokeLater(() -> {
						List<Net> items = getSelectedItems();
						CpHelper.cpClearSelection();
						CpHelper.cpSelect(items);

						cpUnmapChildernOfSelectedNets();
						CpHelper.cpClearSelection();
						Platform.runLater(mTargetDevTPane::refresh);
					}));
					return menuItemUnMap;
				}

				/**
				 * Opens the graph against the main window with the current target path. Graph Term
				 * passes true as the first flag; here both flags are false.
				 */
				private MenuItem getMenuGraphNets(Net item) {
					MenuItem menuItemGraphNet = new MenuItem("Graph Net");
					menuItemGraphNet.setGraphic(new ImageView(OrbitJFXImages.GRAPHNET));
					menuItemGraphNet.setOnAction(e -> SwingUtilities.invokeLater(() ->
						NetGraphPanel.showNetGraph(OrbitIO.getMainWindow(),getTargetDevPath(), item, false, false
						)));
					return menuItemGraphNet;
				}

				private MenuItem getMenuDetails(Net item) {
					MenuItem menuItemDetails = new MenuItem("Details");
					menuItemDetails.setOnAction(e -> SwingUtilities.invokeLater(() -> {
						AAppView view = OrbitIO.getGuiWorkspace().getView(NetListEditorUI.this.getDb());
						DbObjectDetailsUI.show(NetListEditorUI.this, item, getTargetDevPath(), view);
					}));
					return menuItemDetails;
				}

				@Override
				protected void setTiTleMenu() {
					super.setTiTleMenu();
					addTitleMenuItem(new SeparatorMenuItem());
					addTitleMenuItem(getBulkRenameNetMenu());
					addTitleMenuItem(getBulkCreateParentTermMenu());
				}

				/**
				 * Appends net-specific condition filters after the base Matched filter. Changing
				 * one of them re-runs refreshItemFilter.
				 */
				@Override
				protected void loadFiltersMenu() {
					super.loadFiltersMenu();
					addConditionFilterMenuItem(new SeparatorMenuItem());
					addConditionFilterMenuItem(FilterMenuItems.getNetFilterMenuItems(this::refreshItemFilter));
				}

				private MenuItem getBulkCreateParentTermMenu() {
					MenuItem menuItem = new MenuItem("Bulk create terms");
					menuItem.setOnAction(e ->
							SwingUtilities.invokeLater(() -> {
								Net2TermBulkCreateUI ui = Net2TermBulkCreateUI.showUI(NetListEditorUI.this, getTargetDevPath());
								ui.addWindowListener(new WindowAdapter() {
									@Override
									public void windowClosing(WindowEvent e) {
										Platform.runLater(mTargetDevTPane::reloadItems);
									}
								});
							}));
					return menuItem;
				}

				/**
				 * Renaming nets affects only this box, so only this box reloads, and only after
				 * the dialog window is closed.
				 */
				private MenuItem getBulkRenameNetMenu() {
					MenuItem menuItem = new MenuItem("Bulk rename nets");
					menuItem.setOnAction(e ->
						SwingUtilities.invokeLater(() -> {
							BulkRenameNetUI ui = BulkRenameNetUI.showUI(NetListEditorUI.this, getTargetDevPath());
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosed(WindowEvent e) {
									Platform.runLater(getNetsBox()::reloadItems);
								}
							});
						}));
					return menuItem;
				}
			}

			/*******************************************************************************************************************
			 * Pins Box
			 ******************************************************************************************************************/
			private class PinsBox extends ItemsBox<PinTemplate> {
				/**
				 * Non-via pins of the target template in natural order. The list is null until
				 * getItems loads it.
				 */
				private List<PinTemplate> mPins;

				private FilteredList<PinTemplate> mFilteredList;
				private AListView<PinTemplate> mPinlistView;

				public PinsBox() {
					super("Pins", OrbitJFXImages.PINS);
					init();
				}

				@Override
				protected int getNumItems() {
					return mPins.size();
				}

				/**
				 * Counts the non-via pins on all traced nets. Example: traced nets holding pins
				 * p1, p2 and the via v1 give 2 matches.
				 */
				@Override
				protected int getNumMatches() {
					int i = 0;
					for (Net n : mTracedNets) {
						for (PinTemplate p : n.getPins()) {
							if (!p.isVia()) {
								i++;
							}
						}
					}
					return i;
				}

				@Override
				public void scrollToTraced() {
					Set<PinTemplate> traceditems = new HashSet<>();
					for (Net n : mTracedNets) {
						for (PinTemplate p : n.getPins()) {
							if (!p.isVia()) {
								traceditems.add(p);
							}
						}
					}
					mPinlistView.scrollTo(traceditems);
				}

				/**
				 * Vias are left out here and in the match count and scroll set, so the box's
				 * numbers agree with what it lists.
				 */
				@Override
				public List<PinTemplate> getItems() {
					if (mPins == null) {
						mPins = getTargetDevT().getPins().stream().filter(p -> !p.isVia())
								.sorted().collect(Collectors.toList());
					}
					return mPins;
				}

				@Override
				public void reloadItems() {
					// reset the pins
					mPins = null;
					// refresh the ListView
					mFilteredList = new FilteredList<>(getItemsObservableList());
					mPinlistView.setItems(mFilteredList);
					mItemSelectMenuItem.refreshItems(getItemsObservableList());
					// refresh the Pin Box infomation
					refresh();
				}

				@Override
				public void refresh() {
					refreshInfo();
					refreshItemFilter();
					mPinlistView.refresh();
				}

				@Override
				protected TargetBoxExpandBtn getExpandBtn() {
					return mCollapsedTargetBox.getPinsBoxExpandBtn();
				}

				/**
				 * Built once, like the other lists, but without type-to-search.
				 */
				@Override
				protected Node getItemsPaneNode() {
					if (mPinlistView == null) {
						mFilteredList = new FilteredList<>(getItemsObservableList(), data -> true);
						mPinlistView = new AListView<>(mFilteredList);
						mPinlistView.setCachedCellFactory(getItemListCellFactory());
						mPinlistView.setOnMouseClicked(getItemListViewEventHandler());
						mPinlistView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
					}
					return mPinlistView;
				}

				@Override
				protected void refreshItemFilter() {
					mFilteredList.setPredicate(this::isVisibleItem);
				}

				@Override
				protected PinTemplate getSelectedItem() {
					return mPinlistView.getSelectionModel().getSelectedItem();
				}

				@Override
				protected List<PinTemplate> getSelectedItems() {
					return mPinlistView.getSelectionModel().getSelectedItems();
				}

				@Override
				protected Set<Net> getSelectedItemConnectNet() {
					PinTemplate selectedPin = getSelectedItem();
					return selectedPin == null ? Collections.emptySet(): AUtil.hashSet(selectedPin.getNet());
				}

				/**
				 * A pin on a net marked unused is never highlighted, even when that net is traced.
				 */
				@Override
				protected boolean isHighLight(PinTemplate item) {
					if (item == null) {
						return false;
					}
					Net net = item.getNet();
					return net != null && !net.isUnused() && mTracedNets.contains(net);
				}

				@Override
				protected String getShowedStr(PinTemplate item) {
					return item.getName();
				}

				/**
				 * Converts the Swing icon that DbExplorerPanel picks for the pin into an FX image.
				 */
				@Override
				protected Image getShowedImage(PinTemplate item) {
					Icon icon = DbExplorerPanel.getIconForPinTemplate(item) ;
					return JFXUtil.getFxImage(icon);
				}

				/**
				 * If the pin already has a net, the dragged term joins it; otherwise the pin takes
				 * the term's net. Unlike the pin-to-pin case, any non-null pin net counts here,
				 * unused or not.
				 */
				@Override
				protected void connectParentTerm(PinTemplate dbObj) {
					/* connect to term
					* if pin has net, dragged term's net = pin's net
					* else if dragged term has net, pin's net = dragged term's net
					* else, doing nothing */
					super.connectParentTerm(dbObj);
					Term dragedTerm = (Term) mDragedObj;
					Net connectNet = dbObj.getNet();
					if(connectNet == null) {
						connectNet = dragedTerm.getNet();
						if(connectNet == null) {
							ALog.logWarn("Cannot connect to a pin '%s' without net.", dbObj.getName());
							return;
						} else {
							cpPinSetNet(dbObj, connectNet);
						}
					} else {
						cpTermSetNet(dragedTerm, connectNet);
					}
					ALog.logInfo("Connect term '%s' to pin '%s' with net '%s'.",
						dragedTerm.getName(), dbObj.getName(), connectNet.getName());
				}

				@Override
				protected void connectParentNet(PinTemplate dbObj) {
					/* connect to net
					* pin's net = dragged net*/
					super.connectParentNet(dbObj);
					Net dragedNet = (Net) mDragedObj;
					cpPinSetNet(dbObj, dragedNet);
					ALog.logInfo("Connect net '%s' to pin '%s'.", dragedNet.getName(), dbObj.getName());
				}

				/**
				 * On both sides, an unused net counts as no net. Example: the target pin on an
				 * unused net and the dragged pin on N sets the target pin to N. If both nets are
				 * unused or missing, nothing changes.
				 */
				@Override
				protected void connectParentPin(PinTemplate dbObj) {
					/* connect to pin
					 * if dbObj has a used net, dragged pin's net = dbObj net
					 * else if dragged pin has a used net, dbObj net = dragged pin's net
					 * else, doing nothing */
					super.connectParentPin(dbObj);
					PinTemplate dragedPin = (PinTemplate) mDragedObj;
					Net connectNet = dbObj.getNet();
					if(connectNet == null || connectNet.isUnused()) {
						connectNet = dragedPin.getNet();
						if(connectNet == null || connectNet.isUnused()) {
							ALog.logWarn("Cannot connect to a term '%s' without net.", dbObj.getName());
							return;
						} else {
							cpPinSetNet(dbObj, connectNet);
						}
					} else {
						cpPinSetNet(dragedPin, connectNet);
					}
					ALog.logInfo("Connect pin '%s' to term '%s' with net '%s'.",
						dragedPin.getName(), dbObj.getName(), connectNet.getName());
				}

				/**
				 * The pin's net must exist and be in use. The dragged device pin's term is then
				 * mapped to it.
				 */
				@Override
				protected void connectParentDevPin(PinTemplate dbObj) {
					/* connect to device pin
					 * if dbObj has a used net, map = <device pin, <device pin term>, net>
					 * else, doing nothing */
					super.connectParentDevPin(dbObj);
					Device dragedDevPin = (Device) mDragedObj;
					Term dragedDevPinTerm = dragedDevPin.getTerm();
					if (dragedDevPinTerm == null) {
						ALog.logWarn("Cannot connect to a device pin '%s' without term.", dragedDevPin.getName());
						return;
					}
					Net connectNet = dbObj.getNet();
					if (connectNet == null || connectNet.isUnused()) {
						ALog.logWarn("Cannot connect to a pin '%s' without net.", dbObj.getName());
						return;
					} else {
						cpMapChildTerm(dragedDevPin, dragedDevPinTerm, connectNet);
						ALog.logInfo("Connect device pin '%s' to term '%s' with net '%s'.",
							dragedDevPin.getName(), dbObj.getName(), connectNet.getName());
					}
				}

				/**
				 * The child term is mapped to the pin's net only when that net exists and is in
				 * use.
				 */
				@Override
				protected void connectChildTerm(PinTemplate dbObj) {
					/* connect to child term
						if dbObj has a used net, map child term to it */
					super.connectChildTerm(dbObj);
					Net connectNet = dbObj.getNet();
					if (connectNet == null || connectNet.isUnused()) {
						ALog.logWarn("Cannot connect to a pin '%s' without net.", dbObj.getName());
						return;
					}

					Term dragedChildTerm = (Term) mDragedObj;
					Device childDev = mDragedObjOwner;
					// map childDev & dragedNet & term
					cpMapChildTerm(childDev, dragedChildTerm, connectNet);
					ALog.logInfo("Connect '%s' term '%s' to parent term '%s' with net '%s'.",
						childDev.getName(), dragedChildTerm.getName(), dbObj.getName(), connectNet.getName());
				}

				@Override
				protected Device getBoxOwner() {
					return getTargetDev();
				}

				@Override
				protected DeviceTemplate getBoxOwnerTemplate() {
					return getTargetDevT();
				}
			}

			/*******************************************************************************************************************
			 * Bumps Box
			 ******************************************************************************************************************/
			private class BumpsBox extends PinDeviceBox {


				/**
				 * Bump children listed as devices. PinDeviceBox's constructor already calls
				 * init(), so this one does not.
				 */
				public BumpsBox() {
					super("Bumps", OrbitJFXImages.BUMP);
				}

				/**
				 * Counts the distinct child devices of type BUMP mapped to any traced net.
				 * Example: two traced nets both mapped to bump b1 count b1 once.
				 */
				@Override
				protected int getNumMatches() {
					return (int) mTracedNets.stream()
							.flatMap(net -> TermMap.getChildDevices(net).stream())
							.distinct()
							.filter(dev -> dev.getType() == DeviceTemplate.Type.BUMP)
					.count();
				}

				@Override
				public void scrollToTraced() {
					Set<Device> traceditems = mTracedNets.stream()
					.flatMap(net -> TermMap.getChildDevices(net).stream())
					.filter(dev -> dev.getType() == DeviceTemplate.Type.BUMP)
					.collect(Collectors.toSet());
					scrollTo(traceditems);
				}

				/**
				 * Lists children passing DeviceFilters.FILTER_BUMP, in name order. childDevs is
				 * the DeviceBox field, which reloadItems resets.
				 */
				@Override
				public List<Device> getItems() {
					if (childDevs == null) {
						childDevs = AUtil.sort(getTargetDevT().getChildren(DeviceFilters.FILTER_BUMP), Device.CompareName);
					}
					return childDevs;
				}

				@Override
				protected TargetBoxExpandBtn getExpandBtn() {
					return mCollapsedTargetBox.getBumpsBoxExpandBtn();
				}

				@Override
				protected void setTiTleMenu() {
					super.setTiTleMenu();
					addTitleMenuItem(new SeparatorMenuItem());
					addTitleMenuItem(getBulkCreateTermMenu());
				}

				@Override
				protected void loadFiltersMenu() {
					super.loadFiltersMenu();
					addConditionFilterMenuItem(new SeparatorMenuItem());
					addConditionFilterMenuItem(FilterMenuItems.getBumpFilterMenuItems(this::refreshItemFilter));
				}

				/**
				 * Adds Create term under the Show terms entry that PinDeviceBox provides. The
				 * chooser dialog waits on the FX thread. An empty result means the user backed
				 * out, and nothing is created. Otherwise the selected bumps and the chosen infos
				 * go to the bulk dialog on the Swing thread.
				 */
				@Override
				protected ContextMenu getCellContextMenu(Device item) {
					ContextMenu contextMenu = super.getCellContextMenu(item);
					if (item != null) {
						MenuItem menuItemCreateTerm = new MenuItem("Create term");
						menuItemCreateTerm.setOnAction(e -> {
							List<Device> selectedItems = getSelectedItems();
							// Keeps the selected devices for which getTerms().ifExactlyOne() is
							// empty, maps them to their templates while skipping nulls, and
							// removes duplicate templates. The result is the list the chooser
							// works on.
							List<DeviceTemplate> bumpDevTs = AUtil.arrayList(
								AIterableItr.itr(selectedItems)
								.filter(devT -> devT.getTerms().ifExactlyOne().isEmpty())
								.mapAndNonNull(Device::getTemplate)
								.distinct()
							);

							Optional<Map<DeviceTemplate, BumpSelectedInfo>> infos =
							BumpContentsChooserDlg.showAndWait(NetListEditorUI.this, bumpDevTs);
							if (infos.isEmpty()) {
								return;
							}
							// bulk create
							SwingUtilities.invokeLater(() -> {
								UserBump2TermBulkCreateUI ui = UserBump2TermBulkCreateUI.showUI(NetListEditorUI.this, getTargetDevPath(), selectedItems, infos.get());
								ui.addWindowListener(new WindowAdapter() {
									@Override
									public void windowClosing(WindowEvent e) {
										Platform.runLater(mTargetDevTPane::reloadItems);
									}
								});
							});
						});
						contextMenu.getItems().add(menuItemCreateTerm);
					}
					return contextMenu;
				}

				/**
				 * Same flow as Create term, but for the whole target path instead of a selection.
				 */
				private MenuItem getBulkCreateTermMenu() {
					MenuItem menuItem = new MenuItem("Bulk create terms");
					menuItem.setOnAction(e -> {
						Optional<Map<DeviceTemplate, BumpSelectedInfo>> infos =
						BumpContentsChooserDlg.showAndWait(NetListEditorUI.this, getTargetDevPath());
						if (infos.isEmpty()) {
							return;
						}
						// bulk create
						SwingUtilities.invokeLater(() -> {
							Bump2TermBulkCreateUI ui = Bump2TermBulkCreateUI.showUI(NetListEditorUI.this, getTargetDevPath(), infos.get());
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(mTargetDevTPane::reloadItems);
								}
							});
						});
					});

					return menuItem;
				}
			}

			/*******************************************************************************************************************
			 * Pads Box
			 ******************************************************************************************************************/
			private class PadsBox extends PinDeviceBox {
				/**
				 * Pad children, counted and scrolled by the same rules as bumps but for type PAD.
				 * This box has no bulk-create menus.
				 */
				public PadsBox() {
					super("Pads", OrbitJFXImages.PAD);
				}

				@Override
				protected int getNumMatches() {
					return (int) mTracedNets.stream().flatMap(net -> TermMap.getChildDevices(net).stream())
					.distinct().filter(dev -> dev.getType() == DeviceTemplate.Type.PAD).count();
				}

				@Override
				public void scrollToTraced() {
					Set<Device> traceditems = mTracedNets.stream()
							.flatMap(net -> TermMap.getChildDevices(net).stream())
							.filter(dev -> dev.getType() == DeviceTemplate.Type.PAD)
							.collect(Collectors.toSet());
					scrollTo(traceditems);
				}

				@Override
				public List<Device> getItems() {
					if (childDevs == null) {
						childDevs = AUtil.sort(getTargetDevT().getChildren(DeviceFilters.FILTER_PAD), Device.CompareName);
					}
					return childDevs;
				}

				@Override
				protected TargetBoxExpandBtn getExpandBtn() {
					return mCollapsedTargetBox.getPadsBoxExpandBtn();
				}
			}

			/*******************************************************************************************************************
			 * Children Box
			 ******************************************************************************************************************/
			private class ChildrenBox extends DeviceBox {
				/**
				 * Children that are not pins, sorted by type and then name. DeviceBox does not
				 * call init(), so this constructor does.
				 */
				public ChildrenBox() {
					super("Children", OrbitJFXImages.DEVICE);
					init();
				}

				/**
				 * Unlike DeviceBox.scrollToTraced, no isPin filter is applied here, so any child
				 * device mapped to a traced net is counted. Each device is counted once.
				 */
				@Override
				protected int getNumMatches() {
					return (int) mTracedNets.stream().flatMap(net -> TermMap.getChildDevices(net).stream()).distinct().count();
				}

				@Override
				public List<Device> getItems() {
					if (childDevs == null) {
						childDevs = AUtil.sort(
						getTargetDevT().getChildren(DeviceFilters.FILTER_NONPIN),
						Device.CompareTypeAndName
						);
					}
					return childDevs;
				}

				@Override
				protected TargetBoxExpandBtn getExpandBtn() {
					return mCollapsedTargetBox.getChildrenBoxExpandBtn();
				}

				/**
				 * A double-click here opens the child's term box instead of tracing. A child is
				 * traced through its Trace Connectivity menu.
				 */
				@Override
				protected EventHandler<MouseEvent> getItemListViewEventHandler() {
					return new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent click) {
							// open termsbox
							if (click.getButton() == MouseButton.PRIMARY) {
								if(click.getClickCount() == 2) {
									if (getSelectedItem() != null) {
										openChildTermBox(getSelectedItem());
									}
								}
							}
						}
					};
				}

				/**
				 * Mirrors ItemListCell but installs the child-device context menu and no drag
				 * handlers. Child device rows can therefore be neither dragged nor dropped on;
				 * connections to a child go through its term box.
				 */
				@Override
				protected Callback<ListView<Device>, ListCell<Device>> getItemListCellFactory() {
					return new Callback<ListView<Device>, ListCell<Device>>() {
						@Override public ListCell<Device> call(ListView<Device> termList) {
							return new ListCell<Device>() {
								@Override protected void updateItem(Device item, boolean empty) {
									super.updateItem(item, empty);
									setContextMenu(getChildDevContextMenu(item));
									if (item != null && !empty) {
										if (isHighLight(item)) {
											if (isSelected()) {
												setStyle(SELECTED_HIGHLIGHT_STYLE);
											} else {
												setStyle(HIGHLIGHT_STYLE);
											}
										} else {
											setStyle(ChildrenBox.this.getStyle());
										}
										setGraphic(new ImageView(getShowedImage(item)));
										setText(getShowedStr(item));
									} else {
										setText(null);
										setGraphic(null);
										setStyle(ChildrenBox.this.getStyle());
									}
								}
							};
						}
					};
				}
			}

			/*******************************************************************************************************************
			 * BoxForTerm
			 ******************************************************************************************************************/
			private abstract class TermBox extends ItemsBox<Term>{

				/**
				 * Shared base of the target's term box and the child term boxes. The list comes
				 * from getBoxOwnerTemplate, so a subclass must be able to answer that before
				 * calling init().
				 */
				private List<Term> mTerms;

				private FilteredList<Term> mFilteredList;
				private AListView<Term> mTermsListView;

				public TermBox(DeviceTemplate devT, String title) {
					super(title, OrbitJFXImages.TERMS);
				}

				@Override
				protected int getNumItems() {
					return mTerms.size();
				}

				/**
				 * Terms of the owner template, sorted with Term.NAME_COMPARATOR and cached until
				 * reloadItems clears them.
				 */
				@Override
				public List<Term> getItems() {
					if (mTerms == null) {
						mTerms = AUtil.arrayList(getBoxOwnerTemplate().getTerms());
						Collections.sort(mTerms, Term.NAME_COMPARATOR);
					}
					return mTerms;
				}

				@Override
				public void refresh() {
					refreshInfo();
					refreshItemFilter();
					mTermsListView.refresh();
				}

				/**
				 * Same reload order as NetsBox.reloadItems: clear the cache, refill, replace the
				 * FilteredList, update the picker, then refresh.
				 */
				@Override
				public void reloadItems() {
					// reset the terms
					mTerms = null;
					// refresh the ListView
					mFilteredList = new FilteredList<>(getItemsObservableList());
					mTermsListView.setItems(mFilteredList);
					mItemSelectMenuItem.refreshItems(getItemsObservableList());
					// refresh the Term Box infomation
					refresh();
				}

				@Override
				protected Node getItemsPaneNode() {
					if (mTermsListView == null) {
						mFilteredList = new FilteredList<>(getItemsObservableList(), data -> true);
						mTermsListView = new AListView<>(mFilteredList);
						mTermsListView.enableSearchByKeyTyped(item -> item.getName());
						mTermsListView.setCachedCellFactory(getItemListCellFactory());
						mTermsListView.setOnMouseClicked(getItemListViewEventHandler());
						mTermsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
					}
					return mTermsListView;
				}

				@Override
				protected void refreshItemFilter() {
					mFilteredList.setPredicate(this::isVisibleItem);
				}

				@Override
				protected Term getSelectedItem() {
					return mTermsListView.getSelectionModel().getSelectedItem();
				}

				@Override
				protected List<Term> getSelectedItems() {
					return mTermsListView.getSelectionModel().getSelectedItems();
				}

				@Override
				protected String getShowedStr(Term item) {
					return item.getName();
				}

				@Override
				protected void loadFiltersMenu() {
					super.loadFiltersMenu();
					addConditionFilterMenuItem(new SeparatorMenuItem());
					addConditionFilterMenuItem(FilterMenuItems.getTermFilterMenuItems(this::refreshItemFilter));
				}

				protected void scrollTo(Set<Term> terms) {
					mTermsListView.scrollTo(terms);
				}

				/**
				 * Several selected terms open the user bulk rename dialog; one opens the single
				 * rename dialog on the clicked term. In both cases this box reloads only when the
				 * window is closed. TermBox.this is needed because the anonymous WindowAdapter
				 * rebinds this.
				 */
				protected MenuItem getMenuRename(Term item) {
					MenuItem menuItemRename = new MenuItem("Rename");
					menuItemRename.setOnAction(e -> SwingUtilities.invokeLater(() -> {
						List<Term> selectedItems = getSelectedItems();
						AJFXDesignDialog ui = null;
						if (selectedItems.size() > 1) {
							ui = UserBulkRenameTermUI.showUI(NetListEditorUI.this, getTargetDevPath(), selectedItems);
						} else {
							ui = TermRenameUI.showUI(NetListEditorUI.this, item);
						}
						ui.addWindowListener(new WindowAdapter() {
							@Override
							public void windowClosed(WindowEvent e) {
								Platform.runLater(TermBox.this::reloadItems);
							}
						});
					}));
					return menuItemRename;
				}

				/**
				 * Graphs the term's net under the given path, so a child's term is drawn in the
				 * child's own path.
				 */
				protected MenuItem getMenuGraphTerms(Term item, DevicePath devP) {
					MenuItem menuItemGraphNet = new MenuItem("Graph Term");
					menuItemGraphNet.setGraphic(new ImageView(OrbitJFXImages.GRAPHNET));
					menuItemGraphNet.setOnAction(e -> SwingUtilities.invokeLater(() ->
						NetGraphPanel.showNetGraph(OrbitIO.getMainWindow(), devP, item.getNet(), true, false
						)));
					return menuItemGraphNet;
				}
			}

			/*******************************************************************************************************************
			 * PinDevice Box
			 ******************************************************************************************************************/
			private abstract class PinDeviceBox extends DeviceBox {

				/**
				 * Base of Bumps and Pads. Each row is a child device whose getTerm() gives the
				 * term used for mapping, and a device without such a term is refused with a
				 * warning. Connections go through that term's parent net in TermMap.
				 */
				public PinDeviceBox(String title, Image titleImage) {
					super(title, titleImage);
					init();
				}

				/**
				 * Cells offer only Show terms, which opens the device's term box beside the list.
				 */
				@Override
				protected ContextMenu getCellContextMenu(Device item) {
					ContextMenu contextMenu = new ContextMenu();
					if (item != null) {
						contextMenu.getItems().add(getOpenTermBox(item));
					}
					return contextMenu;
				}

				private MenuItem getOpenTermBox(Device device) {
					String menuStr = "Show terms";
					MenuItem menuItem = new MenuItem(menuStr);
					menuItem.setOnAction(e -> openChildTermBox(device));
					return menuItem;
				}

				/**
				 * Reads the parent net from the device pin's existing TermMap. Example: bump b1
				 * mapped to N and dragged term t on M sets t to N. If b1 is unmapped and t is on
				 * M, b1's term is mapped to M.
				 */
				@Override
				protected void connectParentTerm(Device dbObj) {
					/* connect to term
					* if device pin's term has parent net, dragged term's net = that net
					* else if dragged term has net, map device pin's term to it
					* else, doing nothing */
					super.connectParentTerm(dbObj);
					Device devPin = dbObj;
					Term devPinTerm = devPin.getTerm();
					if (devPinTerm == null) {
						ALog.logWarn("The connected device pin '%s' should have one term.", devPin.getName());
						return;
					}

					Term dragedTerm = (Term) mDragedObj;
					Net connectNet = TermMap.getParentNet(devPin, devPinTerm);
					if(connectNet == null) {
						connectNet = dragedTerm.getNet();
						if(connectNet == null) {
							ALog.logWarn("Cannot connect to a device pin '%s' without parent net.", devPin.getName());
							return;
						} else {
							cpMapChildTerm(devPin, devPinTerm, connectNet);
						}
					} else {
						cpTermSetNet(dragedTerm, connectNet);
					}
					ALog.logInfo("Connect term '%s' to device pin '%s' with net '%s'.",
						dragedTerm.getName(), devPin.getName(), connectNet.getName());
				}

				/**
				 * The dragged net is the target, so no net check is made. The device pin's term is
				 * mapped to it.
				 */
				@Override
				protected void connectParentNet(Device dbObj) {
					// map device pin's term to dragged net
					super.connectParentNet(dbObj);
					Device devPin = dbObj;
					Term devPinTerm = devPin.getTerm();
					if (devPinTerm == null) {
						ALog.logWarn("The connected device pin '%s' should have one term.", devPin.getName());
						return;
					}

					Net dragedNet = (Net) mDragedObj;
					cpMapChildTerm(devPin, devPinTerm, dragedNet);
					ALog.logInfo("Connect net '%s' to device pin '%s'.", dragedNet.getName(), devPin.getName());
				}

				/**
				 * The device pin's parent net wins. If it has none, the dragged pin's net is used,
				 * provided it exists and is in use.
				 */
				@Override
				protected void connectParentPin(Device dbObj) {
					/* connect to pin
						* if device pin's term has parent net, dragged pin's net = that net
						* else if dragged pin has a used net, map device pin's term to it
						* else, doing nothing */
					super.connectParentPin(dbObj);
					Device devPin = dbObj;
					Term devPinTerm = devPin.getTerm();
					if (devPinTerm == null) {
						ALog.logWarn("The connected device pin '%s' should have one term.", devPin.getName());
						return;
					}

					PinTemplate dragedPin = (PinTemplate) mDragedObj;
					Net connectNet = TermMap.getParentNet(devPin, devPinTerm);
					if(connectNet == null) {
						connectNet = dragedPin.getNet();
						if(connectNet == null || connectNet.isUnused()) {
							ALog.logWarn("Cannot connect to a device pin '%s' without parent net.", devPin.getName());
							return;
						} else {
							cpMapChildTerm(devPin, devPinTerm, connectNet);
						}
					} else {
						cpPinSetNet(dragedPin, connectNet);
					}
					ALog.logInfo("Connect pin '%s' to device pin '%s' with net %s.",
						dragedPin.getName(), devPin.getName(), connectNet.getName());
				}

				/**
				 * Both device pins must have a term. The parent net of the pin dropped onto wins;
				 * if it has none, the dragged pin's parent net is used to map it.
				 */
				@Override
				protected void connectParentDevPin(Device dbObj) {
					/* connect to parent device pin
					 * if dbObj's term has parent net, map dragged device pin's term to it
					 * else if dragged device pin's term has parent net, map dbObj's term to it
					 * else, doing nothing */
					super.connectParentDevPin(dbObj);
					Device devPin = dbObj;
					Term devPinTerm = devPin.getTerm();
					if (devPinTerm == null) {
						ALog.logWarn("The connected device pin '%s' should have one term.", devPin.getName());
						return;
					}

					Device dragedDevPin = (Device) mDragedObj;
					Term dragedDevPinTerm = dragedDevPin.getTerm();
					if (dragedDevPinTerm == null) {
						ALog.logWarn("The connected device pin '%s' should have one term.", dragedDevPin.getName());
						return;
					}

					Net connectNet = TermMap.getParentNet(devPin, devPinTerm);
					if(connectNet == null) {
						connectNet = TermMap.getParentNet(dragedDevPin, dragedDevPinTerm);
						if(connectNet == null) {
							ALog.logWarn("Cannot connect to a device pin '%s' without parent net.", dbObj.getName());
							return;
						} else {
							cpMapChildTerm(devPin, devPinTerm, connectNet);
						}
					} else {
						cpMapChildTerm(dragedDevPin, dragedDevPinTerm, connectNet);
					}
					ALog.logInfo("Connect device pin '%s' to device pin '%s' with net '%s'.",
						dragedDevPin.getName(), devPin.getName(), connectNet.getName());
				}

				/**
				 * The child term's device comes from mDragedObjOwner. The device pin's parent net
				 * wins over the child term's parent net.
				 */
				@Override
				protected void connectChildTerm(Device dbObj) {
					/* connect to child term
					 * if dbObj's term has parent net, map dragged child term to it
					 * else if dragged child term has parent net, map dbObj's term to it
					 * else, doing nothing */
					super.connectChildTerm(dbObj);
					Device devPin = dbObj;
					Term devPinTerm = devPin.getTerm();
					if (devPinTerm == null) {
						ALog.logWarn("The connected device pin '%s' should have one term.", devPin.getName());
						return;
					}

					Term dragedChildTerm = (Term) mDragedObj;
					Device dragedchildDev = mDragedObjOwner;
					Net connectNet = TermMap.getParentNet(devPin, devPinTerm);
					if(connectNet == null) {
						connectNet = TermMap.getParentNet(dragedchildDev, dragedChildTerm);
						if(connectNet == null) {
							ALog.logWarn("Cannot connect to a device pin '%s' without parent net.", devPin.getName());
							return;
						} else {
							cpMapChildTerm(devPin, devPinTerm, connectNet);
						}
					} else {
						cpMapChildTerm(dragedchildDev, dragedChildTerm, connectNet);
					}

					ALog.logInfo("Connect '%s' term '%s' to parent device pin '%s' with net '%s'.",
						dragedchildDev.getName(), dragedChildTerm.getName(), devPin.getName(), connectNet.getName());
				}
			}

			/*******************************************************************************************************************
			 * DevicesBox Interface
			 ******************************************************************************************************************/
			private abstract class DeviceBox extends ItemsBox<Device> {

				/**
				 * Shows the child devices and, to their right in a split pane, per-device
				 * ChildTermBoxes. dev2TermBox keeps every box that was opened, even after it is
				 * collapsed, so reopening reuses it and refresh, reload and scroll reach all of
				 * them.
				 */
				private FilteredList<Device> mFilteredList;
				private AListView<Device> mDevListView;
				private Map<Device, ChildTermBox> dev2TermBox;

				protected SplitPane mMainPane;
				/**
				 * childDevs is filled by each subclass's getItems and cleared by reloadItems.
				 * getNumItems reads it directly.
				 */
				protected List<Device> childDevs;

				public DeviceBox(String title, Image titleImage) {
					super(title, titleImage);
				}

				/**
				 * Also refreshes every ChildTermBox in dev2TermBox, collapsed ones included.
				 */
				@Override
				public void refresh() {
					refreshInfo();
					refreshItemFilter();
					mDevListView.refresh();
					dev2TermBox.forEach((dev, termBox) -> termBox.refresh());
				}

				/**
				 * Iterates over a copy of the entries, because stale entries are removed from
				 * dev2TermBox inside the loop. A box is dropped from both the pane and the map
				 * when its device's parent is no longer the target template, for example after the
				 * path changes. Every other box reloads its terms.
				 */
				@Override
				public void reloadItems() {
					// reset the devices
					childDevs = null;
					//reset the childTerBoxNode
					for (Map.Entry<Device, ChildTermBox> entry : AUtil.arrayList(dev2TermBox.entrySet())) {
						Device dev = entry.getKey();
						ChildTermBox box = entry.getValue();
						if (dev.getParent() != getTargetDevT()) {
							mMainPane.getItems().remove(box);
							dev2TermBox.remove(dev);
						} else {
							box.reloadItems();
						}
					}
					// refresh the ListView
					mFilteredList = new FilteredList<>(getItemsObservableList());
					mDevListView.setItems(mFilteredList);
					mItemSelectMenuItem.refreshItems(getItemsObservableList());
					// refresh the Device Box infomation
					refresh();
				}

				/**
				 * The list view is built only once, but each call creates a new dev2TermBox and
				 * mMainPane around it. Child term boxes are added to the pane from the latest
				 * call.
				 */
				@Override
				protected Node getItemsPaneNode() {
					if (mDevListView == null) {
						mFilteredList = new FilteredList<>(getItemsObservableList(), data -> true);
						mDevListView = new AListView<>(mFilteredList);
						mDevListView.enableSearchByKeyTyped(item -> item.getName());
						mDevListView.setCachedCellFactory(getItemListCellFactory());
						mDevListView.setOnMouseClicked(getItemListViewEventHandler());
						mDevListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
					}

					dev2TermBox = new HashMap<>();
					mMainPane = new SplitPane();

					VBox.setVgrow(mDevListView, Priority.ALWAYS);
					VBox childDevsBox = new VBox(0, mDevListView);
					mMainPane.getItems().add(childDevsBox);
					VBox.setVgrow(mMainPane, Priority.ALWAYS);
					return mMainPane;
				}

				@Override
				protected void refreshItemFilter() {
					mFilteredList.setPredicate(this::isVisibleItem);
				}

				@Override
				protected int getNumItems() {
					return childDevs.size();
				}

				@Override
				protected Device getSelectedItem() {
					return mDevListView.getSelectionModel().getSelectedItem();
				}

				@Override
				protected List<Device> getSelectedItems() {
					return mDevListView.getSelectionModel().getSelectedItems();
				}

				@Override
				protected Set<Net> getSelectedItemConnectNet() {
					Device selectedItem = getSelectedItem();
					if (selectedItem == null) {
						return Collections.emptySet();
					}
					return getConnectNet(selectedItem);
				}

				/**
				 * Collects the parent nets of all the child's TermMaps. Example: child c with term
				 * a mapped to N and term b mapped to M gives N and M. An unmapped child gives an
				 * empty set, which clears the trace.
				 */
				protected Set<Net> getConnectNet(Device childDev) {
					return TermMap.getTermMaps(childDev).stream()
						.map(m -> m.getParentNet()).collect(Collectors.toSet());
				}

				/**
				 * A device is highlighted when it has a TermMap onto any traced net.
				 */
				@Override
				protected boolean isHighLight(Device item) {
					return item != null && mTracedNets.stream().anyMatch(
					net -> TermMap.getTermMaps(item, net).hasNext()
					);
				}

				@Override
				protected String getShowedStr(Device item) {
					return item.getName();
				}

				@Override
				protected Image getShowedImage(Device item) {
					Icon devIcon = DbExplorerPanel.getIconForDevice(item);
					return JFXUtil.getFxImage(devIcon);
				}

				@Override
				protected Device getBoxOwner() {
					return getTargetDev();
				}

				@Override
				protected DeviceTemplate getBoxOwnerTemplate() {
					return getTargetDevT();
				}

				/**
				 * Scrolls to the non-pin children mapped to traced nets, then lets each
				 * ChildTermBox scroll to its own traced terms.
				 */
				@Override
				public void scrollToTraced() {
					Set<Device> traceditems = new HashSet<>();
					for (Net net :mTracedNets) {
						for (Device dev : TermMap.getChildDevices(net)) {
							if (!dev.isPin()) {
								traceditems.add(dev);
							}
						}
					}
					scrollTo(traceditems);
					dev2TermBox.forEach((dev, termBox) -> termBox.scrollToTraced());
				}

				@Override
				protected void setTiTleMenu() {
					super.setTiTleMenu();
					addTitleMenuItem(new SeparatorMenuItem());
					addTitleMenuItem(getExpandAllMenu());
					addTitleMenuItem(getCollapseAllMenu());
				}

				/**
				 * More than 10 children ask for confirmation first, and anything but OK cancels.
				 * Example: 25 children prompt, while 8 open at once. Each open goes through
				 * openChildTermBox, which skips boxes that are already shown.
				 */
				private MenuItem getExpandAllMenu() {
					MenuItem menuItem = new MenuItem("Expand all children");
					menuItem.setOnAction(e -> {
						int numItems = getNumItems();
						if (numItems > 10) {
							Optional<ButtonType> result = SlowOperationAlert.showLargeNumUIAlert(NetListEditorUI.this, numItems);
							if (result.isEmpty() || result.get() != ButtonType.OK) {
								return;
							}
						}
						getItems().forEach(this::openChildTermBox);
					});
					return menuItem;
				}

				/**
				 * Gets or creates the device's box and adds it to the pane only if it is not there
				 * yet, so repeated opens do not duplicate it.
				 */
				protected void openChildTermBox(Device device) {
					ChildTermBox childTermBox = getChildTermBox(device);
					if (!mMainPane.getItems().contains(childTermBox)) {
						mMainPane.getItems().add(childTermBox);
					}
				}

				/*******************************************************************************************************************
				 * ChildDev ContextMenu
				 ******************************************************************************************************************/
				protected ContextMenu getChildDevContextMenu(Device childDev) {
					ContextMenu contextMenu = new ContextMenu();
					contextMenu.getItems().addAll(getChildDevMenuItems(childDev));
					return contextMenu;
				}

				/**
				 * The child's path is built from the current target path, so the bulk dialogs act
				 * on the child in its context. Unmap all parent nets appears only if the child has
				 * at least one TermMap.
				 */
				private List<MenuItem> getChildDevMenuItems(Device childDev) {
					if (childDev == null) {
						return Collections.emptyList();
					}
					List<MenuItem> menuItems = new ArrayList<>();
					DevicePath childDevPath = new DevicePath(getTargetDevPath(), childDev);

					MenuItem bulkRenameTermMenu = getBulkRenameTermMenu(childDevPath);
					menuItems.add(bulkRenameTermMenu);

					Menu menuBulkMap = getBulkMapMenu(childDevPath);
					menuItems.add(menuBulkMap);

					Menu menuBulkCreate = getBulkCreateMenu(childDevPath);
					menuItems.add(menuBulkCreate);

					if (TermMap.getTermMaps(childDev).hasNext()) {
						MenuItem menuUnmapParentNets = getMenuUnmapParentNets(childDev);
						menuItems.add(menuUnmapParentNets);
					}

					MenuItem traceConnMenuItem = getTraceConnMenuItem(childDev);
					menuItems.add(traceConnMenuItem);

					return menuItems;
				}

				/**
				 * Reloads this device box, which also reloads its open ChildTermBoxes.
				 */
				private MenuItem getBulkRenameTermMenu(DevicePath childDevPath) {
					MenuItem menuItem = new MenuItem("Bulk rename terms");
					menuItem.setOnAction(e ->
						SwingUtilities.invokeLater(() -> {
							BulkRenameTermUI ui = BulkRenameTermUI.showUI(NetListEditorUI.this, childDevPath);
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(DeviceBox.this::reloadItems);
								}
							});
						}));
					return menuItem;
				}

				private Menu getBulkMapMenu(DevicePath childDevPath) {
					Menu menuBulkMap = new Menu("Bulk map");
					MenuItem menuBulkMapParentNet = getMenuBulkMapParentNet(childDevPath);
					menuBulkMap.getItems().add(menuBulkMapParentNet);
					MenuItem menuBulkMapParentTerm = getMenuBulkMapParentTerm(childDevPath);
					menuBulkMap.getItems().add(menuBulkMapParentTerm);
					return menuBulkMap;
				}

				private Menu getBulkCreateMenu(DevicePath childDevPath) {
					Menu menuBulkMap = new Menu("Bulk create");

					MenuItem menuBulkToParentNet = getBulkCreateParentNetMenu(childDevPath);
					menuBulkMap.getItems().add(menuBulkToParentNet);

					MenuItem menuBulkToParentTerm = getBulkCreateParentTermMenu(childDevPath);
					menuBulkMap.getItems().add(menuBulkToParentTerm);

					MenuItem menuBulkFromParentNet = getBulkCreateFromParentNetMenu(childDevPath);
					menuBulkMap.getItems().add(menuBulkFromParentNet);

					MenuItem menuBulkFromParentTerm = getBulkCreateFromParentTermMenu(childDevPath);
					menuBulkMap.getItems().add(menuBulkFromParentTerm);
					return menuBulkMap;
				}

				/**
				 * Runs unmapAll on the device as a Cp command on the Swing thread. A refresh is
				 * enough afterwards, because the lists do not change.
				 */
				private MenuItem getMenuUnmapParentNets(Device childDev) {
					MenuItem menuUnmapParentNets = new MenuItem("Unmap all parent nets");
					menuUnmapParentNets.setOnAction(e -> SwingUtilities.invokeLater(() -> {
						cpTermMapUnmapAll(childDev);
						Platform.runLater(mTargetDevTPane::refresh);
					}));
					return menuUnmapParentNets;
				}

				/**
				 * Bulk mapping changes only mappings, so closing the dialog refreshes instead of
				 * reloading. The To Parent Terms entry below does the same.
				 */
				private MenuItem getMenuBulkMapParentNet(DevicePath childDevPath) {
					MenuItem menuItemRename = new MenuItem("To Parent Nets");
					menuItemRename.setOnAction(e ->
						SwingUtilities.invokeLater(() -> {
							BulkMapNetTermUI ui = BulkMapNetTermUI.showUI(NetListEditorUI.this, childDevPath);
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(mTargetDevTPane::refresh);
								}
							});
						}));
					return menuItemRename;
				}

				private MenuItem getMenuBulkMapParentTerm(DevicePath childDevPath) {
					MenuItem menuItemRename = new MenuItem("To Parent Terms");
					menuItemRename.setOnAction(e ->
						SwingUtilities.invokeLater(() -> {
							BulkMapTermTermUI ui = BulkMapTermTermUI.showUI(NetListEditorUI.this, childDevPath);
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(mTargetDevTPane::refresh);
								}
							});
						}));
					return menuItemRename;
				}

				/**
				 * Bulk creation can add parent nets, parent terms or child terms, so closing each
				 * of these four dialogs reloads the whole panel.
				 */
				private MenuItem getBulkCreateParentNetMenu(DevicePath childDevPath) {
					MenuItem menuItemRename = new MenuItem("To Parent Nets");
					menuItemRename.setOnAction(e ->
						SwingUtilities.invokeLater(() -> {
							ChildTerm2ParentNetBulkCreateUI ui = ChildTerm2ParentNetBulkCreateUI.showUI(NetListEditorUI.this, childDevPath);
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(mTargetDevTPane::reloadItems);
								}
							});
						}));

					return menuItemRename;
				}

				private MenuItem getBulkCreateParentTermMenu(DevicePath childDevPath) {
					MenuItem menuItemRename = new MenuItem("To Parent Terms");
					menuItemRename.setOnAction(e ->
						SwingUtilities.invokeLater(() -> {
							ChildTerm2ParentTermBulkCreateUI ui = ChildTerm2ParentTermBulkCreateUI.showUI(NetListEditorUI.this, childDevPath);
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(mTargetDevTPane::reloadItems);
								}
							});
						}));
					return menuItemRename;
				}

				private MenuItem getBulkCreateFromParentNetMenu(DevicePath childDevPath) {
					MenuItem menuItemRename = new MenuItem("From Parent Nets");
					menuItemRename.setOnAction(e ->
						SwingUtilities.invokeLater(() -> {
							ParentNet2ChildTermBulkCreateUI ui = ParentNet2ChildTermBulkCreateUI.showUI(NetListEditorUI.this, childDevPath);
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(mTargetDevTPane::reloadItems);
								}
							});
						}));
					return menuItemRename;
				}

				private MenuItem getBulkCreateFromParentTermMenu(DevicePath childDevPath) {
					MenuItem menuItemRename = new MenuItem("From Parent Terms");
					menuItemRename.setOnAction(e ->
						SwingUtilities.invokeLater(() -> {
							ParentTerm2ChildTermBulkCreateUI ui = ParentTerm2ChildTermBulkCreateUI.showUI(NetListEditorUI.this, childDevPath);
							ui.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosing(WindowEvent e) {
									Platform.runLater(mTargetDevTPane::reloadItems);
								}
							});
						}));
					return menuItemRename;
				}

				/**
				 * Has the same effect as a double-click in the other boxes: the trace is replaced
				 * by the child's parent nets, every shown box scrolls, and all of them restyle.
				 */
				private MenuItem getTraceConnMenuItem(Device childDev) {
					MenuItem menuItemRename = new MenuItem("Trace Connectivity");
					menuItemRename.setOnAction(e -> {
						Set<Net> selectedItemConnectNet = getConnectNet(childDev);
						if (selectedItemConnectNet != null) {
							mTracedNets.clear();
							mTracedNets.addAll(selectedItemConnectNet);
							TargetDevTPanel.this.scrollToTraced();
							TargetDevTPanel.this.refresh();
						}
					});
					return menuItemRename;
				}

				/*******************************************************************************************************************
				 * Collapse
				 ******************************************************************************************************************/
				private MenuItem getCollapseAllMenu() {
					// Removes the open ChildTermBoxes from the pane but keeps them in dev2TermBox,
					// so their filters and selection survive and Expand reopens them.
					MenuItem menuItem = new MenuItem("Collapse all children");
					menuItem.setOnAction(e -> dev2TermBox.forEach((dev, termBox) -> {
						if (mMainPane.getItems().contains(termBox)) {
							mMainPane.getItems().remove(termBox);
						}
					}));
					return menuItem;
				}

				/*******************************************************************************************************************
				 * ChildTerm Box
				 ******************************************************************************************************************/
				protected ChildTermBox getChildTermBox(Device dev) {
					// computeIfAbsent creates at most one box per device until reloadItems drops
					// that device.
					return dev2TermBox.computeIfAbsent(dev, d -> new ChildTermBox(dev));
				}

				protected void scrollTo(Set<Device> terms) {
					mDevListView.scrollTo(terms);
				}

				/**
				 * Terms of one child device, shown beside the Children, Bumps or Pads list.
				 * mChildDev must be set before init(), because getItems, menus and filters all
				 * read it through getBoxOwner.
				 */
				protected class ChildTermBox extends TermBox {

					private Device mChildDev;

					public ChildTermBox(Device childDev) {
						super(childDev.getTemplate(), childDev.getName());
						mChildDev = childDev;
						init();
					}

					/**
					 * Up-arrow icon for terms mapped to a parent net. Unmapped terms show none.
					 */
					@Override
					protected Image getShowedImage(Term item) {
						if (TermMap.getParentNet(mChildDev, item) == null) {
							return null;
						} else {
							return OrbitJFXImages.NETMAP_UP;
						}
					}

					/**
					 * Counts this child's terms mapped to traced nets. Example: child terms a and
					 * b mapped to traced N and c mapped to traced M give 3 matches.
					 */
					@Override
					protected int getNumMatches() {
						return mTracedNets.stream().mapToInt(net ->
						(int) AUtil.count(TermMap.getChildTerms(getBoxOwner(), net))
						).sum();
					}

					@Override
					public void scrollToTraced() {
						Set<Term> traceditems = mTracedNets.stream()
								.flatMap(net -> TermMap.getChildTerms(mChildDev, net).stream())
								.collect(Collectors.toSet());
						scrollTo(traceditems);
					}

					/**
					 * The title menu repeats the child-device context menu, so the bulk actions
					 * can also be reached from an open box.
					 */
					@Override
					protected void setTiTleMenu() {
						super.setTiTleMenu();
						addTitleMenuItem(new SeparatorMenuItem());
						addTitleMenuItem(getChildDevMenuItems(getBoxOwner()));
					}

					@Override
					protected void loadFiltersMenu() {
						super.loadFiltersMenu();
						addConditionFilterMenuItem(new SeparatorMenuItem());
						addConditionFilterMenuItem(FilterMenuItems.getChildTermFilterMenuItems(this::refreshItemFilter, getBoxOwner()));
					}

					@Override
					protected TargetBoxExpandBtn getExpandBtn() {
						return null; // child term box will be closed by collapse btn
					}

					/**
					 * Overridden because the base version needs an expand button and this box has
					 * none. The replacement button just removes the box from the device box's
					 * split pane.
					 */
					@Override
					protected AJFXButton newCollapseBtn() {
						return new ChildTermCollapseBtn();
					}

					/**
					 * Traces the parent net the selected term is mapped to, or nothing if the term
					 * is unmapped.
					 */
					@Override
					protected Set<Net> getSelectedItemConnectNet() {
						TermMap termMap = TermMap.getTermMap(mChildDev, getSelectedItem());
						return termMap == null ? Collections.emptySet(): AUtil.hashSet(termMap.getParentNet());
					}

					/**
					 * The highlight follows the term's mapping: a child term is lit when the
					 * parent net it is mapped to is traced.
					 */
					@Override
					protected boolean isHighLight(Term item) {
						TermMap termMap = TermMap.getTermMap(mChildDev, item);
						return termMap != null && mTracedNets.contains(termMap.getParentNet());
					}

					/**
					 * Here the drop target is a child term, so its net is the parent net from its
					 * TermMap. Example: child term x mapped to N and dragged parent term t on M
					 * sets t to N. If x is unmapped and t is on M, x is mapped to M.
					 */
					@Override
					protected void connectParentTerm(Term dbObj) {
						/* connect to term
						* if child term has parent net, dragged term's net = that net
						* else if dragged term has net, map child term to dragged term's net
						* else, doing nothing */
						super.connectParentTerm(dbObj);
						Term dragedParentTerm = (Term) mDragedObj;
						Device childDev = getBoxOwner();
						// map childDev & draged parent net & target dev-term
						Net connectNet = TermMap.getParentNet(childDev, dbObj);
						if(connectNet == null) {
							connectNet = dragedParentTerm.getNet();
							if(connectNet == null) {
								ALog.logWarn("Cannot connect to a term '%s' without net.", dragedParentTerm.getName());
								return;
							} else {
								cpMapChildTerm(childDev, dbObj, connectNet);
							}
						} else {
							cpTermSetNet(dragedParentTerm, connectNet);
						}
						ALog.logInfo("Connect term '%s' to '%s' term '%s' with net '%s'.",
							dragedParentTerm.getName(), childDev.getName(), dbObj.getName(), connectNet.getName());
					}

					/**
					 * Maps this child term to the dragged parent net, with no check of an existing
					 * mapping.
					 */
					@Override
					protected void connectParentNet(Term dbObj) {
						/* connect to net
						* map = <child dev, term(dbObj), draged parent net>*/
						super.connectParentNet(dbObj);
						Net dragedParentNet = (Net) mDragedObj;
						Device childDev = getBoxOwner();
						// map childDev & draged parent net & target dev-term
						cpMapChildTerm(childDev, dbObj, dragedParentNet);
						ALog.logInfo("Connect net '%s' to '%s' term '%s'.",
							dragedParentNet.getName(), childDev.getName(), dbObj.getName());
					}

					/**
					 * The child term's parent net wins. If it has none, the dragged pin's net is
					 * used, provided it exists and is in use.
					 */
					@Override
					protected void connectParentPin(Term dbObj) {
						/* connect to pin
						 * if child term has parent net, dragged pin's net = that net
						 * else if dragged pin has a used net, map child term to it
						 * else, doing nothing */
						super.connectParentPin(dbObj);
						PinTemplate dragedPin = (PinTemplate) mDragedObj;
						Device childDev = getBoxOwner();
						Net connectNet = TermMap.getParentNet(childDev, dbObj);
						if(connectNet == null) {
							connectNet = dragedPin.getNet();
							if(connectNet == null || connectNet.isUnused()) {
								ALog.logWarn("Cannot connect to a term '%s' without net.", dbObj.getName());
								return;
							} else {
								cpMapChildTerm(childDev, dbObj, connectNet);
							}
						} else {
							cpPinSetNet(dragedPin, connectNet);
						}
						ALog.logInfo("Connect pin '%s' to '%s' term '%s' with net '%s'.",
							dragedPin.getName(), childDev.getName(), dbObj.getName(), connectNet.getName());
					}

					@Override
					protected void connectParentDevPin(Term dbObj) {
						/* connect to parent device pin
						* if child term has parent net, map dragged device pin's term to it
						* else if dragged device pin's term has parent net, map child term to it
						* else, doing nothing */
						super.connectParentDevPin(dbObj);
						Device dragedDevPin = (Device) mDragedObj;
						Term dragedDevPinTerm = dragedDevPin.getTerm();
						if (dragedDevPinTerm == null) {
							ALog.logWarn("The connected device pin '%s' should have one term.", dragedDevPin.getName());
							return;
						}

						Device childDev = getBoxOwner();
						Net connectNet = TermMap.getParentNet(childDev, dbObj);
						if(connectNet == null) {
							connectNet = TermMap.getParentNet(dragedDevPin, dragedDevPinTerm);
							if(connectNet == null) {
								ALog.logWarn("Cannot connect to a term '%s' without net.", dbObj.getName());
								return;
							} else {
								cpMapChildTerm(childDev, dbObj, connectNet);
							}
						} else {
							cpMapChildTerm(dragedDevPin, dragedDevPinTerm, connectNet);
						}
						ALog.logInfo("Connect device pin '%s' to '%s' term '%s' with net '%s'.",
							dragedDevPin.getName(), childDev.getName(), dbObj.getName(), connectNet.getName());
					}

					/**
					 * Connects two child terms, possibly of different child devices, through one
					 * shared parent net. The parent net of the term dropped onto wins; otherwise
					 * the dragged term's parent net is used.
					 */
					@Override
					protected void connectChildTerm(Term dbObj) {
						// connect to child term
						super.connectChildTerm(dbObj);
						Term dragedChildTerm = (Term) mDragedObj;
						Device dragedChildDev = mDragedObjOwner;
						Device childDev = getBoxOwner();

						Net connectNet = TermMap.getParentNet(childDev, dbObj);
						if(connectNet == null) {
							connectNet = TermMap.getParentNet(dragedChildDev, dragedChildTerm);
							if(connectNet == null) {
								ALog.logWarn("Cannot connect to a term '%s' without net.", dragedChildTerm.getName());
								return;
							} else {
								cpMapChildTerm(childDev, dbObj, connectNet);
							}
						} else {
							cpMapChildTerm(dragedChildDev, dragedChildTerm, connectNet);
						}
						ALog.logInfo("Connect '%s' term '%s' to '%s' term '%s' with net '%s'.",
							dragedChildDev.getName(), dragedChildTerm.getName(), childDev.getName(), dbObj.getName(), connectNet.getName());
					}

					@Override
					protected Device getBoxOwner() {
						return mChildDev;
					}

					@Override
					protected DeviceTemplate getBoxOwnerTemplate() {
						return mChildDev.getTemplate();
					}

					/**
					 * Unmap here removes the selected child terms' mappings to their parent nets.
					 */
					@Override
					protected ContextMenu getCellContextMenu(Term item) {
						ContextMenu contextMenu = new ContextMenu();

						if (item != null) {
							contextMenu.getItems().add(getMenuRename(item));
							contextMenu.getItems().add(getMenuUnmap());
							contextMenu.getItems().add(new SeparatorMenuItem());
							contextMenu.getItems().add(getMenuDelete());
							contextMenu.getItems().add(new SeparatorMenuItem());
							contextMenu.getItems().add(getMenuGraphTerms(item, new DevicePath(getTargetDevPath(), mChildDev)));
							contextMenu.getItems().add(getMenuDetails(item));
						}
						return contextMenu;
					}

					/**
					 * The selection is set with the child's device path so that the Cp command
					 * finds the terms under that child. It is cleared afterwards.
					 */
					private MenuItem getMenuUnmap() {
						MenuItem menuItem = new MenuItem("Unmap parent net");
						menuItem.setOnAction(e -> SwingUtilities.invokeLater(() -> {
							List<Term> selectedItems = getSelectedItems();
							CpHelper.cpClearSelection();
							CpHelper.cpSelect(new DevicePath(getTargetDevPath(), getBoxOwner()), selectedItems);
							cpUnmapParentNetOfSelectedTerms();
							CpHelper.cpClearSelection();
							Platform.runLater(mTargetDevTPane::refresh);
						}));
						return menuItem;
					}

					private MenuItem getMenuDetails(Term item) {
						MenuItem menuItemDetails = new MenuItem("Details");
						menuItemDetails.setOnAction(e -> SwingUtilities.invokeLater(() -> {
							AAppView view = OrbitIO.getGuiWorkspace().getView(NetListEditorUI.this.getDb());
							DevicePath devPath = new DevicePath(getTargetDevPath(), getBoxOwner());
							DbObjectDetailsUI.show(NetListEditorUI.this, item, devPath, view);
						}));
						return menuItemDetails;
					}

					/**
					 * Minimize button of a child term box. The box stays in dev2TermBox, so it can
					 * be reopened as it was.
					 */
					private class ChildTermCollapseBtn extends AJFXButton {

						public ChildTermCollapseBtn() {
							super(OrbitIcons.WIN_MINIMIZE,  "Minimize");
							transparentBorder();
							setPadding(new Insets(0.0));

							setCollapseAction();
						}

						protected void setCollapseAction() {
							setOnAction(e -> mMainPane.getItems().remove(ChildTermBox.this));
						}
					}
				}
			}

			/*****************************************************************************************************
			 * ItemsBox (Abstract)
			 *
			 * title menu with filters, info label, cell menu,
			 * highlight of traced items and drag & drop connection
			 * *****************************************************************************************************/
			protected abstract class ItemsBox<T extends DbObject> extends VBox {

				/**
				 * Base of every list box: a title menu button with filters, an optional collapse
				 * button, an info label with item and match counts, and list cells with trace
				 * highlighting and drag and drop. Subclasses call init() at the end of their
				 * constructor, once their own fields are set.
				 */
				private final Image titleImage;
				private final String title;
				private Label mInfoLabel;
				private AJFXMenuButton mTiltleMenuBtn;
				private AJFXButton mCollapseBtn;
				private Menu mFiltersMenu;
				private Menu mConditionFiltersMenu;
				private Menu mValueFiltersMenu;

				/**
				 * Value filter that lists every item by its shown string. Each reloadItems hands
				 * it the new items, so its choices follow the list.
				 */
				protected ItemSelectMenuItem<T> mItemSelectMenuItem;

				public ItemsBox(String title, Image titleImage) {
					super(2);
					this.titleImage = titleImage;
					this.title = title;
				}

				public abstract List<T> getItems();

				public abstract void reloadItems();

				public abstract void refresh();

				public abstract void scrollToTraced();

				protected abstract TargetBoxExpandBtn getExpandBtn();

				protected abstract Node getItemsPaneNode();

				protected abstract T getSelectedItem();

				protected abstract List<T> getSelectedItems();

				protected abstract Set<Net> getSelectedItemConnectNet();

				protected abstract boolean isHighLight(T item);

				protected abstract String getShowedStr(T item);

				protected abstract Image getShowedImage(T item);

				protected abstract Device getBoxOwner();

				protected abstract DeviceTemplate getBoxOwnerTemplate();

				protected abstract int getNumMatches();

				protected abstract int getNumItems();

				protected abstract void refreshItemFilter();

				/**
				 * Pairs this box with its expand button. A box without one must override this, as
				 * ChildTermBox does.
				 */
				protected AJFXButton newCollapseBtn() {
					TargetBoxExpandBtn expandBtn = getExpandBtn();
					if (expandBtn == null) {
						assert false;
						return null;
					}
					return new BoxCollapseBtn(this, expandBtn);
				}

				protected final AJFXButton getCollapseBtn() {
					return mCollapseBtn;
				}

				/**
				 * Wraps getItems() in a new observable list, which also triggers the lazy load.
				 */
				protected final ObservableList<T> getItemsObservableList() {
					return FXCollections.observableArrayList(getItems());
				}

				/*******************************************************************************************************************
				 * init
				 ******************************************************************************************************************/
				protected final void init() {
					// The order matters. setTiTleMenu loads the items through the value filter,
					// then getItemsPaneNode builds the list. mInfoLabel is created last, because
					// getBoxInfo calls getNumItems, which reads the cached list.
					VBox boxTitlePane = new VBox();
					/////////////////////////////////////// Title //////////////////////////////////////////
					HBox topBox = new HBox();
					HBox leftBox = new HBox();
					mTiltleMenuBtn = new AJFXMenuButton(titleImage, title, null);
					mTiltleMenuBtn.setPadding(new Insets(2.0));
					mTiltleMenuBtn.transparentBorder();
					leftBox.getChildren().add(mTiltleMenuBtn);
					setTiTleMenu();
					topBox.getChildren().add(leftBox);
					mCollapseBtn = newCollapseBtn();
					if (mCollapseBtn != null) {
						HBox rightBox = new HBox();
						rightBox.setAlignment(Pos.TOP_RIGHT);
						rightBox.getChildren().add(mCollapseBtn);
						HBox.setHgrow(rightBox, Priority.ALWAYS);
						topBox.getChildren().add(rightBox);
					}
					boxTitlePane.getChildren().add(topBox);
					// The title area keeps its own height, and the list takes the remaining
					// vertical space.
					setVgrow(boxTitlePane, Priority.NEVER);
					///////////////////////////////////////// Box //////////////////////////////////////////
					getChildren().add(boxTitlePane);
					setVgrow(getItemsPaneNode(), Priority.ALWAYS);
					getChildren().add(getItemsPaneNode());
					/////////////////////////////////////// Info //////////////////////////////////////////
					mInfoLabel = new Label(getBoxInfo());
					mInfoLabel.setFont(Font.font(null, FontWeight.EXTRA_LIGHT, 11));
					boxTitlePane.getChildren().add(mInfoLabel);

					// Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the box's minimum width
					// equals its preferred width of 100 pixels.
					setMinWidth(Double.NEGATIVE_INFINITY);
					setPrefWidth(100);
				}

				protected void setTiTleMenu() {
					loadFiltersMenu();
				}

				/**
				 * Builds Filters with two submenus: By values, holding the item picker, and By
				 * condition, starting with the Matched filter. Subclasses append their own
				 * condition filters after calling this. Choosing in the picker re-filters, and
				 * Enter closes the title menu.
				 */
				protected void loadFiltersMenu() {
					mFiltersMenu = new Menu("Filters");
					mConditionFiltersMenu = new Menu("By condition");
					mValueFiltersMenu = new Menu("By values");

					// Term Select Menu
					mItemSelectMenuItem = new ItemSelectMenuItem<>(this::getShowedStr);
					mItemSelectMenuItem.refreshItems(getItemsObservableList());
					mItemSelectMenuItem.setOnAction(e -> refreshItemFilter());
					mItemSelectMenuItem.addKeyPressedListener(key -> {
						if (key == KeyCode.ENTER) {
							mTiltleMenuBtn.hide();
						}
					});
					addValueFilterMenuItem(mItemSelectMenuItem);

					// Matched Menu
					ItemFilters.MatchedFilter<T> filter = new ItemFilters.MatchedFilter<>(this::isHighLight);
					FilterMenuItems.FilterMenuItem<T> matchedFilter = new FilterMenuItems.FilterMenuItem<>(filter, this::refreshItemFilter);
					addConditionFilterMenuItem(matchedFilter);

					addFilterMenuItem(AUtil.arrayList(
							mValueFiltersMenu,
							mConditionFiltersMenu
					));
					addTitleMenuItem(mFiltersMenu);
				}

				/*******************************************************************************************************************
				 * Manage Menu
				 ******************************************************************************************************************/
				protected void addTitleMenuItem(List<MenuItem> menuItems) {
					mTiltleMenuBtn.getItems().addAll(menuItems);
				}

				protected void addTitleMenuItem(MenuItem menuItem) {
					mTiltleMenuBtn.getItems().add(menuItem);
				}

				protected void addFilterMenuItem(List<MenuItem> menuItems) {
					mFiltersMenu.getItems().addAll(menuItems);
				}

				protected void addFilterMenuItem(MenuItem menuItem) {
					mFiltersMenu.getItems().add(menuItem);
				}

				protected void addConditionFilterMenuItem(List<MenuItem> menuItems) {
					mConditionFiltersMenu.getItems().addAll(menuItems);
				}

				protected void addConditionFilterMenuItem(MenuItem menuItem) {
					mConditionFiltersMenu.getItems().add(menuItem);
				}

				protected void addValueFilterMenuItem(List<MenuItem> menuItems) {
					mValueFiltersMenu.getItems().addAll(menuItems);
				}

				protected void addValueFilterMenuItem(MenuItem menuItem) {
					mValueFiltersMenu.getItems().add(menuItem);
				}

				/**
				 * Each call collects the current entries of both submenus, separators included,
				 * and lets FilterMenuItems decide. setPredicate in refreshItemFilter runs this
				 * once per item.
				 */
				protected boolean isVisibleItem(T item) {
					List<MenuItem> filters = new ArrayList<>();
					filters.addAll(mValueFiltersMenu.getItems());
					filters.addAll(mConditionFiltersMenu.getItems());
					return FilterMenuItems.isVisibleItem(filters, item);
				}

				/*******************************************************************************************************************
				 * Refresh
				 ******************************************************************************************************************/
				protected void refreshInfo() {
					mInfoLabel.setText(getBoxInfo());
				}

				/**
				 * Example: 12 items and no trace give " 12 items"; with a trace matching 3, the
				 * text is " 12 items, 3 matches". The leading space is part of the text.
				 */
				private String getBoxInfo() {
					if (mTracedNets.isEmpty()) {
						return String.format(" %d items", getNumItems());
					} else {
						return String.format(" %d items, %d matches", getNumItems(), getNumMatches());
					}
				}

				/******************************************************************************************************
				 * Cell Menu
				 *****************************************************************************************************/
				protected ContextMenu getCellContextMenu(T item) {
					// Default: no context menu. Boxes that offer one override this.
					return null;
				}

				/**
				 * selectedItems is the selection model's list, taken when the menu is built, so it
				 * holds whatever is selected when Delete runs. The Cp selection is replaced with
				 * those items and deleted on the Swing thread, and the panel then reloads on the
				 * FX thread.
				 */
				protected MenuItem getMenuDelete() {
					MenuItem menuItemDelete = new MenuItem("Delete");
					List<T> selectedItems = getSelectedItems();
					menuItemDelete.setOnAction(e -> SwingUtilities.invokeLater(() -> {
						CpHelper.cpClearSelection();
						CpHelper.cpSelect(selectedItems);
						CpHelper.cpDeleteSelected();
						Platform.runLater(mTargetDevTPane::reloadItems);
					}));
					return menuItemDelete;
				}

				/*******************************************************************************************************************
				 * Drawing ListView
				 ******************************************************************************************************************/
				protected Callback<ListView<T>, ListCell<T>> getItemListCellFactory() {
					return list -> new ItemListCell();
				}

				/**
				 * A primary-button double-click replaces the trace with the nets of the selected
				 * item, then scrolls every shown box and restyles them. An empty set clears the
				 * trace.
				 */
				protected EventHandler<MouseEvent> getItemListViewEventHandler(){
					return new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent click) {
							if (click.getButton() == MouseButton.PRIMARY) {
								if(click.getClickCount() == 2) {
									Set<Net> selectedItemConnectNet = getSelectedItemConnectNet();
									if (selectedItemConnectNet != null) {
										mTracedNets.clear();
										mTracedNets.addAll(selectedItemConnectNet);
										TargetDevTPanel.this.scrollToTraced();
										TargetDevTPanel.this.refresh();
									}
								}
							}
						}
					};
				}

				/**********************************************************************************************************************
				 * Connected Menu
				 **********************************************************************************************************************/
				protected void connectDragItem(T dbObj) {
					// Dispatches on the dragged object's owner and type. If the target device owns
					// it, a Term, Net or PinTemplate goes to its own connect method and a Device
					// only if it is a pin. If a direct child of the target template owns a dragged
					// Term, connectChildTerm is used. Anything else, or a missing drop target, is
					// ignored. Each box overrides the connect methods for its own item type.
					if (dbObj == null || mDragedObj == null) {
						return;
					}
					if (mDragedObjOwner == getTargetDev()) {
						if (mDragedObj instanceof Term)
							connectParentTerm(dbObj);
						else if (mDragedObj instanceof Net)
							connectParentNet(dbObj);
						else if (mDragedObj instanceof PinTemplate)
							connectParentPin(dbObj);
						else if (mDragedObj instanceof Device) {
							Device dragedDev = (Device) mDragedObj;
							if (dragedDev.isPin()) {
								connectParentDevPin(dbObj);
							}
						}
					} else if (mDragedObjOwner.getParent() == getTargetDevT() && mDragedObj instanceof Term) {
						connectChildTerm(dbObj);
					}
				}

				/**
				 * The base connect methods only assert preconditions. Overrides call super first
				 * and then issue the edit.
				 */
				protected void connectParentTerm(T dbObj) {
					preConnectAssert(dbObj);
					assert (mDragedObjOwner == getTargetDev() && mDragedObj instanceof Term);
				}

				protected void connectParentNet(T dbObj) {
					preConnectAssert(dbObj);
					assert (mDragedObjOwner == getTargetDev() && mDragedObj instanceof Net);
				}

				protected void connectParentPin(T dbObj) {
					preConnectAssert(dbObj);
					assert (mDragedObjOwner == getTargetDev() && mDragedObj instanceof PinTemplate);
				}

				protected void connectParentDevPin(T dbObj) {
					preConnectAssert(dbObj);
					assert (mDragedObjOwner == getTargetDev() && mDragedObj instanceof Device);
				}

				protected void connectChildTerm(T dbObj) {
					preConnectAssert(dbObj);
					assert (mDragedObjOwner != null && mDragedObjOwner.getParent() == getTargetDevT() && mDragedObj instanceof Term);
				}

				private void preConnectAssert(T dbObj) {
					assert (dbObj != null && mDragedObj != null);
				}

				/******************************************************************************************************
				* ListCell
				*****************************************************************************************************/
				protected class ItemListCell extends ListCell<T> {

					/**
					 * The ListView reuses cells, so updateItem clears text, graphic and style for
					 * empty cells. When not highlighted, a row uses the box's own style. The
					 * context menu is set for empty cells too, so boxes can offer item-less
					 * actions such as Create.
					 */
					@Override protected void updateItem(T item, boolean empty) {
						super.updateItem(item, empty);
						setContextMenu(getCellContextMenu(item));
						if (item != null && !empty) {
							if (isHighLight(item)) {
								if (isSelected()) {
									setStyle(SELECTED_HIGHLIGHT_STYLE);
								} else {
									setStyle(HIGHLIGHT_STYLE);
								}
							} else {
								setStyle(ItemsBox.this.getStyle());
							}
							setGraphic(new ImageView(getShowedImage(item)));
							setText(getShowedStr(item));
							// Installed on every non-empty update, so the handlers capture the
							// item the cell holds now.
							setDragHandler(item, empty);
						} else {
							setText(null);
							setGraphic(null);
							setStyle(ItemsBox.this.getStyle());
						}
					}

					/**
					 * All five drag handlers are replaced together, keeping source and target
					 * behaviour tied to the same item.
					 */
					private void setDragHandler(T item, boolean empty) {
						setOnDragDetected(getDragDetectedHandler(item));
						setOnDragEntered(getDragEnteredHandler(empty));
						setOnDragExited(getDragExitedHandler());
						setOnDragOver(getDragOverHandler());
						setOnDragDropped(getDragDroppedHandler(item));
					}

					/**
					 * Selects only the dragged item, records it and its box owner in the panel's
					 * shared drag fields, and starts a COPY drag carrying the object's key string.
					 * The string lets drop targets accept the drag, while the connect logic reads
					 * mDragedObj, not the dragboard.
					 */
					private EventHandler<MouseEvent> getDragDetectedHandler(T item) {
						return event -> {
							if (item != null) {
								getListView().getSelectionModel().clearSelection();
								getListView().getSelectionModel().select(item);
								mDragedObj = item;
								mDragedObjOwner = getBoxOwner();
								Dragboard db = startDragAndDrop(TransferMode.COPY);
								ClipboardContent content = new ClipboardContent();
								content.putString(mDragedObj.getKeyStr());
								db.setContent(content);
							}
							event.consume();
						};
					}

					/**
					 * Outlines a non-empty cell with a solid black border while a drag is over it.
					 * The exit handler below removes it.
					 */
					private EventHandler<DragEvent> getDragEnteredHandler(boolean empty) {
						return event -> {
							if (!empty) {
								Border border = new Border(new BorderStroke(Color.BLACK,
										BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT));
								setBorder(border);
							}
						};
					}

					private EventHandler<DragEvent> getDragExitedHandler() {
						return event -> {
							setBorder(null);
						};
					}

					/**
					 * Accepts COPY for any drag that carries a string.
					 */
					private EventHandler<DragEvent> getDragOverHandler() {
						return event -> {
							Dragboard db = event.getDragboard();
							if (db.hasString()) {
								event.acceptTransferModes(TransferMode.COPY);
							}
							event.consume();
						};
					}

					/**
					 * The connect runs on the Swing thread because it issues Cp commands. The drag
					 * state is cleared there afterwards, and the panel refresh is sent back to the
					 * FX thread. A drop on an empty cell is marked complete but changes nothing
					 * and leaves the drag state as it was.
					 */
					private EventHandler<DragEvent> getDragDroppedHandler(T item) {
						return event -> {
							if (item != null) {
								SwingUtilities.invokeLater(() -> {
									connectDragItem(item);
									mDragedObj = null;
									mDragedObjOwner = null;
									Platform.runLater(mTargetDevTPane::refresh);
								});
							}
							event.setDropCompleted(true);
							event.consume();
						};
					}
				}
			}
		}
	}

	/**
	 * These static helpers turn each edit into a Cp command string, naming objects through
	 * CpHelper.getObjCmdStr, and run it with Cp.exec. The connect methods above edit only through
	 * these helpers.
	 */
	private static void cpTermSetNet(Term term, Net net) {
		Cp.exec("%s.setNet(%s);", CpHelper.getObjCmdStr(term), CpHelper.getObjCmdStr(net));
	}

	private static void cpPinSetTerm(PinTemplate pin, Term term) {
		Cp.exec("%s.setTerm(%s);", CpHelper.getObjCmdStr(pin), CpHelper.getObjCmdStr(term));
	}

	private static void cpPinSetNet(PinTemplate pin, Net net) {
		Cp.exec("%s.setNet(%s);", CpHelper.getObjCmdStr(pin), CpHelper.getObjCmdStr(net));
	}

	/**
	 * Maps childTerm of childDev to parentNet through TermMap.mapChildTerm. Every child-level
	 * connection in the boxes goes through this helper.
	 */
	private static void cpMapChildTerm(Device childDev, Term childTerm, Net parentNet) {
		Cp.exec("TermMap.mapChildTerm(%s, %s, %s);", CpHelper.getObjCmdStr(childDev), CpHelper.getObjCmdStr(childTerm), CpHelper.getObjCmdStr(parentNet));
	}

	/**
	 * Runs TermMap.unmapAll on the device through its fully qualified class name.
	 */
	private static void cpTermMapUnmapAll(Device dev) {
		Cp.exec("com.velvevik.acl.db.std.TermMap.unmapAll(%s)", CpHelper.getObjCmdStr(dev));
	}

	/**
	 * Acts on the current Cp selection in curDb(), so callers first select the nets with
	 * CpHelper.cpSelect and clear the selection afterwards.
	 */
	private static void cpUnmapChildernOfSelectedNets() {
		Cp.exec("com.velvevik.orbit.cmd.NetCmd.upmapChildrenOfSelected(curDb())");
	}

	/**
	 * Acts on the Cp selection in the same way, so ChildTermBox selects the child terms under the
	 * child's path before calling this.
	 */
	private static void cpUnmapParentNetOfSelectedTerms() {
		Cp.exec("com.velvevik.orbit.cmd.TermCmd.upmapParentNetOfSelected(curDb())");
	}
}
