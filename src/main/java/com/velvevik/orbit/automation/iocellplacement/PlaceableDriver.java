/*
 * Wraps one device instance that is to be placed, with a target centre, a side and a type, and
 * links it to other drivers through three lists (next row, next order, last order) that together
 * form a tree. create fills the target and side from the instance's current placement. The flatten
 * and count methods walk that tree, and move shifts target points through the whole tree and
 * re-places each driver. place positions a driver and then its next-row chain. A driver with no
 * instance is a dummy: it is skipped by flattening, counting, moving and placing, and equality and
 * hashing follow the wrapped instance.
 */
package com.velvevik.orbit.automation.iocellplacement;

import com.google.common.collect.Lists;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.AGeomUtil.CompassDir;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/////////////////////////////////////////////////////////////////
////////////////////////  PlaceableDriver  //////////////////////
/////////////////////////////////////////////////////////////////

class PlaceableDriver
{
	/**
	 * Takes the side from the rotation of the instance's path and sets the target to the centre of
	 * its current world box, so placing the result without moving it keeps the device where it is.
	 */
	public static PlaceableDriver create(HierInst<Device> driver)
	{
		PlaceableDriver pd = new PlaceableDriver(driver, AGeomUtil.getEminatingDir(driver.getPath().getRot()));
		Device device = driver.getDbObject();
		DevicePath path = driver.getPath();
		// The device is appended when the path does not already end with it, so that getBB
		// measures the device itself.
		if (device != path.getLast())
			path.add(device);
		pd.setPosToPlace(path.getBB().center());
		return pd;
	}

	// get rows as array
	public static List<PlaceableDriver> getFlattenRowPd(List<PlaceableDriver> pds)
	{
		// Each driver gives itself followed by its direct next-row links, and dummies give
		// nothing; the result is a new ArrayList that the caller may change.
		return pds.stream()
			.map(PlaceableDriver::getFlattenRow)
			.flatMap(Collection::stream)
			.collect(Collectors.toCollection(ArrayList::new));
	}

	// append tree to array (tree order)
	private static List<PlaceableDriver> getFlatten(PlaceableDriver root)
	{
		if (root.isDummy())
			return Collections.emptyList();
		// expand root node
		List<PlaceableDriver> toFlatten = new LinkedList<>();
		// The expansion order is: the last-order list as stored (most recently added first), then
		// the root, its next rows and its next orders. Every non-root entry is flattened
		// recursively, so its own links surround it in the result.
		toFlatten.addAll(root.getLastOrder());
		toFlatten.add(root);
		toFlatten.addAll(root.getNextRow());
		toFlatten.addAll(root.getNextOrder());
		List<PlaceableDriver> flatten = new LinkedList<>();
		for (PlaceableDriver pd : toFlatten)
		{
			// self
			if (pd == root)
			{
				flatten.add(pd);
				continue;
			}
			// flatten linked node
			flatten.addAll(PlaceableDriver.getFlatten(pd));
		}
		return flatten;
	}

	enum DriverType
	{
		IO, CORNER, PG
	}

	/**
	 * Kept so that regainDevicesFromDb can look the instance up again by path; it stays empty for
	 * a dummy.
	 */
	String mDriverPathStr = "";
	HierInst<Device> mDriver = null;
	HierPin mBall = null;
	/**
	 * World-space point where the device centre should land. When it is null, getOrigin falls back
	 * to the current location and move does nothing.
	 */
	APoint2D mPosToPlace = null;
	CompassDir mSide = null;
	DriverType type = DriverType.IO;

	// linked data
	LinkedList<PlaceableDriver> mNextRow = null;
	/**
	 * The link lists are created on the first add, so null and empty both mean "no links", and the
	 * getters return an empty list in either case.
	 */
	LinkedList<PlaceableDriver> mNextOrder = null;
	LinkedList<PlaceableDriver> mLastOrder = null;

	public PlaceableDriver(HierInst<Device> driver, APoint2D posToPlace)
	{
		this(driver, posToPlace, null);
	}

	public PlaceableDriver(HierInst<Device> driver, CompassDir side)
	{
		this(driver, null, side);
	}

	public PlaceableDriver(HierInst<Device> driver, APoint2D posToPlace, CompassDir side)
	{
		mDriver = driver;
		mPosToPlace = posToPlace;
		mSide = side;
		if (mDriver != null)
			mDriverPathStr = driver.getPath().escapedString();
	}

	public void regainDevicesFromDb()
	{
		// Rebinds each non-dummy driver in the tree, in getFlatten order, to the instance found by
		// its stored path string.
		for (PlaceableDriver pd : getFlatten())
			pd.mDriver = IOCellEntry.regainDeviceFromDb(pd.mDriverPathStr);
	}

