/*
 * Models one spring pull between two objects, kept as an anchor point on each. The pull always has
 * magnitude k and points from obj1's anchor toward obj2's anchor. A pair is made by creating one
 * force and calling getForceFromOtherObj, which returns the mirrored force and links the two;
 * callers then move anchors on both so they stay in step.
 */
package com.velvevik.orbit.automation.experimental;

public class SpringForce {
	protected Object obj1; // First object of spring pair
	protected Object obj2; // Second object connected to other
	protected double k; // Spring constant
	protected long anchorPointXObj1;
	protected long anchorPointYObj1;
	protected long anchorPointXObj2;
	protected long anchorPointYObj2;
	/**
	 * Null after the seven-argument constructor until getForceFromOtherObj or setOppositeForce
	 * sets it.
	 */
	protected SpringForce oppositeForce; // SpringForce attracting other object to this one
	
	public SpringForce(Object object1, Object object2, double springConstant, long ancPointXObj1, long ancPointYObj1,
		long ancPointXObj2, long ancPointYObj2) { // obj2 is connected to obj1
		obj1 = object1;
		obj2 = object2;
		k = springConstant;
		anchorPointXObj1 = ancPointXObj1;
		anchorPointYObj1 = ancPointYObj1;
		anchorPointXObj2 = ancPointXObj2;
		anchorPointYObj2 = ancPointYObj2;
		}
	
	public SpringForce(Object object1, Object object2, double springConstant, long ancPointXObj1, long ancPointYObj1,
			long ancPointXObj2, long ancPointYObj2, SpringForce opposite) { // obj2 is connected to obj1
			obj1 = object1;
			obj2 = object2;
			k = springConstant;
			anchorPointXObj1 = ancPointXObj1;
			anchorPointYObj1 = ancPointYObj1;
			anchorPointXObj2 = ancPointXObj2;
			anchorPointYObj2 = ancPointYObj2;
			
			oppositeForce = opposite;
			}
	
	public Object getObj1() { // Get the first object in the connection
		return obj1;
		}
	
	public Object getObj2() { // Get the second object in the connection
		return obj2;
		}
	
	/**
	 * Offset from obj1's anchor to obj2's anchor; positive when obj2's anchor has the larger x.
	 */
	public long getDistX() {
		return anchorPointXObj2 - anchorPointXObj1;
		}
	
	public long getDistY() {
		return anchorPointYObj2 - anchorPointYObj1;
		}
	
	public double getMagnitude() {
		return k;
		}
	
	/**
	 * Components depend only on direction, not on distance: anchors (0,0) and (3,4) give angle
	 * acos(0.6) ≈ 0.927, so getX is 0.6k and getY is 0.8k.
	 */
	public double getX() {
		return k * Math.cos(getAngle());
		}
	
	public double getY() {
		return k * Math.sin(getAngle());
		}
	
	/**
	 * Angle lies between -π and π and takes its sign from distY; coincident anchors give 0/0, so
	 * the angle and both components are NaN.
	 */
	public double getAngle() {
		double cos = getDistX()
		/Math.sqrt(Math.pow(getDistX(),2.0) + Math.pow(getDistY(), 2.0));
		
		return Math.signum(getDistY()) * Math.acos(cos);
		}
	
	/**
	 * Matches by reference: only obj1 itself moves anchor 1, and any other argument moves anchor
	 * 2.
	 */
	public void move(Object obj, long x, long y) {
		if(obj == obj1) {
			moveObj1(x,y);
		} else {
			moveObj2(x,y);
		}
	}
	
	public void moveObj1(long x, long y) {
		anchorPointXObj1 += x;
		anchorPointYObj1 += y;
	}
	
	public void moveObj2(long x, long y) {
		anchorPointXObj2 += x;
		anchorPointYObj2 += y;
	}
	
	public void moveXObj1(long x) {
		anchorPointXObj1 += x;
	}
	
	public void moveYObj1(long y) {
		anchorPointYObj1 += y;
	}

	public void moveXObj2(long x) {
		anchorPointXObj2 += x;
	}
	
	public void moveYObj2(long y) {
		anchorPointYObj2 += y;
	}
	
	public void moveAll(long x, long y) {
		anchorPointXObj1 += x;
		anchorPointYObj1 += y;
		anchorPointXObj2 += x;
		anchorPointYObj2 += y;
	}
	
	/**
	 * Builds the reverse force with objects and anchors swapped, then links both ways: the new
	 * force's opposite is this one, and this one's opposite becomes the new force, replacing any
	 * earlier link.
	 */
	public SpringForce getForceFromOtherObj() {
		SpringForce  opposite = new SpringForce(obj2,obj1,k,anchorPointXObj2,anchorPointYObj2, anchorPointXObj1, anchorPointYObj1, this);
		setOppositeForce(opposite);
		return opposite;
	}
	
	public void setOppositeForce(SpringForce opposite) {
		oppositeForce = opposite;
	}
	
	public Object getOtherObj(Object obj) {
		if(obj == obj1) {
			return obj2;
		} else {
			return obj1;
		}
	}
	
	public SpringForce getOpposite() {
		return oppositeForce;
	}

	
}
