/*
 * Holds one wire's assignment from a source port to a bond finger, with its quadrant and ring. It
 * also provides a test for whether two wires' straight lines cross and a swap of their finger
 * assignments, which the optimizer uses to untangle wires. Only the finger side is exchanged, and
 * the source port stays with its instruction.
 */
package com.velvevik.orbit.automation.wirebonder;

import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

public class BondFingerInstruction
{
  DevicePath bfPath;
  PinTemplate bondFingerPin;
  HierPin fromPort;
  long x;
  long y;
  float angle;
  String uniqueName;
  int quad;
  int ring;
  AGeom guide;

  /**
   * Exchanges path, quad, ring and guide with the other instruction. fromPort, bondFingerPin, x,
   * y, angle and uniqueName stay where they are. This instruction's path is passed on as a new
   * DevicePath built from it.
   */
  public void swapBF(BondFingerInstruction from)
  {
    DevicePath tbfPath = new DevicePath(this.bfPath);
    int tquad = this.quad;
    int tring = this.ring;
    AGeom tGuide = this.guide;
    this.bfPath = from.bfPath;
    this.quad = from.quad;
    this.ring = from.ring;
    this.guide = from.guide;
    from.bfPath = tbfPath;
    from.quad = tquad;
    from.ring = tring;
    from.guide = tGuide;
  }

  /**
   * Wires that are farther apart than clr never cross. Same-ring wires that touch count as
   * crossing when clr is positive. Without pseudo3D every other near pair passes. With it, a pair
   * passes only when one wire's ends both lie strictly outside the other's along the quadrant's
   * axis. For example, in quad 0 a wire from x=10 to 90 against one from 20 to 80 passes. Quads 2
   * and 3 reverse the direction. Any quad outside 0 to 3 counts as crossing.
   */
  protected static boolean cross(long clr, int quad, BondFingerInstruction bfI, BondFingerInstruction bfJ, boolean pseudo3D)
  {
    ALine lI = toLine(bfI);
    ALine lJ = toLine(bfJ);
    long d = lI.distance(lJ);
    if (d <= clr)
    {
      if ((bfI.ring == bfJ.ring) && (clr > 0) && (d == 0))
        return true;
      if (!pseudo3D)
        return false;
      switch (quad)
      {
        case 0:
            if ((lI.getP0().getX() < lJ.getP0().getX()) && (lI.getP1().getX() > lJ.getP1().getX()))
              return false;
            if ((lJ.getP0().getX() < lI.getP0().getX()) && (lJ.getP1().getX() > lI.getP1().getX()))
              return false;
            return true;
        case 1:
            if ((lI.getP0().getY() < lJ.getP0().getY()) && (lI.getP1().getY() > lJ.getP1().getY()))
              return false;
            if ((lJ.getP0().getY() < lI.getP0().getY()) && (lJ.getP1().getY() > lI.getP1().getY()))
              return false;
            return true;
        case 2:
            if ((lI.getP0().getX() > lJ.getP0().getX()) && (lI.getP1().getX() < lJ.getP1().getX()))
              return false;
            if ((lJ.getP0().getX() > lI.getP0().getX()) && (lJ.getP1().getX() < lI.getP1().getX()))
              return false;
            return true;
        case 3:
            if ((lI.getP0().getY() > lJ.getP0().getY()) && (lI.getP1().getY() < lJ.getP1().getY()))
              return false;
            if ((lJ.getP0().getY() > lI.getP0().getY()) && (lJ.getP1().getY() < lI.getP1().getY()))
              return false;
            return true;
      }
      return true;
    }
    return false;
  }

  /**
   * After the fingers are exchanged, the WireBonder's copyNet is called on each instruction.
   */
  protected static void swap(WireBonder wb, BondFingerInstruction mI, BondFingerInstruction mJ)
  {
    mI.swapBF(mJ);
    wb.copyNet(mI);
    wb.copyNet(mJ);
  }

  /**
   * Builds the line from the port's pin location to the first pin of the finger path's last
   * device. If that device has no pin, the path's transformed origin is used.
   */
  protected static ALine toLine(BondFingerInstruction bfi)
  {
        DevicePath pathFrom = bfi.fromPort.getPath();
        ALine l = new ALine();
        l.setP0(pathFrom.transformPt(bfi.fromPort.getPin().getLoc()));

        DevicePath pathTo = bfi.bfPath;
        PinInstance bfp = pathTo.getLast().getAnyPin();
        if(bfp != null)
            l.setP1(pathTo.transformPt(bfp.getLoc()));
        else
            l.setP1(pathTo.transformPt(new APoint2D(0L, 0L)));
        return l;
  }

}
