package com.velvevik.orbit.factory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;

import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * This class helps to hook up a die to a substrate.
 * It doesn't actually do the hookup, but will make contact pads on the
 * receiving device template for bump/ball pins of the source device.
 * <p>
 * THIS DOES NOT HOOK UP DIE TO SUBSTRATE!
 */
public class ContactPadFactory {
	/**
	 * Stored as a soft field name on the synthesized contact template. Prefixing the class name
	 * keeps it apart from other soft fields on DeviceTemplate.
	 */
	public static final String FldName_FromDevice = String.format("%s.%s", ContactPadFactory.class.getName(), "FromDevice");
	public static final String FldName_FromDeviceType = String.format("%s.%s", ContactPadFactory.class.getName(), "FromDeviceType");
	
	protected DevicePath fromPath;
	protected String padTemplateAdoptContext;
	protected PadTemplate padTemplateToUse = null;
	
	public void setPadTemplateToUse(String name) {
		// Needs fromPath set first, because the pad template is looked up in the source path's
		// substrate.
		this.padTemplateToUse = PadTemplate.get(OrbitIO.getCurDb(), fromPath.getSubstrate(), name);
	}
	
	public DevicePath getFromPath() {
		return fromPath;
	}

	public void setFromPath(DevicePath fromPath) {
		this.fromPath = fromPath;
	}

	public void setFromPath(String path) {
		fromPath = DevicePath.fromEscapedString(OrbitIO.getCurDb(), path);
	}

	public DevicePath getToPath() {
		return toPath;
	}

	public void setToPath(DevicePath toPath) {
		this.toPath = toPath;
	}	

	public void setToPath(String path) {
		toPath = DevicePath.fromEscapedString(OrbitIO.getCurDb(), path);
	}
	
	protected DevicePath toPath;
	protected Device recievingDevice;
	protected Layer fromLayer;
	protected Layer toLayer;
	protected AGeom contactGeom;
	protected DeviceTemplate contactTemplate;
	
	public Layer getFromLayer() {
		return fromLayer;
	}
	public void setFromLayer(Layer fromLayer) {
		this.fromLayer = fromLayer;
	}
	
	public void setFromLayer(String layer) {
		// Needs fromPath set first; the layer name is resolved in the source substrate.
		fromLayer = fromPath.getSubstrate().getLayer(layer);
	}
	
	public Layer getToLayer() {
		return toLayer;
	}
	
	public void setToLayer(Layer toLayer) {
		this.toLayer = toLayer;
	}

	public void setToLayer(String layer) {
		// Needs toPath set first; the layer name is resolved in the receiving substrate.
		toLayer = toPath.getSubstrate().getLayer(layer);
	}
	public AGeom getContactGeom() {
		return contactGeom;
	}

	public void setContactGeom(AGeom contactGeom) {
		this.contactGeom = contactGeom;
	}

	public DeviceTemplate getContactTemplate() {
		return contactTemplate;
	}

	public void setContactTemplate(DeviceTemplate contactTemplate) {
		this.contactTemplate = contactTemplate;
	}
	
	protected HashSet<String> unmappedNet = new HashSet<>();
	
	protected String makeAContactDeviceName() {
		// Both the template and the device get this name, and getReceivingDevice looks them up by
		// it. For example, source device "U1" gives "Contact-U1".
		return "Contact-" + fromPath.getLast().getName();
	}
	
	/**
	 * Callers must handle a null result when no device of this name exists under the receiving
	 * template.
	 */
	protected Device getReceivingDevice() {
		//look for an existing instance first..
		Device d = Device.get(toPath.getDb(), makeAContactDeviceName(), toPath.getDeviceTemplate());
		return d;
	}
	
