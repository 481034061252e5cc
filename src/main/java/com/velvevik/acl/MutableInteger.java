package com.velvevik.acl;

//!
//! An int that can be changed, e.g. a counter updated from inside a lambda.
//!
public class MutableInteger {
	protected int mValue;

	public MutableInteger() {
		this(0);
	}

	public MutableInteger(int value) {
		mValue = value;
	}

	public static MutableInteger create(int value) {
		return new MutableInteger(value);
	}

	public int getValue() {
		return mValue;
	}

	public int get() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
	}

	public void set(int value) {
		mValue = value;
	}

	//!
	//! add one, return the new value
	//!
	public int increment() {
		return ++mValue;
	}

	//!
	//! add n, return the new value
	//!
	public int add(int n) {
		mValue += n;
		return mValue;
	}

	@Override
	public String toString() {
		return Integer.toString(mValue);
	}
}
