/*
 * Exports the personality assignments of the device template at the end of a device path to a CSV
 * file. The outer class keeps three on/off flags, and its exportCSV runs each enabled exporter in
 * turn (net, then device, then pin), each with a fresh instance and the same file path. Each
 * exporter uses the shared default exportCSV. That method resolves the path and opens the writer,
 * then calls preWrite, writeHeaders and writeData in that order, stopping at the first step that
 * returns false. preWrite stores the owning template in mOwner, which the later two steps read,
 * and the row count is the change in the writer's line counter across writeData.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AColor;
import com.velvevik.acl.ACsvFile;
import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.orbit.DevicePath;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PersonalityCSVOut {

  /**
   * Contract for one export pass. preWrite must succeed before writeHeaders or writeData, because
   * both read the owner it sets.
   */
  interface CSVExporter {
    /**
     * Every name sort in the exporters goes through this one alphanumeric comparator, so nets,
     * personalities, devices and pins share the same ordering.
     */
    default int compareName(String a, String b) {
      AAlphaNumComp c = AAlphaNumComp.get();
      return c.compare(a, b);
    }

    boolean preWrite(DevicePath dp);

    boolean writeHeaders(ACsvWriter w);

    boolean writeData(ACsvWriter w, DevicePath dp);

    /**
     * Only meaningful after writeData has run; until then it returns the field's default of 0.
     */
    long getNumDataRows();

    /**
     * Writes comment lines that start with "# ": the standard headers, the owner's key, and the
     * list of accepted color names joined by " ,".
     */
    default void writeCommonHeaders(ACsvWriter w, DeviceTemplate owner) {
      ACsvFile.getStandardHeaders().forEach(h -> w.header("# " + h));
      w.header(String.format("# Owner: %s", owner.getKeyStr()));
      String standardColorsStr = AColor.getStandardColorStrings().stream()
          .collect(Collectors.joining(" ,"));
      w.header("# Color can be, case insensitive, any of the following: " + standardColorsStr);
    }

    default boolean exportCSV(Db db, String filePath, String devicePath) {
      DevicePath startDevPath = DevicePath.fromString(db, devicePath);
      // An unresolvable path returns false before any file is opened, so the row-count messages
      // below are not logged.
      if (startDevPath == null) {
        ALog.logError("Invalid device path '%s'.", devicePath);
        return false;
      }
      ALog.logInfo("Exporting personalities to '%s'.", new File(filePath));
      boolean result;
      // try-with-resources closes the writer whether the steps succeed, return false or throw.
      try (ACsvWriter out = ACsvWriter.open(filePath)) {
        // Returning here skips the row-count logging after the try block.
        if (out == null) {
          return false;
        }
        // The && chain short-circuits, so a failed preWrite writes nothing and a failed header
        // step leaves the file without data rows.
        result = (preWrite(startDevPath) && writeHeaders(out) && writeData(out, startDevPath));
      } catch (Exception e) { // Catch everything.
        ALog.logError(e, "Error exporting personalities: %s.", e);
        result = false;
      }
      if (getNumDataRows() == 0) {
        ALog.logInfo("No personalites has been found!");
      } else {
        ALog.logInfo("Export complete, %d row(s) written.", getNumDataRows());
      }
      return result;
    }
  }

  /**
   * Writes one row per net and personality, spread over eight columns: a personality's name goes
   * into the Group, Power Net or Differential Pair column depending on its constraints.
   */
  static class NetPersonalityExporter implements CSVExporter {
    DeviceTemplate mOwner;
    long mNumDataRows;

    /**
     * The constraint value is cast to Boolean, and an unset (null) value counts as false.
     * isDiffPair below reads NET_MATCHLENGTH the same way.
     */
    private boolean isPowerNet(Personality psn, Db db) {
      Boolean isPower = (Boolean) Constraint.getValue(db, psn, Constraint.IS_POWER);
      return (isPower != null) && isPower;
    }

    private boolean isDiffPair(Personality psn, Db db) {
      Boolean diffPair = (Boolean)Constraint.getValue(db, psn, Constraint.NET_MATCHLENGTH);
      return (diffPair != null) && diffPair;
    }

    /**
     * Lives as long as the exporter instance, so it spans every net of one export. A personality's
     * color is written only on the first row it appears in, and later rows leave that cell blank.
     */
    Set<Personality> colorWritten = new HashSet<>();

    private boolean shouldWriteColor(Personality p) {
      return !colorWritten.contains(p);
    }

    private void markColorWritten(Personality p) {
      colorWritten.add(p);
    }

    /**
     * The voltage parameter is a local copy, cleared after the first row so only that row carries
     * it. Example: net N1 with voltage "3.3" and personalities [A, B] gives "N1,A,,,3.3,…" then
     * "N1,B,,,,…". Returns true when at least one row was written.
     */
    private boolean writeNetPersonalityGroup(ACsvWriter w, Net n, List<Personality> psns, String voltage) {
      for (Personality p: psns) {
        w.colData(n.getName()); // Net,
        w.colData(p.getName()); // Group,
        w.colData(""); // Power Net,
        w.colData(""); // Differential Pair,
        if (voltage != null) {
          w.colData(voltage); // Voltage,
          voltage = null;
        } else {
          w.colData(""); // Voltage,
        }
        if (shouldWriteColor(p)) {
          w.colData(AColor.getString(p.getColor())); // Color,
          markColorWritten(p);
        } else {
          w.colData(""); // Color,
        }
        w.colData(""); // Power Net Color,
        w.colData(""); // Differential Pair Color
        w.endRow();
      }
      return !psns.isEmpty();
    }

    /**
     * Same row pattern as the group writer, but the personality name and its color go into the
     * Power Net columns.
     */
    private boolean writeNetPersonalityPowerNet(ACsvWriter w, Net n, List<Personality> psns, String voltage) {
      for (Personality p: psns) {
        w.colData(n.getName()); // Net,
        w.colData(""); // Group,
        w.colData(p.getName()); // Power Net,
        w.colData(""); // Differential Pair,
        if (voltage != null) {
          w.colData(voltage); // Voltage,
          voltage = null;
        } else {
          w.colData(""); // Voltage,
        }
        w.colData(""); // Color,
        if (shouldWriteColor(p)) {
          w.colData(AColor.getString(p.getColor())); // Power Net Color,
          markColorWritten(p);
        } else {
          w.colData(""); // Power Net Color,
        }
        w.colData(""); // Differential Pair Color
        w.endRow();
      }
      return !psns.isEmpty();
    }

    /**
     * Same row pattern again, with the name and color in the Differential Pair columns.
     */
    private boolean writeNetPersonalityDiffPair(ACsvWriter w, Net n, List<Personality> psns, String voltage) {
      for (Personality p: psns) {
        w.colData(n.getName()); // Net,
        w.colData(""); // Group,
        w.colData(""); // Power Net,
        w.colData(p.getName()); // Differential Pair,
        if (voltage != null) {
          w.colData(voltage); // Voltage,
          voltage = null;
        } else {
          w.colData(""); // Voltage,
        }
        w.colData(""); // Color,
        w.colData(""); // Power Net Color,
        if (shouldWriteColor(p)) {
          w.colData(AColor.getString(p.getColor())); // Differential Pair Color
          markColorWritten(p);
        } else {
          w.colData(""); // Differential Pair Color
        }
        w.endRow();
      }
      return !psns.isEmpty();
    }

    /**
     * The voltage is read from the net under the VOLTAGE column header text and cast to String. A
     * net is written only if it has a non-empty voltage or at least one personality mapping.
     */
    private void writeNet(ACsvWriter w, Net n, Map<DbObject, List<PersonalityMap>> netPsns, Db db) {
      Object o = n.getValue(PersonalityCSVColumnHeader.VOLTAGE.asColumnHeader());
      String voltage = (o != null)? (String) o: null;
      if ((voltage != null && !voltage.isEmpty()) || netPsns.containsKey(n)) {
        // distinct() removes a personality that maps the same net more than once, so it yields one
        // row, not several.
        List<Personality> psns = netPsns.getOrDefault(n, Collections.emptyList()).stream()
            .map(PersonalityMap::getPersonality)
            .distinct()
            .sorted((a, b) -> compareName(a.getName(), b.getName()))
            .collect(Collectors.toList());
        // groupingBy never produces empty lists, so the else branch covers only a net that has a
        // voltage but no personalities; it writes a single voltage-only row.
        if ((psns != null) && !psns.isEmpty()) {
          // A personality that is both power and differential pair lands in both lists, so it gets
          // one row in each of those columns.
          List<Personality> powerNetPsns = psns.stream().filter(p -> isPowerNet(p, db)).sorted((a, b) -> compareName(a.getName(), b.getName())).collect(Collectors.toList());
          List<Personality> diffPairPsns = psns.stream().filter(p -> isDiffPair(p, db)).sorted((a, b) -> compareName(a.getName(), b.getName())).collect(Collectors.toList());
          // After these removals the list holds only personalities with neither flag, which go to
          // the Group column.
          psns.removeAll(powerNetPsns);
          psns.removeAll(diffPairPsns);
          // Clearing voltage after each writer that produced rows means the net's voltage appears
          // exactly once, on its first row. Example: no group personalities and power [P] puts the
          // voltage on P's row.
          if (writeNetPersonalityGroup(w, n, psns, voltage)) {
            voltage = null;
          }
          if (writeNetPersonalityPowerNet(w, n, powerNetPsns, voltage)) {
            voltage = null;
          }
          if (writeNetPersonalityDiffPair(w, n, diffPairPsns, voltage)) {
            voltage = null;
          }
        } else {
          w.colData(n.getName()); // Net,
          w.colData(""); // Group,
          w.colData(""); // Power Net,
          w.colData(""); // Differential Pair,
          w.colData(voltage); // Voltage,
          w.colData(""); // Color,
          w.endRow();
        }
      }
    }

    @Override
    public boolean writeData(ACsvWriter w, DevicePath dp) {
      try {
        // mNumDataRows first holds the starting line and is then replaced by the difference. The
        // catch branch does the same, so a partial export still reports the rows it wrote.
        mNumDataRows = w.getCurLine();
        Db db = mOwner.getDb();
        // Net-type personality maps are grouped by the object they point at. Nets are then looked
        // up by identity in this map.
        Map<DbObject, List<PersonalityMap>> netPsns = Personality.getPersonalities(mOwner)
          .filter(psn -> psn.getType() == Personality.Type.NET)
          .flatMap(Personality::getPersonalityMaps)
          .collect(Collectors.groupingBy(PersonalityMap::getObject));
        // Nets are visited in name order, so rows for one net are contiguous.
        mOwner.getNets().stream()
          .sorted((a, b) -> compareName(a.getName(), b.getName()))
          .forEach(n -> writeNet(w, n, netPsns, db));
        mNumDataRows = w.getCurLine()-mNumDataRows;
        return true;
      } catch (Exception e) { // Catch everything.
        mNumDataRows = w.getCurLine()-mNumDataRows;
        ALog.logError(e, "Failed when exporting net personalites for '%s'.", dp);
        return false;
      }
    }

    @Override
    public boolean writeHeaders(ACsvWriter w) {
      try {
        writeCommonHeaders(w, mOwner);
        // The order of these eight columns matches the colData order used in every net row writer.
        w.header(PersonalityCSVColumnHeader.NET.asColumnHeader(),
                 PersonalityCSVColumnHeader.GROUP.asColumnHeader(),
                 PersonalityCSVColumnHeader.POWER_NET.asColumnHeader(),
                 PersonalityCSVColumnHeader.DIFF_PAIR.asColumnHeader(),
                 PersonalityCSVColumnHeader.VOLTAGE.asColumnHeader(),
                 PersonalityCSVColumnHeader.COLOR.asColumnHeader(),
                 PersonalityCSVColumnHeader.POWER_NET_COLOR.asColumnHeader(),
                 PersonalityCSVColumnHeader.DIFF_PAIR_COLOR.asColumnHeader());
        return true;
      } catch (Exception e) { // Catch everything.
        ALog.logError(e, "Failed when exporting net personalites headers for '%s'.", mOwner);
        return false;
      }
    }

    @Override
    public boolean preWrite(DevicePath dp) {
      // Only the last device of the path is used, and the data comes from its template, not from
      // the device instance.
      Device dev = dp.getLast();
      if (dev == null) {
        ALog.logError("No device found on '%s'!", dp);
        return false;
      }
      mOwner = dev.getTemplate();
      if (mOwner == null) {
        ALog.logError("Device '%s' has no template!", dev);
        return false;
      }
      return true;
    }

    @Override
    public long getNumDataRows() {
      return mNumDataRows;
    }
  }

  /**
   * Writes one three-column row per device for each device-type personality. Unlike the net
   * export, the color is repeated on every row.
   */
  static class DevicePersonalityExporter implements CSVExporter {
    DeviceTemplate mOwner;
    long mNumDataRows;

    @Override
    public boolean writeData(ACsvWriter w, DevicePath dp) {
      try {
        mNumDataRows = w.getCurLine();
        Personality.getPersonalities(mOwner)
          .filter(psn -> psn.getType() == Personality.Type.DEVICE)
          .forEach(psn -> {
            // Devices are deduplicated and sorted by short name within one personality.
            // Personalities keep the order of the getPersonalities stream.
            List<Device> devices = psn.getPersonalityMaps()
              .filter(pm -> pm.getObject() instanceof Device)
              .map(pm -> (Device) pm.getObject())
              .distinct().sorted((a,b) -> compareName(a.getShortName(), b.getShortName()))
              .collect(Collectors.toList());
            String psnName = psn.getName();
            String clrString = AColor.getString(psn.getColor());
            for (Device d: devices) {
              w.colData(d.getShortName());
              w.colData(psnName);
              w.colData(clrString);
              w.endRow();
            }
          });
        mNumDataRows = w.getCurLine()-mNumDataRows;
        return true;
      } catch (Exception e) { // Catch everything.
        mNumDataRows = w.getCurLine()-mNumDataRows;
        ALog.logError(e, "Failed when exporting device personalites for '%s'.", dp);
        return false;
      }
    }

    @Override
    public boolean writeHeaders(ACsvWriter w) {
      try {
        writeCommonHeaders(w, mOwner);
        w.header(PersonalityCSVColumnHeader.DEVICE.asColumnHeader(),
                 PersonalityCSVColumnHeader.GROUP.asColumnHeader(),
                 PersonalityCSVColumnHeader.COLOR.asColumnHeader());
        return true;
      } catch (Exception e) { // Catch everything.
        ALog.logError(e, "Failed when exporting device personalites headers for '%s'.", mOwner);
        return false;
      }
    }

    @Override
    public boolean preWrite(DevicePath dp) {
      Device dev = dp.getLast();
      if (dev == null) {
        ALog.logError("No device found on '%s'!", dp);
        return false;
      }
      mOwner = dev.getTemplate();
      if (mOwner == null) {
        ALog.logError("Device '%s' has no template!", dev);
        return false;
      }
      return true;
    }

    @Override
    public long getNumDataRows() {
      return mNumDataRows;
    }
  }

  /**
   * Same layout as the device export, but it reads port-type personalities and writes each mapped
   * pin instance's name.
   */
  static class PinPersonalityExporter implements CSVExporter {
    DeviceTemplate mOwner;
    long mNumDataRows;

    @Override
    public boolean writeData(ACsvWriter w, DevicePath dp) {
      try {
        mNumDataRows = w.getCurLine();
        Personality.getPersonalities(mOwner)
          .filter(psn -> psn.getType() == Personality.Type.PORT)
          .forEach(psn -> {
            // Only PinInstance targets are kept; maps pointing at other objects are dropped
            // without notice.
            List<PinInstance> pins = psn.getPersonalityMaps()
              .filter(pm -> pm.getObject() instanceof PinInstance)
              .map(pm -> (PinInstance) pm.getObject())
              .distinct().sorted((a,b) -> compareName(a.getName(), b.getName()))
              .collect(Collectors.toList());
            String psnName = psn.getName();
            String clrString = AColor.getString(psn.getColor());
            for (PinInstance pin: pins) {
              w.colData(pin.getName());
              w.colData(psnName);
              w.colData(clrString);
              w.endRow();
            }
          });
        mNumDataRows = w.getCurLine()-mNumDataRows;
        return true;
      } catch (Exception e) { // Catch everything.
        mNumDataRows = w.getCurLine()-mNumDataRows;
        ALog.logError(e, "Failed when exporting pin personalites for '%s'.", dp);
        return false;
      }
    }

    @Override
    public boolean writeHeaders(ACsvWriter w) {
      try {
        writeCommonHeaders(w, mOwner);
        w.header(PersonalityCSVColumnHeader.PIN.asColumnHeader(),
                 PersonalityCSVColumnHeader.GROUP.asColumnHeader(),
                 PersonalityCSVColumnHeader.COLOR.asColumnHeader());
        return true;
      } catch (Exception e) { // Catch everything.
        ALog.logError(e, "Failed when exporting pin personalites headers for '%s'.", mOwner);
        return false;
      }
    }

    @Override
    public boolean preWrite(DevicePath dp) {
      Device dev = dp.getLast();
      if (dev == null) {
        ALog.logError("No device found on '%s'!", dp);
        return false;
      }
      mOwner = dev.getTemplate();
      if (mOwner == null) {
        ALog.logError("Device '%s' has no template!", dev);
        return false;
      }
      return true;
    }

    @Override
    public long getNumDataRows() {
      return mNumDataRows;
    }
  }

  /**
   * All flags default to false, so exportCSV writes nothing and returns true unless a setter has
   * enabled one.
   */
  protected boolean mExportNetPersonalities = false;
  protected boolean mExportPinPersonalities = false;
  protected boolean mExportDevicePersonalities = false;

  public void setExportNetPersonalities(boolean enabled) {
    mExportNetPersonalities = enabled;
  }

  public void setExportPinPersonalities(boolean enabled) {
    mExportPinPersonalities = enabled;
  }

  public void setExportDevicePersonalities(boolean enabled) {
    mExportDevicePersonalities = enabled;
  }

  /**
   * The non-short-circuit &= lets every enabled exporter run even after an earlier one fails. The
   * result is true only if all of them succeeded.
   */
  public boolean exportCSV(Db db, String filePath, String devicePath) {
    boolean result = true;
    if (mExportNetPersonalities) {
      NetPersonalityExporter psnExporter = new NetPersonalityExporter();
      result &= psnExporter.exportCSV(db, filePath, devicePath);
    }
    if (mExportDevicePersonalities) {
      DevicePersonalityExporter psnExporter = new DevicePersonalityExporter();
      result &= psnExporter.exportCSV(db, filePath, devicePath);
    }
    if (mExportPinPersonalities) {
      PinPersonalityExporter psnExporter = new PinPersonalityExporter();
      result &= psnExporter.exportCSV(db, filePath, devicePath);
    }
    return result;
  }
}
