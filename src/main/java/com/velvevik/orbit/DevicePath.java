package com.velvevik.orbit;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Text;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;

/**
 * A path of Devices from an anchor template down. Each device is a child of the template of the
 * device before it; the first device is a child of the root template. A path whose root is the
 * Design is absolute ("full"); any other root makes it relative to that template. An empty path
 * stands for its root template itself (the empty absolute path is the design).
 *
 * String forms: toString joins the device names with '/' ("PKG/DIE1/U3"). escapedString encodes
 * the characters that can't stand inside a quoted script string or a name ('%', '/', '"', '\',
 * '{', '}', control characters) as %XX, and prefixes a relative path with "{root key}".
 */
public class DevicePath extends LinkedList<Device> implements Comparable<DevicePath> {
	private static final long serialVersionUID = 1L;

	public static final char SEP = '/';

	/** the anchor template; only read while the path is empty (else it is the first device's parent) */
	protected DeviceTemplate mRoot;

	public DevicePath() {
	}

	public DevicePath(DeviceTemplate root) {
		mRoot = root;
	}

	public DevicePath(Device d) {
		if (d != null) {
			mRoot = d.getParent();
			add(d);
		}
	}

	public DevicePath(DeviceTemplate root, Device d) {
		mRoot = root;
		if (d != null)
			add(d);
	}

	public DevicePath(DevicePath p) {
		if (p != null) {
			mRoot = p.getRoot();
			addAll(p);
		}
	}

	public DevicePath(DevicePath p, Device d) {
		this(p);
		if (d != null) {
			if (p == null)
				mRoot = d.getParent();
			add(d);
		}
	}

	public DevicePath(DevicePath p, DevicePath rel) {
		this(p);
		if (rel != null) {
			if (p == null)
				mRoot = rel.getRoot();
			addAll(rel);
		}
	}

	public DevicePath(List<Device> devices) {
		if (devices != null && !devices.isEmpty()) {
			mRoot = devices.get(0).getParent();
			addAll(devices);
		}
	}

	public static DevicePath fromList(List<Device> devices) {
		return new DevicePath(devices);
	}

	public DevicePath copy() {
		return new DevicePath(this);
	}

	// ---------------------------------------------------------------- structure

	//! the template the path starts in (the Design for an absolute path)
	public DeviceTemplate getRoot() {
		if (!isEmpty()) {
			Device first = super.getFirst();
			if (first != null && first.getParent() != null)
				return first.getParent();
		}
		return mRoot;
	}

	public Db getDb() {
		DeviceTemplate root = getRoot();
		if (root != null && root.getDb() != null)
			return root.getDb();
		for (Device d : this)
			if (d.getDb() != null)
				return d.getDb();
		return null;
	}

	//! true when the path starts at the Design
	public boolean getIsAbsolute() {
		return getRoot() instanceof Design;
	}

	//! true for the empty absolute path, the design itself
	public boolean isDesign() {
		return isEmpty() && getIsAbsolute();
	}

	//! every device is still in the database and each is a child of the template before it
	public boolean isValid() {
		DeviceTemplate t = getRoot();
		if (t == null || t.getDb() == null)
			return false;
		for (Device d : this) {
			if (d == null || d.getDb() == null || d.getParent() != t)
				return false;
			t = d.getTemplate();
		}
		return t != null;
	}

	@Override
	public Device getFirst() {
		return isEmpty() ? null : super.getFirst();
	}

	@Override
	public Device getLast() {
		return isEmpty() ? null : super.getLast();
	}

	//! the last device, or null for an empty path
	public Device getDevice() {
		return getLast();
	}

	//! the template of the last device, or the root template for an empty path
	public DeviceTemplate getDeviceTemplate() {
		return isEmpty() ? getRoot() : getLast().getTemplate();
	}

	//! the device before the last, or null
	public Device getParentDevice() {
		return size() < 2 ? null : get(size() - 2);
	}

	//! the path without its last device; null for an empty path
	public DevicePath getParent() {
		if (isEmpty())
			return null;
		return getSubPath(0, size() - 1);
	}

	public DevicePath parentPath() {
		return getParent();
	}

	//! a new path: this one with d appended
	public DevicePath withChild(Device d) {
		return new DevicePath(this, d);
	}

	//! a new path: this one followed by rel (a path relative to this path's template)
	public DevicePath addPath(DevicePath rel) {
		return new DevicePath(this, rel);
	}

