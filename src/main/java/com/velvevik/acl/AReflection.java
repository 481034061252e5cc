package com.velvevik.acl;

//!
//! Class names as written in Java (and script) source.
//!
public class AReflection {

	private AReflection() {
	}

	//!
	//! the name of a class as written in source ("a.b.Outer.Inner"); "null" for null
	//!
	public static String getJavaClassName(Class<?> c) {
		if (c == null)
			return "null";
		String n = c.getCanonicalName();
		return n != null ? n : c.getName();
	}

	public static String getClassNameOfObject(Object o) {
		return o == null ? "null" : getJavaClassName(o.getClass());
	}

	//!
	//! an enum constant as written in source, e.g. "a.b.Outer.Kind.VALUE"; "null" for null
	//!
	public static String getQualifiedName(Enum<?> e) {
		if (e == null)
			return "null";
		return getJavaClassName(e.getDeclaringClass()) + "." + e.name();
	}

	//!
	//! the class of that name, null (and an error logged) when there is none
	//!
	public static Class<?> getClassByName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			ALog.logError(e, "Class '%s' not found.", name);
			return null;
		}
	}
}
