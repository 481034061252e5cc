package com.velvevik.acl;

//!
//! A double that can be changed, e.g. an out parameter or a value set from a listener.
//!
public class MutableDouble {
	protected double mValue;

	public MutableDouble() {
		this(0.0);
	}

	public MutableDouble(double value) {
		mValue = value;
	}

	public double getValue() {
		return mValue;
	}

	public void setValue(double value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return Double.toString(mValue);
	}
}
