/*
 * Turns mouse input on the 2D design canvas into selections by rectangle, polygon, lasso or path,
 * and offers double-click editing and a context menu of selection options. Mouse presses, moves,
 * drags and releases move a small state machine held in mAreaMode, building either
 * mSelAreaFrom/mSelAreaTo or mSelPolygon, and paintOverlay draws whichever shape is current. A
 * finished shape goes to selectByArea, which runs inside one history transaction and either cycles
 * through overlapping items at a single point (selectCircular) or hands the geometry to the select
 * filter. installedMode must run before mouse events, because it creates mSelFilter, which nearly
 * every handler uses.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.db.SelectionCriteria;
import com.velvevik.acl.db.Selector;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.ASeparator;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DbObjectHighlighter;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitGuiShortcutActionRegistry;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.route_edit.InteractiveRouteEditMode;
import com.velvevik.orbit.ui.shape_edit.ObstacleShapeEditMode;
import com.velvevik.orbit.ui.side_panels.SelOptionWorkspace;
import com.velvevik.orbit.ui.wb_route.RouteQueueDlg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

/**
 * An interactive mode to process mouse input and create selection.
 * 
 * <p>
 * Extends AbstractViewMode to be able to interact with the view directly.
 */
public class InteractiveSelectMode extends AbstractViewMode {

	public static final String MODE_KEY = "InteractiveSelectMode";
	
	public static final String MODE_NAME = "Interactive Select";
	
	
	/**
	 * Geometry names the select filter reports; mousePressed maps "Standard" to POINT_RECTANGLE,
	 * "Lasso" to LASSO, "Path" to PATH and any other name to POLYGON.
	 */
	public static final String GEOM_MODE_RECT = "Standard";
	public static final String GEOM_MODE_POLY = "Polygon";
	//Click closes the polygon as the lasso is complete
	public static final String GEOM_MODE_LASSO = "Lasso";
	//Click ends the path, which then selects as a polyline
	public static final String GEOM_MODE_PATH = "Path";
	protected static final String[] AllGeomModes
		= new String[] { GEOM_MODE_RECT, GEOM_MODE_POLY, GEOM_MODE_LASSO, GEOM_MODE_PATH };
	/**
	 * END_POLYGON marks a polygon that has just been completed, so the next mouse release resets
	 * to UNKNOWN instead of running a rectangle selection.
	 */
	public static enum Mode {
		POINT_RECTANGLE,
		POLYGON,
		UNKNOWN,
		END_POLYGON,
		LASSO,
		PATH   
	}
	/**
	 * Polygon in world coordinates; in polygon, lasso and path modes its last point is a live
	 * point that follows the mouse.
	 */
	protected APolygon mSelPolygon = new APolygon();
	protected Mode mAreaMode = Mode.UNKNOWN;
	protected InteractiveSelectionUI.SelectFilter mSelFilter = null;
	protected SelectionCriteria mCriteria = null;
	public InteractiveSelectionUI.SelectFilter getSelectFilter() { return mSelFilter; }
	public void setSelectFilter(InteractiveSelectionUI.SelectFilter filter) {mSelFilter = filter; }
	/**
	 * Corners of the rubber-band rectangle in world coordinates; null when no rectangle drag is
	 * active.
	 */
	protected APoint2D mSelAreaFrom, mSelAreaTo;
	public InteractiveSelectMode() {
		// Default criteria select devices fully contained in the area, pick a single item on a
		// point click and replace the current selection.
		this(new SelectionCriteria());
		//default criteria for whole design level
		mCriteria.setReferenceClass(Device.class.getTypeName());
		mCriteria.setAreaMode(Selection.AreaMode.Contain);
		mCriteria.setPointSelectsSingleItem(true);
		mCriteria.setMode(Selection.Mode.Replace);
	}
	public InteractiveSelectMode(SelectionCriteria sc) {
		mCriteria = sc;
	}

	/**
	 * A fresh select filter is built on each install and given the stored criteria, so criteria
	 * set earlier through setCriteria(SelectionCriteria) take effect here.
	 */
	protected void installedMode() {
		super.installedMode();
		mSelFilter = new InteractiveSelectionUI.SelectFilter(mView);
		if (mCriteria != null)
			mSelFilter.setCriteria(mCriteria);
		mAreaMode = Mode.UNKNOWN;
		installOptionPanel();
	}
	
	public void uninstallMode() {
		uninstallOptionPanel();
		super.uninstallMode();
	}
	/** The global option panel for interactive selection modes. */
	protected static SelOptionWorkspace mOptionPanel;
	
	private void installOptionPanel() {
		if (mOptionPanel == null)
			mOptionPanel = new SelOptionWorkspace();
		Db db = mView.getDb();
		// The panel listens to the Db's current selection, its undo history, changes of the app's
		// current Db and object highlighting.
		Selection.getCurrentSelectionForDb(db).addSelectionListener(mOptionPanel.getSelListener());
		db.getHistory().addListener(mOptionPanel.getDbHistoryListener());
		OrbitApp.getApp().addCurrentDbListener(mOptionPanel.getCurDbListener());
		DbObjectHighlighter.addHighlightListener(mOptionPanel.getHighlightListener());
	}
	