	/**
	 * creates a special device template based on the bounds of the 
	 * source device, adds it to the top level.
	 */
	protected void makeAContactDevice() {
		
		//get the substrate of the receiving side...
		Substrate s = toPath.getLast().getSubstrate();

		Device fromDevice = fromPath.getLast();
		DeviceTemplate parent = fromDevice.getTemplate();
		ARect bounds = parent.getBB();
	
		DevicePath relPath = fromPath.getRelativePath(toPath.getDeviceTemplate());
		relPath.removeFirst(); //this will be relative to it's parent, and it's toPath's device template.
		// A mirrored placement flips the bounds about the y axis. For example, x from 2 to 5
		// becomes x from -5 to -2.
		if (relPath.getMirror()) {
			AffineTransform t = new AffineTransform();
			t.scale(-1, 1);
			bounds = bounds.transform(t).getBounds();
		}
		
		DeviceTemplate dt = DeviceTemplate.create(s, makeAContactDeviceName(), false);
				
		dt.setBounds(bounds);
		dt.setType(DeviceTemplate.Type.CONTACT_DEVICE);
		dt.setIsSynthesized(true);
		//put two fields on the device so that we can find it later.
		
		
		DbClass dbcDevT = dt.getDb().getDbClass(DeviceTemplate.class);
		
		// Soft fields are added to the DeviceTemplate class only once per database. Later calls
		// reuse the existing field.
		if (dbcDevT.getField(FldName_FromDevice) == null) {
			dbcDevT.addSoftField(FldName_FromDevice, Device.class);
		}
		dt.setValue(FldName_FromDevice, fromDevice);

		if (dbcDevT.getField(FldName_FromDeviceType) == null) {
			dbcDevT.addSoftField(FldName_FromDeviceType, DeviceTemplate.Type.class);
		}
		dt.setValue(FldName_FromDeviceType, fromDevice.getTemplate().getType());
		
		recievingDevice = Device.create(s.getDb(), makeAContactDeviceName(), dt, toPath.getDeviceTemplate());
		// The device is reset to the origin and rotated before it is centred. Centring last keeps
		// the rotation from moving the final centre.
		recievingDevice.moveTo(0, 0);
		recievingDevice.setRotate(relPath.getRot());		
	
		//now really place it...
		//place it in relation to it's equivalent device in the packageModel that it's being linked to
		//we want to place it in the same relative location but map it up 'into the packageModel'
				
		//we need the ORIGINAL bounds center (in package coords) so we have something to
		//push down - we already assume that we have correct orientation

		APoint2D parentPos = fromPath.getBB().center();
		
		DevicePath path = new DevicePath(toPath);
		AffineTransform t = path.getTransform();

		AffineTransform iT = ATransformUtil.inverse(t);
		APoint2D p = new APoint2D(parentPos);
		APoint2D o = p.transform(iT);
		
		recievingDevice.putCenterAt(o);
	}

	/**
	 * Gets a collection of ports on the component at the path, which should
	 * get devices on the &quot;Contact Device&quot; in order for that side 
	 * of the module to connect to the package model.
	 * <p>
	 * This isn't for the receiving side (package/substrate) - instead it looks
	 *  at the pins, and picks out the ones that look like bumps...  
	 * @param path - the path to look at
	 * @return all candidate ports, and those of them whose pins are currently selected
	 */
	public static APair<LinkedList<HierPort>,LinkedList<HierPort>> getPotentialContactPins(DevicePath path) {
		//walk the tree from this point...
		LinkedList<HierPort> contactPorts = new LinkedList<>();
		LinkedList<HierPort> selectedPorts = new LinkedList<>();

		Db db = path.getDb();
		Selection s = Selection.getCurrentSelectionForDb(db);
		DeviceTemplate.Type type = path.getDeviceTemplate().getType();
		
		for (DevicePath dp: path.getDescendants()) {
			//only look at descendants in the same substrate as the path
			if (dp.getSubstrate().equals(path.getSubstrate() )) {
				for (PinInstance pi: dp.getLast().getPins()) {
					PinTemplate pit = pi.getPinTemplate();
					//bump pads (or bump devices) on a die, ball pads on a package
					if ((type == DeviceTemplate.Type.DIE && 
							(pit.getType() == PinTemplate.Type.BUMPPAD || pit.getDeviceTemplate().getType() == DeviceTemplate.Type.BUMP)) || 
							(
								type == DeviceTemplate.Type.PACKAGE && 
								pit.getType() == PinTemplate.Type.BALLPAD
							)) {
						for (PortTemplate pt: pit.getPortTemplates()){
							HierPort hp = new HierPort(dp, pt);
							contactPorts.add(hp);
							// The selected list holds the same HierPort objects as the full list,
							// so it is always a subset of it.
							if (s.contains(dp, pi)) {
								selectedPorts.add(hp);
							}
						}
					}
				}
			}
		}	
		return new APair<>(contactPorts, selectedPorts);
	}
	
