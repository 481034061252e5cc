/*
 * Relaxes a layout of objects under spring forces. MicroAdjustment steps each object along the net
 * pull of its springs and halves the step when the pull changes sign, when the object overlaps
 * another, or when it leaves the bounds, until steps reach the minimum. All geometry, collision
 * tests, movement and tuning values come from the generic interface, so the algorithm never reads
 * T directly. Springs must be added with createSpringForce after construction and before
 * adjustDesign, which sweeps every object until fitness stops improving by more than the
 * threshold.
 */
package com.velvevik.orbit.automation.experimental;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;

import java.util.ArrayList;

public class SpringModel {
	
	/**
	 * Callbacks that adapt any object type: edges and names for the contact tests, overlap and
	 * bounds checks, moving, the gap between a pair, and the step, stopping and fitness values.
	 */
	interface InterfaceMicroAdjustment <T> {  // MICRO-ADJUSTMENT
		public String getName(T obj);
		public long getLeft(T obj);
		public long getBottom(T obj);
		public long getRight(T obj);
		public long getTop(T obj);
		public boolean overlaps(T obj, ArrayList<T> objects);
		public boolean overlapsWithGap(T obj, ArrayList<T> objects);
		public boolean withinBoundsWithGap(T obj);
		public void move(long x, long y, T obj);
		public long findGap(T obj1, T obj2);
		public double getMinForce();
		public long getStepDistance();
		public long getMinDistance();
		public double fitness(ArrayList<T> objects);
		long getMinFitnessChange();
		public void sortObjects(ArrayList<T> objects);
	}
	
	static class MicroAdjustment <T> {  // MICRO-ADJUSTMENT
		InterfaceMicroAdjustment<T> myInterface;
		
		protected ArrayList<T> collection = new ArrayList<T>();
		
		/**
		 * One list per object, matched to collection by index; each list holds the forces that act
		 * on that object, with that object as obj1.
		 */
		protected ArrayList<ArrayList<SpringForce>> springs = new ArrayList<ArrayList<SpringForce>>();
		
		double minForce;
		long stepLength;
		long minStep;
		double minFitnessChange;
	
		
		/**
		 * Tuning values are read only once, here. springs gets one empty list for each object
		 * present now, so an object added to the list later has no slot.
		 */
		public MicroAdjustment(InterfaceMicroAdjustment<T> microInterface, ArrayList<T> list) {
			myInterface = microInterface;
			collection = list;
			
			minForce = myInterface.getMinForce();
			stepLength = myInterface.getStepDistance();
			minStep = myInterface.getMinDistance();
			minFitnessChange = myInterface.getMinFitnessChange();
			
			for(int i = 0; i < collection.size(); i++) {
				ArrayList<SpringForce> newList = new ArrayList<SpringForce>();
				springs.add(newList);
			}
			}
			
		
		/**
		 * Both objects must already be in collection, or indexOf gives -1 and get throws. The
		 * force goes into obj1's list and its mirror into obj2's list, so each object is pulled
		 * toward the other.
		 */
		public void createSpringForce(T obj1, T obj2, double springConstant, long ancPointXObj1, long ancPointYObj1,
				long ancPointXObj2, long ancPointYObj2) {
			SpringForce force = new SpringForce(obj1, obj2, springConstant, ancPointXObj1, ancPointYObj1, 
				ancPointXObj2, ancPointYObj2);
			
			SpringForce oppositeForce = force.getForceFromOtherObj();
			
			int obj1Index = collection.indexOf(obj1);
			int obj2Index = collection.indexOf(obj2);
		
			
			springs.get(obj1Index).add(force);
			springs.get(obj2Index).add(oppositeForce);
			}
		
		/**
		 * Net pull is a plain sum of components, and each spring adds magnitude k however far it
		 * is stretched.
		 */
		public double findTotalSpringForceX(T obj) {	
			double totalForce = 0;
			
			for(SpringForce s : springs.get(collection.indexOf(obj))) {
				totalForce += s.getX();
			}
				

			return totalForce;
		}
		
		public double findTotalSpringForceY(T obj) {	
			double totalForce = 0;
			
			for(SpringForce s : springs.get(collection.indexOf(obj))) {
				totalForce += s.getY();
			}
			return totalForce;
			}
		
