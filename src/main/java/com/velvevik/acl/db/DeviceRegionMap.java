package com.velvevik.acl.db;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Spatial look-ups of the objects of a design (Design.getObjectsAt / getObjectsNear) take an
 * ObjectFilter that names the kinds of objects wanted.
 */
public class DeviceRegionMap {

	/**
	 * Accepts the objects of the added classes (and their subclasses); with no class added, every
	 * object.
	 */
	public static class ObjectFilter implements Predicate<DbObject> {
		protected final Set<DbClass> mClasses = new LinkedHashSet<>();

		public ObjectFilter() {
		}

		public ObjectFilter addDbClass(DbClass dbc) {
			if (dbc != null)
				mClasses.add(dbc);
			return this;
		}

		public Set<DbClass> getDbClasses() {
			return mClasses;
		}

		//! the filter lets objects of this class through
		public boolean accepts(Class<?> c) {
			if (mClasses.isEmpty())
				return true;
			for (DbClass dbc : mClasses)
				if (dbc.getJavaClass().isAssignableFrom(c))
					return true;
			return false;
		}

		@Override
		public boolean test(DbObject o) {
			return o != null && accepts(o.getClass());
		}
	}

	private DeviceRegionMap() {
	}
}
