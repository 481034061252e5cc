package com.velvevik.orbit.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbMonitor;
import com.velvevik.acl.db.std.DbObjectRatio;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;

/**
 * Gives floorplans the default IO personalities and ratios of the settings (section "Floorplans":
 * regexes IOPinPersonalityRegex0…, ratio specs IOPinPersonalityRatio0…, the same defaults that
 * "Update All Floorplans" applies to every floorplan): a new floorplan gets them at once, and a PORT
 * personality that is created (or renamed) in a template with floorplans becomes an IO personality
 * of those floorplans when its name matches a regex, with the default ratios it completes. Not
 * during undo/redo or while a design is read.
 */
public class FloorplanPersonalityMonitor extends DbMonitor {
	public static final String SETTING_SECTION = "Floorplans";

	protected static FloorplanPersonalityMonitor sMonitor;

	protected FloorplanPersonalityMonitor() {
	}

	public static synchronized FloorplanPersonalityMonitor init() {
		if (sMonitor != null)
			return sMonitor;
		FloorplanPersonalityMonitor m = new FloorplanPersonalityMonitor();
		m.start();
		sMonitor = m;
		return m;
	}

	public static FloorplanPersonalityMonitor getMonitor() {
		return sMonitor;
	}

	@Override
	protected void watch(Db db) {
		db.getDbClass(Floorplan.class).addObjectListener(new DbClass.DbObjectAdapter() {
			@Override
			public void addedObject(DbClass.ObjectAdd add) {
				if (!skip(db))
					applyDefaults((Floorplan) add.getDbObject(), null);
			}
		}, DbClass.DbObjectEventType.getUpdated());
		db.getDbClass(Personality.class).addObjectListener(new DbClass.DbObjectAdapter() {
			@Override
			public void addedObject(DbClass.ObjectAdd add) {
				if (!skip(db))
					personalityNamed((Personality) add.getDbObject());
			}

			@Override
			public void changedObject(DbClass.ObjectChange change) {
				if (!skip(db) && "name".equals(change.getField().getName()))
					personalityNamed((Personality) change.getDbObject());
			}
		}, DbClass.DbObjectEventType.getUpdated());
	}

	@Override
	protected boolean skip(Db db) {
		return super.skip(db) || db.getActiveLoader() != null;
	}

	protected void personalityNamed(Personality p) {
		if (p.getType() != Personality.Type.PORT || p.getOwner() == null || p.getDb() == null)
			return;
		for (Floorplan fp : p.getDb().getObjects(Floorplan.class))
			if (fp.getDeviceTemplate() == p.getOwner())
				applyDefaults(fp, p);
	}

	//! the settings' regexes for IO personalities ("" counts pins without personality)
	protected static List<String> getRegexes() {
		Settings settings = Settings.getSettings(SETTING_SECTION);
		List<String> l = new ArrayList<>();
		for (int i = 0;; ++i) {
			String s = settings.getSettingOfClass(String.format("IOPinPersonalityRegex%d", i), String.class);
			if (s == null)
				return l;
			l.add(s);
		}
	}

	protected static List<DbObjectRatio.RatioSpec> getRatioSpecs() {
		Settings settings = Settings.getSettings(SETTING_SECTION);
		List<DbObjectRatio.RatioSpec> l = new ArrayList<>();
		for (int i = 0;; ++i) {
			String s = settings.getSettingOfClass(String.format("IOPinPersonalityRatio%d", i), String.class);
			if (s == null)
				return l;
			DbObjectRatio.RatioSpec rs = DbObjectRatio.RatioSpec.fromString(s);
			if (rs != null)
				l.add(rs);
		}
	}

	protected static boolean matches(String regex, String s) {
		try {
			return s != null && Pattern.matches(regex, s);
		} catch (PatternSyntaxException e) {
			ALog.logWarn("Invalid personality regex '%s'.", regex);
			return false;
		}
	}

	/**
	 * Applies the defaults to fp: with only null, all of them (the PORT personalities of its
	 * template that match become IO personalities, an empty regex counts pins without personality,
	 * missing default ratios are added); with only a personality, just what concerns it (it becomes
	 * an IO personality when it matches, and the ratios naming it are added when missing).
	 */
	public static void applyDefaults(Floorplan fp, Personality only) {
		if (fp == null || fp.getDeviceTemplate() == null || fp.getDb() == null)
			return;
		List<Personality> ports = new ArrayList<>();
		Personality.getPersonalities(fp.getDeviceTemplate(), Personality.Type.PORT).forEach(ports::add);
		List<Personality> io = fp.getIOPersonalities();
		for (String r : getRegexes()) {
			if (r.isEmpty()) {
				if (only == null && !fp.getIncludeNoneInIOPersonalityList())
					fp.setIncludeNoneInIOPersonalityList(true);
				continue;
			}
			for (Personality p : ports) {
				if ((only == null || p == only) && matches(r, p.getName()) && !io.contains(p)) {
					PersonalityMap.create(p, null, fp);
					io.add(p);
				}
			}
		}
		for (DbObjectRatio.RatioSpec rs : getRatioSpecs()) {
			Personality a = find(ports, rs.getRegexA());
			Personality b = find(ports, rs.getRegexB());
			if ((a == null && !rs.getRegexA().isEmpty()) || (b == null && !rs.getRegexB().isEmpty()))
				continue;
			if (only != null && a != only && b != only)
				continue;
			if (fp.find(a, b) == null)
				DbObjectRatio.create(fp, a, b, rs.getCountA(), rs.getCountB(), rs.getTolerance());
		}
	}

	//! the first personality whose name matches regex; null for an empty regex or no match
	protected static Personality find(List<Personality> ports, String regex) {
		if (regex.isEmpty())
			return null;
		for (Personality p : ports)
			if (matches(regex, p.getName()))
				return p;
		return null;
	}
}
