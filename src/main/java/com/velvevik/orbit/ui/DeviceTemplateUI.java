/*
 * Static helpers edit device templates and device instances in the current Db, which each method
 * fetches from OrbitIO.getCurDb(). Path and key strings are resolved to a template or device
 * first, and nothing happens when they do not resolve. The deletion methods gather everything they
 * will delete into lists and only then delete, so the collections they walk are not changed while
 * the walk runs. The creation and clone methods end by running Device.manageAllUnplaceQs(),
 * binning all devices of the design and refreshing the view. The scribe, seal ring and silicon
 * remainder updaters remove the feature when its flag is off or all four margins are zero.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.log.ALogHelper;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.SelectionCmds;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Utilities for functionality helper methods used to Configure Device Templates.
 */

public class DeviceTemplateUI {

	/**
	 * Works in two passes. The first removes every template that is not a Design and has no device
	 * instances. The second removes substrates left with no templates or with only a Design. The
	 * template pass has to run first so that substrates it empties are caught by the second pass.
	 */
	public static void deleteUnusedDeviceTemplates() {
		Db db = OrbitIO.getCurDb();
		List<DeviceTemplate> toBeDeletedTemplates = new ArrayList<DeviceTemplate>();
		for (DeviceTemplate dt : db.getObjects(DeviceTemplate.class)) {
			// Designs are always kept, and so is any template that still has an instance.
			if ((dt instanceof Design) || (!dt.hasNoDeviceInstance()))
				continue;
			toBeDeletedTemplates.add(dt);
		}
		for (DeviceTemplate dt : toBeDeletedTemplates) {
			ALog.logInfo("Template %s deleted", dt.getName());
			dt.deleteFromDb();
		}
		List<Substrate> toBeDeletedSubstrates = new ArrayList<Substrate>();
		for (Substrate s : db.getObjects(Substrate.class)) {
			int dtCount = s.getDeviceTemplateCount();
			// && binds tighter than ||, so this reads dtCount == 0 || (dtCount == 1 &&
			// onlyTemplateIsDesign). next() is only reached when exactly one template exists. A
			// substrate whose only template is the Design is deleted, but one holding the Design
			// plus another template is kept.
			if ((dtCount == 0) || (dtCount == 1) && (s.getDeviceTemplates().next() instanceof Design))
				toBeDeletedSubstrates.add(s);
		}
		for (Substrate s : toBeDeletedSubstrates) {
			ALog.logInfo("Substrate %s deleted", s.getName());
			s.deleteFromDb();
		}
	}

	public static void deleteIODevices(boolean deleteAllTemplates) {

		Db curDb = OrbitIO.getCurDb();
		// Uses the design path of the current Db as the root, so the whole design tree is scanned.
		deleteIODevices(Design.getDesignPath(curDb), deleteAllTemplates);
	}

	public static void deleteIODevices(String diePathString, boolean deleteAllTemplates) {
		// The root device itself is included by default.
		deleteIODevices(diePathString, deleteAllTemplates, true);
	}

	public static void deleteIODevices(String diePathString, boolean deleteAllTemplates, boolean includingRoot) {
		Db db = OrbitIO.getCurDb();
		DevicePath dp = DevicePath.fromString(db, diePathString);
		// A path that does not resolve is logged, and nothing is deleted.
		if (dp == null) {
			ALogHelper.logInvalidDevicePath(diePathString);
			return;
		}
		deleteIODevices(dp, deleteAllTemplates, includingRoot);
	}

	/**
	 * Delete all ImportDevices under the specified DevicePath
	 */
	protected static void deleteIODevices(DevicePath dp, boolean deleteAllTemplates) {
		deleteIODevices(dp, deleteAllTemplates, true);
	}

