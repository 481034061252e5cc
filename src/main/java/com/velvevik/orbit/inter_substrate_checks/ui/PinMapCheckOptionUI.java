/*
 * Shows a dialog where the user picks which inter-substrate connectivity checks to run on the
 * current database, then runs them by sending script commands to Cp.exec. getAction builds the
 * menu action that opens the dialog through showUI. The constructor lays out a contact layer
 * button, a CheckingOptionsPanel of check boxes, and OK/Cancel buttons. On OK, if at least one
 * valid contact layer exists, the dialog closes, cpGeneratePinMaps rebuilds the pin maps, and
 * cpExecuteChecking reads the panel's selections to assemble, execute and display a PinMapCheck.
 * Each command sequence clears its main script variable before creating it and unsets it when
 * done.
 */
package com.velvevik.orbit.inter_substrate_checks.ui;

import com.velvevik.acl.MutableDouble;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.table_editor.EditContactLayerUI;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class PinMapCheckOptionUI extends DbDialog {

	/**
	 * Returns a new action on each call; it opens the dialog over the main window.
	 */
	public static Action getAction() {
		return new AbstractAction("Check Inter-Substrate Connectivity") {
			@Override
			public void actionPerformed(ActionEvent anEvent) {
				PinMapCheckOptionUI.showUI(OrbitIO.getMainWindow());
			}

			@Override
			public boolean isEnabled() {
				// This is evaluated on every call, so the action reports itself disabled whenever
				// no current database is open.
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}
		};
	}

	public static void showUI(Window aOwner) {
		PinMapCheckOptionUI dlg = new PinMapCheckOptionUI(OrbitIO.getApp().getCurrentDb(), aOwner);
		dlg.setVisible(true);
	}

	protected CheckingOptionsPanel mCheckingOptionsPnl;
	protected JButton mBtnOk;

	/**
	 * Builds the layout top to bottom: contact layer button, options panel, then a right-aligned
	 * OK/Cancel row.
	 */
	protected PinMapCheckOptionUI(Db aDb, Window aOwner) {
		super(aDb, aOwner, "Check Inter-Substrate Connectivity", Dialog.ModalityType.APPLICATION_MODAL);
		GridBagManager l = GridBagManager.layout(this);

		JButton mBtnEditContactLayer = (JButton) l.add(new JButton("Contact Layer"), GridBagManager.LEFT);
		l.newline();

		mCheckingOptionsPnl = new CheckingOptionsPanel(mDb, this);
		l.add(mCheckingOptionsPnl, GridBagManager.FILLX_REMAINX);
		l.newline();

		mBtnEditContactLayer.addActionListener(mEditContactLayer);

		// button
		l.pushFillXRemainX();
		// The fill pushes the OK and Cancel buttons to the right edge of the row.
		l.addFillX();
		mBtnOk = (JButton) l.add(new JButton("OK"));
		mBtnOk.addActionListener(mOK);
		JButton btnCancel = (JButton) l.add(new JButton("Cancel"));
		
		// enable escape key closing UI, setup default button and min size
		l.pop();
		// Escape closes the dialog through Cancel, and OK becomes the default button.
		UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);

		pack();
		setMinimumSize(getMinimumSize());
		UIUtil.center(this);
	}

	/**
	 * Opens the contact layer editor for this database, so the user can define a contact layer
	 * before pressing OK.
	 */
	private ActionListener mEditContactLayer = (ActionEvent e) -> {
			EditContactLayerUI.createDialog(this, getDb());
	};

	private ActionListener mOK = (ActionEvent e) -> {
			// Without a valid contact layer, pin maps are not generated and the dialog stays open.
			if (hasContactLayer()) {
				// generate pin map knowledgebase
				UIUtil.closeWindow(PinMapCheckOptionUI.this);
				// Passing false means net maps are not created in this flow.
				cpGeneratePinMaps(false);
				// execute checking
				cpExecuteChecking(mDb, mCheckingOptionsPnl);
			} else if (AApp.getApp().getMainWin() != null && !OrbitApp.suppressWaringDialogs()) {
				String message = "No contact layer defined in the design. Set the contact layer before running the check";
				OrbitApp.logAndDisplayWarningDialog(message, "Invalid Settings");
			}
		};

	/**
	 * True when ContactLayer.getValid yields at least one layer.
	 */
	private boolean hasContactLayer() {
		return ContactLayer.getValid(mDb).hasNext();
	}

	/**
	 * Holds one check box per check type; each getter below reports whether its box is selected
	 * when called. Every box starts selected except "Net personality" and "Reference pin map".
	 */
	public static class CheckingOptionsPanel extends JPanel {
		private Db mDb;
		private Window mOwner;

		protected JCheckBox connectivityCountButton;
		protected JCheckBox netMappingButton;
		protected JCheckBox netPersonalityButton;
		protected JCheckBox pinNameButton;
		protected JCheckBox designNetNameButton;
		protected JCheckBox localNetNameButton;
		protected JCheckBox pinDirectionButton;
		protected JCheckBox portContactButton;
		protected JCheckBox pinpinOffsetButton;
		protected JTextField mTxtMaxOffset;
		protected JCheckBox refCsvCheckBox;

		public CheckingOptionsPanel(Db aDb, Window aOwner) {
			mDb = aDb;
			mOwner = aOwner;
			init();
		}

		private void init() {
			setBorder(BorderFactory.createTitledBorder("Checking options"));
			GridBagManager l = new GridBagManager(this);

			// defining checks and associated control
			portContactButton = new JCheckBox("Pin contact");
			portContactButton.setToolTipText("Check if the port on the contact layer has a contact pad.");
			portContactButton.setSelected(true);
			l.add(portContactButton, GridBagManager.LEFT);
			l.newline();
			
			// pin offset check and associated maximum offset parameter
			JPanel pinOffsetPanel = new JPanel();
			pinpinOffsetButton = new JCheckBox("Pin offset");
			pinpinOffsetButton.setToolTipText("Check the offset of contact pin based on center of pad.");
			pinpinOffsetButton.setSelected(true);
			// Starts at "0.0", five columns wide; getMaxOffset reads and validates it.
			mTxtMaxOffset = new JTextField("0.0",5);
			pinOffsetPanel.add(pinpinOffsetButton, GridBagManager.LEFT.noInsets() );
			pinOffsetPanel.add(mTxtMaxOffset, GridBagManager.LEFT.noInsets());
			l.add(pinOffsetPanel, GridBagManager.LEFT.noInsets() );
			l.newline();
			
			connectivityCountButton = new JCheckBox("Pin count mismatch");
			connectivityCountButton.setToolTipText("Check if a pin has only one contact pin.");
			connectivityCountButton.setSelected(true);
			l.add(connectivityCountButton, GridBagManager.LEFT);
			l.newline();

			pinDirectionButton = new JCheckBox("Pin direction");
			pinDirectionButton.setToolTipText("Check if dircetion of two contact pins.");
			pinDirectionButton.setSelected(true);
			l.add(pinDirectionButton, GridBagManager.LEFT);
			l.newline();

			pinNameButton = new JCheckBox("Pin name");
			pinNameButton.setToolTipText("Check if the pin name of contact pins match.");
			pinNameButton.setSelected(true);
			l.add(pinNameButton, GridBagManager.LEFT);
			l.newline();

			designNetNameButton = new JCheckBox("Design net name");
			designNetNameButton.setToolTipText("Check the name of the net at the design (substrate instance) level.");
			designNetNameButton.setSelected(true);
			l.add(designNetNameButton, GridBagManager.LEFT);
			l.newline();

			localNetNameButton = new JCheckBox("Local net name");
			localNetNameButton.setToolTipText("Check the name of the net at the contact device level.");
			localNetNameButton.setSelected(true);
			l.add(localNetNameButton, GridBagManager.LEFT);
			l.newline();

			netMappingButton = new JCheckBox("Net mapping");
			netMappingButton.setToolTipText("Check if physical connectivity match to logic connectivity.");
			netMappingButton.setSelected(true);
			l.add(netMappingButton, GridBagManager.LEFT);
			l.newline();

			netPersonalityButton = new JCheckBox("Net personality");
			l.add(netPersonalityButton, GridBagManager.LEFT);
			l.newline();
			
			JPanel refCsvPanel = new JPanel();
			refCsvCheckBox = new JCheckBox("Reference pin map");
			refCsvCheckBox.setToolTipText("Compare the csv file with the current design");
			refCsvPanel.add(refCsvCheckBox, GridBagManager.LEFT.noInsets() );
			JButton refCsvButton = new JButton(OrbitIcons.COG_EDIT);
			refCsvButton.setToolTipText("Edit reference pin map csv");
			refCsvButton.setPreferredSize(new Dimension(25, 25));
			refCsvButton.setOpaque(false);
			refCsvButton.setBorderPainted(false);
			refCsvButton.setBackground(Color.WHITE);
			refCsvButton.addActionListener(mEditRefCsv);
			refCsvPanel.add(refCsvButton, GridBagManager.LEFT.noInsets());
			
			l.add(refCsvPanel, GridBagManager.LEFT.noInsets());
			l.newline();

			l.addFillX();
			// Fixing the minimum to the preferred size keeps every option visible when the dialog
			// is resized.
			setMinimumSize(getPreferredSize());
		}
		
		/**
		 * The gear button opens the reference pin map CSV editor for the same database and owner
		 * window.
		 */
		protected ActionListener mEditRefCsv = (ActionEvent e) -> {
			RefPinMapCsvEditorUI.showUI(mDb, mOwner);
		};
		
		public boolean checkConnectivityCount() {
			return connectivityCountButton.isSelected();
		}

		public boolean checkNetMapping() {
			return netMappingButton.isSelected();
		}

		public boolean checkNetPersonality() {
			return netPersonalityButton.isSelected();
		}

		public boolean checkDesignNetName() {
			return designNetNameButton.isSelected();
		}

		public boolean checkLocalNetName() {
			return localNetNameButton.isSelected();
		}

		public boolean checkPinName() {
			return pinNameButton.isSelected();
		}

		public boolean checkpinDirection() {
			return pinDirectionButton.isSelected();
		}

		public boolean checkPortContact() {
			return portContactButton.isSelected();
		}
		
		public boolean checkPinPinOffset() {
			return pinpinOffsetButton.isSelected();
		}

		/**
		 * Returns the maximum offset, or -1.0 when the text fails validation or is negative. For
		 * example "0.5" gives 0.5, "0" gives 0.0, and "-2" gives -1.0. cpExecuteChecking treats
		 * -1.0 as a sentinel that skips the offset check.
		 */
		public double getMaxOffset() {
			double maxOffset = 0;
			
			try {
				// validate the field value; -1.0 signals an invalid entry
				MutableDouble d = new MutableDouble();
				String s = AFieldValidator.validateDouble(mTxtMaxOffset.getText(), mTxtMaxOffset, d);
				if (d.getValue() < 0) {
					// A negative value is rejected by raising the same exception type as a format
					// failure, so both paths reach the catch below.
					throw AFieldValidator.createException(s, "non-negative", null, mTxtMaxOffset);
				}
				
				maxOffset = Double.parseDouble(mTxtMaxOffset.getText());
				
			} catch( AFieldValidator.AFieldValidationException e) {
				maxOffset = -1.0;
			}

			return maxOffset;
		}
		
		public boolean checkExternalCsv() {
			return refCsvCheckBox.isSelected();
		}
	}

	// Commands are all executed via CP

	public static void cpGeneratePinMaps(boolean createNetMaps) {
		// Clears any variable left from an earlier run before creating a fresh generator on the
		// current database.
		Cp.exec("unset(\"_pinMapGenerator\");");
		String cmd = "_pinMapGenerator = new com.velvevik.orbit.automation.pinMap.PinMapGenerator(curDb());";
		Cp.exec(cmd);

		// Existing pin maps are deleted before generation so that no stale maps remain alongside
		// the new ones.
		cmd = "_pinMapGenerator.deleteAllPinMap()";
		Cp.exec(cmd);

		cmd = "_pinMapGenerator.generatePinMaps()";
		Cp.exec(cmd);

		// Net maps are built only after pin maps exist; the OK flow never requests them.
		if (createNetMaps) {
			cmd = "_pinMapGenerator.createNetMaps()";
			Cp.exec(cmd);
		}

		cmd = "unset(\"_pinMapGenerator\");";
		Cp.exec(cmd);
	}

	/**
	 * Creates a PinMapCheck, adds one check per selected option in the order written here, then
	 * executes it and shows the results. The options panel must already be built, since its boxes
	 * are read during the call.
	 */
	public static void cpExecuteChecking(Db aDb, CheckingOptionsPanel aChkOpt) {
		Cp.exec("unset(\"_pinMapCheck\");");
		String cmd = "_pinMapCheck = new com.velvevik.orbit.inter_substrate_checks.PinMapCheck(curDb());";
		Cp.exec(cmd);

		if (aChkOpt.checkPortContact()) {
			cmd = "_pinMapCheck.addCheck(com.velvevik.orbit.inter_substrate_checks.PinMapCheck.CheckType.PORT_CONTACT);";
			Cp.exec(cmd);
		}
		
		// The offset check is added only when its box is checked and the field holds a valid
		// value. getMaxOffset validates again on each call, so the entry is read twice.
		if(aChkOpt.checkPinPinOffset() && aChkOpt.getMaxOffset() != -1.0) {
			cmd = "_pinOffsetCheck = new com.velvevik.orbit.inter_substrate_checks.PinOffsetCheck(curDb());";
			Cp.exec(cmd);
			
			cmd = "_pinOffsetCheck.setMaxOffset(%f);";
			// The offset is inserted into the %f placeholder, so 0.25 is sent as 0.250000.
			Cp.exec(cmd, aChkOpt.getMaxOffset());
			
			cmd = "_pinMapCheck.addCheck(_pinOffsetCheck);";
			Cp.exec(cmd);
		}

		if (aChkOpt.checkConnectivityCount()) {
			cmd = "_pinMapCheck.addCheck(com.velvevik.orbit.inter_substrate_checks.PinMapCheck.CheckType.PIN_COUNT_MISMATCH);";
			Cp.exec(cmd);
		}
		
		if (aChkOpt.checkpinDirection()) {
			cmd = "_pinMapCheck.addCheck(com.velvevik.orbit.inter_substrate_checks.PinMapCheck.CheckType.PIN_DIRECTION);";
			Cp.exec(cmd);
		}

		if (aChkOpt.checkPinName()) {
			cmd = "_pinMapCheck.addCheck(com.velvevik.orbit.inter_substrate_checks.PinMapCheck.CheckType.PIN_NAME);";
			Cp.exec(cmd);
		}

		if (aChkOpt.checkDesignNetName()) {
			cmd = "_pinMapCheck.addCheck(com.velvevik.orbit.inter_substrate_checks.PinMapCheck.CheckType.DESIGN_NET_NAME);";
			Cp.exec(cmd);
		}

		if (aChkOpt.checkLocalNetName()) {
			cmd = "_pinMapCheck.addCheck(com.velvevik.orbit.inter_substrate_checks.PinMapCheck.CheckType.LOCAL_NET_NAME);";
			Cp.exec(cmd);
		}

		if (aChkOpt.checkNetMapping()) {
			cmd = "_pinMapCheck.addCheck(com.velvevik.orbit.inter_substrate_checks.PinMapCheck.CheckType.NET_MAPPING);";
			Cp.exec(cmd);
		}

		if (aChkOpt.checkNetPersonality()) {
			cmd = "_pinMapCheck.addCheck(com.velvevik.orbit.inter_substrate_checks.PinMapCheck.CheckType.NET_PERSONALITY);";
			Cp.exec(cmd);
		}
		
		// The reference CSV check is built first, given the CSV files of each contact layer, and
		// only then added to the pin map check.
		if(aChkOpt.checkExternalCsv()) {
			cmd = "_referenceCsvCheck = new com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck(curDb());";
			Cp.exec(cmd);
			
			addReferenceCsv(aDb);
			
			cmd = "_pinMapCheck.addCheck(_referenceCsvCheck);";
			Cp.exec(cmd);
		}

		// Execution must follow all addCheck calls; checks added after this line would not run.
		cmd = "_pinMapCheck.execute();";
		Cp.exec(cmd);

		cmd = "_pinMapCheck.showResultUI();";
		Cp.exec(cmd);

		// Only _pinMapCheck is unset here; _pinOffsetCheck and _referenceCsvCheck remain set.
		cmd = "unset(\"_pinMapCheck\");";
		Cp.exec(cmd);
	}
	
	/**
	 * Registers one CSV file for each valid contact layer whose "ReferenceCompareFile" value is
	 * non-null and non-empty; other layers are skipped. The script looks up each layer again by
	 * its key string, since only text can be passed through Cp.exec.
	 */
	private static void addReferenceCsv(Db aDb) {
		for ( ContactLayer cl : ContactLayer.getValid(aDb)) {
			String csvFile = cl.getValue("ReferenceCompareFile", String.class);
			if(csvFile != null && !csvFile.isEmpty()) {
				String contactLayerKeyStr = String.format("curDb().getByKeyStr(ContactLayer.class, \"%s\")", cl.getKeyStr());
				Cp.exec("_referenceCsvCheck.addCsvFile(%s, \"%s\")",contactLayerKeyStr, csvFile);
			}
		}
	}
}
