package com.velvevik.acl.db;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATriple;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

//!
//! Object-by-object comparison of two Dbs (left and right). Objects are matched by class name and
//! key string; matched objects are compared field by field (persisted fields, by their string
//! form, so references compare by key string). A difference whose message matches one of the
//! ignore patterns is left out. Types are from left to right: an object only in the left Db is
//! REMOVE, only in the right one ADD.
//!
public class DbCompare {
	public static final Color COLOR_ADD = new Color(200, 255, 200);
	public static final Color COLOR_REMOVE = new Color(255, 200, 200);
	public static final Color COLOR_CHANGE = new Color(255, 255, 180);

	public enum DiffType {
		ADD, REMOVE, CHANGE
	}

	public enum DiffClass {
		//! an object only on one side; key: APair(class name, key string)
		OBJECT,
		//! a field that differs; key: ATriple(class name, key string, field name)
		OBJECT_FIELD
	}

	public static class DiffRecord {
		protected final DiffType mDiffType;
		protected final DiffClass mDiffClass;
		protected final String mDbClass;
		protected final Object mKey;
		protected final String mLDesc;
		protected final String mRDesc;
		protected final String mMessage;

		public DiffRecord(DiffType type, DiffClass diffClass, String dbClass, Object key, String lDesc,
				String rDesc, String message) {
			mDiffType = type;
			mDiffClass = diffClass;
			mDbClass = dbClass;
			mKey = key;
			mLDesc = lDesc;
			mRDesc = rDesc;
			mMessage = message;
		}

		public DiffType getDiffType() {
			return mDiffType;
		}

		public DiffClass getDiffClass() {
			return mDiffClass;
		}

		//! name of the DbClass
		public String getDbClass() {
			return mDbClass;
		}

		public Object getKey() {
			return mKey;
		}

		//! marker of the type: "-" removed, "+" added, "*" changed
		public String getItem() {
			return mDiffType == DiffType.ADD ? "+" : (mDiffType == DiffType.REMOVE ? "-" : "*");
		}

		public String getLDesc() {
			return mLDesc;
		}

		public String getRDesc() {
			return mRDesc;
		}

		public String getMessage() {
			return mMessage;
		}

		//! the full text shown for the record: the message, then the current (left) and golden (right) sides
		public String getDesc() {
			return String.format("%s%nCurrent: %s%nGolden: %s", mMessage, mLDesc, mRDesc);
		}

		@Override
		public String toString() {
			return mMessage;
		}
	}

	protected static long sMaxDiff = 100;
	protected static boolean sCheckInvalidObject;

	protected final Db mDbL;
	protected final Db mDbR;
	protected final List<Pattern> mIgnore = new ArrayList<>();
	protected final List<DiffRecord> mDiffs = new ArrayList<>();
	protected boolean mSilence;
	protected int mInvalidCount;

	public DbCompare(Db left, Db right, String[] ignorePatterns) {
		mDbL = left;
		mDbR = right;
		if (ignorePatterns != null)
			for (String p : ignorePatterns)
				mIgnore.add(Pattern.compile(p));
	}

	//! the comparison stops after this many differences
	public static void setMaxDiff(long n) {
		sMaxDiff = n;
	}

	//! also report objects whose references point outside their Db
	public static void setCheckInvalidObject(boolean check) {
		sCheckInvalidObject = check;
	}

	//! when on, differences are not logged
	public void setSilence(boolean silence) {
		mSilence = silence;
	}

	public List<DiffRecord> getDiffList() {
		return mDiffs;
	}

	//! compares the Dbs; true when they are the same (ignoring the ignored differences)
	public boolean compare() {
		mDiffs.clear();
		mInvalidCount = 0;
		if (sCheckInvalidObject) {
			checkInvalid(mDbL);
			checkInvalid(mDbR);
		}
		Set<String> classes = new TreeSet<>();
		for (DbClass c : mDbL.getDbClasses())
			classes.add(c.getName());
		for (DbClass c : mDbR.getDbClasses())
			classes.add(c.getName());
		for (String cn : classes) {
			if (full())
				break;
			compareClass(cn, mDbL.getDbClass(cn), mDbR.getDbClass(cn));
		}
		if (!mSilence && full())
			ALog.logWarn("Comparison stopped after %d differences.", sMaxDiff);
		return mDiffs.isEmpty() && mInvalidCount == 0;
	}

