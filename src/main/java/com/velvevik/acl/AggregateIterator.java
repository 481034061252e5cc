/*
 * Chains several source iterators into one. hasNext moves mCur past sources that are used up and
 * stops at the first one with items left; next reads from that source. remove goes back to the
 * source of the last item returned.
 */
package com.velvevik.acl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

//!
//! Iterates the items of several iterators, one after the other.
//!
public class AggregateIterator<T> implements IterableIterator<T> {
	protected final List<Iterator<? extends T>> mItrs = new ArrayList<>();
	protected int mCur = 0;
	/**
	 * The source of the latest next(). remove() needs this field because a hasNext() call after
	 * next() may already have moved mCur on to a later source.
	 */
	protected Iterator<? extends T> mLast = null;

	@SafeVarargs
	public AggregateIterator(Iterator<? extends T>... itrs) {
		// Null arguments are skipped, so a call with no arguments, or with only nulls, gives an
		// iterator with no items.
		for (Iterator<? extends T> i : itrs)
			if (i != null)
				mItrs.add(i);
	}

	@SafeVarargs
	public AggregateIterator(IterableIterator<? extends T>... itrs) {
		for (Iterator<? extends T> i : itrs)
			if (i != null)
				mItrs.add(i);
	}

	@SafeVarargs
	public AggregateIterator(Iterable<? extends T>... items) {
		for (Iterable<? extends T> i : items)
			if (i != null)
				mItrs.add(i.iterator());
	}

	@SafeVarargs
	public static <T> AggregateIterator<T> itr(Iterator<? extends T>... itrs) {
		return new AggregateIterator<T>(itrs);
	}

	@SafeVarargs
	public static <T> AggregateIterator<T> itr(IterableIterator<? extends T>... itrs) {
		return new AggregateIterator<T>(itrs);
	}

	@SafeVarargs
	public static <T> AggregateIterator<T> itr(Iterable<? extends T>... items) {
		return new AggregateIterator<T>(items);
	}

	@Override
	public boolean hasNext() {
		// mCur only ever moves forward, so a used-up source is never asked again.
		while (mCur < mItrs.size()) {
			if (mItrs.get(mCur).hasNext())
				return true;
			mCur++;
		}
		return false;
	}

	@Override
	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		mLast = mItrs.get(mCur);
		return mLast.next();
	}

	@Override
	public void remove() {
		if (mLast == null)
			throw new IllegalStateException();
		mLast.remove();
	}
}
