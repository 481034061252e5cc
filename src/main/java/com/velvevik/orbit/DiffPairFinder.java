package com.velvevik.orbit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.geom.APoint2D;

/**
 * Picks free pins for a bundle's free end: a number of differential pairs (two neighbouring pins
 * each) and a number of single pins, the cheapest by a cost function around a seed point. The
 * cost functions are named by the keys of CostFunctionCatalog.
 */
public class DiffPairFinder {

	//! the cost of using a pin, seen from the seed point (x distances scaled by xSquish)
	public abstract static class DistCostFunction {
		protected final String mKey;
		protected final String mName;

		protected DistCostFunction(String key, String name) {
			mKey = key;
			mName = name;
		}

		public String getKey() {
			return mKey;
		}

		//! the name shown to the user
		public String getName() {
			return mName;
		}

		public abstract double cost(APoint2D seed, APoint2D pin, double xSquish);

		@Override
		public String toString() {
			return mName;
		}
	}

	//! squished straight-line distance
	public static class Closest extends DistCostFunction {
		public Closest() {
			super("Closest", "Closest Pins");
		}

		@Override
		public double cost(APoint2D seed, APoint2D p, double xSquish) {
			double dx = (p.getX() - seed.getX()) * xSquish;
			double dy = p.getY() - seed.getY();
			return Math.sqrt(dx * dx + dy * dy);
		}
	}

	//! squished Manhattan distance
	public static class Manhattan extends DistCostFunction {
		public Manhattan() {
			super("Manhattan", "Closest Pins (Manhattan)");
		}

		@Override
		public double cost(APoint2D seed, APoint2D p, double xSquish) {
			return Math.abs(p.getX() - seed.getX()) * xSquish + Math.abs(p.getY() - seed.getY());
		}
	}

	//! the closest pins, then only uncrossed (no re-matching of pairs to the pattern)
	public static class MinCross extends Closest {
		public MinCross() {
			super();
		}

		@Override
		public String getKey() {
			return "MinCross";
		}

		@Override
		public String getName() {
			return "Minimum Crossing";
		}
	}

	public static final String[] CostFunctionCatalog = { "Closest", "Manhattan", "MinCross" };

	public static final String SETTING_DESIGN_ALGO = "DiffPairAlgo";

	private DiffPairFinder() {
	}

	//! the cost function of a catalog key (the first one for an unknown key)
	public static DistCostFunction costToFunction(String key) {
		if ("MinCross".equals(key))
			return new MinCross();
		if ("Manhattan".equals(key))
			return new Manhattan();
		return new Closest();
	}

	public static int indexOfAlgo(String[] algos, String algo) {
		if (algos != null)
			for (int i = 0; i < algos.length; i++)
				if (algos[i].equals(algo))
					return i;
		return -1;
	}

	/**
	 * The algorithm to start with: the owner's (a bundle's or a floorplan's) when it has one of
	 * algos, else the one last chosen in the design, else the first of algos.
	 */
	public static String getInitialDiffPairAlgo(Db db, DbObject owner, String[] algos) {
		String a = null;
		if (owner instanceof Bundle)
			a = ((Bundle) owner).getAlignmentAlgo();
		else if (owner instanceof Floorplan)
			a = ((Floorplan) owner).getAlignmentAlgo();
		if (indexOfAlgo(algos, a) >= 0)
			return a;
		Design d = db == null ? null : Design.getDesign(db, false);
		a = d == null ? null : DesignSettings.get(d, SETTING_DESIGN_ALGO, String.class);
		if (indexOfAlgo(algos, a) >= 0)
			return a;
		return algos == null || algos.length == 0 ? null : algos[0];
	}

	//! remembers algo as the design's algorithm to start with
	public static void setInitialDiffPairAlog(Db db, String algo) {
		Design d = db == null ? null : Design.getDesign(db, false);
		if (d != null)
			DesignSettings.set(d, SETTING_DESIGN_ALGO, algo);
	}

	private static double cost(DistCostFunction f, APoint2D seed, List<APoint2D> pts, AbstractPin p, double xSquish) {
		if (p.loc == null)
			return Double.MAX_VALUE;
		if (pts == null || pts.isEmpty())
			return f.cost(seed, p.loc, xSquish);
		double best = Double.MAX_VALUE;
		for (APoint2D q : pts)
			if (q != null)
				best = Math.min(best, f.cost(q, p.loc, xSquish));
		return best == Double.MAX_VALUE ? f.cost(seed, p.loc, xSquish) : best;
	}

