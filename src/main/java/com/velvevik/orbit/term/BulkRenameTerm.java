/*
 * Applies BulkRename to the terms of the child device's template, matching and looking them up by
 * term name; on a conflict the renamed term is merged into the existing term of that name.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Term;

public class BulkRenameTerm extends BulkRename<Term>
{
  public BulkRenameTerm(Device childDev) {
    super(childDev, BulkHelper.TermStringGetter);
  }

  @Override
  protected void mergeAndDelete(Term fromItem, Term toItem) {
    toItem.mergeAndDelete(fromItem);
  }

  @Override
  protected IterableIterator<Term> getSelectedItems() {
    return (IterableIterator) this.getChildDevT().getTerms();
  }

  @Override
  protected void setNewName(Term item, String newName) {
    item.setName(newName);
  }

  @Override
  protected Term getExistItem(String name) {
    return this.getChildDevT().getTerm(name);
  }
}
