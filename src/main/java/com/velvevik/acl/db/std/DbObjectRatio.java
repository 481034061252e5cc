/*
 * Stores a wanted count ratio between two objects under one owner as a database object, with a
 * tolerance relative to the wanted ratio. The typed create adds a ratio between two personalities
 * of a floorplan. The script forms find the ratio or its objects by class name and key string,
 * where "<NONE>" gives a null object. setRatio then changes the numbers of an existing ratio.
 * characterizeMatch compares an actual ratio with the wanted one, and RatioSpec carries a default
 * ratio as JSON through Gson.
 */
package com.velvevik.acl.db.std;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;

/**
 * A wanted count ratio numerator:denominator between two objects (pin personalities) of an owner
 * (a floorplan), with a relative tolerance. A null object stands for "no personality".
 */
public class DbObjectRatio extends DbObject {

	public enum Match {
		Exact, WithinTolerance, OutOfTolerance
	}

	/**
	 * A default ratio from the settings: personalities named by two regexes (empty: none).
	 */
	public static class RatioSpec {
		protected static final Gson sGson = new Gson();

		protected String regexA;
		protected String regexB;
		protected int countA;
		protected int countB;
		protected double tolerance;

		public RatioSpec(String regexA, String regexB, int countA, int countB, double tolerance) {
			this.regexA = regexA;
			this.regexB = regexB;
			this.countA = countA;
			this.countB = countB;
			this.tolerance = tolerance;
		}

		public String getRegexA() {
			return regexA == null ? "" : regexA;
		}

		public String getRegexB() {
			return regexB == null ? "" : regexB;
		}

		public int getCountA() {
			return countA;
		}

		public int getCountB() {
			return countB;
		}

		/**
		 * The primitive field is boxed, so the result is never null.
		 */
		public Double getTolerance() {
			return tolerance;
		}

		@Override
		public String toString() {
			return sGson.toJson(this);
		}

		//! the spec from its string form, or null
		public static RatioSpec fromString(String s) {
			try {
				// Malformed JSON is logged as a warning and gives null, so callers must check the
				// result.
				return sGson.fromJson(s, RatioSpec.class);
			} catch (JsonParseException e) {
				ALog.logWarn("Invalid ratio specification '%s'.", s);
				return null;
			}
		}
	}

	public static final String NONE = "<NONE>";

	/**
	 * Owner and both objects together form the key, and the order of the two objects is part of
	 * it.
	 */
	@DbFieldDef.Hard(key = true, owner = true)
	protected DbObject mOwner;
	@DbFieldDef.Hard(key = true, owner = true)
	protected DbObject mDbObject1;
	@DbFieldDef.Hard(key = true, owner = true)
	protected DbObject mDbObject2;
	/**
	 * A ratio that is built without numbers defaults to 1:1.
	 */
	@DbFieldDef.Hard
	protected int mRatioNumerator = 1;
	@DbFieldDef.Hard
	protected int mRatioDenominator = 1;
	@DbFieldDef.Hard
	protected double mTolerance;

	protected DbObjectRatio() {
	}

	public DbObjectRatio(DbObject owner, DbObject o1, DbObject o2, int num, int den, double tolerance) {
		mOwner = owner;
		mDbObject1 = o1;
		mDbObject2 = o2;
		mRatioNumerator = num;
		mRatioDenominator = den;
		mTolerance = tolerance;
	}

	public static DbObjectRatio create(Floorplan owner, Personality p1, Personality p2, int num, int den,
			double tolerance) {
		return owner.getDb().add(new DbObjectRatio(owner, p1, p2, num, den, tolerance));
	}

	//! script form: owner and objects by class name and key string ("<NONE>" for no object), ratio 1:1
	public static DbObjectRatio create(Db db, String ownerClass, String ownerKey, String objClass, String key1,
			String key2) {
		DbClass oc = db.getDbClass(ownerClass);
		DbObject owner = (oc == null) ? null : oc.getInstanceByKeyStr(ownerKey);
		// An empty class name leaves no class, so creation then succeeds only when both keys are
		// "<NONE>".
		DbClass c = objClass.isEmpty() ? null : db.getDbClass(objClass);
		DbObject o1 = (NONE.equals(key1) || c == null) ? null : c.getInstanceByKeyStr(key1);
		DbObject o2 = (NONE.equals(key2) || c == null) ? null : c.getInstanceByKeyStr(key2);
		// Creation fails when the owner is not found or a key other than "<NONE>" finds no object.
		// For example, key1 "<NONE>" with an unknown key2 logs an error and returns null.
		if (owner == null || (o1 == null && !NONE.equals(key1)) || (o2 == null && !NONE.equals(key2))) {
			ALog.logError("Cannot create ratio %s:%s on %s '%s'.", key1, key2, ownerClass, ownerKey);
			return null;
		}
		// The script form always starts at 1:1 with tolerance 0; setRatio changes these later.
		return db.add(new DbObjectRatio(owner, o1, o2, 1, 1, 0));
	}

	public static boolean setRatio(Db db, String key, int num, int den, double tolerance) {
		DbObjectRatio r = db.getByKeyStr(DbObjectRatio.class, key);
		if (r == null) {
			ALog.logError("No ratio '%s'.", key);
			return false;
		}
		// The && chain stops at the first failed setValue, and the values set before that failure
		// stay changed.
		return r.setValue("ratioNumerator", num) && r.setValue("ratioDenominator", den)
				&& r.setValue("tolerance", tolerance);
	}

	public static boolean delete(Db db, String key) {
		DbObjectRatio r = db.getByKeyStr(DbObjectRatio.class, key);
		if (r == null)
			return false;
		r.deleteFromDb();
		return true;
	}

	public DbObject getOwner() {
		return mOwner;
	}

	public DbObject getDbObject1() {
		return mDbObject1;
	}

	public DbObject getDbObject2() {
		return mDbObject2;
	}

	public int getRatioNumerator() {
		return mRatioNumerator;
	}

	public int getRatioDenominator() {
		return mRatioDenominator;
	}

	public double getTolerance() {
		return mTolerance;
	}

	//! how an actual count ratio compares with the wanted one (tolerance relative to the wanted ratio)
	public Match characterizeMatch(double actual) {
		// For example, 3:2 gives a wanted ratio of 1.5; with tolerance 0.1 the allowance is 0.15.
		// An actual 1.6 (diff 0.1) is WithinTolerance, and an actual 1.7 (diff 0.2) is
		// OutOfTolerance.
		double wanted = (double) mRatioNumerator / (double) mRatioDenominator;
		double diff = Math.abs(actual - wanted);
		// The small epsilon lets floating-point rounding of an equal ratio still count as Exact.
		if (diff < 1e-9)
			return Match.Exact;
		if (diff <= mTolerance * wanted)
			return Match.WithinTolerance;
		return Match.OutOfTolerance;
	}
}
