/*
 * Moves driver devices that sit under a reference die so that their wires to the other ends of
 * their connections stop crossing. create walks the sorted connections and hands each driver pin,
 * paired with the pin at the other end, to add. add skips fixed drivers and groups the rest by
 * their personality parent, or by null if they have none. action then runs repositionDriver on
 * each group. LineUnCrosser works out a new order for the group's free pins, and each driver whose
 * pin changes place takes over the box corner, rotation and mirror of the driver it replaces. Call
 * create, then action, then getOptimizedDrivers or report.
 */
package com.velvevik.orbit.automation.iocellplacement;

import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.LineUnCrosser;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>
 * 1, for every connections, check if the A end or B end is a pad on the Die.
 * <br>
 * 2, if either pin is a pad on the Die, then reposition that driver to an
 * optimized location based on the connection spread out. Drivers that are
 * fixed are not moved.</br>
 */
public class DriverOptimizer {

  /**
   * Record the fixed/free pins of the drivers in one group.
   */
  protected class DriverInfo {

    /**
     * fixedPins, freePins and selectedDrivers are parallel lists. Index i in each belongs to the
     * same connection, so every list-returning getter below lines up by index.
     */
    List<HierPin> fixedPins = new LinkedList<>();

    List<HierPin> freePins = new LinkedList<>();

    List<HierInst<Device>> selectedDrivers = new LinkedList<>();

    public void add(HierPin fixed, HierPin free) {
      fixedPins.add(fixed);
      freePins.add(free);
      // The driver entry holds its own copy of the free pin's path, paired with the pin's device.
      selectedDrivers.add(new HierInst<>(free.getPath().copy(), free.getDbObject().getDevice()));
    }

    public List<HierPin> getFixedPins() {
      return fixedPins;
    }

    public List<HierPin> getFreePins() {
      return freePins;
    }

    /**
     * Fixed ends are measured at the pin's world location, while free ends use the centre of the
     * pin's world bounds, the same points optimizeConnection feeds to the uncrosser.
     */
    public List<APoint2D> getFixedPinsPoints() {
      return fixedPins.stream().map(HierPin::getWorldLoc).collect(Collectors.toList());
    }

    public List<APoint2D> getFreePinsPoints() {
      return freePins.stream().map(d -> d.getWorldBounds().center()).collect(Collectors.toList());
    }

    public List<Net> getNets() {
      return fixedPins.stream().map(HierPin::getTopMostNet).collect(Collectors.toList());
    }

    public List<HierInst<Device>> getSelectedDrivers() {
      return selectedDrivers;
    }

    public List<ARect> getSelectedCorners() {
      return selectedDrivers.stream().map(d -> d.getPath().getBB()).collect(Collectors.toList());
    }

    public List<Float> getSelectedRotate() {
      return selectedDrivers.stream().map(d -> d.getPath().getRot()).collect(Collectors.toList());
    }

    public List<Boolean> getSelectedMirror() {
      return selectedDrivers.stream().map(d -> d.getPath().getMirror()).collect(Collectors.toList());
    }

    public List<AGeomUtil.CompassDir> getSelectedSides() {
      // The side a driver faces comes from the rotation on its path, and getCenterLoc uses it to
      // pick a corner of the destination box.
      return selectedDrivers.stream().map(d -> AGeomUtil.getEminatingDir(d.getPath().getRot())).collect(Collectors.toList());
    }

  }

  public static DriverOptimizer create(Db db, Set<Connection> connections, DevicePath refPath) {
    DriverOptimizer driverRepositioner = new DriverOptimizer(db, refPath);

    Set<Device> existingDevices = new HashSet<>();
    Device refLast = refPath.getLast();

    // Sorting fixes the visit order, so when one driver device appears in several connections, the
    // first connection in sort order is the one kept.
    connections.stream().sorted().forEach(connection -> {
      HierPin hPinA = connection.getDPPA();
      HierPin hPinB = connection.getDPPB();

      // End A is tested first, so if both ends are die driver pins, A becomes the free pin and B
      // the fixed one.
      if (isPinAPadOnDie(hPinA, refLast)) {
        Device deviceA = hPinA.getDbObject().getDevice();
        if (!existingDevices.contains(deviceA)) {
          driverRepositioner.add(hPinB, hPinA);
          existingDevices.add(deviceA);
        }
      }
      else if (isPinAPadOnDie(hPinB, refLast)) {
        Device deviceB = hPinB.getDbObject().getDevice();
        if (!existingDevices.contains(deviceB)) {
          driverRepositioner.add(hPinA, hPinB);
          existingDevices.add(deviceB);
        }
      }
      else {
        // Counts connections where neither end is a driver under the reference die.
        driverRepositioner.isIgnoredPin++;
      }
    });
    return driverRepositioner;
  }

