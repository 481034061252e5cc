package com.velvevik.acl.geom;

/**
 * A length in database units, kept as its own type so editors can show it in user units.
 */
public class ADistance extends Number implements Comparable<ADistance> {
	private static final long serialVersionUID = 1L;

	protected final long mVal;

	public ADistance(long val) {
		mVal = val;
	}

	public long val() {
		return mVal;
	}

	@Override
	public int intValue() {
		return (int) mVal;
	}

	@Override
	public long longValue() {
		return mVal;
	}

	@Override
	public float floatValue() {
		return mVal;
	}

	@Override
	public double doubleValue() {
		return mVal;
	}

	@Override
	public int compareTo(ADistance o) {
		return Long.compare(mVal, o.mVal);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ADistance && ((ADistance) o).mVal == mVal;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mVal);
	}

	@Override
	public String toString() {
		return Long.toString(mVal);
	}
}
