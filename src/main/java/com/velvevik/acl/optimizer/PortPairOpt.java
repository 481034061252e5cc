/*
 * Pairs a fixed set of hierarchical pins (set A) with a free set (set B), orders the pairs to
 * reduce crossing connection lines, and then either wires them through scheduled connections or
 * swaps free-side device transforms. Callers register pins with setAPorts/setBPorts, set options
 * and the can-connect function name, then call optimize(), which resolves that function and runs
 * assign(). assign() finds the common parent path, filters the user sets into working sets, sorts
 * them, and branches to assignNets or assignDevices. The working lists mSetA and mSetB stay
 * index-aligned, so entry i of A is connected to entry i of B. One optimizer per Db is kept in a
 * static weak map, filled by the constructor.
 */
package com.velvevik.acl.optimizer;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Stopwatch;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.orbit.AbstractPin;
import com.velvevik.orbit.CandidatePairs;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DevicePathPortPair;
import com.velvevik.orbit.DiffPairFinder;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.router.InteractiveBundleCreator;
import com.velvevik.orbit.ui.CanConnectRegistry;
import com.velvevik.orbit.ui.PersonalityUI;
import com.velvevik.orbit.util.PinUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

public final class PortPairOpt {
	protected static PortPairOpt mActive = null;
	/**
	 * Weak keys let an entry drop once its Db is no longer reachable elsewhere; each constructor
	 * call replaces the entry for its Db.
	 */
	protected static Map<Db, PortPairOpt> PPToDB = new WeakHashMap<Db, PortPairOpt>();
	/**
	 * When false, filterSets keeps only one fixed-side pin per net at the common level; when true,
	 * getAPorts always returns the user's fixed pins.
	 */
	protected static boolean treatFromAsIndividuals = false;
	/**
	 * When true, greedyAssign detaches every free-side pin from its parent net before matching.
	 */
	public static boolean removeNetMappingOnToSide = false;
	/**
	 * Passed unchanged to the connect factory in assignNets.
	 */
	private static boolean isVerifyContactSync = true;

	/**
	 * Get the active PortPairOpt
	 */
	public static PortPairOpt getActive(Db db) {
		// Returns null when no optimizer was built for this Db or after clearActive.
		return PPToDB.get(db);
	}

	public static PortPairOpt getActive() {
		return PPToDB.get(OrbitIO.getCurDb());
	}

	public static void clearActive(Db db) {
		// Stores null rather than removing the key, so getActive returns null afterwards.
		PPToDB.put(db, null);
	}

	public static void reset() {
		// Clears only the pin sets of the current Db's optimizer; options, the cluster map and
		// created pairs are kept.
		PortPairOpt ppo = PortPairOpt.getActive();
		if (ppo != null) {
			ppo.clear();
		}
	}

	public static void setIsVerifyContactSync(boolean verify) {
		isVerifyContactSync = verify;
	}

	public static void setTreatFromAsIndividuals(boolean mode) {
		treatFromAsIndividuals = mode;
	}

	public static boolean getTreatFromAsIndividuals() {
		return treatFromAsIndividuals;
	}

	public static boolean isRemoveNetMappingOnToSide() {
		return removeNetMappingOnToSide;
	}

	public static void setRemoveNetMappingOnToSide(boolean remove) {
		removeNetMappingOnToSide = remove;
	}

	/**
	 * CLOSESTPIN makes optimizeByInstruction sort free pins by distance to the cluster's average
	 * location; any other value is handed to PinSorterByCorner, where CORNERLT picks one sweep
	 * direction and every other value picks the reverse.
	 */
	public enum OptimizerAlgo {
		CORNERLT(0),
		CLOSESTPIN(1),
		CORNERRB(2);
		private int priority;

		OptimizerAlgo(int p) {
			priority = p;
		}

		public int priority() {
			return priority;
		}
	}

	/**
	 * cachedPoint is filled by createCachedLocations and is what cross, calcDistance and isPerfect
	 * read, so those calls need the cache built first.
	 */
	protected static class MyHierPin extends HierPin {
		protected APoint2D cachedPoint;
		protected Net cachedTopNet;

		public MyHierPin(HierPin hpin) {
			super(hpin);
		}
	}

	/**
	 * Counts the B swaps made by unCross while optimizeSortedSets runs, for the rate logged at the
	 * end.
	 */
	static class OptimizationStats {
		protected Stopwatch stopWatch = new Stopwatch();
		protected long actions;

		public void start() {
			actions = 0L;
			stopWatch.start();
		}

		public void stop() {
			stopWatch.stop();
		}

		public void newAction() {
			++actions;
		}

		public double getActionsPerSecond() {
			// The stopwatch reading is divided by 1000; for example 500 actions over a reading of
			// 2000 give 250.
			double elapsed = stopWatch.elapsed() / 1000.0;
			// A zero reading is replaced by 1 so the rate is the raw action count instead of an
			// infinite or undefined value.
			if (elapsed == 0.0) {
				elapsed = 1.0;
			}
			return actions / elapsed;
		}
	}

	/**
	 * Settings for one instruction cluster, stored in mClusterMap under the cluster's instruction
	 * bit number; optimizeByInstruction reads the counts, side, average location and algorithms,
	 * and InstructionSorterBySide reads the order.
	 */
	public static class ClusterClass {
		Interface intf;
		APoint2D avgLoc;
		long signalPins;
		long extraPins;
		long diffPairs;
		String side;
		int order;
		String diffPairAlgo;
		OptimizerAlgo optAlgo;

		/**
		 * Parameters in order: interface, average location, signal pin count, extra pin count,
		 * diff pair count, side, sort order, diff pair cost name, optimizer algorithm.
		 */
		public ClusterClass(Interface i, APoint2D a, long s, long e, long n, String si, int o, String dp, OptimizerAlgo al) {
			intf = i;
			avgLoc = a;
			signalPins = s;
			extraPins = e;
			diffPairs = n;
			side = si;
			order = o;
			diffPairAlgo = dp;
			optAlgo = al;
		}

		public Interface getInterface() {
			return intf;
		}

		public APoint2D getAvgLoc() {
			return avgLoc;
		}

		public long getSignalPins() {
			return signalPins;
		}

		public long getExtraPins() {
			return extraPins;
		}

		public long getDiffPairs() {
			return diffPairs;
		}

		public String getSide() {
			return side;
		}

		public int getOrder() {
			return order;
		}

		public String getDiffPairAlgo() {
			return diffPairAlgo;
		}

		public OptimizerAlgo getOptimizerAlgo() {
			return optAlgo;
		}

		public void setOrder(int o) {
			order = o;
		}

		public void setOptAlgo(OptimizerAlgo al) {
			optAlgo = al;
		}
	}


