package com.velvevik.acl.verilog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.APair;
import com.velvevik.acl.IterableIterator;

/**
 * Bus (bit indexed) names: "data[3]" is bit 3 of bus "data"; "data[7:0]" is a slice from msb 7
 * to lsb 0.
 */
public class VerilogSyntax {
	protected static final Pattern BUS_NAME = Pattern.compile("^(.+)\\[(\\d+)\\]$");
	protected static final Pattern NAME_SLICE = Pattern.compile("^(.+)\\[(\\d+)(:(\\d+))?\\]$");

	public static boolean isBusName(String name) {
		return name != null && BUS_NAME.matcher(name).matches();
	}

	/**
	 * The bus name and the bit of a bus name, e.g. "data[3]" gives ("data", 3); null for another
	 * name.
	 */
	public static APair<String, Long> parseBusName(String name) {
		if (name == null) {
			return null;
		}
		Matcher m = BUS_NAME.matcher(name);
		if (!m.matches()) {
			return null;
		}
		return APair.create(m.group(1), Long.parseLong(m.group(2)));
	}

	/**
	 * A pattern matching the bit names of the bus; group 1 is the bit.
	 */
	public static Pattern getBitIndexedNamePattern(String name) {
		return Pattern.compile(Pattern.quote(name) + "\\[(\\d+)\\]");
	}

	/**
	 * A matcher of a slice or bit name: group 1 the name, group 2 the msb, group 4 the lsb (null
	 * for a single bit).
	 */
	public static Matcher getNameSliceMatcher(String sliceName) {
		return NAME_SLICE.matcher(sliceName);
	}

	/** "name[msb:lsb]", or "name[msb]" when they are equal. */
	public static String formatNameSlice(String name, int msb, int lsb) {
		return msb == lsb ? String.format("%s[%d]", name, msb) : String.format("%s[%d:%d]", name, msb, lsb);
	}

	/**
	 * The bit names from bit 'from' to bit 'to' in that order, e.g. ("d", 2, 0) gives d[2], d[1],
	 * d[0].
	 */
	public static IterableIterator<String> getBitIndexedNames(String name, int from, int to) {
		List<String> names = new ArrayList<>();
		int step = from <= to ? 1 : -1;
		for (int i = from;; i += step) {
			names.add(String.format("%s[%d]", name, i));
			if (i == to) {
				break;
			}
		}
		return AIterableItr.itr(names);
	}
}
