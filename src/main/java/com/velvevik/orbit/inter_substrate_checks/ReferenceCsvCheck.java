/*
 * Checks the pin maps listed in CSV files, one file per contact layer, against the design database
 * and against each other, recording each outcome in the inherited mViolations or mValidations
 * list. Callers register files with addCsvFile and then call execute, which runs six checks in a
 * fixed order. checkInput reads every CSV row and resolves its pins and nets; only rows with no
 * errors become ReferencePinMap entries held by the owning ContactLayerCsvPinMap, and each later
 * check reads those entries. Each ViolationType has a result class and a Violation subclass that
 * marks the result as failed.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.automation.pinMap.PinMapCsvReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds one ContactLayerCsvPinMap per registered file and fills the shared result lists when
 * execute runs.
 */
public class ReferenceCsvCheck extends PinMapCheck.Check {

    /**
     * One entry per addCsvFile call, kept in call order; nothing removes duplicates, so one layer
     * added twice gives two entries.
     */
    private List<ContactLayerCsvPinMap> mContactLayerCsvPinMap = new LinkedList<>();

    public ReferenceCsvCheck(Db db) {
        super(db);
        mName = "Reference Compare";
        mCheckType = PinMapCheck.CheckType.REFERENCE_COMPARE;
    }

    /**
     * Only records the layer and file name; the file is read later, when checkInput runs.
     */
    public void addCsvFile(ContactLayer contactLayer, String fileName) {
        mContactLayerCsvPinMap.add(new ContactLayerCsvPinMap(contactLayer, fileName));
    }

    @Override
    public void reset() {
        // Clears each layer's accepted reference pin maps after the base reset, so a later execute
        // starts from no rows; the CSV rows themselves are re-read by checkInput.
        super.reset();
        mContactLayerCsvPinMap.forEach(ContactLayerCsvPinMap::reset);
    }

    @Override
    public List<ContactLayer> getContactLayers() {
        // One contact layer per registered file, in registration order, with duplicates kept.
        return mContactLayerCsvPinMap.stream()
                .map(ContactLayerCsvPinMap::getContactLayer)
                .collect(Collectors.toList());
    }

    @Override
    public void execute() {
        // checkInput must run first because it fills the reference pin maps that the other five
        // checks iterate; without it they would see empty lists.
        this.checkInput();
        this.checkPinCountMismatch();
        this.checkFloatingPin();
        this.checkPinContactLayer();
        this.checkPinNet();
        this.checkRefVsDb();
        ALog.logDebug("Reference compare checking complete.");
    }

    /**
     * For every registered file, imports the rows and checks both sides of each row: the pin path,
     * the pin name and the optional net name. Any error on either side makes the whole row a
     * CsvInputViolation carrying the error flags. A row that passes is added as a validation and
     * as a ReferencePinMap for its layer.
     */
    protected void checkInput() {
        for (ContactLayerCsvPinMap contactLayerCsvPinMap : mContactLayerCsvPinMap) {
            // Each run builds a new reader and replaces this layer's previously imported rows.
            contactLayerCsvPinMap.importCsvPinMap();

            DevicePath contactDevPathA = contactLayerCsvPinMap.getContactDevPathA();
            DevicePath contactDevPathB = contactLayerCsvPinMap.getContactDevPathB();

            for (PinMapCsvReader.CsvPinMap csvPinMap : contactLayerCsvPinMap.getCsvPinMaps()) {
                boolean violated = false;
                // The result starts out validated; if any error is found, its flags are copied
                // into a CsvInputViolation and this object is discarded.
                CsvInputResult result = new CsvInputResult(csvPinMap, true);

                // check pin A
                HierInst<PinTemplate> hierPinA = this.findHierPin(contactDevPathA, csvPinMap.getPinPathA(), csvPinMap.getPinA());
                // A null result means the path string could not be resolved under the contact
                // device; a non-null result with a null pin means the path resolved but no pin of
                // that name was found there.
                if (hierPinA == null) {
                    violated = true;
                    result.addErrorPath(csvPinMap.getPinPathA());
                    result.setPinPathAError(true);
                } else if (hierPinA.getSecond() == null) {
                    violated = true;
                    result.addErrorPinOnPath(csvPinMap.getPinA(), csvPinMap.getPinPathA());
                    result.setPinAError(true);
                }
                String netAName = csvPinMap.getNetA();
                DeviceTemplate contactDevTA = contactDevPathA.getDeviceTemplate();
                // A null, empty or whitespace-only name such as "  " counts as no net and is not
                // looked up.
                boolean isEmptyNetA = netAName == null || netAName.isEmpty() || netAName.isBlank();
                // The net is looked up only on side A's contact device template, not on the
                // sub-device that owns the pin.
                Net netA = isEmptyNetA ? null : contactDevTA.getNet(netAName);
                // A missing net name is not an error: netA stays null, and checkPinNet later
                // compares that null with the pin's net.
                if (!isEmptyNetA && netA == null) {
                    violated = true;
                    result.setNetAError(true);
                }

                // check pin B
                HierInst<PinTemplate> hierPinB = this.findHierPin(contactDevPathB, csvPinMap.getPinPathB(), csvPinMap.getPinB());
                if (hierPinB == null) {
                    violated = true;
                    result.addErrorPath(csvPinMap.getPinPathB());
                    result.setPinPathBError(true);
                } else if (hierPinB.getSecond() == null) {
                    violated = true;
                    result.addErrorPinOnPath(csvPinMap.getPinB(), csvPinMap.getPinPathB());
                    result.setPinBError(true);
                }
                String netBName = csvPinMap.getNetB();
                DeviceTemplate contactDevTB = contactDevPathB.getDeviceTemplate();
                boolean isEmptyNetB = netBName == null || netBName.isEmpty() || netBName.isBlank();
                Net netB = isEmptyNetB ? null : contactDevTB.getNet(netBName);
                if (!isEmptyNetB && netB == null) {
                    violated = true;
                    result.setNetBError(true);
                }

                // An error on either side rejects the whole row, so only rows clean on both sides
                // reach the later checks.
                if (violated) {
                    mViolations.add(new CsvInputViolation(csvPinMap, result));
                } else {
                    mValidations.add(result);
                    // At this point both HierInst values are non-null and carry a non-null pin,
                    // which the later checks rely on.
                    contactLayerCsvPinMap.addReferencePinMap(hierPinA, netA, hierPinB, netB);
                }
            }
        }
    }

