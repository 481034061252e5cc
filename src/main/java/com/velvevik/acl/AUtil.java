/*
 * Static helpers grouped by kind: building ArrayList, LinkedList and HashSet from arrays,
 * iterables, iterators and streams; counting and single-item checks that stop reading as soon as
 * the answer is known; adapters between Enumeration, Iterator and Iterable; null-first
 * comparisons; string, number and color conversions; and file operations that log a failure and
 * return a flag. Every method that takes an Iterator reads from it, so that iterator is used up
 * afterwards. Each IterableIterator overload casts its argument to Iterator and delegates to the
 * Iterator form.
 */
package com.velvevik.acl;

import com.velvevik.acl.db.DbObject;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

//!
//! General helpers: collections from items/iterators, null-safe comparisons, strings, colors,
//! files.
//!
public class AUtil {

	private AUtil() {
	}

	//!
	//! decides whether a candidate beats the current best (see findBest)
	//!
	public interface BetterComparator<T> {
		/**
		 * True when candidate should replace currentBest. findBest never calls it for the first
		 * item, so currentBest is always the first item or a later winner.
		 */
		boolean better(T candidate, T currentBest);
	}

	// ------------------------------------------------------------------ collections

	@SafeVarargs
	public static <T> ArrayList<T> arrayList(T... items) {
		// a null array (an option given without values) gives an empty list
		if (items == null)
			return new ArrayList<>();
		// Sized to the array so the copy needs no regrowth.
		ArrayList<T> l = new ArrayList<>(items.length);
		Collections.addAll(l, items);
		return l;
	}

	/**
	 * Unlike the varargs form, a null iterable is not accepted: the for-each loop throws
	 * NullPointerException.
	 */
	public static <T> ArrayList<T> arrayList(Iterable<? extends T> items) {
		ArrayList<T> l = new ArrayList<>();
		for (T t : items)
			l.add(t);
		return l;
	}

	/**
	 * Reads only the items the iterator has left, leaving it exhausted.
	 */
	public static <T> ArrayList<T> arrayList(Iterator<? extends T> items) {
		ArrayList<T> l = new ArrayList<>();
		items.forEachRemaining(l::add);
		return l;
	}

	public static <T> ArrayList<T> arrayList(IterableIterator<? extends T> items) {
		return arrayList((Iterator<? extends T>) items);
	}

	public static <T> ArrayList<T> arrayList(Stream<? extends T> items) {
		ArrayList<T> l = new ArrayList<>();
		// forEachOrdered keeps the stream's encounter order even if the stream is parallel; the
		// stream is consumed.
		items.forEachOrdered(l::add);
		return l;
	}

	@SafeVarargs
	public static <T> LinkedList<T> linkedList(T... items) {
		// Unlike arrayList(T...), a null array is not turned into an empty list here.
		LinkedList<T> l = new LinkedList<>();
		Collections.addAll(l, items);
		return l;
	}

	public static <T> LinkedList<T> linkedList(Iterable<? extends T> items) {
		LinkedList<T> l = new LinkedList<>();
		for (T t : items)
			l.add(t);
		return l;
	}

	public static <T> LinkedList<T> linkedList(Iterator<? extends T> items) {
		LinkedList<T> l = new LinkedList<>();
		items.forEachRemaining(l::add);
		return l;
	}

	public static <T> LinkedList<T> linkedList(IterableIterator<? extends T> items) {
		return linkedList((Iterator<? extends T>) items);
	}

	public static <T> LinkedList<T> linkedList(Stream<? extends T> items) {
		LinkedList<T> l = new LinkedList<>();
		items.forEachOrdered(l::add);
		return l;
	}

	@SafeVarargs
	public static <T> HashSet<T> hashSet(T... items) {
		// Duplicates collapse and order is not kept: hashSet("a", "b", "a") holds two items.
		HashSet<T> s = new HashSet<>();
		Collections.addAll(s, items);
		return s;
	}

	public static <T> HashSet<T> hashSet(Iterable<? extends T> items) {
		HashSet<T> s = new HashSet<>();
		for (T t : items)
			s.add(t);
		return s;
	}

