/*
 * Swaps two pin instances, each given with the device path it is reached through, and moves what
 * is attached to them: nets, port personalities, floorplan pins, pin labels with their terms, rule
 * sets and bundle state. The static swapPins methods validate both pairs and build a single-use
 * instance, and swapPin then runs the steps in a fixed order. Pins on equal paths have their
 * template nets exchanged directly; otherwise each pin is reconnected through net maps at the
 * paths' common ancestor. Nets are flooded down after rewiring and before the attached data is
 * moved. A swap that Bundle refuses stops with a warning and changes nothing.
 */
package com.velvevik.orbit.util;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.cmd.BundleCommands;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Swaps pins.
 */
public class SwapPins {
    private final DevicePath mDevPathA;
    private final PinInstance mPinInstA;
    private final DevicePath mDevPathB;
    private final PinInstance mPinInstB;

    /**
     * Swaps two pins given by their device path strings and pin names.
     */
    public static void swapPins(Db db, String devPathAStr, String pinAName
                                , String devPathBStr, String pinBName) {
        // The null checks are only asserts. With assertions off, an unresolved path fails with
        // NullPointerException at getDevice(), and an unknown pin name is passed on unchecked.
        DevicePath devPathA = DevicePath.fromString(db, devPathAStr);
        DevicePath devPathB = DevicePath.fromString(db, devPathBStr);
        assert devPathA != null && devPathB != null;
        PinInstance pinInstA = devPathA.getDevice().getPinByName(pinAName);
        PinInstance pinInstB = devPathB.getDevice().getPinByName(pinBName);
        assert pinInstA != null && pinInstB != null;
        swapPins(devPathA, pinInstA, devPathB, pinInstB);
    }

    /**
     * Swaps two pins on their device paths.
     */
    public static void swapPins(DevicePath devPathA, PinInstance pinInstA, DevicePath devPathB
                                , PinInstance pinInstB) {
        // Both path and pin pairs are validated before any database object is changed.
        OrbitValidator.validateHierInst(devPathA, pinInstA);
        OrbitValidator.validateHierInst(devPathB, pinInstB);
        SwapPins swapPins = new SwapPins(devPathA, pinInstA, devPathB, pinInstB);
        swapPins.swapPin();
    }

    private SwapPins(DevicePath devPathA, PinInstance pinInstA, DevicePath devPathB
                                , PinInstance pinInstB) {
        mDevPathA = devPathA;
        mPinInstA = pinInstA;
        mDevPathB = devPathB;
        mPinInstB = pinInstB;
    }

    private void swapPin() {
        if (!Bundle.canSwapInBundle(mDevPathA, mPinInstA, mDevPathB, mPinInstB)) {
            ALog.logWarn("Can not swap a pin involved in the fixed side of a bundle");
            return;
        }
        // Equal paths take the direct route of exchanging the two pin templates' nets. Different
        // paths need the net-map rewiring at their common ancestor.
        if (mDevPathA.equals(mDevPathB)) {
            swapPinNets();
        } else {
            swapNetAtCommonAnscestor();
        }
        // floodNets reads each pin's net at this point, so it must follow the net swap in order to
        // flood the new connections.
        floodNets();
        swapPersonalities();
        swapFloorplans();
        swapPinLabels();
        swapRuleSets();
        updateBundle();
        ALog.logInfo("%s pin %s swapped with %s pin %s", mDevPathA, mPinInstA.getName(), mDevPathB
                                                            , mPinInstB.getName());
    }

    /**
     * Both nets are read before either is set, so the second setNet does not see the first change.
     * For example, a pin template on X and one on Y end up on Y and X.
     */
    private void swapPinNets() {
        PinTemplate pt1 = mPinInstA.getPinTemplate();
        PinTemplate pt2 = mPinInstB.getPinTemplate();
        Net n1 = pt1.getNet();
        Net n2 = pt2.getNet();
        pt1.setNet(n2);
        pt2.setNet(n1);
    }

    /**
     * Both topmost nets are computed before any connection changes. A is then connected to B's
     * original top net and B to A's, each call also receiving its own pin's original top net.
     */
    private void swapNetAtCommonAnscestor() {
        DeviceTemplate commonAnscestor = mDevPathA.commonAnscestor(mDevPathB).getDeviceTemplate();

        DevicePath relPathA = mDevPathA.getRelativePathFromAnchor(commonAnscestor);
        DevicePath relPathB = mDevPathB.getRelativePathFromAnchor(commonAnscestor);

        Net topNetA = NetMap.getTopmostNet(mPinInstA.getNet(), relPathA);
        Net topNetB = NetMap.getTopmostNet(mPinInstB.getNet(), relPathB);

        connectNet(topNetB, relPathA, mPinInstA.getPinTemplate(), topNetA);
        connectNet(topNetA, relPathB, mPinInstB.getPinTemplate(), topNetB);
    }

