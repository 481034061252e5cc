/*
 * Turns pin pairs that share a net into bundle connections and gives each bundle a routed path.
 * The entry points run, go, go(String, String) and runSingle collect pins, and a findConnections
 * overload pairs them into candidate connections. grouping merges nearby connections into
 * EndGroups, and commit hands each group to createBundle. createBundle adds SchedConns, builds a
 * path with autoGetBundlePath, optionally extends its ends with drilloutFromRegion, and then calls
 * doOptimize. Every stage reads the option fields, so setOptions must be called before a run for
 * its values to apply.
 */
package com.velvevik.orbit.automation;

import com.google.common.collect.Lists;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AMinSpanTree;
import com.velvevik.acl.APair;
import com.velvevik.acl.MSTGraph;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.edaMgrs.HConnEngine;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierNet;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.router.BundleRakeUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/*
 * Automatically create bundle connections for a selected rectangular areas
 */

@SuppressWarnings("unused")
public class AutoBundleNetEngine
{
	private static final boolean DEBUG = false;

	/**
	 * Lengths are kept as strings in user units and converted with Unit.fromUserString at each
	 * use; MIN_RAT_NETS and POWERNET_SIZE go through Integer.parseInt, so a non-numeric value
	 * throws NumberFormatException.
	 */
	private String PIN_PROXIMITY = "1000";
	private String MIN_RAT_NETS = "8";
	private String AUTO_BUNDLENAME = "bundle";
	private String WIRE_WIDTH = "20";
	private String WIRE_CLEARANCE = "20";
	private String POWERNET_SIZE = "50";
	private boolean ALLOW_SAME_DEVICE = false;
	private boolean IGNORE_POWER_PIN = true;
	private boolean IGNORE_TOPMOSTNET_NAME = true;
	private boolean MUST_IN_INTERFACE = false;
	/**
	 * Applied with matches(), so it must match the whole topmost net name: "GND_A" and "+5v"
	 * match, but "Gnd" does not, because only the listed letter cases appear.
	 */
	private String  IGNORE_PIN_NAME_REGEX = "(power|pwr|ground|gnd|vcc|vss|vdd|GND|VCC|VSS|VDD|\\+\\d+v)(.*)";
	/**
	 * When set to 1, run swaps each pair so that the selected pin becomes the end side rather than
	 * the start side.
	 */
	private int BUNDLE_PATH_DIR = 0;
	private boolean CORNER_DRILLOUT = false;
	/**
	 * Left at the Java default of false unless setOptimizeFreeEnd is called; doOptimize reads it.
	 */
	private boolean OPT_FREE_END;

	/**
	 * Built on the current Db in the constructor, filled by addHierInst, and replaced by a copy of
	 * the design selection in go().
	 */
	private Selection				mSelection;
	
	/**
	 * mPinFrom and mPinTo are paired by index for runSingle, so they must be filled in the same
	 * order and to the same length.
	 */
	private List<HierPin> mPinFrom;
	private List<HierPin> mPinTo;
	
	public AutoBundleNetEngine()
	{
		mSelection = new Selection(OrbitIO.getCurDb());
		mPinFrom = new ArrayList<>();
		mPinTo  = new ArrayList<>();
	}
	
	public void setOptions(
		String PIN_PROXIMITY,
		String MIN_RAT_NETS,
		String AUTO_BUNDLENAME,
		String WIRE_WIDTH,
		String WIRE_CLEARANCE,
		String POWERNET_SIZE,
		boolean ALLOW_SAME_DEVICE,
		boolean IGNORE_POWER_PIN,
		boolean IGNORE_TOPMOSTNET_NAME,
		boolean MUST_IN_INTERFACE,
		String  IGNORE_PIN_NAME_REGEX,
		int    BUNDLE_PATH_DIR,
		boolean CORNER_DRILLOUT)
	{
		this.PIN_PROXIMITY        = PIN_PROXIMITY;
		this.MIN_RAT_NETS         = MIN_RAT_NETS;
		this.AUTO_BUNDLENAME      = AUTO_BUNDLENAME;
		this.WIRE_WIDTH           = WIRE_WIDTH;
		this.WIRE_CLEARANCE       = WIRE_CLEARANCE;
		this.POWERNET_SIZE        = POWERNET_SIZE;
		this.ALLOW_SAME_DEVICE    = ALLOW_SAME_DEVICE;
		this.IGNORE_POWER_PIN     = IGNORE_POWER_PIN;
		this.IGNORE_TOPMOSTNET_NAME = IGNORE_TOPMOSTNET_NAME;
		this.MUST_IN_INTERFACE    = MUST_IN_INTERFACE;
		this.IGNORE_PIN_NAME_REGEX = IGNORE_PIN_NAME_REGEX;
		this.BUNDLE_PATH_DIR      = BUNDLE_PATH_DIR;
		this.CORNER_DRILLOUT      = CORNER_DRILLOUT;
	}

	public void setOptimizeFreeEnd(boolean flag)
	{
		OPT_FREE_END = flag;
	}

