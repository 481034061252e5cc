package com.velvevik.acl;

import org.apache.commons.lang3.StringEscapeUtils;

//!
//! Escaping of text that is put into generated script code.
//!
public class AStringEscape {

	private AStringEscape() {
	}

	//!
	//! the text as the contents of a Java string literal (backslashes, quotes, control and
	//! non-ASCII characters escaped)
	//!
	public static String escapeJavaString(String s) {
		return StringEscapeUtils.escapeJava(s);
	}

	//!
	//! code with every non-ASCII character written as a \\uXXXX escape, so it stays the same code
	//! when read back
	//!
	public static String escapeJavaCode(Object code) {
		if (code == null)
			return null;
		String s = code.toString();
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String escapeJavaCode(String code) {
		return escapeJavaCode((Object) code);
	}

	//!
	//! the text with each double quote preceded by a backslash
	//!
	public static String escapeDoubleQuotes(Object o) {
		return o == null ? null : o.toString().replace("\"", "\\\"");
	}
}
