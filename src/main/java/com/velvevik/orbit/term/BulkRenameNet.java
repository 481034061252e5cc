/*
 * Applies BulkRename to the nets of the child device's template, matching and looking them up by
 * net name; on a conflict the renamed net is merged into the existing net of that name.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;

public class BulkRenameNet extends BulkRename<Net>
{
  public BulkRenameNet(Device childDev) {
    super(childDev, BulkHelper.NetStringGetter);
  }

  @Override
  protected void mergeAndDelete(Net fromItem, Net toItem) {
    toItem.mergeAndDelete(fromItem);
  }

  @Override
  protected IterableIterator<Net> getSelectedItems() {
    return (IterableIterator) this.getChildDevT().getNets();
  }

  @Override
  protected void setNewName(Net item, String newName) {
    item.setName(newName);
  }

  @Override
  protected Net getExistItem(String name) {
    return this.getChildDevT().getNet(name);
  }
}
