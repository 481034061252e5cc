package com.velvevik.orbit.ui;

import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.edaMgrs.HConnEngine;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.orbit.DesignSettings;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairFinder;
import com.velvevik.orbit.HierPinT;
import com.velvevik.orbit.HierPinTempWithNetAndInterface;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitIOSettings;
import com.velvevik.orbit.automation.BundleMover;
import com.velvevik.orbit.ui.core.DesignView2D;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;

public class InterfaceTreeUI extends DbDialog {

    private static InterfaceTreeUI theInterfaceTreeUI = null;

    /**
     * This is static, so only one temporary globbing floorplan exists at a time. It is deleted
     * when globbing ends.
     */
    private static Floorplan mTemporaryGlobbingFloorplan = null;

    protected boolean doingGlobbing = false;
    protected boolean mUserSelectedIntfModeActive = false;
    protected boolean mAllowStealing = false;
    protected boolean mUseIOPads = false;
    protected boolean mHasPins = false;
    protected DesignView2D.ViewMode mPrevMode = null;
    protected Floorplan mSelectedFloorplan = null;
    boolean mPinsInDecendentsNotBeingGlobbed = false;
    protected boolean mChangingDbObjects = false;
    private List<HierPinTempWithNetAndInterface> mHierPinTempWithNetAndInterface = null;
    private Globber mGlobber = null;

    protected static class ChooseCandidates {

        // arguments
        Floorplan mFloorplan;
        boolean mIncludeNonePersonality;
        List<Personality> mPersonalitiesFilter;
        Set<PinTemplate.Type> ignorePinTypes;
        boolean mAllowStealing;
        boolean mUseIOPads;
        boolean mMovingAsIfAtParentLevel;
        boolean mMovePinsInDecendents;

        // results
        int cnt = 0;
        int numInOtherFloorplans = 0;
        int numWithNetsAssigned = 0;
        HashSet<HierPort> candidates = null;

        int getCnt() { return cnt; }
        int getNumInOtherFloorplans() { return numInOtherFloorplans; }
        int getNumWithNetsAssigned() { return numWithNetsAssigned; }
        HashSet<HierPort> getCandidates() { return candidates; }

        boolean isValidCandidate(final DevicePath dp, final PinTemplate pinTemplate) {
            if(ignorePinTypes.contains(pinTemplate.getType()))
                return false;
            if((!mUseIOPads) && pinTemplate.getType() == PinTemplate.Type.IOPAD)
                return false;

            boolean allowStealing = mAllowStealing;
            final int numParentFPPins = mFloorplan.getNumParentFloorplanPins(false);
            final int numInThis = mFloorplan.getNumFloorplanPins(true);
            if(mFloorplan.getParentFloorplan() != null &&
                    (numParentFPPins + numInThis) >= mFloorplan.getMyInterface().getExpectedIOCount()) {
                boolean restrictToParent = true;
                final Floorplan parentFp = mFloorplan.getParentFloorplan();
                final FloorplanPin fpPin = pinTemplate.findFloorplanPin(dp);
                if(mMovingAsIfAtParentLevel){
                    restrictToParent = false;
                    if(fpPin != null && fpPin.getOwner() != mFloorplan && !allowStealing)
                        return false;
                }
                // Stealing is widened when restricting to the parent: a pin that does not sit in a
                // sibling (or a sibling's descendant) counts as stealable even if the user turned
                // stealing off.
                allowStealing = mAllowStealing || (restrictToParent && parentFp != null && !mFloorplan.isInSiblingOrDescendantsOfSibling(fpPin));
                if(restrictToParent) {
                    if(fpPin != null && parentFp != null && fpPin.getMyInterface() == parentFp.getMyInterface())
                        return true;
                    if(fpPin != null && allowStealing && mFloorplan.isInSiblingOrDescendantsOfSibling(fpPin))
                        return true;
                    // A pin with no floorplan pin is rejected whenever this interface has a
                    // parent. A placed pin is rejected unless it is in this floorplan or its
                    // parent, or can be stolen from a sibling.
                    if(fpPin == null ? mFloorplan.getMyInterface().getParent() != null : !mFloorplan.isInThisOrParentOrHasNoParent(fpPin) && !(allowStealing && mFloorplan.isInSiblingOrDescendantsOfSibling(fpPin)))
                        return false;
                }
            } else {
                final FloorplanPin fpPin;
                // numInOtherFloorplans is only counted here, on the unrestricted path and only
                // when stealing is off.
                if(!mAllowStealing && ((fpPin = pinTemplate.findFloorplanPin(dp)) != null) && mFloorplan.contains(fpPin, true, true) == null) {
                    numInOtherFloorplans++;
                    return false;
                }
            }
            // This uses the possibly widened allowStealing from above. Without stealing, the pin's
            // substrate net must be unused or a key net of this floorplan; otherwise the pin is
            // counted as already assigned.
            if(!allowStealing && !mFloorplan.getMyInterface().isNetUnusedOrKeyNetIncludingMappings(NetMap.getSubstrateNet(pinTemplate.getNet(), dp, true), mFloorplan)) {
                numWithNetsAssigned++;
                return false;
            }
            return true;
        }

