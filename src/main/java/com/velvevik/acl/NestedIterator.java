package com.velvevik.acl;

import java.util.Iterator;
import java.util.NoSuchElementException;

//!
//! Iterates, for each item of an upper iterator, the items of its lower iterator.
//!
public abstract class NestedIterator<U, L> implements IterableIterator<L> {
	protected final Iterator<? extends U> mUpper;
	protected Iterator<? extends L> mLower = null;

	public NestedIterator(Iterator<? extends U> upper) {
		mUpper = upper;
	}

	public NestedIterator(IterableIterator<? extends U> upper) {
		mUpper = upper;
	}

	public NestedIterator(Iterable<? extends U> upper) {
		mUpper = upper.iterator();
	}

	//!
	//! the lower items of one upper item (null for none)
	//!
	public abstract Iterator<L> getLowerIterator(U upper);

	@Override
	public boolean hasNext() {
		while (mLower == null || !mLower.hasNext()) {
			if (!mUpper.hasNext())
				return false;
			mLower = getLowerIterator(mUpper.next());
		}
		return true;
	}

	@Override
	public L next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return mLower.next();
	}
}
