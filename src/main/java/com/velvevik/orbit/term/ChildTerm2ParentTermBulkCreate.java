package com.velvevik.orbit.term;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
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
 * Bulk create utility for creating/mapping parent terms from child terms
 *
 */
public class ChildTerm2ParentTermBulkCreate extends BulkCreate<Term> {
    /**
     * Selection strings for the child terms come from BulkHelper.TermStringGetter.
     */
    private static final BulkHelper.StringGetter<Term> DEFAULT_SELTECTED_STRING_GETTER = BulkHelper.TermStringGetter;
    private DevicePath mChildPathFromParent;

    /**
     *
     * Constructor
     *
     * @param childDev The child {@link Device}
     */
    public ChildTerm2ParentTermBulkCreate(Device childDev) {
        super(childDev, DEFAULT_SELTECTED_STRING_GETTER);
        // This is the path from the parent template down to the child device; labelTerm searches
        // descendant pins along it.
        mChildPathFromParent = new DevicePath(getParentDevT(),getChildDev());
    }

    @Override
    protected IterableIterator<Term> getSelectedItems() {
        return getChildDev().getTerms();
    }

    @Override
    protected void createAndMapItem(Term selectedItem, String newName) {
        // An existing parent term with the target name is reused as is, and its attributes are not
        // synced. Only a new term copies attributes from the child term.
        Term parentTerm = getParentDevT().getTerm(newName);
        if (parentTerm == null) {
            Net parentNet = getParentNet(selectedItem, newName);
            parentTerm = Term.create(newName, parentNet);
            parentTerm.syncAttribute(selectedItem);
        }
        // Mapping runs for new and reused parent terms alike, so the child term always ends up
        // mapped to the parent term's net.
        TermMap.mapChildTerm(getChildDev(), selectedItem, parentTerm.getNet());
        labelTerm(selectedItem, parentTerm);
    }

    private Net getParentNet(Term selectedItem, String newName) {
        DeviceTemplate parentDevT = getParentDevT();
        // The parent net is chosen in this order: the net the child term is already mapped to,
        // then a parent net named newName, then a new net that copies the child term's attributes.
        Net parentNet = TermMap.getParentNet(getChildDev(), selectedItem);
        if (parentNet == null) {
            parentNet = Net.get(parentDevT, newName);
        }
        if (parentNet == null) {
            parentNet = Net.create(parentDevT, newName);
            parentNet.syncAttribute(selectedItem);
        }
        return parentNet;
    }

    /**
     * Bump and ball pads under the child term's net get labelled with the parent term.
     */
    private void labelTerm(Term childTerm, Term parentTerm) {
        if (getChildDev().getIsSubstrate()) {
            // Hierpins are not labeled when the child device is a substrate
            return;
        }
        // Only bump/ball pads are labeled
        for (HierInst<PinTemplate> desHierPin : TermMap.getDescendantHierPins(mChildPathFromParent,
                childTerm.getNet(), true)) {
            PinTemplate pin = desHierPin.getDbObject();
            if (pin.getType() == PinTemplate.Type.BUMPPAD ||
                    pin.getType() == PinTemplate.Type.BALLPAD) {
                PinLabel childLabel = PinLabel.get(getChildDevT(), desHierPin.getPath(), pin, false);
                // A pin whose child label names a different term is skipped and gets no parent
                // label.
                if (childLabel != null && childLabel.getTerm() != null) {
                    // child has label
                    if (childLabel.getTerm() == childTerm) {
                        // only handle those child label term is the this term
                        PinLabel parentLabel = PinLabel.get(desHierPin.getPath(), desHierPin.getDbObject());
                        parentLabel.setTerm(parentTerm);
                    }
                    continue;
                }
                PinLabel parentLabel = PinLabel.get(desHierPin.getPath(), desHierPin.getDbObject());
                // An existing parent label is never overwritten here.
                if (parentLabel.getTerm() != null) {
                    // parent already has label
                    continue;
                }

                // to parent has label child doesn't have yet
                // determine if the pin could belongs to the same parent term
                // (1) only one top-most net in parent level
                // (2) the top-most net has only one term
                Set<Net> pinTopMostNet = TermMap.getTopMostNet(pin.getNet(),
                        desHierPin.getPath().getRelativePathFromAnchor(getChildDevT()));
                // A pin is labelled only when it resolves to exactly one top-most net that holds
                // exactly one term. Ambiguous pins stay unlabelled.
                if (pinTopMostNet.size() == 1 && pinTopMostNet.iterator().next().getTermsCount() == 1) {
                    parentLabel.setTerm(parentTerm);
                }
            }
        }

    }

}
