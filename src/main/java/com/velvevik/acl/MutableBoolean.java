package com.velvevik.acl;

//!
//! A boolean that can be changed, e.g. from inside a lambda.
//!
public class MutableBoolean {
	protected boolean mValue;

	public MutableBoolean() {
		this(false);
	}

	public MutableBoolean(boolean value) {
		mValue = value;
	}

	public static MutableBoolean create(boolean value) {
		return new MutableBoolean(value);
	}

	public boolean getValue() {
		return mValue;
	}

	public void setValue(boolean value) {
		mValue = value;
	}

	public void set(boolean value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return Boolean.toString(mValue);
	}
}
