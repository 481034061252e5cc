package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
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
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.SelectionCmds;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Static entry points for selecting pins, setting their type, adding ports and mapping nets. Most
 * work on the current Db and its design selection.
 */
public class DeviceTemplatePortUI
{
	DeviceTemplatePortUI()
	{
		//not invocable
	}

	/**
	 * adds the unused pins to every device of the current db
	 */
	public static void addUnusedPins()
	{
		Db db = OrbitIO.getCurDb();
		for(Device d: db.getObjects(Device.class))
		{
			d.addUnusedPins();
		}
	}

	/**
	 * selects pins in a bounding box area
	 * @param devicePathString string for a devicepath
	 */
	public static void selectPinsInArea(Db db, String devicePathString)
	{
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if (devicePath == null)
		{
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}

		Selection s = Design.getSelection(db);

		// The result replaces the earlier selection, while selectType and the name-based selectors
		// only add to it.
		s.clear();

		AGeom bounds = devicePath.getDeviceTemplate().getBounds();

		AGeom wBounds = bounds.transform(devicePath.getTransform());

		Substrate originalS = devicePath.getSubstrate();
		// Searching from the substrate-level path finds pins of every device on that substrate
		// that overlaps the area, not just the chosen device's own pins.
		DevicePath topPath = devicePath.pathToSubstrate();

		for(DevicePath desc: topPath.getDescendants())
		{

			if (!desc.getLast().getSubstrate().equals(originalS))
			{
				continue;
			}
			for(PinInstance pi: desc.getLast().getPins())
			{
				HierPin hp = new HierPin(desc, pi);

				// Both sides are in world coordinates: the area is the chosen device's template
				// bounds moved through its path transform.
				if (wBounds.intersects(hp.getWorldBounds()))
				{
					s.add(desc, pi);
				}
			}
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}

	public static List<HierInst<PinTemplate>> getPinsInRect(DevicePath devicePath, long extra)
	{
		ARect bounds = devicePath.getBB().expandBy(extra);
		DeviceTemplate substrateDevT = devicePath.getSubstrateDeviceTemplate();
		List<HierInst<PinTemplate>> pinsInRect = new ArrayList<>();
		for (HierInst<PinTemplate> hierPin: substrateDevT.getPinsAndDescendants(true))
		{
			if (isIntersects(bounds, hierPin))
			{
				pinsInRect.add(hierPin);
			}
		}
		return pinsInRect;
	}
	
	private static boolean isIntersects(ARect bounds, HierInst<PinTemplate> hierPin)
	{
		final PinTemplate dbObject = hierPin.getDbObject();
		APoint2D loc = dbObject.getLoc();
		// A pin with no location is never counted as inside.
		if (loc == null)
		{
			return false;
		}
		APoint2D pinBounds = loc.transform(hierPin.getPathTransform());
		// The test is on the pin's location point, not its shape, so a pad that only partly
		// overlaps the rectangle is counted only if its location lies inside.
		return bounds.contains(pinBounds);
	}

	/**
	 * helper for selecting ports that do not connect to a package pin
	 * @param devicePathString string for the device
	 */
	public static void selectUnmappedPins(String devicePathString)
	{
		Db db = OrbitIO.getCurDb();

		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if (devicePath == null)
		{
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}

		Selection s = Design.getSelection(db);
		s.clear();

		Substrate originalS = devicePath.getSubstrate();

		for(DevicePath desc: devicePath.getDescendants())
		{
			if (!desc.getSubstrate().equals(originalS))
			{
				continue;
			}
			for(PinInstance pi: desc.getLast().getPins())
			{
				boolean justOnThisSubstrate = true;

				PinTemplate pt = pi.getPinTemplate();

				// A pin is selected only when every port its net reaches stays on the original
				// substrate; a single port on another substrate excludes it.
				for(HierPin hp: NetMap.getConnectedDevicePathPorts(pt.getNet(), desc))
				{
					if (hp.getPath().getLast().getSubstrate() != originalS)
					{
						justOnThisSubstrate = false;
						break;
					}
				}
				if (justOnThisSubstrate)
				{
					s.add(desc, pi);
				}
			}
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * set all currently selected pins to a certain type
	 * @param t PinTemplate.Type which gets set to all selected pins
	 */
	public static void setSelectedType(PinTemplate.Type t)
	{
		Db db = OrbitIO.getCurDb();
		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();
		int count = 0;
		for(PinInstance p: s.get(PinInstance.class))
		{
			PinTemplate tp = p.getPinTemplate();
			// The type is set on the shared template, so every instance of it changes. The count
			// is per selected instance, so two selected instances of one template give 2.
			tp.setType(t);
			count++;
		}
		ALog.logInfo(count+" pins have been set to " + t.name());
	}

	/**
	 * select all ports that match the given type
	 * @param t PinTemplate.Type to which the selection is done
	 */
	public static void selectType(PinTemplate.Type t)
	{
		Db db = OrbitIO.getCurDb();
		Selection s = Design.getSelection(db);
		for(PinInstance p: db.getObjects(PinInstance.class))
		{
			if (p.getPinTemplate().getType() == t)
			{
				s.add(p);
			}
		}
	}

	/**
	 * select ports using their pin instance name
	 * @param name string of the regex pattern for the pin instance name
	 */
	public static void selectPortsByName(String name)
	{
		Db db = OrbitIO.getCurDb();
		Selection s = Design.getSelection(db);

		Pattern pattern = Pattern.compile(name);

		for(PinInstance dp: db.getObjects(PinInstance.class))
		{
			String thisName = dp.getPinInstanceName();
			if (thisName != null)
			{
				// matches() needs the whole name to match, so the pattern "A" does not select
				// "A1". An invalid pattern throws from Pattern.compile before anything is
				// selected.
				if (pattern.matcher(thisName).matches())
				{
					s.add(dp);
				}
			}
		}
	}

	/**
	 * select all ports on the same device that are defined like any other currently selected ones
	 */
	public static void selectPortLikeSelected()
	{
		Selection s = Design.getSelection(OrbitIO.getCurDb());
		SelectionCmds.selectPortLikeSelected(s, s);
	}

	/**
	 * swap the selected pins
	 */
	public static void swapSelectedPorts()
	{
		SwapPinsUI.swapSelectedPins();
	}

	/**
	 * select PinInstances based on the name of their pin template
	 * @param name a Regex pattern describing the name of the pin template
	 */
	public static void selectPortsByTemplatePortName(String name)
	{
		Db db = OrbitIO.getCurDb();
		Selection s = Design.getSelection(db);

		Pattern pattern = Pattern.compile(name);

		for(PinTemplate dtp: db.getObjects(PinTemplate.class))
		{
			String thisName = dtp.getName();
			if (thisName != null)
			{
				// Every instance of a matching template is added, including instances the user
				// never saw.
				if (pattern.matcher(thisName).matches())
				{
					for(PinInstance dp: dtp.getPinInstances())
					{
						s.add(dp);
					}
				}
			}
		}
	}

	/**
	 * for every selected pin, gives its pin template a net (created where needed) and maps it
	 * through the path up to the substrate's device template
	 * @param db the current document
	 */
	public static void autoCreateNetNameOnSelectedPins(Db db)
	{
		Selection s = Design.getSelection(db);
		List<HierPin> hps = new LinkedList<>();
		for(PinInstance pi: s.get(PinInstance.class))
		{
			for(DevicePath dp: s.getSelectedPaths(pi))
			{
				HierPin hp = new HierPin(dp, pi);
				hps.add(hp);
			}
		}
		for(HierPin hp: hps)
		{
			DevicePath path = hp.getPath();
			DeviceTemplate substrateTemplate = path.getSubstrateDeviceTemplate();
			DevicePath relativePath = path.getRelativePath(substrateTemplate);
			PinInstance pi = hp.getPin();
			PinTemplate pt = hp.getPinTemplate();
			String netName = null;
			Net startedNet = null;
			// On a pin device the net name comes from the device and an existing used net is kept.
			// Otherwise a net named after the template pin is assigned, replacing any net it had.
			if (path.getDevice().isPin())
			{
				netName = path.getDevice().getName();
				startedNet = pt.getNet();
				if (startedNet == null || startedNet.isUnused())
				{
					startedNet = Net.getOrCreate(path.getDeviceTemplate(), pt.getName());
					pt.setNet(startedNet);
				}
			}
			else
			{
				netName = pi.getName();
				startedNet = Net.getOrCreate(pt.getDeviceTemplate(), pt.getName());
				pt.setNet(startedNet);
			}

			NetMap.mapThroughPath(relativePath, startedNet, netName);
			Net topNet = NetMap.getNetAt(startedNet, path, substrateTemplate);
			// Mapping worked only if the net reached at the substrate level belongs to the
			// substrate's device template.
			if (topNet.getDeviceTemplate() == substrateTemplate)
				ALog.flogInfo("Pin '%s' on %s is mapped to net '%s'", new Object[] {pi.getName(), path.getLast().getName(), topNet.getName()});
			else
				ALog.flogWarn("There was a problem mapping Pin '%s' on %s to '%s'", new Object[] {pi.getName(), path.getLast().getName(), topNet.getName()});
		}
		DbExplorerPanel.refreshAll();
	}

	/**
	 * add port by hand
	 */
	public static void addport(String templateKeyStr, String portName, String layerName, PinTemplate.Type t, double llx, double lly, double urx, double ury)
	{
		Db db = OrbitIO.getCurDb();
		DeviceTemplate dt = db.getByKeyStr(DeviceTemplate.class, templateKeyStr);
		if (dt == null)
		{
			ALog.logWarn("Device Template " + templateKeyStr + " not found");
			return;
		}
		Substrate s = dt.getSubstrate();
		Layer l = s.getLayer(layerName);
		if (l == null)
		{
			ALog.logWarn("Layer " + layerName + " not found");
		}
		// A missing layer is only warned about. The pad then goes on a layer named "padLayer".
		if (l == null)
		{
			l = Layer.create(s, "padLayer");
			if (l == null)
			{
				ALog.logError("Could not add layer 'padLayer' into '%s'", s);
				return;
			}
		}
		PadTemplate padTemplate = PadTemplate.create(db, s, "S");
		// The new port starts on the template's unused net, so it is unconnected.
		Net net = dt.getNetUnused();
		Design design = Design.getDesign(db);
		PinTemplate dtp = PinTemplate.create(net, portName);
		ARect r = new ARect(design.getInternal(llx), design.getInternal(lly), design.getInternal(urx), design.getInternal(ury));
		// Example: if the internal corners are (0,0) and (10,4), the pin is placed at (5,2) and
		// the pad shape runs from (-5,-2) to (5,2), relative to the pin.
		dtp.setLoc(r.center());
		r.moveCenterTo(0, 0);
		LayerShape.create(l, padTemplate, r);
		dtp.setPadTemplate(padTemplate);
		dtp.setType(t);
		dtp.setIsSynthesized(true);

		// Existing instances of the template get the new pin here, because it was added to the
		// template after they were made.
		for(Device d: dt.getDeviceInstances())
		{
			d.addUnusedPins();
		}
	}

	/**
	 * Select pins on the given device template that are not connected to any nets.
	 * @param db the current document
	 * @param devTKey the key string of the device template to find pins on
	 */
	public static void selectPinsNotConnectedToDeviceT(Db db, String devTKey)
	{
		DeviceTemplate devT = db.getByKeyStr(DeviceTemplate.class, devTKey);
		if (devT == null)
		{
			ALog.logError("The DeviceTemplate specified by key '%s' to selectPinsNotConnectedToDeviceT does not exist, no pins are being selected.", devTKey);
			return;
		}
		Substrate subst = devT.getSubstrate();
		Predicate<DeviceTemplate.DescendantPin> filterOnSubst = dp -> dp.getDevicePath().getSubstrate() == subst;
		Predicate<DeviceTemplate.DescendantPin> filterUnconn =
			dp -> { Net n = NetMap.getNetAt(((PinTemplate)dp.getDbObject()).getNet(), dp.getPath(), devT, null); return n == null || n.isUnused(); };
		Selection s = Design.getSelection(db);
		Stream<DeviceTemplate.DescendantPin> selectPins = devT.getDescendantPins().stream().filter(filterOnSubst).filter(filterUnconn);
		// Each matching pin is selected once for every hierarchical instance of devT, by putting
		// that instance's path in front of the pin's path.
		selectPins.forEach(dp -> devT.getHierarchicalInstances().stream()
				.forEach(pathStart -> s.add(pathStart.addPath(dp.getDevicePath()),
						PinInstance.getPinInstance(dp.getDevicePath().getLast(), (PinTemplate)dp.getDbObject()))));
		OrbitIO.refreshViewsOf(db);
	}
	
	/** Select all pins found on the device template or substrate template at the given device path. Example:
	 * selectAllPins("/Top/Package@aac4404/DieCap<0>@mp6973a.1/Pad<12>")
	 */
	public static void selectAllPins(Db db, String devPath)
	{
		DevicePath path = DevicePath.fromEscapedString(db, devPath);
		if (path == null)
		{
			ALog.logError("The DevicePath '%s' specified to selectAllPins does not exist, no pins are being selected.", devPath);
			return;
		}
		if (!path.getIsAbsolute())
		{
			ALog.logError("The DevicePath '%s' specified to selectAllPins is not an absolute path, no pins are being selected.", path);
			return;
		}
		Selection s = Design.getSelection(db);
		// Pins without a pin instance cannot be selected and are skipped. An absolute start path
		// is required so each pin path can be made absolute from it.
		path.getLast().getDescendantPins().stream().filter(dp -> dp.getPinInstance() != null).forEach(
				dp -> s.add(dp.getDevicePath().getAbsolutePath(path), dp.getPinInstance()));
		OrbitIO.refreshViewsOf(db);
	}
	
	/** Select pins found on the package template or substrate template at the given device path not connected
	 * to a net on the package/ substrate template. Example:
	 * selectPinsNotConnectedToSubstrate("/Top/Package@aac4404")
	 */
	public static void selectPinsNotConnectedToSubstrate(Db db, String devPath)
	{
		DevicePath path = DevicePath.fromEscapedString(db, devPath);
		if (path == null)
		{
			ALog.logError("The DevicePath '%s' specified to selectPinsNotConnectedToSubstrate does not exist, no pins are being selected.", devPath);
			return;
		}
		if (!path.getIsAbsolute())
		{
			ALog.logError("The DevicePath '%s' specified to selectPinsNotConnectedToSubstrate is not an absolute path, no pins are being selected.", path);
			return;
		}
		Substrate subst = path.getSubstrate();
		Predicate<DeviceTemplate.DescendantPin> filterOnSubst = dp -> dp.getDevicePath().getSubstrate() == subst;
		Predicate<DeviceTemplate.DescendantPin> filterUnconn =
			dp -> { Net n = NetMap.getSubstrateNet(((PinTemplate)dp.getDbObject()).getNet(), dp.getPath(), true); return n == null || n.isUnused(); };
		Selection s = Design.getSelection(db);
		// Only pins under the one instance at the given path are selected, not every instance of
		// its template.
		path.getDeviceTemplate().getDescendantPins().stream().filter(filterOnSubst).filter(filterUnconn)
				.forEach(dp -> s.add(path.addPath(dp.getDevicePath()), 
						PinInstance.getPinInstance(dp.getDevicePath().getLast(), (PinTemplate)dp.getDbObject())));
		OrbitIO.refreshViewsOf(db);
	}
}
