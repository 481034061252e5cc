/*
 * Bonds the pins of a die's bond ring out to a surrounding substrate by creating bond finger pins,
 * optional ring metal and bond wires in the database. Static entry points load a BONDRING
 * Personality's constraints into a fresh WireBonder. determinePaths then finds the bond-to
 * substrate, the pins to bond and the substrate that hosts the die. bond() builds a finger pad
 * template, runs a placement factory that sorts pins into four quadrants and emits one
 * BondFingerInstruction per pin, and creates the finger pins. detailPlacer then copies nets,
 * spreads and uncrosses fingers and adds one wire per instruction. All of these steps share the
 * instance fields, so determinePaths must run before bond(); unBondRing and unBondSubstrate delete
 * what bonding created.
 */
package com.velvevik.orbit.automation.wirebonder;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.BondFingerUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AArc;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Objects;

import org.w3c.dom.Element;

/**
 * A collection of methods that provide for seamless access to all of the
 * Wire Bonder capabilities.
 *
 */

public class WireBonder {
    // ==========================================================================
    // Members
    // ==========================================================================

    /**
     * Database we are working in
     */
    protected Db mDb;

    // ==========================================================================
    // Settings RingType, Device, Layer and Personality
    // ==========================================================================

    /**
     * Associate RingType with Bonding
     */
    protected Constraint.RingType mRingType = Constraint.RingType.FINGER;

    /**
     * List of pins to bond out
     */
    protected ArrayList<HierPin> mPorts = new ArrayList<HierPin>();

    /**
     * List of pins personalities to incorporate.
     * Note: we never really use this yet.
     */
    protected ArrayList<Personality> mBondSet = new ArrayList<Personality>();

    /**
     * Side names in quadrant order.
     */
    protected String[] mSideNames = {"Right", "Top", "Left", "Bottom"};


    // ==========================================================================
    // Settings past outward facing paths and devices.
    // ==========================================================================

    /**
     * Bond out to this device
     */
    protected Device mBondTo = null;

    /**
     * Bond out this device.  Can be different from mBondToPath
     */
    protected Device mBondAround = null;

    /**
     * Bond out to this device
     */
    protected DevicePath mBondToPath = null;

    /**
     * Bond out this device.  Can be different from mBondToPath
     */
    protected DevicePath mBondAroundPath = null;

    /**
     * Clearance kept around the bond-around device
     */
    protected long mClearanceAround;

    /**
     * Choose how large finger pad is
     */
    protected long mFingerLength = 1;

    /**
     * Choose how large finger pad is
     */
    protected long mFingerWidth = 1;

    /**
     * Choose how far apart the fingers are
     */
    protected long mFingerSpace = 1;

    /**
     * Choose how far apart the tiers are
     */
    protected long mTierSpace = 1;

    /**
     * For Metal Rings, the width of the ring.
     */
    protected long mMetalRingWidth = 1;

    /**
     * Trace width to use for routing
     */
    protected long mRouteWidth = 1;

    /**
     * Trace clearance to use for routing
     */
    protected long mRouteClear = 1;

    /**
     * Layer the bond fingers are created on
     */
    protected Layer mBondFingerLayer = null;

    /**
     * Choose layer to route the bond on
     */
    protected Layer mWireBondLayer = null;

    /**
     * Choose how many pads we group up in a physical bond (may not = electrically connected pads)
     */
    protected int mMaxGrouping = 1;

    /**
     * Do we rotate the fingers to follow the wires?
     */
    protected boolean mRotateFingers = true;

    /**
     * Width of the wire
     */
    protected long mWireWidth = 1;

    /**
     * How steep a wire angle we require
     */
    protected double mMinAngle = 90.0;

    /**
     * Do we place bounding pads so that they are arc shaped?
     */
    protected Constraint.RingGeom mRingGeom;

    /**
     * Pending connection records
     */
    protected ArrayList<Connection> mPendingConnection = new ArrayList<Connection>();

    /**
     * Keep track of our Personality for all bonding
     */
    protected Personality mBondRingPersonality;

    /**
     * Bookkeeping section of a previous bond
     */
    protected Element mLastSection;

    /**
     * When true, globalPlace creates no new bond finger pins and createIslands returns at once.
     * bondRing sets it from its justReWire argument, but only on the non-METAL branch.
     */
    protected boolean mJustReWire;

    /**
     * Placement factory chosen in globalPlace. bond() reads its locations() again after
     * globalPlace, so detailPlacer gets the very list whose entries received bond finger pins.
     */
    protected BondFingerPlaceFactory mBFPF;

    /**
     * Ring metal created by bond() for METAL rings; globalPlace attaches it to every new finger,
     * while FINGER rings never set it and their fingers get null.
     */
    protected Metal mMetal;

    // ==========================================================================
    // Constructor
    // ==========================================================================

    /**
     * Constructor.  Use create() to get an instance.
     */
    protected WireBonder() {
        // The database is fixed when the instance is made; key lookups in setBondTo/setBondAround,
        // pad templates, layers and the final mDb.add of each wire all use it.
        mDb = OrbitIO.getCurDb();
    }

    // ==========================================================================
    // Static entry points
    // ==========================================================================

    DevicePath createBondAroundPath(PinInstance port) {
        // Returns the descendant of mBondAroundPath that ends at the port's device, or null;
        // mBondAroundPath is only set once determinePaths has run.
        return createPortPath(mBondAroundPath, port);
    }

    /**
     * Same lookup as createBondAroundPath but under mBondToPath, which determinePaths also sets.
     */
    DevicePath createBondToPath(PinInstance port) {
        return createPortPath(mBondToPath, port);
    }

    /**
     * Each call gives a fresh instance with default settings; every static entry point below makes
     * its own, so no state carries over between rings.
     */
    public static WireBonder create() {
        return new WireBonder();
    }

    /**
     * Checks that none of the ring's pins is already bonded to the bond-to device.
     */
    protected static boolean validateBonding(Personality p) {
        // A separate instance is used only to resolve mBondTo through determinePaths; the ports it
        // collects are never read here.
        WireBonder bonder = create();
        bonder.setPersonality(p);
        bonder.determinePaths();

        // A ring fails on the first pin whose connected bond finger belongs to the bond-to
        // template itself, meaning the ring was bonded before; a ring with no pins passes.
        for (PinInstance port : PinInstance.getBondRingPins(p)) {
            PinTemplate bf = BondFingerUtil.getConnectedBF(bonder.mBondTo.getTemplate(), port);

            if (bf != null && bf.getDeviceTemplate() == bonder.mBondTo.getTemplate()) {
                ALog.logWarn("There are already bondfingers for this Personality, please unBond first");
                return false;
            }
        }

        return true;
    }

    /**
     * Removes the bond fingers, wires, wire ends and metal created for the given ring.
     */
    public static void unBondRing(String personalityKey) {
        Db db = OrbitIO.getCurDb();
        Personality p = Personality.getByKeyStr(db, personalityKey);

        if (p == null) {
            ALog.logWarn("Can not find bond ring definition to bond");
            return;
        }

        // determinePaths is needed only to resolve mBondTo, whose template is where connected bond
        // fingers are searched.
        WireBonder bonder = create();
        bonder.setPersonality(p);
        bonder.determinePaths();
        DeviceTemplate bondToTemplate = bonder.mBondTo.getTemplate();

        // Objects are gathered into four lists and deleted only after the scan, so every lookup in
        // the loop still sees the ring as it was bonded.
        ArrayList<PinTemplate> toBeDeletedBondFingers = new ArrayList<PinTemplate>();
        ArrayList<Wire> toBeDeletedWires = new ArrayList<Wire>();
        ArrayList<PinTemplate> toBeDeletedWireEnds = new ArrayList<PinTemplate>();
        ArrayList<Metal> toBeDeletedMetal = new ArrayList<Metal>();

        for (PinInstance port : PinInstance.getBondRingPins(p)) {
            PinTemplate bf = BondFingerUtil.getConnectedBF(bondToTemplate, port);

            if (bf == null) {
                continue;
            }

            toBeDeletedBondFingers.add(bf);

            // On a METAL ring many fingers share one Metal, so the contains check lists each metal
            // once and it is deleted once.
            Metal m = BondFingerUtil.getMetal(bf);

            if (m != null && !toBeDeletedMetal.contains(m)) {
                toBeDeletedMetal.add(m);
            }

            // bf was already added just above, so this contains test is always true and adds
            // nothing further.
            if (bf.getDeviceTemplate().getType() == DeviceTemplate.Type.GROUP && !toBeDeletedBondFingers.contains(bf)) {
                toBeDeletedBondFingers.add(bf);
            }

            Wire w = BondFingerUtil.getWireBond(bf);

            if (w == null) {
                continue;
            }

            // Pin A of a bond wire is the die-side wire end, as makeABondWire sets it with
            // setPinA; only pins of type WIREEND are queued for deletion.
            PinTemplate wireEnd = (PinTemplate) w.getPinA().second;

            if (wireEnd.getType() == PinTemplate.Type.WIREEND) {
                toBeDeletedWireEnds.add(wireEnd);
            }

            toBeDeletedWires.add(w);
        }

        // Deletion runs metal first, then wires, then bond fingers, then wire ends, so each wire
        // is removed before the pins its ends refer to.
        for (Metal m : toBeDeletedMetal) {
            m.deleteFromDb();
        }

        for (Wire w : toBeDeletedWires) {
            w.deleteFromDb();
        }

        for (PinTemplate pt : toBeDeletedBondFingers) {
            pt.deleteFromDb();
        }

        for (PinTemplate pt : toBeDeletedWireEnds) {
            pt.deleteFromDb();
        }
    }

    protected static void refresh(Db db) {
    }

    /**
     * Bonds every bond ring of every device template on the substrate.
     */
    public static void bondSubstrate(String substrateKey) {
        Substrate s = (Substrate) OrbitIO.getCurDb().getByKeyStr(Substrate.class, substrateKey);

        if (s == null) {
            ALog.logWarn("Substrate not found");
            return;
        }

        // Ring keys are only queued here; the controller is built in Sequential mode and runs all
        // queued rings together after the loop.
        BondingThreadController tc = new BondingThreadController(BondingThreadController.ExecutionMode.Sequential);

        for (DeviceTemplate devTemp : s.getDeviceTemplates()) {
            // Any already bonded ring ends the whole call before tc.run(), so no ring of this
            // substrate is bonded even if earlier templates passed and were queued.
            if (Personality.getPersonalities(devTemp, Personality.Type.BONDRING).anyMatch(p -> !validateBonding(p))) {
                return;
            }

            Personality.getPersonalities(devTemp, Personality.Type.BONDRING).forEach(p -> tc.add(p.getKeyStr()));
        }

        tc.run();

        // Once every ring is bonded, metal wires are smoothed together with signal wires across
        // the whole substrate in one pass.
        BondFingerUncrosser bfu = new BondFingerUncrosser();
        bfu.smoothMetalWiresWithSignalWires(substrateKey);
    }

