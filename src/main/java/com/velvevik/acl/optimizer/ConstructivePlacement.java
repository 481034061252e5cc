/*
 * Places a set of child devices inside a parent device by greedy constructive search, scoring each
 * legal pose by the total net area reported by NetCoster and keeping the lowest. placeAll tries
 * device orderings, every permutation for up to four devices and otherwise an area-sorted order,
 * placing each device in turn at the parent's centre and at sites from an obstacle-edge
 * distributor with all rotations and, optionally, mirrors. For MEDIUM or EXHAUSTIVE search it then
 * re-places devices over an even site grid. PlaceInfos snapshots the original and best poses so
 * the result can be applied or the original restored. setPaths and setActiveDevices must run
 * before placeAll, and progress and improvement go to static listeners; separate entry points hand
 * the selection to a GreedyCluster instead.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.experimental.GreedyCluster;
import com.velvevik.orbit.automation.experimental.OrbitToComponent;

import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;

/**
 * An instance holds the state of one placement run: the devices to place, the parent they go on,
 * the obstacles already inside it, and the scores of the best pose and the best ordering found so
 * far.
 */
public class ConstructivePlacement {
	/**
	 * Devices to place. setActiveDevices replaces this with a copy sorted by ascending
	 * bounding-box area, and for more than four devices getSortedList re-sorts it in place.
	 */
	protected ArrayList<DevicePath>	mToBePlaced;

	/**
	 * Orders paths by ascending area of the last device's bounding box, so smaller devices come
	 * first. Equal areas compare as 0, and the stable Collections.sort keeps their input order.
	 */
	public static class SortSize implements Comparator<DevicePath> {

		@Override
		public int compare(DevicePath a, DevicePath b) {
			Device aLast = a.getLast();
			Device bLast = b.getLast();

			return Double.compare(aLast.getBB().area(), bLast.getBB().area());
		}
	}

	/**
	 * Uses the same ascending bounding-box area order; getSortedList uses it to build the first
	 * candidate ordering.
	 */
	public static class SortSmallToBig implements Comparator<DevicePath> {

		@Override
		public int compare(DevicePath a, DevicePath b) {
			Device aLast = a.getLast();
			Device bLast = b.getLast();

			return Double.compare(aLast.getBB().area(), bLast.getBB().area());
		}
	}

	/**
	 * Per-device record holding two poses. The pose seen at construction is written back by
	 * restore. The best pose is filled in by updateBest or updateBestWithCurrent and applied by
	 * setToBest or place.
	 */
	protected static class PlaceInfo {
		protected DevicePath	mPath	= null;
		protected APoint2D		mLoc	= new APoint2D();
		protected float			mRotate	= 0;
		protected boolean		mMirror	= false;
		protected boolean		mPlaced	= false;
		protected APoint2D		mBestL	= new APoint2D();
		protected float			mBestR	= 0;
		protected boolean		mBestM	= false;

		/**
		 * Used only for mBest, whose mPath stays null, so restore, setToBest, place and
		 * updateBestWithCurrent must not be called on it.
		 */
		protected PlaceInfo() {
		}

		/**
		 * Captures the device's state at this moment; setActiveDevices builds these before any
		 * search moves a device, so restore returns to the pre-run placement.
		 */
		protected PlaceInfo(DevicePath dp) {
			Device d = dp.getLast();
			mPath = dp;
			mLoc.setLoc(d.getLoc());
			mRotate = d.getRotate();
			mMirror = d.getMirror();
			mPlaced = d.getIsPlaced();
		}

		/**
		 * Records a pose supplied by the caller; updateBest passes the device's live location,
		 * rotation and mirror.
		 */
		protected void updateBest(APoint2D bestLoc, float bestRot, boolean bestMirror) {
			mBestL.setLoc(new APoint2D(bestLoc));
			mBestR = bestRot;
			mBestM = bestMirror;
		}

		protected void updateBestWithCurrent() {
			Device d = mPath.getLast();
			mBestL.setLoc(d.getLoc());
			mBestR = d.getRotate();
			mBestM = d.getMirror();
		}

		/**
		 * Called by initPlace before each device's search so a previous device's best pose never
		 * carries into the next.
		 */
		protected void resetBest() {
			mBestL.setLoc(0, 0);
			mBestR = 0;
			mBestM = false;
		}

		/**
		 * Puts back the pose and placed flag from construction; unlike place, it also resets the
		 * placed flag.
		 */
		protected void restore() {
			Device d = mPath.getLast();
			d.setLoc(new APoint2D(mLoc));
			d.setRotate(mRotate);
			d.setMirror(mMirror);
			d.setIsPlaced(mPlaced);
		}

		protected void setToBest() {
			Device d = mPath.getLast();
			d.setLoc(new APoint2D(mBestL));
			d.setRotate(mBestR);
			d.setMirror(mBestM);
		}

		/**
		 * Applies the best pose but leaves the placed flag as the search left it.
		 */
		protected void place() {
			Device d = mPath.getLast();
			d.setLoc(new APoint2D(mBestL));
			d.setRotate(mBestR);
			d.setMirror(mBestM);
		}
	}

	/**
	 * Holds one PlaceInfo per active device, in the order setActiveDevices received them, and
	 * applies each operation to all of them.
	 */
	protected static class PlaceInfos {
		ArrayList<PlaceInfo>	mPlaceInfoList	= new ArrayList<PlaceInfo>();
	
		protected void clear() {
			mPlaceInfoList.clear();
		}
	
		protected void add(DevicePath dp) {
			mPlaceInfoList.add(new PlaceInfo(dp));
		}
	
		protected void setToBest() {
			for (PlaceInfo info : mPlaceInfoList) {
				info.setToBest();
			}
		}
	
		/**
		 * Snapshots the current pose of every device as its best; called whenever a whole ordering
		 * beats the previous best score.
		 */
		protected void updateBestWithCurrent() {
			for (PlaceInfo pi : mPlaceInfoList) {
				pi.updateBestWithCurrent();
			}
		}
	
		protected void restore() {
			for (PlaceInfo p : mPlaceInfoList) {
				p.restore();
			}
		}
	
		protected void place() {
			for (PlaceInfo p : mPlaceInfoList) {
				p.place();
			}
		}
	}

	/**
	 * Adapter for GoodnessFinder: each getGoodness call runs placeList on the candidate ordering,
	 * and hasNext allows exactly mIterPasses evaluations.
	 */
	protected class PlaceGoodness extends GoodnessFinder.Goodness<DevicePath> {
		protected int		iterCount		= 0;
		protected boolean	foundOneSolution	= false;
	
