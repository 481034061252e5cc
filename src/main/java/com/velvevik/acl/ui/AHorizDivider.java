/*
 * Puts the label in column 0 and a separator in column 1 that takes all the extra width, so the
 * line runs from the end of the text to the right edge. The panel is not opaque, so the parent's
 * background shows through.
 */
package com.velvevik.acl.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A section heading inside a form: the text (HTML allowed) followed by a horizontal line. */
public class AHorizDivider extends JPanel {
	private static final long serialVersionUID = 1L;

	protected final JLabel mLabel;

	public AHorizDivider(String text) {
		super(new GridBagLayout());
		setOpaque(false);
		mLabel = new JLabel(text);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		add(mLabel, c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Leaves a 6-pixel gap between the text and the line.
		c.insets = new Insets(0, 6, 0, 0);
		add(new JSeparator(JSeparator.HORIZONTAL), c);
	}

	public String getText() {
		return mLabel.getText();
	}

	public void setText(String text) {
		mLabel.setText(text);
	}
}
