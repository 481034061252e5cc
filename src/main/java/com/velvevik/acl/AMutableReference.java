package com.velvevik.acl;

//!
//! A reference that can be changed, e.g. an out parameter or a result set from a lambda.
//!
public class AMutableReference<T> {
	protected T mValue;

	public AMutableReference() {
		this(null);
	}

	public AMutableReference(T value) {
		mValue = value;
	}

	public T get() {
		return mValue;
	}

	public void set(T value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return String.valueOf(mValue);
	}
}
