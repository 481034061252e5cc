/*
 * Places a device's connector bumps on a fixed set of grid points. Callers set the device, bumps,
 * the bump locations (which become the field of free points), the ratio instructions and the
 * pitch. setupCatagories then sorts the bumps into signal, power, ground, proximity and
 * edge-preference lists. greedy() builds a placement in stages, using the selected
 * SignalPatternSynthesis for signal bumps and shrinking the shared field set as points are taken,
 * then improves it with pairwise swaps. optimize() instead alternates swap passes with random
 * mutations, keeps the lowest score() snapshot and writes it back at the end.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Stopwatch;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.automation.placement.PlaceableItem;
import com.velvevik.orbit.ui.PatternPlacementUI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Instances are set up through the setters and then driven by greedy or optimize; the Random, the
 * scores and the best-position snapshot are instance state that stays between calls.
 */
public class BumpRatioOptimizer {

    /**
     * One bump-builder rule for one personality: how many bumps it claims, the net use that sorts
     * them into power or ground, and the placement bias that picks their category.
     */
    public static class RatioInstruction {

        final public String name;
        final public Net.Use netUse;
        final public boolean shorted;
        final public int ratio;
        final public BumpFactoryData.BumpBiasType type;
        final public boolean locked;
        /**
         * setupCatagories reads this as the number of bumps of the matching personality this
         * instruction claims; zero or less claims none.
         */
        public int created;

        /**
         * Expected to be set before setupCatagories, which calls equals on it for every
         * instruction.
         */
        public Personality p = null;

        public RatioInstruction(String name, Net.Use netUse, boolean shorted, int ratio, BumpFactoryData.BumpBiasType type, int created, boolean locked) {
            this.name = name;
            this.netUse = netUse;
            this.shorted = shorted;
            this.ratio = ratio;
            this.type = type;
            this.created = created;
            this.locked = locked;
        }
    }

    /**
     * greedy calls init, setFullField, setAvailField, setToBePlaced and go in that order, then
     * reads getFieldPlaced and getPlaced. The available field it passes is the optimizer's own
     * mutable set, which greedy shrinks afterwards by the points the pattern reports.
     */
    public interface SignalPatternSynthesis {

        public void init();

        public void go();

        public String name();

        public String description();

        public void setAvailField(Set<APoint2D> field);

        public void setFullField(Set<APoint2D> field);

        public void setToBePlaced(List<PlaceableItem<DbObject>> bumps);

        public ArrayList<PlaceableItem<DbObject>> getPlaced();

        public Set<APoint2D> getFieldPlaced();
    }

    /**
     * Static, process-wide list of patterns; the entry at index 0 is the selected one.
     */
    public static class SignalPatternSynthesisRegistry {

        private SignalPatternSynthesisRegistry() {
        }

        protected static List<SignalPatternSynthesis> registry = new LinkedList();

        public static void add(SignalPatternSynthesis sps) {
            registry.add(sps);
        }

        /**
         * Needs at least one registered pattern; on an empty list get(0) throws
         * IndexOutOfBoundsException.
         */
        public static SignalPatternSynthesis getSelected() {
            return registry.get(0);
        }

        /**
         * Moving the pattern to the front selects it; a pattern that was never registered is added
         * by this call as well.
         */
        public static void setSelected(SignalPatternSynthesis sps) {
            registry.remove(sps);
            registry.add(0, sps);
        }

        public static List<SignalPatternSynthesis> getRegistryList() {
            return registry;
        }
    }

    protected static boolean registeredStandardPatterns = false;

    public int SIGNAL_PATTERN = 0;

    protected ARect bounds = null;
    protected long pitch;
    protected Device coverCell;
    /**
     * The optimizer works on these items in place: every move calls place on them directly.
     */
    protected List<PlaceableItem<DbObject>> bumps; //all bumps to be placed
    protected List<RatioInstruction> instructions; //list of instructions derived from bump builder

    protected List<PlaceableItem<DbObject>> signalBumps = new LinkedList(); //list of only signal bumps
    protected List<PlaceableItem<DbObject>> powerBumps = new LinkedList();
    protected List<PlaceableItem<DbObject>> groundBumps = new LinkedList();

    protected List<PlaceableItem<DbObject>> nearCore = new LinkedList(); //Ds that should be next to the core
    protected List<PlaceableItem<DbObject>> coreEdge = new LinkedList(); //Ds that should be on the edge of the core
    protected List<PlaceableItem<DbObject>> nearDie = new LinkedList(); //Ds that should be next to the die
    protected List<PlaceableItem<DbObject>> dieEdge = new LinkedList(); //Ds that should be on the edge of the die
    protected List<ProximityGroup> nearSignalSet = new LinkedList(); //set of devices that should be near signal lines
    protected List<ProximityGroup> nearPowerSet = new LinkedList();

    protected List<Long> xs = new LinkedList();
    protected List<Long> ys = new LinkedList();

    protected int totalBumps; //total number of connectors to be placed
    /**
     * Fixed seed; optimize reseeds with the same value so its mutation sequence repeats from run
     * to run.
     */
    protected Random r = new Random(1L);
    protected int totalRandomPasses;//total number of random swaps tried in greedyRandom
    /**
     * Counts accepted swaps from greedyPass and greedyRandom, reset only by optimize.
     */
    protected long totalAccept = 0; //total number of times a move was accepted