		@Override
		public double getGoodness(AbstractList<DevicePath> list) {
			// The cast needs the candidate list to be an ArrayList; placeList returns -1 when any
			// device found no legal site.
			double score = placeList((ArrayList<DevicePath>) list);
			if (score != -1) {
				foundOneSolution = true;
			}
			return score;
		}
	
		@Override
		public boolean hasNext() {
			// Checks before incrementing, so with mIterPasses of 3 the calls return true, true,
			// true, then false.
			boolean next = iterCount < mIterPasses;
			iterCount++;
			return next;
		}
	}

	/**
	 * Routes every improved score from GoodnessFinder into updateBestPlaceList, which reports the
	 * improvement and snapshots the current poses.
	 */
	protected class PlacementFinder extends GoodnessFinder<DevicePath> {
	
		protected PlacementFinder(ArrayList<DevicePath> list, PlaceGoodness goodness) {
			super(list, goodness);
		}
	
		@Override
		public void updateResult(double newScore) {
			updateBestPlaceList(newScore);
		}
	}

	/**
	 * Receives progress as an integer percent, a done flag and a message; the same type serves
	 * both the load and the improvement listener lists.
	 */
	public interface LoadListener {
		void stats(int percent, boolean done, String data);
	}

	/**
	 * Clearances are in database units; canPlaceHere grows device bounds by each value minus one
	 * before testing, and the GreedyCluster entry points convert them to user units.
	 */
	protected long				mDevToDevClearance		= 0;
	protected long				mDevToParentClearance	= 0;
	/**
	 * Only read by placeSelectedFromNode, which converts it to user units for GreedyCluster.
	 */
	protected long				mTimetoRun				= 0;
	protected DevicePath		mPlaceOnPath;
	protected Device			mPlaceOn;
	protected DeviceTemplate	mPlaceOnTemplate;
	/**
	 * Set from the parent template's bounding box in setPaths; every containment test and site
	 * distributor uses it.
	 */
	protected ARect				mPlaceOnBound			= null;
	/**
	 * Placed children of the parent that lie inside its bound and are not being placed, plus
	 * devices placed so far in the current pass, since setEndingState appends each device it
	 * places.
	 */
	protected ArrayList<DevicePath>	mObstacles			= new ArrayList<DevicePath>();
	protected Constraint.SIPSearch	mSearch				= Constraint.SIPSearch.FAST;
	protected Boolean			mMirrorEnable			= false;
	protected SiteSearcher		mSiteSearcher			= null;
	protected Boolean			mAnnimation				= false;
	/**
	 * 0 unless set; placeSelectedFromNode maps the PLACEMENT_MODE constraint to 1 through 4 and
	 * passes it to GreedyCluster.
	 */
	protected long 				mPlacementMode			=0;
	protected SiteSearcher.Distributor<?>	mSiteDistributor	= null;
	private PlaceInfos			mPlaceInfos				= new PlaceInfos();
	private PlaceInfo			mBest					= new PlaceInfo();
	/**
	 * Total net area before any move, computed in init; the base for improvement percentages.
	 */
	private double				mStartingScore			= -1;
	/**
	 * Lowest score of a complete ordering so far; -1 means no ordering has succeeded.
	 */
	private double				mBestListScore			= -1;
	/**
	 * Best score of the device currently being searched; lower is better, and mScoredAlready tells
	 * whether it holds a real value.
	 */
	private double				mBestScore				= 0;
	private boolean				mScoredAlready			= false;
																		// minimum
																		// of 1
																		// guess
	private int					mIterPasses				= 1;
	/**
	 * 2 when search is MEDIUM or EXHAUSTIVE, else 1; relocateMe divides the progress step by it.
	 */
	private int					mTotalPasses			= 1;
	/**
	 * Progress fraction from 0 to 1, accumulated across searches and reported as a percent.
	 */
	private double				mCompleteRatio			= 0;
	private double				mStepRatio;
	protected NetCoster			mNetCoster				= new NetCoster();
	protected boolean			mNeedToUpdateConnects	= false;
	/**
	 * While true, the search only counts rotation and mirror trials into mActualIter so placeAll
	 * can size mStepRatio before the real pass.
	 */
	protected boolean			mJustCount				= false;
	protected int				mActualIter				= 0;
	protected boolean			mVerboseMode = true;



	/**
	 * Must be called before setActiveDevices and placeAll; determineObstacles, init and every site
	 * check read the fields set here.
	 */
	public void setPaths(DevicePath placeOnPath) {
		// TODO: we need to ensure that the domain of mPlaceOnPath is same as
		// the domain of the members of mToBePlaced.  
		// 设置mPlaceOn、mPlaceOnPath、mPlaceOnTemplate、mPlaceOnBound
		mPlaceOn = placeOnPath.getLast();
		mPlaceOnPath = new DevicePath(placeOnPath);
		mPlaceOnTemplate = mPlaceOn.getTemplate();
		mPlaceOnBound = mPlaceOnTemplate.getBB();
	}

	public boolean getAnimation () 
	{
		return mAnnimation;
	}

	public long getMode ()
	{
		return mPlacementMode;
	}

	public void setDevToDevClearance(long clearance) {
		mDevToDevClearance = clearance;
	}

	public void setDevToParentClearance(long clearance) {
		mDevToParentClearance = clearance;
	}

	public long getDevToDevClearance() {
		return mDevToDevClearance;
	}
	public long getDevToParentClearance() {
		return mDevToParentClearance;
	}
	
	public void setTimeToRun(long time) {
		mTimetoRun = time;
	}
	public long getTimeToRun() {
		return mTimetoRun;
	}

	public void setSearch(Constraint.SIPSearch search) {
		mSearch = search;
	}

	public void enableMirroring(boolean mirror) {
		mMirrorEnable = mirror;
	}

	protected void enableAnnimation(boolean annimation) {
		mAnnimation = annimation;
	}

	protected void setMode(long mode) {
		mPlacementMode = mode;
	}

	/**
	 * Builds the original-pose snapshots in the caller's order before sorting, so PlaceInfos and
	 * mToBePlaced may list devices differently; each PlaceInfo keeps its own path, so nothing
	 * depends on matching positions.
	 */
	public void setActiveDevices(ArrayList<DevicePath> devices) {
		mToBePlaced = new ArrayList<DevicePath>(devices);
		mPlaceInfos.clear();
		for (DevicePath dp : mToBePlaced) {
			mPlaceInfos.add(dp);
		}
		Collections.sort(mToBePlaced, new SortSize());
	}

