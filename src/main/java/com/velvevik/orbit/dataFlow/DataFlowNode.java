/*
 * Base for data-flow nodes that hold a list of typed connections: subclasses supply read, process
 * and write, and clock runs process once and then marks the node done.
 */
package com.velvevik.orbit.dataFlow;

import java.util.LinkedList;

public abstract class DataFlowNode {
	protected boolean done;
	LinkedList<DataFlowConnection> connects;
	
	abstract void read();
	abstract void write();
	abstract void process();
	
	public boolean done(){return done;}

	public DataFlowNode(){
		this.connects= new LinkedList<>();
		this.done=false;
	}
	// one clock cycle only schedule one operation
	public void clock(boolean value) {
		this.process();
		done=true;
	}
}
