/*
 * Connects each term of the child device to a parent net named by the BulkCreate rule applied to
 * the term's name. An existing net in the parent template with that name is reused, so several
 * child terms can end up on one net. Otherwise a new net is created and synced from the term's
 * attributes.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;

public class ChildTerm2ParentNetBulkCreate extends BulkCreate<Term>
{
  public ChildTerm2ParentNetBulkCreate(Device childDev) {
    super(childDev, BulkHelper.TermStringGetter);
  }

  @Override
  protected IterableIterator<Term> getSelectedItems() {
    return getChildDev().getTerms();
  }

  @Override
  protected void createAndMapItem(Term selectedItem, String newName) {
    DeviceTemplate parentDevT = getParentDevT();
    Net parentNet = parentDevT.getNet(newName);
    if (parentNet == null) {
      parentNet = Net.create(parentDevT, newName);
      // Attributes are copied only into nets created here; nets that already exist keep their own.
      parentNet.syncAttribute(selectedItem);
    }
    TermMap.mapChildTerm(getChildDev(), selectedItem, parentNet);
  }
}