	//! a new path: this one followed by the devices named in rel ("A/B"; leading dots mark it
	//! relative), or null when one is missing. Where rel starts with the end of this path (a full
	//! path string of the same design) the overlap is taken once, as in glue.
	public DevicePath addPath(String rel) {
		String r = rel;
		while (r.startsWith("."))
			r = r.substring(1);
		DevicePath p = resolve(getDb(), this, r, false, false);
		for (int k = size() - 1; p == null && k >= 0; k--) {
			DevicePath q = resolve(getDb(), getSubPath(0, k), r, false, false);
			if (q != null && q.size() >= size() && q.subList(0, size()).equals(this))
				p = q;
		}
		return p;
	}

	//! the devices [from, to) as a path anchored at the template above the first of them
	public DevicePath getSubPath(int from, int to) {
		DevicePath p = new DevicePath(from == 0 ? getRoot() : get(from - 1).getTemplate());
		for (int i = from; i < to; i++)
			p.add(get(i));
		return p;
	}

	public static int getDepth(DevicePath p) {
		return p == null ? 0 : p.size();
	}

	//! a joined to b; where the end of a repeats the start of b the overlap is taken once
	public static DevicePath glue(DevicePath a, DevicePath b) {
		if (a == null)
			return b == null ? null : b.copy();
		if (b == null)
			return a.copy();
		if (b.getIsAbsolute() && a.getIsAbsolute())
			return b.copy();
		int overlap = Math.min(a.size(), b.size());
		for (; overlap > 0; overlap--) {
			boolean same = true;
			for (int i = 0; i < overlap && same; i++)
				same = a.get(a.size() - overlap + i) == b.get(i);
			if (same)
				break;
		}
		DevicePath res = a.copy();
		for (int i = overlap; i < b.size(); i++)
			res.add(b.get(i));
		return res;
	}

	@Override
	public Device removeFirst() {
		Device d = super.removeFirst();
		mRoot = d.getTemplate();
		return d;
	}

	@Override
	public Device removeLast() {
		if (size() == 1)
			mRoot = getRoot();
		return super.removeLast();
	}

	@Override
	public Device remove(int index) {
		if (index == 0 && size() > 0)
			return removeFirst();
		return super.remove(index);
	}

	@Override
	public Device remove() {
		return removeFirst();
	}

	@Override
	public Device pop() {
		return removeFirst();
	}

	@Override
	public Device poll() {
		return isEmpty() ? null : removeFirst();
	}

	@Override
	public Device pollFirst() {
		return poll();
	}

	@Override
	public Device pollLast() {
		return isEmpty() ? null : removeLast();
	}

	@Override
	public void clear() {
		mRoot = getRoot();
		super.clear();
	}

	@Override
	public void add(int index, Device d) {
		if (index == 0 && isEmpty() && mRoot == null && d != null)
			mRoot = d.getParent();
		super.add(index, d);
	}

	@Override
	public void addFirst(Device d) {
		if (d != null)
			mRoot = d.getParent();
		super.addFirst(d);
	}

	@Override
	public boolean add(Device d) {
		if (isEmpty() && mRoot == null && d != null)
			mRoot = d.getParent();
		return super.add(d);
	}

	// ---------------------------------------------------------------- relations between paths

	private boolean startsWith(DevicePath p) {
		if (p == null || p.size() > size() || p.getRoot() != getRoot())
			return false;
		Iterator<Device> a = iterator();
		for (Device d : p)
			if (a.next() != d)
				return false;
		return true;
	}

	//! p lies at or below this path
	public boolean contains(DevicePath p) {
		return p != null && p.startsWith(this);
	}

	//! this path lies at or below p
	public boolean isChildOf(DevicePath p) {
		return startsWith(p);
	}

	//! the devices of this path end with the devices of p
	public boolean endsWith(DevicePath p) {
		if (p == null || p.size() > size())
			return false;
		int off = size() - p.size();
		for (int i = 0; i < p.size(); i++)
			if (get(off + i) != p.get(i))
				return false;
		return p.isEmpty() ? getDeviceTemplate() == p.getRoot() : true;
	}

	//! this path is the end part of p
	public boolean isEndOf(DevicePath p) {
		return p != null && p.endsWith(this);
	}

	public boolean sameAs(DevicePath p) {
		return equals(p);
	}