	/**
	 * removes any pins/ports that we might  have instantiated on the receiving DeviceTemplate
	 * by looking at all of the available pins.
	 * If they are connected, then remove them.
	 */
	public void removeInstantiatedContactPads(boolean justSelected) {
		APair<LinkedList<HierPort>, LinkedList<HierPort>> cps = getPotentialContactPins(fromPath);
		// A set, so a port listed twice is matched only once.
		HashSet<HierPort> list = new HashSet<>();
		if (justSelected) {
			list.addAll(cps.second);
		} else {
			list.addAll(cps.first);
		}
		//re-write the paths so they are relative to the 'reciever' this was easier.
		for (HierPort hp:list) {
			// Each HierPort path is rewritten in place. These objects were built fresh by
			// getPotentialContactPins above.
			DevicePath relativePath = hp.first.getRelativePathFromAnchor(toPath.getDeviceTemplate());
			hp.first = relativePath;
		}
		
		//now go through all the ports on the device that we placed..
		//and look for a connection...
		for (PinTemplate candidateContactPad: AUtil.linkedList(toPath.getDeviceTemplate().getPins())) {
			//check it's connections...			
			Optional<DeviceTemplate.DescendantPin> connected = candidateContactPad.getConnectedPin();
			// Only pads connected to one of the listed source pins are deleted. Unconnected pins
			// on the receiving template are kept.
			if (connected.isPresent()) {
				//ok it's got a connection...				
				DevicePath connectedPath = connected.get().getDevicePath();
				PinTemplate connectedPin = connected.get().second;
				//now look it up in our list..
				for (HierPort candidate: list) {
					if (candidate.getPath().equals(connectedPath) &&
							candidate.getDPort().getPinTemplate().equals(connectedPin)) {
						//ok it's in the collection .. and it's connected...
						candidateContactPad.deleteFromDb();
					}
				}
			}

		}
	}
	
	/**
	 * removes any pins/ports that we might  have instantiated on the receiving DeviceTemplate
	 * by looking at all of the available pins.
	 * If they are connected, then remove them.
	 */
	protected void removeInstantiatedContactPads() {
		removeInstantiatedContactPads(false);
	}

	public void removeCurrentContactDevice() {
		Device current = getReceivingDevice();
		if (current != null) {
			DeviceTemplate dt = current.getTemplate();
			current.deleteFromDb();
			dt.deleteFromDb();
		}
	}
	
	protected boolean validateData() {
		if (fromPath == null) {
			ALog.logWarn("The from path is not valid");
			return false;
		}
		if (toPath == null) {
			ALog.logWarn("The to path is not valid");			
			return false;
		}
		if (fromLayer == null) {
			ALog.logWarn("The from layer is not valid");			
			return false;
		}
		if (toLayer == null) {
			ALog.logWarn("The to layer is not valid");			
			return false;
		}
		return true;
	}
	
	public void makePadsForBumps() {
		makePadsForBumps(false);
	}
	/**
	 * Makes pads on the receiving device for the bump/ball pins of the source device
	 */
	public void makePadsForBumps(boolean justSelected) {
		if (!validateData())
			return;
		
		// Every pad template matched during this run is adopted under this context and released
		// together at the end.
		padTemplateAdoptContext = ContactPadFactory.class.getName() + fromPath.getLast();
		
		// Old pads must be removed before new ones are made; otherwise earlier pads would be left
		// next to the new "cp" pins. The pads go onto an existing instance of the receiving
		// template, not a new contact device.
		removeCurrentContactDevice();
		removeInstantiatedContactPads(justSelected);
		recievingDevice = toPath.getDeviceTemplate().getAnInstance();

		//make a pad for each pin...
		APair<LinkedList<HierPort>, LinkedList<HierPort>> pads = getPotentialContactPins(fromPath);
		LinkedList<HierPort> list = justSelected?pads.second:pads.first;
		int count = 0;
		// Sorting gives a repeatable order, so pin numbering follows the port order, not discovery
		// order.
		Collections.sort(list);
				
		for (HierPort hp:list) {
			// The count advances only when a pad is made, so pin names stay gapless.
			if (makeAContactPadFor(hp, count)) {
				count++;
			}
		}
		ALog.logInfo("%d contact pads created on '%s'", count, recievingDevice.getName());	
		if (!unmappedNet.isEmpty()) {
			StringBuilder detail = new StringBuilder();
			// At most 20 names are shown. For example, 25 unmapped nets print 20 names followed by
			// "...".
			detail.append(unmappedNet.stream().limit(20).collect(Collectors.joining(", ")));
			if (unmappedNet.size() > 20) {
				detail.append("...");
			}
			ALog.logWarn("There are %d nets that are not mapped to '%s'. Unmapped Net: %s", unmappedNet.size(), toPath.getDeviceTemplate().getName(), detail);
		}
		//release all the PadTemplates we adopted
		PadTemplate.releaseAdoptContext(fromPath.getDb(), padTemplateAdoptContext);
	}
	
