/*
 * Adapts a wrapped Action, returned by getBaseAction, into a flow step. Running the step runs that
 * action, records when it ran and reads the action's "_result" value as the step's result.
 * Property lookups fall back to the action's values, and enablement follows the action.
 */
package com.velvevik.flowman;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 
 * A class that implements FlowStep by proxying various 
 * implementation of actionPerformed on to a wrapped Action.
 *
 */
public abstract class AbstractActionBasedStep 
	extends AbstractFlowStep 
{

	// These methods should always be implemented to return the source action.
	public abstract Action	getBaseAction();


	public AbstractActionBasedStep() {}

	public AbstractActionBasedStep(Flow toFlow, AbstractActionBasedStep src) {
		super(toFlow, src);
	}


	protected Date		mLastPerformed = null;
	protected Object	mLastResult = null;



	@Override
	public float getComplete() {
		// Completion is all-or-nothing: 0 until actionPerformed has run a base action once, then
		// 1.
		return (mLastPerformed == null) ? 0.0f : 1.0f;
	}




	@Override
	public void resetState() {
		// Only the timestamp is cleared, so getResult still returns the previous run's value after
		// a reset.
		mLastPerformed = null;
	}



	@Override
	public Object getResult() {
		return mLastResult;
	}



	@Override
	public boolean hasAction() {
		return getBaseAction() != null;
	}



	@Override
	public void actionPerformed(ActionEvent e) {
		Action a = getBaseAction();
		if (a != null) {
			a.actionPerformed(e);
			// The timestamp and result are set only when a base action exists; with none, the step
			// stays incomplete.
			mLastPerformed = new Date();
			// The wrapped action reports its outcome by storing it under "_result"; this is read
			// after the call so it reflects this run.
			mLastResult = a.getValue("_result");
		}
	}



	@Override
	public Object[]	getKeys() {
		Object[] keys = super.getKeys();
		Action a = getBaseAction();
		// Only AbstractAction exposes getKeys, so other Action types add no keys here.
		if (a instanceof AbstractAction) {
			AbstractAction aa = (AbstractAction)a;
			Object[] actionKeys = aa.getKeys();
			if (actionKeys != null) {
				if (keys == null)
					keys = actionKeys;
				else {
					// Arrays.asList gives a fixed-size list, so the keys are copied into a
					// LinkedList before appending; a key set on both step and action appears
					// twice.
					LinkedList<Object> l = new LinkedList<Object>(Arrays.asList(keys));
					l.addAll(Arrays.asList(actionKeys));
					keys = l.toArray();
				}
			}
		}
		return keys;
	}



	@Override
	public Object getValue(String key) {
		// The step's own non-null value wins; the base action is consulted only when the step has
		// none.
		Object myVal = super.getValue(key);
		if (myVal != null)
			return myVal;
		Action a = getBaseAction();
		if (a != null)
			return a.getValue(key);
		return null;
	}



	@Override 
	public boolean isEnabled() {
		Action a = getBaseAction();
		if (a != null)
			return a.isEnabled();
		return false;
	}
	


};
