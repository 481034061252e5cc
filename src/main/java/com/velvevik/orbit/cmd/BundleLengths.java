/*
 * Computes length statistics for the SchedConns of a Bundle: the minimum, maximum, average and
 * skew (maximum minus minimum), and which SchedConns have the extreme lengths. The static
 * getBundleLengths walks the bundle's SchedConns in order and measures the i-th one against the
 * i-th point of the fixed and free rake patterns. It then packs the results into a BundleLengths,
 * which callers read through its getters.
 */
package com.velvevik.orbit.cmd;

import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.geom.APoint2D;

import java.util.ArrayList;

public class BundleLengths {
  long skewLength, averageLength, maxLength, minLength;
  SchedConn maxSC, minSC;
  public BundleLengths(long skewLength, long averageLength, long maxLength, long minLength, SchedConn maxSC, SchedConn minSC){
    this.skewLength = skewLength;
    this.averageLength = averageLength;
    this.maxLength = maxLength;
    this.minLength = minLength;
    this.maxSC = maxSC;
    this.minSC = minSC;
  }
  public long getSkewLength() {return skewLength;}
  public long getAverageLength() {return averageLength;}
  public long getMaxLength() {return maxLength;}
  public long getMinLength() {return minLength;}
  public SchedConn getMaxSchedConn() {return maxSC;}
  public SchedConn getMinSchedConn() {return minSC;}
  public static BundleLengths getBundleLengths(Bundle b, ArrayList<APoint2D> rpFixed, ArrayList<APoint2D> rpFree){
    // Pick the minimum and maximum length SchedConn of the bundle
    long minLength = Long.MAX_VALUE, maxLength = Long.MIN_VALUE, skewLength = 0;
    // A null or empty bundle yields all-zero lengths and null SchedConns, which also keeps the
    // average from dividing by zero.
    if(b == null || b.getSchedConnCount() == 0){
    	return new BundleLengths(0, 0, 0, 0, null, null);
    }
    // Missing rake patterns are taken from the bundle itself; the boolean picks the pattern that
    // matches the parameter being filled.
    if (rpFixed == null) {
    	rpFixed = b.getRakePattern(true);
    }
    if (rpFree == null) {
    	rpFree = b.getRakePattern(false);
    }
    int i = 0;
    long totalLength = 0,averageLength = 0;
    SchedConn maxSC = null,minSC = null;
    for (SchedConn sc : b.getSchedConn()) {
    	APoint2D rpF = null;
    	APoint2D rpA = null;
    	// A pattern shorter than the SchedConn list leaves the remaining SchedConns with a null
    	// point for that pattern.
    	if (i < rpFixed.size()) {
    		rpF = rpFixed.get(i);
    	}
    	if (i < rpFree.size()) {
    		rpA = rpFree.get(i);
    	}
    	i++;
    	long scLength = sc.getLength(rpF, rpA);
    	totalLength += scLength;
    	// Strict comparisons keep the first SchedConn on ties: with lengths 5, 9, 5, 9, minSC is
    	// the first and maxSC the second.
    	if (scLength < minLength) {
    		minLength = scLength;
    		minSC = sc;
    	}
    	if (scLength > maxLength) {
    		maxLength = scLength;
    		maxSC = sc;
    	}
    }
    skewLength = maxLength - minLength;
    // Integer division truncates: lengths 3, 4, 4 give 11 / 3 = 3.
    averageLength = totalLength /  b.getSchedConnCount();
    return new BundleLengths(skewLength, averageLength,maxLength, minLength, maxSC, minSC);
  }
}
