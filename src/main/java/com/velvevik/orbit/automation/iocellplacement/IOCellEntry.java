/*
 * Holds the I/O cells under one die instance, grouped by cell type (four sides, four corners, and
 * a power/ground bucket), plus groups of devices that must stay in a fixed order, keyed by their
 * head device. An entry is built in one of two ways: from a CSV import, where IOCellSerializer
 * does the parsing and this class fills the maps, or by scanning the die's children for driver and
 * endcap devices. A cell counts as power/ground when one of its personalities has a PowerDomain of
 * io or core; otherwise its side comes from the direction its rotation faces. The entry also
 * serves as a connection filter that shows only connections touching its I/O side cells.
 */
package com.velvevik.orbit.automation.iocellplacement;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.edaMgrs.HConnEngine;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IOCellEntry implements HConnEngine.ShowConnectionFunction {
    final static String POWERDOMAIN = "PowerDomain";

    /**
     * Side and corner classes of a cell; toString gives typeName, so ANY prints as "Any" while the
     * others print as their constant names.
     */
    enum CellType {
        RIGHT("RIGHT"), TOP("TOP"), LEFT("LEFT"), BOTTOM("BOTTOM"),
        LR("LR"), UR("UR"), UL("UL"), LL("LL"), ANY("Any");

        /**
         * The three sets do not overlap and together cover every constant; they drive
         * isIO/isCorner/isPG and getIODevices/getPGDevices.
         */
        static final Set<CellType> ioTypes = Set.of(RIGHT, TOP, LEFT, BOTTOM);
        public static Set<CellType> getIOType() {
            return ioTypes;
        }

        static final Set<CellType> cornerTypes = Set.of(LR, UR, UL, LL);
        public static Set<CellType> getCornerType() {
            return cornerTypes;
        }

        static final Set<CellType> pgTypes = Set.of(ANY);
        public static Set<CellType> getPGType() {
            return pgTypes;
        }

        String typeName;
        CellType(String name) {
            this.typeName = name;
        }
        public boolean isIO() {
            return getIOType().contains(this);
        }
        public boolean isCorner() {
            return getCornerType().contains(this);
        }
        public boolean isPG() {
            return getPGType().contains(this);
        }
        @Override
        public String toString() {
            return this.typeName;
        }
    }

    /**
     * Builds an entry from a CSV; updateOnly picks EXISTING_INSTANCES_REUSE_TRANSFORM, which keeps
     * existing transforms, over EXISTING_INSTANCES. The serializer fills coreDomains and ioDomains
     * as out-parameters, and an empty result becomes an IllegalArgumentException.
     */
    public static IOCellEntry importCsv(String diePathString, String csvPath, boolean updateOnly) {
        IOCellSerializer serializer = new IOCellSerializer();
        Set<Personality> coreDomains = new HashSet<>();
        Set<Personality> ioDomains = new HashSet<>();
        Optional<APair<Map<String, List<Device>>, Map<Device, String>>> importResult =
                serializer.importCSV(diePathString, csvPath, Collections.emptyList(),
                        updateOnly ? IOCellSerializer.OVERWRITE.EXISTING_INSTANCES_REUSE_TRANSFORM : IOCellSerializer.OVERWRITE.EXISTING_INSTANCES,
                        true, coreDomains, ioDomains);
        if (!importResult.isPresent()) {
            throw new IllegalArgumentException("Failed to import io cell csv");
        } else {
            // first maps a side name to its devices; second maps a device to the name of its
            // fixed-order group.
            Map<String, List<Device>> devicesBySide = importResult.get().first;
            Map<Device, String> fixedOrderDevices = importResult.get().second;

            IOCellEntry csvEntry = new IOCellEntry();
            csvEntry.mUpdateOnly = updateOnly;
            csvEntry.mDiePath = DevicePath.fromString(OrbitIO.getCurDb(), diePathString);
            csvEntry.mCoreDomains = coreDomains;
            csvEntry.mIODomains = ioDomains;
            // Side lists are filled before fixed-order groups are built from the same side map,
            // and that step passes this entry to IOCellPlacer.createConnections.
            csvEntry.addDevices(devicesBySide);
            csvEntry.addFixedOrderDevice(devicesBySide, fixedOrderDevices);
            return csvEntry;
        }
    }

    /**
     * Exports what is currently placed under the die, read back through getExistingIOCell, not any
     * earlier imported entry.
     */
    public static void exportCsv(String diePathString, String csvPath) {
        IOCellSerializer serializer = new IOCellSerializer();
        IOCellEntry entry = getExistingIOCell(diePathString);
        serializer.exportCsv(entry, csvPath);
    }

    /**
     * Rebuilds an entry from the design: each direct child of the die that is a driver or an
     * endcap is classified with getType and appended to that type's list in child order, and its
     * first io and core personalities, if any, are added to the domain sets. The result is marked
     * update-only and has no fixed-order groups.
     */
    public static IOCellEntry getExistingIOCell(String diePathString) {
        IOCellEntry entry = new IOCellEntry();
        entry.mUpdateOnly = true;
        entry.mDiePath = DevicePath.fromString(OrbitIO.getCurDb(), diePathString);
        entry.mCoreDomains = new HashSet<>();
        entry.mIODomains = new HashSet<>();
        entry.mDevices = new EnumMap<>(CellType.class);

        Device startDevice = entry.mDiePath.getDevice();
        for (Device child : startDevice.getChildren()) {
            if (!isDriver(child) && !isCorner(child)) {
                continue;
            }

            DevicePath childPath = entry.mDiePath.withChild(child);
            CellType childType = getType(childPath);
            HierInst<Device> hInst = entry.createHierInst(child);
            Personality io = getIODomainDb(hInst);
            if (io != null) {
                entry.mIODomains.add(io);
            }

            Personality core = getCoreDomainDb(hInst);
            if (core != null) {
                entry.mCoreDomains.add(core);
            }

            // Lists are created only when a type first occurs, so a type with no cells has no key
            // and getDeviceByType returns an empty list for it.
            List<HierInst<Device>> list = null;
            if (entry.mDevices.containsKey(childType)) {
                list = entry.mDevices.get(childType);
            } else {
                list = new LinkedList<>();
                entry.mDevices.put(childType, list);
            }

            list.add(hInst);
        }

        return entry;
    }

    /**
     * Endcap devices are treated as corner cells.
     */
    public static boolean isCorner(Device d) {
        return d.getType() == DeviceTemplate.Type.ENDCAP;
    }

    public static boolean isDriver(Device d) {
        return d.isDriver();
    }

    /**
     * True when any personality mapped to the compact instance has a PowerDomain of io, ignoring
     * case.
     */
    public static boolean isIODomain(HierInst<Device> hierD) {
        return PersonalityMap.getPersonalities(getCompactHierInst(hierD)).map(PersonalityMap::getPersonality)
                .anyMatch((p) -> p.getValue("PowerDomain").toString().equalsIgnoreCase("io"));
    }

    public static boolean isCoreDomain(HierInst<Device> hierD) {
        return PersonalityMap.getPersonalities(getCompactHierInst(hierD)).map(PersonalityMap::getPersonality)
                .anyMatch((p) -> p.getValue("PowerDomain").toString().equalsIgnoreCase("core"));
    }

    /**
     * Returns the first personality whose PowerDomain is io (case ignored), or null if there is
     * none.
     */
    public static Personality getIODomainDb(HierInst<Device> hierD) {
        return (Personality) PersonalityMap.getPersonalities(getCompactHierInst(hierD))
                .map(PersonalityMap::getPersonality)
                .filter((p) -> p.getValue("PowerDomain").toString().equalsIgnoreCase("io"))
                .findFirst().orElse(null);
    }

    /**
     * Returns the first personality whose PowerDomain is core (case ignored), or null if there is
     * none.
     */
    public static Personality getCoreDomainDb(HierInst<Device> hierD) {
        return (Personality) PersonalityMap.getPersonalities(getCompactHierInst(hierD))
                .map(PersonalityMap::getPersonality)
                .filter((p) -> p.getValue("PowerDomain").toString().equalsIgnoreCase("core"))
                .findFirst().orElse(null);
    }

    /**
     * Resolves an escaped path string in the current database and wraps the path's last device; a
     * path that cannot be resolved gives an IllegalArgumentException.
     */
    public static HierInst<Device> regainDeviceFromDb(String dPathStr) {
        DevicePath dPath = DevicePath.fromEscapedString(OrbitIO.getCurDb(), dPathStr);
        if (dPath == null) {
            throw new IllegalArgumentException();
        } else {
            return HierInst.create(dPath, dPath.getLast());
        }
    }

    /**
     * Corners follow each side clockwise: W gives UL, S gives LL, E gives LR and N gives UR, so W
     * with isCorner true yields UL. Any direction other than these four throws
     * IllegalDirectionException.
     */
    public static CellType getTypeBySide(AGeomUtil.CompassDir side, boolean isCorner) {
        CellType type;
        if (side == AGeomUtil.CompassDir.W) {
            type = isCorner ? CellType.UL : CellType.LEFT;
        } else if (side == AGeomUtil.CompassDir.S) {
            type = isCorner ? CellType.LL : CellType.BOTTOM;
        } else if (side == AGeomUtil.CompassDir.E) {
            type = isCorner ? CellType.LR : CellType.RIGHT;
        } else{
            if (side != AGeomUtil.CompassDir.N) {
                throw new IllegalDirectionException();
            }
            type = isCorner ? CellType.UR : CellType.TOP;
        }
        return type;
    }

    /**
     * Cells in an io or core domain are ANY whatever their orientation; otherwise the side is the
     * direction the rotation faces, per getEminatingDir, and an endcap maps to that side's corner
     * (an endcap facing S becomes LL).
     */
    public static CellType getType(DevicePath d) {
        HierInst<Device> hInst = HierInst.create(d.getParent(), d.getLast());
        return !isIODomain(hInst) && !isCoreDomain(hInst) ? getTypeBySide(AGeomUtil.getEminatingDir(d.getRot()), isCorner((Device)hInst.getDbObject())) : CellType.ANY;
    }

    /**
     * When the path's device is the instance's own device, returns an instance on the parent path
     * carrying the device separately; otherwise the instance is returned unchanged. Instances from
     * createHierInst have paths ending in their device, so they take the first branch.
     */
    private static HierInst<Device> getCompactHierInst(HierInst<Device> hInst) {
        if (hInst.getPath().getDevice() != hInst.getDbObject()) {
            return hInst;
        } else {
            return HierInst.create(hInst.getPath().getParent(), (Device)hInst.getDbObject());
        }
    }

    /**
     * Taken from the import flag, or forced true for entries read back from the design.
     */
    boolean mUpdateOnly = false;
    DevicePath mDiePath = null;
    Set<Personality> mCoreDomains = null;
    Set<Personality> mIODomains = null;
    /**
     * Cells for each type, in import or child order; types with no cells have no key.
     */
    Map<CellType, List<HierInst<Device>>> mDevices;
    /**
     * Maps the head of each fixed-order group, the member with an outward ball connection, to the
     * whole group, head included.
     */
    Map<HierInst<Device>, List<HierInst<Device>>> mFixedOrderDevices;

    public boolean isUpdateOnly() {
        return mUpdateOnly;
    }

    /**
     * Checks only for keys, so a type that is mapped to an empty list still makes the entry
     * non-empty.
     */
    public boolean isEmpty() {
        return mDevices.isEmpty() || mDevices.entrySet().isEmpty();
    }

    /**
     * Unlike getIODomainDb, this matches against the domains collected into this entry rather than
     * the PowerDomain value; it returns null when none of the instance's personalities is in
     * mIODomains.
     */
    public Personality getIODomain(HierInst<Device> hierD) {
        return (Personality) PersonalityMap.getPersonalities(getCompactHierInst(hierD))
                .map(PersonalityMap::getPersonality)
                .filter(mIODomains::contains)
                .findFirst().orElse(null);
    }

    public Personality getCoreDomain(HierInst<Device> hierD) {
        return (Personality) PersonalityMap.getPersonalities(getCompactHierInst(hierD))
                .map(PersonalityMap::getPersonality)
                .filter(mCoreDomains::contains)
                .findFirst().orElse(null);
    }

    /**
     * Never returns null, so callers can stream over types that have no key.
     */
    public List<HierInst<Device>> getDeviceByType(CellType type) {
        List<HierInst<Device>> devices = mDevices.get(type);
        return devices == null ? Collections.emptyList() : devices;
    }

    /**
     * W/S/E/N map to LEFT/BOTTOM/RIGHT/TOP; any other direction throws.
     */
    public List<HierInst<Device>> getIOBySide(AGeomUtil.CompassDir side) {
        List<HierInst<Device>> io = null;
        if (side == AGeomUtil.CompassDir.W) {
            io = getDeviceByType(CellType.LEFT);
        } else if (side == AGeomUtil.CompassDir.S) {
            io = getDeviceByType(CellType.BOTTOM);
        } else if (side == AGeomUtil.CompassDir.E) {
            io = getDeviceByType(CellType.RIGHT);
        } else {
            if (side != AGeomUtil.CompassDir.N) {
                throw new IllegalDirectionException();
            }

            io = getDeviceByType(CellType.TOP);
        }

        return io;
    }

    /**
     * Uses the same clockwise mapping as getTypeBySide and returns the first corner of that type;
     * with no such corner, get(0) on the empty list throws IndexOutOfBoundsException.
     */
    public HierInst<Device> getCornerBySide(AGeomUtil.CompassDir side) {
        HierInst<Device> corner = null;
        if (side == AGeomUtil.CompassDir.W) {
            corner = (HierInst) getDeviceByType(CellType.UL).get(0);
        } else if (side == AGeomUtil.CompassDir.S) {
            corner = (HierInst) getDeviceByType(CellType.LL).get(0);
        } else if (side == AGeomUtil.CompassDir.E) {
            corner = (HierInst) getDeviceByType(CellType.LR).get(0);
        } else {
            if (side != AGeomUtil.CompassDir.N) {
                throw new IllegalDirectionException();
            }

            corner = (HierInst) getDeviceByType(CellType.UR).get(0);
        }

        return corner;
    }

    /**
     * Keeps, in selection order, only the selected devices that are direct children of the die and
     * already sit in an I/O side list. Membership depends on a newly built HierInst being equal to
     * the stored one.
     */
    public List<HierInst<Device>> getSelectedIODevices() {
        List<HierInst<Device>> selected = new ArrayList<>();
        Db db = OrbitIO.getCurDb();
        Selection selection = Design.getSelection(db);
        final Selection.SelSet selSet = selection.getSelSet(db.getDbClass(Device.class));
        List<HierInst<Device>> ioDevices = getIODevices();
        for (APair<DevicePath, DbObject> pair : selSet.getElements()) {
            Device device = (Device) pair.second;
            if (!mDiePath.getLast().hasChild(device)) {
                continue;
            }
            final HierInst<Device> hDev = createHierInst(device);
            if (ioDevices.contains(hDev)) {
                selected.add(hDev);
            }
        }
        return selected;
    }

    /**
     * Joins the four side lists; Set.of has no fixed iteration order, so the order of sides in the
     * result is not fixed.
     */
    public List<HierInst<Device>> getIODevices() {
        return CellType.getIOType().stream().map(this::getDeviceByType)
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Only ANY cells, i.e. cells with an io or core power domain.
     */
    public List<HierInst<Device>> getPGDevices() {
        return CellType.getPGType().stream().map(this::getDeviceByType)
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Every member of every fixed-order group, heads included.
     */
    public List<HierInst<Device>> getFlattenFixedOrderDeivces() {
        return mFixedOrderDevices.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Null when head does not lead a group.
     */
    public List<HierInst<Device>> getFixedOrderDevicesByHead(HierInst<Device> head) {
        return mFixedOrderDevices.get(head);
    }

    public boolean isHeadOfFixedOrder(HierInst<Device> driver) {
        return mFixedOrderDevices.containsKey(driver);
    }

    /**
     * Drops repeated devices and keeps the first occurrence, so [a, b, a] becomes [a, b].
     */
    private List<Device> removeDup(List<Device> devices) {
        return devices.stream().collect(Collectors.toCollection(LinkedHashSet::new))
                .stream().collect(Collectors.toList());
    }

    /**
     * The path is a copy of the die path extended by d, so the stored die path is left unchanged;
     * without a die path, the path starts at d alone.
     */
    private HierInst<Device> createHierInst(Device d) {
        DevicePath diePath = mDiePath == null ? new DevicePath(d) : mDiePath.copy();
        if (diePath.getLast() != d) {
            diePath.add(d);
        }
        return HierInst.create(diePath, d);
    }

    private void addDevices(Map<String, List<Device>> devicesBySide) {
        for (Map.Entry<String, List<Device>> entry : devicesBySide.entrySet()) {
            // Keys are upper-cased before valueOf, so "Any" maps to ANY; a key that names no
            // constant throws IllegalArgumentException, and a later key for the same type replaces
            // the earlier list.
            String type = entry.getKey().toUpperCase();
            List<Device> devices = removeDup(entry.getValue());
            mDevices.put(CellType.valueOf(type), devices.stream().map(this::createHierInst).collect(Collectors.toList()));
        }
    }

    /**
     * Groups every device that has a fixed-order name, then takes as head the first member with a
     * driver-to-ball connection inside the die. The connections are created for this entry
     * beforehand and removed afterwards, and groups without such a member are logged and skipped.
     */
    private void addFixedOrderDevice(Map<String, List<Device>> devicesBySide, Map<Device, String> fixedOrderDevices) {
        // group by fixed order name
        Stream<Device> flatten = devicesBySide.values().stream()
                .map(this::removeDup).flatMap(Collection::stream);
        // Devices mapped to null, or not present in fixedOrderDevices, are left out; duplicates
        // are removed only within each side, so a device listed under two sides appears twice in
        // its group.
        Map<String, List<Device>> map = flatten.filter(d -> fixedOrderDevices.get(d) != null)
                .collect(Collectors.groupingBy(fixedOrderDevices::get));

        // build map from head to group
        IOCellPlacer.createConnections(this);
        for (Map.Entry<String, List<Device>> entry : map.entrySet()) {
            String key = entry.getKey();
            List<Device> group = entry.getValue();
            Device head = group.stream().filter(d -> !IOCellPlacer.getDriverBallConns(d, mDiePath.getLast()).isEmpty())
                    .findFirst().orElse(null);
            if (head == null) {
                ALog.logWarn("No outward connection exists in fixed order group %s", key);
                continue;
            }

            List<HierInst<Device>> hierGroup = group.stream().map(this::createHierInst).collect(Collectors.toList());
            // The head's index in group is the same as in hierGroup because the mapping keeps
            // order.
            mFixedOrderDevices.put(hierGroup.get(group.indexOf(head)), hierGroup);
        }
        IOCellPlacer.removeConnections();
    }

    /**
     * Takes newEntry's state by reference, so both entries then share the same maps and sets.
     */
    public void update(IOCellEntry newEntry) {
        this.mUpdateOnly = newEntry.mUpdateOnly;
        this.mDiePath = newEntry.mDiePath;
        this.mCoreDomains = newEntry.mCoreDomains;
        this.mIODomains = newEntry.mIODomains;
        this.mDevices = newEntry.mDevices;
        this.mFixedOrderDevices = newEntry.mFixedOrderDevices;
    }

    /**
     * Private; entries come only from importCsv or getExistingIOCell.
     */
    private IOCellEntry() {
        this.mDevices = new EnumMap<>(CellType.class);
        this.mFixedOrderDevices = new HashMap<>();
    }

    /**
     * Shows a connection when the pin path at either end equals the path of one of this entry's
     * I/O side cells; corner and power/ground cells do not count.
     */
    @Override
    public boolean show(Connection c) {
        HierPin hp1 = c.getDPPA();
        HierPin hp2 = c.getDPPB();
        return getIODevices().stream().anyMatch(hDev -> {
            final DevicePath path = hDev.getPath();
            return path.equals(hp1.getPath()) || path.equals(hp2.getPath());
        });
    }

    @Override
    public String getDescription() {
        // The description is an empty string.
        return "";
    }
}
