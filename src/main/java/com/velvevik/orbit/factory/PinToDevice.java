/*
 * Turns pin templates into child devices, and builds contact pads between levels of a device
 * hierarchy. pinsToDevices picks target pins and places one device per pin at the pin's location
 * and rotation. It maps that device's net onto the pin's net and then deletes the pins. Target
 * pins are either the selected ones or all of them, optionally limited to one template and one pad
 * template. Each device uses a template loaded by the caller, or else a BUMP template built once
 * per pad template and cached with its origin offset. makePadsOnSubstrate copies each pin's pad
 * shape on a layer to a new pin on another device's template at the same world location, then
 * links the two pins across the hierarchy.
 */
package com.velvevik.orbit.factory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PinToDevice {
	private final Db db;

	/**
	 * Limits target pins to this template; null means every pin template in the db.
	 */
	protected DeviceTemplate deviceTemplate;
	
	/**
	 * When set, only pins whose pad template is this one are converted.
	 */
	protected PadTemplate padTemplate;
	/**
	 * Template used for every new device; when null, a template is built per pad template.
	 */
	protected DeviceTemplate deviceTemplateOfNewPin;
	protected String substrateName;
	/**
	 * Pin of deviceTemplateOfNewPin whose net is mapped to the old pin's net; when null, pin 1 of
	 * the chosen template is used.
	 */
	protected PinTemplate pinTemplate;
	protected boolean justSelected = false;
	protected boolean removePreviouslyCreated = false;
	
	private String instNamePrefix;
	/**
	 * When false, each device copies the rotation and mirror of the pin it replaces instead of
	 * using instRotation.
	 */
	private boolean hasInstRotation = false;
	private float instRotation = 0;
	/**
	 * Pin and net names used only inside templates built from pad templates.
	 */
	private String pinName = "PAD";
	private String netName = "PAD";

	/**
	 * Uses the pad bounding box's lower-left corner instead of its center as the origin of built
	 * templates.
	 */
	private boolean originAtLL = false;
	
	/**
	 * Caches the template built for each pad template, so pins sharing a pad share one template.
	 */
	private Map<PadTemplate, DeviceTemplate> pad2PinDevT = new HashMap<>();
	/**
	 * The pad-box point moved to the origin of each built template. It is added back at placement
	 * so the pad keeps its world position.
	 */
	private Map<DeviceTemplate, APoint2D> devOffset = new HashMap<>();

	public PinToDevice() {
		this(OrbitIO.getCurDb());
	}

	public PinToDevice(Db db) {
		this.db = db;
	}

	public void loadTemplate(DeviceTemplate deviceTemplate) {
		this.deviceTemplate = deviceTemplate;
	}

	public void setJustSelected(boolean justSelected) {
		this.justSelected = justSelected;
	}

	public void setRemovePreviouslyCreated(boolean removePreviouslyCreated) {
		this.removePreviouslyCreated = removePreviouslyCreated;
	}

	public void loadTemplate(String substrateName, String templateName) {
		this.substrateName = substrateName;
		this.deviceTemplate = DeviceTemplate.get(db, substrateName, templateName);
		if (this.deviceTemplate == null) {
			ALog.logError("Can not find a device template called %s on substrate %s.", templateName, substrateName);
		}
	}

	public void loadPadTemplate(String padTemplateName) {
		// Requires a template loaded first, since the pad is looked up on that template's
		// substrate.
		this.padTemplate = PadTemplate.get(db, deviceTemplate.getSubstrate(), padTemplateName);
		if (this.padTemplate == null) {
			ALog.logError("Can not find a pad template called %s.", padTemplateName);
		}
	}

	public void loadDevice(String deviceTemplateOfNewPinString) {
		// substrateName is set only by loadTemplate(String, String), so that call must come first.
		DeviceTemplate pinDevT = DeviceTemplate.get(db, substrateName, deviceTemplateOfNewPinString);
		if (pinDevT == null)
			ALog.logError("Can not find a pin device template called " + deviceTemplateOfNewPinString);
		else
			loadDevice(pinDevT);
	}

	public void loadDeviceByKeyStr(String devTKeyStr) {
		DeviceTemplate devT = db.getByKeyStr(DeviceTemplate.class, devTKeyStr);
		this.loadDevice(devT);
	}

	public void loadDevice(DeviceTemplate deviceTemplateOfNewPin) {
		this.deviceTemplateOfNewPin = deviceTemplateOfNewPin;
	}

	public void loadPin(String pinName) {
		// With no pin device loaded, pinTemplate keeps any earlier value, and the error is logged
		// only when that value is null.
		if (this.deviceTemplateOfNewPin != null)
			this.pinTemplate = deviceTemplateOfNewPin.getPinByName(pinName);
		if (this.pinTemplate == null) {
			String pinDtName = deviceTemplateOfNewPin == null ? "" : deviceTemplateOfNewPin.getName();
			ALog.logError("Can not find a pin called %s on a pin device template %s", pinName, pinDtName);
		}
	}

	public void setInstNamePrefix(String instNamePrefix) {
		this.instNamePrefix = instNamePrefix;
	}

	public void setInstRotation(float rot) {
		hasInstRotation = true;
		instRotation = rot;
	}

	public void setPinName(String pinName) {
		this.pinName = pinName;
	}
	
	public void setNetName(String netName) {
		this.netName = netName;
	}
	
	public void setOriginAtLL(boolean originAtLL) {
		this.originAtLL = originAtLL;
	}
	
	@Deprecated
	public void pinsToDevices(boolean setAsPinRotation) {
		// A true argument means copying each pin's rotation, so it clears the fixed-rotation flag.
		hasInstRotation = !setAsPinRotation;
		pinsToDevices();
	}

	private APoint2D getOffsetCausedByRotationAndMirror(Device dev, APoint2D offset) {
		float rotate = dev.getRotate();
		// The offset is mirrored in X first, then rotated by the negative device angle. Unmirrored
		// (2,0) at 90 degrees becomes (0,-2).
		if(dev.getMirror()){
			offset = new APoint2D(-offset.getX(), offset.getY());
		}
		if (rotate != 0) {
			AffineTransform transform = new AffineTransform();
			transform.rotate(-Math.toRadians(rotate));
			offset = offset.transform(transform);
		}
		return offset;
	}
	
	public void pinsToDevices() {
		// Targets are fixed before any device is made, and pins are deleted only at the end,
		// because each device still reads its pin's location, rotation and net.
		List<PinTemplate> processed = getTargetPins().stream()
				.filter(this::isSelectedPad)
				.collect(Collectors.toList());
		
		processed.stream().forEach(pinT -> {
			DeviceTemplate pinDevT = getDeviceTemplateofNewPin(pinT);
			String deviceName = getPinDeviceName(pinT);
			// The device becomes a child of the template that owns the pin.
			Device device = Device.create(db, deviceName, pinDevT, pinT.getDeviceTemplate());
			
			if(hasInstRotation){
				device.setRotate(instRotation);
			} else {
				device.setRotate(pinT.getRotate());
				device.setMirror(pinT.getMirror());
			}
			
			APoint2D loc = pinT.getLoc();
			
			APoint2D offset = devOffset.get(pinDevT);
			// Only built templates have an offset; devices of a caller-loaded template sit exactly
			// at the pin location.
			if(offset != null){
				loc = loc.add(getOffsetCausedByRotationAndMirror(device, offset));
			}
			
			device.setLoc(loc);
					
			// Pins on NC nets get a device but no net mapping.
			if(!pinT.getNet().isNC()){
				Net pinNet = getNetofNewPin(pinT);
				NetMap.mapChildNet(device, pinNet, pinT.getNet());
			}
		});
		
		processed.stream().forEach(PinTemplate::deleteFromDb);
	}

	private String getPinDeviceName(PinTemplate pinTemplate) {
		String name = pinTemplate.getName();
		if (instNamePrefix != null) {
			name = String.format("%s%s", instNamePrefix, name);
		}
		return Device.getUniqueName(pinTemplate.getDeviceTemplate(), name);
	}
	
	private DeviceTemplate createDeviceTemplate(PadTemplate padT, boolean bCentered) {
		DeviceTemplate pinDevT = DeviceTemplate.create(padT.getSubstrate(), padT.getName(), true);
		pinDevT.setType(DeviceTemplate.Type.BUMP);
		ARect padBB = padT.getBB(null);
		// A pad box from (10,20) to (30,40) gives offset (20,30) when centered. The bounds become
		// (-10,-10) to (10,10), and the pin sits at (-20,-30), so the pad geometry lines up with
		// those bounds.
		APoint2D devicePinOffset = (bCentered) ? padBB.center() : padBB.getLL();
		
		devOffset.put(pinDevT, new APoint2D(devicePinOffset));
		
		APoint2D moveOffset = devicePinOffset.multiply(-1);
		padBB.moveBy(moveOffset);
		pinDevT.setBounds(padBB);
		Net net = Net.create(pinDevT, netName);
		PinTemplate pinT = PinTemplate.create(net, pinName, padT, moveOffset.getX(), moveOffset.getY());
		pinT.setType(PinTemplate.Type.BUMPPAD);
		return pinDevT;
	}
	
	private DeviceTemplate getDeviceTemplateofNewPin(PinTemplate targetPin) {
		if (this.deviceTemplateOfNewPin == null) {
			PadTemplate padT = targetPin.getPadTemplate();
			DeviceTemplate pinDevT = pad2PinDevT.get(padT);
			if (pinDevT == null) {
				// Centering is the default; originAtLL switches to the lower-left corner.
				pinDevT = createDeviceTemplate(padT, !originAtLL);
				pad2PinDevT.put(targetPin.getPadTemplate(), pinDevT);
			}
			return pinDevT;
		} else {
			return deviceTemplateOfNewPin;
		}
	}
	
	private Net getNetofNewPin(PinTemplate targetPin) {
		if (this.pinTemplate == null) {
			DeviceTemplate pinDevT = getDeviceTemplateofNewPin(targetPin);
			PinTemplate pin = pinDevT.getPin1();
			Net net = pin.getNet();
			// An absent or unused net is replaced by a new net named after the pin and assigned to
			// it before being returned for mapping.
			if(net == null || net.isUnused()) {
				net = pinDevT.createNet(pin.getName(), true);
				pin.setNet(net);
			} 
			return net;
		} else {
			Net net = pinTemplate.getNet();
			if (net == null || net.isUnused()) {
				net = deviceTemplateOfNewPin.createNet(pinTemplate.getName(), true);
				pinTemplate.setNet(net);
			}
			return net;
		}
	}
	
	private List<PinTemplate> getTargetPins() {
		if (justSelected) {
			return getSelectedPins();
		} else {
			return getAllPins();
		}
	}
	
	private List<PinTemplate> getSelectedPins() {
		Selection selection = Design.getSelection(db);
		Stream<PinTemplate> selPinInsts = selection.get(PinInstance.class).stream().map(PinInstance::getPinTemplate);
		Stream<PinTemplate> selPinTs = selection.get(PinTemplate.class).stream();
		// distinct drops a template reached both through a selected instance and directly.
		Stream<PinTemplate> selPins = Stream.concat(selPinInsts, selPinTs).distinct();
		if (this.deviceTemplate != null) {
			selPins = selPins.filter(pin -> pin.getDeviceTemplate() == this.deviceTemplate);
		}
		
		return selPins.collect(Collectors.toList());
	}

	private List<PinTemplate> getAllPins() {
		if (deviceTemplate == null) {
			return AUtil.arrayList(db.getObjects(PinTemplate.class));
		} else {
			return AUtil.arrayList(deviceTemplate.getPins());
		}
	}
	
	private boolean isSelectedPad(PinTemplate pinT) {
		// No pad filter means every target pin is accepted.
		if (padTemplate == null) {
			return true;
		}
		
		return pinT.getPadTemplate() == padTemplate;
	}
	
	public void makePadsOnSubstrate(String substratePathName, String pathName, String substrateLayerName, String deviceLayerName) {
		
		DevicePath sp = DevicePath.fromString(db, substratePathName);
		Device sd = sp.getLast();
		Substrate s = sd.getSubstrate();
		Layer sl = s.getLayer(substrateLayerName);

		int count = 0;
		for (DevicePath dp : DevicePath.listFromString(db, pathName)) {
			count += makeContactPad(db, sp, dp, deviceLayerName, sl);
		}

		ALog.logInfo(count + " pins were created on " + sp.toString() + " from " + pathName);
	}
	
	public int makeContactPad(Db db, DevicePath toDevicePath, DevicePath fromDevicePath, String fromLayerName, Layer toLayer) {
		Device toDevice = toDevicePath.getLast();
		DeviceTemplate toDeviceTemplate = toDevice.getTemplate();
		
		Device fromDevice = fromDevicePath.getLast();
		Substrate fromSubstrate = fromDevice.getSubstrate();
		Layer fromLayer = fromSubstrate.getLayer(fromLayerName);
		if (fromLayer == null)
			return 0;
		int count = 0;
		
		// The shorter path is the upper level: a target path of size 1 and a source path of size 3
		// make the target upper.
		boolean toIsUpper = toDevicePath.size() < fromDevicePath.size();

		DevicePath upperPath = toIsUpper ? toDevicePath : fromDevicePath;
		DevicePath lowerPath = toIsUpper ? fromDevicePath : toDevicePath;
		
		// The relative path is taken from the upper template; without it, pins are still created
		// but left unlinked.
		DevicePath relPath = lowerPath.getRelativePathFromAnchor(upperPath.getDeviceTemplate());
		if (relPath == null) {
			ALog.logWarn("Unable to determine relative path from '%s' to '%s', created pins will "
					   + "not be marked as \"connected\".", upperPath, lowerPath);
		}

		Selection selection = Design.getSelection(db);
		for (PinInstance fromPin : AUtil.arrayList(fromDevice.getPins())) {
			// With justSelected, only selected pin instances of the source device are used.
			if (justSelected && !selection.contains(fromPin)) {
				continue;
			}

			PinTemplate fromPinT = fromPin.getPinTemplate();
			boolean foundGeom = false;

			String contactPadName = "Contact" + fromPinT.getPadTemplate().getName();
			PadTemplate pt = PadTemplate.create(db, fromPinT.getSubstrate(), contactPadName);
			// Only the first rectangle, circle or polygon on the layer is used. Rectangles and
			// polygons are recentred on the origin, while circles are copied as they are.
			for (AGeom g : fromPinT.getGeometriesOnLayer(fromLayer)) {
				if (g instanceof ARect) {
					pt = PadTemplate.create(db, toLayer.getSubstrate(), contactPadName);
					ARect rCopy = ((ARect)g).copy();
					rCopy.moveCenterTo(0, 0);
					LayerShape.create(db, toLayer, pt, rCopy);
					foundGeom = true;
					break;
				} else if (g instanceof ACircle) {
					pt = PadTemplate.create(db, toLayer.getSubstrate(), contactPadName);
					ACircle cCopy = ((ACircle)g).copy();
					LayerShape.create(db, toLayer, pt, cCopy);
					foundGeom = true;
					break;
				} else if (g instanceof APolygon) {
					pt = PadTemplate.create(db, toLayer.getSubstrate(), contactPadName);
					APolygon pCopy = ((APolygon)g).copy();
					pCopy.moveCenterTo(new APoint2D(0,0));
					LayerShape.create(db, toLayer, pt, pCopy);
					foundGeom = true;
					break;
				}
			}

			if (foundGeom) {
				// The pin is named after the topmost net reached along the source path, reusing a
				// same-named net on the target template or creating one.
				Net topNet = NetMap.getTopmostNet(fromPinT.getNet(), fromDevicePath);
				Net n = toDeviceTemplate.getNet(topNet.getName());
				if (n == null) {
					n = Net.create(toDeviceTemplate, topNet.getName());
				}
				
				String pinName = n.getName();
				PinTemplate toPinT = PinTemplate.create(n, pinName);
				toPinT.setPadTemplate(pt);
				toPinT.setType(PinTemplate.Type.UNKNOWN);
				APoint2D worldLoc = fromPinT.getWorldLoc(fromDevicePath);
				toPinT.setLoc(new APoint2D(worldLoc));
				PinInstance.getPinInstance(toDevice, toPinT);
				
				// When asked to, a pin already linked to the upper-side pin and owned by the lower
				// device is deleted before the new link is made.
				if(removePreviouslyCreated && (relPath!=null)){
					if (toIsUpper) {
						toPinT.getConnectedPin().ifPresent(hPin -> {
							if(hPin.getPinInstance().getDevice() == toDevice)
								((PinTemplate)hPin.getDbObject()).deleteFromDb();
						});
					} else {
						fromPinT.getConnectedPin().ifPresent(hPin -> {
							if (hPin.getPinInstance().getDevice() == fromDevice)
								((PinTemplate) hPin.getDbObject()).deleteFromDb();
						});
					}
				}
				
				if (relPath!=null) {
					// The link is always stored on the upper pin, pointing through relPath to the
					// lower pin.
					if (toIsUpper)
						toPinT.setConnectedPin(relPath, fromPinT);
					else
						fromPinT.setConnectedPin(relPath, toPinT);
				}
				
				// Only pins for which a shape was found are counted.
				count++;
			}
		}
		return count;
	}
}
