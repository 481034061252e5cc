/*
 * Supplies a Swing action that runs a command-processor script to label terms on every substrate
 * instance of the current database.
 */
package com.velvevik.orbit.pin_label.ui;

import com.velvevik.acl.cp.Cp;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Provides user interface functionality related to PinLabelTermFactory.
 * 
 */

public class PinLabelTermFactoryUI {
	private PinLabelTermFactoryUI() {
	}

	public static Action getLabelAllSubstrateInstsAction() {
		return new AbstractAction("Labeling Terms") {
			public void actionPerformed(ActionEvent e) {
				Cp.exec("com.velvevik.orbit.automation.PinLabelTermFactory.labelAllSubstrateInsts(curDb())",
						new Object[0]);
			}

			// Also reports disabled whenever no current database exists.
			public boolean isEnabled() {
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}
		};
	}

}
