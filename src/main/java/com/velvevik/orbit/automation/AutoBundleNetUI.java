/*
 * Holds the auto-bundle settings in static fields, shows them in one lazily built Swing panel, and
 * runs the bundling engine through scripted Cp.exec commands. refreshUI copies the static values
 * into the widgets, and applyUI copies the widget state back. Every go overload calls applyUI
 * first, so the values on screen replace earlier ones. Each go then opens a DbTransaction, creates
 * the script variable _autoBundleEngine, passes all options with setOptions and
 * setOptimizeFreeEnd, and feeds in devices or pins where the overload takes them. Finally it calls
 * an engine run method and returns its Integer result.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class AutoBundleNetUI {
	public static final String DEFAULT_PIN_PROXIMITY = "1000";
	public static final String DEFAULT_MIN_RAT_NETS = "8";
	public static final String DEFAULT_AUTO_BUNDLENAME="bundle";
	public static final String DEFAULT_WIRE_WIDTH ="20";
	public static final String DEFAULT_WIRE_CLEARANCE ="20";
	public static final String DEFAULT_POWERNET_SIZE = "50";
	public static final boolean DEFAULT_ALLOW_SAME_DEVICE = false;
	public static final boolean	 DEFAULT_IGNORE_POWER_PIN = true;
	public static final boolean DEFAULT_IGNORE_TOPMOSTNET_NAME = true;
	public static final boolean DEFAULT_MUST_IN_INTERFACE = false;
	
	/**
	 * Matches a name that starts with one of the listed power or ground words, or with + digits v,
	 * followed by anything. For example VDD1 and +5v_core match. Lower- and upper-case spellings
	 * are listed separately, so with default Java matching a mixed-case name like Gnd does not
	 * match.
	 */
	public static final String	 DEFAULT_IGNORE_PIN_NAME_REGEX = "(power|pwr|ground|gnd|vcc|vss|vdd|GND|VCC|VSS|VDD|\\+\\d+v)(.*)";
	/**
	 * 0 selects the Fixed path-direction button and any other value selects Free.
	 */
	public static final int DEFUALT_BUNDLE_PATH_DIR =0;
	public static final boolean DEFAULT_OPT_FREE_END=false;


	/**
	 * These settings are shared by every caller of this class. The numeric ones stay as the text
	 * that was typed, and go() passes them quoted to setOptions, so this class never parses them.
	 */
	private static String PIN_PROXIMITY = DEFAULT_PIN_PROXIMITY;
	private static String MIN_RAT_NETS =DEFAULT_MIN_RAT_NETS;
	private static String AUTO_BUNDLENAME=DEFAULT_AUTO_BUNDLENAME;
	private static String WIRE_WIDTH =DEFAULT_WIRE_WIDTH;
	private static String WIRE_CLEARANCE =DEFAULT_WIRE_CLEARANCE;
	private static String POWERNET_SIZE =DEFAULT_POWERNET_SIZE;
	private static boolean ALLOW_SAME_DEVICE = DEFAULT_ALLOW_SAME_DEVICE;
	private static boolean IGNORE_POWER_PIN = DEFAULT_IGNORE_POWER_PIN;
	private static boolean IGNORE_TOPMOSTNET_NAME = DEFAULT_IGNORE_TOPMOSTNET_NAME;
	private static boolean MUST_IN_INTERFACE = DEFAULT_MUST_IN_INTERFACE;
	private static String IGNORE_PIN_NAME_REGEX = DEFAULT_IGNORE_PIN_NAME_REGEX;
	private static int BUNDLE_PATH_DIR = DEFUALT_BUNDLE_PATH_DIR;
	/**
	 * No widget reads or writes this flag; go() passes its current value as the last setOptions
	 * argument.
	 */
	private static boolean CORNER_DRILLOUT = false;
	private static boolean OPT_FREE_END = DEFAULT_OPT_FREE_END;

	
	/**
	 * Built once and then reused: every later createAutoBundlePanel call returns this same
	 * instance, so the widget fields below also exist only once.
	 */
	private static JPanel mPreferencePanel =null;

	private static JTextField mIgnorePinNameRegex;
	private static JTextField mProximityField;
	private static JTextField mRatField;
	private static JTextField mClrField;
	private static JTextField mWidthField;
	private static JTextField mNameField;
	private static JTextField mPowerNetSizeField;
	
	private static JRadioButton mPathFromBtn;
	private static JRadioButton mPathToBtn;
	private static JCheckBox mSameDeviceCB;
	private static JCheckBox	mIgnorePowerPinCB;
	private static JCheckBox mIgnoreTopmostNetNameCB;
	private static JCheckBox	mMustInInterfaceCB;
	private static JCheckBox mOptimizeFreeEndCB;
	
	/**
	 * Returns the cached panel if it is already built. Otherwise it creates the widgets, lays out
	 * the two option groups and the buttons, and ends with refreshUI so the widgets show the
	 * current static settings.
	 */
	protected static JPanel createAutoBundlePanel() {
		if (mPreferencePanel != null)
			return mPreferencePanel;
		mPreferencePanel = new JPanel();

		GridBagManager gbm = new GridBagManager(mPreferencePanel);
		
		mProximityField = new JTextField(10);
		mRatField = new JTextField(10);
		mRatField.setToolTipText("Minimum Connection Count");
		mSameDeviceCB = new JCheckBox("Allow on the same device");
		mIgnorePowerPinCB = new JCheckBox("Ignore power pin");
		mIgnoreTopmostNetNameCB = new JCheckBox("Ignore topmost net name");
		mMustInInterfaceCB = new JCheckBox("<html>Must be in the same interface<font color='gray'>(ignore connection count, pin proimity)</font>.</html>");		
		mIgnorePinNameRegex = new JTextField(10);
		mPowerNetSizeField = new JTextField(10);

		// Rows added between this push and the matching pop form the pin-group section; newline
		// starts the next row.
		gbm.push("Pin Group Options", GridBagManager.FILLALL);
		gbm.add("Minimum Count:", mRatField, GridBagManager.LEFT);
		gbm.newline();
		gbm.add("Pin Proximity:", mProximityField, GridBagManager.LEFT);
		gbm.newline();
		gbm.add("Connection Filter:", mSameDeviceCB, GridBagManager.LEFT.insetVert(0));
		gbm.newline();
		gbm.indent();
		gbm.add(	mIgnorePowerPinCB,		GridBagManager.LEFT.insetVert(0));
		gbm.newline();
		
		gbm.indent();
		gbm.add(mIgnoreTopmostNetNameCB, GridBagManager.LEFT.insetVert(0));
		// The regex field sits on the same row as the topmost-net checkbox, and refreshUI enables
		// it only if that box is selected when the refresh runs.
		gbm.add(mIgnorePinNameRegex,	GridBagManager.LEFT.insetVert(0));
		gbm.newline();
		gbm.add("Power Net Size:", mPowerNetSizeField, GridBagManager.LEFT);
		gbm.newline();
		gbm.add(mMustInInterfaceCB,GridBagManager.LEFT.width(3));
		

		gbm.addFillX();
		gbm.addFillY();
		gbm.pop();
		gbm.newline();

		mClrField = new JTextField(10);
		mWidthField = new JTextField(10);

		
		mNameField= new JTextField(10);
		
		mPathFromBtn = new JRadioButton("Fixed");
		mPathToBtn = new JRadioButton("Free");
		mOptimizeFreeEndCB = new JCheckBox("Optimize Free End");
		
		// Grouping makes Fixed and Free mutually exclusive, which applyUI relies on when it maps
		// them to 0 and 1.
		ButtonGroup gp = new ButtonGroup();
		gp.add(mPathFromBtn);gp.add(mPathToBtn);
		
		gbm.push("Bundle Options", GridBagManager.FILLX);
		
		gbm.add("Wire Width:", mWidthField, GridBagManager.LEFT);
		gbm.newline();
		gbm.add("Wire Clearance:", mClrField, GridBagManager.LEFT);
		gbm.newline();
		
		gbm.add("Prefix Name:", mNameField, GridBagManager.LEFT);
		gbm.newline();
		
		gbm.add("Path Direction:", mPathFromBtn, GridBagManager.LEFT.insetVert(0));
		gbm.newline();
		gbm.indent();
		gbm.add(mPathToBtn, GridBagManager.LEFT.insetVert(0));
		gbm.add("selected pins", GridBagManager.LEFT.insetVert(0));
		gbm.newline();
		
		gbm.add("Optimization:", mOptimizeFreeEndCB);
		gbm.addFillX();
		
  
		gbm.newline();
		
		gbm.pop();
		gbm.newline();
		
		JButton restoreButton = new JButton(restoreSettingAction);
		JButton createByPin = new JButton(createBySelectionAction);
		JButton createByDesign = new JButton(createByDesignAction);
		// Both create buttons trigger the same no-argument go(); the design button starts
		// disabled.
		createByDesign.setEnabled(false);

		gbm.add(restoreButton, GridBagManager.LEFT_REMAINX);
		gbm.newline();
		
		gbm.push(GridBagManager.RIGHT_REMAINX);
		
		
		gbm.add(createByPin, GridBagManager.RIGHT);
		gbm.add(createByDesign, GridBagManager.RIGHT);

		gbm.pop();

		gbm.newline();
		
		refreshUI();
		
		
		return mPreferencePanel;
	}
	
	/**
	 * Each call adds one more close listener to the given dialog and then returns the shared
	 * panel. windowClosed fires once the dialog is disposed, so closing it stores the widget
	 * values into the statics.
	 */
	public static JPanel createAutoBundlePanel(JDialog dialog) {
		
		// settings are applied when the dialog closes
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				applyUI();
			}
		});
		
		return createAutoBundlePanel();
	}
	
	/**
	 * Pushes the static settings into the widgets. It dereferences every widget field, so it must
	 * only run after createAutoBundlePanel has built them.
	 */
	public static void refreshUI() {
		mProximityField.setText(PIN_PROXIMITY);
		mRatField.setText(MIN_RAT_NETS);
		mNameField.setText(AUTO_BUNDLENAME);
		mWidthField.setText(WIRE_WIDTH);
		mClrField.setText(WIRE_CLEARANCE);
		mPowerNetSizeField.setText(POWERNET_SIZE);
		mSameDeviceCB.setSelected(ALLOW_SAME_DEVICE);
		mIgnorePowerPinCB.setSelected(IGNORE_POWER_PIN);
		mIgnoreTopmostNetNameCB.setSelected(IGNORE_TOPMOSTNET_NAME);
		mMustInInterfaceCB.setSelected(MUST_IN_INTERFACE);
		mIgnorePinNameRegex.setEnabled(mIgnoreTopmostNetNameCB.isSelected());
		mIgnorePinNameRegex.setText(IGNORE_PIN_NAME_REGEX);
		// Example: BUNDLE_PATH_DIR 0 checks Fixed, and 1 checks Free; selecting one button in the
		// group clears the other.
		if (BUNDLE_PATH_DIR == 0)
			mPathFromBtn.setSelected(true);
		else
			mPathToBtn.setSelected(true);
		mOptimizeFreeEndCB.setSelected(OPT_FREE_END);
		mPreferencePanel.revalidate();
		mPreferencePanel.repaint();
	}
	
	/**
	 * Builds the panel first when needed so the reads below find widgets. A freshly built panel
	 * already holds the statics through refreshUI, so in that case the same values are written
	 * back.
	 */
	public static void applyUI() {
		if (mPreferencePanel == null) 
			createAutoBundlePanel();
		PIN_PROXIMITY = mProximityField.getText();
		MIN_RAT_NETS = mRatField.getText();
		AUTO_BUNDLENAME = mNameField.getText();
		WIRE_WIDTH = mWidthField.getText(); 
		WIRE_CLEARANCE = mClrField.getText();
		POWERNET_SIZE = mPowerNetSizeField.getText();
		ALLOW_SAME_DEVICE = mSameDeviceCB.isSelected();
		IGNORE_POWER_PIN = mIgnorePowerPinCB.isSelected();	
		IGNORE_TOPMOSTNET_NAME = mIgnoreTopmostNetNameCB.isSelected();	
		MUST_IN_INTERFACE = mMustInInterfaceCB.isSelected();
		// The regex text is only taken while the checkbox is selected. With the box cleared, the
		// previous IGNORE_PIN_NAME_REGEX is kept and shows again at the next refresh.
		if (mIgnoreTopmostNetNameCB.isSelected())
			IGNORE_PIN_NAME_REGEX = mIgnorePinNameRegex.getText();
		
		// Fixed maps to 0 and anything else to 1. Because the buttons are grouped and refreshUI
		// always selects one of them, the else branch means Free.
		if (mPathFromBtn.isSelected())
			BUNDLE_PATH_DIR =0;
		else 
			BUNDLE_PATH_DIR =1;
		
		OPT_FREE_END = mOptimizeFreeEndCB.isSelected();
	}
	
	protected static ActionListener	 applySettingAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			applyUI();
		}
	};
	
	/**
	 * Resets every setting that has a DEFAULT_ constant and refreshes the widgets. The reset
	 * values reach the engine because go() calls applyUI, which reads them back from the refreshed
	 * widgets.
	 */
	protected static Action restoreSettingAction = new AbstractAction ("Restore Defaults") {
		@Override
		public void actionPerformed(ActionEvent e) {
			PIN_PROXIMITY = DEFAULT_PIN_PROXIMITY;
			MIN_RAT_NETS =DEFAULT_MIN_RAT_NETS;
			AUTO_BUNDLENAME=DEFAULT_AUTO_BUNDLENAME;
			WIRE_WIDTH =DEFAULT_WIRE_WIDTH;
			WIRE_CLEARANCE =DEFAULT_WIRE_CLEARANCE;
		 
			ALLOW_SAME_DEVICE = DEFAULT_ALLOW_SAME_DEVICE;
			IGNORE_POWER_PIN = DEFAULT_IGNORE_POWER_PIN;
			IGNORE_TOPMOSTNET_NAME = DEFAULT_IGNORE_TOPMOSTNET_NAME;
			IGNORE_PIN_NAME_REGEX = DEFAULT_IGNORE_PIN_NAME_REGEX;
			BUNDLE_PATH_DIR = DEFUALT_BUNDLE_PATH_DIR;
			POWERNET_SIZE = DEFAULT_POWERNET_SIZE;
			MUST_IN_INTERFACE = DEFAULT_MUST_IN_INTERFACE;
			OPT_FREE_END = DEFAULT_OPT_FREE_END;
			refreshUI();
		}
	};

	protected static Action
	createBySelectionAction=  new AbstractAction("Create by selected pins", OrbitIcons.ROUTE_EDIT) {
		@Override 
		public void actionPerformed(ActionEvent e) {
			AutoBundleNetUI.go();
		}
	}; 
	
	protected static Action createByDesignAction=  new AbstractAction("Create by design", OrbitIcons.ROUTE_EDIT) {
		@Override 
		public void actionPerformed(ActionEvent e) {
			AutoBundleNetUI.go();
		}
	}; 
	
	/**
	 * Runs the engine's no-argument go() with no device or pin input, inside a transaction titled
	 * for selected devices.
	 */
	public static int go() {
		applyUI();
		DbHistory history = OrbitIO.getCurDb().getHistory();
		int iRet =0;
		// try-with-resources closes the transaction even when a Cp.exec call throws, and every
		// script call below runs while it is open.
		try (DbHistory.DbTransaction trans = history.newDbTransaction("Auto Bundle on Selected Devices")){
			Cp.exec("_autoBundleEngine = new com.velvevik.orbit.automation.AutoBundleNetEngine()");
			// Formats the 13 values into one script call: %s values are wrapped in quotes, %b
			// writes true or false, and %d writes the direction number. Backslashes in the regex
			// are doubled before it is placed inside the quotes, so a pattern piece written \+ is
			// emitted as \\+.
			Cp.exec("_autoBundleEngine.setOptions(\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", %b, %b, %b, %b, \"%s\", %d, %b)", 
					PIN_PROXIMITY, MIN_RAT_NETS,AUTO_BUNDLENAME, WIRE_WIDTH,WIRE_CLEARANCE,POWERNET_SIZE,
					ALLOW_SAME_DEVICE,IGNORE_POWER_PIN,IGNORE_TOPMOSTNET_NAME, MUST_IN_INTERFACE,IGNORE_PIN_NAME_REGEX.replace("\\", "\\\\"),BUNDLE_PATH_DIR,CORNER_DRILLOUT);
			Cp.exec("_autoBundleEngine.setOptimizeFreeEnd(%b)", OPT_FREE_END);
			// The cast expects the engine call to yield an Integer, and that value is what this
			// method returns.
			iRet = (Integer)Cp.exec("_autoBundleEngine.go()");
		}
		return iRet;
	}

	/**
	 * Same setup as go(), but it passes the two device key strings, quoted, to the engine's
	 * two-argument go. After reading the result it runs unset on _autoBundleEngine.
	 */
	public static int go(String devFromKeyStr, String devToKeyStr) {
		applyUI();
		DbHistory history = OrbitIO.getCurDb().getHistory();
		int iRet =0;
		try (DbHistory.DbTransaction trans = history.newDbTransaction("Auto Bundle on Selected Devices")){
			Cp.exec("_autoBundleEngine = new com.velvevik.orbit.automation.AutoBundleNetEngine()");
			Cp.exec("_autoBundleEngine.setOptions(\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", %b, %b, %b, %b, \"%s\", %d, %b)", 
					PIN_PROXIMITY, MIN_RAT_NETS,AUTO_BUNDLENAME, WIRE_WIDTH,WIRE_CLEARANCE,POWERNET_SIZE,
					ALLOW_SAME_DEVICE,IGNORE_POWER_PIN,IGNORE_TOPMOSTNET_NAME, MUST_IN_INTERFACE,IGNORE_PIN_NAME_REGEX.replace("\\", "\\\\"),BUNDLE_PATH_DIR,CORNER_DRILLOUT);
			Cp.exec("_autoBundleEngine.setOptimizeFreeEnd(%b)", OPT_FREE_END);
			iRet = (Integer)Cp.exec("_autoBundleEngine.go(\"%s\", \"%s\")",devFromKeyStr,devToKeyStr);
			Cp.exec("unset(\"_autoBundleEngine\");");
		}
		return iRet;
	}
	/**
	 * Adds each hierarchical instance of the selection with addHierInst, using its toCpString form
	 * as the script argument, then calls run(). An empty selection still reaches run().
	 */
	public static int go(Selection selector) {
		applyUI();
		DbHistory history = OrbitIO.getCurDb().getHistory();
		int iRet = 0;
		try (DbHistory.DbTransaction trans = history.newDbTransaction("Auto Bundle on Selected Pins")){
			Cp.exec("_autoBundleEngine = new com.velvevik.orbit.automation.AutoBundleNetEngine()");
			Cp.exec("_autoBundleEngine.setOptions(\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", %b, %b, %b, %b, \"%s\", %d, %b)", 
					PIN_PROXIMITY, MIN_RAT_NETS,AUTO_BUNDLENAME,WIRE_WIDTH,WIRE_CLEARANCE,POWERNET_SIZE,
					ALLOW_SAME_DEVICE,IGNORE_POWER_PIN, IGNORE_TOPMOSTNET_NAME, MUST_IN_INTERFACE,IGNORE_PIN_NAME_REGEX.replace("\\", "\\\\"),BUNDLE_PATH_DIR,CORNER_DRILLOUT);
			Cp.exec("_autoBundleEngine.setOptimizeFreeEnd(%b)", OPT_FREE_END);
			selector.getAllHierInsts().forEach(hi->Cp.exec("_autoBundleEngine.addHierInst(%s)",hi.toCpString()));
		
			iRet = (Integer)Cp.exec("_autoBundleEngine.run()");
			Cp.exec("unset(\"_autoBundleEngine\");");
		}
		return iRet;
	}
	/**
	 * Feeds the from-pins and the to-pins through separate add calls, each list in order, then
	 * calls runSingle(). Empty lists simply send no add calls before runSingle.
	 */
	public static int go(List<HierPin> hipinListFrom, List<HierPin> hipinListTo)  {
		applyUI();
		DbHistory history = OrbitIO.getCurDb().getHistory();
		int iRet=0;
		try (DbHistory.DbTransaction trans = history.newDbTransaction("Auto Bundle on Selected Pins")){
			Cp.exec("_autoBundleEngine = new com.velvevik.orbit.automation.AutoBundleNetEngine()");
			Cp.exec("_autoBundleEngine.setOptions(\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", %b, %b, %b, %b, \"%s\", %d, %b)", 
					PIN_PROXIMITY, MIN_RAT_NETS,AUTO_BUNDLENAME,WIRE_WIDTH,WIRE_CLEARANCE,POWERNET_SIZE,
					ALLOW_SAME_DEVICE,IGNORE_POWER_PIN, IGNORE_TOPMOSTNET_NAME,MUST_IN_INTERFACE,IGNORE_PIN_NAME_REGEX.replace("\\", "\\\\"),BUNDLE_PATH_DIR,CORNER_DRILLOUT);
			Cp.exec("_autoBundleEngine.setOptimizeFreeEnd(%b)", OPT_FREE_END);
			
			for (HierPin hi:hipinListFrom) {
				Cp.exec("_autoBundleEngine.addFromHierInst(%s)",hi.toCpString());
			}
		
			for (HierPin hi:hipinListTo) {
				Cp.exec("_autoBundleEngine.addToHierInst(%s)",hi.toCpString());
			}
		 
			iRet = (Integer)Cp.exec("_autoBundleEngine.runSingle()");
			Cp.exec("unset(\"_autoBundleEngine\");");

		} 
		return iRet;
	}
}