	/**
	 * Each descendant whose source type is DIESPREADSHEET or DECORATOR is queued. Its template is
	 * queued only when deleteAllTemplates is set, and its personality is queued if it has one.
	 * When the parent template is of type PERSONALITY, that template and all of its instances are
	 * queued too. Devices are deleted first, then templates, then personalities.
	 */
	protected static void deleteIODevices(DevicePath dp, boolean deleteAllTemplates, boolean includingRoot) {

		List<Device> toBeDeletedDevices = new ArrayList<Device>();
		List<DeviceTemplate> toBeDeletedTemplates = new ArrayList<DeviceTemplate>();
		List<Personality> toBeDeletedPersonalities = new ArrayList<Personality>();
		for (DevicePath child : dp.getDescendants(includingRoot)) {
			// Assumes every element of the descendant paths is a Device, so the cast holds.
			Device d = (Device) child.getLast();
			DeviceTemplate t = d.getTemplate();
			if ((d.getSourceType() != Device.SourceType.DIESPREADSHEET)
					&& (d.getSourceType() != Device.SourceType.DECORATOR)) {
				// Devices from other sources are left in place, together with their templates.
				ALog.flogWarn("%s will not be deleted", d.getName());
				continue;
			}
			toBeDeletedDevices.add(d);

			if (deleteAllTemplates) {
				// The contains() checks keep every list free of duplicates, so each object is
				// deleted once even when many devices share it.
				if (!toBeDeletedTemplates.contains(t)) {
					toBeDeletedTemplates.add(t);
				}
			}

			Personality personality = d.getPersonality();
			if (personality != null) {
				if (!toBeDeletedPersonalities.contains(personality))
					toBeDeletedPersonalities.add(personality);
			}

			DeviceTemplate p = (DeviceTemplate) d.getParent();
			if (p.getType() == DeviceTemplate.Type.PERSONALITY) {
				if (!toBeDeletedTemplates.contains(p)) {
					toBeDeletedTemplates.add(p);
				}
				// Every instance of the personality template is queued, including instances that
				// lie outside dp.
				for (Device parentInstance : p.getDeviceInstances()) {
					if (!toBeDeletedDevices.contains(parentInstance)) {
						toBeDeletedDevices.add(parentInstance);
					}
				}
			}
		}
		for (Device d : toBeDeletedDevices) {
			// Skips any queued device that no longer reports a Db by the time the loop reaches it.
			if (d.getDb() != null) {
				d.deleteFromDb(false);
			}
		}
		// Templates are deleted only after all the queued devices that use them are gone.
		for (DeviceTemplate t : toBeDeletedTemplates) {
			t.deleteFromDb();
		}
		for (Personality p : toBeDeletedPersonalities) {
			p.deleteFromDb();
		}
		OrbitIO.getApp().refreshCurrentView(false);
		DbExplorerPanel.refreshAll();
	}

	/**
	 * @see SelectionCmds#selectDevicesLikeSelected
	 */
	public static void selectDevicesLikeSelected() {
		Selection s = Design.getSelection(OrbitIO.getCurDb());
		SelectionCmds.selectDevicesLikeSelected(s, s);
	}

	/**
	 * Swap two devices which are selected
	 */
	public static void swapSelectedDevices() {
		// Only the first two selected devices that are not fixed take part. If the selection is A
		// (fixed), B, C, D, then B and C swap and D is ignored.
		Db db = OrbitIO.getCurDb();
		Selection s = Design.getSelection(db);
		Device dev1 = null;
		Device dev2 = null;
		for (Device d : s.get(Device.class)) {
			if (d.getIsFixed())
				continue;
			if (dev1 != null) {
				dev2 = d;
				break;
			} else
				dev1 = d;
		}
		if ((dev1 != null) && (dev2 != null)) {
			// This is a reference comparison, so both devices must hang off the same parent
			// object.
			if (dev1.getParent() != dev2.getParent()) {
				ALog.logError("Devices must have the same parent to swap");
				return;
			}
			// Both transforms are read before either is written, so the second set uses dev1's
			// original transform.
			ATransform t1 = dev1.getTransform();
			ATransform t2 = dev2.getTransform();
			dev1.setTransform(t2);
			dev2.setTransform(t1);
			ALog.logInfo(dev1.getName() + " swapped with " + dev2.getName());
		} else
			ALog.logError("Please select two free devices");
	}

