/*
 * A modal dialog that shows a route group's name together with a constraint editor for bump layer,
 * route layer, wire width and wire clearance, and can write edited constraints back into a
 * Personality. createDialog builds the dialog, sets the caller's title and then calls init. init
 * replaces that title with a fixed one because it runs second, lays out the widgets and fills in
 * the name from the personality. Apply validates the name and saves the constraint frame into the
 * personality. OK validates and closes without saving. Callers read getAccepted once the modal
 * dialog returns.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.SimpleConstraintFrame;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

class RDLRouteGroupDefinitionDialog extends ADialog {
	   /**
	    * The order matters: init creates mTxtName and the constraint frame, so the getters and
	    * listeners work only after it has run.
	    */
	   public static RDLRouteGroupDefinitionDialog createDialog(Window owner, String title, Personality personality,
               Substrate substrate, boolean saveOnlyChanged) {
		   RDLRouteGroupDefinitionDialog dlg = null;
		   dlg = new RDLRouteGroupDefinitionDialog(owner);
		   dlg.setTitle(title);
		   dlg.init(personality, substrate, saveOnlyChanged);
		   return dlg;
	   }
	   
	protected AAppView mView;
	protected Personality	mPersonality = null;
	protected JTextField	mTxtName;
	protected JTextField	mFingerWidth;
	protected AColorIcon	mIconColor;
	protected JRadioButton	mMetalRing;
	protected JRadioButton	mFingerRing;
	/**
	 * Stays false unless Apply or OK gets past name validation.
	 */
	protected boolean		mAccepted = false;
    protected SimpleConstraintFrame simpleConstraintFrame;
    /**
     * Passed unchanged to SimpleConstraintFrame.doSave on Apply.
     */
    protected boolean mSaveOnlyChanged;
    protected Substrate mSubstrate = null;


	public RDLRouteGroupDefinitionDialog(Window owner) throws HeadlessException {
		super(owner);
		setRecallBounds(false);
	}

    public boolean getAccepted(){
        return mAccepted;
    }

	/*
	 * Get Name from JTextField
	 */
	public String getPersonalityName() {
		// For an existing personality this returns its stored name, since updateUI puts the name
		// in the field and disables the field.
		return mTxtName.getText();
	}
	
	public Color getPersonalityColor() {
		return mIconColor.getColor();
	}

	@SuppressWarnings("deprecation")
	protected void init(Personality personality, Substrate substrate, boolean saveOnlyChanged) {
		mView = OrbitIO.getCurView();
		mPersonality = personality;
		mSaveOnlyChanged = saveOnlyChanged;
		mSubstrate = substrate;
        
		setTitle("RDL Route Group Descriptor");
		setModal(true);

		GridBagManager l = new GridBagManager(getContentPane());
		
		Border etch = BorderFactory.createEtchedBorder();

		JPanel ringBasicPanel = new JPanel();
		ringBasicPanel.setBorder(BorderFactory.createTitledBorder(etch, "Route Info"));
		
		l.push(ringBasicPanel, GridBagManager.LEFT);
		l.add("Name:");
		mTxtName = new JTextField(10);
		l.add(mTxtName,GridBagManager.FILLX);
		l.pop();

		l.newline();
		
		// Constraints!
		
        Constraint.DescriptorList descList = new Constraint.DescriptorList();
        descList.add(Constraint.BUMP_LAYER);
        descList.add(Constraint.ROUTE_LAYER);
        descList.add(Constraint.WIRE_WIDTH);
        descList.add(Constraint.WIRE_CLEAR);
        
        // 1. create a generic simple constraint frame
        simpleConstraintFrame = new SimpleConstraintFrame(descList, personality, substrate, BondRingDefinitionEditDlg.BondRingDialogType.Edit);
        simpleConstraintFrame.setOpaque(true);
        l.add(simpleConstraintFrame, GridBagManager.FILLY);
		
		l.newline();
		l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
		JButton btnApply = new JButton("Apply");
		l.add(btnApply, GridBagManager.RIGHT);
		btnApply.addActionListener(mApply);
		JButton btnOk = new JButton("OK");
		l.add(btnOk, GridBagManager.RIGHT);
		btnOk.addActionListener(mOk);
		JButton btnClose = new JButton("Cancel");
		l.add(btnClose, GridBagManager.RIGHT);
		l.pop();
		// Cancel gets no listener of its own here; its behaviour, with OK, comes from this UIUtil
		// call.
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
		setMinimumSize(getPreferredSize());
		pack();
		
		UIUtil.center(this);

		// Runs after mTxtName exists. With a null personality the name field stays empty and
		// editable.
		updateUI();
	}
	
	/**
	 * Fills the name from the personality and locks it, so Apply and OK can only change
	 * constraints, not the name.
	 */
	protected void updateUI() {
		if (mPersonality == null)
			return;
		mTxtName.setText(mPersonality.getName());
		mTxtName.setEnabled(false);
	}

	protected ActionListener mChangeColor = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			AColorChooserDlg ccd = AColorChooserDlg.createDialog(RDLRouteGroupDefinitionDialog.this, "Select Color", mIconColor.getColor());
			ccd.setShowOpacity(true);
			java.awt.Color c = ccd.doModal();
			if (c != null) {
				mIconColor.setColor(c);
			}
		}
	};

	protected ActionListener mOk = new ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
    		
    		try {
    			// If validation fails the dialog stays open and mAccepted keeps its value.
    			AFieldValidator.validateText(mTxtName);
    		} catch (AFieldValidator.AFieldValidationException ve) {
    			return;
    		}
    		
    		// OK does not call doSave, so constraint edits are written only by pressing Apply
    		// first.
    		mAccepted = true;
    		UIUtil.closeWindow( RDLRouteGroupDefinitionDialog.this);
    		
		}
	};

	protected ActionListener mApply = new ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
    		
    		try {
    			AFieldValidator.validateText(mTxtName);
    		} catch (AFieldValidator.AFieldValidationException ve) {
    			return;
    		}
    		
            // 1. use this frame to save the constraint data back to the Personality object
            if(mPersonality!=null){
                simpleConstraintFrame.doSave(mPersonality, mSubstrate, mSaveOnlyChanged);    
            }
            mAccepted = true;
    		
		}
	};

}