	/**
	 * Returns false if either argument is null. Otherwise it needs the same PinTemplate by
	 * reference, and it needs dpB.isEndOf(dpA) to hold for the two device paths.
	 */
	protected boolean samePin(HierPin hpinA, HierPort hportB)
	{
		if (hpinA==null || hportB==null) return false;

		if (hpinA.getPinTemplate() != hportB.getPinTemplate())
			return false;

		DevicePath dpA = hpinA.getPath();
		DevicePath dpB = hportB.getPath();

		return dpB.isEndOf(dpA);
	}
	
	public void expandBundleEndRegion(Device devA, ARect stRegion, long dPinProx)
	{
		// Expand the stRegion to take in pins of devA lying within dPinProx of it.
		List<PinInstance> pinDevA = Lists.newArrayList(devA.getPins().iterator());
		
		// re-expand is required, as new pin location may be included in new area
		boolean improved = true;
		// A single pass is not enough, because growing the rectangle can bring a pin that was
		// farther than dPinProx into range; the loop stops after a pass adds nothing. Each pin's
		// location is taken from its first port template.
		while (improved)
		{
			improved = false;
			DevicePath dpA = devA.getADevicePath();
			for (PinInstance pin : pinDevA)
			{
				APoint2D pt = pin.getPinTemplate().getFirstPortTemplate().getWorldLoc(dpA);
				if (!stRegion.contains(pt) && stRegion.distance(pt) < dPinProx)
				{
					improved = true;
					stRegion.expand(pt);
				}
			}
		}
	
	}

	/*
	 * Creates bundle route by auto-searching the suitable routing path
	 */
	public void createBundle(List<HierPin> pinFrom, List<HierPin> pinTo)
	{
		// All pairs are matched by index, so unequal lengths or empty lists abort the call with a
		// warning.
		if (pinFrom == null || pinTo == null || pinFrom.size() != pinTo.size() || pinTo.isEmpty())
		{
			ALog.logWarn("No bundle creation");
			return;
		}
		
		Db db = OrbitIO.getCurDb();
		Unit	unit = Design.getUnit(db);
		
		long wWidth = unit.fromUserString(WIRE_WIDTH);
		long wClr = unit.fromUserString(WIRE_CLEARANCE);
		long dPinProx = unit.fromUserString(PIN_PROXIMITY);
		
		// The owning template comes from the first pair only; every pin path is later made
		// relative to this common ancestor.
		DevicePath lowestCommonPath = pinFrom.get(0).getPath().commonAnscestor(pinTo.get(0).getPath());
		DeviceTemplate lowestCommonDevT = lowestCommonPath.getDeviceTemplate();

		Bundle bundle = Bundle.createBundle(db, AUTO_BUNDLENAME, lowestCommonDevT.getKeyStr());
		int    n = pinFrom.size();
		ARect stRectWorld, edRectWorld;
		stRectWorld = edRectWorld = null;
		int success = 0;
		for (int i = 0 ; i < n; ++i)
		{
			HierPin hpA = pinFrom.get(i);
			HierPin hpB = pinTo.get(i);
			
			PortTemplate portA = hpA.getSecond().getPinTemplate().getFirstPortTemplate();
			PortTemplate portB = hpB.getSecond().getPinTemplate().getFirstPortTemplate();

			SchedConn sc = new SchedConn();
			sc.setOwner(bundle);
			// Only connections for which isValidBoth holds are added to the Db and counted. Their
			// port bounds are accumulated into one rectangle per end.
			sc.setPortA(hpA.getFirst().getRelativePathFromAnchor(lowestCommonDevT), portA);
			sc.setPortB(hpB.getFirst().getRelativePathFromAnchor(lowestCommonDevT), portB);
			if (sc.isValidBoth())
			{
				db.add(sc);
				++success;
				
				stRectWorld = sc.getHierPortA().getWorldBounds().expandBy(stRectWorld);
				edRectWorld = sc.getHierPortB().getWorldBounds().expandBy(edRectWorld);
			}
		}
		
		// If no pair was valid, nothing exists to route, so the empty Bundle is left without a
		// path.
		if (success == 0 || stRectWorld==null || edRectWorld==null) {
			ALog.logWarn("No bundle creation");
			return;
		}

		// The regions start as copies so they can be grown or compared without altering the raw
		// end rectangles that are passed alongside them.
		ARect stRegion = stRectWorld.copy();
		ARect edRegion = edRectWorld.copy();
		
		bundle.setNumWires(n);
		bundle.setWireClr(wClr);
		bundle.setWireWidth(wWidth);

		APath path = autoGetBundlePath(bundle, stRectWorld, edRectWorld, stRegion, edRegion, dPinProx);
		
		if (CORNER_DRILLOUT)
		{
			// Uses the pin proximity as padding, so each drilled end sits half of dPinProx outside
			// its region.
			long padding = dPinProx;
			drilloutFromRegion(padding, path, stRectWorld, stRegion, true);
			drilloutFromRegion(padding, path, edRectWorld, edRegion, false);
		}

		// The width is set only after drill-out, because drilloutFromRegion may add points to the
		// path.
		path.setWidth(bundle.bundleWidth());
		bundle.setPath(path);

		doOptimize(bundle);
	}

