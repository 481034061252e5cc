/*
 * Snaps a moving selection onto guide lines taken from nearby geometry while it is dragged. Each
 * isValidLoc call clears the shared list sAuxiliary and refills it. If a port center lies near the
 * cursor, it adds four lines through that center. Otherwise it adds lines along edges of other
 * instances that nearly line up with an edge of a moving item's design box. pickPrefer marks the
 * nearest lines as preferred and stores the snapped point in them, adjustLoc returns that point,
 * and chooseOrigin uses the same port lookup to start a move from a port center.
 */
package com.velvevik.acl.dbui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.db.SelectionCriteria;
import com.velvevik.acl.db.Selector;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.log.ALogHelper;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPortShape;
import com.velvevik.orbit.HierShape;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.canvas_views.DefaultViewDrawer;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;

/**
 * Snap to the auxiliary line, which is extend the edges of the bounding box of referring objects.
 * Only go for device, port now.
 */
public class MoveAuxiliaryAdapter implements MovingSet.MovingSetListener {

	/**
	 * One guide line: the segment to show, the location that would align the edges, and, once
	 * chosen, the preferred flag and the snapped answer.
	 */
	public static class AuxiliaryLine {
		private final ALine l;
		private final APoint2D updateLoc;
		/**
		 * Set by isValidLoc for port lines or by pickPrefer; adjustLoc returns ans of the first
		 * line that has it set.
		 */
		private boolean prefer;
		private APoint2D ans;

		AuxiliaryLine(ALine l, APoint2D updateLoc) {
			this.l = l;
			this.updateLoc = updateLoc;
		}

		public ALine getLine() {
			return l;
		}

		public boolean isPreferred() {
			return prefer;
		}

	}

	static enum STATUS {
		CHOOSE_ORIGIN, PICKING
	}

	/**
	 * Shared by every instance and handed out live by getAuxiliary; isValidLoc clears it at the
	 * start of each call, so it holds only the lines from the latest check.
	 */
	static final List<AuxiliaryLine> sAuxiliary = new LinkedList<>();

	public static List<AuxiliaryLine> getAuxiliary() {
		return sAuxiliary;
	}

	@Override
	public String validToMove(MovingSet movingSet, String objectType) {
		return movingSet.verifyOkToMove(objectType);
	}

	@Override
	public APoint2D chooseOrigin(MovingSet movingSet, APoint2D cursorLoc) {
		// Falls back to the cursor when no port shape lies under it.
		APoint2D anchor = getReferAnchor(movingSet, cursorLoc, STATUS.CHOOSE_ORIGIN);
		if (anchor != null)
			return anchor;
		else
			return cursorLoc;
	}

	@Override
	public boolean drawBackground(MovingSet movingSet, Graphics2D g, Rectangle clipBounds, DesignView2D view) {
		return true;
	}

	@Override
	public boolean drawDbObject(MovingSet movingSet, DevicePath devPath, DbObject dbo, DefaultViewDrawer viewDrawer,
			Graphics2D g) {
		movingSet.drawDbObject(devPath, dbo, viewDrawer, g);
		return true;
	}

