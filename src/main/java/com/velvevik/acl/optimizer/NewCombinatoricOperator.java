/*
 * Keeps a copy of the element list and counts mNumLeft down from mTotal, one step for each next
 * call. The iterator reads the same state as hasNext and next, and calling iterator() restarts the
 * count and the indices.
 */
package com.velvevik.acl.optimizer;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * List form of CombinatoricOperator: enumerates arrangements of r of the given elements.
 * Subclasses give the number of arrangements (initialiseTotal) and step mIndices from one
 * arrangement to the next (computeNext); mIndices starts at [0, 1, ..., r-1].
 */
public abstract class NewCombinatoricOperator<T> implements Iterable<ArrayList<T>> {
	protected final ArrayList<T> mElements;
	protected final int mR;
	protected ArrayList<Integer> mIndices;
	protected BigInteger mTotal;
	protected BigInteger mNumLeft;

	protected NewCombinatoricOperator(ArrayList<T> elements, int r) {
		if (r > elements.size()) {
			throw new IllegalArgumentException("r must not exceed the number of elements");
		}
		mElements = new ArrayList<>(elements);
		mR = r;
		// This runs before the subclass constructor body, so initialiseTotal must not depend on
		// subclass fields.
		mTotal = initialiseTotal(elements.size(), r);
		reset();
	}

	protected abstract BigInteger initialiseTotal(int n, int r);

	protected abstract void computeNext();

	public void reset() {
		mIndices = new ArrayList<>(mR);
		for (int i = 0; i < mR; i++) {
			mIndices.add(i);
		}
		mNumLeft = mTotal;
	}

	public BigInteger getTotal() {
		return mTotal;
	}

	public boolean hasNext() {
		return mNumLeft.signum() > 0;
	}

	public ArrayList<T> next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// While mNumLeft still equals mTotal, this is the first call, and it returns the start
		// indices [0, ..., r-1] without stepping them.
		if (!mNumLeft.equals(mTotal)) {
			computeNext();
		}
		mNumLeft = mNumLeft.subtract(BigInteger.ONE);
		// A new list is built on each call, so a caller may keep or change it without affecting
		// the next result.
		ArrayList<T> out = new ArrayList<>(mR);
		for (Integer i : mIndices) {
			out.add(mElements.get(i));
		}
		return out;
	}

	@Override
	public Iterator<ArrayList<T>> iterator() {
		reset();
		return new Iterator<ArrayList<T>>() {
			@Override
			public boolean hasNext() {
				return NewCombinatoricOperator.this.hasNext();
			}

			@Override
			public ArrayList<T> next() {
				return NewCombinatoricOperator.this.next();
			}
		};
	}

	/**
	 * For 0 and 1 the loop does not run and the result is 1; factorial(4) multiplies 2, 3 and 4 to
	 * give 24.
	 */
	protected static BigInteger factorial(int n) {
		BigInteger f = BigInteger.ONE;
		for (int i = 2; i <= n; i++) {
			f = f.multiply(BigInteger.valueOf(i));
		}
		return f;
	}
}
