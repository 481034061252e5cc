package com.velvevik.orbit.automation;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AMathUtil;
import com.velvevik.acl.APair;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.ATriple;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPin.FanoutDirection;
import com.velvevik.orbit.HierShape;
import com.velvevik.orbit.OrbitGridUtil;
import com.velvevik.orbit.util.PhysicalNetUtil;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Fanout makes vias for the selected pins on a given layer with a given via pad stack.
 */

public class ViaFanout
{

	 // For the given transform and layer, get a point that should be standoff of the
     // shapes of the given port templates by the given distance on the correct side.
     // The standoff requires that two points be roughly north/south, east/west or one of the diagonal (NE, NW, SE, SW).
     // 
	private static APoint2D getEscapePoint(AffineTransform xform, Layer layer, long distFromEdge, FanoutDirection direction, List<PortTemplate> ports) 
	 {
		// Returns an offset from the origin, not a world point. adjustLoc adds it to the pin
		// centre. With no shapes on the layer maxR stays 0, so the offset is just distFromEdge.
		APoint2D ans = new APoint2D(0, 0);
		long maxR = 0;
		List<LayerShape> lShapes = ports.stream().flatMap(port -> port.getLayerShapesOnLayer(layer).stream()).collect(Collectors.toList());
		for (LayerShape lShape : lShapes) 
		{
			AGeom geom = lShape.getGeom().transform(xform);
			maxR = Math.max(maxR, PadTemplate.geomRadForDir(geom, direction)); // Get the radius of the shape in the given direction.
		}
		maxR += distFromEdge; // Add a space between the edge of the shape and the via.
		if (direction == FanoutDirection.N) 
		{
			ans.setY(maxR);
		}
		else if (direction == FanoutDirection.S) 
		{
			ans.setY(-maxR);
		}
		else if (direction == FanoutDirection.E) 
		{
			ans.setX(maxR);
		}
		else if (direction == FanoutDirection.W) 
		{
			ans.setX(-maxR);
		}
		else
		{
			// For diagonals each axis gets maxR divided by sqrt(2), rounded up, so the offset's
			// length is at least maxR. Example: maxR 1000 gives (708, 708), about 1001 long.
			// Directions outside the eight compass ones match no branch and give (0, 0).
			maxR = AMathUtil.roundUp(maxR / Math.sqrt(2));
			if (direction == FanoutDirection.NE) 
			{
				ans.setLoc(maxR, maxR);
			}            
			else if (direction == FanoutDirection.NW) 
			{
				ans.setLoc(-maxR, maxR);
			}
			else if (direction == FanoutDirection.SE) 
			{
				ans.setLoc(maxR, -maxR);
			}
			else if (direction == FanoutDirection.SW) 
			{
				ans.setLoc(-maxR, -maxR);
			}
		}
        return ans;
    }

    private static APoint2D adjustLoc(Layer layer, APoint2D loc, FanoutDirection direction, HierPin pin, long pinViaSpace, List<PortTemplate> ports)
	{
		if (loc == null) 
        {
            return null;
        }
        // The pin's world transform is applied to the port shapes, so their radius is measured in
        // the orientation the pin actually has on the board.
        AffineTransform xForm = pin.getDbObject().getWorldTransform(pin.getPath());
        return loc.add(getEscapePoint(xForm, layer, pinViaSpace, direction, ports));
    }
	
    static class FanoutPin implements Comparable<FanoutPin>
    {
        final HierPin pin;
        final List<PortTemplate> portList;
        final List<APair<PortTemplate, LayerShape>> shapeList;

        public FanoutPin(HierPin pin, List<PortTemplate> portList) 
		{
            this(pin, portList, null);
        }
        public FanoutPin(HierPin pin, List<PortTemplate> portList, List<APair<PortTemplate, LayerShape>> shapeList) 
		{
            this.pin = pin;
            this.portList = portList;
            // When no shape list is given, every layer shape of every port is included on all
            // layers. getWorldLocCenter filters them by layer.
            if (shapeList != null) 
                this.shapeList = shapeList;
            else
            {
                this.shapeList = new ArrayList<>();
                for (PortTemplate port : portList) 
				{
                    for (LayerShape ls : port.getLayerShapes()) 
					{
                        this.shapeList.add(new APair<>(port, ls));
                    }
                }
            }
        }

