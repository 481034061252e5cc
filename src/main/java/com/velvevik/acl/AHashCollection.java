package com.velvevik.acl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

//!
//! Map from a key to the collection (a LinkedList, in the order added) of the values added for
//! it. get() gives null for a key without values, getCollection() an empty collection.
//!
@SuppressWarnings("serial")
public class AHashCollection<K, V> extends LinkedHashMap<K, LinkedList<V>> {

	public void add(K key, V value) {
		computeIfAbsent(key, k -> new LinkedList<>()).add(value);
	}

	public Collection<V> getCollection(K key) {
		Collection<V> c = get(key);
		return c != null ? c : Collections.emptyList();
	}
}