    public static void unBondSubstrate(String substrateKey) {
        // Unbonds every BONDRING Personality of every device template on the substrate, one
        // unBondRing call per key, with no validation first.
        Substrate s = (Substrate) OrbitIO.getCurDb().getByKeyStr(Substrate.class, substrateKey);

        if (s == null) {
            ALog.logWarn("Substrate not found");
            return;
        }

        for (DeviceTemplate devTemp : s.getDeviceTemplates()) {
            Personality.getPersonalities(devTemp, Personality.Type.BONDRING).forEach(p -> unBondRing(p.getKeyStr()));
        }
    }

    public static void reWireRing(String personalityKey) {
    }

    public static void bondRing(String personalityKey) {
        // Delegates with justReWire false, so new bond fingers are created.
        bondRing(personalityKey, false);
    }

    /**
     * Reads the ring constraints from the Personality and bonds the ring.
     */
    public static void bondRing(String personalityKey, boolean justReWire) {
        // Reads the ring's constraints into a new bonder, checks that the ring is not already
        // bonded, then calls bond(); a missing Personality or layer is logged as an error and
        // nothing is created.
        Personality p = Personality.getByKeyStr(OrbitIO.getCurDb(), personalityKey);

        if (p == null) {
            ALog.logError("Can not find bond ring definition to bond");
            return;
        }

        Db db = p.getDb();
        WireBonder bonder = create();
        bonder.setPersonality(p);

        // The ring type decides which set of constraints is read below and, later, which factory
        // and pad shape bond() uses.
        Constraint.RingType rt = (Constraint.RingType) Constraint.getValue(db, p, Constraint.BONDRING_TYPE);
        bonder.setRingType(rt);

        Layer l = (Layer) Constraint.getValue(db, p, Constraint.BONDFINGER_LAYER);

        if (l == null) {
            ALog.logError("Bond Ring Descriptor '%s' does not specify a Bond Finger Layer.", new Object[]{p.getName()});
            return;
        }

        bonder.setBondFingerLayer(l);

        l = (Layer) Constraint.getValue(db, p, Constraint.WIREBOND_LAYER);

        if (l == null) {
            ALog.logError("Bond Ring Descriptor '%s' does not specify a Wire Bond Layer.", new Object[]{p.getName()});
            return;
        }

        // A wire bond layer with no type or Unknown is turned into a Jumper layer; this changes
        // the layer itself in the database, not a copy.
        if (l.getType() == null || l.getType() == Layer.LayerType.Unknown) {
            l.setType(Layer.LayerType.Jumper);
        }

        bonder.setWireBondLayer(l);
        // determinePaths runs here so mPorts, mBondTo and the bond-around path exist before
        // bond(); validateBonding later resolves its own copy.
        bonder.determinePaths();

        if (rt == Constraint.RingType.METAL) {
            // METAL rings: ring width and die clearance come from the metal ring constraints, and
            // the finger size is tied to the wire width.
            long width = (Long) Constraint.getValue(db, p, Constraint.METALRING_WIDTH);
            bonder.setMetalRingWidth(width);

            long clearAround = (Long) Constraint.getValue(db, p, Constraint.METALRING_DIST);
            bonder.setClearanceAround(clearAround);

            long wireWidth = (Long) Constraint.getValue(db, p, Constraint.BONDWIRE_WIDTH);
            // The wire width is raised to at least 10 microns in internal units, so a 6 micron
            // constraint becomes the 10 micron value.
            wireWidth = Math.max(wireWidth, Design.micronToInternal(db, 10.0));
            bonder.setWireWidth(wireWidth);

            long fingerWidth = wireWidth;
            // Metal ring fingers are square, each side equal to the wire width after the 10 micron
            // floor.
            bonder.setFingerSize(fingerWidth, fingerWidth);

            long fingerSpace = (Long) Constraint.getValue(db, p, Constraint.BONDFINGER_SEPARATION);
            bonder.setFingerSpacing(fingerSpace);

            // The minimum angle is optional here; without it the default of 90 stays, and
            // limitForAngle changes nothing at 90 for lines.
            Double bondMinAngle = (Double) Constraint.getValue(db, p, Constraint.BONDMIN_ANGLE);

            if (bondMinAngle != null) {
                bonder.setMinAngle(bondMinAngle);
            }
        } else {
            // FINGER rings: length and width come from their own constraints, and the die
            // clearance is BONDMIN_LENGTH instead of METALRING_DIST.
            long fingerLength = (Long) Constraint.getValue(db, p, Constraint.BONDFINGER_LENGTH);
            long fingerWidth = (Long) Constraint.getValue(db, p, Constraint.BONDFINGER_WIDTH);
            bonder.setFingerSize(fingerLength, fingerWidth);

            long clearAround = (Long) Constraint.getValue(db, p, Constraint.BONDMIN_LENGTH);
            bonder.setClearanceAround(clearAround);

            // Finger spacing is optional; when absent the default of 1 is kept.
            Long fingerSpace = (Long) Constraint.getValue(db, p, Constraint.BONDFINGER_SEPARATION);

            if (fingerSpace != null) {
                bonder.setFingerSpacing(fingerSpace);
            }

            long wireWidth = (Long) Constraint.getValue(db, p, Constraint.BONDWIRE_WIDTH);
            bonder.setWireWidth(wireWidth);

            long tierSpace = (Long) Constraint.getValue(db, p, Constraint.BONDFINGER_TIER_DIST);
            bonder.setTierDistance(tierSpace);

            Constraint.BondFingerAngle angleFingers = (Constraint.BondFingerAngle) Constraint.getValue(db, p,
                    Constraint.BONDFINGER_ANGLE);

            // Only FOLLOWWIRE turns rotation on; any other value, including null, leaves fingers
            // at the fixed quad angle.
            if (angleFingers == Constraint.BondFingerAngle.FOLLOWWIRE) {
                bonder.setRotateFingers(true);
            } else {
                bonder.setRotateFingers(false);
            }

            Constraint.RingGeom ringGeom = (Constraint.RingGeom) Constraint.getValue(db, p, Constraint.RING_GEOM);
            bonder.setRingGeom(ringGeom);

            double bondMinAngle = (Double) Constraint.getValue(db, p, Constraint.BONDMIN_ANGLE);
            bonder.setMinAngle(bondMinAngle);

            bonder.setJustReWire(justReWire);
        }

        // The already-bonded check comes after all settings are read, so a ring that fails it has
        // only been configured and nothing is written to the database.
        if (!validateBonding(p)) {
            return;
        }

        bonder.bond();
        refresh(OrbitIO.getCurDb());
    }

    public void clearPorts() {
        mPorts.clear();
    }

    /**
     * Finds the path to the bond-to substrate, collects the pins to bond and
     * finds the path to the substrate hosting the die.
     */
    protected void determinePaths() {
        // The bond-to path is the first descendant device of the current design that is a
        // substrate device and whose substrate owns the ring's Personality; later matches are
        // ignored.
        Substrate s = mBondRingPersonality.getOwner().getSubstrate();

        for (DevicePath path : OrbitIO.getCurDesign().getDescendantDevices()) {
            if (!path.getLast().getIsSubstrate()) {
                continue;
            }

            if (path.getSubstrate() == s) {
                mBondToPath = path;
                mBondTo = path.getLast();
                break;
            }
        }

        // Pins on the unused net are counted and skipped, so they never get a finger or wire, and
        // one warning reports how many.
        int onUnused = 0;

        for (PinInstance port : PinInstance.getBondRingPins(mBondRingPersonality)) {
            if (port.getNet().isUnused()) {
                onUnused++;
                continue;
            }

            Device d = port.getDevice();

            // Of all paths to the pin's device, the first that passes through mBondTo is kept; if
            // none does, the HierPin holds a null path.
            final DevicePath portPath = (DevicePath) d.getAllPaths().filter((path) -> {
                return path.contains(mBondTo);
            }).findFirst().orElse(null);

            mPorts.add(new HierPin(portPath, port));
        }

        if (onUnused > 0) {
            ALog.logWarn(onUnused + " pins will not be bonded because they are on NetUnused");
        }

        // =========================================================
        // DERIVE SUBSTRATE HOSTING THE DIE
        // =========================================================

        if (mPorts.size() > 0) {
            // Only the first port's device decides which substrate hosts the die, and with no
            // ports mBondAroundPath stays null.
            Device d = mPorts.get(0).getPath().getLast();
            Substrate substrateOfDie = d.getSubstrate();

            // =========================================================
            // DERIVE PATH TO SUBSTRATE HOSTING THE DIE
            // =========================================================

            // Get path to the substrate hosting this die
            for (DevicePath child : mBondToPath.getDescendants()) {
                // Searches below the bond-to path for the first substrate device on the die's
                // substrate; that device and its path are what fingers are placed around.
                if (!child.getLast().getIsSubstrate()) {
                    continue;
                }

                if (child.getSubstrate() != substrateOfDie) {
                    continue;
                }

                mBondAroundPath = child;
                mBondAround = mBondAroundPath.getLast();
                break;
            }
        }
    }

    // ==========================================================================
    // Public Methods.
    // ==========================================================================

    public void setAMetalDRC(long bfWidth, long bfClr, double bfAngle) {

    }

    /**
     * Angle in degrees; the line form of limitForAngle only acts when it is below 90, the arc form
     * when it is at most 90.
     */
    public void setMinAngle(double angle) {
        mMinAngle = angle;
    }

    public void setRingGeom(Constraint.RingGeom geom) {
        mRingGeom = geom;
    }

    /**
     * Do not create new Bond Fingers.
     */
    public void setJustReWire(boolean justReWire) {
        // Read by globalPlace and createIslands; bondRing sets it only for non-METAL rings.
        mJustReWire = justReWire;
    }

    /**
     * Get what was found for mPorts
     */
    public ArrayList<HierPin> getPorts() {
        // Returns the live list, so callers that change it change what bond() will use.
        return mPorts;
    }

    public void setRingType(Constraint.RingType ringType) {
        mRingType = ringType;
    }

    public void setBondTo(String deviceKey) {
        // Looks the device up by key in mDb; determinePaths later overwrites mBondTo anyway.
        setBondTo((Device) mDb.getByKeyStr(Device.class, deviceKey));
    }

    public void setBondTo(Device device) {
        mBondTo = device;
    }

    public void setBondFingerLayer(Layer l) {
        mBondFingerLayer = l;
    }

    public void setWireBondLayer(Layer l) {
        mWireBondLayer = l;
    }

    public void setPersonality(Personality p) {
        mBondRingPersonality = p;
    }

    /**
     * Upper bound on fingers per physical island, passed to BondFingerGrouper by createIslands;
     * default 1.
     */
    public void setMaxGrouping(int maxGrouping) {
        mMaxGrouping = maxGrouping;
    }

    /**
     * Length runs along the finger's long axis and width across it; getBondFingerTemplate names
     * and shapes pads from both, and placement spaces fingers by width and steps rows by length.
     */
    public void setFingerSize(long length, long width) {
        mFingerLength = length;
        mFingerWidth = width;
    }

    public void setMetalRingWidth(long width) {
        mMetalRingWidth = width;
    }

    /**
     * Minimum gap between neighbouring fingers, used by row counting and by every GuideSpreader as
     * its minimum separation.
     */
    public void setFingerSpacing(long space) {
        mFingerSpace = space;
    }

    public void setRotateFingers(boolean rotate) {
        mRotateFingers = rotate;
    }

