package com.velvevik.acl.ui;

import java.awt.Color;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A text field for a (case insensitive) regular expression. Typing passes the pattern to the
 * listener after a short pause, Enter passes it at once (again: "next match"); an empty text
 * (and, with dotStarIsNone, ".*") passes null. An invalid expression is shown in red and not
 * passed.
 */
public class RegexFilterField extends JTextField {
	private static final long serialVersionUID = 1L;

	/** Receives the pattern, or null for "no filter". */
	@FunctionalInterface
	public interface FilterListener {
		void filter(Pattern pattern);
	}

	protected static final int DELAY_MS = 300;

	protected final FilterListener mListener;
	protected final Timer mTimer;
	protected boolean mDotStarIsNone = true;

	public RegexFilterField(FilterListener listener) {
		super(12);
		mListener = listener;
		mTimer = new Timer(DELAY_MS, e -> updateFilteredData());
		mTimer.setRepeats(false);
		setToolTipText("Regular expression filter (not case sensitive). Leave blank to see all.");
		getDocument().addDocumentListener(ADocumentListener.create(e -> mTimer.restart()));
		addActionListener(e -> {
			mTimer.stop();
			updateFilteredData();
		});
	}

	/** Whether ".*" counts as no filter (null pattern). */
	public void setDotStarIsNone(boolean dotStarIsNone) {
		mDotStarIsNone = dotStarIsNone;
	}

	/** The pattern of the current text; null for no filter or an invalid expression. */
	public Pattern getPattern() {
		String s = getText();
		if (s == null || s.isEmpty() || (mDotStarIsNone && s.equals(".*")))
			return null;
		try {
			return Pattern.compile(s, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			return null;
		}
	}

	private boolean isValidPattern() {
		try {
			Pattern.compile(getText());
			return true;
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	/** Passes the current pattern to the listener now. */
	public void updateFilteredData() {
		boolean valid = isValidPattern();
		Color fg = UIManager.getColor("TextField.foreground");
		setForeground(valid ? (fg != null ? fg : Color.BLACK) : Color.RED);
		if (!valid)
			return;
		mListener.filter(getPattern());
	}
}
