/*
 * Assigns each loaded io pad to a bump, then rearranges those assignments to cut down
 * straight-line wire crossings. Callers add pins with loadFromPad and loadToPad, then call go. go
 * checks that both lists are non-empty and runs an Optimizer synchronously. Optimizer.run fixes
 * the pin order, records every pin location in port2Loc, and builds popSize Individuals. Each
 * Individual picks nearest-bump connections and then improves them with pairwise swaps in greedy.
 * getBest reads the result back as SchedConns. Progress goes to the static LoadListeners, so every
 * listener hears every instance.
 */
package com.velvevik.orbit.automation.router;

import com.google.common.collect.LinkedHashMultimap;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Stats;
import com.velvevik.acl.Stopwatch;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.ui.wb_route.RoutePersonalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Random;

public class RouterConnectionOptimizer {
	/**
	 * Io pads in the order they were loaded, until run sorts and shuffles them; this order later
	 * decides which pad claims a contested bump first.
	 */
	protected LinkedList<HierPort> fromPins = new LinkedList<>();

	protected LinkedList<HierPort> toPins = new LinkedList<>();

	protected HashMap<Net, Integer> net2IOPads = new HashMap<>();

	protected HashMap<HierPort, Net> ioPad2Net = new HashMap<>();

	/**
	 * Filled by determinePortLoc before any Individual is built; IO2Bump looks up both endpoints
	 * here, so a pin with no entry (including a null bump) yields no line.
	 */
	protected HashMap<HierPort, APoint2D> port2Loc = new HashMap<>();

	protected ArrayList<Individual> population = new ArrayList<>();

	protected final static long clockTick = 3141592L;

	/**
	 * Fixed seed, so the random choices in determineTheOneToSwap and mutate repeat identically
	 * from run to run.
	 */
	protected Random mRandom = new Random(clockTick);

	/**
	 * Captured when the object is constructed; printMe uses it to convert internal lengths to
	 * microns.
	 */
	Db db = OrbitIO.getCurDb();

	Personality personality;

	protected boolean userStop = false;

	/**
	 * Set true by go and cleared at the end of Optimizer.run; the run is synchronous, so the flag
	 * is only false after the work has returned.
	 */
	protected boolean running = true;

	/**
	 * Static, like generations, so setParam changes these values for every optimizer, not just one
	 * instance.
	 */
	protected static long popSize = 1;

	protected static long generations = 4000;

	protected boolean mAllowSwapping = false;
	
	/**
	 * Selects which axis getPenalty measures: true scores the X offset, false scores the Y offset.
	 */
	boolean verticalInterface;

	 /**
	  * Static and shared by all instances; when set, run logs its description at the start of each
	  * optimization.
	  */
	 static EquivalentPersonalityFunction epf = null;

	public static void setEquivalentPersonalityFunction(EquivalentPersonalityFunction f)
	{
		epf = f;
	}

	public static interface EquivalentPersonalityFunction {
		boolean equivalent(Personality a, Personality b);
		String description();
	}

	// individual is defined as a list of connections between
	// a subset of the IO Pads and Bumps

	class IO2Bump {
		HierPort io;

		HierPort bump;
		
		public IO2Bump(IO2Bump io2Bump) {
			io = io2Bump.io;
			bump = io2Bump.bump;
		}

		public IO2Bump(HierPort io, HierPort bump) {
			this.io = io;
			this.bump = bump;
		}

		/**
		 * Returns null when either endpoint has no recorded location, for example an io pad left
		 * without a bump; callers treat null as "no wire to score or cross".
		 */
		protected ALine getLine() {
			ALine line = null;
			APoint2D ioLoc = port2Loc.get(io);
			APoint2D bumpLoc = port2Loc.get(bump);
			if (ioLoc != null && bumpLoc != null) {
				line = new ALine(ioLoc, bumpLoc);
			} else {
				line = null;
			}
			return line;
		}

		/**
		 * Scores only the offset across the interface, not the full length, and an unconnected
		 * side costs 0. Example: io (0,0) and bump (30,40) give 30 when verticalInterface is true
		 * and 40 when it is false.
		 */
		public long getPenalty() {
			if (io == null) {
				return 0;
			}
			if (bump == null) {
				return 0;
			}
			ALine l = new ALine(port2Loc.get(io), port2Loc.get(bump));
			if (verticalInterface)
				return (Math.abs(l.dX()));
			else
				return (Math.abs(l.dY()));
		}
	}

	/**
	 * contains is a linear equals scan, so loading n pads costs O(n²); a repeat is logged and
	 * dropped, which keeps one mapping per pad.
	 */
	public void loadFromPad(HierPort io) {
		if (!fromPins.contains(io)) {
			fromPins.add(io);
		} else {
			ALog.logInfo("ignoring duplicate io pad");
		}
	}

	public void loadToPad(HierPort bump) {
		if (!toPins.contains(bump)) {
			toPins.add(bump);
		} else {
			ALog.logInfo("ignoring duplicate bump");
		}
	}

	public void allowSwapping(boolean allowSwapping) {
		mAllowSwapping = allowSwapping;
	}

	public void setPersonality(Personality personality)
	{
		this.personality = personality;
	}
	
	public void stop() {
		userStop = true;
	}

	/**
	 * Static, so the values hold for every later run in any instance; popSize decides how many
	 * Individuals run builds.
	 */
	public static void setParam(long population, long numGenerations) {
		popSize = population;
		generations = numGenerations;
	}
	
