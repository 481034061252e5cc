package com.velvevik.acl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

//!
//! Insertion-ordered map that can also look up the key of a value. Each value belongs to one
//! key: putting a value under a new key removes its old key.
//!
@SuppressWarnings("serial")
public class BidiLinkHashMap<K, V> extends LinkedHashMap<K, V> {
	protected final Map<V, K> mReverse = new HashMap<>();

	@Override
	public V put(K key, V value) {
		K oldKey = mReverse.get(value);
		if (oldKey != null && !Objects.equals(oldKey, key) && Objects.equals(super.get(oldKey), value))
			super.remove(oldKey);
		V old = super.put(key, value);
		if (old != null && Objects.equals(mReverse.get(old), key))
			mReverse.remove(old);
		mReverse.put(value, key);
		return old;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}

	@Override
	public V remove(Object key) {
		V v = super.remove(key);
		if (v != null && Objects.equals(mReverse.get(v), key))
			mReverse.remove(v);
		return v;
	}

	@Override
	public void clear() {
		super.clear();
		mReverse.clear();
	}

	//!
	//! the key of a value, null when no key has it
	//!
	public K getKey(V value) {
		K k = mReverse.get(value);
		if (k != null && containsKey(k) && Objects.equals(get(k), value))
			return k;
		// the map was changed through a view (entrySet, keySet, values): search
		for (Map.Entry<K, V> e : entrySet())
			if (Objects.equals(e.getValue(), value))
				return e.getKey();
		return null;
	}
}
