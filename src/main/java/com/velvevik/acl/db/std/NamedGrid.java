package com.velvevik.acl.db.std;

import java.util.List;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

/**
 * A grid of a substrate stored by name ("Manufacturing Grid", "Pin Grid" …), with the interval
 * of its major lines (every n-th point).
 */
public class NamedGrid extends DbObject {

	public static final String[] SystemGridNames = {"Manufacturing Grid", "Pin Grid", "Device Grid", "Route Grid"};

	//! "no grid", offered in grid choosers; never stored
	public static final NamedGrid NONE = new NamedGrid(null, "None", null, 0);

	@DbFieldDef.Hard(key = true, owner = true)
	protected Substrate mSubstrate;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected AGrid mGrid;
	@DbFieldDef.Hard
	protected int mMajor;

	protected NamedGrid() {
	}

	public NamedGrid(Substrate substrate, String name, AGrid grid) {
		this(substrate, name, grid, 0);
	}

	public NamedGrid(Substrate substrate, String name, AGrid grid, int major) {
		mSubstrate = substrate;
		mName = name;
		mGrid = grid;
		mMajor = major;
	}

	public static NamedGrid get(Substrate s, String name) {
		if (s == null || s.getDb() == null)
			return null;
		return s.getDb().getByKeyStr(NamedGrid.class, s.getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	public static List<NamedGrid> getNamedGrids(Substrate s) {
		return AUtil.arrayList(s.getRelated("NamedGrid-substrate", NamedGrid.class));
	}

	//! the grid of that name on s, set to grid (created when missing)
	public static NamedGrid create(Substrate s, String name, AGrid grid) {
		NamedGrid ng = get(s, name);
		if (ng != null) {
			ng.setGrid(grid);
			return ng;
		}
		return s.getDb().add(new NamedGrid(s, name, new AGrid(grid), 0));
	}

	//! from values in the design's user unit
	public static NamedGrid create(Substrate s, String name, double dx, double dy, double ox, double oy, int major) {
		Unit u = Design.getUnit(s.getDb());
		AGrid g = new AGrid(u.fromUser(dx), u.fromUser(dy), u.fromUser(ox), u.fromUser(oy));
		NamedGrid ng = create(s, name, g);
		ng.setValue("major", major);
		return ng;
	}

	//! on the substrate of the device at a path (its string form) of the current design
	public static NamedGrid create(String devicePath, String name, double dx, double dy, double ox, double oy,
			int major) {
		Db db = OrbitIO.getCurDb();
		DevicePath p = DevicePath.fromString(db, devicePath);
		if (p == null || p.getSubstrate() == null) {
			ALog.logError("No substrate at '%s' for grid '%s'.", devicePath, name);
			return null;
		}
		return create(p.getSubstrate(), name, dx, dy, ox, oy, major);
	}

	public String getName() {
		return mName;
	}

	public boolean setName(String name) {
		return setValue("name", name);
	}

	public AGrid getGrid() {
		return mGrid;
	}

	public void setGrid(AGrid g) {
		setValue("grid", g == null ? null : new AGrid(g));
	}

	public int getMajor() {
		return mMajor;
	}

	public Substrate getSubstrate() {
		return mSubstrate;
	}

	//! saved in a design (NONE and grids made on the fly are not)
	public boolean isStored() {
		return getDb() != null;
	}

	public boolean isValid() {
		return mGrid != null && mGrid.getDeltaX() > 0 && mGrid.getDeltaY() > 0;
	}

	//! "name (dx x dy)" in unit
	public String getDesc(Unit u) {
		if (mGrid == null)
			return mName;
		return String.format("%s (%s x %s)", mName, u.toUserStr(mGrid.getDeltaX()), u.toUserStr(mGrid.getDeltaY()));
	}

	@Override
	public String toString() {
		return mName;
	}
}
