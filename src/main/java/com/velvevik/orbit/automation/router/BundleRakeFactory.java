package com.velvevik.orbit.automation.router;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.BundleRakeUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.AbstractPin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds rake patterns for a bundle end by sorting its connections' pins against the sequential
 * bar and writing the result back through a history transaction.
 */
public class BundleRakeFactory {

	// Physical Rake
	final static String[] RAKE_PATTERN = { "External Side", "Internal Side", "Balance", "Left Side", "Right Side", };

	/**
	 * Get the sorting keys for the specified rake type.
	 * 
	 * @param name
	 *            name of the rake type.
	 * @return the sorting keys, or null for an unknown rake type.
	 */
	public static String[] getSorter(String name) {
		// The name must not be null, since equals is called on it.
		if (name.equals("External Side"))
			return new String[] { "mirror", "center_first", "row_outside" };
		else if (name.equals("Internal Side"))
			return new String[] { "mirror", "center_first", "row_inside" };
		else if (name.equals("Balance"))
			return new String[] { "mirror", "center_first", "row_balance" };
		else if (name.equals("Left Side"))
			return new String[] { "row_oneside_l" };
		else if (name.equals("Right Side"))
			return new String[] { "row_oneside_r" };
		else
			return null;
	}

	/**
	 * Run rake pattern.
	 * 
	 * @param bundleKeyStr
	 *            key of the bundle to process.
	 * @param isFixedSide
	 *            spec the side.
	 * @param rakePatternName
	 *            name of sort type and direction.
	 * @param minRakeWidthFlag
	 *            passed on when deriving the pattern.
	 * @param alignName
	 *            "Path Center" or "Rake Center" alignment.
	 */
	public static void rake(Db db, String bundleKeyStr, boolean isFixedSide, String rakePatternName, //
			boolean minRakeWidthFlag, String alignName) {
		InteractiveBundleCreator ibr = InteractiveBundleCreator.show();
		Bundle bundle = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);
		bundle.setOptimizedPattern(true);
		ibr.mBundle = bundle;
		ibr.loadPreSchedConnFromBundle();
		ibr.mFromPattern = bundle.getRakePattern(true);
		ibr.mToPattern = bundle.getRakePattern(false);
		ibr.mLayerList.clear();
		bundle.getLayers().stream().forEach(l -> ibr.mLayerList.add(l));
		ArrayList<AbstractPin> pins = new ArrayList<>();

		APair<ArrayList<APoint2D>, APoint2D> locs = bundle.getBundleFFPins(isFixedSide);
		ArrayList<APoint2D> pts = bundle.getRakePattern(isFixedSide);
		// With fewer than two rake points the method returns before any history transaction is
		// opened.
		if (pts == null || pts.size() < 2)
			return;

		/// find sequential bar using "seed" pin
		ALine mySeqBar = BundleRakeUtil.getSeqBar(bundle, isFixedSide, //
				isFixedSide ? bundle.getPath().getFirstPoint() : bundle.getPath().getLastPoint(), locs.first);
		String[] sortOrder = getSorter(rakePatternName);
		if (sortOrder != null)
			BundleRakeFactory.activeSort(ibr.mActive, mySeqBar, sortOrder, isFixedSide);

		// copy sorted sequence after seriation
		for (InteractiveBundleCreator.PreSchedConn psc : ibr.mActive) {
			// The pin order follows mActive, so the derived pattern takes the sequence left by
			// activeSort.
			pins.add(isFixedSide ? psc.from : psc.to);
		}
		ArrayList<APoint2D> pattern = BundleRakeUtil.derivePatternBySequence(//
				bundle, pins, isFixedSide, mySeqBar, minRakeWidthFlag, alignName.equals("Path Center"));

		if (isFixedSide)
			ibr.mFromPattern = pattern;
		else
			ibr.mToPattern = pattern;

