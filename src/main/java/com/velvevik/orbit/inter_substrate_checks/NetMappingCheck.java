/*
 * Flags pin maps that report no net mapping, and offers a Swing action that runs only this check
 * on the currently open design. The action builds a PinMapCheck for the current Db, registers just
 * the net-mapping check type, executes it and then opens the result view, in that order. Inside
 * the check, hasNetMapping sorts each pin map on the inherited contact layers into either a
 * validated result or a violation.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class NetMappingCheck extends PinMapCheck.Check {

  public static Action getAction() {
    return new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        checkNetMapsOfPinMaps();
      }

      @Override
      public boolean isEnabled() {
        // The action stays disabled while no design is open, on top of the normal enabled flag.
        return super.isEnabled() && OrbitIO.getCurDb() != null;
      }
    };
  }

  public static void checkNetMapsOfPinMaps() {
    Db curDb = OrbitIO.getCurDb();
    // Guards direct calls as well, because the method is public and static and can run without the
    // action.
    if (null == curDb) {
      com.velvevik.acl.ALog.logWarn("Open an orbit design before runing this command.");
      return;
    }

    PinMapCheck checker = new PinMapCheck(curDb);
    checker.addCheck(PinMapCheck.CheckType.NET_MAPPING);
    checker.execute();
    checker.showResultUI();
  }

  public NetMappingCheck(Db db) {
    super(db);
    mName = "Net Mapping";
    mCheckType = PinMapCheck.CheckType.NET_MAPPING;
  }

  @Override
  public void execute() {
    check();
    ALog.logDebug("Net mapping checking complete.");
  }

  /** Get pin maps to check net maps. */
  public void check() {
    // Duplicates across contact layers are kept, giving one result per listing.
    List<PinMap> pinMaps = getContactLayers().stream()
                    .flatMap(contactLayer -> PinMap.get(contactLayer).stream())
                    .collect(Collectors.toList());

    for (PinMap pinMap : pinMaps) {
      boolean hasNetMapping = pinMap.hasNetMapping();
      if (hasNetMapping) {
        mValidations.add(new NetMappingResult(pinMap, true));
      } else {
        mViolations.add(new NetMappingViolation(pinMap));
      }
    }
  }

  public class NetMappingResult implements PinMapCheck.CheckResult {
    PinMap pinMap;
    protected boolean isValidated;

    NetMappingResult(PinMap pinMap, boolean isValidated) {
      this.pinMap = pinMap;
      this.isValidated = isValidated;
    }

    public PinMap getPinMap() {
      return pinMap;
    }

    public ContactLayer getContactLayer() {
      return pinMap.getContactLayer();
    }

    @Override
    public String getText() {
      return pinMap.toString();
    }

    @Override
    public boolean isValidated() {
      return isValidated;
    }
  }

  public class NetMappingViolation extends NetMappingResult implements PinMapCheck.Violation {

    NetMappingViolation(PinMap pinMap) {
      super(pinMap, false);
    }

    @Override
    public boolean isFixed() {
      // Asks the pin map again, so adding a mapping after the run marks this violation fixed.
      return pinMap.hasNetMapping();
    }
  }
}
