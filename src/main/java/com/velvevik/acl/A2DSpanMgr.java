package com.velvevik.acl;

import java.util.ArrayList;
import java.util.List;

import com.velvevik.acl.geom.ARect;

/**
 * Horizontal spans (an x range at a height) inside a bound, such as the tops of device blocks, for
 * asking whether a horizontal run between two x values would cross one.
 */
public class A2DSpanMgr {

	public static class Span {
		public final long mLeft;
		public final long mRight;
		public final long mY;
		public final boolean mHard;
		public final Object mOwner;

		Span(long left, long right, long y, boolean hard, Object owner) {
			mLeft = Math.min(left, right);
			mRight = Math.max(left, right);
			mY = y;
			mHard = hard;
			mOwner = owner;
		}
	}

	protected ARect mBound;
	protected final List<Span> mSpans = new ArrayList<>();

	public void setBound(ARect r) {
		mBound = r == null ? null : new ARect(r);
	}

	public ARect getBound() {
		return mBound;
	}

	/**
	 * Adds the span from left to right at height y; a hard span blocks (see hardInSpan).
	 */
	public void addSpan(long left, long right, long y, boolean hard, Object owner) {
		mSpans.add(new Span(left, right, y, hard, owner));
	}

	public List<Span> getSpans() {
		return mSpans;
	}

	/**
	 * True when a hard span overlaps the open x range between x0 and x1 (only touching its ends
	 * does not count).
	 */
	public boolean hardInSpan(long x0, long x1) {
		long lo = Math.min(x0, x1);
		long hi = Math.max(x0, x1);
		for (Span s : mSpans) {
			if (s.mHard && s.mLeft < hi && s.mRight > lo) {
				return true;
			}
		}
		return false;
	}
}
