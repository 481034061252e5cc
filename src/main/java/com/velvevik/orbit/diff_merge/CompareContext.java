/*
 * Per-comparison state handed to Compare implementations. It holds a registry of helper objects
 * keyed by class: the factory registered for a type builds the item on the first getItem call, and
 * the result is cached for later calls. It also holds an optional override of the distance unit's
 * decimal places. dump prints each factory with its cached object, then any cached objects that
 * have no factory.
 */
package com.velvevik.orbit.diff_merge;

import com.google.common.collect.Maps;
import com.velvevik.acl.Indenter;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class CompareContext {
	public interface ItemFactory<T> {
		T create(CompareContext context);
	}

	protected HashMap<Class<?>, ItemFactory<?>> mItemFactories = Maps.newHashMap();
	protected HashMap<Class<?>, Object> mItems = Maps.newHashMap();
	protected Integer mDistanceDecimalPlace = null;

	public CompareContext() {
	}

	public void setDistanceDecimalPlace(int d) {
		// Accepts 0 through 20 inclusive; for example, 3 is stored and then replaces the design's
		// precision in getDistanceUnit.
		if (d < 0 || d > 20) {
			throw new IllegalArgumentException("decimal places can not be negative or more than 20");
		}
		mDistanceDecimalPlace = d;
	}

	public Unit getDistanceUnit(Db db) {
		Design design = Design.getDesign(db);
		// With no override the design's unit is returned unchanged; with one, a new distance unit
		// copies the design's name, dbu count and dbu-per-micron and uses the stored decimal
		// places.
		if (mDistanceDecimalPlace == null) {
			return design.getUnit();
		} else {
			return new Unit.Distance(
					design.getUnitDistName(),
					design.getUnitDistDbuCount(),
					mDistanceDecimalPlace,
					design.getUnitDistDbuPerMicron());
		}
	}

	public <T> void register(Class<T> type, ItemFactory<T> factory) {
		// The first registration wins, and a later factory for the same class is ignored.
		if (!mItemFactories.containsKey(type)) {
			mItemFactories.put(type, factory);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getItem(Class<T> type) {
		T item = (T) mItems.get(type);
		if (item == null) {
			ItemFactory<T> factor = (ItemFactory<T>) mItemFactories.get(type);
			if (factor != null) {
				item = factor.create(this);
				// A null result is not cached, so the factory runs again on the next call.
				if (item != null) {
					mItems.put(type, item);
				}
			}
		}
		return item;
	}

	@SuppressWarnings("unchecked")
	public <T> T getItem(Class<T> type, ItemFactory<T> factory) {
		if (!mItemFactories.containsKey(type)) {
			mItemFactories.put(type, factory);
		}
		return getItem(type);
	}

	public void dump(java.io.PrintStream to) {
		Set<Class<?>> classesOutput = new HashSet<>();

		try (Indenter out = new Indenter(to)) {
			mItemFactories.forEach((cls, factory) -> {
				out.formatln("Class: %s; Factory: %s", cls.getName(), factory.getClass().getName());
				out.indent();
				{
					Optional.ofNullable(mItems.get(cls))
							.ifPresent(obj -> {
								out.formatln("Object: %s", obj);
							});
				}
				out.unindent();
				classesOutput.add(cls);
			});

			mItems.forEach((cls, obj) -> {
				if (classesOutput.contains(cls)) return;
				out.formatln("Object: %s", obj);
				classesOutput.add(cls);
			});
		}
	}
}