	/**
	 * Orders pins by increasing distance from a fixed point, here the centre of the bumps'
	 * bounding box.
	 */
	static class CentroidSort implements Comparator<HierPort>
	{
		final APoint2D c;
		public CentroidSort(APoint2D c)
		{
			this.c = c;
		}
		
		@Override
		public int compare(HierPort arg0, HierPort arg1) {
			long d0 = arg0.getWorldLoc().distance(c);
			long d1 = arg1.getWorldLoc().distance(c);
			
			return Long.compare(d0, d1);
		}
	}

	public class Optimizer{
	
		/**
		 * The order matters: pins are fixed in order, bump nets are optionally detached, locations
		 * are recorded, and only then are Individuals built. Individuals read port2Loc and the
		 * candidate sorter needs it.
		 */
		public void run() {
			Stopwatch stopwatch=new Stopwatch();
			if (epf != null) {
				ALog.logInfo("Optimizing using %s personalitity equivalence", epf.description());
			}
			
			// The box covers only the bumps; go has already checked that there is at least one, so
			// the first iteration always seeds the corners.
			ARect bounds = new ARect();
			boolean first = true;
			for (HierPort hp: toPins)
			{
				APoint2D c = hp.getWorldLoc();
				if (first) {
					bounds.setLL(c);
					bounds.setUR(c);
					first = false;
				}
				else
				{
					bounds.expand(c);
				}
			}
			
			// Sorting first means the shuffle starts from an order set by position rather than by
			// load order. Both shuffles draw from one fixed-seed Random, so the resulting order
			// repeats between runs.
			Collections.sort(fromPins, new CentroidSort(bounds.center()));
			Collections.sort(toPins, new CentroidSort(bounds.center()));
			Random rand = new Random(314L);
			Collections.shuffle(fromPins, rand);
			Collections.shuffle(toPins, rand);
			// Only with swapping allowed are bumps stripped of their nets, because candidates are
			// then chosen by personality instead of by shared net.
			if (mAllowSwapping) {
				removeNetsOnBumps();
			}

			determinePortLoc();

			updateProgress(false, 0.0, "Starting Optimization");
			// Each Individual gets its own copies of the pin lists but shares port2Loc and mRandom
			// with the others.
			for (int i = 0; i < popSize; i++) {
				Individual ind = new Individual();
				ind.allowSwapping(mAllowSwapping);
				population.add(ind);
				ind.populate("", fromPins, toPins);
				ind.greedy();
			}
			stopwatch.stop();
			ALog.logInfo("Optimization time: "+Stopwatch.formatTime(stopwatch.elapsed()));
			running = false;
		}
	}

	/**
	 * Returns false without touching the design when either side has no pins. Otherwise it runs to
	 * completion on the calling thread and fires a final done event at 100%; rp only supplies the
	 * column names for the log message.
	 */
	public boolean go(RoutePersonalizer rp) {
		userStop = false;
		running = true;

		int numFrom = fromPins.size();
		int numTo = toPins.size();

		if (numFrom == 0) {
			ALog.logInfo("No optimization possible, as there are no io pads");
			return false;
		}
		if (numTo == 0) {
			ALog.logInfo("No optimization possible, as there are no bump pads");
			return false;
		}
		ALog.logInfo("There are %d %ss and %d %ss", numFrom, rp.getColumnFromName(), numTo, rp.getColumnToName());
		
		Optimizer o = new Optimizer();
		o.run();

		shutMeDown();
		return true;
	}

	protected void shutMeDown() {
		updateProgress(true, 1.0, "Optimization Finished");
	}

	/**
	 * Edits the design database: each bump's pin-template net is unmapped from its parent net in
	 * the last instance on its path, then replaced by the device template's unused net.
	 */
	protected void removeNetsOnBumps() {
		// remove ports from bump nets.
		for (HierPort toPad : toPins) {
			Net parentNet = NetMap.getParentNet(toPad.getPath().getLast(), toPad.getDPort().getPinTemplate().getNet());
			if (parentNet != null) {
				NetMap.unmap(toPad.getPath().getLast(), toPad.getDPort().getPinTemplate().getNet(), parentNet);
			}
			toPad.getDPort().getPinTemplate().setNet(toPad.getPath().getDeviceTemplate().getNetUnused());
		}
	}

	/**
	 * Ascending penalty, so the lowest-penalty Individual comes first.
	 */
	class PopulationSorter implements Comparator<Individual> {

		@Override
		public int compare(Individual arg0, Individual arg1) {
			return Double.compare(arg0.penalty, arg1.penalty);
		}
	}

	public static interface LoadListener {
		// called with the progress in percent, whether it is done, and a
		// status message
		void stats(int percent, boolean done, String data);
	}

	/**
	 * Needs at least one Individual, which means go must have returned true first; otherwise
	 * get(0) throws. Sorting reorders the shared population list in place.
	 */
	public ArrayList<SchedConn> getBest(Personality schedConnOwner) {
		Collections.sort(population, new PopulationSorter());
		population.get(0).printMe();
		return population.get(0).results(schedConnOwner);
	}

	protected void determinePortLoc() {

		for (HierPort ioPad : fromPins) {
			port2Loc.put(ioPad, new APoint2D(ioPad.getWorldLoc()));
		}
		for (HierPort bump : toPins) {
			port2Loc.put(bump, new APoint2D(bump.getWorldLoc()));
		}

	}

	protected static LinkedList<LoadListener> sLoadListener = new LinkedList<>();

	public static boolean addLoadListener(LoadListener l) {
		return sLoadListener.add(l);
	}

	public static boolean removeLoadListener(LoadListener l) {
		return sLoadListener.remove(l);
	}