	//! the deepest path that both paths start with (this one for none: callers fold from null);
	//! null when they start in different templates
	public DevicePath commonParent(DevicePath p) {
		if (p == null)
			return copy();
		if (p.getRoot() != getRoot())
			return null;
		int n = 0;
		int max = Math.min(size(), p.size());
		while (n < max && get(n) == p.get(n))
			n++;
		return getSubPath(0, n);
	}

	public DevicePath commonAnscestor(DevicePath p) {
		return commonParent(p);
	}

	//! true when the root or one of the devices is an instance of t
	public boolean hasTemplate(DeviceTemplate t) {
		if (t == null)
			return false;
		if (getRoot() == t)
			return true;
		for (Device d : this)
			if (d.getTemplate() == t)
				return true;
		return false;
	}

	public boolean containsDeviceTemplate(DeviceTemplate t) {
		return hasTemplate(t);
	}

	//! the templates the path passes: the root (when asked), then the template of each device
	public java.util.stream.Stream<DeviceTemplate> getDeviceTemplatePath(boolean includeRoot) {
		List<DeviceTemplate> res = new ArrayList<>();
		if (includeRoot && getRoot() != null)
			res.add(getRoot());
		for (Device d : this)
			res.add(d.getTemplate());
		return res.stream();
	}

	//! this path is the start of p (p lies at or below it)
	public boolean isStartOf(DevicePath p) {
		return contains(p);
	}

	//! the devices of rel follow each other somewhere on this path, starting in rel's root template
	public boolean containsRelative(DevicePath rel) {
		if (rel == null)
			return false;
		for (int i = 0; i + rel.size() <= size(); i++) {
			DeviceTemplate anchor = i == 0 ? getRoot() : get(i - 1).getTemplate();
			if (anchor != rel.getRoot())
				continue;
			boolean same = true;
			for (int j = 0; j < rel.size() && same; j++)
				same = get(i + j) == rel.get(j);
			if (same)
				return true;
		}
		return false;
	}

	//! the number of levels from this path down to p; -1 when p is not at or below this path
	public int depthTo(DevicePath p) {
		return contains(p) ? p.size() - size() : -1;
	}

	//! the path as seen from its root template (a copy)
	public DevicePath getRelativePathFromRoot() {
		return getSubPath(0, size());
	}

	//! the deepest path that the paths of all the instances start with; null when there are none or
	//! they start in different templates
	public static DevicePath commonAnscestorInsts(Iterator<? extends HierInst<?>> insts) {
		DevicePath common = null;
		while (insts.hasNext()) {
			HierInst<?> hi = insts.next();
			if (hi == null || hi.getPath() == null)
				continue;
			common = common == null ? hi.getPath().copy() : common.commonParent(hi.getPath());
			if (common == null)
				return null;
		}
		return common;
	}

	//! index of the first device of this path whose template is t; -1 for the root, -2 when absent
	private int indexOfTemplate(DeviceTemplate t) {
		if (getRoot() == t)
			return -1;
		for (int i = 0; i < size(); i++)
			if (get(i).getTemplate() == t)
				return i;
		return -2;
	}

	//! the part of the longer of this path and p below the shorter one, anchored at the shorter's
	//! last template (callers write both substratePath.getRelativePath(dp) and dp.getRelativePath(substratePath)),
	//! or p itself when it starts in this path's last template; null otherwise
	public DevicePath getRelativePath(DevicePath p) {
		if (p == null)
			return null;
		if (startsWith(p))
			return getSubPath(p.size(), size());
		if (p.startsWith(this))
			return p.getSubPath(size(), p.size());
		// p already starts in the template this path ends in (a template's own descendant path)
		if (!p.isEmpty() && p.getRoot() == getDeviceTemplate())
			return p.copy();
		return null;
	}

	//! the part of this path below the instance of t, anchored at t; null when t is not on this path
	public DevicePath getRelativePath(DeviceTemplate t) {
		int i = indexOfTemplate(t);
		if (i == -2)
			return null;
		return getSubPath(i + 1, size());
	}

	public DevicePath getRelativePathFromAnchor(DeviceTemplate anchor) {
		return getRelativePath(anchor);
	}

	//! the start of this path down to (and with) the instance of t; null when t is not on this path
	public DevicePath pathTo(DeviceTemplate t) {
		int i = indexOfTemplate(t);
		if (i == -2)
			return null;
		return getSubPath(0, i + 1);
	}

	//! the end of this path from the device where it enters substrate s; null when it doesn't
	public DevicePath pathToParent(Substrate s) {
		if (s == null)
			return null;
		for (int i = 0; i < size(); i++) {
			DeviceTemplate t = get(i).getTemplate();
			if (t != null && t.getSubstrate() == s)
				return getSubPath(i, size());
		}
		return null;
	}

