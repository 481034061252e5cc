/*
 * A two-value holder with public mutable fields, equality and hashing by value, and a static
 * compare that orders pairs by first value, then by second.
 */
package com.velvevik.acl;

import java.util.Objects;

//!
//! A mutable pair of values.
//!
public class APair<A, B> {
	public A first;
	public B second;

	public APair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public APair(APair<? extends A, ? extends B> src) {
		this(src.first, src.second);
	}

	public static <A, B> APair<A, B> create(A first, B second) {
		return new APair<>(first, second);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	//!
	//! order by first, then by second (null first); the values must be Comparable
	//!
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(APair<?, ?> a, APair<?, ?> b) {
		// The same reference, two nulls included, compares equal; a null pair sorts before any
		// other.
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		int c = AUtil.compare((Comparable) a.first, (Comparable) b.first);
		if (c != 0)
			return c;
		return AUtil.compare((Comparable) a.second, (Comparable) b.second);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof APair))
			return false;
		APair<?, ?> p = (APair<?, ?>) o;
		// Type parameters play no part: any two APairs with equal values are equal, e.g. (1, "a")
		// and (1, "a"), and null matches null.
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		// Uses the same two values as equals; changing a field afterwards changes the hash.
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
