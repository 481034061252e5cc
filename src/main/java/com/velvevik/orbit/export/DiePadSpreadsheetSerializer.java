/*
 * Translates between a die's pad ring and a CSV spreadsheet in both directions. Import runs read
 * and readCsv, which call addDevice once per row with mCurrentItemIndex pointing at that row so
 * getColumnData reads its cells; addDevice creates instances, pins, nets and device personalities
 * and collects those personalities in mNewPersonality. importDie then wraps each collected
 * personality in a parent device, and placePersonalities lays the parents out around the die edge,
 * ring by ring. Export must call determineToBePlaced, sortByLocation and writeCSV in that order:
 * they split pad and block devices by side, order each side, then split shared personalities,
 * measure gaps and insets through getPositionInfos and write one line per pin pairing to the
 * writer exportDie opened. The static test method compares two spreadsheets column by column.
 */
package com.velvevik.orbit.export;

import au.com.bytecode.opencsv.CSVReader;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.factory.PartFactory;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

public class DiePadSpreadsheetSerializer {

    /**
     * Parsed spreadsheet, read only through getColumnData. mCurrentItemIndex selects the row that
     * getColumnData reads; it is -1 until readCsv starts and is moved to each row before addDevice
     * runs.
     */
    protected CSVDocument mDocument;
    protected int         mCurrentItemIndex = -1;

    /**
     * Personalities created or first touched by this import, in row order. importDie builds a
     * parent device for each one, and buildPSide filters them by their "side" value during
     * placement.
     */
    protected ArrayList<Personality> mNewPersonality;

    /**
     * Path of the die being imported or exported. Set by importDie and exportDie; personality
     * members are filtered to this path, and new diff-pair nets are created in its device
     * template.
     */
    protected DevicePath mDevicePath;

    /**
     * Personality used by the previous row. A blank Personality cell reuses it, and rows that
     * return to a personality seen earlier are compared against it to warn about non-contiguous
     * use.
     */
    protected Personality mLastPersonality = null;

    /**
     * Starts true with mLastPersonality null, so the first blank Personality cell synthesizes an
     * "NP"+side personality. Further blank rows then share that personality. A blank row that
     * follows a named row gets a fresh synthesized personality instead.
     */
    protected boolean mLastPersonalityWasBlank = true;

    /**
     * Major slot of the last main instance created. The row's additional device (AddInstanceName)
     * copies it, so both end up in the same slot and are grouped together on export. A reused '$'
     * instance does not update it.
     */
    protected int mCurrentMajorSlot;

    /**
     * Alpha passed to AUtil.makeTransparent for the colors of newly created device personalities.
     */
    protected final float devicePersonalityTransparancy = 0.5F;

    /**
     * The constructor body is empty; every field is set by importDie, exportDie or the calls they
     * make.
     */
    public DiePadSpreadsheetSerializer() throws LSession.NoLicenseException {
    }

    public void importDie(String filePath, DevicePath dp) {
        // A fresh list for each import, so only personalities touched by this file are synthesized
        // and placed below.
        mNewPersonality = new ArrayList<Personality>();
        Db db = OrbitIO.getCurDb();
        Design cd = Design.getDesign(db);
        mDevicePath = dp;
        // The die is the last device on the path; with no die there is nothing to import into, and
        // the file is never opened.
        Device die = (Device) dp.getLast();
        if (die == null) {
            return;
        }
        // read returns null when the file cannot be opened or the CSV fails to parse; the import
        // then stops before any personality is synthesized or placed.
        File file = read(die, filePath);
        if (file == null) {
            return;
        }
        // Stacks the new parent devices upward from the origin so that they do not overlap before
        // placement. Each parent is moved to ll, then ll rises by that parent's height: with
        // heights 100 and 40, the parents land at y=0 and y=100, and the next one would go to
        // y=140.
        APoint2D ll = new APoint2D();
        for (Personality p : mNewPersonality) {
            ALog.logInfo("Synthesizing Personality For " + p.getName());
            // A parent device is created for the personality under mDevicePath. Its member devices
            // are arranged, and the parent's bounds are fitted around them, before the parent is
            // stacked.
            Device parent = p.createParent(mDevicePath);
            p.arrangeDevicesInArea();
            p.encompassChildDevices();
            parent.moveTo(ll.getX(), ll.getY());
            ll.moveBy(0, parent.getLocalBB().height());
            // Only an explicit true on HARD_PERSONALITY counts; null or false leaves the parent
            // template's type alone and the members free to move.
            Boolean hard = (Boolean) Constraint.getValue(db, p,
                    Constraint.HARD_PERSONALITY);
            if (hard != null && hard == true) {
                // A hard personality's parent template becomes a MACRO, and each member device
                // under this die path is fixed.
                parent.getTemplate().setType(DeviceTemplate.Type.MACRO);
                p.getObjects()
                        .filter(hi -> ((DevicePath) hi.first).equals(mDevicePath))
                        .forEach(hi -> {
                            Device d = (Device) hi.second;
                            d.setIsFixed(true);
                        });
            }
        }
        ALog.logInfo("Placing Personalities");
        // Personalities are placed along the bounds of the die's untransformed shape, so the die's
        // own rotation or mirror does not affect the ring.
        ARect r = new ARect(die.getUntransformedShape().getBounds());
        placePersonalities(r);
        // Runs after placement because the parents must keep their positions first. Parents are
        // tagged DIESPREADSHEET, and personalities marked as synthesized by the tool (blank
        // Personality cells or side conflicts) have their holder ungrouped and are deleted.
        for (Personality p : mNewPersonality) {
            DevicePath parent = (DevicePath) p.getParentDevicePath();
            ((Device) parent.getLast())
                    .setSourceType(Device.SourceType.DIESPREADSHEET);
            if (p.isSynthesizedByTool() == true) {
                DevicePath holder = p.getParentDevicePath();
                if (holder != null) {
                    Device.unGroup(holder);
                }
                p.deleteFromDb();
            }
        }
        Device.manageAllUnplaceQs();
        cd.binAllDevices();
        // The source path and the file's modification time are stored on the die template after
        // the devices are binned.
        die.getTemplate().setSourceFile(filePath);
        die.getTemplate().setSourceFileModifiedTime(file.lastModified());
        OrbitIO.getApp().refreshCurrentView(false);
    }

    protected FileWriter mFileWriter = null;

    public void exportDie(String filePath, DevicePath dp) {
        // The die path is stored before the null check, so the side and gap methods below always
        // measure against this die.
        mDevicePath = dp;

        if (filePath == null) {
            return;
        }
        File file;
        try {
            file = new File(filePath);
            // The writer is kept in a field because printCSV writes through it and writeCSV closes
            // it; if opening fails, nothing is collected or written.
            mFileWriter = new FileWriter(file);
        }
        catch (IOException e) {
            ALog.logError(e, "Can not open " + filePath + " for writing");
            return;
        }

        // Order matters: sides must be filled before they can be sorted, and writeCSV depends on
        // both the sort order and the side lists.
        determineToBePlaced();
        sortByLocation();
        writeCSV();
    }

    // quadrant 0 right side
    // 1 top side
    // 2 left side
    // 3 bottom side
    protected ArrayList<ArrayList<DevicePath>> mToBePlacedBySide = new ArrayList<ArrayList<DevicePath>>();

    /**
     * Fills the four side lists in mToBePlacedBySide. Only descendants whose template type is PAD
     * or BLOCK are kept, and each goes to the side returned by getQuadrant for its origin measured
     * against the die path's bounding box.
     */
    protected void determineToBePlaced() {
        for (int i = 0; i < 4; i++) {
            mToBePlacedBySide.add(new ArrayList<DevicePath>());
        }
        for (DevicePath child : mDevicePath.getDescendants()) {
            Device c = (Device) child.getLast();
            if (c.getTemplate().getType() == DeviceTemplate.Type.PAD
                    || c.getTemplate().getType() == DeviceTemplate.Type.BLOCK) {
                int q = getQuadrant(child.getOrigin(),
                        ((DevicePath) mDevicePath).getBB());
                mToBePlacedBySide.get(q).add(child);
            }
        }
        ALog.logInfo(mToBePlacedBySide.get(0).size()
                + " will be placed on right side");
        ALog.logInfo(mToBePlacedBySide.get(1).size()
                + " will be placed on top side");
        ALog.logInfo(mToBePlacedBySide.get(2).size()
                + " will be placed on left side");
        ALog.logInfo(mToBePlacedBySide.get(3).size()
                + " will be placed on bottom side");
    }

    /**
     * Orders paths by the top edge of their bounding box. When mIncreasing is false, the
     * difference is negated, so the order runs from top to bottom instead. Ties return 0.
     */
    protected class DevicePathSortV implements Comparator<DevicePath> {
        boolean mIncreasing;

        public DevicePathSortV(boolean increasing) {
            mIncreasing = increasing;
        }

