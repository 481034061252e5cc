/*
 * Provides the Swing dialogs and actions that export a device's pins to a CSV file and import pins
 * from one. Neither dialog calls the exporter or importer directly. Each builds its objects as
 * named variables in the Cp interpreter, configures them with a series of Cp.exec commands that
 * mirror the user's choices, runs them, and unsets the variables afterward. The export path also
 * keeps a local CSVIOWizard whose settings are loaded before the dialog and saved after a
 * successful export. The two action classes and their getters only defer to the static show
 * methods.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.CSVIOWizard;
import com.velvevik.acl.CSVIOWizardUI;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.CreatePinFactory;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.PortCSVIn;
import com.velvevik.orbit.export.PortCSVOut;
import com.velvevik.orbit.ui.DeviceUI.ActionEditDevice;
import com.velvevik.orbit.ui.wb_route.PadStackDlg;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Manages pin i/o dialogs
 */
public class CSVPinListUI {

	/**
	 * These titles serve as both the dialog titles and the Swing action names; the import title
	 * also labels the undo transaction.
	 */
	public static final String EXPORT_CSV_TITLE = "Export CSV Pins...";
	public static final String IMPORT_CSV_TITLE = "Import CSV Pins...";

	/**
	 * Shows the export dialog
	 * @param devicePath the device to export
	 */
	public static void showPinOutDlg(DevicePath devicePath) {
		DevicePath mDevicePath = devicePath;
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = AFileFilter.CSV;
		fc.setFileFilter(filter);
		fc.setDialogTitle(EXPORT_CSV_TITLE);

		// build options panel
		JPanel extraControls = new JPanel();
		// The options panel sits beside the chooser's file list, so the checkboxes can be read
		// after showSaveDialog returns.
		fc.setAccessory(extraControls);
		extraControls.setBorder(BorderFactory.createTitledBorder("Export Options")); //@@ST-Loc
		GridBagManager l = GridBagManager.layout(extraControls);

		JCheckBox cbRelative = l.add(new JCheckBox("Use relative locations"), GridBagManager.LEFT); //@@ST-Loc
		cbRelative.setToolTipText("If selected, output locations are relative to the starting device instead of the design."); //@@ST-Loc
		cbRelative.setSelected(true);
		l.newline();

		JCheckBox cbPortCenter = l.add(new JCheckBox("Use pin center locations"), GridBagManager.LEFT); //@@ST-Loc
		cbPortCenter.setToolTipText("If selected, output the pin center location."); //@@ST-Loc
		cbPortCenter.setSelected(true);
		l.newline();

		l.addFillY();
		// The header comes from PortCSVOut and the saved section is loaded first, so the wizard
		// opens with the previous export's settings.
		CSVIOWizard wiz = new CSVIOWizard(PortCSVOut.getHeader());
		wiz.setSettingsSection(PortCSVOut.SETTINGS_SECTION);
		wiz.loadSettings();
		JButton wizardBtn = l.add(new JButton("Pin CSV-Out Wizard")); //@@ST-Loc
		// The wizard UI edits wiz in place; its choices only reach the export later, when its
		// scripts are replayed onto the interpreter-side wizard.
		wizardBtn.addActionListener(e -> {
			CSVIOWizardUI wizUI = new CSVIOWizardUI(fc);
			wizUI.setWizard(wiz);
			wizUI.showMe();
		});
		l.newline();

		// Cancelling returns before any interpreter command runs and before the wizard settings
		// are saved.
		if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = fc.getSelectedFile();
		String path = f.getPath();
		// The extension is added only while the CSV filter is still chosen and the name has no
		// dot, so "pins" becomes "pins.csv" while "pins.v2" is left unchanged.
		if (fc.getFileFilter() == filter && !f.getName().contains(".")) {
			path += ".csv";
		}

		// Unsetting first discards any _portOut left over from an earlier run before a fresh
		// exporter is created.
		Cp.exec("unset(\"_portOut\")");
		Cp.exec("_portOut = new com.velvevik.orbit.export.PortCSVOut()");
		// An unchecked box sends no command, so the exporter keeps its own default for that
		// option.
		if (cbRelative.isSelected()) {
			Cp.exec("_portOut.setAbsoluteLocations(false)");
		}
		if (cbPortCenter.isSelected()) {
			Cp.exec("_portOut.setPortCenter(true)"); //@@ST-Loc
		}
		// A second wizard is built inside the interpreter from the exporter's header and the same
		// settings section, then brought up to date with wiz's scripts.
		Cp.exec("unset(\"_outWizard\")");
		Cp.exec("_outWizard = new %s()", AReflection.getJavaClassName(CSVIOWizard.class));
		Cp.exec("_outWizard.setHeader(_portOut.getHeader())");
		Cp.exec("_outWizard.setSettingsSection(\"%s\")", PortCSVOut.SETTINGS_SECTION);
		Cp.exec("_outWizard.loadSettings()");
		// Each script is applied as a method call on _outWizard, in the order getScripts returns
		// them.
		for (String script : wiz.getScripts()) {
			Cp.exec("_outWizard.%s", script);
		}
		Cp.exec("_portOut.setCSVIOWizard(_outWizard)");
		// The write runs on curDb() with the chosen path and the escaped device path as its
		// arguments.
		Cp.exec("_portOut.write(curDb(), %s, \"%s\")",
				Cp.getFileAsArgument(path), mDevicePath.escapedString());

		// Both variables are removed so they do not persist in the interpreter; the local wizard's
		// settings are saved only after the write has run.
		Cp.exec("unset(\"_outWizard\")");
		Cp.exec("unset(\"_portOut\")");
		wiz.saveSettings();
	}