        /**
         * Returns null when the map reports the pin as invalid. An empty list means the pin has no
         * personality.
         */
        List<Personality> getPersonalityList(final PinTemplate pinTemplate, final DevicePath dp) {
            final APair<Boolean, List<Personality>> validAndPersonalityList = PersonalityMap.getPersonalityList(pinTemplate, dp);
            if(!validAndPersonalityList.first)
                return null;
            return validAndPersonalityList.second;
        }

        /**
         * cnt counts pins, not ports. Each port of the pin becomes a HierPort, and the set
         * collapses duplicates.
         */
        void addCandidates(final DevicePath dp, final PinTemplate pinTemplate) {
            cnt++;
            for(final PortTemplate pt : pinTemplate.getPortTemplates()) {
                final HierPort hp = new HierPort(dp, pt);
                candidates.add(hp);
            }
        }

        private void generateCandidates() {
            candidates = new HashSet<>();
            final DeviceTemplate template = mFloorplan.getDeviceTemplate();
            final boolean hasPinsInDescendants = mFloorplan.getNumFloorplanPins(true) - mFloorplan.getNumFloorplanPins(false) > 0;
            final Floorplan parentFp = mFloorplan.getParentFloorplan();
            for(final DevicePath p2 : template.getHierarchicalInstances())
                for(final DevicePath dp : p2.getDescendants()) {
                    final DeviceTemplate dt = dp.getDeviceTemplate();
                    if(dt.getSubstrate() != template.getSubstrate() || !mFloorplan.canBeIn(dp))
                        continue;
                    for(final PinTemplate pinTemplate : dt.getPins()) {
                        final Net substrateNet = NetMap.getSubstrateNet(pinTemplate.getNet(), dp, true);
                        final Floorplan descendantFloorplan = mFloorplan.getDescendantFloorplanForNet(substrateNet, true);
                        // A pin whose net belongs to a descendant floorplan is skipped. This does
                        // not apply when descendants are being re-globbed, when no descendant
                        // holds pins, or when the net resolves to this floorplan.
                        if(mMovePinsInDecendents || !hasPinsInDescendants || descendantFloorplan == null || descendantFloorplan == mFloorplan) {
                            List<Personality> pinPerList = null;
                            if(isValidCandidate(dp, pinTemplate) && ((pinPerList = getPersonalityList(pinTemplate, dp)) != null)) {
                                final FloorplanPin fpPin = pinTemplate.findFloorplanPin(dp);
                                // Pins already owned here, or by the parent's interface, are taken
                                // regardless of the personality filter.
                                if(fpPin != null && (fpPin.getOwner() == mFloorplan || (parentFp != null && fpPin.getMyInterface() == parentFp.getMyInterface()))) {
                                    addCandidates(dp, pinTemplate);
                                    continue;
                                }
                                if(mIncludeNonePersonality && pinPerList.isEmpty()) {
                                    addCandidates(dp, pinTemplate);
                                    continue;
                                }
                                // An empty filter accepts any personality. The break adds a pin
                                // once even if several personalities match. An empty list without
                                // includeNone adds nothing.
                                for(final Personality personality : pinPerList) {
                                    if(!mPersonalitiesFilter.isEmpty() && !mPersonalitiesFilter.contains(personality))
                                        continue;
                                    addCandidates(dp, pinTemplate);
                                    break;
                                }
                            }
                        }
                    }
                }
        }