	private void doOptimize(Bundle bundle)
	{
		// Rake patterns for both ends (true, then false) are computed before the command-line step
		// picks the best pattern for this bundle key.
		bundle.getRakePattern(true);
		bundle.getRakePattern(false);

		Cp.exec("%s.deriveBestPattern(curDb(), \"%s\")", BundleRakeUI.class.getName(), bundle.getKeyStr());

		if (OPT_FREE_END) {
			// The helper is kept in the temporary command variable _ibr only long enough for one
			// call, then unset.
			Cp.exec("_ibr = com.velvevik.orbit.automation.router.InteractiveBundleCreator.show()");
			Cp.exec("_ibr.optimizeFreeEnd(\"%s\")", bundle.getKeyStr());
			Cp.exec("unset(\"_ibr\")");
		}
	}

	private void drilloutFromRegion(long farDist, APath path, ARect endRect, ARect regionRect, boolean isFixedSide)
	{
		APoint2D st = null;
		APoint2D ed = null;

		if (isFixedSide)
			st  = path.getFirstPoint();
		else
			st  = path.getLastPoint();

		// The ilines and olines arrays share the order top, bottom, left, right, so index i
		// compares matching sides, and minDir uses the same indices below. On a tie, the earlier
		// side wins.
		ALine ilines[] = new ALine[] { endRect.getTopLine(),
			endRect.getBottomLine(), endRect.getLeftLine(),
			endRect.getRightLine()};

		ALine olines[]= new ALine[] { regionRect.getTopLine(),
			regionRect.getBottomLine(), regionRect.getLeftLine(),
			regionRect.getRightLine()};

		long minDist = Long.MAX_VALUE;
		int  minDir = 0;

		for (int i = 0 ; i < 4; ++i) {
			long d = ilines[i].distance(olines[i]);
			if (d < minDist) {
				minDist = d;
				minDir = i;
			}
		}
		
		// The target is the end rectangle's center pushed out to the chosen region side plus
		// farDist/2; for example, with top selected, region top 5000 and farDist 1000, y becomes
		// 5500.
		ed    = endRect.center();
		if (minDir == 0) //top
		{
			ed.setY(regionRect.top() + farDist/2);
		}
		else if (minDir == 1) //bottom
		{
			ed.setY(regionRect.bottom() - farDist/2);
		}
		else if (minDir == 2) //left
		{
			ed.setX(regionRect.left() - farDist/2);
		}
		else if (minDir == 3) //right
		{
			ed.setX(regionRect.right() + farDist/2);
		}

		// If the path end is already at the target, no extra segment is needed.
		if (st.equals(ed))
			return;

		ARect expand = regionRect.expandBy(farDist/2);

		// The graph nodes are the path end (0), the target (1) and the four corners of the region
		// grown by farDist/2.
		APoint2D pts[] = new APoint2D[] { st, ed, expand.getLL(),
			expand.getLR(), expand.getUL(), expand.getUR()
		};
		// A label-correcting shortest path search: an edge exists only between nodes that share an
		// x or a y, so every hop is horizontal or vertical. A node is re-queued each time its
		// distance drops.
		Queue<Integer> Q = new LinkedList<>();
		int    n = pts.length;
		int [] from = new int[n];
		long [] dist = new long[n];
		for (int i = 0 ; i < n; ++i) {
			dist[i] = Long.MAX_VALUE;
		}
		dist[0] = 0;
		Q.add(0);
		while (!Q.isEmpty()) {
			int u = Q.poll();
			for (int i = 0 ; i < n; ++i) {
				if (u == i) continue;

				if (pts[u].getX() != pts[i].getX() &&
					pts[u].getY() != pts[i].getY())
					continue;
				long d = pts[u].distance(pts[i]);
				if (dist[u] + d < dist[i]) {
					dist[i] = dist[u] + d;
					from[i] = u;
					Q.add(i);
				}
			}
		}

		// The route is walked back from the target to the node just after the start. If the target
		// was never reached, from[1] keeps its default 0, so sp holds only the target.
		ArrayList<APoint2D> sp = new ArrayList<>();
		for (int u = 1; u != 0; u = from[u]) {
			sp.add(pts[u]);
		}

		ArrayList<APoint2D> pathPt = path.getPointsArray();
		if (isFixedSide)
		{
			// On the start side the walked points run from the target toward the start, which is
			// already the first path point, so they are prepended unchanged. On the end side they
			// are reversed and appended after the last point.
			pathPt.addAll(0, sp);
		}
		else
		{
			Collections.reverse(sp);
			pathPt.addAll(sp);
		}
	}