	protected static void firePercentUpdate(int percent, boolean done, String data) {
		for (LoadListener l : sLoadListener) {
			l.stats(percent, done, data);
		}
	}

	/**
	 * Takes a fraction from 0 to 1; the cast truncates, so 0.999 is reported as 99.
	 */
	public static void updateProgress(boolean done, double percent, String data) {
		int iPercent = (int) (percent * 100);
		firePercentUpdate(iPercent, done, data);
	}
	
	class Individual
	{
		int mutateAttempt = 0;

		int mutateAccept = 0;

		/**
		 * One entry per io pad in fromPads order, built by setInitialConnections; the bump may be
		 * null, and the null checks elsewhere also allow a null io after swaps.
		 */
		ArrayList<IO2Bump> bestMapping = new ArrayList<>();

		/**
		 * Counting map in which a missing key reads as 0; incr ignores null keys, while decr
		 * stores whatever value results.
		 */
		class AHashToInteger<T> extends HashMap<T, Integer> {
			public void incr(T t) {
				if (t != null) {
					int num = value(t);
					num++;
					put(t, num);
				}
			}

			public void decr(T t) {

				int num = value(t);
				num--;
				put(t, num);
			}

			public int value(T t) {
				Integer num = get(t);
				int aNum = 0;
				if (num != null)
					aNum = num.intValue();
				return aNum;
			}

			public void set(T t, int num) {
				put(t, num);
			}

		}

		/**
		 * Number of mappings per bump; greedy fills it on entry, so it is empty until greedy runs.
		 */
		AHashToInteger<HierPort> numOnBump = new AHashToInteger<>();

		LinkedList<HierPort> fromPads = new LinkedList<>();

		LinkedList<HierPort> toPads = new LinkedList<>();

		/**
		 * Guava multimaps keeping insertion order with no duplicate pairs; toFromCandidates is the
		 * mirror of fromToCandidates, so either direction can be checked without a scan.
		 */
		LinkedHashMultimap<HierPort, HierPort> fromToCandidates = LinkedHashMultimap.create();

		LinkedHashMultimap<HierPort, HierPort> toFromCandidates = LinkedHashMultimap.create();

		boolean allowSwapping = false;

		double penalty;

		String myName;

		LinkedList<String> debugNets = new LinkedList<>();

		public void allowSwapping(boolean allowSwapping) {

			this.allowSwapping = allowSwapping;
		}

		/**
		 * Must be called once per Individual: the sets are appended, not replaced, and the
		 * candidate maps only grow. It leaves penalty holding the axis-offset score.
		 */
		public void populate(String myName, LinkedList<HierPort> fromPads, LinkedList<HierPort> toPads) {
			this.myName = myName;

			setSets(fromPads, toPads);
			setInitialConnections();
			determineScore();

		}

		/**
		 * Shared state between determinMapsToThisBump and doMove: doMove reads oneToSwap, so the
		 * bump must be examined first, and the same oneToSwap must still be set when a move is
		 * undone.
		 */
		LinkedList<IO2Bump> mapsToBumpBeingSwapped = new LinkedList<>();

		IO2Bump oneToSwap = null;

		protected void setSets(LinkedList<HierPort> ioPads, LinkedList<HierPort> bumps) {
			fromPads.addAll(ioPads);
			toPads.addAll(bumps);
		}

		/**
		 * Logs length statistics in microns over the connected mappings only; unconnected pads are
		 * skipped because they have no line.
		 */
		public void printMe() {
			Stats stats = new Stats();
			for (IO2Bump io2Bump: bestMapping)
			{
				if (io2Bump.getLine()!=null)
				stats.add(Math.abs(io2Bump.getLine().getLength()/Design.getInternalPerMicron(db)));
			}
			stats.go();
			ALog.logInfo(stats.toString());
		}

		/**
		 * Linear scan by identity that returns the first match, or null when the pad is absent or
		 * the value found is a null bump.
		 */
		protected HierPort getBump(HierPort ioPad) {
			for (int i = 0; i < bestMapping.size(); i++) {
				if (bestMapping.get(i).io == ioPad) {
					return bestMapping.get(i).bump;
				}
			}
			return null;
		}

		protected HierPort getIO(HierPort bumpPad) {
			for (int i = 0; i < bestMapping.size(); i++) {
				if (bestMapping.get(i).bump == bumpPad) {
					return bestMapping.get(i).io;
				}
			}
			return null;
		}

		IO2Bump getMapping(HierPort ioPad) {
			for (int i = 0; i < bestMapping.size(); i++) {
				if (bestMapping.get(i).io == ioPad) {
					return bestMapping.get(i);
				}
			}
			return null;
		}

		/**
		 * Collects every mapping currently on the bump before determineTheOneToSwap decides
		 * whether the bump is full.
		 */
		protected void determinMapsToThisBump(HierPort bump) {
			mapsToBumpBeingSwapped.clear();

			for (IO2Bump io2Bump : bestMapping) {
				if (io2Bump.bump == bump) {
					mapsToBumpBeingSwapped.add(io2Bump);
				}
			}

			determineTheOneToSwap(bump);

		}

		/**
		 * A bump is full when its mapping count equals the wire limit for its net; then one of its
		 * mappings is chosen at random to be moved out. Otherwise oneToSwap is null and a move
		 * simply adds a wire.
		 */
		protected void determineTheOneToSwap(HierPort bump) {
			int maxWiresPerBump = getWiresPerNet(bump.getSubstrateNet());
			// a full bump gives up a randomly chosen connection
			if (maxWiresPerBump == mapsToBumpBeingSwapped.size()) {
				int oneToMove = mRandom.nextInt(mapsToBumpBeingSwapped.size());
				oneToSwap = mapsToBumpBeingSwapped.get(oneToMove);
			} else {
				oneToSwap = null;
			}
		}