	public void setVerboseMode(boolean verbose) {
		mVerboseMode = verbose;
	}


	/**
	 * Runs the whole search and leaves every device either at the best poses found or back at its
	 * original pose. Requires setPaths and setActiveDevices first, and a non-empty device list as
	 * the assertion checks.
	 */
	public void placeAll() {
		assert (mToBePlaced != null && !mToBePlaced.isEmpty());
		init();
	
		boolean solutionFound = false;
	
		mBestListScore = -1;
	
		int nDevices = mToBePlaced.size();
		// With at most four devices every ordering from NewPermuter is tried; larger sets use the
		// size-sorted ordering.
		int mMaxPermuterSize 	= 4;
		ArrayList<DevicePath> bestOrderList = new ArrayList<DevicePath>();
	
		determineObstacles();
	
		if (nDevices <= mMaxPermuterSize) {
			ArrayList<ArrayList<DevicePath>> lists = getPermutedLists(mToBePlaced);
			int iter = 0;
			mIterPasses = lists.size();
			mJustCount = true;
			mActualIter = 0;
			iter = 0;
			double score;
			// Counting pass on the first ordering: mJustCount makes each trial only increment
			// mActualIter, so mStepRatio becomes one progress step per trial. Example: one device,
			// two edges of two sites each and mirroring off give (1 centre + 4 sites) × 4
			// rotations = 20 trials, so each step adds 0.05.
			for (iter = 0; iter < 1; ++iter) {
				score = placeList(lists.get(iter));
			}
			mJustCount = false;
			mStepRatio = 1.0 / mActualIter;
			int preferredIter = 0;
			mActualIter = 0;
			// Each ordering is placed from scratch; the lowest total net area wins and its poses
			// are snapshotted by updateBestPlaceList. A -1 score means some device found no legal
			// site, and that ordering is ignored.
			for (iter = 0; iter < mIterPasses; ++iter) {
				score = placeList(lists.get(iter));
				if (score != -1) {
					if (!solutionFound || score < mBestListScore) {
						updateBestPlaceList(score);
						solutionFound = true;
						mBestListScore = score;
						preferredIter = iter;
					}
				}
			}
			bestOrderList.addAll(lists.get(preferredIter));
		} else
	
		{
			// getSortedList sorts mToBePlaced itself in place and returns it as the first list,
			// followed by a connectivity ordering and swapped variants.
			ArrayList<ArrayList<DevicePath>> lists = getSortedList(mToBePlaced);
			int iter = 0;
			mIterPasses = lists.size();
			mJustCount = true;
			mActualIter = 0;
			iter = 0;
			double score;
			for (iter = 0; iter < 1; ++iter) {
				score = placeList(lists.get(iter));
			}
			mJustCount = false;
			mStepRatio = 1.0 / mActualIter;
			int preferredIter = 0;
			mActualIter = 0;
			// Only the first, size-sorted ordering is scored here.
			for (iter = 0; iter < 1; ++iter) {
				score = placeList(lists.get(iter));
				if (score != -1) {
					if (!solutionFound || score < mBestListScore) {
						updateBestPlaceList(score);
						solutionFound = true;
						mBestListScore = score;
						preferredIter = iter;
					}
				}
			}
			// bestOrderList seeds the MEDIUM and EXHAUSTIVE refinement passes below.
			bestOrderList.addAll(lists.get(preferredIter));
		}
	
		// FAST stops here. MEDIUM re-places one device at a time with the other devices kept as
		// obstacles, and EXHAUSTIVE re-places all of them over the even site grid.
		if (mSearch == Constraint.SIPSearch.MEDIUM) {
			if (bestOrderList.isEmpty()) {
				bestOrderList.addAll(mToBePlaced);
			}
	
			solutionFound = findForceSitesOnParent(bestOrderList, solutionFound);
	
		} else if (mSearch == Constraint.SIPSearch.EXHAUSTIVE) {
			if (bestOrderList.isEmpty()) {
				bestOrderList.addAll(mToBePlaced);
			}
	
			solutionFound = findSitesOnParent(bestOrderList, solutionFound);
		}
	
		// restore resets pose and placed flag for every device; place applies the snapshotted best
		// pose.
		if (!solutionFound) {
			mPlaceInfos.restore();
			updateProgress(true, 100, "Failed to find new solution. Restore original placement.");
			initImprovementUpdate();
		} else {
			mPlaceInfos.place();
			String s = (nDevices > 1) ? " devices are" : " device is";
			updateProgress(true, 100, "All " + nDevices + s + " placed.");
		}
	}

	/**
	 * Registers the active devices and the parent with NetCoster, then records the starting net
	 * area; must run after setPaths and setActiveDevices because it reads mToBePlaced and
	 * mPlaceOnPath.
	 */
	private void init() {
		for (DevicePath dp : mToBePlaced) {
			mNetCoster.addDevice(dp, false);
		}
		mNetCoster.addBackground(mPlaceOnPath);
	
		mNetCoster.removeSingularities();
		ArrayList<DevicePath> allPlaced = new ArrayList<DevicePath>();
		allPlaced.add(mPlaceOnPath);
	
		for (DevicePath placedDp : mToBePlaced) {
			allPlaced.add(placedDp);
		}
		// Measured before any device moves, so it reflects the original placement.
		mStartingScore = mNetCoster.getTotalNetArea();
		initImprovementUpdate();
		mCompleteRatio = 0;
		mIterPasses = 1;
		mTotalPasses = 1;
		// A non-FAST search adds a second pass to the progress total.
		if (mSearch != Constraint.SIPSearch.FAST) {
			mTotalPasses++;
		}
	
		// A new SiteSearcher is created for each run and given both clearances before any
		// distributor is set.
		mSiteSearcher = new SiteSearcher();
		mSiteSearcher.setClr(mDevToDevClearance, mDevToParentClearance);
		return;
	}

	/**
	 * Returns a copy of the list with two entries swapped. The Random is seeded with a constant on
	 * every call, so the chosen indices depend only on the list size; i and j may coincide, giving
	 * an unchanged copy.
	 */
	private ArrayList<DevicePath> mutatePath(ArrayList<DevicePath> original) {
		ArrayList<DevicePath> mutated = new ArrayList<DevicePath>();
		Random mRandom = new Random(3141592);
		int i = mRandom.nextInt(original.size());
		int j = mRandom.nextInt(original.size());
		mutated.addAll(original);
		DevicePath t = mutated.get(i);
		mutated.set(i, mutated.get(j));
		mutated.set(j, t);
		return mutated;
	}