        public ChooseCandidates(final Floorplan floorplan, final boolean allowStealing, final boolean useIOPad, final List<Personality> personalitiesFilter, final boolean includeNone) {

            mAllowStealing = allowStealing;
            mUseIOPads = useIOPad;
            mMovingAsIfAtParentLevel = false;
            mMovePinsInDecendents = false;

            mFloorplan = floorplan;

            // Two modes are set here. If the parent exists but has no pins of its own, globbing
            // acts as if at the parent level. Otherwise, if descendants already hold every
            // expected pin (for example 32 expected and 32 in descendants gives 0 to glob), the
            // descendants' pins are re-globbed as well.
            final int numParentFPPins = mFloorplan.getNumParentFloorplanPins(false);
            final Floorplan parentFp = mFloorplan.getParentFloorplan();
            if(parentFp != null && numParentFPPins == 0){
                mMovingAsIfAtParentLevel = true;
            } else {
                final int numInDecendents = floorplan.getNumFloorplanPins(true) - floorplan.getNumFloorplanPins(false);
                final int numPinsToGlob = floorplan.getMyInterface().getExpectedIOCount() - numInDecendents;
                if(numPinsToGlob == 0){
                    mMovePinsInDecendents = true;
                    mMovingAsIfAtParentLevel = true;
                }
            }

            mIncludeNonePersonality = includeNone;
            mPersonalitiesFilter = personalitiesFilter;
            // These pin types are read from user preferences, falling back to the default list.
            ignorePinTypes = AUtil.hashSet((PinTemplate.Type[])Settings.get("UserPreferences", "DefaultSelectIgnorePinTypes", OrbitIOSettings.DEFAULT_SELECT_IGNORE_PIN_TYPES_DEFAULT));

            // This must stay last: generateCandidates and isValidCandidate read every field
            // assigned above, including ignorePinTypes.
            generateCandidates();
        }

        public ChooseCandidates(final Floorplan floorplan, final boolean allowStealing, final boolean useIOPad) {
            this(floorplan, allowStealing, useIOPad, floorplan.getIOPersonalities(), floorplan.getIncludeNoneInIOPersonalityList());
        }
    }
    /**
     * Does nothing when no globber is active. Otherwise it recomputes candidates from the current
     * flags.
     */
    void chooseGlobberCanidates() {
        if(mGlobber != null){
            final ChooseCandidates chooseCandidates = new ChooseCandidates(mSelectedFloorplan, mAllowStealing, mUseIOPads);
            mGlobber.setCandidates(chooseCandidates.getCandidates());
        }
    }

    /**
     * Persists the choice and, if the dialog is open, recomputes the candidates at once.
     */
    public static void setAllowStealing(final boolean val){
        Settings.set("GUI", "SelectFloorplanPinsAllowStealing", val);
        if(theInterfaceTreeUI != null) {
            theInterfaceTreeUI.mAllowStealing = val;
            theInterfaceTreeUI.chooseGlobberCanidates();
        }
    }

    public static void setUseIOPads(final boolean val) {
        Settings.set("GUI", "SelectFloorplanUseIOPads", val);
        if(theInterfaceTreeUI != null) {
            theInterfaceTreeUI.mUseIOPads = val;
            theInterfaceTreeUI.chooseGlobberCanidates();
        }
    }

