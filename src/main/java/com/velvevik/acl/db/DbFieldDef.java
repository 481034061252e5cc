package com.velvevik.acl.db;

import com.google.gson.Gson;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;

import java.awt.Color;
import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.WildcardType;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

//!
//! The definition of one field of a DbClass.
//!
//! A hard field is a Java field of the schema class annotated with @DbFieldDef.Hard; its name is
//! the Java name without the "m" prefix and with a lower-case first letter (mName is "name"), or
//! the annotation's name(). A field whose type is a concrete DbObject class defines the relation
//! "<Class>-<field>" (e.g. "Device-template"); a field typed DbObject (or an abstract class or an
//! interface) defines a run-time reference relation. A soft field is added at run time
//! (DbClass.addSoftField, or DbObject.setValue with a new name) and is stored per object.
//!
public class DbFieldDef {

	//!
	//! Declares a hard field of a schema class.
	//!
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Hard {
		//! part of the key: the key string joins the key fields in declaration order
		boolean key() default false;
		//! the referenced object owns this one: deleting it deletes this object too (otherwise the
		//! reference is set to null)
		boolean owner() default false;
		//! written to the design file
		boolean persist() default true;
		//! hidden in the details dialog outside debug mode
		boolean hidden() default false;
		//! long text, written as CDATA and shown in a monospaced font
		boolean cData() default false;
		//! field name; default is derived from the Java name
		String name() default "";
		//! name shown to users; default is the field name
		String userName() default "";
		String description() default "";
		//! string conversion for this field; DbFieldHandler.class means none
		Class<? extends DbFieldHandler> handler() default DbFieldHandler.class;
	}

	protected static final Gson sGson = new Gson();
	protected static final Pattern VALID_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");

	protected final DbClass mDbClass;
	protected final String mName;
	protected final Class<?> mFieldClass;
	protected final Field mField;
	protected final boolean mIsHard;
	protected final boolean mIsKey;
	protected final boolean mIsOwner;
	protected final boolean mPersist;
	protected final boolean mHidden;
	protected boolean mCData;
	protected boolean mCache;
	protected final String mUserName;
	protected final String mDescription;
	protected final Class<? extends DbFieldHandler> mHandlerClass;
	protected DbFieldHandler mHandler;
	protected DbRelationDef mRelation;
	//! the DbObject class referred to (the element class of a collection of DbObjects), or null
	protected final Class<?> mRefClass;
	protected final boolean mIsMulti;

	//! hard field
	DbFieldDef(DbClass dbc, Field field) {
		Hard a = field.getAnnotation(Hard.class);
		mDbClass = dbc;
		mField = field;
		mField.setAccessible(true);
		mName = getHardFieldName(field);
		mFieldClass = field.getType();
		mIsHard = true;
		mIsKey = a.key();
		mIsOwner = a.owner();
		mPersist = a.persist();
		mHidden = a.hidden();
		mCData = a.cData();
		mUserName = a.userName().isEmpty() ? mName : a.userName();
		mDescription = a.description();
		mHandlerClass = (a.handler() == DbFieldHandler.class) ? null : a.handler();
		Class<?> elem = getCollectionElement(field);
		mIsMulti = elem != null && DbObject.class.isAssignableFrom(elem);
		mRefClass = mIsMulti ? elem : (DbObject.class.isAssignableFrom(mFieldClass) ? mFieldClass : null);
	}

	//! soft field; Object (or null) means the type is determined at run time
	DbFieldDef(DbClass dbc, String name, Class<?> fieldClass, boolean persist) {
		mDbClass = dbc;
		mField = null;
		mName = name;
		mFieldClass = (fieldClass == null) ? Object.class : fieldClass;
		mIsHard = false;
		mIsKey = false;
		mIsOwner = false;
		mPersist = persist;
		mHidden = false;
		mCData = false;
		mUserName = name;
		mDescription = "";
		mHandlerClass = null;
		mIsMulti = false;
		mRefClass = (mFieldClass != null && DbObject.class.isAssignableFrom(mFieldClass)) ? mFieldClass : null;
	}

