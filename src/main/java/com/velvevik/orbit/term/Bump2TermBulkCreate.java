/*
 * Bulk version of Bump2Term: iterates the children of the child device's template that
 * DeviceFilters.FILTER_BUMP accepts and derives each term name from the bump's device name by
 * default. Each bump goes to Bump2Term.execute with the term chosen for its template: one set
 * through setBumpTerm, otherwise the template's own getTerm().
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.DeviceFilters;
import com.velvevik.orbit.util.OrbitValidator;

import java.util.HashMap;
import java.util.Map;

public class Bump2TermBulkCreate extends BulkCreate<Device>
{
  private static final BulkHelper.StringGetter<Device>  DEFAULT_SELECTED_STRING_GETTER = BulkHelper.BumpStringGetter;

  /**
   * Per-template override of which bump term is used; an entry is only added after OrbitValidator
   * accepts the term for that template.
   */
  private final Map<DeviceTemplate, Term> mBumpDevT2BumpTerm      = new HashMap<DeviceTemplate, Term>();

  public Bump2TermBulkCreate(Device tergetDev) {
    super(tergetDev, DEFAULT_SELECTED_STRING_GETTER);
  }

  public void setBumpTerm(DeviceTemplate bumpDevT, Term bumpTerm) {
    OrbitValidator.validateOwner(bumpDevT, bumpTerm);
    mBumpDevT2BumpTerm.put(bumpDevT, bumpTerm);
  }

  @Override
  protected IterableIterator<Device> getSelectedItems() {
    return getChildDevT().getChildren(DeviceFilters.FILTER_BUMP);
  }

  @Override
  protected void createAndMapItem(Device selectedItem, String newName) {
    DeviceTemplate bumpDevT = selectedItem.getTemplate();
    // Templates with no setBumpTerm entry fall back to their own single term.
    Term bumpTerm = mBumpDevT2BumpTerm.getOrDefault(bumpDevT, bumpDevT.getTerm());
    Bump2Term.execute(selectedItem, bumpTerm, newName);
  }
}
