package com.velvevik.acl.db.std;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPinTempWithNetAndInterface;
import com.velvevik.orbit.InterfaceStatus;

import org.w3c.dom.Element;

/**
 * A named group of key nets (a bus, a memory channel …) in a tree of interfaces. Its nets are
 * nets of one template (getNetsReferencedWRT); on each template where its pins are planned it
 * has a Floorplan holding the FloorplanPins. The expected IO count is the number of pins the
 * interface needs (-1 when not given).
 */
public class Interface extends DbObject {
	public static final String PATH_SEP = "/";

	protected static String sAutoAssignWarning;

	@DbFieldDef.Hard(key = true, owner = true)
	protected Interface mParent;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected int mExpectedIOCount = -1;
	@DbFieldDef.Hard
	protected Color mColor;
	@DbFieldDef.Hard
	protected DeviceTemplate mNetsReferencedWRT;
	@DbFieldDef.Hard
	protected List<Net> mNets = new ArrayList<>();
	@DbFieldDef.Hard
	protected boolean mVisible = true;

	protected transient InterfaceStatus mStatus;
	protected transient List<HierPinTempWithNetAndInterface> mRecorded;

	protected Interface() {
	}

	public Interface(String name, Interface parent, int expectedIOCount, boolean visible) {
		mName = name;
		mParent = parent;
		mExpectedIOCount = expectedIOCount;
		mVisible = visible;
	}

	// ---- create / find

	public static Interface create(Db db, String name, Interface parent, int expectedIOCount, boolean visible) {
		if (!PrimaryKey.isValidField(name) || name.contains(PATH_SEP)) {
			ALog.logError("Invalid interface name '%s'.", name);
			return null;
		}
		Interface intf = db.add(new Interface(name, parent, expectedIOCount, visible));
		intf.setValue("color", parent != null && parent.getColor() != null ? parent.getColor() : Personality.nextAwtColor());
		if (parent != null && parent.getNetsReferencedWRT() != null)
			intf.setValue("netsReferencedWRT", parent.getNetsReferencedWRT());
		return intf;
	}

	//! as create; with quiet no message is logged for a name that exists (the existing one is returned)
	public static Interface create(Db db, String name, Interface parent, int expectedIOCount, boolean visible,
			boolean quiet) {
		Optional<Interface> old = get(db, parent, name);
		if (old.isPresent()) {
			if (!quiet)
				ALog.logWarn("Interface '%s' exists already.", old.get().toStringPath());
			return old.get();
		}
		return create(db, name, parent, expectedIOCount, visible);
	}

	public static Optional<Interface> get(Db db, Interface parent, String name) {
		String key = (parent == null ? "" : parent.getKeyStr()) + PrimaryKey.KEY_SEP + name;
		return Optional.ofNullable(db.getByKeyStr(Interface.class, key));
	}

	//! the interface at an ancestry path "A/B/C", or null
	public static Interface find(Db db, String ancestry) {
		if (db == null || ancestry == null || ancestry.isEmpty())
			return null;
		Interface cur = null;
		for (String n : ancestry.split(PATH_SEP)) {
			Optional<Interface> next = get(db, cur, n);
			if (next.isEmpty())
				return null;
			cur = next.get();
		}
		return cur;
	}

	//! the interface at the ancestry path, created (with its missing ancestors) when absent
	public static Interface getOrCreate(Db db, String ancestry, boolean visible) {
		Interface cur = null;
		for (String n : ancestry.split(PATH_SEP)) {
			Optional<Interface> next = get(db, cur, n);
			cur = next.isPresent() ? next.get() : create(db, n, cur, -1, visible);
			if (cur == null)
				return null;
		}
		return cur;
	}

	public static Interface getOrCreate(Db db, String ancestry) {
		return getOrCreate(db, ancestry, true);
	}

	//! the parent named by all but the last part of the ancestry path (null for a root path)
	public static Interface findParent(Db db, String ancestry) {
		int i = ancestry.lastIndexOf(PATH_SEP);
		return (i < 0) ? null : find(db, ancestry.substring(0, i));
	}

	public static String nameFromAncestoryString(String ancestry) {
		int i = ancestry.lastIndexOf(PATH_SEP);
		return (i < 0) ? ancestry : ancestry.substring(i + 1);
	}

	//! the name in a tree node's text "name (count…)"
	public static String nameFromToString(String s) {
		if (s == null)
			return null;
		int i = s.indexOf(" (");
		return (i < 0 ? s : s.substring(0, i)).trim();
	}

	public static Interface findOneNamed(Db db, String name) {
		for (Interface i : db.getObjects(Interface.class))
			if (i.getName().equals(name))
				return i;
		return null;
	}

	//! the interface whose key nets include net
	public static Interface findInterface(Db db, Net net) {
		if (net == null)
			return null;
		for (Interface i : net.getRelated("Interface-nets", Interface.class))
			return i;
		return null;
	}