	/**
	 * Returns, in order, the input list itself sorted by ascending area, the connectivity
	 * ordering, and 100 swapped copies of the connectivity ordering, 102 lists in all.
	 */
	private ArrayList<ArrayList<DevicePath>> getSortedList(ArrayList<DevicePath> list) {
		ArrayList<ArrayList<DevicePath>> lists = new ArrayList<ArrayList<DevicePath>>();
		Collections.sort(list, new SortSmallToBig());
		lists.add(list);
	
		ArrayList<DevicePath> byCon = sortByConnectivity(list);
		lists.add(byCon);
		ArrayList<DevicePath> mutated = mutatePath(byCon);
		for (int i = 0; i < 100; ++i) {
			lists.add(mutated);
			mutated = mutatePath(byCon);
		}
		return lists;
	}

	/**
	 * Collects the distinct non-power nets the device's pins connect to, as mapped into the parent
	 * template; a device with only power pins yields an empty set.
	 */
	private HashSet<Net> getSubstrateNets(DevicePath devicePath) {
		HashSet<Net> substrateNets = new HashSet<Net>();
		for (PinTemplate pt : devicePath.getDeviceTemplate().getPins()) {
			Net substrateNet = NetMap.getNetAt(pt.getNet(), devicePath, mPlaceOnTemplate);
			if (Net.isPowerNet(substrateNet)) {
				continue;
			}
			substrateNets.add(substrateNet);
		}
		return substrateNets;
	}

	/**
	 * Greedy ordering by shared nets: each step picks the unused device with the most nets in
	 * common with those already chosen. Example: A with nets n1, n2, n3, B with n1 and C with n4,
	 * n5 give A first (3 nets, set empty), then B (shares n1) over C (shares none), then C.
	 */
	private ArrayList<DevicePath> sortByConnectivity(ArrayList<DevicePath> unsorted) {
		HashSet<DevicePath> unused = new HashSet<DevicePath>();
		ArrayList<DevicePath> sortedList = new ArrayList<DevicePath>();
		unused.addAll(unsorted);
		int mostConnected, myConnections;
		DevicePath bestDevicePath;
		HashSet<Net> baseNets = new HashSet<Net>();
		while (unused.size() > 0) {
			mostConnected = 0;
			bestDevicePath = null;
			for (DevicePath candidate : unused) {
				myConnections = connectionsToSet(baseNets, candidate);
				// Strict > means ties go to the first candidate seen, and HashSet iteration order
				// is unspecified, so equal-scoring devices may come out in any order.
				if (bestDevicePath == null || myConnections > mostConnected) {
					mostConnected = myConnections;
					bestDevicePath = candidate;
				}
			}
			unused.remove(bestDevicePath);
			sortedList.add(bestDevicePath);
	
			baseNets.addAll(getSubstrateNets(bestDevicePath));
		}
		return sortedList;
	}

	/**
	 * With an empty set the count is the device's own net total, which makes the first pick the
	 * most connected device overall.
	 */
	private int connectionsToSet(HashSet<Net> set, DevicePath device) {
		int count = 0;
	
		// alternatively, we could store connection counts here
		// and maintain them as devices get added to the set
	
		// and... we CAN spit out the connection list in the getSortedList
	
		HashSet<Net> deviceNets = getSubstrateNets(device);
		if (set.isEmpty()) {
			return deviceNets.size();
		}
	
		for (Net n : deviceNets) {
			if (set.contains(n)) {
				++count;
			}
		}
		return count;
	}

	private ArrayList<ArrayList<DevicePath>> getPermutedLists(ArrayList<DevicePath> list) {
		ArrayList<ArrayList<DevicePath>> lists = new ArrayList<ArrayList<DevicePath>>();
		for (ArrayList<DevicePath> variation : new NewPermuter<DevicePath>(list)) {
			lists.add(variation);
		}
		return lists;
	}

	/**
	 * Places each device of the ordering in turn, each seeing earlier ones as obstacles. The
	 * result is mBestScore after the last successful device, the total net area at its best pose;
	 * any failure gives -1, and during counting the score is 0.
	 */
	private double placeList(ArrayList<DevicePath> list) {
		// Unplaces all active devices and rebuilds the obstacle list so each ordering starts from
		// the same empty state.
		prepForPlacingList();
		double totalBestScore = 0;
		int failed = 0;
	
		for (DevicePath dp : list) {
			if (placeMe(dp)) {
				totalBestScore = mBestScore;
			} else {
				++failed;
			}
		}
	
		return failed > 0 ? -1 : totalBestScore;
	}

	private void unplaceAll() {
		for (DevicePath dp : mToBePlaced) {
			dp.getLast().setIsPlaced(false);
		}
	}

	/**
	 * EXHAUSTIVE refinement: starts from the best poses so far, unplaces every active device, and
	 * relocates each over an even site grid in the given order, changing location only. The result
	 * replaces the earlier one only if every device fits and the net area is lower; otherwise
	 * placeAll reapplies the earlier snapshot.
	 */
	private boolean findSitesOnParent(ArrayList<DevicePath> bestOrderedList, boolean solutionFound) {
		if (solutionFound) {
			mPlaceInfos.setToBest();
		}
	
		// An empty grid leaves the earlier result untouched.
		if (!setupPlaceSites()) {
			return solutionFound;
		}
	
		prepForPlacingList();
		markOutObstacleSites();
	
		double score = 0;
		int failed = 0;
		for (DevicePath dp : bestOrderedList) {
			if (relocateMe(dp, solutionFound)) {
				score = mBestScore;
			} else {
				++failed;
			}
		}
	
		if (failed > 0) {
			score = -1;
		}
	
		if (score != -1) {
			if (!solutionFound || score < mBestListScore) {
				updateBestPlaceList(score);
				mBestListScore = score;
				solutionFound = true;
			}
		}
		return solutionFound;
	}

