/*
 * Dialog for creating or editing a bond-ring personality: a name field plus a constraint panel
 * whose descriptors depend on whether the ring is a finger ring or a metal ring. createDialog
 * constructs it and calls init, which builds the layout and, for an existing personality, shows
 * its name. OK and Apply both validate the name and then call apply. In Edit mode, apply saves the
 * constraints onto mPersonality and re-bonds the ring through scripted Cp.exec commands. In the
 * two creation modes, apply adds a ring definition to each PACKAGE device template of the
 * substrate, looks up each resulting personality by name, and sets its ring type and constraints.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.DeviceTemplate;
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
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class BondRingDefinitionEditDlg extends ADialog {

	protected AAppView mView;

	/**
	 * NewFinger and NewMetal select the creation branch in apply, and Edit selects the branch that
	 * works on mPersonality itself; Edit is also the only type that enables the Apply button.
	 */
	public static enum BondRingDialogType {
		NewFinger, NewMetal, Edit
	}

	/**
	 * This is the factory method you'll want to call.
	 */
	public static BondRingDefinitionEditDlg createDialog(Window owner, String title,
			Personality personality, Substrate substrate, boolean isAFinger, boolean saveOnlyChanged, BondRingDialogType dialogType) {

		BondRingDefinitionEditDlg dlg = null;
		dlg = new BondRingDefinitionEditDlg(owner);
		dlg.setTitle(title);
		// init builds every component, so it must run before any getter is used.
		dlg.init(personality, substrate, isAFinger, saveOnlyChanged, dialogType);
		return dlg;
	}

	/**
	 * Null when a new ring is being created; updateUI then leaves the name field empty and
	 * editable.
	 */
	protected Personality mPersonality = null;

	protected JTextField mTxtName;
	protected JTextField mFingerWidth;

	protected AColorIcon mIconColor;

	protected JRadioButton mMetalRing;
	protected JRadioButton mFingerRing;

	/**
	 * Set by the first apply and never reset, so pressing Apply and then Cancel still reports
	 * true.
	 */
	protected boolean mAccepted = false;

	protected SimpleConstraintFrame simpleConstraintFrame;
	/**
	 * Passed to doSave only in the creation branches; the Edit branch passes false instead.
	 */
	protected boolean mSaveOnlyChanged;
	protected Substrate mSubstrate = null;
	protected BondRingDialogType mDialogType = null;

	public BondRingDefinitionEditDlg(Window owner) throws HeadlessException {
		super(owner);
		setRecallBounds(false); // This version of BondRingDefinitionEditDlg doesn't remember its bounds
	}

	public boolean getAccepted() {
		return mAccepted;
	}

	public String getPersonalityName() {
		return mTxtName.getText();
	}

	public Color getPersonalityColor() {
		return mIconColor.getColor();
	}

	protected void init(Personality personality, Substrate substrate, boolean isAFinger, boolean saveOnlyChanged, BondRingDialogType dialogType) {

		mView = OrbitIO.getCurView();

		mPersonality = personality;
		mSaveOnlyChanged = saveOnlyChanged;
		mSubstrate = substrate;
		mDialogType = dialogType;
		setTitle("Bond Ring Descriptor");

		GridBagManager l = new GridBagManager(getContentPane());

		Border etch = BorderFactory.createEtchedBorder();

		JPanel ringBasicPanel = new JPanel();
		ringBasicPanel.setBorder(BorderFactory.createTitledBorder(etch, "Ring Info"));

		// Components added between push and the matching pop go inside ringBasicPanel.
		l.push(ringBasicPanel, GridBagManager.LEFT);
		l.add("Name:");
		mTxtName = new JTextField(20);
		mTxtName.setMinimumSize(getPreferredSize());
		l.add(mTxtName, GridBagManager.LEFT);

		l.pop(); // ringBasicPanel

		l.newline();

		// A finger ring gets 14 descriptors: geometry, side, finger size, tier distance, angles
		// and lengths, plus six shared ones. A metal ring gets 8: ring width and distance plus the
		// same six shared wire, clearance and layer descriptors.
		Constraint.DescriptorList descList = new Constraint.DescriptorList();
		if (isAFinger) { /* a finger bond ring */
			descList.add(Constraint.RING_GEOM);
			descList.add(Constraint.BOND_SIDE);
			descList.add(Constraint.BONDFINGER_WIDTH);
			descList.add(Constraint.BONDFINGER_LENGTH);
			descList.add(Constraint.BONDFINGER_TIER_DIST);
			descList.add(Constraint.BONDFINGER_ANGLE);
			descList.add(Constraint.BONDMAX_LENGTH);
			descList.add(Constraint.BONDMIN_LENGTH);
			descList.add(Constraint.BONDFINGER_SEPARATION);
			descList.add(Constraint.BONDWIRE_TO_BONDWIRE_CLR);
			descList.add(Constraint.BONDMIN_ANGLE);
			descList.add(Constraint.BONDWIRE_WIDTH);
			descList.add(Constraint.WIREBOND_LAYER);
			descList.add(Constraint.BONDFINGER_LAYER);
		} else { /* a metal bond ring */
			descList.add(Constraint.METALRING_WIDTH);
			descList.add(Constraint.METALRING_DIST);
			descList.add(Constraint.BONDFINGER_SEPARATION);
			descList.add(Constraint.BONDWIRE_TO_BONDWIRE_CLR);
			descList.add(Constraint.BONDMIN_ANGLE);
			descList.add(Constraint.BONDWIRE_WIDTH);
			descList.add(Constraint.WIREBOND_LAYER);
			descList.add(Constraint.BONDFINGER_LAYER);
		}

		// The panel holds the edited constraint values; apply later writes them out through
		// doSave.
		simpleConstraintFrame = new SimpleConstraintFrame(descList, personality, substrate, dialogType);
		simpleConstraintFrame.setOpaque(true);
		l.add(simpleConstraintFrame, GridBagManager.FILLALL);

		l.newline();

		l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
		JButton btnApply = new JButton("Apply");
		l.add(btnApply, GridBagManager.RIGHT);
		btnApply.addActionListener(mApply);
		// In the creation modes only OK can trigger apply, and OK closes the dialog, so the
		// creation commands run once per dialog.
		btnApply.setEnabled(mDialogType == BondRingDialogType.Edit);

		JButton btnOk = new JButton("OK");
		l.add(btnOk, GridBagManager.RIGHT);
		btnOk.addActionListener(mOk);

		JButton btnClose = new JButton("Cancel");
		l.add(btnClose, GridBagManager.RIGHT);

		l.pop();

		// Cancel gets no listener here and never calls apply, so mAccepted stays false unless
		// Apply was pressed earlier.
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);

		pack();
		// Set after pack so the dialog cannot shrink below its packed layout.
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);
		// Must follow component creation because it writes into mTxtName.
		updateUI();
	}

	protected void updateUI() {
		if (mPersonality == null) { return; }

		// The name is locked for an existing personality because the Edit branch of apply
		// addresses the ring by its key, not by the text.
		mTxtName.setText(mPersonality.getName());
		mTxtName.setEnabled(false);

	}

	protected ActionListener mChangeColor = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			AColorChooserDlg ccd;
			ccd = AColorChooserDlg.createDialog(BondRingDefinitionEditDlg.this,
					"Select Color", mIconColor.getColor());
			ccd.setShowOpacity(true);
			Color c = ccd.doModal();
			if (c != null) {
				mIconColor.setColor(c);
			}
		}
	};

	protected ActionListener mOk = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				AFieldValidator.validateText(mTxtName);
			} catch (AFieldValidator.AFieldValidationException ve) {
				// An invalid name leaves the dialog open and skips apply.
				return;
			}

			apply();

			// The window closes only after apply has finished.
			UIUtil.closeWindow(BondRingDefinitionEditDlg.this);
		}
	};

	protected ActionListener mApply = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				AFieldValidator.validateText(mTxtName);
			} catch (AFieldValidator.AFieldValidationException ve) {
				return;
			}

			apply();
		}
	};

	/**
	 * Runs the save or create steps for the current dialog type; a null or unknown type does
	 * nothing beyond setting mAccepted.
	 */
	protected void apply() {
		mAccepted = true;

		if (mDialogType == BondRingDialogType.Edit) {
			// Saving comes before the unBondRing and bondRing commands, so the ring is rebuilt
			// after its constraints are written.
			simpleConstraintFrame.doSave(mPersonality, mSubstrate, false);

			/* this is a little strange, first delete and than create new ring again */
			Cp.exec("com.velvevik.orbit.automation.wirebonder.WireBonder.unBondRing(\"%s\")", mPersonality.getKeyStr());
			Cp.exec("com.velvevik.orbit.automation.wirebonder.WireBonder.bondRing(\"%s\")", mPersonality.getKeyStr());
			Cp.exec("UserCommands.removeConnections();");

		} else if (mDialogType == BondRingDialogType.NewMetal) {

			// Non-PACKAGE templates are skipped, and one definition named after the text field is
			// added to each package template.
			for (DeviceTemplate devTemp : mSubstrate.getDeviceTemplates()) {
				if (devTemp.getType() != DeviceTemplate.Type.PACKAGE) continue;

				Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addWireBondRingDefinition(\"%s\",\"%s\")",
						getPersonalityName(), devTemp.getKeyStr());
			}

			// A second pass finds each new personality by name; a template where the lookup finds
			// nothing gets no ring type and no constraints.
			for (DeviceTemplate devTemp : mSubstrate.getDeviceTemplates()) {
				if (devTemp.getType() != DeviceTemplate.Type.PACKAGE) continue;

				Optional<Personality> pOpt = Personality.getPersonality(devTemp, Personality.Type.BONDRING, getPersonalityName());
				if (pOpt.isPresent()) {
					Personality personality = pOpt.get();

					// The ring type is set through a scripted command that addresses the
					// personality by its DB class name and key.
					Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"BondRingType\", \"METAL\")", personality.getDbClass().getName(), personality.getKeyStr());
					simpleConstraintFrame.doSave(personality, mSubstrate, mSaveOnlyChanged);
				}

			}
		} else if (mDialogType == BondRingDialogType.NewFinger) {

			for (DeviceTemplate devTemp : mSubstrate.getDeviceTemplates()) {
				if (devTemp.getType() != DeviceTemplate.Type.PACKAGE) continue;

				Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addWireBondRingDefinition(\"%s\",\"%s\")",
						getPersonalityName(), devTemp.getKeyStr());
			}
			for (DeviceTemplate devTemp : mSubstrate.getDeviceTemplates()) {
				if (devTemp.getType() != DeviceTemplate.Type.PACKAGE) continue;

				Optional<Personality> pOpt = Personality.getPersonality(devTemp, Personality.Type.BONDRING, getPersonalityName());
				if (pOpt.isPresent()) {
					Personality personality = pOpt.get();

					// Unlike the metal branch, the finger branch also calls getOrCreate with
					// RingType.FINGER directly before issuing the same scripted set.
					Constraint.getOrCreate(personality, Constraint.BONDRING_TYPE, Constraint.RingType.FINGER);
					Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"BondRingType\", \"FINGER\")",
							personality.getDbClass().getName(), personality.getKeyStr());

					simpleConstraintFrame.doSave(personality, mSubstrate, mSaveOnlyChanged);
				}
			}
		}

	}
}
