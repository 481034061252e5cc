package com.velvevik.acl.db.std;

import java.util.Optional;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;

/**
 * Where a set of constraints applies: the nets of a primary group, optionally only against a
 * related group, only inside a device region, on the layers of a layer group. Constraints are
 * attached to the context (owner); among several contexts the higher precedence wins.
 */
public class ConstraintContext extends DbObject {
	@DbFieldDef.Hard(key = true, owner = true)
	protected Personality mPrimary;
	@DbFieldDef.Hard(key = true, owner = true)
	protected Personality mRelated;
	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceRegion mRegion;
	@DbFieldDef.Hard(key = true, owner = true)
	protected Personality mLayer;
	@DbFieldDef.Hard
	protected int mPrecedence;

	protected ConstraintContext() {
	}

	public ConstraintContext(Personality primary, Personality related, DeviceRegion region, Personality layer,
			int precedence) {
		mPrimary = primary;
		mRelated = related;
		mRegion = region;
		mLayer = layer;
		mPrecedence = precedence;
	}

	public static ConstraintContext create(Db db, Personality primary, Personality related, DeviceRegion region,
			Personality layer, int precedence) {
		return db.add(new ConstraintContext(primary, related, region, layer, precedence));
	}

	public Personality getPrimary() {
		return mPrimary;
	}

	public Optional<Personality> getRelated() {
		return Optional.ofNullable(mRelated);
	}

	public Optional<DeviceRegion> getRegion() {
		return Optional.ofNullable(mRegion);
	}

	//! the group of layers the context's rules apply on
	public Personality getLayer() {
		return mLayer;
	}

	public int getPrecedence() {
		return mPrecedence;
	}

	public void setPrecedence(int precedence) {
		setValue("precedence", precedence);
	}
}
