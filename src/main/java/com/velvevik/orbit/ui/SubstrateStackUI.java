/*
 * Edits the vertical stacking of a design's substrate instances and draws them as boxes in side
 * and plan views. SubstrateList holds the substrate paths in descending z order. ViewPort reverses
 * that order, builds one ShapeInfo box per path, and hands the boxes to up to six View2D panels,
 * whose GraphicsCanvas projects them onto two axes for selection, dragging and resizing. Each
 * edit, whether from list drag and drop, the arrow keys, canvas drags, the edit dialog or the
 * spacer dialog, reaches the database through Cp.exec script calls to the static setSubstrateZ,
 * setSubstrateHeight and createSpacer methods at the end. After an edit the list is repopulated
 * and the views are refreshed. A CanvasMonitor database trigger refreshes the views on outside
 * changes until the window closes, and an optional View3D keeps one Java 3D box per path in step
 * with these edits.
 */
package com.velvevik.orbit.ui;

import com.google.common.collect.Lists;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbTrigger;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.ASpinner;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.BabylonFile;
import com.velvevik.orbit.oio3d.A3DViewPanel;
import com.velvevik.orbit.oio3d.Cube;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.table_editor.EditContactLayerUI;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/*
 * Dialog for editing the design stack. The upper section holds the substrate list and the 2D
 * preview views, the lower section holds the contact layer table.
 */
public class SubstrateStackUI extends DbDialog {
	/**
	 * Minimum width and height given to the contact layer table panel in setDownLayout.
	 */
	private static final int CONTACTLAYER_PANEL_MIN_WIDTH = 600;
	private static final int CONTACTLAYER_PANEL_MIN_HEIGHT = 200;
	/**
	 * Flavor that carries a DevicePath during list drag and drop; canImport accepts only transfers
	 * that offer it, and the transferable returns the path object itself for it.
	 */
	public static final DataFlavor SubstrateDataFlavor = new DataFlavor(Substrate.class, "Substrate");
	/**
	 * View the dialog was opened from; its unit converts between database values and user strings,
	 * and if it is a DesignView2D its colorizer also colors the 3D boxes.
	 */
	protected AAppView mOrbitView;
	protected ASplitPane mDlgContentPanel;
	protected ASplitPane mSplitter;
	protected JPanel mPnlTree;
	protected JPanel mPnlView;
	/**
	 * Lower half of the root split pane, filled by setDownLayout.
	 */
	protected Container mPnlContactLayer;
	/**
	 * Shared source of the substrate paths and their order; ViewPort, View3D and SubstrateTree all
	 * read the model's mDevices list.
	 */
	protected SubstrateList mLstSubstrates;
	protected JButton mBtnEditSubstrate;
	protected JButton mBtnAddView;
	protected JButton mBtn3dView;
	/**
	 * Each View2D constructor assigns a new slider here before building its canvas, so each canvas
	 * listens to its own view's slider while this field holds the slider of the most recently
	 * built view.
	 */
	protected JSlider mZoomSlider;
	/**
	 * Created by setViewLayout during set2dView and null before that, which is why enableButtons
	 * checks it for null.
	 */
	protected ViewPort mViewPort;
	protected JCheckBox mChkPins;
	protected JComboBox<String> jCmbViews;
	/**
	 * Database trigger that refreshes the views on outside changes; switched on in the constructor
	 * and off when the window closes.
	 */
	protected CanvasMonitor mMonitor;
	/**
	 * Row of clickable view names shown above the 3D preview.
	 */
	protected JPanel mPnlViewLinks;

	/**
	 * Non-null only while a 3D preview exists; callers check it before pushing changes into the 3D
	 * scene, and set2dView resets it to null.
	 */
	protected View3D mView3d;

	/**
	 * Menu action that opens the dialog for the current view and database; isEnabled is evaluated
	 * on each query, so the action stays disabled while no database is open.
	 */
	public static Action getAction() {
		return new AbstractAction("Design Stack") {
			@Override
			public void actionPerformed(ActionEvent e) {
				createDlg(OrbitIO.getCurView(), OrbitIO.getCurDb()).setVisible(true);
			}

			@Override
			public boolean isEnabled() {
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}
		};
	}

	/**
	 * Parents the dialog to the window that contains the view's component.
	 */
	public static SubstrateStackUI createDlg(AAppView owner, Db db) {
		return new SubstrateStackUI(UIUtil.getParentWindow(owner.getComponent()), db, owner);
	}

	// path of the last substrate highlighted in the 3D view
	protected DevicePath mLastHightlighted = null;
	/**
	 * When selected, ViewPort rebuilds its shapes with auto contact, which restacks contacted
	 * substrates and writes their new z locations to the database on each refresh.
	 */
	protected JToggleButton mBtnAutoContact;

	/**
	 * Construction order matters: setView builds mLstSubstrates and mViewPort, and both must exist
	 * before enableButtons and mViewPort.setUp run.
	 */
	public SubstrateStackUI(Window owner, Db db, AAppView view) {
		super(db, owner);
		setTitle("Design Stack Editor");
		// setDownLayout, the substrate list model and the spacer dialog all read mDb.
		mDb = db;
		mOrbitView = view;

		// lower section: contact layer table
		mPnlContactLayer = setDownLayout();

		// upper section: substrate list and preview views
		mDlgContentPanel = new ASplitPane();
		mDlgContentPanel.setOneTouchExpandable(true);

		mBtnAddView = new JButton("+");
		mBtnAddView.addActionListener(mAddView);

		// The stored preview flag picks the 3D or the 2D layout; setView writes the flag back
		// after the switch.
		boolean view3dVisible = (Boolean) Settings.get("GUI", "SubstrateStackPreviewVisible", false);
		setView(view3dVisible);

		GridBagManager layout = new GridBagManager(this);
		// Upper half holds the list and the views, lower half the contact layer table; one-touch
		// buttons can collapse either half.
		mRootSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mDlgContentPanel, mPnlContactLayer);
		mRootSplitPane.setOneTouchExpandable(true);
		layout.add(mRootSplitPane, GridBagManager.FILLALL);

		// The button row starts with an empty filler cell, so Edit and Close sit at its right end.
		layout.newline();
		layout.pushFillXRemainX();
		layout.addFillX();
		mBtnEditSubstrate = layout.add(new JButton("Edit"), GridBagManager.RIGHT);
		mBtnEditSubstrate.addActionListener(mEditSubstrate);
		JButton btnClose = layout.add(new JButton("Close"), GridBagManager.RIGHT);
		layout.pop();
		pack();

		// Runs before any selection exists, so Edit starts disabled.
		enableButtons();

		// builds the shape list and adds the first view
		mViewPort.setUp();

		// refresh the views when the database changes
		mMonitor = new CanvasMonitor();
		// Activation here is paired with deactivation in windowClosed below, so a closed dialog
		// stops reacting to database transactions.
		mMonitor.setActive(true);
		// Fixes the minimum size computed for the packed layout as the explicit minimum, so later
		// layout changes do not recompute it.
		setMinimumSize(getMinimumSize());

