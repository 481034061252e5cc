/*
 * Modal preferences dialog for the IOView. createDialog builds it, and init lays out two groups of
 * checkboxes, a bump-grid panel and OK/Cancel buttons, then fills them from the current settings.
 * Pressing OK saves the grid, writes each checkbox state as a substrate value under an "IOView."
 * key, and closes the dialog. The checkboxes are loaded from IOView.theIOView but saved to the
 * substrate of the IOView passed to createDialog.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class IOViewOptionsDlg extends ADialog
{
protected AAppView mView;

/**
 * The constructor alone builds no content; init must follow, because the grid panel and the OK
 * handler both depend on the ioView it stores.
 */
public static IOViewOptionsDlg createDialog(Window owner, IOView ioView)
{
	IOViewOptionsDlg dlg = null;
	dlg = new IOViewOptionsDlg(owner);
	dlg.init(ioView);
	return dlg;
}

/**
 * Set in init before GridPanel is created, since the panel's constructor reads the root device
 * path from it.
 */
protected IOView mIOView = null;
protected JRadioButton mPeripheralIO;
protected JCheckBox mAutoResizeDie;
protected JCheckBox mAvoidOverlap;
protected JCheckBox mManageCoreDeviceLocation;
protected JCheckBox mShowTemplateNames;
protected JCheckBox mShowInstanceNames;
protected JCheckBox mColorByPass;
protected JCheckBox mShowByDefinitionOrder;
protected JCheckBox mDisplayPinsInTechnologyOrder;
protected JCheckBox mShowTopLevelNetIcon;
protected JCheckBox mCreateDefaultNN;
protected JCheckBox mAddInterfaceNames;
protected JCheckBox mHideOutsideSubstrate;
private JCheckBox mExcludeNotEdgeAlignedCoverDevices;
private JCheckBox mExcludeNotEdgeAlignedBumpDevices;

protected GridPanel mGridPanel;

protected JButton btnClose;
protected JButton btnOk;

public IOViewOptionsDlg(Window owner) throws HeadlessException
{
	super(owner);
}

protected void init(IOView ioView)
{
	mView = OrbitIO.getCurView();
	mIOView = ioView;
	setTitle("IOView Preferences");
	setModal(true);

	GridBagManager l = new GridBagManager(getContentPane());

	l.push("Tree Look", GridBagManager.LEFT);
	mShowTemplateNames = new JCheckBox("Show Template Names");
	l.add(mShowTemplateNames);
	l.newline();
	mShowInstanceNames = new JCheckBox("Show Instance Names");
	l.add(mShowInstanceNames);
	l.newline();
	mColorByPass = new JCheckBox("Color Devices By Decoration Pass");
	l.add(mColorByPass);
	l.newline();
	mShowByDefinitionOrder = new JCheckBox("Display Devices In Definition Order");
	l.add(mShowByDefinitionOrder);
	l.newline();
	mDisplayPinsInTechnologyOrder = new JCheckBox("Display Pins In Technology File Order");
	l.add(mDisplayPinsInTechnologyOrder);
	l.newline();
	mShowTopLevelNetIcon = new JCheckBox("Show Top Level Net Name Template Icon");
	l.add(mShowTopLevelNetIcon);
	l.popNl();
	
	l.push("Automation", GridBagManager.LEFT);
	mAutoResizeDie = new JCheckBox("Auto Resize Die After Each Decorate All");
	l.add(mAutoResizeDie);
	l.newline();
	mAvoidOverlap = new JCheckBox("Adjust Interfaces to Avoid Corner Overlap When Resizing Die");
	l.add(mAvoidOverlap);
	l.newline();
	mCreateDefaultNN = new JCheckBox("Create Default Names When Cloning Devices");
	l.add(mCreateDefaultNN);
	l.newline();
	mAddInterfaceNames = new JCheckBox("Add Interface Name When Creating Default Net Name"); 
	l.add(mAddInterfaceNames);
	l.newline();
	mHideOutsideSubstrate = new JCheckBox("Hide Connections Going To Other Substrates");
	l.addNl(mHideOutsideSubstrate);
	mExcludeNotEdgeAlignedCoverDevices = new JCheckBox("Hide Not Edge Aligned Cover Devices");
	l.addNl(mExcludeNotEdgeAlignedCoverDevices);
	mExcludeNotEdgeAlignedBumpDevices = new JCheckBox("Hide Not Edge Aligned Bump Devices");
	l.addNl(mExcludeNotEdgeAlignedBumpDevices);
	l.popNl();

	// Created only after mIOView is set, because its constructor loads the grid fields from
	// mIOView's root device path.
	mGridPanel = new GridPanel();
	l.add(mGridPanel);
	l.newline();

	// OK and Cancel are right-aligned in a nested panel. Only OK gets a listener here, and both
	// buttons are passed to UIUtil.enableEscCloseDefaultMinSize.
	l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
	JButton btnOk = new JButton("OK");
	l.add(btnOk, GridBagManager.RIGHT);
	btnOk.addActionListener(mOk);

	JButton btnClose = new JButton("Cancel");
	l.add(btnClose, GridBagManager.RIGHT);
	l.pop();

	// Must come after every checkbox is created, since updateUI sets each one.
	updateUI();
	
	UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
	// pack runs first so the preferred size is computed from the laid-out content; that size then
	// becomes the minimum before the dialog is centered.
	pack();
	setMinimumSize(getPreferredSize());
	UIUtil.center(this);
}