    protected double latestScore;
    protected double bestCost;
    /**
     * Snapshot from bump to location taken by savePotentialBest and restored by setDBToBest.
     */
    protected Map<PlaceableItem<DbObject>, APoint2D> bestPosition = Collections.emptyMap();

    /**
     * Public static tuning values shared by every instance; optimize reads MUTATION_PERCENT and
     * NUM_MUTATIONS each time it runs.
     */
    public static double MUTATION_PERCENT = .2; //fraction of the bumps swapped per mutation
    public static double NUM_MUTATIONS = 1; //Number of mutations
    public static double SIGNAL_SYM = 1; //Symmetric Signal positions
    /**
     * Shrinks as greedy assigns points, while fullField keeps every point and is handed whole to
     * the signal pattern.
     */
    Set<APoint2D> field = new HashSet<APoint2D>(); //Field of possible placement locations
    Set<APoint2D> fullField = new HashSet<APoint2D>();

    public void setDevice(Device d) {
        coverCell = d;
    }

    public List<PlaceableItem<DbObject>> getBumps() {
        return bumps;
    }

    public void setBumps(List<PlaceableItem<DbObject>> bumps) {
        this.bumps = bumps;
    }

    /**
     * Each bump's current location becomes a candidate point in both sets; since they are sets,
     * two bumps at one location add a single point.
     */
    public void setBumpLocations(List<PlaceableItem<DbObject>> bumps) {
        for (PlaceableItem<DbObject> bump : bumps) {
            field.add(bump.getLoc());
            fullField.add(bump.getLoc());
        }
    }

