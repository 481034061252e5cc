/*
 * Reduces crossings among a set of line segments by greedily exchanging the second endpoints of
 * crossing pairs that share a swap group, carrying a client object along with each exchange.
 * Callers add lines with addLine, run optimize, then read each line's WasIs through getChanges. In
 * that record, "was" keeps the object given at add time and "is" holds the object now attached to
 * the line. Crossings are counted over every pair, whatever its group.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.ALog;
import com.velvevik.acl.edaMgrs.WasIs;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class LineCrossingOptimizer<TSWAP> {
	/**
	 * Pairs a segment with its swap record and group; swap edits mLine in place and exchanges the
	 * "is" objects.
	 */
	protected static class ClientLine<E> {
		protected ALine mLine=new ALine();		
		protected WasIs<E> mWasIs=new WasIs<>();
		protected String mSwapGroup;
		
		public WasIs<E> getWasIs() {
			return mWasIs;
		}		
	}
	
	protected ArrayList<ClientLine<TSWAP>> mLines=new ArrayList<>();
	protected int mIndex;
	
	
	
	public void addLine(ALine l,TSWAP swapObj,String swapGroup) {
		addLine(l,null,swapObj,swapGroup);
	}

	/**
	 * Was and is start equal and only swap changes is, so a line never swapped reports the same
	 * object for both.
	 */
	public void addLine(ALine l, TSWAP swapObjBase,TSWAP swapObj,String swapGroup) {
		ClientLine<TSWAP> fl=new ClientLine<>();
		fl.mLine.set(l);
		fl.mWasIs.setBase(swapObjBase);
		fl.mWasIs.setIs(swapObj);
		fl.mWasIs.setWas(swapObj);
		fl.mSwapGroup=swapGroup;
		mLines.add(fl);
	}	
	
	/**
	 * 
	 * Perform an optimization to reducing the number of line-line crossings.
	 * @return Returns true if the number of crossings was reduced, and false otherwise.
	 */
	public boolean optimize() {
		final boolean retValue;
		
		boolean improved=false;

		int costBefore=(int)cost();
		
		// Each pass that returns true has strictly lowered the integer crossing count, which
		// cannot go below zero, so the loop ends; e.g. 5 starting crossings allow at most 5
		// improving passes.
		while (oneGreedyPass()) {
			improved=true;
		}

		int costAfter=(int)cost();

		ALog.logInfo("Starting crosses: "+costBefore+"   Ending Crosses: "+costAfter);
		
        retValue=improved;
		return retValue;
	}
	
	/**
	 * Writes each segment as two "x,y" lines followed by a blank line, replacing any existing
	 * file; I/O failures are logged, not thrown.
	 */
	protected void generateExcelFile(String fileName) {
		new File(fileName).delete();
		try (BufferedWriter out=new BufferedWriter(new FileWriter(fileName))) {
			int size=mLines.size();
			
			for (int i=0;i<size;i++) {
				ALine li=mLines.get(i).mLine;
				long x0=li.getP0().getX();
				long y0=li.getP0().getY();
				
				long x1=li.getP1().getX();
				long y1=li.getP1().getY();
				
				out.write(x0+","+y0);
				out.newLine();
				out.write(x1+","+y1);
				out.newLine();
				out.newLine();
			}			
		}
		catch (IOException e) {
			ALog.logError(e);
		}		
	}
	
	/**
	 * Visits each pair i<j once in index order and swaps those in the same group that currently
	 * cross, so later pairs see endpoints already moved by earlier swaps. Returns true only when
	 * the total count dropped; a pass that leaves it equal or raises it returns false, and its
	 * swaps are kept.
	 */
	public boolean oneGreedyPass() {
		double costBefore=cost();		
		
		int size=mLines.size();
		for (int i=0;i<size;i++) {
			for (int j=i+1;j<size;j++) {
				// Calls equals on line i's group, so every group must be non-null.
				if (mLines.get(i).mSwapGroup.equals(mLines.get(j).mSwapGroup)) {				
					ALine li=mLines.get(i).mLine;
					ALine lj=mLines.get(j).mLine;
					
					if (li.intersects(lj)) {
						swap(i, j);
					}
				}
			}
		}
		
		double costAfter=cost();
		return (costAfter<costBefore);
	}
	
	/**
	 * Exchanges P1 of the two lines, leaving P0 fixed, and exchanges their "is" objects so each
	 * object follows its endpoint. E.g. (0,0)-(10,10) and (0,10)-(10,0) cross; after the swap they
	 * become (0,0)-(10,0) and (0,10)-(10,10).
	 */
	public void swap(int i,int j) {

		ALine li=mLines.get(i).mLine;
		ALine lj=mLines.get(j).mLine;

        
        APoint2D temp=new APoint2D(li.getP1());
        li.setP1(lj.getP1());
        lj.setP1(temp);
		
        ClientLine<TSWAP> flI=mLines.get(i);
        ClientLine<TSWAP> flJ=mLines.get(j);
        
		TSWAP t=flI.getWasIs().getIs();
		flI.getWasIs().setIs(flJ.mWasIs.getIs());
		flJ.getWasIs().setIs(t);
	}

	
	//  Number of pairwise line crossings.
	public double cost() {
		double cost=0;
		
		int size=mLines.size();
		for (int i=0;i<size;i++) {
			ALine lI=mLines.get(i).mLine;
			for (int j=i+1;j<size;j++) {
				ALine lJ=mLines.get(j).mLine;
				if (lI.intersects(lJ)) {
					cost+=1.0;
				}
			}
		}
		
		return cost;
	}
	
	/**
	 * Walks the outer optimizer's mLines in insertion order; its own mIndex shadows the
	 * optimizer's field.
	 */
	public class PairWasIsIterator implements Iterator<WasIs<TSWAP>> {
		int mIndex=0;
		
		@Override
		public boolean hasNext() {
			return (mIndex<mLines.size());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public WasIs<TSWAP> next() {
			return mLines.get(mIndex++).mWasIs;
		}
		
	}
	
	private class PairWasIsIterable implements Iterable<WasIs<TSWAP>> {
		protected PairWasIsIterator mItr;
		
		public PairWasIsIterable() {
		}
		
		@Override
		public Iterator<WasIs<TSWAP>> iterator() {
			mItr=new PairWasIsIterator();
			return mItr;
		}		
	}	
	
	/**
	 * Each call, and each iterator() on the result, starts a fresh walk from the first line.
	 */
	public Iterable<WasIs<TSWAP>> getChanges() {
		return new PairWasIsIterable();
	}
}