    /**
     * Connects a net to a pin.
     *
     * @param toNet the net to connect
     * @param fromPath path of fromPin relative to the common ancestor
     * @param fromPin the pin connected to the net
     * @param fromTopNet topmost flooded parent of fromPin
     */
    private void connectNet(Net toNet, DevicePath fromPath, PinTemplate fromPin
                            , Net fromTopNet) {
        // fromPath is relative to the common ancestor, so its root is that ancestor.
        DeviceTemplate commonAnscestor = fromPath.getRoot();

        // A used net in the ancestor is connected to fromPin, either directly or through a chain
        // of net maps. In every other case fromPin's existing connection or map toward the
        // ancestor is removed.
        if (toNet.getDeviceTemplate() == commonAnscestor && !toNet.isUnused()) {
            if (fromPath.isEmpty()) {
                // fromPin and toNet are in the same substrate
                fromPin.setNet(toNet);
            } else {
                // we may connect to a series of net in toNet's substrate. For example toNet
                // is mapped to A's netA, and A contains B, whose netB is mapped to our fromNet,
                // then we need to connect toNet to B's netB.
                //
                // In the picture:
                // before swap:
                //          C.pin1 ==  netC === B.pin2 == netB === A.pin3 == netA === R.pin0
                //          D.pin1 == netD === B.pin3 == netB
                // after swap:
                //          C.pin1 ==  netC === B.pin2 == netB === A.pin3 == netA === R.pin0
                //          D.pin1 == netD ================================= A.pin3 == netA ==== R.pin0
                Net topChildNet = fromTopNet;
                // When fromPin's top net already reaches the ancestor, the first device is dropped
                // from the path so that the net one level below is mapped instead.
                if (fromTopNet.getDeviceTemplate() == commonAnscestor) {
                    DevicePath childPath = new DevicePath(fromPath);
                    // relative path and TopmostNet of fromPin
                    childPath.removeFirst();
                    topChildNet = NetMap.getTopmostNet(fromPin.getNet(), childPath);
                }
                DevicePath netPath = fromPath.pathTo(topChildNet.getDeviceTemplate());
                // The child net is mapped along netPath up to the ancestor under toNet's name.
                NetMap.mapToRoot(netPath, topChildNet, toNet.getName());
            }
        } else {
            // unmap existing net map
            if (fromPath.isEmpty()) {
                // fromPin and toNet are in the same substrate, but toNet is unused
                fromPin.removeNet();
            } else if (fromTopNet.getDeviceTemplate() == commonAnscestor) {
                // the topmost net of the same rel fromPin is the common anscestor
                // we need to unmap it and its children net
                DevicePath childPath = new DevicePath(fromPath);
                // relative path of fromPin
                childPath.removeFirst();
                Net topChildNet = NetMap.getTopmostNet(fromPin.getNet(), childPath);
                assert topChildNet.getDeviceTemplate() == fromPath.getFirst().getTemplate();
                // Only the map into the first device on the path is removed. If fromPin's top net
                // stops below the ancestor, this branch does nothing.
                NetMap.unmap(fromPath.getFirst(), topChildNet);
            }
        }
    }

    /**
     * flood each net down to its children.
     */
    private void floodNets() {
        // Each pin's current net, which is its post-swap net, is flooded down from that pin along
        // its own device path.
        PinUtil.floodNet(mDevPathA, mPinInstA.getPinTemplate(), mDevPathA, mPinInstA.getNet());
        PinUtil.floodNet(mDevPathB, mPinInstB.getPinTemplate(), mDevPathB, mPinInstB.getNet());
    }

    /**
     * Swaps pin personalties.
     */
    private void swapPersonalities() {
        // Both lists are collected eagerly before any map is changed. Otherwise A's maps, once
        // moved to B, could show up in B's lazily evaluated list and be moved back.
        List<PersonalityMap> personalityMapsA
                = PersonalityMap.getPersonalities(Personality.Type.PORT, mPinInstA, mDevPathA)
                        .collect(Collectors.toList());
        List<PersonalityMap> personalityMapsB
                = PersonalityMap.getPersonalities(Personality.Type.PORT, mPinInstB, mDevPathB)
                        .collect(Collectors.toList());

        DeviceTemplate commonAnscestor = mDevPathA.commonAnscestor(mDevPathB).getDeviceTemplate();
        assert commonAnscestor != null;
        if (!personalityMapsA.isEmpty()) {
            StoredPath storedPathB = StoredPath.getRelativeFromAnchor(mDevPathB, commonAnscestor);
            personalityMapsA.forEach(pMap -> {
                // A map moves only when the other pin has no map for the same personality at that
                // path. A colliding map stays on its original pin, so no duplicate is created.
                if (PersonalityMap.get(pMap.getPersonality(), storedPathB, mPinInstB).isEmpty()) {
                    pMap.setObject(mPinInstB);
                    pMap.setPath(storedPathB);
                }
            });
        }
        if (!personalityMapsB.isEmpty()) {
            StoredPath storedPathA = StoredPath.getRelativeFromAnchor(mDevPathA, commonAnscestor);
            personalityMapsB.forEach(pMap -> {
                if (PersonalityMap.get(pMap.getPersonality(), storedPathA, mPinInstA).isEmpty()) {
                    pMap.setObject(mPinInstA);
                    pMap.setPath(storedPathA);
                }
            });
        }
    }

