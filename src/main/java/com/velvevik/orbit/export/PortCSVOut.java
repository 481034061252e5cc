/*
 * Exports every pin and descendant pin under one device path as rows of a CSV port file. write(Db,
 * String, String) resolves the path and stores the database, unit and output path. The private
 * write then emits six '#.' info rows, a header and one row per pin. Each row comes from a
 * PinData, which resolves location, pin number, die-level net and terms, and template attributes
 * in a fixed order, and a pin whose term can't be determined uniquely is dropped. One CSVIOWizard
 * reorders both the header and the rows, so values stay under their column names.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.CSVIOWizard;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes the pins found under a device path to a CSV port file.
 */
public class PortCSVOut {

  /**
   * Holds the column values for one pin as strings that default to empty, so a value that can't be
   * resolved is written as a blank cell. It is built only through create, which runs init.
   */
  public static class PinData {

    /**
     * DEVICE_PIN is a device whose template is itself a pin; PIN is a plain pin template inside a
     * device.
     */
    public enum Type {
      DEVICE_PIN, PIN
    }

    /**
     * Returns null when init fails on an ambiguous die-level or device-pin term, after a warning
     * dialog has been shown; writePins skips such pins and does not count them.
     */
    public static PinData create(PinTemplate pinT, DevicePath path, DevicePath outputDev, boolean abs,
        boolean center) {
      PinData pin = new PinData(pinT, path, outputDev, abs, center);
      if (pin.init() == false) {
        return null;
      }
      return pin;
    }

    private final PinTemplate mPinT;
    private final DevicePath mPath;
    private final DevicePath mOutputDevP;
    private final boolean mAbsLoc;
    private final boolean mPortCenter;

    private Type mType;
    /**
     * Set only when the mapped net belongs to the output device template, and null otherwise,
     * which turns off the net-based term fallbacks in initDieLevelTerm.
     */
    private Net mDieLevelNet;
    private String mX = ""; // TODO: Set to nothing if die-level x? Or return something?
    private String mY = "";
    private String mDieLevelTermName = "";
    private String mPinNumber = "";
    private String mPinUse = "";
    private String mPinDir = "";
    private String mPinPersonality = "";
    private String mDieLevelNetName = "";
    private String mFixed = "";
    private String mPadstack = "";
    private String mDevicePinDevTName = "";
    private String mDevicePinTermName = "";

    private PinData(PinTemplate pin, DevicePath path, DevicePath outputDev, boolean abs, boolean center) {
      mPinT = pin;
      mPath = path;
      mOutputDevP = outputDev;
      mAbsLoc = abs;
      mPortCenter = center;
    }

    public String getX() {
      return mX;
    }

    public String getY() {
      return mY;
    }

    public String getDieLevelTerm() {
      return mDieLevelTermName;
    }

    public String getPinNumber() {
      return mPinNumber;
    }

    public String getPinUse() {
      return mPinUse;
    }

    public String getPinDir() {
      return mPinDir;
    }

    public String getPinPersonality() {
      return mPinPersonality;
    }

    public String getDieLevelNet() {
      return mDieLevelNetName;
    }

    public String getFixed() {
      return mFixed;
    }

    public String getPadstack() {
      return mPadstack;
    }

    public String getDevicePinDevT() {
      return mDevicePinDevTName;
    }

    public String getDevicePinTerm() {
      return mDevicePinTermName;
    }

    /**
     * Order matters here. initDieLevelNet must run before initDieLevelTerm, which reads
     * mDieLevelNet, and initPinNumber only sets a default that the pin instance lookup below can
     * overwrite. A false return from either term step stops init before any later field is set.
     */
    private boolean init() {
      if (mPath.getDeviceTemplate().amIAPin()) {
        mType = Type.DEVICE_PIN;
      } else {
        mType = Type.PIN;
      }

      initLoc();
      initPinNumber();
      initDieLevelNet();
      if (initDieLevelTerm() == false) {
        return false;
      }
      initDevicePinDevT();
      if (initDevicePinLevelTerm() == false) {
        return false;
      }

      // For pin that might have been transformed by various means...
      DevicePath fullPath = new DevicePath(mOutputDevP, mPath);
      Device device = fullPath.getLast();
      PinInstance pinInst = PinInstance.getPinInstance(device, mPinT);
      if (pinInst != null) {
        mPinPersonality = pinInst.getPersonalitiesString(false, true);
        mFixed = Boolean.toString(pinInst.fixed());
        // Device pins take the device name as pin number.
        mPinNumber = device.getTemplate().amIAPin() ? device.getName() : pinInst.getName();
      }
      // Use, direction and padstack come from the template, not the instance, and stay empty when
      // unset.
      if (mPinT.getUse() != null) {
        mPinUse = mPinT.getUse().name();
      }
      if (mPinT.getDirection() != null) {
        mPinDir = mPinT.getDirection().name();
      }
      if (mPinT.getPadTemplate() != null) {
        mPadstack = mPinT.getPadTemplate().getName();
      }
      return true;
    }

