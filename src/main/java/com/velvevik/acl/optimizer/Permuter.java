package com.velvevik.acl.optimizer;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * This implementation of an enumerator gives the permutations (ordered combinations since
 * it will contain all elements) of the provided set of data. For example, given {0, 1, 2}
 * the results will be (in order): {0 1 2}, {0 2 1}, {1 0 2}, {1 2 0}, {2 0 1}, {2 1 0}.
 */
public class Permuter<T> extends CombinatoricOperator<T> {
	public Permuter(T[] elements) {
		super(elements, elements.length);
	}

	@Override
	protected BigInteger initialiseTotal(int n, int r) {
		// All n elements are used, so the total is n!.
		return factorial(n);
	}

	@Override
	protected void computeNext() {
		// Same step as NewPermuter, on an array. It must not be called on the descending order, or
		// mIndices[-1] throws.
		int i, j;
		// Next permutation in lexicographic order:
			for (i = mIndices.length - 1; mIndices[i - 1] >= mIndices[i]; i--) {}

			for (j = mIndices.length; mIndices[j - 1] <= mIndices[i - 1]; j--) {}
			// For {1,2,0}, swapping 1 and 2 gives {2,1,0}, and reversing the tail {1,0} gives
			// {2,0,1}.
			swap(i - 1, j - 1);
			i++;
			j = mIndices.length;
			// The tail after the pivot is descending, so reversing it gives the smallest order
			// with this new prefix.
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
		int temp = mIndices[a];
		mIndices[a] = mIndices[b];
		mIndices[b] = temp;
	}

	/**
	 * Simple test to confirm functioning code.
	 */
	public static void test() {
		Integer[] data = new Integer[3];
		for (int i = 0; i < data.length; i++) {
			data[i] = i;
		}

		for (Integer[] variation : new Permuter<>(data)) {
			System.out.println("" + Arrays.toString(variation));
		}
		System.out.println();
	}
}
