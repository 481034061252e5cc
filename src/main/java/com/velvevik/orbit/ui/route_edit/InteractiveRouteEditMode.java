/*
 * Provides an interactive design-view mode for drawing new routed wires and reshaping existing
 * wires or bundles: static installers put an instance on a DesignView2D, and every mouse event is
 * forwarded to one active inner Mode (new wire, extend wire or edit wire) chosen through
 * setEditMode. The edited object is not kept in a field but in the script variables ireWire or
 * ireBundle, which all edits reach through command strings naming WireCommands or BundleCommands
 * and which getEditWire and getEditBundle read back. Routing options (owner device path, layer,
 * net, grid, width, angle and target port shape) are fields shared by the modes, the Overlay
 * painter and the OptionsUI window, and each setter refreshes that window. Cursor and vertex
 * positions pass through the static snap routines, which apply the angle constraint, grid steps
 * and the owner device's bounds before points are added or moved. installMode must run before
 * setDevice or setGrid, because both call into the Overlay it creates.
 */
package com.velvevik.orbit.ui.route_edit;

import bsh.EvalError;

import com.velvevik.acl.AColor;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AExpression;
import com.velvevik.acl.AGridUtil;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DeviceRegionMap;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APoint2DDouble;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.dlg.SelectFromListDlg;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPortShape;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.cmd.BundleCommands;
import com.velvevik.orbit.cmd.WireCommands;
import com.velvevik.orbit.factory.ViaFactory;
import com.velvevik.orbit.ui.DeviceChooser;
import com.velvevik.orbit.ui.DeviceListCellRenderer;
import com.velvevik.orbit.ui.GridChooser;
import com.velvevik.orbit.ui.GridOverlay;
import com.velvevik.orbit.ui.LayerChooser;
import com.velvevik.orbit.ui.OrbitGuiShortcutActionRegistry;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.canvas_modes.SpotLight;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.wb_route.RouteQueueDlg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.ArrayUtils;

public class InteractiveRouteEditMode extends AbstractViewMode {

	// ------------------------------------------------------------------------
	// Static data
	// ------------------------------------------------------------------------

	public static final String MODE_NAME = "InteractiveRouteEditor";
	/**
	 * Angle tolerance, in degrees, used by suitableForSnap: a screen-space direction within 8
	 * degrees of a multiple of the constraint angle counts as close enough to snap onto that
	 * multiple.
	 */
	public static final int SNAP_EPS_DEG = 8;
	/**
	 * Relative tolerance used by isApproxColinearVertex: a vertex is treated as lying on the line
	 * through its neighbours when its offset is below 3% of the neighbour span, so with neighbours
	 * 1000 units apart any offset under 30 qualifies.
	 */
	public static final double SNAP_EPS_COLINEAR = 0.03; // 3%

	// ------------------------------------------------------------------------
	// Installer
	// ------------------------------------------------------------------------

	public static void install(DesignView2D view) {
		// A null view is ignored; otherwise a fresh instance with default options (wires, 90
		// degree routing, options window shown) becomes the view's mode.
		if (view == null) {
			return;
		}
		view.setMode(new InteractiveRouteEditMode());
	}

	/**
	 * Configures the instance for bundles before setMode runs, because installMode reads
	 * mShowOptionsUIOnInstall; bundle editing uses 45 degree constraints and no options window.
	 * The configured instance is returned so callers can set the owner and start editing.
	 */
	public static InteractiveRouteEditMode installBundleEditMode(DesignView2D view) {
		if (view == null) {
			return null;
		}
		InteractiveRouteEditMode iredm = new InteractiveRouteEditMode();
		iredm.setUsingWires(false);
		iredm.mRoutingAngle = 45; // default = 45
		iredm.setShowOptionsUIOnInstall(false);
		view.setMode(iredm);
		return iredm;
	}

	/**
	 * setMode runs installMode, which already installs an EditWireMode; the following setEditMode
	 * then replaces it with a NewWireMode so the first click starts a route.
	 */
	public static InteractiveRouteEditMode startNewWire(DesignView2D view, boolean showOptionsUI) {
		if (view == null) {
			return null;
		}
		InteractiveRouteEditMode irem = new InteractiveRouteEditMode();
		irem.setShowOptionsUIOnInstall(showOptionsUI);
		view.setMode(irem);
		irem.setEditMode(irem.new NewWireMode());
		return irem;
	}

	/**
	 * Enters editing of one given wire and arranges for the view to return to whatever mode was
	 * active before once editing ends.
	 */
	public static InteractiveRouteEditMode startEditWire(DesignView2D view,
			DevicePath path, Wire wire, boolean showOptionsUI) {
		if (view == null) {
			return null;
		}
		DesignView2D.ViewMode oldMode = view.getCurMode();
		InteractiveRouteEditMode irem = new InteractiveRouteEditMode();
		irem.setShowOptionsUIOnInstall(showOptionsUI);
		view.setMode(irem);
		// setDevice must come before startEditing, which refuses to run without an owner, and
		// after setMode, since setDevice updates the Overlay created by installMode.
		irem.setDevice(path);
		irem.startEditing(wire);
		// Remembered so autoExitEditing can restore the previous mode when the user finishes.
		irem.setEndEditMode(oldMode);
		return irem;
	}

	/**
	 * Bundle counterpart of startEditWire: the previous view mode is kept as the exit target and
	 * the bundle is looked up in the current database by key after the owner path is set.
	 */
	public static InteractiveRouteEditMode startEditBundle(DesignView2D view, DevicePath path, Bundle bundle, boolean showOptionsUI) {
		if (view == null) {
			return null;
		}
		DesignView2D.ViewMode oldMode = view.getCurMode();
		InteractiveRouteEditMode irem = installBundleEditMode(view);
		view.setMode(irem);
		irem.setShowOptionsUIOnInstall(showOptionsUI);
		irem.setDevice(path);
		irem.setEndEditMode(oldMode);
		irem.startEditingBundle(bundle);
		return irem;
	}

	/**
	 * Derives the owner path from an arbitrary instance of the bundle's template, so the bundle is
	 * edited in the frame of that one instance path.
	 */
	public static void editBundleInit(Bundle bundle) {
		DeviceTemplate dt = bundle.getTemplate();
		Device d = dt.getAnInstance();
		DevicePath path = d.getADevicePath();
		// Any open route queue dialog has its native peer released through removeNotify before the
		// editing mode takes over the current view.
		if (RouteQueueDlg.getLastDialog() != null) {
			RouteQueueDlg.getLastDialog().removeNotify();
		}
		InteractiveRouteEditMode.startEditBundle(
				(DesignView2D) OrbitIO.getCurView(), path, bundle, false);
	}

	// ------------------------------------------------------------------------
	// Inner classes
	// ------------------------------------------------------------------------

	public static interface OverlayPainter {
		/**
		 * Hook for callers to draw extra graphics; the Overlay calls mPrePaint before and
		 * mPostPaint after the mode's own painting.
		 */
		public void paintOverlay(Graphics2D g);
	}

	/**
	 * Maps the labels shown in the angle combo box to constraint degrees; 0 stands for
	 * unconstrained routing.
	 */
	public static enum RoutingAngle {
		Any("Any", 0),
		FortyFive("45", 45),
		Ninety("90", 90);

		protected String desc;
		protected int angle;

		RoutingAngle(String desc, int deg) {
			this.desc = desc;
			this.angle = deg;
		}

		@Override
		public String toString() {
			return desc;
		}

		/**
		 * Linear search over the three constants; any angle other than 0, 45 or 90 yields null,
		 * which updateData handles by leaving the angle text unchanged.
		 */
		public static RoutingAngle valueOf(int angle) {
			for (RoutingAngle ra : RoutingAngle.values()) {
				if (ra.angle == angle) {
					return ra;
				}
			}
			return null;
		}
	} // end of RoutingAngle

	/**
	 * Four units drawn, three skipped; shared by the dashed stroke for target and via neighbour
	 * lines and by the highlighted-segment band in drawHandles.
	 */
	protected static final float[] DASH_PATTERN = { 4f, 3f };
	protected static final Stroke STROKE_DASH = new BasicStroke(1f,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
			DASH_PATTERN, 0f);

	// ------------------------------------------------------------------------
	// Instance data
	// ------------------------------------------------------------------------

	protected int mOptionalSnappingDist = 32; // Pixels
	/**
	 * Null while the options window is closed; the window's close listener resets it, so callers
	 * test for null before updating it.
	 */
	protected OptionsUI mOptionsUI = null;
	/**
	 * Created in installMode and removed in uninstallMode; setDevice and setGrid dereference it,
	 * so they are only valid while the mode is installed.
	 */
	protected Overlay mOverlay = null;
	/**
	 * Device path whose template owns the route; new points are converted into its coordinate
	 * frame, and null means points stay in world coordinates.
	 */
	protected DevicePath mRouteOwner = null;
	protected Layer mLayer = null;
	protected Net mNet = null;
	protected NamedGrid mGrid = null;
	/**
	 * Route width in internal database units; zero or below means unset, and the new-segment click
	 * handler fills in a default of one micron.
	 */
	protected long mRouteWidth = 0;
	protected boolean mShowOptionsUIOnInstall = true;
	/**
	 * View mode restored by autoExitEditing when editing finishes; null keeps this mode active and
	 * falls back to a fresh EditWireMode instead.
	 */
	protected DesignView2D.ViewMode mEditEndMode = null;
	protected OverlayPainter mPrePaint = null;
	protected OverlayPainter mPostPaint = null;
	/**
	 * Port shapes on the current layer that belong to the current net, recomputed by
	 * findCandidatesOfCurNet whenever the net changes or a via switches layers; findCandidate
	 * searches only this list once a net is set.
	 */
	protected LinkedList<HierPortShape> mNetShapesOnLayer = null;

	// Mode
	protected InteractiveRouteEditMode.Mode mMode = null;
	/**
	 * Constraint angle in degrees, one of 0 (any), 45 or 90; it affects snapping of new points and
	 * dragged vertices but never rewrites existing geometry by itself.
	 */
	protected int mRoutingAngle = 90;
	/**
	 * Snapped world location of the routing cursor cross, drawn in XOR by the Overlay; null hides
	 * the cursor.
	 */
	protected APoint2D mCursorPt = null;

	// Algorithmic options
	protected boolean mDimBlockedAreas = true;
	protected boolean mNetUnusedIsObstacle = true;

	// Target to route to
	protected HierPortShape mTarget = null;
	/**
	 * Cached centre of mTarget in world coordinates, refreshed only when setTarget sees a
	 * different target; null whenever there is no target.
	 */
	protected APoint2D mTargetPt = null;
	/**
	 * True edits a Wire held in ireWire, false a Bundle held in ireBundle; many methods branch on
	 * it and cast the edit object accordingly, so the object kind must match this flag.
	 */
	protected boolean mUsingWires = true;
	/**
	 * Side length, in pixels, of the square vertex handles drawn by drawHandle.
	 */
	public static final int HANDLE_SIZE = 7;

	// ------------------------------------------------------------------------
	// Interface: InteractiveRouteEditMode
	// ------------------------------------------------------------------------

	public void setUsingWires(boolean usingWires) {
		this.mUsingWires = usingWires;
	}

	public boolean getUsingWires() {
		return this.mUsingWires;
	}

	// ------------------------------------------------------------------------
	// Interface: DesignView2D.ViewMode
	// ------------------------------------------------------------------------

	@Override
	public String getName() {
		return "Interactive Route Editing";
	}

	@Override
	public Cursor getCursor() {
		return UIUtil.createCursor(ICON_ROUTE_EDIT);
	}

	/**
	 * The overlay is created first because the later setters use it; the options window is built
	 * only when requested, and editing starts in EditWireMode.
	 */
	@Override
	public void installMode(DesignView2D view) {
		super.installMode(view);
		view.addOverlay(mOverlay = new Overlay(null));
		mOverlay.setCursor(getCursor());
		if (mShowOptionsUIOnInstall) {
			mOptionsUI = new OptionsUI();
		}
		setEditMode(new EditWireMode());
		// Lets later command strings refer to WireCommands by its short class name.
		Cp.exec("import com.velvevik.orbit.cmd.WireCommands");
	}

	/**
	 * The active sub-mode is uninstalled first, while the overlay and view are still available, so
	 * its cleanup (deleting an unfinished wire, clearing ireWire) can still repaint.
	 */
	@Override
	public void uninstallMode() {
		setEditMode(null);
		if (mOverlay != null) {
			mView.removeOverlay(mOverlay);
			mOverlay = null;
		}
		if (mOptionsUI != null) {
			UIUtil.closeWindow(mOptionsUI);
		}
		super.uninstallMode();
	} // uninstallMode

	// ------------------------------------------------------------------------
	// Main interface for coping with device relative points
	// ------------------------------------------------------------------------

	public static final Icon ICON_ROUTE_EDIT = OrbitIcons.ROUTE_EDIT;

	/**
	 * Maps a world point into the owner's frame with the inverse of the path transform; with no
	 * owner the same point object is returned unchanged.
	 */
	public APoint2D getDeviceRelativePt(APoint2D worldPt) {
		if (mRouteOwner == null) {
			return worldPt;
		}
		return worldPt.transform(ATransformUtil.inverse(mRouteOwner
				.getTransform()));
	}

	public DbObject getEditObject() {
		if (mUsingWires) {
			return getEditWire();
		}
		return getEditBundle();
	}

	public APath getEditObjectPath() {
		DbObject dbo = getEditObject();
		if (dbo == null) {
			return null;
		}
		return mUsingWires ? ((Wire) dbo).getPath() : ((Bundle) dbo).getPath();
	}

	/**
	 * Reads ireWire back from the interpreter; a wire from a different database than the view's is
	 * treated as stale, so the variable is cleared and null is returned. Evaluation errors are
	 * logged at debug level and also give null.
	 */
	public Wire getEditWire() {
		try {
			Wire w = (Wire) Cp.getCp().getInterpreter().get("ireWire");
			// A null wire passes this check too, so "nothing being edited" returns null without
			// clearing anything.
			if (w == null || w.getDb() == mView.getDb()) {
				return w;
			}
			clearEditObject();
			return null;
		} catch (EvalError e) {
			ALog.logDebug(e, "Unexpected error getting current edit wire.");
			return null;
		}
	}

	public Bundle getEditBundle() {
		try {
			Bundle b = (Bundle) Cp.getCp().getInterpreter().get("ireBundle");
			if (b == null || b.getDb() == mView.getDb()) {
				return b;
			}
			clearEditObject();
			return null;
		} catch (EvalError e) {
			ALog.logDebug(e, "Unexpected error getting current edit bundle.");
			return null;
		}
	}

	/**
	 * Wraps the typed hierarchical wire or bundle into a DbObject instance sharing the owner path,
	 * so drawing and hit-testing code can treat both kinds alike; null when nothing is being
	 * edited.
	 */
	public HierInst<DbObject> getEditHierObject() {
		HierInst<DbObject> ho = null;
		if (mUsingWires) {
			HierInst<Wire> hw = getEditHierWire();
			if (hw != null) {
				ho = new HierInst<DbObject>(hw.first, hw.second);
			}
		} else {
			HierInst<Bundle> hw = getEditHierBundle();
			if (hw != null) {
				ho = new HierInst<DbObject>(hw.first, hw.second);
			}
		}
		return ho;
	}

	public HierInst<Wire> getEditHierWire() {
		Wire w = getEditWire();
		if (w == null) {
			return null;
		}
		return new HierInst<Wire>(mRouteOwner, w);
	}

	public HierInst<Bundle> getEditHierBundle() {
		Bundle b = getEditBundle();
		if (b == null) {
			return null;
		}
		return new HierInst<Bundle>(mRouteOwner, b);
	}

	/**
	 * Returns the via port attached at the given vertex of the edit wire, or null when no wire is
	 * being edited.
	 */
	public HierInst<PortTemplate> getVia(int vertexIdx) {
		Wire wire = getEditWire();
		return wire == null ? null : wire.getViaPin(vertexIdx);
	}

	/**
	 * Finds another wire attached to the via at this vertex, returning the first connected wire
	 * that is not the edit wire together with its vertex index; used only to draw preview lines
	 * toward that wire's neighbouring vertices.
	 */
	public APair<Wire, Integer> getViaConnectedWire(int vertexIdx) {
		Wire editWire = getEditWire();
		HierInst<PortTemplate> hVia = getVia(vertexIdx);
		if (hVia == null) {
			return null;
		}
		// Vias reached through a non-empty hierarchical path are not followed, so only vias in the
		// owner's own template produce a connected wire.
		if (!hVia.getPath().isEmpty()) {
			return null; // Assume hierarchical route is already optimal
		}
		for (APair<Wire, Integer> wire : hVia.getDbObject().getConnectedWires()) {
			if (wire.first == editWire) {
				continue;
			}
			return wire;
		}
		return null;
	}

	/**
	 * Re-checks the target against the newly set wire's net before telling listeners, so a target
	 * on an incompatible net is dropped first.
	 */
	public void notifyEditWireSet(Wire w) {
		validateTarget();
		fireEditWireChanged();
	}

	/**
	 * Only the variable for the current object kind is unset; listeners are then told, and they
	 * receive a null wire.
	 */
	public void clearEditObject() {
		if (mUsingWires) {
			Cp.exec("unset(\"ireWire\")");
		} else {
			Cp.exec("unset(\"ireBundle\")");
		}
		fireEditWireChanged();
	}

	/**
	 * Adds one vertex, converted into the owner frame, creating the wire on the first call.
	 * Preconditions: mRouteOwner and mLayer are set, as both are dereferenced when creating.
	 * Returns false only when creation fails, in which case ireWire is left unset.
	 */
	protected boolean addWirePt(APoint2D worldPt) {
		worldPt = getDeviceRelativePt(worldPt);

		if (getEditWire() == null) {
			// With no net chosen, the owner template's unused net is used, so a route can be drawn
			// before its net is known.
			DeviceTemplate template = mRouteOwner.getLast().getTemplate();
			Net net = mNet == null ? template.getNetUnused() : mNet;
			// Unsetting first means a failed create cannot leave an older wire in ireWire to be
			// mistaken for the new one by the check below.
			Cp.exec("unset(\"ireWire\")");
			Cp.exec("ireWire = WireCommands.createWire(curDb(), \"%s\", \"%s\", \"%s\")",
									template.getKeyStr(), net.getName(), mLayer.getName());
			// Anything other than a Wire in ireWire after the create command counts as failure.
			Object o2 = Cp.exec(false, "ireWire");
			if (!(o2 instanceof Wire)) {
				ALog.logError(new RuntimeException("Unexpected command result"), "Error creating Wire.");
				assert(false);
				Cp.exec("unset(\"ireWire\")");
				return false;
			}
			Wire w = (Wire) o2;
			notifyEditWireSet(w);
			Cp.exec("WireCommands.setWireWidth(ireWire, %dL)", mRouteWidth);
		}
		// The L suffix makes the coordinates long literals inside the command string, matching the
		// long values printed by %d.
		Cp.exec("WireCommands.addWirePoint(ireWire, %dL, %dL)", worldPt.getX(), worldPt.getY());
		mView.repaint();
		return true;
	}

	/**
	 * Hit radius for picking vertices and segments: eight screen pixels expressed in world units,
	 * so the tolerance stays constant on screen at any zoom.
	 */
	public long getMouseSensitivity() {
		return getWorldLen(8);
	}

	// ------------------------------------------------------------------------
	// OldEndMode
	// ------------------------------------------------------------------------

	public void setEndEditMode(DesignView2D.ViewMode mode) {
		mEditEndMode = mode;
	}

	public void setShowOptionsUIOnInstall(boolean b) {
		this.mShowOptionsUIOnInstall = b;
	}

	public void setPrePaint(OverlayPainter painter) {
		mPrePaint = painter;
	}

	public void setPostPaint(OverlayPainter painter) {
		mPostPaint = painter;
	}

	// ------------------------------------------------------------------------
	// Interface: Options manipulation
	// ------------------------------------------------------------------------

	public void setDevice(DevicePath path) {
		// The overlay is updated only when the path reference changes, but the options refresh and
		// layer check always run, so a layer from another substrate is dropped even when the same
		// path is set again.
		if (mRouteOwner != path) {
			mRouteOwner = path;
			mOverlay.setDevicePath(path);
		}
		updateOptionsUI();
		validateSelectedLayer();
	}

	/**
	 * A null layer only clears the option; a non-null layer different from the edit wire's moves
	 * that wire onto it.
	 */
	public void setLayer(Layer layer) {
		mLayer = layer;
		updateOptionsUI();
		if (layer != null && getEditWire() != null
				&& getEditWire().getLayer() != mLayer) {
			Cp.exec("WireCommands.setWireLayer(ireWire, \"%s\")", layer.getName());
			repaintView();
		}
	}

	/**
	 * Setting the same net is a no-op; a new net is also applied to the edit wire and triggers
	 * recomputation of the candidate shapes.
	 */
	public void setNet(Net net) {
		if (mNet == net) {
			return;
		}
		mNet = net;
		updateOptionsUI();
		if (net != null && getEditWire() != null && getEditWire().getNet() != net) {
			Cp.exec("WireCommands.setWireNet(ireWire, \"%s\")", net.getName());
			repaintView();
		}
		// findCandidatesOfCurNet walks the owner's descendants when the net is non-null, so
		// mRouteOwner must be set before a non-null net is.
		mNetShapesOnLayer = findCandidatesOfCurNet();
	}

