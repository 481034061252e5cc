/*
 * Installs the run-time database rules. initRules registers colorizer, bundle, interface and
 * personality listeners and keeps the three monitors it gets back; these stay null until it runs.
 * The rotation rule keeps each Device on the template its rotation calls for. A template asks for
 * this through its tech.rot_0, 90, 180 and 270 _template values, each naming a replacement
 * template that is looked up on the device's substrate. When a Db loads, every existing device is
 * brought in line, and later changes to a device's rotate field repeat the check for that device
 * and its descendants.
 */
package com.velvevik.orbit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.std.BondFingerMonitor;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.BundleMonitor;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.MovingSetMonitor;
import com.velvevik.orbit.db.FloorplanPersonalityMonitor;
import com.velvevik.orbit.db.InterfaceDeviceMonitor;
import com.velvevik.orbit.ui.PersonalityMappingMgmt;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.util.LinkedList;

// NOTE: This class is for run-time db rules which are different from IO rules that are in OrbitIO
// These include 4 reasons to have rules: doing vs not doing something upon
//		1)nullary: a db load/create,
//		2)unary: a db update,
//		3)binary: a listener response, and/or
//		4)ternary: a special source-of-truth processing mechanism (watching for objects being added/removed/changed)
// If  your OrbitIO rule is getting really complicated consider putting it here.

public class OrbitRunTimeRules {
	protected MovingSetMonitor mMovingSetMonitor = null;
	
	public MovingSetMonitor getMovingSetMonitor() {
		return mMovingSetMonitor;
	}

	protected BundleMonitor mBundleMonitor = null;

	public BundleMonitor getBundleMonitor() {
		return mBundleMonitor;
	}

	protected BondFingerMonitor mBondFingerMonitor = null;

	public BondFingerMonitor getBondFingerMonitor() {
		return mBondFingerMonitor;
	}

	/**
	 * The rotation rule is added here as a Db listener, so it takes effect for databases whose
	 * load is reported after this call.
	 */
	public void initRules() {	
		ViewColorizer.registerDbListeners();
		
		initRotationRules();
		
		Bundle.initSchedConnListener();
		InterfaceCmds.init();

		PersonalityMappingMgmt.initPersonalityMappingListeners();
		FloorplanPersonalityMonitor.init();

		InterfaceDeviceMonitor.init();

		mBundleMonitor = BundleMonitor.init();
		mMovingSetMonitor = MovingSetMonitor.init();
		mBondFingerMonitor = BondFingerMonitor.init();
	}

	protected void initRotationRules() {
		Db.DbListenerAdapter dba = new Db.DbListenerAdapter() {
			public void dbLoaded(Db db) {
				DeviceRotationListener drl = new DeviceRotationListener();
				DbClass clazz = db.getDbClass("Device");
				
				clazz.addObjectListener(drl, DbClass.DbObjectEventType.getUpdated());

				// Applies the rule once to the devices already in the loaded Db; the listener
				// added above covers later changes.
				updateAllDevices(db);
			}
		};
		Db.addDbListener(dba);
	}
	
	protected class DeviceRotationListener implements DbClass.DbObjectListener {
		public boolean addingObject(DbClass.ObjectAdd add) {
			return false;
		}

		public boolean changingObject(DbClass.ObjectChange change) {
			return false;
		}

		public boolean removingObject(DbClass.ObjectRemove remove) {
			return false;
		}

		public void addedObject(DbClass.ObjectAdd add) {
			Device d = (Device)(add.getDbObject());
			updateDeviceForProperRotation(d);
		}

		public void changedObject(DbClass.ObjectChange change) {
			// Only a change to the field named rotate triggers a re-check; edits to other fields
			// are ignored.
			if ( (change.getField().getName()!=null) && change.getField().getName().equals("rotate") ) {
				Device d = (Device)change.getDbObject();
				updateDeviceForProperRotation(d);
			}
		}

		public void removedObject(DbClass.ObjectRemove remove) {
		}

	}
	

	/**
	 * Returns true as soon as any of the four rotation values is a non-empty string, so a template
	 * with only tech.rot_90_template set counts as constrained; a null template counts as
	 * constrained too.
	 */
	protected static boolean templateHasRotationalConstraints(DeviceTemplate dt) {
		if (dt==null) {
			// this is an orphaned device! Do what?
			return true;
		}
		
		String tName = (String) dt.getValue("tech.rot_0_template");
		if ((tName!=null) && (!tName.isEmpty()) ) {
			// template has rotation to template reqs
			return true;
		}
		tName = (String) dt.getValue("tech.rot_90_template");
		if ((tName!=null) && (!tName.isEmpty()) ) {
			// template has rotation to template reqs
			return true;
		}
		tName = (String) dt.getValue("tech.rot_180_template");
		if ((tName!=null) && (!tName.isEmpty()) ) {
			// template has rotation to template reqs
			return true;
		}
		tName = (String) dt.getValue("tech.rot_270_template");
		if ((tName!=null) && (!tName.isEmpty()) ) {
			// template has rotation to template reqs
			return true;
		}
		// if we get here, there's no rotation requirement on this template
		// so we don't care
		return false;
	}
	
