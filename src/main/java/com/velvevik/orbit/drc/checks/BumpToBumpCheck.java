/*
 * Runs design-rule checks on bump and ball pads. It checks the minimum pitch between port
 * locations, the maximum pitch by island separation of empty areas, and the minimum distance from
 * a pad's shapes to the edge of the enclosing die or cover device. execute collects the pins to
 * test: the current selection, or otherwise the BUMPPAD and BALLPAD pins. It then creates a
 * progress adapter for each enabled option, converts each user threshold to database units and
 * runs the matching finder. The finders add to the shared mViolations list and mTestCases counter,
 * both reset at the start of execute, so getViolations and getTestCaseCount reflect the last run.
 * Three inner violation classes describe, locate, bound, select and show each finding, and they
 * format distances with mUnit, which execute sets.
 */
package com.velvevik.orbit.drc.checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AProgress;
import com.velvevik.acl.AProgress.Adapter;
import com.velvevik.acl.AProgress.Listener;
import com.velvevik.acl.AProgress.Provider;
import com.velvevik.acl.AProgress.ProviderImpl;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.FilteringIterator;
import com.velvevik.acl.IslandSeparation;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.DeviceTemplate.DescendantPin;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PinTemplate.Type;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.topology.Binner;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.ShowMeTheWay.LineStyle;
import com.velvevik.orbit.drc.DRC.Check;
import com.velvevik.orbit.drc.DRC.Engine;
import com.velvevik.orbit.drc.DRC.OptionDouble;
import com.velvevik.orbit.drc.DRC.Options;
import com.velvevik.orbit.drc.DRC.Violation;
import com.velvevik.orbit.drc.DRC.Violations;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Checks bump-to-bump pitch and pin edge to die / cover cell edge distances.
 *
 */
public class BumpToBumpCheck implements Check, Provider {
	// --------- Members
	public final OptionDouble OptMinPitch = new OptionDouble("Minimum Pin Pitch", 0.); 
	public final OptionDouble OptMaxPitch = new OptionDouble("Maximum Pin Pitch", 1000000.); 
	public final OptionDouble OptMinPinEdgeToDieEdge = new OptionDouble("Pin Edge to Die Edge", 0.); 
	public final OptionDouble OptMinPinEdgeToCellEdge = new OptionDouble("Pin Edge to Cell Edge", 0.); 
	/**
	 * Groups the four thresholds so getOptions exposes them together; each value is in user units
	 * and is converted with mUnit.fromUser in execute before it is compared with database
	 * distances.
	 */
	protected Options mOptions = new Options(OptMinPitch, OptMaxPitch, OptMinPinEdgeToDieEdge, OptMinPinEdgeToCellEdge);

	/**
	 * The setters and getters below pass straight through to the option objects, so a value set
	 * here is the one execute reads on its next run.
	 */
	public void setOptMinPitch(double minPitch) {
		OptMinPitch.set(minPitch);
	}

	public void setOptMaxPitch(double maxPitch) {
		OptMaxPitch.set(maxPitch);
	}
	
	public void setOptMinPinEdgeToDieEdge(double optMinPinEdgeToDieEdge) {
		OptMinPinEdgeToDieEdge.set(optMinPinEdgeToDieEdge);
	}
	
	public void setOptMinPinEdgeToCellEdge(double optMinPinEdgeToCellEdge) {
		OptMinPinEdgeToCellEdge.set(optMinPinEdgeToCellEdge);
	}
	
	public double getOptMinPitch() {
		return OptMinPitch.get();
	}

	public double getOptMaxPitch() {
		return OptMaxPitch.get();
	}
	
	public double getOptMinPinEdgeToDieEdge() {
		return OptMinPinEdgeToDieEdge.get();
	}
	
	public double getOptMinPinEdgeToCellEdge() {
		return OptMinPinEdgeToCellEdge.get();
	}

	// ---------- AProgress Support:
	protected ProviderImpl mTotalProgress = new ProviderImpl() {
		// Only forwards to the superclass; mTotalProgress is the single provider outside listeners
		// attach to, and execute relays aggregated progress through it with this check as the
		// source.
		@Override
		public void fireProgressUpdate(Provider src, int percent, String msg) {
			super.fireProgressUpdate(src, percent, msg);
		}
	};