	// ------------------------------------------------------------------------
	// Convenience handling of grid and naming grid
	// ------------------------------------------------------------------------

	public void setGrid(NamedGrid g) {
		// A null grid disables grid snapping; the overlay receives the same grid for display.
		mGrid = g;
		mOverlay.setGrid(g);
		updateOptionsUI();
	}

	/**
	 * The stored width is updated even for zero (used by reset), but the edit wire's width is
	 * changed only for positive values that differ from its current width.
	 */
	public void setRouteWidth(long w) {
		mRouteWidth = w;
		updateOptionsUI();
		repaintOverlay();
		Wire wire = getEditWire();
		if (w > 0 && wire != null && wire.getWidth() != w) {
			Cp.exec("WireCommands.setWireWidth(ireWire, %dL)", w);
			repaintView();
		}
	}

	/**
	 * Only future snapping and the options display change; existing vertices keep their positions.
	 */
	public void setRouteAngle(int angle) {
		mRoutingAngle = angle;
		updateOptionsUI();
		repaintOverlay();
	}

	/**
	 * Selects the given wire for editing by locating it among the wires that start at its first
	 * point, because the command string picks a wire by owner path, location and ordinal; for
	 * example, if two wires start there and this one is listed second, n is 1.
	 */
	public void startEditing(Wire wire) {
		clearInformUser();
		if (mRouteOwner == null) {
			String msg = "Must set Device before calling startEditing(Wire).";
			ALog.logError(new IllegalStateException(msg), msg);
			assert (false);
			return;
		}
		// The first vertex is stored in the owner's frame and is taken into world coordinates for
		// the location lookups below.
		APoint2D startPt = wire.getPath().getPoint(0);
		startPt = mRouteOwner.transformPt(startPt);
		int n = -1;
		int idx = 0;
		for (Wire w : WireCommands.getWires(mRouteOwner, startPt.getX(),
				startPt.getY())) {
			if (w == wire) {
				n = idx;
				break;
			}
			idx++;
		}
		// A negative n means the wire was not found at its own start point under this owner,
		// typically because it belongs to another device.
		if (n < 0) {
			ALog.logError("Unable to start editing specified Wire. Is it from the current edit Device '%s'?", mRouteOwner.getString());
			return;
		}
		Cp.exec("unset(\"ireWire\")");
		Cp.exec("ireWire = WireCommands.getNthWire(curDb(), \"%s\", %dL, %dL, %d)",
				mRouteOwner.getString(), startPt.getX(), startPt.getY(), n);
		Wire setWire = getEditWire();
		assert (setWire == wire);
		notifyEditWireSet(setWire);
	}

	/**
	 * Any previously edited object is cleared before the bundle is looked up by key; unlike
	 * startEditing, no listener notification follows the assignment.
	 */
	public void startEditingBundle(Bundle bundle) {
		clearInformUser();
		if (mRouteOwner == null) {
			String msg = "Must set Device before calling startEditing(Wire).";
			ALog.logError(new IllegalStateException(msg), msg);
			assert (false);
			return;
		}
		clearEditObject();
		Cp.exec("ireBundle= curDb().getByKeyStr(Bundle.class, \"%s\");", bundle.getKeyStr());
	}

	// ------------------------------------------------------------------------
	/* MouseActions */

	public void simulateMouseClick(APoint2D worldPt) {
		// Builds a synthetic single left-click event at the point's screen location and sends it
		// through mouseClicked, so the active sub-mode handles it exactly like a user click.
		Point pt = getScreenPoint(worldPt);
		MouseEvent me = new MouseEvent(getViewComponent(),
				MouseEvent.MOUSE_CLICKED, new Date().getTime(), 0, pt.x, pt.y,
				1, false, MouseEvent.BUTTON1);
		mouseClicked(new DesignView2D.MouseAction(me));
	}

	/**
	 * validateTarget may reset mTarget to null by calling back into this method, so the comparison
	 * with the old target happens after validation and mTargetPt is recomputed only when the
	 * target really changed.
	 */
	public void setTarget(HierPortShape target) {
		HierPortShape oldTarget = mTarget;
		mTarget = target;
		validateTarget();
		if (!AUtil.equals(oldTarget, mTarget)) {
			if (mTarget == null) {
				mTargetPt = null;
			} else {
				mTargetPt = mTarget.getCenter();
			}
			repaintOverlay();
		}
	}

	/**
	 * Drops the target when it cannot be reached from the edit wire; nothing is checked while
	 * there is no edit wire.
	 */
	protected void validateTarget() {
		if (mTarget == null) {
			return;
		}
		Wire w = getEditWire();
		if (w == null) {
			return;
		}

		// Target device must be in route owner
		DevicePath targetDPath = mTarget.getDevicePath();
		// The target's device must be the owner itself or one of its children; otherwise it is
		// cleared.
		if (mRouteOwner != null && !mRouteOwner.equals(targetDPath)
				&& !mTarget.getDevicePath().isChildOf(mRouteOwner)) {
			setTarget(null);
			return;
		}

		// Target must be mappable to the start net
		Net wireNet = w.getNet();
		Net tgtNet = mTarget.getNet();
		boolean netOk = false;

		// Null or unused nets on either side are accepted, so a route on an unused net can be
		// aimed at any port and vice versa.
		if (wireNet == null || wireNet.isUnused()) {
			netOk = true;
		}
		if (tgtNet == null || tgtNet.isUnused()) {
			netOk = true;
		}
		if (!netOk && AUtil.equals(wireNet, tgtNet)) {
			netOk = true;
		}
		// Different nets are still accepted when NetMap reports them connected through the
		// hierarchy between the owner and the target's device.
		if (!netOk
				&& NetMap.isConnected(wireNet, mRouteOwner, mTarget.getNet(),
						mTarget.getDevicePath())) {
			netOk = true;
		}
		if (!netOk) {
			setTarget(null);
			return;
		}
	}

	protected void updateOptionsUI() {
		if (mOptionsUI != null) {
			mOptionsUI.updateData();
		}
	}

	/**
	 * No substrate is reported for a missing or empty owner path.
	 */
	protected Substrate getSubstrate() {
		if (mRouteOwner == null || mRouteOwner.isEmpty()) {
			return null;
		}
		return mRouteOwner.getSubstrate();
	}

	/**
	 * Returns true only when the layer belongs to the owner's substrate; a layer from a different
	 * substrate is cleared, while with no owner the layer is kept and false is returned.
	 */
	protected boolean validateSelectedLayer() {
		if (mLayer == null) {
			return false;
		}
		Substrate s = getSubstrate();
		if (s == null) {
			return false;
		}
		if (mLayer.getSubstrate() == s) {
			return true;
		}
		setLayer(null);
		return false;
	}

	// ------------------------------------------------------------------------
	// Interface: Interaction callbacks
	// ------------------------------------------------------------------------

	protected void setEditMode(Mode mode) {
		// The current sub-mode can veto the switch by returning false from uninstall, in which
		// case it stays active; a new mode that refuses install leaves mMode null, and passing
		// null just uninstalls.
		if (mMode != null && !mMode.uninstall()) {
			return;
		}
		mMode = null;
		if (mode != null && mode.install()) {
			mMode = mode;
		}
		updateOptionsUI();
		repaintOverlay();
	}

	// ------------------------------------------------------------------------
	// Grid methods
	// ------------------------------------------------------------------------

	public NamedGrid getGrid() {
		return mGrid;
	}

	public AGrid getAGrid() {
		return mGrid == null ? null : mGrid.getGrid();
	}

	/**
	 * Hit tolerance is one screen pixel in world units. Without useCp this is a side-effect-free
	 * lookup used for hover highlighting; with useCp the result is stored in ireWire, the owner is
	 * switched to the wire's path and listeners are notified, even when nothing was found.
	 */
	protected HierInst<Wire> findWire(APoint2D loc, boolean useCp) {
		long delta = getWorldLen(1);
		if (!useCp) {
			return WireCommands.findWireAtLoc(mView, loc.getX(), loc.getY(),
					delta, mRouteOwner == null ? null : "" + mRouteOwner);
		}
		String strDPath = mRouteOwner == null ? "null" : String.format(
				"\"%s\"", mRouteOwner);
		// Unsetting first guarantees that a miss leaves ireWire empty rather than holding the
		// previous wire.
		Cp.exec("unset(\"ireWire\")");
		@SuppressWarnings("unchecked")
		HierInst<Wire> hw = (HierInst<Wire>) Cp
				.exec("ireWire = WireCommands.findWireAtLoc(OrbitIO.getCurView(), %dL, %dL, %dL, %s)",
						loc.getX(), loc.getY(), delta, strDPath);
		if (hw != null) {
			// The lookup yields a hierarchical instance; replacing it with the contained Wire
			// keeps ireWire holding a Wire, as getEditWire casts it.
			Cp.exec("ireWire = ireWire.getDbObject()");
			setDevice(hw.getPath());
		}
		notifyEditWireSet(getEditWire());
		return hw;
	}

	/**
	 * Bundle counterpart of findWire; the edit object is cleared before the lookup so a miss
	 * leaves no bundle selected, and no listeners are told of the new bundle.
	 */
	protected HierInst<Bundle> findBundle(APoint2D loc, boolean useCp) {
		long delta = getWorldLen(1);
		if (!useCp) {
			return BundleCommands.findBundleAtLoc(mView, loc.getX(), loc.getY(), delta, mRouteOwner == null ? null : "" + mRouteOwner);
		}
		String strDPath = mRouteOwner == null ? "null" : String.format(
				"\"%s\"", mRouteOwner);
		clearEditObject();
		@SuppressWarnings("unchecked")
		HierInst<Bundle> hb = (HierInst<Bundle>) Cp
				.exec("ireBundle = BundleCommands.findBundleAtLoc(OrbitIO.getCurView(), %dL, %dL, %dL, %s)",
						loc.getX(), loc.getY(), delta, strDPath);
		if (hb != null) {
			Cp.exec("ireBundle = ireBundle.getDbObject()");
			setDevice(hb.getPath());
		}
		return hb;
	}

	protected APath getPath(HierInst<DbObject> ho) {
		APath path = null;
		if (mUsingWires) {
			path = ((Wire) ho.getDbObject()).getPath();
		} else {
			path = ((Bundle) ho.getDbObject()).getPath();
		}
		return path;
	}

	protected APath getPath(DbObject o) {
		APath path = null;
		if (mUsingWires) {
			path = ((Wire) o).getPath();
		} else {
			path = ((Bundle) o).getPath();
		}
		return path;
	}

	/**
	 * Converts the location into the object's device frame and scans every vertex and every
	 * segment ending at it, tracking the closest hit within maxDist. Returns {i} for a vertex, {i,
	 * i+1} for a segment, or null. For points (0,0),(100,0) and location (50,3) with maxDist 8
	 * both vertices are 50 away, the segment is 3 away, so {0,1} results.
	 */
	protected int[] findVertexOrSegment(HierInst<DbObject> ho, APoint2D loc,
			long maxDist) {
		if (ho == null) {
			return null;
		}

		int bestVertex = -1;
		int bestSegStart = -1;

		long bestDist = Long.MAX_VALUE;
		APoint2D devRelLoc = loc.transform(ATransformUtil.inverse(ho.getPath()
				.getTransform()));

		List<APoint2D> pts = getPath(ho).getPointList();

		for (int idx = 0; idx < pts.size(); idx++) {
			APoint2D pt = pts.get(idx);
			long dist = pt.distance(devRelLoc);
			// Using <= makes later vertices win ties; bestDist is shared with segments, so a
			// vertex found after a closer segment is not recorded.
			if (dist <= maxDist && dist <= bestDist) {
				bestVertex = idx;
				bestDist = dist;
			}
			// Segment ending at this vertex
			if (idx > 0) {
				APoint2D pt0 = pts.get(idx - 1);
				ALine l = new ALine(pt0, pt);
				dist = l.distance(devRelLoc);
				if (dist <= maxDist && dist <= bestDist) {
					bestSegStart = idx - 1;
					bestDist = dist;
				}
			}
		}
		// A vertex is returned whenever one was recorded, even if a segment examined later was
		// closer.
		if (bestVertex >= 0) {
			return new int[] { bestVertex };
		}
		if (bestSegStart >= 0) {
			// Selected segment
			return new int[] { bestSegStart, bestSegStart + 1 };
		}

		return null;
	} // findVertexOrSegment

	// ------------------------------------------------------------------------
	// Inividual setting methods
	// ------------------------------------------------------------------------

	protected boolean selectDevice(APoint2D byLoc) {
		// With a location the view is asked for the device there; without one a device chooser
		// opens with a "Limit to substrates" check box. Returns false on cancel, leaving the owner
		// unchanged.
		DevicePath path = null;
		if (byLoc != null) {
			path = mView.getDeviceAt(byLoc, "Select Device", true);
		} else {
			DeviceChooser.InitHook ih = new DeviceChooser.InitHook() {
				@Override
				public void initDeviceChooser(DeviceChooser.DCPanel dc) {
					JPanel cpanel = dc.getCustomTopPanel();
					cpanel.setVisible(true);
					GridBagManager l = GridBagManager.layout(cpanel);
					final JCheckBox cbOnlySubstrates = l
							.add(new JCheckBox("Limit to substrates"));
					cbOnlySubstrates.setSelected(true);

					l.add(cbOnlySubstrates, GridBagManager.FILLX_REMAINX
							.noInsets());

					// Refresh the device list whenever the filter changes
					cbOnlySubstrates.addActionListener(e -> {
						dc.updateAllDevices();
					});

					// When the box is unchecked every device passes; when checked only substrate
					// devices are listed.
					dc.setDeviceFilter(d -> {
						return !cbOnlySubstrates.isSelected() || d.getIsSubstrate();
					});
				}
			};
			path = DeviceChooser.getDevicePath(mView, mView.getDb(), ih);
		}
		if (path == null) {
			return false;
		}
		setDevice(path);
		return true;
	}

	/**
	 * With no substrate the automatic variant gives up, while the interactive one first asks for a
	 * device. Automatic selection takes the first Route layer, otherwise the first Mixed, Power or
	 * Signal layer; if neither exists it falls through to the layer chooser even in automatic
	 * mode.
	 */
	protected boolean selectLayer(boolean auto) {
		Substrate s = getSubstrate();
		if (s == null) {
			if (auto) {
				return false;
			}
			if (!selectDevice(null)) {
				return false;
			}
		}
		s = getSubstrate();
		if (s == null) {
			return false;
		}
		/* try to automatically find a suitable layer */
		if (auto) {
			// Two passes give Route layers priority over other signal-capable layers regardless of
			// their order in the substrate.
			for (Layer l : s.getLayers()) {
				if (l.getType() == Layer.LayerType.Route) {
					setLayer(l);
					return true;
				}
			}
			for (Layer l : s.getLayers()) {
				switch (l.getType()) {
					case Mixed:
					case Power:
					case Signal:
						setLayer(l);
						return true;
					default:
				}
			}
		}
		// Cancelling the chooser returns false and keeps the current layer.
		Layer l = LayerChooser.getLayer(mView, s);
		if (l != null) {
			setLayer(l);
			return true;
		}
		return false;
	}

	/**
	 * The automatic variant picks the substrate's grid named "Manufacturing Grid" or, failing
	 * that, no grid, and always succeeds. The interactive variant asks for a device first when
	 * needed and then offers a grid chooser.
	 */
	protected boolean selectGrid(boolean auto) {
		if (auto) {
			Substrate s = getSubstrate();
			if (s != null) {
				NamedGrid mg = NamedGrid.get(s, "Manufacturing Grid");
				if (mg != null) {
					setGrid(mg);
					return true;
				}
			}
			setGrid(null);
			return true;
		}
		NamedGrid curGrid = mGrid;
		if (getSubstrate() == null) {
			if (!selectDevice(null)) {
				return false;
			}
		}
		ArrayList<NamedGrid> extraGrids = new ArrayList<NamedGrid>();
		extraGrids.add(NamedGrid.NONE);
		// A current grid that is not stored in the database would not appear in the chooser's
		// list, so it is added explicitly alongside the NONE entry.
		if (curGrid != null && !curGrid.isStored()) {
			extraGrids.add(curGrid);
		}
		NamedGrid grid = GridChooser.getGrid(mView, getSubstrate(),
				mView.getUnit(), curGrid, extraGrids);
		// NONE is only a list sentinel; choosing it clears the grid.
		if (grid == NamedGrid.NONE) {
			grid = null;
		}
		setGrid(grid);
		return true;
	}

	/**
	 * The automatic variant writes a one-micron default straight into the field, without
	 * refreshing the options window or the edit wire. The interactive variant opens a
	 * document-modal dialog and returns true whether the user confirms or cancels.
	 */
	protected boolean selectRouteWidth(boolean auto) {
		if (auto) {
			mRouteWidth = Design.micronToInternal(mView.getDb(), 1.0);
			return true;
		}
		Unit u = mView.getUnit();
		// A negative stored width is shown as 0 in the text field.
		String strCurWidth = u.toUserStr(mRouteWidth >= 0 ? mRouteWidth : 0);
		Window owner = UIUtil.getAncestorOfType(mView, Window.class);
		final AFloatWindow d = new AFloatWindow(owner, "Set Routing Width",
				Dialog.ModalityType.DOCUMENT_MODAL);
		GridBagManager l = new GridBagManager(d.getContentPane());

		// Text to allow user to input routing width
		l.add("Width:");
		final JTextField txtWidth = l.add(new JTextField(10),
				GridBagManager.LEFT_REMAINX);
		txtWidth.setText(strCurWidth);

		// Add the two buttons
		l.newline();
		l.addFillX();
		JButton btnOK = l.add(new JButton("OK"), GridBagManager.RIGHT);
		btnOK.addActionListener(e -> {
			double userWidth = 0;
			try {
				userWidth = AFieldValidator.getValidatedDouble(txtWidth);
			} catch (AFieldValidator.AFieldValidationException ve) {
				return;
			}
			// Without a unit the typed value is truncated to internal units; invalid input keeps
			// the dialog open because the listener returns before closing it.
			long width = u == null ? (long) userWidth : u.fromUser(userWidth);
			setRouteWidth(width);
			UIUtil.closeWindow(d);
		});
		JButton btnCancel = l.add(new JButton("Cancel"), GridBagManager.RIGHT);

		UIUtil.enableEscCloseDefaultMinSize(d, btnCancel, btnOK);
		d.pack();
		UIUtil.center(d);
		txtWidth.requestFocus();
		d.setVisible(true);
		return true;
	}

	/**
	 * The automatic variant sets 0 (any angle) directly; the dialog preselects the current angle
	 * and rejects an empty selection with an error message.
	 */
	protected boolean selectRouteAngle(boolean auto) {
		if (auto) {
			mRoutingAngle = 0;
			return true;
		}
		Window owner = UIUtil.getAncestorOfType(mView, Window.class);
		final AFloatWindow d = new AFloatWindow(owner, "Set Routing Angle",
				Dialog.ModalityType.DOCUMENT_MODAL);
		GridBagManager l = new GridBagManager(d.getContentPane());

		// Drop down angle
		l.add("Angle:");
		@SuppressWarnings("unchecked")
		final JComboBox<RoutingAngle> cboAngle = l.add(new JComboBox<RoutingAngle>(
				RoutingAngle.values()), GridBagManager.LEFT_REMAINX);
		cboAngle.setSelectedItem(RoutingAngle.valueOf(mRoutingAngle));

		// OK/Cancel buttons
		l.newline();
		l.addFillX();
		JButton btnOK = l.add(new JButton("OK"), GridBagManager.RIGHT);
		btnOK.addActionListener(e -> {
			RoutingAngle ra = (RoutingAngle) cboAngle.getSelectedItem();
			if (ra == null) {
				JOptionPane.showMessageDialog(d, "Invalid routing angle",
						"Invalid Data", JOptionPane.ERROR_MESSAGE);
				return;
			}
			setRouteAngle(ra.angle);
			UIUtil.closeWindow(d);
		});
		JButton btnCancel = l.add(new JButton("Cancel"), GridBagManager.RIGHT);
		UIUtil.enableEscCloseDefaultMinSize(d, btnCancel, btnOK);
		d.pack();
		UIUtil.center(d);
		cboAngle.requestFocus();
		d.setVisible(true);
		return true;
	}

	// ------------------------------------------------------------------------
	// Cursor drawing method
	// ------------------------------------------------------------------------

	protected void setCursorLoc(APoint2D worldLoc) {
		// Unchanged locations are skipped so the XOR cross is not redrawn needlessly.
		if (APoint2D.isEqualPoint(mCursorPt, worldLoc)) {
			return;
		}
		mCursorPt = worldLoc;
		// Passing null makes drawRoutingCursor use the component's own graphics, erasing the cross
		// at its old spot and drawing it at the new one without a full repaint.
		mOverlay.drawRoutingCursor(null);
	}

	public APoint2D getCursorLoc() {
		return mCursorPt;
	}

	// ------------------------------------------------------------------------
	// Interface: DesignView2D.ViewMode (last since some are overridden)
	// ------------------------------------------------------------------------

	@Override
	public void mouseClicked(DesignView2D.MouseAction e) {
		// Each mouse callback calls the base mode first and then forwards to the active sub-mode,
		// if any; the other callbacks below follow the same pattern.
		super.mouseClicked(e);
		if (mMode != null) {
			mMode.mouseClick(e);
		}
	}

	@Override
	public void mouseDragged(DesignView2D.MouseAction e) {
		super.mouseDragged(e);
		if (mMode != null) {
			mMode.mouseDrag(e);
		}
	}