	public boolean clearNextRow()
	{
		// Returns true only when a non-empty list was emptied; the list object itself is kept.
		boolean hasClear = false;
		if (hasNextRow())
		{
			mNextRow.clear();
			hasClear = true;
		}
		return hasClear;
	}

	public boolean clearOrder()
	{
		boolean hasClear = false;
		if (hasLastOrder())
		{
			mLastOrder.clear();
			hasClear = true;
		}
		if (hasNextOrder())
		{
			mNextOrder.clear();
			hasClear = true;
		}
		return hasClear;
	}

	public void addNextRow(PlaceableDriver nextRow)
	{
		if (nextRow == null)
			return;
		if (mNextRow == null)
			mNextRow = new LinkedList<>();
		mNextRow.add(nextRow);
	}

	public void addNextOrder(PlaceableDriver nextOrder)
	{
		if (nextOrder == null)
			return;
		if (mNextOrder == null)
			mNextOrder = new LinkedList<>();
		mNextOrder.addLast(nextOrder);
	}

	public void addLastOrder(PlaceableDriver lastOrder)
	{
		if (lastOrder == null)
			return;
		if (mLastOrder == null)
			mLastOrder = new LinkedList<>();
		// Links are prepended, so after addLastOrder(A) and then addLastOrder(B) the list is [B,
		// A].
		mLastOrder.addFirst(lastOrder);
	}

	public void setBall(HierPin ball)
	{
		mBall = ball;
	}

	public void setPosToPlace(APoint2D posToPlace)
	{
		mPosToPlace = posToPlace;
	}

	public void setSide(CompassDir side)
	{
		mSide = side;
	}

	public void setIOType()
	{
		type = DriverType.IO;
	}

	public void setCornerType()
	{
		type = DriverType.CORNER;
	}

	public void setPGType()
	{
		type = DriverType.PG;
	}

	public HierPin getBall()
	{
		return mBall;
	}

	public APoint2D getPosToPlace()
	{
		return mPosToPlace;
	}

	public CompassDir getSide()
	{
		return mSide;
	}

	public HierInst<Device> getDriver()
	{
		return mDriver;
	}

	public String getDriverPathStr()
	{
		return mDriverPathStr;
	}

	public List<PlaceableDriver> getNextRow()
	{
		if (hasNextRow())
			return mNextRow;
		return Collections.emptyList();
	}

	public List<PlaceableDriver> getNextOrder()
	{
		if (hasNextOrder())
			return mNextOrder;
		return Collections.emptyList();
	}

	public List<PlaceableDriver> getLastOrder()
	{
		if (hasLastOrder())
			return mLastOrder;
		return Collections.emptyList();
	}

	public long getWidth()
	{
		return getBounds().getBounds().width();
	}

	public long getHeight()
	{
		return getBounds().getBounds().height();
	}

	public boolean intersects(ARect other)
	{
		return getWorldBound().intersects(other);
	}

	public boolean inside(ARect other)
	{
		return other.contains(getWorldBound());
	}

	// untransformed box
	public ARect getBounds()
	{
		return (ARect) getDriver().getDbObject().getUntransformedShape();
	}

	// world transformed rect
	public ARect getWorldBound()
	{
		return getDriver().getPath().getBB();
	}

	// untransformed origin of driver device
	public APoint2D getOrigin()
	{
		// transformation relative to parent of driver target
		DevicePath dPath = mDriver.getPath();
		Device driver = mDriver.getDbObject();
		// Centre and location are both taken in the parent's coordinates, so centerOffset runs
		// from the device location to its centre. For example, centre (150,200) and location
		// (100,100) give (50,100); a target of (1000,500) then gives origin (950,400), which puts
		// the centre on the target.
		APoint2D center = driver.getWorldBound(dPath.getParent()).center();
		APoint2D loc = driver.getWorldLoc(dPath.getParent());
		APoint2D centerOffset = center.sub(loc);
		float rotDelta = Device.rotationDelta(AGeomUtil.getEminatingDir(dPath.getRot()), getSide());
		AffineTransform t = AffineTransform.getRotateInstance(-1.0f * rotDelta / 180.0 * Math.PI);
		driver.getCenterOffset().transform(dPath.getTransform()).transform(t);
		APoint2D origin;
		try
		{
			origin = getPosToPlace().sub(centerOffset);
		}
		catch (NullPointerException e)
		{
			// With no target set, sub is called on null and throws, so the device's current
			// location is used instead.
			origin = getDriver().getPathWithoutObject().getLoc();
		}
		return origin;
	}

