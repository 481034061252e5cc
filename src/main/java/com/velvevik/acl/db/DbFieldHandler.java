package com.velvevik.acl.db;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

//!
//! Converts the value of a field to and from the string stored in the design file and shown in the
//! details dialog. A hard field names its handler with @DbFieldDef.Hard(handler = X.class); the
//! handler class needs a public no-argument constructor.
//!
public interface DbFieldHandler {

	//! string form of a value (never called with null)
	String toString(Object value);

	//! value from its string form; throws IllegalArgumentException when the text is invalid
	Object fromString(String str);

	//!
	//! a long shown and stored as a plain number
	//!
	public static class BasicLong implements DbFieldHandler {
		@Override
		public String toString(Object value) {
			return Long.toString(((Number) value).longValue());
		}

		@Override
		public Object fromString(String str) {
			return Long.valueOf(str.trim());
		}
	}

	//!
	//! a long holding milliseconds since 1970, stored as the number and read back either as the
	//! number or as a date "yyyy-MM-dd HH:mm:ss"
	//!
	public static class LongDate implements DbFieldHandler {
		public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

		@Override
		public String toString(Object value) {
			return Long.toString(((Number) value).longValue());
		}

		@Override
		public Object fromString(String str) {
			String s = str.trim();
			try {
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
				try {
					Date d = new SimpleDateFormat(DATE_FORMAT).parse(s);
					return d.getTime();
				} catch (ParseException pe) {
					throw new IllegalArgumentException(String.format("'%s' is not a date.", str), pe);
				}
			}
		}
	}
}