	/* validate parameters that were passed. */
	protected static DeviceTemplate validateParams(String path) {
		// Returns null after logging when the path does not resolve, resolves to no device, or the
		// device has no template. Every caller must check for null.
		DeviceTemplate dt = null;
		Db db = OrbitIO.getCurDb();
		DevicePath dp = DevicePath.fromString(db, path);
		if (dp == null) {
			ALogHelper.logInvalidDevicePath(path);
			return dt;
		}
		Device d = dp.getLast();
		if (d == null) {
			ALog.logError("%s is not a valid device path", path);
			return dt;
		}
		dt = d.getTemplate();
		if (dt == null) {
			ALog.logError("%s has no device template", d.getName());
			return dt;
		}
		return dt;
	}

	/**
	 * This sets the specified device to the specified Type.
	 * 
	 * @param path
	 *            -- dot path to the device.
	 * @param type
	 *            -- type to assign the device, see DeviceTemplate.Type.
	 */
	public static void changeDeviceTemplate(String path, String type) {
		DeviceTemplate dt = validateParams(path);
		if (dt != null)
			dt.setType(DeviceTemplate.Type.valueOf(type));
	}

	/**
	 * Sets the type on the template of every selected device. Devices that share a template each
	 * add to count, so the count is devices, not templates.
	 */
	public static void setSelectedType(DeviceTemplate.Type t) {
		Db db = OrbitIO.getCurDb();
		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();
		int count = 0;
		for (Device p : s.get(Device.class)) {
			DeviceTemplate tp = p.getTemplate();
			tp.setType(t);
			count++;
		}
		ALog.logInfo("%d devices have been set to %s", count, t.name());
	}

	public static void setDeviceTemplateOrigin(String path, long width, long height, boolean lowerLeft) {
		DeviceTemplate dt = validateParams(path);
		if (dt != null) {
			// Centring relies on integer division. For width 5, -5/2 is -2 and 5 - 5/2 is 3, so
			// the extent still spans 5 and the odd unit goes to the positive side.
			ARect r = lowerLeft ? new ARect(0, 0, width, height) : new ARect(-width / 2, -height / 2, width - width / 2,
					height - height / 2);
			dt.setBounds(r);
		}
	}

	/* This adjusts an existing devTemp to be the specified width & height. */
	public static void changeDeviceTemplate(String path, long width, long height, boolean keepLLPegged) {
		DeviceTemplate dt = validateParams(path);
		if (dt != null)
			dt.changeDimension(width, height, keepLLPegged);
	}

	/**
	 * This copies each selected device to <tt>num</tt> new devices.
	 * 
	 * @param newName
	 *            - base name to use
	 * @param num
	 *            - number of instances
	 */
	public static void cloneSelected(String newName, int num) {
		// Each selected device is cloned num times through cloneInstance. Placement queues and
		// binning are then updated once for the whole batch.
		Design currentDesign = Design.getDesign(OrbitIO.getCurDb(), false);
		if (currentDesign == null) {
			ALogHelper.logInvalidDesign();
			return;
		}
		Selection s = currentDesign.getCurSelection();
		for (Device d : s.get(Device.class)) {
			cloneInstance(d, newName, num);
		}
		Device.manageAllUnplaceQs();
		currentDesign.binAllDevices();
		OrbitIO.getApp().refreshCurrentView(false);
	}

	// convenience method
	public static void createInstance(String templateKeyStr, String baseInstanceName, int num) {
		// A null destination key lets createInstance derive the parent itself.
		createInstance(templateKeyStr, baseInstanceName, null, num);
	}

