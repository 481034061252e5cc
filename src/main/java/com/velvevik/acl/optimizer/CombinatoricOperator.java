/*
 * Holds a copy of the elements and a countdown, mNumLeft, that runs from mTotal to zero. Each next
 * call reads the elements at mIndices into a new array. The iterator works on this one shared
 * state, and calling iterator() restarts it.
 */
package com.velvevik.acl.optimizer;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Enumerates arrangements of r of the given elements. Subclasses give the number of arrangements
 * (initialiseTotal) and step mIndices from one arrangement to the next (computeNext); mIndices
 * starts at {0, 1, ..., r-1}.
 */
public abstract class CombinatoricOperator<T> implements Iterable<T[]> {
	protected final T[] mElements;
	protected final int mR;
	protected int[] mIndices;
	protected BigInteger mTotal;
	protected BigInteger mNumLeft;

	protected CombinatoricOperator(T[] elements, int r) {
		if (r > elements.length) {
			throw new IllegalArgumentException("r must not exceed the number of elements");
		}
		mElements = elements.clone();
		mR = r;
		// initialiseTotal runs inside this constructor, before any subclass field is set, so it
		// can use only its arguments n and r.
		mTotal = initialiseTotal(elements.length, r);
		reset();
	}

	protected abstract BigInteger initialiseTotal(int n, int r);

	protected abstract void computeNext();

	public void reset() {
		mIndices = new int[mR];
		for (int i = 0; i < mR; i++) {
			mIndices[i] = i;
		}
		mNumLeft = mTotal;
	}

	public BigInteger getTotal() {
		return mTotal;
	}

	public boolean hasNext() {
		return mNumLeft.signum() > 0;
	}

	@SuppressWarnings("unchecked")
	public T[] next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// The first call returns mIndices as reset left them, and computeNext runs only from the
		// second call on; with a total of 3, it runs twice over the three calls.
		if (!mNumLeft.equals(mTotal)) {
			computeNext();
		}
		mNumLeft = mNumLeft.subtract(BigInteger.ONE);
		// The array takes the runtime component type of the elements, so a String[] input gives
		// String[] results.
		T[] out = (T[]) Array.newInstance(mElements.getClass().getComponentType(), mR);
		for (int i = 0; i < mR; i++) {
			out[i] = mElements[mIndices[i]];
		}
		return out;
	}

	@Override
	public Iterator<T[]> iterator() {
		reset();
		return new Iterator<T[]>() {
			@Override
			public boolean hasNext() {
				return CombinatoricOperator.this.hasNext();
			}

			@Override
			public T[] next() {
				return CombinatoricOperator.this.next();
			}
		};
	}

	protected static BigInteger factorial(int n) {
		BigInteger f = BigInteger.ONE;
		for (int i = 2; i <= n; i++) {
			f = f.multiply(BigInteger.valueOf(i));
		}
		return f;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + Arrays.toString(mElements);
	}
}
