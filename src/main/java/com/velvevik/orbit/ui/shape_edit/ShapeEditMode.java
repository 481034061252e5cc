package com.velvevik.orbit.ui.shape_edit;

import static com.velvevik.orbit.cmd.ShapeCommands.getEditPoints;

import bsh.EvalError;

import com.velvevik.acl.AArrays;
import com.velvevik.acl.ABoolean;
import com.velvevik.acl.AColor;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AStream;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.APolyline;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.ATextField;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.ShapeCommands;
import com.velvevik.orbit.cmd.ShapeCommands.HierGeom;
import com.velvevik.orbit.cmd.ShapeCommands.NeighborPoints;
import com.velvevik.orbit.cmd.ShapeCommands.OwnedGeom;
import com.velvevik.orbit.cmd.ShapeCommands.SnapAngle;
import com.velvevik.orbit.ui.AddVertexUI;
import com.velvevik.orbit.ui.DeviceChooser;
import com.velvevik.orbit.ui.GridChooser;
import com.velvevik.orbit.ui.GridOverlay;
import com.velvevik.orbit.ui.MoveEdgeUI;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.canvas_modes.SpotLight;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignCanvas2D.XForm;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.DesignView2D.MouseAction;
import com.velvevik.orbit.ui.core.DesignView2D.ViewMode;
import com.velvevik.orbit.ui.core.ShapeFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * @category UserInterface/ShapeEditing
 */
@SuppressWarnings("serial")
public abstract class ShapeEditMode<T extends DbObject> extends AbstractViewMode {
	
