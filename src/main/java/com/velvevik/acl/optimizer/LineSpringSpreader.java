/*
 * Places objects along a one-dimensional segment so that the gaps between neighbouring edges, and
 * to each end, are at least a minimum separation. Each object has a centre mS and a width mD.
 * Callers set line, minSep and the underload mode, add objects, call relax, then read centres back
 * with getValue. relax sorts objects by centre, and the clearance and push methods rely on that
 * order because they compare an object only with its list neighbours. When the segment is too
 * short for all widths plus separations, objects are spread evenly instead of moved minimally.
 */
package com.velvevik.acl.optimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LineSpringSpreader {

	/**
	 * mS starts as the caller's centre and is overwritten in place by relaxing.
	 */
	static protected class Obj {
		Object mUserObject;
		long   mOriginalS;
		long   mMaxS;
		long   mS;
		long   mD;
	}
	
	static public enum OnUnderLoad {
		MINMOVEMENT,
		EVEN
	};
	
	
	ArrayList<Obj> mObjectList=new ArrayList<>();
	long mStart=0;
	long mEnd=0;
	long mMinSep=0;
	OnUnderLoad mOnUnderLoad=OnUnderLoad.MINMOVEMENT;
	
	
	public void onUnderLoad(OnUnderLoad oul) {
		mOnUnderLoad=oul;
	}

	/**
	 * Endpoints are stored ordered, so mStart<=mEnd whichever way they are passed.
	 */
	public void line(long start,long end) {
		if (start<end) {
			mStart=start;
			mEnd=end;
		}
		else {
			mStart=end;
			mEnd=start;				
		}
	}
	
	public void minSep(long minSep) {
		mMinSep=minSep;
	}
	
	public void addObject(Object userObject,long s,long d) {
		Obj object=new Obj();
		object.mUserObject=userObject;
		object.mS=s;
		object.mD=d;
		
		mObjectList.add(object);
	}
	
	public boolean relax() {
		// An empty list returns false; any other list returns true, because relaxLine always does.
		if (mObjectList.size()==0) return false;
		
		Collections.sort(mObjectList, new LineSorter());				
		return relaxLine();
	}
	
	/**
	 * Matches by reference, not equals; returns the first match's centre, or null if the object
	 * was never added.
	 */
	public Long getValue(Object o) {
		for (int i=0;i<mObjectList.size();i++) {
			if (mObjectList.get(i).mUserObject==o) {
				return (Long)mObjectList.get(i).mS;
			}
		}
		return null;
	}
	
	protected boolean relaxLine() {
		//   Project width of line;
		long length=mEnd-mStart;
		
		int numObj=mObjectList.size();
		
		long spaceRequired=0;
		for (int i=0;i<numObj;i++) {
			spaceRequired+=mObjectList.get(i).mD;
		}
		
		// Needs one separation before each object and one after the last. E.g. widths 10 and 10
		// with minSep 5 need 20+3*5=35.
		spaceRequired+=numObj*mMinSep+mMinSep;
		if (length<spaceRequired) {
			// EVEN stays in the field, so later relax calls also spread evenly even if the space
			// becomes sufficient.
			mOnUnderLoad=OnUnderLoad.EVEN;
		}
		
		if (mOnUnderLoad==OnUnderLoad.MINMOVEMENT) {
			relaxLineABit();			
		}
		else {
			long slack=length-spaceRequired;
			
			// E.g. length 100 and required 35 give slack 65 and sep 5+65/3=26, placing the two
			// centres at mStart+26 and mStart+52. With negative slack, sep falls below mMinSep.
			long sep=mMinSep+slack/(numObj+1);
			long start=mStart+sep;
			
			for (Obj o:mObjectList) {
				o.mS=start;
				start+=sep;
				mStart+=o.mD/2;
			}
		}
		
		return true;
	}
	
	/**
	 * The gaps telescope, so the result equals the centre at index minus mStart.
	 */
	protected long beforeSlack(int index) {
		long lastS=mStart;
		long slack=0;
		for (int i=0;i<=index;i++) {
			slack+=mObjectList.get(i).mS-lastS;
			lastS=mObjectList.get(i).mS;
		}		
		
		return slack;
	}
	
	/**
	 * The gaps telescope to mEnd minus the centre at index.
	 */
	protected long afterSlack(int index) {
		long lastS=mEnd;
		long slack=0;
		for (int i=mObjectList.size()-1;i>=index;i--) {
			slack+=lastS-mObjectList.get(i).mS;
			lastS=mObjectList.get(i).mS;
		}		
		
		return slack;
	}	
	
	/**
	 * Compares centre-to-centre distances, not edge clearances, against mMinSep, including the
	 * distances to both line ends.
	 */
	protected boolean atMinSep() {
		long lastS=mStart;
		for (int i=0;i<mObjectList.size();i++) {
			long slack=mObjectList.get(i).mS-lastS;
			if (slack<mMinSep) {
				return false;
			}
			lastS=mObjectList.get(i).mS;					
		}
		
		if ((mEnd-lastS)<mMinSep) return false;
			
		return true;
	}
	
	/**
	 * Edge gap on the low side of object i; an i equal to the size means the gap from the last
	 * object's high edge to mEnd. E.g. centres 20 and 40 with widths 10 and 6 give 40-20-3-5=12.
	 * beforeClr(i) equals afterClr(i-1).
	 */
	protected long beforeClr(int i) {
		int last=mObjectList.size();
		if (i==last) {
			return mEnd-mObjectList.get(last-1).mS-mObjectList.get(last-1).mD/2;
		}
		
		if (i==0) {
			return (mObjectList.get(i).mS-mStart-mObjectList.get(i).mD/2);
		}
		
		return (mObjectList.get(i).mS-mObjectList.get(i-1).mS-mObjectList.get(i).mD/2-mObjectList.get(i-1).mD/2);
	}
	
	/**
	 * Edge gap on the high side of object i; an i of -1 means the gap from mStart to the first
	 * object's low edge.
	 */
	protected long afterClr(int i) {
		int last=mObjectList.size();
		
		if (i==-1) {
			return (mObjectList.get(0).mS-mStart-mObjectList.get(0).mD/2);
		}
		
		if (i==(last-1)) {
			return mEnd-mObjectList.get(i).mS-mObjectList.get(i).mD/2;			
		}
		
		return (mObjectList.get(i+1).mS-mObjectList.get(i).mS-mObjectList.get(i).mD/2-mObjectList.get(i+1).mD/2);
	}
	
	//  Will compress as needed, but won't go past the end of the line
	protected boolean pushAfter(int i,long ds) {
		boolean canDo=true;
		long currentAfter=afterClr(i);		
		// After moving by ds the gap becomes currentAfter-ds, so the next object is pushed first
		// by the shortfall. E.g. gap 7, ds 4, minSep 5: the next object moves 2, leaving 7+2-4=5.
		// For the last object the gap is to mEnd, which cannot move, so false is returned, yet the
		// move still happens.
		if (currentAfter<ds+mMinSep) {
			if (i<(mObjectList.size()-1)) {
				canDo=pushAfter(i+1, ds+mMinSep-currentAfter);
			}
			else {
				canDo=false;
			}
		}
		// The clamp limits the centre only, so half the width can still reach past mEnd.
		mObjectList.get(i).mS+=ds;
		if (mObjectList.get(i).mS>mEnd) {
			mObjectList.get(i).mS=mEnd;
		}
		return canDo;
	}
	
	//  Will compress as needed, but won't go before the start of the line
	protected boolean pushBefore(int i,long ds) {
		boolean canDo=true;
		long currentBefore=beforeClr(i);		
		// Mirrors pushAfter toward mStart; a shortfall before the first object, whose gap is to
		// mStart, gives false.
		if (currentBefore<ds+mMinSep) {
			if (i>0) {
				canDo=pushBefore(i-1, ds+mMinSep-currentBefore);
			}
			else {
				canDo=false;
			}
		}
		mObjectList.get(i).mS-=ds;
		if (mObjectList.get(i).mS<mStart) {
			mObjectList.get(i).mS=mStart;
		}
		return canDo;
	}
	
	
	/**
	 * Tries strategies in turn and returns true on the first that finishes without a failed push:
	 * spreading out from the middle (only with more than two objects), a forward sweep from
	 * mStart, a backward sweep from mEnd, and a forward sweep after pinning the first centre at
	 * mStart+mMinSep. Each strategy starts from the moves made by earlier failed ones. Returns
	 * false if all fail, which relaxLine ignores.
	 */
	protected boolean relaxLineABit() {
				
		boolean canDoCenter=true;		
		boolean canDoAfter=true;
		boolean canDoBefore=true;

		if (mObjectList.size()>2) {
			canDoCenter=true;
			
			int center=mObjectList.size()/2;
			
			//  Push away from the center towards the left to make sure that we have the
			//  minimum separation between all elements.			
			for (int i=center+1;(i>0) && canDoCenter;i--) {
				if (beforeClr(i) < mMinSep) {
					if (!pushBefore(i-1, mMinSep-beforeClr(i))) {
						canDoCenter=false;
					}
				}
			}
			
			//  Push away from the center towards the right to ensure that all elements
			//  have the minimum separation
			for (int i=center;(i<mObjectList.size()-1) && canDoAfter;i++) {
				if (afterClr(i) < mMinSep) {
					if (!pushAfter(i+1, mMinSep-afterClr(i))) {
						canDoCenter=false;
					}
				}
			}	
			
			if (canDoCenter) return true;
		}		
		
		//  Pushing from the center failed or was not tried, so push forward from the start
		canDoAfter=true;
		
		// Starting at -1 first checks the gap before object 0, so the first object can be pushed
		// away from mStart.
		for (int i=-1;(i<(mObjectList.size()-1)) && canDoAfter;i++) {
			if (afterClr(i) < mMinSep) {
				if (!pushAfter(i+1, mMinSep-afterClr(i))) {
					canDoAfter=false;
				}
			}
		}
		
		if (canDoAfter) return true;
		
		
		canDoBefore=true;

		// Starting at the size first checks the gap after the last object, so it can be pushed
		// back from mEnd.
		for (int i=mObjectList.size();(i>0) && canDoBefore;i--) {
			if (beforeClr(i) < mMinSep) {
				if (!pushBefore(i-1, mMinSep-beforeClr(i))) {
					canDoBefore=false;
				}
			}
		}		
		
		if (canDoBefore) return true;
		

		
		//  We are out of space, so now fit from the start to the end.
		canDoAfter=true;
		mObjectList.get(0).mS=mStart+mMinSep;
		
		for (int i=-1;(i<(mObjectList.size()-1)) && canDoAfter;i++) {
			if (afterClr(i) < mMinSep) {
				if (!pushAfter(i+1, mMinSep-afterClr(i))) {
					canDoAfter=false;
				}
			}
		}
		
		if (canDoAfter) return true;
		
		
		return false;
	}
	
    /**
     * Sorts by ascending centre; Collections.sort is stable, so equal centres keep insertion
     * order.
     */
    public static class LineSorter implements Comparator<Obj>  
    {   
        public int compare(Obj o1, Obj o2)  
        {
        	return Long.compare(o1.mS,o2.mS);
        }
    }

	
}
