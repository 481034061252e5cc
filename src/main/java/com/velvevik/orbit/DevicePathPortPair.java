/*
 * Holds two HierPin values, A and B, fixed at construction and read back through the two getters.
 */
package com.velvevik.orbit;

// Generic holder of a path-port pair.
public class DevicePathPortPair {
  protected final HierPin mDPPA;
  protected final HierPin mDPPB;

  public DevicePathPortPair(HierPin dppa, HierPin dppb) {
    mDPPA = dppa;
    mDPPB = dppb;
  }

  public HierPin getDPPA() { return mDPPA; }
  public HierPin getDPPB() { return mDPPB; }
}
