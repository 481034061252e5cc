/*
 * Stores a named shape inside a template, keyed by the owning template plus the name. The create
 * and setShape methods store a copy of the given shape, or null, and get looks a region up again
 * by rebuilding that key.
 */
package com.velvevik.acl.db.std;

import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.AGeom;

/**
 * A named area of a template (in template coordinates) that constraints can be limited to.
 */
public class DeviceRegion extends DbObject {

	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mOwner;
	/**
	 * Together with mOwner this forms the key, so a name can appear only once per template.
	 */
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected AGeom mShape;

	protected DeviceRegion() {
	}

	public DeviceRegion(DeviceTemplate owner, String name, AGeom shape) {
		mOwner = owner;
		mName = name;
		mShape = shape;
	}

	/**
	 * The owner must already belong to a Db, since its getDb() result is used directly.
	 */
	public static DeviceRegion create(DeviceTemplate owner, String name, AGeom shape) {
		return owner.getDb().add(new DeviceRegion(owner, name, shape == null ? null : shape.copy()));
	}

	/**
	 * The key string is the owner's key string, then KEY_SEP, then the name, matching the two key
	 * fields.
	 */
	public static DeviceRegion get(DeviceTemplate owner, String name) {
		return owner.getDb().getByKeyStr(DeviceRegion.class, owner.getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	public DeviceTemplate getOwner() {
		return mOwner;
	}

	public String getName() {
		return mName;
	}

	/** The area in the owner's coordinates. */
	public AGeom getShape() {
		return mShape;
	}

	public void setShape(AGeom g) {
		setValue("shape", g == null ? null : g.copy());
	}
}