    public void setBondAround(String deviceKey) {
        setBondAround((Device) mDb.getByKeyStr(Device.class, deviceKey));
    }

    public void setBondAround(Device device) {
        mBondAround = device;
    }

    /**
     * Distance added around the bond-around device's box to form the guide rectangle and the metal
     * ring, and handed to factories as their minimum radius.
     */
    public void setClearanceAround(long clearance) {
        mClearanceAround = clearance;
    }

    public void setWireWidth(long wireWidth) {
        mWireWidth = wireWidth;
    }

    /**
     * Extra gap between rows of fingers; row k sits k times (finger length + tier distance)
     * further out.
     */
    public void setTierDistance(long tierSpace) {
        mTierSpace = tierSpace;
    }

    public void setRoutingInformation(long traceWidth, long traceClear) {
        mRouteWidth = traceWidth;
        mRouteClear = traceClear;
    }

    /**
     * Returns the named bond finger pad template, creating it from the finger settings if it does not exist.
     *
     * @return The pad template.
     */
    protected PadTemplate getBondFingerTemplate(String name) {
        // Pad templates are looked up by name on the bond finger layer's substrate and created
        // once, so rings with the same finger size share one template.
        PadTemplate pt = null;

        pt = PadTemplate.get(mDb, mBondFingerLayer.getSubstrate(), name);

        if (pt == null) {
            pt = PadTemplate.create(mDb, mBondFingerLayer.getSubstrate());

            // FINGER pads are a stadium: two 16-point semicircles of radius width/2 whose centres
            // sit length/2 - width/2 above and below the origin. With length 100 and width 40 the
            // centres are at y = 30 and y = -30, so the shape spans y from -50 to 50 and x from
            // -20 to 20.
            if (mRingType == Constraint.RingType.FINGER) {
                int numPts = 16;
                APolygon geom = new APolygon();
                // Top Cap
                ArrayList<APoint2D> topArc = AArc.genPoints(new APoint2D(0, mFingerLength / 2 - mFingerWidth / 2),
                        mFingerWidth / 2, Math.toRadians(0), Math.toRadians(180), numPts);
                // Bottom Cap
                ArrayList<APoint2D> botArc = AArc.genPoints(new APoint2D(0, -mFingerLength / 2 + mFingerWidth / 2),
                        mFingerWidth / 2, Math.toRadians(180), Math.toRadians(180), numPts);
                for (int i = 0; i < numPts; i++) {
                    geom.addPoint(topArc.get(i));
                }
                for (int i = 0; i < numPts; i++) {
                    geom.addPoint(botArc.get(i));
                }
                LayerShape.create(mBondFingerLayer, pt, geom);
            } else {
                // Other ring types get a round pad whose radius is half the finger width, rounded
                // down by long division.
                ACircle geom = new ACircle(0, 0, mFingerWidth / 2);
                LayerShape.create(mBondFingerLayer, pt, geom);
            }
        }

        return pt;
    }

    protected void globalPlace(PadTemplate bfdt) {
        ALog.logInfo("Global Bonding");

        if (mJustReWire) {
            mBFPF = new FindPlaceFactory();
        }

        // FINGER rings use the arc or line factory depending on ring geometry; every other ring
        // type uses the metal factory.
        if (mRingType == Constraint.RingType.FINGER) {
            if (mRingGeom == Constraint.RingGeom.ARC) {
                mBFPF = new SPlaceFactoryArc();
            } else {
                mBFPF = new SPlaceFactoryLine();
            }
        } else {
            mBFPF = new MetalPlaceFactory();
        }

        // setPorts hands over the same mPorts list object, not a copy.
        mBFPF.setMinDist(mClearanceAround);
        mBFPF.setPorts(mPorts);

        // Generate the bond finger locations
        mBFPF.start();
        ArrayList<BondFingerInstruction> bfts = mBFPF.locations();
        ALog.logInfo("Creating Bond Fingers");

        if (mJustReWire == false) {
            for (BondFingerInstruction bft : bfts) {
                // Instruction coordinates are in world space; they are converted into the bond-to
                // device's local frame because the finger pin belongs to its template.
                APoint2D placePoint = new APoint2D(bft.x, bft.y);
                placePoint = Device.getALocRelativeToMeFromWorld(mBondToPath, placePoint);

                // The name joins the Personality name, quad and index, so ring R1, quad 2, index 5
                // gives BF_R1_q2i5.
                String name = "BF_" + bft.uniqueName;
                PinTemplate thisBondFinger = BondFingerUtil.create(name, bfdt, mBondTo.getTemplate());

                if (mRingType == Constraint.RingType.METAL) {
                    BondFingerUtil.setMetal(thisBondFinger, mMetal);
                } else {
                    BondFingerUtil.setMetal(thisBondFinger, null);
                }

                thisBondFinger.setLoc(placePoint);
                thisBondFinger.setRotate(bft.angle);
                BondFingerUtil.setPersonality(thisBondFinger, mBondRingPersonality);
                BondFingerUtil.setRing(thisBondFinger, bft.ring);
                BondFingerUtil.setQuad(thisBondFinger, bft.quad);
                // Each instruction gets its own DevicePath object and its own finger pin, which
                // later steps use to reach the finger's pin instance and group.
                bft.bfPath = new DevicePath(mBondToPath);
                bft.bondFingerPin = thisBondFinger;
            }
        }

        // The optimizer works on all instructions at once with a clearance of twice the wire
        // width, e.g. 50 for a 25-wide wire.
        BondFingerOptimizer bfo = new BondFingerOptimizer(this);

        bfo.loadInsr(bfts);
        bfo.setClr(mWireWidth * 2);
        bfo.makePairs();
    }

    public void bond() {
        PadTemplate bfDT = null;

        // With no ports nothing is created, not even a pad template or metal.
        if (mPorts.isEmpty()) {
            ALog.logWarn("No pins to bond.");
            return;
        }

        // Ring finger footprints
        if (mRingType == Constraint.RingType.FINGER) {
            // The pad name carries the bond-to substrate and the finger size, so substrate PKG
            // with width 40 and length 100 uses PKG/BF40x100.
            String baseName = String.format("%s/BF%dx%d",
                    mBondTo.getSubstrate().getName(), mFingerWidth, mFingerLength);
            bfDT = getBondFingerTemplate(baseName);
        } else {
            // METAL rings: the die's box grown by the clearance gives a rectangle; the ring path
            // visits UR, UL, LL, LR and back to UR, closing the loop at mMetalRingWidth on the
            // bond finger layer.
            DevicePath diePath = new DevicePath(mBondAroundPath.getLast());
            ARect around = diePath.getBB();
            around.grow(mClearanceAround);

            String baseName = String.format("BondFinger%dx%d", mWireWidth, mFingerLength);
            bfDT = getBondFingerTemplate(baseName);

            ARect pathCenter = new ARect(around);

            APath path = new APath();
            path.setWidth(mMetalRingWidth);

            path.addPoint(pathCenter.getUR());
            path.addPoint(pathCenter.getUL());
            path.addPoint(pathCenter.getLL());
            path.addPoint(pathCenter.getLR());
            path.addPoint(pathCenter.getUR());

            // The ring metal sits on the bond-to template's unused net and is shared by all
            // fingers of this ring.
            mMetal = Metal.create(mBondTo.getTemplate().getNetUnused(), mBondFingerLayer, path);
        }

        // Create the bond fingers, then place them in detail and add the bond wires
        globalPlace(bfDT);
        // detailPlacer receives the instructions that globalPlace filled and attached pins to.
        detailPlacer(mBFPF.locations());

        ALog.logInfo("Bonding Done!");
    }

    public void matchPersonality(HierPin from, HierPin to) {
        // Copies the die pin's Personality by name onto the package pin, then the die net's
        // Personality onto the package parent net; each getOrCreate is given a lambda that copies
        // color, and for nets also NET_MATCHLENGTH.
        Personality diePinP = from.getPin().getPersonality();

        if (diePinP != null) {
            Personality packagePinP = Personality.getOrCreate(to.getPin().getDeviceTemplate(),
                    Personality.Type.PORT, diePinP.getName(),
                    p -> p.setColor(diePinP.getColor()));
            to.getPin().moveToPersonality(packagePinP);
        }

        DevicePath path = from.getPath();
        DevicePath pathFrom = path.pathToParent(mBondAroundPath);
        pathFrom.removeFirst();
        // The die net is the topmost net reached from the die pin along the path up to the
        // bond-around device, so the Personality of the net as named at die level is used.
        Net dieNet = NetMap.getTopmostNet(from.getNet(), pathFrom);

        Personality dieNetP = dieNet.getPersonality();

        if (dieNetP != null) {
            // The Personality is attached to the net one level up from the bond finger's device,
            // where the package sees it.
            Net parentNet = NetMap.getParentNet(to.getPath().getLast(), to.getNet());

            Personality packageNetP = Personality.getOrCreate(to.getPin().getDeviceTemplate(),
                    Personality.Type.NET, dieNetP.getName(), p -> {
                        p.setColor(dieNetP.getColor());
                        Personality.copyConstraint(mDb, dieNetP, p, Constraint.NET_MATCHLENGTH);
                    });

            parentNet.moveToPersonality(packageNetP);
        }
    }

    /**
     * Groups neighbouring bond fingers of each quad into physical islands and
     * moves all members of an island onto the ring of its gravity finger.
     */
    protected void createIslands(ArrayList<BondFingerInstruction> bfis) {
        // In rewire mode the existing grouping is kept.
        if (mJustReWire) {
            return;
        }

        for (int quad = 0; quad < 4; quad++) {
            ArrayList<PinTemplate> candidates = new ArrayList<PinTemplate>();

            for (BondFingerInstruction bfi : bfis) {
                if (bfi.quad == quad) {
                    candidates.add(bfi.bondFingerPin);
                }
            }

            BondFingerGrouper bfg = new BondFingerGrouper();
            // Fingers of one quad are grouped into islands of at most mMaxGrouping members within
            // three finger lengths, e.g. 300 for a length of 100.
            bfg.makePhysicalIslands(candidates, mMaxGrouping, 3 * mFingerLength);
            ArrayList<BondFingerGrouper.Island> islands = bfg.getIslands();

            for (BondFingerGrouper.Island island : islands) {
                // A single-finger island needs no ring change.
                if (island.size() <= 1) {
                    continue;
                }

                // The island adopts the ring of its gravity finger; if no member is marked as
                // gravity, -1 is kept.
                int islandGravityRing = -1;
                ArrayList<BondFingerInstruction> islandInstructions = new ArrayList<BondFingerInstruction>();

                // Instructions are matched to island members by pin identity; the break stops at
                // the first member matched for each instruction.
                for (BondFingerInstruction bfi : bfis) {
                    for (PinTemplate dp : island) {
                        if (bfi.bondFingerPin == dp) {
                            islandInstructions.add(bfi);

                            if (BondFingerUtil.getIAmGravity(bfi.bondFingerPin)) {
                                islandGravityRing = bfi.ring;
                            }

                            break;
                        }
                    }
                }

                for (int i = 0; i < islandInstructions.size(); i++) {
                    BondFingerInstruction bfi = islandInstructions.get(i);
                    bfi.ring = islandGravityRing;
                }

                // The optimizer runs again on the island members alone, with the same clearance of
                // twice the wire width.
                BondFingerOptimizer bfo = new BondFingerOptimizer(this);
                bfo.loadInsr(islandInstructions);
                bfo.setClr(mWireWidth * 2);
                bfo.makePairs();
            }
        }
    }