	// START INSTANCE DATA
	protected ArrayList<MyHierPin> mSetAFromUser = new ArrayList<MyHierPin>();
	/**
	 * The FromUser lists hold what the caller supplied; mSetA and mSetB are working copies rebuilt
	 * by assign and rewritten by the matching steps.
	 */
	protected ArrayList<MyHierPin> mSetBFromUser = new ArrayList<MyHierPin>();
	protected ArrayList<MyHierPin> mSetA = new ArrayList<MyHierPin>();
	protected ArrayList<MyHierPin> mSetB = new ArrayList<MyHierPin>();
	protected double mExpansion = 1.0;
	/**
	 * Filled by SwapDevices.alignNets with each fixed pin and the free pin it was already
	 * connected to.
	 */
	protected HashMap<HierPin, HierPin> mAToBOrignal = new HashMap<HierPin, HierPin>();
	// A HashMap mapping instruction value to the appropriate ClusterClass object
	protected Map<Long, ClusterClass> mClusterMap = new LinkedHashMap<Long, ClusterClass>();
	/**
	 * Name looked up through CanConnectRegistry in optimize; the result goes to mCCF.
	 */
	protected String mCanConnectFunction;
	protected CanConnectRegistry.CanConnectFunction mCCF;
	protected boolean mSwapDevices;
	protected String mBaseName = "NewNet";
	protected final Db mDb;
	protected boolean mUseOnlyUnusedPortsOnFreeSide = false;
	protected boolean mSortByInstruction = false;
	protected boolean mUseOnlyUsedPortsOnFixedSide = false;
	/**
	 * Number of leading index pairs counted as matched; penalty, unCross and the created-pair list
	 * only look at indices below it.
	 */
	protected int mMatchNum = 0;
	protected boolean mFilterNets = true;
	/**
	 * Filled by assignNets with the connected pairs and returned by getCreated.
	 */
	protected ArrayList<DevicePathPortPair> mCreated = new ArrayList<DevicePathPortPair>();
	// Extra free-side pins allocated to floorplans by instruction rather than connected
	protected ArrayList<MyHierPin> mCreatedExtra = new ArrayList<MyHierPin>();
	/**
	 * Deepest path shared by every user pin, set by determineDevicePathPortsForCommon; null stops
	 * assign.
	 */
	protected DevicePath mCommonPath;
	protected boolean createFloorplansOnFreeSide = false;
	protected OptimizationStats mOptStats;

	/**
	 * Fixed pins on differential-pair nets, added in assign; unCross skips them only when asked to
	 * ignore diff pairs.
	 */
	protected ArrayList<HierPin> mDiffPairFroms = new ArrayList<HierPin>();

	public PortPairOpt() {
		this(OrbitIO.getCurDb());
	}

	public PortPairOpt(Db db) {
		mDb = db;
		// Registering here makes this instance what getActive returns for the Db, replacing any
		// earlier one.
		PPToDB.put(mDb, this);
	}

	/**
	 * Empties the user and working pin sets only; settings and results remain.
	 */
	public void clear() {
		mSetA.clear();
		mSetB.clear();
		mSetAFromUser.clear();
		mSetBFromUser.clear();
	}

	public void setCreateFloorplansOnFreeSide(boolean create) {
		createFloorplansOnFreeSide = create;
	}

	public void setCanConnectFunction(String name) {
		mCanConnectFunction = name;
	}

	public void setAPorts(List<HierPin> setA)
	{
		setAPorts(setA, false);
	}


	public void setBPorts(List<HierPin> setB)
	{
		setBPorts(setB, false);
	}


	/**
	 * With add false the user list is replaced, otherwise appended; the working list is always
	 * emptied so the next assign rebuilds it. Each pin is wrapped in a new MyHierPin with an empty
	 * location cache.
	 */
	public void setAPorts(List<HierPin> setA, boolean add) {
		if (!add) {
			mSetAFromUser.clear();
		}
		mSetA.clear();
		for(HierPin dpp : setA) {
			mSetAFromUser.add(new MyHierPin(dpp));
		}
	}

	public void setBPorts(List<HierPin> setB, boolean add) {
		if (!add) {
			mSetBFromUser.clear();
		}
		mSetB.clear();
		for(HierPin dpp : setB) {
			mSetBFromUser.add(new MyHierPin(dpp));
		}
	}

	public void setExpansion(final double expansion)
	{
		mExpansion = expansion;
	}


	public double getExpansion() {
		return mExpansion;
	}

	public void setExtraPinsMap(final Map<Long, ClusterClass> hm)
	{
		mClusterMap = hm;
	}


	public List<HierPin> getAPorts()
	{
		// Before any assignment (working B empty), or when from-pins are treated individually, the
		// user's list is returned; afterwards the working list. Either way the caller gets a new
		// list.
		if (mSetB.isEmpty() || treatFromAsIndividuals) {
			return new ArrayList<HierPin>(mSetAFromUser);
		}
		return new ArrayList<HierPin>(mSetA);
	}


	public List<HierPin> getBPorts()
	{
		// Same fallback as getAPorts: the user list until the working free set has been filled.
		if (mSetB.isEmpty()) {
			return new ArrayList<HierPin>(mSetBFromUser);
		}
		return new ArrayList<HierPin>(mSetB);
	}

	public void setFilter(final boolean f)
	{
		mFilterNets = f;
	}

	public void setUseOnlyUnusedPortsOnFreeSide(boolean state) {
		mUseOnlyUnusedPortsOnFreeSide  = state;
	}

	public void setSortByInstruction(boolean state) {
		mSortByInstruction = state;
	}

	public void setUseOnlyUsedPortsOnFixedSide(boolean state) {
		mUseOnlyUsedPortsOnFixedSide = state;
	}

	public void setBaseNewNetName(String base) {
		mBaseName = base;
	}

	public void setSwapDevices(boolean swapDevices)
	{
		mSwapDevices = swapDevices;
	}

	/**
	 * Folds commonParent over the paths of every fixed and then every free pin, starting from
	 * null; a null or empty result clears mCommonPath, which makes assign log an error and stop.
	 */
	protected void determineDevicePathPortsForCommon() {
		ArrayList<HierPin> aList = new ArrayList<HierPin>();
		ArrayList<HierPin> bList = new ArrayList<HierPin>();
		Substrate anySubstrate = null;

		for(HierPin dp : mSetAFromUser) {
			final Device d = dp.getPath().getLast();

			if (anySubstrate == null) {
				anySubstrate = d.getSubstrate();
			}
			aList.add(new HierPin(dp.getPath(), dp.getPin()));
		}
		for(HierPin dp : mSetBFromUser) {
			bList.add(new HierPin(dp.getPath(), dp.getPin()));
		}

		DevicePath common = null;

		for(HierPin dpp : aList) {
			common = dpp.getPath().commonParent(common);
		}
		for(HierPin dpp : bList) {
			common = dpp.getPath().commonParent(common);
		}

		if (common == null || common.isEmpty()) {
			mCommonPath = null;
		}
		else {
			mCommonPath = new DevicePath(common);
		}
	}

	/**
	 * Save the initial state of connections.
	 */
	protected boolean saveOriginal() {
		ArrayList<MyHierPin> connectedA = new ArrayList<MyHierPin>();
		ArrayList<MyHierPin> connectedB = new ArrayList<MyHierPin>();

		for(MyHierPin from : mSetA) {
			HierInst<Net> hn = new HierInst<Net>(from.first, from.second.getNet());

			for(HierInst<PinTemplate> candidate : NetMap.getConnectedHierPins(hn)) {
				MyHierPin bestTo = null;

				for(MyHierPin to : mSetB) {
					if (to.getPinTemplate().equals(candidate.second)
							&& to.getPath().equals(candidate.first)) {
						bestTo = to;
						connectedA.add(from);
						connectedB.add(to);
						break;
					}
				}
				if (bestTo != null) {
					mSetB.remove(bestTo);
				}
			}
		}
		mSetA.clear();
		mSetB.clear();

		mSetA.addAll(connectedA);
		mSetB.addAll(connectedB);

		mMatchNum = mSetA.size();

		return true;
	}

