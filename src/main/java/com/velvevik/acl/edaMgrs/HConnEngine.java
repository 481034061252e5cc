package com.velvevik.acl.edaMgrs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AMinSpanTree;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.MSTGraph;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierNet;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitApp;

/**
 * Creates the connections (fly lines) of a design: for every net at the top of the hierarchy, the
 * pins joined to it through the net mappings (at any depth) are tied together. Pins on one
 * substrate instance are joined by a minimum spanning tree; the substrates of the net are then
 * tied, closest pins first, through their junction pins (die, bump, ball and bond pads, TSVs) where
 * they have any. With the user preference "Schedule to the closest pin" (AssumeMSPTopology) one
 * spanning tree joins all pins of the net. Distances are taken in 3D: the pins' world locations
 * and the z of their substrate in the stack. Pins already joined by a bundle's scheduled connection
 * get no connection.
 */
public class HConnEngine {

	//! which connections createConnections keeps (and replaces)
	public interface ConnectionFilter {
		boolean include(Connection connection);
	}

	//! which connections are shown (created); with a text for tool tips
	public interface ShowConnectionFunction {
		boolean show(Connection c);

		String getDescription();
	}

	//! the pins of one net on one substrate instance
	public static class ListOfPins extends ArrayList<HierPin> {
		private static final long serialVersionUID = 1L;
	}

	//! by path, then pin name (alphanumerically), then key
	public static class HierPinSorter implements Comparator<HierPin> {
		@Override
		public int compare(HierPin a, HierPin b) {
			int c = compPath(a.getPath(), b.getPath());
			if (c != 0)
				return c;
			PinInstance pa = a.getPin();
			PinInstance pb = b.getPin();
			if (pa == pb)
				return 0;
			if (pa == null || pb == null)
				return pa == null ? -1 : 1;
			c = AAlphaNumComp.comp(pa.getName(), pb.getName());
			return c != 0 ? c : pa.getKeyStr().compareTo(pb.getKeyStr());
		}

		protected static int compPath(DevicePath a, DevicePath b) {
			if (a == b)
				return 0;
			if (a == null || b == null)
				return a == null ? -1 : 1;
			return a.compareTo(b);
		}
	}

	public static final String SETTING_SECTION = "UserPreferences";
	public static final String SETTING_ASSUME_MST = "AssumeMSPTopology";

	//! pin types that are routing points, not pins to connect
	protected static final Set<PinTemplate.Type> NOT_SCHEDULED = EnumSet.of(PinTemplate.Type.VIA,
			PinTemplate.Type.WIREEND, PinTemplate.Type.TOPOLOGYPOINT, PinTemplate.Type.CONTACT);
	//! pin types through which substrates meet
	protected static final Set<PinTemplate.Type> JUNCTION = EnumSet.of(PinTemplate.Type.IOPAD,
			PinTemplate.Type.BUMPPAD, PinTemplate.Type.BALLPAD, PinTemplate.Type.WIREBONDPAD,
			PinTemplate.Type.BONDFINGERPAD, PinTemplate.Type.TSV);

	protected final Db mDb;
	protected ConnectionFilter mConnectionFilter;
	protected ShowConnectionFunction mShowConnectionFunction;
	protected Boolean mAssumeMST;

	public HConnEngine(Db db) {
		mDb = db;
	}

	public Db getDb() {
		return mDb;
	}

	public void setConnectionFilter(ConnectionFilter f) {
		mConnectionFilter = f;
	}

	public ConnectionFilter getConnectionFilter() {
		return mConnectionFilter;
	}

	public void setShowConnectionFunction(ShowConnectionFunction f) {
		mShowConnectionFunction = f;
	}

	public ShowConnectionFunction getShowConnectionFunction() {
		return mShowConnectionFunction;
	}

	//! one spanning tree over all pins of a net (the user preference unless set here)
	public void setAssumeMST(boolean b) {
		mAssumeMST = b;
	}

	public boolean getAssumeMST() {
		if (mAssumeMST != null)
			return mAssumeMST;
		return Settings.getSettings(SETTING_SECTION).getSetting(SETTING_ASSUME_MST, false);
	}

	// ---- connections