    /**
     * Spreads the bond fingers of each (quad, ring) along their guide so they keep the minimum spacing.
     */
    protected void smoothBondfingers(ArrayList<BondFingerInstruction> bfis) {
        for (int quad = 0; quad < 4; quad++) {
            // Rings are numbered from 0, so the highest ring number found in the quad sets the
            // last ring visited.
            int maxRingsForQuad = 0;

            for (BondFingerInstruction bfi : bfis) {
                if (bfi.quad == quad) {
                    maxRingsForQuad = Math.max(maxRingsForQuad, bfi.ring);
                }
            }

            for (int r = 0; r <= maxRingsForQuad; r++) {
                ArrayList<PinTemplate> bfPathsOnThisGuide = new ArrayList<PinTemplate>();
                ArrayList<Long> startingS = new ArrayList<Long>();
                GuideSpreader lss = new GuideSpreader();
                // Fingers on one guide may not come closer than the finger spacing.
                lss.minSep(mFingerSpace);
                AGeom derivedGuide = null;

                for (BondFingerInstruction bfi : bfis) {
                    if (bfi.quad == quad && bfi.ring == r) {
                        PinTemplate bf = bfi.bondFingerPin;

                        // Only the gravity finger of an island is moved
                        if (bfIsPartOfAnIsland(bfi) && !BondFingerUtil.getIAmGravity(bf)) {
                            continue;
                        }

                        APoint2D fromPortLoc = bf.getBounds().center();
                        long s = 0;

                        // East and west quads (0 and 2) spread along y, north and south (1 and 3)
                        // along x.
                        if (quad % 2 == 0) {
                            s = fromPortLoc.getY();
                        } else {
                            s = fromPortLoc.getX();
                        }

                        // The size fed to the spreader is the finger's extent along that axis,
                        // taken from its current bounds, so rotation is taken into account.
                        long size = 0;

                        if (quad % 2 == 0) {
                            size = bf.getBounds().height();
                        } else {
                            size = bf.getBounds().width();
                        }

                        lss.addObject(bf, s, size, null);
                        bfPathsOnThisGuide.add(bf);
                        startingS.add(s);

                        // The guide of the first instruction met on this ring is used for every
                        // finger on it.
                        if (derivedGuide == null) {
                            AGeom g = bfi.guide;
                            derivedGuide = g;
                        }
                    }
                }

                lss.geom(derivedGuide, quad);
                lss.relax();

                // Each finger moves only along the side, by the relaxed position minus its start:
                // starting y 1200 relaxed to 1260 gives moveBy(0, 60).
                for (int i = 0; i < bfPathsOnThisGuide.size(); i++) {
                    PinTemplate bf = bfPathsOnThisGuide.get(i);

                    if (quad % 2 == 0) {
                        long y = lss.getLoc(bf).getY();
                        long startY = startingS.get(i);
                        long ds = y - startY;
                        bf.moveBy(new APoint2D(0, ds));
                    } else {
                        long x = lss.getLoc(bf).getX();
                        long startX = startingS.get(i);
                        long ds = x - startX;
                        bf.moveBy(new APoint2D(ds, 0));
                    }
                }
            }
        }
    }

    protected void setFinalRots(ArrayList<BondFingerInstruction> bfts) {
        for (BondFingerInstruction bfi : bfts) {
            // Sets each finger's rotation from the direction of a line running from its die pin to
            // its instruction location; only FINGER rings with rotation on are turned.
            DevicePath path = bfi.fromPort.getPath();
            DevicePath pathFrom = path.pathToParent(mBondAroundPath);
            PinTemplate bf = bfi.bondFingerPin;
            BondFingerUtil.setFollowWire(bf, mRotateFingers);

            if (mRingType == Constraint.RingType.FINGER && mRotateFingers) {
                ALine l = new ALine();
                l.setP0(pathFrom.transformPt(bfi.fromPort.getPin().getLoc()));
                l.setP1(new APoint2D(bfi.x, bfi.y));

                float rot = (float) l.getAngle();
                // Converts the line angle to a finger rotation: 0 (pointing +x) gives (450 - 0) %
                // 360 = 90, 90 gives 0, 180 gives 270 and 270 gives 180, matching the fixed angles
                // the factories give east, north, west and south.
                rot = (450 - rot) % 360;
                bf.setRotate(rot);
            }
        }
    }

    protected void setInitialNets(ArrayList<BondFingerInstruction> bfts) {
        for (BondFingerInstruction bfi : bfts) {
            HierPin fromPort = bfi.fromPort;
            // Pairs each die pin with the finger's pin instance on the instruction's path;
            // bondFingerPin and bfPath must already be set by globalPlace.
            HierPin toPort = new HierPin(bfi.bfPath, bfi.bondFingerPin.getPinInstance(bfi.bfPath));
            copyNet(fromPort, toPort);
        }
    }

    protected void copyNet(BondFingerInstruction bfi) {
        HierPin fromPort = bfi.fromPort;
        HierPin toPort = new HierPin(bfi.bfPath, bfi.bondFingerPin.getPinInstance(bfi.bfPath));
        copyNet(fromPort, toPort);
    }

    protected void copyNet(HierPin fromPort, HierPin toPort) {
        moveNetFromDiePadToBondFinger(fromPort, toPort);
    }

    /**
     * Maps the die pad's topmost net name through the paths of both the die pad and the bond finger.
     */
    protected void moveNetFromDiePadToBondFinger(HierPin dppDie, HierPin dppBF) {
        DevicePath path = dppDie.getPath();
        // The die net is resolved up to the bond-around device, and its name is mapped down both
        // the die path and the finger path; nets on the unused net are left unmapped.
        DevicePath pathFrom = path.pathToParent(mBondAroundPath);
        Net net = NetMap.getTopmostNet(dppDie.getNet(), pathFrom);
        String netName = net.getName();

        if (net.isUnused()) {
            return;
        }

        NetMap.mapThroughPath(dppDie.getPath(), dppDie.getPinTemplate(), netName);
        NetMap.mapThroughPath(dppBF.getPath(), dppBF.getPinTemplate(), netName);
    }

    /**
     * Orders pins by world y, lowest first; east and west quads use it so pins run bottom to top
     * like their base lines.
     */
    public static class DeviceSortV implements Comparator<HierPin> {
        DevicePath mDevicePath;

        public DeviceSortV(DevicePath path) {
            mDevicePath = path;
        }

        @Override
        public int compare(HierPin o1, HierPin o2) {
            return Long.compare(o1.getWorldLoc().getY(), o2.getWorldLoc().getY());
        }
    }

    /**
     * Orders pins by world x, leftmost first, for north and south quads.
     */
    public static class DeviceSortH implements Comparator<HierPin> {
        DevicePath mDevicePath;

        public DeviceSortH(DevicePath path) {
            mDevicePath = path;
        }

        @Override
        public int compare(HierPin o1, HierPin o2) {
            return Long.compare(o1.getWorldLoc().getX(), o2.getWorldLoc().getX());
        }
    }

    /**
     * Base for the factories that compute bond finger locations quadrant by quadrant.
     *
     */
    protected abstract class BondFingerPlaceFactory {
        /**
         * Minimum radius from the die edge used by the arc factory; set from mClearanceAround.
         */
        protected long mMinDist = 0;

        protected DevicePath mFromPath;

        protected DevicePath mToPath;

        /**
         * Bond-around box grown by the clearance; its sides are the base lines fingers are laid
         * along.
         */
        protected ARect mRectGuide;

        protected ArrayList<HierPin> fromPorts = new ArrayList<HierPin>();

        /**
         * Pins split by quadrant: index 0 east, 1 north, 2 west, 3 south, matching the BOND_SIDE
         * mapping in deriveQuads.
         */
        protected ArrayList<ArrayList<HierPin>> portsByQ = new ArrayList<ArrayList<HierPin>>();

        /**
         * Instructions in the order they were generated, quad by quad.
         */
        protected ArrayList<BondFingerInstruction> mRetLocations = new ArrayList<BondFingerInstruction>();

        protected BondFingerInstructionManager mBFMgr = new BondFingerInstructionManager();

        /**
         * Run the factory
         */
        public abstract void start();

        public ArrayList<BondFingerInstruction> locations() {
            return mRetLocations;
        }

        public void setPorts(ArrayList<HierPin> ports) {
            fromPorts = ports;
        }

        public void setMinDist(long dist) {
            mMinDist = dist;
        }

        public void setPaths(DevicePath fromPath, DevicePath toPath) {
            mFromPath = fromPath;
            mToPath = toPath;
        }

        protected void deriveQuads() {
            // The guide is the bond-around device's box grown by mClearanceAround.
            mRectGuide = mBondAroundPath.getBB();
            mRectGuide.grow(mClearanceAround);

            for (int i = 0; i < 4; i++) {
                portsByQ.add(new ArrayList<HierPin>());
            }

            Constraint.BondSide bondSide = (Constraint.BondSide) Constraint.getValue(OrbitIO.getCurDb(),
                    mBondRingPersonality, Constraint.BOND_SIDE);

            for (HierPin p : mPorts) {
                // A BOND_SIDE other than DEFAULT sends every pin to that one quad; null or DEFAULT
                // sorts each pin by where it lies relative to the die.
                if ((bondSide != null) && (bondSide != Constraint.BondSide.DEFAULT)) {
                    if (bondSide == Constraint.BondSide.EAST) {
                        portsByQ.get(0).add(p);
                    } else if (bondSide == Constraint.BondSide.NORTH) {
                        portsByQ.get(1).add(p);
                    } else if (bondSide == Constraint.BondSide.WEST) {
                        portsByQ.get(2).add(p);
                    } else if (bondSide == Constraint.BondSide.SOUTH) {
                        portsByQ.get(3).add(p);
                    }

                    continue;
                } else {
                    int q = determineMyQuad(p, mBondAroundPath);
                    portsByQ.get(q).add(p);
                }
            }
        }
    }

    static public int determineMyQuad(HierPin dpp, DevicePath bondFromPath) {
        // The quadrant is taken against the box of the lowest DIE device on the bond-around path,
        // using the pin's world location.
        DevicePath diePath = bondFromPath.pathToLowestOfType(DeviceTemplate.Type.DIE);
        ARect rOfDie = diePath.getBB();

        APoint2D pOfDie = dpp.getWorldLoc();
        int dQuad = AGeomUtil.getQuadrant(pOfDie, rOfDie);

        return dQuad;
    }

    /**
     * MetalPlaceFactory.  Places bond fingers along the sides of the metal ring.
     *
     */
    protected class MetalPlaceFactory extends BondFingerPlaceFactory {
        protected MetalPlaceFactory() {
        }

