/*
 * Force that pushes its two particles apart only while they are closer than minSize plus extent,
 * and exerts nothing once they are at least that far apart.
 */
package com.velvevik.acl.topology.fUniverse;

import com.velvevik.acl.ALog;

public
class ClearanceSpring<V, E> extends AForce<V, E>
{
  protected Long minSize; //minimum length
  protected Long maxSize; //maximum length
  protected Long extent; //subtracted from the length before comparing with minSize

  public ClearanceSpring(long minSize)
  {
    this.minSize = minSize;
    this.maxSize = null;
    this.oS = null;
    this.extent =0L;
  }


  public ClearanceSpring(
    long minSize,
    long maxSize,
    E oSarg,
    long width_r)
  {
    this.minSize = minSize;
    this.maxSize = maxSize; //currently unused
    this.oS = oSarg;
    this.extent = width_r;
  }


  protected ClearanceSpring(long minSize, long maxSize, AParticle<V,E> oA, AParticle<V,E> oB, long extent)
  {
    this.oA = oA;
    this.oB = oB;
    this. minSize = minSize;
    this.maxSize = maxSize; //currently unused
    this.extent = extent;
  }

  public Long getMinSize() {
    return minSize;
  }

  @Override
  public AForceVector forceVector(AParticle<V,E> p)
  {
    double angle = angle();
    // A negative force along the A-to-B angle points away from B, and oB gets the opposite sign,
    // so both ends are pushed apart; a particle that is neither end gets null.
    if(oA==p)
      return AForceVector.createFromAngle(force(),angle);
    else if (oB==p)
      return AForceVector.createFromAngle(-force(),angle);
    ALog.logWarn("No Vector Component");
    return null;


  }

  /**
   * slack is length minus extent minus minSize. For example, length 100, extent 20 and minSize 100
   * give -20, which is returned as is, or -200 when either end is immovable.
   */
  protected long force()
  {
    long slack = length()-extent;
      slack-= minSize;
    if(slack>=0)
      return 0;
    if(oA.movable&&oB.movable)
      return slack;
    else
      return slack*10; //pull much harder on immovables

  }



}
