/*
 * Yields its one item once: next returns it and sets mDone, after which hasNext is false and a
 * further next throws NoSuchElementException; a null item is returned like any other.
 */
package com.velvevik.acl;

import java.util.NoSuchElementException;

//!
//! An IterableIterator over one item.
//!
public class ASingletonItr<T> implements IterableIterator<T> {
	protected T mItem;
	protected boolean mDone = false;

	public ASingletonItr(T item) {
		mItem = item;
	}

	public static <T> ASingletonItr<T> create(T item) {
		return new ASingletonItr<>(item);
	}

	@Override
	public boolean hasNext() {
		return !mDone;
	}

	@Override
	public T next() {
		if (mDone)
			throw new NoSuchElementException();
		mDone = true;
		return mItem;
	}
}
