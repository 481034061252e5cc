/*
 * Merges a placed design read from a DEF file into the device of the current design whose name
 * matches the DEF's DESIGN, applying each difference found. showUI collects the options and runs
 * the work through Cp.exec, which calls mergeFromDEF. mergeFromDEF parses the DEF into temporary
 * templates, calls setOriginal, setUpdated and merge in that order, and then deletes the temporary
 * objects. merge walks template properties, nets, pins, child devices recursively and wires,
 * recording every difference in mDiffs and applying the mergeable ones. The walk shares state
 * across calls through the matched-device maps, the net-pair cache and the pin cache.
 */
package com.velvevik.orbit;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.parsers.LEFDEFParser;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.diff_merge.Compare;
import com.velvevik.orbit.diff_merge.CompareContext;
import com.velvevik.orbit.diff_merge.CompareDevice;
import com.velvevik.orbit.diff_merge.CompareDeviceTemplate;
import com.velvevik.orbit.diff_merge.ComparePinTemplate;
import com.velvevik.orbit.diff_merge.CompareRegistry;
import com.velvevik.orbit.diff_merge.DTDiffMerge;
import com.velvevik.orbit.iov.IOView;

import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DEFMerge {

  /**
   * Shows a modal dialog for the DEF file, log file and options; after OK it passes Cp.exec both a
   * lambda that runs the merge and a formatted script text of the same call sequence.
   */
  public static void showUI(Window owner) {
    MutableBoolean ok = new MutableBoolean(false);

    ADialog dlg = new ADialog(owner, "DEF Merge");
    dlg.setModal(true);

    GridBagManager l = GridBagManager.layout(dlg);

    l.pushFill("Source");
    l.add("DEF File:");
    AFileChooserControl.ChooserInitializer ci = new AFileChooserControl.ChooserInitializer() {
      @Override
      public void initChooser(JFileChooser fc) {
        fc.setFileFilter(AFileFilter.DEF_FAMILY);
      }
    };
    AFileChooserControl fc = l.add(new AFileChooserControl(ci), GridBagManager.FILLX_REMAINX);

    AFileChooserControl.ChooserInitializer ciLog = new AFileChooserControl.ChooserInitializer() {
      @Override
      public void initChooser(JFileChooser fc) {
        fc.setFileFilter(AFileFilter.LOG);
        fc.addChoosableFileFilter(AFileFilter.TXT);
      }
    };
    AFileChooserControl fcLog = new AFileChooserControl(ciLog);
    fcLog.setUseSaveChooser(true);

    l.pop();
    l.newline();

    l.pushFill("Options");
    JCheckBox cbMergeNets = l.add(new JCheckBox("Merge Nets"), GridBagManager.FILLX_REMAINX);
    cbMergeNets.setSelected(true);
    l.newline();

    JCheckBox cbVerbose = l.add(new JCheckBox("Verbose Logging"), GridBagManager.FILLX_REMAINX);
    cbVerbose.setSelected(false);
    l.newline();

    JCheckBox cbLog = l.add(new JCheckBox("Log changes to file:"), GridBagManager.LEFT_REMAINX.insetBottom(0));
    ChangeListener clLog = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        fcLog.setEnabled(cbLog.isSelected());
      }
    };
    cbLog.addChangeListener(clLog);
    // The listener ignores its event, so calling it with null sets the starting state: the log box
    // starts unchecked, so the log chooser starts disabled.
    clLog.stateChanged(null);
    l.newline();
    l.indent();
    l.add(fcLog, GridBagManager.FILLX_REMAINX);
    l.newline();
    l.addFillY();

    l.popNl();

    l.pushFillXRemainX();
    l.addFillX();
    JButton btnOk = l.add(new JButton("OK"));
    // If either validation throws, the handler returns before setting ok, so the dialog stays open
    // for correction.
    btnOk.addActionListener(e -> {
      try {
        AFieldValidator.validateFileExists(fc.getTextField());

        if(cbLog.isSelected()) {
          AFieldValidator.validateFileWritable(fcLog.getTextField());
        }

      } catch(AFieldValidator.AFieldValidationException e1) {
        // error msg from control
        return;
      }

      ok.setValue(true);
      UIUtil.closeWindow(dlg);
    });
    JButton btnCancel = l.add(new JButton("Cancel"));

    UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOk);

    l.pop();
    dlg.pack();
    dlg.setMinimumSize(dlg.getPreferredSize());
    UIUtil.center(dlg);
    dlg.setVisible(true);

    // setVisible blocks on the modal dialog, so this line runs only after it closes; ok is true
    // only when OK passed validation, and Escape or Cancel leave it false.
    if(!ok.getValue()) {
      return;
    }

    String defPath = fc.getTextField().getText();
    String logFilePath = fcLog.getTextField().getText();
    boolean mergeNets = cbMergeNets.isSelected();
    boolean verbose = cbVerbose.isSelected();

    // The lambda catches NoLicenseException because the DEFMerge constructor declares it.
    Cp.exec(() -> {
      try {
        DEFMerge defMerge = new DEFMerge();
        defMerge.setLogFile(logFilePath);
        defMerge.setMergeNets(mergeNets);
        defMerge.setVerbose(verbose);
        defMerge.mergeFromDEF(defPath);

      } catch(LSession.NoLicenseException e1) {
        ALog.logError(e1);
      }
    }, "{ unset(\"defMerge\"); defMerge = new com.velvevik.orbit.DEFMerge(); defMerge.setLogFile(\"%s\"); defMerge" +
        ".setMergeNets(%s); defMerge.setVerbose(%b); defMerge.mergeFromDEF(%s); unset(\"defMerge\"); }",
        logFilePath, mergeNets, verbose, Cp.getFileAsArgument(defPath));
  }

  /**
   * Caches pin lookups by name and by pin number. Call {@link #reset()} when the pins may have changed.
   */
  static class CacheManager {
    /**
     * Keyed by template; each value maps pin name to pin, filled lazily on first lookup.
     */
    final Map<DeviceTemplate, Map<String, PinTemplate>> mPinNameMapper = new HashMap<>();
    /**
     * Keyed by device instance; each value maps pin number to pin instance, filled lazily on first
     * lookup.
     */
    final Map<Device, Map<Integer, PinInstance>> mPinNumMapper = new HashMap<>();

    /**
     * Returns null for a null device, a device without a template, or an unknown number; for
     * example, pins numbered 1, 2 and 3 give null for 4.
     */
    PinInstance getPinByPinNum(Device device, int pinNum) {
      if(device == null || device.getTemplate() == null) {
        return null;
      }

      Map<Integer, PinInstance> map = mPinNumMapper.computeIfAbsent(device, d -> {
        Map<Integer, PinInstance> pinNumMapper = new HashMap<>();
        for(PinInstance pinInst : d.getPins()) {
          // Pin numbers must be unique per device; with assertions off, a duplicate number
          // silently replaces the earlier pin.
          assert !pinNumMapper.containsKey(pinInst.getPinNum());
          pinNumMapper.put(pinInst.getPinNum(), pinInst);
        }
        return pinNumMapper;
      });

      return map.get(pinNum);
    }

    PinTemplate getPinByName(DeviceTemplate dt, String pinName) {
      if(dt == null) {
        return null;
      }

      Map<String, PinTemplate> map = mPinNameMapper.computeIfAbsent(dt, d -> {
        Map<String, PinTemplate> pinNameMapper = new HashMap<>();
        for(PinTemplate pt : d.getPins()) {
          // For duplicate names the later pin replaces the earlier one in the map, so lookups
          // return the last pin with that name.
          if(pinNameMapper.containsKey(pt.getName())) {
            ALog.logDebug("Warning: duplicate pin name");
          }
          pinNameMapper.put(pt.getName(), pt);
        }
        return pinNameMapper;
      });

      return map.get(pinName);
    }

    void reset() {
      mPinNameMapper.clear();
      mPinNumMapper.clear();
    }
  }

  /**
   * Set by setOriginal; the target that merged diffs change.
   */
  protected Device mOrig;
  protected DeviceTemplate mOrigTemplate;
  /**
   * Set by setUpdated; the device read from the DEF that is compared against mOrig.
   */
  protected Device mUpdated;
  protected DeviceTemplate mUpdatedTemplate;

  /**
   * Design unit taken in merge, handed to diffs that carry coordinates; stays null when the Db has
   * no Design.
   */
  protected Unit mUnit = null;
  /**
   * Collects every recorded difference; cleared at the start of each _merge run.
   */
  protected DTDiffMerge.Diffs mDiffs = new DTDiffMerge.Diffs();
  protected String mLogFilePath = null;

  protected boolean mMergeNets = true;
  /**
   * When true, original nets with no same-named updated net are neither recorded nor removed.
   */
  protected boolean mIgnoreDeletedInternalNets = true;
  protected boolean mDetectHierCompressionByName = true;

  protected boolean mDetectMatchesByDefOutName = true;
  /**
   * Maps each DEFOutName value to its original device path; exists only while _merge runs and is
   * null otherwise.
   */
  protected HashMap<String, DevicePath> mDefOutName2Device = null;
  protected boolean mVerbose;
  // cached pairs of equally named nets per original template
  protected HashMap<DeviceTemplate, LinkedList<APair<Net, Net>>> mEquivNets = new HashMap<>();
  // set once a merge has run
  protected boolean mMergeRun = false;
  // compare pins by pin number instead of by name
  protected boolean mPinCompareByNum = false;
  // maintained for performance reasons while iterating over pins
  protected CacheManager mCache = new CacheManager();

  /**
   * Declares NoLicenseException, so every caller has to handle it.
   */
  public DEFMerge() throws LSession.NoLicenseException {
  }

  public void setLogFile(String path) {
    mLogFilePath = path;
  }

  /**
   * By default nets will be merged.
   *
   * @param mergeNets
   */
  public void setMergeNets(boolean mergeNets) {
    mMergeNets = mergeNets;
  }

  public void setVerbose(boolean verbose) {
    mVerbose = verbose;
  }

  /**
   * Set the original device.
   *
   * @param original
   */
  public void setOriginal(Device original) {
    // The argument must not be null; a null template is accepted here and rejected later by merge.
    mOrig = original;
    mOrigTemplate = mOrig.getTemplate();
  }

  /**
   * Set the updated device.
   *
   * @param updated
   */
  public void setUpdated(Device updated) {
    mUpdated = updated;
    mUpdatedTemplate = mUpdated.getTemplate();
  }

  /**
   * Returns the only device with that name, or null after logging when there are none or several;
   * two devices named "top" give an error listing both qualified names.
   */
  private Device getDeviceByName(Db db, String deviceName) {
    LinkedList<Device> devices = AUtil.linkedList(Device.getDevicesNamed(db, deviceName));
    if(devices.isEmpty()) {
      ALog.logError("Unable to find target merge Device named '%s' in current design.", deviceName);
      return null;
    }

    if(devices.size() > 1) {
      String curDevices = devices.stream().map(Device::getQualifiedName).collect(Collectors.joining(", "));
      ALog.logError("Found multiple Devices named '%s' in current design, unable to determine merge target." +
          "\n\t[%s]", deviceName, curDevices);
      return null;
    }

    return devices.get(0);
  }

  /**
   * For a template "cpu" this gives "cpu_Updated", or, if that name is taken, a unique name that
   * DeviceTemplate.getUniqueName derives from it.
   */
  private String getUniqueTemplateName(Substrate substrate, String originalName) {
    String updatedTemplateName = String.format("%s_Updated", originalName);
    if(DeviceTemplate.getDeviceTemplate(substrate, updatedTemplateName) != null) {
      updatedTemplateName = DeviceTemplate.getUniqueName(substrate, updatedTemplateName);
    }
    return updatedTemplateName;
  }

  /**
   * Read the DEF file into a temporary DeviceTemplate and merge it into the Device of the current design named by
   * the DEF's DESIGN.
   *
   * @param defFilePath
   */
  public void mergeFromDEF(String defFilePath) {
    // The DESIGN name read from the DEF selects the device in the current Db that receives the
    // merge.
    String lefDeviceName = LEFDEFParser.getDesignName(defFilePath);
    if(lefDeviceName == null) {
      ALog.logError("Unable to read DESIGN from DEF file '%s'.", defFilePath);
      return;
    }

    Db db = OrbitApp.getCurDb();
    Device originalDevice = getDeviceByName(db, lefDeviceName);
    if(originalDevice == null) {
      return;
    }

    /*
      DeviceTemplate is used to hold the updated Device while we're comparing. Give it a temporary name.
     */
    DeviceTemplate updatedParent = DeviceTemplate.create(originalDevice.getSubstrate(), "$DEFMergeTemp$", true);
    // objects with a higher id were created by the import; used to find new pads to delete
    long dbObjectId = updatedParent.getDbObjId();
    // Generate a unique name for the DeviceTemplate that stores the updated Device.
    String updatedTemplateName = getUniqueTemplateName(originalDevice.getSubstrate(),
        originalDevice.getTemplate().getName());

    // Once the temporary parent exists, the finally block runs on every path, whether parsing
    // succeeds, fails or throws.
    try {
      Device updatedDevice = null;
      LEFDEFParser ldp = new LEFDEFParser(db);
      ldp.setDefParent(updatedParent);
      ldp.setDefTemplateName(updatedTemplateName);
      // The parser is set to read pins, regular and special nets, and regular and special wires,
      // so that all of these exist in the updated template for comparison.
      ldp.skipPins(false);
      ldp.setVerbosity(1);
      ldp.setUniqueify(false);
      ldp.setReadNets(true);
      ldp.setAddUnusedPins(true);
      ldp.setReadRegularWires(true);
      ldp.setReadSpecialNets(true);
      ldp.setReadSpecialWires(true);
      ldp.parseDEF(defFilePath);
      // getDie returns the top device built from the DEF, or null when nothing was read.
      updatedDevice = ldp.getDie();

      if(updatedDevice == null) {
        ALog.logError("No Device was read from the DEF file.");
      } else {
        setOriginal(originalDevice);
        setUpdated(updatedDevice);
        merge();
      }

    } catch(LSession.NoLicenseException e) {
      // Only NoLicenseException is caught here; the finally block still removes the temporary
      // objects.
      ALog.logError("Unable to read DEF.");
    } finally {
      // Remove all connections in the Db
      Substrate updatedSubstrate = updatedParent.getSubstrate();
      // Removes the connections of the whole Db, not just those of the temporary templates.
      Connection.removeAll(db);

      // delete the parent
      if(!updatedParent.deleteFromDb()) {
        ALog.logWarn("Error deleting temporary updated parent DeviceTemplate '%s' from the database.",
            updatedParent.getName());
      }

      // Looked up by name after the parent is gone; it is null if parsing stopped before creating
      // it, and then no pads are deleted.
      DeviceTemplate updatedTemplate = DeviceTemplate.getDeviceTemplate(updatedSubstrate, updatedTemplateName);

      // collect the pads used by the updated template's ports and the unreferenced pads created by the import
      Collection<PadTemplate> newPads = new LinkedHashSet<>();
      if(updatedTemplate != null) {
        // Pads are gathered before the template is deleted, because its ports are the only link to
        // them.
        for(PinTemplate pt : updatedTemplate.getPins()) {
          for(PortTemplate port : pt.getPortTemplates()) {
            newPads.add(port.getPadTemplate());
          }
        }

        if(!updatedTemplate.deleteFromDb()) {
          ALog.logWarn("Error deleting temporary updated DeviceTemplate '%s' from the database.",
              updatedTemplateName);
        }

        for(PadTemplate pad : db.getObjects(PadTemplate.class)) {
          // Also collects pads the import created that no port uses, found by a Db object id
          // higher than that of the temporary parent.
          if(pad.getDbObjId() > dbObjectId && AUtil.empty(pad.getPortTemplates())) {
            newPads.add(pad);
          }
        }
      }

      // delete the collected pads that no port references anymore
      for(PadTemplate pad : newPads) {
        // A pad is deleted only when no port references it anymore, so pads shared with the
        // original design remain.
        if(AUtil.empty(pad.getPortTemplates())) {
          pad.deleteFromDb();
        }
      }
    }
  }

  /**
   * Merge 'updated' into 'orig'.
   */
  public boolean merge() {
    // setOriginal and setUpdated must both have been called; otherwise nothing changes and false
    // is returned.
    if(mOrig == null || mUpdated == null) {
      ALog.logError("Both the original and updated Devices must be specified before calling DEFMerge.merge().");
      return false;
    }

    if(mOrigTemplate == null) {
      ALog.logError("The original device '%s' has no template.", mOrig.getName());
      return false;
    }

    if(mUpdatedTemplate == null) {
      ALog.logError("The updated device '%s' has no template.", mUpdated.getName());
      return false;
    }

    ALog.logInfo("Merging...");
    long timeSpent = System.nanoTime();

    Db db = mOrig.getDb();
    Design design = Design.getDesign(db);
    if(design != null) {
      mUnit = design.getUnit();
    }

    ALog.ALogObserver logFile = null;
    if(mLogFilePath != null && !mLogFilePath.trim().isEmpty()) {
      File f = new File(mLogFilePath);
      // The old log file is deleted first, so it holds only this run's messages; the observer is
      // attached to the default logger only for the merge.
      AUtil.deleteFile(f);
      logFile = new ALog.ALogFile(mLogFilePath);
      ALog.getDefaultLogger().addObserver(logFile);
    }

    // merge
    mCompareRegistry = CompareRegistry.getCompareRegistry();
    mCompareContext = new CompareContext();
    boolean res = _merge();
    mCompareRegistry = null;
    mCompareContext = null;

    // cleanup
    if(logFile != null) {
      ALog.getDefaultLogger().removeObserver(logFile);
    }

    // Elapsed nanoseconds are shown as seconds, for example 1,500,000,000 ns prints as 1.500.
    timeSpent = System.nanoTime() - timeSpent;
    if(res) {
      ALog.logInfo("Merge complete, used %.3f seconds.", (timeSpent / 1.0e9));
    } else {
      ALog.logWarn("Merge failed, used %.3f seconds.", (timeSpent / 1.0e9));
    }

    // Counts every recorded difference, including ones only recorded by diff or compareSubstrates
    // and ones whose merge returned false.
    ALog.logInfo("Merge %d items.", mDiffs.size());

    // refresh the views of the merged design
    IOView.buildIOViewFromCanvasUser();
    OrbitIO.refreshViewsOf(db);

    return res;
  }

  /**
   * Steps run in a fixed order: substrates, template properties, nets, top-level pins, the DEFOut
   * name map, child devices recursively, wires, and last the removal of children left under
   * compressed-out devices.
   */
  private boolean _merge() {

    if(!mMergeNets) {
      ALog.logInfo("Net merging disabled.");
    } else {
      if(mIgnoreDeletedInternalNets) {
        ALog.logInfo("Ignoring deleted internal Nets.");
      }
    }
    if(mDetectHierCompressionByName) {
      ALog.logInfo("Ignoring hierarchy compression detected by Device names.");
    }

    if(mDetectMatchesByDefOutName) {
      ALog.logInfo("Detecting matches by DEFOut generated names.");
    }

    mDiffs.clear();

    compareSubstrates(mOrigTemplate.getSubstrate(), mUpdatedTemplate.getSubstrate());

    AGeom origBounds = mOrigTemplate.getBounds();
    AGeom updatedBounds = mUpdatedTemplate.getBounds();

    // Differs when exactly one bounds is null or both exist and are unequal; two null bounds count
    // as equal.
    if((origBounds == null && updatedBounds != null) || (origBounds != null && updatedBounds == null) ||
        (origBounds != null && !origBounds.equals(updatedBounds))) {
      merge(new CompareDeviceTemplate.BoundsChanged(mOrigTemplate, mUpdatedTemplate));
    }

    if(mOrigTemplate.getType() != mUpdatedTemplate.getType()) {
      merge(new CompareDeviceTemplate.DeviceTemplateTypeChanged(mOrigTemplate, mUpdatedTemplate));
    }

    if(!isSourceEqual(mOrigTemplate, mUpdatedTemplate)) {
      merge(new CompareDeviceTemplate.DeviceTemplateSourceChanged(mOrigTemplate, mUpdatedTemplate));
    }

    if(mOrigTemplate.getIsSynthesized() != mUpdatedTemplate.getIsSynthesized()) {
      merge(new CompareDeviceTemplate.DeviceTemplateIsSynthesizedChanged(mOrigTemplate, mUpdatedTemplate));
    }

    if(mMergeNets) {
      mergeNets(mOrigTemplate, mUpdatedTemplate);
    }

    // Top-level pins are compared with no transform, since these templates are not inside a
    // compressed path.
    mergePins(mOrig, mUpdated, null);

    // build the "name -> DevicePath map"
    if(mDetectMatchesByDefOutName) {
      mDefOutName2Device = new HashMap<>();
      for(DevicePath path : mOrigTemplate.getDescendantDevices()) {
        // If two descendants carry the same DEFOut name, the later path in iteration order
        // replaces the earlier one.
        String defOutName = path.getLast().getValue("DEFOutName", String.class);
        if(defOutName != null) {
          mDefOutName2Device.put(defOutName, path);
        }
      }
    }

    mergeDescendants(mOrig, mOrigTemplate, mUpdated, mUpdatedTemplate, null);

    mergeWires(mOrigTemplate, mUpdatedTemplate);

    // remove the unmatched children of devices whose hierarchy was compressed out
    for(Device devOrigCompressedOut : mHierCompressRemoveDevices) {
      for(Device compressedChild : AUtil.linkedList(devOrigCompressedOut.getChildren())) {
        if(alreadyProcessed(compressedChild)) {
          continue;
        }

        Device equivUpdatedParent = mMatchedDevices.get(devOrigCompressedOut);
        // Falls back to the top updated device when the compressed-out device itself has no match.
        if(equivUpdatedParent == null) {
          equivUpdatedParent = mUpdated;
        }

        CompareDeviceTemplate.DeviceRemoved diff =
            new CompareDeviceTemplate.DeviceRemoved(devOrigCompressedOut.getTemplate(), compressedChild,
                equivUpdatedParent.getParent());
        merge(diff);
      }
    }

    if(mDetectMatchesByDefOutName) {
      mDefOutName2Device = null;
    }

    // Set only when _merge reaches its end, and never reset, so it stays true for later calls.
    mMergeRun = true;

    return true;
  }

  public boolean getDiffRun() {
    return mMergeRun;
  }

  @SuppressWarnings("unchecked")
  public Collection<Compare.Diff<?>> getDiffs() {
    // Casting through Collection<?> widens the element type for callers; mDiffs.getDiffs() itself
    // is returned, cast but not wrapped.
    return (Collection<Compare.Diff<?>>) (Collection<?>) mDiffs.getDiffs();
  }

  public DeviceTemplate getOriginalTemplate() {
    return mOrigTemplate;
  }

  public DeviceTemplate getUpdatedTemplate() {
    return mUpdatedTemplate;
  }

  // records a difference without merging it
  protected void diff(Compare.Diff<?> diff) {
    if(mVerbose) {
      ALog.logInfo("Diff: %s", diff.getDesc());
    }
    mDiffs.add(diff);
  }

  // records a difference and merges it if it is mergeable
  protected boolean merge(Compare.Diff<?> diff) {
    // A null diff and a non-mergeable diff both return false; only a mergeable diff is recorded,
    // and it is recorded before merging, so one whose merge returns false still counts.
    if(diff == null) {
      return false;
    }

    if(!(diff instanceof Compare.Mergeable)) {
      ALog.logInfo("Unmergable difference: %s", diff.getDesc());
      return false;
    }

    if(mVerbose) {
      ALog.flogInfo("Merging: %s", diff.getDesc());
    }

    mDiffs.add(diff);

    Compare.Mergeable<?> mergeable = (Compare.Mergeable<?>) diff;
    return mergeable.merge();
  }

  protected void compareSubstrates(Substrate orig, Substrate updated) {
    // Equal substrates give no diffs; otherwise every registered Substrate compare runs, and its
    // diffs are recorded but never applied.
    if(mOrigTemplate.getSubstrate().equals(mUpdatedTemplate.getSubstrate())) {
      return;
    }

    for(Compare<Substrate> compare : mCompareRegistry.getCompares(Substrate.class)) {
      for(Compare.Diff<?> change : compare.getDiffs(mCompareContext, mOrigTemplate.getSubstrate(),
          mUpdatedTemplate.getSubstrate())) {
        mDiffs.add(change);
      }
    }
  }

  /**
   * Sources match when the source types are equal and the file names are equal or both null;
   * "a.lef" against null differs.
   */
  protected boolean isSourceEqual(DeviceTemplate orig, DeviceTemplate updated) {
    if(orig.getSourceType() != updated.getSourceType()) {
      return false;
    }

    String origSrcFile = orig.getSourceFile();
    String updatedSrcFile = updated.getSourceFile();
    if(origSrcFile == null) {
      return updatedSrcFile == null;
    } else {
      return origSrcFile.equals(updatedSrcFile);
    }
  }

  /**
   * orig and updated may be null, in which case the top templates are used; origCompressed carries
   * the transform from an original device deep in a compressed path up to the level where the
   * updated device sits.
   */
  protected void mergePins(Device orig, Device updated, DevicePath origCompressed) {

    DeviceTemplate dtOrig = orig == null ? mOrigTemplate : orig.getTemplate();
    DeviceTemplate dtUpdated = updated == null ? mUpdatedTemplate : updated.getTemplate();

    // add the pins that only exist in the updated device
    mCache.reset();
    // Matches by pin number only when that mode is on and an updated instance exists; otherwise
    // pins are matched by name on the templates.
    if(mPinCompareByNum && updated != null) {
      for(PinInstance portNew : updated.getPins()) {
        PinInstance portOld = mCache.getPinByPinNum(orig, portNew.getPinNum());

        if(portOld != null) {
          continue;
        }

        CompareDevice.PinAdded pia = new CompareDevice.PinAdded(orig, portNew);
        pia.setUnit(mUnit);
        if(origCompressed != null) {
          pia.setXform(origCompressed.getTransform());
        }
        // Adding a pin goes through merge, so it is applied at once and recorded in mDiffs.
        merge(pia);
      }
    } else {
      for(PinTemplate portNew : dtUpdated.getPins()) {
        PinTemplate portOld = mCache.getPinByName(dtOrig, portNew.getName());
        if(portOld != null) {
          continue;
        }
        CompareDeviceTemplate.PinTemplateAdded pa = new CompareDeviceTemplate.PinTemplateAdded(dtOrig, portNew);
        pa.setUnit(mUnit);
        if(origCompressed != null) {
          pa.setXform(origCompressed.getTransform());
        }
        merge(pa);
      }
    }

    mCache.reset();
    // compare the original pins with their updated counterparts
    for(PinTemplate pinOrig : AUtil.linkedList(dtOrig.getPins())) {  // copy, merging may remove pins
      PinTemplate pinUpdated = null;
      PinInstance pUpdated = null;
      if(mPinCompareByNum && updated != null) {
        PinInstance pOrig = orig.getPin(pinOrig);
        // In number mode each original pin is matched to the updated pin instance with the same
        // number, and a name mismatch such as A matched to A_1 yields a rename.
        pUpdated = mCache.getPinByPinNum(updated, pOrig.getPinNum());
        pinUpdated = pUpdated == null ? null : pUpdated.getPinTemplate();
        if(pinUpdated != null && !pinOrig.getName().equals(pinUpdated.getName())) {
          merge(new ComparePinTemplate.PinRenamed(pinOrig, pinUpdated));
        }
      } else {
        pinUpdated = mCache.getPinByName(dtUpdated, pinOrig.getName());
      }

      if(pinUpdated == null) {
        merge(new CompareDeviceTemplate.PinTemplateRemoved(pinOrig));
        continue;
      }

      // Nets are compared by name, because original and updated pins belong to different templates
      // and so to different Net objects.
      if(!pinOrig.getNet().getName().equals(pinUpdated.getNet().getName())) {
        merge(new ComparePinTemplate.PinNetChanged(pinOrig, pinUpdated));
      }

      if(pinOrig.getDirection() != pinUpdated.getDirection()) {
        merge(new ComparePinTemplate.PinDirectionChanged(pinOrig, pinUpdated));
      }

      if(pinOrig.getUse() != pinUpdated.getUse()) {
        merge(new ComparePinTemplate.PinUseChanged(pinOrig, pinUpdated));
      }

      if(pinOrig.getType() != pinUpdated.getType()) {
        merge(new ComparePinTemplate.PinTypeChanged(pinOrig, pinUpdated));
      }

      // Moved ports get the design unit and the compressed-path transform so that their new
      // position is mapped into the original device's frame.
      for(Compare.Diff<?> diff : AIterableItr.itr(ComparePinTemplate.comparePorts(pinOrig, pinUpdated, null))) {
        if(diff instanceof ComparePinTemplate.PortMoved) {
          ComparePinTemplate.PortMoved pm = (ComparePinTemplate.PortMoved) diff;
          pm.setUnit(mUnit);
          if(origCompressed != null) {
            pm.setXform(origCompressed.getTransform());
          }
        }

        merge(diff);
      }
    }
  }

  // original to updated device matches, used for hierarchy compression detection
  protected BiMap<Device, Device> mMatchedDevices = HashBiMap.create();
  /**
   * Intermediate original devices of paths matched by name; they are skipped by the child walk and
   * emptied at the end of _merge.
   */
  protected HashSet<Device> mHierCompressRemoveDevices = new HashSet<>();
  /**
   * Devices added to the original by DeviceAdded merges, kept so that the second pass does not
   * treat them as removed.
   */
  protected HashSet<Device> mDevicesCreatedByMerge = new HashSet<>();
  protected CompareRegistry mCompareRegistry;
  protected CompareContext mCompareContext;

  protected void mergeDescendants(Device devOrig,
                                  DeviceTemplate dtOrig,
                                  Device devUpdated,
                                  DeviceTemplate dtUpdated,
                                  DevicePath origCompressed) {
    // First pass: handles updated children that have no same-named original child, by matching
    // them through a DEFOut name or a hierarchical path, or else adding them.
    for(Device devChildUpdated : dtUpdated.getChildren()) {
      String updatedName = devChildUpdated.getName();
      Device devChildOrig = dtOrig.getChild(updatedName);

      if(devChildOrig != null) {  // matched by name, handled below
        continue;
      }

      // try to match by DEFOut name
      DevicePath origPath = null;
      if(mDetectMatchesByDefOutName) {
        origPath = mDefOutName2Device.get(updatedName);
      }

      // otherwise try a hierarchical path name
      if(origPath == null && mDetectHierCompressionByName && updatedName.contains("/")) {
        origPath = DevicePath.fromString(dtOrig.getDb(), updatedName, dtOrig);
      }

      if(origPath != null) {
        DevicePath compressedOut = !origPath.isEmpty() ? origPath.getParent() : null;
        mMatchedDevices.put(origPath.getLast(), devChildUpdated);  // save match mapping
        mergeDevice(origPath.getLast(), devChildUpdated, compressedOut);

        // Marks every path element except the last; for [a b c] this marks a and b.
        for(int i = 0; i < origPath.size() - 1; ++i) {  // [a b c] -> [a b]
          mHierCompressRemoveDevices.add(origPath.get(i));
        }

        continue;
      }

      CompareDeviceTemplate.DeviceAdded diff =
          new CompareDeviceTemplate.DeviceAdded(mCompareContext, dtOrig, devChildUpdated);
      diff.setUnit(mUnit);
      if(origCompressed != null) {
        diff.setXform(origCompressed.getTransform());
      }
      merge(diff);

      // Recorded so that the second pass, which walks dtOrig's current children, skips the device
      // it just added.
      Device newDevice = diff.getAddedByMerge();
      if(newDevice != null) {
        mDevicesCreatedByMerge.add(newDevice);
      }
    }

    // Second pass: same-named children are matched and merged recursively, and original children
    // with no counterpart are removed.
    for(Device devChildOrig : AUtil.linkedList(dtOrig.getChildren())) { // copy, merging may remove children
      if(alreadyProcessed(devChildOrig)) {
        continue;
      }

      Device devChildUpdated = dtUpdated.getChild(devChildOrig.getName());
      if(devChildUpdated == null) {
        CompareDeviceTemplate.DeviceRemoved diff =
            new CompareDeviceTemplate.DeviceRemoved(devOrig.getTemplate(), devChildOrig, devUpdated.getTemplate());
        merge(diff);
        continue;
      }

      mMatchedDevices.put(devChildOrig, devChildUpdated);
      mergeDevice(devChildOrig, devChildUpdated, origCompressed);
    }
  }

  /**
   * True for devices that are matched, marked as compressed-out intermediates, or created by this
   * merge.
   */
  protected boolean alreadyProcessed(Device origDevice) {
    return mHierCompressRemoveDevices.contains(origDevice) || mMatchedDevices.containsKey(origDevice) ||
        mDevicesCreatedByMerge.contains(origDevice);
  }

  protected void mergeDevice(Device deviceOrig, Device deviceUpdated, DevicePath origCompressed) {
    if(deviceOrig.getTemplate() != deviceUpdated.getTemplate()) {
      merge(new CompareDevice.DeviceTemplateChanged(deviceOrig, deviceUpdated));
    }

    // The original location is mapped through the compressed path so that it is compared in the
    // updated parent's frame; with a translation of (100, 0), an original at (10, 5) compares as
    // (110, 5).
    APoint2D origLoc = deviceOrig.getLoc();
    if(origCompressed != null) {
      origLoc = origLoc.transform(origCompressed.getTransform());
    }

    if(!origLoc.equals(deviceUpdated.getLoc())) {
      CompareDevice.DeviceMoved dm =
          new CompareDevice.DeviceMoved(deviceOrig, deviceUpdated, origCompressed == null ? null :
              origCompressed.getTransform());
      dm.setUnit(mUnit);
      if(origCompressed != null) {
        AffineTransform xform = origCompressed.getTransform();

        // account for an updated origin that differs from the lower left of the bounding box
        APoint2D origin = deviceUpdated.getLocalOrigin();
        APoint2D ll = deviceUpdated.getLocalBB().getLL();
        if(!origin.equals(ll)) {
          xform.preConcatenate(
              AffineTransform.getTranslateInstance(ll.getX() - origin.getX(), ll.getY() - origin.getY()));
        }

        dm.setXform(xform);
      }
      merge(dm);
    }

    float origRot = deviceOrig.getRotate();
    if(origCompressed != null) {
      // The compressed path's rotation is added to the device's own rotation and then normalized
      // with ATransformUtil.normRot before it is compared.
      origRot = ATransformUtil.normRot(origCompressed.getRot() + origRot);
    }

    if(origRot != deviceUpdated.getRotate()) {
      merge(new CompareDevice.DeviceRotated(deviceOrig, deviceUpdated, 0));
    }

    boolean origMirror = deviceOrig.getMirror();
    // A mirrored compressed path flips the original mirror flag before it is compared.
    if(origCompressed != null && origCompressed.getMirror()) {
      origMirror = !origMirror;
    }
    if(origMirror != deviceUpdated.getMirror()) {
      merge(new CompareDevice.DeviceMirrored(deviceOrig, deviceUpdated, origMirror));
    }

    if(deviceOrig.getIsFixed() != deviceUpdated.getIsFixed()) {
      merge(new CompareDevice.DeviceFixed(deviceOrig, deviceUpdated));
    }

    if(deviceOrig.getIsPlaced() != deviceUpdated.getIsPlaced()) {
      merge(new CompareDevice.DevicePlaced(deviceOrig, deviceUpdated));
    }

    if(mMergeNets) {
      mergeNets(deviceOrig, deviceUpdated);
    }

    mergePins(deviceOrig, deviceUpdated, origCompressed);

    // Recursion passes origCompressed down unchanged, so children of a device matched through a
    // path are compared in the same frame.
    mergeDescendants(deviceOrig, deviceOrig.getTemplate(), deviceUpdated, deviceUpdated.getTemplate(), origCompressed);
  }

  protected LinkedList<APair<Net, Net>> mergeNets(DeviceTemplate dtOrig, DeviceTemplate dtUpdated) {
    // Cached per original template, so the nets of a template shared by many instances are paired
    // and added only once; later calls get the first list back whatever dtUpdated is.
    LinkedList<APair<Net, Net>> equivNets = mEquivNets.get(dtOrig);
    if(equivNets == null) {
      equivNets = new LinkedList<>();
      mEquivNets.put(dtOrig, equivNets);

      // pair up nets by name, note removed ones
      for(Net netOrig : dtOrig.getNets()) {
        Net netUpdated = dtUpdated.getNet(netOrig.getName());
        if(netUpdated == null) {
          if(!mIgnoreDeletedInternalNets) {
            diff(new CompareDeviceTemplate.NetRemoved(netOrig));
          }
          continue;
        }
        equivNets.add(new APair<>(netOrig, netUpdated));
      }

      // add
      for(Net netUpdated : dtUpdated.getNets()) {
        // Added nets are merged after pairing, so they do not appear in the returned pairs.
        if(dtOrig.getNet(netUpdated.getName()) == null) {
          merge(new CompareDeviceTemplate.NetAdded(dtOrig, netUpdated));
        }
      }
    }
    return equivNets;
  }

  protected void mergeNets(Device devOrig, Device devUpdated) {
    LinkedList<APair<Net, Net>> equivNets = mergeNets(devOrig.getTemplate(), devUpdated.getTemplate());
    for(APair<Net, Net> equivNet : equivNets) {
      mergeNetMaps(devOrig, equivNet.first, devUpdated, equivNet.second);
    }
  }

  /**
   * Compares the parent-side net each paired net connects to on the instance: both present with
   * different names yields a change, only the updated one present yields an add, only the original
   * one present yields a remove, and both absent yields nothing.
   */
  protected void mergeNetMaps(Device deviceChild, Net netOrig, Device deviceUpdated, Net netUpdated) {
    Net netParentOrig = NetMap.getParentNet(deviceChild, netOrig);
    Net netParentUpdated = NetMap.getParentNet(deviceUpdated, netUpdated);

    if(netParentOrig != null && netParentUpdated != null) {
      if(!netParentOrig.getName().equals(netParentUpdated.getName())) {
        merge(new CompareDevice.NetMapChanged(deviceChild, netOrig, netParentUpdated.getName()));
      }

    } else if(netParentOrig == null && netParentUpdated != null) {
      merge(new CompareDevice.NetMapAdded(deviceChild, netOrig, netParentUpdated.getName()));

    } else if(netParentOrig != null && netParentUpdated == null) {
      merge(new CompareDevice.NetMapRemoved(deviceChild, netOrig));
    }
  }

  protected void mergeWires(DeviceTemplate deviceOrig, DeviceTemplate deviceUpdated) {

    // replace all original wires with the updated ones
    for(Wire w : AUtil.linkedList(deviceOrig.getWires())) {
      w.deleteFromDb();
    }

    for(Wire w : deviceUpdated.getWires()) {
      // Every updated wire is re-added, so the original template ends up with exactly the DEF's
      // wires.
      merge(new CompareDeviceTemplate.WireAdded(deviceOrig, w));
    }
  }
}
