package com.velvevik.orbit.factory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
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
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.util.Objects;

import javax.swing.Icon;

/**
 * Builds a logical core device, named by coreName, under a die path and wires die pins to it.
 */
public class CoreFactory {

	protected DevicePath diePath = null;
	/**
	 * Static, so setCoreName on any instance renames the core that every instance and
	 * getCoreDevicePath look up.
	 */
	public static String coreName = "LCore";
	public static long coreRatio=1;

	public CoreFactory(DevicePath pathToDie) {
		diePath = pathToDie;
	}
	public CoreFactory(String pathToDieString) {
		diePath = DevicePath.fromString(OrbitIO.getCurDb(),pathToDieString);
		// On a bad string diePath stays null; makeCore and pathInCore tolerate that, but
		// addPinToCore and getCorePin do not.
		if (diePath==null) {
			ALog.logError("'%s' is not a valid device path", pathToDieString);
		}
	}
	
	public static Icon getIcon(Color color) {
		if (color==null) {
			// A null color falls back to magenta.
			color=new Color(255,0,255);
		}
		return new AColorIcon(16,16,9,color,Color.white);
	}

	public void setCoreName(String newName) {
		coreName = newName;
	}

	public static DevicePath getCoreDevicePath(DevicePath aDiePath) {
		// The core is found by name alone; this returns null when no child has that name.
		Device core = aDiePath.getDeviceTemplate().getChild(coreName);
		if (core != null) {
			DevicePath corePath = aDiePath.withChild(core);
			return corePath;
		}
		return null;
	}

	public boolean pathInCore(DevicePath candidate) {
		//check if have a core
		if (diePath == null) {
			return false;
		}
		DevicePath corePath = getCoreDevicePath(diePath);

		if (corePath == null) {
			return false;
		}
		// check if in the template
		DeviceTemplate templateOfCore = corePath.getDeviceTemplate();
		if (candidate.hasTemplate(templateOfCore)) {
			return true;
		}
		return false;
	}

	/**
	 * Attach a core to this InterfacePath. Uses the current InterfacePath to
	 * figure out where to create the core. The core is assumed to be the same
	 * size as the interface (ie as the chip).
	 * 
	 * @return the core path, existing or newly created; null if no die path
	 *         is set
	 */
	public DevicePath makeCore() {
		if (diePath == null) {
			ALog.logWarn("No Valid Core Defined");
			return null;
		}
		//check if already exists
		DevicePath currentCore = getCoreDevicePath(diePath);
		if (currentCore != null) {
			return currentCore;
		}

		// Create a logical LCore
		Db db = OrbitIO.getCurDb();
		// The template name is coreName plus "Template", such as "LCoreTemplate", on the die's
		// substrate.
		DeviceTemplate dt = new DeviceTemplate(coreName + "Template",
				diePath.getLast().getSubstrate());
		dt.setIsSynthesized(true);
		dt.setType(DeviceTemplate.Type.LOGICAL);
		db.add(dt);
		Device core = Device.create(db, coreName, dt, diePath
				.getDeviceTemplate());
		core.setSynthesized(true);
		// The core takes the die template's bounding box, as a new ARect, and is placed at the
		// origin so that it covers the die.
		ARect coreBounds=new ARect(diePath.getLast().getTemplate().getBB());
		dt.setBounds(coreBounds);

		DevicePath corePath = diePath.withChild(core);
		core.setLoc(new APoint2D(0,0));
		return corePath;

	}

	/**
	 * Move an interface to the browser group pointed to by devicePathStringTo.
	 * If browser group does not exist, it is created. <br>
	 * 
	 * @param db
	 *            The database containg the paths
	 * @param devicePathStringFrom
	 *            Path string to the interface to be moved
	 * @param devicePathStringTo
	 *            Path string indicating where to move the interface
	 */
	public static DevicePath moveInterface(Db db,
			String devicePathStringFrom, String devicePathStringTo) {

		// find fromInterfacePath pointed to by devicePathStringFrom;
		DevicePath fromInterfacePath = DevicePath.fromString(
				OrbitIO.getCurDb(), devicePathStringFrom);
		if (fromInterfacePath==null) {
			ALog.logError("'%s' is not a valid device path", devicePathStringFrom);
			return null;
		}
		//find the toInterfacePath implied by devicePathStringTo
		DeviceTemplate parent = Design.getDesign(db);
		DevicePath result = new DevicePath();
		// The source path must pass through a DIE-type device, whose substrate and bounds the new
		// groups reuse.
		DeviceTemplate dieTemplate = fromInterfacePath.pathToLowestOfType(
				DeviceTemplate.Type.DIE).getDeviceTemplate();

		Device d;
		Device toBeMoved = fromInterfacePath.getLast();

		// Empty segments from leading, trailing or doubled slashes are skipped, so "/G1//G2"
		// yields G1 then G2.
		for (String devName : devicePathStringTo.split("/")) {
			if (devName.length() == 0)
				continue;

			if (parent == null)
				return null;
			d = parent.getChild(devName);
			// A missing group is created as a synthesized logical device with the die's bounds.
			if (d == null) {
				// create missing node
				DeviceTemplate dt = new DeviceTemplate(devName
						+ "Template", dieTemplate.getSubstrate());
				dt.setIsSynthesized(true);
				dt.setType(DeviceTemplate.Type.LOGICAL);
				db.add(dt);
				d = Device.create(db, devName, dt, parent);
				d.setSynthesized(true);
				ARect coreBounds = new ARect(dieTemplate.getBB());
				dt.setBounds(coreBounds);
				
			}
			result.add(d);
			parent = d.getTemplate();
		}

		// move interface
		if (parent != null) {
			toBeMoved.setParent(parent);
			result.add(toBeMoved);
		}

		return result;
	}

