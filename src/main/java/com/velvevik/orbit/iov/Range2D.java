/*
 * Pairs a horizontal and a vertical Range into a two-dimensional box. It supports merging boxes,
 * checking validity and taking their combined bounds.
 */
package com.velvevik.orbit.iov;

class Range2D {

	Range horizontal;
	Range vertical;
	public static Range2D newInstance() {
	   // Each axis starts with min at Long.MAX_VALUE and max at Long.MIN_VALUE, so a min/max merge
	   // with any real bounds takes those bounds.
	   Range2D r2d = new Range2D(Long.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE);
	   return r2d;
	}
	public Range2D(long hmin, long hmax, long vmin, long vmax){
		this.horizontal = new Range(hmin, hmax);
		this.vertical = new Range(vmin, vmax);
	}
	
	public void add(Range2D other) {
		horizontal.add(other.horizontal);
		vertical.add(other.vertical);
	}
	
	public boolean isValid() {
		return horizontal.isValid() && vertical.isValid();
	}
	@Override
	public String toString() {
		return String.format("h:%s,v:%s", horizontal.toString(), vertical.toString());
	}
	
	/**
	 * An invalid side is replaced by the other side, and two invalid sides give a zero box.
	 * Otherwise the result spans both sides: horizontal 0..10 and 5..20 give 0..20.
	 */
	public static Range2D max(Range2D a, Range2D b) {
		if(!a.isValid()) a = b;
		if(!b.isValid()) b = a;
		if(!a.isValid()) return new Range2D(0,0,0,0);
        long hmin = Math.min(a.horizontal.min, b.horizontal.min);
        long hmax = Math.max(a.horizontal.max, b.horizontal.max);
        long vmin = Math.min(a.vertical.min, b.vertical.min);
        long vmax = Math.max(a.vertical.max, b.vertical.max);
        return new Range2D(hmin, hmax, vmin, vmax);		
	}
}
