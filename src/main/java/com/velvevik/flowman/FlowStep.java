package com.velvevik.flowman;

import javax.swing.Action;

import org.w3c.dom.Element;

/**
 * 
 * Per the title, this is an object that represents a step of
 * a flow. It's light-weight, designed to be quickly instantiable 
 * so that steps can generally be instantiated as needed.
 * This implements <code>Action</code> so that it provide both
 * semantics it represents an activity and what to do when performed.
 *
 */
public interface FlowStep 
	extends Action
{

	String	XTAG_STEP = "step";
	String	XATR_NAME = "name";
	String	XATR_TYPE = "type";

	String	STEP_COMPLETE_KEY = "stepComplete";
	String	STEP_RESULT_KEY = "stepResult";
	
	
	FlowStep			copy(Flow toFlow);


	void				setFlow(Flow flow);

	Flow				getFlow();


	String				getName();

	String				getDesc();

	String				getHelp();

	float				getComplete();

	void				resetState();

	boolean				hasAction();

	Object				getResult();


	boolean				read(Element xe);
	boolean				write(Element xe);


}
