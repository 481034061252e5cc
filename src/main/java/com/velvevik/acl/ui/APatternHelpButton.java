/*
 * A "?" button that, when pressed, shows a fixed HTML summary of regular expression syntax in an
 * information dialog over the window that holds it.
 */
package com.velvevik.acl.ui;

import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** A small "?" button beside a pattern field; it explains the regular expression syntax. */
public class APatternHelpButton extends JButton {
	private static final long serialVersionUID = 1L;

	/**
	 * The text is HTML so the option pane renders it with bold, a table and monospaced samples;
	 * "\\." in source becomes a single backslash, the escape as the user types it.
	 */
	public static final String HELP_TEXT = "<html><b>Patterns are regular expressions</b> (not case sensitive)<br><br>"
			+ "<table>"
			+ "<tr><td><tt>.</tt></td><td>any character</td></tr>"
			+ "<tr><td><tt>.*</tt></td><td>any text, also none</td></tr>"
			+ "<tr><td><tt>x+</tt></td><td>one or more x</td></tr>"
			+ "<tr><td><tt>x?</tt></td><td>x or nothing</td></tr>"
			+ "<tr><td><tt>[abc]</tt></td><td>one of a, b, c</td></tr>"
			+ "<tr><td><tt>[0-9]</tt></td><td>a digit</td></tr>"
			+ "<tr><td><tt>a|b</tt></td><td>a or b</td></tr>"
			+ "<tr><td><tt>^ $</tt></td><td>start, end of the name</td></tr>"
			+ "<tr><td><tt>\\.</tt></td><td>a literal dot (any of <tt>.[]()*+?^$|\\</tt> likewise)</td></tr>"
			+ "</table><br>"
			+ "Examples: <tt>VDD.*</tt> names starting with VDD; <tt>.*_[0-9]+</tt> names ending in _ and digits."
			+ "</html>";

	public APatternHelpButton() {
		super("?");
		// Margins of 4 px keep the button narrow beside a text field, and since it is not
		// focusable, clicking it leaves keyboard focus where it was.
		setMargin(new Insets(0, 4, 0, 4));
		setFocusable(false);
		setToolTipText("Pattern syntax help");
		// The window ancestor is looked up on each press, so the dialog sits over whatever window
		// holds the button at that time.
		addActionListener(e -> JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), HELP_TEXT,
				"Pattern Help", JOptionPane.INFORMATION_MESSAGE));
	}
}
