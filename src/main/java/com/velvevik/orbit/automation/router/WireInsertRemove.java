package com.velvevik.orbit.automation.router;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;

import java.util.Collections;
import java.util.LinkedList;

// Class for handling when new wire shapes are added to a connection
public class WireInsertRemove {
	SingleLayerRouter slr;
	SingleLayerRouter.Aisle a;

	/**
	 * Must be called before addWire, which reads slr.mFloodableNodes.
	 */
	public void setSingleLayerRouter(SingleLayerRouter slr) {
		this.slr = slr;

	}

	public void addWire(Wire w) {
		APath path;
		
		path = w.getPath();
		LinkedList<FloodableNode> fns;
		LinkedList<FloodableNode> allFns = new LinkedList<FloodableNode>();
		FloodableNode fn;
		FloodableNode lastNode;
		FloodableNode nextNode;
		
		ALog.logInfo("after");
		for (ALine l : path.getLines()){
			// find the nodes that overlay with this segment
			l.extendEnds(2L);
			fns = new LinkedList<FloodableNode>();
			// this is the nodes of the wire segment, not the net
			for (FloodableNode dn : slr.mFloodableNodes){
				dn.deriveSpan();
				if (dn.mId == 0x45C){
				}
				if (dn.span != null && dn.span.intersects(l)){
					fns.add(dn);
				}					
			}
			// Sorted per segment, then appended in that order; nodes already found on an earlier
			// segment keep their first position.
			Collections.sort(fns, new SingleLayerRouter.IntersectionSorter(l));
			for (FloodableNode fn2 : fns){
				if (!allFns.contains(fn2)){
					allFns.add(fn2);
				}
			}					
		}
		
		int size = allFns.size();
		int idx = 0;
		// Logs each collected node's index and id in path order.
		while (idx < size){
			fn = allFns.get(idx);
			if (idx > 0){
				lastNode = allFns.get(idx - 1);
			} else {
				lastNode = null;
			}
			if (idx < size - 1){
				nextNode = allFns.get(idx + 1);
			} else {
				nextNode = null;
			}
			ALog.logInfo(idx + " " + fn.mId);
			idx++;
		}
	}	
}
