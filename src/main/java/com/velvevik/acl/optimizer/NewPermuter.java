package com.velvevik.acl.optimizer;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * This implementation of an enumerator gives the permutations (ordered combinations since
 * it will contain all elements) of the provided set of data. For example, given {0, 1, 2}
 * the results will be (in order): {0 1 2}, {0 2 1}, {1 0 2}, {1 2 0}, {2 0 1}, {2 1 0}.
 */
public class NewPermuter<T> extends NewCombinatoricOperator<T> {
	public NewPermuter(ArrayList<T> elements) {
		super(elements, elements.size());
	}

	@Override
	protected BigInteger initialiseTotal(int n, int r) {
		return factorial(n);
	}

	@Override
	protected void computeNext() {
		// Finds the pivot i-1, the rightmost place where a value is less than its successor. On
		// the last, fully descending, order i reaches 0 and get(-1) throws.
		int i, j;
		// Next permutation in lexicographic order:
			for (i = mIndices.size() - 1; mIndices.get(i - 1) >= mIndices.get(i); i--) {}

			// The suffix is descending, so this finds its rightmost value greater than the pivot.
			for (j = mIndices.size(); mIndices.get(j - 1) <= mIndices.get(i - 1); j--) {}
			swap(i - 1, j - 1);
			// Reverses the suffix: {0,2,1} swaps 0 and 1 to give {1,2,0}, then the reversal gives
			// {1,0,2}.
			i++;
			j = mIndices.size();
			while (i < j) {
				swap(i - 1, j - 1);
				i++;
				j--;
			}
	}

	private void swap(int a, int b) {
		/* Swaps the element at index a with the one at index b.
		 *
		 */
		Integer e1 = mIndices.get(a);
		Integer e2 = mIndices.get(b);
		mIndices.set(b, e1);
		mIndices.set(a, e2);
	}

	/**
	 * Simple test to confirm functioning code.
	 */
	public static void test() {
		ArrayList<Integer> data = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			data.add(i);
		}

		for (ArrayList<Integer> variation : new NewPermuter<>(data)) {
			System.out.println(variation);
		}
		System.out.println();
	}
}