	/**
	 * Adds one corner so that the path from st to ed is a 45-degree diagonal followed by a
	 * straight run. For example, st (0,0) and ed (10,4) give dx 10 and dy 4, so mid is (4,4): a
	 * diagonal to (4,4), then horizontal to (10,4).
	 */
	protected void insertMiddlePathInDeg45(APath path, APoint2D st, APoint2D ed)
	{
		if (path == null) return;

		// already aligned horizontally or vertically
		if (st.getX() == ed.getX() ||
			st.getY() == ed.getY())
		{
			return;
		}
		long dx = ed.getX() - st.getX();
		long dy = ed.getY() - st.getY();
	
		// already on a 45 degree diagonal
		if (Math.abs(dx) == Math.abs(dy))
			return;

		APoint2D mid = st.copy();
		if (Math.abs(dx) > Math.abs(dy)) {
			mid.setY(mid.getY() + dy);
			mid.setX(mid.getX() + Math.abs(dy) * (dx < 0 ? -1 : 1));
		}
		else {
			mid.setX(mid.getX() + dx);
			mid.setY(mid.getY() + Math.abs(dx) * (dy < 0 ? -1 : 1));
		}

		path.addPoint(mid);
	}

	/*
	 * Auto-route the bundle, with enough allowance for distance between stRegion and edRegion
	 */
	protected APath autoGetBundlePath(Bundle bundle, ARect stRectWorld,
		ARect edRectWorld, ARect stRegion, ARect edRegion, long dPinProx)
	{
		APath path = new APath();
		if (bundle == null || stRectWorld == null || edRectWorld == null)
			return path;

		// The angle from the start center to the end center is snapped to the nearest multiple of
		// 90. For example, 30 gives floor(75/90)*90 = 0, which is rightward, and 50 gives
		// floor(95/90)*90 = 90, which is upward.
		final double snapDirAngle = 90;
		final double snapEPS = 0.001;
		long traceWidth = bundle.bundleWidth();
		APoint2D st= stRectWorld.center();
		APoint2D ed= edRectWorld.center();
		
		double theta = st.getAngle(ed);
		double snapAngle = AGeomUtil.normDeg(
			Math.floor((theta+snapDirAngle/2)/snapDirAngle)*snapDirAngle);

		//right direction
		if (Math.abs(snapAngle) < snapEPS)
		{
			// Each end sits half of dPinProx outside its region on the facing side and keeps its
			// center coordinate on the other axis.
			st.setX(stRegion.right() + dPinProx/2);
			ed.setX(edRegion.left() - dPinProx/2);

			APoint2D stHead = st.copy();
			APoint2D edHead = ed.copy();
			// Each head steps twice the bundle width away from its end, but only while it stays
			// short of the other head. For example, with st.x 1000, ed.x 5000 and width 100, the
			// heads are at 1200 and 4800.
			if (stHead.getX() + traceWidth*2 < edHead.getX())
				stHead.setX(stHead.getX() + traceWidth*2);
			if (edHead.getX() - traceWidth*2 > stHead.getX())
				edHead.setX(edHead.getX() - traceWidth*2);

			path.addPoint(st);
			
			path.addPoint(stHead);
			insertMiddlePathInDeg45(path, stHead, edHead);
			path.addPoint(edHead);
			path.addPoint(ed);
		}
		//up direction
		else if (Math.abs(snapAngle-90) < snapEPS)
		{
			st.setY(stRegion.top() + dPinProx/2);
			ed.setY(edRegion.bottom() - dPinProx/2);

			APoint2D stHead = st.copy();
			APoint2D edHead = ed.copy();
			if (stHead.getY() + traceWidth*2 < edHead.getY())
				stHead.setY(stHead.getY() + traceWidth*2);
			if (edHead.getY() - traceWidth*2 > stHead.getY())
				edHead.setY(edHead.getY() - traceWidth*2);

			path.addPoint(st);
			path.addPoint(stHead);
			insertMiddlePathInDeg45(path, stHead, edHead);
			path.addPoint(edHead);
			path.addPoint(ed);
		}
		//left direction
		else if (Math.abs(snapAngle-180) < snapEPS)
		{
			st.setX(stRegion.left() - dPinProx/2);
			ed.setX(edRegion.right() + dPinProx/2);

			APoint2D stHead = st.copy();
			APoint2D edHead = ed.copy();
			if (stHead.getX() - traceWidth*2 > edHead.getX())
				stHead.setX(stHead.getX() - traceWidth*2);
			if (edHead.getX() + traceWidth*2 < stHead.getX())
				edHead.setX(edHead.getX() + traceWidth*2);

			path.addPoint(st);
			path.addPoint(stHead);
			insertMiddlePathInDeg45(path, stHead, edHead);
			path.addPoint(edHead);
			path.addPoint(ed);
		}
		//down direction
		else if (Math.abs(snapAngle-270) < snapEPS)
		{
			st.setY(stRegion.bottom() - dPinProx/2);
			ed.setY(edRegion.top() + dPinProx/2);

			APoint2D stHead = st.copy();
			APoint2D edHead = ed.copy();
			if (stHead.getY() - traceWidth*2 > edHead.getY())
				stHead.setY(stHead.getY() - traceWidth*2);
			if (edHead.getY() + traceWidth*2 < stHead.getY())
				edHead.setY(edHead.getY() + traceWidth*2);

			path.addPoint(st);
			path.addPoint(stHead);
			insertMiddlePathInDeg45(path, stHead, edHead);
			path.addPoint(edHead);
			path.addPoint(ed);
		}
		else
		{
			// Reached only if the snapped angle matches none of 0, 90, 180 or 270; in that case
			// the path becomes a straight line between the two centers.
			assert (false);
		
			path.addPoint(stRectWorld.center());
			path.addPoint(edRectWorld.center());
		}
		
		// Removes points that the steps above can make coincident, such as a head that did not
		// move or a skipped middle point.
		path.removeRedundantPoints();
		return path;
	}

	
	/**
	 * Skips a pair when neither pin is selected, when the pins are already bundle-connected, or
	 * when the pair was recorded in either order. Both orders go into connSet, and connList gets
	 * the order in which a selected pin comes first.
	 */
	public void addConnection(HierPin hpA, HierPin hpB,
		Set<HierPin> selPins,
		Set<APair<HierPin, HierPin>> connSet, 
		List<APair<HierPin, HierPin>> connList)
	{
		if (!selPins.contains(hpA) && !selPins.contains(hpB)) return;
		
		APair<HierPin, HierPin> c1 = new APair<> (hpA, hpB);
		APair<HierPin, HierPin> c2 = new APair<> (hpB, hpA);
		if (HConnEngine.bundleConnected(hpA, hpB) ||
			connSet.contains(c1) ||
			connSet.contains(c2))
		{
			return;
		}
		connSet.add(c1); connSet.add(c2);
		if (selPins.contains(c1.first)) {
			connList.add(c1);
		}
		else {
			connList.add(c2);
		}
	}
	/**
	 * Candidates are the edges of minimum spanning trees over pinAndPathDistance, built per
	 * top-level hierarchical net whose Net is in topNets.
	 */
	public ArrayList<APair<HierPin, HierPin>> findConnections(Db db, Set<HierPin> selPins, Set<Net> topNets)
	{
		HashSet<APair<HierPin, HierPin>> connSet = new HashSet<>();
		ArrayList<APair<HierPin, HierPin>> connList = new ArrayList<> ();

		HConnEngine hce = new HConnEngine(db);
		HashSet<HierNet> designTopHierNets = new HashSet<>();
		OrbitApp.getCurDesign().getDescendantDevices().stream().forEach(
			dp ->
			{
				hce.developTopMostNets(dp, designTopHierNets);
			});

		Set<HierNet> topHierNets =
			designTopHierNets.stream()
				.filter(p -> topNets.contains(p.second))
				.collect(Collectors.toSet());
	
		int assumePowerNetSize = Integer.parseInt(POWERNET_SIZE); 
	
		for (HierNet hn : topHierNets)
		{
			// Each substrate's pin list is sorted with HierPinSorter, so that index 0 is a stable
			// representative for the cross-substrate tree below.
			Map<DevicePath, HConnEngine.ListOfPins> sortedBySubstrate = hce.collectBySubstrate(hn);
			sortedBySubstrate.keySet().stream()
				.forEach(
					k -> Collections.sort(sortedBySubstrate.get(k), new HConnEngine.HierPinSorter()));
	
			// Connect pins within each substrate first.
			for (Map.Entry<DevicePath, HConnEngine.ListOfPins> e : sortedBySubstrate.entrySet())
			{
				List<HierPin> pins = e.getValue();
				// A group with at least POWERNET_SIZE pins is treated as a power net and skipped;
				// with the default of 50, a 60-pin substrate group yields no edges.
				if (pins.size() < 2 || pins.size() < 2 || pins.size() >= assumePowerNetSize)
					continue;
				
				AMinSpanTree<HierPin> mst = new AMinSpanTree<>();
				MSTGraph<HierPin, Double> g = mst.find(pins, HConnEngine::pinAndPathDistance);
				g.getEdges().stream()
					.forEach(
						edge ->
						{
							addConnection(edge.getP0(), edge.getP1(), selPins, connSet, connList);
						});
			}
	
			// After each substrate is linked internally, one representative per non-empty
			// substrate is linked by a second tree, which connects the substrates to each other.
			List<HierPin> pins = sortedBySubstrate.keySet().stream().filter(
				k -> sortedBySubstrate.get(k).size() > 0)
				.map(k -> sortedBySubstrate.get(k).get(0))
				.collect(Collectors.toList());
	
			if (pins.size() < 2 || pins.size() >= assumePowerNetSize)
				continue;
	
			AMinSpanTree<HierPin> mst = new AMinSpanTree<>();
			MSTGraph<HierPin, Double> g = mst.find(pins, HConnEngine::pinAndPathDistance);
			g.getEdges().stream()
				.forEach(
					edge ->
					{
						addConnection(edge.getP0(), edge.getP1(), selPins, connSet, connList);
					});
		}

		return connList;
	}
	
