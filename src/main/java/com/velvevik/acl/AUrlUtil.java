package com.velvevik.acl;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class AUrlUtil {

	/** One item of a query string: "name=value", or a bare "name" with a null value. */
	public static class NameVal {
		protected final String mName;
		protected final String mValue;

		public NameVal(String name, String value) {
			mName = name;
			mValue = value;
		}

		public String getName() {
			return mName;
		}

		public String getValue() {
			return mValue;
		}

		@Override
		public String toString() {
			return mValue == null ? mName : mName + "=" + mValue;
		}
	}

	/**
	 * UTF-8 URL encoding with spaces as "%20", e.g. "Net Map" gives "Net%20Map"; null (a menu item
	 * without a name) gives "".
	 */
	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * The decoded items of a query such as "a=1&b&c=x%20y", in order.
	 */
	public static LinkedList<NameVal> parseQueryString(String query) {
		LinkedList<NameVal> res = new LinkedList<>();
		if (query == null || query.isEmpty()) {
			return res;
		}
		for (String item : query.split("&")) {
			if (item.isEmpty()) {
				continue;
			}
			int eq = item.indexOf('=');
			if (eq < 0) {
				res.add(new NameVal(decode(item), null));
			} else {
				res.add(new NameVal(decode(item.substring(0, eq)), decode(item.substring(eq + 1))));
			}
		}
		return res;
	}
}
