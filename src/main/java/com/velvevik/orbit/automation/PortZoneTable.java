/*
 * Buckets ports into a 3x3 grid of cells covering a bounding rectangle, by their world location,
 * for neighbourhood lookups. Cells are created on first use, so a null cell means an empty one.
 * The two lookups take a location, turn it into a cell index, clamp it to the grid, and return the
 * ports in one cell or in a ring of cells.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.HierPin;

import java.util.ArrayList;

public class PortZoneTable {
	@SuppressWarnings("serial")
	protected class PortList extends ArrayList<HierPin> {
	}

	private int mZoneFactor = 3;
	private PortList[][] mZones = new PortList[mZoneFactor][mZoneFactor];
	private ARect mBound;
	private long mXInc,mYInc;

	public PortZoneTable(ARect bound) {
		mBound = bound;
		// Rounded-up division, so the three cells cover the whole span. For example, a width of
		// 100 gives (100+2)/3 = 34, and X offsets 0..33 map to column 0, 34..67 to column 1 and
		// 68..101 to column 2.
		mXInc = (mBound.width() +  mZoneFactor - 1)/mZoneFactor;
		mYInc = (mBound.height() + mZoneFactor - 1)/mZoneFactor;
	}

	public void addPorts(ArrayList<HierPin> ports) {
		for(HierPin p : ports) {
			addPort(p);
		}
	}

	public void addPort(HierPin port) {
		APoint2D l = port.getWorldLoc();
		int i = (int)(l.xDistance(mBound.getLL())/mXInc);
		int j = (int)(l.yDistance(mBound.getLL())/mYInc);

		if(mZones[i][j]==null) {
			mZones[i][j] = new PortList();
		}

		mZones[i][j].add(port);
	}

	/**
	 * The indices are clamped, so locations outside the bound map to border cells. The cell
	 * returned may be null when it has never received a port.
	 */
	public ArrayList<HierPin> getNearByPorts(APoint2D loc) {
		int i = (int)(loc.xDistance(mBound.getLL())/mXInc);
		int j = (int)(loc.yDistance(mBound.getLL())/mYInc);

		i = adjIndex(i);
		j = adjIndex(j);

		return mZones[i][j];
	}

	public boolean isEmpty() {
		for(int i=0; i<mZoneFactor; ++i) {
			for(int j=0; j<mZoneFactor; ++j) {
				if(mZones[i][j] != null && !mZones[i][j].isEmpty())
					return false;
			}
		}

		return true;
	}

	/**
	 * Returns the largest distance, in cells, from the location's cell to any edge of the grid.
	 * For example, cell (0,1) with max 2 gives max(0, 2, 1, 1) = 2.
	 */
	public int getMaxExpansion(APoint2D loc) {
		int i = (int)(loc.xDistance(mBound.getLL())/mXInc);
		int j = (int)(loc.yDistance(mBound.getLL())/mYInc);

		int max = mZoneFactor -1;
		int expand = i;
		if(expand<max-i) expand = max-i;
		if(expand<j) expand = j;
		if(expand<max-j) expand = max-j;

		return expand;
	}

	/**
	 * Gathers the ports on the border of the square of cells at distance expand around the
	 * location's cell, after clamping that square to the grid. Rows startj and endj are scanned
	 * first, then columns starti and endi.
	 */
	public ArrayList<HierPin> getNearByPortsWithExpand(APoint2D loc,int expand) {
		int i = (int)(loc.xDistance(mBound.getLL())/mXInc);
		int j = (int)(loc.yDistance(mBound.getLL())/mYInc);

		ArrayList<HierPin> ports = new ArrayList<HierPin>();

		int starti = adjIndex(i-expand);
		int endi = adjIndex(i+expand);
		int startj = adjIndex(j-expand);
		int endj = adjIndex(j+expand);

		for(int ii=starti; ii<=endi; ++ii) {
			if(mZones[ii][startj] != null && !mZones[ii][startj].isEmpty())
				ports.addAll(mZones[ii][startj]);
		}
		for(int ii=starti; ii<=endi; ++ii) {
			if(mZones[ii][endj] != null && !mZones[ii][endj].isEmpty())
				ports.addAll(mZones[ii][endj]);
		}

		for(int jj=startj; jj<=endj; ++jj) {
			if(mZones[starti][jj] != null && !mZones[starti][jj].isEmpty())
				ports.addAll(mZones[starti][jj]);
		}
		for(int jj=startj; jj<=endj; ++jj) {
			if(mZones[endi][jj] != null && !mZones[endi][jj].isEmpty())
				ports.addAll(mZones[endi][jj]);
		}

		return ports;
	}

	private int adjIndex(int index) {
		int max = mZoneFactor -1;
		if(index<0) index = 0;
		if(index>max) index = max;
		return index;
	}
}