	protected boolean full() {
		return mDiffs.size() >= sMaxDiff;
	}

	protected static Map<String, DbObject> byKey(DbClass dbc) {
		Map<String, DbObject> m = new LinkedHashMap<>();
		if (dbc != null)
			for (DbObject o : dbc.getInstances())
				m.put(o.getKeyStr(), o);
		return m;
	}

	protected void compareClass(String cn, DbClass cl, DbClass cr) {
		Map<String, DbObject> ml = byKey(cl);
		Map<String, DbObject> mr = byKey(cr);
		for (Map.Entry<String, DbObject> e : ml.entrySet()) {
			if (full())
				return;
			DbObject r = mr.get(e.getKey());
			if (r == null) {
				String msg = String.format("'%s' with key '%s' removed.", cn, e.getKey());
				add(new DiffRecord(DiffType.REMOVE, DiffClass.OBJECT, cn, new APair<>(cn, e.getKey()),
						e.getKey(), "", msg));
			} else {
				compareObjects(cn, e.getKey(), e.getValue(), r);
			}
		}
		for (Map.Entry<String, DbObject> e : mr.entrySet()) {
			if (full())
				return;
			if (!ml.containsKey(e.getKey())) {
				String msg = String.format("'%s' with key '%s' added.", cn, e.getKey());
				add(new DiffRecord(DiffType.ADD, DiffClass.OBJECT, cn, new APair<>(cn, e.getKey()), "",
						e.getKey(), msg));
			}
		}
	}

	protected void compareObjects(String cn, String key, DbObject l, DbObject r) {
		Set<String> names = new LinkedHashSet<>();
		for (DbFieldDef f : l.getDbClass().getFields())
			if (f.getPersist())
				names.add(f.getName());
		for (DbFieldDef f : r.getDbClass().getFields())
			if (f.getPersist())
				names.add(f.getName());
		for (String fn : names) {
			if (full())
				return;
			String vl = l.getStringValue(fn);
			String vr = r.getStringValue(fn);
			if (Objects.equals(vl, vr))
				continue;
			String msg = String.format("On '%s' with key '%s' field '%s' changed from '%s' to '%s'.", cn, key, fn,
					describe(l.getValue(fn), vl), describe(r.getValue(fn), vr));
			add(new DiffRecord(DiffType.CHANGE, DiffClass.OBJECT_FIELD, cn, new ATriple<>(cn, key, fn),
					fn + " = " + vl, fn + " = " + vr, msg));
		}
	}

	//! a value as the messages show it: null, or "<Type> <string form>" for geometry-like values
	protected static String describe(Object v, String str) {
		if (v == null)
			return "null";
		if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof DbObject
				|| v instanceof Enum)
			return str;
		return v.getClass().getSimpleName() + " " + str;
	}

	protected void add(DiffRecord r) {
		for (Pattern p : mIgnore)
			if (p.matcher(r.getMessage()).matches())
				return;
		mDiffs.add(r);
		if (!mSilence)
			ALog.logInfo("%s", r.getMessage());
	}

	protected void checkInvalid(Db db) {
		for (DbClass dbc : db.getDbClasses())
			for (DbObject o : dbc.getInstances())
				for (DbRelationDef rel : dbc.getRelations())
					for (DbObject right : rel.getRelated(o))
						if (right.getDb() != db) {
							mInvalidCount++;
							if (!mSilence)
								ALog.logError("%s '%s' of '%s' refers to %s '%s', which is not in the database.",
										dbc.getName(), o.getKeyStr(), db.getDescription(false), right.getTypeName(),
										right.getKeyStr());
						}
	}
}
