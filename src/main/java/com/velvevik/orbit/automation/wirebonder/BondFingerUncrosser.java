package com.velvevik.orbit.automation.wirebonder;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AMutableReference;
import com.velvevik.acl.db.BondFingerUtil;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.optimizer.LineSpringSpreader;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * This class is responsible for removing edge-crossings between the signal wire bonds
 *
 */
public class BondFingerUncrosser {
	protected Substrate mSub;
	protected DevicePath mTopPath;
	/**
	 * Lines cached per BWInfo, keyed by object identity because BWInfo does not override equals or
	 * hashCode. A cached line shows the wire as it was when last hashed, not after later finger
	 * moves.
	 */
	protected HashMap<BWInfo, ALine> mWBIToLine = new HashMap<BWInfo, ALine>();

	/**
	 * A structure to hold wire/bond finger information.
	 *
	 */
	protected class BWInfo {
		HierPin bfPathPort;
		HierPin diePathPort;
		Layer layer;
		Wire wire;		
		/**
		 * Tells us which quadrant we are in
		 */
		int quad; // quad can be used as static information to cut the problem space in quarters. 
		/**
		 * Scratch value written by getSortedXIntercepts and getSortedYIntercepts. It is valid only
		 * until the next such call.
		 */
		long intercept;
		
		/**
		 * Built from live pin positions: P0 is the die pad, P1 is the bond finger, both in world
		 * coordinates.
		 */
		public ALine getLine() {
			ALine l = new ALine(); // rather than cache we compute the line on demand.
			DevicePath dPath = new DevicePath(diePathPort.getPath());
			DevicePath pPath = new DevicePath(bfPathPort.getPath());
			l.setP0(dPath.transformPt(diePathPort.getPin().getLoc()));
			l.setP1(pPath.transformPt(bfPathPort.getPin().getLoc()));
			return l;
		}
		
		public BWInfo(HierPin bf, HierPin diePad, Layer l, int q) {
			bfPathPort = bf;
			diePathPort = diePad;
			layer = l;
			quad = q;
			Wire w = BondFingerUtil.getWireBond(((PinInstance)bf.second).getPinTemplate());
			wire = w;
		}
	}
	
	
	ArrayList<BWInfo> mBWList = new ArrayList<BWInfo>();
	long mWidth;
	long mClr;
	double mAngle;
	
	
	protected void setMetalDRC(long w, long c, double a) {
		mWidth = w;
		mClr = c;
		mAngle = a;
	}
	
	/**
	 * Attempt to flip bond fingers to lessen the overall edge crossing
	 */
	protected void smoothMetalWiresWithSignalWires(String substrateKey) {
		mSub = (Substrate)OrbitIO.getCurDb().getByKeyStr(Substrate.class ,substrateKey); // should be a utility on db...
		// Without the substrate there is nothing to derive, so no fingers are moved.
		if (mSub == null) {
			ALog.logWarn("Substrate not found");
			return;
		}
		deriveData();
		optimizeData();
	}
	
