/*
 * Filters an iterator down to the items of one type by reading ahead one match: hasNext pulls from
 * the source until an item fits and keeps it in mNext, and next hands it out and clears the flag.
 */
package com.velvevik.acl;

import java.util.Iterator;
import java.util.NoSuchElementException;

//!
//! Iterates the items of another iterator that are instances of a type, cast to it.
//!
public class AItrType<T> implements IterableIterator<T> {
	protected final Iterator<?> mItr;
	protected final Class<? extends T> mType;
	private T mNext;
	private boolean mHasNext = false;

	public AItrType(Iterator<?> itr, Class<? extends T> type) {
		mItr = itr;
		mType = type;
	}

	public AItrType(Iterable<?> items, Class<? extends T> type) {
		this(items.iterator(), type);
	}

	@Override
	public boolean hasNext() {
		while (!mHasNext && mItr.hasNext()) {
			Object o = mItr.next();
			// isInstance is false for null, so null items are skipped; instances of subclasses
			// match too.
			if (mType.isInstance(o)) {
				mNext = mType.cast(o);
				mHasNext = true;
			}
		}
		return mHasNext;
	}

	@Override
	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		mHasNext = false;
		T t = mNext;
		mNext = null;
		return t;
	}
}
