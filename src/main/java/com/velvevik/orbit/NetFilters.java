package com.velvevik.orbit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;

/**
 * The net filters the application offers (net lists, bulk mapping, the default net filter of the
 * user preferences), looked up by name.
 */
public class NetFilters implements Iterable<DeviceTemplate.NetFilter> {

	//! a filter with a fixed name and test
	public static class NamedFilter implements DeviceTemplate.NetFilter {
		private final String mName;
		private final String mDescription;
		private final java.util.function.Predicate<Net> mTest;

		public NamedFilter(String name, java.util.function.Predicate<Net> test) {
			this(name, name, test);
		}

		public NamedFilter(String name, String description, java.util.function.Predicate<Net> test) {
			mName = name;
			mDescription = description;
			mTest = test;
		}

		@Override
		public String getName() {
			return mName;
		}

		//! the tool tip text of the filter
		@Override
		public String getDescription() {
			return mDescription;
		}

		//! a script expression giving this filter (looked up by name)
		@Override
		public String getScriptRef() {
			return String.format("new com.velvevik.orbit.NetFilters().getFilter(\"%s\")", esc(mName));
		}

		@Override
		public boolean include(Net net) {
			return net != null && mTest.test(net);
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	//! every net
	public static class AllFilter extends NamedFilter {
		public AllFilter() {
			super("All Nets", "Shows every net", n -> true);
		}
	}

	/**
	 * Nets whose name matches a regular expression (the whole name, or a part when partial). When
	 * asked, the groups captured by each included net are kept, in the order of the nets.
	 */
	public static class RegexNetFilter implements DeviceTemplate.NetFilter {
		private final Pattern mPattern;
		private final boolean mPartial;
		private boolean mSaveCapturedValues;
		private final List<List<String>> mCaptured = new ArrayList<>();

		public RegexNetFilter(String regex, int flags, boolean partial) {
			mPattern = Pattern.compile(regex, flags);
			mPartial = partial;
		}

		public void setSaveCapturedValues(boolean save) {
			mSaveCapturedValues = save;
			mCaptured.clear();
		}

		//! for each net included since setSaveCapturedValues(true): its captured groups 1..n
		public List<List<String>> getCapturedValues() {
			return mCaptured;
		}

		@Override
		public String getName() {
			return "Regex: " + mPattern.pattern();
		}

		@Override
		public String getDescription() {
			return String.format("Nets whose name %s the regular expression '%s'", mPartial ? "contains a match of" : "matches",
					mPattern.pattern());
		}

		//! a script expression making the same filter
		@Override
		public String getScriptRef() {
			return String.format("new com.velvevik.orbit.NetFilters.RegexNetFilter(\"%s\", %d, %b)",
					esc(mPattern.pattern()), mPattern.flags(), mPartial);
		}

		@Override
		public boolean include(Net net) {
			if (net == null)
				return false;
			Matcher m = mPattern.matcher(net.getName());
			boolean ok = mPartial ? m.find() : m.matches();
			if (ok && mSaveCapturedValues) {
				List<String> groups = new ArrayList<>();
				for (int i = 1; i <= m.groupCount(); i++)
					groups.add(m.group(i));
				mCaptured.add(groups);
			}
			return ok;
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	//! s as the inside of a script string literal
	protected static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static final DeviceTemplate.NetFilter ALL = new AllFilter();

	public static final DeviceTemplate.NetFilter NOT_UNUSED = new NamedFilter("Used Nets",
			"Shows every net except the " + DeviceTemplate.NET_UNUSED_NAME + " net", n -> !n.isUnused());

	//! nets that reach outside their template through a term
	public static final DeviceTemplate.NetFilter EXTERNAL_PORTS = new NamedFilter("External Ports",
			"Shows the nets that reach outside their template through a term", n -> n.getTermsCount() > 0);

	//! nets with a term that also hold pins of their own template
	public static final DeviceTemplate.NetFilter EXTERNAL_PORTS_ON_SUBSTRATE = new NamedFilter(
			"External Ports on Substrate", "Shows the nets with a term that also hold pins of their own template",
			n -> n.getTermsCount() > 0 && n.getPinCount() > 0);

	public static final DeviceTemplate.NetFilter DEFAULT = NOT_UNUSED;

	protected final List<DeviceTemplate.NetFilter> mFilters = new ArrayList<>();

	public NetFilters() {
		mFilters.add(ALL);
		mFilters.add(NOT_UNUSED);
		mFilters.add(EXTERNAL_PORTS);
		mFilters.add(EXTERNAL_PORTS_ON_SUBSTRATE);
	}

	@Override
	public Iterator<DeviceTemplate.NetFilter> iterator() {
		return mFilters.iterator();
	}

	//! the filter named name, or DEFAULT when there is none
	public DeviceTemplate.NetFilter getFilter(String name) {
		for (DeviceTemplate.NetFilter f : mFilters)
			if (f.getName().equals(name))
				return f;
		return DEFAULT;
	}

	//! the same filter (by identity, or by name); null is the same as ALL
	public static boolean equals(DeviceTemplate.NetFilter a, DeviceTemplate.NetFilter b) {
		if (a == b)
			return true;
		String na = a == null ? ALL.getName() : a.getName();
		String nb = b == null ? ALL.getName() : b.getName();
		return Objects.equals(na, nb);
	}

	//! the nets that filter includes (all when it is null), in order
	public static List<Net> filter(Collection<Net> nets, DeviceTemplate.NetFilter filter) {
		List<Net> res = new ArrayList<>();
		for (Net n : nets)
			if (filter == null || filter.include(n))
				res.add(n);
		return res;
	}
}
