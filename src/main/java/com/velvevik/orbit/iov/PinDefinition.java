/*
 * Exports and imports per-template pin settings as XML, for the device templates of one substrate.
 * writeXML walks each device template and writes its attachments, default transform, rotation
 * templates and pins, including pin modes, driver flag and soft fields named with the user prefix.
 * readXML finds each template and pin by name and writes the attribute values back into the
 * database, using updateTemplateWithRotTemplate, addExternalAttachment and updatePinWithXML. Both
 * methods share the static mSubstrate. readXML also records each pin's position in the file as its
 * display order, and writeXML sorts pins by that order.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.std.Attachment;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.ExternalAttachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PinDefinition {
	/**
	 * Soft fields whose names start with this prefix are copied verbatim to and from pin XML
	 * attributes, with the attribute name equal to the field name.
	 */
	public final static String USER_PREFIX = "user.";

	// xml elements and attributes names
	static final String XTAG_PINDEFN = "PinDefintion";
	static final String XTAG_TEMPLATE = "template";
	static final String XATR_NAME = "name";
	static final String XTAG_PIN = "pin";
	static final String XATR_FUNCTION = "function";
	static final String XATR_TYPE = "type";
	static final String XATR_MODE = "mode";
	static final String XATR_DRIVER = "driver";
	static final String XTAG_ATTACHMENT = "attachment";
	static final String XTAG_USE_0 = "rot_0_template";
	static final String XTAG_USE_90 = "rot_90_template";
	static final String XTAG_USE_180 = "rot_180_template";
	static final String XTAG_USE_270 = "rot_270_template";
	/**
	 * Database field names on a DeviceTemplate that hold the name of another template for each
	 * rotation; the XML uses the same names without the "tech." prefix.
	 */
	public final static String Rot_0_template = "tech." + XTAG_USE_0;
	public final static String Rot_90_template = "tech." + XTAG_USE_90;
	public final static String Rot_180_template = "tech." + XTAG_USE_180;
	public final static String Rot_270_template = "tech." + XTAG_USE_270;
	/**
	 * Integer stored on each pin by readXML from the pin's position in its template element;
	 * DisplayOrderSorter reads it back.
	 */
	public final static String Display_Order = "tech.display_order";
	public final static String IsDriver = "tech.driver";
	static final String XTAG_DEFAULT_TRANSFORM = "default_transform";
	/**
	 * Holds a DeviceTemplate.DefTransform value, written to XML by its name() and read back with
	 * valueOf.
	 */
	final static String DefaultTransform = "tech." + XTAG_DEFAULT_TRANSFORM;

	static final String XATR_FILE = "file";
	static final String XTAG_MODE = "mode";
	static final String XATR_NETNAME = "net";

	/**
	 * Shared by writeXML and readXML. When null, writeXML exports every LEFDEF-sourced template in
	 * the current database, and readXML fills it from IOView. Once set, it stays set for later
	 * calls.
	 */
	static Substrate mSubstrate = null;

	/**
	 * Looks the name up in the current database; an unknown name only logs a warning and leaves
	 * the field null, so later calls take the null-substrate path.
	 */
	public static void setSubstrateName(String name) {
		mSubstrate = Substrate.getSubstrate(OrbitIO.getCurDb(), name);
		if (mSubstrate == null) {
			ALog.logWarn(name + " is not a valid substrate name");
		}

	}

	/**
	 * Builds the whole DOM in memory and serializes it once at the end, so a failure while
	 * building writes no file.
	 */
	public static void writeXML(String filePath) {
		Db db = OrbitIO.getCurDb();
		Element root = AXDomUtil.createXmlDoc(XTAG_PINDEFN);
		Document doc = root.getOwnerDocument();
		LinkedList<DeviceTemplate> lefDefTemplates = new LinkedList<DeviceTemplate>();
		if (mSubstrate == null) {
			lefDefTemplates = AUtil
					.linkedList(db.getObjects(DeviceTemplate.class, "sourceType", DeviceTemplate.SourceType.LEFDEF));
		} else {
			lefDefTemplates = AUtil.linkedList(mSubstrate.getDeviceTemplates());
		}
		
		// Uses the templates' natural order, so the output order does not depend on the order of
		// the database query.
		Collections.sort(lefDefTemplates);
		for (DeviceTemplate dt : lefDefTemplates) {
			Element xeTemplate = AXDomUtil.addElement(root, XTAG_TEMPLATE);
			xeTemplate.setAttribute(XATR_NAME, dt.getName());
			for (Attachment attachment : Attachment.getAttachments(dt)) {
				Element xeAttachment = AXDomUtil.addElement(xeTemplate, XTAG_ATTACHMENT);
				xeAttachment.setAttribute(XATR_NAME, attachment.getType());
				URI uri = attachment.getURI();
				// A template attachment with no URI still gets a file attribute, set to the empty
				// string.
				String strUri = (uri == null ? "" : uri.toASCIIString());
				xeAttachment.setAttribute(XATR_FILE, strUri);
			}
	        DeviceTemplate.DefTransform defaultTransform = (DeviceTemplate.DefTransform) dt.getValue(DefaultTransform);
	        // The default_transform attribute is written only when the template has a transform
	        // set.
	        if(defaultTransform != null) {
	        	xeTemplate.setAttribute(XTAG_DEFAULT_TRANSFORM, defaultTransform.name());
	        }
	        // Each non-empty rotation template becomes a child element that has one attribute
	        // named the same as the element; null or empty values produce nothing.
	        String r0 = (String) dt.getValue(Rot_0_template);
	        if(r0 != null && !r0.isEmpty()) {
	        	Element e = AXDomUtil.addElement(xeTemplate, XTAG_USE_0);
	        	e.setAttribute(XTAG_USE_0, r0);
	        }
	        String r90 = (String) dt.getValue(Rot_90_template);
	        if(r90 != null && !r90.isEmpty()) {
	        	Element e = AXDomUtil.addElement(xeTemplate, XTAG_USE_90);
	        	e.setAttribute(XTAG_USE_90, r90);
	        }
	        String r180 = (String) dt.getValue(Rot_180_template);
	        if(r180 != null && !r180.isEmpty()) {
	        	Element e = AXDomUtil.addElement(xeTemplate, XTAG_USE_180);
	        	e.setAttribute(XTAG_USE_180, r180);
	        }
	        String r270 = (String) dt.getValue(Rot_270_template);
	        if(r270 != null && !r270.isEmpty()) {
	        	Element e = AXDomUtil.addElement(xeTemplate, XTAG_USE_270);
	        	e.setAttribute(XTAG_USE_270, r270);
	        }
	       
			LinkedList<PinTemplate> ports = AUtil.linkedList(dt.getPins());
			// Sorting by display order keeps pins in the order in which a previous readXML found
			// them in the file.
			Collections.sort(ports, new DisplayOrderSorter());
			for (PinTemplate dtp : ports) {
				Element xePin = AXDomUtil.addElement(xeTemplate, XTAG_PIN);
				xePin.setAttribute(XATR_NAME, dtp.getName());
				xePin.setAttribute(XATR_FUNCTION, dtp.getUserFunction());
	            // UNKNOWN is left out, and on import a missing type attribute leaves the pin's
	            // type unchanged.
	            if (dtp.getType() != PinTemplate.Type.UNKNOWN) {
	                String typeString = dtp.getType().toString();
	                xePin.setAttribute(XATR_TYPE, typeString);
	            }
	            Boolean isDriver = (Boolean)dtp.getValue(IsDriver);
	            // Only a true flag is written; absence means not marked.
	            if(isDriver != null && isDriver) {
	            	xePin.setAttribute(XATR_DRIVER, "true");
	            }
	            // The mode-to-net map built by updatePinWithXML; each key becomes a mode child,
	            // and the net attribute is added only for a non-empty net name.
	            HashMap<String,String> map = (HashMap<String,String>)dtp.getValue("IOView.Modes");
	            if(map != null) {
	              for(String mode : map.keySet()) {
	            	  Element xeMode = AXDomUtil.addElement(xePin, XTAG_MODE);
	            	  xeMode.setAttribute(XATR_NAME, mode);
	            	   String netName = map.get(mode);
	            	   if(netName != null && netName.length() > 0) {
	            		   xeMode.setAttribute(XATR_NETNAME, netName);
	            	   }
	              }
	            }
			    // write out all user setable fields
			    DbClass dbclass = dtp.getDbClass();
			    // Only soft fields with the user prefix are exported; a field whose string value
			    // is null is skipped for this pin.
			    for(DbFieldDef dbf: dbclass.getFields()) {
			    	if(dbf.getIsSoft() != true) continue;
			    	String name = dbf.getName();
			    	if(name.startsWith(USER_PREFIX)) {
			    		String pValue = (String) dbf.getStringValue(dtp);			    		
			    		if(pValue != null)
			    			xePin.setAttribute(name, pValue);
			    	}
			    }
			}
		}
		// try-with-resources closes the stream; an IOException is only logged, so the caller gets
		// no sign that the write failed.
		try (FileOutputStream os = new FileOutputStream(filePath)) {
			AXDomUtil.serialize(doc, os);
		} catch (IOException ioe) {
			ALog.logError(ioe, "Error writing to '%s'.", filePath);

		}
	}

	/**
	 * Returns false only if the file cannot be read, has no root element, or no substrate can be
	 * found. Unknown templates, pins and bad values are logged and skipped, and the result is
	 * still true.
	 */
	public static boolean readXML(String pathName) {
		File f = new File(pathName);
		if (!f.canRead()) {
			ALog.logError("Can not open " + f.getAbsolutePath() + " for reading");
			return false;
		}
		Element xeRoot = AXDomUtil.getDocumentElement(f);
		if (xeRoot == null)
			return false;

		for (Element xeTemplate : AXDomUtil.getChildElems(xeRoot, XTAG_TEMPLATE)) {
			String name = xeTemplate.getAttribute(XATR_NAME);
			if ((name == null) || name.isEmpty())
				continue; // Template is missing Name
			DeviceTemplate dt = null;
			// With no substrate set, the first named template pulls the substrate from IOView and
			// caches it in mSubstrate, so every later template and updateTemplateWithRotTemplate
			// use the same substrate.
			if (mSubstrate != null) {
				dt = DeviceTemplate.getDeviceTemplate(mSubstrate, name);

			} else {
				if (IOView.theIOView == null) {
					ALog.logInfo("There is no substrate defined");
					return false;
				}
				mSubstrate = IOView.theIOView.getSubstrate();
				dt = DeviceTemplate.getDeviceTemplate(mSubstrate, name);
			}
			if (dt == null) {
				ALog.logWarn("There is no DeviceTemplate named '%s' in the design, the element is being ignored.", name);
				continue;
			}
			// DOM getAttribute returns an empty string for an absent attribute, so the isEmpty
			// test covers a missing default_transform; an unknown enum name is logged and the
			// field is left as it was.
			String defaultXform = xeTemplate.getAttribute(XTAG_DEFAULT_TRANSFORM);
			if(defaultXform != null && !defaultXform.isEmpty()) {
			  try {
				  dt.setValue(DefaultTransform, DeviceTemplate.DefTransform.valueOf(defaultXform));
			  } catch(IllegalArgumentException ioe) {
				  ALog.logWarn("A default transform of " + defaultXform + " was trying to be used and is not valid");			  
			  }
			}
			// Rotation template names are read here as attributes of the template element itself.
			String r0 = xeTemplate.getAttribute(XTAG_USE_0);
			updateTemplateWithRotTemplate(dt, Rot_0_template, r0);

			String r90 = xeTemplate.getAttribute(XTAG_USE_90);
			updateTemplateWithRotTemplate(dt, Rot_90_template, r90);
			
			String r180 = xeTemplate.getAttribute(XTAG_USE_180);
			updateTemplateWithRotTemplate(dt, Rot_180_template, r180);

			String r270 = xeTemplate.getAttribute(XTAG_USE_270);
			updateTemplateWithRotTemplate(dt, Rot_270_template, r270);

			// Each attachment element is passed to ExternalAttachment under the template's key
			// string.
			addExternalAttachment(dt, xeTemplate);

			// order goes up for every pin element, including pins skipped as unknown, so stored
			// orders can have gaps: pins A, X (unknown), B get 0 and 2.
			int order = 0;
			for (Element xePin : AXDomUtil.getChildElems(xeTemplate, XTAG_PIN)) {
			    updatePinWithXML(dt, name, xePin, order++);
			}
		}
		return true;
	}

	private static void addExternalAttachment(DeviceTemplate dt, Element xeTemplate) {
		for (Element xeAttachment : AXDomUtil.getChildElems(xeTemplate, XTAG_ATTACHMENT)) {
			String type = xeAttachment.getAttribute(XATR_NAME);
			String uri = xeAttachment.getAttribute(XATR_FILE);
			ExternalAttachment.add("DeviceTemplate", dt.getKeyStr(), type, uri);
		}
	}

	/**
	 * Sets the rotation field only when the named template exists in mSubstrate; otherwise it
	 * warns and keeps the previous value. An empty name changes nothing.
	 */
	private static void updateTemplateWithRotTemplate(DeviceTemplate dt,
			String rotTemplate, String r) {
		if(r != null && !r.isEmpty()) {
			if(DeviceTemplate.getDeviceTemplate(mSubstrate, r) != null) {
			  dt.setValue(rotTemplate, r);
			} else {
				ALog.logWarn("The DeviceTemplate " + r + " Does not exist");
			}
		}				
	}

	/**
	 * Applies one pin element to the matching PinTemplate. Missing attributes come back as empty
	 * strings, so the length and equality checks below need no null tests.
	 */
	private static void updatePinWithXML(DeviceTemplate dt, String dtName, Element xePin, int order) {
			String pinName = xePin.getAttribute(XATR_NAME);
			String functionName = xePin.getAttribute(XATR_FUNCTION);
			String padType = xePin.getAttribute(XATR_TYPE);
			String isDriver = xePin.getAttribute(XATR_DRIVER);
			PinTemplate dtp = dt.getPinByName(pinName);
			if (dtp == null) {
				ALog.logWarn("There is no pin named '%s' on DeviceTemplate '%s'.", pinName, dtName);
				return;
			}
			// Every attribute with the user prefix is stored as a String soft value, whatever type
			// it had when written.
			NamedNodeMap nnm = xePin.getAttributes();
			for(int i = 0; i < nnm.getLength(); i++) {
			  	Node node = nnm.item(i);
			  	String propName = node.getNodeName();
			  	if(propName.startsWith(USER_PREFIX)) {
			  		String propValue = node.getNodeValue();
			  	    dtp.setValue(propName, propValue);
			  	}
			}
			
			
			// Only sets the flag; a pin already marked as a driver stays marked when the attribute
			// is absent.
			if(isDriver.equalsIgnoreCase("true")) {
				dtp.setValue(IsDriver, true);
			}	
			dtp.setValue(Display_Order, order);
			// An empty function attribute keeps the pin's existing user function.
			if(functionName.length() > 0) {
			   dtp.setUserFunction(functionName);
			}
				
			if(padType.length() > 0) {
				try {
					// valueOf needs an exact enum constant name; a mismatch is logged and the type
					// is left unchanged.
					PinTemplate.Type type = PinTemplate.Type.valueOf(padType); 
					dtp.setType(type);
				} catch(IllegalArgumentException ioe) {
					ALog.logWarn("On Template " + dt.getName() + " pin " + dtp.getName() + ": No Such Pad Type as " + padType);			  
				}
			}

			// Each named mode is recorded twice: in a set of mode names on the template and in a
			// mode-to-net map on the pin. The soft fields holding them are added to the classes on
			// first use.
			for (Element xeMode : AXDomUtil.getChildElems(xePin, XTAG_MODE)) {
					    String mode = xeMode.getAttribute(XATR_NAME);
					    String net = xeMode.getAttribute(XATR_NETNAME);
					    if(mode.length() == 0 ) {
							ALog.logWarn("A mode specified for template '%s' pin '%s' has no name, it is being ignored.", dtName, pinName);
							continue;
						}
					    if(dtp.getDbClass().getField("IOView.Modes") == null) {
					    	dtp.getDbClass().addSoftField("IOView.Modes", HashMap.class);
					    }
					    if(dt.getDbClass().getField("IOView.Modes") == null) {
					    	dt.getDbClass().addSoftField("IOView.Modes", HashSet.class);
					    }
					    HashSet<String> set = (HashSet<String>)dt.getValue("IOView.Modes");
					    if(set == null) {
					    	set = new HashSet<String>();
					    	dt.setValue("IOView.Modes", set);
					    }
					    if(!set.contains(mode)) {
					       set.add(mode);
					    }
					    HashMap<String,String> map = (HashMap<String,String>)dtp.getValue("IOView.Modes");
					    if(map == null) {
					    	map = new HashMap<String,String>();
					    	dtp.setValue("IOView.Modes", map);
					    }
					    // A repeated mode name replaces the earlier net; a mode without a net
					    // attribute is stored with an empty net, which writeXML then leaves out.
					    map.put(mode, net);					    
				}
	    
	}
	
	/**
	 * Comparator used by writeXML to list pins in their stored display order.
	 */
	public static class DisplayOrderSorter implements Comparator<PinTemplate> {
        @Override
        public int compare(PinTemplate pt0, PinTemplate pt1) {
            return compareByTechnologyFileOrder(pt0, pt1);
        }
    }
	
	/**
	 * Compares by Display_Order when both pins have one (for example, 2 against 0 gives a positive
	 * result); if either lacks one, it uses the pins' natural order instead.
	 */
	static int compareByTechnologyFileOrder(PinTemplate pt0, PinTemplate pt1) {
        Integer order0 = (Integer)pt0.getValue(Display_Order);
        Integer order1 = (Integer)pt1.getValue(Display_Order);
        if (order0 != null && order1 != null) {
            return order0.compareTo(order1);
        }
        return pt0.compareTo(pt1);
    }
}