		// move the end point of the path on this side to the rake center
		if (alignName.equals("Rake Center")) {
			long x = 0;
			long y = 0;
			for (APoint2D pt : pattern) {
				x += pt.getX();
				y += pt.getY();
			}
			// Integer mean that truncates, e.g. x values 3 and 4 give 3.
			x /= pattern.size();
			y /= pattern.size();
			APath path = ibr.mBundle.getPath().copy();
			if (isFixedSide)
				path.setFirst(new APoint2D(x, y));
			else
				path.setLast(new APoint2D(x, y));
			ibr.mBundle.setPath(path);
		}

		DbHistory history = db.getHistory();
		// Try-with-resources closes the transaction even if addBundleToDb throws.
		try (DbHistory.DbTransaction transaction = history.newDbTransaction("Editing Rake Pattern");) {
			ibr.addBundleToDb();
		}
	}

	/**
	 * For a vertical or horizontal line the point keeps its other coordinate exactly, even past
	 * the line's ends.
	 */
	static APoint2D conserveProjectToLine(ALine line, APoint2D pt) {
		if (line.getP0().getX() == line.getP1().getX()) // vertical
			return new APoint2D(line.getP0().getX(), pt.getY());
		else if (line.getP0().getY() == line.getP1().getY()) // horizontal
			return new APoint2D(pt.getX(), line.getP0().getY());
		else
			return line.shortest(pt, false).getP1();
	}

	/**
	 * The segment starts at pt, so its length is the point's distance to the line.
	 */
	static ALine conserveShortestSegment(ALine line, APoint2D pt) {
		if (line.getP0().getX() == line.getP1().getX()) // vertical
			return new ALine(pt, new APoint2D(line.getP0().getX(), pt.getY()));
		else if (line.getP0().getY() == line.getP1().getY()) // horizontal
			return new ALine(pt, new APoint2D(pt.getX(), line.getP0().getY()));
		else
			return line.shortest(pt, false);
	}

	/**
	 * Rearrange the pins of the bundle (from and to side) according to the
	 * given sorting keys. Pins at the same distance from the center line are
	 * then ordered as a row.
	 * 
	 * @param active
	 *            reference to the active connection array
	 * @param mySeqBar
	 *            PCB based sequential bar.
	 * @param types
	 *            0) "row_outside", "row_inside", "row_balance",
	 *            "row_oneside_l", "row_oneside_r" <br>
	 *            1) "mirror", "center_first", "center_last"
	 * @param isFixedSide
	 *            spec the side.
	 */
	public static void activeSort(List<InteractiveBundleCreator.PreSchedConn> active, ALine mySeqBar, //
			String[] types, boolean isFixedSide) {
		if (active == null || active.isEmpty())
			return;

		/* remove nullptrs */
		long x = 0;
		long y = 0;
		// Connections with no pin on this side are dropped so the loops below never read a null
		// pin.
		active = active.stream().filter((preSc) -> isFixedSide ? (preSc.from != null) : (preSc.to != null)).//
				collect(Collectors.toCollection(ArrayList::new));
		for (InteractiveBundleCreator.PreSchedConn s : active) {
			AbstractPin pin = isFixedSide ? s.from : s.to;
			x += pin.loc.getX();
			y += pin.loc.getY();
		}
		// Long division truncates the mean, e.g. x sums of 7 over 2 pins give 3.
		APoint2D center = new APoint2D(x / active.size(), y / active.size());
		ALine centerLine = BundleRakeFactory.conserveShortestSegment(mySeqBar, center);

		// sort
		ArrayList<Comparator<AbstractPin>> order = new ArrayList<>();
		// 0: outside, 1: balance, 2: inside
		int row_type = 0;
		boolean hasMirror = false;
		for (String s : types) {
			if (s.equals("mirror")) {
				hasMirror = true;
				order.add(new MirrorCompare(center, mySeqBar));
			} else if (s.equals("center_first")) {
				order.add(new CenterDistCompare(center, mySeqBar, true));
			} else if (s.equals("center_last")) {
				order.add(new CenterDistCompare(center, mySeqBar, false));
			} else if (s.equals("row_balance")) {
				row_type = 1;
			} else if (s.equals("row_outside") || s.equals("row_oneside_l")) {
				row_type = 0;
			} else if (s.equals("row_inside") || s.equals("row_oneside_r")) {
				row_type = 2;
			}
		}
		// Left Side and Right Side give only a row key, so they are ordered here by signed
		// distance, largest first.
		if (order.size() == 0) // fall-back, stably keep rake/destag order
			order.add(new DistCompare(center, mySeqBar));

		// build composite and sort according to x, y coordinates, use
		// stable sort

		Comparator<AbstractPin> cmp = new CompositeCompare(order);
		// Collections.sort is stable, so pins that tie on every key keep their earlier order.
		Collections.sort(active, (o1, o2) -> //
				(isFixedSide) ? cmp.compare(o1.from, o2.from) : cmp.compare(o1.to, o2.to));

		// align each pin accordingly
		Comparator<AbstractPin> distCmp = new FarthestCompare(mySeqBar);
		// Adjacent pins with equal signed distance to the center line form one row [i, r); only
		// adjacent pins are grouped.
		for (int i = 0; i < active.size(); i++) {
			int r; // interval [i,r)
			AbstractPin pin = isFixedSide ? active.get(i).from : active.get(i).to;
			long dist = distanceToBar(pin.loc, centerLine);
			ArrayList<InteractiveBundleCreator.PreSchedConn> pins = new ArrayList<>();
			pins.add(active.get(i));
			for (r = i + 1; r < active.size(); r++) {
				pin = isFixedSide ? active.get(r).from : active.get(r).to;
				if (dist != distanceToBar(pin.loc, centerLine))
					break; // interval [i,r)
				pins.add(active.get(r));
			}
			// sort and reassign
			Collections.sort(pins, (o1, o2) -> //
					(isFixedSide) ? distCmp.compare(o1.from, o2.from) : distCmp.compare(o1.to, o2.to));

			// Rows arrive farthest from the bar first; mirroring flips rows on the negative side.
			if (row_type == 0) {
				// these pins are from outside to inside
				// if on the left hand side, process outside first
				// else process the outsides last
				if (hasMirror && dist < 0)
					Collections.reverse(pins);
				// TODO: outside to inside?
				for (int j = i, k = 0; j < r; j++, k++)
					active.set(j, pins.get(k));
			} else if (row_type == 1) {
				// balance: from center to two sides
				int head = 0;
				int tail = pins.size() - 1;
				int alter_flag = 0; // 0 from head, 1 from tail
				if (hasMirror && dist < 0)
					alter_flag = 1;
				// Fills from both ends in turn, e.g. five pins p0..p4 go to slots 0,4,1,3,2, so
				// the nearest pin ends up in the middle.
				for (int k = 0; k < pins.size(); k++, alter_flag = 1 - alter_flag) {
					if (alter_flag == 0)
						active.set((head++) + i, pins.get(k));
					else
						active.set((tail--) + i, pins.get(k));
				}
			} else if (row_type == 2) {
				// these pins are from inside to outside
				// if on the left hand side, process inside first
				// else process the insides last
				Collections.reverse(pins);
				// The second reverse restores farthest-first for mirrored rows on the negative
				// side.
				if (hasMirror && dist < 0)
					Collections.reverse(pins);
				// xxx: insides first!
				for (int j = i, k = 0; j < r; j++, k++)
					active.set(j, pins.get(k));
			}
			// Lets the loop increment resume at r, so each pin is placed in exactly one row.
			i = r - 1;
		}

		// The to side is reversed so its order runs opposite to the from side.
		if (!isFixedSide)
			Collections.reverse(active);
	}

	/**
	 * Signed distance: a point where winding is negative gets the negated length, e.g. 5 becomes
	 * -5.
	 */
	private static long distanceToBar(APoint2D pt, ALine line) {
		long dist = conserveShortestSegment(line, pt).getLength();
		if (APoint2D.winding(line.getP0(), line.getP1(), pt) < 0)
			dist = -dist;
		return dist;
	}

	/**
	 * The first comparator with a non-zero result decides; the list is copied so later changes to
	 * the caller's list have no effect.
	 */
	private static class CompositeCompare implements java.util.Comparator<AbstractPin> {

		ArrayList<Comparator<AbstractPin>> order;

		public CompositeCompare(ArrayList<Comparator<AbstractPin>> v) {
			assert v.size() > 0;
			order = new ArrayList<>(v);
		}

		@Override
		public int compare(AbstractPin o1, AbstractPin o2) {
			for (Comparator<AbstractPin> cmp : order) {
				int ret = cmp.compare(o1, o2);
				if (ret != 0)
					return ret;
			}
			return 0;
		}

	}

	private static class MirrorCompare implements java.util.Comparator<AbstractPin> {

		ALine mCenterLine;

		public MirrorCompare(APoint2D center, ALine seqBar) {
			mCenterLine = BundleRakeFactory.conserveShortestSegment(seqBar, center);
		}

		@Override
		public int compare(AbstractPin o1, AbstractPin o2) {
			APoint2D p1 = o1.loc;
			APoint2D p2 = o2.loc;
			double c1 = APoint2D.winding(mCenterLine.getP0(), mCenterLine.getP1(), p1);
			double c2 = APoint2D.winding(mCenterLine.getP0(), mCenterLine.getP1(), p2);
			// Negated, so the pin with the larger winding value sorts first.
			return -Double.compare(c1, c2);
		}

	}

	private static class DistCompare implements java.util.Comparator<AbstractPin> {

		ALine mCenterLine;

		public DistCompare(APoint2D center, ALine seqBar) {
			mCenterLine = BundleRakeFactory.conserveShortestSegment(seqBar, center);
		}

		@Override
		public int compare(AbstractPin o1, AbstractPin o2) {
			APoint2D p1 = o1.loc;
			APoint2D p2 = o2.loc;
			long d1 = BundleRakeFactory.distanceToBar(p1, mCenterLine);
			long d2 = BundleRakeFactory.distanceToBar(p2, mCenterLine);
			// Negated, so the larger signed distance sorts first.
			return -Long.compare(d1, d2);
		}

	}

	private static class CenterDistCompare implements java.util.Comparator<AbstractPin> {

		ALine mCenterLine;
		boolean mCenterFirst;

		public CenterDistCompare(APoint2D center, ALine seqBar, boolean centerFirst) {
			// Built with seqBar.shortest directly, not through the axis-aligned special case.
			mCenterLine = seqBar.shortest(center, false);
			mCenterFirst = centerFirst;
		}

		@Override
		public int compare(AbstractPin o1, AbstractPin o2) {
			APoint2D p1 = o1.loc;
			APoint2D p2 = o2.loc;
			long l1 = BundleRakeFactory.conserveShortestSegment(mCenterLine, p1).getLength();
			long l2 = BundleRakeFactory.conserveShortestSegment(mCenterLine, p2).getLength();
			int ret = Long.compare(l1, l2);
			if (mCenterFirst) // center first, see l2 - l1
				ret = -ret;
			return ret;
		}

	}

	private static class FarthestCompare implements Comparator<AbstractPin> {

		ALine mSeqbar;

		public FarthestCompare(ALine seqBar) {
			mSeqbar = seqBar;
		}

		@Override
		public int compare(AbstractPin o1, AbstractPin o2) {
			long d1 = BundleRakeFactory.conserveShortestSegment(mSeqbar, o1.loc).getLength();
			long d2 = BundleRakeFactory.conserveShortestSegment(mSeqbar, o2.loc).getLength();
			// Arguments are swapped, so the pin farther from the bar sorts first.
			return Long.compare(d2, d1);
		}

	}

}