    /**
     * Swap pin's floorplans.
     */
    private void swapFloorplans() {
        FloorplanPin fpPin1 = FloorplanPin.find(mPinInstA.getPinTemplate(), mDevPathA);
        FloorplanPin fpPin2 = FloorplanPin.find(mPinInstB.getPinTemplate(), mDevPathB);

        Floorplan fp1 = fpPin1 == null ? null : fpPin1.getOwner();
        Floorplan fp2 = fpPin2 == null ? null : fpPin2.getOwner();

        // Both found in different floorplans means the owners are exchanged, while the same
        // floorplan needs no change. If only one is found, it is reassigned to the other pin and
        // path; if neither is found, nothing happens.
        if (fpPin1 != null && fpPin2 != null) {
            if (fp1 != fp2) {
                fpPin1.setOwner(fp2);
                fpPin2.setOwner(fp1);
            }
        } else if (fpPin1 != null) {
            fpPin1.reassignTo(mPinInstB, mDevPathB);
        } else if (fpPin2 != null) {
            fpPin2.reassignTo(mPinInstA, mDevPathA);
        }
    }

    /**
     * swap pinLabels.
     */
    private void swapPinLabels() {
        DeviceTemplate substrateDevTA = mDevPathA.getSubstrateDeviceTemplate();
        DeviceTemplate substrateDevTB = mDevPathB.getSubstrateDeviceTemplate();
        // Only pins in the same substrate should swap PinLabels/Terms
        if (substrateDevTA != substrateDevTB) {
            return;
        }

        DevicePath commonAnscestorPath = mDevPathA.commonAnscestor(mDevPathB);
        // Labels are swapped once per device on the relative path from the common ancestor to the
        // shared substrate template, with that device's template as owner.
        for (Device dev : commonAnscestorPath.getRelativePath(substrateDevTA)) {
            swapPinLabels(dev.getTemplate());
        }
    }

    private void swapPinLabels(DeviceTemplate owner) {
        PinTemplate pinA = mPinInstA.getPinTemplate();
        PinTemplate pinB = mPinInstB.getPinTemplate();

        PinLabel pinLabelA = PinLabel.get(owner, mDevPathA, pinA, false);
        PinLabel pinLabelB = PinLabel.get(owner, mDevPathB, pinB, false);
        // Both terms are read before either label is changed, so A gets B's original term and B
        // gets A's.
        Term termA = pinLabelA == null ? null : pinLabelA.getTerm(false);
        Term termB = pinLabelB == null ? null : pinLabelB.getTerm(false);

        DevicePath relPathA = mDevPathA.getRelativePathFromAnchor(owner);
        // B's term is moved to A only if termB reports a connection for A's relative path and pin.
        // When A has no label yet, one is obtained through PinLabel.get(relPathA, pinA).
        if (termB != null && termB.isConnect(relPathA, pinA)) {
            if (pinLabelA == null) {
                pinLabelA = PinLabel.get(relPathA, pinA);
            }
            pinLabelA.setTerm(termB);
        }
        DevicePath relPathB = mDevPathB.getRelativePathFromAnchor(owner);
        if (termA != null && termA.isConnect(relPathB, pinB)) {
            if (pinLabelB == null) {
                pinLabelB = PinLabel.get(relPathB, pinB);
            }
            pinLabelB.setTerm(termA);
        }
    }

    /**
     * Swaps Ruleset for two pins.
     */
    private void swapRuleSets() {
        // Both rule sets are read before either is set, so the two pins exchange them instead of
        // both ending with the same one.
        RuleSet rs1 = RuleSetMgr.getMyRuleSet(mPinInstA);
        RuleSet rs2 = RuleSetMgr.getMyRuleSet(mPinInstB);

        RuleSetMgr.setMyRuleSet(rs1, mPinInstB);
        RuleSetMgr.setMyRuleSet(rs2, mPinInstA);
    }

    private void updateBundle() {
        // The bundle step runs last, after nets and attached data have moved. bundleChanged is
        // then called with the "swap" reason.
        BundleCommands.updatePotentialBundleOnSwap(HierPin.forPin(mDevPathA, mPinInstA)
                                                    , HierPin.forPin(mDevPathB, mPinInstB));
        Bundle.bundleChanged("swap");
    }
}
