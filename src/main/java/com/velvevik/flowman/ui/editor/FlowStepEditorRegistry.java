/*
 * Maps each exact FlowStep class to the FlowStepSubEditor class that edits it. The static block
 * registers the standard editors when the class is initialized. getEditorFor creates an editor by
 * reflection through its public constructor that takes a FlowStep, and returns null when no editor
 * is registered or creation fails.
 */
package com.velvevik.flowman.ui.editor;

import com.velvevik.acl.ALog;
import com.velvevik.flowman.FlowStep;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class FlowStepEditorRegistry {
	protected static HashMap<Class<? extends FlowStep>, Class<? extends FlowStepSubEditor>> mEditors =
			new HashMap<>();
	
	static {
		StandardFlowStepEditors.registerStandardEditors();
	}
	
	@SuppressWarnings("unchecked")
	public static FlowStepSubEditor getEditorFor(FlowStep step) {
		// The lookup uses the runtime class exactly, so a subclass of a registered class finds
		// nothing unless it is registered too.
		Class<? extends FlowStepSubEditor> fseClass = mEditors.get(step.getClass());
		if (fseClass == null)
			return null;
		try {
			Constructor<? extends FlowStepSubEditor> ctor = fseClass.getConstructor(FlowStep.class);
			return ctor.newInstance(step);
		} catch (Exception e) {
			ALog.logError(e, "Unable to instantiate flow step editor '%s' for flow step of class'%s'.", fseClass.getName(), step.getClass().getName());
		}
		return null;
	}
	
	/**
	 * Registering the same step class again replaces the earlier editor class.
	 */
	public static void register(Class<? extends FlowStep> stepClass, Class<? extends FlowStepSubEditor> editorClass) {
		mEditors.put(stepClass, editorClass);
	}
}
