/*
 * Moves each chosen term of the child template onto the net named by its new name, creating that
 * net when it is missing.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;

/**
 *
 * Bulk create utility for creating nets from terms
 *
 */
public class Term2NetBulkCreate extends BulkCreate<Term> {

    /**
     *
     * Constructor
     *
     * @param childDev The child {@link Device}
     */
    public Term2NetBulkCreate(Device childDev) {
        super(childDev, BulkHelper.TermStringGetter);
    }

    @Override
    protected IterableIterator<Term> getSelectedItems() {
        return (IterableIterator) getChildDevT().getTerms();
    }

    @Override
    protected void createAndMapItem(Term selectedItem, String newName) {
        String termNetName = selectedItem.getNet().getName();
        String termName = selectedItem.getName();

        // A term whose net has the same name may only keep that name; for example, term A on net A
        // with new name B logs an error and stays on A.
        if (termNetName.equals(termName)) {
            if (!termNetName.equals(newName)) {
                ALog.flogError("Invalid attempt to set term '%s' on net '%s'. Merge or rename net '%s'.",
                        termName, newName, termName);
                return;
            }
        }
        // A newly created net copies the term's attributes.
        Net newNameNet = Net.get(getChildDevT(), newName);
        if (newNameNet == null) {
            newNameNet = Net.create(getChildDevT(), newName);
            newNameNet.syncAttribute(selectedItem);
        }
        // The term is already on the target net, so nothing changes.
        if (selectedItem.getNet() == newNameNet) {
            return;
        }
        selectedItem.setNet(newNameNet);
    }

}