        @Override
        public int compare(DevicePath o1, DevicePath o2) {
            // The edge difference is reduced to -1, 0 or 1 rather than returned directly, because
            // compare returns an int and a long difference could overflow it.
            long d = o1.getBB().top() - o2.getBB().top();
            if (!mIncreasing) {
                d = -d;
            }
            if (d < 0) {
                return -1;
            }
            else if (d > 0) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Same as DevicePathSortV but keyed on the left edge, giving left-to-right or, when
     * mIncreasing is false, right-to-left order.
     */
    protected class DevicePathSortH implements Comparator<DevicePath> {
        boolean mIncreasing;

        public DevicePathSortH(boolean increasing) {
            mIncreasing = increasing;
        }

        @Override
        public int compare(DevicePath o1, DevicePath o2) {
            long d = o1.getBB().left() - o2.getBB().left();
            if (!mIncreasing) {
                d = -d;
            }
            if (d < 0) {
                return -1;
            }
            else if (d > 0) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Orders each side so the devices run counter-clockwise around the die. The right side goes
     * bottom to top, the top side right to left, the left side top to bottom, and the bottom side
     * left to right. Collections.sort is stable, so devices with equal edges keep their descendant
     * order.
     */
    protected void sortByLocation() {
        for (int side = 0; side < 4; side++) {
            ArrayList<DevicePath> devicesOnSide = mToBePlacedBySide.get(side);
            if (devicesOnSide.size() == 0) {
                continue;
            }

            if (side == 0) { // right side
                Collections.sort(devicesOnSide, new DevicePathSortV(true));
            }
            else if (side == 1) { // top side
                Collections.sort(devicesOnSide, new DevicePathSortH(false));
            }
            else if (side == 2) { // left side
                Collections.sort(devicesOnSide, new DevicePathSortV(false));
            }
            else { // bottom side
                Collections.sort(devicesOnSide, new DevicePathSortH(true));
            }
        }
    }

    /**
     * Rearranges paths in place so that the devices of each personality are contiguous, with
     * personalities in order of first appearance. For example, A,B,A,C becomes A,A,B,C. A path
     * whose device has no personality never matches any listed personality and is dropped from the
     * list.
     */
    protected void groupByPersonality(ArrayList<DevicePath> paths) {
        ArrayList<Personality> arrayPersonalities = new ArrayList<Personality>();
        for (int i = 0; i < paths.size(); i++) {
            Personality p = ((Device) paths.get(i).getLast()).getPersonality();
            if (p != null) {
                if (!arrayPersonalities.contains(p)) {
                    arrayPersonalities.add(p);
                }
            }
        }
        ArrayList<DevicePath> result = new ArrayList<DevicePath>(paths.size());
        for (int i = 0; i < arrayPersonalities.size(); i++) {
            Personality p = arrayPersonalities.get(i);
            for (int j = 0; j < paths.size(); j++) {
                DevicePath path = paths.get(j);
                if (((Device) path.getLast()).getPersonality() == p) {
                    result.add(path);
                }
            }
        }
        paths.clear();
        paths.addAll(result);
    }

    /**
     * One main device (minor slot 0) together with the additional devices sharing its major slot.
     * Each AdditionInfo in mAdditionInfos becomes one CSV line. mGap and mInset stay 0 here and
     * are filled in later by getPositionInfos.
     */
    protected class PositionInfo {

        /**
         * Values for one output line: a main pin and its topmost net, plus an optional additional
         * device and pin. Any of these may be null. mAddGap is filled in by getPositionInfos, and
         * mAddInset keeps the value given here.
         */
        protected class AdditionInfo {

            protected PinInstance mMainPin   = null;
            protected Net         mMainNet   = null;
            protected Device      mAddDevice = null;
            protected PinInstance mAddPin    = null;
            protected float       mAddGap    = 0;
            protected float       mAddInset  = 0;

            public AdditionInfo(PinInstance mainPin, Net mainNet,
                    Device addDevice, PinInstance addPin, float addGap,
                    float addInset) {
                mMainPin = mainPin;
                mMainNet = mainNet;
                mAddDevice = addDevice;
                mAddPin = addPin;
                mAddGap = addGap;
                mAddInset = addInset;
            }

        }

        /**
         * An entry in the left-to-right sweep in init. It holds either a main-pin geometry
         * (mMainPort set) or an additional device's bounding box (mAddDevice set). Merging can set
         * both on one entry.
         */
        class Port2AddDevice {

            protected PinInstance mMainPort;
            protected Device      mAddDevice;
            protected AGeom       mGeom;
            public Port2AddDevice(PinInstance mainPort, Device addDevice,
                    AGeom geom) {
                mMainPort = mainPort;
                mAddDevice = addDevice;
                mGeom = geom;
            }
        }

        protected ArrayList<AdditionInfo> mAdditionInfos = new ArrayList<AdditionInfo>();

        protected ArrayList<Device> mAddDevices     = new ArrayList<Device>();

        protected float             mGap            = 0;
        protected float             mInset          = 0;
        protected Device            mMainDevice     = null;

        /**
         * The additional devices are copied into this object's own list, and pin pairing runs at
         * once in init, so the devices' pins must already exist when this object is constructed.
         */
        public PositionInfo(float gap, float inset, Device mainDevice,
                ArrayList<Device> addDevices) {
            mGap = gap;
            mInset = inset;
            mMainDevice = mainDevice;
            mAddDevices.addAll(addDevices);
            init();
        }

        /**
         * Chooses which pins to report, in three steps. First, it takes pins whose template
         * carries SpreadSheet=true, which the import sets. If neither the main device nor any
         * additional device has such pins, it falls back to pad-type pins. If one side still has
         * none, it uses pins on a topmost net shared with the pins already found. It then pairs
         * main pins with additional devices by horizontal overlap.
         */
        private void init() {
            ArrayList<PinInstance> mainPins = new ArrayList<PinInstance>();
            HashMap<Device, ArrayList<PinInstance>> addPins = new HashMap<Device, ArrayList<PinInstance>>();
            ArrayList<PinInstance> ps;
            Boolean b;
            for (PinInstance p : mMainDevice.getPins()) {
                b = (Boolean) p.getPinTemplate().getValue("SpreadSheet");
                if (b != null && b == true) {
                    mainPins.add(p);
                }
            }
            for (Device d : mAddDevices) {
                for (PinInstance p : d.getPins()) {
                    b = (Boolean) p.getPinTemplate().getValue("SpreadSheet");
                    if (b != null && b == true) {
                        ps = addPins.get(d);
                        if (ps == null) {
                            ps = new ArrayList<PinInstance>();
                            addPins.put(d, ps);
                        }
                        ps.add(p);
                    }
                }
            }

            // no spreadsheet pins: fall back to pad type pins
            if (mainPins.isEmpty() && addPins.isEmpty()) {
                for (PinInstance p : mMainDevice.getPins()) {
                    if (isOutputPin(p)) {
                        mainPins.add(p);
                    }
                }
                for (Device d : mAddDevices) {
                    for (PinInstance p : d.getPins()) {
                        if (!isOutputPin(p)) {
                            continue;
                        }
                        ps = addPins.get(d);
                        if (ps == null) {
                            ps = new ArrayList<PinInstance>();
                            addPins.put(d, ps);
                        }
                        ps.add(p);
                    }
                }

                // topNets is built from the main pins found so far plus every pin of each
                // additional device, not only the pad-type pins. A side that is still empty then
                // takes its pins whose topmost net is in that set.
                if (mainPins.isEmpty() || addPins.isEmpty()) {
                    // fall back to pins sharing a topmost net
                    HashSet<Net> topNets = new HashSet<Net>();
                    for (PinInstance p : mainPins) {
                        Net n = NetMap.getTopmostNet(p.getNet(),
                                mMainDevice.getADevicePath());
                        topNets.add(n);
                    }
                    for (Device d : mAddDevices) {
                        for (PinInstance p : d.getPins()) {
                            Net n = NetMap.getTopmostNet(p.getNet(),
                                    d.getADevicePath());
                            topNets.add(n);
                        }
                    }
                    if (mainPins.isEmpty()) {
                        for (PinInstance p : mMainDevice.getPins()) {
                            Net n = NetMap.getTopmostNet(p.getNet(),
                                    mMainDevice.getADevicePath());
                            if (topNets.contains(n)) {
                                mainPins.add(p);
                            }
                        }
                    }
                    if (addPins.isEmpty()) {
                        for (Device d : mAddDevices) {
                            for (PinInstance p : d.getPins()) {
                                Net n = NetMap.getTopmostNet(p.getNet(),
                                        d.getADevicePath());
                                if (topNets.contains(n)) {
                                    ps = addPins.get(d);
                                    if (ps == null) {
                                        ps = new ArrayList<PinInstance>();
                                        addPins.put(d, ps);
                                    }
                                    ps.add(p);
                                }
                            }
                        }
                    }
                }
            }

            if (mainPins.isEmpty()) {
                ALog.logWarn(mMainDevice.getADevicePath()
                        + " does not have a IOPAD, WIREBONDPAD or BUMPPAD pad definition.");
            }

            for (Device d : mAddDevices) {
                if (addPins.get(d).isEmpty()) {
                    ALog.logWarn(d.getADevicePath()
                            + " does not have a IOPAD, WIREBONDPAD or BUMPPAD pad definition.");
                }
            }

            // Pins are ordered by their x location in the device's local coordinates, so pins of
            // one device appear left to right in the output.
            Comparator<PinInstance> portSorter = new Comparator<PinInstance>() {

                @Override
                public int compare(PinInstance p1, PinInstance p2) {
                    return Long.compare(p1.getLocalLoc().getX(),
                            p2.getLocalLoc().getX());
                }
            };

            Collections.sort(mainPins, portSorter);
            for (Device d : mAddDevices) {
                Collections.sort(addPins.get(d), portSorter);
            }

            // A main device with no qualifying pins and no additional devices still gets one empty
            // AdditionInfo, so it is written as a single line with blank pin columns.
            if ((mainPins.isEmpty() && mAddDevices.isEmpty())) {
                AdditionInfo info = new AdditionInfo(null, null, null, null,
                        0, 0);
                mAdditionInfos.add(info);
            }
            else {
                ArrayList<Port2AddDevice> port2AddDevices = new ArrayList<>();

                // A pin whose world shape is composite contributes one entry per child shape, so
                // each piece is placed in the sweep by its own left edge.
                for (PinInstance p : mainPins) {
                    AGeom g = p.getWorldShape(mMainDevice.getADevicePath());
                    if (g instanceof ACompositeGeom) {
                        ACompositeGeom cg = (ACompositeGeom) g;
                        for (AGeom geom : cg.getChildren()) {
                            port2AddDevices.add(new Port2AddDevice(p, null, geom));
                        }
                    }
                    else {
                        port2AddDevices.add(new Port2AddDevice(p, null, g));
                    }
                }

                for (Device d : mAddDevices) {
                    ARect bb = d.getADevicePath().getBB();
                    port2AddDevices.add(new Port2AddDevice(null, d, bb));
                }

                Collections.sort(port2AddDevices, new Comparator<Port2AddDevice>() {

                    @Override
                    public int compare(Port2AddDevice p1, Port2AddDevice p2) {
                        return Long.compare(p1.mGeom.getBounds().left(),
                                p2.mGeom.getBounds().left());
                    }
                });

                // Entries next to each other in left-edge order are merged when one is a main port
                // and the other an additional device, and the second ends at or before the first's
                // right edge. For example, a pin spanning x 0..50 followed by a device box
                // spanning 10..40 becomes a single entry holding both.
                for (int i = 1; i < port2AddDevices.size(); i++) {
                    Port2AddDevice pd1 = port2AddDevices.get(i - 1);
                    boolean isPort1 = pd1.mMainPort != null;
                    Port2AddDevice pd2 = port2AddDevices.get(i);
                    boolean isPort2 = pd2.mMainPort != null;
                    if (isPort1 ^ isPort2) {
                        if (pd2.mGeom.getBounds()
                                .right() <= pd1.mGeom.getBounds().right()) {
                            if (isPort2) {
                                pd1.mMainPort = pd2.mMainPort;
                            }
                            else {
                                pd1.mAddDevice = pd2.mAddDevice;
                            }
                            port2AddDevices.remove(i);
                        }
                    }
                }

                // After merging, later entries that only repeat a main port already present, with
                // no additional device, are dropped. This removes the extra entries created from
                // the children of a composite pin shape.
                for (int i = 0; i < port2AddDevices.size(); i++) {
                    Port2AddDevice pd = port2AddDevices.get(i);
                    if (pd.mMainPort != null) {
                        for (int j = i + 1; j < port2AddDevices.size();) {
                            Port2AddDevice pd2 = port2AddDevices.get(j);
                            if (pd2.mAddDevice == null && pd2.mMainPort == pd.mMainPort) {
                                port2AddDevices.remove(j);
                            }
                            else {
                                j++;
                            }
                        }
                    }
                }

                // One AdditionInfo is produced per qualifying pin of the entry's additional
                // device, or a single one with a null add pin. A device without qualifying pins
                // receives a null placeholder in its list.
                for (int i = 0; i < port2AddDevices.size(); i++) {
                    Net mainNet = null;
                    Port2AddDevice pd = port2AddDevices.get(i);
                    PinInstance mainPin = pd.mMainPort;
                    Device addDevice = pd.mAddDevice;
                    ArrayList<PinInstance> pins;
                    if (addDevice != null) {
                        pins = addPins.get(addDevice);
                    }
                    else {
                        pins = new ArrayList<>();
                    }
                    if (pins.size() == 0) {
                        pins.add(null);
                    }
                    for (PinInstance addPin : pins) {
                        // The net comes from the main pin's topmost net first, and falls back to
                        // the add pin's topmost net when the main one is missing or unused. An
                        // unused net is reported as null, which leaves the NetName column empty.
                        if (mainPin != null) {
                            mainNet = NetMap.getTopmostNet(mainPin.getNet(),
                                    mMainDevice.getADevicePath());
                        }
                        if ((mainNet == null || mainNet.isUnused()) && addPin != null) {
                            mainNet = NetMap.getTopmostNet(addPin.getNet(),
                                    addDevice.getADevicePath());
                        }
                        if (mainNet != null && mainNet.isUnused()) {
                            mainNet = null;
                        }
                        AdditionInfo info = new AdditionInfo(mainPin, mainNet,
                                addDevice, addPin, 0, 0);
                        mAdditionInfos.add(info);
                    }
                }
            }
        }

        /**
         * A pin counts as a pad pin only when its template type is WIREBONDPAD, BUMPPAD or IOPAD.
         */
        private boolean isOutputPin(PinInstance p) {
            PinTemplate dtp = p.getPinTemplate();
            PinTemplate.Type t = dtp.getType();
            if (t == PinTemplate.Type.WIREBONDPAD
                    || t == PinTemplate.Type.BUMPPAD
                    || t == PinTemplate.Type.IOPAD) {
                return true;
            }
            return false;
        }
    };

    /**
     * Returns the extent of the personality that sits at the end of the previous side.
     * getPositionInfos subtracts it from the first gap on a side. Side 0 looks at the bottom
     * list's heights, side 1 at the right list's widths, and side 2 at the top list's heights.
     * Only devices sharing the personality of that list's last device are considered, and the
     * largest value wins.
     */
    protected long getCornerGap(int side) {
        if (side == 3) {
            return 0; // bottom is the starting line for other side
        }
        // need to find adjecent side
        ArrayList<DevicePath> ps;
        boolean isVert = true;
        if (side == 0) {// right side
            ps = mToBePlacedBySide.get(3);// add gap to bottom
        }
        else if (side == 1) {// top side
            ps = mToBePlacedBySide.get(0);// add gap to right
            isVert = false;
        }
        else {// left side
            ps = mToBePlacedBySide.get(1);// not important, left is last on the
                                          // die spreadshet
        }
        // If the adjacent side is empty, no correction is applied.
        if (ps.size() == 0) {
            return 0;
        }
        Device dp = (Device) ps.get(ps.size() - 1).getLast();
        Personality p = dp.getPersonality();
        long gap = 0;
        for (DevicePath path : ps) {
            if (((Device) path.getLast()).getPersonality() == p) {
                if (isVert) {
                    long h = ((Device) path.getLast()).getLocalBB().height();
                    if (gap < h) {
                        gap = h;
                    }
                }
                else {
                    long w = ((Device) path.getLast()).getLocalBB().width();
                    if (gap < w) {
                        gap = w;
                    }
                }
            }
        }
        return gap;
    }

    /**
     * Builds the PositionInfos for one side from the sorted list in mToBePlacedBySide. The list is
     * split into runs of equal personality, and for each run every minor-slot-0 device becomes a
     * main device, with its additional devices found by major slot. Gaps and insets are measured
     * in internal units and converted to user units with the design Unit.
     */
    protected ArrayList<PositionInfo> getPositionInfos(int side) {
        ArrayList<DevicePath> paths = mToBePlacedBySide.get(side);
        ArrayList<PositionInfo> infos = new ArrayList<PositionInfo>();

        int startIndex = 0;
        int endIndex = 0;
        float rot;
        // The die's rotation is changed temporarily by the side's angle, so that origin x and
        // bounding-box bottom measure along and across this side as if it were the bottom side.
        switch (side) {
            case 0: // right
                rot = 90;
                break;
            case 1:// top
                rot = 180;
                break;
            case 2:// left
                rot = 270;
                break;
            case 3:// bottom
            default:
                rot = 0;
                break;
        }
        float oldRot = mDevicePath.getLast().getRotate();
        mDevicePath.getLast().setRotate(oldRot + rot);
        try {
            // Each pass consumes one run of consecutive paths sharing a personality. A personality
            // that appears in two separate runs is processed twice.
            while (endIndex < paths.size()) {
                startIndex = endIndex;
                Personality cp = ((Device) paths.get(startIndex).getLast())
                        .getPersonality();// get current personality
                while (endIndex < paths.size()) {
                    if (((Device) paths.get(endIndex).getLast())
                            .getPersonality() != cp) {
                        break;
                    }
                    endIndex++;
                }

                ArrayList<Device> mainDevices = new ArrayList<Device>();
                DevicePath path;
                Device d;
                for (int i = startIndex; i < endIndex; i++) {
                    path = paths.get(i);
                    d = (Device) path.getLast();
                    if (d.getMinorSlot() == 0) {
                        mainDevices.add(d);
                    }
                }

                for (Device mainDevice : mainDevices) {
                    int majorSlot = mainDevice.getMajorSlot();
                    ArrayList<Device> addDevices = new ArrayList<Device>();
                    for (int i = startIndex; i < endIndex; i++) {
                        path = paths.get(i);
                        d = (Device) path.getLast();
                        // An additional device must have a nonzero minor slot and the same major
                        // slot as the main device. The import gives a row's add device and its
                        // overlay rows exactly this pairing.
                        if (d.getMinorSlot() != 0
                                && d.getMajorSlot() == majorSlot) {
                            addDevices.add(d);
                        }
                    }

                    // create position infos
                    PositionInfo info = new PositionInfo(0, 0, mainDevice,
                            addDevices);
                    infos.add(info);
                }
            }

            // prevMajorDevice carries over between infos, so each gap is measured from the
            // previous main device, including one that was skipped as a corner.
            Device prevMajorDevice = null;
            Unit unit = Design.getUnit(mDevicePath.getDb());
            for (int i = 0; i < infos.size(); i++) {
                PositionInfo info = infos.get(i);
                Device mainDevice = info.mMainDevice;

                // process gap, inset for main device
                Constraint<String> c = (Constraint<String>) Constraint.getConstraint(
                        mainDevice.getDb(), mainDevice.getPersonality(),
                        Constraint.POSITION);
                // Main devices of corner-positioned personalities produce no gap or inset here.
                // They still become prevMajorDevice, so the next gap is measured from the corner
                // device's right edge.
                if (c != null && c.getValue().equalsIgnoreCase("corner")) {
                    prevMajorDevice = mainDevice;
                    continue;// skip corner devices
                }
                long gap;
                // The first info measures from the die's lower-left x, minus the adjacent side's
                // corner extent. For example, an origin at 500 on a die starting at 0, with a
                // corner gap of 120, gives a gap of 380.
                if (i == 0) {
                    gap = mainDevice.getADevicePath().getOrigin().getX()
                            - mDevicePath.getBB().getLL().getX();
                    gap -= getCornerGap(side);
                    info.mGap = (float) unit.toUser(gap);
                }
                else {
                    // w is the previous device's width to the right of its origin, so the gap is
                    // this origin minus the previous right edge. With a previous origin at 100, a
                    // right edge at 160 and this origin at 200, w is 60 and the gap is 40.
                    long w = prevMajorDevice.getADevicePath().getBB().right()
                            - prevMajorDevice.getADevicePath().getOrigin()
                                    .getX();
                    gap = mainDevice.getADevicePath().getOrigin().getX()
                            - prevMajorDevice.getADevicePath().getOrigin()
                                    .getX()
                            - w;
                    info.mGap = (float) unit.toUser(gap);
                }

                // The inset is the distance from the die's bottom edge to the bottom of the main
                // device's box, measured in the rotated frame.
                long inset = mainDevice.getADevicePath().getBB().getLL().getY()
                        - mDevicePath.getBB().getLL().getY();
                info.mInset = (float) unit.toUser(inset);

                // process gap, inset for overlaping devices
                for (int j = 0; j < info.mAddDevices.size(); j++) {
                    Device addDevice = info.mAddDevices.get(j);
                    gap = addDevice.getADevicePath().getOrigin().getX()
                            - mainDevice.getADevicePath().getOrigin().getX();
                    float fgap = (float) unit.toUser(gap);
                    for (PositionInfo.AdditionInfo addInfo : info.mAdditionInfos) {
                        if (addInfo.mAddDevice == addDevice) {
                            addInfo.mAddGap = fgap;
                        }
                    }
                }

                prevMajorDevice = mainDevice;

            }

        }
        finally {
            // Restoring in finally puts the die back at its old rotation even if a measurement
            // throws.
            mDevicePath.getLast().setRotate(oldRot);
        }
        return infos;
    }

    /**
     * Changes the database during export so that no personality spans two sides. The first side
     * where a personality appears keeps it. On each later side, the first device of that
     * personality gets a new, uniquely named copy with the same owner and type, the color, "inset"
     * and hard flag copied, and "side" set to that side's name. The other devices on that side are
     * reassigned to the copy. pss holds one original-to-used map per side.
     */
    protected void reOrganizePersonality() {
        ArrayList<HashMap<Personality, Personality>> pss = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            HashMap<Personality, Personality> newPersons = new HashMap<>();
            pss.add(newPersons);
            ArrayList<DevicePath> devices = mToBePlacedBySide.get(i);
            for (DevicePath p : devices) {
                Device d = (Device) p.getLast();
                Personality ps = d.getPersonality();
                if (ps == null) {
                    continue;
                }
                // Once a personality is mapped on this side, every later device of it goes to the
                // same target; reassignment only happens when that target is a new copy.
                Personality nps = newPersons.get(ps);
                if (nps != null) {
                    if (ps != nps) {
                        d.assignToPersonality(nps);
                        ALog.logInfo("%s assign to new personality %s",
                                d.getADevicePath().toString(), nps.getName());
                    }
                    continue;
                }
                // see existed in another side
                for (int j = 0; j < i; j++) {
                    nps = pss.get(j).get(ps);
                    if (nps != null) {
                        // create a new personality
                        Personality.Type type = ps.getType();
                        DeviceTemplate devTemp = ps.getOwner();
                        String name = ps.getName();
                        String newName = Personality.getUniqueName(devTemp,
                                type, name);
                        nps = new Personality(devTemp, type, newName);
                        d.getDb().add(nps);
                        if (ps.getColor() != null) {
                            nps.setColor(ps.getColor());
                        }
                        nps.setValue("side", getSideName(i));
                        if (ps.getValue("inset") != null) {
                            nps.setValue("inset", ps.getValue("inset"));
                        }
                        Constraint.setConstraintValue(nps,
                                Constraint.HARD_PERSONALITY, (Boolean) Constraint.getValue(
                                        ps.getDb(), ps, Constraint.HARD_PERSONALITY));
                        d.assignToPersonality(nps);
                        ALog.logInfo("%s assign to new personality %s",
                                d.getADevicePath().toString(), nps.getName());
                        newPersons.put(ps, nps);
                        break;
                    }
                }
                // Not found on any earlier side, so this is the first side using the personality,
                // and it maps to itself.
                if (newPersons.get(ps) == null) {
                    // first use of this personality, keep it as is
                    newPersons.put(ps, ps);
                }
            }
        }
    }

    /**
     * Side names follow the export numbering (0 right, 1 top, 2 left, 3 bottom). The import reads
     * these names back from the Side column.
     */
    protected String getSideName(int side) {
        String[] sideNames = { "right", "top", "left", "bottom" };
        assert (side >= 0 && side < 4);
        return sideNames[side];
    }

    /**
     * Writes a header row, then, for each side in export order, one line per AdditionInfo of each
     * PositionInfo. Personalities are split per side first, because getPositionInfos groups
     * devices by personality.
     */
    protected void writeCSV() {
        Design cd = Design.getDesign(OrbitIO.getCurDb());
        try {
            reOrganizePersonality();

            String header = "Personality,CellInstanceName,TemplateName,Width,Height,Side,PinName,PinPersonalityName,PinType,NetName,Position,Transform,Inset,Gap,AddInstanceName,AddTemplateName,AddInset,AddGap,AddPinName,AddPinPersonalityName,AddPinType,AddTransform";
            printCSV(header);
            for (int side = 0; side < 4; side++) {
                ArrayList<PositionInfo> infos = getPositionInfos(side);
                for (int i = 0; i < infos.size(); i++) {
                    PositionInfo info = infos.get(i);
                    // When a main device spans several lines, its instance name gets a "$" prefix.
                    // On import, addDevice strips the "$" and does not make the name unique, so
                    // the later lines attach pins to the same instance instead of creating copies.
                    boolean multiLine = info.mAdditionInfos.size() > 1;
                    for (PositionInfo.AdditionInfo addInfo : info.mAdditionInfos) {
                        String line = "";
                        Personality p = info.mMainDevice.getPersonality();
                        if (p != null) {
                            line += p.getName();
                        }
                        line += ",";
                        if (multiLine) {
                            line += "$";
                        }
                        line += info.mMainDevice.getName();
                        line += ",";
                        line += info.mMainDevice.getTemplate().getName();
                        line += ",";
                        // Width and height come from the main device's template bounds and are
                        // converted to user units, so they can be fed back to makeIOPadTemplate on
                        // import.
                        Double w = cd.getUser(
                                info.mMainDevice.getTemplate().getBB().width());
                        Double h = cd.getUser(
                                info.mMainDevice.getTemplate().getBB().height());
                        line += w.toString();
                        line += ",";
                        line += h.toString();
                        line += ",";
                        line += getSideName(side);
                        line += ",";
                        if (addInfo.mMainPin != null) {
                            line += addInfo.mMainPin.getName();
                        }
                        line += ",";
                        if (addInfo.mMainPin != null
                                && addInfo.mMainPin.getPersonality() != null) {
                            line += addInfo.mMainPin.getPersonality().getName();
                        }
                        line += ",";
                        if (addInfo.mMainPin != null) {
                            line += addInfo.mMainPin.getPinTemplate().getType().name();
                        }
                        line += ",";
                        if (addInfo.mMainNet != null) {
                            line += addInfo.mMainNet.getName();
                        }
                        line += ",";
                        // The Position column comes from the personality's POSITION constraint,
                        // the same value getPositionInfos tests for "corner".
                        if (p != null) {
                            Constraint<String> c = (Constraint<String>) Constraint.getConstraint(p.getDb(),
                                    p, Constraint.POSITION);
                            if (c != null) {
                                String position = c.getValue();
                                line += position;
                            }
                        }
                        line += ",";
                        // the Transform column of the main device is left empty
                        line += ",";
                        // Inset and Gap are written as floats in user units, for example 12.5,
                        // matching the strings addDevice stores on the instance.
                        line += info.mInset;
                        line += ",";
                        line += info.mGap;
                        line += ",";
                        if (addInfo.mAddDevice != null) {
                            line += addInfo.mAddDevice.getName();
                        }
                        line += ",";
                        if (addInfo.mAddDevice != null) {
                            line += addInfo.mAddDevice.getTemplate().getName();
                        }
                        line += ",";
                        line += addInfo.mAddInset;
                        line += ",";
                        line += addInfo.mAddGap;
                        line += ",";
                        if (addInfo.mAddPin != null) {
                            line += addInfo.mAddPin.getName();
                        }
                        line += ",";
                        if (addInfo.mAddPin != null
                                && addInfo.mAddPin.getPersonality() != null) {
                            line += addInfo.mAddPin.getPersonality().getName();
                        }
                        line += ",";
                        if (addInfo.mAddPin != null) {
                            line += addInfo.mAddPin.getPinTemplate().getType().name();
                        }
                        line += ",";
                        // AddTransform is written only for an additional device with a nonzero
                        // rotation; getRotationOrient returns an empty string for angles that are
                        // not multiples of 90.
                        if (!(addInfo.mAddDevice == null
                                || addInfo.mAddDevice.getRotate() == 0.0)) {
                            line += getRotationOrient(
                                    (int) addInfo.mAddDevice.getRotate());
                        }
                        // Each line ends with a comma, leaving one empty field after AddTransform.
                        line += ",";
                        printCSV(line);
                    }
                }
            }

            // The writer is closed only after every side has been written; an IOException from
            // writing or closing ends the export without logging here.
            mFileWriter.close();

        }
        catch (IOException e) {
            return;
        }
    }

    /**
     * Adding 360 before the modulo maps negative angles down to -360 into 0..359; for example, -90
     * becomes 270, which gives W. Angles that are not multiples of 90 return an empty string.
     */
    protected String getRotationOrient(int angle) {
        angle = (angle + 360) % 360;
        switch (angle) {
            case 0:
                return AGeomUtil.Orient.N.name();
            case 90:
                return AGeomUtil.Orient.E.name();
            case 180:
                return AGeomUtil.Orient.S.name();
            case 270:
                return AGeomUtil.Orient.W.name();
            default:
                return "";
        }
    }

    /**
     * Write errors are logged and reported as false instead of being thrown, so writeCSV keeps
     * writing later lines after a failed one.
     */
    protected boolean printCSV(String s) throws IOException {
        try {
            mFileWriter.write(s);
            mFileWriter.write("\n");
            return true;
        }
        catch (IOException e) {
            ALog.logError(e, "Problems writing");
            return false;
        }
    }

    /**
     * Returns the File, not the result of parsing, so importDie can read its modification time;
     * null means the file could not be opened or parsed.
     */
    protected File read(Device owner, String filePath) {
        boolean res = false;
        File file = new File(filePath);
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            ALog.logError(e, "Unable to read '%s'.", filePath);
            return null;
        }

        res = readCsv(owner, fis);
        if (res == false) {
            return null;
        }
        return file;
    }

    /**
     * Only a parse failure returns false. Rows rejected by addDevice are only counted and logged,
     * so a file in which every row is bad still returns true.
     */
    protected boolean readCsv(Device owner, FileInputStream fis) {
        int goodRows = 0;
        int badRows = 0;

        boolean status;
        mCurrentItemIndex = 0;

        try {
            CSVDOMParser parser = new CSVDOMParser(true, null);
            mDocument = parser.parse(fis);
            for (int i = 0; i < mDocument.getItemCount(); i++) {
                // mCurrentItemIndex must be set before addDevice, because every getColumnData call
                // inside it reads this row.
                mCurrentItemIndex = i;
                status = addDevice(owner, i);
                if (status == false) {
                    badRows++;
                }
                else {
                    goodRows++;
                }
            }
            ALog.logInfo("There were " + goodRows + " device(s) read and "
                    + badRows + " device(s) ignored because of problems");
        }
        catch (CSVDOMParser.CSVDOMException e) {
            ALog.logError(e, "Error reading input file.");
            return false;
        }
        return true;
    }

    /**
     * Returns name unchanged when it is free. Otherwise it tries name_1, and if that is taken,
     * name_2, name_3 and so on until a free name is found. For example, with both name and name_1
     * taken, the result is name_2.
     */
    protected String uniqueInstanceName(String name, DeviceTemplate t) {
        String newName = name;
        int i = 1;

        if (t.getChild(name) != null) {
            newName = name + "_1";
        }
        while (t.getChild(newName) != null) {
            newName = name + "_" + i;
            i++;
        }

        if (i == 2) {
            Device firstDevice = t.getChild(name);
            firstDevice.setName(name + "_0");
        }

        return newName;
    }

    /**
     * Checks one row before anything is created. CellInstanceName must be non-empty. Side must
     * contain left, right, top or bottom (case-insensitive), so a ring-numbered value such as
     * "right1" passes. At least one of TemplateName, Width or Height must be filled. Every failing
     * check is logged before false is returned.
     */
    protected boolean validateRow(Device owner, int row) {
        String instanceName = getColumnData("CellInstanceName");
        String templateName = getColumnData("TemplateName");
        String w = getColumnData("Width");
        String h = getColumnData("Height");
        String sideName = getColumnData("Side");
        boolean status = true;
        if (instanceName.isEmpty()) {
            ALog.logWarn("There is no CellInstanceName defined on row " + row
                    + ", this device will be ignored");
            status = false;
        }
        if (sideName.isEmpty()) {
            ALog.logWarn("There is no Side defined on row " + row
                    + ", this device will be ignored");
            status = false;
        }
        else {
            sideName = sideName.toLowerCase();
            boolean validSide = false;
            if (sideName.contains("left")) {
                validSide = true;
            }
            if (sideName.contains("right")) {
                validSide = true;
            }
            if (sideName.contains("top")) {
                validSide = true;
            }
            if (sideName.contains("bottom")) {
                validSide = true;
            }
            if (validSide == false) {
                ALog.logWarn("Side of name " + sideName
                        + " not recognized this device will be ignored");
                status = false;
            }
        }
        if (templateName.isEmpty() && w.isEmpty() && h.isEmpty()) {
            ALog.logWarn("There is no Template or dimensions defined on row "
                    + row + " this device will be ignored");
            status = false;
        }
        return status;
    }

    /**
     * Running count of extra rows produced by the Instances column. It is added to the row index
     * to form major slots. A row at index 3 with Instances=3 uses slots 3, 4 and 5, and the next
     * row then uses 4+2=6. It is never reset, so it carries over to later imports on this object.
     */
    protected int previousExtra;

    protected boolean addDevice(Device owner, int row) {
        int localRow = row + 2; // offset of 2 reports spreadsheet row numbers
        // Any non-space text in Ignore skips the row, and readCsv counts it as ignored.
        String ignore = getColumnData("Ignore");
        if (ignore != null) {
            ignore = ignore.replace(" ", "");
            if (!ignore.isEmpty()) {
                return false;
            }
        }

        if (validateRow(owner, localRow) == false) {
            return false;
        }

        boolean createdPersonalityForBlank = false;
        String personalityName = getColumnData("Personality");
        String instanceName = getColumnData("CellInstanceName");
        String templateName = getColumnData("TemplateName");
        String w = getColumnData("Width");
        String h = getColumnData("Height");
        String sideName = getColumnData("Side");
        String pinName = getColumnData("PinName");
        String pinPersonalityName = getColumnData("PinPersonalityName");
        String netName = getColumnData("NetName");
        String position = getColumnData("Position");
        String transformName = getColumnData("Transform");
        String pinType = getColumnData("PinType");
        String instances = getColumnData("Instances");
        DeviceTemplate dtSub = owner.getTemplate();

        sideName = sideName.toLowerCase();
        instances = instances.replaceAll(" ", "");
        int instanceCount = 0;
        boolean multipleInstances = false;
        String baseInstanceName = instanceName, basePinName = pinName,
                baseNetName = netName;
        // A non-empty Instances value repeats the row that many times. Each copy appends its index
        // to the instance, pin and net names: PAD, IO and D with Instances=2 give PAD0/IO0/D0 and
        // PAD1/IO1/D1.
        if (!instances.isEmpty()) {
            instanceCount = Integer.parseInt(instances);
            multipleInstances = true;
        }
        else {
            instanceCount = 1;
        }

        Db db = owner.getDb();
        Design cd = Design.getDesign(db);
        for (int iCount = 0; iCount < instanceCount; iCount++) {
            if (multipleInstances) {
                instanceName = baseInstanceName + iCount;
                pinName = basePinName + iCount;
                netName = baseNetName + iCount;
                if (iCount >= 1) {
                    previousExtra++;
                }
            }

            // A blank Personality cell reuses the previous personality only when the previous row
            // was also blank. Otherwise a unique "NP"+side name is made and marked so that the
            // personality will be created as synthesized by the tool.
            if (personalityName.isEmpty()) {
                if (mLastPersonalityWasBlank) {
                    if (mLastPersonality != null) {
                        personalityName = mLastPersonality.getName();
                    }
                    else {
                        personalityName = Personality.getUniqueName(
                                dtSub, Personality.Type.DEVICE, "NP" + sideName);
                        createdPersonalityForBlank = true;
                    }
                }
                else {
                    personalityName = Personality.getUniqueName(
                            dtSub, Personality.Type.DEVICE, "NP" + sideName);
                    createdPersonalityForBlank = true;
                }
                mLastPersonalityWasBlank = true;
            }
            else {
                mLastPersonalityWasBlank = false;
            }

            // Names are looked up after deSpace, so spaces and tabs in cells do not affect
            // matching.
            String deSpacedDevicePersonalityName = deSpace(personalityName);
            Optional<Personality> devicePersonalityOpt = Personality.getPersonality(
                    dtSub, Personality.Type.DEVICE, deSpacedDevicePersonalityName);
            String deSpacedPinPersonalityName = deSpace(pinPersonalityName);
            Optional<Personality> perOpt = Personality.getPersonality(dtSub,
                    Personality.Type.PORT, deSpacedPinPersonalityName);
            Personality pinPersonality = (perOpt.isPresent()) ? perOpt.get()
                    : null;

            // Figure out the template
            String deSpacedTemplateName = deSpace(templateName);
            DeviceTemplate dt = DeviceTemplate.getDeviceTemplate(
                    dtSub.getSubstrate(), deSpacedTemplateName);
            // A missing template is synthesized as an IO pad from Width and Height in user units,
            // converted to internal units. It is named with the given template name, which may be
            // empty. Without both dimensions, the row is rejected.
            if (dt == null) {// not found template
                if (w.isEmpty() || h.isEmpty()) {
                    ALog.logWarn(
                            "A valid Template was not specified, and there is no width or height specified on row "
                                    + localRow);
                    return false;
                }
                if (!deSpacedTemplateName.isEmpty()) {
                    ALog.logWarn("A template name of "
                            + deSpacedTemplateName
                            + " was specified on row "
                            + localRow
                            + " but does not exist in the design.");
                }
                dt = PartFactory.makeIOPadTemplate(owner,
                        cd.getInternal(Double.valueOf(w)),
                        cd.getInternal(Double.valueOf(h)), pinName, true,
                        null, true, deSpacedTemplateName);
            }
            boolean makeUniqueInstanceName = true;
            boolean madeAnInstance = false;
            if (instanceName.isEmpty()) {
                instanceName = deSpacedDevicePersonalityName;
            }
            String deSpacedInstanceName = deSpace(instanceName);
            // A leading '$' (as written by writeCSV for multi-line devices) turns off unique
            // naming, so an existing instance with this name is reused.
            if (deSpacedInstanceName.charAt(0) == '$') {
                makeUniqueInstanceName = false;
                deSpacedInstanceName = deSpacedInstanceName.substring(1);
            }
            // Create a new IO
            DeviceTemplate ownerDevT = owner.getTemplate();
            // An instance named name_0 also counts as taken, so the plain name is not created
            // again next to it.
            Device instance = ownerDevT.getChild(deSpacedInstanceName);
            Device nextInstance = ownerDevT.getChild(deSpacedInstanceName + "_0");
            // Three outcomes: the name is free and a new device gets it; the name is taken and a
            // new device gets a unique name; or the name is taken, '$' was given, and the existing
            // instance is reused with madeAnInstance left false.
            if (instance == null && nextInstance == null) {
                // The instance does not exist but is available
                instance = new Device(deSpacedInstanceName, owner.getTemplate(),
                        dt);
                instance.setSourceType(Device.SourceType.DIESPREADSHEET);
                // A Decoration cell of "true" (any case) replaces the DIESPREADSHEET source type
                // with DECORATOR.
                if (getColumnData("Decoration").equalsIgnoreCase("true")) {
                    instance.setSourceType(Device.SourceType.DECORATOR);
                }
                db.add(instance);
                madeAnInstance = true;
            }
            else if (makeUniqueInstanceName) {
                instance = new Device(uniqueInstanceName(deSpacedInstanceName,
                        owner.getTemplate()), owner.getTemplate(), dt);
                instance.setSourceType(Device.SourceType.DIESPREADSHEET);
                if (getColumnData("Decoration").equalsIgnoreCase("true")) {
                    instance.setSourceType(Device.SourceType.DECORATOR);
                }
                db.add(instance);
                madeAnInstance = true;
            }
            if (madeAnInstance) // for multiple instances on the same line, add the
                          // pins only once
            {
                // Pins and the overlay flag are set up only on new instances. "overlay" is matched
                // as a substring of Attribute, while "hard" below must be the whole Attribute
                // value.
                instance.addUnusedPins();
                String attr = getColumnData("Attribute");
                if (attr.toLowerCase().contains("overlay")) {
                    instance.setIsOverlay(true);
                }
            }
            Personality devicePersonality;
            // A new device personality gets defaults from this row: side, PersonalityInset,
            // PersonalityGap, DEVICE_MANAGED true, and HARD_PERSONALITY true only for an Attribute
            // of exactly "hard" (any case). Its color is the next palette color, made
            // semi-transparent.
            if (devicePersonalityOpt.isPresent() == false) {
                devicePersonality = new Personality(dtSub, Personality.Type.DEVICE,
                        deSpacedDevicePersonalityName);
                db.add(devicePersonality);
                if (createdPersonalityForBlank) {
                    devicePersonality.setSynthesizedByTool(true);
                }
                Color c = AUtil.colorFromString(Personality.nextColor());
                if (c != null) {
                    devicePersonality.setColor(AUtil.makeTransparent(c,
                            devicePersonalityTransparancy));
                } // set defaults not specified by the personality
                sideName = sideName.toLowerCase();
                devicePersonality.setValue("side", sideName.toLowerCase());
                devicePersonality.setValue("inset",
                        getColumnData("PersonalityInset").toLowerCase());
                devicePersonality.setValue("gap",
                        getColumnData("PersonalityGap").toLowerCase());
                Constraint.setConstraintValue(devicePersonality,
                        Constraint.HARD_PERSONALITY, false);
                Constraint.setConstraintValue(devicePersonality,
                        Constraint.DEVICE_MANAGED, true);
                String attr = getColumnData("Attribute");
                if (attr.toLowerCase().equals("hard")) {
                    Constraint.setConstraintValue(devicePersonality,
                            Constraint.HARD_PERSONALITY, true);
                }
                mNewPersonality.add(devicePersonality);
                mLastPersonality = devicePersonality;
            }
            else {
                // A personality already created or touched in this import only triggers a
                // contiguity warning when it differs from the previous row's. A personality that
                // existed in the design before this import has its side overwritten and joins the
                // import list.
                devicePersonality = devicePersonalityOpt.get();
                if (mNewPersonality.contains(devicePersonality)) {
                    // this only checks adjacent rows
                    if (mLastPersonality == null) {
                        mLastPersonality = devicePersonality;
                    }
                    else if (mLastPersonality != devicePersonality) {
                        ALog.logWarn(
                                "The personality " + mLastPersonality.getName()
                                        + " is not contiguous in the spreadsheet on row "
                                        + localRow);
                        mLastPersonality = devicePersonality;
                    }
                }
                else {
                    sideName = sideName.toLowerCase();
                    devicePersonality.setValue("side", sideName.toLowerCase());
                    mNewPersonality.add(devicePersonality);
                    mLastPersonality = devicePersonality;
                }
                // A personality already bound to another side cannot take this row. A
                // tool-synthesized "NP"+side personality is created instead; importDie deletes it
                // after placement. The warning is logged only when the Personality cell was filled
                // in.
                if (devicePersonality.getValue("side")
                        .equals(sideName.toLowerCase()) == false) {
                    sideName = sideName.toLowerCase();
                    String pName = getColumnData("Personality");
                    if (pName != null && pName.isEmpty() == false) {
                        ALog.logWarn("The personality "
                                + devicePersonality.getName()
                                + " is referenced with both "
                                + devicePersonality.getValue("side") + " and "
                                + sideName.toLowerCase() + " on row " + localRow);
                    }
                    personalityName = Personality.getUniqueName(dtSub,
                            Personality.Type.DEVICE, "NP" + sideName);
                    deSpacedDevicePersonalityName = deSpace(personalityName);
                    devicePersonality = new Personality(dtSub,
                            Personality.Type.DEVICE, deSpacedDevicePersonalityName);
                    db.add(devicePersonality);
                    // This devicePersonality is not in the spread sheet
                    devicePersonality.setSynthesizedByTool(true);
                    Color c = AUtil.colorFromString(Personality.nextColor());
                    if (c != null) {
                        devicePersonality.setColor(AUtil.makeTransparent(c,
                                devicePersonalityTransparancy));
                    } // set defaults not specified by the personality
                    sideName = sideName.toLowerCase();
                    devicePersonality.setValue("side", sideName.toLowerCase());
                    devicePersonality.setValue("inset",
                            getColumnData("PersonalityInset").toLowerCase());
                    devicePersonality.setValue("gap",
                            getColumnData("PersonalityGap").toLowerCase());
                    Constraint.setConstraintValue(devicePersonality,
                            Constraint.HARD_PERSONALITY, false);
                    Constraint.setConstraintValue(devicePersonality,
                            Constraint.DEVICE_MANAGED, true);
                    String attr = getColumnData("Attribute");
                    if (attr.toLowerCase().equals("hard")) {
                        Constraint.setConstraintValue(devicePersonality,
                                Constraint.HARD_PERSONALITY, true);
                    }
                    mNewPersonality.add(devicePersonality);
                    mLastPersonality = devicePersonality;
                }
            }

            // Transform is matched case-insensitively against the Orient names and sets both
            // rotation and mirror; it applies to reused instances as well.
            if (transformName.isEmpty() == false) {
                boolean setValue = false;
                for (AGeomUtil.Orient orient : AGeomUtil.Orient.values()) {
                    if (orient.name().equalsIgnoreCase(transformName)) {
                        instance.setRotate(orient.getOrientRotation());
                        instance.setMirror(orient.getOrientMirror());
                        setValue = true;
                    }
                }
                if (setValue == false) {
                    ALog.logWarn("Transform of " + transformName
                            + " not recognized on row " + localRow);
                }
            }
            // A named pin personality that does not exist yet is created, with its color stored as
            // a "color" value.
            if (pinPersonalityName.isEmpty() == false
                    && pinPersonality == null) {
                pinPersonality = new Personality(dtSub, Personality.Type.PORT,
                        deSpacedPinPersonalityName);
                db.add(pinPersonality);
                Color c = AUtil.colorFromString(Personality.nextColor());
                if (c != null) {
                    pinPersonality.setValue("color", c);
                }
            }

            // A pin missing from the template is created on the template itself, so every instance
            // of that template gains it.
            PinTemplate dtp = dt.getPinByName(pinName);
            if (dtp == null) // port not found
            {
                dtp = PartFactory.makeIOPadPinTemplate(dt, pinName, true, null,
                        true);
            }

            Net netOnPin = null;
            if (dtp != null) {
                if (instance.getPinByName(pinName) == null) {
                    PinInstance.create(db, pinName, instance, dtp);
                }
                // SpreadSheet=true marks the pin template so that export's PositionInfo.init
                // chooses it before any other pin.
                dtp.setValue("SpreadSheet", true);
                if (pinType.isEmpty() == false) {
                    // PinType must exactly match a PinTemplate.Type constant name; Enum.valueOf is
                    // case-sensitive and throws IllegalArgumentException for anything else. An
                    // empty cell means IOPAD.
                    dtp.setType(PinTemplate.Type.valueOf(pinType));
                }
                else {
                    dtp.setType(PinTemplate.Type.IOPAD);
                }
                // Every pin of this template on the instance gets the pin personality, which may
                // be null. The net is not connected here: the name is only stored as a
                // "deferredNet" value.
                for (PinInstance p : instance.getPins()) {
                    if (p.getPinTemplate() == dtp) {
                        p.assignToPersonality(pinPersonality);
                        if (netName.isEmpty() == false) {
                            p.setValue("deferredNet", netName);
                        }
                    }
                }
                // With DiffPair set and a net name present, the net is found or created in the die
                // template and assigned to a NET personality named by DiffPair. If that
                // personality is new, it gets a color and NET_MATCHLENGTH true.
                String diffPair = getColumnData("DiffPair");
                if (diffPair.isEmpty() == false && netName != null
                        && netName.isEmpty() == false) {
                    DeviceTemplate dieTemplate = (DeviceTemplate) mDevicePath
                            .getDeviceTemplate();
                    netOnPin = dieTemplate.getNet(netName);
                    if (netOnPin == null) {
                        netOnPin = Net.create(dieTemplate, netName);
                    }
                    Personality netPersonality = Personality.getOrCreate(
                            instance.getTemplate(), Personality.Type.NET,
                            diffPair, p1 -> {
                                Color c1 = AUtil.colorFromString(
                                        Personality.nextColor());
                                if (c1 != null) {
                                    p1.setColor(c1);
                                }
                                Constraint.getOrCreate(p1,
                                        Constraint.NET_MATCHLENGTH, true);
                            });
                    netOnPin.assignToPersonality(netPersonality, null);
                }
            }

            if (madeAnInstance) // for multiple instances on the same line, add the
                          // pins only once
            {
                // New instances start unplaced at the origin, in their row's major slot with minor
                // slot 0, and carry the lowercased Side value.
                instance.setIsPlaced(false);
                instance.assignToPersonality(devicePersonality);
                instance.moveTo(0, 0);
                instance.setMajorSlot(row + previousExtra);
                instance.setMinorSlot(0);
                instance.setValue("side", getColumnData("Side").toLowerCase());
                if (position.isEmpty() == false) {
                    // POSITION is set on the personality, not the instance, so the last such row
                    // decides the value for every device of that personality.
                    Constraint.setConstraintValue(devicePersonality,
                            Constraint.POSITION, position);
                    // An "overlay" position moves the instance into the previous row's major slot
                    // with minor slot 1, so on export it is grouped with that row's main device as
                    // an additional device.
                    if (position.equalsIgnoreCase("overlay")) {
                        instance.setMajorSlot(row - 1 + previousExtra);
                        instance.setMinorSlot(1);
                    }
                }
                String inset = getColumnData("Inset");
                String gap = getColumnData("Gap");

                // Recorded after the overlay adjustment, so this row's additional device shares
                // the final slot.
                mCurrentMajorSlot = instance.getMajorSlot();
                if (pinType.isEmpty() == false) {
                    if (dtp != null) {
                        dtp.setType(PinTemplate.Type.valueOf(pinType));
                    }
                }
                else {
                    if (dtp != null) {
                        dtp.setType(PinTemplate.Type.IOPAD);
                    }
                }

                // Inset and Gap are stored as the raw cell strings on the instance.
                if (!inset.isEmpty()) {
                    instance.setValue("inset", inset);
                }

                if (!gap.isEmpty()) {
                    instance.setValue("gap", gap);
                }
            }


            // An additional device needs both AddInstanceName and AddTemplateName, and its
            // template must already exist; unlike the main device, no template is synthesized.
            // Inside an Instances loop, one additional device is created per copy.
            String addInstance = getColumnData("AddInstanceName");
            String addTemplate = getColumnData("AddTemplateName");
            String aPinType = getColumnData("AddPinType");
            addTemplate = addTemplate.replaceAll(" ", "");
            if (!addInstance.isEmpty() && !addTemplate.isEmpty()) {
                DeviceTemplate dtAdd = (DeviceTemplate) DeviceTemplate.getDeviceTemplate(
                        dtSub.getSubstrate(), addTemplate);
                if (dtAdd != null) {
                    // The additional device always gets a unique name, joins the row's device
                    // personality and takes mCurrentMajorSlot with minor slot 1.
                    instance = new Device(uniqueInstanceName(addInstance,
                            owner.getTemplate()), owner.getTemplate(), dtAdd);
                    instance.setSourceType(Device.SourceType.DIESPREADSHEET);
                    db.add(instance);
                    instance.addUnusedPins();
                    instance.setIsPlaced(false);
                    instance.assignToPersonality(devicePersonality);
                    instance.moveTo(0, 0);
                    instance.setMajorSlot(mCurrentMajorSlot);
                    instance.setMinorSlot(1);
                    String addInset = getColumnData("AddInset");
                    String addGap = getColumnData("AddGap");
                    instance.setValue("side", getColumnData("Side").toLowerCase());
                    if (!addInset.isEmpty()) {
                        instance.setValue("inset", addInset);
                    }
                    if (!addGap.isEmpty()) {
                        instance.setValue("gap", addGap);
                    }
                    String addTransformName = getColumnData("AddTransform");
                    if (addTransformName.isEmpty() == false) {
                        boolean setValue = false;
                        for (AGeomUtil.Orient orient : AGeomUtil.Orient.values()) {
                            if (orient.name().equalsIgnoreCase(addTransformName)) {
                                instance.setRotate(orient.getOrientRotation());
                                instance.setMirror(orient.getOrientMirror());
                                setValue = true;
                            }
                        }
                        if (setValue == false) {
                            ALog.logWarn("Transform of " + addTransformName
                                    + " not recognized on row " + localRow);
                        }
                    }
                    String addPinPersonalityName = getColumnData(
                            "AddPinPersonalityName");
                    Personality addPinPersonality = null;
                    if (addPinPersonalityName.isEmpty() == false) {
                        String deSpacedAddPinPersonalityName = deSpace(
                                addPinPersonalityName);
                        // The add-pin personality is found or created by its de-spaced name; a new
                        // one gets the next palette color.
                        addPinPersonality = Personality.getOrCreate(dtSub,
                                Personality.Type.PORT,
                                deSpacedAddPinPersonalityName, p1 -> {
                                    Color c = AUtil.colorFromString(
                                            Personality.nextColor());
                                    if (c != null) {
                                        p1.setColor(c);
                                    }
                                });
                    }

                    String addPinName = getColumnData("AddPinName");
                    PinTemplate adtp = null;
                    // The add pin must already exist on the add template. Only the first pin
                    // instance of that template receives the personality and the row's (possibly
                    // suffixed) net name as "deferredNet".
                    if (addPinName.isEmpty() == false) {
                        adtp = dtAdd.getPinByName(addPinName);
                        if (adtp != null) {
                            adtp.setValue("SpreadSheet", true);
                            PinInstance theDp = null;
                            for (PinInstance p : instance.getPins()) {
                                if (p.getPinTemplate() == adtp) {
                                    theDp = p;
                                    break;
                                }
                            }
                            if (theDp != null) {
                                if (addPinPersonality != null) {
                                    theDp.assignToPersonality(addPinPersonality);
                                }
                                if (netName.isEmpty() == false) {
                                    theDp.setValue("deferredNet", netName);
                                }
                            }
                        }
                    }

                    if (aPinType.isEmpty() == false && adtp != null) {
                        adtp.setType(PinTemplate.Type.valueOf(aPinType));
                    }
                }
                else {
                    ALog.logWarn("A template name of " + addTemplate
                            + " was specified on row " + localRow
                            + " but does not exist in the design.");
                }
            }
            else if (addInstance.isEmpty() && !addTemplate.isEmpty()) {
                ALog.logWarn("There is no AddInstanceName defined on row "
                        + localRow
                        + ", this additional device will be ignored.");
            }
            else if (!addInstance.isEmpty() && addTemplate.isEmpty()) {
                ALog.logWarn("There is no AddTemplateName defined on row "
                        + localRow
                        + ", this additional device will be ignored.");
            }
        }
        // Warnings about the additional device do not reject the row; it still counts as read.
        return true;
    }

    /**
     * Selects the personalities of this import whose lowercased "side" value names a side and
     * ring. This method numbers sides as 0 bottom, 1 right, 2 top, 3 left, unlike the export
     * lists. The ring suffix may follow the side name directly, after whitespace or after an
     * underscore: ring 1 on the right matches "right1", "right 1" and "right_1", and ring 0
     * matches plain "right".
     */
    protected ArrayList<Personality> buildPSide(int side, String ring) {
        ArrayList<Personality> pList = new ArrayList<Personality>();
        String regex;
        switch (side) {
            case 0:
                regex = "^bottom(\\s*|_)" + ring + "$";
                break;
            case 1:
                regex = "^right(\\s*|_)" + ring + "$";
                break;
            case 2:
                regex = "^top(\\s*|_)" + ring + "$";
                break;
            case 3:
                regex = "^left(\\s*|_)" + ring + "$";
                break;
            default:
                regex = ".*";
                break;
        }
        Pattern pattern = Pattern.compile(regex);
        String s;
        for (Personality p : mNewPersonality) {
            s = (String) p.getValue("side");
            s = s.toLowerCase();
            if (pattern.matcher(s).matches() == true) {
                pList.add(p);
            }
        }
        return pList;
    }

    /**
     * Places the parent devices of the imported personalities around r, ring by ring, until a full
     * pass over all four sides finds no personality. Each side is walked counter-clockwise from
     * its start corner (bottom left to right, right bottom to top, top right to left, left top to
     * bottom) while a cursor x, y advances past each placed parent. Returns, per side in
     * bottom/right/top/left order, the largest distance the cursor travelled in any ring, in
     * internal units.
     */
    public ArrayList<Long> placePersonalities(ARect r) {
        Device lastPD = null;
        Design cd = Design.getDesign(OrbitIO.getCurDb());

        int ring = 0;
        boolean moreRings = true;
        long lastW, lastH, x, y, dx, dy, xAdj, yAdj, rot, xStart, xEnd, yStart,
                yEnd;
        boolean mirror;

        ArrayList<Long> requiredRoomOnSide = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            requiredRoomOnSide.add(i, 0l);
        }

        while (moreRings == true) {
            moreRings = false;
            lastPD = null;
            for (int side = 0; side < 4; side++) {
                lastW = 0;
                lastH = 0;
                // The size of the previous side's last parent offsets this side's start, so the
                // first parent on the right or left side begins past the corner already occupied.
                // lastPD is cleared at each ring start, so the bottom side always starts at the
                // corner.
                if (lastPD != null) {
                    lastH = lastPD.getLocalBB().height();
                    lastW = lastPD.getLocalBB().width();
                }
                lastPD = null;
                x = y = dx = dy = rot = xAdj = yAdj = xEnd = yEnd = xStart = yStart = 0;
                mirror = false;
                if (side == 0) { // bottom
                    x = xStart = r.left();
                    y = yStart = r.bottom();
                    xEnd = r.right();
                    yEnd = yStart;
                    dx = 1;
                    dy = 0;
                    rot = 0;
                }
                else if (side == 1) {// right
                    x = xStart = r.right();
                    y = r.bottom() + lastH;
                    yStart = r.bottom();
                    xEnd = r.right();
                    yEnd = r.top();
                    rot = 270;
                    dx = 0;
                    dy = 1;
                }
                else if (side == 2) {// top
                    x = r.right() - lastW;
                    xStart = r.right();
                    y = yStart = r.top();
                    xEnd = r.left();
                    yEnd = r.top();
                    dx = -1;
                    dy = 0;
                    mirror = false;
                    rot = 180;
                    xAdj = 0;
                    yAdj = 0;
                }
                else if (side == 3)// left side
                {
                    x = xStart = r.left();
                    y = r.top() - lastH;
                    yStart = r.top();
                    xEnd = r.left();
                    yEnd = r.bottom();
                    dx = 0;
                    dy = -1;
                    rot = 90;
                    xAdj = 0;
                    yAdj = 0;
                }

                String ringString;
                if (ring == 0) {
                    ringString = "";
                }
                else {
                    ringString = Integer.toString(ring);
                }

                ArrayList<Personality> pSide = buildPSide(side, ringString);
                // Any side that matches a personality in this ring makes the loop try the next
                // ring.
                if (pSide.size() > 0) {
                    moreRings = true;
                }

                for (int i = 0; i < pSide.size(); i++) {
                    Personality p = pSide.get(i);
                    Device pd;
                    String position = "";
                    Constraint<String> c = (Constraint<String>) Constraint.getConstraint(p.getDb(),
                            p, Constraint.POSITION);
                    if (c != null) {
                        position = c.getValue();
                    }

                    // The parent of the personality's first member under this die path is the
                    // device that gets moved; a personality with no such member is skipped.
                    Optional<HierInst<DbObject>> hInst = p.getObjects()
                            .filter(hi -> ((DevicePath) hi.first).equals(mDevicePath)).findFirst();
                    pd = hInst.isPresent() ? ((Device) hInst.get().second)
                            .getAParentDevice() : null;
                    if (pd != null) {
                        // Template bounds that do not start at x=0 are shifted to start there, and
                        // the members are moved left by the same amount. The cursor then advances
                        // by that amount along the side: with startX=30 on the bottom side, the
                        // members shift left 30 and x increases by 30.
                        long startX = pd.getTemplate().getBB().left();
                        if (startX != 0) {
                            // shift the personality bounds so they start at x = 0
                            ARect adjustedR = new ARect(
                                    pd.getTemplate().getBB());
                            long width = adjustedR.width();
                            adjustedR.left(0);
                            adjustedR.right(width);
                            pd.getTemplate().setBounds(adjustedR);
                            ALog.logInfo(
                                    "adjusting " + p.getName() + " by " + startX);
                            p.getObjects()
                                    .filter(hi -> ((DevicePath) hi.first).equals(mDevicePath))
                                    .forEach(hi -> {
                                        Device d = (Device) hi.second;
                                        d.moveBy(-startX, 0);
                                    });
                            x += startX * dx;
                            y += startX * dy;
                        }
                        // The rotation turns each parent to face outward from its side: bottom 0,
                        // right 270, top 180, left 90.
                        pd.setRotate(rot);
                        pd.setMirror(mirror);
                        if (position.equals("corner") == false) {
                            pd.moveTo(x, y);

                            pd.moveBy(xAdj * pd.getLocalBB().width(),
                                    yAdj * pd.getLocalBB().height());
                            // Inset moves the parent inward from its edge: up on the bottom side,
                            // left on the right, down on the top and right on the left. The value
                            // is converted from user to internal units.
                            String insetS = (String) p.getValue("inset");
                            if (insetS != null && insetS.isEmpty() == false) {
                                double insetD = Double.parseDouble(insetS);
                                long inset = cd.getInternal(insetD);
                                if (side == 0) {// bottom
                                    pd.moveBy(0, inset);
                                }
                                else if (side == 1) {// right
                                    pd.moveBy(-inset, 0);
                                }
                                else if (side == 2) {// top
                                    pd.moveBy(0, -inset);
                                }
                                else {
                                    pd.moveBy(inset, 0);
                                }
                            }
                            // Gap moves the parent further along the walking direction of the
                            // side.
                            String gapS = (String) p.getValue("gap");
                            if (gapS != null && gapS.isEmpty() == false) {
                                double gapD = Double.parseDouble(gapS);
                                long gap = cd.getInternal(gapD);
                                if (side == 0) {// bottom
                                    pd.moveBy(gap, 0);
                                }
                                else if (side == 1) {// right
                                    pd.moveBy(0, gap);
                                }
                                else if (side == 2) {// top
                                    pd.moveBy(-gap, 0);
                                }
                                else {
                                    pd.moveBy(0, -gap);
                                }
                            }
                            // The cursor moves to the parent's far edge in the walking direction
                            // and never backward. For example, on the bottom side, with x=0 and a
                            // parent whose right edge is at 150, the next parent starts at x=150.
                            long cx, cy;
                            if (dx < 0) {
                                cx = pd.getLocalBB().left();
                            }
                            else if (dx > 0) {
                                cx = pd.getLocalBB().right();
                            }
                            else {
                                cx = x;
                            }
                            if (dy < 0) {
                                cy = pd.getLocalBB().bottom();
                            }
                            else if (dy > 0) {
                                cy = pd.getLocalBB().top();
                            }
                            else {
                                cy = y;
                            }
                            x = (dx < 0) ? Math.min(x, cx) : Math.max(x, cx);
                            y = (dy < 0) ? Math.min(y, cy) : Math.max(y, cy);
                        }
                        else if (position.equals("corner")) {
                            pd.setIsFixed(true);
                            if (i == 0) // reset x,y for corner
                            {
                                // personality for this side, place it at x,y
                                long thisX = x = xStart;
                                long thisY = y = yStart;
                                pd.moveTo(thisX, thisY);
                                x += (dx * pd.getLocalBB().width());
                                y += (dy * pd.getLocalBB().height());
                                lastW = 0;
                                lastH = 0;
                            }
                            else {
                                long thisX = xEnd;
                                long thisY = yEnd;
                                thisX += (-dx * pd.getLocalBB().width());
                                thisY += (-dy * pd.getLocalBB().height());
                                pd.moveTo(thisX, thisY);
                            }
                        }
                        lastPD = pd;
                    }
                }
                // Even sides (bottom, top) advance in x and odd sides (right, left) advance in y,
                // so room is measured along the matching axis.
                if (side % 2 == 0) {
                    requiredRoomOnSide.set(side, Math.max(
                            requiredRoomOnSide.get(side), Math.abs(x - xStart)));
                }
                else {
                    requiredRoomOnSide.set(side, Math.max(
                            requiredRoomOnSide.get(side), Math.abs(y - yStart)));
                }
            }
            ring++;
        }
        return requiredRoomOnSide;
    }

