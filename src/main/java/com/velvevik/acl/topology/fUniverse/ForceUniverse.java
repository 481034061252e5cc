/*
 * Runs an iterative force layout over user objects: each object gets a particle in a two-way map,
 * and addSpring attaches a force to two particles and to a shared list. relax shifts every
 * particle by its own force vector for 100 rounds, calling the single listener after each round,
 * and getMove reads back the positions of movable particles. Objects must be added before any
 * spring that names them.
 */
package com.velvevik.acl.topology.fUniverse;

import com.google.common.collect.HashBiMap;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignCanvas2D.XForm;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;

public class ForceUniverse<P,F>
{
	HashBiMap<P,AParticle<P,F>> object2Particle=HashBiMap.create(); 
	ArrayList<AForce<P,F>> forces=new ArrayList<>();
	
	AForceUpdateListener updateListner=null;
	/**
	 * Adding an object that is already present does nothing, so its first position and movable
	 * flag are kept.
	 */
	public void addObject(P o,long x,long y,boolean m)
	{
		if(object2Particle.get(o)==null)
		{
			AParticle<P,F> so=new AParticle<>(o, x, y,0l, 1, 1,1, m);
			object2Particle.put(o,so);			
		}		
	}
	public void addObject(P o,long x,long y)
	{
		if(object2Particle.get(o)==null)
		{
			AParticle<P,F> so=new AParticle<>(o, x, y, 0l,1, 1,1, true);
			object2Particle.put(o,so);			
		}		
	}
	public void addObject(P o,long x,long y,long z)
	{
		if(object2Particle.get(o)==null)
		{
			AParticle<P,F> so=new AParticle<>(o, x, y, z,1, 1,1, true);
			object2Particle.put(o,so);			
		}		
	}
	/**
	 * Only one listener is held; a later call replaces the earlier one.
	 */
	public void addUpdater(AForceUpdateListener l)
	{
		updateListner=l;
		
	}
	/**
	 * Both objects must already be added, else sA or sB is null when its springList is used.
	 */
	public void addSpring(P oA, P oB,AForce<P,F> s)
	{
		AParticle<P,F> sA=object2Particle.get(oA);
		AParticle<P,F> sB=object2Particle.get(oB);
		s.oA=sA;
		s.oB=sB;
		sA.springList.add(s);
		sB.springList.add(s);
		forces.add(s);
	}

	public void relax()
	{
		for(long c=0;c<100;++c)
		{
			for(AParticle<P,F> so:object2Particle.values())
			{
				AForceVector dv=so.forceVector();
				// Casting truncates toward zero, so a component such as 0.9 or -0.9 moves nothing;
				// a vector of (2.7, -0.4) shifts the particle by (2, 0).
				long dx=(long)dv.mX;
				long dy=(long)dv.mY;
				if(dx==0 && dy==0)
					continue;
				so.p.x+=dx;
				so.p.y+=dy;
			}
			// Called once per round, so the listener sees all 100 intermediate layouts.
			if(updateListner!=null)
			{
				updateListner.update();
			}
		}
		
		
	}
	/**
	 *@return current position of every movable particle
	 * Just read from the particle's position 
	 */
	public HashBiMap<P,AParticlePoint> getMove()
	{
		HashBiMap<P,AParticlePoint> moveAmt=HashBiMap.create();
		for(P o:object2Particle.keySet())
		{
			AParticle<P,F> so=object2Particle.get(o);
			// Fixed particles are left out of the returned snapshot map.
			if(!so.movable) continue;
			moveAmt.put(o, new AParticlePoint(so.p.x, so.p.y,so.p.z));
		}
		return moveAmt;
	}
	public ArrayList<P> getVs()
	{
		ArrayList<P> vs=new ArrayList<>();
		for(AParticle<P,F> so:object2Particle.values())
		{
			P v=so.usrObject;
			vs.add(v);
		}
		return vs;
	}
	/**
	 * Returns the internal list itself, so changes to it change the universe's forces.
	 */
	public ArrayList<AForce<P,F>> getEs()
	{
		return forces;
	}
	


