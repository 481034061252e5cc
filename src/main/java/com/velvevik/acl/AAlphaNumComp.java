package com.velvevik.acl;

import java.util.Comparator;

//!
//! Alphanumeric ("natural") order of the texts of objects: runs of digits compare by their
//! value, the rest case-insensitively, so "d2" comes before "d10". null comes first.
//!
public class AAlphaNumComp implements Comparator<Object> {
	private static final AAlphaNumComp sInstance = new AAlphaNumComp();

	public static AAlphaNumComp get() {
		return sInstance;
	}

	@Override
	public int compare(Object a, Object b) {
		return comp(a, b);
	}

	public static int comp(Object a, Object b) {
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		return comp(a.toString(), b.toString());
	}

	public static int comp(String s1, String s2) {
		if (s1 == s2)
			return 0;
		if (s1 == null)
			return -1;
		if (s2 == null)
			return 1;
		int i1 = 0, i2 = 0;
		int n1 = s1.length(), n2 = s2.length();
		while (i1 < n1 && i2 < n2) {
			char c1 = s1.charAt(i1);
			char c2 = s2.charAt(i2);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int e1 = i1, e2 = i2;
				while (e1 < n1 && Character.isDigit(s1.charAt(e1)))
					e1++;
				while (e2 < n2 && Character.isDigit(s2.charAt(e2)))
					e2++;
				// compare the values without leading zeros: longer is bigger, else digit by digit
				int z1 = i1, z2 = i2;
				while (z1 < e1 - 1 && s1.charAt(z1) == '0')
					z1++;
				while (z2 < e2 - 1 && s2.charAt(z2) == '0')
					z2++;
				int len1 = e1 - z1, len2 = e2 - z2;
				if (len1 != len2)
					return len1 - len2;
				for (int k = 0; k < len1; k++) {
					int d = s1.charAt(z1 + k) - s2.charAt(z2 + k);
					if (d != 0)
						return d;
				}
				i1 = e1;
				i2 = e2;
			} else {
				int d = Character.toLowerCase(c1) - Character.toLowerCase(c2);
				if (d != 0)
					return d;
				i1++;
				i2++;
			}
		}
		if (i1 < n1 || i2 < n2)
			return (n1 - i1) - (n2 - i2);
		// equal apart from case and leading zeros: fall back to the plain order
		return s1.compareTo(s2);
	}
}