	/**
	 * Order matters: the common path must exist before filterSets, because the net deduplication
	 * there uses getNetToCommon.
	 */
	public void assign() {
		mCreated.clear();
		mCreatedExtra.clear();

		// Results of a previous run are discarded first, so getCreated only reports this run.
		determineDevicePathPortsForCommon();


		if (mCommonPath == null) {
			ALog.logError("There is no common substrate to be found for port pair opt");
			return;
		}

		// With filtering off the user lists are copied unchanged.
		if (mFilterNets) {
			filterSets();
		}
		else {
			moveUserToSets();
		}

		// We will need to sort mSetA (the fixed port set) on which floorplan/interface the ports belong to
		// before optimizing, if the user chose to sort the connections based on IO type to the optimizer.
		sortSet(mSetA,true);
		// Only the fixed side can be sorted by instruction and only it gets diff pair mates moved
		// together; the free side uses the pins' natural ordering.
		sortSet(mSetB,false);

		for(HierPin hierPin : mSetA) {
			// Records fixed pins on differential-pair nets; the list is appended to, not reset, on
			// each assign.
			if (Net.isDiffPair(hierPin.getNet(), hierPin.getPath()) != null) {
				mDiffPairFroms.add(hierPin);
			}
		}

		// Device swapping moves free-side devices instead of creating connections.
		if (mSwapDevices) {
			assignDevices();
		}
		else {
			assignNets();
		}
	}

	private void assignDevices() {
		SwapDevices sd = new SwapDevices();
		sd.doSwapDevices();
		// Refreshes the view so moved devices are redrawn.
		OrbitIO.getApp().refreshCurrentView(false);
	}

	private void assignNets() {

		// Collect the dangling nets that are in use before connecting.
		HashSet<Net> before = new HashSet<Net>();

		for (Net n : Net.findDanglingNets(mDb)) {
			if (!n.isUnused()) {
				before.add(n);
			}
		}


		// Cache the pin locations since our objects will change too often.
		createCachedLocations();

		// Obtain an initial connection
		greedyAssign();

		// Before this point the location cache is built and greedyAssign has produced
		// index-aligned matched lists.
		ALog.logInfo("Optimizing Connections");

		// Improve the initial connection

		// We will not further optomize connections if they had already been sorted by instruction;
		// Further optimization is only necessary when necessary to uncross connections
		// when autobundling and assigning new ports to a floorplan.
		if (!mSortByInstruction) {
			// Uncrossing is only run for closest-pin matching; instruction matching already places
			// pins in cluster order.
			optimizeSortedSets();
		}

		// Connect the two sets of pins
		InteractiveBundleCreator.ConnectFactory cf = new InteractiveBundleCreator.ConnectFactory();

		// All scheduled connections are owned by the template of the common path.
		final DeviceTemplate owner = this.mCommonPath.getDeviceTemplate();

		// Relies on mSetB being at least as long as mSetA, which greedyAssign guarantees by
		// building both lists together.
		for(int i = 0; i < mSetA.size(); ++i) {
			final SchedConn sc  = new SchedConn();
			MyHierPin fixedPin  = mSetA.get(i);
			MyHierPin freePin   = mSetB.get(i);
			sc.setOwner(owner);
			// Each connection uses the first port template of each pin.
			sc.setPortA(fixedPin.getPath(), fixedPin.getPinTemplate().getFirstPortTemplate());
			sc.setPortB(freePin.getPath(), freePin.getPinTemplate().getFirstPortTemplate());
			cf.load(sc);
		}

		cf.setBaseName(mBaseName);

		cf.setConnectTemplate(this.mCommonPath.getDeviceTemplate());

		cf.setIsVerifyContactSync(isVerifyContactSync);

		// Connections are only made here, after all pairs are loaded.
		cf.connect();

		// Remember the created connections
		for(int i = 0; i < mMatchNum; ++i) {
			// mMatchNum equals the matched list length set in greedyAssign, so every pair just
			// connected is recorded.
			HierPin portA = mSetA.get(i);
			HierPin portB = mSetB.get(i);
			mCreated.add(new DevicePathPortPair(portA, portB));
		}

		// Floorplan binding needs the created pairs and the extra pins, so it runs last.
		if (createFloorplansOnFreeSide) {
			// we need to set free side pins to floorplan pins
			// based on the new nets.
			setFloorplanPinsToFreePins(mCreated);
			setFloorplanPinsToExtraPins(mCreatedExtra);
		}
	}

	/*
	 * Bind the free side pins to the existing floorplans of the fixed side pins' interfaces
	 */
	private void setFloorplanPinsToFreePins(final List<DevicePathPortPair> pairs) {
		// For each created pair, finds the floorplan pin of the fixed pin, takes its interface,
		// and looks up that interface's floorplan for the free pin's substrate template. The free
		// pin is added with a path relative to that template, and the floorplan is added to the
		// pin's personality when it has one. Pairs whose fixed pin has no floorplan pin, interface
		// or matching floorplan are skipped.
		final int size = pairs.size();

		final HashMap<Interface, Integer> intrfaceToIOCount = new HashMap<Interface, Integer>();

		for (int i = 0; i < size; i++) {
			final PinTemplate pt = pairs.get(i).getDPPA().second.getPinTemplate();
			final FloorplanPin fpp = FloorplanPin.find(pt, pairs.get(i).getDPPA().getPath());
			if (fpp != null) {
				final Interface iFace = fpp.getMyInterface();
				if (iFace != null) {
					final DeviceTemplate freeTemplate = pairs.get(i).getDPPB().first.pathToSubstrate().getDeviceTemplate();
					final Floorplan fp = iFace.getFloorplan(freeTemplate, false);
					if (fp != null) {
						fp.setIncludeNoneInIOPersonalityList(true);
						DevicePath devicePath = pairs.get(i).getDPPB().getPath();
						final Device d = devicePath.getLast();
						devicePath = devicePath.getRelativePathFromAnchor(freeTemplate);
						final StoredPath relativePath = StoredPath.get(devicePath);
						final PinTemplate ptb = pairs.get(i).getDPPB().second.getPinTemplate();
						final PinInstance pi = d.getPin(ptb);
						fp.addPin(relativePath, pi);
						final Personality curPinPersonality = pi.getPersonality();
						if (curPinPersonality != null) {
							PersonalityUI.addFloorplanToPersonality(fp, curPinPersonality, true);
						}

						// update the expected IO count
						Integer cur = intrfaceToIOCount.get(iFace);
						if (cur == null) {
							cur = 0;
						}
						cur++;
						intrfaceToIOCount.put(iFace, cur);
					}
				}
			}
		}

		// set the expected IO count for each interface.
		for (Map.Entry<Interface, Integer> e : intrfaceToIOCount.entrySet()) {
			final Interface iFace = e.getKey();
			// The expected IO count is only raised, never lowered: with 6 pins bound, an expected
			// count of 4 becomes 6 while 8 stays 8.
			if (iFace.getExpectedIOCount() < e.getValue()) {
				iFace.setExpectedIOCount(e.getValue());
			}
		}

	}
	/**
	 * Assign the given free pins to an existing floorplan
	 */
	private void setFloorplanPinsToExtraPins(final List<MyHierPin> pins) {
		// Binds extra free pins, found by instruction cluster instead of by a paired fixed pin, to
		// the floorplan of that cluster's interface, and adds their number to each interface's
		// expected IO count.
		if (pins == null || pins.isEmpty()) {
			return;
		}

		final int size = pins.size();

		final HashMap<Interface, Integer> intrfaceToIOCount = new HashMap<Interface, Integer>();

		for (int i = 0; i < size; i++) {
			final PinInstance pi = pins.get(i).getPin();
			BigInteger instNum = (BigInteger)pi.getValue("autobundle.instruction");
			// The lowest set bit is the cluster key; for a value of 8 (binary 1000) it is 3.
			// optimizeByInstruction rewrote each extra pin's value to a single bit, so this
			// returns that cluster.
			long bitNum = instNum.getLowestSetBit();

			if (mClusterMap.containsKey(bitNum)) {
				final Interface iFace = mClusterMap.get(bitNum).intf;
				if (iFace != null) {
					final DeviceTemplate freeTemplate = pins.get(i).first.pathToSubstrate().getDeviceTemplate();
					final Floorplan fp = iFace.getFloorplan(freeTemplate, false);
					if (fp != null) {
						// we found an existing floorplan, so bind the pin
						DevicePath devicePath = pins.get(i).getPath();
						final Device d = devicePath.getLast();
						devicePath = devicePath.getRelativePathFromAnchor(freeTemplate);
						final StoredPath relativePath = StoredPath.get(devicePath);
						final PinTemplate ptb = pins.get(i).second.getPinTemplate();
						final PinInstance _pi = d.getPin(ptb);
						fp.addPin(relativePath, _pi);

						final Personality curPinPersonality = _pi.getPersonality();
						if (curPinPersonality != null) {
							PersonalityUI.addFloorplanToPersonality(fp, curPinPersonality, true);
						}

						// update the expected IO count
						Integer cur = intrfaceToIOCount.get(iFace);
						if (cur == null) {
							cur = 0;
						}
						cur++;
						intrfaceToIOCount.put(iFace, cur);
					}
				}
			}
		}

		// set the expected IO count for each interface.
		for (Map.Entry<Interface, Integer> e : intrfaceToIOCount.entrySet()) {
			final Interface iFace = e.getKey();
			// Unlike the paired case, extras are added on top of the current count: 4 expected
			// plus 2 extras gives 6.
			iFace.setExpectedIOCount(iFace.getExpectedIOCount() + e.getValue());
		}

	}