		/**
		 * Scores a move without applying it: ioA's current mapping and the displaced mapping are
		 * left out, then the new pair is added, plus the displaced io on ioA's old bump when there
		 * is one.
		 */
		protected double proposeMove(HierPort ioA, HierPort bumpB) {
			// generate and score a new set of assignments.
			double total = 0;

			IO2Bump mappingA = null;
			IO2Bump mappingB = null;
			determinMapsToThisBump(bumpB);
			for (IO2Bump io2Bump : bestMapping) {

				if (mappingA == null && io2Bump.io != null && io2Bump.io.equals(ioA)) {
					mappingA = io2Bump;
					continue;
				}

				if (io2Bump.equals(oneToSwap)) {
					mappingB = io2Bump;
					continue;
				} else {
					total += io2Bump.getPenalty();
				}
			}
			IO2Bump t1 = new IO2Bump(ioA, bumpB);
			total += t1.getPenalty();
			if (mappingB != null) {
				Objects.requireNonNull(mappingA);
				IO2Bump t2 = new IO2Bump(mappingB.io, mappingA.bump);
				total += t2.getPenalty();
			}

			return total;
		}

		/**
		 * Only logs "problem" when two mappings share a bump while their io nets differ, or when
		 * personalities disagree; it returns true in every case.
		 */
		protected boolean validate() {
			for (IO2Bump io2Bump : bestMapping) {
				if (io2Bump.io == null || io2Bump.bump == null)
					continue;
				Net bumpNet = io2Bump.io.getSubstrateNet();
				for (IO2Bump other : bestMapping) {
					if (other.io == null || other.bump == null)
						continue;
					if (other.bump.equals(io2Bump.bump)) {
						if (other.io.getSubstrateNet() != bumpNet) {
							ALog.logInfo("problem");
						}
					}
				}
			}
			for (IO2Bump io2Bump : bestMapping) {
				if (io2Bump.io == null || io2Bump.bump == null)
					continue;
				Personality pB = io2Bump.bump.getPin().getPersonality();
				Personality pI = io2Bump.io.getPin().getPersonality();
				if (!samePersonality(pB, pI)) {
					ALog.logInfo("problem");
				}
			}
			return true;
		}

		/**
		 * With a displaced mapping, the two bumps are exchanged so counts stay the same; without
		 * one, ioA just moves. Calling it again with the old bump and the same oneToSwap reverses
		 * either case exactly, which mutate relies on.
		 */
		protected void doMove(HierPort ioA, HierPort bumpB) {
			IO2Bump mappingA = null;
			for (IO2Bump io2Bump : bestMapping) {

				if (mappingA == null && io2Bump.io != null && io2Bump.io.equals(ioA)) {
					mappingA = io2Bump;
					continue;
				}
			}

			if (oneToSwap != null) {
				Objects.requireNonNull(mappingA);
				HierPort temp = mappingA.bump;
				mappingA.bump = oneToSwap.bump;
				oneToSwap.bump = temp;
			} else {
				Objects.requireNonNull(mappingA);
				mappingA.bump = bumpB;
			}

		}

		public Cost costOf(IO2Bump candidate, IO2Bump ignore) {
			Cost cost = new Cost();

			int num = 0;
			ALine l = candidate.getLine();
			if (l == null)
				return cost;
			long totalLength = 0;
			for (int i = 0; i < bestMapping.size(); i++) {
				IO2Bump mapping = bestMapping.get(i);
				if (ignore.equals(mapping)) {
					// the ignored mapping also contributes the candidate's
					// length
					totalLength += l.getLength();
				}
				ALine c = mapping.getLine();
				if (c == null)
					continue;
				totalLength += c.getLength();
				if (l.crossIntersects(c)) {
					num++;
				}
			}
			cost.crosses = num;
			cost.length = totalLength;
			return cost;
		}

		/**
		 * Checks the candidate relation only for the side that gains a new partner; a pair in
		 * which neither mapping is fully connected passes unchecked. A null bBump fails the
		 * lookup.
		 */
		public boolean canSwap(IO2Bump a, IO2Bump b) {
			// determine whether the connections of a and b can be swapped
			HierPort aIO = a.io;
			HierPort aBump = a.bump;
			HierPort bIO = b.io;
			HierPort bBump = b.bump;

			if (aIO != null && aBump != null) {
				// connected connection
				if (bIO != null) {
					// two connected connnections, are swappable
					// if tosubstratenets are the same
					if (!fromToCandidates.get(aIO).contains(bBump)) {
						return false;
					}
					return true;
				}

				if (bBump != null) {
					// need to make sure bump that is going to move is
					// connectable with aIO
					if (!toFromCandidates.get(bBump).contains(aIO))

					{
						return false;
					}
					return true;
				}
			}
			if (bIO != null && bBump != null) {
				// connected connection as A
				if (aIO != null) {
					// two connected connnections, are swappable
					// if to substrate nets are the same
					if (!fromToCandidates.get(aIO).contains(bBump)) {
						return false;
					}
					return true;
				}
				if (aBump != null) {
					// need to make sure from aBump is connectable with bIO
					if (!toFromCandidates.get(aBump).contains(bIO))

					{
						return false;
					}
					return true;
				}
			}

			return true;
		}

