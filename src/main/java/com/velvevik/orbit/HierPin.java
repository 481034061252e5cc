package com.velvevik.orbit;

import java.awt.geom.AffineTransform;
import java.util.Comparator;

import com.velvevik.acl.ATriple;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

/**
 * A pin instance seen at a device path: first is the path of the device that holds the pin, second
 * the PinInstance. Locations are the pin template's, taken through the transform of the path.
 */
public class HierPin extends HierInst<PinInstance> {

	//! the directions a fanout via can leave a pin; Inward/Outward/InOut are resolved per pin
	public enum FanoutDirection {
		N, S, E, W, NE, NW, SE, SW, Inward, Outward, InOut, ViaInPad;

		//! the direction named s (any case); Outward when s names none
		public static FanoutDirection fromString(String s) {
			if (s != null)
				for (FanoutDirection d : values())
					if (d.name().equalsIgnoreCase(s.trim()))
						return d;
			return Outward;
		}
	}

	//! pins nearest their substrate edge first, then by substrate location (x, then y)
	public static final Comparator<HierPin> CompareForFanoutProcessing = (a, b) -> {
		int c = Long.compare(a.getMinDistToSubstrateEdge(), b.getMinDistToSubstrateEdge());
		if (c != 0)
			return c;
		APoint2D pa = a.getSubstrateLoc();
		APoint2D pb = b.getSubstrateLoc();
		if (pa == null || pb == null)
			return pa == null ? (pb == null ? 0 : -1) : 1;
		return pa.compareTo(pb);
	};

	/** the pin template, kept for a pin whose instance is not (yet) known */
	protected PinTemplate mPinT;

	//! without a path, the pin on its own device's (first) path
	public HierPin(DevicePath path, PinInstance pin) {
		super(path != null || pin == null || pin.getDevice() == null ? path : pin.getDevice().getADevicePath(), pin);
		mPinT = pin == null ? null : pin.getPinTemplate();
	}

	//! the pin of template pt on the last device of path
	public HierPin(DevicePath path, PinTemplate pt) {
		super(path, (path == null || path.getDevice() == null || pt == null) ? null
				: PinInstance.getPinInstance(path.getDevice(), pt));
		mPinT = pt;
	}

	public HierPin(HierPin src) {
		super(src.first, src.second);
		mPinT = src.mPinT;
	}

	public static HierPin forPin(DevicePath path, PinInstance pin) {
		return new HierPin(path, pin);
	}

	//! the pin of template pt on the last device of path
	public static HierPin forPinT(DevicePath path, PinTemplate pt) {
		return new HierPin(path, pt);
	}

	//! hi itself when it is a HierPin, else a HierPin of its path and pin
	public static HierPin forHPin(HierInst<PinInstance> hi) {
		if (hi == null)
			return null;
		return hi instanceof HierPin ? (HierPin) hi : new HierPin(hi.first, hi.second);
	}

	//! the pin of the pin template of hi on the last device of its path
	public static HierPin forHPinT(HierInst<PinTemplate> hi) {
		return hi == null ? null : forPinT(hi.first, hi.second);
	}

	//! the pin template seen at the same path
	public HierPinT getHierPinTemplate() {
		return new HierPinT(first, getPinTemplate());
	}

	public PinInstance getPin() {
		return second;
	}

	public PinTemplate getPinTemplate() {
		return second != null ? second.getPinTemplate() : mPinT;
	}

	public Net getNet() {
		if (second != null)
			return second.getNet();
		PinTemplate pt = getPinTemplate();
		return pt == null ? null : pt.getNet();
	}

	//! the net this pin's net maps to at the top of the path
	public Net getTopMostNet() {
		return NetMap.getTopmostNet(getNet(), first);
	}

	//! the net this pin's net maps to in the substrate template above it
	public Net getSubstrateNet() {
		return NetMap.getSubstrateNet(getNet(), first);
	}

	//! the substrate net, or null when the pin's net does not reach a used net of the substrate
	public Net getSubstrateNetOrNull() {
		Net n = getNet() == null ? null : getSubstrateNet();
		return (n == null || n.isUnused()) ? null : n;
	}

	public Substrate getSubstrate() {
		PinTemplate pt = getPinTemplate();
		return pt == null ? null : pt.getSubstrate();
	}

	public boolean isPower() {
		Net n = getTopMostNet();
		return n != null && Net.isPowerNet(n);
	}

	public APoint2D getWorldLoc() {
		PinTemplate pt = getPinTemplate();
		if (pt == null || pt.getLoc() == null)
			return null;
		return first == null ? pt.getLoc().copy() : first.transformPt(pt.getLoc());
	}