	@Override
	public boolean isValidLoc(MovingSet movingSet) {
		sAuxiliary.clear();
		// Outside a 2D design view no guides are computed and the location counts as valid.
		if (!(OrbitIO.getCurView() instanceof DesignView2D))
			return true;
		DesignView2D dv2d = (DesignView2D) OrbitIO.getCurView();

		DesignCanvas2D.XForm xform = dv2d.getCanvas().getXForm();

		// For example, if 4 pixels span 40 world units, fuzzyRange is 40, and only edges and port
		// centers closer than that are snapped to.
		long fuzzyRange = xform.getWorldLength(4); // four pixels in world coordinates
		ARect visibleBB = dv2d.getCanvas().getVisibleBounds();
		// findAuxiliary skips instances whose gap from the moving box exceeds the larger visible
		// side.
		long region = Math.max(visibleBB.width(), visibleBB.height());

		Selection.SelSet selSet = movingSet.getSelSet();

		APoint2D anchor = getReferAnchor(movingSet, movingSet.mCursorLoc, STATUS.PICKING);
		// A nearby port center takes priority over edge lines: four preferred lines through it
		// (horizontal, vertical and both diagonals) get the anchor as answer, and false is
		// returned before edges are examined; with fuzzyRange 40, ext is 160, so the horizontal
		// line runs from anchor.x-160 to anchor.x+160.
		if (anchor != null && (anchor.distance(movingSet.mCursorLoc) < fuzzyRange)) {
			long ext = 4 * fuzzyRange;
			AuxiliaryLine l = new AuxiliaryLine(new ALine(anchor.add(ext, 0), anchor.add(-ext, 0)), anchor);
			l.prefer = true;
			l.ans = anchor;
			sAuxiliary.add(l);

			l = new AuxiliaryLine(new ALine(anchor.add(0, ext), anchor.add(0, -ext)), anchor);
			l.prefer = true;
			l.ans = anchor;
			sAuxiliary.add(l);

			l = new AuxiliaryLine(new ALine(anchor.add(ext, ext), anchor.add(-ext, -ext)), anchor);
			l.prefer = true;
			l.ans = anchor;
			sAuxiliary.add(l);

			l = new AuxiliaryLine(new ALine(anchor.add(ext, -ext), anchor.add(-ext, ext)), anchor);
			l.prefer = true;
			l.ans = anchor;
			sAuxiliary.add(l);
			return false;
		}

		// Lines from every selected instance accumulate in the one list.
		for (HierInst<DbObject> hierInst : selSet.getHierInsts()) {
			findAuxiliary(fuzzyRange, region, hierInst, movingSet, movingSet.mCursorLoc);
		}

		// The location counts as valid only when nothing lies close enough to snap to.
		return sAuxiliary.isEmpty();
	}

	/**
	 * Returns the center of the port shape under the point, or null when no shape is found or the
	 * best one is not owned by a PortTemplate; the status only controls whether the pick is
	 * logged.
	 */
	private APoint2D getReferAnchor(MovingSet movingSet, APoint2D cursorLoc, STATUS status) {
		// Uses the start location when no cursor location is given.
		APoint2D pt = cursorLoc != null ? cursorLoc : movingSet.mStartLoc;
		if (pt == null)
			return null;

		Db db = OrbitIO.getCurDb();
		DesignView2D dv2d = (DesignView2D) OrbitIO.getCurView();

		// A zero-size area matched in Touch mode selects the shapes that touch that point.
		ARect area = new ARect(pt, pt);
		SelectionCriteria criteria = new SelectionCriteria();
		criteria.clearFilters();
		criteria.clearPropertyFilters();
		criteria.setSelArea(area);
		criteria.setNetFilterConsidersConnectedNets(false);
		criteria.setMode(Selection.Mode.Replace);
		SelectionContext selCtx = SelectionContext.create(db);
		selCtx.setNetFiltersMatchMapped(false);
		selCtx.setSubstrate(null);

		Selector<?> s = new Selectors.ShapeSelector(selCtx);

		// Filter hiddens
		ViewColorizer colorizer = dv2d.getColorizer();
		Selection.Filter filter = new Selectors.VisibleItemFilter(colorizer);

		HierInst<DbObject> bestChoice = null;
		for (HierInst<DbObject> hw : s.getMatching(area, Selection.AreaMode.Touch, criteria.getPropertyFilters(),
				filter)) {
			if (hw.getDbObject() instanceof LayerShape) {
				// Only layer shapes compete, and getBetter decides between overlapping ones.
				bestChoice = (bestChoice == null) ? hw : s.getBetter(bestChoice, hw, area);
			}

		}

		if (!HierShape.class.isInstance(bestChoice)) {
			return null;
		}

		HierShape<?> hiShape = HierShape.cast(bestChoice);
		if (hiShape.getOwner() instanceof PortTemplate) {
			// It is a port
			PortTemplate port = (PortTemplate) hiShape.getOwner();
			HierPortShape pshape = new HierPortShape(hiShape.getPath(), port, (LayerShape) hiShape.getDbObject());
			APoint2D center = pshape.getCenter();
			// Only the origin pick is logged, so the message is not repeated on every drag step.
			if (status == STATUS.CHOOSE_ORIGIN) {
				ALog.flogInfo("Pick the center of %s shape", ALogHelper.createSelectElement(
						HierInst.create(hiShape.getPath(), port), String.format("port %s (%s)", port, hiShape.getPath())));
			}
			return center;
		}

		return null;
	}

