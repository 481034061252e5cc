package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import com.velvevik.acl.MutableDouble;

/**
 * Checks of user input. A failed check tells the user (a message pointing at the field, which
 * gets the focus) and throws AFieldValidationException, so a dialog's OK handler can simply
 * return. Checks without a field only throw; the exception message is meant for the user.
 */
public class AFieldValidator {

	public static class AFieldValidationException extends Exception {
		private static final long serialVersionUID = 1L;
		protected final transient JComponent mField;

		public AFieldValidationException(String msg, Throwable cause, JComponent field) {
			super(msg, cause);
			mField = field;
		}

		/** The field whose value failed, or null. */
		public JComponent getField() {
			return mField;
		}
	}

	private AFieldValidator() {
	}

	/**
	 * The exception for value (null when missing) that is not a valid what; the user is told
	 * when field is showing.
	 */
	public static AFieldValidationException createException(String value, String what, Throwable cause, JComponent field) {
		String msg;
		if (value == null || value.trim().isEmpty())
			msg = String.format("Missing %s.", what);
		else
			msg = String.format("Invalid %s: '%s'.", what, value);
		if (cause != null && cause.getMessage() != null && !(cause instanceof NumberFormatException))
			msg += "\n" + cause.getMessage();
		AFieldValidationException e = new AFieldValidationException(msg, cause, field);
		report(e);
		return e;
	}

	private static void report(AFieldValidationException e) {
		JComponent field = e.getField();
		if (field == null || !field.isShowing() || GraphicsEnvironment.isHeadless())
			return;
		JOptionPane.showMessageDialog(field, e.getMessage(), "Invalid Input", JOptionPane.ERROR_MESSAGE);
		field.requestFocusInWindow();
		if (field instanceof JTextComponent)
			((JTextComponent) field).selectAll();
	}

	private static String textOf(JTextComponent tf) {
		return tf.getText() == null ? "" : tf.getText().trim();
	}

	private static String nameOf(Component field, String dflt) {
		if (field != null && field.getName() != null && !field.getName().isEmpty())
			return field.getName();
		return dflt;
	}

	// ---------------------------------------------------------------------------------------
	// Text

	/** The trimmed text of tf, which must not be empty. */
	public static String validateText(JTextComponent tf) throws AFieldValidationException {
		String s = textOf(tf);
		if (s.isEmpty())
			throw createException(null, nameOf(tf, "text"), null, tf);
		return s;
	}

	/** The text of tf compiled as a regular expression. */
	public static Pattern validateRegex(JTextComponent tf) throws AFieldValidationException {
		String s = tf.getText() == null ? "" : tf.getText();
		try {
			return Pattern.compile(s);
		} catch (PatternSyntaxException e) {
			throw createException(s, "regular expression", e, tf);
		}
	}

	/** The selected item of cbo, which must not be null or empty. */
	public static <T> T validateSelectedItem(JComboBox<T> cbo) throws AFieldValidationException {
		@SuppressWarnings("unchecked")
		T item = (T) cbo.getSelectedItem();
		if (item == null || item.toString().trim().isEmpty())
			throw createException(null, nameOf(cbo, "selection"), null, cbo);
		return item;
	}

	// ---------------------------------------------------------------------------------------
	// Numbers: the validate... methods return the checked (trimmed) text.

