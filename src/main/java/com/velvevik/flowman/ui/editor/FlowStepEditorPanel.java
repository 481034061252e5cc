/*
 * Edits the fields shared by every FlowStep (name, description, help text and icon) and hands
 * type-specific fields to a FlowStepSubEditor taken from FlowStepEditorRegistry. The constructor
 * builds the grid, lets the sub-editor append its rows to the same GridBagManager, then fills all
 * controls from the step. saveData writes the controls back into the step's Action values and
 * returns whatever the sub-editor's save returns. The icon is only carried through the label,
 * since no control here changes it.
 */
package com.velvevik.flowman.ui.editor;

import com.velvevik.acl.ui.AUiStandards;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.flowman.FlowStep;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

public class FlowStepEditorPanel extends JPanel {
	protected FlowStep mStep;
	
	protected JLabel mTypeLabel;
	protected JTextField mTxtName;
	protected JTextField mTxtDesc;
	protected JTextPane mTxtHelp;
	protected FlowStepSubEditor mSubEditor;
	
	public FlowStepEditorPanel(FlowStep step) {
		mStep = step;
		
		GridBagManager l = GridBagManager.layout(this);
		l.add("Type:");
		mTypeLabel = l.add(step.getClass().getSimpleName());
		l.newline();
		l.add("Name:");
		mTxtName = l.add(new JTextField(AUiStandards.getColumnsId()), GridBagManager.FILLX);
		l.newline();
		l.add("Description:");
		mTxtDesc = l.add(new JTextField(), GridBagManager.FILLX);
		l.newline();
		
		l.add("Help:", GridBagManager.TOPLEFT);
		mTxtHelp = new JTextPane();
		JScrollPane spHelp = new JScrollPane(mTxtHelp,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		l.add(spHelp, GridBagManager.FILLX);
		Dimension d = spHelp.getPreferredSize();
		// Doubles the default preferred height of the help pane so it shows more than one line.
		spHelp.setPreferredSize(new Dimension(d.width, d.height * 2));
		l.newline();
		
		// Returns null when the step's exact class has no registered editor or the editor cannot
		// be instantiated.
		mSubEditor = FlowStepEditorRegistry.getEditorFor(mStep);
		// fall back to a sub-editor that adds no fields
		if (mSubEditor == null)
			mSubEditor = new NonEditingSubEditor(mStep);
		mSubEditor.layout(l);
		l.newline();
		
		// Runs after the sub-editor rows are added, so the minimum size includes them.
		setMinimumSize(getPreferredSize());
		
		// Must follow layout, because the sub-editor creates its controls inside layout().
		populateData();
	}

	public FlowStep getFlowStep() {
		return mStep;
	}
	
	public boolean isModified() {
		if (!mTxtName.getText().equals(mStep.getName()))
			return true;
		if (!mTxtDesc.getText().equals(mStep.getDesc()))
			return true;
		if (!mTxtHelp.getText().equals(mStep.getHelp()))
			return true;
		// Compares by reference, so only a different Icon object counts as a change.
		if (mTypeLabel.getIcon() != mStep.getValue(Action.SMALL_ICON))
			return true;
		return mSubEditor.isModified();
	}
	
	public boolean saveData() {
		mStep.putValue(Action.NAME, mTxtName.getText());
		mStep.putValue(Action.SHORT_DESCRIPTION, mTxtDesc.getText());
		mStep.putValue(Action.LONG_DESCRIPTION, mTxtHelp.getText());
		mStep.putValue(Action.SMALL_ICON, mTypeLabel.getIcon());
		// The common values are written and the flow marked dirty before the sub-editor saves, so
		// they stay written even if the sub-editor then returns false.
		if (mStep.getFlow() != null)
			mStep.getFlow().setDirty(true);
		
		return mSubEditor.saveData();
	}

	protected void populateData() {
		mTxtName.setText(mStep.getName());
		mTxtDesc.setText(mStep.getDesc());
		mTxtHelp.setText(mStep.getHelp());
		mTypeLabel.setIcon((Icon)mStep.getValue(Action.SMALL_ICON));
		
		mSubEditor.populateData();
	}
	
	/**
	 * Stands in for unregistered step types: it adds no rows, never reports changes and always
	 * saves successfully.
	 */
	protected static class NonEditingSubEditor extends FlowStepSubEditor {
		public NonEditingSubEditor(FlowStep step) {
			super(step);
		}
		
		@Override
		public boolean canEdit(FlowStep step) {
			return true;
		}
		
		@Override
		public void populateData() {
		}
		
		@Override
		public boolean isModified() {
			return false;
		}
		
		@Override
		public boolean saveData() {
			return true;
		}
		
		@Override
		public void layout(GridBagManager l) {
		}
	}
}
