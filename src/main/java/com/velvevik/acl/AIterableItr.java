/*
 * Wraps one of several sources in a single iterator that can also serve as an Iterable, so it fits
 * a for-each loop. Each constructor and its matching static itr factory turn the source into an
 * Iterator once, and hasNext, next and remove pass straight through to it.
 */
package com.velvevik.acl;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.IntFunction;
import java.util.stream.Stream;

//!
//! IterableIterator over an iterator, a collection, an array, an enumeration or an index range.
//!
public class AIterableItr<T> implements IterableIterator<T> {
	/**
	 * Every call reads and advances this one iterator, so items taken by one caller are gone for
	 * the next.
	 */
	protected final Iterator<? extends T> mItr;

	public AIterableItr(Iterator<? extends T> itr) {
		mItr = itr;
	}

	public AIterableItr(IterableIterator<? extends T> itr) {
		mItr = itr;
	}

	public AIterableItr(Iterable<? extends T> items) {
		mItr = items.iterator();
	}

	@SafeVarargs
	public AIterableItr(T... items) {
		// Arrays.asList gives a fixed-size view of the array, so the items come in array order
		// from the array itself.
		mItr = Arrays.asList(items).iterator();
	}

	public AIterableItr(Enumeration<? extends T> e) {
		mItr = AUtil.getIterator(e);
	}

	@Override
	public boolean hasNext() {
		return mItr.hasNext();
	}

	@Override
	public T next() {
		return mItr.next();
	}

	@Override
	public void remove() {
		mItr.remove();
	}

	public static <T> AIterableItr<T> itr(Iterator<? extends T> itr) {
		return new AIterableItr<>(itr);
	}

	public static <T> AIterableItr<T> itr(IterableIterator<? extends T> itr) {
		return new AIterableItr<>(itr);
	}

	public static <T> AIterableItr<T> itr(Iterable<? extends T> items) {
		return new AIterableItr<>(items);
	}

	@SafeVarargs
	public static <T> AIterableItr<T> itr(T... items) {
		return new AIterableItr<>(items);
	}

	public static <T> AIterableItr<T> itr(Enumeration<? extends T> e) {
		return new AIterableItr<>(e);
	}

	//! the remaining items of a stream (which it consumes)
	public static <T> AIterableItr<T> itr(Stream<? extends T> s) {
		return new AIterableItr<T>(s.iterator());
	}

	//!
	//! the items get.apply(0) .. get.apply(count - 1)
	//!
	public static <T> AIterableItr<T> itr(int count, IntFunction<? extends T> get) {
		// get is called only when next is, so a count of 3 calls get.apply(0), (1) and (2) in
		// turn; a count of 0 or less gives no items.
		return new AIterableItr<T>(new Iterator<T>() {
			int mIdx = 0;

			@Override
			public boolean hasNext() {
				return mIdx < count;
			}

			@Override
			public T next() {
				// Past the end this throws, as an Iterator must, instead of calling get with an
				// index out of range.
				if (!hasNext())
					throw new NoSuchElementException();
				return get.apply(mIdx++);
			}
		});
	}
}
