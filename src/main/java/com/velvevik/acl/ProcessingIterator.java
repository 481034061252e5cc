package com.velvevik.acl;

import java.util.Iterator;
import java.util.NoSuchElementException;

//!
//! Iterates process(item) for the items of another iterator; items that process to null are
//! skipped.
//!
public abstract class ProcessingIterator<I, O> implements IterableIterator<O> {
	protected final Iterator<? extends I> mItr;
	private O mNext;
	private boolean mInited;

	public ProcessingIterator(Iterator<? extends I> itr) {
		mItr = itr;
	}

	public ProcessingIterator(IterableIterator<? extends I> itr) {
		mItr = itr;
	}

	public ProcessingIterator(Iterable<? extends I> items) {
		mItr = items.iterator();
	}

	protected abstract O process(I item);

	//! called once, before the first item is processed
	protected void init() {
	}

	@Override
	public boolean hasNext() {
		if (!mInited) {
			mInited = true;
			init();
		}
		while (mNext == null && mItr.hasNext())
			mNext = process(mItr.next());
		return mNext != null;
	}

	@Override
	public O next() {
		if (!hasNext())
			throw new NoSuchElementException();
		O o = mNext;
		mNext = null;
		return o;
	}
}
