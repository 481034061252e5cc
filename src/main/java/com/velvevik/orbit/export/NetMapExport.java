/*
 * Walks the design's device hierarchy and writes each net with its pins, then each child device,
 * as nested XML elements, and serializes the document to a file. exportXml builds the document and
 * calls populateDom. populateDom takes the database's current selection into mSelection, holds it
 * for the whole walk and clears it afterwards. writeDeviceTemplate recurses through child devices
 * and carries a DevicePath, so that instance data (parent net, top net, pin instance) can be added
 * below the root. writeField reads mSelection, so addDbObj, writeFields and writeField need to run
 * while populateDom has it set.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.dom.Element;

/**
 * The NetMapExport class is responsible for exporting
 * net maps in the database.
 * 
 */
public class NetMapExport {

	/**
	 * Pseudo-field that is not read from the object: it becomes the attribute "true" only when the
	 * object is in the current selection.
	 */
	private static final String FIELD_SELECTED = "SELECTED";

	/**
	 * Attributes tried for each net element, in this order; absent or false values are left out.
	 */
	private static final String[] FIELDS_NET = new String[] {
		"name",
		"isPower",
		FIELD_SELECTED
		};

	private static final String[] FIELDS_DEVICE = new String[] {
		"name",
		FIELD_SELECTED
		};

	private static final String[] FIELDS_PORT_TEMPLATE = new String[] {
		"name",
		FIELD_SELECTED };

	private static final String[] FIELDS_PORT = new String[] {
		FIELD_SELECTED };

	/**
	 * The whole document is built in memory before the file is opened; a write failure is logged,
	 * not thrown, so callers cannot tell it failed.
	 */
	public static void exportXml(Db db, String filePath) {
		NetMapExport export = new NetMapExport(db);
		Element xeDoc = AXDomUtil.createXmlDoc("NetMapExport");
		export.populateDom(xeDoc);
		
		try (FileOutputStream os = new FileOutputStream(filePath)) {
		    AXDomUtil.serialize(xeDoc, os);
		} catch (IOException ioe) {
			ALog.logError(ioe, "Error writing to '%s'.", filePath);
		}
	}

	protected Db mDb;

	/**
	 * Non-null only while populateDom runs; writeField dereferences it for every SELECTED field.
	 */
	protected Selection mSelection = null;

	public NetMapExport(Db db) {
		mDb = db;
	}

	public void populateDom(Element xeRoot) {
		Design design = Design.getDesign(mDb);
		
		if (design == null) {
			ALog.logWarn("No Design found in database, nothing to do.");
			return;
		}

		// Read once so that every element of one export reflects the same selection.
		mSelection = Selection.getCurrentSelectionForDb(mDb);

		// The design is the root template and has no instance, so the null path skips the PARENT,
		// TOPPATH and TOPNET attributes and the pin instance fields at the top level.
		writeDeviceTemplate(xeRoot, design, null);

		mSelection = null;
	}

	protected void writeDeviceTemplate(Element xeElement,
		DeviceTemplate dt, DevicePath instPath) {
		Device inst = instPath == null ? null : instPath.getLast();
		for (Net net : dt.getNets()) {
			Element xeNet = addDbObj(xeElement, net, FIELDS_NET);
			if (inst != null) {
				// A net gets PARENT, TOPPATH and TOPNET only when this instance maps it to a net
				// in the containing template.
				Net parentNet = NetMap.getParentNet(inst, net);
				if (parentNet != null) {
					xeNet.setAttribute("PARENT",
						parentNet.getName());

					// The pair holds the path of the device at the top of the mapping chain
					// (first) and the net reached there (second).
					HierInst<Net> top = NetMap.getTop(instPath, net);
					xeNet.setAttribute("TOPPATH",
						top.first.toString());
					xeNet.setAttribute("TOPNET",
						top.second.getName());
				}						
			}
			for (PinTemplate tPort : net.getPins()) {
				Element xePort = addDbObj(xeNet, tPort, FIELDS_PORT_TEMPLATE);
				if (inst != null) {
					// A pin template may have no instance on this device; in that case the port
					// element keeps only its template fields.
					PinInstance dPort = inst.getPin(tPort);
					if (dPort != null) {
						writeFields(xePort, dPort, FIELDS_PORT);
					}
				}
			}
		}

		// Each child path extends the current one, so the PATH attribute of a nested device names
		// every device from the root down, and recursion depth equals hierarchy depth.
		for (Device d : dt.getChildren()) {
			DevicePath childPath = new DevicePath(instPath, d);
			Element xeDevice = addDbObj(xeElement, d, FIELDS_DEVICE);
			xeDevice.setAttribute("PATH", childPath.toString());
			writeDeviceTemplate(xeDevice, d.getTemplate(), childPath);
		}
	}

	/**
	 * The element is named after the object's type name, not the field list.
	 */
	public Element addDbObj(Element xeParent, DbObject dbo, String[] fields) {
		Element xe = AXDomUtil.addElement(
				xeParent, dbo.getTypeName());
		writeFields(xe, dbo, fields);
		return xe;
	}

	public void writeFields(Element xe, DbObject dbo, String[] fields) {
		for (String fieldName : fields) {
			writeField(xe, dbo, fieldName);
		}
	}

	public void writeField(Element xe, DbObject dbo, String fieldName) {
		
		if (fieldName.equals(FIELD_SELECTED)) {
			if (mSelection.contains(dbo)) {
				xe.setAttribute(fieldName, "true");
			}
			return;
		}
		
		// Null values and false booleans are skipped, so for example isPower false writes no
		// attribute at all; a missing attribute means unset or false.
		Object val = dbo.getValue(fieldName);
		if (val == null) {
			return;
		}
		if (Boolean.class.isInstance(val) &&
				!(Boolean)val) {
			return;
		}
		xe.setAttribute(fieldName, DbFieldDef.getStringValue(val));
	}
}