    /**
     * Resolves a pin named in the CSV relative to a contact device, first descending by the
     * optional path string. It returns null if that path cannot be resolved, and a HierInst with a
     * null pin if the device exists but no pin was found. Otherwise it returns the pin with a path
     * running from the contact device down to the device that owns it.
     */
    private HierInst<PinTemplate> findHierPin(DevicePath contactDevPath, String pinPathStr,
                                              String pinName) {
        DevicePath pinPath = contactDevPath;
        // A null or empty path string means the pin is searched for on the contact device itself.
        if (pinPathStr != null && !pinPathStr.isEmpty()) {
            pinPath = contactDevPath.addPath(pinPathStr);
            // A null from addPath is treated as an unresolvable path and reported by the caller as
            // a path error.
            if (pinPath == null) {
                return null;
            }
        }

        // The search runs on the template that the path resolved to, so getPin returns a path
        // relative to that template.
        HierInst<PinTemplate> hierPin = this.getPin(pinPath.getDeviceTemplate(), pinName);
        if (hierPin == null) {
            return HierInst.create(pinPath, null);
        } else if (!hierPin.getPath().isEmpty()) {
            pinPath = pinPath.addPath(hierPin.getPath());
        }
        return HierInst.create(pinPath, hierPin.getSecond());
    }

    /**
     * Tries four sources in a fixed order, and the first non-null result wins: a pin template on
     * this device, a child pin device with the name, a named pin on any descendant, and a
     * descendant pin device with the name. An earlier source therefore shadows a later one that
     * uses the same name.
     */
    private HierInst<PinTemplate> getPin(DeviceTemplate devT, String pinName) {
        HierInst<PinTemplate> hierPin = this.getPinFromPinTemplate(devT, pinName);
        if (hierPin == null) {
            hierPin = this.getPinFromDevice(devT, pinName);
        }
        if (hierPin == null) {
            hierPin = this.getPinFromDescendantPin(devT, pinName);
        }
        if (hierPin == null) {
            hierPin = this.getPinFromDescendantDevice(devT, pinName);
        }
        return hierPin;
    }

    /**
     * Direct pin of the template; the path holds only the template itself.
     */
    private HierInst<PinTemplate> getPinFromPinTemplate(DeviceTemplate devT, String pinName) {
        PinTemplate pin = devT.getPinByName(pinName);
        if (pin == null) {
            return null;
        }
        return HierInst.create(new DevicePath(devT), pin);
    }

    private HierInst<PinTemplate> getPinFromDevice(DeviceTemplate devT, String pinName) {
        // A child device with this name counts only if it is a pin device; the first pin of its
        // template stands for it.
        Device pinDev = devT.getChild(pinName);
        if (pinDev == null || !pinDev.isPin()) {
            return null;
        }
        PinTemplate pin = pinDev.getTemplate().getPin1();
        if (pin == null) {
            return null;
        }
        return HierInst.create(new DevicePath(devT, pinDev), pin);
    }

    private HierInst<PinTemplate> getPinFromDescendantPin(DeviceTemplate devT, String pinName) {
        // Searches every descendant path on the substrate for a pin template with this name;
        // findAny does not promise which match is returned when several descendants carry that
        // name.
        return devT.getDescendantOnSubstrate().stream()
                .map(path -> {
                    DeviceTemplate dt = path.getDeviceTemplate();
                    PinTemplate pt = dt.getPinByName(pinName);
                    return pt == null ? null : new HierInst<PinTemplate>(path, pt);
                })
                .filter(Objects::nonNull)
                .findAny()
                .orElse(null);
    }

    /**
     * Matches descendant pin devices by device name, skipping any whose template has no first pin,
     * and returns the device path with that first pin.
     */
    private HierInst<PinTemplate> getPinFromDescendantDevice(DeviceTemplate devT, String pinName) {
        return devT.getDescendantOnSubstrate().stream()
                .filter(devPath -> devPath.isPin() &&
                        devPath.getDevice().getName().equals(pinName) &&
                        devPath.getDeviceTemplate().getPin1() != null)
                .map(devPath -> HierInst.create(devPath, devPath.getDeviceTemplate().getPin1()))
                .findAny()
                .orElse(null);
    }