		public int numConnected(HierPort bump) {
			return numOnBump.value(bump);
		}

		/**
		 * Exchanges every wire on a.bump with every wire on b.bump, keeps the result only if the
		 * total crossing count strictly drops, and otherwise puts every wire back. The per-bump
		 * counts are exchanged only when the change is kept.
		 */
		protected int doSwapsOnBumpContainingMultipleWires(IO2Bump a, IO2Bump b) {
			if (a.bump == null || b.bump == null)
				return 0;
			if (a.bump == b.bump)
				return 0;
			if (!samePersonality(a.bump.getPin().getPersonality(), b.bump.getPin().getPersonality()))
				return 0;

			// Also resets the penalty field to the crossing count, so if the swap is rejected
			// penalty still describes the restored layout.
			double before = determineScoreByCrossing();

			HierPort aBump = new HierPort(a.bump);
			HierPort bBump = new HierPort(b.bump);

			HashSet<IO2Bump> toABuff = new HashSet<>(2);
			HashSet<IO2Bump> toBBuff = new HashSet<>(2);

			for (IO2Bump io2Bump : bestMapping) {
				if (io2Bump.bump == null)
					continue;
				if (io2Bump.bump.equals(aBump)) {
					toABuff.add(io2Bump);
					continue;
				}

				if (io2Bump.bump.equals(bBump)) {
					toBBuff.add(io2Bump);
					continue;
				}

			}

			IO2Bump toA[] = toABuff.toArray(new IO2Bump[toABuff.size()]);
			IO2Bump toB[] = toBBuff.toArray(new IO2Bump[toBBuff.size()]);

			int onA = numConnected(a.bump);
			int onB = numConnected(b.bump);

			HierPort temp = a.bump;
			for (IO2Bump io2Bump : toA) {
				io2Bump.bump = b.bump;
			}
			for (IO2Bump io2Bump : toB) {
				io2Bump.bump = temp;
			}
			boolean better = false;

			// Comparing against before is enough, so counting can stop once it passes before.
			// Example: with before 5 the scan stops at the 6th crossing, and 6 >= 5 is rejected.
			long after = determineScoreByCrossingLimit((long) before);

			if (after >= before) {
				HierPort temp1 = b.bump;
				HierPort temp2 = a.bump;
				for (IO2Bump io2Bump : toA) {
					io2Bump.bump = temp1;
				}
				for (IO2Bump io2Bump : toB) {
					io2Bump.bump = temp2;
				}
				// leave well enough alone
			} else {
				penalty = after;
				better = true;
				numOnBump.set(aBump, onB);
				numOnBump.set(bBump, onA);
			}
			if (better)
				return 1;
			return 0;
		}

		/**
		 * Compares the net of the first io found on each bump; a bump with no io counts as
		 * matching, so the result is true.
		 */
		protected boolean everybodyOnSameNet(IO2Bump a, IO2Bump b) {
			Net aNet = null;
			for (IO2Bump io2Bump : bestMapping) {
				if (io2Bump.bump == a.bump && io2Bump.io != null) {
					aNet = io2Bump.io.getSubstrateNet();
					break;
				}
			}
			if (aNet != null) {

				for (IO2Bump io2Bump : bestMapping) {
					if (io2Bump.bump == b.bump && io2Bump.io != null) {
						Net bNet = io2Bump.io.getSubstrateNet();
						if (bNet != aNet)
							return false;
						return true;
					}
				}
			}

			return true;
		}

		protected class Cost {
			int crosses = 0;

			double length = 0;

			public Cost() {
			}

			/**
			 * Lexicographic: fewer crossings always wins, and length breaks only an exact tie.
			 */
			public boolean better(Cost other) {
				if (crosses < other.crosses)
					return true;
				if (crosses == other.crosses && length < other.length)
					return true;
				return false;
			}

		}