/**
 * The grid is saved before the checkbox values. If a grid field holds text that will not parse,
 * saveGrid throws out of this handler, so no substrate value is written and the dialog stays open.
 */
protected ActionListener mOk = new ActionListener()
{
	public void actionPerformed(ActionEvent e)
	{
		mGridPanel.saveGrid();
		Substrate s = mIOView.getSubstrate();
		// Some keys differ from the checkbox names: mShowInstanceNames is stored as
		// "IOView.ShowDeviceNames" and mHideOutsideSubstrate as "IOView.HideConnectionsOutside".
		s.setValue("IOView.AutoSize", mAutoResizeDie.isSelected());
		s.setValue("IOView.AvoidOverlaps", mAvoidOverlap.isSelected());
		s.setValue("IOView.ShowDeviceNames", mShowInstanceNames.isSelected());
		s.setValue("IOView.ShowTemplateNames", mShowTemplateNames.isSelected());
		s.setValue("IOView.CreateDefaultNets", mCreateDefaultNN.isSelected());
		s.setValue("IOView.AddInterfaceNames", mAddInterfaceNames.isSelected());
		s.setValue("IOView.ColorByPass", mColorByPass.isSelected());
		s.setValue("IOView.ShowByDefinitionOrder", mShowByDefinitionOrder.isSelected());
		s.setValue("IOView.DisplayPinsInTechnologyOrder", mDisplayPinsInTechnologyOrder.isSelected());
		s.setValue("IOView.ShowTopLevelNetIcon", mShowTopLevelNetIcon.isSelected());
		s.setValue("IOView.HideConnectionsOutside", mHideOutsideSubstrate.isSelected());
		s.setValue("IOView.ExcludeNotEdgeAlignedCoverDevices", mExcludeNotEdgeAlignedCoverDevices.isSelected());
		s.setValue("IOView.ExcludeNotEdgeAlignedBumpDevices", mExcludeNotEdgeAlignedBumpDevices.isSelected());
		UIUtil.closeWindow(IOViewOptionsDlg.this);
	}
};

/**
 * Reads each setting from the static IOView.theIOView getters and mirrors it into the matching
 * checkbox. The grid fields are filled separately by GridPanel.updateGrids.
 */
protected void updateUI()
{
	boolean autoResize = IOView.theIOView.getAutoSize();
	boolean avoidOverlap = IOView.theIOView.getAvoidOverlap();
	boolean showTemplateNames = IOView.theIOView.getShowTemplateNames();
	boolean showDeviceNames = IOView.theIOView.getShowDeviceNames();
	boolean createDefault = IOView.theIOView.getCreateDefaultNetNames();
	boolean addInterfaceNames = IOView.theIOView.getAddInterfaceNames();
	boolean colorByPass = IOView.theIOView.getColorByPass();
	boolean hideOutsideSubstrate = IOView.theIOView.getHideOutsideSubstrate();
	boolean excludeNotEdgeAlignedCoverDevices = IOView.theIOView.getExcludeNotEdgeAlignedCoverDevices();
	boolean excludeNotEdgeAlignedBumpDevices = IOView.theIOView.getExcludeNotEdgeAlignedBumpDevices();
	boolean showByDefinitionOrder = IOView.theIOView.getShowByDefinitionOrder();
	boolean displayInTechnologyOrder = IOView.theIOView.getDisplayInTechnologyOrder();
	boolean showTopLevelNetIcon = IOView.theIOView.getShowTopLevelNetIcon();
	
	
    mAutoResizeDie.setSelected(autoResize);
    mAvoidOverlap.setSelected(avoidOverlap);

    mShowInstanceNames.setSelected(showDeviceNames);
    mShowTemplateNames.setSelected(showTemplateNames);
    mCreateDefaultNN.setSelected(createDefault);
    mAddInterfaceNames.setSelected(addInterfaceNames);
    
	mColorByPass.setSelected(colorByPass);
	mHideOutsideSubstrate.setSelected(hideOutsideSubstrate);
	mExcludeNotEdgeAlignedCoverDevices.setSelected(excludeNotEdgeAlignedCoverDevices);
	mExcludeNotEdgeAlignedBumpDevices.setSelected(excludeNotEdgeAlignedBumpDevices);
	mShowByDefinitionOrder.setSelected(showByDefinitionOrder);
	mDisplayPinsInTechnologyOrder.setSelected(displayInTechnologyOrder);
	mShowTopLevelNetIcon.setSelected(showTopLevelNetIcon);
}