	/**
	 * Pairs the two pin sets by topmost net and proposes every cross pair on a shared net. For
	 * example, 2 start pins and 3 end pins on one net give 6 candidates. Passing stPins as the
	 * selection puts the start pin first in each pair.
	 */
	public ArrayList<APair<HierPin, HierPin>> findConnections(Set<HierPin> stPins, Set<HierPin> edPins)
	{
		HashSet<APair<HierPin, HierPin>> connSet = new HashSet<>();
		ArrayList<APair<HierPin, HierPin>> connList = new ArrayList<> ();

		HashMap<Net, ArrayList<HierPin>> stR = new HashMap<>();
		HashMap<Net, ArrayList<HierPin>> edR = new HashMap<>();

		int assumePowerNetSize = Integer.parseInt(POWERNET_SIZE); 
	
		for (HierPin hp : stPins)
		{
			Net topnet = hp.getTopMostNet();
			ArrayList<HierPin> t  = stR.get(topnet);
			if (t == null) {
				t = new ArrayList<HierPin> ();
				stR.put(topnet, t);
			}
			t.add(hp);
		}
		for (HierPin hp : edPins)
		{
			Net topnet = hp.getTopMostNet();
			ArrayList<HierPin> t  = edR.get(topnet);
			if (t == null) {
				t = new ArrayList<HierPin> ();
				edR.put(topnet, t);
			}
			t.add(hp);
		}
		for (Map.Entry<Net, ArrayList<HierPin>> e : stR.entrySet())
		{
			Net topmostNet = e.getKey();
			ArrayList<HierPin> a = e.getValue();
			ArrayList<HierPin> b = edR.get(topmostNet);

			if (a ==null || b==null)
				continue;

			// Nets with only one side present are skipped earlier; nets whose combined pin count
			// reaches POWERNET_SIZE are skipped here as likely power nets.
			if (a.size() + b.size() < 2 || a.size() + b.size() >= assumePowerNetSize)
				continue;

			for (HierPin from : a) {
				for (HierPin to : b)
				{
					addConnection(from, to, stPins, connSet, connList);
				}
			}

		}
		
		return connList;
	}