    /**
     * Groups the accepted reference pin maps from all files by pin, counting each side of each
     * map. A pin used by two or more maps becomes one violation listing all of them, and a pin
     * used once becomes one validation. For example, rows P-Q and P-R give P a count of two, which
     * is a violation, while Q and R are each validated. A pin that appears on both sides of one
     * map is counted twice.
     */
    protected void checkPinCountMismatch() {
        HashMap<HierInst<PinTemplate>, LinkedList<ReferencePinMap>> pin2TestedPinMap = new HashMap<>();
        for (ContactLayerCsvPinMap contactLayerCsvPinMap : mContactLayerCsvPinMap) {
            for (ReferencePinMap refPinMap : contactLayerCsvPinMap.getReferencePinMaps()) {
                HierInst<PinTemplate> hierPinA = refPinMap.getHierPinA();
                LinkedList<ReferencePinMap> pinMapWithPinA = pin2TestedPinMap.get(hierPinA);
                if (pinMapWithPinA == null) {
                    pinMapWithPinA = new LinkedList<>();
                    pin2TestedPinMap.put(hierPinA, pinMapWithPinA);
                }
                pinMapWithPinA.add(refPinMap);

                HierInst<PinTemplate> hierPinB = refPinMap.getHierPinB();
                LinkedList<ReferencePinMap> pinMapWithPinB = pin2TestedPinMap.get(hierPinB);
                if (pinMapWithPinB == null) {
                    pinMapWithPinB = new LinkedList<>();
                    pin2TestedPinMap.put(hierPinB, pinMapWithPinB);
                }
                pinMapWithPinB.add(refPinMap);
            }

        }
        // HashMap iteration order decides the order of these results, so they do not follow CSV
        // order.
        for (Map.Entry<HierInst<PinTemplate>, LinkedList<ReferencePinMap>> entry : pin2TestedPinMap.entrySet()) {
            LinkedList<ReferencePinMap> pinMapWithPin = entry.getValue();
            // Every list in the map has at least one entry, so the two branches cover all keys.
            if (pinMapWithPin.size() >= 2) {
                mViolations.add(new CsvPinCountMismatchViolation(entry.getKey(), pinMapWithPin));
            } else if (pinMapWithPin.size() == 1){
                mValidations.add(new CsvPinCountMismatchResult(entry.getKey(), pinMapWithPin, true));
            }
        }

    }

    /**
     * Works in two passes over the registered layers. The first pass adds a validation for each
     * reference map with a pin on its layer's side-A or side-B pin list. The second pass collects
     * every pin named in any map, then reports each listed pin that is in no map and overlaps the
     * opposite contact device's extent.
     */
    protected void checkFloatingPin() {
        // get pins on contact layer with pin map from csv
        HashSet<HierInst<PinTemplate>> csvPinMap = new HashSet<>();
        // A plain copy of the registration list, walked by both passes below.
        List<ContactLayerCsvPinMap> clPinMaps = mContactLayerCsvPinMap
                .stream()
                .collect(Collectors.toList());
        clPinMaps.forEach(
                clPinMap -> {
                    ContactLayer contactLayer = clPinMap.getContactLayer();
                    Set<HierInst<PinTemplate>> pinsOnContactLayerA = contactLayer.getPinOnContactLayerA().stream()
                            .collect(Collectors.toSet());
                    Set<HierInst<PinTemplate>> pinsOnContactLayerB = contactLayer.getPinOnContactLayerB().stream()
                            .collect(Collectors.toSet());
                    List<ReferencePinMap> refPinMaps = clPinMap.getReferencePinMaps();
                    for (ReferencePinMap refPinMap : refPinMaps) {
                        // One side being on the layer's pin list is enough for a validation; a map
                        // with neither side listed adds no floating-pin result.
                        if (pinsOnContactLayerA.contains(refPinMap.getHierPinA()) ||
                                pinsOnContactLayerB.contains(refPinMap.getHierPinB())) {
                            mValidations.add(new CsvFloatingPinResult(refPinMap, true));
                        }
                    }
                });

        // report pins on a contact layer that overlap the other device but have no pin map in the csv
        clPinMaps.forEach(clPinMap -> {
            // The set gathers both sides from every file, so a pin mapped in any file is not
            // reported as unmapped in another.
            clPinMap.getReferencePinMaps().stream().forEach(
                    refPinMap -> {
                        csvPinMap.add(refPinMap.getHierPinA());
                        csvPinMap.add(refPinMap.getHierPinB());
                    });
        });
        for (ContactLayer contactLayer : this.getContactLayers()) {
                // Side-A pins are tested for overlap against device B, and side-B pins against
                // device A.
                contactLayer.getPinOnContactLayerA().stream()
                        .filter(hierPin -> !csvPinMap.contains(hierPin))
                        .filter(hierPin -> isPinIntersectDevice(contactLayer.getDevicePathB(), hierPin))
                        .forEach(hierPin -> {
                                    // The placeholder map carries only side A, and the result's
                                    // getters pick whichever side is non-null.
                                    mViolations.add(new CsvFloatingPinViolation(new ReferencePinMap(contactLayer, hierPin, null, null, null)));
                            }
                        );
                contactLayer.getPinOnContactLayerB().stream()
                        .filter(hierPin -> !csvPinMap.contains(hierPin))
                        .filter(hierPin -> isPinIntersectDevice(contactLayer.getDevicePathA(), hierPin))
                        .forEach(hierPin -> {
                                    // The placeholder map carries only side B; side A and both
                                    // nets are null.
                                    mViolations.add(new CsvFloatingPinViolation(new ReferencePinMap(contactLayer, null, null, hierPin, null)));
                            }
                        );
            }
    }