    /**
     * Keeps a character only when it is neither a space nor a tab and its value as a signed short
     * is below 128. This holds for ASCII and also for characters from U+8000 up, which become
     * negative as short.
     */
    public String deSpace(String s) {
        String r = "";
        char c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c != ' ' && c != '\t' && (short) c < 128) {
                r += s.charAt(i);
            }
        }

        return r;
    }

    /**
     * Any failure, such as a column missing from the sheet, is logged and returns an empty string.
     * Callers therefore treat absent and empty cells alike, and mCurrentItemIndex must already
     * point at the row.
     */
    protected String getColumnData(String colName) {
        try {
            return mDocument.getItemValue(mCurrentItemIndex, colName);
        }
        catch (Exception e) {
            ALog.logError(e.getMessage());
            return "";
        }
    }

    /**
     * Splits directions around ref's center by the angle to its upper-right corner, with angles in
     * degrees. For a square, that angle is 45, so the right side covers 0 to 45, top 45 to 135,
     * left 135 to 225 and bottom 225 to 315. A point straight above the center (90) returns 1.
     * Angles from 315 to 360 fall through to 0, the right side.
     */
    protected int getQuadrant(APoint2D loc, ARect ref) {
        ALine v = new ALine(ref.center(), loc);
        double av = v.getAngle();
        ALine vur = new ALine(ref.center(), ref.getUR());
        double aur = vur.getAngle();
        double alr = 360.0 - aur;
        double all = 180.0 + aur;
        double aul = 180.0 - aur;

        if (av >= 0.0 && av < aur) {
            return 0;
        }
        else if (av >= aur && av < aul) {
            return 1;
        }
        else if (av >= aul && av < all) {
            return 2;
        }
        else if (av >= all && av < alr) {
            return 3;
        }
        return 0;
    }

    /**
     * Maps the net currently on the pin through the pin's device path under the given net name.
     */
    protected void setNetThrough(HierPin dpp, String netName) {
        DevicePath dpath = dpp.getPath();
        PinInstance dp = dpp.getPin();
        Net net = dp.getNet();
        NetMap.mapThroughPath((DevicePath) dpath, net, netName);
    }

    /**
     * Compares an input spreadsheet with an output spreadsheet row by row and logs each differing
     * cell at debug level. Rows are matched on the lowercased key
     * personality_cellinstancename_addinstancename. The output file is opened for reading, not
     * written.
     */
    public static void test(String inFile, String outFile) {
        File fi = new File(inFile);
        File fo = new File(outFile);
        FileInputStream fis = null;
        FileInputStream fos = null;

        try {
            fis = new FileInputStream(fi);
            fos = new FileInputStream(fo);
        }
        catch (FileNotFoundException e) {
            ALog.logError(e, "Unable to read.");
            return;
        }
        String[] row;
        try (CSVReader readerIn = new CSVReader(new InputStreamReader(fis));
                CSVReader readerOut = new CSVReader(
                        new InputStreamReader(fos))) {

            String[] colNames = new String[] { "templatename", "width", "height",
                    "side", "pinname", "pinpersonalityname", "pintype",
                    "netname", "position", "transform", "inset", "gap",
                    "addinstancename", "addtemplatename", "addinset", "addgap",
                    "addpinname", "addpinpersonalityname", "addpintype",
                    "addtransform" };
            String[] columnsIn = readerIn.readNext();
            String[] columnsOut = readerOut.readNext();
            List<String> headerIn = new ArrayList<>();
            for (String s : columnsIn) {
                headerIn.add(s.toLowerCase());
            }
            List<String> headerOut = new ArrayList<>();
            for (String s : columnsOut) {
                headerOut.add(s.toLowerCase());
            }

            // Output rows are indexed by the same key; a later output row with an equal key
            // replaces the earlier one.
            Map<String, ArrayList<String>> mapOut = new HashMap<>();
            while ((row = readerOut.readNext()) != null) {
                ArrayList<String> a = new ArrayList<>(Arrays.asList(row));
                String personality, cellName, addCellName;
                int i = headerOut.indexOf("personality");
                personality = (i < a.size()) ? a.get(i) : "";
                i = headerOut.indexOf("cellinstancename");
                cellName = (i < a.size()) ? a.get(i) : "";
                i = headerOut.indexOf("addinstancename");
                addCellName = (i < a.size()) ? a.get(i) : "";
                String key = String.format("%s_%s_%s", personality, cellName,
                        addCellName).toLowerCase();
                mapOut.put(key, a);
            }
            // The row counter starts at 1 and is incremented before each data row, so the first
            // data row is reported as row 2, which counts the header as row 1.
            int i = 1;
            int j, k;
            String personality, cellName, addCellName, key;
            Set<String> keys = new HashSet<>();
            while ((row = readerIn.readNext()) != null) {
                i++;
                List<String> a = new ArrayList<>(Arrays.asList(row));
                int n;
                n = headerIn.indexOf("personality");
                personality = (n < a.size()) ? a.get(n) : "";
                n = headerIn.indexOf("cellinstancename");
                cellName = (n < a.size()) ? a.get(n) : "";
                n = headerIn.indexOf("addinstancename");
                addCellName = (n < a.size()) ? a.get(n) : "";
                key = String.format("%s_%s_%s", personality, cellName,
                        addCellName).toLowerCase();
                boolean existed = true;
                // Repeated input keys are numbered. The first occurrence looks up key (or key_0 if
                // key is absent), the second key_1 and the third key_2, so inputs repeated by the
                // Instances column line up with suffixed names in the output.
                if (keys.contains(key)) {
                    String m = key + "_0";
                    keys.add(m);
                    keys.remove(key);
                }
                else {
                    keys.add(key);
                    existed = false;
                }
                k = 0;
                if (keys.contains(key + "_0")) {
                    k++;
                    String kk = key + "_" + k;
                    while (keys.contains(kk)) {
                        k++;
                        kk = key + "_" + k;
                    }
                    key = kk;
                    keys.add(key);
                }
                ArrayList<String> out = mapOut.get(key);
                if (out == null && !existed) {
                    out = mapOut.get(key + "_0");
                }
                // An input row with no matching output row is logged with its AddTemplateName and
                // skipped.
                if (out == null) {
                    n = headerIn.indexOf("addtemplatename");
                    String tpl = (n < a.size()) ? a.get(n) : "";
                    ALog.logError("Can not found " + key + " addtemplate : "
                            + tpl + " on row " + i);
                    continue;
                }

                // Only the columns in colNames are compared. A column missing from either file is
                // reported and skipped for this row.
                for (j = 0; j < colNames.length; j++) {
                    int ii = headerIn.indexOf(colNames[j]);
                    int io = headerOut.indexOf(colNames[j]);
                    String ci, co;
                    if (ii < 0) {
                        ALog.logError("can not found column " + colNames[j]
                                + " in " + inFile);
                        continue;
                    }
                    if (io < 0) {
                        System.out.println("can not found column " + colNames[j]
                                + " in " + outFile);
                        continue;
                    }
                    ci = ii < a.size() ? a.get(ii) : "";
                    co = io < out.size() ? out.get(io) : "";

                    double d1 = 0, d2 = 0;
                    boolean isNum = false;
                    // Both cells are compared as numbers when both parse, with empty treated as 0,
                    // so "" and "0" match. Otherwise they are compared as text, ignoring case.
                    try {
                        d1 = (ci != null && !ci.isEmpty())
                                ? Double.parseDouble(ci) : 0;
                        d2 = (co != null && !co.isEmpty())
                                ? Double.parseDouble(co) : 0;
                        isNum = true;
                    }
                    catch (NumberFormatException e) {
                    }

                    if ((isNum && (d1 != d2))
                            || (!isNum && ci != null
                                    && !ci.equalsIgnoreCase(co))) {
                        String s = String.format(
                                "!= : column: %s row: %d in: %s out %s",
                                colNames[j], i, ci, co);
                        ALog.logDebug(s);
                    }

                }
            }
        }
        catch (IOException e) {
            ALog.logError(e, "Error reading input file.");
            return;
        }
    }

}