	/**
	 * MEDIUM refinement: moves devices to their best poses, then, for each device in order,
	 * rebuilds the even site grid and searches it for that device alone while the others stay
	 * where they are.
	 */
	private boolean findForceSitesOnParent(ArrayList<DevicePath> bestOrderedList, boolean solutionFound) {
		ArrayList<DevicePath> alreadyPlaced = new ArrayList<DevicePath>();
		alreadyPlaced.add(mPlaceOnPath);
	
		if (solutionFound) {
			mPlaceInfos.setToBest();
			alreadyPlaced.addAll(mToBePlaced);
		}
	
		double score = 0;
		int failed = 0;
	
		for (DevicePath dp : bestOrderedList) {
			if (!setupPlaceSites()) {
				return solutionFound;
			}
			// The device may already be an obstacle from the previous pass; removing it stops it
			// blocking its own new sites.
			mObstacles.remove(dp);
			markOutObstacleSites();
			boolean placed = relocateMe(dp, solutionFound);
			if (placed) {
				score = mBestScore;
			} else {
				// With an earlier solution, a device with no new legal site goes back to its best
				// pose and the current net area becomes the score, so one failure does not discard
				// the result.
				if (solutionFound) {
					for (PlaceInfo pi : mPlaceInfos.mPlaceInfoList) {
						if (pi.mPath == dp) {
							pi.setToBest();
						}
					}
					score = mNetCoster.getTotalNetArea();
				} else {
					++failed;
				}
			}
		}
	
		if (failed > 0) {
			score = -1;
		}
	
		if (score != -1) {
			if (!solutionFound || score < mBestListScore) {
				updateBestPlaceList(score);
				mBestListScore = score;
				solutionFound = true;
			}
		}
	
		return solutionFound;
	}

	/**
	 * Builds an even site grid from the parent bound and parent clearance, with a density argument
	 * of 1, and installs it in the site searcher; returns false when it has no sites.
	 */
	private boolean setupPlaceSites() {
		int percentage = 1;
		mSiteDistributor = SiteSearcher.createEvenDistributor(mPlaceOnBound, mDevToParentClearance, percentage);
	
		if (mSiteDistributor.isEmpty()) {
			// Example: with two passes, progress jumps to 1/2, that is 50%, when there are no
			// sites to search.
			mCompleteRatio = (double) (mTotalPasses - 1) / (double) (mTotalPasses);
			return false;
		}
		mSiteSearcher.setDistributor(mSiteDistributor);
		return true;
	}

	private void markOutObstacleSites() {
		for (DevicePath dp : mObstacles) {
			DevicePath relative = new DevicePath(dp);
			relative.removeFirst();
			ARect r = relative.getBB();
			mSiteSearcher.addObstacleArea(r, mDevToDevClearance);
		}
	}

	private void prepForPlacingList() {
		unplaceAll();
		determineObstacles();
	}

	/**
	 * Searches the current location distributor for the device, with its rotation and mirror
	 * unchanged, keeping the lowest-scoring legal site; returns whether one was found.
	 */
	protected boolean relocateMe(DevicePath dp, boolean solutionFound) {
		Device device = initPlace(dp);
		if (device == null)
			return false;
	
		String dName = device.getName();
	
		SiteSearcher.LocDistributor distributor = mSiteSearcher.getLocDistributor();
	
		// Example: 50 sites, 3 devices and 2 passes make 300 steps, each adding 1/300 to the
		// progress.
		int steps = distributor.size() * mToBePlaced.size();
		int totalSteps = steps * mTotalPasses;
		mStepRatio = 1.0 / (double) totalSteps;
	
		for (APoint2D loc : distributor) {
			// Only location changes here; rotation and mirror stay as the previous pass left them.
			device.setLoc(loc);
			if (canPlaceHere(dp)) {
				updateBest(dp);
			}
	
			mCompleteRatio += mStepRatio;
			updateProgress(false, mCompleteRatio, "searching harder for " + dName);
		}
		setEndingState(dp);
		return device.getIsPlaced();
	}

	/**
	 * Constructive search for one device: tries the parent's centre, then every site of every
	 * edge, each with all rotations and mirrors, and keeps the legal pose with the lowest net
	 * area. Returns false when no site exists or none is legal.
	 */
	protected boolean placeMe(DevicePath dp) {
		mSiteDistributor = SiteSearcher.createObstacleEdgeDistributor(mPlaceOnBound, mDevToParentClearance);
		mSiteSearcher.setDistributor(mSiteDistributor);
	
		// Every current obstacle, including devices placed earlier in this ordering, is registered
		// with the site searcher.
		for (DevicePath o : mObstacles) {
			DevicePath relative = new DevicePath(o);
			relative.removeFirst();
			ARect r = relative.getBB();
			mSiteSearcher.addObstacleArea(r, mDevToDevClearance);
		}
	
		if (mSiteDistributor.isEmpty()) {
			return false;
		}
	
		SiteSearcher.EdgeDistributor distributor = (SiteSearcher.EdgeDistributor) mSiteDistributor;
	
		Device device = initPlace(dp);
		if (device == null)
			return false;
	
		// place it at the center of the site
		APoint2D center = mPlaceOnBound.center();
		placeAtCenter(device, center);
	
		// First trial set is at the centre: sites is null, so only rotation and mirror change.
		tryAllRotsAndMirrorsHere(dp, null, 0);
	
		int locIndex;
		long nEdgeSites = distributor.getSitesPerEdge();
	
		for (SiteSearcher.EdgeSites sites : distributor) {
			for (locIndex = 0; locIndex < nEdgeSites; ++locIndex) {
				tryAllRotsAndMirrorsHere(dp, sites, locIndex);
			}
		}
	
		setEndingState(dp);
		return device.getIsPlaced();
	}

	private void tryAllRotsAndMirrorsHere(DevicePath dp, SiteSearcher.EdgeSites sites, int locIndex) {
		// Four rotations per mirror state give 4 or 8 trials per site; with mirroring off, the
		// mirror flag is left as it was.
		int mirrors = mMirrorEnable ? 2 : 1;
		float r;
		Device device = dp.getLast();
	
		// Counting mode touches no geometry; updateBest still runs, so the device ends with a
		// recorded best pose and is treated as placed.
		if (mJustCount) {
			for (int i = 0; i < mirrors; ++i) {
				for (r = 0.0f; r < 360.0f; r += 90.0f) {
					++mActualIter;
					updateBest(dp);
				}
			}
			return;
		}
		for (int i = 0; i < mirrors; ++i) {
			if (mMirrorEnable) {
				device.setMirror(i != 0);
			}
			for (r = 0.0f; r < 360.0f; r += 90.0f) {
				device.setRotate(r);
				if (sites != null) {
					sites.placeAtSite(dp, mPlaceOnPath, locIndex, mDevToDevClearance);
				}
				if (canPlaceHere(dp)) {
					updateBest(dp);
				}
				mCompleteRatio += mStepRatio;
				updateProgress(false, mCompleteRatio, "");
				++mActualIter;
			}
		}
	}

