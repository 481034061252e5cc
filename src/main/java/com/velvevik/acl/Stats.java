/*
 * Keeps every added sample; go() sorts the samples' array and computes the figures that the
 * getters and toString() report, which stay as of the last go() until it runs again.
 */
package com.velvevik.acl;

import java.util.Arrays;

import gnu.trove.list.array.TDoubleArrayList;

/**
 * Collects samples with add() and computes count, minimum, maximum, mean, median and standard
 * deviation with go(); toString() shows them.
 */
public class Stats {
	protected final TDoubleArrayList mSamples = new TDoubleArrayList();
	protected int mCount;
	protected double mMin, mMax, mMean, mMedian, mStdDev;

	public void add(double v) {
		mSamples.add(v);
	}

	public void go() {
		double[] v = mSamples.toArray();
		mCount = v.length;
		if (mCount == 0) {
			mMin = mMax = mMean = mMedian = mStdDev = 0.0;
			return;
		}
		Arrays.sort(v);
		mMin = v[0];
		mMax = v[mCount - 1];
		double sum = 0.0;
		for (double d : v) {
			sum += d;
		}
		mMean = sum / mCount;
		// An odd count takes the middle sample; the four sorted samples 1, 2, 4, 9 give (2 + 4) /
		// 2 = 3.
		mMedian = (mCount % 2 == 1) ? v[mCount / 2] : (v[mCount / 2 - 1] + v[mCount / 2]) / 2.0;
		double sq = 0.0;
		for (double d : v) {
			sq += (d - mMean) * (d - mMean);
		}
		// Population deviation: the squared spread is divided by the count, not by count minus
		// one.
		mStdDev = Math.sqrt(sq / mCount);
	}

	public int getCount() {
		return mCount;
	}

	public double getMin() {
		return mMin;
	}

	public double getMax() {
		return mMax;
	}

	public double getMean() {
		return mMean;
	}

	public double getMedian() {
		return mMedian;
	}

	public double getStdDev() {
		return mStdDev;
	}

	@Override
	public String toString() {
		return String.format("count=%d min=%.4f max=%.4f mean=%.4f median=%.4f stddev=%.4f", mCount, mMin, mMax, mMean,
				mMedian, mStdDev);
	}
}
