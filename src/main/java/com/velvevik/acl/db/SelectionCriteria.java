/*
 * Holds one selection's parameters and converts them to and from a JSON form kept in the
 * application settings. Setters normalize their input: names are trimmed, and null modes fall back
 * to Replace or Touch. getFilters builds its list anew on each call by running the stored creation
 * commands. The static methods share one cycle: getSavedCriteria parses the whole saved list, the
 * caller changes those copies, and saveCriteria writes the whole list back, so storage changes
 * only through that final write. Equality compares the stored form without its id, plus the
 * selection area.
 */
package com.velvevik.acl.db;

import com.google.gson.Gson;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.geom.AGeom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Icon;

//!
//! What an interactive or scripted selection looks for: selector (object kind), mode, area mode,
//! substrate limit, filters and property filters. Named criteria sets are saved in the settings
//! group "SelectionCriteria"; one set per object class can be the default.
//!
public class SelectionCriteria implements Comparable<SelectionCriteria> {
	/**
	 * Group and key under which the full list of saved sets is kept as one JSON array string.
	 */
	public static final String SETTINGS_GROUP = "SelectionCriteria";
	public static final String SETTING_SAVED = "saved";
	//! property filter operators the selection UI offers: equal, not equal
	public static final List<String> OPERATORS = List.of("Equals", "NotEquals");

	//! property name to accepted values, with the operator that compares them
	public static class PropertyFilters extends LinkedHashMap<String, Set<String>> {
		/**
		 * One operator applies to every entry of the map; Selector.passes reads it through
		 * getOperator when handed this class, and a null operator falls back to "Equals".
		 */
		protected String mOperator = "Equals";

		public String getOperator() {
			return mOperator;
		}

		public void setOperator(String op) {
			mOperator = (op == null) ? "Equals" : op;
		}
	}

	//! the stored form of a criteria set
	protected static class Stored {
		/**
		 * Fields mirror the criteria in Gson-friendly types: the UUID as its string, enums by
		 * name, sets as lists. Icon, selection area and directly added filter objects have no
		 * field here, so saving does not keep them.
		 */
		String id;
		String name;
		boolean favorite;
		boolean isDefault;
		String mode;
		String modifier;
		String referenceClass;
		String selectorName;
		String limitToSubstrate;
		List<String> filterCmds;
		boolean netFilterConsidersConnectedNets;
		boolean pointSelectsSingleItem;
		String areaMode;
		String operator;
		LinkedHashMap<String, List<String>> propertyFilters;
	}

	/**
	 * One Gson instance serves reading, writing and equals; Gson instances are thread-safe.
	 */
	protected static final Gson sGson = new Gson();

	/**
	 * A random id for each new set; fromStored replaces it with the saved id when one is present.
	 */
	protected UUID mId = UUID.randomUUID();
	protected String mName = "";
	protected boolean mFavorite;
	protected boolean mDefault;
	protected Icon mIconSmall;
	protected Selection.Mode mMode = Selection.Mode.Replace;
	protected String mModifier;
	protected String mReferenceClass;
	protected String mSelectorName;
	protected String mLimitToSubstrate;
	/**
	 * Creation commands go into the stored form, while filter objects added with addFilter exist
	 * only in memory; getFilters merges both.
	 */
	protected final List<String> mFilterCreationCmds = new ArrayList<>();
	protected final List<Selection.Filter> mFilters = new ArrayList<>();
	protected boolean mNetFilterConsidersConnectedNets;
	/**
	 * Loaded sets take the saved flag instead of this default, because fromStored copies the field
	 * directly.
	 */
	protected boolean mPointSelectsSingleItem = true;
	protected Selection.AreaMode mAreaMode = Selection.AreaMode.Touch;
	protected final PropertyFilters mPropertyFilters = new PropertyFilters();
	/**
	 * Not part of the stored form, but equals compares it.
	 */
	protected AGeom mSelArea;

	public SelectionCriteria() {
	}

