package com.velvevik.acl.jfxui;

import javafx.util.StringConverter;

/**
 * Converters for editable number cells. Text that is not a number converts to null, so an edit
 * handler sees a null new value instead of an exception.
 */
public class StringConverters {

	public static class DoubleNumberStringConverter extends StringConverter<Number> {
		@Override
		public String toString(Number value) {
			return value == null ? "" : Double.toString(value.doubleValue());
		}

		@Override
		public Number fromString(String text) {
			try {
				return text == null ? null : Double.valueOf(text.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	public static class FloatNumberStringConverter extends StringConverter<Number> {
		@Override
		public String toString(Number value) {
			return value == null ? "" : Float.toString(value.floatValue());
		}

		@Override
		public Number fromString(String text) {
			try {
				return text == null ? null : Float.valueOf(text.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
