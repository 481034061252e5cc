/*
 * Reads device placements from a CSV file and applies them under a start device path. `showUI`
 * builds a dialog with a file chooser and a reference-point choice. Its OK button runs a sequence
 * of `Cp` commands inside one `DbTransaction`: create an instance, call `setReference`, call
 * `importCSV`, then unset the instance. `importCSV` resolves the start path, stores the database,
 * unit and path in fields, parses the file and calls `importDevice` for each item. `importDevice`
 * finds or creates the named child device, binds the reference point to it and hands each known
 * column to `updateFieldValue`, which counts successful updates in `numChanges`.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ABoolean;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ReferencePoint;
import com.velvevik.orbit.ReferencePoint.Reference;

import javax.swing.JButton;
import javax.swing.JComboBox;

/** Allows device placement info to be read from a CSV file. */
public class DeviceCSVIn {
	/**
	 * Serves both as the dialog title and as the name of the transaction wrapping the import.
	 */
	public static final String TITLE = "Import CSV Devices...";
	
	private Db mDb = null;
	private DevicePath mInPath;
	private Unit mInUnit = null;
	/**
	 * Holds the reference kind from setReference; importDevice rebinds it to each target device
	 * before X and Y are converted.
	 */
	private ReferencePoint mRefP = new ReferencePoint();
	/**
	 * Never reset, so calling importCSV again on one instance keeps adding to the logged count.
	 */
	private int numChanges = 0;
	