	//! the interface with a floorplan whose pins' hull (at some instance) contains pt
	public static Interface find(Db db, APoint2D pt, boolean onlyVisible) {
		for (Interface i : db.getObjects(Interface.class)) {
			if (onlyVisible && !i.getVisible())
				continue;
			if (i.find(pt) != null)
				return i;
		}
		return null;
	}

	public static String getUniqueName(Db db, String name) {
		String n = name;
		for (int i = 1; findOneNamed(db, n) != null; i++)
			n = name + "_" + i;
		return n;
	}

	public static Interface createDefaultRoot(Db db) {
		return create(db, getUniqueName(db, "Interface"), null, -1, true);
	}

	public static Interface createDefault(Db db, String parentAncestry) {
		Interface parent = find(db, parentAncestry);
		if (parent == null) {
			ALog.logError("No interface '%s'.", parentAncestry);
			return null;
		}
		return create(db, getUniqueName(db, parent.getName() + "-child"), parent, -1, true);
	}

	// ---- script commands (interfaces by ancestry path or key string, nets by key string)

	protected static Interface findByPathOrKey(Db db, String s) {
		Interface i = find(db, s);
		return (i != null) ? i : db.getByKeyStr(Interface.class, s);
	}

	public static boolean delete(Db db, String intf) {
		Interface i = findByPathOrKey(db, intf);
		if (i == null) {
			ALog.logError("No interface '%s'.", intf);
			return false;
		}
		i.deleteSelfAndChildren();
		return true;
	}

	public static boolean addNet(Db db, String intf, String netKey) {
		Interface i = findByPathOrKey(db, intf);
		Net n = db.getByKeyStr(Net.class, netKey);
		if (i == null || n == null) {
			ALog.logError("No interface '%s' or net '%s'.", intf, netKey);
			return false;
		}
		return i.addNet(n);
	}

	public static boolean removeNet(Db db, String intf, String netKey) {
		return removeNet(db, intf, netKey, true);
	}

	//! removes the net; with removePins its floorplan pins are removed as well
	public static boolean removeNet(Db db, String intf, String netKey, boolean removePins) {
		Interface i = findByPathOrKey(db, intf);
		Net n = db.getByKeyStr(Net.class, netKey);
		if (i == null || n == null) {
			ALog.logError("No interface '%s' or net '%s'.", intf, netKey);
			return false;
		}
		if (removePins)
			for (Floorplan fp : i.getFloorplans())
				for (FloorplanPin fpp : fp.getPins())
					if (fpp.getNet() == n)
						fpp.deleteFromDb();
		return i.removeNet(n);
	}

	public static boolean removeAllNets(Db db, String intf, boolean removePins) {
		Interface i = findByPathOrKey(db, intf);
		if (i == null)
			return false;
		for (Net n : new ArrayList<>(i.mNets))
			removeNet(db, intf, n.getKeyStr(), removePins);
		return true;
	}

	public static boolean moveNet(Db db, String toIntf, String fromIntf, String netKey) {
		return removeNet(db, fromIntf, netKey, false) && addNet(db, toIntf, netKey);
	}

	public static boolean rename(Db db, String intf, String name) {
		Interface i = findByPathOrKey(db, intf);
		return i != null && i.setName(name);
	}

	//! the interface (for InterfaceTreeUI.setEditedNode), or null when there is none
	public static Interface setCount(Db db, String intf, int count) {
		Interface i = findByPathOrKey(db, intf);
		if (i == null) {
			ALog.logError("No interface '%s'.", intf);
			return null;
		}
		i.setExpectedIOCount(count);
		return i;
	}

	public static boolean setVisible(Db db, String intf, boolean visible) {
		Interface i = findByPathOrKey(db, intf);
		return i != null && i.setValue("visible", visible);
	}

	//! the interface (for InterfaceTreeUI.setEditedNode), or null when there is none
	public static Interface setColorFromString(Db db, String intf, String color) {
		Interface i = findByPathOrKey(db, intf);
		if (i == null) {
			ALog.logError("No interface '%s'.", intf);
			return null;
		}
		Color c = AUtil.colorFromString(color);
		if (c != null)
			i.setValue("color", c);
		return i;
	}

	public static boolean setSubstrateDevTemplate(Db db, String intf, String templateKey) {
		Interface i = findByPathOrKey(db, intf);
		DeviceTemplate t = db.getByKeyStr(DeviceTemplate.class, templateKey);
		return i != null && t != null && i.setNetsReferencedWRT(t);
	}