	public static <T> HashSet<T> hashSet(Iterator<? extends T> items) {
		HashSet<T> s = new HashSet<>();
		items.forEachRemaining(s::add);
		return s;
	}

	public static <T> HashSet<T> hashSet(IterableIterator<? extends T> items) {
		return hashSet((Iterator<? extends T>) items);
	}

	public static <T> void addAll(Collection<? super T> c, Iterator<? extends T> items) {
		items.forEachRemaining(c::add);
	}

	@SafeVarargs
	public static <T> void addAll(Collection<? super T> c, T... items) {
		// Collections.addAll calls c's own add, so c's rules apply, for example a Set drops
		// duplicates.
		Collections.addAll(c, items);
	}

	//!
	//! map from each item to its position
	//!
	@SafeVarargs
	public static <T> Map<T, Integer> indexMap(T... items) {
		// For duplicate items the later position wins, since put overwrites: indexMap("a", "b",
		// "a") maps a to 2 and b to 1.
		Map<T, Integer> m = new HashMap<>();
		for (int i = 0; i < items.length; i++)
			m.put(items[i], i);
		return m;
	}

	//!
	//! index of item in items (by equals), -1 when absent
	//!
	public static <T> int find(T item, T[] items) {
		if (items == null)
			return -1;
		// Objects.equals lets a null item match a null entry; find("b", {"a", "b"}) gives 1.
		for (int i = 0; i < items.length; i++)
			if (Objects.equals(item, items[i]))
				return i;
		return -1;
	}

	public static int find(DataFlavor flavor, DataFlavor[] flavors) {
		if (flavors == null)
			return -1;
		// Null entries in the array are skipped rather than compared.
		for (int i = 0; i < flavors.length; i++)
			if (flavors[i] != null && flavors[i].equals(flavor))
				return i;
		return -1;
	}

	//!
	//! the items of a not in b, in the order of a
	//!
	public static <T> List<T> diff(Collection<T> a, Collection<?> b) {
		// b is copied into a HashSet so each test is a hash lookup instead of a scan of b; this
		// relies on equals and hashCode. Duplicates in a are kept: a = [1, 2, 2, 3], b = [2] gives
		// [1, 3].
		Set<Object> exclude = new HashSet<>(b);
		List<T> l = new ArrayList<>();
		for (T t : a)
			if (!exclude.contains(t))
				l.add(t);
		return l;
	}

	public static <T> ArrayList<T> sort(Iterable<? extends T> items, Comparator<? super T> comparator) {
		// Returns a new list and leaves the input untouched; List.sort is stable, so equal items
		// keep their input order.
		ArrayList<T> l = arrayList(items);
		l.sort(comparator);
		return l;
	}

	public static <T> ArrayList<T> sort(Iterator<? extends T> items, Comparator<? super T> comparator) {
		ArrayList<T> l = arrayList(items);
		l.sort(comparator);
		return l;
	}

	public static <T> ArrayList<T> sort(IterableIterator<? extends T> items, Comparator<? super T> comparator) {
		return sort((Iterator<? extends T>) items, comparator);
	}

	public static <T extends Comparable<? super T>> ArrayList<T> sort(Iterable<? extends T> items) {
		ArrayList<T> l = arrayList(items);
		Collections.sort(l);
		return l;
	}

	//!
	//! the item for which no other is better
	//!
	public static <T> T findBest(Iterable<? extends T> items, BetterComparator<? super T> cmp) {
		// Empty input gives null, and so does a winning item that is itself null.
		T best = null;
		boolean first = true;
		for (T t : items) {
			// The first item is taken without asking cmp. Trace 3, 7, 5 with better meaning
			// larger: best 3, then 7 beats it, then 5 does not, giving 7. On a tie the earlier
			// item stays unless better returns true for equal values.
			if (first || cmp.better(t, best))
				best = t;
			first = false;
		}
		return best;
	}

	// ------------------------------------------------------------------ counting