        /**
         * Generate the finger locations
         */
        @Override
        public void start() {
            // Each pin gets one finger on ring 0 of a straight base along its quad's side, placed
            // in proportion to its position between the first and last pin.
            deriveQuads();

            for (int quad = 0; quad < 4; quad++) {
                ArrayList<HierPin> fromPorts = portsByQ.get(quad);

                if (fromPorts.isEmpty()) {
                    continue;
                }

                // Sort the pins along the side of this quad
                int numPorts = fromPorts.size();

                // Sorting puts pins in order along the side so the first and last pins bound the
                // spread.
                Collections.sort(fromPorts, (quad % 2 == 0) ? new DeviceSortV(mBondAroundPath) : new DeviceSortH(mBondAroundPath));

                ALine base = null;

                // Base line along the side of the guide rectangle for this quad
                switch (quad) {
                    // Every base runs from the low end to the high end of its side, so P0 lines up
                    // with the first sorted pin.
                    case 0:
                        base = new ALine(mRectGuide.getLR(), mRectGuide.getUR());
                        break;

                    case 1:
                        base = new ALine(mRectGuide.getUL(), mRectGuide.getUR());
                        break;

                    case 2:
                        base = new ALine(mRectGuide.getLL(), mRectGuide.getUL());
                        break;

                    case 3:
                        base = new ALine(mRectGuide.getLL(), mRectGuide.getLR());
                        break;
                }

                // The base may be shortened so the wires from the end pins meet the minimum angle.
                base = limitForAngle(base, fromPorts, quad);

                HierPin first = fromPorts.get(0);
                HierPin last = fromPorts.get(fromPorts.size() - 1);
                APoint2D firstPt = first.getWorldLoc();
                APoint2D lastPt = last.getWorldLoc();

                for (int i = 0; i < numPorts; i++) {
                    HierPin fromPort = fromPorts.get(i);
                    Net fromNet = fromPort.getNet();

                    if (fromNet == null) {
                        fromNet = fromPort.getPath().getDeviceTemplate().getNetUnused();
                    }

                    // Generate a location along the base of the guide
                    APoint2D thisPt = fromPort.getWorldLoc();
                    long x = base.getP0().getX();
                    long y = base.getP0().getY();

                    if (quad % 2 == 0) {
                        // Proportional placement: first pin at y 100, last at 500, this pin at 300
                        // gives 0.5, so with a base 1200 long the finger goes 600 above P0.
                        double percent = (double) (thisPt.getY() - firstPt.getY()) / (lastPt.getY() - firstPt.getY());
                        double l = base.getLength() * percent;
                        y = base.getP0().getY() + (long) l;
                    } else {
                        double percent = (double) (thisPt.getX() - firstPt.getX()) / (lastPt.getX() - firstPt.getX());
                        double l = base.getLength() * percent;
                        x = base.getP0().getX() + (long) l;
                    }

                    // Fingers point away from the die: 90 on the east, 0 on the north, 270 on the
                    // west and 180 on the south.
                    float fingerAngle = 0.0f;

                    switch (quad) {
                        case 0:
                            fingerAngle = 90.0f;
                            break;

                        case 1:
                            fingerAngle = 0;
                            break;

                        case 2:
                            fingerAngle = 270;
                            break;

                        case 3:
                            fingerAngle = 180;
                            break;
                    }

                    BondFingerInstruction bft = new BondFingerInstruction();
                    bft.x = x;
                    bft.y = y;
                    bft.angle = fingerAngle;
                    bft.fromPort = fromPort;

                    bft.quad = quad;
                    bft.ring = 0;
                    bft.angle = fingerAngle;
                    mBFMgr.add(bft, quad, 0);

                    // The same name pattern as the other factories, e.g. R1_q0i3; globalPlace
                    // prefixes BF_.
                    bft.uniqueName = mBondRingPersonality.getName() + "_q" + quad + "i" + i;
                    mRetLocations.add(bft);
                }
            }
        }
    }

    protected AArc limitForAngle(AArc arc, ArrayList<PinInstance> ports, int quad) {
        // Shrinks an arc, one degree per step, at each end until the wire from the nearest end pin
        // reaches mMinAngle; only runs when mMinAngle is at most 90.
        PinInstance first = ports.get(0);
        PinInstance last = ports.get(ports.size() - 1);
        APoint2D firstPt = first.getWorldBounds(createBondAroundPath(first)).center();
        APoint2D lastPt = last.getWorldBounds(createBondAroundPath(last)).center();

        APoint2D p0 = arc.getP0();
        APoint2D p1 = arc.getP1();

        switch( quad ) {
        case 0:

           // Shrink the arc at each end until the wire from the end pin meets the minimum angle

           ALine vlr = new ALine(firstPt, p0);
           // East side: the wire's direction angle less 270 measures the slope at the arc start,
           // and the start angle is stepped by one degree until it reaches the minimum.
           double alr = vlr.getAngle() - 270;

           while (alr < mMinAngle && mMinAngle <= 90) {
               arc.setStartAngle(arc.getStartAngle() + 1);
               p0 = arc.getP0();
               p1 = arc.getP1();
               vlr = new ALine(firstPt, p0);
               alr = vlr.getAngle() - 270;
           }

           ALine vur = new ALine(lastPt, p1);
           double aur = 90 - vur.getAngle();

           while (aur < mMinAngle && mMinAngle <= 90) {
               arc.setA1(arc.getEndAngle() - 1);
               p0 = arc.getP0();
               p1 = arc.getP1();
               vur = new ALine(lastPt, p1);
               aur = 90 - vur.getAngle();
           }

           break;

        case 1:
           // North, west and south repeat the same scheme, each with its own offset (180, 270, 360
           // or 90) and stepping direction for the start or end angle.
           ALine vur1 = new ALine( lastPt, p1 );
           double aur1 = vur1.getAngle();

           while( aur1 < mMinAngle && mMinAngle <= 90 ) {
              arc.setA1(arc.getEndAngle() + 1);
              p0 = arc.getP0();
              p1 = arc.getP1();
              vur1 = new ALine( lastPt, p1 );
              aur1 = vur1.getAngle();
           }

           ALine vul1 = new ALine( firstPt, p0 );
           double aul1 = 180 - vul1.getAngle();

           while( aul1 < mMinAngle && mMinAngle <= 90 ) {
            arc.setStartAngle(arc.getStartAngle() - 1);
            p0 = arc.getP0();
            p1 = arc.getP1();
            vul1 = new ALine( firstPt, p0 );
            aul1 = 180 - vul1.getAngle();
           }

           break;

        case 2:
           ALine vll = new ALine( firstPt, p0 );
           double all = 270 - vll.getAngle();

           while( all < mMinAngle && mMinAngle <= 90 ) {
            arc.setStartAngle(arc.getStartAngle() - 1);
            p0 = arc.getP0();
            p1 = arc.getP1();
            vll = new ALine( firstPt, p0 );
            all = 270 - vll.getAngle();
           }

           ALine vul2 = new ALine( lastPt, p1 );
           double aul2 = vul2.getAngle() - 90;

           while( aul2 < mMinAngle && mMinAngle <= 90 ) {
              arc.setA1(arc.getEndAngle() + 1);
            p0 = arc.getP0();
            p1 = arc.getP1();
            vul2 = new ALine( lastPt, p1 );
            aul2 = vul2.getAngle() - 90;
           }

           break;

        case 3:
           ALine vlr1 = new ALine( lastPt, p1 );
           double alr1 = 360 - vlr1.getAngle();

           while( alr1 < mMinAngle && mMinAngle <= 90 ) {
              arc.setA1(arc.getEndAngle() - 1);
            p0 = arc.getP0();
            p1 = arc.getP1();
            vlr1 = new ALine( lastPt, p1 );
            alr1 = 360 - vlr1.getAngle();
           }

           ALine vll2 = new ALine( firstPt, p0 );
           double all2 = vll2.getAngle() - 180;

           while( all2 < mMinAngle && mMinAngle <= 90 ) {
            arc.setStartAngle(arc.getStartAngle() + 1);
            p0 = arc.getP0();
            p1 = arc.getP1();
            vll2 = new ALine( firstPt, p0 );
            all2 = vll2.getAngle() - 180;
           }

           break;

        }

        return arc;
    }

    protected ALine limitForAngle(ALine line, ArrayList<HierPin> ports, int quad) {
        // Moves the ends of a straight base so the wire from the first and last pin leaves at no
        // less than mMinAngle; nothing changes when mMinAngle is 90 or more.
        HierPin first = ports.get(0);
        HierPin last = ports.get(ports.size() - 1);
        APoint2D firstPt = first.getWorldLoc();
        APoint2D lastPt = last.getWorldLoc();

        switch( quad ) {
        case 0:

           // The "left" side is controlled by the first pin to first finger angle
           ALine vlr = new ALine( firstPt, line.getP0() );
           double alr = vlr.getAngle() - 270;

           if( alr < mMinAngle &&
            mMinAngle < 90     ) {
            // East side: with the pin dx = 300 from the base and a minimum of 60 degrees, r = 300
            // / sin 60 is about 346 and inset = r cos 60 is about 173, so P0 goes 173 below the
            // first pin and the wire to it makes exactly 60 degrees.
            long dx = line.getP0().getX() - firstPt.getX();
           double r = dx / Math.sin( Math.toRadians( mMinAngle ) );
           long inset = (long)(r * Math.cos( Math.toRadians( mMinAngle )));
           long y = firstPt.getY() - inset;
           long x = line.getP0().getX();
           line.setP0(x, y);
           }

           ALine vur = new ALine( last.getWorldLoc(), line.getP1() );
           double aur = 90 - vur.getAngle();

           if( aur < mMinAngle &&
            mMinAngle < 90     ) {
            long dx = line.getP0().getX() - lastPt.getX();
           double r = dx / Math.sin( Math.toRadians( mMinAngle ) );
           long inset = (long)(r * Math.cos( Math.toRadians( mMinAngle )));
           // The upper end is set the same way but above the last pin, by the inset worked out
           // from the base's x.
           long y = lastPt.getY() + inset;
           long x = line.getP0().getX();
           line.setP1(x, y);
           }

           break;

        case 1:
           // North, west and south use the same construction: dy or dx is the pin's distance to
           // the base, and the inset shifts x on north and south sides and y on west.
           ALine vul1 = new ALine( firstPt, line.getP0() );
           double aul1 = 180 - vul1.getAngle();

           if( aul1 < mMinAngle &&
            mMinAngle < 90      ) {
            long dy = line.getP0().getY() - firstPt.getY();
           double r = dy / Math.sin( Math.toRadians( mMinAngle ) );
           long inset = (long)(r * Math.cos( Math.toRadians( mMinAngle )));
           long x = firstPt.getX() - inset;
           long y = line.getP0().getY();
           line.setP0(x, y);
           }

           ALine vur1 = new ALine( last.getWorldLoc(), line.getP1() );
           double aur1 = vur1.getAngle();

           if( aur1 < mMinAngle &&
            mMinAngle < 90      ) {
            long dy = line.getP0().getY() - lastPt.getY();
           double r = dy / Math.sin( Math.toRadians( mMinAngle ) );
           long inset = (long)(r * Math.cos( Math.toRadians( mMinAngle )));
           long x = lastPt.getX() + inset;
           long y = line.getP0().getY();
           line.setP1(x, y);
           }

           break;

        case 2:
           ALine vll = new ALine( firstPt, line.getP0() );
           double all = 270 - vll.getAngle();

           if( all < mMinAngle &&
            mMinAngle < 90      ) {
            long dx = firstPt.getX() - line.getP0().getX();
           double r = dx / Math.sin( Math.toRadians( mMinAngle ) );
           long inset = (long)(r * Math.cos( Math.toRadians( mMinAngle )));
           long y = firstPt.getY() - inset;
           long x = line.getP0().getX();
           line.setP0(x, y);
           }

           ALine vul2 = new ALine( last.getWorldLoc(), line.getP1() );
           double aul2 = 90 - vul2.getAngle();

           if( aul2 < mMinAngle &&
            mMinAngle < 90      ) {
            long dx = firstPt.getX() - line.getP1().getX();
           double r = dx / Math.sin( Math.toRadians( mMinAngle ) );
           long inset = (long)(r * Math.cos( Math.toRadians( mMinAngle )));
           long y = lastPt.getY() + inset;
           long x = line.getP0().getX();
           line.setP1(x, y);
           }

           break;

        case 3:
           ALine vll2 = new ALine( firstPt, line.getP0() );
           double all2 = vll2.getAngle() - 180;

           if( all2 < mMinAngle &&
            mMinAngle < 90      ) {
            long dy = firstPt.getY() - line.getP0().getY();
           double r = dy / Math.sin( Math.toRadians( mMinAngle ) );
           long inset = (long)(r * Math.cos( Math.toRadians( mMinAngle )));
           long x = firstPt.getX() - inset;
           long y = line.getP0().getY();
           line.setP0(x, y);
           }

           ALine vlr2 = new ALine( last.getWorldLoc(), line.getP1() );
           double alr2 = 360 - vlr2.getAngle();

           if( alr2 < mMinAngle &&
            mMinAngle < 90      ) {
            long dy = lastPt.getY() - line.getP0().getY();
           double r = dy / Math.sin( Math.toRadians( mMinAngle ) );
           long inset = (long)(r * Math.cos( Math.toRadians( mMinAngle )));
           long x = lastPt.getX() + inset;
           long y = line.getP0().getY();
           line.setP1(x, y);
           }

           break;
        }

        return line;
    }

