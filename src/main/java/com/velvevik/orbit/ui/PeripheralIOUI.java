/*
 * A non-modal dialog that gathers options for spreading the peripheral IO cells of the device at
 * mDevicePath, then runs them as scripting commands through Cp.exec. Five radio buttons in one
 * group pick the spreading algorithm, and check boxes turn on corner avoidance and selected-only
 * management. Each distance field is enabled only while its option is selected, through change
 * listeners. Apply runs the command and leaves the dialog open; Ok runs it and then hides the
 * dialog. Typed distances are converted with the current design's Unit before they are sent.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PeripheralIOUI
extends ADialog 
{

    protected final static int NUM_COLS = 12;

	static final String TITLE = "Peripheral IO Cell Management";
	
	/**
	 * The path of the device whose IO cells are spread; it is quoted into the command unchanged.
	 */
	protected String mDevicePath;
	
	protected JCheckBox mAutoCells = new JCheckBox("Automatically Manage Cells");
	
	protected JRadioButton mOptimizeWireBond = new JRadioButton("Optimize for WireBond");  //! optimize to for optimal wirebonding
	protected JRadioButton mEvenlySpace = new JRadioButton ("Evenly Space");  //! evenly space the cells
	protected JRadioButton mPushBeginning = new JRadioButton ("Push Beginning"); //! push the cells to the beginning of the side
	protected JRadioButton mPushEnd = new JRadioButton ("Push End");  //! push the cells to the end of the side
	protected JRadioButton mSpecificSpacing = new JRadioButton ("Specific Space"); //! Space cells a specific pitch apart
	/**
	 * Both distance fields start at "2000" in user units and are parsed as doubles only when a
	 * command runs.
	 */
	protected JTextField  mSpacing = new JTextField("2000", 12); //! the spacing to use for mSpecificSpacing 
	
	protected JCheckBox mAvoidCorners = new JCheckBox("Avoid Corners"); //! avoid io cells in this far from the corner
	protected JTextField mCornerSpacing = new JTextField("2000", 12); //! Distance from corner
	
	protected JCheckBox mManageSelected = new JCheckBox("Manage Only Selected"); //! only manage selected cells
	
	
	protected JButton mBtnApply = new JButton("Apply");
	protected JButton mBtnOK = new JButton("Ok");
	protected JButton mBtnClose = new JButton("Close");
	
	
	/**
	 * Creates, centers and shows a new dialog on each call; because the dialog is non-modal, this
	 * returns without waiting for it to close.
	 */
	public static void showMe(Window owner, String devicePath) {
	    
	    PeripheralIOUI ui = new PeripheralIOUI(owner, devicePath);
	    UIUtil.center(ui);
	    ui.setVisible(true);
	}
	
	
	/**
	 * The owner-less variant; every constructor stores the path and then builds the layout through
	 * initialize.
	 */
	protected PeripheralIOUI(String path) {
        super((Window)null, TITLE);
        mDevicePath = path;
        initialize();
    }


	
	protected PeripheralIOUI(Window owner, String path) {
		super(owner, TITLE);
		mDevicePath = path;
		initialize();
	}
	
	
	protected PeripheralIOUI(Dialog owner, String path) {
		super(owner, TITLE);
		mDevicePath = path;
		initialize();
	}
	
	/**
	 * Fires on any state change of the Specific Space button, including its deselection when
	 * another button in the group is chosen, so the spacing field follows it.
	 */
	protected ChangeListener mOptionsSpacListener = new ChangeListener() {
		
		@Override
		public void stateChanged(ChangeEvent e) {
			spaceOptionChanged();
		}
	};
	protected ChangeListener mOptionsCornerListener = new ChangeListener() {
		
		@Override
		public void stateChanged(ChangeEvent e) {
			cornerOptionChanged();
		}
	};
	
	protected ActionListener mOnOk = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			doCommand();
			setVisible(false);
		}
	};
	
	protected ActionListener mOnApply = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			doCommand();
		}
	};
	
	/**
	 * The corner distance is editable only while Avoid Corners is checked; otherwise doCommand
	 * sends 0.
	 */
	protected void cornerOptionChanged() {
		if(mAvoidCorners.isSelected()) {
			mCornerSpacing.setEnabled(true);
		}
		else {
			mCornerSpacing.setEnabled(false);
		}
	}
	
	protected void spaceOptionChanged() {
		if(mSpecificSpacing.isSelected()) {
			mSpacing.setEnabled(true);
		}
		else {
			mSpacing.setEnabled(false);
		}
	}
	
	/**
	 * Runs two commands: the first creates a spreader variable, and the second calls spreadIOCells
	 * on it with the path, the algorithm constant, the selected-only flag, the corner distance and
	 * the spacing, the last two as long literals. For example, with Specific Space selected,
	 * spacing "2000" and corners off, it sends u.fromUser(2000.0) as the spacing and 0L as the
	 * corner distance.
	 */
	protected void doCommand() {
		Unit u = getCurrentUnit();
		
		String algo;
        if(mOptimizeWireBond.isSelected()) {
            algo = "com.velvevik.acl.transformers.AIOCellSpreader.SpreadAlgo.ForWireBonding";
        }
        else if(mEvenlySpace.isSelected()) {
            algo = "com.velvevik.acl.transformers.AIOCellSpreader.SpreadAlgo.Evenly";
        }
        else if(mPushBeginning.isSelected()) {
            algo = "com.velvevik.acl.transformers.AIOCellSpreader.SpreadAlgo.PushBeginning";
        }
        else if(mPushEnd.isSelected()) {
            algo = "com.velvevik.acl.transformers.AIOCellSpreader.SpreadAlgo.PushEnd";
        }
        else if(mSpecificSpacing.isSelected()) {
            algo = "com.velvevik.acl.transformers.AIOCellSpreader.SpreadAlgo.Specific";
        }
        else {
            // Fallback used when none of the five options is selected.
            algo = "com.velvevik.acl.transformers.AIOCellSpreader.SpreadAlgo.Undefined";
        }
        try {
	        Cp.exec("com.velvevik.acl.transformers.AIOCellSpreader spreader = new com.velvevik.acl.transformers.AIOCellSpreader();");
	        // The distances are parsed while this argument array is built, after the spreader has
	        // been created. A bad number therefore leaves the spreader created but spreadIOCells
	        // never called.
	        Cp.exec("spreader.spreadIOCells (\"%s\", %s, %s, %dL, %dL);", new Object[] { 
	        				mDevicePath, 
	        				algo, 
	        				Boolean.toString(mManageSelected.isSelected()), 
	        				mAvoidCorners.isSelected() ? u.fromUser(Double.parseDouble(mCornerSpacing.getText())) : 0L, 
	        				mSpecificSpacing.isSelected() ? u.fromUser(Double.parseDouble(mSpacing.getText())) : 0L});
	        OrbitIO.getApp().refreshCurrentView(false);
	        saveProperties();
        }
        catch(NumberFormatException err) {
            // On a parse failure, the error is logged and neither the view refresh nor
            // saveProperties happens.
            ALog.logError(err, "Invalid string: %s", err.getMessage());
        }
	}
	
	/**
	 * Returns the unit of the current Orbit database's design, which turns typed values into
	 * internal lengths.
	 */
	protected Unit getCurrentUnit() {
		Db db = OrbitIO.getCurDb();
		return Design.getUnit(db);
	}
	
	/**
	 * Lays out the auto check box, the algorithm group with its spacing field, the corner group,
	 * the selected-only group and the button row, then wires the listeners and sets the initial
	 * field states.
	 */
	protected void initialize( ) {
		
		// A left inset of 24 places the field labels under the option that controls them.
		GridBagManager.GridBagConstraintsEx LEFT_INDENT = GridBagManager.LEFT.insets(0, 24, 0, 0);
		GridBagManager l = new GridBagManager( this );
		// first, the autocells check
		l.add(mAutoCells, GridBagManager.FILLX);
		l.newline();
		
		
		 // All five algorithm buttons share g1, so selecting one deselects the others.
		 ButtonGroup g1 = new ButtonGroup();
		 l.pushRemainX("Distribution Algorithm");
		  l.newline();
		  l.add(mOptimizeWireBond, GridBagManager.FILLX);
		   // Wire bonding is the initial choice.
		   mOptimizeWireBond.setSelected(true);
		   g1.add(mOptimizeWireBond);
		  l.newline();
		  l.add(mEvenlySpace, GridBagManager.FILLX);
		   g1.add(mEvenlySpace);
		  l.newline();
		  l.add(mPushBeginning, GridBagManager.FILLX);
		   g1.add(mPushBeginning);
		  l.newline();
		  l.add(mPushEnd, GridBagManager.FILLX);
		   g1.add(mPushEnd);
		  l.newline();
		  l.add(mSpecificSpacing, GridBagManager.FILLX);
		   g1.add(mSpecificSpacing);
		   mSpecificSpacing.addChangeListener(mOptionsSpacListener);
		  l.newline();
		  l.add(new JLabel("Spacing: "), LEFT_INDENT);
		  l.add(mSpacing, GridBagManager.FILLX_REMAINX);
		 l.pop();
		l.newline();
		  
		 l.pushRemainX("");
		  l.add(mAvoidCorners, GridBagManager.FILLX);
			mAvoidCorners.addChangeListener(mOptionsCornerListener);
		  l.newline();
		  l.add(new JLabel("Corner Spacing: "), LEFT_INDENT);
		  l.add(mCornerSpacing, GridBagManager.FILLX_REMAINX);
		 l.pop();
        l.newline();
		  
		  ButtonGroup g2 = new ButtonGroup();
		  l.pushRemainX("Manage Set");
		  l.newline();
		  l.add(mManageSelected, GridBagManager.FILLX);
		  g2.add(mManageSelected);
		 l.pop();
		l.newline();
		l.pushFillX();
		
		l.addFillX();
		l.add(mBtnApply, GridBagManager.RIGHT);
		l.add(mBtnOK, GridBagManager.RIGHT);
		l.add(mBtnClose, GridBagManager.RIGHT);
		l.newline();
		
		mBtnApply.addActionListener(mOnApply);
		mBtnOK.addActionListener(mOnOk);
		l.pop();
		
		pack();
		
		// Properties are loaded before the two enable updates below, so those updates see the
		// loaded selections; the change listeners alone would not run for states that never
		// changed.
		loadProperties();
		
		spaceOptionChanged();
		cornerOptionChanged();
		UIUtil.center(this);
		UIUtil.enableDefaultBtn(this, mBtnApply);
        UIUtil.enableEscapeClose(this, mBtnClose);
        
        setResizable(true);
        // Non-modal, so the main window stays usable while the dialog is open.
        setModal(false);
	}
	
	protected void loadProperties() {
		
	}

	/**
	 * Called only after the spread command has been sent without a parse error.
	 */
	protected void saveProperties() {
		
	}
	
}