  /**
   * A pin is fixed if its device is flagged fixed, or if the device's immediate parent on the path
   * is a personality device flagged fixed.
   */
  protected static boolean isFixed(HierPin hPin) {
    Device device = hPin.getPin().getDevice();
    DevicePath pathToDevice = hPin.getPath().find(device);
    Device parentToDevice = pathToDevice.getParent().getLast();

    boolean isFixed = device.getIsFixed();
    if (parentToDevice != null && parentToDevice.isPersonality()) {
      isFixed = isFixed || parentToDevice.getIsFixed();
    }

    return isFixed;
  }

  /**
   * The lowest DIE on the pin's path must exist and must be exactly refDie (compared by
   * reference), and the pin's device must be a driver.
   */
  protected static Boolean isPinAPadOnDie(HierPin hPin, Device refDie) {
    return hPin.getDbObject().getDevice().isDriver()
        && hPin.getPath().pathToLowestOfType(DeviceTemplate.Type.DIE) != null
        && hPin.getPath().pathToLowestOfType(DeviceTemplate.Type.DIE).getLast() == refDie;
  }

  protected Db mDb = null;

  protected Map<Device, DriverInfo> driversSortInGroup = new HashMap<>();

  protected int isIgnoredPin = 0;

  protected int isFixedPin = 0;

  protected DevicePath substratePath = null;

  protected List<DevicePath> optimizedDrivers = new LinkedList<>();

  public DriverOptimizer(Db db, DevicePath refPath) {
    mDb = db;
    // pathToLowestDie may give null here; add then fills substratePath from the first non-fixed
    // free pin it receives.
    substratePath = refPath.pathToLowestDie();
  }

  public void add(HierPin fixed, HierPin free) {
    if (isFixed(free)) {
      isFixedPin++;
      return;
    }

    if (substratePath == null) {
      substratePath = free.getPath().pathToLowestDie();
    }

    // HashMap accepts a null key, so all drivers without a personality parent fall into a single
    // shared group.
    Device parent = getGroupParentOrNull(free);
    if (!driversSortInGroup.containsKey(parent)) {
      driversSortInGroup.put(parent, new DriverInfo());
    }

    DriverInfo driverInfo = driversSortInGroup.get(parent);
    driverInfo.add(fixed, free);
  }

  public List<DevicePath> getOptimizedDrivers() {
    return optimizedDrivers;
  }

  public void action() {
    // Clearing first keeps repeated calls from listing the same paths twice.
    optimizedDrivers.clear();
    driversSortInGroup.values().stream().forEach(this::repositionDriver);
  }

  public void report() {
    if (isFixedPin > 0) {
      ALog.logInfo(isFixedPin + " pins are fixed and though cannot be moved.");
    }
    if (isIgnoredPin > 0) {
      ALog.logInfo(isIgnoredPin + " connections are ignored.");
    }
  }

  protected void addConnection(DriverInfo driverInfos) {
    List<HierPin> freePins = driverInfos.getFreePins();
    List<HierPin> fixedPins = driverInfos.getFixedPins();

    for (int i = 0; i < freePins.size(); i++) {
      // One new connection is built for each fixed/free pair at the same index, then added to the
      // database and to its current selection.
      Connection connection = new Connection(fixedPins.get(i), freePins.get(i), false);
      mDb.add(connection);
      Selection.getCurrentSelectionForDb(mDb).add(connection);
    }
  }