	public static boolean isValidDouble(String s) {
		if (s == null)
			return false;
		try {
			Double.parseDouble(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String validateDouble(JTextComponent tf) throws AFieldValidationException {
		return validateDouble(textOf(tf), tf, null);
	}

	/** s must be a number; its value goes to out when out is not null. */
	public static String validateDouble(String s, JComponent field, MutableDouble out) throws AFieldValidationException {
		String t = s == null ? "" : s.trim();
		try {
			double d = Double.parseDouble(t);
			if (out != null)
				out.setValue(d);
			return t;
		} catch (NumberFormatException e) {
			throw createException(t, "number", e, field);
		}
	}

	public static double getValidatedDouble(JTextComponent tf) throws AFieldValidationException {
		return Double.parseDouble(validateDouble(tf));
	}

	public static String validateFloat(JTextComponent tf) throws AFieldValidationException {
		String t = textOf(tf);
		try {
			Float.parseFloat(t);
			return t;
		} catch (NumberFormatException e) {
			throw createException(t, "number", e, tf);
		}
	}

	public static String validateInt(JTextComponent tf) throws AFieldValidationException {
		return validateLong(textOf(tf), Integer.MIN_VALUE, Integer.MAX_VALUE, "integer", tf);
	}

	public static String validateInt(JTextComponent tf, int min, int max) throws AFieldValidationException {
		return validateLong(textOf(tf), min, max, "integer", tf);
	}

	public static String validateInt(String s, int min, int max) throws AFieldValidationException {
		return validateLong(s, min, max, "integer", null);
	}

	/** s (e.g. the selected item of field) must be an integer. */
	public static String validateInt(String s, JComponent field) throws AFieldValidationException {
		return validateLong(s, Integer.MIN_VALUE, Integer.MAX_VALUE, "integer", field);
	}

	public static String validateLong(JTextComponent tf) throws AFieldValidationException {
		return validateLong(textOf(tf), Long.MIN_VALUE, Long.MAX_VALUE, "integer", tf);
	}

	public static String validateLong(JTextComponent tf, long min, long max) throws AFieldValidationException {
		return validateLong(textOf(tf), min, max, "integer", tf);
	}

	private static String validateLong(String s, long min, long max, String what, JComponent field)
			throws AFieldValidationException {
		String t = s == null ? "" : s.trim();
		long v;
		try {
			v = Long.parseLong(t);
		} catch (NumberFormatException e) {
			throw createException(t, what, e, field);
		}
		if (v < min || v > max) {
			String range;
			if (min == Integer.MIN_VALUE || min == Long.MIN_VALUE)
				range = String.format("at most %d", max);
			else if (max == Integer.MAX_VALUE || max == Long.MAX_VALUE)
				range = String.format("at least %d", min);
			else
				range = String.format("from %d to %d", min, max);
			throw createException(t, what + " (" + range + ")", null, field);
		}
		return t;
	}

	/** The value of tf, or dflt when it is not a number. Never tells the user. */
	public static double getDouble(JTextComponent tf, double dflt) {
		String t = textOf(tf);
		return isValidDouble(t) ? Double.parseDouble(t) : dflt;
	}

	public static int getInt(JTextComponent tf, int dflt) {
		return getInt(tf.getText(), dflt);
	}

	public static int getInt(String s, int dflt) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public static long getLong(JTextComponent tf, long dflt) {
		try {
			return Long.parseLong(textOf(tf));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Files

	private static File validateFile(JTextComponent tf) throws AFieldValidationException {
		return new File(validateText(tf));
	}

	public static File validateFileExists(JTextComponent tf) throws AFieldValidationException {
		File f = validateFile(tf);
		if (!f.isFile())
			throw createException(f.getPath(), "file, it does not exist", null, tf);
		return f;
	}

	public static File validateFileReadable(JTextComponent tf) throws AFieldValidationException {
		File f = validateFileExists(tf);
		if (!f.canRead())
			throw createException(f.getPath(), "file, it cannot be read", null, tf);
		return f;
	}

	/**
	 * The files listed in tf (separated by File.pathSeparator, as AFileChooserControl writes
	 * several), each of which must be readable.
	 */
	public static List<File> validateFilesReadable(JTextComponent tf) throws AFieldValidationException {
		String s = validateText(tf);
		List<File> files = new ArrayList<>();
		for (String p : AFileChooserControl.splitPaths(s)) {
			File f = new File(p);
			if (!f.isFile() || !f.canRead())
				throw createException(p, "file, it does not exist or cannot be read", null, tf);
			files.add(f);
		}
		return files;
	}

	/** A file that exists and can be written, or that can be created in an existing folder. */
	public static File validateFileWritable(JTextComponent tf) throws AFieldValidationException {
		File f = validateFile(tf);
		if (f.isDirectory())
			throw createException(f.getPath(), "file, it is a folder", null, tf);
		if (f.exists()) {
			if (!f.canWrite())
				throw createException(f.getPath(), "file, it cannot be written", null, tf);
		} else {
			File dir = f.getAbsoluteFile().getParentFile();
			if (dir == null || !dir.isDirectory())
				throw createException(f.getPath(), "file, its folder does not exist", null, tf);
			if (!dir.canWrite())
				throw createException(f.getPath(), "file, its folder cannot be written", null, tf);
		}
		return f;
	}

	public static File validateDirectoryExists(JTextComponent tf) throws AFieldValidationException {
		File f = validateFile(tf);
		if (!f.isDirectory())
			throw createException(f.getPath(), "folder, it does not exist", null, tf);
		return f;
	}
}
