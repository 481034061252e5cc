package com.velvevik.flowman;

/** 
 * Performs connection between named step.
 */
public class FlowConnector {

	public static final Object FROMRESULT_ANY = "ANY";


	protected FlowStep	mFrom;
	protected Object	mFromResult;

	protected FlowStep	mTo;



}
