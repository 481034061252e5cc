/*
 * Lays out IO driver cells, power/ground cells and bump pads around the edge of a die, pairing
 * each driver with the ball its connection reaches. getOrCreatePlacer caches one placer per
 * database and die template, and that placer keeps the current layout in mPdPlaced as a list of
 * column heads. Each head can carry stacked rows and a fixed-order chain. place builds the layout
 * inside a named transaction, and placePG, placePad and uncross only act once a layout exists.
 * Every layout walks the sides in PlaceOrder from a die corner and spaces drivers by mRuleTable,
 * then centres each side, parks unconnected drivers outside the die and checks bounds.
 */
package com.velvevik.orbit.automation.iocellplacement;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.edaMgrs.HConnEngine;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.AGeomUtil.CompassDir;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.LineUnCrosser;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.factory.PartFactory;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class IOCellPlacer
{
    /**
     * Names of the database transactions opened by the public commands; PADPREFIX seeds the unique
     * names of the pad devices created by createPad.
     */
    static final String PLACECOMMAND = "Place IO Cell";
    static final String UNCROSSCOMMAND = "Uncross IO Cell";
    static final String PREPAREPGCOMMAND = "Prepare PG Cell";
    static final String PLACEPGCOMMAND = "Place PG Cell";
    static final String PLACEPADCOMMAND = "Place Pad";
    static final String PADPREFIX = "Pad";
    static final String PLACECANVASCOMMAND = "Place IO Cell from Canvas";
    /**
     * Sides are filled in this order. Each side begins at the die corner from getCornerPosByDir (E
     * right-bottom, N right-top, W left-top, S left-bottom) and getNextPos moves along it, so the
     * four sides chain around the die.
     */
    static final List<CompassDir> PlaceOrder = ImmutableList.of(CompassDir.E, CompassDir.N, CompassDir.W, CompassDir.S);

    /**
     * FULL runs placement, per-side uncrossing, window grouping and per-row-per-domain uncrossing;
     * CBF re-cuts an existing placement into ball rows by ball proximity. getStrategy falls back
     * to FULL while nothing is placed.
     */
    public enum Strategy
    {
        FULL,
        CBF // closer ball first
    }

    /**
     * Placers cached per database and die template, so every device path that resolves to the same
     * template shares one placer and its placement state; the map holds its keys weakly.
     */
    private static WeakHashMap<APair<Db, DeviceTemplate>, IOCellPlacer> placerToDb = new WeakHashMap<>();

    /**
     * Returns the cached placer or builds a new one. A new placer adopts any IO cell entry already
     * recorded for the path string and runs reEntry before it is cached; with an empty entry the
     * placer keeps no entry, so place only warns until setEntry is called.
     */
    public static IOCellPlacer getOrCreatePlacer(Db db, String devPathStr)
    {
        DevicePath dPath = DevicePath.fromEscapedString(db, devPathStr);
        APair<Db, DeviceTemplate> key = APair.create(db, dPath.getDeviceTemplate());
        IOCellPlacer placer = null;
        if (placerToDb.containsKey(key)) {
            placer = placerToDb.get(key);
        }
        else {
            placer = new IOCellPlacer(db, dPath);

            // re-entry
            IOCellEntry entry = IOCellEntry.getExistingIOCell(devPathStr);
            if (!entry.isEmpty()) {
                placer.setEntry(entry);
                placer.reEntry();
            }
            placerToDb.put(key, placer);
        }
        return placer;
    }

    /**
     * Accepts a connection when DriverBallPair.isDriverBallPair holds for its two pins in either
     * order and the first pin of that order lies on a path whose last substrate is the given
     * device. Sorting in Connection's natural order gives callers that take element 0 a repeatable
     * choice.
     */
    public static List<Connection> getDriverBallConns(Device driver, Device substrate)
    {
        return driver.getConnections().stream()
                .filter(c -> {
                    HierPin hPinA = c.getDPPA();
                    HierPin hPinB = c.getDPPB();
                    boolean predA = DriverBallPair.isDriverBallPair(hPinA, hPinB) && hPinA.getPath().pathToSubstrate().getLast() == substrate;
                    boolean predB = DriverBallPair.isDriverBallPair(hPinB, hPinA) && hPinB.getPath().pathToSubstrate().getLast() == substrate;
                    return predA || predB;
                })
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Builds connections for the current database with a fresh HConnEngine, using the given
     * function to decide what is shown; removeConnections afterwards deletes every connection in
     * the database, not only these.
     */
    static void createConnections(HConnEngine.ShowConnectionFunction scf)
    {
        Db db = OrbitIO.getCurDb();
        HConnEngine ce = new HConnEngine(db);
        ce.setShowConnectionFunction(scf);
        ce.createConnections();
    }

    static void removeConnections()
    {
        Db db = OrbitIO.getCurDb();
        Connection.removeAll(db);
    }

    /**
     * Maps an angle in degrees to a side by quadrant, lower bound inclusive: 0 to below 90 is E,
     * then N, W and S. For example 90 falls in N, not E. Angles below 0 or from 360 up match no
     * side, while any direction other than the four matches every angle.
     */
    static boolean isConnInSide(double connAngle, CompassDir side)
    {
        boolean isInSide = false;
        if (side == CompassDir.E) {
            isInSide = connAngle >= 0 && connAngle < 90;
        }
        else if (side == CompassDir.N) {
            isInSide = connAngle >= 90 && connAngle < 180;
        }
        else if (side == CompassDir.W) {
            isInSide = connAngle >= 180 && connAngle < 270;
        }
        else if (side == CompassDir.S) {
            isInSide = connAngle >= 270 && connAngle < 360;
        }
        else {
            isInSide = true;
        }
        return isInSide;
    }

    static <T> Set<T> toSet(Stream<T> s)
    {
        return s.collect(Collectors.toSet());
    }

    static <T> List<T> toList(Stream<T> s)
    {
        return s.collect(Collectors.toList());
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so callers need at least one element
     * placed.
     */
    static <T> T getTail(List<T> l)
    {
        return l.get(l.size() - 1);
    }

    /**
     * Die device, its path and its bounding box; mDeviceBB is taken once in the constructor and is
     * the reference for every edge alignment, corner and bounds check.
     */
    Db mDb = null;
    Device mDevice = null;
    DevicePath mDevicePath = null;
    ARect mDeviceBB = null;
    /**
     * Current placement: column heads per side in placement order, corner and dummy entries
     * included; null or empty means nothing is placed, which hasPdPlaced tests.
     */
    List<PlaceableDriver> mPdPlaced = null;
    /**
     * When true, counts and out-of-bound warnings are not logged; many steps switch it on, and
     * inside this class only placeByBehavior switches it off.
     */
    boolean mSilent = false;
    /**
     * Number of uncross-then-relayout passes run by uncrossByTimes; 0 skips them.
     */
    int mUncrossTimes = 10;
    /**
     * Number of flattened drivers per window in groupUtil; 1 or less turns grouping into plain
     * flattening.
     */
    int mGroupWindowSize = 40;
    RuleTable mRuleTable = new RuleTable();
    IOCellEntry mEntry = null;
    /**
     * Read by getPlacementByOption and getUncrosseeByOption; the strategy steps overwrite both
     * patterns before the step that reads them, so a value set from outside can be replaced during
     * place.
     */
    PlacePattern mPlacePattern = PlacePattern.SQUARE;
    UncrossPattern mUncrossPattern = UncrossPattern.ONE_SIDE;
    Strategy mStrategy = Strategy.FULL;

    /**
     * Takes the last device of the path as the die and snapshots its bounding box.
     */
    private IOCellPlacer(Db db, DevicePath dPath)
    {
        mDb = db;
        mDevice = dPath.getLast();
        mDevicePath = dPath;
        mDeviceBB = mDevicePath.getBB();
    }

    // configuration setting
    public void setEntry(IOCellEntry entry)
    {
        // The first entry is stored as given; later ones are merged through update, so the placer
        // keeps a single entry object.
        if (mEntry == null) {
            mEntry = entry;
        }
        else {
            mEntry.update(entry);
        }
    }

    public void reEntry()
    {
        // Without an entry, or with one that is not update-only, the old placement is discarded;
        // an update-only entry instead rebuilds drivers, from the canvas when nothing is placed,
        // else from the database.
        if (mEntry == null || !mEntry.isUpdateOnly()) {
            clearPdPlaced();
        }
        else {
            regainDevices();
        }
    }

    /**
     * Arguments arrive as right, top, left, down and are stored per side as E, N, W, S.
     */
    public void setRowRule(long numRowR, long numRowT, long numRowL, long numRowD)
    {
        mRuleTable.setNumOfRow(CompassDir.E, numRowR);
        mRuleTable.setNumOfRow(CompassDir.N, numRowT);
        mRuleTable.setNumOfRow(CompassDir.W, numRowL);
        mRuleTable.setNumOfRow(CompassDir.S, numRowD);
    }

    public void setPlacePattern(String patternStr)
    {
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, leaving
        // the pattern unchanged.
        mPlacePattern = PlacePattern.valueOf(patternStr);
    }

    public void setUncrossPattern(String patternStr)
    {
        mUncrossPattern = UncrossPattern.valueOf(patternStr);
    }

    public void setPad(String padKeyStr, long padOffset, long padChange)
    {
        // A key that yields no template leaves the pad null, so hasPad is false and both removePad
        // and placePad do nothing.
        DeviceTemplate padT = mDb.getByKeyStr(DeviceTemplate.class, padKeyStr);
        mRuleTable.setPad(padT);
        mRuleTable.setPadOffset(padOffset);
        mRuleTable.setPadSpacing(padChange);
    }

    public void setSilent(boolean silent)
    {
        mSilent = silent;
    }

    public void setUncrossTimes(long uncrossTimes)
    {
        // The long is narrowed to int, so values outside the int range wrap.
        mUncrossTimes = (int) uncrossTimes;
    }

    public void setGroupWindowSize(long groupWindowSize)
    {
        mGroupWindowSize = (int) groupWindowSize;
    }

    public void setBallProx(long ballProx)
    {
        mRuleTable.setBallProx(ballProx);
    }

    public void setCloserBallFirst(boolean closerBallFirst)
    {
        setStrategy(closerBallFirst ? Strategy.CBF : Strategy.FULL);
    }

    public void setStrategy(Strategy strategy)
    {
        mStrategy = strategy;
    }

    public Strategy getStrategy()
    {
        // CBF can not be used without placement
        if (mStrategy == Strategy.CBF && !hasPdPlaced()) {
            return Strategy.FULL;
        }
        return mStrategy;
    }

    /**
     * Rebuilds spacing entries for every ordered pair of entry devices. Pad and row changes apply
     * to all IO and PG combinations, but height and domain changes only between two IO devices;
     * pairs involving PG get 0 for those terms. Without an entry nothing changes.
     */
    public void updateSpacing(long padChange, long heightChange, long domainChange, long rowChange)
    {
        if (mEntry == null) {
            return;
        }
        List<HierInst<Device>> ioDevices = mEntry.getIODevices();
        List<HierInst<Device>> pgDevices = mEntry.getPGDevices();
        updateSpacingUtil(ioDevices, ioDevices, padChange, heightChange, domainChange, rowChange);
        updateSpacingUtil(ioDevices, pgDevices, padChange, 0, 0, rowChange);
        updateSpacingUtil(pgDevices, ioDevices, padChange, 0, 0, rowChange);
        updateSpacingUtil(pgDevices, pgDevices, padChange, 0, 0, rowChange);
    }

    // main flow
    public void place()
    {
        // Needs a die; without an entry it only warns.
        if (mDevice == null) {
            throw new IllegalArgumentException("Die is null");
        }
        if (mEntry == null) {
            ALog.logWarn("Entry is null. Import csv to create cells or set information by \"Update Cell Only\" option");
            return;
        }

        // Order matters: old pads go first, PG cells are parked above the die, and connections are
        // built before the strategy, which reads each driver's connections to find its ball.
        // try-with-resources closes the transaction before the catch logs and rethrows.
        try (DbHistory.DbTransaction t = mDb.getHistory().newDbTransaction(PLACECOMMAND)) {
            removePad();
            preparePG();
            createConnections(mEntry);
            placeStrategy();
        }
        catch (RuntimeException e) {
            ALog.logWarn("Exception when placing IO cell");
            throw e;
        }
    }

    public void preparePG()
    {
        if (mDevice == null) {
            throw new IllegalArgumentException("Die is null");
        }
        if (mEntry == null) {
            ALog.logWarn("Entry is null. Import csv to create cells or set information by \"Update Cell Only\" option");
            return;
        }
        // Silent mode set here stays on after return, for whatever step runs next.
        setSilent(true);
        // Groups PG cells by personality; placeOutOfDie lays each group as its own row above the
        // die, rows further out in the map's iteration order.
        Map<Personality, List<HierInst<Device>>> map = mEntry.getPGDevices().stream()
                .collect(Collectors.groupingBy(d -> d.getDbObject().getPersonality()));
        try (DbHistory.DbTransaction t = mDb.getHistory().newDbTransaction(PREPAREPGCOMMAND)) {
            placeOutOfDie(map.values(), CompassDir.N);
        }
        if (!isSilent()) {
            ALog.logInfo("There were %d PG cells placed at the top", mEntry.getPGDevices().size());
        }
    }


    public void placePG()
    {
        // Needs an existing placement because PG cells are inserted among already placed IO
        // drivers.
        if (!hasPdPlaced()) {
            ALog.logWarn("Execute place before placing P/G");
            return;
        }

        try (DbHistory.DbTransaction t = mDb.getHistory().newDbTransaction(PLACEPGCOMMAND)) {
            // removal
            preparePG();
            removePad();
            List<HierInst<Device>> pgDevices = mEntry.getPGDevices();
            // Flattening rows exposes every placed driver, stacked ones included, so PG cells
            // already in the placement are found and taken off the list to place.
            List<PlaceableDriver> flattenRow = PlaceableDriver.getFlattenRowPd(mPdPlaced);

            // unconnected
            getPdsIsPG(flattenRow, null).forEach(pg -> pgDevices.remove(pg.getDriver()));

            // placement
            List<HierInst<Device>> ioPower = toList(pgDevices.stream()
                    .filter(hierD -> mEntry.getIODomain(hierD) != null));
            // IO-domain cells are inserted first; the core-domain pass then starts from the
            // placement the IO pass returned.
            List<HierInst<Device>> corePower = toList(pgDevices.stream()
                    .filter(hierD -> mEntry.getCoreDomain(hierD) != null));
            // Both passes lay out their cells with the SQUARE pattern.
            setSilent(true);
            setPlacePattern(PlacePattern.SQUARE.toString());
            mPdPlaced = placeIOPowerPG(mPdPlaced, ioPower);
            mPdPlaced = placeCorePowerPG(mPdPlaced, corePower);
        }
    }

    public void placePad()
    {
        // Needs a pad template and an existing placement.
        if (!hasPad()) {
            ALog.logWarn("No pad is selected. Create one and try again");
            return;
        }
        if (!hasPdPlaced()) {
            ALog.logWarn("Execute place before placing pad");
            return;
        }

        try (DbHistory.DbTransaction t = mDb.getHistory().newDbTransaction(PLACEPADCOMMAND)) {
            removePad();
            createConnections(mEntry);
            List<PlaceableDriver> pdToPut = new ArrayList<>();
            // Each head gets its fixed-order chain attached before flattening, so chain members
            // are gathered along with it.
            for (PlaceableDriver pd : mPdPlaced) {
                // order driver to do the alignment
                addFixedOrderDriver(pd);
                pdToPut.addAll(pd.getFlatten());
            }
            // skip IO drivers without a ball connection
            pdToPut.removeIf(pd -> pd.isIO() && getDriverBallConns(pd) == null);
            // Pads are then created per parent net of each remaining driver.
            placePad(pdToPut);
        }
        catch (RuntimeException e) {
            ALog.logWarn("Exception when placing pad");
            throw e;
        }
        finally {
            // Connections are removed whether or not pad placement succeeds.
            removeConnections();
        }
    }

    public void uncross()
    {
        if (!hasPdPlaced()) {
            ALog.logWarn("Execute place before uncross");
            return;
        }

        // Runs the uncross passes with the current uncross pattern and mUncrossTimes, after pads
        // are removed and connections rebuilt.
        try (DbHistory.DbTransaction t = mDb.getHistory().newDbTransaction(UNCROSSCOMMAND)) {
            removePad();
            createConnections(mEntry);
            uncrossByTimes();
        }
        catch (RuntimeException e) {
            ALog.logWarn("Exception when uncrossing IO cell");
            throw e;
        }
    }

    // remove pad
    public void removePad()
    {
        if (!hasPdPlaced()) {
            return;
        }
        if (!hasPad()) {
            return;
        }
        // Deletes every instance of the pad template, including pads this placer did not create.
        mRuleTable.getPad().deleteAllTemplateInsts();
    }

    // true query
    private boolean isSilent()
    {
        return mSilent;
    }

    private boolean hasPdPlaced()
    {
        return mPdPlaced != null && !mPdPlaced.isEmpty();
    }

    private boolean hasPad()
    {
        return mRuleTable.getPad() != null;
    }

    // re-construction
    private void regainDevices()
    {
        if (!hasPdPlaced()) {
            regainDevicesFromCanvas();
        }
        else {
            regainDevicesFromDb();
        }
    }

    private void regainDevicesFromCanvas()
    {
        createConnections(mEntry);
        // Only entry devices whose bounding box touches the die are taken as already placed.
        List<HierInst<Device>> drivers = toList(Stream.of(mEntry.getIODevices(), mEntry.getPGDevices()).flatMap(Collection::stream)
                .filter(d -> mDeviceBB.intersects(d.getPath().getBB())));
        // Pairs stay unsorted because placeCanvas orders them per side by driver position.
        List<DriverBallPair> pairs = getDriverPallPairs(drivers, false);
        setSilent(true);
        mPdPlaced = placeCanvas(pairs);
        removeConnections();
    }

    private void regainDevicesFromDb()
    {
        try {
            // Every placed driver, stacked rows included, reloads its device; one
            // IllegalArgumentException discards the whole placement.
            PlaceableDriver.getFlattenRowPd(mPdPlaced).stream().forEach(PlaceableDriver::regainDevicesFromDb);
        }
        catch (IllegalArgumentException e) {
            clearPdPlaced();
            ALog.logWarn("Failed to recover new devices from the placement.");
        }
    }

    private void clearPdPlaced()
    {
        if (!hasPdPlaced()) {
            return;
        }
        mPdPlaced.clear();
    }

    // strategy
    private void updateSpacingUtil(List<HierInst<Device>> fromDevices, List<HierInst<Device>> toDevices, long padChange, long heightChange, long domainChange, long rowChange)
    {
        // For each ordered pair, s2s is the largest of the pad, height and domain terms, e2e is
        // the row change, and s2e and e2s take the larger of the two. Example: pad 30, height 10,
        // domain 0, row 20 give s2s 30, e2e 20, s2e and e2s 30. A device paired with itself is
        // included.
        for (int from = 0; from < fromDevices.size(); ++from) {
            for (int to = 0; to < toDevices.size(); ++to) {
                HierInst<Device> fromHierD = fromDevices.get(from);
                HierInst<Device> toHierD = toDevices.get(to);
                long padSpacing = getPadSpacing(fromHierD, toHierD, padChange);
                long heightSpacing = getHeightSpacing(fromHierD, toHierD, heightChange);
                long domainSpacing = getDomainSpacing(fromHierD, toHierD, domainChange);

                long s2s = Math.max(padSpacing, Math.max(heightSpacing, domainSpacing));
                long e2e = rowChange;
                long s2e = Math.max(s2s, e2e);
                long e2s = Math.max(s2s, e2e);
                mRuleTable.setSpacing(fromHierD.getDbObject(), toHierD.getDbObject(), RuleTable.createEntry(s2s, e2e, s2e, e2s));
            }
        }
    }

    private long getPadSpacing(HierInst<Device> fromHierD, HierInst<Device> toHierD, long spacing)
    {
        // Only drivers on two different non-null nets need room for separate pads. The gap is the
        // pad width minus the mean of the two driver widths, plus the change. Example: pad 100,
        // widths 60 and 40, change 10 give 100 - 50 + 10 = 60. Same or missing nets give 0.
        Net fromNet = fromHierD.getDbObject().getNet();
        Net toNet = toHierD.getDbObject().getNet();
        if (fromNet != null && toNet != null && fromNet != toNet) {
            ARect fromBB = fromHierD.getDbObject().getUntransformedShape().getBounds();
            ARect toBB = toHierD.getDbObject().getUntransformedShape().getBounds();
            ARect padBB = mRuleTable.getPadBB();
            return padBB.width() - (fromBB.width() + toBB.width()) / 2 + spacing;
        }
        return 0;
    }

    private long getHeightSpacing(HierInst<Device> fromHierD, HierInst<Device> toHierD, long spacing)
    {
        ARect fromBB = fromHierD.getDbObject().getUntransformedShape().getBounds();
        ARect toBB = toHierD.getDbObject().getUntransformedShape().getBounds();
        // Equal heights need no extra gap; any difference applies the full change.
        return fromBB.height() == toBB.height() ? 0 : spacing;
    }

    private long getDomainSpacing(HierInst<Device> fromHierD, HierInst<Device> toHierD, long spacing)
    {
        Personality fromDomain = mEntry.getIODomain(fromHierD);
        Personality toDomain = mEntry.getIODomain(toHierD);
        // Domains compare by reference, so two devices without an IO domain (both null) count as
        // the same.
        return fromDomain == toDomain ? 0 : spacing;
    }

    private void placeStrategy()
    {
        // FULL places, uncrosses each whole side, regroups into domain windows, then uncrosses
        // again within each row and domain. CBF cuts ball rows, uncrosses within each ball row,
        // then cuts again so rows follow the uncrossed order. Each pattern is set just before the
        // step that reads it.
        Strategy strategy = getStrategy();
        if (strategy == Strategy.FULL) {
            placeByBehavior();
            // uncross each side
            setUncrossPattern(UncrossPattern.ONE_SIDE.name());
            uncrossByTimes();
            groupByWindow();
            setUncrossPattern(UncrossPattern.ONE_ROW_ONE_DOMAIN.name());
            uncrossByTimes();
        }
        else if (strategy == Strategy.CBF) {
            partitionToRowByBallProx(); // initial
            setUncrossPattern(UncrossPattern.ONE_BALLROW.name());
            uncrossByTimes();
            partitionToRowByBallProx();
        }
    }

    private void placeByBehavior()
    {
        List<PlaceableDriver> driversPlaced = null;
        // With a selection and an existing placement, only the selected span of each side is
        // rebuilt. Otherwise every IO driver is paired with its first ball connection, the pairs
        // are sorted by connection angle, and the layout starts from scratch.
        List<HierInst<Device>> selected = mEntry.getSelectedIODevices();
        setSilent(false);
        setPlacePattern(PlacePattern.SQUARE.name());
        // place selected
        if (!selected.isEmpty() && hasPdPlaced()) {
            driversPlaced = placeSelected(selected);
        }
        else {
            List<DriverBallPair> pairs = getDriverPallPairs(mEntry.getIODevices(), true);
            driversPlaced = placeImported(pairs);
        }
        mPdPlaced = driversPlaced;
    }

    private void uncrossByTimes()
    {
        List<HierInst<Device>> selected = mEntry.getSelectedIODevices();
        if (!selected.isEmpty()) {
            return; // not apply to the selected
        }
        setSilent(true);
        // REMAIN makes each pass reuse the current column sizes, so a pass changes which driver
        // sits where, not the shape of the columns.
        setPlacePattern(PlacePattern.REMAIN.name());
        for (int i = 0; i < mUncrossTimes; ++i) {
            // Each pass flattens the placement, lets uncross swap drivers among slots, then lays
            // out all sides again from the reordered pairs; each pass starts from the previous
            // result.
            List<DriverBallPair> pairs = getDriverBallPairs(uncross(mPdPlaced), false);
            mPdPlaced = placeImported(pairs);
        }
    }

    private void groupByWindow()
    {
        List<HierInst<Device>> selected = mEntry.getSelectedIODevices();
        setSilent(true);
        setPlacePattern(PlacePattern.SQUARE.name());
        // Without a selection, all drivers are regrouped into domain windows and laid out again.
        // With a selection, only the selected spans are regrouped and re-placed in list order.
        if (selected.isEmpty()) {
            List<DriverBallPair> pairs = getDriverBallPairs(group(mPdPlaced), false);
            mPdPlaced = placeImported(pairs);
        }
        else {
            mPdPlaced = placePrepared(groupSelected(mPdPlaced, selected));
        }
    }

    private void partitionToRowByBallProx()
    {
        // Tests the configured strategy field, not getStrategy; any strategy other than CBF leaves
        // the placement alone.
        if (mStrategy != Strategy.CBF) {
            return;
        }
        List<PlaceableDriver> flattenRowPd = PlaceableDriver.getFlattenRowPd(mPdPlaced);
        // Rows are dissolved first so placeBallRow rebuilds them from ball proximity alone.
        flattenRowPd.forEach(PlaceableDriver::clearNextRow);
        setSilent(true);
        mPdPlaced = placeBallRow(flattenRowPd);
    }

    // place
    private List<PlaceableDriver> placeImported(List<DriverBallPair> pairs)
    {
        // Per side: the corner first, then the pairs whose connection angle lies in that side's
        // quadrant. Non-head fixed-order members are dropped because each head brings its chain
        // through addDriver.
        List<PlaceableDriver> driversPlaced = new ArrayList<>();
        for (CompassDir side : PlaceOrder) {
            placeCorner(side, driversPlaced);
            List<DriverBallPair> pairAtSide = toList(getPairsAtSideByConn(pairs, side));
            unifyFixedOrderPair(pairAtSide);
            for (PlaceableDriver pd : getPlacementByOption(pairAtSide, side, true)) {
                place(pd, driversPlaced);
            }
        }
        return placePostAction(driversPlaced);
    }

    private List<PlaceableDriver> placeSelected(List<HierInst<Device>> selected)
    {
        List<PlaceableDriver> driversPlaced = new ArrayList<>();
        for (CompassDir side : PlaceOrder) {
            // No new corner is placed here; each side list from the old placement is placed again
            // as it stood, apart from the rebuilt selected span.
            for (PlaceableDriver pd : getSelectedPlacement(selected, side)) {
                place(pd, driversPlaced);
            }
        }
        return placePostAction(driversPlaced);
    }

    private List<PlaceableDriver> placePrepared(List<PlaceableDriver> pds)
    {
        List<PlaceableDriver> driversPlaced = new ArrayList<>();
        for (PlaceableDriver pd : pds) {
            // Dummy entries are kept in the list without being positioned; other entries are
            // expanded into their fixed-order chain, and each member is placed after the previous
            // one.
            if (pd.isDummy()) {
                driversPlaced.add(pd);
                continue;
            }
            List<PlaceableDriver> flattenOrder = pd.getFlattenOrder();
            // The chain is cleared once flattened, so placing a member positions that member alone
            // rather than the whole chain again.
            pd.clearOrder();
            for (PlaceableDriver curPd : flattenOrder) {
                place(curPd, driversPlaced);
            }
        }
        return placePostAction(driversPlaced);
    }

    private List<PlaceableDriver> placeBallRow(List<PlaceableDriver> pds)
    {
        // Per side: the corner, then only the IO drivers on that side, cut into ball rows; their
        // old rows are cleared, columns are rebuilt from the ball rows, and same-net drivers are
        // stacked under each head before placing.
        List<PlaceableDriver> driversPlaced = new LinkedList<>();
        for (CompassDir side : PlaceOrder) {
            placeCorner(side, driversPlaced);
            List<PlaceableDriver> ioCells = toList(getPdsIsIO(pds, side));
            List<List<PlaceableDriver>> pdInBallRows = getPdsInBallRow(ioCells, side);
            for (List<PlaceableDriver> row : pdInBallRows) {
                row.forEach(PlaceableDriver::clearNextRow);
            }
            for (PlaceableDriver pd : getBallRowPlacement(pdInBallRows, side)) {
                addAllSameNetDrivers(pd);
                place(pd, driversPlaced);
            }
        }
        return placePostAction(driversPlaced);
    }

    private List<PlaceableDriver> placeCanvas(List<DriverBallPair> pairs)
    {
        List<PlaceableDriver> driversPlaced = new ArrayList<>();
        for (CompassDir side : PlaceOrder) {
            placeCorner(side, driversPlaced);
            // The side comes from each driver's current rotation rather than its connection angle,
            // and the comparator orders drivers along that side, so the rebuilt placement follows
            // what is on the canvas.
            List<DriverBallPair> pairAtSide = toList(getPairsAtSideByDriver(pairs, side)
                    .sorted(DriverBallPair.getDriverOrderComparator(side)));
            unifyFixedOrderPair(pairAtSide);
            for (PlaceableDriver pd : getPlacementByOption(pairAtSide, side, true)) {
                place(pd, driversPlaced);
            }
        }
        return placePostAction(driversPlaced);
    }

    private List<PlaceableDriver> placePostAction(List<PlaceableDriver> driversPlaced)
    {
        // Centring runs before unconnected drivers are parked and before the bounds check, so the
        // check sees final positions, and the check's result is only logged. Non-head fixed-order
        // members are removed last, leaving chains reachable only through their heads.
        center(driversPlaced);
        placeUnconnected(driversPlaced);
        if (!isSilent()) {
            ALog.logInfo("There were %d IO drivers placed", driversPlaced.stream().mapToLong(PlaceableDriver::getNumOfDriver).sum());
        }
        checkDRC(driversPlaced);
        unifyFixedOrderPd(driversPlaced);
        return driversPlaced;
    }

    // delegation base on option
    private List<PlaceableDriver> getPlacementByOption(List<DriverBallPair> pairAtSide, CompassDir side, boolean innerBall)
    {
        List<PlaceableDriver> placement = null;
        // innerBall true also re-sorts each column by ball and gathers same-net drivers into it;
        // an unknown pattern throws.
        if (mPlacePattern.isSquare()) {
            placement = getSquare(pairAtSide, side);
        }
        else if (mPlacePattern.isRemain()) {
            placement = getRemain(pairAtSide, side);
        }
        else {
            throw new IllegalArgumentException("Unknown place pattern");
        }
        return innerBall ? getInnerBall(placement, side) : placement;
    }

    // placement
    private List<PlaceableDriver> getSquare(List<DriverBallPair> pairAtSide, CompassDir side)
    {
        // Builds columns greedily. The first driver, or one with a fixed-order chain, opens a new
        // column for every chain member. Any other driver stacks under the last column when the
        // previous driver had no chain and the rule table reports a free row for that column's row
        // count on this side; otherwise it opens a new column. The value clearOrder returns is
        // kept as whether this driver had a chain.
        List<PlaceableDriver> pdAtSide = new LinkedList<>();
        boolean isLastPdHasOrder = false;
        for (int i = 0; i < pairAtSide.size(); ++i) {
            DriverBallPair pair = pairAtSide.get(i);
            PlaceableDriver newPd = addDriver(pair, side);
            if (newPd.hasOrder() || pdAtSide.isEmpty()) {
                pdAtSide.addAll(newPd.getFlattenOrder());
            }
            else {
                PlaceableDriver headPd = getTail(pdAtSide);
                boolean isRowAvail = mRuleTable.checkRowAvailability(headPd.getNumOfRow(), side);
                if (!isLastPdHasOrder && isRowAvail) {
                    // Moves newPd and any rows it carries under the tail column.
                    addCellToFirstRow(newPd, headPd);
                    // last does NOT have order
                }
                else {
                    pdAtSide.add(newPd);
                }
            }
            isLastPdHasOrder = newPd.clearOrder();
        }
        return pdAtSide;
    }

    private List<PlaceableDriver> getRemain(List<DriverBallPair> pairAtSide, CompassDir side)
    {
        // Copies the current column shape: for each column on this side, counted after dropping
        // drivers without a ball, it takes that many consecutive pairs and stacks them into one
        // column. Example: sizes 2, 1, 3 take pairs 0-1, 2 and 3-5. There must be at least as many
        // pairs as the sizes add up to, or get throws. Without a placement it falls back to
        // SQUARE.
        if (!hasPdPlaced()) {
            return getSquare(pairAtSide, side);
        }
        List<PlaceableDriver> pdAtSide = new ArrayList<>();
        int start = 0;
        for (Integer colSize : colifyPdSize(mPdPlaced, side)) {
            PlaceableDriver headPd = null;
            int end = start + colSize;
            for (; start < end; ++start) {
                PlaceableDriver newPd = addDriver(pairAtSide.get(start), side);
                if (headPd == null) {
                    headPd = newPd;
                }
                else {
                    addCellToFirstRow(newPd, headPd);
                }
            }
            if (headPd != null) {
                pdAtSide.add(headPd);
            }
        }
        return pdAtSide;
    }

    private List<PlaceableDriver> getInnerBall(List<PlaceableDriver> placement, CompassDir side)
    {
        // Re-sorts each column by ball, gathers same-net drivers into it, and puts the new head at
        // the old head's index. When no driver in a column has a ball the sorted head is null and
        // nothing is put in its place.
        for (int i = 0; i < placement.size(); ++i) {
            PlaceableDriver pd = placement.get(i);
            PlaceableDriver sortedPd = getPdRowSortByBall(pd, side);
            if (sortedPd != null) {
                addAllSameNetDrivers(sortedPd);
                replaceCellInFirstRow(placement, pd, sortedPd);
            }
        }
        return placement;
    }

    private List<PlaceableDriver> getSelectedPlacement(List<HierInst<Device>> selected, CompassDir side)
    {
        // Finds the span of this side's columns from the first to the last one holding a selected
        // device, lays that span out again, and inserts the new columns where it began. With no
        // selected device on the side, start stays -1, subList throws IndexOutOfBoundsException,
        // and the side is returned as it was.
        List<PlaceableDriver> result = toList(getPdsAtSide(mPdPlaced, side));
        result.forEach(this::addFixedOrderDriver);
        try {
            List<PlaceableDriver> seg = getSelectedSegment(result, selected);
            List<DriverBallPair> pairs = getDriverBallPairs(PlaceableDriver.getFlattenRowPd(seg), false);
            List<PlaceableDriver> newSeg = getPlacementByOption(pairs, side, true);
            int index = result.indexOf(seg.get(0));
            // Clearing the subList view removes the old span from result itself, so index has to
            // be read before it.
            seg.clear();
            result.addAll(index, newSeg);
        }
        catch (IndexOutOfBoundsException e) {
        }
        return result;
    }

    private List<PlaceableDriver> getSelectedSegment(List<PlaceableDriver> pdAtSide, List<HierInst<Device>> selected)
    {
        // Example: selected devices in columns 1 and 3 of six give subList(1, 4), which also takes
        // the unselected column 2; the list returned is a view backed by pdAtSide.
        int start = -1;
        int end = -1;
        for (int i = 0; i < pdAtSide.size(); ++i) {
            List<PlaceableDriver> flattenRow = pdAtSide.get(i).getFlattenRow();
            boolean isSelected = flattenRow.stream().anyMatch(pd -> selected.contains(pd.getDriver()));
            if (isSelected) {
                start = start == -1 ? i : start;
                end = i + 1;
            }
        }
        // throw index out of bounds exception when can not get subList
        return pdAtSide.subList(start, end);
    }

    // ball row placement
    private List<PlaceableDriver> getBallRowPlacement(List<List<PlaceableDriver>> pdInBallRows, CompassDir side)
    {
        // The first ball row sets the columns. A fixed-order head keeps its chain and takes no
        // rows. Every other head stacks the driver at the same index from each later ball row,
        // with the index lowered by the number of fixed heads already seen, because fixed heads
        // only occur in the first ball row. Example: first row [F, a, b] with F fixed: a takes
        // index 0 of later rows, b index 1.
        List<PlaceableDriver> newPlacement = new LinkedList<>();
        if (pdInBallRows.isEmpty()) {
            return newPlacement;
        }
        List<PlaceableDriver> firstRow = pdInBallRows.get(0);
        int fixOrderCount = 0;
        for (int col = 0; col < firstRow.size(); ++col) {
            PlaceableDriver head = firstRow.get(col);
            if (mEntry.isHeadOfFixedOrder(head.getDriver())) {
                addFixedOrderDriver(head);
                ++fixOrderCount;
            }
            else {
                int newCol = col - fixOrderCount;
                for (int row = 1; row < pdInBallRows.size(); ++row) {
                    if (newCol < pdInBallRows.get(row).size()) {
                        head.addNextRow(pdInBallRows.get(row).get(newCol));
                    }
                }
            }
            newPlacement.addAll(head.getFlattenOrder());
            head.clearOrder(); // reset
        }
        return appendOutsider(newPlacement, pdInBallRows, side);
    }

    private List<PlaceableDriver> appendOutsider(List<PlaceableDriver> basePlacement, List<List<PlaceableDriver>> pdInBallRows, CompassDir side)
    {
        // Transposes the built columns into rows and compares each later row with the ball row of
        // the same index. Drivers beyond the built row's length become extra columns, and the k-th
        // extra driver of every row stacks into the k-th extra column. Example: ball row 1 has 5
        // drivers but built row 1 has 3, so drivers 3 and 4 open two new columns. The same list is
        // returned, appended to.
        if (basePlacement.isEmpty()) {
            return basePlacement;
        }
        List<List<PlaceableDriver>> curPlacement = rowifyPd(basePlacement, side);
        List<PlaceableDriver> appendPlacement = new LinkedList<>();
        for (int rowId = 1; rowId < curPlacement.size(); ++rowId) {
            List<PlaceableDriver> baseRow = curPlacement.get(rowId);
            List<PlaceableDriver> curRow = pdInBallRows.get(rowId);
            if (baseRow.size() < curRow.size()) {
                List<PlaceableDriver> remainPds = curRow.subList(baseRow.size(), curRow.size());
                for (int i = 0; i < remainPds.size(); ++i) {
                    PlaceableDriver remain = remainPds.get(i);
                    // each time new col
                    if (appendPlacement.size() > i) {
                        appendPlacement.get(i).addNextRow(remain);
                    }
                    else {
                        appendPlacement.add(remain);
                    }
                }
            }
        }
        basePlacement.addAll(appendPlacement);
        return basePlacement;
    }

    private List<List<PlaceableDriver>> getPdsInBallRow(List<PlaceableDriver> ioCells, CompassDir side)
    {
        // Sorts the caller's list by ball, dropping drivers without one, then cuts rows greedily.
        // A row starts at index head and takes every later driver whose ball neighbours the
        // start's ball within the proximity rule, and the first non-neighbour becomes the next
        // start. Fixed-order heads go only into the first row, whatever their proximity. The loop
        // stops once every driver from the start onward is a neighbour.
        List<List<PlaceableDriver>> pdInRows = new ArrayList<>();
        sortPdsByBall(ioCells, side);
        for (int head = 0, nextHead = 0; head < ioCells.size(); head = nextHead) {
            List<PlaceableDriver> curRow = new LinkedList<>();
            PlaceableDriver startPd = ioCells.get(head);
            for (int cur = head; cur < ioCells.size(); ++cur) {
                PlaceableDriver curPd = ioCells.get(cur);
                boolean isNeighbor = DriverBallPair.isNeighborBall(startPd.getBall(), curPd.getBall(), side, mRuleTable.getBallProx());
                boolean isFixed = mEntry.isHeadOfFixedOrder(curPd.getDriver());

                if ((pdInRows.isEmpty() && isFixed) // must be fixed order
                        || (isNeighbor && !isFixed)) {
                    curRow.add(curPd);
                }
                if (!isNeighbor && nextHead == head) {
                    nextHead = cur; // first non-neighbor starts the next row
                }
            }
            pdInRows.add(curRow);
            if (nextHead == head) { // no more
                break;
            }
        }
        return pdInRows;
    }


    // place unconnected driver
    private void placeUnconnected(List<PlaceableDriver> driversPlaced)
    {
        // Entry IO devices that match no flattened placed driver are laid out in one row outside
        // the south edge.
        List<HierInst<Device>> unconnected = mEntry.getIODevices();
        for (PlaceableDriver pd : driversPlaced) {
            for (PlaceableDriver flatten : pd.getFlatten()) {
                unconnected.remove(flatten.getDriver());
            }
        }
        List<List<HierInst<Device>>> list = new ArrayList<>();
        list.add(unconnected);
        placeOutOfDie(list, CompassDir.S);
        if (!isSilent() && !unconnected.isEmpty()) {
            ALog.logWarn("There were %d unconnected IO drivers placed at the bottom", unconnected.size());
        }
    }

    private void placeOutOfDie(Collection<List<HierInst<Device>>> drivers, CompassDir side)
    {
        // Row k, counting from 1, sits k times the fixed offset beyond the side's start corner,
        // perpendicular to the side.
        int row = 0;
        for (List<HierInst<Device>> driverInRow : drivers)
        {
            PlaceableDriver dummyPd = new PlaceableDriver(null, getOutOfDiePos(side, 500000000L * ++row), side); // each row further outside the die
            PlaceableDriver lastPd = dummyPd;
            for (HierInst<Device> deivce : driverInRow)
            {
                PlaceableDriver pd = new PlaceableDriver(deivce, side);
                // The dummy only supplies the starting point: the first device takes its position,
                // and later ones step along the side by pitch = s2s + mean width. Example: widths
                // 40 and 60 with s2s 10 give pitch 60.
                if (lastPd.isDummy()) {
                    pd.setPosToPlace(lastPd.getPosToPlace());
                }
                else {
                    long s2s = mRuleTable.getSpacing(pd.getDriver().getDbObject(), lastPd.getDriver().getDbObject()).mS2S;
                    long pitch = s2s + (lastPd.getWidth() + pd.getWidth()) / 2;
                    APoint2D newPos = getNextPos(lastPd.getPosToPlace(), side, pitch);
                    pd.setPosToPlace(newPos);
                }
                pd.place();
                lastPd = pd;
            }
        }
    }

    private APoint2D getOutOfDiePos(CompassDir side, long offset)
    {
        // Pushes the side's start corner outward, away from the die, by offset.
        APoint2D pos = getCornerPosByDir(side);
        if (side == CompassDir.W) {
            pos = pos.add(-offset, 0);
        }
        else if (side == CompassDir.S) {
            pos = pos.add(0, -offset);
        }
        else if (side == CompassDir.E) {
            pos = pos.add(offset, 0);
        }
        else if (side == CompassDir.N) {
            pos = pos.add(0, offset);
        }
        else {
            throw new IllegalDirectionException();
        }
        return pos;
    }

    // center
    private void center(List<PlaceableDriver> driversPlaced)
    {
        // Per side, corners excluded, takes the midpoint between the first chain member of the
        // first column and the last chain member of the last column. Every column then shifts
        // along the side so that midpoint meets the die's side centre. Example: on E with die
        // centre y 500 and a span from 100 to 300, all move by (0, 300). Depth from the edge is
        // kept.
        for (CompassDir side : PlaceOrder) {
            List<PlaceableDriver> pdAtSide = toList(getPdsAtSide(driversPlaced, side).filter(pd -> !pd.isCorner()));
            if (pdAtSide.isEmpty()) {
                continue;
            }
            PlaceableDriver headPd = pdAtSide.get(0).getHeadOrderPd();
            PlaceableDriver tailPd = getTail(pdAtSide).getTailOrderPd();
            APoint2D centerOfPd = headPd.getPosToPlace().add(tailPd.getPosToPlace()).multiply(0.5);
            APoint2D offsetToSideCenter = getOffsetToSideCenter(side, centerOfPd);
            for (PlaceableDriver pd : pdAtSide) {
                pd.move(offsetToSideCenter);
            }
        }
    }

    // power cell placement
    private List<PlaceableDriver> placeIOPowerPG(List<PlaceableDriver> driverPlaced, List<HierInst<Device>> ioPower)
    {
        // Specialises the shared PG flow for IO-domain power: cells are grouped by IO domain,
        // shared among sides that hold IO drivers of that domain, and inserted evenly among those
        // drivers.
        class IOPGCellPlacer implements PGCellPlacer
        {
            @Override
            public Personality collect(HierInst<Device> hierD)
            {
                return mEntry.getIODomain(hierD);
            }

            @Override
            public Map<CompassDir, Integer> proportion(List<PlaceableDriver> pds, Personality domain, int numOfPG)
            {
                return getIOPowerPGProportion(pds, domain, numOfPG);
            }

            @Override
            public void place(List<PlaceableDriver> pdsToAdd, Personality domain, List<HierInst<Device>> pgCells, CompassDir side)
            {
                addIOPower(pdsToAdd, domain, pgCells, side);
            }
        }
        return placePowerPGUtil(driverPlaced, ioPower, new IOPGCellPlacer());
    }

    private List<PlaceableDriver> placeCorePowerPG(List<PlaceableDriver> driverPlaced, List<HierInst<Device>> corePower)
    {
        // Specialises the shared PG flow for core-domain power: cells are grouped by core domain,
        // shared among sides that hold IO drivers of that domain, and laid out as columns spread
        // over each side.
        class CorePGCellPlacer implements PGCellPlacer
        {
            @Override
            public Personality collect(HierInst<Device> hierD)
            {
                return mEntry.getCoreDomain(hierD);
            }

            @Override
            public Map<CompassDir, Integer> proportion(List<PlaceableDriver> pds, Personality domain, int numOfPG)
            {
                return getCorePowerPGProportion(pds, domain, numOfPG);
            }

            @Override
            public void place(List<PlaceableDriver> pdsToAdd, Personality domain, List<HierInst<Device>> pgCells, CompassDir side)
            {
                addCorePower(pdsToAdd, pgCells, side);
            }
        }
        return placePowerPGUtil(driverPlaced, corePower, new CorePGCellPlacer());
    }

    private List<PlaceableDriver> placePowerPGUtil(List<PlaceableDriver> driverPlaced, List<HierInst<Device>> power, PGCellPlacer pgCellPlacer)
    {
        // Works on a copy of the placement with fixed-order chains attached. Power cells are
        // grouped by domain; collect must not return null, since groupingBy rejects null keys, and
        // placePG's filters keep it non-null. Each name-stem group is split into consecutive runs
        // sized by proportion, one per side in PlaceOrder, and each run is inserted. The result is
        // placed again through placePrepared.
        List<PlaceableDriver> newPlacement = new ArrayList<>(driverPlaced);
        newPlacement.forEach(this::addFixedOrderDriver);
        Map<Personality, List<HierInst<Device>>> pgGroupByDomain = power.stream()
                .collect(Collectors.groupingBy(pgCellPlacer::collect));
        for (Map.Entry<Personality, List<HierInst<Device>>> entry : pgGroupByDomain.entrySet()) {
            Personality domain = entry.getKey();
            List<HierInst<Device>> pgCells = entry.getValue();
            for (List<HierInst<Device>> group : getEquivPGCell(pgCells).values()) {
                Map<CompassDir, Integer> prop = pgCellPlacer.proportion(mPdPlaced, domain, group.size());
                int startIndex = 0;
                for (CompassDir side : PlaceOrder) {
                    int endIndex = startIndex + prop.get(side);
                    pgCellPlacer.place(newPlacement, domain, group.subList(startIndex, endIndex), side);
                    startIndex = endIndex;
                }
            }
        }
        return placePrepared(newPlacement);
    }

    /**
     * Hooks used by placePowerPGUtil: collect picks the domain key, proportion decides how many
     * cells each side gets, and place inserts one side's run into the list.
     */
    public interface PGCellPlacer
    {

        Personality collect(HierInst<Device> hierD);

        Map<CompassDir, Integer> proportion(List<PlaceableDriver> pds, Personality domain, int numOfPG);

        void place(List<PlaceableDriver> pdsToAdd, Personality domain, List<HierInst<Device>> pgCells, CompassDir side);

    }

    // remove the NO.12 in each iocell, such as vddio_12 and vddio_13 is the same
    private Map<String, List<HierInst<Device>>> getEquivPGCell(List<HierInst<Device>> pgCells)
    {
        // Groups by name with the last underscore and everything after it removed, so a_b_3 groups
        // as a_b; names without an underscore keep their full name.
        return pgCells.stream().collect(Collectors.groupingBy(d -> {
            String entryName = d.getDbObject().getName();
            int index = entryName.lastIndexOf('_');
            if (index != -1) {
                entryName = entryName.substring(0, index);
            }
            return entryName;
        }));
    }

    private Map<CompassDir, Integer> getIOPowerPGProportion(List<PlaceableDriver> pds, Personality domain, int numOfPG)
    {
        return getPGProportionUtil(getPdsInIODomain(pds, domain), numOfPG);
    }

    private Map<CompassDir, Integer> getCorePowerPGProportion(List<PlaceableDriver> pds, Personality domain, int numOfPG)
    {
        return getPGProportionUtil(getPdsInCoreDomain(pds, domain), numOfPG);
    }

    private List<APair<CompassDir, Integer>> getPdsInIODomain(List<PlaceableDriver> pds, Personality domain)
    {
        List<APair<CompassDir, Integer>> ioCount = new ArrayList<>();
        for (CompassDir side : PlaceOrder) {
            long count = getPdsInIODomain(pds, side, domain, true).count();
            ioCount.add(APair.create(side, (int) count));
        }
        return ioCount;
    }

    private List<APair<CompassDir, Integer>> getPdsInCoreDomain(List<PlaceableDriver> pds, Personality domain)
    {
        List<APair<CompassDir, Integer>> ioCount = new ArrayList<>();
        for (CompassDir side : PlaceOrder) {
            long count = getPdsInCoreDomain(pds, side, domain, true).count();
            ioCount.add(APair.create(side, (int) count));
        }
        return ioCount;
    }

    /**
     * Hands out PG cells round-robin over sides with at least one matching IO driver, most drivers
     * first; ties keep PlaceOrder because List.sort is stable. Example: E 5, N 0, W 2, S 2 with 5
     * cells give E 2, W 2, S 1, N 0. Beyond being non-zero, counts only set the visiting order.
     * With no matching driver anywhere every side gets 0, and the cells stay where preparePG left
     * them.
     */
    private Map<CompassDir, Integer> getPGProportionUtil(List<APair<CompassDir, Integer>> ioCount, int numOfPG)
    {
        Map<CompassDir, Integer> prop = new EnumMap<>(CompassDir.class);
        PlaceOrder.forEach(side -> prop.put(side, 0));
        ioCount.sort((a, b) -> b.getSecond() - a.getSecond());
        boolean hasCount = ioCount.stream().mapToInt(APair::getSecond).anyMatch(i -> i > 0);
        if (hasCount) {
            // hasCount guarantees each sweep hands out at least one cell, so the loop ends.
            for (long remain = numOfPG; remain > 0; ) {
                for (APair<CompassDir, Integer> count : ioCount) {
                    if (remain > 0 && count.getSecond() > 0) {
                        prop.put(count.getFirst(), 1 + prop.get(count.getFirst()));
                        --remain;
                    }
                }
            }
        }
        return prop;
    }

    /**
     * Inserts cell i after the IO driver at floor(n * (i+1)/(k+1)) among this side's IO drivers of
     * the domain, with n drivers and k cells. Example: 8 drivers and 3 cells give indices 2, 4, 6.
     * The search list is rebuilt each time but counts only IO drivers, so earlier inserted cells
     * do not shift it. Fixed-order members are never candidates.
     */
    private void addIOPower(List<PlaceableDriver> pdsToAdd, Personality domain, List<HierInst<Device>> pgCells, CompassDir side)
    {
        if (pgCells.isEmpty()) {
            return;
        }
        for (int i = 0; i < pgCells.size(); ++i) {
            PlaceableDriver pgCell = new PlaceableDriver(pgCells.get(i), side);
            pgCell.setPGType();
            List<PlaceableDriver> pdsInSearch = excludeFixedOrder(pdsToAdd); // remove cell from fixed order
            List<PlaceableDriver> ioCells = toList(getPdsInIODomain(pdsInSearch, side, domain, true));
            if (ioCells.isEmpty()) {
                // With no IO driver of the domain on this side, the cell goes after the side's
                // last driver of that domain of any type.
                List<PlaceableDriver> allCells = toList(getPdsInIODomain(pdsInSearch, side, domain, false));
                int index = allCells.size() - 1;
                int indexToAdd = 1 + pdsToAdd.indexOf(allCells.get(index));
                pdsToAdd.add(indexToAdd, pgCell);
            }
            else {
                float prop = (float) (1 + i) / (1 + pgCells.size());
                int index = (int) (ioCells.size() * prop);
                int indexToAdd = 1 + pdsToAdd.indexOf(ioCells.get(index));
                pdsToAdd.add(indexToAdd, pgCell);
            }
        }
    }

    /**
     * Lays the core cells out as columns without balls or ball sorting and marks every column
     * member as PG. Column i then goes after the driver at floor(n * (i+1)/(k+1)) of this side's
     * drivers, with n counted once before any insertion. Fixed-order members are not candidates.
     */
    private void addCorePower(List<PlaceableDriver> pdsToAdd, List<HierInst<Device>> pgCells, CompassDir side)
    {
        if (pgCells.isEmpty()) {
            return;
        }
        List<DriverBallPair> pairs = toList(pgCells.stream()
                .map(cell -> new DriverBallPair(cell, (HierPin) null)));
        List<PlaceableDriver> pdCorePower = getPlacementByOption(pairs, side, false);
        PlaceableDriver.getFlattenRowPd(pdCorePower).forEach(PlaceableDriver::setPGType);
        List<PlaceableDriver> pdsInSearch = excludeFixedOrder(pdsToAdd); // remove cell from fixed order
        List<PlaceableDriver> allCells = toList(getPdsAtSide(pdsInSearch, side));
        for (int i = 0; i < pdCorePower.size(); ++i) {
            float prop = (float) (1 + i) / (1 + pdCorePower.size());
            int index = (int) (allCells.size() * prop);
            int indexToAdd = 1 + pdsToAdd.indexOf(allCells.get(index));
            pdsToAdd.add(indexToAdd, pdCorePower.get(i));
        }
    }

    // sort by row
    private PlaceableDriver getPdRowSortByBall(PlaceableDriver headPd, CompassDir side)
    {
        // Flattens the column, sorts it by ball (dropping drivers without one) and restacks it
        // under the first sorted driver. The old head's rows are cleared either way, and null
        // comes back when no driver has a ball. A column without rows is returned as it is.
        if (!headPd.hasNextRow()) {
            return headPd;
        }
        List<PlaceableDriver> flattenRow = headPd.getFlattenRow();
        sortPdsByBall(flattenRow, side);
        headPd.clearNextRow();
        PlaceableDriver newHead = null;
        for (PlaceableDriver pd : flattenRow) {
            if (newHead == null) {
                newHead = pd;
            }
            else {
                addCellToFirstRow(pd, newHead);
            }
        }
        return newHead;
    }

    // util
    private void sortPdsByBall(List<PlaceableDriver> pds, CompassDir side)
    {
        // Mutates the caller's list: drivers without a ball are removed, and the rest are sorted
        // by compareToBall reversed, for this side and ball proximity.
        pds.removeIf(p -> p.getBall() == null);
        pds.sort((a, b) -> -1 * DriverBallPair.compareToBall(a.getBall(), b.getBall(), side, mRuleTable.getBallProx()));
    }

    /**
     * Each driver of oldFstRow's flattened column is added under newFstRow as a next row, then
     * oldFstRow's rows are emptied. The identity check stops a column from being appended to
     * itself.
     */
    private void addCellToFirstRow(PlaceableDriver oldFstRow, PlaceableDriver newFstRow)
    {
        if (oldFstRow == newFstRow) {
            return;
        }
        oldFstRow.getFlattenRow().forEach(newFstRow::addNextRow);
        oldFstRow.clearNextRow();
    }

    /**
     * The new head takes the old head's index; nothing changes if the old head is not in the list.
     */
    private void replaceCellInFirstRow(List<PlaceableDriver> pdsToAdd, PlaceableDriver oldFstRow, PlaceableDriver newFstRow)
    {
        if (oldFstRow == newFstRow || newFstRow == null) {
            return;
        }
        int indexToAdd = pdsToAdd.indexOf(oldFstRow);
        if (indexToAdd != -1) {
            pdsToAdd.remove(indexToAdd);
            pdsToAdd.add(indexToAdd, newFstRow);
        }
    }

    // pad implementation
    private void placePad(List<PlaceableDriver> pdToPut)
    {
        // For every parent-net mapping of a driver, a new pad is created on that parent net, given
        // the driver's rotation and mirror, and centred by getPadLoc.
        DeviceTemplate padT = mRuleTable.getPad();
        long padOffsetRule = mRuleTable.getPadOffset();
        for (PlaceableDriver pd : pdToPut) {
            long padOffset = padOffsetRule;
            for (NetMap nm : NetMap.getParentMappings(pd.getDriver().getDbObject())) {
                Device pad = createPad(padT, nm.getParentNet());
                pad.setRotate(pd.getDriver().getDbObject().getRotate());
                pad.setMirror(pd.getDriver().getDbObject().getMirror());
                pad.putCenterAt(getPadLoc(pd, pad, padOffset));
                // Each further pad of the same driver adds one pad height plus the pad spacing to
                // the offset, so the pads stack along the driver.
                padOffset += padT.getBB().height() + mRuleTable.getPadSpacing();
            }
        }
    }

    /**
     * Reuses a pad already mapped under the net's topmost net, or creates one.
     */
    private Device getOrCreatePad(DeviceTemplate padT, Net net)
    {
        Device pad;
        Optional<NetMap> r = findPad(padT, net);
        if (r.isPresent())
            pad = r.get().getDevice();
        else
            pad = createPad(padT, net);
        return pad;
    }

    private Optional<NetMap> findPad(DeviceTemplate padT, Net net)
    {
        // Resolves the net to its topmost net relative to the die path and returns the first
        // descendant mapping whose device uses the pad template; the result is empty when there is
        // no topmost net.
        Net topMostNet = NetMap.getTopmostNet(net, mDevicePath);
        if (topMostNet == null) {
            return Optional.empty();
        }
        return NetMap.getDescendantNets(topMostNet).stream()
                .filter(nm -> nm.getDevice().getTemplate() == padT)
                .findFirst();
    }

    /**
     * Creates the pad inside the die's template with a unique name starting with PADPREFIX, makes
     * sure it has a pin and a pin net, and maps that net to the given net.
     */
    private Device createPad(DeviceTemplate padT, Net net)
    {
        Device parentDev = mDevicePath.getLast();
        String uniqueName = Device.getUniqueName(parentDev.getTemplate(), PADPREFIX);
        Device pad = Device.create(mDb, uniqueName, padT, parentDev.getTemplate());
        PinTemplate padPinT = addPadPin(pad);
        Net pinNet = addPinNet(pad, padPinT);
        NetMap.mapChildNet(pad, pinNet, net);
        return pad;
    }

    /**
     * Uses the template's first pin when there is one; otherwise PartFactory makes a pin whose
     * shapes cover the template bounds, located at the origin. Either way the pin is typed as a
     * bump pad and an instance on the pad is ensured.
     */
    private PinTemplate addPadPin(Device pad)
    {
        PinTemplate pinT = pad.getTemplate().getPin1();
        if (pinT == null) {
            // from PartFactory
            pinT = PartFactory.makeIOPadPinTemplate(pad.getTemplate(), pad.getName(), true, null, true);
            pinT.getLayerShapes().forEach(ls -> ls.setGeom(pad.getTemplate().getBounds()));
            pinT.setLoc(APoint2D.Zero());
        }
        pinT.setType(PinTemplate.Type.BUMPPAD);
        PinInstance.getPinInstance(pad, pinT);
        return pinT;
    }

    /**
     * Throws when the pad has no instance of the pin. A missing or unused net is replaced by one
     * named after the pin, and if creating it returns null, the template's existing net of that
     * name is used.
     */
    private Net addPinNet(Device pad, PinTemplate padPinT)
    {
        PinInstance padPin = pad.getPin(padPinT);
        if (padPin == null) {
            ALog.logError("Could not find pin instance of %s", padPinT);
            throw new IllegalArgumentException();
        }
        Net pinNet = padPin.getNet();
        if (pinNet == null || pinNet.isUnused()) {
            pinNet = Net.create(pad.getTemplate(), padPinT.getName());
            if (pinNet == null) {
                pinNet = pad.getTemplate().getNet(padPinT.getName());
            }
            padPin.setNet(pinNet);
        }
        return pinNet;
    }

    /**
     * Moves the pad centre from the driver centre along the side the driver's rotation faces, by
     * half the height difference minus offsetFromEnd. Example: driver height 200, pad 60, offset
     * 10 give 60, so on an E-facing driver the pad sits at centre + (60, 0); larger offsets pull
     * it back past the centre.
     */
    private APoint2D getPadLoc(PlaceableDriver pd, Device pad, Long offsetFromEnd)
    {
        long offsetToPadCenter = (pd.getHeight() - pad.getBB().height()) / 2 - offsetFromEnd;
        APoint2D localCenter = pd.getDriver().getDbObject().center();
        CompassDir side = AGeomUtil.getEminatingDir(pd.getDriver().getDbObject().getRotate());
        APoint2D padLoc = null;
        if (side == CompassDir.W) {
            padLoc = localCenter.add(-offsetToPadCenter, 0);
        }
        else if (side == CompassDir.S) {
            padLoc = localCenter.add(0, -offsetToPadCenter);
        }
        else if (side == CompassDir.E) {
            padLoc = localCenter.add(offsetToPadCenter, 0);
        }
        else if (side == CompassDir.N) {
            padLoc = localCenter.add(0, offsetToPadCenter);
        }
        else {
            throw new IllegalDirectionException();
        }
        return padLoc;
    }

    // uncross
    private List<PlaceableDriver> uncross(List<PlaceableDriver> driverPlaced)
    {
        // Works on the flattened list, with rows dissolved into slots. indexMap remembers each
        // driver's slot; each side's uncross groups then write their swapped drivers into those
        // slots, so drivers only move among slots of their own group.
        List<PlaceableDriver> result = PlaceableDriver.getFlattenRowPd(driverPlaced);
        Map<PlaceableDriver, Integer> indexMap = IntStream.range(0, result.size())
                .boxed()
                .collect(Collectors.toMap(result::get, i -> i)); // throws on duplicate drivers
        for (CompassDir side : PlaceOrder) {
            for (List<PlaceableDriver> uncrossee : getUncrosseeByOption(driverPlaced, side)) {
                uncrossPds(uncrossee, indexMap, result);
            }
        }
        return result;
    }

    private List<List<PlaceableDriver>> getUncrosseeByOption(List<PlaceableDriver> pds, CompassDir side)
    {
        List<List<PlaceableDriver>> result = new LinkedList<>();
        // ONE_SIDE gives all ball-connected drivers of the side as one list, columns concatenated.
        // ONE_ROW gives one list per row index across columns, and ONE_ROW_ONE_DOMAIN splits each
        // of those rows by IO domain. ONE_BALLROW rebuilds rows from ball proximity, and
        // ONE_BALLROW_ONE_DOMAIN splits each ball row by IO domain.
        if (mUncrossPattern.isOneSide()) {
            result.add(toList(colifyPd(pds, side)
                    .stream()
                    .flatMap(Collection::stream)));
        }
        else if (mUncrossPattern.isOneRow()) {
            result = rowifyPd(pds, side);
        }
        else if (mUncrossPattern.isOneRowOneDomain()) {
            for (List<PlaceableDriver> row : rowifyPd(pds, side)) {
                result.addAll(getGroupsIODomain(row));
            }
        }
        else if (mUncrossPattern.isOneBallRow()) {
            List<PlaceableDriver> pdAtSide = toList(getPdsAtSide(PlaceableDriver.getFlattenRowPd(pds), side));
            result = getPdsInBallRow(pdAtSide, side);
        }
        else if (mUncrossPattern.isOneBallRowOneDomain()) {
            List<PlaceableDriver> pdAtSide = toList(getPdsAtSide(PlaceableDriver.getFlattenRowPd(pds), side));
            for (List<PlaceableDriver> row : getPdsInBallRow(pdAtSide, side)) {
                result.addAll(getGroupsIODomain(row));
            }
        }
        else {
            throw new IllegalArgumentException("Unknown uncross pattern");
        }
        return result;
    }

    /**
     * Fixed-order members are left out so they never move. pairs[i] must belong to pds[i], which
     * holds when every remaining driver has a ball; each driver's slot then receives the driver
     * whose pair uncrossUtil placed at that position.
     */
    private void uncrossPds(List<PlaceableDriver> list, Map<PlaceableDriver, Integer> indexMap, List<PlaceableDriver> uncrossResult)
    {
        List<PlaceableDriver> pds = excludeFixedOrder(list);
        List<DriverBallPair> pairs = getDriverBallPairs(pds, false);
        List<DriverBallPair> uncrossPairs = uncrossUtil(pairs);
        for (int i = 0; i < pairs.size(); ++i) {
            PlaceableDriver swapFrom = pds.get(i);
            PlaceableDriver swapTo = pds.get(pairs.indexOf(uncrossPairs.get(i)));
            Integer index = indexMap.get(swapFrom);
            uncrossResult.set(index, swapTo);
        }
    }

    /**
     * LineUnCrosser reorders the pairs from ball and driver locations, and the loop then inverts
     * that order. Example: pairs [a, b, c] and a result [b, c, a] give indices [1, 2, 0], so a
     * goes to 1, b to 2 and c to 0, returning [c, a, b]. The result must hold exactly the input
     * pairs, or indexOf gives -1 and set throws.
     */
    private List<DriverBallPair> uncrossUtil(List<DriverBallPair> pairs)
    {
        LineUnCrosser<APoint2D, DriverBallPair> lu = new LineUnCrosser<>();
        ArrayList<APoint2D> ballLocs = pairs.stream().map(DriverBallPair::getBallLoc)
                .collect(Collectors.toCollection(ArrayList::new));
        List<DriverBallPair> uncrossResult = lu.uncross(ballLocs, pairs, p -> p, DriverBallPair::getDriverLoc);
        List<Integer> uncrossIndex = uncrossResult.stream().map(pairs::indexOf)
                .collect(Collectors.toCollection(ArrayList::new));
        for (int i = 0; i < pairs.size(); ++i) {
            DriverBallPair pairSrc = pairs.get(i);
            uncrossResult.set(uncrossIndex.get(i), pairSrc);
        }
        return uncrossResult;
    }

    // group by a window
    private List<PlaceableDriver> group(List<PlaceableDriver> pds)
    {
        return groupUtil(pds, mGroupWindowSize, true);
    }

    private List<PlaceableDriver> groupSelected(List<PlaceableDriver> pds, List<HierInst<Device>> selected)
    {
        // For each side, regroups only the span from the first to the last column holding a
        // selected device, lays it out again and puts it back. Any exception, including the
        // IndexOutOfBoundsException of a side without a selection, ends the attempt for that side,
        // and finally appends the side's list in whatever state it is.
        List<PlaceableDriver> newPlacement = new ArrayList<>();
        newPlacement.forEach(this::addFixedOrderDriver);
        for (CompassDir side : PlaceOrder) {
            List<PlaceableDriver> pdAtSide = toList(getPdsAtSide(pds, side));
            try {
                List<PlaceableDriver> seg = getSelectedSegment(pdAtSide, selected);
                List<DriverBallPair> pairs = getDriverBallPairs(groupUtil(seg, mGroupWindowSize, true), false);
                List<PlaceableDriver> newSeg = getPlacementByOption(pairs, side, true);
                int index = pdAtSide.indexOf(seg.get(0));
                seg.clear();
                pdAtSide.addAll(index, newSeg);
            }
            catch (Exception e) {
            } finally {
                newPlacement.addAll(pdAtSide);
            }
        }
        return newPlacement;
    }

    private List<PlaceableDriver> groupUtil(List<PlaceableDriver> pds, int windowSize, boolean uncrossGroup)
    {
        // Flattens rows into one sequence, clearing them, and cuts it into consecutive windows of
        // windowSize, the last possibly shorter. Inside a window drivers are regrouped by IO
        // domain in first-appearance order, and each group is uncrossed when asked. Example: 100
        // drivers with window 40 give windows 0-39, 40-79 and 80-99; domains A, B, A, B in one
        // window become A, A, B, B.
        List<PlaceableDriver> flattenPds = PlaceableDriver.getFlattenRowPd(pds);
        flattenPds.forEach(PlaceableDriver::clearNextRow);
        if (windowSize <= 1) {
            return flattenPds;
        }
        List<PlaceableDriver> newPlacement = new ArrayList<>();
        // uncross in a group
        for (int start = 0, end = Math.min(start + windowSize, flattenPds.size()); start < end;
             start = end, end = Math.min(start + windowSize, flattenPds.size())) {
            List<PlaceableDriver> window = flattenPds.subList(start, end);
            for (List<PlaceableDriver> group : getGroupsIODomain(window)) {
                if (uncrossGroup) {
                    newPlacement.addAll(uncross(group));
                }
                else {
                    newPlacement.addAll(group);
                }
            }
        }
        return newPlacement;
    }

    List<List<PlaceableDriver>> getGroupsIODomain(List<PlaceableDriver> window)
    {
        List<List<PlaceableDriver>> result = new LinkedList<>();
        // Drivers without an IO domain form their own group, since the set keeps null and the
        // filter compares by reference.
        LinkedHashSet<Personality> allDomains = window.stream().map(pd -> mEntry.getIODomain(pd.getDriver()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        for (Personality domain : allDomains) {
            List<PlaceableDriver> group = toList(getPdsInIODomain(window, null, domain, false));
            result.add(group);
        }
        return result;
    }

    // pd row and col
    private List<List<PlaceableDriver>> rowifyPd(List<PlaceableDriver> pds, CompassDir side)
    {
        // Transposes columns into rows: row i holds the i-th driver of every column long enough.
        // Example: columns [a1, a2], [b1], [c1, c2, c3] give rows [a1, b1, c1], [a2, c2], [c3].
        List<List<PlaceableDriver>> pdInRows = new ArrayList<>();
        for (List<PlaceableDriver> flattenRow : colifyPd(pds, side)) {
            for (int i = 0; i < flattenRow.size(); ++i) {
                if (i >= pdInRows.size()) {
                    pdInRows.add(new ArrayList<>());
                }
                pdInRows.get(i).add(flattenRow.get(i));
            }
        }
        return pdInRows;
    }

    private List<List<PlaceableDriver>> colifyPd(List<PlaceableDriver> pds, CompassDir side)
    {
        // One list per column on the side, each the flattened column minus drivers with no stored
        // ball; columns left empty are skipped, so indices can differ from those of the placement.
        List<List<PlaceableDriver>> cntedRow = new ArrayList<>();
        List<PlaceableDriver> pdAtSide = toList(getPdsAtSide(pds, side));
        for (PlaceableDriver pd : pdAtSide) {
            List<PlaceableDriver> flattenRow = pd.getFlattenRow();
            flattenRow.removeIf(p -> getDriverBallConns(p) == null); // drop drivers without a ball connection
            if (flattenRow.isEmpty()) {
                continue;
            }
            cntedRow.add(flattenRow);
        }
        return cntedRow;
    }

    private List<Integer> colifyPdSize(List<PlaceableDriver> pds, CompassDir side)
    {
        return toList(colifyPd(pds, side).stream()
                .map(List::size));
    }

    // filter util
    private Stream<DriverBallPair> getPairsAtSideByDriver(List<DriverBallPair> pairs, CompassDir side)
    {
        // Side taken from the driver's rotation.
        return pairs.stream().filter(p -> AGeomUtil.getEminatingDir(p.getDriver().getPath().getRot()) == side);
    }

    private Stream<DriverBallPair> getPairsAtSideByConn(List<DriverBallPair> pairs, CompassDir side)
    {
        // Side taken from the quadrant of the connection angle.
        return pairs.stream().filter(p -> IOCellPlacer.isConnInSide(p.getConnAngle(), side));
    }

    private Stream<PlaceableDriver> getPdsAtSide(List<PlaceableDriver> pds, CompassDir side)
    {
        // A null side matches every driver.
        return pds.stream().filter(pd -> side == null || pd.getSide() == side);
    }

    private Stream<PlaceableDriver> getPdsInIODomain(List<PlaceableDriver> pds, CompassDir side, Personality domain, boolean ioOnly)
    {
        // With ioOnly false, PG, corner and other drivers of the domain count too; domains compare
        // by reference.
        return getPdsAtSide(pds, side)
                .filter(pd -> !ioOnly || pd.isIO())
                .filter(pd -> domain == mEntry.getIODomain(pd.getDriver()));
    }

    private Stream<PlaceableDriver> getPdsInCoreDomain(List<PlaceableDriver> pds, CompassDir side, Personality domain, boolean ioOnly)
    {
        return getPdsAtSide(pds, side)
                .filter(pd -> !ioOnly || pd.isIO())
                .filter(pd -> domain == mEntry.getCoreDomain(pd.getDriver()));
    }

    private Stream<PlaceableDriver> getPdsIsIO(List<PlaceableDriver> pds, CompassDir side)
    {
        return getPdsAtSide(pds, side).filter(PlaceableDriver::isIO);
    }

    private Stream<PlaceableDriver> getPdsIsPG(List<PlaceableDriver> pds, CompassDir side)
    {
        return getPdsAtSide(pds, side).filter(PlaceableDriver::isPG);
    }

    // fixed order
    private void unifyFixedOrderPair(List<DriverBallPair> pairs)
    {
        // Keeps fixed-order heads but drops the other members, since each head brings its own
        // chain through addFixedOrderDriver.
        List<HierInst<Device>> fixedOrderDevices = mEntry.getFlattenFixedOrderDeivces();
        pairs.removeIf(pair -> {
            HierInst<Device> driver = pair.getDriver();
            return !mEntry.isHeadOfFixedOrder(driver) && fixedOrderDevices.contains(driver);
        });
    }

    private void unifyFixedOrderPd(List<PlaceableDriver> pds)
    {
        // Same rule as for pairs, applied to a built placement so chain members stay reachable
        // only through their heads.
        List<HierInst<Device>> fixedOrderDevices = mEntry.getFlattenFixedOrderDeivces();
        pds.removeIf(pd -> {
            HierInst<Device> driver = pd.getDriver();
            return !mEntry.isHeadOfFixedOrder(driver) && fixedOrderDevices.contains(driver);
        });
    }

    private List<PlaceableDriver> excludeFixedOrder(List<PlaceableDriver> pds)
    {
        // Returns a copy without any fixed-order device, heads included; the input list is left as
        // it is.
        List<HierInst<Device>> fixedOrderDevices = mEntry.getFlattenFixedOrderDeivces();
        List<PlaceableDriver> pdsWithOutFixedOrder = new ArrayList<>(pds);
        pdsWithOutFixedOrder.removeIf(pd -> fixedOrderDevices.contains(pd.getDriver()));
        return pdsWithOutFixedOrder;
    }

    private List<DriverBallPair> getDriverPallPairs(List<HierInst<Device>> list, boolean sortByAngle)
    {
        // One connection per device: fixed-order heads through their same-net ball, others through
        // their first sorted driver-ball connection to the die. The LinkedHashSet keeps input
        // order and drops repeated connections; devices without one are skipped.
        Set<Connection> allConns = list.stream()
                .map(d -> getFirstDriverBallConns(d, mDevice))
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return getDriverBallPairs(allConns, sortByAngle);
    }

    private List<DriverBallPair> getDriverBallPairs(List<PlaceableDriver> list, boolean sortByAngle)
    {
        // Connections come from each driver's stored ball; drivers without a ball are skipped, so
        // there can be fewer pairs than drivers.
        Set<Connection> conns = list.stream()
                .map(this::getDriverBallConns)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return getDriverBallPairs(conns, sortByAngle);
    }

    private List<DriverBallPair> getDriverBallPairs(Set<Connection> allConns, boolean sortByAngle)
    {
        List<DriverBallPair> list = new LinkedList<>();
        for (Connection c : allConns) {
            // Pairs are created with the die centre; a connection that yields no pair is dropped.
            // Sorting, when asked, is by ascending connection angle.
            DriverBallPair pair = DriverBallPair.create(c.getDPPA(), c.getDPPB(), mDeviceBB.center());
            if (pair != null) {
                list.add(pair);
            }
        }
        if (sortByAngle) {
            list = toList(list.stream().sorted((p1, p2) -> Double.compare(p1.getConnAngle(), p2.getConnAngle())));
        }
        return list;
    }

    private APoint2D getCornerPosByDir(CompassDir initSide)
    {
        APoint2D initPos = null;
        if (initSide == CompassDir.W) {
            initPos = new APoint2D(mDeviceBB.left(), mDeviceBB.top());
        }
        else if (initSide == CompassDir.S) {
            initPos = new APoint2D(mDeviceBB.left(), mDeviceBB.bottom());
        }
        else if (initSide == CompassDir.E) {
            initPos = new APoint2D(mDeviceBB.right(), mDeviceBB.bottom());
        }
        else if (initSide == CompassDir.N) {
            initPos = new APoint2D(mDeviceBB.right(), mDeviceBB.top());
        }
        else {
            // Any other direction throws IllegalDirectionException, as in the other per-side
            // helpers.
            throw new IllegalDirectionException();
        }
        return initPos;
    }

    private APoint2D getOffsetToSideCenter(CompassDir side, APoint2D centerOfPd)
    {
        // Only the coordinate along the side moves; depth from the edge is kept.
        APoint2D offsetToSideCenter = null;
        if (side == CompassDir.W) {
            offsetToSideCenter = new APoint2D(0, mDeviceBB.centerY() - centerOfPd.getY());
        }
        else if (side == CompassDir.S) {
            offsetToSideCenter = new APoint2D(mDeviceBB.centerX() - centerOfPd.getX(), 0);
        }
        else if (side == CompassDir.E) {
            offsetToSideCenter = new APoint2D(0, mDeviceBB.centerY() - centerOfPd.getY());
        }
        else if (side == CompassDir.N) {
            offsetToSideCenter = new APoint2D(mDeviceBB.centerX() - centerOfPd.getX(), 0);
        }
        else {
            throw new IllegalDirectionException();
        }
        return offsetToSideCenter;
    }

    private PlaceableDriver addDriver(DriverBallPair pair, CompassDir side)
    {
        // Only a pair with a ball stores it and attaches the fixed-order chain; a pair without one
        // gives a bare driver.
        PlaceableDriver pd = new PlaceableDriver(pair.getDriver(), side);
        if (pair.getBall() != null) {
            pd.setBall(pair.getBall());
            addFixedOrderDriver(pd);
        }
        return pd;
    }

    private void addFixedOrderDriver(PlaceableDriver pd)
    {
        // For a fixed-order head, adds each missing group member before or after the head
        // according to its index relative to the head, each with its same-net drivers stacked.
        // Example: group [x, h, y] with head h adds x as last order and y as next order. Members
        // already in the chain are skipped, so calling it again adds nothing.
        HierInst<Device> driver = pd.getDriver();
        if (!mEntry.isHeadOfFixedOrder(driver)) {
            return;
        }
        // exist check
        Set<HierInst<Device>> exist = toSet(pd.getFlattenOrder().stream().map(PlaceableDriver::getDriver));
        List<HierInst<Device>> group = mEntry.getFixedOrderDevicesByHead(driver);
        int indexOfDriver = group.indexOf(driver);
        for (int i = 0; i < group.size(); ++i) {
            if (!exist.contains(group.get(i))) {
                PlaceableDriver orderPd = new PlaceableDriver(group.get(i), pd.getSide());
                addSameNetDrivers(orderPd);
                if (i < indexOfDriver) {
                    pd.addLastOrder(orderPd);
                }
                else if (i > indexOfDriver) {
                    pd.addNextOrder(orderPd);
                }
            }
        }
    }

    private void addSameNetDrivers(PlaceableDriver pd)
    {
        // Stacks as next rows the drivers on the same net under the same parent path that are
        // entry IO devices, are not fixed-order members and are not already in the column; a
        // driver without a net gets nothing.
        HierInst<Device> driver = pd.getDriver();
        if (driver.getDbObject().getNet() == null) {
            return;
        }
        DevicePath parentPath = driver.getPath().getParent();
        List<Device> sameNetDrivers = driver.getDbObject().getSameNetDrivers(parentPath);
        if (sameNetDrivers.isEmpty()) {
            return;
        }
        Set<HierInst<Device>> exist = toSet(pd.getFlattenRow().stream().map(PlaceableDriver::getDriver));
        List<HierInst<Device>> fixedOrderDevices = mEntry.getFlattenFixedOrderDeivces();
        List<HierInst<Device>> ioDevices = mEntry.getIODevices();
        for (Device other : sameNetDrivers) {
            DevicePath path = parentPath.addPath(new DevicePath(other));
            HierInst<Device> hDev = HierInst.create(path, other);
            if (!exist.contains(hDev) && !fixedOrderDevices.contains(hDev) && ioDevices.contains(hDev)) {
                pd.addNextRow(new PlaceableDriver(hDev, pd.getSide()));
            }
        }
    }

    private void addAllSameNetDrivers(PlaceableDriver head)
    {
        // Walks the column from the bottom up, adding each member's same-net drivers and moving
        // any rows a non-head member gains onto the head, so the column stays a single flat list
        // under one head.
        for (PlaceableDriver pd : Lists.reverse(head.getFlattenRow())) {
            addSameNetDrivers(pd);
            if (pd != head) {
                pd.getNextRow().forEach(head::addNextRow);
                pd.clearNextRow();
            }
        }
    }

    private Connection getFirstDriverBallConns(HierInst<Device> hierInst, Device substrate)
    {
        Connection c = null;
        // Fixed-order heads are matched through a same-net ball; other devices use their first
        // driver-ball connection to substrate, or null when there is none.
        if (mEntry.isHeadOfFixedOrder(hierInst)) {
            c = getDriverBallConnByNet(hierInst);
        }
        else {
            List<Connection> list = getDriverBallConns(hierInst.getDbObject(), substrate);
            c = list.isEmpty() ? null : list.get(0);
        }
        return c;
    }

    private Connection getDriverBallConnByNet(HierInst<Device> hierInst)
    {
        Connection c = null;
        // When no matching ball is found the warning is logged and null returned, and the caller's
        // nonNull filter skips the device.
        try {
            HierPin ball = DriverBallPair.getSameNetBall(hierInst.getDbObject(), mDevicePath);
            HierPin driver = HierPin.forPin(hierInst.getPath(), hierInst.getDbObject().getAnyPin());
            c = new Connection(ball, driver, false);
        }
        catch (IllegalArgumentException e) {
            ALog.logWarn("Cannot get correspoing ball of %s", hierInst.toString());
        }
        return c;
    }

    private Connection getDriverBallConns(PlaceableDriver pd)
    {
        // Builds a connection from the stored ball to any pin of the driver; null without a ball.
        HierPin ball = pd.getBall();
        HierInst<Device> hDriver = pd.getDriver();
        Connection c = null;
        if (ball != null) {
            HierPin driver = HierPin.forPin(hDriver.getPath(), hDriver.getDbObject().getAnyPin());
            c = new Connection(ball, driver, false);
        }
        return c;
    }

    // place base on order
    private void placeCorner(CompassDir side, List<PlaceableDriver> driversPlaced)
    {
        // Places the entry's corner cell for the side at the die corner; an
        // IndexOutOfBoundsException from the lookup means the side has no corner, and placeDummy
        // is used instead.
        try {
            PlaceableDriver corner = new PlaceableDriver(mEntry.getCornerBySide(side), getCornerPosByDir(side), side);
            corner.setCornerType();
            place(corner, driversPlaced);
        }
        catch (IndexOutOfBoundsException e) {
            placeDummy(side, driversPlaced);
        }
    }

    private void placeDummy(CompassDir side, List<PlaceableDriver> driversPlaced)
    {
        // On an empty list a dummy corner is added at the side's corner without being placed. If
        // the previous side also ended in a dummy, that dummy moves to this side's corner instead
        // of adding another; after a real driver nothing is added.
        if (driversPlaced.isEmpty()) {
            PlaceableDriver dummyCorner = new PlaceableDriver(null, getCornerPosByDir(side), side);
            dummyCorner.setCornerType();
            driversPlaced.add(dummyCorner);
        }
        else {
            PlaceableDriver tail = getTail(driversPlaced);
            if (tail.isDummy()) {
                tail.setSide(side);
                tail.setPosToPlace(getCornerPosByDir(side));
            }
        }
    }

    private PlaceableDriver place(PlaceableDriver pd, List<PlaceableDriver> driversPlaced)
    {
        // Positions the driver, its chain and its rows relative to what is already placed, commits
        // it and appends it; later drivers read positions from this list, so the call order is the
        // placement order.
        setAllDriversPos(pd, driversPlaced);
        pd.place();
        driversPlaced.add(pd);
        return pd;
    }

    // set pos
    private void setAllDriversPos(PlaceableDriver pd, List<PlaceableDriver> driversPlaced)
    {
        // A corner positions itself; any other driver starts from the last chain member of the
        // last placed entry, so the list must not be empty. Each chain member is then positioned
        // after the previous one, with its rows behind it.
        PlaceableDriver lastPd = pd.isCorner() ? pd : getTail(driversPlaced).getTailOrderPd();
        for (PlaceableDriver curPd : pd.getFlattenOrder()) {
            lastPd = setDriverPos(curPd, lastPd, driversPlaced);
            setDriverRowPos(curPd, driversPlaced);
        }
    }

    private PlaceableDriver setDriverPos(PlaceableDriver pd, PlaceableDriver lastPd, List<PlaceableDriver> driversPlaced)
    {
        // After a dummy, or for a corner, the driver snaps into the side's start corner, inset
        // half its height from the edge and half its width from the corner. After an IO or PG
        // driver it takes the next column slot, and after a real corner it takes the turning
        // position. Any other case leaves the position unchanged.
        if (lastPd.isDummy() || pd.isCorner()) {
            APoint2D newPos = alignEndToEdge(lastPd.getPosToPlace(), pd.getSide(), pd.getHeight() / 2);
            pd.setPosToPlace(alignSideToEdge(newPos, pd.getSide(), pd.getWidth() / 2));
        }
        else if (lastPd.isIO() || lastPd.isPG()) {
            APoint2D newPos = getNextRowPos(pd, lastPd, lastPd, pd.getHeight() / 2, pd.getSide());
            pd.setPosToPlace(newPos);
        }
        else if (lastPd.isCorner()) {
            // turning
            APoint2D newPos = getNextTurningPos(pd, driversPlaced, pd.getSide());
            pd.setPosToPlace(newPos);
        }
        return pd;
    }

    public void setDriverRowPos(PlaceableDriver pd, List<PlaceableDriver> driversPlaced)
    {
        // Each row behind the driver lies deeper from the edge by the e2e spacing plus the mean of
        // both heights. Example: driver 100 high, rows 100 and 80, e2e 20 give offsets 50, 170,
        // 280. Along the side the row takes the outermost of three candidates: after the latest
        // column on this side that has rows, after the last placed driver, or straight behind the
        // driver.
        if (!pd.hasNextRow()) {
            return;
        }
        Optional<PlaceableDriver> r = getPdsAtSide(Lists.reverse(driversPlaced), pd.getSide())
                .filter(PlaceableDriver::hasNextRow)
                .findFirst();
        PlaceableDriver lastPd = getTail(driversPlaced).getTailOrderPd();
        PlaceableDriver lastPdWithRow = r.isPresent() ? r.get() : lastPd;
        long offset = pd.getHeight() / 2;
        PlaceableDriver lastRowPd = pd;
        for (PlaceableDriver curRowPd : pd.getNextRow()) {
            long e2e = mRuleTable.getSpacing(lastRowPd.getDriver().getDbObject(), curRowPd.getDriver().getDbObject()).mE2E;
            offset += e2e + (lastRowPd.getHeight() + curRowPd.getHeight()) / 2;
            APoint2D posFirst = getNextRowPos(curRowPd, lastPdWithRow, lastPd, offset, pd.getSide());
            APoint2D posSecond = getNextRowPos(curRowPd, lastPd, lastPd, offset, pd.getSide());
            APoint2D posThird = getNextAlignedPos(pd.getPosToPlace(), pd.getSide(), 0, offset);
            // choose outer pos
            APoint2D outerPos = DriverBallPair.isOuterCol(posFirst, posSecond, pd.getSide()) ? posFirst : posSecond;
            outerPos = DriverBallPair.isOuterCol(posThird, outerPos, pd.getSide()) ? posThird : outerPos;
            curRowPd.setPosToPlace(outerPos);
            lastRowPd = curRowPd;
        }
    }

    private APoint2D getNextAlignedPos(APoint2D lastPos, CompassDir newSide, long pitch, long offset)
    {
        // Steps pitch along the side, then sets the depth to offset from the edge.
        APoint2D newPos = getNextPos(lastPos, newSide, pitch);
        return alignEndToEdge(newPos, newSide, offset);
    }

    private APoint2D getNextTurningPos(PlaceableDriver pd, List<PlaceableDriver> driversPlaced, CompassDir newSide)
    {
        // Walks back through placed drivers until a dummy, or one that lies inside the die and
        // clear of the strip along the new side. For each, pitch = s2e + (its height + new width)
        // / 2, and the largest wins. Example: height 100, width 40, s2e 10 give 80. The driver
        // lands that far along the new side from the winner, half its height from the edge; null
        // when nothing is placed.
        if (driversPlaced.isEmpty()) {
            return null;
        }
        long maxPitch = 0;
        PlaceableDriver maxPd = getTail(driversPlaced);
        ARect checkBB = getCheckTurningBB(pd, newSide);
        for (PlaceableDriver lastPd : Lists.reverse(driversPlaced)) {
            if (lastPd.isDummy()) {
                break;
            }
            if (lastPd.inside(mDeviceBB) && !lastPd.intersects(checkBB)) {
                break;
            }
            lastPd = lastPd.getTailOrderPd();
            long s2e = mRuleTable.getSpacing(pd.getDriver().getDbObject(), lastPd.getDriver().getDbObject()).mS2E;
            long pitch = s2e + (lastPd.getHeight() + pd.getWidth()) / 2;
            if (pitch > maxPitch) {
                maxPitch = pitch;
                maxPd = lastPd;
            }
        }
        return getNextAlignedPos(maxPd.getPosToPlace(), newSide, maxPitch, pd.getHeight() / 2);
    }

    private APoint2D getNextRowPos(PlaceableDriver pd, PlaceableDriver lastPd, PlaceableDriver initPd, long offset, CompassDir side)
    {
        // Starts at initPd's position with the given depth and pitch 0. Each driver of lastPd's
        // column that overlaps the check box, dummies and pd itself aside, proposes a position one
        // pitch past it, pitch = s2s + mean width, and the outermost proposal wins.
        APoint2D initPos = alignEndToEdge(initPd.getPosToPlace(), initPd.getSide(), offset);
        ARect checkBB = getCheckRowBB(pd, initPos, side);
        APoint2D maxPos = getNextAlignedPos(initPd.getPosToPlace(), side, 0, offset);
        for (PlaceableDriver lastNRPd : lastPd.getFlattenRow()) {
            if (lastNRPd.isDummy() || pd == lastNRPd) {
                continue;
            }
            if (lastNRPd.intersects(checkBB)) {
                long s2s = mRuleTable.getSpacing(pd.getDriver().getDbObject(), lastNRPd.getDriver().getDbObject()).mS2S;
                long pitch = s2s + (lastNRPd.getWidth() + pd.getWidth()) / 2;
                APoint2D pos = getNextAlignedPos(lastNRPd.getPosToPlace(), side, pitch, offset);
                if (DriverBallPair.isOuterCol(pos, maxPos, side)) {
                    maxPos = pos;
                }
            }
        }
        return maxPos;
    }

    private ARect getCheckTurningBB(PlaceableDriver pd, CompassDir newSide)
    {
        // The die box cut down to a strip along the new side's edge, as deep as the driver is
        // high. Example: left edge 0 and height 200 on W give a strip whose right is 200.
        long height = pd.getHeight();
        ARect checkBB = mDeviceBB.copy();
        if (newSide == CompassDir.W) {
            checkBB.setRight(mDeviceBB.left() + height);
        }
        else if (newSide == CompassDir.S) {
            checkBB.setTop(mDeviceBB.bottom() + height);
        }
        else if (newSide == CompassDir.E) {
            checkBB.setLeft(mDeviceBB.right() - height);
        }
        else if (newSide == CompassDir.N) {
            checkBB.setBottom(mDeviceBB.top() - height);
        }
        else {
            throw new IllegalDirectionException();
        }
        return checkBB;
    }

    private ARect getCheckRowBB(PlaceableDriver pd, APoint2D pos, CompassDir newSide)
    {
        // The driver's footprint after the side's rotation and the driver's mirror, centred on
        // pos, then stretched to one die edge chosen by the side, so drivers already placed along
        // that stretch count as obstacles.
        AffineTransform t = ATransformUtil.createTransform(0, 0, pd.getSide().getDirRotation(), pd.getDriver().getDbObject().getMirror());
        ARect checkBB = pd.getBounds().transform(t).getBounds();
        checkBB.moveCenterTo(pos);
        if (newSide == CompassDir.W) {
            checkBB.setBottom(mDeviceBB.bottom());
        }
        else if (newSide == CompassDir.E) {
            checkBB.setTop(mDeviceBB.top());
        }
        else if (newSide == CompassDir.S) {
            checkBB.setRight(mDeviceBB.right());
        }
        else if (newSide == CompassDir.N) {
            checkBB.setLeft(mDeviceBB.left());
        }
        else {
            throw new IllegalDirectionException();
        }
        return checkBB;
    }

    private APoint2D getNextPos(APoint2D pos, CompassDir side, long pitch)
    {
        // Direction of travel per side: W -y, S +x, E +y, N -x.
        APoint2D nextPos = null;
        if (side == CompassDir.W) {
            nextPos = pos.add(0, -pitch);
        }
        else if (side == CompassDir.S) {
            nextPos = pos.add(pitch, 0);
        }
        else if (side == CompassDir.E) {
            nextPos = pos.add(0, pitch);
        }
        else if (side == CompassDir.N) {
            nextPos = pos.add(-pitch, 0);
        }
        else {
            throw new IllegalDirectionException();
        }
        return nextPos;
    }

    private APoint2D alignEndToEdge(APoint2D pos, CompassDir side, long offset)
    {
        // Sets the depth coordinate to offset inside the side's edge.
        APoint2D newPos = pos.copy();
        if (side == CompassDir.W) {
            newPos.setX(mDeviceBB.left() + offset);
        }
        else if (side == CompassDir.S) {
            newPos.setY(mDeviceBB.bottom() + offset);
        }
        else if (side == CompassDir.E) {
            newPos.setX(mDeviceBB.right() - offset);
        }
        else if (side == CompassDir.N) {
            newPos.setY(mDeviceBB.top() - offset);
        }
        else {
            throw new IllegalDirectionException();
        }
        return newPos;
    }

    private APoint2D alignSideToEdge(APoint2D pos, CompassDir side, long offset)
    {
        // Sets the along-side coordinate to offset from the side's start corner.
        APoint2D newPos = pos.copy();
        if (side == CompassDir.W) {
            newPos.setY(mDeviceBB.top() - offset);
        }
        else if (side == CompassDir.S) {
            newPos.setX(mDeviceBB.left() + offset);
        }
        else if (side == CompassDir.E) {
            newPos.setY(mDeviceBB.bottom() + offset);
        }
        else if (side == CompassDir.N) {
            newPos.setX(mDeviceBB.right() - offset);
        }
        else {
            throw new IllegalDirectionException();
        }
        return newPos;
    }

    private boolean isValidPos(PlaceableDriver pd)
    {
        if (pd == null) {
            return false;
        }
        return pd.inside(mDeviceBB);
    }

    private boolean checkDRC(List<PlaceableDriver> driversPlaced)
    {
        // && short-circuits, so the bounds check only runs when the first check passes.
        return checkSpacing(driversPlaced) && checkOutOfBound(driversPlaced);
    }

    private boolean checkSpacing(List<PlaceableDriver> driversPlaced)
    {
        // only checks that something was placed
        return driversPlaced != null && !driversPlaced.isEmpty();
    }

    private boolean checkOutOfBound(List<PlaceableDriver> driversPlaced)
    {
        // Counts the chain members of all placed entries that are not inside the die. The warning
        // and the false result only happen when not silent; in silent mode true is returned
        // whatever the count.
        long numOut = driversPlaced.parallelStream()
                .map(PlaceableDriver::getFlattenOrder)
                .flatMap(Collection::stream)
                .filter(pd -> !isValidPos(pd))
                .count();
        if (!isSilent() && numOut > 0) {
            ALog.logWarn("%d drivers are out of bound", numOut);
            return false;
        }
        return true;
    }

    /**
     * SQUARE builds columns from row availability; REMAIN copies the column sizes of the current
     * placement.
     */
    public enum PlacePattern
    {
        SQUARE,
        REMAIN;

        public boolean isSquare()
        {
            return this == SQUARE;
        }

        public boolean isRemain()
        {
            return this == REMAIN;
        }
    }

    /**
     * Decides the groups within which uncross may swap drivers; getUncrosseeByOption builds one
     * list per group.
     */
    public enum UncrossPattern
    {
        ONE_SIDE,
        ONE_ROW,
        ONE_ROW_ONE_DOMAIN,
        ONE_BALLROW,
        ONE_BALLROW_ONE_DOMAIN;

        public boolean isOneSide()
        {
            return this == ONE_SIDE;
        }

        public boolean isOneRow()
        {
            return this == ONE_ROW;
        }

        public boolean isOneRowOneDomain()
        {
            return this == ONE_ROW_ONE_DOMAIN;
        }

        public boolean isOneBallRow()
        {
            return this == ONE_BALLROW;
        }

        public boolean isOneBallRowOneDomain()
        {
            return this == ONE_BALLROW_ONE_DOMAIN;
        }
    }

}