	public List<DevicePathPortPair> getCreated() {
		return mCreated;
	}

	protected void createCachedLocations() {
		// cache the locations instead of querying the pins, as those change a whole lot.
		for(MyHierPin dpp : mSetA) {
			// A new point is copied so that later changes to the pin do not move the cached
			// location.
			dpp.cachedPoint = new APoint2D(dpp.getWorldLoc());
		}
		for(MyHierPin dpp : mSetB) {
			dpp.cachedPoint = new APoint2D(dpp.getWorldLoc());
		}
	}

	public void optimize(final boolean swapDevices)
	{
		// Also used by assign to choose device swapping instead of connection creation.
		mSwapDevices = swapDevices;

		// We always use the CCF for connection optimization.
		mCCF = CanConnectRegistry.getCCF(mCanConnectFunction);

		// Without a resolved function nothing is assigned; the null checks on mCCF elsewhere are
		// therefore never reached through this entry point.
		if (mCCF == null) {
			ALog.logWarn("There is not Connection Criteria named " + mCanConnectFunction);
			return;
		}

		assign();
	}

	private void optimizeSortedSets() {
		// Repeats uncross passes until there are no crossings, three passes in a row leave the
		// penalty unchanged, or 100 passes have run. For penalties 5, 3, 3, 3, 3 the unchanged
		// counter goes 0, 1, 2, 3 and the loop stops.
		mOptStats = new OptimizationStats();

		mOptStats.start();
		unCross(false);
		double pNow = penalty();
		int itr = 0;
		int numTimesAtThisMinimum = 0;
		while (pNow > 0 && numTimesAtThisMinimum <= 2 && itr++ < 100) {
			final double pLast = pNow;
			unCross(false);
			pNow = penalty();
			if (pNow == pLast) {
				++numTimesAtThisMinimum;
			} else {
				numTimesAtThisMinimum = 0;
			}
			ALog.logInfo("Phase %d, Penalty: %f", itr, pNow);
		}

		mOptStats.stop();
		// The rate is logged only when it rounds to at least one.
		long perSec = Math.round(mOptStats.getActionsPerSecond());
		if (perSec > 0L) {
			ALog.logInfo("Optimization done at %d optimizations per second", perSec);
		}
	}

	protected void sortSet(List<MyHierPin> pinList, boolean sA) {
		// Collections.sort is stable, so pins the comparator ranks equal keep their earlier
		// relative order.
		if (mSortByInstruction && sA) {
			Collections.sort(pinList, new InstructionSorterBySide());
		} else {
			Collections.sort(pinList);
		}

		// Arrange diff pairs
		if (sA) {
			// Must follow the sort, since it reorders the sorted list in place.
			arrangeDiffPair(pinList);
		}
	}


	/**
	 * Rebuilds the list so that every pin on a diff pair mate net, with the same path, comes right
	 * after its partner. For [P, X, N] with N the mate of P the result is [P, N, X]. Mates already
	 * placed are set to null in the input list so the outer loop skips them.
	 */
	private void arrangeDiffPair(final List<MyHierPin> pinList) {
		List<MyHierPin> resultList = new ArrayList<MyHierPin>(pinList.size());
		for (int i=0; i<pinList.size(); i++) {
			MyHierPin p = pinList.get(i);
			if (p == null)
				continue;

			resultList.add(p);
			final DevicePath path = p.getPath();
			final Net net = p.getNet();
			final Net mateNet = Net.getDiffPairMate(net, path);

			if (mateNet==null)
				continue;

			for(int j=i+1; j<pinList.size(); j++) {
				MyHierPin q = pinList.get(j);

				if (q == null)
					continue;

				if ( AUtil.equals(path, q.getPath()) && AUtil.equals(q.getNet(), mateNet)) {
					resultList.add(q);
					pinList.set(j, null);
				}
			}
		}

		pinList.clear();
		pinList.addAll(resultList);
	}

	/**
	 * Orders fixed pins by the ClusterClass order of their instruction's lowest set bit; every
	 * such bit must have an entry in mClusterMap. Pins with no instruction or identical
	 * instructions compare equal.
	 */
	private class InstructionSorterBySide implements Comparator<MyHierPin> {
		public int compare(MyHierPin o1, MyHierPin o2) {

			final BigInteger fld1 = (BigInteger)o1.getPin().getValue("autobundle.instruction");
			final BigInteger fld2 = (BigInteger)o2.getPin().getValue("autobundle.instruction");
			if ((fld1 == null) || (fld2 == null) || (fld1.equals(fld2))) {
				return 0;
			}

			// get the lowest-set bit in the fld, which represents
			// the instruction number.
			final long bit1 = fld1.getLowestSetBit();
			final long bit2 = fld2.getLowestSetBit();

			int order1 = mClusterMap.get(bit1).getOrder();
			int order2 = mClusterMap.get(bit2).getOrder();

			return Integer.compare(order1, order2);
		}
	}

