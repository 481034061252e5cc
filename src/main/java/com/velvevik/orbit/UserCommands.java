package com.velvevik.orbit;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ACsvReader;
import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.MutableInteger;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Text;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.edaMgrs.HConnEngine;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.acl.optimizer.RoomFinder;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.acl.poly.PolyFactory;
import com.velvevik.acl.poly.SimplePoint;
import com.velvevik.acl.transformers.Rotater;
import com.velvevik.orbit.automation.ViaFanout;
import com.velvevik.orbit.automation.iocellplacement.DriverOptimizer;
import com.velvevik.orbit.automation.iocellplacement.DriverRespacer;
import com.velvevik.orbit.automation.router.BundleRoutePrep;
import com.velvevik.orbit.automation.router.RouterReportWriter;
import com.velvevik.orbit.cmd.NetCmd;
import com.velvevik.orbit.cmd.SelectionCmds;
import com.velvevik.orbit.export.CsvIo;
import com.velvevik.orbit.factory.CoreFactory;
import com.velvevik.orbit.iov.IOView;
import com.velvevik.orbit.ui.DeviceUI;
import com.velvevik.orbit.ui.PersonalityUI;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.wb_route.LayerSelectorDlg;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.geom.AffineTransform;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * This class contains command implementations that can be called from the user interface.
 * These are wrappers around other APIs so that users can easily script common operations.
 *
 */
public class UserCommands {
	private static final String DEVICE_PATH_WARNING_MSG = "DevicePath '%s' does not exist";
	private static final String DEVICE_PAHT_ERROR_MSG = "'%s' is not a valid device path";

	private UserCommands() {
	}

	static public void SelectIOPadsForSelectedBumps() {
		List<HierPin> io1 = new LinkedList<>();
		Db db = OrbitApp.getCurDb();	
		Selection s = Design.getSelection(db);
		HashSet<HierPin> pins = new HashSet<>();
		for ( PinInstance selPi : s.get(PinInstance.class)) {
			for ( DevicePath dp : s.getSelectedPaths(selPi) ) {
				HierPin hp = new HierPin(dp, selPi);
				// Only bump pads are looked at. For each one, the first IO pad on its net is kept.
				if ( hp.getSecond().getType() == PinTemplate.Type.BUMPPAD) {
					pins.add(hp);
					for ( PinInstance pi : NetMap.getConnectedPorts(hp.getNet(), dp)) {
						if ( pi.getType() == PinTemplate.Type.IOPAD) {
							io1.add(new HierPin(pi.getDevice().getADevicePath(), pi));
							break;
						}
					}
				}
			}
		}
		// The selection is replaced, so only the IO pads found stay selected.
		s.clear();
		for ( HierPin hp : io1) {
			s.add(hp.getFirst(), hp.getDbObject());
		}
	}

	/**
	 * Focuses the screen on an x y coordinate
	 * @param x x-coodinate to focus on
	 * @param y y-coodinate to focus on
	 */
	static public void showMe(long x, long y) {
		Design d = Design.getDesign(OrbitApp.getCurDb());
		if ( d == null )
			return;
		DesignView2D v = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay showMe = v.getShowMeTheWay();
		showMe.addShowMe(new APoint2D(x, y), "look here");
		// The view is zoomed to a square 100 microns from the point on each side, so 200 microns
		// across.
		long rad = (long) Design.micronToInternal(d.getDb(), 100);
		v.getCanvas().zoomTo( x - rad, y - rad, x + rad, y + rad);
	}

	/**
	 * Marks all devices whose path matches the given pattern
	 *
	 * @param pathString pattern for the paths of the devices that you want to see
	 */
	static public void showMe(String pathString) {
		Db curDb = OrbitApp.getCurDb();
		Design d = Design.getDesign(curDb);
		if ( d == null )
			return;
		DesignView2D v = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay showMe = v.getShowMeTheWay();
		Pattern pattern = Pattern.compile(pathString);

		// The design matches against its own path and is marked at the origin. Devices must match
		// their whole path string, not just part of it.
		if (pattern.matcher(Design.getDesignPath(curDb).toString()).matches()) {
			showMe.addShowMe(new APoint2D(), "<Design>");
		}

		for ( DevicePath path : d.getDescendantDevices() ) {
			if (pattern.matcher(path.toString()).matches()) {
				showMe.addShowMe(path.getOrigin(), path.getLast().getName());
			}
		}
	}

	/**
	 * Unfocuses on a previous focus
	 */
	static public void clearShowMe() {
		ShowMeTheWay.clear();
	}

	/**
	 * Selects descendant devices of the device named parentName whose name matches instName.
	 * If add is true it will be selected and if add is false it will be unselected
	 *
	 * @param parentName the exact name of the parent device
	 * @param deviceType the devices type to match to
	 * @param instName the name pattern that the device instance must match
	 * @param add true if it should be selected, false if unselected
	 */
	static public void selectDevicesByName(String parentName, DeviceTemplate.Type deviceType, String instName, boolean add) {
		Db db = OrbitApp.getCurDb();

		Device p = null;
		// The parent must match the name exactly and the first match wins. The child pattern uses
		// find, so it may match any part of a name.
		for ( Device d : db.getObjects(Device.class)) {
			String name = d.getName();
			if ( name == null )
				continue;
			if ( name.equals(parentName)) {
				p = d;
				break;
			}
		}

		if ( p == null ) {
			return;
		}
		Selection s = Design.getSelection(db);
		Pattern pattern = Pattern.compile(instName);
		for (Device d : p.getDescendantsOfType(deviceType, true)) {
			String name = d.getName();
			if ( name == null )
				continue;
			if ( pattern.matcher(name).find()) {
				if ( add ) {
					s.add(d);
				} else {
					s.remove(d);
				}
			}
		}
	}

	/**
	 * Selects an instance of objects that are of the clazzName and match the instName pattern
	 * If add is true it will be selected and if add is false it will be unselected
	 *
	 * @param clazzName the class name which an object instance must be an instance of
	 * @param instName the name that the object instance must match
	 * @param add true if it should be selected, false if unselected
	 */
	static public void selectByName(String clazzName, String instName, boolean add) {
		Db db = OrbitApp.getCurDb();
		DbClass clazz = db.getDbClass(clazzName);
		if ( clazz == null ) {
			ALog.logWarn("There are no "+clazzName+" in this design");
			return;
		}

		Selection s = Design.getSelection(db);
		Pattern pattern = Pattern.compile(instName);
		for ( DbObject oC : clazz.getInstances()) {
			String name = (String) oC.getValue("name");
			if ( name == null )
				continue;
			// find is used, so "IO" also selects "XIO1".
			if ( pattern.matcher(name).find()) {
				if ( add ) {
					s.add(oC);
				} else {
					s.remove(oC);
				}
			}
		}
	}

	/**
	 * Selects a device with a particular keyStr or removes it from being a selection
	 *
	 * @param deviceKeyStr the key string of the device that you wish to select
	 * @param value true if it should be selected, false if unselected
	 */
	static public void selectDevice(String deviceKeyStr, boolean value) {
		Db db = OrbitApp.getCurDb();
		Selection s = Design.getSelection(db);
		Device d = db.getByKeyStr(Device.class, deviceKeyStr);
		if ( d == null ) {
			ALog.logWarn("Device " + deviceKeyStr + " does not exist." );
			return;
		}
		if ( value ) {
			s.add(d);
		} else {
			s.remove(d);
		}
	}

	/**
	 * Selects the devices of a particular type that are under the device with the parent name
	 *
	 * @param parentName the name of the device whose descendants are selected
	 * @param deviceType the type of the devices to select
	 */
	static public void selectDevicesOfType(String parentName, DeviceTemplate.Type deviceType) {
		Db db = OrbitApp.getCurDb();

		Device p = Device.getADeviceByName(db, parentName);
		if ( p == null ) {
			ALog.logError("There is no Device '%s'.", parentName);
			return;
		}

		Selection ss = Design.getSelection(db);
		for (Device d : p.getDescendantsOfType(deviceType, true)) {
			ss.add(d);
		}

	}

	/**
	 * Move a device to a particular location on the board with a location
	 *
	 * @param devicePathString the exact path of the device that you wish to move
	 * @param x the x-coordinate to the location where you want to move to
	 * @param y the y-coordinate to the location where you want to move to
	 */
	static public void moveDevice(String devicePathString, long x, long y) {
		moveDevice(devicePathString, x, y, null, null, false, false, false, false);
	}

	/**
	 * Same as moveDevice(devicePathString, x, y, rotate, mirror, smartAlign, obsAvoidance, dropCenter, false, false, true) :-
	 * Moves the device with the devicePathString to the location with the given rotation and mirror,
	 * with extra options such as the smart alignment and center placing.
	 *
	 * @param devicePathString the path of the device to move
	 * @param x the x-coodinate of the location you want to move to
	 * @param y the y-coodinate of the location you want to move to
	 * @param rotate the rotation angle at which an object is rotated
	 * @param mirror whether or not to mirror or flip the location
	 * @param smartAlign true if you wish to smart align otherwise false
	 * @param obsAvoidance not used
	 * @param dropCenter true if the device should be centered in its new parent
	 */
	static public void moveDevice(String devicePathString, long x, long y, Float rotate, Boolean mirror, boolean smartAlign, boolean obsAvoidance, boolean dropCenter) {
		moveDevice(devicePathString, x, y, rotate, mirror, smartAlign, obsAvoidance, dropCenter, false, false, true);
	}

	/**
	 * Same as moveDevice(devicePathString, localX, localY, rotate, mirror, false, false, false, false, true, true) :
	 * Moves a given device name to a new location given by localX and localY. All other parameters are dependent on rotations and mirroring.
	 * @param devicePathString the path of the device to move
	 * @param localX the local x-coordinate of a specific place you want to move the devicePathString to
	 * @param localY the local y-coordinate of a specific place you want to move the devicePathString to
	 * @param rotate the rotation of the new location
	 * @param mirror true if you want the location of the object to be a mirror, false otherwise
	 */
	static public void moveDevice(String devicePathString, long localX, long localY, Float rotate, Boolean mirror) {
		moveDevice(devicePathString, localX, localY, rotate, mirror, false, false, false, false, true, true);
	}

	/**
	 * Same as :
	 * moveDevice(devicePathString, x, y, rotate, mirror, smartAlign, obsAvoidance, dropCenter, dieOk, false, true);
	 *
	 * Same as moveDevice with localMove = false
	 */
	static public void moveDevice(String devicePathString, long x, long y, Float rotate, Boolean mirror, boolean smartAlign, boolean obsAvoidance, boolean dropCenter, boolean dieOk) {
		moveDevice(devicePathString, x, y, rotate, mirror, smartAlign, obsAvoidance, dropCenter, dieOk, false, true);
	}

	/**
	 * Same as :
	 * moveDevice(devicePathString, x, y, rotate, mirror, smartAlign, obsAvoidance, dropCenter, dieOk, localMove, true);
	 *
	 * Same as moveDevice but with allowHierarchyChange = true
	 */
	static public void moveDevice(String devicePathString, long x, long y, Float rotate, Boolean mirror, boolean smartAlign, boolean obsAvoidance, boolean dropCenter, boolean dieOk, boolean localMove) {
		moveDevice(devicePathString, x, y, rotate, mirror, smartAlign, obsAvoidance, dropCenter, dieOk, localMove, true);
	}

	/**
	 * Sets a device in a design to a particular location, orientation and mirror.
	 *
	 * @param devicePathString the name of the device in the design
	 * @param x the x-coordinate to move the device to
	 * @param y the y-coordinate to move the device to
	 * @param rotate the rotation at which the device will be set
	 * @param mirror set where there is a mirror image
	 * @param smartAlign align device with its neighborhoods
	 * @param obsAvoidance not used
	 * @param dropCenter true if the device should be centered in its new parent
	 * @param dieOk return the parent even if it is a die
	 * @param localMove if true, x and y are local coordinates in the current parent
	 * @param allowHierarchyChange if true, then device may be placed inside of another substrate and have its position and orientation adjusted
	 */
	static public void moveDevice(String devicePathString, long x, long y, Float rotate, Boolean mirror, boolean smartAlign, boolean obsAvoidance, boolean dropCenter, boolean dieOk, boolean localMove, boolean allowHierarchyChange) {
		// Order matters here: mirror and rotation are applied first, then the location, then any
		// change of parent with its compensation, then the optional neighbour alignment and
		// centering, and last the placed flag. Each later step reads the device state left by the
		// earlier ones.
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(OrbitApp.getCurDb(), devicePathString);
		if (devicePath == null) {
			ALog.logWarn(DEVICE_PATH_WARNING_MSG, devicePathString);
			return;
		}

		Device d = devicePath.getLast();
		if ( d == null ) {
			ALog.logWarn("Device '%s' does not exist", devicePathString);
			return;
		}
		if ( d.getIsFixed() ) {
			ALog.logWarn("Device "+devicePathString+" is fixed");
			return;
		}

		// A top level device has no parent device. In that case the old parent template is the
		// Design itself, so the personality and hierarchy tests below always have a template to
		// compare.
		DevicePath parentPath = devicePath.getParent();
		Device devOldParent =  parentPath.getLast();
		DeviceTemplate tmpltOldParent;

		if (devOldParent  == null) {
			tmpltOldParent = Design.getDesign(db);
		} else {
			tmpltOldParent = devOldParent.getTemplate();
		}

		// Flipped is toggled together with mirror so the two stay paired. A null mirror, or a
		// mirror equal to the current one, leaves both untouched, so calling this twice with the
		// same value does not flip the device back.
		if ( mirror != null ) {
			if ( d.getMirror() != mirror.booleanValue() ) {
				d.setFlipped( !d.getFlipped());
				d.setMirror(mirror);
			}
		}
		if ( rotate != null ) {
			d.setRotate(rotate);
		}
		// With localMove, x and y are already in the parent's frame. Otherwise they are world
		// coordinates and are mapped through the inverse of the parent path's transform. For
		// example, a parent shifted by (1000, 0) with no rotation turns world (1500, 200) into
		// local (500, 200).
		if ( localMove ) {
			d.moveTo(x, y);
		}
		else {
			AffineTransform t = devicePath.getParent().getTransform();
			AffineTransform tI = ATransformUtil.inverse(t);
			APoint2D p = new APoint2D(x,  y);
			APoint2D o = p.transform(tI);
			d.moveTo(o.getX(), o.getY());
		}

		// Without allowHierarchyChange the parent path is kept. The new template then equals the
		// old one and only the contact check below runs.
		DevicePath newParentPath = devicePath.getParent();
		if (allowHierarchyChange) {
			newParentPath = Device.potentialNewSubstrateAt(devicePath, dieOk);
		}

		// A null result from potentialNewSubstrateAt means nothing better was found. It is treated
		// as staying in the old parent, never as moving to the top.
		DeviceTemplate tmpltNewParent = newParentPath == null? tmpltOldParent : newParentPath.getDeviceTemplate();
		// A device whose current parent is a personality never changes parent, even if the drop
		// point lies over another substrate.
		boolean myParentIsAPersonality = tmpltOldParent.getType() == DeviceTemplate.Type.PERSONALITY;

		// The device is re-parented first. The new path is then built so that its absolute
		// rotation and mirror can be compared with the old path's.
		if( tmpltNewParent != tmpltOldParent && !myParentIsAPersonality ) {
			d.setParent(newParentPath.getLast(), false);
			DbExplorerPanel.refreshAll();
			DevicePath newPath = new DevicePath(newParentPath, d);
			float myOldAbsRot = devicePath.getRot();
			boolean myOldAbsMirror = devicePath.getMirror();

			float newParentRot = newPath.getRot();
			boolean myParentMirror = newPath.getMirror();

			// The local rotation is reduced by the rotation gained through the new parent, so the
			// world rotation stays as it was. For example, an old absolute 90 and a new path
			// rotation of 180 take 90 off the local rotate value.
			float deltaRot = newParentRot - myOldAbsRot;
			boolean deltaMirror = myOldAbsMirror != myParentMirror;

			d.setRotate(d.getRotate()-deltaRot);
			// The mirror flips only when the old absolute mirror and the new path's mirror differ.
			// Two mirrors in a row cancel, so no change is needed then.
			if( deltaMirror ) {
				d.setMirror(!d.getMirror());
			}

			// The local position set above was computed in the old parent's frame. For a world
			// move, the same world x and y are resolved again against the new parent.
			if( !localMove ) {
				Device.reparentPosition( d.getKeyStr(), newParentPath.toString(), x, y);		
			}

			// From here on the steps must see the device under its new parent, so the path is
			// replaced.
			devicePath = newPath;
		} else {
			Device.checkContactOfSubstrateInstance( devicePath, true );
		}

		if ( smartAlign ) {
			Device.alignMeToNeighborhood(devicePath);
		}

		// Centering uses RoomFinder only when there is a real parent device. With no new parent
		// path the device is dropped at local (0, 0) instead. When the parent is unchanged,
		// newParentPath still holds the old parent, so the device is centered there.
		if ( dropCenter && newParentPath != null) {
			if (newParentPath.getLast() != null) {
				RoomFinder.findCenter(devicePath);
			}
		}
		if (dropCenter && newParentPath == null) {
			d.moveTo(0, 0);
		}

		// The unplace queues are rebuilt only when this call turns an unplaced device into a
		// placed one. Moving an already placed device skips that work.
		if ( !d.getIsPlaced()) {
			d.setIsPlaced(true);
			Device.scheduleManageAllUnplaceQs( d.getDb());
		}
	}

	/**
	 * Toggles the mirror of a device and moves it so that the center of its bounding box
	 * stays where it was.
	 * @param devicePathString unique path name of a device in the design.
	 */
	static public void flipDeviceInPlace(String devicePathString) {
		// The old bounding box is taken before the flip. It is the reference point the device is
		// moved back to.
		Db db = OrbitApp.getCurDb();
		final DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if (devicePath == null) {
			ALog.logWarn(DEVICE_PATH_WARNING_MSG, devicePathString);
			return;
		}

		Device d = devicePath.getLast();
		ARect oldBounds = d.getBB();
		// Hierarchy change is turned off so a flip can never move the device into another
		// substrate. The rotation passed is the path's absolute rotation.
		moveDevice(devicePathString, d.getLocX(), d.getLocY(), devicePath.getRot(), !d.getMirror(), false, false, false, true, false, false);
		ARect newBounds = d.getBB();
		// Mirroring moves the box about the device origin, so the shift is the old center minus
		// the new center. For example, an old center (100, 50) and a new center (80, 50) give a
		// move of (20, 0).
		APoint2D ds = new APoint2D(-(newBounds.centerX()-oldBounds.centerX()), -(newBounds.centerY()-oldBounds.centerY()));
		d.moveBy(ds);
		DbExplorerPanel.refreshAll();
	}

	/**
	 * For every selected device, name its DeviceTemplate DeviceName_T and its Substrate DeviceName_S,
	 * where DeviceName is the device's name.
	 */
	static public void updateSubTempNamesOfSelected() {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();

		for (Device d : s.get(Device.class)) {
			d.getTemplate().setName(d.getName() + "_T");
			d.getSubstrate().setName(d.getName() + "_S");
		}

		OrbitIO.getApp().zoomFitCurrentView();
	}

	/**
	 * Ungroups every selected device and clears the selection.
	 */
	static public void ungroupSelected() {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();

		for (Device d : s.get(Device.class)) {
			DevicePath path = d.getADevicePath();
			Device.unGroup(path);
		}

		s.clear();
		OrbitIO.getApp().zoomFitCurrentView();
	}

	/**
	 * When using this function, one unplaces all devices in the Design that were not fixed.
	 *
	 * Ex:
	 * If we had 5 devices, A,B,C,D and E, if B and E were fixed and we called this function,
	 * then A,C and D should all be unplaced.
	 */
	static public void unplaceUnFixed() {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		for (Device d: db.getObjects(Device.class)) {
			if ( d.getIsFixed()) {
				continue;
			}
			d.setIsPlaced(false);
			// Rotation and mirror are reset but the location is kept. Fixed devices are left
			// exactly as they are.
			ATransform t = new ATransform();
			t.setRotate(0);
			t.setMirror(false);
			d.setTransform(t);
		}
		// Unplace queues and bins are rebuilt once, after all devices are changed.
		Device.manageAllUnplaceQs();
		design.binAllDevices();
	}

