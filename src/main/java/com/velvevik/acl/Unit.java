package com.velvevik.acl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * A user unit over database units: one user unit is getUnitPerUser() database units. Values in
 * the database are longs, values shown to the user are doubles formatted with at most
 * getDecimalPlaces() decimals and grouping commas, e.g. 1250000 at 1000 per micron gives "1,250".
 */
public class Unit {

	/** One user unit per database unit, named "dbu". */
	public static final Unit IDENTITY = new Unit("dbu", 1.0, 0);

	/**
	 * The distance units a user can pick from, keyed by short name. They share one scale (1000
	 * database units per micron), which is enough for convertTo between them.
	 */
	public static final List<APair<String, Unit>> KnownUserDistanceUnits = List.of(
			APair.create("um", (Unit) new Distance("micron", 1000L, 3, 1000L)),
			APair.create("mm", (Unit) new Distance("mm", 1000000L, 6, 1000L)),
			APair.create("mil", (Unit) new Distance("mil", 25400L, 4, 1000L)),
			APair.create("inch", (Unit) new Distance("inch", 25400000L, 7, 1000L)),
			APair.create("nm", (Unit) new Distance("nm", 1L, 0, 1000L)));

	protected final String mUserName;
	protected final double mUnitPerUser;
	protected final int mDecimalPlaces;

	public Unit(String userName, double unitPerUser) {
		this(userName, unitPerUser, defaultDecimalPlaces(unitPerUser));
	}

	protected Unit(String userName, double unitPerUser, int decimalPlaces) {
		if (!(unitPerUser > 0.0)) {
			throw new IllegalArgumentException("Units per user unit must be positive: " + unitPerUser);
		}
		mUserName = userName;
		mUnitPerUser = unitPerUser;
		mDecimalPlaces = Math.max(0, decimalPlaces);
	}

	/**
	 * Enough decimals to show one database unit: 1000 per user unit gives 3.
	 */
	protected static int defaultDecimalPlaces(double unitPerUser) {
		if (unitPerUser <= 1.0) {
			return 0;
		}
		return (int) Math.ceil(Math.log10(unitPerUser) - 1e-9);
	}

	public String getUserName() {
		return mUserName;
	}

	public double getUnitPerUser() {
		return mUnitPerUser;
	}

	public int getDecimalPlaces() {
		return mDecimalPlaces;
	}

	/**
	 * Database units per micron, or 0 when the unit does not know microns.
	 */
	public double getUnitPerMicron() {
		return 0.0;
	}

	public double toUser(long v) {
		return v / mUnitPerUser;
	}

	public long fromUser(double v) {
		return Math.round(v * mUnitPerUser);
	}

	/**
	 * A value in the given unit, converted into this unit. Units that know microns convert
	 * through microns; otherwise the database scale is taken as shared.
	 */
	public double convertTo(Unit from, double v) {
		double fromPerMicron = from.getUnitPerMicron();
		double toPerMicron = getUnitPerMicron();
		if (fromPerMicron > 0.0 && toPerMicron > 0.0) {
			double microns = v * from.getUnitPerUser() / fromPerMicron;
			return microns * toPerMicron / mUnitPerUser;
		}
		return v * from.getUnitPerUser() / mUnitPerUser;
	}

	/**
	 * A printf format for one user value, e.g. "%,.3f".
	 */
	public String getShortFormat() {
		return "%,." + mDecimalPlaces + "f";
	}

	/**
	 * A user value with grouping and at most getDecimalPlaces() decimals, trailing zeros dropped.
	 */
	public String formatUser(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v)) {
			return Double.toString(v);
		}
		BigDecimal bd = BigDecimal.valueOf(v).setScale(mDecimalPlaces, RoundingMode.HALF_UP).stripTrailingZeros();
		if (bd.signum() == 0) {
			bd = BigDecimal.ZERO;
		}
		DecimalFormat fmt = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
		fmt.setMaximumFractionDigits(Math.max(0, bd.scale()));
		return fmt.format(bd);
	}

	public String toUserStr(long v) {
		return formatUser(toUser(v));
	}

	/**
	 * @param withName append the user unit name, e.g. "1.5 micron"
	 */
	public String toUserStr(long v, boolean withName) {
		String s = toUserStr(v);
		return withName ? s + " " + mUserName : s;
	}

	/**
	 * Parses user text into database units. Grouping commas, surrounding blanks and a trailing
	 * unit name are allowed; empty text gives 0 and text that is no number gives null.
	 */
	public Long fromUserString(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim().replace(",", "");
		if (!mUserName.isEmpty() && t.length() > mUserName.length()
				&& t.regionMatches(true, t.length() - mUserName.length(), mUserName, 0, mUserName.length())) {
			t = t.substring(0, t.length() - mUserName.length()).trim();
		}
		if (t.isEmpty()) {
			return 0L;
		}
		try {
			return fromUser(Double.parseDouble(t));
		} catch (NumberFormatException e) {
			ALog.logWarn("'%s' is not a valid %s value.", s, mUserName);
			return null;
		}
	}

	public long fromUserString(String s, long dflt) {
		Long v = fromUserString(s);
		return v == null ? dflt : v;
	}

	public static int getKnownUserDistanceIndex(String name) {
		for (int i = 0; i < KnownUserDistanceUnits.size(); i++) {
			APair<String, Unit> p = KnownUserDistanceUnits.get(i);
			if (p.first.equalsIgnoreCase(name) || p.second.getUserName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The known unit of the same length as u, else the one of the same name, else 0.
	 */
	public static int getKnownUserDistanceIndex(Unit u) {
		if (u == null) {
			return 0;
		}
		for (int i = 0; i < KnownUserDistanceUnits.size(); i++) {
			Unit k = KnownUserDistanceUnits.get(i).second;
			if (u.getUnitPerMicron() > 0.0
					&& Math.abs(k.convertTo(u, 1.0) - 1.0) < 1e-9) {
				return i;
			}
		}
		return getKnownUserDistanceIndex(u.getUserName());
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		Unit u = (Unit) o;
		return mUserName.equals(u.mUserName) && mUnitPerUser == u.mUnitPerUser && mDecimalPlaces == u.mDecimalPlaces
				&& getUnitPerMicron() == u.getUnitPerMicron();
	}

	@Override
	public int hashCode() {
		return mUserName.hashCode() * 31 + Double.hashCode(mUnitPerUser);
	}

	@Override
	public String toString() {
		return String.format("%s (%s per unit)", mUserName, new BigDecimal(mUnitPerUser).stripTrailingZeros().toPlainString());
	}

	/**
	 * A design's distance unit: a name, the database units per named unit, the decimal places
	 * shown and the database units per micron.
	 */
	public static class Distance extends Unit {
		protected final long mDbuCount;
		protected final long mDbuPerMicron;

		public Distance(String name, long dbuCount, int decimalPlaces, long dbuPerMicron) {
			super(name, dbuCount, decimalPlaces);
			mDbuCount = dbuCount;
			mDbuPerMicron = dbuPerMicron;
		}

		public long getDbuCount() {
			return mDbuCount;
		}

		public long getDbuPerMicron() {
			return mDbuPerMicron;
		}

		@Override
		public double getUnitPerMicron() {
			return mDbuPerMicron;
		}
	}
}
