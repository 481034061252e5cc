/*
 * Panel with two checkboxes for net-length export options, laid out one per row under a titled
 * border. Callers read the choices through two accessors that report each box's state at the time
 * of the call.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ui.GridBagManager;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class NetLengthExportOptionsPanel
	extends JPanel{

	public NetLengthExportOptionsPanel(){

		setBorder(BorderFactory.createTitledBorder("Export options"));
		GridBagManager l = new GridBagManager(this);

		mJustSelected = new JCheckBox("Only Selected Nets");
		// Each checkbox takes the rest of the row with no insets, and newline starts the next row.
		l.add(mJustSelected, GridBagManager.LEFT_REMAINX.noInsets());
		l.newline();

		mOpenWhenFinished = new JCheckBox("Open When Finished");
		l.add(mOpenWhenFinished, GridBagManager.LEFT_REMAINX.noInsets());
		l.newline();

		l.addFillY();

	}


	//----------------------------------------------------------------------------

	/** Just export selected nets checkbox */
	JCheckBox mJustSelected;

	/** Open when finished checkbox */
	JCheckBox mOpenWhenFinished;

	//----------------------------------------------------------------------------

	/** accessor */
	public boolean getJustSelected(){
		// Reads the checkbox at call time, so it reflects any later toggling.
		return mJustSelected.isSelected();
	}

	/** accessor */
	public boolean getOpenWhenFinished(){
		return mOpenWhenFinished.isSelected();
	}

	//----------------------------------------------------------------------------
}