  protected void repositionDriver(DriverInfo driverInfos) {

    // pinsInNewOrder is a reordering of the group's free pins, in which entry i is the free pin to
    // pair with fixed pin i.
    List<HierPin> pinsInNewOrder = optimizeConnection(driverInfos);

    List<HierPin> pins = driverInfos.getFreePins();
    List<ARect> driverCorners = driverInfos.getSelectedCorners();
    // Rotations and mirrors are boxed values gathered before the loop, so moving drivers inside
    // the loop does not change them.
    List<Float> driverRotates = driverInfos.getSelectedRotate();
    List<Boolean> driverMirrors = driverInfos.getSelectedMirror();
    List<AGeomUtil.CompassDir> driverSides = driverInfos.getSelectedSides();

    for (int i = 0; i < pins.size(); i++) {
      HierPin pinSrc = pins.get(i);
      HierPin pinDest = pinsInNewOrder.get(i);

      if (pinSrc != pinDest) {
        // indexSrc is i whenever pins holds no repeated entry. indexDest is the slot whose
        // original placement the source driver takes over.
        int indexSrc = pins.indexOf(pinSrc);
        int indexDest = pins.indexOf(pinDest);

        // move the driver to the original location of the destination pin's driver
        AGeomUtil.CompassDir newSide = driverSides.get(indexDest);
        Float newRotate = driverRotates.get(indexDest);
        Boolean newMirror = driverMirrors.get(indexDest);
        APoint2D newLoc = getCenterLoc(driverCorners.get(indexSrc), driverCorners.get(indexDest), newSide);

        moveDriverToDest(pinSrc, newLoc, newRotate, newMirror);
      }
      // Every free pin's path is recorded, whether or not its driver moved.
      optimizedDrivers.add(pinSrc.getPath());
    }
  }

  protected APoint2D getCenterLoc(ARect cornerSrc, ARect cornerDest, AGeomUtil.CompassDir side) {
    // Half-sizes use integer division, so odd widths or heights are truncated.
    long width = cornerSrc.width() / 2;
    long height = cornerSrc.height() / 2;

    if (side == AGeomUtil.CompassDir.N) {
      // The source box is aligned into the destination corner chosen by side. For example, with
      // side N, a destination upper-right corner of (100,50) and a 20×10 source box, the centre is
      // (90,45).
      return cornerDest.getUR().add(-width, -height);
    }
    if (side == AGeomUtil.CompassDir.W) {
      return cornerDest.getUL().add(width, -height);
    }
    if (side == AGeomUtil.CompassDir.S) {
      return cornerDest.getLL().add(width, height);
    }
    if (side == AGeomUtil.CompassDir.E) {
      return cornerDest.getLR().add(-width, height);
    }
    // Any other compass value is rejected.
    throw new IllegalArgumentException("Invalid side.");
  }

  protected ArrayList<HierPin> optimizeConnection(DriverInfo drivers) {
    LineUnCrosser<APoint2D, HierPin> lu = new LineUnCrosser<APoint2D, HierPin>();
    return lu.uncross(drivers.getFixedPinsPoints(),
        drivers.getFreePins(),
        p -> p,
        q -> q.getWorldBounds().center());
  }

  protected void moveDriverToDest(HierPin pinSrc, APoint2D newLoc, Float newRotate, Boolean newMirror) {
    Device driver = pinSrc.getPath().getDevice();
    DevicePath parentPath = pinSrc.getPath().getParent();

    // The world rotation and mirror are turned into values local to the parent by subtracting the
    // parent's rotation and XOR-ing the parent's mirror. For example, a world rotation of 90 under
    // a parent at 90 becomes 0, and a mirror of true under a mirrored parent becomes false.
    driver.setRotate(ATransformUtil.normRot(newRotate - parentPath.getRot()));
    driver.setMirror(newMirror ^ parentPath.getMirror());

    AffineTransform parentXInv = parentPath.getInverseTransform();
    // newLoc is given in world coordinates, so it is mapped into the parent's frame before the
    // driver's centre is set.
    newLoc = newLoc.transform(parentXInv);

    driver.moveCenterTo(newLoc.getX(), newLoc.getY());
  }

  protected Device getGroupParentOrNull(HierPin hPin) {
    Device parent = hPin.getPath().getParent().getLast();
    // The group key is the device just above the driver on its path, and only a personality device
    // counts as a key.
    if (!parent.isPersonality()) {
      parent = null;
    }
    return parent;
  }

}
