package com.velvevik.orbit.automation.router;

import com.google.common.collect.HashBiMap;
import com.velvevik.acl.AHashArray;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.AVector;
import com.velvevik.acl.topology.fUniverse.AForce;
import com.velvevik.acl.topology.fUniverse.AForceOverlay;
import com.velvevik.acl.topology.fUniverse.AForceUniverseDrawer;
import com.velvevik.acl.topology.fUniverse.AForceUpdateListener;
import com.velvevik.acl.topology.fUniverse.AParticlePoint;
import com.velvevik.acl.topology.fUniverse.ClearanceSpring;
import com.velvevik.acl.topology.fUniverse.ForceUniverse;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Extends the single-layer router with the geometry passes described above; instances come only
 * from getPrettyRouter because the constructor is private.
 */
public class PrettyRouter extends SingleLayerRouter {
	/**
	 * Route angle read by rdlEnds, which reshapes wire starts only when it is FortyFive; it stays
	 * null until setAngle is called.
	 */
	Constraint.RouteAngle angle;
	/**
	 * Stored through setFinishingFunction, but detailRoute decides on widening from
	 * getFinnishingFunction, which reads the constraint on the first route's owner instead of this
	 * field.
	 */
	Constraint.FinishingFunction finishingFunction;

	public Constraint.RouteAngle getAngle() {
		return angle;
	}

	public void setAngle(Constraint.RouteAngle angle) {
		this.angle = angle;
	}

	public Constraint.FinishingFunction getFinishingFunction() {
		return finishingFunction;
	}

	public void setFinishingFunction(Constraint.FinishingFunction finishingFunction) {
		this.finishingFunction = finishingFunction;
	}

	/**
	 * Starts null and is changed only through setRouteType; mRouteType further down is a separate
	 * field that starts as UNKNOWN.
	 */
	RouteType routeType;

	public static enum RouteType {
		PACKAGEFC, PACKAGEWB, RDL, RDLCOMPACT, BOARD, UNKNOWN
	}

	public RouteType getRouteType() {
		return routeType;
	}

	public void setRouteType(RouteType routeType) {
		this.routeType = routeType;
	}

	boolean doneOnce = false;

	/**
	 * Most recently constructed router; the constructor sets it, and releasePrettyRouter resets it
	 * to null no matter which router is released.
	 */
	protected static PrettyRouter mCurrentPrettyRouter = null;

	HashSet<Wire> activeWires = new HashSet<Wire>();

	/**
	 * Wire-to-route lookup filled by buildWireToRIHash and read through getRI; it has to exist
	 * before any pass asks for clearance or width limits, which is why detailRoute builds it
	 * first.
	 */
	HashMap<Wire, RouteInformation> mWireToRouteInformation = new HashMap<Wire, RouteInformation>();
	HashMap<Wire, FloodableNode> mWireToFn = new HashMap<Wire, FloodableNode>();
	/**
	 * Each value is the node at the end of the wire's next chain, as found by getLast in
	 * buildWireToFirstFnHash; the key set also serves as the set of wires that most later passes
	 * iterate.
	 */
	HashMap<Wire, FloodableNode> mWiretoLastFn = new HashMap<Wire, FloodableNode>();

	public HashMap<Wire, FloodableNode> getmWiretoLastFn() {
		return mWiretoLastFn;
	}

	public void setmWiretoLastFn(HashMap<Wire, FloodableNode> mWiretoLastFn) {
		this.mWiretoLastFn = mWiretoLastFn;
	}

	/**
	 * Maps a pad obstacle to the wire that enters it; buildWireTerminations fills it from channels
	 * sealed at one end.
	 */
	HashMap<Topstacle, Wire> mTopToWire = new HashMap<Topstacle, Wire>();
	/**
	 * Per wire, its channel nodes in start-to-end order, built by buildWireToOrderedFNs; fatten,
	 * inOrder and isSingleChannelRoute read it.
	 */
	AHashArray<Wire, FloodableNode> mWireToOrderedNodes = new AHashArray<Wire, FloodableNode>();

	/**
	 * Per-instance handle that starts null on a new router, so the constructor registers a fresh
	 * listener every time a router is built.
	 */
	protected HistoryListener mHL = null;

	/**
	 * Empties the whole static router cache after an undo or redo, so the next getPrettyRouter
	 * call with create set builds a router for the restored database instead of reusing the old
	 * node and wire state.
	 */
	protected class HistoryListener extends DbHistory.ListenerAdapter {
		public void endUndoRedo(boolean isRedo) {
			mRouters.clear();
		}
	}

	/**
	 * Cache key pairing a device template with a layer; mRouters keeps at most one router per such
	 * pair.
	 */
	protected static class Key extends APair<DeviceTemplate, Layer> {
		public Key(APair<DeviceTemplate, Layer> src) {
			super(src);
		}

		public Key(DeviceTemplate first, Layer second) {
			super(first, second);
		}

	}

	/**
	 * Static cache shared by all routers; it is emptied by clearAllPrettyRouters and the history
	 * listener, and releasePrettyRouter removes a single entry.
	 */
	protected static HashMap<Key, PrettyRouter> mRouters = new HashMap<Key, PrettyRouter>();

	public static void clearAllPrettyRouters() {
		mRouters.clear();
	}

	/**
	 * Looks the pair up in the cache. On a miss it returns null unless create is set; in that case
	 * it builds a router, caches it and, through the constructor, makes it the current one.
	 */
	public static PrettyRouter getPrettyRouter(DeviceTemplate dt, Layer layer, boolean create) {
		Key key = new Key(dt, layer);
		PrettyRouter r = mRouters.get(key);
		if ((r == null) && (create)) {
			r = new PrettyRouter();
			mRouters.put(key, r);
		}
		return r;
	}

	/**
	 * Rebuilds the key from the router's parent template and its layer, so the router must still
	 * have a parent when it is released.
	 */
	public static void releasePrettyRouter(PrettyRouter router) {
		Key key = new Key(router.getParent().getDeviceTemplate(), router.getLayer());
		mRouters.remove(key);
		mCurrentPrettyRouter = null;
	}

	/**
	 * Twenty microns in internal database units, computed once when the router is built.
	 */
	protected final long diffPairGap = Design.micronToInternal(mDb, 20.);

	/**
	 * Counts corner failures in edgeOfPath; only the first hundred are logged, so one bad path
	 * cannot flood the log.
	 */
	protected int numInternalErrors = 0;

	public static final String FLDNAME_CREATOR = "PrettyrRouter.Creator";

	protected RouteType mRouteType = RouteType.UNKNOWN;

	int dbgCount = 0;

	/**
	 * Tag string per path, used by the creator methods; lookups depend on APath equality.
	 */
	HashMap<APath, String> pathToOwner = new HashMap<APath, String>();

	/**
	 * Returns an empty string rather than null for an untagged path, which lets addCreator
	 * concatenate without checks.
	 */
	public String getCreator(APath path) {
		String ret = pathToOwner.get(path);
		if (ret == null) {
			return "";
		}
		return ret;
	}

	/**
	 * Removing first matters because HashMap.put on an equal key keeps the old key object; this
	 * way the given path instance becomes the key together with the new owner.
	 */
	public void setCreator(APath path, String owner) {
		pathToOwner.remove(path);
		pathToOwner.put(path, owner);
	}

	/**
	 * Appends with a dot separator, so the first call yields a leading dot: tagging a fresh path
	 * with a and then b gives .a.b.
	 */
	public void addCreator(APath path, String owner) {
		String newOwner = getCreator(path) + "." + owner;
		setCreator(path, newOwner);
	}

	/**
	 * Triangle of three channel nodes. Equality compares positions, so order is called before a
	 * region is stored or compared.
	 */
	public static class DelaunayRegion extends ArrayList<FloodableNode> {
		protected boolean processed;

		public DelaunayRegion(FloodableNode fnA, FloodableNode fnB, FloodableNode fnC) {
			super.clear();
			add(fnA);
			add(fnB);
			add(fnC);
		}

		/**
		 * XOR of the three node hashes, which ignores order; equals does not ignore order, so the
		 * two agree only after order has arranged the nodes.
		 */
		public int hashCode() {
			int hc = get(0).hashCode();
			hc = hc ^ get(1).hashCode();
			hc = hc ^ get(2).hashCode();
			return hc;
		}

		/**
		 * Compares node identity position by position, so the same three nodes in a different
		 * order are not equal.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof DelaunayRegion)) {
				return false;
			}
			DelaunayRegion d = (DelaunayRegion) o;

			boolean state = d.get(0) == get(0);
			state &= d.get(1) == get(1);
			state &= d.get(2) == get(2);

			return state;
		}

		/**
		 * Sorts in place with FNSort, so that two regions listing the same nodes are compared in
		 * one arrangement.
		 */
		public void order() {
			Collections.sort(this, new FNSort());
		}

		/**
		 * Builds a drawable triangle from both ends of the first node's channel plus whichever end
		 * of the second node's channel the first one does not already contain.
		 */
		protected APolygon polygon() {
			// for drawing the DelaunayRegion
			APolygon poly = new APolygon();

			APoint2D v0 = get(0).mChannel.getV1();
			APoint2D v1 = get(0).mChannel.getV2();

			APoint2D v3 = get(1).mChannel.getV1();
			APoint2D v3P = get(1).mChannel.getV2();

			if (v3.equals(v0) || v3.equals(v1)) {
				poly.addPoint(v3P);
			} else {
				poly.addPoint(v3);
			}

			poly.addPoint(v0);
			poly.addPoint(v1);

			return poly;
		}

		/**
		 * Nodes of this region that carry at least one wire.
		 */
		protected ArrayList<FloodableNode> activeSideList() {
			ArrayList<FloodableNode> list = new ArrayList<FloodableNode>();

			for (int i = 0; i < 3; i++) {
				if (get(i).mNumLoads > 0) {
					list.add(get(i));
				}
			}

			return list;
		}

		/**
		 * Sums load counts instead of counting sides: loads of 2, 0 and 1 give 3, not 2.
		 */
		protected int activeSides() {
			int activeSides = 0;

			activeSides += get(0).mNumLoads;
			activeSides += get(1).mNumLoads;
			activeSides += get(2).mNumLoads;

			return activeSides;
		}

	}

	/**
	 * Orders the nodes before the duplicate check because the same triangle is reached from each
	 * of its corner obstacles; contains scans the list with equals.
	 */
	protected void createDelaunayRegion(FloodableNode fnA, FloodableNode fnB, FloodableNode fnC) {
		DelaunayRegion dr = new DelaunayRegion(fnA, fnB, fnC);
		dr.order();
		if (!this.regions.contains(dr)) {
			this.regions.add(dr);
		}
	}

	/**
	 * Reachable only through getPrettyRouter; it registers the history listener on the current
	 * database's history.
	 */
	private PrettyRouter() {
		super();
		mCurrentPrettyRouter = this;
		if (mHL != null) {
			return;
		}

		DbHistory h = OrbitIO.getCurDb().getHistory();

		mHL = new HistoryListener();

		h.addListener(mHL);
	}

	/**
	 * Number of route records, successful or not.
	 */
	public int getAttempts() {
		return mRouteInfo.size();
	}