	public static final Icon ICON_SHAPE_EDIT = OrbitIcons.SHAPE_EDIT;
	public static final SnapAngle DefaultSnapAngle = SnapAngle.Orthogonal;
	final Color CURSOR_COLOR = Color.RED;
	final Color CURSOR_COLOR_XOR = Color.WHITE;
	final int CURSOR_LEG_SIZE = 7;
	final Color HIGHLIGHT_COLOR = Color.YELLOW;
	final Color DRAG_COLOR = Color.RED;
	final Color CANDIDATE_COLOR = AColor.withAlpha(Color.WHITE, 0x80);
	final Color CANDIDATE_OUTLINE_COLOR = Color.WHITE;
	protected Stroke StrokeDash = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] { 4.0f, 3.0f }, 0.0f);
	protected int mOptionalSnappingDist = 32;

	
	//the shape editing options UI window
	protected OptionsUI mOptionsUI = null;
	
	//transparent window that lets us draw our own stuff on just the work area on top of the design view for the device we're working in
	protected Overlay mOverlay = null;
	protected DevicePath mDevicePath = null;

	protected NamedGrid mGrid = null;
	/**
	 * This initializer runs before the subclass constructor body and before subclass fields are
	 * set. getSettingsSection and getDefaultSnapAngle must therefore not depend on subclass
	 * fields.
	 */
	protected SnapAngle mSnapAngle = Settings.get(getSettingsSection(), "SnapAngle", getDefaultSnapAngle());
	protected boolean mShowOptionsUIOnInstall = true;
	protected ViewMode mEditEndMode = null;

	protected OverlayPainter mPrePaint = null;
	protected OverlayPainter mPostPaint = null;
	
	/** The default state of the shape editing engine. Used for navigatation in processing
	 * if you don't know what state to switch to next. 
	 */
	protected State mDefaultState;
	/** Our current state. */
	protected State mState = null;
	/** The current cursor location in world units. */
	protected APoint2D mCursorPt = null;
	
	protected JCheckBoxMenuItem mCbShowOptions;
	
	/**
	 * Constructor.
	 */
	public ShapeEditMode() {
		// getDefaultState is called from the constructor, so an override runs before the subclass
		// is fully initialized.
		mDefaultState = getDefaultState();
	}

	public interface OverlayPainter {
		public void paintOverlay(Graphics2D g);
	}

	/**
	 * Get the Name of this View Mode (class). 
	 */
	public String getName() { return getModeName(); }
	
	/** Get the cursor to use while the shape editor is active. */
	@Override public Cursor getCursor() {
		return UIUtil.createCursor(ICON_SHAPE_EDIT);
	}
	
	@Override public void installMode(DesignView2D view) {
		super.installMode(view);
		// The overlay must exist before setState below, because state entry and repainting draw
		// through it.
		view.addOverlay(mOverlay = new Overlay(null));
		mOverlay.setCursor(getCursor());
		
		if(mShowOptionsUIOnInstall)
			mOptionsUI = createOptionsUI();
		
		// The import lets the ShapeCommands.* script strings passed to Cp.exec resolve.
		Cp.exec("import com.velvevik.orbit.cmd.ShapeCommands");
		setState(getDefaultState());
	}
	
	@Override public void uninstallMode() {
		// The state is exited before the overlay is removed. Exiting can call setCursorLoc, which
		// draws through mOverlay.
		setState(null);
		
		if(mOverlay != null) {
			mView.removeOverlay(mOverlay);
			mOverlay = null;
		}
			
		if(mOptionsUI != null) {
			UIUtil.closeWindow(mOptionsUI);
		}
		
		super.uninstallMode();
	}
	
	/**
	 * Translate world coordinates into coordinates relative to the current 
	 * active device. This will apply the device coordinate transform if there
	 * is an active device, otherwise it returns world coordinates.
	 *
	 * @param worldPt The coordinates to transform.
	 * @return Coordinates relative to the current device.
	 */
	public APoint2D getDeviceRelativePt(APoint2D worldPt) {
		if(mDevicePath == null)
			return worldPt;

		// World points are mapped into the device frame through the inverse of the device
		// transform. With no device, world units are used unchanged.
		return (APoint2D)worldPt.transform(ATransformUtil.inverse(mDevicePath.getTransform()));
	}
	
	/**
	 * @category Accessors
	 */
	public HierGeom<T> getEditHierShape() {
		OwnedGeom<T> ogs = getEditShape();
		if(ogs == null)
			return null;
	
		return new HierGeom<>(mDevicePath, ogs);
	}
	
	/**
	 * @category Accessors
	 */
	@SuppressWarnings("unchecked")
	public OwnedGeom<T> getEditShape() {
		try {
			// The edit shape is kept in the command interpreter's variable "iseShape", so that
			// ShapeCommands scripts run through Cp.exec operate on it.
			OwnedGeom<T> ls = (OwnedGeom<T>)Cp.getCp().getInterpreter().get("iseShape");
			if(ls == null || ls.getDb() == mView.getDb()) 
				return ls;
	
			// A shape from a different Db than the view's is dropped. The false argument skips the
			// getEditShape check, which would otherwise call back into this method.
			clearEditShape(false);
			return null;
		} catch(EvalError e) {
			ALog.logDebug(e, "Unexpected error getting current edit shape.");
			return null;
		}
	}
	
	/**
	 * @category Edit State API
	 */
	public void notifyEditShapeSet(OwnedGeom<T> w) {
		fireEditShapeChanged();
	}

	/**
	 * @category Edit State API
	 */
	public void clearEditShape() {
		clearEditShape(true);
	}
	protected void clearEditShape(boolean checkIfSet) {
		if(checkIfSet && getEditShape() == null)
			return;
		
		Cp.exec("unset(\"iseShape\")");
		fireEditShapeChanged();
	}
	
	/**
	 * The size of a mouse click in screen units that sets how tolerant we are in 
	 * finding grab points of shapes.
	 * 
	 * @see #getMouseSensitivityWorld()
	 */
	public int getMouseSensivityScreen() { 
		return 8; 
	}
	/**
	 * The size of a mouse click in world units that sets how tolerant we are in 
	 * finding grab points of shapes.
	 * 
	 * @see #getMouseSensivityScreen()
	 */
	public long getMouseSensitivityWorld() { 
		// The 8-pixel click tolerance is converted to world units at the current zoom, so grab
		// distance stays constant on screen.
		return getWorldLen(8); 
	}
		
	@SuppressWarnings("hiding")
	public void setEndEditMode(ViewMode mode) {
		mEditEndMode = mode;
	}
	
	/**
	 * If true then we try to automatically show a options dialog when the 
	 * shape edit tool is selected.
	 */
	public void setShowOptionsUIOnInstall(boolean b) {
		mShowOptionsUIOnInstall = b;
	}
	/**
	 * Set a painter that is invoked by the mode before anything else is 
	 * painted by the mode.
	 */
	public void setPrePaint(OverlayPainter painter) {
		mPrePaint = painter;
	}
	
	/**
	 * Set a painter that is invoked by the mode after everything else is 
	 * painted by the mode.
	 */
	public void setPostPaint(OverlayPainter painter) {
		mPostPaint = painter;
	}
	
	/**
	 * @category Edit State API
	 */
	public void setDevicePath(DevicePath path) {
		if(mDevicePath != path) {
			mDevicePath = path;
			mOverlay.setDevicePath(path);
		}
		
		updateOptionsUI();
	}

	/**
	 * Pure accessor, caller is expected to install the grid with the 
	 * mode by calling #setGrid(NamedGrid).
	 * @category Accessors
	 */
	public NamedGrid getGrid() { return mGrid; }
	/** For convenience only. */
	public AGrid getAGrid()  { return mGrid == null ? null : mGrid.getGrid(); }
	
	/**
	 * @category Edit State API
	 */
	public void setGrid(NamedGrid g) {
		mGrid = g;
		mOverlay.setGrid(mGrid);
		updateOptionsUI();
	}
	
	public SnapAngle getDefaultSnapAngle() {
		return DefaultSnapAngle;
	}
	
	/**
	 * The default state finds a shape to edit and then switches to editing it.
	 * When editing completes or is cancelled it goes back to finding a shape.
	 */
	public State getDefaultState() {
		// The find state is built once and reused. Each selection creates a fresh edit state, and
		// both its completion and its cancellation return to this same find instance.
		if(mDefaultState == null) {
			StateFind stateFind = new StateFind();
			stateFind.setOnComplete(hlsSelected -> {
				StateEdit stateEdit = new StateEdit();
				stateEdit.setOnComplete(hlsc -> setState(stateFind));
				stateEdit.setOnCancel(() -> setState(stateFind));
				setState(stateEdit);
			});
			mDefaultState = stateFind;
		}
		return mDefaultState;
	}
	
	public State getCreateShapeState(String geomName, Class<? extends AGeom> geomType) {
		return new StateCreate(geomName, geomType);
	}
	
	/**
	 * @category Edit State API
	 */
	protected void deleteEditShape() {
		OwnedGeom<T> ls = getEditShape();
		if(ls == null)
			return;
		
		Cp.exec("ShapeCommands.deleteShape(iseShape)");

		resetShapeOptions();
	}
	
	/**
	 * @category Edit State API
	 */
	protected void resetShapeOptions() {
		setGrid(null);
		setDevicePath(null);
		clearEditShape();
		setState(getDefaultState());
		updateOptionsUI();
	}
	
	protected void updateOptionsUI() {
		if(mOptionsUI != null)
			mOptionsUI.updateData();
	}
	
	// Helper methods.
	/**
	 * Finds the shape at the given location.
	 *  
	 * @param worldPt Cursor location in world coordinates.
	 * @return The shape under the cursor.
	 */
	protected abstract HierGeom<T> findShape(APoint2D worldPt, boolean allowSubDev);

	/**
	 * Creates the owned shape for the given geometry.
	 */
	protected abstract HierGeom<T> createOwnedGeom(AGeom geom);

	/** @return the substrate of the currently selected device in the shape edit UI 
	 * or null if no substrate is selected. 
	 * @category Helper Methods
	 */
	protected Substrate getSubstrate() {
		if(mDevicePath == null || mDevicePath.isEmpty())
			return null;

		return mDevicePath.getSubstrate();
	}

	/**
	 * @category Helper Methods
	 */
	protected void setState(State state) {
		// The current state can veto the switch by returning false from exit(). In that case
		// nothing changes. If the new state refuses enter(), mState stays null and no state
		// receives input until setState is called again. Passing null only exits the current
		// state.
		if(mState != null && ! mState.exit())
			return;
		
		mState = null;
		if(state != null && state.enter()) {
			mState = state;
		}
		
		updateOptionsUI();
		repaintOverlay();
	}
	
	/**
	 * Select a device.
	 * 
	 * @param byLoc If not null then only selct devices at the indicated location, 
	 * 	otherwise let the user choose a device from a chooser dialog. 
	 * @return true if a device was selected or false if the user cancelled without
	 * selecting a device.
	 * @category Helper Methods
	 */
	protected boolean selectDevice(APoint2D byLoc) {
		DevicePath path = null;
		if(byLoc != null) {
			path = mView.getDeviceAt(byLoc, "Select Device", true);
		} else {
			DeviceChooser.InitHook ih = new DeviceChooser.InitHook() {
				@Override
				public void initDeviceChooser(DeviceChooser.DCPanel dc) {
					JPanel cpanel = dc.getCustomTopPanel();
					cpanel.setVisible(true);
					GridBagManager l = GridBagManager.layout(cpanel);
					
					final JCheckBox cbOnlySubstrates = l.add(new JCheckBox("Limit to substrates"));
					cbOnlySubstrates.setSelected(true);
					l.add(cbOnlySubstrates, GridBagManager.FILLX_REMAINX.noInsets());
					
					cbOnlySubstrates.addActionListener(e -> dc.updateAllDevices());
					// The filter reads the checkbox on every call, so toggling it and calling
					// updateAllDevices refilters the list.
					dc.setDeviceFilter(d -> !cbOnlySubstrates.isSelected() || d.getIsSubstrate());
				}
			};

			path = DeviceChooser.getDevicePath(mView, mView.getDb(), ih);
		}
		
		if(path == null)
			return false;
		
		setDevicePath(path);
		return true;
	}

	/**
	 * @param auto Set true to select the grid of the current device without any 
	 * 	user interaction.
	 * @return true if a grid was selected or false if the user cancelled without
	 * selecting a grid.
	 * @category Helper Methods
	 */
	protected boolean selectGrid(boolean auto) {
		if(auto) {
			Substrate s = getSubstrate();
			if(s != null) {
				// Auto mode picks the substrate's "Manufacturing Grid". If there is none, or no
				// substrate, it clears the grid. It never reports cancellation.
				NamedGrid mg = NamedGrid.get(s, "Manufacturing Grid");
				if(mg != null) {
					setGrid(mg);
					return true;
				}
			}
			setGrid(null);
			return true;
		}
		
		NamedGrid curGrid = mGrid;
		
		if(getSubstrate() == null && ! selectDevice(null))
			return false;
		
		ArrayList<NamedGrid> extraGrids = new ArrayList<>();
		extraGrids.add(NamedGrid.NONE);
		// A current grid that is not stored is offered as an extra entry, so it stays selectable
		// in the chooser.
		if(curGrid != null && ! curGrid.isStored())
			extraGrids.add(curGrid);
		
		NamedGrid grid = GridChooser.getGrid(mView, getSubstrate(), mView.getUnit(), curGrid, extraGrids);
		// The NONE entry is the chooser's way of selecting no grid. It is stored as null.
		if(grid == NamedGrid.NONE)
			grid = null;
		
		setGrid(grid);
		
		return true;
	}
	
	/**
	 * @category Helper Methods
	 */
	protected void setCursorLoc(APoint2D worldLoc) {
		// An unchanged location returns early, so the XOR cursor is not redrawn for nothing.
		if(APoint2D.isEqualPoint(mCursorPt, worldLoc))
			return;
	
		mCursorPt = worldLoc;
		
		mOverlay.drawCursor(null);
	}
	public APoint2D getCursorLoc() {
		return mCursorPt;
	}

	/**
	 * @category Helper Methods
	 */
	protected boolean autoExitEditing() {
		if(mEditEndMode == null) 
			return false;
	
		ViewMode m = mEditEndMode;
		// The field is cleared before switching modes, so the end mode is used only once.
		mEditEndMode = null;
		mView.setMode(m);

		return true;
	}
	
	@Override
	protected boolean showContextMenu(JPopupMenu menu, Point loc) {
		if(mCbShowOptions == null) {
			mCbShowOptions = new JCheckBoxMenuItem("Show Shape Editing Options");
			mCbShowOptions.addActionListener(event -> {
				if(mOptionsUI == null)
					mOptionsUI = createOptionsUI();
				else
					UIUtil.closeWindow(mOptionsUI);
			});
		}
		mCbShowOptions.setSelected(mOptionsUI != null);
		
		//insert our items before the last two entries of the menu
		int idx = menu.getComponentCount() >= 2 ? menu.getComponentCount() - 2 : 0;
		if(idx > 0 && !(menu.getComponent(idx - 1) instanceof JSeparator))
			menu.insert(new JSeparator(), idx - 1);
		
		for(Action a : mState.getActions(loc))
			menu.insert(a, idx++);
		menu.insert(mCbShowOptions, idx++);
		menu.insert(new JSeparator(), idx++);
		
		mState.prepareContexMenu(menu, loc);
		return super.showContextMenu(menu, loc);
	}
	
	protected void insertContextMenuItem(JPopupMenu menu, Action a) {
		insertContextMenuItem(menu, new JMenuItem(a));
	}
	
	/** Inserts the item right after the "Show Shape Editing Options" entry. */
	protected void insertContextMenuItem(JPopupMenu menu, JMenuItem mi) {
		// The new item goes right after the options checkbox. If the checkbox is not in the menu,
		// the index falls back to 0, so the item lands at position 1.
		long idx = AStream.zipWithIndex(Arrays.asList(menu.getComponents()).stream())
			.filter(pair -> pair.first == mCbShowOptions)
			.map(pair -> pair.second)
			.findAny()
			.orElse(0L);
		// The narrowing cast is safe because menu component counts fit in an int.
		menu.insert(mi, (int)idx + 1);
	}
	
	/**
	 * Get the name of the object that will be created by this edit tool.
	 */
	public abstract String getCreatedObjectName();
	
	public abstract String getSettingsSection();
	
	/**
	 * A user friendly name for this mode.
	 * 
	 * @see #getName()
	 */
	public abstract String getModeName();
	
	//-----------------
	@Override
	public void mouseClicked(MouseAction e) {
		super.mouseClicked(e);
		if(mState != null)
			mState.mouseClick(e);
	}
	
	@Override
	public void mouseDragged(MouseAction e) {
		super.mouseDragged(e);
		if(mState != null)
			mState.mouseDrag(e);
	}
	
	@Override
	public void mouseEntered(MouseAction e) {
		super.mouseEntered(e);
		if(mState != null)
			mState.mouseEnter(e);
	}
	
	@Override
	public void mouseExited(MouseAction e) {
		super.mouseExited(e);
		if(mState != null)
			mState.mouseExit(e);
	}
	
	@Override
	public void mouseMoved(MouseAction e) {
		super.mouseMoved(e);
		if(mState != null)
			mState.mouseMove(e);
	}
	
	@Override
	public void mousePressed(MouseAction e) {
		super.mousePressed(e);
		if(mState != null)
			mState.mousePress(e);
	}
	
	@Override
	public void mouseReleased(MouseAction e) {
		super.mouseReleased(e);
		if(mState != null)
			mState.mouseRelease(e);
	}
	
	// ---------
	/**
	 * State represents an atomic unit of work in this mode. States implement 
	 * mode specific behavior. The goal is to encapsulate what the UI should 
	 * respond to user input and graphics in a specific state.
	 */
	protected abstract class State {
		public boolean enter() { return true; }
		public boolean exit() { return true; }
	
		public void mouseClick(MouseAction e) { /* do nothing */ }
		public void mouseDrag(MouseAction e) { /* do nothing */ }
		public void mouseEnter(MouseAction e) { /* do nothing */ }
		public void mouseExit(MouseAction e) { /* do nothing */ }
		public void mouseMove(MouseAction e) { 
			setCursorLoc(getWorldPoint(e)); 
		}
		public void mousePress(MouseAction e) { /* do nothing */ }
		public void mouseRelease(MouseAction e) { /* do nothing */ }
	
		public void paintOverlay(Graphics2D g) { /* do nothing */ }
		
		public IterableIterator<Action> getActions(Point loc) { return AEmptyItr.create(); }
		public void prepareContexMenu(JPopupMenu menu, Point loc) { /* do nothing */ };
	}
	
	/**
	 * State is used to find a shape to edit.
	 */
	protected class StateFind extends State {
		protected Consumer<HierGeom<T>> mOnComplete;
		protected HierGeom<T> mHighlightShape = null;

		protected StateFind() {
			super();
		}
		
		public void setOnComplete(Consumer<HierGeom<T>> onComplete) {
			mOnComplete = onComplete;
		}
		
		@Override public boolean enter() {
			informUser("Click a shape to edit or press a shape button to create a new %s", getCreatedObjectName());		
			return true;
		}
		
		@Override
		public boolean exit() {
			informUser(null);
			mHighlightShape = null;
			return super.exit();
		}
		
		@Override
		public void paintOverlay(Graphics2D g) {
			super.paintOverlay(g);
			
			final RenderingHints oldRenderingHints = g.getRenderingHints();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON);
			final Color colorOld = g.getColor();
		
			final AGeom hlGeom = mHighlightShape == null ? null : mHighlightShape.getGeom();
			if(hlGeom != null) {
				g.setColor(Color.RED);
				g.setXORMode(Color.WHITE);	
				DesignCanvas2D.drawGeom(g, mView.getCanvas().getXForm(), hlGeom, mHighlightShape.getPath().getTransform(), null);
			}
			
			g.setPaintMode();
			g.setColor(colorOld);
			g.setRenderingHints(oldRenderingHints);
		}
		
		@Override public void mouseMove(MouseAction e) {
			updateMouseLoc(e, false);
			super.mouseMove(e);
		}
		
		@Override
		public void mouseClick(MouseAction e) {
			updateMouseLoc(e, true);
			if(mHighlightShape != null) {
				//move to next state
				mOnComplete.accept(mHighlightShape);
				mHighlightShape = null;
			} 
		}
		
		protected void updateMouseLoc(MouseAction e, boolean allowSubDev) {
			APoint2D worldPt = getWorldPoint(e.getPoint());
		
			HierGeom<T> hls = findShape(worldPt, allowSubDev);
			if(! AUtil.equals(mHighlightShape, hls)) {
				mHighlightShape = hls;
				repaintOverlay();
			}
		}		
	}	
	/**
	 * The StateCreate state represents the process of interactively creating a shape 
	 * to add into the current device. It manages mouse motion and knows when to create
	 * the shape.
	 */
	protected class StateCreate extends State {
		protected String mShapeName;
		protected Class<? extends AGeom> mShapeType;
		protected boolean mUninstallClearsEditState = true;
		protected APoint2D mPreviousPt = null;
		protected AGeom mCurShape = null;
		
		public StateCreate(String name, Class<? extends AGeom> type) {
			super();
			mShapeName = name;
			mShapeType = type;
		}
		
		public String getShapeName() { return mShapeName; }
		public Class<? extends AGeom> getShapeType() { return mShapeType; }
		
		@Override
		public boolean enter() {
			String extraMsg = mShapeType.equals(APolygon.class) ? ", double-click to complete" : "";
			informUser("Click to start a new %s%s", getShapeName(), extraMsg);
			return super.enter();
		}

		@Override
		public boolean exit() {
			informUser(null);
			
			mCurShape = null;
			// After "End Edit" the flag is false, so the newly created edit shape survives leaving
			// this state.
			if(mUninstallClearsEditState) {
				clearEditShape();
				setCursorLoc(null);
			}
			
			return super.exit();
		}
		
		//update the shape for the new moving point
		protected AGeom setMovingPt(AGeom geom, APoint2D worldPt) {
			// mPreviousPt is the anchor set by the first click. For circles and octagons the
			// radius is the anchor-to-cursor distance, for example anchor (0,0) and cursor (30,40)
			// give 50.
			if(geom instanceof ARect) {
				return ARect.create(mPreviousPt, worldPt);
			} else if(geom instanceof AOctagon) {
				return new AOctagon(worldPt.distance(mPreviousPt), mPreviousPt);
			} else if(geom instanceof APolygon) {
				//NOTE: Updates geom in place
				APolygon poly = (APolygon)geom;
				// The polygon is changed in place: its last point is the moving vertex that
				// follows the cursor.
				poly.setPoint(poly.getPointCount() - 1, worldPt);
				return poly;
			} else if(geom instanceof ACircle) {
				return new ACircle(mPreviousPt, worldPt.distance(mPreviousPt));
			} else {
				return null;
			}
		}
		
		@Override public void mouseMove(MouseAction e) {
			//adjust cursor position based on mode
			APoint2D worldPt = getWorldPoint(e);
			if(worldPt == null)
				return;
			// Orthogonal snapping of the cursor applies only to polygon creation, and only
			// relative to the last fixed vertex.
			if(mPreviousPt != null 
					&& mCurShape instanceof APolygon
					&& mSnapAngle == SnapAngle.Orthogonal) {
				worldPt = worldPt.closestOrthogonal(mPreviousPt);
			}
	
			if(! worldPt.equals(mCursorPt)) {
				setCursorLoc(worldPt);
		
				//current moving shape which may need updating
				if(mCurShape != null) {
					AGeom newCursorGeom = setMovingPt(mCurShape, mCursorPt);
					if(newCursorGeom != null) {
						mCurShape = newCursorGeom;
						repaintOverlay();
					}
				}
			}
		}
	
		@SuppressWarnings("unchecked")
		@Override public void mouseClick(MouseAction e) {
			if(e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1)
				return;
			
			// The move runs first, so mCursorPt holds the snapped location this click acts on.
			mouseMove(e);
			
			if(mDevicePath == null) {
				// The first click with no device chooses one at the click point. Cancelling aborts
				// the click.
				if(! selectDevice(mCursorPt))
					return;
			}
	
			if(mCurShape == null) {
				//Create the default shape.
				mCurShape = createShapeStartingAtPt(getShapeType(), mCursorPt);
				mPreviousPt = mCursorPt;
				repaintOverlay();
			} else {
				// Rectangles, circles and octagons finish on their second click. A polygon only
				// finishes on a double-click, and every single click adds a vertex.
				boolean completeShape = mCurShape instanceof ARect
					|| mCurShape instanceof ACircle
					|| mCurShape instanceof AOctagon
					|| e.getClickCount() == 2;
				
				if(completeShape) {
					if(mCurShape instanceof APolygon) {
						APoint2D snapPoint = null;
						APolygon poly = (APolygon)mCurShape;
						// On completion with orthogonal snapping, the moving last point is
						// dropped. A corner is then added so the closing edge back to the first
						// point runs as two axis-aligned legs, and the polygon is explicitly
						// closed. This is skipped for three points or fewer, or when the cursor
						// already sits on the first point.
						if(mSnapAngle == SnapAngle.Orthogonal && poly.getPointCount() > 3 && !mCursorPt.equals(poly.getFirstPoint())) {
							poly.removePoint(poly.getPointCount() - 1);
							Stream<ALine> segs = getBestOrthoLines(mCursorPt, poly.getFirstPoint(), poly);
							// The corner is the end of the first leg of the best route.
							snapPoint = segs.findFirst().map(line -> line.getP1()).orElse(null);
						}
						if(snapPoint != null) {
							poly.addPoint(snapPoint);
							// Close the polygon.
							poly.addPoint(poly.getFirstPoint());
						}
					}
					
					// Only an OwnedGeom result is accepted. Anything else is logged, and the mode
					// stays in the create state.
					Object o = createOwnedGeom(mCurShape);
					HierGeom<T> hi = o instanceof OwnedGeom ? (HierGeom<T>)o : null;
					
					if(hi != null) {
						notifyEditShapeSet(hi);
						setState(getDefaultState());
						repaintView();
					} else {
						String err = String.format("Unexpected result from createOwnedGeom: '%s'", o);
						ALog.logError(new IllegalStateException(err), err);
						assert(false);
					}
				} else if(mCurShape instanceof APolygon) {
					//note moving point to this point really starts the real moving of the next shape
					APolygon poly = (APolygon)mCurShape;
					poly.addPoint(mCursorPt);
					repaintOverlay();
					mPreviousPt = mCursorPt;
				} else {
					assert(false);
				}
			}
		}
			
		protected boolean drawPartialPolyOrtho(Graphics2D g, APolygon poly, Color partialColor) {
			// Returns false so the caller falls back to plain drawing: with two points or fewer
			// there is no closing route, and a polygon whose last point equals its first is
			// already closed.
			if(poly.getPointCount() <= 2 || AUtil.equals(poly.getFirstPoint(), poly.getLastPoint()))
				return false;

			APoint2D lastPt = poly.getLastPoint();
			APoint2D firstPt = poly.getFirstPoint();
			if(firstPt.equals(lastPt)) {
				return false;
			}
			
			// The proposed closing route is drawn dashed in partialColor. The polygon's own
			// segments are drawn afterwards in the caller's color.
			Stream<ALine> segs = getBestOrthoLines(lastPt, firstPt, poly);
			
			Stroke oldStroke = g.getStroke();
			g.setStroke(StrokeDash);
			Color oldColor = g.getColor();
			g.setColor(partialColor);
			segs.forEach(seg -> {
				g.draw(getScreenLine(seg));
			});
			g.setColor(oldColor);
			g.setStroke(oldStroke);
		
			poly.getSegments().forEach(seg -> {
				g.draw(getScreenLine(seg));
			});
			
			return true;
		}
	
		/**
		 * An axis-aligned direct line is returned as is. Otherwise the two L-shaped routes through
		 * the corners from getOrthoPts are compared. An empty stream means neither route exists.
		 */
		Stream<ALine> getBestOrthoLines(APoint2D from, APoint2D to, APolygon poly) {
			ALine l = new ALine(from, to);
			if(l.isOrthogonal())
				return Stream.of(l);
			//Create line consisting of segments from from -> orthoIntersect -> to.
			return getOrthoPts(from, to)
				.map(p -> AUtil.linkedList(new ALine(from, p), new ALine(p, to)))
				.min((a, b) -> {
					// A route's score is the number of polygon edges its legs cross, plus 1 if its
					// corner lies inside the polygon. The lowest score wins, so the route staying
					// outside the shape is preferred.
					long bs = b.stream().mapToLong(line -> intersections(line, poly)).sum() + (poly.pointInside(b.get(0).getP1()) ? 1 : 0);
					long as = a.stream().mapToLong(line -> intersections(line, poly)).sum() + (poly.pointInside(a.get(0).getP1()) ? 1 : 0);
					return Long.signum(as - bs);
				})
				.map(list -> list.stream())
				.orElseGet(Stream::empty);
		}
		
		@Override public void paintOverlay(Graphics2D g) {
			if(mCurShape == null)
				return;
			
			final Color oldColor = g.getColor();
			
			g.setColor(Color.RED);
			g.setXORMode(Color.WHITE);
	
			AGeom drawShape = mCurShape;
			boolean shapeDrawn = false;
			
			if(drawShape instanceof APolygon 
					&& mSnapAngle == SnapAngle.Orthogonal
					&& ((APolygon)drawShape).getPointCount() > 2) {
				shapeDrawn = drawPartialPolyOrtho(g, (APolygon)drawShape, Color.ORANGE);
			}
			
			if(!shapeDrawn)
				drawScreenShape(g, drawShape);
			
			g.setPaintMode();
			g.setColor(oldColor);
		}
	
		@Override
		public IterableIterator<Action> getActions(Point loc) {
			LinkedList<Action> actions = new LinkedList<>();
			actions.add(getActionEndEdit());
			return AIterableItr.itr(actions);
		}
		
		protected Action getActionEndEdit() {
			return new AbstractAction("End Edit") {			
				@Override public void actionPerformed(ActionEvent e) {
					mUninstallClearsEditState = false;
					
					//auto exit if possible
					if(! autoExitEditing())
						setState(getDefaultState());
				}
			};
		}
	}
	/**
	 * The StateEdit class represents the state of the shape edit tool where 
	 * the user clicks on an existing shape and edits it.
	 */
	protected class StateEdit extends State {
		protected Consumer<HierGeom<T>> mOnComplete;
		protected Runnable mOnCancel;
		protected int[] mEditVertexIndices = null;
		protected Point mMouseDown = null;

		protected StateEdit() {
			super();
		}
		
		public void setOnComplete(Consumer<HierGeom<T>> c) { mOnComplete = c; }
		public void setOnCancel(Runnable r) { mOnCancel = r; }
		
		@Override
		public boolean enter() {
			return super.enter();
		}
		
		@Override
		public boolean exit() {			
			return super.exit();
		}
		
		@Override
		public void paintOverlay(Graphics2D g) {
			super.paintOverlay(g);
			
			final RenderingHints oldRenderingHints = g.getRenderingHints();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON);
			final Color colorOld = g.getColor();
		
			HierGeom<T> editShape = getEditHierShape();
			if(editShape != null) {
				drawEditShape(g, editShape);
			} else {
				setEditPointsStatus(null);
			}
	
			g.setPaintMode();
			g.setColor(colorOld);
			g.setRenderingHints(oldRenderingHints);
		}
		
		@Override
		public void mouseMove(MouseAction e) {
			setCursorLoc(getWorldPoint(e));
			
			// The highlighted vertex or edge is recomputed only while no button is down, so the
			// selection stays fixed during a drag.
			if(mMouseDown == null) {
				updateHighlightedHandle(e.getPoint(), getMouseSensitivityWorld(), false);
			} else if(mEditVertexIndices != null) {
				setCursorLoc(getWorldPoint(e));
			} else {
				setCursorLoc(null);
			}
		}

		@Override
		public void mousePress(MouseAction e) {
			if(e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1)
				return;
		
			if(mEditVertexIndices == null) {
				HierGeom<T> hg = getEditHierShape();
				AGeom geom = hg == null ? null : hg.getGeom();
				
				if(geom != null) {
					APoint2D cursorLoc = getWorldPoint(e.getPoint());
					// A press inside the transformed shape with no handle highlighted starts a
					// whole-shape move, signalled by the empty index array.
					if(geom.transform(hg.getPathTransform()).intersects(cursorLoc))
						mEditVertexIndices = new int[] {};
				}
			}
			
			// mMouseDown is set once per press. Later presses during the same drag keep the
			// original anchor.
			if(mEditVertexIndices != null && mMouseDown == null) {
				mMouseDown = e.getPoint();
				
				// The field is assigned directly instead of through setCursorLoc, so no XOR cursor
				// is drawn at the anchor.
				mCursorPt = getWorldPoint(mMouseDown);
				//HACK Trigger repaint and re-render of transform.
				if(mEditVertexIndices.length == 0)
					repaintOverlay();
			}
		}
	
		@Override
		public void mouseDrag(MouseAction e) {
			if(mEditVertexIndices == null) {
				setCursorLoc(null);
			} else {
				setCursorLoc(getWorldPoint(e.getPoint()));
				repaintOverlay();
			}
		}
	
		@Override
		public void mouseRelease(MouseAction e) {
			if(mMouseDown == null || mCursorPt == null) {
				return;
			}
		
			HierGeom<T> editShape = getEditHierShape();
			if(editShape == null) {
				assert(false);
				return;
			}
			
			AGeom editGeom = editShape.getGeom();
			// Nothing is changed in this case. The release only clears mMouseDown and repaints
			// below.
			if(editGeom == null || mEditVertexIndices == null) {
				//shape changed underneath us -> cancel
			} else if(mEditVertexIndices.length == 0) {
				//move mode
				
				APoint2D xlate = getDeviceRelativePt(mCursorPt)
					.sub(getDeviceRelativePt(getWorldPoint(mMouseDown)));
				// A zero offset leaves mMouseDown set and returns. The shape stays picked up until
				// a release actually moves it.
				if(! xlate.isOrigin()) {
					// %dL turns each coordinate into a long literal inside the interpreted script.
					Cp.exec("ShapeCommands.moveShape(iseShape, %dL, %dL)",
							xlate.getX(), xlate.getY());

					setCursorLoc(null);
					mMouseDown = null;
					repaintView();
				}
				//the shape stays picked up until it has actually been moved
				return;
			} else {
				//edit vertex mode
				AffineTransform hierX = editShape.getPathTransform();
				
				if(editGeom instanceof ACircle) {
					APoint2D devRelPt = getDeviceRelativePt(mCursorPt);
					// A circle has one edit point. The cursor position, in device-relative units,
					// is sent as that point's new location.
					Cp.exec("ShapeCommands.moveEditPoint(iseShape, %d, %dL, %dL)",
						mEditVertexIndices[0], devRelPt.getX(), devRelPt.getY());
				} else {
					APoint2D[] grabPtsWorld = getEditPoints(editGeom)
						.map(pt -> (APoint2D)pt.transform(hierX))
						.toArray(APoint2D[]::new);

					APoint2D[] editPtsWorld = Arrays.stream(mEditVertexIndices)	
						.mapToObj(idx -> grabPtsWorld[idx]).toArray(APoint2D[]::new);
					
					//find any neighbors to snap to
					NeighborPoints snapPts = getSnapNeighbors(editShape);
					
					APoint2D xlate =  mCursorPt.sub(getWorldPoint(mMouseDown));
					// The same move call is made in drawVerticesMoving, so the drag preview and
					// the committed result use the same snapping rules.
					Optional<APair<Integer, APoint2D>> newPt = ShapeCommands.move(editPtsWorld, xlate, snapPts, mSnapAngle);
					Stream<APoint2D> devRelPts =  Arrays.stream(editPtsWorld).map(pt -> getDeviceRelativePt(pt));
					// All point moves and the optional insert go into one transaction, so a single
					// undo reverts the whole drag. devRelPts is a lazy stream, so it reads
					// editPtsWorld only inside this block, after move has run.
					try(DbTransaction trans = DbHistory.newDbTransaction(getDb(), "Edit shape")) {
						AStream.zip(Arrays.stream(mEditVertexIndices).boxed(), devRelPts)
							.forEach(idxPt -> {
								Cp.exec("ShapeCommands.moveEditPoint(iseShape, %d, %dL, %dL)",
								idxPt.first, idxPt.second.getX(), idxPt.second.getY());
							});
						
						newPt.ifPresent(idxPt -> {
							// This is where the extra vertex found by move is inserted. Index 0 of
							// the pair puts it at the first edited index, ahead of that vertex.
							// Any other value puts it right after the second edited index.
							int idx = idxPt.first == 0 ? mEditVertexIndices[0] : mEditVertexIndices[1] + 1;
							APoint2D pt = getDeviceRelativePt(idxPt.second);
							Cp.exec("ShapeCommands.insertVertex(iseShape, %d, %dL, %dL)", idx, pt.getX(), pt.getY());
						});
					}
				}
				
				setCursorLoc(null);
				repaintView();
			}
		
			mMouseDown = null;
			repaintOverlay();
		}
	
		@Override
		public void prepareContexMenu(JPopupMenu menu, Point loc) {
			super.prepareContexMenu(menu, loc);
			if(getEditShape() == null)
				return;
			
			if(mEditVertexIndices != null && mEditVertexIndices.length == 1) {
				//Specific Vertex selected
				AGeom geom = getEditShape().getGeom();
				if(geom instanceof APolygon || geom instanceof ARect) {
					insertContextMenuItem(menu, new AbstractAction("Delete Vertex") {
						@Override public void actionPerformed(ActionEvent e) {
							Object res = Cp.exec("ShapeCommands.deleteVertex(iseShape, %d)", mEditVertexIndices[0]);
							if(ABoolean.of(res)) {
								// After a successful delete the selection is cleared, because the
								// stored index no longer names the same vertex.
								mEditVertexIndices = null;
								repaintView();
							}
						}});
				}
			} else if(mEditVertexIndices != null && mEditVertexIndices.length == 2) {
				//Edge element selected
				AGeom geom = getEditShape().getGeom();
				if(geom instanceof APolygon || geom instanceof ARect) {
					//Allow splitting of edge.
					insertContextMenuItem(menu, new AbstractAction("Split Edge") {
						@Override public void actionPerformed(ActionEvent e) {
							Object res = Cp.exec("ShapeCommands.addVertex(iseShape, %d)", mEditVertexIndices[0]);
							// A non-negative Integer result is read as success, and only then is
							// the view repainted.
							if(res instanceof Integer && ((Integer)res).intValue() >= 0)
								repaintView();
						}});
					insertContextMenuItem(menu, new AbstractAction("Split Edge Parametrically") {
						@Override
						public void actionPerformed(ActionEvent e) {
							AddVertexUI.createDlg(OrbitIO.getMainWindow(), OrbitApp.getCurDb(), getEditShape(), mEditVertexIndices[0]);
						}
					});
					insertContextMenuItem(menu, new AbstractAction("Split All Edges") {
						@Override public void actionPerformed(ActionEvent e) {
							try(DbTransaction trans = DbHistory.newDbTransaction(getDb(), "Split All Edges")) {
								int n = geom.toPoly().getPointCount();
								for(int i = 0; i < n; i++) {
									// Assuming each addVertex adds one vertex after the given
									// index: after i splits, original vertex i sits at 2*i. With
									// four vertices, after splitting edges 0 and 1, vertex 2 is at
									// index 4. n is read from the geometry captured when the menu
									// was built.
									int j = i * 2;
									Cp.exec("ShapeCommands.addVertex(iseShape, %d)", j);
								}
								repaintView();
							}
						}});
					
					//Allow moving of edge while maintaining adjacent colinearity
					insertContextMenuItem(menu, new AbstractAction("Move Edge Parametrically") {
						@Override
						public void actionPerformed(ActionEvent e) {
							
							HierGeom<T> editShape = getEditHierShape();
							MoveEdgeUI.createDlg(OrbitIO.getMainWindow(), OrbitApp.getCurDb(), editShape, 
									mEditVertexIndices, getSnapNeighbors(editShape), mSnapAngle);
						}
					});
				}
			}
		}		
		
		protected void drawEditShape(Graphics2D g, HierGeom<T> editShape) {
			AGeom editGeom = editShape == null ? null : editShape.getGeom();
			if(editGeom == null)
				return;
	
			// Draw geometry
			g.setColor(Color.CYAN);
			g.setXORMode(Color.WHITE);
			fillShape(g, editGeom, editShape.getPathTransform());
		
			//draw drag handles
			g.setColor(Color.RED);
			DesignCanvas2D.XForm scrnX = mView.getCanvas().getXForm();
			AffineTransform hierX = editShape.getPathTransform();
			drawHandles(g, scrnX, editGeom, hierX);
			
			if(mEditVertexIndices == null) {
				setEditPointsStatus(null);
			} else {
				g.setPaintMode();
				g.setColor(HIGHLIGHT_COLOR);
					
				APoint2D[] grabPtsWorld = getEditPoints(editGeom)
					.map(pt -> (APoint2D)pt.transform(hierX))
					.toArray(APoint2D[]::new);
				
				if(mEditVertexIndices.length == 0) {
					//Shape is moving
					drawShapeMoving(g, editGeom, grabPtsWorld);
				} else {			
					//selected vertices/segments to edit
					APoint2D[] editPtsWorld = Arrays.stream(mEditVertexIndices)
							.mapToObj(idx -> grabPtsWorld[idx])
							.toArray(APoint2D[]::new);
					//vertex/segment is being edited
					if(mMouseDown != null && mCursorPt != null) {
						drawVerticesMoving(g, editShape, editGeom, hierX, editPtsWorld);
					} else {
						drawEditPointsAndEdges(g, editPtsWorld);
						setEditPointsStatus(editPtsWorld);
					}
				}
			}
		}

		protected void drawVerticesMoving(Graphics2D g, HierGeom<T> editShape, AGeom editGeom,
				AffineTransform hierX, APoint2D[] editPtsWorld) {
			g.setColor(DRAG_COLOR);

			if(editGeom instanceof ACircle) {
				//Draw circle
				ACircle origCircle = (ACircle)editGeom;
				origCircle = origCircle.transform(hierX);
				long newRadius = origCircle.getC().distance(mCursorPt);
				ACircle dragCircle = new ACircle(origCircle.getC(), newRadius);
				g.draw(getScreenCircle(dragCircle));
				
			} else {
				//Move vertex or vertices
				APoint2D xlate = mCursorPt.sub(getWorldPoint(mMouseDown));

				NeighborPoints neighborPts = getSnapNeighbors(editShape);
				Optional<APair<Integer, APoint2D>> newPt = ShapeCommands.move(editPtsWorld, xlate, neighborPts, mSnapAngle);
				
				Arrays.stream(editPtsWorld)
					.map(pt -> getScreenPoint(pt))
					.forEach(pt -> drawHandle(g, pt));
				
				if(newPt.isPresent()) {
					drawHandle(g, getScreenPoint(newPt.get().getSecond()));
				}
				
				setEditPointsStatus(editPtsWorld);
				
				// The drawn edge chain runs from the previous neighbor, or the inserted point when
				// its index is 0, through the edited points to the next neighbor, or the inserted
				// point otherwise.
				Stream<APoint2D> edgePts = Arrays.stream(editPtsWorld);
				if(newPt.isPresent() && newPt.get().first == 0) {
					edgePts = Stream.concat(Stream.of(newPt.get().second), edgePts);
				} else if(neighborPts.first != null) {
					edgePts = Stream.concat(Stream.of(neighborPts.first), edgePts);
				}
				if(newPt.isPresent() && newPt.get().first > 0) {
					edgePts = Stream.concat(edgePts, Stream.of(newPt.get().second));
				} else if(neighborPts.second != null) {
					edgePts = Stream.concat(edgePts, Stream.of(neighborPts.second));
				}
				
				AStream.sliding(edgePts, 2)
					.forEach(pp -> {
						drawEdge(g, getScreenPoint(pp.get(0)), getScreenPoint(pp.get(1)));
					});
			}
		
		}

		protected void drawShapeMoving(Graphics2D g, AGeom editGeom, APoint2D[] grabPtsWorld) {
			if(mMouseDown == null && mCursorPt == null)
				return;
			
			HierGeom<T> hls = getEditHierShape();
			if(hls == null) {
				assert(false);
				return;
			}
			
			APoint2D xlate = mCursorPt.sub(getWorldPoint(mMouseDown));
			
			AffineTransform xform = hls.getPathTransform();
			if(! xlate.isOrigin()) {
				// The drag offset is added to the path transform, so the preview outline moves
				// with the handles, which are shifted by the same offset.
				xform = ATransformUtil.concat(
					AffineTransform.getTranslateInstance(xlate.getX(), xlate.getY()),
					xform);
			}

			Arrays.stream(grabPtsWorld)
				.map(pt -> pt.add(xlate))
				.map(pt -> getScreenPoint(pt))
				.forEach(pt -> drawHandle(g, pt));

			outlineShape(g, editGeom, xform);
		}

		protected NeighborPoints getSnapNeighbors(HierGeom<T> editShape) {
			AGeom editGeom = editShape == null ? null :  editShape.getGeom();
			if(editGeom == null || mEditVertexIndices == null || mEditVertexIndices.length < 1)
				return new NeighborPoints(null, false, null, false);
			
			AffineTransform hierX = editShape.getPathTransform();
			APoint2D[] grabPtsWorld = getEditPoints(editGeom)
				.map(pt -> (APoint2D)pt.transform(hierX))
				.toArray(APoint2D[]::new);
			// Only an ALine is open at its ends. Every other geometry wraps, so vertex 0's
			// previous neighbor is the last point.
			boolean wrapAtEnds = ! (editGeom instanceof ALine);
			APoint2D before = AArrays.getPreviousItem(grabPtsWorld, mEditVertexIndices[0], wrapAtEnds);
			APoint2D after = AArrays.getNextItem(grabPtsWorld, mEditVertexIndices[mEditVertexIndices.length - 1], wrapAtEnds);
			APoint2D firstEditPt = grabPtsWorld[mEditVertexIndices[0]];
			APoint2D lastEditPt = grabPtsWorld[mEditVertexIndices[mEditVertexIndices.length - 1]];

			// The colinear flags tell the move logic whether each neighbor lies on the line of the
			// edited points.
			boolean beforeColinear = before.colinear(firstEditPt, lastEditPt);
			boolean afterColinear = after.colinear(firstEditPt, lastEditPt);
			return new NeighborPoints(before, beforeColinear, after, afterColinear);
		}
	
		/**
		 * @param point The screen coordinates of the mouse loc in the view.
		 * @param searchDist The search distance in world units for mouse interactions.
		 */
		protected void updateHighlightedHandle(Point point, long searchDist, boolean allowSubDev) {
			HierGeom<T> ho = getEditHierShape();
			if(ho == null)
				return;
			
			int[] indices = findVertexOrSegment(ho, point, searchDist);
			if(! Arrays.equals(mEditVertexIndices, indices)) {
				mEditVertexIndices = indices;
				repaintOverlay();
			}
		}
	}
	
	
	/**
	 * Create the options window for this mode. Note that to manage UI state
	 * you may want to override OptionsUI rather then this method.
	 */
	protected OptionsUI createOptionsUI() { return new OptionsUI(); }
	
	/**
	 * Represents the user interface for settings for shape edit modes.
	 */
	protected class OptionsUI extends AFloatWindow {
		//topInfo
			protected JTextField mTxtOwner;
			protected JButton mBtnChangeDevice;
		
			//middle
			protected JTextField mTxtGrid;
			//we place whatever radio buttons / links are needed for the mode here
			protected JComboBox<SnapAngle> mCboSnapAngle;
			protected List<ShapeButton> mBtnNewShapes = new LinkedList<>();
		
			//foot
			protected JButton mBtnDelete;
			protected JButton mBtnReset;
		
		protected OptionsUI() {
			//initialize our parent object
			super((Window)UIUtil.getAncestorOfType(mView.getComponent(), Window.class));
		
			mBtnNewShapes.add(createShapeButton("Rectangle", ARect.class));
			mBtnNewShapes.add(createShapeButton("Polygon", APolygon.class));

			setPinnable(false);
			setPinned(true);
			setTitle("Shape Editing");
			initUI();
			pack();
			Point loc = new Point();
			SwingUtilities.convertPointToScreen(loc, mView);
			// The window is placed with its right edge at the view's screen origin, then moved
			// back on screen if needed.
			loc.x -= getWidth();
			setLocation(loc);
			UIUtil.verifyWindowOnScreen(this);
			
			initListener();
		
			updateData();
			setVisible(true); //we finish initing ourself
		}
		
		protected void initUI() {
			GridBagManager l = GridBagManager.layout(this.getContentPane());
		
			// Device/substrate info.
			l.pushFillX();
			l.add("Owner:", GridBagManager.LEFT);
			mTxtOwner = l.add(createTextDisplay(), GridBagManager.FILLX);
			mBtnChangeDevice = l.add(createChangeButton(), GridBagManager.LEFT);
			mBtnChangeDevice.addActionListener(e -> selectDevice(null));
			l.newline();
			
			initOwnerOpts(l);
			
			//third row shows grid info
			l.newline();
			final JLabel lblGrid = l.add("Grid:", GridBagManager.LEFT);
			mTxtGrid = l.add(createTextDisplay(), GridBagManager.FILLX);
			JButton btnChangeGrid = l.add(createChangeButton(), GridBagManager.LEFT);
			btnChangeGrid.addActionListener(e -> selectGrid(false));
			// The grid row is built but kept hidden.
			lblGrid.setVisible(false);
			mTxtGrid.setVisible(false);
			btnChangeGrid.setVisible(false);
				
			//------
			//Snapping rules
			l.newline();
			l.add("Snap:");
			mCboSnapAngle = l.add(new JComboBox<>(SnapAngle.values()), GridBagManager.LEFT);
			{ Font f = mCboSnapAngle.getFont();
				mCboSnapAngle.setFont(f.deriveFont(f.getSize2D() - 2.0f));
			}
			mCboSnapAngle.setSelectedItem(mSnapAngle);
			mCboSnapAngle.addActionListener(e -> {
				mSnapAngle =  mCboSnapAngle.getItemAt(mCboSnapAngle.getSelectedIndex());
				// The choice is saved at once, so it becomes the starting snap angle the next time
				// this mode is constructed.
				Settings.set(getSettingsSection(), "SnapAngle", mSnapAngle);
				Settings.save(getSettingsSection());
			});
			l.popNl();
		
			//Setup buttons
			l.pushFillX();
			for(JToggleButton b : mBtnNewShapes) {
				GridBagConstraints c = b == mBtnNewShapes.get(0) ? 
					GridBagManager.LEFT.insetRight(0) : 
					GridBagManager.LEFT.insetHoriz(0);
				l.add(b, c);
			}
			l.addFillX();
			l.newline();
		
			//init footer
			l.push(GridBagManager.RIGHT_REMAINX);
			loadFootOpts(l);

			mBtnDelete = new JButton("Delete");
			initCmdButton(mBtnDelete);
			mBtnDelete.addActionListener(e -> deleteEditShape());

			mBtnReset = new JButton("Reset");
			initCmdButton(mBtnReset); 
			mBtnReset.addActionListener(e -> resetShapeOptions());

			l.add(mBtnDelete);
			l.add(mBtnReset);
		
			l.popNl();
		
			l.addFillAll();		
		}
		
		protected void initOwnerOpts(GridBagManager l) { /* do nothing */ }
		
		protected void loadFootOpts(GridBagManager l) { /* do nothing */ }
		
		protected ATextField createTextDisplay() {
			ATextField txt = new ATextField(10);
			txt.setEditable(false);
			return txt;
		}
		
		protected JButton createChangeButton() {
			JButton btn = new JButton("\u2026");
			btn.setFont(getFont().deriveFont(getFont().getSize2D() - 2.0f));
			btn.setMargin(new Insets(0, 1, 0, 1));
			return btn;
		}
		
		protected AbstractButton  initCmdButton(AbstractButton btn) {
			Font font = btn.getFont();
			font = font.deriveFont(font.getSize2D() - 2.0f);
			btn.setFont(font);
			UIUtil.makeFootButton(btn);
			return btn;
		}

		protected void initListener() {
			addWindowListener(new WindowAdapter() {
				
				@Override
				public void windowClosed(WindowEvent e) {
					// Clearing the field lets the context menu checkbox show the window as closed
					// and create a new one on demand.
					mOptionsUI = null;
					OptionsUI.this.removeWindowListener(this);
				}
			});
		}
		
		public void updateData() {
			Db db = mView == null ? null : mView.getDb();
			Design design = db == null ? null : Design.getDesign(db, false);
			// Without a design there is nothing to show, and the fields keep their previous text.
			if(design == null)
				return;
		
			String devName = "";
			if(mDevicePath != null && ! mDevicePath.isEmpty()) {
				devName = mDevicePath.getLast().getName();
			}
			updateText(mTxtOwner, devName);
			
			String gridName = "";
			if(mGrid != null) {
				gridName = mGrid.getDesc(mView.getUnit());
			}
			updateText(mTxtGrid, gridName);
			
			//disable the device changing button while a shape is being edited
			mBtnChangeDevice.setEnabled(getEditShape() == null);
			
			Class<? extends AGeom> type = mState instanceof StateCreate 
					? ((StateCreate)mState).getShapeType() : null;

			for(ShapeButton sb : mBtnNewShapes)
				sb.setSelected(sb.getType() == type);
			
			mBtnDelete.setEnabled(getEditShape() != null);
		}

		protected void updateText(JTextComponent txtComp, String newText) {
			if(newText == null)
				newText = "";
			
			if(txtComp.getText().equals(newText))
				return;
			
			txtComp.setText(newText);
			// The caret is reset so long names show from their start.
			txtComp.setCaretPosition(0);
		}
		
		/** Represents the button for clicking to enable a specific mode. */
		protected class ShapeButton extends JToggleButton {
			protected String mName;
			protected Class<? extends AGeom> mType;
				
			public ShapeButton(String name, Class<? extends AGeom> type) {
				mName = name;
				mType = type;
				
				setIcon(AGeomUtil.getIconForGeom(type, 16, getForeground()));
				setToolTipText("New " + name);
				
				// Toggling a button on enters the create state for its shape type. Toggling it off
				// returns to the default state.
				addActionListener(e -> setState(isSelected() ? getCreateShapeState(mName, mType) : getDefaultState()));

				Font font = getFont();
				setFont(font.deriveFont(font.getSize2D() - 2.0f));
				
				setMargin(new Insets(2, 2, 2, 2));
			}
			
			public Class<? extends AGeom> getType() { return mType; }
		}
		
		protected ShapeButton createShapeButton(String name, Class<? extends AGeom> type) {
			return new ShapeButton(name, type);
		}
		
		public Class<? extends AGeom> getSelShape() {
			for(ShapeButton b : mBtnNewShapes)
				if(b.isSelected())
					return b.getType();
			return null;
		}
	}

	protected class Overlay extends GridOverlay {
		/** Whether the current device is spotlighted. */
		protected boolean mSpotlight
			= (Boolean)Settings.get("UserPreferences", "EnableSpotlights", false);
		protected Point mDrawnCursorLoc = null;

		public Overlay(NamedGrid grid) { 
			super(ShapeEditMode.this.mView, null, null);
		}
		
		public void setSpotlight(boolean b) { mSpotlight = b; }
		
		@Override
		protected void paintComponent(Graphics _g) {
			super.paintComponent(_g);
		
			// Overlay drawing is skipped while the view is navigating.
			if(isNavigationInProgress())
				return;
		
			if(! (_g instanceof Graphics2D)) {
				assert(false);
				return;
			}
		
			Graphics2D g = (Graphics2D)_g;
			
			if(mPrePaint != null)
				mPrePaint.paintOverlay(g);
			
			//Step one: paint our spotlight if we have any
			if(mSpotlight && mDevicePath != null) {
				XForm xform = mView.getCanvas().getXForm();
				ARect viewBounds = mView.getViewBounds();
				ARect deviceBounds = mDevicePath.getBB();
				SpotLight.spotlight(g, viewBounds, deviceBounds, xform);
			}
			
			//Step two: let the current state draw its portion
			if(mState != null) 
				mState.paintOverlay(g);
			
			//Step three: draw our own stuff: the cursor to indicate snapping
			mDrawnCursorLoc = null;
			drawCursor(g);
			
			if(mPostPaint != null)
				mPostPaint.paintOverlay(g);
		}
		

		protected void drawCursor(Graphics2D gIn) {
			// With no graphics passed in, this draws straight onto the component outside the paint
			// cycle and disposes the graphics it obtained.
			Graphics2D g = gIn != null ? gIn : (Graphics2D)getGraphics();
			
			APoint2D clw = mCursorPt;
			Point cl = clw == null ? null : mView.getCanvas().getXForm().getScreenPt(clw);
		
			Color oldColor = g.getColor();
			g.setColor(CURSOR_COLOR);
			g.setXORMode(CURSOR_COLOR_XOR);
			
			//erase our old CP cursor
			if(mDrawnCursorLoc != null 
					&& ! mDrawnCursorLoc.equals(cl)) {
				drawCursor(g, mDrawnCursorLoc);
				mDrawnCursorLoc = null;
			}
		
			//draw our current CP cursor
			if(cl != null 
					&& ! cl.equals(mDrawnCursorLoc)) {
				drawCursor(g, cl);
				mDrawnCursorLoc = cl;
			}
		
			g.setColor(oldColor);
			g.setPaintMode();
			
			if(gIn == null)
				g.dispose();
		}
		
		protected void drawCursor(Graphics2D g, Point loc) {
			//draw cursor "+"
			g.drawLine(loc.x - CURSOR_LEG_SIZE, loc.y, loc.x - 1, loc.y);
			g.drawLine(loc.x + 1,               loc.y, loc.x + CURSOR_LEG_SIZE, loc.y);
			g.drawLine(loc.x, loc.y - CURSOR_LEG_SIZE, loc.x, loc.y - 1);
			g.drawLine(loc.x, loc.y + 1,               loc.x, loc.y + CURSOR_LEG_SIZE);
		}
	}
		
	// --------------------------
	// - Shape editing Listener -
	// --------------------------
	public interface EditListener<T extends DbObject> {
		/** Called when the shape being edited changes.
		 * @param hierShape The current edit shape or null if there is none.
		 */
		public void editShape(HierGeom<T> hierShape);
	}
	
	/**
	 * A LinkedHashSet notifies listeners in registration order and ignores a second registration
	 * of the same listener.
	 */
	protected LinkedHashSet<EditListener<T>> mEditListeners = new LinkedHashSet<>();
	public void addEditListener(EditListener<T> l) {
		mEditListeners.add(l);
	}
	public boolean removeEditListner(EditListener<T> l) {
		return mEditListeners.remove(l);
	}
	public boolean hasEditListener(EditListener<T> l) {
		return mEditListeners.contains(l);
	}
	protected void fireEditShapeChanged() {
		HierGeom<T> hw = getEditHierShape();
		for(EditListener<T> l : mEditListeners)
			l.editShape(hw);
	}
	
	// --------------------------------------
	// - ACL Shape and Screen Shape Helpers -
	// --------------------------------------
	protected void drawScreenShape(Graphics2D g, AGeom geom) {
		if(geom instanceof ARect) {
			g.draw(getScreenRect((ARect)geom));
		} else if(geom instanceof AOctagon) {
			g.drawPolygon(getScreenPolygon((APolygon)geom));
		} else if((Object)geom instanceof APolyline) {
			((APolyline)(Object)geom).getSegments().stream()
				.forEach(seg -> {
					Point p0 = getScreenPoint(seg.getP0());
					Point p1 = getScreenPoint(seg.getP1());
					g.drawLine(p0.x, p0.y, p1.x, p1.y);
				});
		} else if(geom instanceof APolygon) {
			Polygon poly = getScreenPolygon((APolygon)geom);
			// A two-point polygon, as at the start of creation, is drawn as a single line.
			if(poly.npoints == 2) {
				g.drawLine(poly.xpoints[0], poly.ypoints[0], poly.xpoints[1], poly.ypoints[1]);
			} else {
				g.drawPolygon(poly);
			}
		} else if(geom instanceof ACircle) {
			g.draw(getScreenCircle((ACircle)geom));
		}
	}
	
	protected void drawEditPointsAndEdges(Graphics2D g, APoint2D[] editPtsWorld) {
		Arrays.stream(editPtsWorld)
			.map(pt -> getScreenPoint(pt))
			.forEach(pt -> drawHandle(g, pt));
		
		AStream.sliding(Arrays.stream(editPtsWorld), 2)
			.forEach(pp -> {
				drawEdge(g, getScreenPoint(pp.get(0)), getScreenPoint(pp.get(1)));
			});
	}
	
	
	protected void fillShape(Graphics2D g, AGeom geom, AffineTransform xform) {
		XForm screenXform = mView.getCanvas().getXForm();
		Shape shape = ShapeFactory.getShape(screenXform, geom,  xform, false);
		if(geom instanceof APath) {
			// A path is drawn as a stroke of its own width in screen pixels. A width rounding to 0
			// is raised to 1 so thin paths stay visible.
			int screenWidth = screenXform.getScreenLength(((APath)geom).getWidth());
			if(screenWidth == 0)
				screenWidth = 1;
			Stroke oldStroke = g.getStroke();
			g.setStroke(new BasicStroke(screenWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(shape);
			g.setStroke(oldStroke);
		} else if(geom instanceof ALine) {
			int screenWidth = 1;
			Stroke oldStroke = g.getStroke();
			g.setStroke(new BasicStroke(screenWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(shape);
			g.setStroke(oldStroke);
		} else {
			g.fill(shape);
		}
	}

	protected void outlineShape(Graphics2D g, AGeom geom, AffineTransform xform) {
		if(geom instanceof ALine) {
			fillShape(g, geom, xform);
		} else {
			XForm screenXform = mView.getCanvas().getXForm();
			Shape shape = ShapeFactory.getShape(screenXform, geom,  xform, false);
			g.draw(shape);
		}
	}	

	/**
	 * Test if the click event hit a grab point for an edge or shape.
	 * 
	 * @param hls The shape to test, including it's transform.
	 * @param loc The point where the mouse was clicked.
	 * @param maxDist The distance away from the edges/vertices of the shape that you should click.
	 * @return The array containing vertex indices for edges.
	 */
	protected int[] findVertexOrSegment(HierGeom<T> hls, Point loc, long maxDist) {
		if(hls == null)
			return null;
		
		XForm screenTransform = mView.getCanvas().getXForm();
		int searchDist = getScreenLen(maxDist);
	
		AGeom g = hls.getGeom();
		
		//Test against transformed points.
		List<Point> pts = AUtil.linkedList(getGrabPtsScreen(g, hls.getPath().getTransform(), screenTransform));

		Optional<APair<Point, Long>> optPt = AStream.zipWithIndex(pts.stream())
			.filter(pt -> pt.first.distance(loc) <= searchDist)
			.min((a, b) -> (int)Math.round(a.first.distance(loc) - b.first.distance(loc)));
		if(optPt.isPresent()) {
			return new int[] {(int)optPt.get().second.longValue()};
		}
		
		boolean addedClosePt = false;
		// A closing copy of the first point is appended for open point lists, so the edge from the
		// last vertex back to vertex 0 can be hit too. It is added only after the vertex search
		// above, so the copy can never be returned as a vertex of its own.
		if(pts.size() > 1 && ! pts.get(0).equals(pts.get(pts.size() - 1))) {
			pts.add(pts.get(0));
			addedClosePt = true;
		}
		
		// A circle exposes only its edit points and has no selectable edge, so a miss on its
		// points returns null.
		if(g instanceof ACircle) {
			//Can't select edge of circle. 
			return null;
		}
		
		Optional<List<APair<Point,Long>>> optLine = AStream.sliding(AStream.zipWithIndex(pts.stream()), 2)
			.filter(points -> line(points).ptSegDist(loc) <= searchDist)
			.min((ptsA, ptsB) -> (int)Math.round(line(ptsA).ptSegDist(loc) - line(ptsB).ptSegDist(loc)));
		if(optLine.isPresent()) {
			// The appended closing point carries index pts.size() - 1, which is not a real vertex.
			// It is mapped back to 0, so the wrap edge of a 4-vertex shape is reported as {3, 0}.
			if(addedClosePt && optLine.get().get(1).second == pts.size() - 1) {
				//We actually selected from pt - 1 to 0 so change indices to that.
				optLine.get().get(1).second = 0L;
			}
			// The result has two entries, the start and end vertex of the hit edge. The callers
			// use the array length to tell the cases apart: 1 means a vertex, 2 means an edge, and
			// the empty array set in mousePress means the whole shape is moving.
			return new int[] {(int)optLine.get().get(0).second.longValue(), (int)optLine.get().get(1).second.longValue()};
		}
		
		return null;
	}

	protected void setEditPointsStatus(APoint2D[] pts) {
		if(pts == null)
			SwingUtilities.invokeLater(() -> OrbitIO.getApp().getWorkspace().setStatus(""));
		else {
			Unit unit = getView().getUnit();
			String status = String.format("Point%s: %s", 
					pts.length == 1 ? "" : "s",  
					Arrays.stream(pts)
						.map(pt -> pt.toString(unit))
						.collect(Collectors.joining(", ")));
			SwingUtilities.invokeLater(() -> OrbitIO.getApp().getWorkspace().setStatus(status));
		}
	}
	
	/** Create a new zero-size shape at its starting point. */
	protected AGeom createShapeStartingAtPt(Class<? extends AGeom> type, APoint2D pt) {
		if(type == ARect.class) {
			return new ARect(pt, pt);
		} else if(type == APolygon.class) {
			return new APolygon(new APoint2D[] {pt, pt});
		} else if(type == ACircle.class) {
			return new ACircle(pt, 0L);
		} else if(type == AOctagon.class) {
			return new AOctagon(0L, pt);

		} else {
			assert(false);
			return null;
		}
	}
	
	protected static Line2D line(List<APair<Point, Long>> ptsAndIdxs) {
		return new Line2D.Float(ptsAndIdxs.get(0).first, ptsAndIdxs.get(1).first);
	}

	// ---------------------------------------
	// - Shape Renderer Orbit Helpers -
	// ---------------------------------------
	
	protected static Point getScreen(APoint2D wp, AffineTransform worldX, XForm screenX) {
		return screenX.getScreenPt(wp.transform(worldX));
	}
	
	protected static void drawHandles(Graphics2D g, XForm screenXform, AGeom geom, AffineTransform xform) {
		for(Rectangle h : getHandles(geom, xform, screenXform))
			g.fill(h);
	}
	
	protected static Rectangle createHandle(Point pt) {
		// A 7 by 7 pixel square centered on the point, spanning 3 pixels to each side.
		return new Rectangle(pt.x - 3, pt.y - 3, 7, 7);				
	}

	protected static Rectangle createHandle(APoint2D pt, AffineTransform ptX, XForm screenX) {
		return createHandle(screenX.getScreenPt(pt.transform(ptX)));				
	}
	
	protected static List<Rectangle> getHandles(AGeom geom, AffineTransform geomX, XForm screenX) {
		return getEditPoints(geom)
					.map(p -> createHandle((APoint2D)p, geomX, screenX))
					.collect(Collectors.toList());
	}
	
	protected static void drawHandle(Graphics2D g, Point pt) {
		g.fill(createHandle(pt));
	}

	protected static void drawEdge(Graphics2D g, Point pta, Point ptb) {
		g.drawLine(pta.x, pta.y, ptb.x, ptb.y);
	}

	protected static Stream<Point> getGrabPtsScreen(AGeom geom, AffineTransform geomX, XForm screenX) {
		return getEditPoints(geom).map(p -> getScreen((APoint2D)p, geomX, screenX));
	}
	
	public static Point closest(Point ref, Point... candidates) {
		return closest(ref, AStream.of(candidates));
	}
	
	public static Point closest(Point ref, Stream<Point> candidates) {
		return candidates
			.map(c -> APair.create(c, c.distance(ref)))
			.min((a, b) -> a.second.compareTo(b.second))
			.map(p -> p.first)
			.orElse(ref);
	}
	
	/**
	 * Gets the orthogonal intersection points of two APoints.
	 * 
	 * The intersection points are only avaiable of the two input points arent horizontal or vertical.
	 * 
	 * @param a First APoint.
	 * @param b Seond APoint.
	 * @return Two orthogonal intersection points or none.
	 */
	public static Stream<APoint2D> getOrthoPts(APoint2D a, APoint2D b) {
		// Corners exist only when the points differ on both axes. For (0,0) and (10,5) they are
		// (0,5) and (10,0).
		return (a.equals(b) || a.horiz(b) || a.vert(b)) ? Stream.empty()
			: Stream.of(new APoint2D(a.getX(), b.getY()), new APoint2D(b.getX(), a.getY()));
	}
	
	/** 
	 * Gets the number of line segment in a POlygon that intersect the given line. 
	 * @param l Line to search intersections with.
	 * @param p Oplygon to check for intersection with lines.
	 * @return The number of intersections created by the line and polygon.
	 */
	public static long intersections(ALine l, APolygon p) {
		return p.getSegments().stream()
			.filter(seg -> ALine.linesIntersect(
				l.getP0().getX(), l.getP0().getY(), l.getP1().getX(), l.getP1().getY(),
				seg.getP0().getX(), seg.getP0().getY(), seg.getP1().getX(), seg.getP1().getY()))
			.count();
	}
	
}