	//! the end of this path from the last device of p on; null when this path is not below p
	public DevicePath pathToParent(DevicePath p) {
		if (p == null || !startsWith(p))
			return null;
		return getSubPath(p.isEmpty() ? 0 : p.size() - 1, size());
	}

	//! the start of this path down to its lowest device that is a substrate instance (the root when none)
	public DevicePath pathToSubstrate() {
		for (int i = size() - 1; i >= 0; i--)
			if (get(i).getIsSubstrate())
				return getSubPath(0, i + 1);
		return getSubPath(0, 0);
	}

	//! as pathToSubstrate, but null when the path has no substrate instance
	public DevicePath substratePath() {
		DevicePath p = pathToSubstrate();
		return p.isEmpty() ? null : p;
	}

	public DeviceTemplate getSubstrateDeviceTemplate() {
		return pathToSubstrate().getDeviceTemplate();
	}

	//! the start of this path down to its lowest device whose template has the type, or null
	public DevicePath pathToLowestOfType(DeviceTemplate.Type type) {
		for (int i = size() - 1; i >= 0; i--) {
			DeviceTemplate t = get(i).getTemplate();
			if (t != null && t.getType() == type)
				return getSubPath(0, i + 1);
		}
		return null;
	}

	//! the start of this path down to the nearest device above the last one whose template has the type, or null
	public DevicePath anscestorOfType(DeviceTemplate.Type type) {
		DevicePath parent = getParent();
		return parent == null ? null : parent.pathToLowestOfType(type);
	}

	//! this path seen from the design: start followed by this path when it is relative, else a copy
	public DevicePath getAbsolutePath(DevicePath start) {
		if (getIsAbsolute() || start == null)
			return copy();
		return start.addPath(this);
	}

	//! the path itself (for callers that hold paths and path holders alike)
	public DevicePath getDevicePath() {
		return this;
	}

	//! the start of this path down to its lowest die instance, or null
	public DevicePath pathToLowestDie() {
		return pathToLowestOfType(DeviceTemplate.Type.DIE);
	}

	//! the start of this path down to its lowest package instance, or null
	public DevicePath pathToLowestPackage() {
		return pathToLowestOfType(DeviceTemplate.Type.PACKAGE);
	}

	//! the substrate of the template at the end of this path
	public Substrate getSubstrate() {
		DeviceTemplate t = getDeviceTemplate();
		return t == null ? null : t.getSubstrate();
	}

	public boolean getIsAbstractContactDevice() {
		DeviceTemplate t = getDeviceTemplate();
		return t != null && t.getIsAbstractContactDevice();
	}

	//! the last device is a pin device
	public boolean isPin() {
		return !isEmpty() && getLast().isPin();
	}

	//! the path of device d: this path up to d when d is on it, else this path with d appended when
	//! d is a child of its template, else (deep) the first descendant path that ends with d
	public DevicePath find(Device d) {
		return find(d, true);
	}

	public DevicePath find(Device d, boolean deep) {
		if (d == null)
			return null;
		int i = indexOf(d);
		if (i >= 0)
			return getSubPath(0, i + 1);
		DeviceTemplate t = getDeviceTemplate();
		if (t != null && d.getParent() == t)
			return withChild(d);
		if (deep)
			for (DevicePath p : getDescendants())
				if (p.getLast() == d)
					return p;
		return null;
	}

	//! the used nets at the top of this path that the pins of the last device reach
	private java.util.Set<Net> topNetsOfLast() {
		java.util.Set<Net> nets = new java.util.HashSet<>();
		Device d = getLast();
		if (d == null)
			return nets;
		for (PinInstance pi : d.getPins()) {
			Net top = pi.getNet() == null ? null : NetMap.getTopmostNet(pi.getNet(), this);
			if (top != null && !top.isUnused())
				nets.add(top);
		}
		return nets;
	}

	//! a driver below ref (other than this one) that one of the last device's used nets reaches, or null
	public DevicePath getSameNetDriver(DevicePath ref) {
		java.util.Set<Net> nets = topNetsOfLast();
		if (nets.isEmpty() || ref == null)
			return null;
		for (DevicePath dp : ref.getDescendants(true)) {
			Device d = dp.getLast();
			if (d == null || !d.isDriver() || dp.equals(this))
				continue;
			if (!java.util.Collections.disjoint(nets, dp.topNetsOfLast()))
				return dp;
		}
		return null;
	}

