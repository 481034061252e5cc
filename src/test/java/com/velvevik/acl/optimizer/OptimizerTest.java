/*
 * Drives two optimizer classes on small problems whose results can be checked by hand.
 * GreedyOptimizer runs a test personality that swaps neighbouring array values. It keeps a swap or
 * calls goback to undo it, and the cost counts inversions. BinPacking is asked to fill a 1D space
 * exactly with a subset of blocks.
 */
package com.velvevik.acl.optimizer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class OptimizerTest {

	/** Orders a list by swapping neighbours; cost counts the inversions. */
	static class SortPersonality implements IterativeOptimizerPersonality {
		/**
		 * These are the values being ordered. Each swap changes this array in place.
		 */
		final int[] mVals;
		/**
		 * This is the index of the pair being swapped. It starts at -1 so that the first permute
		 * works on pair 0.
		 */
		int mPos = -1;
		int mPasses;

		SortPersonality(int... vals) {
			mVals = vals;
		}
		@Override public void initialize() {}
		@Override public boolean permute() {
			// The pair index cycles through 0 to length - 2. Each wrap counts as a pass, and once
			// the passes exceed the length, permute returns false to end the search. For 3 values
			// that is pairs 0 and 1, with a stop on the fourth wrap.
			if (++mPos >= mVals.length - 1) {
				mPos = 0;
				if (++mPasses > mVals.length) {
					return false;
				}
			}
			swap();
			return true;
		}
		void swap() {
			int t = mVals[mPos];
			mVals[mPos] = mVals[mPos + 1];
			mVals[mPos + 1] = t;
		}
		/**
		 * For (3,1,2) the inversions are 3>1 and 3>2, so the starting cost is 2.
		 */
		@Override public double cost() {
			int inv = 0;
			for (int i = 0; i < mVals.length; i++) {
				for (int j = i + 1; j < mVals.length; j++) {
					if (mVals[i] > mVals[j]) {
						inv++;
					}
				}
			}
			return inv;
		}
		@Override public void accept() {}
		/**
		 * Swapping the same pair again restores the order from before the permute.
		 */
		@Override public void goback() {
			swap();
		}
		@Override public void finish() {}
	}

	@Test
	void greedyKeepsOnlyImprovements() {
		SortPersonality p = new SortPersonality(3, 1, 2);
		GreedyOptimizer opt = new GreedyOptimizer();
		opt.setPersonality(p);
		double gain = opt.optimize();
		assertTrue(gain < 0, "a better goodness than the start");
		assertTrue(p.cost() < 2);
	}

	@Test
	void binPackingFillsSpaceExactlyOrGivesNull() {
		BinPacking bp = new BinPacking();
		bp.set1DSpace(10);
		bp.add1DBlock("a", 7);
		bp.add1DBlock("b", 5);
		bp.add1DBlock("c", 3);
		// Of the sums 7+5, 7+3 and 5+3, only 7 + 3 equals 10, so the owners must be a and c.
		ArrayList<Object> owners = bp.solve1D();
		assertNotNull(owners);
		List<Object> sorted = new ArrayList<>(owners);
		// The owners are sorted because the order they come back in is not part of the check.
		sorted.sort(null);
		assertEquals(Arrays.asList("a", "c"), sorted);

		BinPacking none = new BinPacking();
		none.set1DSpace(4);
		none.add1DBlock("a", 3);
		none.add1DBlock("b", 3);
		// Each block alone leaves 1 unused, and both together need 6, so no subset fills 4 and the
		// result is null.
		assertNull(none.solve1D());
	}
}