    /**
     * Plain pins use the pin template's location. Device pins use either their first port or the
     * pin device's own location, depending on mPortCenter. Both are world points along the output
     * path plus the pin path, shifted into the output device's frame when absolute locations are
     * off.
     */
    private void initLoc() {
      APoint2D loc;

      if (mType == Type.PIN) {
        loc = mPinT.getWorldLoc(new DevicePath(mOutputDevP, mPath));
      } else if (mType == Type.DEVICE_PIN) {
        if (mPortCenter) {
          // Use the location of the pin's first port.
          loc = mPinT.getFirstPortTemplate().getWorldLoc(new DevicePath(mOutputDevP, mPath));
        } else {
          loc = mPath.getLast().getWorldLoc(new DevicePath(mOutputDevP, mPath));
        }
      } else {
        loc = new APoint2D();
      }
      if (!mAbsLoc) {
        loc = mOutputDevP.getDeviceRelativePoint(loc);
      }

      // Conversion happens after the relative shift, so relative coordinates are also written in
      // user units.
      mX = toUserUnit(loc.getX());
      mY = toUserUnit(loc.getY());
    }

    /**
     * A device pin's net lives inside its pin device, so NetMap lifts it to the net at the output
     * device template level; a plain pin's net is used as is.
     */
    private void initDieLevelNet() {
      Net netAtSubstrate;
      if (mType == Type.DEVICE_PIN) {
        netAtSubstrate = NetMap.getNetAt(mPinT.getNet(), mPath, mOutputDevP.getDeviceTemplate());
      } else { // mType == Type.PIN
        netAtSubstrate = mPinT.getNet();
      }

      // 'NetUnused' is written whenever the net does not belong to the output device template, for
      // example when a pin's net never reaches the die level.
      mDieLevelNetName = "NetUnused";
      if (netAtSubstrate.getDeviceTemplate().equals(mOutputDevP.getDeviceTemplate())) {
        mDieLevelNet = netAtSubstrate;
        mDieLevelNetName = netAtSubstrate.getName();
      }
    }

    /**
     * The pin's path is re-parsed against the output device template so that the label lookup is
     * made at die level. A label term wins; otherwise a die-level net with exactly one term
     * supplies the name. A net with several terms fails the pin. With no net or no terms the name
     * stays empty and the pin is still written.
     */
    private boolean initDieLevelTerm() {
      DevicePath pinPath = DevicePath.fromString(mPath.getDb(), mPath.toString(),
          mOutputDevP.getDeviceTemplate());
      PinLabel label = PinLabel.get(pinPath, mPinT);
      if (label != null && label.getTerm() != null) {
        mDieLevelTermName = label.getTerm().getName();
      } else if (mDieLevelNet != null && mDieLevelNet.getTermsCount() == 1) {
        mDieLevelTermName = mDieLevelNet.getTerms().next().getName();
      } else if (mDieLevelNet != null && mDieLevelNet.getTermsCount() > 1) {
        // No label and several terms on the net: the term can't be inferred uniquely.
        String msg = String.format(
            "Invalid: Can not determine term on %s. There are multiple terms on the net %s.",
            mPinT.getName(), mDieLevelNet.getName());
        OrbitApp.logAndDisplayWarningDialog(msg, "Invalid Export");
        return false;
      }
      return true;
    }

    /**
     * Plain pins have no device-pin term. For device pins, the label on the pin template is tried
     * first, then the pin net's terms: more than one term fails the pin, exactly one supplies the
     * name, and none leaves it empty.
     */
    private boolean initDevicePinLevelTerm() {
      if (mType != Type.DEVICE_PIN) {
        return true;
      }
      PinLabel label = PinLabel.get(mPinT);
      if (label != null && label.getTerm() != null) {
        mDevicePinTermName = label.getTerm().getName();
      }
      if (mDevicePinTermName == null || mDevicePinTermName.isBlank()) {
        IterableIterator<Term> netTerm = mPinT.getNet().getTerms();
        if (netTerm.hasNext() && netTerm.count() > 1) {
          String msg = String.format(
              "Invalid: Can not determine term on %s. There are multiple terms on the net %s.",
              mPinT.getName(), mPinT.getNet());
          OrbitApp.logAndDisplayWarningDialog(msg, "Invalid Export");
          return false;
        } else if (netTerm.hasNext() && netTerm.count() == 1) {
          mDevicePinTermName = netTerm.next().getName();
        }
      }
      return true;
    }

