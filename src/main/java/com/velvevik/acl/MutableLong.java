package com.velvevik.acl;

//!
//! A long that can be changed, e.g. a counter updated from inside a lambda.
//!
public class MutableLong {
	protected long mValue;

	public MutableLong() {
		this(0L);
	}

	public MutableLong(long value) {
		mValue = value;
	}

	public long getValue() {
		return mValue;
	}

	public void setValue(long value) {
		mValue = value;
	}

	//!
	//! add one, return the new value
	//!
	public long increment() {
		return ++mValue;
	}

	public long longValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return Long.toString(mValue);
	}
}
