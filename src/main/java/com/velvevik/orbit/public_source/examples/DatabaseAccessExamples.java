package com.velvevik.orbit.public_source.examples;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * The purpose of this class is to show examples of how to access the database
 * for logical storage data (the DbCurrent, not DbComponent).
 * 
 *  
 */
public class DatabaseAccessExamples {

	/**
	 * Logs information about all of the Device objects in the database. The
	 * Device items are logged in an arbitrary order that depends on undefined
	 * DbObject ordering.
	 * 
	 * If db evaluates to null, then logs information regarding the current
	 * database.
	 * 
	 * @param db
	 *            the database of interest
	 */
	public static void logDevices(Db db) {
		// A null db falls back to the current database; if that is also null, an error is logged
		// and nothing else happens.
		if (db == null) {
			db = OrbitIO.getCurDb();
		}
		if (db == null) {
			ALog.logError("No database");
			return;
		}

		ALog.logInfo("Devices:");
		for (Device device : db.getObjects(Device.class)) {
			ALog.logInfo("  Device: %s", device.getName());
		}
	}

	/**
	 * Logs information about all of the Device objects in the current database.
	 * Unlike logDevices the Device items are logged in alphabetical order by
	 * device name.
	 * 
	 * If db evaluates to null, then logs information regarding the current
	 * database.
	 * 
	 * @param db
	 *            the database of interest
	 */
	public static void logDevicesSorted(Db db) {
		if (db == null) {
			db = OrbitIO.getCurDb();
		}

		if (db == null) {
			ALog.logError("No database");
			return;
		}

		// String.compareTo orders by character code and is case-sensitive, so "Zeta" sorts before
		// "alpha". Device names must be non-null.
		Comparator<Device> deviceNameCompare = new Comparator<Device>() {
			public int compare(Device deviceA, Device deviceB) {
				return deviceA.getName().compareTo(deviceB.getName());
			}
		};

		// Collections.sort is stable, so devices with equal names keep the order that getObjects
		// returned.
		LinkedList<Device> devices = AUtil.linkedList(db.getObjects(Device.class));

		// Use Java collections sort on our LinkedList
		Collections.sort(devices, deviceNameCompare);

		ALog.logInfo("Sorted Devices:");
		for (Device device : devices) {
			ALog.logInfo("  Device: %s", device.getName());
		}
	}

	/** Logs the bounding box of each device in the design */
	public static long logAllDeviceBounds(Db db) {
		// Nothing assigns result after this line, so every path returns 0; the bounds are only
		// logged.
		long result = 0;

		if (db == null) {
			db = OrbitIO.getCurDb();
		}

		if (db == null) {
			ALog.logError("No database");
			return result;
		}

		Design design = Design.getDesign(db);
		if (design == null) {
			ALog.logError("No design found in the database.");
			return result;
		}

		// There is one entry per path, so a device reached through several paths is logged once
		// for each path, with different design-relative bounds.
		for (DevicePath devicePath : design.getDescendantDevices()) {
			ARect designRelativeBounds = devicePath.getBB();
			Device device = devicePath.getLast();
			ARect parentRelativeBounds = device.getBB();

			ALog.logInfo("DevicePath: %s", devicePath.toString());
			ALog.logInfo("  Parent-relative bounds: %s", parentRelativeBounds.toString());
			ALog.logInfo("  Design-relative bounds: %s", designRelativeBounds.toString());
		}

		return result;
	}

	/** Logs the selected objects in the current database */
	public static void logSelectedObjects(Db db) {
		if (db == null) {
			db = OrbitIO.getCurDb();
		}

		if (db == null) {
			ALog.logError("No database");
			return;
		}

		// All selection is obtained from a Selection object
		Selection selection = Selection.getCurrentSelectionForDb(db);
		if (selection == null) {
			ALog.logError("Unable to get primary Selection for the database.");
			return;
		}

		// Counts objects across all classes, so the "No objects selected" message appears only
		// when every class was empty.
		long selObjCount = 0;
		for (DbClass dbClass : selection.getClasses()) {
			ALog.logInfo("Selected items of class '%s':", dbClass.getName());

			for (DbObject dbObject : selection.get(dbClass)) {
				selObjCount++;
				ALog.logInfo("  %s", dbObject.toString());

				// DbObjects can have multiple selected paths because the same
				// DbObject may be instantiated in more than one device.
				for (DevicePath devicePath : selection.getSelectedPaths(dbObject)) {
					ALog.logInfo("    In path: %s", devicePath.toString());
				}
			}
		}

		if (selObjCount == 0) {
			ALog.logInfo("No objects selected.");
		}
	}

