/*
 * Maps nets of the child device's parent template onto the child device's terms by name. Each net
 * name supplies the captures that pick which child terms it matches. A match connects the term to
 * that net through TermMap.mapChildTerm, and nets that report isUnused are skipped.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;

import java.util.List;

public class BulkMapNetTerm extends BulkMap<Net, Term>
{
  /**
   * Filled on the first call and then reused, so terms added to the child after that call are not
   * seen by this instance.
   */
  private List<Term>              mChildTerms; // cached the child terms

  public BulkMapNetTerm(Device childDev) {
    super(childDev);
  }

  @Override
  protected IterableIterator<Net> getSelectedItems() {
    // Raw cast so that the parent's net collection can be returned as IterableIterator<Net>.
    return (IterableIterator) getChildDev().getParent().getNets();
  }

  @Override
  protected List<Term> getMatchedItems() {
    if (this.mChildTerms == null) {
      this.mChildTerms = AUtil.arrayList(getChildDev().getTerms());
    }
    return this.mChildTerms;
  }

  @Override
  protected void mapItem(Net selectedItem, Term matchedItem) {
    // Nets marked unused still take part in matching but never get terms mapped to them.
    if (selectedItem.isUnused()) {
      return;
    }
    TermMap.mapChildTerm(getChildDev(), matchedItem, selectedItem);
  }

  @Override
  protected String getSelectedItemStr(Net selectedItem) {
    return BulkHelper.NetStringGetter.getShowedStr(null, selectedItem);
  }

  @Override
  protected String getMatchedItemStr(Term matchedItem) {
    return BulkHelper.TermStringGetter.getShowedStr(null, matchedItem);
  }
}
