/*
 * Wires each queued scheduled connection so that the net on its free side (port B) maps up to the
 * net that the fixed side (port A) reaches in a shared common template. connect sorts the queue
 * and takes three snapshots before changing anything: the child nets mapped under each free net,
 * the physical objects attached to each free pin, and a net pair for each connection whose A side
 * already reaches the common template. When the A and B substrates differ, it unhooks external
 * pins on the B substrate. It then wires each connection, using connectFreeSideToCommon when a net
 * pair exists and createFreeSideNetMappingToCommon otherwise, restores the recorded child
 * mappings, and finally runs a contact sync engine if one was set up. Path and net lookups are
 * anchored on commonTemplate, which is set through setConnectTemplate.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.NetObject;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.edaMgrs.NameGenerator;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.ConnectivityMgmt;
import com.velvevik.orbit.automation.contact_sync.ContactNetSyncEngine;
import com.velvevik.orbit.util.PhysicalNetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PinPairConnectionFactory {
    /**
     * Queue shared by every find and wiring step; connect sorts it in place, so later loops visit
     * connections in the sorted order.
     */
    protected LinkedList<SchedConn> mSchedConns = new LinkedList<>();
    /**
     * Base name given to the NameGenerator that connect builds for new nets.
     */
    protected String baseName = "NewNet_";
    /**
     * Anchor template that free-side nets are mapped up to; it stays null until setConnectTemplate
     * is called.
     */
    protected DeviceTemplate commonTemplate = null;
    private boolean isVerifyContactSync = false;
    /**
     * Created only by setupContactSyncEngine; while it is null, executeContactSyncEngine does
     * nothing.
     */
    private ContactNetSyncEngine mSyncEngine;

    public void setIsVerifyContactSync(boolean b) {
        isVerifyContactSync = b;
    }

    public void load(SchedConn sc) {
        // A connection is queued only if it is valid at both ends; otherwise it is dropped
        // silently.
        if (!sc.isValidBoth()) return;
        mSchedConns.add(sc);
    }

    public void load(String keyStr) {
        SchedConn sc =
                OrbitIO.getCurDb().getByKeyStr(SchedConn.class, keyStr);
        mSchedConns.add(sc);
    }

    public void setConnectTemplate(String keyStr) {
        setConnectTemplate(OrbitIO.getCurDb().getByKeyStr(DeviceTemplate.class, keyStr));
    }

    public void setConnectTemplate(DeviceTemplate devT) {
        commonTemplate = devT;
    }

    public void setBaseName(String name) {
        baseName = name;
    }

    /**
     * The fixed side is A: the net of port A's pin template, taken at device path A.
     */
    private HierInst<Net> getFixedHierNet(SchedConn sc) {
        return new HierInst<Net>(
                sc.getDevicePathA(), sc.getPortA().getPinTemplate().getNet());
    }

    /**
     * The free side is B, the side whose nets connect rewires.
     */
    private HierInst<Net> getFreeHierNet(SchedConn sc) {
        return new HierInst<Net>(
                sc.getDevicePathB(), sc.getPortB().getPinTemplate().getNet());
    }

    /**
     * Records, for every queued connection, the child device and child net pairs mapped under the
     * free pin's net. A connection with no child mappings still gets an empty list. This snapshot
     * is taken before any edits so that connect can re-map the pairs onto the common net
     * afterwards.
     */
    private Map<SchedConn, List<APair<Device, Net>>> findFreeSideNetMap() {
        HashMap<SchedConn, List<APair<Device, Net>>> priorMapping =
                new HashMap<>();
        for (SchedConn sc : mSchedConns) {
            HierInst<Net> freeNet = getFreeHierNet(sc);
            List<APair<Device, Net>> list = new ArrayList<>();
            priorMapping.put(sc, list);
            // From list to PL.
            for (NetMap nm : NetMap.getChildNets((Net) freeNet.second)) {
                Device childDevice = nm.getDevice();
                Net childNet = nm.getChildNet();
                list.add(new APair<Device, Net>(childDevice, childNet));
            }
        }
        return priorMapping;
    }

    private Map<HierInst<PinTemplate>, List<HierInst<NetObject>>> findFreeSideConnected() {
        HashMap<HierInst<PinTemplate>, List<HierInst<NetObject>>> freeConn = new HashMap<>();
        for (SchedConn sc : mSchedConns) {
            HierInst<PinTemplate> hip = sc.getAbsDPPB().getHierPinTemplate();//HACK we handle hierInst and hier path later
            // The connected objects are looked up from the absolute B pin but stored under
            // getDPPB's hier pin template. fixPhysicalConn later reads the list back with that
            // same key.
            List<HierInst<NetObject>> conn = new ArrayList<>(
                    PhysicalNetUtil.getPhysConnected(hip, true));
            // What's on free it should be the DPPB, keep it for recoverry later
            freeConn.put(sc.getDPPB().getHierPinTemplate(), conn);
        }
        return freeConn;
    }

    /**
     * Finds the net that A's net becomes in commonTemplate, and the matching net in B's substrate.
     * It returns null in four cases: the common net is unused, no net in A's connected hierarchy
     * lies in commonTemplate, no descendant path of the common net ends with B's substrate path,
     * or the matched net is unused.
     */
    private NetPair getTargetNetPair(SchedConn sc) {
        Net netOnSubA = NetMap.getNetAt((Net) sc.getNetA().orElse(null), sc.getDevicePathA(), commonTemplate);
        if (netOnSubA.isUnused()) {
            return null;
        }

        boolean searchToCommon = NetMap.getConnectedNetHierarcy(
                sc.getDevicePathA(), (Net) sc.getNetA().orElse(null)).stream()
                .anyMatch(hNet -> hNet.getPath().getDeviceTemplate() == commonTemplate);
        if (!searchToCommon) {
            return null;
        }

        // B's substrate template is read before the path is cut down to the part below
        // commonTemplate, because the later comparison and the assert need the full path's
        // template.
        DevicePath freeSubPath = sc.getDevicePathB().pathToSubstrate();
        DeviceTemplate freeSubTemplate = freeSubPath.getDeviceTemplate();
        freeSubPath = freeSubPath.getRelativePathFromAnchor(commonTemplate);

        Net netOnSubB = null;
        // If B's substrate is the common template itself, the same net serves as both halves of
        // the pair.
        if (freeSubTemplate != commonTemplate) {
            for (HierInst<Net> hierNet : NetMap.getDescendantNetsWithPaths(
                    sc.getDevicePathA().pathTo(netOnSubA.getDeviceTemplate()),
                    netOnSubA)) {
                // The first descendant whose path ends with B's relative substrate path is taken,
                // and the search stops there.
                if (hierNet.getPath().endsWith(freeSubPath)) {
                    netOnSubB = (Net) hierNet.second;
                    break;
                }
            }
        } else {
            netOnSubB = netOnSubA;
        }

        if (netOnSubB == null || netOnSubB.isUnused()) {
            return null;
        }
        assert netOnSubB.getDeviceTemplate() == freeSubTemplate;

        return new NetPair(netOnSubA, netOnSubB);
    }

    /**
     * Connections whose pair is null are left out of the map. connect uses membership in this map
     * to choose which wiring routine a connection gets.
     */
    private Map<SchedConn, NetPair> findFreeSideNetMapToCommon() {
        HashMap<SchedConn, NetPair> originalMappedTo = new HashMap<>();
        for (SchedConn sc : mSchedConns) {
            NetPair pair = getTargetNetPair(sc);
            if (pair != null) {
                originalMappedTo.put(sc, pair);
            }
        }
        return originalMappedTo;
    }

    /**
     * Returns the substrate template of the first connection that has a non-null A path, or null
     * if there is none (for example, an empty queue).
     */
    private DeviceTemplate getFromSubstrateTemplate() {
        for (SchedConn sc : mSchedConns) {
            DevicePath dp = sc.getDevicePathA();
            if (dp != null) return dp.getSubstrateDeviceTemplate();
        }
        return null;
    }

    /**
     * Same as getFromSubstrateTemplate, but for B paths.
     */
    private DeviceTemplate getToSubstrateTemplate() {
        for (SchedConn sc : mSchedConns) {
            DevicePath dp = sc.getDevicePathB();
            if (dp != null) return dp.getSubstrateDeviceTemplate();
        }
        return null;
    }

    /**
     * For each connection that has a net pair, walks A's connected net hierarchy and keeps only
     * nets in the B substrate template. From those nets it gathers external pins whose own
     * substrate is also the B substrate. All pins are gathered before any is unhooked, so every
     * walk sees the nets in their unchanged state. Returns how many pins were unhooked; connect
     * ignores this count.
     */
    private int unhookExistedNetMap(Map<SchedConn, NetPair> originalMappedTo) {
        DeviceTemplate toSubstrateTemplate = getToSubstrateTemplate();
        LinkedList<HierInst<PinTemplate>> toBeUnHooked = new LinkedList<>();
        for (SchedConn sc : mSchedConns) {
            if (!originalMappedTo.containsKey(sc)) {
                continue;
            }
            for (HierInst<Net> hNet : NetMap.getConnectedNetHierarcy(
                    sc.getDevicePathA(), (Net) sc.getNetA().orElse(null))) {
                if (hNet.getPath().getDeviceTemplate() != toSubstrateTemplate) {
                    continue;
                }
                // The cast through the raw LinkedList only retypes the list that AUtil.linkedList
                // returns, so its elements can be iterated as hier pin templates.
                for (HierInst<PinTemplate> hp : (LinkedList<HierInst<PinTemplate>>) (LinkedList) AUtil.linkedList(
                        NetMap.getConnectedHierPins(
                                hNet.getPath(), (Net) hNet.getDbObject()))) {
                    DeviceTemplate subTemplate = hp.getPath().getSubstrateDeviceTemplate();
                    if (subTemplate == toSubstrateTemplate) {
                        PinTemplate pt = (PinTemplate) hp.second;
                        if (ConnectivityMgmt.isExternalPin(pt)) {
                            toBeUnHooked.add(hp);
                        }
                    }
                }
            }
        }

        for (HierInst<PinTemplate> hp : toBeUnHooked) {
            ConnectivityMgmt.unHookPin((DevicePath) hp.first, (PinTemplate) hp.second);
        }
        return toBeUnHooked.size();
    }

    /**
     * netA is A's net in commonTemplate; netB is the matching net in B's substrate, and may be the
     * same object as netA.
     */
    static class NetPair {
        Net netA;
        Net netB;

        public NetPair(Net netA, Net netB) {
            this.netA = netA;
            this.netB = netB;
        }
    }

    /**
     * If the pin already carries net, nothing happens, so neither setNet nor the physical repair
     * runs. The assert requires the pin and the net to belong to the same template.
     */
    private void setFreeSideNet(HierInst<PinTemplate> hierPinT,
                                Net net, Map<HierInst<PinTemplate>, List<HierInst<NetObject>>> originalConn) {
        assert ((PinTemplate) hierPinT.getDbObject()).getDeviceTemplate() == net.getDeviceTemplate();
        if (((PinTemplate) hierPinT.getDbObject()).getNet() == net) {
            return;
        }
        ((PinTemplate) hierPinT.getDbObject()).setNet(net, true);
        fixPhysicalConn(hierPinT, originalConn);
    }

    /**
     * Re-attaches the physical objects recorded for this pin by findFreeSideConnected to the pin's
     * current nets. It builds a map from each net's path, taken relative to commonTemplate, to
     * that net. Each recorded wire or pin template is then moved to the net found at its own
     * relative path; objects with no match are skipped. hierPinT must be a key recorded by
     * findFreeSideConnected, because the loop iterates the list stored under it.
     */
    private void fixPhysicalConn(HierInst<PinTemplate> hierPinT,
                                 Map<HierInst<PinTemplate>, List<HierInst<NetObject>>> originalConn) {
        HierInst<Net> freeNet = HierInst.create(
                hierPinT.getPath(), ((PinTemplate) hierPinT.getDbObject()).getNet());
        Map<DevicePath, HierInst<Net>> map = new HashMap<>();
        for (HierInst<Net> hierNet :
                NetMap.getConnectedNetHierarcy(freeNet)) {
            // If two nets in the hierarchy share a relative path, the later one overwrites the
            // earlier one in the map.
            map.put(hierNet.getPath().getRelativePathFromAnchor(commonTemplate), hierNet);
        }
        for (HierInst<NetObject> hierNetObj : originalConn.get(hierPinT)) {
            NetObject netObj = (NetObject) hierNetObj.getDbObject();
            if ((Object) netObj instanceof Wire) {
                Wire wire = (Wire) (Object) netObj;
                HierInst<Net> hierNet = map.get(
                        hierNetObj.getPath().getRelativePathFromAnchor(commonTemplate));
                if (hierNet == null) continue;
                Net net = (Net) hierNet.getDbObject();
                wire.setNet(net);
            } else if (netObj instanceof PinTemplate) {
                PinTemplate pt = (PinTemplate) netObj;
                HierInst<Net> hierNet = map.get(
                        hierNetObj.getPath().getRelativePathFromAnchor(commonTemplate));
                if (hierNet == null) continue;
                Net net = (Net) hierNet.getDbObject();
                if (net != pt.getNet()) {
                    pt.setNet(net, true);
                }
            } else {
                // Any recorded object that is neither a wire nor a pin template is logged and left
                // unchanged.
                ALog.logError(
                        new Exception("Unspport Type"),
                        "PinPairConnection: unspport type for %s\n",
                        netObj);
            }
        }
    }

    // TODO handle ...B_XXX and ...B again
    private void connectFreeSideToCommon(
            SchedConn sc,
            Map<SchedConn, NetPair> originalMappedTo,
            Map<HierInst<PinTemplate>, List<HierInst<NetObject>>> originalConn) {
        // Handles a connection that already has a net pair. It first makes sure B's pin has a net
        // and returns early if that is enough. Otherwise it maps B's net up toward commonTemplate,
        // links a topmost net that stops below commonTemplate to netA, and repairs the physical
        // connections.
        DevicePath fromPath = sc.getDevicePathA();
        DevicePath toPath = sc.getDevicePathB();
        //map to commom template , get the first half of it or remove the last half of toPath
        String netNameB = null;
        Net netOnSubB = originalMappedTo.get(sc).netB;
        // netB may have become unused through edits made for earlier connections in the loop; in
        // that case A's net at commonTemplate is used instead.
        if (netOnSubB == null || netOnSubB.isUnused()) {
            netOnSubB = NetMap.getNetAt((Net) sc.getNetA().orElse(null), fromPath, commonTemplate);
        }
        netNameB = netOnSubB.getName();
        PinTemplate ptB = sc.getPortB().getPinTemplate();
        boolean setNet = false;
        if (ptB.getNet().isUnused()) {
            DeviceTemplate dt = toPath.getDeviceTemplate();
            String thisPinLowLevelNetName = "Pin";
            // A template with exactly one instance gives its pin net the common name, for example
            // "VDD" if netNameB is "VDD". Otherwise the shared local name "Pin" is used.
            if (dt.hasExactlyOneDeviceInstance()) {
                thisPinLowLevelNetName = netNameB;
            }
            Net netOnPin = Net.getOrCreate(dt, thisPinLowLevelNetName);
            setFreeSideNet(sc.getDPPB().getHierPinTemplate(), netOnPin, originalConn);
            setNet = true;
        }

        // Setting the net is enough when B's pin lives in commonTemplate, or when it lives in a
        // substrate and the pair had a netB.
        if (ptB.getDeviceTemplate() == commonTemplate && setNet) {
            return;
        } else if (ptB.getDeviceTemplate().amIASubstrate() &&
                originalMappedTo.get(sc).netB != null && setNet) {
            return;
        }

        DevicePath bPath = new DevicePath(sc.getDevicePathB());
        DevicePath relPath = bPath.getRelativePathFromAnchor(commonTemplate);
        // When A and B share one device path, B's pin is put on a net named netNameB in that
        // template.
        if (fromPath.equals(toPath)) {
            DeviceTemplate dt = toPath.getDeviceTemplate();
            Net n = Net.getOrCreate(dt, netNameB);
            setFreeSideNet(sc.getDPPB().getHierPinTemplate(), n, originalConn);
        }

        // A non-empty path relative to commonTemplate means B sits below the common template, so
        // its net is mapped upward. An empty path means B is the common template itself, so
        // mapNetUpPath is used instead.
        if (!relPath.isEmpty()) {
            if (originalMappedTo.containsKey(sc)) {
                // If netOnSubB is not in the template that contains B's device, A's net at
                // commonTemplate is used as the mapping target instead.
                if (toPath.getDevice().getParent() != netOnSubB.getDeviceTemplate()) {
                    netOnSubB = NetMap.getNetAt((Net) sc.getNetA().orElse(null), fromPath, commonTemplate);
                }
                NetMap.mapUpTo(toPath, ptB.getNet(), netOnSubB);
            } else { // If mapupto batchNet to unnamed net, getConnectedNetHierarcy will return empty
                NetMap.mapToRoot(relPath, ptB.getNet(), netNameB);
            }
        } else {
            ptB.mapNetUpPath(toPath, commonTemplate, netNameB, true);
        }
        Net topNet = NetMap.getTopmostNet(sc.getDPPB().getNet(), bPath);
        // If B's topmost net stops below commonTemplate, it is linked to netA directly. The path
        // is trimmed from its end until its template matches the topmost net's template; if
        // nothing matches, the path ends up empty.
        if (topNet.getDeviceTemplate() != commonTemplate) {
            Net childNet = topNet;
            Net parentNet = originalMappedTo.get(sc).netA;
            if (childNet != null && parentNet != null) {
                if (childNet.getDeviceTemplate() != parentNet.getDeviceTemplate()) {
                    DevicePath clippedPath = new DevicePath(bPath);
                    while (clippedPath.size() > 0 &&
                            clippedPath.getDeviceTemplate() != childNet.getDeviceTemplate()) {
                        clippedPath.removeLast();
                    }
                    NetMap.mapUpTo(clippedPath, childNet, parentNet);
                }
            }
        }
        // Runs even when the pin's net was not changed here, because the upward mapping above may
        // have changed the nets in the hierarchy.
        fixPhysicalConn(sc.getDPPB().getHierPinTemplate(), originalConn);
    }

    /**
     * transfer methodB to methodC with netA on the to machine not exist.
     */
    private void createFreeSideNetMappingToCommon(
            SchedConn sc, Map<HierInst<PinTemplate>, List<HierInst<NetObject>>> originalConn,
            NameGenerator ng, DeviceTemplate fromSubstrateTemplate) {
        // Handles a connection with no net pair, so both sides may need new nets. Pin A gets a net
        // that reaches commonTemplate, or, when its template has several instances, a net that
        // reaches only its own template. Pin B then gets a net if it has none, and is mapped up to
        // commonTemplate.
        DevicePath fromPath = sc.getDevicePathA();
        DevicePath toPath = sc.getDevicePathB();

        String netNameA;
        PinTemplate ptA = sc.getPortA().getPinTemplate();
        Net netAtFromTemplate = NetMap.getTopmostNet(ptA.getNet(), fromPath);
        // New work is needed when A's pin net is unused or its topmost net is outside the
        // from-substrate; otherwise the existing topmost name is reused below.
        if (ptA.getNet().isUnused() ||
                netAtFromTemplate.getDeviceTemplate() != fromSubstrateTemplate) {
            // If netA in toPath is substrate
            // create new net Generate a new name
            DeviceTemplate dt = fromPath.getDeviceTemplate();
            // A single-instance template gets a fresh generated name. The name used at
            // commonTemplate is then taken from the topmost net that the new net reaches.
            if (dt.hasExactlyOneDeviceInstance()) {
                netNameA = Net.findAUniqueNetName(ng);
                Net netOnPin = dt.createNet(netNameA, true);
                ptA.setNet(netOnPin, true);
                Net topNet = NetMap.getTopmostNet((Net) sc.getNetA().orElse(null), fromPath);
                netNameA = topNet.getName();
                ptA.mapNetUpPath(fromPath, commonTemplate, netNameA, true);
            } else {
                // netA PinTemplate of B's substrate is unused
                // the to is substrate and its only child is anchor.
                Net tryB = NetMap.getNetAt((Net) sc.getNetB().orElse(null), toPath, commonTemplate);
                // B's name at commonTemplate is borrowed when that net really is in
                // commonTemplate; otherwise a fresh generated name is used.
                if (tryB.getDeviceTemplate() == commonTemplate) {
                    netNameA = tryB.getName();
                } else {
                    netNameA = Net.findAUniqueNetName(ng);
                }
                // The name "NetUnused" is never kept; a fresh generated name replaces it.
                if (netNameA.equals("NetUnused")) {
                    netNameA = Net.findAUniqueNetName(ng);
                }
                if (ptA.getNet().isUnused()) {
                    Net netOnPin = dt.createNet(netNameA, true);
                    ptA.setNet(netOnPin, true);
                }
                // TODO map up to temp space
                ptA.mapNetUpPath(fromPath, dt, netNameA, true);
            }
        } else {
            // common case.
            Net topNet = NetMap.getTopmostNet((Net) sc.getNetA().orElse(null), fromPath);
            netNameA = topNet.getName();
            ptA.mapNetUpPath(fromPath, commonTemplate, netNameA, true);
        }

        String netBName = NetMap.getNetAt((Net) sc.getNetA().orElse(null), fromPath, commonTemplate).
                getName();
        PinTemplate ptB = sc.getPortB().getPinTemplate();
        // netNameA is replaced by A's common name only when B's pin had no net. Otherwise B is
        // mapped up under the name chosen on the A side.
        if (ptB.getNet().isUnused()) {
            DeviceTemplate dt = toPath.getDeviceTemplate();
            netNameA = netBName;
            String thisPinLowLevelNetName = "Pin";
            if (dt.hasExactlyOneDeviceInstance()) {
                thisPinLowLevelNetName = netBName;
            }
            // An existing net with the chosen name is reused before a new one is created.
            Net netOnPin = dt.getNet(thisPinLowLevelNetName);
            if (netOnPin == null) {
                netOnPin = dt.createNet(thisPinLowLevelNetName, false);
            }
            // free side setNet wisely mark this
            setFreeSideNet(sc.getDPPB().getHierPinTemplate(), netOnPin, originalConn);
        }
        ptB.mapNetUpPath(toPath, commonTemplate, netNameA, true);
    }

    /**
     * Returns before any setup when the queue is empty, because setupContactSyncEngine reads the
     * first queued connection.
     */
    public void connect() {
        if (mSchedConns.isEmpty()) {
            return;
        }

        setupContactSyncEngine();

        NameGenerator ng = new NameGenerator(baseName);
        // Generated names restart from index 0 on every connect call.
        ng.setCurrentIndex(0);
        ng.setIncludeBaseName(false);
        // Sorting uses SchedConn's natural order, and that order decides which connection creates
        // shared nets first.
        Collections.sort(mSchedConns);

        DeviceTemplate fromSubstrateTemplate = getFromSubstrateTemplate();
        DeviceTemplate toSubstrateTemplate = getToSubstrateTemplate();

        // All three snapshots are taken before unhooking or wiring, so each one reflects the
        // connections as they were before connect ran.
        Map<SchedConn, List<APair<Device, Net>>> priorMapping =
                findFreeSideNetMap();
        Map<HierInst<PinTemplate>, List<HierInst<NetObject>>> originalConn =
                findFreeSideConnected();
        Map<SchedConn, NetPair> originalMappedTo =
                findFreeSideNetMapToCommon();
        if (fromSubstrateTemplate != toSubstrateTemplate) {
            unhookExistedNetMap(originalMappedTo);
        }

        for (SchedConn sc : mSchedConns) {
            // Connections without a B path are skipped.
            if (sc.getDevicePathB() == null) {
                continue;
            }
            if (originalMappedTo.containsKey(sc)) {
                connectFreeSideToCommon(sc, originalMappedTo, originalConn);
            } else {
                createFreeSideNetMappingToCommon(sc, originalConn, ng,
                        fromSubstrateTemplate);
            }
        }

        if (fromSubstrateTemplate == toSubstrateTemplate) {
            for (SchedConn sc : mSchedConns) {
                if (priorMapping.get(sc) == null) {
                    continue;
                }
                HierInst<Net> freeNet = getFreeHierNet(sc);
                HierInst<Net> fixedNet = getFixedHierNet(sc);
                // Recorded child mappings are restored only when the free net is in commonTemplate
                // and the fixed net is not. Each child net is then mapped onto B's net at
                // commonTemplate.
                if (((Net) freeNet.second).getDeviceTemplate() == commonTemplate
                        && ((Net) fixedNet.second).getDeviceTemplate() != commonTemplate) {
                    Net freeCommonNet = NetMap.getNetAt((Net) sc.getNetB().orElse(null), sc.getDevicePathB(), commonTemplate);
                    // map to PL.
                    for (APair<Device, Net> nm : priorMapping.get(sc)) {
                        Device childDevice = (Device) nm.first;
                        Net childNet = (Net) nm.second;
                        NetMap.mapChildNet(childDevice, childNet, freeCommonNet);
                    }
                }
            }
        }

        // Contact sync runs last, after all net edits are done.
        executeContactSyncEngine();
    }

    private void setupContactSyncEngine() {

        // Only the first queued connection's B path decides whether a sync engine is created at
        // all.
        if (!ContactLayer.hasContact(mSchedConns.get(0).getDevicePathB())) {
            return;
        }

        mSyncEngine = new ContactNetSyncEngine(OrbitIO.getCurDb());
        mSyncEngine.setIsVerifySync(isVerifyContactSync);
        for (SchedConn sc : mSchedConns) {
            Device pinDev = sc.getPathB().getDevice();
            // A B-side device that is a pin with a pin object is synced as a device; otherwise
            // port B's pin template is synced.
            if (pinDev != null && pinDev.isPin() && pinDev.getPin() != null) {
                mSyncEngine.addToSyncNetObject(pinDev);
            } else {
                mSyncEngine.addToSyncNetObject(sc.getPortB().getPinTemplate());
            }
        }
    }

    private void executeContactSyncEngine() {
        if (mSyncEngine != null) {
            mSyncEngine.execute();
        }
    }
}