	/**
	 * A fixed contactGeom overrides any per-port shape. Otherwise the first rectangle, circle or
	 * polygon is used, taken from toLayer first and then from any layer. Rectangles and polygons
	 * are re-centred at the origin, but circles are copied as they are. Returns null when no shape
	 * of these kinds exists.
	 */
	protected AGeom getContactGeom(HierPort hp) {
		if (contactGeom != null) {
			return contactGeom;
		}
		
		for (AGeom g: hp.second.getGeometriesOnLayer(toLayer)) {
			if (g instanceof ARect) {
				ARect rCopy = ((ARect)g).copy();
				rCopy.moveCenterTo(0, 0);
				return rCopy;
			} else if (g instanceof ACircle) {
				return g.copy();
			} else if (g instanceof APolygon) {
				APolygon pCopy = ((APolygon)g).copy();
				pCopy.moveCenterTo(new APoint2D(0,0));
				return pCopy;
			}
		}
		for (AGeom g: hp.second.getGeometriesOnLayer(null)) { //in Orbit this means all layers...
			if (g instanceof ARect) {
				ARect rCopy = ((ARect)g).copy();
				rCopy.moveCenterTo(0, 0);
				return rCopy;
			} else if (g instanceof ACircle) {
				return g.copy();
			} else if (g instanceof APolygon) {
				APolygon pCopy = ((APolygon)g).copy();
				pCopy.moveCenterTo(new APoint2D(0,0));
				return pCopy;
			}
		}
		return null;
	}
	
	LinkedList<LayerShape> getLayerShapesFor(HierPort from, Layer fromLayer, Layer toLayer) {
		Db db = from.getDb();
		DbClass dbClass = db.getDbClass("LayerShape");	
		LinkedList<LayerShape> layerShapes = new LinkedList<>();
		// Pad shapes on fromLayer are taken into world orientation through the path transform and
		// moved onto toLayer.
		for (LayerShape ls:from.second.getPadTemplate().getLayerShapes(fromLayer)){
			LayerShape lsCopy = (LayerShape)dbClass.createInstance();
			lsCopy.setGeom(ls.getGeom().transform(from.getPathTransform()));
			lsCopy.setLayer(toLayer);
			layerShapes.add(lsCopy);
		}
		
		//adjust all the shapes to zero the from device path...
		APoint2D pathFromLoc = from.getPath().getLoc();
		// This subtracts the source path location so the shapes sit relative to the pin. For
		// example, a location of (100,50) shifts every shape by (-100,-50).
		AffineTransform aT1 = new AffineTransform();
		aT1.translate(pathFromLoc.getX(), pathFromLoc.getY());
		aT1 = ATransformUtil.inverse(aT1);

		for (LayerShape shape: layerShapes) {
			shape.setGeom(shape.getGeom().transform(aT1));
		}
		
		
		return layerShapes;
	}
	