	/**
	 * Same as unplaceUnFixed, but only for the selected devices. Selected fixed
	 * devices are skipped and a warning reports how many there were.
	 */
	static public void unplaceSelected() {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();

		int fixed = 0;
		// Selection contains is checked per device so that fixed ones can be counted and reported.
		for (Device d: db.getObjects(Device.class)) {
			if ( ! s.contains(d))
				continue;
			if ( d.getIsFixed()) {
				fixed++;
				continue;
			}
			d.setIsPlaced(false);
			ATransform t = new ATransform();
			t.setRotate(0);
			t.setMirror(false);
			d.setTransform(t);
		}

		if ( fixed > 0 ) {
			ALog.flogWarn("Cannot unplace %d devices because of fixed.", fixed );
		}
		Device.manageAllUnplaceQs();
		design.binAllDevices();
		OrbitIO.getApp().zoomFitCurrentView();
	}

	/**
	 * Removes all devices from the current selection.
	 */
	static public void unselectAll() {
		Db db = OrbitApp.getCurDb();
		Selection s = Selection.getCurrentSelectionForDb(db);
		// An empty selection returns early and skips the view refresh. Only devices are removed,
		// and other selected objects stay selected.
		if ( s.getCountTotal() == 0 )
			return;
		for (Device d: db.getObjects(Device.class)) {
			s.remove(d);
		}
		OrbitIO.getApp().refreshCurrentView(false);

	}

