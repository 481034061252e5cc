/*
 * Runs a route-editing canvas mode on a design view. It holds the current device path and layer,
 * shows them and the active grid in a pinned floating options window, and keeps a routing overlay
 * built from the chosen grid. Mouse clicks and moves become world points that are snapped to the
 * grid or clamped to the device bounds, then either stored as the cursor location or passed to the
 * installed submode, which returns the location to store. Starting a submode first ends the
 * current one, and removing the mode ends the submode, closes the window and drops the overlay.
 */
package com.velvevik.orbit.ui.route_edit;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.automation.router.InteractiveBundleCreator;
import com.velvevik.orbit.automation.router.InteractiveRouter;
import com.velvevik.orbit.automation.router.InteractiveSingleLayerRouter;
import com.velvevik.orbit.ui.DeviceChooser;
import com.velvevik.orbit.ui.GridChooser;
import com.velvevik.orbit.ui.LayerChooser;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class EditRouteMode extends AbstractViewMode {

	public static final int COLS_TEXT_DEFAULT = 16;
	public static final String MODE_NAME = "EditRouteMode";
	public static final Insets INSETS_RIBBON = new Insets(2,4,2,4);

	/**
	 * Contract for tools that take over input while the mode runs: install returns whether the
	 * tool accepted the mode, and a false return leaves no submode active; the mouse methods
	 * return the point the mode keeps as its cursor location.
	 */
	public interface SubMode {
		boolean install(EditRouteMode editRouteMode);
		void uninstall();

		APoint2D mouseClicked(int button, APoint2D point);
		APoint2D mouseMoved(APoint2D prevLoc, APoint2D point);
		void paintOverlay(Graphics2D g2d, Rectangle layoutBB);

		LinkedList<Component> getContextMenu(Point loc);

		/**
		 * Marker interface: a submode implementing it gets unsnapped world points from
		 * getSubmodeWorldPoint instead of grid-snapped ones.
		 */
		interface RawCoords {}
	}

	/**
	 * Read-only Device, Layer and Grid fields that the setters fill in; a left double-click on the
	 * grid field opens the grid chooser.
	 */
	protected class BaseOptionsPanel extends JPanel {

		protected JTextField mTxtDevice;
		protected JTextField mTxtLayer;
		protected JTextField mTxtGrid;

		public BaseOptionsPanel() {
			GridBagManager layout = new GridBagManager(this);

			mTxtDevice = createTextDisplay("Device:", layout);
			mTxtLayer = createTextDisplay("Layer:", layout);
			mTxtGrid = createTextDisplay("Grid:", layout);

			mTxtGrid.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1
							&& e.getClickCount() == 2) {
						queryUserGrid();
						e.consume();
					}
				}
			});
		}

		/**
		 * The preferred size is measured while the field still has 16 columns and then fixed;
		 * columns are then set to 0 with a zero minimum width, so the field starts 16 columns wide
		 * but can shrink when the window narrows.
		 */
		protected JTextField createTextDisplay(String label, GridBagManager layout) {
			layout.add(label, GridBagManager.LEFT.insets(INSETS_RIBBON));
			JTextField field = (JTextField)layout.add(new JTextField(COLS_TEXT_DEFAULT), GridBagManager.FILLX.insets(INSETS_RIBBON));
			field.setEditable(false);
			field.setFocusable(false);
			Dimension prefSize = field.getPreferredSize();
			field.setColumns(0);
			field.setMinimumSize(new Dimension(0, prefSize.height));
			field.setPreferredSize(prefSize);

			return field;
		}

	}

	/**
	 * The window is forced pinned and placed at the bottom-left corner of the view component,
	 * converted from the parent's coordinates to screen coordinates, then checked to lie on
	 * screen.
	 */
	protected class OptionsWindow extends AFloatWindow {

		protected final BaseOptionsPanel mOptionsPanel;

		public OptionsWindow() {
			super(getParentWindow());

			setForcePinned(true);

			GridBagManager layout = new GridBagManager(getContentPane());

			mOptionsPanel = (BaseOptionsPanel)layout.add(new BaseOptionsPanel(), GridBagManager.FILLALL.noInsets());

			pack();

			// place directly under view component
			Component viewComp = getViewComponent();
			Rectangle viewBounds = viewComp.getBounds();
			Point loc = new Point(viewBounds.x, viewBounds.y + viewBounds.height);
			SwingUtilities.convertPointToScreen(loc, viewComp.getParent());
			setLocation(loc);

			UIUtil.verifyWindowOnScreen(this);
		}

	}

	protected DevicePath mDevicePath = null;
	protected Layer mLayer = null;

	protected OptionsWindow mOptionsWindow = null;

	protected SubMode mSubMode = null;
	protected RoutingOverlay mRoutingOverLay = null;

	protected LinkedList<Component> mBaseModeMenu = null;

	/**
	 * Last point produced by the mouse handlers, either snapped or returned by the submode; read
	 * through getCursorLoc.
	 */
	protected APoint2D mCurrentLoc = null;

	/**
	 * When true, snapping and clamping keep points inside the device's bounding box.
	 */
	protected boolean mConstrainToDevice = true;
	/**
	 * If this flag or mInteractiveEditorMode is set, installedMode skips the options window, the
	 * device prompt and the grid reset.
	 */
	protected boolean mInBusRouteMode = false;

	protected boolean mInteractiveEditorMode = false;

	@Override
	public String getName() {
		return "Edit Route Mode";
	}

	/**
	 * The device chooser is shown only when no device was set beforehand; setGrid(null) then shows
	 * an empty grid and builds the first overlay.
	 */
	@Override
	public void installedMode() {
		super.installedMode();

		mSubMode = null;

		Db db = mView.getDb();

		if(!mInBusRouteMode && !mInteractiveEditorMode) {
			createOptionsDisplay();
			if(mDevicePath == null) {
				DevicePath device = DeviceChooser.getDevicePath(mOptionsWindow, db);
				setDevice((device == null) ? null : device);
			}
			setGrid(null);
		}
	}

	/**
	 * Ends any submode first, then closes the options window if it is still open and removes the
	 * overlay from the view.
	 */
	@Override
	protected void removingMode() {
		endSubmode();

		super.removingMode();

		if(mOptionsWindow != null) {
			UIUtil.closeWindow(mOptionsWindow);
		}

		if(mRoutingOverLay != null) {
			mView.removeOverlay(mRoutingOverLay);
			mRoutingOverLay = null;
		}
	}

	/**
	 * Only a left click reaches an active submode; any other button, or no submode, stores the
	 * snapped point.
	 */
	@Override
	public void mouseClicked(DesignView2D.MouseAction e) {
		super.mouseClicked(e);

		if(e.getButton() == MouseEvent.BUTTON1 && mSubMode != null) {
			mCurrentLoc = mSubMode.mouseClicked(e.getButton(), getSubmodeWorldPoint(e));
		} else {
			mCurrentLoc = getSnappedWorldPoint(e);
		}
	}

	/**
	 * Every move reaches an active submode together with the previous cursor location.
	 */
	@Override
	public void mouseMoved(DesignView2D.MouseAction e) {
		APoint2D oldLoc = mCurrentLoc;
		if(mSubMode != null) {
			mCurrentLoc = mSubMode.mouseMoved(oldLoc, getSubmodeWorldPoint(e));
		} else {
			mCurrentLoc = getSnappedWorldPoint(e);
		}
	}

	/**
	 * Items come from the submode when one is active, otherwise from the base menu.
	 */
	@Override
	protected void loadContextMenu(ContextMenu menu, Point loc) {
		LinkedList<Component> modeItems = (mSubMode == null) ? getContextMenu() : mSubMode.getContextMenu(loc);
		concatMenuItems(menu, modeItems);
		menu.setDelayUpdatedEnabled(false);
	}

	@Override
	protected boolean showContextMenu(JPopupMenu menu, Point loc) {
		return super.showContextMenu(menu, loc);
	}

	/*
	 * the base overlay is painted before the submode's paintOverlay
	 */
	@Override
	protected void paintOverlay(Graphics2D g, Rectangle bounds) {
		super.paintOverlay(g, bounds);

		if(mSubMode != null) {
			mSubMode.paintOverlay(g, bounds);
		}
	}

	/**
	 * The listener clears mOptionsWindow when the user closes the window, which is why every
	 * setter checks it for null.
	 */
	protected void createOptionsDisplay() {
		mOptionsWindow = new OptionsWindow();
		mOptionsWindow.addWindowListener(mOptionsWindowListener);
		mOptionsWindow.setVisible(true);
	}

	/**
	 * Null until an overlay exists, since the grid lives in the overlay and not in this mode.
	 */
	public NamedGrid getGrid() {
		return (mRoutingOverLay == null) ? null :  mRoutingOverLay.getGrid();
	}

	@Override
	public DesignView2D getView(){
		return mView;
	}

	public DevicePath getDevicePath() {
		return mDevicePath;
	}

	public Layer getLayer(){
		return mLayer;
	}

	public APoint2D getCursorLoc() {
		return mCurrentLoc;
	}

	protected void setBusRouteMode(InteractiveBundleCreator ibr) {
		mInBusRouteMode = true;
	}

	public void setInteractiveRouterMode() {
		mInteractiveEditorMode = true;
	}

	protected APoint2D getSubmodeWorldPoint(DesignView2D.MouseAction e) {
		if(mSubMode instanceof SubMode.RawCoords) {
			return getWorldPoint(e);
		} else {
			return getSnappedWorldPoint(e);
		}
	}

	/**
	 * With no device the raw point is returned. Otherwise the grid snaps within the device box,
	 * or, with no grid, the point is clamped: for a box with left 0, right 100, bottom 0 and top
	 * 50, the point (120, -5) becomes (100, 0). When mConstrainToDevice is false the bounds are
	 * null and no clamping occurs.
	 */
	protected APoint2D getSnappedWorldPoint(DesignView2D.MouseAction e) {
		APoint2D worldPoint = getWorldPoint(e);

		if(mDevicePath == null) {
			return worldPoint;
		}

		// attempt to snap to active grid
		NamedGrid curGrid = getGrid();
		ARect bounds = mConstrainToDevice ? mDevicePath.getBB() : null;

		if(curGrid != null) {
			worldPoint = curGrid.getGrid().snapToGrid(worldPoint, bounds);
		} else if(bounds != null && !bounds.contains(worldPoint)) {
			if(worldPoint.getX() < bounds.left()) worldPoint.setX(bounds.left());
			if(worldPoint.getX() > bounds.right()) worldPoint.setX(bounds.right());
			if(worldPoint.getY() < bounds.bottom()) worldPoint.setY(bounds.bottom());
			if(worldPoint.getY() > bounds.top()) worldPoint.setY(bounds.top());
		}
		return worldPoint;
	}

	protected void concatMenuItems(JPopupMenu menu, Collection<Component> items) {
		for (Component item : items) menu.add(item);
	}

	protected void removeMenuItems(JPopupMenu menu, Collection<Component> items) {
		for (Component item : items) menu.remove(item);
	}

	/**
	 * A null grid shows empty text and builds an overlay with no grid.
	 */
	protected void setGrid(NamedGrid grid) {
		String desc = (grid == null) ? "" : grid.toString();

		// Ensure that the window still exists
		if (mOptionsWindow != null) {
			mOptionsWindow.mOptionsPanel.mTxtGrid.setText(desc);
		}

		updateOverlay(grid);
	}

	/**
	 * The overlay is replaced rather than changed in place, and nothing happens while the view is
	 * not yet assigned.
	 */
	private void updateOverlay(NamedGrid grid) {
		if(mView == null) return;

		if(mRoutingOverLay != null) {
			mView.removeOverlay(mRoutingOverLay);
			mRoutingOverLay = null;
		}

		mRoutingOverLay = createOverlay(grid);
		mRoutingOverLay.setSpotlight(true);

		mView.addOverlay(mRoutingOverLay);
	}

	protected RoutingOverlay createOverlay(NamedGrid grid) {
		return new RoutingOverlay(this, grid);
	}

	protected RoutingOverlay getRoutingOverlay() {
		return mRoutingOverLay;
	}

	/**
	 * A layer prompt appears only when no layer is set and the device has a substrate; an existing
	 * layer is kept. The overlay is rebuilt with no grid, so any grid chosen earlier is dropped
	 * from it.
	 */
	public void setDevice(DevicePath path) {
		mDevicePath = path;

		Layer layer = null;
		String name = "";
		if(path != null) {
			name = path.toString();
		}

		// Ensure that the window still exists
		if (mOptionsWindow != null) {
			mOptionsWindow.mOptionsPanel.mTxtDevice.setText(name);
		}

		if(mLayer == null) {
			if(path != null) {
				Substrate substrate = path.getSubstrate();
				if(substrate != null) {
					layer = LayerChooser.getLayer(mOptionsWindow, substrate);
				}
			}
			setLayer(layer);
		}

		updateOverlay(null);
	}

	public void setLayer(Layer layer) {
		mLayer = layer;

		String layerName = "";
		if(layer != null) {
			layerName = layer.getName();
		}

		// Ensure that the window still exists
		if (mOptionsWindow != null) {
			mOptionsWindow.mOptionsPanel.mTxtLayer.setText(layerName);
		}
	}

	/**
	 * Setting the layer first means setDevice finds a layer already set and skips its prompt
	 * whenever the given layer is non-null.
	 */
	public void setContext(DevicePath path, Layer layer) {
		setLayer(layer);
		setDevice(path);
	}

	public ContextMenu getContextPopUp(){
		return mContextMenu;
	}

	/**
	 * Built on first use and then returned as the same list each time.
	 */
	protected LinkedList<Component> getContextMenu() {
		if (mBaseModeMenu == null) {
			mBaseModeMenu = new LinkedList<>();

			mBaseModeMenu.add(new JSeparator());

			mBaseModeMenu.add(mMIStartTrace);
		}
		return mBaseModeMenu;
	}

	/**
	 * Sets the device directly, without touching the options window, the layer or the overlay.
	 */
	public void setBundle(DevicePath path) {
		mInBusRouteMode = true;
		mDevicePath = path;
	}

	public void startBundle(InteractiveBundleCreator ibr) {
		startSubmode(ibr);
	}

	protected void startTrace() {
		InteractiveWireCreator iwc = new InteractiveWireCreator();
		startSubmode(iwc);
	}

	public void startRoute(InteractiveRouter ir) {
		startSubmode(ir);
	}

	public void startSingleLayerRouter(InteractiveSingleLayerRouter islr) {
		startSubmode(islr);
	}

	/**
	 * Because the old submode is ended first, a submode whose install returns false leaves the
	 * mode with no submode.
	 */
	public void startSubmode(SubMode submode) {
		endSubmode();
		if(submode.install(this)) {
			mSubMode = submode;
		}

		if(mSubMode == null) {
		}
	}

	public void endSubmode() {
		if(mSubMode != null) {
			mSubMode.uninstall();
			mSubMode = null;
		}
	}

	@Override
	public Cursor getCursor() {
		return null;
	}

	/**
	 * The enabled state is refreshed each time the item is added to a shown menu, so Start Trace
	 * is usable only while a device is set.
	 */
	protected JMenuItem mMIStartTrace = new JMenuItem() {
		{
			setAction(new AbstractAction("Start Trace") {
				@Override
				public void actionPerformed(ActionEvent e) {
					startTrace();
				}
			});
		}
		@Override
		public void addNotify() {
			setEnabled(mDevicePath != null);
			super.addNotify();
		}
	};

	protected WindowListener mOptionsWindowListener = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
			super.windowClosing(e);
			mOptionsWindow = null;
		}
	};

	/**
	 * Offers NONE plus the current grid when it is not stored, so an unsaved grid stays
	 * selectable; picking NONE maps to null, meaning no grid. A device must be set, since its
	 * substrate is read.
	 */
	protected void queryUserGrid() {
		NamedGrid curGrid = getGrid();
		ArrayList<NamedGrid> extraGrids = new ArrayList<>();

		extraGrids.add(NamedGrid.NONE);

		if (curGrid != null && !curGrid.isStored()) {
			extraGrids.add(curGrid);
		}

		NamedGrid grid = GridChooser.getGrid(mOptionsWindow, mDevicePath.getSubstrate(),
				mView.getUnit(), curGrid, extraGrids);

		if (grid == NamedGrid.NONE) {
			grid = null; // use no grid
		}

		setGrid(grid);
	}

}
