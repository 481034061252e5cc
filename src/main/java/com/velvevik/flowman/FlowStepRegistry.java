/*
 * Catalog of template steps, keyed by group and then by name, held in one static registry
 * instance. Registering tags the step with its name and group as Action properties, so
 * getRegisteredName can recover them from the step alone; unregistering clears those tags. Lookups
 * of unknown groups return null or empty iterators, and only put creates a group. Loading the
 * class registers the standard steps through FMUtil.
 */
package com.velvevik.flowman;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.flowman.ui.FMUtil;

import java.util.HashMap;

public class FlowStepRegistry {


	/**
	 * Static initializers run in textual order, so sRegistry exists before the static block below
	 * registers the standard steps into it.
	 */
	protected static FlowStepRegistry
		sRegistry = new FlowStepRegistry();


	public static FlowStep registerStep(String group, String name, FlowStep step) {
		return sRegistry.put(group, name, step);
	}


	public static FlowStep unregisterStep(String group, String name) {
		return sRegistry.remove(group, name);
	}


	/**
	 * Prefixed with the class name so they do not clash with other Action property keys.
	 */
	public static final String ACTIONPROPKEY_REGNAME 
			= FlowStepRegistry.class.getName() + ".name";

	public static final String ACTIONPROPKEY_REGGRP 
			= FlowStepRegistry.class.getName() + ".group";



	public static IterableIterator<String> getGroups() {
		return sRegistry.groupNames();
	}

	public static IterableIterator<FlowStep> getSteps(String group) {
		return sRegistry.steps(group);
	}


	public static String getRegisteredName(FlowStep step) {

		// null for a step never registered, or one since unregistered.
		Object o = step.getValue(ACTIONPROPKEY_REGNAME);
		if (o != null) {
			if (o instanceof String) {
				return (String)o;
			}
			return o.toString();
		}
		return null;
	}




	public static String getShortGroupName(String groupName) {
		// For example, "a.b.Steps" gives "Steps"; "Steps" with no dot and "a.b." with a trailing
		// dot come back unchanged.
		int i = groupName.lastIndexOf('.');
		if (i < 0 || i >= groupName.length()-1) {
			return groupName;
		}
		return groupName.substring(i+1);
	}


	////////////////////////////////////////////////////////////
	//
	// Impl
	//
	////////////////////////////////////////////////////////////



	protected static class Group extends HashMap<String, FlowStep> {}


	static {
		FMUtil.registerStandardSteps();
	}


	protected HashMap<String, Group>
			mGroups = new HashMap<String, Group>();



	public FlowStep put(String group, String name, FlowStep step) {
		step.putValue(ACTIONPROPKEY_REGNAME, name);
		step.putValue(ACTIONPROPKEY_REGGRP, group);

		Group g = getGroup(group, true);
		// Returns the step previously registered under that name in the group, or null.
		return g.put(name, step);
	}

	public FlowStep get(String group, String name) {
		Group g = getGroup(group, false);
		if (g == null) {
			return null;
		}
		return g.get(name);
	}

	public FlowStep remove(String group, String name) {
		Group g = getGroup(group, false);
		if (g == null) {
			return null;
		}

		FlowStep step = g.remove(name);
		if (step != null) {
			// AbstractAction.putValue with null removes the key, so getRegisteredName returns null
			// afterwards.
			step.putValue(ACTIONPROPKEY_REGNAME, null);
			step.putValue(ACTIONPROPKEY_REGGRP, null);
		}
		return step;

	}

	public IterableIterator<String> groupNames() {
		return new AIterableItr<String>(mGroups.keySet());
	}

	public IterableIterator<Group> groups() {
		return new AIterableItr<Group>(mGroups.values());
	}

	public IterableIterator<String> stepNames(String group) {
		Group g = getGroup(group, false);
		if (g == null) {
			return (IterableIterator<String>)AEmptyItr.<String>create();
		}
		return new AIterableItr<String>(g.keySet());
	}

	public IterableIterator<FlowStep> steps(String group) {
		Group g = getGroup(group, false);
		if (g == null) {
			return (IterableIterator<FlowStep>)AEmptyItr.<FlowStep>create();
		}
		return new AIterableItr<FlowStep>(g.values());
	}



	protected Group getGroup(String group, boolean create) {
		Group g = mGroups.get(group);
		// Groups emptied by remove stay in mGroups and still appear in groupNames.
		if (g == null && create) {
			g = new Group();
			mGroups.put(group, g);
		}
		return g;
	}




}
