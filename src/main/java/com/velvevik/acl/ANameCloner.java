package com.velvevik.acl;

//!
//! Names for copies of something: base "IF" gives "IF_1", "IF_2", ...; a base that already
//! ends in "_<n>" continues from n ("IF_3" gives "IF_4", "IF_5", ...).
//!
public class ANameCloner {
	protected String mBase = "";
	protected int mNext = 1;

	public void setBaseName(String name) {
		mBase = name == null ? "" : name;
		mNext = 1;
		int us = mBase.lastIndexOf('_');
		if (us > 0 && us < mBase.length() - 1) {
			String digits = mBase.substring(us + 1);
			if (digits.chars().allMatch(Character::isDigit) && digits.length() < 10) {
				mNext = Integer.parseInt(digits) + 1;
				mBase = mBase.substring(0, us);
			}
		}
	}

	public String getNextName() {
		return mBase + "_" + (mNext++);
	}
}