	//! the pin's bounds in root coordinates, or null when the pin has no geometry
	public ARect getWorldBounds() {
		PinTemplate pt = getPinTemplate();
		AGeom b = pt == null ? null : pt.getBounds();
		if (b == null)
			return null;
		return first == null ? b.getBounds() : b.transform(first.getTransform()).getBounds();
	}

	//! the path down to the substrate instance the pin lies in
	public DevicePath getSubstratePath() {
		return first == null ? null : first.pathToSubstrate();
	}

	//! the path down to the lowest package on the pin's path
	public DevicePath getPackagePath() {
		return first == null ? null : first.pathToLowestPackage();
	}

	//! transform from the pin's device template to the substrate template's coordinates
	protected AffineTransform getSubstrateTransform() {
		DevicePath sub = getSubstratePath();
		DevicePath rel = sub == null ? null : first.getRelativePath(sub);
		return rel == null ? new AffineTransform() : rel.getTransform();
	}

	//! the pin location in the coordinates of its substrate template
	public APoint2D getSubstrateLoc() {
		PinTemplate pt = getPinTemplate();
		if (pt == null || pt.getLoc() == null)
			return null;
		return pt.getLoc().transform(getSubstrateTransform());
	}

	//! the bounds of the pin's largest shape on l in its substrate template's coordinates, null when it has none
	public ARect getSubstrateBounds(com.velvevik.acl.db.std.Layer l) {
		ARect r = getPinTemplate().getBoundsOfLargestGeom(l);
		return r == null ? null : r.transform(getSubstrateTransform());
	}

	//! distance from the substrate location to the nearest edge of the substrate template's box
	public long getMinDistToSubstrateEdge() {
		DevicePath sub = getSubstratePath();
		ARect bb = sub == null || sub.getDeviceTemplate() == null ? null : sub.getDeviceTemplate().getBB();
		APoint2D p = getSubstrateLoc();
		return distToEdge(p, bb);
	}

	//! distance from the world location to the nearest edge of r
	public long getMinDistToSubstrateEdge(ARect r) {
		return distToEdge(getWorldLoc(), r);
	}

	private static long distToEdge(APoint2D p, ARect r) {
		if (p == null || r == null)
			return Long.MAX_VALUE;
		return Math.min(Math.min(Math.abs(p.getX() - r.left()), Math.abs(r.right() - p.getX())),
				Math.min(Math.abs(p.getY() - r.bottom()), Math.abs(r.top() - p.getY())));
	}

	//! distance between the world locations of two pins
	public long dist(HierPin o) {
		APoint2D a = getWorldLoc();
		APoint2D b = o == null ? null : o.getWorldLoc();
		if (a == null || b == null)
			return Long.MAX_VALUE;
		return a.distance(b);
	}

	/**
	 * The smallest gap between a shape of this pin and a via of padTemplate placed at viaLoc (root
	 * coordinates), on a layer both have: (gap, the pin's shape in root coordinates, that shape's
	 * LayerShape); null when they share no layer.
	 */
	public ATriple<Long, AGeom, LayerShape> distTo(APoint2D viaLoc, PadTemplate padTemplate) {
		PinTemplate pt = getPinTemplate();
		if (pt == null || padTemplate == null || viaLoc == null)
			return null;
		AffineTransform viaXf = AffineTransform.getTranslateInstance(viaLoc.getX(), viaLoc.getY());
		ATriple<Long, AGeom, LayerShape> best = null;
		for (PortTemplate port : pt.getPortTemplates()) {
			PadTemplate pad = port.getPadTemplate();
			if (pad == null)
				continue;
			AffineTransform xf = first == null ? new AffineTransform() : first.getTransform();
			AffineTransform local = port.getLocalTransform();
			if (local != null)
				xf.concatenate(local);
			for (LayerShape ls : pad.getLayerShapes()) {
				if (ls.getGeom() == null)
					continue;
				AGeom pinGeom = null;
				for (LayerShape vls : padTemplate.getLayerShapes()) {
					if (vls.getLayer() != ls.getLayer() || vls.getGeom() == null)
						continue;
					if (pinGeom == null)
						pinGeom = ls.getGeom().transform(xf);
					long d = pinGeom.distance(vls.getGeom().transform(viaXf), false);
					if (best == null || d < best.first)
						best = new ATriple<>(d, pinGeom, ls);
				}
			}
		}
		return best;
	}