	protected void optimizeQuad(ArrayList<BWInfo> list, int quad) {
		
		ArrayList<BWInfo> nonMovableWBs = new ArrayList<BWInfo>();
		ArrayList<BWInfo> movableWBs = new ArrayList<BWInfo>();

		for (BWInfo bwi : list) {
			PinTemplate bf = ((PinInstance)bwi.bfPathPort.second).getPinTemplate() ;
			if (BondFingerUtil.onMetal(bf) == true){
				movableWBs.add(bwi); // add it to the list of candidates
			} else {
				nonMovableWBs.add(bwi); 
			}
		}

		ArrayList<Long> metalEnds = new ArrayList<Long>();
		// Even quads group metal fingers by world X, odd quads by Y.
		if (quad%2 == 0) {
			// want values for x
			metalEnds = determineMetalXs(movableWBs);
		}
		else {
			metalEnds = determineMetalYs(movableWBs);
		}
		// With no fingers on metal, this quad is left untouched.
		if (metalEnds.size() == 0) {
			return;
		}
		
		Collections.sort(metalEnds, new LongAbsSort());  // sorted by absolute coordinate value
		
		// Static wires must be hashed before findBestLoc sorts them and counts crossings.
		hashLocations(nonMovableWBs);
		// Walks metal ends from the largest absolute coordinate down. Each finger placed here
		// becomes static, so fingers on later, nearer metal ends are placed against it.
		for (int m=metalEnds.size()-1;m>=0;m--) {

			ArrayList<BWInfo> processed = new ArrayList<BWInfo>(); // list of stuff we move.
			
			// walk the metal ends from the largest absolute coordinate down
			long s = metalEnds.get(m);

			for (BWInfo bwi : movableWBs) {
				boolean bfOnThisMetal = false;
				if (quad%2 == 0) {
					bfOnThisMetal = bwi.bfPathPort.getWorldLoc().getX() == s;
				} else {
					bfOnThisMetal = bwi.bfPathPort.getWorldLoc().getY() == s;
				}
				if (bfOnThisMetal) {
					// compute the ideal position for me between the nonMovableWBs
					// compute best position for me in this quad based locations.
					findBestLoc(nonMovableWBs, quad, bwi);
					// Adding the finger and rehashing at once lets the next finger on the same
					// metal end count crossings against this new position.
					nonMovableWBs.add(bwi);
					updateHashBMap(bwi);
					processed.add(bwi);
				}
			}

			// Processed fingers leave the static list before smoothing. They are still in
			// movableWBs, so they get spread between the remaining static intercepts, then return
			// as static at their smoothed positions.
			for (BWInfo bwi : processed) {
				nonMovableWBs.remove(bwi);
			}
			smoothMetalConnections(nonMovableWBs, movableWBs, quad, s);
			for (BWInfo bwi : processed) {
				movableWBs.remove(bwi);
				nonMovableWBs.add(bwi);
				updateHashBMap(bwi);
			}
			
		}
	}
	
	/**
	 * Returns a list of X values for the ends of METAL WBs
	 * @param candidates
	 * @return
	 */
	ArrayList<Long> determineMetalXs(ArrayList<BWInfo> candidates) {
		ArrayList<Long> xs = new ArrayList<Long>();
		for (BWInfo bwi : candidates) {
			long x = bwi.bfPathPort.getWorldLoc().getX();
			if (xs.contains(x) == false) {
				xs.add(x);
			}
		}
		return xs;
	}
	/**
	 * Return a list of Y values for the ends of METAL WBs.
	 * @param candidates
	 * @return
	 */
	ArrayList<Long> determineMetalYs(ArrayList<BWInfo> candidates) {
		ArrayList<Long> ys = new ArrayList<Long>();
		for (BWInfo bwi : candidates) {
			long y = bwi.bfPathPort.getWorldLoc().getY();
			if (ys.contains(y) == false) {
				ys.add(y);
			}
		}
		return ys;
	}
	
	protected void smoothMetalConnections(ArrayList<BWInfo> nonMovableWBs, ArrayList<BWInfo> movableWBs, int quad,
	 long onMetalS) {
		// Considering this metal object
		if (quad%2 == 0) {
			// Moving vertical WBs only deals with Y
			// we want to make y connect to them
			ArrayList<BWInfo> sortedYIntercepts = getSortedYIntercepts(nonMovableWBs, onMetalS);
			
			// we run the connections from one to another and fix them.
			// this worries me...it could get expensive.
			for (int i=0;i<sortedYIntercepts.size()-1;i++) {
				long yBefore = sortedYIntercepts.get(i).intercept;
				long yAfter = sortedYIntercepts.get(i+1).intercept;
				// we should find our movable elements that have y that crosses this thing...build that internally.
				smoothYBetween(yBefore,yAfter, movableWBs, onMetalS);
			}				
			
		} else {
			ArrayList<BWInfo> sortedXIntercepts = getSortedXIntercepts(nonMovableWBs, onMetalS);
			for (int i=0;i<sortedXIntercepts.size()-1;i++) {
				long xBefore = sortedXIntercepts.get(i).intercept;
				long xAfter = sortedXIntercepts.get(i+1).intercept;
				smoothXBetween(xBefore, xAfter, movableWBs, onMetalS);
			}				
		}
	}