	//! a pin of a device of the given type at or below ref that one of the last device's used nets
	//! reaches, or null
	public HierPin getConnectedPin(DevicePath ref, DeviceTemplate.Type type) {
		java.util.Set<Net> nets = topNetsOfLast();
		if (nets.isEmpty() || ref == null)
			return null;
		for (DevicePath dp : ref.getDescendants(true)) {
			Device d = dp.getLast();
			if (d == null || d.getTemplate() == null || d.getTemplate().getType() != type || dp.equals(this))
				continue;
			for (PinInstance pi : d.getPins()) {
				Net top = pi.getNet() == null ? null : NetMap.getTopmostNet(pi.getNet(), dp);
				if (top != null && nets.contains(top))
					return new HierPin(dp, pi);
			}
		}
		return null;
	}

	//! the paths of the children of the last device (of the root template when empty)
	public IterableIterator<DevicePath> getChildren() {
		List<DevicePath> res = new ArrayList<>();
		DeviceTemplate t = getDeviceTemplate();
		if (t != null)
			for (Device c : t.getChildren())
				res.add(withChild(c));
		return AIterableItr.itr((Iterable<DevicePath>) res);
	}

	/**
	 * Distinct paths in the order they were found; callers hold it as a List or as a Set.
	 */
	public static class Paths extends ArrayList<DevicePath> implements Set<DevicePath> {
		private static final long serialVersionUID = 1L;

		@Override
		public java.util.Spliterator<DevicePath> spliterator() {
			return super.spliterator();
		}
	}

	//! the paths below this one, with this path first (callers collect the pins of a device or
	//! template and of what it holds); the design's own (empty) path is not included
	public Paths getDescendants() {
		return getDescendants(!isEmpty() || (getRoot() != null && !(getRoot() instanceof Design)));
	}

	//! all paths below this one, depth first, parents before children; with this path first if asked
	public Paths getDescendants(boolean includeSelf) {
		Paths res = new Paths();
		if (includeSelf)
			res.add(copy());
		addDescendants(this, res, false);
		return res;
	}

	//! like getDescendants, without going into instances of other substrates
	public Paths getDescendantsOnSubstrate(boolean includeSelf) {
		Paths res = new Paths();
		if (includeSelf)
			res.add(copy());
		addDescendants(this, res, true);
		return res;
	}

	private static void addDescendants(DevicePath p, Collection<DevicePath> res, boolean stopAtSubstrates) {
		DeviceTemplate t = p.getDeviceTemplate();
		if (t == null)
			return;
		for (Device c : t.getChildren()) {
			if (stopAtSubstrates && c.getIsSubstrate())
				continue;
			DevicePath cp = p.withChild(c);
			res.add(cp);
			addDescendants(cp, res, stopAtSubstrates);
		}
	}

	//! the full paths (from the design) of every place this path is used; itself when absolute
	public IterableIterator<DevicePath> getAllFullPaths() {
		if (getIsAbsolute())
			return AIterableItr.itr((Iterable<DevicePath>) java.util.Collections.singletonList(copy()));
		List<DevicePath> res = new ArrayList<>();
		for (DevicePath prefix : fullPathsTo(getRoot()))
			res.add(prefix.addPath(this));
		return AIterableItr.itr((Iterable<DevicePath>) res);
	}

	//! one full path of this path (the first of getAllFullPaths), or null when the root is not placed
	public DevicePath getAFullPath() {
		if (getIsAbsolute())
			return copy();
		List<DevicePath> prefixes = fullPathsTo(getRoot());
		return prefixes.isEmpty() ? null : prefixes.get(0).addPath(this);
	}

	//! the full paths that end at an instance of t (the design path for the design)
	private static List<DevicePath> fullPathsTo(DeviceTemplate t) {
		List<DevicePath> res = new ArrayList<>();
		if (t == null)
			return res;
		if (t instanceof Design) {
			res.add(new DevicePath(t));
			return res;
		}
		for (Device inst : t.getDeviceInstances())
			for (DevicePath parent : fullPathsTo(inst.getParent()))
				res.add(parent.withChild(inst));
		return res;
	}

	// ---------------------------------------------------------------- geometry