	@Override
	public void mouseEntered(DesignView2D.MouseAction e) {
		super.mouseEntered(e);
		if (mMode != null) {
			mMode.mouseEnter(e);
		}
	}

	@Override
	public void mouseExited(DesignView2D.MouseAction e) {
		super.mouseExited(e);
		if (mMode != null) {
			mMode.mouseExit(e);
		}
	}

	@Override
	public void mouseMoved(DesignView2D.MouseAction e) {
		super.mouseMoved(e);
		if (mMode != null) {
			mMode.mouseMove(e);
		}
	}

	@Override
	public void mousePressed(DesignView2D.MouseAction e) {
		super.mousePressed(e);
		if (mMode != null) {
			mMode.mousePress(e);
		}
	}

	@Override
	public void mouseReleased(DesignView2D.MouseAction e) {
		super.mouseReleased(e);
		if (mMode != null) {
			mMode.mouseRelease(e);
		}
	}

	// ------------------------------------------------------------------------
	// Interface: Actions
	// ------------------------------------------------------------------------

	protected boolean autoExitEditing() {
		// Returns to the remembered view mode, if any, and reports whether it did; callers fall
		// back to a new EditWireMode when it returns false.
		if (mEditEndMode == null) {
			return false;
		}
		Bundle b = getEditBundle();
		if (b != null) {
			// The edited bundle's template has its 2D indices invalidated before the mode is left.
			b.getTemplate().invalidateAll2DIndices();
		}
		DesignView2D.ViewMode m = mEditEndMode;
		// The field is cleared before setMode, so a nested call made while this mode is being
		// uninstalled finds nothing to restore.
		mEditEndMode = null;
		mView.setMode(m);
		return true;
	}

	protected void concatMenuItems(JPopupMenu menu, Collection<Component> items) {
		for (Component i : items) {
			menu.add(i);
		}
	}

	protected void removeMenuItems(JPopupMenu menu, Collection<Component> items) {
		for (Component i : items) {
			menu.remove(i);
		}
	}

	/**
	 * Builds a separator, a check item toggling the options window, another separator and then the
	 * sub-mode's actions; mMode must be non-null when the menu is built.
	 */
	public LinkedList<Component> getContextMenu(Point loc) {
		LinkedList<Component> items = new LinkedList<Component>();
		items.add(new JSeparator());
		JCheckBoxMenuItem cbShowOptions = new JCheckBoxMenuItem(
				new AbstractAction() {
					{
						putValue(Action.NAME, "Show Route Editing Options");
						// The check state reflects whether the window is open at the time the menu
						// is built.
						putValue(Action.SELECTED_KEY, mOptionsUI != null);
					}

					@Override
					public void actionPerformed(ActionEvent e) {
						// Creating the window shows it because its constructor calls setVisible;
						// closing it fires the listener that resets mOptionsUI.
						if (mOptionsUI == null) {
							mOptionsUI = new OptionsUI();
						} else {
							UIUtil.closeWindow(mOptionsUI);
						}
					}
				});
		items.add(cbShowOptions);
		items.add(new JSeparator());
		for (Action a : mMode.getActions(loc)) {
			items.add(new JMenuItem(a));
		}
		return items;
	}

	@Override
	protected void loadContextMenu(AbstractViewMode.ContextMenu menu, Point loc) {
		// Mode-specific items come first; the shared shortcut actions are then loaded with a
		// constraint that includes Bundle.
		LinkedList<Component> modeItems = getContextMenu(loc);
		concatMenuItems(menu, modeItems);
		menu.setDelayUpdatedEnabled(false);
		OrbitGuiShortcutActionRegistry.ViewConstraint vc = OrbitGuiShortcutActionRegistry.ViewConstraint.createEmpty();
		vc.add(Bundle.class);
		menu.loadMenu(loc, vc);
	}

	@Override
	protected boolean showContextMenu(JPopupMenu menu, Point loc) {
		// Lets the sub-mode react before the popup appears; EditWireMode uses this to end any drag
		// and remember the menu.
		mMode.prepareContexMenu(menu, loc);
		return super.showContextMenu(menu, loc);
	}

	// ------------------------------------------------------------------------
	// Mode Base Class
	// ------------------------------------------------------------------------

	protected abstract class Mode {

		/**
		 * Base for the sub-modes: install or uninstall returning false vetoes the switch in
		 * setEditMode, and the mouse, paint and menu hooks default to doing nothing.
		 */
		public boolean install() {
			return true;
		}

		public boolean uninstall() {
			return true;
		}

		public void mouseClick(DesignView2D.MouseAction e) {
		}

		public void mouseDrag(DesignView2D.MouseAction e) {
		}

		public void mouseEnter(DesignView2D.MouseAction e) {
		}

		public void mouseExit(DesignView2D.MouseAction e) {
		}

		public void mouseMove(DesignView2D.MouseAction e) {
		}

		public void mousePress(DesignView2D.MouseAction e) {
		}

		public void mouseRelease(DesignView2D.MouseAction e) {
		}

		public void paintOverlay(Graphics2D g) {
		}

		/**
		 * No actions by default, so only the shared menu items appear.
		 */
		public IterableIterator<Action> getActions(Point loc) {
			return AEmptyItr.create();
		}

		public void prepareContexMenu(JPopupMenu menu, Point loc) {
		}
	}

	// ------------------------------------------------------------------------
	// New Wire
	// ------------------------------------------------------------------------

	protected class NewWireMode extends NewSegmentMode {

		protected NewWireMode() {
		}

		/**
		 * Shows a prompt; the wire itself is created lazily by the first click through addWirePt.
		 */
		@Override
		public boolean install() {
			informUser("Click location to start new route");
			return super.install();
		}

		/**
		 * A wire with fewer than two points is deleted on leaving, so an abandoned first click
		 * does not leave a one-point wire behind; the base class then clears ireWire unless an
		 * action handed it on.
		 */
		@Override
		public boolean uninstall() {
			Wire w = getEditWire();
			if (w != null) {
				if (w.getPath().getPointCount() < 2) {
					Cp.exec("WireCommands.deleteWire(ireWire)");
				}
				repaintView();
			}
			return super.uninstall();
		}

		/**
		 * The label is decided when the menu is built: with fewer than two points the action reads
		 * "Cancel New Route", otherwise "End Route".
		 */
		@Override
		protected Action getActionEndRoute() {
			return new AbstractAction() {
				{
					Wire w = getEditWire();
					int points = w == null ? 0 : w.getPath().getPointCount();
					putValue(Action.NAME, points < 2 ? "Cancel New Route"
							: "End Route");
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					// Handing the wire on: the base uninstall will then keep ireWire and the
					// cursor for the next mode.
					mUninstallClearsEditState = false;
					if (!autoExitEditing()) {
						setEditMode(new EditWireMode());
					}
				}
			};
		}
	} // end of NewWireMode

	// ------------------------------------------------------------------------
	// Extend Wire
	// ------------------------------------------------------------------------

	protected class ExtendWireMode extends NewSegmentMode {

		/**
		 * Vertex the route grows from; 0 means new points are inserted before the first vertex,
		 * any other value means they are appended after the last.
		 */
		int mFromVertex = -1;

		public ExtendWireMode(int fromVertex) {
			mFromVertex = fromVertex;
		}

		/**
		 * The anchor is the chosen end vertex transformed into world coordinates, so the rubber
		 * band starts there; without an edit wire install fails and setEditMode leaves no sub-mode
		 * active.
		 */
		@Override
		public boolean install() {
			if (!super.install()) {
				return false;
			}
			HierInst<Wire> hw = getEditHierWire();
			if (hw == null) {
				ALog.logError("Attempt to enter extend wire mode from invalid state.");
				return false;
			}
			APath path = hw.second.getPath();
			APoint2D anchor = path == null ? null : path.getPoint(mFromVertex);
			AffineTransform xform = hw.getPath() == null ? null : hw.getPath()
					.getTransform();
			// Either the path or the transform being unavailable leaves the anchor null, so
			// snapping then runs unanchored.
			mAnchorPt = anchor != null && xform != null ? anchor
					.transform(xform) : null;
			informUser("Click to add new segments");
			return true;
		}

		/**
		 * Inserts a vertex at the snapped cursor, either at the start or at the end of the wire,
		 * then moves the anchor there.
		 */
		@Override
		public void mouseClick(DesignView2D.MouseAction e) {
			if (e.isPopupTrigger()) {
				return;
			}
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			mouseMove(e); // Update
			APoint2D pt = getDeviceRelativePt(mCursorPt);
			// Index 0 prepends; otherwise the current point count is used, so for a wire with
			// three points the new vertex lands at index 3, after the last one.
			int idx = mFromVertex == 0 ? 0 : getEditWire().getPath()
					.getPointCount();

			Cp.exec("WireCommands.insertWireVertex(ireWire, %d, %dL, %dL)",
								idx, pt.getX(), pt.getY());

			// Copied so later in-place changes to the cursor point object cannot move the anchor.
			mAnchorPt = mCursorPt.copy();
			repaintView();
		}

		@Override
		protected Action getActionEndRoute() {
			return new AbstractAction("Complete Route") {
				@Override
				public void actionPerformed(ActionEvent e) {
					mUninstallClearsEditState = false;
					if (!autoExitEditing()) {
						setEditMode(new EditWireMode());
					}
				}
			};
		}
	}

	// ------------------------------------------------------------------------
	// New Segment mode - Base
	// ------------------------------------------------------------------------

	protected abstract class NewSegmentMode extends Mode {

		/**
		 * When true, leaving the mode clears the edit object and the cursor; end-route actions set
		 * it false to keep the wire selected for the next mode.
		 */
		protected boolean mUninstallClearsEditState = true;
		/**
		 * World location of the last placed vertex; null before the first click, so the first
		 * point is snapped without an anchor.
		 */
		protected APoint2D mAnchorPt = null;
		/**
		 * Port shape under the cursor, refreshed by mouseMove and cleared once a click has
		 * consumed it.
		 */
		protected HierPortShape mCandidateShape = null;

		protected NewSegmentMode() {
		}

		@Override
		public boolean uninstall() {
			informUser(null);
			mAnchorPt = null;
			if (mUninstallClearsEditState) {
				clearEditObject();
				setCursorLoc(null);
			}
			return super.uninstall();
		}

		/**
		 * Snaps the raw pointer and, when the snapped point changes, looks for a port shape under
		 * the raw (unsnapped) point; the cursor jumps to that shape's centre when one is found.
		 */
		@Override
		public void mouseMove(DesignView2D.MouseAction e) {
			APoint2D worldPt = getWorldPoint(e);
			ARect devBounds = mRouteOwner == null ? null : mRouteOwner.getBB();

			// Get baseline grid point
			AGrid grid = mGrid == null ? null : mGrid.getGrid();
			// Holding Shift disables both target snapping and the optional snap distance.
			APoint2D tgt = e.isShiftDown() ? null : mTargetPt;
			long snapDist = e.isShiftDown() ? 0 : getWorldLen(mOptionalSnappingDist);
			APoint2D newPt = snap(worldPt, mAnchorPt, grid, devBounds,
					mRoutingAngle, tgt, snapDist);

			// Save and repaint if changed
			if (newPt != null && !newPt.equals(mCursorPt)) {
				// The candidate is refreshed only when the snapped location changes, so small
				// movements that snap to the same point keep the previous candidate.
				mCandidateShape = findCandidate(worldPt);
				if (mCandidateShape != null) {
					setCursorLoc(mCandidateShape.getCenter());
				} else {
					setCursorLoc(newPt);
				}
				repaintOverlay();
			}
		}

		/**
		 * Completes missing options (owner, layer, net), chooses a target, applies rule-set
		 * defaults, fills width and grid defaults, adds the cursor point and, for a new wire on a
		 * port of the owner device, attaches it; any failed step aborts the click without adding a
		 * point.
		 */
		@Override
		public void mouseClick(DesignView2D.MouseAction e) {

			if (e.isPopupTrigger()) {
				return;
			}

			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}

			mouseMove(e); // Update mCandidateShape

			// Set select device, net, and width if not set
			if (mRouteOwner == null) {
				// The candidate's device path and each ancestor up to and including the first
				// substrate become owner choices; a single choice is taken without showing a
				// dialog.
				if (mCandidateShape != null) {

					// Build order list of device containing this shape
					LinkedList<DevicePath> devices = new LinkedList<DevicePath>();
					DevicePath tp = mCandidateShape.getDevicePath();
					// The walk stops at a substrate or at the empty root path, so at least the
					// candidate's own path is offered.
					while (!tp.isEmpty()) {
						devices.add(tp);
						if (tp.getDevice().getIsSubstrate()) {
							break;
						}
						tp = tp.getParent();
					}

					// Let user select the device owning the route
					DevicePath selPath = devices.size() == 1 ? devices.get(0)
							: SelectFromListDlg.show(mView,
									"Select Route Owner", devices,
									(SelectFromListDlg<DevicePath> dlg) -> {
										dlg.getList().setCellRenderer(
												new DeviceListCellRenderer());
									});
					// Cancelling the owner dialog aborts the click.
					if (selPath == null) {
						return;
					}

					// If the path differs from the click point, the current
					// key object
					// must be mapped through the device common to the two paths
					if (!selPath.equals(mCandidateShape.getDevicePath())) {

						// Device must contain both, map through the common
						if (!selPath.contains(mCandidateShape.getDevicePath())) {
							ALog.logError("Invalid route owner, it does not contain the selected start shape.");
							assert (false);
							return;
						}
						// The owner is set before the net is mapped and set, because setNet
						// recomputes candidates from the owner.
						setDevice(selPath);
						Net routeNet = null;
						// An unused start net maps to the owner template's unused net; otherwise
						// the net is looked up at the owner template and, if the result still
						// belongs to another template, mapped through the relative path between
						// the two devices.
						if (mCandidateShape.getNet().isUnused()) {
							routeNet = selPath.getDeviceTemplate()
									.getNetUnused();
						} else {
							routeNet = NetMap.getNetAt(mCandidateShape.getNet(),
											mCandidateShape.getDevicePath(),
											selPath.getDeviceTemplate());
						if (!routeNet.getDeviceTemplate().equals(selPath.getDeviceTemplate())) {
								DevicePath relPath = selPath
										.getRelativePath(mCandidateShape
												.getDevicePath());
								routeNet = NetMap.mapThroughPath(relPath,
										routeNet, routeNet.getName());
						}
							setNet(routeNet);
						}
					}

					// Set the device to use
					setDevice(selPath);
				} else if (!selectDevice(mCursorPt)) {
					return;
				}
			}
			// The layer comes from the clicked shape when there is one, otherwise from automatic
			// layer selection; failure aborts the click.
			if (mLayer == null) {
				if (mCandidateShape != null) {
					setLayer(mCandidateShape.getLayer());
				} else if (!selectLayer(true)) {
					return;
				}
			}
			// The net is taken from the clicked shape only when none is set and the shape's net is
			// in use; for a shape in a sub-device it is mapped to the owner template, and an
			// unmapped net aborts with an error.
			if (mNet == null && mCandidateShape != null) {
				Net n = mCandidateShape.getNet();
				if (n != null && !n.isUnused()) {
					if (mCandidateShape.getDevicePath().equals(mRouteOwner)) {
						setNet(n);
					} else {
						Net n2 = NetMap.getNetAt(n,
								mCandidateShape.getDevicePath(),
								mRouteOwner.getDeviceTemplate());
						if (n2 == null) {
							ALog.logError("The starting net '%s' is not mapped to the device where the route is to be created ('%s'), unable to start the route.",
									n.getName(),
									mRouteOwner.getDevice().getName());
							return;
						}
						setNet(n2);
					}
				}
			}
			// Recorded before any point is added, since addWirePt creates the wire; rule sets and
			// port A attachment apply only to new wires.
			boolean newWire = getEditWire() == null;

			// If no target, get connected one that is closest
			if (mTarget == null && mCandidateShape != null && mNet != null
					&& !mNet.isUnused() && mLayer != null) {

				// Get the net and paths of shapes in the net mapping through
				// the device
				HierPortShape closest = null;
				// Keeps the first shape found at the smallest distance, because the comparison
				// below is strict.
				long closestDist = Long.MAX_VALUE;
				AGeom startGeom = mCandidateShape.getTransformedGeom();
				for (HierInst<PortTemplate> portT : NetMap.getConnectedHierPorts(
						mRouteOwner, mNet)) {

					// Ports outside the owner's hierarchy cannot be reached by this route and are
					// skipped.
					if (!mRouteOwner.contains(portT.getPath())) {
						continue;
					}
					// The start pin itself is skipped so the route is never aimed back at its own
					// starting port.
					if (mCandidateShape.getDevicePath(
					).equals(
					portT.getPath()) && mCandidateShape.getPinTemplate(
					).equals(
					portT.getDbObject(
					).getPinTemplate())) {
						continue;
					}

					// Get best shape to route to
					for (LayerShape ls : portT.getDbObject()
							.getLayerShapesOnLayer(mLayer)) {
						// Each shape is brought into world coordinates through its port transform
						// along its path, matching the transformed start geometry it is measured
						// against.
						AGeom g = ls.getGeom().transform(
								portT.getDbObject().getTransform(
										portT.getPath()));
						long dist = g.distance(startGeom, false);
						// The first shape examined is always taken, even if its distance is
						// Long.MAX_VALUE.
						if (closest == null || dist < closestDist) {
							closest = new HierPortShape(portT.getPath(), portT
									.getDbObject(), ls);
							closestDist = dist;
						}
					}
				}
				if (closest != null) {

					// Set the target for the route
					setTarget(closest);
				}
			}

			// Apply some default route options
			RuleSet rs = null;

