/*
 * For each term of the parent template, finds or creates a child term with the chosen name in the
 * child template and maps it to the parent term's net.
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
 * Bulk create utility for creating child terms from parent terms
 *
 */
public class ParentTerm2ChildTermBulkCreate extends BulkCreate<Term> {

    /**
     *
     * Constructor
     *
     * @param childDev The child {@link Device}
     */
    public ParentTerm2ChildTermBulkCreate(Device childDev) {
        super(childDev, BulkHelper.TermStringGetter);
    }

    @Override
    protected IterableIterator<Term> getSelectedItems() {
        return (IterableIterator) getParentDevT().getTerms();
    }

    @Override
    protected void createAndMapItem(Term selectedItem, String newName) {
        DeviceTemplate childDevT = getChildDevT();
        Term childTerm = childDevT.getTerm(newName);
        // An existing child term is reused unchanged; otherwise a child net of that name is reused
        // or created, and each new object copies the parent term's attributes.
        if (childTerm == null) {
            Net childNet = childDevT.getNet(newName);
            if (childNet == null) {
                childNet = Net.create(childDevT, newName);
                childNet.syncAttribute(selectedItem);
            }
            childTerm = Term.create(newName, childNet);
            childTerm.syncAttribute(selectedItem);
        }
        // The map joins a child term to a parent net, so the parent term's net is used; a term
        // with no net is not mapped, and with assertions enabled this throws an AssertionError.
        Net parentNet = selectedItem.getNet();
        if (parentNet != null) {
            TermMap.mapChildTerm(getChildDev(), childTerm, parentNet);
        } else {
            assert false;
        }
    }

}