        // compareTo and equals allow FanoutPins to be sorted into the order used for fanout processing.
        @Override public int compareTo(FanoutPin fpin) 
		{
            int c = HierPin.CompareForFanoutProcessing.compare(pin, fpin.pin);
            if (c != 0) 
                return c;
            c = Integer.compare(portList.size(), fpin.portList.size());
            return c;
        }
        /**
         * Equality uses only the pin, so FanoutPins for the same pin with different port lists are
         * equal.
         */
        @Override public boolean equals(Object obj) 
		{
            if (!(obj instanceof FanoutPin)) 
                return false;
            FanoutPin fpin = (FanoutPin) obj;
            return pin.equals(fpin.pin);
        }
        @Override public int hashCode() 
		{
            return Objects.hash(pin);
        }
        
        // Get the average of the center of the port shapes in this FanoutPin.
        public APoint2D getWorldLocCenter(DevicePath path, Layer layer) 
		{
            if (portList.isEmpty()) 
				return null;

            APoint2D sum = new APoint2D(0, 0);
            int count = 0;
            if (shapeList != null) 
			{
                for (APair<PortTemplate, LayerShape> e : shapeList) 
				{
                    if (e.getSecond().getLayer() != layer) 
						continue;
                    PortTemplate port = e.getFirst();
                    LayerShape ls = e.getSecond();
                    // Uses the centre of the transformed bounding box, not of the exact shape.
                    APoint2D c = ls.getGeom().getBounds().transform(port.getLocalTransform()).transform(path.getTransform()).getBounds().center();
                    sum = sum.add(c);
                    ++count;
                }
            }
			else
			{
                for (PortTemplate port : portList) 
				{
                    APoint2D pt = port.getCenterLoc(path, layer);
                    if (pt == null) 
						continue;
                    sum = sum.add(pt);
                    ++count;
                }
            }
            
			if (count == 0) 
				return null;
			
			// Plain average of the centres. Example: (0,0) and (100,50) give (50,25). Returns null
			// when no port has a shape on the layer.
			return new APoint2D(sum.getX() / count, sum.getY() / count);
        }
    }
    
	/**
	 * Edits the database while only collecting pins: vias tied to the pin are deleted here even if
	 * no new via is placed later. Because a pin reached again through the map is never prepared
	 * twice, its vias are deleted only once.
	 */
	private static HierPin preparePinsToFanout(PinInstance pinInst, DevicePath pinPath, Layer startLayer, Set<Net> usedNets, boolean includeUnassignedPins, boolean includeAllSameNetPins) 
	{
		Net net = NetMap.getSubstrateNet(pinInst.getNet(), pinPath);
		if (net.getSubstrate() != startLayer.getSubstrate()) 
		{
			return null;
		}
		if (!includeUnassignedPins && net.isUnused()) 
			return null;
		if (!includeAllSameNetPins) 	
		{
			// The net is marked used before the via lookup below, so if that lookup returns null
			// the net is still used up and later pins on it are skipped.
			if (usedNets.contains(net)) 
				return null;
			usedNets.add(net);
		}
		
		// Package path (so 3d instance name isn't included.)
		DevicePath packagePath = pinPath.copy();
		if (packagePath.getLast().isDriver())
			packagePath.removeLast();
		// Full path to pin.
		DevicePath fullPinPath = pinPath.copy();

		// A selected via is not fanned out itself. Its wires and template are removed, and the pin
		// it connects to takes its place, with the path extended when that pin sits on another
		// device.
		if (pinInst.getPinTemplate().getType() == PinTemplate.Type.VIA)
		{
			PinInstance otherPin = PhysicalNetUtil.getPinConnectedTo(pinInst, fullPinPath);
			if (otherPin == null)
				return null;
			removeWires(pinInst);
			pinInst.getPinTemplate().deleteFromDb();
			if (otherPin.getDevice() != fullPinPath.getLast())
				fullPinPath.add(otherPin.getDevice());
			pinInst = otherPin; 
		}
		else
		{
			// For an ordinary pin, vias already connected to it are removed first, so running
			// again replaces earlier fanouts instead of stacking them.
			List<PinInstance> otherVias = PhysicalNetUtil.getViasConnectedTo(pinInst, fullPinPath);
			for (PinInstance otherVia : otherVias)
			{
				removeWires(otherVia);
				otherVia.getPinTemplate().deleteFromDb();
			}
		}
		return new HierPin(fullPinPath, pinInst);
	}
	/**
	 * Changes the pins or ports passed in to delete any vias. 
	 * Returns a List of processed pins that are on the start layer.
	 */

