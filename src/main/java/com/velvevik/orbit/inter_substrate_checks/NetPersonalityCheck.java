/*
 * Checks that the two contact-device sides of each pin map share at least one net personality,
 * matched by personality name. Each side's personalities come from the personality map for that
 * side's net and device path. Matching pin maps become validated results. Other pin maps become
 * one of three violation kinds, chosen by whether each side has any personality whose power
 * constraint is set: both power, neither, or mixed. Results fetch and cache each side's
 * personality list lazily, and violations re-run the match to report whether they are fixed.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.orbit.DevicePath;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NetPersonalityCheck extends PinMapCheck.Check {

  /**
   * Labels the three violation kinds; getName supplies the text a violation shows in place of the
   * pin map.
   */
  public enum ViolationType {
    POWER("Power"),
    SIGNAL("Signal"),
    POWER_SIGNAL("Power-Signal");

    String name;
    ViolationType(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  public NetPersonalityCheck(Db db) {
    super(db);
    mName = "Net Personality";
    mCheckType = PinMapCheck.CheckType.NET_PERSONALITY;
  }

  @Override
  public void execute() {
    check();
    ALog.logDebug("Net personality checking complete.");
  }

  /** Get pin maps to check net personality. */
  public void check() {
    List<PinMap> pinMaps = getContactLayers().stream()
                    .flatMap(contactLayer -> PinMap.get(contactLayer).stream())
                    .collect(Collectors.toList());

    for (PinMap pinMap : pinMaps) {
      if (matchPersonality(pinMap)) {
        mValidations.add(new NetPersonalityResult(pinMap, true));
      } else {
        mViolations.add(createViolation(pinMap));
      }
    }
  }

  /**
   * A side counts as power if any one of its personalities is power. For example, if side A has
   * one non-power and one power personality and side B has only non-power ones, the result is a
   * power-signal violation. A side with no personalities counts as signal.
   */
  private PinMapCheck.Violation createViolation(PinMap pinMap) {
    boolean isPowerA = getPinMapNetPersonalityA(pinMap).anyMatch(this::isPower);
    boolean isPowerB = getPinMapNetPersonalityB(pinMap).anyMatch(this::isPower);
    if (isPowerA && isPowerB)
      return new PowerNetPersonalityViolation(pinMap);
    if (!isPowerA && !isPowerB)
      return new SignalNetPersonalityViolation(pinMap);
    return new PowerSignalNetPersonalityViolation(pinMap);
  }

  private boolean isPower(Personality personality) {
    // A missing IS_POWER value is read as false, so personalities without the constraint are
    // treated as signal.
    Boolean isPower = (Boolean) Constraint.getValue(mDb, personality, Constraint.IS_POWER);
    return isPower == null ? false : isPower.booleanValue();
  }

  public class PowerNetPersonalityViolation extends NetPersonalityViolation {

    PowerNetPersonalityViolation(PinMap pinMap) {
      super(ViolationType.POWER, pinMap);
    }
  }

  public class SignalNetPersonalityViolation extends NetPersonalityViolation {

    SignalNetPersonalityViolation(PinMap pinMap) {
      super(ViolationType.SIGNAL, pinMap);
    }
  }

  public class PowerSignalNetPersonalityViolation extends NetPersonalityViolation {
    PowerSignalNetPersonalityViolation(PinMap pinMap) {
      super(ViolationType.POWER_SIGNAL, pinMap);
    }
  }

  public class NetPersonalityResult implements PinMapCheck.CheckResult {
    PinMap pinMap;
    List<Personality> personalityA;
    List<Personality> personalityB;
    protected boolean isValidated;

    NetPersonalityResult(PinMap pinMap, boolean isValidated) {
      this.pinMap = pinMap;
      this.isValidated = isValidated;
    }

    public PinMap getPinMap() {
      return pinMap;
    }

    public ContactLayer getContactLayer() {
      return pinMap.getContactLayer();
    }

    /**
     * Computed on the first call and reused afterwards, so the cached list does not follow later
     * design changes.
     */
    public List<Personality> getPersonalityA() {
      if (personalityA == null) {
        personalityA = getPinMapNetPersonalityA(pinMap).collect(Collectors.toList());
      }
      return personalityA;
    }

    public List<Personality> getPersonalityB() {
      if (personalityB == null) {
        personalityB = getPinMapNetPersonalityB(pinMap).collect(Collectors.toList());
      }
      return personalityB;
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

  public class NetPersonalityViolation extends NetPersonalityResult implements PinMapCheck.Violation {
    public final ViolationType mViolationType;
    NetPersonalityViolation(ViolationType vType, PinMap pinMap) {
      super(pinMap, false);
      mViolationType = vType;
    }

    public ViolationType getViolationType() {
      return mViolationType;
    }

    @Override
    public boolean isFixed() {
      return matchPersonality(pinMap);
    }

    @Override
    public String getText() {
      return mViolationType.getName();
    }
  }

  /** Check if any of a pin's personalities matches any of the other pin's personalities. */
  private static boolean matchPersonality(PinMap pinMap) {
    // Names from side A go into a set, so each B personality needs only one lookup. If either side
    // has no personalities there is nothing to match and the pin map fails. For example, A {VCC,
    // GND} and B {GND} match on GND.
    Set<String> personalityNameASet = getPinMapNetPersonalityA(pinMap).map(Personality :: getName).collect(Collectors.toSet());
    return getPinMapNetPersonalityB(pinMap).anyMatch(p -> personalityNameASet.contains(p.getName()));
  }

  private static Stream<Personality> getPinMapNetPersonalityA(PinMap pinMap) {
    Net net = pinMap.getNetAtContactDevA();
    DevicePath path = pinMap.getContactDevPathA();
    return getPersonality(path, net);
  }

  private static Stream<Personality> getPinMapNetPersonalityB(PinMap pinMap) {
    Net net = pinMap.getNetAtContactDevB();
    DevicePath path = pinMap.getContactDevPathB();
    return getPersonality(path, net);
  }

  /**
   * Returns only the personalities of type NET that the personality map ties to this net at this
   * device path.
   */
  private static Stream<Personality> getPersonality(DevicePath path, Net net) {
    return PersonalityMap.getPersonalities(Personality.Type.NET, net, path)
                    .map(PersonalityMap::getPersonality);
  }
}
