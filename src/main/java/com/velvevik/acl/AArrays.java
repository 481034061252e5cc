package com.velvevik.acl;

import java.util.Arrays;

//!
//! Array helpers.
//!
public class AArrays {

	private AArrays() {
	}

	//!
	//! a new array: the items of array (null: none) followed by item
	//!
	@SuppressWarnings("unchecked")
	public static <T> T[] append(T[] array, T item) {
		if (array == null) {
			T[] one = (T[]) java.lang.reflect.Array.newInstance(item.getClass(), 1);
			one[0] = item;
			return one;
		}
		T[] res = Arrays.copyOf(array, array.length + 1);
		res[array.length] = item;
		return res;
	}

	//!
	//! the item after index; past the end the first one when wrap, else null
	//!
	public static <T> T getNextItem(T[] array, int index, boolean wrap) {
		if (index + 1 < array.length)
			return array[index + 1];
		return wrap && array.length > 0 ? array[0] : null;
	}

	//!
	//! the item before index; before the start the last one when wrap, else null
	//!
	public static <T> T getPreviousItem(T[] array, int index, boolean wrap) {
		if (index - 1 >= 0 && index - 1 < array.length)
			return array[index - 1];
		return wrap && array.length > 0 ? array[array.length - 1] : null;
	}
}
