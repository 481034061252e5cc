/*
 * Routes connections on one layer by Delaunay-triangulating obstacle points into channels and
 * flooding a graph whose vertices are channel midpoints. createChannels and createFloodPaths build
 * the graph, and each channel node is linked to the channels beside it in angle around each of its
 * two endpoints; calcCapacity, classifyFNs, createDiffPairData and addExistingEtch then annotate
 * those nodes. For each RouteInformation, temporary start and end nodes are tied in by ESCAPE
 * edges, a best-first search priced by floodCost and ordered by getToIndex finds a path, and
 * createAWireFromBestPath turns it into a Wire recorded in every channel node it crosses, so later
 * routes must go around it. buildValidChannels has to run before any search; route and
 * suggestRoutes call it when channelsValid is false. Progress goes to static LoadListeners.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.delaunay.ADelauneyEdge;
import com.velvevik.acl.optimizer.Flooder;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignView2D;

import edu.uci.ics.jung.graph.UndirectedSparseGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class SingleLayerRouter {

	/**
	 * Tolerance in floodCost's capacity test: with capacity 4, a derived load of 5 is still
	 * accepted and a load of 6 rejects the channel.
	 */
	protected static long CHANNEL_ROUNDING = 1; // can overfill a channel just
												// this much and not cause it
												// not to be routable.

	protected Layer mLayer;
	/**
	 * Points that get triangulated; createChannels sorts this list in place, and
	 * createBoundaryObstacles dereferences each obstacle's net, so every entry needs a non-null
	 * net.
	 */
	protected ArrayList<Topstacle> mObstacles = null;
	/**
	 * Connections handled by route in list order; each entry gets its success flag and, on
	 * success, its wire.
	 */
	protected ArrayList<RouteInformation> mRouteInfo = null;
	protected DevicePath mParent;
	protected Db mDb;
	/**
	 * Connection being searched right now; floodCost, getToIndex, createAPath and
	 * createAWireFromBestPath all read it, so it must be set before any of them run.
	 */
	protected RouteInformation mCurrentRI;

	/**
	 * Triangulation whose edges are the Channels between obstacle and boundary points.
	 */
	protected SingleLayerRouterDelaunay<Topstacle, Channel> mChannels = new SingleLayerRouterDelaunay<Topstacle, Channel>(
			Channel.class);
	/**
	 * Vertices are one node per channel plus the start and end nodes of each route; STANDARD edges
	 * join neighbouring channels and ESCAPE edges attach start and end.
	 */
	protected UndirectedSparseGraph<FloodableNode, FloodGraphEdge> mFloodGraph = new UndirectedSparseGraph<FloodableNode, FloodGraphEdge>();
	/**
	 * Channel nodes stay here across routes; each route appends its start and end nodes, and
	 * clearRoutes removes them again.
	 */
	protected ArrayList<FloodableNode> mFloodableNodes = new ArrayList<FloodableNode>();

	/**
	 * @return the mFloodableNodes
	 */
	public ArrayList<FloodableNode> getmFloodableNodes() {
		return mFloodableNodes;
	}

	/**
	 * @param mFloodableNodes the mFloodableNodes to set
	 */
	public void setmFloodableNodes(ArrayList<FloodableNode> mFloodableNodes) {
		this.mFloodableNodes = mFloodableNodes;
	}

	/**
	 * Temporary node at the current route's from point; addThisRouteFloodPath and
	 * addThisRouteFloodPath1 replace it for each route.
	 */
	protected FloodableNode mStart = null;
	/**
	 * Temporary node at the current route's to point; the searches stop when it is popped.
	 */
	protected FloodableNode mEnd = null;
	/**
	 * Search state of the last flood(); createWires reads the best path from it, so createWires is
	 * only meaningful right after flood.
	 */
	protected Flooder mFlood = null;
	/**
	 * Maps each channel to the node created for it at its midpoint; filled by createFloodPaths.
	 */
	protected HashMap<Channel, FloodableNode> mChannelToFloodNode = new HashMap<Channel, FloodableNode>();
	/**
	 * ESCAPE edges added for routes; removeThisRouteFloodPath removes them from the graph, and the
	 * list itself is emptied only by clearRoutes.
	 */
	protected ArrayList<FloodGraphEdge> mThisRouteFloodPaths = new ArrayList<FloodGraphEdge>();
	/**
	 * Last constructed router, returned by getSingleLayerRouter.
	 */
	protected static SingleLayerRouter mCurrentSingleLayerRouter;

	protected boolean mDebug = false;
	DebugOverlay overlay;
	/**
	 * Every aisle created for a node during searches; entries pile up until clearRoutes clears the
	 * map.
	 */
	protected HashMap<FloodableNode, ArrayList<Aisle>> floodableNodeToAisles = new HashMap<FloodableNode, ArrayList<Aisle>>();
	/**
	 * Matches the -1 that FloodCost.cost uses to mean a rejected move.
	 */
	protected static final double InfiniteCost = -1.0;
	protected ArrayList<FloodableNode> usedNodes = new ArrayList<FloodableNode>();
	protected HashSet<PrettyRouter.DelaunayRegion> regions = new HashSet<PrettyRouter.DelaunayRegion>();

	/**
	 * Always builds a new Aisle and appends it to the node's list, so repeated calls for the same
	 * node and index give distinct objects that are equal under Aisle.equals.
	 */
	public Aisle createAisle(FloodableNode fn, int index, APoint2D p) {
		ArrayList<Aisle> aisles = floodableNodeToAisles.get(fn);
		if (aisles == null) {
			aisles = new ArrayList<Aisle>();
		}
		Aisle a = new Aisle(fn, index, p);
		aisles.add(a);
		this.floodableNodeToAisles.put(fn, aisles);
		return a;
	}

	protected int mPass = 0;
	protected int mMaxPass;
	protected boolean channelsValid = false;
	/**
	 * Tack points made by addTackPoint, each mapped to the channel node at the same point;
	 * suggestRoutes adds ESCAPE edges from them.
	 */
	protected HashMap<Topstacle, FloodableNode> tackToFn = new HashMap<Topstacle, FloodableNode>();

	/**
	 * When false, floodCost rejects moves into or out of a channel where either endpoint has no
	 * net.
	 */
	protected boolean mAllowBackDoor = true;

	public void allowBackDoor(boolean backDoor) {
		this.mAllowBackDoor = backDoor;
	}

	public void maxPass(int maxPass) {
		this.mMaxPass = maxPass;
	}

	/**
	 * Result of pricing one move: cost -1 rejects it, remainingCost is the estimate to the end
	 * used for ordering, toIndex is the slot taken in the target channel, and from is the point
	 * where the path enters it.
	 */
	protected static class FloodCost {
		double cost = -1;
		double remainingCost;
		Integer toIndex = 0;
		APoint2D from;
	}

	/**
	 * Search state: a node, the slot the path holds among the wires already crossing that channel,
	 * and the entry point; two aisles at the same node with different slots are different states.
	 */
	protected static class Aisle extends Flooder.FloodSpace {
		FloodableNode fn;
		int index;
		APoint2D p;

		Aisle(FloodableNode fn, int index, APoint2D p) {
			this.fn = fn;
			this.index = index;
			this.p = p;
		}

		FloodableNode getFloodableNode() {
			return fn;
		}

		int getIndex() {
			return index;
		}

		/**
		 * XOR of node id and slot; it uses the same two fields as equals, so equal aisles always
		 * hash alike, and p takes part in neither.
		 */
		public int hashCode() {
			return fn.mId ^ index;
		}

		public boolean equals(Object o) {
			if (!(o instanceof Aisle)) {
				return false;
			}
			if (o == this) {
				return true;
			}

			Aisle other = (Aisle) o;
			if (other.fn.mId == fn.mId && other.index == index) {
				return true;
			}

			return false;
		}

	}

	/**
	 * Deletes each route's wire from the database, then resets every channel node's load, blocking
	 * and wire maps and drops all non-channel nodes, which are the start and end nodes left by
	 * earlier routes.
	 */
	public void clearRoutes() {
		mThisRouteFloodPaths.clear();
		floodableNodeToAisles.clear();

		for (RouteInformation ri : mRouteInfo) {
			ri.removeWireFromDb();
		}

		// With this flag false only the reset branch below runs, and the triangulation and channel
		// nodes are kept.
		boolean rebuildGraph = false;
		if (rebuildGraph) {
			mFloodableNodes.clear();
			mChannelToFloodNode = new HashMap<Channel, FloodableNode>();
			mFloodGraph = new UndirectedSparseGraph<FloodableNode, FloodGraphEdge>();
			updateProgress(false, 0, "Rebuilding Flood Graph");
			createFloodPaths();
			updateProgress(false, 0, "Analyzing Channels");
			calcCapacity();
			addExistingEtch();
			classifyFNs();
			createDiffPairData();
		} else {
			// Nodes are gathered first and removed afterwards, because removing from
			// mFloodableNodes while iterating it would throw ConcurrentModificationException.
			ArrayList<FloodableNode> removeNodes = new ArrayList<FloodableNode>();
			for (FloodableNode fn : mFloodableNodes) {
				if (fn.isChannel) {
					fn.mLoad = 0;
					fn.mNumLoads = 0;
					fn.clearBlocked();
					fn.wireMaps.clear();

				} else {
					removeNodes.add(fn);
				}
			}
			for (FloodableNode fn : removeNodes) {
				mFloodableNodes.remove(fn);
				mFloodGraph.removeVertex(fn);
			}
		}
	}

	/**
	 * Orders channels by their first endpoint's natural order; a null argument sorts first.
	 */
	public static class ChannelSort implements Comparator<Channel> {

		@Override
		public int compare(Channel o1, Channel o2) {
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			return (((Topstacle) o1.getP1()).compareTo(((Topstacle) o2.getP1())));

		}

	}

	/**
	 * Copies the edges and sorts them so nodes are created in first-endpoint order; ties keep
	 * getEdges order because Collections.sort is stable.
	 */
	protected ArrayList<Channel> getSortedChannels() {
		ArrayList<Channel> channels = new ArrayList<Channel>();
		for (Channel channel : mChannels.getEdges()) {
			channels.add(channel);
		}
		Collections.sort(channels, new ChannelSort());

		return channels;
	}

	/**
	 * Detaches the debug overlay from its view; does nothing if no overlay was ever created.
	 */
	public void removeWiresUpdate() {
		if (this.overlay == null) {
			return;
		}
		this.overlay.mView.removeOverlay(this.overlay.mOverlay);
	}

	/**
	 * Pass -1 marks a global run, which is what makes route report progress.
	 */
	public void globalRoute(boolean useCurrentChannels, boolean addToDb) {
		route(useCurrentChannels, -1, addToDb);
	}

	public void globalRoute(boolean useCurrentChannels) {
		route(useCurrentChannels, -1, true);
	}

	/**
	 * Builds channels if needed, attaches start and end by direction, then adds ESCAPE edges from
	 * any tack points that the route's ends map to, so a route can be forced through chosen
	 * channels; every candidate path found goes to the listener before the route's escape edges
	 * are removed.
	 */
	public void suggestRoutes(RouteInformation ri, PotentialPathListener l) {
		if (channelsValid == false) {
			buildValidChannels();
		}
		this.mCurrentRI = ri;

		addThisRouteFloodPath();

		FloodableNode fn = tackToFn.get(ri.getTo());
		if (fn != null) {
			FloodGraphEdge e = new FloodGraphEdge(FloodGraphEdge.Type.ESCAPE);
			mFloodGraph.addEdge(e, mEnd, fn);
			mThisRouteFloodPaths.add(e);
		}
		fn = tackToFn.get(ri.getFrom());
		if (fn != null) {
			FloodGraphEdge e = new FloodGraphEdge(FloodGraphEdge.Type.ESCAPE);
			mFloodGraph.addEdge(e, mStart, fn);
			mThisRouteFloodPaths.add(e);
		}

		floodAllPotentialPaths(l);
		removeThisRouteFloodPath();

	}

	/**
	 * Explicit search tree used to list many candidate paths; frontier stays sorted ascending by
	 * costToHere plus remainingCostFromHere.
	 */
	static class FloodTree {
		static class FloodTreeNode {
			double costToHere;
			double remainingCostFromHere;
			FloodTreeNode parent;
			Aisle me;
			ArrayList<FloodTreeEdge> children = new ArrayList<FloodTreeEdge>();
		}

		static class FloodTreeEdge {
			FloodTreeNode parent = null;
			FloodTreeNode child = null;
			double cost;

		}

		LinkedList<FloodTree.FloodTreeNode> frontier = new LinkedList<FloodTree.FloodTreeNode>();

		/**
		 * The root is added with a null parent, so its cost is just deltaCost; any other child is
		 * refused when it is the parent's own aisle object or when its node already appears among
		 * the ancestors, so no candidate path visits a node twice.
		 */
		public void add(FloodTreeNode parent, Aisle child, double deltaCost,
				double remainingCost) {
			if (parent != null) {

				// don't add back to parent node
				if (parent.me == child) {
					return;
				}

				// The ancestor walk compares node ids, while the parent itself is only compared by
				// aisle identity above.
				FloodTreeNode grandParent = parent.parent;
				while (grandParent != null) {
					// don't loop
					if (grandParent.me.fn.mId == child.fn.mId) {
						return;
					}

					grandParent = grandParent.parent;
				}
			}

			FloodTreeNode childNode = new FloodTreeNode();
			childNode.me = child;
			childNode.parent = parent;

			FloodTreeEdge fe = new FloodTreeEdge();
			fe.parent = parent;
			fe.child = childNode;
			fe.cost = deltaCost;

			double parentCost = 0.0;
			if (parent != null) {
				parent.children.add(fe);
				parentCost = parent.costToHere;
			}
			childNode.costToHere = parentCost + deltaCost;
			childNode.remainingCostFromHere = remainingCost;
			insert(childNode);
		}

		/**
		 * Linear scan that inserts before the first strictly larger total, so equal totals stay
		 * first-in first-out; with totals [5, 8, 8], a new 8 goes last and a new 7 goes to index
		 * 1.
		 */
		protected void insert(FloodTreeNode node) {
			double totalCost = node.costToHere + node.remainingCostFromHere;
			for (int i = 0; i < frontier.size(); i++) {
				FloodTreeNode candidate = frontier.get(i);
				if (totalCost < candidate.costToHere
						+ candidate.remainingCostFromHere) {
					frontier.add(i, node);
					return;
				}
			}
			frontier.addLast(node);
		}

		/**
		 * Removes and returns the lowest-total node, or null when the frontier is empty.
		 */
		public FloodTree.FloodTreeNode pop() {
			if (frontier.size() < 1) {
				return null;
			}
			FloodTree.FloodTreeNode ftn = frontier.getFirst();
			frontier.removeFirst();
			return ftn;
		}
	}

	/**
	 * Pops the cheapest tree node repeatedly; each time it is the end node, its path goes to the
	 * listener, and the search stops when the listener returns false or the tree runs out.
	 */
	protected Aisle floodAllPotentialPaths(PotentialPathListener l) {
		Aisle a = null;
		debugView();

		// Root aisle at the start node, slot 0, placed at the start point.
		Aisle start = createAisle(mStart, 0, mStart.mP);

		FloodTree floodTree = new FloodTree();
		floodTree.add(null, start, 0, 0);

		boolean success = false;
		while (success == false) {
			FloodTree.FloodTreeNode ftn = floodTree.pop();
			if (ftn == null) {
				break;
			}

			a = ftn.me;
			FloodableNode fn = a.getFloodableNode();

			if (fn == mEnd) {

				// After a path is reported, the search keeps going and still expands the end
				// node's neighbours, so later candidates can pass through it.
				if (l.notifyPotentialPath(createAPath(ftn))==false){
					break;
				}
			}

			Collection<FloodableNode> frontierCollection = mFloodGraph
					.getNeighbors(fn);
			ArrayList<FloodableNode> frontier = new ArrayList<FloodableNode>();
			for (FloodableNode f : frontierCollection) {
				frontier.add(f);
			}
			// Neighbours are sorted so that equal-cost children enter the frontier in a fixed node
			// order.
			Collections.sort(frontier);
			for (FloodableNode f : frontier) {
				// Passes gettingStarted false for every move, unlike flood, which passes true on
				// its first pop.
				ArrayList<FloodCost> floodCosts = floodCost(a, f, false);

				for (FloodCost fc : floodCosts) {
					if (fc.cost != -1) {
						Aisle aisle = createAisle(f, fc.toIndex, fc.from);

						floodTree.add(ftn, aisle, fc.cost, fc.remainingCost);

					}
				}
			}
		}

		if (success == true) {
			return a;
		}

		return null;
	}

	/**
	 * Resets the static id counters so channel and node ids restart from zero, then builds in the
	 * order needed: triangulation, graph, spans (floodCost rejects a channel with no span), bundle
	 * and virtual-pin rules, diff-pair flags and existing wires.
	 */
	protected void buildValidChannels() {
		Channel.EdgeId = 0;
		FloodableNode.resetID();

		updateProgress(false, 0, "Building Channels");
		createChannels();
		updateProgress(false, 0, "Building Flood Graph");
		createFloodPaths();
		updateProgress(false, 0, "Analyzing Channels");
		calcCapacity();
		classifyFNs();
		createDiffPairData();
		addExistingEtch();
		channelsValid = true;
	}

	public void route(boolean useCurrentChannels, int pass) {
		route(useCurrentChannels, pass, true);
	}

	/**
	 * Routes each connection in turn against the channels left by the earlier ones; pass -1 turns
	 * on progress reporting, and addToDb false keeps wires out of the database while still
	 * blocking channels.
	 */
	public void route(boolean useCurrentChannels, int pass, boolean addToDb) {
		this.mPass = pass;

		if (useCurrentChannels == false || channelsValid == false) {
			buildValidChannels();
		}

		int total = mRouteInfo.size();
		int i = 0;
		int failures = 0;

		// i counts routed connections from 1, and debug logging is switched on only for the route
		// whose count equals this value.
		int debugIth = -1;

		for (RouteInformation ri : mRouteInfo) {

			// Connections on an unused net are marked failed and logged, but they are not counted
			// as failures.
			if (ri.getNet().isUnused() == true) {
				ri.setSucess(false);
				ALog.logWarn("Route from "
						+ ri.getFrom().toPinInstance().getName()
						+ " is on NetUnused and can not be routed.");
				continue;
			}

			if (ri.getIgnore() == true) {
				continue;
			}

			DeviceTemplate dt = ri.getNet().getDeviceTemplate();
			DevicePath dp = dt.getPathToPresentUser();
			// The diff-pair personality set here is what floodCost's partner discount compares
			// against.
			ri.setDiffPair(Net.isDiffPair(ri.getNet(), dp));

			i++;

			if (i == debugIth) {
				mDebug = true;
				OrbitIO.getApp().refreshCurrentView(true);
			} else {
				mDebug = false;
				mDebugFlood = false;
			}

			Net n = ri.getNet();
			if (mDebug) {
				ALog.logInfo(n.getName() + " " + i);
			}
			// Progress fires only when the truncated whole percent is a multiple of 5; with 200
			// routes, i = 10 and i = 11 both give 5 and report, while i = 12 gives 6 and does not.
			if (mPass == -1) {
				double percent = ((double) i) / ((double) total);
				int pInt = (int) (percent * 100); // reduce updates
				if (pInt % 5 == 0) {
					updateProgress(false, percent, n.getName());
				}
			}

			this.mCurrentRI = ri;
			ri.iTh = i;
			// This variant links start to every channel that touches the from pin, unlike
			// suggestRoutes, which links only the best-aligned one.
			addThisRouteFloodPath1();
			Aisle endAisle = flood();

			ri.setSucess(endAisle != null);
			if (ri.getSucess() == true) {
				// A found path can still fail here when it visits a node twice, and that also
				// counts as a failure.
				boolean reasonalblePath = createWires(endAisle, addToDb);
				if (reasonalblePath == false) {
					failures++;
					ri.setSucess(false);
				}
			} else {
				failures++;
			}

			// Only the escape edges go; start and end stay in the graph as isolated vertices until
			// clearRoutes.
			removeThisRouteFloodPath();

			if (i == debugIth) {
				OrbitIO.getApp().refreshCurrentView(true);
				mDebug = true;
			}
		}
		if (mPass == -1) {
			updateProgress(true, 100, "Failed to complete " + failures
					+ " of " + total);
		}
	}

	/**
	 * Turns one tree leaf into a polyline through the node points; the first path seen for the
	 * current route is also stored as its bestPath for addWireFromPotentialPath.
	 */
	protected APath createAPath(FloodTree.FloodTreeNode end) {
		ArrayList<Aisle> bestPath = new ArrayList<Aisle>();
		// The end aisle goes in twice here, since the loop below adds it again; the duplicate pass
		// then keeps only the first copy.
		bestPath.add(end.me);

		FloodTree.FloodTreeNode node = end;

		while (node != null) {
			bestPath.add(node.me);
			node = node.parent;
		}

		// remove duplicates
		for (int i = 0; i < bestPath.size() - 1; i++) {
			for (int j = i + 1; j < bestPath.size();) {
				if (bestPath.get(i).fn == bestPath.get(j).fn) {
					bestPath.remove(j);
				} else {
					j++;
				}
			}
		}

		// remove triangles
		for (int i = 1; i < bestPath.size() - 1; i++) {
			FloodableNode prev = bestPath.get(i - 1).fn;
			FloodableNode thisNode = bestPath.get(i).fn;
			FloodableNode nextNode = bestPath.get(i + 1).fn;

			if (prev.isChannel && thisNode.isChannel) {
				FloodableNode third = getThirdLeg(prev, thisNode);
				if (nextNode == third) {
					bestPath.remove(i);
					i--;
				}
			}
		}

		// remove from and to escape routes, they won't be connected.
		if (bestPath.size() > 3) {
			bestPath.remove(bestPath.size() - 2);
			bestPath.remove(1);
		}

		if (this.mCurrentRI.bestPath == null) {
			this.mCurrentRI.bestPath = bestPath;
		}

		APath p = new APath();
		// The drawn width covers clearance on both sides; width 5 with clearance 3 gives 11.
		p.setWidth(this.mCurrentRI.getClear() + this.mCurrentRI.getWidth()
				+ this.mCurrentRI.getClear());
		for (Aisle a : bestPath) {
			FloodableNode fn = a.getFloodableNode();

			p.addPoint(fn.mP);
		}
		return p;
	}

	/**
	 * Creates a pin template named "c" on the net, gets its instance on the device, then places
	 * the template at p.
	 */
	protected PinInstance makeATemplateConnector(Device d, Net n, APoint2D p) {
		PinTemplate pt = PinTemplate.create(n, "c");
		PinInstance pi = PinInstance.getPinInstance(d, pt);
		pt.setLoc(p);
		return pi;
	}

	/**
	 * Rejects a path that repeats a node, draws a wire of the route's width through every node
	 * point, and records it in each node with its neighbours so later getToIndex calls see the
	 * wire's slot and direction; the path must have at least three entries, with channel nodes in
	 * the second and second-to-last positions.
	 */
	protected boolean createAWireFromBestPath(ArrayList<Aisle> bestPath,
			boolean addToDb) {
		FloodableNode lastNode = null;
		FloodableNode nextNode = null;

		if (validatePath(bestPath) == false) {
			return false;
		}

		int i = 0;

		APath p = new APath(mCurrentRI.getWidth());
		Net n = mCurrentRI.getNet();
		Wire w = new Wire(n, mLayer, p);

		for (Aisle a : bestPath) {
			FloodableNode fn = a.getFloodableNode();
			if (this.mDebugFlood) {
				ALog.logInfo("flood path:" + fn.mId);
			}

			if (i == 0) {
				lastNode = null;
			} else {
				lastNode = bestPath.get(i - 1).getFloodableNode();
			}
			// Only the last entry has no next node.
			if (i > bestPath.size() - 2) {
				nextNode = null;
			} else {
				nextNode = bestPath.get(i + 1).getFloodableNode();
			}

			p.addPoint(fn.mP);

			fn.addWire(w, a.getIndex(), lastNode, nextNode, fn.mP);

			i++;
		}
		DeviceTemplate wireDeviceTemplate = n.getDeviceTemplate();

		// Both pin ends are stored as paths relative to the net's device template, so the wire
		// binds to the same pins from where it lives.
		HierPin hPinA = mCurrentRI.getFrom().toDevicePathPort();
		StoredPath storedPath = StoredPath.get(hPinA.getPath()
				.getRelativePathFromAnchor(wireDeviceTemplate));
		w.setPinA(storedPath, hPinA.getPinTemplate());

		HierPin hPinB = mCurrentRI.getTo().toDevicePathPort();
		storedPath = StoredPath.get(hPinB.getPath().getRelativePathFromAnchor(
				wireDeviceTemplate));
		w.setPinB(storedPath, hPinB.getPinTemplate());

		if (mDebug) {
			ALog.logInfo("Best Path");
			for (Aisle a : bestPath) {
				ALog.logInfo(a.fn.printNode());
			}
			ALog.logInfo("Best Path");
		}

		// These are the channel nodes right after the first and right before the last entry; where
		// their channel ends at the route's pins, that side is marked blocked and the wire is
		// recorded there, which getToIndex and attachedWire later use.
		FloodableNode startNode = bestPath.get(1).getFloodableNode();
		FloodableNode endNode = bestPath.get(bestPath.size() - 2).getFloodableNode();

		if (startNode.mChannel.getP1().sameOwner(mCurrentRI.getTo())) {
			startNode.mStartBlocked = true;
			startNode.startWires.add(w);
		}

		if (startNode.mChannel.getP2().sameOwner(mCurrentRI.getTo())) {
			startNode.mEndBlocked = true;
			startNode.endWires.add(w);
		}

		if (endNode.mChannel.getP1().sameOwner(mCurrentRI.getFrom())) {
			endNode.startWires.add(w);
			endNode.mStartBlocked = true;
		}

		if (endNode.mChannel.getP2().sameOwner(mCurrentRI.getFrom())) {
			endNode.endWires.add(w);
			endNode.mEndBlocked = true;

		}
		// A single channel that serves both ends becomes fully blocked, so floodCost refuses it
		// from then on.
		if (startNode==endNode){
			startNode.mBothBlocked=true;
		}
		
		mCurrentRI.setWire(w);
		mCurrentRI.calcEfficiency();
		mCurrentRI.calcLoopiness();
		// Even without the database the wire stays registered in the channel nodes above, so later
		// routes still have to go around it.
		if (addToDb) {
			mDb.add(w);
		}

		return true;
	}

	/**
	 * Copies the last flood's best path into aisles; every FloodSpace there was created by
	 * createAisle, so the cast holds.
	 */
	protected boolean createWires(Aisle endAisle, boolean addToDb) {
		ArrayList<Aisle> bestPath = new ArrayList<Aisle>();

		for (Flooder.FloodSpace fs : mFlood.getBestPath(endAisle)) {
			bestPath.add((Aisle) fs);
		}

		return createAWireFromBestPath(bestPath, addToDb);

	}

	protected void removeSameRegionVertices(ArrayList<Aisle> path) {
	}

	/**
	 * Identity check over all pairs; a path with any node twice is refused, and an empty or
	 * single-entry path passes.
	 */
	protected boolean validatePath(ArrayList<Aisle> path) {
		for (int i = 0; i < path.size(); i++) {
			Aisle aI = path.get(i);
			for (int j = i + 1; j < path.size(); j++) {
				Aisle aJ = path.get(j);
				if (aI.fn == aJ.fn) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares only first endpoints; a channel whose P1 is the other's P2 does not count.
	 */
	protected boolean isP1Common(Channel a, Channel b) {
		if (a.getP1() == b.getP1()) {
			return true;
		}
		return false;
	}

	/**
	 * Compares only second endpoints, the mirror of isP1Common.
	 */
	protected boolean isP2Common(Channel a, Channel b) {
		if (a.getP2() == b.getP2()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the endpoint shared by the two channels, trying all four pairings, or null when they
	 * share none.
	 */
	protected Topstacle anchor(FloodableNode e1, FloodableNode e2) {
		Channel c1 = e1.mChannel;
		Channel c2 = e2.mChannel;

		if (c1.getP1() == c2.getP1()) {
			return (Topstacle) c1.getP1();
		}

		if (c1.getP1() == c2.getP2()) {
			return (Topstacle) c1.getP1();
		}

		if (c1.getP2() == c2.getP1()) {
			return (Topstacle) c1.getP2();
		}

		if (c2.getP2() == c1.getP2()) {
			return (Topstacle) c2.getP2();
		}

		return null;
	}

	/**
	 * Converts a slot counted from P1 into one counted from the anchor end: with 4 wires, slot 1
	 * stays 1 when the anchor is P1 and becomes 3 when it is P2; a negative result is clamped to
	 * 0.
	 */
	protected Integer anchorsIndex(Topstacle anchor, FloodableNode from,
			Integer index) {
		Integer outIndex = 0;
		if (anchor == from.mChannel.getP1()) {
			outIndex = index;
		} else {
			outIndex = from.wireMaps.size() - index;
		}
		if (outIndex < 0) {
			return 0;
		} else {
			return outIndex;
		}
	}

	/**
	 * Gives two lines leaving the shared anchor toward each channel's far endpoint, or null when
	 * the channels are not adjacent.
	 */
	protected APair<ALine, ALine> getNormalizedChannels(FloodableNode one,
			FloodableNode two) {
		Topstacle anchor = anchor(one, two);
		if (anchor == null) {
			return null;
		}

		ALine from = new ALine(anchor.getPoint(),
				one.mChannel.getP1().equals(anchor) ? one.mChannel.getP2()
						.getPoint() : one.mChannel.getP1().getPoint());

		ALine to = new ALine(anchor.getPoint(),
				two.mChannel.getP1().equals(anchor) ? two.mChannel.getP2()
						.getPoint() : two.mChannel.getP1().getPoint());

		return new APair<ALine, ALine>(from, to);
	}

	/**
	 * For two channels meeting at an anchor, finds the channel that joins their far endpoints,
	 * which is the remaining side of their triangle, and returns its node or null.
	 */
	protected FloodableNode getThirdLeg(FloodableNode one, FloodableNode two) {
		Topstacle anchor = anchor(one, two);
		Topstacle op1;
		if (one.mChannel.getP1() == anchor) {
			op1 = (Topstacle) one.mChannel.getP2();
		} else {
			op1 = (Topstacle) one.mChannel.getP1();
		}
		Topstacle op2;
		if (two.mChannel.getP1() == anchor) {
			op2 = (Topstacle) two.mChannel.getP2();
		} else {
			op2 = (Topstacle) two.mChannel.getP1();
		}

		for (Channel c : op1.getChannelList()) {
			if ((c.getP1() == op1 && c.getP2() == op2)
					|| (c.getP2() == op1 && c.getP1() == op2)) {
				return mChannelToFloodNode.get(c);
			}
		}

		return null;
	}

	/**
	 * Wire crossing points in the node's stored order.
	 */
	protected LinkedList<APoint2D> intersectionPoints(FloodableNode fn) {
		LinkedList<APoint2D> p = new LinkedList<APoint2D>();
		for (int i = 0; i < fn.wireMaps.size(); i++) {
			p.add(fn.wireMaps.get(i).point);
		}
		return p;
	}

	/**
	 * Wires crossing the node in stored order, which runs from the P1 end.
	 */
	protected ArrayList<Wire> getWires(FloodableNode from) {
		ArrayList<Wire> wires = new ArrayList<Wire>();
		for (int i = 0; i < from.wireMaps.size(); i++) {
			wires.add(from.wireMaps.get(i).wire);
		}
		return wires;
	}

	/**
	 * Same list, but read from the anchor's end, which means reversed when the anchor is P2.
	 */
	protected ArrayList<Wire> getWires(Topstacle anchor, FloodableNode from) {
		ArrayList<Wire> wire = new ArrayList<Wire>();
		for (int i = 0; i < from.wireMaps.size(); i++) {
			wire.add(from.wireMaps.get(i).wire);
		}
		if (from.mChannel.getP1() != anchor) {
			Collections.reverse(wire);
		}

		return wire;
	}

	/**
	 * True when w ends at the anchor end of this channel: startWires holds wires ending at P1 and
	 * endWires those ending at P2; false if anchor is neither end.
	 */
	protected boolean wireAttaches(Wire w, Topstacle anchor, FloodableNode from) {
		if (from.mChannel.getP1() == anchor) {
			return from.startWires.contains(w);
		}

		if (from.mChannel.getP2() == anchor) {
			return from.endWires.contains(w);
		}

		return false;
	}

	/**
	 * True when the stored order already runs from the anchor, meaning the anchor is P1.
	 */
	protected boolean wiresInOrder(Topstacle anchor, FloodableNode from) {
		if (from.mChannel.getP1() == anchor) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when both nodes carry w and from's record of w names to as its next or previous
	 * node.
	 */
	protected boolean wireGoesFromTo(Wire w, FloodableNode from,
			FloodableNode to) {

		int fromIndex = from.getWireIndex(w);
		if (fromIndex < 0) {
			return false;
		}

		int toIndex = to.getWireIndex(w);
		if (toIndex < 0) {
			return false;
		}

		if (from.wireMaps.get(fromIndex).next == to) {
			return true;
		}
		if (from.wireMaps.get(fromIndex).prev == to) {
			return true;
		}

		return false;
	}

	protected boolean wireGoesTo(Wire w, FloodableNode to) {
		return to.hasWire(w);
	}

	/**
	 * Wire that ends at the anchor side of the channel: the first stored wire for a blocked P1 end
	 * and the last for a blocked P2 end, otherwise null; a blocked flag relies on the node having
	 * at least one wire.
	 */
	protected Wire attachedWire(FloodableNode node, Topstacle anchor) {
		if (anchor == node.mChannel.getP1()) {
			if (node.mStartBlocked) {
				return node.wireMaps.get(0).wire;
			} else {
				return null;
			}
		} else {
			if (anchor == node.mChannel.getP2()) {
				if (node.mEndBlocked) {
					return node.wireMaps.get(node.wireMaps.size() - 1).wire;
				} else {
					return null;
				}
			}
		}
		return null;
	}

	protected int mDebugCross = 0;

	/**
	 * Works out which slot the path takes in to when it holds fromIndex in from, or returns null
	 * when entering to would cross a wire already laid; floodCost turns null into a rejected move.
	 */
	protected Integer getToIndex(FloodableNode from, FloodableNode to,
			Integer fromIndex) {
		int debugCross = -1;
		mDebugCross++;
		if (mDebugCross == debugCross) {
			mDebugCross++;
			mDebugCross--;
		}

		String dbgString = "";

		if (this.mDebug) {
			dbgString = dbgString + "(" + mDebugCross + ")";
			dbgString = dbgString + from.printNode();
			dbgString = dbgString + " " + fromIndex + " ";
			dbgString = dbgString + to.printNode() + " ";

		}

		// Leaving the start node: if to's channel ends at the from pin, the path starts at slot 0
		// counted from that end; otherwise the given index carries over.
		if (from.isChannel == false) {

			if (to.mChannel.getP1().sameOwner(mCurrentRI.getFrom())) {
				return anchorsIndex((Topstacle) to.mChannel.getP1(), to, 0);
			}
			if (to.mChannel.getP2().sameOwner(mCurrentRI.getFrom())) {
				return anchorsIndex((Topstacle) to.mChannel.getP2(), to, 0);
			}
			return fromIndex;
		} else {

			// Reaching the end node from a channel that already has wires: the wires lying between
			// the path's slot and the to pin must all be on the route's net, because a foreign
			// wire there would have to be crossed to reach the pin.
			if (to.mChannel == null && from.numWires() > 0) {
				ArrayList<Wire> wires = getWires(from);
				if (from.mChannel.getP2().sameOwner(mCurrentRI.getTo())) {
					for (int i = fromIndex; i < from.numWires()
							&& i < wires.size(); i++) {
						if (wires.get(i).getNet() != mCurrentRI.getFrom()
								.getNet()) {
							return null;
						}
					}

				} else {
					for (int i = 0; i < fromIndex && i < wires.size(); i++) {
						if (wires.get(i).getNet() != mCurrentRI.getFrom()
								.getNet()) {
							return null;
						}
					}
				}
			}

			// Entering a non-channel node takes the next slot after its current loads.
			if (to.isChannel == false) {
				return to.mNumLoads;
			}

			// The third side of the triangle decides crossings: a wire that runs from from into it
			// passes between the anchor and the path.
			FloodableNode other = getThirdLeg(from, to);
			if (other == null) {
				return null;
			}

			Topstacle anchor = anchor(from, to);
			Integer fromAnchorsOrder = anchorsIndex(anchor, from, fromIndex);

			// A wire ending at the anchor that turns into the third side would wrap around the
			// anchor across the path.
			Wire w1 = attachedWire(from, anchor);
			if (w1 != null) {
				if (wireGoesFromTo(w1, from, other)) {
					dbgString = dbgString + " tr";
					if (this.mDebug)
						ALog.logInfo(dbgString);
					return null;
				}
			}

			Wire w2 = attachedWire(to, anchor);
			if (w2 != null) {
				if (wireGoesFromTo(w2, to, other)) {
					dbgString = dbgString + " tr";
					if (this.mDebug)
						ALog.logInfo(dbgString);
					return null;
				}
			}

			// A wire ending at the anchor inside to sits nearer the anchor than the path, so it
			// takes the first slot.
			int toIndex = 0;
			if (w2 != null) {
				toIndex++;
			}

			// Walks from's wires from the anchor end up to the path's own slot; any wire into the
			// third side means a crossing, and each wire into to pushes the path one slot further
			// from the anchor. With fromAnchorsOrder 2 and the first two wires both heading to to,
			// toIndex becomes 2.
			int i = 0;
			ArrayList<Wire> wiresComingFrom = getWires(anchor, from);
			for (Wire w : wiresComingFrom) {
				if (i == fromAnchorsOrder) {
					break; // not coming from us.
				}

				boolean toOther = wireGoesFromTo(w, from, other);
				if (toOther == true) {
					dbgString = dbgString + " cross";
					if (this.mDebug)
						ALog.logInfo(dbgString);
					return null; // we cross
				}
				i++;
				if (wireGoesFromTo(w, from, to)) {
					toIndex++;
				}
			}

			Integer aIndex = anchorsIndex((Topstacle) anchor, to, toIndex);

			// The wire that ends at the anchor in to must not lie at or beyond the path's slot in
			// from, or the path would cross it on the way in.
			if (w2 != null) {
				int index = 0;
				for (Wire w : wiresComingFrom) {
					if (index >= fromAnchorsOrder.intValue() && w.equals(w2)) {
						return null; // toNode has a wire behind us already
					}
					index++;
				}
			}

			// Likewise no wire at or beyond the path's slot may end at the anchor of from.
			if (w1 != null) {
				int index = 0;
				for (Wire w : wiresComingFrom) {
					if (index >= fromAnchorsOrder
							&& wireAttaches(w, anchor, from)) {
						return null; // toNode has a wire behind us too!
					}

					index++;
				}
			}

			// get another wire that's already attached to us

			if (from.mEndBlocked == true) {
				int index = 0;
				for (Wire w : getWires(from)) {
					if (index < fromIndex && wireAttaches(w,
							(Topstacle) from.mChannel.getP2(), from)) {
						return null; // toNode has a wire behind us too!
					}
					index++;
				}
			}

			// With the P1 end blocked, a wire at or above the path's slot that ends at P1 would be
			// crossed.
			if (from.mStartBlocked == true) {
				int index = 0;
				for (Wire w : getWires(from)) {
					if (index >= fromIndex
							&& wireAttaches(w,
									(Topstacle) from.mChannel.getP1(), from)) {
						return null; // toNode has a wire behind us too!
					}
					index++;
				}
			}

			if (mDebugFlood) {
				ALog.logInfo(from.mId + "(" + fromIndex + ") -> " + to.mId
						+ "(" + aIndex + ")");
			}
			return aIndex;
		}
	}

	/**
	 * True when some wire already in the channel has the same diff-pair personality object as this
	 * route; a route with no personality never matches.
	 */
	protected boolean myPartnerInChannel(FloodableNode f, RouteInformation me) {
		Personality p = me.getDiffPair();
		if (p == null) {
			return false;
		}

		ArrayList<Wire> wires = f.getWires();
		for (Wire w : wires) {
			DeviceTemplate dt = w.getNet().getDeviceTemplate();
			DevicePath dp = dt.getPathToPresentUser();
			Personality thisWireDiffPair = Net.isDiffPair(w.getNet(), dp);
			if (thisWireDiffPair == p) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prices a move from an aisle into a neighbour, returning one entry with cost -1 when a
	 * blocking rule, capacity, bundle or virtual-pin rule, or a crossing forbids it; moves into or
	 * out of start and end nodes cost 0.
	 */
	protected ArrayList<FloodCost> floodCost(Aisle fromA, FloodableNode to,
			boolean gettingStarted) {
		FloodableNode from = fromA.fn;
		int fromIndex = fromA.index;

		FloodCost fc = new FloodCost();
		fc.from = fromA.p;
		ArrayList<FloodCost> floodCosts = new ArrayList<FloodCost>();

		if (to.mBothBlocked) {
			fc.cost = -1;
			floodCosts.add(fc);
			return floodCosts;
		}

		if (to.mHardWireBetween) {
			fc.cost = -1;
			floodCosts.add(fc);
			return floodCosts;
		}
		if (to.mId == 8969) {

		}
		if (to.isChannel && to.span == null) {
			fc.cost = -1;
			floodCosts.add(fc);
			return floodCosts;
		}

		if (to.isChannel && to.routeable == false) {
			fc.cost = -1;
			floodCosts.add(fc);
			return floodCosts;
		}

		if (this.mAllowBackDoor == false) {
			if (to.isChannel) {
				if (((Topstacle) to.mChannel.getP1()).net == null
						|| ((Topstacle) to.mChannel.getP2()).net == null) {
					fc.cost = -1;
					floodCosts.add(fc);
					return floodCosts;
				}
			}

			if (from.isChannel) {
				if (((Topstacle) from.mChannel.getP1()).net == null
						|| ((Topstacle) from.mChannel.getP2()).net == null) {
					fc.cost = -1;
					floodCosts.add(fc);
					return floodCosts;
				}
			}

		}

		double proposedPercentFull = 0.0;

		// gettingStarted is true only for the first popped aisle in flood, and it changes the
		// second argument of deriveLoad.
		if (to.span != null) {
			long load = 0;

			if (gettingStarted) {
				load = to.deriveLoad(this.mCurrentRI, 0);
			} else {
				load = to.deriveLoad(this.mCurrentRI, 1);
			}

			long capacity = to.getCapacity();

			if (load > capacity + CHANNEL_ROUNDING) {
				fc.cost = -1;
				floodCosts.add(fc);
				return floodCosts;
			}
		}

		double diffPairPenaltyFactor = 1.0;

		// Crossing a channel whose two ends form a matched pair on another net triples the
		// estimate; a channel already carrying this route's partner sets it to 0 instead, and that
		// check runs second, so it wins.
		if (to.endsAreMatchedPairs) {
			if (this.mCurrentRI.getNet() != ((Topstacle) to.mChannel.getP2()).net) {
				diffPairPenaltyFactor = 3.0;
			}
		}

		if (myPartnerInChannel(to, this.mCurrentRI)) {
			diffPairPenaltyFactor = 0.0;
		}

		// Slot ordering runs only after the cheaper rejection tests pass.
		Integer toOrder = getToIndex(from, to, fromIndex);

		if (toOrder == null) {
			fc.cost = -1;
			floodCosts.add(fc);
			return floodCosts;
		}

		fc.toIndex = toOrder;

		long thisDist = 0;

		if (from.isChannel == false) {
			fc.cost = 0;
			floodCosts.add(fc);
			return floodCosts;
		}

		if (to.isChannel == false) {
			fc.cost = 0;
			floodCosts.add(fc);
			return floodCosts;
		}

		// Cost is the Manhattan distance from the entry point to the channel's best crossing
		// point, and the estimate is the Manhattan distance from there to the end; entry (0,0),
		// crossing (30,40) and end (100,40) give cost 70 and estimate 70, or 210 with the pair
		// penalty.
		ALine thisLine = null;
		ALine optimumPath = new ALine(fromA.p, mEnd.mP);
		APoint2D closestPt = to.optimumPoint(optimumPath, this.mCurrentRI);
		thisLine = new ALine(fromA.p, closestPt);
		thisDist = Math.abs(thisLine.manhattanLength());
		ALine remainingLine = new ALine(closestPt, mEnd.mP);
		long remainingLength = Math.abs(remainingLine.manhattanLength());
		remainingLength = (long) (remainingLength * diffPairPenaltyFactor);
		fc.remainingCost = remainingLength;
		if (this.mDebugFlood && this.overlay != null) {
			this.overlay.addFloodLine(thisLine, thisDist);
		}

		fc.cost = thisDist;
		// The crossing point becomes the next aisle's entry point, so distances chain from
		// crossing to crossing.
		fc.from = closestPt;
		floodCosts.add(fc);
		return floodCosts;
	}

	/**
	 * Best-first search over aisles using Flooder; it stops when the end node is popped and
	 * returns that aisle, whose predecessor chain is the route, or null when the frontier empties.
	 */
	protected Aisle flood() {
		if (this.mDebugFlood && this.overlay != null) {
			this.overlay.resetAs();
		}

		mFlood = new Flooder();

		Aisle a = null;
		Aisle start = createAisle(mStart, 0, mStart.mP);

		mFlood.add(null, start, 0, 0);

		boolean success = false;
		int ply = 0;

		while (success == false) {
			a = (Aisle) mFlood.pop();
			if (a == null) {
				break;
			}
			// ply counts pops, so ply == 1 is the start aisle and marks the moves leaving it as
			// getting started.
			ply++;

			if (this.mDebugFlood) {
				Aisle pa = (Aisle) a.prevNode;
				String list = "";
				while (pa != null) {
					list += pa.fn.mId;
					pa = (Aisle) pa.prevNode;
					if (pa != null) {
						list += ", ";
					}
				}
				ALog.logInfo("pop [" + a.fn.mId + "] @ " + a.cost + " from "
						+ list);
				if (a.fn.mId != 1072) {

				} else {
					if (a.fn.mId == 1071) {
						if (mDebug == true) {
						}
					}
				}
			}

			FloodableNode fn = a.getFloodableNode();
			if (fn == mEnd) {
				success = true;
				break;
			}

			Collection<FloodableNode> frontierCollection = mFloodGraph
					.getNeighbors(fn);
			ArrayList<FloodableNode> frontier = new ArrayList<FloodableNode>();
			for (FloodableNode f : frontierCollection) {
				frontier.add(f);
			}
			// Sorting makes equal-cost pushes enter in a fixed node order.
			Collections.sort(frontier);

			for (FloodableNode f : frontier) {
				ArrayList<FloodCost> floodCosts = floodCost(a, f, ply == 1);

				for (FloodCost fc : floodCosts) {

					if (fc.cost != -1) {
						Aisle aisle = createAisle(f, fc.toIndex, fc.from);
						if (this.mDebug == true && f.mId==1071){
							
						}
						
						// add returns the accumulated cost, or null, which the debug output below
						// checks for.
						Double toHereCost = mFlood.add(a, aisle, fc.cost,
								fc.remainingCost);
						if (toHereCost != null && this.mDebugFlood
								&& this.overlay != null) {
							ALog.logInfo("push [" + f.mId + "] @ "
									+ fc.cost + " Total " + toHereCost);
							this.overlay.add(aisle, fc.cost + toHereCost);
						}
					}
				}
			}
		}

		if (success == true) {
			return a;
		}

		return null;
	}

	/**
	 * Rebuilds the triangulation from scratch: boundary points first, then each obstacle, and
	 * every resulting channel is registered with both endpoints so createRadialChannels can find
	 * the channels around a point.
	 */
	protected void createChannels() {
		Collections.sort(mObstacles);
		mChannels.clear();

		createBoundaryObstacles();

		for (Topstacle dp : mObstacles) {
			APoint2D p = dp.getPoint();
			mChannels.addVertex(p, dp);
		}
		mChannels.triangulate();

		for (Channel c : mChannels.getEdges()) {
			Topstacle p1 = (Topstacle) c.getP1();
			p1.addChannel(c);
			Topstacle p2 = (Topstacle) c.getP2();
			p2.addChannel(c);
		}
	}

	/**
	 * Computes each channel's span, which floodCost needs for its capacity test and which
	 * IntersectionSorter relies on.
	 */
	protected void calcCapacity() {
		for (FloodableNode fn : mFloodableNodes) {
			if (fn.isChannel) {
				fn.updateSpan();
			}
		}
	}

	protected void createNonFloodableChannelsForBundles() {
		for (FloodableNode fn : mFloodableNodes) {
			if (fn.isChannel) {

			}
		}
	}

	/**
	 * Caches Net.isDiffPair per topmost net; a null answer is cached as well, since the check uses
	 * containsKey, so each topmost net is evaluated once.
	 */
	protected Personality diffPairHelper(Net net, DevicePath path,
			HashMap<Net, Personality> topnet2diff) {
		Net topnet = NetMap.getTopmostNet(net, path);
		Personality diffpair = null;

		if (topnet2diff.containsKey(topnet) == false) {
			diffpair = Net.isDiffPair(net, path);
			topnet2diff.put(topnet, diffpair);
		} else {
			diffpair = topnet2diff.get(topnet);
		}
		return diffpair;
	}

	/**
	 * Flags a channel when both endpoint pins resolve to the same diff-pair personality; channels
	 * with a missing net or port are skipped and keep their previous flag.
	 */
	protected void createDiffPairData() {
		HashMap<Net, Personality> topnet2diff = new HashMap<Net, Personality>();

		for (FloodableNode fn : mFloodableNodes) {
			if (fn.isChannel == false) {
				continue;
			}

			if (((Topstacle) fn.mChannel.getP1()).net == null
					|| ((Topstacle) fn.mChannel.getP2()).net == null) {
				continue;
			}
			HierPin hp1 = ((Topstacle) fn.mChannel.getP1()).toDevicePathPort();
			HierPin hp2 = ((Topstacle) fn.mChannel.getP2()).toDevicePathPort();
			if (hp1 == null || hp2 == null) {
				continue;
			}

			Personality p1 = diffPairHelper(((PinInstance) hp1.second).getNet(), hp1
					.getPath(), topnet2diff);
			Personality p2 = diffPairHelper(((PinInstance) hp2.second).getNet(), hp2
					.getPath(), topnet2diff);

			if (p1 != null && p2 != null && p1 == p2) {
				fn.endsAreMatchedPairs = true;
			} else {
				fn.endsAreMatchedPairs = false;
			}
		}
	}

	/**
	 * Flags channels whose two endpoint pins are already joined by a wire on this layer, and
	 * floodCost refuses those.
	 */
	protected void addExistingEtch() {
		for (FloodableNode fn : mFloodableNodes) {
			if (fn.isChannel == false) {
				continue;
			}
			if (fn.mId == 38) {

			}

			HierPin hp1 = ((Topstacle) fn.mChannel.getP1()).toDevicePathPort();
			HierPin hp2 = ((Topstacle) fn.mChannel.getP2()).toDevicePathPort();

			if (hp1 != null && hp2 != null) {
				Wire w = Wire.connectsGeom(hp1, hp2, mLayer);
				if (w != null) {
					fn.mHardWireBetween = true;
				}
			}
		}
	}

	/**
	 * Removes every listed ESCAPE edge from the graph; vertices are left in place.
	 */
	protected void removeThisRouteFloodPath() {
		for (FloodGraphEdge e : mThisRouteFloodPaths) {
			mFloodGraph.removeEdge(e);
		}
	}

	/**
	 * Joins the bestPath stored for each route, each reversed, in list order, then retargets the
	 * current route from the first route's start to the last route's end and adds one wire; every
	 * entry needs a stored bestPath and the list must not be empty.
	 */
	public void addWireFromPotentialPath(LinkedList<RouteInformation> ris) {
		ArrayList<Aisle> completeBestPath = new ArrayList<Aisle>();
		for (RouteInformation ri : ris) {
			ArrayList<Aisle> list=new ArrayList<Aisle>(ri.bestPath);
			Collections.reverse(list);
			completeBestPath.addAll(list);
		}
		
	
		this.mCurrentRI.setFrom(ris.get(0).getFrom());
		this.mCurrentRI.setTo(ris.getLast().getTo());
		
		createAWireFromBestPath(completeBestPath, true);
	}

	/**
	 * Finds the channel whose midpoint equals p exactly and returns a new tack Topstacle mapped to
	 * its node, or null when no midpoint matches; the flood graph must already exist.
	 */
	public Topstacle addTackPoint(APoint2D p) {
		for (Channel channel : mChannels.getEdges()) {
			FloodableNode fnTack = mChannelToFloodNode.get(channel);
			if (fnTack.mP.equals(p) == true) {
				Topstacle tackTopstacle = new Topstacle(p, null, null);
				tackToFn.put(tackTopstacle, fnTack);
				return tackTopstacle;
			}
		}
		return null;
	}

	public void removeTackPoint(Topstacle t) {
		tackToFn.remove(t);
	}

	/**
	 * Adds start and end nodes for the current route and connects start to the one from-side
	 * channel whose midpoint direction is closest to the start-to-end direction; a via at the to
	 * end gets an edge from every adjacent channel, and any other to pin gets the closest match in
	 * the reverse direction.
	 */
	protected void addThisRouteFloodPath() {
		mStart = new FloodableNode(null, mCurrentRI.getFrom().getPoint());
		mFloodableNodes.add(mStart);
		mStart.special = mCurrentRI.getFrom();

		mEnd = new FloodableNode(null, mCurrentRI.getTo().getPoint());
		mFloodableNodes.add(mEnd);
		mEnd.special = mCurrentRI.getTo();

		mFloodGraph.addVertex(mStart);
		mFloodGraph.addVertex(mEnd);

		ALine conV = new ALine(mStart.mP, mEnd.mP);
		double angle = conV.getAngle();
		conV = new ALine(mEnd.mP, mStart.mP);
		double rAngle = conV.getAngle();

		Channel bestFromChannel = null;
		Double bestFromAngle = null;

		Channel bestToChannel = null;
		Double bestToAngle = null;

		// pick the exit channels whose direction best matches the connection
		for (Channel channel : mChannels.getEdges()) {
			if (((Topstacle) channel.getP1()).sameOwner(mCurrentRI.getFrom())
					|| ((Topstacle) channel.getP2()).sameOwner(mCurrentRI
							.getFrom())) {
				ALine thisExitV = new ALine(mStart.mP, mChannelToFloodNode
						.get(channel).mP);

				double thisAngle = thisExitV.getAngle();

				double diff = Math.abs(thisAngle - angle);
				// Angle gaps wrap around, so 350 against 10 gives min(340, 20) = 20.
				diff = Math.min(diff, 360 - diff);

				if (bestFromAngle == null || diff < bestFromAngle) {
					bestFromAngle = diff;
					bestFromChannel = channel;
				}

			}
			if (((Topstacle) channel.getP1()).sameOwner(mCurrentRI.getTo())
					|| ((Topstacle) channel.getP2()).sameOwner(mCurrentRI
							.getTo())) {
				// Only pins owned by a HierPin get to-side edges; without one the end node stays
				// unreachable.
				if (mCurrentRI.getTo().getOwner() instanceof HierPin) {
					HierPin hp = (HierPin) mCurrentRI.getTo().getOwner();
					// a via can be entered from every adjacent channel
					if (hp.getPinTemplate().getType().equals(PinTemplate.Type.VIA)) {
						FloodGraphEdge e = new FloodGraphEdge(FloodGraphEdge.Type.ESCAPE);
						mFloodGraph.addEdge(e, mEnd, mChannelToFloodNode
								.get(channel));
						mThisRouteFloodPaths.add(e);
						continue;
					}

					ALine thisExitV = new ALine(mEnd.mP, mChannelToFloodNode.get(
							channel).mP);
					double thisAngle = thisExitV.getAngle();
					double diff = Math.abs(thisAngle - rAngle);
					diff = Math.min(diff, 360 - diff);
					if (bestToChannel == null || diff < bestToAngle) {
						bestToAngle = diff;
						bestToChannel = channel;
					}
				}
			}
		}

		if (bestFromChannel != null) {
			FloodGraphEdge e = new FloodGraphEdge(FloodGraphEdge.Type.ESCAPE);
			mFloodGraph.addEdge(e, mStart, mChannelToFloodNode
					.get(bestFromChannel));
			mThisRouteFloodPaths.add(e);
		}

		if (bestToChannel != null) {
			FloodGraphEdge e = new FloodGraphEdge(FloodGraphEdge.Type.ESCAPE);
			mFloodGraph.addEdge(e, mEnd, mChannelToFloodNode.get(bestToChannel));
			mThisRouteFloodPaths.add(e);
		}
	}

	/**
	 * Same as addThisRouteFloodPath except that start is connected to every channel touching the
	 * from pin, leaving the choice of exit to the flood.
	 */
	protected void addThisRouteFloodPath1() {
		mStart = new FloodableNode(null, mCurrentRI.getFrom().getPoint());
		mFloodableNodes.add(mStart);
		mStart.special = mCurrentRI.getFrom();

		mEnd = new FloodableNode(null, mCurrentRI.getTo().getPoint());
		mFloodableNodes.add(mEnd);
		mEnd.special = mCurrentRI.getTo();

		mFloodGraph.addVertex(mStart);
		mFloodGraph.addVertex(mEnd);

		ALine conV = new ALine(mEnd.mP,mStart.mP);
		double rAngle = conV.getAngle();

		Channel bestToChannel = null;
		Double bestToAngle = null;

		for (Channel channel : mChannels.getEdges()) {
			if (((Topstacle) channel.getP1()).sameOwner(mCurrentRI.getFrom())
					|| ((Topstacle) channel.getP2()).sameOwner(mCurrentRI
							.getFrom())) {
				FloodGraphEdge e = new FloodGraphEdge(FloodGraphEdge.Type.ESCAPE);
				mFloodGraph.addEdge(e, mStart, mChannelToFloodNode
						.get(channel));
				mThisRouteFloodPaths.add(e);

			}
			if (((Topstacle) channel.getP1()).sameOwner(mCurrentRI.getTo())
					|| ((Topstacle) channel.getP2()).sameOwner(mCurrentRI
							.getTo())) {
				if (mCurrentRI.getTo().getOwner() instanceof HierPin) {
					HierPin hp = (HierPin) mCurrentRI.getTo().getOwner();
					// a via can be entered from every adjacent channel
					if (hp.getPinTemplate().getType().equals(PinTemplate.Type.VIA)) {
						FloodGraphEdge e = new FloodGraphEdge(FloodGraphEdge.Type.ESCAPE);
						mFloodGraph.addEdge(e, mEnd, mChannelToFloodNode
								.get(channel));
						mThisRouteFloodPaths.add(e);
						continue;
					}

					ALine thisExitV = new ALine(mEnd.mP, mChannelToFloodNode.get(
							channel).mP);
					double thisAngle = thisExitV.getAngle();
					double diff = Math.abs(thisAngle - rAngle);
					diff = Math.min(diff, 360 - diff);
					if (bestToChannel == null || diff < bestToAngle) {
						bestToAngle = diff;
						bestToChannel = channel;
					}
				}
			}
		}

		if (bestToChannel != null) {
			FloodGraphEdge e = new FloodGraphEdge(FloodGraphEdge.Type.ESCAPE);
			mFloodGraph.addEdge(e, mEnd, mChannelToFloodNode.get(bestToChannel));
			mThisRouteFloodPaths.add(e);
		}
	}

	/**
	 * Tags each bundle's pin templates with the bundle name, then marks a channel unroutable when
	 * both ends lie in the same bundle, or when one end is a virtual pin and the other end has no
	 * net; each endpoint owner must be a HierPin or null.
	 */
	protected void classifyFNs() {

		for (Bundle b : mDb.getObjects(Bundle.class)) {
			for (PinTemplate pt : b.getFixedContacts()) {
				pt.setValue("bundleName", b.getName());
			}
			for (PinTemplate pt : b.getFreeContacts()) {
				pt.setValue("bundleName", b.getName());
			}
		}

		for (FloodableNode fn : mFloodableNodes) {
			if (fn.isChannel == false) {
				continue;
			}

			HierPin p1 = (HierPin) ((Topstacle) fn.mChannel.getP1()).owner;
			HierPin p2 = (HierPin) ((Topstacle) fn.mChannel.getP2()).owner;

			if (p1 != null && p2 != null) {
				if (p1.second != null && p2.second != null) {
					String b1 = (String) ((PinInstance) p1.second).getPinTemplate().getValue(
							"bundleName");
					String b2 = (String) ((PinInstance) p2.second).getPinTemplate().getValue(
							"bundleName");
					if (b1 != null && b2 != null) {
						if (b1.equals(b2)) {
							fn.routeable = false; // don't route bundle through
													// itself
						}
					}
				}
			}

			// Unlike the block above, this dereferences p1.second without a null check, so an
			// owner here must carry a pin instance.
			if (p1 != null && ((PinInstance) p1.second).getPinTemplate().getIsVirtual()) {
				if (((Topstacle) fn.mChannel.getP2()).net == null) {
					fn.routeable = false; // if its a virtual pin, don't route a
											// wire right there
				}
			}

			if (p2 != null && ((PinInstance) p2.second).getPinTemplate().getIsVirtual()) {
				if (((Topstacle) fn.mChannel.getP1()).net == null) {
					fn.routeable = false; // if its a virtual pin, don't route a
											// wire right there
				}
			}
		}
	}

	/**
	 * Creates one node at each channel's midpoint, then links it to the channels next to it in
	 * angle around each endpoint; those are the other sides of the two triangles sharing the
	 * channel, and findEdge keeps each undirected pair from being added twice.
	 */
	protected void createFloodPaths() {
		ArrayList<Channel> channels = getSortedChannels();

		for (Channel channel : channels) {
			if (channel.getP1() == null || channel.getP2() == null) {
				continue;
			}
			ALine l = new ALine(channel.getV1(), channel.getV2());
			APoint2D center = l.center();

			FloodableNode fn = new FloodableNode(channel, center);
			mFloodableNodes.add(fn);
			mChannelToFloodNode.put(channel, fn);
			mFloodGraph.addVertex(fn);
		}

		int size = channels.size();
		int i = 0;
		for (Channel channel : channels) {
			i++;
			if ((i % 100) == 0) {
				updateProgress(false, 0, "Building Flood Graph (" + i + " of "
						+ size + ")");
			}
			FloodableNode from = mChannelToFloodNode.get(channel);

			Topstacle p1 = (Topstacle) channel.getP1();
			ArrayList<Channel> channelList = createRadialChannels(p1);
			Channel cCW = getNeighborChannel(channelList, channel, p1, 1);
			Channel cCCW = getNeighborChannel(channelList, channel, p1, -1);

			if (cCW != null && cCCW != null) {
				FloodableNode fn = mChannelToFloodNode.get(cCW);
				FloodableNode fn2 = mChannelToFloodNode.get(cCCW);
				if (mFloodGraph.findEdge(from, fn) == null) {
					mFloodGraph.addEdge(new FloodGraphEdge(), from, fn);
				}
				if (mFloodGraph.findEdge(from, fn2) == null) {
					mFloodGraph.addEdge(new FloodGraphEdge(), from, fn2);
				}
			}

			Topstacle p2 = (Topstacle) channel.getP2();
			channelList = createRadialChannels(p2);
			cCW = getNeighborChannel(channelList, channel, p2, 1);
			cCCW = getNeighborChannel(channelList, channel, p2, -1);

			if (cCW != null && cCCW != null) {
				FloodableNode fn = mChannelToFloodNode.get(cCW);
				FloodableNode fn2 = mChannelToFloodNode.get(cCCW);
				if (mFloodGraph.findEdge(from, fn) == null) {
					mFloodGraph.addEdge(new FloodGraphEdge(), from, fn);
				}
				if (mFloodGraph.findEdge(from, fn2) == null) {
					mFloodGraph.addEdge(new FloodGraphEdge(), from, fn2);
				}
			}
		}
	}

	/**
	 * Returns the next or previous channel in the angular list, wrapping around: in a list of 5,
	 * index 4 with dir +1 gives index 0; null when there are fewer than two channels or c is
	 * absent.
	 */
	protected Channel getNeighborChannel(ArrayList<Channel> l, Channel c,
			Topstacle p, int dir) {
		int size = l.size();
		if (size <= 1) {
			return null;
		}
		int index = l.indexOf(c);
		if (index == -1) {
			return null;
		}
		index += dir;
		if (index >= size) {
			index = 0;
		}
		if (index < 0) {
			index = size - 1;
		}

		return l.get(index);
	}

	/**
	 * Nodes for every channel meeting at p, in the topstacle's own channel order.
	 */
	public ArrayList<FloodableNode> topstacleToFloodableNodes(Topstacle p) {
		ArrayList<FloodableNode> ret = new ArrayList<FloodableNode>();

		ArrayList<Channel> list = new ArrayList<Channel>(p.getChannelList());

		for (Channel c : list) {
			FloodableNode fn = mChannelToFloodNode.get(c);
			ret.add(fn);
		}
		return ret;
	}

	/**
	 * Copy of p's channels sorted by ascending angle as seen from p, using a pairwise exchange
	 * sort.
	 */
	protected ArrayList<Channel> createRadialChannels(Topstacle p) {
		ArrayList<Channel> list = new ArrayList<Channel>(p.getChannelList());
		int size = list.size();

		for (int i = 0; i < size - 1; i++) {
			for (int j = i + 1; j < size; j++) {
				double aI = getAngle(list.get(i), p);
				double aJ = getAngle(list.get(j), p);

				if (aJ < aI) {
					Channel temp = list.get(i);
					list.set(i, list.get(j));
					list.set(j, temp);
				}
			}
		}

		return list;
	}

	/**
	 * Orients the channel line to start at from before taking its angle, so the same channel gives
	 * opposite angles from its two ends.
	 */
	protected double getAngle(Channel e, Topstacle from) {
		ALine l = new ALine(e.getV1(), e.getV2());
		if (e.getP1() != from) {
			l.swap();
		}

		return l.getAngle();
	}

	/**
	 * For each distinct obstacle x, adds zero-radius boundary points 10 in from the bottom and top
	 * of the device template's bounding box, and for each distinct y, 10 in from the left and
	 * right, so the triangulation reaches the board edge; obstacles at x 100 and 200 yield four
	 * such points.
	 */
	protected void createBoundaryObstacles() {
		ArrayList<Long> xList = new ArrayList<Long>();
		ArrayList<Long> yList = new ArrayList<Long>();

		for (Topstacle dp : mObstacles) {

			if (dp.net.getName().contains("CPU_RX_A_1N")) {
				ALog.logInfo("");
			}
			APoint2D p = dp.getPoint();
			if (xList.contains(p.getX()) == false) {
				xList.add(p.getX());
			}
			if (yList.contains(p.getY()) == false) {
				yList.add(p.getY());
			}
		}

		ARect r = mParent.getDeviceTemplate().getBB();

		for (Long x : xList) {
			APoint2D p1 = new APoint2D(x, r.bottom() + 10);
			Topstacle t1 = new Topstacle(p1, null, null, "boundary");
			t1.setShape(new ACircle(p1, 0));
			mChannels.addVertex(p1, t1);

			APoint2D p2 = new APoint2D(x, r.top() - 10);
			Topstacle t2 = new Topstacle(p2, null, null, "boundary");
			t2.setShape(new ACircle(p2, 0));
			mChannels.addVertex(p2, t2);
		}

		for (Long y : yList) {
			APoint2D p3 = new APoint2D(r.left() + 10, y);
			Topstacle t3 = new Topstacle(p3, null, null, "boundary");
			t3.setShape(new ACircle(p3, 0));
			mChannels.addVertex(p3, t3);

			APoint2D p4 = new APoint2D(r.right() - 10, y);
			Topstacle t4 = new Topstacle(p4, null, null, "boundary");
			t4.setShape(new ACircle(p4, 0));
			mChannels.addVertex(p4, t4);
		}

	}

	/**
	 * Per-connection input and result: endpoints, net, width and clearance, the chosen wire and
	 * its quality figures.
	 */
	public static class RouteInformation {
		private Net net = null;
		private DbObject mConn = null;
		private Topstacle mFrom = null;
		private Topstacle mTo = null;
		private long mWidth = -1;
		private long mClear = -1;
		private long mMaxWidth = -1;
		private long mTraceToPad = -1;
		private boolean mSucess = false;
		protected int iTh = -1;

		private Wire wire = null;

		protected double efficiency = 0;
		protected double loopiness = 0;
		protected ArrayList<Aisle> bestPath = null;
		private boolean ignore = false;
		protected boolean drcOk = false;
		private Personality diffPair = null;
		private long mPinExitLength = -1;
		private long numConnectionsICross = 0;
		protected long inVirtualCount = 0;

		public RuleSet getRuleSet() {
			return ruleSet;
		}

		public void setRuleSet(RuleSet ruleSet) {
			this.ruleSet = ruleSet;
		}

		protected RuleSet ruleSet;

		public RouteInformation() {

		}

		/**
		 * Copies endpoints, sizes, results and flags; net, rule set, stored bestPath, max width
		 * and trace-to-pad keep their defaults, and setConn throws unless the source has a
		 * SchedConn or Connection.
		 */
		public RouteInformation(RouteInformation from) {
			setFrom(from.getFrom());
			setTo(from.getTo());
			setWidth(from.getWidth());
			setClear(from.getClear());
			setSucess(from.getSucess());
			this.iTh = from.iTh;
			this.wire = from.wire;
			this.efficiency = from.efficiency;
			this.loopiness = from.loopiness;
			setDiffPair(from.getDiffPair());
			setPinExitLength(from.getPinExitLength());
			setNumConnectionsICross(from.getNumConnectionsICross());
			setIgnore(from.getIgnore());
			setConn(from.getConn());
		}

		public Wire getWire() {
			return this.wire;
		}

		public void setWire(Wire w) {
			this.wire = w;
		}

		public long length() {
			return Math.abs(getFrom().getPoint().distance(getTo().getPoint()));
		}

		public ALine line() {
			return new ALine(getFrom().getPoint(), getTo().getPoint());
		}

		/**
		 * Straight distance between the ends divided by the wire's path length, so 80 over 100
		 * gives 0.8; with no wire it is 1.0.
		 */
		public void calcEfficiency() {
			if (wire == null) {
				this.efficiency = 1.0;
				return;
			}
			APath path = wire.getPath();
			long length = getTo().getPoint().distance(getFrom().getPoint());

			efficiency = (double) length / path.getLength();
		}

		public void calcLoopiness() {
		}

		public double getEfficiency() {
			return efficiency;
		}

		public double getLoopiness() {
			return loopiness;
		}

		/**
		 * Deletes the wire from the database and forgets it.
		 */
		public void removeWireFromDb() {
			if (wire != null) {
				wire.deleteFromDb();
			}
			wire = null;
		}

		/**
		 * Forgets the wire without touching the database.
		 */
		public void removeWire() {
			wire = null;
		}

		public Topstacle getFrom() {
			return mFrom;
		}

		public void setFrom(Topstacle from) {
			mFrom = from;
		}

		public Topstacle getTo() {
			return mTo;
		}

		public void setTo(Topstacle to) {
			mTo = to;
		}

		public long getWidth() {
			return mWidth;
		}

		public void setWidth(long width) {
			mWidth = width;
		}

		public long getClear() {
			return mClear;
		}

		public void setClear(long clear) {
			mClear = clear;
		}

		public long getPinExitLength() {
			return mPinExitLength;
		}

		public void setPinExitLength(long pinExitLength) {
			mPinExitLength = pinExitLength;
		}

		public long getTraceToPad() {
			return mTraceToPad;
		}

		public void setTraceToPad(long traceToPad) {
			mTraceToPad = traceToPad;
		}

		public long getMaxWidth() {
			return mMaxWidth;
		}

		public void setMaxWidth(long maxWidth) {
			mMaxWidth = maxWidth;
		}

		public DbObject getConn() {
			return mConn;
		}

		/**
		 * Only SchedConn or Connection objects are accepted, and null is rejected too.
		 */
		public void setConn(DbObject conn) {
			if (!(conn instanceof SchedConn) && !(conn instanceof Connection))
				throw new IllegalArgumentException(
						"Must be SchedConn or Connection");
			mConn = conn;
		}

		public boolean getIgnore() {
			return ignore;
		}

		public void setIgnore(boolean ignore) {
			this.ignore = ignore;
		}

		public Net getNet() {
			return net;
		}

		public void setNet(Net net) {
			this.net = net;
		}

		public boolean getSucess() {
			return mSucess;
		}

		public void setSucess(boolean sucess) {
			mSucess = sucess;
		}

		public Personality getDiffPair() {
			return diffPair;
		}

		public void setDiffPair(Personality diffPair) {
			this.diffPair = diffPair;
		}

		public long getNumConnectionsICross() {
			return this.numConnectionsICross;
		}

		public void setNumConnectionsICross(long numConnectionsICross) {
			this.numConnectionsICross = numConnectionsICross;
		}

	}

	/**
	 * Each channel takes the next value of the static counter as its id, in creation order;
	 * buildValidChannels resets the counter.
	 */
	public static class Channel extends ADelauneyEdge<Topstacle> {
		static int EdgeId = 0;
		int mId = EdgeId++;

		public Channel(Topstacle pa, Topstacle pb, APoint2D va, APoint2D vb) {
			super(pa, pb, va, vb);
		}

	}

	/**
	 * Natural node order, with a null argument sorting first.
	 */
	public static class FNSort implements Comparator<FloodableNode> {

		@Override
		public int compare(FloodableNode o1, FloodableNode o2) {
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}

			return (o1.compareTo(o2));

		}

	}

	public UndirectedSparseGraph<FloodableNode, FloodGraphEdge> getFloodGraph() {
		return mFloodGraph;
	}

	/**
	 * Registers itself as the router that getSingleLayerRouter returns.
	 */
	public SingleLayerRouter() {
		mCurrentSingleLayerRouter = this;
	}

	public void setParent(DevicePath parent) {
		mParent = parent;
	}

	public DevicePath getParent() {
		return mParent;
	}

	public void setLayer(Layer l) {
		mLayer = l;
	}

	public Layer getLayer() {
		return mLayer;
	}

	public void setObstacles(ArrayList<Topstacle> obstacles) {
		mObstacles = obstacles;
	}

	public void setToBeRouted(ArrayList<RouteInformation> routeInformation) {
		mRouteInfo = routeInformation;
	}

	public ArrayList<RouteInformation> getRouteInformation() {
		return mRouteInfo;
	}

	public void setDB(Db db) {
		mDb = db;
	}

	/**
	 * Orders nodes by distance from the line's start to where the line meets each node's span;
	 * both spans must be set and must meet the line.
	 */
	public static class IntersectionSorter implements Comparator<FloodableNode> {
		ALine l;

		public IntersectionSorter(ALine l) {
			this.l = l;
		}

		public int compare(FloodableNode fn0, FloodableNode fn1) {
			APoint2D int0 = l.getIntersectLines(fn0.span);
			APoint2D int1 = l.getIntersectLines(fn1.span);
			long d0 = l.getP0().distance(int0);
			long d1 = l.getP0().distance(int1);
			if (d0 < d1) {
				return -1;
			}
			if (d0 > d1) {
				return 1;
			}
			return 0;
		}

	}

	/**
	 * Graph edge tagged STANDARD between channels or ESCAPE to a route's start or end.
	 */
	public static class FloodGraphEdge {
		public static enum Type {
			ESCAPE, STANDARD
		};

		protected Type type = Type.STANDARD;

		public FloodGraphEdge() {
			type = Type.STANDARD;
		}

		public FloodGraphEdge(Type t) {
			type = t;
		}
	}

	public interface LoadListener {
		public void stats(int percent, boolean done, String data);
	}

	/**
	 * Returning false stops floodAllPotentialPaths.
	 */
	public static interface PotentialPathListener {
		public boolean notifyPotentialPath(APath path);
	}

	public static SingleLayerRouter getSingleLayerRouter() {
		return mCurrentSingleLayerRouter;
	}

	/**
	 * Static, so listeners receive progress from every router instance.
	 */
	protected static LinkedList<LoadListener> sLoadListener = new LinkedList<LoadListener>();

	public static boolean addLoadListener(LoadListener l) {
		return sLoadListener.add(l);
	}

	public static boolean removeLoadListener(LoadListener l) {

		return sLoadListener.remove(l);
	}

	protected static void firePercentUpdate(int percent, boolean done,
			String data) {
		for (LoadListener l : sLoadListener) {
			l.stats(percent, done, data);
		}
	}

	/**
	 * Scales a fraction to a whole percent by truncation; 0.057 becomes 5.
	 */
	public static void updateProgress(boolean done, double percent, String data) {
		int iPercent = (int) (percent * 100);
		firePercentUpdate(iPercent, done, data);
	}

	/**
	 * route turns this off for every route that is not the debug route.
	 */
	protected boolean mDebugFlood = false;

	/**
	 * Builds a fresh overlay on the current view, which must be a DesignView2D for the cast to
	 * succeed; floodAllPotentialPaths calls this on every run.
	 */
	public void debugView() {
		this.overlay = new DebugOverlay((DesignView2D) OrbitIO.getCurView(),
				this);
	}
}
