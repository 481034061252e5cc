package com.velvevik.acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//!
//! Map keeping every value put for a key, in the order put.
//!
public class AMultiMap<K, V> {
	protected final Map<K, List<V>> mMap = new LinkedHashMap<>();

	public void put(K key, V value) {
		mMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	//!
	//! the values of a key, empty when it has none
	//!
	public Collection<V> get(K key) {
		List<V> l = mMap.get(key);
		return l != null ? Collections.unmodifiableList(l) : Collections.emptyList();
	}
}
