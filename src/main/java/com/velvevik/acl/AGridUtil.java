package com.velvevik.acl;

/**
 * One-dimensional grid helpers.
 */
public class AGridUtil {

	private AGridUtil() {
	}

	/**
	 * The grid value origin + k * delta nearest v (halves round up); v itself when delta is 0 or
	 * less.
	 */
	public static long snap(long v, long origin, long delta) {
		if (delta <= 0) {
			return v;
		}
		long off = v - origin;
		long k = Math.floorDiv(off, delta);
		long rem = off - k * delta;
		if (2 * rem >= delta) {
			k++;
		}
		return origin + k * delta;
	}

	/**
	 * The shift that moves v onto the grid origin + k * delta: up to the next grid value at or
	 * above v (a shift of 0 or more) when up is true, else down to the one at or below it.
	 */
	public static long snapDS(long v, long origin, long delta, boolean up) {
		if (delta <= 0) {
			return 0;
		}
		long k = Math.floorDiv(v - origin, delta);
		long below = origin + k * delta;
		if (below == v || !up) {
			return below - v;
		}
		return below + delta - v;
	}

	/**
	 * The smallest value anchor + k * spacing (k any integer) that is at least v.
	 */
	public static long getValidSpacingGTE(long v, long spacing, long anchor) {
		if (spacing <= 0) {
			return v;
		}
		long k = Math.floorDiv(v - anchor, spacing);
		long g = anchor + k * spacing;
		return g < v ? g + spacing : g;
	}

	/**
	 * The multiple of spacing nearest dist; dist itself when spacing is 0.
	 */
	public static long getNearestSpacing(long dist, long spacing) {
		if (spacing == 0) {
			return dist;
		}
		return Math.round((double) dist / spacing) * spacing;
	}
}