	static List<FanoutPin> getPinsToFanout(Db db, boolean includeUnassignedPins, boolean includeAllSameNetPins, String startLayerKeyStr) 
	{
		return getPinsToFanout(db, includeUnassignedPins, includeAllSameNetPins, startLayerKeyStr, false);
	}

	/**
	 * 
	 * @param includeAllSameNetPins Include all allowed pins with the same net, not only the first pin of each net.
	 * @return A list consisting of all processed pins that are on the start layer.
	 */

	static List<FanoutPin> getPinsToFanout(Db db, boolean includeUnassignedPins, boolean includeAllSameNetPins, String startLayerKeyStr, boolean includeAllInstances) 
	{
		// Prepare this list based on selection and filters.
		List<FanoutPin> ans = new ArrayList<>();
		Set<Net> nets = new HashSet<>();
		Layer startLayer = db.getByKeyStr(Layer.class, startLayerKeyStr);

		// "sel" contains all the selected pins, ports, and shapes we should use to create our fanout.
		Selection sel = Design.getSelection(db);

		Set<HierInst<DbObject>> checkSet = new HashSet<>();
		Map<HierInst<DbObject>, HierPin> prepareMap = new HashMap<>();

		for (HierInst<PinInstance> hierPin : sel.getSelectedHierInsts(PinInstance.class)) 
		{
			DevicePath basePath = hierPin.getPath();
			PinTemplate pinT = hierPin.getDbObject().getPinTemplate();
			// checkSet stops the same template on the same path from being handled twice across
			// the pin, port and shape passes.
			if (!checkSet.add(new HierInst<>(basePath, pinT))) 
				continue;

			IterableIterator<DevicePath> paths;
			if (includeAllInstances) 
				paths = basePath.getDeviceTemplate().getHierarchicalInstances();
			else
				paths = ASingletonItr.create(basePath);
				
			for (DevicePath path : paths) 
			{
				checkSet.add(new HierInst<>(path, pinT));
				PinInstance pinInst = PinInstance.getPinInstance(path.getDevice(), pinT);
				// computeIfAbsent records no mapping when the function returns null, so a rejected
				// pin is prepared again if another selection reaches it, and its net goes through
				// the usedNets check a second time.
				HierPin putPin = prepareMap.computeIfAbsent(HierPin.create(path, pinInst), 
						k -> preparePinsToFanout(pinInst, path, startLayer, nets, includeUnassignedPins, includeAllSameNetPins));
				if (putPin != null) 
					ans.add(new FanoutPin(putPin, putPin.getDbObject().getPinTemplate().getPortTemplates().stream().collect(Collectors.toList())));
			}
		}
		for (HierInst<PortTemplate> hierPort : sel.getSelectedHierInsts(PortTemplate.class)) 
		{
			DevicePath basePath = hierPort.getPath();
			PortTemplate port = hierPort.getDbObject();
			if (checkSet.contains(new HierInst<>(basePath, port))) 
				continue;

			IterableIterator<DevicePath> paths;
			if (includeAllInstances) 
				paths = basePath.getDeviceTemplate().getHierarchicalInstances();
			else
				paths = ASingletonItr.create(basePath);
			
			for (DevicePath portPath : paths) 
			{
				if (!checkSet.add(new HierInst<>(portPath, port))) 
					continue;
				PinInstance pinInst = port.getPinTemplate().getPinInstance(portPath);
				HierPin putPin = prepareMap.computeIfAbsent(HierPin.create(portPath, pinInst), 
						k -> preparePinsToFanout(pinInst, portPath, startLayer, nets, includeUnassignedPins, includeAllSameNetPins));
				if (putPin != null) 
					ans.add(new FanoutPin(putPin, AUtil.linkedList(hierPort.getDbObject())));
			}
		}

		for (HierInst<LayerShape> hierShape : sel.getSelectedHierInsts(LayerShape.class)) 
		{
			DevicePath basePath = hierShape.getPath();
			LayerShape ls = hierShape.getDbObject();
			// FanoutPin construction requires a port to associate to shape.
			if (!(ls.getOwner() instanceof PadTemplate) || !HierShape.class.isInstance(hierShape)) 
				continue;
			HierShape<?> hiShape = HierShape.cast(hierShape);
			IterableIterator<DevicePath> paths;
			if (includeAllInstances) 
				paths = basePath.getDeviceTemplate().getHierarchicalInstances();
			else
				paths = ASingletonItr.create(basePath);
				
			if (!checkSet.add(HierInst.cast(hierShape))) 
				continue;
			
			for (DevicePath shapePath : paths)
			{
				IterableIterator<PortTemplate> ports = ASingletonItr.create((PortTemplate) hiShape.getOwner());
				for (PortTemplate port : ports) 
				{
					PinInstance pinInst = port.getPinTemplate().getPinInstance(shapePath);
					HierPin putPin = prepareMap.computeIfAbsent(HierPin.create(shapePath, pinInst), 
							k -> preparePinsToFanout(pinInst, shapePath, startLayer, nets, includeUnassignedPins, includeAllSameNetPins));
					if (putPin != null)
						ans.add(new FanoutPin(putPin, List.of(port), List.of(new APair<>(port, ls))));
				}
			}
		}
		return new ArrayList<>(ans);
	}