	//! widens bb from its center side to the edge of limit in direction dir (both ways for Inward/Outward/InOut)
	public static void expandBBoxInDir(ARect bb, FanoutDirection dir, ARect limit) {
		if (bb == null || limit == null || dir == null)
			return;
		boolean all = dir == FanoutDirection.Inward || dir == FanoutDirection.Outward || dir == FanoutDirection.InOut;
		if (all || dir == FanoutDirection.N || dir == FanoutDirection.NE || dir == FanoutDirection.NW)
			bb.top(Math.max(bb.top(), limit.top()));
		if (all || dir == FanoutDirection.S || dir == FanoutDirection.SE || dir == FanoutDirection.SW)
			bb.bottom(Math.min(bb.bottom(), limit.bottom()));
		if (all || dir == FanoutDirection.E || dir == FanoutDirection.NE || dir == FanoutDirection.SE)
			bb.right(Math.max(bb.right(), limit.right()));
		if (all || dir == FanoutDirection.W || dir == FanoutDirection.NW || dir == FanoutDirection.SW)
			bb.left(Math.min(bb.left(), limit.left()));
	}

	/**
	 * Walking from the start of line in its direction (one grid step, or a tenth of minSpace, at a
	 * time), the first point on the grid where a via of padTemplate keeps minSpace from this pin;
	 * null for a line without direction or when none is found within 10000 steps.
	 */
	public APoint2D findFirstPointOnLineNotInConflict(ALine line, long minSpace, PadTemplate padTemplate, NamedGrid grid) {
		if (line == null || (line.dX() == 0 && line.dY() == 0))
			return null;
		double len = line.getLengthD();
		double ux = line.dX() / len;
		double uy = line.dY() / len;
		AGrid g = grid == null ? null : grid.getGrid();
		long step = Math.max(1, minSpace / 10);
		if (g != null && g.getDeltaX() > 0 && g.getDeltaY() > 0)
			step = Math.abs(ux) >= Math.abs(uy) ? g.getDeltaX() : g.getDeltaY();
		APoint2D start = line.getP0();
		for (int i = 1; i <= 10000; i++) {
			APoint2D p = new APoint2D(start.getX() + ux * step * i, start.getY() + uy * step * i);
			if (g != null && g.getDeltaX() > 0 && g.getDeltaY() > 0)
				p = g.snapToGrid(p);
			ATriple<Long, AGeom, LayerShape> d = distTo(p, padTemplate);
			if (d == null || d.first >= minSpace)
				return p;
		}
		return null;
	}

	//! the compass direction a fanout leaves this pin for style dir: Outward goes to the nearest
	//! substrate edge, Inward away from it, InOut as Outward; other directions are kept
	public FanoutDirection getDirection(FanoutDirection dir) {
		if (dir != FanoutDirection.Inward && dir != FanoutDirection.Outward && dir != FanoutDirection.InOut)
			return dir;
		DevicePath sub = getSubstratePath();
		ARect bb = sub == null || sub.getDeviceTemplate() == null ? null : sub.getDeviceTemplate().getBB();
		APoint2D p = getSubstrateLoc();
		if (bb == null || p == null)
			return dir == FanoutDirection.Inward ? FanoutDirection.S : FanoutDirection.N;
		long dw = Math.abs(p.getX() - bb.left());
		long de = Math.abs(bb.right() - p.getX());
		long ds = Math.abs(p.getY() - bb.bottom());
		long dn = Math.abs(bb.top() - p.getY());
		long min = Math.min(Math.min(dw, de), Math.min(ds, dn));
		FanoutDirection out = min == dn ? FanoutDirection.N
				: min == ds ? FanoutDirection.S : min == de ? FanoutDirection.E : FanoutDirection.W;
		return dir == FanoutDirection.Inward ? getOppositeDirection(out) : out;
	}

	public static FanoutDirection getOppositeDirection(FanoutDirection dir) {
		if (dir == null)
			return null;
		switch (dir) {
		case N: return FanoutDirection.S;
		case S: return FanoutDirection.N;
		case E: return FanoutDirection.W;
		case W: return FanoutDirection.E;
		case NE: return FanoutDirection.SW;
		case SW: return FanoutDirection.NE;
		case NW: return FanoutDirection.SE;
		case SE: return FanoutDirection.NW;
		case Inward: return FanoutDirection.Outward;
		case Outward: return FanoutDirection.Inward;
		default: return dir;
		}
	}

	@Override
	public String toCpString() {
		return String.format("new %s(%s, %s)", HierPin.class.getName(), pathCpString(first), objCpString(second));
	}
}