	@Override
	public void addProgressListener(Listener l) {
		mTotalProgress.addProgressListener(l);
	}

	public boolean removeProgressListener(Listener l) {
		return mTotalProgress.removeProgressListener(l);
	}

	// ---------- End AProgress support

	protected Violations mViolations = new Violations();
	/**
	 * One adapter per sub-check; execute sets each one to null when its option is disabled, and
	 * the finders fire on them without a null test, so a finder may run only when its option is
	 * enabled.
	 */
	protected Adapter mMinProgress, mMaxProgress, mMinPinDieProgress, mMaxPinCellProgress;

	/**
	 * Assigned from the design in execute; violation constructors and descriptions format
	 * distances with it, so violations are created only after execute assigns it.
	 */
	protected Unit mUnit;
	/**
	 * Counts each individual distance comparison made by the finders, not pins or violations.
	 */
	protected int mTestCases = 0;

	/**
	 * @see com.velvevik.orbit.drc.DRC.Check#getName()
	 */
	@Override
	public String getName() {
		return "Pin Pitch";
	}

	/**
	 * @see com.velvevik.orbit.drc.DRC.Check#getOptions()
	 */
	@Override
	public Options getOptions() {
		return mOptions;
	}

	/**
	 * @see com.velvevik.orbit.drc.DRC.Check#getViolations()
	 */
	@Override
	public Violations getViolations() {
		return mViolations;
	}

	/**
	 * @see com.velvevik.orbit.drc.DRC.Check#execute(com.velvevik.orbit.drc.DRC.Engine)
	 */
	@Override
	public long execute(final Engine context) {
		// Reset per run so counts and violations reflect only this execution.
		mTestCases = 0;
		mViolations.clear();

		Db db = context.getDb();
		Design design = Design.getDesign(db);
		mUnit = design.getUnit();

		final Selection currentSelection = Selection.getCurrentSelectionForDb(db);
		// In selection mode exactly the selected pin instances are tested, whatever their pad
		// type; otherwise only bump and ball pads are kept. The list is materialized so the
		// finders can index it and use its size for progress.
		ArrayList<DescendantPin> bumps = AUtil.arrayList(
				new FilteringIterator<DescendantPin>(design.getDescendantPins()) {
					@Override
					protected boolean include(DescendantPin dp) {
						if (context.isJustSelected()) {
							PinInstance pi = dp.getPinInstance();
							return currentSelection.contains(pi);
						} else {
							// Not just selected:
							Type type = dp.getPinTemplate().getType();
							return type == Type.BUMPPAD || type == Type.BALLPAD;
						}
					}
				});
		// An adapter exists only for an enabled sub-check; the finder calls below are guarded by
		// the same tests.
		mMinProgress = checkMin() ? new Adapter() : null;
		mMaxProgress = checkMax() ? new Adapter() : null;
		mMinPinDieProgress = checkMinPinEdgeToDieEdge() ? new Adapter() : null;
		mMaxPinCellProgress = checkMinPinEdgeToCellEdge() ? new Adapter() : null;

		// Only the minimum and maximum pitch adapters feed the aggregate relayed to outside
		// listeners; the two edge-distance adapters are not part of it.
		AProgress.aggregateProgress(new Provider[] { mMinProgress, mMaxProgress }).addProgressListener(new Listener() {

			@Override
			public void progressUpdate(Provider src, int percent, String message) {
				mTotalProgress.fireProgressUpdate(BumpToBumpCheck.this, percent, message);
			}
		});
		if (checkMin())
			findMinViolations(mUnit.fromUser(OptMinPitch.get()), bumps);
		if (checkMax())
			findMaxViolations(mUnit.fromUser(OptMaxPitch.get()), bumps);
		
		if(checkMinPinEdgeToDieEdge())
			findMinPinEdgeToDeviceEdgeViolations(mUnit.fromUser(OptMinPinEdgeToDieEdge.get()), bumps, true);
		
		if(checkMinPinEdgeToCellEdge())
			findMinPinEdgeToDeviceEdgeViolations(mUnit.fromUser(OptMinPinEdgeToCellEdge.get()), bumps, false);

		if (!anyCheck())
			ALog.logInfo("No checks selected, nothing to do.");

		return mViolations.size();
	}