	/**
	 * Removes all wires connected to the given via.
	 */

	public static void removeWires(PinInstance pin)
	{
		if (pin == null)
			return;

		// Wires are collected into a list first so deleting them does not disturb the stream.
		List<Wire> wires = pin.getConnectedWires(false).collect(Collectors.toList());
		// Go through the wires, delete the SchedConns of their bundles that use this pin, then the wires.
		for (Wire wire : wires) 
		{
			Bundle bundle = wire.getBundle();
			if (bundle != null) 
			{
				// SchedConns of the bundle that use this pin.
				LinkedList<SchedConn> toBeDeleted = new LinkedList<>();
				for (SchedConn conn : bundle.getSchedConn()) 
				{
					// A SchedConn is removed if either end refers to this pin, whether it belongs
					// to the bundle, its route group or its free route group.
					if (conn.getDPPA().getSecond().equals(pin) || conn.getDPPB().getSecond().equals(pin)) 
						toBeDeleted.add(conn);
				}

				// SchedConns of the bundle's route groups that use this pin.
				Personality group = bundle.getRouteGroup();
				if (group != null) 
				{
					for (SchedConn rsc : group.getSchedConns())
						if (rsc.getDPPA().getSecond().equals(pin) || rsc.getDPPB().getSecond().equals(pin))
							toBeDeleted.add(rsc);
				}
				group = bundle.getRouteGroupFree();
				if (group != null) 
				{
					for (SchedConn rsc : group.getSchedConns()) 
						if (rsc.getDPPA().getSecond().equals(pin) || rsc.getDPPB().getSecond().equals(pin)) 
							toBeDeleted.add(rsc);
				}
				
				// Delete all the SchedConns.
				for (SchedConn schedConn : toBeDeleted) 
					schedConn.deleteFromDb();

				// Topology-point templates at pinA are deleted with the wire. This and the
				// SchedConn cleanup run only for wires that have a bundle.
				PinTemplate pinTemplate = wire.getPinA().getSecond();
				if (pinTemplate.getType() == PinTemplate.Type.TOPOLOGYPOINT) 
					pinTemplate.deleteFromDb();
				else if (pinTemplate.getType() == PinTemplate.Type.TOPOLOGYPOINT) 
					pinTemplate.deleteFromDb();
			}
			wire.deleteFromDb();
		}
	}
	