		UIUtil.makeFootButton(mBtnEditSubstrate);
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);
		UIUtil.center(this);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				mMonitor.setActive(false);
			}
		});

	}

	// Builds the substrate list and the stacking buttons below it.
	private JPanel setTreeLayout(JPanel pnl) {
		GridBagManager leftLayout = new GridBagManager(pnl);

		mLstSubstrates = new SubstrateList();
		mLstSubstrates.setCellRenderer(new DevicePathCellRenderer());
		mLstSubstrates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Selection is resolved by device name, so reColor tracks the first listed path with the
		// clicked entry's name; a double click then opens the edit dialog through the Edit button.
		mLstSubstrates.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					mViewPort.reColor(mLstSubstrates.getSelectedValue().getLast().getName());
					if (e.getClickCount() == 2) {
						mBtnEditSubstrate.doClick();
					}
				}
			}
		});
		JScrollPane spLayers = new JScrollPane(mLstSubstrates);
		leftLayout.add(spLayers, GridBagManager.FILLALL.insetTop(12));
		leftLayout.newline();

		// move layer up and down
		ASpinner spin = new ASpinner(ASpinner.SpinnerLayout.HORIZONTAL);
		spin.setUpToolTip("Increase the stacking order in Z direction");
		// moveSelected only swaps list positions, which changes the order in which auto stacking
		// processes substrates; it writes no z location itself.
		spin.addUpActionListener(e -> moveSelected(true));
		spin.setDownToolTip("Decrease the stacking order in Z direction");
		spin.addDownActionListener(e -> moveSelected(false));
		// auto contacting button
		String autoContactMsg = "Automatically stack substrates according to the contact layers.";
		mBtnAutoContact = new JToggleButton("Auto Stacking");
		mBtnAutoContact.setToolTipText(autoContactMsg);
		// refresh rebuilds the shapes, and with auto stacking on it also writes new z locations
		// for contacted substrates.
		mBtnAutoContact.addActionListener(ae -> {
			mViewPort.setAutoContact(mBtnAutoContact.isSelected());
			mViewPort.refresh();
		});

		JPanel btnPanel = new JPanel();
		GridBagManager btn = new GridBagManager(btnPanel);
		btn.add(spin, GridBagManager.LEFT);
		btn.add(mBtnAutoContact, GridBagManager.LEFT);
		leftLayout.add(btnPanel, GridBagManager.TOPLEFT);
		pack();

		return pnl;
	}

	// Builds the panel holding the 2D views.
	private JPanel setViewLayout(JPanel pnl) {
		GridBagManager rightLayout = new GridBagManager(pnl);

		mViewPort = rightLayout.add(new ViewPort(), GridBagManager.FILLALL);
		return pnl;
	}

	// Builds the contact layer table panel.
	private Container setDownLayout() {
		// EditContactLayerUI supplies the contact layer table bound to this dialog and database.
		Container contactLayerPane = EditContactLayerUI.getBodyPanel(this, mDb);
		contactLayerPane.setMinimumSize(new Dimension(CONTACTLAYER_PANEL_MIN_WIDTH, CONTACTLAYER_PANEL_MIN_HEIGHT));
		return contactLayerPane;
	}

	/**
	 * The 3D preview counts as visible exactly when a View3D exists.
	 */
	protected boolean get3dViewVisible() {
		return mView3d != null;
	}

	protected void setView(boolean view3dVisible) {
		if (view3dVisible) {
			set3dView();
		} else {
			set2dView();
		}
		// The flag is read back from mView3d after the switch, so it records which preview was
		// actually built rather than the one requested.
		Settings.set("GUI", "SubstrateStackPreviewVisible", get3dViewVisible());
		Settings.save("GUI");
	}

	/**
	 * Builds the 3D preview below a row of links, one per view name defined by the 3D panel.
	 */
	protected void set3dView() {
		try {
			mView3d = new View3D();
		} catch (Exception e) {
			ALog.logError(e, "Unable to create stack view. 3D viewing may not be available using the current platform configuration.");
		}

		mDlgContentPanel.removeAll();
		GridBagManager rightLayout = new GridBagManager(mPnlView);

		mPnlViewLinks = new JPanel();
		mSplitter = new ASplitPane();
		// The link row takes the split pane's left inset, so it lines up with the split contents.
		Insets insets = mSplitter.getInsets();
		rightLayout.add(mPnlViewLinks, GridBagManager.FILLX.insets(insets.left, 0));
		rightLayout.newline();

		// wrap 3D view and bevel its border.
		mView3d.setPreferredSize(new Dimension(200, 200));
		mView3d.setMinimumSize(getPreferredSize());
		// If adding the 3D panel throws, the 2D layout is built instead and the method returns
		// before the link row is filled.
		try {
			rightLayout.add(mView3d, GridBagManager.FILLALL);
		} catch (Exception e) {
			ALog.logError(e, "Unable to create stack view. 3D viewing may not be available on the current graphics device.");
			set2dView();
			return;
		}
		mView3d.setBorder(BorderFactory.createLoweredBevelBorder());

		GridBagManager pl = new GridBagManager(mPnlViewLinks);
		pl.add("View:");
		// Each link is an HTML label with a hand cursor; clicking it switches the 3D panel to that
		// named view.
		for (String viewName : mView3d.getDefinedViews()) {
			String text = String.format("<html><a href='#'>%s</a></html>", viewName);
			JLabel lbl = pl.add(text);
			lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			lbl.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					mView3d.setView(viewName);
				}
			});
		}
		pl.addFillX();

		mPnlViewLinks.setMinimumSize(getPreferredSize());

		pack();
		validate();
	}

	/**
	 * Builds both panels from scratch, so a new SubstrateList and a new ViewPort replace any
	 * earlier ones; the constructor relies on this to create both fields.
	 */
	protected void set2dView() {
		mView3d = null;
		mPnlTree = setTreeLayout(new JPanel());
		mPnlView = setViewLayout(new JPanel());
		mDlgContentPanel.setLeftComponent(mPnlTree);
		mDlgContentPanel.setRightComponent(mPnlView);
	}

	protected ActionListener mToggleStackView = e -> setView(get3dViewVisible());

	// Adds another 2D view.
	protected ActionListener mAddView = e -> mViewPort.addView();

	// Updates the highlighting in the 3D view when the selection changes.
	protected ListSelectionListener mSubstrateSelectionListener = e -> {
		enableButtons();
		DevicePath path = mViewPort.getSelectedDevice();
		// Returning early when the same path is reported again avoids recoloring the boxes twice.
		if (path.equals(mLastHightlighted)) {
			return;
		}
		if (mView3d != null) {
			try {
				// The old path is recolored first so it loses the white color that getColor gives
				// only to the list's selected path, then the new path is recolored.
				if (mLastHightlighted != null) {
					mView3d.updateColor(mLastHightlighted);
				}
				if (path != null) {
					mView3d.updateColor(path);
				}
			} catch (Exception ex) {
				ALog.logWarn(ex, "Error updating selection in view.");
			}
		}
		mLastHightlighted = path;
	};

	// Opens a dialog to edit the z location and height of the selected substrate.
	protected ActionListener mEditSubstrate = e -> {
		DevicePath path = mViewPort.getSelectedDevice();
		if (path == null) {
			return;
		}
		Substrate substrate = path.getSubstrate();
		assert substrate != null;
		if (substrate == null) {
			return;
		}
		Unit unit = mOrbitView.getUnit();
		// The original values are kept as longs, so only fields whose parsed value differs from
		// them are written back.
		long zLocOrig = Substrate.getZLoc(path);
		String strZLocOrig = unit.toUserStr(zLocOrig, false);
		long heightOrig = substrate.getHeight();
		String strHeightOrig = unit.toUserStr(heightOrig, false);
		ADialog dlg = new ADialog(this, "Edit " + mViewPort.getSelectedName(), ADialog.DEFAULT_MODALITY_TYPE);
		GridBagManager dlgLayout = new GridBagManager(dlg.getContentPane());
		dlgLayout.push("Position", GridBagManager.FILLX);
		////// Z LOCATION
		dlgLayout.add("Z Location:");
		JTextField txtZLoc = new JTextField(10);
		dlgLayout.add(txtZLoc, GridBagManager.FILLX_REMAINX);
		txtZLoc.setText(strZLocOrig);
		dlgLayout.newline();
		////// HEIGHT
		dlgLayout.add("Height:");
		JTextField txtHeight = new JTextField(10);
		dlgLayout.add(txtHeight, GridBagManager.FILLX_REMAINX);
		txtHeight.setText(strHeightOrig);

		dlgLayout.addFillX();
		dlgLayout.pop();

		dlgLayout.newline();
		dlgLayout.addFillY();
		dlgLayout.newline();
		dlgLayout.push(GridBagManager.RIGHT_REMAINX);

		JButton btnOk = new JButton("OK");
		dlgLayout.add(btnOk, GridBagManager.RIGHT);
		// Both fields must parse as doubles; on a validation failure the handler returns and the
		// dialog stays open for correction.
		btnOk.addActionListener(event -> {
			try {
				AFieldValidator.validateDouble(txtHeight);
				AFieldValidator.validateDouble(txtZLoc);
			} catch (AFieldValidator.AFieldValidationException e1) {
				return;
			}
			// Each setter runs only for a changed value, and changed records whether any of the
			// script calls reported success.
			boolean changed = false;
			long zLocNew = unit.fromUserString(txtZLoc.getText());
			if (zLocNew != zLocOrig) {
				changed |= setSubstrateZ(path, zLocNew);
			}
			long heightNew = unit.fromUserString(txtHeight.getText());
			if (heightNew != heightOrig) {
				changed |= setSubstrateHeight(path, heightNew);
			}
			// The list is repopulated because its rows show z ranges, and the 3D boxes of the path
			// and of the paths related to it are rebuilt.
			if (changed) {
				mLstSubstrates.refreshData();
				if (mView3d != null) {
					mView3d.notifyChanged(path);
				}
			}
			UIUtil.closeWindow(dlg);
			mViewPort.refresh();
		});

		JButton btnCancel = new JButton("Cancel");
		dlgLayout.add(btnCancel, GridBagManager.RIGHT);
		dlgLayout.pop();
		UIUtil.enableEscCloseDefault(dlg, btnCancel, btnOk);

		dlg.pack();
		dlg.setResizable(false);
		UIUtil.center(dlg);
		dlg.setVisible(true);
	};

	/**
	 * Indices into ShapeInfo's point and size arrays; constructAxes also uses AXIS_X and AXIS_Y as
	 * vertex indices 0 and 1 of each axis line.
	 */
	static final int AXIS_X = 0, AXIS_Y = 1, AXIS_Z = 2;
	private JSplitPane mRootSplitPane;

	// Swaps the selected substrate with its neighbour in the list.
	protected void moveSelected(boolean up) {
		DevicePath moveLayer = mLstSubstrates.getSelectedValue();
		int moveIndex = mLstSubstrates.getSelectedIndex();
		if (moveIndex < 0) {
			return;
		}
		// Up moves toward index 0, which holds the highest z because the list is sorted in
		// descending z order; e.g. moving index 2 up swaps it with index 1.
		int otherIndex = moveIndex + (up ? -1 : 1);
		if ((otherIndex < 0) || (otherIndex >= mLstSubstrates.getModel().getSize())) {
			return;
		}
		mLstSubstrates.mData.swap(moveIndex, otherIndex); //move the item
		// Reselecting by value keeps the moved path selected at its new index and scrolls it into
		// view.
		mLstSubstrates.setSelectedValue(moveLayer, true);
		enableButtons();
		mViewPort.refresh();
	}

	// Enables the edit button when a substrate is selected.
	protected void enableButtons() {
		// Edit is enabled only when ViewPort holds a selected path whose device name equals the
		// selected name; a name that getDevice cannot resolve leaves the path null and disables
		// the button.
		boolean enable = false;
		if (mViewPort != null && mViewPort.getSelectedDevice() != null && !mViewPort.getSelectedName().equals("")
				&& mViewPort.getSelectedDevice().getLast().getName().equals(mViewPort.getSelectedName())) {
			enable = true;
		}

		mBtnEditSubstrate.setEnabled(enable);

	}

	protected void setWindowSize(Dimension d) {
		setSize(d);
	}

	// forces a relayout by resizing the window by one pixel and back
	protected void bufferWindow() {
		int width = (int) getWindowSize().getWidth();
		int height = (int) getWindowSize().getHeight();
		setSize(new Dimension((width + 1), (height + 1)));
		setSize(new Dimension(width, height));
	}

	protected Dimension getWindowSize() {
		return getSize();
	}

	// Tree of substrates nested by overlapping bounds; not used by the dialog.
	public class SubstrateTree extends JTree {
		/**
		 * Builds the tree from the substrate list's current paths, hides the empty root and
		 * expands every row.
		 */
		public SubstrateTree() {
			setModel(null);
			setCellRenderer(new PhysicalTreeCellRenderer());
			setModel(new Model());
			setRootVisible(false);
			expandAllNodes();
			setShowsRootHandles(true);
			setDragEnabled(false);
			UIUtil.installPopupMenu(this, new PopupMenuAdapter());
		}

		private void expandAllNodes() {
			expandAllNodes(0, this.getRowCount());
		}

		/**
		 * Expanding rows adds new rows below them, so the method recurses over the rows that
		 * appeared; e.g. 3 rows growing to 7 lead to a second pass over rows 3 to 6.
		 */
		private void expandAllNodes(int startingIndex, int rowCount) {
			for (int i = startingIndex; i < rowCount; ++i) {
				expandRow(i);
			}

			if (getRowCount() != rowCount) {
				expandAllNodes(rowCount, getRowCount());
			}
		}

		/**
		 * Replaces the model with one built from the current list instead of updating nodes in
		 * place.
		 */
		public void refresh() {
			setModel(new Model());
			expandAllNodes();
		}

		@Override
		public Model getModel() {
			return (Model) super.getModel();
		}

		public class Model extends DefaultTreeModel {
			public Model() {
				super(new SubstrateNode());
				generateTree();
			}

			public Model(TreeNode n) {
				super(n);
			}

			/**
			 * Searches depth first from each top-level child of the root and returns null when no
			 * node holds the path.
			 */
			public SubstrateNode getNode(DevicePath d) {
				SubstrateNode n = (SubstrateNode) getRoot();
				for (int i = 0; i < n.getChildCount(); ++i) {
					SubstrateNode node = (SubstrateNode) n.getChildAt(i);
					node = getNode(d, node);
					if (node != null) {
						return node;
					}
				}
				return null;
			}

			/**
			 * Returns n when it holds the path; otherwise it returns the first child of n whose
			 * subtree holds the path, or null.
			 */
			public SubstrateNode getNode(DevicePath d, SubstrateNode n) {
				if (((DevicePath) n.getUserObject()).equals(d)) {
					return n;
				}
				if (n.isLeaf()) {
					return null;
				}
				for (int i = 0; i < n.getChildCount(); ++i) {
					SubstrateNode node = (SubstrateNode) n.getChildAt(i);
					if (getNode(d, node) != null) {
						return node;
					}
				}
				return null;
			}

			/**
			 * Takes paths in ascending z order and makes each one a child of the nearest earlier
			 * path, scanning back from i - 1, that has a different z location and whose world
			 * bounds overlap it both horizontally and vertically; without such a path it goes
			 * under the root.
			 */
			private void generateTree() {
				LinkedList<DevicePath> paths = new LinkedList<>(mLstSubstrates.mData.mDevices);
				Collections.sort(paths, Substrate.ZOrderAscendingComparator);
				LinkedList<Device> devices = new LinkedList<>();
				for (DevicePath d : paths) {
					devices.add(d.getLast());
				}
				for (int i = 0; i < paths.size(); ++i) {
					Device d1 = paths.get(i).getLast();
					long height1 = Substrate.getZLoc(paths.get(i));
					ARect r1 = d1.getAllWorldBounds();
					SubstrateNode n = (SubstrateNode) getRoot();

					for (int j = i - 1; j >= 0; --j) {
						Device d2 = paths.get(j).getLast();
						long height2 = Substrate.getZLoc(paths.get(j));
						ARect r2 = d2.getAllWorldBounds();
						if (height1 != height2) {
							if (r1.hOverlaps(r2) && r1.vOverlaps(r2)) {
								n = getNode(paths.get(j));
								// Setting j to -1 ends the backward scan at the first overlapping
								// match.
								j = -1;
							}
						}
					}
					insertNodeInto(new SubstrateNode(paths.get(i)), n, n.getChildCount());
				}
			}
		}
	}

	// Context menu for adding/removing spacers, flipping devices and updating heights.
	protected class PopupMenu extends JPopupMenu {
		protected JMenuItem mItemRemoveSpacer;

		public PopupMenu() {
			add(new JMenuItem("Add spacer above")).addActionListener(ae -> addSpacer(true));
			add(new JMenuItem("Add spacer below")).addActionListener(ae -> addSpacer(false));
			mItemRemoveSpacer = new JMenuItem("Remove spacer");
			mItemRemoveSpacer.addActionListener(ae -> removeSpacer());
			add(mItemRemoveSpacer);

			// The flip runs as a script command on the selected path's string form, after which
			// the main view and all view ports are refreshed.
			add(new JMenuItem("Flip device")).addActionListener(ae -> {
				DevicePath d = mViewPort.getSelectedDevice();
				Cp.exec("UserCommands.flipDeviceInPlace(\"%s\");", d.toString());
				OrbitIO.getApp().refreshCurrentView(false);
				mViewPort.refresh(); //updates info on view ports
			});

			JMenuItem updateHeight = new JMenuItem("Update height");
			updateHeight.setToolTipText("Update substrate height with its layers.");
			// The substrate is bound to a script variable, its thickness normalized, and the
			// variable unset again, so no script variable outlives the command.
			updateHeight.addActionListener(ae -> {
				Substrate s = mViewPort.getSelectedDevice().getSubstrate();
				Cp.exec("_substrate = Substrate.getSubstrate(curDb(), \"%s\")", s.getName());
				Cp.exec("_substrate.normalizeThickness(true)");
				Cp.exec("unset(\"_substrate\")");
				mViewPort.refresh(); //updates info on view ports
			});
			add(updateHeight);
		}

		@Override
		public void show(Component invoker, int x, int y) {
			DevicePath path = mViewPort.getSelectedDevice();
			// The menu does not open when no path is selected, the path is empty or its last
			// device has no database.
			if (path == null || path.isEmpty() || path.getLast().getDb() == null) {
				return;
			}

			// show the "remove" menu item only for spacers
			mItemRemoveSpacer.setVisible(path.getLast() != null
					&& path.getLast().getTemplate().getType() == DeviceTemplate.Type.SPACER);
			super.show(invoker, x, y);
		}

		/**
		 * The spacer dialog is application modal, so setVisible returns only once it has closed.
		 */
		protected void addSpacer(boolean above) {
			DevicePath path = mViewPort.getSelectedDevice();
			AddSpacerDlg dlg = new AddSpacerDlg(path, above);
			dlg.setVisible(true);
		}

		/**
		 * After the delete UI returns, the list is repopulated and the path's 3D node removed.
		 */
		protected void removeSpacer() {
			DevicePath path = mViewPort.getSelectedDevice();
			DeleteDeviceUI.showUI(OrbitIO.getMainWindow(), path.getDevice());
			mLstSubstrates.refreshData();
			if (mView3d != null) {
				mView3d.removeNodeForPath(path);
			}
			mViewPort.clearSelection(); // selection may no longer exist
			mViewPort.refresh();
		}
	}

	/**
	 * Each adapter builds its own PopupMenu, so the list, the tree and every canvas each get a
	 * separate menu instance.
	 */
	protected class PopupMenuAdapter extends UIUtil.AStaticPopupMenuAdapter {
		public PopupMenuAdapter() {
			super(new PopupMenu());
		}

		@Override
		public void showMenu(Component component, int x, int y) {
			super.showMenu(component, x, y);
		}
	}

	// Tree node holding a substrate path.
	public class SubstrateNode extends DefaultMutableTreeNode {
		public SubstrateNode(DevicePath d) {
			super(d);
		}

		public SubstrateNode() {
			super();
		}

		/**
		 * Shows the last device's name, or an empty string for the root, which holds no path.
		 */
		@Override
		public String toString() {
			if (userObject instanceof DevicePath) {
				return ((DevicePath) userObject).getLast().getName();
			}
			return "";
		}

		/**
		 * Sets text and icon from the device name and its template type; the root node leaves the
		 * renderer unchanged.
		 */
		public void render(PhysicalTreeCellRenderer r) {
			if (userObject instanceof DevicePath) {
				r.setText(((DevicePath) userObject).getLast().getName());
				r.setIcon(DbExplorerPanel.getIconForTemplateType(((DevicePath) userObject).getLast().getTemplate().getType()));
			}
		}
	}

	// Renders substrate nodes of the substrate tree.
	public static class PhysicalTreeCellRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object val, boolean selected, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, val, selected, expanded, leaf, row, hasFocus);
			// Forces a plain font on every row before SubstrateNode sets its text and icon.
			setFont(getFont().deriveFont(Font.PLAIN));

			if (val instanceof SubstrateNode) {
				((SubstrateNode) val).render(this);
			}
			return this;
		}
	}

	// List of substrate instances in descending z order; supports drag and drop restacking.
	public class SubstrateList extends JList<DevicePath> {
		protected Model mData;

		public SubstrateList() {
			mData = new Model();
			refreshData();
			setModel(mData);
			// setTreeLayout later replaces this renderer with DevicePathCellRenderer on the
			// instance it builds.
			setCellRenderer(new CellRenderer());
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			setDragEnabled(true);
			// Field initializers run before this constructor body, so mTransferHandler is already
			// assigned here.
			setTransferHandler(mTransferHandler);
			setDropMode(DropMode.ON);

			UIUtil.installPopupMenu(this, new PopupMenuAdapter());
		}

		/**
		 * Reselects the previously selected path after repopulating, so the selection follows the
		 * path rather than its row index.
		 */
		public void refreshData() {
			DevicePath oldSelection = (DevicePath) getSelectedValue();
			mData.populate(mDb);
			setSelectedValue(oldSelection, true);
		}

		protected class Model extends AbstractListModel<DevicePath> {
			protected List<DevicePath> mDevices;

			protected Model() {
				mDevices = new LinkedList<>();
			}

			@Override
			public DevicePath getElementAt(int index) {
				return mDevices.get(index);
			}

			@Override
			public int getSize() {
				return mDevices.size();
			}

			@SuppressWarnings("unchecked")
			public void populate(Db db) {
				// Merges rather than replaces: paths already listed keep their places, paths that
				// are no longer substrate instances drop out, new ones are appended, and devices
				// flagged as definitely not substrates are left out. The sort is stable, so
				// substrates with equal z keep the order they had before, including any order set
				// by moveSelected.
				List<DevicePath> substrates = Substrate.getSubstrateInstances(db).stream()
						.filter(dp -> !dp.getLast().getIsDefinitelyNotSubstrate()).collect(Collectors.toList());
				mData.mDevices = mData.mDevices.stream() //retain the old ones
						.filter(substrates::contains)
						.collect(Collectors.toList());
				substrates.stream().filter(d -> !mData.mDevices.contains(d)) //add un-recorded substrates at the end
						.forEach(mData.mDevices::add);

				// sort substrates in descending order of their virtual z-location
				Collections.sort(mData.mDevices, Substrate.ZOrderDescendingComparator);

				fireContentsChanged(this, 0, mDevices.size() - 1);
			}

			/**
			 * Swaps two rows in place; moveSelected uses it.
			 */
			public void swap(int first, int second) {
				Collections.swap(mDevices, first, second);
			}
		}

		// Renders an entry of the substrate list with its z range.
		protected class CellRenderer extends DefaultListCellRenderer {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The superclass gets null as the value so its default text never shows; the text
				// is set from the path below.
				Component c = super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);

				if (value instanceof DevicePath) {
					DevicePath path = (DevicePath) value;

					// get substrate z-location and height
					long z = Substrate.getZLoc(path);
					// The row shows the path and its z range from bottom to top; e.g. z 1000 and
					// height 500 show the range 1000 to 1500 in user units.
					Unit unit = mOrbitView.getUnit();
					String strZ = unit.toUserStr(z, false);
					long h = Substrate.getHeight(path.getLast());
					String strZTop = unit.toUserStr(z + h);

					// format item text
					setText(String.format("%s (%s \u2013 %s)", path.toString(), strZ, strZTop));
				}
				return c;
			}
		}

		// drag and drop to restack substrates
		protected TransferHandler mTransferHandler = new TransferHandler() {

			@Override
			protected Transferable createTransferable(JComponent c) {
				// Returns null when nothing is selected, so no drag starts; otherwise the
				// transferable carries the selected path itself, plus its string form for text
				// targets.
				final DevicePath substratePath = getSelectedValue();
				if (substratePath == null) {
					return null;
				}

				return new Transferable() {
					@Override
					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
						if (flavor == DataFlavor.stringFlavor) {
							return String.format("%s", substratePath.toString());
						}
						if (flavor == SubstrateDataFlavor) {
							return substratePath;
						}
						throw new UnsupportedFlavorException(flavor);
					}

					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return SupportedDataFlavors;
					}

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return AUtil.find(flavor, SupportedDataFlavors) >= 0;
					}
				};
			}

			@Override
			public int getSourceActions(JComponent c) {
				// Only moves are offered; the drop rewrites the dragged substrate's z location.
				return TransferHandler.MOVE;
			}

			@Override
			public boolean canImport(TransferHandler.TransferSupport support) {
				// Accepts only transfers that carry a substrate path and point at an existing row.
				if (!support.isDataFlavorSupported(SubstrateDataFlavor)) {
					return false;
				}
				JList.DropLocation dropLoc = (JList.DropLocation) support.getDropLocation();
				int insertAt = dropLoc.getIndex();
				if (insertAt == -1) {
					return false;
				}
				return true;
			}

			@Override
			public boolean importData(TransferHandler.TransferSupport support) {
				// Paste and other non-drop imports are refused.
				if (!support.isDrop()) {
					return false;
				}

				JList.DropLocation dropLoc = (JList.DropLocation) support.getDropLocation();
				int insertAt = dropLoc.getIndex();
				if (insertAt == -1) {
					return false;
				}

				// get transfer data
				DevicePath devicePath;
				try {
					devicePath = (DevicePath) support.getTransferable().getTransferData(SubstrateDataFlavor);
				} catch (Exception e) {
					ALog.logError(e, "Error moving substrate.");
					return false;
				}

				// calculate the new Z location of dropped item
				long newZ;
				if (insertAt == mData.getSize()) {
					// bump z location below item previously at bottom of stack
					DevicePath under = mData.getElementAt(insertAt - 1);
					// Dropping at the end puts the dragged item just below the last entry, its top
					// meeting that entry's bottom; e.g. a bottom entry at z 2000 and a dragged
					// height of 300 give 1700.
					long z = Substrate.getZLoc(under);
					newZ = z - Substrate.getHeight(devicePath.getLast());
				} else {
					// bump z location above item previously at this location
					DevicePath over = mData.getElementAt(insertAt);
					// Otherwise the dragged item sits directly on top of the entry at the drop
					// row; e.g. an entry at z 1000 with height 500 gives 1500, which places it
					// above that entry in the descending list.
					long z = Substrate.getZLoc(over);
					newZ = z + Substrate.getHeight(over.getLast());
				}

				// calculate the offset between the old and new z-location
				long oldZ = Substrate.getZLoc(devicePath);
				// Only the change in absolute z is added to the local z, so the parent's offset is
				// kept; e.g. local 200 at absolute 1200 moved to 1500 becomes local 500.
				long diff = newZ - oldZ;
				if (diff != 0) {
					long localZ = Substrate.getZLoc(devicePath.getLast());
					long newLocalZ = localZ + diff;
					DevicePath parentPath = devicePath.getParent();
					String parentName, parentSubstrateName;
					// The script finds the device by parent template name and parent substrate
					// name; top-level instances use <Design> and an unquoted null, and real
					// substrate names are quoted.
					if (parentPath.isDesign()) {
						parentName = "<Design>";
						parentSubstrateName = "null";
					} else {
						parentName = parentPath.getLast().getTemplate().getName();
						parentSubstrateName = String.format("\"%s\"", parentPath.getLast().getTemplate().getSubstrate().getName());
					}

					// The script calls the static setSubstrateZ(Db, ...) below; the list and the
					// 3D scene are updated only when it reports success.
					if ((boolean) Cp.exec("com.velvevik.orbit.ui.SubstrateStackUI.setSubstrateZ(curDb(), %s, \"%s\", \"%s\", %dL)",
							parentSubstrateName, parentName, devicePath.getLast().getName(), newLocalZ)) {
						refreshData();
						if (mView3d != null) {
							mView3d.notifyChanged(devicePath);
						}
					}

					// re-select the item that was moved
					EventQueue.invokeLater(() -> SubstrateList.this.setSelectedValue(devicePath, true));
				}

				// The views are redrawn even when the drop leaves the z location unchanged.
				mViewPort.refresh();
				return true;
			}

		};

		/**
		 * Flavors offered by the transferable; isDataFlavorSupported searches this array.
		 */
		public final DataFlavor[] SupportedDataFlavors = new DataFlavor[] { DataFlavor.stringFlavor, SubstrateDataFlavor, };
	}

	/**
	 * Renders a path by its full string, which also serves as tooltip, using the list's selection
	 * colors; setOpaque(true) makes the label paint that background.
	 */
	public class DevicePathCellRenderer extends JLabel implements ListCellRenderer<DevicePath> {
		@Override
		public Component getListCellRendererComponent(JList<? extends DevicePath> list, DevicePath value, int index, boolean isSelected,
				boolean cellHasFocus) {
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setFont(list.getFont());
			setOpaque(true);
			String txt = value instanceof DevicePath ? ((DevicePath) value).getString() : "";
			setText(txt);
			setToolTipText(txt);
			return this;
		}
	}

	// 3D preview of the substrate stack.
	protected class View3D extends A3DViewPanel {
		/**
		 * One polygon attribute object and one transparency attribute object, shared by the
		 * appearance of every box.
		 */
		protected final PolygonAttributes sPolygonAttrs;
		protected final TransparencyAttributes sTransparencyAttrs;
		protected ViewColorizer mColorizer;
		protected BranchGroup mSceneNode;
		protected BranchGroup mConnectionGroup;
		// scene node of each substrate path
		protected HashMap<DevicePath, BranchGroup> mPath2Node;
		/**
		 * Built on first use by get3DViewUnit and reused afterwards.
		 */
		protected Unit m3dViewUnit;

		/**
		 * Takes the opening view's colorizer when it is a DesignView2D, otherwise builds one for
		 * the design path, then adds a box per listed substrate path and axes sized to those
		 * boxes.
		 */
		public View3D() {
			sTransparencyAttrs = new TransparencyAttributes(4, 0.5f);
			sPolygonAttrs = new PolygonAttributes();
			sPolygonAttrs.setCullFace(PolygonAttributes.CULL_NONE);
			mColorizer = null;
			mConnectionGroup = null;
			this.mPath2Node = new HashMap<>();
			m3dViewUnit = null;

			if (mOrbitView instanceof DesignView2D) {
				DesignView2D v2d = (DesignView2D) mOrbitView;
				mColorizer = v2d.getColorizer();
			} else {
				mColorizer = ViewColorizer.createViewColorizer(mDb, Design.getDesignPath(mDb));
			}

			mSceneNode = new BranchGroup();
			mSceneNode.setCapability(12);
			mSceneNode.setCapability(13);
			mSceneNode.setCapability(14);
			List<DevicePath> substrateInsts = mLstSubstrates.mData.mDevices;

			for (DevicePath path : substrateInsts) {
				addOrUpdateNodeForPath(path);
			}

			// add axes
			BoundingSphere boundingSphere = new BoundingSphere(mSceneNode.getBounds());
			// Axes reach 10% past the bounding sphere of the boxes added so far; e.g. a radius of
			// 50 gives axes from -55 to 55.
			constructAxes(mSceneNode, (float) boundingSphere.getRadius() * 1.1f);
			setContent(mSceneNode);
		}

		/**
		 * Sets the South view each time the panel is attached to a parent.
		 */
		@Override
		public void addNotify() {
			super.addNotify();
			setView("South");
		}

		// Updates the color of the node shown for the given path.
		public void updateColor(DevicePath path) {
			BranchGroup bg = mPath2Node.get(path);
			if (bg == null) {
				return;
			}

			ColoringAttributes colorAttrs = getColor(path);
			// Depends on the node layout from makeNode: BranchGroup, then TransformGroup as its
			// first child, then Cube as that group's first child.
			TransformGroup tg = (TransformGroup) bg.getChild(0);
			Cube cube = (Cube) tg.getChild(0);
			cube.getAppearance().setColoringAttributes(colorAttrs);
		}

		/**
		 * Draws a yellow line between the world locations of a connection's two pin ends, each
		 * raised by the height of its substrate and converted to 3D view units.
		 */
		public void addConnection(Connection c) {
			LineArray connectionVector = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
			DevicePath aDevicePath = c.getDPPA().getPath();
			APoint2D p = c.getDPPA().getWorldLoc();
			Device s = aDevicePath.pathToSubstrate().getLast();
			Unit unit = get3DViewUnit();
			float x = (float) unit.toUser(p.getX());
			float y = (float) unit.toUser(p.getY());
			float z = (float) unit.toUser(Substrate.getZLoc(aDevicePath));
			z += unit.toUser(Substrate.getHeight(s));
			connectionVector.setCoordinate(0, new Point3f(x, y, z));
			aDevicePath = c.getDPPB().getPath();
			p = c.getDPPB().getWorldLoc();
			s = aDevicePath.pathToSubstrate().getLast();
			x = (float) unit.toUser(p.getX());
			y = (float) unit.toUser(p.getY());
			z = (float) unit.toUser(Substrate.getZLoc(s));
			z += unit.toUser(Substrate.getHeight(s));
			connectionVector.setCoordinate(1, new Point3f(x, y, z));
			connectionVector.setColor(0, new Color3b(Color.YELLOW));
			connectionVector.setColor(1, new Color3b(Color.YELLOW));
			// Adds to mConnectionGroup, so updateAllConnections must create that group before
			// calling here.
			mConnectionGroup.addChild(new Shape3D(connectionVector));
		}

		/**
		 * Returns null for a path without a substrate, and addOrUpdateNodeForPath then adds
		 * nothing for it.
		 */
		public BranchGroup makeNode(DevicePath path) {
			Substrate substrate = path.getSubstrate();
			if (substrate == null) {
				return null;
			}

			ColoringAttributes colorAttrs = getColor(path);

			// get substrate z-location and height
			Unit unit = get3DViewUnit();
			ARect bounds = path.getBB();
			APoint2D loc = bounds.center();
			float x = (float) unit.toUser(loc.getX());
			float y = (float) unit.toUser(loc.getY());
			float z = (float) unit.toUser(Substrate.getZLoc(path));
			float dx = (float) unit.toUser(bounds.width());
			float dy = (float) unit.toUser(bounds.height());
			float dz = (float) unit.toUser(substrate.getHeight());

			// place the box at the center of the bounding box
			Transform3D xform = new Transform3D();
			// Puts the box center at the middle of the bounds in x and y and half the height above
			// the z location; e.g. z 10 with height 4 in view units gives a center z of 12.
			xform.setTranslation(new Vector3f(x, y, z + dz / 2.0f));

			TransformGroup tg = new TransformGroup(xform);
			tg.setCapability(12);

			Appearance appear = new Appearance();
			appear.setColoringAttributes(colorAttrs);
			appear.setPolygonAttributes(sPolygonAttrs);
			appear.setTransparencyAttributes(sTransparencyAttrs);
			appear.setCapability(9);

			Cube c = new Cube(appear, dx, dy, dz);
			c.setCapability(14);

			tg.addChild(c);

			BranchGroup bg = new BranchGroup();
			bg.setCapability(17);
			bg.setCapability(12);
			bg.addChild(tg);
			return bg;
		}

		/**
		 * The list's selected path is white; every other path takes the colorizer's color, or gray
		 * when the colorizer gives none.
		 */
		public ColoringAttributes getColor(DevicePath path) {
			Color color = Color.WHITE;
			DevicePath selected = mLstSubstrates.getSelectedValue();
			if ((selected == null) || (!path.equals(selected))) {
				APatternColor pc = mColorizer.getColor(path);
				color = (pc != null) ? pc.getColor() : null;
				if (color == null) {
					color = Color.GRAY;
				}
			}
			return new ColoringAttributes(new Color3f(color), 0);
		}

		// Rebuilds the connection lines of the whole design.
		public void updateAllConnections() {

			try {
				if ((mConnectionGroup != null) && (mConnectionGroup.numChildren() > 0)) {
					mSceneNode.removeChild(mConnectionGroup);
				}
				// A new group replaces the old one on each call and is filled from all Connection
				// objects of the current database.
				mConnectionGroup = new BranchGroup();
				mConnectionGroup.setCapability(17);
				mConnectionGroup.setCapability(12);
				for (Connection c : OrbitIO.getCurDb().getObjects(Connection.class)) {
					addConnection(c);
				}
				mSceneNode.addChild(mConnectionGroup);
			} catch (Exception e) {

			}

		}

		// Updates the nodes of the path and of all substrates sharing its template or below it.
		public void notifyChanged(DevicePath path) {
			updateAllConnections();

			Design design = Design.getDesign(mDb);
			if (design != null) {
				for (DevicePath p2 : design.getDescendantDevices()) {
					if (!p2.getLast().getIsSubstrate()) {
						continue;
					}
					// Other instances of the same template are rebuilt along with the changed
					// path.
					if (p2.getLast().getTemplate() == path.getLast().getTemplate()) {
						addOrUpdateNodeForPath(p2);
					}
					// A path string starting with the changed path's string selects that path and
					// the paths nested under it, whose absolute z depends on it.
					if (p2.getString().startsWith(path.getString())) {
						addOrUpdateNodeForPath(p2);
					}
				}
			} else {
				// Without a design only the given path is rebuilt.
				addOrUpdateNodeForPath(path);
			}
		}

		// Replaces the scene node of the given path.
		public void addOrUpdateNodeForPath(DevicePath path) {
			try {
				// Connections are rebuilt on each call, so notifyChanged rebuilds them once per
				// matched path as well.
				updateAllConnections();
				removeNodeForPath(path);
				BranchGroup bg = makeNode(path);
				if (bg != null) {
					mSceneNode.addChild(bg);
					// The map keeps the node so later updates and removals can detach it.
					mPath2Node.put(path, bg);
				}
			} catch (Exception e) {
				ALog.logWarn(e, "Error adding view node for path '%s'.", path);
			}
		}

		/**
		 * Detaches and forgets the path's node; a path with no node is left alone.
		 */
		public void removeNodeForPath(DevicePath path) {
			try {
				BranchGroup bg = mPath2Node.get(path);
				if (bg != null) {
					mSceneNode.removeChild(bg);
					mPath2Node.remove(path);
				}
			} catch (Exception e) {
				ALog.logWarn(e, "Error removing view node for path '%s'.", path);
			}
		}

		/**
		 * Center of the union of the bounding boxes of all design descendants, in 3D view units
		 * with z 0; a design with no descendants gives the origin.
		 */
		protected Vector3f getWorldCenter() {
			Design design = Design.getDesign(mDb);
			ARect world = null;
			for (DevicePath path : design.getDescendantDevices()) {
				if (world == null) {
					world = new ARect(path.getBB());
				} else {
					world.expand(path.getBB());
				}
			}
			if (world == null) {
				return new Vector3f();
			}
			Unit u = get3DViewUnit();
			return new Vector3f((float) u.toUser(world.centerX()), (float) u.toUser(world.centerY()), 0.0f);
		}

		/**
		 * Built once from the design unit, with a scale of 1000 times the database value of one
		 * user unit.
		 */
		protected Unit get3DViewUnit() {
			if (m3dViewUnit == null) {
				m3dViewUnit = Design.getUnit(mDb);
				m3dViewUnit = new Unit("3D View Unit", m3dViewUnit.fromUser(1.0) * 1000.0);
			}
			return m3dViewUnit;
		}

		/**
		 * Red X, green Y and blue Z lines running from -extent to extent through the origin.
		 */
		protected void constructAxes(Group node, float extent) {
			//X-Axis
			LineArray axisXLines = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
			node.addChild(new Shape3D(axisXLines));
			axisXLines.setCoordinate(AXIS_X, new Point3f(-extent, 0, 0));
			axisXLines.setCoordinate(AXIS_Y, new Point3f(extent, 0, 0));
			axisXLines.setColor(AXIS_X, new Color3b(Color.RED));
			axisXLines.setColor(AXIS_Y, new Color3b(Color.RED));

			//Y-Axis
			LineArray axisYLines = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
			node.addChild(new Shape3D(axisYLines));
			axisYLines.setCoordinate(AXIS_X, new Point3f(0, -extent, 0));
			axisYLines.setCoordinate(AXIS_Y, new Point3f(0, extent, 0));
			axisYLines.setColor(AXIS_X, new Color3b(Color.GREEN));
			axisYLines.setColor(AXIS_Y, new Color3b(Color.GREEN));

			//Z-Axis
			LineArray axisZLines = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
			node.addChild(new Shape3D(axisZLines));
			axisZLines.setCoordinate(AXIS_X, new Point3f(0, 0, -extent));
			axisZLines.setCoordinate(AXIS_Y, new Point3f(0, 0, extent));
			axisZLines.setColor(AXIS_X, new Color3b(Color.BLUE));
			axisZLines.setColor(AXIS_Y, new Color3b(Color.BLUE));
		}
	}

	// Dialog to add a spacer above or below the selected substrate.
	public class AddSpacerDlg extends ADialog {
		protected boolean mAddAbove;
		protected JTabbedPane mTabs;
		protected JPanel mPnlRefGeom;
		protected JTextField mTxtXAdj;
		protected JTextField mTxtYAdj;
		protected JTextField mTxtHeight;
		protected JPanel mPnlTemplate;
		protected JList<DeviceTemplate> mLstSpacerTemplates;

		/**
		 * Two tabs offer either a new spacer template sized from the reference device's bounds or
		 * an existing spacer template; apply reads whichever tab is active.
		 */
		public AddSpacerDlg(DevicePath refSubstrate, boolean aboveRef) {
			super(SubstrateStackUI.this, "Add Spacer", Dialog.ModalityType.APPLICATION_MODAL);
			mAddAbove = aboveRef;

			GridBagManager layout = new GridBagManager(getContentPane());

			mTabs = new JTabbedPane();
			layout.add(mTabs, GridBagManager.FILLALL);

			// Add tab: spacer from device geometry
			mPnlRefGeom = new JPanel();
			mTabs.add("Device geometry", mPnlRefGeom);
			GridBagManager lRefGeom = new GridBagManager(mPnlRefGeom);
			lRefGeom.add("Z size: ");
			mTxtHeight = new JTextField("0.0", 10);
			lRefGeom.add(mTxtHeight, GridBagManager.LEFT);
			lRefGeom.newline();
			lRefGeom.add("Adjust X size: ");
			mTxtXAdj = new JTextField("0.0", 10);
			lRefGeom.add(mTxtXAdj, GridBagManager.LEFT);
			mTxtXAdj.setMinimumSize(mTxtXAdj.getPreferredSize());
			lRefGeom.newline();
			lRefGeom.add("Adjust Y size: ");
			mTxtYAdj = new JTextField("0.0", 10);
			lRefGeom.add(mTxtYAdj, GridBagManager.LEFT);
			lRefGeom.addFillAll();

			// Add tab: from existing template
			mPnlTemplate = new JPanel();
			mTabs.add("From template", mPnlTemplate);
			GridBagManager lTemplate = new GridBagManager(mPnlTemplate);
			lTemplate.add("Select template:");
			lTemplate.newline();
			// Spacer-type templates of the database, in their natural sort order, gathered once
			// when the dialog is built.
			mLstSpacerTemplates = new JList<>(new AbstractListModel<DeviceTemplate>() {
				protected ArrayList<DeviceTemplate> mSpacers = new ArrayList<>();

				{
					for (DeviceTemplate dt : mDb.getObjects(DeviceTemplate.class)) {
						// only templates of type spacer
						if (dt.getType() == DeviceTemplate.Type.SPACER) {
							mSpacers.add(dt);
						}
					}

					Collections.sort(mSpacers);
				}

				@Override
				public DeviceTemplate getElementAt(int index) {
					return mSpacers.get(index);
				}

				@Override
				public int getSize() {
					return mSpacers.size();
				}
			});
			mLstSpacerTemplates.setCellRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					// Each row shows the template as substrate name slash template name.
					Component c = super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
					DeviceTemplate dt = (DeviceTemplate) value;
					Substrate substrate = dt.getSubstrate();
					setText(String.format("%s/%s", substrate.getName(), dt.getName()));
					return c;
				}
			});

			JScrollPane spTemplates = new JScrollPane(mLstSpacerTemplates);
			lTemplate.add(spTemplates, GridBagManager.FILLALL);

			layout.addFillY();
			layout.newline();
			layout.push(GridBagManager.FILLX_REMAINX);
			layout.addFillX();
			JButton btnOk = new JButton("OK");
			// apply closes the dialog only when it succeeds, while the views are refreshed after
			// every press.
			btnOk.addActionListener(e -> {
				apply();
				mViewPort.refresh();
			});
			layout.add(btnOk, GridBagManager.RIGHT);
			JButton btnCancel = new JButton("Cancel");
			layout.add(btnCancel, GridBagManager.RIGHT);
			layout.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);

			pack();
			UIUtil.center(this);
		}

		/**
		 * Validates the input, gets a spacer template from the active tab, then creates an
		 * instance beside the selected substrate through script commands.
		 */
		protected void apply() {
			DevicePath path = mViewPort.getSelectedDevice();
			if (path == null) {
				assert false;
				ALog.logError(new NullPointerException("No selected substrate."), "No selected substrate.");
				return;
			}

			Unit unit = mOrbitView.getUnit();
			Device refDevice = path.getLast();
			// The device's local z location, the same frame that setZLoc uses below on the new
			// sibling in the same parent.
			long refZLoc = Substrate.getZLoc(refDevice);
			DevicePath parentPath = path.getParent();
			DeviceTemplate parent = parentPath.isDesign() ? Design.getDesign(mDb) : parentPath.getDeviceTemplate();
			// A name unique within the parent template, based on the reference name plus Spacer.
			String instName = Device.getUniqueName(parent, refDevice.getName() + "Spacer");

			DeviceTemplate spacerTemplate = null;
			Component curTab = mTabs.getSelectedComponent();
			if (curTab == mPnlRefGeom) //If you're on tab 1
			{
				// create template
				long xadd, yadd, height;
				try {
					double userXAdd = AFieldValidator.getValidatedDouble(mTxtXAdj);
					double userYAdd = AFieldValidator.getValidatedDouble(mTxtYAdj);
					double userHeight = AFieldValidator.getValidatedDouble(mTxtHeight);
					xadd = unit.fromUser(userXAdd);
					yadd = unit.fromUser(userYAdd);
					height = unit.fromUser(userHeight);
					// Zero and negative heights raise the same validation exception as bad text,
					// which ends apply.
					if (height <= 0) {
						throw AFieldValidator.createException(mTxtHeight.getText(), "height, must be greater than zero",
								null, mTxtHeight);
					}
				} catch (AFieldValidator.AFieldValidationException e) {
					return;
				}
				ARect refRect = refDevice.getTemplate().getBounds(true).getBounds();
				ARect rect = new ARect(refRect);
				// Each of the four expansion amounts is half of an adjustment; e.g. an adjustment
				// of 200 contributes 100 per side.
				rect.expandBy(xadd / 2, yadd / 2, xadd / 2, yadd / 2);
				String name = refDevice.getTemplate().getName() + "Spacer";
				Object templateResult;
				// For a mirrored reference the rectangle is shifted left by its own width before
				// the template is created.
				if (refDevice.getMirror() == false) {
					templateResult = Cp.exec("%s.createSpacerTemplate(curDb(), \"%s\", %dL, %dL, %dL, %dL, %dL)",
							SubstrateStackUI.class.getName(), name, rect.getLL().getX(), rect.getLL().getY(), rect.getUR().getX(),
							rect.getUR().getY(), height);
				} else {
					long length = Math.abs(rect.getUL().getX() - rect.getUR().getX());
					templateResult = Cp.exec("%s.createSpacerTemplate(curDb(), \"%s\", %dL, %dL, %dL, %dL, %dL)",
							SubstrateStackUI.class.getName(), name, rect.getLL().getX() - length, rect.getLL().getY(),
							rect.getUR().getX() - length, rect.getUR().getY(), height);
				}
				// The script returns a plain Object; anything other than a template ends apply
				// with an error logged.
				if (!(templateResult instanceof DeviceTemplate)) {
					ALog.logError("Unexpected return from createSpacerTemplate().");
					return;
				}
				spacerTemplate = (DeviceTemplate) templateResult;
			} else if (curTab == mPnlTemplate) { //if you're on tab 2
				spacerTemplate = mLstSpacerTemplates.getSelectedValue();
				if (spacerTemplate == null) {
					JOptionPane.showMessageDialog(mLstSpacerTemplates, "A template must be selected.", "Add Spacer Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			} else {
				assert false;
				return;
			}

			Substrate spacerSubstrate = spacerTemplate.getSubstrate();
			// Above, the spacer's bottom meets the reference top; below, its top meets the
			// reference bottom. E.g. a reference at 1000 with height 500 and a spacer of height
			// 200 give 1500 above or 800 below.
			long zloc = refZLoc;
			if (mAddAbove) {
				zloc += Substrate.getHeight(refDevice);
			} else {
				zloc -= spacerSubstrate.getHeight();
			}

			// create spacer instance
			APoint2D loc = refDevice.getLoc();
			float rot = refDevice.getRotate();
			// The new device is held in the script variable _d while it gets the reference's
			// location and rotation and the computed z location, then the variable is unset.
			Device d = (Device) Cp.exec("_d = %s.createSpacerDevice(curDb(), \"%s\", \"%s\", \"%s\")",
					SubstrateStackUI.class.getName(), spacerTemplate.getKeyStr(), parent.getKeyStr(), instName);
			Cp.exec("_d.setLoc(%dL, %dL)", loc.getX(), loc.getY());
			Cp.exec("_d.setRotate(%ff)", rot);
			Cp.exec("Substrate.setZLoc(_d, %dL)", zloc);
			Cp.exec("unset(\"_d\");");
			// Built from the reference's parent path because the spacer is created in the same
			// parent template.
			DevicePath pathSpacer = new DevicePath(parentPath, d);

			// update substrate list
			mLstSubstrates.refreshData();
			if (mView3d != null) {
				mView3d.addOrUpdateNodeForPath(pathSpacer);
			}

			UIUtil.closeWindow(this);
		}
	}

	// Holds up to MAX_VIEW_PORT 2D views and the shapes they draw.
	protected class ViewPort extends JPanel implements ActionListener {
		final static int MAX_VIEW_PORT = 6;
		private LinkedList<View2D> mViews;
		/**
		 * The selected name and its resolved path are set together by reColor and cleared together
		 * by clearSelection.
		 */
		private String mSelectedName;
		private DevicePath mSelectedDevice;
		/**
		 * Rebuilt by setUp and refresh; each canvas reads it when it paints.
		 */
		private LinkedList<ShapeInfo> mShapeList;
		/**
		 * Palette used by getNewColor; rebuilding resets mColorCount to 0, so the same shapes get
		 * the same colors in the same order.
		 */
		private final Color[] mColors = { Color.RED, Color.BLUE, Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.GRAY, Color.YELLOW };
		private int mColorCount = 0;
		private boolean mAutoContact = false;

		public ViewPort() {
			mViews = new LinkedList<>();
			mSelectedName = "";
			mSelectedDevice = null;
		}

		public boolean isMaxViewReached() {
			return mViews.size() >= MAX_VIEW_PORT;
		}

		/*
		 * Logs a warning for substrates whose layer heights don't match the substrate height, then
		 * builds the shapes and adds the first view.
		 */
		public void setUp() {
			normalizeThickness(mDb);

			// get Ordered List of all substrate Instances
			mShapeList = ShapeInfo.makeShapeInfoList(Lists.reverse(mLstSubstrates.mData.mDevices), mViewPort);
			// View numbers start at 1 and serve as the close buttons' action commands.
			mViews.add(new View2D(mViews.size() + 1));
			// Passing changing as false sets the window to a fixed starting size for a single
			// view.
			refreshSize(false, true);
		}

		// Adds a view unless the limit is reached.
		public void addView() {
			if (isMaxViewReached()) {return;}
			mViews.add(new View2D(mViews.size() + 1));
			refreshSize(true, true);
		}

		public String getSelectedName() {
			return mSelectedName;
		}

		public DevicePath getSelectedDevice() {
			return mSelectedDevice;
		}

		public void clearSelection() {
			mSelectedName = "";
			mSelectedDevice = null;
		}

		public LinkedList<ShapeInfo> getShapeInfoList() {
			return mShapeList;
		}

		/**
		 * Only warns: sums the layer heights of each substrate that has layers and compares them
		 * with its height; e.g. layers of 100 and 250 under a height of 400 log a mismatch.
		 */
		public void normalizeThickness(Db db) {
			//All Substrates
			for (Substrate s : db.getObjects(Substrate.class)) {
				if (s.getLayerCount() != 0) {
					if (s.getLayers().stream().mapToLong(Layer::getHeight).sum() != s.getHeight()) {
						ALog.logWarn("Substrate %s has a height mismatch.", s.getName());
					}
				}
			}

		}

		// Lays out the views in nested split panes and adjusts the window size.
		public void refreshSize(boolean changing, boolean increasing) {
			// changing marks that a view was just added or removed and increasing tells which; the
			// window then grows or shrinks by 310 pixels, or is nudged by bufferWindow, depending
			// on where the view sits in the new layout.
			mColorCount = 0;
			int size = mViews.size();
			removeAll();
			GridBagManager layout = new GridBagManager(this);
			// One view fills the panel; on first setup the window is set to 300 by 300.
			if (size == 1) {
				if (changing) {
					if (increasing) {
						bufferWindow();
					} else {
						if (!increasing) {
							setWindowSize(new Dimension((int) (getWindowSize().getWidth()
									- mViews.get(0).getSize().getWidth()),
									(int) (getWindowSize().getHeight())));
						}
					}
				} else {
					setWindowSize(new Dimension(300, 300));
				}
				layout.add(mViews.get(0), GridBagManager.FILLALL);

			} else if (size == 2) {
				if (changing) {
					if (increasing) {
						setWindowSize(new Dimension((int) (getWindowSize().getWidth() + 310),
								(int) (getWindowSize().getHeight())));
					} else {
						if (!increasing) {
							setWindowSize(new Dimension((int) (getWindowSize().getWidth()),
									(int) (getWindowSize().getHeight() - 310)));
						}
					}
				}

				// Two views side by side, with the divider at half of the window width minus a 50
				// pixel margin.
				ASplitPane splitter = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel left = new JPanel();
				GridBagManager leftLayout = new GridBagManager(left);
				JPanel right = new JPanel();
				GridBagManager rightLayout = new GridBagManager(right);
				leftLayout.add(mViews.get(0), GridBagManager.FILLALL);
				rightLayout.add(mViews.get(1), GridBagManager.FILLALL);
				splitter.setLeftComponent(left);
				splitter.setRightComponent(right);
				layout.add(splitter, GridBagManager.FILLALL);
				splitter.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.5));

			} else if (size == 3) {
				if (changing) {
					if (increasing) {
						setWindowSize(new Dimension((int) (getWindowSize().getWidth()),
								(int) (getWindowSize().getHeight() + 310)));
					}
					if (!increasing) {
						bufferWindow();
					}
				}

				// Three views: two side by side on top and the third below, with the vertical
				// divider at half of the window height minus 150.
				ASplitPane splitter1 = new ASplitPane(JSplitPane.VERTICAL_SPLIT);
				JPanel s1B = new JPanel();
				GridBagManager s1BL = new GridBagManager(s1B);

				ASplitPane splitter2 = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel s2L = new JPanel();
				GridBagManager s2LL = new GridBagManager(s2L);
				JPanel s2R = new JPanel();
				GridBagManager s2RL = new GridBagManager(s2R);

				s2LL.add(mViews.get(0), GridBagManager.FILLALL);
				s2RL.add(mViews.get(1), GridBagManager.FILLALL);
				s1BL.add(mViews.get(2), GridBagManager.FILLALL);
				splitter2.setLeftComponent(s2L);
				splitter2.setRightComponent(s2R);
				splitter1.setTopComponent(splitter2);
				splitter1.setBottomComponent(s1B);
				layout.add(splitter1, GridBagManager.FILLALL);
				splitter1.setDividerLocation((int) ((getWindowSize().getHeight() - 150) * 0.5));
				splitter2.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.5));

			} else if (size == 4) {
				if (changing) {
					if (increasing) {
						bufferWindow();
					}
					if (!increasing) {
						setWindowSize(new Dimension((int) (getWindowSize().getWidth() - 310),
								(int) (getWindowSize().getHeight())));
					}
				}

				// Four views in a two by two grid of nested split panes.
				ASplitPane splitter1 = new ASplitPane(JSplitPane.VERTICAL_SPLIT);

				ASplitPane splitter2 = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel s2L = new JPanel();
				GridBagManager s2LL = new GridBagManager(s2L);
				JPanel s2R = new JPanel();
				GridBagManager s2RL = new GridBagManager(s2R);

				ASplitPane splitter3 = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel s3L = new JPanel();
				GridBagManager s3LL = new GridBagManager(s3L);
				JPanel s3R = new JPanel();
				GridBagManager s3RL = new GridBagManager(s3R);

				s2LL.add(mViews.get(0), GridBagManager.FILLALL);
				s2RL.add(mViews.get(1), GridBagManager.FILLALL);
				s3LL.add(mViews.get(2), GridBagManager.FILLALL);
				s3RL.add(mViews.get(3), GridBagManager.FILLALL);
				splitter3.setLeftComponent(s3L);
				splitter3.setRightComponent(s3R);
				splitter2.setLeftComponent(s2L);
				splitter2.setRightComponent(s2R);
				splitter1.setTopComponent(splitter2);
				splitter1.setBottomComponent(splitter3);
				layout.add(splitter1, GridBagManager.FILLALL);
				splitter1.setDividerLocation((int) ((getWindowSize().getHeight() - 150) * 0.5));
				splitter2.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.5));
				splitter3.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.5));

			} else if (size == 5) {
				if (changing) {
					if (increasing) {
						setWindowSize(new Dimension((int) (getWindowSize().getWidth() + 310),
								(int) (getWindowSize().getHeight())));
					}
					if (!increasing) {
						bufferWindow();
					}
				}

				// Five views: three across the top, built from two nested horizontal splits, and
				// two across the bottom.
				ASplitPane splitter1 = new ASplitPane(JSplitPane.VERTICAL_SPLIT);
				ASplitPane splitter2 = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel s2L = new JPanel();
				GridBagManager s2LL = new GridBagManager(s2L);
				ASplitPane splitter3 = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel s3L = new JPanel();
				GridBagManager s3LL = new GridBagManager(s3L);
				JPanel s3R = new JPanel();
				GridBagManager s3RL = new GridBagManager(s3R);
				ASplitPane splitter4 = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel s4L = new JPanel();
				GridBagManager s4LL = new GridBagManager(s4L);
				JPanel s4R = new JPanel();
				GridBagManager s4RL = new GridBagManager(s4R);

				s2LL.add(mViews.get(0), GridBagManager.FILLALL);
				s3LL.add(mViews.get(1), GridBagManager.FILLALL);
				s3RL.add(mViews.get(2), GridBagManager.FILLALL);
				s4LL.add(mViews.get(3), GridBagManager.FILLALL);
				s4RL.add(mViews.get(4), GridBagManager.FILLALL);

				splitter3.setLeftComponent(s3L);
				splitter3.setRightComponent(s3R);
				splitter4.setLeftComponent(s4L);
				splitter4.setRightComponent(s4R);
				splitter2.setLeftComponent(s2L);
				splitter2.setRightComponent(splitter3);
				splitter1.setTopComponent(splitter2);
				splitter1.setBottomComponent(splitter4);
				layout.add(splitter1, GridBagManager.FILLALL);
				splitter1.setDividerLocation((int) ((getWindowSize().getHeight() - 150) * 0.5));
				splitter2.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.33));
				splitter3.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.33));
				splitter4.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.5));

			} else if (size == 6) {
				// Six views, three per row, each row built from two nested horizontal splits; the
				// window only gets the relayout nudge.
				bufferWindow();
				ASplitPane splitter1 = new ASplitPane(JSplitPane.VERTICAL_SPLIT);
				ASplitPane splitter2 = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel s2L = new JPanel();
				GridBagManager s2LL = new GridBagManager(s2L);
				ASplitPane splitter3 = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel s3L = new JPanel();
				GridBagManager s3LL = new GridBagManager(s3L);
				JPanel s3R = new JPanel();
				GridBagManager s3RL = new GridBagManager(s3R);
				ASplitPane splitter4 = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel s4L = new JPanel();
				GridBagManager s4LL = new GridBagManager(s4L);

				ASplitPane splitter5 = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT);
				JPanel s5L = new JPanel();
				GridBagManager s5LL = new GridBagManager(s5L);
				JPanel s5R = new JPanel();
				GridBagManager s5RL = new GridBagManager(s5R);

				s2LL.add(mViews.get(0), GridBagManager.FILLALL);
				s3LL.add(mViews.get(1), GridBagManager.FILLALL);
				s3RL.add(mViews.get(2), GridBagManager.FILLALL);
				s4LL.add(mViews.get(3), GridBagManager.FILLALL);
				s5LL.add(mViews.get(4), GridBagManager.FILLALL);
				s5RL.add(mViews.get(5), GridBagManager.FILLALL);

				splitter3.setLeftComponent(s3L);
				splitter3.setRightComponent(s3R);
				splitter5.setLeftComponent(s5L);
				splitter5.setRightComponent(s5R);
				splitter2.setLeftComponent(s2L);
				splitter2.setRightComponent(splitter3);
				splitter4.setLeftComponent(s4L);
				splitter4.setRightComponent(splitter5);
				splitter1.setTopComponent(splitter2);
				splitter1.setBottomComponent(splitter4);
				layout.add(splitter1, GridBagManager.FILLALL);
				splitter1.setDividerLocation((int) ((getWindowSize().getHeight() - 150) * 0.5));
				splitter2.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.33));
				splitter3.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.33));
				splitter4.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.33));
				splitter5.setDividerLocation((int) ((getWindowSize().getWidth() - 50) * 0.33));
			} else if (size == 0) {
				// With no views left, a hint label is placed a few empty rows down.
				layout.newline();
				layout.newline();
				layout.newline();
				layout.newline();
				layout.newline();
				layout.add(new JLabel("Click the '+' button to add a view"), GridBagManager.CENTER);
				bufferWindow();
			}
			refresh();
			repaint();
		}

		/**
		 * Resets the palette index, stores the name and its resolved path, passes the name to
		 * every view, then updates the Edit button.
		 */
		public void reColor(String name) {
			mColorCount = 0;
			mSelectedName = name;
			mSelectedDevice = getDevice(name);
			for (View2D v : mViews) {
				v.reColor(name);
			}
			enableButtons();
		}

		/**
		 * First listed path whose last device has this name; null when none does, e.g. for the
		 * empty name used to clear the selection.
		 */
		public DevicePath getDevice(String name) {
			List<DevicePath> devicePaths = mLstSubstrates.mData.mDevices;
			for (DevicePath d : devicePaths) {
				if (d.getLast().getName().equals(name)) {
					return d;
				}
			}
			return null;
		}

		// Rebuilds the shapes and repaints all views.
		public void refresh() {
			mColorCount = 0;
			mShapeList = ShapeInfo.makeShapeInfoList(Lists.reverse(mLstSubstrates.mData.mDevices), mViewPort);
			for (View2D view : mViews) {
				view.refreshCanvas();
			}
			enableButtons();
		}

		// Removes the view whose number is given as the action command.
		@Override
		public void actionPerformed(ActionEvent e) {
			int view = Integer.parseInt(e.getActionCommand());
			View2D toBeRemoved = null;
			// Matches the number stored when the view was created rather than its position in the
			// list.
			for (View2D v : mViews) {
				if (v.getViewNumber() == view) {
					toBeRemoved = v;
				}
			}
			if (toBeRemoved != null) {
				mViews.remove(toBeRemoved);
			}
			refreshSize(true, false);

		}

		/**
		 * Hands out palette colors in order and wraps after the seventh; e.g. the eighth shape
		 * gets red again.
		 */
		public Color getNewColor() {
			Color c = mColors[mColorCount++];
			if (mColorCount >= mColors.length) {
				mColorCount = 0;
			}
			return c;
		}

		public boolean getAutoContact() {
			return mAutoContact;
		}

		public void setAutoContact(boolean autoContact) {
			mAutoContact = autoContact;
		}

	}

	// A 2D view: the canvas with a view direction selector, zoom slider and 3D viewer button.
	protected class View2D extends JPanel {
		private GraphicsCanvas mCanvas;
		protected JButton m3dViewButton;
		private JComboBox<String> mViewSelector;
		protected String mSelectedView;
		private JButton mCloseButton;
		private int viewNumber;
		/**
		 * Direction names; the canvas compares against these strings to pick the projection axes
		 * and to draw the direction icon.
		 */
		private final String[] views = { "South", "North", "East", "West", "Top", "Bottom" };

		public View2D(int viewCount) {
			GridBagManager layout = new GridBagManager(this);

			m3dViewButton = new JButton("Launch 3D viewer");
			// Exports the current design to a Babylon file and opens it; this does not depend on
			// which view the button belongs to.
			m3dViewButton.addActionListener(ae -> {
				getCurrentView3D();
			});

			// Range 10 to 90, starting at 50; the canvas divides the value by 100 to get its
			// screen fraction.
			mZoomSlider = new JSlider(10, 90, 50);
			mZoomSlider.setMinimumSize(new Dimension(200, 50));
			mZoomSlider.setPaintTicks(true);
			mZoomSlider.setMajorTickSpacing(10);
			mZoomSlider.setName("Height Zoom");
			mZoomSlider.setPaintLabels(true);

			mViewSelector = new JComboBox<>(views);
			// A direction change repaints the canvas, which rebuilds its polygons for the new
			// axes.
			mViewSelector.addActionListener(e -> {
				mSelectedView = (String) mViewSelector.getSelectedItem();
				mCanvas.repaint();
			});
			mSelectedView = (String) mViewSelector.getSelectedItem();

			mCloseButton = new JButton("X");
			mCloseButton.addActionListener(mViewPort);
			// The view number is the action command that ViewPort.actionPerformed uses to find and
			// remove this view.
			mCloseButton.setActionCommand("" + viewCount);
			viewNumber = viewCount;

			mCanvas = new GraphicsCanvas(this);
			layout.add(mCanvas, GridBagManager.FILLALL);
			mCanvas.setMinimumSize(new Dimension(300, 300));

			layout.newline();
			JPanel btnPanel = new JPanel();
			GridBagManager top = new GridBagManager(btnPanel);
			top.add(mViewSelector, GridBagManager.LEFT);
			top.add(mZoomSlider, GridBagManager.LEFT);
			top.add(m3dViewButton, GridBagManager.LEFT);
			layout.add(btnPanel, GridBagManager.CENTER);
		}

		public void refreshCanvas() {
			mCanvas.repaint();
		}

		public void resetSize() {
			mCanvas.setSize(getPreferredSize());
		}

		public int getViewNumber() {
			return viewNumber;
		}

		private void reColor(String name) {
			// repaint only queues a paint, so setSelected has already run when the canvas paints.
			mCanvas.repaint();
			mCanvas.setSelected(name);
		}

		public GraphicsCanvas getCanvas() {
			return mCanvas;
		}
	}

	// Canvas drawing the substrates of a 2D view; supports selecting, moving and resizing them.
	protected class GraphicsCanvas extends JPanel implements ChangeListener {
		private View2D mParent;
		/**
		 * Screen rectangles built during painting from the ViewPort's boxes; selection, snapping
		 * and dragging all work on these.
		 */
		private List<CanvasPolygon> mPolygons;
		private LinkedList<ShapeInfo> mShapes;
		private String mSelectedName;
		private CanvasPolygon mSelectedShape;
		/**
		 * Non-null while the pointer is over the top or bottom edge of the selected shape; drags
		 * then resize instead of move.
		 */
		private ResizeHandle mShapeResizeHandle = null;
		/**
		 * mDragged marks a drag in progress until release; mDragging keeps painting from
		 * rebuilding the polygons, so the moved rectangle stays where it was dragged.
		 */
		private boolean mDragged;
		private boolean mDragging;
		/**
		 * Center of the selected rectangle at the previous drag step, used to shift its children
		 * by the same amount.
		 */
		private Point mPreDrag;
		private int mLineHeight; // drawn location of the line to snap to
		private long mZLocation; // z location shown while dragging
		/**
		 * New height in database units computed during a resize drag.
		 */
		private long mShapeHeight;
		private String mSnapName;
		/**
		 * Fraction of the canvas height given to the vertical extent of the stack, kept between
		 * 0.1 and 0.9.
		 */
		private double mScreenPercentage;
		/**
		 * Slope and offset pairs set by getShapes that map world coordinates to pixels.
		 */
		private double[] horizontalFunction;
		private double[] verticalFunction;

		public GraphicsCanvas(View2D parent) {
			mParent = parent;
			// Negative values hide the snap line, since painting draws it only for positive
			// values.
			mLineHeight = -3;
			mZLocation = 0;
			mShapeHeight = 0;
			mScreenPercentage = .50;
			mSnapName = "";
			setBackground(Color.WHITE);
			mSelectedName = mViewPort.getSelectedName();
			mDragged = false;
			mDragging = false;
			setFocusable(true);
			mZoomSlider.addChangeListener(this);
			addMouseListener(new EditShapeAdapter());
			addMouseMotionListener(new EditShapeMotionAdapter());
			// Negative rotation zooms in; each unit changes the fraction by 0.01, and the wheel
			// stops at the 0.9 and 0.1 limits. The slider is moved as well.
			addMouseWheelListener(new MouseAdapter() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					double scrollDistance = e.getPreciseWheelRotation();
					if ((scrollDistance < 0) && (mScreenPercentage >= .9)) { // no infinite zoom
						return;
					}
					if ((scrollDistance > 0) && (mScreenPercentage <= .1)) { // no zoom too zoomed out
						return;
					}
					mScreenPercentage -= (scrollDistance / 100);
					mZoomSlider.setValue(mZoomSlider.getValue() - (int) scrollDistance);
					repaint();
				}
			});
			// arrow keys move the selected substrate up or down
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (mSelectedShape == null) {
						return;
					}
					// Each press shifts z by 500 database units; offsetDevice ignores Top and
					// Bottom views.
					if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						offsetDevice(mSelectedShape, false);
					} else if (e.getKeyCode() == KeyEvent.VK_UP) {
						offsetDevice(mSelectedShape, true);
					}
					// Boxes are rebuilt from the new z, then the selection is reapplied by name.
					mViewPort.refresh();
					mViewPort.reColor(mSelectedName);
				}
			});
			UIUtil.installPopupMenu(this, new PopupMenuAdapter());
		}

		// Sets the local z location of the substrate through a script command.
		private void updateZLoc(DevicePath devicePath, long zLoc) {
			DevicePath parentPath = devicePath.getParent();
			String parentName, parentSubstrateName;
			if (parentPath.isDesign()) {
				parentName = "<Design>";
				parentSubstrateName = "null";
			} else {
				parentName = parentPath.getLast().getTemplate().getName();
				parentSubstrateName = String.format("\"%s\"", parentPath.getLast().getTemplate().getSubstrate().getName());
			}

			// Same script call as the list drop; the 3D scene is updated only when it reports
			// success.
			if ((boolean) Cp.exec("com.velvevik.orbit.ui.SubstrateStackUI.setSubstrateZ(curDb(), %s, \"%s\", \"%s\", %dL)",
					parentSubstrateName, parentName, devicePath.getLast().getName(), zLoc)) {
				if (mView3d != null) {
					mView3d.notifyChanged(devicePath);
				}
			}
		}

		/**
		 * Up adds 500 to the path's z location and down subtracts 500; e.g. 2000 becomes 2500 or
		 * 1500.
		 */
		private void offsetDevice(CanvasPolygon c, boolean up) {
			DevicePath device = mViewPort.getDevice(c.getName());
			if (!mParent.mSelectedView.equals("Top") && !mParent.mSelectedView.equals("Bottom")) {
				long updatedZ;
				if (up) {
					updatedZ = Substrate.getZLoc(device) + 500;
				} else {
					updatedZ = Substrate.getZLoc(device) - 500;
				}
				updateZLoc(device, updatedZ);
			}
		}

		// selects the polygon with the given name, or nothing if there is none
		private void setSelected(String name) {
			for (CanvasPolygon c : mPolygons) {
				if (c.getName().equals(name)) {
					mSelectedName = name;
					mSelectedShape = c;
					return;
				}
			}
			mSelectedName = "";
			mSelectedShape = null;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(2));
			// Without a drag the polygons are rebuilt from the shared box list on every paint;
			// during a drag the existing ones are kept so the moved positions are drawn.
			if (!mDragging) {
				if (!mSelectedName.equals("")) {
					//Defines the prompt text
					g2.drawString(mSelectedName + " selected.", 5, (int) getSize().getHeight() - 5);
				}
				// build polygons for each of the Substrates
				mShapes = mViewPort.getShapeInfoList();
				getShapes();
			}
			// check for selection and move overlapping labels
			setSelected(mSelectedName);
			fixText(mPolygons, g2);
			for (CanvasPolygon s : mPolygons) {
				Color arrowColor;
				// The selected shape is drawn more opaque with a white arrow, the others faint
				// with a black arrow.
				if (mSelectedShape == s) {
					s.setAlpha(150);
					arrowColor = Color.WHITE;
				} else {
					s.setAlpha(50);
					arrowColor = Color.BLACK;
				}
				// paint polygon
				g2.setColor(Color.BLACK);
				// A circle outline from a Top or Bottom view is drawn in place of the rectangle
				// when applyScale produced one.
				if (s.getGeom() != null) {
					g2.draw(s.getGeom());
					g2.setPaint(s.getColor());
					g2.fill(s.getGeom());
				} else {
					g2.draw(s);
					g2.setPaint(s.getColor());
					g2.fill(s);
				}

				g2.setColor(Color.BLACK);
				g2.drawString(s.getName(), s.getNameLocation().getX(), s.getNameLocation().getY());
				//the arrows

				g2.setColor(arrowColor);
				// 1 marks an unflipped device and gets an up arrow, 255 a flipped one and gets a
				// down arrow, as set in getPolygon.
				if (s.getFlipped() == ((char) 1)) {
					drawUpArrow(s.getCenter(), g2);
				} else if (s.getFlipped() == ((char) 255)) {
					drawDownArrow(s.getCenter(), g2);
				}
			}
			if (mShapeResizeHandle != null) {
				g2.setColor(mShapeResizeHandle.getColor());
				g2.fillRect((int) mShapeResizeHandle.getLL().getX(), (int) mShapeResizeHandle.getLL().getY(),
						(int) mShapeResizeHandle.width(), (int) mShapeResizeHandle.height());
			}
			// The snap line spans the full canvas width at the snapped y.
			if (mLineHeight > 0) {
				g2.setPaint(Color.BLUE);
				g2.setStroke(new BasicStroke(3));
				g2.drawLine(0, mLineHeight, (int) getSize().getWidth(), mLineHeight);
			}

			// show the new z location while dragging
			if (mZLocation > 0) {
				g2.setPaint(Color.BLACK);
				String s = "Set the z location of " + mSelectedName + " to: " + mZLocation;
				if (!mSnapName.equals("")) {
					s += ", snapping to " + mSnapName;
				}
				g2.drawString(s, 5, (int) getSize().getHeight() - 5);
			}
			// icon for the view direction
			g2.setColor(Color.BLACK);
			// Each icon is a 36 pixel square near the top right corner, with an arrow entering
			// from the viewed side; Top and Bottom show a tilted plane with a vertical arrow
			// instead.
			if (mParent.mSelectedView.equals("West")) {
				Polygon p = new Polygon();
				p.addPoint((int) getSize().getWidth() - 47, 38);
				p.addPoint((int) getSize().getWidth() - 50, 35);
				p.addPoint((int) getSize().getWidth() - 50, 41);
				g2.drawRect((int) getSize().getWidth() - 56, 20, 36, 36);
				g2.drawLine((int) getSize().getWidth() - 65, 38, (int) getSize().getWidth() - 47, 38);
				g2.draw(p);
				g2.fill(p);

			} else if (mParent.mSelectedView.equals("East")) {
				Polygon p = new Polygon();
				p.addPoint((int) getSize().getWidth() - 29, 38);
				p.addPoint((int) getSize().getWidth() - 26, 35);
				p.addPoint((int) getSize().getWidth() - 26, 41);
				g2.drawRect((int) getSize().getWidth() - 56, 20, 36, 36);
				g2.drawLine((int) getSize().getWidth() - 11, 38, (int) getSize().getWidth() - 29, 38);
				g2.draw(p);
				g2.fill(p);
			} else if (mParent.mSelectedView.equals("North")) {
				Polygon p = new Polygon();
				p.addPoint((int) getSize().getWidth() - 38, 29);
				p.addPoint((int) getSize().getWidth() - 35, 26);
				p.addPoint((int) getSize().getWidth() - 41, 26);
				g2.drawRect((int) getSize().getWidth() - 56, 20, 36, 36);
				g2.drawLine((int) getSize().getWidth() - 38, 11, (int) getSize().getWidth() - 38, 29);
				g2.draw(p);
				g2.fill(p);

			} else if (mParent.mSelectedView.equals("South")) {
				Polygon p = new Polygon();
				p.addPoint((int) getSize().getWidth() - 38, 47);
				p.addPoint((int) getSize().getWidth() - 35, 50);
				p.addPoint((int) getSize().getWidth() - 41, 50);
				g2.drawRect((int) getSize().getWidth() - 56, 20, 36, 36);
				g2.drawLine((int) getSize().getWidth() - 38, 65, (int) getSize().getWidth() - 38, 47);
				g2.draw(p);
				g2.fill(p);
			} else if (mParent.mSelectedView.equals("Top")) {
				Polygon trap = new Polygon();
				trap.addPoint((int) getSize().getWidth() - 15, 15);
				trap.addPoint((int) getSize().getWidth() - 41, 27);
				trap.addPoint((int) getSize().getWidth() - 77, 27);
				trap.addPoint((int) getSize().getWidth() - 51, 15);

				Polygon p = new Polygon();
				p.addPoint((int) getSize().getWidth() - 46, 21);
				p.addPoint((int) getSize().getWidth() - 43, 18);
				p.addPoint((int) getSize().getWidth() - 49, 18);

				g2.draw(trap);
				g2.draw(p);
				g2.drawLine((int) getSize().getWidth() - 46, 3, (int) getSize().getWidth() - 46, 21);
			} else if (mParent.mSelectedView.equals("Bottom")) {
				Polygon trap = new Polygon();
				trap.addPoint((int) getSize().getWidth() - 15, 5);
				trap.addPoint((int) getSize().getWidth() - 41, 17);
				trap.addPoint((int) getSize().getWidth() - 77, 17);
				trap.addPoint((int) getSize().getWidth() - 51, 5);

				Polygon p = new Polygon();
				p.addPoint((int) getSize().getWidth() - 46, 11);
				p.addPoint((int) getSize().getWidth() - 43, 14);
				p.addPoint((int) getSize().getWidth() - 49, 14);

				g2.draw(p);
				g2.drawLine((int) getSize().getWidth() - 46, 11, (int) getSize().getWidth() - 46, 29);
				g2.setColor(new Color(255, 255, 255, 150));
				g2.fill(trap);
				g2.setColor(Color.BLACK);
				g2.draw(trap);
			}
		}

		// Draws an upward arrow through the center.
		private void drawUpArrow(Point center, Graphics2D g) {
			// The stem runs from 15 pixels below the center to 10 above it, topped by a 5 pixel
			// triangle.
			int centerX = (int) center.getX();
			int centerY = (int) center.getY();
			Point stem1 = new Point(centerX, centerY + 15);
			Point stem2 = new Point(centerX, centerY - 10);
			Point tri1 = new Point(centerX + 2, (int) stem2.getY());
			Point tri2 = new Point(centerX, (int) stem2.getY() - 5);
			Point tri3 = new Point(centerX - 2, (int) stem2.getY());
			Polygon p = new Polygon();
			p.addPoint((int) tri1.getX(), (int) tri1.getY());
			p.addPoint((int) tri2.getX(), (int) tri2.getY());
			p.addPoint((int) tri3.getX(), (int) tri3.getY());
			g.draw(p);
			g.fill(p);
			g.drawLine((int) stem1.getX(), (int) stem1.getY(), (int) stem2.getX(), (int) stem2.getY());
		}

		// Draws a downward arrow through the center.
		private void drawDownArrow(Point center, Graphics2D g) {
			// Mirror of drawUpArrow: the stem runs from 15 above to 10 below the center, with the
			// head at the bottom.
			int centerX = (int) center.getX();
			int centerY = (int) center.getY();
			Point stem1 = new Point(centerX, centerY - 15);
			Point stem2 = new Point(centerX, centerY + 10);
			Point tri1 = new Point(centerX + 2, (int) stem2.getY());
			Point tri2 = new Point(centerX, (int) stem2.getY() + 5);
			Point tri3 = new Point(centerX - 2, (int) stem2.getY());
			Polygon p = new Polygon();
			p.addPoint((int) tri1.getX(), (int) tri1.getY());
			p.addPoint((int) tri2.getX(), (int) tri2.getY());
			p.addPoint((int) tri3.getX(), (int) tri3.getY());
			g.draw(p);
			g.fill(p);
			g.drawLine((int) stem1.getX(), (int) stem1.getY(), (int) stem2.getX(), (int) stem2.getY());
		}

		public void setSelectedName(String name) {
			mSelectedName = name;
		}

		public String getSelectedName() {
			return mSelectedName;
		}

		// Builds the polygons for the selected view direction.
		private void getShapes() {
			// South and North use X and Z, East and West use Y and Z, Top and Bottom use X and Y;
			// North, West and Bottom are mirrored.
			if ("South".contentEquals(mParent.mSelectedView)) {
				mPolygons = getShapes(0, 2, mShapes, false);
			} else if ("West".contentEquals(mParent.mSelectedView)) {
				mPolygons = getShapes(1, 2, mShapes, true);
			} else if ("East".contentEquals(mParent.mSelectedView)) {
				mPolygons = getShapes(1, 2, mShapes, false);
			} else if ("North".contentEquals(mParent.mSelectedView)) {
				mPolygons = getShapes(0, 2, mShapes, true);
			} else if ("Top".contentEquals(mParent.mSelectedView)) {
				mPolygons = getShapes(0, 1, mShapes, false);
			} else if ("Bottom".contentEquals(mParent.mSelectedView)) {
				mPolygons = getShapes(0, 1, mShapes, true);
			}
		}

		// Projects the shapes onto the given axes and scales them to the canvas.
		private List<CanvasPolygon> getShapes(int horizontal, int vertical, LinkedList<ShapeInfo> shapeList, boolean mirrored) {
			if (shapeList.isEmpty()) {
				return Collections.emptyList();
			}
			// Extents start from the first box and widen over all of them; only a Z vertical axis
			// uses the zoom fraction, through yIsVertical.
			long horizontalMax = shapeList.getFirst().getHorizontalMax(horizontal);
			long horizontalMin = shapeList.getFirst().getHorizontalMin(horizontal);
			long verticalMax = shapeList.getFirst().getVerticalMax(vertical);
			long verticalMin = shapeList.getFirst().getVerticalMin(vertical);
			for (ShapeInfo s : shapeList) {
				horizontalMax = Math.max(horizontalMax, s.getHorizontalMax(horizontal));
				horizontalMin = Math.min(horizontalMin, s.getHorizontalMin(horizontal));
				verticalMax = Math.max(verticalMax, s.getVerticalMax(vertical));
				verticalMin = Math.min(verticalMin, s.getVerticalMin(vertical));
			}
			horizontalFunction = findScaleFunction(horizontalMax, horizontalMin, getSize().getWidth(), false);
			if (vertical != 1) {
				verticalFunction = findScaleFunction(verticalMax, verticalMin, getSize().getHeight(), true);
			} else {
				verticalFunction = findScaleFunction(verticalMax, verticalMin, getSize().getHeight(), false);
			}

			LinkedList<CanvasPolygon> shapes = new LinkedList<>();
			for (int curId = 0; curId < shapeList.size(); curId++) {
				ShapeInfo curShape = shapeList.get(curId);
				shapes.add(getPolygon(horizontal, vertical, mirrored, curShape));
			}
			return shapes;
		}

		// Returns slope and offset of the linear map from [min, max] onto the window.
		private double[] findScaleFunction(long max, long min, double windowMax, boolean yIsVertical) {
			double slope, b;
			// Zoom mapping centers the range in that fraction of the window; e.g. window 400,
			// fraction 0.5, min 0 and max 1000 give slope 0.2 and offset 100, so 0 maps to 100 and
			// 1000 to 300.
			if (yIsVertical) {
				slope = mScreenPercentage * windowMax / (max - min);
				double y = windowMax * (1 - mScreenPercentage) / 2;
				b = y - slope * min;
			} else {
				// Otherwise the range fills 80% of the window and ends at 90%; e.g. window 500,
				// min 0 and max 1000 give slope 0.4 and offset 50, so 0 maps to 50 and 1000 to
				// 450.
				slope = .8 * windowMax / (max - min);
				b = .9 * windowMax - slope * max;
			}
			return new double[] { slope, b };
		}

		// Maps a world point to canvas coordinates.
		private void applyScale(APoint2D p) {
			p.setX((int) (horizontalFunction[0] * p.getX() + horizontalFunction[1]));
			p.setY((int) (verticalFunction[0] * p.getY() + verticalFunction[1]));
			// The flip comes last because screen y grows downward; e.g. on a 400 pixel canvas a
			// scaled 300 becomes 100.
			p.setY((int) getSize().getHeight() - p.getY());
		}

		// Maps a circle geometry to a canvas shape; other geometries give null.
		private Shape applyScale(AGeom g) {
			if (g.getClass().equals(ACircle.class)) {
				ACircle c = (ACircle) g;
				// The upper left corner of the bounds becomes the ellipse origin, and its distance
				// to the upper right corner is both width and height.
				APoint2D center = c.getBounds().getUL();
				APoint2D UR = c.getBounds().getUR();
				applyScale(center);
				applyScale(UR);
				int width = Math.abs((int) (center.getX() - UR.getX()));
				return new Ellipse2D.Float((float) center.getX(), (float) center.getY(), width, width);
			}
			if (g.getClass().isAssignableFrom(APolygon.class)) {
			}
			return null;
		}

		// applies the inverse of applyScale(APoint2D)
		private void inverseScale(APoint2D p) {
			p.setX((long) ((p.getX() - horizontalFunction[1]) / horizontalFunction[0]));
			// Undoes the steps in reverse order, first the flip and then the scale; the results
			// are truncated to whole units.
			p.setY((long) getSize().getHeight() - p.getY());
			p.setY((long) ((p.getY() - verticalFunction[1]) / verticalFunction[0]));
		}

		/**
		 * On the X axis the stored corner is the left edge, so the size is added; on the Y axis it
		 * is the right edge, so the size is subtracted. Vertically the stored value is the top and
		 * the size is subtracted downward.
		 */
		public CanvasPolygon getPolygon(int horizontal, int vertical, boolean mirrored, ShapeInfo curShape) {
			Shape geom = null;
			long[] point = curShape.getPoints();
			long[] size = curShape.getSize();
			APoint2D upperLeft, lowerRight;
			if (horizontal == AXIS_X) {
				upperLeft = new APoint2D(point[horizontal], point[vertical]);
				lowerRight = new APoint2D(point[horizontal] + size[horizontal],
						point[vertical] - size[vertical]);
				if (vertical == AXIS_Y) {
					geom = applyScale(curShape.getGeom());
				}
			} else {
				upperLeft = new APoint2D(point[horizontal] - size[horizontal], point[vertical]);
				lowerRight = new APoint2D(point[horizontal],
						point[vertical] - size[vertical]);
			}

			// Mirrored views reflect both corners with flipHorizontal before scaling, so the left
			// and right ends swap.
			if (mirrored) {
				flipHorizontal(upperLeft);
				flipHorizontal(lowerRight);
			}
			applyScale(upperLeft);
			applyScale(lowerRight);
			char flip = 0;
			if (curShape.getFlipped()) {
				flip = (char) 255;
			} else {
				flip = (char) 1;
			}
			return new CanvasPolygon(upperLeft, lowerRight, curShape.getPath(), mirrored,
					flip, curShape.getColor(), geom);
		}

		private void flipHorizontal(APoint2D p) {
			p.setX((long) getSize().getWidth() - p.getX());
		}

		// Moves overlapping labels down until they no longer intersect.
		private void fixText(List<CanvasPolygon> l, Graphics2D g) {
			boolean done = false;
			CanvasPolygon c1;
			CanvasPolygon c2;
			// Each pass may reset a label, then pushes it down one pixel at a time while it
			// overlaps any later label; passes repeat until one moves nothing.
			while (!done) {
				done = true;
				for (int i = 0; i < l.size(); i++) {
					boolean clipsNothing = true;
					c1 = l.get(i);
					for (int j = i; j > 0; j--) {
						c2 = l.get(j);
						if (withinBounds(c1, c2, g)) {
							clipsNothing = false;
						}
					}
					if (clipsNothing) {
						c1.resetNameLocation();
					}
					for (int j = i + 1; j < l.size(); j++) {
						c2 = l.get(j);
						while (withinBounds(c1, c2, g)) {
							c1.incrementNameLocation();
							done = false;
						}
					}
				}
			}
		}

		/**
		 * Compares the labels' text boxes, measured with the current font and placed at their name
		 * locations.
		 */
		private boolean withinBounds(CanvasPolygon c1, CanvasPolygon c2, Graphics2D g) {
			Font f = g.getFont();
			Rectangle2D r1 = f.getStringBounds(c1.getName(), g.getFontRenderContext());
			Rectangle2D r2 = f.getStringBounds(c2.getName(), g.getFontRenderContext());
			r1.setRect(c1.getNameLocation().getX(), c1.getNameLocation().getY(),
					r1.getWidth(), r1.getHeight());
			r2.setRect(c2.getNameLocation().getX(), c2.getNameLocation().getY(),
					r2.getWidth(), r2.getHeight());
			return r1.intersects(r2);
		}

		// Updates the zoom from the slider.
		@Override
		public void stateChanged(ChangeEvent e) {
			// E.g. a slider value of 50 gives a fraction of 0.5.
			mScreenPercentage = (mZoomSlider.getValue() / (100.0));
			repaint();
		}

		class EditShapeAdapter extends MouseAdapter {
			/**
			 * Last polygon picked by a click; the comparator ranks it highest, so a repeated click
			 * on the same spot picks another containing shape when there is one.
			 */
			CanvasPolygon mLastPoly = null;

			@Override
			public void mouseReleased(MouseEvent e) {
				// Only a left release that ends a drag applies an edit; the edit kind is chosen
				// from whether a resize handle is set.
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (mDragged) {
						mDragged = false;
						mDragging = false;
						EditShapeAction action = getEditAction();
						action.release(e);
						mViewPort.refresh();
						return;
					}
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicks are ignored while a resize handle is shown, so grabbing an edge does not
				// change the selection.
				if (mShapeResizeHandle != null) {
					return;
				}

				selectShape(e.getPoint());
				// A double click also opens the edit dialog.
				if (e.getClickCount() == 2) {
					mBtnEditSubstrate.doClick();
					mBtnEditSubstrate.setSelected(false);
				}
			}

			/**
			 * Focus follows the pointer, so the arrow keys reach the key listener of the canvas
			 * under the mouse.
			 */
			@Override
			public void mouseEntered(MouseEvent e) {
				((GraphicsCanvas) e.getSource()).requestFocus(true);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				((GraphicsCanvas) e.getSource()).requestFocus(false);
			}

			// selects the smallest polygon containing the point, or clears the selection
			private void selectShape(Point p) {
				Comparator<CanvasPolygon> closestPolygon = new Comparator<CanvasPolygon>() {
					@Override
					public int compare(CanvasPolygon c1, CanvasPolygon c2) {
						double area1 = getArea(c1);
						double area2 = getArea(c2);
						int ret = 0;
						if (c1.equals(mLastPoly) || area1 > area2) {
							ret = 1;
						} else if (c2.equals(mLastPoly) || area1 < area2) {
							ret = -1;
						}
						return ret;
					}

					private double getArea(CanvasPolygon c) {
						Rectangle2D r = c.getBounds2D();
						return (r.getHeight() * r.getWidth());
					}
				};

				// Among polygons containing the point the smallest bounding area wins; the list
				// selection follows the picked path, or is cleared along with the name.
				Optional<CanvasPolygon> r = mPolygons.stream().filter(c -> c.contains(p)).min(closestPolygon);
				if (r.isPresent()) {
					mLastPoly = r.get();

					mViewPort.reColor(r.get().getName());
					mLstSubstrates.setSelectedValue(r.get().getPath(), true);
				} else {
					mLastPoly = null;
					mViewPort.reColor("");
					mLstSubstrates.clearSelection();
				}
			}
		}

		class EditShapeMotionAdapter extends MouseMotionAdapter {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Editing needs a selected shape and a side view; Top and Bottom views never edit.
				if (!prerequisite(e)) {
					return;
				}
				// Hovering only checks the selected shape's edges for a resize handle.
				getEditAction().move(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (!prerequisite(e)) {
					return;
				}

				mDragging = true;
				// The first drag event records the starting center used to offset the children.
				if (!mDragged) {
					mPreDrag = mSelectedShape.getCenter();
					mDragged = true;
				}
				getEditAction().drag(e);
				repaint();
			}

			private boolean prerequisite(MouseEvent e) {
				if (mSelectedName.equals("")) {
					return false;
				}
				if (mParent.mSelectedView.equals("Top") || mParent.mSelectedView.equals("Bottom")) {
					return false;
				}
				return true;
			}
		}

		/**
		 * A new action object per event; its kind depends only on whether move events have set a
		 * resize handle.
		 */
		public EditShapeAction getEditAction() {
			EditShapeAction action;
			if (mShapeResizeHandle != null) {
				action = new ResizeShapeAction();
			} else {
				action = new MoveShapeAction();
			}
			return action;
		}

		/**
		 * snapToTop aligns with the target's top edge rather than its bottom; snapFromTop aligns
		 * the dragged shape's top edge rather than its bottom.
		 */
		class SnapInfo {
			CanvasPolygon mSnapPolygon;
			boolean mSnapToTop;
			boolean mSnapFromTop;

			public SnapInfo(CanvasPolygon polygon, boolean snapToTop, boolean snapFromTop) {
				mSnapPolygon = polygon;
				mSnapToTop = snapToTop;
				mSnapFromTop = snapFromTop;
			}

			public CanvasPolygon getPolygon() {
				return mSnapPolygon;
			}

			public boolean isSnapToTop() {
				return mSnapToTop;
			}

			public boolean isSnapFromTop() {
				return mSnapFromTop;
			}

			public boolean hasSnap() {
				return mSnapPolygon != null;
			}
		}

		abstract class EditShapeAction {
			/**
			 * The edge hit area is enlarged by HANDLE_SENSITIVITY scaled by zoom, and the drawn
			 * handle is HANDLE_SIZE pixels.
			 */
			final static long HANDLE_SENSITIVITY = 10;
			final static long HANDLE_SIZE = 2;

			abstract public void move(MouseEvent e);

			abstract public void drag(MouseEvent e);

			abstract public void release(MouseEvent e);

			/**
			 * Builds a handle along the given edge and hit-tests the pointer against its enlarged
			 * area; a hit makes it the current handle, a miss clears it. Returns whether the
			 * handle changed.
			 */
			protected boolean repaintHandleIfTouched(MouseEvent e, Point start, Point end, boolean upper) {
				ResizeHandle lastHandle = mShapeResizeHandle;
				ResizeHandle handle = new ResizeHandle(start, end, upper);
				// enlarge the handle for hit testing
				long handleSensi = (long) (HANDLE_SENSITIVITY * mScreenPercentage);
				// E.g. at zoom 0.5 the handle grows by 5 for hit testing, then shrinks by 3 on a
				// hit to end up 2 larger than the edge.
				handle.grow(handleSensi);
				boolean isTouched = handle.leftPart((int) HANDLE_SIZE).contains((long) e.getPoint().getX(), (long) e.getPoint().getY());
				if (isTouched) {
					handle.grow(HANDLE_SIZE - handleSensi); // decrease dimensions to correct size
					mShapeResizeHandle = handle;
				} else {
					mShapeResizeHandle = null;
				}
				boolean isChanged = false;
				// References are compared, so any newly built handle counts as a change, while two
				// nulls do not.
				if (lastHandle != mShapeResizeHandle) {
					repaint();
					isChanged = true;
				}
				return isChanged;
			}

			// get the polygon to snap to if possible
			protected CanvasPolygon getBestSnap(int zLoc, List<CanvasPolygon> ignore, boolean topSnap) {
				// Pixel distance to the candidate's top or bottom edge; only candidates within 15
				// pixels count, other than the selected shape and the ignored ones, and the
				// nearest wins. E.g. tops at 100 and 110 with zLoc 104 give distances 4 and 6, so
				// 100 wins.
				final ToIntFunction<CanvasPolygon> calSnapDist
						= p -> topSnap ? Math.abs(zLoc - p.getTop()) : Math.abs(zLoc - p.getBottom());
				return mPolygons.stream()
						.filter(p -> !p.equals(mSelectedShape)
								&& !ignore.contains(p)
								&& calSnapDist.applyAsInt(p) < 15)
						.min((a, b) -> calSnapDist.applyAsInt(a) - calSnapDist.applyAsInt(b))
						.orElse(null);
			}

			/**
			 * Polygons of every descendant path of the shape's device, collected by walking path
			 * children recursively.
			 */
			protected List<CanvasPolygon> getChildren(CanvasPolygon c) {
				DevicePath d = mViewPort.getDevice(c.getName());
				ArrayList<DevicePath> children = getAllChildren(d);
				return mPolygons.stream()
						.filter(p -> children.stream().anyMatch(child -> child.equals(p.getPath())))
						.collect(Collectors.toList());
			}

			private ArrayList<DevicePath> getAllChildren(DevicePath d) {
				ArrayList<DevicePath> children = new ArrayList<>();
				getAllChildren(d, children);
				return children;
			}

			@SuppressWarnings("unchecked")
			private void getAllChildren(DevicePath d, ArrayList<DevicePath> list) {
				for (DevicePath device : d.getChildren()) {
					list.add(device);
					// Recurses only into children that have children of their own.
					if (device.getChildren().hasNext()) {
						getAllChildren(device, list);
					}
				}
			}
		}

		protected class MoveShapeAction extends EditShapeAction {
			@Override
			public void move(MouseEvent e) {
				// The top edge is tested first; the bottom edge only when the top test changed
				// nothing.
				if (repaintHandleIfTouched(e, mSelectedShape.getUL(), mSelectedShape.getUR(), true)) {
					return;
				}
				repaintHandleIfTouched(e, mSelectedShape.getLL(), mSelectedShape.getLR(), false);
			}

			@Override
			public void drag(MouseEvent e) {
				// move shape to new y location
				mSelectedShape.setLocation((int) mSelectedShape.getUL().getX(), getNewY(e));

				// Move all of the shape's children
				int yDiff = (int) (mSelectedShape.getCenterY() - mPreDrag.getY());
				// Children are shifted by the change of the parent's center since the previous
				// drag event.
				mPreDrag = mSelectedShape.getCenter();
				for (CanvasPolygon child : getChildren(mSelectedShape)) {
					child.translate(0, yDiff);
				}

				// get new bottom location
				APoint2D p = new APoint2D(0, mSelectedShape.getBottom());
				inverseScale(p);
				// The readout shows the world z of the dragged rectangle's bottom edge.
				mZLocation = p.getY();
			}

			@Override
			public void release(MouseEvent e) {
				// get snap information if any
				SnapInfo snapInfo = getSnap(e.getY());
				// update z loc of selected device
				moveDevice(snapInfo, e.getY());
				// The list is repopulated for the new z; the snap line, snap name and z readout
				// are reset, and -1 hides the readout.
				mLstSubstrates.refreshData();
				mZLocation = -1;
				mLineHeight = -3;
				mSnapName = "";
			}

			/**
			 * Returns the new top y of the dragged rectangle. Without a snap the pointer marks its
			 * center; e.g. pointer 200 and height 40 give bottom 220 and top 180. With a snap the
			 * top or bottom aligns as SnapInfo says.
			 */
			protected int getNewY(MouseEvent e) {
				// get mouse location
				Point curr = e.getPoint();
				// get snap information if any
				SnapInfo snapInfo = getSnap(e.getY());
				CanvasPolygon snapShape = snapInfo.getPolygon();
				// get new y location
				int newY;
				if (!snapInfo.hasSnap()) {
					// use mouse click if there is no snap
					mLineHeight = -3;
					mSnapName = "";
					newY = (int) (curr.getY() + mSelectedShape.getHeight() / 2.0);
				} else if (snapInfo.isSnapToTop()) {
					newY = snapShape.getTop();
					mLineHeight = snapShape.getTop();
					mSnapName = snapShape.getName();
				} else {
					newY = snapShape.getBottom();
					mLineHeight = newY;
					mSnapName = snapShape.getName();
				}
				return snapInfo.isSnapFromTop() ? newY : (newY - (int) mSelectedShape.getHeight());
			}

			/**
			 * Tests the rectangle's bottom and top, pointer plus or minus half its height, against
			 * other tops and then other bottoms; bottom-on-top wins first, so stacking onto a
			 * shape has priority.
			 */
			public SnapInfo getSnap(int mouseZ) {
				int zBottom = (int) (mouseZ + mSelectedShape.getHeight() / 2.0);
				int zTop = (int) (mouseZ - mSelectedShape.getHeight() / 2.0);
				List<CanvasPolygon> children = getChildren(mSelectedShape);
				CanvasPolygon btSnap = getBestSnap(zBottom, children, true);
				CanvasPolygon ttSnap = getBestSnap(zTop, children, true);
				CanvasPolygon bbSnap = getBestSnap(zBottom, children, false);
				CanvasPolygon tbSnap = getBestSnap(zTop, children, false);
				SnapInfo snapInfo;
				if (btSnap != null) {
					snapInfo = new SnapInfo(btSnap, true, false);
				} else if (ttSnap != null) {
					snapInfo = new SnapInfo(ttSnap, true, true);
				} else if (bbSnap != null) {
					snapInfo = new SnapInfo(bbSnap, false, false);
				} else if (tbSnap != null) {
					snapInfo = new SnapInfo(tbSnap, false, true);
				} else {
					snapInfo = new SnapInfo(null, false, false);
				}

				return snapInfo;
			}

			/**
			 * Writes a local z for the selected device, computed from the snap target or from the
			 * pointer.
			 */
			private void moveDevice(SnapInfo snapInfo, int mouseZ) {
				DevicePath device = mViewPort.getDevice(mSelectedName);
				// Absolute target: the snap device's z, plus its height when snapping to its top,
				// minus this device's height when aligning this top; the parent's z is then
				// subtracted. E.g. landing on a top at 1000 with height 500 gives 1500.
				if (snapInfo.hasSnap()) {
					DevicePath snapDevice = snapInfo.getPolygon().getPath();
					long zLoc = Substrate.getZLoc(snapDevice);
					if (snapInfo.isSnapToTop()) {
						zLoc += Substrate.getHeight(snapDevice.getLast());
					}
					if (snapInfo.isSnapFromTop()) {
						zLoc -= Substrate.getHeight(device.getLast());
					}
					updateZLoc(device, zLoc - Substrate.getZLoc(device.getParent()));
				} else {
					// Without a snap the pointer y is mapped back to world z as the center, then
					// half the height and the parent's z are subtracted.
					APoint2D correctedPoint = new APoint2D(0, mouseZ);
					inverseScale(correctedPoint);
					long newZLoc = correctedPoint.getY()
							- (long) ((0.5 * Substrate.getHeight(device.getLast())) + Substrate.getZLoc(device.getParent()));
					updateZLoc(device, newZLoc);
				}
			}
		}

		protected class ResizeShapeAction extends EditShapeAction {
			@Override
			public void move(MouseEvent e) {
				if (repaintHandleIfTouched(e, mSelectedShape.getUL(), mSelectedShape.getUR(), true)) {
					return;
				}
				repaintHandleIfTouched(e, mSelectedShape.getLL(), mSelectedShape.getLR(), false);
			}

			@Override
			public void drag(MouseEvent e) {
				// preDrag is the center y at the start of the drag; postDrag is the snapped or
				// bounded edge position.
				APoint2D preDrag = new APoint2D(0, mPreDrag.getY());
				APoint2D postDrag = new APoint2D(0, getNewY(e));
				// The handle moves the on-screen edge first; both points are then converted to
				// world units.
				mShapeResizeHandle.drag(mSelectedShape, postDrag);
				inverseScale(preDrag);
				inverseScale(postDrag);
				// New height is the world distance from the starting center to the dragged edge
				// plus half the old height; e.g. old height 400 and the edge 300 from the center
				// give 500.
				long halfH = Substrate.getHeight(mSelectedShape.getPath().getDevice()) / 2;
				mShapeHeight = mShapeResizeHandle.isUpper() ? (postDrag.yDistance(preDrag) + halfH) : (preDrag.yDistance(postDrag)
						+ halfH);
			}

			@Override
			public void release(MouseEvent e) {
				resizeDevice();
				mLstSubstrates.refreshData();
				mShapeResizeHandle = null;
				mShapeHeight = -1;
				mSnapName = "";
				mLineHeight = -3;
			}

			protected void resizeDevice() {
				DevicePath dPath = mViewPort.getDevice(mSelectedName);
				// Runs before release clears the fields, so mShapeHeight and the handle still hold
				// the drag result.
				setSubstrateHeight(dPath, mShapeHeight);
				// moving the lower edge also changes the z location
				if (!mShapeResizeHandle.isUpper()) {
					APoint2D postDrag = new APoint2D(0, mShapeResizeHandle.centerY());
					inverseScale(postDrag);
					// The handle's center y is mapped back to world z and written as the new
					// absolute z.
					setSubstrateZ(dPath, postDrag.getY());
				}
			}

			/**
			 * Unlike a move, the snapped or bounded pointer y is the edge position itself.
			 */
			protected int getNewY(MouseEvent e) {
				// get mouse location
				Point curr = getYAndCheckBound(e);
				// get snap information if any
				SnapInfo snapInfo = getSnap((int) curr.getY());
				CanvasPolygon snapShape = snapInfo.getPolygon();
				// get new y location
				int newY;
				if (!snapInfo.hasSnap()) {
					// use mouse click if there is no snap
					mLineHeight = -3;
					mSnapName = "";
					newY = (int) curr.getY();
				} else if (snapInfo.isSnapToTop()) {
					newY = snapShape.getTop();
					mLineHeight = snapShape.getTop();
					mSnapName = snapShape.getName();
				} else {
					newY = snapShape.getBottom();
					mLineHeight = newY;
					mSnapName = snapShape.getName();
				}
				return newY;
			}

			// only drag if within range so dimensions don't flip
			private Point getYAndCheckBound(MouseEvent e) {
				Point curr = e.getPoint();
				boolean isUpper = mShapeResizeHandle.isUpper();
				// E.g. with the bottom edge at y 300, dragging the top handle to 320 pins it at
				// 300, giving height 0.
				if (isUpper && curr.getY() >= mSelectedShape.getBottom()) {
					curr.setLocation(curr.getX(), mSelectedShape.getBottom());
				}
				if (!isUpper && curr.getY() <= mSelectedShape.getTop()) {
					curr.setLocation(curr.getX(), mSelectedShape.getTop());
				}
				return curr;
			}

			/**
			 * The pointer alone is matched against tops first, then bottoms; snapFromTop follows
			 * which edge is being resized.
			 */
			public SnapInfo getSnap(int mouseZ) {
				int zLoc = mouseZ;
				List<CanvasPolygon> children = getChildren(mSelectedShape);
				CanvasPolygon tSnap = getBestSnap(zLoc, children, true);
				CanvasPolygon bSnap = getBestSnap(zLoc, children, false);
				SnapInfo snapInfo;
				if (tSnap != null) {
					snapInfo = new SnapInfo(tSnap, true, mShapeResizeHandle.isUpper());
				} else if (bSnap != null) {
					snapInfo = new SnapInfo(bSnap, false, mShapeResizeHandle.isUpper());
				} else {
					snapInfo = new SnapInfo(null, false, false);
				}
				return snapInfo;
			}
		}
	}

	// Handle for resizing the top or bottom edge of a shape.
	private class ResizeHandle extends ARect {
		private Color mColor;
		private boolean mIsUpper;

		public ResizeHandle(Point start, Point end, boolean upper) {
			setBounds((long) start.getX(), (long) start.getY(), (long) end.getX(), (long) end.getY());
			setIsUpper(upper);
			release();
		}

		public void release() {
			mColor = Color.YELLOW;
		}

		/**
		 * Turns red while dragging and recenters on the new y; the shape's height becomes the
		 * distance to the opposite edge, e.g. bottom 300 and top dragged to 220 give 80, and a top
		 * drag also moves the shape's y.
		 */
		public void drag(CanvasPolygon shape, APoint2D postDrag) {
			mColor = Color.RED;
			moveCenterTo(centerX(), postDrag.getY());
			// set new height
			long zLoc = isUpper() ? (long) shape.getBottom() : shape.getTop();
			long newH = Math.abs(postDrag.getY() - zLoc);
			shape.setSize((int) shape.getWidth(), (int) newH);
			if (isUpper()) {
				shape.setLocation((int) shape.getX(), (int) postDrag.getY());
			}
		}

		public boolean isUpper() {
			return mIsUpper;
		}

		public void setIsUpper(boolean isUpper) {
			mIsUpper = isUpper;
		}

		public Color getColor() {
			return mColor;
		}

		// check if a handle is equal (location and color dependent)
		@Override
		public boolean equals(Object obj) {
			return super.equals(obj) && obj instanceof ResizeHandle && mColor.equals(((ResizeHandle) obj).mColor);
		}

		@Override
		public int hashCode() {
			// Mixes the color into the rectangle hash, consistent with equals.
			return super.hashCode() ^ mColor.hashCode();
		}
	}

	// Rectangle drawn for a substrate, with its label location.
	private class CanvasPolygon extends Rectangle {
		private Shape mGeom;
		private String mName;
		private APoint2D mNameLocation;
		private boolean mMirrored;
		private char mFlipped;
		private APoint2D mOriginalNameLocation;
		private Color mColor;
		private DevicePath mPath;

		protected CanvasPolygon(APoint2D upperLeft, APoint2D lowerRight, DevicePath path, boolean mirrored, char flipped, Color color,
				Shape s) {
			// When mirrored the left x comes from lowerRight, because the reflection swapped the
			// left and right ends.
			if (!mirrored) {
				super.setLocation((int) upperLeft.getX(), (int) upperLeft.getY());
			} else {
				super.setLocation((int) lowerRight.getX(), (int) upperLeft.getY());
			}
			setSize(
					Math.abs((int) (upperLeft.getX() - lowerRight.getX())),
					Math.abs((int) (upperLeft.getY() - lowerRight.getY())));
			mName = path.getLast().getName();
			mMirrored = mirrored;
			mFlipped = flipped;
			mColor = color;
			mGeom = s;
			mPath = path;
			setUpName();
		}

		/**
		 * The label sits 10 pixels below the top left corner; setLocation recomputes it.
		 */
		public void setUpName() {
			mNameLocation = new APoint2D(getUL().getX(), getUL().getY());
			mNameLocation.setY(mNameLocation.getY() + 10);
			mOriginalNameLocation = mNameLocation;
		}

		public Point getUR() {
			return new Point((int) (getLocation().getX() + getSize().getWidth()), (int) getLocation().getY());
		}

		public Point getUL() {
			return new Point((int) getLocation().getX(), (int) getLocation().getY());
		}

		public Point getLL() {
			return new Point((int) getLocation().getX(), (int) (getLocation().getY() + getSize().getHeight()));
		}

		public Point getLR() {
			return new Point((int) (getLocation().getX() + getSize().getWidth()),
					(int) (getLocation().getY() + getSize().getHeight()));
		}

		public Shape getGeom() {
			return mGeom;
		}

		public void resetNameLocation() {
			mNameLocation = mOriginalNameLocation;
		}

		protected String getName() {
			return mName;
		}

		protected DevicePath getPath() {
			return mPath;
		}

		protected char getFlipped() {
			return mFlipped;
		}

		/**
		 * Screen y grows downward, so a rectangle's top value is smaller than its bottom value.
		 */
		protected int getTop() {
			return (int) getUL().getY();
		}

		protected int getBottom() {
			return (int) getLR().getY();
		}

		protected APoint2D getNameLocation() {
			return mNameLocation;
		}

		protected void incrementNameLocation() {
			mNameLocation.setY(mNameLocation.getY() + 1);
		}

		protected Point getCenter() {
			return new Point((int) (getUL().getX() + getSize().getWidth() / 2.0), (int) (getUL().getY() + getSize().getHeight() / 2.0));
		}

		public Color getColor() {
			return mColor;
		}

		/**
		 * Keeps the RGB and replaces the alpha; painting calls this for every polygon on each
		 * paint.
		 */
		public void setAlpha(int alpha) {
			mColor = new Color(mColor.getRed(), mColor.getGreen(), mColor.getBlue(), alpha);
		}

		/**
		 * Moves the label along with the rectangle.
		 */
		@Override
		public void translate(int deltaX, int deltaY) {
			super.translate(deltaX, deltaY);
			mNameLocation.moveBy(new APoint2D(deltaX, deltaY));
		}

		/**
		 * Recomputes the label position after the move.
		 */
		@Override
		public void setLocation(int x, int y) {
			super.setLocation(x, y);
			setUpName();
		}

		// equal when both show the same path
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof CanvasPolygon)) {
				return false;
			}
			CanvasPolygon c = (CanvasPolygon) o;
			return mPath.equals(c.mPath);
		}

		/**
		 * Hashes the path, consistent with equals.
		 */
		@Override
		public int hashCode() {
			return mPath.hashCode();
		}
	}

	/**
	 * World box of one substrate path: mPoint holds the left x, the upper y of the bounds and the
	 * top z; mSize holds the width, the height and the substrate height.
	 */
	protected static class ShapeInfo {
		private long mPoint[] = new long[3];
		private long mSize[] = new long[3];
		private String mName;
		private boolean mFlipped;
		private Color mColor;
		private DevicePath mPath;
		private AGeom mGeom;

		/**
		 * Assigns palette colors in list order; with auto contact, processes boxes from index 0
		 * upward and places each on the highest contact level among the boxes before it.
		 */
		public static LinkedList<ShapeInfo> makeShapeInfoList(List<DevicePath> paths, ViewPort v) {
			LinkedList<ShapeInfo> shapes = getShapes(paths, v);
			if (v.getAutoContact()) {
				for (int i = 0; i < shapes.size(); i++) {
					addContactHeight(shapes, i);
				}
			}
			return shapes;
		}

		private static LinkedList<ShapeInfo> getShapes(List<DevicePath> paths, ViewPort v) {
			LinkedList<ShapeInfo> shapes = new LinkedList<>();
			for (DevicePath dp : paths) {
				shapes.add(new ShapeInfo(dp, v));
			}
			return shapes;
		}

		/**
		 * E.g. a contact level of 1500 and a box height of 200 set the box top to 1700 and write
		 * 1500 as the absolute z through setSubstrateZ.
		 */
		private static void addContactHeight(LinkedList<ShapeInfo> shapes, int curId) {
			ShapeInfo curShape = shapes.get(curId);
			DevicePath curPath = curShape.getPath();
			Long maxZ = getHighestContactZ(shapes, curId);
			if (maxZ != null) {
				// set new z location
				curShape.mPoint[AXIS_Z] = maxZ + curShape.mSize[AXIS_Z];
				setSubstrateZ(curPath, maxZ);
			}
		}

		/**
		 * Considers only earlier boxes: per contact layer touching this path, those it also
		 * contacts and that isHigherOrder accepts; the highest contact z wins, and null means
		 * none.
		 */
		private static Long getHighestContactZ(LinkedList<ShapeInfo> shapes, int curId) {
			ShapeInfo curShape = shapes.get(curId);
			List<ContactLayer> contactLayers = getContacts(curShape.getPath());
			Long maxZ = null;
			for (ContactLayer cl : contactLayers) {
				Optional<Long> r = shapes.subList(0, curId).stream()
						.filter(shape -> cl.isContacted(shape.getPath()) && curShape.isHigherOrder(shape, cl))
						.map(shape -> shape.getContactZLoc(cl)).max(Comparator.comparing(Long::valueOf));
				if (r.isPresent()) {
					maxZ = (maxZ == null) || (r.get() > maxZ) ? r.get() : maxZ;
				}
			}
			return maxZ;
		}

		/**
		 * Valid contact layers of the database that contact this path.
		 */
		private static List<ContactLayer> getContacts(DevicePath dPath) {
			return ContactLayer.getValid(dPath.getDb())
					.parallelStream()
					.filter(cl -> cl.isContacted(dPath))
					.collect(Collectors.toList());
		}

		protected ShapeInfo(DevicePath path, ViewPort v) {
			mName = path.getLast().getName();
			// Without a ViewPort the color is black; otherwise each construction advances the
			// palette.
			mColor = (v == null) ? Color.BLACK : v.getNewColor();
			mPath = path;
			mFlipped = path.getLast().getFlipped();
			// Template bounds, or the template's extent when it has no bounds.
			mGeom = path.getLast().getTemplate().getBounds();
			if (mGeom == null) {
				mGeom = path.getLast().getTemplate().getExtent();
			}

			ARect r = path.getLast().getAllWorldBounds();
			APoint2D uL = r.getUL();
			long height = path.getSubstrate().getHeight();
			mPoint[0] = uL.getX();
			mPoint[1] = uL.getY();
			// Stored z is the top: z location plus substrate height; e.g. 1000 and 500 give 1500.
			mPoint[2] = Substrate.getZLoc(path) + (height);

			mSize[0] = r.width();
			mSize[1] = r.height();
			mSize[2] = height;
		}

		/**
		 * True when this box makes contact through its bottom layer, or its top layer if flipped,
		 * and the other through its top layer, or its bottom layer if flipped; also true when the
		 * other's bounding box contains this one.
		 */
		public boolean isHigherOrder(ShapeInfo other, ContactLayer cl) {
			Layer layer = cl.isContactWithPathA(getPath()) ? cl.getContactLayerA() : cl.getContactLayerB();
			Layer bottomLayer = getFlipped() ? layer.getSubstrate().getTopLayer() : layer.getSubstrate().getBottomLayer();
			Layer otherLayer = cl.isContactWithPathA(other.getPath()) ? cl.getContactLayerA() : cl.getContactLayerB();
			Layer topLayer = other.getFlipped() ? otherLayer.getSubstrate().getBottomLayer() : otherLayer.getSubstrate().getTopLayer();
			if (layer == bottomLayer && otherLayer == topLayer) {
				return true;
			}
			ARect bound = getPath().getBB();
			ARect otherBound = other.getPath().getBB();
			return otherBound.contains(bound);
		}

		public AGeom getGeom() {
			return mGeom;
		}

		public long getPointX() {
			return mPoint[AXIS_X];
		}

		public long getPointY() {
			return mPoint[AXIS_Y];
		}

		public long getPointZ() {
			return mPoint[AXIS_Z];
		}

		public long getSizeX() {
			return mSize[AXIS_X];
		}

		public long getSizeY() {
			return mSize[AXIS_Y];
		}

		public long getSizeZ() {
			return mSize[AXIS_Z];
		}

		public long[] getPoints() {
			return mPoint;
		}

		public long[] getSize() {
			return mSize;
		}

		@SuppressWarnings("unchecked")
		public IterableIterator<PinInstance> getPins() {
			return mPath.getLast().getPins();
		}

		public DevicePath getPath() {
			return mPath;
		}

		public boolean getFlipped() {
			return mFlipped;
		}

		/**
		 * For X the stored corner is the minimum; for Y and Z it is the maximum, so the size is
		 * subtracted to get the minimum. E.g. top z 1500 and height 500 give the range 1000 to
		 * 1500.
		 */
		public long getHorizontalMax(int index) {
			if (index == AXIS_X) {
				return mPoint[index] + mSize[index];
			} else {
				return mPoint[index];
			}
		}

		public long getHorizontalMin(int index) {
			if (index == AXIS_X) {
				return mPoint[index];
			} else {
				return mPoint[index] - mSize[index];
			}
		}

		public long getVerticalMax(int index) {
			return mPoint[index];
		}

		public long getVerticalMin(int index) {
			return mPoint[index] - mSize[index];
		}

		public Color getColor() {
			return mColor;
		}

		@Override
		public String toString() {
			return mName;
		}

		/**
		 * Bottom z: top minus substrate height.
		 */
		private long getBottomZLoc() {
			return mPoint[AXIS_Z] - mSize[AXIS_Z];
		}

		/**
		 * Height of the layer's contact surface above the substrate bottom: full height for the
		 * top layer, 0 for the bottom layer, otherwise the layer's top; flipped devices measure
		 * from the other side, e.g. height 500 and surface 100 give 400.
		 */
		private long getLayerRelZLoc(Layer layer) {
			long zLoc;
			if (layer.getSubstrate().getTopLayer() == layer) {
				zLoc = layer.getSubstrate().getHeight();
			} else if (layer.getSubstrate().getBottomLayer() == layer) {
				zLoc = 0;
			} else {
				zLoc = layer.getZLoc() + layer.getHeight();
			}
			return getFlipped() ? layer.getSubstrate().getHeight() - zLoc : zLoc;
		}

		/**
		 * Absolute z at which a contacted box sits: this box's bottom plus the surface offset plus
		 * the contact layer height.
		 */
		private long getContactZLoc(ContactLayer cl) {
			Layer layer = cl.isContactWithPathA(getPath()) ? cl.getContactLayerA() : cl.getContactLayerB();
			return getBottomZLoc() + getLayerRelZLoc(layer) + cl.getHeight();
		}
	}

	/**
	 * Fires on changes to template bounds, device location and mirroring, substrate and contact
	 * layer heights, layer thickness, and contact layer creation and deletion.
	 */
	public class CanvasMonitor implements Consumer<DbTrigger.Txn> {
		private DbTrigger mTrigger = null;

		public CanvasMonitor() {
			mTrigger = DbTrigger.create(this, OrbitApp.getApp().getDbSupplier())
					.fieldChange(true, DeviceTemplate.class, "bounds")
					.fieldChange(true, Device.class, "loc", "mirror")
					.fieldChange(true, Substrate.class, "height")
					.fieldChange(true, Layer.class, "thickness")
					.fieldChange(true, ContactLayer.class, "height")
					.objectChange(ContactLayer.class, DbTrigger.ObjEvent.Add)
					.objectChange(ContactLayer.class, DbTrigger.ObjEvent.Del);
		}

		public void setActive(boolean active) {
			mTrigger.setActive(active);
		}

		@Override
		public void accept(DbTrigger.Txn t) {
			// The earlier state is restored rather than forced on, so a monitor that was off stays
			// off.
			boolean active = mTrigger.getActive();
			setActive(false);
			// refresh the views without reacting to changes made while refreshing
			mViewPort.refresh();
			setActive(active);
		}
	}

	/**
	 * Ascending by the stored corner y.
	 */
	public static class yOrderAscendingComparator implements Comparator<ShapeInfo> {
		@Override
		public int compare(ShapeInfo a, ShapeInfo b) {
			return Long.compare(a.getPointY() + a.getPointY(), b.getPointY() + b.getPointY());
		}
	}

	/**
	 * Descending by the stored corner y.
	 */
	public static class yOrderDescendingComparator implements Comparator<ShapeInfo> {
		@Override
		public int compare(ShapeInfo a, ShapeInfo b) {
			return Long.compare(b.getPointY(), a.getPointY());
		}
	}

	/**
	 * Ascending by the stored left x.
	 */
	public static class xOrderAscendingComparator implements Comparator<ShapeInfo> {
		@Override
		public int compare(ShapeInfo a, ShapeInfo b) {
			return Long.compare(a.getPointX() + a.getPointX(), b.getPointX() + b.getPointX());
		}
	}

	/**
	 * Descending by the stored left x.
	 */
	public static class xOrderDescendingComparator implements Comparator<ShapeInfo> {
		@Override
		public int compare(ShapeInfo a, ShapeInfo b) {
			return Long.compare(b.getPointX(), a.getPointX());
		}
	}

	/**
	 * Ascending by the stored top z.
	 */
	public static class zOrderAscendingComparator implements Comparator<ShapeInfo> {
		@Override
		public int compare(ShapeInfo a, ShapeInfo b) {
			return Long.compare(a.getPointZ() + a.getPointZ(), b.getPointZ() + b.getPointZ());
		}
	}

	/**
	 * Descending by the stored top z.
	 */
	public static class zOrderDescendingComparator implements Comparator<ShapeInfo> {
		@Override
		public int compare(ShapeInfo a, ShapeInfo b) {
			return Long.compare(b.getPointZ(), a.getPointZ());
		}
	}

	/**
	 * Takes an absolute z and applies its change to the device's local z; e.g. local 200 at
	 * absolute 1200 set to 1500 becomes local 500. The write goes through the script interpreter
	 * to the Db overload below.
	 */
	protected static boolean setSubstrateZ(DevicePath path, long zLocNew) {
		long zLocOrig = Substrate.getZLoc(path);
		long diff = zLocNew - zLocOrig;
		long localZ = Substrate.getZLoc(path.getLast());
		long newLocalZ = localZ + diff;

		DevicePath parentPath = path.getParent();
		String parentName, parentSubstrateName;
		if (parentPath.isDesign()) {
			parentName = "<Design>";
			parentSubstrateName = "null";
		} else {
			parentName = parentPath.getLast().getTemplate().getName();
			parentSubstrateName = String.format("\"%s\"", parentPath.getLast().getTemplate().getSubstrate().getName());
		}

		String childDevice = path.getLast().getName();
		return (boolean) Cp.exec("com.velvevik.orbit.ui.SubstrateStackUI.setSubstrateZ(curDb(), %s, \"%s\", \"%s\", %dL)",
				parentSubstrateName, parentName, childDevice, newLocalZ);
	}

	/**
	 * Returns false without a substrate; the script passes null as the database, which the
	 * overload replaces with the current one.
	 */
	protected static boolean setSubstrateHeight(DevicePath path, long heightNew) {
		Substrate substrate = path.getSubstrate();
		if (substrate == null) {
			return false;
		}
		return ((boolean) Cp.exec(
				"com.velvevik.orbit.ui.SubstrateStackUI.setSubstrateHeight(null, \"%s\", %dL)",
				path.getSubstrate().getName(), heightNew));
	}

	/**
	 * Finds the child device from the parent substrate and template names, with a null substrate
	 * at design level; logs a warning and returns false when the device is missing or not a
	 * substrate.
	 */
	public static boolean setSubstrateZ(Db db, String parentSubstrateName, String parentTemplateName,
			String childDeviceName, long zLoc) {
		if (db == null) {
			db = OrbitIO.getCurDb();
		}
		Substrate s = parentSubstrateName == null ? null : Substrate.getSubstrate(db, parentSubstrateName);
		Device d = Device.getChildDevice(db, s, parentTemplateName, childDeviceName);
		if (d == null) {
			ALog.logWarn("The template '%s' has no child substrate named '%s', unable to set it's z location.",
					parentTemplateName, childDeviceName);
			return false;
		} else if (!d.getIsSubstrate()) {
			ALog.logWarn("The template '%s' child named '%s' is not a substrate, unable to set it's z location.",
					parentTemplateName, childDeviceName);
			return false;
		}
		Substrate.setZLoc(d, zLoc);
		return true;
	}

	/**
	 * A null database means the current one; logs a warning and returns false when the substrate
	 * name is not found.
	 */
	public static boolean setSubstrateHeight(Db db, String substrateName, long height) {
		if (db == null) {
			db = OrbitIO.getCurDb();
		}
		Substrate substrate = Substrate.getSubstrate(db, substrateName);
		if (substrate == null) {
			ALog.logWarn("Substrate '%s' cannot be found, unable to set it's height.", substrateName);
			return false;
		}
		substrate.setHeight(height);
		return true;
	}

	/**
	 * Creates a substrate of height dz and, on it, a spacer-type template whose bounds are the
	 * given rectangle.
	 */
	public static DeviceTemplate createSpacerTemplate(Db db, String name, long llx, long lly, long urx, long ury, long dz) {
		Substrate spacerSubstrate = Substrate.create(db, name, true);
		spacerSubstrate.setHeight(dz);
		DeviceTemplate spacerTemplate = DeviceTemplate.create(spacerSubstrate, name, true);
		spacerTemplate.setType(DeviceTemplate.Type.SPACER);
		spacerTemplate.setBounds(new ARect(llx, lly, urx, ury));
		return spacerTemplate;
	}

	/**
	 * Resolves the spacer template and its parent from the key strings the script passes, then
	 * creates the named instance.
	 */
	public static Device createSpacerDevice(Db db, String spacerTKey, String parentKey, String instName) {
		DeviceTemplate spacerTemplate = db.getByKeyStr(DeviceTemplate.class, spacerTKey);
		DeviceTemplate parent = db.getByKeyStr(DeviceTemplate.class, parentKey);
		return Device.create(db, instName, spacerTemplate, parent);
	}

	/**
	 * Exports the current design to a Babylon file and opens it; an IO failure is logged instead
	 * of thrown.
	 */
	public static void getCurrentView3D() {
		try {
			BabylonFile f = new BabylonFile();
			f.writeFile();
			f.open();
		} catch (IOException e) {
			ALog.logError(e, "Error create view 3D");
		}
	}

	/**
	 * Same export, returning the written file, or null when writing failed.
	 */
	public static File getCurrentView3DHtml() {
		try {
			BabylonFile f = new BabylonFile();
			f.writeFile();
			return f.getFile();
		} catch (IOException e) {
			ALog.logError(e, "Error create view 3D");
		}
		return null;
	}

}
