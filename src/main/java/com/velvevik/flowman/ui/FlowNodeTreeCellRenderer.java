package com.velvevik.flowman.ui;

import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.flowman.FlowIcons;
import com.velvevik.flowman.FlowStep;
import com.velvevik.flowman.step.Group;
import com.velvevik.flowman.step.SeparatorGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;

/**
 * Draws a step of the flow tree: its name and icon, the step description as tooltip, a check mark
 * once the step is complete (the complete-group icon for a group), greyed when the step cannot run
 * now, and a separator group as a plain grey label.
 */
public class FlowNodeTreeCellRenderer extends ATreeCellRenderer {
	private static final long serialVersionUID = 1L;

	protected static final Color SEPARATOR_COLOR = Color.GRAY;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		setFont(tree.getFont());
		if (!(value instanceof FlowTreeNode))
			return this;
		FlowStep step = ((FlowTreeNode) value).getStep();
		if (step == null)
			return this;

		String desc = step.getDesc();
		setToolTipText(desc == null || desc.isEmpty() ? null : desc);

		if (step instanceof SeparatorGroup) {
			setIcon(null);
			setFont(tree.getFont().deriveFont(Font.ITALIC));
			if (!sel)
				setForeground(SEPARATOR_COLOR);
			return this;
		}

		// The check takes the place of the step's icon: the tree keeps the row width it measured
		// before the step ran, so a wider icon would cut the name to "...".
		if (step.getComplete() >= 1.0f) {
			setIcon(step instanceof Group ? FlowIcons.GROUP_COMPLETE : FlowIcons.CHECK);
		}
		setEnabled(step.isEnabled());
		return this;
	}
}
