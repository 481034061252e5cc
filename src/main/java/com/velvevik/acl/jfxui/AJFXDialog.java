package com.velvevik.acl.jfxui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * A Swing dialog whose content is one AJFXPanel. Subclasses return the panel from createJfxPanel
 * and call init() once the fields the panel reads are set.
 */
@SuppressWarnings("serial")
public abstract class AJFXDialog extends JDialog {

	public AJFXDialog(Window owner, String title) {
		super(owner, title);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	/** The panel shown as the whole content of the dialog. */
	protected abstract AJFXPanel createJfxPanel();

	/** Puts the panel in the dialog, starts its scene, sizes the dialog to the panel's preferred size. */
	protected void init() {
		install(this, createJfxPanel());
	}

	static void install(JDialog dlg, AJFXPanel panel) {
		dlg.getContentPane().add(panel, BorderLayout.CENTER);
		panel.init();
		dlg.pack();
		dlg.setLocationRelativeTo(dlg.getOwner());
	}
}
