/*
 * Maps selected items to matched items by name patterns. For each selected item that passes the
 * selected filters, execute matches its string against the selector pattern and formats the
 * captures into the matched-regex template. That gives a literal-quoted pattern for this item, and
 * the item is mapped to every matched item that passes the matched filters and whose string fully
 * matches the pattern. Example: selector "(.*)_P" and template "{1}_N" on "CLK_P" map it to an
 * item named exactly "CLK_N". Call setSelectorPattern and setMatchedPattern before execute.
 */
package com.velvevik.orbit.term;

import com.google.common.base.Stopwatch;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.orbit.ui.netlist_editor.ItemFilters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class BulkMap<J, K>
{
  private Device             mChildDev;

  private Pattern            mSelectorPattern;
  /**
   * Kept as text, not compiled, because each selected item's captures are substituted into it
   * before compiling.
   */
  private String             mMatchedRegex;
  private int                mMatchedRegexFlags;
  private List<ItemFilters.ItemFilter<J>> mSelectedItemFilters   = new ArrayList<ItemFilters.ItemFilter<J>>();
  private List<ItemFilters.ItemFilter<K>> mMatchedItemFilters = new ArrayList<ItemFilters.ItemFilter<K>>();

  public BulkMap(Device childDev) {
    this.mChildDev = childDev;
  }

  public void setSelectorPattern(String regex, int regexFlags) {
    this.mSelectorPattern = Pattern.compile(regex, regexFlags);
  }

  public void setMatchedPattern(String regex, int regexFlags) {
    this.mMatchedRegex = regex;
    this.mMatchedRegexFlags = regexFlags;
  }

  public void addSelectedItemFilter(ItemFilters.ItemFilter<J> itemFilter) {
    this.mSelectedItemFilters.add(itemFilter);
  }

  public void addMatchedItemFilter(ItemFilters.ItemFilter<K> itemFilter) {
    this.mMatchedItemFilters.add(itemFilter);
  }

  protected abstract IterableIterator<J> getSelectedItems();

  protected abstract List<K> getMatchedItems();

  protected abstract String getSelectedItemStr(J item);

  protected abstract String getMatchedItemStr(K item);

  protected abstract void mapItem(J selectedItem, K matchedItem);

  public void execute() {
    final Stopwatch timer = Stopwatch.createStarted();
    for (J selectedItem : getSelectedItems()) {
      if (isSelectedItemInclude(selectedItem) == false) {
        continue;
      }
      String refStr = getSelectedItemStr(selectedItem);
      // Null when the item string or either pattern is missing, or when the built regex fails to
      // format or compile.
      Pattern matcherPattern = BulkHelper.getMatchedPattern(mSelectorPattern, refStr, mMatchedRegex, mMatchedRegexFlags);
      if (matcherPattern == null) {
        ALog.logError("Error matching pattern %s", mMatchedRegex);
        // Ends the whole run at the first failure; mappings made for earlier selected items stay
        // in place.
        return; // Error matched regular expression !!!
      }
      // Asked for again for every selected item, which is why the subclasses cache this list.
      for (K i : getMatchedItems()) {
        if (isMatchedItemInclude(i) == false) {
          continue;
        }
        // Requires a full match of the matched item's string, not a substring hit.
        if (matcherPattern.matcher(getMatchedItemStr(i)).matches() == false) {
          continue;
        }
        // One selected item can map to several matched items, and a matched item can be mapped
        // again by a later selected item.
        mapItem(selectedItem, i); // Item matched
      }
    }
    timer.stop();
    ALog.logDebug("Bulk map in : %s", timer);
  }

  protected Device getChildDev() {
    return mChildDev;
  }

  protected DeviceTemplate getParentDevT() {
    return mChildDev.getParent();
  }

  protected boolean isSelectedItemInclude(J selectedItem) {
    return ItemFilters.isInclude(mSelectedItemFilters, selectedItem);
  }

  protected boolean isMatchedItemInclude(K item) {
    return ItemFilters.isInclude(mMatchedItemFilters, item);
  }
}