			// Check if there's a RuleSet tied to this start point
			if (newWire && mCandidateShape != null) {
				// Rule sets are searched on the start pin first, then on the target pin, then on
				// each connected port in turn, stopping at the first one found.
				rs = RuleSetMgr.getMyRuleSet(mCandidateShape.getPinInstance());

				// If not, check the end point
				if (rs == null && mTarget != null) {
					rs = RuleSetMgr.getMyRuleSet(mTarget.getPinInstance());
				}

				// Lastly, find the first set we can
				if (rs == null) {
					for (HierInst<PortTemplate> portT : NetMap
							.getConnectedHierPorts(mRouteOwner, mNet)) {
						PinInstance pin = PinInstance.getPinInstance(
								portT.getPath().getDevice(),
								portT.getDbObject().getPinTemplate());
						rs = RuleSetMgr.getMyRuleSet(pin);
						if (rs != null) {
							break;
						}
					}
				}

				// Apply option rules set
				if (rs != null) {
					Design design = Design.getDesign(mView.getDb());
					Unit unit = design == null ? null : design.getUnit();
					// The WIRE_WIDTH constraint for the layer is evaluated to a string in user
					// units and converted; an unparsable value yields null and leaves the width
					// unchanged.
					AExpression expr = (AExpression) RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_WIDTH, mLayer);
					if (expr != null && unit != null) {
						Long width = unit.fromUserString((String) expr.evaluate());
						if (width != null) {
							setRouteWidth(width);
						}
					}
					// ROUTE_ANGLE constraint values map onto 0, 45 or 90 degrees; any other value
					// leaves the current angle.
					Constraint.RouteAngle angle = (Constraint.RouteAngle) RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_ANGLE, mLayer);
					if (angle == Constraint.RouteAngle.Any) {
						setRouteAngle(0);
					} else if (angle == Constraint.RouteAngle.FortyFive) {
						setRouteAngle(45);
					} else if (angle == Constraint.RouteAngle.Ninety) {
						setRouteAngle(90);
					}
				}
			}
			// Without a width from options or rules, the one-micron default is applied.
			if (mRouteWidth <= 0) {
				if (!selectRouteWidth(true)) {
					return;
				}
			}
			// Without a grid, the substrate's manufacturing grid is chosen automatically, or no
			// grid.
			if (mGrid == null) {
				if (!selectGrid(true)) {
					return;
				}
			}
			if (mRouteWidth <= 0) {
				if (!selectRouteWidth(true)) {
					return;
				}
			}

			// Add the current cursor point to the wire
			boolean ptAdded = addWirePt(mCursorPt);

			// If we're drawing, and starting on a valid port, make sure
			// the new wire is connected to it.
			if (ptAdded) {
				// Runs only after the point was actually added, so a failed wire creation never
				// attaches ports.
				if (mCandidateShape != null) {
					// Port A is set only when the start shape belongs to the owner device itself,
					// by looking up the wire net's port with the same pin name.
					if (newWire && mCandidateShape.getDevice() == mRouteOwner.getDevice()) {
						Cp.exec("ireWire.setPortA(ireWire.getNet().getPortByName(\"%s\"))", mCandidateShape.getPinTemplate().getName());
					}
					// If something possible where next points attach to
					// add it to the list of possibles (to show feedback in
					// the overlay)
					if (mNetShapesOnLayer != null) {
						// The used shape joins the highlighted net shapes so it remains visible as
						// a connection point.
						mNetShapesOnLayer.add(mCandidateShape);
					}
					mCandidateShape = null;
				}
				// The anchor moves to the placed point, so the rubber band of the next segment
				// starts there.
				mAnchorPt = mCursorPt.copy();
			}
			repaintView();
		}

		// Paints candidates, target and the rubber-band line on screen

		@Override
		public void paintOverlay(Graphics2D g) {
			// Draws candidate shapes and the target marker, then in XOR mode a dashed red line to
			// the target when auto-completion is possible and a line of route width from the
			// anchor to the cursor.
			Color colorOld = g.getColor();

			// Paint candidates
			g.setColor(CANDIDATE_COLOR);
			if (mCandidateShape != null) {
				paintLayerShape(g, mCandidateShape);
			}

			if (mNetShapesOnLayer != null && !mNetShapesOnLayer.isEmpty()) {
				for (HierPortShape hPortShape : mNetShapesOnLayer) {
					paintLayerShape(g, hPortShape);
				}
			}
			drawTarget(g, Color.YELLOW);

			// Paint line being drawn
			if (mAnchorPt != null && mCursorPt != null) {
				Stroke strokeOld = g.getStroke();
				Point scrAnchorPt = getScreenPoint(mAnchorPt);
				Point scrCursorPt = getScreenPoint(mCursorPt);

				// Draw main line
				g.setXORMode(Color.WHITE);
				// The dashed line previews exactly the segment autoComplete would add.
				if (canAutoCompleteRoute()) {
					Point scrTgtPt = getScreenPoint(mTargetPt);
					g.setColor(Color.RED);
					g.setStroke(STROKE_DASH);
					g.drawLine(scrAnchorPt.x, scrAnchorPt.y, scrTgtPt.x,
							scrTgtPt.y);
				}
				// The route width is converted to pixels, so the rubber band matches the wire's
				// width at the current zoom.
				int screenWidth = getScreenLen(mRouteWidth);
				Stroke stroke = new BasicStroke(screenWidth,
						BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
				g.setColor(Color.BLACK);
				g.setStroke(stroke);
				Line2D line = new Line2D.Float(scrAnchorPt, scrCursorPt);
				g.draw(line);
				g.setStroke(strokeOld);
				g.setPaintMode();
			}
			g.setColor(colorOld);
		}

		/**
		 * Outlines a port shape in world space using its path transform followed by the port's
		 * local transform.
		 */
		protected void paintLayerShape(Graphics2D g, HierPortShape hPortShape) {
			LayerShape ls = hPortShape.getLayerShape();
			AffineTransform pathXForm = hPortShape.getDevicePath()
					.getTransform();
			pathXForm.concatenate(hPortShape.getPortTemplate().getLocalTransform());
			DesignCanvas2D.drawGeom(g, mView.getCanvas().getXForm(),
					ls.getGeom(), pathXForm, CANDIDATE_OUTLINE_COLOR);
		}

		/**
		 * Offers Set Target for a port shape under the menu location, Clear Target when one is
		 * set, auto-completion when the angle allows it, and always Add Via and the end-route
		 * action.
		 */
		@Override
		public IterableIterator<Action> getActions(Point loc) {
			LinkedList<Action> actions = new LinkedList<Action>();
			APoint2D worldLoc = getWorldPoint(loc);
			HierPortShape candidate = findCandidate(worldLoc);
			if (candidate != null) {
				actions.add(new ActionSetTarget(candidate));
			}
			if (mTarget != null) {
				actions.add(new ActionClearTarget());
			}
			if (canAutoCompleteRoute()) {
				actions.add(new AbstractAction("Auto-complete Route") {
					@Override
					public void actionPerformed(ActionEvent e) {
						autoComplete();
					}
				});
			}
			actions.add(new ActionAddVia());
			actions.add(getActionEndRoute());
			return AIterableItr.itr(actions);
		} // getActions

		protected abstract Action getActionEndRoute();

		// Inner classes
		protected class ActionSetTarget extends AbstractAction {

			protected HierPortShape mHierPortShape;

			public ActionSetTarget(HierPortShape hps) {
				mHierPortShape = hps;
				putValue(Action.NAME, "Set Target");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				setTarget(mHierPortShape);
			}
		}

		protected class ActionClearTarget extends AbstractAction {

			protected HierPortShape mHierPortShape;

			public ActionClearTarget() {
				super("Clear Target");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				setTarget(null);
			}
		}

		// ADD VIA
		protected class ActionAddVia extends AbstractAction {

			ActionAddVia() {
				super("Add Via");
			}

			/**
			 * Ends the current segment on a via and, when another layer is chosen, continues the
			 * route with a new wire starting on that via; all edits happen in one coalesced
			 * history transaction.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {

				// Find the wire we're editing
				HierInst<Wire> hw = getEditHierWire();
				if (hw == null) {
					return;
				}
				DevicePath dpath = hw.getPath();
				Wire wire = hw.getDbObject();
				APath shape = wire.getPath();

				// Get via options
				ViaTemplateSelDlg dlg = new ViaTemplateSelDlg();
				// The dialog is application-modal, so setVisible blocks until it closes and the
				// selections can be read right after.
				dlg.setVisible(true);
				PadTemplate padTemplate = dlg.getSelectedPadTemplate();
				Layer tgtLayer = dlg.getSelectedLayer();
				if (dlg.getCancelled() || padTemplate == null || tgtLayer == null) {
					return;
				}

				// The via goes at the cursor, converted into the wire's device frame.
				APoint2D loc = mCursorPt.transform(dpath.getInverseTransform());

				// A vertex is added only when the last vertex is not already at the via location,
				// so the via sits on the last vertex without creating a duplicate; an empty path
				// always gets the vertex.
				int lastVertexIdx = shape.getSize() - 1;

				// Make "AddVia" atomic
				Cp.exec("ireWire.getDb().getHistory().startTransactionCoalesce(\"AddVia\")");
				try {

					// Add the new vertex
					if (lastVertexIdx < 0 || !shape.getPoint(lastVertexIdx).equals(loc)) {
						Cp.exec("WireCommands.addWirePoint(ireWire, %dL, %dL)", loc.getX(), loc.getY());
						shape = wire.getPath();
						lastVertexIdx = shape.getSize() - 1;
					}

					// Add the via
					Cp.exec("unset(\"ireVia\")");
					// The via is attached at the last vertex; its result is read back and anything
					// other than a PortTemplate counts as failure, after which the finally block
					// still ends the transaction.
					Cp.exec("ireVia = WireCommands.addVia(ireWire, %d, \"%s\")", lastVertexIdx, padTemplate.getKeyStr());
					Object ireVia = Cp.getCp().getInterpreterValue("ireVia");
					if (!(ireVia instanceof PortTemplate)) {
						ALog.logError(new Exception("Via add failed"), "Unknown error adding via.");
						return;
					}

					// Save the port to the end wire.
					Cp.exec("ireWire.setPortB(ireVia.getPinTemplate())");

					// Make a new wire on the new layer to continue the route if needed,
					// and save the new via port as the start of the wire
					if (tgtLayer != mLayer) {
						// mLayer is assigned directly rather than through setLayer, because
						// setLayer would move the finished wire in ireWire onto the new layer.
						mLayer = tgtLayer;
						DeviceTemplate template = wire.getDeviceTemplate();
						Net net = wire.getNet();
						Cp.exec("ireWire = WireCommands.createWire(curDb(), \"%s\", \"%s\", \"%s\")", 
												template.getKeyStr(), net.getName(), mLayer.getName());
						Object o5 = Cp.exec(false, "ireWire");
						if (!(o5 instanceof Wire)) {
							ALog.logError(new RuntimeException("Unexpected command result"), "Error creating Wire.");
							assert(false);
							Cp.exec("unset(\"ireWire\")");
							return;
						}
						Wire w = (Wire) o5;
						notifyEditWireSet(w);
						Cp.exec("WireCommands.setWireWidth(ireWire, %dL)", mRouteWidth);
						Cp.exec("WireCommands.addWirePoint(ireWire, %dL, %dL)", loc.getX(), loc.getY());
						updateOptionsUI();
						// The new wire on the same template and net starts at the via location
						// with the via's pin as port A, and candidates are recomputed for the new
						// layer.
						Cp.exec("ireWire.setPortA(ireVia.getPinTemplate())");
						mNetShapesOnLayer = findCandidatesOfCurNet();
					}
					Cp.exec("unset(\"ireVia\")"); // Remove from interpreter

					// Complete the add
					mAnchorPt = mCursorPt.copy();
					repaintView();
				} finally {
					// Runs on every path out of the try, including early returns, so the
					// transaction is always closed.
					Cp.exec("ireWire.getDb().getHistory().endTransactionCoalesce()");
				}
			}
		} // end of ActionAddVia

		// Dialog selecting the via pad template and the layer to continue on
		protected class ViaTemplateSelDlg extends ADialog {

			/**
			 * Stays true unless OK is pressed, so closing by Escape, Cancel or the window frame
			 * reads as cancelled.
			 */
			protected boolean mCancelled = true;
			protected JComboBox<PadTemplate> mCboPadTemplate;
			protected DefaultComboBoxModel<PadTemplate> mPadTemplates = new DefaultComboBoxModel<PadTemplate>();
			/**
			 * Previous selections let selectionChange tell which combo box actually changed.
			 */
			protected PadTemplate mLastSelectedPadTemplate = null;
			protected JComboBox<Layer> mCboLayer;
			protected DefaultComboBoxModel<Layer> mLayers = new DefaultComboBoxModel<Layer>();
			protected Layer mLastSelectedLayer = null;
			protected JButton mBtnOk;

			/**
			 * Reads mLayer for the current-layer label, so it must be set before the dialog is
			 * built; layers are populated first, then pad templates.
			 */
			public ViaTemplateSelDlg() {
				super(mView, "Select Via Pad Template");
				setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				GridBagManager l = GridBagManager.layout(this);

				// Current layer
				l.add("Current Layer:");
				l.add(mLayer.getName());
				l.newline();

				// Pad Template combobox
				l.add("Pad Template:");
				mCboPadTemplate = l.add(new JComboBox<PadTemplate>(),
						GridBagManager.FILLX_REMAINX);
				mCboPadTemplate.setModel(mPadTemplates);
				mCboPadTemplate.setRenderer(mCellRenderer);
				l.newline();

				// New Layer combobox
				l.add("New Layer:");
				mCboLayer = l.add(new JComboBox<Layer>(),
						GridBagManager.FILLX_REMAINX);
				mCboLayer.setModel(mLayers);
				mCboLayer.setRenderer(mCellRenderer);
				l.newline();
				l.addFillY();

				// OK/Cancel buttons
				l.pushFillXRemainX();
				l.addFillX();
				mBtnOk = l.add(new JButton("OK"));
				JButton btnCancel = l.add(new JButton("Cancel"));
				l.pop();
				mBtnOk.addActionListener(e -> {
					mCancelled = false;
					UIUtil.closeWindow(this);
				});
				mCboLayer.addActionListener(e -> selectionChange());
				mCboPadTemplate.addActionListener(e -> selectionChange());

				// Initial state
				updateLayers();
				updatePadTemplates();
				UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);
				pack();
				setMinimumSize(getPreferredSize());
				UIUtil.center(this);
			}

			public boolean getCancelled() {
				return mCancelled;
			}

			public Layer getSelectedLayer() {
				return (Layer) mCboLayer.getSelectedItem();
			}

			public void setSelectedLayer(Layer l) {
				mCboLayer.setSelectedItem(l);
			}

			public PadTemplate getSelectedPadTemplate() {
				return (PadTemplate) mCboPadTemplate.getSelectedItem();
			}

			public void setSelectedPadTemplate(PadTemplate pt) {
				mCboPadTemplate.setSelectedItem(pt);
			}

			/**
			 * Lists a blank entry followed by the substrate's via templates, sorted, that include
			 * the current layer and, when a new layer is chosen, that layer too; the earlier
			 * choice is reselected when it is still listed.
			 */
			protected void updatePadTemplates() {
				PadTemplate sel = getSelectedPadTemplate();
				mPadTemplates.removeAllElements();
				mPadTemplates.addElement(null);
				Layer selLayer = getSelectedLayer();
				LinkedList<PadTemplate> pts = AUtil.linkedList(ViaFactory
						.getViaTemplates(getSubstrate()));
				Collections.sort(pts);
				for (PadTemplate pt : pts) {
					if (!pt.getLayers().contains(mLayer)) {
						continue;
					}
					if (selLayer != null && !pt.getLayers().contains(selLayer)) {
						continue;
					}
					mPadTemplates.addElement(pt);
				}
				setSelectedPadTemplate(sel); // Keep any that are applicable
			}

			/**
			 * Lists a blank entry followed by the substrate's layers top first, limited to those
			 * of the selected pad template when one is chosen.
			 */
			protected void updateLayers() {
				Layer sel = getSelectedLayer();
				mLayers.removeAllElements();
				mLayers.addElement(null);
				PadTemplate selPadTemplate = getSelectedPadTemplate();
				for (Layer l : getSubstrate().getLayers(Layer.TopFirstSort)) {
					if (selPadTemplate != null
							&& !selPadTemplate.getLayers().contains(l)) {
						continue;
					}
					mLayers.addElement(l);
				}
				setSelectedLayer(sel); // Keep any that are applicable
			}

			protected boolean mUpdating = false;

			/**
			 * Repopulating a model fires the combo boxes' action events, so mUpdating stops the
			 * recursive calls; each list is rebuilt only when the other box's selection changed,
			 * and OK is enabled only when both are chosen.
			 */
			protected void selectionChange() {
				if (mUpdating) {
					return;
				}
				mUpdating = true;
				if (getSelectedLayer() != mLastSelectedLayer) {
					mLastSelectedLayer = getSelectedLayer();
					updatePadTemplates();
				}
				if (getSelectedPadTemplate() != mLastSelectedPadTemplate) {
					mLastSelectedPadTemplate = getSelectedPadTemplate();
					updateLayers();
				}
				mUpdating = false;
				mBtnOk.setEnabled(getSelectedLayer() != null
						&& getSelectedPadTemplate() != null);
			}

			/**
			 * Database objects are shown by their "name" property; the blank entry renders as a
			 * single space so its row keeps normal height.
			 */
			protected ListCellRenderer<Object> mCellRenderer = new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list,
						Object val, int idx, boolean isSelected,
						boolean hasFocus) {
					super.getListCellRendererComponent(list, null, idx,
							isSelected, hasFocus);
					if (val instanceof DbObject) {
						setText(((DbObject) val).getStringValue("name"));
					} else if (val == null) {
						setText(" ");
					}
					return this;
				}
			};
		} // end of ViaTemplateSelDlg

		/**
		 * Auto-completion needs an anchor and a target; with any-angle routing it is always
		 * possible, otherwise the line from anchor to target must lie exactly on a multiple of the
		 * constraint, so with 45 a direction of 135 degrees qualifies and 30 does not.
		 */
		protected boolean canAutoCompleteRoute() {
			if (mAnchorPt == null || mTargetPt == null) {
				return false;
			}
			if (mRoutingAngle == 0) {
				return true;
			}
			ALine toTgt = new ALine(mAnchorPt, mTargetPt);
			if (((toTgt.getAngle() % mRoutingAngle) != 0)) {
				return false;
			}
			return true;
		}

		/**
		 * Adds the target point as the final vertex, connects port B when the target is a port of
		 * the owner device, then clears the target and leaves new-segment mode; callers check
		 * canAutoCompleteRoute first, so mTarget is set here.
		 */
		protected void autoComplete() {

			// Add the end point to the target
			addWirePt(mTargetPt);

			// If the target is a port of the route owner, connect the
			// wire end to it.
			if (mTarget.getDevice() == mRouteOwner.getDevice()) {
				Cp.exec("ireWire.setPortB(ireWire.getNet().getPortByName(\"%s\"))", mTarget.getPinTemplate().getName());
			}
			setTarget(null);
			if (!autoExitEditing()) {
				setEditMode(new EditWireMode());
			}
		} // autoComplete
	} // end of NewSegmentMode

	// ------------------------------------------------------------------------
	// Edit Wire
	// ------------------------------------------------------------------------

	protected class EditWireMode extends Mode {

		/**
		 * When true, leaving the mode clears the edit object and cursor; ActionExtendWire sets it
		 * false to hand the wire to ExtendWireMode.
		 */
		protected boolean mUninstallClearsEditState = true;
		/**
		 * Hovered but not selected object, drawn in the highlight colour while nothing is being
		 * edited.
		 */
		protected HierInst<Wire> mHighlightWire = null;
		protected HierInst<Bundle> mHighlightBundle = null;
		/**
		 * Selected vertex indices in ascending order: {i} for a vertex, {i, i+1} for a segment,
		 * null when nothing is under the pointer; drives dragging, previews and deletion.
		 */
		protected int[] mEditVertexIndices = null;
		/**
		 * Non-null while a drag is in progress; holds the press point in screen pixels.
		 */
		protected DragInfo mDragInfo = null;
		/**
		 * Last popup shown by this mode, checked so hover updates are skipped while it is visible.
		 */
		protected JPopupMenu mLastContextMenu = null;
		
		protected EditWireMode() {
		}

		protected class DragInfo {

			public DragInfo(Point start) {
				mStart = start;
			}

			protected Point mStart = null;

			public Point getStart() {
				return mStart;
			}
		}

		// MODE METHODS: edit wire

		@Override
		public boolean install() {
			// The prompt is shown only when no object is selected yet.
			if (getEditWire() == null) {
				informUser("Click route to edit or press 'New' button to start route");
			}
			return super.install();
		}

		/**
		 * The hover highlight is always dropped; the edit object survives only when an action
		 * handed it to the next mode.
		 */
		@Override
		public boolean uninstall() {
			informUser(null);
			mHighlightWire = null;
			if (mUninstallClearsEditState) {
				clearEditObject();
				setCursorLoc(null);
			}
			return super.uninstall();
		}

		@Override
		public void mouseMove(DesignView2D.MouseAction e) {

			// Avoid cursor flickering while the context menu is shown
			if (isContextMenuDisplayed()) {
				return;
			}
			if (mUsingWires) {
				if (getEditWire() == null) {
					highlightOrSelectWire(e.getPoint(), false);
				} else if (!inDrag()) {
					updateHighlightedVertex(e.getPoint(),
							getMouseSensitivity(), false, true);
				}
			} else {
				if (getEditBundle() == null) {
					highlightOrSelectBundle(e.getPoint(), false);
				} else if (!inDrag()) {
					updateHighlightedVertex(e.getPoint(), getMouseSensitivity(), false, true);
				}
			}
			// The cursor cross is shown only while a vertex or segment is under the pointer.
			if (mEditVertexIndices != null) {
				setCursorLoc(getWorldPoint(e));
			} else {
				setCursorLoc(null);
			}
		}

		/**
		 * Dragging without a selection just hides the cursor; with one, the cursor follows the
		 * pointer and the preview is repainted.
		 */
		@Override
		public void mouseDrag(DesignView2D.MouseAction e) {
			if (mEditVertexIndices == null) {
				setCursorLoc(null);
			} else {
				updateDrag(e.getPoint());
			}
		}

		/**
		 * Selects or deselects the object under the click and, on a double click, leaves editing
		 * when the click is outside the width of every segment of the object being edited.
		 */
		@Override
		public void mouseClick(DesignView2D.MouseAction e) {
			informUser(null);
			// Captured before the selection below, so the double-click test uses the object that
			// was being edited when the click arrived.
			HierInst<DbObject> ho = getEditHierObject();
			if (e.isPopupTrigger()) {
				return;
			}
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			
			highlightOrSelectObject(e.getPoint(), true);

			// On a double click while editing
			if (e.getClickCount() > 1 && ho != null) {

				// Get half width of the edit object
				long distWidth;
				// Half the wire width, or half the bundle width, is the hit distance for the
				// double-click test.
				if (mUsingWires) {
					distWidth = ((Wire)(ho.getDbObject())).getWidth() / 2;
				} else {
					 distWidth = ((Bundle)(ho.getDbObject())).bundleWidth() / 2;
				}
				
				// Get clicks distance
				APoint2D worldPt = getWorldPoint(e.getPoint());
				APoint2D devRelLoc = worldPt.transform(ATransformUtil.inverse(ho.getPath().getTransform()));
				boolean clickInPath = false;
				
				// Check if click distance is in any path segment width
				List<APoint2D> pts = getPath(ho).getPointList();

				// Each segment is tested against the click in the object's device frame; one hit
				// within half width keeps editing active.
				for (int idx = 1; idx < pts.size(); idx++) {
					if (idx > 0) {
						APoint2D pt0 = pts.get(idx - 1);
						APoint2D pt1 = pts.get(idx);
						ALine l = new ALine(pt0, pt1);
						long dist = l.distance(devRelLoc);
						if (dist <= distWidth) {
							clickInPath = true;
							break;
						}
					}
				}
			
				// If not in width, leave editing
				if(!clickInPath) {
					autoExitEditing();	
				}
			}		
			repaintOverlay();
		}

		/**
		 * Without Shift, pressing on a segment inserts a vertex at that spot and drags the new
		 * vertex; with Shift the whole segment is dragged. A drag starts whenever something is
		 * selected.
		 */
		@Override
		public void mousePress(DesignView2D.MouseAction e) {

			// Check if we started a drag operation
			if (e.isPopupTrigger()) {
				return;
			}
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			// Selection is refreshed only outside a drag, so the dragged vertices do not change
			// mid-drag.
			if (!inDrag()) {
				updateHighlightedVertex(e.getPoint(), getMouseSensitivity(),
						false, e.isShiftDown());
			}
			if (mEditVertexIndices != null && !inDrag()) {

				// Simple drag
				startDrag(e.getPoint());
			}
		}

		/**
		 * Applies the drag: computes the world delta, snaps the selected vertices, moves them
		 * (duplicating ends for orthogonal segment moves), removes duplicate or colinear vertices,
		 * and smooths 45 degree paths.
		 */
		@Override
		public void mouseRelease(DesignView2D.MouseAction e) {
			if (e.isPopupTrigger()) {
				return;
			}
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			// Released where it was pressed, a single vertex is only cleaned up, which lets a
			// click on a colinear vertex remove it.
			if (mEditVertexIndices != null && inDrag()) {
				if (mDragInfo == null) {
					repaintOverlay();
					return;
				}

				// Mouse released where it was pressed
				if (mDragInfo.getStart().equals(e.getPoint())) {

					// Remove duplicate or colinear vertex or edges
					if (mEditVertexIndices.length == 1) {
						removeDuplicateOrColinearPt(mEditVertexIndices[0]);
					}
					endDrag();
					return;
				}

				// Group multi-vertex moves into one undo entry
				if (mEditVertexIndices.length > 1) {
					// Multi-vertex moves are grouped under one undo entry named after the kind of
					// selection.
					String s = mEditVertexIndices.length == 2 ? "moveSegment" : "moveSegments";
					if (mUsingWires) {
						Cp.exec("ireWire.getDb().getHistory().startTransactionCoalesce(\"%s\")", s);
					} else {
						Cp.exec("ireBundle.getDb().getHistory().startTransactionCoalesce(\"%s\")", s);
					}
				}

				// Get old and new wire points
				APoint2D ptStart = getWorldPoint(mDragInfo.getStart());
				APoint2D ptEnd = getWorldPoint(e);
				// The delta is taken between world points, so it is independent of zoom.
				long dx = ptEnd.getX() - ptStart.getX();
				long dy = ptEnd.getY() - ptStart.getY();

				// Snap the dragged vertices
				LinkedList<VertexLoc> snappedVertices = snapEditVertices(dx, dy);
				// Snapped locations are in world coordinates and are mapped back into the object's
				// device frame before moving.
				HierInst<DbObject> ho = getEditHierObject();
				DevicePath dpath = ho.getPath();
				APath shape = getEditObjectPath();
				LinkedList<Integer> movedVertices = new LinkedList<Integer>();

				// Replace the snapped vertices
				boolean firstColinear = isColinearVertex(shape, mEditVertexIndices[0]);
				boolean lastColinear = isColinearVertex(shape, mEditVertexIndices[mEditVertexIndices.length - 1]);
				// Duplicating the first vertex inserts a point before the rest, so every later
				// index is shifted by vIdxOffset; the colinear flags let interior selection ends
				// be treated like path ends.
				int vIdxOffset = 0;
				for (int snappedVIdx = 0; snappedVIdx < snappedVertices.size(); snappedVIdx++) {
					VertexLoc vl = snappedVertices.get(snappedVIdx);
					int vIdx = vl.getVertexIdx() + vIdxOffset;

					APoint2D newLoc = vl.getLoc().transform(dpath.getInverseTransform());
					// Vertices whose snapped location equals their current one are left untouched.
					if (!newLoc.equals(shape.getPoint(vIdx))) {

						// Add orthogonal segment for start
						if (editOrthoSeg()) {
							// In an orthogonal segment drag, a start vertex at index 0 or a
							// colinear one is duplicated before moving, so the original stays and
							// a new orthogonal segment joins it.
							if (vIdx == 0 || (snappedVIdx == 0 && firstColinear)) {

								// If it's a 0 vert, duplicate
								if (mUsingWires) {
									Cp.exec("WireCommands.duplicateWireVertex(ireWire, %d)", vIdx);
								} else {
									Cp.exec("BundleCommands.duplicateBundleVertex(ireBundle, %d)", vIdx);
								}
								vIdxOffset++;
								vIdx++;
							} else if (vIdx == shape.getPointCount() - 1 || (snappedVIdx == mEditVertexIndices.length - 1 && lastColinear)) {
								if (mUsingWires) {
									Cp.exec("WireCommands.duplicateWireVertex(ireWire, %d)", vIdx);
								} else {
									Cp.exec("BundleCommands.duplicateBundleVertex(ireBundle, %d)", vIdx);
								}
							}
						}
						if (mUsingWires) {
							Cp.exec("WireCommands.moveWireVertex(ireWire, %d, %dL, %dL)", vIdx, newLoc.getX(), newLoc.getY());
						} else {
							Cp.exec("BundleCommands.moveBundleVertex(ireBundle, %d, %dL, %dL)", vIdx, newLoc.getX(), newLoc.getY());
						}

						// Remember for duplicate or colinear point cleanup
						movedVertices.add(vIdx);
					}
				}
				// Moved vertices are cleaned from the last to the first, so a deletion at a higher
				// index cannot shift indices still to be checked; each check targets the vertex
				// after a moved one.
				int lastProcessedIdx = -1;
				while (!movedVertices.isEmpty()) {
					int vIdx = movedVertices.pollLast();
					removeDuplicateOrColinearPt(vIdx + 1);
					lastProcessedIdx = vIdx;
				}
				// Finally the first moved vertex and its predecessor are checked as well.
				removeDuplicateOrColinearPt(lastProcessedIdx);
				removeDuplicateOrColinearPt(lastProcessedIdx - 1);
				// After a bundle's path changes, its fixed and free rake point lists are reset.
				if (!mUsingWires) {
					Bundle bundle = (Bundle) getEditObject();
					bundle.setFixedRakePtsList(null);
					bundle.setFreeRakePtsList(null);
				}

				// Smooth
				if (mRoutingAngle == 45) {
					// Wires pass no minimum, so each corner is cut to half its shorter leg;
					// bundles ask for a bend of 70% of the bundle width.
					Long minLength = null;
					if (!mUsingWires) {
						minLength = ((Bundle) getEditObject()).bundleWidth() * 7 / 10;
					}
					smoothPathDeg45(getEditObjectPath(), minLength);
				}

				// Closes the transaction opened above for multi-vertex moves.
				if (mEditVertexIndices.length > 1) {
					if (mUsingWires) {
						Cp.exec("ireWire.getDb().getHistory().endTransactionCoalesce()");
					} else {
						Cp.exec("ireBundle.getDb().getHistory().endTransactionCoalesce()");
					}
				}
				repaintView();
			}
			endDrag();
		}

		/**
		 * Deletes the vertex when it equals a neighbour, or when it is an interior vertex lying
		 * nearly on the line between its neighbours; an index with no point is ignored, and end
		 * vertices are removed only as duplicates.
		 */
		protected void removeDuplicateOrColinearPt(int vIdx) {
			APath shape = getEditObjectPath();
			APoint2D curPt = shape.getPoint(vIdx);
			if (curPt == null) {
				return;
			}
			APoint2D prevPt = shape.getPoint(vIdx - 1);
			APoint2D nextPt = shape.getPoint(vIdx + 1);
			// Equality with a null neighbour is false, so end vertices reach the duplicate test
			// safely.
			if (curPt.equals(prevPt) || curPt.equals(nextPt)) {
				if (mUsingWires) {
					Cp.exec("WireCommands.deleteWireVertex(ireWire, %d)", vIdx);
				} else {
					Cp.exec("BundleCommands.deleteBundleVertex(ireBundle, %d)", vIdx);
				}
				return;
			}
			if (prevPt == null || nextPt == null) {
				return;
			}
			if (isApproxColinearVertex(prevPt, nextPt, curPt)) {
				if (mUsingWires) {
					Cp.exec("WireCommands.deleteWireVertex(ireWire, %d)", vIdx);
				} else {
					Cp.exec("BundleCommands.deleteBundleVertex(ireBundle, %d)", vIdx);
				}
			}
		}

		@Override
		public void paintOverlay(Graphics2D g) {

			DesignCanvas2D.prepareGraphics(g);

			// Draw target
			drawTarget(g, Color.YELLOW);

			// Editing takes precedence over hover: the edited object is drawn with its handles,
			// otherwise the hovered object is drawn highlighted.
			boolean editingObject = mUsingWires ? getEditWire() != null : getEditBundle() != null;
			boolean overObject = mUsingWires ? mHighlightWire != null : mHighlightBundle != null;
			// Draw edit wire
			if (editingObject) {
				Color colorOld = g.getColor();

				// Draw white path
				g.setColor(Color.WHITE);

				// Draw screen vertices
				LinkedList<Point> screenVertices = new LinkedList<Point>();
				HierInst<DbObject> ho = null;
				if (mUsingWires) {
					HierInst<Wire> hw = getEditHierWire();
					ho = new HierInst<DbObject>(hw.first, hw.getDbObject());
				} else {
					HierInst<Bundle> hb = getEditHierBundle();
					ho = new HierInst<DbObject>(hb.first, hb.getDbObject());
				}
				drawWire(g, ho, screenVertices);
				g.setColor(colorOld);
				drawHandles(g, screenVertices, mEditVertexIndices);
			} else if (overObject) {
				Color colorOld = g.getColor();
				g.setColor(HIGHLIGHT_COLOR);
				// Draw highlighted wire
				HierInst<DbObject> ho = null;
				if (mUsingWires) {
					HierInst<Wire> hw = mHighlightWire;
					ho = new HierInst<DbObject>(hw.first, hw.getDbObject());
				} else {
					HierInst<Bundle> hb = mHighlightBundle;
					ho = new HierInst<DbObject>(hb.first, hb.getDbObject());
				}
				drawWire(g, ho, null);
				g.setColor(colorOld);
			}

			// Draw drag preview items
			if (!isContextMenuDisplayed()) {
				// Drag previews are skipped while the context menu is visible, matching the
				// suppressed hover updates.
				paintDragItems(g);
			}


			// Draw drag preview items
			if (!isContextMenuDisplayed()) {
				paintDragItems(g);
			}
		} // paintOverlay

		// Drag methods

		protected void startDrag(Point screenPt) {
			// A drag needs an edit object; the press point is recorded in screen pixels for
			// computing the delta later.
			HierInst<DbObject> ho = getEditHierObject();
			if (ho == null) {
				assert (false);
				return;
			}
			mDragInfo = new DragInfo(screenPt);
			repaintOverlay();
		}

		protected boolean inDrag() {
			return mDragInfo != null;
		}

		protected void endDrag() {
			mDragInfo = null;
		}

		/**
		 * The cursor follows the raw pointer; snapping of the dragged vertices happens in the
		 * paint preview and on release.
		 */
		protected void updateDrag(Point screenPoint) {
			setCursorLoc(getWorldPoint(screenPoint));
			repaintOverlay();
		}

		protected void highlightOrSelectObject(Point point, boolean select) {
			if (mUsingWires) {
				highlightOrSelectWire(point, select);
			} else {
				highlightOrSelectBundle(point, select);
			}
		}

		/**
		 * Hover lookups have no side effects and repaint only when nothing is being edited.
		 * Selecting a different wire runs a second lookup that stores it in ireWire and sets the
		 * owner, then copies its layer, width and net into the options and picks a grid
		 * automatically; selecting empty space clears the edit wire.
		 */
		protected void highlightOrSelectWire(Point point, boolean select) {
			APoint2D worldPt = getWorldPoint(point);

			HierInst<Wire> hw = findWire(worldPt, false);
			if (!sameWire(mHighlightWire, hw)) {
				mHighlightWire = hw;
				if (!select) {
					if (getEditWire() == null) {

						// Repaint only for highlighting when not editing
						repaintOverlay();
					}
				}
			}
			// The second lookup runs only when the hovered wire differs from the edited one, so
			// clicking the edited wire again keeps the selection.
			if (select && !sameWire(mHighlightWire, getEditHierWire())) {
				hw = findWire(worldPt, true);
				if (hw != null) {
					// Re-applying the owner that findWire already set refreshes the options window
					// and revalidates the layer.
					setDevice(mRouteOwner);
					Wire wire = hw.getDbObject();
					setLayer(wire.getLayer());
					setRouteWidth(wire.getWidth());
					setNet(wire.getNet());
					selectGrid(true);
				} else {
					updateOptionsUI();
				}
				mEditVertexIndices = null;
				repaintOverlay();
			}
		}

		/**
		 * Bundles are not picked from a location here; only the vertex selection is reset.
		 */
		protected void highlightOrSelectBundle(Point point, boolean select) {
			mEditVertexIndices = null;
			repaintOverlay();
		}

		// updateHighlightedVertex
		protected void updateHighlightedVertex(Point point, long searchDist,
				boolean select, boolean ctrlSegment) {
			// Updates the vertex or segment selection near the point; with ctrlSegment false a
			// segment hit immediately becomes a new vertex inserted on the segment, which is then
			// selected alone.
			APoint2D worldPt = getWorldPoint(point);
			HierInst<DbObject> ho = getEditHierObject();
			if (ho == null) {
				return;
			}
			int[] indices = findVertexOrSegment(ho, worldPt, searchDist);
			if (!Arrays.equals(mEditVertexIndices, indices)) {
				mEditVertexIndices = indices;
				repaintOverlay();
			}
			// Hover passes ctrlSegment true, so plain pointer movement never inserts vertices.
			if (indices != null && indices.length == 2 && !ctrlSegment) {
				int idx = addVertex(ho, worldPt);
				if (idx < 0) {
					mEditVertexIndices = null;
				} else {
					mEditVertexIndices = new int[] { idx };
				}
			}
		}

		// addVertex

		protected int addVertex(HierInst<DbObject> ho, APoint2D cursorPt) {
			// Inserts a vertex into the edit object and returns its index, or -1. On a selected
			// vertex a duplicate is inserted at the same index and location; on a selected segment
			// {i, i+1} the vertex goes in at i+1, so the old vertex i+1 becomes i+2. Requires a
			// non-null selection.
			if (ho == null) {
				return -1;
			}
			DevicePath dpath = ho.getPath();
			APath shape = getPath(ho);
			int idx = -1;
			APoint2D loc = cursorPt.transform(dpath.getInverseTransform());
			// A single selected vertex ignores the cursor and duplicates its own location.
			if (mEditVertexIndices.length == 1) {
				// On a vertex: insert a duplicate of it
				idx = mEditVertexIndices[0];
				loc = shape.getPoint(idx);
			} else if (mEditVertexIndices.length == 2) {
				// For a segment, the location comes from getP1 of the segment's distance line to
				// the cursor, in the device frame.
				idx = mEditVertexIndices[1];
				ALine seg = new ALine(shape.getPoint(mEditVertexIndices[0]),
						shape.getPoint(mEditVertexIndices[1]));
				loc = seg.distanceToPoint(loc).getP1();
			}
			if (idx < 0) {
				ALog.logError("Unable to determine new vertex index.");
				return -1;
			}

			if (mUsingWires) {
				Cp.exec("WireCommands.insertWireVertex(ireWire, %d, %dL, %dL)",
						idx, loc.getX(), loc.getY());
			} else {
				Cp.exec("BundleCommands.insertBundleVertex(ireBundle, %d, %dL, %dL)",
						idx, loc.getX(), loc.getY());
			}
			repaintView();
			return idx;
		} // addVertex

		// Actions
		@Override
		public IterableIterator<Action> getActions(Point loc) {
			// With nothing being edited, the menu location first selects the object there; the
			// action list is still based on the object captured before that, so vertex actions
			// appear only on a later menu.
			DbObject o = getEditObject();
			if (o == null) {
				highlightOrSelectObject(loc, true);
			}
			LinkedList<Action> actions = new LinkedList<Action>();
			if (o != null) {
				if (mEditVertexIndices != null) {
					actions.add(new ActionAddVertex());
					actions.add(new ActionDeleteVertex());
					APath shape = getPath(o);
					// Extend Wire is offered only for a single selected vertex at either end of
					// the path.
					if (mEditVertexIndices.length == 1
							&& (mEditVertexIndices[0] == 0
									|| mEditVertexIndices[0] == shape.getPointCount() - 1)) {
						actions.add(new ActionExtendWire(mEditVertexIndices[0]));
					}
				}
				if (mUsingWires) {
					actions.add(new ActionDeleteWire());
				}
			}
			if (mUsingWires) {
				actions.add(new ActionEndRoute());
			} else {
				actions.add(new ActionReverseBundlePath(getEditBundle()));
				actions.add(new ActionEndEditingBundle());
			}
			return new AIterableItr<Action>(actions);
		} // getActions

		@Override
		public void prepareContexMenu(JPopupMenu menu, Point loc) {
			super.prepareContexMenu(menu, loc);
			mLastContextMenu = menu;
			if (inDrag()) {
				endDrag();
				repaintOverlay();
			}
		}
		protected boolean isContextMenuDisplayed() {
			if (mLastContextMenu == null) {
				return false;
			}
			return mLastContextMenu.isVisible();
		}

		// ---------------------------------- Reverse Bundle Stuff
		// ---------------------------------
		protected class ActionReverseBundlePath extends AbstractAction {
			/**
			 * Reverses the bundle's path by key through a command string, then refreshes the
			 * current view.
			 */
			Bundle mBundle;

			public ActionReverseBundlePath(Bundle b) {
				super("Reverse Bundle Path");
				this.mBundle = b;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Cp.exec("Bundle.swapSide(curDb(), \"%s\")", mBundle.getKeyStr());
				OrbitIO.getApp().refreshCurrentView();
			}
		}

		// ---------------------------------- EXTEND WIRE
		// ---------------------------------

		protected class ActionExtendWire extends AbstractAction {

			protected int mFromVertex;

			public ActionExtendWire(int fromVertex) {
				super("Extend Wire");
				mFromVertex = fromVertex;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing the flag first makes this mode keep the edit wire when ExtendWireMode
				// replaces it.
				mUninstallClearsEditState = false;
				setEditMode(new ExtendWireMode(mFromVertex));
			}
		}

		// ---------------------------------- DELETE WIRE
		// ---------------------------------

		protected class ActionDeleteWire extends AbstractAction {

			ActionDeleteWire() {
				super("Delete Wire");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// The wire is deleted through the command string, then ireWire is cleared so the
				// mode returns to picking.
				Cp.exec("WireCommands.deleteWire(ireWire)");
				clearEditObject();
				repaintView();
			}
		} // DELETE WIRE

		// ---------------------------------- ADD VERTEX
		// ---------------------------------

		protected class ActionAddVertex extends AbstractAction {

			ActionAddVertex() {
				super("Add Vertex");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				HierInst<DbObject> ho = getEditHierObject();
				if (ho == null) {
					return;
				}
				addVertex(ho, mCursorPt);
			}
		}

		// ---------------------------------- DELETE SEGMENT
		// ---------------------------------
		// Delete Selected Segment/Segments
		protected class ActionDeleteVertex extends AbstractAction {

			/**
			 * The label is fixed from the selection size when the menu is built: one vertex, a
			 * segment, or several segments; it also names the undo entry.
			 */
			protected String mDesc = "Vertex";

			ActionDeleteVertex() {
				if (mEditVertexIndices.length == 2) {
					mDesc = "Segment";
				}
				if (mEditVertexIndices.length > 2) {
					mDesc = "Segments";
				}
				putValue(Action.NAME, "Delete " + mDesc);
			}

			/**
			 * Deletes the selected vertices in one undo entry, highest index first so earlier
			 * indices stay valid; a selection touching a path end keeps one of its vertices.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {

				// Make "mDesc" atomic
				if (mUsingWires) {
					Cp.exec("ireWire.getDb().getHistory().startTransactionCoalesce(\"%s\")", "delete" + mDesc);
				} else {
					Cp.exec("ireBundle.getDb().getHistory().startTransactionCoalesce(\"%s\")", "delete" + mDesc);
				}

				// Keep the last vertex when the selection starts at the first one
				if (mEditVertexIndices[0] == 0 && mEditVertexIndices.length > 1) {
					// A selection starting at vertex 0 keeps its last vertex, so deleting segment
					// {0,1} removes only vertex 0; the -1 marks an index to skip.
					mEditVertexIndices[mEditVertexIndices.length - 1] = -1;
				// Keep the first vertex when the selection ends at the last one
				} else if (mEditVertexIndices[mEditVertexIndices.length - 1]
						== getPath(getEditObject()).getPointCount() - 1
						&& mEditVertexIndices.length > 1) {
					mEditVertexIndices[0] = -1;
				}
				// Descending order keeps the remaining indices valid as vertices are removed.
				for (int i = mEditVertexIndices.length - 1; i >= 0; i--) {
					int idx = mEditVertexIndices[i];
					if (idx >= 0) {
						if (mUsingWires) {
							Cp.exec("WireCommands.deleteWireVertex(ireWire, %d)", idx);
						} else {
							Cp.exec("BundleCommands.deleteBundleVertex(ireBundle, %d)", idx);
						}
					}
				}
				if (mUsingWires) {
					Cp.exec("ireWire.getDb().getHistory().endTransactionCoalesce()");
				} else {
					Cp.exec("ireBundle.getDb().getHistory().endTransactionCoalesce()");
				}
				// The selection is discarded because the deleted indices no longer exist.
				mEditVertexIndices = null;
				endDrag();
				repaintView();
			}
		} // end of Delete Vertex

		// ---------------------------------- END EDIT WIRE
		// ---------------------------------

		protected class ActionEndRoute extends AbstractAction {

			ActionEndRoute() {
				super("Done Editing");
			}

			/**
			 * Returns to the remembered view mode, or else restarts edit mode, which clears the
			 * current wire.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!autoExitEditing()) {
					setEditMode(new EditWireMode());
				}
			}
		} // end wire

		// ---------------------------------- END EDIT BUNDLE
		// ---------------------------------

		protected class ActionEndEditingBundle extends AbstractAction {

			ActionEndEditingBundle() {
				super("Stop Editing Bundle");
			}

			/**
			 * With no remembered mode this action has no visible effect.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				autoExitEditing();
			}
		} // end bundle

		/**
		 * Draws the live preview of a drag: snapped positions of the dragged vertices, the
		 * segments joining them to their fixed neighbours, and dashed lines to a via-connected
		 * wire.
		 */
		protected void paintDragItems(Graphics2D g) {

			// Nothing is drawn without a cursor, a selection and an active drag.
			if (mCursorPt == null || mEditVertexIndices == null
					|| mEditVertexIndices.length == 0 || !inDrag()) {
				return;
			}

			Color oldColor = g.getColor();
			g.setColor(DRAG_COLOR);
			assert (mDragInfo != null);

			// Get Cursor Loc
			Point cursorLoc = getScreenPoint(mCursorPt);
			// The pixel delta from the press point is converted to a world delta below, with the y
			// component negated.
			int dx = cursorLoc.x - mDragInfo.getStart().x;
			int dy = cursorLoc.y - mDragInfo.getStart().y;

			HierInst<DbObject> ho = getEditHierObject();
			DevicePath dpath = ho.getPath();
			APath shape = null;
			DbObject object = ho.second;

			if (object instanceof Wire) {
				shape = ((Wire) object).getPath();
			} else {
				shape = ((Bundle) object).getPath();
			}

			// Draw handle and line under cursor

			LinkedList<VertexLoc> newLocs = snapEditVertices(getWorldLen(dx), -getWorldLen(dy));
			// Preview strokes use the object's width in pixels so they match the drawn route.
			int screenWidth = getScreenLen(shape.getWidth()); // route width

			// Paint simple path
			boolean hasColinear = false;
			// A single vertex gets a handle at its snapped place unless it would become colinear
			// with its neighbours, in which case release will delete it and a straight joining
			// line is drawn further down instead.
			if (mEditVertexIndices.length == 1) {
				VertexLoc vl = newLocs.get(0);
				Point screenPt = getScreenPoint(vl.getLoc());
				APoint2D editPt = vl.getLoc().transform(dpath.getInverseTransform());
				hasColinear = isColinearVertex(shape, mEditVertexIndices[0], editPt);
				if (!hasColinear) {
					drawHandle(g, screenPt);
				}
			} else {
				GeneralPath gp = new GeneralPath();
				for (VertexLoc vl : newLocs) {
					Point screenPt = getScreenPoint(vl.getLoc());
					if (gp.getCurrentPoint() == null) {
						gp.moveTo(screenPt.x, screenPt.y);
					} else {
						gp.lineTo(screenPt.x, screenPt.y);
					}
				}
				Stroke oldStroke = g.getStroke();
				g.setStroke(new BasicStroke(screenWidth, BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
				g.draw(gp);
				g.setStroke(oldStroke);
			}

			// Paint line between starting index and new vertex loc
			int vStart = mEditVertexIndices[0];
			// The leading neighbour segment is previewed when the selection does not start at
			// vertex 0, or when an orthogonal segment move will duplicate vertex 0.
			if (vStart > 0 || (editOrthoSeg() && vStart == 0)) {
				int anchorIdx = vStart - 1;
				// When the start vertex will be duplicated, the fixed end of the preview is the
				// vertex's current position instead of its predecessor.
				if (editOrthoSeg() && (vStart == 0 || isColinearVertex(shape, vStart))) {
					anchorIdx = vStart;
				}
				APoint2D startPt = shape.getPoint(anchorIdx);
				APoint2D startWorlPt = dpath.transformPt(startPt);
				Point startScreenPt = getScreenPoint(startWorlPt);
				APoint2D endWorldPt = newLocs.get(0).getLoc();
				Point endScreenPt = getScreenPoint(endWorldPt);
				if (!hasColinear) {
					Stroke oldStroke = g.getStroke();
					g.setStroke(new BasicStroke(screenWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					g.setColor(AColor.withAlpha(CURSOR_COLOR, 64));
					g.drawLine(startScreenPt.x, startScreenPt.y, endScreenPt.x, endScreenPt.y);
					g.setStroke(oldStroke);
				}

				// Draw neighbors lines if editing a via, but only if there's
				// a wire on the other end at the same location
				APair<Wire, Integer> otherWireVertex = getViaConnectedWire(vStart);
				// Only vias with another wire at the same level produce the dashed neighbour
				// lines.
				if (otherWireVertex != null) {
					Stroke oldStroke = g.getStroke();
					g.setStroke(STROKE_DASH);
					drawLinesToNeighborVertices(g, endScreenPt, otherWireVertex, dpath);
					g.setStroke(oldStroke);
				}
			}

			// Same for end point
			int vEnd = mEditVertexIndices[mEditVertexIndices.length - 1];
			// The trailing segment preview mirrors the leading one at the last selected vertex.
			if (vEnd < shape.getPointCount() - 1 || (editOrthoSeg() && vEnd == shape.getPointCount() - 1)) {
				int anchorIdx = vEnd + 1;
				// maxPtIdx is the index of the last point, so this anchors on the vertex itself
				// when it is the path end or colinear.
				if (editOrthoSeg() && (vEnd == shape.maxPtIdx() || isColinearVertex(shape, vEnd))) {
					anchorIdx = vEnd;
				}
				APoint2D startPt = shape.getPoint(anchorIdx);
				APoint2D startWorlPt = dpath.transformPt(startPt);
				Point startScreenPt = getScreenPoint(startWorlPt);
				APoint2D endWorldPt = newLocs.get(mEditVertexIndices.length - 1).getLoc();
				Point endScreenPt = getScreenPoint(endWorldPt);
				if (!hasColinear) {
					Stroke oldStroke = g.getStroke();
					g.setStroke(new BasicStroke(screenWidth, BasicStroke.CAP_ROUND,	BasicStroke.JOIN_ROUND));
					g.setColor(AColor.withAlpha(CURSOR_COLOR, 64));
					g.drawLine(startScreenPt.x, startScreenPt.y, endScreenPt.x, endScreenPt.y);
					g.setStroke(oldStroke);
				}

				// Draw neighbors lines if editing a via, but only if there's
				// a wire on the other end at the same location
				APair<Wire, Integer> otherWireVertex = getViaConnectedWire(vEnd);
				if (otherWireVertex != null) {
					Stroke oldStroke = g.getStroke();
					g.setStroke(STROKE_DASH);
					drawLinesToNeighborVertices(g, endScreenPt, otherWireVertex, dpath);
					g.setStroke(oldStroke);
				}
			}

			// Draw "through the middle" segment when deleting an entire colinear
			// selected segment and moving it
			if (hasColinear && vStart > 0 && vEnd < shape.getPointCount() - 1) {

				// Shows the segment that will join the neighbours once the colinear vertex is
				// removed on release.
				APoint2D startPt = shape.getPoint(vStart - 1);
				APoint2D startWorlPt = dpath.transformPt(startPt);
				Point startScreenPt = getScreenPoint(startWorlPt);
				APoint2D endPt = shape.getPoint(vEnd + 1);
				APoint2D endWorlPt = dpath.transformPt(endPt);
				Point endScreenPt = getScreenPoint(endWorlPt);
				Stroke oldStroke = g.getStroke();
				g.setStroke(new BasicStroke(screenWidth,
						BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g.setColor(AColor.withAlpha(CURSOR_COLOR, 64));
				g.drawLine(startScreenPt.x, startScreenPt.y, endScreenPt.x, endScreenPt.y);
				g.setStroke(oldStroke);
			}

			g.setColor(oldColor);
		}

		/**
		 * Seeds a VertexSnapper with the current world locations of the selected vertices, bounded
		 * by the owner's box, and returns their snapped positions for the given world delta.
		 */
		protected LinkedList<VertexLoc> snapEditVertices(long dx, long dy) {
			HierInst<DbObject> ho = getEditHierObject();
			DesignView2D.MouseAction ma = getMouseAction();
			// Motion limiting is on by default and switched off while Shift is held.
			boolean limitMotion = ma == null || !ma.isShiftDown();

			VertexSnapper snapper = new VertexSnapper(mRouteOwner.getBB(),
					ho, mEditVertexIndices);
			snapper.snapAll(getAGrid(), mRoutingAngle, dx, dy, limitMotion);
			return snapper.getVertices();
		}

		/**
		 * True when exactly one adjacent pair is selected under 90 degree routing; this enables
		 * the end-vertex duplication that keeps moved segments orthogonal.
		 */
		protected boolean editOrthoSeg() {
			return mEditVertexIndices.length == 2
					&& mEditVertexIndices[0] + 1 == mEditVertexIndices[1]
					&& mRoutingAngle == 90;
		}
	} // Mode for Wires

	/**
	 * Collects every port shape on the current layer whose pin is on the current net or connected
	 * to it through the hierarchy, across the owner and all its descendants; an empty list is
	 * returned without a net.
	 */
	protected LinkedList<HierPortShape> findCandidatesOfCurNet() {
		LinkedList<HierPortShape> candidates = new LinkedList<HierPortShape>();
		if (mNet == null) {
			return candidates;
		}

		// Need to do this each time the net changes
		HashSet<DevicePath> processed = new HashSet<DevicePath>();
		// The set skips any path already handled.
		for (DevicePath p : mRouteOwner.getDescendants(true)) {
			if (processed.contains(p)) {
				continue;
			}
			processed.add(p);
			// An empty path stands for the top level, whose template is the design itself.
			DeviceTemplate template = p.isEmpty() ? Design.getDesign(mView.getDb())
					: p.getLast().getTemplate();
			if (template == null) {
				continue;
			}
			for (PinTemplate pinTmplt : template.getPins()) {
				// Pins match by identity with the net or by a NetMap connection between the owner
				// and this path.
				if (mNet == pinTmplt.getNet()
						|| NetMap.isConnected(mNet, mRouteOwner,
								pinTmplt.getNet(), p)) {
					for (PortTemplate portTmplt : pinTmplt.getPortTemplates()) {
						for (LayerShape ls : portTmplt.getLayerShapes(mLayer)) {
							candidates.add(new HierPortShape(p, portTmplt, ls));
						}
					}
				}
			}
		}
		return candidates;
	}

	/**
	 * Replaces each interior right-angle corner with a 45 degree chamfer: two points placed
	 * bendLength back along each leg. For (0,0),(100,0),(100,100) without a minimum, both legs are
	 * 100, so bendLength is 50 and the path becomes (0,0),(50,0),(100,50),(100,100). Endpoints are
	 * kept and the path is rewritten in place.
	 */
	public static void smoothPathDeg45(APath path, Long minLength) {
		double EPS = 1.0e-6;
		ArrayList<APoint2D> pts = new ArrayList<APoint2D> ();
		APoint2D prePt = path.getPoint(0);
		int n = path.getPointCount();
		pts.add(prePt);
		for (int i = 1; i < n - 1; i++) {
			APoint2D curPt = path.getPoint(i);
			APoint2D nxtPt = path.getPoint(i + 1);
			// The difference between the directions to the two neighbours is 90 or 270 degrees
			// exactly at a right angle, allowing for tiny floating-point error.
			double angle = Math.abs(curPt.getAngle(prePt) - curPt.getAngle(nxtPt));
			if (Math.abs(angle - 90.0) < EPS || Math.abs(angle - 270.0) < EPS) {
				long bendLength = 0;
				// The minimum bend is used only when both legs are at least that long; otherwise
				// half the shorter leg is cut.
				if (minLength != null && Math.min(prePt.distance(curPt), nxtPt.distance(curPt)) >= minLength) {
					bendLength = minLength;
				} else {
					bendLength = Math.min(prePt.distance(curPt), nxtPt.distance(curPt)) / 2;
				}

				// Shrink a part from curPt to preMidPt
				long dx = prePt.getX() - curPt.getX();
				// The point is moved from the corner toward the previous point by the ratio
				// bendLength over the leg length.
				long dy = prePt.getY() - curPt.getY();
				double ratio = (double)bendLength / prePt.distance(curPt);
				APoint2D preMidPt = new APoint2D(curPt.getX() + dx * ratio, curPt.getY() + dy * ratio);

				// Shrink a part from curPt to NxtMidPt
				dx = nxtPt.getX() - curPt.getX();
				dy = nxtPt.getY() - curPt.getY();
				ratio = (double)bendLength / nxtPt.distance(curPt);
				APoint2D nxtMidPt = new APoint2D(curPt.getX() + dx * ratio, curPt.getY() + dy * ratio);
				pts.add(preMidPt);
				pts.add(nxtMidPt);
				// The next corner is measured from the second chamfer point, so consecutive bends
				// share the already shortened leg.
				curPt = nxtMidPt;
			} else {
				pts.add(curPt);
			}
			prePt = curPt;
		}
		pts.add(path.getPoint(n - 1));

		// Update path
		path.removeAllPoints();
		// The smoothed points replace the old ones in the same path object.
		path.addPoints(pts);
	}

	// Find the first valid candidate under the cursor to start the wire
	protected HierPortShape findCandidate(APoint2D worldPt) {

		// Without a net, every port template under the point within the owner is tested and the
		// smallest-area shape containing the point wins; with a net, only the cached net shapes
		// are tested and the first one containing the point is returned.
		Db db = mView == null ? null : mView.getDb();
		if (db == null) {
			return null;
		}
		if (mNet == null) {
			Design design = Design.getDesign(db);
			if (design == null) {
				return null;
			}
			HierPortShape best = null;
			double bestArea = Double.MAX_VALUE;

			DeviceRegionMap.ObjectFilter filter = new DeviceRegionMap.ObjectFilter();
			filter.addDbClass(db.getDbClass(PortTemplate.class));
			for (HierInst<DbObject> hinst : design.getObjectsAt(worldPt, filter)) {
				// Ports outside the owner's hierarchy are skipped once an owner is set.
				if (mRouteOwner != null && !mRouteOwner.contains(hinst.getPath())) {
					continue;
				}
				DbObject dbo = hinst.getDbObject();
				if (!(dbo instanceof PortTemplate)) {
					continue;
				}
				PortTemplate pt = (PortTemplate) dbo;

				for (LayerShape ls : pt.getLayerShapes(mLayer)) {

					// Transform test point to check inside
					AffineTransform xForm = hinst.getPath().getTransform();
					xForm.concatenate(pt.getLocalTransform());
					// The world point is mapped into the shape's own frame through the inverse of
					// path transform followed by port transform.
					APoint2D testPt = worldPt.transform(ATransformUtil.inverse(xForm));

					// If found a candidate, search for the smallest under this
					// position
					AGeom curGeom = ls.getGeom();
					if (curGeom.intersects(testPt)) {

						// Take if this is the best fit
						double curArea = curGeom.getArea();
						// The smallest area is preferred so a small pad inside a larger shape is
						// picked.
						if (curArea < bestArea) {
							best = new HierPortShape(hinst.getPath(), pt, ls);
							bestArea = curArea;
						}
					}
				}
			}
			return best;
		} else {
		/* Net wires */
			if (mNetShapesOnLayer == null) {
				// A net without computed candidates yields no candidate.
				return null;
			}
			for (HierPortShape hps : mNetShapesOnLayer) {
				APoint2D pt = worldPt.transform(ATransformUtil.inverse(hps.getAggregateShapeTransform()));
				if (hps.getGeom().intersects(pt)) {
					return hps;
				}
			}
		}
		return null;
	} // findCandidate

	/**
	 * Returns a vertex of a wire or bundle in world coordinates, or null for a missing object or
	 * an index outside the path.
	 */
	protected static APoint2D getWorldLoc(HierInst<DbObject> ho, int vertexIdx) {
		if (ho == null) {
			return null;
		}
		DbObject object = ho.second;
		APath shape = null;
		if (object instanceof Wire) {
			shape = ((Wire) object).getPath();
		} else {
			shape = ((Bundle) object).getPath();
		}

		if (vertexIdx < 0 || vertexIdx > shape.getPointCount() - 1) {
			return null;
		}
		APoint2D pt = shape.getPoint(vertexIdx);
		return ho.getPath().transformPt(pt);
	}

	/**
	 * A dragged vertex with its proposed world location; setters mark it modified.
	 */
	protected static class VertexLoc {

		int mVertexIdx = -1;
		APoint2D mLoc = null;
		boolean mModified = false;

		public VertexLoc(int idx, APoint2D loc) {
			mVertexIdx = idx;
			mLoc = loc;
		}

		public int getVertexIdx() {
			return mVertexIdx;
		}

		public APoint2D getLoc() {
			return mLoc;
		}

		public boolean isModified() {
			return mModified;
		}

		public void setVertexIdx(int idx) {
			mVertexIdx = idx;
			mModified = true;
		}

		public void setLoc(APoint2D loc) {
			mLoc = loc;
			mModified = true;
		}
	}

	/**
	 * Computes proposed world positions for a set of selected vertices under the grid, angle and
	 * bounds constraints, without touching the object; neighbours inside the set are read from the
	 * proposed positions.
	 */
	protected class VertexSnapper {

		protected ARect mBounds = null;
		protected HierInst<DbObject> mObject = null;
		protected LinkedList<VertexLoc> mVertices = null;
		/**
		 * Index lookup for the vertices in the set, used by getVertexLoc and isInSnapSet.
		 */
		protected HashMap<Integer, VertexLoc> mVertexIdx2Loc = null;

		public VertexSnapper(ARect worldBounds, HierInst<DbObject> object,
				int[] vertices) {
			mBounds = worldBounds;
			mObject = object;
			mVertices = new LinkedList<VertexLoc>();
			mVertexIdx2Loc = new HashMap<Integer, VertexLoc>();
			// Seeds each vertex with its current world location.
			for (int idx : vertices) {
				APoint2D loc = getWorldLoc(mObject, idx);
				VertexLoc vl = new VertexLoc(idx, loc);
				mVertices.add(vl);
				mVertexIdx2Loc.put(idx, vl);
			}
		}

		public LinkedList<VertexLoc> getVertices() {
			return mVertices;
		}

		// Snap the vertices to the grid and the constraint angle
		public void snapAll(AGrid grid, float constrainAngleDeg, long dx,
				long dy, boolean limitMotion) {
			// Snaps each vertex to the grid, then in 90 degree mode restricts one-segment moves to
			// the direction perpendicular to the segment, and finally either translates the
			// segment along its neighbours or moves each vertex with per-angle rules.
			long minX = Long.MIN_VALUE;
			long minY = Long.MIN_VALUE;
			long maxX = Long.MAX_VALUE;
			long maxY = Long.MAX_VALUE;

			APath shape = null;
			DbObject o = mObject.getDbObject();
			if (o instanceof Wire) {
				shape = ((Wire) o).getPath();
			} else {
				shape = ((Bundle) o).getPath(); // bundle
			}

			// The grid pass uses no anchor, so each vertex goes to its nearest grid point.
			if (grid != null) {
				for (VertexLoc vl : mVertices) {
					APoint2D newLoc = snap(new APoint2D(vl.getLoc()), null,
							grid, constrainAngleDeg);
					if (!newLoc.equals(vl.getLoc())) {
						vl.setLoc(newLoc);
					}
				}
			}

			// Only applies to a single segment under 90 degree routing when motion limiting is on.
			if (limitMotion && constrainAngleDeg == 90 && snappingOneSeg()) {
				VertexLoc v0 = mVertices.get(0);
				VertexLoc v1 = mVertices.get(1);
				APoint2D priorPt = v0.getVertexIdx() > 0 ? getVertexLoc(v0
						.getVertexIdx() - 1) : null;
				APoint2D nextPt = v1.getVertexIdx() < shape.getPointCount() - 1 ? getVertexLoc(v1
						.getVertexIdx() + 1)
						: null;

				// Horizontal
				if (v0.getLoc().getY() == v1.getLoc().getY()) {
					// A horizontal segment may move only vertically, so dx is dropped; the limits
					// then narrow to the y values of the neighbours, e.g. a segment at y=50 with
					// neighbours at y=0 and y=100 gets minY 0 and maxY 100.
					dx = 0;
					long curY = v0.getLoc().getY();
					if (priorPt != null) {
						// A neighbour at the same y sets no limit.
						if (priorPt.getY() < curY) {
							minY = priorPt.getY();
						} else if (priorPt.getY() > curY) {
							maxY = priorPt.getY();
						}
					}

					if (nextPt != null) {
						getVertexLoc(v1.getVertexIdx() + 1);
						if (nextPt.getY() < curY) {
							minY = Math.max(minY, nextPt.getY());
						} else if (nextPt.getY() > curY) {
							maxY = Math.min(maxY, nextPt.getY());
						}
					}
				}
				// Vertical
				else if (v0.getLoc().getX() == v1.getLoc().getX()) {
					// A vertical segment may move only horizontally, with x limits taken from the
					// neighbours.
					dy = 0;
					long curX = v0.getLoc().getX();
					if (priorPt != null) {
						if (priorPt.getX() < curX) {
							minX = priorPt.getX();
						} else if (priorPt.getX() > curX) {
							maxX = priorPt.getX();
						}
					}

					if (nextPt != null) {
						if (nextPt.getX() < curX) {
							minX = Math.max(minX, nextPt.getX());
						} else if (nextPt.getX() > curX) {
							maxX = Math.min(maxX, nextPt.getX());
						}
					}
				}
			}

			// Special logic for translating segments
			if (snappingOneSeg()) {
				// Translates both ends by the delta, then slides each end along its adjacent
				// segment by intersecting the shifted line with the line through the original end
				// and its outer neighbour, so neighbouring segments keep their direction.
				VertexLoc v0 = mVertices.get(0);
				VertexLoc v1 = mVertices.get(1);
				APoint2D origLoc0 = v0.getLoc();
				APoint2D origLoc1 = v1.getLoc();
				APoint2D newLoc0 = origLoc0.add(dx, dy);
				APoint2D newLoc1 = origLoc1.add(dx, dy);
				ALine newSeg = new ALine(newLoc0, newLoc1);
				// Example: segment (0,50)-(100,50) with neighbours (0,0) and (100,100), moved by
				// dy=20, gives the line y=70, which meets the neighbouring lines at (0,70) and
				// (100,70).
				if (v0.getVertexIdx() - 1 >= 0) {
					newLoc0 = newSeg.getIntersectLines(new ALine(origLoc0,
							getVertexLoc(v0.getVertexIdx() - 1)));
				}
				if (v1.getVertexIdx() + 1 < shape.getPointCount()) {
					newLoc1 = newSeg.getIntersectLines(new ALine(origLoc1,
							getVertexLoc(v1.getVertexIdx() + 1)));
				}
				// With neighbours on both sides both ends move only when both intersections exist;
				// parallel lines give null and leave the segment in place.
				if (v0.getVertexIdx() - 1 >= 0
						&& v1.getVertexIdx() + 1 < shape.getPointCount()) {
					if (newLoc0 != null && newLoc1 != null) {
						if (!newLoc0.equals(origLoc0)) {
							v0.setLoc(newLoc0);
						}
						if (!newLoc1.equals(origLoc1)) {
							v1.setLoc(newLoc1);
						}
					}
				} else if (v0.getVertexIdx() - 1 >= 0) {

					// Preserve segment length if at end
					if (newLoc0 != null) {
						// At an open path end the other vertex keeps its original offset,
						// preserving the segment's length and direction.
						v0.setLoc(newLoc0);
						long mx = newLoc0.getX() + origLoc1.getX()
								- origLoc0.getX();
						long my = newLoc0.getY() + origLoc1.getY()
								- origLoc0.getY();
						v1.setLoc(new APoint2D(mx, my));
					}
				} else if (v1.getVertexIdx() + 1 < shape.getPointCount()) {

					// Preserve segment length if at end
					if (newLoc1 != null) {
						v1.setLoc(newLoc1);
						long mx = newLoc1.getX() + origLoc0.getX()
								- origLoc1.getX();
						long my = newLoc1.getY() + origLoc0.getY()
								- origLoc1.getY();
						v0.setLoc(new APoint2D(mx, my));
					}
				}
			}

			// Endpoints or not in a set to drag
			else {
				// Moves each selected vertex by the delta and then fits it to its neighbours
				// according to the constraint angle.
				for (int dragVIdx = 0; dragVIdx < mVertices.size(); dragVIdx++) {
					VertexLoc vl = mVertices.get(dragVIdx);
					int vIdx = vl.getVertexIdx();
					APoint2D origLoc = vl.getLoc();
					APoint2D newLoc = origLoc.add(dx, dy);

					// Check that new position is on grid and necessary snap
					if (constrainAngleDeg == 90) {
						// The next vertex is ignored when it is itself being dragged, since its
						// final position is not known yet.
						APoint2D ptPrev = getVertexLoc(vl.getVertexIdx() - 1);
						APoint2D ptNext = null;
						if (!isInSnapSet(vIdx + 1)) {
							ptNext = getVertexLoc(vl.getVertexIdx() + 1);
						}
						// Colinear vertices at either end of the set are left at the raw moved
						// position.
						if (mVertices.size() > 0
								&& (dragVIdx == 0 || dragVIdx == mVertices
										.size() - 1)
								&& isColinearVertex(shape, vIdx)) {
							// Colinear end vertices of the set move freely
						} else if (ptPrev != null && ptNext != null) {
							// Neighbours on one horizontal or vertical line pin the matching
							// coordinate of the moved vertex to theirs.
							if (ptPrev.getY() == ptNext.getY()) {
								newLoc.setY(ptPrev.getY());
							} else if (ptPrev.getX() == ptNext.getX()) {
								newLoc.setX(ptPrev.getX());
							} else {
								// Otherwise the two corner points that make both joining segments
								// orthogonal are candidates; e.g. with neighbours (0,0) and
								// (100,50) and a moved vertex at (90,10), the options are (0,50)
								// and (100,0), and the nearer (100,0) is chosen.
								APoint2D ptOpt1 = new APoint2D(ptPrev.getX(),
										ptNext.getY());
								APoint2D ptOpt2 = new APoint2D(ptNext.getX(),
										ptPrev.getY());

								// Drop options outside the motion limits
								if (ptOpt1.getX() < minX
										|| ptOpt1.getX() > maxX
										|| ptOpt1.getY() < minY
										|| ptOpt1.getY() > maxY) {
									ptOpt1 = null;
								}
								if (ptOpt2.getX() < minX
										|| ptOpt2.getX() > maxX
										|| ptOpt2.getY() < minY
										|| ptOpt2.getY() > maxY) {
									ptOpt2 = null;
								}
								// Options outside the motion limits were dropped above; if both
								// survive the nearer one wins, and if none survive the raw
								// position stays.
								if (ptOpt1 != null && ptOpt2 != null) {
									newLoc
											.setLoc(newLoc.distance(ptOpt1) <= newLoc
													.distance(ptOpt2) ? ptOpt1
											: ptOpt2);
								} else if (ptOpt1 != null) {
									newLoc.setLoc(ptOpt1);
								} else if (ptOpt2 != null) {
									newLoc.setLoc(ptOpt2);
								}
							}
						} else if (ptPrev != null) {
							// With only one neighbour, the vertex is angle-snapped relative to
							// that neighbour.
							newLoc = snap(newLoc, ptPrev, grid,
									constrainAngleDeg);
						} else if (ptNext != null) {
							newLoc = snap(newLoc, ptNext, grid,
									constrainAngleDeg);
						}

						// Clamp to the motion limits
						if (newLoc.getX() < minX) {
							// Clamping keeps the vertex within the limits collected for
							// one-segment moves; the limits are unbounded otherwise.
							newLoc.setX(minX);
						}
						if (newLoc.getX() > maxX) {
							newLoc.setX(maxX);
						}
						if (newLoc.getY() < minY) {
							newLoc.setY(minY);
						}
						if (newLoc.getY() > maxY) {
							newLoc.setY(maxY);
						}
					}
					// Check that the new position is at a 45 degree angle
					else if (constrainAngleDeg == 45) {
						// Under 45 degree routing a neighbour in the set is ignored for the same
						// reason as in the 90 degree case.
						APoint2D ptPrev = vIdx > 0 ? getVertexLoc(vIdx - 1)
								: null;
						APoint2D ptNext = !isInSnapSet(vIdx + 1) ? getVertexLoc(vIdx + 1)
								: null;
						ALine linePrev = null;
						ALine lineNext = null;
						// A neighbour is used as anchor only when the direction to it is already
						// within SNAP_EPS_DEG of a 45 degree multiple on screen.
						if (ptPrev != null
								&& suitableForSnap(newLoc, ptPrev,
										constrainAngleDeg)) {
							newLoc = snap(newLoc, ptPrev, grid,
									constrainAngleDeg);
							linePrev = new ALine(ptPrev, newLoc);
						}
						if (ptNext != null
								&& suitableForSnap(newLoc, ptNext,
										constrainAngleDeg)) {
							newLoc = snap(newLoc, ptNext, grid,
									constrainAngleDeg);
							lineNext = new ALine(ptNext, newLoc);
						}
						// With both neighbours snapped, the intersection of the two constrained
						// lines satisfies both; if they are parallel the last snapped position
						// stays.
						if (linePrev != null && lineNext != null) {

							// Use the intersection of both constrained lines
							APoint2D loc = linePrev.getIntersectLines(lineNext);
							if (loc != null) {
								newLoc = loc;
							}
						}

					} else {
						// With any-angle routing, snap falls through to plain grid snapping or
						// clamping into the bounds.
						newLoc = snap(newLoc, origLoc, grid,
								constrainAngleDeg);
					}
					// Only an actual change marks the vertex modified.
					if (!newLoc.equals(origLoc)) {
						vl.setLoc(newLoc);
					}
				}
			}
		}

		/**
		 * Prefers the proposed position of a vertex in the set and otherwise reads the object's
		 * current world position.
		 */
		protected APoint2D getVertexLoc(int vertexIdx) {
			VertexLoc vl = mVertexIdx2Loc.get(vertexIdx);
			if (vl != null) {
				return vl.getLoc();
			}
			return getWorldLoc(mObject, vertexIdx);
		}

		protected boolean isInSnapSet(int vertexIdx) {
			return mVertexIdx2Loc.containsKey(vertexIdx);
		}

		/**
		 * True only for two selected vertices that are adjacent in the path.
		 */
		protected boolean snappingOneSeg() {
			return mVertices.size() == 2
					&& mVertices.get(0).getVertexIdx() + 1 == mVertices.get(1)
							.getVertexIdx();
		}

		/**
		 * Uses the owner bounds given to the constructor.
		 */
		public APoint2D snap(APoint2D pt, APoint2D ptAnchor, AGrid grid,
				float constrainAngleDeg) {
			return InteractiveRouteEditMode.snap(pt, ptAnchor, grid, mBounds,
					constrainAngleDeg);
		}
	} // end of Vertex Set

	/**
	 * Draws the path one segment at a time with a round-capped stroke of the object's width (at
	 * least one pixel) and collects the screen position of every vertex into screenPts when a list
	 * is given.
	 */
	protected void drawWire(Graphics2D g, HierInst<DbObject> hwire,
			LinkedList<Point> screenPts) {
		APath shape = null;
		DevicePath devPath = null;
		if (mUsingWires) {
			Wire wire = (Wire) hwire.getDbObject();
			devPath = hwire.getPath();
			shape = wire.getPath();
		} else {
			Bundle bundle = (Bundle) hwire.getDbObject();
			devPath = hwire.getPath();
			shape = bundle.getPath();
		}
		// Very thin routes would otherwise disappear at low zoom, so the stroke is at least one
		// pixel.
		int screenWidth = getScreenLen(shape.getWidth());
		if (screenWidth == 0) {
			screenWidth = 1;
		}
		GeneralPath screenPath = new GeneralPath();
		Point prevPt = null;
		Stroke oldStroke = g.getStroke();
		g.setStroke(new BasicStroke(screenWidth, BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
		g.setColor(new Color(255, 255, 255, 128)); // semi transparent white
		for (APoint2D pt : shape.getPoints()) {
			APoint2D worldPoint = devPath.transformPt(pt);
			Point screenPt = getScreenPoint(worldPoint);
			if (prevPt != null) {
				screenPath.moveTo(prevPt.x, prevPt.y);
				screenPath.lineTo(screenPt.x, screenPt.y);
				g.draw(screenPath);
				screenPath.reset();
			}
			prevPt = screenPt;
			if (screenPts != null) {
				screenPts.add(screenPt);
			}
		}
		g.setStroke(oldStroke);
	} // drawWire

	// drawHandles for route design
	protected void drawHandles(Graphics2D g, LinkedList<Point> handlePts,
			int[] highlightVertices) {

		// Draws a dashed white band along each consecutive pair of highlighted vertices, then a
		// handle at every vertex, highlighted ones in yellow and the rest in cyan.
		Color oldColor = g.getColor();
		Composite oldComposite = g.getComposite();
		g.setPaintMode();

		if (highlightVertices != null && highlightVertices.length > 1) {
			APath shape = getPath(getEditObject());
			int screenWidth = Math.max(1, getScreenLen(shape.getWidth()));
			g.setColor(Color.WHITE);
			Stroke oldStroke = g.getStroke();
			g.setStroke(new BasicStroke(screenWidth, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_ROUND, 1f, DASH_PATTERN, 0f));
			for (int curVertex = 1; curVertex < highlightVertices.length; curVertex++) {
				int i0 = highlightVertices[curVertex - 1];
				int i1 = highlightVertices[curVertex];
				// Indices outside the collected screen points are skipped rather than failing.
				if (i0 < 0 || i1 < 0 || i0 >= handlePts.size()
						|| i1 >= handlePts.size()) {
					continue;
				}
				Point p0 = handlePts.get(i0);
				Point p1 = handlePts.get(i1);
				GeneralPath screenPath = new GeneralPath();
				screenPath.moveTo(p0.x, p0.y);
				screenPath.lineTo(p1.x, p1.y);
				g.draw(screenPath);
			}
			g.setStroke(oldStroke);
		}

		// Draw handles for each vertex
		int idx = -1;
		// Handle indices follow the order in which drawWire collected the points, which matches
		// the path's vertex order.
		for (Point pt : handlePts) {
			idx++;
			if (highlightVertices != null
					&& ArrayUtils.contains(highlightVertices, idx)) {
				g.setColor(HIGHLIGHT_COLOR);
			} else {
				g.setColor(Color.CYAN);
			}
			drawHandle(g, pt);
		}
		g.setComposite(oldComposite);
		g.setColor(oldColor);
	}

	/**
	 * Fills the inner square in the current colour and outlines the full square in black.
	 */
	protected void drawHandle(Graphics2D g, Point pt) {
		Color oldColor = g.getColor();
		// With HANDLE_SIZE 7, half is 3: the fill covers 5 by 5 pixels starting at x-2, and the
		// outline spans x-3 to x+3.
		int half = HANDLE_SIZE / 2;
		g.fillRect(pt.x - half + 1, pt.y - half + 1, HANDLE_SIZE - 2, HANDLE_SIZE - 2);

		g.setColor(Color.BLACK);
		g.drawRect(pt.x - half, pt.y - half, HANDLE_SIZE - 1, HANDLE_SIZE - 1);

		g.setColor(oldColor);
	}

	/**
	 * Draws a bull's-eye at the target with a white cross through it and, when a cursor exists, an
	 * XOR line from the cursor to the target in the given colour; the graphics state it changes is
	 * restored afterwards.
	 */
	protected void drawTarget(Graphics2D g, Color c) {
		if (mTargetPt == null) {
			return;
		}
		Color oldColor = g.getColor();
		AffineTransform oldTransform = g.getTransform();
		Object oldAntiAliasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Draw target marker
		Point targetPt = mView.getCanvas().getXForm().getScreenPt(mTargetPt);
		// Three filled discs of diameter 19, 13 and 7 pixels, alternating red and white, centred
		// on the target.
		g.setColor(Color.RED);
		g.fillArc(targetPt.x - 9, targetPt.y - 9, 19, 19, 0, 360);
		g.setColor(Color.WHITE);
		g.fillArc(targetPt.x - 6, targetPt.y - 6, 13, 13, 0, 360);
		g.setColor(Color.RED);
		g.fillArc(targetPt.x - 3, targetPt.y - 3, 7, 7, 0, 360);

		g.setColor(Color.WHITE);
		g.drawLine(targetPt.x - 12, targetPt.y, targetPt.x + 12, targetPt.y);
		g.drawLine(targetPt.x, targetPt.y - 12, targetPt.x, targetPt.y + 12);
		// XOR drawing lets the same line be erased by drawing it again.
		if (mCursorPt != null) {
			g.setXORMode(Color.WHITE);
			g.setColor(c);
			Point cursorPt = mView.getCanvas().getXForm().getScreenPt(
					mCursorPt);
			g.drawLine(cursorPt.x, cursorPt.y, targetPt.x, targetPt.y);
		}
		g.setPaintMode();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasing);
		g.setTransform(oldTransform);
		g.setColor(oldColor);
	}

	/**
	 * Floating window that shows the current routing options and opens the select dialogs; in
	 * bundle mode only the angle row is shown.
	 */
	protected class OptionsUI extends AFloatWindow {

		protected JTextField mTxtDevice;
		protected JTextField mTxtNet;
		protected JTextField mTxtLayer;
		protected JTextField mTxtGrid;
		protected JTextField mTxtWidth;
		protected JTextField mTxtAngle;
		protected JToggleButton mBtnNewTrace;
		protected JButton mBtnReset;
		protected JButton mBtnChangeDevice;

		/**
		 * Owned by the view's window so it stays with it; the New toggle switches between new-wire
		 * and edit-wire modes, and Reset clears all options.
		 */
		public OptionsUI() {
			super((Window) UIUtil.getAncestorOfType(
					mView.getComponent(), Window.class));
			// The window is pinned and the user cannot unpin it.
			this.setPinnable(false);
			this.setPinned(true);
			this.setTitle("Route Editing");
			GridBagManager l = GridBagManager.layout(getContentPane());
			Insets smallInsets = new Insets(2, 2, 2, 2);
			l.pushFillX();

			if (mUsingWires) {
				l.add("Device:", GridBagManager.LEFT.insets(smallInsets));
				mTxtDevice = l.add(createTextDisplay(), GridBagManager.FILLX.insets(smallInsets));
				mBtnChangeDevice = l.add(createChangeButton(), GridBagManager.LEFT.insets(smallInsets));
				mBtnChangeDevice.addActionListener(e -> selectDevice(null));
				l.newline();
				l.add("Net:", GridBagManager.LEFT.insets(smallInsets));
				mTxtNet = l.add(createTextDisplay(), GridBagManager.FILLX.insets(smallInsets));
				l.newline();
				l.add("Layer:", GridBagManager.LEFT.insets(smallInsets));
				mTxtLayer = l.add(createTextDisplay(), GridBagManager.FILLX.insets(smallInsets));
				JButton btnChangeLayer = l.add(createChangeButton(), GridBagManager.LEFT.insets(smallInsets));
				btnChangeLayer.addActionListener(e -> selectLayer(false));
				l.newline();
				l.add("Grid:", GridBagManager.LEFT.insets(smallInsets));
				mTxtGrid = l.add(createTextDisplay(), GridBagManager.FILLX.insets(smallInsets));
				JButton btnChangeGrid = l.add(createChangeButton(), GridBagManager.LEFT.insets(smallInsets));
				btnChangeGrid.addActionListener(e -> selectGrid(false));
				l.newline();
				l.add("Width:", GridBagManager.LEFT.insets(smallInsets));
				mTxtWidth = l.add(createTextDisplay(), GridBagManager.FILLX.insets(smallInsets));
				JButton btnChangeWidth = l.add(createChangeButton(), GridBagManager.LEFT.insets(smallInsets));
				btnChangeWidth.addActionListener(e -> selectRouteWidth(false));
				l.newline();
			}

			// Angle
			l.add("Angle:", GridBagManager.LEFT.insets(smallInsets));
			mTxtAngle = l.add(createTextDisplay(), GridBagManager.FILLX.insets(smallInsets));
			JButton btnChangeAngle = l.add(createChangeButton(), GridBagManager.LEFT.insets(smallInsets));
			btnChangeAngle.addActionListener(e -> selectRouteAngle(false));
			l.popNl();
			// The New and Reset buttons exist only for wires; updateData relies on this flag
			// before touching them.
			if (mUsingWires) {
				l.pushFillX();
				mBtnNewTrace = l.add((JToggleButton) initCmdButton(new JToggleButton("New")));

				mBtnNewTrace.addActionListener(e -> {
					setEditMode(mBtnNewTrace.isSelected() ? new NewWireMode()
							: new EditWireMode());
				});
				l.addFillX();
				mBtnReset = l.add((JButton) initCmdButton(new JButton("Reset")));
				mBtnReset.addActionListener(e -> resetRouteOptions());
				l.popNl();
			}
			l.addFillAll();
			pack();
			// The window is placed at the view's top-left corner in screen coordinates, shifted
			// left by its own width, and then kept on screen.
			Point loc = new Point();
			SwingUtilities.convertPointToScreen(loc, mView);
			loc.x -= getWidth();
			setLocation(loc);
			UIUtil.verifyWindowOnScreen(this);
			initListener();
			updateData();
			setVisible(true);
		}

		/**
		 * Read-only field; values change only through updateData.
		 */
		protected JTextField createTextDisplay() {
			JTextField txt = new JTextField(10);
			txt.setEditable(false);
			return txt;
		}

		/**
		 * Compact "…" button with a smaller font and tight margins.
		 */
		protected JButton createChangeButton() {
			JButton btn = new JButton("\u2026");
			btn.setFont(getFont().deriveFont(getFont().getSize2D() - 2f));
			btn.setMargin(new Insets(0, 1, 0, 1));
			return btn;
		}

		protected <T extends AbstractButton> T initCmdButton(T btn) {
			Font font = btn.getFont();
			font = font.deriveFont(font.getSize2D() - 2f);
			btn.setFont(font);
			btn.setMargin(new Insets(1, 1, 1, 1));
			return btn;
		}

		/**
		 * On close the field is reset, so the context menu shows the window as hidden and
		 * updateOptionsUI becomes a no-op; the listener then removes itself.
		 */
		protected void initListener() {
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					mOptionsUI = null;
					OptionsUI.this.removeWindowListener(this);
				}
			});
		}

		/**
		 * Mirrors the option fields into the text boxes; skipped when the view has no design.
		 * Wire-only rows are touched only in wire mode, where they exist.
		 */
		public void updateData() {
			Db db = mView == null ? null : mView.getDb();
			Design design = db == null ? null : Design.getDesign(db, false);
			if (design == null) {
				return;
			}
			if (mUsingWires) {
				String devName = "";
				if (mRouteOwner != null && !mRouteOwner.isEmpty()) {
					devName = mRouteOwner.getLast().getName();
				}
				updateText(mTxtDevice, devName);
				String netName = "";
				if (mNet != null) {
					netName = mNet.getName();
				}
				updateText(mTxtNet, netName);
				String layerName = "";
				if (mLayer != null) {
					layerName = mLayer.getName();
				}
				updateText(mTxtLayer, layerName);
				String gridName = "";
				if (mGrid != null) {
					gridName = mGrid.getDesc(mView.getUnit());
				}
				updateText(mTxtGrid, gridName);
				String width = "";
				if (mRouteWidth > 0) {
					width = mView.getUnit().toUserStr(mRouteWidth);
				}
				updateText(mTxtWidth, width);
				// The owner cannot be changed while a wire is being edited.
				mBtnChangeDevice.setEnabled(getEditWire() == null);
				mBtnNewTrace.setSelected(mMode instanceof NewWireMode);
			}
			// An angle without a RoutingAngle constant leaves the previous text.
			RoutingAngle ra = RoutingAngle.valueOf(mRoutingAngle);
			if (ra != null) {
				updateText(mTxtAngle, ra.toString());
			}
		}

		/**
		 * Skipping identical text avoids resetting the caret needlessly; the caret moves to 0 so
		 * long names show their beginning.
		 */
		protected void updateText(JTextComponent txtComp, String newText) {
			if (newText == null) {
				newText = "";
			}
			if (txtComp.getText().equals(newText)) {
				return;
			}
			txtComp.setText(newText);
			txtComp.setCaretPosition(0);
		}
	} // options UI

	// ------------------------------------------------------------------------
	// Inner classes
	// ------------------------------------------------------------------------

	protected class Overlay extends GridOverlay {

		/**
		 * Read once from the user preferences when the overlay is created, defaulting to off.
		 */
		protected boolean mSpotlight = Settings.<Boolean> get("UserPreferences",
				"EnableSpotlights", false);
		/**
		 * Screen location where the XOR cursor cross is currently drawn, or null; needed to erase
		 * it before drawing it elsewhere.
		 */
		protected Point mDrawnCursorLoc = null;

		public Overlay(NamedGrid grid) {
			super(InteractiveRouteEditMode.this.mView, null, null);
		}

		// Spot Light

		public void setSpotlight(boolean b) {
			mSpotlight = b;
		}

		/**
		 * Paints in layers: base overlay, pre-paint hook, spotlight around the owner's bounds, the
		 * sub-mode, the cursor cross and the post-paint hook; everything after the base is skipped
		 * while the view is being navigated.
		 */
		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			// During navigation only the base overlay is drawn.
			if (isNavigationInProgress()) {
				return;
			}
			if (!(graphics instanceof Graphics2D)) {
				assert (false);
				return;
			}
			Graphics2D g = (Graphics2D) graphics;

			// Paint pre paint
			if (mPrePaint != null) {
				mPrePaint.paintOverlay(g);
			}

			// Paint spotlight
			if (mSpotlight && mRouteOwner != null) {
				DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
				ARect viewBounds = mView.getViewBounds();
				ARect deviceBounds = mRouteOwner.getBB();
				SpotLight.spotlight(g, viewBounds, deviceBounds, xform);
			}

			// Paint the mode
			if (mMode != null) {
				mMode.paintOverlay(g);
			}

			// Draw cursor
			mDrawnCursorLoc = null;
			// The repaint has already wiped the old cross, so mDrawnCursorLoc is reset first and
			// the cross is drawn fresh instead of being erased.
			drawRoutingCursor(g);

			// Paint post paint
			if (mPostPaint != null) {
				mPostPaint.paintOverlay(g);
			}
		}

		/**
		 * Uses XOR so drawing the cross twice at the same spot erases it: the old cross is erased
		 * when the cursor moved, then the new one is drawn.
		 */
		protected void drawRoutingCursor(Graphics2D gIn) {

			// Without a graphics argument the component's own graphics are used and disposed at
			// the end.
			Graphics2D g = gIn != null ? gIn : (Graphics2D) getGraphics();
			if (g == null) {
				return;
			}
			APoint2D clw = mCursorPt; // Current location
			Point cl = clw == null ? null : mView.getCanvas().getXForm().getScreenPt(clw);

			// Draw line
			Color oldColor = g.getColor();
			g.setColor(CURSOR_COLOR);
			g.setXORMode(CURSOR_COLOR_XOR);

			// Is there a point previously drawn at location
			if (mDrawnCursorLoc != null && !mDrawnCursorLoc.equals(cl)) {
				// Drawing at the old location again removes the previous cross.
				drawCursor(g, mDrawnCursorLoc);
				mDrawnCursorLoc = null;
			}

			// Is there a new point to draw
			if (cl != null && !cl.equals(mDrawnCursorLoc)) {
				// The remembered location is updated so the next call can erase this cross.
				drawCursor(g, cl);
				mDrawnCursorLoc = cl;
			}

			// Clean up graphics
			g.setColor(oldColor);
			g.setPaintMode();
			// Only graphics obtained here are disposed; a caller's graphics are left alone.
			if (gIn == null) {
				g.dispose();
			}
		}

		/**
		 * Four 7-pixel legs around the location, leaving the centre pixel undrawn.
		 */
		protected void drawCursor(Graphics2D g, Point loc) {
			// Horizontal
			g.drawLine(loc.x - CURSOR_LEG_SIZE, loc.y, loc.x - 1, loc.y);
			g.drawLine(loc.x + 1, loc.y, loc.x + CURSOR_LEG_SIZE, loc.y);
			// Vertical
			g.drawLine(loc.x, loc.y - CURSOR_LEG_SIZE, loc.x, loc.y - 1);
			g.drawLine(loc.x, loc.y + 1, loc.x, loc.y + CURSOR_LEG_SIZE);
		}

	} // Cursor

	// ------------------------------------------------------------------------
	// Defines
	// ------------------------------------------------------------------------

	static final Color CURSOR_COLOR = Color.RED;
	static final Color CURSOR_COLOR_XOR = Color.WHITE;
	static final int CURSOR_LEG_SIZE = 7;
	static final Color HIGHLIGHT_COLOR = Color.YELLOW;
	static final Color DRAG_COLOR = Color.RED;
	/**
	 * Half-transparent white used to paint candidate shapes before their outlines.
	 */
	static final Color CANDIDATE_COLOR = AColor.withAlpha(Color.WHITE, 128);
	static final Color CANDIDATE_OUTLINE_COLOR = Color.WHITE;

	// ------------------------------------------------------------------------
	// Interface: Utility
	// ------------------------------------------------------------------------

	public static interface EditListener {
		/**
		 * Called with the hierarchical edit wire, or null, each time the edited object changes or
		 * is cleared.
		 */
		public void editWire(HierInst<Wire> hw);
	}

	/**
	 * Null-safe equality: two nulls are equal, one null is not.
	 */
	public boolean sameWire(HierInst<Wire> wa, HierInst<Wire> wb) {
		if (wa == null && wb == null) {
			return true;
		}
		if (wa != null && wb != null) {
			return wa.equals(wb);
		}
		return false;
	}

	public boolean sameBundle(HierInst<Bundle> wa, HierInst<Bundle> wb) {
		if (wa == null && wb == null) {
			return true;
		}
		if (wa != null && wb != null) {
			return wa.equals(wb);
		}
		return false;
	}

	/**
	 * Snaps with the current grid, angle and owner bounds, without target snapping.
	 */
	public APoint2D snap(APoint2D pt, APoint2D ptAnchor) {
		ARect devBounds = mRouteOwner == null ? null : mRouteOwner.getBB();
		AGrid grid = mGrid == null ? null : mGrid.getGrid();
		return snap(pt, ptAnchor, grid, devBounds, mRoutingAngle);
	}

	/**
	 * Clears every option and restarts edit mode. The net is cleared after the owner, which is
	 * fine because a null net needs no owner to recompute candidates.
	 */
	protected void resetRouteOptions() {
		setTarget(null);
		setRouteWidth(0);
		setGrid(null);
		setLayer(null);
		setDevice(null);
		setNet(null);
		setEditMode(new EditWireMode());
	}

	// Draws lines from the anchor to the neighbors of the given vertex of another wire
	protected int drawLinesToNeighborVertices(Graphics2D g, Point anchorPt,
			APair<Wire, Integer> baseWireVertex, DevicePath dpathContext) {
		// Draws lines from the anchor to the vertices before and after the given vertex of the
		// other wire and returns how many were drawn, zero to two; points are placed using the
		// edit object's device path.
		APath otherWireShape = baseWireVertex.first.getPath();
		int refPtIdx = baseWireVertex.second;
		APoint2D prevPt = otherWireShape.getPointBefore(refPtIdx);
		APoint2D nextPt = otherWireShape.getPointAfter(refPtIdx);
		LinkedList<APoint2D> otherWirePts = new LinkedList<APoint2D>();
		if (prevPt != null) {
			otherWirePts.add(prevPt);
		}
		if (nextPt != null) {
			otherWirePts.add(nextPt);
		}
		for (APoint2D otherWirePt : otherWirePts) {
			Point otherScreenPt = getScreenPoint(dpathContext.transformPt(otherWirePt));
			g.drawLine(anchorPt.x, anchorPt.y, otherScreenPt.x, otherScreenPt.y);
		}
		return otherWirePts.size();
	}

	// Checks whether an interior vertex lies (nearly) on the line through its neighbors
	public static boolean isColinearVertex(APath path, int vertexIdx) {
		// Only interior vertices can be colinear; the first and last always return false.
		if (vertexIdx > 0 && vertexIdx < path.maxPtIdx()) {
			APoint2D before = path.getPoint(vertexIdx - 1);
			APoint2D ref = path.getPoint(vertexIdx);
			APoint2D end = path.getPoint(vertexIdx + 1);
			return isApproxColinearVertex(before, end, ref);
		}
		return false;
	}

	// Same as above, testing the given location in place of the vertex
	public static boolean isColinearVertex(APath path, int vertexIdx, APoint2D ref) {
		if (vertexIdx > 0 && vertexIdx < path.maxPtIdx()) {
			APoint2D before = path.getPoint(vertexIdx - 1);
			APoint2D end = path.getPoint(vertexIdx + 1);
			return isApproxColinearVertex(before, end, ref);
		}
		return false;
	}

	/**
	 * Exactly colinear points pass at once; otherwise the distance from the point to the closest
	 * point that closestOnLineTo returns must be under 1 or under SNAP_EPS_COLINEAR of the
	 * neighbour span. With ends (0,0) and (1000,0), a point at (500,20) is 20 away, below 30, so
	 * it passes; (500,40) does not.
	 */
	public static boolean isApproxColinearVertex(APoint2D st, APoint2D ed, APoint2D pt) {
		if (APoint2D.isColinear(st, ed, pt)) {
			return true;
		}
		ALine seg = new ALine(st, ed);
		APoint2DDouble proj = seg.closestOnLineTo(pt, false);
		double len = seg.getLengthD();
		double v = pt.distance((long) proj.getX(), (long) proj.getY());
		// The absolute bound of 1 covers short spans, where 3% would round to nothing.
		return v < 1 || v < len * SNAP_EPS_COLINEAR;
	}

	/**
	 * Compares the direction from anchor to point, measured in screen pixels, with the nearest
	 * multiple of the constraint angle; e.g. with 45 degrees, 50 rounds to 45 and passes (5 < 8),
	 * while 60 also rounds to 45 and fails (15).
	 */
	protected boolean suitableForSnap(APoint2D pt, APoint2D ptAnchor,
			float constraintAngleDeg) {
		// Go to screen coords
		Point screenPt = getScreenPoint(pt);
		Point screenAnchorPt = getScreenPoint(ptAnchor);

		pt = new APoint2D(screenPt.x, screenPt.y);
		ptAnchor = new APoint2D(screenAnchorPt.x, screenAnchorPt.y);
		double a0 = ptAnchor.getAngle(pt);
		// Adding half the step before flooring rounds to the nearest multiple, and normDeg keeps
		// the result comparable across the 0/360 seam.
		double snapAngleDegrees = AGeomUtil.normDeg(Math.floor((a0 + (constraintAngleDeg / 2)) / constraintAngleDeg) * constraintAngleDeg);
		// The second test catches a direction just below 360 being compared with a multiple
		// normalised to 0.
		return Math.abs(snapAngleDegrees - a0) < SNAP_EPS_DEG
				|| Math.abs(snapAngleDegrees - a0) > (360 - SNAP_EPS_DEG);
	}

	/**
	 * Convenience overload without target snapping.
	 */
	public static APoint2D snap(APoint2D worldPoint, APoint2D anchor,
			AGrid grid, ARect bounds, float constrainAngle) {
		return snap(worldPoint, anchor, grid, bounds, constrainAngle, null, 0);
	}

	/**
	 * Snaps a world point by case: with an anchor and a non-zero angle it is constrained to the
	 * nearest allowed direction, stepped along grid-aligned distances when a grid exists; without
	 * an anchor or angle it is grid-snapped or clamped into the bounds. The passed point is
	 * modified in place in the grid-step and clamp branches.
	 */
	public static APoint2D snap(APoint2D worldPoint, APoint2D anchor,
			AGrid grid, ARect bounds, float constrainAngle, APoint2D tgt,
			long optSnapDist) {
		// A null point passes through as null.
		if (worldPoint == null) {
			return null;
		}

		// The angle constraint needs an anchor; any-angle mode uses the generic grid branch.
		if (anchor != null && constrainAngle != 0) {

			// On grid, snap to the nearest grid at that angle
			if (grid != null) {

				// Find the grid-aligned step length along the snap angle
				long d;
				// The bounds' Manhattan extent is passed to findAngleDist; without bounds 0 is
				// passed.
				long max = bounds == null ? 0 : bounds.getLL().manhattanDistance(bounds.getUR());
				double a0 = anchor.getAngle(worldPoint);
				// Adding half the step before truncation picks the multiple nearest to the current
				// direction.
				double snapAngleDegrees = (int) ((a0 + (constrainAngle / 2)) / constrainAngle) * constrainAngle;
				double snapAngle = Math.toRadians(snapAngleDegrees);
				double snapTan = Math.tan(snapAngle);
				// d is the shortest distance along the snapped direction that lands on grid
				// points; with a 10 by 10 grid at 45 degrees it is 14.
				d = findAngleDist(grid, snapTan, max);
				if (d != 0) {
					// The anchor distance is rounded to a multiple of d and the point is rebuilt
					// along the snapped direction from the anchor.
					long l0 = worldPoint.distance(anchor);
					long l1 = AGridUtil.getNearestSpacing(l0, d);
					long dy = Math.round(l1 * Math.sin(snapAngle));
					long dx = Math.round(l1 * Math.cos(snapAngle));
					worldPoint.setX(anchor.getX() + dx);
					worldPoint.setY(anchor.getY() + dy);

					// Step back toward the anchor until inside the bounds
					while (bounds != null && !bounds.contains(worldPoint)) {
						// Each step shortens the run by one grid step until the point lies inside
						// the bounds.
						l1 -= d;
						dy = Math.round(l1 * Math.sin(snapAngle));
						dx = Math.round(l1 * Math.cos(snapAngle));
						worldPoint.setX(anchor.getX() + dx);
						worldPoint.setY(anchor.getY() + dy);
					}
				} else {
					// No grid-aligned step exists, so the point collapses onto the anchor.
					worldPoint.setX(anchor.getX());
					worldPoint.setY(anchor.getY());
				}
			} else {

				// Otherwise snap to clean angles
				worldPoint = snapToAngle(worldPoint, anchor, constrainAngle);

				// Snap to nearby target
				if (tgt != null && optSnapDist > 0) {
					// Target snapping needs a target and a positive snap distance, which Shift
					// disables.
					ALine curSeg = new ALine(anchor, worldPoint);
					if (curSeg.intersects(tgt)) {

						// Snap to the target if close enough
						if (tgt.distance(worldPoint) <= optSnapDist) {
							worldPoint.setLoc(tgt);
						}
					}

					// See if target is closest to this line via a perpendicular at the
					// point
					else {
						// When the segment misses the target, the point from curSeg.shortest(tgt,
						// false).getP1() replaces the cursor if it lies within the snap distance.
						ALine shortest = curSeg.shortest(tgt, false);
						APoint2D pt = shortest.getP1();
						if (pt.distance(worldPoint) <= optSnapDist) {
							worldPoint.setLoc(pt);
						}
					}
				}

				// If out of bounds, go to intersection with bounds
				if (bounds != null && !bounds.contains(worldPoint)) {
					// Each edge the point is beyond is replaced by the intersection of the
					// anchor-to-point line with that edge, keeping the snapped direction; when the
					// line does not meet the edge, the coordinate is clamped instead.
					ALine l = new ALine(anchor, worldPoint);
					if (worldPoint.getX() < bounds.left()) {
						APoint2D p = bounds.leftEdge().getIntersectLines(l);
						if (p != null) {
							worldPoint = p;
						} else {
							worldPoint.setX(bounds.left());
						}
					}
					if (worldPoint.getX() > bounds.right()) {
						APoint2D p = bounds.rightEdge().getIntersectLines(l);
						if (p != null) {
							worldPoint = p;
						} else {
							worldPoint.setX(bounds.right());
						}
					}
					if (worldPoint.getY() < bounds.bottom()) {
						APoint2D p = bounds.bottomEdge().getIntersectLines(l);
						if (p != null) {
							worldPoint = p;
						} else {
							worldPoint.setY(bounds.bottom());
						}
					}
					if (worldPoint.getY() > bounds.top()) {
						APoint2D p = bounds.topEdge().getIntersectLines(l);
						if (p != null) {
							worldPoint = p;
						} else {
							worldPoint.setY(bounds.top());
						}
					}
				}
			}
		}

		// Otherwise use the generic grid
		else if (grid != null) {
			// Without an anchor or angle constraint, the grid does the snapping within the bounds.
			worldPoint = grid.snapToGrid(worldPoint, bounds);
		} else if (bounds != null && !bounds.contains(worldPoint)) {
			// Without a grid the point is clamped to the bounds edge by edge.
			if (worldPoint.getX() < bounds.left()) {
				worldPoint.setX(bounds.left());
			}
			if (worldPoint.getX() > bounds.right()) {
				worldPoint.setX(bounds.right());
			}
			if (worldPoint.getY() < bounds.bottom()) {
				worldPoint.setY(bounds.bottom());
			}
			if (worldPoint.getY() > bounds.top()) {
				worldPoint.setY(bounds.top());
			}
		}

		return worldPoint;
	} // snap

	/**
	 * Rotates the point about the anchor onto the nearest allowed direction, keeping its distance
	 * to the anchor; e.g. with 90 degrees, a direction of 80 becomes 90 by a 10 degree rotation.
	 */
	protected static APoint2D snapToAngle(APoint2D pt, APoint2D ptAnchor,
			float snapAngleDeg) {
		// Adding half the step before flooring rounds to the nearest multiple of the constraint
		// angle.
		double a0 = ptAnchor.getAngle(pt);
		double snapAngleDegrees = Math.floor((a0 + (snapAngleDeg / 2)) / snapAngleDeg) * snapAngleDeg;
		double snapAngle = Math.toRadians(snapAngleDegrees);
		AffineTransform trans = new AffineTransform();
		double[] ptSrc = { pt.getX(), pt.getY() };
		double[] ptDst = new double[2];
		// The rotation angle is the difference between the snapped and the actual direction,
		// centred on the anchor.
		trans.rotate(snapAngle - Math.toRadians(a0), ptAnchor.getX(),
				ptAnchor.getY());
		trans.transform(ptSrc, 0, ptDst, 0, 1);
		return new APoint2D(ptDst[0], ptDst[1]);
	}

	/**
	 * Finds the length of the shortest step along a direction with tangent tan whose end lies on
	 * the grid; tangents above 1 are replaced by their reciprocal. With a 10 by 10 grid at 45
	 * degrees, x=10 gives y=10, a multiple of 10, so the result is round(hypot(10,10)) = 14; at 0
	 * degrees the result is the x spacing.
	 */
	protected static long findAngleDist(AGrid grid, double tan, long max) {
		if (tan > 1) {
			tan = 1 / tan;
		}
		// x walks over multiples of the x spacing; the first whose rounded y is a multiple of the
		// y spacing wins, and 0 is returned when none is found below Integer.MAX_VALUE.
		for (long x = grid.getDeltaX(); x < Integer.MAX_VALUE; x += grid.getDeltaX()) {
			long y = Math.round(tan * x);
			if (y % grid.getDeltaY() == 0) {
				return Math.round(Math.hypot(x, y));
			}
		}
		return 0;
	}

	// ------------------------------------------------------------------------
	// Edit listeners
	// ------------------------------------------------------------------------

	protected LinkedHashSet<EditListener> mEditListeners = new LinkedHashSet<EditListener>();

	/**
	 * A LinkedHashSet ignores duplicate registrations and fires listeners in registration order.
	 */
	public void addEditListener(EditListener l) {
		mEditListeners.add(l);
	}

	public boolean removeEditListner(EditListener l) {
		return mEditListeners.remove(l);
	}

	public boolean hasEditListener(EditListener l) {
		return mEditListeners.contains(l);
	}

	/**
	 * Every listener receives the current hierarchical edit wire, which is null once editing is
	 * cleared.
	 */
	protected void fireEditWireChanged() {
		HierInst<Wire> hw = getEditHierWire();
		for (EditListener l : mEditListeners) {
			l.editWire(hw);
		}
	}

} // end OF InteractiveRouteEditMode
