package com.velvevik.acl;

public class AValidator {

	/**
	 * Throws IllegalArgumentException when o is null.
	 */
	public static <T> T validateNotNull(T o) {
		if (o == null) {
			throw new IllegalArgumentException("Argument must not be null.");
		}
		return o;
	}
}
