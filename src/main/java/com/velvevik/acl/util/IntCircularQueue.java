package com.velvevik.acl.util;

import java.util.Arrays;

//!
//! Queue of ints read through a read point that can be moved back: saved states (a stack of
//! read points), setReadPoint and decrReadPoint let a parser back-track. Positions are running
//! counters; the buffer is circular and grows when data that may still be read again would be
//! overwritten.
//!
public class IntCircularQueue {
	protected int[] mBuf;
	protected int mMask;
	protected int mRead = 0;
	protected int mWrite = 0;
	protected int[] mStates = new int[16];
	protected int mStateCount = 0;

	public IntCircularQueue(int size) {
		int cap = Integer.highestOneBit(Math.max(16, size - 1)) << 1;
		mBuf = new int[cap];
		mMask = cap - 1;
	}

	public void reset() {
		mRead = 0;
		mWrite = 0;
		mStateCount = 0;
	}

	public boolean empty() {
		return mRead == mWrite;
	}

	public void put(int c) {
		if (mWrite - oldestKept() >= mBuf.length)
			grow();
		mBuf[mWrite & mMask] = c;
		mWrite++;
	}

	//!
	//! the value at the read point, -1 when there is none
	//!
	public int peek() {
		return empty() ? -1 : mBuf[mRead & mMask];
	}

	//!
	//! the value at the read point, and advance it; -1 when there is none
	//!
	public int pop() {
		if (empty())
			return -1;
		return mBuf[mRead++ & mMask];
	}

	public int getReadPoint() {
		return mRead;
	}

	public void setReadPoint(int p) {
		mRead = p;
	}

	//!
	//! step the read point back one, so the last value read is read again
	//!
	public void decrReadPoint() {
		mRead--;
	}

	//!
	//! push the read point; returns the index of the saved state (see restoreState(int))
	//!
	public int saveState() {
		if (mStateCount == mStates.length)
			mStates = Arrays.copyOf(mStates, mStates.length * 2);
		mStates[mStateCount] = mRead;
		return mStateCount++;
	}

	//!
	//! pop the last saved state and go back to its read point
	//!
	public void restoreState() {
		mRead = mStates[--mStateCount];
	}

	//!
	//! go back to the read point of saved state 'to' and drop it and all later ones
	//!
	public void restoreState(int to) {
		mRead = mStates[to];
		mStateCount = to;
	}

	//!
	//! pop the last saved state, keeping the read point
	//!
	public void discardState() {
		mStateCount--;
	}

	//! the oldest position that may still be read (one before the read point or a saved state)
	private int oldestKept() {
		int oldest = mRead;
		for (int i = 0; i < mStateCount; i++)
			if (mWrite - mStates[i] > mWrite - oldest)
				oldest = mStates[i];
		return oldest - 1;
	}

	private void grow() {
		int[] buf = new int[mBuf.length * 2];
		int mask = buf.length - 1;
		for (int p = oldestKept(); p != mWrite; p++)
			buf[p & mask] = mBuf[p & mMask];
		mBuf = buf;
		mMask = mask;
	}
}