	//! device to root coordinates: the local transforms of the devices, the top one outermost
	public ATransform getTransform() {
		AffineTransform t = new AffineTransform();
		for (Device d : this) {
			AffineTransform local = d.getLocalTransformMatrix();
			if (local != null)
				t.concatenate(local);
		}
		return new ATransform(t);
	}

	public AffineTransform getInverseTransform() {
		return ATransformUtil.inverse(getTransform());
	}

	public APoint2D transformPt(APoint2D p) {
		return p.transform(getTransform());
	}

	//! a root (world) point in the coordinates of the last device's template
	public APoint2D getDeviceRelativePoint(APoint2D p) {
		return p.transform(getInverseTransform());
	}

	//! the origin of the last device in root coordinates
	public APoint2D getOrigin() {
		return new APoint2D().transform(getTransform());
	}

	public APoint2D getLoc() {
		return getOrigin();
	}

	//! rotation of the last device in root coordinates, degrees
	public float getRot() {
		return getTransform().getRotate();
	}

	//! the last device is seen mirrored (an odd count of mirrors on the path)
	public boolean getMirror() {
		return getTransform().getMirror();
	}

	//! an odd count of flipped devices on the path
	public boolean getFlipped() {
		boolean f = false;
		for (Device d : this)
			f ^= d.getFlipped();
		return f;
	}

	//! the template's bounding box in root coordinates (the design extent for the design path)
	public ARect getBB() {
		if (isEmpty()) {
			DeviceTemplate root = getRoot();
			if (root instanceof Design)
				return ((Design) root).getExtent();
			return root == null ? null : root.getBB();
		}
		ARect bb = getDeviceTemplate().getBB();
		return bb == null ? null : bb.transform(getTransform()).getBounds();
	}

	public ARect getExtent() {
		return getBB();
	}

	//! the template's bounding box in the coordinates of the parent template
	public ARect getLocalBB() {
		if (isEmpty())
			return getBB();
		ARect bb = getDeviceTemplate().getBB();
		AffineTransform local = getLast().getLocalTransformMatrix();
		return bb == null ? null : bb.transform(local == null ? new AffineTransform() : local).getBounds();
	}

	//! bounding box of obj, an object seen in the template at the end of this path (for a Device: a
	//! child device), in root coordinates or, when local, in that template's coordinates
	public ARect getBBOfChildObj(DbObject obj, boolean local) {
		AGeom g = null;
		if (obj instanceof Device) {
			Device d = (Device) obj;
			if (!isEmpty() && getLast() == d) {
				ARect bb = getBB();
				return local ? (bb == null ? null : bb.transform(getInverseTransform()).getBounds()) : bb;
			}
			ARect bb = d.getTemplate().getBB();
			AffineTransform lt = d.getLocalTransformMatrix();
			g = bb == null ? null : bb.transform(lt == null ? new AffineTransform() : lt);
		} else if (obj instanceof PinInstance) {
			g = ((PinInstance) obj).getPinTemplate().getBounds();
		} else if (obj instanceof PinTemplate) {
			g = ((PinTemplate) obj).getBounds();
		} else if (obj instanceof PortTemplate) {
			g = ((PortTemplate) obj).getBounds();
		} else if (obj instanceof Wire) {
			g = ((Wire) obj).getBB();
		} else if (obj instanceof Metal) {
			g = ((Metal) obj).getBB();
		} else if (obj instanceof LayerShape) {
			g = ((LayerShape) obj).getBounds();
		} else if (obj instanceof Connection) {
			g = ((Connection) obj).getBounds();
		} else if (obj instanceof Text) {
			APoint2D p = ((Text) obj).getLoc();
			g = p == null ? null : new ARect(p, p);
		}
		if (g == null)
			return null;
		ARect r = g.getBounds();
		return local ? r : r.transform(getTransform()).getBounds();
	}

	//! the location of obj seen at this path in root coordinates (a device: its origin)
	public APoint2D getLoc(DbObject obj) {
		if (obj instanceof Device) {
			DevicePath p = (!isEmpty() && getLast() == obj) ? this : withChild((Device) obj);
			return p.getOrigin();
		}
		APoint2D loc = null;
		if (obj instanceof PinInstance)
			loc = ((PinInstance) obj).getPinTemplate().getLoc();
		else if (obj instanceof PinTemplate)
			loc = ((PinTemplate) obj).getLoc();
		else if (obj instanceof PortTemplate)
			loc = ((PortTemplate) obj).getLoc();
		else if (obj instanceof Text)
			loc = ((Text) obj).getLoc();
		if (loc != null)
			return transformPt(loc);
		ARect bb = getBBOfChildObj(obj, false);
		return bb == null ? getOrigin() : bb.getLL();
	}

