/*
 * Provides a titled panel of DEF export options: a die selector and checkboxes for exporting nets
 * and synthesized devices. The die list is filled from the current database with substrate devices
 * whose template is a die or an interposer. Getters expose the choices, and getDie looks the
 * selected name up again in the current database.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class LEFDEFExportOptionsPanel extends JPanel
{
	JCheckBox mExportNets;
	JCheckBox mExportSynthesizedDevices;
	JTextField mTxtDevTmpltPrefix;
	JComboBox<String> mDieList;

	public LEFDEFExportOptionsPanel()
	{
		super();

		setBorder(BorderFactory.createTitledBorder("Def Export options"));
		GridBagManager layout = new GridBagManager(this);

		JLabel label1 = new JLabel("Die:");
		layout.add(label1, GridBagManager.LEFT);

		mDieList = new JComboBox<String>();
		layout.add(mDieList, GridBagManager.LEFT_REMAINX.noInsets());
		layout.newline();

		mExportNets = new JCheckBox("Export Nets");
		layout.add(mExportNets, GridBagManager.LEFT_REMAINX.noInsets());
		layout.newline();

		mExportSynthesizedDevices = new JCheckBox("Export Synthesized Devices");
		layout.add(mExportSynthesizedDevices, GridBagManager.LEFT_REMAINX.noInsets());
		layout.newline();
		layout.addFillY();

		populate();
	}

	protected void populate()
	{
		// Cleared first so that calling populate again does not add duplicate entries.
		mDieList.removeAllItems();
		Db db = OrbitIO.getApp().getCurrentDb();
		for (Device device : db.getObjects(Device.class))
		{
			// Only substrate devices whose template type is DIE or INTERPOSER are listed.
			if (!device.getIsSubstrate())
				continue;

			DeviceTemplate template = device.getTemplate();
			if (template.getType() != DeviceTemplate.Type.DIE && template.getType() != DeviceTemplate.Type.INTERPOSER)
				continue;

			// Devices are listed by short name, the same name getDie later looks up.
			mDieList.addItem(device.getShortName());
		}
	}

	public boolean getExportSynthesized()
	{
		return mExportSynthesizedDevices.isSelected();
	}

	public boolean getExportNets()
	{
		return mExportNets.isSelected();
	}

	public Device getDie()
	{
		// The name is resolved against whichever database is current when this runs, which may
		// differ from the one populate read; with an empty list the name is null.
		String name = (String) mDieList.getSelectedItem();
		return Device.getADeviceByName(OrbitIO.getApp().getCurrentDb(), name);
	}
}