    /**
     * True when the device's extent meets the pin's world bounds computed along the pin's own
     * path; any overlap counts.
     */
    protected boolean isPinIntersectDevice(DevicePath devPath, HierInst<PinTemplate> hierPin) {
        AGeom devGeom = devPath.getExtent();
        AGeom pinGeom = hierPin.getSecond().getWorldBoundsForDP(hierPin.getPath());
        return devGeom.intersects(pinGeom);
    }

    /**
     * Every accepted reference map yields exactly one pin-layer result, either a violation or a
     * validation.
     */
    protected void checkPinContactLayer() {
        for (ContactLayerCsvPinMap contactLayerCsvPinMap : mContactLayerCsvPinMap) {
            for (ReferencePinMap refPinMap : contactLayerCsvPinMap.getReferencePinMaps()) {
                if (!this.isPinOnContactLayer(refPinMap)) {
                    mViolations.add(new CsvPinLayerViolation(refPinMap));
                } else {
                    mValidations.add(new CsvPinLayerResult(refPinMap, true));
                }
            }
        }
    }

    /**
     * Both pins need at least one shape on their side's contact layer; hasNext tests for a first
     * shape without collecting the rest.
     */
    protected boolean isPinOnContactLayer(ReferencePinMap refPinMap) {
        Layer layerA = refPinMap.getLayerA();
        Layer layerB = refPinMap.getLayerB();
        return refPinMap.getPinA().getShapesOnLayer(layerA).hasNext()
                && refPinMap.getPinB().getShapesOnLayer(layerB).hasNext();
    }

    // check pin net
    private void checkPinNet() {
        // Flattened across all files, keeping duplicates, so a repeated row is checked and
        // reported twice.
        List<ReferencePinMap> refPinMaps = mContactLayerCsvPinMap.stream().flatMap(
                clPinMap -> clPinMap.getReferencePinMaps().stream()
        ).collect(Collectors.toList());
        for (ReferencePinMap refPinMap : refPinMaps) {
            // Nets are compared by identity. A blank CSV net is null, so it matches only when the
            // pin's net resolves to no top-level net: a blank CSV entry against a pin whose
            // topmost net is N is a violation on that side.
            if (refPinMap.getPinNetA() != refPinMap.getRefNetA() || refPinMap.getPinNetB() != refPinMap.getRefNetB()) {
                mViolations.add( new CsvPinNetViolation(refPinMap));
            } else {
                mValidations.add(new CsvPinNetResult(refPinMap, true));
            }
        }
    }

    // check ref pin map vs db content and determine whether a reference pin is removed or added
    protected void checkRefVsDb() {
        // map pins in db to a reference pin map
        Map<ReferencePinMap, PinMap> ref2dbPinMaps = this.getContactLayers().stream()
                .flatMap(contactLayer -> PinMap.get(contactLayer).stream())
                .collect(Collectors.toMap(
                        pinMap -> new ReferencePinMap(pinMap.getHierPinA(), pinMap.getHierPinB()),
                        pinMap -> pinMap
                ));

        // Set membership uses ReferencePinMap equality, so repeated rows and rows with their sides
        // swapped collapse into one entry. The database map above is built with two-argument
        // toMap, which throws IllegalStateException if two database pin maps join the same two
        // pins in either order.
        Set<ReferencePinMap> refPinMaps = mContactLayerCsvPinMap.stream().flatMap(
                clPinMap -> clPinMap.getReferencePinMaps().stream()
        ).collect(Collectors.toSet());

        // Removed covers database maps with no CSV row; added covers CSV rows with no database
        // map. Both use the same unordered pin-pair equality.
        this.checkRefVsDbRemoved(ref2dbPinMaps, refPinMaps);
        this.checkRefVsDbAdded(ref2dbPinMaps, refPinMaps);
    }

    /**
     * Each database pin map gives one result: a validation when the CSV set holds the same pin
     * pair, otherwise a REMOVED violation.
     */
    protected void checkRefVsDbRemoved(Map<ReferencePinMap, PinMap> dbPinMaps, Set<ReferencePinMap> refPinMaps) {
        for (Map.Entry<ReferencePinMap, PinMap> entry : dbPinMaps.entrySet()) {
            ReferencePinMap refPinMap = entry.getKey();
            if (refPinMaps.contains(refPinMap)) {
                // The lookup returns the entry's own value, since the key comes from this same
                // map.
                mValidations.add(new CsvRemovedResult(dbPinMaps.get(refPinMap), true));
            } else {
                mViolations.add(new CsvRemovedViolation(dbPinMaps.get(refPinMap)));
            }
        }
    }

    /**
     * Each distinct CSV pin pair gives one result: a validation when the database has the pair,
     * otherwise an ADDED violation.
     */
    protected void checkRefVsDbAdded(Map<ReferencePinMap, PinMap> dbPinMaps, Set<ReferencePinMap> refPinMaps) {
        for (ReferencePinMap refPinMap : refPinMaps) {
            if (dbPinMaps.containsKey(refPinMap)) {
                mValidations.add(new CsvAddedResult(refPinMap, true));
            } else {
                mViolations.add(new CsvAddedViolation(refPinMap));
            }
        }
    }


