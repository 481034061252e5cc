package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

/**
 * Joins a term of a child device's template to a net of the template the device is placed in
 * (the logical counterpart of NetMap).
 */
public class TermMap extends DbObject {

	@DbFieldDef.Hard(key = true, owner = true)
	protected Device mChildDevice;
	@DbFieldDef.Hard(key = true, owner = true)
	protected Term mChildTerm;
	@DbFieldDef.Hard(owner = true)
	protected Net mParentNet;

	protected TermMap() {
	}

	public TermMap(Device childDevice, Term childTerm, Net parentNet) {
		mChildDevice = childDevice;
		mChildTerm = childTerm;
		mParentNet = parentNet;
	}

	public Device getChildDevice() {
		return mChildDevice;
	}

	public Term getChildTerm() {
		return mChildTerm;
	}

	public Net getParentNet() {
		return mParentNet;
	}

	public boolean setParentNet(Net net) {
		boolean ok = setValue("parentNet", net);
		mapNet();
		return ok;
	}

	//! the term's net follows the term map (NetMap's readers see it), unless the net is unused
	protected void mapNet() {
		Net n = mChildTerm.getNet();
		if (getDb() != null && mParentNet != null && NetMap.isMappable(n)) {
			NetMap.mapChildNet(mChildDevice, n, mParentNet);
		}
	}

	//! drops the net map of childNet that this term map made, unless another term of childNet
	//! still maps it there
	protected void unmapNet(Net childNet) {
		if (childNet == null) {
			return;
		}
		for (Term t : childNet.getTerms()) {
			TermMap tm = getTermMap(mChildDevice, t);
			if (tm != null && tm != this && tm.getParentNet() == mParentNet) {
				return;
			}
		}
		NetMap.unmap(mChildDevice, childNet, mParentNet);
	}

	/**
	 * Deletes the term map with the net map of its term's net.
	 */
	@Override
	public boolean deleteFromDb() {
		boolean removed = super.deleteFromDb();
		if (removed) {
			unmapNet(mChildTerm.getNet());
		}
		return removed;
	}

	/**
	 * Maps term (of device's template) to parentNet (of the template device is placed in),
	 * replacing its earlier mapping in that device. False (logged) on a template mismatch.
	 */
	public static boolean mapChildTerm(Device device, Term term, Net parentNet) {
		if (device == null || term == null || parentNet == null) {
			return false;
		}
		if (term.getDeviceTemplate() != device.getTemplate() || parentNet.getDeviceTemplate() != device.getParent()) {
			ALog.logError("Term '%s' of device '%s' cannot map to net '%s': the templates do not match.",
					term.getKeyStr(), device.getKeyStr(), parentNet.getKeyStr());
			return false;
		}
		TermMap tm = getTermMap(device, term);
		if (tm != null) {
			return tm.getParentNet() == parentNet || tm.setParentNet(parentNet);
		}
		device.getDb().add(new TermMap(device, term, parentNet)).mapNet();
		return true;
	}

	public static boolean unmap(Device device, Term term) {
		TermMap tm = getTermMap(device, term);
		if (tm == null) {
			return false;
		}
		tm.deleteFromDb();
		return true;
	}

	/**
	 * Removes every mapping of device's terms.
	 */
	public static int unmapAll(Device device) {
		List<TermMap> l = new ArrayList<>();
		getTermMaps(device).forEach(l::add);
		for (TermMap tm : l) {
			tm.deleteFromDb();
		}
		return l.size();
	}

	public static TermMap getTermMap(Device device, Term term) {
		if (device == null || term == null || device.getDb() == null || term.getDb() == null) {
			return null;
		}
		return device.getDb().getByKeyStr(TermMap.class, device.getKeyStr() + PrimaryKey.KEY_SEP + term.getKeyStr());
	}

	public static Net getParentNet(Device device, Term term) {
		TermMap tm = getTermMap(device, term);
		return tm == null ? null : tm.getParentNet();
	}

	/**
	 * The mappings of device's terms.
	 */
	public static IterableIterator<TermMap> getTermMaps(Device device) {
		if (device == null || device.getDb() == null) {
			return new AEmptyItr<>();
		}
		return device.getRelated("TermMap-childDevice", TermMap.class);
	}

	/**
	 * The mappings of device's terms into parentNet.
	 */
	public static IterableIterator<TermMap> getTermMaps(Device device, Net parentNet) {
		return getTermMaps(device).filter(tm -> tm.getParentNet() == parentNet);
	}

	/**
	 * The mappings into parentNet.
	 */
	public static IterableIterator<TermMap> getTermMaps(Net parentNet) {
		if (parentNet == null || parentNet.getDb() == null) {
			return new AEmptyItr<>();
		}
		return parentNet.getRelated("TermMap-parentNet", TermMap.class);
	}

	/**
	 * The devices with a term mapped into parentNet.
	 */
	public static Set<Device> getChildDevices(Net parentNet) {
		Set<Device> s = new LinkedHashSet<>();
		for (TermMap tm : getTermMaps(parentNet)) {
			s.add(tm.getChildDevice());
		}
		return s;
	}

	/**
	 * The terms of device mapped into parentNet.
	 */
	public static IterableIterator<Term> getChildTerms(Device device, Net parentNet) {
		return getTermMaps(device, parentNet).map(TermMap::getChildTerm);
	}