	/**
	 * This example shows how to select PinInstance objects in the design
	 * according to a simple regular expression against the PinInstance Name.
	 * This approach extends to selecting other objects.
	 * 
	 * If db evaluates to null, then logs information regarding the current
	 * database.
	 * 
	 * @param db
	 *            the database of interest
	 * @param regex
	 *            a standard java regular expression to match against the pin
	 *            name
	 * @return Returns the number of pins selected
	 */
	public static long selectPinsByNameRegex(Db db, String regex) {
		if (db == null) {
			db = OrbitIO.getCurDb();
		}

		if (db == null) {
			ALog.logError("No database");
			return 0;
		}

		// All selection is obtained from a Selection object
		Selection selection = Selection.getCurrentSelectionForDb(db);
		if (selection == null) {
			ALog.logError("Unable to get primary Selection for the database.");
			return 0;
		}

		// String.matches() compiles the pattern on every invocation so we
		// will make sure to compile only once.
		Pattern pattern = Pattern.compile(regex);

		// Select pins in the design based upon their name
		// Note that pin instances can exist on devices in paths that are
		// instantiated more than once.
		long selPins = 0;
		// An invalid regex has already thrown PatternSyntaxException at compile time, before any
		// pin is selected. matches() needs the whole name to match, so regex "A" does not match
		// pin "A1".
		for (PinInstance pinInst : db.getObjects(PinInstance.class)) {
			String name = pinInst.getName();
			if (pattern.matcher(name).matches()) {
				selection.add(pinInst);
				ALog.logInfo("Selected pin '%s' on device '%s'.", name, pinInst.getDevice().getName());
				// Counts every match, including pins that were already selected.
				selPins++;
			}
		}

		ALog.logInfo("Selected %d pin instances.", selPins);

		return selPins;
	}

	/**
	 * Find devices under the pathString path that have pads that have a layer
	 * named layerName.
	 */
	
