/*
 * Base for a force between two particles oA and oB. Subclasses supply the vector acting on either
 * end, while dx, dy, angle and length measure the offset from oA to oB in particle coordinates.
 * For example, oA at (0,0) and oB at (3,4) give dx 3, dy 4 and a length of 5.
 */
package com.velvevik.acl.topology.fUniverse;

public
abstract
class AForce<V,E>
{
  protected AParticle<V,E> oA;
  protected AParticle<V,E> oB;
  protected E oS;
  public abstract
  AForceVector forceVector(AParticle<V,E> p);
  public
  long dx()
  {
    long x0 = oA.p.x;
    long x1 = oB.p.x;
    return x1 - x0;
  }
  public
  long dy()
  {
    long y0 = oA.p.y;
    long y1 = oB.p.y;
    return y1-y0;
  }
  public
  double angle()
  {
    return Math.atan2(dy(),dx());
  }
  public
  long length()
  {
    return (long)Math.hypot(dx(),dy());
  }
  public AParticle<V, E> getOA()
  {
    return oA;
  }
  public void setOA(AParticle<V, E> oA)
  {
    this.oA = oA;
  }
  public AParticle<V, E> getOB()
  {
    return oB;
  }
  public void setOB(AParticle<V, E> oB)
  {
    this.oB = oB;
  }


  
}
