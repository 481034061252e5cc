package com.velvevik.acl;

//!
//! Boolean conversions.
//!
public class ABoolean {

	private ABoolean() {
	}

	//!
	//! true for "true", "yes", "on", "y", "t" and "1" (any case, trimmed); false for null and
	//! anything else
	//!
	public static boolean fromString(String s) {
		if (s == null)
			return false;
		switch (s.trim().toLowerCase()) {
		case "true":
		case "yes":
		case "on":
		case "y":
		case "t":
		case "1":
			return true;
		default:
			return false;
		}
	}

	//!
	//! a Boolean's value, a string read by fromString, false otherwise
	//!
	public static boolean of(Object o) {
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof String)
			return fromString((String) o);
		return false;
	}

	public static boolean of(String s) {
		return fromString(s);
	}

	//!
	//! "true" or "false", as a script literal
	//!
	public static String toString(boolean b) {
		return b ? "true" : "false";
	}
}