	/**
	 * Deletes every connection of the design.
	 */
	public void removeAllConnections() {
		if (mDb == null)
			return;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(mDb, "Remove Connections")) {
			Connection.removeAll(mDb);
		}
	}

	/**
	 * Schedules the connections of every net of the design and brings the design's connections in
	 * line: of the connections that pass the filter and the show function, those no longer
	 * scheduled are deleted and the missing ones are created; other connections are left alone.
	 * Returns the number of connections created.
	 */
	public int createConnections() {
		Design design = mDb == null ? null : Design.getDesign(mDb);
		if (design == null)
			return 0;
		int created = 0;
		int removed = 0;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(mDb, "Create Connections")) {
			Set<HierNet> topNets = new LinkedHashSet<>();
			for (DevicePath dp : design.getDescendantDevices())
				developTopMostNets(dp, topNets);

			Set<APair<HierPin, HierPin>> wanted = new LinkedHashSet<>();
			List<APair<HierPin, HierPin>> order = new ArrayList<>();
			boolean mst = getAssumeMST();
			for (HierNet hn : topNets) {
				for (APair<HierPin, HierPin> e : schedule(hn, mst)) {
					if (bundleConnected(e.first, e.second))
						continue;
					if (!passes(new Connection(e.first, e.second, true)))
						continue;
					if (wanted.add(e)) {
						wanted.add(new APair<>(e.second, e.first));
						order.add(e);
					}
				}
			}

			Set<APair<HierPin, HierPin>> present = new HashSet<>();
			for (Connection c : AUtil.arrayList(mDb.getObjects(Connection.class))) {
				if (!passes(c))
					continue;
				APair<HierPin, HierPin> e = new APair<>(c.getDPPA(), c.getDPPB());
				if (wanted.contains(e) && present.add(e)) {
					present.add(new APair<>(e.second, e.first));
					continue;
				}
				c.deleteFromDb();
				removed++;
			}
			for (APair<HierPin, HierPin> e : order) {
				if (present.contains(e))
					continue;
				Connection.create(mDb, e.first, e.second);
				created++;
			}
		}
		ALog.logInfo("Connections: %d created, %d removed.", created, removed);
		return created;
	}

	protected boolean passes(Connection c) {
		if (mConnectionFilter != null && !mConnectionFilter.include(c))
			return false;
		return mShowConnectionFunction == null || mShowConnectionFunction.show(c);
	}

	// ---- nets and pins

	/**
	 * Adds the nets at the top of the hierarchy that the pins of the device at dp (a path from the
	 * design ending at the device) map up to, each with the path of the device holding it.
	 */
	public void developTopMostNets(DevicePath dp, Set<HierNet> into) {
		if (dp == null || dp.isEmpty())
			return;
		Device d = dp.getLast();
		for (PinInstance pi : d.getPins()) {
			Net net = pi.getNet();
			if (!isUsed(net))
				continue;
			HierInst<Net> top = NetMap.getTop(dp, net);
			if (top != null && isUsed(top.getDbObject()))
				into.add(new HierNet(top.getPath(), top.getDbObject()));
		}
	}

	protected static boolean isUsed(Net net) {
		return net != null && !net.isUnused() && !net.isNC();
	}

	/**
	 * The pins joined to the net (through the mappings below it) that get connections, grouped by
	 * the path of their substrate instance (the design path for pins on no substrate instance).
	 */
	public Map<DevicePath, ListOfPins> collectBySubstrate(HierNet hn) {
		Map<DevicePath, ListOfPins> res = new LinkedHashMap<>();
		if (hn == null || hn.getNet() == null)
			return res;
		for (HierPin hp : NetMap.getConnectedDevicePathPorts(hn.getNet(), hn.getPath())) {
			if (!isScheduled(hp))
				continue;
			DevicePath sp = hp.getPath().pathToSubstrate();
			res.computeIfAbsent(sp, k -> new ListOfPins()).add(hp);
		}
		return res;
	}

	//! a pin that gets connections: a real pin (not a via or routing point) with a location
	protected static boolean isScheduled(HierPin hp) {
		PinTemplate pt = hp.getPinTemplate();
		if (hp.getPin() == null || pt == null || pt.getIsVirtual())
			return false;
		if (pt.getType() != null && NOT_SCHEDULED.contains(pt.getType()))
			return false;
		return pt.getLoc() != null;
	}

	protected static boolean isJunction(HierPin hp) {
		PinTemplate pt = hp.getPinTemplate();
		return pt != null && pt.getType() != null && JUNCTION.contains(pt.getType());
	}

	// ---- scheduling

	//! a pin with its place in 3D, computed once
	protected static class Node {
		final HierPin mPin;
		final double mX;
		final double mY;
		final double mZ;

		Node(HierPin pin) {
			mPin = pin;
			APoint2D p = pin.getWorldLoc();
			mX = p.getX();
			mY = p.getY();
			mZ = Substrate.getZLoc(pin.getPath());
		}

		double dist(Node o) {
			double dx = mX - o.mX;
			double dy = mY - o.mY;
			double dz = mZ - o.mZ;
			return Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
	}

	/**
	 * The pairs of pins to connect for one top net (see the class comment).
	 */
	public List<APair<HierPin, HierPin>> schedule(HierNet hn, boolean assumeMST) {
		List<APair<HierPin, HierPin>> res = new ArrayList<>();
		Map<DevicePath, ListOfPins> groups = collectBySubstrate(hn);
		HierPinSorter sorter = new HierPinSorter();
		List<List<Node>> nodeGroups = new ArrayList<>();
		List<Node> all = new ArrayList<>();
		for (ListOfPins l : groups.values()) {
			l.sort(sorter);
			List<Node> g = new ArrayList<>();
			for (HierPin hp : l)
				g.add(new Node(hp));
			nodeGroups.add(g);
			all.addAll(g);
		}
		if (all.size() < 2)
			return res;
		if (assumeMST) {
			addTree(all, res);
			return res;
		}
		for (List<Node> g : nodeGroups)
			addTree(g, res);
		if (nodeGroups.size() < 2)
			return res;
		// tie the substrates: a spanning tree over the groups, each edge the closest pair of their
		// junction pins (all pins of a group without any)
		List<List<Node>> ends = new ArrayList<>();
		for (List<Node> g : nodeGroups) {
			List<Node> j = new ArrayList<>();
			for (Node n : g)
				if (isJunction(n.mPin))
					j.add(n);
			ends.add(j.isEmpty() ? g : j);
		}
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < ends.size(); i++)
			ids.add(i);
		MSTGraph<Integer, Double> g = new AMinSpanTree<Integer>().find(ids,
				(a, b) -> closestPair(ends.get(a), ends.get(b)).mDist);
		for (MSTGraph.Edge<Integer, Double> e : g.getEdges()) {
			Closest c = closestPair(ends.get(e.getP0()), ends.get(e.getP1()));
			res.add(new APair<>(c.mA.mPin, c.mB.mPin));
		}
		return res;
	}

	//! the closest pair of pins of two groups
	protected static class Closest {
		Node mA;
		Node mB;
		Double mDist = Double.MAX_VALUE;
	}

	protected static Closest closestPair(List<Node> a, List<Node> b) {
		Closest c = new Closest();
		for (Node na : a) {
			for (Node nb : b) {
				double d = na.dist(nb);
				if (c.mA == null || d < c.mDist) {
					c.mA = na;
					c.mB = nb;
					c.mDist = d;
				}
			}
		}
		return c;
	}

	protected static void addTree(Collection<Node> nodes, List<APair<HierPin, HierPin>> into) {
		if (nodes.size() < 2)
			return;
		MSTGraph<Node, Double> g = new AMinSpanTree<Node>().find(nodes, Node::dist);
		for (MSTGraph.Edge<Node, Double> e : g.getEdges())
			into.add(new APair<>(e.getP0().mPin, e.getP1().mPin));
	}

	/**
	 * The distance between two pins in 3D: their world locations and the z of their substrates in
	 * the stack; Double.MAX_VALUE when a pin has no location.
	 */
	public static Double pinAndPathDistance(HierPin a, HierPin b) {
		APoint2D pa = a == null ? null : a.getWorldLoc();
		APoint2D pb = b == null ? null : b.getWorldLoc();
		if (pa == null || pb == null)
			return Double.MAX_VALUE;
		double dx = pa.getX() - pb.getX();
		double dy = pa.getY() - pb.getY();
		double dz = Substrate.getZLoc(a.getPath()) - Substrate.getZLoc(b.getPath());
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	// ---- bundles

	/**
	 * Whether a scheduled connection of a bundle joins the two pins (in either direction).
	 */
	public static boolean bundleConnected(HierPin a, HierPin b) {
		if (a == null || b == null || a.getPinTemplate() == null || b.getPinTemplate() == null)
			return false;
		for (PortTemplate port : a.getPinTemplate().getPortTemplates()) {
			for (SchedConn sc : port.getRelated("SchedConn-portA", SchedConn.class))
				if (sc.getOwner() instanceof Bundle && joins(sc, a, b))
					return true;
			for (SchedConn sc : port.getRelated("SchedConn-portB", SchedConn.class))
				if (sc.getOwner() instanceof Bundle && joins(sc, b, a))
					return true;
		}
		return false;
	}

	//! sc goes from a (its end A) to b (its end B), both in the same instance of sc's template
	protected static boolean joins(SchedConn sc, HierPin a, HierPin b) {
		if (sc.getPortA() == null || sc.getPortB() == null || sc.getPortA().getPinTemplate() != a.getPinTemplate()
				|| sc.getPortB().getPinTemplate() != b.getPinTemplate())
			return false;
		DevicePath ra = sc.getDevicePathA();
		DevicePath rb = sc.getDevicePathB();
		DevicePath fa = a.getPath();
		DevicePath fb = b.getPath();
		if (ra == null || rb == null || fa == null || fb == null || ra.size() > fa.size() || rb.size() > fb.size())
			return false;
		int na = fa.size() - ra.size();
		int nb = fb.size() - rb.size();
		if (na != nb)
			return false;
		for (int i = 0; i < na; i++)
			if (fa.get(i) != fb.get(i))
				return false;
		for (int i = 0; i < ra.size(); i++)
			if (fa.get(na + i) != ra.get(i))
				return false;
		for (int i = 0; i < rb.size(); i++)
			if (fb.get(nb + i) != rb.get(i))
				return false;
		return fa.getSubPath(0, na).getDeviceTemplate() == sc.getOwningTemplate();
	}

	// ---- showing the connections of some devices or pins

	//! the path (from the design) of an escaped path string of the current design, or null
	protected static DevicePath path(String escaped) {
		Db db = OrbitApp.getCurDb();
		DevicePath p = db == null ? null : DevicePath.fromEscapedString(db, escaped);
		if (p == null)
			ALog.logWarn("'%s' is not a valid device path.", escaped);
		return p;
	}

	//! end lies on the device of path p (at or below it)
	protected static boolean on(HierPin end, DevicePath p) {
		return end != null && end.getPath() != null && p.contains(end.getPath());
	}

	/**
	 * Base of the show functions: showOn() replaces the connections of the design by the scheduled
	 * connections this function shows.
	 */
	public abstract static class AbstractShow implements ShowConnectionFunction {
		public int showOn() {
			Db db = OrbitApp.getCurDb();
			if (db == null)
				return 0;
			HConnEngine ce = new HConnEngine(db);
			int n;
			try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Show Connections")) {
				ce.removeAllConnections();
				ce.setShowConnectionFunction(this);
				n = ce.createConnections();
			}
			return n;
		}
	}

	/**
	 * With one device: the connections with an end on it (or below it). With several: the
	 * connections between two of them.
	 */
	public static class ShowOnOrBetweenDevices extends AbstractShow {
		protected final List<DevicePath> mPaths = new ArrayList<>();

		public void addDevicePath(String escapedPath) {
			DevicePath p = path(escapedPath);
			if (p != null && !p.isEmpty() && !mPaths.contains(p))
				mPaths.add(p);
		}

		public List<DevicePath> getDevicePaths() {
			return mPaths;
		}

		protected int indexOf(HierPin end) {
			for (int i = 0; i < mPaths.size(); i++)
				if (on(end, mPaths.get(i)))
					return i;
			return -1;
		}

		@Override
		public boolean show(Connection c) {
			int a = indexOf(c.getDPPA());
			int b = indexOf(c.getDPPB());
			if (mPaths.size() == 1)
				return a >= 0 || b >= 0;
			return a >= 0 && b >= 0 && a != b;
		}

		@Override
		public String getDescription() {
			return "Show only the connections with an end on the device; with several devices, only the connections between them.";
		}
	}

	/**
	 * The connections with an end on one of the devices (or below it) or at one of the pins.
	 */
	public static class ShowOnDevicesOrPins extends AbstractShow {
		protected final List<DevicePath> mPaths = new ArrayList<>();
		//! pins with the path of their device; a null path stands for every instance
		protected final List<APair<PinInstance, DevicePath>> mPins = new ArrayList<>();

		public void addDevicePath(String escapedPath) {
			DevicePath p = path(escapedPath);
			if (p != null && !p.isEmpty() && !mPaths.contains(p))
				mPaths.add(p);
		}

		//! a pin instance (by key string) at every place its device is used
		public void addPin(String pinKey) {
			addPin(pinKey, null);
		}

		//! a pin instance (by key string) at the path of its device (escaped; null for every place)
		public void addPin(String pinKey, String escapedPath) {
			Db db = OrbitApp.getCurDb();
			PinInstance pi = db == null ? null : db.getByKeyStr(PinInstance.class, pinKey);
			if (pi == null) {
				ALog.logWarn("No pin '%s'.", pinKey);
				return;
			}
			DevicePath p = null;
			if (escapedPath != null) {
				p = path(escapedPath);
				if (p == null)
					return;
				if (p.isEmpty() || p.getLast() != pi.getDevice())
					p = p.withChild(pi.getDevice());
			}
			mPins.add(new APair<>(pi, p));
		}

		protected boolean shown(HierPin end) {
			if (end == null)
				return false;
			for (DevicePath p : mPaths)
				if (on(end, p))
					return true;
			for (APair<PinInstance, DevicePath> pin : mPins)
				if (end.getPin() == pin.first && (pin.second == null || pin.second.equals(end.getPath())))
					return true;
			return false;
		}

		@Override
		public boolean show(Connection c) {
			return shown(c.getDPPA()) || shown(c.getDPPB());
		}

		@Override
		public String getDescription() {
			return "Show only the connections with an end on the selected devices or pins.";
		}
	}
}
