package com.velvevik.orbit;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.acl.geom.GOD;

/**
 * A port template seen at a device path: first is the path of the device that holds the port's pin,
 * second the PortTemplate.
 */
public class HierPort extends HierInst<PortTemplate> {

	public HierPort(DevicePath path, PortTemplate port) {
		super(path, port);
	}

	public HierPort(HierInst<? extends PortTemplate> src) {
		super(src.first, src.second);
	}

	public PinTemplate getPinTemplate() {
		return second == null ? null : second.getPinTemplate();
	}

	public PadTemplate getPadTemplate() {
		return second == null ? null : second.getPadTemplate();
	}

	//! the pin instance of the port's pin on the last device of the path
	public PinInstance getPin() {
		PinTemplate pt = getPinTemplate();
		Device d = first == null ? null : first.getDevice();
		// at an empty path a pin of the anchor template itself (a router contact) is on that template's device
		if (d == null && first != null && first.isEmpty() && pt != null && first.getRoot() == pt.getDeviceTemplate())
			d = first.getRoot().getAnInstance();
		return (pt == null || d == null) ? null : PinInstance.getPinInstance(d, pt);
	}

	//! the port template itself (the "device port")
	public PortTemplate getDPort() {
		return second;
	}

	//! both the path and the port are known
	public boolean complete() {
		return first != null && second != null && getPin() != null;
	}

	public Net getNet() {
		PinInstance pi = getPin();
		if (pi != null)
			return pi.getNet();
		PinTemplate pt = getPinTemplate();
		return pt == null ? null : pt.getNet();
	}

	public Net getTopMostNet() {
		return NetMap.getTopmostNet(getNet(), first);
	}

	public Net getSubstrateNet() {
		return NetMap.getSubstrateNet(getNet(), first);
	}

	//! pad coordinates to root coordinates: the path transform after the port's own placement
	public AffineTransform getPathTransform() {
		AffineTransform t = first == null ? new AffineTransform() : first.getTransform();
		if (second != null)
			t.concatenate(second.getLocalTransform());
		return t;
	}

	//! pad coordinates to the coordinates of the substrate template the port lies in
	protected AffineTransform getSubstrateTransform() {
		DevicePath sub = first == null ? null : first.pathToSubstrate();
		DevicePath rel = sub == null ? null : first.getRelativePath(sub);
		AffineTransform t = rel == null ? new AffineTransform() : rel.getTransform();
		if (second != null)
			t.concatenate(second.getLocalTransform());
		return t;
	}

	public APoint2D getWorldLoc() {
		return new APoint2D().transform(getPathTransform());
	}

	public APoint2D getSubstrateLoc() {
		return new APoint2D().transform(getSubstrateTransform());
	}

	//! rotation of the port in its substrate template, degrees
	public float getSubstrateRotate() {
		return new ATransform(getSubstrateTransform()).getRotate();
	}

	public ARect getWorldBounds() {
		if (second == null)
			return null;
		ARect r = second.getBounds();
		return r == null ? null : (first == null ? r : r.transform(first.getTransform()).getBounds());
	}

	//! the bounds of the substrate instance the port lies in, in root coordinates
	public ARect getSubstrateWorldBounds() {
		DevicePath sub = first == null ? null : first.pathToSubstrate();
		return sub == null ? null : sub.getBB();
	}

	/**
	 * The octant (0..7, counterclockwise from east: 0 E to NE, 1 NE to N, ... 7 SE to E) of the
	 * port's substrate location seen from the center of its substrate template.
	 */
	public int getSubstrateOctantOfPin() {
		DevicePath sub = first == null ? null : first.pathToSubstrate();
		ARect bb = sub == null || sub.getDeviceTemplate() == null ? null : sub.getDeviceTemplate().getBB();
		APoint2D p = getSubstrateLoc();
		if (bb == null || p == null)
			return 0;
		APoint2D c = bb.center();
		double a = Math.toDegrees(Math.atan2(p.getY() - c.getY(), p.getX() - c.getX()));
		if (a < 0)
			a += 360;
		return ((int) (a / 45)) % 8;
	}

	//! draws the world bounds for debugging
	public void godBB(boolean reset) {
		ARect r = getWorldBounds();
		if (r != null)
			GOD.rect(r, reset);
	}

	//! draws an X over the world bounds for debugging; false when there are none
	public boolean godCenterX(Boolean reset) {
		ARect r = getWorldBounds();
		if (r == null)
			return false;
		boolean rs = reset != null && reset;
		GOD.line(r.left(), r.bottom(), r.right(), r.top(), rs);
		GOD.line(r.left(), r.top(), r.right(), r.bottom(), false);
		return true;
	}

	/**
	 * A grid of the ports by substrate location: one column per distinct x (lowest first), one row
	 * per distinct y (highest first); cells without a port are null. Coordinates closer than snap
	 * (when given) count as the same.
	 */
	public static HierPort[][] matrixPorts(List<HierPort> ports, Long snap) {
		long tol = snap == null ? 0 : Math.abs(snap);
		List<Long> xs = new ArrayList<>();
		List<Long> ys = new ArrayList<>();
		for (HierPort hp : ports) {
			APoint2D p = hp.getSubstrateLoc();
			if (find(xs, p.getX(), tol) < 0)
				xs.add(p.getX());
			if (find(ys, p.getY(), tol) < 0)
				ys.add(p.getY());
		}
		Collections.sort(xs);
		Collections.sort(ys);
		Collections.reverse(ys);
		HierPort[][] m = new HierPort[ys.size()][xs.size()];
		for (HierPort hp : ports) {
			APoint2D p = hp.getSubstrateLoc();
			m[find(ys, p.getY(), tol)][find(xs, p.getX(), tol)] = hp;
		}
		return m;
	}

	private static int find(List<Long> vals, long v, long tol) {
		for (int i = 0; i < vals.size(); i++)
			if (Math.abs(vals.get(i) - v) <= tol)
				return i;
		return -1;
	}

	//! by path, then pin name, then port number
	@Override
	public int compareTo(HierInst<?> other) {
		if (!(other instanceof HierPort))
			return super.compareTo(other);
		HierPort o = (HierPort) other;
		int c = first == null || o.first == null ? (first == o.first ? 0 : first == null ? -1 : 1)
				: first.compareTo(o.first);
		if (c != 0)
			return c;
		PinTemplate a = getPinTemplate();
		PinTemplate b = o.getPinTemplate();
		if (a != b) {
			if (a == null || b == null)
				return a == null ? -1 : 1;
			c = a.getName().compareTo(b.getName());
			if (c != 0)
				return c;
		}
		if (second == null || o.second == null)
			return second == o.second ? 0 : second == null ? -1 : 1;
		return Integer.compare(second.getPortNum(), o.second.getPortNum());
	}

	@Override
	public String toCpString() {
		return String.format("new %s(%s, %s)", HierPort.class.getName(), pathCpString(first), objCpString(second));
	}
}