	public PlaceableDriver getHeadOrderPd()
	{
		// Because last-order links are prepended, the last list element is the earliest-added
		// link; with no such links the driver is its own head.
		if (!hasLastOrder())
			return this;
		return mLastOrder.getLast();
	}

	public PlaceableDriver getTailOrderPd()
	{
		if (hasNextOrder())
			return mNextOrder.getLast();
		return this;
	}

	public PlaceableDriver getTailRowPd()
	{
		if (hasNextRow())
			return mNextRow.getLast();
		return this;
	}

	public long getNumOfRow()
	{
		// Counts only direct next-row links, not rows nested further down; a dummy does not count
		// itself.
		return (isDummy() ? 0 : 1) + getNextRow().size();
	}

	// get total driver contained by tree
	public long getNumOfDriver()
	{
		// Recurses into all three link lists, so this is the size of the whole subtree minus its
		// dummies.
		long lastOrderSum = getLastOrder().stream()
			.mapToLong(PlaceableDriver::getNumOfDriver)
			.sum();
		long nextRowSum = getNextRow().stream()
			.mapToLong(PlaceableDriver::getNumOfDriver)
			.sum();
		long nextOrderSum = getNextOrder().stream()
			.mapToLong(PlaceableDriver::getNumOfDriver)
			.sum();
		return (isDummy() ? 0 : 1) + lastOrderSum + nextRowSum + nextOrderSum;
	}

	// append tree to array (tree order)
	public List<PlaceableDriver> getFlatten()
	{
		if (isDummy())
			return Collections.emptyList();
		return getFlatten(this);
	}

	// append order to array (tree order)
	public List<PlaceableDriver> getFlattenOrder()
	{
		if (isDummy())
			return Collections.emptyList();
		List<PlaceableDriver> flatten = new LinkedList<>();
		// Reversing the prepended list restores the order of addition: [B, A] becomes A, B, this,
		// and then the next orders.
		flatten.addAll(Lists.reverse(getLastOrder()));
		flatten.add(this);
		flatten.addAll(getNextOrder());
		return flatten;
	}

	// append row to array
	public List<PlaceableDriver> getFlattenRow()
	{
		if (isDummy())
			return Collections.emptyList();
		List<PlaceableDriver> flatten = new LinkedList<>();
		flatten.add(this);
		flatten.addAll(getNextRow());
		return flatten;
	}

	public boolean isDummy()
	{
		return (mDriver == null);
	}

	public boolean isIO()
	{
		return (type == DriverType.IO);
	}

	public boolean isCorner()
	{
		return (type == DriverType.CORNER);
	}

	public boolean isPG()
	{
		return (type == DriverType.PG);
	}

	public boolean hasNextRow()
	{
		return (mNextRow != null && !mNextRow.isEmpty());
	}

	public boolean hasOrder()
	{
		return hasLastOrder() || hasNextOrder();
	}

	public boolean hasNextOrder()
	{
		return (mNextOrder != null && !mNextOrder.isEmpty());
	}

	public boolean hasLastOrder()
	{
		return (mLastOrder != null && !mLastOrder.isEmpty());
	}

	public void move(APoint2D offset)
	{
		if (isDummy())
			return;
		// Returning here also leaves this driver's linked drivers unmoved.
		if (getPosToPlace() == null)
			return;
		setPosToPlace(getPosToPlace().add(offset));
		placeSelf();
		// linked drivers move along
		getLastOrder().stream().forEach(pd -> pd.move(offset));
		getNextRow().stream().forEach(pd -> pd.move(offset));
		getNextOrder().stream().forEach(pd -> pd.move(offset));
	}

	public void place()
	{
		if (isDummy())
			return;
		// Only the next-row chain is placed recursively; order links are placed only through move.
		placeSelf();
		getNextRow().stream().forEach(PlaceableDriver::place);
	}

	private void placeSelf()
	{
		Device driver = mDriver.getDbObject();
		DevicePath dPath = mDriver.getPath();
		// The side must be set before this runs, since its rotation is read directly; the mirror
		// is kept from the current path.
		driver.setPosition(dPath, getOrigin(), "", getSide().getDirRotation(), dPath.getMirror());
	}

	/**
	 * Hash and equality both use the wrapped instance, so two wrappers of the same instance match
	 * in sets and maps.
	 */
	@Override
	public int hashCode()
	{
		return mDriver.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlaceableDriver pd = (PlaceableDriver)obj;
		return mDriver.equals(pd.mDriver);
	}
}