	private void uninstallOptionPanel() {
		if (mOptionPanel == null)
			mOptionPanel = new SelOptionWorkspace();
		Db db = mView.getDb();
		if (db != null) {
			// Each lookup is null-checked, so uninstalling after the view's Db or design is gone
			// skips those listeners.
			Design design = Design.getDesign(db, false);
			if (design != null)
				design.getCurSelection().removeSelectionListener(mOptionPanel.getSelListener());
			DbHistory history = db.getHistory();
			if (history != null)
				history.removeListener(mOptionPanel.getDbHistoryListener());
		}
		if (OrbitApp.getApp() != null) {
			OrbitApp.getApp().removeCurrentDbListener(mOptionPanel.getCurDbListener());
		}
		
		
		DbObjectHighlighter.removeHighlightListener(mOptionPanel.getHighlightListener());
	}
	
	/**
	 * Does nothing when no criteria are registered under the id; otherwise updates both the live
	 * filter and the stored criteria.
	 */
	public void setCriteria(String selectionCriteriaId) {
		Optional<SelectionCriteria> s =
				SelectionCriteria.getSelectionCriteria(selectionCriteriaId);
		if (s.isPresent()) {
			mSelFilter.setCriteria(s.get());
			setCriteria(s.get());
		}
	}
	
	/**
	 * Sets only the stored field; the filter picks it up on the next installedMode.
	 */
	public void setCriteria(SelectionCriteria sc) {
		mCriteria = sc;
	}
	
	public SelectionCriteria getCriteria() {
		return mCriteria;
	}
	
	protected void removingMode() {
		if (mSelFilter != null)
			mSelFilter.enableSelectionPanel(false);
	}
	
	/**
	 * Repaints only when the modifier keys actually changed, because the rectangle label shows a
	 * mode derived from Shift and Ctrl.
	 */
	protected boolean updateModifiers(int newVal){
		boolean r = super.updateModifiers(newVal);
		if (r) // only if change
			repaintOverlay();
		return r;
	}
	