	public static long count(Iterator<?> itr) {
		// Consumes the iterator; a long count avoids int overflow on long inputs.
		long n = 0;
		while (itr.hasNext()) {
			itr.next();
			n++;
		}
		return n;
	}

	public static long count(Iterable<?> items) {
		// A Collection answers through size() without iterating; anything else is walked with a
		// fresh iterator.
		if (items instanceof Collection)
			return ((Collection<?>) items).size();
		return count(items.iterator());
	}

	public static long count(IterableIterator<?> items) {
		return count((Iterator<?>) items);
	}

	//!
	//! true when itr yields exactly n items (reads at most n + 1)
	//!
	public static boolean countEquals(Iterator<?> itr, int n) {
		int cnt = 0;
		// Stopping after n + 1 items lets even an endless iterator finish. With n = 1 and three
		// items, two are read, cnt is 2, and the result is false. A negative n never enters the
		// loop and gives false.
		while (itr.hasNext() && cnt <= n) {
			itr.next();
			cnt++;
		}
		return cnt == n;
	}

	public static boolean countEquals(Iterable<?> items, int n) {
		return countEquals(items.iterator(), n);
	}

	public static boolean countEquals(IterableIterator<?> items, int n) {
		return countEquals((Iterator<?>) items, n);
	}

	public static boolean empty(Iterator<?> itr) {
		// A null iterator counts as empty; only hasNext is called, so no item is consumed.
		return itr == null || !itr.hasNext();
	}

	public static boolean empty(Iterable<?> items) {
		return items == null || !items.iterator().hasNext();
	}

	public static boolean empty(IterableIterator<?> items) {
		return empty((Iterator<?>) items);
	}

	public static boolean exactlyOne(Iterator<?> itr) {
		// Reads at most two items.
		return countEquals(itr, 1);
	}

	public static boolean exactlyOne(Iterable<?> items) {
		return countEquals(items.iterator(), 1);
	}

	public static boolean exactlyOne(IterableIterator<?> items) {
		return countEquals((Iterator<?>) items, 1);
	}

	public static boolean moreThanOne(Iterator<?> itr) {
		int cnt = 0;
		// Stops after two items, so at most two are read.
		while (itr.hasNext() && cnt < 2) {
			itr.next();
			cnt++;
		}
		return cnt > 1;
	}

	public static boolean moreThanOne(Iterable<?> items) {
		return moreThanOne(items.iterator());
	}

	public static boolean moreThanOne(IterableIterator<?> items) {
		return moreThanOne((Iterator<?>) items);
	}

	//!
	//! the only item, or null when there are none or several
	//!
	public static <T> T getIffOne(Iterator<? extends T> itr) {
		if (itr == null || !itr.hasNext())
			return null;
		// A sole item that is null also gives null, which cannot be told apart from none or
		// several.
		T t = itr.next();
		return itr.hasNext() ? null : t;
	}

	public static <T> T getIffOne(Iterable<? extends T> items) {
		return items == null ? null : getIffOne(items.iterator());
	}

	public static <T> T getIffOne(IterableIterator<? extends T> items) {
		return getIffOne((Iterator<? extends T>) items);
	}

	public static <T> Optional<T> ifExactlyOne(Stream<T> items) {
		// limit(2) draws at most two items; a single null item gives an empty Optional through
		// ofNullable.
		Iterator<T> itr = items.limit(2).iterator();
		if (!itr.hasNext())
			return Optional.empty();
		T t = itr.next();
		return itr.hasNext() ? Optional.empty() : Optional.ofNullable(t);
	}

	// ------------------------------------------------------------------ adapters

	public static <T> Iterable<T> getIterable(Enumeration<T> e) {
		// Every iterator() call wraps the same Enumeration, so the items can be walked only once
		// in total.
		return () -> getIterator(e);
	}

	public static <T> Iterable<T> getIterable(T[] items) {
		// Arrays.asList is a view over the array, not a copy, so later changes to the array show
		// through; null gives an empty list.
		return items == null ? Collections.emptyList() : Arrays.asList(items);
	}