	/**
	 * Resets the per-device best and marks the device placed for the duration of its search;
	 * setEndingState clears the flag again if nothing legal was scored.
	 */
	private Device initPlace(DevicePath dp) {
		mBestScore = 0;
		mBest.resetBest();
	
		Device device = dp.getLast();
		mScoredAlready = false;
		device.setIsPlaced(true);
	
		return device;
	}

	/**
	 * Example: a starting area of 200 and a new score of 150 give 0.25, reported as 25 better; 250
	 * gives -0.25, reported as 25 worse.
	 */
	private void updateBestPlaceList(double newScore) {
		double improvement = (mStartingScore - newScore) / mStartingScore;
		updateImprovement(improvement);
		updateBestPlaceList();
	}

	private void updateBestPlaceList() {
		mPlaceInfos.updateBestWithCurrent();
	}

	/**
	 * Sets the location to the target, then shifts the device by the offset between the centre of
	 * its transformed template bounds and the target, so the rotation and mirror in the local
	 * transform are taken into account.
	 */
	private void placeAtCenter(Device device, APoint2D center) {
		device.setLoc(center);
	
		DeviceTemplate t = device.getTemplate();
		ARect r = new ARect(t.getBB());
		ARect b = r.transform(device.getLocalTransformMatrix()).getBounds();
		long dx = b.centerX() - center.getX();
		long dy = b.centerY() - center.getY();
		device.moveBy(dx, dy);
	}

	/**
	 * Applies the best pose if any trial scored and makes the device an obstacle in mObstacles and
	 * in the site searcher; otherwise flags it unplaced.
	 */
	private void setEndingState(DevicePath dp) {
		Device device = dp.getLast();
	
		if (mScoredAlready) {
			device.setLoc(new APoint2D(mBest.mBestL));
			device.setRotate(mBest.mBestR);
			device.setMirror(mBest.mBestM);
	
			mObstacles.add(dp);
	
			// Registering the area keeps later devices in this ordering out of it.
			mSiteSearcher.addObstacleArea(getRectRelativeToParent(dp), mDevToDevClearance);
		} else {
			device.setIsPlaced(false);
		}
	}

	/**
	 * Bounding box of the path with its first element dropped; every containment and overlap test
	 * compares this rectangle with mPlaceOnBound and with other obstacles.
	 */
	protected ARect getRectRelativeToParent(DevicePath dp) {
		DevicePath relative = new DevicePath(dp);
		relative.removeFirst();
		return relative.getBB();
	}

	/**
	 * Rebuilds the obstacle list from the parent's children, keeping only placed ones that lie
	 * fully inside the parent bound and are not among the devices being placed.
	 */
	protected void determineObstacles() {
		mObstacles.clear();
		for (DevicePath dp : mPlaceOnPath.getChildren()) {
	
			Device d = dp.getLast();
			if (d.getIsPlaced() && mPlaceOnBound.contains(getRectRelativeToParent(dp))) {
	
				if (!mToBePlaced.contains(dp)) {
					mObstacles.add(dp);
				}
			}
		}
	}