	/**
	 * Demo: a fixed pin at y=0 and another at y=3000 hold three movable points in a chain of
	 * clearance springs, with w1 linked to three others.
	 */
	static public void testMe()
	{
		
		class Spring
		{
		
		} 
		class Thing
		{
			long x,y,z;
			String name;
			long d;
			boolean movable=false;
			public Thing(long x,long y,long z,String name,long d,boolean m)
			{
				this.x=x;this.y=y;this.z=z;
				this.name=name;
				this.d=d;
				this.movable=m;
			}
			public void addSU(ForceUniverse<Thing, Spring> su)
			{
				su.addObject(this, x,y,movable);
				
			}
			public void draw(Graphics2D g,XForm w2s)
			{
				Point p=w2s.getScreenPt(new APoint2D(x,y));
				g.setColor(Color.red);
				g.fillOval(p.x-5, p.y-5, 10, 10);
			}
		}
		class ThingSpringUniverse 
		extends ForceUniverse<Thing, Spring> implements AForceUniverseDrawer<Thing, Spring>,AForceUpdateListener
		{
			AForceOverlay<Thing,Spring> overlay;
			public void debugView()
			{
				// The overlay must exist before relax runs, because update calls it each round.
				overlay=new AForceOverlay<Thing, Spring>((DesignView2D)OrbitIO.getCurView(), this, this);
				this.addUpdater(this);
			}
			@Override
			public void update() {
				 // Copies relaxed positions back into each movable Thing so that its draw method
				 // paints the new place.
				 HashBiMap<Thing, AParticlePoint> moves=getMove();
				 for(Thing t:moves.keySet())
				 {
					 AParticlePoint d=moves.get(t);
					 t.x=d.x;t.y=d.y;t.z=d.z;
				 }
				overlay.update();
			}
			@Override
			public void drawE(AForce<Thing,Spring> e, Graphics2D g,XForm w2s) {
				// Every force in this demo is a ClearanceSpring, so the cast holds; an edge
				// shorter than its minSize is drawn red, otherwise green.
				ClearanceSpring<Thing,Spring> c=(ClearanceSpring<Thing,Spring>)e;
				if(e.length()<c.minSize)
				{
					g.setColor(Color.red);
				}else
					g.setColor(Color.green);
				Point p1=w2s.getScreenPt(new APoint2D(e.oA.p.x,e.oA.p.y));
				Point p2=w2s.getScreenPt(new APoint2D(e.oB.p.x,e.oB.p.y));
				g.drawLine(p1.x, p1.y, p2.x, p2.y);
			}

			@Override
			public void drawV(Thing v, Graphics2D g,XForm w2s) {
				v.draw(g, w2s);
			}
			
		}
		Thing thing1=new Thing(0, 0, 0,"pin0",10,false);
		Thing thing2=new Thing(0, 300, 0,"w0",10,true);
		Thing thing3=new Thing(0, 600, 0,"w1",10,true);
		Thing thing31=new Thing(0, 700, 0,"w12",10,true);
		Thing thing4=new Thing(0, 3000, 0,"pin1",10,false);
		
		
		ThingSpringUniverse su=new ThingSpringUniverse();
		su.debugView();
		thing1.addSU(su);
		thing2.addSU(su);
		thing3.addSU(su);
		thing31.addSU(su);
		thing4.addSU(su);
		ClearanceSpring<Thing,Spring> s12=new ClearanceSpring<Thing,Spring>(500);
		ClearanceSpring<Thing,Spring> s23=new ClearanceSpring<Thing,Spring>(600);
		ClearanceSpring<Thing,Spring> s33=new ClearanceSpring<Thing,Spring>(500);
		ClearanceSpring<Thing,Spring> s34=new ClearanceSpring<Thing,Spring>(500);
		su.addSpring(thing1,thing2, s12);
		su.addSpring(thing2,thing3, s23);
		su.addSpring(thing3,thing31, s33);
		su.addSpring(thing3,thing4, s34);
		
		su.relax();
		
	}
	
}
