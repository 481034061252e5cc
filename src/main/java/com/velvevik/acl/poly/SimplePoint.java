/*
 * Holds a mutable pair of long coordinates that set overwrites together.
 */
package com.velvevik.acl.poly;

/**
 * A mutable integer point that PolyFactory fills in.
 */
public class SimplePoint {
	protected long mX;
	protected long mY;

	/**
	 * Both coordinates stay at zero until set is called.
	 */
	public SimplePoint() {
	}

	public SimplePoint(long x, long y) {
		mX = x;
		mY = y;
	}

	public long x() {
		return mX;
	}

	public long y() {
		return mY;
	}

	public void set(long x, long y) {
		mX = x;
		mY = y;
	}

	@Override
	public String toString() {
		return "(" + mX + ", " + mY + ")";
	}
}
