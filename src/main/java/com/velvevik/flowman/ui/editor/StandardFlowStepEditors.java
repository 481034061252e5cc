/*
 * Defines the built-in sub-editors and registers them with FlowStepEditorRegistry. Simple steps
 * get action and enabled script panes, a Flow gets library and prerequisite script panes, and
 * group-like steps get a read-only list of their substeps. Each editor creates its controls in
 * layout(), so populateData, isModified and saveData depend on layout having run first. The script
 * editors show trimmed text but save what is in the pane.
 */
package com.velvevik.flowman.ui.editor;

import com.velvevik.acl.ui.ABshEditorPane;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.flowman.Flow;
import com.velvevik.flowman.FlowStep;
import com.velvevik.flowman.step.Choice;
import com.velvevik.flowman.step.Group;
import com.velvevik.flowman.step.Sequence;
import com.velvevik.flowman.step.Simple;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class StandardFlowStepEditors {
	public static void registerStandardEditors() {
		// Each key is an exact runtime class. Group, Choice and Sequence share one editor, whose
		// getStep casts the step to Group.
		FlowStepEditorRegistry.register(Flow.class, FlowPropertiesEditUI.class);
		FlowStepEditorRegistry.register(Simple.class, SimpleStepEditUI.class);
		FlowStepEditorRegistry.register(Group.class, GroupStepEditUI.class);
		FlowStepEditorRegistry.register(Choice.class, GroupStepEditUI.class);
		FlowStepEditorRegistry.register(Sequence.class,GroupStepEditUI.class);
	}
	
	/**
	 * Edits the two scripts held by a Simple step.
	 */
	public static class SimpleStepEditUI extends FlowStepSubEditor {
		protected ABshEditorPane mEditorScript;
		protected ABshEditorPane mEditorScriptEnabled;
		
		public SimpleStepEditUI(FlowStep step) {
			super(step);
		}
		
		@Override
		public boolean canEdit(FlowStep step) {
			return step instanceof Simple;
		}
		
		@Override
		public void populateData() {
			Simple step = getStep();
			String script = step.getScript();
			// Shows the script trimmed. For a stored "x = 1;\n" the pane shows "x = 1;", and
			// isModified reports no change.
			mEditorScript.setText(script.trim());
			String scriptEnabled = step.getEnabledScript();
			mEditorScriptEnabled.setText(scriptEnabled.trim());
		}
		
		@Override
		public boolean isModified() {
			Simple step = getStep();
			// Compares the pane text with the trimmed stored text, matching what populateData
			// displayed, so whitespace at the ends never counts as a change.
			return
				!mEditorScript.getText().equals(step.getScript().trim())
				||
				!mEditorScriptEnabled.getText().equals(step.getEnabledScript().trim());
		}
		
		@Override
		public boolean saveData() {
			Simple step = getStep();
			// Stores the pane text as is, without trimming.
			step.setScript(mEditorScript.getText());
			step.setEnabledScript(mEditorScriptEnabled.getText());
			return true;
		}
		
		public Simple getStep() {
			return (Simple) mStep;
		}
		
		@Override
		public void layout(GridBagManager l) {
			JLabel lbl = l.add("Action script:", GridBagManager.TOPLEFT);
			lbl.setToolTipText("The script to run when the step is activated");
			// The panes exist only after this call, so populateData before layout would fail on a
			// null field.
			mEditorScript = l.addScroll(new ABshEditorPane(), GridBagManager.FILLALL);
			l.newline();
			lbl = l.add("Enabled script:", GridBagManager.TOPLEFT);
			lbl.setToolTipText("The script to run to determine if the step is enabled (return true to enable");
			mEditorScriptEnabled = l.addScroll(new ABshEditorPane(), GridBagManager.FILLALL);
		}
	}

	/**
	 * Lists the substeps of a group for viewing only. isModified is always false and saveData
	 * always succeeds without writing anything back.
	 */
	public static class GroupStepEditUI extends FlowStepSubEditor {
		protected JList<FlowStep> mSubsteps;
		
		public GroupStepEditUI(FlowStep step) {
			super(step);
		}
		
		@Override
		public boolean canEdit(FlowStep step) {
			return step instanceof Group;
		}
		
		@Override
		public void populateData() {
			@SuppressWarnings("unchecked")
			DefaultListModel<FlowStep> lm = (DefaultListModel<FlowStep>) mSubsteps.getModel();
			// Clearing first keeps repeated populateData calls from duplicating entries.
			lm.clear();
			for (FlowStep step : getStep().getSteps())
				lm.addElement(step);
		}
		
		@Override
		public boolean isModified() {
			return false;
		}
		
		@Override
		public boolean saveData() {
			return true;
		}
		
		public Group getStep() {
			return (Group) mStep;
		}
		
		/**
		 * The super call applies the selection and focus styling. The text and tooltip are then
		 * replaced by the step's name and description instead of its toString.
		 */
		protected static class CellRenderer extends DefaultListCellRenderer {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				FlowStep step = (FlowStep) value;
				setText(step.getName());
				setToolTipText(step.getDesc());
				return this;
			}
		}
		
		@Override
		public void layout(GridBagManager l) {
			l.add("Contains:", GridBagManager.TOPLEFT);
			// populateData casts the list model back to DefaultListModel, so the model created
			// here must stay of that type.
			mSubsteps = l.addScroll(new JList<>(new DefaultListModel<FlowStep>()), GridBagManager.FILLALL);
			mSubsteps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mSubsteps.setCellRenderer(new CellRenderer());
		}
	}

	/**
	 * Edits the library and prerequisite scripts of a Flow. Display, comparison and saving work
	 * the same way as in SimpleStepEditUI.
	 */
	public static class FlowPropertiesEditUI extends FlowStepSubEditor {
		protected ABshEditorPane mEditorScriptLibrary;
		protected ABshEditorPane mEditorScriptPrereq;
		
		public FlowPropertiesEditUI(FlowStep step) {
			super(step);
		}
		
		@Override
		public boolean canEdit(FlowStep step) {
			return true;	// always can edit
		}
		
		@Override
		public void populateData() {
			Flow flow = getStep();
			String scriptLibrary = flow.getLibraryScript();
			// Shows the script trimmed. isModified compares against the same trimmed value.
			mEditorScriptLibrary.setText(scriptLibrary.trim());
			String scriptPrereq = flow.getPrereqScript();
			mEditorScriptPrereq.setText(scriptPrereq.trim());
		}
		
		@Override
		public boolean isModified() {
			Flow flow = getStep();
			return
				!mEditorScriptLibrary.getText().equals(flow.getLibraryScript().trim())
				||
				!mEditorScriptPrereq.getText().equals(flow.getPrereqScript().trim());
		}
		
		@Override
		public boolean saveData() {
			Flow flow = getStep();
			// Saves the untrimmed pane text.
			flow.setLibraryScript(mEditorScriptLibrary.getText());
			flow.setPrereqScript(mEditorScriptPrereq.getText());
			return true;
		}
		
		public Flow getStep() {
			return (Flow) mStep;
		}
		
		@Override
		public void layout(GridBagManager l) {
			JLabel lbl = l.add("Script Library:", GridBagManager.TOPLEFT);
			lbl.setToolTipText("Script to run during flow load; may define methods to be called by the flow");
			mEditorScriptLibrary = l.addScroll(new ABshEditorPane(), GridBagManager.FILLALL);
			l.newline();
			lbl = l.add("Prerequisite:", GridBagManager.TOPLEFT);
			lbl.setToolTipText("The script to run to determine if flow prerequisites are met(return false to to disable the flow");
			mEditorScriptPrereq = l.addScroll(new ABshEditorPane(), GridBagManager.FILLALL);
		}
	}

}