    /**
     * SPlaceFactoryArc.  Places bond fingers in an arc.
     *
     */
    protected class SPlaceFactoryArc extends BondFingerPlaceFactory {
        protected SPlaceFactoryArc() {
        }

        class QuadCharacter {
            /**
             * Sizing of one quad's side: the pins, the length they need, how many rows of fingers
             * are required and the free space per finger.
             */
            ArrayList<HierPin> diePorts = new ArrayList<HierPin>();

            long lengthRequired;

            long requiredSpacing;

            // The amount of spacing available in the quad after leaving room for the bond fingers
            long derivedSpacing;

            int numRows;
        }

        QuadCharacter deriveQuadCharacter(ALine base, ArrayList<HierPin> ports, int quad) {
            QuadCharacter qc = new QuadCharacter();
            qc.diePorts = ports;
            int numPorts = ports.size();
            // Needed length is one border gap plus every finger width plus the gaps between them:
            // 10 pins of width 40 with spacing 20 need 20 + 400 + 180 = 600.
            qc.lengthRequired = mFingerSpace + (long) (numPorts) * mFingerWidth + (long) (numPorts - 1) * mFingerSpace;

            if (qc.lengthRequired > base.getLength()) {
                qc.lengthRequired = mFingerSpace + numPorts * mFingerWidth + (numPorts - 1) * mFingerSpace;
            }

            // Determine # of needed rows
            qc.numRows = (int) (qc.lengthRequired / base.getLength());

            if ((qc.numRows * base.getLength()) < qc.lengthRequired) {
                qc.numRows++;
            }

            // Derive spacing for a one row config.
            qc.derivedSpacing = base.getLength();
            // With 10 pins on 2 rows, 5 fingers per row: 500 - 200 = 300, less the border 20 gives
            // 280, spread over 5 gives 56.
            qc.derivedSpacing -= (numPorts / qc.numRows) * mFingerWidth;  // subtract finger widths
            qc.derivedSpacing -= mFingerSpace;                          // subtract borders
            qc.derivedSpacing /= numPorts / qc.numRows;                 // find cumulative spacing to distribute

            return qc;
        }

        /**
         * Generate the finger locations
         */
        @Override
        public void start() {
            // Places fingers on arcs around the die: each pin gets an angle stepped evenly between
            // the wires to the base ends, and rows are dealt round robin.
            deriveQuads();

            for (int quad = 0; quad < 4; quad++) {
                ArrayList<HierPin> fromPorts = portsByQ.get(quad);

                if (fromPorts.isEmpty()) {
                    continue;
                }

                // Sort the pins along the side of this quad
                Collections.sort(fromPorts, (quad % 2 == 0) ? new DeviceSortV(mBondAroundPath) : new DeviceSortH(mBondAroundPath));

                int size = fromPorts.size();
                ALine base = null;

                // Base line along the side of the guide rectangle for this quad
                switch (quad) {
                    case 0:
                        // East side
                        base = new ALine(mRectGuide.getLR(), mRectGuide.getUR());
                        break;

                    case 1:
                        // North side
                        base = new ALine(mRectGuide.getUL(), mRectGuide.getUR());
                        break;

                    case 2:
                        // West side
                        base = new ALine(mRectGuide.getLL(), mRectGuide.getUL());
                        break;

                    case 3:
                        // South side
                        base = new ALine(mRectGuide.getLL(), mRectGuide.getLR());
                        break;
                }

                int numPorts = fromPorts.size();

                // The base is clipped for the minimum angle before the row count is worked out, so
                // fewer rows fit on a shortened side.
                base = limitForAngle(base, fromPorts, quad);

                QuadCharacter qc = deriveQuadCharacter(base, fromPorts, quad);

                int thisRow = 0;

                HierPin first = fromPorts.get(0);
                HierPin last = fromPorts.get(fromPorts.size() - 1);

                APoint2D firstPt = first.getWorldLoc();
                APoint2D lastPt = last.getWorldLoc();
                // a0 and a1 are the directions of the wires from the first and last pin to the
                // base ends; each quad's formula turns them into the total sweep a.
                ALine l0 = new ALine(firstPt, base.getP0());
                ALine l1 = new ALine(lastPt, base.getP1());
                double a0 = l0.getAngle();
                double a1 = l1.getAngle();
                double a = 0;

                switch (quad) {
                    case 0:
                        a = a1 + 360 - a0;
                        break;

                    case 1:
                        a = -(a0 - a1);
                        break;

                    case 2:
                        a = -(a0 - a1);
                        break;

                    case 3:
                        a = a1 - a0;
                        break;
                }

                // The sweep is split evenly, so pin i uses angle a0 + i * a.
                a /= fromPorts.size();

                // Along the side fingers are spaced evenly: a base 1200 long with 8 pins gives
                // offsets 0, 150, ... 1050 from P0.
                long ds = base.getLength() / numPorts;

                for (int i = 0; i < size; i++) {
                    HierPin fromPathPort = fromPorts.get(i);
                    APoint2D fromPortLoc = fromPathPort.getWorldLoc();
                    long distToEdge = 0;
                    long x = 0;
                    long y = 0;
                    // The radius grows with the row: min distance 200, row 1, length 100 and tier
                    // 30 give 200 + 130 = 330.
                    long r = distToEdge + mMinDist + thisRow * (mFingerLength + mTierSpace);
                    double thisA = Math.toRadians(a0 + i * a);

                    switch (quad) {
                        case 0:
                            distToEdge = mBondAroundPath.getBB().right() - fromPortLoc.getX();
                            // East: x is the box's right edge plus r cos(angle) while y follows
                            // the even spacing; the other quads swap the roles of x and y and use
                            // their own edge.
                            x = mBondAroundPath.getBB().right() + (long) (r * Math.cos(thisA));
                            y = base.getP0().getY() + i * ds;
                            break;

                        case 1:
                            distToEdge = mBondAroundPath.getBB().top() - fromPortLoc.getY();
                            x = base.getP0().getX() + i * ds;
                            y = mBondAroundPath.getBB().top() + (long) (r * Math.sin(thisA));
                            break;

                        case 2:
                            distToEdge = fromPortLoc.getX() - mBondAroundPath.getBB().left();
                            x = mBondAroundPath.getBB().left() + (long) (r * Math.cos(thisA));
                            y = base.getP0().getY() + i * ds;
                            break;

                        case 3:
                            distToEdge = fromPortLoc.getY() - mBondAroundPath.getBB().bottom();
                            x = base.getP0().getX() + i * ds;
                            y = mBondAroundPath.getBB().bottom() + (long) (r * Math.sin(thisA));
                            break;

                        default:
                            break;
                    }

                    Net fromNet = fromPathPort.getNet();

                    if (fromNet == null) {
                        fromNet = fromPathPort.getPath().getLast().getTemplate().getNetUnused();
                    }

                    float fingerAngle = 0.0f;

                    switch (quad) {
                        case 0:
                            fingerAngle = 90;
                            break;

                        case 1:
                            fingerAngle = 0;
                            break;

                        case 2:
                            fingerAngle = 270;
                            break;

                        case 3:
                            fingerAngle = 180;
                            break;
                    }

                    BondFingerInstruction bft = new BondFingerInstruction();
                    bft.x = x;
                    bft.y = y;
                    bft.quad = quad;
                    bft.ring = thisRow;
                    bft.angle = fingerAngle;
                    bft.fromPort = fromPathPort;
                    bft.guide = base;
                    mRetLocations.add(bft);
                    mBFMgr.add(bft, quad, thisRow);

                    bft.uniqueName = mBondRingPersonality.getName() + "_q" + quad + "i" + i;

                    // Rows cycle per pin, so with 2 rows the pins go to rows 0, 1, 0, 1 and so on.
                    thisRow++;

                    if (thisRow >= qc.numRows) {
                        thisRow = 0;
                    }
                }
            }
        }
    }

    /**
     * SPlaceFactoryLine.  Bounding shape is a line.
     *
     */
    protected class SPlaceFactoryLine extends BondFingerPlaceFactory {
        protected SPlaceFactoryLine() {
        }

        class QuadCharacter {
            ArrayList<HierPin> diePorts = new ArrayList<HierPin>();

            long lengthRequired;

            long requiredSpacing;

            // The amount of spacing available in the quad after leaving room for the bond fingers
            long derivedSpacing;

            int numRows;
        }

        QuadCharacter deriveQuadCharacter(ALine base, ArrayList<HierPin> ports, int quad) {
            QuadCharacter qc = new QuadCharacter();
            qc.diePorts = ports;
            int numPorts = ports.size();
            qc.lengthRequired = mFingerSpace + (long) (numPorts) * mFingerWidth + (long) (numPorts - 1) * mFingerSpace;

            if (qc.lengthRequired > base.getLength()) {
                qc.lengthRequired = mFingerSpace + numPorts * mFingerWidth + (numPorts - 1) * mFingerSpace;
            }

            // Determine # of needed rows
            qc.numRows = (int) (qc.lengthRequired / base.getLength());

            if ((qc.numRows * base.getLength()) < qc.lengthRequired) {
                qc.numRows++;
            }

            // Derive spacing for a one row config.
            qc.derivedSpacing = base.getLength();
            qc.derivedSpacing -= (numPorts / qc.numRows) * mFingerWidth;  // subtract finger widths
            qc.derivedSpacing -= mFingerSpace;                          // subtract borders
            qc.derivedSpacing /= numPorts / qc.numRows;                 // find cumulative spacing to distribute

            return qc;
        }