    /**
     * This is a per-design setting. Candidates are recomputed only when the open dialog shows the
     * same database.
     */
    public static void setRestrictToParent(final Db db, final boolean flag){
        DesignSettings.set(Design.getDesign(db), "FloorplanPinsRestrictToParent", flag);
        if(theInterfaceTreeUI != null && theInterfaceTreeUI.getDb() == db){
            theInterfaceTreeUI.chooseGlobberCanidates();
        }
    }


    class FpIoPins implements Globber.GlobberHelper{
        boolean mMovingAsIfAtParentLevel;
        boolean mMovePinsInDecendents;

        /**
         * These flags are copied from the chooser so completion handling uses the same mode the
         * candidates were built with.
         */
        public FpIoPins(ChooseCandidates chooseCandidates) {
            mMovingAsIfAtParentLevel = chooseCandidates.mMovingAsIfAtParentLevel;
            mMovePinsInDecendents = chooseCandidates.mMovePinsInDecendents;
        }

        public void registerMenuItem(Globber g, LinkedList<Action> menuItems) {
            DesignView2D v2 = (DesignView2D)OrbitIO.getCurView();
            Action action = null;
            class StealingAction extends AbstractAction{
                public StealingAction() {
                    super("Allow stealing");
                    // "SwingSelectedKey" makes the menu entry a toggle. "InitUnChecked" is added
                    // when the option is off.
                    this.putValue("SwingSelectedKey", true);
                    if(!mAllowStealing)
                        putValue("InitUnChecked", true);
                }
                public void actionPerformed(ActionEvent e) {
                    AbstractButton abstractButton = (AbstractButton)e.getSource();
                    // This goes through Cp.exec so the static setter runs, which persists the
                    // setting and refreshes candidates.
                    Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setAllowStealing(%s);", new Object[]{Boolean.toString(abstractButton.getModel().isSelected())});
                }
            }
            v2.getCanvas().getActionMap().put("Allow stealing", new StealingAction());
            class IoPadsAction extends AbstractAction{
                public IoPadsAction() {
                    super("Use I/O Pads");
                    this.putValue("SwingSelectedKey", true);
                    if(!mUseIOPads)
                        putValue("InitUnChecked", true);
                }
                public void actionPerformed(ActionEvent e) {
                    AbstractButton abstractButton = (AbstractButton)e.getSource();
                    Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setUseIOPads(%s);", new Object[]{Boolean.toString(abstractButton.getModel().isSelected())});
                }
            }
            v2.getCanvas().getActionMap().put("Use I/O Pads", new IoPadsAction());

            // Both entries are added to the globber menu only if the first action was found in the
            // canvas action map.
            action = v2.getCanvas().getActionMap().get("Allow stealing");
            if(action != null){
                Globber.getMenuItems().add(action);
                action = v2.getCanvas().getActionMap().get("Use I/O Pads");
                Globber.getMenuItems().add(action);
            }
        }
        public boolean portOk(HierPort hp) {
            return true;
        }
        public void onGlobbingDone(Globber g, boolean accept, boolean uninstallingMode) {
            OrbitIO.getApp().refreshCurrentView(false);
            final DesignView2D v2d = (DesignView2D)OrbitIO.getCurView();
            // With no current 2D view, nothing else below is reset.
            if(v2d == null) {
                return;
            }
            v2d.setBeingMoved(null);
            final Db db = OrbitIO.getCurDb();
            setGlobbingPartialFloorplan(null);
            if(accept) {
                // This is sampled before pins change, so connections are rebuilt only if the
                // design had any to begin with.
                final boolean connectionsNeedToUpdate = db.getObjectCount(Connection.class) > 0;
                final Set<HierPinT> results = g.getResults();
                // On accept, results must be non-empty. The first result's path, reduced to its
                // substrate, anchors net reassignment below.
                DevicePath aDevicePath = results.iterator().next().getPath();
                aDevicePath = aDevicePath.pathToSubstrate();
                mChangingDbObjects = true;
                mSelectedFloorplan.setAlignmentAlgo(g.getOptAlgorithm());
                DiffPairFinder.setInitialDiffPairAlog(db, g.getOptAlgorithm());
                // All edits share one "Globber" transaction so they can be undone as a unit.
                try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Globber");) {
                    if(mTemporaryGlobbingFloorplan != null)
                         mTemporaryGlobbingFloorplan.getMyInterface().getParent().resetInterfaceStatus();
                    // Without a temporary floorplan, at the top level, or when acting as the
                    // parent, old pins are removed (including descendants' pins when those are
                    // re-globbed). Otherwise they are handed back to the parent before the new set
                    // is added.
                    if(mTemporaryGlobbingFloorplan == null && (mMovingAsIfAtParentLevel || mSelectedFloorplan.getParentFloorplan() == null || mSelectedFloorplan.getMyInterface().getParent() == null))
                        mSelectedFloorplan.removePins(true, mMovePinsInDecendents);
                    else
                        mSelectedFloorplan.movePinsToParent(true);
                    final List<HierPinT> addList = new ArrayList<>(results);
                    // Pins are added in location order.
                    Collections.sort(addList, HierPinT.CompareLocation);
                    mSelectedFloorplan.addHierPinT(addList);

                    recordLastGlobSolution();

                    // Net reassignment runs after the pins are added. moveAffectedBundlePins still
                    // needs mHierPinTempWithNetAndInterface, so it is cleared only afterwards.
                    Interface.reAssignNetsToFloorplanPins(mSelectedFloorplan, mPinsInDecendentsNotBeingGlobbed, aDevicePath);
                    moveAffectedBundlePins(addList);
                    mHierPinTempWithNetAndInterface = null;
                    if(mTemporaryGlobbingFloorplan != null)
                        restoreOriginalPinOwnersIfNecessary(false);
                    if(Interface.getAutoAssignWarning() != null) {
                        OrbitApp.logAndDisplayWarningDialog(Interface.getAutoAssignWarning(), "Warning");
                        Interface.resetAutoAssignWarning();
                    }
                    if(connectionsNeedToUpdate)
                    {
                        final HConnEngine ce = new HConnEngine(OrbitIO.getCurDb());
                        ce.createConnections();
                    }
                }
                mChangingDbObjects = false;
            } else if(mHasPins) {
                restoreOriginalPinOwnersIfNecessary(false);
                mChangingDbObjects = false;
                mSelectedFloorplan.getMyInterface().clearHierPinTempWithNetAndInterface();
            } else {
                restoreOriginalPinOwnersIfNecessary(false);
            }
            // The temporary interface is detached from its parent before deletion on every path:
            // accept, cancel with pins, or cancel without.
            if(mTemporaryGlobbingFloorplan != null){
                final Interface curInterface = mTemporaryGlobbingFloorplan.getMyInterface();
                curInterface.setParent(null);
                curInterface.deleteFromDb();
                mTemporaryGlobbingFloorplan = null;
            }
            doingGlobbing = false;

