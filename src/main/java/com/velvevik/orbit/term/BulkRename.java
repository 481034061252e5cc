/*
 * Renames items of the child device's template with the names that BulkCreate derives. When the
 * new name is already held by another item that is itself selected and not yet handled, and whose
 * own new name differs, that holder is moved to a temporary name and its planned name stored. This
 * way chains such as a->b, b->c succeed. Otherwise the name counts as taken, and the selected item
 * is merged into the holder and deleted. renamedItem keeps handled items from being moved again.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.edaMgrs.NameGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class BulkRename<T extends DbObject> extends BulkCreate<T>
{
  /**
   * Source of the temporary names given to holders that are moved aside.
   */
  private final NameGenerator mTempNameGeneraotr = new NameGenerator("t");

  /**
   * Items whose final name is settled: each renamed item and each merge target.
   */
  private Set<T>                renamedItem        = new HashSet<T>();
  /**
   * Planned names for items moved to a temporary name; their current string no longer fits the
   * selector, so the name must be remembered.
   */
  private Map<T, String>        mItem2NewName    = new HashMap<T, String>();

  public BulkRename(Device childDev, BulkHelper.StringGetter<T> selectedStringGetter) {
    super(childDev, selectedStringGetter);
  }

  protected abstract void mergeAndDelete(T fromItem, T toItem);

  protected abstract void setNewName(T item, String newName);

  protected abstract T getExistItem(String name);

  @Override
  protected String getNewName(T item) {
    // Looked up first because a moved holder's display string is now its temporary name.
    String newName = mItem2NewName.get(item);
    if (newName == null) {
      return super.getNewName(item);
    }
    return newName;
  }

  @Override
  protected void createAndMapItem(T selectedItem, String newName) {
    String selectedItemStr = getSelectedItemStr(selectedItem);
    // An item whose derived name equals its current name is left alone and is not added to
    // renamedItem.
    if (selectedItemStr.equals(newName)) // no need to rename.
    {
      return;
    }
    // May rename the current holder of newName to a temporary name as a side effect, which frees
    // the name for setNewName below.
    if (isNameConflict(newName)) {
      ALog.flogWarn("Rename %s to an existing term name '%s'. Merge two terms.", selectedItemStr, newName);
      // The existing item survives and absorbs the selected one, so the existing item counts as
      // renamed.
      T existItem = getExistItem(newName);
      mergeAndDelete(selectedItem, existItem); // Directly merge it
      renamedItem.add(existItem);
    } else {
      setNewName(selectedItem, newName); // Directly rename it
      renamedItem.add(selectedItem);
    }
  }

  private boolean isNameConflict(String name) {
    // Example a->b, b->c with a handled first: b exists, is selected and not yet renamed, and
    // getNewName("b") gives "c", so b is stored with "c", renamed to a temporary name, and a takes
    // "b".
    T existItem = getExistItem(name);
    if (existItem == null) {
      return false;
    }
    if (isSelectedItemInclude(existItem) == true && renamedItem.contains(existItem) == false) {
      String newName = getNewName(name);
      // The holder would keep this same name, or gets no new name, so the two items must be
      // merged.
      if (newName == null || newName.equals(name)) {
        return true; // conflicted now
      } else {
        // Rename to a temp name.
        // It can prevent error like origin a->b,b->c
        mItem2NewName.put(existItem, newName);
        setNewName(existItem, mTempNameGeneraotr.next());
        return false; // rename to other name now.
      }
    } else {
      // The holder is excluded by the filters or already settled, so it keeps the name and a merge
      // follows.
      return true; // conflicted now
    }
  }
}