	/**
	 * Opens the UI for device import.
	 * @param devicePath device path under which devices are placed
	 */
	public static void showUI(DevicePath devicePath) {
		DbDialog dlg = new DbDialog(devicePath.getDb(),
				OrbitIO.getMainWindow(), TITLE);
		
		// Top half
		GridBagManager l = GridBagManager.layout(dlg.getContentPane());
		l.push("Source", GridBagManager.FILLX);
		l.add("File:");
		AFileChooserControl fc = l.add(new AFileChooserControl(),
				GridBagManager.FILLX_REMAINX);
		fc.addChoosableFileFilter(AFileFilter.CSV);
		l.popNl();
		l.pushFill("Options");
		l.add("Placement Origin:").setToolTipText("Reference point inside each device");
		ReferencePoint.Reference []refs = { ReferencePoint.Reference.ORIG,
		        ReferencePoint.Reference.LL, ReferencePoint.Reference.LR,
		        ReferencePoint.Reference.UL, ReferencePoint.Reference.UR, 
		        ReferencePoint.Reference.CENTER};
		// The combo lists the six reference points; the chosen value is read when OK is pressed.
		JComboBox<Reference> cb = l.add(new JComboBox(refs), GridBagManager.FILLX);
		
		l.popNl();
		
		// Bottom half
		l.pushFillXRemainX();
		l.addFillX();
		JButton btnOK = l.add(new JButton("OK"));
		btnOK.addActionListener(e -> {
		    // Grouping the commands in one transaction makes the whole import a single history
		    // entry on the current database.
		    try (DbTransaction dbT = DbHistory.newDbTransaction(OrbitIO.getCurDb(), TITLE)) {
                // Unsetting before and after means each OK press works on a new instance, whose
                // numChanges starts at zero.
                Cp.exec("unset(\"_deviceCsvIn\")");
                Cp.exec(    "_deviceCsvIn = new com.velvevik.orbit.export.DeviceCSVIn()");
                // The reference is passed as an expression built from the enum class name and the
                // selected constant name.
                Cp.exec(    "_deviceCsvIn.setReference(%s.%s)", 
                        com.velvevik.orbit.ReferencePoint.Reference.class.getName(), ((Reference)cb.getSelectedItem()).name());
                // The device path is passed as its string form and parsed back by
                // DevicePath.fromString in importCSV.
                Cp.exec(    "_deviceCsvIn.importCSV(curDb(), %s, \"%s\")", Cp.getFileAsArgument(fc.getPath()), devicePath);
                Cp.exec("unset(\"_deviceCsvIn\")");
            }
			// The dialog closes once the transaction block has finished, whatever importCSV
			// returned.
			UIUtil.closeWindow(dlg);
		});

		JButton btnCancel = l.add(new JButton("Cancel"));
		l.pop();
		
		UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOK);
		UIUtil.center(dlg);
		dlg.setVisible(true);
	}
	
	/** Sets the location reference within each device. */
	public void setReference(Reference ref) {
		mRefP.setRef(ref);
	}
	
    /**
     * Imports the specified file. The start device path is verified first.
     * Devices are then created or updated, and numChanges gives the number of field updates.
     * 
     * @param db db to use
     * @param filePath path of the CSV file
     * @param devicePath start path for placement
     * @return true if file is imported.
     */
    public boolean importCSV(Db db, String filePath, String devicePath) {
        DevicePath startDevPath = DevicePath.fromString(db, devicePath);
        // An unknown start path returns false before any field is set.
        if (startDevPath == null) {
            ALog.logError("Invalid device path '%s'.", devicePath);
            return false;
        }

        mInUnit = Design.getUnit(db);
        mDb = db;
        mInPath = startDevPath;

        try {
            CSVDOMParser parser = new CSVDOMParser(true, null);
            CSVDocument csvDoc = parser.parse(filePath);

            // Rows whose template cannot be found are logged and skipped, and the loop continues
            // with the next item.
            for (int i = 0; i != csvDoc.getItemCount(); i++) {
                importDevice(csvDoc, i);
            }
        } catch (CSVDOMParser.CSVDOMException e) {
            // A parse failure returns false; the finally block still logs the change count.
            ALog.logWarn("Problems reading %s", filePath);
            return false;
        } finally {
            ALog.flogInfo("%d field values were updated.", numChanges);
        }

        return true;
    }
	
	private void importDevice(CSVDocument csvDoc, int index) {
		String name = csvDoc.getItemValue(index, "Device");
		String subName = csvDoc.getItemValue(index, "Substrate");
		String templateName = csvDoc.getItemValue(index, "Device_Template");

		DeviceTemplate parentTemplate = mInPath.getDeviceTemplate();
		// Devices are matched by name among the children of the start template, so an existing
		// device is updated in place.
		Device targetDev = parentTemplate.getChild(name);
		
		// Create a new device when it is not found, using the template named in the csv
		if (targetDev == null) {
		    DeviceTemplate template;
		    // With a Substrate column, the template is looked up by key string first, then by
		    // substrate and name; without one, the start path's substrate is used.
		    if (subName != null) {
		    	template = mDb.getByKeyStr(DeviceTemplate.class, templateName);
		    	if(template == null){
		    		template = DeviceTemplate.getDeviceTemplate(Substrate.getSubstrate(mDb, subName), templateName);
		    	}
		        if (template == null) {
		        	ALog.flogError("Cannot create a new device because tempate key '%s' is not found", templateName);
		            return;
		        }
		    } else {
		    	template = DeviceTemplate.getDeviceTemplate(mInPath.getSubstrate(), templateName);
		    	if (template == null) {
		            ALog.flogError("Cannot create a new device because tempate consist of substrate '%s' and name '%s' is not found.",
		                    subName, templateName);
		            return;
		        }
		    }
		    // The new device is created as a child of the start template, so the column loop below
		    // updates it like an existing one.
		    targetDev = Device.create(name, template, parentTemplate);
		    ALog.flogInfo("Create a new device '%s': line %d", targetDev, index);
		}
		
		// Locations are converted relative to the reference point of the target device
		mRefP.setDbObj(targetDev);
		
		// Apply each known column value to the device
		for (int i = 0; i < DeviceCSVOut.headerFields.size(); i++) {
			// Only columns named in DeviceCSVOut.headerFields are read; other columns are ignored,
			// and missing or empty values are skipped.
			String column = DeviceCSVOut.headerFields.get(i);
			
			String value = csvDoc.getItemValue(index, column);
			if (value != null && !value.isEmpty() && updateFieldValue(targetDev, column, value)) {
				numChanges++;
			}
		}
	}
    
    private boolean updateFieldValue(Device device, String column, String value) {
        try {
            // X and Y each replace one coordinate and keep the other, so a row with both sets
            // both, counts two changes and marks the device placed.
            if (column.equals("X")) {
                APoint2D loc = device.getLoc();
                Long x = mInUnit.fromUserString(value);
                // An unparsable length returns false without logging, so it is not counted.
                if (x == null)
                    return false;

                // The coordinate is converted through mRefP, which importDevice bound to this
                // device, so X means the chosen reference point.
                device.setLoc(new APoint2D(mRefP.toRefX(x), loc.getY()));
                device.setIsPlaced(true);
                return true;
            } else if (column.equals("Y")) {
                APoint2D loc = device.getLoc();
                Long y = mInUnit.fromUserString(value);
                if (y == null)
                    return false;

                device.setLoc(new APoint2D(loc.getX(), mRefP.toRefY(y)));
                device.setIsPlaced(true);
                return true;
            } else if (column.equals("Flip")) {
                boolean b = ABoolean.fromString(value);
                device.setFlipped(b);
                return true;
            } else if (column.equals("Mirror")) {
                boolean b = ABoolean.fromString(value);
                device.setMirror(b);
                return true;
            } else if (column.equals("Rotate")) {
                // Bad text makes Float.parseFloat throw NumberFormatException, which the catch
                // below logs.
                device.setRotate(Float.parseFloat(value));
                return true;
            } else if (column.equals("Device") 
                    || column.equals("Device_Template") 
                    || column.equals("Substrate")) {
                // Identifying columns are used to find or create the device, not updated here
            } else {
                // A header column without a branch here is reported through the catch below as a
                // format error.
                throw new UnsupportedOperationException("Unimplemented Column " + column);
            }

        } catch (Exception e) {
            // Any exception, including one from a device setter, is logged and the field counts as
            // unchanged.
            ALog.flogError(e, "Unrecognized format: value '%s' in column '%s'", value, column);
        }
        return false;
    }

}
