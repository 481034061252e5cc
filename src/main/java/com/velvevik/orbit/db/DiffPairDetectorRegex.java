package com.velvevik.orbit.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AStringEscape;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.orbit.DiffPairs;

/**
 * A differential pair detector kept in the design: a regular expression the whole name of an N
 * net must match, and replacement formats ($1, $2 … for its groups) that give the name of the P net
 * and the name of the pair. Example: pattern "(.+)_N", P format "$1_P", pair name format "$1" pairs
 * CLK_N with CLK_P as CLK.
 */
public class DiffPairDetectorRegex extends DbObject implements DiffPairs.DiffPairDetector {

	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard(cData = true)
	protected String mDesc;
	@DbFieldDef.Hard
	protected String mPatternN;
	@DbFieldDef.Hard
	protected String mFormatP;
	@DbFieldDef.Hard
	protected String mFormatPairName;

	//! the compiled N pattern and the text it was compiled from
	protected transient Pattern mPattern;
	protected transient String mPatternSrc;

	protected DiffPairDetectorRegex() {
	}

	public DiffPairDetectorRegex(String name, String desc, String patternN, String formatP, String formatPairName) {
		mName = name;
		mDesc = desc;
		mPatternN = patternN;
		mFormatP = formatP;
		mFormatPairName = formatPairName;
	}

	// ---- script commands

	/**
	 * A new detector in the design; null (with an error logged) when the name is taken or invalid
	 * or the pattern does not compile.
	 */
	public static DiffPairDetectorRegex create(Db db, String name, String desc, String patternN, String formatP,
			String formatPairName) {
		if (!checkName(name) || !checkPattern(patternN))
			return null;
		if (get(db, name) != null) {
			ALog.logError("A differential pair detector named '%s' exists already.", name);
			return null;
		}
		return db.add(new DiffPairDetectorRegex(name, desc, patternN, formatP, formatPairName));
	}

	/**
	 * Changes the detector named oldName (its name too); returns it, or null (with an error logged)
	 * when there is none, the new name is taken or invalid or the pattern does not compile.
	 */
	public static DiffPairDetectorRegex update(Db db, String oldName, String name, String desc, String patternN,
			String formatP, String formatPairName) {
		DiffPairDetectorRegex d = get(db, oldName);
		if (d == null) {
			ALog.logError("No differential pair detector named '%s'.", oldName);
			return null;
		}
		if (!checkName(name) || !checkPattern(patternN))
			return null;
		if (!name.equals(d.getName())) {
			if (get(db, name) != null) {
				ALog.logError("A differential pair detector named '%s' exists already.", name);
				return null;
			}
			if (!d.setValue("name", name))
				return null;
		}
		d.setDesc(desc);
		d.setPatternN(patternN);
		d.setFormatP(formatP);
		d.setFormatPairName(formatPairName);
		return d;
	}

	public static DiffPairDetectorRegex get(Db db, String name) {
		if (db == null || name == null)
			return null;
		return db.getByKeyStr(DiffPairDetectorRegex.class, name);
	}

	//! name, or name1, name2 … whichever no detector of the design has
	public static String getUniqueName(Db db, String name) {
		String n = name;
		for (int i = 1; get(db, n) != null; i++)
			n = name + i;
		return n;
	}

	protected static boolean checkName(String name) {
		if (name == null || name.isEmpty() || !PrimaryKey.isValidField(name)) {
			ALog.logError("Invalid differential pair detector name '%s'.", name);
			return false;
		}
		return true;
	}

	protected static boolean checkPattern(String patternN) {
		try {
			Pattern.compile(patternN == null ? "" : patternN);
			return true;
		} catch (PatternSyntaxException e) {
			ALog.logError("Invalid N pattern '%s': %s", patternN, e.getDescription());
			return false;
		}
	}

	// ---- fields

	@Override
	public String getName() {
		return mName;
	}

	public boolean setName(String name) {
		return checkName(name) && setValue("name", name);
	}

	@Override
	public String getDesc() {
		return mDesc;
	}

	public boolean setDesc(String desc) {
		return setValue("desc", desc);
	}

	public String getPatternN() {
		return mPatternN;
	}

	public boolean setPatternN(String patternN) {
		return checkPattern(patternN) && setValue("patternN", patternN);
	}

	public String getFormatP() {
		return mFormatP;
	}

	public boolean setFormatP(String formatP) {
		return setValue("formatP", formatP);
	}

	public String getFormatPairName() {
		return mFormatPairName;
	}

	public boolean setFormatPairName(String formatPairName) {
		return setValue("formatPairName", formatPairName);
	}

	// ---- detection

	protected Pattern getPattern() {
		String src = mPatternN == null ? "" : mPatternN;
		if (mPattern == null || !src.equals(mPatternSrc)) {
			try {
				mPattern = Pattern.compile(src);
			} catch (PatternSyntaxException e) {
				ALog.logError("Invalid N pattern '%s' of differential pair detector '%s'.", src, mName);
				mPattern = null;
			}
			mPatternSrc = src;
		}
		return mPattern;
	}

	/**
	 * For the name of an N net: the name of its P net and the name of the pair; null when the name
	 * does not match the N pattern (or a format refers to a group the pattern lacks).
	 */
	@Override
	public APair<String, String> detect(String nNetName) {
		Pattern p = getPattern();
		if (p == null || nNetName == null)
			return null;
		Matcher m = p.matcher(nNetName);
		if (!m.matches())
			return null;
		try {
			String pName = replace(m, mFormatP);
			String pairName = replace(m, mFormatPairName);
			return new APair<>(pName, pairName);
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			ALog.logWarn("Differential pair detector '%s': %s", mName, e.getMessage());
			return null;
		}
	}

	//! the format with the groups of the (whole-name) match m put in
	protected static String replace(Matcher m, String format) {
		StringBuilder sb = new StringBuilder();
		m.reset();
		m.matches();
		m.appendReplacement(sb, format == null ? "" : format);
		return sb.toString();
	}

	/**
	 * The script statement that creates this detector in the current design.
	 */
	@Override
	public String getCreationCommand() {
		return String.format("%s.create(curDb(), %s, %s, %s, %s, %s)", DiffPairDetectorRegex.class.getName(),
				literal(mName), literal(mDesc), literal(mPatternN), literal(mFormatP), literal(mFormatPairName));
	}

	protected static String literal(String s) {
		return s == null ? "null" : "\"" + AStringEscape.escapeJavaString(s) + "\"";
	}

	@Override
	public String toString() {
		return mName;
	}
}