	//! copies the interface count times beside it (same parent, unique names) with its expected
	//! count, colour, visibility and nets template; with children, each copy gets copies of all
	//! descendants (under their own names). Key nets are not copied: a net is key in one branch
	//! only. Returns the last copy.
	public static Interface clone(Db db, String intf, int count, boolean children) {
		Interface i = findByPathOrKey(db, intf);
		if (i == null) {
			ALog.logError("No interface '%s'.", intf);
			return null;
		}
		Interface last = null;
		for (int k = 0; k < count; k++) {
			last = i.cloneInto(i.getParent(), getUniqueName(db, i.getName()), children);
			if (last == null)
				break;
			ALog.logInfo("Interface '%s' cloned to '%s'.", i.toStringPath(), last.toStringPath());
		}
		return last;
	}

	protected Interface cloneInto(Interface parent, String name, boolean children) {
		Interface c = create(getDb(), name, parent, mExpectedIOCount, mVisible);
		if (c == null)
			return null;
		if (mColor != null)
			c.setColor(mColor);
		if (mNetsReferencedWRT != null)
			c.setNetsReferencedWRT(mNetsReferencedWRT);
		if (children)
			for (Interface ch : AUtil.arrayList(getChildren()))
				ch.cloneInto(c, ch.getName(), true);
		return c;
	}

	//! repairs the interface and its descendants: drops key nets that are deleted or not of the
	//! nets template, and floorplan pins whose pin or device is gone; clears pin nets that are
	//! gone; then raises the counts to the key nets and children. Returns the number of repairs.
	public static int fixUpInterface(Db db, String intf) {
		Interface i = findByPathOrKey(db, intf);
		if (i == null) {
			ALog.logError("No interface '%s'.", intf);
			return -1;
		}
		int fixes = i.fixUp();
		i.adjustAncestorsCountForNetsIfNecessary(true);
		i.adjustAncestorsCountIfNecessary(true);
		i.resetInterfaceStatus();
		ALog.logInfo("Interface '%s': %d problem(s) fixed.", i.toStringPath(), fixes);
		return fixes;
	}

	protected int fixUp() {
		int fixes = 0;
		List<Net> good = new ArrayList<>();
		for (Net n : mNets) {
			if (n == null || n.getDb() == null || (mNetsReferencedWRT != null && n.getDeviceTemplate() != mNetsReferencedWRT)) {
				ALog.logInfo("Interface '%s': key net '%s' removed.", toStringPath(), n == null ? "?" : n.getName());
				fixes++;
			} else if (!good.contains(n)) {
				good.add(n);
			} else {
				fixes++;
			}
		}
		if (good.size() != mNets.size())
			setValue("nets", good);
		for (Floorplan fp : getFloorplans()) {
			for (FloorplanPin p : fp.getPins()) {
				DevicePath rel = (p.getPinTemplate() == null || p.getPinTemplate().getDb() == null) ? null : p.getRelPath();
				if (rel == null || (!rel.isEmpty() && p.getAnInstance() == null)) {
					ALog.logInfo("Interface '%s': stale pin removed from floorplan '%s'.", toStringPath(), fp.getName());
					p.deleteFromDb();
					fixes++;
				} else if (p.getNet() != null && p.getNet().getDb() == null) {
					p.setNet(null);
					fixes++;
				}
			}
		}
		for (Interface c : AUtil.arrayList(getChildren()))
			fixes += c.fixUp();
		adjustCountForNetsIfNecessary(true);
		return fixes;
	}

	//! writes the nets table of the Interface Editor (key nets, then one column per floorplan with
	//! the substrate nets of its pins; withCount adds the pin count where a cell has several) as CSV
	public static boolean exportNetsTable(Db db, String file, String intf, boolean withCount) {
		Interface i = findByPathOrKey(db, intf);
		if (i == null) {
			ALog.logError("No interface '%s'.", intf);
			return false;
		}
		InterfaceStatus st = new InterfaceStatus(i);
		boolean keyCol = st.getHasExplicitNets();
		try (ACsvWriter w = ACsvWriter.open(file)) {
			if (w == null)
				return false;
			List<String> head = new ArrayList<>();
			if (keyCol)
				head.add("Key Nets(" + st.getExplicitNetsCount() + ") : <"
						+ DeviceTemplate.getUserDisplayName(i.getNetsReferencedWRT()) + ">");
			for (int c = keyCol ? 1 : 0; c < st.getColCount(true); c++)
				head.add(st.getFloorplan(c).toString());
			w.header(head.toArray(new String[0]));
			for (int r = 0; r < st.getRowCount(); r++) {
				List<String> row = new ArrayList<>();
				if (keyCol) {
					Net n = st.getIntefaceNet(r);
					row.add(n == null ? "" : n.getName());
				}
				for (int c = keyCol ? 1 : 0; c < st.getColCount(true); c++)
					row.add(st.getTextDescription(r, c, withCount, " ").first);
				w.row(row.toArray(new String[0]));
			}
		}
		ALog.logInfo("Nets table of interface '%s' written to '%s'.", i.toStringPath(), file);
		return true;
	}

	// ---- export to an interface file (.inf), the XML that InterfaceTreeUI.importInterfaces reads