		/**
		 * Each pass tries every pair i<j of mappings once. It stops one full pass after the first
		 * pass with no accepted change, or after maxPass passes, whichever comes first.
		 */
		protected void greedy() {
			// this is a steepest descent algorithm
			// uses min(crossings)
			// for each connection from io Pad to Bump
			// find min (crossing pair)
			// find min length pair
			// go until no more crossings
			// iterate always until nothing gets better.

			int maxPass = 300;
			
			boolean lastPass = false;
			double totalImprove = 0;
			double lastImprove = 0;

			
			// Counts are rebuilt from the current mappings; a second call would add to the counts
			// left by the first.
			for (IO2Bump c : bestMapping) {
				if (c.bump != null)
					numOnBump.incr(c.bump);
			}

			for (int pass = 0; pass < maxPass; pass++) {
				double improve = 0;
				int size = bestMapping.size();
				// i try to move bump pads around so that they cross as little
				// as possible with the io pads
				// i need to keep the connection count right
				// don't swap the slots associated connected pads and
				// unconnected pads.
				for (int i = 0; i < size; i++) {

					for (int j = i + 1; j < size; j++) {
						if (i == j)
							continue;
						IO2Bump a = bestMapping.get(i);
						IO2Bump b = bestMapping.get(j);
						if (!canSwap(a, b)) {
							continue;
						}
						boolean canSwapIndividuals = true;
						// If either bump carries several wires and the nets differ, the whole
						// bumps are exchanged instead; same-net bumps fall through to the
						// single-wire swap.
						if (numConnected(a.bump) > 1 || numConnected(b.bump) > 1) {
							// swapping connections between affects on a
							// bump, must be handled differently.
							canSwapIndividuals = false;
							if (everybodyOnSameNet(bestMapping.get(i), bestMapping.get(j))) {
								// don't want to move any of these
								// connections if ever connection to this bump
								// belongs to the same net.
								canSwapIndividuals = true;
							} else if (doSwapsOnBumpContainingMultipleWires(bestMapping.get(i), bestMapping.get(j)) > 0) {
								totalImprove++;
								improve++;
							}
						}

						if (canSwapIndividuals) {
							ALine lA = a.getLine();
							ALine lB = b.getLine();
							if (lA == null && lB == null)
								continue;
							if (lA != null && lB != null) {
								// Two crossing segments are untangled by exchanging their bumps;
								// each bump keeps the same number of wires. The change is taken
								// without checking crossings against the other wires.
								if (lA.crossIntersects(lB)) {
									HierPort temp = a.bump;
									a.bump = b.bump;
									b.bump = temp;
									improve++;
									totalImprove++;
								}
							} else if (lA != null) {
								// Only a is connected and b is a spare bump, so a's io is offered
								// b's bump, measured with costOf against a's current wire.
								Cost oldC = costOf(a, a);
								if (b.bump != null) {
									IO2Bump proposed = new IO2Bump(a.io, b.bump);
									Cost newC = costOf(proposed, a);
									if (newC.better(oldC)) {
										HierPort temp = a.bump;
										a.bump = b.bump;
										b.bump = temp;
										improve++;
										totalImprove++;
										numOnBump.incr(b.bump);
										numOnBump.decr(a.bump);
									}
								} else {
									// b has an io but no bump, so the test is whether b's io would
									// do better on a's bump; the ios are exchanged instead of the
									// bumps.
									IO2Bump proposed = new IO2Bump(b.io, a.bump);
									Cost newC = costOf(proposed, a);
									if (newC.better(oldC)) {
										HierPort temp = a.io;
										a.io = b.io;
										b.io = temp;
										improve++;
										totalImprove++;
									}
								}
							} else {
								Cost oldC = costOf(b, b);
								if (a.bump != null) {
									IO2Bump proposed = new IO2Bump(b.io, a.bump);
									Cost newC = costOf(proposed, b);
									if (newC.better(oldC)) {
										HierPort temp = b.bump;
										b.bump = a.bump;
										a.bump = temp;
										improve++;
										totalImprove++;
										numOnBump.incr(a.bump);
										numOnBump.decr(b.bump);
									}
								} else {
									IO2Bump proposed = new IO2Bump(a.io, b.bump);
									Cost newC = costOf(proposed, b);
									if (newC.better(oldC)) {
										HierPort temp = b.io;
										b.io = a.io;
										a.io = temp;
										improve++;
										totalImprove++;
									}
								}
							}
						}

						// report progress whenever a swap was accepted
						if (lastImprove != totalImprove) {
							// Progress is the fraction of maxPass done so far, for example pass
							// 150 of 300 reports 50%, and it is sent only when this pair added an
							// accepted swap.
							int p = (int) ((double) pass / (double) maxPass * 100);
							String percent = p + "%";
							updateProgress(false, (double) pass / (double) maxPass, percent + " Accepted:" + totalImprove);
						}

						lastImprove = totalImprove;
					}
				}

				// The pass that follows the first pass without improvement is the last one, so the
				// method always finishes by validating.
				if (lastPass) {
					validate();
					return;
				}
				if (improve == 0) {
					if (lastPass) {
						updateProgress(true, 1.0, "Found Solution");
						validate();
						return;
					}
					lastPass = true;
				}
			}

		}

		/**
		 * Random local move: one io pad goes to one of its candidate bumps, displacing a wire if
		 * the bump is full, and the move is kept only when the crossing count strictly drops.
		 */
		public void mutate() {
			mutateAttempt++;
			// move a random io pad to a random candidate bump and keep the
			// move only if it reduces the crossings
			HierPort ioA = fromPads.get(mRandom.nextInt(fromPads.size()));
			HierPort bumpA = getBump(ioA);
			if (fromToCandidates.get(ioA).size() == 0) {
				return;
			}

			LinkedList<HierPort> list = AUtil.linkedList(fromToCandidates.get(ioA));
			HierPort bumpB = list.get(mRandom.nextInt(fromToCandidates.get(ioA).size()));

			double beforePenalty = determineScoreByCrossing();
			if (bumpA != bumpB) {
				determinMapsToThisBump(bumpB);
				doMove(ioA, bumpB);
				double afterPenalty = determineScoreByCrossing();
				boolean better = false;
				if (afterPenalty < beforePenalty) {
					better = true;
				}

				// Undoing depends on oneToSwap still holding the choice made by
				// determinMapsToThisBump, which doMove does not change.
				if (!better) {
					// undo the move
					doMove(ioA, bumpA);
				} else {
					mutateAccept++;
				}

			}

		}

		/**
		 * Produces one SchedConn per mapping, including unconnected pads, whose missing side is
		 * left unset.
		 */
		public ArrayList<SchedConn> results(Personality owner) {
			ArrayList<SchedConn> ret = new ArrayList<>();
			for (IO2Bump c : bestMapping) {
				SchedConn sc = new SchedConn();
				sc.setOwner(owner);
				if (c.io != null)
					sc.setPortA(c.io.getPath(), c.io.getDPort());
				if (c.bump != null)
					sc.setPortB(c.bump.getPath(), c.bump.getDPort());
				ret.add(sc);
			}
			return ret;
		}