	/**
	 * Legal when the device bounds, grown by the parent clearance minus one, fit inside the parent
	 * bound and, grown by the device clearance minus one, overlap no obstacle.
	 */
	private boolean canPlaceHere(DevicePath dp) {
		ARect bound = getRectRelativeToParent(dp);
		ARect chkBound = new ARect(bound);
	
		chkBound.grow(mDevToParentClearance - 1);
	
		if (!mPlaceOnBound.contains(chkBound)) {
			return false;
		}
		// Reuses the rectangle: it is reset to the raw bounds, then grown by the device clearance
		// for the overlap test against each obstacle.
		chkBound.setBounds(bound);
		chkBound.grow(mDevToDevClearance - 1);
	
		for (DevicePath p : mObstacles) {
			ARect b = getRectRelativeToParent(p);
			if (chkBound.intersects(b)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scores the current pose by total net area and keeps it as mBest if it is the first score or
	 * a lower one. With animation on, it first refreshes the parent's unplaced queue and the view,
	 * on every call.
	 */
	private void updateBest(DevicePath dp) {
		if (mAnnimation)
		{
			Device mPlaceOnParent = mPlaceOnPath.getLast();
			mPlaceOnParent.manageMyUnplacedQ(); //refresh exsiting-unplaced devices
			OrbitIO.getApp().refreshCurrentView(true); //show the device being dropped & re-place
		}
	
		Device device = dp.getLast();
	
		ArrayList<DevicePath> alreadyPlaced = new ArrayList<DevicePath>();
		alreadyPlaced.add(mPlaceOnPath);
	
		for (DevicePath placedDp : mToBePlaced) {
			if (placedDp.getLast().getIsPlaced()) {
				alreadyPlaced.add(placedDp);
			}
		}
	
		double score;
		// Lower net area is better; in counting mode the score is 0 and mScoredAlready is cleared,
		// so the current pose is always recorded.
		if (!mJustCount) {
			score = mNetCoster.getTotalNetArea();
		} else {
			score = 0;
			mScoredAlready = false;
		}
	
		if (!mScoredAlready || score < mBestScore) {
			mBestScore = score;
			mScoredAlready = true;
	
			mBest.updateBest(device.getLoc(), device.getRotate(), device.getMirror());
		}
	}

	/**
	 * Places the selected, non-fixed children that share the parent's substrate, using clearances,
	 * search level, mirroring and animation from the parent template's device personalities.
	 */
	public static void placeSelected(DevicePath parentPath) {
		DeviceTemplate t = parentPath.getDeviceTemplate();
		Selection selection = Design.getSelection(parentPath.getDb());
		ArrayList<DevicePath> toBePlaced = new ArrayList<DevicePath>();
		for (DevicePath dp : parentPath.getChildren()) {
			if (dp.getLast().getIsFixed()) {
				continue;
			}
	
			if (dp.getSubstrate() != parentPath.getSubstrate()) {
				continue;
			}
	
			if (selection.contains(dp.getLast())) {
				toBePlaced.add(dp);
				// Flagging selected devices as placed before setActiveDevices means their
				// snapshots restore them as placed if the search fails.
				dp.getLast().setIsPlaced(true);
			} else {
				// for robustness we refresh all unplaced devices on placement
				dp.getLast().setIsPlaced(false);
			}
		}
	
		Device.manageAllUnplaceQs();
	
		PlacementGoodness pg = new PlacementGoodness(parentPath);
	
		pg.setDomain(t);
	
		ConstructivePlacement cp = new ConstructivePlacement();
		cp.setPaths(parentPath);
		// Constraints are read per device personality, so when several personalities set the same
		// constraint, the last one visited wins.
		Personality.getPersonalities(t, Personality.Type.DEVICE).forEach(p -> {
			Constraint<Long> c = Constraint.getConstraint(t.getDb(), p, Constraint.DEVICE_TO_DEVICE_CLEAR);
			if (c != null) {
				cp.setDevToDevClearance(c.getValue());
			}
	
			c = Constraint.getConstraint(t.getDb(), p, Constraint.DEVICE_TO_PARENT_CLEAR);
			if (c != null) {
				cp.setDevToParentClearance(c.getValue());
			}
	
			Constraint<Constraint.SIPSearch> search = Constraint.getConstraint(t.getDb(), p, Constraint.SIP_SEARCH);
			if (search != null) {
				cp.setSearch(search.getValue());
			}
	
			Constraint<Boolean> mirroring = Constraint.getConstraint(t.getDb(), p, Constraint.MIRROR_ENABLE);
			if (mirroring != null) {
				cp.enableMirroring(mirroring.getValue());
			}
	
			// check whether the devices would be annimated
			Constraint<Boolean> annimation = Constraint.getConstraint(t.getDb(), p, Constraint.ANIMATION);
			if (annimation != null) {
				cp.enableAnnimation(annimation.getValue());
			}
		});
		cp.setActiveDevices(toBePlaced);
		// placeAll asserts a non-empty list, so nothing runs without a selection.
		if (toBePlaced.size() > 0) {
			cp.placeAll();
		}
	}

	/**
	 * Hands the devices to a GreedyCluster instead of the search in this class, with settings
	 * taken from the parent template's device personalities.
	 */
	public void placeSelectedFromNode(String placeOnPathString, ArrayList<Device> children, String rulesCsvPath)
	{
		Db db = OrbitIO.getCurDb();
		if (db == null) {
			ALog.logError("Cannot place selected devices, no current database.");
			return;
		}
	
		DevicePath parentPath = DevicePath.fromEscapedString(db, placeOnPathString);
	
		if (parentPath == null) {
			ALog.logError("DevicePath '%s' does not exist", placeOnPathString);
			return;
		}

		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();
		// The current selection is appended to the caller's list, which is modified and may
		// already hold devices.
		for (Device device : s.get(Device.class)) {
			children.add(device);
		}
		
		// All changes run in one database transaction named Cluster, which closes when the block
		// ends.
		try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Cluster")) {
			LinkedList<DevicePath> toBePlaced = new LinkedList<>();
			children.stream().forEach(d -> toBePlaced.add(d.getADevicePath()));
			ArrayList<String> listOfNets = OrbitToComponent.generateHashSet(toBePlaced);
		
			mGc = new GreedyCluster();
			mGc.setVerboseMode(mVerboseMode);
			DeviceTemplate t = parentPath.getDeviceTemplate();
		
			// cp is used only to gather constraint values; its own search is never run here.
			ConstructivePlacement cp = new ConstructivePlacement();
			cp.setPaths(parentPath);
			Personality.getPersonalities(t, Personality.Type.DEVICE).forEach(p -> {
				Constraint<Long> c = Constraint.getConstraint(t.getDb(), p, Constraint.DEVICE_TO_DEVICE_CLEAR);
				if (c != null) {
					cp.setDevToDevClearance(c.getValue());
				}
		
				c = Constraint.getConstraint(t.getDb(), p, Constraint.DEVICE_TO_PARENT_CLEAR);
				if (c != null) {
					cp.setDevToParentClearance(c.getValue());
				}
				Constraint<Integer> time = Constraint.getConstraint(t.getDb(), p, Constraint.TIME_TO_RUN);
				if (time != null) {
					cp.setTimeToRun(time.getValue());
				}
		
				Constraint<Boolean> mirroring = Constraint.getConstraint(t.getDb(), p, Constraint.MIRROR_ENABLE);
				if (mirroring != null) {
					cp.enableMirroring(mirroring.getValue());
				}
		
				// check whether the devices would be annimated
				Constraint<Boolean> annimation = Constraint.getConstraint(t.getDb(), p, Constraint.ANIMATION);
				if (annimation != null) {
					cp.enableAnnimation(annimation.getValue());
				}
				
				// A missing or unmatched mode leaves the mode at 0.
				Constraint.PlacementMode placementmode = (Constraint.PlacementMode)Constraint.getValue(t.getDb(), p, Constraint.PLACEMENT_MODE);
				if (placementmode==Constraint.PlacementMode.SIDES)
				{
					cp.setMode(1L);
				}
				else if (placementmode==Constraint.PlacementMode.PIN)
				{
					cp.setMode(2L);
				}
				else if (placementmode==Constraint.PlacementMode.HYBRID1)
				{
					cp.setMode(3L);
				}
				else if (placementmode==Constraint.PlacementMode.HYBRID2)
				{
					cp.setMode(4L);
				}
			});

			// Fixed devices go to GreedyCluster as fixed components and all others as free ones,
			// each built with the shared net list.
			for (DevicePath dp : toBePlaced) {
		
				if (dp.getLast().getIsFixed()) {
					mGc.addFixed(OrbitToComponent.toCompnent(dp, listOfNets));
				} else {
					mGc.addFree(OrbitToComponent.toCompnent(dp, listOfNets));
				}
			}
		
			if (!children.isEmpty()) {
				// Parent bounds come from the first child's parent, so all children are expected
				// to share it.
				mGc.setParentBounds(children.get(0).getParent().getBB());
			}
			
			ALog.logInfo("%s",mGc);

			// Time and clearances are converted from database to user units and cast to integers
			// before GreedyCluster runs.
			mGc.go((int)design.getUnit().toUser(cp.getTimeToRun()),
				(long)design.getUnit().toUser(cp.getDevToDevClearance()), (long)design.getUnit().toUser(cp.getDevToParentClearance()), cp.getAnimation(),
				rulesCsvPath,
				cp.getMode());
		}
	}

	/**
	 * Convenience call with empty learning parameters.
	 */
	public void placeSelectedFromDesign(String placeOnPathString, String rulesCsvPath)
	{
		placeSelectedFromDesignWithLearnParams(placeOnPathString, rulesCsvPath, "", "", "");
	}

	/**
	 * Like placeSelectedFromNode, but it uses only the current selection, fails if that is empty,
	 * skips paths without a parent device, and fixes the mode at 1 and the time at 100; afterwards
	 * it writes GreedyCluster's best scores to a CSV file.
	 */
	public void placeSelectedFromDesignWithLearnParams(String placeOnPathString, String rulesCsvPath, String dirName, String experimentName, String mode)
	{
		Db db = OrbitIO.getCurDb();
		if (db == null) {
			ALog.logError("Cannot place selected devices, no current database.");
			return;
		}
	
		DevicePath parentPath = DevicePath.fromEscapedString(db, placeOnPathString);
	
		if (parentPath == null) {
			ALog.logError("DevicePath '%s' does not exist", placeOnPathString);
			return;
		}

		Design design = Design.getDesign(db);
		ArrayList<Device> children = new ArrayList<Device>();
		Selection s = design.getCurSelection();
		for (Device device : s.get(Device.class)) {
			children.add(device);
		}
		if (children.isEmpty()) {
			ALog.logError("No devices selected, please select the devices you want to place.");
			return;
		}
		
		try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Cluster")) {
			LinkedList<DevicePath> toBePlaced = new LinkedList<>();
			children.stream().forEach(d -> toBePlaced.add(d.getADevicePath()));
			ArrayList<String> listOfNets = OrbitToComponent.generateHashSet(toBePlaced);
		
			mGc = new GreedyCluster();
			mGc.setVerboseMode(mVerboseMode);
			DeviceTemplate t = parentPath.getDeviceTemplate();
		
			ConstructivePlacement cp = new ConstructivePlacement();
			cp.setPaths(parentPath);
			Personality.getPersonalities(t, Personality.Type.DEVICE).forEach(p -> {
				Constraint<Long> c = Constraint.getConstraint(t.getDb(), p, Constraint.DEVICE_TO_DEVICE_CLEAR);
				if (c != null) {
					cp.setDevToDevClearance(c.getValue());
				}
		
				c = Constraint.getConstraint(t.getDb(), p, Constraint.DEVICE_TO_PARENT_CLEAR);
				if (c != null) {
					cp.setDevToParentClearance(c.getValue());
				}
				Constraint<Integer> time = Constraint.getConstraint(t.getDb(), p, Constraint.TIME_TO_RUN);
				if (time != null) {
					cp.setTimeToRun(time.getValue());
				}
		
				Constraint<Boolean> mirroring = Constraint.getConstraint(t.getDb(), p, Constraint.MIRROR_ENABLE);
				if (mirroring != null) {
					cp.enableMirroring(mirroring.getValue());
				}
		
				// check whether the devices would be annimated
				Constraint<Boolean> annimation = Constraint.getConstraint(t.getDb(), p, Constraint.ANIMATION);
				if (annimation != null) {
					cp.enableAnnimation(annimation.getValue());
				}

				cp.setMode(1L);
			});
			for (DevicePath dp : toBePlaced) {
				if (dp.getParentDevice() == null) continue;
		
				if (dp.getLast().getIsFixed()) {
					mGc.addFixed(OrbitToComponent.toCompnent(dp, listOfNets));
				} else {
					mGc.addFree(OrbitToComponent.toCompnent(dp, listOfNets));
				}
			}
		
			if (!children.isEmpty()) {
				mGc.setParentBounds(children.get(0).getParent().getBB());
			}
			
			mGc.setLearnParams(dirName, experimentName, mode);
			mGc.go(100,
				(long)design.getUnit().toUser(cp.getDevToDevClearance()),
				(long)design.getUnit().toUser(cp.getDevToParentClearance()), cp.getAnimation(),
				rulesCsvPath,
				1L);
		}
		// The file name is dirName followed directly by best.csv, so dirName needs a trailing
		// separator to name a directory; the file is written after the transaction has closed, one
		// score per line.
		try (FileWriter fw = new FileWriter(dirName + "best.csv"))
		{
			LinkedList<Double> best = mGc.getBestScores();
			for (double b : best) {
				fw.write(Double.toString(b) + "\n");
			}
			fw.flush();
		}
		catch (IOException e) 
		{
			ALog.logError(e, "Cannot write scores into file '%s'", dirName + "best.csv");
		}
	}

	/**
	 * Resolves the path with fromString rather than fromEscapedString, and returns true whenever
	 * the path exists, whether or not anything was placed.
	 */
	public static boolean placeSelected(String placeOnPathString) {
		Db db = OrbitIO.getCurDb();
		if (db == null) {
			ALog.logError("Cannot place selected devices, no current database.");
			return false;
		}
	
		DevicePath placeOnPath = DevicePath.fromString(OrbitIO.getCurDb(), placeOnPathString);
	
		if (placeOnPath == null) {
			ALog.logWarn("DevicePath '%s' does not exist", placeOnPathString);
			return false;
		}
		placeSelected(placeOnPath);
	
		return true;
	}

	/**
	 * Static, so every instance reports to the same listeners.
	 */
	protected static LinkedList<LoadListener>	sLoadListener	= new LinkedList<LoadListener>();

	public static boolean addLoadListener(LoadListener l) {
		return sLoadListener.add(l);
	}

	public static boolean removeLoadListener(LoadListener toRemove) {
		return sLoadListener.remove(toRemove);
	}

	protected static LinkedList<LoadListener> sImprovementListener = new LinkedList<LoadListener>();
	/**
	 * Set by the two GreedyCluster entry points and read afterwards for its best scores.
	 */
	public GreedyCluster mGc;

	public static boolean addImprovementListener(LoadListener l) {
		return sImprovementListener.add(l);
	}

	public static boolean removeImprovementListener(LoadListener toRemove) {
		return sImprovementListener.remove(toRemove);
	}

	protected void firePercentUpdate(int percent, boolean done, String data) {
		for (LoadListener l : sLoadListener) {
			l.stats(percent, done, data);
		}
	}

	private void updateProgress(boolean done, double percent, String data) {
		// Example: 0.375 becomes 37; the cast truncates.
		int iPercent = (int) (percent * 100.0);
		firePercentUpdate(iPercent, done, data);
	}

	protected void fireImprovementUpdate(int percent) {
		for (LoadListener l : sImprovementListener) {
			// Listeners get the magnitude, and the sign picks the wording, with 0 counted as
			// better.
			l.stats(Math.abs(percent), false, (percent >= 0) ? " better" : " worse");
		}
	}

	private void updateImprovement(double percent) {
		int iPercent = (int) (percent * 100.0);
		fireImprovementUpdate(iPercent);
	}

	/**
	 * Sends a done signal with 0 percent; init and placeAll's failure path both call it to reset
	 * listeners.
	 */
	protected void initImprovementUpdate() {
		for (LoadListener l : sImprovementListener) {
			l.stats(0, true, " ");
		}
	}
}
