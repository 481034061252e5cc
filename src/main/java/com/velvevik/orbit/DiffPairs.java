package com.velvevik.orbit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AStringEscape;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;

/**
 * Differential pairs: two nets of one template in a NET personality with the match-length rule.
 * Detectors find pairs by net name: for the name of an N net they give the name of its P net and
 * a name for the pair.
 */
public class DiffPairs {

	public interface DiffPairDetector {
		String getName();

		String getDesc();

		//! for an N net's name: (P net name, pair name); null when the name is not an N net's
		APair<String, String> detect(String nNetName);

		//! a script statement that makes this detector (for export)
		String getCreationCommand();
	}

	public static final Comparator<DiffPairDetector> DiffPairDetectorComparator = (a, b) -> String
			.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));

	//! a detector by a regular expression on the N net name, with replacement formats ($1 …) for the P name and the pair name
	public static class RegexDetector implements DiffPairDetector {
		protected final String mName;
		protected final String mDesc;
		protected final Pattern mPatternN;
		protected final String mFormatP;
		protected final String mFormatPairName;

		public RegexDetector(String name, String desc, String patternN, String formatP, String formatPairName) {
			mName = name;
			mDesc = desc;
			mPatternN = Pattern.compile(patternN);
			mFormatP = formatP;
			mFormatPairName = formatPairName;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getDesc() {
			return mDesc;
		}

		@Override
		public APair<String, String> detect(String nNetName) {
			if (nNetName == null)
				return null;
			Matcher m = mPatternN.matcher(nNetName);
			if (!m.matches())
				return null;
			return new APair<>(m.replaceFirst(mFormatP), m.replaceFirst(mFormatPairName));
		}

		@Override
		public String getCreationCommand() {
			return String.format("new %s(%s, %s, %s, %s, %s)", RegexDetector.class.getName().replace('$', '.'),
					quote(mName), quote(mDesc), quote(mPatternN.pattern()), quote(mFormatP), quote(mFormatPairName));
		}

		private static String quote(String s) {
			return s == null ? "null" : "\"" + AStringEscape.escapeJavaString(s) + "\"";
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	//! a pair found or made: its N and P nets and its personality
	public static class DiffPair {
		protected final Net mN;
		protected final Net mP;
		protected final Personality mPersonality;

		public DiffPair(Net n, Net p, Personality personality) {
			mN = n;
			mP = p;
			mPersonality = personality;
		}

		public Net getN() {
			return mN;
		}

		public Net getP() {
			return mP;
		}

		public Personality getPersonality() {
			return mPersonality;
		}

		public String getName() {
			return mPersonality == null ? null : mPersonality.getName();
		}

		@Override
		public String toString() {
			return String.format("%s(%s, %s)", getName(), mN == null ? null : mN.getName(), mP == null ? null : mP.getName());
		}
	}

	private static final List<DiffPairDetector> sPredef = List.of(
			new RegexDetector("_N/_P", "Nets named <base>_N and <base>_P (e.g. CLK_N, CLK_P).", "(.+)_N", "$1_P", "$1"),
			new RegexDetector("N/P Suffixes", "Nets named <base>N and <base>P (e.g. CLKN, CLKP).", "(.+)N", "$1P", "$1"),
			new RegexDetector("_M/_P", "Nets named <base>_M and <base>_P (minus and plus).", "(.+)_M", "$1_P", "$1"),
			new RegexDetector("-/+", "Nets named <base>- and <base>+ (e.g. CLK-, CLK+).", "(.+)-", "$1+", "$1"),
			new RegexDetector("_C/_T", "Nets named <base>_C and <base>_T (complement and true).", "(.+)_C", "$1_T", "$1"),
			new RegexDetector("N<i>/P<i>", "Nets with N and P before an index (e.g. TXN0, TXP0).", "(.+)N(\\d+)", "$1P$2",
					"$1$2"));

	private DiffPairs() {
	}

	//! the detectors every design has
	public static List<DiffPairDetector> getPredefDetectors() {
		return sPredef;
	}

	//! the diff pair personality that holds both nets, or null
	public static Personality getPair(Net n, Net p) {
		Personality a = Net.isDiffPair(n);
		return a != null && a == Net.isDiffPair(p) ? a : null;
	}

	//! makes n and p a diff pair named name in their template; null when they can't be one
	public static DiffPair makePair(Net n, Net p, String name) {
		if (n == null || p == null || n == p || n.getDeviceTemplate() != p.getDeviceTemplate()) {
			ALog.logError("Nets '%s' and '%s' can't form a differential pair.", n == null ? null : n.getName(),
					p == null ? null : p.getName());
			return null;
		}
		if (Net.isDiffPair(n) != null || Net.isDiffPair(p) != null) {
			ALog.logWarn("Net '%s' or '%s' is in a differential pair already.", n.getName(), p.getName());
			return null;
		}
		DeviceTemplate owner = n.getDeviceTemplate();
		Personality pers = Personality.createDiffPair(Personality.getUniqueName(owner, Personality.Type.NET, name), owner);
		if (pers == null)
			return null;
		n.assignToPersonality(pers);
		p.assignToPersonality(pers);
		return new DiffPair(n, p, pers);
	}

	//! the pairs detector finds among the nets of devT that are in no pair yet, made into diff pairs
	public static LinkedList<DiffPair> createPairs(DeviceTemplate devT, DiffPairDetector detector) {
		LinkedList<DiffPair> res = new LinkedList<>();
		if (devT == null || detector == null)
			return res;
		List<Net> nets = new ArrayList<>();
		for (Net n : devT.getNets())
			nets.add(n);
		for (Net n : nets) {
			if (n.isUnused() || Net.isDiffPair(n) != null)
				continue;
			APair<String, String> found = detector.detect(n.getName());
			if (found == null)
				continue;
			Net p = devT.getNet(found.first);
			if (p == null || p == n || Net.isDiffPair(p) != null)
				continue;
			DiffPair pair = makePair(n, p, found.second);
			if (pair != null)
				res.add(pair);
		}
		return res;
	}

	//! the pair name a predefined detector gives for n, else the longest common start of the names
	private static String pairName(Net n, Net p) {
		for (DiffPairDetector d : sPredef) {
			APair<String, String> f = d.detect(n.getName());
			if (f != null && f.first.equals(p.getName()))
				return f.second;
			f = d.detect(p.getName());
			if (f != null && f.first.equals(n.getName()))
				return f.second;
		}
		String a = n.getName();
		String b = p.getName();
		int i = 0;
		while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i))
			i++;
		String s = a.substring(0, i).replaceAll("[_\\-]+$", "");
		return s.isEmpty() ? a + "_" + b : s;
	}

	//! script command: makes the nets (by key string) a diff pair
	public static boolean createPair(Db db, String nKey, String pKey) {
		Net n = db == null ? null : db.getByKeyStr(Net.class, nKey);
		Net p = db == null ? null : db.getByKeyStr(Net.class, pKey);
		if (n == null || p == null) {
			ALog.logError("No net '%s' or '%s' for a differential pair.", nKey, pKey);
			return false;
		}
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Create Diff Pair")) {
			return makePair(n, p, pairName(n, p)) != null;
		}
	}

	//! script command: removes the diff pair that holds both nets (by key string)
	public static boolean removePair(Db db, String nKey, String pKey) {
		Net n = db == null ? null : db.getByKeyStr(Net.class, nKey);
		Net p = db == null ? null : db.getByKeyStr(Net.class, pKey);
		Personality pers = (n == null || p == null) ? null : getPair(n, p);
		if (pers == null) {
			ALog.logError("Nets '%s' and '%s' are not a differential pair.", nKey, pKey);
			return false;
		}
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Remove Diff Pair")) {
			pers.deleteFromDb();
		}
		return true;
	}
}
