package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Prompts the user for information about the nets to be unmapped from the given
 * template
 */
public class RemoveNetsUI extends DbDialog
{
	protected DeviceTemplate mDeviceTemplate;

	/**
	 * Holds Integer 1, Integer 2 or the ALL string. It is made editable later, so the selected
	 * item may also be text the user typed.
	 */
	protected JComboBox<Object> mDescendantLevels;

	/**
	 * Sentinel choice meaning every level; it is sent to the command as -1.
	 */
	protected static final String ALL = "All";

	protected JRadioButton mRbAllNets;

	protected JRadioButton mRbSpecifiedNets;

	protected JPanel mPnlNetSel;

	protected JCheckBox mCbSelNets;

	protected JCheckBox mCbSelChildren;

	protected JCheckBox mCbSelPorts;

	protected JCheckBox mCbSelConnections;

	protected JCheckBox mCbDelete;

	public static void showDialog(Component owner, DeviceTemplate dt)
	{
		new RemoveNetsUI(owner, dt).setVisible(true);
	}

	public RemoveNetsUI(Component owner, DeviceTemplate fromTemplate)
	{
		// fromTemplate must be non-null, because its Db is read here.
		super(fromTemplate.getDb(), owner);

		mDeviceTemplate = fromTemplate;
		setTitle(String.format("Remove Nets From '%s'", mDeviceTemplate.getName()));

		// //////////////////////////////////////////////////////////////////////
		// Layout the gui components
		// //////////////////////////////////////////////////////////////////////

		GridBagManager l = GridBagManager.layout(this);

		// /////////////////////////
		// Layout the 'Specify Nets' panel
		// //////////////////////////
		l.push("Specify Nets", GridBagManager.FILLX);

		// All Nets radio button
		mRbAllNets = l.add(new JRadioButton("All Nets"));
		l.newline();

		// Specified Nets radio button
		mRbSpecifiedNets = l.add(new JRadioButton("Nets that match all conditions:"));
		l.newline();

		// Put them in a button group so they're mutually exclusive
		UIUtil.groupButtons(new AbstractButton[] { mRbAllNets, mRbSpecifiedNets });

		// Sub-panel for the specified nets radio button
		mPnlNetSel = new JPanel();
		// The sub-panel holding the criteria check boxes; enableControls() enables it only while
		// "Nets that match all conditions" is selected.
		l.push(mPnlNetSel, GridBagManager.FILLX);
		{
			l.indent();

			// 'Only with selected nets' check box
			mCbSelNets = l.add(new JCheckBox("Only selected Nets"));
			l.newline();

			// 'Only belonging to selected child device(s)' check box
			l.indent();
			mCbSelChildren = l.add(new JCheckBox("Only Nets mapped to selected child devices"));
			l.newline();

			// 'Only with selected ports' check box
			l.indent();
			mCbSelPorts = l.add(new JCheckBox("Only Nets on selected pins"));
			l.newline();

			// 'Only with selected connections' check box
			l.indent();
			mCbSelConnections = l.add(new JCheckBox("Only Nets of selected connections"));

			// Stretch out
			l.addFillX();
		}
		l.pop();
		l.popNl();

		// /////////////////////////
		// Layout the 'Specify Actions' panel
		// //////////////////////////
		l.push("Specify Actions", GridBagManager.FILLX);

		// Unmap nn levels 'unmap n levels of hierarchy down from
		// '<template-name>'
		l.pushNoFill();
		l.add("Unmap ");
		Object[] descendantLevels =
			new Object[] { 1, 2, ALL };
		mDescendantLevels = l.add(new JComboBox<>(descendantLevels));
		mDescendantLevels.setSelectedItem(1);
		String s = String.format("level(s) down from '%s'", mDeviceTemplate.getName());
		l.add(s);
		l.popNl();

		// "Delete nets from '<template-name>'' check box
		mCbDelete = l.add(new JCheckBox(String.format("Delete nets from '%s'",
								mDeviceTemplate.getName())));
		l.addFillX();
		l.popNl();

		// //////////////////////////
		// Layout the 'OK' 'Cancel' buttons
		// //////////////////////////
		l.pushFillAllRemainX();
		l.addFillX();
		JButton btnOk = l.add(new JButton("OK"));
		JButton btnCancel = l.add(new JButton("Cancel"));
		UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
		l.pop();

		// Pack the dialog
		pack();

		// //////////////////////////////////////////////////////////////////////
		// Layout is complete; perform remaining initialization tasks
		// //////////////////////////////////////////////////////////////////////

		// Center the dialog box
		UIUtil.center(this);

		// Add "enable/disable the panel populated with child check boxes"
		// listener
		mRbSpecifiedNets.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				enableControls();
			}
		});

		// Add OK listener
		btnOk.addActionListener(mOk);

		// Initialize selections to defaults
		mRbAllNets.setSelected(true);

		// Editable so that any level count can be typed, not only the listed ones.
		mDescendantLevels.setEditable(true);
		// Selecting mRbAllNets does not fire the listener on mRbSpecifiedNets, so the panel's
		// initial state is set explicitly here.
		enableControls();
	}

	protected void enableControls()
	{
		UIUtil.setEnabled(mPnlNetSel, mRbSpecifiedNets.isSelected());
	}

	protected boolean validateFields()
	{
		// Validate the descendant levels list is an integer or "All"
		String levels = "" + mDescendantLevels.getSelectedItem();
		if (!levels.equals(ALL)) {
			int lvls;

			try {
				AFieldValidator.validateInt(levels, mDescendantLevels);
				// If the second parse below ever fails, lvls stays -1 and is rejected by the check
				// that follows.
				lvls = -1;
			} catch (AFieldValidator.AFieldValidationException fve) {
				return false;
			}
			// It's an integer; make sure it's positive.
			try {
				lvls = Integer.parseInt("" + mDescendantLevels.getSelectedItem());
			} catch (NumberFormatException nfe) {
				// should never get here
			}
			// Zero and negative counts are rejected; only ALL stands for unlimited.
			if (lvls <= 0) {
				mDescendantLevels.requestFocus();
				JOptionPane.showMessageDialog(mDescendantLevels,
						"One or more levels of hierarchy must be "
								+ "specified for unmapping." ,
						"Input Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Choosing specified nets with no criterion ticked would match nothing, so at least one
		// criterion is required.
		if (mRbSpecifiedNets.isSelected()) {
			if (!mCbSelChildren.isSelected() && !mCbSelNets.isSelected()
					&& !mCbSelPorts.isSelected() && !mCbSelConnections.isSelected()) {
				mRbSpecifiedNets.requestFocus();
				JOptionPane.showMessageDialog(mRbSpecifiedNets,
						"If 'Specified Nets' is selected, at lease "
								+ "one selection criteria must be selected",
						"Input Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		return true;
	}

	protected ActionListener mOk = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (!validateFields()) {
				return;
			}

			String strLvls = "" + mDescendantLevels.getSelectedItem();
			// -1 is what the command receives for ALL.
			int lvls = -1;

			if (!strLvls.equals(ALL)) {
				try {
					lvls = Integer.parseInt(strLvls);
				} catch (NumberFormatException nfe) {
					mDescendantLevels.requestFocus();
					JOptionPane.showMessageDialog(
							mDescendantLevels,
							String.format(
									"Unable to integer from parse '%s' as integer.",
									strLvls), "Parse Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			boolean delNets = mCbDelete.isSelected();

			if (lvls == 0 && !delNets) {
				JOptionPane.showMessageDialog(
						mDescendantLevels,
						"No levels of mappings are to be removed"
								+ " and no nets are to be deleted; "
								+ "therefore, there is nothing to do.", "Input Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			boolean selChildren = false;
			boolean selNets = false;
			boolean selPorts = false;
			boolean selConnections = false;

			// The criteria are sent only for the specified-nets choice. With "All Nets" they are
			// all false, even if boxes remain ticked.
			if (mRbSpecifiedNets.isSelected()) {
				selChildren = mCbSelChildren.isSelected();
				selNets = mCbSelNets.isSelected();
				selPorts = mCbSelPorts.isSelected();
				selConnections = mCbSelConnections.isSelected();
			}

			Object res = Cp.exec(
					"com.velvevik.orbit.cmd.DeviceTemplateCmd.removeNets(curDb(), \"%s\", %d, %s, %s, %s, %s, %s)",
					mDeviceTemplate.getKeyStr(), lvls, delNets, selChildren, selNets, selPorts,
					selConnections);
			// A result of 0 or less keeps the dialog open. A null result is treated as success and
			// logged as an unknown count.
			if (res != null && (Integer) res <= 0) {
				return;
			}

			UIUtil.closeWindow(RemoveNetsUI.this);
			ALog.logInfo("%s nets removed from '%s'.", (res != null ? res : "Unknown number of"),
					mDeviceTemplate.getName());
		}
	};
}