	/**
	 * For each free pin, removes the mapping between its template net and its parent net in the
	 * device, if any, then points the template at the device template's unused net.
	 */
	protected void removeNetsOfFreeSide() {
		for (HierPin hp : mSetB) {
		    DevicePath path = hp.getPath(); 
			Device d = path.getLast();
			PinTemplate pinTemplate = hp.second.getPinTemplate();
			Net parentNet = NetMap.getParentNet(d, pinTemplate.getNet());
			if (parentNet != null) {
				NetMap.unmap(d, pinTemplate.getNet(), parentNet);
			}
			pinTemplate.setNet(d.getTemplate().getNetUnused());
		}
	}

	/**
	 * One fixed pin and the free pin it is paired with, for SwapDevices.
	 */
	protected static class FromTo {
		protected MyHierPin from;
		protected MyHierPin to;

		public FromTo(MyHierPin from, MyHierPin to) {
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * Device-swap mode: instead of changing which free pin each fixed pin uses, it exchanges the
	 * placements of free-side devices, so crossings are measured from live world locations rather
	 * than the cached points.
	 */
	protected class SwapDevices {
		ArrayList<FromTo> fromTos = new ArrayList<FromTo>();

		protected void populateFromTos() {
			// Truncates both working sets to the shorter length, replacing the count alignNets
			// set.
			mMatchNum = Math.min(mSetA.size(), mSetB.size());
			for(int i = 0; i < mMatchNum; ++i) {
				fromTos.add(new FromTo(mSetA.get(i), mSetB.get(i)));
			}

			mSetA.clear();
			mSetB.clear();
			for(int i = 0; i < mMatchNum; ++i) {
				mSetA.add(fromTos.get(i).from);
				mSetB.add(fromTos.get(i).to);
			}
		}

		/**
		 * Only devices that are not fixed and share the same parent path may exchange placements.
		 */
		protected boolean canSwap(final FromTo a, final FromTo b) {
			Device deva = a.to.getPath().getLast();
			Device devb = b.to.getPath().getLast();

			if (deva.getIsFixed()) {
				return false;
			}

			if (devb.getIsFixed()) {
				return false;
			}

			return a.to.getPath().getParent().equals(b.to.getPath().getParent());
		}

		protected boolean cross(final FromTo a, final FromTo b) {
			final APoint2D pi0 = a.from.getWorldLoc();
			final APoint2D pi1 = a.to.getWorldLoc();
			final APoint2D pj0 = b.from.getWorldLoc();
			final APoint2D pj1 = b.to.getWorldLoc();

			ALine lI = new ALine(pi0, pi1);
			ALine lJ = new ALine(pj0, pj1);
			return lI.crossIntersects(lJ);
		}

		/**
		 * The FromTo entries stay as they are; exchanging transforms moves the free pins, so the
		 * next cross check sees the new locations.
		 */
		protected void swap(final FromTo a, final FromTo b) {
			Device devi = a.to.getPath().getLast();

			Device devj = b.to.getPath().getLast();

			ATransform t1  = devi.getTransform();
			ATransform t2  = devj.getTransform();
			devi.setTransform(t2);
			devj.setTransform(t1);
		}

		protected double penalty() {
			double penalty = 0;
			for(int i = 0; i < mMatchNum; ++i) {
				for(int j = i+1; j < mMatchNum; ++j) {
					if (cross(fromTos.get(i), fromTos.get(j))) {
						penalty += 1;
					}
				}
			}

			return penalty;
		}

		/**
		 * Swaps every allowed crossing pair as soon as it is found, so later checks in the same
		 * pass see the moved devices.
		 */
		protected boolean uncross() {
			boolean improved = false;

			for(int i = 0; i < mMatchNum; ++i) {
				final FromTo a = fromTos.get(i);

				for(int j = i+1; j < mMatchNum; ++j) {
					final FromTo b = fromTos.get(j);

					if (!canSwap(a, b)) {
						continue;
					}

					if (cross(a, b)) {
						improved = true;
						swap(a, b);
					}
				}
			}

			return improved;
		}

		/**
		 * Pairs each fixed pin with the first still-unmatched free pin it is already connected to,
		 * putting matched pairs first in fixed-side order and unmatched pins after. For A = [a1,
		 * a2, a3] where only a2 connects to b3, A becomes [a2, a1, a3], B becomes [b3, b1, b2] and
		 * mMatchNum is 1.
		 */
		protected void alignNets() {
			final int aSize = mSetA.size();
			final LinkedList<MyHierPin> matchedA = new LinkedList<MyHierPin>();
			final LinkedList<MyHierPin> matchedB = new LinkedList<MyHierPin>();
			final LinkedList<MyHierPin> unMatchedA = new LinkedList<MyHierPin>(mSetA);
			final LinkedList<MyHierPin> unMatchedB = new LinkedList<MyHierPin>(mSetB);

			for(int i = 0; i < aSize; ++i) {
				final MyHierPin dppA = mSetA.get(i);
				for(MyHierPin candidate : unMatchedB) {
					if (!NetMap.isConnected(dppA, candidate)) {
						continue;
					}

					matchedA.add(dppA);
					matchedB.add(candidate);
					unMatchedA.remove(dppA);
					unMatchedB.remove(candidate);
					mAToBOrignal.put(dppA, candidate);
					break;
				}
			}

			mSetA.clear();
			mSetB.clear();
			mSetA.addAll(matchedA);
			mSetB.addAll(matchedB);
			mSetA.addAll(unMatchedA);
			mSetB.addAll(unMatchedB);
			mMatchNum = matchedA.size();
		}

		public void doSwapDevices()
		{
			// Existing connections are aligned first so the initial pairs reflect current wiring
			// before any swaps.
			alignNets();

			populateFromTos();

			uncross();

			double pNow = penalty();
			int itr = 0;
			int numTimesAtThisMinimum = 0;
			// Same stopping rule as optimizeSortedSets: zero penalty, three unchanged passes, or
			// 100 passes.
			while (pNow > 0 && numTimesAtThisMinimum <= 2 && itr++ < 100) {
				final double pLast = pNow;
				uncross();
				pNow = penalty();
				if (pNow == pLast) {
					++numTimesAtThisMinimum;
				} else {
					numTimesAtThisMinimum = 0;
				}
				ALog.logInfo("Phase "+ itr + " Penalty: " + pNow);
			}

		}
	}

	// Find the shortest distance between a point and a pin on the other side.
	// Build up the sets as we go so that we don't have to do a search later.
	protected void greedyAssign() {
		ALog.logInfo("Beginning Connection Optimization");

		// Free pins are detached from their nets before matching when this static option is on.
		if (removeNetMappingOnToSide) {
			removeNetsOfFreeSide();
		}

		ArrayList<HierPin> unused = new ArrayList<HierPin>();

		// We need to create connections for all used ports on the input side
		for(HierPin dppA : mSetA) {
			if (dppA.getNet().isUnused() ) {
				continue;
			}
			unused.add(dppA);
		}

		ALog.logInfo("Finding Initial Connections");

		// Kept to report how many fixed pins found no free pin.
		int originalASize = mSetA.size();

		// Sort the connections by which net connections are on which side of the device
		if (mSortByInstruction) {
			// Both branches replace mSetA and mSetB with equal-length matched lists and drop fixed
			// pins that got no partner.
			optimizeByInstruction();
		}
		else {
			optimizeByClosestPin();
		}

		// Every entry of the new lists is a matched pair.
		mMatchNum = mSetA.size();

		for(int i = 0; i < mSetA.size(); ++i) {
			HierPin portA = mSetA.get(i);
			HierPin portB = mSetB.get(i);
			// Marks both pins of each pair as having their net set by connection optimization.
			portA.getPin().setNetSetterType(PinInstance.NetSetterType.CONNECTION_OPT);
			portB.getPin().setNetSetterType(PinInstance.NetSetterType.CONNECTION_OPT);
		}

		// With 10 fixed pins and 8 matched, 2 are reported missing.
		int missingSignalPins = originalASize - mMatchNum;
		if (missingSignalPins > 0) {
			ALog.logWarn("%d signal pins could not be allocated on the free side.", missingSignalPins);
		}

	}

	/**
	 * Optimize way to connect the sets by clustering them based on IO instruction
	 * and location, then connecting ports of the same clusters together.
	 */
	protected void optimizeByInstruction() {
		ArrayList<MyHierPin> connectedA = new ArrayList<MyHierPin>();
		ArrayList<MyHierPin> connectedB = new ArrayList<MyHierPin>();
		ArrayList<MyHierPin> extrasB = new ArrayList<MyHierPin>();
		// Duplicate free pins are removed so none can be counted twice.
		List<MyHierPin> localB = mSetB.stream().distinct().collect(Collectors.toList());

		int pinsMatchedA = 0;
		for (Map.Entry<Long, ClusterClass> entry : mClusterMap.entrySet()) {
			final Long instNum = entry.getKey();
			final long numSignalPins = entry.getValue().getSignalPins();
			final long numExtraPins = entry.getValue().getExtraPins();
			final long numPinsNeeded = numSignalPins + numExtraPins;
			long numPinsObtained = 0L;
			final long numDiffPairs = entry.getValue().getDiffPairs();
			final String side = entry.getValue().getSide();
			final APoint2D avgLoc = entry.getValue().getAvgLoc();
			final OptimizerAlgo optAlgo = entry.getValue().getOptimizerAlgo();
			// Free pins are re-sorted per cluster so the nearest or corner-most eligible pins come
			// first.
			Collections.sort(localB, (optAlgo == OptimizerAlgo.CLOSESTPIN) ? new PinSorterByClosestPin(avgLoc) : new PinSorterByCorner(side, optAlgo));

			if (numDiffPairs > 0) {
				final String algo = entry.getValue().getDiffPairAlgo();
				// Pins left after pairing; 8 signal plus 2 extra pins with 3 diff pairs need 4
				// single pins.
				final long numSingles = numPinsNeeded - (2 * numDiffPairs);

				final DiffPairFinder.DistCostFunction costFunction = DiffPairFinder.costToFunction(algo);

				final ArrayList<AbstractPin> absList = new ArrayList<AbstractPin>();
				APair<LinkedList<CandidatePairs>, LinkedList<AbstractPin>> resultList = null;

				// A bimap mapping MyHierPins(HierFloorplanPins) to AbstractPins
				final BiMap<MyHierPin, AbstractPin> pinMap = HashBiMap.create();

				// Populate the list of AbstractPins to pass to the DiffPairFinder
				for (final MyHierPin hp : localB) {
					final BigInteger curInst = (BigInteger) hp.getPin().getValue("autobundle.instruction");
					// if a pin has the appropriate bit set,
					// and has not already been mapped to an input pin,
					// and was not previously allocated as an "extra pin"
					if (curInst.testBit(instNum.intValue()) && !connectedB.contains(hp) && !extrasB.contains(hp)) {
						final AbstractPin ap = new AbstractPin(hp);
						absList.add(ap);
						pinMap.put(hp, ap);
					}
				}

				if (absList.isEmpty()) {
					ALog.logInfo("No free pins found for floorplan " + entry.getValue().getInterface().getName());
					continue;
				}
				// The search starts from the location of the first eligible pin in sorted order.
				resultList = DiffPairFinder.find(absList.get(0).pin.getWorldLoc(), absList, (int) numDiffPairs, (int) numSingles, 1.0, costFunction, null);

				// Compare the total number of pins returned from the DiffPairFinder to the total number of pins required
				final long overSize = ((resultList.first.size() * 2) + resultList.second.size()) - numPinsNeeded;
				if (overSize > 0) { // DiffPairFinder returned more pins than needed
					ALog.logInfo("DiffPair finder returned " + overSize +" more pins than required.");
				} else {

					// first, connect differential pairs to input pins
					for (final CandidatePairs cp : resultList.first) {
						connectedB.add(pinMap.inverse().get(cp.first));
						connectedA.add(mSetA.get(pinsMatchedA));
						++pinsMatchedA;
						connectedB.add(pinMap.inverse().get(cp.second));
						connectedA.add(mSetA.get(pinsMatchedA));
						++pinsMatchedA;
						numPinsObtained += 2;
					}
					for (final AbstractPin ap : resultList.second) {
						// if a required signal pin was found
						if (numPinsObtained < numSignalPins) {
							connectedB.add(pinMap.inverse().get(ap));

							connectedA.add(mSetA.get(pinsMatchedA));
							++pinsMatchedA;
						} else { // add an interface ("extra") pin to the floorplan
							final MyHierPin p = pinMap.inverse().get(ap);
							extrasB.add(p);

							final PinInstance pi = p.second;
							// prevent multiple instruction bits from being set by first setting to 0
							BigInteger val = BigInteger.ZERO;
							val = val.setBit(instNum.intValue());
							PinUtil.setBigIntValue(pi, "autobundle.instruction", val);
						}
						++numPinsObtained;
					}
				}
			} else {
				// Takes eligible free pins in sorted order until the needed count is reached.
				for (int jthB = 0; jthB < localB.size(); ++jthB) {
					final MyHierPin candidate = localB.get(jthB);

					final BigInteger curInst = (BigInteger) candidate.getPin().getValue("autobundle.instruction");
					// if the current pin had the appropriate bit set,
					// and had not already been mapped to an input pin,
					// and had not already been mapped as an interface pin
					if (curInst.testBit(instNum.intValue())
							&& !connectedB.contains(candidate)
							&& !extrasB.contains(candidate)) {
							++numPinsObtained;
							// The first numSignalPins eligible pins are matched while fixed pins
							// remain; later ones, or all once fixed pins run out, become extras.
							if (numPinsObtained <= numSignalPins && pinsMatchedA < mSetA.size()) {
								connectedB.add(candidate);
								connectedA.add(mSetA.get(pinsMatchedA));
								++pinsMatchedA;
							} else {
								extrasB.add(candidate);

								final PinInstance pi = candidate.second;
								// prevent multiple instruction bits from being set by first setting to 0
								BigInteger val = BigInteger.ZERO;
								val = val.setBit(instNum.intValue());
								PinUtil.setBigIntValue(pi, "autobundle.instruction", val);
							}

							// Stopping here keeps eligible pins beyond the need available for
							// later clusters.
							if (numPinsObtained == numPinsNeeded) {
								break;
							}
						}
				}
			}

			final long missingPins = numPinsNeeded - numPinsObtained;

			if (missingPins != 0) {
				ALog.logWarn("Could not allocate %d pins for floorplan %s", missingPins, entry.getValue().getInterface().getName());
				// Skips fixed pins of this cluster that got no free pin, so the next cluster
				// starts at its own pins. With 8 signal and 2 extra pins but only 5 obtained, 5
				// are missing, and the index advances by 3, giving 5 matched plus 3 skipped equals
				// 8.
				if (missingPins > numExtraPins) {
					pinsMatchedA = (int) (pinsMatchedA + (missingPins-numExtraPins));
				}
			}
		}

		// set mSetA to connectedA; set mSetB to connectedB;
		mSetA = connectedA;
		mSetB = connectedB;
		mCreatedExtra = extrasB;
	}

	/**
	 * Optimize the way the sets are connected by assigning each pin to the
	 * closest eligible other pin on the other side of the device.
	 */
	protected void optimizeByClosestPin() {
		ArrayList<MyHierPin> connectedA = new ArrayList<MyHierPin>();
		ArrayList<MyHierPin> connectedB = new ArrayList<MyHierPin>();
		HashSet<MyHierPin> inUse = new HashSet<MyHierPin>();
		final int originalASize = mSetA.size();

		for(int ithA = 0; ithA < originalASize; ++ithA) {
			MyHierPin portA = mSetA.get(ithA);
			MyHierPin portB = closestValidPin(ithA, inUse);

			if (portB != null) {
				connectedA.add(portA);
				connectedB.add(portB);
				inUse.add(portB);
			}
		}

		mSetA = connectedA;
		mSetB = connectedB;
	}

	/**
	 * Looks only at the first two free pins: true when they belong to different devices, false
	 * with fewer than two.
	 */
	boolean canDevicesBeMoved() {
		if (mSetB.size() > 1) {
			final Device dev0 = mSetB.get(0).getPath().getLast();
			final Device dev1 = mSetB.get(1).getPath().getLast();
			return dev0 != dev1;
		}
		return false;
	}

	protected void moveUserToSets() {
		mSetA.clear();
		mSetB.clear();
		mSetA.addAll(mSetAFromUser);
		mSetB.addAll(mSetBFromUser);
	}

	/**
	 * Applies the enabled filters in order to fresh copies of the user lists: fixed pins with no
	 * or an unused substrate net, free pins already bound to a floorplan pin, and free pins with a
	 * used substrate net are removed.
	 */
	public void filterSets() {
		moveUserToSets();

		if (mUseOnlyUsedPortsOnFixedSide) {
			int i = 0;
			while(i < mSetA.size()) {
				Net substrateNet = mSetA.get(i).getSubstrateNetOrNull();
				if ((substrateNet == null) || (substrateNet.isUnused())) {
					// The index is not advanced after a removal, since the next pin has moved into
					// slot i.
					mSetA.remove(i);
					continue;
				}
				++i;
			}
		}


		if (createFloorplansOnFreeSide) {
			// remove pins from free side if they are already bound to a floorplanpin.
			for (int i = 0; i < mSetB.size();) {
				final PinTemplate pt = mSetB.get(i).getPinTemplate();
				final FloorplanPin fpp = FloorplanPin.find(pt, mSetB.get(i).first);
				if (fpp != null) {
					mSetB.remove(i);
					continue;
				}
				++i;
			}
		}

		if (mUseOnlyUnusedPortsOnFreeSide) {
			int i = 0;
			while(i < mSetB.size()) {
				Net substrateNet = mSetB.get(i).getSubstrateNetOrNull();
				// A free pin with no substrate net counts as unused and is kept.
				if ((substrateNet != null) && (!substrateNet.isUnused())) {
					mSetB.remove(i);
					continue;
				}
				++i;
			}
		}

		if (!treatFromAsIndividuals) {
			HashSet<Net> uniqueNets = new HashSet<Net>();
			LinkedList<MyHierPin> froms = new LinkedList<MyHierPin>();
			for(MyHierPin candidate : mSetA) {
				final Net netAtCommon = getNetToCommon(candidate);
				// Only the first fixed pin per net at the common level is kept, but pins on an
				// unused net are never merged; for three pins where two share net N, the first of
				// those two and the third remain.
				if (netAtCommon.isUnused() || !uniqueNets.contains(netAtCommon)) {
					froms.add(candidate);
					uniqueNets.add(netAtCommon);
				}
			}
			mSetA.clear();
			mSetA.addAll(froms);
		}
	}


	/**
	 * Counts crossing pairs among the first mMatchNum entries using cached points; a layout with
	 * two crossing pairs scores 2.
	 */
	protected double penalty() {
		int penalty = 0;
		for(int i = 0; i < mMatchNum-1; ++i) {
			for(int j = i+1; j < mMatchNum; ++j) {
				if (cross(i, j)) {
					penalty++;
				}
			}
		}

		return penalty;
	}

	// return true if there was an improvement
	protected boolean unCross(boolean ignoreDiffPairs) {
		boolean improved = false;

		for(int i = 0; i < mMatchNum; ++i) {
			if (ignoreDiffPairs && mDiffPairFroms.contains(mSetA.get(i))) continue;

			for(int j = i+1; j < mMatchNum; ++j) {
				if (ignoreDiffPairs && mDiffPairFroms.contains(mSetA.get(j))) continue;

				if (!canSwap(i, j)) {
					continue;
				}

				if (cross(i, j)) {
					improved = true;
					mOptStats.newAction();
					swap(i, j);
				}
			}
		}

		return improved;
	}

	protected void swap(int i, int j) {
		swapBPos(i, j);
	}

	protected boolean cross(int i, int j) {
		// Reads cached points only, so createCachedLocations must have run for both sets.
		APoint2D pi0 = mSetA.get(i).cachedPoint;
		APoint2D pi1 = mSetB.get(i).cachedPoint;
		APoint2D pj0 = mSetA.get(j).cachedPoint;
		APoint2D pj1 = mSetB.get(j).cachedPoint;

		ALine lI = new ALine(pi0, pi1);
		ALine lJ = new ALine(pj0, pj1);
		return lI.crossIntersects(lJ);
	}

	/**
	 * Cuts the pin's path at the common parent, when known, and returns the topmost net reached
	 * through the hierarchy up to there.
	 */
	protected Net getNetToCommon(final HierPin dpp) {
		DevicePath stopPathI = new DevicePath(dpp.getPath());
		if (mCommonPath != null) {
			stopPathI = stopPathI.pathToParent(mCommonPath);
		}
		return NetMap.getTopmostNet(dpp.getNet(), stopPathI);
	}

	/**
	 * Only B entries move, so each fixed pin keeps its index while changing its partner.
	 */
	protected void swapBPos(int i, int j) {
		MyHierPin temp = mSetB.get(i);
		mSetB.set(i, mSetB.get(j));
		mSetB.set(j, temp);
	}

	/**
	 * Sorts free pins along the cluster's side: north and south sides by X first, east and west
	 * sides by Y first, with CORNERLT and the other values giving opposite directions and the
	 * other axis breaking ties. Other side strings make all pins equal, so the stable sort keeps
	 * their order. For side N with CORNERLT, (1,5), (0,2), (1,7) sort to (0,2), (1,7), (1,5).
	 */
	private static class PinSorterByCorner implements Comparator<MyHierPin> {
		String side;
		OptimizerAlgo optAlgo;

		public PinSorterByCorner(String s, OptimizerAlgo algo) {
			side = s;
			optAlgo = algo;
		}

		public int compare(MyHierPin o1, MyHierPin o2) {
			APoint2D loc1 = o1.getWorldLoc();
			APoint2D loc2 = o2.getWorldLoc();

			// Start at top (or bottom) in the horizontal cases.
			if (side.equals("N") || side.equals("NE")) {
				if (optAlgo == OptimizerAlgo.CORNERLT) {
					if (loc1.getX() < loc2.getX()) {
						return -1;
					} else if (loc1.getX() > loc2.getX()) {
						return 1;
					}
				} else {
					if (loc1.getX() > loc2.getX()) {
						return -1;
					} else if (loc1.getX() < loc2.getX()) {
						return 1;
					}
				}
				if (loc1.getY() < loc2.getY()) {
					return 1;
				} else if (loc1.getY() > loc2.getY()) {
					return -1;
				}
			} else if (side.equals("E") || side.equals("SE")) {
				if (optAlgo == OptimizerAlgo.CORNERLT) {
					if (loc1.getY() < loc2.getY()) {
						return 1;
					} else if (loc1.getY() > loc2.getY()) {
						return -1;
					}
				} else {
					if (loc1.getY() > loc2.getY()) {
						return 1;
					} else if (loc1.getY() < loc2.getY()) {
						return -1;
					}
				}
				if (loc1.getX() < loc2.getX()) {
					return 1;
				} else if (loc1.getX() > loc2.getX()) {
					return -1;
				}
			} else if (side.equals("S") || side.equals("SW")) {
				if (optAlgo == OptimizerAlgo.CORNERLT) {
					if (loc1.getX() < loc2.getX()) {
						return -1;
					} else if (loc1.getX() > loc2.getX()) {
						return 1;
					}
				} else {
					if (loc1.getX() > loc2.getX()) {
						return -1;
					} else if (loc1.getX() < loc2.getX()) {
						return 1;
					}
				}
				if (loc1.getY() < loc2.getY()) {
					return -1;
				} else if (loc1.getY() > loc2.getY()) {
					return 1;
				}
			} else if (side.equals("W") || side.equals("NW")) {
				if (optAlgo == OptimizerAlgo.CORNERLT) {
					if (loc1.getY() < loc2.getY()) {
						return 1;
					} else if (loc1.getY() > loc2.getY()) {
						return -1;
					}
				} else {
					if (loc1.getY() > loc2.getY()) {
						return 1;
					} else if (loc1.getY() < loc2.getY()) {
						return -1;
					}
				}
				if (loc1.getX() < loc2.getX()) {
					return -1;
				} else if (loc1.getX() > loc2.getX()) {
					return 1;
				}
			}

			return 0;
		}
	}

	private static class PinSorterByClosestPin implements Comparator<MyHierPin> {
		APoint2D loc;

		public PinSorterByClosestPin(APoint2D avgLoc) {
			loc = avgLoc;
		}

		public int compare(MyHierPin o1, MyHierPin o2) {
			APoint2D loc1 = o1.getWorldLoc();
			APoint2D loc2 = o2.getWorldLoc();

			// Ascending distance from the cluster's average location, so the closest free pins are
			// used first.
			return Long.compare(loc.distance(loc1),loc.distance(loc2));
		}
	}

	// Return null if no valid pin is found.
	protected MyHierPin closestValidPin(int ithA, HashSet<MyHierPin> inUse) {
		MyHierPin p1 = mSetA.get(ithA);
		MyHierPin bestCandidate = null;
		long bestDist = 0;

		for(int jthB = 0; jthB < mSetB.size(); ++jthB) {
			MyHierPin candidate = mSetB.get(jthB);

			if (inUse.contains(candidate)) {
				continue;
			}

			if ((mCCF != null) && (!mCCF.canConnect(mSetA.get(ithA), mSetB.get(jthB)))) {
				continue;
			}

			long dist = calcDistance(p1, candidate);

			if (dist < bestDist || bestCandidate == null) {
				bestDist = dist;
				bestCandidate = candidate;
			}
		}

		return bestCandidate;
	}

	protected long calcDistance(MyHierPin p1, MyHierPin p2) {
		APoint2D p1Loc = p1.cachedPoint;
		APoint2D p2Loc = p2.cachedPoint;

		// Distance is the sum of the axis differences: (0,0) to (3,4) gives 7.
		return p1Loc.manhattanDistance(p2Loc);
	}

	/**
	 * Exchanging free pins i and j is allowed only when neither free pin is fixed and, with a
	 * can-connect function, each fixed pin may connect to the other's free pin.
	 */
	protected boolean canSwap(int i, int j) {
		if (mSetB.get(i).getPin().fixed()) return false;
		if (mSetB.get(j).getPin().fixed()) return false;

		if (mCCF == null) return true;

		if (!mCCF.canConnect(mSetA.get(i), mSetB.get(j))) return false;

		// There may be no element of set A at index j,
		// so the reverse check is skipped in that case.
		return ((j >= mSetA.size()) || (mCCF.canConnect(mSetA.get(j), mSetB.get(i))));
	}

	/**
	 * Succeeds when no matched lines cross and no other line touches the region between the two
	 * lines of a diff pair. Needs cached points and equal-length sets.
	 */
	public boolean isPerfect() {
		double cross = penalty();
		if (cross != 0) {
			ALog.logDebug("Cross %f", cross);
			return false;
		}

		List<ALine> lines = new LinkedList<ALine>();
		int n = mSetA.size();
		for(int i = 0; i < n; ++i) {
			lines.add(new ALine(mSetA.get(i).cachedPoint, mSetB.get(i).cachedPoint));
		}

		// If any diff pair lines cross another, then we fail
		List<APair<Integer,Integer>> diffPairs = new LinkedList<APair<Integer,Integer>>();
		for(int i=0; i<mSetA.size(); i++) {
			MyHierPin p = mSetA.get(i);
			if (p == null)
				continue;

			final DevicePath path = p.getPath();
			final Net net = p.getNet();
			final Net mateNet = Net.getDiffPairMate(net, path);

			if (mateNet==null)
				continue;

			for(int j=i+1; j<mSetA.size(); j++) {
				MyHierPin q = mSetA.get(j);

				if (q == null)
					continue;

				// Only the first mate found for each pin is recorded.
				if ( AUtil.equals(path, q.getPath()) && AUtil.equals(q.getNet(), mateNet)) {
					diffPairs.add(new APair<Integer,Integer>(i, j));
					break;
				}
			}
		}

		for(APair<Integer,Integer> pair : diffPairs) {
			int i = pair.getFirst();
			int j = pair.getSecond();
			ALine a = lines.get(i);
			ALine b = lines.get(j);

			// The quadrilateral joins both ends of the two pair lines, covering the area between
			// them.
			APolygon poly = new APolygon(new APoint2D[] { a.getP0(), a.getP1(), b.getP1(), b.getP0() } );
			for(int k = 0; k < n; ++k) {
				if (i==k || j==k)
					continue;
				ALine c = lines.get(k);
				// Each other line is turned into a flat three-point polygon so it can be tested
				// against the quadrilateral.
				APolygon poly2 = new APolygon(new APoint2D[] { c.getP0(), c.getP1(), c.getP0() } );
				if (poly.intersects(poly2)) {
					ALog.logDebug("Diff pair %s %s fail", mSetA.get(i), mSetA.get(j));
					return false;
				}
			}
		}

		return true;
	}
}