	protected static File sExportFile;
	protected static Element sExportRoot;

	//! starts an interface file; export adds interfaces to it and closeExport writes it
	public static void openExport(String file) {
		if (sExportRoot != null)
			ALog.logWarn("Interface export to '%s' was not closed; it is dropped.", sExportFile);
		sExportFile = new File(file);
		sExportRoot = AXDomUtil.createXmlDoc("Interfaces");
	}

	//! adds the interface and its descendants to the open file, named by their path from its
	//! parent, so that the file can be imported at the top or under any interface
	public static boolean export(Db db, String intf) {
		if (sExportRoot == null) {
			ALog.logError("No interface export is open.");
			return false;
		}
		Interface i = findByPathOrKey(db, intf);
		if (i == null) {
			ALog.logError("No interface '%s'.", intf);
			return false;
		}
		i.exportTo(sExportRoot, i.getName());
		return true;
	}

	public static boolean closeExport() {
		if (sExportRoot == null) {
			ALog.logError("No interface export is open.");
			return false;
		}
		File f = sExportFile;
		Element root = sExportRoot;
		sExportFile = null;
		sExportRoot = null;
		boolean ok;
		try (OutputStream os = new FileOutputStream(f)) {
			ok = AXDomUtil.serialize(root.getOwnerDocument(), os);
		} catch (IOException e) {
			ALog.logError(e, "Cannot write interface file '%s'.", f);
			return false;
		}
		if (ok)
			ALog.logInfo("Interfaces written to '%s'.", f);
		return ok;
	}

	protected void exportTo(Element parent, String name) {
		Element el = AXDomUtil.addElement(parent, "Interface");
		el.setAttribute("Name", name);
		el.setAttribute("IOCount", Integer.toString(mExpectedIOCount));
		el.setAttribute("Color", Integer.toString((mColor == null ? Color.gray : mColor).getRGB()));
		if (mNetsReferencedWRT != null && mNetsReferencedWRT.getSubstrate() != null) {
			el.setAttribute("NetsReferencedBy", mNetsReferencedWRT.getName());
			el.setAttribute("NetsReferencedSub", mNetsReferencedWRT.getSubstrate().getName());
		}
		for (Net n : mNets)
			AXDomUtil.addElement(el, "Net").setAttribute("Name", n.getName());
		for (Floorplan fp : getSortedFloorplanList()) {
			DeviceTemplate t = fp.getDeviceTemplate();
			if (t == null || t.getSubstrate() == null)
				continue;
			Element fe = AXDomUtil.addElement(el, "Floorplan");
			fe.setAttribute("Name", t.getName());
			fe.setAttribute("Substrate", t.getSubstrate().getName());
			for (Personality p : fp.getIOPersonalities())
				AXDomUtil.addElement(fe, "Personality").setAttribute("Name", p.getName());
			for (DbObjectRatio r : fp.getPersonalityRatios()) {
				Element re = AXDomUtil.addElement(fe, "Ratio");
				re.setAttribute("Object1", ratioObjectName(r.getDbObject1()));
				re.setAttribute("Object2", ratioObjectName(r.getDbObject2()));
				re.setAttribute("Numerator", Integer.toString(r.getRatioNumerator()));
				re.setAttribute("Denominator", Integer.toString(r.getRatioDenominator()));
				re.setAttribute("Tolerance", Double.toString(r.getTolerance()));
			}
		}
		for (Interface c : getChildren())
			c.exportTo(el, name + PATH_SEP + c.getName());
	}

	protected static String ratioObjectName(DbObject o) {
		return (o instanceof Personality) ? ((Personality) o).getName() : DbObjectRatio.NONE;
	}

	public static void resetAllStatus(Db db) {
		for (Interface i : db.getObjects(Interface.class))
			i.resetInterfaceStatus();
	}

	public static String getAutoAssignWarning() {
		return sAutoAssignWarning;
	}

	public static void resetAutoAssignWarning() {
		sAutoAssignWarning = null;
	}

	// ---- tree

	public String getName() {
		return mName;
	}

	public boolean setName(String name) {
		return setValue("name", name);
	}

	public Interface getParent() {
		return mParent;
	}

	public boolean setParent(Interface parent) {
		for (Interface p = parent; p != null; p = p.getParent())
			if (p == this) {
				ALog.logError("Interface '%s' cannot be its own ancestor.", toStringPath());
				return false;
			}
		return setValue("parent", parent);
	}

	public Interface getRoot() {
		Interface i = this;
		while (i.getParent() != null)
			i = i.getParent();
		return i;
	}

	public IterableIterator<Interface> getChildren() {
		return getRelated("Interface-parent", Interface.class);
	}

	public Interface findChild(String name) {
		return get(getDb(), this, name).orElse(null);
	}