	/**
	 * The rotation must equal 0, 90, 180 or 270 exactly; any other value, such as 45 or -90,
	 * changes nothing, and neither does an empty or missing name for that angle.
	 */
	protected void updateDeviceWithRotation(Device d, double newRotation) {
		if ((d==null) || (d.getTemplate()==null)) {
			return;
		}
		
		DeviceTemplate dt = d.getTemplate();
		if (newRotation==0) {
			String tName = (dt==null) ? null : (String) dt.getStringValue("tech.rot_0_template");
			if ((tName!=null) && (!tName.isEmpty()) ) {
				updateTemplate(d, tName);
			}
		} else if (newRotation==90) {
			String tName = (String) dt.getValue("tech.rot_90_template");
			if ((tName!=null) && (!tName.isEmpty()) ) {
				updateTemplate(d, tName);
			}
		} else if (newRotation==180) {
			String tName = (String) dt.getValue("tech.rot_180_template");
			if ((tName!=null) && (!tName.isEmpty()) ) {
				updateTemplate(d, tName);
			}
		} else if (newRotation==270) {
			String tName = (String) dt.getValue("tech.rot_270_template");
			if ((tName!=null) && (!tName.isEmpty()) ) {
				updateTemplate(d, tName);
			}
		}
		
		
	}
	
	/**
	 * Works template by template, skipping templates without rotation values, and for each child
	 * device builds a path from the template, trims it to the template's substrate and passes the
	 * rotation that path reports to the path's last device.
	 */
	public void updateAllDevices(Db db) {
		for (DeviceTemplate dt : AUtil.linkedList(db.getObjects(DeviceTemplate.class))) {
			if (!templateHasRotationalConstraints(dt)) {
				continue;
			}
			Substrate s = dt.getSubstrate();

			for (Device d : dt.getChildren()) {
				DevicePath path = new DevicePath(dt,d);
				DevicePath pathToSubstrate = (s==null) ? null : path.pathToParent(s);
				if (pathToSubstrate==null) {
					continue;
				}
				// removeFirst runs before getRot and getLast, so both are read from the shortened
				// path.
				pathToSubstrate.removeFirst();
				double newRot = pathToSubstrate.getRot();
				// d now names the device at the end of the substrate path, which may differ from
				// the child being looped over; that device is the one whose template is swapped.
				d = pathToSubstrate.getLast();
				if (d==null) {
					continue;
				}
				updateDeviceWithRotation(d,newRot);
			}
		}
	}
	
	/**
	 * Gathers two kinds of path: every hierarchical instance of d when d's own template is
	 * constrained, and each descendant of one device path of d whose last device has a constrained
	 * template. Each path is then trimmed to d's substrate as in updateAllDevices, and a null
	 * substrate skips them all.
	 */
	protected void updateDeviceForProperRotation(Device d) {
		DeviceTemplate thisTemplate = d.getTemplate();
		Substrate s=d.getSubstrate();
		LinkedList<DevicePath> pathsToCheck = new LinkedList<DevicePath>();

		if (templateHasRotationalConstraints(thisTemplate)) {
			pathsToCheck.addAll(AUtil.linkedList(d.getHierarchicalInstances()));
		}
		DevicePath surPath = d.getADevicePath();
		for (DevicePath descendent : surPath.getDescendants()) {
			Device last = descendent.getLast();
			DeviceTemplate lastTemplate = last.getTemplate();
			if (templateHasRotationalConstraints(lastTemplate)) {
				pathsToCheck.add(descendent);
			}
		}

		for (DevicePath path : pathsToCheck) {
			DevicePath pathToSubstrate = (s==null) ? null : path.pathToParent(s);
			if (pathToSubstrate==null) {
				continue;
			}
			pathToSubstrate.removeFirst();
			// d is reused for the last device of each path, so later iterations no longer refer to
			// the device passed in.
			d = pathToSubstrate.getLast();
			if (d==null) {
				continue;
			}
			double newRot = pathToSubstrate.getRot();
			updateDeviceWithRotation(d,newRot);
		}		
	}
			
	
	/**
	 * Otherwise the replacement is looked up by the device's substrate name plus tName; a failed
	 * lookup only logs and leaves the current template in place.
	 */
	protected void updateTemplate(Device d, String tName) {
		DeviceTemplate dt = d.getTemplate();
		// don't access the database if we already have the template we wanted
		if ( tName.equals(dt.getName()) ) {
			return;
		}
		
		DeviceTemplate newTemplate = DeviceTemplate.get(d.getDb(), d.getSubstrate().getName(),tName);
		if (newTemplate!=null) {
			d.replaceTemplate( newTemplate );
			
			ALog.logInfo("The DeviceTemplate for " + d.getName() + ", has been substituted to " + tName);
		} else {
			ALog.logInfo("The DeviceTemplate " + tName  + " is being requested, but is not found on the substrate");
		}
	}
	
}