	/**
	 * Fix all the y connects between the wires.
	 * @param yBefore
	 * @param yAfter
	 * @param candidates
	 * @param xIntercept
	 */
	protected void smoothYBetween(long yBefore, long yAfter, ArrayList<BWInfo> candidates, long xIntercept) {
		LineSpringSpreader lss = new LineSpringSpreader();
		lss.minSep(50000); // change this to feature size later
		ArrayList<BWInfo> between = new ArrayList<BWInfo>();
		for (int i=0;i<candidates.size();i++) {
			// Uses the live line, since candidates may already have moved since hashing.
			Long y = candidates.get(i).getLine().yIntercept(xIntercept);
			if (y == null) {
				// null can never be between
				continue;
			}
			// Bounds are inclusive, so a candidate exactly on a shared bound is spread in both
			// neighbouring gaps.
			if (y >= yBefore && y <= yAfter) {
				between.add(candidates.get(i));
				lss.addObject(candidates.get(i), y, 0);
			}	
		}
		if (between.size() == 0) {
			// no one to smooth along here
			return;
		}
		lss.line(yBefore, yAfter);
		lss.onUnderLoad(LineSpringSpreader.OnUnderLoad.MINMOVEMENT);
		// If the spreader cannot relax, all fingers in this gap keep their positions.
		if (lss.relax() == false) {
			return;
		}
		for (BWInfo bwi : between) {
			// mapping these onto the wire-bonds is done how?
			long y1 = lss.getValue(bwi);
			long y0 = bwi.bfPathPort.getWorldLoc().getY();
			long dy = y1-y0;
			// Moves the finger's last device by the difference so its world Y equals the spread
			// value. X is unchanged.
			bwi.bfPathPort.getPath().getLast().moveBy(0, dy);	
		}
	}
	
