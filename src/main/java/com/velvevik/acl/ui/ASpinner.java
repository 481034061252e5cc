/*
 * A panel of up and down arrow buttons, either side by side or stacked. Callers attach listeners
 * and tooltips to each button separately, and enabling or disabling the panel does the same to
 * both.
 */
package com.velvevik.acl.ui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/** A pair of arrow buttons (up and down), e.g. to move the selected row of a list. */
public class ASpinner extends JPanel {
	private static final long serialVersionUID = 1L;

	public enum SpinnerLayout {
		/** The buttons side by side. */
		HORIZONTAL,
		/** Up above down. */
		VERTICAL
	}

	protected final JButton mBtnUp = new BasicArrowButton(SwingConstants.NORTH);
	protected final JButton mBtnDown = new BasicArrowButton(SwingConstants.SOUTH);

	public ASpinner() {
		this(SpinnerLayout.VERTICAL);
	}

	public ASpinner(SpinnerLayout layout) {
		// Side by side: one row with a 2 px gap; stacked: two rows with a 1 px gap.
		super(layout == SpinnerLayout.HORIZONTAL ? new GridLayout(1, 2, 2, 0) : new GridLayout(2, 1, 0, 1));
		setOpaque(false);
		// Stacked buttons are 10 px tall, so the pair takes 21 px, near the 18 px height of the
		// side-by-side pair.
		Dimension d = new Dimension(18, layout == SpinnerLayout.HORIZONTAL ? 18 : 10);
		for (JButton b : new JButton[] { mBtnUp, mBtnDown }) {
			b.setPreferredSize(d);
			// Not focusable, so pressing an arrow leaves keyboard focus on the component that had
			// it.
			b.setFocusable(false);
			add(b);
		}
	}

	public void addUpActionListener(ActionListener l) {
		mBtnUp.addActionListener(l);
	}

	public void addDownActionListener(ActionListener l) {
		mBtnDown.addActionListener(l);
	}

	public void setUpToolTip(String tip) {
		mBtnUp.setToolTipText(tip);
	}

	public void setDownToolTip(String tip) {
		mBtnDown.setToolTipText(tip);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// JPanel.setEnabled does not pass the state on to child components, so both buttons are
		// set here.
		super.setEnabled(enabled);
		mBtnUp.setEnabled(enabled);
		mBtnDown.setEnabled(enabled);
	}
}
