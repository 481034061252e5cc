/*
 * Reduces wire crossings by swapping bond-finger assignments between pairs of instructions in the
 * same quadrant. The quadrants are numbered 0 to 3, and the optimizer works with the loaded list
 * of instructions and a clearance value.
 */
package com.velvevik.orbit.automation.wirebonder;

import java.util.ArrayList;

public class BondFingerOptimizer
{
  protected ArrayList<BondFingerInstruction> mInstr;
  /**
   * With the default clearance of 0, only touching lines count as near, and the same-ring rule in
   * cross does not apply.
   */
  protected long mClr = 0;
  WireBonder mWB;

  public BondFingerOptimizer(WireBonder wb)
  { mWB = wb; }

  public void setClr(long clr)
  { this.mClr = clr; }

  public void loadInsr(ArrayList<BondFingerInstruction> instr)
  { this.mInstr = instr; }


  public void makePairs() {
    for (int q=0; q<4; q++)
      optimizeQuad(q);
  }

  public void optimizeRings() {
    for (int q=0; q<4; q++)
      optimizeRing(q);
  }


  /**
   * Has an empty body, so optimizeRings changes nothing.
   */
  protected void optimizeRing(int q) {
  }

  /**
   * Makes at most 16 passes over all pairs in quad q, swapping any crossing pair. A pass counts as
   * changed only when a swap removes the crossing. A swap that does not remove it is still kept.
   * The loop stops after the first pass where no swap removed a crossing.
   */
  protected void optimizeQuadUsingPseudo3D(int q, boolean use3D)
  {
    int size = mInstr.size();
    for (int iter=0; iter<16; iter++) {
      boolean changed = false;
      for (int i=0; i<size; i++) {
        BondFingerInstruction iA = mInstr.get(i);
        if (iA.quad != q)
          continue;
        for (int j=i+1; j<size; j++) {
          BondFingerInstruction iB = mInstr.get(j);
          if (iB.quad != q)
            continue;
          if (BondFingerInstruction.cross(mClr,q, iA, iB, use3D)) {
            BondFingerInstruction.swap(mWB, iA, iB);
            if (!BondFingerInstruction.cross(mClr,q,iA,iB,use3D)) {
              changed = true;
            }
          }
        }
      }
      if (!changed)
        break;
    }
  }

  protected void optimizeQuad(int q)
  {
    // Runs the pseudo-3D test first, then the plain one, which has no nesting exemption.
    optimizeQuadUsingPseudo3D(q, true);
    optimizeQuadUsingPseudo3D(q, false);
  }

}
