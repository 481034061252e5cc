/*
 * Measures how far apart two overlapping port geometries lie across each contact layer and flags
 * pairs whose distance exceeds a maximum. Candidate geometries come from
 * PortContactCheck.CandidateContactPortInfo: a list for one side and a spatial bin index for the
 * other. Each overlapping pair becomes one result that records both ports, the measured and
 * allowed offsets, and the signed center deltas. setMaxOffset should be called before execute,
 * because the limit otherwise stays 0.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.topology.Binner;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.List;

public class PinOffsetCheck extends PinMapCheck.Check
{
    /**
     * Maximum allowed center distance, in user units.
     */
    protected double mOffset;
    /**
     * Design unit used to convert database distances into user units before they are compared with
     * mOffset.
     */
    protected Unit mUnit;

    public PinOffsetCheck(Db db)
    {
        super(db);
        mName = "Pin Offset";
        mCheckType = PinMapCheck.CheckType.PIN_OFFSET;
        mUnit = Design.getUnit(db);
    }
    public void setMaxOffset(double offset) { mOffset = offset; }

    @Override
    public void execute()
    {
        checkPinOffset();
        ALog.logDebug("Pin offset checking complete.");
    }

    protected void checkPinOffset()
    {
        getContactLayers().forEach(contactLayer -> {
            // Builds the candidate port geometries for this layer: the first list is scanned, and
            // the second side is queried through its bin index.
            PortContactCheck.CandidateContactPortInfo contactPortInfo = new PortContactCheck.CandidateContactPortInfo(contactLayer);
            checkPinOffset(contactLayer, contactPortInfo.portWorldGeoms1, contactPortInfo.portWorldGeomIndex2);
        });
    }

    protected void checkPinOffset(ContactLayer contactLayer, List<PortContactCheck.PortWorldGeom> fromGeoms, Binner<PortContactCheck.PortWorldGeom> toGeomIndex)
    {
        for (PortContactCheck.PortWorldGeom fromGeom : fromGeoms) {
            // The bin query returns geometries whose bounds overlap, and the exact intersects test
            // below removes the pairs that only touch by bounding box.
            for (PortContactCheck.PortWorldGeom toGeom : toGeomIndex.intersects(fromGeom.getWorldGeomBounds())) {
                if (!fromGeom.intersects(toGeom))
                    continue;
                APoint2D locA = fromGeom.getWorldGeomCenter();
                APoint2D locB = toGeom.getWorldGeomCenter();
                // The deltas stay in database units and are signed A minus B. For example, centers
                // (100,40) and (70,0) give dx 30 and dy 40, and a distance of 50 database units
                // that toUser converts before the comparison.
                long orbitDx = locA.getX() - locB.getX();
                long orbitDy = locA.getY() - locB.getY();
                double curOffset = mUnit.toUser(locA.distance(locB));
                // A distance exactly equal to the limit passes.
                if (curOffset > mOffset)
                    mViolations.add(new PinOffsetViolation(contactLayer, mOffset, curOffset, fromGeom.getHierPort(), toGeom.getHierPort(), orbitDx, orbitDy));
                else
                    mValidations.add(new PinOffsetResult(contactLayer, mOffset, curOffset, fromGeom.getHierPort(), toGeom.getHierPort(), orbitDx, orbitDy, true));
            }
        }
    }

    /**
     * Immutable record of one compared port pair, with accessors that resolve each side's device,
     * layer and pin paths through the contact layer.
     */
    public class PinOffsetResult implements PinMapCheck.CheckResult
    {
        final ContactLayer contactLayer;
        final HierInst<PortTemplate> hierPortA;
        final HierInst<PortTemplate> hierPortB;
        final double maxOffset;
        final double curOffset;
        final long orbitDx;
        final long orbitDy;
        protected boolean isValidated;

        PinOffsetResult(ContactLayer contactLayer, double maxOffset, double curOffset, HierInst<PortTemplate> hierPortA, HierInst<PortTemplate> hierPortB, long orbitDx, long orbitDy, boolean isValidated)
        {
            this.contactLayer = contactLayer;
            this.maxOffset = maxOffset;
            this.curOffset = curOffset;
            this.hierPortA = hierPortA;
            this.hierPortB = hierPortB;
            this.orbitDx = orbitDx;
            this.orbitDy = orbitDy;
            this.isValidated = isValidated;
        }

        /**
         * Joins the pin template names of the two ports with an underscore, for example "P1_P2".
         */
        public String getText() { return String.format("%s_%s", hierPortA.getSecond().getPinTemplate().getName(), hierPortB.getSecond().getPinTemplate().getName()); }
        public boolean isValidated() { return isValidated; }

        public ContactLayer getContactLayer() { return contactLayer; }
        public double getMaxOffset() { return maxOffset; }
        public double getCurOffset() { return curOffset; }
        public HierInst<PortTemplate> getHierPortA() { return hierPortA; }
        public HierInst<PortTemplate> getHierPortB() { return hierPortB; }
        public long getOrbitDx() { return orbitDx; }
        public long getOrbitDy() { return orbitDy; }

        public DevicePath getDevPathA() { return contactLayer.getDevicePathA(); }
        public Layer getLayerA() { return contactLayer.getContactLayerA(); }
        public DevicePath getPinPathAFromOwner() { return hierPortA.getPath(); }
        /**
         * Re-expresses the owner-rooted pin path relative to the template of contact device A.
         */
        public DevicePath getPinPathAFromContactDev() { return getPinPathAFromOwner().getRelativePathFromAnchor(getDevPathA().getDeviceTemplate()); }
        public PinTemplate getPinTA() { return hierPortA.getSecond().getPinTemplate(); }
        public PortTemplate getPortTA() { return hierPortA.getSecond(); }

        public DevicePath getDevPathB() { return contactLayer.getDevicePathB(); }
        public Layer getLayerB() { return contactLayer.getContactLayerB(); }
        public DevicePath getPinPathBFromOwner() { return hierPortB.getPath(); }
        public DevicePath getPinPathBFromContactDev() { return getPinPathBFromOwner().getRelativePathFromAnchor(getDevPathB().getDeviceTemplate()); }
        public PinTemplate getPinTB() { return hierPortB.getSecond().getPinTemplate(); }
        public PortTemplate getPortTB() { return hierPortB.getSecond(); }
    }
    public class PinOffsetViolation extends PinOffsetResult implements PinMapCheck.Violation
    {
        PinOffsetViolation(ContactLayer contactLayer, double maxOffset, double curOffset, HierInst<PortTemplate> hierPortA, HierInst<PortTemplate> hierPortB, long orbitDx, long orbitDy) { super(contactLayer, maxOffset, curOffset, hierPortA, hierPortB, orbitDx, orbitDy, false); }
        /**
         * Re-measures using each port's world location along its stored path rather than the
         * geometry centers used in checkPinOffset, and applies the same user-unit conversion and
         * inclusive limit.
         */
        public boolean isFixed()
        {
            APoint2D worldLocA = hierPortA.getSecond().getWorldLoc(hierPortA.getPath());
            APoint2D worldLocB = hierPortB.getSecond().getWorldLoc(hierPortB.getPath());
            // maxOffset is in user units, so convert the database distance first
            return mUnit.toUser(worldLocA.distance(worldLocB)) <= maxOffset;
        }
    }
}