	/**
	 * numDiffPairs pairs and numSingles singles from pins, cheapest first by cost (distance from
	 * seed, or from the nearest of naturalPts when given). A pair is the cheapest unused pin with
	 * the unused pin nearest to it.
	 */
	public static APair<LinkedList<CandidatePairs>, LinkedList<AbstractPin>> find(APoint2D seed, List<AbstractPin> pins,
			long numDiffPairs, long numSingles, double xSquish, DistCostFunction costFunction, List<APoint2D> naturalPts) {
		LinkedList<CandidatePairs> pairs = new LinkedList<>();
		LinkedList<AbstractPin> singles = new LinkedList<>();
		DistCostFunction f = costFunction == null ? new Closest() : costFunction;
		List<AbstractPin> order = new ArrayList<>();
		for (AbstractPin p : pins)
			if (p != null && p.loc != null)
				order.add(p);
		order.sort(Comparator.comparingDouble(p -> cost(f, seed, naturalPts, p, xSquish)));
		Set<AbstractPin> used = new HashSet<>();
		for (AbstractPin a : order) {
			if (pairs.size() >= numDiffPairs)
				break;
			if (used.contains(a))
				continue;
			AbstractPin mate = null;
			long best = Long.MAX_VALUE;
			for (AbstractPin b : order) {
				if (b == a || used.contains(b))
					continue;
				long dist = a.loc.distance(b.loc);
				if (dist < best) {
					best = dist;
					mate = b;
				}
			}
			if (mate == null)
				break;
			used.add(a);
			used.add(mate);
			pairs.add(new CandidatePairs(a, mate));
		}
		for (AbstractPin a : order) {
			if (singles.size() >= numSingles)
				break;
			if (used.add(a))
				singles.add(a);
		}
		return new APair<>(pairs, singles);
	}

	/**
	 * The free pins of a solution assigned to the pattern points fixed (position i gets the pin
	 * for fixed.get(i)): two consecutive points with the same diff pair personality get the nearest
	 * unused pair, any other point the nearest unused single (else a pin of an unused pair). Empty
	 * when the solution has no pins.
	 */
	public static ArrayList<AbstractPin> diffPairMatch(APair<LinkedList<CandidatePairs>, LinkedList<AbstractPin>> solution,
			ArrayList<AbstractPin> fixed) {
		ArrayList<AbstractPin> res = new ArrayList<>();
		if (solution == null || (solution.first.isEmpty() && solution.second.isEmpty()))
			return res;
		List<CandidatePairs> pairs = new ArrayList<>(solution.first);
		List<AbstractPin> singles = new ArrayList<>(solution.second);
		for (int i = 0; i < fixed.size(); i++)
			res.add(null);
		for (int i = 0; i < fixed.size(); i++) {
			AbstractPin fi = fixed.get(i);
			if (fi == null || fi.loc == null || res.get(i) != null)
				continue;
			AbstractPin fj = i + 1 < fixed.size() ? fixed.get(i + 1) : null;
			boolean pairHere = fj != null && fj.loc != null && fi.personality != null
					&& fi.personality == fj.personality && fi.personality.isDiffPairPersonality();
			if (pairHere && !pairs.isEmpty()) {
				CandidatePairs best = null;
				boolean flip = false;
				long bestD = Long.MAX_VALUE;
				for (CandidatePairs cp : pairs) {
					long straight = fi.loc.distance(cp.first.loc) + fj.loc.distance(cp.second.loc);
					long crossed = fi.loc.distance(cp.second.loc) + fj.loc.distance(cp.first.loc);
					if (Math.min(straight, crossed) < bestD) {
						bestD = Math.min(straight, crossed);
						best = cp;
						flip = crossed < straight;
					}
				}
				pairs.remove(best);
				res.set(i, flip ? best.second : best.first);
				res.set(i + 1, flip ? best.first : best.second);
				i++;
				continue;
			}
			if (singles.isEmpty()) {
				for (CandidatePairs cp : pairs) {
					singles.add(cp.first);
					singles.add(cp.second);
				}
				pairs.clear();
			}
			if (singles.isEmpty())
				continue;
			AbstractPin best = null;
			long bestD = Long.MAX_VALUE;
			for (AbstractPin s : singles) {
				long d = fi.loc.distance(s.loc);
				if (d < bestD) {
					bestD = d;
					best = s;
				}
			}
			singles.remove(best);
			res.set(i, best);
		}
		return res;
	}
}
