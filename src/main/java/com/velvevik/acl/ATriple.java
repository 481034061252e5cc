/*
 * Three public, mutable fields with value semantics: equals, hashCode and toString each use all
 * three fields, nulls included.
 */
package com.velvevik.acl;

import java.util.Objects;

//!
//! A mutable triple of values.
//!
public class ATriple<A, B, C> {
	public A first;
	public B second;
	public C third;

	public ATriple(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * Equal to any ATriple with equal fields, whatever its type arguments. hashCode follows the
	 * fields, so changing one while the triple sits in a hash set or is a map key makes it
	 * unfindable.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ATriple))
			return false;
		ATriple<?, ?, ?> t = (ATriple<?, ?, ?>) o;
		return Objects.equals(first, t.first) && Objects.equals(second, t.second)
				&& Objects.equals(third, t.third);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
