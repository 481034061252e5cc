package com.velvevik.acl.db;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

//!
//! Finds the instances (path, object) of one kind of object in an area. A subclass gives the
//! candidates near an area and their geometry in design coordinates; getMatching applies the area
//! mode, the property filters and the filter.
//!
public abstract class Selector<T extends DbObject> {

	//!
	//! A named value of the selected objects that property filters compare against.
	//!
	public abstract static class Property<T extends DbObject> {
		protected final String mName;
		protected final String mUserName;
		protected final Class<T> mType;

		protected Property(Class<T> type, String name, String userName) {
			mType = type;
			mName = name;
			mUserName = userName;
		}

		public String getName() {
			return mName;
		}

		public String getUserName() {
			return mUserName;
		}

		public Class<T> getType() {
			return mType;
		}

		//! the value of the property for obj (compared through its string form)
		public abstract Object getValue(T obj);

		//! the values of the property for obj seen through path, as text
		public List<String> getValues(T obj, DevicePath path) {
			Object v = getValue(obj);
			return v == null ? new ArrayList<>() : new ArrayList<>(List.of(valueString(v)));
		}

		//! the distinct values found on the objects of the context's Db, sorted
		public Iterator<Object> getAllValues(SelectionContext ctx) {
			TreeSet<String> s = new TreeSet<>();
			for (T o : ctx.getDb().getObjects(mType)) {
				Object v = getValue(o);
				if (v != null)
					s.add(valueString(v));
			}
			return new ArrayList<Object>(s).iterator();
		}

		@Override
		public String toString() {
			return mUserName;
		}
	}

	//! the property of one field of the objects
	public static class FieldProperty<T extends DbObject> extends Property<T> {
		public FieldProperty(Class<T> type, DbFieldDef field) {
			super(type, field.getName(), field.getUserName());
		}

		@Override
		public Object getValue(T obj) {
			return obj.getValue(mName);
		}
	}

	//!
	//! Describes a selector: its name, the class it selects, its properties, and how to create it.
	//!
	public abstract static class Descriptor<T extends DbObject> {
		protected final String mName;
		protected final String mUserName;
		protected final Class<T> mSelObjectType;

		protected Descriptor(String name, String userName, Class<T> selObjectType) {
			mName = name;
			mUserName = userName;
			mSelObjectType = selObjectType;
		}

		public String getName() {
			return mName;
		}

		public String getUserName() {
			return mUserName;
		}

		public String getToolTip() {
			return "Select " + mUserName;
		}

		public Class<T> getSelObjectType() {
			return mSelObjectType;
		}

		public abstract Selector<T> createSelector(SelectionContext ctx);

		//! the properties filters can use: by default one per field of the selected class
		public List<Property<T>> getProperties(Db db) {
			List<Property<T>> l = new ArrayList<>();
			DbClass dbc = (db == null) ? null : db.getDbClass(mSelObjectType);
			if (dbc != null)
				for (DbFieldDef f : dbc.getFields())
					if (!f.isHidden())
						l.add(new FieldProperty<>(mSelObjectType, f));
			return l;
		}

		public Property<?> getProperty(Db db, String name) {
			for (Property<?> p : getProperties(db))
				if (p.getName().equals(name))
					return p;
			return null;
		}

		@Override
		public String toString() {
			return mUserName;
		}
	}

	//!
	//! The known selector descriptors, by name.
	//!
	public static class Registry {
		protected static final Registry sDefault = new Registry();
		protected final LinkedHashMap<String, Descriptor<? extends DbObject>> mDescriptors = new LinkedHashMap<>();

		protected static boolean sFilled;

		//! the registry holding the schema's selectors (Selectors)
		public static Registry getDefault() {
			synchronized (Registry.class) {
				if (!sFilled) {
					sFilled = true;
					Selectors.addAll(sDefault);
				}
			}
			return sDefault;
		}

		public synchronized void add(Descriptor<? extends DbObject> d) {
			mDescriptors.put(d.getName(), d);
		}

		public synchronized List<Descriptor<? extends DbObject>> getDescriptors() {
			return new ArrayList<>(mDescriptors.values());
		}

		public synchronized Descriptor<? extends DbObject> getDescriptor(String name) {
			return name == null ? null : mDescriptors.get(name);
		}