    /**
     * Joins a contact layer with its CSV file, the raw rows read from that file, and the rows
     * accepted by checkInput.
     */
    public static class ContactLayerCsvPinMap {
        private final ContactLayer mContactLayer;
        private final String mFileName;
        /**
         * Null until importCsvPinMap runs, so getCsvPinMaps returns null before the first
         * checkInput.
         */
        private List<PinMapCsvReader.CsvPinMap> mCsvPinMaps;
        /**
         * Filled only through addReferencePinMap during checkInput and emptied by reset.
         */
        private List<ReferencePinMap> mReferencePinMaps = new LinkedList<>();

        public ContactLayerCsvPinMap(ContactLayer contactLayer, String fileName) {
            mContactLayer = contactLayer;
            mFileName = fileName;
        }

        public void reset() {
            mReferencePinMaps.clear();
        }

        public void addReferencePinMap(HierInst<PinTemplate> hierPinA, Net netA,
                                       HierInst<PinTemplate> hierPinB, Net netB) {
            // Attaches this layer so that later checks can reach its contact layers and device
            // paths from each map.
            mReferencePinMaps.add(new ReferencePinMap(mContactLayer, hierPinA, netA, hierPinB, netB));
        }

        /**
         * Private, but the enclosing check can still call it, because Java lets an outer class use
         * a nested class's private members.
         */
        private void importCsvPinMap() {
            PinMapCsvReader reader = new PinMapCsvReader(mContactLayer);
            reader.importCsvPinMap(mFileName);
            mCsvPinMaps = reader.getCsvPinMaps();
        }

        public ContactLayer getContactLayer() {
            return mContactLayer;
        }

        public DevicePath getContactDevPathA() {
            return mContactLayer.getDevicePathA();
        }

        public DevicePath getContactDevPathB() {
            return mContactLayer.getDevicePathB();
        }

        public DeviceTemplate getContactDevTA() {
            return mContactLayer.getDeviceTemplateA();
        }

        public DeviceTemplate getContactDevTB() {
            return mContactLayer.getDeviceTemplateB();
        }

        public List<PinMapCsvReader.CsvPinMap> getCsvPinMaps() {
            return mCsvPinMaps;
        }

        public List<ReferencePinMap> getReferencePinMaps() {
            return mReferencePinMaps;
        }

    }

    /**
     * One resolved pin pair with the nets written in the CSV; equality ignores side order, the
     * contact layer and the nets.
     */
    public static class ReferencePinMap {
        private final ContactLayer contactLayer;
        private final HierInst<PinTemplate> hierPinA;
        private final Net netA;
        private final HierInst<PinTemplate> hierPinB;
        private final Net netB;

        /**
         * Used to build lookup keys for database pin maps, with no contact layer and no nets.
         * Methods that reach the contact layer, such as getLayerA or getPinNetA, need a non-null
         * layer, so these keys serve only for equality and hashing.
         */
        ReferencePinMap(HierInst<PinTemplate> hierPinA, HierInst<PinTemplate> hierPinB) {
            this(null, hierPinA, null, hierPinB, null);
        }

        public ReferencePinMap(ContactLayer contactLayer, HierInst<PinTemplate> hierPinA, Net netA,
                               HierInst<PinTemplate> hierPinB, Net netB) {
            this.contactLayer = contactLayer;
            this.hierPinA = hierPinA;
            this.netA = netA;
            this.hierPinB = hierPinB;
            this.netB = netB;
        }

        public ContactLayer getContactLayer() {
            return this.contactLayer;
        }

        public DevicePath getContactDevPathA() {
            return this.contactLayer.getDevicePathA();
        }

        public Layer getLayerA() {
            return this.contactLayer.getContactLayerA();
        }

        public DevicePath getContactDevPathB() {
            return this.contactLayer.getDevicePathB();
        }

        public Layer getLayerB() {
            return this.contactLayer.getContactLayerB();
        }

        public DevicePath getPinPathA() {
            return hierPinA.getPath();
        }

        public DevicePath getPinPathB() {
            return hierPinB.getPath();
        }

        public PinTemplate getPinA() {
            return hierPinA.getSecond();
        }

        public PinTemplate getPinB() {
            return hierPinB.getSecond();
        }

        public HierInst<PinTemplate> getHierPinA() {
            return hierPinA;
        }

        public HierInst<PinTemplate> getHierPinB() {
            return hierPinB;
        }

        public Net getRefNetA() {
            return netA;
        }

        public Net getRefNetB() {
            return netB;
        }

        /**
         * Follows the pin's net up the path from the contact device with NetMap.getTopmostNet. The
         * result counts only if it belongs to that path's root template; otherwise this returns
         * null, so a net that ends below the contact device compares as no net.
         */
        public Net getPinNetA() {
            DevicePath pinPathFromContactDev = this.getPinPathAFromContactDev();
            Net topmostNet = NetMap.getTopmostNet(this.getPinA().getNet(), pinPathFromContactDev);
            return topmostNet.getDeviceTemplate() == pinPathFromContactDev.getRoot() ? topmostNet : null;
        }

