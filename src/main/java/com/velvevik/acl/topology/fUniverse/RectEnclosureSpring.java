/*
 * Pushes one particle back toward a rectangle: each axis outside the bounds adds a unit step
 * inward, so a point left of and below it gets (1, 1).
 */
package com.velvevik.acl.topology.fUniverse;

import com.velvevik.acl.geom.ARect;

public class RectEnclosureSpring<P,F> extends AForce<P,F> {
	ARect r=null;
	public RectEnclosureSpring(ARect r,AParticle<P,F>oA)
	{
		this.r=r;
		this.oA=oA;
	}
	
	@Override
	public AForceVector forceVector(AParticle<P,F> from) {
		AForceVector v=new AForceVector();
		if(from.p.x<r.left())
		{
			v=v.add(1.0, 0.0);
		}
		if(from.p.x>r.right())
		{
			v=v.add(-1.0, 0.0);
		}
		if(from.p.y<r.bottom())
		{
			v=v.add(0.0, 1.0);
		}
		if(from.p.y>r.top())
		{
			v=v.add(0.0, -1.0);
		}
		return v;
	}
}