	public static <T> Iterable<T> getIterable(Iterator<T> itr) {
		// Hands out the same iterator on every call, so only the first for-each sees any items.
		return () -> itr;
	}

	public static <T> Iterator<T> getIterator(Enumeration<T> e) {
		// remove is not overridden, so it throws UnsupportedOperationException from Iterator's
		// default.
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return e.hasMoreElements();
			}

			@Override
			public T next() {
				return e.nextElement();
			}
		};
	}

	public static <T> Iterator<T> getIterator(T[] items) {
		// Unlike getIterable(T[]), items must not be null here.
		return Arrays.asList(items).iterator();
	}

	public static <T> Enumeration<T> getEnumeration(Iterator<T> itr) {
		return new Enumeration<T>() {
			@Override
			public boolean hasMoreElements() {
				return itr.hasNext();
			}

			@Override
			public T nextElement() {
				// Checks first so that reading past the end throws NoSuchElementException.
				if (!itr.hasNext())
					throw new NoSuchElementException();
				return itr.next();
			}
		};
	}

	// ------------------------------------------------------------------ objects

	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static int hash(Object o) {
		return Objects.hashCode(o);
	}

	//!
	//! null-safe compare, null first
	//!
	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		// a == b covers both-null and the same reference. compare(null, "x") gives -1.
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}

	//!
	//! null-safe compare of any objects, null first: two of one Comparable class by compareTo,
	//! others by class name, then by toString()
	//!
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		// compareTo is used only for the exact same class. Integer 5 against Long 3 falls to name
		// order: "java.lang.Integer" sorts before "java.lang.Long", so the result is negative
		// whatever the values. Two objects of one non-Comparable class are ordered by toString().
		if (a.getClass() == b.getClass() && a instanceof Comparable)
			return ((Comparable) a).compareTo(b);
		int c = a.getClass().getName().compareTo(b.getClass().getName());
		return c != 0 ? c : a.toString().compareTo(b.toString());
	}

	//!
	//! alphanumeric order of the texts, null (shown as <NONE>) first
	//!
	public static int compareAlphaNumericAccountForNone(Object a, Object b) {
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		// Both sides are turned into text first, so objects of different classes can be mixed.
		return AAlphaNumComp.comp(a.toString(), b.toString());
	}

	//!
	//! all fields of o by reflection
	//!
	public static String toString(Object o) {
		// SHORT_PREFIX_STYLE prefixes the simple class name, giving a form like
		// Name[field=value,...].
		return ReflectionToStringBuilder.toString(o, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public static void print(String fmt, Object... args) {
		// Formatted with ALog.formatString but written to standard output, not to the log.
		System.out.println(ALog.formatString(fmt, args));
	}

	//!
	//! value of a field of obj, or dflt when the field is absent or unset
	//!
	public static Object getField(DbObject obj, String fieldName, Object dflt) {
		if (obj == null)
			return dflt;
		// A field whose value is null also gives dflt, so null cannot be told apart from absent.
		Object v;
		try {
			v = obj.getValue(fieldName);
		} catch (RuntimeException e) {
			// an undefined field counts as absent
			return dflt;
		}
		return v == null ? dflt : v;
	}

	public static <E extends Enum<E>> E valueOf(Class<E> enumClass, String name) {
		if (name == null)
			return null;
		// Case-sensitive linear scan; unlike Enum.valueOf it returns null instead of throwing for
		// an unknown name.
		for (E e : enumClass.getEnumConstants())
			if (e.name().equals(name))
				return e;
		return null;
	}

	//!
	//! public method of c, or null when it has none of that name and parameters
	//!
	public static Method getMethod(Class<?> c, String name, Class<?>... params) {
		try {
			// Class.getMethod finds public methods, inherited ones included.
			return c.getMethod(name, params);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ environment

	public static boolean getAclDebugMode() {
		return AclInfo.getDebugMode();
	}

	//!
	//! a system property of that name, else the app's env switch (-E, the user env file), else the
	//! environment variable
	//!
	public static String getEnv(String name) {
		String v = System.getProperty(name);
		// Checking getApp() for null lets this work before an app exists; the result is null only
		// when all three sources have nothing.
		if (v == null && com.velvevik.acl.app.AApp.getApp() != null) {
			v = com.velvevik.acl.app.AApp.getApp().getEnv(name);
		}
		return v != null ? v : System.getenv(name);
	}

	//!
	//! the boolean setting "<class name>.<prop>" (see getEnv)
	//!
	public static boolean getClassPropBool(Class<?> c, String prop) {
		// For class com.x.Foo and prop "debug" the setting read is "com.x.Foo.debug".
		return ABoolean.fromString(getEnv(c.getName() + "." + prop));
	}

	// ------------------------------------------------------------------ strings

	public static void appendToSBStrings(StringBuilder sb, String... strs) {
		// A null string appends the text "null", as StringBuilder.append does.
		for (String s : strs)
			sb.append(s);
	}

	//!
	//! text + sep + add, or add alone when text is empty
	//!
	public static String appendTextWithSep(String text, String sep, String add) {
		// ("a", ", ", "b") gives "a, b"; ("", ",", "b") gives "b"; ("a", ",", null) gives "a".
		// When text is empty, add is returned as it is, even if empty or null.
		if (text == null || text.isEmpty())
			return add;
		if (add == null || add.isEmpty())
			return text;
		return text + sep + add;
	}

	//!
	//! empty the builder for reuse
	//!
	public static StringBuilder reuse(StringBuilder sb) {
		// setLength(0) keeps the allocated capacity, so reuse avoids a new buffer.
		sb.setLength(0);
		return sb;
	}

	//!
	//! the text without any white space
	//!
	public static String deSpace(String s) {
		// \s covers ASCII white space by default, so " a b\t" gives "ab".
		return s == null ? null : s.replaceAll("\\s+", "");
	}

	public static String escapeHtml(String s) {
		return StringEscapeUtils.escapeHtml4(s);
	}

	public static String escapeBackslashes(String s) {
		// Each backslash is doubled: a\b gives a\\b.
		return s == null ? null : s.replace("\\", "\\\\");
	}

	public static String reverse(String s) {
		return s == null ? null : new StringBuilder(s).reverse().toString();
	}

	public static String stripTrailingDigits(String s) {
		if (s == null)
			return null;
		int end = s.length();
		// "net12" gives "net" and an all-digit string gives ""; Character.isDigit also accepts
		// non-ASCII digits.
		while (end > 0 && Character.isDigit(s.charAt(end - 1)))
			end--;
		return s.substring(0, end);
	}

	public static String capitalizeFirst(String s) {
		if (s == null || s.isEmpty())
			return s;
		// Only the first character changes; the rest is kept as it is.
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	public static String capitalizeFirstThenLower(String s) {
		if (s == null || s.isEmpty())
			return s;
		// "hELLO" gives "Hello".
		return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
	}

	//!
	//! the common prefix of the names without trailing separators, e.g. DQS_P, DQS_N -> DQS;
	//! the first name when they share no prefix
	//!
	public static String getPrettyPrefixName(List<String> names) {
		if (names == null || names.isEmpty())
			return "";
		// Trace DQS_P, DQS_N: the prefix starts as "DQS_P", stays that way against itself, becomes
		// "DQS_" against DQS_N, and trimming the trailing "_" leaves "DQS".
		String prefix = names.get(0);
		for (String n : names) {
			int i = 0;
			int max = Math.min(prefix.length(), n.length());
			while (i < max && prefix.charAt(i) == n.charAt(i))
				i++;
			prefix = prefix.substring(0, i);
		}
		int end = prefix.length();
		while (end > 0 && !Character.isLetterOrDigit(prefix.charAt(end - 1)))
			end--;
		prefix = prefix.substring(0, end);
		// When nothing is left, for "A", "B" or "_a", "_b", the first name is returned.
		return prefix.isEmpty() ? names.get(0) : prefix;
	}

	// ------------------------------------------------------------------ numbers

	public static Integer parseInt(String s) {
		try {
			// Trimmed first: " 42 " gives 42, while "4.2" gives null.
			return s == null ? null : Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Long parseLong(String s) {
		try {
			return s == null ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Double parseDouble(String s) {
		try {
			return s == null ? null : Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static double doubleFromString(String s) {
		// Unlike parseDouble, a bad text throws NumberFormatException and null throws
		// NullPointerException.
		return Double.parseDouble(s.trim());
	}

	public static float floatFromString(String s) {
		return Float.parseFloat(s.trim());
	}

	//!
	//! shortest plain text of d: 90.0 -> "90", 22.5 -> "22.5"
	//!
	public static String doubleToString(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		// Going through Double.toString uses the shortest decimal text rather than the exact
		// binary value, and toPlainString avoids an exponent, so 1e20 gives
		// "100000000000000000000".
		return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
	}

	public static String doubleToString(float f) {
		if (Float.isNaN(f) || Float.isInfinite(f))
			return Float.toString(f);
		// Float.toString keeps float digits, so 0.1f gives "0.1" rather than the longer digits of
		// the widened double.
		return new BigDecimal(Float.toString(f)).stripTrailingZeros().toPlainString();
	}

	//!
	//! d rounded to at most decimals places, without trailing zeros
	//!
	public static String doubleToString(double d, int decimals) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		// Rounds the decimal text, not the binary value: (2.345, 2) gives "2.35", and (1.5, 0)
		// gives "2".
		return new BigDecimal(Double.toString(d)).setScale(decimals, RoundingMode.HALF_UP)
				.stripTrailingZeros().toPlainString();
	}

	// ------------------------------------------------------------------ colors

	//!
	//! color as 8 hex digits AARRGGBB, e.g. "ffff0000" for opaque red
	//!
	public static String colorToString(Color c) {
		// getRGB carries alpha in the top byte, and %x prints a negative int as its unsigned
		// 32-bit hex.
		return c == null ? null : String.format("%08x", c.getRGB());
	}

	//!
	//! color from AARRGGBB or RRGGBB hex digits (optionally after '#' or "0x"); null if invalid
	//!
	public static Color colorFromString(String s) {
		if (s == null)
			return null;
		String h = s.trim();
		if (h.startsWith("#"))
			h = h.substring(1);
		else if (h.startsWith("0x") || h.startsWith("0X"))
			h = h.substring(2);
		try {
			// Six digits give an opaque color, because Color(int) sets alpha to 255.
			if (h.length() == 6)
				return new Color(Integer.parseInt(h, 16));
			// Parsed as a long because values above 7fffffff overflow Integer.parseInt; the cast
			// keeps the bit pattern, so "#80ff0000" is red with alpha 0x80. Any other length gives
			// null.
			if (h.length() == 8)
				return new Color((int) Long.parseLong(h, 16), true);
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	public static Color findComplimentColor(Color c) {
		// Each RGB channel is inverted and alpha is kept: (10, 20, 30) gives (245, 235, 225).
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}

	//!
	//! the color with alpha (0..1)
	//!
	public static Color makeTransparent(Color c, float alpha) {
		// alpha 0.5 gives round(127.5) = 128; values outside 0..1 are clamped, so 1.5 gives 255
		// and -1 gives 0.
		int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
	}

	// ------------------------------------------------------------------ files

	//!
	//! copy a file, replacing the target; false (and an error logged) on failure
	//!
	public static boolean copy(File from, File to) {
		try {
			// A missing source also ends in false, since NoSuchFileException is an IOException.
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			ALog.logError(e, "Unable to copy '%s' to '%s'.", from, to);
			return false;
		}
	}

	public static boolean deleteFile(File f) {
		// Nothing to remove counts as success: null or a missing file gives true.
		if (f == null || !f.exists())
			return true;
		// When delete fails, for example on a non-empty directory, a warning is logged and false
		// is returned.
		if (f.delete())
			return true;
		ALog.logWarn("Unable to delete file '%s'.", f);
		return false;
	}

	public static String getCanonicalPath(File f) {
		try {
			// The canonical path resolves "." and ".." and symbolic links; on an IOException the
			// absolute path is returned instead, which may still contain them.
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}
}