		/**
		 * A spring listed under obj has obj as its first object, and its opposite has obj as its
		 * second, so both copies of the anchor shift by the same offset and stay mirrored.
		 */
		public void moveObjUpdateSpring(T obj, long x, long y) {
			myInterface.move(x, y, obj);
			
			for(SpringForce s : springs.get(collection.indexOf(obj))) {
				s.move(obj, x, y);
				s.getOpposite().move(obj, x, y);
			}
		}	
		
		/**
		 * Reorders collection in place; springs is not reordered with it.
		 */
		public void sortCollection() {
			myInterface.sortObjects(collection);
		}
		
		/**
		 * True when another object's span, narrowed by their gap on each side, strictly contains
		 * obj's span, or the reverse: other 0..100 with gap 10 against obj 20..80 gives 10<20 and
		 * 80<90, so the result is true.
		 */
		public boolean contactHoriz(T obj) {
			long left = myInterface.getLeft(obj);
			long right = myInterface.getRight(obj);
			
			 for(T o : collection) {
				 if (o == obj) {
						continue;
						}
					 
				 long leftObj = myInterface.getLeft(o);
				 long rightObj = myInterface.getRight(o);
					
					if ((((leftObj + myInterface.findGap(o, obj)) < left) & (right  < (rightObj - myInterface.findGap(o, obj)))  |
							((left + myInterface.findGap(o, obj)) < leftObj) & (rightObj < (right - myInterface.findGap(o, obj))))) { 
							
							
							
							return true;
										
							}
					 }
			 return false;
		}
		
		/**
		 * Same test on the vertical span, but other objects are skipped when AUtil.equals matches
		 * their names rather than by reference.
		 */
		public boolean contactVert(T obj) {
			long top = myInterface.getTop(obj);
			long bottom = myInterface.getBottom(obj);
			
			 for(T o : collection) {
				 if (AUtil.equals(myInterface.getName(o), myInterface.getName(obj))) {
					continue;
					}
					 
				 long bottomObj = myInterface.getBottom(o);
				 long topObj = myInterface.getTop(o);
					
					if (((((bottomObj + myInterface.findGap(o, obj)) < bottom) & (top  < (topObj - myInterface.findGap(o, obj)))) |
							((bottom + myInterface.findGap(o, obj)) < bottomObj) & (topObj < (top - myInterface.findGap(o, obj)))) ) { 
							
							
							
							return true;
										
						}
					 }
			 return false;
		}
		