	private static APoint2D sortPoint(DevicePath p) {
		ARect bb = p.isEmpty() ? null : p.getBB();
		return bb != null ? bb.center() : p.getOrigin();
	}

	//! left to right by the center of the device's box (then bottom to top)
	public static class DevicePathSortH implements java.util.Comparator<DevicePath> {
		@Override
		public int compare(DevicePath a, DevicePath b) {
			APoint2D pa = sortPoint(a);
			APoint2D pb = sortPoint(b);
			int c = Long.compare(pa.getX(), pb.getX());
			return c != 0 ? c : Long.compare(pa.getY(), pb.getY());
		}
	}

	//! bottom to top by the center of the device's box (then left to right)
	public static class DevicePathSortV implements java.util.Comparator<DevicePath> {
		@Override
		public int compare(DevicePath a, DevicePath b) {
			APoint2D pa = sortPoint(a);
			APoint2D pb = sortPoint(b);
			int c = Long.compare(pa.getY(), pb.getY());
			return c != 0 ? c : Long.compare(pa.getX(), pb.getX());
		}
	}

	// ---------------------------------------------------------------- strings

	@Override
	public String toString() {
		return getString(null);
	}

	//! the device names after the separator each ("/P1/U1"); toString() leaves out the leading one
	public String getString() {
		return SEP + getString(null);
	}

	//! the device names joined by sep ("/" when null)
	public String getString(String sep) {
		String s = sep == null ? String.valueOf(SEP) : sep;
		StringBuilder sb = new StringBuilder();
		for (Device d : this) {
			if (sb.length() > 0)
				sb.append(s);
			sb.append(d.getName());
		}
		return sb.toString();
	}

	//! the names with bold separators (class "pathSep") for an HTML label
	public String getHTML() {
		StringBuilder sb = new StringBuilder();
		if (!getIsAbsolute() && getRoot() != null)
			sb.append(StringEscapeUtils.escapeHtml4(getRoot().getName())).append(':');
		boolean first = true;
		for (Device d : this) {
			if (!first)
				sb.append("<span class='pathSep'>/</span>");
			first = false;
			sb.append(StringEscapeUtils.escapeHtml4(d.getName()));
		}
		return sb.toString();
	}

	//! the text a user sees for a path: "<Design>" for the design, "Template:A/B" for a relative path
	public static String getUserDisplayName(DevicePath p) {
		if (p == null)
			return "";
		if (p.isDesign())
			return "<Design>";
		if (!p.getIsAbsolute() && p.getRoot() != null)
			return p.getRoot().getName() + ":" + p;
		return p.toString();
	}

