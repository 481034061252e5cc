/*
 * Abstract scorer that holds a device template as its domain for getGoodness.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.db.std.DeviceTemplate;

public abstract class GoodnessCalculator {

  public void setDomain(DeviceTemplate t) {
    mDomain = t;
  }
  public abstract double getGoodness();

  protected DeviceTemplate mDomain;
}
