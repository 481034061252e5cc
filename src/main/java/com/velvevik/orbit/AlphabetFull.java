package com.velvevik.orbit;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Names made from an alphabet of letters, in the order spreadsheet columns and ball rows use: the
 * single letters first, then two letters (after the last letter comes the first letter twice, "AA"),
 * and so on. This alphabet has all 26 letters: A … Z, AA … AZ, BA …
 */
public class AlphabetFull {

	private static final AlphabetFull sFull = new AlphabetFull("ABCDEFGHIJKLMNOPQRSTUVWXYZ");

	protected final String mLetters;

	protected AlphabetFull(String letters) {
		mLetters = letters;
	}

	public static AlphabetFull get() {
		return sFull;
	}

	//! the letters of the alphabet, in order
	public String getLetters() {
		return mLetters;
	}

	public int length() {
		return mLetters.length();
	}

	//! the n-th name (0 is the first letter); a different name for every n >= 0
	public String getNthUnique(int n) {
		if (n < 0)
			throw new IllegalArgumentException("negative index " + n);
		int k = mLetters.length();
		StringBuilder sb = new StringBuilder();
		long i = (long) n + 1;
		while (i > 0) {
			i--;
			sb.append(mLetters.charAt((int) (i % k)));
			i /= k;
		}
		return sb.reverse().toString();
	}

	//! all the names in order (an unending stream)
	public Stream<String> stream() {
		return IntStream.iterate(0, i -> i + 1).mapToObj(this::getNthUnique);
	}
}