	/**
	 * Shows the import dialog
	 * @param path the device to import to
	 */
	public static void showPinInDlg(DevicePath path) {
		// The dialog is bound to the database of the target device rather than to whichever
		// database is current.
		DbDialog dlg = new DbDialog(path.getDb(), OrbitIO.getMainWindow(), IMPORT_CSV_TITLE);
		GridBagManager l = GridBagManager.layout((Container) dlg.getContentPane());

		l.pushFillX("Source"); //@@ST-Loc
		l.add("File:"); //@@ST-Loc
		final AFileChooserControl fc = l.add(new AFileChooserControl(), GridBagManager.FILLX);
		fc.addChoosableFileFilter(AFileFilter.CSV);
		l.popNl();

		l.pushFillX("Import Mode"); //@@ST-Loc
		JRadioButton rbReplace = new JRadioButton("Oevrwrite", true); //@@ST-Loc
		JRadioButton rbMerge = new JRadioButton("Merge", false); //@@ST-Loc
		rbReplace.setToolTipText("Delete old contents and add new contents by input file");
		rbMerge.setToolTipText("Reserve old contents and update them by input file");
		ButtonGroup btnGrp = new ButtonGroup();
		btnGrp.add(rbReplace);
		btnGrp.add(rbMerge);
		l.add(rbReplace, GridBagManager.FILLX);
		l.newline();
		l.add(rbMerge, GridBagManager.FILLX);
		l.popNl();

		JLabel placeLabel = new JLabel("Placement Origin:");
		JRadioButton rbOrigin = new JRadioButton("Origin", false); //@@ST-Loc
		rbOrigin.setToolTipText("Bump origin");
		JRadioButton rbPortCenter = new JRadioButton("Pin center", true); //@@ST-Loc
		rbPortCenter.setToolTipText("Pin center");
		// The placement controls start hidden and only appear while the Device style is selected.
		placeLabel.setVisible(false);
		rbOrigin.setVisible(false);
		rbPortCenter.setVisible(false);

		l.pushFillX("Options"); //@@ST-Loc
		l.add("Pin Style:", GridBagManager.FILLX); //@@ST-Loc
		JRadioButton rbBump = new JRadioButton("Device", false);
		JRadioButton rbPin = new JRadioButton("Pin", true); //@@ST-Loc
		rbBump.setToolTipText("Import Bumps"); //@@ST-Loc
		rbPin.setToolTipText("Import Pins"); //@@ST-Loc
		// Both style buttons share one handler, so visibility always follows rbBump whichever
		// button fires.
		rbPin.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				placeLabel.setVisible(rbBump.isSelected());
				rbOrigin.setVisible(rbBump.isSelected());
				rbPortCenter.setVisible(rbBump.isSelected());
			}
		});
		rbBump.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				placeLabel.setVisible(rbBump.isSelected());
				rbOrigin.setVisible(rbBump.isSelected());
				rbPortCenter.setVisible(rbBump.isSelected());
			}
		});
		l.add(rbBump, GridBagManager.FILLX);
		l.add(rbPin, GridBagManager.FILLX);
		ButtonGroup btnGrp2 = new ButtonGroup();
		btnGrp2.add(rbBump);
		btnGrp2.add(rbPin);

		l.newline();
		l.add(placeLabel, GridBagManager.FILLX);
		l.add(rbOrigin, GridBagManager.FILLX);
		l.add(rbPortCenter, GridBagManager.FILLX);
		ButtonGroup btnGrp3 = new ButtonGroup();
		btnGrp3.add(rbOrigin);
		btnGrp3.add(rbPortCenter);

		l.popNl();

		l.pushFillX();
		l.addFillX();
		final JButton btnOk = l.add(new JButton("OK")); //@@ST-Loc
		btnOk.addActionListener(e -> {

			// The whole import, including pad edits, runs inside one transaction on the current
			// database, so it forms a single history step.
			try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), IMPORT_CSV_TITLE)) {
				Cp.exec("unset(\"_portCsvIn\")");
				Cp.exec("_portCsvIn = new com.velvevik.orbit.export.PortCSVIn(%s, \"%s\")",
						Cp.getFileAsArgument(fc.getPath()), path.escapedString()
				);
				// The mode enum constant is passed by its class name and constant name, so the
				// interpreter resolves it as REPLACE or MERGE.
				Cp.exec("_portCsvIn.setMode(%s.%s)",
						AReflection.getJavaClassName(PortCSVIn.Mode.class), rbReplace.isSelected() ?
								PortCSVIn.Mode.REPLACE.name() :
								PortCSVIn.Mode.MERGE.name()
				);
				Cp.exec("_portCsvIn.setType(%s.%s)",
						AReflection.getJavaClassName(CreatePinFactory.Type.class), rbBump.isSelected() ?
								CreatePinFactory.Type.BUMP.name() :
								CreatePinFactory.Type.PIN.name()
				);
				// rbPortCenter starts selected even while hidden, so port-center placement is sent
				// for Pin imports too unless Origin was chosen under Device.
				if (rbPortCenter.isSelected()) {
					Cp.exec("_portCsvIn.setPortCenter(true)");
				}
				Cp.exec("_portCsvIn.importPinList()");
				// The importer is read back from the interpreter as a Java object, which gives
				// access to pads that need editing.
				PortCSVIn importer = (PortCSVIn) Cp.getValue("_portCsvIn");
				// One pad stack dialog is opened, parented on this dialog, for each pad the
				// importer flagged.
				for (PadTemplate pad : importer.getNeedEditPads()) {
					PadStackDlg.createDialog(dlg, path.getSubstrate(), pad);
				}
				Cp.exec("unset(\"_portCsvIn\")");
			}
			// Once the transaction has closed, the device editor is opened for the same path with
			// a null event, and then this dialog is closed.
			final ActionEditDevice editActon = new ActionEditDevice(path);
			editActon.actionPerformed(null);
			UIUtil.closeWindow(dlg);
		});
		final JButton btnCancel = l.add(new JButton("Cancel")); //@@ST-Loc
		l.popNl();

		UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOk);
		UIUtil.center(dlg);

		l.pushFillY();
		l.pop();
		dlg.setVisible(true);

	}

	/**
	 * Action to export csv list
	 */
	protected static class ActionExportCSVPinList extends AbstractAction {

		protected DevicePath mDevicePath;

		/**
		 * The export title doubles as the action's display name.
		 */
		public ActionExportCSVPinList(DevicePath path) {
			super(EXPORT_CSV_TITLE);
			mDevicePath = path;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			CSVPinListUI.showPinOutDlg(mDevicePath);
		}
	}

	/**
	 * Gets action to perform pin out
	 * @param path the device to export
	 * @return the qction to perform pin out
	 */
	public static AbstractAction getPinOutAction(DevicePath path) {
		// Each call returns a new action bound to the given path.
		return new ActionExportCSVPinList(path);
	}

	/**
	 * Action to do a csv list import
	 */
	protected static class ActionImportCSVPinList extends AbstractAction {

		protected DevicePath mDevicePath;

		public ActionImportCSVPinList(DevicePath path) {
			super(IMPORT_CSV_TITLE);
			mDevicePath = path;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			CSVPinListUI.showPinInDlg(mDevicePath);
		}
	}

	/**
	 * Gets action to perform a pin in
	 * @param path the device to import to
	 * @return the action to perform a pin in
	 */
	public static AbstractAction getPinInAction(DevicePath path) {
		// Each call returns a new action bound to the given path.
		return new ActionImportCSVPinList(path);
	}

	/**
	 * Only static methods, can't make instances of this class
	 */
	private CSVPinListUI() {
		//no-op
	}
}

/* EOF */
