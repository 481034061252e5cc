/*
 * Opens a dialog that assigns power and ground nets to a device path's pins through
 * DistributeNets.go. The dialog can be built by createDialog or through the AssignPwrGround
 * action, and init(dp) must run before it is shown. init builds every component and sets
 * mDevicePath, which the OK action reads. OK maps the radio choices to a style and a source, then
 * sends their key strings through Cp.exec together with the escaped path and the nets text as
 * typed. It then refreshes the explorer and the current view. The defaults are selected pins,
 * horizontal style and "vss,vdd".
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.DistributeNets;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AssignPwrGndDlg extends DbDialog {
	protected DevicePath mDevicePath;


	protected JRadioButton mBySelected;
	protected JRadioButton mByFloating;

	/**
	 * Creates the dialog for the given device path.
	 * @param	win
	 *			parent window
	 * @param	dp
	 *			device path to assign nets to
	 * @return the dialog, or null if dp is null
	 */
	public static AssignPwrGndDlg createDialog(Window win, DevicePath dp) {
		AssignPwrGndDlg dlg = null;
		if (dp == null)
			return null;
		dlg = new AssignPwrGndDlg(dp.getDb(), win);
		dlg.init(dp);
		return dlg;
	}

	/**
	 * The returned action keeps the path and builds a new dialog each time it fires.
	 */
	public static Action getAction(DevicePath path) {
		return new AssignPwrGround(path);
	}

	protected static class AssignPwrGround extends AbstractAction {
		protected final DevicePath mDevicePath;

		public AssignPwrGround(DevicePath path) {
			super("Assign Power Ground Nets...");
			mDevicePath = path;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			AssignPwrGndDlg dlg = AssignPwrGndDlg.createDialog(OrbitIO.getMainWindow(),
					mDevicePath);
			// The null check covers the case where the action was made for a null path.
			if (dlg != null)
				dlg.setVisible(true);
		}
	}

	/**
	 * Field initializers such as this one, and mOk below, run during construction before init(),
	 * so init can add buttons to the groups and wrap mOk in a JButton.
	 */
	protected ButtonGroup mSelectByGroup = new AButtonGroup();

	protected JRadioButton mHorizontalStyle;
	protected JRadioButton mVerticalStyle;
	protected JRadioButton mCheckerboardStyle;
	protected ButtonGroup mStyleGroup = new AButtonGroup();
	protected JTextField mNetsField;

	/**
	 * Creates the dialog.
	 * @param	win
	 *			parent window
	 */
	public AssignPwrGndDlg(Db db, Window win) {
		super(db, win);
	}

	/**
	 * Create the dialog components.
	 */
	protected void init(DevicePath dp) {
		setTitle(String.format("Assign Power Ground Nets (%s)", dp));
		mDevicePath = dp;

		GridBagManager	l = new GridBagManager(getContentPane());

		// Pin selection
		l.push("Pin", GridBagManager.FILLX);
		mBySelected = new JRadioButton("Selected Pins");
		mByFloating= new JRadioButton("Unconnected Pins");
		mByFloating.setToolTipText("Pin's net have not mapping to any one.");
		mSelectByGroup.add(mBySelected);
		mSelectByGroup.add(mByFloating);
		// Zero bottom and top insets keep the two radio buttons close together; the style group
		// below does the same, with insetVert(0) on the middle button.
		l.add(mBySelected, GridBagManager.LEFT.insetBottom(0));
		l.newline();
		l.add(mByFloating, GridBagManager.LEFT.insetTop(0));
		l.addFillX();
		l.pop();

		l.newline();
		l.push("Nets", GridBagManager.FILLX);
		l.add("P/G Nets:");
		mNetsField = new JTextField(10);
		mNetsField.setToolTipText("<html>Add in comma separated nets to be distributed<br>If the net does not exist, it will be created.</html>");
		l.add(mNetsField, GridBagManager.FILLX);
		l.popNl();

		// Assign style
		l.push("Assign Style", GridBagManager.FILLX);
		mHorizontalStyle = new JRadioButton("Horizontal");
		mVerticalStyle = new JRadioButton("Vertical");
		mCheckerboardStyle = new JRadioButton("Checkerboard");
		mStyleGroup.add(mHorizontalStyle);
		mStyleGroup.add(mVerticalStyle);
		mStyleGroup.add(mCheckerboardStyle);
		l.add(mHorizontalStyle, GridBagManager.LEFT.insetBottom(0));
		l.newline();
		l.add(mVerticalStyle, GridBagManager.LEFT.insetVert(0));
		l.newline();
		l.add(mCheckerboardStyle, GridBagManager.LEFT.insetTop(0));
		l.addFillX();
		l.pop();

		// OK / Close
		l.newline();
		// A leading fill pushes the OK and Close buttons to the right edge.
		l.pushFillX();
		l.addFillX();
		JButton btnOk = new JButton(mOk);
		l.add(btnOk, GridBagManager.RIGHT);
		JButton btnClose = new JButton("Close");
		l.add(btnClose, GridBagManager.RIGHT);
		l.popNl();

		// Defaults are set after layout, so an untouched dialog distributes vss and vdd
		// horizontally over the selected pins.
		mBySelected.setSelected(true);

		mHorizontalStyle.setSelected(true);
		mNetsField.setText("vss,vdd");


		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
		pack();
		UIUtil.center(this);
	}

	protected Action	mOk = new AbstractAction("OK") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The style starts as HORIZONTAL and changes only if Vertical or Checkerboard is
			// selected, so horizontal is also the result when no style button is selected.
			DistributeNets.DISTRIBUTE_STYLE style = DistributeNets.DISTRIBUTE_STYLE.HORIZONTAL;
			if (mVerticalStyle.isSelected()) {
				style = DistributeNets.DISTRIBUTE_STYLE.VERTICAL;
			}else if (mCheckerboardStyle.isSelected()) {
				style = DistributeNets.DISTRIBUTE_STYLE.CHECKERBOARD;
			}
			// The source is SELECTED unless "Unconnected Pins" is chosen.
			DistributeNets.DISTRIBUTE_SOURCE source = DistributeNets.DISTRIBUTE_SOURCE.SELECTED;
			if(mByFloating.isSelected()){
				source = DistributeNets.DISTRIBUTE_SOURCE.UNCONNECTED;
			}
			// The path is escaped so it fits inside a quoted literal in the command string, while
			// the nets text is passed exactly as typed, commas included.
			Cp.exec("com.velvevik.orbit.automation.DistributeNets.go(\"%s\",\"%s\",\"%s\",\"%s\");",mDevicePath.escapedString(),mNetsField.getText(),style.getKeyStr(),source.getKeyStr());
			// The refresh runs after the command, so the explorer and the view show the assigned
			// nets.
			DbExplorerPanel.refreshAll();
			OrbitIO.getApp().refreshCurrentView(false);
		}
	};

}
