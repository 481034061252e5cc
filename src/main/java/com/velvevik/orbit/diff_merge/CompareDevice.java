/*
 * Compares an original device instance with its updated counterpart and turns each difference it
 * finds into a mergeable diff that can later be applied to the original. Comparator checks
 * template identity, location, rotation, mirror, fixed and placed flags, net-to-parent mappings
 * and pin personalities, appending every result to one shared list. When the templates differ, it
 * also runs all registered DeviceTemplate comparisons and uses the nets and pin templates the
 * context judges equivalent. Each nested diff class holds the original object as its owner and the
 * updated data it needs, and implements _merge to copy that data onto the owner, along with
 * description strings and Swing Select/Show actions.
 */
package com.velvevik.orbit.diff_merge;

import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;

import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CompareDevice extends Compare<Device> {

    @Override
    public Iterator<Diff<?>> findDiffs(CompareContext context, Device deviceOrig, Device deviceUpdated) {
        // A fresh Comparator is built per call, so no diff list is shared between device pairs.
        Comparator dc = new Comparator(context, deviceOrig, deviceUpdated);
        return dc.getDiffs().iterator();
    }

    public static class Comparator {

        /**
         * Supplies the distance unit and the per-comparison EquivNets and EquivPinTemplates items
         * that compare() and comparePins() fetch.
         */
        protected CompareContext mCompareContext;
        protected Device mDeviceOrig;
        protected Device mDeviceUpdated;
        /**
         * Shared sink for every diff found for this device pair; getDiffs returns this same list
         * rather than a copy.
         */
        protected LinkedList<Diff<?>> mDiffs = Lists.newLinkedList();
        /**
         * Lets the static compareNetMaps append into this instance's list without knowing about
         * it.
         */
        protected Consumer<Diff<?>> mDiffConsumer = d -> mDiffs.add(d);

        public Comparator(CompareContext context, Device deviceOrig, Device deviceUpdated) {
            mCompareContext = context;
            mDeviceOrig = deviceOrig;
            mDeviceUpdated = deviceUpdated;
            // Registration must happen before compare() runs, because compare() and comparePins()
            // fetch these items from the context by class and rely on the factories to build them.
            context.register(CompareDeviceTemplate.EquivNets.class, CompareDeviceTemplate.EquivNets.Factory);
            context.register(CompareDeviceTemplate.EquivPinTemplates.class,
                    CompareDeviceTemplate.EquivPinTemplates.Factory);
        }

        /**
         * Each call runs compare() again and appends to the same mDiffs, so a second call returns
         * every diff twice.
         */
        public Collection<Diff<?>> getDiffs() {
            compare();
            return mDiffs;
        }

        protected void compare() {
            DeviceTemplate dtOrig = mDeviceOrig.getTemplate();
            DeviceTemplate dtUpdated = mDeviceUpdated.getTemplate();
            // Identity, not equality: only the very same template object counts as unchanged, and
            // that choice decides below whether nets are compared one-to-one or through the
            // equivalence map.
            boolean deviceTemplateSame = dtOrig == dtUpdated;

            // A template change is reported when the objects differ and either both sit on the
            // same substrate or their names differ; differing objects on different substrates that
            // share a name produce no DeviceTemplateChanged here.
            if (!deviceTemplateSame
                    && (dtOrig.getSubstrate() == dtUpdated.getSubstrate()
                    || !AUtil.equals(dtOrig.getName(), dtUpdated.getName()))) {
                mDiffs.add(new DeviceTemplateChanged(mDeviceOrig, mDeviceUpdated));
            }

            // Locations are compared through the distance unit of the original device's database,
            // so both points are judged in the same unit.
            Unit unit = mCompareContext.getDistanceUnit(mDeviceOrig.getDb());
            if (!mDeviceOrig.getLoc().equals(mDeviceUpdated.getLoc(), unit)) {
                mDiffs.add(new DeviceMoved(mDeviceOrig, mDeviceUpdated));
            }

            if (mDeviceOrig.getRotate() != mDeviceUpdated.getRotate()) {
                mDiffs.add(new DeviceRotated(mDeviceOrig, mDeviceUpdated));
            }

            if (mDeviceOrig.getMirror() != mDeviceUpdated.getMirror()) {
                mDiffs.add(new DeviceMirrored(mDeviceOrig, mDeviceUpdated));
            }

            if (mDeviceOrig.getIsFixed() != mDeviceUpdated.getIsFixed()) {
                mDiffs.add(new DeviceFixed(mDeviceOrig, mDeviceUpdated));
            }

            if (mDeviceOrig.getIsPlaced() != mDeviceUpdated.getIsPlaced()) {
                mDiffs.add(new DevicePlaced(mDeviceOrig, mDeviceUpdated));
            }

            // With a shared template, every net is its own counterpart, so each net is passed as
            // both the original and the updated net.
            if (deviceTemplateSame) {
                for (Net net : dtOrig.getNets()) {
                    compareNetMaps(mDeviceOrig, net, mDeviceUpdated, net, mDiffConsumer);
                }
            } else {
                // Every Compare registered for DeviceTemplate runs on the two templates, and its
                // diffs are added ahead of this device's net-map diffs.
                CompareRegistry cr = CompareRegistry.getCompareRegistry();
                for (Compare<DeviceTemplate> compare : cr
                        .getCompares(DeviceTemplate.class)) {
                    for (Iterator ci = compare
                            .getDiffs(mCompareContext, dtOrig, dtUpdated)
                            .iterator(); ci.hasNext();) {
                        Diff<?> change = (Diff<?>) ci.next();
                        mDiffs.add(change);
                    }
                }

                // Maps each original net to its counterpart in the updated template; the context
                // builds it through the EquivNets factory registered in the constructor.
                Map<Net, Net> equivNets = mCompareContext
                        .getItem(CompareDeviceTemplate.EquivNets.class)
                        .getEquivNets(dtOrig, dtUpdated);

                for (Map.Entry<Net, Net> equivNet : equivNets.entrySet()) {
                    // An original net with no updated counterpart has a null value and is skipped,
                    // so no net-map diff is raised for nets that exist only in the original
                    // template.
                    if (equivNet.getValue() != null) {
                        compareNetMaps(mDeviceOrig, equivNet.getKey(), mDeviceUpdated, equivNet.getValue(), mDiffConsumer);
                    }
                }
            }

            comparePins();
        }

        /**
         * Classifies the parent mapping of one child net into four cases. Both mapped with
         * different parent names gives NetMapChanged; mapped only in the updated device gives
         * NetMapAdded; mapped only in the original gives NetMapRemoved; same name or unmapped on
         * both sides gives nothing. For example, orig maps A to VDD and updated maps A to GND, so
         * NetMapChanged(device, A, "GND") is emitted. Each diff is anchored on the original device
         * and net and carries only the updated parent's name, which the merge later resolves
         * against the original's parent.
         */
        public static void compareNetMaps(Device deviceChild, Net netOrig, Device deviceUpdated, Net netUpdated,
                Consumer<Diff<?>> diffConsumer) {
            Net netParentOrig = NetMap.getParentNet(deviceChild, netOrig);
            Net netParentUpdated = NetMap.getParentNet(deviceUpdated, netUpdated);

            if (netParentOrig != null && netParentUpdated != null) {
                // Parent nets are matched by name, not identity, since they come from two
                // different device hierarchies.
                if (!netParentOrig.getName().equals(netParentUpdated.getName())) {
                    diffConsumer.accept(new NetMapChanged(deviceChild, netOrig, netParentUpdated.getName()));
                }
            } else if (netParentOrig == null && netParentUpdated != null) {
                diffConsumer.accept(new NetMapAdded(deviceChild, netOrig, netParentUpdated.getName()));
            } else if (netParentOrig != null && netParentUpdated == null) {
                diffConsumer.accept(new NetMapRemoved(deviceChild, netOrig));
            } // else both are null = no changes
        }

        /**
         * Checks only pins whose template has an equivalent in the updated template. For each such
         * pair it emits one diff per personality name present on one side and absent on the other:
         * added when it is only on the updated pin, removed when it is only on the original pin.
         */
        protected void comparePins() {
            CompareDeviceTemplate.EquivPinTemplates ept = mCompareContext.getItem(CompareDeviceTemplate.EquivPinTemplates.class);
            // A BiMap from original to updated pin templates; lookups below go in the
            // original-to-updated direction.
            BiMap<PinTemplate, PinTemplate> o2uPinT = ept.getEquivPinTemplates(mDeviceOrig.getTemplate(), mDeviceUpdated.getTemplate());

            for (PinInstance pinOrig : mDeviceOrig.getPins()) {
                PinTemplate pinTUpdated = o2uPinT.get(pinOrig.getPinTemplate());
                // Original pins whose template has no counterpart are skipped, so no personality
                // diffs are raised for them.
                if (pinTUpdated == null) {
                    continue;
                }
                PinInstance pinUpdt = PinInstance.getPinInstance(mDeviceUpdated, pinTUpdated);

                // Names are gathered into sets first, so each side's forEach checks membership
                // against the other side's full set. For example, orig {IN, CLK} and updated {IN,
                // RST} yield RST added and CLK removed.
                HashSet<String> origPs = AUtil.hashSet(PersonalityMap.getPersonalityNames(pinOrig));
                HashSet<String> updtPs = AUtil.hashSet(PersonalityMap.getPersonalityNames(pinUpdt));

                // Pins must have the same Personalities
                PersonalityMap.getPersonalityMaps(pinUpdt).forEach(pm -> {
                    if (!origPs.contains(pm.getPersonality().getName())) {
                        mDiffs.add(new PinPersonalityChanged(pinOrig, pinUpdt, pm.getPersonality().getName(), true));
                    }
                });

                // must be removed onto orig
                PersonalityMap.getPersonalityMaps(pinOrig).forEach(pm -> {
                    if (!updtPs.contains(pm.getPersonality().getName())) {
                        mDiffs.add(new PinPersonalityChanged(pinOrig, pinUpdt, pm.getPersonality().getName(), false));
                    }
                });
            }
        }

    }

    /**
     * Shared base for the scalar device diffs: mOwner is the original device that the merge
     * changes, and mUpdated is only read as the source of the new value.
     */
    public abstract static class DeviceMergeable extends Mergeable<Device> {

        protected Device mUpdated;

        public DeviceMergeable(Device orig, Device updated, Diff.Type type) {
            super(orig, type);
            mUpdated = updated;
        }

        @Override
        public List<Action> getActions() {
            return List.of(getActionSelect(), getActionShow());
        }

        /**
         * Adds the original device to the current selection of its own database and refreshes the
         * view so the selection appears.
         */
        protected Action getActionSelect() {
            return new AbstractAction("Select") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
                    s.add(mOwner);
                    OrbitIO.getOrbitIO().refreshCurrentView();
                }
            };
        }

        protected Action getActionShow() {
            return new AbstractAction("Show") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Marks each hierarchical occurrence of the original device, labelled with the
                    // instance name of the path's last device plus " updated".
                    for (DevicePath path : mOwner.getHierarchicalInstances()) {
                        ShowMeTheWay.addDevicePath(path, path.getLast().getName() + " updated");
                    }
                }
            };
        }
    }

    public static class DeviceTemplateChanged extends DeviceMergeable {

        public DeviceTemplateChanged(Device orig, Device updated) {
            super(orig, updated, Diff.Type.MODIFY);
            mUpdated = updated;
        }

        @Override
        public String getDesc() {
            return String.format("Device '%s' template was changed from '%s' to '%s'."
                    , mOwner.getName(), mOwner.getTemplate().getName(), mUpdated.getTemplate().getName());
        }

        /**
         * Keeps the owner on a template from its own substrate. If the updated template lives
         * elsewhere, a template with the same name on the owner's substrate is reused; only when
         * none exists is the updated template copied across. Then replaceTemplate swaps it in.
         */
        @Override
        protected boolean _merge() {
            DeviceTemplate newDevT = mUpdated.getTemplate();
            if (mOwner.getSubstrate() != newDevT.getSubstrate()) {
                DeviceTemplate t = mOwner.getSubstrate().getDeviceTemplate(newDevT.getName());
                if (t != null) {
                    newDevT = t;
                } else {
                    newDevT = newDevT.copyToSubstrate(mOwner.getSubstrate());
                }
            }
            mOwner.replaceTemplate(newDevT);
            return true;
        }

        @Override
        public String getItemDesc() {
            return "template";
        }

        /**
         * Read from the owner at call time, so after a successful merge this shows the new
         * template's name.
         */
        @Override
        public String getOldDesc() {
            return mOwner.getTemplate().getName();
        }

        @Override
        public String getNewDesc() {
            return mUpdated.getTemplate().getName();
        }

        @Override
        public String getUserName() {
            return "Changed";
        }
    }

    public static class DeviceMoved extends DeviceMergeable {

        /**
         * Optional transform already applied on the original side; getNewLoc undoes it before the
         * updated location is written back.
         */
        protected AffineTransform mOrigAddXform = null;
        protected Unit mUnit = null;
        /**
         * Display-only transform applied to both old and new locations in the description strings;
         * it never changes what _merge writes.
         */
        protected AffineTransform mXform = null;

        public DeviceMoved(Device orig, Device updated) {
            super(orig, updated, Diff.Type.MODIFY);
        }

        @Override
        protected Action getActionShow() {
            // Unlike the base Show, this marks both the original device's occurrences, labelled
            // "original", and the updated device's occurrences, labelled "moved", so both
            // positions are visible together.
            return new AbstractAction("Show") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    for (DevicePath path : mOwner.getHierarchicalInstances()) {
                        ShowMeTheWay.addDevicePath(path, path.getLast().getName() + " original");
                    }
                    for (DevicePath path : mUpdated.getHierarchicalInstances()) {
                        ShowMeTheWay.addDevicePath(path, path.getLast().getName() + " moved");
                    }
                }
            };
        }

        public DeviceMoved(Device orig, Device updated, AffineTransform origAddXform) {
            this(orig, updated);
            mOrigAddXform = origAddXform;
        }

        public void setUnit(Unit unit) {
            mUnit = unit;
        }

        public void setXform(AffineTransform xform) {
            mXform = xform;
        }

        @Override
        protected boolean _merge() {
            mOwner.setLoc(getNewLoc());
            return true;
        }

        @Override
        public String getDesc() {
            return String.format("Device '%s' was moved from %s to %s.",
                    mOwner.getName(), getOldDesc(), getNewDesc());
        }

        /**
         * Works on a copy of the updated location, so applying the inverse transform never moves
         * the updated device itself; without mOrigAddXform the copy is returned as is.
         */
        public APoint2D getNewLoc() {
            APoint2D newLoc = mUpdated.getLoc().copy();
            if (mOrigAddXform != null) {
                newLoc = newLoc.transform(ATransformUtil.inverse(mOrigAddXform));
            }
            return newLoc;
        }

        @Override
        public String getItemDesc() {
            return "location";
        }

        @Override
        public String getOldDesc() {
            // A null location prints as "null" instead of being transformed, and mUnit selects the
            // unit used by toString.
            APoint2D oldLoc = mOwner.getLoc();
            if (oldLoc != null && mXform != null) {
                oldLoc = oldLoc.transform(mXform);
            }
            return oldLoc == null ? "null" : oldLoc.toString(mUnit);
        }

        @Override
        public String getNewDesc() {
            APoint2D newLoc = getNewLoc();
            if (mXform != null) {
                newLoc = newLoc.transform(mXform);
            }
            return newLoc.toString(mUnit);
        }

        @Override
        public String getUserName() {
            return "Location";
        }
    }

    public static class DeviceRotated extends DeviceMergeable {

        /**
         * Rotation already added on the original side; getNewRot subtracts it from the updated
         * rotation.
         */
        protected float mOrigAddRot = 0;

        public DeviceRotated(Device orig, Device updated) {
            super(orig, updated, Diff.Type.MODIFY);
        }

        public DeviceRotated(Device orig, Device updated, float origAddRot) {
            this(orig, updated);
            mOrigAddRot = origAddRot;
        }

        @Override
        protected boolean _merge() {
            mOwner.setRotate(getNewRot());
            return true;
        }

        @Override
        public String getDesc() {
            return String.format("Device '%s' rotation was changed from %s to %s.",
                    mOwner.getName(), mOwner.getRotate(), getNewRot());
        }

        public float getNewRot() {
            // The difference is normalised by ATransformUtil.normRot. For example, updated
            // rotation 90 with mOrigAddRot 180 passes -90 to normRot, and the normalised value is
            // what _merge stores.
            return ATransformUtil.normRot(mUpdated.getRotate() - mOrigAddRot);
        }

        @Override
        public String getItemDesc() {
            return "Rotate";
        }

        @Override
        public String getOldDesc() {
            return "" + mOwner.getRotate();
        }

        @Override
        public String getNewDesc() {
            return "" + getNewRot();
        }

        @Override
        public String getUserName() {
            return "Rotate";
        }
    }

    public static class DeviceMirrored extends DeviceMergeable {

        /**
         * When true, the original side already carries an extra mirror, so the updated mirror flag
         * is inverted before it is applied.
         */
        protected boolean mOrigAddMirror = false;

        public DeviceMirrored(Device orig, Device updated) {
            super(orig, updated, Diff.Type.MODIFY);
        }

        public DeviceMirrored(Device orig, Device updated, boolean origAddMirror) {
            this(orig, updated);
            mOrigAddMirror = origAddMirror;
        }

        @Override
        protected boolean _merge() {
            // Same value as getNewMirror: updated mirrored with mOrigAddMirror true sets the owner
            // to not mirrored; with mOrigAddMirror false the updated flag is copied unchanged.
            mOwner.setMirror(mOrigAddMirror ? !mUpdated.getMirror() : mUpdated.getMirror());
            return true;
        }

        @Override
        public String getDesc() {
            return String.format("Device '%s' changed from %s to %s.",
                    mOwner.getName(), getOldDesc(), getNewDesc());
        }

        protected String getMirrorDesc(boolean mirror) {
            return mirror ? "mirrored" : "not mirrored";
        }

        public boolean getNewMirror() {
            return mOrigAddMirror ? !mUpdated.getMirror() : mUpdated.getMirror();
        }

        @Override
        public String getItemDesc() {
            return "mirror";
        }

        @Override
        public String getOldDesc() {
            return getMirrorDesc(mOwner.getMirror());
        }

        @Override
        public String getNewDesc() {
            return getMirrorDesc(getNewMirror());
        }

        @Override
        public String getUserName() {
            return "Mirror";
        }
    }

    public static class DeviceFixed extends DeviceMergeable {

        public DeviceFixed(Device orig, Device updated) {
            super(orig, updated, Diff.Type.MODIFY);
        }

        @Override
        protected boolean _merge() {
            // Copies only the fixed flag; location and other properties are handled by their own
            // diffs.
            mOwner.setIsFixed(mUpdated.getIsFixed());
            return true;
        }

        @Override
        public String getDesc() {
            return String.format("Device '%s' changed from %s to %s.",
                    mOwner.getName(), getOldDesc(), getNewDesc());
        }

        protected String getFixedDesc(boolean fixed) {
            return fixed ? "fixed" : "not fixed";
        }

        @Override
        public String getItemDesc() {
            return "fixed";
        }

        @Override
        public String getOldDesc() {
            return getFixedDesc(mOwner.getIsFixed());
        }

        @Override
        public String getNewDesc() {
            return getFixedDesc(mUpdated.getIsFixed());
        }

        @Override
        public String getUserName() {
            return "Fix";
        }
    }

    public static class DevicePlaced extends DeviceMergeable {

        public DevicePlaced(Device orig, Device updated) {
            super(orig, updated, Diff.Type.MODIFY);
        }

        @Override
        protected boolean _merge() {
            // Copies only the placed flag from the updated device onto the owner.
            mOwner.setIsPlaced(mUpdated.getIsPlaced());
            return true;
        }

        @Override
        public String getDesc() {
            return String.format("Device '%s' changed from %s to %s.",
                    mOwner.getName(), getOldDesc(), getNewDesc());
        }

        protected String getPlacedDesc(boolean placed) {
            return placed ? "placed" : "unplaced";
        }

        @Override
        public String getItemDesc() {
            return "placed";
        }

        @Override
        public String getOldDesc() {
            return getPlacedDesc(mOwner.getIsPlaced());
        }

        @Override
        public String getNewDesc() {
            return getPlacedDesc(mUpdated.getIsPlaced());
        }

        @Override
        public String getUserName() {
            return "Placed";
        }
    }

    /**
     * Describes a pin that exists on the updated side. The owner is the original device that
     * should receive a matching pin instance.
     */
    public static class PinAdded extends Mergeable<Device> {

        protected PinInstance mPinUpdated;
        protected Unit mUnit = null;
        /**
         * Display-only transform for the pin location shown in getDesc and getNewDesc.
         */
        protected AffineTransform mXform = null;

        public PinAdded(Device devOrig, PinInstance pinUpdated) {
            super(devOrig, Diff.Type.ADD);
            mPinUpdated = pinUpdated;
        }

        public void setUnit(Unit unit) {
            mUnit = unit;
        }

        public void setXform(AffineTransform xform) {
            mXform = xform;
        }

        /**
         * Builds the pin in three steps, and each can stop the merge with a message. It requires a
         * net with the updated pin's net name on the owner's template. It then reuses a pin
         * template with the same name, or copies the updated one into the template. Finally it
         * creates the instance and copies its pin number.
         */
        @Override
        protected boolean _merge() {
            DeviceTemplate dtOrig = mOwner.getTemplate();

            String netName = mPinUpdated.getNet().getName();
            Net netOrig = dtOrig.getNet(netName);
            if (netOrig == null) {
                setMergeMessage("Unable to create new pin at this time, Net '%s' does not exist on DeviceTemplate '%s'."
                        , netName, mOwner.getName());
                return false;
            }

            PinTemplate dtpUpdated = mPinUpdated.getPinTemplate();
            PinTemplate dtpOrig = dtOrig.getPinByName(dtpUpdated.getName());
            if (dtpOrig == null) {
                dtpOrig = dtpUpdated.copyTo(dtOrig);
                if (dtpOrig == null) {
                    setMergeMessage("Unable to create new template pin '%s' on Net '%s' on DeviceTemplate '%s'."
                            , dtpUpdated.getName(), netName, mOwner.getName());
                    return false;
                }
            }

            // The new instance takes the updated pin's name and is attached to the owner device
            // and the pin template found or copied above.
            PinInstance pinOrig = PinInstance.create(mOwner.getDb(), mPinUpdated.getName(), mOwner, dtpOrig);
            if (pinOrig == null) {
                setMergeMessage("Unable to create new pin '%s' on Net '%s' on DeviceTemplate '%s'."
                        , mPinUpdated.getName(), netName, mOwner.getName());
                return false;
            }

            pinOrig.setPinNum(mPinUpdated.getPinNum());
            return true;
        }

        @Override
        public String getDesc() {
            // The updated pin's location is used, optionally passed through mXform, and formatted
            // in mUnit.
            APoint2D loc = mPinUpdated.getLoc();
            if (mXform != null) {
                loc = loc.transform(mXform);
            }
            String strLoc = loc.toString(mUnit);
            return String.format("Pin '%s' on net '%s' was added to Device '%s' at %s."
                    , mPinUpdated.getName(), mPinUpdated.getNet().getName(), mOwner.getName(), strLoc);
        }

        public PinInstance getUpdatedPin() {
            return mPinUpdated;
        }

        @Override
        public List<Action> getActions() {
            return List.of(getActionSelect(), getActionShow());
        }

        /**
         * Adds both the original device and the updated pin to the selection of the original
         * device's database.
         */
        protected Action getActionSelect() {
            return new AbstractAction("Select") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
                    s.add(mOwner);
                    s.add(mPinUpdated);
                    OrbitIO.getOrbitIO().refreshCurrentView();
                }
            };
        }

        protected Action getActionShow() {
            return new AbstractAction("Show") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    for (DevicePath path : mOwner.getHierarchicalInstances()) {
                        ShowMeTheWay.addDevicePath(path);
                    }
                    // The updated pin is marked once per hierarchical occurrence of its own device
                    // template, not of the original device.
                    for (DevicePath path : mPinUpdated.getDeviceTemplate().getHierarchicalInstances()) {
                        ShowMeTheWay.addHierPin(new HierPin(path, mPinUpdated));
                    }
                }
            };
        }

        @Override
        public String getItemDesc() {
            return "pin";
        }

        @Override
        public String getOldDesc() {
            return "";
        }

        @Override
        public String getNewDesc() {
            APoint2D loc = mPinUpdated.getLoc();
            if (mXform != null) {
                loc = loc.transform(mXform);
            }
            String strLoc = loc.toString(mUnit);
            return String.format("%s, %s, %s", mPinUpdated.getName(), strLoc, mPinUpdated.getNet().getName());
        }

        @Override
        public String getUserName() {
            return "Added";
        }
    }

    /**
     * Base for net-mapping diffs: the owner is the child device and mNetChildOrig is the child net
     * on the original side. These diffs offer no actions and report their class as "Net Mapping".
     */
    public abstract static class NetMapMergeable extends Mergeable<Device> {

        protected Net mNetChildOrig;

        public NetMapMergeable(Device child, Net netChildOrig, Diff.Type type) {
            super(child, type);
            mNetChildOrig = netChildOrig;
        }

        @Override
        public List<Action> getActions() {
            return Collections.emptyList();
        }

        @Override
        public String getDbClass() {
            return "Net Mapping";
        }
    }

    public static class NetMapAdded extends NetMapMergeable {

        protected String mNetNameParentUpdated;

        public NetMapAdded(Device child, Net netChild, String netNameParentUpdated) {
            super(child, netChild, Diff.Type.ADD);
            mNetChildOrig = netChild;
            mNetNameParentUpdated = netNameParentUpdated;
        }


        /**
         * Mergeable only while the owner's parent template still has a net with the recorded name.
         */
        @Override
        public boolean canMerge() {
            return mOwner.getParent().getNet(mNetNameParentUpdated) != null;
        }

        @Override
        protected boolean _merge() {
            // The same lookup as canMerge is repeated, since the parent's nets may have changed
            // between the check and the merge.
            Net newParentNet = mOwner.getParent().getNet(mNetNameParentUpdated);
            if (newParentNet == null) {
                setMergeMessage("Unable to merge, parent Net '%s' does not exist.", mNetNameParentUpdated);
                return false;
            }

            // The merge result is whatever mapChildNet reports.
            return NetMap.mapChildNet(mOwner, mNetChildOrig, newParentNet);
        }

        @Override
        public String getDesc() {
            return String.format("The net '%s' on device '%s' was mapped to parent net '%s'."
                    , mNetChildOrig.getName(), mOwner.getName(), mNetNameParentUpdated);
        }

        @Override
        public Class<NetMap> getModifiedType() {
            return NetMap.class;
        }

        @Override
        public String getItemDesc() {
            return "map";
        }

        @Override
        public String getOldDesc() {
            return "";
        }

        @Override
        public String getNewDesc() {
            // A null owner or parent prints as "null", because of the string concatenation with a
            // null reference.
            DeviceTemplate dtParent = mOwner == null ? null : mOwner.getParent();
            String parent = dtParent == null ? "" + dtParent : dtParent.getName();
            return String.format("%s -> %s, %s"
                    , mNetChildOrig.getName(), mNetNameParentUpdated, parent);
        }

        @Override
        public String getUserName() {
            return "Added";
        }
    }

    public static class NetMapRemoved extends NetMapMergeable {

        /**
         * Captured in the constructor while the original mapping still exists, so the merge and
         * descriptions can still name the parent after the mapping is gone.
         */
        protected Net mNetParentOrig;

        public NetMapRemoved(Device childDevice, Net netOrig) {
            super(childDevice, netOrig, Diff.Type.DELETE);
            mNetChildOrig = netOrig;
            mNetParentOrig = NetMap.getParentNet(mOwner, mNetChildOrig);
        }

        @Override
        protected boolean _merge() {
            // The child net is looked up again by name on the owner's current template, because an
            // earlier template change may have replaced the net object.
            Net newChildNet = mOwner.getTemplate().getNet(mNetChildOrig.getName());
            // When the template has been replaced, the same-named net must still be mapped. If it
            // is not, the merge only records a message and reports success, since there is nothing
            // left to unmap.
            if (mOwner.getTemplate() != mNetChildOrig.getDeviceTemplate()) {
                Net parentNet = newChildNet == null ? null : NetMap.getParentNet(mOwner, newChildNet);
                if (parentNet == null) {
                    setMergeMessage("The parent mapping is no longer valid, perhaps due to a previously merged change.");
                    return true;
                }
            }

            // Unmaps the re-resolved child net from the parent captured at construction; on
            // failure the message includes NetMap's own description of the mapping.
            boolean result = NetMap.unmap(mOwner, newChildNet, mNetParentOrig);
            if (!result) {
                setMergeMessage("Unmapping %s failed."
                        , NetMap.getUserDesc(mNetParentOrig, mOwner, mNetChildOrig));
            }
            return result;
        }

        @Override
        public String getDesc() {
            DeviceTemplate dtParent = mOwner == null ? null : mOwner.getParent();
            String parent = dtParent == null ? "" + dtParent : dtParent.getName();
            return String.format("The net '%s' on device '%s' (parent: '%s') had its mapping to parent net '%s' removed."
                    , mNetChildOrig == null ? "<none>" : mNetChildOrig.getName()
                    , mOwner == null ? "<none>" : mOwner.getName(), parent
                    , mNetParentOrig == null ? "<none>" : mNetParentOrig.getName());
        }

        @Override
        public Class<NetMap> getModifiedType() {
            return NetMap.class;
        }

        @Override
        public String getItemDesc() {
            return "map";
        }

        @Override
        public String getOldDesc() {
            DeviceTemplate dtParent = mOwner == null ? null : mOwner.getParent();
            String parent = dtParent == null ? "" + dtParent : dtParent.getName();
            return String.format("%s -> %s, %s"
                    , mNetChildOrig == null ? "<none>" : mNetChildOrig.getName()
                    , parent
                    , mNetParentOrig == null ? "<none>" : mNetParentOrig.getName());
        }

        @Override
        public String getNewDesc() {
            return "";
        }

        @Override
        public String getUserName() {
            return "Removed";
        }
    }

    public static class NetMapChanged extends NetMapMergeable {

        /**
         * Snapshot of the parent net before the change, taken at construction. compareNetMaps
         * creates this diff only when that parent exists, so getDesc can call getName on it.
         */
        protected Net mNetParentOrig;
        protected String mNetNameUpdated;

        public NetMapChanged(Device child, Net netOrig, String netNameUpdated) {
            super(child, netOrig, Diff.Type.MODIFY);
            mNetChildOrig = netOrig;
            mNetParentOrig = NetMap.getParentNet(mOwner, mNetChildOrig);
            mNetNameUpdated = netNameUpdated;
        }

        /**
         * Adds the parent-net check in front of whatever the base Mergeable requires.
         */
        @Override
        public boolean canMerge() {
            return mOwner.getParent().getNet(mNetNameUpdated) != null
                    && super.canMerge();
        }

        @Override
        protected boolean _merge() {
            // Resolves the new parent by name in the owner's parent template; mapChildNet then
            // replaces the child net's mapping.
            Net newParentNet = mOwner.getParent().getNet(mNetNameUpdated);
            if (newParentNet == null) {
                setMergeMessage("Unable to get parent net for Device '%s' net '%s', merge failed."
                        , mOwner.getName(), mNetChildOrig.getName());
                return false;
            }

            return NetMap.mapChildNet(mOwner, mNetChildOrig, newParentNet);
        }

        @Override
        public String getDesc() {
            return String.format("The net '%s' on device '%s' was remapped from parent net '%s' to parent net '%s'."
                    , mNetChildOrig.getName(), mOwner.getName(), mNetParentOrig.getName(), mNetNameUpdated);
        }

        @Override
        public Class<NetMap> getModifiedType() {
            return NetMap.class;
        }

        @Override
        public String getItemDesc() {
            return "map";
        }

        @Override
        public String getOldDesc() {
            DeviceTemplate dtParent = mOwner == null ? null : mOwner.getParent();
            String parent = dtParent == null ? "" + dtParent : dtParent.getName();
            return String.format("%s -> %s, %s"
                    , mNetChildOrig == null ? "<none>" : mNetChildOrig.getName()
                    , parent
                    , mNetParentOrig == null ? "<none>" : mNetParentOrig.getName());
        }

        @Override
        public String getNewDesc() {
            DeviceTemplate dtParent = mOwner == null ? null : mOwner.getParent();
            String parent = dtParent == null ? "" + dtParent : dtParent.getName();
            return String.format("%s, %s -> %s, %s"
                    , mNetChildOrig == null ? "<none>" : mNetChildOrig.getName()
                    , mOwner == null ? "<none>" : mOwner.getName()
                    , parent
                    , mNetNameUpdated);
        }

        @Override
        public String getUserName() {
            return "Changed";
        }
    }

    /**
     * The owner is the original pin and mPinUpdated the matching updated pin; mAdded selects
     * whether _merge adds the personality to the owner or removes it.
     */
    public static class PinPersonalityChanged extends Mergeable<PinInstance> implements Comparable<Diff<?>> {

        protected PinInstance mPinUpdated;
        protected String mPersonalityName;
        protected boolean mAdded;

        public PinPersonalityChanged(PinInstance pinOrig, PinInstance pinUpdated, String persName, boolean add) {
            super(pinOrig, Diff.Type.MODIFY);
            mPinUpdated = pinUpdated;
            mPersonalityName = persName;
            mAdded = add;
        }

        @Override
        protected boolean _merge() {
            // Personalities are looked up by name and PORT type on the original pin's device
            // template, not on the pin itself.
            DeviceTemplate devTempOrig = mOwner.getDeviceTemplate();
            if (mAdded) {
                Optional<Personality> persOrig = Personality.getPersonality(devTempOrig, Personality.Type.PORT, mPersonalityName);
                Personality personality;
                // Resolution order for an added personality: reuse one on the original template,
                // otherwise copy the one from the updated template, otherwise create a new one.
                if (!persOrig.isPresent()) {
                    // need to copy over from updated
                    Optional<Personality> persUpdt = Personality.getPersonality(mPinUpdated.getDeviceTemplate(), Personality.Type.PORT, mPersonalityName);
                    if (persUpdt.isPresent()) {
                        personality = persUpdt.get().copy(devTempOrig);
                    } else {
                        // exists on neither side, create it
                        persOrig = Personality.create(devTempOrig, Personality.Type.PORT, mPersonalityName);
                        // Both the returned Optional and its content are checked, so a failed
                        // create throws rather than leaving personality unset.
                        Objects.requireNonNull(persOrig);
                        if (!persOrig.isPresent()) {
                            throw new IllegalStateException();
                        }
                        personality = persOrig.get();
                    }
                } else {
                    personality = persOrig.get();
                }

                // create for all
                for (DevicePath devPath : devTempOrig.getDescendantDevices()) {
                    if (devPath.getLast() == mOwner.getDevice()) {
                        PersonalityMap.create(personality, devPath, mOwner);
                    }
                }
                return true;
            } else {
                // Removal needs the personality on the original template; if it is missing, the
                // merge fails with a message instead of creating it.
                Optional<Personality> persOrig = Personality.getPersonality(devTempOrig, Personality.Type.PORT, mPersonalityName);
                if (!persOrig.isPresent()) {
                    setMergeMessage("Unable to remove Personality '%s' from new pin '%s' as the specified Personality does not exist on Substrate '%s'."
                            , mPersonalityName, mOwner.getName(), devTempOrig.getName());
                    return false;
                }

                // The result of removePersonalityMaps becomes the merge result; false also records
                // a message.
                boolean ans = PersonalityMap.removePersonalityMaps(mOwner, persOrig.get());
                if (!ans) {
                    setMergeMessage("Unable to remove Personality '%s' from new pin '%s' as the specified Personality is not associated with the pin."
                            , mPersonalityName, mOwner.getName());
                }
                return ans;
            }
        }

        @Override
        public String getDesc() {
            return String.format("Device '%s' pin '%s' had Personality '%s' %s."
                    , mOwner.getDevice().getName(), mOwner.getName(), mPersonalityName
                    , mAdded ? "added" : "removed");
        }

        @Override
        public List<Action> getActions() {
            return List.of(getActionSelect(), getActionShow());
        }

        protected Action getActionSelect() {
            return new AbstractAction("Select") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Selection s = Selection.getCurrentSelectionForDb(mOwner.getDb());
                    s.add(mOwner);
                    OrbitIO.getOrbitIO().refreshCurrentView();
                }
            };
        }

        protected Action getActionShow() {
            return new AbstractAction("Show") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The original pin is highlighted at each occurrence of its device, and the
                    // updated pin's world location is pointed at with a straight-line note naming
                    // the personality and whether it was added or removed.
                    for (DevicePath path : mOwner.getDevice().getHierarchicalInstances()) {
                        ShowMeTheWay.addHierPin(new HierPin(path, mOwner));
                    }
                    for (DevicePath path : mPinUpdated.getDevice().getHierarchicalInstances()) {
                        String msg = String.format("'%s' %s", mPersonalityName, mAdded ? "added" : "removed");
                        ShowMeTheWay.showMeAPt(new HierPin(path, mPinUpdated).getWorldLoc(), msg, ShowMeTheWay.LineStyle.Straight, null);
                    }
                }
            };
        }

        /**
         * Diffs of other types fall back to the base ordering. Personality diffs sort by device
         * name, then pin name, then mAdded, where Boolean.compare puts removals before additions,
         * then personality name. For example, a removal of CLK sorts before an addition of CLK on
         * the same pin.
         */
        @Override
        public int compareTo(Diff<?> other) {
            if (!(other instanceof PinPersonalityChanged)) {
                return super.compareTo(other);
            }
            PinPersonalityChanged o = (PinPersonalityChanged) other;
            int r = this.mOwner.getDevice().getName().compareTo(o.mOwner.getDevice().getName());
            if (r == 0) {
                r = this.mOwner.getName().compareTo(o.mOwner.getName());
            }
            if (r == 0) {
                r = Boolean.compare(this.mAdded, o.mAdded);
            }
            if (r == 0) {
                r = this.mPersonalityName.compareTo(o.mPersonalityName);
            }
            return r;
        }

        @Override
        public String getDbClass() {
            return "Pin";
        }

        @Override
        public String getItemDesc() {
            return "personality";
        }

        @Override
        public String getOldDesc() {
            // Exactly one of old and new text is empty: the personality name appears on the side
            // where it existed, the updated pin for an addition and the original pin for a
            // removal.
            if (mAdded) {
                return "";
            }
            return mPersonalityName;
        }

        @Override
        public String getNewDesc() {
            if (!mAdded) {
                return "";
            }
            return mPersonalityName;
        }

        @Override
        public String getUserName() {
            return "Personality Changed";
        }
    }
}