protected class GridPanel extends JPanel
{
	/**
	 * Spacing (Dx, Dy) and origin offset (Ox, Oy) are entered in user units, plus an integer major
	 * value.
	 */
	protected JTextField mGridDx, mGridDy, mGridOx, mGridOy, mMajorGrid;

	/**
	 * Every field starts at "0" and keeps that value when updateGrids finds no grid.
	 */
	protected GridPanel()
	{
		GridBagManager l = new GridBagManager(this);
		l.pushFillX("Bump Grid for Die Substrate");
		l.add(new JLabel("X Space:"), GridBagManager.LEFT);
		mGridDx = new JTextField("0", 4);
		l.add(mGridDx, GridBagManager.LEFT);
		l.add(new JLabel("Y Space:"), GridBagManager.LEFT);
		mGridDy = new JTextField("0", 4);
		l.add(mGridDy, GridBagManager.LEFT);
		l.newline();
		l.add(new JLabel("X Offset:"), GridBagManager.LEFT);
		mGridOx = new JTextField("0", 4);
		l.add(mGridOx, GridBagManager.LEFT);
		l.add(new JLabel("Y Offset:"), GridBagManager.LEFT);
		mGridOy = new JTextField("0", 4);
		l.add(mGridOy, GridBagManager.LEFT);
		l.newline();
		l.add(new JLabel("Major Grid "), GridBagManager.LEFT);
		mMajorGrid = new JTextField("0", 4);
		l.add(mMajorGrid, GridBagManager.LEFT);
		l.newline();
		l.pushFillXRemainX();
		l.addFillX();
		l.pop();
		l.pop();
		l.newline();
		updateGrids();
	}

	class saveGridButtonAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			saveGrid();
		}

	}
	
	/**
	 * Builds a textual NamedGrid.create command and passes it to Cp.exec together with a lambda
	 * making the same call, so each field is parsed twice. Commas are stripped from the four
	 * distance fields, so "1,250.5" parses as 1250.5 and is written into the text as 1250.500000.
	 * The major field goes to Integer.parseInt as is, so "1,000" or an empty field throws
	 * NumberFormatException. The grid is always named "Pin Grid" on the root device path.
	 */
	public void saveGrid()
	{
		DevicePath dp = mIOView.getRootDevicePath();
		String cmd = String.format("NamedGrid.create (\"%s\", \"%s\", %f, %f, %f, %f, %d)",
				dp.toString(), "Pin Grid", 
				Double.parseDouble(mGridDx.getText().replace(",","")),
				Double.parseDouble(mGridDy.getText().replace(",","")),
				Double.parseDouble(mGridOx.getText().replace(",","")),
				Double.parseDouble(mGridOy.getText().replace(",","")),
				Integer.parseInt(mMajorGrid.getText())
				);
		Cp.exec(() -> 
			NamedGrid.create(dp.toString(), "Pin Grid", 
				Double.parseDouble(mGridDx.getText().replace(",","")),
				Double.parseDouble(mGridDy.getText().replace(",","")),
				Double.parseDouble(mGridOx.getText().replace(",","")),
				Double.parseDouble(mGridOy.getText().replace(",","")),
				Integer.parseInt(mMajorGrid.getText())
				), cmd);
	}
	/**
	 * Returns without touching the fields when the root path has no device template. It prefers
	 * the substrate's "Pin Grid" and falls back to "Manufacturing Grid". Each distance is
	 * converted with unit.toUser and then formatted with unit.formatUser.
	 */
	protected void updateGrids()
	{
		DeviceTemplate dt = mIOView.getRootDevicePath().getDeviceTemplate();
		if (dt==null)
			return;
		Db db = OrbitIO.getCurDb();
		Unit unit = Design.getUnit(db);
		Substrate s = dt.getSubstrate();
		NamedGrid ng = NamedGrid.get(s, "Pin Grid");
		if (ng == null)
			ng = NamedGrid.get(s, "Manufacturing Grid");
		if (ng != null)
		{
			String f = unit.formatUser(unit.toUser(ng.getGrid().getDeltaX()));
			mGridDx.setText(f);
			f = unit.formatUser(unit.toUser(ng.getGrid().getDeltaY()));
			mGridDy.setText(f);
			f = unit.formatUser(unit.toUser(ng.getGrid().getOrignX()));
			mGridOx.setText(f);
			f = unit.formatUser(unit.toUser(ng.getGrid().getOrignY()));
			mGridOy.setText(f);
			// The major value is shown as a plain integer without unit conversion.
			f = Integer.toString(ng.getMajor());
			mMajorGrid.setText(f);
		}
	}
}

}
