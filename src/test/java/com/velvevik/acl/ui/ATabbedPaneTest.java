package com.velvevik.acl.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

//!
//! The closable tab header is laid out row-wise by GridBagManager: the title label takes the
//! spare width (FILLX) and the close button stays at the right edge.
//!
public class ATabbedPaneTest {

	@Test
	public void closeButtonStaysAtTheRightOfAWideTab() {
		ATabbedPane tp = new ATabbedPane();
		tp.setDefaultToClosable(true);
		tp.addTab("Design", new JPanel());
		Component tc = tp.getTabComponentAt(0);
		JLabel label = null;
		JButton btn = null;
		for (Component c : ((JPanel) tc).getComponents()) {
			if (c instanceof JLabel)
				label = (JLabel) c;
			else if (c instanceof JButton)
				btn = (JButton) c;
		}
		tc.setSize(300, 30);
		((JPanel) tc).doLayout();
		assertEquals(300, btn.getX() + btn.getWidth(), "button pinned to the right edge");
		assertEquals(0, label.getX());
		assertTrue(label.getWidth() >= 300 - btn.getWidth() - 4 - 1, "label fills the rest: " + label.getWidth());
	}
}
