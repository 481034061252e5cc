/*
 * Wraps the stream's single iterator, taken at construction; hasNext and next delegate to it, so
 * reading consumes the stream.
 */
package com.velvevik.acl;

import java.util.Iterator;
import java.util.stream.Stream;

//!
//! IterableIterator over the items of a stream.
//!
public class StreamIterableIterator<T> implements IterableIterator<T> {
	protected final Iterator<T> mItr;

	public StreamIterableIterator(Stream<T> stream) {
		mItr = stream.iterator();
	}

	@Override
	public boolean hasNext() {
		return mItr.hasNext();
	}

	@Override
	public T next() {
		return mItr.next();
	}
}
