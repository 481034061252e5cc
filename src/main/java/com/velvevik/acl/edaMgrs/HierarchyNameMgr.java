package com.velvevik.acl.edaMgrs;

/**
 * Handling non-hierarchical cases as if they were the root of a hierarchy
 * (that happens to have no children).
 */
public class HierarchyNameMgr {
	private String mDivChar;
	
	public HierarchyNameMgr(String divChar) { mDivChar = divChar; }
	
	/**
	 * With divider "/", "a/b/c" gives "a"; a name without a divider is its own root.
	 */
	public String root(String fullName) {
		int firstDivChar = fullName.indexOf(mDivChar);
		if(firstDivChar == -1)
			return fullName;
		return fullName.substring(0, firstDivChar);
	}
	
	/**
	 * With "/", ("a/b/c", "c") gives "b" and ("a/b", "b") gives "a". Returns null when divider
	 * plus child is absent or starts the name.
	 */
	public String parent(String fullName, String childName) {
		String divPlusChild = mDivChar + childName;
		int childStartsAt = fullName.indexOf(divPlusChild);
		if(childStartsAt == -1)
			return null;
		
		int parentStartsAt = fullName.lastIndexOf(mDivChar, childStartsAt-1);
		
		if(parentStartsAt == -1) {
			// No divider before the child, so the parent, if any, is the root...
			if(childStartsAt > 0)
				return fullName.substring(0, childStartsAt);
			return null;
		}
		
		// The +1 assumes a one-character divider.
		return fullName.substring(parentStartsAt + 1, childStartsAt);
	}
	
	public String tail(String fullName) {
		int lastDivChar = fullName.lastIndexOf(mDivChar);
		if(lastDivChar == -1)
			return fullName;
		return fullName.substring(lastDivChar + 1);
	}
}
