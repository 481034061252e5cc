package com.velvevik.orbit.automation;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Bookkeeping of routes made by the routers: which wires belong to a bundle, the routes of a pin,
 * and removing the routes or the route group (strategy) of a personality.
 */
public class RouterMgmt {

	private RouterMgmt() {
	}

	/** Whether the router made w while routing the bundle (the wire is marked with it). */
	public static boolean addedByRouter(Wire w, Bundle bundle) {
		return w != null && bundle != null && w.getBundle() == bundle;
	}

	/**
	 * The wires of routingTemplate on the net the pin is connected to there (the pin's net mapped
	 * up to routingTemplate), that the router made for the bundle; all such wires when bundle is
	 * null.
	 */
	public static List<Wire> getRoutes(HierPin pin, DeviceTemplate routingTemplate, Bundle bundle) {
		List<Wire> routes = new LinkedList<>();
		Net net = getNetAt(pin, routingTemplate);
		if (net == null) {
			return routes;
		}
		for (Wire w : AUtil.linkedList(net.getWires())) {
			if (w.getDeviceTemplate() == routingTemplate && (bundle == null || addedByRouter(w, bundle))) {
				routes.add(w);
			}
		}
		return routes;
	}

	protected static Net getNetAt(HierPin pin, DeviceTemplate t) {
		if (pin == null || pin.getPinTemplate() == null || pin.getPinTemplate().getNet() == null) {
			return null;
		}
		DevicePath path = pin.getPath() == null ? null : pin.getPath().getRelativePathFromAnchor(t);
		Net net = NetMap.getNetAt(pin.getPinTemplate().getNet(), path, t);
		return net != null && net.getDeviceTemplate() == t ? net : null;
	}

	/**
	 * Removes the wires routed for the personality's scheduled connections: the wires in the
	 * owning template on the nets both ends reach there; with removeVias also the via pins on
	 * those nets.
	 */
	public static void unRouteRDLPersonality(Personality p, boolean removeVias) {
		if (p == null) {
			return;
		}
		Set<Net> nets = new LinkedHashSet<>();
		for (SchedConn sc : AUtil.linkedList(p.getSchedConns())) {
			DeviceTemplate t = sc.getOwningTemplate();
			for (HierPin hp : new HierPin[] { sc.getDPPA(), sc.getDPPB() }) {
				Net n = hp == null ? null : getNetAt(hp, t);
				if (n != null && !n.isUnused()) {
					nets.add(n);
				}
			}
		}
		int wires = 0;
		int vias = 0;
		for (Net n : nets) {
			for (Wire w : AUtil.linkedList(n.getWires())) {
				w.deleteFromDb();
				wires++;
			}
			if (removeVias) {
				for (PinTemplate pt : AUtil.linkedList(n.getPinTemplates())) {
					if (pt.getType() == PinTemplate.Type.VIA) {
						pt.deleteFromDb();
						vias++;
					}
				}
			}
		}
		ALog.logInfo("Unrouted '%s': %d wires and %d vias removed.", p.getName(), wires, vias);
	}

	/** Deletes the route group (personality) with its scheduled connections. */
	public static void deleteStrategy(Personality p) {
		if (p == null) {
			return;
		}
		ALog.logInfo("Deleting route group '%s'.", p.getName());
		p.deleteFromDb();
	}
}
