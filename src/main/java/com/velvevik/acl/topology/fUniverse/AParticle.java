/*
 * Point mass that carries a user object, a position p and the springs attached to it.
 */
package com.velvevik.acl.topology.fUniverse;

import java.util.ArrayList;

public class AParticle<V,E>
{
  protected ArrayList<AForce<V,E>> springList = new ArrayList<AForce<V, E>>();
  protected AParticlePoint p = new AParticlePoint();
  protected AParticlePoint s = new AParticlePoint(); //screen coord
  protected boolean movable = true;

  protected V usrObject;

  public AParticle(V o, long x,long y,long z, long sX, long sY, long sZ,boolean movable)
  {
    p.x=x;
    p.y=y;
    p.z=z;
    s.x=x;
    s.y=y;
    s.z=z;
    usrObject = o;
    this.movable = movable;
  }


  public ArrayList<AForce<V,E>> springs()
  {
    return springList;
  }


  /**
   * Sums the pull of every attached spring at one tenth strength, e.g. pulls of (10, 0) and (0,
   * -20) give (1, -2); a particle that is not movable always reports zero.
   */
  public AForceVector forceVector()
  {
    if(!movable)
      return new AForceVector( 0, 0 );

    AForceVector resultant = new AForceVector();
    for(AForce<V,E> s: springList)
    {
      AForceVector thisPull = s.forceVector(this);
      AForceVector dampened = thisPull.times(0.1);
      resultant = resultant.add(dampened);
    }
    return resultant;

  }


}