	//! the element class of a field typed Collection<E>, or null
	static Class<?> getCollectionElement(Field f) {
		if (!Collection.class.isAssignableFrom(f.getType()))
			return null;
		Type g = f.getGenericType();
		if (g instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) g).getActualTypeArguments();
			if (args.length == 1) {
				Type a = args[0];
				if (a instanceof WildcardType && ((WildcardType) a).getUpperBounds().length == 1)
					a = ((WildcardType) a).getUpperBounds()[0];
				if (a instanceof Class)
					return (Class<?>) a;
			}
		}
		return null;
	}

	//! the field name of a hard Java field
	static String getHardFieldName(Field f) {
		Hard a = f.getAnnotation(Hard.class);
		if (a != null && !a.name().isEmpty())
			return a.name();
		String n = f.getName();
		if (n.length() > 1 && (n.charAt(0) == 'm' || n.charAt(0) == 's') && Character.isUpperCase(n.charAt(1)))
			n = n.substring(1);
		return Character.toLowerCase(n.charAt(0)) + n.substring(1);
	}

	static boolean isHardField(Field f) {
		return f.isAnnotationPresent(Hard.class) && !Modifier.isStatic(f.getModifiers());
	}

	public static boolean isValidFieldName(String name) {
		return name != null && VALID_NAME.matcher(name).matches();
	}

	public String getName() {
		return mName;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getDescription() {
		return mDescription;
	}

	//! declared type of the value (Object when it is determined at run time)
	public Class<?> getFieldClass() {
		return mFieldClass;
	}

	//! the Java field of a hard field, null for a soft field
	public Field getField() {
		return mField;
	}

	public DbClass getDeclaringDbClass() {
		return mDbClass;
	}

	public boolean getIsHard() {
		return mIsHard;
	}

	public boolean getIsSoft() {
		return !mIsHard;
	}

	public boolean getIsKey() {
		return mIsKey;
	}

	public boolean getIsOwner() {
		return mIsOwner;
	}

	public boolean getIsRuntimeType() {
		return mFieldClass == Object.class;
	}

	public boolean getPersist() {
		return mPersist;
	}

	public boolean isHidden() {
		return mHidden;
	}

	public boolean getCData() {
		return mCData;
	}

	public void setCData(boolean cData) {
		mCData = cData;
	}

	//! a cache field keeps a convenience value (e.g. the last zoom): setting it is neither an undo
	//! step nor a change that makes the Db dirty
	public boolean getCache() {
		return mCache;
	}

	public void setCache(boolean cache) {
		mCache = cache;
	}

	public Class<? extends DbFieldHandler> getHandler() {
		return mHandlerClass;
	}

	//! the relation this field defines, or null for a field that holds no DbObject
	public DbRelationDef getRelation() {
		return mRelation;
	}

	void setRelation(DbRelationDef rel) {
		mRelation = rel;
	}

	//! true when the field holds a DbObject (or a collection of them)
	boolean isReference() {
		return mRefClass != null;
	}

	//! true when the field holds a collection of DbObjects
	public boolean getIsMulti() {
		return mIsMulti;
	}

	//! the DbObject class the field refers to (element class for a collection), or null
	public Class<?> getRefClass() {
		return mRefClass;
	}

	public Object getValue(DbObject dbo) {
		return dbo.getFieldValue(this);
	}

	//! the value read directly (hard: the Java field; soft: the object's soft values)
	Object getRaw(DbObject dbo) {
		if (mIsHard) {
			try {
				return mField.get(dbo);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return dbo.getSoftValue(mName);
	}

	//! the value written directly, with no history, events or index update
	void setRaw(DbObject dbo, Object val) {
		if (mIsHard) {
			try {
				if (val == null && mFieldClass.isPrimitive())
					val = defaultPrimitive(mFieldClass);
				mField.set(dbo, val);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		} else {
			dbo.putSoftValue(mName, val);
		}
	}

	//! the value in the form the field stores, or IllegalArgumentException
	Object coerce(Object val, Db db) {
		if (val == null)
			return val;
		Class<?> target = boxed(mFieldClass);
		if (target.isInstance(val))
			return val;
		if (val instanceof Number && Number.class.isAssignableFrom(target))
			return convertNumber((Number) val, target);
		if (val instanceof String)
			return valueFromString((String) val, db);
		if (val instanceof Collection && Collection.class.isAssignableFrom(target)) {
			if (target.isAssignableFrom(ArrayList.class))
				return new ArrayList<>((Collection<?>) val);
			if (target.isAssignableFrom(LinkedHashSet.class))
				return new LinkedHashSet<>((Collection<?>) val);
		}
		throw new IllegalArgumentException(String.format("Field '%s' holds %s, not %s.", mName,
				mFieldClass.getName(), val.getClass().getName()));
	}

	//! the string form of the field's value on dbo (for the file and the details dialog)
	public String getStringValue(DbObject dbo) {
		return valueToString(getValue(dbo));
	}

	//! the string form of any field value; a DbObject gives its key string
	public static String getStringValue(Object value) {
		return toStringBasic(value, null);
	}

	//! sets the field from its string form; false (and an error logged) when the text is invalid
	public boolean setValueFromString(DbObject dbo, String str) {
		Object val;
		try {
			val = valueFromString(str, dbo.getDb());
		} catch (RuntimeException e) {
			ALog.logError(e, "Invalid value '%s' for field '%s'.", str, mName);
			return false;
		}
		return dbo.setValue(mName, val);
	}

	//! the value's part of a key string: as valueToString, but a list of references is written
	//! "[key1,key2]" (no quotes), so key strings can be quoted in recorded commands
	public String keyToString(Object value) {
		if (mIsMulti && value instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (Collection<?>) value) {
				if (sb.length() > 1)
					sb.append(',');
				sb.append(o == null ? "" : ((DbObject) o).getKeyStr());
			}
			return sb.append(']').toString();
		}
		return valueToString(value);
	}

	public String valueToString(Object value) {
		if (mIsMulti && value instanceof Collection) {
			List<String> keys = new ArrayList<>();
			for (Object o : (Collection<?>) value)
				keys.add(o == null ? null : ((DbObject) o).getKeyStr());
			return sGson.toJson(keys);
		}
		DbFieldHandler h = getHandlerInstance();
		if (h == null && value != null && isPolymorphic(mFieldClass) && getParser(value.getClass()) == null)
			return value.getClass().getName() + ":" + sGson.toJson(value); // the concrete class, for reading back
		return toStringBasic(value, h);
	}

	//! an abstract class or interface of the schema (not a DbObject) whose values are stored with their class
	protected static boolean isPolymorphic(Class<?> c) {
		return c != null && !c.isPrimitive() && !c.isArray() && !DbObject.class.isAssignableFrom(c)
				&& (c.isInterface() || Modifier.isAbstract(c.getModifiers())) && c.getName().startsWith("com.velvevik.");
	}

	protected static String toStringBasic(Object value, DbFieldHandler handler) {
		if (value == null)
			return null;
		if (handler != null)
			return handler.toString(value);
		if (value instanceof DbObject)
			return ((DbObject) value).getKeyStr();
		if (value instanceof DbLoader.DbLoadingForeignKey)
			return ((DbLoader.DbLoadingForeignKey) value).getKeyStr();
		if (value instanceof String)
			return (String) value;
		if (value instanceof Number || value instanceof Boolean || value instanceof Character
				|| value instanceof UUID || value instanceof File)
			return value.toString();
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		if (value instanceof Color)
			return AUtil.colorToString((Color) value);
		if (getParser(value.getClass()) != null)
			return value.toString();
		return sGson.toJson(value);
	}

	//! the value from its string form; references are looked up by key string in db
	public Object valueFromString(String str, Db db) {
		if (str == null)
			return null;
		DbFieldHandler h = getHandlerInstance();
		if (h != null)
			return h.fromString(str);
		if (mIsMulti) {
			String[] keys = sGson.fromJson(str, String[].class);
			List<Object> objs = new ArrayList<>();
			for (String k : keys)
				objs.add(k == null ? null : fromStringBasic(k, mRefClass, mRefClass, db));
			if (Set.class.isAssignableFrom(mFieldClass))
				return new LinkedHashSet<>(objs);
			return objs;
		}
		if (isPolymorphic(mFieldClass)) {
			int i = str.indexOf(':');
			if (i > 0 && str.substring(0, i).matches("[\\w.$]+")) {
				try {
					return sGson.fromJson(str.substring(i + 1), Class.forName(str.substring(0, i)));
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(String.format("No class '%s'.", str.substring(0, i)), e);
				}
			}
		}
		Type generic = (mField != null) ? mField.getGenericType() : mFieldClass;
		return fromStringBasic(str, mFieldClass, generic, db);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object fromStringBasic(String str, Class<?> type, Type generic, Db db) {
		Class<?> t = boxed(type);
		if (t == String.class || t == Object.class)
			return str;
		String s = str.trim();
		if (t == Long.class)
			return Long.valueOf(s);
		if (t == Integer.class)
			return Integer.valueOf(s);
		if (t == Double.class)
			return Double.valueOf(s);
		if (t == Float.class)
			return Float.valueOf(s);
		if (t == Short.class)
			return Short.valueOf(s);
		if (t == Byte.class)
			return Byte.valueOf(s);
		if (t == Boolean.class) {
			if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
				throw new IllegalArgumentException(String.format("'%s' is not a boolean.", str));
			return Boolean.valueOf(s);
		}
		if (t == Character.class)
			return str.isEmpty() ? null : str.charAt(0);
		if (t == BigDecimal.class)
			return new BigDecimal(s);
		if (t == BigInteger.class)
			return new BigInteger(s);
		if (t == UUID.class)
			return UUID.fromString(s);
		if (t == File.class)
			return new File(str);
		if (t.isEnum())
			return Enum.valueOf((Class<Enum>) t, s);
		if (t == Color.class) {
			Color c = AUtil.colorFromString(s);
			if (c == null)
				throw new IllegalArgumentException(String.format("'%s' is not a color.", str));
			return c;
		}
		if (DbObject.class.isAssignableFrom(t)) {
			if (db == null)
				throw new IllegalArgumentException("No database to look up '" + str + "'.");
			DbObject o = db.getByKeyStr((Class<? extends DbObject>) t, str);
			if (o == null)
				throw new IllegalArgumentException(String.format("No %s '%s'.", t.getSimpleName(), str));
			return o;
		}
		Method parser = getParser(t);
		if (parser != null) {
			try {
				return parser.invoke(null, str);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(String.format("'%s' is not a %s.", str, t.getSimpleName()), e);
			}
		}
		return sGson.fromJson(str, generic);
	}

	//! a public static fromString(String) or valueOf(String) of the class returning it, or null
	protected static Method getParser(Class<?> c) {
		for (String n : new String[] {"fromString", "valueOf"}) {
			try {
				Method m = c.getMethod(n, String.class);
				if (Modifier.isStatic(m.getModifiers()) && c.isAssignableFrom(m.getReturnType()))
					return m;
			} catch (NoSuchMethodException e) {
				// try the next name
			}
		}
		return null;
	}

	protected DbFieldHandler getHandlerInstance() {
		if (mHandler == null && mHandlerClass != null) {
			try {
				mHandler = mHandlerClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create field handler " + mHandlerClass.getName(), e);
			}
		}
		return mHandler;
	}

	static Class<?> boxed(Class<?> c) {
		if (!c.isPrimitive())
			return c;
		if (c == long.class)
			return Long.class;
		if (c == int.class)
			return Integer.class;
		if (c == double.class)
			return Double.class;
		if (c == float.class)
			return Float.class;
		if (c == boolean.class)
			return Boolean.class;
		if (c == short.class)
			return Short.class;
		if (c == byte.class)
			return Byte.class;
		if (c == char.class)
			return Character.class;
		return c;
	}

	static Object defaultPrimitive(Class<?> c) {
		if (c == boolean.class)
			return false;
		if (c == char.class)
			return (char) 0;
		return convertNumber(0, boxed(c));
	}

	static Object convertNumber(Number n, Class<?> target) {
		if (target == Long.class)
			return n.longValue();
		if (target == Integer.class)
			return n.intValue();
		if (target == Double.class)
			return n.doubleValue();
		if (target == Float.class)
			return n.floatValue();
		if (target == Short.class)
			return n.shortValue();
		if (target == Byte.class)
			return n.byteValue();
		if (target == BigDecimal.class)
			return new BigDecimal(n.toString());
		if (target == BigInteger.class)
			return BigInteger.valueOf(n.longValue());
		throw new IllegalArgumentException("Cannot convert a number to " + target.getName());
	}

	@Override
	public String toString() {
		return (mDbClass == null ? "" : mDbClass.getName() + ".") + mName;
	}
}
