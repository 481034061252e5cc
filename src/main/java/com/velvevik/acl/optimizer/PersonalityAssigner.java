/*
 * Assigns port personalities to the selected pins of one substrate so that each personality gets a
 * share of pins set by its 'Assignment Ratio' constraint. assignSelectedMain loads the ratios and
 * the selected pins first, and loadCounts turns the ratios into per-personality pin quotas held in
 * PRatio.mCount. Without a base substrate, pins are dealt out by weighted random draws. A timed
 * swap search then spreads apart the pins of low-ratio personalities, working on in-memory maps
 * and writing back only at the end. With a base substrate, overlapping base devices are grouped
 * into clusters, each selected pin nearest to a base pin of the same personality name takes that
 * personality, and any pins left over are dealt out randomly.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.ALog;
import com.velvevik.acl.MutableInteger;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public class PersonalityAssigner {

	/**
	 * Wall-clock budget for the swap search in runRandomAssignment, in seconds; the default 10
	 * gives a 10000 ms loop.
	 */
	public static int RunSeconds = 10;

	/**
	 * Random mode that also overwrites pins which already have a personality.
	 */
	public static void assignSelectedRandomly(String dtName) {
		assignSelected(dtName, null, true);
	}
	
	public static void assignSelectedRandomly(String dtName, boolean replacePersonalityIfExist) {
		assignSelected(dtName, null, replacePersonalityIfExist);
	}

	public static void assignSelected(String dtName, String baseDtName) {
		assignSelected(dtName, baseDtName, true);
	}
	
	/**
	 * Every static entry point builds a fresh assigner, so per-run state such as mClusters starts
	 * empty.
	 */
	public static void assignSelected(String dtName, String baseDtName, boolean replacePersonalityIfExist) {
		PersonalityAssigner p = new PersonalityAssigner();
		p.assignSelectedMain(dtName, baseDtName, replacePersonalityIfExist);
	}

	/**
	 * Quota record for one personality. mCount is the number of pins still to give out and is
	 * filled by loadCounts. mAssigned counts pins actually given and is only reported in the log.
	 */
	protected static class PRatio implements Comparable<PRatio> {

		protected Personality mPersonality;
		protected long mRatio;
		protected long mCount;
		protected long mAssigned = 0;

		protected PRatio(Personality personality, long ratio) {
			mPersonality = personality;
			mRatio = ratio;
		}

		/**
		 * Orders by remaining quota, smallest first; runProximityAssignment sorts with it so the
		 * scarcest personalities pick their nearest pins first.
		 */
		@Override
		public int compareTo(PRatio other) {
			return Long.compare(mCount, other.mCount);
		}

	}

	/**
	 * A base-substrate device placed in world coordinates. mProximityPath must already be set when
	 * this is built, because the element path is prefixed with it.
	 */
	protected class ClusterElement {

		protected DevicePath mPath;
		protected Device mDevice;
		protected ARect mBound;
		protected APoint2D mLoc;

		protected ClusterElement(DevicePath path, Device device) {
			mPath = new DevicePath(mProximityPath, path);
			mDevice = device;
			mBound = device.getWorldBound(mPath.parentPath());
			mLoc = device.getWorldLoc(mPath.parentPath());
		}

	}

	/**
	 * Comparator that puts pins farther from the reference pin's local location first, because the
	 * arguments are reversed in Double.compare.
	 */
	public static class SortPort implements Comparator<PinInstance> {

		private APoint2D mLoc;

		public SortPort(PinInstance port) {
			mLoc = port.getLocalLoc();
		}

		@Override
		public int compare(PinInstance lhs, PinInstance rhs) {
			double distp0 = mLoc.distance(lhs.getLocalLoc());
			double distp1 = mLoc.distance(rhs.getLocalLoc());
			return Double.compare(distp1, distp0);
		}

	}

	private ArrayList<PRatio> mPRatios = new ArrayList<>();
	private ArrayList<PinInstance> mActivePorts = new ArrayList<>();
	/**
	 * Lists of clustered base devices, created on first use in setClusters; merged-away groups
	 * stay as empty lists, so indices do not shift.
	 */
	private ArrayList<ArrayList<ClusterElement>> mClusters = null;
	
	private Db mDb;
	private Substrate mSubstrate;
	private Substrate mProximity;
	private DevicePath mProximityPath;
	private boolean mReplace;
	
	public void assignSelectedMain(String dtName, String baseDtName) {
		assignSelectedMain(dtName, baseDtName, true);
	}

	/**
	 * The steps run in a fixed order: ratios, then selected pins, then the assignment, which needs
	 * both. Each failed check logs an error and returns before any pin is changed.
	 */
	public void assignSelectedMain(String dtName, String baseDtName, boolean replacePersonalityIfExist) {
		mDb = OrbitIO.getCurDb();
		mReplace = replacePersonalityIfExist;

		// Clears ports and ratios so that calling this twice on one instance does not count pins
		// or ratios again.
		reset();

		mSubstrate = Substrate.getSubstrate(mDb, dtName);
		if (mSubstrate == null) {
			ALog.logError("Substrate '%s' not found",dtName);
			return;
		}
		if (baseDtName != null) {
			mProximity = Substrate.getSubstrate(mDb, baseDtName);
			if (mProximity == null) {
				ALog.logError("Substrate '%s' not found",baseDtName);
				return;
			}
		} else {
			mProximity = null;
		}

		int totalRatio = loadRatioPersonalities();
		if (totalRatio == 0) {
			ALog.logError("There is no valid 'Assignment Ratio' personality defined for substrate  '%s'",dtName);
			return;
		}

		if (!loadActivePorts()) {
			ALog.logError("No ballpads were selected."); 
			return;
		}

		if (mProximity == null) {
			runRandomAssignment(totalRatio);
		} else {
			runProximityAssignment(totalRatio);
		}

		for (PRatio r : mPRatios) {
			ALog.logInfo("Assigned %d pins to %s whose ratio is %d.", r.mAssigned, r.mPersonality.getName(), r.mRatio);
		}
	}

	private void reset() {
		mActivePorts.clear();
		mPRatios.clear();
	}

	/**
	 * Snapshot of pin world locations and working personalities, used by the swap search so that
	 * trial swaps never touch the database.
	 */
	HashMap<HierPin, APoint2D> mPortToLoc = new HashMap<>();
	HashMap<HierPin, Personality> mDevicePathPortToPersonality = new HashMap<>();
	ArrayList<HierPin> mActiveDPPs = new ArrayList<>();
	/**
	 * Personalities whose ratio is at most 2; only pins holding one of these are scored and
	 * swapped.
	 */
	LinkedList<Personality> mSmallPersonality = new LinkedList<>();

	/**
	 * Copies each pin's path, world location and current personality into the maps, so it must run
	 * after assignRandomly has set personalities. A personality is added to mSmallPersonality
	 * once, even when many pins share it.
	 */
	protected void createOutOfDBStructures(ArrayList<PinInstance> ports) {
		mPortToLoc.clear();
		mDevicePathPortToPersonality.clear();
		for (PinInstance port : ports) {
			HierPin dpp = new HierPin(port.getDevice().getADevicePath(), port);
			mActiveDPPs.add(dpp);
			mPortToLoc.put(dpp, new APoint2D(dpp.getWorldLoc()));
			Personality p = dpp.getPin().getPersonality();
			mDevicePathPortToPersonality.put(dpp, p);
			Constraint<Long> c = Constraint.getConstraint(mDb, p, Constraint.PORT_ASSIGN_RATIO);
			if (c == null) {
				continue;
			}
			long r = c.getValue();
			if (r > 2) {
				continue;
			} 
			if (mSmallPersonality.contains(p)) {
				continue;
			}
			mSmallPersonality.add(p);
		}
		String s = "";
		for (Personality p : mSmallPersonality) {
			s += p.getName() + " ";
		}
		ALog.logInfo("Distributing " + s);
	}

	/**
	 * Exchanges the two entries in the working map; a second call with the same pair undoes the
	 * swap.
	 */
	private void swapPersonalities(HierPin dppI, HierPin dppJ) {

		Personality pI = mDevicePathPortToPersonality.get(dppI);
		Personality pJ = mDevicePathPortToPersonality.get(dppJ);

		mDevicePathPortToPersonality.remove(dppI);
		mDevicePathPortToPersonality.remove(dppJ);

		mDevicePathPortToPersonality.put(dppI, pJ);
		mDevicePathPortToPersonality.put(dppJ, pI);
	}

	/**
	 * History recording is switched off for the run and back on after the final write.
	 */
	private void runRandomAssignment(long totalRatio){

		OrbitIO.getCurDb().setHistoryEnabled(false);

		loadCounts(totalRatio);
		assignRandomly(mActivePorts);
		createOutOfDBStructures(mActivePorts);

		LinkedList<Long> distances = avgDistanceToNearestNeighbor(mActiveDPPs);
		double expectedAverage = 0;
		for (Long dist : distances) {
			expectedAverage += dist;
		}
		expectedAverage /= distances.size();

		// Start doing multiple random swaps.
		double bestScore = score(mActiveDPPs, expectedAverage);

		UserCommands.unselectAll();
		long runTime = 1000L * RunSeconds;
		long startTime = System.currentTimeMillis();
		long endTime = startTime + runTime;
		long attempts = 0;
		long accepted = 0;
		long failureStreak = 0;
		while (true) {
			if (System.currentTimeMillis() >= endTime) {
				break;
			}

			// pick two random pins.
			int ith = (int) (Math.random() * mActiveDPPs.size());
			HierPin dppI = mActiveDPPs.get(ith);
			int jth = (int) (Math.random() * mActiveDPPs.size());
			HierPin dppJ = mActiveDPPs.get(jth);

			Personality pi = mDevicePathPortToPersonality.get(dppI);
			Personality pj = mDevicePathPortToPersonality.get(dppJ);

			// A swap is tried only when at least one side holds a small personality, since only
			// those pins affect the score.
			if (pi == pj || (!mSmallPersonality.contains(pi) && !mSmallPersonality.contains(pj))) {
				continue;
			}

			attempts++;
			swapPersonalities(dppI, dppJ);
			double thisScore = score(mActiveDPPs, expectedAverage);

			// Only strict improvements are kept, so a swap that leaves the score equal is rolled
			// back and counts toward the failure streak.
			if (thisScore > bestScore) {

				// Accept the change.
				bestScore = thisScore;
				accepted++;
				failureStreak = 0;
			} else {

				// Revert back by swapping again.
				failureStreak++;
				swapPersonalities(dppI, dppJ);
				// Ends early after more than 16 rejections in a row per pin, for example more than
				// 800 with 50 pins.
				if (failureStreak > mActiveDPPs.size() * 16) {
					break;
				}
			}
		}

		// Record the score.
		ALog.logInfo("Attempted: " + attempts + " Accepted: " + accepted + " Score: " + bestScore);

		// Accept the best config.
		for (HierPin dpp : mActiveDPPs) {
			Personality p = mDevicePathPortToPersonality.get(dpp);
			dpp.getPin().assignToPersonality(p);
		}
		
		OrbitIO.getCurDb().setHistoryEnabled(true);
	}

	private void runProximityAssignment(long totalRatio){

		loadCounts(totalRatio);
		Collections.sort(mPRatios);

		mProximityPath = null;
		// Finds an instance path in the base substrate whose last device's parent belongs to the
		// target substrate; if several match, the last one wins, and if none match an empty path
		// is used.
		for (DevicePath path : mProximity.getInstancePaths()) {
			Device d = path.getLast();
			if (d.getParent().getSubstrate() == mSubstrate) {
				mProximityPath = new DevicePath(path);
			}
		}
		if (mProximityPath == null) {
			mProximityPath = new DevicePath();
		}
		setClusters();

		ArrayList<PinInstance> assigned = new ArrayList<>();

		for (PRatio r : mPRatios) {
			assignClosest(r, assigned);
		}

		// Pins that no base pin claimed go to the random draw, which uses the quotas still left in
		// mCount.
		int size = mActivePorts.size();
		if (assigned.size() < size) {
			ArrayList<PinInstance> ports = new ArrayList<>();
			for (int i = 0; i < size; ++i) {
				PinInstance p = mActivePorts.get(i);
				if (!assigned.contains(p)) {
					ports.add(p);
				}
			}
			assignRandomly(ports);
		}
	}

	/**
	 * Works in rounds over the clusters, and each cluster gives at most one pin per round. The
	 * round repeats while the last non-null cluster visited still returned true. The method stops
	 * as soon as the quota is used up.
	 */
	private void assignClosest(PRatio r, ArrayList<PinInstance> assigned) {

		ArrayList<PinInstance> picked = new ArrayList<>();

		DevicePath substratePath = mProximityPath.getParent();

		boolean assign = true;
		while(assign) {
			for (ArrayList<ClusterElement> eList : mClusters) {
				if (eList == null) {
					continue;
				}
				assign = assignPort(r, eList, assigned, picked, substratePath);
				if (r.mCount == 0) {
					return;
				}
			}
		}
	}

	/**
	 * Takes the first pin in the cluster whose personality name matches r's, ignoring case. It
	 * gives that personality to the closest selected pin that is still unassigned, measured in
	 * world coordinates under the base path's parent. It returns false when no pin in the cluster
	 * matches.
	 */
	private boolean assignPort(PRatio r, ArrayList<ClusterElement> eList, ArrayList<PinInstance> assigned, ArrayList<PinInstance> picked, DevicePath substratePath) {
		int size = mActivePorts.size();

		for (ClusterElement e : eList) {
			for (PinInstance dp : e.mDevice.getPins()) {

				if (picked.contains(dp)) {
					continue;
				}
				Personality p = dp.getPersonality();
				if (p == null || !p.getName().equalsIgnoreCase(r.mPersonality.getName())) {
					continue;
				}

				// Find closest port to it.
				long bestDist = Long.MAX_VALUE;
				int bestIndex = -1;
				APoint2D loc = dp.getWorldLoc(e.mPath);
				for (int i = 0; i < size; i++) {
					PinInstance port = mActivePorts.get(i);
					if (assigned.contains(port)) {
						continue;
					}
					DevicePath activePath = substratePath.withChild(port.getDevice());
					long dist = port.getWorldLoc(activePath).distance(loc);
					if (dist < bestDist){
						bestDist = dist;
						bestIndex = i;
					}
				}
				PinInstance port = mActivePorts.get(bestIndex);
				port.assignToPersonality(r.mPersonality);
				r.mCount--;
				r.mAssigned++;
				assigned.add(port);
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Greedy grouping by bounding-box overlap, done one device at a time. A device that touches
	 * several groups joins the first one, and each later touching group is moved into it and left
	 * empty. Devices without pins are skipped.
	 */
	private void setClusters(){

		for (DevicePath path : mProximity.getInstancePaths()) {
			Device d = path.getLast();
			if (!d.getPins().hasNext()) {
				continue;
			}

			ClusterElement element = new ClusterElement(path, d);

			// Overlap check with List of ClusterElements.
			int custerGroupIndex = -1;
			if (mClusters == null) {
				mClusters = new ArrayList<ArrayList<ClusterElement>>();
			}
			
			for (int groupIndex = 0; groupIndex < mClusters.size(); groupIndex++) {
				boolean touch = false;
				ArrayList<ClusterElement> eList = mClusters.get(groupIndex);
				if (eList == null) {
					eList = new ArrayList<ClusterElement>();
				}
				for (ClusterElement e : eList) {
					if (e.mBound.intersects(element.mBound)) {
						touch = true;
						break;
					}
				}
				if (touch) {
					if (custerGroupIndex == -1) {
						custerGroupIndex = groupIndex;
						eList.add(element);
					} else {
						mClusters.get(custerGroupIndex).addAll(eList);
						mClusters.get(groupIndex).clear();
					}
				}
			}
			if (custerGroupIndex == -1) {
				ArrayList<ClusterElement> eList = new ArrayList<ClusterElement>();
				eList.add(element);
				mClusters.add(eList);
			}
		}

	}

	private void assignRandomly(ArrayList<PinInstance> ports) {

		if (ports.isEmpty()) {
			return;
		}
		
		int total = 0;
		for (int i = 0; i < mPRatios.size(); i++) {
			total += mPRatios.get(i).mRatio;
		}

		// Shuffling first means that, when the quotas fill up, it is not always the same pins that
		// fall to the larger personalities.
		Collections.shuffle(ports);
		for (PinInstance port : ports) {

			boolean assigned = false;
			while(!assigned) {

				// Draws a number below the ratio total and walks the running sum to pick a
				// personality. With ratios 3 and 1, draws 0 to 2 pick the first and 3 picks the
				// second. A personality whose quota is used up makes the loop draw again.
				int candidate = (int) (Math.random() * total);
				int start = 0;
				PRatio block = null;
				for (int i = 0; i < mPRatios.size(); i++) {
					start += mPRatios.get(i).mRatio;
					if (candidate < start) {
						block = mPRatios.get(i);
						break;
					}
				}

				if (block.mCount > 0) {
					port.assignToPersonality(block.mPersonality);
					block.mCount--;
					block.mAssigned++;
					assigned = true;
				}
			}
		}
	}

	/**
	 * Returns one distance per pin that holds a small personality; pins of other personalities add
	 * nothing.
	 */
	private LinkedList<Long> avgDistanceToNearestNeighbor(ArrayList<HierPin> ports) {

		LinkedList<Long> distances = new LinkedList<Long>();

		for (HierPin dpp : ports) {

			Personality p = mDevicePathPortToPersonality.get(dpp);
			if (!mSmallPersonality.contains(p)) {
				continue;
			}

			// Find the closest port with same personality as me.
			long dist = distanceToClosestPortOfMyPersonality(ports, dpp);
			distances.add(dist);

		}
		return distances;
	}

	/**
	 * Personalities are compared by identity, and each distance is truncated to a whole number
	 * before the minimum is taken.
	 */
	private long distanceToClosestPortOfMyPersonality(ArrayList<HierPin> ports, HierPin me) {

		Long bestDistance = null;
		Personality meP = mDevicePathPortToPersonality.get(me);
		APoint2D myPos = mPortToLoc.get(me);
		for (HierPin dpp : ports) {
			if (dpp == me) {
				continue;
			}
			Personality p = mDevicePathPortToPersonality.get(dpp);
			if (meP != p) {
				continue;
			}

			APoint2D dppLoc = mPortToLoc.get(dpp);
			long distance = (long) dppLoc.distance(myPos);
			if (bestDistance == null) {
				bestDistance = distance;
			} else {
				bestDistance = Math.min(distance, bestDistance);
			}

		}
		return bestDistance;
	}

	/**
	 * Area of the smallest rectangle that holds the world locations of all the given pins.
	 */
	protected double deriveArea(ArrayList<PinInstance> ports) {
		ARect r = null;
		for (PinInstance p : ports) {
			APoint2D pt = p.getWorldLoc(p.getDevice().getADevicePath());
			if (r == null) {
				r = new ARect(pt, pt);
			} else {
				r.expand(pt);
			}
		}
		return r.area();
	}

	private double score(ArrayList<HierPin> ports, double expectedAverage) {
		LinkedList<Long> distances = avgDistanceToNearestNeighbor(ports);
		double currentAvg = 0;
		for (Long dist : distances) {
			currentAvg += dist;
		}
		currentAvg /= distances.size();
		return currentAvg;
	}

	/**
	 * Integer division rounds each quota down, and the shortfall goes to the highest ratio, where
	 * the first one wins on a tie. For example, ratios 3 and 1 over 10 pins give 7 and 2, and the
	 * missing pin lifts the first to 8.
	 */
	private void loadCounts(long totalRatio) {

		// Assign based on the ratio.
		int portCount = mActivePorts.size();
		int total = 0;
		PRatio highestRatio = null;
		for (PRatio r : mPRatios) {
			r.mCount = r.mRatio * portCount / totalRatio;
			total += r.mCount;

			if (highestRatio == null || highestRatio.mRatio < r.mRatio) {
				highestRatio = r;
			}
		}
		if (total < portCount) {
			int leftOver = portCount - total;
			ALog.logInfo("Can not evenly distribute personalities to %d pins. Assign %d more pins to %s.", portCount, leftOver, highestRatio.mPersonality.getName());
			highestRatio.mCount += leftOver;
		}
	}

	/**
	 * Keeps a pin only if it is selected and its device belongs to the target substrate; when not
	 * replacing, pins that already have a personality are skipped.
	 */
	private boolean loadActivePorts() {

		Selection selects = Design.getSelection(mDb);
		
		for (PinInstance dp : mDb.getObjects(PinInstance.class)) {
			if (!mReplace && dp.getPersonality() != null) {
				continue;
			}

			Device parent = dp.getDevice();
			Substrate s = parent.getSubstrate();
			if (s != mSubstrate) {
				continue;
			}
			
			if (!selects.contains(dp)) {
				continue;
			}
			mActivePorts.add(dp);
		}
		return !mActivePorts.isEmpty();
	}

	/**
	 * Collects PORT personalities from every device template of the substrate that has a ratio
	 * constraint above zero. It returns the sum of those ratios cast to int, and 0 means no usable
	 * ratio was found.
	 */
	private int loadRatioPersonalities() {
		MutableInteger total = MutableInteger.create(0);
		for (DeviceTemplate devTemp : mSubstrate.getDeviceTemplates()) {
			Personality.getPersonalities(devTemp, Personality.Type.PORT).forEach((p) -> {
				Constraint<Long> c = Constraint.getConstraint(mDb, p, Constraint.PORT_ASSIGN_RATIO);
				if (c != null) {
					long ratio = c.getValue();
					if (ratio > 0) {
						mPRatios.add(new PRatio(p, ratio));
						total.set(total.get() + (int) ratio);
					}
				}
			});
		}
		return total.get();
	}

}