	public static ALine getLineForDirection(APoint2D pt, FanoutDirection dir)
	{
		// The 100-unit segment only sets the search direction. ViaInPad, diagonals and other
		// styles give a zero-length line.
		switch (dir)
		{
			case N:
				return new ALine(pt.getX(), pt.getY(), pt.getX(), pt.getY() + 100);
			case S:
				return new ALine(pt.getX(), pt.getY(), pt.getX(), pt.getY() - 100);
			case E:
				return new ALine(pt.getX(), pt.getY(), pt.getX() + 100, pt.getY());
			case W:
				return new ALine(pt.getX(), pt.getY(), pt.getX() - 100, pt.getY());
			case ViaInPad:
			default:
				return new ALine(pt.getX(), pt.getY(), pt.getX(), pt.getY());
		}
	}

	public static void createFanouts(Db db, boolean includeUnassignedPins, boolean includeAllSameNetPins, String startLayerKeyStr, String endLayerKeyStr, String padstackKeyStr, String directionStr, 
		long lineWidth, long pinViaSpace, long minChannelSpace ) 
	{
		LinkedList<Wire> wires = new LinkedList<>();
		FanoutDirection direction = FanoutDirection.fromString(directionStr);
		List<FanoutPin> pins = getPinsToFanout(db, includeUnassignedPins, includeAllSameNetPins, startLayerKeyStr);
		boolean inOutStyle = direction == FanoutDirection.InOut;
		boolean inOrOutStyle = direction == FanoutDirection.Inward || direction == FanoutDirection.Outward || inOutStyle;

		// Sorting fixes the processing order, which decides which pin gets a spot first and how
		// InOut alternates.
		Collections.sort(pins);

		// keep track of reasons vias aren't added.
		int total = 0;
		int numOutsideSubstrate = 0; //keep track of how many fanouts were not created because they were outside of the substrate.
		int wireConflicts = 0; // Counter for keeping track of vias not made, because a wire couldn't be drawn.
		int numNotOnStartLayer = 0;

		Layer startLayer = db.getByKeyStr(Layer.class, startLayerKeyStr);
		PadTemplate padTemplate = PadTemplate.getByKeyStr(db, padstackKeyStr, startLayer.getSubstrate() );
		List<HierPin> prevAddedVias = new LinkedList<>(); //Record of the vias added, so spacing can be maintained.
		for (FanoutPin fPin : pins) 
		{
			if (inOutStyle)
			{
				// The style is captured in inOutStyle before the loop because direction is
				// overwritten here. The sequence is InOut to Inward, then Outward, Inward, and so
				// on, following the sorted pin order.
				direction = (direction == FanoutDirection.InOut || direction == FanoutDirection.Outward  ? 
					FanoutDirection.Inward :  FanoutDirection.Outward);
			}
			HierPin hPin = fPin.pin;
			DevicePath packagePath = hPin.getPackagePath();
			DevicePath pathToPutViasOn = hPin.getPackagePath().pathToSubstrate();
			if (pathToPutViasOn == null)
			{
				++numNotOnStartLayer;
				continue;
			}
			NamedGrid grid = OrbitGridUtil.getGrid(packagePath.getDevice());
			ARect substrateBB = pathToPutViasOn.getBB();
			// We want the center of the via to be the proper distance to the edge of substrateBB.
			substrateBB.expandBy(-padTemplate.getEscapeDist(null, FanoutDirection.W), -padTemplate.getEscapeDist(null, FanoutDirection.S),
				-padTemplate.getEscapeDist(null, FanoutDirection.E), -padTemplate.getEscapeDist(null, FanoutDirection.N));

			APoint2D pinWorldLoc = fPin.getWorldLocCenter(hPin.getPath(), startLayer);
			if (pinWorldLoc == null) 
			{ // The pin has no geometry on the start layer.
				++numNotOnStartLayer;
				continue;
			}

			FanoutDirection dir = hPin.getDirection(direction);
			// Add the escape distance of the via pad on the side facing the pin.
			long padDist = padTemplate.getEscapeDist(startLayer, HierPin.getOppositeDirection(dir));
			APoint2D viaLoc = adjustLoc(startLayer, pinWorldLoc, dir, hPin, pinViaSpace + padDist, fPin.portList);
			
			if (!viaLoc.inside(substrateBB))
			{
				++numOutsideSubstrate;
				continue; // If via is not going to be put on the substrate, there is no point to continuing.
			}

			// Check if prevAddedVias is too close to the viaLoc. If so, move it.
			viaLoc = adjustLocForPreviouslyAdded(viaLoc, prevAddedVias, minChannelSpace, padTemplate, dir, substrateBB, grid);
			if (viaLoc == null) 
			{
				++numOutsideSubstrate;
				continue;
			}

			// The wire always leaves from the first port, even when several ports were averaged
			// for the location.
			HierInst<PortTemplate> hierPort = new HierInst<>(hPin.getPath(), fPin.portList.get(0)); 
			PinInstance newVia = createFanoutVia(padTemplate, viaLoc, packagePath, hPin.getDbObject(), hPin.getPath());

			// ViaInPad places the via with no wire, no overlap check and no spacing record, but it
			// still counts in total.
			if (direction != FanoutDirection.ViaInPad) 
			{
                Wire wire = Wire.createStraightWireBetween(hierPort, viaLoc, lineWidth, startLayer, packagePath);
				// The via is always pinA and the original pin pinB.
				wire.setPinA(StoredPath.get(newVia.getDeviceTemplate()), newVia.getPinTemplate()); // Set the via as pinA.

				DevicePath pinPath = new DevicePath(packagePath.getDeviceTemplate());
				if (hPin.getPin().getDevice() != packagePath.getLast()) // If the pin is not on packagePath (3dInstance), then it's on the DeviceTemplate level.
                    pinPath.add(hPin.getPin().getDevice());
                wire.setPinB(StoredPath.get(pinPath), hPin.getPinTemplate()); // sets pinB to proper pinTemplate of pin.

				// Only wires created in this run are checked. On overlap both the wire and its via
				// are removed and the pin is not counted in total.
				if (wire.overlapsWithOthers(wires, lineWidth)) 
				{
					++wireConflicts;
					wire.deleteFromDb();
					newVia.deleteFromDb();
					continue; //Don't add this via, if overlaps with wire.
				}

				wires.add(wire);
				// Only Inward, Outward and InOut styles record vias for spacing, so other styles
				// never shift a via away from earlier ones.
				if (inOrOutStyle)
					prevAddedVias.add(new HierPin(packagePath, newVia));
			}
			
			++total;
		}

		if (numNotOnStartLayer > 0) 
			ALog.logWarn("%d pins were not escaped because they have no geometry on the start layer.", numNotOnStartLayer);
		if (wireConflicts > 0)
			ALog.logWarn("%d vias were not added because the connecting wires would cross.", wireConflicts);
		if (numOutsideSubstrate > 0)
			ALog.logWarn("%d fanouts were not created because they would fall outside of the substrate with the current parameters.", numOutsideSubstrate);
		ALog.logInfo("%d fanouts created.", total);
	}
	