	/**
	 * Fixes or unfixes the selected devices. Only placed devices can be fixed;
	 * unfixing applies to all selected devices.
	 *
	 * @param fix true if the devices should be fixed, false if they should be unfixed
	 */
	static public void fixSelectedDevices(boolean fix) {
		Db db = OrbitApp.getCurDb();
		Selection s = Design.getSelection(db);
		for (Device d: s.get(Device.class)) {
			// Any device can be unfixed, but only placed devices can be fixed.
			if ( ! fix ) {
				d.setIsFixed(false);
				continue;
			} 
			if ( d.getIsPlaced() ) {
				d.setIsFixed(fix);
			}
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Renames a particular device with a given new name.
	 *
	 * @param oldName the name of the device that wants to be changed
	 * @param newName the new name that the user wants to assign to oldName's device
	 */
	static public void renameDevice(String oldName, String newName) {
		Db db = OrbitApp.getCurDb();
		Device d = Device.getADeviceByName(db, oldName);
		if ( d != null ) {
			d.setName(newName);
			// The short name is set too, so both names stay equal.
			d.setShortName(newName);
		}
	}

	/**
	 * Selects devices whose template name matches a pattern and unselects all others
	 *
	 * @param templateName the template name pattern
	 */
	static public void selectByTemplateName(String templateName) {
		Db db = OrbitApp.getCurDb();
		Pattern pattern = Pattern.compile(templateName);
		Selection s = Design.getSelection(db);
		for (Device d: db.getObjects(Device.class)) {
			DeviceTemplate template = d.getTemplate();
			String thisName = template.getName();
			// Devices whose template does not match are removed, so the selection ends up holding
			// only matching devices.
			if ( pattern.matcher(thisName).find()) {
				s.add(d);
			} else {
				s.remove(d);
			}
		}
	}

	/**
	 * Set the templates of all the selected devices to a particular device type
	 *
	 * @param t the type of a particular device
	 */
	static public void setDeviceTypeOfSelected( DeviceTemplate.Type t ) {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();
		for (Device d: db.getObjects(Device.class)) {
			if ( s.contains(d)) {
				DeviceTemplate template = d.getTemplate();
				template.setType(t);
			}
		}
	}

	/**
	 * Rotates a device in steps of 90 degrees.
	 *
	 * @param deviceKeyStr the key string of the device
	 * @param angle the rotation angle
	 */
	static public void rotate(String deviceKeyStr, int angle) {
		Db db = OrbitApp.getCurDb();
		Device d = db.getByKeyStr(Device.class, deviceKeyStr);
		if ( d != null ) {
			Rotater.orient90(d, angle);
		}
	}

	/**
	 * Gives a device its best rotation.
	 *
	 * @param deviceKeyStr the key string of the device
	 */
	static public void bestRotate(String deviceKeyStr) {
		Db db = OrbitApp.getCurDb();
		Device d = db.getByKeyStr(Device.class, deviceKeyStr);
		if ( d != null ) {
			Rotater.bestRotate(d);
		}
	}

	/**
	 * Removes all of the connections from a particular design.
	 */
	static public void removeConnections() {
		Db db = OrbitApp.getCurDb();
		Connection.removeAll(db);
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Gets the connection engine of a particular design and calls the method to create
	 * all connections within the engine. Rebuild connections that you might have deleted
	 * or not hooked up.
	 */
	static public void createConnections() {
		Db db = OrbitApp.getCurDb();
		HConnEngine ce = new HConnEngine(db);
		ce.createConnections();
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Connects the selected pins to the core device if only one device is selected
	 */
	static public void connectIOToCore() {
		// Allow one selected device
		Selection s = Design.getSelection(OrbitIO.getCurDb());
		Device d = null;
		int i = 0;
		// All selected devices are counted, not just the first, so the check below can refuse more
		// than one.
		for (Device selDev : s.get(Device.class)) {
			if(d == null) {
				d = selDev;
			}
			i++;
		}
		if(i != 1) {
			ALog.logError(i + " device were selected. Please select one and only one device.");
			return;
		}
		// Connects the core to IO
		String corePath = d.getADevicePath().toString();
		String pinPrefix= "macpad_";
		String netPrefix = "net_";
		for ( PinInstance p : s.get(PinInstance.class) ) {
			DevicePath pdp = p.getDevice().getADevicePath();
			Net net = p.getNet();
			String pinName = p.getName();
			String netName;
			// A pin on the unused net gets a net named "net_" plus the pin name. Otherwise the
			// pin's topmost net name is reused. The core pin is "macpad_" plus the same pin name.
			if ( net.isUnused() ) {
				netName = netPrefix+pinName;
			} else {
				Net topNet = NetMap.getTopmostNet(net, pdp);
				netName = topNet.getName();
			}
			NetCmd.connect( pdp.toString(), pinName, corePath, (pinPrefix+pinName), (netName) );
		}
	}

	/**
	 * Remove all connections from the current selection.
	 */
	static public void unselectAllConnections() {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();
		for (Connection c: db.getObjects(Connection.class)) {
			s.remove(c);
		}
	}

	/**
	 * Selects the connections whose ports are selected.
	 * @param both true if both ports must be selected, false if one is enough
	 */
	static public void selectConnectionOfSelectedPorts(boolean both) {
		Db db = OrbitApp.getCurDb();
		Selection s = Design.getSelection(db);
		for (Connection c: db.getObjects(Connection.class) ) {
			PinInstance portA = c.getPortA();
			PinInstance portB = c.getPortB();
			boolean selectThisOne = false;
			if ( both ) {
				selectThisOne = s.contains(portA) && s.contains(portB);
			} else {
				selectThisOne = s.contains(portA) || s.contains(portB);
			}
			if ( selectThisOne ) {
				s.add(c);
			}	
		}

		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Fixes or unfixes the selected pins.
	 *
	 * @param fix true if fixed, false if not
	 */
	static public void fixSelectedPorts(boolean fix) {
		Selection s = Design.getSelection(OrbitIO.getCurDb());
		for ( PinInstance p : s.get(PinInstance.class) ) {
			p.fixed(fix);
		}
		OrbitIO.getApp().refreshCurrentView(false);	
	}

	/**
	 * Select all of the pins of a particular device's key. This function will also cause
	 * the selected pins to turn green just like selectPortsOf(device)
	 *
	 * @param devKey unique key of a particular device
	 * @see selectPortsOf( Device)
	 */
	static public void selectPortsOf(String devKey) {
		Db db = OrbitApp.getCurDb();
		Device device= db.getByKeyStr(Device.class, devKey);
		selectPortsOf(device);
	}

	/**
	 * Selects all of the pins of a particular device and its descendants.
	 *
	 * @param device device that the user wants to select pins for
	 */
	static public void selectPortsOf(Device device) {
		if ( device == null )
			return;
		Db db = device.getDb();
		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();
		IterableIterator<PinInstance> ports = device.getPins();
		while ( ports.hasNext()) {
			PinInstance port = (PinInstance) ports.next();
			s.add(port);
		}
		// Recursion follows the device hierarchy, so pins of all descendants are selected too.
		for (Device child : device.getChildren()) {
			selectPortsOf( child );
		}
	}

	/**
	 * A package substrate is created and assigned to a particular DeviceTemplate.
	 * The newly created Substrate will create a default layer and assign each pinTemplate's layer and type.
	 *
	 * @param devicePathString - A String pointing to a particular device. 
	 */
	static public void promotePackage(String devicePathString) {
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if (devicePath == null) {
			ALog.logWarn(DEVICE_PATH_WARNING_MSG, devicePathString);
			return;
		}

		DeviceTemplate dt = devicePath.getDeviceTemplate();
		Substrate newSub = Substrate.create(db, "synpackage", true);
		newSub.setSourceType(DeviceTemplate.SourceType.USER);
		dt.setType(DeviceTemplate.Type.PACKAGE);
		newSub.createDefaultLayers(DeviceTemplate.Type.PACKAGE);
		dt.setSubstrate(newSub);
		for ( PinTemplate pt : dt.getPins() ) {
			pt.setType(PinTemplate.Type.BALLPAD);
			for ( LayerShape ls : pt.getLayerShapes() ) {
				ls.setLayer(newSub.getBottomLayer());
			}
		}

		//and reassign towards the personalities
		PersonalityUI.assignBallsToPersonalities(devicePathString);
	}

	/**
	 * Select all of the pin instances of devices that are already selected. Ex: If
	 * 4 devices are selected in the canvas and each originally has 4 pins, then all 16 pins
	 * should turn green.
	 */
	static public void selectPinsOfSelectedDevices() {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();
		for ( DbObject o : s.getAll() ) {
			if ( o instanceof Device ) {
				Device d = (Device) o;
				IterableIterator<PinInstance> ports = d.getPins();
				while ( ports.hasNext()) {
					PinInstance port = (PinInstance) ports.next();
					s.add(port);
				}
			}
		}
	}

	/**
	 * Selects the pins of the selected devices whose nets are selected as well.
	 */
	static public void selectPinsOfSelectedNetsAndDevices() {
		Selection s = Design.getSelection(OrbitApp.getCurDb());

		for ( Device d : s.get(Device.class)) {
			IterableIterator<PinInstance> ports = d.getPins();

			while ( ports.hasNext()) {
				PinInstance port = (PinInstance) ports.next();
				Net net = port.getNet();
				if ( s.contains(net)) {
					s.add(port);
				}
			}
		}

	}
	/**
	 * Run selectPads with the given arguments
	 *
	 * @param selected true if it should be selected, false if not
	 * @see selectPads(String, DeviceTemplate.Type, PinTemplate.Type, boolean) for more information
	 */
	static public void selectBallPads(String deviceKey, boolean selected) {
		selectPads(deviceKey, DeviceTemplate.Type.PACKAGE, PinTemplate.Type.BALLPAD, selected);
	}

	/**
	 * Run selectPads with the given arguments
	 *
	 * @param selected true if it should be selected, false if not
	 * @see selectPads(String, DeviceTemplate.Type, PinTemplate.Type, boolean) for more information
	 */
	static public void selectWirebondPads(String deviceKey, boolean selected) {
		selectPads(deviceKey, DeviceTemplate.Type.DIE, PinTemplate.Type.WIREBONDPAD, selected);
	}

	/**
	 * Run selectPads with the given arguments
	 *
	 * @param selected true if it should be selected, false if not
	 * @see selectPads(String, DeviceTemplate.Type, PinTemplate.Type, boolean) for more information
	 */
	static public void selectBumpPads(String deviceKey, boolean selected) {
		selectPads(deviceKey, DeviceTemplate.Type.DIE, PinTemplate.Type.BUMPPAD, selected);
	}

	/**
	 * Selects the pads of a device's type and Type within a certain pin template
	 *
	 * @param deviceKey unique key of device that user wants to select
	 * @param devType the type of the device that the pads must match with
	 * @param padType the type of the pad that the pads must match with
	 * @param selected true if it should be selected, false if not
	 */
	static protected void selectPads(String deviceKey, DeviceTemplate.Type devType, PinTemplate.Type padType, boolean selected) {
		Db db = OrbitApp.getCurDb();

		Device device = db.getByKeyStr(Device.class, deviceKey);
		// The device itself must be of devType. Its descendants are scanned whatever their type.
		if ( device == null || device.getTemplate().getType() != devType  )
			return;

		Selection s = Design.getSelection(db);
		List<Device> meAndDescendants = device.meAndDescendants();
		for ( Device d : meAndDescendants ) {
			for ( PinInstance port : d.getPins() ) {
				PinTemplate dtp = port.getPinTemplate();
				if ( dtp.getType() == padType ) {
					if ( selected ) {
						s.add(port);
					} else {
						s.remove(port);
					}
				}
			}
		}
	}

	/**
	 * Selects the connections whose first port's net name matches the pattern and unselects the others.
	 * @param netName the net name pattern
	 */
	static public void selectConnectionByNet(String netName) {
		Pattern pattern = Pattern.compile(netName);

		Db db = OrbitApp.getCurDb();
		Selection s = Design.getSelection(db);

		for ( Connection c : db.getObjects(Connection.class)) {
			// Only the A end's net is matched.
			PinInstance port = c.getPortA();
			Net net = port.getNet();
			String myName = net.getName();
			if ( pattern.matcher(myName).find()) {
				s.add(c);
			} else {
				s.remove(c);
			}
		}
		OrbitIO.getApp().refreshCurrentView(false);

	}

	/**
	 * All of the nets that match a particular pattern will be deleted.
	 *
	 * @param netName pattern to match for net names to be deleted
	 */
	static public void deleteNetsWithPattern(String netName) {
		Db db = OrbitApp.getCurDb();
		Pattern pattern = Pattern.compile(netName);
		HashSet<Net> toBeDeleted = new HashSet<>();
		for (Net n : db.getObjects(Net.class)) {
			String name = n.getName();
			if ( name == null )
				continue;
			if ( pattern.matcher(name).find()) {
				toBeDeleted.add(n);
			}
		}

		ALog.logInfo("Deleting "+toBeDeleted.size()+" nets");
		for ( Net n : toBeDeleted ) {
			n.deleteFromDb();
		}
	}

	/**
	 * Selects the nets whose name matches a pattern, together with the connections and
	 * ports on such nets.
	 *
	 * @param netName pattern to match net names with
	 */
	static public void selectNet(String netName) {
		Db db = OrbitApp.getCurDb();
		Pattern pattern = Pattern.compile(netName);
		Selection s = Design.getSelection(db);
		for (Net n : db.getObjects(Net.class)) {
			String name = n.getName();
			if ( name == null )
				continue;
			if ( pattern.matcher(name).find()) {
				s.add(n);
			}
		}

		for (Connection c : db.getObjects(Connection.class)) {
			PinInstance p = c.getPortA();
			Net net = p.getNet();
			String name = net.getName();
			// Both ends are checked, so a connection is selected when either end's net matches,
			// along with that end's pin.
			if ( name != null && pattern.matcher(name).find()) {
				s.add(c);
				s.add(p);
			}

			p = c.getPortB();
			net = p.getNet();
			name = net.getName();
			if ( name != null && pattern.matcher(name).find()) {
				s.add(c);
				s.add(p);
			}
		}
	}

	/**
	 * Creates a parent for a certain personality by using the name of the particular personality.
	 *
	 * @param pName the personality name to use to match the personality
	 */
	static public void makePersonalityParent(String pName) {
		Db db = OrbitApp.getCurDb();
		for (Personality p : db.getObjects(Personality.class)) {
			if ( p.getName().equals(pName)) {
				p.createParent(null);
			}
		}
	}

	/**
	 * Creates nets on the parent template for the child's nets whose name contains the expression.
	 *
	 * @param childPathString path string of the child
	 * @param expression text that the net name must contain, ignoring case
	 * @param prefix prefix to the net's name
	 */
	static public void addNetsToParent(String childPathString, String expression, String prefix) {
		Db db = OrbitApp.getCurDb();
		DevicePath childPath = DevicePath.fromString(db, childPathString);
		if ( childPath != null ) {
			DevicePath parentPath =  childPath.getParent();
			DeviceTemplate pt =  parentPath.getDeviceTemplate();
			for ( Net n : childPath.getLast().getTemplate().getNets() ) {
				String eLower = expression.toLowerCase();
				if ( n.getName().toLowerCase().contains(eLower)) {
					Net.create(pt, prefix+n.getName());
				}
			}
		}
	}

	/**
	 * Gives every package device that shares a substrate with an earlier package its own new substrate.
	 */
	static public void postUPDRead() {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		design.binAllDevices();

		ArrayList<Substrate> subFound = new ArrayList<>();

		ArrayList<Device> candidates = new ArrayList<>();
		for (Device d :db.getObjects(Device.class)) {

			if ( d.getTemplate().getType() == DeviceTemplate.Type.PACKAGE ) {
				candidates.add(d);

				// The first package seen with a substrate keeps it. Any later package on the same
				// substrate gets a new empty one named after the device.
				if ( !subFound.contains(d.getSubstrate())) {
					subFound.add(d.getSubstrate());
				} else {
					String name = d.getName()+"Sub";
					Substrate cloneSubstrate = Substrate.create( db, name);
					d.getTemplate().setSubstrate(cloneSubstrate);
				}
			}
		}
	}

	/**
	 * With a few inputs, you can create a device instance on the canvas.
	 * After calling the method, the new device instance should show up on the canvas at coordinates 0,0.
	 *
	 * @param name String representation of the device's name
	 * @param templateKeyStr unique key of the new DeviceTemplate
	 */
	static public void instatiateDevice( String name, String templateKeyStr ) {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		DeviceTemplate dt = db.getByKeyStr(DeviceTemplate.class, templateKeyStr);
		if ( dt == null ) {
			ALog.logError("Unable to find template with key '%s'.", templateKeyStr);
			// The assert only fires when assertions are enabled. The return handles the case when
			// they are not.
			assert(false);
			return;
		}

		Device d = Device.create( name, dt, design);
		// New devices start at the origin and unplaced, and are then queued and binned like other
		// unplaced devices.
		d.moveTo(0, 0);
		d.setIsPlaced(false);
		Device.manageAllUnplaceQs();
		design.binAllDevices();

		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Setting a placement grid for snapping for a substrate.
	 *
	 * @param devicePathString string representation of the device path 
	 * @param x grid spacing along x in user units
	 * @param y grid spacing along y in user units
	 */
	static public void setPlacementGrid(String devicePathString, double x, double y) {
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logInfo(devicePathString+" is not a device");
			return;
		}
		Unit unit = Design.getUnit(db);
		Device device = devicePath.getLast();

		Substrate s = device.getSubstrate();
		AGrid g = new AGrid();
		long dx = unit.fromUser(x);
		long dy = unit.fromUser(y);
		g.setDelta(dx, dy);
		ARect srcBounds = device.getTemplate().getBounds(true).getBounds();
		// The grid origin is the lower left of the template bounds, so snapping lines up with the
		// template edge.
		g.setOrigin(srcBounds.left(), srcBounds.bottom());
		NamedGrid ng = NamedGrid.get(s, "Device Grid");
		if (ng == null) {
			NamedGrid.create(s, "Device Grid", g);
		} else  {
			ng.setGrid(g);
		}

	}

	/**
	 * Add a new layer to the desired device path's substrate
	 *
	 * @param devicePathString string representation of the device path
	 * @param layerName name of the layer
	 */
	static public void addLayer(String devicePathString, String layerName) {
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logError("'%s' is not a valid device path", devicePathString);
			return;
		}
		Device device = devicePath.getLast();
		Substrate s = device.getSubstrate();
		Layer.create(s, layerName);
	}

	/**
	 * Groups nets that share a base name with the p and n suffixes into diff pair personalities
	 * with a match-length constraint, and selects their nets and pins.
	 *
	 * @param devicePathString a string representation of the device path of the final device
	 * @param pSuffix name of the positive net's suffix
	 * @param nSuffix name of the negative net's suffix
	 */
	static public void makeDiffPairs(String devicePathString, String pSuffix, String nSuffix) {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);

		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logError("'%s' is not a valid device path", devicePathString);			return;
		}

		Selection selection = design.getCurSelection();
		Device device = devicePath.getLast();
		DeviceTemplate t = device.getTemplate();
		AHashCollection<String, Net> hc = new AHashCollection<>();
		for ( Net n : t.getNets() ) {
			String name = n.getName();
			// The base name is the name with the suffix removed. With suffixes "_P" and "_N",
			// "CLK_P" and "CLK_N" both give "CLK". A name ending in both suffixes is added under
			// both bases.
			if ( name.endsWith(pSuffix)) {
				String baseName = name.substring(0,  name.lastIndexOf(pSuffix));
				hc.add(baseName, n);
			}
			if ( name.endsWith(nSuffix)) {
				String baseName = name.substring(0,  name.lastIndexOf(nSuffix));
				hc.add(baseName, n);
			}
		}

		for ( String baseName : hc.keySet() ) {

			LinkedList<Net> nets = (LinkedList<Net>) hc.get(baseName);

			// Only base names with exactly two nets form a pair. A single net or three or more are
			// left alone.
			if ( nets.size() != 2 )
				continue;
			for ( Net n : nets) {
				// The personality is shared by both nets of a pair. The color and match-length
				// constraint are set only when it is first created.
				Personality netPersonality = Personality.getOrCreate(t, Personality.Type.NET, baseName, 
						newPers -> {
							newPers.setColor(AUtil.colorFromString(Personality.nextColor()) );
							Constraint.getOrCreate( newPers, Constraint.NET_MATCHLENGTH, true);
						});
				n.assignToPersonality(netPersonality, null);

				selection.add(n);
				for ( PinInstance dp : n.getPinInstances() ) {
					selection.add(dp);
				}
			}
		}
	}

	/**
	 * Deletes the pin instances below the given device path whose pin template has zero width or zero height.
	 *
	 * @param devicePathString string representation of the device path
	 */
	static public void removeZeroWidthPads(String devicePathString) {

		DevicePath devicePath = DevicePath.fromString(OrbitApp.getCurDb(), devicePathString);

		for ( DevicePath child : devicePath.getDescendants()) {
			ArrayList<PinInstance> toBeRemoved = new ArrayList<>();
			for ( PinInstance dp : child.getLast().getPins()) {
				PinTemplate dtp = dp.getPinTemplate();
				if ( dtp.getBounds().width() == 0 || dtp.getBounds().height() == 0) {
					toBeRemoved.add(dp);
				}
			}
			for ( PinInstance dp : toBeRemoved ) {
				dp.deleteFromDb();
			}
		}
	}

	/**
	 * Moves every selected device to the other side: bottom side devices go to the top and
	 * the others go to the bottom.
	 */
	static public void flipSideOfSelectedDevices() {
		Selection s = Design.getSelection(OrbitApp.getCurDb());
		for (Device d : s.get(Device.class)) {
			if ( d.isOnBottomSide() ) {
				d.placeOnTopSide();
			} else {
				d.placeOnBottomSide();
			}
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Moves the pad shapes of all pins below the device path from one layer to another.
	 * An empty layer name is passed on as no layer.
	 *
	 * @param devicePathString string representation of the device path of the final device
	 * @param fromLayerName String representation of the original layer
	 * @param toLayerName String representation of the final layer 
	 */
	static public void movePadsToLayer(String devicePathString, String fromLayerName, String toLayerName) {


		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logError("'%s' is not a valid device path", devicePathString);
			return;
		}

		Device device = devicePath.getLast();
		Substrate s = device.getSubstrate();

		Layer fromLayer = null;
		// An empty from or to name stands for no layer and is passed on as null. A name that is
		// not empty must name a real layer.
		if ( ! fromLayerName.isEmpty()) {
			fromLayer = s.getLayer(fromLayerName);
			if ( fromLayer == null ) {
				ALog.logError(fromLayerName+" is not a layer");
				return;
			}
		}
		Layer toLayer = null;
		if ( ! toLayerName.isEmpty()) {
			toLayer = s.getLayer(toLayerName);
			if ( toLayer == null ) {
				ALog.logError(toLayerName+" is not a layer");
				return;
			}
		}
		for ( DevicePath child : devicePath.getDescendants()) {
			for ( PinInstance dp : child.getLast().getPins()) {
				PinTemplate dtp = dp.getPinTemplate();
				dtp.moveLayerShape(fromLayer, toLayer);
			}
		}
	}

	/**
	 * Logs the length skew of every match-length diff pair on the device and the average skew.
	 */
	static public void diffPairReport(String devicePathString, String fileName, String layerName) {
		Db db = OrbitApp.getCurDb();
		Unit unit = Design.getUnit(db);
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logError("'%s' is not a valid device path", devicePathString);
			return;
		}

		Device device = devicePath.getLast();
		Substrate s = device.getSubstrate();

		Layer layer = layerName.isEmpty() ? null : s.getLayer(layerName);
		if ( ! layerName.isEmpty() && layer == null) {
			ALog.logInfo(layerName+" is not a layer");
			return;
		}

		ArrayList<Personality> diffPairs = new ArrayList<>();
		for ( Net net : device.getNets() ) {
			Personality p = net.getPersonality();
			if (p != null) {
				Boolean matchLength =  (Boolean) Constraint.getValue(db, p, Constraint.NET_MATCHLENGTH);
				// A personality is listed once, however many of its nets are on the device. The
				// list is sorted so that the report order is stable.
				if ( matchLength != null && matchLength && !diffPairs.contains(p)) {
					diffPairs.add(p);

				}
			}
		}
		long skewSum = 0;
		int skews = 0;
		Collections.sort(diffPairs);
		for ( Personality personality : diffPairs) {
			ArrayList<Net> netsInPersonality = new ArrayList<>();
			ArrayList<Long> lengthsOfNetsInPersonality = new ArrayList<>();

			// Only objects of the personality that sit on this exact device path are measured, so
			// each pair gets its lengths from this device alone.
			personality.getObjects()
			.filter(hi -> ((DevicePath)hi .first).equals(devicePath))
			.forEach(hi -> {
				Net n = (Net)hi.second;
				netsInPersonality.add(n);
				long l=0;
				PinInstance dpLast = null;
				for ( PinInstance dp : NetMap.getConnectedPorts(n, devicePath)) {
					// Pins without a shape on the layer are skipped. The first pin that has one
					// becomes the point every later pin is measured from. A connecting wire's
					// length is used when there is one, and the straight distance otherwise.
					if ( dp.hasShapeOnLayer(layer)) {
						if ( dpLast == null) {
							dpLast = dp;
							continue;
						}
						//check to see if these two are connected.
						Wire w = Wire.connects(dp, dpLast);
						if ( w != null ) {
							l += w.getLength();
						} else {
							l += dp.getLoc().distance(dpLast.getLoc());
						}
					}
				}
				lengthsOfNetsInPersonality.add(l);
			});

			// The skew is the difference of the first two lengths. Each listed personality must
			// therefore have at least two nets on devicePath.
			long skew = Math.abs(lengthsOfNetsInPersonality.get(0) - lengthsOfNetsInPersonality.get(1));
			double skewUser = unit.toUser(skew);

			skewSum += skew;
			skews++;

			ALog.logInfo(personality.getName()+" skew "+skewUser);
		}
		if ( skews > 0 ) {
			// The average is taken in internal units with integer division before conversion. For
			// example, skews of 3 and 4 average to 3.
			ALog.logInfo("Avg. skew of "+skews+" diff pairs is "+unit.toUser(skewSum/skews));
		}

	}

	/**
	 * Sets the net of every selected pin instance to the unused net of its device template.
	 * @see Net
	 */
	static public void removeNetsOnSelectedPins() {
		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();
		for ( PinInstance dp : s.get(PinInstance.class)) {
			dp.setNet(dp.getDeviceTemplate().getNetUnused());
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Reads a csv file whose first column is a net name and whose other columns are pin properties.
	 * For every pin of the device that is connected to the named net, the properties are set
	 * to the values read from the file.
	 *
	 * @param devicePathString uniquely identifies the device in the design
	 * @param fileName name of the file of pinproperties to read in
	 */
	static public void importPinProperties(String devicePathString, String fileName) {
		Db db = OrbitApp.getCurDb();

		DevicePath dp = DevicePath.fromString(db, devicePathString);
		if ( dp == null ){
			ALog.logError(devicePathString+" does not exist");
			return;
		}

		try {
			CSVDOMParser parser = new CSVDOMParser(true, null);
			parser.setDataSepExpression(",");
			CSVDocument doc = parser.parse(fileName);

			int changed = 0;
			String [] attr = doc.getAttributeNames();
			// Header names have their spaces stripped before lookup, so "Net Name" is read as
			// column "NetName". The first column is always the net.
			String netNameColumn = attr[0].replace(" ", "");

			DeviceTemplate devTemp = dp.getDeviceTemplate();
			for ( int i = 0; i < doc.getItemCount(); i++ ) {

				String netName = doc.getItemValue(i, netNameColumn);
				if ( netName == null || netName.isEmpty()) {
					continue;
				}
				Net n = devTemp.getNet(netName);
				if ( n == null ) {
					ALog.logInfo("Net "+netName+" does not exist on "+devicePathString);
					continue;
				}

				for ( HierInst<PortTemplate> hpt : NetMap.getConnectedHierPorts(dp, n)) {
					// Only ports on the device itself count, not ports of the same net deeper in
					// the hierarchy.
					if ( hpt.getPath().getLast() == dp.getLast()) {
						PinTemplate pinTemplate = hpt.second.getPinTemplate();

						boolean thisOneChanged = false;
						for ( int j = 1; j < attr.length; j++ ) {
							String propName = attr[j].replaceAll(" ", "");
							String pVal = doc.getItemValue( i, propName);
							String curVal = (String)pinTemplate.getValue(propName);
							// A property is written when it is new and non-empty, or when it
							// differs from the stored value. An empty cell does not create a
							// property. It does overwrite an existing value with the empty string.
							if ( curVal == null && !pVal.isEmpty() || curVal != null && !curVal.equals(pVal)) {
								pinTemplate.setValue(propName, pVal);
								thisOneChanged = true;
							}
						}
						// A pin is counted once, however many of its properties changed.
						if ( thisOneChanged ) {
							changed++;
						}
					}
				}
			}
			ALog.logInfo(changed +" pins have changed properties");
		} catch (CSVDOMParser.CSVDOMException e) {
			ALog.flogError("Error when parsing csv document '%s'.", fileName);
		}
	}

	/**
	 * Assigns all used nets of a device to the "main" personality, then reads a csv file of
	 * net and personality columns and assigns the named nets to the named personalities.
	 * @param devicePathString a device path which will represent a specific device
	 * @param fileName String representation of the file name
	 */
	static public void readConstraints( String devicePathString, String fileName ) {
		Db db = OrbitApp.getCurDb();

		DevicePath dp = DevicePath.fromString(db, devicePathString);
		DeviceTemplate devTemp = dp.getDeviceTemplate();
		// A newly created "main" net personality takes the color of the RDL personality named
		// "main" if there is one, and otherwise the next color in turn.
		Personality mainP = Personality.getOrCreate(devTemp, Personality.Type.NET, "main", 
				newPers -> newPers.setColor( ( Color ) 	 Personality.getPersonality(dp.getDeviceTemplate(),Personality.Type.RDL,"main")
						.map(Personality::getColor)
						.orElseGet(()-> AUtil.colorFromString(Personality.nextColor()) ))); 

		// Every used net starts in "main". The file then moves the listed nets to their named
		// personalities.
		dp.getLast().getTemplate().getNets().stream().filter( n -> !n.isUnused() )
		.forEach(n->n.assignToPersonality(mainP,dp));

		try {
			CSVDOMParser parser = new CSVDOMParser(true, null);
			// Fields may be split by commas or by any run of whitespace.
			parser.setDataSepExpression( ",|\\s+" );
			CSVDocument doc = parser.parse(fileName);
			for ( int i = 0; i < doc.getItemCount(); i++ ) {
				String nName = doc.getItemValue(i, "net");
				String pName = doc.getItemValue(i, "personality");

				Personality p = Personality.getOrCreate(devTemp, Personality.Type.NET, pName, 
						newP -> newP.setColor( AUtil.colorFromString(Personality.nextColor()) ));

				Color netPColor = p.getColor();

				Net net = Net.get( dp.getLast().getTemplate(), nName );
				if ( net != null ) {
					net.assignToPersonality(p, dp);

					List<HierPin> dpps = NetMap.getConnectedDevicePathPorts(net, dp);
					for ( HierPin dpp : dpps ) {
						// IO pads on a listed net also get an RDL personality of the same name and
						// color as the net personality.
						if ( dpp.getPinTemplate().getType() == PinTemplate.Type.IOPAD) {
							//map this relative to parent
							Personality pRDL = Personality.getOrCreate(devTemp, Personality.Type.RDL, pName, 
									newP -> newP.setColor( netPColor ));
							dpp.getPin().assignToRouteDefinition(pRDL);
						}
					}
				}
			}
		} catch (CSVDOMParser.CSVDOMException e) {
			ALog.flogError("Error while parsing the csv file '%s'.", fileName);
		}
	}

	/**
	 * Moves the child device to the world location of the parent device.
	 *
	 * @param child single device path that will be centered over the parent DevicePath
	 * @param parent parent tree to which the single child must center itself on
	 */
	static public void centerDeviceOnParent(String child, String parent) {
		Db db = OrbitApp.getCurDb();

		DevicePath childPath = DevicePath.fromString(db, child);
		if ( childPath == null ) {
			ALog.logWarn(child+" is not a valid path");
			return;	
		}
		DevicePath parentPath = DevicePath.fromString(db, parent);
		if ( parentPath == null ) {
			ALog.logWarn(parent+" is not a valid path");
			return;
		}		
		APoint2D cParent = parentPath.getLast().getWorldLoc(parentPath);
		moveDevice(child, cParent.getX(), cParent.getY(), 0f, false, false, false, true);
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * For the first IO pin of every pad device below the device path that has shapes on the from layer,
	 * creates a shape on the to layer as wide as the port's shapes on the from layer and one micron high,
	 * and selects the pin.
	 *
	 * @param devicePathString string representation of the device path
	 * @param fromLayerName the name of the layer whose shapes give the width
	 * @param toLayerlayerName the name of the layer on which the shapes are created
	 */
	static public void createGeomOnLayer(String devicePathString, String fromLayerName, String toLayerlayerName) {
		Db db = OrbitApp.getCurDb();

		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logError("'%s' is not a valid device path", devicePathString);
			return;
		}
		// Both layer names are required. Empty names return without a message.
		if ( toLayerlayerName.isEmpty() || fromLayerName.isEmpty() )
			return;
		Device die = devicePath.getLast();
		Substrate s = die.getSubstrate();
		Layer toLayer = s.getLayer(toLayerlayerName);
		if ( toLayer == null) {
			ALog.logError("'%s' is not a layer on '%s'", toLayerlayerName, s);
			return;
		}
		Layer fromLayer = s.getLayer(fromLayerName);
		if ( fromLayer == null) {
			ALog.logError("'%s' is not a layer on '%s'", fromLayerName, s);
			return;
		}
		Selection selection = Design.getSelection(db);
		for ( DevicePath child : devicePath.getDescendants()) {
			Device device = child.getLast();

			DeviceTemplate deviceTemplate = device.getTemplate();
			if ( deviceTemplate.getType() != DeviceTemplate.Type.PAD)
				continue;
			Set<PinTemplate> ioPorts = new HashSet<>(deviceTemplate.getIOPorts());

			for ( PinInstance dp : child.getLast().getPins()) {
				PinTemplate dtp = dp.getPinTemplate();
				if ( ! ioPorts.contains(dtp) )
					continue;

				PortTemplate portTemplate = dtp.getFirstPortTemplate();
				PadTemplate padTemplate = portTemplate.getPadTemplate();

				ARect rl = portTemplate.getBounds( fromLayer);
				//this port does not have shapes on the from layer
				if ( rl == null )
					continue;

				// The new rectangle is as wide as the port's shapes on the from layer, centered on
				// x = 0, and runs from y = 0 up to 1 micron.
				ARect newR = new ARect(-rl.width()/2, 0, rl.width()/2, Design.micronToInternal(db, 1.0));
				LayerShape.create(db,  toLayer, padTemplate, newR);

				selection.add(child, dp);
				// Only the first IO pin with shapes on the from layer is handled per pad device.
				break;
			}
		}
	}

	/**
	 * Logs every IO pin below the device path with a running number, its path, its name and the
	 * name of its net at the level of the first device in the path.
	 *
	 * @param devicePathString A string representation of a devicePath ensures that the design recognizes
	 * a particular path in its correct format.
	 */
	static public void createIOPadName(String devicePathString) {
		int numPorts = 0;
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logError("'%s' is not a valid device path", devicePathString);
			return;
		}
		for ( DevicePath child : devicePath.getDescendants()) {
			Device device = child.getLast();

			DeviceTemplate deviceTemplate = device.getTemplate();
			Set<PinTemplate> ioPorts = new HashSet<>(deviceTemplate.getIOPorts());

			for ( PinInstance dp : child.getLast().getPins()) {
				PinTemplate dtp = dp.getPinTemplate();
				if ( ! ioPorts.contains(dtp) )
					continue;

				
				Net currentNet = dp.getNet();
				// The net reported is the one at the template of the path's first device.
				Net topNet = NetMap.getNetAt(currentNet, child, devicePath.getFirst().getTemplate());
				ALog.logInfo(numPorts+" "+child.getString()+" "+dp.getName()+" "+topNet.getName());
				numPorts++;
			}
		}
	}

	/**
	 * Deletes the pin instances that have no pin template.
	 */
	static public void repair() {
		Db db = OrbitApp.getCurDb();
		for ( PinInstance dp : AUtil.linkedList(db.getObjects(PinInstance.class))) {
			if ( dp.getPinTemplate() == null ) {
				dp.deleteFromDb();
			}
		}
	}

	/**
	 * Sets the bounds of the device's template. Assign the x and y points passed
	 * to our bounds for the top right and bottom left corner.
	 * @param path the path requested to be adjusted
	 * @param x0 lower-most x coordinate of our path
	 * @param y0 lower-most y coordinate of our path
	 * @param x1 top-most x coordinate of our path
	 * @param y1 top-most y coordinate of our path
	 */
	static public void setBounds(String path, long x0, long y0, long x1, long y1) {
		DevicePath devicePath = DevicePath.fromString(OrbitApp.getCurDb(), path);
		if ( devicePath == null ) {
			return;
		}
		Device d = devicePath.getLast();
		DeviceTemplate dt = d.getTemplate();
		ARect r = new ARect(x0, y0, x1, y1);
		dt.setBounds(r);
	}

	/**
	 * Selects the pin with the largest geometry of every pad device below the start path.
	 * @param start string path to our start of our design
	 */
	static public void selectLargestePortOfIOPad(String start) {
		DevicePath devicePath = DevicePath.fromString(OrbitApp.getCurDb(), start);
		if ( devicePath == null ) {
			return;
		}

		Db db = OrbitApp.getCurDb();
		Design design = Design.getDesign(db);
		Selection selection = design.getCurSelection();

		for ( DevicePath child : devicePath.getDescendants() ) {
			if ( child.getLast().getType() != DeviceTemplate.Type.PAD )
				continue;
			DeviceTemplate dt = child.getLast().getTemplate();
			DeviceTemplate.PortShapeArea psa = dt.getPortWithLargestGeometry(null);
			if ( psa != null ) {
				PinTemplate dtp = psa.getPort();
				PinInstance dp = child.getLast().getAssociatedPinInstance(dtp);
				selection.add(dp);
			}
		}
	}

	/**
	 * Sets the net of every selected pin instance to the unused net of its device template.
	 * @see Net
	 */
	static public void SetPortToUnused(){
		Db db = OrbitApp.getCurDb();
		Selection s = Design.getSelection(db);
		for ( PinInstance p : s.get(PinInstance.class)) {
			p.setNet(p.getDeviceTemplate().getNetUnused());
		}
		OrbitIO.getApp().refreshCurrentView(false);	
	}

	/**
	 * Maps the bumps in the die based on their location in the tree of the device.
	 * @param dp our path to our original starting point for the tree-view of our design
	 *
	 */
	static public void mapBumpsToDie1(String dp){

		DevicePath devicePath = DevicePath.fromString(OrbitApp.getCurDb(), dp);

		if ( devicePath == null ) {
			return;
		}

		Substrate s = devicePath.getSubstrate();
		DevicePath pathToDie = devicePath.pathToParent(s);
		DeviceTemplate dieTemplate = pathToDie.getFirst().getTemplate();
		int numSet = 0;
		for ( DevicePath child : pathToDie.getDescendants() ){
			Device device = child.getLast();
			DeviceTemplate t = device.getTemplate();
			for ( PinInstance pi : device.getPins() ){
				PinTemplate pt = pi.getPinTemplate();
				// A pin takes part when it is a bump pad, or when its device is a bump or cover.
				// Its net is remapped only when it does not already reach the die template.
				if ( (pt.getType() == PinTemplate.Type.BUMPPAD) || (t.getType() == DeviceTemplate.Type.BUMP) || (t.getType()==DeviceTemplate.Type.COVER)){
					Net net = NetMap.getNetAt(pi.getNet(), child, dieTemplate);
					if ( net.getDeviceTemplate() != dieTemplate ){
						String name = pt.getName();
						NetMap.mapThroughPath(child, pi, name);
						pi.setNetSetterType( PinInstance.NetSetterType.INTERACTIVE_USER );
						numSet++;
					}
				}
			}
		}
		ALog.logInfo("Mapped "+numSet+" nets "+pathToDie.getFirst().getName());
	}

	/**
	 * Remove all contact pin templates and pin templates named like IO vias from a design.
	 */
	static public void removeAllVias() {
		ArrayList<PinTemplate> toBeRemoved = new ArrayList<>();
		for ( PinTemplate pinTemplate : OrbitApp.getCurDb().getObjects(PinTemplate.class) ) {
			if ( pinTemplate.getType().equals(PinTemplate.Type.CONTACT)
					|| pinTemplate.getName().contains("IOVia") ) {
				toBeRemoved.add(pinTemplate);
			}
		}

		for ( PinTemplate via : toBeRemoved) {
			via.deleteFromDb();
		}	
	}

	/**
	 * Remove the non-substrate devices whose template has no pin shape on a layer matching the pattern.
	 */
	static public void removeDevicesNothingOn(String layerMatch) {
		Db db = OrbitApp.getCurDb();
		int count = 0;
		Pattern pattern = Pattern.compile(layerMatch);
		ArrayList<DeviceTemplate> toBeRemoved = new ArrayList<>();
		for ( DeviceTemplate dt : db.getObjects(DeviceTemplate.class) ) {
			boolean foundLayer = false;
			for ( PinTemplate pt : dt.getPins() ) {
				for ( LayerShape ls : pt.getLayerShapes() ) {
					String layerName = ls.getLayer().getName();
					// The whole layer name must match, not just part of it.
					if ( pattern.matcher(layerName).matches() ) {
						foundLayer = true;
						break;
					}
				}
			}

			if ( !foundLayer ) {
				toBeRemoved.add(dt);
			}
		}

		ArrayList<Device> toBeRemovedDevices = new ArrayList<>();

		for ( DeviceTemplate dt : toBeRemoved ) {
			for ( Device d : dt.getDeviceInstances() ) {
				toBeRemovedDevices.add(d);
			}
		}

		for ( Device d : toBeRemovedDevices ) {

			// Substrate devices are kept even when their template has no shape on a matching
			// layer.
			if ( d.getIsSubstrate() )
				continue;

			d.deleteFromDb(false, false);
			count++;
		}
		ALog.logInfo("Removed "+count+" devices");
	}

	/**
	 * Remove a group of device instances that match the passed pattern from our design group.
	 */
	static public void removeDevicesWithName(String instName) {
		Db db = OrbitApp.getCurDb();
		int count = 0;
		Pattern pattern = Pattern.compile(instName);

		ArrayList<Device> toBeRemoved = new ArrayList<>();
		for ( Device d : db.getObjects(Device.class)) {
			String name = d.getName();
			if ( name != null && pattern.matcher(name).matches()) {
				toBeRemoved.add(d);
			}
		}

		for ( Device d : toBeRemoved ) {
			d.deleteFromDb(false, false);
			count++;
		}
		ALog.logInfo("Removed "+count+" devices");
	}

	/**
	 * Logs the device templates in which more than one pin is on the same used net, and those nets.
	 */
	static public void deviceShorted() {
		Db db = OrbitApp.getCurDb();
		for ( DeviceTemplate dt : db.getObjects(DeviceTemplate.class) ) {
			HashSet<Net> nets = new HashSet<>();
			HashSet<Net> shortedNets = new HashSet<>();
			boolean deviceShorted = false;
			for ( PinTemplate pt : dt.getPins() ) {
				Net n = pt.getNet();
				// The unused net may hold many pins and is never reported. A net is listed once,
				// however many extra pins share it.
				if ( !n.isUnused() && nets.contains(n) ) {
					shortedNets.add(n);
					deviceShorted = true;
				} else {
					nets.add( n );
				}
			}
			// Logging nets that are shorted if deviceShorted = true.
			if ( deviceShorted ) {
				ALog.logInfo("DeviceTemplate "+dt.getName()+"has shorted nets");
				for ( Net n : shortedNets ){
					ALog.logInfo(n.getName());
				}
			}
		}
	}

	/**
	 * On device templates without children, gives each used pin's net the pin's name,
	 * either by renaming the net or by moving the pin to an existing net with that name.
	 */
	static public void makeNetNamesGenericOnLowestLevel() {
		Db db = OrbitApp.getCurDb();

		for ( DeviceTemplate deviceTemplate : db.getObjects(DeviceTemplate.class) ) {
			// Only templates without children are renamed. A pin on the unused net keeps it.
			if ( deviceTemplate.childCount() == 0 ) {
				for ( PinTemplate pinTemplate : deviceTemplate.getPins() ) {
					Net currentNetOnPort = pinTemplate.getNet();
					if ( currentNetOnPort == deviceTemplate.getNetUnused() ) {
						continue;
					}
					String requestedName = pinTemplate.getName();
					if ( ! pinTemplate.getNet().getName().equals( requestedName) ) {
						Net currentNetOnTemplateUsingName = deviceTemplate.getNet( requestedName);
						// When no net has the pin's name, the pin's current net is renamed. That
						// renames it for every pin on it. Otherwise the pin alone moves to the
						// existing net.
						if ( currentNetOnTemplateUsingName == null ) {
							ALog.logInfo(deviceTemplate.getName()+" pin "+pinTemplate.getName()+" changed from "+pinTemplate.getNet().getName()+" to "+requestedName);
							currentNetOnPort.setName( requestedName );
						} else {
							ALog.logInfo(deviceTemplate.getName()+" pin "+pinTemplate.getName()+" moved "+pinTemplate.getNet().getName()+" to "+requestedName);
							pinTemplate.setNet(currentNetOnTemplateUsingName);
						}
					}
				}
			}
		}
	}
	// @Brief : Set the PinTemplateType of the pin located in substrate and DeviceTemplate named deviceTemplatename
	// to the type specified by the parameter type.
	static public void setPinType( String substrateName, String deviceTemplateName, String pinName, PinTemplate.Type type ){
		Db db = OrbitApp.getCurDb();
		Substrate s = Substrate.getSubstrate( db, substrateName );
		if ( s == null ){
			ALog.logWarn( "Substrate "+substrateName+" not found" );
			return;
		}
		// The template is looked up by substrate name and template name, so the substrate check
		// above only improves the message.
		DeviceTemplate t = DeviceTemplate.get( db, substrateName, deviceTemplateName );
		if ( t == null ){
			ALog.logWarn( "Device Template  "+deviceTemplateName+" not found" );
			return;
		}
		PinTemplate pt = t.getPinByName( pinName );
		if ( pt == null ){
			ALog.logWarn( "Pin Template  "+pinName+" not found" );
			return;
		}
		ALog.logInfo("Pin "+pinName+" being changed from "+pt.getType().toString()+" to "+type.toString() );
		pt.setType( type );
	}
	// @Brief: Set the type of the Pin Template given by string pinname on the template of the device at the DevicePath.
	static public void setPinType( String devicePathString, String pinName, PinTemplate.Type type ){
		Db db = OrbitApp.getCurDb();
		DevicePath dp = DevicePath.fromString( db, devicePathString );
		if ( dp == null ){
			ALog.logWarn("Device Path "+dp+" is not a valid DevicePath" );
			return;
		}
		DeviceTemplate t = dp.getLast().getTemplate();

		PinTemplate pt = t.getPinByName( pinName );
		if ( pt == null ){
			ALog.logWarn( "Pin Template  "+pinName+" not found" );
			return;
		}
		ALog.logInfo("Pin "+pinName+" being changed from "+pt.getType().toString()+" to "+type.toString() );
		pt.setType( type );
	}
	/////////////////////////////////////////////////

	/**
	 * Replaces the template of the device at devicePathString with the template named newTemplateName
	 * from the device's substrate. Make sure template is valid, otherwise return to caller.
	 * 
	 * @param devicePathString uniquely identifies the device in the design
	 * @param newTemplateName name of the replacement template
	 */
	static public void replaceMyTemplate( String devicePathString, String newTemplateName){
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ){
			ALog.logWarn( devicePathString+" is not a valid device path" );
			return;
		}
		Device device = devicePath.getLast();
		DeviceTemplate newTemplate = DeviceTemplate.getDeviceTemplate( device.getSubstrate(), newTemplateName );
		if ( newTemplate == null ){
			ALog.logWarn( newTemplateName+" is not a valid template" );
			return;
		}
		device.replaceTemplate( newTemplate );
	}

	// @ Brief check to see if there is a port in the passed device template named dt whose layer name is layername.
	static public boolean doesTemplateHaveLayer( DeviceTemplate dt, String layerName ){
		for ( PinTemplate pinTemplate : dt.getPins() ){
			for ( PortTemplate portTemplate : pinTemplate.getPortTemplates() ){
				PadTemplate padTemplate = portTemplate.getPadTemplate();
				for ( LayerShape layerShape: padTemplate.getLayerShapes() ){
					String thisLayerName = layerShape.getLayer().getName();
					if (thisLayerName.equals( layerName ) ){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates four circles of 6000 user units diameter in the corners of the device's bounding box
	 * on layer TOP, each as unused-net metal and as a placement obstacle.
	 * @param devicePath the path of the device
	 */
	static public void addObstacle( String devicePath ){
		DevicePath dp = DevicePath.fromString(OrbitApp.getCurDb(), devicePath );
		if ( dp == null )
			return;
		Device device = dp.getLast();
		DeviceTemplate dt = device.getTemplate();

		//create 4 corner circles around the die and set them as placement obstacles!

		String lName = "TOP";

		Db db = OrbitApp.getCurDb();
		Design currentDesign = Design.getDesign(db);

		Unit unit = currentDesign.getUnit();
		long diameter = unit.fromUser(6000.0);
		ARect parentRect = dt.getBB();

		Substrate s = dt.getSubstrate();
		Layer l = Layer.get(OrbitApp.getCurDb(), s, lName);

		/*LowerLeft*/ 
		long x = parentRect.left() + diameter/2;
		long y = parentRect.bottom() + diameter/2;
		ACircle c0 = new ACircle( x, y, diameter/2);

		// Each circle is both metal on the unused net and the shape of a placement obstacle. The
		// 2D indices are rebuilt once, after all four.
		Metal.create(dt.getNetUnused(), l, c0);
		Obstacle o0 = Obstacle.create(dt, Obstacle.ObstacleType.Placement);
		LayerShape.create( l,  o0, c0);
		/*LowerRight*/ 


		x = parentRect.right() - diameter/2;
		y = parentRect.bottom() + diameter/2;
		ACircle c1 = new ACircle( x, y, diameter/2);
		Metal.create(dt.getNetUnused(), l, c1);
		Obstacle o1 = Obstacle.create(dt, Obstacle.ObstacleType.Placement);
		LayerShape.create( l,  o1, c1);
		/*UpperLeft*/ 

		x = parentRect.left() + diameter/2;
		y = parentRect.top() - diameter/2;
		ACircle c2 = new ACircle( x, y, diameter/2);
		Metal.create(dt.getNetUnused(), l, c2);
		Obstacle o2 = Obstacle.create(dt, Obstacle.ObstacleType.Placement);
		LayerShape.create( l,  o2, c2);

		/*UpperRight*/ 

		x = parentRect.right() - diameter/2;
		y = parentRect.top() - diameter/2;
		ACircle c3 = new ACircle( x, y, diameter/2);
		Metal.create(dt.getNetUnused(), l, c3);
		Obstacle o3 = Obstacle.create(dt, Obstacle.ObstacleType.Placement);
		LayerShape.create( l,  o3, c3);
		dt.invalidateAll2DIndices();
	}

	/**
	 * Shows the bus view if the device path exists.
	 *
	 * @param devicePath a device path that must exist
	 * @see BusView
	 */
	static public void busView( String devicePath ){
		DevicePath dp = DevicePath.fromString(OrbitApp.getCurDb(), devicePath );
		if ( dp == null )
			return;

		BusView.showBusView();
	}

	// give pad shapes with zero area on the layer a 20 micron square geometry and log them.
	static public void markDevicesWithZeroAreaOnLayer( String pathString, String layerName ){
		Db db = OrbitApp.getCurDb();
		DevicePath path = DevicePath.fromString(db, pathString);
		for ( DevicePath dp : path.getDescendants() ){
			DeviceTemplate dt = dp.getLast().getTemplate();
			for ( PinTemplate pinTemplate : dt.getPins() ){
				for ( PortTemplate portTemplate : pinTemplate.getPortTemplates() ){
					PadTemplate padTemplate = portTemplate.getPadTemplate();
					for ( LayerShape layerShape: padTemplate.getLayerShapes() ){
						String thisLayerName = layerShape.getLayer().getName();
						if (thisLayerName.equals( layerName ) ){
							ARect r = layerShape.getBounds();
							// Zero area shapes get a square 10 microns from the center each way,
							// so 20 microns across.
							if ( r.getArea() == 0d ){
								Long l = Design.micronToInternal(db, 10.0 );
								layerShape.setGeom( new ARect( -l, -l, l, l ));
								ALog.logInfo(dp.getString()+"  "+pinTemplate.getName() );
							}
						}
					}
				}
			}
		}
	}

	// @Brief the path pointed at by devicePathString is assumed to be at a level above the core.
	// connect pins with a to_core or from_core user function to the core.
	static public void mapToCore( String devicePathString ){
		DevicePath devicePath = DevicePath.fromString(OrbitApp.getCurDb(), devicePathString );
		if ( devicePath == null ){
			ALog.flogError("%s does not exist", devicePathString );
			return;
		}
		CoreFactory cf = new CoreFactory(devicePathString);
		int count = 0;
		for ( DevicePath child : AUtil.linkedList(devicePath.pathToLowestDie().getDescendants() ) ){
			
			// Paths inside the core are skipped.
			if ( cf.pathInCore( child ) ){
				ALog.logInfo("Doing something special with "+child.toString() );
				continue;
			}
			for ( PinInstance pi : child.getLast().getPins() ){
				PinTemplate pt = pi.getPinTemplate();
				Net currentTopNet = NetMap.getTopmostNet(pt.getNet(), child);
				String currentNetName = currentTopNet.getName();
				// to_core is checked first. A pin whose function mentions both is connected as an
				// output.
				if ( pt.getUserFunction().contains("to_core") ){
					cf.connectToCore( child.toString(), pt.getName(), "CORE_"+ currentNetName, "NET_"+currentNetName, PinTemplate.Direction.OUT);
					count++;
					continue;
				} 
				if ( pt.getUserFunction().contains("from_core") ){
					cf.connectToCore( child.toString(), pt.getName(), "CORE_"+ currentNetName, "NET_"+currentNetName, PinTemplate.Direction.IN);
					count++;
				}
			}
		}
		ALog.logInfo(count+" Connections made to the core");
	}

	// @Brief move the contents of the net fromNet into the net toNet on the template at the device path.
	static public void shortNets( String devicePathString, String fromNet, String toNet ){
		DevicePath devicePath = DevicePath.fromString(OrbitApp.getCurDb(), devicePathString );
		if ( devicePath == null ){
			ALog.logError("'%s' is not a valid device path", devicePathString);
			return;
		}
		DeviceTemplate dt = devicePath.getLast().getTemplate();

		Net from = dt.getNet( fromNet );
		if ( from == null ){
			ALog.logError( fromNet+" Does not exist");
			return;
		}
		Net to = dt.getNet( toNet );
		if ( to == null  ){
			ALog.logError( toNet+" Does not exist");
			return;
		}
		from.moveContents( to );
	}

	// @ Brief move the device pointed at by string devicePath sux and suy user units along the x and y axes respectively
	// relative to the current absolute position of the device.
	static public void moveRelative( String devicePath, double sux, double suy ){
		// The offsets are converted with the current view's unit. The new world point is passed on
		// as a world move.
		Unit unit = OrbitIO.getCurView().getUnit();
		long dx = unit.fromUser( sux );
		long dy = unit.fromUser( suy );
		DevicePath p = DevicePath.fromString(OrbitApp.getCurDb(), devicePath );
		if ( p == null ){
			ALog.logError("Unable to find specified device.");
			return;
		}
		APoint2D origin = p.getOrigin();
		origin.moveBy( dx, dy);
		moveDevice( devicePath, origin.getX(), origin.getY() );
		OrbitIO.getApp().refreshCurrentView(false);
	}

	// @brief log the area of a moved test polygon, then log the layer shapes of every port of the device
	// and the largest geometry of each port.
	static public void devicePortInfo( String devicePath ){

		APolygon test = new APolygon();
		test.addPoint(0,0);
		test.addPoint(100,0);
		test.addPoint(100,100);
		test.addPoint(0,100);
		// A 100 by 100 square moved by (100, 100) keeps its area of 10000, so a different logged
		// value points at the area routine.
		test.moveBy(100, 100);
		ALog.logInfo(""+test.getArea() );


		DevicePath p = DevicePath.fromString(OrbitApp.getCurDb(), devicePath );
		if ( p == null ){
			ALog.logError("Unable to find specified device.");
			return;
		}
		Device d = p.getLast();
		DeviceTemplate t = d.getTemplate();

		for ( PinTemplate pt : t.getPins() ){
			for ( PortTemplate port : pt.getPortTemplates() ){
				for ( LayerShape ls : port.getLayerShapes() ){
					ALog.logInfo("Layer "+ls.getLayer().getName()+" "+ls.getGeom()+" "+ls.getGeom().getArea() );
				}
				APair<LayerShape, Double> info = port.getLargestGeom(null);
				ALog.logInfo("Largest "+info.first.getLayer().getName()+" "+info.second);
			}
		}
	}

	/**
	 * Log Interface changes in our design hierarchy.
	 */
	static public void registerIOViewListener(){

		class MyIOViewListener implements IOView.ExternalListener {
			@Override
			public void interfaceChangedHierarchy(DevicePath intrface, DevicePath oldParent, DevicePath newParent) {
				ALog.logInfo("Moved "+intrface.toString()+" from "+oldParent.toString() +" to " +newParent.toString() );
			}

			@Override
			public void interfaceDecorated(DevicePath path) {
				int numDevices = path.getLast().getTemplate().childCount();
				ALog.logInfo(path.toString()+" has just been decorated and has "+numDevices+" devices" );
			}
		};
		MyIOViewListener mine = new MyIOViewListener();
		IOView.theIOView.addListener( mine );

		Device die =IOView.theIOView.getRootDevicePath().getLast();
		if ( die != null ){
			Substrate s = die.getSubstrate();
			s.setValue("IOView.ShowTopLevelNetIcon", true );
			s.setValue("IOView.DisplayPinsInTechnologyOrder", true );
		}

	}
	// @brief read in device properties from file each line of which is formatted as DevicePath, property1, property2
	// and assign property values to design devices. The first line holds the property names.
	static public void interfacePropertySetter( String fileName ){
		Db db = OrbitApp.getCurDb();
		FileReader fr;
		try {
			fr = new FileReader(fileName);
		} catch (IOException e) {
			ALog.logError(e, "Error opening input file '%s'.", fileName);
			return;
		}
		CsvIo.CsvIn csvReader = new CsvIo.CsvIn(fr);
		String header[] = csvReader.readLine();
		String[] line = csvReader.readLine();
		
		// Lines holding only a single blank cell are skipped. Other lines need at least three
		// cells, a path and two values for the header's second and third names.
		for ( ;line != null; line = csvReader.readLine() ){
			if ( (line.length==1) && (line[0].trim().length()==0) )
				continue;
			DevicePath dp = DevicePath.fromString(db, line[0].toString() );
			if ( dp == null ){
				ALog.logInfo( line[0]+" is not a device" );
				continue;
			}
			dp.getLast().setValue( header[1], line[1] );
			dp.getLast().setValue( header[2], line[2] );
			ALog.logInfo( dp.getString()+" "+dp.getLast().getValue(header[1])+" "+dp.getLast().getValue(header[2]) );
		}
		
		try {
			fr.close();
		} catch (IOException e) {
			ALog.logError(e, "Error closing file" );
		}
	}

	/**
	 * Orders ports by world location, using APoint2D's own comparison.
	 */
	public static class DPSorter implements Comparator<HierPort> {
		@Override
		public int compare(HierPort port0, HierPort port1) {
			APoint2D pt0 = port0.getWorldLoc();
			APoint2D pt1 = port1.getWorldLoc();
			return pt0.compareTo(pt1);
		}
	}


	//  This method examines the net name and uses this to synthesize personalities and assign them to pins
	static public void synthesizePinPersonalities( String devicePathString ) {

		DevicePath parentPath = DevicePath.fromString(OrbitApp.getCurDb(), devicePathString );
		if ( parentPath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}

		DeviceTemplate devTemp = parentPath.getDeviceTemplate();
		// Colors are reset first so that repeated runs hand out the same sequence.
		Personality.resetColor();
		for ( DevicePath devicePath : parentPath.getDescendants() ) {

			// Only instances whose template is the same as the path's own template are processed.
			if (devicePath.getLast().getTemplate() != devTemp) {
				continue;
			}

			for (PinInstance pi : devicePath.getLast().getPins()) {
				Net top = NetMap.getTopmostNet(pi.getNet(), devicePath);
				if ( top.isUnused() ) {
					continue;
				}
				String name = top.getName();
				String lowerName = name.toLowerCase();
				// The prefix tests run on the lower case topmost net name. Ground-like names get a
				// black personality per net name. Names starting with "vd" get one per name,
				// colored from the name's hash so the same name always gets the same color. All
				// other nets share one blue "signal" personality.
				if (lowerName.startsWith("gnd") || lowerName.startsWith("ground") || lowerName.startsWith("vs")) {
					// Black marks ground-like nets.
					Personality p = Personality.getOrCreate(devTemp, Personality.Type.PORT, name, per-> per.setColor(Color.black));
					pi.assignToPersonality(p);
					continue;
				} 
				if (lowerName.startsWith("vd")) {
					Personality p = Personality.getOrCreate(devTemp, Personality.Type.PORT, name, per-> {
						int hashcode = name.hashCode();
						Color c = AUtil.colorFromString(Personality.colorFromHash(hashcode));
						per.setColor(c);
					});
					pi.assignToPersonality(p);
					continue;
				}
				//IF it is a signal
				Personality signalPersonality = Personality.getOrCreate(devTemp, Personality.Type.PORT, "signal", per-> per.setColor(Color.blue));
				pi.assignToPersonality(signalPersonality);
			}
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}

	static public void importIBMNetList( String fileName, String devicePathToPackage ) {

		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(OrbitApp.getCurDb(), devicePathToPackage );
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathToPackage);
			return;
		}

		/**
		 * Create a HashMap with device name plus pin name as a key and PinTemplate as a value
		 */
		HashMap<String,PinTemplate> nameToPt = new HashMap<>();
		// The key is the instance name joined directly to the pin name, with no separator. "U1"
		// plus "A5" gives "U1A5".
		for ( DevicePath child : devicePath.getDescendants( true ) ) {
			for ( PinTemplate pt : child.getDeviceTemplate().getPins() ) {
				nameToPt.put( child.getLast().getName()+pt.getName(), pt);
			}
		}

		Device thePackage = devicePath.getLast();
		DeviceTemplate thePackageTemplate = thePackage.getTemplate();

		ACsvReader csvReader = new ACsvReader();
		if ( ! csvReader.openFile(fileName) ) {
			csvReader.close();
			return;
		}
		int lineCount = 0;
		for ( String[] row : csvReader.getRows() ) {
			// The first row is a header and is skipped.
			if ( ++lineCount == 1 ) {
				continue;
			}

			/**
			 * create 1 Net for each line in the FIle.
			 */

			boolean first = true;
			String netName = "";
			Net packageNet = null;

			for ( String cell : row) {

				// The first cell of each row names the package net, which is created on the
				// package template if it is missing. Every later cell holds space-separated
				// device.pin tokens.
				if (first) {
					netName = cell;
					first = false;
					packageNet = thePackageTemplate.getNet(netName);
					if ( packageNet == null ) {
						packageNet = Net.create(thePackageTemplate, netName);
					}
					continue;
				}

				StringTokenizer st = new StringTokenizer(cell, " ");
				while ( st.hasMoreTokens() ) {
					String devicePin = st.nextToken();

					// A token with no dot, or one starting with a dot, is rejected. Only the first
					// dot splits device from pin, so "U1.A.5" gives pin "A.5".
					int dotPos = devicePin.indexOf(".");
					if ( dotPos <= 0 ) {
						ALog.logInfo("Invalid DevicePin Name" + devicePin);
						continue;
					}
					String device = devicePin.substring(0,dotPos);

					String pin = devicePin.substring(dotPos+1);

					if ( device.isEmpty() ) {
						ALog.logInfo("Invalid DevicePin Name" + devicePin);
						continue;
					}
					if ( pin.isEmpty() ) {
						ALog.logInfo("Invalid DevicePin Name" + devicePin);
						continue;					
					}

					Device theDevice = null;
					for ( Device d : db.getObjects(Device.class)) {
						// Device names match ignoring case here. The pin lookup below uses the
						// device's stored name, so case in the file does not matter.
						if ( d.getName().equalsIgnoreCase(device)) {
							theDevice = d;
							break;
						}
					}
					if (theDevice == null) {
						ALog.logInfo(device+" does not exist");
						continue;
					}

					PinTemplate pt = nameToPt.get(theDevice.getName()+pin);
					if ( pt == null ) {
						ALog.logInfo("Invalid Pin Name "+pin);
						continue;
					}

					// A pin on the unused net gets a new net named after the pin. This net is then
					// mapped up to the package net.
					Net deviceNet = pt.getNet();
					if ( deviceNet.isUnused()) {
						String deviceNetName = pin;
						deviceNet = Net.create(theDevice.getTemplate(), deviceNetName);
					}
					// Pins on the package itself are set straight onto the package net, with no
					// child mapping.
					if ( ! theDevice.equals(thePackage) ) {
						pt.setNet(deviceNet);
						NetMap.mapChildNet(theDevice, deviceNet, packageNet);
					} else {
						pt.setNet(packageNet);
					}
				}
			}
		}
		csvReader.close();
	}
	// @ Brief set all design devices to be synthesized.
	static public void setAllToSynthesized(){
		Db db = OrbitApp.getCurDb();
		for ( Device d:db.getObjects(Device.class)){
			d.setSynthesized(true);
		}
	}
	// @ Brief assign the net NetUnused to all pins of the DeviceTemplates below devicePathString that are on the same substrate.
	static public void setPinsToUnused( String devicePathString ){
		DevicePath devicePath = DevicePath.fromString(OrbitApp.getCurDb(), devicePathString );
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		Substrate start = devicePath.getSubstrate();
		for ( DevicePath child : devicePath.getDescendants() ){

			// Only descendants on the same substrate as the start path are cleared. A "NetUnused"
			// net is created on templates that lack one.
			if ( child.getSubstrate().equals(start) ){
				DeviceTemplate t = child.getLast().getTemplate();

				Net unused = t.getNet("NetUnused");
				if ( unused == null){
					unused = Net.create(t, "NetUnused");
				}
				for ( PinTemplate pt : AUtil.hashSet(t.getPins())){
					pt.setNet(unused);
				}
			}
		}
	}
	static public void createPowerNets( String devicePathString, int minSize, String name ){
		DevicePath devicePath = DevicePath.fromString(OrbitApp.getCurDb(), devicePathString );
		if ( devicePath == null ) {
			ALog.logError("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		DeviceTemplate dt = devicePath.getLast().getTemplate();

		Personality powerP = Personality.getOrCreate(dt, Personality.Type.NET, name);
		Constraint.getOrCreate(powerP, Constraint.IS_POWER, true );

		for ( Net n : dt.getNets() ){
			// minSize is passed to the count so the count can stop once enough ports are found.
			// Nets with at least minSize ports join the power personality.
			int count = NetMap.getConnectedDevicePathPortsCount(n, devicePath, minSize);
			if ( count >= minSize ){
				n.assignToPersonality(powerP, devicePath);
			}
		}
	}

	static public void writeRouteReport(){
		RouterReportWriter rrw = new RouterReportWriter();
		rrw.setMode(RouterReportWriter.ReportMode.Regression);
		rrw.write();
	}
	// @Brief get the mate name of the named net a the location defined by devicePathStinrg
	static public void getMateName( String devicePathString, String netName ){
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		DeviceTemplate deviceTemplate = devicePath.getLast().getTemplate();
		Net n = deviceTemplate.getNet(netName);
		if ( n != null ){
			Net mate = Net.getDiffPairMate( n, devicePath );
			if ( mate == null ){
				ALog.logInfo(netName+" has no mate");
			} else {
				ALog.logInfo(mate.getName());
			}
		}
	}

	/////////////////////////////////////////////////
	/**
	 * The bundleRouteFixedSide method prepares it for routing and causes it to update.
	 * @see BundleRoutePrep
	 */
	static public void bundleRouteFixedSide(){
		BundleRoutePrep.prepareForRouting( OrbitApp.getCurDb(), true);
		OrbitIO.getApp().refreshCurrentView(false);
	}
	/////////////////////////////////////////////////
	/**
	 * The bundleRouteFreeside method prepares it for routing and causes it to update.
	 * @see BundleRoutePrep
	 */	
	static public void bundleRouteFreeSide(){
		BundleRoutePrep.prepareForRouting( OrbitApp.getCurDb(), false);
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/////////////////////////////////////////////////
	/**
	 * Lets the user choose the layers of the selected bundles, which must all be in the same
	 * device template. If a single layer with a color is chosen, the bundles get that color.
	 */	
	static public void bundleSelEditLayers() {
		Db curDb = OrbitApp.getCurDb();
		ArrayList<Bundle> bundles = new ArrayList<>();

		for ( Bundle b:Selection.getCurrentSelectionForDb(curDb).get(Bundle.class)) {
			bundles.add( b );
		}
		if ( bundles.isEmpty() ) {
			return;
		}

		DeviceTemplate dt = bundles.get( 0 ).getTemplate();
		for ( Bundle b : bundles ) {
			DeviceTemplate t = b.getTemplate();
			// All selected bundles must share a device template, because the dialog lists the
			// layers of one substrate.
			if ( dt != t ) {
				ALog.logWarn("Edit bundles layer in different device templates");
				return;
			}
		}

		// Prepare for layer selection dialog.
		HashSet<Layer> preSelected = new HashSet<>();
		preSelected.addAll( bundles.get( 0 ).getLayers() );	
		LayerSelectorDlg lsd = LayerSelectorDlg.showMe(OrbitIO.getCurView(), dt.getSubstrate(), preSelected);

		// All layer and color edits happen in one history transaction, so they undo as one step.
		if ( lsd.getUserOked() ) {
			try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(curDb,"Edit Layers Selected")) {
				// A bundle takes a layer's color only when exactly one layer is chosen and that
				// layer has a color.
				boolean canAutoAssignColor = lsd.getSelected().size() == 1;
				Color layerColor = null;
				if ( canAutoAssignColor ) {
					for (Layer l : lsd.getSelected() ) {
						layerColor = l.getColor();
					}
					canAutoAssignColor &= layerColor != null;
				}
				for ( Bundle b : bundles ) {		  
					b.clearLayers();
					lsd.getSelected().forEach( l-> b.addLayer( l ));
					if ( canAutoAssignColor ) {
						b.setColor(layerColor);
					}
				}
			}

			OrbitIO.getApp().refreshCurrentView(false);
		}
	}

	// @brief change the edges of the deviceTemplate bounds at the device path by the given user deltas.
	static public void changeBoundsBy( String devicePathString, double uDxLeft, double uDyBottom, double uDxRight, double uDyTop ){
		Db db = OrbitApp.getCurDb();
		Unit unit = Design.getUnit(db);
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		DeviceTemplate deviceTemplate = devicePath.getLast().getTemplate();
		ARect current = deviceTemplate.getBB();

		long l = unit.fromUser( uDxLeft );
		long b = unit.fromUser( uDyBottom );
		long r = unit.fromUser( uDxRight );
		long t = unit.fromUser( uDyTop );

		// Each argument moves one edge, in the positive axis direction. To grow the box to the
		// left or down, pass a negative value for uDxLeft or uDyBottom.
		current.setBounds( current.left()+l, current.bottom()+b, current.right()+r, current.top()+t );
		deviceTemplate.setBounds(current);
		OrbitIO.getApp().refreshCurrentView(false);
	}

	// @Brief synthesize floor plans for a top-level macro.
	static public void synFloorplans( String devicePathString ){
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		Personality ioPersonality = Personality.getPersonality( devicePath.getDeviceTemplate(), Personality.Type.PORT, "signal").orElse(null);

		DeviceTemplate template = devicePath.getDeviceTemplate();
		for ( DevicePath child : devicePath.getChildren() ){
			if ( child.getLast().getType().equals(DeviceTemplate.Type.MACRO)){
				String name = child.getLast().getName();
				// An interface is created only for macro children whose name is not already used
				// by one. Existing interfaces are not touched.
				boolean exist = Interface.findOneNamed(db, name)!= null;
				if ( !exist ){
					Interface parent = Interface.create(db, name, null,43,true );
					Floorplan fp = parent.getFloorplan(template, true );
					for ( PinInstance pi: child.getLast().getPins() ){
						fp.addPin( StoredPath.get(child), pi);
					}
					if ( ioPersonality != null ){
						PersonalityMap.create( ioPersonality, devicePath, fp);
					}
				}
			}
		}
	}

	// process a two column net connect list.
	static public void import2ColumnNetList(String filePath, String devicePathString) throws CSVDOMParser.CSVDOMException {
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		HashMap<String,HierPin> pins = new HashMap<>();
		for ( DevicePath descendent : devicePath.getDescendants() ) {
			if (descendent.getSubstrate() == devicePath.getSubstrate()){
				for ( PinInstance pi : descendent.getLast().getPins() ) {
					// Pins are keyed by instance name only. When two devices on the substrate have
					// a pin with the same name, the later one wins.
					pins.put(pi.getName(),new HierPin(descendent,pi));
				}
			}
		}		
		CSVDOMParser parser = new CSVDOMParser(true, null);
		parser.setDataSepExpression( ",|\\s+" );
		CSVDocument doc = parser.parse(filePath);

		int count = 0;
		int newCount = 0;
		HashSet<String> pinNames = new HashSet<>();
		HashSet<String> netNames = new HashSet<>();
		for ( int i = 0; i < doc.getItemCount(); i++ ) {
			String nName = doc.getItemValue(i, "net");
			String pName = doc.getItemValue(i, "pin");
			// Duplicate pins are checked before the net is recorded. A row with a repeated pin
			// therefore does not reserve its net, while a row with a repeated net has already
			// reserved its pin.
			if (pinNames.contains(pName)) {
				ALog.logWarn("Pin "+pName+" found multiple times, ignoring");
				continue;
			}
			pinNames.add(pName);

			if ( netNames.contains(nName)) {
				ALog.logWarn("Net "+nName+" found multiple times, ignoring");
				continue;
			}
			netNames.add(nName);

			HierPin hp = pins.get(pName);
			if ( hp != null ){
				// A pin is taken out of the map once used, so it can be assigned only once.
				pins.remove(pName);
				DevicePath pathToMapThrough = new DevicePath(hp.first);
				// The path is trimmed from the front until it starts at a die, so the mapping runs
				// up to the die template. The path must contain a die.
				while ( pathToMapThrough.getFirst().getTemplate().getType() != DeviceTemplate.Type.DIE ) {
					pathToMapThrough.removeFirst();
				}
				Net currentNet = NetMap.getNetAt(hp.second.getNet(), hp.first, devicePath.getLast().getTemplate());
				hp.second.getPinTemplate().mapNetUpPath(pathToMapThrough, devicePath.getLast().getTemplate(), nName);
				Net newNet = NetMap.getNetAt(hp.second.getNet(), hp.first, devicePath.getLast().getTemplate());
				// Only rows that change the net seen at the top template are counted as changed.
				if ( currentNet != newNet ) {
					newCount++;
				}
				count++;
			} else {
				ALog.logWarn("Pin "+pName+" not found");
			}
		}
		ALog.logInfo(count+" nets read, "+newCount+" nets changed." );
		// Nets left without content by the remapping are removed at the end.
		Net.deleteImmaterialNets(db, false);
		OrbitIO.getApp().refreshCurrentView(false);
	}

	// read a simple 2 column list and assign the named net to the named pin
	static public void import2ColumnNetListSimple(String filePath, String devicePathString) throws CSVDOMParser.CSVDOMException {
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		CSVDOMParser parser = new CSVDOMParser(true, null);
		parser.setDataSepExpression( ",|\\s+" );
		CSVDocument doc = parser.parse(filePath);

		HashSet<String> pinNames = new HashSet<>();
		HashSet<String> netNames = new HashSet<>();
		for ( int i = 0; i < doc.getItemCount(); i++ ) {
			String nName = doc.getItemValue(i, "net");
			String pName = doc.getItemValue(i, "pin");
			if (pinNames.contains(pName)) {
				ALog.logWarn("Pin "+pName+" found multiple times, ignoring");
				continue;
			}
			pinNames.add(pName);

			if ( netNames.contains(nName)) {
				ALog.logWarn("Net "+nName+" found multiple times, ignoring");
				continue;
			}
			netNames.add(nName);

			PinTemplate pt = devicePath.getDeviceTemplate().getPinByName(pName);
			if ( pt != null ){
				Net n = devicePath.getDeviceTemplate().getNet(nName);
				if ( n == null ){
					n = devicePath.getDeviceTemplate().createNet(nName);
				}
				pt.setNet(n);
			} else {
				ALog.logWarn("Pin "+pName+" not found");
			}
		}
		Net.deleteImmaterialNets(db, false);
		OrbitIO.getApp().refreshCurrentView(false);
	}

	// move all shapes from one layer to the other, for all pad templates
	static public void moveShapesFromTo(String devicePathString, String fromLayer, String toLayer){
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		Substrate s = devicePath.getSubstrate();
		Layer from = s.getLayer(fromLayer);
		Layer to = s.getLayer(toLayer);
		if ( from == null || to == null ){
			return;
		}
		for ( PadTemplate pt : db.getObjects(PadTemplate.class)){
			for (LayerShape ls : AUtil.arrayList(pt.getLayerShapes(from))){
				ls.setLayer(to);
			}
		}
	}

	// open a schematic view at the named path location.
	static public void openSchemView( String devicePathString ){
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		AbstractView.create(null, OrbitIO.getCurView(), devicePathString);
	}
	// rename all nets in a group by prefixing the nets with 'prefix'
	static public void renameNets(String devicePathString, String prefix){
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		DeviceTemplate dt = devicePath.getDeviceTemplate();
		for ( Net n : dt.getNets() ){
			if ( !n.isUnused()){
				n.setName(prefix+n.getName());
			}
		}
	}

	// delete unplaced devices throughout the design.
	static public void deleteUnplacedDevices(){
		Db db = OrbitApp.getCurDb();
		HashSet<Device> unplaced = new HashSet<>();
		for ( Device d : db.getObjects(Device.class)){
			if ( ! d.getIsPlaced() ){
				unplaced.add(d);
			}
		}
		for ( Device d : unplaced ){
			d.deleteFromDb();
		}
	}

	// Adjust bounds automatically to encompass pins.
	static public void setBoundsToPinExtents(String pathName){
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, pathName);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", pathName);
			return;
		}
		DeviceTemplate dt = devicePath.getDeviceTemplate();
		ARect r = new ARect();
		for ( PinTemplate pt : dt.getPins() ){
			r.expand( pt.getLoc() );
			ShowMeTheWay.addNet(pt.getNet(), devicePath);
		}
		dt.setBounds(r);
	}

	// only keep the layers M8, M6 and AP; delete all others.
	static public void keepImportantLayers( String pathName ){
		Db db = OrbitApp.getCurDb();
		LinkedList<String> importantLayers = new LinkedList<String>();
		importantLayers.add("M8");
		importantLayers.add("M6");
		importantLayers.add("AP");

		DevicePath devicePath = DevicePath.fromString(db, pathName);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", pathName);
			return;
		}
		Substrate s = devicePath.getSubstrate();
		// Layers are collected into a separate list before deletion. Names must be exactly M8, M6
		// or AP.
		for ( Layer l : AUtil.linkedList(s.getLayers())){
			if ( !importantLayers.contains(l.getName())){
				l.deleteFromDb(true);
			}
		}
	}

	// export pin locations on a substate for purposes of specifying useable pins in bga breakout.
	static public void exportPins( String devicePathString, String fileName ){
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		DeviceTemplate top = devicePath.getDeviceTemplate();

		String buffer;
		try (FileWriter fw = new FileWriter(fileName) ){
			// Coordinates are divided by 1000 with integer division, so fractions are dropped. The
			// output is script text calling drawRect and fillRect.
			buffer = "designW = "+( top.getBB().width()/1000 )+";\n";
			fw.write(buffer);
			buffer = "designH = "+( top.getBB().height()/1000 )+";\n";
			fw.write(buffer);
			buffer = "designX = "+( top.getBB().left()/1000 )+";\n";
			fw.write(buffer);
			buffer = "designY = "+( top.getBB().bottom()/1000 )+";\n";
			fw.write(buffer);
			fw.write("deriveWindowBounds ();");

			for ( DevicePath desc : devicePath.getDescendants() ){
				DevicePath relPath = devicePath.getRelativePath(desc);
				ARect r = relPath.getBB();
				if ( r != null ){
					buffer = "ctx.strokeStyle = \"#00DD00\";\n";
					fw.write(buffer);
					buffer = "drawRect("+(r.getLL().getX()/1000 )+", "+(r.getLL().getY()/1000)+","+(r.width()/1000)+","+(r.height()/1000)+");\n";
					fw.write(buffer);
				}
				buffer = "ctx.fillStyle = \"#00FF00\";\n";
				fw.write(buffer);

				DeviceTemplate dt = desc.getDeviceTemplate();
				for ( PinTemplate pt : dt.getPins() ){
					ARect rp = pt.getBounds();
					// Pin boxes are moved into the start device's frame through the relative path
					// before writing.
					rp = rp.transform( relPath.getTransform()).getBounds();
					buffer = "fillRect("+(rp.getLL().getX()/1000 )+", "+(rp.getLL().getY()/1000)+","+(rp.width()/1000)+","+(rp.height()/1000)+");\n";
					fw.write(buffer);
				}
			}
			fw.flush();
		} catch (IOException e1) {
		}
	}

	/**
	 * One rectangle is drawn counter-clockwise from its lower left corner. A positive sense adds
	 * area and a negative one removes it.
	 */
	static private void pfrect( PolyFactory pF, long xlo, long ylo, long xsize, long ysize, boolean positive ){
		PolyFactory.PolyFlow flow = PolyFactory.PolyFlow.CCW;
		PolyFactory.PolySense sense = positive?PolyFactory.PolySense.POSITIVE:PolyFactory.PolySense.NEGATIVE;
		pF.beginPolygon( sense,  flow );
		pF.addPoint( xlo,  ylo );
		pF.addPoint( xlo+xsize,  ylo );
		pF.addPoint( xlo+xsize,  ylo+ysize );
		pF.addPoint( xlo,  ylo+ysize );
		pF.endPolygon();
	}
	//  create a plane shape from devicepath, layer, net by picking out complement of pins, and grabbing positive shapes as plane.
	static public void buildPlane( String devicePathString, String layer, String net ){
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		DeviceTemplate dt = devicePath.getDeviceTemplate();
		Substrate s = dt.getSubstrate();
		Layer l = s.getLayer(layer);
		if ( l == null ){
			ALog.logWarn("Layer %s does not exist", layer);
			return;
		}
		Net n = dt.getNet(net);
		if ( n == null ){
			ALog.logWarn("Net %s does not exit", net);
			return;
		}
		ARect r = dt.getBB();
		PolyFactory pf = new PolyFactory();
		// The board box is added as positive and every pin box as negative. Flattening with odd
		// depth keeps the board minus the pins, and each polygon left becomes plane metal on the
		// net.
		pfrect( pf, r.left(), r.bottom(), r.width(), r.height(), true );
		for ( PinTemplate pt : dt.getPins() ){
			ARect b = pt.getBounds();
			pfrect( pf, b.left(), b.bottom(), b.width(), b.height(), false);
		}
		pf.flatten( PolyFactory.KeepDepth.ODD,  PolyFactory.KeepZeroWidth.NONE);
		pf.fragment();
		pf.beginExtract();
		SimplePoint p = new SimplePoint();
		while ( pf.getNextPolygon(PolyFactory.PolyFlow.CW)){
			APolygon outer = new APolygon();
			while ( pf.getNextPoint(p)){
				outer.addPoint( p.x(), p.y());				
			}
			Metal.create(n, l, outer);
		}
	}
	/**
	 * Replaces the selection of pins by the pins that are connected to the selected pins'
	 * nets through the hierarchy and whose pin template is on a different substrate.
	 */
	static public void smartPinSelect(){
		Db db = OrbitApp.getCurDb();
		ArrayList<HierPin> fromPins = new ArrayList<>();

		Design design = Design.getDesign(db);
		Selection s = design.getCurSelection();
		// Nets are followed from each selected pin and its own path. The selection is then
		// replaced by pins on a different substrate.
		s.getSelectedHierInsts(PinInstance.class);
		for ( PinInstance o :  s.get(PinInstance.class)) {
			for ( DevicePath dpath : s.getSelectedPaths( o ) ) {
				fromPins.add( new HierPin(dpath,o) );
			}
		}
		Selection.clearSelection();
		for ( HierPin hp : fromPins ){
			Substrate substrate = hp.getSubstrate();
			for ( HierInst<PinTemplate> hpt : NetMap.getConnectedHierPins(hp.first, hp.second.getNet() ) ){
				if ( hpt.second.getSubstrate() != substrate ){
					PinInstance pi = PinInstance.getPinInstance( hpt.getPath().getLast() , hpt.second );
					s.add( pi );
				}
			}
		}
	}

	// export all connections to a file
	static public void exportConnections( String fileName ){
		Db db = OrbitApp.getCurDb();
		try (FileWriter fw = new FileWriter(fileName)){
			for (Connection c : db.getObjects(Connection.class) ){
				ALine l = c.getLine();
				// Each line holds x0, y0, x1 and y1 of one connection.
				String commaLine = l.getP0().getX()+","+l.getP0().getY()+","+l.getP1().getX()+","+l.getP1().getY()+"\n";
				fw.write(commaLine);
			}
			fw.flush();
		} catch (IOException e) {
		}
	}

	// an interface is named after a sub-module, our net throughN formulation names ins as out, or out as in.
	// this method attempt to fix that up
	static public void promoteIOViewInterfaceNames( String diePathName ){
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, diePathName);
		if ( devicePath == null ) {
			ALog.logWarn("DevicePath '%s' does not exist", diePathName);
			return;
		}
		HashSet<Device> interfaces = new HashSet<>();
		for ( Device child : devicePath.getDeviceTemplate().getChildren() ){
			if (child.getType() == DeviceTemplate.Type.PERSONALITY ){
				interfaces.add(child);
			}
		}
	}

	public static void swapIODrivers(Device driver1, Device driver2, DevicePath diePath, String originLoc) {
		if (driver1.getIsFixed()) {
			ALog.logWarn("Cannot swap fixed driver '" + driver1.getName() + "'");
			return;
		}
		if (driver2.getIsFixed()) {
			ALog.logWarn("Cannot swap fixed driver '" + driver2.getName() + "'");
			return;
		}
		// Both locations and side offsets are read before either driver moves, because the moves
		// below change what these calls would return.
		APoint2D loc1 = driver1.getLoc(diePath, originLoc);
		APoint2D loc2 = driver2.getLoc(diePath, originLoc);
		
		AGeomUtil.CompassDir side1 = driver1.driverSide(diePath, originLoc);
		long stable1 =  driver1.driverStableCoordOffset(diePath, side1, originLoc);
		
		AGeomUtil.CompassDir side2 = driver2.driverSide(diePath, originLoc);
		long stable2 =  driver2.driverStableCoordOffset(diePath, side2, originLoc);
		
		// Each target location is corrected with the offset of the driver that will stand there.
		// Driver1 keeps its own distance from the die edge on side2, and driver2 keeps its own on
		// side1.
		loc2 = driver1.adjustDriverLocationForStableCoordOffset(diePath, side2, originLoc, loc2, stable1);
		loc1 = driver2.adjustDriverLocationForStableCoordOffset(diePath, side1, originLoc, loc1, stable2);
		
		// Driver1's side name and mirror are saved here because driver1 is overwritten before
		// driver2 is placed.
		String side = driver1.getSide();
		boolean mirror = driver1.getMirror();
		
		// Rotation needed when driver2 moves from side2 to side1. Under a mirrored path the sign
		// is flipped, and a zero delta is left alone.
		float rotDelta = Device.rotationDelta(side2, side1);
		DevicePath dp = diePath.withChild(driver2);
		if (dp.getMirror() && (rotDelta != 0.0)) {
			rotDelta = -rotDelta;
		}
		float rot2 = dp.getRot() + rotDelta;

		// The same rule for driver1 moving from side1 to side2.
		rotDelta = Device.rotationDelta(side1, side2);
		dp = diePath.withChild(driver1);
		if (dp.getMirror() && (rotDelta != 0.0)) {
			rotDelta = -rotDelta;
		}
		float rot1 = dp.getRot() + rotDelta;

		driver1.setPosition(diePath, loc2, originLoc, rot1, driver2.getMirror());
		driver1.setSide(driver2.getSide());

		driver2.setPosition(diePath, loc1, originLoc, rot2, mirror);
		driver2.setSide(side);
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Aligns the moving driver to the reference device.
	 */
	public static void alignIODrivers(Device refDevice, DevicePath refDevicePath, 
			Device movingDriver,DevicePath movingDriverPath,  String originLoc) {  
		alignIODriver(refDevice, refDevicePath, null,  movingDriver, movingDriverPath,  originLoc);
	}

	/**
	 * Determines the side of its die that the moving driver should be on, from the position
	 * of the moving driver's die relative to the reference device's bounds.
	 *
	 * @return the new side, or origSide if it cannot be determined
	 */
	private static AGeomUtil.CompassDir calcNewSide(Device refDevice, DevicePath refDevicePath, 
			AGeomUtil.CompassDir refSide, APoint2D loc1, String originLoc,
			Device movingDriver, DevicePath movingDriverPath, AGeomUtil.CompassDir origSide) {
		// The moving driver's die is compared with the reference device bounds, both in world
		// coordinates.
		ARect refBounds = refDevice.getWorldBound(refDevicePath);
		DevicePath movingDriverDiePath = movingDriverPath.pathToLowestOfType(DeviceTemplate.Type.DIE);
		DevicePath pth = movingDriverDiePath.getParent();
		ARect movingDriverDieBounds = movingDriverDiePath.getLast().getWorldBound(pth);
		
		AGeomUtil.CompassDir ans = origSide;
		
		boolean above = (movingDriverDieBounds.bottom() > refBounds.top());
		boolean below = (movingDriverDieBounds.top() < refBounds.bottom());
		boolean right = (movingDriverDieBounds.left() > refBounds.right());
		boolean left = (movingDriverDieBounds.right() < refBounds.left());
		
		// A diagonal layout, or one box containing the other, gives no single facing side. The
		// side is then chosen from the target point, along the N-S or E-W axis according to the
		// reference side.
		if ((above && right) || (above && left) || (below && right) || (below && left) ||
				(refBounds.contains(movingDriverDieBounds)) || movingDriverDieBounds.contains(refBounds)) {
			ans = movingDriver.driverSideNearLoc(movingDriverPath, originLoc, loc1,
					(refSide==AGeomUtil.CompassDir.N  || refSide==AGeomUtil.CompassDir.S) );
		} else if (above) {
			ans = AGeomUtil.CompassDir.S;
		} else if (below) {
			ans = AGeomUtil.CompassDir.N;
		} else if (right) {
			ans = AGeomUtil.CompassDir.W;
		} else if (left) {
			ans = AGeomUtil.CompassDir.E;
		}

		return ans;
	}

	/**
	 * This overload is used when there is no reference device. It simply takes the die side
	 * nearest the point.
	 */
	private static AGeomUtil.CompassDir calcNewSide(APoint2D refLoc, DevicePath movingDriverPath) {
		DevicePath movingDriverDiePath = movingDriverPath.pathToLowestOfType(DeviceTemplate.Type.DIE);
		DevicePath pth = movingDriverDiePath.getParent();
		ARect movingDriverDieBounds = movingDriverDiePath.getLast().getWorldBound(pth);
		return movingDriverDieBounds.closestSide(refLoc);
	}
	/**
	 * Aligns the moving driver to the reference device, or to the align pin if one is given.
	 *
	 * @return true if the driver was moved
	 */
	public static boolean alignIODriver(Device refDevice, DevicePath refDevicePath, HierPin alignPin, 
			Device movingDriver,DevicePath movingDriverPath,  String originLoc) {
		
		// Only the "IOpad center" origin uses the pin and side logic below. Any other origin
		// string falls through to the bump layer branch, which needs a non-null refDevice and
		// refDevicePath.
		if ( originLoc.equals("IOpad center")) {
			APoint2D loc1 = null;
			AGeomUtil.CompassDir side1 = AGeomUtil.CompassDir.N;
			// Without an align pin, the target point is the reference device's own origin
			// location, and its side is taken further down.
			if (alignPin == null) {
				loc1 = refDevice.getLoc(refDevicePath, originLoc);
			}
			// With an align pin and no reference path, only the pin's world location is used and
			// side1 stays N. alignSelectedToBumpsOrBalls calls in this form, with a null device
			// and a null path.
			if (alignPin != null && refDevicePath == null) {
				loc1 = alignPin.getWorldLoc();
			} else {
				// This branch needs a non-null refDevicePath, because withChild is called on it.
				DevicePath pinPath = refDevicePath.withChild(refDevice);
				if (alignPin != null) {
					loc1 = alignPin.getWorldLoc();
					side1 = alignPin.second.getSide(pinPath);
				}
			}

			// No target point means nothing is moved, and false tells the caller to drop this
			// driver from its results.
			if (loc1 == null) {
				return false;
			}

			APoint2D loc2 = movingDriver.getLoc(movingDriverPath, originLoc);
			if (alignPin == null) {
				side1 = refDevice.driverSide(refDevicePath, originLoc);
			}
			AGeomUtil.CompassDir side2 = movingDriver.driverSide(movingDriverPath, originLoc);
			// Without a reference device, the new side is the die side closest to the target
			// point. With one, it comes from where the die lies relative to the reference bounds.
			AGeomUtil.CompassDir newSide2 = refDevice != null ? calcNewSide(refDevice, refDevicePath,  side1, loc1, originLoc, movingDriver, movingDriverPath, side2) :
				calcNewSide(loc1, movingDriverPath);
			// The stable offset is measured on the driver's current side. The driver then keeps
			// the same distance from the die edge on its new side.
			long stable2 =  movingDriver.driverStableCoordOffset(movingDriverPath, side2, originLoc);
			loc2 = movingDriver.adjustDriverLocationForStableCoordOffset(movingDriverPath, newSide2, originLoc, loc1, stable2);

			float rotDelta = Device.rotationDelta(side2, newSide2 );
			// The path is copied so that appending the driver for snapping does not change the
			// caller's movingDriverPath.
			DevicePath dp = movingDriverPath.copy();
			if (dp.getLast() != movingDriver) {
				dp.add(movingDriver);
			}
			// A null snap result means no grid applies, and the unsnapped location is used.
			APoint2D snappedPosition = OrbitGridUtil.getSnapWorld(new HierInst<>(dp, movingDriver), loc2 );
			if (snappedPosition == null) {
				snappedPosition = loc2;
			}
			// Under a mirrored path, a rotation turns the other way, so the delta is taken from
			// 360. For example, 90 becomes 270.
			if (dp.getMirror()) {
				rotDelta = (float) (360.0 - rotDelta);
			}
			movingDriver.setPosition(movingDriverPath, snappedPosition, originLoc, dp.getRot()+rotDelta, dp.getMirror());
			// When the driver changes side, its stored side name is cleared so it no longer claims
			// the old side.
			if (side2 != newSide2) {
				if (movingDriver.getSide() != null) {
					movingDriver.setSide("");
				}
			}
			movingDriver.setIsPlaced(true);

			OrbitIO.getApp().refreshCurrentView(false);
			return true;
		}

		//bump layer based drivers
		APoint2D refLoc = refDevice.getWorldLoc(refDevicePath);
		APoint2D loc = movingDriver.getWorldLoc(movingDriverPath);
		DevicePath driverDiePath = movingDriverPath.pathToLowestDie();
		Device driverDie = driverDiePath.getDevice();
		driverDiePath = driverDiePath.parentPath();
		ARect driverDieBounds = driverDie.getWorldBound(driverDiePath);
		
		// In this branch the driver's stable coordinate is pinned at the die edge of the reference
		// driver's side, minus its own offset. The other coordinate is copied from the reference
		// origin. For example, side N with a die top of 5000 and an offset of 200 gives newY 4800.
		AGeomUtil.CompassDir driverSide = movingDriver.driverSide(movingDriverPath, originLoc);
		long driverStableOffset = movingDriver.driverStableCoordOffset(movingDriverPath, driverSide, originLoc);
		AGeomUtil.CompassDir refDriverSide = refDevice.driverSide(refDevicePath, originLoc); 
		
		long newY;
		long newX;
		switch (refDriverSide) {
		case N:
			newY = driverDieBounds.top() - driverStableOffset;
			newX = refLoc.getX();
			break;
		case S:
			newY = driverDieBounds.bottom() + driverStableOffset;
			newX = refLoc.getX();
			break;
		case E:
			newX = driverDieBounds.right() - driverStableOffset;
			newY = refLoc.getY();
			break;
		case W:
		default:
			newX = driverDieBounds.left() + driverStableOffset;
			newY = refLoc.getY();
			break;
		}
		
		// The world shift between the current and wanted origin is applied to the local location
		// as a plain difference.
		long deltaX = loc.getX() - newX;
		long deltaY = loc.getY() - newY;
		
		loc = movingDriver.getLoc();
		// The rotation changes only when the reference driver's side differs from the moving
		// driver's side.
		float rotDelta = Device.rotationDelta(driverSide, refDriverSide);
		movingDriver.setLoc(new APoint2D(loc.getX()-deltaX, loc.getY() - deltaY));
		if (rotDelta != 0.0) {
			movingDriver.setRotate(movingDriver.getRotate() + rotDelta);
		}
		
		return true;
	}

	public static void alignIODriversWithConnected(Device refDriver, String originLoc) {
		Db db = refDriver.getDb();
		Selection selection = Design.getSelection(db);
		Selection.SelSet selSet = selection.getSelSet(db.getDbClass(Device.class));

		for (APair<DevicePath, DbObject> thePair : selSet.getElements() ) {
			if (thePair.second instanceof Device) {
				Device device = (Device)thePair.second;
				List<Device> connectedDrivers = device.getSameNetDrivers( thePair.first);
				for (Device curDevice : connectedDrivers) {
					// The reference is aligned to each selected device once for every path of each
					// connected driver.
					curDevice.getAllPaths().forEach( dp ->
					alignIODrivers(device, thePair.first, curDevice, dp.getParent(), originLoc));
				}
			}
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Adds the dies connected to a device, or the packages connected to a pin, to the list.
	 *
	 * @return the list, created if pathList is null
	 */
	public static List<DevicePath>  addConnectedDevicePathsToList( DevicePath refDevicePath, DbObject deviceOrPin, List<DevicePath> pathList) {
		List<DevicePath> ans = pathList;

		if (ans == null ) {
			ans = new LinkedList<>();
		}
		if (deviceOrPin instanceof Device) {
			// Devices add their connected dies and pins add their connected packages. Any other
			// object leaves the list as it was.
			ans = ((Device)deviceOrPin).addConnectedDiesToList(refDevicePath, ans); 
		} else if (deviceOrPin instanceof PinInstance) {
			ans = ((PinInstance)deviceOrPin).addConnectedPackagesToList(refDevicePath, ans);
		}

		return ans;
	}

	/**
	 * Collects the paths connected to the selected devices and pins.
	 *
	 * @return the collected paths, or null if nothing is selected
	 */
	public static List<DevicePath> addDriversAndPackagesConnectedToSelected(Db db, List<DevicePath> pathList) {
		Selection selection = Design.getSelection(db);

		Selection.SelSet selSet = selection.getSelSet( db.getDbClass( Device.class ));
		// The result stays null when nothing is selected, and callers must allow for that.
		List<DevicePath> ans = null;
		for (APair<DevicePath, DbObject> thePair : selSet.getElements() ) {
			ans = addConnectedDevicePathsToList(  thePair.first,  thePair.second, ans);
		}

		selSet = selection.getSelSet( db.getDbClass( PinInstance.class ));
		for (APair<DevicePath, DbObject> thePair : selSet.getElements() ) {
			ans = addConnectedDevicePathsToList(  thePair.first,  thePair.second, ans);
		}

		return ans;
	}

	/**
	 * Returns the sorted display names of the paths connected to the selected devices and pins.
	 */
	public static List<String> getDriversAndPackagesConnectedToSelected(Db db){
		List<DevicePath> paths = addDriversAndPackagesConnectedToSelected(db, null);
		List<String> ans = new LinkedList<>();

		if ( paths != null ) {
			for ( DevicePath devPath : paths ) {
				ans.add( DevicePath.getUserDisplayName(devPath) );
			}
		}
		if ( ans.size() > 1 ) {
			// Names are sorted alpha-numerically, so "d2" comes before "d10".
			ans.sort(AAlphaNumComp.get());
		}
		return ans;
	}

	/**
	 * Align selected devices to the specified device path.
	 */
	public static void alignSelectedTo(Db db, String devPathStr) {
		alignSelectedTo( db,  devPathStr, false);
	}

	/**
	 * Align selected devices to the specified device path. For a package the bumps or balls
	 * are rescheduled; otherwise the drivers are aligned to the die, or reordered and respaced
	 * if doReschedule is set.
	 */
	public static void alignSelectedTo(Db db, String devPathStr, boolean doReschedule) {
		// Drivers that were reordered and respaced keep their connections. For a package or a
		// plain alignment, the connections are recreated from the new positions.
		boolean connectionsNeedToUpdate = true;
		DevicePath referenceDevicePath = DevicePath.fromEscapedString(db, devPathStr);
		Device last = referenceDevicePath.getLast();
		if ( last.isPackage() ) {
			rescheduleBumpOrBalls(db);
		} else if ( ! doReschedule ){
			alignToDie(db, referenceDevicePath);
		} else {
			reorderAndRepositionDriversToReschedule(db, referenceDevicePath);
			connectionsNeedToUpdate = false;
		}

		if ( connectionsNeedToUpdate ){
			HConnEngine ce = new HConnEngine(db);
			ce.createConnections();
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Counts the connections whose driver end is on a fixed device.
	 */
	static int fixedCount(Set<Connection> connections, DevicePath referenceDevicePath) {
		int ans = 0;
		for ( Connection connection : connections) {
			// Counting stops at the first null entry.
			if ( connection == null ) {
				break;
			}
			HierPin driverEnd = connection.getDriverEnd(referenceDevicePath);
			if ((driverEnd != null) && (driverEnd.getDbObject().getDevice().getIsFixed()) ) {
				ans++;
			}
		}
		return ans;
	}

	/**
	 * Aligns the drivers of the selected connections near the given world point to the
	 * other ends of those connections.
	 */
	public static void alignSelectedToBumpsOrBalls(Db db, String devPathStr, long worldX, long worldY) {
		DevicePath referenceDevicePath = DevicePath.fromEscapedString(db, devPathStr);
		Selection selection = Design.getSelection(db);
		Set<Connection> connections = selection.connectionsOfDriversBallsOrBumps(); 
		connections = Selection.filterConnectionsIncludeDriverNear( connections, worldX, worldY, referenceDevicePath);

		if ( connections.isEmpty() ) {
			return;
		}
		List<DevicePath> paths = new LinkedList<>();
		boolean allInsideBounds = true;

		// One fixed driver cancels the whole command before anything moves.
		int numFixed = fixedCount(connections, referenceDevicePath);
		if ( numFixed > 0) {
			ALog.logWarn("%d selected devices are fixed. This command cannot be used with fixed devices.", numFixed);
			return;
		}

		for ( Connection connection : connections) {
			if ( connection == null ) {
				break;
			}
			HierPin driverEnd = connection.getDriverEnd(referenceDevicePath);
			HierPin alignToEnd = connection.getNonDriverEnd(referenceDevicePath);
			if ((driverEnd != null) && (alignToEnd != null) && (connection.hasEndOnDieOrPackage(referenceDevicePath))) {
				if (alignIODriver(null, null, alignToEnd, 
						driverEnd.getDbObject().getDevice(), driverEnd.getPath(), "IOpad center")) {
					paths.add(driverEnd.getPath().copy());
					allInsideBounds &= driverEnd.getDbObject().getDevice().driverInsideParentDie(driverEnd.getPath());
				}
			}
		}

		if (! allInsideBounds) {
			putDriversInsideDieBounds(paths);
		}
	}

	/**
	 * Aligns the selected drivers to the devices or pins they connect to on the reference die,
	 * then untangles the nets of the selected package pins.
	 */
	private static void alignToDie(Db db, DevicePath referenceDevicePath) {
		boolean allInsideBounds = true; 
		// Alignment always measures from the "IOpad center" origin. Every driver that is moved is
		// collected in paths, so that drivers ending up past the die edge can be pulled back in
		// one pass at the end.
		String originLoc = "IOpad center"; 

		List<DevicePath> paths = new LinkedList<>();
		List<DevicePath> removeFromSelection = new LinkedList<>();
		Selection selection = Design.getSelection(db);
		Selection.SelSet selSet = selection.getSelSet(db.getDbClass(Device.class));
		for (APair<DevicePath, DbObject> thePair : selSet.getElements() ) {
			if (thePair.second instanceof Device) {
				Device device = (Device)thePair.second;
				DevicePath fullPath = thePair.first.withChild(device);
				DevicePath alignTo = fullPath.getSameNetDriver(referenceDevicePath);
				HierPin alignPin = null;
				// When no driver on the same net is found, the driver aligns to a pin on a
				// connected die. If there is none either, the driver is taken out of the
				// selection.
				if (alignTo == null) {
					alignPin = fullPath.getConnectedPin(referenceDevicePath, DeviceTemplate.Type.DIE);
					if (alignPin == null) {
						removeFromSelection.add(fullPath);
						continue;
					}
					alignTo = alignPin.getFirst().copy();
				}

				if (alignTo != null) {
					// The last device is taken off alignTo, so alignTo becomes that device's
					// parent path, as alignIODriver expects.
					Device alignToDevice = alignTo.removeLast();
					if (alignIODriver(alignToDevice, alignTo, alignPin, 
							(Device)thePair.second, thePair.first, originLoc)) {
						paths.add(fullPath);
						allInsideBounds &= ((Device)thePair.second).driverInsideParentDie(thePair.first);
					} else {
						removeFromSelection.add(fullPath);
					}
				} else {
					removeFromSelection.add(fullPath);
				}
			}
		}
		// Drivers that could not be aligned are removed from the selection after the loop, so the
		// selection is not changed while it is walked.
		for ( DevicePath pth : removeFromSelection ) {
			selection.remove(pth.getLast());
		}
		if (! allInsideBounds) {
			putDriversInsideDieBounds(paths);
		}

		selSet = selection.getSelSet(db.getDbClass(PinInstance.class));
		ArrayList<HierPin> packagePins = new ArrayList<>();
		ArrayList<APoint2D> fixedPoints = new ArrayList<>();
		ArrayList<Net> nets = new ArrayList<>();

		for (APair<DevicePath, DbObject> thePair : selSet.getElements() ) {
			if (thePair.second instanceof PinInstance) {
				HierPin pin = new HierPin(thePair.first, (PinInstance)thePair.second);
				// Only selected package pins with a nearest driver on the die take part. Their
				// pin, the driver point and the pin's topmost net are stored at the same index.
				HierInst<Device> hierDriver = Device.getClosestDriverOnDie(referenceDevicePath, thePair.first, 
						((PinInstance)thePair.second).getNet(), pin.getWorldLoc());
				if (hierDriver != null) {
					packagePins.add(pin);
					fixedPoints.add(((Device)hierDriver.second).getLoc(hierDriver.first, originLoc));
					nets.add(pin.getTopMostNet());
				}
			}
		}
		// One pin or none cannot cross, so the nets are remapped only when two or more are
		// selected.
		if (packagePins.size() > 1) {
			LineUnCrosser<APoint2D, HierPin> lu = new LineUnCrosser<>();
			packagePins =  lu.uncross(fixedPoints, packagePins, p->p, (q)->q.getWorldLoc());

			int i = 0;
			for ( HierPin pin : packagePins ) {
				NetMap.mapThroughPath(pin.getPath(), pin.getPin(), nets.get(i++).getName());
			}
		}
	}

	/**
	 * Optimizes the order of the drivers of the selected connections and respaces them.
	 */
	private static void reorderAndRepositionDriversToReschedule(Db db, DevicePath refPath) {
		Selection selection = Design.getSelection(db);
		Set<Connection> connections = selection.connectionsOfDriversBallsOrBumps();
		// One connection or none leaves nothing to reorder or respace.
		if ( connections.size() <= 1 ) {
			return; //not enough to be worth while.
		}

		DriverOptimizer optimizer = DriverOptimizer.create(db, connections, refPath);
		optimizer.action();
		optimizer.report();
		DriverRespacer respacer = new DriverRespacer();
		
		List<HierInst<Device>> drivers = optimizer.getOptimizedDrivers().stream()
				.map( dp -> HierInst.create(dp, dp.getDevice()) ).collect( Collectors.toList() ) ;
		// The first driver in the optimized order is the reference the others are respaced from.
		respacer.setRefDriver(drivers.get( 0 ).getPath() );
		respacer.processAll(drivers);
	}

	/**
	 * Reassigns the nets of the bump or ball ends of the selected driver connections so that
	 * the connections cross less.
	 */
	private static void rescheduleBumpOrBalls(Db db ) {
		Selection selection = Design.getSelection(db);
		Set<Connection> connections = selection.connectionsOfDriversBallsOrBumps(); 

		// One connection or none leaves nothing to reorder.
		if ( connections.size() <= 1 ) {
			return; //not enough to be worth while.
		}

		String originLoc = "IOpad center";

		ArrayList<APoint2D> fixedPoints = new ArrayList<>();
		ArrayList<HierPin> fixedPins = new ArrayList<>();
		ArrayList<HierPin> packagePins = new ArrayList<>();
		ArrayList<Net> nets = new ArrayList<>();
		MutableInteger ignoring = MutableInteger.create(0); 
		// Connections are walked in sorted order so the result does not depend on set order. For
		// each one, the driver end gives the fixed point and the other end is the pin whose net is
		// moved.
		connections.stream().sorted().forEach( connection -> {
			HierPin hPinA = connection.getDPPA();
			HierPin hPinB = connection.getDPPB();
			if (hPinA.getDbObject().getDevice().isDriver()) {
				fixedPoints.add( hPinA.getDbObject().getDevice().getLoc(hPinA.getPath(), originLoc ) ); 
				fixedPins.add( hPinA.getDbObject().getDevice().getHierPin(hPinA.getPath(), originLoc) );
				packagePins.add(hPinB);
				nets.add(hPinB.getTopMostNet());
			} else if (hPinB.getDbObject().getDevice().isDriver()) {
				fixedPoints.add( hPinB.getDbObject().getDevice().getLoc(hPinB.getPath(), originLoc ) );  
				fixedPins.add( hPinB.getDbObject().getDevice().getHierPin(hPinB.getPath(), originLoc) );
				packagePins.add(hPinA);
				nets.add(hPinA.getTopMostNet());
			} else {
				// A connection with no driver at either end is only counted. It adds nothing to
				// the lists, so the lists stay aligned by index.
				ignoring.set( ignoring.get()+1 );
			}
		});
		if ( (ignoring.get()) > 0 ) {
			ALog.logInfo(ignoring.get()+" connections are ignored.");
		}
		if ( !fixedPoints.isEmpty() ) {
			ALog.logInfo(fixedPoints.size()+" connections are optimized to reduce crossings.");
		}
		LineUnCrosser<APoint2D, HierPin> lu = new LineUnCrosser<>();
		ArrayList<HierPin> ansPackagePins =  lu.uncross(fixedPoints, packagePins, p->p, (q)->q.getWorldLoc());

		// The net at index i is the one read from connection i's package end. It is mapped onto
		// the pin that the uncrosser returns at position i.
		for (int i=0; i<ansPackagePins.size(); i++) {
			HierPin pin = ansPackagePins.get(i);
			Net net = nets.get(i);
			NetMap.mapThroughPath(pin.getPath(), pin.getPin(), net.getName());
		}
	}
	/**
	 * For each die side, takes the bounds of the drivers on that side and, if they stick out of
	 * the die bounds, moves the drivers that are outside the die back inside by the overlap.
	 *
	 * @param driverPaths the paths of the drivers to check
	 */
	public static void putDriversInsideDieBounds(List<DevicePath> driverPaths) {
		String originLoc = "IOpad center"; 
		
		// Drivers are handled one die side at a time. curBounds is the union of the boxes of all
		// drivers on that side.
		for (AGeomUtil.CompassDir side : AGeomUtil.CompassDir.values()) {
			List<DevicePath> curPaths = new LinkedList<>();
			List<DevicePath> outsideBoundsPaths = new LinkedList<>();
			
			ARect curBounds = null;
			DevicePath parentPath = null;
			for (DevicePath cur : driverPaths) {
				if (cur.getLast().driverSide(cur, originLoc) == side) {
					curPaths.add(cur);
					curBounds = curBounds == null ? cur.getBB() : curBounds.expandBy(cur.getBB());
					// The parent path of the first driver on the side is used both to find the die
					// and as the frame for every move on that side.
					if (parentPath == null) {
						parentPath = cur.getParent();
					}
				}
			}
			if (parentPath != null) {
				DevicePath diePath = parentPath.pathToLowestOfType(DeviceTemplate.Type.DIE);
				ARect dieBB = diePath.getBB();
				// outsideBoundsPaths takes every driver in driverPaths whose box is not in or on
				// the die box, whatever its side.
				for (DevicePath cur : driverPaths) {
					if (! dieBB.inOrOnRect(cur.getBB())) {
						outsideBoundsPaths.add(cur);
					}
				}
				APoint2D delta = new APoint2D();
				// For E and W sides, the right edge is checked before the left, and the top before
				// the bottom. Only one move is made, with both components of delta at once. For
				// example, curBounds right 10300 against a die right of 10000 with y inside gives
				// delta (-300, 0).
				if ((side == AGeomUtil.CompassDir.E) || (side == AGeomUtil.CompassDir.W)) {
					if (curBounds.right() > dieBB.right()) {
						delta.setX(dieBB.right() - curBounds.right());
					} else if (curBounds.left() < dieBB.left()) {
						delta.setX(dieBB.left() - curBounds.left());
					}
					if (curBounds.top() > dieBB.top()) {
						delta.setY(dieBB.top() - curBounds.top());
						moveBy(parentPath, outsideBoundsPaths, delta);
					} else if (curBounds.bottom() < dieBB.bottom()) {
						delta.setY(dieBB.bottom() - curBounds.bottom());
						moveBy(parentPath, outsideBoundsPaths, delta);
					} else if (delta.getX() != 0) {
						moveBy(parentPath, outsideBoundsPaths, delta);
					}
				} else if ((side == AGeomUtil.CompassDir.N) || (side == AGeomUtil.CompassDir.S)) {
					if (curBounds.top() > dieBB.top()) {
						delta.setY(dieBB.top() - curBounds.top());
					} else if (curBounds.bottom() < dieBB.bottom()) {
						delta.setY(dieBB.bottom() - curBounds.bottom());
					}
					if (curBounds.right() > dieBB.right()) {
						delta.setX(dieBB.right() - curBounds.right());
						moveBy(parentPath, outsideBoundsPaths, delta);
					} else if (curBounds.left() < dieBB.left()) {
						delta.setX(dieBB.left() - curBounds.left());
						moveBy(parentPath, outsideBoundsPaths, delta);
					} else if (delta.getY() != 0) {
						moveBy(parentPath, outsideBoundsPaths, delta);
					}
				}
			}
		}
	}

	// @brief move a list of device paths by the supplied delta.
	static public void moveBy( DevicePath parentPath, List<DevicePath> driverPaths, APoint2D delta ) {
		for ( DevicePath cur : driverPaths ){
			cur.getLast().moveBy( parentPath, delta );
		}
	}
	/**
	 * Aligns the selected devices to the selected device closest to the reference point,
	 * along x if commonX is set and along y otherwise.
	 */
	static public void alignSelected(Db db, boolean commonX, String alignReferenceStr, long refX, long refY) {
		Selection selection = Design.getSelection(db);
		APoint2D refPoint = new APoint2D(refX, refY);
		HierInst<Device> refDevice = selection.getClosestDevice(refPoint, false);

		ARect bounds = ((Device)refDevice.getDbObject()).getWorldBound(refDevice.getPath());
		long refCoord = 0;
		DeviceUI.ActionAlign.ALIGN_DIR alignCmd = DeviceUI.ActionAlign.ALIGN_DIR.valueFromCommand(alignReferenceStr);
		if (alignCmd == null) {
			ALog.logError(new UnsupportedOperationException(), "Unsupport align action '%s'", alignReferenceStr);
			return;
		}
		// With commonX the devices share an x coordinate, with the edge chosen by
		// alignReferenceStr. Otherwise they share a y coordinate. An unknown or mismatched command
		// falls back to the center.
		if (commonX) {
			if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.PIN_CENTER) {
				refCoord = ((Device)refDevice.getDbObject()).getLoc(refDevice.getPath(), "IOpad center").getX();
			} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.RIGHT) {
				refCoord = bounds.right();
			} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.LEFT) {
				refCoord = bounds.left();
			} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.ORIGIN) {
				refCoord = ((Device)refDevice.getDbObject()).getWorldLoc(refDevice.getPath()).getX();
			} else {
				refCoord = bounds.center().getX();
			}
		} else {
			if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.PIN_CENTER) {
				refCoord = ((Device)refDevice.getDbObject()).getLoc(refDevice.getPath(), "IOpad center").getY();
			} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.TOP) {
				refCoord = bounds.top();
			} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.BOTTOM) {
				refCoord = bounds.bottom();
			} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.ORIGIN) {
				refCoord = ((Device)refDevice.getDbObject()).getWorldLoc(refDevice.getPath()).getY();
			} else {
				refCoord = bounds.center().getY();
			}
		}	
		List<HierInst<Device>> listToAlign = new LinkedList<>();
		int numFixed = 0;
		for (HierInst<Device> hierDevice : selection.closestTo(refPoint)) {
			if (hierDevice.second instanceof Device) {
				Device device = (Device)hierDevice.second;
				// The reference device itself is not moved.
				if (hierDevice.getDbObject() == device && hierDevice.getPath() == refDevice.getPath()) {
					continue;
				}
				// If any selected device is fixed, nothing is aligned at all.
				if (device.getIsFixed()) {
					// Do not align the device if it is fixed
					numFixed++;
					continue;
				}
				listToAlign.add(hierDevice);
			}
		}
		
		if (numFixed > 0) {
			ALog.logWarn(numFixed + " selected devices are fixed. This command cannot be used with fixed devices.");
			return;
		}
		for (HierInst<Device> hierDevice : listToAlign) {
			Device device = (Device)hierDevice.second;
			APoint2D worldLoc = device.getWorldLoc(hierDevice.getPath());
			bounds = device.getWorldBound(hierDevice.getPath());
			if (commonX) {
				if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.PIN_CENTER) {
					// Each device is shifted by the distance between its own chosen coordinate and
					// the reference. For example, a right edge at 900 against a reference of 1000
					// moves it by 100.
					worldLoc.setX(worldLoc.getX() - (device.getLoc(hierDevice.getPath(), "IOpad center").getX() - refCoord));
				} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.RIGHT) {
					worldLoc.setX( worldLoc.getX() - (bounds.right() - refCoord));
				} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.LEFT) {
					worldLoc.setX( worldLoc.getX() - (bounds.left() - refCoord));
				} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.ORIGIN) {
					worldLoc.setX(worldLoc.getX() - (device.getWorldLoc(hierDevice.getPath()).getX() - refCoord));
				} else {
					worldLoc.setX( worldLoc.getX() - (bounds.center().getX() - refCoord));
				}
			} else {
				if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.PIN_CENTER) {
					worldLoc.setY( worldLoc.getY() - (device.getLoc(hierDevice.getPath(), "IOpad center").getY() - refCoord));
				} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.TOP) {
					worldLoc.setY( worldLoc.getY() - (bounds.top() - refCoord));
				} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.BOTTOM) {
					worldLoc.setY( worldLoc.getY() - (bounds.bottom() - refCoord));
				} else if (alignCmd == DeviceUI.ActionAlign.ALIGN_DIR.ORIGIN) {
					worldLoc.setY( worldLoc.getY() - (device.getWorldLoc(hierDevice.getPath()).getY() - refCoord));
				} else {
					worldLoc.setY( worldLoc.getY() - (bounds.center().getY() - refCoord));
				}
			}
			DevicePath dp = hierDevice.first.withChild((Device)hierDevice.second);
			Device.setPos(dp, worldLoc, dp.getRot(), dp.getMirror() );
		}
		// When nothing was moved, the message explains that the command only aligns devices on the
		// same hierarchy level.
		if (listToAlign.isEmpty()) {
			ALog.logInfo("Could not align any selected devices to " + ((Device)refDevice.getDbObject()).getName()
			+". This command works with devices at the same level of the hierarchy.");
		} else {
			ALog.logInfo(listToAlign.size() + " device(s) aligned to " + ((Device)refDevice.getDbObject()).getName() + ".");
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Swaps the positions of two drivers given by their key strings.
	 */
	public static void swapIODrivers(Db db, String driver1KeyStr, 
			String driver2KeyStr, String diePath, String originLoc) {
		swapIODrivers((Device) db.getByKeyStr(Device.class, driver1KeyStr), 
				(Device) db.getByKeyStr(Device.class, driver2KeyStr),
				DevicePath.fromEscapedString(db, diePath), originLoc );
	}

	/**
	 * Aligns a driver to a reference driver, both given by their key strings and paths.
	 */
	public static void alignIODrivers(Db db, String refDriverKeyStr, String refDriverPath, 
			String driverKeyStr, String driverPath, String originLoc) {
		alignIODrivers((Device) db.getByKeyStr(Device.class, refDriverKeyStr), 
				DevicePath.fromEscapedString(db, refDriverPath),
				(Device) db.getByKeyStr(Device.class, driverKeyStr),
				DevicePath.fromEscapedString(db, driverPath), originLoc ); 
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Align the drivers connected on the same net to each selected device.
	 */
	public static void alignIODriversWithConnected(Db db, String refDriverKeyStr, String originLoc) {
		alignIODriversWithConnected((Device) db.getByKeyStr(Device.class, refDriverKeyStr), originLoc);
	}

	/**
	 * Spaces the selected drivers on the reference driver's substrate relative to the
	 * reference driver, using the given default spacing.
	 */
	public static void spaceSelectedIODrivers(Db db, String refDriverKeyStr, 
			String refDriverPathStr, long spacing, boolean xAsRef) {
		Device refDriver = (Device) db.getByKeyStr(Device.class, refDriverKeyStr);
		DevicePath refDriverPath = DevicePath.fromEscapedString(db, refDriverPathStr);
		List<HierInst<Device>> drivers = new LinkedList<>();

		Selection selection = Design.getDesign(db).getCurSelection();

		Selection.SelSet selSet = selection.getSelSet(db.getDbClass(Device.class));

		// The reference driver is excluded, and only drivers on the same substrate as the
		// reference path are respaced.
		selSet.getElements().stream()
			.filter( pair -> ( pair.second instanceof Device ) )
			.filter( pair -> pair.second != refDriver ) // not the ref driver
			.filter( pair -> pair.first.pathToSubstrate().equals( refDriverPath.pathToSubstrate()))
			.forEach( pair -> {
				DevicePath dPath =  pair.first;
				Device device = (Device)pair.second;
				drivers.add( HierInst.create( dPath.withChild( device ), device ) );
			});
		// The reference driver is appended to its path only after the filter has used that path's
		// substrate.
		refDriverPath.add(refDriver);
		DriverRespacer respacer = new DriverRespacer(refDriverPath);
		respacer.setDefaultSpacing(spacing);
		respacer.setReadSavedConstraints(false);
		respacer.process(drivers, xAsRef);
	}

	/**
	 * Create fanout for selected pins
	 */
	public static void createFanoutsForSelected(
			Db db, boolean includeUnassignedPins, 
			boolean includeAllSameNetPins, String startLayerKeyStr, String endLayerKeyStr,
			String bumpKeyStr, String viaDirectionStr, long lineWidth,
			long pinViaSpace, long minChannelSpace) {
		// Bundles are rolled back before fanout creation and fixed up afterwards.
		Bundle.rollbackBundles(db);
		ViaFanout.createFanouts(db, includeUnassignedPins, 
				includeAllSameNetPins,  startLayerKeyStr,  endLayerKeyStr,
				bumpKeyStr,  viaDirectionStr, lineWidth,
				pinViaSpace, minChannelSpace);
		Bundle.fixUpBundles(db);
	}

	/**
	 * Selects the drivers connected to the selected connections.
	 */
	public static void selectDriversConnectedToSelectedConnections(Db db, String diePathStr) {
	    DevicePath diePath = DevicePath.fromEscapedString(db, diePathStr);
	    Design design = Design.getDesign(db);
	    Selection s = design.getCurSelection();
	    SelectionCmds.selectDriversConnectedToSelectedConnections(s, s, diePath);
	    OrbitIO.getApp().refreshCurrentView(false);
	}
	
	/**
	 * Create a coil die template with one bump pad shaped like the metals of the given die,
	 * and instantiate it in the die's parent.
	 */
	public static void makeCoil(String dieStrPath, String name) {
		Db db = OrbitApp.getCurDb();
		DevicePath diePath = DevicePath.fromEscapedString(db, dieStrPath);
		Substrate s = diePath.getSubstrate();
		DeviceTemplate dt = DeviceTemplate.create(s, name, true);
		dt.setType(DeviceTemplate.Type.DIE);
		dt.setIsSynthesized(true);
		PinTemplate pinTemplate = PinTemplate.create(dt.getNetUnused(), "port1");
		PadTemplate padTemplate = PadTemplate.create(db, s, "p");
		pinTemplate.setType(PinTemplate.Type.BUMPPAD);

		// Every metal of the die becomes a shape of the single bump pad, each on its own layer.
		for (Metal m : diePath.getDeviceTemplate().getMetals()) {
			LayerShape.create(m.getLayer(), padTemplate, m.getGeom());
		}

		pinTemplate.setPadTemplate(padTemplate);
		// The coil template lives on the die's substrate, but its instance is placed in the die's
		// parent template.
		Device.create(name, dt, diePath.getParent().getDeviceTemplate());
	}

	/**
	 * Places a row of bump devices at height yUser, starting and ending edgeXUser from the
	 * template's edges, dxUser apart.
	 */
	public static void makeSlice(String devicePathString, double yUser,
			double edgeXUser, double dxUser, String bumpName) {
		Db db = OrbitApp.getCurDb();
		Unit unit = Design.getUnit(db);
		DevicePath devicePath = DevicePath.fromEscapedString(
				OrbitApp.getCurDb(), devicePathString);
		if (devicePath == null) {
			ALog.logWarn(DEVICE_PATH_WARNING_MSG, devicePathString);
			return;
		}

		DeviceTemplate dt = devicePath.getDeviceTemplate();
		DeviceTemplate bumpTemplate = DeviceTemplate.getDeviceTemplate(
				dt.getSubstrate(), bumpName);
		if (bumpTemplate == null) {
			ALog.logWarn("Bump '%s' does not exist", bumpName);
			return;
		}
		
		long y = unit.fromUser(yUser);
		long edgeX = unit.fromUser(edgeXUser);
		long dx = unit.fromUser(dxUser);
		ARect r = dt.getBB();
		int suffix = 0;
		// The end point is inclusive. For example, left 0, right 1000, edge 100 and step 200 give
		// x = 100, 300, 500, 700 and 900. dxUser must convert to a positive step, since the loop
		// only advances by dx.
		for (long x = r.left() + edgeX; x <= r.right() - edgeX; x += dx) {
			String name = "bump" + suffix;
			Device d = Device.get(db, name, dt);
			// The suffix is never reset. Names keep counting up past any "bumpN" already in the
			// template, so no two created bumps share a name.
			while (d != null) {
				suffix++;
				name = "bump" + suffix;
				d = Device.get(db, name, dt);
			}
			d = Device.create(name, bumpTemplate, dt);
			d.setLoc(new APoint2D(x, y));
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}
	
	/**
	 * Create text on the top layer of the device's substrate
	 */
	public static void addText(String text, String devicePathString, double hu, double xu, double yu) {
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromEscapedString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logWarn(DEVICE_PATH_WARNING_MSG, devicePathString);
			return;
		}
		Unit unit = Design.getUnit(db);
		DeviceTemplate dt = devicePath.getDeviceTemplate();
		
		long height = unit.fromUser(hu);
		long x = unit.fromUser(xu);
		long y = unit.fromUser(yu);
		
		Text t = Text.create(dt, text);
		t.setHeight(height);
		t.setLoc(new APoint2D(x, y));
		t.setLayer(dt.getSubstrate().getTopLayer());
		OrbitIO.getApp().refreshCurrentView(false);
	}
	
	/**
	 * Same as channelCap with a channel distance of 453.3 user units.
	 */
	public static void channelCap( double utw, double utt, double utp ){
		channelCap(453.3, utw, utt, utp );
	}
	
	/**
	 * Replace all instances of DevicePath A with B,
	 * 
	 * @param devicePathStringA
	 * @param devicePathStringB
	 */
	public static void replaceAllInstancesOfAWithB(String devicePathStringA, String devicePathStringB){
		DevicePath devicePathA = DevicePath.fromEscapedString(OrbitApp.getCurDb(), devicePathStringA);
		if ( devicePathA == null ) {
			ALog.logWarn(DEVICE_PATH_WARNING_MSG, devicePathStringA);
			return;
		}
		DevicePath devicePathB= DevicePath.fromEscapedString(OrbitApp.getCurDb(), devicePathStringB);
		if ( devicePathB == null ) {
			ALog.logWarn(DEVICE_PATH_WARNING_MSG, devicePathStringB);
			return;
		}
		devicePathA.getDeviceTemplate().replaceWith(devicePathB.getDeviceTemplate() );
		OrbitIO.getApp().refreshCurrentView(false);
	}

	/**
	 * Determine given channel characteristics, how many traces can fit in the through channel,
	 * and how far the trace to trace space can be expanded.
	 * 
	 * @param udist channel width
	 * @param utw trace width
	 * @param utt trace to trace space
	 * @param utp trace to pad space
	 */
	public static void channelCap( double udist, double utw, double utt, double utp ){
		Db db = OrbitApp.getCurDb();
		Unit unit = Design.getUnit( db );
		long dist = unit.fromUser(udist);
		long tw = unit.fromUser( utw );
		long tt = unit.fromUser( utt );
		long tp = unit.fromUser( utp );
		// The search stops at 99 wires. If 99 wires still fit, nothing is logged.
		for ( int i = 1; i < 100; i++ ){
			// The room needed for i wires is i widths, plus i minus 1 gaps, plus one pad space on
			// each side. For example, width 10, gap 5, pad space 20 and channel 100 need 50, 65,
			// 80, 95, then 110 for 5 wires. So the answer is 4.
			long req = tw*i + (i-1)*tt + (2*tp);
			if ( req > dist ){
				int most  = i-1;
				if (most != 0 ){
					ALog.logInfo( most +" wires can be in the channel." );
					if ( most > 1 ){
						long needed = tw*most + (most-1)*tt + (2*tp);
						long excess = dist-needed;
						// The spare room is shared over the most minus 1 gaps with integer
						// division. In the example above, 5 spare over 3 gaps adds 1 per gap. The
						// user value is then floored.
						long add = excess/(most-1);
						double newTT = Math.floor(unit.toUser( tt+add ));
						ALog.logInfo("The trace to trace can be expanded to "+newTT );
					}
				} else {
					// When not even one wire fits, the width needed for a single wire is reported
					// instead.
					long oneWire = tw*1  + (2*tp);
					double userOneWire = unit.toUser(oneWire);
					ALog.logInfo("0 wires can be in the channel, 1 wire will require "+Double.toString(userOneWire));
				}
				break;
			}
		}
	}
	
	/**
	 * 
	 * Normalize rectangular port: its loc is moved to the center of its bounds
	 * and its shapes are centered on the origin.
	 * 
	 * @param portTemplate
	 */
	public static void normalizeRectangularPort( PortTemplate portTemplate){
		ARect oldRect = portTemplate.getBounds();
		portTemplate.setLoc(new APoint2D(oldRect.center()));
		// Every shape of the pad becomes the same port bounding box, centered on the origin. For
		// example, bounds from (10, 20) to (30, 60) give a loc of (20, 40) and shapes from (-10,
		// -20) to (10, 20).
		oldRect.moveCenterTo(new APoint2D(0,0));
		for ( LayerShape oldLs :  AUtil.linkedList(portTemplate.getPadTemplate().getLayerShapes()) ){
			oldLs.setGeom(oldRect);
		}
	}

	/**
	 * Determine whether layershapes are distinct on a given 
	 * PortTemplate and if so parition the layershapes into unique PortTemplates.
	 * 
	 * @param devicePathString
	 */
	public static void synthesizePorts( String devicePathString ) {
		Db db = OrbitApp.getCurDb();

		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logError("'%s' is not a valid device path", devicePathString);
			return;
		}
		// Loop through descendants
		for ( DevicePath child : devicePath.getDescendants() ) {
			child.getDeviceTemplate().invalidateAll2DIndices();
			// Loop through pin instances of devises
			for ( PinInstance dp : child.getLast().getPins() ) {
				// Loop through pin templates of pin instances
				PinTemplate pinTemplate = dp.getPinTemplate();
				if (pinTemplate.getName().endsWith("_TX")){
					ALog.logInfo(pinTemplate.getName());
				}
				for ( PortTemplate portTemplate : pinTemplate.getPortTemplates() ) {
					PadTemplate padTemplate = portTemplate.getPadTemplate();

					LinkedList<LayerShape> seenLayerShapes = new LinkedList<>();

					for ( LayerShape ls : padTemplate.getLayerShapes()) {
						boolean unique = true;
						int lsCount = 0;
						// Each shape is tested against every other shape in the pad with
						// inOrOnRect. lsCount counts the other shapes, so a pad with one shape is
						// never split.
						for ( LayerShape seen : padTemplate.getLayerShapes()) {
							if (seen.equals(ls)) {
								continue;
							}
							lsCount++;
							if ( ls.getBounds().inOrOnRect( seen.getBounds() )) {
								unique = false;
								break;
							}
						}
						seenLayerShapes.add(ls);
						// A shape that passes the test moves to a new port with the same location,
						// rotation and mirror. Both ports are then normalized. The break allows at
						// most one split per port in each run.
						if ( unique && lsCount >= 1) {
							// create new PortTemplate and transfer location if not source.
							PortTemplate newPortTemplate = PortTemplate.create(pinTemplate);
							PadTemplate newPadTemplate = PadTemplate.create(db, pinTemplate.getSubstrate());
							newPortTemplate.setPadTemplate(newPadTemplate);
							newPortTemplate.setLoc(portTemplate.getLoc());
							newPortTemplate.setMirror(portTemplate.getMirror());
							newPortTemplate.setRotate(portTemplate.getRotate());
							LayerShape.create(ls.getLayer(), newPadTemplate, ls.getGeom().copy());
							ls.deleteFromDb();
							ALog.logInfo("Pin "+pinTemplate.getName()+" is adding a port");
							normalizeRectangularPort( portTemplate );
							normalizeRectangularPort( newPortTemplate );
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * For all nets in a device path, determine whether net is mappable,
	 * if so map the net through the device path.
	 * 
	 * @param a
	 */
	public static void mapCreateAndMapUp( DevicePath a ){
		for ( Net n : a.getLast().getNets() ) {
			// After a mappable net is mapped through the path, the top device's net with that name
			// is also mapped onto a parent net of the same name, which is created if missing.
			if ( NetMap.isMappable(n) ){
				NetMap.mapThroughPath(a, n);
				Device top = a.getFirst();
				DeviceTemplate parent = top.getParent();
				Net netParent = parent.getNet( n.getName() );
				Net netChild = top.getTemplate().getNet( n.getName() );
				if ( netParent == null ) {
					netParent = Net.create(parent, n.getName() );
				}
				NetMap.mapChildNet( top, netChild, netParent );
			}
		}
	}
	/**
	 * 
	 * Create an a list of the connected nets in between two device paths.
	 * 
	 * @param a
	 * @param b
	 */
	public static List<HierInst<Net>> connectionsBetween( DevicePath a, DevicePath b ) {
		ALog.logInfo( a.toString()+" "+b.toString());
		DeviceTemplate dtA = a.getDeviceTemplate();
		LinkedList<HierInst<Net>> nets = new LinkedList<>();
		for ( Net netOnA : dtA.getNets() ) {
			// Only nets of a that reach device b are returned, sorted so the logged list has a
			// stable order.
			HierInst<Net> fromNet = new HierInst<Net>(a,netOnA);
			HierInst<Net> connected = NetMap.getNetOnDevice(fromNet, b);
			if ( connected != null ) {
				nets.add(connected);
			}
		}
		Collections.sort(nets);
		for ( HierInst<Net> connected : nets ) {
			ALog.logInfo("   "+connected.getDbObject().getName() );
		}
		return nets;
	}

	/**
	 * 
	 * Given a device path, determine the intersubstate connections of each device.
	 * @param devicePathString
	 */
	public static void determineIntersubstateConnections( String devicePathString ) {
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			ALog.logError("'%s' is not a valid device path", devicePathString);
			return;
		}

		ArrayList<DevicePath> sorted = new ArrayList<>();
		for ( DevicePath dp : devicePath.getChildren() ) {
			if ( dp.isEmpty())
				continue;
			if ( !dp.getLast().getIsSubstrate()) 
				continue;
			sorted.add(dp);
		}

		Collections.sort(sorted);

		// Find all of the nets in common between substates.
		ArrayList<Net> allCommonTop = new ArrayList<>();
		// Every unordered pair of substrate children is checked once. A shared net is kept once,
		// by its topmost net.
		for ( int i = 0; i < sorted.size()-1; i++ ) {
			DevicePath a = sorted.get(i);
			for ( int j = i+1; j < sorted.size(); j++ ) {
				DevicePath b = sorted.get(j);

				List<HierInst<Net>> inCommon = connectionsBetween(a,b);
				for ( HierInst<Net> hn : inCommon) {
					Net topNet = NetMap.getTopmostNet(hn.getDbObject(), hn.getPath());
					if ( !allCommonTop.contains(topNet)) {
						allCommonTop.add(topNet );
					}
				}
			}
		}
		ALog.logInfo("There are "+allCommonTop.size()+" nets between all substrates");
		for ( DevicePath p : sorted ) {
			// Shared net i is put on the pin named "via" plus i of each substrate template. Those
			// pins must exist, with names from "via0" upward.
			for ( int i = 0; i < allCommonTop.size(); i++ ) {
				PinTemplate pt = p.getDeviceTemplate().getPinByName("via"+i);
				Net thisNet = p.getDeviceTemplate().getNet(allCommonTop.get(i).getName());
				if ( thisNet == null ) {
					thisNet = p.getDeviceTemplate().createNet(allCommonTop.get(i).getName());
				}
				pt.setNet(thisNet);
			}
		}
	}

	// @Brief: move devices from overlapping in a layer to a in line setting.
	public static void spreadDevices( String devicePathString, boolean spread, int depth ) {
		Db db = OrbitApp.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if ( devicePath == null ) {
			//device path cannot be found, do nothing
			ALog.logInfo(devicePathString+" is not a device");
			return;
		}
		// With spread, substrates are laid side by side along x. The first stays put, and each
		// later one moves by the summed widths before it. For example, widths 100, 200 and 300
		// give moves of 0, 100 and 300.
		boolean first = true;
		LinkedList<Device> sorted = new LinkedList<>();
		for ( DevicePath dp : devicePath.getDescendants() ) {
			if ( dp.isEmpty() )
				continue;
			// Only descendants no deeper than depth are taken, and only substrate devices are
			// spread.
			if ( dp.size() > depth )
				continue;
			if ( dp.getLast().getIsSubstrate() ) {
				sorted.add(dp.getLast());
			}
		}
		Collections.sort(sorted, new Device.ZSorter() );
		Collections.reverse(sorted);
		if ( spread ) {
			long dx = 0;
			for ( Device d : sorted ) {
				if ( d.getIsSubstrate() ) {
					// The applied shift is stored in spread.dx. A substrate that already has a
					// nonzero value is not moved again, and its width is not added to the running
					// total.
					Long exist = (Long) d.getValue("spread.dx");
					if ( exist != null && exist != 0 )
						continue;
					if ( first == false ) {
						d.setValue("spread.dx", dx );
						d.moveBy(dx, 0);
						dx += d.getBB().width();
					} else {
						first = false;
						dx = d.getBB().width();
					}
				}
			}
		} else {
			// Un-spreading moves each substrate back by its stored shift and resets the value to
			// 0. Calling it twice therefore does nothing the second time.
			for ( Device d  : sorted ) {
				if ( d.getIsSubstrate() ) {
					Long dx = (Long) d.getValue( "spread.dx" );
					if ( dx == null )
						continue;
					if ( dx == 0 )
						continue;
					d.moveBy(-dx, 0);
					d.setValue("spread.dx", 0l);
				}
			}
		}
		OrbitIO.getApp().zoomFitCurrentView();
	}

	/**
	 * Zoom the canvas to the given world rectangle
	 * 
	 * @param worldRect
	 */
	public static void zoomTo( ARect worldRect ){
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		DesignCanvas2D canvas = view.getCanvas();
		// The zoom is queued on the event thread, so it happens after this method returns.
		EventQueue.invokeLater( () -> canvas.zoomTo( worldRect ));
	}

	/**
	 * Uses event queue to invoke the canvas to zoom to fit its contents
	 */
	public static void zoomFit(){
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		DesignCanvas2D canvas = view.getCanvas();
		EventQueue.invokeLater( () -> canvas.zoomFit() );
	}

	/**
	 * Scales the current canvas by a factor about a point
	 * @param factor the scale factor
	 * @param about the point to scale about
	 */
	public static void zoom( double factor, APoint2D about ){
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		DesignCanvas2D canvas = view.getCanvas();
		EventQueue.invokeLater( () -> canvas.scale(factor,about) );
	}
}