		/**
		 * A missing bump passes null to the two-argument form.
		 */
		protected boolean samePersonality(IO2Bump a, IO2Bump b) {
			Personality aPersonality = null;
			Personality bPersonality = null;
			if (a.bump != null) {
				aPersonality = a.bump.getPin().getPersonality();
			}
			if (b.bump != null) {
				bPersonality = b.bump.getPin().getPersonality();
			}
			return samePersonality(aPersonality, bPersonality);
		}

		/**
		 * Returns true for every pair, so with swapping allowed every bump becomes a candidate for
		 * every io pad.
		 */
		protected boolean samePersonality(Personality a, Personality b) {
			return true;
		}

		/**
		 * Two stages: first the full candidate relation, then a first-come nearest-bump assignment
		 * in fromPads order.
		 */
		protected void setInitialConnections() {
			// determine all possible connections, no duplicates
			// allow for parallel nets on two different layers (the nets would
			// actually be the same net, but different mapped)
			// if two different nets have the a net combination that is
			// different from before, it is a new net combination
			int ioPadIdx = 0;
			int numIOPads = fromPads.size();
			for (HierPort ioPad : fromPads) {
				// populate connections
				Personality ioPadPersonality = ioPad.getPin().getPersonality();
				for (HierPort bumpPad : toPins) {
					if (allowSwapping) {
						Personality bumpPadPersonality = bumpPad.getPin().getPersonality();
						if (samePersonality(bumpPadPersonality, ioPadPersonality)) {
							fromToCandidates.put(ioPad, bumpPad);
							toFromCandidates.put(bumpPad, ioPad);
						}
					} else {
						// Without swapping, a pad may only use bumps that share its substrate net.
						if (ioPad.getSubstrateNet().equals(bumpPad.getSubstrateNet())) {
							fromToCandidates.put(ioPad, bumpPad);
							toFromCandidates.put(bumpPad, ioPad);
						}
					}
				}
				if (fromToCandidates.get(ioPad).isEmpty()) {
					ALog.logInfo(ioPad.getPin().getName() + " Can not find any bumps that are acceptable");
				}
				ioPadIdx++;
				int p = (int) ((double) ioPadIdx / (double) numIOPads * 100);
				// Reports only when the integer percent is a multiple of 5. Example: with 20 pads
				// every pad reports; with 7 pads only the last one, at 100, does.
				if (p % 5 == 0) {
					String percent = p + " %";
					updateProgress(false, (double) ioPadIdx / (double) numIOPads, percent + " Setting up Optimization");
				}
			}

			// now connect up each io pad to the closest bump that is
			// able to be connected to, allow for stacked nets and for
			// replicated nets to share common bumps.
			AHashToInteger<HierPort> wiresOnBump = new AHashToInteger<>();
			HashMap<HierPort, Net> bumpToNet = new HashMap<>();

			for (HierPort bump : toPads) {
				wiresOnBump.put(bump, 0);
				bumpToNet.put(bump, null);
			}

			updateProgress(false, 0.0, "Determining Initial Results");
			HierPort connectedBump;
			int unmappedIO = 0;
			// The limit used is the current pad's own wire limit, checked against the count
			// already on the bump. Example: with limit Two, the first two pads of net N share bump
			// X and the third skips it.
			for (HierPort ioPad : fromPads) {
				Net ioPadNet = ioPad.getSubstrateNet();
				int wiresPerBumpNeeded = getWiresPerNet(ioPad);
				connectedBump = null;
				// pick the nearest candidate bump that still has room and
				// carries no other net

				LinkedList<HierPort> candidates = AUtil.linkedList(fromToCandidates.get(ioPad));
				// Candidates are sorted by distance, so the first acceptable one is already the
				// nearest; the strict less-than below keeps the earlier bump on ties.
				Collections.sort(candidates, new CandidateBumpSorter(ioPad));
				HierPort bestBump = null;
				long bestDist = 0;
				for (HierPort bump : candidates) {
					int numOnBump = wiresOnBump.value(bump);
					if (numOnBump >= wiresPerBumpNeeded)
						continue;
					// A bump that already carries a net accepts only pads of that same net, so
					// nets never mix on one bump here.
					if (numOnBump > 0) {
						Net currentNet = bumpToNet.get(bump);
						if (!ioPadNet.equals(currentNet)) {
							continue;
						}
					}

					long thisDist = Math.abs(ioPad.getWorldLoc().distance(bump.getWorldLoc()));
					if (bestBump == null) {
						bestBump = bump;
						bestDist = thisDist;
						continue;
					}

					if (thisDist < bestDist) {
						bestBump = bump;
						bestDist = thisDist;
					}
				}
				connectedBump = bestBump;

				if (connectedBump != null) {
					wiresOnBump.incr(connectedBump);
					bumpToNet.put(connectedBump, ioPad.getSubstrateNet());
				} else {
					unmappedIO++;
				}
				// Pads with no room anywhere are still recorded with a null bump, so bestMapping
				// always has one entry per pad.
				IO2Bump con = new IO2Bump(ioPad, connectedBump);
				bestMapping.add(con);
			}

			if (unmappedIO == 1) {
				ALog.logWarn("There is " + unmappedIO + " IOPad that have no associated bump");
			}
			if (unmappedIO > 1) {
				ALog.logWarn("There are " + unmappedIO + " IOPads that have no associated bump");
			}
			validate();
		}

		/**
		 * Uses the limit of the first io pad whose ioPad2Net entry equals n, and falls back to 1
		 * when none matches.
		 */
		protected int getWiresPerNet(Net n) {

			// use the limit of the first io pad on this net

			for (HierPort ioPad : fromPads) {
				if (ioPad2Net.get(ioPad).equals(n)) {
					return getWiresPerNet(ioPad);
				}
			}

			return 1;
		}