	public UUID getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		// Trimming makes " a " and "a" the same name, and getByName and predicateName trim their
		// argument the same way.
		mName = name == null ? "" : name.trim();
	}

	public boolean getFavorite() {
		return mFavorite;
	}

	public void setFavorite(boolean f) {
		mFavorite = f;
	}

	//! true when this set is the default of its reference class
	public boolean getDefault() {
		return mDefault;
	}

	public Icon getIconSmall() {
		return mIconSmall;
	}

	public void setIconSmall(Icon icon) {
		mIconSmall = icon;
	}

	public Selection.Mode getMode() {
		return mMode;
	}

	public void setMode(Selection.Mode mode) {
		mMode = mode == null ? Selection.Mode.Replace : mode;
	}

	public void setMode(String mode) {
		Selection.Mode m = Selection.Mode.fromString(mode);
		// An unknown name logs a warning and keeps the current mode, whereas
		// setMode(Selection.Mode) maps null to Replace.
		if (m == null)
			ALog.logWarn("Unknown selection mode '%s'.", mode);
		else
			mMode = m;
	}

	public String getModifier() {
		return mModifier;
	}

	public void setModifier(String modifier) {
		// "<NONE>" is stored as null (no modifier); any other text, null included, is kept as
		// given.
		mModifier = "<NONE>".equals(modifier) ? null : modifier;
	}

	//! Java class name of the selected objects
	public String getReferenceClass() {
		return mReferenceClass;
	}

	public void setReferenceClass(String className) {
		mReferenceClass = className;
	}

	public String getSelectorName() {
		return mSelectorName;
	}

	public void setSelectorName(String name) {
		mSelectorName = name;
	}

	//! the selector descriptor: by name, else the first for the reference class, else the first known
	public Selector.Descriptor<?> getSelectorDesciptor() {
		Selector.Registry r = Selector.Registry.getDefault();
		// An unknown or null name falls back to the reference class, which getDescriptorForClass
		// matches by full or simple name. Failing that, the first registered descriptor is used,
		// and the result is null only when the registry is empty.
		Selector.Descriptor<?> d = r.getDescriptor(mSelectorName);
		if (d == null && mReferenceClass != null)
			d = r.getDescriptorForClass(mReferenceClass);
		if (d == null && !r.getDescriptors().isEmpty())
			d = r.getDescriptors().get(0);
		return d;
	}

	public String getLimitToSubstrate() {
		return mLimitToSubstrate;
	}

	//! key string of the only substrate searched, null: all
	public void setLimitToSubstrate(String substrateKey) {
		mLimitToSubstrate = substrateKey;
	}

	//! adds a script expression creating a Selection.Filter (e.g. "OrbitIO.getVisibleItemFilter()")
	public void addFilterCreationCmd(String cmd) {
		mFilterCreationCmds.add(cmd);
	}

	public void addFilter(Selection.Filter f) {
		if (f != null)
			mFilters.add(f);
	}

	public void clearFilters() {
		mFilterCreationCmds.clear();
		mFilters.clear();
	}

	//! the filters: those added and those the creation commands make
	public List<Selection.Filter> getFilters() {
		// Starts from a copy of the added filters, so callers may change the returned list. Every
		// command runs again on each call, so each call yields new filter objects.
		List<Selection.Filter> l = new ArrayList<>(mFilters);
		for (String cmd : mFilterCreationCmds) {
			try {
				Object f = Cp.exec(false, "%s", cmd);
				// A result that is not a Selection.Filter is logged and skipped; a
				// RuntimeException is logged and the remaining commands still run.
				if (f instanceof Selection.Filter)
					l.add((Selection.Filter) f);
				else
					ALog.logWarn("'%s' gives no selection filter.", cmd);
			} catch (RuntimeException e) {
				ALog.logError(e, "Filter command '%s' failed.", cmd);
			}
		}
		return l;
	}

	public boolean getNetFilterConsidersConnectedNets() {
		return mNetFilterConsidersConnectedNets;
	}

	public void setNetFilterConsidersConnectedNets(boolean b) {
		mNetFilterConsidersConnectedNets = b;
	}

	public boolean getPointSelectsSingleItem() {
		return mPointSelectsSingleItem;
	}

	public void setPointSelectsSingleItem(boolean b) {
		mPointSelectsSingleItem = b;
	}

	public Selection.AreaMode getAreaMode() {
		return mAreaMode;
	}

	public void setAreaMode(Selection.AreaMode mode) {
		mAreaMode = mode == null ? Selection.AreaMode.Touch : mode;
	}

	public void setAreaMode(String mode) {
		Selection.AreaMode m = Selection.AreaMode.fromString(mode);
		if (m == null)
			ALog.logWarn("Unknown area mode '%s'.", mode);
		else
			mAreaMode = m;
	}

	public String getPropertyFilterOperator() {
		return mPropertyFilters.getOperator();
	}

	public void setPropertyFilterOperator(String op) {
		mPropertyFilters.setOperator(op);
	}

	public void addPropertyFilter(String prop, String value) {
		// Values collect in a LinkedHashSet per property, so a repeated value is kept once and
		// values keep insertion order.
		mPropertyFilters.computeIfAbsent(prop, k -> new LinkedHashSet<>()).add(value);
	}

	public void clearPropertyFilters() {
		mPropertyFilters.clear();
	}

	public PropertyFilters getPropertyFilters() {
		return mPropertyFilters;
	}

	public AGeom getSelArea() {
		return mSelArea;
	}

	public void setSelArea(AGeom area) {
		mSelArea = area;
	}

	//! true when value passes the operator: "NotEquals" ("!=") passes when it equals none of the
	//! accepted values, the other operators when it matches one of them
	public static boolean matches(String op, String value, Collection<String> accepted) {
		// A null operator means "Equals", and a null value is compared as the empty string.
		String o = (op == null) ? "Equals" : op;
		String v = (value == null) ? "" : value;
		// Example: op "NotEquals", value "A", accepted {"A","B"} gives false; value "C" gives
		// true; an empty accepted collection gives true.
		if (o.equals("NotEquals") || o.equals("!="))
			return !accepted.contains(v);
		// Returns on the first accepted value that hits; with an empty collection every operator
		// other than the not-equal pair gives false.
		for (String a : accepted) {
			switch (o) {
			// Each accepted value is a substring to look for: value "VDD_CORE" passes with
			// accepted "VDD".
			case "contains":
				if (v.contains(a))
					return true;
				break;
			case "regex":
				// Pattern.matches needs the whole value to match: "N1.*" accepts "N12". A bad
				// pattern is logged and the loop goes on with the next value.
				try {
					if (Pattern.matches(a, v))
						return true;
				} catch (PatternSyntaxException e) {
					ALog.logWarn("Invalid pattern '%s'.", a);
				}
				break;
			// "Equals" and any unrecognized operator land here and need an exact, case-sensitive
			// match.
			default:
				if (a.equals(v))
					return true;
				break;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ saved criteria

	protected Stored toStored() {
		// Builds a new Stored on each call and copies the lists and sets, so changing the result
		// never touches this set; withoutId relies on that.
		Stored s = new Stored();
		s.id = mId.toString();
		s.name = mName;
		s.favorite = mFavorite;
		s.isDefault = mDefault;
		s.mode = mMode.name();
		s.modifier = mModifier;
		s.referenceClass = mReferenceClass;
		s.selectorName = mSelectorName;
		s.limitToSubstrate = mLimitToSubstrate;
		s.filterCmds = new ArrayList<>(mFilterCreationCmds);
		s.netFilterConsidersConnectedNets = mNetFilterConsidersConnectedNets;
		s.pointSelectsSingleItem = mPointSelectsSingleItem;
		s.areaMode = mAreaMode.name();
		s.operator = mPropertyFilters.getOperator();
		s.propertyFilters = new LinkedHashMap<>();
		mPropertyFilters.forEach((k, v) -> s.propertyFilters.put(k, new ArrayList<>(v)));
		return s;
	}

	protected static SelectionCriteria fromStored(Stored s) {
		// Goes through setName, setMode(Selection.Mode), setAreaMode(Selection.AreaMode) and
		// setPropertyFilterOperator, so null from fromString falls back to Replace or Touch and a
		// null operator to "Equals". An id that is not a UUID string makes UUID.fromString throw
		// IllegalArgumentException.
		SelectionCriteria c = new SelectionCriteria();
		if (s.id != null)
			c.mId = UUID.fromString(s.id);
		c.setName(s.name);
		c.mFavorite = s.favorite;
		c.mDefault = s.isDefault;
		c.setMode(Selection.Mode.fromString(s.mode));
		c.mModifier = s.modifier;
		c.mReferenceClass = s.referenceClass;
		c.mSelectorName = s.selectorName;
		c.mLimitToSubstrate = s.limitToSubstrate;
		if (s.filterCmds != null)
			c.mFilterCreationCmds.addAll(s.filterCmds);
		c.mNetFilterConsidersConnectedNets = s.netFilterConsidersConnectedNets;
		c.mPointSelectsSingleItem = s.pointSelectsSingleItem;
		c.setAreaMode(Selection.AreaMode.fromString(s.areaMode));
		c.setPropertyFilterOperator(s.operator);
		if (s.propertyFilters != null)
			s.propertyFilters.forEach((k, v) -> c.mPropertyFilters.put(k, new LinkedHashSet<>(v)));
		return c;
	}

	//! the saved criteria sets, in saved order
	public static List<SelectionCriteria> getSavedCriteria() {
		List<SelectionCriteria> l = new ArrayList<>();
		// A missing or empty setting gives an empty list.
		Object v = Settings.get(SETTINGS_GROUP, SETTING_SAVED, null);
		if (v == null || v.toString().isEmpty())
			return l;
		try {
			// Gson parses the whole array before any conversion, so unreadable JSON yields an
			// empty list; if fromStored throws on one entry, the sets converted before it are
			// returned.
			for (Stored s : sGson.fromJson(v.toString(), Stored[].class))
				l.add(fromStored(s));
		} catch (RuntimeException e) {
			ALog.logError(e, "Saved selection criteria could not be read.");
		}
		return l;
	}

	//! replaces the saved criteria sets
	public static void saveCriteria(List<SelectionCriteria> all) {
		// Writes the complete list, so any saved set left out of all is removed from the settings.
		List<Stored> l = new ArrayList<>();
		for (SelectionCriteria c : all)
			l.add(c.toStored());
		Settings settings = Settings.getSettings(SETTINGS_GROUP);
		settings.putSetting(SETTING_SAVED, sGson.toJson(l));
		settings.save();
	}

	//! a test for criteria sets with this name
	public static Predicate<SelectionCriteria> predicateName(String name) {
		String n = (name == null) ? "" : name.trim();
		return c -> c.getName().equals(n);
	}

	public static Optional<SelectionCriteria> getByName(String name) {
		String n = (name == null) ? "" : name.trim();
		// Every lookup parses the settings again and returns a new object; changes to it persist
		// only through saveCriteria or setDefault.
		return getSavedCriteria().stream().filter(c -> c.getName().equals(n)).findFirst();
	}

	public static Optional<SelectionCriteria> getSelectionCriteria(String id) {
		// Compares the string form of the id; a null id matches nothing.
		return getSavedCriteria().stream().filter(c -> c.getId().toString().equals(id)).findFirst();
	}

	public static List<SelectionCriteria> getFavorites() {
		List<SelectionCriteria> l = new ArrayList<>();
		for (SelectionCriteria c : getSavedCriteria())
			if (c.getFavorite())
				l.add(c);
		return l;
	}

	//! the default criteria set of a class (matched on the reference class)
	public static Optional<SelectionCriteria> getDefault(Class<?> c) {
		// Compares with the full name from Class.getName, so a set whose reference class holds a
		// simple name is not found here.
		return getSavedCriteria().stream()
				.filter(sc -> sc.getDefault() && c.getName().equals(sc.getReferenceClass())).findFirst();
	}

	//! makes sc the default of its reference class (saved)
	public static void setDefault(SelectionCriteria sc) {
		if (sc == null)
			return;
		// Works on a freshly loaded list. Each set sharing sc's reference class loses its mark,
		// and Objects.equals lets two null classes match.
		List<SelectionCriteria> all = getSavedCriteria();
		boolean found = false;
		for (SelectionCriteria c : all) {
			if (Objects.equals(c.getReferenceClass(), sc.getReferenceClass()))
				c.mDefault = false;
			// This check follows the clearing step, so the entry with sc's id ends up marked even
			// though it was just cleared.
			if (c.getId().equals(sc.getId())) {
				c.mDefault = true;
				found = true;
			}
		}
		// Only when sc was never saved is sc itself marked and appended; otherwise only its saved
		// copy changes.
		if (!found) {
			sc.mDefault = true;
			all.add(sc);
		}
		saveCriteria(all);
	}

	//! clears every default mark
	public static void resetDefaults() {
		List<SelectionCriteria> all = getSavedCriteria();
		for (SelectionCriteria c : all)
			c.mDefault = false;
		saveCriteria(all);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SelectionCriteria))
			return false;
		SelectionCriteria c = (SelectionCriteria) o;
		// toStored returns new objects, so withoutId changes neither set. Icon and added filter
		// objects play no part in equality.
		return sGson.toJson(withoutId(toStored())).equals(sGson.toJson(withoutId(c.toStored())))
				&& Objects.equals(mSelArea, c.mSelArea);
	}

	protected static Stored withoutId(Stored s) {
		s.id = null;
		return s;
	}

	//! by name, ignoring case
	@Override
	public int compareTo(SelectionCriteria o) {
		// Case-insensitive: "abc" sorts before "Bcd", and "Net" against "net" gives 0.
		return mName.compareToIgnoreCase(o.mName);
	}

	@Override
	public int hashCode() {
		// Uses only fields that are in the stored form equals compares, so equal sets always hash
		// alike.
		return Arrays.hashCode(new Object[] {mMode, mSelectorName, mReferenceClass, mAreaMode});
	}

	@Override
	public String toString() {
		return mName;
	}
}