	public void addHierInst(HierInst<DbObject> hi)
	{
		mSelection.add(hi);
	}
	
	public void addFromHierInst(HierInst<PinInstance> hi)
	{
		mPinFrom.add(HierPin.forHPin(hi));
	}

	public void addToHierInst(HierInst<PinInstance> hi)
	{
		mPinTo.add(HierPin.forHPin(hi));
	}
	
	/**
	 * Keeps each selected pin that has world bounds, that is not a power pin when IGNORE_POWER_PIN
	 * is set, and whose topmost net name does not fully match the regex when
	 * IGNORE_TOPMOSTNET_NAME is set. The kept pins' topmost nets limit which nets findConnections
	 * examines.
	 */
	public int run()
	{
		Db          db = OrbitIO.getCurDb();
		Pattern    POWERPIN_NETNAME = Pattern.compile(IGNORE_PIN_NAME_REGEX);
		HashSet<HierPin>          selPins = new HashSet<>();
		HashSet<Net>              topNets = new HashSet<>();

		mSelection.getSelectedHierInsts(PinInstance.class).forEach(
			o ->
			{
				PinInstance pinA      = (PinInstance)o.getDbObject();
				DevicePath   dpath    = o.getPath();
				PinTemplate pinTA     = pinA.getPinTemplate();
				HierPin     hpA       = HierPin.forPinT(dpath, pinTA);
				Net          topmostNet= NetMap.getTopmostNet(pinTA.getNet(), dpath);
				
				if (hpA.getWorldBounds() == null || (IGNORE_POWER_PIN && hpA.isPower()))
					return;
				if (IGNORE_TOPMOSTNET_NAME && POWERPIN_NETNAME.matcher(topmostNet.getName()).matches())
					return;
				topNets.add(topmostNet);
				selPins.add(hpA);
			});

		ArrayList<APair<HierPin, HierPin>> connList = findConnections(db, selPins, topNets);
		
		if (BUNDLE_PATH_DIR == 1) {
			for (APair<HierPin, HierPin> e : connList) {
				HierPin tmp = e.first;
				e.first = e.second;
				e.second = tmp;
			}
		}

		ALog.logInfo("Load %d connection into Auto Bundle Engine", connList.size());
		return grouping(connList);
	}
	
	/**
	 * Replaces the constructor's selection with a copy of the design's current selection, so any
	 * earlier addHierInst calls are dropped.
	 */
	public int go()
	{
		Selection s   = Design.getSelection(OrbitIO.getCurDb());
		mSelection = s.copy();
		return run();
	}
	
	public int go(String devFromKeyStr, String devToKeyStr)
	{
		Db db = OrbitIO.getCurDb();
		Device devSt = db.getByKeyStr(Device.class, devFromKeyStr);
		Device devEd   = db.getByKeyStr(Device.class, devToKeyStr);

		if (devSt == null || devEd==null)
		{
			ALog.logError("Invalid arguments for auto-bundle engine");
			return 0;
		}
		

		Pattern    POWERPIN_NETNAME = Pattern.compile(IGNORE_PIN_NAME_REGEX);
		HashSet<HierPin>          stPins = new HashSet<>();
		HashSet<HierPin>          edPins = new HashSet<>();

		// Only one device path per device is used, given by getADevicePath, so pins are taken from
		// a single placement of each device.
		DevicePath farDp = devSt.getADevicePath();
		DevicePath nearDp= devEd.getADevicePath();

		for (PinInstance pin : devSt.getPins())
		{
			HierPin hp = new HierPin(farDp, pin);
			
			if (hp.getWorldBounds() == null || (IGNORE_POWER_PIN && hp.isPower()))
				continue;

			Net topmostNet = hp.getTopMostNet();
			if (IGNORE_TOPMOSTNET_NAME && POWERPIN_NETNAME.matcher(topmostNet.getName()).matches())
				continue;

			stPins.add(hp);
		}
		
		for (PinInstance pin : devEd.getPins())
		{
			HierPin hp = new HierPin(nearDp, pin);
			
			if (hp.getWorldBounds() == null || (IGNORE_POWER_PIN && hp.isPower()))
				continue;

			Net topmostNet = hp.getTopMostNet();
			if (IGNORE_TOPMOSTNET_NAME && POWERPIN_NETNAME.matcher(topmostNet.getName()).matches())
				continue;

			edPins.add(hp);
		}

		ArrayList<APair<HierPin, HierPin>> connList = findConnections(stPins, edPins);
		ALog.logInfo("Load %d connection into Auto Bundle Engine", connList.size());

		return grouping(connList);
	}

