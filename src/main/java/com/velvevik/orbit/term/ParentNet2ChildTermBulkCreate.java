/*
 * For each parent net, finds or creates a child term with the chosen name in the child device's
 * template and maps it to that parent net.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;

/**
 *
 * Bulk create utility for creating child terms from parent nets
 *
 */
public class ParentNet2ChildTermBulkCreate extends BulkCreate<Net>{

    /**
     *
     * Constructor
     *
     * @param childDev The child {@link Device}
     */
    public ParentNet2ChildTermBulkCreate(Device childDev) {
        super(childDev, BulkHelper.NetStringGetter);
    }

    @Override
    protected IterableIterator<Net> getSelectedItems() {
        return (IterableIterator) getParentDevT().getNets();
    }

    @Override
    protected void createAndMapItem(Net selectedItem, String newName) {
        // NC nets get no child term and no mapping.
        if (selectedItem.isNC()) {
            return;
        }
        DeviceTemplate childDevT = getChildDevT();
        Term childTerm = childDevT.getTerm(newName);
        // An existing child term is reused as it is; otherwise a child net of that name is reused
        // or created, and each new net or term copies the parent net's attributes.
        if (childTerm == null) {
            Net childNet = childDevT.getNet(newName);
            if (childNet == null) {
                childNet = Net.create(childDevT, newName);
                childNet.syncAttribute(selectedItem);
            }
            childTerm = Term.create(newName, childNet);
            childTerm.syncAttribute(selectedItem);
        }
        TermMap.mapChildTerm(getChildDev(), childTerm, selectedItem);
    }


}