	@Override
	public Integer getTestCaseCount() {
		return mTestCases;
	}

	/**
	 * Each flag comes from its option's doCheck, which decides whether that rule runs at all.
	 */
	public boolean checkMin() {
		return OptMinPitch.doCheck();
	}

	public boolean checkMax() {
		return OptMaxPitch.doCheck();
	}

	public boolean checkMinPinEdgeToDieEdge() {
		return OptMinPinEdgeToDieEdge.doCheck();
	}

	public boolean checkMinPinEdgeToCellEdge() {
		return OptMinPinEdgeToCellEdge.doCheck();
	}

	public boolean anyCheck() {
		return checkMin() || checkMax() || checkMinPinEdgeToDieEdge() || checkMinPinEdgeToCellEdge();
	}

	/**
	 * Flags every ordered pair of distinct ports closer than min. It makes three passes: it bounds
	 * all port world locations to size the Binner, inserts each port as a zero-size rectangle
	 * keyed by its HierPort, then queries a box around each port. Both A-B and B-A are visited, so
	 * one close pair yields two violations.
	 */
	protected void findMinViolations(long min, List<DescendantPin> bumps) {
		mMinProgress.fireProgressUpdate(this, 0, "Minimum pitch check");
		int bumpCount = bumps.size();
		int errors = 0;

		// Starts at -1 so the first pin always fires an update; after that, updates fire only when
		// the rounded percent changes. For example, 1000 bumps give at most 101 updates.
		int lastPercent = -1;

		// Use Binner to find all bumps within min distance of any other bump:
		Map<HierPort, DescendantPin> map = new HashMap<HierPort, DescendantPin>();
		// The Binner returns the keys whose inserted rectangle meets a query rectangle, which
		// narrows the pairwise distance test to nearby ports.
		Binner<HierPort> binner = new Binner<HierPort>();
		// Pick an initial world size:
		ARect worldBound = null;
		// Grows one rectangle over every port location; with no bumps or no ports it stays null.
		for (DescendantPin checkBump : bumps) {
			DevicePath path = checkBump.getDevicePath();
			for (PortTemplate checkPort : checkBump.getPinTemplate().getPortTemplates()) {
				APoint2D worldLoc = checkPort.getWorldLoc(path);
				if (worldBound == null)
					worldBound = new ARect(worldLoc, worldLoc);
				else
					worldBound.expand(worldLoc);
			}
		}
		// The world is fixed from the first pass before any port is inserted.
		binner.setWorld(worldBound);
		for (DescendantPin checkBump : bumps) {
			DevicePath path = checkBump.getDevicePath();
			for (PortTemplate checkPort : checkBump.getPinTemplate().getPortTemplates()) {
				// A HierPort pairs a device path with a template port, so the same template port
				// under two instances gives two distinct keys.
				HierPort hierPort = new HierPort(path, checkPort);
				APoint2D checkLoc = checkPort.getWorldLoc(checkBump.getDevicePath());
				binner.insert(hierPort, new ARect(checkLoc, checkLoc));
				map.put(hierPort, checkBump);
			}
		}
		for (int i = 0; i < bumpCount; i++) {
			DescendantPin checkBump = bumps.get(i);
			// The percent is i/bumpCount rounded, e.g. i = 3 of 8 gives 37.5, which rounds to 38.
			int percent = (int) Math.round(((double) i) / bumpCount * 100.);
			if (percent != lastPercent) {
				lastPercent = percent;
				mMinProgress.fireProgressUpdate(this, percent, "Errors: " + errors);
			}

			DevicePath path = checkBump.getDevicePath();
			for (PortTemplate checkPort : checkBump.getPinTemplate().getPortTemplates()) {
				APoint2D checkLoc = checkPort.getWorldLoc(checkBump.getDevicePath());
				HierPort hierPort = new HierPort(path, checkPort);
				// The query box is the point grown by min on each side, so it holds every port
				// within min along both axes; the exact distance test below then drops box
				// corners, which lie up to min times the square root of 2 away.
				for (HierPort otherHierPort : binner.intersects(new ARect(checkLoc, checkLoc).expandBy(min))) {
					// Skips the port itself, which always falls inside its own query box.
					if (hierPort.equals(otherHierPort))
						continue;
					APoint2D curLoc = otherHierPort.getWorldLoc();
					long actual = checkLoc.distance(curLoc);
					mTestCases++;

					// Strict less-than: a pair exactly at min passes.
					if (actual < min) {
						// Violation!
						mViolations.add(
								new MinPitchViolation(new HierPort(checkBump.getPath(),
										checkPort), otherHierPort, min, actual));
						errors++;
					}
				}
			}
		}
		mMinProgress.fireProgressUpdate(this, 100, "Minimum pitch check complete");
	}