	/**
	 * Returns 1 even when createBundle aborts with a warning.
	 */
	public int runSingle()
	{
		createBundle(mPinFrom, mPinTo);
		return 1;
	}

	/**
	 * Holds connections as parallel lists, with stPins[i] paired to edPins[i], and keeps the
	 * bounding rectangle of each side.
	 */
	protected static class EndGroup implements Comparable<EndGroup>
	{
		protected ARect stRegion;
		protected ARect edRegion;
		protected ArrayList<HierPin>  stPins;
		protected ArrayList<HierPin>  edPins;

		public EndGroup()
		{
			stPins = new ArrayList<>();
			edPins = new ArrayList<>();
			stRegion = edRegion = null;
		}

		public void addConnection(HierPin st, HierPin ed)
		{
			stPins.add(st);
			edPins.add(ed);
			stRegion = st.getWorldBounds().expandBy(stRegion);
			edRegion = ed.getWorldBounds().expandBy(edRegion);
		}

		/**
		 * True as soon as any single pin pair is within dist, inclusive; this costs up to size(a)
		 * times size(b) distance checks.
		 */
		static boolean groupDistanceSmallThan(ArrayList<HierPin> aPins, ArrayList<HierPin> bPins, long dist)
		{
			for (int i = 0 ; i < aPins.size(); ++i)
			{
				HierPin pi = aPins.get(i);
				for (int j = 0 ; j < bPins.size(); ++j)
				{
					HierPin pj = bPins.get(j);
					if (pi.getWorldLoc().distance(pj.getWorldLoc())
						<= dist)
						return true;
				}
			}
			return false;
		}

		static boolean endGroupDistanceSmallThan(EndGroup g1, EndGroup g2, boolean swap, long dist)
		{
			if (!swap)
			{
				return groupDistanceSmallThan(g1.stPins, g2.stPins, dist) &&
					groupDistanceSmallThan(g1.edPins, g2.edPins, dist);
			}
			else
			{
				return groupDistanceSmallThan(g1.stPins, g2.edPins, dist) &&
					groupDistanceSmallThan(g1.edPins, g2.stPins, dist);
			}
		}
		/*
		 * 0 : yes
		 * 1 : yes, but exchange side
		 * -1: no
		 */
		public int joinable(long dist, EndGroup eg)
		{
			if (size()==0)
				return 0;
			else if (eg.size()==0)
				return -1;

			Long d1, d2;
			d1 = eg.stRegion.distanceTo(stRegion);
			d2 = eg.edRegion.distanceTo(edRegion);

			if ((d1 != null && d1>dist) || (d2 != null && d2>dist))
			{
				d1 = eg.stRegion.distanceTo(edRegion);
				d2 = eg.edRegion.distanceTo(stRegion);
				if ((d1 == null || d1 <= dist) && (d2 == null || d2 <= dist))
				{
					if (endGroupDistanceSmallThan(this, eg, true, dist))
						return 1;
				}
				return -1;
			}

			if (endGroupDistanceSmallThan(this, eg, false, dist))
				return 0;

			return -1;
		}
		
		public void mergeEndGroup(EndGroup eg)
		{
			if (eg.size() == 0)
				return;

			// The regions grow to cover both groups, and the pins are appended in order, so the
			// pairing by index is kept.
			stRegion = eg.stRegion.expandBy(stRegion);
			edRegion = eg.edRegion.expandBy(edRegion);
			stPins.addAll(eg.stPins);
			edPins.addAll(eg.edPins);
		}

		public void swapSide()
		{
			ARect t1 = stRegion;
			stRegion = edRegion;
			edRegion = t1;

			ArrayList<HierPin> t2 = stPins;
			stPins = edPins;
			edPins = t2;
		}

		public int size()
		{
			return stPins.size();
		}
		@Override
		public int compareTo(EndGroup other)
		{
			// Orders by start region, then by end region, using ARect.compareTo, so that grouping
			// scans candidates in a repeatable order.
			int ret = stRegion.compareTo(other.stRegion);
			if (ret != 0)
				return ret;

			return edRegion.compareTo(other.edRegion);
		}
	}