	/**
	 * 
	 * @param viaLoc Loc the ViaFanout already decided upon, but may be moved.
	 * @return Returns a new location for the ViaFanout, or null if there is no space.
	 */

	private static APoint2D adjustLocForPreviouslyAdded(APoint2D viaLoc, List<HierPin> prevAddedPins, long minChannelSpace, PadTemplate padTemplate, FanoutDirection dir, ARect substrateBB, NamedGrid grid)
	{
		APoint2D startLoc = viaLoc.copy();
		if (prevAddedPins.isEmpty())
			return viaLoc;

		ARect bb = padTemplate.getBB(null);
		// Search area around the via for previously added vias that may conflict.
		ARect expandedBB = bb.expandBy(Math.max(bb.height(), bb.width()) + minChannelSpace + 1);
		expandedBB.moveCenterTo(viaLoc);
		HierPin.expandBBoxInDir(expandedBB, dir, substrateBB);
		
		// These previous vias can include vias not relevant to this substrate.
		// This isn't a problem though because if they don't intersect the expandedBB, then they can be ignored.
		ArrayList<HierPin> possibleConflicts = prevAddedPins.stream().filter(hP -> hP.getWorldLoc().inside(expandedBB)).collect(Collectors.toCollection(ArrayList::new));
		// Check for geometry that is too close to the given via.
		if (!prevAddedPins.isEmpty() && minChannelSpace > 0)
		{
			boolean conflictFound = true;
			while (conflictFound) // Will loop until no conflict is found or there is no space, causing a return of null.
			{
				conflictFound = false;
				for (HierPin prevAddedPin : possibleConflicts) // Go through the list of possibly conflicting vias.
				{
					ATriple<Long, AGeom, LayerShape> distanceInfo = prevAddedPin.distTo(viaLoc, padTemplate);
					if (distanceInfo != null && distanceInfo.first < minChannelSpace) 
					{ 
						// There is conflict, so we need to find a new loc for viaLoc.
						// We go down the line in the given direction away from the previously added via, to find a point with no conflict.
						viaLoc = prevAddedPin.findFirstPointOnLineNotInConflict(getLineForDirection(viaLoc, dir), minChannelSpace, padTemplate, grid);
						if (viaLoc == null || viaLocTooFar(startLoc, viaLoc, dir, substrateBB))
							return null;
						// Need to check again, as our new via may now intersect with a previous via that it wasn't close to originally.
						conflictFound = true;
					}
				}
			}
		}
		return viaLoc;
	}