	/**
	 * Adds a guide line for each pair of edges, one from this item's design box and one from
	 * another instance's box, that are closer than fuzzyRange, then returns the cursor if the list
	 * is empty or else the result of pickPrefer.
	 */
	private APoint2D findAuxiliary(long fuzzyRange, long region, HierInst<DbObject> hierInst, MovingSet movingSet,
			APoint2D cursorLoc) {

		DevicePath path = hierInst.getPath();
		DbObject dbo = hierInst.getDbObject();
		ARect bb = movingSet.getDesignBB(path, dbo);

		// For a device, instances below the device itself are skipped, so it never aligns to its
		// own contents.
		DevicePath banPath = (dbo instanceof Device) ? path.addPath(new DevicePath((Device) dbo)) : path;

		DevicePath substratePath = path.pathToSubstrate();
		for (DevicePath instPath : substratePath.getDescendants()) {
			if (instPath.isChildOf(banPath))
				continue;
			ARect devBB = instPath.getBB();

			// lx..rx and ly..ry bound both boxes, and guide lines span this range.
			long lx = Math.min(devBB.left(), bb.left());
			long ly = Math.min(devBB.bottom(), bb.bottom());
			long rx = Math.max(devBB.right(), bb.right());
			long ry = Math.max(devBB.top(), bb.top());

			// The union width minus both widths is the gap between the boxes: bb from 0 to 10 and
			// devBB from 30 to 50 give 50-0-20-10 = 20, while overlapping boxes give a negative
			// value.
			if ((rx - lx - devBB.width() - bb.width()) > region || (ry - ly - devBB.height() - bb.height()) > region)
				continue;

			long dx = 0, dy = 0;

			// Horizontal edges only shift in y, so dx stays 0 here; dy is reset to 0 later for the
			// vertical edges.
			dx = 0;
			// For example, devBB.top 100 and bb.top 97 with fuzzyRange 4 give dy 3 and a line at y
			// 100, whose updateLoc is the cursor moved by (0, 3).
			if (Math.abs(devBB.top() - bb.top()) < fuzzyRange) {
				dy = devBB.top() - bb.top();

				long y = devBB.top();
				sAuxiliary.add(new AuxiliaryLine(new ALine(lx, y, rx, y), cursorLoc.sub(new APoint2D(-dx, -dy))));
			}

			// The other box's top is paired with this box's bottom, so the two boxes would abut.
			if (Math.abs(devBB.top() - bb.bottom()) < fuzzyRange) {
				dy = devBB.top() - bb.bottom();

				long y = devBB.top();
				sAuxiliary.add(new AuxiliaryLine(new ALine(lx, y, rx, y), cursorLoc.sub(new APoint2D(-dx, -dy))));
			}
			if (Math.abs(devBB.bottom() - bb.top()) < fuzzyRange) {
				dy = devBB.bottom() - bb.top();

				long y = devBB.bottom();
				sAuxiliary.add(new AuxiliaryLine(new ALine(lx, y, rx, y), cursorLoc.sub(new APoint2D(-dx, -dy))));
			}
			if (Math.abs(devBB.bottom() - bb.bottom()) < fuzzyRange) {
				dy = devBB.bottom() - bb.bottom();

				long y = devBB.bottom();
				sAuxiliary.add(new AuxiliaryLine(new ALine(lx, y, rx, y), cursorLoc.sub(new APoint2D(-dx, -dy))));
			}

			dy = 0;
			// The same four pairings for vertical edges give lines at an x that span ly to ry and
			// move the cursor only in x.
			if (Math.abs(devBB.left() - bb.left()) < fuzzyRange) {
				dx = devBB.left() - bb.left();

				long x = devBB.left();
				sAuxiliary.add(new AuxiliaryLine(new ALine(x, ly, x, ry), cursorLoc.sub(new APoint2D(-dx, -dy))));
			}

			if (Math.abs(devBB.left() - bb.right()) < fuzzyRange) {
				dx = devBB.left() - bb.right();

				long x = devBB.left();
				sAuxiliary.add(new AuxiliaryLine(new ALine(x, ly, x, ry), cursorLoc.sub(new APoint2D(-dx, -dy))));
			}

			if (Math.abs(devBB.right() - bb.left()) < fuzzyRange) {
				dx = devBB.right() - bb.left();

				long x = devBB.right();
				sAuxiliary.add(new AuxiliaryLine(new ALine(x, ly, x, ry), cursorLoc.sub(new APoint2D(-dx, -dy))));
			}

			if (Math.abs(devBB.right() - bb.right()) < fuzzyRange) {
				dx = devBB.right() - bb.right();

				long x = devBB.right();
				sAuxiliary.add(new AuxiliaryLine(new ALine(x, ly, x, ry), cursorLoc.sub(new APoint2D(-dx, -dy))));
			}
		}

		if (sAuxiliary.isEmpty())
			return cursorLoc;

		APoint2D ans = pickPrefer(cursorLoc);
		return ans;

	}