	/**
	 * The nets at the top of path that net reaches through its terms' mappings (and net maps).
	 */
	public static Set<Net> getTopMostNet(Net net, DevicePath path) {
		Set<Net> s = new LinkedHashSet<>();
		addTopMost(net, path == null ? new DevicePath() : path.copy(), s);
		return s;
	}

	public static Set<Net> getTopMostNet(Term term, DevicePath path) {
		return getTopMostNet(term.getNet(), path);
	}

	protected static void addTopMost(Net net, DevicePath path, Set<Net> out) {
		Set<Net> parents = getParentNets(net, path);
		if (parents.isEmpty()) {
			out.add(net);
			return;
		}
		DevicePath up = path.copy();
		up.removeLast();
		for (Net p : parents) {
			addTopMost(p, up, out);
		}
	}

	//! the nets one level up that net reaches through its terms and its net map in path's last device
	protected static Set<Net> getParentNets(Net net, DevicePath path) {
		Set<Net> parents = new LinkedHashSet<>();
		if (net == null || path.isEmpty()) {
			return parents;
		}
		Device d = path.getLast();
		if (d.getTemplate() != net.getDeviceTemplate()) {
			return parents;
		}
		for (Term t : net.getTerms()) {
			Net p = getParentNet(d, t);
			if (p != null) {
				parents.add(p);
			}
		}
		Net p = NetMap.getParentNet(d, net);
		if (p != null) {
			parents.add(p);
		}
		return parents;
	}

	/**
	 * The nets joined to net at path through terms and net maps: the top nets and everything
	 * below them, with their full paths.
	 */
	public static List<HierInst<Net>> getConnectedHierNets(DevicePath path, Net net) {
		List<HierInst<Net>> tops = new ArrayList<>();
		addTopMostHier(net, path == null ? new DevicePath() : path.copy(), tops);
		List<HierInst<Net>> l = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (HierInst<Net> top : tops) {
			addDescendants(top.getPath(), top.getDbObject(), l, seen);
		}
		return l;
	}

	protected static void addTopMostHier(Net net, DevicePath path, List<HierInst<Net>> out) {
		Set<Net> parents = getParentNets(net, path);
		if (parents.isEmpty()) {
			out.add(HierInst.create(path, net));
			return;
		}
		DevicePath up = path.copy();
		up.removeLast();
		for (Net p : parents) {
			addTopMostHier(p, up, out);
		}
	}

	protected static void addDescendants(DevicePath path, Net net, List<HierInst<Net>> out, Set<String> seen) {
		if (!seen.add(path.toString() + "#" + net.getKeyStr())) {
			return;
		}
		out.add(HierInst.create(path, net));
		for (TermMap tm : getTermMaps(net)) {
			DevicePath p = path.copy();
			p.add(tm.getChildDevice());
			addDescendants(p, tm.getChildTerm().getNet(), out, seen);
		}
		for (NetMap nm : NetMap.getChildNets(net)) {
			DevicePath p = path.copy();
			p.add(nm.getDevice());
			addDescendants(p, nm.getChildNet(), out, seen);
		}
	}

	/**
	 * The nets below net (at path) through term maps and net maps, with their full paths (net
	 * itself left out).
	 */
	public static IterableIterator<HierInst<Net>> getChildHierNets(DevicePath path, Net net) {
		List<HierInst<Net>> l = new ArrayList<>();
		addDescendants(path == null ? new DevicePath() : path, net, l, new HashSet<>());
		l.remove(0);
		return new AIterableItr<>(l.iterator());
	}

	/**
	 * The pins of net (at path) and, with recursive, of the nets below it (through term maps and
	 * net maps), with their full paths.
	 */
	public static List<HierInst<PinTemplate>> getDescendantHierPins(DevicePath path, Net net, boolean recursive) {
		List<HierInst<Net>> nets = new ArrayList<>();
		DevicePath base = path == null ? new DevicePath() : path;
		if (recursive) {
			addDescendants(base, net, nets, new HashSet<>());
		} else {
			nets.add(HierInst.create(base, net));
		}
		List<HierInst<PinTemplate>> l = new ArrayList<>();
		for (HierInst<Net> hn : nets) {
			for (PinTemplate p : hn.getDbObject().getPinTemplates()) {
				l.add(HierInst.create(hn.getPath(), p));
			}
		}
		return l;
	}

	/**
	 * The terms of the last device of devPath (a path from rootNet's template) that rootNet
	 * reaches through the term maps along the path.
	 */
	public static IterableIterator<Term> getDescendantTermsAtDevice(Net rootNet, DevicePath devPath) {
		Set<Net> nets = new HashSet<>();
		nets.add(rootNet);
		Set<Term> terms = new LinkedHashSet<>();
		for (int i = 0; i < devPath.size(); i++) {
			terms = new LinkedHashSet<>();
			for (TermMap tm : getTermMaps(devPath.get(i))) {
				if (nets.contains(tm.getParentNet())) {
					terms.add(tm.getChildTerm());
				}
			}
			nets = new HashSet<>();
			for (Term t : terms) {
				nets.add(t.getNet());
			}
		}
		return new AIterableItr<>(terms.iterator());
	}

	@Override
	public String toString() {
		return String.format("'%s' of '%s' -> '%s'", mChildTerm == null ? "?" : mChildTerm.getName(),
				mChildDevice == null ? "?" : mChildDevice.getName(), mParentNet == null ? "?" : mParentNet.getName());
	}
}
