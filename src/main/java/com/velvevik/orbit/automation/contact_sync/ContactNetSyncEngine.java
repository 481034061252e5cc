/*
 * Collects pin templates and pin devices as sync references, and when each is added, snapshots
 * every distinct contact layer reached through its pin maps. `execute` then runs the sync, first
 * asking the user when verify mode is on. During the sync, each reference's pin maps are grouped
 * by contact layer into a `Synchronizer` and split by which side the reference sits on. For a
 * reference on one side, the `Synchronizer` looks up that side's net in the snapshot and, when it
 * maps to exactly one contact net, rewires the opposite pin to it. `addToSyncNetObject` must
 * precede `execute`, because `execute` returns at once when no snapshot exists.
 */
package com.velvevik.orbit.automation.contact_sync;

import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;

import javax.swing.JOptionPane;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactNetSyncEngine {
    private final Db mDb;

    /**
     * References are kept in the order added. Adding the same object twice yields two references,
     * but the synchronizer's sets collapse the duplicate pin maps.
     */
    private List<SyncRef> mContactNetSyncs = new LinkedList<>();

    private Map<ContactLayer, ContactSnapshot> mContactLayer2Snapshot = new HashMap<>();
    /**
     * Synchronizers are created in `syncContactNet` and never cleared, so a second call reuses
     * them with their accumulated candidates.
     */
    private Map<ContactLayer, Synchronizer> mContactLayer2Synchronizer = new HashMap<>();

    private boolean mIsVerifySync = false;

    public ContactNetSyncEngine(Db db) {
        mDb = db;
    }

    public void setIsVerifySync(boolean verifySync) {
        mIsVerifySync = verifySync;
    }

    public void addToSyncNetObject(DbObject pinObj) {
        // An object with no database, or from another database, trips the assert when assertions
        // are enabled; otherwise it is silently ignored.
        if (pinObj.getDb() == null || pinObj.getDb() != mDb) {
            assert false;
            return;
        }

        SyncRef contactNetSync = null;

        if (pinObj instanceof PinTemplate) {
            contactNetSync = new PinSyncRef((PinTemplate) pinObj);
            mContactNetSyncs.add(contactNetSync);
        } else if (pinObj instanceof Device) {
            Device pinDev = (Device) pinObj;
            // A device is accepted only if it is a pin with a non-null pin; any other device is
            // ignored without a log entry.
            if (pinDev.isPin() && pinDev.getPin() != null) {
                contactNetSync = new PinDevSyncRef(pinDev);
                mContactNetSyncs.add(contactNetSync);
            }
        } else {
            ALog.logDebug("Sync contact net engine do not handle '%s'", pinObj.getKeyStr());
        }

        if (contactNetSync != null) {
            snapshotContactNet(contactNetSync);
        }
    }

    public void execute() {
        // With no snapshot there is nothing to compare against, so even the confirmation dialog is
        // skipped.
        if(mContactLayer2Snapshot.isEmpty())return;
        if (mIsVerifySync) {
            showVerifySyncUI();
        } else {
            syncContactNet();
        }
    }

    public void showVerifySyncUI() {
        int resp = OrbitApp.showWarningConfirmDialog("Sync nets of contact objects?", "Sync Contact");
        // Only YES runs the sync; any other response leaves all nets unchanged.
        if (resp == JOptionPane.YES_OPTION) {
            syncContactNet();
        }
    }

    private void snapshotContactNet(SyncRef contactNetSync) {
        contactNetSync.getContactLayer().forEach(this::snapshotContactNet);
    }

    private void snapshotContactNet(ContactLayer contactLayer) {
        // `computeIfAbsent` keeps the earliest snapshot of a layer, so later additions touching
        // the same layer do not overwrite the state captured first.
        mContactLayer2Snapshot.computeIfAbsent(contactLayer, x -> ContactSnapshot.create(contactLayer));
    }

    public void syncContactNet() {
        // Each pin map of each reference is routed to the synchronizer of its contact layer, filed
        // as an A-side or B-side candidate depending on where the reference sits.
        mContactNetSyncs.forEach(s -> s.getPinMaps().forEach(pm -> {
            ContactLayer cl = pm.getContactLayer();

            Synchronizer synchronizer = mContactLayer2Synchronizer.computeIfAbsent(cl,
                    x -> new Synchronizer(mContactLayer2Snapshot.get(cl)));
            if (s.isOnA(pm)) {
                synchronizer.addCandidatePinMapsOnA(pm);
            } else {
                synchronizer.addCandidatePinMapsOnB(pm);
            }
        }));

        // `HashMap` iteration gives no defined order across contact layers.
        mContactLayer2Synchronizer.forEach((k, v) -> v.execute());
    }

    /**
     * Side detection compares the pin map's A pin with this template by identity.
     */
    private class PinSyncRef implements SyncRef {
        private final PinTemplate mRefPinT;

        public PinSyncRef(PinTemplate refPinT) {
            mRefPinT = refPinT;
        }

        @Override
        public DeviceTemplate getOwner() {
            return mRefPinT.getDeviceTemplate();
        }

        @Override
        public IterableIterator<PinMap> getPinMaps() {
            return PinMap.get(mRefPinT);
        }

        @Override
        public boolean isOnA(PinMap pinMap) {
            return pinMap.getPinA() == mRefPinT;
        }
    }

    /**
     * Pin maps are found through the pin device's top-level path and its pin's template, and side
     * detection compares device A by identity.
     */
    private class PinDevSyncRef implements SyncRef {
        private final Device mRefPinDev;

        public PinDevSyncRef(Device refPinDev) {
            mRefPinDev = refPinDev;
        }

        @Override
        public DeviceTemplate getOwner() {
            return mRefPinDev.getParent();
        }

        @Override
        public IterableIterator<PinMap> getPinMaps() {
            return PinMap.get(new DevicePath(mRefPinDev), mRefPinDev.getPin().getPinTemplate());
        }

        @Override
        public boolean isOnA(PinMap pinMap) {
            return pinMap.getDeviceA() == mRefPinDev;
        }
    }

    private interface SyncRef {
        DeviceTemplate getOwner();

        IterableIterator<PinMap> getPinMaps();

        boolean isOnA(PinMap pinMap);

        /**
         * Each contact layer appears once, even when several of the reference's pin maps share it.
         */
        default IterableIterator<ContactLayer> getContactLayer() {
            return new StreamIterableIterator<>(getPinMaps().stream().map(PinMap::getContactLayer).distinct());
        }
    }

    /**
     * Holds the snapshot of one contact layer plus the candidate pin maps reached from side A and
     * from side B.
     */
    private static class Synchronizer {
        private final ContactSnapshot mSnapshot;
        private Set<PinMap> mCandidatePinMapsOnA = new HashSet<>();
        private Set<PinMap> mCandidatePinMapsOnB = new HashSet<>();

        public Synchronizer(ContactSnapshot snapshot) {
            mSnapshot = snapshot;
        }

        public void addCandidatePinMapsOnA(PinMap pinMap) {
            mCandidatePinMapsOnA.add(pinMap);
        }

        public void addCandidatePinMapsOnB(PinMap pinMap) {
            mCandidatePinMapsOnB.add(pinMap);
        }

        public void execute() {
            if (!mCandidatePinMapsOnA.isEmpty()) {
                // A-side candidates change nets inside template B, which is why B's template is
                // the one logged.
                DeviceTemplate contactDevT = mSnapshot.getContactLayer().getDeviceTemplateB();
                ALog.logInfo("Sync nets of contact pins in %s...", contactDevT);

                syncCandidatePinMapsOnA();

                ALog.logInfo("Complete sync nets of contact pins in %s", contactDevT);
            }
            if (!mCandidatePinMapsOnB.isEmpty()) {
                DeviceTemplate contactDevT = mSnapshot.getContactLayer().getDeviceTemplateA();
                ALog.logInfo("Sync nets of contact pins in %s...", contactDevT);

                syncCandidatePinMapsOnB();

                ALog.logInfo("Complete sync nets of contact pins in %s", contactDevT);
            }
        }

        private void syncCandidatePinMapsOnA() {
            // A pin map that is a candidate on both sides is skipped in both directions, so
            // neither pin overrides the other.
            mCandidatePinMapsOnA.stream().filter(pm -> !mCandidatePinMapsOnB.contains(pm))
                    .forEach(this::syncCandidatePinMapsOnA);
        }

        private void syncCandidatePinMapsOnA(PinMap pinMap) {
            Net refNet = pinMap.getNetAtContactDevA();
            Set<Net> contactNets = mSnapshot.getContactNetFromA(refNet);

            // Only a single unambiguous snapshot mapping is applied; zero or several contact nets
            // leave the pin untouched, with only a debug log.
            if (contactNets == null || contactNets.isEmpty()) {
                ALog.logDebug("No contact net for '%s'", refNet);

                return;
            } else if (contactNets.size() != 1) {
                ALog.logDebug("Multiple contact nets for '%s'", refNet);

                return;
            }

            Net refContactNet = contactNets.iterator().next();
            Net curContactNet = pinMap.getNetAtContactDevB();
            // Identity comparison: if the pin already sits on the target net, nothing is rewired.
            if (curContactNet == refContactNet) {
                return;
            }

            DevicePath pinPath = pinMap.getPinBPathFromContactDev();
            assert pinPath != null;
            // An empty path or a non-pin path means the pin template's net is set directly; a path
            // ending at a pin device is remapped through `NetMap` instead.
            if (pinPath.isEmpty() || !pinPath.isPin()) {
                connectNetToPin(refContactNet, pinMap.getPinB(), pinPath);
            } else {
                connectNetToPinDev(pinPath, refContactNet);
            }
        }

        private void syncCandidatePinMapsOnB() {
            mCandidatePinMapsOnB.stream().filter(pm -> !mCandidatePinMapsOnA.contains(pm))
                    .forEach(this::syncCandidatePinMapsOnB);
        }

        private void syncCandidatePinMapsOnB(PinMap pinMap) {
            Net refNet = pinMap.getNetAtContactDevB();
            Set<Net> contactNets = mSnapshot.getContactNetFromB(refNet);

            if (contactNets == null || contactNets.isEmpty()) {
                ALog.logDebug("No contact net for '%s'", refNet);

                return;
            } else if (contactNets.size() != 1) {
                ALog.logDebug("Multiple contact nets for '%s'", refNet);

                return;
            }

            Net refContactNet = contactNets.iterator().next();
            Net curContactNet = pinMap.getNetAtContactDevA();
            if (curContactNet == refContactNet) {
                return;
            }

            DevicePath pinPath = pinMap.getPinAPathFromContactDev();
            assert pinPath != null;
            if (pinPath.isEmpty() || !pinPath.isPin()) {
                connectNetToPin(refContactNet, pinMap.getPinA(), pinPath);
            } else {
                connectNetToPinDev(pinPath, refContactNet);
            }
        }

        private void connectNetToPinDev(DevicePath pinPath, Net targetNet) {
            Device pinDev = pinPath.getDevice();
            assert pinDev != null && pinDev.isPin() && pinDev.getPin() != null;
            Net pinDevNet = pinDev.getPin().getNet();
            // A pin device whose net is unused trips the assert when assertions are enabled;
            // otherwise it is skipped.
            if (pinDevNet.isUnused()) {
                assert false;
                return;
            }

            ALog.logInfo("Set pin '%s' net from '%s' to '%s'", pinDev.getName(),
                    pinDev.getNet().getName(), targetNet.getName());

            NetMap.mapUpTo(pinPath, pinDevNet, targetNet);
        }

        private void connectNetToPin(Net targetNet, PinTemplate contactPin, DevicePath pinPath) {
            Net contactNetAtDevB = null;

            // When the target net lives in the template the path points to, it is used as is.
            // Otherwise the target net's descendant nets at the path's device are searched, and
            // exactly one must exist.
            if (pinPath.getDeviceTemplate() == targetNet.getDeviceTemplate()) {
                contactNetAtDevB = targetNet;
            } else {
                Set<Net> netSet = NetMap.getAllDescendantNetsAt(targetNet, pinPath.getDevice());
                if (netSet.isEmpty()) {
                    ALog.logDebug("No connected net for '%s' on at '%s'.", targetNet, pinPath);
                } else if (netSet.size() != 1) {
                    ALog.logDebug("Multiple connected net for '%s' on at '%s'", targetNet, pinPath);
                } else {
                    contactNetAtDevB = netSet.iterator().next();
                }
            }

            if (contactNetAtDevB != null) {
                ALog.logInfo("Set pin '%s' net from '%s' to '%s'", contactPin.getName(),
                        contactPin.getNet().getName(), contactNetAtDevB.getName());

                contactPin.setNet(contactNetAtDevB);
            }
        }

        /**
         * Pairs a pin map with its candidate nets. The one-side subclass adds a from-A flag, and
         * the two-side subclass holds a second candidate set for side B.
         */
        private static abstract class UserSyncOption {
            private final PinMap mPinMap;
            private final Set<Net> mCandidateNets;

            public UserSyncOption(PinMap pinMap, Set<Net> candidateNets) {
                mPinMap = pinMap;
                mCandidateNets = candidateNets;
            }
        }

        private static class OneSideUserSyncOption extends UserSyncOption {
            private final boolean mIsFromA;

            public OneSideUserSyncOption(PinMap pinMap, Set<Net> candidateNets, boolean isFromA) {
                super(pinMap, candidateNets);
                this.mIsFromA = isFromA;
            }
        }

        private static class TwoSideUserSyncOption extends UserSyncOption {
            private final Set<Net> mCandidateNetsB;

            public TwoSideUserSyncOption(PinMap pinMap, Set<Net> candidateNetsA, Set<Net> candidateNetsB) {
                super(pinMap, candidateNetsA);
                mCandidateNetsB = candidateNetsB;
            }
        }
    }
}