	private int commit(List<EndGroup> egroups)
	{
		int creationCount = 0; 
		for (EndGroup eg : egroups)
		{
			// A group whose start and end regions overlap is skipped unless interface grouping is
			// on. creationCount counts calls to createBundle, which can itself still abort.
			if (!MUST_IN_INTERFACE && eg.stRegion.intersects(eg.edRegion)) {
				ALog.logWarn("Too close for groups: Ignore bundle creation %s %s",
					eg.stRegion, eg.edRegion);
				continue;
			}

			ALog.logInfo("Create a bundle with %d connections\n", eg.size());
			++creationCount;
			createBundle(eg.stPins, eg.edPins);
		}

		if (creationCount == 0)
		{
			ALog.logInfo("No bundle creation");
		}

		//force to resync UI
		OrbitIO.getApp().refreshCurrentView(false);
		return creationCount;
	}

	/*
	 * find an interface of which is closest to pinInstance
	 */
	private Interface getLowestInterface(HierPin hp)
	{
		// Follows NetMap.getConnectedNets from the pin's net and returns the first child net that
		// has an Interface, or null if none does.
		Net net = hp.getNet();
		DevicePath devPath = hp.getPath();
		for (NetMap nm : NetMap.getConnectedNets(net, devPath))
		{
			net = nm.getChildNet();
			Interface intf = Interface.findInterface(net.getDb(), net);
			if (intf != null)
				return intf;
		}
		return null;
	}

	private int grouping(ArrayList<APair<HierPin, HierPin>> connList)
	{
		Db db = OrbitIO.getCurDb();
		Design currentDesign = Design.getDesign(db);
		Unit   unit = currentDesign.getUnit();
		long   dPinProx = unit.fromUserString(PIN_PROXIMITY);

		int minRatNets = Integer.parseInt(MIN_RAT_NETS);
		List<EndGroup> egroups = new LinkedList<>();
	
		if (MUST_IN_INTERFACE) {
			HashMap<Interface, ArrayList<APair<HierPin, HierPin>>> intfGroup = new HashMap<>();

			for (APair<HierPin, HierPin> pin : connList)
			{
				// Only connections whose two ends resolve to the same non-null Interface are
				// grouped; the others are dropped in this mode.
				Interface lIntf = getLowestInterface(pin.first);
				Interface rIntf = getLowestInterface(pin.second);
				if (lIntf == rIntf && lIntf != null) {
					ArrayList<APair<HierPin, HierPin>> g = intfGroup.get(lIntf);
					if (g == null) {
						g = new ArrayList<>();
						intfGroup.put(lIntf, g);
					}
					g.add(pin);
				}
			}

			for (Map.Entry<Interface, ArrayList<APair<HierPin, HierPin>>> e : intfGroup.entrySet())
			{
				EndGroup eg = new EndGroup();
				ArrayList<APair<HierPin, HierPin>> g = e.getValue();
				APoint2D lbase = g.get(0).first.getWorldLoc();
				APoint2D rbase = g.get(0).second.getWorldLoc();
				egroups.add(eg);
				for (APair<HierPin, HierPin> conn : g)
				{
					APoint2D lpt = conn.first.getWorldLoc();
					APoint2D rpt = conn.second.getWorldLoc();
					// Orientation is chosen against the group's first connection. For example,
					// with bases (0,0) and (1000,0), a pair from (1000,10) to (0,10) gives dist1
					// 1000 and dist2 10, so the pair is swapped to start at (0,10).
					long dist1 = Math.max(lbase.distance(lpt), rbase.distance(rpt));
					long dist2 = Math.max(lbase.distance(rpt), rbase.distance(lpt)); 
					if (dist1 < dist2) {
						eg.addConnection(conn.first, conn.second);
					} else {
						eg.addConnection(conn.second, conn.first);
					}
				}
				
			}
			// Interface groups are committed as they are, without the proximity merging below.
			return commit(egroups);
		} else {
			for (APair<HierPin, HierPin> pin : connList)
			{
				EndGroup eg = new EndGroup();
				eg.addConnection(pin.getFirst(), pin.getSecond());
				egroups.add(eg);
			}
		}

		Collections.sort(egroups);
		
		boolean improved = true;
		// Each pass merges every group u into the first other group v that accepts it, swapping u
		// first when joinable returns 1. Passes repeat until a pass merges nothing.
		while (improved) {
			improved = false;
			Iterator<EndGroup> it = egroups.iterator();
			while (it.hasNext())
			{
				EndGroup u = it.next();
				boolean join = false;
				for (EndGroup v : egroups)
				{
					if (u==v) continue;
					int ret = v.joinable(dPinProx, u);
					if (ret==1)
					{
						u.swapSide();
					}
					if (ret>=0)
					{
						v.mergeEndGroup(u);
						join = true;
						improved = true;
						break;
					}
				}

				// A merged u is removed because its pins now live in v. An unmerged u smaller than
				// minRatNets is also removed; with 8, a lone connection that finds no partner in a
				// pass is dropped.
				if ((!join && u.size() < minRatNets) || join)
				{
					it.remove();
				}
			}
		}
		
		return commit(egroups);
	}
}
