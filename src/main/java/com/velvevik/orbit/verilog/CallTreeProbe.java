package com.velvevik.orbit.verilog;

// Provide feedback about CallTree one traces a signal.
// This interface is called by the CallTree.trace method.

public interface CallTreeProbe {
	// Subclass can be called as the calltree.trace is called.
	// The subclass provides information to the calltree about how the trace went.
	// Once can implement such things as: the number of dangling pins, etc.
	// Or to change the reference in the deviceconnection to a device.
	public void visit(Object deviceObj, String nodeName, String pinName, String refpinName,String path,boolean leaf);
	
}