	/**
	 * This instantiates the device template <tt>templateKeyStr</tt> as
	 * <tt>num</tt> new devices.
	 * 
	 * @param templateKeyStr
	 *            key of template to instantitate
	 * @param baseInstanceName
	 *            - base instance name to use
	 * @param parentTemplateKeyStr
	 *            - key of destination template to clone to
	 * @param num
	 *            - number of instances
	 */
	public static void createInstance(String templateKeyStr, String baseInstanceName,
			String parentTemplateKeyStr, int num) {
		// When a destination template is given, the new devices go under it and under one of its
		// instances. Otherwise BOARD, PACKAGE and DIE templates go under the design. Any other
		// template goes under the first instance of its substrate, unless that instance is of
		// template t itself, in which case it falls back to the design.
		Db db = OrbitIO.getCurDb(); // get current project
		Design currentDesign = Design.getDesign(db, false); // get current
		// design
		if (currentDesign == null) {
			ALogHelper.logInvalidDesign();
			return;
		}
		// get device template to instantiate
		DeviceTemplate t = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, templateKeyStr);
		// get substrate associated with template
		Substrate s = t.getSubstrate();
		Device parentDevice = null;
		DeviceTemplate destinationTemplate = null;
		DeviceTemplate parent = null;
		// When no template resolves from parentTemplateKeyStr, the parent is derived in the branch
		// below.
		destinationTemplate = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, parentTemplateKeyStr);
		// If a destination was not specified
		if (destinationTemplate == null) {
			// Get the first instance to use as parent
			if ((t.getType() == DeviceTemplate.Type.BOARD) || (t.getType() == DeviceTemplate.Type.PACKAGE)
					|| (t.getType() == DeviceTemplate.Type.DIE)) {
				parentDevice = null; // package or board template
			} else {
				// Use the first instance of this substrate
				if (s != null)
					for (Device d : s.getInstances()) {
						parentDevice = d;
						break;
					}
			}
			// The parent of the template must be a different template than
			// the parent of the
			// instance
			if ((parentDevice != null) && (parentDevice.getTemplate() == t)) {
				parentDevice = null;
			}

			// If no substrate instances, then parent is the top design/die
			if (parentDevice == null) {
				parent = currentDesign;
			} else {
				parent = parentDevice.getTemplate();
			}
		} else {
			parent = destinationTemplate;
			// parentDevice may still be null here if the destination template has no instance, and
			// then no reparenting is done.
			parentDevice = parent.getAnInstance();
		}

		//
		// Create instances
		//
		for (int i = 0; i < num; ++i) {

			// The bare base name is tried first. If it is taken, the numeric suffix starts at i
			// and rises until free. With base "io" already used and i = 0, the name becomes "io0".
			// With i = 1 and "io1" taken, it becomes "io2".
			int uniqueify = i;
			String thisInstanceName = baseInstanceName;
			Device d = Device.getInstance(parent, thisInstanceName);
			while (d != null) { // dupe device name
				thisInstanceName = baseInstanceName + uniqueify;
				d = Device.getInstance(parent, thisInstanceName);
				uniqueify++;
			}
			// The device is created with currentDesign as its second argument and is moved under
			// parentDevice further down if one was chosen.
			Device newDevice = new Device(thisInstanceName, currentDesign, t);
			newDevice.setSynthesized(true);
			newDevice.setIsPlaced(false);
			newDevice.setLoc(new APoint2D(0, 0));
			if (db.add(newDevice) == null) {
				ALog.logInfo("Could not create device" + " " + baseInstanceName + i);
			}
			// Pins are added after db.add, once the device is in the Db.
			newDevice.addUnusedPins();

			if (parentDevice != null) {
				// Satisfy the requirement to instantiate at parent nodes
				newDevice.setParent(parentDevice, true);
			}
		}

		Device.manageAllUnplaceQs();
		currentDesign.binAllDevices();
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * The action runs through Cp.exec with a command string rather than a direct call, and it is
	 * enabled only while a current Db exists.
	 */
	public static Action getGroupSelectedAction() {
		return new AbstractAction("Group Selected Devices", UIUtil.getScaledIcon(UIManager
				.getIcon("CDNS.hierarchyAscendIcon"), 16, 16)) {

			public void actionPerformed(ActionEvent e) {
				Cp.exec("com.velvevik.orbit.ui.DeviceTemplateUI.groupSelected()");
			}

			public boolean isEnabled() {
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}

		};
	}

	public static void groupSelected() {
		groupSelected("UserGroup");
	}

	/**
	 * Creates a new hierarchy level, marking the new hierarchy level
	 * device as a group and moving the selected children under a
	 * replacement template.
	 * 
	 * @see Device#group
	 */
	public static void groupSelected(String groupName) {
		Design currentDesign = Design.getDesign(OrbitIO.getCurDb(), false); // get
		// current
		// design
		if (currentDesign == null) {
			ALogHelper.logInvalidDesign();
			return;
		}

		Selection s = currentDesign.getCurSelection();

		List<Device> devices = new ArrayList<Device>();
		// The selected devices are copied into a list first, so they are still held after the
		// selection is cleared.
		for (Device d : s.get(Device.class)) {
			devices.add(d);
		}
		s.clear();
		Device.group(devices, groupName);
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Clone names are newName plus a number, starting at i and raised until no device of that name
	 * exists under the parent template. With "x0" already present and num 2, the clones are "x1"
	 * and then "x2". Each clone takes its transform from the previous device in the chain, and
	 * that chain starts at d.
	 */
	protected static void cloneInstance(Device d, String newName, int num) {

		if (d == null) {
			ALog.logError("Can not find instance");
			return;
		}

		Db db = d.getDb();
		Design currentDesign = Design.getDesign(db, false); // get current
		// design
		if (currentDesign == null) {
			ALogHelper.logInvalidDesign();
			return;
		}

		Device lastDevice = d;
		DeviceTemplate parentTemplate = (DeviceTemplate) d.getParent();
		// The parent template is reindexed before the name lookups that follow.
		parentTemplate.reindex();
		for (int i = 0; i < num; i++) {
			// See if devicename already exists
			int uniqueify = i;
			String thisInstanceName = newName + uniqueify;
			Device newDevice = Device.get(db, thisInstanceName, parentTemplate);
			while (newDevice != null) // dupe name
			{
				uniqueify++;
				thisInstanceName = newName + uniqueify;
				newDevice = Device.get(db, thisInstanceName, parentTemplate);
			}

			newDevice = new Device(thisInstanceName, parentTemplate, d.getTemplate()); // uses
			// same
			// template
			newDevice.setTransform(lastDevice.getTransform());
			newDevice.setSynthesized(true);
			newDevice.setIsPlaced(false);
			// The clone joins the same personality as its source.
			newDevice.assignToPersonality(d.getPersonality()); // assign to
			// Personality too
			if (db.add(newDevice) == null) {
				ALog.logInfo("Could not create device " + newName + i);
			}

			// Every pin of the source is recreated on the clone with the same name and pin
			// template.
			for (PinInstance port : d.getPins()) {
				PinInstance newPort = new PinInstance(port.getName(), newDevice, port.getPinTemplate());
				db.add(newPort);
			}
			lastDevice = newDevice;
		}
	}

	/**
	 * The UI for copying device templates.
	 */
	public static class CopyDlg extends DbDialog {

		/**
		 * Holds the source template's name as it was when the dialog opened, and this is the name
		 * passed to the copy command.
		 */
		protected String mOrigName;

		protected JTextField mTxtNewName = new JTextField(20);

		protected JButton mBtnOk = new JButton("OK");

		protected JButton mBtnCancel = new JButton("Cancel");

		protected DeviceTemplate srcTemplate;

		/**
		 * Creates a new CopyDlg for the specified template.
		 * 
		 * @param owner
		 *            the owner of the dialog.
		 * @param src
		 *            the template to copy
		 */
		public CopyDlg(Component owner, DeviceTemplate src) {
			super(src.getDb(), owner, String.format("Copy Template '%s'", src.getKeyStr()));
			srcTemplate = src;
			mOrigName = src.getName();

			this.setModal(true);

			GridBagManager l = new GridBagManager(this.getContentPane());
			l.add("New template name:").setLabelFor(mTxtNewName);
			// Keeps the component returned by the layout manager as the field used from here on.
			mTxtNewName = (JTextField) l.add(mTxtNewName, GridBagManager.FILLX);
			l.newline();
			l.addFillY();
			l.pushFillXRemainX();
			{
				l.addFillX();
				l.add(mBtnOk);
				l.add(mBtnCancel);
			}
			l.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnOk);
			this.pack();
			this.setMinimumSize(this.getPreferredSize());
			UIUtil.center(this);

			// set default name to "Copy_of_<name>"
			mTxtNewName.setText(String.format("Copy_of_%s", src.getName()));

			// mOk is a field initializer, so it is already set when the constructor body runs
			// after super().
			mBtnOk.addActionListener(mOk);

			// For a modal dialog, this call blocks until the dialog is closed.
			this.setVisible(true);
		}

		/**
		 * Checks for validity of all fields.
		 * 
		 * @return true if the field is valid, false otherwise.
		 */
		protected boolean validateFields() {
			// validate name
			try {
				// validateText reports a bad value by throwing, and the catch turns that into
				// false.
				AFieldValidator.validateText(mTxtNewName);
			} catch (AFieldValidator.AFieldValidationException ex) {
				return false;
			}
			return true;
		}

		protected ActionListener mOk = new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				if (!validateFields())
					return;

				// make sure name does not exist
				String newName = mTxtNewName.getText();
				// Duplicates are checked only within the source template's substrate.
				if (DeviceTemplate.getDeviceTemplate(srcTemplate.getSubstrate(), newName) != null) {
					String msg = String.format("A DeviceTemplate named '%s' already exists.", newName);
					mTxtNewName.requestFocus();
					JOptionPane.showMessageDialog(CopyDlg.this, msg, "Duplicate Name", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// copy template
				Object o = Cp
						.exec(
								"DeviceTemplate.copyTemplate(curDb(), \"%s\", \"%s\", \"%s\")",
								mOrigName, newName, srcTemplate
										.getSubstrate().getName());
				// Any result other than a DeviceTemplate counts as failure. The dialog stays open,
				// and an error message is shown.
				if (!(o instanceof DeviceTemplate)) {
					String msg = "An error occurred copying the template.";
					JOptionPane.showMessageDialog(CopyDlg.this, msg,
							"Copy Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// close window
				UIUtil.closeWindow(CopyDlg.this);
			}
		};

	}

	// ********************* Scribe API **********************

	public static void updateScribe(Db db, String devTempKeyStr, boolean hasScribe, long north, long south, long east,
			long west) {
		// A key that does not resolve does nothing. With hasScribe true, margins (0,0,0,0) remove
		// the scribe, while (0,5,0,0) sets it.
		DeviceTemplate dt = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, devTempKeyStr);
		if (dt != null) {
			if (!hasScribe || ((north == 0) && (south == 0) && (east == 0) && (west == 0))) {
				dt.removeScribe();
			} else
				dt.setScribe(north, south, east, west);
		}
	}

	// ********************* Seal ring API **********************

	public static void updateSealRing(Db db, String devTempKeyStr, boolean hasRing, long north, long south, long east,
			long west) {
		// Works the same way as updateScribe, but for the seal ring.
		DeviceTemplate dt = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, devTempKeyStr);
		if (dt != null) {
			if (!hasRing || ((north == 0) && (south == 0) && (east == 0) && (west == 0))) {
				dt.removeSealRing();
			} else
				dt.setSealRing(north, south, east, west);
		}
	}

	// ********************* Silicon remainder API **********************

	public static void updateSiliconRemainder(Db db, String devTempKeyStr, boolean hasRemainder, long north, long south,
			long east, long west) {
		// Works the same way as updateScribe, but for the silicon remainder.
		DeviceTemplate dt = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, devTempKeyStr);
		if (dt != null) {
			if (!hasRemainder || ((north == 0) && (south == 0) && (east == 0) && (west == 0))) {
				dt.removeSiliconRemainder();
			} else
				dt.setSiliconRemainder(north, south, east, west);
		}
	}

	/**
	 * The private constructor means the class can only be used through its static members.
	 */
	private DeviceTemplateUI() {
	}

}
