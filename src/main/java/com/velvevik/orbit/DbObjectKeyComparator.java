/*
 * Orders db objects by their key strings, using String.compareTo on getKeyStr, so ordering is
 * lexicographic.
 */
package com.velvevik.orbit;

import com.velvevik.acl.db.DbObject;

import java.util.Comparator;

public class DbObjectKeyComparator implements Comparator<DbObject> {
  @Override public int compare(DbObject o1, DbObject o2) {
    String k1 = o1.getKeyStr();
    String k2 = o2.getKeyStr();
    return k1.compareTo(k2);
  }
}
