/*
 * Keeps bond-finger instructions in four quadrants, each a list of lines with a nominal spacing
 * per quadrant.
 */
package com.velvevik.orbit.automation.wirebonder;

import java.util.ArrayList;

class BondFingerInstructionManager
{
  static class BFLine extends ArrayList<BondFingerInstruction>
  { }

  static class BFQuad extends ArrayList<BFLine>
  {
    long normSpacing;
  }

  ArrayList<BFQuad> mQuads = new ArrayList<BFQuad>();


  public BondFingerInstructionManager() {
    for (int i=0; i<4; i++)
      mQuads.add(new BFQuad());
  }

  /**
   * The quad must be 0 to 3. Empty lines are appended until the index exists, so lines can be
   * filled in any order.
   */
  public void add(BondFingerInstruction bfi, int quad, int line) {
    BFQuad q = mQuads.get(quad);
    while (q.size() <= line)
      q.add(new BFLine());
    BFLine l = q.get(line);
    l.add(bfi);
  }


  public void setNormSpacing(int quad, long spacing) {
    BFQuad q = mQuads.get(quad);
    q.normSpacing = spacing;
  }
}
