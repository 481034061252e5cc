/*
 * Base for type-specific editor sections. Layout adds controls to the shared grid, populateData
 * fills them from mStep, isModified compares them, and saveData writes them back and reports
 * success.
 */
package com.velvevik.flowman.ui.editor;

import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.flowman.FlowStep;

public abstract class FlowStepSubEditor {
	protected FlowStep mStep;
	
	public FlowStepSubEditor(FlowStep step) {
		mStep = step;
	}
	
	public abstract boolean canEdit(FlowStep step);

	public abstract void layout(GridBagManager l);

	public abstract boolean isModified();

	public abstract void populateData();

	public abstract boolean saveData();
}