	private static String encode(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '%' || c == SEP || c == '"' || c == '\\' || c == '{' || c == '}' || c < 0x20 || c == 0x7f)
				sb.append(String.format("%%%02X", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private static String decode(String s) {
		if (s.indexOf('%') < 0)
			return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				try {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
					// not an escape: keep the '%'
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	//! a form that survives inside a quoted script string; fromEscapedString reads it back
	public String escapedString() {
		StringBuilder sb = new StringBuilder();
		DeviceTemplate root = getRoot();
		if (!getIsAbsolute() && root != null)
			sb.append('{').append(encode(root.getKeyStr())).append('}');
		boolean first = true;
		for (Device d : this) {
			if (!first)
				sb.append(SEP);
			first = false;
			sb.append(encode(d.getName()));
		}
		return sb.toString();
	}

	public static DevicePath fromEscapedString(Db db, String s) {
		if (db == null || s == null)
			return null;
		DeviceTemplate root = null;
		String body = s;
		if (s.startsWith("{")) {
			int end = s.indexOf('}');
			if (end < 0) {
				ALog.logError("Invalid device path '%s': no end of the template key.", s);
				return null;
			}
			String key = decode(s.substring(1, end));
			root = db.getByKeyStr(DeviceTemplate.class, key);
			if (root == null) {
				ALog.logError("Invalid device path '%s': no device template '%s'.", s, key);
				return null;
			}
			body = s.substring(end + 1);
		} else {
			root = Design.getDesign(db);
			if (root == null)
				return null;
		}
		return resolve(db, new DevicePath(root), body, true, false);
	}

	//! the path named by s ("A/B/C", device names from the design down; "" is the design)
	public static DevicePath fromString(Db db, String s) {
		return fromString(db, s, false);
	}

	//! as fromString; when verbose, logs where the path stops resolving
	public static DevicePath fromString(Db db, String s, boolean verbose) {
		if (db == null || s == null)
			return null;
		Design design = Design.getDesign(db);
		if (design == null) {
			if (verbose)
				ALog.logError("No design in the database for path '%s'.", s);
			return null;
		}
		return resolve(db, new DevicePath(design), s, false, verbose);
	}

	//! the path named by s relative to template root
	public static DevicePath fromString(Db db, String s, DeviceTemplate root) {
		return fromString(db, s, root, false);
	}

	//! as fromString(db, s, root); when verbose, logs where the path stops resolving
	public static DevicePath fromString(Db db, String s, DeviceTemplate root, boolean verbose) {
		if (root == null)
			return fromString(db, s, verbose);
		if (s == null)
			return null;
		return resolve(db, new DevicePath(root), s, false, verbose);
	}

	//! every full path whose names match s, where each name may hold the wildcards '*' and '?'
	public static List<DevicePath> listFromString(Db db, String s) {
		List<DevicePath> res = new ArrayList<>();
		Design design = db == null ? null : Design.getDesign(db);
		if (design == null || s == null)
			return res;
		List<DevicePath> cur = new ArrayList<>();
		cur.add(new DevicePath(design));
		for (String name : splitNames(s, false)) {
			Pattern p = Pattern.compile(globToRegex(name));
			List<DevicePath> next = new ArrayList<>();
			for (DevicePath dp : cur)
				for (DevicePath c : dp.getChildren())
					if (p.matcher(c.getLast().getName()).matches())
						next.add(c);
			cur = next;
		}
		res.addAll(cur);
		return res;
	}

	private static String globToRegex(String glob) {
		StringBuilder sb = new StringBuilder();
		for (char c : glob.toCharArray()) {
			if (c == '*')
				sb.append(".*");
			else if (c == '?')
				sb.append('.');
			else
				sb.append(Pattern.quote(String.valueOf(c)));
		}
		return sb.toString();
	}

	private static List<String> splitNames(String s, boolean escaped) {
		List<String> names = new ArrayList<>();
		String t = s.trim();
		while (t.startsWith(String.valueOf(SEP)))
			t = t.substring(1);
		while (t.endsWith(String.valueOf(SEP)))
			t = t.substring(0, t.length() - 1);
		if (t.isEmpty())
			return names;
		for (String n : t.split(Pattern.quote(String.valueOf(SEP)), -1))
			names.add(escaped ? decode(n) : n);
		return names;
	}

	private static DevicePath resolve(Db db, DevicePath start, String s, boolean escaped, boolean verbose) {
		if (start == null || s == null)
			return null;
		DevicePath p = start.copy();
		for (String name : splitNames(s, escaped)) {
			DeviceTemplate t = p.getDeviceTemplate();
			Device c = t == null ? null : t.getChild(name);
			if (c == null) {
				if (verbose)
					ALog.logError("Device path '%s': no device '%s' in '%s'%s.", s, name,
							t == null ? "?" : t.getName(), p.isEmpty() ? "" : " (at " + p + ")");
				return null;
			}
			p.add(c);
		}
		return p;
	}

	// ---------------------------------------------------------------- identity

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DevicePath))
			return false;
		DevicePath p = (DevicePath) o;
		return p.size() == size() && p.getRoot() == getRoot() && super.equals(p);
	}

	@Override
	public int hashCode() {
		int h = super.hashCode();
		DeviceTemplate root = getRoot();
		return isEmpty() && root != null ? 31 * h + System.identityHashCode(root) : h;
	}

	//! by the device names, level by level, a shorter path before its extensions
	@Override
	public int compareTo(DevicePath o) {
		if (o == this)
			return 0;
		if (o == null)
			return 1;
		int n = Math.min(size(), o.size());
		for (int i = 0; i < n; i++) {
			Device a = get(i);
			Device b = o.get(i);
			if (a == b)
				continue;
			int c = a.getName().compareTo(b.getName());
			if (c != 0)
				return c;
			c = a.compareTo(b);
			if (c != 0)
				return c;
		}
		if (size() != o.size())
			return Integer.compare(size(), o.size());
		if (isEmpty() && getRoot() != o.getRoot() && getRoot() != null && o.getRoot() != null)
			return getRoot().getName().compareTo(o.getRoot().getName());
		return 0;
	}
}
