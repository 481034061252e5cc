package com.velvevik.orbit;

/**
 * The row letters of JEDEC ball grids: the alphabet without I, O, Q, S, X and Z
 * ("ABCDEFGHJKLMNPRTUVWY"). Rows after Y are AA … AY, then BA … BY, and so on.
 */
public class JedecAlphabet extends AlphabetFull {

	public static final String LETTERS = "ABCDEFGHJKLMNPRTUVWY";

	private static final JedecAlphabet sJedec = new JedecAlphabet();

	protected JedecAlphabet() {
		super(LETTERS);
	}

	public static JedecAlphabet get() {
		return sJedec;
	}

	//! the number of letters (20)
	public static long getLength() {
		return LETTERS.length();
	}

	//! the name of row n (0 is "A", 19 is "Y", 20 is "AA")
	public static String getNth(int n) {
		return sJedec.getNthUnique(n);
	}
}
