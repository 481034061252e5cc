package com.velvevik.acl.db;

import java.util.Objects;

//!
//! The key of an object within its DbClass. Its string form (the key string) joins the string
//! forms of the key fields with KEY_SEP; a referenced object contributes its own key string, so the
//! key of a Device under template "PKG" of substrate "S1" reads "S1|PKG|U1". Objects of a class
//! without key fields are keyed by their id in hexadecimal.
//!
public class PrimaryKey {
	public static final char KEY_SEP = '|';

	protected final DbClass mDbClass;
	protected final String mKeyStr;

	public PrimaryKey(DbClass dbc, String keyStr) {
		mDbClass = dbc;
		mKeyStr = keyStr;
	}

	public DbClass getDbClass() {
		return mDbClass;
	}

	public String getKeyStr() {
		return mKeyStr;
	}

	//! true when the text can be the value of a key field (no separator, no control character)
	public static boolean isValidField(String value) {
		if (value == null)
			return false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == KEY_SEP || Character.isISOControl(c))
				return false;
		}
		return true;
	}

	//! the text with each character a key field cannot hold replaced by '_'
	public static String getValidField(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			sb.append((c == KEY_SEP || Character.isISOControl(c)) ? '_' : c);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PrimaryKey))
			return false;
		PrimaryKey k = (PrimaryKey) o;
		return k.mDbClass == mDbClass && Objects.equals(k.mKeyStr, mKeyStr);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mKeyStr);
	}

	@Override
	public String toString() {
		return mKeyStr;
	}
}
