/*
 * Exports the devices placed directly in the template at a device path as CSV rows, with name,
 * substrate, template, reference-adjusted location in user units, flip, mirror and rotation.
 * showUI builds a dialog that collects an output file and a placement origin. On OK it passes
 * script strings to Cp.exec that create a fresh instance, set the optional type filter and the
 * reference, and call write. The public write resolves the path and fills mDb, mUnit and mOutPath,
 * which the private writers read, so matchDeviceType and setReference must be called before write.
 * Output is "#." info rows, a header row, then one row per device in header order.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ReferencePoint;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;

public class DeviceCSVOut { 
	
	public static final String TITLE = "Export CSV Devices...";
	public static final String NULLSTR = "";
	/**
	 * Written into the first "#." info row so a reader can tell which layout produced the file.
	 */
	private static final String VERSION = "0.2";
	
	/**
	 * Stays null until write sets it; while null, toUserUnit prints raw database values.
	 */
	private Unit mUnit = null;
	private Db mDb = null;
	private DevicePath mOutPath = null;
	/**
	 * Null means no filter, so every child device is written; once created it only grows.
	 */
	private Set<DeviceTemplate.Type> mOutDevTypes = null;
	/**
	 * One reference point reused for every device; writeDevice rebinds it to each device before
	 * reading offsets.
	 */
	private ReferencePoint mRefP = new ReferencePoint();
	
	// Column names
	static final String COL_DEVICE = "Device";
	static final String COL_SUBSTRATE = "Substrate";
	static final String COL_DEVICE_TEMPLATE = "Device_Template";
	static final String COL_LOC_X = "X";
	static final String COL_LOC_Y = "Y";
	static final String COL_FLIP = "Flip";
	static final String COL_MIRROR = "Mirror";
	static final String COL_ROTATE = "Rotate";
	
	/**
	 * This order drives both the header row and each device row, and writeDevice dispatches on
	 * these exact strings, so a name added here without a matching branch there makes every device
	 * row throw.
	 */
	protected final static List<String> headerFields = AUtil.arrayList(new String[] {
			COL_DEVICE,
			COL_SUBSTRATE,
			COL_DEVICE_TEMPLATE,
			COL_LOC_X,
			COL_LOC_Y,
			COL_FLIP,
			COL_MIRROR,
			COL_ROTATE
		});
	
	public static List<String> getHeader() {
		return headerFields;
	}
	
	public static void showUI(DevicePath devicePath) {
		showUI(devicePath, null);
	}
	
	/**
	 * A null initType skips the type filter, so all children are exported.
	 */
	public static void showUI(DevicePath devicePath, DeviceTemplate.Type initType) {
		final DbDialog dlg = new DbDialog(devicePath.getDb(), OrbitIO.getMainWindow(), TITLE);
		GridBagManager gbm = GridBagManager.layout(dlg.getContentPane());

		// File
		gbm.pushFillX("Source");
		gbm.add("File:");
		AFileChooserControl fc = gbm.add(new AFileChooserControl(), GridBagManager.FILLX_REMAINX);
		fc.setUseSaveChooser(true);
		fc.addChoosableFileFilter(AFileFilter.CSV);
		gbm.popNl();
		
		// Options
		gbm.pushFill("Options");
		// Reference Point
		gbm.add("Placement Origin:").setToolTipText("Reference point inside each device");
		// The combo box starts on the first entry, so ORIG is the default origin.
		ReferencePoint.Reference[] refs = {ReferencePoint.Reference.ORIG, ReferencePoint.Reference.LL,
				ReferencePoint.Reference.LR, ReferencePoint.Reference.UL, ReferencePoint.Reference.UR,
				ReferencePoint.Reference.CENTER};
		@SuppressWarnings("unchecked")
		final JComboBox<ReferencePoint.Reference> cb = gbm.add(new JComboBox(refs), GridBagManager.FILLX);
		gbm.popNl();
				
		// Generate/Cancel buttons
		gbm.pushFillXRemainX();
		gbm.addFillX();
		final JButton btnOK = gbm.add(new JButton("OK"));
		// Each step runs as a script command on a scratch variable that is unset before and after,
		// so a stale instance from an earlier run is not reused. The device path is passed as its
		// string form and parsed back by write, and write runs against curDb().
		btnOK.addActionListener(e -> {
			Cp.exec("unset(\"_deviceCsvOut\")");
			Cp.exec("_deviceCsvOut = new com.velvevik.orbit.export.DeviceCSVOut()");
			if (initType != null) {
				Cp.exec("_deviceCsvOut.matchDeviceType(%s.%s)", DeviceTemplate.Type.class.getName(), initType.name());
			}
			Cp.exec("_deviceCsvOut.setReference(%s.%s)", ReferencePoint.Reference.class.getName(), ((ReferencePoint.Reference) cb.getSelectedItem()).name());
			Cp.exec("_deviceCsvOut.write(curDb(), %s, \"%s\")", Cp.getFileAsArgument(fc.getPath()), devicePath);
			Cp.exec("unset(\"_deviceCsvOut\")");
			UIUtil.closeWindow(dlg);
		});

		final JButton btnCancel = gbm.add(new JButton("Cancel"));

		gbm.pop();
		
		UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOK);
		UIUtil.center(dlg);
		dlg.setVisible(true);
	}
	
	public DeviceCSVOut() {
	}
	
	public void matchDeviceType(DeviceTemplate.Type type) {
		if (mOutDevTypes == null) { mOutDevTypes = new HashSet<DeviceTemplate.Type>(); }
		mOutDevTypes.add(type);
	}
	
	public void setReference(ReferencePoint.Reference ref) {
		mRefP.setRef(ref);
	}
	
	/**
	 * Returns false on an unresolvable path or any exception. The second fromString call is made
	 * only for its error reporting; its result is ignored. Instance fields are set only after the
	 * path resolves, and try-with-resources closes the writer on every exit.
	 */
	public boolean write(Db db, String filePath, String devicePath) {
		DevicePath startDevPath = DevicePath.fromString(db, devicePath);  
		if (startDevPath == null) {
			// Trying to provide nice error message for invalid path
			DevicePath.fromString(db, devicePath, true);
			ALog.logError("Invalid device path '%s'.", devicePath);
			return false;
		}
		
		mDb = db;
		mUnit = Design.getUnit(mDb);
		mOutPath = startDevPath;
		
		try(ACsvWriter writer = ACsvWriter.open(filePath)) {
			boolean result = write(writer);
			if (result) { ALog.logInfo("Export Device CSV '%s'", new File(filePath)); }
			return result;
		}
		catch (Exception e) {
			ALog.logError(e, "There was an unexpected exception while writing file.");
			return false;
		}
	}
	
	private void writeDeviceInfo(ACsvWriter writer) {
		// Version info
		writer.row("#. Version: " + VERSION);
		writer.row("#. Date: " + new Date());
		writer.row("#. Orbit: " + OrbitIO.getApp().getBuildVersion());
		writer.row("#. FilePath: " + mDb.getCanonicalPath());
		writer.row("#. DevicePath: " + mOutPath.toString());
		writer.row("#. Unit: " + mUnit.getUserName());
		writer.row("#. Reference: " + mRefP.getRef().name());
		writer.row("#. Columns: Device, Substrate(optional, default as substrate of device path), Device Template, X, Y, Flip, Mirror, Rotate" + mUnit.getUserName());
	}
	
	/**
	 * Iterates getChildren of the template at mOutPath, with no descent into deeper levels. For
	 * example, with five children, two of them of a matched type, the log reads "Wrote 2 devices."
	 * Any exception is logged as a warning and gives false; rows already written stay in the file.
	 */
	private boolean write(ACsvWriter writer) {
		int devicesWritten = 0;
		try {
			//Output device info for reimport
			writeDeviceInfo(writer);
			
			writeHeader(writer);
			DeviceTemplate startDevT = mOutPath.getDeviceTemplate();
			for (Device device : startDevT.getChildren()) {
				if ((mOutDevTypes != null) && !mOutDevTypes.contains(device.getType())) { continue; }
				writeDevice(writer, device);
				devicesWritten++;
			}
			
			ALog.logInfo("Wrote %d devices.", devicesWritten);
			return true;
		}
		catch (Exception e) {
			ALog.logWarn(e, "Problem writing");
			return false;
		}
	}
	private void writeHeader(ACsvWriter writer) {
		// Write header
		for (String head : headerFields ) {
			writer.colData(head);
		}
		writer.endRow();
	}
	
	private void writeDevice(ACsvWriter writer, Device device) {
		// Must come first: the reference offsets read below depend on the device bound here.
		mRefP.setDbObj(device);
		for (String column : headerFields ) {
			if (column.equals(COL_DEVICE)) {
				writer.colData(device.getName());
			}
			else if (column.equals(COL_SUBSTRATE)) {
				String name = device.getSubstrate().getName();
				writer.colData(name);
			}
			else if (column.equals(COL_DEVICE_TEMPLATE)) {
				String name = device.getTemplate().getName();
				writer.colData(name);
			}
			else if (column.equals(COL_LOC_X)) {
				// Location plus origin offset in database units, converted afterwards; for
				// example, an X of 1000 with an offset of 250 is written as the user-unit form of
				// 1250.
				writer.colData(toUserUnit((device.getLoc().getX()+mRefP.getRefX())));
			}
			else if (column.equals(COL_LOC_Y)) {
				writer.colData(toUserUnit(device.getLoc().getY()+mRefP.getRefY()));
			}
			else if (column.equals(COL_FLIP)) {
				writer.colData(Boolean.toString(device.getFlipped()));
			}
			else if (column.equals(COL_MIRROR)) {
				writer.colData(Boolean.toString(device.getMirror()));
			}
			else if (column.equals(COL_ROTATE)) {
				writer.colData(Double.toString(device.getRotate()));
			}
			else {
				throw new UnsupportedOperationException("Unimplemented Column " + column);
			}
		}
		writer.endRow();
	}
	

	
	/**
	 * Long to {@link Unit}
	 * @param d value in database units
	 * @return the value in user units, or the raw value if no unit is set
	 */
	protected String toUserUnit(long d) {
		// Appending NULLSTR turns the toUser result into its string form.
		return mUnit == null ? Long.toString(d) : (mUnit.toUser(d) + NULLSTR);
	}
}
