/*
 * Records which A-side nets touch which B-side nets through the pin maps of one contact layer,
 * indexed in both directions. Both maps are filled once in the constructor, so later pin map
 * changes are not reflected. A lookup returns null for a net that no pin map mentions.
 */
package com.velvevik.orbit.automation.contact_sync;

import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ContactSnapshot {
    private ContactLayer mContactLayer;
    private final Map<Net, Set<Net>> mNetA2NetB = new HashMap<>();
    private final Map<Net, Set<Net>> mNetB2NetA = new HashMap<>();

    public static ContactSnapshot create(ContactLayer contactLayer) {
        // A null layer trips the assert when assertions are enabled and otherwise returns null, so
        // callers must handle null.
        if (contactLayer == null) {
            assert (false);
            return null;
        }
        return new ContactSnapshot(contactLayer);
    }

    private ContactSnapshot(ContactLayer contactLayer) {
        mContactLayer = contactLayer;

        init();
    }

    public ContactLayer getContactLayer() {
        return mContactLayer;
    }

    public Set<Net> getContactNetFromA(Net netA) {
        return mNetA2NetB.get(netA);
    }

    public Set<Net> getContactNetFromB(Net netB) {
        return mNetB2NetA.get(netB);
    }

    private void init() {
        PinMap.get(mContactLayer).forEach(pm -> {
            // Null pin maps are skipped.
            if (pm == null) {
                return;
            }

            Net netAtContactDevA = pm.getNetAtContactDevA();
            Net netAtContactDevB = pm.getNetAtContactDevB();

            // For example, maps (a1,b1) and (a1,b2) give a1→{b1,b2}, b1→{a1} and b2→{a1}. The sets
            // absorb repeated pairs.
            Set<Net> netAContactSet = mNetA2NetB.computeIfAbsent(netAtContactDevA, x -> new HashSet<>());
            Set<Net> netBContactSet = mNetB2NetA.computeIfAbsent(netAtContactDevB, x -> new HashSet<>());

            netAContactSet.add(netAtContactDevB);
            netBContactSet.add(netAtContactDevA);
        });
    }
}
