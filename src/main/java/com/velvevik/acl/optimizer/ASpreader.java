/*
 * Builds distribution curves, which are lists of per-location areas indexed by location, in
 * constant, even, one-ended and V shapes; a spreader holds one such curve.
 */
package com.velvevik.acl.optimizer;

import java.util.ArrayList;

/**
 * How a spread distributed, i.e. the area allocated for each location
 */
public class ASpreader {


  long free;
  long numFree;
  // index is list index, value is area
  ADistributionCurve distributionCurve;
  /**
   * sum is the total given at construction and is not recomputed from the entries, so it can
   * exceed their sum after truncation.
   */
  public static class ADistributionCurve extends ArrayList<Long> {
    long sum;
    public ADistributionCurve(long s) {
      sum = s;
    }
    public long getArea(int i) {
      return get(i);
    }
  };
  public void setDistribtionCurve(ADistributionCurve c) {
    distributionCurve = c;
  }
  public static ADistributionCurve createConstantSpreadingCurve(int numFree, long sep) {
    ADistributionCurve c = new ADistributionCurve(sep * numFree);
    for (int i = 0; i < numFree; ++i) {
      long d = sep;
      c.add(d);
    }
    return c;
  }
  public static ADistributionCurve createEvenSpreadingCurve(int numFree, long total) {
    ADistributionCurve c = new ADistributionCurve(total);
    double per = 1.0 / numFree;
    for (int i = 0; i < numFree; ++i) {
      // Each entry truncates: numFree 3 and total 100 give three entries of 33, summing to 99
      // while sum stays 100.
      long d = (long) (per * total);
      c.add(d);
    }
    return c;
  }
  public static ADistributionCurve createSquish(int numFree, long total, boolean beginning) {
    ADistributionCurve c = new ADistributionCurve(total);
    for (int i = 0; i < (numFree - 1); ++i) {
      long d = 0;
      c.add(d);
    }
    // numFree 3 and total 90 give [0, 0, 90] when beginning is true and [90, 0, 0] otherwise.
    if (beginning) {
      // don't have much need for end, but supporting anyway
      c.add(total);
    }
    else {
      c.add(0, total);
    }
    return c;
  }
  public static ADistributionCurve createVCurve(int numFree, long total) {
    ADistributionCurve c = new ADistributionCurve(total);
    int cI = numFree / 2;
    long halfTotal = total / 2;
    // numFree below 2 makes cI zero, and this long division then throws ArithmeticException.
    long avg = halfTotal / cI;

    long resolution = 100000;
    double mid = .4;
    double halfheight = (1 - mid) * resolution / 2 + mid * resolution;
    long yPer = (long) ((1 - mid) * resolution / cI);
    // Heights fall from resolution by yPer, then rise from mid * resolution, each scaled by avg /
    // halfheight (70000). numFree 4 and total 1000 give [357, 250, 142, 250].
    for (int i = 0; i < cI; ++i) {
      long y = resolution - yPer * i;
      double percent = y / halfheight;
      long d = (long) (percent * avg);
      c.add(d);
    }
    for (int i = 0; i < (numFree - cI); ++i) {
      long y = (long)(mid * resolution) + (yPer * i);
      double percent = y / halfheight;
      long d = (long) (percent * avg);
      c.add(d);
    }
    return c;
  }

}
