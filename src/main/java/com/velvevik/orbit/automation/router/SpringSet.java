package com.velvevik.orbit.automation.router;

import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;

// spring set keeps track of the springs along a line
// and takes care of the relaxation
public class SpringSet {
	/**
	 * Springs are kept in insertion order; relax and spread measure each spring from the previous
	 * one in this order.
	 */
	public LinkedList<Spring> springs = new LinkedList<Spring>();
	protected ALine l;
	protected int id;	// id to lookup in world
	static int nextIndex = 0;
	/**
	 * Registry of every set made by create; ids come from nextIndex and restart resets both, so
	 * ids repeat after a restart.
	 */
	static LinkedList<SpringSet> world = new LinkedList<SpringSet>();
	Object owner;
	
	public static void restart(){
		nextIndex = 0;
		world.clear();
	}
	
	/**
	 * A set made directly is not added to world and cannot be found by the static relax(int) or
	 * spread(int).
	 */
	protected SpringSet(){
		id = nextIndex;
		nextIndex++;
	}
	
	public int id(){
		return id;
	}
	
	// copies the line, extends it and registers the new set in world
	public static SpringSet create(ALine l, Object owner){
		l = new ALine(l);
		// Extended by the line's own length, measured on the copy.
		l.extendP1ByOrtho(l.getLength());

		SpringSet ms = new SpringSet();
		ms.l = l;
		ms.owner = owner;
		world.add(ms);
		return ms;
	}
	
	public ALine getLine(){
		return l;
	}
	
	public Object owner(){
		return owner;
	}
	
	// o is the object that was the caller such that if it needs
	// to move upstream or downstream, it can notify its caller (o)
	// that the spring has moved
	public Spring addSpring(Long min, Long max, Object o){
		Spring s;
		s = new Spring();
		s.min = min;
		s.max = max;
		s.o = o;
		s.springSet = this;
		springs.add(s);
		return s;
	}
	
	/**
	 * Does nothing if any spring is null or has no cur or min yet.
	 */
	public void relax(){
		long d;
		long deficit = 0;
		long myDeficit;
		long last = 0;
		for (Spring s : springs) {
			if (s == null){
				return;		// possible that not ready?
			}
			if (s.cur == null){
				return;		// possibly not relaxed?
			}
			if (s.min == null){
				return;		// should be loaded with requirements
			}
			// Gap from the previous spring's cur less the required min: last 0, cur 5, min 10
			// gives d = -5, adding 5 to deficit.
			d = s.cur - last - s.min;
			if (d < 0){
				deficit += (-d);
			}
			last = s.cur;
		}
		if (deficit == 0){
			return;
		}
		last = 0;
		// Short gaps get a positive move of their shortfall; slack gaps a negative move of at most
		// the remaining deficit.
		for (Spring s : springs) {
			myDeficit = 0;
			d = s.cur - last - s.min;
			if (d < 0){
				// mark the minimum amount to recover this spring step
				myDeficit = -d;
			} else
			if (deficit > 0){
				// have some spring left that can be moved to fill up
				// some of the deficit
				d = Math.min(d, deficit);
				// mark the full amount we can recover 
				// so we can update the caller...
				// with a negative number since we're adjusting the
				// min value along the line and not adjusting
				// between two spring ends
				myDeficit = -d;
			}
			if (myDeficit != 0){
				// we have a deficit and we need to move stuff
				// along this string
				// if the deficit is negative, we're moving
				// to the prior element, otherwise, we're pulling
				// excess from the other spring
				s.move(myDeficit);
				deficit -= myDeficit;
			}
			last = s.cur;
		}
	
	}
	
	// spread cleans up a string of springs that accumulated
	// but assumes that all material has agreed where they want to be along
	// the line; the caller must make sure its not called until ready
	public static void spread(int id){
		// First match only; an unknown id does nothing.
		for (SpringSet ss : world){
			if (ss.id == id){
				ss.spread();
				break;
			}
		}
	}
	
	protected APoint2D myPoint(Spring s){
		NonMonotonicPusher.SortedIntersection si;
		// Every spring's o must be a SortedIntersection or this cast throws.
		si = (NonMonotonicPusher.SortedIntersection) s.o;
		int index = si.pathIndex.index;
		APoint2D p;
		p = si.pathIndex.path.getPoint(index);
		// Returns a new point object rather than the path's own instance.
		p = new APoint2D(p);
		return p;
	}
	
	public void spread(){
		long thisDist;
		long iCanMove;
		
		// Checked up front so no spring is moved while any is incomplete.
		for (Spring s : springs) {
			if (s == null){
				return;		// not ready yet?
			}
			if (s.cur == null){
				return;		// not done relaxing yet?
			}
			if (s.min == null){
				return;		// list hasn't been loaded yet
			}
		}
		
		APoint2D lastP;
		lastP = l.getP0();
		
		for (Spring s : springs) {
			NonMonotonicPusher.SortedIntersection si;
			si = (NonMonotonicPusher.SortedIntersection) s.o;
			int index = si.pathIndex.index;
			APoint2D p;
			p = myPoint(s);
			
			thisDist = p.distance(lastP);
			// Distance is taken from the previous spring's path point, starting at the line's P0.
			if (thisDist < s.min){
				// can we move this back to meet min spread?
				APoint2D lastPB = l.getP0(); // path point not SortedIntersection
				for (Spring sBefore : springs) {
					if (sBefore.equals(s)){
						break;
					}
					
					iCanMove = p.distance(lastPB);
					if (iCanMove > 0){
						sBefore.move(-iCanMove);
					}
				}				
			}
			
			lastP = si.pathIndex.path.getPoint(index);
		}
		
	}
	
	public APoint2D pointFromStart(long distance){
		APoint2D p;
		ALine v;
		// Lies past P1 when distance exceeds the line length.
		v = l.getP0().makeVector(distance, l.getAngle());
		p = v.getP1();
		return p;
	}
	
	public static void relax(int id){
		for (SpringSet ss : world){
			if (ss.id == id){
				ss.relax();
				break;
			}
		}
	}
	
	public static void relaxSet(HashSet<SpringSet> set){
		// HashSet order is unspecified, so sets relax in no fixed order.
		for (SpringSet ss : set){
			ss.relax();
		}
	}

	public static void relaxWorld(){
		for (SpringSet ss : world){
			ss.relax();
		}
	}

	// sort world by line angle
	public static void sort(){
		// Reorders world only; lookups match on the id field, so they are unaffected.
		Collections.sort(world, new AngleSorter());
	}
	
	public static class AngleSorter implements Comparator<SpringSet> {

		@Override
		public int compare(SpringSet ss1, SpringSet ss2) {
			return (int)(ss1.l.getAngle() - ss2.l.getAngle());
		}
		
	}

}