	protected ArrayList<BWInfo> getSortedXIntercepts(ArrayList<BWInfo> candidates, long yIntercept) {
		ArrayList<BWInfo> xList = new ArrayList<BWInfo>();
		for (int i=0;i<candidates.size();i++) {
			// Reads cached lines, so candidates must be hashed. Unhashed ones get no intercept.
			Long x = getLineFast(candidates.get(i)).xIntercept(yIntercept);
			if (x == null) {
				continue;
			}
			candidates.get(i).intercept = x;
			xList.add(candidates.get(i));
		}
		Collections.sort(xList, new InterceptSorter());
		return xList;
	}
	
	
	protected ArrayList<BWInfo> getSortedYIntercepts(ArrayList<BWInfo> candidates, long xIntercept) {
		ArrayList<BWInfo> yList = new ArrayList<BWInfo>();
		for (int i=0;i<candidates.size();i++) {
			Long x = getLineFast(candidates.get(i)).yIntercept(xIntercept);
			if (x == null) {
				continue;
			}
			candidates.get(i).intercept = x;
			yList.add(candidates.get(i));
		}
		Collections.sort(yList, new InterceptSorter());
		return yList;
	}

	
	protected void smoothXBetween(long xBefore, long xAfter, ArrayList<BWInfo> candidates, long yIntercept) {
		LineSpringSpreader lss = new LineSpringSpreader();
		lss.minSep(50000); // change this to feature size later
		ArrayList<BWInfo> between = new ArrayList<BWInfo>();
		for (int i=0;i<candidates.size();i++) {
			Long x = candidates.get(i).getLine().xIntercept(yIntercept);
			if (x == null) {
				// null can never be between
				continue;
			}
			if (x >= xBefore && x <= xAfter) {
				between.add(candidates.get(i));
				lss.addObject(candidates.get(i), x, 0);
			}	
		}
		if (between.size() == 0) {
			// no one to smooth along here
			return;
		}
		lss.line(xBefore, xAfter);
		lss.onUnderLoad(LineSpringSpreader.OnUnderLoad.MINMOVEMENT);
		if (lss.relax() == false) {
			return;
		}
		for (BWInfo bwi : between) {
			long x1 = lss.getValue(bwi);
			long x0 = bwi.bfPathPort.getWorldLoc().getX();
			long dx = x1-x0;
			// Moves the finger's last device by the difference so its world X equals the spread
			// value. Y is unchanged.
			bwi.bfPathPort.getPath().getLast().moveBy(dx, 0);	
		}
	}
	

	
	/**
	 * Determine if the angle is ok.
	 * @param angle
	 * @param quad
	 * @return
	 */
	protected boolean angleOkForQuad(double angle, int quad) {
		// for now we hard code this...
		double clipAngle = 60.0;
		// Quad q faces 90*q degrees. The difference wraps at 360, e.g. angle 350 in quad 0 gives
		// min(350, 10) = 10, within the 60 degree limit.
		double normalAngle = 90.0*quad;
		double angleDiff = angle-normalAngle;
		// fix angle diff
		angleDiff = Math.abs(angleDiff);
		angleDiff = Math.min(angleDiff, 360-angleDiff);
		if (angleDiff <= clipAngle) {
			return true;
		}
		return false;
	}
	