    /**
     * Records the pin device's template name, which stays empty for plain pins.
     */
    private void initDevicePinDevT() {
      if (mType == Type.PIN) {
        return;
      }
      mDevicePinDevTName = mPath.getDeviceTemplate().getName();
    }

    /**
     * Default pin number: the pin template name for plain pins, or the pin device's name for
     * device pins.
     */
    private void initPinNumber() {
      mPinNumber = mType == Type.PIN ? mPinT.getName() : mPath.getLast().getName();
    }

    /**
     * Convert from dbunit to user unit, or just return the raw value as a string
     * if there is no unit.
     */
    protected String toUserUnit(long d) {
      // The unit is looked up on each call from the design of the path's database; with no unit,
      // 1500 db units are written as "1500".
      Unit unit = Design.getUnit(mPath.getDb());
      return unit == null ? Long.toString(d) : unit.toUser(d) + "";
    }
  }

  public static final String SETTINGS_SECTION = AReflection.getJavaClassName(PortCSVOut.class);
  private static final String VERSION = "0.1";

  public static final String COL_X = "X";
  public static final String COL_Y = "Y";
  public static final String COL_PIN_NAME = "PIN_NAME";
  public static final String COL_NET_NAME = "NET_NAME";
  public static final String COL_DEVICE_PIN_DEVT = "DEVICE_PIN_TEMPLATE";
  public static final String COL_DEVICE_PIN_TERM = "DEVICE_PIN_TERM";
  public static final String COL_PIN_NUMBER = "PIN_NUMBER";
  public static final String COL_PIN_USE = "PIN_USE";
  public static final String COL_PIN_DIRECTION = "PIN_DIRECTION";
  public static final String COL_PIN_PERSONALITY = "PIN_PERSONALITY";
  public static final String COL_PAD = "PADSTACK";
  public static final String COL_FIXED = "FIXED";

  /**
   * Canonical column order. Rows are always built in this order and only then rearranged by mWiz,
   * so a column added here needs a matching branch in writePins(ACsvWriter, PinData), or that
   * method throws.
   */
  static final List<String> HEADER = AUtil.arrayList(COL_PIN_NUMBER, COL_PIN_NAME, COL_PIN_USE, COL_PIN_DIRECTION,
      COL_X, COL_Y, COL_PAD, COL_PIN_PERSONALITY, COL_NET_NAME, COL_FIXED, COL_DEVICE_PIN_DEVT,
      COL_DEVICE_PIN_TERM);

  public static List<String> getHeader() {
    return HEADER;
  }

  /**
   * Exports from the application's current database with default settings: absolute locations, and
   * device-pin locations taken from the device rather than its first port.
   */
  public static boolean writeNow(String filePath, String devicePath) {
    PortCSVOut pOut = new PortCSVOut();
    return pOut.write(OrbitApp.getCurDb(), filePath, devicePath);
  }

  /**
   * When false, coordinates are made relative to the output device.
   */
  protected boolean mAbsoluteLocations = true;
  /**
   * When true, device pins are located at their first port template.
   */
  protected boolean mPortCenterLoc = false;

  private Db mDb;
  private Unit mUnit;
  private DevicePath mOutPath;
  /**
   * Maps HEADER order to the written order; the same wizard reorders the header and every row.
   */
  private CSVIOWizard mWiz = new CSVIOWizard(HEADER);

  public void setAbsoluteLocations(boolean b) {
    mAbsoluteLocations = b;
  }

  public void setPortCenter(boolean b) {
    mPortCenterLoc = b;
  }

