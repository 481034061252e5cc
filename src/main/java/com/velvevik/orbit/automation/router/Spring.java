/*
 * Models one slot on a line that is shared by a set of springs, with min, max and current
 * distances. minSlack sums minimums up to this spring. The can-move methods project a coordinate
 * onto the set's line and reject points too close to its start. move shifts the path point that
 * the spring refers to. draw overlays part of the line in a colour chosen by the spring's position
 * in the set.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;

import java.awt.Color;

public class Spring {

	public Long min, max, cur;

	public Object o;

	public SpringSet springSet;

	static Color[] colors = { Color.RED, Color.BLACK, Color.BLUE, Color.GREEN, Color.ORANGE, Color.yellow, Color.pink,
			Color.cyan, Color.magenta, Color.white };

	// Get the sum of all springs up to and including me
	public long minSlack() {
		long slack = 0;
		// Walks the set in order and stops after adding this spring. With minimums 3, 5 and 2, the
		// second spring gets 8; if this spring is not in the set, every minimum is summed.
		for (Spring spring : springSet.springs) {
			slack += spring.min;
			if (spring == this) {
				break;
			}
		}
		return slack;
	}

	// Get my own minimum
	public long minSlackFromLast() {
		return min;
	}

	protected void setCur(long d) {
		this.cur = d;
	}

	protected void move(long distance) {
		this.cur = this.cur + distance;
		APoint2D newPoint = springSet.pointFromStart(this.cur);
		// o must hold a NonMonotonicPusher.SortedIntersection or the cast throws; the new point
		// replaces the point at that intersection's path index.
		NonMonotonicPusher.SortedIntersection si = (NonMonotonicPusher.SortedIntersection) this.o;
		si.pathIndex.path.setPoint(si.pathIndex.index, newPoint);
	}

	protected int ithSpring() {
		int ith = 0;
		for (Spring spring : springSet.springs) {
			if (spring == this) {
				return ith;
			}
			ith++;
		}
		return -1;
	}

	public APoint2D canMoveX(long x) {
		ALine l = springSet.l;
		Long yInt = l.yIntercept(x);
		if (yInt == null) {
			return null;
		}
		APoint2D p = new APoint2D(x, yInt);
		// Make sure this is not too far
		long d = l.getP0().distance(p);
		// The 2 unit allowance lets a point up to 2 short of the summed minimum still pass;
		// otherwise null signals the move is refused.
		if ((d + 2) < minSlack()) {
			return null;
		}
		return p;
	}

	public APoint2D canMoveY(long y) {
		ALine l = springSet.l;
		Long xInt = l.yIntercept(y);
		if (xInt == null) {
			return null;
		}
		APoint2D p = new APoint2D(xInt, y);
		// Make sure this is not too far
		long d = l.getP0().distance(p);
		if ((d + 2) < minSlack()) {
			return null;
		}
		return p;
	}

	public APoint2D moveToX(long x) {
		ALine l = springSet.l;
		Long yInt = l.yIntercept(x);
		if (yInt == null) {
			return null;
		}
		APoint2D p = new APoint2D(x, yInt);
		return p;
	}

	public void draw(PrettyRouter pr, long d, String message) {
		ALine l = springSet.l.extract(d);
		int ith = this.ithSpring();
		// Positions at or beyond the second-to-last colour fall back to the first colour.
		if (ith >= (colors.length - 1)) {
			ith = 0;
		}
		pr.overlay.drawPath(l.toPath(1), colors[ith], message);
	}

	public void draw(PrettyRouter pr, APoint2D p, String message) {
		ALine l = new ALine(springSet.l.getP0(), p);
		l.swap();
		int ith = this.ithSpring();
		if (ith >= (colors.length - 1)) {
			ith = 0;
		}
		pr.overlay.drawPath(l.toPath(1), colors[ith], message);
	}

}
