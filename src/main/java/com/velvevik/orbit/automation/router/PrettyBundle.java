package com.velvevik.orbit.automation.router;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.OrbitIO;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Reshapes bundle paths into horizontal and vertical segments, one device template at a time. It
 * steers them with a cost map built from device boxes, pin bounds and the bundles already
 * reshaped.
 */
public class PrettyBundle {

	/**
	 * One rectangle, the object that owns it, and the cost charged to a point inside it. The costs
	 * used are 1 for devices, 0.01 for pins and 0.2 for bundle segments.
	 */
	static class Obstacle {
		protected ARect r;
		protected DbObject o;
		protected double c;

		public Obstacle(ARect r, DbObject o, double c) {
			this.r = r;
			this.o = o;
			this.c = c;
		}

	}

	public static void doAll() {
		PrettyBundle pb = new PrettyBundle();
		pb.beutifyAll(OrbitIO.getCurDb(), "", false);
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Bundles run shortest first, so the segments of short bundles add cost for the longer ones
	 * that follow in the same template. The algo argument is not read.
	 */
	protected void beutifyAll(Db db, String algo, boolean justSelected) {
		// Get the bundles we care about
		LinkedList<Bundle> bundlesInvolved = deriveBundles(db, justSelected);

		// Get the templates we care about
		LinkedList<DeviceTemplate> templatesInvolved = deriveTemplatesInvolved(bundlesInvolved);

		// Sort the bundles short to long
		Collections.sort(bundlesInvolved, new ShortToLongSorter());

		// Iterate by template
		for (DeviceTemplate template : templatesInvolved) {
			// Do the problem
			doTemplate(template, bundlesInvolved);
		}
	}

	/**
	 * Ascending path length. Collections.sort is stable, so bundles of equal length keep their
	 * list order.
	 */
	public static class ShortToLongSorter implements Comparator<Bundle> {
		@Override
		public int compare(Bundle b0, Bundle b1) {
			return Long.compare(b0.getPath().getLength(), b1.getPath().getLength());
		}
	}

	/**
	 * The cost map is rebuilt for each template, so segments added while doing one template never
	 * affect another.
	 */
	private void doTemplate(DeviceTemplate template, LinkedList<Bundle> bundles) {
		// Build up the cost map
		HashSet<Obstacle> obstacleCosts = deriveCosts(template);

		// Go through the bundles doing the best we can
		for (Bundle b : bundles) {
			if (b.getTemplate() == template) {
				doBundle(b, obstacleCosts);
			}
		}
	}

	/**
	 * Replaces every step between consecutive points with two axis-parallel legs. On the first
	 * step the larger delta comes first: (0,0) to (10,3) goes via (10,0). On the last step the
	 * larger delta comes last.
	 */
	private void do90(Bundle b, HashSet<Obstacle> obstacleCosts) {
		if (b.getName().equals("bundle.28")) {
			ALog.logInfo("");
		}
		LinkedList<APoint2D> pts = new LinkedList<APoint2D>();
		APath p = b.getPath().copy();

		// Add in all but the last point
		for (int idx = 0; idx < p.getPointCount() - 1; idx++) {
			APoint2D p0 = p.getPoint(idx);
			APoint2D p1 = p.getPoint(idx + 1);
			// Consecutive duplicate points add only p0 and no corner.
			if ((p0.getX() == p1.getX()) && (p0.getY() == p1.getY())) {
				pts.add(p0);
			} else {
				APoint2D pn1 = new APoint2D(p0.getX(), p1.getY());
				APoint2D pn2 = new APoint2D(p1.getX(), p0.getY());
				if (idx == 0) {
					long dx = p1.getX() - p0.getX();
					long dy = p1.getY() - p0.getY();
					pts.add(p0);
					if (Math.abs(dx) > Math.abs(dy)) {
						pts.add(pn2);
					} else {
						pts.add(pn1);
					}
				} else if (idx == (p.getPointCount() - 2)) {
					long dx = p1.getX() - p0.getX();
					long dy = p1.getY() - p0.getY();
					pts.add(p0);
					if (Math.abs(dx) > Math.abs(dy)) {
						pts.add(pn1);
					} else {
						pts.add(pn2);
					}
				} else {
					// Interior steps take the cheaper corner. Ties go to pn2.
					APoint2D cheaper = costPoint(pn1, pn2, obstacleCosts);
					pts.add(p0);
					pts.add(cheaper);
				}
			}
		}

		// Add in the end
		pts.add(p.getLastPoint());

		// Set the path
		p.removeAllPoints();
		p.addPoints(pts);
		p = p.cleanPath();
		b.setPath(p);
		// Registers the new segments so that later bundles of this template pay 0.2 inside them.
		updateCosts(b, obstacleCosts);
	}

	/**
	 * do90 runs first so that removeHSteps sees a path whose neighbouring points share an x or a
	 * y.
	 */
	private void doBundle(Bundle b, HashSet<Obstacle> obstacleCosts) {
		// Make this 90
		do90(b, obstacleCosts);

		// Remove steps
		removeHSteps(b, obstacleCosts);

	}

	/**
	 * Makes at most one swap and returns true at the first one. Starting at 1 keeps the first
	 * point fixed, and stopping at count-4 keeps idx+2 at or below the next-to-last point. A swap
	 * replaces points idx and idx+1 with the single point pn.
	 */
	private boolean removeHSteps(Bundle b, HashSet<Obstacle> obstacleCosts) {
		if (b.getName().equals("bundle.5")) {
			ALog.logInfo("");
		}
		APath newPath = b.getPath().copy();

		// Look for two turns separated by a line
		for (int idx = 1; idx < newPath.getPointCount() - 3; idx++) {
			// Get these three points
			APoint2D p0 = newPath.getPoint(idx);
			APoint2D p1 = newPath.getPoint(idx + 1);
			APoint2D p2 = newPath.getPoint(idx + 2);
			// See if they are inline with each other
			if (p0.getX() == p1.getX()) {
				// We have a turn so see if we can switch the order
				APoint2D pn = new APoint2D(p2.getX(), p0.getY());
				// See which has lower cost
				double c1 = getCost(b, p1, obstacleCosts);
				double cn = getCost(b, pn, obstacleCosts);
				// Ties favour the swap.
				if (cn <= c1) {
					// Make the swap
					newPath.removePoint(idx);
					newPath.setPoint(idx, pn);
					newPath = newPath.cleanPath();
					b.setPath(newPath);
					return true;
				}
			} else if (p0.getY() == p1.getY()) {
				// We have a turn so see if we can switch the order
				APoint2D pn = new APoint2D(p0.getX(), p2.getY());
				// See which has lower cost
				double c1 = getCost(b, p1, obstacleCosts);
				double cn = getCost(b, pn, obstacleCosts);
				// If there is a hit on the left or the right
				ALine l = new ALine(p0, new APoint2D(pn.getX(), p2.getY()));
				double c = costOfLine(l, obstacleCosts);
				if ((c < 1) && (cn <= c1)) {
					// Make the swap
					newPath.removePoint(idx);
					newPath.setPoint(idx, pn);
					newPath = newPath.cleanPath();
					b.setPath(newPath);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns 1 as soon as the line meets any device rectangle, otherwise 0. Pins and bundle
	 * segments never count.
	 */
	private double costOfLine(ALine l, HashSet<Obstacle> obstacleCosts) {
		// Hard cost of any device the line crosses
		double c = 0d;
		for (Obstacle o : obstacleCosts) {
			ARect r = o.r;
			// If it is a device and the line enters the box
			if ((o.o instanceof Device) && l.intersects(r)) {
				return 1;
			}
		}
		return c;
	}

	/**
	 * Sums the costs of the rectangles containing p. The bundle's own segments are skipped, so its
	 * earlier path does not count against it.
	 */
	private double getCost(Bundle b, APoint2D p, HashSet<Obstacle> obstacleCosts) {
		double c = 0d;
		for (Obstacle o : obstacleCosts) {
			// Ignore costs if the cost is the bundle itself
			if (o.o == b) {
				continue;
			}
			// If the point is in the square
			if (o.r.contains(p)) {
				c += o.c;
			}
			if (o.r.contains(p)) {
				c += o.c;
			}
		}
		return c;
	}

	/**
	 * Adds one rectangle per segment, widened by half the path width on both sides. Width 10 on a
	 * vertical segment at x=50 spans x 45..55. An odd width rounds down: width 5 gives 2.
	 */
	private void updateCosts(Bundle b, HashSet<Obstacle> obstacleCosts) {
		APath p = b.getPath();
		long hw = p.getWidth() / 2;
		for (int idx = 0; idx < p.getPointCount() - 1; idx++) {
			APoint2D p0 = p.getPoint(idx);
			APoint2D p1 = p.getPoint(idx + 1);
			ARect r = null;
			if (p0.getX() == p1.getX()) {
				r = new ARect(p0.getX() - hw, p0.getY(), p1.getX() + hw, p1.getY());
			} else {
				r = new ARect(p0.getX(), p0.getY() - hw, p1.getX(), p1.getY() + hw);
			}
			Obstacle o = new Obstacle(r, b, 0.2);
			obstacleCosts.add(o);
		}
	}

	/**
	 * pn1 wins only when it is strictly cheaper. Equal costs, including both zero, return pn2.
	 */
	private APoint2D costPoint(APoint2D pn1, APoint2D pn2, HashSet<Obstacle> obstacleCosts) {
		double c1 = 0d, c2 = 0d;
		for (Obstacle o : obstacleCosts) {
			// If the point is in the square
			if (o.r.contains(pn1)) {
				c1 += o.c;
			}
			if (o.r.contains(pn2)) {
				c2 += o.c;
			}
		}
		if (c1 < c2) {
			return pn1;
		} else {
			return pn2;
		}
	}

	/**
	 * Obstacle does not override equals or hashCode, so every entry stays distinct even when
	 * rectangles repeat.
	 */
	private HashSet<Obstacle> deriveCosts(DeviceTemplate template) {
		HashSet<Obstacle> obstacleCosts = new HashSet<Obstacle>();
		for (Device d : template.getChildren()) {
			ARect r = d.getBB();
			Obstacle o = new Obstacle(r, d, 1);
			obstacleCosts.add(o);
		}
		for (PinTemplate pt : template.getPins()) {
			ARect r = pt.getBounds();
			Obstacle o = new Obstacle(r, pt, 0.01);
			obstacleCosts.add(o);
		}
		return obstacleCosts;
	}

	/**
	 * In selection mode only the selected objects of type Bundle are taken.
	 */
	private LinkedList<Bundle> deriveBundles(Db db, boolean justSelected) {
		LinkedList<Bundle> bundlesInvolved = new LinkedList<Bundle>();
		if (justSelected) {
			// Loop through the selected bundles only
			Selection s = Selection.getCurrentSelectionForDb(db);
			{
				for (Bundle bundle : s.get(Bundle.class)) {
					bundlesInvolved.add(bundle);
				}
			}
		} else {
			// Loop through all bundles
			for (Bundle bundle : db.getObjects(Bundle.class)) {
				bundlesInvolved.add(bundle);
			}
		}
		return bundlesInvolved;
	}

	/**
	 * Keeps the order in which templates are first seen and drops repeats with a linear contains
	 * check.
	 */
	private LinkedList<DeviceTemplate> deriveTemplatesInvolved(LinkedList<Bundle> bundles) {
		LinkedList<DeviceTemplate> templatesInvolved = new LinkedList<DeviceTemplate>();
		for (Bundle bundle : bundles) {
			DeviceTemplate dt = bundle.getTemplate();
			if (!templatesInvolved.contains(dt)) {
				templatesInvolved.add(dt);
			}
		}
		return templatesInvolved;
	}

}