        /**
         * A pin path already rooted at the contact device template is used unchanged; otherwise it
         * is re-anchored at that template.
         */
        public DevicePath getPinPathAFromContactDev() {

            return this.getPinPathA().getRoot() == this.getContactDevPathA().getDeviceTemplate()
                    ? this.getPinPathA() : this.getPinPathA().getRelativePathFromAnchor(this.getContactDevPathA().getDeviceTemplate());
        }

        /**
         * Side-B counterpart of getPinNetA, using side B's path re-anchored at contact device B.
         */
        public Net getPinNetB() {
            DevicePath pinPathFromContactDev = this.getPinPathBFromContactDev();
            Net topmostNet = NetMap.getTopmostNet(this.getPinB().getNet(), pinPathFromContactDev);
            return topmostNet.getDeviceTemplate() == pinPathFromContactDev.getRoot() ? topmostNet : null;
        }

        public DevicePath getPinPathBFromContactDev() {
            return this.getPinPathB().getRoot() == this.getContactDevPathB().getDeviceTemplate()
                    ? this.getPinPathB() : this.getPinPathB().getRelativePathFromAnchor(this.getContactDevPathB().getDeviceTemplate());
        }

        @Override
        public String toString() {
            // Formats as path A, pin A, a dash, then path B and pin B; side A uses getAFullPath
            // and side B uses the path's toString.
            return String.format("%s.%s - %s.%s", this.getPinPathA().getAFullPath(), this.getPinA().getName(),
                    this.getPinPathB().toString(), this.getPinB().getName());
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ReferencePinMap)) {
                return false;
            } else if (obj == this) {
                return true;
            } else {
                ReferencePinMap refPinMap = (ReferencePinMap) obj;
                // Unordered comparison: the pair (P, Q) equals (Q, P), and the contact layer and
                // nets play no part.
                return (hierPinA.equals(refPinMap.hierPinA) && hierPinB.equals(refPinMap.hierPinB)) ||
                        (hierPinA.equals(refPinMap.hierPinB) && hierPinB.equals(refPinMap.hierPinA));
            }
        }

        @Override
        public int hashCode() {
            // XOR does not depend on order, so swapped pairs hash alike, as equals requires; a pin
            // paired with itself hashes to zero.
            return hierPinA.hashCode() ^ hierPinB.hashCode();
        }
    }

    /**
     * Kinds of result, each with the display label returned through CsvResult.getText.
     */
    public enum ViolationType {
        INPUT("Error Input"),
        FLOATING_PIN("Pin Unmapped"),
        PIN_COUNT_MISMATCH("Pin Count Mismatch"),
        PIN_LAYER("Pin Layer"),
        PIN_NET("Pin Net"),
        REMOVED("Pin Map Removed"),
        ADDED("Pin Map Added");

        String name;

        ViolationType(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Base of all result types in this check; each subclass constructor sets mViolationType, and
     * getText returns that type's label.
     */
    public static abstract class CsvResult implements PinMapCheck.CheckResult {
        ViolationType mViolationType;

        public ViolationType getViolationType() {return mViolationType; }

        @Override
        public String getText() { return mViolationType.getName(); }
    }

    /**
     * Failed input row; isValidated reports false, and isFixed always reports false.
     */
    public static class CsvInputViolation extends CsvInputResult implements PinMapCheck.Violation {
        CsvInputViolation(PinMapCsvReader.CsvPinMap csvPinMap) {
            super(csvPinMap, false);
        }

        /**
         * Copies the six error flags from the checked result onto a new result marked not
         * validated.
         */
        CsvInputViolation(PinMapCsvReader.CsvPinMap csvPinMap, CsvInputResult result) {
            super(csvPinMap, false);
            this.isNetAError = result.isNetAError;
            this.isNetBError = result.isNetBError;
            this.isPinAError = result.isPinAError;
            this.isPinBError = result.isPinBError;
            this.isPinPathAError = result.isPinPathAError;
            this.isPinPathBError = result.isPinPathBError;
        }

        @Override
        public boolean isFixed() {
            return false;
        }
    }

    /**
     * Outcome of checking one CSV row, with one flag per failing part on each side.
     */
    public static class CsvInputResult extends CsvResult {
        PinMapCsvReader.CsvPinMap csvPinMap;
        boolean isPinPathAError = false;
        boolean isPinAError = false;
        boolean isNetAError = false;
        boolean isPinPathBError = false;
        boolean isPinBError = false;
        boolean isNetBError = false;
        /**
         * Receives one path string per side whose path failed, so at most two entries per row.
         */
        LinkedList<String> errorPath = new LinkedList<>();
        /**
         * Each pair holds the pin name first and then the path string it was searched under.
         */
        LinkedList<APair<String, String>> errorPinOnPath = new LinkedList<>();
        protected boolean isValidated;

        CsvInputResult(PinMapCsvReader.CsvPinMap csvPinMap, boolean isValidated) {
            mViolationType = ViolationType.INPUT;
            this.csvPinMap = csvPinMap;
            this.isValidated = isValidated;
        }

        void addErrorPath(String pathStr) {
            errorPath.add(pathStr);
        }

        void addErrorPinOnPath(String pinStr, String pathStr) {
            errorPinOnPath.add(new APair<>(pinStr, pathStr));
        }

        void setPinPathAError(boolean error) {
            this.isPinPathAError = error;
        }
        void setPinAError(boolean error) {
            this.isPinAError = error;
        }
        void setNetAError(boolean error) {
            this.isNetAError = error;
        }
        void setPinPathBError(boolean error) {
            this.isPinPathBError = error;
        }
        void setPinBError(boolean error) {
            this.isPinBError = error;
        }
        void setNetBError(boolean error) {
            this.isNetBError = error;
        }


        @Override
        public boolean isValidated() {
            return isValidated;
        }

        public PinMapCsvReader.CsvPinMap getPinMap() { return csvPinMap; }

        public List<String> getErrorPath() {
            return errorPath;
        }

        public List<APair<String, String>> getErrorPinOnPath() { return errorPinOnPath; }

        public Boolean isPinPathAError() { return isPinPathAError; }

        public Boolean isPinAError() { return isPinAError; }

        public Boolean isNetAError() { return isNetAError; }

        public Boolean isPinPathBrror() { return isPinPathBError; }

        public Boolean isPinBError() { return isPinBError; }

        public Boolean isNetBError() { return isNetBError; }
    }

    /**
     * Unmapped pin; it holds a map with only one side set, and isFixed always reports false.
     */
    public static class CsvFloatingPinViolation extends CsvFloatingPinResult implements PinMapCheck.Violation {

        CsvFloatingPinViolation(ReferencePinMap refPinMap) {
            super(refPinMap, false);
        }

        @Override
        public boolean isFixed() {
            return false;
        }
    }

    /**
     * Wraps a reference map; for a violation exactly one side is set, so each getter below
     * tolerates a null side.
     */
    public static class CsvFloatingPinResult extends CsvResult {

        ReferencePinMap refPinMap;
        protected boolean isValidated;

        CsvFloatingPinResult(ReferencePinMap refPinMap, boolean isValidated) {
            mViolationType = ViolationType.FLOATING_PIN;
            this.refPinMap = refPinMap;
            this.isValidated = isValidated;

        }

        @Override
        public boolean isValidated() {
            return isValidated;
        }

        public HierInst<PinTemplate> getHierPin() {
            // Side A is preferred whenever it is present.
            return refPinMap.getHierPinA() != null ? refPinMap.getHierPinA() : refPinMap.getHierPinB();
        }

        public ContactLayer getContactLayer() {
            return refPinMap.getContactLayer();
        }

        public DevicePath getDevPathA() {
            return getContactLayer().getDevicePathA();
        }

        public Layer getLayerA() {
            return getContactLayer().getContactLayerA();
        }

        public DevicePath getPinPathA() {
            // Null when the map has no side A.
            return refPinMap.getHierPinA() != null ? refPinMap.getHierPinA().getPath() : null;
        }

        public DevicePath getPinPathAFromContactDev() {
            DevicePath pinPath = this.getPinPathA();
            // A null path passes through; otherwise it is re-anchored at contact device A unless
            // it is already rooted there.
            if (pinPath == null || pinPath.getRoot() == this.getDevPathA().getDeviceTemplate())
                return pinPath;
            else
                return pinPath.getRelativePathFromAnchor(this.getDevPathA().getDeviceTemplate());
        }

        public PinTemplate getPinA() {
            return refPinMap.getHierPinA() != null ? refPinMap.getHierPinA().getSecond() : null;
        }

        public DevicePath getDevPathB() {
            return getContactLayer().getDevicePathB();
        }

        public Layer getLayerB() {
            return getContactLayer().getContactLayerB();
        }

        public DevicePath getPinPathB() {
            return refPinMap.getHierPinB() != null ? refPinMap.getHierPinB().getPath() : null;
        }

        public DevicePath getPinPathBFromContactDev() {
            DevicePath pinPath = this.getPinPathB();
            // Same rule as side A, against contact device B.
            if (pinPath == null || pinPath.getRoot() == this.getDevPathB().getDeviceTemplate())
                return pinPath;
            else
                return pinPath.getRelativePathFromAnchor(this.getDevPathB().getDeviceTemplate());
        }

        public PinTemplate getPinB() {
            return refPinMap.getHierPinB() != null ? refPinMap.getHierPinB().getSecond() : null;
        }
    }

    /**
     * Pin lacking a shape on its contact layer; isFixed always reports false.
     */
    public static class CsvPinLayerViolation extends CsvPinLayerResult implements PinMapCheck.Violation {

        CsvPinLayerViolation(ReferencePinMap pinMap) {
            super(pinMap, false);
        }

        @Override
        public boolean isFixed() {
            return false;
        }
    }

    /**
     * Outcome of the shape-on-contact-layer test for one reference map.
     */
    public static class CsvPinLayerResult extends CsvResult {

        ReferencePinMap refPinMap;
        protected boolean isValdated;

        CsvPinLayerResult(ReferencePinMap pinMap, boolean isValidated) {
            mViolationType = ViolationType.PIN_LAYER;
            this.refPinMap = pinMap;
            this.isValdated = isValidated;
        }

        @Override
        public boolean isValidated() {
            return isValdated;
        }

        public ReferencePinMap getPinMap() { return refPinMap; }
    }

    /**
     * Pin used by two or more reference maps; isFixed always reports false.
     */
    public static class CsvPinCountMismatchViolation extends CsvPinCountMismatchResult implements PinMapCheck.Violation {

        CsvPinCountMismatchViolation(HierInst<PinTemplate> hierPin, LinkedList<ReferencePinMap> refPinMaps) {
            super(hierPin, refPinMaps, false);
        }

        @Override
        public boolean isFixed() {
            return false;
        }
    }

    /**
     * Per-pin result that keeps every map using the pin, plus the contact device and layer of the
     * side the pin is on.
     */
    public static class CsvPinCountMismatchResult extends CsvResult {

        private final HierInst<PinTemplate> hierPin;
        private final LinkedList<ReferencePinMap> refPinMaps;
        private final DevicePath contactDevPath;
        private final Layer contactLayer;
        protected boolean isValidated;

        CsvPinCountMismatchResult(HierInst<PinTemplate> hierPin, LinkedList<ReferencePinMap> refPinMaps, boolean isValidated) {
            mViolationType = ViolationType.PIN_COUNT_MISMATCH;
            this.hierPin = hierPin;
            this.refPinMaps = refPinMaps;
            this.isValidated = isValidated;
            // The first map decides the side: if its pin A equals this pin, side A's device and
            // layer are used, otherwise side B's. The list is never empty here, since only
            // non-empty lists are passed in.
            ReferencePinMap refPinMap = refPinMaps.getFirst();
            if (refPinMap.getHierPinA().equals(hierPin)) {
                contactDevPath = refPinMap.getContactDevPathA();
                contactLayer = refPinMap.getLayerA();
            } else {
                contactDevPath = refPinMap.getContactDevPathB();
                contactLayer = refPinMap.getLayerB();
            }

        }

        @Override
        public boolean isValidated() {
            return isValidated;
        }

        public HierInst<PinTemplate> getHierPin() {
            return hierPin;
        }

        public List<ReferencePinMap> getPinMaps() {
            return refPinMaps;
        }

        public DevicePath getDevPath() {
            return contactDevPath;
        }

        public Layer getLayer() {
            return contactLayer;
        }

        public DevicePath getPinPath() {
            return hierPin.getPath();
        }

        public DevicePath getPinPathFromContactDev() {
            // Always re-anchors the pin path at the chosen contact device's template.
            return this.getPinPath().getRelativePathFromAnchor(this.getDevPath().getDeviceTemplate());
        }

        public PinTemplate getPin() {
            return hierPin.getSecond();
        }
    }

    /**
     * Net mismatch on at least one side; isFixed always reports false.
     */
    public static class CsvPinNetViolation extends CsvPinNetResult implements PinMapCheck.Violation {
        CsvPinNetViolation(ReferencePinMap refPinMap) {
            super(refPinMap, false);
        }

        @Override
        public boolean isFixed() {
            return false;
        }
    }

    /**
     * Outcome of the net comparison for one reference map.
     */
    public static class CsvPinNetResult extends CsvResult {

        ReferencePinMap refPinMap;
        protected boolean isValidated;

        CsvPinNetResult(ReferencePinMap refPinMap, boolean isValidated) {
            mViolationType = ViolationType.PIN_NET;
            this.refPinMap = refPinMap;
            this.isValidated = isValidated;
        }

        @Override
        public boolean isValidated() {
            return isValidated;
        }

        public ReferencePinMap getPinMap() {
            return refPinMap;
        }

        public Net getRefNetA() {
            return refPinMap.getRefNetA();
        }

        public Net getRefNetB() {
            return refPinMap.getRefNetB();
        }

        /**
         * Recomputes the pin's topmost net on each call and compares it by identity with the CSV
         * net, just as checkPinNet does.
         */
        public boolean isNetAError() {
            return refPinMap.getPinNetA() != refPinMap.getRefNetA();
        }

        public boolean isNetBError() {
            return refPinMap.getPinNetB() != refPinMap.getRefNetB();
        }
    }

    /**
     * Database pin map with no matching CSV row; isFixed always reports false.
     */
    public static class CsvRemovedViolation extends CsvRemovedResult implements PinMapCheck.Violation {

        CsvRemovedViolation(PinMap pinMap) {
            super(pinMap, false);
        }

        @Override
        public boolean isFixed() {
            return false;
        }

    }

    /**
     * Holds a database PinMap rather than a ReferencePinMap, because removed entries come from the
     * database side.
     */
    public static class CsvRemovedResult extends CsvResult {

        PinMap pinMap;
        protected boolean isValidated;

        CsvRemovedResult(PinMap pinMap, boolean isValidated) {
            mViolationType = ViolationType.REMOVED;
            this.pinMap = pinMap;
            this.isValidated = isValidated;
        }

        @Override
        public boolean isValidated() {
            return isValidated;
        }

        public PinMap getPinMap() { return pinMap; }
    }

    /**
     * CSV row with no matching database pin map; isFixed always reports false.
     */
    public static class CsvAddedViolation extends CsvAddedResult implements PinMapCheck.Violation {

        CsvAddedViolation(ReferencePinMap pinMap) {
            super(pinMap, false);
        }

        @Override
        public boolean isFixed() {
            return false;
        }
    }

    /**
     * Holds the CSV-side ReferencePinMap for the added comparison.
     */
    public static class CsvAddedResult extends CsvResult {

        ReferencePinMap refPinMap;
        protected boolean isValidated;

        CsvAddedResult(ReferencePinMap pinMap, boolean isValidated) {
            mViolationType = ViolationType.ADDED;
            refPinMap = pinMap;
            this.isValidated = isValidated;
        }

        @Override
        public boolean isValidated() {
            return isValidated;
        }

        public ReferencePinMap getPinMap() { return refPinMap; }
    }

}