    public List<RatioInstruction> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<RatioInstruction> instructions) {
        this.instructions = instructions;
    }

    public void setPitch(long minPitch) {
        pitch = minPitch;
    }

    /**
     * Built by setupCatagories, one per NEAR_SIGNAL or NEAR_POWER instruction matching a
     * personality, with the bumps that instruction claimed.
     */
    protected class ProximityGroup {

        public List<PlaceableItem<DbObject>> devices = new LinkedList();
        public Personality p;
    }

    /**
     * Inject N random mutations, where N is the percentage of the number of bumps
     * and return the end score.
     *
     * @param perc The percentage of total mutations to inject
     */
    protected double injectMutation(double perc) {
        // Swap count rounds the fraction of totalBumps, e.g. 50 bumps at 0.2 gives 10 swaps;
        // totalBumps must be positive because nextInt(0) throws.
        int mutationNum = (int) Math.round((double) totalBumps * (double) perc);
        for (int i = 0; i < mutationNum; i++) {
            // Indices are drawn with replacement, so a pair can repeat or be one bump with itself,
            // which leaves the placement unchanged.
            int ith = r.nextInt(totalBumps);
            int jth = r.nextInt(totalBumps);
            PlaceableItem<DbObject> bumpI = bumps.get(ith);
            PlaceableItem<DbObject> bumpJ = bumps.get(jth);
            swapLocation(bumpI, bumpJ);
        }
        // Swaps are never undone here, so the returned score can be worse than before; the
        // caller's next greedyPass works from this perturbed placement.
        return score();
    }

    /**
     * Repeatedly try swapping every pair of moveable bumps, keeping swaps
     * that lower the score, until no swap improves it.
     *
     * @param locationFixedBumps The bumps that cannot be moved
     */
    protected void greedyPass(Set<PlaceableItem<DbObject>> locationFixedBumps) {
        // Baseline that every trial swap is compared against; it moves down with each accepted
        // swap.
        latestScore = score();
        totalBumps = bumps.size();
        ArrayList<PlaceableItem<DbObject>> moveableBumps = new ArrayList<PlaceableItem<DbObject>>(bumps);
        // Fixed bumps are left out of the pair loops, so they keep their locations while the
        // others trade among themselves.
        moveableBumps.removeAll(locationFixedBumps);
        int numMoveableBumps = moveableBumps.size();
        boolean improved = true;
        // Sweeps repeat until a whole sweep accepts nothing; every accepted swap strictly lowers
        // the score over a finite set of arrangements, so the loop ends. One sweep over 20
        // moveable bumps tries 190 pairs, each costing a full score().
        while (improved) {
            improved = false;
            for (int i = 0; i < numMoveableBumps - 1; i++) {
                for (int j = i + 1; j < numMoveableBumps; j++) {
                    PlaceableItem<DbObject> bumpI = moveableBumps.get(i);
                    PlaceableItem<DbObject> bumpJ = moveableBumps.get(j);
                    swapLocation(bumpI, bumpJ);
                    double scoreAfter = score();
                    // Strict comparison, so equal-score swaps are rejected; this keeps the loop
                    // from cycling between equal placements.
                    if (scoreAfter < latestScore) {
                        totalAccept++;
                        latestScore = scoreAfter;
                        improved = true;
                    } else {
                        // Swapping the same pair again restores both locations exactly, which is
                        // how a rejected move is undone.
                        swapLocation(bumpI, bumpJ);
                    }
                }
            }
        }
    }

    /**
     * Each bump gets the other's old location; the two bumps must be distinct objects for the swap
     * to move anything.
     */
    private void swapLocation(PlaceableItem<DbObject> a, PlaceableItem<DbObject> b) {
        APoint2D temp = a.getLoc();
        a.place(b.getLoc());
        b.place(temp);
    }

    /**
     * Perform random pair swaps totalRandomPasses times, keeping swaps
     * that lower the score.
     *
     */
    protected void greedyRandom() {
        // Copied to an ArrayList so that random index access is constant time rather than a
        // linked-list walk.
        ArrayList<PlaceableItem<DbObject>> arrayBumps = bumps.stream().collect(Collectors.toCollection(ArrayList::new));
        latestScore = score();
        // Uses totalRandomPasses and totalBumps from earlier setup; optimize sets passes to three
        // times n squared, e.g. 300 for 10 bumps.
        for (int pass = 0; pass < totalRandomPasses; pass++) {
            int i = r.nextInt(totalBumps);
            int j = r.nextInt(totalBumps);
            PlaceableItem<DbObject> bumpI = arrayBumps.get(i);
            PlaceableItem<DbObject> bumpJ = arrayBumps.get(j);
            swapLocation(bumpI, bumpJ);
            double scoreAfter = score();
            if (scoreAfter < latestScore) {
                totalAccept++;
                latestScore = scoreAfter;
            } else {
                swapLocation(bumpI, bumpJ);
            }
        }
    }

    /**
     * Needs a snapshot recorded by savePotentialBest holding every current bump.
     */
    protected void setDBToBest() {
        for (PlaceableItem<DbObject> d : bumps) {
            d.place(bestPosition.get(d));
        }
    }

    protected void savePotentialBest(double score) {
        // optimize resets bestCost to Double.MAX_VALUE, so the first finite score is always
        // recorded; later ones only when strictly lower.
        if (score < bestCost) {
            bestCost = score;
            // Copies each bump's current location into a new map; toMap throws
            // IllegalStateException if the same bump appears twice in the list.
            bestPosition = bumps.stream().collect(Collectors.toMap(Function.identity(), PlaceableItem::getLoc));
        }
    }

    protected Personality getPersonality(PlaceableItem<DbObject> bump, Device owner) {
        PinTemplate pinTemplate = bump.getConnectionPin();
        // A PinTemplate bump has no device of its own, so its pin instance is looked up on the
        // owning device; any other db object is cast to Device and asked for its own pin.
        if (bump.getDbObject() instanceof PinTemplate) {
            PinInstance pi = owner.getPin(pinTemplate);
            return pi.getPersonality();
        }
        Device bumpDevice = (Device) bump.getDbObject();
        PinInstance pi = bumpDevice.getPin(pinTemplate);
        return pi.getPersonality();
    }

    protected void setupCatagories() {
        //Organize signal Bumps
        List<Personality> personalities = bumps.stream().map((bump) -> {
            return getPersonality(bump, coverCell);
        }).filter(Objects::nonNull).distinct().collect(Collectors.toList());

        List<PlaceableItem<DbObject>> availBumps = new LinkedList();
        for (PlaceableItem<DbObject> bump : bumps) {
            Personality bumpP = getPersonality(bump, coverCell);
            // Bumps whose personality is named "signal" are never claimed by instructions; all
            // others, including those with no personality, stay available.
            if (bumpP != null && bumpP.getName().equals("signal")) {
                signalBumps.add(bump);
            } else {
                availBumps.add(bump);
            }
        }
        for (Personality p : personalities) {
            for (RatioInstruction instruction : instructions) {
                // Every instruction is tested against every personality, so several instructions
                // can claim bumps of one personality in list order. For example, with 5 available
                // bumps and a first instruction created=3, it takes three and a later instruction
                // for the same personality sees the remaining two.
                if (instruction.p.equals(p)) {
                    ProximityGroup nearSignalGroup = null;
                    ProximityGroup nearPowerGroup = null;
                    // The group is registered before the quota check below, so an instruction with
                    // created of zero still adds an empty group, which contributes nothing to
                    // scores and placement.
                    if (instruction.type.equals(BumpFactoryData.BumpBiasType.NEAR_SIGNAL)) {
                        nearSignalGroup = new ProximityGroup();
                        nearSignalGroup.p = p;
                        nearSignalSet.add(nearSignalGroup);
                    }
                    if (instruction.type.equals(BumpFactoryData.BumpBiasType.NEAR_POWER)) {
                        nearPowerGroup = new ProximityGroup();
                        nearPowerGroup.p = p;
                        nearPowerSet.add(nearPowerGroup);
                    }
                    int num = instruction.created;
                    if (num <= 0) {
                        continue;
                    }
                    // Claimed bumps are collected and removed after the loop, because removing
                    // from availBumps while the for-each iterates it would throw
                    // ConcurrentModificationException.
                    List<PlaceableItem<DbObject>> notAvailable = new LinkedList();
                    for (PlaceableItem<DbObject> bump : availBumps) {
                        Personality bumpP = getPersonality(bump, coverCell);
                        if (bumpP != null && bumpP.equals(p)) {
                            notAvailable.add(bump);
                            // Net use and bias are independent: one bump can land in a power or
                            // ground list and in a category list at once.
                            if (instruction.netUse.equals(Net.Use.GROUND)) {
                                groundBumps.add(bump);
                            }
                            if (instruction.netUse.equals(Net.Use.POWER)) {
                                powerBumps.add(bump);
                            }
                            if (instruction.type.equals(BumpFactoryData.BumpBiasType.NEAR_SIGNAL)) {
                                nearSignalGroup.devices.add(bump);
                            } else if (instruction.type.equals(BumpFactoryData.BumpBiasType.NEAR_POWER)) {
                                nearPowerGroup.devices.add(bump);
                            }
                            if (instruction.type.equals(BumpFactoryData.BumpBiasType.CORE_EDGE)) {
                                coreEdge.add(bump);
                            }
                            if (instruction.type.equals(BumpFactoryData.BumpBiasType.TOWARD_CORE)) {
                                nearCore.add(bump);
                            }
                            if (instruction.type.equals(BumpFactoryData.BumpBiasType.DIE_EDGE)) {
                                dieEdge.add(bump);
                            }
                            if (instruction.type.equals(BumpFactoryData.BumpBiasType.TOWARD_DIE)) {
                                nearDie.add(bump);
                            }
                            num--;
                            // Stops once this instruction's quota is met, leaving the rest of that
                            // personality's bumps for later instructions.
                            if (num == 0) {
                                break;
                            }
                        }
                    }
                    availBumps.removeAll(notAvailable);
                }
            }
        }
        //Collect all possible X and Y locations, so can do sym later
        xs = bumps.stream().map((bump) -> bump.getLoc().getX()).distinct().sorted().collect(Collectors.toList());
        ys = bumps.stream().map((bump) -> bump.getLoc().getY()).distinct().sorted().collect(Collectors.toList());
    }

    /**
     *
     * Sort the position by Y-axis in descending order and take only the
     * required slots.
     *
     * @param categoryGroup
     * @param fieldPoints
     * @return APair The PlaceableItems that was placed and the field points
     * used.
     */
    private APair<List<PlaceableItem<DbObject>>, List<APoint2D>> placeByMaxY(List<PlaceableItem<DbObject>> categoryGroup, Set<APoint2D> fieldPoints) {
        // Points are ranked by Y, highest first, and the i-th bump goes to the i-th point. With
        // field Ys 0, 10, 20, 30 and three bumps, they get 30, 20 and 10; ties in Y keep the set's
        // iteration order.
        ArrayList<APoint2D> fieldPointsArray = fieldPoints.stream()
                .sorted((p1, p2) -> (int) (p2.getY() - p1.getY()))
                .collect(Collectors.toCollection(ArrayList::new));
        // If the field runs short, only the first bumps in the group are placed and the rest keep
        // their old locations.
        int placed = Math.min(categoryGroup.size(), fieldPointsArray.size());
        List<APoint2D> usedFieldPoints = fieldPointsArray.subList(0, placed);
        IntStream.range(0, placed).forEach(i -> {
            PlaceableItem<DbObject> bump = categoryGroup.get(i);
            APoint2D point = usedFieldPoints.get(i);
            bump.place(point);
        });
        // Both lists are subList views; callers only read them to remove entries from their own
        // sets.
        return APair.create(categoryGroup.subList(0, placed), usedFieldPoints);
    }

    /**
     *
     * Sort the position by Y-axis in ascending order and take only the required
     * slots.
     *
     * @param categoryGroup
     * @param fieldPoints
     * @return APair The PlaceableItems that was placed and the field points
     * used.
     */
    private APair<List<PlaceableItem<DbObject>>, List<APoint2D>> placeByMinY(List<PlaceableItem<DbObject>> categoryGroup, Set<APoint2D> fieldPoints) {
        // Same as placeByMaxY but lowest Y first, so with Ys 0, 10, 20, 30 and three bumps they
        // get 0, 10 and 20.
        ArrayList<APoint2D> fieldPointsArray = fieldPoints.stream()
                .sorted((p1, p2) -> (int) (p1.getY() - p2.getY()))
                .collect(Collectors.toCollection(ArrayList::new));
        int placed = Math.min(categoryGroup.size(), fieldPointsArray.size());
        List<APoint2D> usedFieldPoints = fieldPointsArray.subList(0, placed);
        IntStream.range(0, placed).forEach(i -> {
            PlaceableItem<DbObject> bump = categoryGroup.get(i);
            APoint2D point = usedFieldPoints.get(i);
            bump.place(point);
        });
        return APair.create(categoryGroup.subList(0, placed), usedFieldPoints);
    }

    /**
     *
     * Take the first N bumps and place it in the first N Field Points
     *
     * @param categoryGroup
     * @param fieldPoints
     * @return APair The PlaceableItems that was placed and the field points
     * used.
     */
    private APair<List<PlaceableItem<DbObject>>, List<APoint2D>> placeSequentially(List<PlaceableItem<DbObject>> categoryGroup, Set<APoint2D> fieldPoints) {
        // No sorting: points are taken in the set's iteration order, so which points count as
        // first is whatever the HashSet yields.
        ArrayList<APoint2D> fieldPointsArray = fieldPoints.stream()
                .collect(Collectors.toCollection(ArrayList::new));
        int placed = Math.min(categoryGroup.size(), fieldPointsArray.size());
        List<APoint2D> usedFieldPoints = fieldPointsArray.subList(0, placed);
        IntStream.range(0, placed).forEach(i -> {
            PlaceableItem<DbObject> bump = categoryGroup.get(i);
            APoint2D point = usedFieldPoints.get(i);
            bump.place(point);
        });
        return APair.create(categoryGroup.subList(0, placed), usedFieldPoints);
    }

    /**
     * Builds a placement and improves it with the greedy algorithm. Steps
     * taken: 1. Place bumps with a core or die preference 2. Place signal
     * bumps with the selected signal pattern, the rest sequentially 3. Place
     * bumps that should be near signal or near power 4. Place the remaining
     * bumps on the remaining field 5. Do a greedy pass with the signal bumps
     * fixed.
     *
     */
    public void greedy() {
        // Event compression is switched on for all the place calls below and switched off again at
        // the end.
        OrbitApp.getCurDb().getHistory().setCompressEvents(true);  //Set Event Compression On
        setupCatagories();
        Set<PlaceableItem<DbObject>> toBePlaced = new HashSet<>(bumps);

        // Edge and core/die bumps go first so they take the extreme Y rows before the signal
        // pattern sees the field.
        placePGBumpsOfGeometricPerference(toBePlaced);
        // Extract signal bumps from other bumps
        LinkedList<PlaceableItem<DbObject>> signalsToPlace = new LinkedList<>(signalBumps);

        SignalPatternSynthesis bsp1 = SignalPatternSynthesisRegistry.getSelected();
        // Called in the order the SignalPatternSynthesis contract expects; the pattern receives
        // the already reduced field.
        bsp1.init();
        bsp1.setFullField(fullField);
        bsp1.setAvailField(field);
        bsp1.setToBePlaced(signalsToPlace);
        bsp1.go();
        Set<APoint2D> usedField = bsp1.getFieldPlaced();
        // Points the pattern used are removed here, so the following stages only see free points.
        field.removeAll(usedField);
        ArrayList<PlaceableItem<DbObject>> sortedSignals = bsp1.getPlaced();
        toBePlaced.removeAll(sortedSignals);

        ALog.logInfo(bsp1.name() + " Placed " + bsp1.getPlaced().size() + " signal bumps");
        // Appends the leftover signals to sortedSignals, so the near-signal stage below works from
        // every placed signal.
        int placed = placeUnplacedSignalBumpsInSequentialOrder(toBePlaced, signalsToPlace, sortedSignals);
        if (placed > 0) {
            ALog.logWarn(placed + " signal bumps placed randomly");
        }

        placed = placePGBumpsOfNearSignal(sortedSignals, toBePlaced);
        ALog.logInfo(placed + " Near signals placed");

        placed = placePGBumpsOfNearPower(toBePlaced);
        ALog.logInfo(placed + " Near power placed");

        // The remaining are just place at the positions of anywhere in the remaining field
        ArrayList<PlaceableItem<DbObject>> toBePlacedList = new ArrayList<>(toBePlaced);
        ArrayList<APoint2D> fieldArray = new ArrayList<>(field);
        // Loops over the remaining field points, and each one receives the bump at the same index
        // in toBePlacedList; toBePlacedList must hold at least as many bumps as there are points
        // left, or get(i) throws IndexOutOfBoundsException.
        IntStream.range(0, fieldArray.size()).forEach(i -> toBePlacedList.get(i).place(fieldArray.get(i)));

        //Recalculate the bumps that cannot be moved
        Set<PlaceableItem<DbObject>> locationFixedBumps = new HashSet<PlaceableItem<DbObject>>(signalBumps);
        //Do Greedy Pass
        greedyPass(locationFixedBumps);
        printStats();
        OrbitApp.getCurDb().getHistory().setCompressEvents(false);  //Set Event Compression Off
    }

    private int placeUnplacedSignalBumpsInSequentialOrder(Set<PlaceableItem<DbObject>> toBePlaced, List<PlaceableItem<DbObject>> signalsToPlace, ArrayList<PlaceableItem<DbObject>> sortedSignals) {
        // Now place the remaining signal bumps sequentially on the remaining field
        List<PlaceableItem<DbObject>> notPlacedSignals = AUtil.diff(signalsToPlace, sortedSignals);
        // The diff gives the signals still unplaced; they fill free points in set order until
        // either runs out.
        APair<List<PlaceableItem<DbObject>>, List<APoint2D>> placedUnplacedSignals = placeSequentially(notPlacedSignals, field);
        toBePlaced.removeAll(placedUnplacedSignals.first);
        sortedSignals.addAll(placedUnplacedSignals.first);
        field.removeAll(placedUnplacedSignals.second);
        int placed = placedUnplacedSignals.first.size();
        return placed;
    }

    private int placePGBumpsOfNearSignal(ArrayList<PlaceableItem<DbObject>> sortedSignals, Set<PlaceableItem<DbObject>> toBePlaced) {
        // Place ND bumps that should be near signal bumps, greedy.
        Set<PlaceableItem<DbObject>> marked = new HashSet<>();
        int placed = 0;
        // Even indices take the mirrored position size-i-1 and odd ones keep i. With five signals
        // the visits are 4, 1, 2, 3, 0.
        for (int i = 0; i < sortedSignals.size(); i++) {
            PlaceableItem<DbObject> bump = sortedSignals.get(i);

            if (i % 2 == 0) {
                //if even just go from right to left.
                bump = sortedSignals.get(sortedSignals.size() - i - 1);
            }

            // Take one unplaced ND bump from each group for this bump
            for (ProximityGroup pg : nearSignalSet) {
                // Each visited signal takes one unmarked device from every group, chosen by
                // findAny, so no device is placed twice; a group whose devices are all marked is
                // skipped.
                PlaceableItem<DbObject> pgDevice = pg.devices.stream().filter(candidate -> !marked.contains(candidate)).findAny().orElse(null);
                if (pgDevice == null) {
                    continue;
                }

                // Place by bump
                Optional<APoint2D> best = findClosest(field, bump.getLoc());
                // An empty field gives no point, and the device stays unmarked and unplaced.
                if (best.isPresent()) {
                    APoint2D bestPoint = best.get();
                    marked.add(pgDevice);

                    pgDevice.place(bestPoint);
                    // Removing the point keeps later devices from being stacked on the same
                    // location.
                    field.remove(bestPoint);
                    toBePlaced.remove(pgDevice);
                    placed++;
                }
            }

        }
        return placed;
    }

    private int placePGBumpsOfNearPower(Set<PlaceableItem<DbObject>> toBePlaced) {
        // Place ND bumps that should be near power bumps. Greedy
        Set<PlaceableItem<DbObject>> marked = new HashSet<PlaceableItem<DbObject>>();
        int placed = 0;
        // Same scheme as the near-signal stage, visiting power bumps in the order setupCatagories
        // collected them.
        for (PlaceableItem<DbObject> bump : powerBumps) {

            // Take one unplaced ND bump from each group for this bump
            for (ProximityGroup pg : nearPowerSet) {
                PlaceableItem<DbObject> pgDevice = pg.devices.stream().filter(candidate -> !marked.contains(candidate)).findAny().orElse(null);
                if (pgDevice == null) {
                    continue;
                }

                // Place by bump
                Optional<APoint2D> best = findClosest(field, bump.getLoc());
                if (best.isPresent()) {
                    APoint2D bestPoint = best.get();
                    marked.add(pgDevice);

                    pgDevice.place(bestPoint);
                    field.remove(bestPoint);
                    toBePlaced.remove(pgDevice);
                    placed++;
                }
            }
        }
        return placed;
    }

    private void placePGBumpsOfGeometricPerference(Set<PlaceableItem<DbObject>> toBePlaced) {
        // Place bumps with clear preferences.

        // Core bumps take the highest Y positions, die bumps the lowest
        APair<List<PlaceableItem<DbObject>>, List<APoint2D>> placedOnCoreEdge = placeByMaxY(coreEdge, field);
        toBePlaced.removeAll(placedOnCoreEdge.first);
        field.removeAll(placedOnCoreEdge.second);

        APair<List<PlaceableItem<DbObject>>, List<APoint2D>> placedOnNearCore = placeByMaxY(nearCore, field);
        toBePlaced.removeAll(placedOnNearCore.first);
        field.removeAll(placedOnNearCore.second);

        APair<List<PlaceableItem<DbObject>>, List<APoint2D>> placedOnDieEdge = placeByMinY(dieEdge, field);
        toBePlaced.removeAll(placedOnDieEdge.first);
        field.removeAll(placedOnDieEdge.second);

        APair<List<PlaceableItem<DbObject>>, List<APoint2D>> placedOnNearDie = placeByMinY(nearDie, field);
        toBePlaced.removeAll(placedOnNearDie.first);
        field.removeAll(placedOnNearDie.second);
    }

    /**
     * Nearest point by APoint2D.distance, a long; an empty collection gives an empty Optional.
     */
    private Optional<APoint2D> findClosest(Collection<APoint2D> pts, APoint2D loc) {
        return pts.stream()
                .min((a, b) -> Long.compare(a.distance(loc), b.distance(loc)));
    }

    /**
     * Initialize optimization parameters then alternate between greedy and
     * mutation. Steps taken: 0. Setup catagories and other parameters. 1.
     * Do a greedy pass 2. Inject mutation 3. Greedy pass again, NUM_MUTATIONS
     * times 4. Keep the best placement found
     */
    public void optimize() {
        Stopwatch stopWatch = new Stopwatch();
        // Categories are built from the bumps' current locations, including the xs and ys used by
        // the symmetry and spread helpers.
        setupCatagories();
        totalBumps = bumps.size();
        // Reseeding makes the mutation sequence identical on every run with the same input.
        r = new Random(1L); //fixed seed for repeatable results
        totalRandomPasses = totalBumps * totalBumps * 3;
        totalAccept = 0;

        OrbitApp.getCurDb().getHistory().setCompressEvents(true);  //Set Event Compression On
        latestScore = score();
        bestCost = Double.MAX_VALUE;
        //Do Greedy Pass
        greedyPass(Collections.emptySet());
        savePotentialBest(latestScore);
        // NUM_MUTATIONS is a double, so the loop runs ceil of it times, e.g. 1.0 runs once and 1.5
        // runs twice.
        for (int i = 0; i < NUM_MUTATIONS; i++) {
            // Each round perturbs the current placement rather than the best one, then climbs
            // again; only strict improvements over bestCost are saved.
            latestScore = injectMutation(MUTATION_PERCENT);
            greedyPass(Collections.emptySet());
            savePotentialBest(latestScore);
            printStats();
        }
        // The final placement is the best snapshot, not necessarily the last one visited.
        setDBToBest();
        stopWatch.stop();
        ALog.logInfo("Optimization time: " + Stopwatch.formatTime(stopWatch.elapsed()));
        int greedyAccept = 0;
        PatternPlacementUI.updateProgress(true, 1, "Optimization done with " + (totalAccept + greedyAccept) + " improvements");
        OrbitApp.getCurDb().getHistory().setCompressEvents(false);  //Set Event Compression Off
    }

    protected void printStats() {
        ALog.logInfo("");
        //Statistics Blocks
        for (ProximityGroup pg : nearSignalSet) {
            // Long.MIN_VALUE marks that no distance was seen, which happens when the group has no
            // devices; the report is then skipped.
            long worstDist = Long.MIN_VALUE;
            double total = 0;
            for (PlaceableItem<DbObject> bump : signalBumps) {
                OptionalLong minDist = pg.devices.stream().mapToLong(candidate -> Math.abs(candidate.getLoc().distance(bump.getLoc()))).min();
                if (minDist.isPresent()) {
                    long bestDist = minDist.getAsLong();
                    if (bestDist > worstDist) {
                        worstDist = bestDist;
                    }
                    total += bestDist;
                }
            }
            if (worstDist != Long.MIN_VALUE && pitch != 0) {
                // Distances are shown in pitches. For example, with pitch 100 and nearest
                // distances of 150 and 250, longest is 2.5 and the average is 2.0; the average
                // divides by the count of all signal bumps.
                ALog.logInfo("Longest pitch between SIGNAL and " + pg.p.getName() + ": " + ((double) worstDist / pitch) + " Avg: " + (total / signalBumps.size() / pitch));
            }
        }
        for (ProximityGroup pg : nearPowerSet) {
            Long worstDist = Long.MIN_VALUE;
            double total = 0;
            for (PlaceableItem<DbObject> bump : powerBumps) {
                OptionalLong minDist = pg.devices.stream().mapToLong(candidate -> Math.abs(candidate.getLoc().distance(bump.getLoc()))).min();
                if (minDist.isPresent()) {
                    long bestDist = minDist.getAsLong();
                    if (bestDist > worstDist) {
                        worstDist = bestDist;
                    }
                    total += bestDist;
                }
            }
            if (worstDist != Long.MIN_VALUE && pitch != 0) {
                // Same report for power bumps against each near-power group; a zero pitch
                // suppresses output instead of dividing by zero.
                ALog.logInfo("Longest pitch between Power and " + pg.p.getName() + ": " + ((double) worstDist / pitch) + " Avg: " + (total / powerBumps.size() / pitch));
            }
        }
    }

    /**
     * Holds calculateSignalSym's mean and population standard deviation of signal-bump counts per
     * column (x) and per row (y).
     */
    protected static class SymStats {

        double xavg;
        double xsd;
        double yavg;
        double ysd;
    }

    private double scoreNearSignalPGBump() {
        // Account when trying to make ND bumps to be placed near signal bumps, shortest distance
        double score = 0;
        for (PlaceableItem<DbObject> bump : signalBumps) {
            APoint2D bumpLoc = bump.getLoc();
            for (ProximityGroup pg : nearSignalSet) {
                // For each signal bump and each group, adds the distance to the group's closest
                // device, pulling each group toward every signal; an empty group adds nothing.
                Optional<Long> minDist = pg.devices.stream().map(d -> d.getLoc().distance(bumpLoc)).min(Long::compare);
                if (minDist.isPresent()) {
                    score += minDist.get();
                }
            }
        }
        return score;
    }

    private double scoreNearPowerPGBump() {
        // Account when trying to make ND bumps to be placed near power bumps, shortest distance
        double score = 0;
        for (PlaceableItem<DbObject> bump : powerBumps) {
            APoint2D bumpLoc = bump.getLoc();
            for (ProximityGroup pg : nearPowerSet) {
                Optional<Long> minDist = pg.devices.stream().
                        map(d -> d.getLoc().distance(bumpLoc)).
                        min(Long::compare);
                if (minDist.isPresent()) {
                    score += minDist.get();
                }
            }
        }
        return score;
    }

    private double scoreNearCore() {
        // Negated X sum, so larger X lowers the score and near-core bumps are pulled toward higher
        // X.
        long nearCoreFactor = nearCore.stream().mapToLong(bump -> bump.getLoc().getX()).sum();
        return -nearCoreFactor;
    }

    private double scoreCoreEdge() {
        // Same direction as near-core with ten times the weight, so core-edge bumps are pulled
        // harder.
        long coreEdgeFactor = coreEdge.stream().mapToLong(bump -> bump.getLoc().getX() * 10).sum();
        return -coreEdgeFactor;
    }

    private double scoreNearDie() {
        // Positive X sum, so near-die bumps are pulled toward lower X; die-edge below uses ten
        // times this weight.
        return nearDie.stream().mapToLong(bump -> bump.getLoc().getX()).sum();
    }

    private double scoreDieEdge() {
        return dieEdge.stream().mapToLong(bump -> bump.getLoc().getX() * 10).sum();
    }

    private double scoreSignalBump() {
        // Small penalty growing with the X position of signal bumps
        return signalBumps.stream().mapToLong(bump -> (long) (bump.getLoc().getX() * .1)).sum();
    }

    /**
     * Take a score of the placement according to the requirements, scaled so
     * that one pitch distance equals 1 unit. Lower is better.
     *
     * @return total distance of the score
     */
    protected double score() {
        double totalDist = 0;
        totalDist += scoreNearSignalPGBump();
        totalDist += scoreNearPowerPGBump();
        totalDist += scoreNearCore();
        totalDist += scoreCoreEdge();
        totalDist += scoreNearDie();
        totalDist += scoreDieEdge();
        totalDist += scoreSignalBump();
        // Raw distances are divided by pitch, e.g. a raw total of 350 at pitch 100 gives 3.5;
        // setPitch must have set a non-zero pitch, or the double division gives infinity or NaN.
        return totalDist / pitch;
    }

    /**
     *
     * @return SymStats, xavg, xsd, yavg, ysd
     */
    SymStats calculateSignalSym() {
        HashMap<Long, Integer> xToNum = new HashMap();
        HashMap<Long, Integer> yToNum = new HashMap();

        // Counts signal bumps per X coordinate; columns in xs with no signal count as zero below.
        for (PlaceableItem<DbObject> bump : signalBumps) {
            long x = bump.getLoc().getX();
            Integer cur = xToNum.get(x);
            if (cur == null) {
                cur = 0;
            }
            cur++;
            xToNum.put(x, cur);
        }
        double xTotal = 0;
        for (Long x : xs) {
            if (xToNum.get(x) != null) {
                xTotal += xToNum.get(x);
            }
        }
        // Mean over every column in xs, not only occupied ones. With xs 0, 10, 20 and signals at X
        // 0, 0, 20 the counts are 2, 0, 1 and the mean is 1.
        double xavg = xTotal / xs.size();

        xTotal = 0;
        for (Long x : xs) {
            double d = 0;
            if (xToNum.get(x) != null) {
                d = xToNum.get(x) - xavg;
            } else {
                d = -xavg;
            }
            xTotal += d * d;

        }
        // Population standard deviation of those counts: sqrt((1+1+0)/3), about 0.816 for the
        // example above; xs must be non-empty, which setupCatagories provides.
        double xsDev = Math.sqrt(xTotal / xs.size());

        // Y
        for (PlaceableItem<DbObject> bump : signalBumps) {
            long y = bump.getLoc().getY();
            Integer cur = yToNum.get(y);
            if (cur == null) {
                cur = 0;
            }
            cur++;
            yToNum.put(y, cur);
        }
        double yTotal = 0;
        for (Long y : ys) {
            if (yToNum.get(y) != null) {
                yTotal += yToNum.get(y);
            }
        }
        double yavg = yTotal / ys.size();

        yTotal = 0;
        for (Long y : ys) {
            double d = 0;
            if (yToNum.get(y) != null) {
                d = yToNum.get(y) - yavg;
            } else {
                d = -yavg;
            }
            yTotal += d * d;

        }
        double ysDev = Math.sqrt(yTotal / ys.size());

        SymStats ss = new SymStats();
        ss.xavg = xavg;
        ss.xsd = xsDev;
        ss.yavg = yavg;
        ss.ysd = ysDev;

        return ss;
    }

    /**
     * @return spreadCost for a vector of Bumps, essentially the sum of the
     * length of all contiguous runs squared
     *
     */
    double spreadCost(LinkedList<PlaceableItem<DbObject>> bumps) {
        //X
        HashMap<Long, Integer> xToNum = new HashMap();
        for (PlaceableItem<DbObject> bump : bumps) {
            long x = bump.getLoc().getX();
            Integer cur = xToNum.get(x);
            if (cur == null) {
                cur = 0;
            }
            cur++;
            xToNum.put(x, cur);
        }
        double spreadCost = 0;
        int clearRun = 0;

        for (Long x : xs) {
            Integer num = xToNum.get(x);
            if (num == null || num == 0) {
                spreadCost += clearRun * clearRun;
                clearRun = 0;
            } else {
                clearRun++;
            }
        }
        // Adds the run that reaches the last column, which the loop itself never closes.
        spreadCost += clearRun * clearRun;
        return spreadCost;
    }

    /**
     * Register all standard signal patterns.
     */
    public static void registerStandardPatterns() {
        // The flag stops repeat calls from adding duplicates; the first pattern added stays at
        // index 0 and is the default selection unless setSelected changes it.
        if (!registeredStandardPatterns) {
            SignalPatternSynthesisRegistry.add(new BumpSignalPatternCheckerBoard.BumpSignalPatternCheckerBoard1());
            SignalPatternSynthesisRegistry.add(new BumpSignalPatternCheckerBoard.BumpSignalPatternCheckerBoard0());

            SignalPatternSynthesisRegistry.add(new BumpSignalPatternAlternateCol.BumpSignalPatternAlternateCol0());
            SignalPatternSynthesisRegistry.add(new BumpSignalPatternAlternateCol.BumpSignalPatternAlternateCol1());
            registeredStandardPatterns = true;
        }
    }

}
