package com.velvevik.orbit.util;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.NetObject;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

/**
 * Physical connectivity: objects of a template (wires, metal, pins, and the pins of its child
 * devices) are connected when their shapes touch on a common layer. An object is given as a
 * HierInst whose path ends at the device whose template holds it.
 */
public class PhysicalNetUtil {

	private PhysicalNetUtil() {
	}

	//! one candidate: the object at its path with its shapes in the coordinates of the template searched
	private static class Item {
		final HierInst<NetObject> inst;
		final List<APair<Layer, AGeom>> shapes;

		Item(HierInst<NetObject> inst, List<APair<Layer, AGeom>> shapes) {
			this.inst = inst;
			this.shapes = shapes;
		}
	}

	private static List<APair<Layer, AGeom>> shapes(NetObject o, AffineTransform t) {
		List<APair<Layer, AGeom>> l = new ArrayList<>();
		for (APair<Layer, AGeom> s : o.getShapes())
			if (s.first != null && s.second != null)
				l.add(APair.create(s.first, t == null ? s.second : s.second.transform(t)));
		return l;
	}

	private static boolean touch(List<APair<Layer, AGeom>> a, List<APair<Layer, AGeom>> b) {
		for (APair<Layer, AGeom> x : a)
			for (APair<Layer, AGeom> y : b)
				if (x.first == y.first && x.second.intersects(y.second))
					return true;
		return false;
	}

	//! every object of template t (path: the path whose template is t), the pins of its child devices included
	private static List<Item> candidates(DevicePath path, DeviceTemplate t) {
		List<Item> items = new ArrayList<>();
		if (t == null)
			return items;
		for (Wire w : t.getWires())
			items.add(new Item(HierInst.create(path, (NetObject) w), shapes(w, null)));
		for (Metal m : t.getMetals())
			items.add(new Item(HierInst.create(path, (NetObject) m), shapes(m, null)));
		for (PinTemplate p : t.getPins())
			items.add(new Item(HierInst.create(path, (NetObject) p), shapes(p, null)));
		for (Device d : t.getChildren()) {
			DevicePath cp = path == null ? null : path.withChild(d);
			AffineTransform xf = d.getTransform();
			for (PinTemplate p : d.getTemplate().getPins())
				items.add(new Item(HierInst.create(cp, (NetObject) p), shapes(p, xf)));
		}
		return items;
	}

	/**
	 * The objects touching the start shapes in template t (transitively when recurse), without
	 * the objects excluded.
	 */
	private static List<HierInst<NetObject>> flood(DevicePath path, DeviceTemplate t, List<APair<Layer, AGeom>> start,
			Set<HierInst<NetObject>> excluded, boolean recurse) {
		List<HierInst<NetObject>> res = new ArrayList<>();
		List<Item> items = candidates(path, t);
		boolean[] used = new boolean[items.size()];
		for (int i = 0; i < items.size(); i++)
			used[i] = excluded.contains(items.get(i).inst);
		Deque<List<APair<Layer, AGeom>>> todo = new ArrayDeque<>();
		todo.add(start);
		while (!todo.isEmpty()) {
			List<APair<Layer, AGeom>> cur = todo.poll();
			for (int i = 0; i < items.size(); i++) {
				if (used[i] || !touch(cur, items.get(i).shapes))
					continue;
				used[i] = true;
				res.add(items.get(i).inst);
				if (recurse)
					todo.add(items.get(i).shapes);
			}
		}
		return res;
	}

	private static DeviceTemplate templateOf(HierInst<? extends NetObject> hi) {
		NetObject o = hi.getDbObject();
		if (o instanceof PinTemplate)
			return ((PinTemplate) o).getDeviceTemplate();
		if (hi.getPath() != null && hi.getPath().getDeviceTemplate() != null)
			return hi.getPath().getDeviceTemplate();
		return o.getDeviceTemplate();
	}

	/**
	 * The objects physically connected to the object of hi in its template (and the pins of the
	 * template's child devices); with recurse also those connected through them.
	 */
	@SuppressWarnings("unchecked")
	public static List<HierInst<NetObject>> getPhysConnected(HierInst<? extends NetObject> hi, boolean recurse) {
		if (hi == null || hi.getDbObject() == null)
			return new ArrayList<>();
		Set<HierInst<NetObject>> self = new LinkedHashSet<>();
		self.add((HierInst<NetObject>) hi);
		return flood(hi.getPath(), templateOf(hi), shapes(hi.getDbObject(), null), self, recurse);
	}

	//! the objects physically connected to pin template pt at path dp, transitively
	public static Stream<HierInst<NetObject>> getPhysConn(PinTemplate pt, DevicePath dp) {
		return getPhysConnected(HierInst.create(dp, (NetObject) pt), true).stream();
	}

	/**
	 * Adds to objs what is physically connected to the pin inside its device and, outside, in the
	 * template of the device's parent (where the pin sits at the device's placement); returns objs.
	 */
	public static Set<HierInst<NetObject>> getPhysAndExternallyConnected(PinInstance pin, DevicePath path,
			Set<HierInst<NetObject>> objs) {
		if (pin == null || path == null || path.isEmpty())
			return objs;
		PinTemplate pt = pin.getPinTemplate();
		objs.addAll(getPhysConnected(HierInst.create(path, (NetObject) pt), true));
		Device d = path.getLast();
		DevicePath parent = path.getParent();
		Set<HierInst<NetObject>> self = new LinkedHashSet<>();
		self.add(HierInst.create(path, (NetObject) pt));
		objs.addAll(flood(parent, d.getParent(), shapes(pt, d.getTransform()), self, true));
		return objs;
	}

	private static boolean isRealPin(PinTemplate p) {
		return p.getType() != PinTemplate.Type.VIA && p.getType() != PinTemplate.Type.WIREEND
				&& p.getType() != PinTemplate.Type.TOPOLOGYPOINT;
	}

	//! a pin (not a via or wire end) that the via at path touches, in its template or on a child device; null when none
	public static PinInstance getPinConnectedTo(PinInstance via, DevicePath path) {
		if (via == null || path == null || path.isEmpty())
			return null;
		for (HierInst<NetObject> hi : getPhysConnected(HierInst.create(path, (NetObject) via.getPinTemplate()), true)) {
			if (!(hi.getDbObject() instanceof PinTemplate))
				continue;
			PinTemplate p = (PinTemplate) hi.getDbObject();
			if (!isRealPin(p) || hi.getPath() == null || hi.getPath().isEmpty())
				continue;
			PinInstance pi = PinInstance.getPinInstance(hi.getPath().getLast(), p);
			if (pi != null)
				return pi;
		}
		return null;
	}

	//! the vias of the pin's device connected to the pin (directly or through wires and metal)
	public static List<PinInstance> getViasConnectedTo(PinInstance pin, DevicePath path) {
		List<PinInstance> res = new ArrayList<>();
		if (pin == null || path == null || path.isEmpty())
			return res;
		for (HierInst<NetObject> hi : getPhysConnected(HierInst.create(path, (NetObject) pin.getPinTemplate()), true)) {
			if (!(hi.getDbObject() instanceof PinTemplate) || !path.equals(hi.getPath()))
				continue;
			PinTemplate p = (PinTemplate) hi.getDbObject();
			if (p.getType() != PinTemplate.Type.VIA)
				continue;
			PinInstance pi = PinInstance.getPinInstance(path.getLast(), p);
			if (pi != null)
				res.add(pi);
		}
		return res;
	}
}
