package com.velvevik.acl.edaMgrs;

/**
 * Hands out names made of a base name and a running index: with the base name included, "Net"
 * gives "Net", "Net1", "Net2" …; without it, "Net1", "Net2" … The index starts at 1 unless set.
 */
public class NameGenerator {
	private String mBaseName;
	private int mCurrentIndex = 1;
	private boolean mIncludeBaseName;
	private boolean mBaseNameGiven = false;

	public NameGenerator(String baseName) {
		this(baseName, true);
	}

	/**
	 * @param includeBaseName whether the bare base name is the first name handed out
	 */
	public NameGenerator(String baseName, boolean includeBaseName) {
		mBaseName = baseName == null ? "" : baseName;
		mIncludeBaseName = includeBaseName;
	}

	public String getBaseName() {
		return mBaseName;
	}

	/**
	 * Starts the names over from the new base name (the bare base name first, when it is included).
	 */
	public void setBaseName(String baseName) {
		mBaseName = baseName == null ? "" : baseName;
		mBaseNameGiven = false;
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	/**
	 * The index the next numbered name gets.
	 */
	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
	}

	public boolean getIncludeBaseName() {
		return mIncludeBaseName;
	}

	public void setIncludeBaseName(boolean include) {
		mIncludeBaseName = include;
	}

	/**
	 * The next name: the bare base name once (when included and not handed out yet), then the base
	 * name followed by the current index, which then goes up by one.
	 */
	public String next() {
		if (mIncludeBaseName && !mBaseNameGiven && !mBaseName.isEmpty()) {
			mBaseNameGiven = true;
			return mBaseName;
		}
		return mBaseName + mCurrentIndex++;
	}

	@Override
	public String toString() {
		return mBaseName;
	}
}