	//! the interface at an ancestry path below this one
	public Interface findChildAnsestory(String ancestry) {
		Interface cur = this;
		for (String n : ancestry.split(PATH_SEP)) {
			cur = cur.findChild(n);
			if (cur == null)
				return null;
		}
		return cur;
	}

	public Interface findParentOfAncestry(String ancestry) {
		int i = ancestry.lastIndexOf(PATH_SEP);
		return (i < 0) ? this : findChildAnsestory(ancestry.substring(0, i));
	}

	//! other when it is this interface or one of its ancestors, else null
	public Interface hasAncestor(Interface other) {
		for (Interface i = this; i != null; i = i.getParent())
			if (i == other)
				return other;
		return null;
	}

	public boolean isInAncestorOf(Interface other) {
		return other != null && other.hasAncestor(this) != null;
	}

	//! the first interface of list that is a descendant of this one
	public Interface descendantInList(List<Interface> list) {
		for (Interface i : list)
			if (i != this && i.hasAncestor(this) != null)
				return i;
		return null;
	}

	public Interface ancestorInList(List<Interface> list) {
		for (Interface i : list)
			if (i != this && hasAncestor(i) != null)
				return i;
		return null;
	}

	public String toStringPath() {
		return (mParent == null) ? mName : mParent.toStringPath() + PATH_SEP + mName;
	}

	public void deleteSelfAndChildren() {
		deleteFromDb();
	}

	public String info() {
		return String.format("Interface '%s': %d key nets, expected IO count %d, %d floorplans", toStringPath(),
				mNets.size(), mExpectedIOCount, getFloorplans().size());
	}

	// ---- attributes

	public int getExpectedIOCount() {
		return mExpectedIOCount;
	}

	public boolean setExpectedIOCount(int count) {
		return setValue("expectedIOCount", count);
	}

	public boolean setExpectedIOCount(Integer count) {
		return setExpectedIOCount(count == null ? -1 : count.intValue());
	}

	public boolean allChildrenHaveCount() {
		for (Interface c : getChildren())
			if (c.getExpectedIOCount() < 0)
				return false;
		return true;
	}

	//! the children's expected counts added up
	public int childrenCount() {
		int n = 0;
		for (Interface c : getChildren())
			n += Math.max(0, c.getExpectedIOCount());
		return n;
	}

	//! raises each ancestor's count to the total of its children where it is lower
	public void adjustAncestorsCountIfNecessary(boolean log) {
		for (Interface p = mParent; p != null; p = p.getParent()) {
			int total = p.childrenCount();
			if (p.getExpectedIOCount() < total) {
				if (log)
					ALog.logInfo("Interface '%s' count changed from %d to %d.", p.toStringPath(), p.getExpectedIOCount(), total);
				p.setExpectedIOCount(total);
			}
		}
	}

	//! raises the count to the number of key nets (with descendants) where it is lower
	public void adjustCountForNetsIfNecessary(boolean log) {
		int n = getNets(true).size();
		if (mExpectedIOCount < n) {
			if (log)
				ALog.logInfo("Interface '%s' count changed from %d to %d.", toStringPath(), mExpectedIOCount, n);
			setExpectedIOCount(n);
		}
	}

	public void adjustAncestorsCountForNetsIfNecessary(boolean log) {
		for (Interface p = this; p != null; p = p.getParent())
			p.adjustCountForNetsIfNecessary(log);
	}

	public Color getColor() {
		return mColor;
	}

	public void setColor(int rgb) {
		setValue("color", new Color(rgb, true));
	}

	public void setColor(Color c) {
		setValue("color", c);
	}