	/**
	 * Finds the best location for me in a quad with the other wires
	 */
	protected void findBestLoc(ArrayList<BWInfo> nonMovableWBs, int quad, BWInfo me) {
		// Every trial below moves the finger, including ones rejected by the angle check. The
		// start is saved so it can be restored.
		APoint2D originalLoc = new APoint2D(me.bfPathPort.getPath().getLast().getLoc());

		int origNumCrosses = numCrosses(nonMovableWBs,quad,me);
		
		// the thing to do is project a dynamic line over the static lines.
		// use the X coordinate of the wire to know which wires we cross.
		// put this into a list.  
		// Take the mid-point between each list element.
		// we know if we have too many crosses by the list size.
		ALine dynamicLine = me.getLine();
		ArrayList<Long> staticPts = new ArrayList<Long>();
		if (quad==3||quad==1) {
			// Sorts the caller's list in place, using cached lines, so every element must be
			// hashed.
			Collections.sort(nonMovableWBs, new DiePadSortHUsingHash());
			for (BWInfo staticBW : nonMovableWBs) {
				// This line only works if the length changes.  if we flip over the angle
				ALine staticLine = getLineFast(staticBW);
				Long xAtGuide = staticLine.xIntercept(dynamicLine.getP1().getY());
				if (xAtGuide != null) {
					staticPts.add(xAtGuide);
				}
			}
			Collections.sort(staticPts, new LongSort());
			APoint2D bestLoc = null;
			int i=0;
			// A trial at i == 0 that passes the angle check is always taken. Later trials must
			// beat it. If the i == 0 trial fails the angle check, only a trial with zero crossings
			// is accepted.
			int bestCrosses = 1;// right now we want no crossings.
			int size = staticPts.size();
			for (i=0;i<size;i++) {
			// evaluate different positions for the wire.
				APoint2D p = new APoint2D();
				p.setY(dynamicLine.getP1().getY());
				long midX;
				if (i == 0) {
					midX = (me.getLine().getP0().getX());
				} else {
					// A trial sits halfway between neighbouring static intercepts, e.g. 100000 and
					// 200000 give 150000. Trial 0 instead puts the finger in line with its die
					// pad.
					midX = (staticPts.get(i-1)+staticPts.get(i))/2;
				}
				p.setX(midX);
				long x1 = midX;
				long x0 = me.bfPathPort.getWorldLoc().getX();
				long dx = x1 - x0;
				me.bfPathPort.getPath().getLast().moveBy(dx, 0);
				
				ALine l = me.getLine();
				double angle = l.getAngle();
				if (angleOkForQuad(angle, quad) == false) {
					continue;
				}
				int thisNumCrosses = numCrosses(nonMovableWBs,quad,me);
				if (i == 0 || thisNumCrosses < bestCrosses) {
					// we found a better guess.
					bestLoc = new APoint2D(p);
					bestCrosses = thisNumCrosses;
				}
			}
			// for now set the location to be that best location.
			// update our static list information.
			if (bestCrosses > 0 && origNumCrosses < bestCrosses) {
				me.bfPathPort.getPath().getLast().setLoc(originalLoc);
			} else if (bestLoc != null) {
				// if we ever beat 0 we better set it to that location.
				long x1 = bestLoc.getX();
				long x0 = me.bfPathPort.getWorldLoc().getX();
				long dx = x1 - x0;
				me.bfPathPort.getPath().getLast().moveBy(dx, 0);
			}
		} else {
			// here we use the y positions to skip and do it
			Collections.sort(nonMovableWBs, new DiePadSortVUsingHash()); // we need to figure out how to get this to be faster...
			for (BWInfo staticBW : nonMovableWBs) {
				ALine staticLine = getLineFast(staticBW);
				Long yAtGuide = staticLine.yIntercept(dynamicLine.getP1().getX());
				if (yAtGuide != null) {
					staticPts.add(yAtGuide);
				}
			}
			Collections.sort(staticPts, new LongSort());
			// if we are flipping wires this hashing structure is going to bork.  Maybe we need to get smarter and change the bwi object in place.
			// and then unmutate it?
			APoint2D bestLoc = null;
			int i=0;
			int bestCrosses = 1;// right now we want no crossings.
			int size = staticPts.size();
			for (i=0;i<size;i++) {
			// evaluate different positions for the wire.
				APoint2D p = new APoint2D();
				p.setX(dynamicLine.getP1().getX());
				long midY;
				if (i == 0) {
					midY = (me.getLine().getP0().getY());
				} else {
					midY = (staticPts.get(i-1)+staticPts.get(i))/2;
				}
				p.setY(midY);
				long y1 = midY;
				long y0 = me.bfPathPort.getWorldLoc().getY();
				long dy = y1 - y0;
				me.bfPathPort.getPath().getLast().moveBy(0, dy);
				
				ALine l = me.getLine();
				double angle = l.getAngle();
				if (angleOkForQuad(angle, quad) == false) {
					continue;
				}
				int thisNumCrosses = numCrosses(nonMovableWBs,quad,me);
				if (i == 0 || thisNumCrosses < bestCrosses) {
					// we found a better guess.
					bestLoc = new APoint2D(p);
					bestCrosses = thisNumCrosses;
				}
			}
			// for now set the location to be that best location.
			// update our static list information.
			if (bestCrosses > 0 && origNumCrosses < bestCrosses) {
				me.bfPathPort.getPath().getLast().setLoc(originalLoc);
			} else if (bestLoc != null){
				// if we ever beat 0 we better set it to that location.
				long y1 = bestLoc.getY();
				long y0 = me.bfPathPort.getWorldLoc().getY();
				long dy = y1 - y0;
				me.bfPathPort.getPath().getLast().moveBy(0, dy);
			}
		}
	}

