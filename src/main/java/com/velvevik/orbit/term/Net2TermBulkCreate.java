/*
 * Creates a term for each net of the target device template that the bulk operation picks, then
 * labels the bump and ball pad pins beneath that net with the new term. getSelectedItems offers
 * the template's nets, createAndMapItem turns one net and its new name into a term, and labelTerm
 * finds the pins below the net through mDevTPath.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.Set;

/**
 *
 * Bulk create utility for creating terms from nets
 *
 */
public class Net2TermBulkCreate extends BulkCreate<Net> {
    /**
     * Path anchored at the target template, built once in the constructor and reused by labelTerm
     * to find the pins below a net.
     */
    private DevicePath mDevTPath;

    /**
     *
     * Constructor
     *
     * @param tergetDev The target {@link Device}
     */
    public Net2TermBulkCreate(Device tergetDev) {
        super(tergetDev, BulkHelper.NetStringGetter);
        mDevTPath = new DevicePath(getChildDevT());
    }


    @Override
    protected IterableIterator<Net> getSelectedItems() {
        return getChildDevT().getNets(false);
    }

    @Override
    protected void createAndMapItem(Net selectedItem, String newName) {
        // NC nets are skipped, and so are names already held by a term in the template, so a
        // repeated run adds no duplicate terms.
        if (!selectedItem.isNC() && getChildDevT().getTerm(newName) == null) {
            Term term = Term.create(newName, selectedItem);
            term.syncAttribute(selectedItem);
            labelTerm(selectedItem, term);
        }
    }
    private void labelTerm(Net net, Term term) {
        // Only bump/ball pads are labeled
        for (HierInst<PinTemplate> desHierPin : TermMap.getDescendantHierPins(mDevTPath, net,true)) {
            PinTemplate pin = desHierPin.getDbObject();
            if (pin.getType() == PinTemplate.Type.BUMPPAD ||
                    pin.getType() == PinTemplate.Type.BALLPAD) {
                PinLabel label = PinLabel.get(getChildDevT(), desHierPin.getPath(), pin);
                if (label.getTerm() == null) {
                    Set<Net> pinTopMostNet = TermMap.getTopMostNet(pin.getNet(), desHierPin.getPath());
                    // The pin gets this term only when its net rises to a single top-most net that
                    // has exactly one term; two top-most nets, or one net with several terms,
                    // leave the label empty.
                    if (pinTopMostNet.size() == 1 && pinTopMostNet.iterator().next().getTermsCount() == 1) {
                        label.setTerm(term);
                    }
                }
            }
        }
    }
}