	public static void selectedDevicesThatHaveLayer( String pathString, String layerName ) {
		Db db = OrbitIO.getCurDb();

		// All selection is obtained from a Selection object
		Selection selection = Selection.getCurrentSelectionForDb(db);
		if (selection == null) {
			ALog.logError("Unable to get primary Selection for the database.");
			return;
		}
		
		// Each DeviceTemplate is scanned only once, however many paths use it.
		HashSet<DeviceTemplate> processed = new HashSet<DeviceTemplate>();

		DevicePath basePath = DevicePath.fromString(db, pathString );

		for (DevicePath i : basePath.getDescendants() ) {
			DeviceTemplate dt = i.getLast().getTemplate();
			
			// don't process the same device template twice
			if (processed.contains(dt))
				continue;
			
			// The template is recorded before its pins are scanned, so later paths that share it
			// are skipped. Only the first path found for each template can be selected.
			processed.add(dt);

			// look at the pins in the device
			for (PinTemplate pinTemplate : dt.getPins()) {
				for (PortTemplate portTemplate : pinTemplate.getPortTemplates()) {

					// get the pads
					PadTemplate padTemplate = portTemplate.getPadTemplate();
					for (LayerShape layerShape : padTemplate.getLayerShapes()) {
						// if the padTemplate has the required layer then select the device
						
						String thisLayerName = layerShape.getLayer().getName();
						
						if (thisLayerName.equals(layerName)) {
						    // The parent path plus the last device identifies this one instance,
						    // not every use of the template.
						    selection.add(new HierInst(i.getParent(), i.getLast()));
						    // This break leaves only the layer-shape loop. Other ports with the
						    // same layer add the same instance again.
						    break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets a field on the last device of the path. Returns false when there is no database or the
	 * path does not resolve; otherwise returns whatever setValue returns.
	 */
	public static boolean setField( Db db, String devicePath, String fieldName, Object fieldValue) {
		if (db == null) {
			db = OrbitIO.getCurDb();
		}

		if (db == null) {
			ALog.logError("No database");
			return false;
		}
		
		// A null result means the string names no device path in this database.
		DevicePath devPath = DevicePath.fromString(db, devicePath);
		if (devPath == null) {
			ALog.logError("Invalid device path '%s'.",devicePath);
			return false;
		}
		
		Device device = devPath.getLast();
		
		return device.setValue(fieldName, fieldValue );

	}
	
	/**
	 * This example shows how to work with DbField definitions using the
	 * Object-Zero API.
	 * 
	 * This code attempts to find the DbField for the provided field name on the
	 * DbClass corresponding to the class of the provided dbObject. If the field
	 * is found, information about that field will be printed. Otherwise, a
	 * message will be printed indicating that no field with that name exists on
	 * the DbClass provided.
	 * 
	 * If an exception occurs it will be thrown. We don't print them and quietly
	 * eat them since these are most likely a programming error.
	 */
	public static void logFieldInfo(DbObject dbObject, String fieldName) {
		// The DbClass describes the contents of an DbObject
		// (similar to a class in a language like Java or C++, but for
		// persisted objects in this case).
		DbClass dbClass = dbObject.getDbClass();
		
		DbFieldDef dbFieldDef = dbClass.getField(fieldName); // this may be null
		
		ALog.logInfo("DbClass: %s", dbClass.getName());
		
		if (dbFieldDef == null) {
			ALog.logInfo("  No such Field '%s'.", fieldName);
			// We found no such field, so return.
			return;
		}
		
		// Needed to interpret the type to display
		// See below comments for more information
		String fieldType = dbFieldDef.getFieldClass().getName();
		
		ALog.logInfo("  DbField '%s' is of type '%s'", dbFieldDef.getName(), fieldType);
		ALog.logInfo("  It is a %s field", (dbFieldDef.getIsHard() ? "hard" : "soft"));
		
		// persist indicates whether this field will be persisted in the database
		// if not, it is transient and only available at runtime
		ALog.logInfo("  Persists to stored database? %b", dbFieldDef.getPersist());
		
		// getIsKey indicates whether this field is part of a key for the object
		// Usual Java equals comparison on database objects of the same class
		// queries only key fields for equality
		ALog.logInfo("  Is a key field? %b", dbFieldDef.getIsKey());

		// getIsRuntimeType indicates whether this field is declared for a runtime-determined
		// value type. Databases are strongly-typed, so by default, all objects have a single
		// type in the database. But, values may be of type '__any' which means they are of
		// an unknown type.
		ALog.logInfo("  Type is determined at runtime? %b", dbFieldDef.getIsRuntimeType());
		
		// getRelation returns any DbRelation we might have.  Normal fields
		// return null.
		ALog.logInfo("  Defines an DbRelation? %b", dbFieldDef.getRelation());
		
		// Obtain the value of the field for the described dbObject.
		Object value = dbFieldDef.getValue(dbObject);

		// Print the value
		ALog.logInfo("  The value of the field for the specified object is: %s", value);
	}

	/**
	 * Reads a field from the last device on the path and only logs it; nothing is returned.
	 */
	public static void logFieldValue( Db db, String devicePath, String fieldName ) {
		if (db == null) {
			db = OrbitIO.getCurDb();
		}

		if (db == null) {
			ALog.logError("No database");
			return;
		}
		
		DevicePath devPath = DevicePath.fromString(db, devicePath);
		if (devPath == null) {
			ALog.logError("Invalid device path '%s'.",devicePath);
			return;
		}
		
		Device device = devPath.getLast();
		
		Object val = device.getValue( fieldName );
		
		ALog.logInfo("Value: %s", val);
	}
}
