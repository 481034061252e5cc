/*
 * Yields only the source items that a subclass's include() accepts, by reading ahead. hasNext
 * pulls items from the source until one passes and holds it in mNext; next hands that item out.
 */
package com.velvevik.acl;

import java.util.Iterator;
import java.util.NoSuchElementException;

//!
//! Iterates the items of another iterator for which include() is true.
//!
public abstract class FilteringIterator<T> implements IterableIterator<T> {
	protected final Iterator<? extends T> mItr;
	private T mNext;
	private boolean mHasNext = false;

	public FilteringIterator(Iterator<? extends T> itr) {
		mItr = itr;
	}

	public FilteringIterator(IterableIterator<? extends T> itr) {
		mItr = itr;
	}

	public FilteringIterator(Iterable<? extends T> items) {
		mItr = items.iterator();
	}

	protected abstract boolean include(T item);

	@Override
	public boolean hasNext() {
		while (!mHasNext && mItr.hasNext()) {
			T t = mItr.next();
			if (include(t)) {
				mNext = t;
				mHasNext = true;
			}
		}
		return mHasNext;
	}

	@Override
	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		// Clears the look-ahead so the next hasNext reads on from the source.
		mHasNext = false;
		T t = mNext;
		mNext = null;
		return t;
	}
}
