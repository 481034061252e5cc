package com.velvevik.orbit;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.APoint2D;

/**
 * The named grids of a substrate that objects snap to: devices to the "Device Grid", other objects
 * to the "Pin Grid"; both fall back to the "Manufacturing Grid".
 */
public class OrbitGridUtil {

	public static final String DEVICE_GRID = "Device Grid";
	public static final String PIN_GRID = "Pin Grid";
	public static final String MANUFACTURING_GRID = "Manufacturing Grid";

	private OrbitGridUtil() {
	}

	private static NamedGrid getGrid(Substrate s, String first) {
		if (s == null)
			return null;
		NamedGrid ng = NamedGrid.get(s, first);
		if (ng == null)
			ng = NamedGrid.get(s, MANUFACTURING_GRID);
		return ng;
	}

	//! the grid for pins and vias placed in device d: its substrate's pin grid, else the manufacturing grid
	public static NamedGrid getGrid(Device d) {
		return d == null ? null : getGrid(d.getSubstrate(), PIN_GRID);
	}

	/**
	 * The world point nearest worldLoc that puts the object of hi on its grid (the grid of the
	 * substrate of the template the object is placed in, in that template's coordinates); null when
	 * no grid applies.
	 */
	public static APoint2D getSnapWorld(HierInst<? extends DbObject> hi, APoint2D worldLoc) {
		if (hi == null || hi.first == null || worldLoc == null)
			return null;
		DbObject obj = hi.second;
		boolean isDevice = obj instanceof Device;
		DevicePath frame = hi.first;
		if (isDevice && !frame.isEmpty() && frame.getLast() == obj)
			frame = frame.getParent();
		Substrate s = frame.getSubstrate();
		NamedGrid ng = getGrid(s, isDevice ? DEVICE_GRID : PIN_GRID);
		AGrid g = ng == null ? null : ng.getGrid();
		if (g == null || g.getDeltaX() <= 0 || g.getDeltaY() <= 0)
			return null;
		APoint2D local = frame.getDeviceRelativePoint(worldLoc);
		APoint2D snapped = g.snapToGrid(local);
		return snapped == null ? null : frame.transformPt(snapped);
	}
}