		/**
		 * Maps the pin's MaxRoutesPerBump rule to a count: One to Four give 1 to 4 and All gives
		 * 100. No rule set, or any other value, gives 1.
		 */
		protected int getWiresPerNet(HierPort ioPad) {
			// the rule set of the io pad's pin gives the maximum wires per
			// bump
			int maxRoutesForNet = 1;
			{
				RuleSet rs = RuleSetMgr.getMyRuleSet(ioPad.getPin());
				Constraint.MaxRoutesPerBump mrp;
				if (rs == null)
					mrp = Constraint.MaxRoutesPerBump.One;
				else
					mrp = (Constraint.MaxRoutesPerBump) RuleSetMgr.getConstraintValue(rs, Constraint.MAX_WIRE_PER_PIN, null);
				if (mrp == Constraint.MaxRoutesPerBump.All) {
					maxRoutesForNet = 100;
				} else {
					if (mrp == Constraint.MaxRoutesPerBump.One) {
						maxRoutesForNet = 1;
					} else if (mrp == Constraint.MaxRoutesPerBump.Two) {
						maxRoutesForNet = 2;
					} else if (mrp == Constraint.MaxRoutesPerBump.Three) {
						maxRoutesForNet = 3;
					} else if (mrp == Constraint.MaxRoutesPerBump.Four) {
						maxRoutesForNet = 4;
					} else {
						maxRoutesForNet = 1;
					}
				}
			}
			return maxRoutesForNet;
		}

		protected void printNet(String prelude, Net n) {

			ArrayList<HierPort> thisNetsIOPads = new ArrayList<>();
			ArrayList<HierPort> thisNetsBumpPads = new ArrayList<>();

			for (HierPort io : fromPads) {
				if (ioPad2Net.get(io).equals(n)) {
					thisNetsIOPads.add(io);
				}
			}

			// collect the bumps connected to this net's io pads
			for (IO2Bump m : bestMapping) {
				if (thisNetsIOPads.contains(m.io) && !thisNetsBumpPads.contains(m.bump)) {
					thisNetsBumpPads.add(m.bump);
				}
			}
		}

		protected void addConnection(HierPort io, HierPort bump) {

			IO2Bump c = new IO2Bump(io, bump);
			bestMapping.add(c);
		}

		/**
		 * Sum of the axis offsets from getPenalty, stored in penalty; for example, offsets 30 and
		 * 10 give 40.
		 */
		protected double determineScore() {
			penalty = 0;
			for (int i = 0; i < bestMapping.size(); i++) {
				penalty += bestMapping.get(i).getPenalty();
			}
			return penalty;
		}

		/**
		 * Each unordered pair of lines is checked once, so 4 lines take 6 checks; pads with no
		 * line are skipped, and the result also overwrites the penalty field.
		 */
		protected double determineScoreByCrossing() {
			penalty = 0;
			ArrayList<ALine> lines = new ArrayList<>(bestMapping.size());
			for (int i = 0; i < bestMapping.size(); i++) {
				ALine lI = bestMapping.get(i).getLine();
				if (lI == null)
					continue;
				lines.add(lI);
			}
			for (int i = 0; i < lines.size(); i++) {
				ALine lI = lines.get(i);
				for (int j = i + 1; j < lines.size(); j++) {
					ALine lJ = lines.get(j);
					if (lI.crossIntersects(lJ)) {
						penalty++;
					}
				}
			}

			return penalty;
		}

		/**
		 * The local penalty hides the field, so unlike determineScoreByCrossing this leaves the
		 * Individual's score untouched.
		 */
		protected long determineScoreByCrossingLimit(long before) {
			long penalty = 0;
			ArrayList<ALine> lines = new ArrayList<>(bestMapping.size());
			for (int i = 0; i < bestMapping.size(); i++) {
				ALine lI = bestMapping.get(i).getLine();
				if (lI == null)
					continue;
				lines.add(lI);
			}
			for (int i = 0; i < lines.size(); i++) {
				ALine lI = lines.get(i);
				for (int j = i + 1; j < lines.size(); j++) {
					ALine lJ = lines.get(j);
					if (lI.crossIntersects(lJ)) {
						penalty++;
						if (penalty > before)
							return penalty;
					}
				}
			}

			return penalty;
		}

		/**
		 * Total absolute length of the connected lines, which also replaces the penalty field.
		 */
		protected double determineScoreByLength() {
			penalty = 0;
			for (int i = 0; i < bestMapping.size(); i++) {
				ALine lI = bestMapping.get(i).getLine();
				if (lI == null)
					continue;
				penalty += Math.abs(lI.getLength());
			}

			return penalty;
		}
	}

	/**
	 * Orders candidate bumps by straight-line length to one io pad; it depends on both ends being
	 * in port2Loc, because a null line would fail here.
	 */
	public class CandidateBumpSorter implements Comparator<HierPort> {

		final HierPort io;

		public CandidateBumpSorter(HierPort io) {
			this.io = io;
		}

		@Override
		public int compare(HierPort a, HierPort b) {
			// shorter connections to the io pad come first

			IO2Bump ioa = new IO2Bump(io, a);
			IO2Bump iob = new IO2Bump(io, b);

			ALine va = ioa.getLine();
			ALine vb = iob.getLine();

			// by the length of va, vb
			long aLength = Math.abs(va.getLength());
			long bLength = Math.abs(vb.getLength());
		
			return Long.compare(aLength,bLength);

		}

	}

}