	/**
	 * 
	 * @return boolean - true if it was able to make/place a contact pad				
	 */
	protected boolean makeAContactPadFor(HierPort from, int i) {
		Db db = from.getDb();
		
		LinkedList<LayerShape> layerShapes = new LinkedList<>();

		DbClass dbClass = db.getDbClass("LayerShape");

		if (contactGeom != null) {
			LayerShape ls = (LayerShape)dbClass.createInstance();
			ls.setGeom(contactGeom);
			ls.setLayer(toLayer);
			layerShapes.add(ls);
		} else {
			layerShapes = getLayerShapesFor(from, fromLayer, toLayer);
		}
		

		PortTemplate fromPort = (PortTemplate)from.second;
		Net fromNet = fromPort.getPinTemplate().getNet();
		Net topNet = NetMap.getNetAt(fromNet, from.getPath(), recievingDevice.getTemplate());
		
		// The net seen at the receiving template belongs to some other template. If it is a used
		// net of the source substrate, a net of the same name on the receiving template is used
		// instead. Otherwise the pad goes on the receiving template's unused net. Every net taken
		// by either route is reported as unmapped.
		if (!topNet.getDeviceTemplate().equals(recievingDevice.getTemplate())) {
			DeviceTemplate fromSubstrateTemplate = from.first.getSubstrateDeviceTemplate();
			if (!topNet.isUnused() && topNet.getDeviceTemplate().equals(fromSubstrateTemplate)) {
				//try to map up from the Peak Substrate Net on the Die with the same name
				Net currentTopNet = topNet;
				topNet = recievingDevice.getTemplate().getNet(topNet.getName());
				if (topNet == null) {
					DevicePath fromPath  = new DevicePath(from.first);
					Device fromDevice = null;
					DeviceTemplate toDeviceTemplate = null;
					// Trims the path until it ends at the source substrate template. If no such
					// entry exists, the path empties and fromDevice stays null.
					while (!fromPath.isEmpty()) {
						if (fromPath.getDeviceTemplate() == fromSubstrateTemplate) {
							fromDevice = fromPath.getLast();
							toDeviceTemplate = fromPath.getParent().getDeviceTemplate();
							break;
						} else {
							fromPath.removeLast();
						}
					}
					
					// A net is created and mapped up only when the source substrate device sits
					// directly inside the receiving template.
					if (fromDevice != null && toDeviceTemplate.equals(recievingDevice.getTemplate())) {
						//create Net
						topNet = Net.create(recievingDevice.getTemplate(), currentTopNet.getName());
						NetMap.mapUpTo(fromPath, currentTopNet, topNet);
						unmappedNet.add(topNet.getName());
					}
				} else {
					unmappedNet.add(topNet.getName());	
				}
			} else {
				unmappedNet.add(topNet.getName());
				topNet = recievingDevice.getTemplate().getNetUnused();
			}
		}
		
		//now make the pad template
		
		MutableBoolean created = new MutableBoolean();
		
		PadTemplate pt = null;
		if (padTemplateToUse == null) {
			pt = PadTemplate.getEquiv(db, padTemplateAdoptContext, topNet.getSubstrate(), layerShapes, "Bump-Contact-" + fromPath.getLast().getName(), created);
		} else {
			pt = padTemplateToUse;
		}
		
		// Pin names follow the successful-pad count. For example, the third pad is "cp2".
		String pinName = "cp"+i;
		PinTemplate dtp = PinTemplate.create(topNet, pinName);
		dtp.setPadTemplate(pt);
		dtp.setType(PinTemplate.Type.CONTACT);
		dtp.setIsSynthesized(true);
		APoint2D fromLoc = from.getWorldLoc();
		APoint2D p = new APoint2D(fromLoc);
		
		
		// The source pin's world location is mapped into the receiving template's coordinates.
		AffineTransform aT = toPath.getInverseTransform();
		APoint2D pPrime = p.transform(aT);
		dtp.setLoc(pPrime);

		//now we have to add the pin instance.
		//the model location is actually a PinInstance associated with the device template..
		PinInstance createdPinInstance=PinInstance.create(db, pinName, recievingDevice, dtp);
		
		PinInstance fromPinInstance = from.getPin();
		
		//connect the new pad to the pin it was made for
		DevicePath relPath = from.getPath().getRelativePathFromAnchor(createdPinInstance.getDeviceTemplate());
		// This connection is what removeInstantiatedContactPads later matches when it deletes
		// pads.
		if (relPath != null) {
			dtp.setConnectedPin(relPath, fromPinInstance.getPinTemplate());
		}
		return true;
	}

	
}
