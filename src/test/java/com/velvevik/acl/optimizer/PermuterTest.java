package com.velvevik.acl.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

//!
//! The permuters that placement and the route queue try orders with: every order of the
//! elements, each once, in lexicographic order.
//!
public class PermuterTest {

	@Test
	void everyOrderOnceInLexicographicOrder() {
		List<String> orders = new ArrayList<>();
		for (Integer[] p : new Permuter<>(new Integer[] { 0, 1, 2 })) {
			orders.add(Arrays.toString(p));
		}
		assertEquals(List.of("[0, 1, 2]", "[0, 2, 1]", "[1, 0, 2]", "[1, 2, 0]", "[2, 0, 1]", "[2, 1, 0]"), orders);

		List<List<String>> lists = new ArrayList<>();
		for (ArrayList<String> p : new NewPermuter<>(new ArrayList<>(List.of("a", "b", "c", "d")))) {
			lists.add(p);
		}
		assertEquals(24, lists.size());
		assertEquals(List.of("a", "b", "c", "d"), lists.get(0));
		assertEquals(List.of("d", "c", "b", "a"), lists.get(23));
	}
}
