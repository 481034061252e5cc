/*
 * Numbers a device's pins by quadrant around its bounding box. setPinNumberInCCW first cancels the
 * placement's rotation and mirror so that bounds and world locations are in the device's unrotated
 * frame. It then splits the pins into four quadrant lists, sorts each with SortV or SortH, assigns
 * consecutive numbers from 1 and restores the placement. SortAngle offers another order, by angle
 * around a center.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PortOrder {

  /**
   * Orders by y, then by x on ties. With lowBound true, y ascends and the larger x comes first on
   * ties; with false, both are reversed. For example, y 10 sorts before y 20 when lowBound is
   * true.
   */
  public static class SortV implements Comparator<HierPin> {

    private boolean mLowBound;

    public SortV(boolean lowBound) {
      mLowBound = lowBound;
    }

    @Override
    public int compare(HierPin o1, HierPin o2) {
      long d = o1.getWorldLoc().getY() - o2.getWorldLoc().getY();
      if (d < 0) {
        return (mLowBound ? -1 : 1);
      }
      if (d > 0) {
        return (mLowBound ? 1 : -1);
      }
      d = o1.getWorldLoc().getX() - o2.getWorldLoc().getX();
      if (d < 0) {
        return (mLowBound ? 1 : -1);
      }
      if (d > 0) {
        return (mLowBound ? -1 : 1);
      }
      return 0;
    }
  }

  /**
   * Orders by x, then by y on ties; with lowBound true both ascend, and with false both descend.
   */
  public static class SortH implements Comparator<HierPin> {

    private boolean mLowBound;

    public SortH(boolean lowBound) {
      mLowBound = lowBound;
    }

    @Override
    public int compare(HierPin o1, HierPin o2) {
      long d = o1.getWorldLoc().getX() - o2.getWorldLoc().getX();
      if (d < 0) {
        return (mLowBound ? -1 : 1);
      }
      if (d > 0) {
        return (mLowBound ? 1 : -1);
      }
      d = o1.getWorldLoc().getY() - o2.getWorldLoc().getY();
      if (d < 0) {
        return (mLowBound ? -1 : 1);
      }
      if (d > 0) {
        return (mLowBound ? 1 : -1);
      }
      return 0;
    }
  }

  /*
   * Angles are measured from 225 degrees, i.e. the lower left.
   */
  public class SortAngle implements Comparator<HierPin> {

    private APoint2D mCenter;
    private boolean mCCW;
    private double startAngle = 225;

    public SortAngle(APoint2D center, boolean CCW) {
      mCenter = center;
      mCCW = CCW;
    }

    /**
     * Angles are shifted so that 225 maps to 0: a pin at 270 gets 45 and one at 180 gets 315, so
     * with mCCW true the pin at 270 comes first. Among pins at the same angle, the one farther
     * from the center comes first. This is an inner class, so it needs a PortOrder instance.
     */
    @Override
    public int compare(HierPin first, HierPin second) {

      ALine centerToFirst = new ALine(mCenter, first.getWorldLoc());
      ALine centerToSecond = new ALine(mCenter, second.getWorldLoc());

      double angle0 = (centerToFirst.getAngle() - startAngle + 360) % 360;
      double angle1 = (centerToSecond.getAngle() - startAngle + 360) % 360;

      double angleDiff = angle1 - angle0;
      if (angleDiff < 0) {
        return mCCW ? 1 : -1;
      } else if (angleDiff > 0) {
        return mCCW ? -1 : 1;
      }

      // two pins are same angle
      long dist0 = first.getWorldLoc().distance(mCenter);
      long dist1 = second.getWorldLoc().distance(mCenter);
      long d = dist1 - dist0;
      if (d < 0) {
        return -1;
      }
      if (d > 0) {
        return 1;
      }
      return 0;
    }

  }

  /**
   * Starting quadrant for pin naming 
   */
  public enum StartCorner {
    /**
     * Only the ordinal of UpperLeft is read, as the quadrant shift, so reordering these constants
     * changes where numbering starts.
     */
    LowerRight, LowerLeft, UpperLeft, UpperRight,
  }

  private ArrayList<HierPin> mPorts = null;
  private DevicePath mDp;
  /**
   * -1 means init did not change the rotation, so reset leaves it alone.
   */
  private float mOldR = -1;
  private boolean mMirror = false;
  /**
   * Indexed by the quadrant that AGeomUtil.getQuadrant returns.
   */
  protected ArrayList<ArrayList<HierPin>> mQPorts = new ArrayList<>();
  protected ARect mBound = null;
  private APoint2D mCenter = null;
  private boolean mCCW = true;
  private boolean mDebug = false;

  public PortOrder(ArrayList<HierPin> ports, DevicePath dp, boolean CCW) {
    mPorts = ports;
    mDp = dp;
    mCCW = CCW;
  }

  public void setPinNumberInCCW() {
    // init must run before the loop and reset after it, because the sort keys are world locations
    // computed while the placement is cancelled.
    init();
    int pinNum = 1;
    // Number the ports quadrant by quadrant, beginning at the shifted start quadrant
    int shift = StartCorner.UpperLeft.ordinal();
    for (int quad = 0; quad < 4; quad++) {
      // With a shift of 2, the quadrants are visited in the order 2, 3, 0, 1, and numbering
      // carries on across them: if quadrant 2 holds three pins they take 1 to 3, and quadrant 3
      // starts at 4.
      int shiftedQuad = (quad - shift + 4) % 4;
      ArrayList<HierPin> ports = mQPorts.get(shiftedQuad);
      if (ports.isEmpty()) {
        continue;
      }
      // Q0 from low to high y
      // Q1 from high to low x
      // Q2 from high to low y
      // Q3 from low to high x
      Collections.sort(ports,
          shiftedQuad % 2 == 0 ? new SortV(shiftedQuad == 0) : new SortH(shiftedQuad == 3));
      for (HierPin ppp : ports) {
        PinInstance wbPort = ppp.getPin();
        wbPort.setPinNum(pinNum++);
      }
    }
    reset();
    dumpSortedPorts();
  }

  private void init() {
    // Adds 360 - r to the device's own rotation to cancel the path rotation r; for example, own 90
    // and path 90 give 360 before normRot. The mirror flag is toggled once, and the old state is
    // kept for reset.
    Device d = mDp.getLast();
    float r = mDp.getRot();
    if (r != 0) {
      mOldR = d.getRotate();
      d.setRotate(ATransformUtil.normRot(mOldR + (360.0f - r)));
    }
    boolean m = mDp.getMirror();
    if (m) {
      mMirror = true;
      d.setMirror(!d.getMirror());
    }
    mBound = mDp.getBB();
    mCenter = mBound.center();
    deriveQuads();
  }

  private void deriveQuads() {
    for (int i = 0; i < 4; i++) {
      mQPorts.add(new ArrayList<HierPin>());
    }
    for (HierPin p : mPorts) {
      APoint2D loc = p.getWorldLoc();
      int quad = AGeomUtil.getQuadrant(loc, mBound);
      mQPorts.get(quad).add(p);
    }
  }

  /**
   * Undoes init by restoring the saved rotation and toggling the mirror back.
   */
  private void reset() {
    Device d = mDp.getLast();
    if (mOldR != -1) {
      d.setRotate(mOldR);
    }
    if (mMirror) {
      d.setMirror(!d.getMirror());
    }
  }

  /**
   * Prints the pins in the input list order, not the sorted order, together with the numbers just
   * assigned.
   */
  private void dumpSortedPorts() {
    if (mDebug == false) {
      return;
    }
    System.out.println("------------------- order " + mPorts.size() + " pins in " + (mCCW ? "CCW" : "CW")
        + " ----------------");
    System.out.println("Pin no.     DevicePath-PinName     Angle to center" + mCenter);
    for (HierPin ppp : mPorts) {
      PinInstance wbPort = ppp.getPin();
      ALine l = new ALine(mCenter, ppp.getWorldLoc());
      System.out.println(" " + wbPort.getPinNum() + " " + ppp.getPath().getString() + "-" + wbPort.getName() + " "
          + l.getAngle());
    }
  }

  /**
   * Convenience entry that numbers the ports of dp in one call.
   */
  public static void setCCWOrder(ArrayList<HierPin> ports, DevicePath dp) {
    PortOrder po = new PortOrder(ports, dp, true);
    po.setPinNumberInCCW();
  }
}