		//! the first descriptor selecting objects of the class (by simple or full name)
		public synchronized Descriptor<? extends DbObject> getDescriptorForClass(String className) {
			for (Descriptor<? extends DbObject> d : mDescriptors.values())
				if (d.getSelObjectType().getName().equals(className) || d.getSelObjectType().getSimpleName().equals(className))
					return d;
			return null;
		}
	}

	protected final SelectionContext mCtx;
	protected final Descriptor<T> mDescriptor;

	protected Selector(SelectionContext ctx, Descriptor<T> descriptor) {
		mCtx = ctx;
		mDescriptor = descriptor;
	}

	public SelectionContext getContext() {
		return mCtx;
	}

	public Descriptor<T> getDescriptor() {
		return mDescriptor;
	}

	//! the instances that may lie in the area (a superset is fine)
	protected abstract Iterable<HierInst<DbObject>> getCandidates(ARect area);

	//! the geometry of an instance in design coordinates, or null when it has none
	protected abstract AGeom getWorldGeom(HierInst<DbObject> hi);

	//!
	//! The instances whose geometry touches (Touch) or lies inside (Contain) the area, whose
	//! properties pass the property filters (property name to accepted values) and which the
	//! filter accepts.
	//!
	public IterableIterator<HierInst<DbObject>> getMatching(AGeom area, Selection.AreaMode mode,
			Map<String, ? extends Collection<String>> propertyFilters, Selection.Filter filter) {
		List<HierInst<DbObject>> l = new ArrayList<>();
		if (area == null)
			return AIterableItr.itr(l.iterator());
		ARect bb = area.getBounds();
		for (HierInst<DbObject> hi : getCandidates(bb)) {
			AGeom g = getWorldGeom(hi);
			if (g == null || !inArea(g, area, mode))
				continue;
			if (!passes(hi.second, propertyFilters))
				continue;
			if (filter != null && !filter.accept(hi))
				continue;
			l.add(hi);
		}
		return AIterableItr.itr(l.iterator());
	}

	protected static boolean inArea(AGeom g, AGeom area, Selection.AreaMode mode) {
		if (mode == Selection.AreaMode.Contain) {
			ARect b = g.getBounds();
			if (area instanceof ARect)
				return ((ARect) area).contains(b);
			return area.getAwtShape().contains(new Rectangle2D.Double(b.left(), b.bottom(), b.width(), b.height()));
		}
		if (area instanceof ARect && ((ARect) area).isPoint())
			return g.intersects(((ARect) area).getLL());
		return g.intersects(area);
	}

	@SuppressWarnings("unchecked")
	protected boolean passes(DbObject obj, Map<String, ? extends Collection<String>> filters) {
		if (filters == null || filters.isEmpty())
			return true;
		String op = (filters instanceof SelectionCriteria.PropertyFilters)
				? ((SelectionCriteria.PropertyFilters) filters).getOperator() : null;
		for (Map.Entry<String, ? extends Collection<String>> e : filters.entrySet()) {
			if (e.getValue() == null || e.getValue().isEmpty())
				continue;
			Property<?> p = (mDescriptor == null) ? null : mDescriptor.getProperty(obj.getDb(), e.getKey());
			Object v = (p != null && p.getType().isInstance(obj)) ? ((Property<DbObject>) p).getValue(obj)
					: obj.getValue(e.getKey());
			if (!SelectionCriteria.matches(op, valueString(v), e.getValue()))
				return false;
		}
		return true;
	}

	static String valueString(Object v) {
		if (v == null)
			return "";
		if (v instanceof DbObject)
			return ((DbObject) v).getKeyStr();
		String s = DbFieldDef.getStringValue(v);
		return s == null ? "" : s;
	}

	//! of two matches, the one a click in area means: the smaller one, then the nearer to the center
	public HierInst<DbObject> getBetter(HierInst<DbObject> a, HierInst<DbObject> b, AGeom area) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		AGeom ga = getWorldGeom(a);
		AGeom gb = getWorldGeom(b);
		if (ga == null)
			return b;
		if (gb == null)
			return a;
		double aa = ga.getArea();
		double ab = gb.getArea();
		if (aa != ab)
			return aa < ab ? a : b;
		ARect c = area.getBounds();
		long da = ga.getBounds().distance(c.center());
		long db = gb.getBounds().distance(c.center());
		return da <= db ? a : b;
	}
}