	/**
	 * Add a pin instance to the core
	 * 
	 * @param name
	 *            The pin name
	 * @return The pin instance
	 */
	public PinInstance addPinToCore(String name) {
		DevicePath path=getCoreDevicePath(diePath);
		// Throws NullPointerException if no core exists yet.
		Objects.requireNonNull(path);
		Device device  = path.getDevice();
		DeviceTemplate dt=device.getTemplate();
		Db db = OrbitIO.getCurDb();
		Layer pinLayer=dt.getSubstrate().getBottomLayer();
		//Square pad from -100,-100 to 100,100
		ARect newR=new ARect(-100,-100,100,100);
		PadTemplate padTemplate=PadTemplate.create(db, dt.getSubstrate(),name+"PadTemplate");
		
		LayerShape.create(db,pinLayer,padTemplate,newR);
		// The pin starts on the template's unused net; connectToCore maps it to a real net later.
		PinTemplate dtp = PinTemplate.create(dt.getNetUnused(), name);
		dtp.setType(PinTemplate.Type.CORE);
		PinInstance dp = PinInstance.getPinInstance(device, dtp);
		dp.setPinInstanceName(name);
		// Every core pin is placed at the center of the core bounds.
		dtp.setLoc(new APoint2D(dt.getBounds(true).getBounds().center()));
		PortTemplate portTemplate=dtp.getFirstPortTemplate();
		portTemplate.setPadTemplate(padTemplate);
		return dp;
	}

	protected PinInstance getCorePin(String name) {
		Device d = getCoreDevicePath(diePath).getLast();
		PinInstance p = d.getPinByName(name);
		return p;
	}

	protected DevicePath diePath(DevicePath fullPath) {
		// path down to the device that owns the substrate of fullPath
		Substrate s=fullPath.getSubstrate();
		DevicePath dp=fullPath.pathToParent(s);
		return dp;
	}
	/**
	 * Connect the pins to the core
	 * @param fromPath
	 * @param fromPinName
	 * @param corePinName
	 * @param netName
	 * @param ioDirection
	 */
	public void connectToCore(String fromPath, String fromPinName,
			String corePinName, String netName, PinTemplate.Direction ioDirection) {
		// Pins on "NetUnused" are not connected.
		if (netName.equals("NetUnused"))
			return;
		DevicePath from = DevicePath.fromString(OrbitIO.getCurDb(),fromPath);
		// Both ends are reduced to the path down to the device that owns their substrate before
		// the nets are mapped.
		from=diePath(from);
		DevicePath corePath=getCoreDevicePath(diePath);
		if (corePath==null) {
			corePath=makeCore();
		}
		corePath=diePath(corePath);
		
		PinInstance fromPin = from.getLast().getPinByName(fromPinName);
		PinInstance corePin = getCorePin(corePinName);
		if (corePin == null) {
			corePin = addPinToCore(corePinName);
		}
		// Try to map the pin
		fromPin.getPinTemplate().setDirection(ioDirection);
		// The core pin takes the opposite direction, and INOUT stays INOUT; any other direction
		// leaves the core pin unchanged.
		if (ioDirection.equals(PinTemplate.Direction.IN)){
			corePin.getPinTemplate().setDirection(PinTemplate.Direction.OUT);
		}else if(ioDirection.equals(PinTemplate.Direction.OUT)){
			corePin.getPinTemplate().setDirection(PinTemplate.Direction.IN);
		}else if(ioDirection.equals(PinTemplate.Direction.INOUT)){
			corePin.getPinTemplate().setDirection(PinTemplate.Direction.INOUT);
		}
		NetMap.mapThroughPath(from,fromPin,netName);
		NetMap.mapThroughPath(corePath,corePin,netName);
		Net coreNet=corePin.getPinTemplate().getNet();
		// After mapping, the core net takes the pin's name if that name is free; otherwise the pin
		// moves to an existing net named netName.
		if (!coreNet.getName().equals(corePin.getPinTemplate().getName())){
			if (corePin.getPinTemplate().getDeviceTemplate().getNet(corePin.getPinTemplate().getName()) == null) {
				//rename Pin net
				coreNet.setName(corePin.getPinTemplate().getName());
			} else {
				Net realCoreNet =corePin.getPinTemplate().getDeviceTemplate().getNet(netName);
				if (realCoreNet!=null){
					corePin.setNet(realCoreNet);
				}else{
					ALog.logInfo("Unexepected situation");
				}

			}
			
		}
	}

}
