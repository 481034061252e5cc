/*
 * Holds the user's text, trimmed, and evaluates it with a small recursive-descent parser. parseSum
 * handles + and -, and calls parseProduct for * and /, which calls parseFactor for signs,
 * parentheses and number literals, so * and / bind tighter than + and -. evaluate returns the raw
 * text whenever parsing fails or leaves input unread.
 */
package com.velvevik.acl;

import java.math.BigDecimal;

/**
 * A value kept as the text the user entered, such as "20" or "2*(5+3)". evaluate() gives the
 * value of an arithmetic text (+, -, *, /, parentheses) as text, e.g. "16", and any other text
 * as it is.
 */
public class AExpression {
	protected final String mExpression;

	public AExpression(String expression) {
		// Null becomes "" so no other member sees null, and trimming makes "20 " equal "20" under
		// equals and hashCode.
		mExpression = expression == null ? "" : expression.trim();
	}

	/**
	 * @param quoted wrap the text in double quotes (with quotes and backslashes escaped), for
	 *            use as a script string literal
	 */
	public String getExpression(boolean quoted) {
		if (!quoted) {
			return mExpression;
		}
		return '"' + mExpression.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	public Object evaluate() {
		try {
			// Commas are dropped first, so "1,000" parses as 1000.
			Parser p = new Parser(mExpression.replace(",", ""));
			double v = p.parseSum();
			p.skipBlanks();
			// Unread input means the text is not pure arithmetic; "5 abc" parses 5, stops at 'a'
			// and returns "5 abc".
			if (p.mPos != p.mText.length()) {
				return mExpression;
			}
			// 2*(5+3) gives 16.0, shown as "16"; 1/4 gives "0.25". Division by zero gives
			// Infinity, which BigDecimal.valueOf rejects with NumberFormatException, so the text
			// comes back.
			return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return mExpression;
		}
	}

	protected static class Parser {
		final String mText;
		int mPos = 0;

		Parser(String text) {
			mText = text;
		}

		void skipBlanks() {
			while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
				mPos++;
			}
		}

		boolean eat(char c) {
			skipBlanks();
			if (mPos < mText.length() && mText.charAt(mPos) == c) {
				mPos++;
				return true;
			}
			return false;
		}

		double parseSum() {
			double v = parseProduct();
			while (true) {
				if (eat('+')) {
					v += parseProduct();
				} else if (eat('-')) {
					v -= parseProduct();
				} else {
					return v;
				}
			}
		}

		double parseProduct() {
			double v = parseFactor();
			while (true) {
				if (eat('*')) {
					v *= parseFactor();
				} else if (eat('/')) {
					v /= parseFactor();
				} else {
					return v;
				}
			}
		}

		double parseFactor() {
			// A unary sign recurses, so "--3" gives 3.
			if (eat('-')) {
				return -parseFactor();
			}
			if (eat('+')) {
				return parseFactor();
			}
			if (eat('(')) {
				double v = parseSum();
				if (!eat(')')) {
					throw new NumberFormatException("Missing ')'.");
				}
				return v;
			}
			skipBlanks();
			int start = mPos;
			// A sign counts as part of the literal only right after e or E, so "1e-3" is one
			// number while "1-3" stops at '-' for parseSum. Matching nothing, as for "abc", makes
			// parseDouble("") throw.
			while (mPos < mText.length() && (Character.isDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '.'
					|| mText.charAt(mPos) == 'e' || mText.charAt(mPos) == 'E'
					|| ((mText.charAt(mPos) == '-' || mText.charAt(mPos) == '+') && mPos > start
							&& (mText.charAt(mPos - 1) == 'e' || mText.charAt(mPos - 1) == 'E')))) {
				mPos++;
			}
			return Double.parseDouble(mText.substring(start, mPos));
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AExpression && ((AExpression) o).mExpression.equals(mExpression);
	}

	@Override
	public int hashCode() {
		return mExpression.hashCode();
	}

	@Override
	public String toString() {
		return mExpression;
	}
}