	public static boolean viaLocTooFar(APoint2D startLoc, APoint2D viaLoc, FanoutDirection dir, ARect substrateBB)
	{
		// The via may move at most half the substrate height (N/S) or width (otherwise) from its start location.
		if (startLoc.distance(viaLoc) > (dir == FanoutDirection.N || dir == FanoutDirection.S ? substrateBB.height() : substrateBB.width()) / 2)
			return true;
		
		if (!viaLoc.inside(substrateBB)) // viaLoc must stay inside the substrate bounding box.
			return true;
		return false;
	}

	public void addThisPortToObstacles(HierPin hierPin, Layer avoid) 
	{
		hierPin.getPin().getWorldShapeOnLayer(hierPin.getPath(), avoid);
	}

    /**
	 * Creates a via at the given location of the given padstack.
	 * @param pinInst The pin you're creating this via at. Shouldn't be a via.
	 * @return The via you just created.
	 */

    public static PinInstance createFanoutVia(PadTemplate padTemplate, APoint2D worldPoint, DevicePath packagePath, PinInstance pinInst, DevicePath associatedPinPath) // associatedPinPath is the path of the pin the via is associated with.
	{
		Net viaNet = pinInst.getNet();
		Personality personality = pinInst.getPersonality();
	
        final AffineTransform transform = packagePath.getInverseTransform();
		// Transform will be used to convert the worldPoint into the coordinate system of the package.

        final PinInstance via;
        APoint2D ptCenter = padTemplate.getBB(null).center(); // Center of the pad's bounding box.
		// Shifted by the pad's bounding-box centre before conversion into package coordinates. A
		// pad centred on its origin adds nothing.
		worldPoint = worldPoint.add(ptCenter);
		APoint2D pinPoint = worldPoint.transform(transform);
		Net net = NetMap.getNetAt(viaNet, associatedPinPath, packagePath.getDeviceTemplate());

		// The via's net must belong to the package template, otherwise the via would join a net in
		// another hierarchy level.
		if (net.getDeviceTemplate() != packagePath.getDeviceTemplate()) //not Package Template
		{
			ALog.logWarn("The via " + " does not map to " + packagePath.toString() + ", NetUnused will be used.");
			net = packagePath.getDeviceTemplate().getNetUnused();
		}
		PinTemplate newPinTemplate = PinTemplate.create(net, "via");
		newPinTemplate.setPadTemplate(padTemplate);
		newPinTemplate.setType(PinTemplate.Type.VIA);
		newPinTemplate.setLoc(new APoint2D(pinPoint));
		via = new PinInstance("Via", packagePath.getLast(), newPinTemplate);
	 	padTemplate.getDb().add(via);
				
		// The via joins the pin's personality so it routes with the pin's group.
		if (personality != null) 
			via.assignToPersonality(personality);
		return via;
	}
}
