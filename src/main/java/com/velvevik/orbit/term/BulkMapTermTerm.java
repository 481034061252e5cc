/*
 * Maps terms of the child device's parent template onto the child device's terms by name. Each
 * parent term name supplies the captures that pick matching child terms. Each matching child term
 * is then connected, through TermMap.mapChildTerm, to the net that the parent term sits on, not to
 * the parent term itself.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;

import java.util.List;

public class BulkMapTermTerm extends BulkMap<Term, Term>
{
  /**
   * Filled on the first call and then reused across all selected items and later runs of this
   * instance.
   */
  private List<Term>              mChildTerms; // cached the child terms

  public BulkMapTermTerm(Device childDev) {
    super(childDev);
  }

  @Override
  protected IterableIterator<Term> getSelectedItems() {
    return (IterableIterator) getChildDev().getParent().getTerms();
  }

  @Override
  protected List<Term> getMatchedItems() {
    if (this.mChildTerms == null) {
      this.mChildTerms = AUtil.arrayList(getChildDev().getTerms());
    }
    return this.mChildTerms;
  }

  @Override
  protected void mapItem(Term selectedItem, Term matchedItem) {
    // The child term is mapped to the parent term's net; the parent term only chooses which net
    // that is.
    final Net parentNet = selectedItem.getNet();
    TermMap.mapChildTerm(getChildDev(), matchedItem, parentNet);
  }

  @Override
  protected String getSelectedItemStr(Term selectedItem) {
    return BulkHelper.TermStringGetter.getShowedStr(null, selectedItem);
  }

  @Override
  protected String getMatchedItemStr(Term matchedItem) {
    return BulkHelper.TermStringGetter.getShowedStr(null, matchedItem);
  }
}
