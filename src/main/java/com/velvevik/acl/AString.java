package com.velvevik.acl;

//!
//! String helpers.
//!
public class AString {

	private AString() {
	}

	public static String repeat(String s, int count) {
		return count <= 0 ? "" : s.repeat(count);
	}

	public static boolean startsWithIgnoreCase(String s, String prefix) {
		if (s == null || prefix == null)
			return false;
		return s.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	//!
	//! the text as a double, or null when it is not one
	//!
	public static Double parseDouble(CharSequence s) {
		if (s == null)
			return null;
		try {
			return Double.valueOf(s.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	//!
	//! the text as a long, or null when it is not one
	//!
	public static Long parseLong(CharSequence s) {
		if (s == null)
			return null;
		try {
			return Long.valueOf(s.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