	public void mousePressed(DesignView2D.MouseAction e)
	{
		super.mousePressed(e);
		// Only the left button starts, extends or finishes a shape; the right button only adds a
		// vertex to an open polygon.
		if (e.getButton() == MouseEvent.BUTTON1) {
			// Lasso and path end with a left mouse click, polygon ends with a left double click
			
			if (mAreaMode == Mode.LASSO || mAreaMode == Mode.PATH) {
				APoint2D p = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
				mSelPolygon.setPoint(mSelPolygon.getPointCount() - 1, p);
				
				
				if (mAreaMode == Mode.LASSO) {
					completePolygon(true, false);
				} else {
					//Polyline, so we need to set outlinemode.
					mSelFilter.setOutlineOnlyMode(true);
					completePolygon(true,true);
				}
				mAreaMode = Mode.END_POLYGON;
				repaintOverlay();
				return;
			}
			// First press: choose the shape from the filter's geometry type; polygon-like shapes
			// start with one point at the click.
			if (mAreaMode == Mode.UNKNOWN) {
				if (mSelFilter.getGeometryType().equals(GEOM_MODE_RECT)) {
					mAreaMode = Mode.POINT_RECTANGLE;
				} else {
					if (mSelFilter.getGeometryType().equals(GEOM_MODE_LASSO)) {
						mAreaMode = Mode.LASSO;
					} else if (mSelFilter.getGeometryType().equals(GEOM_MODE_PATH)) {
						mAreaMode = Mode.PATH;
					} else {
						mAreaMode = Mode.POLYGON;
					}
					mSelPolygon = new APolygon();
					APoint2D p = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
					mSelPolygon.addPoint(p);
				}
			}
			// For a new polygon this overwrites the start point with itself and then appends a
			// copy, giving one fixed vertex plus the live point that mouseMoved drags.
			if (mAreaMode == Mode.POLYGON) {
				APoint2D p = getWorldPoint(e.getPoint());
				
	            // For polylines ensure that the last segments is at the last click point
				// for rendering the polyline/polygon. 
	            mSelPolygon.setPoint(mSelPolygon.getPointCount() - 1, p);
				// restrict to orthogonal?
				if (e.isShiftDown())
					restrictPolygonOrthogonal();
				// done? try as a polygon
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					// A double click completes the polygon; its first click has already added a
					// vertex, so this second click only fixes the last point.
					completePolygon(false, false);
					return;
				}
				//Clicks get added as points
				mSelPolygon.addPoint(p);
			} else {
				// start of the rectangular area
				mSelAreaFrom = getWorldPoint(e.getPoint());
				mSelAreaTo = null;
			}
			repaintOverlay();
		}
		else if (mAreaMode == Mode.POLYGON && e.getButton() == MouseEvent.BUTTON3) {
			// Right click in polygon mode also pins the live point and adds a new one, like a
			// single left click without the Shift restriction.
			APoint2D p = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
			// For polylines ensure that the last segments is at the last click point
			// for rendering the polyline/polygon. 
			mSelPolygon.setPoint(mSelPolygon.getPointCount() - 1, p);
			mSelPolygon.addPoint(p);
		}
	}
	
	/**
	 * Selects by the current polygon (or by its single point) and resets it.
	 * @param setModeUnknown whether to reset the area mode to UNKNOWN instead of END_POLYGON
	 * @param completeAsPolyline whether to complete the polygon as a polyline first
	 */
	private void completePolygon(boolean setModeUnknown, boolean completeAsPolyline) {
		
		// For a path the polygon is turned into a polyline before redundant points are removed.
		if (completeAsPolyline) {
			mSelPolygon.completeAsPolyline();
		}
		
		// remove redundant points
		mSelPolygon.removeRedundantPoints();
		// One point left means the user clicked without moving, so a zero-size rectangle is used;
		// selectByArea then treats it as a point click.
		if (mSelPolygon.getPointCount() == 1) {
			ARect pointRect = new ARect(mSelPolygon.getPoint(0),mSelPolygon.getPoint(0));
			selectByArea(pointRect);
		} else {
			selectByArea(mSelPolygon);
		}
		repaintView();
		if (setModeUnknown) {
			mAreaMode = Mode.UNKNOWN;
		} else {
			mAreaMode = Mode.END_POLYGON;
		}
		mSelPolygon = new APolygon();
	}
	/**
	 * Replaces the live point with a copy of the first point, closing the ring, then selects along
	 * that closed outline as a polyline.
	 */
	private void completeAsPolygonOutline() {
		// ends in first point to close
		mSelPolygon.removePoint(mSelPolygon.getPointCount() - 1);
		mSelPolygon.addPoint(mSelPolygon.getPoint(0));
		mSelPolygon.completeAsPolyline();
		
		selectByArea(mSelPolygon);
		repaintView();
		mAreaMode = Mode.UNKNOWN;
		mSelPolygon = new APolygon();
	}

	private void cancelPolygon() {
		mSelPolygon = new APolygon();
		repaintView();
		mAreaMode = Mode.UNKNOWN;
	}
	
	private void restrictPolygonOrthogonal() {
		mSelPolygon.restrictLastSegmentVertHoriz();
	}
	
	/**
	 * Pans the view when a drag leaves the canvas: the offset is the distance of the pointer
	 * beyond the visible world rectangle on each axis, for example a world left edge of 100 and a
	 * pointer at x 80 give xOffset -20, with y checked against bottom as the lower bound.
	 */
	private void moveToFit(Point screenLoc, Rectangle screenBound) {
		DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
		ARect worldRect = xform.getWorldRect(screenBound);
		APoint2D worldPt = xform.getWorldPt(screenLoc);
		long xOffset = 0;
		long yOffset = 0;
		if (worldPt.getX() < worldRect.left())
			xOffset = worldPt.getX() - worldRect.left();
		else if (worldPt.getX() > worldRect.right())
			xOffset = worldPt.getX() - worldRect.right();
		if (worldPt.getY() < worldRect.bottom())
			yOffset = worldPt.getY() - worldRect.bottom();
		else if (worldPt.getY() > worldRect.top())
			yOffset = worldPt.getY() - worldRect.top();
		xform.moveWorldBy(xOffset, yOffset);
		mView.getCanvas().refreshNow();
	}
	
	public void mouseMoved(DesignView2D.MouseAction e)
	{
		super.mouseMoved(e);
		if (mAreaMode == Mode.POLYGON) {
			// In polygon mode the last point is the live point and only moves; no vertex is added.
			mSelPolygon.setPoint(mSelPolygon.getPointCount() - 1, mView.getCanvas().getXForm().getWorldPt(e.getPoint()));
			
			// restrict to orthogonal?
			if (e.isShiftDown())
				restrictPolygonOrthogonal();
			
			repaintOverlay();
		} else if (mAreaMode == Mode.LASSO || mAreaMode == Mode.PATH) {
			// follow the mouse
				APoint2D p = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
				// Lasso and path add a point on every move, so the shape traces the pointer's
				// path.
				mSelPolygon.addPoint(p);
				repaintOverlay(true);
		}
	}
	
	public void mouseDragged(DesignView2D.MouseAction e)
	{
		super.mouseDragged(e);
		// Dragging does nothing to a polygon, open or just completed.
		if (mAreaMode == Mode.POLYGON || mAreaMode == Mode.END_POLYGON) {
			return;
		}
		if (mAreaMode == Mode.LASSO || mAreaMode == Mode.PATH) {
				APoint2D p = getWorldPoint(e.getPoint());
				mSelPolygon.addPoint(p);
				repaintOverlay(true);
		} else {
			if (mAreaMode == Mode.POINT_RECTANGLE) {
				// In a rectangle drag, leaving the canvas pans the view so the drag can continue
				// past its edge.
				if (e.isOutside()) {
					Rectangle rect = e.getComponent().getBounds();
					Point pt = e.getPoint();
					moveToFit(pt, rect);
				}
			}
		}
		// Reached for lasso and path as well, so the rectangle end is updated in every drag that
		// is not polygon.
		mSelAreaTo = getWorldPoint(e.getPoint());
		repaintOverlay();
	}
	
	public void mouseReleased(DesignView2D.MouseAction e)
	{
		super.mouseReleased(e);
		// Open polygon-like shapes are finished by presses or menu items, so their releases are
		// ignored.
		if (mAreaMode == Mode.POLYGON || mAreaMode == Mode.LASSO || mAreaMode == Mode.PATH) {
		} else if (mAreaMode == Mode.END_POLYGON) {
			// This release belongs to the click that completed the polygon; it only resets the
			// state.
			mAreaMode = Mode.UNKNOWN;
		} else if (e.getButton() != MouseEvent.BUTTON1) {
		} else {
			// Select by a rectangular area
			if (mSelAreaFrom == null)
				mSelAreaFrom = getWorldPoint(e.getPoint());
			mSelAreaTo = getWorldPoint(e.getPoint());
			// A degenerate rectangle at the start point grows to contain the end point, so the
			// corners can be in any order.
			ARect worldRect = new ARect(mSelAreaFrom, mSelAreaFrom);
			worldRect.expand(mSelAreaTo);
			
			selectByArea(worldRect);
			
			mSelAreaTo = null;
			mSelAreaFrom = null;
			repaintView();
			mAreaMode = Mode.UNKNOWN;
		}
	}
	
	public void mouseClicked(DesignView2D.MouseAction e)
	{
		super.mouseClicked(e);
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		// Double-click editing needs a reference class in the criteria; without one the click is
		// ignored.
		if (mCriteria == null || mCriteria.getReferenceClass() == null) return;
		if (e.getClickCount() > 1) {
			Point pt = e.getPoint();
			// A zero-size screen rectangle at the click, turned into world coordinates, serves as
			// the hit area.
			Rectangle r = new Rectangle(pt);
			ARect worldRect = mView.getCanvas().getXForm().getWorldRect(r);
			Db db = getDb();
			Selector.Descriptor<?> selDesc = mCriteria.getSelectorDesciptor();
			if (selDesc == Selectors.BundleSelector.Descriptor) {
				Selectors.BundleSelector selector = new Selectors.BundleSelector(SelectionContext.create(db));
				HierInst<DbObject> bestChoice = null;
				// Keeps the last bundle the iteration yields and opens it for route editing.
				for (HierInst<DbObject> hw : selector.getMatching(worldRect, Selection.AreaMode.Touch, null,null)) {
					bestChoice = hw;
				}
				if (bestChoice != null) {
					Bundle b = (Bundle) bestChoice.getDbObject();
					InteractiveRouteEditMode.editBundleInit(b);
				}
			} else if (selDesc == Selectors.ShapeSelector.Descriptor) {
				Selectors.ShapeSelector selector = new Selectors.ShapeSelector(SelectionContext.create(db));
				HierInst<DbObject> bestChoice = null;
				for (HierInst<DbObject> hw : selector.getMatching(worldRect, Selection.AreaMode.Touch, null,null)) {
					// Shapes are ranked with the selector's getBetter, and the editor opens only
					// for a layer shape owned by an obstacle.
					bestChoice = (bestChoice == null) ? hw : selector.getBetter(bestChoice, hw, worldRect);
				}
				if (bestChoice != null && bestChoice.getDbObject() instanceof LayerShape) {
					LayerShape ls = (LayerShape) bestChoice.getDbObject();
					if (ls.getOwner() instanceof Obstacle) {
						ObstacleShapeEditMode editMode = ObstacleShapeEditMode.install(mView);
						editMode.selectLoc(worldRect.getLL());
					}
				}
			} else if (selDesc == Selectors.WireSelector.Descriptor) {
				Selectors.WireSelector selector = new Selectors.WireSelector(SelectionContext.create(db));
				HierInst<DbObject> bestChoice = null;
				for (HierInst<DbObject> hw : selector.getMatching(worldRect, Selection.AreaMode.Touch, null,null)) {
					// Keeps the last wire the iteration yields and opens it in the route editor of
					// the current view when that view is a DesignView2D.
					bestChoice = hw;
				}
				if (bestChoice != null) {
					Wire w = (Wire) bestChoice.getDbObject();
					AAppView view = OrbitIO.getCurView();
					if (view instanceof DesignView2D)
						InteractiveRouteEditMode.startEditWire((DesignView2D) view, bestChoice.getPath(), w, true);
				}
			}
		}  
	}
	/**
	 * Completes whichever open shape is active, a path as an outline; in other modes it does
	 * nothing.
	 */
	protected JMenuItem mDonePolygon = new JMenuItem(new AbstractAction("Done") {
		public void actionPerformed(ActionEvent e)
		{
			if (mAreaMode == Mode.POLYGON) {
				completePolygon(true, false);
			} else if (mAreaMode == Mode.PATH) {
				//Polyline, so we need to set outlinemode.
				mSelFilter.setOutlineOnlyMode(true);
				completePolygon(true, true);
			} else if (mAreaMode == Mode.LASSO) {
				completePolygon(true, false);
			}
		}
	});
	
	protected JMenuItem mCancelPolygon = new JMenuItem(new AbstractAction("Cancel selection") {
		public void actionPerformed(ActionEvent e)
		{
			cancelPolygon();
		}
	});
	
	/**
	 * Label and action appear swapped by name: this item completes as a polyline, the next one
	 * closes the ring first.
	 */
	protected JMenuItem mDoneAsPolygon = new JMenuItem(new AbstractAction("Select Objects Touching Polyline Edges") {
		public void actionPerformed(ActionEvent e)
		{
			mSelFilter.setOutlineOnlyMode(true);
			completePolygon(true, true);
		}
	});
	
	protected JMenuItem mDoneAsPolyline = new JMenuItem(new AbstractAction("Select Objects Touching Polygon Outline") {
		public void actionPerformed(ActionEvent e)
		{
			mSelFilter.setOutlineOnlyMode(true);
			completeAsPolygonOutline();
		}
	});
	/**
	 * Removes the live point and the last fixed vertex; for example four points (three vertices
	 * and the live point) become two, and one point or fewer cancels the polygon.
	 */
	protected void decrementPoints() {
		//Remove previous point and current mouse position, so we don't have redundant points.
		//Need to remove twice as there is mouse point/active point
		mSelPolygon.removePoint(mSelPolygon.getPointCount() - 1);
		mSelPolygon.removePoint(mSelPolygon.getPointCount() - 1);
		if (mSelPolygon.getPointCount() <= 1) {
			cancelPolygon();
		}
	}
	protected JMenuItem mUndoLastPoint = new JMenuItem(new AbstractAction("Undo Last Point") {
		public void actionPerformed(ActionEvent e) {
			decrementPoints();
		}
	});
	/**
	 * Instance-initializer submenus: each option is a radio item whose action and selected state
	 * read and write the select filter through lambdas.
	 */
	protected JMenuItem mClickSelects = new JMenu("Click Selects") {{
		addOption("Single item");
		addOption("All items");
	}
		void addOption(String s) {
			add(createRadioBtnMenuItem(AUtil.capitalizeFirst(s), 
					()->mSelFilter.setPointSelectionMode(s), 
					()->mSelFilter.getPointSelectionMode().equals(s)));
		}
	};
	/**
	 * One radio item per Selection.Mode value, tied to the filter's selection panel.
	 */
	protected JMenuItem mUpdateMode = new JMenu("Mode") {{
		for (Selection.Mode m : Selection.Mode.values())
			addOption(m);
	}
		void addOption(Selection.Mode m) {
			add(createRadioBtnMenuItem(m.toString(), 
					()->mSelFilter.mSelPanel.setSelectedMode(m), 
					()->mSelFilter.mSelPanel.getSelectedMode()==m));
		}
	};
	protected JMenuItem mAreaSelectShape = new JMenu("Select Area By") {{
		for (String s : AllGeomModes)
			addOption(s);
	}
		void addOption(String s) {
			add(createRadioBtnMenuItem(AUtil.capitalizeFirst(s), 
					()->mSelFilter.setGeometryMode(s), 
					()->mSelFilter.getGeometryMode().equals(s)));
		}
	};
	protected JMenuItem mAreaSelectOpt = new JMenu("Area Selects") {{
		addOption("Touching");
		addOption("Inside");
	}
		void addOption(String s) {
			add(createRadioBtnMenuItem(AUtil.capitalizeFirst(s), 
					()->mSelFilter.setAreaTouchMode(s), 
					()->mSelFilter.getAreaTouchMode().equals(s)));
		}
	};
	
	/**
	 * Selected state is read again in addNotify, which runs each time the item joins a shown menu,
	 * so the radio marks follow filter changes made elsewhere.
	 */
	protected JRadioButtonMenuItem createRadioBtnMenuItem(
		String s, 
		Runnable action, 
		BooleanSupplier selected) 
	{
		Action a = new AbstractAction(AUtil.capitalizeFirst(s)) {
			public void actionPerformed(ActionEvent e) {
				action.run();
			} 
		};
		return new JRadioButtonMenuItem(a) {
			@Override
			public void addNotify() {
				super.addNotify();
				a.putValue(Action.SELECTED_KEY, selected.getAsBoolean());
			}
		};
	}
	
	/**
	 * Shown only while a polygon is open; lasso and path get only Done and Cancel.
	 */
	protected AbstractButton mContextMenuPolygonItems[] = {
		mDonePolygon, 
		mCancelPolygon,
		mDoneAsPolyline,
		mDoneAsPolygon,
		mUndoLastPoint
	};
	
	protected AbstractButton mContextLassoMenuItems[] = {
		mDonePolygon, 
		mCancelPolygon,
	};
	
	/**
	 * With Bundle as reference class, the shortcut actions offered are limited to those for Bundle
	 * and HierInst.
	 */
	protected void loadContextMenu(ContextMenu menu, Point loc) {
		if (mCriteria == null || mCriteria.getReferenceClass() == null) {
			super.loadContextMenu(menu, loc);
			return;
		}
		OrbitGuiShortcutActionRegistry.ViewConstraint vc = OrbitGuiShortcutActionRegistry.ViewConstraint.createAll();
		if (mCriteria.getReferenceClass().equals(Bundle.class.getName())) {
			vc = OrbitGuiShortcutActionRegistry.ViewConstraint.createEmpty();
			vc.add(Bundle.class);
			vc.add(HierInst.class);
		}
		menu.loadMenu(loc, vc);
	}
	/**
	 * Scans the menu for the Clear Selection item, the span after a separator titled
	 * "Selection..." up to the next plain separator, and any ActionInspectPoint item.
	 */
	protected boolean showContextMenu(JPopupMenu menu, Point loc) {
		// move selection actions to before ActionInspectPoint, if present
		JMenuItem miClearSelection = null;
		Action actionClearSelection = mView.getCanvas().getActionMap().get("Clear Selection");
		int posSelItemsEnd = -1;
		boolean inSelItems = false;
		int posInspectAction = -1;
		for (int i = 0; i < menu.getComponentCount(); i++) {
			Component comp = menu.getComponent(i);
			if (comp instanceof JMenuItem) {
				JMenuItem mi = (JMenuItem) comp;
				Action a = mi.getAction();
				if (a != null) {
					if (a == actionClearSelection)
						miClearSelection = mi;
				}
				if (a instanceof ActionInspectPoint) {
					posInspectAction = i;
				}
			}
			if (inSelItems && (comp instanceof JSeparator)) {
				posSelItemsEnd = i;
				inSelItems = false;
			} else if (comp instanceof ASeparator) {
				String text = ((ASeparator) comp).getText();
				if (posSelItemsEnd < 0 && text != null && text.startsWith("Selection"))
					inSelItems = true;
			}
		}
		// A selection section running to the end of the menu ends at the component count.
		if (inSelItems && posSelItemsEnd == -1)
			posSelItemsEnd = menu.getComponentCount();
		
		// insert selection-related actions with a separator into menu before posSelItemsEnd, posInspectAction, or at position 0
		int insertAt = posSelItemsEnd >= 0 ? posSelItemsEnd : posInspectAction >= 0 ? posInspectAction : 0;

		// At the top, a separator is added first so the inserted items end up above it; elsewhere,
		// a separator just before the spot is skipped back over so the items go ahead of it.
		if (insertAt == 0 && menu.getComponentCount() > 0 && !(menu.getComponent(0) instanceof JSeparator)) {
			menu.insert(new JSeparator(), 0);
		} else if (insertAt > 0 && menu.getComponent(insertAt - 1) instanceof JSeparator)
			insertAt--;
		
		LinkedList<JComponent> contextMenuItems = new LinkedList<JComponent>();

		// A heading is added only when the menu had no selection section of its own.
		if (posSelItemsEnd < 0)
			contextMenuItems.add(new ASeparator("Selection Actions"));

		if (miClearSelection != null) {
			// Clear Selection is moved from its place into the selection group.
			menu.remove(miClearSelection);
			contextMenuItems.add(miClearSelection);
		}
		if (mAreaMode == Mode.POLYGON || mAreaMode == Mode.PATH || mAreaMode == Mode.LASSO) {
			if (mAreaMode == Mode.POLYGON) {
				contextMenuItems.addAll(Arrays.asList(mContextMenuPolygonItems));
			} else if (mAreaMode == Mode.PATH || mAreaMode == Mode.LASSO) {
				contextMenuItems.addAll(Arrays.asList(mContextLassoMenuItems));
			}
		}
		contextMenuItems.addAll(AUtil.linkedList(mUpdateMode, mClickSelects, mAreaSelectShape, mAreaSelectOpt));
		// add to context menu as a section, a null entry becomes a separator
		for (JComponent b : contextMenuItems) {
			if (b == null)
				mContextMenu.insert(new JSeparator(), insertAt);
			else {
				// Each insert moves insertAt on by one, so items keep their list order.
				mContextMenu.insert(b, insertAt);
				if (b instanceof AbstractButton)
					UIUtil.setUniqueMnemonic(mContextMenu, (AbstractButton) b);
			}
			insertAt++;
		}
		
		return super.showContextMenu(menu, loc);
	}
	
	public JPanel getOptionPanel() {
		return mOptionPanel.getContentPane();
	}
	
	protected void paintOverlay(Graphics2D g, Rectangle bounds)
	{
		super.paintOverlay(g, bounds);
		// Nothing is drawn when no shape is open or one was just completed.
		if (mAreaMode == Mode.UNKNOWN || mAreaMode == Mode.END_POLYGON) {
			return;
		}
		if (mAreaMode == Mode.POLYGON || mAreaMode == Mode.LASSO || mAreaMode == Mode.PATH) {
			// XOR paint mode against white, so the red outline shows over the design drawing
			// beneath it.
			g.setXORMode(Color.WHITE);
			g.setColor(Color.RED);
			Polygon screenPoly = getScreenPolygon(mSelPolygon);
			if (screenPoly.npoints > 2) {
			g.drawPolyline(screenPoly.xpoints, screenPoly.ypoints, screenPoly.npoints);
				// Polygon and lasso also draw the closing edge from the last point to the first in
				// pink; a path stays open.
				if (mAreaMode == Mode.POLYGON || mAreaMode == Mode.LASSO) {
					//And for polygon need to draw line from beginning to end with different color
					g.setColor(Color.PINK);
					g.drawLine(screenPoly.xpoints[0], screenPoly.ypoints[0],
						screenPoly.xpoints[screenPoly.npoints - 1],
						screenPoly.ypoints[screenPoly.npoints - 1]);
					g.setColor(Color.RED);
				} 
			} else {
				//Draw line from first to second
				g.drawLine(screenPoly.xpoints[0], screenPoly.ypoints[0],
					screenPoly.xpoints[1], screenPoly.ypoints[1]);
			}
	
			
			String sign = "Select Poly+";

			if (mAreaMode == Mode.LASSO)
				sign = "Select Lasso+";
			else if (mAreaMode == Mode.PATH)
				sign = "Select Path+";


			Rectangle2D tb = UIUtil.getTextBounds(g, sign);
			// The label sits just left of and above the live point, sized by its text bounds.
			g.drawString(sign, screenPoly.xpoints[screenPoly.npoints - 1] - (int)tb.getWidth() - 3,
					screenPoly.ypoints[screenPoly.npoints - 1] - 1);
			return;
		}
		
		
		
		// everything below is for rectangular area selection
		if (mSelAreaFrom == null)
			return;

		// Before any drag the end is set to the start, so a zero-size rectangle is drawn.
		if (mSelAreaTo == null)
			mSelAreaTo = mSelAreaFrom;
		g.setXORMode(Color.WHITE);
		g.setColor(Color.RED);

		// construct world rect around the area
		ARect worldRect = new ARect(mSelAreaFrom, mSelAreaFrom);
		worldRect.expand(mSelAreaTo);
		
		g.draw(getScreenRect(worldRect));

		// determine the exact mode (which depends on modifiers)
		Point stPt = getScreenPoint(mSelAreaTo);
		// The label shows the mode the selection will use, after Shift and Ctrl are applied.
		String desc = "Select " + getModifiedSelectionMode(mSelFilter.getSelectionMode(), getModifiers());
		Rectangle2D tb = UIUtil.getTextBounds(g, desc);
		g.drawString(desc, stPt.x - (int)tb.getWidth() - 3, stPt.y - 1);
	}
	
	/**
	 * Both or neither modifier keeps the mode; Shift moves one step and Ctrl two along the first
	 * three modes, wrapping, for example ordinal 0 with Ctrl gives 2, and ordinal 2 with Shift
	 * gives 3, which wraps to 0.
	 */
	public static Selection.Mode getModifiedSelectionMode(Selection.Mode m, int modifiers) {
		boolean ctrl = UIUtil.isCtrlDown(modifiers);
		boolean shft = UIUtil.isShiftDown(modifiers);
		if (!shft && !ctrl)
			return m;
		if (shft && ctrl)
			return m;
		int i = m.ordinal();
		i += shft ? 1 : 2;
		if (i > 2)
			i -= 3;
		return Selection.Mode.values()[i];
	}
	
	public String getName() {
		return MODE_NAME;
	}
	
	//--------------------------------------------------------------------------
	// mode-dependent cursor
	public Cursor getCursor() {
		return Cursor.getDefaultCursor();
	}
	
	protected void selectByArea(AGeom worldGeom)
	{
		// outer transaction to group the selection as a single undo op
		DbHistory history = OrbitIO.getCurDb().getHistory();
		try (DbHistory.DbTransaction transaction = history.newDbTransaction("Select By Area")) {
		
			SelectionCriteria criteria = mSelFilter.getCriteria();
			Selection.Mode mode = mSelFilter.getModifiedSelectionMode(getModifiers());
			// A point click in Replace mode with single-item criteria goes to circular selection
			// instead of the area selector.
			if (criteria.getPointSelectsSingleItem() &&
				mode == Selection.Mode.Replace && worldGeom instanceof ARect && ((ARect) worldGeom).isPoint()) 
			{
				ARect r = (ARect) worldGeom;
				selectCircular(r);
				return;
			}
			
			// create select command
			mSelFilter.createSelectionCriteria(getModifiers(), true);
			
			mSelFilter.selectUsingCurrentCriteria(worldGeom);
		}
	}
	
	// A utility to list all preselected objects in a rectangular area/polygon 
	protected List<HierInst<DbObject>> preselectByArea(AGeom worldGeom)
	{	
		Db db = getDb();
		
		SelectionCriteria criteria = mSelFilter.getCriteria();
		
		SelectionContext selCtx = SelectionContext.create(db);
		selCtx.setNetFiltersMatchMapped(criteria.getNetFilterConsidersConnectedNets());
		
		String limitSubstKey = criteria.getLimitToSubstrate();
		Substrate limitSubst = null;
		if (limitSubstKey != null) {
			// An unknown substrate key logs a warning and the null lookup result is passed on to
			// the context.
			limitSubst = (Substrate) db.getByKeyStr(Substrate.class, limitSubstKey);
			if (limitSubst == null) {
				ALog.logWarn("The specified substrate key '%s' is invalid, it is being ignored.", limitSubstKey);
			}
			selCtx.setSubstrate(limitSubst);
		}

		Selector<?> selector = criteria.getSelectorDesciptor().createSelector(selCtx);

		return AUtil.arrayList(selector.getMatching(worldGeom, criteria.getAreaMode(), criteria.getPropertyFilters(),
				Selection.Filters.aggregate(criteria.getFilters())));
	}
	
	/**
	 * To allow circular selection (repeated click for overlapping objects), we need temporary data.
	 */
	 private static class SelectCircularContext
	 {
		 /**
		  * Time, criteria and rectangle of the last point click, plus which match it chose.
		  */
		 private long mLastTime = 0;
		 private SelectionCriteria mLastCriteria = null;
		 private ARect mLastGeom = null;
		 private int mIndex = 0;
		 /**
		  * Repeat clicks count as the same cycle only within this many milliseconds.
		  */
		 private static final long DELAY = 2000;
		 
		 public void record(SelectionCriteria criteria, ARect worldPt, int index)
		 {
			 mLastTime = System.currentTimeMillis();
			 mLastCriteria = criteria;
			 mLastGeom = worldPt;
			 mIndex = index;
		 }
		 /**
		  * True only for a click within DELAY of the last one with equal criteria and an equal
		  * point rectangle.
		  */
		 public boolean in(SelectionCriteria criteria, ARect worldPt)
		 {
			 if (System.currentTimeMillis() - mLastTime > DELAY)
				 return false;
			 if (mLastCriteria == null || mLastGeom == null)
				 return false;
			 return criteria.equals(mLastCriteria) && worldPt.equals(mLastGeom);
		 }
		 public int getLastIndex() { return mIndex; }
	 } 
	 private SelectCircularContext mSelectCircular = new SelectCircularContext();
	// select a single item at a point, cycling through overlapping items on repeated clicks
	private void selectCircular(ARect worldPt)
	{
		mSelFilter.createSelectionCriteria(getModifiers(), true);
		Db db = getDb();
		
		SelectionCriteria criteria = mSelFilter.getCriteria();
		
		SelectionContext selCtx = SelectionContext.create(db);
		selCtx.setNetFiltersMatchMapped(criteria.getNetFilterConsidersConnectedNets());
		
		String limitSubstKey = criteria.getLimitToSubstrate();
		Substrate limitSubst = null;
		if (limitSubstKey != null) {
			limitSubst = (Substrate) db.getByKeyStr(Substrate.class, limitSubstKey);
			if (limitSubst == null) {
				ALog.logWarn("The specified substrate key '%s' is invalid, it is being ignored.", limitSubstKey);
			}
			selCtx.setSubstrate(limitSubst);
		}

		Selector<?> selector = criteria.getSelectorDesciptor().createSelector(selCtx);

		List<HierInst<DbObject>> matches = AUtil.arrayList( selector.getMatching(worldPt, Selection.AreaMode.Touch, criteria.getPropertyFilters(),
				Selection.Filters.aggregate(criteria.getFilters())));
		// The current selection is cleared before any match is chosen, so a click on empty space
		// leaves nothing selected.
		CpHelper.cpClearSelection();
		if (matches.isEmpty()) {
			return;
		}
		// sort 
		int selIndex = 0;
		HierInst<DbObject> selObj = null;
		boolean inCircular = mSelectCircular.in(criteria, worldPt);
		// Matches is sorted so the same sequence gets selected each time, given the same item.
		matches.sort((a, b) -> selector.getBetter(a, b, worldPt) == a ? -1 : 1);
		
		// Have we clicked at the same location previously?
		if (inCircular) {
			// Yes - choose an index, with wraparound
			selIndex = (mSelectCircular.getLastIndex() + 1) % matches.size();
			selObj = matches.get(selIndex);
		} else {
		// No
			selIndex = 0;
			selObj = matches.get(0);
		}
		// The choice is recorded even on a first click, so the next click at the same spot moves
		// on to the next match.
		mSelectCircular.record(criteria, worldPt, selIndex);

		if (selObj != null) {
			// The chosen object is selected by running a Cp command built from its Cp string.
			Cp.exec("Selection.selectClick(%s);", selObj.toCpString());
		}
	}
	
	/**
	 * Deletes the selected objects of the current design.
	 */
	 public static void deleteSelections() {
			Db db = OrbitIO.getCurDb();
			Selection sel = Selection.getCurrentSelectionForDb(db);
			if (sel == null)
				return;

			// Counts per class decide which delete commands run; each type is deleted by its own
			// command.
			int selDevices = sel.getCount(db.getDbClass(Device.class));
			int selPins = sel.getCount(db.getDbClass(PinInstance.class));
			int selBundles = sel.getCount(db.getDbClass(Bundle.class));
			int selConnections = sel.getCount(db.getDbClass(Connection.class));
			int selWires = sel.getCount(db.getDbClass(Wire.class));
			int selObstacles = sel.getCount(db.getDbClass(Obstacle.class));
			DesignView2D v2d = (DesignView2D) OrbitIO.getCurView();
			DesignView2D.ViewMode curMode = v2d.getCurMode();
			DbHistory history = OrbitIO.getCurDb().getHistory();
			// All deletes run in one transaction, so they undo together.
			try (DbHistory.DbTransaction trans = history.newDbTransaction("Delete Selected Objects")) {
				if (selBundles > 0) {
					// Any open route queue dialog is removed before bundles are deleted.
					if (RouteQueueDlg.getLastDialog() != null)
						RouteQueueDlg.getLastDialog().removeNotify();
					Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.delete()");
				}
				// Set mode to pin, delete, return mode
				if (selPins > 0) {
					Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.DoPin.Start()");
					Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.deleteSelected()");
					Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.DoPin.end()");
					v2d.setMode(curMode);
				}
				// Set mode to device, delete, return mode
				if (selDevices > 0) {
					Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.DoDevice.Start()");
					Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.deleteSelected()");
					Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.DoDevice.end()");
					v2d.setMode(curMode);
				}
				if (selConnections > 0)
					Cp.exec("com.velvevik.orbit.cmd.ConnectionCommands.deleteSelectedConnections(curDb())");
				if (selWires > 0)
					Cp.exec("com.velvevik.orbit.cmd.WireCommands.delSelWires();");
				if (selObstacles > 0)
					Cp.exec("com.velvevik.orbit.cmd.ObstacleCmd.deleteSelectedObstacles(curDb());");
				OrbitIO.getApp().refreshCurrentView(false);
			}
	}
	 
	 
}