        /**
         * Generate the finger locations
         */
        @Override
        public void start() {
            // Places fingers on straight rows parallel to each side: pins are dealt round robin to
            // rows, each row is relaxed by its own GuideSpreader, then rows are stepped outward.
            deriveQuads();

            for (int quad = 0; quad < 4; quad++) {
                ArrayList<HierPin> fromPorts = portsByQ.get(quad);

                if (fromPorts.isEmpty()) {
                    continue;
                }

                // Sort the pins along the side of this quad
                Collections.sort(fromPorts, (quad % 2 == 0) ? new DeviceSortV(mBondAroundPath) : new DeviceSortH(mBondAroundPath));

                int size = fromPorts.size();
                ALine base = null;

                // Determine a "base" about which we place bondfingers, along the side
                // of the guide rectangle for this quad.
                switch (quad) {
                    case 0:
                        base = new ALine(mRectGuide.getLR(), mRectGuide.getUR());
                        // Each side is clipped for the minimum angle right after its base is
                        // built.
                        base = limitForAngle(base, fromPorts, quad);
                        break;

                    case 1:
                        base = new ALine(mRectGuide.getUL(), mRectGuide.getUR());
                        base = limitForAngle(base, fromPorts, quad);
                        break;

                    case 2:
                        base = new ALine(mRectGuide.getLL(), mRectGuide.getUL());
                        base = limitForAngle(base, fromPorts, quad);
                        break;

                    case 3:
                        base = new ALine(mRectGuide.getLL(), mRectGuide.getLR());
                        base = limitForAngle(base, fromPorts, quad);
                        break;

                    default:
                        throw new UnsupportedOperationException();
                }

                int numPorts = fromPorts.size();
                QuadCharacter qc = deriveQuadCharacter(base, fromPorts, quad);

                // Create a GuideSpreader for each row
                ArrayList<GuideSpreader> lineSpreaders = new ArrayList<GuideSpreader>();

                // One spreader per row, each keeping at least the finger spacing between fingers.
                for (int r = 0; r < qc.numRows; r++) {
                    GuideSpreader lss = new GuideSpreader();
                    lss.minSep(mFingerSpace);
                    lineSpreaders.add(lss);
                }

                //Fill up each row onto it's GuideSpreader
                int thisRow = 0;

                // Pin i goes to row i mod numRows; the second pass below deals rows the same way,
                // so getLoc finds each pin on the spreader it was added to.
                for (int i = 0; i < numPorts; i++) {
                    HierPin fromPort = fromPorts.get(i);
                    APoint2D fromPortLoc = fromPort.getWorldLoc();  // Get it's location in world coordinates

                    // Position along the side: y for east/west, x for north/south
                    long s = 0;

                    if (quad % 2 == 0) {
                        s = fromPortLoc.getY();
                    } else {
                        s = fromPortLoc.getX();
                    }

                    // Each pin starts at its own coordinate along the side and takes up one finger
                    // width.
                    lineSpreaders.get(thisRow).addObject(fromPort, s, mFingerWidth, null);

                    thisRow++;

                    if (thisRow >= qc.numRows) {
                        thisRow = 0;
                    }
                }

                // Relax
                for (int r = 0; r < qc.numRows; r++) {
                    // Every row is relaxed along the same base.
                    lineSpreaders.get(r).geom(base, quad);
                    lineSpreaders.get(r).relax();
                }

                thisRow = 0;

                for (int i = 0; i < size; i++) {
                    GuideSpreader lss = lineSpreaders.get(thisRow);
                    HierPin fromPort = fromPorts.get(i);
                    Objects.requireNonNull(base);

                    float fingerAngle = 0.0f;
                    long x;
                    long y;

                    switch (quad) {
                        case 0:
                            fingerAngle = 90;
                            // Rows step away from the die by (length + tier): row 2 with length
                            // 100 and tier 30 sits 260 past the base, to +x on the east, +y on the
                            // north, -x on the west and -y on the south.
                            x = base.getP0().getX() + thisRow * (mFingerLength + mTierSpace);
                            y = lss.getLoc(fromPort).getY();
                            break;

                        case 1:
                            fingerAngle = 0;
                            y = base.getP0().getY() + thisRow * (mFingerLength + mTierSpace);
                            x = lss.getLoc(fromPort).getX();
                            break;

                        case 2:
                            fingerAngle = 270;
                            x = base.getP0().getX() - thisRow * (mFingerLength + mTierSpace);
                            y = lss.getLoc(fromPort).getY();
                            break;

                        case 3:
                            fingerAngle = 180;
                            y = base.getP0().getY() - thisRow * (mFingerLength + mTierSpace);
                            x = lss.getLoc(fromPort).getX();
                            break;

                        default:
                            throw new UnsupportedOperationException();
                    }

                    BondFingerInstruction bft = new BondFingerInstruction();
                    bft.x = x;
                    bft.y = y;
                    bft.quad = quad;
                    bft.ring = thisRow;
                    bft.angle = fingerAngle;
                    bft.fromPort = fromPort;
                    bft.guide = base;
                    mRetLocations.add(bft);
                    mBFMgr.add(bft, quad, thisRow);

                    bft.uniqueName = mBondRingPersonality.getName() + "_q" + quad + "i" + i;

                    thisRow++;

                    if (thisRow >= qc.numRows) {
                        thisRow = 0;
                    }
                }
            }
        }
    }

    /**
     * FindPlaceFactory.  Returns the locations of the existing bond wires' finger ends and removes those wires.
     *
     */
    protected class FindPlaceFactory extends BondFingerPlaceFactory {
        protected FindPlaceFactory() {
        }

        /**
         * Generate the finger locations
         */
        @Override
        public void start() {
            // Rebuilds instructions from the bonds already there: each pin's connected finger is
            // found, the finger end of its wire gives the location, and that wire is deleted.
            deriveQuads();

            for (int quad = 0; quad < 4; quad++) {
                ArrayList<HierPin> fromPorts = portsByQ.get(quad);

                if (fromPorts.isEmpty()) {
                    continue;
                }

                // Sort the pins along the side of this quad
                Collections.sort(fromPorts, (quad % 2 == 0) ? new DeviceSortV(mBondAroundPath) : new DeviceSortH(mBondAroundPath));

                int size = fromPorts.size();

                for (int i = 0; i < size; i++) {
                    HierPin fromPort = fromPorts.get(i);
                    PinTemplate bf = BondFingerUtil.getConnectedBF(mBondTo.getTemplate(), fromPort.getPin());
                    // Pins whose finger has no wire get no instruction, so they are left out of
                    // the rewire.
                    Wire w = BondFingerUtil.getWireBond(bf);

                    if (w != null) {
                        float fingerAngle = 0.0f;

                        switch (quad) {
                            case 0:
                                fingerAngle = 90;
                                break;

                            case 1:
                                fingerAngle = 0;
                                break;

                            case 2:
                                fingerAngle = 270;
                                break;

                            case 3:
                                fingerAngle = 180;
                                break;

                            default:
                                throw new UnsupportedOperationException();
                        }

                        int thisRow = 0;

                        BondFingerInstruction bft = new BondFingerInstruction();
                        // The wire's last point is the finger end, since makeABondWire adds the
                        // die point first and the finger point second.
                        bft.x = w.getPath().getLastPoint().getX();
                        bft.y = w.getPath().getLastPoint().getY();
                        bft.quad = quad;
                        bft.ring = thisRow;
                        bft.angle = fingerAngle;
                        bft.fromPort = fromPort;
                        mRetLocations.add(bft);
                        bft.uniqueName = "q" + quad + "r" + thisRow + "i" + i;
                        // The old wire is removed so a new one can be made for this finger later
                        // in bonding.
                        w.deleteFromDb();
                    }
                }
            }
        }
    }

    /**
     * Drops the second of two neighbouring pins whose topmost nets are the same.
     *
     * @param fromPorts
     * @return the pruned list
     */
    protected ArrayList<PinInstance> prunedList(ArrayList<PinInstance> fromPorts) {
        // Compares each pin with the next by topmost net; on a match both are kept as one and the
        // next is skipped. Nets A, A, B, C, C give A, B, C, but A, A, A gives A, A, since the
        // third pin starts a new pair with no partner.
        ArrayList<PinInstance> pruned = new ArrayList<PinInstance>();
        int size = fromPorts.size();

        for (int i = 0; i < size; i++) {
            boolean collapse = false;

            PinInstance port = fromPorts.get(i);

            if (i < size - 1) {
                PinInstance nextPort = fromPorts.get(i + 1);
                Net portNet = NetMap.getTopmostNet(port.getNet(), createPortPath(mBondAroundPath, port));
                Net nextPortNet = NetMap.getTopmostNet(nextPort.getNet(), createPortPath(mBondAroundPath, nextPort));

                if (portNet == nextPortNet) {
                    collapse = true;
                }
            }

            pruned.add(port);

            if (collapse) {
                i++;
            }
        }

        return pruned;
    }

    /**
     * Resolves crossing bond fingers within each (quad, ring) by swapping
     * fingers and busting islands.
     *
     * @param bfis
     */
    protected void resolveIslandConflicts(ArrayList<BondFingerInstruction> bfis) {
        // Crossing is tested with a clearance of twice the wire width.
        long clr = mWireWidth * 2;

        for (int quad = 0; quad < 4; quad++) {
            // how many rings in this quad?
            int maxRingsForQuad = 0;

            for (BondFingerInstruction bfi : bfis) {
                if (bfi.quad == quad) {
                    maxRingsForQuad = Math.max(maxRingsForQuad, bfi.ring);
                }
            }

            // for each ring
            for (int r = 0; r <= maxRingsForQuad; r++) {
                // gather all bfi's for this (quad,ring)
                ArrayList<BondFingerInstruction> ring = new ArrayList<BondFingerInstruction>();

                for (BondFingerInstruction bfi : bfis) {
                    if (bfi.quad == quad && bfi.ring == r) {
                        ring.add(bfi);
                    }
                }

                // check each pair for crossing
                for (int i = 0; i < ring.size(); i++) {
                    for (int j = i + 1; j < ring.size(); j++) {
                        BondFingerInstruction bfI = ring.get(i);
                        BondFingerInstruction bfJ = ring.get(j);

                        // Instructions whose path ends at a GROUP are whole islands and are not
                        // swapped here.
                        if (bfIsIsland(bfI)) {
                            continue;
                        }

                        if (bfIsIsland(bfJ)) {
                            continue;
                        }

                        if (!BondFingerInstruction.cross(clr, quad, bfI, bfJ, false)) {
                            continue;
                        }

                        // When only bfI is an island member, its island is broken up and the pair
                        // swapped.
                        if (bfIsPartOfAnIsland(bfI) && !bfIsPartOfAnIsland(bfJ)) {
                            bustIsland(bfis, bfI);
                            BondFingerInstruction.swap(this, bfI, bfJ);
                        }

                        // When only bfJ is an island member, its island is broken up and the pair
                        // swapped.
                        if (!bfIsPartOfAnIsland(bfI) && bfIsPartOfAnIsland(bfJ)) {
                            bustIsland(bfis, bfJ);
                            BondFingerInstruction.swap(this, bfI, bfJ);
                        } else if (bfIsPartOfAnIsland(bfI) && bfIsPartOfAnIsland(bfJ)) {
                            // Bust the smaller island
                            int iSize = islandSize(bfI);
                            int jSize = islandSize(bfJ);

                            // When both are island members, the island with fewer children is
                            // broken up, bfJ's on a tie, and this branch makes no swap.
                            if (iSize < jSize) {
                                bustIsland(bfis, bfI);
                            } else {
                                bustIsland(bfis, bfJ);
                            }
                        } else {
                            // Neither is an island member, so the crossing pair simply swaps.
                            BondFingerInstruction.swap(this, bfI, bfJ);
                        }
                    }
                }
            }
        }
    }

