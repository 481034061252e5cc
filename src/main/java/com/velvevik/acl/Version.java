/*
 * Holds a version as an array of numeric parts. parse reads the leading dotted digits of text.
 * Comparison, equality and hashing treat missing trailing parts as zero, so 2.1 equals 2.1.0.
 */
package com.velvevik.acl;

import java.util.Arrays;

/**
 * A dotted version number such as 2.14, compared part by part.
 */
public class Version implements Comparable<Version> {
	protected final long[] mParts;

	protected Version(long[] parts) {
		mParts = parts;
	}

	public static Version create(long... parts) {
		// Cloned so that later changes to the caller's array do not alter the version.
		return new Version(parts.clone());
	}

	/**
	 * The leading numbers of text such as "2.17" or "2.31-0ubuntu9"; null when it starts with no
	 * number.
	 */
	public static Version parse(String s) {
		if (s == null) {
			return null;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)").matcher(s);
		if (!m.find()) {
			return null;
		}
		String[] p = m.group(1).split("\\.");
		long[] parts = new long[p.length];
		for (int i = 0; i < p.length; i++) {
			// A part too large for a long makes Long.parseLong throw NumberFormatException.
			parts[i] = Long.parseLong(p[i]);
		}
		return new Version(parts);
	}

	@Override
	public int compareTo(Version o) {
		int n = Math.max(mParts.length, o.mParts.length);
		for (int i = 0; i < n; i++) {
			// A missing part counts as 0, so 2.1 against 2.1.3 compares 0 with 3 in the third
			// place and is smaller.
			long a = i < mParts.length ? mParts[i] : 0L;
			long b = i < o.mParts.length ? o.mParts[i] : 0L;
			if (a != b) {
				return Long.compare(a, b);
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		int n = mParts.length;
		// Trailing zeros are dropped so that 2.1 and 2.1.0, which compare equal, hash alike.
		while (n > 0 && mParts[n - 1] == 0L) {
			n--;
		}
		return Arrays.hashCode(Arrays.copyOf(mParts, n));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mParts.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(mParts[i]);
		}
		return sb.toString();
	}
}