	protected int numCrosses(ArrayList<BWInfo> list, int quad, BWInfo me) {
		ALine meLine = me.getLine();
		int crosses = 0;
		for (int i=0;i<list.size();i++) {
			BWInfo other = list.get(i);
			// A wire is never counted as crossing itself.
			if (other == me) {
				continue;
			}
			ALine iL = getLineFast(other);
			// An unhashed wire is logged and counted as no crossing.
			if (iL == null) {
				ALog.logInfo("foo");
			}
			if (iL != null && iL.intersects(meLine)) {
				crosses ++;
			}
		}
		return crosses;
	}
	
	
	/**
	 * we might want to be able to parallelize this thing to fix up each side individually
	 * We need to do things on a per-layer basis...
	 */
	protected void optimizeData() {
		
		ArrayList<Layer> lList = new ArrayList<Layer>();
		for (BWInfo bwi : mBWList) {
			if (lList.contains(bwi.layer) == false) {
				lList.add(bwi.layer);
			}
		}
		
		for (Layer l : lList) {
			// Quads 0 to 3 are optimized one after another per layer, each seeing the moves of
			// earlier quads.
			for (int i=0;i<4;i++) {
				ArrayList<BWInfo> quadList = new ArrayList<BWInfo>();
				for (BWInfo bwi : mBWList) {
					// Layers are matched by reference here. The distinct list above uses equals.
					if (bwi.quad == i && bwi.layer == l) {
						quadList.add(bwi);
					}
				}
				optimizeQuad(quadList,i);
			}
		}
	}
	
	protected void deriveData() {
		AMutableReference<DevicePath> bondToPath = new AMutableReference<DevicePath>(null);
		for (DevicePath path : OrbitIO.getCurDesign().getDescendantDevices()) {
			if (path.getLast().getIsSubstrate() == true) {
				// Requires a descendant substrate device whose substrate is mSub. Every pair below
				// is resolved through that path.
				if (path.getSubstrate() == mSub) {
					bondToPath.set(path);
					break;
				}
			}
		}
		
		// This is not actually all I need.  I need to consider the other stuff.!
		// Without gathering the path names and connections between them we will be unable to pair up the wirebonds. 
		// but part of this is that we need to understand the unique hashing ID of the object so we can do good stuff with it.
		
		for (DeviceTemplate devTemp : mSub.getDeviceTemplates()) {
			Personality.getPersonalities(devTemp, Personality.Type.BONDRING).forEach(personality -> {
				for (PinInstance diePad : PinInstance.getBondRingPins(personality)) {
					PinTemplate bf = BondFingerUtil.getConnectedBF(bondToPath.get().getDeviceTemplate(), diePad);
					if (diePad!= null && bf != null) {
						HierPin diePathPort = null;// watch out for ambiguity problem can be circumvented by moving bond-pad-pins into their own personality
						HierPin bfPathPort = null; // bwi.bfPathPort is supposed to be the other end of the wire object.
						// need to map through to the bonding finger instance
						PinInstance bfInstance = bf.getPinInstance(bondToPath.get());
						Device diePadDevice = diePad.getDevice();
						diePathPort = new HierPin(diePadDevice.getADevicePath(), diePad);
						bfPathPort = new HierPin(bf.getDeviceTemplate().getPathToPresentUser(),bfInstance);
						// Overwritten for every pair, so the last pair's path remains.
						mTopPath = diePathPort.getPath().pathToSubstrate();
						
						Layer l = BondFingerUtil.getWireBond(bf).getLayer();
						// we need to determine which quadrant this connection is in based on the diePad wire angle.
						int q = WireBonder.determineMyQuad(diePathPort,mTopPath);
						BWInfo bwi = new BWInfo(bfPathPort, diePathPort, l, q);
						mBWList.add(bwi);
					}
				}
			});
		}
	}
	
	public static class LongAbsSort implements Comparator<Long> {
		@Override
		public int compare(Long o1, Long o2) {
			// Orders by magnitude, e.g. -300 and 200 sort as 200, -300.
			return Long.compare(Math.abs(o1), Math.abs(o2));
		}
	}

