/*
 * Respaces I/O drivers along a die edge so that each one sits at a required gap from its
 * neighbour, working outward from a reference driver. Spacing rules come from numeric properties
 * on the reference driver's substrate device, optionally refined by a CSV table that
 * DriverRespacerSerializer parses into per-pair rules and fixed orders. process splits the drivers
 * into the two sides of the reference and sorts each side. It then expands fixed orders back into
 * each sequence and places the drivers one after another, each relative to the one placed before
 * it. processAll groups drivers by the side they face and runs process once per side, using that
 * side's first driver as reference.
 */
package com.velvevik.orbit.automation.iocellplacement;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DriverRespacer
{
	/**
	 * Property keys looked up on the substrate device of the reference driver's path; the table
	 * key holds a CSV file path, and the three spacing keys hold text parsed as a long.
	 */
	public static final String SINGLE_INSTANCE_TABLE = "Respacer.SingleInstanceTable";
	public static final String DEFAULT_SPACING       = "Respace.DefaultSpacing";
	public static final String DOMAIN_SPACING        = "Respace.DomainSpacing";
	public static final String HEIGHT_SPACING        = "Respace.SizeSpacing";
	
	/*- - - - - - - - - - - - - - - - - - - - - - - - spacingDeck  - - - - - - - - - - - - - - - - - - - - - - - - - -*/
	protected class SpacingDeck
	{
		/**
		 * Filled once per initContraints call; domainSpacing and heightSpacing are used only when
		 * the CSV table is read, as the gap between drivers in different domains or with different
		 * heights.
		 */
		long defaultSpacing  = 0;
		long domainSpacing   = 0;
		long heightSpacing   = 0;
		
		public SpacingDeck()
		{
		}
		
		public SpacingDeck(long default_spacing, long domain_spacing, long height_spacing)
		{
			defaultSpacing = default_spacing;
			domainSpacing  = domain_spacing;
			heightSpacing  = height_spacing;
		}
	}
	
	/*- - - - - - - - - - - - - - - - - - - - - - - - Internal function - - - - - - - - - - - - - - - - - - - - - - - -*/
	
	protected static long fixedCount(List<HierInst<Device>> devices)
	{
		// Counts drivers whose database device reports itself fixed; process refuses to move
		// anything when this is above zero.
		return devices.stream()
				.map(HierInst::getDbObject)
				.filter(Device::getIsFixed)
				.count();
	}

	/*- - - - - - - - - - - - - - - - - - - - - - - - - - member - - - - - - - - - - - - - - - - - - - - - - - - - - -*/
	
	Device refDriver             = null;
	DevicePath refDriverPath     = null;
	/**
	 * When true, a driver already farther from its predecessor than the required spacing keeps its
	 * position; when false, every driver is set to exactly the spacing, so wide gaps shrink too.
	 */
	boolean leaveIfMoreThanSpacing = false;
	/**
	 * Fallback default spacing when the substrate device has no DEFAULT_SPACING property; it must
	 * be set before process, which reads it through initContraints.
	 */
	long defaultSpacing          = 0;
	RuleTable ruleTable          = new RuleTable();
	/**
	 * Maps every member of a fixed order to the shared ordered list; replaced by the CSV table's
	 * orders when a table is read.
	 */
	FixedOrderTable fixedOrderTable = new FixedOrderTable();
	SpacingDeck spacingDeck      = new SpacingDeck();
	/**
	 * When false, initContraints stops after the default rule and the CSV table is never opened.
	 */
	boolean readSavedConstraints = true;
	
	/*- - - - - - - - - - - - - - - - - - - - - - - - - constructor  - - - - - - - - - - - - - - - - - - - - - - - - -*/
	
	public DriverRespacer()
	{
	}

	public DriverRespacer(DevicePath pathToRef)
	{
		setRefDriver(pathToRef);
	}

	/*- - - - - - - - - - - - - - - - - - - - - - - - Internal function - - - - - - - - - - - - - - - - - - - - - - - -*/

	public void setReadSavedConstraints(boolean is_read)
	{
		readSavedConstraints = is_read;
	}

	/**
	 * First, set the default spacing value for all instances.
	 * Second, the spacing properties on the reference driver's substrate device set the default, domain and height spacings.
	 * Third, if a single instance table is given, read it.
	 */
	public void initContraints(List<HierInst<Device>> drivers)
	{
		// The deck is rebuilt from the current reference path, so when processAll changes the
		// reference for each side, the substrate properties are read again.
		spacingDeck = getOrCreateSpacingDeck(refDriverPath);
		// Catch-all rule carrying the default spacing; pair and instance rules merged below cover
		// the drivers they name.
		ruleTable.setSpacing(new RuleTable.RuleEntry(spacingDeck.defaultSpacing, 0, 0, 0));
		
		if(!readSavedConstraints)
			return;
		
		// read the values from the single instance table, if any.
		DriverRespacerSerializer.SingleInstanceTable table = getSingleInstanceTable(refDriverPath);
		if(table != null)
		{
			// Pair rules are built only for the drivers passed in here, so this list should be the
			// same set that is spaced afterwards.
			ruleTable.merge(table.getRuleTable(drivers, spacingDeck));
			fixedOrderTable = table.getFixedOrderTable();
		}
		return;
	}
	
	private DriverRespacerSerializer.SingleInstanceTable getSingleInstanceTable(DevicePath path)
	{
		Device substrateDevice = path.pathToSubstrate().getDevice();
		// A missing or empty path means no table, leaving only the default rule; an unreadable
		// file makes the parser constructor throw IllegalArgumentException.
		String filePath = (String)substrateDevice.getValue(DriverRespacer.SINGLE_INSTANCE_TABLE);
		if(filePath != null && !filePath.isEmpty())
		{
			DriverRespacerSerializer.SingleInstanceTableParser parser = new DriverRespacerSerializer.SingleInstanceTableParser(filePath);
			return parser.parse(path.getParent());
		}
		return null;
	}
	
	private SpacingDeck getOrCreateSpacingDeck(DevicePath path)
	{
		long def = getDefaultSpacing(path, defaultSpacing);
		long domain = getDomainSpacing(path, 0);
		long height = getHeightSpacing(path, 0);
		return new SpacingDeck(def, domain, height);
	}

	private long getDefaultSpacing(DevicePath path, long defVal)
	{
		Device device = path.pathToSubstrate().getDevice();
		String value = (String)device.getValue(DriverRespacer.DEFAULT_SPACING);
		if(value == null) 
			return defVal;
		// A property value that is not a plain integer makes Long.valueOf throw
		// NumberFormatException, which propagates out of process; the domain and height getters
		// behave the same way.
		return Long.valueOf(value);
	}

	private long getDomainSpacing(DevicePath path, long defVal)
	{
		Device device = path.pathToSubstrate().getDevice();
		String value = (String)device.getValue(DriverRespacer.DOMAIN_SPACING);
		if(value == null) 
			return defVal;
		return Long.valueOf(value);
	}

	private long getHeightSpacing(DevicePath path, long defVal)
	{
		Device device = path.pathToSubstrate().getDevice();
		String value = (String)device.getValue(DriverRespacer.HEIGHT_SPACING);
		if(value == null) 
			return defVal;
		return Long.valueOf(value);
	}

	protected long getSpacing(PlaceableDriver fromPd, PlaceableDriver toPd)
	{
		Device fromDriver = fromPd.getDriver().getDbObject();
		Device toDriver = toPd.getDriver().getDbObject();
		// Reads the mS2S value of the rule the table returns for this ordered pair of devices.
		return ruleTable.getSpacing(fromDriver, toDriver).mS2S;
	}
	
	protected HierInst<Device> getRefHierInst()
	{
		return HierInst.create(refDriverPath, refDriver);
	}

	
	/*- - - - - - - - - - - - - - - - - - - - - - - - - public function - - - - - - - - - - - - - - - - - - - - - - - -*/
	
	public void setRefDriver(DevicePath fTPath) 
	{
		this.refDriver = fTPath.getDevice();
		this.refDriverPath = fTPath;
	}

	public void setDefaultSpacing(long val) 
	{
		defaultSpacing = val;
	}

	public void setLeaveIfMoreThanSpacing(boolean doIt) 
	{
		leaveIfMoreThanSpacing = doIt;
	}

	public void process(List<HierInst<Device>> drivers, boolean xAsRef)
	{
		// Both fields are set together by setRefDriver, called from the DevicePath constructor or
		// from processAll.
		if(refDriver == null || refDriverPath == null)
			throw new IllegalArgumentException("reference driver is not set.");
	
		initContraints(drivers);

		// If any driver is fixed, only a warning is logged; nothing moves and the view is not
		// refreshed.
		long fixedCount = fixedCount(drivers);
		if(fixedCount > 0)
		{
			ALog.logWarn(fixedCount + " of the drivers are fixed. Cannot space fixed drivers.");
			return;
		}
		
		// Drops the reference, drivers on other substrates and all but one member of each fixed
		// order, so the sort below treats each order as a single unit.
		List<HierInst<Device>> unifiedDrivers = unifyFixedOrder(drivers);
		// get the neighbor sorted in order and from the reference instance to opposite
		APair<List<HierInst<Device>>, List<HierInst<Device>>> sortedLists = getNeighborsOfRef(unifiedDrivers, xAsRef);
		// Orders are expanded only after sorting, so their members follow the table order rather
		// than their current geometry.
		addFixedOrder(sortedLists.first, true);
		addFixedOrder(sortedLists.second, false);
		
		// Each side is spaced outward from the reference: the first list toward increasing
		// coordinates, the second toward decreasing ones.
		spaceIODrivers(sortedLists.first, xAsRef, true);
		spaceIODrivers(sortedLists.second, xAsRef, false);
		
		OrbitIO.getApp().refreshCurrentView(false);
		return;
	}
	
	public void processAll(List<HierInst<Device>> drivers)
	{
		if(refDriver == null || refDriverPath == null)
			throw new IllegalArgumentException("reference driver is not set.");
		
		initContraints(drivers);
		// Expands fixed orders inside the caller's list in place, before the list is grouped by
		// side.
		addFixedOrder(drivers, true);
		
		// Divide drivers List by direction 
		Map<AGeomUtil.CompassDir, ARect> optimizedAreas = getDriverAreas(drivers);

		// Every side searches the device template of the first driver's parent and takes the
		// drivers it returns for that side's merged area, not only those passed in.
		DevicePath refPath = drivers.get(0).getPath().getParent();
		for(Map.Entry<AGeomUtil.CompassDir, ARect> entry : optimizedAreas.entrySet())
		{
			AGeomUtil.CompassDir side = entry.getKey();
			ARect area = entry.getValue();
			
			List<HierInst<Device>> children = (List<HierInst<Device>>)refPath.getDeviceTemplate().getChildDevices(area, false)
														.stream()
														.filter(Device::isDriver)
														.map(d -> HierInst.create(refPath.withChild(d), d))
														.collect(Collectors.toList());
			// North and south sides run along x, east and west along y; after sorting, the first
			// child becomes the side's reference.
			boolean xAsRef = side == AGeomUtil.CompassDir.N || side == AGeomUtil.CompassDir.S;
			boolean increasing = side == AGeomUtil.CompassDir.S || side == AGeomUtil.CompassDir.E;
			Collections.sort(children, new Device.DriverSort(increasing, xAsRef, 0));

			setRefDriver(children.get(0).getPath());

			HierInst<Device> refHierInst = getRefHierInst();
			List<HierInst<Device>> refDriverOrder = fixedOrderTable.get(refHierInst);
			if(refDriverOrder != null)
			{
				// Move the last driver of the fixed order to the corner and make it the first one.
				HierInst<Device> head = refDriverOrder.get(refDriverOrder.size() - 1);
				// When the reference belongs to a fixed order, the order's last member is moved so
				// its corner coincides with the reference's corner; the swap then makes it the
				// first child and the new reference.
				APoint2D newLoc = getCenterLoc(head, refHierInst);
				DevicePath parentPath = head.getPath().getParent();
				AffineTransform parentXInv = parentPath.getInverseTransform();
				// getCenterLoc works in world coordinates from path bounds, while moveCenterTo
				// takes coordinates in the parent's space, hence the inverse transform.
				newLoc = newLoc.transform(parentXInv);
				head.getDbObject().moveCenterTo(newLoc.getX(), newLoc.getY());

				Collections.swap(children, children.indexOf(refHierInst), children.indexOf(head));
			}

			// Find refDriver again since the fixed order may change the driver order.
			setRefDriver(children.get(0).getPath());
			// process runs initContraints again, so constraints are read for this side's
			// reference.
			process(children, xAsRef);
		}
		return;
	}
	
	private Map<AGeomUtil.CompassDir, ARect> getDriverAreas(List<HierInst<Device>> drivers)
	{
		// Keys each driver by the compass side its rotation faces; bounding boxes of drivers
		// facing the same side are merged with expandBy into one rectangle per side.
		return drivers.stream()
				.map(HierInst::getPath)
				.collect(Collectors.toMap(
						dp->AGeomUtil.getEminatingDir(dp.getRot()),
						dp->dp.getDevice().getBB(), 
						(r1,r2)->r1.expandBy(r2)));
	}
	
	/**
	 * Returns the center that puts the source's outer corner on the destination's corner for the
	 * side the destination faces. For N, with the destination's upper-right at (100, 50) and a 20
	 * by 10 source, the center is (90, 45), so the source's upper-right is also (100, 50).
	 */
	private APoint2D getCenterLoc(HierInst<Device> driverSrc, HierInst<Device> driverDst)
	{
		ARect cornerSrc = driverSrc.getPath().getBB();
		ARect cornerDest = driverDst.getPath().getBB();
		AGeomUtil.CompassDir side = AGeomUtil.getEminatingDir(driverDst.getPath().getRot());
		long width = cornerSrc.width() / 2;
		long height = cornerSrc.height() / 2;
		if(side == AGeomUtil.CompassDir.N)
		{
			return cornerDest.getUR().add(-width, -height);
		}
		else if(side == AGeomUtil.CompassDir.W)
		{
			return cornerDest.getUL().add(width, -height);
		}
		else if(side == AGeomUtil.CompassDir.S)
		{
			return cornerDest.getLL().add(width, height);
		}
		else if(side == AGeomUtil.CompassDir.E)
		{
			return cornerDest.getLR().add(-width, height);
		}
		// Any side other than the four handled above throws.
		throw new IllegalArgumentException("Invalid side.");
	}

	/**************
	 * Drops the reference driver and the drivers on other substrates.
	 * Of each fixed order only one driver is kept; the order of the reference driver is dropped entirely.
	 * 
	 **************/
	private List<HierInst<Device>> unifyFixedOrder(List<HierInst<Device>> drivers)
	{
		// fixedOrderhead2Ref keys each order by its first member. Pre-seeding the reference's
		// order filters out every member of that order, because addFixedOrder adds them back next
		// to the reference.
		HierInst<Device> refHierInst = getRefHierInst();
		List<HierInst<Device>> refDriverOrder = fixedOrderTable.get(refHierInst);
		Map<HierInst<Device>, HierInst<Device>> fixedOrderhead2Ref = new HashMap<>();
		if(refDriverOrder != null)
		{
			fixedOrderhead2Ref.put(refDriverOrder.get(0), refHierInst);
		}
		
		return drivers.stream()
				.filter(d -> {
					Device device = d.getDbObject();
					DevicePath path = d.getPath();
					// The device is compared with the reference by identity, and the substrate by
					// path equality with the reference's substrate.
					return device != refDriver && path.pathToSubstrate().equals(refDriverPath.pathToSubstrate());
				})
				.filter(d -> {
					List<HierInst<Device>> order = fixedOrderTable.get(d);
					if(order == null)
					{
						return true;
					}
					if(fixedOrderhead2Ref.containsKey(order.get(0)))
					{
						return false;
					}
					
					// The first member encountered stands for its whole order, and later members
					// of the same order are dropped; this stateful filter relies on the stream
					// running sequentially in list order.
					fixedOrderhead2Ref.put(order.get(0), d);
					return true;
				})
				.collect(Collectors.toList());
	}
	
	private APair<List<HierInst<Device>>, List<HierInst<Device>>> getNeighborsOfRef(List<HierInst<Device>> drivers, boolean xAsRef)
	{
		List<HierInst<Device>> posSideList = new LinkedList<>();
		List<HierInst<Device>> negSideList = new LinkedList<>();
		 
		// Reference center in world coordinates; a driver whose center coordinate equals it goes
		// to the positive side.
		APoint2D refLoc = refDriverPath.getBB().center();
		for (HierInst<Device> driver : drivers)
		{
			boolean isPosSide = xAsRef ? refLoc.getX() <= driver.getPath().getBB().centerX() : refLoc.getY() <= driver.getPath().getBB().centerY();

			if(isPosSide)
			{
				posSideList.add(driver);
			}
			else
			{
				negSideList.add(driver);
			}
		}
		// The coordinate across the edge (y when ordering along x) is given to DriverSort as the
		// reference's value.
		long refStableCoord = xAsRef ? refLoc.getY() : refLoc.getX();
		
		// The positive side is sorted with the increasing flag true and the negative side with
		// false, matching the outward direction in which spaceIODrivers places them.
		if(posSideList.size() > 1) Collections.sort(posSideList, new Device.DriverSort(true, xAsRef, refStableCoord));
		if(negSideList.size() > 1) Collections.sort(negSideList, new Device.DriverSort(false, xAsRef, refStableCoord));
		return new APair<>(posSideList, negSideList);
	}
	
	private void addFixedOrder(List<HierInst<Device>> drivers, boolean posSide)
	{
		// Each driver that belongs to an order is replaced by the whole order, and index jumps
		// past the inserted members so none is expanded twice. For example, [X, B, Y] with B in
		// order [A, B, C] becomes [X, A, B, C, Y] on the positive side and [X, C, B, A, Y] on the
		// negative side.
		int index = 0;
		// search and copy in order
		while(index < drivers.size())
		{
			HierInst<Device> driver = drivers.get(index);
			List<HierInst<Device>> inOrder = fixedOrderTable.get(driver);
			if(inOrder != null)
			{
				drivers.remove(index);
				if(!posSide)
				{
					// The list is copied before reversing because the table shares it among every
					// key of that order.
					inOrder = new ArrayList<>(inOrder);
					Collections.reverse(inOrder);
				}
				drivers.addAll(index, inOrder);
				index += inOrder.size();
			}
			else
			{
				index++;
			}
		}

		// Add the reference driver's order when the driver is in fixeOrder.
		HierInst<Device> refHierInst = getRefHierInst();
		List<HierInst<Device>> refDriverOrder = fixedOrderTable.get(refHierInst);
		if(refDriverOrder != null)
		{
			// The reference's own order is split at the reference. With order [A, R, B, C], the
			// positive side gets B, C and the negative side gets A, prepended so they are placed
			// first, right next to the reference.
			int refIndex = refDriverOrder.indexOf(refHierInst);
			List<HierInst<Device>> inOrder;
			if(posSide)
			{
				inOrder = refDriverOrder.subList(refIndex + 1, refDriverOrder.size());
			}
			else
			{
				inOrder = refDriverOrder.subList(0, refIndex);
				inOrder = new ArrayList<>(inOrder);
				Collections.reverse(inOrder);
			}
			drivers.addAll(0, inOrder);
		}
	}
	
	// Place each driver at the required spacing from the previous one
	private void spaceIODrivers(List<HierInst<Device>> sortedList, boolean xAsRef, boolean posDir)
	{
		// An empty side has nothing to place; the reference stays where it is.
		if(sortedList.isEmpty())
		{
			return;
		}
		
		LinkedList<PlaceableDriver> driversToPlace = new LinkedList<>();
		
		// Get and add as the first element of driversToPlace
		HierInst<Device> hRef = getRefHierInst();
		// The reference heads the chain so the first driver is spaced from it; this loop never
		// places the reference itself.
		driversToPlace.add(PlaceableDriver.create(hRef));
		PositionHelper helper = new PositionHelper(xAsRef, posDir);
		for (HierInst<Device> hDev : sortedList)
		{
			// Non-driver entries are skipped and never become the predecessor of the next driver.
			if(!hDev.getDbObject().isDriver())
			{
				continue;
			}
			PlaceableDriver fromPd = driversToPlace.getLast();
			PlaceableDriver toPd = PlaceableDriver.create(hDev);
			long dist = helper.getEdgeDist(fromPd, toPd);
			long spacing = getSpacing(fromPd, toPd);
			// With leaveIfMoreThanSpacing true and spacing 5, a gap of 8 is kept and a gap of 3 is
			// widened to 5; with the flag false, both become 5.
			if(!leaveIfMoreThanSpacing || dist < spacing)
			{
				toPd.setPosToPlace(helper.getNextValidPos(fromPd, toPd, spacing));
			}	
			// place is called even when the target was left unchanged; the placed driver then
			// becomes the predecessor of the next one.
			toPd.place();
			driversToPlace.add(toPd);
		}
	}
	
	/**
	 * Converts between centers and edge gaps along one axis: xAsRef selects x and widths, and
	 * posDir selects whether the next driver lies at a larger or smaller coordinate.
	 */
	private class PositionHelper
	{
		boolean xAsRef;
		boolean posDir;
		
		public PositionHelper(boolean xAsRef, boolean posDir)
		{
			this.xAsRef = xAsRef;
			this.posDir = posDir;
		}
		
		private APoint2D getCenter(PlaceableDriver pd)
		{
			return pd.getPosToPlace();
		}
		
		private long getLengthSum(PlaceableDriver fromPd, PlaceableDriver toPd)
		{
			return xAsRef ? fromPd.getWorldBound().width() + toPd.getWorldBound().width() :
					  		fromPd.getWorldBound().height() + toPd.getWorldBound().height();
		}
		
		private long getRefPos(PlaceableDriver pd)
		{
			APoint2D center = getCenter(pd);
			return xAsRef ? center.getX() : center.getY();
		}
		
		private long getEdgeDist(PlaceableDriver fromPd, PlaceableDriver toPd)
		{
			long fromPos = getRefPos(fromPd);
			long toPos = getRefPos(toPd);
			// Summing both lengths and halving gives the sum of the two half lengths; integer
			// division truncates an odd sum, so 51 becomes 25.
			long halfLengthSum = getLengthSum(fromPd, toPd) / 2;
			// A positive result is free space between the facing edges; zero means touching and a
			// negative value means overlap.
			return posDir ? toPos - fromPos - halfLengthSum : fromPos - toPos - halfLengthSum;
		}
		
		private APoint2D getNextValidPos(PlaceableDriver fromPd, PlaceableDriver toPd, long spacing)
		{
			// With posDir and xAsRef, a previous center at x 100 and width 20, a next width of 30
			// and spacing 5, the offset is 5 + 25 = 30. The next center goes to x 130, so its left
			// edge at 115 sits 5 past the previous right edge at 110; the other coordinate is
			// kept.
			long offset = spacing + getLengthSum(fromPd, toPd) / 2;
			long newPos = posDir ? getRefPos(fromPd) + offset : getRefPos(fromPd) - offset;
			return new APoint2D(xAsRef ? newPos : getCenter(toPd).getX(),
								xAsRef ? getCenter(toPd).getY() : newPos);
		}
	}

}
