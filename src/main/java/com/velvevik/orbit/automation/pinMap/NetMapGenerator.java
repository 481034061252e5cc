/*
 * Derives net mappings from pin maps. It gathers candidate pin maps, removes those whose nets sit
 * in conflicting parent/child contacts, and asks each remaining pin map, in sorted order, to
 * create its net mapping. Candidates come from the added contact layers, or from every valid pin
 * map of the database when none were added. The candidate set is built lazily and pruned in place,
 * so loadCandidatePinMap must run before createNetMaps, as createNetMapFromPinMap does.
 * ParentChildNetMapInfo indexes parent/child pin maps by hierarchical net, and ContactInfo pairs
 * the opposite net with its pin map.
 */
package com.velvevik.orbit.automation.pinMap;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.orbit.HierInst;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NetMapGenerator {

    protected Db mDb;
    private List<ContactLayer> mContactLayers;
    protected Set<PinMap> mCandidatePinMap;

    /**
     * Runs with no layers added, so every contact layer of the database is considered.
     */
    public static void execute(Db db, boolean handleNetUnused) {
        ALog.logDebug("Auto-connect net mapping Start ...");
        NetMapGenerator generator = new NetMapGenerator(db);
        generator.setHandleNetUnused(handleNetUnused);
        generator.createNetMapFromPinMap();
        ALog.logInfo("Auto-connect net mapping complete.");
    }

    /**
     * Passed to PinMap.createNetMapping for every remaining candidate; false unless set.
     */
    private boolean mHandleNetUnused = false;

    public NetMapGenerator(Db db) {
        mDb = db;
    }

    /**
     * Once any layer is added, both the candidate set and the parent/child index cover only the
     * added layers. Add layers before createNetMapFromPinMap, because the candidate set is cached
     * on first use.
     */
    public void addContactLayer(ContactLayer contactLayer) {
        if (mContactLayers == null) {
            mContactLayers = new LinkedList<>();
        }
        mContactLayers.add(contactLayer);
    }

    public void setHandleNetUnused(boolean b) {
        mHandleNetUnused = b;
    }

    public void createNetMapFromPinMap() {
        loadCandidatePinMap();
        createNetMaps();
        return;
    }

    // Handle delete invalid Inter_Connect PinMapping
    private void loadCandidatePinMap() {
        // Invalid net groups lose every pin map that touched them. For example, a parent net N
        // reaches child net X through P1 and child net Y through P2. If X and Y are not mapped to
        // one in-use topmost net, both P1 and P2 leave the candidates.
        ParentChildNetMapInfo parentChildNetMapInfo = new ParentChildNetMapInfo(mDb, mContactLayers);

        for (Map.Entry<HierInst<Net>, List<ContactInfo>> entry : parentChildNetMapInfo.getEntrySet()) {
            if (validContactInfo(entry.getValue())) {
                continue;
            }

            /* disablePinMap: pinMap's net has parentChild net mapping relation, 
               so do not set this kind of pinMap's net relation (aka. do not bypass)*/
            List<PinMap> disablePinMap = entry.getValue().stream()
                .map(info -> info.pinMap).collect(Collectors.toList());

            // The first call to getCandidatePinMap builds the cached set, so these removals carry
            // over into createNetMaps.
            getCandidatePinMap().removeAll(disablePinMap);
        }
        return;
    }

    private void createNetMaps() {
        // Copied into a list and sorted so mappings are created in PinMap's natural order, not in
        // hash-set order.
        List<PinMap> sortedPinMaps = AUtil.arrayList(getCandidatePinMap());
        Collections.sort(sortedPinMaps);

        for (PinMap pinMap : sortedPinMaps) {
            pinMap.createNetMapping(mHandleNetUnused);
        }
        return;
    }

    // e.g.
    // string is "parent top pin , top PinMap A_PinA_NetA"
    //           "parent top pin , top PinMap B_PinB_NetB"
    //           "parent top pin , conact PinMap B_PinC_NetC"
    // so it is a invalid pair 
    private boolean validContactInfo(List<ContactInfo> infoList) {
        // Several pin maps that reach the same opposite net collapse to one element, so they count
        // as a single contact and are valid.
        Set<HierInst<Net>> contactNets = infoList.stream()
            .map(info -> info.hierNet)
            .collect(Collectors.toSet());
        if (contactNets.size() <= 1) {
            // only has one pin map
            return true;
        } else {
            // Check same topmost net is applicable
            // (e.g., net1 -> net2 and net2 -> net1)
            HierInst<Net> targetHierPin = infoList.get(0).hierNet;
            // The first contact's net stands for the group, and the group is invalid if that net
            // is unused. Otherwise the group is valid only when the net's NetMap topmost net is in
            // use and every contact net is mapped to that topmost net.
            Net targetNet = targetHierPin.getDbObject();
            if (targetNet.isUnused()) {
                return false;
            }

            Net topNet = NetMap.getTopmostNet(targetNet, targetHierPin.getPath());
            return !topNet.isUnused() && contactNets.stream().allMatch(hierNet -> NetMap.isMapped(topNet,
                                                                                                  hierNet.getPath(),
                                                                                                  hierNet.getDbObject()));
        }
    }

    /**
     * Returns the same mutable set on every call after the first, which is what lets
     * loadCandidatePinMap prune it.
     */
    private Set<PinMap> getCandidatePinMap() {
        if (mCandidatePinMap == null) {
            mCandidatePinMap = getContactLayerPinMaps();
        }
        return mCandidatePinMap;
    }

    private Set<PinMap> getContactLayerPinMaps() {
        if (mContactLayers == null) {
            // Collecting into a set removes duplicates, so a layer added twice contributes its pin
            // maps only once.
            return PinMap.getValid(mDb).stream().collect(Collectors.toSet());
        }

        return mContactLayers.stream()
            .flatMap(contactLayer -> PinMap.get(contactLayer).stream())
            .collect(Collectors.toSet());
    }

    /**
     * Filled in the constructor. Every kept pin map adds one entry under its A net and one under
     * its B net, and each entry points at the opposite net.
     */
    private static class ParentChildNetMapInfo {

        private Db db;
        private List<ContactLayer> contactLayers;
        private Map<HierInst<Net>, List<ContactInfo>> net2ContactInfo = new HashMap<>();

        public ParentChildNetMapInfo(Db db, List<ContactLayer> contactLayers) {
            this.db = db;
            this.contactLayers = contactLayers;
            init();
        }

        public Set<Map.Entry<HierInst<Net>, List<ContactInfo>>> getEntrySet() {
            return net2ContactInfo.entrySet();
        }

        private void init() {
            for (PinMap pinMap : getParentChildPinMaps()) {
                Net netA = pinMap.getNetAtContactDevA();
                Net netB = pinMap.getNetAtContactDevB();

                // Pin maps with a missing or unused net on either side are never indexed, so this
                // pruning can never remove them.
                if (netA == null || netA.isUnused() || 
                    netB == null || netB.isUnused()) {
                    continue;
                }

                HierInst<Net> hierNetA = HierInst.create(pinMap.getContactDevPathA(), netA);
                HierInst<Net> hierNetB = HierInst.create(pinMap.getContactDevPathB(), netB);

                // Symmetric entries let a conflict found from either end remove the pin map.
                addContactInfo(hierNetA, new ContactInfo(hierNetB, pinMap));
                addContactInfo(hierNetB, new ContactInfo(hierNetA, pinMap));
            }
            return;
        }

        private Set<PinMap> getParentChildPinMaps() {
            if (contactLayers == null) {
                return ContactLayer.getValid(db).stream()
                    .flatMap(cl -> getParentChildPinMaps(cl).stream())
                    .collect(Collectors.toSet());
            } else {
                return contactLayers.stream()
                    .flatMap(cl -> getParentChildPinMaps(cl).stream())
                    .collect(Collectors.toSet());
            }
        }

        /**
         * Only layers with an empty device path on at least one side count as parent/child. A
         * layer with device paths on both sides yields an empty iterator.
         */
        private IterableIterator<PinMap> getParentChildPinMaps(ContactLayer contactLayer) {
            if (!contactLayer.getDevicePathA().isEmpty() && 
                !contactLayer.getDevicePathB().isEmpty()) {
                return AEmptyItr.create();
            }
            return PinMap.get(contactLayer);
        }

        private void addContactInfo(HierInst<Net> hierNet, ContactInfo contactInfo) {
            // Lists are created only when an entry is added, so every list in the index is
            // non-empty, and validContactInfo relies on this when it reads index 0.
            List<ContactInfo> infoList = net2ContactInfo.computeIfAbsent(hierNet, x -> new LinkedList<>());
            infoList.add(contactInfo);
            return;
        }
    }

    /**
     * One contact seen from an indexed net: the net at the other end and the pin map that joins
     * them.
     */
    private static class ContactInfo {

        // HierNet: parent or child net
        private HierInst<Net> hierNet;
        private PinMap pinMap;

        ContactInfo(HierInst<Net> hierNet, PinMap pinMap) {
            this.hierNet = hierNet;
            this.pinMap = pinMap;
        }
    }

}