	/**
	 * Finds the smallest y shift among lines with no x shift and the smallest x shift among lines
	 * with no y shift, moves the cursor by both, and marks the lines that supplied them as
	 * preferred.
	 */
	private APoint2D pickPrefer(APoint2D cursorLoc) {

		long distX = Long.MAX_VALUE, distY = Long.MAX_VALUE;
		APoint2D pick = cursorLoc;

		for (AuxiliaryLine l : sAuxiliary) {
			long dx = l.updateLoc.getX() - cursorLoc.getX();
			long dy = l.updateLoc.getY() - cursorLoc.getY();

			// The strict less-than keeps the first of equal distances, so offsets (0, 2) then (0,
			// -2) give distY 2.
			if (dx == 0 && Math.abs(dy) < Math.abs(distY))
				distY = dy;
			if (dy == 0 && Math.abs(dx) < Math.abs(distX))
				distX = dx;

		}

		// An axis with no candidate gets no shift.
		if (distX == Long.MAX_VALUE)
			distX = 0;
		if (distY == Long.MAX_VALUE)
			distY = 0;

		pick = pick.add(distX, distY);

		for (AuxiliaryLine l : sAuxiliary) {
			long dx = l.updateLoc.getX() - cursorLoc.getX();
			long dy = l.updateLoc.getY() - cursorLoc.getY();

			// For example, offsets (0, 3), (0, -2) and (1, 0) give distY -2 and distX 1, pick
			// becomes the cursor plus (1, -2), and the second and third lines are preferred.
			if (dx != 0 && dx == distX)
				l.prefer = true;
			if (dy != 0 && dy == distY)
				l.prefer = true;

			// When neither axis shifts, the lines that already touch the cursor are preferred.
			if (distX == 0 && distY == 0 && dx == 0 && dy == 0)
				l.prefer = true;

			// Every line, including those from earlier instances, gets the latest pick as its
			// answer.
			l.ans = pick;
		}

		return pick.add(distX, distY);
	}

	@Override
	public APoint2D adjustLoc(MovingSet movingSet, APoint2D prevValidLoc) {
		// Uses the answer of the first preferred line, which is either the port anchor or the
		// latest pick; with no preferred line, the previous valid location is kept.
		for (AuxiliaryLine l : sAuxiliary) {
			if (l.prefer)
				return l.ans;
		}

		return prevValidLoc;
	}

	@Override
	public float bestRot(MovingSet movingSet) {
		return movingSet.bestRotMinCrossingsAndLength();
	}

	@Override
	public boolean place(MovingSet movingSet, boolean allowHierarchyChange, boolean smartAlign) {
		return movingSet.place(allowHierarchyChange, smartAlign);
	}

	@Override
	public boolean drawDynamicConnections() {
		return true;
	}

	@Override
	public int getPriority() {
		// -1, below the 1 and 2 used by the snap, inside-parent and orthogonal adapters.
		return -1;
	}

}
