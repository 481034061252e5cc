package com.velvevik.acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

//!
//! Map from a key to the list (an ArrayList, in the order added) of the values added for it.
//! get() gives null for a key without values, getCollection() an empty list.
//!
@SuppressWarnings("serial")
public class AHashArray<K, V> extends LinkedHashMap<K, ArrayList<V>> {

	public void add(K key, V value) {
		computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	public List<V> getCollection(K key) {
		ArrayList<V> l = get(key);
		return l != null ? l : Collections.emptyList();
	}

	//!
	//! reverse the order of the values of a key
	//!
	public void reverse(K key) {
		ArrayList<V> l = get(key);
		if (l != null)
			Collections.reverse(l);
	}
}