	//! a lighter shade of the colour for the filled hull
	public Color getHullColor() {
		Color c = (mColor == null) ? Color.gray : mColor;
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), 64);
	}

	public boolean getVisible() {
		return mVisible;
	}

	//! visible itself and through all its ancestors
	public boolean getVisibleOnScreen() {
		for (Interface i = this; i != null; i = i.getParent())
			if (!i.getVisible())
				return false;
		return true;
	}

	public boolean getIsHighlighted() {
		return Floorplan.isHighlighted(this);
	}

	public InterfaceStatus getInterfaceStatus() {
		if (mStatus == null)
			mStatus = new InterfaceStatus(this);
		return mStatus;
	}

	public void resetInterfaceStatus() {
		mStatus = null;
	}

	// ---- nets

	public DeviceTemplate getNetsReferencedWRT() {
		return mNetsReferencedWRT;
	}

	public boolean setNetsReferencedWRT(DeviceTemplate t) {
		return setValue("netsReferencedWRT", t);
	}

	//! the template of the substrate instance the key nets' template sits in
	public DeviceTemplate getDeviceTemplateForReferencedSubstrate() {
		if (mNetsReferencedWRT == null)
			return null;
		for (DevicePath p : mNetsReferencedWRT.getHierarchicalInstances()) {
			DevicePath s = p.pathToSubstrate();
			if (s != null && !s.isEmpty())
				return s.getDeviceTemplate();
		}
		return mNetsReferencedWRT;
	}

	//! the key nets; with descendants, those of every descendant interface as well
	public List<Net> getNets(boolean withDescendants) {
		List<Net> l = new ArrayList<>(mNets);
		if (withDescendants)
			for (Interface c : getChildren())
				for (Net n : c.getNets(true))
					if (!l.contains(n))
						l.add(n);
		return l;
	}

	public boolean hasNet(Net net) {
		return mNets.contains(net);
	}

	public boolean addNet(Net net) {
		if (mNets.contains(net))
			return true;
		if (mNetsReferencedWRT == null)
			setNetsReferencedWRT(net.getDeviceTemplate());
		else if (net.getDeviceTemplate() != mNetsReferencedWRT) {
			ALog.logError("Net '%s' is not a net of '%s', the template of interface '%s'.", net.getName(),
					mNetsReferencedWRT.getName(), toStringPath());
			return false;
		}
		List<Net> l = new ArrayList<>(mNets);
		l.add(net);
		return setValue("nets", l);
	}

	public boolean removeNet(Net net) {
		if (!mNets.contains(net))
			return false;
		List<Net> l = new ArrayList<>(mNets);
		l.remove(net);
		return setValue("nets", l);
	}

	public Interface isNetInAncestor(Net net) {
		for (Interface p = mParent; p != null; p = p.getParent())
			if (p.hasNet(net))
				return p;
		return null;
	}

	public Interface isNetInDescendant(Net net) {
		for (Interface c : getChildren()) {
			if (c.hasNet(net))
				return c;
			Interface d = c.isNetInDescendant(net);
			if (d != null)
				return d;
		}
		return null;
	}

	//! an interface in another branch under one of this interface's ancestors that holds net
	public Interface isNetInAncestorDescendants(Net net) {
		Interface below = this;
		for (Interface p = mParent; p != null; below = p, p = p.getParent())
			for (Interface c : p.getChildren()) {
				if (c == below)
					continue;
				if (c.hasNet(net))
					return c;
				Interface d = c.isNetInDescendant(net);
				if (d != null)
					return d;
			}
		return null;
	}

	//! an interface of another tree that holds net
	public Interface isNetInAnotherInterface(Net net) {
		Interface root = getRoot();
		for (Interface i : net.getRelated("Interface-nets", Interface.class))
			if (i.getRoot() != root)
				return i;
		return null;
	}

	//! the nets of template that may be key nets here (none when the template is not the nets' template)
	public List<Net> getCandidateNets(DeviceTemplate template) {
		List<Net> l = new ArrayList<>();
		if (template == null || (mNetsReferencedWRT != null && template != mNetsReferencedWRT))
			return l;
		for (Net n : template.getNets(false))
			l.add(n);
		return l;
	}

	//! candidate nets not held by another tree or another branch of this one
	public List<Net> getNetsAllowedToBeAdded(DeviceTemplate template) {
		List<Net> l = new ArrayList<>();
		for (Net n : getCandidateNets(template))
			if (isNetInAnotherInterface(n) == null && isNetInAncestorDescendants(n) == null)
				l.add(n);
		return l;
	}

	//! the nets shown here only because a descendant holds them
	public List<Net> getNonRemoveableNets(DeviceTemplate template) {
		List<Net> l = new ArrayList<>();
		for (Net n : getNets(true))
			if (!hasNet(n) && (template == null || n.getDeviceTemplate() == template))
				l.add(n);
		return l;
	}

	// ---- floorplans

	public List<Floorplan> getFloorplans() {
		return AUtil.arrayList(getRelated("Floorplan-myInterface", Floorplan.class));
	}

	//! the floorplans by template name
	public LinkedList<Floorplan> getSortedFloorplanList() {
		LinkedList<Floorplan> l = new LinkedList<>(getFloorplans());
		l.sort(Comparator.comparing(Floorplan::getName));
		return l;
	}

	public Floorplan getFloorplan(int index) {
		LinkedList<Floorplan> l = getSortedFloorplanList();
		return (index >= 0 && index < l.size()) ? l.get(index) : null;
	}

	//! the floorplan on template (created when missing and create is set)
	public Floorplan getFloorplan(DeviceTemplate template, boolean create) {
		Floorplan fp = Floorplan.get(this, template);
		if (fp == null && create && template != null)
			fp = Floorplan.create(this, template);
		return fp;
	}

	//! the floorplan whose hull (at some instance of its template) contains pt
	public Floorplan find(APoint2D pt) {
		for (Floorplan fp : getFloorplans()) {
			if (fp.getDeviceTemplate() == null)
				continue;
			for (DevicePath p : fp.getDeviceTemplate().getHierarchicalInstances()) {
				AGeom hull = fp.getHull(p, true);
				if (hull != null && hull.intersects(pt))
					return fp;
			}
		}
		return null;
	}

	//! the hull of all floorplans' pins (at the instance shown to the user), or null
	public AGeom getGeom() {
		List<APoint2D> pts = new ArrayList<>();
		for (Floorplan fp : getFloorplans()) {
			DeviceTemplate t = fp.getDeviceTemplate();
			DevicePath p = (t == null) ? null : t.getPathToPresentUser();
			if (p != null)
				pts.addAll(fp.getPinLocations(p, true));
		}
		return pts.isEmpty() ? null : APolygon.makePrettyHull(pts);
	}

	//! net is a key net of this interface or its descendants
	public boolean connectedTo(Net net) {
		return net != null && getNets(true).contains(net);
	}

	//! net when it is a key net (of this interface or its descendants), else null
	public Net connectedToKeyNet(Net net) {
		return connectedTo(net) ? net : null;
	}

	//! net is missing, unused, a key net, or maps at an instance of fp's template to a key net
	public boolean isNetUnusedOrKeyNetIncludingMappings(Net net, Floorplan fp) {
		if (net == null || net.isUnused())
			return true;
		List<Net> keys = getNets(true);
		if (keys.contains(net))
			return true;
		for (DevicePath p : fp.getDeviceTemplate().getHierarchicalInstances()) {
			Net top = NetMap.getTopmostNet(net, p);
			if (top != null && keys.contains(top))
				return true;
		}
		return false;
	}

	//! puts the pin (at path, its device's path from the design) in fp, carrying net when given
	public FloorplanPin addPinToFloorplan(Floorplan fp, DevicePath path, PinInstance pin, Net net) {
		DevicePath rel = path.getRelativePathFromAnchor(fp.getDeviceTemplate());
		if (rel == null) {
			ALog.logWarn("Pin '%s' is not inside '%s', not added to floorplan.", pin.getPinTemplate().getName(),
					fp.getName());
			return null;
		}
		FloorplanPin fpp = fp.addPin(StoredPath.get(fp.getDeviceTemplate(), rel), pin);
		if (net != null)
			fpp.setNet(net);
		return fpp;
	}

	public FloorplanPin addPinToFloorplan(Floorplan fp, DevicePath path, PinInstance pin) {
		return addPinToFloorplan(fp, path, pin, null);
	}

	//! takes the pin (at path) out of fp; false when fp does not hold it
	public boolean removePinFromFloorplan(Floorplan fp, DevicePath path, PinInstance pin) {
		FloorplanPin fpp = FloorplanPin.find(pin.getPinTemplate(), path);
		if (fpp == null || fpp.getOwner() != fp)
			return false;
		fpp.deleteFromDb();
		return true;
	}

	//! an interface of this tree other than intf holds key nets
	public boolean hasNetsAtOtherHierarchyLevels(Interface intf) {
		if (this != intf && !mNets.isEmpty())
			return true;
		for (Interface c : getChildren())
			if (c.hasNetsAtOtherHierarchyLevels(intf))
				return true;
		return false;
	}

	/**
	 * The differential pairs among the interface's nets: NET personalities of the key nets'
	 * template marked to match length whose nets are all among them. The nets are the key nets
	 * (with descendants) with fromKeyNets, else the substrate nets of the pins of fp (at dp).
	 */
	public List<Personality> getDiffPairs(Floorplan fp, boolean fromKeyNets, DevicePath dp) {
		List<Net> nets = new ArrayList<>();
		if (fromKeyNets)
			nets.addAll(getNets(true));
		else
			for (FloorplanPin fpp : fp.getAllDescendantPins(true)) {
				Net n = fpp.getSubstrateNet();
				if (n != null && !nets.contains(n))
					nets.add(n);
			}
		List<Personality> l = new ArrayList<>();
		if (nets.isEmpty())
			return l;
		DeviceTemplate t = nets.get(0).getDeviceTemplate();
		Personality.getPersonalities(t, Personality.Type.NET).filter(Personality::isDiffPairPersonality).forEach(p -> {
			List<Net> members = new ArrayList<>();
			p.getObjects(Net.class).forEach(hi -> members.add(hi.getDbObject()));
			if (members.size() >= 2 && nets.containsAll(members))
				l.add(p);
		});
		return l;
	}

	public List<Personality> getNumDiffPairs(Floorplan fp, DevicePath dp) {
		return getDiffPairs(fp, true, dp);
	}

	// ---- key nets on floorplan pins

	/**
	 * Gives the floorplan pins without a net the key nets that no pin of the floorplan (with
	 * descendants) carries yet: pins in location order, nets in name order. A shortage of either
	 * is left in the auto-assign warning. Returns the number of pins given a net.
	 */
	public static int autoAssignNetsToFloorplanPins(Floorplan fp) {
		Interface intf = fp.getMyInterface();
		List<FloorplanPin> all = fp.getAllDescendantPins(true);
		List<Net> free = new ArrayList<>(intf.getNets(true));
		for (FloorplanPin fpp : all)
			free.remove(fpp.getNet());
		free.sort(Net.NameComparator);
		List<FloorplanPin> open = new ArrayList<>();
		for (FloorplanPin fpp : fp.getPins())
			if (fpp.getNet() == null)
				open.add(fpp);
		open.sort(FloorplanPin.CompareLocation);
		int n = Math.min(open.size(), free.size());
		for (int i = 0; i < n; i++)
			open.get(i).setNet(free.get(i));
		if (open.size() > n)
			sAutoAssignWarning = String.format("%d pins of floorplan '%s' (interface '%s') got no net: all key nets are assigned.",
					open.size() - n, fp.getName(), intf.toStringPath());
		else if (free.size() > n && !open.isEmpty())
			sAutoAssignWarning = String.format("%d key nets of interface '%s' have no pin in floorplan '%s'.",
					free.size() - n, intf.toStringPath(), fp.getName());
		return n;
	}

	//! assigns key nets to the pins of every floorplan of this interface
	public int autoAssignNetsToPins() {
		int n = 0;
		for (Floorplan fp : getFloorplans())
			n += autoAssignNetsToFloorplanPins(fp);
		return n;
	}

	//! script form: the interface by ancestry path or key string
	public static int autoAssignNetsToPins(Db db, String intf) {
		Interface i = findByPathOrKey(db, intf);
		return i == null ? 0 : i.autoAssignNetsToPins();
	}

	public static int autoAssignNetsToFloorplanPins(Db db, String floorplanKey) {
		Floorplan fp = db.getByKeyStr(Floorplan.class, floorplanKey);
		return fp == null ? 0 : autoAssignNetsToFloorplanPins(fp);
	}

	/**
	 * After pins were (re)placed in fp by the globber: pins that were recorded before the move
	 * keep their net, the others get free key nets. With descendants (pins of descendant
	 * floorplans not re-placed), their nets stay taken.
	 */
	public static void reAssignNetsToFloorplanPins(Floorplan fp, boolean descendantsKept, DevicePath dp) {
		Interface intf = fp.getMyInterface();
		if (intf.mRecorded != null)
			for (FloorplanPin fpp : fp.getPins()) {
				if (fpp.getNet() != null)
					continue;
				HierPinTempWithNetAndInterface rec = intf.findRecord(fpp.getRelPath(), fpp.getPinTemplate());
				if (rec != null && rec.getNet() != null)
					fpp.setNet(rec.getNet());
			}
		autoAssignNetsToFloorplanPins(fp);
	}

	/**
	 * Remembers each pin of fp (of its descendants too unless descendantsKept) with its key net and
	 * interface before the globber moves them; kept until cleared.
	 */
	public List<HierPinTempWithNetAndInterface> recordInfoBeforeMovement(Floorplan fp, boolean descendantsKept) {
		List<HierPinTempWithNetAndInterface> l = new ArrayList<>();
		for (FloorplanPin fpp : descendantsKept ? fp.getPins() : fp.getAllDescendantPins(true))
			l.add(new HierPinTempWithNetAndInterface(fpp.getRelPath(), fpp.getPinTemplate(), fpp.getNet(),
					fpp.getMyInterface()));
		mRecorded = l;
		return new ArrayList<>(l);
	}

	//! the record of the pin at path (from the floorplan's template), else its present floorplan pin's, else the enclosing interface's
	public HierPinTempWithNetAndInterface findInParentHier(DevicePath path, PinInstance pin) {
		HierPinTempWithNetAndInterface rec = findRecord(path, pin.getPinTemplate());
		if (rec != null)
			return rec;
		FloorplanPin fpp = FloorplanPin.findRel(pin.getPinTemplate(), path);
		if (fpp != null)
			return new HierPinTempWithNetAndInterface(path, pin.getPinTemplate(), fpp.getNet(), fpp.getMyInterface());
		return new HierPinTempWithNetAndInterface(path, pin.getPinTemplate(), null, mParent != null ? mParent : this);
	}

	protected HierPinTempWithNetAndInterface findRecord(DevicePath path, PinTemplate pin) {
		if (mRecorded == null)
			return null;
		for (HierPinTempWithNetAndInterface r : mRecorded)
			if (r.getPinTemplate() == pin && PersonalityMap.samePath(path, r.getPath()))
				return r;
		return null;
	}

	public void clearHierPinTempWithNetAndInterface() {
		mRecorded = null;
	}

	//! a pin of a floorplan of this interface has no net mapped up to a key net
	public boolean hasPinWithoutNetMapped() {
		List<Net> nets = getNets(true);
		for (Floorplan fp : getFloorplans())
			for (FloorplanPin fpp : fp.getAllDescendantPins())
				if (fpp.getNet() == null || !nets.contains(fpp.getNet()))
					return true;
		return false;
	}

	@Override
	public String toString() {
		return toStringPath();
	}
}