		public void adjustT(T obj) {
			
			
			long stepX = stepLength;
			long stepY = stepLength;
			
			double forceXDir = Math.signum(findTotalSpringForceX(obj));
			double forceYDir = Math.signum(findTotalSpringForceY(obj));
			
			double forceX;
			double forceY;
			double forceAngle;
			
			long moveXPrev = 0;
			long moveYPrev = 0;
			
			double forcePrev = Double.MAX_VALUE;
			long totalMovement = Long.MAX_VALUE;
			
			// Debug hook for the component named J1
    if (String.valueOf(myInterface.getName(obj)).equals(String.valueOf("J1"))) {
            	
            	ALog.logDebug("");
            	
            }
			
			long moveX = Long.MAX_VALUE;
			long moveY = Long.MAX_VALUE;
			
			// Runs while the last x and the last y moves both exceed minStep; the undo branches
			// leave those values as they are, so only a forward step can end the loop. Zero net
			// force makes the angle NaN, and casting NaN to long gives 0, which ends it.
			while ((Math.abs(moveX) > minStep)&(Math.abs(moveY) > minStep)){ 
	         
				// Keep moving while the movement along both axes is still larger than the minimum step
				
				forceX = findTotalSpringForceX(obj);
				forceY = findTotalSpringForceY(obj);
				
				double force = Math.pow(forceX, 2) + Math.pow(forceY, 2);
				
			
				// A sign flip against the last recorded direction means obj has passed the point
				// where that pull balances; a zero on either side does not count as a flip.
				Boolean changeX = (Math.signum(forceXDir) != Math.signum(forceX)) & (!((forceXDir == 0) | (forceX == 0)));
				Boolean changeY = (Math.signum(forceYDir) != Math.signum(forceY)) & (!((forceYDir == 0) | (forceY == 0)));
				
				// Undoes the last forward move, then halves the step on each axis that flipped, so
				// the next try lands nearer the balance point.
				if (changeX & changeY) {
					// Move back of a step size and shrink step length
					
					moveObjUpdateSpring(obj,-moveXPrev,-moveYPrev);   
					stepX = stepX/2;
					stepY = stepY/2;
					
				}
				
				else if (changeX) {
					moveObjUpdateSpring(obj,-moveXPrev,-moveYPrev);   
					
					stepX = stepX/2;
					
				}
				else if (changeY) {
					moveObjUpdateSpring(obj,-moveXPrev,-moveYPrev);   
					
					stepY = stepY/2;
					
				}
				
				
				
				else {
					// No change in direction, proceed
					
					forceXDir = Math.signum(forceX);
					forceYDir = Math.signum(forceY);
					
					forceAngle = Math.signum(forceY)*Math.acos((forceX)/(Math.sqrt
							(Math.pow(forceX,2) + Math.pow(forceY, 2))));
					
					// Each axis scales its own step, and floor rounds negatives away from zero:
					// force (3,4) with both steps at 8 moves (4,6), and force (-3,4) moves (-5,6).
					moveX = (long) Math.floor(Math.cos(forceAngle)*stepX);
					moveY = (long) Math.floor(Math.sin(forceAngle)*stepY);
					

					
					moveObjUpdateSpring(obj,moveX,moveY);
					moveXPrev = moveX;
					moveYPrev = moveY;
					
					totalMovement = (long) Math.ceil(Math.sqrt(Math.pow(moveX,2) + Math.pow(moveY, 2)));
					
					// Check for overlap of obj with other objs
					if (myInterface.overlapsWithGap(obj, collection)) {
						// Contact on one axis undoes the move and halves the step on the other
						// axis; contact on both axes or on neither undoes it and picks the axis to
						// halve from the move angle.
						Boolean contactVertical = contactVert(obj);
						Boolean contactHorizontal = contactHoriz(obj);
						
						// Move back and shrink the step along the blocked axis
						if (contactVertical & !contactHorizontal) {
							moveObjUpdateSpring(obj,-moveX,-moveY);
							stepX = stepX/2;
						}
						else if (contactHorizontal & !contactVertical) {
							moveObjUpdateSpring(obj,-moveX,-moveY);
							stepY = stepY/2;
						}
						else {
							moveObjUpdateSpring(obj,-moveX,-moveY);
							
							double moveAngle = Math.signum(moveY)*Math.acos((moveX)/(Math.sqrt
									(Math.pow(moveX,2) + Math.pow(moveY, 2))));
							
							if ((Math.abs(moveAngle) % Math.PI < Math.PI/4) & (Math.abs(moveAngle) % Math.PI > 3*Math.PI/4)) {
								stepY = stepY/2;
							}
							else {
								stepX = stepX/2;
							}
						}
						
						if (!myInterface.withinBoundsWithGap(obj)) {
							moveObjUpdateSpring(obj,-moveX,-moveY);
							stepX = stepX/2;
							stepY = stepY/2;
						}
						
						// Clearing the previous move stops a later direction flip from undoing a
						// move that was already taken back.
						moveXPrev = 0;
						moveYPrev = 0;
					}
				}
			}
			
			// If one axis has settled and the other has not, a second phase walks only that axis,
			// starting again from stepLength and halving on a flip, an overlap or leaving bounds
			// until the step reaches minStep; if both have settled, neither phase runs.
			if ((Math.abs(moveX) <= minStep) & (Math.abs(moveY) > minStep)) {
					// Only the vertical movement is still significant: move along y only
					
					long step = stepLength;

					while (step > minStep) {
					
					forceX = findTotalSpringForceX(obj);
					forceY = findTotalSpringForceY(obj);
					
					forceAngle = Math.signum(forceY)*Math.acos((forceX)/(Math.sqrt
					(Math.pow(forceX,2) + Math.pow(forceY, 2))));

					
					Boolean changeY = (Math.signum(forceYDir) != Math.signum(forceY))
							&(!((forceYDir == 0) | (forceY == 0)));
				
					if (changeY) {
						// Move back of a step size and shrink step length	
						
						
					moveObjUpdateSpring(obj,-moveXPrev,-moveYPrev);
					

						
						step = step/2;

					
				} else {
					// No change in direction, proceed

					forceXDir = Math.signum(forceX);
					forceYDir = Math.signum(forceY);
						
					 // Moves a whole step in the sign of the y pull. The recorded direction and
					 // previous move carry over from the first phase, so a flip on the first pass
					 // here undoes the first phase's last move.
					 moveY = (long) forceYDir*step;

						moveObjUpdateSpring(obj,0,moveY);
						moveXPrev = 0;
						moveYPrev = moveY;
						totalMovement = (long)
								Math.ceil(Math.sqrt(Math.pow(0, 2) + 
								Math.pow(moveY, 2)));
						
						
						// Check for overlap of obj with other objs
						if (myInterface.overlapsWithGap(obj, collection)) {
					
							moveObjUpdateSpring(obj,0,-moveY);
						
						
							
							step = step/2;
							
							moveXPrev = 0;
							moveYPrev = 0;
										
							}
						if (!myInterface.withinBoundsWithGap(obj)) {
							
							// Out of bounds --> move one step length back & divide step by 2 for the next time
							
								moveObjUpdateSpring(obj,0,-moveY);
								
								step = step/2;
								
						}
					
				}
				}
		
				} else if ((Math.abs(moveY) <= minStep) & (Math.abs(moveX) > minStep)) {
					// Only the horizontal movement is still significant: move along x only
					
					long step = stepLength;
					
					while (step > minStep) {
					
					forceX = findTotalSpringForceX(obj);
					forceY = findTotalSpringForceY(obj);
					
					
					forceAngle = Math.signum(forceY)*Math.acos((forceX)/(Math.sqrt
							(Math.pow(forceX,2) + Math.pow(forceY, 2))));
					
					Boolean changeX = (Math.signum(forceXDir) != Math.signum(forceX)) & (!((forceXDir == 0) | (forceX == 0)));
					
					if (changeX) {
						// Move back of a step size and shrink step length	

						moveObjUpdateSpring(obj,-moveXPrev,-moveYPrev);   
						
						
					
						step = step/2;

					} else {
						// No x direction change, proceed
												

						forceXDir = Math.signum(forceX);
						forceYDir = Math.signum(forceY);
							
						 // Mirrors the vertical walk: whole steps in the sign of the x pull,
						 // undone and halved on overlap or on leaving bounds.
						 moveX = (long) forceXDir*step;
						
							moveObjUpdateSpring(obj,moveX,0);
							moveXPrev = moveX;
							moveYPrev = 0;
							
							totalMovement = (long)
									Math.ceil(Math.sqrt(Math.pow(0, 2) + 
									Math.pow(moveX, 2)));
						
						
							
							// Check for overlap of obj with other objs
							if (myInterface.overlapsWithGap(obj, collection)) {
							
								moveObjUpdateSpring(obj,-moveX,0);

								
								step = step/2;
								
								moveXPrev = 0;
								moveYPrev = 0;
															
								}
							if (!myInterface.withinBoundsWithGap(obj)) {
								
								// Out of bounds --> move one step length back & divide step by 2 for the next time
								
									moveObjUpdateSpring(obj,-moveX,0);
									
									step = step/2;
									
							}
						}

					}

					
				}

		findTotalSpringForceX(obj);
		findTotalSpringForceY(obj);
	
					
					
	}
		
		
		
		
		/**
		 * fitnessChange starts at the current fitness, so the first sweep runs only if that value
		 * exceeds minFitnessChange. Each sweep adjusts objects in collection order, and the loop
		 * stops once fitness falls by no more than the threshold or rises: 50 then 48 gives a
		 * change of 2.
		 */
		public void adjustDesign() {	
			
			// Loop through each object until the fitness no longer changes significantly
			double currentFitness = myInterface.fitness(collection);
			double fitnessChange = currentFitness;


			while (fitnessChange > minFitnessChange) {	
		
				for (T o: collection) {
					
				 adjustT(o);
					
					}
				
				double newFitness = myInterface.fitness(collection);
				fitnessChange = currentFitness - newFitness; 
				currentFitness = newFitness;
				}

                            
			}
		
		public ArrayList<T> getCollection() {
			return collection;
			}
		
		/**
		 * Replaces the list without rebuilding springs, which stays indexed by the old positions.
		 */
		public void setCollection(ArrayList<T> list) {
			collection = list;
			}

	}
	
}