  /**
   * Returns false without opening the file when the device path does not resolve. The writer is
   * closed by try-with-resources, and an exception while opening or closing it is logged and gives
   * false.
   */
  public boolean write(Db db, String filePath, String devicePath) {
    DevicePath startDevPath = DevicePath.fromString(db, devicePath);
    if (startDevPath == null) {
      ALog.logWarn("Invalid device path '%s'.", devicePath);
      return false;
    }
    mDb = db;
    mUnit = Design.getUnit(db);
    mOutPath = startDevPath;

    try (ACsvWriter writer = ACsvWriter.open(filePath)) {
      return write(writer);
    } catch (Exception e) {
      ALog.logError(e, "Unable to open '%s' for writing.", filePath);
      return false;
    }
  }

  public void setCSVIOWizard(CSVIOWizard wiz) {
    mWiz = wiz;
  }

  /**
   * Six comment rows prefixed '#.' come before the header; mDb, mUnit and mOutPath must already be
   * set by write(Db, String, String).
   */
  private void writeCSVInfo(ACsvWriter writer) {
    writer.row("#. Version: " + VERSION);
    writer.row("#. Date: " + new Date());
    writer.row("#. Orbit: " + OrbitIO.getApp().getBuildVersion());
    writer.row("#. FilePath: " + mDb.getCanonicalPath());
    writer.row("#. DevicePath: " + mOutPath.toString());
    writer.row("#. Unit: " + mUnit.getUserName());
  }

  private void writeHeader(ACsvWriter writer) {
    List<String> newHeader = mWiz.toNewOrder(HEADER);
    for (String head : newHeader) {
      writer.colData(head);
    }
    writer.endRow();
  }

  /**
   * Write the pin information to the CSV file.
   */
  private boolean write(ACsvWriter writer) {
    // Any exception while writing the info rows, the header or the pins is logged and reported as
    // false.
    int count = 0;
    try {
      writeCSVInfo(writer);
      writeHeader(writer);
      // Now write everything under the device
      count = writePins(writer, mOutPath);
      ALog.logInfo("Wrote %d pins to file", count);
      return true;
    } catch (Exception e) {
      ALog.logError(e, "Problem writing");
      return false;
    }
  }

  /**
   * Write all pins and descendant pins under the parent "outputPath" to the file.
   */
  private int writePins(ACsvWriter writer, DevicePath outputPath) {
    // Each hierarchical pin carries its own path, which PinData joins to the output path to find
    // locations and instances.
    int count = 0;
    for (HierInst<PinTemplate> hierPin : outputPath.getDeviceTemplate().getPinsAndDescendants(true)) {
      PinData pindata = PinData.create(hierPin.getDbObject(), hierPin.getPath(), outputPath, mAbsoluteLocations,
          mPortCenterLoc);
      if (pindata == null) {
        continue;
      }
      count += writePins(writer, pindata);
    }
    return count;
  }

  private int writePins(ACsvWriter writer, PinData pindata) {
    assert pindata != null;
    // Values are filled in HEADER order, and the method returns 1 so that the caller's count
    // equals the number of rows written.
    ArrayList<String> befWizRow = new ArrayList<>();
    for (String column : HEADER) {
      if (column.equals(COL_X)) {
        befWizRow.add(pindata.getX());
      } else if (column.equals(COL_Y)) {
        befWizRow.add(pindata.getY());
      } else if (column.equals(COL_PIN_NAME)) {
        befWizRow.add(pindata.getDieLevelTerm());
      } else if (column.equals(COL_PIN_NUMBER)) {
        befWizRow.add(pindata.getPinNumber());
      } else if (column.equals(COL_PIN_USE)) {
        befWizRow.add(pindata.getPinUse());
      } else if (column.equals(COL_PIN_DIRECTION)) {
        befWizRow.add(pindata.getPinDir());
      } else if (column.equals(COL_PIN_PERSONALITY)) {
        befWizRow.add(pindata.getPinPersonality());
      } else if (column.equals(COL_NET_NAME)) {
        befWizRow.add(pindata.getDieLevelNet());
      } else if (column.equals(COL_FIXED)) {
        befWizRow.add(pindata.getFixed());
      } else if (column.equals(COL_PAD)) {
        befWizRow.add(pindata.getPadstack());
      } else if (column.equals(COL_DEVICE_PIN_DEVT)) {
        befWizRow.add(pindata.getDevicePinDevT());
      } else if (column.equals(COL_DEVICE_PIN_TERM)) {
        befWizRow.add(pindata.getDevicePinTerm());
      } else {
        throw new UnsupportedOperationException("Unimplemented Column " + column);
      }
    }
    // Reordering with the same wizard used for the header keeps each value under its column name.
    mWiz.toNewOrder(befWizRow).forEach(writer::colData);
    writer.endRow();
    return 1;
  }

}