	public static class LongSort implements Comparator<Long> {
		@Override
		public int compare(Long o1, Long o2) {
			// we don't know which one is whic...completely arbitrary.  could be Y or X
			return Long.compare(o1, o2);
		}
	}

	public static class InterceptSorter implements Comparator<BWInfo> {
		@Override
		public int compare(BWInfo o1, BWInfo o2) {
			return Long.compare(o1.intercept, o2.intercept);
		}
	}
	
	public static class DiePadSortV implements Comparator<BWInfo> {
		@Override
		public int compare(BWInfo o1, BWInfo o2) {
			return Long.compare(o1.diePathPort.getWorldLoc().getY(), o2.diePathPort.getWorldLoc().getY());
		}
	}
	public static class DiePadSortH implements Comparator<BWInfo> {
		@Override
		public int compare(BWInfo o1, BWInfo o2) {
			return Long.compare(o1.diePathPort.getWorldLoc().getX(), o2.diePathPort.getWorldLoc().getX());
		}
	}

	/**
	 * Sorts by die pad Y using the cached lines.
	 *
	 */
	public class DiePadSortVUsingHash implements Comparator<BWInfo> {
		@Override
		public int compare(BWInfo o1, BWInfo o2) {
			ALine l1= getLineFast(o1);
			ALine l2= getLineFast(o2);
			return Long.compare(l1.getP0().getY(),l2.getP0().getY());
		}
	}
	
	public class DiePadSortHUsingHash implements Comparator<BWInfo> {
		@Override
		public int compare(BWInfo o1, BWInfo o2) {
			ALine l1= getLineFast(o1);
			ALine l2= getLineFast(o2);
			return Long.compare(l1.getP0().getX(), l2.getP0().getX());
		}
	}
	
	/**
	 * TODO this only works for top-level.
	 *
	 */
	public static class WBLengthSort implements Comparator<BWInfo> {
		int mQuad;
		
		public WBLengthSort(int quad) {
			mQuad = quad;
		}
		
		@Override
		public int compare(BWInfo o1, BWInfo o2) {
			// for now we need to find the end points.
			long d;
			if (mQuad%2 == 0) {
				// Longer wires first: descending by absolute finger X (even quads) or Y (odd
				// quads). Ties go by descending die pad Y or X.
				d = Math.abs(o2.getLine().getP1().getX()) - Math.abs(o1.getLine().getP1().getX());
			} else {
				d = Math.abs(o2.getLine().getP1().getY()) - Math.abs(o1.getLine().getP1().getY()); // This line is backwards...or maybe it is the double abs value of the d. 
			}
			if (d < 0) {
				return -1;
			}
			if (d > 0) {
				return 1;
			}
			// sort on aesthetic necessity
			if (mQuad%2 == 0) {
				d = o2.getLine().getP0().getY()-o1.getLine().getP0().getY();
				if (d < 0) {
					return -1;
				}
				if (d > 0) {
					return 1;
				}
				return 0; // this is a bit fishy
			} else {
				d = o2.getLine().getP0().getX()-o1.getLine().getP0().getX();
				if (d < 0) {
					return -1;
				}
				if (d > 0) {
					return 1;
				}
				return 0;
			}
		}
	}
	/**
	 * Returns null for any BWInfo not hashed since the last hashLocations call. Callers that sort
	 * or count crossings with it need every element hashed first.
	 */
	protected ALine getLineFast(BWInfo bwi) {
		return mWBIToLine.get(bwi);
	}
	protected void hashLocations(ArrayList<BWInfo> wbs) {
		// Only the given list stays hashed. All earlier entries are dropped.
		mWBIToLine.clear();
		for (BWInfo bwi : wbs) {
			// Stores a snapshot of the current line.
			mWBIToLine.put(bwi, new ALine(bwi.getLine()));
		}
	}
	protected void updateHashBMap(BWInfo bwi) {
		mWBIToLine.put(bwi, new ALine(bwi.getLine()));
	}
}