	/**
	 * Walks up from device until we're at a DIE or a COVER device
	 * 
	 * @param device
	 * @param path
	 * @param toDieEdge
	 * @return the device and its path, or null if none is found
	 */

	private static APair<Device, DevicePath> getDevInfoToCheck(Device device, DevicePath path, boolean toDieEdge) {
		// if not die edge and we find a cover
		// or if we are die edge and we find a die
		// return them
		if ((!toDieEdge) && (device.getDeviceType() == DeviceTemplate.Type.COVER))
			return APair.create(device, path);
		else if (toDieEdge && (device.getDeviceType() == DeviceTemplate.Type.DIE))
			return APair.create(device, path);

		Device curDevice = null;
		DevicePath curPath = null;

		// Recurses on the parent path's last device, so the walk starts at the pin's own device
		// and climbs one level per call; a path with no parent, or no last device, ends the walk
		// with null.
		curPath = path.getParent();
		curDevice = curPath == null ? null : curPath.getLast();

		if (curDevice == null)
			return null;
		else
			return getDevInfoToCheck(curDevice, curPath, toDieEdge);
	}

	/**
	 * Tests each layer shape of each pad of the pin against the bounding box of the nearest DIE or
	 * COVER ancestor. It adds at most one violation and returns false on the first shape closer
	 * than minDist. It returns true when the path has no device, when there is no such ancestor,
	 * or when every shape passes.
	 */
	protected boolean checkPinInstanceToEdgeIsOk(PinInstance ioPin, DevicePath path, long minDist, boolean toDieEdge) {
		AffineTransform pinTransform = path.getTransform();
		Device device = path == null ? null : path.getLast();

		if (device == null)
			return true;

		// Otherwise, find the device we're checking against and its path.
		// The result may be null if we don't find anything
		// we're looking for
		APair<Device, DevicePath> thePair = getDevInfoToCheck(device, path, toDieEdge);

		if (thePair == null)
			return true;

		AGeom deviceShape = thePair.first.getUntransformedShape();
		AGeom devGeom = deviceShape.transform(thePair.second.getTransform());

		ARect devBB = devGeom.getBounds();
		ARect devAdjBB = null;

		// For a non-positive threshold the box is grown by 1 - minDist, so a pad sticking out of
		// the real edge by less than -minDist + 1 can still lie inside it; e.g. minDist = -5 grows
		// the box by 6.
		if (minDist <= 0)
			// Expand the device BB by the threshold
			devAdjBB = devBB.expandBy(-minDist + 1);
		else {
			// If the threshold > 0, the device BB is used as is
			devAdjBB = devBB;
		}

		PinTemplate pinTemplate = ioPin.getPinTemplate();
		for (PortTemplate portTmplt : pinTemplate.getPortTemplates()) {
			// The port transform is combined with the pin's path transform so pad shapes land in
			// world coordinates; without a port transform the path transform is used alone.
			AffineTransform xform = portTmplt.getTransform();

			if (xform != null) {
				xform.preConcatenate(pinTransform);
			} else {
				xform = pinTransform;
			}

			PadTemplate pt = portTmplt.getPadTemplate();
			// A port without a pad template has no shape to measure and is skipped.
			if (pt == null) {
				continue;
			}
			for (LayerShape ls : pt.getLayerShapes()) {
				AGeom pinGeom = ls.getGeom().transform(xform);
				ARect pinBB = pinGeom.getBounds();
				// The sign of the distance depends on whether the device BB
				// contains the pin: positive inside, negative outside

				long actual = devAdjBB.minEdgeDist(pinBB);

				// The sign flips when the pad box is not wholly inside the adjusted device box, so
				// contained pads count as positive distances.
				if (!devAdjBB.contains(pinBB))
					actual = -actual;

				// When threshold <= 0 the device BB was expanded by
				// 1 - threshold; subtract that expansion back out.
				if (minDist <= 0)
					actual += minDist - 1;

				mTestCases++;
				// Continuing the example with minDist = -5: a pad 2 inside the grown box gives 2 -
				// 6 = -4, which is not below -5 and passes; a pad 1 outside it gives -1 - 6 = -7
				// and fails.
				if (actual < minDist) {

					// Violation!
					ALine conflictLine = devAdjBB.minEdgeLine(pinBB, false);
					mViolations.add(new MinPinEdgeToDeviceEdgeViolation(new HierPort(path, portTmplt), thePair.second,
							minDist, actual, toDieEdge, conflictLine));

					// Stops at the first failing shape, so each pin is reported and counted as an
					// error once.
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Runs the edge test for each pin and counts failing pins for the progress text; toDieEdge
	 * picks both the ancestor type and which adapter reports progress.
	 */
	protected void findMinPinEdgeToDeviceEdgeViolations(long min, List<DescendantPin> bumps, boolean toDieEdge) {

		if (toDieEdge)
			mMinPinDieProgress.fireProgressUpdate(this, 0, "Minimum pin edge to die edge check");
		else
			mMaxPinCellProgress.fireProgressUpdate(this, 0, "Minimum pin edge to cover cell edge check");

		int bumpCount = bumps.size();
		int errors = 0;

		for (int i = 0; i < bumpCount; i++) {
			DescendantPin checkBump = bumps.get(i);
			// Unlike the minimum pitch finder, an update fires for every pin, not only when the
			// percent changes.
			double percent = ((double) i) / bumpCount;
			if (toDieEdge)
				mMinPinDieProgress.fireProgressUpdate(this, (int) Math.round(percent * 100.), "Errors: " + errors);
			else
				mMaxPinCellProgress.fireProgressUpdate(this, (int) Math.round(percent * 100.), "Errors: " + errors);

			DevicePath path = checkBump.getDevicePath();
			if (!checkPinInstanceToEdgeIsOk(checkBump.getPinInstance(), path, min, toDieEdge))
				errors++;
		}
		if (toDieEdge)
			mMinPinDieProgress.fireProgressUpdate(this, 100, "Minimum pin edge to die edge check complete");
		else
			mMaxPinCellProgress.fireProgressUpdate(this, 100, "Minimum pin edge to cover cell edge check complete");
	}

	/**
	 * Records the two rectangles chosen by getClosestPair together with their indices in the lists
	 * that were searched.
	 */
	class APinPair {
		ARect fromR;
		ARect toR;
		int fromIndex;
		int toIndex;

		public APinPair(ARect fr, ARect tr, int fi, int ti) {
			fromR = fr;
			toR = tr;
			fromIndex = fi;
			toIndex = ti;
		}
	}

	/**
	 * Adds each port's world bounds to an IslandSeparation and reduces it with the max threshold
	 * inside a world rectangle, giving a list of empty areas. Those areas are then grouped by a
	 * second IslandSeparation at distance 0. Progress from the first separation reaches
	 * mMaxProgress through the listener added here.
	 */
	protected void findMaxViolations(long max, List<DescendantPin> bumps) {
		mMaxProgress.fireProgressUpdate(this, 0, "Maximum pitch check");

		// Find all the pins
		IslandSeparation<HierPort> islandSeparation = new IslandSeparation<HierPort>();
		islandSeparation.addProgressListener(mMaxProgress);

		ARect worldRect = null;
		for (DescendantPin bump : bumps) {
			for (PortTemplate portTemplate : bump.getPinTemplate().getPortTemplates()) {
				HierPort hport = new HierPort(bump.getDevicePath(), portTemplate);
				// The rectangle passed to reduce is the substrate bounds of the last port added.
				worldRect = hport.getSubstrateWorldBounds();
				islandSeparation.addObject(hport, hport.getWorldBounds());
			}
		}

		LinkedList<ARect> empty = islandSeparation.reduce(max, worldRect);
		// Group the empty areas
		IslandSeparation<HierPort> islandGroup = new IslandSeparation<HierPort>();
		for (ARect r : empty)
			islandGroup.addObject(null, r);
		islandGroup.group(0);

		LinkedList<MaxPitchViolation> violations = new LinkedList<MaxPitchViolation>();

		// Orders violations by how many rectangles each holds, smallest first.
		Collections.sort(violations, (o1, o2) -> Integer.compare(o1.rs.size(), o2.rs.size()));
		mViolations.addAll(violations);

		mMaxProgress.fireProgressUpdate(this, 100, "Maximum pitch check complete");
	}

	/**
	 * Compares every rectangle in ris with every one in rjs and skips pairs whose distanceTo is
	 * null. Only a strictly smaller distance replaces the best, so ties keep the earlier pair. It
	 * returns null if either list is empty or no pair has a distance.
	 */
	protected APinPair getClosestPair(ArrayList<ARect> ris, ArrayList<ARect> rjs) {
		APinPair best = null;
		long bestDist = 0;

		for (int i = 0; i < ris.size(); i++) {
			ARect ri = ris.get(i);
			for (int j = 0; j < rjs.size(); j++) {
				ARect rj = rjs.get(j);
				Long thisDist = ri.distanceTo(rj);
				if (thisDist != null && (best == null || thisDist < bestDist)) {
					best = new APinPair(ri, rj, i, j);
					bestDist = thisDist;
				}
			}
		}

		return best;
	}

	/**
	 * One pair of ports closer than the minimum pitch; location and bounds are computed on first
	 * request and then cached.
	 */
	public class MinPitchViolation implements Violation {
		protected HierPort mPA, mPB;
		protected long mMin, mActual;
		protected APoint2D mLocation = null;
		protected ARect mBounds = null;
		protected String mName;

		public MinPitchViolation(HierPort pa, HierPort pb, long min, long actual) {
			// Order the pair by description:
			if (getDesc(pa).compareTo(getDesc(pb)) <= 0) {
				mPA = pa;
				mPB = pb;
			} else {
				mPA = pb;
				mPB = pa;
			}
			mMin = min;
			mActual = actual;
			mName = String.format("Minimum bump pitch (%s)", mUnit.toUserStr(mActual, true));
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getCheck()
		 */
		@Override
		public Check getCheck() {
			return BumpToBumpCheck.this;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getName()
		 */
		@Override
		public String getName() {
			return mName;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getDescription()
		 */
		@Override
		public String getDescription() {
			return String.format(
					"<h1>Minimum bump pitch violation</h1>"
							+ "<div><span class='label'>Bump A:</span><span class='value'> %s</span></div>"
							+ "<div><span class='label'>Bump B:</span><span class='value'> %s</span></div>"
							+ "<div><span class='label'>Required pitch:</span><span class='value'> %ss</span></div>"
							+ "<div><span class='label'>Actual pitch:</span><span class='value'> %ss</span></div>",
					getDesc(mPA), getDesc(mPB), mUnit.toUserStr(mMin, true), mUnit.toUserStr(mActual, true));
		}

		/**
		 * Describes a port as its path, pin name and port number; the cast holds because each
		 * HierPort built in this check wraps a PortTemplate.
		 */
		protected String getDesc(HierPort bump) {
			return String.format("%s Pin %s (port %d)",
					bump.getPath().toString(),
					((PortTemplate) bump.getDbObject()).getPinTemplate().getName(),
					((PortTemplate) bump.getDbObject()).getPortNum());
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getLocation()
		 */
		@Override
		public APoint2D getLocation() {
			// Midpoint of the two port locations, computed once.
			if (mLocation == null) {
				ALine l = new ALine(mPA.getWorldLoc(), mPB.getWorldLoc());
				mLocation = l.center();
			}
			return mLocation;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getBounds()
		 */
		@Override
		public ARect getBounds() {
			// Union of both ports' template bounds, each mapped through its own path's transform.
			if (mBounds == null) {
				mBounds = ((PortTemplate) mPA.getDbObject()).getBounds()
						.transform(mPA.getPath().getTransform())
						.getBounds();
				mBounds.expand(((PortTemplate) mPB.getDbObject()).getBounds()
						.transform(mPB.getPath().getTransform())
						.getBounds());
			}
			return mBounds;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getActions()
		 */
		@Override
		public List<Action> getActions() {
			// Adds both pin instances to the current selection of the ports' database and redraws
			// the view.
			Action select = new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Db db = ((PortTemplate) mPA.getDbObject()).getDb();
					Selection s = Selection.getCurrentSelectionForDb(db);
					s.add(PinInstance.getPinInstance(mPA.getPath().getDevice(),
							((PortTemplate) mPA.getDbObject()).getPinTemplate()));
					s.add(PinInstance.getPinInstance(mPB.getPath().getDevice(),
							((PortTemplate) mPB.getDbObject()).getPinTemplate()));
					OrbitIO.getOrbitIO().refreshCurrentView();
				}
			};

			// Draws a line between the two port locations.
			Action show = new AbstractAction("Show") {
				@Override
				public void actionPerformed(ActionEvent e) {
					ShowMeTheWay.showMeTwoPts(mPA.getWorldLoc(), mPB.getWorldLoc(), "", LineStyle.Resistor,
							Color.ORANGE);
				}
			};
			return List.of(select, show);
		}
	}

	/**
	 * Holds a group of rectangles and the threshold. Location and bounds are recomputed on each
	 * call from the union of those rectangles, so rs must hold at least one rectangle.
	 */
	public class MaxPitchViolation implements Violation {
		protected long mMax, mActual;
		protected LinkedList<ARect> rs = new LinkedList<ARect>();
		protected String mName;

		public MaxPitchViolation(long max, List<ARect> rs) {
			mMax = max;
			// Copies the caller's rectangles into this violation's own list.
			this.rs.addAll(rs);
			mName = String.format("Maximum bump pitch (%ss)",
					mUnit.toUserStr(mMax, true));
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getCheck()
		 */
		@Override
		public Check getCheck() {
			return BumpToBumpCheck.this;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getName()
		 */
		@Override
		public String getName() {
			return mName;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getDescription()
		 */
		@Override
		public String getDescription() {
			return String.format(
					"<h1>Maximum bump pitch violation</h1>"
							+ "<div><span class='label'>Required maximum pitch:</span><span class='value'> %ss</span></div>"
							+ "<div><span class='label'>Actual pitch:</span><span class='value'> %ss</span></div>",
					mUnit.toUserStr(mMax, true), mUnit.toUserStr(mMax, true));
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getLocation()
		 */
		@Override
		public APoint2D getLocation() {
			ARect bounds = null;
			for (ARect r : rs) {
				if (bounds == null)
					bounds = new ARect(r);
				else
					bounds.expand(r);
			}
			return bounds.center();
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getBounds()
		 */
		@Override
		public ARect getBounds() {
			ARect bounds = null;
			for (ARect r : rs) {
				if (bounds == null)
					bounds = new ARect(r);
				else
					bounds.expand(r);
			}
			bounds.expand(8.);
			return bounds;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getActions()
		 */
		@Override
		public List<Action> getActions() {
			Action mShow = new AbstractAction("Show") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Highlights every rectangle in rs around the group's center.
					ShowMeTheWay.showMeArea(getLocation(), rs, "", ShowMeTheWay.LineStyle.Circles, Color.RED);
				}
			};

			return List.of(mShow);
		}

		@Override
		public String toString() {
			// Appends Object's toString so violations with equal names stay distinguishable.
			return String.format("%s (%s)", getName(), super.toString());
		}
	}

	/**
	 * One pad too close to the edge of its DIE or COVER ancestor; mDevicePath is that ancestor's
	 * path and mConflictLine is the segment drawn by Show.
	 */
	public class MinPinEdgeToDeviceEdgeViolation implements Violation {
		protected HierPort mPA;
		protected DevicePath mDevicePath;
		protected long mMin;
		protected long mActual;
		protected APoint2D mLocation = null;
		protected ARect mBounds = null;
		protected String mName;
		protected boolean mToDieEdge = false;

		protected ALine mConflictLine = null;

		public MinPinEdgeToDeviceEdgeViolation(
				HierPort pa,
				DevicePath pb,
				long min,
				long actual,
				boolean toDieEdge,
				ALine conflictLine) {
			mPA = pa;
			mDevicePath = pb;
			mMin = min;
			mActual = actual;
			mToDieEdge = toDieEdge;
			// The name is chosen by edge kind and carries the actual signed distance.
			if (mToDieEdge)
				mName = String.format("Minimum pin edge to die edge (%s)",
						mUnit.toUserStr(mActual, true));
			else
				mName = String.format("Minimum pin edge to cover cell edge (%s)",
						mUnit.toUserStr(mActual, true));

			mConflictLine = conflictLine;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getCheck()
		 */
		@Override
		public Check getCheck() {
			return BumpToBumpCheck.this;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getName()
		 */
		@Override
		public String getName() {
			return mName;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getDescription()
		 */
		@Override
		public String getDescription() {
			String line1;
			if (mToDieEdge)
				line1 = "Minimum pin edge to die edge violation";
			else
				line1 = "Minimum pin edge to cover cell edge violation";

			return String.format(
					"<h1>%s</h1>"
							+ "<div><span class='label'>Bump:</span><span class='value'> %s</span></div>"
							+ "<div><span class='label'>Die:</span><span class='value'> %s</span></div>"
							+ "<div><span class='label'>Required distance:</span><span class='value'> %ss</span></div>"
							+ "<div><span class='label'>Actual distance:</span><span class='value'> %ss</span></div>",
					line1, getDesc(mPA), mDevicePath.getString(), mUnit.toUserStr(mMin, true),
					mUnit.toUserStr(mActual, true));
		}

		protected String getDesc(HierPort bump) {
			return String.format("%s Pin %s (port %d)",
					bump.getPath().toString(),
					((PortTemplate) bump.getDbObject()).getPinTemplate().getName(),
					((PortTemplate) bump.getDbObject()).getPortNum());
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getLocation()
		 */
		@Override
		public APoint2D getLocation() {
			if (mLocation == null) {
				// Midpoint between the port location and the ancestor path's location, computed
				// once.
				ALine l = new ALine(mPA.getWorldLoc(), mDevicePath.getLoc());
				mLocation = l.center();
			}
			return mLocation;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getBounds()
		 */
		@Override
		public ARect getBounds() {
			// Starts from the port bounds and, when the ancestor path has a last device, adds that
			// device's shape bounds in world coordinates. Either way the result stays cached in
			// mBounds.
			if (mBounds == null) {
				mBounds = ((PortTemplate) mPA.getDbObject()).getBounds()
						.transform(mPA.getPath().getTransform())
						.getBounds();
				AffineTransform t = mDevicePath.getTransform();
				Device device = mDevicePath.getLast();
				if (device == null)
					return mBounds;
				AGeom deviceShape = device.getUntransformedShape();

				AGeom pathGeom = deviceShape.transform(t);
				ARect pathBB = pathGeom.getBounds();
				mBounds.expand(pathBB);
			}
			return mBounds;
		}

		/**
		 * @see com.velvevik.orbit.drc.DRC.Violation#getActions()
		 */
		@Override
		public List<Action> getActions() {
			Action mSelect = new AbstractAction("Select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Db db = ((PortTemplate) mPA.getDbObject()).getDb();
					Selection s = Selection.getCurrentSelectionForDb(db);
					s.add(PinInstance.getPinInstance(mPA.getPath().getDevice(),
							((PortTemplate) mPA.getDbObject()).getPinTemplate()));
					// Adds the first element of the ancestor path to the selection beside the pin
					// instance.
					s.add(mDevicePath.getFirst());
					OrbitIO.getOrbitIO().refreshCurrentView();
				}
			};

			Action mShow = new AbstractAction("Show") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Draws the conflict segment recorded by checkPinInstanceToEdgeIsOk.
					ShowMeTheWay.showMeTwoPts(mConflictLine.getP0(), mConflictLine.getP1(), "", LineStyle.Resistor,
							Color.ORANGE);
				}
			};
			return List.of(mSelect, mShow);
		}
	}

}
