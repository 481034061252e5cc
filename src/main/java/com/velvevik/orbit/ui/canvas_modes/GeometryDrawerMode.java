/*
 * Lets the user mark an area on the design canvas by dragging a rectangle, clicking a polygon, or
 * moving a freehand lasso or path, then hands the world-space shape to a helper that does the
 * selection. The mouse handlers drive a state machine held in mMode. START_* states wait for the
 * first press. POLYGON, LASSO and PATH collect points into mSelPolygon. END_* states swallow the
 * following release and then return to the matching START_* state. Static context-menu actions
 * work on whichever instance last installed itself in mGeomMode.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.velvevik.acl.app.Settings;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.InterfaceTreeUI;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class GeometryDrawerMode extends AbstractViewMode {
	/**
	 * Static, so it is shared by all instances; setMode rebuilds it from the helper's name plus a
	 * phrase for the starting state, and getName returns it.
	 */
	private static String mModeName = "";
	/**
	 * View mode that cancelDrawingMode restores on the current view.
	 */
	protected DesignView2D.ViewMode mPrevMode = null;
	protected InterfaceTreeUI mInterfaceUI = null;
	/**
	 * Screen-pixel corners of the rectangle being dragged; mSelAreaTo stays null until the first
	 * drag event, and both are cleared once a selection is made.
	 */
	protected Point mSelAreaFrom;
	protected Point mSelAreaTo;

	public static enum Mode {
		POINT_RECTANGLE, POLYGON, UNKNOWN, END_POLYGON, LASSO, END_LASSO, PATH, END_PATH, START_RECTANGLE, START_POLYGON, START_LASSO, START_PATH
	}

	public static interface GeometryDrawerHelper {
		public String getModeName();
		public void selectByArea(AGeom area, boolean onlyOutline, boolean shiftPressed, boolean ctrlPressed);
		public void cancelDrawingMode();
		public AGeom getSpotlightGeom();
	}

	/**
	 * Static and overwritten by each constructor call, so every instance uses the most recently
	 * constructed helper.
	 */
	protected static GeometryDrawerHelper mHelper = null;

	public GeometryDrawerMode(DesignView2D.ViewMode prevMode, GeometryDrawerHelper helper) {
		mHelper = helper;
		mPrevMode = prevMode;
	}

	/**
	 * For example, a helper name of "Select" with START_LASSO gives "Select using a lasso"; any
	 * state without a case keeps the bare helper name.
	 */
	public void setMode(Mode md) {
		mMode = md;
		mModeName = mHelper.getModeName();
		switch (md) {
			case START_RECTANGLE:
				mModeName = mModeName + " dragging a rectangle";
				break;
			case START_LASSO:
				mModeName = mModeName + " using a lasso";
				break;
			case START_PATH:
				mModeName = mModeName + " drawing a path";
				break;
			case START_POLYGON:
				mModeName = mModeName + " drawing a polygon";
		}
	}
	protected Mode mMode;

	/**
	 * World-space points; while in POLYGON the last entry is a rubber-band point that follows the
	 * cursor.
	 */
	protected APolygon mSelPolygon = new APolygon();

	/**
	 * Static flag read by selectByArea and reset there, so it applies to one selection only.
	 */
	protected static boolean mOutlineOnlyMode = false;

	protected void installedMode() {

		// Registers this instance as the target of the static menu actions.
		mGeomMode = this;
	}

	protected void removingMode() {

	}

	public void mousePressed(DesignView2D.MouseAction e) {
		super.mousePressed(e);

		if (e.getButton() == MouseEvent.BUTTON1) {
			// A press while a lasso or path is being drawn finishes it. The last point is moved to
			// the press location first. A lasso is closed as an area, while a path is completed as
			// a polyline in outline-only mode.
			if (mMode == Mode.LASSO || mMode == Mode.PATH) {
				APoint2D p = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
				mSelPolygon.setPoint(mSelPolygon.getPointCount() - 1, p);
				if (mMode == Mode.LASSO) {
					completePolygon(false, e.isShiftDown(), e.isControlDown());
					// Set after completePolygon, which has already chosen a START_ state, so the
					// matching release is absorbed by mouseReleased.
					mMode = Mode.END_LASSO;
				} else {
					mOutlineOnlyMode = true;
					completePolygon(true, e.isShiftDown(), e.isControlDown());
					mMode = Mode.END_PATH;
				}
				repaintOverlay();
				return;
			} else if (mMode == Mode.UNKNOWN || mMode == Mode.END_LASSO || mMode == Mode.END_PATH || mMode == Mode.END_POLYGON) {
				return;
			} else if (mMode == Mode.START_RECTANGLE) {
				mMode = Mode.POINT_RECTANGLE;
			} else if (mMode == Mode.START_LASSO || mMode == Mode.START_PATH || mMode == Mode.START_POLYGON) {
				if (mMode == Mode.START_LASSO) {
					mMode = Mode.LASSO;
				} else if (mMode == Mode.START_PATH) {
					mMode = Mode.PATH;
				} else if (mMode == Mode.START_POLYGON) {
					mMode = Mode.POLYGON;
				}
				mSelPolygon = new APolygon();
				APoint2D p = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
				mSelPolygon.addPoint(p);
			}

			// The rubber-band point is pinned at the click and a new one is appended. For example,
			// the first click gives [p1,p1], a move gives [p1,c], and a second click gives
			// [p1,p2,p2].
			if (mMode == Mode.POLYGON) {
				APoint2D p = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
				mSelPolygon.setPoint(mSelPolygon.getPointCount() - 1, p);
				if (e.isShiftDown()) {
					restrictPolygonOrthogonal();
				}
				// The second press of a double click reports a click count of 2 and finishes the
				// polygon.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					completePolygon(false, e.isShiftDown(), e.isControlDown());
					mMode = Mode.END_POLYGON;
					return;
				} else {
					mSelPolygon.addPoint(p);
				}
			} else {
				// Rectangle dragging anchors in screen pixels; conversion to world coordinates
				// happens on release.
				mSelAreaFrom = e.getPoint();
				mSelAreaTo = null;
			}
			repaintOverlay();
		} else if (mMode == Mode.POLYGON && e.getButton() == MouseEvent.BUTTON3) {
			APoint2D p = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
			mSelPolygon.setPoint(mSelPolygon.getPointCount() - 1, p);
			mSelPolygon.addPoint(p);
		}
	}

	private void completePolygon(boolean completeAsPolyline, boolean shiftPressed, boolean ctrlPressed) {
		if (completeAsPolyline) mSelPolygon.completeAsPolyline();
		mSelPolygon.removeRedundantPoints();

		// A single remaining point becomes a zero-size rectangle, so a click still selects what
		// lies under it.
		if (mSelPolygon.getPointCount() == 1) {
			ARect pointRect = new ARect(mSelPolygon.getPoint(0), mSelPolygon.getPoint(0));
			selectByArea(pointRect, shiftPressed, ctrlPressed);
		} else {
			selectByArea(mSelPolygon, shiftPressed, ctrlPressed);
		}
		repaint();
		// Maps the drawing state back to its start state; POLYGON and any other state fall to
		// START_POLYGON.
		if (mMode == Mode.PATH) {
			mMode = Mode.START_PATH;
		} else if (mMode == Mode.LASSO) {
			mMode = Mode.START_LASSO;
		} else {
			mMode = Mode.START_POLYGON;
		}
		mSelPolygon = new APolygon();
		mSelAreaFrom = null;
	}

	/**
	 * Drawing and ended states return to their START_ state; START_ and rectangle states are left
	 * unchanged.
	 */
	private void chooseStartingMode() {
		switch (mMode) {
			case END_POLYGON:
				mMode = Mode.START_POLYGON;
				break;
			case POLYGON:
				mMode = Mode.START_POLYGON;
				break;
			case LASSO:
				mMode = Mode.START_LASSO;
				break;
			case END_LASSO:
				mMode = Mode.START_LASSO;
				break;
			case END_PATH:
				mMode = Mode.START_PATH;
				break;
			case PATH:
				mMode = Mode.START_PATH;
				break;
			default:
		}
	}

	private void completeAsPolygonOutline(boolean shiftPressed, boolean ctrlPressed) {
		// Drops the rubber-band point and appends a copy of the first vertex so the outline
		// closes, for example [a,b,c,cursor] becomes [a,b,c,a].
		mSelPolygon.removePoint(mSelPolygon.getPointCount() - 1);
		mSelPolygon.addPoint(mSelPolygon.getPoint(0));
		mSelPolygon.completeAsPolyline();
		selectByArea(mSelPolygon, shiftPressed, ctrlPressed);
		repaint();
		chooseStartingMode();
		mSelPolygon = new APolygon();
		mSelAreaFrom = null;
	}

	// Undo the last point of the polygon. If there
	// are not enough points left, cancel
	protected void decrementPoints() {
		// Removes the last two entries; when one or fewer remain, the shape is discarded through
		// the registered instance.
		mSelPolygon.removePoint(mSelPolygon.getPointCount() - 1);
		mSelPolygon.removePoint(mSelPolygon.getPointCount() - 1);
		if (mSelPolygon.getPointCount() <= 1 && mGeomMode != null) {
			mGeomMode.cancelAreaSpecification();
		}
	}

	/**
	 * Discards the shape in progress but stays in the drawing tool.
	 */
	private void cancelAreaSpecification() {
		repaint();
		mSelPolygon = new APolygon();
		mSelAreaFrom = null;
		chooseStartingMode();
	}

	public void repaint() {
		if (mView != null) {
			repaintView();
		}
	}

	/**
	 * Unlike cancelAreaSpecification, this also switches the current view back to the previous
	 * mode and tells the helper.
	 */
	public void cancelDrawingMode() {
		repaint();
		mSelPolygon = new APolygon();
		mSelAreaFrom = null;
		chooseStartingMode();
		if (((DesignView2D) OrbitIO.getCurView()) != null) {
			((DesignView2D) OrbitIO.getCurView()).setMode(mPrevMode);
		}
		mHelper.cancelDrawingMode();
	}

	private void restrictPolygonOrthogonal() {
		mSelPolygon.restrictLastSegmentVertHoriz();
	}

	public void mouseMoved(DesignView2D.MouseAction e) {
		super.mouseMoved(e);
		if (mMode == Mode.POLYGON) {
			mSelPolygon.setPoint(mSelPolygon.getPointCount() - 1, mView.getCanvas().getXForm().getWorldPt(e.getPoint()));
			if (e.isShiftDown()) {
				restrictPolygonOrthogonal();
			}
			repaintOverlay();
		} else if (mMode == Mode.LASSO || mMode == Mode.PATH) {
			APoint2D p = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
			mSelPolygon.addPoint(p);
			repaintOverlay(true);
		}
	}

	public void mouseDragged(DesignView2D.MouseAction e) {
		super.mouseDragged(e);
		// Polygon vertices come only from presses, so drags are ignored there.
		if (mMode == Mode.POLYGON || mMode == Mode.END_POLYGON) {
			return;
		} else if (mMode == Mode.LASSO || mMode == Mode.PATH) {
			APoint2D p = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
			mSelPolygon.addPoint(p);
			repaintOverlay(true);
		}
		// For lasso and path this is also updated, but only the rectangle branch of paintOverlay
		// reads it.
		mSelAreaTo = e.getPoint();
		repaintOverlay();
	}

	public void mouseReleased(DesignView2D.MouseAction e) {
		super.mouseReleased(e);
		// Only a rectangle drag reaches the selection below. Releases during point-based drawing
		// are ignored, and ended states revert here.
		if (mMode == Mode.POLYGON || mMode == Mode.LASSO || mMode == Mode.PATH || mMode == Mode.UNKNOWN) {
			return;
		} else if (mMode == Mode.END_POLYGON) {
			mMode = Mode.START_POLYGON;
			return;
		} else if (mMode == Mode.END_PATH) {
			mMode = Mode.START_PATH;
			return;
		} else if (mMode == Mode.END_LASSO) {
			mMode = Mode.START_LASSO;
			return;
		}
		if (e.getButton() != MouseEvent.BUTTON1) return;
		// Without an anchor the release point is used, giving a zero-size rectangle.
		if (mSelAreaFrom == null) mSelAreaFrom = e.getPoint();
		mSelAreaTo = e.getPoint();
		Rectangle r = new Rectangle(mSelAreaFrom);
		// For example, from (10,40) to (30,20) the result has x=10, y=20, width 20 and height 20.
		r.add(mSelAreaTo);

		ARect worldRect = mView.getCanvas().getXForm().getWorldRect(r);
		selectByArea(worldRect, e.isShiftDown(), e.isControlDown());

		mSelAreaTo = null;
		mSelAreaFrom = null;
		repaint();
	}

	// A couple menu actions and related declarations
	protected static GeometryDrawerMode mGeomMode = null;

	protected static JMenuItem mDonePolygon = new JMenuItem(new AbstractAction(
			"Done with shape") {
		public void actionPerformed(ActionEvent e) {

			// Completes according to the current drawing state, reading Shift and Ctrl from the
			// action's modifier bits; a path is completed in outline-only mode.
			if (mGeomMode != null) {
				if (mGeomMode.mMode == Mode.POLYGON) {
					mGeomMode.completePolygon(false, (e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK, (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
						} else if (mGeomMode.mMode == Mode.PATH) {
					mOutlineOnlyMode = true;
					mGeomMode.completePolygon(true, (e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK, (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
						} else if (mGeomMode.mMode == Mode.LASSO) {
					mGeomMode.completePolygon(false, (e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK, (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
				}
			}
		}
	});

	protected static JMenuItem mCancelAreaSpecification = new JMenuItem(new AbstractAction(
			"Cancel this shape") {

		public void actionPerformed(ActionEvent e) {
			if (mGeomMode != null) {
				mGeomMode.cancelAreaSpecification();
			}
		}
	});

	// When the user selects Done, cancels the mode
	protected static JMenuItem mCancelMode = new JMenuItem(new AbstractAction(
			"Done " + mModeName) {
		public void actionPerformed(ActionEvent e) {
			if (mGeomMode != null) {
				mGeomMode.cancelDrawingMode();
			}
		}
	});

	protected static JMenuItem mDoneAsPolygon = new JMenuItem(new AbstractAction(
			"Select objects touching polyline edges") {

		public void actionPerformed(ActionEvent e) {

			if (mGeomMode != null) {
				mOutlineOnlyMode = true;
				// Completes the shape as an open polyline, selecting only along its edges.
				mGeomMode.completePolygon(true, (e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK, (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
			}
		}
	});

	protected static JMenuItem mDoneAsPolyline = new JMenuItem(new AbstractAction(
			"Select objects touching polygon outline") {
		public void actionPerformed(ActionEvent e) {
			if (mGeomMode != null) {
				mOutlineOnlyMode = true;
				// Closes the outline back to the first vertex and selects only along it.
				mGeomMode.completeAsPolygonOutline((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK, (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
			}
		}
	});

	protected static JMenuItem mUndoLastPoint = new JMenuItem(new AbstractAction(
			"Undo last point") {
		public void actionPerformed(ActionEvent e) {
			if (mGeomMode != null) {
				mGeomMode.decrementPoints();
			}
		}
	});

	/**
	 * Items are inserted at positions 0 to n-1, so they appear above the menu's existing entries;
	 * null entries become separators.
	 */
	public static void insertItemsInMenu(ContextMenu contextMenu, AbstractButton contextMenuItems[]) {
		for (int i = 0; i < contextMenuItems.length; i++) {
			AbstractButton b = contextMenuItems[i];
			if (b == null) {
				contextMenu.insert(new JSeparator(), i);
			} else {
				contextMenu.insert(b, i);
				UIUtil.setUniqueMnemonic(contextMenu, b);
			}
		}
	}

	protected AbstractButton[] mContextMenuItems = new AbstractButton[] {
			mCancelMode,
			mDonePolygon,
			mCancelAreaSpecification,
			mDoneAsPolyline,
			mDoneAsPolygon,
			mUndoLastPoint,
			null
	};

	protected AbstractButton[] mContextLassoMenuItems = new AbstractButton[] {
			mCancelMode,
			mDonePolygon,
			mCancelAreaSpecification,
			null
	};

	protected AbstractButton[] mContextCancelOnlyMenuItems = new AbstractButton[] {
			mCancelMode,
			mCancelAreaSpecification,
			null
	};

	/**
	 * Chooses the full item set while clicking a polygon, a reduced set for lasso and path, and
	 * cancel-only items otherwise.
	 */
	protected boolean showContextMenu(JPopupMenu menu, Point loc) {
		if (mMode == Mode.POLYGON) {
			insertItemsInMenu(mContextMenu, mContextMenuItems);
		} else if (mMode == Mode.PATH || mMode == Mode.LASSO) {
			insertItemsInMenu(mContextMenu, mContextLassoMenuItems);
		} else {
			insertItemsInMenu(mContextMenu, mContextCancelOnlyMenuItems);
		}

		boolean res = super.showContextMenu(menu, loc);
		return res;
	}

	protected void paintOverlay(Graphics2D g, Rectangle bounds) {
		super.paintOverlay(g, bounds);

		// Spotlighting is drawn only when the user preference is on and the helper supplies a
		// geometry.
		if ((Boolean) Settings.get("UserPreferences", "EnableSpotlights", false)) {
			AGeom spotlightGeom = mHelper.getSpotlightGeom();
			if (spotlightGeom != null) {
				DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
				ARect viewBounds = mView.getViewBounds();
				SpotLight.spotlight(g, viewBounds, spotlightGeom, xform);
			}
		}

		if (mMode != Mode.UNKNOWN && mMode != Mode.END_POLYGON &&
				mMode != Mode.END_PATH && mMode != Mode.END_LASSO) {
			if (mMode == Mode.POLYGON || mMode == Mode.LASSO || mMode == Mode.PATH) {
				g.setXORMode(Color.WHITE);
				g.setColor(Color.RED);
				Polygon screenPoly = getScreenPolygon(mSelPolygon);
				if (screenPoly.npoints > 2) {
					g.drawPolyline(screenPoly.xpoints, screenPoly.ypoints, screenPoly.npoints);
					// A polygon or lasso also gets a pink closing edge to preview the area; a path
					// stays open.
					if (mMode == Mode.POLYGON || mMode == Mode.LASSO) {
						g.setColor(Color.PINK);
						g.drawLine(screenPoly.xpoints[0], screenPoly.ypoints[0],
								screenPoly.xpoints[screenPoly.npoints - 1], screenPoly.ypoints[screenPoly.npoints - 1]);
						g.setColor(Color.RED);
					}
				} else {
					g.drawLine(screenPoly.xpoints[0], screenPoly.ypoints[0], screenPoly.xpoints[1], screenPoly.ypoints[1]);
				}
				String sign = "Select Poly+";
				if (mMode == Mode.LASSO) {
					sign = "Select Lasso+";
				} else if (mMode == Mode.PATH) {
					sign = "Select Path+";
				}
				Rectangle2D tb = UIUtil.getTextBounds(g, sign);
				// The label sits just left of and above the last point, which tracks the cursor.
				g.drawString(sign, screenPoly.xpoints[screenPoly.npoints - 1] - (int) tb.getWidth() - 3, screenPoly.ypoints[screenPoly.npoints - 1] - 1);
			} else {
				// Nothing is drawn until an anchor exists; a missing end point shows a zero-size
				// rectangle at the anchor.
				if (mSelAreaFrom == null) return;
				if (mSelAreaTo == null) mSelAreaTo = mSelAreaFrom;
				g.setXORMode(Color.WHITE);
				g.setColor(Color.RED);
				Rectangle r = new Rectangle(mSelAreaFrom);
				r.add(mSelAreaTo);
				g.drawRect(r.x, r.y, r.width, r.height);
				String sign = "Select +";
				Rectangle2D tb = UIUtil.getTextBounds(g, sign);
				g.drawString(sign, mSelAreaTo.x - (int) tb.getWidth() - 3, mSelAreaTo.y - 1);
			}
		}
	}

	public String getName() {
		return mModeName;
	}

	public Cursor getCursor() {
		// Every lasso state uses the lasso cursor; all other states use the plain selection
		// cursor.
		if (mMode != Mode.LASSO && mMode != Mode.START_LASSO && mMode != Mode.END_LASSO)
			return UIUtil.createCursor(OrbitIcons.SELECT);
		else return UIUtil.createCursor(OrbitIcons.SELECT_LASSO);
	}

	protected void selectByArea(AGeom worldGeom, boolean shiftPressed, boolean ctrlPressed) {
		mHelper.selectByArea(worldGeom, mOutlineOnlyMode, shiftPressed, ctrlPressed);
		// Reset so the next selection covers the area unless a caller sets the flag again.
		mOutlineOnlyMode = false;
	}
}
