/*
 * Resolves a name clash when a new device is put under a parent device: it renames the device and
 * its template, replaces an existing child, or folds the new template into an existing one. A
 * DeviceConflictHelper holds the parent, the new device, optional preferred instance and template
 * names, and a mode. preSolve tries to apply the preferred names directly and reports whether a
 * clash remains, and solve runs the Solver that the mode picks. The INQUIRE mode opens
 * ModeInquirer, a modal dialog whose OK button builds a helper and a solver as Cp script commands
 * and runs them, and whose Cancel button removes the new device and, where unused, its template
 * and substrate.
 */
package com.velvevik.orbit.factory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AclInfo;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.ReplaceDeviceUI;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Orbit Device Conflict Helper
 * 
 * <p>
 * <h3>Scenario</h3>
 * <ul>
 * <li>Create a new device in parent folder.</li>
 * <li>Replace an exising device instance with another device.</li>
 * <li>Update the exising configuration of a device template.</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class DeviceConflictHelper {

	/**
	 * Base name passed to the getUniqueName lookups below; they return a name built from it that
	 * is free in the given template or substrate.
	 */
	static final String TEMP_NAME = "Temp_Comp_In_Progess";

	/**
	 * Unchecked, so a failed Cp deletion leaves the cpDelete* methods at once and is caught and
	 * logged by cpDelete.
	 */
	static class DeviceConfilterException extends RuntimeException {

		public DeviceConfilterException(String msg) {
			super(msg);
		}
	}

	/*
	 * External API
	 */
	public static DeviceConflictHelper create(Device parent, Device newDevice) {
		// The helper starts in CREATE mode with no preferred names, so both names fall back to the
		// new device's current names until the setters are called.
		return new DeviceConflictHelper(parent, newDevice);
	}

	/**
	 * Unique against the children of the given template, as used for device instance names.
	 */
	public static String getUniqueTempNameForDev(DeviceTemplate parent) {
		return Device.getUniqueName(parent, TEMP_NAME);
	}

	/**
	 * Unique against the templates of the given substrate, as used for template names.
	 */
	public static String getUniqueTempNameForDevT(Substrate substrate) {
		return DeviceTemplate.getUniqueName(substrate, TEMP_NAME);
	}

	/**
	 * The meaning of the second setParent argument is defined by Device.
	 */
	public static void moveToParent(Device parent, Device newDevice) {
		newDevice.setParent(parent, true);
	}

	/**
	 * A null device stands for the top level, so lookups then run against the current database's
	 * design.
	 */
	public static DeviceTemplate getTemplate(Device device) {
		return device == null ? Design.getDesign(OrbitIO.getCurDb()) : device.getTemplate();
	}

	/**
	 * Dialog to ask for the solver
	 */
	public static class ModeInquirer extends ADialog {

		protected JRadioButton mRbCreate;
		protected JRadioButton mRbReplace;
		protected JRadioButton mRbUpdate;
		protected JButton mBtnOk;
		protected JButton mBtnCancel;
		protected JTextField mTxtInstName;
		protected JTextField mTxtTempltName;
		protected JCheckBox mCboDel;
		protected JCheckBox mCboInheritChildren;
		/**
		 * Supplies the preferred names shown in the dialog and the parent and new device passed to
		 * the Cp commands.
		 */
		DeviceConflictHelper mHelper;

		/*
		 * Constructor
		 */
		public static void inquire(Window owner, DeviceConflictHelper helper) {
			// The constructor shows the dialog modally, so this call returns only after the dialog
			// is closed.
			new ModeInquirer(owner, helper);
		}

		/**
		 * Sections must be built before groupRadios and setupSections, which dereference the radio
		 * buttons and text fields they create.
		 */
		protected ModeInquirer(Window owner, DeviceConflictHelper helper) {

			super(owner, "Resolve the Conflict");
			mHelper = helper;
			GridBagManager gbm = GridBagManager.layout(getContentPane());

			// Create main panel
			addModePanel(gbm);
			addActionButtons(gbm);
			groupRadios();

			// Setup the states
			setupSections();

			// Wrap up
			UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnOk);
			this.pack();
			UIUtil.center(this);
			// Modality has to be set before setVisible, because with a modal dialog
			// setVisible(true) blocks until the dialog closes.
			this.setModal(true);
			this.setVisible(true);
		}

		/**
		 * The create, replace and update sections are laid out in that order inside one titled
		 * panel.
		 */
		private void addModePanel(GridBagManager gbm) {
			gbm.push("Conflict Solver", GridBagManager.FILLALL);

			addCreateSection(gbm);
			addReplaceSection(gbm);
			addUpdateSection(gbm);

			gbm.popNl();
		}

		protected void addCreateSection(GridBagManager gbm) {
			mRbCreate = new JRadioButton(Mode.CREATE.getDesc());
			gbm.addNl(mRbCreate, GridBagManager.LEFT_REMAINX);

			addIdentifierSection(gbm);
		}

		/**
		 * The text fields created here are read when OK is pressed and may be rewritten by the
		 * duplicate checks.
		 */
		protected JPanel addIdentifierSection(GridBagManager gbm) {
			gbm.indent();
			JPanel pnlId = gbm.push("Create Options", GridBagManager.FILLX);

			// Template name
			gbm.add(new JLabel("Template Name"), GridBagManager.LEFT);
			mTxtTempltName = gbm.add(new JTextField(10), GridBagManager.LEFT);
			gbm.newline();

			// Instance Name
			gbm.add(new JLabel("Instance Name"), GridBagManager.LEFT);
			mTxtInstName = gbm.add(new JTextField(10), GridBagManager.LEFT);
			gbm.addFillX();
			gbm.newline();

			gbm.popNl();
			return pnlId;
		}

		/**
		 * The label shows the instance name that the replacement would keep.
		 */
		protected void addReplaceSection(GridBagManager gbm) {
			String desc = Mode.REPLACE.getDesc() + " \"" + mHelper.getPreferedInstName() + "\"";
			mRbReplace = new JRadioButton(desc);
		}

		protected void addUpdateSection(GridBagManager gbm) {
			// The label shows the template name that would receive the new configuration.
			String desc = Mode.UPDATE.getDesc() + " \"" + mHelper.getPreferedTempltName() + "\"";
			mRbUpdate = new JRadioButton(desc);
			gbm.addNl(mRbUpdate, GridBagManager.LEFT_REMAINX);

			addAskDelSection(gbm);
		}

		protected JPanel addAskDelSection(GridBagManager gbm) {
			gbm.indent();
			JPanel pnlId = gbm.push("Update Options", GridBagManager.FILLX);

			// Delete the unused
			mCboDel = gbm.add(new JCheckBox("Purge unused on exit (debug only)"), GridBagManager.LEFT);
			// Both boxes start selected and are hidden outside debug mode, so in normal use an
			// update purges the unused new objects and inherits all children.
			mCboDel.setSelected(true);
			// Hidden unless in debug mode
			mCboDel.setVisible(AclInfo.getDebugMode());
			gbm.newline();

			// Inherit all children
			mCboInheritChildren = gbm.add(new JCheckBox("Inherit All Children"), GridBagManager.LEFT);
			mCboInheritChildren.setSelected(true);
			mCboInheritChildren.setVisible(AclInfo.getDebugMode());
			gbm.addFillX();
			gbm.newline();

			gbm.popNl();
			return pnlId;
		}

		protected void addActionButtons(GridBagManager gbm) {
			gbm.push(GridBagManager.FILLX_REMAINX.noInsets());
			gbm.addFillX();
			mBtnOk = gbm.add(new JButton("Ok"), GridBagManager.CENTER);
			mBtnCancel = gbm.add(new JButton("Cancel"));

			// The listener fields are assigned in their declarations, which run before the
			// constructor body, so they are not null here.
			mBtnOk.addActionListener(mOkListener);
			mBtnCancel.addActionListener(mCancelListener);

			// Better sizing for OK button
			mBtnOk.setPreferredSize(mBtnCancel.getPreferredSize());
			// The OK button's width now matches Cancel's, so both buttons are the same size.
			gbm.popNl();
		}

		/**
		 * The ButtonGroup makes the three modes mutually exclusive, and setupSections then selects
		 * create as the default.
		 */
		protected void groupRadios() {
			ButtonGroup bGroup = new ButtonGroup();
			bGroup.add(mRbCreate);
			bGroup.add(mRbReplace);
			bGroup.add(mRbUpdate);
		}

		protected void setupSections() {
			mRbCreate.setSelected(true);
			mTxtTempltName.setText(mHelper.getPreferedTempltName());
			mTxtInstName.setText(mHelper.getPreferedInstName());
		}

		/**
		 * Dispatches on the selected mode; each solver closes the dialog only after its commands
		 * have run.
		 */
		protected ActionListener mOkListener = (ae) -> {
			if (mRbCreate.isSelected()) {
				cpCreateSolver();
			} else if (mRbReplace.isSelected()) {
				cpReplaceSolver();
			} else if (mRbUpdate.isSelected()) {
				cpUpdateSolver();
			} else {
				throw new IllegalArgumentException("None of the RadioButton is selected");
			}
		};

		/**
		 * Removes the new device first; its template and substrate go only if nothing else still
		 * uses them.
		 */
		protected ActionListener mCancelListener = (ae) -> {
			mHelper.cpDelete(mHelper.getNewDevice(), mHelper.getNewDevice().getTemplate(),
					mHelper.getNewDevice().getSubstrate());
		};

		private void cpCreateSolver() {
			// Both checks run before the test, so the user may see two rename prompts; declining
			// either keeps the dialog open unchanged.
			boolean templtDone = checkIfTempltDup();
			boolean instDone = checkIfInstDup();

			// You must finish both checking, or neither
			if (!(templtDone && instDone))
				return;

			// The script variable is cleared first so that no solver from an earlier run is
			// reused.
			Cp.exec("unset(\"_conflictSolver\");");
			Cp.exec("_conflictSolver = new com.velvevik.orbit.factory.DeviceConflictHelper.CreateSolver();");
			// The user's edited names go to the solver, while the config below keeps the helper's
			// preferred names.
			Cp.exec("_conflictSolver.setInstName(\"%s\");", mTxtInstName.getText());
			Cp.exec("_conflictSolver.setTempltName(\"%s\");", mTxtTempltName.getText());
			// The parent and new device are passed as script expressions from CpHelper, and a
			// fresh helper is rebuilt inside the script.
			Cp.exec("_conflictConfig = com.velvevik.orbit.factory.DeviceConflictHelper.create(%s, %s)",
					CpHelper.getObjCmdStr(mHelper.getParent()), CpHelper.getObjCmdStr(mHelper.getNewDevice()));
			Cp.exec("_conflictConfig.setPreferedTempltName(\"%s\")", mHelper.getPreferedTempltName());
			Cp.exec("_conflictConfig.setPreferedInstName(\"%s\")", mHelper.getPreferedInstName());
			// Running the steps through Cp, rather than calling the solver directly, sends the
			// action through the script layer like the deletions.
			Cp.exec("_conflictSolver.solve(_conflictConfig)");
			// Both script variables are removed after solving so they don't outlive the action.
			Cp.exec("unset(\"_conflictConfig\");");
			Cp.exec("unset(\"_conflictSolver\");");
			UIUtil.closeWindow(this);
		}

		private void cpReplaceSolver() {

			// Same sequence as create, but without names: the replacement dialog decides which
			// device stays.
			Cp.exec("unset(\"_conflictSolver\");");
			Cp.exec("_conflictSolver = new com.velvevik.orbit.factory.DeviceConflictHelper.ReplaceSolver();");
			Cp.exec("_conflictConfig = com.velvevik.orbit.factory.DeviceConflictHelper.create(%s, %s)",
					CpHelper.getObjCmdStr(mHelper.getParent()), CpHelper.getObjCmdStr(mHelper.getNewDevice()));
			Cp.exec("_conflictConfig.setPreferedTempltName(\"%s\")", mHelper.getPreferedTempltName());
			Cp.exec("_conflictConfig.setPreferedInstName(\"%s\")", mHelper.getPreferedInstName());
			Cp.exec("_conflictSolver.solve(_conflictConfig)");
			Cp.exec("unset(\"_conflictConfig\");");
			Cp.exec("unset(\"_conflictSolver\");");
			UIUtil.closeWindow(this);
		}

		private void cpUpdateSolver() {

			Cp.exec("unset(\"_conflictSolver\");");
			Cp.exec("_conflictSolver = new com.velvevik.orbit.factory.DeviceConflictHelper.UpdateSolver();");
			Cp.exec("_conflictConfig = com.velvevik.orbit.factory.DeviceConflictHelper.create(%s, %s)",
					CpHelper.getObjCmdStr(mHelper.getParent()), CpHelper.getObjCmdStr(mHelper.getNewDevice()));
			Cp.exec("_conflictConfig.setPreferedTempltName(\"%s\")", mHelper.getPreferedTempltName());
			Cp.exec("_conflictConfig.setPreferedInstName(\"%s\")", mHelper.getPreferedInstName());
			// Passes the two checkbox states even when the boxes are hidden, so the solver
			// receives their defaults of true.
			Cp.exec("_conflictSolver.setDeleteIfUnused(%b)", mCboDel.isSelected());
			Cp.exec("_conflictSolver.setInheritChildren(%b)", mCboInheritChildren.isSelected());
			Cp.exec("_conflictSolver.solve(_conflictConfig)");
			Cp.exec("unset(\"_conflictConfig\");");
			Cp.exec("unset(\"_conflictSolver\");");
			UIUtil.closeWindow(this);
		}

		/// Checks
		// Returns whether the action should continue
		private boolean checkIfInstDup() {
			// A child with the same name counts as a clash only when it is a different object from
			// the new device.
			Device existingInst = mHelper.getExistingInst(mTxtInstName.getText());
			if (existingInst != null && existingInst != mHelper.getNewDevice()) {
				String msg = "Instance name '" + mTxtInstName.getText() + "' exists. Do you want to rename automatically?";
				// Any answer other than NO_OPTION is taken as consent to rename.
				if (OrbitApp.showWarningConfirmDialog(msg, "") == JOptionPane.NO_OPTION) {
					return false;
				} else {
					// Replace existing name with a non-conflict name
					mTxtInstName.setText(mHelper.getUniquePreferedInstName());
				}
			}
			return true;
		}

		private boolean checkIfTempltDup() {
			// Looks the typed name up in the new device's substrate; the new device's own template
			// is not a clash.
			DeviceTemplate existingTemplt = mHelper.getExistingChildTemplate(mTxtTempltName.getText());
			if (existingTemplt != null && existingTemplt != mHelper.getNewDevice().getTemplate()) {
				String msg = "Template name '" + mTxtTempltName.getText()
						+ "' exists. Do you want to rename automatically?";
				if (OrbitApp.showWarningConfirmDialog(msg, "") == JOptionPane.NO_OPTION) {
					return false;
				} else {
					// Replace existing name with a non-conflict name
					mTxtTempltName.setText(mHelper.getUniquePreferedTempltName());
				}
			}
			return true;
		}
	}

	/**
	 * The conflicting mode
	 */
	public static enum Mode {
		/**
		 * INQUIRE defers the choice to the user through ModeInquirer.
		 */
		CREATE("Create New Device"), REPLACE("Replace Existing Device"), UPDATE("Update Existing DeviceTemplate"),
		INQUIRE("Inquire");

		/*
		 * Mode type and solvers
		 */
		protected String mDesc;

		Mode(String desc) {
			mDesc = desc;
		}

		public String getDesc() {
			return mDesc;
		}

		/**
		 * A new solver is built on each call, so settings from a previous solve are not carried
		 * over.
		 */
		public Solver getSolver() {
			Solver solver;
			switch (this) {
			case CREATE:
				solver = new CreateSolver();
				break;
			case REPLACE:
				solver = new ReplaceSolver();
				break;
			case UPDATE:
				solver = new UpdateSolver();
				break;
			case INQUIRE:
				solver = new InquireSolver();
				break;
			default: {
				throw new IllegalArgumentException("Unsupported mode");
			}
			}
			return solver;
		}
	}

	/**
	 * Each implementation gets the whole helper and reads the parent, the new device and the
	 * preferred names from it.
	 */
	protected static interface Solver {
		void solve(DeviceConflictHelper helper);
	}

	/**
	 * The solver used to create a new device instance
	 */
	public static class CreateSolver implements Solver {

		/**
		 * A null name means "not given by the user", and the solver then falls back to the
		 * helper's rules.
		 */
		String instName = null;
		String templtName = null;

		public CreateSolver() {
		}

		public String getInstName() {
			return instName;
		}

		public void setInstName(String name) {
			instName = name;
		}

		public String getTempltName() {
			return templtName;
		}

		public void setTempltName(String name) {
			templtName = name;
		}

		protected void solveInst(DeviceConflictHelper helper) {
			// Set the name
			Device parent = helper.getParent();
			Device newDevice = helper.getNewDevice();
			DeviceTemplate parenTemplt = getTemplate(parent);

			// Starts from the device's current name and keeps it unless a rule below replaces it.
			String name = newDevice.getName();

			// If the user inputs something, respect the user
			if (getInstName() != null) {
				// A user-supplied name is used as is; no uniqueness check happens here, and
				// ModeInquirer checks it before calling.
				name = getInstName();
			} else if (!helper.setNameToInstIfValid()) {
				// Use unique name
				name = Device.getUniqueName(parenTemplt, helper.getPreferedInstName());
			}

			// Modify the name on device instance
			newDevice.setName(name);
		}

		/**
		 * Same precedence as solveInst: user name, then the preferred name if it is free in the
		 * substrate, otherwise a unique variant of the preferred name.
		 */
		protected void solveTemplt(DeviceConflictHelper helper) {
			// Set the name
			Device newDevice = helper.getNewDevice();
			DeviceTemplate newTemplate = newDevice.getTemplate();
			String name = newTemplate.getName();

			// If the user provides a name for template, respect the user
			if (getTempltName() != null) {
				name = getTempltName();
			} else if (!helper.setNameToTempltIfValid()) {
				// User prefers a different name
				name = DeviceTemplate.getUniqueName(newDevice.getSubstrate(), helper.getPreferedTempltName());
			}

			newTemplate.setName(name);
		}

		/**
		 * Names are settled first, and then the device is placed under the parent whether or not
		 * the name check already moved it.
		 */
		@Override
		public void solve(DeviceConflictHelper helper) {
			// Set the name
			Device parent = helper.getParent();
			Device newDevice = helper.getNewDevice();
			DeviceTemplate parenTemplt = getTemplate(parent);

			// Solve both
			solveInst(helper);
			solveTemplt(helper);

			// Move the NewDevice again
			moveToParent(parent, newDevice);
			// With a null parent the logged parent name is that of the current design.
			ALog.logInfo("A new child of %s named %s is created", parenTemplt.getName(), newDevice.getName());
		}
	}

	/**
	 * The solver used to replace an existing device instance
	 */
	public static class ReplaceSolver implements Solver {

		@Override
		public void solve(DeviceConflictHelper helper) {

			Device newDevice = helper.getNewDevice();
			// The existing child is the one whose name matches the preferred instance name under
			// the parent.
			ReplaceDeviceUI.showMe(OrbitIO.getMainWindow(), helper.getExistingChild(), newDevice);

			// Fix the names
			if (!newDevice.getName().equals(helper.getPreferedInstName())) {
				// Choose a prefered name
				String newName = Device.getUniqueName(newDevice.getParent(), helper.getPreferedInstName());
				newDevice.setName(newName);
			}
		}
	}

	/**
	 * The solver used to update a exising device template
	 */
	public static class UpdateSolver implements Solver {

		/**
		 * Defaults used when the solver is built through Mode; the dialog overrides both.
		 */
		boolean deleteIfUnused = false;
		boolean inheritChildren = true;

		public UpdateSolver() {
		}

		public boolean getDeleteIfUnused() {
			return deleteIfUnused;
		}

		public void setDeleteIfUnused(boolean deleteIfUnused) {
			this.deleteIfUnused = deleteIfUnused;
		}

		public void setInheritChildren(boolean inheritChildren) {
			this.inheritChildren = inheritChildren;
		}

		@Override
		public void solve(DeviceConflictHelper helper) {
			Device newDevice = helper.getNewDevice();
			DeviceTemplate newTemplt = newDevice.getTemplate();

			// Fetch the device templt with the same name
			DeviceTemplate existTemplt = helper.getExistingChildTemplate();
			// Nothing is updated when no template with the preferred name exists, but the purge
			// below still runs if it is enabled.
			if (existTemplt == null) {
				ALog.logError("Cannot update to target device template. Please check the substrate of '%s'",
						newTemplt.getName());
			}
			// Update to the existing Template
			if (existTemplt != null && existTemplt != newTemplt) {
				// Skipped when the match is the new template itself, since a template cannot be
				// updated with itself.
				existTemplt.updateWith(newTemplt, inheritChildren);
			}

			// Purge the yet-to-be-added new device
			if (getDeleteIfUnused()) {
				purge(helper);
			}

		}

		/**
		 * Deletes the new device, its template and its substrate where unused
		 */
		private void purge(DeviceConflictHelper helper) {
			// The substrate comes from the template here, while cpDelete's other caller takes it
			// from the device.
			Device newDevice = helper.getNewDevice();
			DeviceTemplate newTemplt = newDevice.getTemplate();
			Substrate newSubs = newTemplt.getSubstrate();

			helper.cpDelete(newDevice, newTemplt, newSubs);
		}
	}

	/**
	 * The solver used to inquire
	 */
	protected static class InquireSolver implements Solver {

		/**
		 * The choice is made in the dialog, which then runs one of the other solvers through Cp.
		 */
		@Override
		public void solve(DeviceConflictHelper helper) {

			// Prompt user for an choice
			ModeInquirer.inquire(OrbitIO.getMainWindow(), helper);
		}
	}

	/*
	 * Internal data
	 */
	Device mParent = null;
	/**
	 * Set once by the constructor; all lookups and moves use this pair.
	 */
	Device mNewDevice = null;
	/**
	 * Null means no preference, and the getters then fall back to the new device's current names.
	 */
	String mTempltName = null;
	String mInstName = null;
	/**
	 * Picks the solver in solve; CREATE unless setMode is called.
	 */
	Mode mMode = Mode.CREATE;

	/*
	 * Constructor
	 */
	protected DeviceConflictHelper(Device parent, Device newDevice) {
		mParent = parent;
		mNewDevice = newDevice;
	}

	/*
	 * Key setters
	 */
	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setPreferedTempltName(String name) {
		mTempltName = name;
	}

	public void setPreferedInstName(String name) {
		mInstName = name;
	}

	/*
	 * Utilities
	 */
	public String getPreferedTempltName() {
		// For example, with no preference set and a template named "T", the preferred template
		// name is "T".
		return mTempltName == null ? mNewDevice.getTemplate().getName() : mTempltName;
	}

	public String getPreferedInstName() {
		return mInstName == null ? mNewDevice.getName() : mInstName;
	}

	public Device getParent() {
		return mParent;
	}

	/**
	 * Return the new device associated with this config
	 * 
	 * @return the new device to be put into parent
	 */
	public Device getNewDevice() {
		return mNewDevice;
	}

	/**
	 * Solve the conflict
	 */
	public void solve() {

		// Only IllegalArgumentException is caught and logged; other exceptions from a solver
		// propagate to the caller.
		try {
			solveInternal();
		} catch (IllegalArgumentException e) {
			if (e.getMessage() != null)
				ALog.logError("%s", e.getMessage());
		}
	}

	/**
	 * Pre-solve the conflict
	 * 
	 * @return true if conflict exists
	 */
	public boolean preSolve() {

		// Run automodes
		if (setNameToInstIfValid() && setNameToTempltIfValid()) {
			return false;
		}

		return true;
	}

	/*
	 * Internal utilities
	 */
	private void solveInternal() {
		// The mode is read at call time, so setMode must come before solve.
		Solver solver = mMode.getSolver();
		solver.solve(this);
	}

	/**
	 * The preferred name counts as free when no child has it or the child is the new device
	 * itself; only then is the device moved and renamed.
	 */
	private boolean setNameToInstIfValid() {
		Device existing = getExistingChild();
		if (existing == null || existing == mNewDevice) {
			moveToParent(mParent, mNewDevice); // move to the target place
			mNewDevice.setName(getPreferedInstName());
			return true;
		}
		return false;
	}

	/**
	 * Same rule as the instance check, scoped to templates in the new device's substrate.
	 */
	private boolean setNameToTempltIfValid() {
		DeviceTemplate existing = getExistingChildTemplate();
		if (existing == null || existing == mNewDevice.getTemplate()) {
			mNewDevice.getTemplate().setName(getPreferedTempltName());
			return true;
		}
		return false;
	}

	private Device getExistingChild() {
		return getExistingInst(getPreferedInstName());
	}

	// Get devices with the same instance name
	public Device getExistingInst(String instName) {
		// With a null parent the lookup runs against the current design.
		return getTemplate(mParent).getChild(instName);
	}

	private DeviceTemplate getExistingChildTemplate() {
		return getExistingChildTemplate(getPreferedTempltName());
	}

	public DeviceTemplate getExistingChildTemplate(String templtName) {
		return DeviceTemplate.getDeviceTemplate(mNewDevice.getSubstrate(), templtName);
	}

	public String getUniquePreferedInstName() {
		// Unique among the children of the parent's template, or of the design when the parent is
		// null.
		return Device.getUniqueName(getTemplate(mParent), getPreferedInstName());
	}

	public String getUniquePreferedTempltName() {
		return DeviceTemplate.getUniqueName(getNewDevice().getSubstrate(), getPreferedTempltName());
	}

	public void cpDelete(Device device, DeviceTemplate templt, Substrate subst) {

		// Order matters: removing the device can leave the template unused, and removing the
		// template can leave the substrate unused. A failure stops the later steps and is logged.
		try {
			cpDeleteDevice(device);
			cpDeleteTemplate(templt);
			cpDeleteSubstrate(subst);
		} catch (RuntimeException e) {
			if (e.getMessage() != null)
				ALog.logError(e.getMessage());
		}
	}

	private void cpDeleteDevice(Device device) {
		// Any result other than Boolean TRUE, including null, counts as failure; a result of
		// another type fails the cast and is caught by cpDelete.
		Boolean result = (Boolean) Cp.exec("%s.deleteFromDb()", CpHelper.getObjCmdStr(device));
		if (!Boolean.TRUE.equals(result)) {
			throw new DeviceConfilterException(String.format("Failed to delete device %s", device.toString()));
		} else {
			ALog.logInfo("The device '%s' was deleted.", device.getName());
		}
	}

	private void cpDeleteTemplate(DeviceTemplate templt) {
		// A template that still has instances is kept, and this is logged but is not an error, so
		// the substrate step still runs.
		if (!templt.hasNoDeviceInstance()) {
			ALog.logInfo("The device template '%s' was NOT deleted" + " as there are still existing device instances.",
					templt.getName());
			return;
		}

		Boolean result = (Boolean) Cp.exec("%s.deleteFromDb()", CpHelper.getObjCmdStr(templt));
		if (!Boolean.TRUE.equals(result)) {
			String msg = String.format("Failed to delete the device template '%s'.", templt.getName());
			throw new DeviceConfilterException(msg);
		} else {
			ALog.logInfo("The device template '%s' was deleted.", templt.getName());
		}
	}

	private void cpDeleteSubstrate(Substrate subst) {
		// A substrate still referenced by any template is kept, which also covers a template kept
		// by the previous step.
		if (subst.getDeviceTemplateCount() > 0) {
			ALog.logInfo("The device substrate '%s' was NOT deleted" + " as there are still templates referencing it.",
					subst.getName());
			return;
		}

		Boolean result = (Boolean) Cp.exec("%s.deleteFromDb()", CpHelper.getObjCmdStr(subst));
		if (!Boolean.TRUE.equals(result)) {
			String msg = String.format("Failed to delete the device substrate '%s'.", subst.getName());
			throw new DeviceConfilterException(msg);
		} else {
			ALog.logInfo("The device substrate '%s' was deleted.", subst.getName());
		}
	}
}
