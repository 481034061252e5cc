package com.velvevik.acl;

public class AMathUtil {

	/**
	 * The smallest whole number not below v, e.g. 707.1 gives 708.
	 */
	public static long roundUp(double v) {
		return (long) Math.ceil(v);
	}

	/**
	 * v clamped into the range between a and b, which may come in either order.
	 */
	public static long range(long v, long a, long b) {
		long lo = Math.min(a, b);
		long hi = Math.max(a, b);
		return Math.max(lo, Math.min(hi, v));
	}
}
