/*
 * Runs one bulk create or map pass over items that a subclass supplies. execute walks the items,
 * keeps those that the registered selected-item filters accept through ItemFilters.isInclude, and
 * builds each new name from the item's display string. The StringGetter gives that string, the
 * selector pattern captures from it, and the new-name template formats the captures. Each item
 * with a non-empty name goes to the subclass's createAndMapItem. Set both patterns before execute:
 * with no selector pattern the captures are empty, so every name is null and nothing is created.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.orbit.ui.netlist_editor.ItemFilters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class BulkCreate<J>
{
  private Device               mChildDev;
  /**
   * Compiled at once by setSelectorPattern, so a bad regex throws PatternSyntaxException from that
   * setter rather than from execute.
   */
  private Pattern                mSelectorPattern;
  /**
   * MessageFormat template in which {0} is the whole selector match and {1}.. are its groups.
   */
  private String                 mNewNameRegex;
  private BulkHelper.StringGetter<J>        mSelectedStringGetter;
  private List<ItemFilters.ItemFilter<J>>    mSelectedItemFilters   = new ArrayList<ItemFilters.ItemFilter<J>>();

  public BulkCreate(Device childDev, BulkHelper.StringGetter<J> selectedStringGetter) {
    mChildDev = childDev;
    mSelectedStringGetter = selectedStringGetter;
  }

  public void setSelectorPattern(String regex, int regexFlags) {
    mSelectorPattern = Pattern.compile(regex, regexFlags);
  }

  public void setNewNamePattern(String regex) {
    mNewNameRegex = regex;
  }

  public void setSelectedStringGetter(BulkHelper.StringGetter<J> selectedStringGetter) {
    mSelectedStringGetter = selectedStringGetter;
  }

  public void addSelectedItemFilter(ItemFilters.ItemFilter<J> itemFilter) {
    mSelectedItemFilters.add(itemFilter);
  }

  public void execute() {
    for (J selectedItem : AUtil.arrayList(getSelectedItems())) {
      if (isSelectedItemInclude(selectedItem) == false) {
        continue;
      }
      String newName = getNewName(selectedItem);
      // A null name means the display string did not fully match the selector or the template
      // could not be formatted; an empty name is skipped as well.
      if (newName == null || newName.isEmpty()) {
        continue;
      }
      createAndMapItem(selectedItem, newName);
    }
  }

  protected abstract IterableIterator<J> getSelectedItems();

  protected abstract void createAndMapItem(J selectedItem, String newName);

  /**
   * Checks the item against every filter added with addSelectedItemFilter; subclasses such as
   * BulkRename also use it to test items that were not iterated.
   */
  protected boolean isSelectedItemInclude(J selectedItem) {
    return ItemFilters.isInclude(mSelectedItemFilters, selectedItem);
  }

  /**
   * You can override me.
   */
  protected String getNewName(J item) {
    // Example: selector "A(\d+)" and template "B{1}" turn display string "A12" into captures
    // ["A12","12"] and then into "B12".
    String refStr = getSelectedItemStr(item);
    return getNewName(refStr);
  }

  protected String getNewName(String refStr) {
    return BulkHelper.getNewName(mSelectorPattern, refStr, mNewNameRegex);
  }

  protected Device getChildDev() {
    return mChildDev;
  }

  protected DeviceTemplate getChildDevT() {
    return mChildDev.getTemplate();
  }

  protected DeviceTemplate getParentDevT() {
    return mChildDev.getParent();
  }

  protected String getSelectedItemStr(J selectedItem) {
    // Passes the child device as owner, so getters that need context, such as the parent-net
    // getter, can resolve the item.
    return mSelectedStringGetter.getShowedStr(mChildDev, selectedItem);
  }
}
