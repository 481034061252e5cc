/*
 * Places bumps, either bump device instances or bump pad pins, over the start-layer fanout shapes
 * of the selected pins, keeping a minimum pitch between bumps. createBump checks the required
 * inputs and may load a net-to-term CSV. It then gathers and sorts the pins from ViaFanout and
 * seeds per-layer binners with the bump devices already under each substrate path. Each
 * start-layer shape that passes the size filter becomes a DeviceBump or PadBump candidate.
 * placeBumps orders the candidates, drops any closer than the pitch to a bump already binned on a
 * shared layer, and creates the rest, while per-net PlaceRecord counts feed the closing report.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.AFile;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.NetClassifier;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.edaMgrs.NameGenerator;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.log.ASessionLogWriter;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.acl.topology.Binner;
import com.velvevik.acl.ui.log.ALogHelper;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.term.Bump2Term;
import com.velvevik.orbit.term.TermList;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

public class BumpFanout {

    /**
     * Chosen in the constructor by Enum.valueOf, so the type string must match a constant name
     * exactly or an IllegalArgumentException is thrown.
     */
    public enum BumpType {
        DEVICE, PIN
    }

    /**
     * Comparison used by the shape size filter in createBump, where both width and height must
     * pass against their own thresholds. With the defaults (GREATEREQ, both thresholds 0) a shape
     * passes whenever its width and height are at least 0.
     */
    public enum FilterOp {
        LESSEQ("<=", (x, threshold) -> x <= threshold),
        GREATEREQ(">=", (x, threshold) -> x >= threshold);
        String op;
        BiPredicate<Long, Long> pred;

        /**
         * Matches the exact operator symbol, so only "<=" and ">=" are accepted; anything else,
         * for example "<", throws.
         */
        public static FilterOp getFilterOp(String op) {
            for (FilterOp filterOp : FilterOp.values()) {
                if (filterOp.op.equals(op)) {
                    return filterOp;
                }
            }
            throw new IllegalArgumentException(String.format("Operation '%s' is not supported.", op));
        }

        public boolean check(long x, long threshold) {
            // The long arguments are boxed to Long to fit the BiPredicate.
            return pred.test(x, threshold);
        }

        private FilterOp(String op, BiPredicate<Long, Long> pred) {
            this.op = op;
            this.pred = pred;
        }
    }

    /**
     * Read only by DeviceBump.getBumpLoc; PadBump places its pin at the shape center whatever this
     * is set to.
     */
    public enum BumpAlignment {
        CENTER2CENTER("Center to Center", "Align pad center to bump template center"),
        CENTER2ORIGIN("Center to Origin", "Align pad center to bump template origin");
        final String text;
        final String desc;

        private BumpAlignment(String text, String desc) {
            this.text = text;
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        public String getUserText() {
            return text;
        }
    }

    /**
     * Formats first and uses the whole message text as the key, so the same text is logged at most
     * once per BumpFanout object while different arguments still log. getNet calls this for every
     * failing bump, so without it the log would repeat per bump.
     */
    private void logUniqueWarn(String format, Object... args) {
        String msg = String.format(format, args);
        if (mMsgLogged.contains(msg)) {
            return;
        }
        mMsgLogged.add(msg);
        ALog.flogWarn(format, args);
    }

    // Data structures
    private abstract class PlacableBump {

        /**
         * Shape bounds in substrate-local coordinates (see getRelativeBumpBB); it is null for
         * PlacedBump.
         */
        protected final ARect mBumpBB;
        protected final HierPin mHPin;
        /**
         * Center of the shape's world bounds; used for the pitch check, the binner entry and the
         * place order.
         */
        protected final APoint2D mWorldLoc;

        public PlacableBump(ARect bumpBB, HierPin hPin, APoint2D worldLoc) {
            mBumpBB = bumpBB;
            mHPin = hPin;
            mWorldLoc = worldLoc;
        }

        protected abstract void create();

        protected abstract APoint2D getBumpLoc();

        protected APoint2D getBumpWorldLoc() {
            return mWorldLoc;
        }

        protected Net getNet(HierPin hPin) {
            PinInstance pin = hPin.getPin();
            DevicePath associatedPath = hPin.getPath();
            DevicePath substratePath = associatedPath.pathToSubstrate();

            // Handle unused net
            if (pin.getNet().isUnused() && mAutoGenNet) {
                // Net name is the same as the pin name, on both the pin's device and the substrate.
                Net pinNet = Net.getOrCreate(pin.getDeviceTemplate(), pin.getName());
                // Set before the mapping below, so the lookup starts from the new pin-named net
                // instead of the unused one.
                pin.setNet(pinNet);
                // Makes sure a net of the same name exists on the substrate template; the returned
                // net is not used here.
                Net.getOrCreate(substratePath.getDeviceTemplate(), pin.getName());
            }

            // Calculate net at substrate space
            Net net = NetMap.getNetAt(pin.getNet(), associatedPath, substratePath.getDeviceTemplate());
            // Validate consistency
            if (net.getDeviceTemplate() != substratePath.getDeviceTemplate()) {
                logUniqueWarn("The bump for %s does not map to %s, NetUnused will be used.", pin.getName(), substratePath);
                net = substratePath.getDeviceTemplate().getNetUnused();
            }
            return net;
        }

        protected abstract IterableIterator<Layer> getLayerInUse();
    }

    // Records previous placed bumps.
    private class PlacedBump extends PlacableBump {

        /**
         * A bump device that already exists under the substrate. It serves only as an obstacle in
         * the binners and is never created or relocated, so create and getBumpLoc throw.
         */
        public PlacedBump(ARect bumpBB, HierPin hPin, APoint2D worldLoc) {
            super(bumpBB, hPin, worldLoc);
        }

        @Override
        protected void create() {
            throw new IllegalStateException();
        }

        @Override
        protected APoint2D getBumpLoc() {
            throw new IllegalStateException();
        }

        @Override
        protected IterableIterator<Layer> getLayerInUse() {
            return new StreamIterableIterator<Layer>(mHPin.getPath().getDeviceTemplate().getLayersInUse());
        }
    }

    /**
     * Places an instance of the bump device template mDevT into the substrate template and ties
     * its nets to the pin's substrate net.
     */
    private class DeviceBump extends PlacableBump {

        public DeviceBump(ARect bumpBB, HierPin hPin, APoint2D worldLoc) {
            super(bumpBB, hPin, worldLoc);
        }

        @Override
        public APoint2D getBumpLoc() {
            // Calculate bump template location to match pad location
            APoint2D bumpCenter = mBumpBB.center();
            // Shifts the instance so the rotated/mirrored template bbox center lands on the shape
            // center. For example, with shape center (100, 100), bbox center (10, 0) and no
            // rotation or mirror, the location is (90, 100).
            if (mBumpPos == BumpAlignment.CENTER2CENTER) {
                APoint2D c = mDevT.getBB().center();
                AffineTransform xform = ATransformUtil.createTransform(0, 0, mRotate, mMirror);
                c = c.transform(xform);
                return bumpCenter.sub(c);
            } else if (mBumpPos == BumpAlignment.CENTER2ORIGIN) {
                APoint2D c = new APoint2D();
                AffineTransform xform = ATransformUtil.createTransform(0, 0, mRotate, mMirror);
                c = c.transform(xform);
                return bumpCenter.sub(c);
            }
            // Reached only when the alignment has been set to null.
            throw new UnsupportedOperationException();
        }

        @Override
        public void create() {
            // Create bump device
            DevicePath dPath = mHPin.getPath();
            DeviceTemplate substrateTemplate = dPath.getSubstrateDeviceTemplate();
            // Create instance
            String uniqueName = Device.getNextArrayName(substrateTemplate, mNameGenerator);
            Device newDevice = Device.create(mDb, uniqueName, mDevT, substrateTemplate);
            newDevice.setSynthesized(false);
            newDevice.setIsPlaced(true);
            // Set placement
            newDevice.setLoc(getBumpLoc());
            newDevice.setRotate(mRotate);
            newDevice.setMirror(mMirror);
            // Handle unused net, use pin name as net name.
            for (PinTemplate pinT : mDevT.getPins()) {
                if (pinT.getNet().isUnused()) {
                    Net net = Net.getOrCreate(mDevT, pinT.getName());
                    pinT.setNet(net);
                }
            }
            // Net Mapping, if net is not map to substrate net, means it connected to a bump,
            // we map it to unused net to make a unique net.
            Net substrateNet = getNet(mHPin);
            // Newly placed bump net is copied from template
            if (!substrateNet.isNC()) {
                // Map bump pin to bump net
                for (Net bumpNet : mDevT.getNets()) {
                    if (bumpNet.isUnused()) {
                        continue;
                    }
                    NetMap.mapChildNet(newDevice, bumpNet, substrateNet);
                }
                // Create Bump2Term(optional)
                if (!NetClassifier.isPowerGroundNet(mHPin.getNet(), mHPin.getPath())) {
                    // Try create Bump2Term
                    String termName = getTermName(substrateNet);
                    // getTermName returns null when no term list entry or prefix applies, and then
                    // no Bump2Term is made.
                    if (termName != null) {
                        Bump2Term.execute(newDevice, termName);
                    }
                }
            }
        }

        @Override
        protected IterableIterator<Layer> getLayerInUse() {
            return new StreamIterableIterator<Layer>(mDevT.getLayersInUse());
        }
    }

    /**
     * Places the bump as a BUMPPAD pin using pad template mPadT instead of a device instance.
     */
    private class PadBump extends PlacableBump {

        public PadBump(ARect bumpBB, HierPin hPin, APoint2D worldLoc) {
            super(bumpBB, hPin, worldLoc);
        }

        @Override
        public APoint2D getBumpLoc() {
            // Calculate bump template location to match pad location
            return mBumpBB.center();
        }

        @Override
        public void create() {
            // The template carries net, pad, rotation, mirror and location; the instance built on
            // it is then added to the pad template's database.
            PinTemplate pinT = createPinTemplate();
            PinInstance pinInst = createPinInstance(pinT);

            // Add to DB
            mPadT.getDb().add(pinInst);
        }

        private PinTemplate createPinTemplate() {
            Net net = getNet(mHPin);
            // The pin template is named after the source pin and attached to its substrate net
            // from getNet.
            PinTemplate pinT = PinTemplate.create(net, mHPin.getPin().getName());
            pinT.setPadTemplate(mPadT);
            pinT.setType(PinTemplate.Type.BUMPPAD);
            pinT.setRotate(mRotate);
            pinT.setMirror(mMirror);
            pinT.setLoc(getBumpLoc());
            return pinT;
        }

        private PinInstance createPinInstance(PinTemplate pinT) {
            DevicePath packagePath = mHPin.getPackagePath();
            // The instance name is the generator's base name followed by the pin name, so base "P"
            // with pin "A1" gives "PA1". It belongs to the last device on the pin's package path.
            PinInstance dp = new PinInstance(mNameGenerator.getBaseName() + mHPin.getPin().getName(), packagePath.getLast(), pinT);
            Personality p = mHPin.getPin().getPersonality();
            // The source pin's personality is copied only when it has one.
            if (p != null) {
                dp.assignToPersonality(p);
            }
            return dp;
        }

        @Override
        protected IterableIterator<Layer> getLayerInUse() {
            // Layers of the pad template
            return AIterableItr.itr(mPadT.getLayers());
        }
    }

    /**
     * Per-substrate-net tally for the report: total counts every candidate, placed counts the ones
     * that passed the pitch check.
     */
    private static class PlaceRecord {

        final Net net;
        final DevicePath path;

        int placed = 0;
        int total = 0;

        PlaceRecord(Net net, DevicePath path) {
            this.net = net;
            this.path = path;
        }
    }

    // Input
    private Db mDb = null;
    private BumpType mBumpType = null;
    /**
     * Default alignment; used only for DEVICE bumps.
     */
    private BumpAlignment mBumpPos = BumpAlignment.CENTER2CENTER;
    private Layer mStartLayer = null;
    private DeviceTemplate mDevT = null;
    private PadTemplate mPadT = null;
    private boolean mIncludeUnassignedPins = false;
    private boolean mIncludeAllInstances = true;
    private boolean mAutoGenNet = false;
    private boolean mMirror = false;
    private float mRotate = 0;
    /**
     * Number of bumps actually created in placeBumps.
     */
    private int mTotal = 0;
    /**
     * Counts pins skipped in createBump because they have no substrate path.
     */
    private int mNumNotOnStartLayer = 0;

    /**
     * With the default GREATEREQ and zero thresholds, the size filter accepts any shape with
     * non-negative width and height.
     */
    private FilterOp mShapeSizeFilterOp = FilterOp.GREATEREQ;
    private long mShapeWidthFilter = 0;
    private long mShapeHeightFilter = 0;
    /**
     * Minimum center-to-center distance between bumps. At 0 no candidate is ever rejected, since
     * no distance is below 0, and the ring divisor in determinatePlaceOrder becomes 1.
     */
    private long mBumpBumpPitch = 0;

    /**
     * Optional point for ring/angle ordering; when null, candidates keep their sorted-pin order
     * after net priority and pin count.
     */
    private APoint2D mRefWorldLoc = null;
    /**
     * Consulted only when no term list map was loaded.
     */
    private String mRefTermPrefix = null;
    private String mRefTermFilePath = null;
    private NameGenerator mNameGenerator = new NameGenerator("BUMP", false);

    /**
     * Net name to term name from the term list CSV; stays null unless prepareReferTerms gets past
     * the readability check.
     */
    private Map<String, String> mReferTermMap = null;
    /**
     * One binner per Layer of the database, built in preparePlacedBumpBinner; holds existing and
     * newly placed bumps for pitch checks.
     */
    private final Map<Layer, Binner<PlacableBump>> mPlacedBumpMap = new HashMap<Layer, Binner<PlacableBump>>();
    /**
     * Keyed by substrate net, so pins from different child nets that map to the same substrate net
     * share one record.
     */
    private final Map<Net, PlaceRecord> mPlacedRecordMap = new HashMap<Net, PlaceRecord>();
    private final Set<String> mMsgLogged = new HashSet<>();

    /**
     * Looks up layer and template by key string. For DEVICE the pad template comes from the device
     * template's pin 1, so a missing template or pin leaves mPadT null, which checkRequiredField
     * then rejects.
     */
    public BumpFanout(Db db, String bumpTypeStr, String bumpTemplateKeyStr, String startLayerKeyStr) {
        mDb = db;
        mBumpType = BumpType.valueOf(bumpTypeStr);
        mStartLayer = mDb.getByKeyStr(Layer.class, startLayerKeyStr);

        if (isBumpTypeDevice()) {
            mDevT = mDb.getByKeyStr(DeviceTemplate.class, bumpTemplateKeyStr);
            PinTemplate pin = mDevT == null ? null : mDevT.getPin1();
            mPadT = pin == null ? null : pin.getPadTemplate();
        } else if (isBumpTypePin()) {
            mPadT = mDb.getByKeyStr(PadTemplate.class, bumpTemplateKeyStr);
        }
    }

    public boolean isBumpTypeDevice() {
        return mBumpType == BumpType.DEVICE;
    }

    public boolean isBumpTypePin() {
        return mBumpType == BumpType.PIN;
    }

    /**
     * Add unassigned pins to bump file
     *
     * @param includeUnassignedPins
     */
    public void setIncludeUnassignedPins(boolean includeUnassignedPins) {
        mIncludeUnassignedPins = includeUnassignedPins;
    }

    public void setIncludeAllInstances(boolean includeAllInstances) {
        mIncludeAllInstances = includeAllInstances;
    }

    public void setAutoGenNet(boolean autoGenNet) {
        this.mAutoGenNet = autoGenNet;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public void setRotate(float rotate) {
        mRotate = rotate;
    }

    /**
     * The base name is used both for DeviceBump array names and as the PadBump pin instance
     * prefix.
     */
    public void setNamePrefix(String namePrefix) {
        mNameGenerator.setBaseName(namePrefix);
    }

    /**
     * Throws IllegalArgumentException for any operator other than "<=" or ">=".
     */
    public void setShapeSizeFilterOp(String op) {
        mShapeSizeFilterOp = FilterOp.getFilterOp(op);
    }

    public void setShapeWidthFilter(long shapeWidthFilter) {
        mShapeWidthFilter = shapeWidthFilter;
    }

    public void setShapeHeightFilter(long shapeHeightFilter) {
        mShapeHeightFilter = shapeHeightFilter;
    }

    public void setBumpAlignment(BumpAlignment pos) {
        mBumpPos = pos;
    }

    /**
     * Also sets the ring width used for ordering around the reference point (pitch / 100).
     */
    public void setMinBumpBumpPitch(long minPitch) {
        this.mBumpBumpPitch = minPitch;
    }

    public void setRefWorldLoc(APoint2D refWorldLoc) {
        mRefWorldLoc = refWorldLoc;
    }

    public void setRefTermNamePrefix(String prefix) {
        mRefTermPrefix = prefix;
    }

    /**
     * The file is only read when createBump runs.
     */
    public void setRefTermListFile(String filePath) {
        mRefTermFilePath = filePath;
    }

    /**
     * Called first in createBump so a missing db, type, start layer or pad template fails before
     * any database change.
     */
    private void checkRequiredField() {
        if (mDb == null) {
            throw new IllegalArgumentException("db is null");
        }
        if (mBumpType == null) {
            throw new IllegalArgumentException("bump type is null");
        }
        if (mStartLayer == null) {
            throw new IllegalArgumentException("start layer is null");
        }
        if (mPadT == null) {
            throw new IllegalArgumentException("pad template is null");
        }
    }

    /**
     * Create bump to all pads. Place order: 1. Signal pads first 2. Power pads
     * second 3. Ground pads third, unused/NC pads last 4. Fewer net pins first
     * 5. Distance ring around the reference world location 6. Angle with
     * respect to the reference world location
     */
    public void createBump() {
        checkRequiredField();

        // Prepare refer terms
        prepareReferTerms();

        // Load pads
        List<ViaFanout.FanoutPin> pins = getPinsToFanout();

        // Make the order consistent
        Collections.sort(pins);

        // Prepare placed bump for checking purpose
        preparePlacedBumpBinner(pins);

        if (mRefWorldLoc != null) {
            ALog.logInfo("Reference point %s", mRefWorldLoc.toString(Design.getUnit(mDb)));
        }

        ALog.logInfo("Process %d selected pins", pins.size());

        List<PlacableBump> bumpList = new ArrayList<PlacableBump>();
        for (ViaFanout.FanoutPin fPin : pins) {
            // Skip pins without a substrate path
            HierPin hPin = fPin.pin;
            // Without a substrate path there is no target for the bump, so the pin is counted and
            // skipped.
            DevicePath pathToPutViasOn = hPin.getPath().pathToSubstrate();
            if (pathToPutViasOn == null) {
                mNumNotOnStartLayer++;
                continue;
            }

            // Remove filtered pins by bump geom size
            for (APair<PortTemplate, LayerShape> shapePort : fPin.shapeList) {
                // Remove pins not on start layer
                if (shapePort.getSecond().getLayer() != mStartLayer) {
                    continue; // to next pad shape
                }

                // create geom in world space for process
                PortTemplate portT = shapePort.getFirst();
                // Port-local transform followed by the path transform puts the shape in world
                // coordinates.
                AffineTransform xForm = portT.getLocalTransform();
                xForm.preConcatenate(hPin.getPath().getTransform());
                AGeom worldGeom = shapePort.getSecond().getGeom().transform(xForm);

                // Calc geom bbox, not include pad/via geom, only fanout shape is considered.
                ARect bound = worldGeom.getBounds();

                // Size filter
                if (mShapeSizeFilterOp.check(bound.width(), mShapeWidthFilter)
                        && mShapeSizeFilterOp.check(bound.height(), mShapeHeightFilter)) {
                    PlacableBump bump = getPlacableBump(worldGeom, hPin);
                    if (bump != null) {
                        bumpList.add(bump);
                    }
                }
            }
        }
        // Placement runs only after all candidates are collected so the global order decides which
        // bumps win the pitch contest.
        placeBumps(bumpList);
        reportStatus();
    }

    private void placeBumps(List<PlacableBump> bumpList) {

        // Ordering matters because earlier bumps claim space and later ones within the pitch are
        // rejected.
        determinatePlaceOrder(bumpList);
        for (PlacableBump bump : bumpList) {
            HierPin hPin = bump.mHPin;
            HierInst<Net> hierSubNet = NetMap.getSubstrateInstNet(hPin.getNet(), hPin.getPath(), false);
            Net substrateNet = hierSubNet.getDbObject();
            // total is incremented before the pitch check, so rejected candidates still count
            // toward the net's total.
            PlaceRecord record = mPlacedRecordMap.computeIfAbsent(substrateNet, k -> new PlaceRecord(hierSubNet.getDbObject(), hierSubNet.getPath()));
            record.total++;
            if (!checkBumpConstraint(bump)) {
                continue;
            }

            // Record it to binner
            APoint2D loc = bump.getBumpWorldLoc();
            for (Layer l : bump.getLayerInUse()) {
                Binner<PlacableBump> binner = mPlacedBumpMap.get(l);
                binner.insert(bump, new ARect(loc, loc));
            }
            record.placed++;
            // The database object is created only after the bump is accepted and binned.
            bump.create();
            mTotal++;
        }
    }

    private void prepareReferTerms() {
        // No file means mReferTermMap stays null and getTermName falls back to the prefix.
        if (mRefTermFilePath == null) {
            return;
        }

        // Check whether the input file exists.
        if (!AFile.isFileReadable(mRefTermFilePath)) {
            // An unreadable file also leaves the map null, so the prefix is still used.
            ALog.logError("Unable to read ter list file '%s'", new File(mRefTermFilePath));
            return;
        }

        File f = new File(mRefTermFilePath);
        // Created before parsing, so a header mismatch or parse failure leaves a non-null map that
        // is empty or only partly filled. getTermName then gives no term for missing nets and
        // ignores the prefix.
        mReferTermMap = new HashMap<String, String>();
        try {
            CSVDOMParser parser = new CSVDOMParser(true, null);
            CSVDocument csvDoc = parser.parse(f.getPath());

            // Check whether the header is same with the term list header
            if (!parser.validateHeader(TermList.CsvHeader.getHeader())) {
                ALog.logError("Unexpected header in input file %s.", f);
                ALog.logError("Header should be %s", Arrays.toString(TermList.CsvHeader.getHeader()));
                return;
            }
            // Parse each item term value
            for (int i = 0; i != csvDoc.getItemCount(); i++) {
                prepareReferTerm(csvDoc, i);
            }
        } catch (Exception e) {
            ALog.logError(e, "Problems read term csv");
        }
    }

    /**
     * Rows with no term are skipped; an empty net cell falls back to the term name, so TERM "T1"
     * with empty NET maps net "T1" to term "T1".
     */
    private void prepareReferTerm(CSVDocument csvDoc, int index) {
        String termName = csvDoc.getItemValue(index, TermList.CsvHeader.TERM.getCsvAttributeName());
        if (termName == null || termName.isEmpty()) {
            return;
        }
        String netName = csvDoc.getItemValue(index, TermList.CsvHeader.NET.getCsvAttributeName());
        if (netName.isEmpty()) {
            netName = termName;
        }
        // Each net may map to one term only
        if (mReferTermMap.get(netName) != null) {
            ALog.flogError("Illegal net-term mapping on row index %d, net %s, term %s. Please make one-to-one relationships.",
                    index,
                    netName,
                    termName);
            throw new IllegalStateException("Invalid refer term csv format");
        }
        mReferTermMap.put(netName, termName);
    }

    /**
     * Only DeviceBump.create calls this, and only for nets that are not NC, power or ground.
     */
    private String getTermName(Net substrateNet) {
        if (substrateNet == null) {
            // Should not happen, because unused net is assigned to substrate bump net.
            return null;
        }

        if (substrateNet.isNC()) {
            // NC net never create Bump2Term.
            return null;
        }

        // Once a map exists it decides alone: a net missing from it gets no term, even when a
        // prefix is set.
        if (mReferTermMap != null) {
            String termName = mReferTermMap.get(substrateNet.getName());
            return (termName != null) ? termName : null;
        }

        if (mRefTermPrefix != null) {
            // Builds the term from the prefix and net name, so prefix "T_" and net "D0" give
            // "T_D0".
            return mRefTermPrefix + substrateNet.getName();
        }

        return null;
    }

    /**
     * Builds the per-layer binners and fills them with bump devices that already sit directly
     * under the substrate paths of the pins.
     */
    private void preparePlacedBumpBinner(List<ViaFanout.FanoutPin> pins) {
        // Record placed bump devices
        Set<DevicePath> used = new HashSet<DevicePath>();

        // Add placed bump shapes
        ARect worldBound = Design.getDesign(mDb).getExtent();
        // Every database layer gets a binner covering the design extent, so later lookups by any
        // layer find one.
        for (Layer l : mDb.getObjects(Layer.class)) {
            Binner<PlacableBump> binner = new Binner<PlacableBump>();
            binner.setWorld(worldBound);
            mPlacedBumpMap.put(l, binner);
        }

        int placedBump = 0;
        for (ViaFanout.FanoutPin fPin : pins) {
            // Get top most device
            DevicePath placedPath = fPin.pin.getPath().pathToSubstrate();
            // The set makes each substrate path load its children once even when many pins share
            // it.
            if (placedPath == null || !used.add(placedPath)) {
                continue;
            }

            // Add all bump device to binner
            for (DevicePath childPath : placedPath.getChildren()) {
                DeviceTemplate dt = childPath.getDeviceTemplate();
                if (dt.getType() == DeviceTemplate.Type.BUMP) {
                    // Add all bump
                    ARect rect = childPath.getBB().getBounds();
                    // The obstacle has no bump bbox and no pin template; its location is the
                    // center of the child's bounds.
                    PlacedBump bump = new PlacedBump(null, new HierPin(childPath, (PinTemplate) null), rect.center());
                    for (Layer useLayer : new StreamIterableIterator<Layer>(dt.getLayersInUse())) {
                        Binner<PlacableBump> binner = mPlacedBumpMap.get(useLayer);
                        // Existing bumps are binned with their full bounds, while new bumps are
                        // binned as points.
                        binner.insert(bump, rect);
                    }
                    placedBump++;
                }
            }
        }

        ALog.logDebug("Load %d placed bump devices", placedBump);
        // Pins spread over more than one substrate path trigger a warning but are still processed.
        if (used.size() > 1) {
            ALog.logWarn("Please base on same substrate instance");
        }
    }

    /**
     * Orders candidates by net priority, then fewer pins per net, then distance ring around the
     * reference point, then angle from it. Collections.sort is stable, so full ties keep the
     * incoming order.
     */
    private void determinatePlaceOrder(List<PlacableBump> bumps) {
        Collections.sort(bumps, (a, b) -> {
            // Step 1. Net priority
            // NetUse: Signal, Power, Ground
            Net netA = a.mHPin.getNet();
            Net netB = b.mHPin.getNet();
            int pA = getNetPriority(netA, a.mHPin.getPath());
            int pB = getNetPriority(netB, b.mHPin.getPath());
            if (pA != pB) {
                // Signal net first
                return Integer.compare(pA, pB);
            }

            // Step 2. Sort by net pin count, single-land nets are placed first.
            int c = Integer.compare(netA.getPinCount(), netB.getPinCount());
            if (c != 0) {
                // Fewer pins first
                return c;
            }

            // Step 3. Sort by reference point
            APoint2D locA = a.getBumpWorldLoc();
            APoint2D locB = b.getBumpWorldLoc();

            if (mRefWorldLoc != null) {
                // Build geom ring by size
                long intervalA = locA.distance(mRefWorldLoc) / Math.max(mBumpBumpPitch / 100, 1);
                long intervalB = locB.distance(mRefWorldLoc) / Math.max(mBumpBumpPitch / 100, 1);
                if (intervalA != intervalB) {
                    return Long.compare(intervalA, intervalB);
                }
            }

            // Step 4. Sort by angle in the same geometry ring
            if (mRefWorldLoc == null) {
                return 0;
            }
            // Build geom ring by angle, and to be ensure build from begin angle
            ALine rayA = new ALine(mRefWorldLoc, locA);
            ALine rayB = new ALine(mRefWorldLoc, locB);
            // Within one ring, bumps are taken in order of the angle of the ray from the reference
            // point.
            return Double.compare(rayA.getAngleInRadians(), rayB.getAngleInRadians());
        });
    }

    /**
     * Returns 0 for signal, 1 for power, 2 for ground and 1000000 for nets whose name starts with
     * "NC" or that are unused. The name/unused test runs after classification, so it wins over
     * power or ground. Both sorts use this, so placement and report order agree.
     */
    private static int getNetPriority(Net net, DevicePath path) {
        Net.Use netUse = NetClassifier.isPowerGroundNet(net, path) ? Net.Use.POWER : Net.Use.SIGNAL;
        if (netUse == Net.Use.POWER && NetClassifier.isGroundNet(net, path)) {
            netUse = Net.Use.GROUND;
        }
        if (net.getName().startsWith("NC") || net.isUnused()) {
            // Place unused net last.
            return 1000000;
        }
        if (netUse == Net.Use.SIGNAL) {
            return 0;
        }
        if (netUse == Net.Use.POWER) {
            return 1;
        }
        if (netUse == Net.Use.GROUND) {
            return 2;
        }
        return 1000000;
    }

    private List<ViaFanout.FanoutPin> getPinsToFanout() {
        // Delegates pin selection to ViaFanout using the start layer key and this object's include
        // flags.
        return ViaFanout.getPinsToFanout(mDb, mIncludeUnassignedPins, true, mStartLayer.getKeyStr(), mIncludeAllInstances);
    }

    private PlacableBump getPlacableBump(AGeom worldGeom, HierPin hPin) {
        ARect relativeBumpBB = getRelativeBumpBB(worldGeom, hPin);
        APoint2D worldLoc = worldGeom.getBounds().center();
        if (isBumpTypeDevice()) {
            return new DeviceBump(relativeBumpBB, hPin, worldLoc);
        } else if (isBumpTypePin()) {
            return new PadBump(relativeBumpBB, hPin, worldLoc);
        } else {
            return null;
        }
    }

    /**
     * World bounds are mapped back through the substrate's inverse transform and re-bounded, since
     * a rotation can turn the rectangle.
     */
    private ARect getRelativeBumpBB(AGeom worldGeom, HierPin hPin) {
        ARect bumpBB = worldGeom.getBounds();
        DevicePath substratePath = hPin.getPath().pathToSubstrate();
        return bumpBB.transform(substratePath.getInverseTransform()).getBounds();
    }

    // Bump constraint is now includes position only
    private boolean checkBumpConstraint(PlacableBump bump) {
        APoint2D loc = bump.getBumpWorldLoc();
        ARect inspectBound = new ARect(loc, loc).expandBy(mBumpBumpPitch);
        for (Layer l : bump.getLayerInUse()) {
            Binner<PlacableBump> binner = mPlacedBumpMap.get(l);
            for (PlacableBump b : binner.intersects(inspectBound)) {
                long dist = b.getBumpWorldLoc().distance(loc);
                if (dist < mBumpBumpPitch) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a per-net report of placed versus total candidates, logs a short summary with the
     * full text attached, and also writes it to a session log file.
     */
    private void reportStatus() {
        if (mNumNotOnStartLayer > 0) {
            ALog.flogWarn("%d bumps were not escaped because they have no geometry on the start layer.", mNumNotOnStartLayer);
        }

        List<PlaceRecord> records = new ArrayList<PlaceRecord>(mPlacedRecordMap.values());

        // Sorted by net priority, then by total and placed counts, each largest first.
        records.sort((a, b) -> {
            int pa = getNetPriority(a.net, a.path);
            int pb = getNetPriority(b.net, b.path);

            if (pa != pb) {
                return Integer.compare(pa, pb);
            }

            if (a.total != b.total) {
                return Long.compare(b.total, a.total);
            }

            return Long.compare(b.placed, a.placed);
        });

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Total bumps: %d\n", mTotal));
        sb.append(String.format("Total nets: %d\n", records.size()));
        sb.append("\n");
        sb.append("Net without bumps:\n");
        for (PlaceRecord r : records) {
            if (r.placed == 0) {
                // The percentage uses integer division, so 2 of 3 prints 66%. total is at least 1
                // because every record is created together with an increment.
                sb.append(String.format("\tNet '%s': %d / %d (%d%%) bumps\n", r.net.getName(), r.placed, r.total, r.placed * 100 / r.total));
            }
        }
        sb.append("\n");
        sb.append("Net with bumps:\n");
        for (PlaceRecord r : records) {
            if (r.placed > 0) {
                sb.append(String.format("\tNet '%s': %d / %d (%d%%) bumps\n", r.net.getName(), r.placed, r.total, r.placed * 100 / r.total));
            }
        }

        // The full report text is attached to the summary line as an expandable element.
        ALog.logInfo("Total bumps: %d, total nets: %d, %s", mTotal, records.size(), ALogHelper.createTextElement("See more...", sb.toString()));

        File logFile = null;
        // The writer is closed by try-with-resources; a failure after the file is known reports
        // that file, otherwise the exception is logged.
        try (ASessionLogWriter writer = new ASessionLogWriter(mDb, this.getClass().getSimpleName());) {
            logFile = writer.getFile();
            writer.println(sb.toString());
            ALog.logInfo("See full report %s", logFile);
        } catch (Exception e) {
            if (logFile != null) {
                ALog.flogWarn("Cannot output report file %s", logFile);
            } else {
                ALog.flogWarn(e, "Cannot output report file");
            }
        }
    }
}
