package com.velvevik.orbit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.velvevik.acl.geom.APoint2D;

/**
 * Orders free items against fixed items so that the lines from each fixed item to the free item
 * at the same position do not cross: pairs of assignments are exchanged while that shortens the
 * two lines together (two crossing lines are always longer than the exchanged pair), until no
 * exchange helps. Free items beyond the fixed ones may take a position when they are nearer.
 */
public class LineUnCrosser<F, T> {

	private static final int MAX_ROUNDS = 1000;

	public LineUnCrosser() {
	}

	private static double d(APoint2D a, APoint2D b) {
		if (a == null || b == null)
			return 0;
		double dx = a.getX() - b.getX();
		double dy = a.getY() - b.getY();
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The free items reordered: item i goes with fixed item i (free items after the last fixed
	 * one keep no partner). fixedLoc and freeLoc give their locations; null entries stay where they are.
	 */
	public ArrayList<T> uncross(List<F> fixed, List<T> free, Function<F, APoint2D> fixedLoc, Function<T, APoint2D> freeLoc) {
		ArrayList<T> res = new ArrayList<>(free);
		int n = Math.min(fixed.size(), res.size());
		if (n == 0)
			return res;
		APoint2D[] f = new APoint2D[n];
		for (int i = 0; i < n; i++)
			f[i] = fixed.get(i) == null ? null : fixedLoc.apply(fixed.get(i));
		List<APoint2D> t = new ArrayList<>();
		for (T x : res)
			t.add(x == null ? null : freeLoc.apply(x));
		boolean changed = true;
		for (int round = 0; changed && round < MAX_ROUNDS; round++) {
			changed = false;
			for (int i = 0; i < n; i++) {
				if (f[i] == null || t.get(i) == null)
					continue;
				for (int j = i + 1; j < res.size(); j++) {
					if (t.get(j) == null)
						continue;
					double before;
					double after;
					if (j < n) {
						if (f[j] == null)
							continue;
						before = d(f[i], t.get(i)) + d(f[j], t.get(j));
						after = d(f[i], t.get(j)) + d(f[j], t.get(i));
					} else {
						before = d(f[i], t.get(i));
						after = d(f[i], t.get(j));
					}
					if (after + 1e-6 < before) {
						swap(res, t, i, j);
						changed = true;
					}
				}
			}
		}
		return res;
	}

	private static <X> void swap(List<X> a, List<APoint2D> locs, int i, int j) {
		X x = a.get(i);
		a.set(i, a.get(j));
		a.set(j, x);
		APoint2D p = locs.get(i);
		locs.set(i, locs.get(j));
		locs.set(j, p);
	}
}
