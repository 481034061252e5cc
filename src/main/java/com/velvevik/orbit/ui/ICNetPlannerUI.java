/*
 * Guides a user through a die-to-package design in a non-modal tabbed dialog. The Admin tab
 * creates or opens a design, the Package and Die tabs build or replace those two devices, the
 * Optimize tab runs connection optimization between them, and the Output tab writes export files
 * to a folder. One shared instance holds the current Db and the located die and package
 * DevicePaths. Most panel actions refresh those paths with determinePaths, send their edits as
 * Cp.exec command strings, then call enableTabs or enableControls so the usable controls match the
 * new Db contents. A Db listener on the dialog sets or clears the current Db as designs load or
 * close.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.optimizer.genetic.GeneticFinishingFunction;
import com.velvevik.acl.optimizer.genetic.GeneticOptimizationControllerThread;
import com.velvevik.acl.optimizer.genetic.GeneticOptimizerBroker;
import com.velvevik.acl.parsers.RecDecParser;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ADocumentAdapter;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.AMultiLineDynamicGraph;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.automation.GenericConnectionOptimizer;
import com.velvevik.orbit.automation.connOpt.GeneticConnectionOptimizer;
import com.velvevik.orbit.export.BallMapOut;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.wb_route.EvolveConnSolutionDlg;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.text.html.HTMLEditorKit;

public class ICNetPlannerUI {
	/**
	 * The one shared planner. show() creates it on first use and newOne() replaces it, and the
	 * static getDB reads through it, so getDB throws a NullPointerException before either has run.
	 */
	protected static ICNetPlannerUI theNetPlannerUI;
	/**
	 * Path to the last DIE device found by determinePaths, or null when the design has none.
	 */
	protected DevicePath mDiePath;
	/**
	 * Path to the last PACKAGE device found by determinePaths, or null when the design has none.
	 */
	protected DevicePath mPackagePath;
	/**
	 * Created once by show(Window) and then reused, so panel state survives hiding and reshowing
	 * the dialog.
	 */
	protected ICNetPlannerDialog mDlg;
	/**
	 * Cached by getDesignName on its first call and not reset afterwards, so a later design keeps
	 * the first name.
	 */
	protected String mDesignName;
	/**
	 * Db the planner works on. The Admin create action sets it, dbLoaded sets it, and dbClosing
	 * clears it to null.
	 */
	protected Db mMyDb;
	
	/**
	 * Static so that Cp.exec command text, such as the Device.setParent string in
	 * makeCorrectHierarchy, can reach the planner's Db by a fully qualified call.
	 */
	public static Db getDB() {
		return theNetPlannerUI.mMyDb;
	}
	
	/**
	 * A fresh instance starts with a null mMyDb, so the enableTabs call here disables the Package,
	 * Die, Optimize and Output tabs until a design is created or loaded.
	 */
	public static void newOne() {
		theNetPlannerUI = new ICNetPlannerUI();
		theNetPlannerUI.show(null); // DON'T ASSOCIATE WITH MAIN WINDOW
		theNetPlannerUI.enableTabs();
	}

	/**
	 * Creates the shared instance on the first call only, then shows its dialog owned by the main
	 * window. The enableTabs call refreshes tab states from whatever Db is current at that moment.
	 */
	public static void show()
	{
		if (theNetPlannerUI == null) {
			theNetPlannerUI = new ICNetPlannerUI();
		}
		theNetPlannerUI.show(OrbitIO.getMainWindow());
		theNetPlannerUI.enableTabs(); // forces an update
	}
	
	/**
	 * Works on the shared instance rather than this. The owner only matters the first time: a
	 * Dialog owner or a Frame owner picks the matching constructor, and null or any other Window
	 * gives an ownerless dialog. Later calls just make the existing dialog visible.
	 */
	public void show(Window owner)
	{
		if (theNetPlannerUI.mDlg == null) 
		{
			if (owner instanceof Dialog) {
				theNetPlannerUI.mDlg = new ICNetPlannerDialog((Dialog) owner);
			} else if (owner instanceof Frame) {
				theNetPlannerUI.mDlg = new ICNetPlannerDialog((Frame) owner);
			} else {
				theNetPlannerUI.mDlg = new ICNetPlannerDialog();
			}
			theNetPlannerUI.mDlg.setTitle("IC Net Planner");
		}
		theNetPlannerUI.mDlg.setVisible(true);							
	}
	
	/**
	 * Strips every ".oio" from the name; for example, "chip.oio" gives "chip". Output file names
	 * are built from this value.
	 */
	protected String getDesignName() {
		if (mDesignName == null) {
			mDesignName = Design.getDesign(mMyDb).getUserName();			
		}
		return mDesignName.replace( ".oio", "");
	}
	
	protected DevicePath getDiePath() {
		return mDiePath; 
	}
	
	protected DevicePath getPackagePath() {
		return mPackagePath;
	}
	
	/**
	 * Clears both paths first, so a null db or a missing device leaves them null. When several
	 * devices share a type, the last one in the descendant list wins. This method is not
	 * read-only: through makeCorrectHierarchy it reparents the die under the package whenever both
	 * exist.
	 */
	protected void determinePaths(Db db) {
		mDiePath = null;
		mPackagePath = null;
		
		if (db == null) return;
		List<DevicePath> paths = null;
		Design design = Design.getDesign(db);
		paths = design.getDescendantDevices();
		
		for (DevicePath dp : paths) {
			if (dp.getLast().getType() == DeviceTemplate.Type.PACKAGE) {
				mPackagePath = dp;
			}
			if (dp.getLast().getType() == DeviceTemplate.Type.DIE) {
				mDiePath = dp;
			}
		}
		
		// The reparenting changes the die's path, which is why the second scan below is needed to
		// refresh mDiePath.
		makeCorrectHierarchy();
		
		// Without both devices nothing was moved, so the first scan's results still hold.
		if (mDiePath == null || mPackagePath == null) {
			return;
		}
		
		// the hierarchy may have changed, so look the paths up again
		paths = design.getDescendantDevices();
		
		for (DevicePath dp : paths) {
			if (dp.getLast().getType() == DeviceTemplate.Type.PACKAGE) {
				mPackagePath = dp;
			}
			if (dp.getLast().getType() == DeviceTemplate.Type.DIE) {
				mDiePath = dp;
			}
		}
	}
	
	/**
	 * Issues a Device.setParent command that makes the package the die's parent, identified by key
	 * strings. It does nothing unless both paths are known.
	 */
	protected void makeCorrectHierarchy() {
		if (mDiePath != null &&
			mPackagePath != null) {
			Cp.exec("Device.setParent(com.velvevik.orbit.ui.ICNetPlannerUI.getDB(), \"%s\", \"%s\")", mDiePath.getLast().getKeyStr(), mPackagePath.getLast().getKeyStr());
		}
		
	}
	
	/**
	 * Invoked as a Cp command once a package exists. It returns quietly on null or empty strings
	 * or on paths that do not resolve in the planner's Db. For every device below the die, it maps
	 * each pin's used net through the path from that device up to the package, then creates the
	 * resulting connections.
	 */
	public static void mapDieToPackage(String diePathS, String packagePathS) {
		if (diePathS == null) return;
		if (packagePathS == null) return;
		if (diePathS.isEmpty()) return;
		if (packagePathS.isEmpty()) return;
		DevicePath diePath = DevicePath.fromString(getDB(), diePathS);
		DevicePath packagePath = DevicePath.fromString(getDB(), packagePathS);
		
		if (diePath == null || packagePath == null) return;
		
		for (DevicePath children : diePath.getDescendants()) {
			
			// This path runs from the current die descendant up to the package, and every net on
			// this device is mapped along it.
			DevicePath stopPathA = children.pathToParent(packagePath);

			for (PinInstance portA : children.getLast().getPins()) {
				Net n = portA.getNet();
				// Nets reported as unused are not carried up to the package.
				if (n.isUnused()) continue;
				NetMap.mapThroughPath(stopPathA, n);
			}
		}
		
		UserCommands.createConnections();
	}
	
	/**
	 * Moves the die directly under the design, undoing makeCorrectHierarchy. The caller must make
	 * sure mDiePath is non-null. It uses OrbitIO.getCurDb instead of mMyDb.
	 */
	protected void flattenHierarchy() {
		Cp.exec("Device.setParent(OrbitIO.getCurDb(), \"%s\", \"%s\")", mDiePath.getLast().getKeyStr(), Design.getDesign(OrbitIO.getCurDb()).getKeyStr());
	}
	
	/**
	 * Disables all four tabs after Admin, then with a Db re-enables Package, Die and Output.
	 * Devices are counted only when both a die and a package were found, otherwise both counts
	 * stay 0. Example: one die and two packages gives numPackages 2, so Optimize stays disabled.
	 * Tab indexes come from the dialog's state methods.
	 */
	protected void enableTabs() {
		Db db = mMyDb;
		mDlg.statePackageTab(false);
		mDlg.stateDieTab(false);
		mDlg.stateOutTab(false);
		mDlg.stateOptTab(false);
		if (db != null) {
			mDlg.statePackageTab(true);
			mDlg.stateDieTab(true);
			mDlg.stateOutTab(true);
			int numPackages = 0;
			int numDie = 0;
			determinePaths(db);
			if (mDiePath != null && mPackagePath != null) {
				Design design = Design.getDesign(db);
				for (DevicePath dp : design.getDescendantDevices()) {
					if (dp.getLast().getType() == DeviceTemplate.Type.PACKAGE) {
						numPackages++;
					}
					if (dp.getLast().getType() == DeviceTemplate.Type.DIE) {
						numDie++;
					}
				}
			}
			// optimizing needs exactly one die and one package
			if (numDie == 1 && numPackages == 1) {
				// The hierarchy is set again before Optimize becomes available, because the
				// optimizer works with the die nested under the package.
				makeCorrectHierarchy();
				mDlg.stateOptTab(true);
			}
		}
	}
	
	protected boolean designValid() {
		return true;
	}
	
	/**
	 * Lets the user either create a design with a typed name or open a saved .oio file, then acts
	 * on the chosen mode through the Start button.
	 */
	protected class AdminPanel extends JPanel {
		/**
		 * Keeps the create and read radio buttons mutually exclusive.
		 */
		protected ButtonGroup howToMakeMe = new AButtonGroup();
		protected JRadioButton createIt,	readIt;
		protected JTextField mDesignField = new JTextField("MyDesign",  10);
		protected JLabel lDesignField = new JLabel("Design Name:");
		protected JButton create = new JButton("Start");
		protected AFileChooserControl fcForOIO = new AFileChooserControl(false);

		public AdminPanel() {
			GridBagManager l = new GridBagManager(this);
			GridBagConstraints rbc = GridBagManager.LEFT.insets(GridBagManager.LEFT.insets.left, 0);
			l.pushNoFill();
				createIt = new JRadioButton("I would like to create a new design named:");
				createIt.setToolTipText("A new design will be created");
				l.add(createIt, GridBagManager.LEFT);
				l.add(mDesignField,GridBagManager.FILLX_REMAINX);
			l.pop();
			l.newline();
	
			readIt = new JRadioButton("I would like to start with a previous design");
			readIt.setToolTipText("");
			l.add(readIt, rbc);			
				
			l.newline();
			l.add(fcForOIO, GridBagManager.FILLX);
			fcForOIO.setToolTipText("Load a previously created OrbitIO design (one die and one package only please)");
			fcForOIO.setMinimumSize(fcForOIO.getPreferredSize());
			
			l.newline();
			l.newline();
			l.newline();
			l.addFillY();
			l.add(create, GridBagManager.RIGHT_REMAINX);
			// All instance field initializers, including createAction and somethingchanged
			// declared further down, run before this constructor body, so these listener fields
			// are already set here.
			create.addActionListener(createAction);
			fcForOIO.addChoosableFileFilter(OrbitIO.OIO_FILE_FILTER);
			fcForOIO.setMultiple(false);			
			// Both pressing Enter and any text edit rerun enableControls, so the Start button
			// follows the typed path.
			fcForOIO.getTextField().addActionListener(somethingchanged);
			fcForOIO.getTextField().getDocument().addDocumentListener(new ADocumentAdapter() {
				// hook to listen to label text being changed
				@Override
					public void documentChanged(DocumentEvent e) {
					enableControls();
				}
			});
			
			howToMakeMe.add(createIt);
			howToMakeMe.add(readIt);
			// The panel starts in create mode, and the enableControls call below sets the button
			// to match.
			createIt.setSelected(true);
			createIt.addActionListener(somethingchanged);
			readIt.addActionListener(somethingchanged);
			enableControls();
		}
		
		/**
		 * Enables the file chooser only in read mode. Start is enabled when the selected mode has
		 * non-empty input, and its label becomes "Create Design" or "Read Design". Example: create
		 * mode with an empty name leaves Start disabled and keeps its previous label.
		 */
		protected void enableControls() {
			fcForOIO.setEnabled(readIt.isSelected());
			
			boolean okToStart = false;
			
			if (createIt.isSelected()) {
				if ( mDesignField.getText().length() > 0 ) {
					okToStart = true;
					create.setText("Create Design");
				}
			}
			
			if (readIt.isSelected()) {
				if ( fcForOIO.getPath().length() > 0) {
					okToStart = true;
					create.setText("Read Design");
				}				
			}
			
			create.setEnabled(okToStart);
			
		}
		
		protected ActionListener somethingchanged  = new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				enableControls();
			}
		};
		
		/**
		 * In create mode the new design's Db, taken from OrbitIO.getCurDb, becomes the planner's
		 * Db. Read mode opens the chosen file but does not set mMyDb here. Both modes finish with
		 * enableTabs.
		 */
		protected ActionListener createAction = e -> {
			if (createIt.isSelected()) {
				Cp.exec("OrbitIO.getOrbitIO().createDesign(\"%s\")", mDesignField.getText());
				mMyDb = OrbitIO.getCurDb();
				DbExplorerPanel.refreshAll();
			} else {				
				Cp.exec("OrbitIO.getOrbitIO().openDesign(%s)", Cp.getFileAsArgument(fcForOIO.getPath()));
				DbExplorerPanel.refreshAll();				
			}
			enableTabs();
		};
	}
	
	/**
	 * Builds the design's package in one of three ways: from parameters, from a CSV spreadsheet
	 * plus a pin diameter, or from an AIF file. Creating always removes the current package first.
	 */
	protected class PackagePanel extends JPanel {
		protected ButtonGroup fileTypeGroup = new AButtonGroup();
		protected JRadioButton aifRead, csvRead, paraCreate, updRead;
		protected JButton create = new JButton("Create");
		protected AFileChooserControl fcForCSV = new AFileChooserControl(false);
		protected AFileChooserControl fcForAIF = new AFileChooserControl(false);
		protected AFileChooserControl fcForUPD = new AFileChooserControl(false);
		/**
		 * Pin diameter for the CSV mode. It is passed to makeDevice as a plain double, with no
		 * unit conversion in this class.
		 */
		protected JTextField mDiameter = new JTextField("0", 8);
		protected JLabel lDiameter = new JLabel("Pin Diameter (microns):");
		
		/**
		 * Pin diameter for the parametric mode. It is converted with Unit.fromUser and then halved
		 * before use.
		 */
		protected JTextField mPDiameter = new JTextField("0", 8);
		protected JButton edit = new JButton("Edit CSV File");
		
		protected JLabel lPDiameter = new JLabel("Pin Diameter (microns):");
		protected JLabel lPitch = new JLabel("Pin Pitch (microns):");
		protected JTextField mPitch = new JTextField("0", 8);
		protected JLabel lWidth = new JLabel("Width (microns):");
		protected JTextField mWidth = new JTextField("0", 8);
		
		protected JLabel lHeight = new JLabel("Height (microns):");
		protected JTextField mHeight = new JTextField("0", 8);

		protected JLabel lRings = new JLabel("Rings:");
		/**
		 * Parsed with Integer.parseInt and passed as the ring count.
		 */
		protected JTextField mRings = new JTextField("0", 8);
		
		protected JLabel lCenter = new JLabel("Center Matrix");
		/**
		 * Parsed as an integer and used as both the row and column count of the center matrix.
		 */
		protected JTextField mCenter = new JTextField("0", 8);
		
		Timer mPulseTimer;
		
		public PackagePanel() {
			GridBagManager l = new GridBagManager(this);
			GridBagConstraints rbc = GridBagManager.LEFT.insets(GridBagManager.LEFT.insets.left, 0);
			JPanel pnl = l.pushRemainX("Create Parametrically");
			paraCreate = new JRadioButton("Parametrically");
			paraCreate.setToolTipText("Define the package by paramters");
			l.add(paraCreate);
			l.newline();
			l.add(lWidth, rbc);
			l.add(mWidth, GridBagManager.LEFT);
			l.newline();
			l.add(lHeight, rbc);
			l.add(mHeight, GridBagManager.LEFT);
			l.newline();
			l.add(lPDiameter, rbc);
			l.add(mPDiameter, GridBagManager.LEFT);
			l.newline();
			l.add(lPitch, rbc);
			l.add(mPitch, GridBagManager.LEFT);
			l.newline();
			l.newline();
			l.add(lRings, rbc);
			l.add(mRings, GridBagManager.LEFT);
			l.newline();
			l.add(lCenter, rbc);
			l.add(mCenter, GridBagManager.LEFT);
			// Setting the minimum size to the preferred size keeps the parametric group from being
			// squeezed below its natural layout.
			pnl.setMinimumSize(pnl.getPreferredSize());
			l.pop();
			l.newline();
			l.pushFill("Create by CSV");
			csvRead = new JRadioButton("CSV");
			csvRead.setToolTipText("Define the package by a comma separated value spreadsheet");
			l.add(csvRead, rbc);
			l.add(fcForCSV, GridBagManager.FILLX);
			fcForCSV.setToolTipText("");
			fcForCSV.setMinimumSize(fcForCSV.getPreferredSize());
			l.newline();
			l.add(lDiameter, rbc);
			l.add(mDiameter, GridBagManager.LEFT);
			l.newline();
			l.add(edit, GridBagManager.LEFT);
		
			l.pop();
			l.newline();
			l.pushFill("Create by AIF");
			aifRead = new JRadioButton("AIF");
			aifRead.setToolTipText("Define the package by a standard .aif format");
			l.add(aifRead, rbc);			
			l.add(fcForAIF, GridBagManager.FILLX);
			fcForAIF.setToolTipText("");
			fcForAIF.setMinimumSize(fcForAIF.getPreferredSize());
			l.pop();
		
			
			l.newline();
			l.newline();
			l.addFillY();
			
			l.add(create, GridBagManager.RIGHT_REMAINX);
			create.addActionListener(createIt);
		
			fileTypeGroup.add(aifRead);
			fileTypeGroup.add(csvRead);
			fileTypeGroup.add(updRead);
			fileTypeGroup.add(paraCreate);
			aifRead.addActionListener(somethingchanged);
			csvRead.addActionListener(somethingchanged);
			paraCreate.addActionListener(somethingchanged);
			mDiameter.addActionListener(somethingchanged);
			
			edit.addActionListener(editAction);
			
			// The CSV chooser's filter also lists files with a .lef extension.
			AFileFilter csvFF = new AFileFilter("csv", "CSV Format");
			csvFF.addExtension("lef");
			csvFF.setDescription("CSV Format");
			fcForCSV.addChoosableFileFilter(csvFF);
			fcForCSV.setMultiple(false);
			
			AFileFilter aifFF = new AFileFilter("aif", "AIF Format");
			aifFF.setDescription("aif Format");
			fcForAIF.addChoosableFileFilter(aifFF);
			fcForAIF.setMultiple(false);
			
			AFileFilter updFF = new AFileFilter("upd", "UPD Format");
			updFF.setDescription("upd Format");
			fcForUPD.addChoosableFileFilter(updFF);
			fcForUPD.setMultiple(false);
			// The panel starts in parametric mode.
			paraCreate.setSelected(true);
			
			// Reruns enableControls each time the tab is shown, so the Edit button and the CSV
			// path reflect the current Db.
			addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					enableControls();
				}
			});
		}
		
		/**
		 * Enables only the inputs of the selected mode. It then finds the current package, and if
		 * that package's template records a source file that exists on disk, it enables Edit and
		 * loads that path into the CSV chooser.
		 */
		protected void enableControls() {
			fcForAIF.setEnabled(aifRead.isSelected());
			fcForCSV.setEnabled(csvRead.isSelected());
			mDiameter.setEnabled(csvRead.isSelected());
			lDiameter.setEnabled(csvRead.isSelected());
			lPDiameter.setEnabled(paraCreate.isSelected());
			mPDiameter.setEnabled(paraCreate.isSelected());
			lPitch.setEnabled(paraCreate.isSelected());
			mPitch.setEnabled(paraCreate.isSelected());
			lWidth.setEnabled(paraCreate.isSelected());
			mWidth.setEnabled(paraCreate.isSelected());
			lHeight.setEnabled(paraCreate.isSelected());
			mHeight.setEnabled(paraCreate.isSelected());
			lRings.setEnabled(paraCreate.isSelected());
			mRings.setEnabled(paraCreate.isSelected());
			lCenter.setEnabled(paraCreate.isSelected());
			mCenter.setEnabled(paraCreate.isSelected());
			
			boolean okToCreate = false;
			
			if (csvRead.isSelected()) {
				create.setText("Create by CSV");
				okToCreate = mDiameter.getText().length() > 0;
				okToCreate = true;
				edit.setEnabled(false);
			}
			
			if (paraCreate.isSelected()) {
				create.setText("Create Parametrically");
				okToCreate = mWidth.getText().length() > 0;				
				okToCreate &= mHeight.getText().length() > 0;
				okToCreate = true;
			}
			
			if (aifRead.isSelected()) {
				okToCreate = true;
				create.setText("Create by AIF");
			}
			
			// Besides locating the package, this call may issue a setParent command, since
			// determinePaths reparents the die when both devices exist.
			determinePaths(mMyDb);
			edit.setEnabled(false);
			if (mPackagePath != null) {
				if (mPackagePath.getLast().getTemplate() != null) {
					String csvFile = mPackagePath.getLast().getTemplate().getSourceFile();
					if (csvFile != null && !csvFile.isEmpty()) {
						File f = new File(csvFile);
						if (f.exists()) {
							edit.setEnabled(true);
							fcForCSV.setPath(csvFile);
							
							// pink marks a source file newer than the template
							long tFile = f.lastModified();
							long tTemplate = mPackagePath.getLast().getTemplate().getSourceFileModifiedTime();
							if (tFile > tTemplate) {
								fcForCSV.getTextField().setBackground(Color.pink);
							} else {
								fcForCSV.getTextField().setBackground(Color.green);
							}
						}
						
					}
					
				}
			}
			
			create.setEnabled(okToCreate);
		}
		
		protected ActionListener somethingchanged  = new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				enableControls();
			}
		};
		
		/**
		 * Does nothing when no package exists. If a die is also present, it is first moved back
		 * under the design so it is no longer a child of the package being deleted.
		 */
		protected void removeCurrentPackage() {
			determinePaths(mMyDb);
			if (mPackagePath != null) {
				if (mDiePath != null) {
					flattenHierarchy();					
				}
				Cp.exec("com.velvevik.orbit.ui.DeleteDeviceUI.deleteDevice(OrbitIO.getCurDb(), \"%s\", true, true, true)", mPackagePath.getLast().getKeyStr());
			}
		}
		
		/**
		 * Opens the package template's source file in the external CSV editor. enableControls
		 * enables this button only after confirming that the file exists.
		 */
		protected ActionListener editAction  = new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				String csvFile = mPackagePath.getLast().getTemplate().getSourceFile();
				UIUtil.openLocalEditor("EditorCSV", csvFile);
			}
		};
		
		/**
		 * Deletes the old package before reading any input, then builds the new package in the
		 * selected mode, finds the paths again, and maps the die's nets onto the new package. It
		 * ends by refreshing controls, tabs, the explorer and the view.
		 */
		protected ActionListener createIt  = new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				removeCurrentPackage();
				Db db = mMyDb;
				Unit unit = Design.getUnit(db);
				
				if (paraCreate.isSelected()) {			
					try {
						boolean byNumber = false;
						// Unit.fromUser turns micron text into database units. Example: a pitch of
						// "200" becomes fromUser(200.0), and that one pitch is used for both the x
						// and y spacing.
						long pinds = unit.fromUser(Double.parseDouble(mPitch.getText()));
						long w = unit.fromUser(Double.parseDouble(mWidth.getText()));
						long h = unit.fromUser(Double.parseDouble(mHeight.getText()));
						// makePackage receives a radius. Example: a diameter of 100 becomes
						// fromUser(100.0)/2, and integer division drops the half unit of an odd
						// value.
						long pinsize =  unit.fromUser(Double.parseDouble(mPDiameter.getText()))/2;
						int centerRows = Integer.parseInt(mCenter.getText());
						int centerCols = centerRows;
						// A single row and column with byNumber false, while the rings and the
						// square center matrix shape the pin array.
						int rows = 1;
						int cols = 1;
						
						int rings = Integer.parseInt(mRings.getText());
						Cp.exec("com.velvevik.orbit.factory.PartFactory.makePackage(\"%s\", \"%s\", %b, %dL, %dL, %d, %d, %d, %d, %d, %dL, %dL, %dL, com.velvevik.acl.geom.AGeomUtil.CompassCorners.NW, %s)", "Package", "Package",
								byNumber, w, h, rows, cols, rings, centerRows, centerCols, pinsize,
								pinds, pinds, "null");
					}
					catch (NumberFormatException err) {
						// A non-numeric field only logs an error. The old package is already gone
						// at this point, and the steps after this branch still run.
						ALog.logError(err, "Invalid string: %s", err.getMessage());
					}							
				}

				if (aifRead.isSelected()) {			
					Cp.exec("OrbitIO.importAIF(%s, true)", Cp.getFileAsArgument(fcForAIF.getPath()));
				}

				if (csvRead.isSelected()) {
					Cp.exec("com.velvevik.orbit.factory.PartFactory.makeDevice(\"Package\", \"PACKAGE\", %s, %f, \"\", \"\", \"Circle\")",
							Cp.getFileAsArgument(fcForCSV.getPath()),
							Double.parseDouble(mDiameter.getText()));
				}
				
				// Refreshing the paths also nests the existing die under the new package before
				// the mapping below runs.
				determinePaths(getDB());
				// We have now got a package, map the die to it
				if (mDiePath != null && mPackagePath != null) {
					// Runs the static mapDieToPackage as a command, passing both paths as strings.
					Cp.exec("com.velvevik.orbit.ui.ICNetPlannerUI.mapDieToPackage (\"%s\", \"%s\")", mDiePath.toString(), mPackagePath.toString());
				}

				enableControls();
				enableTabs();
				DbExplorerPanel.refreshAll();
				OrbitIO.getOrbitIO().zoomFitCurrentView();
			}
		};
	}

	/**
	 * Sets the die size, imports LEF cell libraries, builds IO pads from a CSV file, and shows the
	 * minimum pad-limited die size for the current pads.
	 */
	protected class DiePanel extends JPanel {

		protected AFileChooserControl fcForCSV = new AFileChooserControl(false);
		protected AFileChooserControl fcForLEF = new AFileChooserControl(false);
		
		protected JTextField mWidth = new JTextField("0", 10);
		protected JTextField mHeight = new JTextField("0", 10);
		protected JLabel lWidth = new JLabel("Die Width (microns):");
		protected JLabel lHeight = new JLabel("Die Heigth (microns):");
		protected JButton createDie = new JButton("Create Die Bounds");
		
		protected JButton importLef = new JButton("Import LEF");
		protected JButton build = new JButton("Build IO Cells");
		protected JButton edit = new JButton("Edit CSV File");
		
		protected JProgressBar mProgressMeter;
		/**
		 * Progress listener registered with RecDecParser in the constructor; it drives
		 * mProgressMeter while files are parsed.
		 */
		protected RecDecParser.LoadListener mListener;
		
		JTextPane mTxtPaneScrollArea = new JTextPane();
		public DiePanel() {
			GridBagManager l = new GridBagManager(this);
			l.pushFill("Define Die Size");
			l.add(lWidth, GridBagManager.LEFT);
			l.add(mWidth, GridBagManager.LEFT);
			l.newline();
			l.add(lHeight, GridBagManager.LEFT);
			l.add(mHeight, GridBagManager.LEFT);
			l.newline();
			l.add(createDie, GridBagManager.RIGHT_REMAINX);
			l.addFillX();
			l.pop();
			l.newline();
			l.pushFill("Import Lefs");

			l.add(fcForLEF, GridBagManager.FILLX);
			fcForLEF.setToolTipText("");
			fcForLEF.setMinimumSize(fcForCSV.getPreferredSize());
			l.newline();
			
			mProgressMeter = new JProgressBar(0, 100);
			mProgressMeter.setStringPainted(true);
			l.add(mProgressMeter, GridBagManager.FILLX);
			
			l.newline();
			l.add(importLef, GridBagManager.RIGHT_REMAINX);
			AFileFilter lefFileFilter = AFileFilter.LEF;
			fcForLEF.addChoosableFileFilter(lefFileFilter);
			// Several LEF files can be chosen and imported in one action.
			fcForLEF.setMultiple(true);
			l.pop();
		
			l.newline();
			l.pushFill("Read IO Cells");
			l.add(fcForCSV, GridBagManager.FILLX);
			fcForCSV.setToolTipText("");
			fcForCSV.setMinimumSize(fcForCSV.getPreferredSize());
			fcForCSV.addChoosableFileFilter(AFileFilter.CSV);
			l.newline();
			l.add(edit, GridBagManager.LEFT);
			l.newline();
			l.add(build, GridBagManager.RIGHT_REMAINX);
			l.newline();
			HTMLEditorKit ek = new HTMLEditorKit();
			mTxtPaneScrollArea.setEditorKit(ek);
			mTxtPaneScrollArea.setEditable(false);
			mTxtPaneScrollArea.setOpaque(false);
			mTxtPaneScrollArea.setBackground(getBackground());
			l.add(mTxtPaneScrollArea, GridBagManager.LEFT_REMAINX);
			l.addFillX();
			l.pop();
			l.addFillY();
			createDie.addActionListener(createAction);
			importLef.addActionListener(importAction);
			edit.addActionListener(editAction);
			build.addActionListener(buildAction);
			
			addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					enableControls();
				}
			});
			
			// A finished load forces the bar to 100%, and the label reads, for example, "40% of
			// cells.lef". paintImmediately draws the bar at once instead of waiting for a queued
			// repaint, and the view is zoom-fitted when a file is done.
			RecDecParser.addLoadListener(mListener = new RecDecParser.LoadListener() {
				@Override
					public void stats(int percent, int kbps, boolean done, String fileName) {
					if (done) {
						percent = 100;
					}
					mProgressMeter.setValue(percent);
					String s = percent + "% of " + fileName;
					mProgressMeter.setString(s);
					Dimension d = mProgressMeter.getSize();
					mProgressMeter.paintImmediately(0, 0, d.width, d.height);
					if (done) {
						OrbitIO.getOrbitIO().zoomFitCurrentView();
					}
				}
			});	
		 
		}
		
		/**
		 * Without a die, Import, Build and Edit are all disabled. With a die, Import and Build are
		 * enabled, Edit and the CSV colouring follow the same source-file check as the package
		 * panel, the size fields are refilled from the die template's bounds, and the pad-limited
		 * size text is recomputed.
		 */
		protected void enableControls() {
			determinePaths(mMyDb);
			mProgressMeter.setString("");
			mProgressMeter.setValue(0);
			if (mDiePath == null) {
				importLef.setEnabled(false);
				build.setEnabled(false);
				edit.setEnabled(false);
			} else {
				importLef.setEnabled(true);
				build.setEnabled(true);
				determinePaths(mMyDb);
				edit.setEnabled(false);
				if (mDiePath != null) {
					if (mDiePath.getLast().getTemplate() != null) {
						if (fcForCSV.getPath() != null) {
							File f = new File(fcForCSV.getPath());
							if (f.exists()) {
								build.setEnabled(true);
							}
						}
						
						String csvFile = mDiePath.getLast().getTemplate().getSourceFile();
						if (csvFile != null && !csvFile.isEmpty()) {
							File f = new File(csvFile);
							if (f.exists()) {
								edit.setEnabled(true);
								fcForCSV.setPath(csvFile);	
								
								// pink marks a source file newer than the template
								long tFile = f.lastModified();
								long tTemplate = mDiePath.getLast().getTemplate().getSourceFileModifiedTime();
								
								if (tFile > tTemplate) {
									fcForCSV.getTextField().setBackground(Color.pink);
								} else {
									fcForCSV.getTextField().setBackground(Color.green);
								}
							}
						}
					}
				}
				
				long width = mDiePath.getLast().getTemplate().getBounds(true).getBounds().width();
				long height = mDiePath.getLast().getTemplate().getBounds(true).getBounds().height();
				Db db = mMyDb;
				Unit unit = Design.getUnit(db);
				Double dwidth = unit.toUser(width);
				Double dheight = unit.toUser(height);
				// The fields show Double.toString output of the converted bounds, for example
				// "1500.0".
				mWidth.setText(dwidth.toString());
				mHeight.setText(dheight.toString());
				
				mTxtPaneScrollArea.setText(getPadLimitedSize(mDiePath.toString()));
			}
		}

		protected ActionListener somethingchanged  = new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				enableControls();
			}
		};
		
		protected ActionListener editAction  = new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				String csvFile = mDiePath.getLast().getTemplate().getSourceFile();
				UIUtil.openLocalEditor("EditorCSV", csvFile);
			}
		};
		
		/**
		 * When a die already exists the action is an edit. It remembers the old template's source
		 * file and the old substrate, deletes the die, makes a new die from the typed size, moves
		 * the new template from its fresh substrate onto the old one, and rebuilds pads from the
		 * remembered file. Without a die, only the new die is made.
		 */
		protected ActionListener createAction  = new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				determinePaths(mMyDb);
				boolean thisIsAnEdit = false;
				String oldFile = null;
				if (mDiePath != null) {
					thisIsAnEdit = true;
					// Read before the delete below, because the old template's data cannot be
					// reached after the die is gone.
					oldFile = mDiePath.getLast().getTemplate().getSourceFile();
				}
				Substrate oldS = null;
				 
				if (thisIsAnEdit) {
					oldS = mDiePath.getSubstrate();
					Cp.exec("com.velvevik.orbit.ui.DeleteDeviceUI.deleteDevice(OrbitIO.getCurDb(), \"%s\", true, true, false)", mDiePath.getLast().getKeyStr());				
				}
				
				Db db = mMyDb;
				Unit unit = Design.getUnit(db);
				// Example: a width of "1500" is passed as fromUser(1500.0), formatted as a long
				// literal.
				Cp.exec("com.velvevik.orbit.factory.PartFactory.makeDevice(\"Die\", \"DIE\", %dL, %dL)", unit.fromUser(Double.parseDouble(mWidth.getText())), unit.fromUser(Double.parseDouble(mHeight.getText())));
				
				if (thisIsAnEdit) {
					// The old path points at the deleted die, so the new die has to be found again
					// before its substrate can be used.
					determinePaths(mMyDb);				
					Substrate newS = mDiePath.getLast().getSubstrate();					
					Cp.exec("Substrate.change (\"%s\", \"%s\", \"%s\", true)", mDiePath.getLast().getTemplate().getKeyStr(), newS.getKeyStr(), oldS.getKeyStr());
					
					// Re-build the pads
					if (oldFile != null && !oldFile.isEmpty()) {
						// A missing pad file only logs a warning; the resized die is kept without
						// rebuilt pads.
						File f = new File(oldFile);
						if (f.exists()) {
							buildFromPath(oldFile);
						} else {
							ALog.logWarn("The file " + oldFile + " was referrenced, but could not be found");
						}
					}
					
				}
				
				enableControls();
				enableTabs();
				DbExplorerPanel.refreshAll();
				OrbitIO.getOrbitIO().zoomFitCurrentView();
			}
		};
		
		/**
		 * Reads each chosen path whose lower-cased name contains ".lef" after its first character,
		 * in list order. Example: "cells.LEF" is read, while a bare ".lef" is skipped because the
		 * match is at index 0.
		 */
		protected ActionListener importAction  = new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				List<String> paths = fcForLEF.getPaths();
				boolean firstLef = true;
				for (String path : paths) {
					if ((path.toLowerCase()).indexOf(".lef", 0) > 0) {
						doLefRead(path, firstLef);
						firstLef = false;
					}
				}
				DbExplorerPanel.refreshAll();
				OrbitIO.getOrbitIO().zoomFitCurrentView();
				enableTabs();
				enableControls();
			}
		};
		
		/**
		 * Deletes the die's existing IO devices, then imports the spreadsheet into the die, so
		 * repeated builds replace the pads instead of adding to them. A die must exist, because
		 * its path is turned into a string.
		 */
		protected void buildFromPath (String filePath) {
			determinePaths(mMyDb);
			String dieName = getDiePath().toString();
			Cp.exec("com.velvevik.orbit.ui.DeviceTemplateUI.deleteIODevices(\"%s\", false)", dieName);	
			Cp.exec("OrbitIO.importDieSpreadsheet(\"%s\", \"%s\")", filePath, dieName);			
			enableControls();
		}
		
		/**
		 * A path that does not exist only logs a warning, and nothing in the Db changes.
		 */
		protected ActionListener buildAction  = new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				String path = fcForCSV.getPath();
				File f = new File(path);
				if (f.exists()) {
					buildFromPath(path);
					OrbitIO.getOrbitIO().zoomFitCurrentView();
					DbExplorerPanel.refreshAll();
					enableControls();
				} else {
					ALog.logWarn(path + " does not exist");
				}
			}
		};
		
		/**
		 * Returns when there is no die. The Cp.exec calls must keep this order: the first defines
		 * the script variable ldp, and the later commands use it. The substrate is set to the
		 * die's own substrate and createSubstrate is false, so parsed cells go onto the existing
		 * die substrate.
		 */
		protected void doLefRead(String path, boolean first) {
			determinePaths(mMyDb);
			DevicePath dp = getDiePath();			
			if (dp == null) return;
			
			String sName = dp.getLast().getSubstrate().getName();

			Cp.exec("com.velvevik.acl.parsers.LEFDEFParser ldp = new com.velvevik.acl.parsers.LEFDEFParser(curDb())");
			Cp.exec("ldp.setSubstrateName ( \"" + sName + "\")");
			boolean readBlocks = true;
			boolean readCores = true;
			boolean readCovers = true;
			boolean readEndCaps = true;
			boolean readRings = true;
			int verbosity = 1;
			boolean createSubstrate=false;
			Cp.exec("ldp.parseLef(\"%s\", %b, %b, %b, %b, %b, %d, %b)",
					path, readBlocks, readCores, readCovers, readEndCaps, readRings, verbosity, createSubstrate);
			Cp.exec("String lastSub = ldp.getSubstrateName()");
		}
		
		/**
		 * Resolves the path against OrbitIO.getCurDb and returns an empty string if it fails. It
		 * sums each leaf pad's extent along its side plus its gap inset X, adds the corner-pad
		 * extents, and reports the larger of top and bottom as the width and the larger of left
		 * and right as the height. Example: two top pads 100 wide with a gap of 10 give topWidth
		 * 220.
		 */
		public String getPadLimitedSize(String dPath) {
			DevicePath dp =  DevicePath.fromString(OrbitIO.getCurDb(), dPath);
			if (dp == null) return "";
			
			long topWidth = 0;
			long botWidth = 0;
			long leftHeight = 0;
			long rightHeight = 0;
			
			Db db = mMyDb;
			Unit unit = Design.getUnit(db);
			
			ArrayList<DevicePath> tops = new ArrayList<>();
			ArrayList<DevicePath> bots = new ArrayList<>();
			ArrayList<DevicePath> lefts = new ArrayList<>();
			ArrayList<DevicePath> rights = new ArrayList<>();
			
			// sum the extent of the leaf pads along each side of the die
			for (DevicePath child : dp.getDescendants()) {
				// Only leaf devices count as pads; devices that have children are skipped.
				if (child.getLast().hasChildren()) continue;
				Device d = child.getLast();
				// Each pad's side is read from its "side" value; pads whose side matches none of
				// the four strings add nothing.
				String side = (String)d.getValue("side");
				if (side.equals("top")) {
					topWidth += child.getBB().width();
					topWidth += d.getGapInset().getX();					
					tops.add(child);
				}
				
				if (side.equals("bottom")) {
					botWidth += child.getBB().width();
					botWidth += d.getGapInset().getX();
					bots.add(child);
				}
				
				if (side.equals("left")) {
					leftHeight += child.getBB().height();
					leftHeight += d.getGapInset().getX();
					lefts.add(child);
				}
				
				if (side.equals("right")) {
					rightHeight += child.getBB().height();
					rightHeight += d.getGapInset().getX();
					rights.add(child);
				}
			}
			
			// After sorting, the first and last entries of each side list are the pads used as
			// corners below.
			Collections.sort(bots, new DevicePath.DevicePathSortH());
			Collections.sort(tops, new DevicePath.DevicePathSortH());
			Collections.sort(lefts, new DevicePath.DevicePathSortV());
			Collections.sort(rights, new DevicePath.DevicePathSortV());
			
			// if a corner IO is found we'll add it onto the
			// adjoining side(s)
			if (bots.size() > 0) {
				// The last and first bottom pads' heights are added to the right and left heights.
				rightHeight += bots.get(bots.size()-1).getBB().height();
				leftHeight += bots.get(0).getBB().height();
			}
			
			if (rights.size() > 0) {
				topWidth += rights.get(rights.size()-1).getBB().height(); // corner!
			}
			
			// The first and last top pads' heights are added to the left and right heights.
			if (tops.size() > 0) {
				leftHeight += tops.get(0).getBB().height();
				rightHeight += tops.get(tops.size()-1).getBB().height();			
			}
			
			if (lefts.size() > 0) {
				
			}
			
			// Example output: "Minimum pad limited die size is (2000 x 1800)", with both numbers
			// formatted by Unit.toUserStr.
			String ret = String.format("<html>Minimum pad limited die size is (%s x %s)</html>", 
					unit.toUserStr( Math.max (topWidth, botWidth)), 
					unit.toUserStr (Math.max( leftHeight, rightHeight)));
					
			return ret;
		}
	}
	
	/**
	 * Chooses an optimization effort, plots the run in a live graph, lists the personalities being
	 * optimized in their colours, and uses one button to start a run or stop it. It implements
	 * GeneticFinishingFunction so the optimizer broker can call back when a timed run ends.
	 */
	protected class OptPanel extends JPanel implements GeneticFinishingFunction {
		JComboBox<EvolveConnSolutionDlg.Effort> mTime = new JComboBox<EvolveConnSolutionDlg.Effort>();
		AMultiLineDynamicGraph mGOG = new AMultiLineDynamicGraph();
		protected JButton mBtnEvolve = new JButton("Optimize");
		/**
		 * True while a timed run is in progress; a button press then stops evolution instead of
		 * starting another run.
		 */
		protected boolean mStopState = false;
		/**
		 * Used here only to list the shared personalities and their colours for the text pane.
		 */
		GenericConnectionOptimizer mGCO = new GenericConnectionOptimizer();
		JTextPane mTxtPaneScrollArea = new JTextPane();
		
		/**
		 * The index points into Effort.values(), which matches the combo order because items are
		 * added in that order. Index -1, used for the closed combo's display, sets no tooltip.
		 */
		class EffortComboBoxRender extends DefaultListCellRenderer {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				if (isSelected) {
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
					
					if (-1 < index) {
						list.setToolTipText(EvolveConnSolutionDlg.Effort.values()[index].getToolTip());
					}
				} else {
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
				setFont(list.getFont());
				setText((value == null) ? "" : value.toString());
				return this;
			}
		}
		
		public OptPanel() {
			GridBagManager l = new GridBagManager(this);
			
			l.pushNoFill();
			JLabel label1 = new JLabel("Effort:");
			l.add(label1, GridBagManager.LEFT);
			mTime.setRenderer(new EffortComboBoxRender());
			l.add(mTime, GridBagManager.LEFT);
			l.addFillX();
			l.pop();
			l.newline();
			l.pushFill();
			mGOG.setBorder(BorderFactory.createEmptyBorder());
			l.add(mGOG, GridBagManager.FILLALL);
			
			HTMLEditorKit ek = new HTMLEditorKit();
			mTxtPaneScrollArea.setEditorKit(ek);
			mTxtPaneScrollArea.setEditable(false);
			mTxtPaneScrollArea.setOpaque(false);
			mTxtPaneScrollArea.setBackground(getBackground());
			l.newline();
			l.add(mTxtPaneScrollArea);
			
			l.pop();
			l.newline();
			l.add(mBtnEvolve, GridBagManager.RIGHT); 
			mBtnEvolve.addActionListener(mEvolveButtonListener);
			
			// Adding the efforts in values() order keeps combo indexes aligned with the renderer's
			// lookup.
			for (int i = 0; i < EvolveConnSolutionDlg.Effort.values().length; ++i) {
				mTime.addItem(EvolveConnSolutionDlg.Effort.values()[i]);				
			}
			
			// Rebuilds the personality list each time the tab is shown, so it reflects the current
			// die and package.
			addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					updateCommonList();
				}
			});
		}
		
		/**
		 * Needs both the die and the package path. It sets up the optimizer with fixed arguments,
		 * then writes one HTML line per shared personality, each coloured with that personality's
		 * colour formatted by AColor.formatColor.
		 */
		public void updateCommonList() {
			mGCO.setup2(getDiePath().toString(), getPackagePath().toString(), true, true, 10, 2);
			List<String> pNames = mGCO.commonPersonalities();
			String html = "<html>";
			html += "Personalities Being Optimized: ";
			 for (String p : pNames) {
				 html += "<br>";
				 Color c = mGCO.getCommonColor(p);				 
				 String color = String.format("<FONT COLOR=\"%s\">", AColor.formatColor(c));
				 html += color;
				 html += p;
			 }
			 html += "</html>"; 
			 mTxtPaneScrollArea.setText(html);
		}
		
		/**
		 * With no run active the press starts evolve. During a run it stops the evolution
		 * registered under this Db's string key and resets the button to "Go".
		 */
		protected ActionListener mEvolveButtonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (mStopState == false) {
					evolve();
				}
				else {
					GeneticOptimizationControllerThread.stopEvolution(mMyDb.toString());
					mStopState = false;
					mBtnEvolve.setText("Go");
				}
			}
		};
		
		/**
		 * Called by the broker when a run ends. It stops the evolution for this Db key, clears the
		 * stop state, re-enables the button, and refreshes the view and the explorer.
		 */
		@Override
		public void onGeneticOptimizationFinished() {
			GeneticOptimizationControllerThread.stopEvolution(
					mMyDb.toString());
			mStopState = false;
			mBtnEvolve.setText("Go");
			mBtnEvolve.setEnabled(true);
			OrbitIO.getOrbitIO().zoomFitCurrentView();
			
			GeneticConnectionOptimizer gco = GeneticConnectionOptimizer.theGCO;
			if (gco != null && gco.startScore != null && gco.endScore != null) {
			}
			DbExplorerPanel.refreshAll();
		}
		
		/**
		 * Swaps this panel's graph in for the Db key and finds the paths again. An effort time of
		 * 0 runs opt2 at once with the quick flag and zero time and population, then creates
		 * connections. Any other effort disables the button, registers this panel as the finishing
		 * callback and starts a timed run; for example, a time of 5 is passed as 300L.
		 */
		protected void evolve() {
			GeneticOptimizerBroker.removeMultiLineGraph(mMyDb.toString());
			GeneticOptimizerBroker.addMultiLineGraph(
					mMyDb.toString(), mGOG);
			determinePaths(mMyDb);
			
			EvolveConnSolutionDlg.Effort e = (EvolveConnSolutionDlg.Effort) mTime.getSelectedItem();
			if (e.getTime() == 0) {	
				
				Cp.exec("com.velvevik.orbit.automation.GenericConnectionOptimizer.opt2(\"%s\", \"%s\", %b, %dL, %d)", getDiePath().toString(), getPackagePath(), true, 0, 0);
				UserCommands.createConnections();
			}
			else {
				mStopState = true;
				mBtnEvolve.setEnabled(false);
				// Repaints now so the disabled button shows before opt2 begins.
				paintImmediately(getBounds());
				
				GeneticOptimizerBroker.addFinishingFunction(mMyDb.toString(), this);
				Cp.exec("com.velvevik.orbit.automation.GenericConnectionOptimizer.opt2(\"%s\", \"%s\", %b, %dL, %d)", getDiePath().toString(), getPackagePath(), false, e.getTime()*60, e.getMaxPopulation());
			}
			OrbitIO.getOrbitIO().zoomFitCurrentView();
			DbExplorerPanel.refreshAll();
		}
	}

	
	/**
	 * Offers six export choices that are not in a button group, so several can be selected at
	 * once; Generate writes every selected format into the chosen folder under the design name.
	 */
	protected class OutPanel extends JPanel {
		protected JRadioButton outOio = new JRadioButton("Generate .oio file");
		protected JRadioButton outDef = new JRadioButton("Generate .def file");
		protected JRadioButton outAIF = new JRadioButton("Generate .aif file");
		protected JRadioButton outCSVP = new JRadioButton("Generate .csv of package");
		protected JRadioButton outHTML = new JRadioButton("Generate .html of design");
		protected JRadioButton outBallMap = new JRadioButton("Generate Ball Map of package");
		protected AFileChooserControl fcForOUT = new AFileChooserControl(false);
		protected JButton generate = new JButton("Generate Outputs");
		protected AFileChooserControl fcForOIO = new AFileChooserControl(false);

		public OutPanel() {
			GridBagManager l = new GridBagManager(this);
			l.add(outOio);
			l.newline();
			l.add(outDef);
			l.newline();
			l.add(outAIF);
			l.newline();
			l.add(outHTML);
			l.newline();
			l.add(outCSVP);
			l.newline();
			l.add(outBallMap);
			l.newline();
			l.add(fcForOUT, GridBagManager.FILLX);
			fcForOUT.setToolTipText("");
			fcForOUT.setMinimumSize(fcForOUT.getPreferredSize());
			// Only folders can be chosen; file names are built from the design name.
			fcForOUT.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			l.newline();
			l.addFillY();
			l.add(generate, GridBagManager.RIGHT_REMAINX);
			generate.addActionListener(generateAction);
			fcForOUT.getTextField().getDocument().addDocumentListener(new ADocumentAdapter() {
				// hook to listen to label text being changed
				@Override
					public void documentChanged(DocumentEvent e) {
					enableControls();
				}
			});
			addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					enableControls();
				}
			});
		}
		
		/**
		 * Offers .oio always. AIF needs a die or a package, HTML needs both, the package CSV and
		 * the ball map need a package, and DEF needs a die. Generate needs a non-empty folder. It
		 * reads the paths from the last determinePaths call without refreshing them.
		 */
		protected void enableControls() {
			outOio.setEnabled(true);
			outDef.setEnabled(false);
			outAIF.setEnabled(false);
			outHTML.setEnabled(false);
			outCSVP.setEnabled(false);
			outBallMap.setEnabled(false);
			generate.setEnabled(false);
			
			if (fcForOUT.getPath().length() > 0 ) {
				generate.setEnabled(true);
			}
			
			if (mPackagePath != null || mDiePath != null) {
				outAIF.setEnabled(true);
			}
			
			if (mPackagePath != null && mDiePath != null) {
				outHTML.setEnabled(true);
			}
			
			if (mPackagePath != null) {
				outCSVP.setEnabled(true);
				outBallMap.setEnabled(true);
			}
			
			if (mDiePath != null) {
				outDef.setEnabled(true);
			}
		}

		protected ActionListener generateAction  = new ActionListener() {
			@Override
				public void actionPerformed(ActionEvent e) {
				// Example: folder "out" and a design named "chip.oio" give the DEF file name "out"
				// plus the separator plus "chip.def".
				determinePaths(mMyDb);
				DevicePath diePath = getDiePath();
				DevicePath packagePath = getPackagePath();
				String filePath = fcForOUT.getPath() + File.separatorChar;
				String designName = getDesignName();
				String fileName; 
				// in each case, once we have a path...
				if (outOio.isSelected()) {
					// The saved file is also added to the workspace's recent-files list.
					String fullPath = filePath+designName+".oio";
					OrbitIO.getOrbitIO().saveCurrentDesignAs(fullPath);
					OrbitGuiWS gws = OrbitIO.getOrbitIO().getWorkspace();
					gws.addMRU(new File(fullPath));
				}
				
				if (outDef.isSelected()) {
					Cp.exec(() -> {OrbitIO.exportDEF (filePath + designName + ".def", diePath.toString(), true, true, false);}
					,
					"OrbitIO.exportDEF(%s, \"%s\", true, true, false)",
					Cp.getFileAsArgument(filePath+designName+".def"),
					diePath.toString());
				}
				
				if (outAIF.isSelected()) {
					Cp.exec("OrbitIO.exportAIF(%s, \"%s\", false, true)", Cp.getFileAsArgument(filePath+designName+".aif"), packagePath.toString());
				}
				
				if (outHTML.isSelected()) {
					Cp.exec("OrbitIO.getOrbitIO().exportNetMapping(%s, \"%s\", new String[] {\"%s\"}, true, true)",
						Cp.getFileAsArgument(filePath+designName+".html"), packagePath.toString(), diePath.toString());
				}
				
				if (outCSVP.isSelected()) {
					fileName = filePath+designName+".csv";
					Cp.exec("com.velvevik.orbit.export.PortCSVOut.writeNow(%s, \"%s\")", 
							Cp.getFileAsArgument(fileName), mPackagePath);					
				}
				
				if (outBallMap.isSelected()) {
					// Written through a direct call rather than a Cp command, using the design
					// name plus "_BM" as the base name.
					BallMapOut.write(getDB(), mPackagePath.toString(), filePath+designName+"_BM");
				}
			}
		};
	}


	/**
	 * Holds the five panels in fixed tab order: Admin 0, Package 1, Die 2, Optimize 3, Output 4.
	 * The three constructors differ only in the owner they pass on. The panels are field
	 * initializers, so they exist before any constructor body runs.
	 */
	protected class ICNetPlannerDialog extends ADialog {
		protected JTabbedPane tabPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		protected AdminPanel adminPanel = new AdminPanel();
		protected PackagePanel packagePanel = new PackagePanel();
		protected DiePanel diePanel = new DiePanel();
		protected OptPanel optPanel = new OptPanel();
		protected OutPanel outPanel = new OutPanel();

		public ICNetPlannerDialog() throws HeadlessException {
			GridBagManager l = new GridBagManager(getContentPane());

			Icon ICON_DIE = DBEResources.ICON_DIE;
			Icon ICON_PACKAGE = DBEResources.ICON_PACKAGE;
			Icon ICON_COG = DBEResources.ICON_COG_EDIT;
			Icon ICON_DISK = OrbitIcons.SAVE_DISK;

			// Initialize panels
			tabPane.addTab("Admin", ICON_COG, adminPanel, "Create or Load previous designs");
			tabPane.addTab("Package", ICON_PACKAGE, packagePanel, "Create a package");
			tabPane.addTab("Die", ICON_DIE, diePanel, "Create a die");
			tabPane.addTab("Optimize", null, optPanel, "Optimize connections from die to Package");
			tabPane.addTab("Output", ICON_DISK, outPanel, "Generate Outputs\t");

			l.add(tabPane, GridBagManager.FILLALL_REMAINX);

			l.newline();
			l.pushFillX();
			l.addFillX();
			JButton btnCancel = new JButton("Cancel");
			l.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnCancel);

			pack();
			UIUtil.center(this);
			setMinimumSize(getPreferredSize());

			// Hiding instead of disposing keeps the single dialog and its panel state for the next
			// show().
			setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			setModal(false);
		}

		public ICNetPlannerDialog(java.awt.Dialog owner) throws HeadlessException {
			super(owner);
			GridBagManager l = new GridBagManager(getContentPane());

			Icon ICON_DIE = DBEResources.ICON_DIE;
			Icon ICON_PACKAGE = DBEResources.ICON_PACKAGE;
			Icon ICON_COG = DBEResources.ICON_COG_EDIT;
			Icon ICON_DISK = OrbitIcons.SAVE_DISK;

			// Initialize panels
			tabPane.addTab("Admin", ICON_COG, adminPanel, "Create or Load previous designs");
			tabPane.addTab("Package", ICON_PACKAGE, packagePanel, "Create a package");
			tabPane.addTab("Die", ICON_DIE, diePanel, "Create a die");
			tabPane.addTab("Optimize", null, optPanel, "Optimize connections from die to Package");
			tabPane.addTab("Output", ICON_DISK, outPanel, "Generate Outputs\t");

			l.add(tabPane, GridBagManager.FILLALL_REMAINX);
			l.newline();
			l.pushFillX();

			l.addFillX();
			JButton btnCancel = new JButton("Cancel");
			l.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnCancel);

			pack();
			UIUtil.center(this);
			setMinimumSize(getPreferredSize());

			setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			setModal(false);

		}

		public ICNetPlannerDialog(java.awt.Frame owner) throws HeadlessException {
			super(owner);
			GridBagManager l = new GridBagManager(getContentPane());

			Icon ICON_DIE = DBEResources.ICON_DIE;
			Icon ICON_PACKAGE = DBEResources.ICON_PACKAGE;
			Icon ICON_COG = DBEResources.ICON_COG_EDIT;
			Icon ICON_DISK = OrbitIcons.SAVE_DISK;

			// Initialize panels
			tabPane.addTab("Admin", ICON_COG, adminPanel, "Create or Load previous designs");
			tabPane.addTab("Package", ICON_PACKAGE, packagePanel, "Create a package");
			tabPane.addTab("Die", ICON_DIE, diePanel, "Create a die");
			tabPane.addTab("Optimize", null, optPanel, "Optimize connections from die to Package");
			tabPane.addTab("Output", ICON_DISK, outPanel, "Generate Outputs\t");

			l.add(tabPane, GridBagManager.FILLALL_REMAINX);

			l.newline();
			l.pushFillX();
			l.addFillX();
			JButton btnCancel = new JButton("Cancel");
			l.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnCancel);

			pack();
			UIUtil.center(this);

			setMinimumSize(getPreferredSize());

			setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			setModal(false);
		}

		/**
		 * A loaded Db becomes the planner's Db and a closing one clears it; either way the tabs
		 * are recomputed.
		 */
		Db.DbListener mDbListener = new Db.DbListenerAdapter() {
			public void dbLoaded(Db db) {
				mMyDb = db;
				enableTabs();				
			}
			public void dbClosing(Db db) {
				mMyDb = null;
				enableTabs();
			}
		};

		@Override
			public void addNotify() {
			super.addNotify();
			// The listener is registered only between addNotify and removeNotify, so Db events
			// reach the planner only while the dialog is realized.
			Db.addDbListener(mDbListener);
		}

		@Override
			public void removeNotify() {
			Db.removeDbListener(mDbListener);
			super.removeNotify();
		}
		
		/**
		 * Index 1 is the Package tab.
		 */
		public void statePackageTab (boolean v) {
			tabPane.setEnabledAt(1, v);
		}
		
		/**
		 * Index 2 is the Die tab.
		 */
		public void stateDieTab (boolean v) {
			tabPane.setEnabledAt(2, v);
		}
		
		/**
		 * Index 3 is the Optimize tab.
		 */
		public void stateOptTab (boolean v) {
			tabPane.setEnabledAt(3, v);
		}
		
		/**
		 * Index 4 is the Output tab.
		 */
		public void stateOutTab (boolean v) {
			tabPane.setEnabledAt(4, v);
		}
	}
}