    protected int islandSize(BondFingerInstruction bfi) {
        // A GROUP template's size is its child count; any other device counts as 1.
        DeviceTemplate dt = bfi.bfPath.getDeviceTemplate();

        if (dt.getType() == DeviceTemplate.Type.GROUP) {
            return dt.childCount();
        }

        return 1;
    }

    protected void bustIsland(ArrayList<BondFingerInstruction> bfis, BondFingerInstruction bfi) {
        // The island is the finger path's parent; after it is ungrouped, every instruction whose
        // parent matched gets a new DevicePath built from its old one.
        DevicePath group = bfi.bfPath.getParent();
        Device.unGroup(group);

        // Rebuild all other path's that contain this path
        for (BondFingerInstruction bf : bfis) {
            DevicePath path = bf.bfPath.getParent();

            if (path.sameAs(group)) {
                DevicePath p = new DevicePath(bf.bfPath);
                bf.bfPath = p;
            }
        }
    }

    protected boolean bfIsPartOfAnIsland(BondFingerInstruction bfi) {
        // A path ending at a GROUP is the island itself, not a member; a member is a finger that
        // is the gravity finger or has one.
        if (bfi.bfPath.getLast().getType() == DeviceTemplate.Type.GROUP) {
            return false;
        }

        PinTemplate bf = bfi.bondFingerPin;

        if (BondFingerUtil.getIAmGravity(bf)) {
            return true;
        }

        if (BondFingerUtil.getGravity(bf) != null) {
            return true;
        }

        return false;
    }

    protected boolean bfIsIsland(BondFingerInstruction bfi) {
        // True only for an instruction whose path ends at a GROUP device.
        return bfi.bfPath.getLast().getType() == DeviceTemplate.Type.GROUP;
    }

    /**
     * Returns the descendant path of the given path that ends at the port's device, or null.
     */
    public static DevicePath createPortPath(DevicePath path, PinInstance port) {
        // Returns the first descendant of the given path ending at the port's device, in
        // getDescendants order.
        Device d = port.getDevice();

        for (DevicePath child : path.getDescendants()) {
            if (child.getLast() == d) {
                return child;
            }
        }

        return null;
    }

    /**
     * Replaces each bond finger device under the given path by a bond finger pad pin on its parent.
     */
    public static void promoteBF(String devicePathString, String padTemplateName) {
        // Each BONDFINGER device below the path becomes a BONDFINGERPAD pin with the device's
        // name, location, rotation and first port's pad, on the parent-side net.
        Db db = OrbitIO.getCurDb();
        DevicePath dp = DevicePath.fromString(db, devicePathString);

        if (dp == null) {
            return;
        }

        LinkedList<Device> toBeDeleted = new LinkedList<Device>();

        for (DevicePath child : dp.getDescendants()) {
            if (child.getDeviceTemplate().getType() == DeviceTemplate.Type.BONDFINGER) {
                toBeDeleted.add(child.getLast());

                PinTemplate pinTemplate = child.getLast().getAnyPin().getPinTemplate();
                PortTemplate portTemplate = pinTemplate.getFirstPortTemplate();
                PadTemplate pt = portTemplate.getPadTemplate();
                // The net is mapped up from the device's pin template net so the new pin joins the
                // net the parent sees.
                Net net = NetMap.getParentNet(child.getLast(), pinTemplate.getNet());

                PinTemplate newPinTemplate = PinTemplate.create(net, child.getLast().getName());
                PinInstance.create(db, child.getLast().getName(), child.getLast(), newPinTemplate);
                newPinTemplate.setPadTemplate(pt);
                newPinTemplate.setLoc(child.getLast().getLoc());
                newPinTemplate.setRotate(child.getLast().getRotate());
                newPinTemplate.setType(PinTemplate.Type.BONDFINGERPAD);
            }
        }

        // Devices are deleted only after the scan so the descendant walk never meets a removed
        // device.
        for (Device d : toBeDeleted) {
            d.deleteFromDb();
        }

        // The view is redrawn once after all changes.
        OrbitIO.getApp().refreshCurrentView(false);
    }

    /**
     * Set the nets, smooth and resolve conflicts of the bond fingers, then add the bond wires.
     *
     * @param bfts Placement instructions for the bond fingers
     */
    protected void detailPlacer(ArrayList<BondFingerInstruction> bfts) {
        // Nets are copied onto the fingers before any moving, so smoothing and crossing tests see
        // the die nets.
        setInitialNets(bfts);

        // Only FINGER rings are smoothed and uncrossed; METAL rings go straight to wires at their
        // placed locations.
        if (mRingType == Constraint.RingType.FINGER) {
            ALog.logInfo("Creating Islands");

            ALog.logInfo("Detailed Bonding");

            // Smooth, then four passes of conflict resolution and smoothing
            smoothBondfingers(bfts);

            // Each of the four passes fixes crossings and then respreads, since swaps and island
            // break-ups can leave fingers too close.
            for (int pass = 0; pass < 4; pass++) {
                resolveIslandConflicts(bfts);
                smoothBondfingers(bfts);
            }
        }

        // One wire per instruction, drawn on the wire bond layer for that instruction's ring.
        for (BondFingerInstruction bfi : bfts) {
            makeABondWire(bfi.fromPort, bfi.bfPath, bfi.bondFingerPin, bfi.ring);
        }
    }

    /**
     * Make a Bond Wire between pin and bondfinger
     *
     * @param diePathPort
     * @param bondFinger
     */
    protected void makeABondWire(HierPin diePathPort, DevicePath bondFingerPath, PinTemplate bondFinger, int ring) {
        // Assign net for the thing that will get a wire
        NetMap.mapThroughPath(diePathPort.getPath(), diePathPort.getNet());

        // Find the net at this level
        DevicePath path = new DevicePath(diePathPort.getPath());

        // Then trim the path to the point where the model is mapped in
        while (path.getFirst().getTemplate() != mBondTo.getTemplate()) {
            path.removeFirst();
        }

        path.removeFirst();

        // The topmost net along that trimmed path is the net at bond-to level; the assertion
        // checks it belongs to the bond-to template.
        Net net = NetMap.getTopmostNet(diePathPort.getNet(), path);
        assert (net.getDeviceTemplate() == mBondTo.getTemplate()) : "internal bonding error";

        bondFinger.setNet(net);

        APath wirePath = new APath(mWireWidth);
        // Each ring gets its own layer variant of the wire bond layer, e.g. ring 2 of layer WB
        // goes on WB_2.
        Layer l = getLayer(mWireBondLayer, ring);
        Wire w = new Wire(net, l, wirePath);
        w.setType(Wire.Type.BOND);

        // Locate the port on a path that goes from the bond to die device
        PinInstance bfPort = bondFinger.getPinInstance(bondFingerPath);
        HierPin bfPathPort = new HierPin(bondFingerPath, bfPort);

        // Calculate the point on die which will be the start of the wire
        APoint2D dieWorldPt = diePathPort.getWorldLoc();
        // The die pin's world location is moved into the bond-to frame, the same frame used for
        // the finger location in globalPlace.
        APoint2D diePt = Device.getALocRelativeToMeFromWorld(mBondToPath, dieWorldPt);

        // Bond the port to the finger bondFinger
        wirePath.addPoint(diePt);
        wirePath.addPoint(bondFinger.getLoc());

        // A wire end pin at the die point becomes pin A and the finger becomes pin B; unBondRing
        // relies on pin A being this WIREEND pin.
        PinTemplate wireEndAtDieT = PinTemplate.create(net, "wireEndA");
        wireEndAtDieT.setType(PinTemplate.Type.WIREEND);

        PinInstance wireEndAtDieP = PinInstance.create(mDb, "wireEndA", mBondToPath.getLast(), wireEndAtDieT);
        wireEndAtDieT.setLoc(diePt);

        w.setPinA(StoredPath.get(wireEndAtDieT.getDeviceTemplate()), wireEndAtDieT);
        w.setPinB(StoredPath.get(bondFingerPath.getDeviceTemplate()), bondFinger);

        // Connect the die end of the wire to the top level die at the device
        // interface.
        wireEndAtDieP.setChildExternallyConnected(diePathPort.getPin());

        // Copy the die side pin and net personalities to the package side
        matchPersonality(diePathPort, bfPathPort);

        // Set the rotate of the finger to be the same as the rotate-from-die of
        // the wire.
        BondFingerUtil.setFollowWire(bondFinger, mRotateFingers);

        // Same angle conversion as setFinalRots, from the wire's first to its last point, so a
        // wire pointing +x sets rotation 90.
        if (mRingType == Constraint.RingType.FINGER && mRotateFingers) {
            ALine line = new ALine();
            line.setP0(wirePath.getFirstPoint());
            line.setP1(wirePath.getLastPoint());

            float rot = (float) line.getAngle();
            rot = (450 - rot) % 360;
            bondFinger.setRotate(rot);
        }

        // The wire is added to the database only after both ends and personalities are set.
        mDb.add(w);

        // ==========================================================================
        // Test to see if we got it right
        // ==========================================================================
        PinTemplate testDiePort = BondFingerUtil.getConnectedDiePad(bondFingerPath, bondFinger).getPinTemplate();
        // These checks run only when Java assertions are enabled; each confirms that the
        // BondFingerUtil lookups find the die pad, wire and finger just linked.
        assert (testDiePort == ((PinInstance) diePathPort.second).getPinTemplate()) : "internal bonding error";

        Wire testWire = BondFingerUtil.getWireBond(bondFinger);
        assert (testWire == w) : "internal bonding error";

        PinTemplate testBondFinger = BondFingerUtil.getConnectedBF(mBondTo.getTemplate(), diePathPort.getPin());
        assert (testBondFinger == bondFinger) : "internal bond error";
    }

    protected Layer getLayer(Layer l, int ring) {
        // Per-ring layers live on the same substrate as the base layer, are named base name,
        // underscore, ring number, and are created the first time they are needed.
        Substrate s = l.getSubstrate();

        String newLayerName = l.getName() + "_" + ring;
        Layer layer = Layer.get(mDb, s, newLayerName);

        if (layer == null) {
            layer = Layer.create(s, newLayerName);
        }

        return layer;
    }

    protected long mNextNameSuffix = 1;
}