	/*
	 * Convenience methods
	 */
	public int getCompletedCount() {
		// Counts route records whose getSucess reports true.
		int count = 0;
		for (RouteInformation ri : mRouteInfo) {
			if (ri.getSucess()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Narrows each routed wire by one micron per call while it is more than one micron wider than
	 * its route width. With a route width of 10 microns, a 12 micron wire becomes 11 and then
	 * stays, since 11 is not more than 11.
	 */
	protected void skinny() {

		for (RouteInformation ri : mRouteInfo) {
			Wire w = ri.getWire();
			if (w == null)
				continue;
			Db db = w.getDb();
			long curWidth = w.getWidth();
			if (curWidth > ri.getWidth() + Design.micronToInternal(db, 1.)) {
				w.getPath().setWidth(curWidth - Design.micronToInternal(db, 1.0));
			}
		}
	}

	/**
	 * Grows wires toward their maximum width in steps of 100 internal units and repeats until a
	 * full round grows nothing. Each step changes the slack that other wires see in shared
	 * channels, so the rounds repeat instead of making one pass.
	 */
	protected void fatten() {
		boolean didOne = true;
		while (didOne) {
			didOne = false;
			for (RouteInformation ri : mRouteInfo) {
				Wire w = ri.getWire();
				if (w == null)
					continue;
				if (w.getNet().getName().equals("NET_261")) {
				}
				long curWidth = w.getWidth();
				long maxWidth = ri.getMaxWidth();
				// Only wires still below their maximum width are considered.
				if (curWidth < maxWidth) {
					/*
					 * wire can be fattened
					 *
					 * of all the channels it passes through , what is the least amount of slack
					 */
					Long minSlack = null;
					// A channel's slack is its length minus the width and clearance of every wire
					// in it, minus one extra clearance for the gap after the last wire; the wire's
					// tightest channel decides.
					for (FloodableNode fn : mWireToOrderedNodes.getCollection(w)) {
						long slack = fn.getLength();
						RouteInformation lastRi = null;
						for (Wire wireInFn : fn.getWires()) {
							RouteInformation wireRi = getRI(wireInFn);
							slack -= wireInFn.getWidth();
							slack -= wireRi.getClear();
							lastRi = wireRi;
						}
						// Example: length 1000 with two wires of width 200 and clearance 100 gives
						// 1000 - 300 - 300 - 100 = 300, which is enough to grow by 100.
						slack -= lastRi.getClear();
						if (minSlack == null) {
							minSlack = slack;
						} else {
							minSlack = Math.min(minSlack.longValue(), slack);
						}
					}
					// minSlack stays null only when the wire has no ordered channel nodes, and
					// such a wire is left alone.
					if (minSlack != null) {
						// Requiring more than 100 units of slack keeps the slack positive after
						// the 100 unit step.
						if (minSlack > 100) {
							w.getPath().setWidth(w.getWidth() + 100);
							didOne = true;
						}
					}

				}
			}
		}
	}

	/**
	 * Adds to the inherited usedNodes list every node that carries a wire or is sealed by a pad at
	 * either end; later passes such as padEntry and buildWireTerminations look for sealed nodes in
	 * that list.
	 */
	public void deriveUsedNodes() {
		/*
		 * Find all the nodes that have some number of loads on them
		 */
		for (FloodableNode fn : mFloodableNodes) {
			if (fn.mNumLoads > 0) {
				usedNodes.add(fn);
			}

			else {
				if (fn.mStartBlocked) {
					usedNodes.add(fn);
					/*
					 * This channel is sealed by the pin and have a wire entry
					 */
				} else {
					if (fn.mEndBlocked) {
						usedNodes.add(fn);
					}
				}
			}

		}
	}

	/**
	 * For every used channel, builds the regions around both of its end obstacles. Obstacles
	 * shared by many channels are visited many times, and createDelaunayRegion drops the repeats.
	 */
	public void deriveDelaunayRegions() {
		for (FloodableNode fn : usedNodes) {
			if (fn.isChannel) {
				Topstacle t1 = (Topstacle) fn.mChannel.getP1();
				Topstacle t2 = (Topstacle) fn.mChannel.getP2();
				deriveAllDelaunayRegionsUsing(t1);
				deriveAllDelaunayRegionsUsing(t2);
			}
		}
	}

	/**
	 * Walks the obstacle's radial channels in list order and pairs each one with the next; when
	 * getThirdLeg finds a closing channel, the three nodes form a region. The last channel is not
	 * paired with the first.
	 */
	public void deriveAllDelaunayRegionsUsing(Topstacle t) {
		ArrayList<Channel> rList = createRadialChannels(t);

		int size = rList.size();
		for (int i = 0; i < size - 1; i++) {
			Channel cA = rList.get(i);
			FloodableNode fnA = mChannelToFloodNode.get(cA);
			Channel cB = rList.get(i + 1);
			FloodableNode fnB = mChannelToFloodNode.get(cB);

			FloodableNode fnC = getThirdLeg(fnA, fnB);

			if (fnC != null) {
				createDelaunayRegion(fnA, fnB, fnC);
			}
		}
	}

	/**
	 * True when some region holds every node of the sequence, meaning prev, current and next lie
	 * on one triangle.
	 */
	protected boolean sameRegion(ArrayList<FloodableNode> seq) {
		for (DelaunayRegion r : regions) {
			if (r.containsAll(seq)) {
				return true;
			}
		}
		return false;
	}

	protected void removeSameRegionWireSegments() {
		// remove wire segments from a channel if the wire is entirely in the
		// regions
		// that the channel separates
		for (int i = 0; i < usedNodes.size(); i++) {
			FloodableNode fn = usedNodes.get(i);

			/*
			 * for each wirsMap run from prev to next to see if the region contains
			 *
			 * points
			 */
			ArrayList<WireMap> wm = fn.wireMaps;
			// Removals are gathered and applied after the scan, because removing from wm while
			// iterating it would throw ConcurrentModificationException.
			ArrayList<WireMap> toBeRemoved = new ArrayList<WireMap>();
			for (WireMap wmi : wm) {
				FloodableNode prev = wmi.prev;
				FloodableNode next = wmi.next;

				// A wire end has no neighbour on one side and is never removed here.
				if (prev == null) {
					continue;
				}
				if (next == null) {
					continue;
				}
				ArrayList<FloodableNode> seq = new ArrayList<FloodableNode>();
				seq.add(prev);
				seq.add(fn);
				seq.add(next);
				// When the wire enters and leaves through sides of one triangle, its point on this
				// shared side is a detour; removeWirePt drops it from the path and links prev
				// straight to next.
				if (sameRegion(seq)) {
					removeWirePt(wmi.wire, fn);
					toBeRemoved.add(wmi);
				}
			}

			for (WireMap wmi : toBeRemoved) {
				wm.remove(wmi);
			}
		}

	}

	/**
	 * Uses mWiretoLastFn, so it must run after buildWireToFirstFnHash. For each wire it looks at
	 * the two channels before the end node; if those channels share an anchor obstacle, the wire
	 * point in the nearer channel is dropped and that channel loses a load, so the end connects
	 * straight to the second channel.
	 */
	protected void fixupIOPadEnd() {

		for (RouteInformation ri : mRouteInfo) {
			Wire wire = ri.getWire();

			if (wire != null) {

				FloodableNode start = mWiretoLastFn.get(wire);

				if (start != null) {

					int index1 = start.getWireIndex(wire);
					WireMap wm1 = start.wireMaps.get(index1);
					FloodableNode firstChannel = wm1.prev;
					// A wire whose end node has no earlier node has nothing to fix.
					if (firstChannel == null) {
						continue;
					}

					int index2 = firstChannel.getWireIndex(wire);
					WireMap wm2 = firstChannel.wireMaps.get(index2);
					FloodableNode secondChannel = wm2.prev;
					// if this guy enters one part of a joining pin, but pops
					// into another channel

					if (firstChannel != null) {
						if (secondChannel != null) {
							if ((firstChannel.isChannel) && (secondChannel.isChannel)) {
								Topstacle mid = anchor(firstChannel, secondChannel);
								if (mid != null) {
									/*
									 * Got some work to do
									 *
									 * may be able to do some sort of slick remove
									 */
									firstChannel.mNumLoads--;
									removeWirePt(wire, firstChannel);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Checks that every wire map point still appears in its wire's path; the first miss is logged
	 * with the net name and ends the check with false.
	 */
	protected boolean validateChannelPoints() {
		for (int i = 0; i < usedNodes.size(); i++) {
			FloodableNode fn = usedNodes.get(i);
			// run through every wire point in the channel
			for (int j = 0; j < fn.wireMaps.size(); j++) {
				boolean foundP = false;
				Wire w = fn.wireMaps.get(j).wire;
				APoint2D p = fn.wireMaps.get(j).point;

				APath path = w.getPath();
				for (int k = 0; k < path.getPointCount(); k++) {
					if (path.getPoint(k).equals(p)) {
						foundP = true;
						break;
					}
				}
				if (foundP == false) {
					ALog.logWarn("Validate can not find point in wire " + w.getNet().getName());
					return false;
				}
			} // end run for j
		}
		return true;
	}

	/**
	 * One loose pass clamps each point into its channel. Then a hundred rounds of exact passes
	 * sweep forward and backward over usedNodes, so a move in one channel can spread to its
	 * neighbours in both directions.
	 */
	protected void findChannelLocForShortestRoute() {
		updateProgress(true, 0.0, "Making traces straighter");

		for (int i = 0; i < usedNodes.size(); i++) {
			pullWiresToGravity(usedNodes.get(i), false);
		}

		for (int i0 = 0; i0 < 100; i0++) {

			for (int i = 0; i < usedNodes.size(); i++) {
				pullWiresToGravity(usedNodes.get(i), true);
			}

			for (int i = usedNodes.size() - 1; i >= 0; i--) {
				pullWiresToGravity(usedNodes.get(i), true);
			}
		}

	}

	/**
	 * Order matters: getRI needs the hash first, and the last-node map needs usedNodes. Region
	 * pruning needs the regions, fixupIOPadEnd needs the last-node map, and ordered nodes are
	 * built after pruning so they reflect the relinked chains that fatten reads.
	 */
	public void detailRoute() {

		// This guard also protects getFinnishingFunction, which reads the first route record.
		if (mRouteInfo.size() == 0) {
			// got a problem somewhere
			return;
		}
		updateProgress(true, 1.0, "Making traces pretty");

		buildWireToRIHash();

		deriveUsedNodes();

		buildWireToFirstFnHash();

		deriveDelaunayRegions();

		removeSameRegionWireSegments();

		fixupIOPadEnd();

		buildWireToOrderedFNs();

		buildWireTerminations();

		// Widening runs before the pulling passes, so the pulled points reserve room for the new
		// widths.
		Constraint.FinishingFunction ff = getFinnishingFunction();

		if (ff.equals(Constraint.FinishingFunction.Fatten)) {
			updateProgress(true, 1.0, "Making traces wider");
			fatten();
		}
		findChannelLocForShortestRoute();

		int total = 0;
		int totalBad = 0;

		// Summary counts: with 10 records of which 3 failed, the message reads 3 of 10 could not
		// be routed.
		for (RouteInformation ri : mRouteInfo) {
			total++;
			if (!ri.getSucess()) {
				totalBad++;
			}
		}

		String msg = null;
		if (totalBad == 0) {
			msg = "All " + total + " routes completed!";
		} else {
			msg = totalBad + " of " + total + " could not be routed";
		}
		updateProgress(true, 1.0, msg);
	}

	/**
	 * Counts pairs of wires on different nets in the given template and layer whose bounding boxes
	 * overlap and whose centre lines cross. Each unordered pair is checked once, so the cost grows
	 * with the square of the wire count.
	 */
	public static int simpleDRC(String templateKeyStr, String layerName) {
		Db db = OrbitIO.getCurDb();
		DeviceTemplate dt = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, templateKeyStr);
		Substrate s = dt.getSubstrate();
		Layer l = s.getLayer(layerName);
		ArrayList<Wire> list = new ArrayList<Wire>();

		for (Wire w : db.getObjects(Wire.class)) {
			if (w.getDeviceTemplate() != dt) {
				continue;
			}
			if (w.getLayer() != l) {
				continue;
			}
			list.add(w);
		}

		int viol = 0;
		for (int i = 0; i < list.size() - 1; i++) {
			Wire wi = list.get(i);

			ARect ri = wi.getBB();
			APath pI = wi.getPath();

			for (int j = i + 1; j < list.size(); j++) {
				Wire wj = list.get(j);
				if (wj.getNet() != wi.getNet()) {
					ARect rj = wj.getBB();
					APath pJ = wj.getPath();

					if (ri.intersects(rj)) {
						if (pI.centersCrossIntersect(pJ)) {
							viol++;
						}
					}
				}
			}
		}
		return viol;
	}

	/**
	 * Half the wire width measured along the channel. The segment next to the wire's point (the
	 * previous one, or the following one when the point starts the path) is compared with the
	 * channel normal, and both angles are folded to below 180 degrees.
	 */
	protected long getWidthOfWireAtChannel(int jthWire, FloodableNode fn) {
		Wire w = fn.wireMaps.get(jthWire).wire;
		APath path = w.getPath();
		APoint2D p = fn.wireMaps.get(jthWire).point;

		List<Integer> pts = path.getIndicesOf(p);
		int index0 = pts.get(0);
		int index1 = index0 - 1;
		if (index0 == 0) {
			index1 = 1;
		}

		ALine lineOfPath = new ALine(path.getPoint(index0), path.getPoint(index1));

		double angleOfPath = lineOfPath.getAngle();
		double angleOfChannel = fn.span.getAngle() - 90.;

		if (angleOfPath >= 180.) {
			angleOfPath -= 180.;
		}
		if (angleOfChannel >= 180.) {
			angleOfChannel -= 180.;
		}
		double diffAngle = angleOfChannel - angleOfPath;
		if (diffAngle < 0.) {
			diffAngle = -diffAngle;
		}
		// When the path is within one degree of parallel to the channel, dividing by the cosine
		// would blow up, so plain half width is returned.
		if (Math.abs(diffAngle - 90.) < 1.) {
			return (w.getWidth() / 2);
		}

		// Example: width 100 at 60 degrees off the normal gives 50 / 0.5 = 100, while a crossing
		// along the normal gives 50.
		return Math.round((w.getWidth() / 2.) / Math.cos(Math.toRadians(diffAngle)));
	}

	/**
	 * Spaces wire points evenly along each used channel span. With n wires the step is length / (n
	 * + 1), so a 900 long channel with two wires puts them 300 and 600 from the span's first
	 * point.
	 */
	protected void spreadInChannels() {

		for (int i = 0; i < usedNodes.size(); i++) {
			FloodableNode fn = usedNodes.get(i);

			ALine span = fn.span;
			if (span != null) {
				long extra = fn.getLength();
				long extraPer = extra / (fn.wireMaps.size() + 1);
				for (int jth = 0; jth < fn.wireMaps.size(); jth++) {
					if ((jth == 0) && (fn.mStartBlocked)) {
						// never move the first point if the channel is blocked
						// at the start
						continue;
					}
					Wire w = fn.wireMaps.get(jth).wire;
					APoint2D p = fn.wireMaps.get(jth).point;
					APath path = w.getPath();
					List<Integer> pts = path.getIndicesOf(p);
					// A point missing from its path is logged and left where it is.
					if (pts.size() > 0) {
						// add some space for last one
						p = span.fromP1(extraPer * (jth + 1));

						setWirePt(fn, jth, p);
					} else {
						ALog.logWarn("Problem with route");
					}

				}

			}

		}

	}

	/**
	 * Checks every pair of wires in the last-node map. When their boxes overlap and their nets
	 * differ, the edge-to-edge gap from wireToWireDist must reach the larger of the two
	 * clearances, with one unit of tolerance; otherwise the pair counts as a violation and both
	 * records get drcOk false.
	 */
	protected int DRCMe() {
		ALog.logInfo("start drc");
		ArrayList<Wire> list = new ArrayList<Wire>();

		for (Wire w : mWiretoLastFn.keySet()) {
			list.add(w);
		}

		int viol = 0;
		for (int i = 0; i < list.size() - 1; i++) {
			Wire wi = list.get(i);

			ARect ri = wi.getBB();
			RouteInformation rI = getRI(wi);
			rI.drcOk = true;

			for (int j = i + 1; j < list.size(); j++) {
				Wire wj = list.get(j);

				ARect rj = wj.getBB();
				RouteInformation rJ = getRI(wj);
				rJ.drcOk = true;
				if (ri.intersects(rj)) {
					if (!wj.getNet().equals(wi.getNet())) {
						long dist = wireToWireDist(wi, wj);
						long maxDist = Math.max(rI.getClear(), rJ.getClear());

						// Example: clearances of 20 and 30 require 30; a gap of 29 passes because
						// 29 + 1 is not below 30, while 28 fails.
						if (dist + 1 < maxDist) {
							viol++;
							rI.drcOk = false;
							rJ.drcOk = false;
						}
					}
				}
			}

		}

		for (FloodableNode fn : usedNodes) {
			if (fn.isChannel) {
			}

		}

		ALog.logInfo("end drc " + viol);
		return viol;
	}

	/**
	 * Smallest distance between any centre-line segment of one wire and any segment of the other,
	 * minus both half widths, which gives the gap between copper edges; it is negative when the
	 * wires overlap.
	 */
	protected long wireToWireDist(Wire wI, Wire wJ) {
		Long minDist = null;

		for (ALine lI : wI.getPath().getLines()) {
			for (ALine lJ : wJ.getPath().getLines()) {
				long dist = Math.abs(lI.distance(lJ));
				if (minDist == null) {
					minDist = dist;
				} else {
					minDist = Math.min(dist, minDist.longValue());
				}
			}
		}
		return minDist - (wI.getWidth() / 2 + wJ.getWidth() / 2 );
	}
	/**
	 * Splits every segment that is neither orthogonal nor at 45 degrees into a straight run
	 * followed by a 45 degree run. Example: (0,0) to (10,4) gets (6,0) inserted, since 10 - 4 = 6
	 * along x, and (6,0) to (10,4) is then diagonal. The loop bound is re-read each time, so the
	 * new diagonal segment is visited next and left alone.
	 */
	protected void make45sSimple() {
		for (Wire w : mWiretoLastFn.keySet()) {
			APath p = w.getPath();
			for (int i = 0; i < p.getPointCount() - 1; i++) {
				ALine l = new ALine(p.getPoint(i), p.getPoint(i + 1));
				if (!l.isHorizontal()) {
					if (!l.isVertical()) {
						long dx = l.dX();
						long dy = l.dY();
						if (Math.abs(dx) != Math.abs(dy)) {
							if (Math.abs(dx) > Math.abs(dy)) {
								long ddx = Math.abs(dx) - Math.abs(dy);
								if (dx < 0) {
									ddx = -ddx;
								}
								APoint2D p0 = new APoint2D(ddx, 0L);

								p.insertPoint(i + 1, p.getPoint(i).add(p0));

							} else {
								long ddy = Math.abs(dy) - Math.abs(dx);
								if (dy < 0) {
									ddy = -ddy;
								}
								APoint2D p0 = new APoint2D(0L, ddy);

								p.insertPoint(i + 1, p.getPoint(i).add(p0));
							}
						}
					}
				}
			}
			// cleanPath returns a new path, so it is stored back on the wire.
			p = p.cleanPath();
			w.setPath(p);
		}
	}

	/**
	 * Takes the finishing function from the first route record only. A SchedConn owned by the
	 * device template yields Default; otherwise the owner is cast to Personality and its
	 * constraint is used when present. Any other connection type also gives Default.
	 */
	protected Constraint.FinishingFunction getFinnishingFunction() {
		if (mRouteInfo.get(0).getConn() instanceof SchedConn) {
			SchedConn sc = (SchedConn) mRouteInfo.get(0).getConn();

			if (sc.getOwner() instanceof DeviceTemplate) {
				return Constraint.FinishingFunction.Default;
			}
			Personality p = (Personality) sc.getOwner();

			if (p == null) {
				// this could be the case for nets that are not in
				// padstacks/design
			} else {
				Constraint<Constraint.FinishingFunction> fc = (Constraint<Constraint.FinishingFunction>) Constraint
						.getConstraint(mDb, p, Constraint.FINISHING_FUNCTION);
				if (fc != null) {
					return (Constraint.FinishingFunction) fc.getValue();
				}
			}
		}
		return Constraint.FinishingFunction.Default;
	}

	/**
	 * Per-wire variant: scans the ports connected to the wire's net and returns the constraint of
	 * the first route group that has one, otherwise Default.
	 */
	protected Constraint.FinishingFunction getFinnishingFunction(Wire w) {
		Net n = w.getNet();
		for (PinInstance candidate : NetMap.getConnectedPorts(n, mParent)) {
			Personality p = candidate.getRouteGroup();
			if (p != null) {
				Constraint<Constraint.FinishingFunction> fc = (Constraint<Constraint.FinishingFunction>) Constraint
						.getConstraint(mDb, p, Constraint.FINISHING_FUNCTION);
				if (fc != null) {
					return (Constraint.FinishingFunction) fc.getValue();
				}
			}
		}
		return Constraint.FinishingFunction.Default;
	}

	protected void makeSimple() {
		/*
		 * Go through every line and make sure it is either horizontal or vertical
		 *
		 * this is not true for much RDL
		 */
		for (Wire w : mWiretoLastFn.keySet()) {
			APath p = w.getPath();
			for (int i = 0; i < p.getPointCount() - 1; i++) {
				ALine l = new ALine(p.getPoint(i), p.getPoint(i + 1));
				if (!l.isHorizontal()) {
					if (!l.isVertical()) {
						// dogLeg inserts two points after i, so the new segment from i to i + 1 is
						// orthogonal; the loop then checks the inserted segments, which are
						// orthogonal too.
						this.dogLeg(w, i, i + 1);
					}
				}
			}
		}

	}

	/**
	 * For 45 degree routing, reshapes the start of each wire that still has three or more points
	 * after cleaning, so it leaves its first point at the nearest multiple of 45 degrees. A ray
	 * from the start at that angle is intersected with the line leading into the second point.
	 */
	protected void rdlEnds() {

		for (Wire w : mWiretoLastFn.keySet()) {
			long width = w.getWidth();
			APath p = w.getPath();
			p = p.cleanPath();
			if (p.getPointCount() >= 3) {
				if (this.getAngle() == Constraint.RouteAngle.FortyFive) {
					APoint2D pStart = p.getFirstPoint();
					APoint2D pSecond = p.getPoint(1);

					ALine incomingLine = null;
					if (p.getPointCount() == 2) {
						incomingLine = new ALine(pStart, pSecond); // from start
						// to end
					} else {
						APoint2D pThird = p.getPoint(2);
						incomingLine = new ALine(pSecond, pThird); // line
						// coming
						// into
						// second
					}

					ALine l0 = new ALine(pStart, pSecond);

					/*
					 * Do we need to move pSecond to create an incoming 45
					 */

					double angle = l0.getAngle();

					double bestAngle = AGeomUtil.closestAngle(angle, 45., true);

					// The ray is as long as the template box is wide, so it is long enough to meet
					// the incoming line.
					ALine v = pStart.makeVector(mParent.getDeviceTemplate().getBB().width(),
							bestAngle);

					// When the next segment is orthogonal, the second point slides along that
					// segment to where the ray meets it, and the rest of the path is unchanged.
					if (incomingLine.isVertical()) {

						long x = incomingLine.getP0().getX();
						long y = v.yIntercept(x);

						p.setPoint(1, new APoint2D(x, y));
					} else if (incomingLine.isHorizontal()) {
						long y = incomingLine.getP0().getY();
						long x = v.xIntercept(y);

						p.setPoint(1, new APoint2D(x, y));
					} else {
						/*
						 * The problem with this is that we really need to pop out in a mostly 45
						 * direction
						 */
						long dx = pSecond.getX() - pStart.getX();
						long dy = pSecond.getY() - pStart.getY();

						// For a diagonal next segment, a new point is inserted instead, placed
						// where the ray meets an orthogonal line through the second point; the
						// line is chosen by whether the first segment is mostly vertical or mostly
						// horizontal.
						if (Math.abs(dx) < Math.abs(dy)) {
							// mostly vertical
							ALine falseIncomingLine = new ALine(pSecond, new APoint2D(pSecond.getX(), pStart.getY()));
							if (falseIncomingLine.isVertical()) {
								long x = falseIncomingLine.getP0().getX();
								long y = v.yIntercept(x);

								p.insertPoint(1, new APoint2D(x, y));
							} else if (falseIncomingLine.isHorizontal()) {
								long y = falseIncomingLine.getP0().getY();
								long x = v.xIntercept(y);

								p.insertPoint(1, new APoint2D(x, y));
							}
						} else {
							// mostly horizontal
							ALine falseIncomingLine = new ALine(pSecond, new APoint2D(pStart.getX(), pSecond.getY()));
							if (falseIncomingLine.isVertical()) {
								long y = falseIncomingLine.getP0().getY();
								long x = v.xIntercept(y);

								p.insertPoint(1, new APoint2D(x, y));
							} else if (falseIncomingLine.isHorizontal()) {
								long y = falseIncomingLine.getP0().getY();
								long x = v.xIntercept(y);

								p.insertPoint(1, new APoint2D(x, y));
							}
						}

					}

					p.setWidth(width);
					w.setPath(p);
				}

			}

		}
	}

	/**
	 * Walks each wire backward from its end node through the prev links, keeping channel nodes
	 * only, then reverses the list so it runs from the wire's start to its end.
	 */
	protected void buildWireToOrderedFNs() {
		for (Wire w : mWiretoLastFn.keySet()) {
			FloodableNode last = mWiretoLastFn.get(w);
			while (last != null) {
				if (last.isChannel) {
					mWireToOrderedNodes.add(w, last);
				}
				WireMap thisWireMap = getWireMap(last, w);
				if (thisWireMap == null) {
					break;
				}
				last = (FloodableNode) thisWireMap.prev;
			}
			mWireToOrderedNodes.reverse(w);
		}
	}

	/**
	 * Three-valued adjacency test on the ordered list: true when to comes right after from, false
	 * when from comes right after to, and null otherwise. For [A, B, C], (A, B) is true, (B, A) is
	 * false, and (A, C) is null because B sits between them.
	 */
	protected Boolean inOrder(Wire w, FloodableNode from, FloodableNode to) {
		boolean foundFirst = false;
		boolean foundSecond = false;

		ArrayList<FloodableNode> orderedList = (ArrayList<FloodableNode>) mWireToOrderedNodes.get(w);

		for (FloodableNode fn : orderedList) {
			if (fn == from) {
				foundFirst = true;

				if (foundSecond) {
					return false;
				}
			} else {
				if (fn == to) {
					// if we have hit the second before the first has been set
					foundSecond = true;
					if (foundFirst) {
						return true;
					}
				} else {
					if (foundFirst) {
						return null;
					}
					if (foundSecond) {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Compares the end-to-end offsets of the cleaned path; a tie counts as vertical.
	 */
	protected boolean wireGenerallyH(Wire w) {

		boolean traceGenerallyH = false;

		APath p = w.getPath();
		p = p.cleanPath();

		long pdx = p.getFirstPoint().getX() - p.getLastPoint().getX();
		long pdy = p.getFirstPoint().getY() - p.getLastPoint().getY();

		if (Math.abs(pdx) > Math.abs(pdy)) {
			traceGenerallyH = true;
		}
		return traceGenerallyH;
	}

	/**
	 * Finds the path segment hit by the push line and returns the sign of their cross product as a
	 * side flag; returns null when the push line hits no segment.
	 */
	protected Boolean isLeftHandAwayFromPush(APath path, ALine pushDir) {
		ALine pathLine = path.getAIntersectionLine(pushDir);
		if (pathLine != null) {

			AVector v0 = new AVector(pathLine);
			AVector v1 = new AVector(pushDir);

			double cp = v0.cross(v1);
			if (cp > 0) {
				return true;
			}
			return false;
		}
		return null;

	}

	private static enum DirectionOption {
		Horizontal, Vertical, Diagonal
	};

	/**
	 * A direction choice with a cost; the natural order is ascending cost, so the cheapest option
	 * sorts first.
	 */
	class CostedDirectionOption implements Comparable<CostedDirectionOption> {
		DirectionOption option;
		long cost;

		public CostedDirectionOption(DirectionOption o, long c) {
			option = o;
			cost = c;
		}

		@Override
		public int compareTo(CostedDirectionOption o) {
			if (cost > o.cost) {
				return 1;
			} else {
				if (cost < o.cost) {
					return -1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * Clears the lock flag on every wire map of the used nodes, so deriveUsableChannel treats
	 * every neighbour as movable until straighten locks points again.
	 */
	protected void unlockAll() {

		for (FloodableNode fn : usedNodes) {

			for (int i = 0; i < fn.wireMaps.size(); i++) {

				WireMap wm = fn.wireMaps.get(i);

				wm.locked = false;

			}
		}
	}

	/**
	 * Orders horizontal-leaning wires (end-to-end dx greater than dy) before vertical ones;
	 * horizontal wires are sorted by the y of their last point, vertical ones by the x of their
	 * last point.
	 */
	public static class WirePositionSorter implements Comparator<Wire> {

		@Override
		public int compare(Wire w0, Wire w1) {

			APath p0 = w0.getPath();
			APath p1 = w1.getPath();

			long dx0 = Math.abs(p0.getFirstPoint().getX() - p0.getLastPoint().getX());
			long dx1 = Math.abs(p1.getFirstPoint().getX() - p1.getLastPoint().getX());

			long dy0 = Math.abs(p0.getFirstPoint().getY() - p0.getLastPoint().getY());
			long dy1 = Math.abs(p1.getFirstPoint().getY() - p1.getLastPoint().getY());

			boolean w0IsH = dx0 > dy0;
			boolean w1IsH = dx1 > dy1;

			if (w0IsH) {
				if (w1IsH) {

					// both are horizontal

					if (p0.getLastPoint().getY() < p1.getLastPoint().getY()) {
						return -1;
					}
					return 1;
				} else {
					return -1;
				}
			} else {
				if (!w1IsH) {
					// both are vertical
					if (p0.getLastPoint().getX() < p1.getLastPoint().getX()) {
						return -1;
					}
					return 1;
				} else {
					return 1;
				}
			}
		}

	}

	/**
	 * True when the wire's ordered list holds exactly one channel node.
	 */
	protected boolean isSingleChannelRoute(Wire w) {
		int count = 0;

		for (FloodableNode fn : (ArrayList<FloodableNode>) mWireToOrderedNodes.get(w)) {
			if (fn.isChannel) {
				count++;
			}
		}

		if (count == 1) {
			return true;
		}
		return false;

	}

	/**
	 * Rebuilds each wire from its end node back to its start, one point per node. When the next
	 * usable channel is farther away in x than in y, the point is taken at the current height;
	 * otherwise it is taken at the current x, and a downward move that also shifts x past the
	 * anchor gets an L corner. The new path replaces the wire's path once its chain is done.
	 */
	protected void smartStraighten() {

		buildWireToFirstFnHash();
		unlockAll();

		ArrayList<Wire> sortedWires = new ArrayList<Wire>();

		for (Wire w : mWiretoLastFn.keySet()) {
			sortedWires.add(w);
		}

		Collections.sort(sortedWires, new WirePositionSorter());

		for (Wire w : sortedWires) {

			int ith = 0;
			w.removeDuplicates();
			FloodableNode lastFn = mWiretoLastFn.get(w);
			WireMap wireMap = getWireMap(lastFn, w);
			APoint2D lastPt = wireMap.point;
			FloodableNode nextFn = lastFn.prev(w);

			APath newPath = new APath(w.getWidth(), new APoint2D[] { lastPt });

			while (nextFn != null) {
				ith++;
				wireMap = getWireMap(nextFn, w);
				APoint2D nextPt = wireMap.point;

				ALine nextTarget;
				if (nextFn.isChannel) {
					nextTarget = deriveUsableChannel(w, nextFn, true);
				} else {
					nextTarget = new ALine(nextPt, nextPt);
				}

				long xDiff = nextTarget.xAway(lastPt);
				long yDiff = nextTarget.yAway(lastPt);

				if (ith == 5) {
					ALog.logInfo("");
				}
				if (Math.abs(xDiff) > Math.abs(yDiff)) {
					long y = lastPt.getY();
					ALine span = nextFn.span;
					if (span == null) {
					} else {

						APoint2D pBest = bestXIntercept(w, nextFn, y, true);

						// Moves the map point on the old path first; the rebuilt path replaces
						// that path only at the end of the walk.
						this.setWirePt(nextFn, w, pBest);

						this.overlay.drawPath(span.toPath(1), Color.blue, "" + ith);

						if (pBest != null) {
							newPath.addPoint(pBest);
							lastPt = pBest;
						}

					}

				} else {
					long x = lastPt.getX();
					ALine span = nextFn.span;
					if (span == null) {
					} else {

						this.overlay.drawPath(span.toPath(1), Color.red, "" + ith);
						APoint2D pBest = bestYIntercept(w, nextFn, x, true);

						this.setWirePt(nextFn, w, pBest);

						if (pBest != null) {
							if (pBest.getX() == lastPt.getX()) {

								newPath.addPoint(pBest);
								lastPt = pBest;

							} else {

								if (lastPt.getY() > pBest.getY()) {
									// going down
									Topstacle anchor = anchor(lastFn, nextFn);

									// With the anchor left of the target, a horizontal leg to the
									// target's x and then a vertical leg are added instead of a
									// single slanted step.
									if (anchor.point.getX() < pBest.getX()) {
										// against boundary
										APoint2D pHorizontal = new APoint2D(pBest.getX(), lastPt.getY());
										APoint2D pVertical = new APoint2D(pBest.getX(), pBest.getY());

										newPath.addPoint(pHorizontal);
										newPath.addPoint(pVertical);
										lastPt = pVertical;
									} else {
										newPath.addPoint(pBest);
										lastPt = pBest;
									}

								} else {
									newPath.addPoint(pBest);
									lastPt = pBest;
								}

							}
						}

					}

				}
				lastFn = nextFn;
				nextFn = nextFn.prev(w);

			}
			w.setPath(newPath);

		}
	}
	
	protected boolean turningCW(FloodableNode from, FloodableNode to) {
		return true;
		
	}

	/**
	 * Straightens each wire from its end back to its start, visiting wires in WirePositionSorter
	 * order. At each node it tries the cheaper of a vertical move (cost xDiff) and a horizontal
	 * move (cost yDiff), first without forcing and then forced to the nearer end of the usable
	 * span. Chosen points are locked, so wires handled later see them as fixed in
	 * deriveUsableChannel.
	 */
	protected void straighten() {

		buildWireToFirstFnHash();
		unlockAll();

		ArrayList<Wire> sortedWires = new ArrayList<Wire>();

		for (Wire w : mWiretoLastFn.keySet()) {
			sortedWires.add(w);
		}

		Collections.sort(sortedWires, new WirePositionSorter());

		for (Wire w : sortedWires) {

			w.removeDuplicates();

			FloodableNode lastFn = mWiretoLastFn.get(w);
			WireMap wireMap = getWireMap(lastFn, w);
			APoint2D lastPt = wireMap.point;
			FloodableNode nextFn = lastFn.prev(w);
			while (nextFn != null) {

				wireMap = getWireMap(nextFn, w);
				boolean foundOne = false;
				APoint2D nextPt = wireMap.point;

				ALine nextTarget;
				if (nextFn.isChannel) {
					nextTarget = deriveUsableChannel(w, nextFn, true);
				} else {
					nextTarget = new ALine(nextPt, nextPt);
				}

				ALine l = new ALine(lastPt, nextPt);
				long xDiff = (long) (nextTarget.xAway(lastPt));
				long yDiff = (long) (nextTarget.yAway(lastPt));

				// Unordered option list
				ArrayList<CostedDirectionOption> options = new ArrayList<CostedDirectionOption>();
				// Costs are the raw offsets from xAway and yAway, sorted ascending.
				options.add(new CostedDirectionOption(DirectionOption.Vertical, xDiff));
				options.add(new CostedDirectionOption(DirectionOption.Horizontal, yDiff));

				Collections.sort(options);

				if (nextFn.mId == 4180) {
					
					ALog.logInfo("");
				}

				// Pass 0 accepts only a real intercept inside the usable span; pass 1 forces a
				// clamp to the nearer end, so it yields a candidate whenever the node has a span.
				for (int pass = 0; pass < 2; pass++) {
					if (!foundOne) {
						for (int option = 0; option < 2; option++) {
							if (options.get(option).option == DirectionOption.Diagonal) {
								ALine span = nextFn.span;
								if (span == null) {
								} else {
									double angle = l.getAngle();
									double angle45 = AGeomUtil.closestAngle(angle, 45., true);
									ALine v = lastPt.makeVector(2 * l.getLength(), angle45);

									ALine v45 = new ALine(lastPt, v.getP1());

									APoint2D pBest = bestDIntercept(w, nextFn, v45);

									if (pBest != null) {
										// line is ok for forty five
										setWirePt(nextFn, w, pBest, true);

										foundOne = true;
										break;
									}
								}
							}
							if (options.get(option).option == DirectionOption.Horizontal) {
								long y = lastPt.getY();
								ALine span = nextFn.span;
								if (span == null) {
								} else {
									APoint2D pBest = bestXIntercept(w, nextFn, y, pass == 1);
									if (pBest != null) {
										setWirePt(nextFn, w, pBest, true);

										foundOne = true;
										break;
									}
								}
							}
							if (options.get(option).option == DirectionOption.Vertical) {
								long x = lastPt.getX();
								ALine span = nextFn.span;
								if (span == null) {
								} else {
									APoint2D pBest = bestYIntercept(w, nextFn, x, pass == 1);
									if (pBest != null) {
										setWirePt(nextFn, w, pBest, true);

										foundOne = true;
										break;
									}
								}
							}
						}
					}
				}
				lastFn = nextFn;
				// Reads the point back from the node instead of using pBest, since setWirePt
				// leaves the stored point unchanged when the path replacement fails.
				lastPt = getWirePt(nextFn, w);

				nextFn = nextFn.prev(w);

			}
		}

	}

	/**
	 * Finds the path indices of the wire's points at both nodes and inserts a dog leg between
	 * them.
	 */
	protected void dogLeg(Wire w, FloodableNode f0, FloodableNode f1) {
		int index0 = getIndexOfPath(w, f0);
		int index1 = getIndexOfPath(w, f1);

		dogLeg(w, index0, index1);

	}

	/**
	 * Inserts two points so the segment becomes three orthogonal steps: half the major-axis
	 * distance, the full minor-axis distance, then the rest. Example: (0,0) to (10,4) gets (5,0)
	 * and (5,4). An odd distance is halved toward zero.
	 */
	protected void dogLeg(Wire w, int index0, int index1) {
		APath path = w.getPath();
		APoint2D p0 = path.getPoint(index0);
		APoint2D p1 = path.getPoint(index1);

		long dx = p1.xDistance(p0);
		long dy = p1.yDistance(p0);

		APoint2D p01;
		APoint2D p02;

		if (Math.abs(dx) > Math.abs(dy)) {
			p01 = p0.add(new APoint2D(dx / 2, 0L));
			p02 = p01.add(new APoint2D(0L, dy));

		} else {
			p01 = p0.add(new APoint2D(0L, dy / 2));
			p02 = p01.add(new APoint2D(dx, 0L));
		}

		path.insertPoint(index0 + 1, p01);
		path.insertPoint(index0 + 2, p02);
	}

	/**
	 * Shrinks the channel span to the part where this wire's centre may sit. From the first end,
	 * every earlier wire reserves its width plus clearance, and from the second end every later
	 * wire does the same; the wire itself reserves its half width (times root two for diagonal
	 * crossings) plus clearance on both sides, and a locked neighbour resets the running distance
	 * to its actual position plus half width. Example: one earlier wire of width 50 and clearance
	 * 20, with an own width of 40 and clearance of 20, gives 110 from the first end and 40 from
	 * the second.
	 */
	ALine deriveUsableChannel(Wire w, FloodableNode fn, boolean ortho) {
		ALine l = new ALine(fn.span);
		long dist0 = 0;
		long dist1 = 0;
		boolean before = true;
		for (WireMap wm : fn.wireMaps) {
			Wire thisWire = wm.wire;
			RouteInformation thisRI = getRI(thisWire);
			if (wm.wire == w) {
				before = false;

				long myWidth;
				if (ortho) {
					myWidth = Math.round((double) w.getWidth() / 2.);
				} else {
					myWidth = Math.round((double) w.getWidth() / 2. * Math.sqrt(2.));
				}
				dist0 += myWidth;
				dist1 += myWidth;

				dist0 += thisRI.getClear();

				dist1 += thisRI.getClear();

			} else {

				if (before) {
					if (wm.locked == false) {
						dist0 += thisRI.getClear();
						dist0 += thisWire.getWidth();
					} else {
						dist0 = l.getP0().distance(wm.point);
						dist0 += thisWire.getWidth() / 2;
					}
				} else {
					if (wm.locked == false) {
						dist1 += thisRI.getClear();
						dist1 += thisWire.getWidth();
					} else {
						dist1 = l.getP1().distance(wm.point);
						dist1 += thisWire.getWidth() / 2;
					}
				}
			}
		}
		ALine shrunkL = l.shrink(dist0, dist1);
		return shrunkL;
	}

	/**
	 * Point on the usable span at height y. A wire that is first in a start-sealed channel, or
	 * last in an end-sealed one, keeps its pad point. Without an intercept, force picks the usable
	 * end nearer to the point that xInterceptOfVector gives; otherwise the result is null.
	 */
	APoint2D bestXIntercept(Wire w, FloodableNode fn, long y, boolean force) {
		// get fn in the right direction for wire
		/*
		 * If we have an immovable pad, then we need to plug into the "L" shape
		 */
		if (fn.mStartBlocked) {
			if (w == fn.wireMaps.get(0).wire) {
				return getWirePt(fn, w);

			}
		}

		if (fn.mEndBlocked) {
			if (w == fn.wireMaps.get(fn.wireMaps.size() - 1).wire) {
				return getWirePt(fn, w);
			}

		}

		ALine shrunkL = deriveUsableChannel(w, fn, true);
		Long xIntercept = shrunkL.xIntercept(y);
		if (xIntercept != null) {
			return new APoint2D(xIntercept, y);
		} else {
			// line does not intersect the y
			if (force) {

				long x = shrunkL.xInterceptOfVector(y);

				APoint2D p = new APoint2D(x, y);

				long p0Dist = Math.abs(p.distance(shrunkL.getP0()));
				long p1Dist = Math.abs(p.distance(shrunkL.getP1()));
				if (p0Dist < p1Dist) {
					return shrunkL.getP0();
				} else {
					return shrunkL.getP1();
				}
			}
		}
		return null;
	}

	/**
	 * Same as bestXIntercept with the roles of x and y swapped.
	 */
	APoint2D bestYIntercept(Wire w, FloodableNode fn, long x, boolean force) {
		// get fn in the right direction for wire
		/*
		 * If we have an immovable pad, then we need to plug into the "L" shape
		 */

		if (fn.mStartBlocked) {
			if (w == fn.wireMaps.get(0).wire) {
				return getWirePt(fn, w);

			}
		}

		if (fn.mEndBlocked) {
			if (w == fn.wireMaps.get(fn.wireMaps.size() - 1).wire) {
				return getWirePt(fn, w);
			}

		}

		ALine shrunkL = deriveUsableChannel(w, fn, true);
		Long yIntercept = shrunkL.yIntercept(x);
		if (yIntercept != null) {
			return new APoint2D(x, yIntercept);
		} else {
			// line does not intersect the x
			if (force) {
				long y = shrunkL.yInterceptOfVector(x);
				APoint2D p = new APoint2D(x, y);

				long p0Dist = Math.abs(p.distance(shrunkL.getP0()));
				long p1Dist = Math.abs(p.distance(shrunkL.getP1()));
				if (p0Dist < p1Dist) {
					return shrunkL.getP0();
				} else {
					return shrunkL.getP1();
				}
			}
		}
		return null;
	}

	/**
	 * Diagonal version: it uses the wider diagonal reservation and returns where the 45 degree ray
	 * crosses the usable span, or null when the two do not cross.
	 */
	APoint2D bestDIntercept(Wire w, FloodableNode fn, ALine v45) {

		if (fn.mStartBlocked) {
			if (w == fn.wireMaps.get(0).wire) {
				return getWirePt(fn, w);

			}
		}

		if (fn.mEndBlocked) {
			if (w == fn.wireMaps.get(fn.wireMaps.size() - 1).wire) {
				return getWirePt(fn, w);
			}

		}

		ALine shrunkL = deriveUsableChannel(w, fn, false);

		if (shrunkL.crossIntersects(v45)) {
			return shrunkL.getIntersectLines(v45);
		}
		return null;
	}

	/**
	 * For each wire, at the first used node seen that carries it, follows the next links to the
	 * end with getLast and records that node; each wire is handled once.
	 */
	protected void buildWireToFirstFnHash() {
		/*
		 * For every channel, find each of the wires that pass through it Then find that
		 * wires last FN. Save last FN to the map with wire as key
		 */
		// Run through each channel

		HashSet<Wire> processedWires = new HashSet<Wire>();

		for (FloodableNode fn : usedNodes) {
			for (int i = 0; i < fn.wireMaps.size(); i++) {
				WireMap wm = fn.wireMaps.get(i);
				Wire wire = wm.wire;
				if (!processedWires.contains(wire)) {
					// got you a wire to process
					processedWires.add(wire);
					FloodableNode first = getLast(wire, fn);
					mWiretoLastFn.put(wire, first);
				}
			}
		}
	}

	/**
	 * A start-sealed channel maps its first obstacle to the first wire in it; only when the start
	 * is open does an end-sealed channel map its second obstacle to the last wire.
	 */
	protected void buildWireTerminations() {
		// Build up the top-to-wire map
		for (FloodableNode fn : usedNodes) {
			if (fn.mStartBlocked) {
				WireMap wm = fn.wireMaps.get(0);
				Wire w = wm.wire;
				mTopToWire.put((Topstacle) fn.mChannel.getP1(), w);
			} else {

				if (fn.mEndBlocked) {
					WireMap wm = fn.wireMaps.get(fn.wireMaps.size() - 1);
					Wire w = wm.wire;
					mTopToWire.put((Topstacle) fn.mChannel.getP2(), w);
				}
			}

		}
	}

	/**
	 * Rebuilt from scratch each time; records without a wire are skipped, so getRI returns null
	 * for wires that have no record.
	 */
	protected void buildWireToRIHash() {
		mWireToRouteInformation.clear();
		for (RouteInformation ri : mRouteInfo) {
			if (ri.getWire() != null) {
				mWireToRouteInformation.put(ri.getWire(), ri);
			}
		}
	}

	protected RouteInformation getRI(Wire w) {
		return mWireToRouteInformation.get(w);
	}

	/**
	 * Straight line between the wire's points in the previous and next nodes, bypassing its point
	 * in this channel.
	 */
	protected ALine wireSegCrossingChannel(FloodableNode fn, Wire w) {
		// get ends
		FloodableNode nextF = getWireMap(fn, w).next;
		FloodableNode prevF = getWireMap(fn, w).prev;

		// get point of intersection

		ALine l = new ALine(findWirePt(prevF, w), findWirePt(nextF, w));
		return l;
	}

	/**
	 * The two segments that meet at the wire's point in this channel: prev to here, and here to
	 * next.
	 */
	protected ArrayList<ALine> segmentsInChannel(FloodableNode fn, Wire w) {
		ArrayList<ALine> lines = new ArrayList<ALine>();
		// get ends
		FloodableNode nextF = getWireMap(fn, w).next;
		FloodableNode prevF = getWireMap(fn, w).prev;

		// get point of intersection

		ALine l = new ALine(findWirePt(prevF, w), findWirePt(fn, w));
		lines.add(l);
		l = new ALine(findWirePt(fn, w), findWirePt(nextF, w));
		lines.add(l);

		return lines;
	}

	/**
	 * Returns the net's personality when its match-length constraint is set to true, otherwise
	 * null.
	 */
	protected Personality diffPairOfWire(Wire w) {

		Db db = w.getDb();

		Personality p = w.getNet().getPersonality();
		Constraint<Boolean> ml = Constraint.getConstraint(db, p, Constraint.NET_MATCHLENGTH);
		if (ml != null) {
			boolean mlv = ((Boolean) ml.getValue()).booleanValue();
			if (mlv == true) {
				return p;
			}
		}
		return null;
	}

	protected void checkForDuplicatePoints() {
	}

	/**
	 * The three sides of the region as cyclic pairs 0-1, 1-2 and 2-0.
	 */
	protected ArrayList<APair<FloodableNode, FloodableNode>> getFloodableNodePairs(DelaunayRegion r) {
		ArrayList<APair<FloodableNode, FloodableNode>> list = new ArrayList<APair<FloodableNode, FloodableNode>>();

		list.add(new APair(r.get(0), r.get(1)));
		list.add(new APair(r.get(1), r.get(2)));
		list.add(new APair(r.get(2), r.get(0)));

		return list;
	}

	/**
	 * Sort key: the common obstacle first, then the from channel id, then the to channel id.
	 */
	static class ProcessItem implements Comparable<ProcessItem> {
		Wire w;
		FloodableNode from;
		FloodableNode to;
		Topstacle common;
		int order;

		@Override
		public int compareTo(ProcessItem other) {
			int compare = common.compareTo(other.common);
			if (compare == 0) {
				compare = Integer.valueOf(from.mChannel.mId).compareTo(Integer.valueOf(other.from.mChannel.mId));
				if (compare == 0) {
					compare = Integer.valueOf(to.mChannel.mId).compareTo(Integer.valueOf(other.to.mChannel.mId));
				}
			}
			return compare;
		}

	}

	/**
	 * Region wrapper whose pushWires nudges wires outward around the pin at each corner; regions
	 * sort by their first node.
	 */
	protected class RouteRegion implements Comparable<RouteRegion> {
		FloodableNode fnA;
		FloodableNode fnB;
		FloodableNode fnC;

		public RouteRegion(FloodableNode a, FloodableNode b, FloodableNode c) {
			fnA = a;
			fnB = b;
			fnC = c;
		}

		ArrayList<Wire> getWires(FloodableNode a) {
			// check all the wires
			ArrayList<Wire> wires = new ArrayList<Wire>();
			for (int i = 0; i < a.wireMaps.size(); i++) {
				wires.add(a.wireMaps.get(i).wire);
			}
			return wires;
		}

		// return all wires in the correct order.
		protected ArrayList<Wire> commonWires(FloodableNode a, FloodableNode b) {
			// check all the wires
			ArrayList<Wire> wires = new ArrayList<Wire>();
			// Collects wires that pass directly between a and b in either direction, in a's list
			// order, and reverses them when a and b do not start at the same obstacle.
			for (int i = 0; i < a.wireMaps.size(); i++) {
				Wire w = a.wireMaps.get(i).wire;
				if (a.wireMaps.get(i).next == b) {
					wires.add(w);
				} else if (a.wireMaps.get(i).prev == b) {
					wires.add(w);
				}
			}

			if (a.mChannel.getP1() != b.mChannel.getP1()) {
				java.util.Collections.reverse(wires);
			}
			return wires;
		}

		/**
		 * Start and end are swapped when reverse is set, so start is always the node the wire
		 * reaches first along its prev-to-next chain.
		 */
		class WireInRegion {
			Wire w;
			boolean reverse = false;
			FloodableNode start;
			FloodableNode end;

			WireInRegion(Wire w, FloodableNode start, FloodableNode end, boolean reverse) {
				this.w = w;
				if (reverse) {
					this.start = end;
					this.end = start;
				} else {
					this.start = start;
					this.end = end;
				}
				this.reverse = reverse;
			}
		}

		// return all wires going from a,b,c in the correct order.
		protected ArrayList<WireInRegion> commonWiresIncludingTerminations(FloodableNode a, FloodableNode b) {
			// check all the wires
			ArrayList<WireInRegion> wires = new ArrayList<WireInRegion>();
			// Collects the wires crossing the corner at the anchor of a and b: those going between
			// a and b, then those between a and the third leg c, then those between c and b; each
			// group is flipped when its channel does not start at the anchor.
			FloodableNode c = getThirdLeg(a, b);
			Topstacle ab = anchor(a, b);

			ArrayList<WireInRegion> abList = new ArrayList<WireInRegion>();
			ArrayList<WireInRegion> acList = new ArrayList<WireInRegion>();
			ArrayList<WireInRegion> cbList = new ArrayList<WireInRegion>();

			for (int i = 0; i < a.wireMaps.size(); i++) {
				Wire w = a.wireMaps.get(i).wire;
				if (a.wireMaps.get(i).next == b) {
					abList.add(new WireInRegion(w, a, b, false));
				} else if (a.wireMaps.get(i).prev == b) {
					abList.add(new WireInRegion(w, a, b, true));
				} else if (a.wireMaps.get(i).next == c) {
					acList.add(new WireInRegion(w, a, c, false));
				} else if (a.wireMaps.get(i).prev == c) {
					acList.add(new WireInRegion(w, a, c, true));
				}
			}

			// if the anchor for a and b is not the first point in a.mChannel,
			// reverse the lists of wires to the correct sense
			if (!((Topstacle) a.mChannel.getP1()).equals(ab)) {
				Collections.reverse(abList);
				Collections.reverse(acList);
			}

			// Now, on to the b - c
			for (int i = 0; i < b.wireMaps.size(); i++) {
				Wire w = b.wireMaps.get(i).wire;
				boolean wireAlreadyFound = false;
				for (WireInRegion wir : wires) {
					if (wir.w.equals(w)) {
						wireAlreadyFound = true;
						break;
					}
				}
				if (!wireAlreadyFound) {
					if (b.wireMaps.get(i).next == c) {
						cbList.add(new WireInRegion(w, c, b, true));
					} else if (b.wireMaps.get(i).prev == c) {
						cbList.add(new WireInRegion(w, c, b, false));
					}
				}
			}

			if (!((Topstacle) b.mChannel.getP1()).equals(ab)) {
				Collections.reverse(cbList);
			}

			wires.addAll(abList);
			wires.addAll(acList);
			wires.addAll(cbList);

			return wires;
		}

		/**
		 * Point on the span at x, or null when x lies outside the span's x range; the span is
		 * swapped so its first point is the left one.
		 */
		protected APoint2D yIntercept(long x, FloodableNode a) {
			ALine span = new ALine(a.span);
			// make sure that p0 point's x is to the left of p1
			if (span.dX() < 0) {
				span.swap();
			}

			if (x < span.getP0().getX()) {
				return null;
			}
			if (x > span.getP1().getX()) {
				return null;
			}

			long y = span.yIntercept(x);
			APoint2D p = new APoint2D(x, y);

			return p;
		}

		/**
		 * True when the two node ids match the pair in either order.
		 */
		protected boolean hasEdges(FloodableNode a, FloodableNode b, int i, int j) {

			if ((a.mId == i) && (b.mId == j)) {
				return true;
			}
			if ((a.mId == j) && (b.mId == i)) {
				return true;
			}
			return false;
		}

		/**
		 * Approximates an arc of radius dist around the shared end of the two nodes' lines,
		 * stepping 15 degrees from from's direction toward to's the short way round. Example: from
		 * 0 and to 40 degrees gives da = 320, so the turn goes the other way, with points at 0, 15
		 * and 30 degrees and finally 40.
		 */
		protected APath buildRamp(FloodableNode from, FloodableNode to, long dist) {
			APath ret = new APath();
			ALine vFrom = from.line();
			ALine vTo = to.line();

			// The lines are flipped as needed so that both start at the shared point.
			if (!vFrom.getP0().equals(vTo.getP0())) {
				if (vFrom.getP1().equals(vTo.getP0())) {
					vFrom.swap();
				} else {
					if (vFrom.getP0().equals(vTo.getP1())) {
						vTo.swap();
					} else {
						vFrom.swap();
						vTo.swap();
					}
				}
			}

			double fromAngle = vFrom.getAngle();
			double toAngle = vTo.getAngle();

			boolean cw = true;
			double da = fromAngle - toAngle;
			if (da < 0.) {
				da = 360. + da;
			}
			if (da > 180.) {
				cw = false;
			}

			double totalAngle = Math.abs(toAngle - fromAngle);

			if (totalAngle > 180.) {
				totalAngle = 360. - totalAngle;
			}

			for (double angle = 0.; angle < totalAngle; angle += 15.) {
				double thisAngle;
				if (cw) {
					thisAngle = fromAngle - angle;
				} else {
					thisAngle = fromAngle + angle;
				}
				ALine v = vFrom.getP0().makeVector(dist, thisAngle);
				ret.addPoint(v.getP1());
			}

			ALine v = vTo.getP0().makeVector(dist, toAngle);

			ret.addPoint(v.getP1());

			ret = ret.cleanPath();

			return ret;
		}

		protected ArrayList<APath> pathInRegion(FloodableNode a, FloodableNode b, FloodableNode c) {
			ArrayList<Wire> wires = new ArrayList<Wire>();
			for (int i = 0; i < a.wireMaps.size(); i++) {
				Wire w = a.wireMaps.get(i).wire;
				if (a.wireMaps.get(i).next == b) {
					wires.add(w);
				} else if (a.wireMaps.get(i).prev == b) {
					wires.add(w);
				}
			}

			return null;
		}

		/**
		 * Only a channel sealed at both ends and holding exactly one wire reports that wire.
		 */
		protected Wire getWireOnEdge(FloodableNode a) {
			if (a.mBothBlocked) {
				if (a.wireMaps.size() == 1) {
					return a.wireMaps.get(0).wire;
				}
			}
			return null;
		}

		/**
		 * Logs the net name of such a wire and changes nothing.
		 */
		protected void pushWiresFromEdge(FloodableNode a, FloodableNode b) {

			Wire w = getWireOnEdge(a);
			if (w != null) {
				ALog.logInfo("Wire " + w.getNet().getName());

			}
		}

		/**
		 * Pushes the wires that cross the corner at the anchor of a and b outward around the pin.
		 * The pin outline between a and b is the first contour; each wire, except those on the
		 * pin's own net, is lifted to at least that contour offset by its half width plus
		 * clearance. The pushed wire then becomes the contour for the next wire, so wires stack
		 * outward in list order.
		 */
		protected void pushWires(FloodableNode a, FloodableNode b) {

			boolean debug = false;
			if (hasEdges(a, b, 704, 706)) {
				debug = true;
			}

			ArrayList<WireInRegion> wires = commonWiresIncludingTerminations(a, b);
			long radius = 0;
			if (wires.size() > 0) {

				Wire firstWire = wires.get(0).w;

				radius = 0;

				radius += firstWire.getWidth() / 2;

				/*
				 * build a blockage APoint2D from that terminal
				 */

				Topstacle top = anchor(a, b);
				Net singularityNet = top.net;
				APoint2D center = top.point;
				boolean leftHand = true;
				APath contour = getContourOfPinOfRegion(a, b, debug);

				// An empty contour means the pin outline could not be sliced, so nothing is moved.
				if (contour.getPointCount() == 0) {
					// got a problem
					return;
				}
				if (debug) {
					PrettyRouter.this.overlay.drawPath(contour, Color.black, "pin");
				}

				// The winding of the contour closed through the pin centre decides which side
				// aedgeOfPath offsets toward.
				APath loop = contour.copy();
				loop.addPoint(center);

				/*
				 * If we close it up and it is clockwise offset to the right, then count on the
				 * right.
				 */

				if (loop.windingNumber() > 0) {
					leftHand = false;
				} else {
					leftHand = true;
				}

				String id = a.mId + ":" + b.mId;

				radius = 0;
				for (WireInRegion wir : wires) {

					Wire w = wir.w;

					if (w.getNet().equals(singularityNet)) {
						continue;
					}

					// The radius adds half width and clearance on top of the previous wire's half
					// width, so consecutive wires stay a clearance apart.
					radius += w.getWidth() / 2;
					radius += getRI(w).getClear();

					APath frontier = aedgeOfPath(contour, radius, leftHand);

					// The frontier is made to run the same way as the wire section it is compared
					// with.
					if (wir.reverse) {
						// the wire is going the wrong way
						frontier.reverse();
					}

					// find the section path that can move

					int start = getIndexOfPath(w, wir.start);
					int end = getIndexOfPath(w, wir.end);

					// Only the stretch of path between the wire's points at its two region nodes
					// is moved.
					APath wirePath = new APath();
					for (int i = start; i <= end; i++) {
						wirePath.addPoint(w.getPath().getPoint(i));
					}

					ALine bisector = a.line().bisector(b.line());
					// Rotating by 90 minus the bisector angle turns the bisector to 90 degrees, so
					// maxSet can push along y.
					double angle = 90. - bisector.getAngle();
					APath pushedWirePath = maxSet(wirePath, frontier, angle,
							(debug) ? PrettyRouter.this.overlay : null, true);

					if (wirePath.getPointCount() == 0) {
						debug = true;
					}
					if (w.getNet().getName().equals("SIMCLK")) {
						debug = true;
					}

					pushedWirePath = pushedWirePath.cleanPath();

					id = id + " " + w.getNet().getName();

					if (debug) {
						PrettyRouter.this.overlay.drawPath(frontier, Color.red, id);
						PrettyRouter.this.overlay.drawPath(wirePath, Color.orange, id);
						PrettyRouter.this.overlay.drawPath(pushedWirePath, Color.blue);
					}
					// The pushed section replaces the old one; the end points in the node maps are
					// updated directly because the path already holds them.
					w.getPath().replaceSectionPath(start, end, pushedWirePath);

					// update get point information
					updateWirePoint(wir.start, w, pushedWirePath.getFirstPoint());
					updateWirePoint(wir.end, w, pushedWirePath.getLastPoint());
					loop = new APath(pushedWirePath);
					loop.addPoint(center);
					leftHand = true;

					if (loop.windingNumber() > 0) {
						leftHand = false;
					} else {
						leftHand = true;
					}
					// The next wire measures from this wire's pushed path, starting from its half
					// width.
					radius = w.getWidth() / 2;
					contour = pushedWirePath;
				}
			}
		}

		/**
		 * Rotates the path and the pusher about the path's first point and makes the path run left
		 * to right. It samples x at pusher vertices, at crossings, and at path vertices inside the
		 * pusher's x range, keeping the higher of path and pusher at each sample. Example: path
		 * (0,0)-(100,0) against a pusher at y 5 from x 20 to 80 gives (0,0), (20,5), (80,5),
		 * (100,0); when nothing is raised, the original path is returned untouched.
		 */
		public APath maxSet(APath initial, APath pusher, double angle, DebugOverlay overlay, boolean useMinOfBottom) {
			double incrAngle = (float) angle;

			AffineTransform t = new AffineTransform();
			// rotate about the first point of the initial path

			long cx = initial.getFirstPoint().getX();
			long cy = initial.getFirstPoint().getY();

			t.setToRotation(Math.toRadians(incrAngle), cx, cy);

			APath below = pusher.transform(t);
			APath a = initial.transform(t);

			APath result = new APath(initial.getWidth());

			boolean reversed = false;

			/*
			 * Make sure that first point in A is left of last point
			 */
			if (a.getFirstPoint().getX() > a.getLastPoint().getX()) {
				reversed = true;
				a.reverse();
			}
			APath above = a.copy();

			ArrayList<Long> xs = new ArrayList<Long>();
			for (int i = 0; i < below.getPointCount(); i++) {
				long x = below.getPoint(i).getX();

				if (!xs.contains(x)) {
					xs.add(x);
				}
			}

			// Crossing points are sampled too, so the result bends exactly where the two paths
			// meet.
			ArrayList<APoint2D> ints = below.getIntersectionPoints(above);
			for (int i = 0; i < ints.size(); i++) {
				long x = ints.get(i).getX();
				if (!xs.contains(x)) {
					xs.add(x);
				}
			}

			boolean changed = false;
			Collections.sort(xs);

			// The pusher's x range bounds the stretch that can be raised.
			long xFirst = xs.get(0);
			long xLast = xs.get(xs.size() - 1);

			for (int i = 0; i < above.getPointCount(); i++) {
				long x = above.getPoint(i).getX();
				if (x >= xFirst) {
					if (x <= xLast) {
						if (!xs.contains(x)) {
							xs.add(x);
						}
					}
				}
			}

			Collections.sort(xs);

			// Path vertices left of the pusher range are kept as they are.
			for (int i = 0; i < a.getPointCount(); i++) {
				APoint2D aPoint = a.getPoint(i);
				if (aPoint.getX() <= xFirst) {
					result.addPoint(aPoint);
				} else {
					break;
				}
			}
			for (Long x : xs) {
				Long yOfAbove = above.getMinYAt(x);
				Long yOfBelow = null;
				// useMinOfBottom chooses the pusher's lowest or highest y at each x where the
				// pusher doubles back.
				if (useMinOfBottom) {
					yOfBelow = below.getMinYAt(x);
				} else {
					yOfBelow = below.getMaxYAt(x);
				}
				// An x where either path has no y is skipped.
				if ((yOfAbove != null) && (yOfBelow != null)) {
					if (yOfBelow > yOfAbove) {
						changed = true;
						result.addPoint(new APoint2D(x, yOfBelow));
					} else {
						result.addPoint(new APoint2D(x, yOfAbove));
					}
				}
			}

			for (int i = 0; i < a.getPointCount(); i++) {
				APoint2D aPoint = a.getPoint(i);
				if (aPoint.getX() >= xLast) {
					result.addPoint(aPoint);
				}
			}
			if (overlay != null) {
				overlay.drawPath(above, Color.blue, "above");
				overlay.drawPath(below, Color.RED, "below ");
				overlay.drawPath(result, Color.PINK, "result ");
			}

			// Only a changed result is rotated back and re-reversed, since the unchanged case
			// returns initial itself.
			if (changed) {
				// rotate it back into position
				AffineTransform tReverse = new AffineTransform();
				tReverse.setToRotation(Math.toRadians(-incrAngle), cx, cy);

				result = result.transform(tReverse);

				result = result.cleanPath();

				if (reversed) {
					result.reverse();
				}
				return result;
			} else {
				return initial;
			}
		}

		/**
		 * Handles the three corners of the triangle, then the edge check for each ordered pair of
		 * sides.
		 */
		public void pushWires() {
			pushWires(fnA, fnB);
			pushWires(fnA, fnC);
			pushWires(fnB, fnC);

			pushWiresFromEdge(fnA, fnB);
			pushWiresFromEdge(fnA, fnC);

			pushWiresFromEdge(fnB, fnA);
			pushWiresFromEdge(fnB, fnC);

			pushWiresFromEdge(fnC, fnB);
			pushWiresFromEdge(fnC, fnA);

		}

		@Override
		public int compareTo(RouteRegion o) {
			return fnA.compareTo(o.fnA);
		}

	}

	/**
	 * Index of the first path point equal to the node's stored point. When that is index 0 and
	 * point 1 is the same, 1 is returned, so the duplicate start counts as the node's point. Logs
	 * and returns -1 when the point is missing.
	 */
	protected int getIndexOfPath(Wire w, FloodableNode a) {
		int index = a.getWireIndex(w);
		APoint2D stored = a.wireMaps.get(index).point;

		for (int i = 0; i < w.getPath().getPointCount(); i++) {
			APoint2D p = w.getPath().getPoint(i);

			if (p.equals(stored)) {
				if (i == 0) {

					/*
					 * Dealing with the case that p0 and p1 are the same
					 */
					if (w.getPath().getPointCount() > 1) {
						if (w.getPath().getPoint(1).equals(stored)) {
							return 1;
						}
					}
				}
				return i;
			}
		}
		ALog.logInfo("Can not find point");
		return -1;
	}

	/**
	 * Logs the node ids along the chain of each wire on the named net, from its end node back
	 * through prev links.
	 */
	protected void traceWire(String netName) {
		ArrayList<Wire> sortedWires = new ArrayList<Wire>();

		for (Wire w : mWiretoLastFn.keySet()) {
			sortedWires.add(w);
		}

		Collections.sort(sortedWires, new WirePositionSorter());

		for (Wire w : sortedWires) {

			if (w.getNet().getName().equals(netName)) {

				FloodableNode fn = mWiretoLastFn.get(w);

				while (fn != null) {
					ALog.logInfo("" + fn.mId);

					for (int i = 0; i < fn.wireMaps.size(); i++) {
						WireMap wm = fn.wireMaps.get(i);

						if (wm.wire.equals(w)) {
							fn = wm.prev;
							break;
						}
					}

				}

			}

		}

	}

	/**
	 * Pushes the wires in every region once, in RouteRegion order, and reports progress as the
	 * fraction of regions done.
	 */
	protected void arrangeWiresByRegion() {

		/*
		 * for all processed wires go through the route list
		 */

		ArrayList<RouteRegion> processList = new ArrayList<RouteRegion>();
		for (DelaunayRegion r : regions) {
			RouteRegion rr = new RouteRegion(r.get(0), r.get(1), r.get(2));
			processList.add(rr);
		}

		Collections.sort(processList);

		int maxPass = 1;
		double total = processList.size() * maxPass;
		double i = 0;
		for (int pass = 0; pass < maxPass; pass++) {

			for (RouteRegion rr : processList) {

				double percent = i / total;
				updateProgress(false, percent, "Pushing Traces " + pass);
				rr.pushWires();
				i++;
			}
		}
		updateProgress(true, 100, "");
	}

	/**
	 * True when fn is the outermost channel of the wire in either direction, found by walking prev
	 * or next links through channel nodes.
	 */
	protected boolean wireEndsAt(FloodableNode fn, Wire w) {
		if (getStart(fn, w) == fn) {
			return true;
		}

		if (getEnd(fn, w) == fn) {
			return true;
		}
		return false;
	}
	/**
	 * End-to-end direction of the wire, snapped by closestAngle with a 90 degree step.
	 */
	protected double getGeneralWireAngle(Wire w) {
		APath p = w.getPath();
		ALine l = new ALine(p.getFirstPoint(),p.getLastPoint());
		double angle = l.getAngle();
		angle = AGeomUtil.closestAngle(angle, 90., false);
		
		
		return angle;
	}


	/**
	 * Finds the obstacle shared by the two channels, turns both lines to start there, and slices
	 * that obstacle's outline from a's direction to b's, with their bisector in between; start
	 * records whether the obstacle is a's first end.
	 */
	protected APath getContourOfPinOfRegion(FloodableNode a, FloodableNode b, boolean debug) {
		/*
		 * Find the center anchor point
		 *
		 * get the line from the center anchor point to one edge
		 */

		Topstacle centerT = null;

		if (a.mChannel.getP1() == b.mChannel.getP1()) {
			centerT = (Topstacle) a.mChannel.getP1();
		} else if (a.mChannel.getP1() == b.mChannel.getP2()) {
			centerT = (Topstacle) a.mChannel.getP1();
		} else {
			centerT = (Topstacle) a.mChannel.getP2();
		}

		ALine aLine = a.line();
		ALine bLine = b.line();

		boolean start = true;

		if (a.mChannel.getP1() != centerT) {
			aLine.swap();
			start = false;
		}

		if (b.mChannel.getP1() != centerT) {
			bLine.swap();
		}

		ALine bisector = aLine.bisector(bLine);

		APath contour = getContourOfFloodableNode(a, start, aLine.getAngle(), bisector.getAngle(), bLine.getAngle(),
				debug);

		return contour;
	}

	/**
	 * Bounding box of the obstacle at the chosen end of the node's channel.
	 */
	protected ARect getRectOfPin(FloodableNode fn, boolean start) {
		AGeom shape = null;
		if (start) {
			shape = ((Topstacle) fn.mChannel.getP1()).getShape();
		} else {
			shape = ((Topstacle) fn.mChannel.getP2()).getShape();
		}
		ARect r = shape.getBounds();
		return r;
	}

	/**
	 * Net of the obstacle at the chosen end of the node's channel.
	 */
	protected Net getNetOfPin(FloodableNode fn, boolean start) {
		Net net = null;
		if (start) {
			net = ((Topstacle) fn.mChannel.getP1()).net;
		} else {
			net = ((Topstacle) fn.mChannel.getP2()).net;
		}

		return net;
	}

	/**
	 * Turns the obstacle shape into a clockwise outline and slices it with three rays from its
	 * centre at the given angles. The ray length is the circle radius, or the larger side of a
	 * rectangle or bounding box, which always exceeds half the diagonal so the rays reach the
	 * outline: a 30 by 40 box gives 40, against a half diagonal of 25.
	 */
	protected APath getContourOfFloodableNode(FloodableNode fn, boolean start, double startA, double midA, double endA,
			boolean debug) {

		AGeom shape = null;
		if (start) {
			shape = ((Topstacle) fn.mChannel.getP1()).getShape();
		} else {
			shape = ((Topstacle) fn.mChannel.getP2()).getShape();
		}

		APoint2D center = null;
		

		APath apusherPath = null;

		APath pusherPath = APath.convertToPath(shape);

		long radius;
		if (shape instanceof ACircle) {
			ACircle c = ((ACircle) shape).copy();
			radius = c.getR();
			center = c.getC();
		} else {
			if (shape instanceof ARect) {
				ARect r = ((ARect) shape).copy();
				radius = Math.max(r.width(), r.height());
				center = r.center();
			} else {
				ARect r = shape.getBounds().copy();
				radius = Math.max(r.width(), r.height());
				center = r.center();
			}
		}

		// A positive winding number is reversed so that the outline runs clockwise before slicing.
		int w = pusherPath.windingNumber();
		if (w > 0) {
			pusherPath.reverse();
		} else {
			// it was already CW
		}

		ALine fromLine = new APoint2D(center).makeVector(radius, startA);
		ALine midLine = new APoint2D(center).makeVector(radius, midA);
		ALine toLine = new APoint2D(center).makeVector(radius, endA);

		if (debug) {
			this.overlay.drawPath(pusherPath, Color.orange);
			this.overlay.drawPath(fromLine.toPath(1), Color.orange);
		}

		apusherPath = pusherPath.slice(fromLine, midLine, toLine);

		return apusherPath;
	}

	/**
	 * Horizontal-leaning paths always pass; other paths pass only when y never steps against the
	 * overall end-to-end direction. Example: y values 0, 5, 3, 10 fail because the step from 5 to
	 * 3 goes down in an upward path.
	 */
	boolean generallyMono(APath p) {

		long pdx = p.getLastPoint().getX() - p.getFirstPoint().getX();
		long pdy = p.getLastPoint().getY() - p.getFirstPoint().getY();

		boolean traceGenerallyH = false;

		if (Math.abs(pdx) > Math.abs(pdy)) {
			traceGenerallyH = true;
		}

		if (!traceGenerallyH) {
			for (int i = 0; i < p.getPointCount() - 1; i++) {
				APoint2D pThis = p.getPoint(i);
				APoint2D pNext = p.getPoint(i + 1);

				if (pdy < 0) {
					if (pThis.getY() < pNext.getY()) {
						return false;
					}
				} else {
					if (pThis.getY() > pNext.getY()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	protected double getMaxWidthAtVertex(APath path, int i) {

		double prevMul = 1.;
		double nextMul = 1.;
		if (i > 0) {
			ALine l = new ALine(path.getPoint(i - 1), path.getPoint(i));

			if (l.isHorizontal() || (l.isVertical())) {
				prevMul = 1.;
			} else {
				double angle = l.getAngleInRadians();

				prevMul = Math.max(1 / Math.sin(angle), 1. / Math.cos(angle));
				prevMul = 1;
			}
		}

		if (i < path.getPointCount() - 1) {
			ALine l = new ALine(path.getPoint(i), path.getPoint(i + 1));
			if (l.isHorizontal() || (l.isVertical())) {
				nextMul = 1.;
			} else {
				double angle = l.getAngleInRadians();

				nextMul = Math.max(1 / Math.sin(angle), 1. / Math.cos(angle));
				nextMul = 1;
			}

		}
		return Math.max(prevMul, nextMul);

	}

	/**
	 * Offsets a path sideways by amount, using the normal at angle + 90 for the left hand and - 90
	 * otherwise. The end points move along their own segment's normal; each inner vertex moves
	 * along the bisector of the two adjacent normals, extended by extendP1ByOrtho by amount minus
	 * its larger axis component.
	 */
	protected APath aedgeOfPath(APath from, long amount, boolean leftHand) {
		APath ret = new APath();

		from = from.cleanPath();

		// leave the ends out but be sure to show turns
		Double lastNormal = null;
		boolean first = true;
		for (ALine l : from.getLines()) {
			double angle = l.getAngle();

			// move up if facing east
			// move down if facing west
			double normalAngle;
			if (leftHand) {
				normalAngle = angle + 90.;
			} else {
				normalAngle = angle - 90.;
			}

			if (first) {
				lastNormal = normalAngle;
				APoint2D p = from.getFirstPoint();

				ALine v = p.makeVector(amount, normalAngle);

				ret.addPoint(v.getP1());
				first = false;
			} else {

				APoint2D p0 = new APoint2D(l.getP0());
				APoint2D p1 = new APoint2D(l.getP0());

				ALine v0 = p0.makeVector(amount, lastNormal);
				ALine v1 = p1.makeVector(amount, normalAngle);

				ALine v3 = v0.bisector(v1);
				long dx = Math.abs(v3.dX());
				long dy = Math.abs(v3.dY());

				long extension = amount - Math.max(dx, dy);

				v3.extendP1ByOrtho(extension);

				ret.addPoint(v3.getP1());
				lastNormal = normalAngle;
			}
		}

		APoint2D p = from.getLastPoint();
		ALine v = p.makeVector(amount, lastNormal);

		ret.addPoint(v.getP1());
		ret = ret.cleanPath();
		return ret;
	}

	/**
	 * Offsets each segment by amount, using exact axis moves for orthogonal segments and the
	 * rotated normal for the others, flipped for the left hand. Consecutive offset segments are
	 * lengthened by 4 * amount + 2 and intersected to make corners; the first and last points are
	 * the shifted path ends.
	 */
	protected APath edgeOfPath(APath from, long amount, boolean leftHand) {

		ALine lastLine = null;
		APath ret = new APath();
		from = from.cleanPath();

		for (int i = 0; i < from.getPointCount() - 1; i++) {
			ALine l = new ALine(from.getPoint(i), from.getPoint(i + 1));

			long dx;
			long dy;
			if (l.isHorizontal()) {
				dx = 0;
				dy = (l.getP0().getX() < l.getP1().getX()) ? -amount : amount;
			} else {
				if (l.isVertical()) {
					dx = (l.getP0().getY() < l.getP1().getY()) ? amount : -amount;
					dy = 0;
				} else {
					double angle = l.getAngle();
					angle = angle - 90.;

					dy = Math.round(Math.sin(Math.toRadians(angle)) * amount);
					dx = Math.round(Math.cos(Math.toRadians(angle)) * amount);
				}
			}

			if (leftHand) {
				dx = -dx;
				dy = -dy;
			}

			l.moveBy(dx, dy);

			APoint2D end = new APoint2D(l.getP1());

			if (i == 0) {
				ret.addPoint(new APoint2D(l.getP0()));

				// Extending both ends well past the offset lets neighbouring segments still cross
				// after they have been moved apart.
				l.extendEnds(4 * (amount) + 2);
			} else {
				l.extendEnds(4 * (amount) + 2);
				if (l.crossIntersects(lastLine)) {
					APoint2D p = l.getIntersectLines(lastLine);
					ret.addPoint(p);

				} else {
					/*
					 * This will occur on 90 degree turns it is an internal problem and not taped
					 * out stuff
					 */
					if (numInternalErrors < 100) {
						from = from.cleanPath();

						ALog.logInfo("problem expanding path " + lastLine.getAngle() + " " + l.getAngle());
					}
					// A pair of segments that do not cross gets no corner point; the count grows
					// every time, but logging stops after 100.
					numInternalErrors++;
				}

			}
			if (i == from.getPointCount() - 2) {
				ret.addPoint(end);
			}

			lastLine = new ALine(l);
		}
		ret = ret.cleanPath();

		return ret;
	}

	/**
	 * Largest y where the path crosses the vertical line at x, ignoring crossings that lie outside
	 * the polygon by at least xtra; null when none qualifies.
	 */
	public Long getYAtIn(APath path, long x, APolygon p, long xtra) {
		/*
		 * return the inside point
		 */

		Long maxY = null;

		for (ALine l : path.getLines()) {
			Long yIntercept = l.yIntercept(x);

			if (yIntercept != null) {
				APoint2D pp = new APoint2D(x, yIntercept);
				if (!p.pointInside(pp)) {
					// if point never gets inside the region
					if (p.distance(pp) >= xtra) {
						continue;
					}
				}

				if (maxY == null) {
					maxY = yIntercept;
				} else {
					maxY = Math.max(maxY, yIntercept);
				}
			}
		}

		return maxY;
	}

	/**
	 * Pins the wire that enters a sealed end to that end of the channel and marks it padEntry,
	 * which makes pullWiresToGravity leave it alone.
	 */
	protected void padEntry() {

		for (FloodableNode fn : usedNodes) {
			if (fn.mStartBlocked) {
				Wire w = fn.wireMaps.get(0).wire;
				APoint2D p = fn.mChannel.getV1();
				p = fn.span.getP1();
				setWirePt(fn, w, p);
				fn.wireMaps.get(0).padEntry = true;
			}
			if (fn.mEndBlocked) {
				Wire w = fn.wireMaps.get(fn.wireMaps.size() - 1).wire;
				APoint2D p = fn.mChannel.getV2();
				setWirePt(fn, w, p);
				fn.wireMaps.get(fn.wireMaps.size() - 1).padEntry = true;
			}
		}

	}

	/**
	 * Corner of an L between two points: n of 0 goes vertically first, and any other n goes
	 * horizontally first.
	 */
	protected APoint2D DogLeg(APoint2D p0, APoint2D p1, int n) {
		// n is 0 or 1
		if (n == 0) {
			return new APoint2D(p0.getX(), p1.getY());
		} else {
			return new APoint2D(p1.getX(), p0.getY());
		}
	}

	/**
	 * For channels sealed at both ends, cleans the first wire's path and inserts a corner at (end
	 * x, start y) between its first and last points, so it enters the pads with orthogonal legs.
	 */
	protected void padEntry90() {

		for (FloodableNode fn : usedNodes) {
			/*
			 * for 90 degree entries
			 */
			if (fn.mId == 770) {
				ALog.logInfo("");
			}
			if (fn.mStartBlocked) {
				if (fn.mEndBlocked) {
					Wire w = fn.wireMaps.get(0).wire;

					w.setPath(w.getPath().cleanPath());

					APoint2D p1 = w.getPath().getFirstPoint();
					APoint2D p2 = w.getPath().getLastPoint();

					APoint2D pDogLeg = DogLeg(p1, p2, 1);

					w.insertPt(p1, p2, pDogLeg);
				} else {
					// the other side is not a pad
				}
			}

		}

	}

	/**
	 * Follows prev links while the current node is a channel and returns the last channel carrying
	 * the wire; getEnd does the same with next links.
	 */
	private FloodableNode getStart(FloodableNode seed, Wire w) {

		FloodableNode last = null;
		FloodableNode cur = seed;

		while (cur.isChannel) {

			for (WireMap wm : cur.wireMaps) {
				if (wm.wire == w) {
					last = cur;

					cur = wm.prev;
					break;
				}
			}
		}
		return last;
	}

	private FloodableNode getEnd(FloodableNode seed, Wire w) {

		FloodableNode last = null;
		FloodableNode cur = seed;

		while (cur.isChannel) {

			for (WireMap wm : cur.wireMaps) {
				if (wm.wire == w) {
					last = cur;
					cur = wm.next;
					break;
				}
			}
		}
		return last;
	}

	/**
	 * Slides each wire point along the channel span toward where the straight line between its
	 * neighbours crosses it, while keeping room for the wires before and after it.
	 * previousRequired tracks the space used from the span's first end, and remainingRequired the
	 * space later wires need from the other end. The span is shrunk by both, and the point goes to
	 * the crossing or to the nearer end of what is left.
	 */
	private void pullWiresToGravity(FloodableNode fn, boolean exact) {

		if (!fn.isChannel) {
			return;
		}

		int numLoads = fn.mNumLoads;
		// In a start-sealed channel the first wire is the pad entry; it is neither counted nor
		// moved.
		if (fn.mStartBlocked) {
			numLoads--;
		}

		if (numLoads <= 0) {
			return;
		}

		int i = 0;

		if (fn.span == null) {
			return;
		}

		if (fn.mId == 83) {
			ALog.logInfo("");
		}

		ALine workingSpan = new ALine(fn.span);
		long previousRequired = 0l;

		boolean first = true;

		int size = fn.wireMaps.size();

		for (WireMap wm : fn.wireMaps) {

			if (first && fn.mStartBlocked) {
				first = false;
				continue;
			}
			first = false;

			RouteInformation ri = getRI(wm.wire);

			if (ri == null) {
				ALog.logInfo("");
			}

			long remainingRequired = wm.wire.getWidth() / 2;
			remainingRequired += ri.getClear();

			long lastClear = 0;
			// Adds width plus clearance for each wire after this one, up to the load count.
			for (int j = i + 1; j < numLoads; j++) {
				if (j < fn.wireMaps.size()) {
					Wire thisWire = fn.wireMaps.get(j).wire;
					RouteInformation thisRi = getRI(thisWire);
					lastClear = thisRi.getClear();

					remainingRequired += thisWire.getWidth() + lastClear;
				}
			}

			if (wm.padEntry) {
				continue;
			}

			Wire wire = wm.wire;
			long thisRequired = 0;

			thisRequired = ri.getClear();
			thisRequired += wm.wire.getWidth() / 2;

			FloodableNode prev = wm.prev;
			FloodableNode next = wm.next;

			APoint2D p0 = findWirePt(prev, wire);
			APoint2D p1 = findWirePt(next, wire);

			long distFromP0 = 0;
			if (p0 != null) {
				if (p1 != null) {

					ALine l = new ALine(p0, p1);

					ALine span = new ALine(fn.span);

					double alpha;
					// The needed room is divided by alpha, which is 1 for axis-aligned spans and
					// otherwise the cosine or sine of the span angle for its dominant axis. For a
					// span at 30 degrees alpha is about 0.87, so 100 units of room become 115
					// along the span.
					if (span.dX() == 0 || (span.dY() == 0)) {
						alpha = 1.;
					} else {
						if (Math.abs(span.dX()) > Math.abs(span.dY())) {
							alpha = Math.abs(Math.cos(span.getAngleInRadians()));

						} else {
							alpha = Math.abs(Math.sin(span.getAngleInRadians()));
						}
					}

					thisRequired = (long) ((thisRequired / alpha));
					remainingRequired = (long) ((remainingRequired / alpha));

					previousRequired += thisRequired;

					ALine limitedSpan = workingSpan.shrink(previousRequired, remainingRequired);

					// Loose passes skip the intercept and clamp to the nearer limit, which only
					// pulls points into range.
					if (exact && l.crossIntersects(limitedSpan)) {
						// the lines intersect somewhere,
						// best to move the node here.
						APoint2D p = l.getIntersectLines(limitedSpan);
						setWirePt(fn, wire, p);
						distFromP0 = Math.abs(p.distance(workingSpan.getP0()));
					} else {
						APoint2D p;
						long p0Dist = l.distance(limitedSpan.getP0());
						long p1Dist = l.distance(limitedSpan.getP1());
						if (p0Dist < p1Dist) {
							p = limitedSpan.getP0();
						} else {
							p = limitedSpan.getP1();
						}

						// In an end-sealed channel the last wire goes to the span's second end.
						if (fn.mEndBlocked && (i == size - 1)) {
							p = fn.span.getP1();
							setWirePt(fn, wire, p);
						} else {
							setWirePt(fn, wire, p);
						}
						distFromP0 = (long) Math.abs(p.distance(workingSpan.getP0()));
					}
				} else {

					distFromP0 = Math.abs(wm.point.distance(workingSpan.getP0()));
				}
			} else {
				// A wire end without a neighbour stays put and only updates the running offset.
				distFromP0 = Math.abs(wm.point.distance(workingSpan.getP0()));
			}

			// center +/- width/2
			previousRequired = distFromP0;
			// The next wire starts its reservation from this wire's centre plus its half width.
			previousRequired += wm.wire.getWidth() / 2;

			i++;
		}
	}

	/**
	 * Null when the node does not carry the wire.
	 */
	protected APoint2D findWirePt(FloodableNode fn, Wire w) {
		for (WireMap wm : fn.wireMaps) {
			if (wm.wire == w) {
				return wm.point;
			}
		}

		return null;
	}

	/**
	 * Recursively follows next links to the node that has no next; returns null when fn does not
	 * carry the wire. The recursion depth equals the number of nodes still ahead.
	 */
	protected FloodableNode getLast(Wire w, FloodableNode fn) {
		for (WireMap wm : fn.wireMaps) {
			if (wm.wire == w) {
				FloodableNode next = wm.next;
				if (next != null) {
					return getLast(w, next);
				} else {
					return fn;
				}
			}
		}
		return null;
	}

	/**
	 * Mirror of getLast that follows prev links.
	 */
	protected FloodableNode getFirst(Wire w, FloodableNode fn) {
		for (WireMap wm : fn.wireMaps) {
			if (wm.wire == w) {
				FloodableNode prev = wm.prev;
				if (prev != null) {
					return getFirst(w, prev);
				} else {
					return fn;
				}
			}
		}
		return null;
	}

	/**
	 * Collects nodes from the wire's first node through next(w), then reverses them, so the list
	 * starts at the end node.
	 */
	protected ArrayList<FloodableNode> getAll(Wire w, FloodableNode fn) {
		ArrayList<FloodableNode> ret = new ArrayList<FloodableNode>();
		FloodableNode first = getFirst(w, fn);

		while (first != null) {
			ret.add(first);
			first = first.next(w);
		}

		Collections.reverse(ret);
		return ret;
	}

	/**
	 * Deletes the wire's point in this channel from its path and splices the prev and next maps to
	 * point at each other; both neighbours must exist. The wire map itself stays in fn, so callers
	 * remove it when needed.
	 */
	protected void removeWirePt(Wire w, FloodableNode fn) {
		for (WireMap wm : fn.wireMaps) {
			if (wm.wire == w) {
				APath path = w.getPath();
				path.removePt(findWirePt(fn, w));

				FloodableNode prev = wm.prev;
				FloodableNode next = wm.next;

				for (WireMap wmprev : prev.wireMaps) {
					if (wmprev.wire == w) {
						wmprev.next = next;
						break;
					}
				}
				for (WireMap wmnext : next.wireMaps) {
					if (wmnext.wire == w) {
						wmnext.prev = prev;
						return;
					}
				}
				return;
			}
		}
	}

	protected APoint2D getWirePt(FloodableNode fn, int i) {

		WireMap wm = fn.wireMaps.get(i);
		return wm.point;
	}

	protected Wire getWire(FloodableNode fn, int i) {

		WireMap wm = fn.wireMaps.get(i);
		return wm.wire;
	}

	protected APoint2D getWirePt(FloodableNode fn, Wire w) {
		for (WireMap wm : fn.wireMaps) {
			if (wm.wire == w) {
				return wm.point;
			}
		}
		return null;
	}

	/**
	 * Replaces the stored point in the path and updates the map only on success, which keeps map
	 * and path consistent; a failed replacement changes neither.
	 */
	protected void setWirePt(FloodableNode fn, int i, APoint2D p) {

		WireMap wm = fn.wireMaps.get(i);
		Wire w = wm.wire;
		APath path = w.getPath();
		if (path.replacePtWith(wm.point, p)) {
			wm.point = new APoint2D(p);
		} else {
		}
	}

	protected void setWirePt(FloodableNode fn, Wire w, APoint2D p) {
		for (WireMap wm : fn.wireMaps) {
			if (wm.wire == w) {

				APath path = w.getPath();
				if (path.replacePtWith(wm.point, p)) {
					wm.point = new APoint2D(p);
				} else {
				}
				return;
			}
		}
	}

	/**
	 * Updates only the stored point, for use after the path has already changed, as with
	 * replaceSectionPath.
	 */
	protected void updateWirePoint(FloodableNode fn, Wire w, APoint2D p) {
		for (WireMap wm : fn.wireMaps) {
			if (wm.wire == w) {

				wm.point = new APoint2D(p);

				return;
			}
		}
	}

	/**
	 * Sets the path point by index, without matching on the old point.
	 */
	protected void setWirePt(FloodableNode fn, int fnIndex, int pathIndex, APoint2D p) {
		WireMap wm = fn.wireMaps.get(fnIndex);
		Wire w = wm.wire;
		APath path = w.getPath();
		path.setPoint(pathIndex, p);

		wm.point = new APoint2D(p);

	}

	/**
	 * Locking variant; it logs a warning when the wire is not in the node or its old point is not
	 * on the path.
	 */
	protected void setWirePt(FloodableNode fn, Wire w, APoint2D p, boolean locked) {
		for (WireMap wm : fn.wireMaps) {
			if (wm.wire == w) {

				APath path = w.getPath();
				if (path.replacePtWith(wm.point, p)) {
					wm.point = new APoint2D(p);
					wm.locked = locked;
					return;
				}
			}
		}
		ALog.logWarn("Can not find point in wire " + w.getNet().getName());
	}

	/**
	 * Map entry for the wire in this node, or null.
	 */
	protected WireMap getWireMap(FloodableNode fn, Wire w) {
		for (WireMap wm : fn.wireMaps) {
			if (wm.wire == w) {
				return wm;
			}
		}
		return null;
	}

	/**
	 * Inserts p right after the wire's stored point in its path: for path A, B, C with stored
	 * point B the result is A, B, p, C. Nothing is inserted when the stored point is the last
	 * point.
	 */
	protected void addWirePt(FloodableNode fn, Wire w, APoint2D p) {
		boolean lastWasOnIt = false;
		for (WireMap wm : fn.wireMaps) {
			if (wm.wire == w) {

				APath path = w.getPath();
				for (int i = 0; i < path.getPointCount(); i++) {
					APoint2D pOnPath = path.getPoint(i);

					if (pOnPath.equals(wm.point)) {
						lastWasOnIt = true;
					} else {
						if (lastWasOnIt) {
							path.insertPoint(i, p);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Particle for the spring model: a non-negative index names a wire map entry of the node, -1
	 * names the channel's first end, and any other negative index names its second end.
	 */
	class WireVertex {
		FloodableNode fn;
		int index;

		public WireVertex(FloodableNode fn, int index) {
			this.fn = fn;
			this.index = index;
		}

		/**
		 * Channel ends are added with an extra false argument, while wire points use the
		 * three-argument form; nothing is added for a negative index on a non-channel node.
		 */
		public void addSU(ForceUniverse<WireVertex, ASpring> su) {
			if (index >= 0) {
				su.addObject(this, fn.wireMaps.get(index).point.getX(), fn.wireMaps.get(index).point.getY());
			} else {
				if (fn.isChannel) {
					if (index == -1) {
						su.addObject(this, fn.mChannel.getV1().getX(), fn.mChannel.getV1().getY(),
								false);
					} else {
						su.addObject(this, fn.mChannel.getV2().getX(), fn.mChannel.getV2().getY(),
								false);
					}
				}
			}
		}

	}

	/**
	 * Empty tag type for the spring parameter.
	 */
	class ASpring {

	}

	/**
	 * Force model whose update writes moved wire particles back into the node maps and paths.
	 */
	class ClearanceUniverse extends ForceUniverse<WireVertex, ASpring> implements AForceUniverseDrawer<WireVertex, ASpring>, AForceUpdateListener {
		AForceOverlay<WireVertex, ASpring> overlay;

		/**
		 * Attaches an overlay to the current view and registers itself to receive updates.
		 */
		public void debugView() {
			overlay = new AForceOverlay<WireVertex, ASpring>((DesignView2D) OrbitIO.getCurView(), this, this);
			this.addUpdater(this);


		}

		@Override
		public void update() {
			// FORCE the point update


			HashBiMap<WireVertex, AParticlePoint> moves = this.getMove();
			// Only wire particles whose position changed are written, through setWirePt, so path
			// and map move together.
			for (WireVertex wv : moves.keySet()) {
				if (wv.index >= 0) {
					AParticlePoint p = moves.get(wv);
					FloodableNode fn = wv.fn;

					APoint2D oldPoint = PrettyRouter.this.getWirePt(fn, wv.index);
					APoint2D newPoint = new APoint2D(p.x, p.y);
					

					if (!oldPoint.equals(newPoint)) {

						PrettyRouter.this.setWirePt(fn, wv.index, new APoint2D(p.x, p.y));
					}
				}

			}
		}



		@Override
		public void drawE(AForce<WireVertex, ASpring> e, Graphics2D g, DesignCanvas2D.XForm w2s) {

		}

		@Override
		public void drawV(WireVertex v, Graphics2D g, DesignCanvas2D.XForm w2s) {

		}

	}

	/**
	 * Half the difference between the node line's length and its span's length. Example: 1000 and
	 * 600 give 200.
	 */
	protected long centerToIntesectingEdge(FloodableNode fn, int side) {

		long centerToCenter = fn.line().getLength();
		long spanLength = fn.span.getLength();

		long extra = centerToCenter - spanLength;

		return extra / 2;
	}

	/**
	 * Builds springs for the channel node with the matching id. The channel ends connect to the
	 * first and last wire with a rest length of the inside offset plus clearance plus half width,
	 * and each pair of neighbouring wires gets twice the larger clearance plus both half widths;
	 * the model is then relaxed and the positions are written back.
	 */
	protected void springWires() {
		/*
		 * PLace a spring between each routed node
		 */

		ClearanceUniverse cu = new ClearanceUniverse();

		for (FloodableNode fn : usedNodes) {

			if (fn.isChannel) {
				if (fn.mId == 3680) {
					int first = 0;
					int last = fn.wireMaps.size() - 1;

					WireVertex wvFrom = new WireVertex(fn, -1);
					WireVertex wvTo = new WireVertex(fn, -2);

					wvFrom.addSU(cu);
					wvTo.addSU(cu);

					WireVertex wvFirst = new WireVertex(fn, first);
					wvFirst.addSU(cu);

					Wire w = fn.wireMaps.get(first).wire;
					RouteInformation ri = getRI(w);

					long inside = centerToIntesectingEdge(fn, 0);

					ClearanceSpring<WireVertex, ASpring> sFirst = new ClearanceSpring<WireVertex, ASpring>(
							inside + ri.getClear() + (w.getWidth() / 2));

					cu.addSpring(wvFrom, wvFirst, sFirst);

					WireVertex wvLast = new WireVertex(fn, last);
					wvLast.addSU(cu);
					w = fn.wireMaps.get(last).wire;
					ri = getRI(w);

					ClearanceSpring<WireVertex, ASpring> sLast = new ClearanceSpring<WireVertex, ASpring>(
							inside + ri.getClear() + (w.getWidth() / 2));
					cu.addSpring(wvTo, wvLast, sLast);

					for (int i = 0; i < last; i++) {
						WireVertex wvA = new WireVertex(fn, i);
						wvA.addSU(cu);

						WireVertex wvB = new WireVertex(fn, i+1);
						wvB.addSU(cu);

						Wire wA = fn.wireMaps.get(i).wire;
						Wire wB = fn.wireMaps.get(i+1).wire;

						RouteInformation riA = getRI(wA);
						RouteInformation riB = getRI(wB);

						// Example: clearances of 20 and 30 with widths of 40 and 60 give 30 * 2 +
						// 20 + 30 = 110.
						long clr = Math.max(riA.getClear(),riB.getClear()) * 2 + (wA.getWidth()/ 2) + (wB.getWidth()/2);

						ClearanceSpring<WireVertex, ASpring> s = new ClearanceSpring<WireVertex, ASpring>(clr);

						cu.addSpring(wvA, wvB, s);
					}
				}
			}
		}

		cu.relax();
		cu.update();
	}
}
