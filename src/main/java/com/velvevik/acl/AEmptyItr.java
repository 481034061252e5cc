package com.velvevik.acl;

import java.util.NoSuchElementException;

//!
//! An IterableIterator without items.
//!
public class AEmptyItr<T> implements IterableIterator<T> {

	//!
	//! The result is raw so that it can also be cast to any IterableIterator<X>, e.g.
	//! (IterableIterator<DevicePath>) AEmptyItr.create(); AEmptyItr.<X>create() works as well.
	//!
	@SuppressWarnings("rawtypes")
	public static <T> AEmptyItr create() {
		return new AEmptyItr<T>();
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public T next() {
		throw new NoSuchElementException();
	}
}