            // The previous view mode is not restored while the mode is being uninstalled.
            if(!uninstallingMode && mPrevMode != null) {
                v2d.setMode(mPrevMode);
                mUserSelectedIntfModeActive = mPrevMode.getName().contains("Edit pins of floorplan");
            }
            scheduleRepopulateTree();
        }


        /**
         * The soft field is added to the floorplan's class on first use, then overwritten with the
         * latest solution.
         */
        private void recordLastGlobSolution() {
            final String fieldName = "lastGLobSolution";
            if(mSelectedFloorplan != null){
                DbFieldDef fd = mSelectedFloorplan.getDbClass().getField(fieldName);
                if(fd == null){
                    mSelectedFloorplan.getDbClass().addSoftField(fieldName, APair.class, false);
                }
                mSelectedFloorplan.setValue(fieldName, Globber.getLastSolution());
            }
        }

        /**
         * The first pass swaps nets between records whose substrate net differs from their own
         * net. A swap happens only when a partner record with that substrate net exists.
         */
        private void moveAffectedBundlePins(final List<HierPinT> addList) {
            final BundleMover bMover = new BundleMover();
            bMover.startBundleMove();
            for(final HierPinTempWithNetAndInterface cur : mHierPinTempWithNetAndInterface)
                if(!cur.getPinTemplate().getNet().isUnused() && cur.getSubstrateNet() != cur.getNet()) {
                    final Net tmp = cur.getNet();
                    final HierPinTempWithNetAndInterface other = HierPinTempWithNetAndInterface.find(mHierPinTempWithNetAndInterface, cur.getSubstrateNet());
                    if(other != null) {
                        cur.setNet(other.getNet());
                        other.setNet(tmp);
                    }
                }
            for(final HierPinT hierPin : addList) {
                final HierPinTempWithNetAndInterface trpl = HierPinTempWithNetAndInterface.find(mHierPinTempWithNetAndInterface, hierPin);
                if(trpl == null)
                    continue;
                DevicePath originalAbsDevicePath = trpl.getPath();
                Device originalDevice = originalAbsDevicePath.getLast();
                // When the path has no last device, any instance of its template stands in for
                // looking up the pin.
                if(originalDevice == null) {
                    final DeviceTemplate dt = originalAbsDevicePath.getDeviceTemplate();
                    originalDevice = dt.getAnInstance();
                }
                PinInstance originalPinInstance = originalDevice.getPin(trpl.getPinTemplate());

                DevicePath newAbsDevicePath = hierPin.getPath();
                Device newDevice = newAbsDevicePath.getLast();
                if(newDevice == null) {
                    final DeviceTemplate dt = newAbsDevicePath.getDeviceTemplate();
                    newDevice = dt.getAnInstance();
                }
                PinTemplate newPinTemplate = hierPin.getPin();
                PinInstance newPinInstance = newDevice.getPin(newPinTemplate);

                final DevicePath path = newAbsDevicePath.getRelativePathFromAnchor(mSelectedFloorplan.getDeviceTemplate());

                // For a nested floorplan not acting as its parent, the pin is swapped through the
                // enclosing interface's matching record. The old floorplan pin is then moved to
                // that interface.
                if(!mMovingAsIfAtParentLevel && mSelectedFloorplan.getParentFloorplan() != null) {
                    // find interface and interfacePin of corresponding pin in this interface's enclosing interface
                    // we need to find the interface and interface pin belonging to the floorplanPin that this is connected to
                    final HierPinTempWithNetAndInterface cur = mSelectedFloorplan.getMyInterface().findInParentHier(path, newPinInstance);
                    swapPins(trpl.getPath(), originalPinInstance, trpl, path, newPinInstance, cur, bMover);
                    final FloorplanPin fpOldPin = originalPinInstance.getPinTemplate().findFloorplanPin(trpl.getPath());
                    if(fpOldPin != null && fpOldPin.getMyInterface() != cur.getInterface())
                        fpOldPin.moveToInterface(cur.getInterface());

                } else {
                    bMover.moveBundlePin(trpl.getPath(), originalPinInstance, path, newPinInstance);
                }
                final FloorplanPin fpPin = newPinTemplate.findFloorplanPin(path);
                // The new floorplan pin takes the original record's interface, except when
                // descendants' pins are being re-globbed.
                if(!mMovePinsInDecendents && fpPin.getMyInterface() != trpl.getInterface())
                    fpPin.moveToInterface(trpl.getInterface());
            }
            // Paired with startBundleMove above; every bundle move in between belongs to this
            // batch.
            bMover.endBundleMove();
        }
    }
}
