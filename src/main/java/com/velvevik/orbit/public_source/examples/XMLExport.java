/*
 * Writes a device template to an XML file as a DeviceTemplate element holding its bounds, source
 * information, nets with their pins and ports, and the placements of its child devices, with
 * lengths converted through the design's unit. exportDeviceTemplate builds the document root, has
 * outputDeviceTemplate fill it in, and serializes it to the file. outputDeviceTemplate writes one
 * template and, when asked, calls itself for each template its child devices use, adding those as
 * sibling elements under the same parent.
 */
package com.velvevik.orbit.public_source.examples;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.xml.AXDomUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.LinkedHashSet;

import org.w3c.dom.Element;

public class XMLExport {
	/**
	 * The private constructor leaves only the static methods for callers to use.
	 */
	private XMLExport() {
	}

	/**
	 * Returns the result of AXDomUtil.serialize, or false after logging when opening or writing
	 * the file throws.
	 */
	public static boolean exportDeviceTemplate(
		DeviceTemplate dt,
		String filePath,
		boolean outputReferencedTemplates
	) {
		Db db = dt.getDb();
		// A template with no database, or a database with no design, falls back to Unit.IDENTITY
		// for coordinate conversion.
		Design design = (db == null) ? null : Design.getDesign(db);
		Unit unit = (design == null) ? Unit.IDENTITY : design.getUnit();
		Element elemRoot = AXDomUtil.createXmlDoc("XMLExport-DeviceTemplate");

		if (dt.getSubstrate() != null) {
			elemRoot.setAttribute("substrate", dt.getSubstrate().getName());
		}
		elemRoot.setAttribute("deviceTemplate", dt.getName());
		elemRoot.setAttribute("timestamp", (new Date()).toString());

		outputDeviceTemplate(elemRoot, unit, dt, outputReferencedTemplates);
		try {
			// try-with-resources closes the stream even if serialization throws, and the outer
			// catch also handles a failure to open the file.
			try (FileOutputStream os = new FileOutputStream(new File(filePath))) {
				return AXDomUtil.serialize(elemRoot, os);
			}
		} catch (Exception e) {
			ALog.logError(e, "Error writing XML output file '%s'.", new Object[]{filePath});
			return false;
		}
	}

	/**
	 * Appends a DeviceTemplate element to elemParent. Any referenced templates are appended to the
	 * same elemParent after it, not nested inside it.
	 */
	public static void outputDeviceTemplate(
		Element elemParent,
		Unit unit,
		DeviceTemplate dt,
		boolean outputReferencedDeviceTemplates
	) {
		// A LinkedHashSet keeps each referenced template once, in first-seen order: children
		// A(T1), B(T2), C(T1) give T1, T2.
		LinkedHashSet<DeviceTemplate> referencedTemplates = new LinkedHashSet<>();

		Element elemDT = AXDomUtil.addElement(elemParent, "DeviceTemplate");
		Substrate substrate = dt.getSubstrate();
		if (substrate != null) {
			elemDT.setAttribute("substrate", substrate.getName());
		}
		elemDT.setAttribute("name", dt.getName());
		ARect bounds = dt.getBB();
		// Each bounding-box corner coordinate goes through unit.toUserStr, so the written values
		// are in the design's user unit.
		elemDT.setAttribute("llx", unit.toUserStr(bounds.getLL().getX()));
		elemDT.setAttribute("lly", unit.toUserStr(bounds.getLL().getY()));
		elemDT.setAttribute("urx", unit.toUserStr(bounds.getUR().getX()));
		elemDT.setAttribute("ury", unit.toUserStr(bounds.getUR().getY()));

		elemDT.setAttribute("type", dt.getType().name());
		elemDT.setAttribute("sourceType", dt.getSourceType().name());
		String sourceFile = dt.getSourceFile();
		if (sourceFile != null) {
			elemDT.setAttribute("sourceFile", sourceFile);
		}
		long srcModifiedTime = dt.getSourceFileModifiedTime();
		// A modification time of zero means no attribute is written.
		if (srcModifiedTime != 0) {
			elemDT.setAttribute("sourceFileModified", (new Date(srcModifiedTime)).toString());
		}

		for (Net net : dt.getNets()) {
			Element elemNet = AXDomUtil.addElement(elemDT, "Net");
			elemNet.setAttribute("name", net.getName());
			for (PinTemplate pinT : net.getPinTemplates()) {
				Element elemPinT = AXDomUtil.addElement(elemNet, "Pin");
				elemPinT.setAttribute("name", pinT.getName());
				elemPinT.setAttribute("type", pinT.getType().name());
				elemPinT.setAttribute("direction", pinT.getDirection().name());
				elemPinT.setAttribute("use", pinT.getUse().name());
				for (PortTemplate portT : pinT.getPortTemplates()) {
					Element elemPortT = AXDomUtil.addElement(elemPinT, "Port");
					// The port number is written as a plain decimal integer.
					elemPortT.setAttribute("portNum", Integer.toString(portT.getPortNum()));
					APoint2D loc = portT.getLoc();
					if (loc != null) {
						elemPortT.setAttribute("x", unit.toUserStr(loc.getX()));
						elemPortT.setAttribute("y", unit.toUserStr(loc.getY()));
					}
					float rotate = portT.getRotate();
					// A rotation of 0 is omitted, and mirror is written only when true, so a
					// missing attribute means the default.
					if (rotate != 0) {
						elemPortT.setAttribute("rotate", Float.toString(rotate));
					}
					boolean mirror = portT.getMirror();
					if (mirror) {
						elemPortT.setAttribute("mirror", Boolean.TRUE.toString());
					}
					PadTemplate padT = portT.getPadTemplate();
					if (padT != null) {
						elemPortT.setAttribute("padTemplate", padT.getName());
					}
				}
			}
		}

		for (Device device : dt.getChildren()) {
			if (outputReferencedDeviceTemplates) {
				referencedTemplates.add(device.getTemplate());
			}
			Element elemDevice = AXDomUtil.addElement(elemDT, "Device");
			elemDevice.setAttribute("name", device.getName());
			Substrate devSubstrate = device.getSubstrate();
			// A device's substrate is written only when it is a different object from the
			// template's substrate; the two are compared by reference.
			if (devSubstrate != substrate) {
				elemDevice.setAttribute("susbstrate", devSubstrate.getName());
			}
			elemDevice.setAttribute("template", device.getTemplate().getName());
			APoint2D loc = device.getLoc();
			if (loc != null) {
				elemDevice.setAttribute("x", unit.toUserStr(loc.getX()));
				elemDevice.setAttribute("y", unit.toUserStr(loc.getY()));
			}
			float rotate = device.getRotate();
			if (rotate != 0) {
				elemDevice.setAttribute("rotate", Float.toString(rotate));
			}
			boolean mirror = device.getMirror();
			if (mirror) {
				elemDevice.setAttribute("mirror", Boolean.TRUE.toString());
			}
			boolean flipped = device.getMirror();
			if (flipped) {
				elemDevice.setAttribute("flipped", Boolean.TRUE.toString());
			}
		}

		// Each recursive call passes true and keeps its own set, so a referenced template's own
		// referenced templates are written too. Duplicates are removed only among the children of
		// a single template.
		for (DeviceTemplate refDT : referencedTemplates) {
			outputDeviceTemplate(elemParent, unit, refDT, true);
		}
	}
}
