package com.velvevik.acl.db.std;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.topology.Binner;
import com.velvevik.acl.topology.SpatialIndex2D;
import com.velvevik.orbit.DevicePath;

/**
 * The definition of a device: its boundary, pins, nets, shapes and child devices. A template
 * belongs to a substrate and is keyed by (substrate, name); the Design is the template at the
 * root, without a substrate.
 */
public class DeviceTemplate extends DbObject {

	/** The name of the net that collects the pins not connected to anything. */
	public static final String NET_UNUSED_NAME = "NetUnused";

	public enum Type {
		BOARD("Board", 0), PACKAGE("Package", 1), INTERPOSER("Interposer", 2), PACKAGEDDIE("Packaged Die", 2),
		DIE("Die", 3), CORE("Core", 4), COVER("Cover", 5), PAD("Pad", 5), BUMP("Bump", 5), BONDFINGER("Bond Finger", 5),
		GROUP("Group", 5), BLOCK("Block", 5), MACRO("Macro", 5), HARDMACRO("Hard Macro", 5), SOFTMACRO("Soft Macro", 5),
		STDCELL("Standard Cell", 5), ENDCAP("End Cap", 5), SPACER("Spacer", 5), RING("Ring", 5),
		CONTACT_DEVICE("Contact Device", 5), PERSONALITY(null, 5), LOGICAL(null, 5), UNKNOWN(null, 5);

		protected final String mUserName;
		/** Nesting level: a template may only hold templates of a deeper level (or level 5 items). */
		protected final int mLevel;

		Type(String userName, int level) {
			mUserName = userName;
			mLevel = level;
		}

		/** The name shown to the user, null for types a user does not choose. */
		public String getUserName() {
			return mUserName;
		}

		/** Whether a template of type child may be placed in a template of type parent. */
		public static boolean isValid(Type parent, Type child) {
			if (parent == null || child == null) {
				return true;
			}
			if (child.mLevel == 5) {
				return true;
			}
			return parent.mLevel < child.mLevel;
		}

		/** Outer types (board, package) first. */
		public static final Comparator<Type> ComparePriority = Comparator.comparingInt((Type t) -> t.mLevel)
				.thenComparingInt(Type::ordinal);
	}

	/** Where a template came from. */
	public enum SourceType {
		USER, LEFDEF, VERILOG, SPREADSHEET, DIEBGATXT, AIF, SPD, UPD, BUMPFACTORY, ORBITIO_CONTACT
	}

	/**
	 * The eight LEF/DEF orientations as a clockwise rotation and a mirror (the same pairs as
	 * AGeomUtil.getActualOrient).
	 */
	public enum DefTransform {
		N(0, false), W(270, false), S(180, false), E(90, false), FN(0, true), FW(90, true), FS(180, true), FE(270, true);

		protected final float mRotate;
		protected final boolean mMirror;

		DefTransform(float rotate, boolean mirror) {
			mRotate = rotate;
			mMirror = mirror;
		}

		public float getRotate() {
			return mRotate;
		}

		public float getRot() {
			return mRotate;
		}

		/** The x extent of a width x height box in this orientation (the height for a quarter turn). */
		public long getHorizontalExtent(long width, long height) {
			return Math.round(mRotate / 90f) % 2 == 0 ? width : height;
		}

		/** The orientation with its rotation, e.g. "FW (90, mirrored)". */
		public String shortDescriptor() {
			return String.format("%s (%d%s)", name(), Math.round(mRotate), mMirror ? ", mirrored" : "");
		}

		public boolean getMirror() {
			return mMirror;
		}

		/** The orientation of a rotation in [0, 360) (rounded to a quarter turn) and mirror. */
		public static DefTransform getDefTransform(float rot, boolean mirror) {
			float r = rot % 360f;
			if (r < 0) {
				r += 360f;
			}
			int q = Math.round(r / 90f) % 4;
			for (DefTransform t : values()) {
				if (t.mMirror == mirror && Math.round(t.mRotate / 90f) == q) {
					return t;
				}
			}
			return N;
		}
	}

	/** A filter of nets shown in net lists. */
	public interface NetFilter {
		String getName();

		//! the tool tip text of the filter
		String getDescription();

		//! a script expression that gives this filter
		String getScriptRef();

		boolean include(Net net);
	}

	/** A filter of the pins found below a template. */
	public interface PortFilter {
		String getName();

		String getDescription();

		boolean include(DeviceTemplate refTemplate, DescendantPin descendantPort);
	}

	/**
	 * A pin found below a template: the pin template and the path (relative to that template) to
	 * the device that holds it; the empty path for the template's own pins.
	 */
	public static class DescendantPin extends com.velvevik.orbit.HierInst<PinTemplate> {

		public DescendantPin(DevicePath path, PinTemplate pin) {
			super(path, pin);
		}

		public DevicePath getDevicePath() {
			return first;
		}

		public PinTemplate getPinTemplate() {
			return second;
		}

		public DeviceTemplate getDeviceTemplate() {
			return second.getDeviceTemplate();
		}

		/** The net the pin's net maps to at the top of the path. */
		public Net getTopMostNet() {
			return second.getNet() == null ? null : NetMap.getTopmostNet(second.getNet(), first);
		}

		/** The pin instance on the last device of the path, null for the template's own pins. */
		public PinInstance getPinInstance() {
			return first == null || first.isEmpty() ? null : PinInstance.getPinInstance(first.getLast(), second);
		}
	}

	/** A pin with the area of its shapes (see getPortWithLargestGeometry). */
	public static class PortShapeArea {
		protected final PinTemplate mPort;
		protected final double mArea;

		public PortShapeArea(PinTemplate port, double area) {
			mPort = port;
			mArea = area;
		}

		public PinTemplate getPort() {
			return mPort;
		}

		public double getArea() {
			return mArea;
		}
	}

	public static final Comparator<DeviceTemplate> CompareType = Comparator
			.comparing((DeviceTemplate t) -> t.getType(), Comparator.nullsLast(Type.ComparePriority))
			.thenComparing(DbObject.CompareKeyStr);

	@DbFieldDef.Hard(key = true, owner = true)
	protected Substrate mSubstrate;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected Type mType = Type.UNKNOWN;
	@DbFieldDef.Hard
	protected AGeom mBounds;
	@DbFieldDef.Hard
	protected SourceType mSourceType;
	@DbFieldDef.Hard
	protected String mSourceFile;
	@DbFieldDef.Hard
	protected long mSourceFileModifiedTime;
	@DbFieldDef.Hard
	protected boolean mIsSynthesized;
	@DbFieldDef.Hard
	protected boolean mIsAbstractContactDevice;
	@DbFieldDef.Hard
	protected double mShrinkAmount;

	protected transient Binner<Device> mChildIndex;
	protected transient long mChildIndexStamp = -1;

	protected DeviceTemplate() {
	}

	public DeviceTemplate(String name, Substrate s) {
		mSubstrate = s;
		mName = name;
	}

	/**
	 * With makeUnique a taken name is replaced by a free one; without it a taken name is an error
	 * and null is returned.
	 */
	public static DeviceTemplate create(Substrate s, String name, boolean makeUnique) {
		Db db = s.getDb();
		String n = makeUnique ? getUniqueName(s, name) : name;
		if (getDeviceTemplate(s, n) != null) {
			ALog.logError("DeviceTemplate '%s' already exists in substrate '%s'.", n, s.getName());
			return null;
		}
		return db.add(new DeviceTemplate(n, s));
	}

	public static DeviceTemplate getDeviceTemplate(Substrate s, String name) {
		if (s == null || s.getDb() == null || name == null) {
			return null;
		}
		return s.getDb().getByKeyStr(DeviceTemplate.class, s.getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	/** By substrate name and template name; a null or empty substrate name means the Design. */
	public static DeviceTemplate get(Db db, String substrateName, String name) {
		if (substrateName == null || substrateName.isEmpty()) {
			Design d = Design.getDesign(db, false);
			return d != null && (name == null || name.equals(d.getName())) ? d : null;
		}
		return getDeviceTemplate(Substrate.getSubstrate(db, substrateName), name);
	}

	public static DeviceTemplate get(Db db, Substrate s, String name) {
		return getDeviceTemplate(s, name);
	}

	/** The name itself when free in the substrate, else name_1, name_2 ... */
	public static String getUniqueName(Substrate s, String name) {
		String base = PrimaryKey.getValidField(name);
		String n = base;
		for (int i = 1; getDeviceTemplate(s, n) != null; i++) {
			n = base + "_" + i;
		}
		return n;
	}

	/** "substrate/name", or the design's user name for the Design. */
	public static String getUserDisplayName(DeviceTemplate dt) {
		if (dt == null) {
			return "";
		}
		if (dt instanceof Design) {
			return ((Design) dt).getUserName("Design");
		}
		return dt.getQualifiedName();
	}

	/** "Design" or "Template 'name'", for messages. */
	public static String getShortDesc(DeviceTemplate dt) {
		if (dt == null) {
			return "";
		}
		if (dt instanceof Design) {
			return "Design";
		}
		return String.format("Template '%s'", dt.getName());
	}

	/**
	 * Copies the template named origName of the substrate to a new template newName in the same
	 * substrate: its fields, boundary, nets, pins and child devices.
	 */
	public static DeviceTemplate copyTemplate(Db db, String origName, String newName, String substrateName) {
		Substrate s = Substrate.getSubstrate(db, substrateName);
		DeviceTemplate src = getDeviceTemplate(s, origName);
		if (src == null) {
			ALog.logError("DeviceTemplate '%s' does not exist in substrate '%s'.", origName, substrateName);
			return null;
		}
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Copy Template")) {
			DeviceTemplate dst = create(s, newName, false);
			if (dst == null) {
				t.cancel();
				return null;
			}
			dst.copyContentsFrom(src);
			return dst;
		}
	}

	/** Copies the fields (not the key), the soft values, and the child devices of src into this one. */
	protected void copyContentsFrom(DeviceTemplate src) {
		setType(src.getType());
		setBounds(src.getBounds() == null ? null : src.getBounds().copy());
		setValue("sourceType", src.getSourceType());
		setValue("sourceFile", src.getSourceFile());
		setValue("sourceFileModifiedTime", src.getSourceFileModifiedTime());
		setValue("isSynthesized", src.getIsSynthesized());
		setValue("isAbstractContactDevice", src.getIsAbstractContactDevice());
		setValue("shrinkAmount", src.getShrinkAmount());
		for (String n : src.getSoftValueNames()) {
			setValue(n, src.getValue(n));
		}
		for (Device d : src.getChildren()) {
			d.copyTo(this, false);
		}
	}

	// ---- fields

	public Substrate getSubstrate() {
		return mSubstrate;
	}

	public void setSubstrate(Substrate s) {
		setValue("substrate", s);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		setValue("name", name);
	}

	/** "substrate/name". */
	public String getQualifiedName() {
		return mSubstrate == null ? mName : mSubstrate.getName() + "/" + mName;
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type t) {
		setValue("type", t);
	}

	public boolean isDie() {
		return mType == Type.DIE;
	}

	public boolean isPackage() {
		return mType == Type.PACKAGE;
	}

	public boolean isDesign() {
		return false;
	}

	public boolean amIAPin() {
		return mType == Type.PAD || mType == Type.BUMP || mType == Type.BONDFINGER;
	}

	/** Whether the template is a substrate-level one (die, package, board ...). */
	public boolean amIASubstrate() {
		return Substrate.SubstrateType.get(mType) != null;
	}

	public SourceType getSourceType() {
		return mSourceType;
	}

	public void setSourceType(SourceType t) {
		setValue("sourceType", t);
	}

	public String getSourceFile() {
		return mSourceFile;
	}

	public void setSourceFile(String f) {
		setValue("sourceFile", f);
	}

	public long getSourceFileModifiedTime() {
		return mSourceFileModifiedTime;
	}

	public void setSourceFileModifiedTime(long t) {
		setValue("sourceFileModifiedTime", t);
	}

	public boolean getIsSynthesized() {
		return mIsSynthesized;
	}

	public void setIsSynthesized(boolean b) {
		setValue("isSynthesized", b);
	}

	public boolean getIsAbstractContactDevice() {
		return mIsAbstractContactDevice;
	}

	public void setIsAbstractContactDevice(boolean b) {
		setValue("isAbstractContactDevice", b);
	}

	/** The fraction by which the drawn die is shrunk (0.25 shows it at 75%). */
	public double getShrinkAmount() {
		return mShrinkAmount;
	}

	public void setShrinkAmount(double d) {
		setValue("shrinkAmount", d);
	}

	// ---- boundary

	/** The boundary shape in template coordinates (null when none was set). */
	public AGeom getBounds() {
		return mBounds == null ? null : mBounds.copy();
	}

	/** The boundary; with deriveIfNone a missing boundary is derived from the contents. */
	public AGeom getBounds(boolean deriveIfNone) {
		if (mBounds == null && deriveIfNone) {
			return deriveContentBounds(true).orElse(null);
		}
		return getBounds();
	}

	public void setBounds(AGeom g) {
		setValue("bounds", g == null ? null : g.copy());
	}

	/** The bounding box of the boundary (of the contents when no boundary is set; empty at 0,0 otherwise). */
	public ARect getBB() {
		AGeom g = getBounds(true);
		return g == null ? new ARect(0, 0, 0, 0) : new ARect(g.getBounds());
	}

	/**
	 * The box around the children's placed boxes (and, with withPins, the pin locations), empty
	 * when there is nothing.
	 */
	public Optional<AGeom> deriveContentBounds(boolean withPins) {
		ARect r = null;
		for (Device d : getChildren()) {
			ARect b = d.getBB();
			r = r == null ? new ARect(b) : r.expand(b);
		}
		if (withPins) {
			for (PinTemplate p : getPins()) {
				APoint2D loc = p.getLoc();
				if (loc != null) {
					r = r == null ? new ARect(loc.getX(), loc.getY(), loc.getX(), loc.getY()) : r.expand(loc);
				}
			}
		}
		return Optional.ofNullable(r);
	}

	/**
	 * Changes the width and height of a rectangular boundary, keeping the lower left corner or the
	 * center in place.
	 */
	public void changeDimension(long width, long height, boolean keepLLPegged) {
		ARect bb = getBB();
		ARect r;
		if (keepLLPegged) {
			r = new ARect(bb.getLL().getX(), bb.getLL().getY(), bb.getLL().getX() + width, bb.getLL().getY() + height);
		} else {
			APoint2D c = bb.center();
			r = new ARect(c.getX() - width / 2, c.getY() - height / 2, c.getX() - width / 2 + width, c.getY() - height / 2 + height);
		}
		setBounds(r);
	}

	/**
	 * Makes the template point (x, y) the new origin: the contents (boundary, children, pins,
	 * texts) move by (-x, -y) and every instance moves so that nothing changes in its parent.
	 */
	public void shiftOrigin(long x, long y) {
		if (x == 0 && y == 0) {
			return;
		}
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(getDb(), "Shift Origin")) {
			shiftMyBounds(-x, -y);
			for (Device d : getChildren()) {
				d.moveBy(-x, -y);
			}
			for (PinTemplate p : getPins()) {
				p.moveBy(-x, -y);
			}
			getTexts().forEach(tx -> tx.setLoc(tx.getLoc().add(-x, -y)));
			for (Device inst : getDeviceInstances()) {
				APoint2D d = new APoint2D(x, y).transform(new com.velvevik.acl.geom.ATransform(0, 0, inst.getRotate(), inst.getMirror()));
				inst.moveBy(d);
			}
		}
	}

	/** The bounding box (the design's extent for the design). */
	public ARect getExtent() {
		return getBB();
	}

	/** Drops the cached boundary-derived data (the child index). */
	public void invalidateExtent(boolean withParents) {
		invalidateChildIndex();
		if (withParents) {
			for (Device d : getDeviceInstances()) {
				if (d.getParent() != null) {
					d.getParent().invalidateExtent(true);
				}
			}
		}
	}

	/** Drops every spatial index of the template. */
	public void invalidateAll2DIndices() {
		invalidateChildIndex();
	}

	/** Drops the index of the shapes on layer l. */
	public void invalidateLayerIndex(Layer l) {
		invalidateChildIndex();
	}

	/** The box around the contents and the boundary, empty when there is neither. */
	public Optional<AGeom> deriveFullBounds(boolean withPins) {
		Optional<AGeom> content = deriveContentBounds(withPins);
		if (mBounds == null) {
			return content;
		}
		ARect r = new ARect(mBounds.getBounds());
		content.ifPresent(c -> r.expand(c.getBounds()));
		return Optional.of(r);
	}

	/** The children whose placed box touches area (with inside: lies inside it). */
	public List<Device> getChildDevices(ARect area, boolean inside) {
		List<Device> l = new ArrayList<>();
		for (Device d : getChildSpatialIndex().intersects(area)) {
			if (!inside || area.contains(d.getBB())) {
				l.add(d);
			}
		}
		return l;
	}

	/** The templates below this one are deeper: positive when this template holds more levels than t. */
	public int compareDepthTo(DeviceTemplate t) {
		return Integer.compare(getDepth(), t.getDepth());
	}

	/** The number of template levels below this one (0 for a template without children). */
	public int getDepth() {
		int depth = 0;
		for (Device d : getChildren()) {
			if (d.getTemplate() != null) {
				depth = Math.max(depth, 1 + d.getTemplate().getDepth());
			}
		}
		return depth;
	}

	/** The pins binned by the boxes of their port locations. */
	public SpatialIndex2D<PinTemplate> getPinSpatialIndex() {
		Binner<PinTemplate> b = new Binner<>();
		for (PinTemplate p : getPins()) {
			ARect r = null;
			for (PortTemplate pt : p.getPortTemplates()) {
				APoint2D loc = pt.getLoc();
				ARect pr = new ARect(loc.getX(), loc.getY(), loc.getX(), loc.getY());
				for (LayerShape ls : pt.getLayerShapes()) {
					pr.expand(ls.getGeom().transform(pt.getLocalTransform()).getBounds());
				}
				r = r == null ? pr : r.expand(pr);
			}
			if (r != null) {
				b.insert(p, r);
			}
		}
		return b;
	}

	/** The wires binned by their boxes. */
	public SpatialIndex2D<Wire> getWireSpatialIndex() {
		return binned(AUtil.arrayList(getWires()), Wire::getBB);
	}

	/** The obstacles binned by their boxes. */
	public SpatialIndex2D<Obstacle> getObstacleSpatialIndex() {
		return binned(AUtil.arrayList(getObstacles()), Obstacle::getBounds);
	}

	/** The metal shapes binned by their boxes. */
	public SpatialIndex2D<Metal> getMetalSpatialIndex() {
		return binned(AUtil.arrayList(getMetals()), Metal::getBB);
	}

	protected static <T> SpatialIndex2D<T> binned(List<T> items, java.util.function.Function<T, ARect> box) {
		ARect world = null;
		List<ARect> rects = new ArrayList<>();
		for (T t : items) {
			ARect r = box.apply(t);
			rects.add(r);
			if (r != null) {
				world = world == null ? new ARect(r) : world.expand(r);
			}
		}
		Binner<T> b = world == null ? new Binner<>() : new Binner<>(world);
		for (int i = 0; i < items.size(); i++) {
			if (rects.get(i) != null) {
				b.insert(items.get(i), rects.get(i));
			}
		}
		return b;
	}

	public Obstacle getObstacleById(long id) {
		for (Obstacle o : getObstacles()) {
			if (o.getId() == id) {
				return o;
			}
		}
		return null;
	}

	/**
	 * The objects of this template on layer that touch r: pins with a shape there, wires, metal
	 * and obstacle shapes.
	 */
	public List<DbObject> getIntersects(Layer layer, ARect r) {
		List<DbObject> l = new ArrayList<>();
		for (PinTemplate p : getPinSpatialIndex().intersects(r)) {
			for (PortTemplate pt : p.getPortTemplates()) {
				for (LayerShape ls : pt.getLayerShapes(layer)) {
					if (ls.getGeom().transform(pt.getLocalTransform()).intersects(r)) {
						l.add(p);
					}
				}
			}
		}
		for (Wire w : getWireSpatialIndex().intersects(r)) {
			if (w.getLayer() == layer) {
				l.add(w);
			}
		}
		for (Metal m : getMetalSpatialIndex().intersects(r)) {
			if (m.getLayer() == layer && m.getGeom().intersects(r)) {
				l.add(m);
			}
		}
		for (Obstacle o : getObstacleSpatialIndex().intersects(r)) {
			for (LayerShape ls : o.getLayerShapes()) {
				if (ls.getLayer() == layer && ls.getGeom().intersects(r)) {
					l.add(o);
					break;
				}
			}
		}
		return l;
	}

	/** The pin whose shapes (on layer; on any layer when layer is null) cover the largest area, or null. */
	public PortShapeArea getPortWithLargestGeometry(Layer layer) {
		PortShapeArea best = null;
		for (PinTemplate p : getPins()) {
			double area = 0;
			for (PortTemplate pt : p.getPortTemplates()) {
				for (LayerShape ls : layer == null ? pt.getLayerShapes() : pt.getLayerShapes(layer)) {
					area += ls.getGeom().getArea();
				}
			}
			if (area > 0 && (best == null || area > best.getArea())) {
				best = new PortShapeArea(p, area);
			}
		}
		return best;
	}

	/**
	 * Takes over the type, boundary and source of newT; with inheritChildren also its child
	 * devices (replacing children of the same name).
	 */
	public void updateWith(DeviceTemplate newT, boolean inheritChildren) {
		setType(newT.getType());
		setBounds(newT.getBounds());
		setSourceType(newT.getSourceType());
		setSourceFile(newT.getSourceFile());
		setSourceFileModifiedTime(newT.getSourceFileModifiedTime());
		if (inheritChildren) {
			for (Device c : newT.getChildren()) {
				Device old = getChild(c.getName());
				if (old != null) {
					old.deleteFromDb();
				}
				c.setParent(this);
			}
		}
	}

	public com.velvevik.orbit.HierInst<PinTemplate>[][] getHierPortMatrix(Iterable<com.velvevik.orbit.HierInst<PinTemplate>> pins) {
		return getHierPortMatrix(pins, com.velvevik.acl.geom.AGeomUtil.CompassCorners.NW);
	}

	/**
	 * The pins laid out as a grid by their locations in this template: one row per distinct y,
	 * one column per distinct x, row 0 and column 0 at the corner startAt (NW: top row, left
	 * column). Cells without a pin are null.
	 */
	@SuppressWarnings("unchecked")
	public com.velvevik.orbit.HierInst<PinTemplate>[][] getHierPortMatrix(Iterable<com.velvevik.orbit.HierInst<PinTemplate>> pins,
			com.velvevik.acl.geom.AGeomUtil.CompassCorners startAt) {
		java.util.TreeSet<Long> xs = new java.util.TreeSet<>();
		java.util.TreeSet<Long> ys = new java.util.TreeSet<>();
		List<com.velvevik.orbit.HierInst<PinTemplate>> list = new ArrayList<>();
		List<APoint2D> locs = new ArrayList<>();
		for (com.velvevik.orbit.HierInst<PinTemplate> hp : pins) {
			DevicePath p = hp.first;
			APoint2D loc = hp.second.getLoc();
			if (p != null && !p.isEmpty()) {
				loc = loc.transform(p.getTransform());
			}
			list.add(hp);
			locs.add(loc);
			xs.add(loc.getX());
			ys.add(loc.getY());
		}
		boolean fromTop = startAt == com.velvevik.acl.geom.AGeomUtil.CompassCorners.NW
				|| startAt == com.velvevik.acl.geom.AGeomUtil.CompassCorners.NE;
		boolean fromLeft = startAt == com.velvevik.acl.geom.AGeomUtil.CompassCorners.NW
				|| startAt == com.velvevik.acl.geom.AGeomUtil.CompassCorners.SW;
		List<Long> rows = new ArrayList<>(fromTop ? ys.descendingSet() : ys);
		List<Long> cols = new ArrayList<>(fromLeft ? xs : xs.descendingSet());
		com.velvevik.orbit.HierInst<PinTemplate>[][] m = new com.velvevik.orbit.HierInst[rows.size()][cols.size()];
		for (int i = 0; i < list.size(); i++) {
			m[rows.indexOf(locs.get(i).getY())][cols.indexOf(locs.get(i).getX())] = list.get(i);
		}
		return m;
	}

	/** Whether the template is a substrate-level type (die, package, board ...). */
	public static boolean isSubstrateType(Type t) {
		return Substrate.SubstrateType.get(t) != null;
	}

	public boolean hasMoreThanOneDeviceInstance() {
		return getDeviceInstanceCount() > 1;
	}

	public boolean hasSinglePin() {
		return getPinCount() == 1;
	}

	/** The I/O pins: the pins of type IOPAD. */
	public List<PinTemplate> getIOPorts() {
		List<PinTemplate> l = new ArrayList<>();
		for (PinTemplate p : getPins()) {
			if (p.getType() == PinTemplate.Type.IOPAD) {
				l.add(p);
			}
		}
		return l;
	}

	/** The pins whose name matches the glob pattern (with * and ?), or equals it. */
	public java.util.Iterator<PinTemplate> getPinsByName(String pattern) {
		java.util.regex.Pattern re = java.util.regex.Pattern.compile(
				java.util.regex.Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
		List<PinTemplate> l = new ArrayList<>();
		for (PinTemplate p : getPins()) {
			if (p.getName().equals(pattern) || re.matcher(p.getName()).matches()) {
				l.add(p);
			}
		}
		return l.iterator();
	}

	/**
	 * A copy of this template (fields, boundary, child devices) in substrate s, under its name or
	 * a unique one when taken.
	 */
	public DeviceTemplate copyToSubstrate(Substrate s) {
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(s.getDb(), "Copy Template")) {
			DeviceTemplate dst = create(s, mName, true);
			dst.copyContentsFrom(this);
			return dst;
		}
	}

	/** Moves the boundary by (dx, dy) in template coordinates. */
	public void shiftMyBounds(long dx, long dy) {
		if (mBounds == null) {
			return;
		}
		AGeom g = mBounds.copy();
		g.moveBy(dx, dy);
		setBounds(g);
	}

	/** Applies t to the boundary and to the children's locations. */
	public void transform(AffineTransform t) {
		if (mBounds != null) {
			setBounds(mBounds.transform(t));
		}
		for (Device d : getChildren()) {
			d.setLoc(d.getLoc().transform(t));
		}
	}

	// ---- children and instances

	/** The devices placed in this template, by name. */
	public IterableIterator<Device> getChildren() {
		List<Device> l = AUtil.arrayList(getRelated("Device-parent", Device.class));
		l.sort(Device.CompareName);
		return itr(l);
	}

	protected static <T> IterableIterator<T> itr(List<T> l) {
		return AIterableItr.itr((Iterable<T>) l);
	}

	/**
	 * A number that changes when a child is added, removed, moved or its template changes, so
	 * caches built from the children can tell they are stale.
	 */
	protected long getContentStamp() {
		long stamp = getLastModified() * 31 + childCount();
		for (Device d : getRelated("Device-parent", Device.class)) {
			stamp = stamp * 31 + d.getLastModified();
			DeviceTemplate t = d.getTemplate();
			if (t != null) {
				stamp = stamp * 31 + t.getLastModified();
			}
		}
		return stamp;
	}

	/** The children binned by their placed boxes (rebuilt when the children changed). */
	public SpatialIndex2D<Device> getChildSpatialIndex() {
		long stamp = getContentStamp();
		if (mChildIndex == null || stamp != mChildIndexStamp) {
			List<Device> children = AUtil.arrayList(getRelated("Device-parent", Device.class));
			ARect world = null;
			for (Device d : children) {
				world = world == null ? new ARect(d.getBB()) : world.expand(d.getBB());
			}
			Binner<Device> b = world == null ? new Binner<>() : new Binner<>(world);
			for (Device d : children) {
				b.insert(d, d.getBB());
			}
			mChildIndex = b;
			mChildIndexStamp = stamp;
		}
		return mChildIndex;
	}

	/** Drops the child index; the next getChildSpatialIndex rebuilds it. */
	public void invalidateChildIndex() {
		mChildIndex = null;
	}

	/** Re-bins the children (and, below, their contents). */
	public void reindex() {
		invalidateChildIndex();
	}

	@Override
	protected void resetCache() {
		invalidateChildIndex();
	}

	/** The children the filter lets through. */
	public IterableIterator<Device> getChildren(com.velvevik.orbit.DeviceFilters.DeviceFilter filter) {
		List<Device> l = new ArrayList<>();
		for (Device d : getChildren()) {
			if (filter == null || filter.includeDevice(d)) {
				l.add(d);
			}
		}
		return AIterableItr.itr((Iterable<Device>) l);
	}

	public int childCount() {
		return getRelatedCount("Device-parent", false);
	}

	public Device getChild(String name) {
		return Device.get(getDb(), name, this);
	}

	/** Deletes every device placed in this template. */
	public void deleteChildDevices() {
		for (Device d : getChildren()) {
			if (d.getDb() != null) {
				d.deleteFromDb();
			}
		}
	}

	/** The devices that are instances of this template. */
	public IterableIterator<Device> getDeviceInstances() {
		List<Device> l = AUtil.arrayList(getRelated("Device-template", Device.class));
		l.sort(DbObject.CompareKeyStr);
		return itr(l);
	}

	/** The nets the filter includes (all for a null filter); withUnused=false leaves out the unused net. */
	public IterableIterator<Net> getNets(NetFilter filter, boolean withUnused) {
		return getNets(withUnused).filter(n -> filter == null || filter.include(n));
	}

	public IterableIterator<Net> getNets(NetFilter filter) {
		return getNets(filter, true);
	}

	public int getDeviceInstanceCount() {
		return getRelatedCount("Device-template", false);
	}

	public Device getAnInstance() {
		return first(getDeviceInstances());
	}

	public boolean hasExactlyOneDeviceInstance() {
		return getDeviceInstanceCount() == 1;
	}

	public boolean hasNoDeviceInstance() {
		return getDeviceInstanceCount() == 0;
	}

	/** The full paths (from the design) of every placement of this template. */
	public IterableIterator<DevicePath> getHierarchicalInstances() {
		List<DevicePath> l = new ArrayList<>();
		for (Device d : getDeviceInstances()) {
			d.getAllPaths().forEach(l::add);
		}
		return itr(l);
	}

	public IterableIterator<DevicePath> getInstancePaths() {
		return getHierarchicalInstances();
	}

	public int getHierarchicalInstanceCount() {
		return (int) getHierarchicalInstances().count();
	}

	/** The paths (relative to this template) of every device below it. */
	public List<DevicePath> getDescendantDevices() {
		return new ArrayList<>(new DevicePath(this).getDescendants(false));
	}

	public IterableIterator<DevicePath> getDescendants() {
		return itr(getDescendantDevices());
	}

	/** The paths below this template, with its own (empty) path first when includeSelf. */
	public java.util.stream.Stream<DevicePath> getDescendants(boolean includeSelf) {
		return new DevicePath(this).getDescendants(includeSelf).stream();
	}

	/** As getDescendantDevices, without going into devices of other substrates. */
	public List<DevicePath> getDescendantOnSubstrate() {
		return new ArrayList<>(new DevicePath(this).getDescendantsOnSubstrate(false));
	}

	/** The pins of this template (empty path) and of every device below it, with their paths. */
	public List<DescendantPin> getDescendantPins() {
		List<DescendantPin> l = new ArrayList<>();
		DevicePath root = new DevicePath(this);
		for (PinTemplate p : getPins()) {
			l.add(new DescendantPin(root, p));
		}
		for (DevicePath dp : root.getDescendants(false)) {
			for (PinTemplate p : dp.getDeviceTemplate().getPins()) {
				l.add(new DescendantPin(dp, p));
			}
		}
		return l;
	}

	/**
	 * A path to show this template to the user: the first full path to one of its instances, the
	 * template's own (empty) path when it is not placed or is the design.
	 */
	public DevicePath getPathToPresentUser() {
		DevicePath p = this instanceof Design ? null : first(getHierarchicalInstances());
		return p == null ? new DevicePath(this) : p;
	}

	/**
	 * The pins of this template and of the devices below it, with their paths from this template;
	 * onSubstrate stops at devices of other substrates.
	 */
	public List<com.velvevik.orbit.HierInst<PinTemplate>> getPinsAndDescendants(boolean onSubstrate) {
		List<com.velvevik.orbit.HierInst<PinTemplate>> l = new ArrayList<>();
		DevicePath root = new DevicePath(this);
		for (PinTemplate p : getPins()) {
			l.add(new com.velvevik.orbit.HierInst<>(root, p));
		}
		List<DevicePath> below = new ArrayList<>(onSubstrate ? root.getDescendantsOnSubstrate(false) : root.getDescendants(false));
		for (DevicePath dp : below) {
			for (PinTemplate p : dp.getDeviceTemplate().getPins()) {
				l.add(new com.velvevik.orbit.HierInst<>(dp, p));
			}
		}
		return l;
	}

	public boolean hasSoftValue(String name) {
		for (String n : getSoftValueNames()) {
			if (n.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Deletes every instance of this template. */
	public void deleteAllTemplateInsts() {
		for (Device d : getDeviceInstances()) {
			if (d.getDb() != null) {
				d.deleteFromDb();
			}
		}
	}

	/** Whether a template of this type may hold a device of dt, and dt does not already hold this one. */
	public boolean isValidParentFor(DeviceTemplate dt) {
		if (dt == null || dt == this || dt instanceof Design) {
			return false;
		}
		if (!Type.isValid(getType(), dt.getType())) {
			return false;
		}
		return !dt.containsTemplate(this);
	}

	/** Whether dt is this template or is placed somewhere below it. */
	public boolean containsTemplate(DeviceTemplate dt) {
		if (dt == this) {
			return true;
		}
		for (Device d : getChildren()) {
			if (d.getTemplate() != null && d.getTemplate().containsTemplate(dt)) {
				return true;
			}
		}
		return false;
	}

	/** Replaces every instance of this template by an instance of dt. */
	public void replaceWith(DeviceTemplate dt) {
		for (Device d : getDeviceInstances()) {
			d.replaceTemplate(dt);
		}
	}

	/** The layers used by the children's substrates and this template's substrate, bottom first. */
	public java.util.stream.Stream<Layer> getLayersInUse() {
		Set<Layer> layers = new LinkedHashSet<>();
		if (mSubstrate != null) {
			layers.addAll(mSubstrate.getLayers());
		}
		return layers.stream();
	}

	// ---- pins, nets, terms, shapes

	public IterableIterator<PinTemplate> getPins() {
		List<PinTemplate> l = AUtil.arrayList(getRelated("PinTemplate-parent", PinTemplate.class));
		l.sort(DbObject.CompareKeyStr);
		return itr(l);
	}

	public int getPinCount() {
		return getRelatedCount("PinTemplate-parent", false);
	}

	public PinTemplate getPinByName(String name) {
		if (getDb() == null || name == null) {
			return null;
		}
		return getDb().getByKeyStr(PinTemplate.class, getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	/** Pin "1" when there is one, else the first pin by name. */
	public PinTemplate getPin1() {
		PinTemplate p = getPinByName("1");
		return p != null ? p : first(getPins());
	}

	/** Deletes every pin of this template. */
	public void removePins() {
		for (PinTemplate p : getPins()) {
			if (p.getDb() != null) {
				p.deleteFromDb();
			}
		}
	}

	public IterableIterator<Net> getNets() {
		return getNets(true);
	}

	/** The nets; withUnused=false leaves out the unused net. */
	public IterableIterator<Net> getNets(boolean withUnused) {
		List<Net> l = new ArrayList<>();
		for (Net n : getRelated("Net-deviceTemplate", Net.class)) {
			if (withUnused || !NET_UNUSED_NAME.equals(n.getName())) {
				l.add(n);
			}
		}
		l.sort(DbObject.CompareKeyStr);
		return itr(l);
	}

	public int getNetCount() {
		return getRelatedCount("Net-deviceTemplate", false);
	}

	public Net getNet(String name) {
		return Net.get(this, name);
	}

	public Net createNet(String name) {
		return Net.create(this, name);
	}

	/** Creates a net; with makeUnique a taken name gets a suffix (name_1 ...). */
	public Net createNet(String name, boolean makeUnique) {
		String n = name;
		if (makeUnique) {
			for (int i = 1; getNet(n) != null; i++) {
				n = name + "_" + i;
			}
		}
		return Net.create(this, n);
	}

	/** The net of unconnected pins, created on first use. */
	public Net getNetUnused() {
		Net n = getNet(NET_UNUSED_NAME);
		return n != null ? n : Net.create(this, NET_UNUSED_NAME);
	}

	/** Deletes every net of this template. */
	public void removeNets() {
		for (Net n : getNets(true)) {
			if (n.getDb() != null) {
				n.deleteFromDb();
			}
		}
	}

	public IterableIterator<Term> getTerms() {
		List<Term> l = AUtil.arrayList(getRelated("Term-deviceTemplate", Term.class));
		l.sort(DbObject.CompareKeyStr);
		return itr(l);
	}

	public int getTermCount() {
		return getRelatedCount("Term-deviceTemplate", false);
	}

	public Term getTerm(String name) {
		for (Term t : getTerms()) {
			if (name.equals(t.getName())) {
				return t;
			}
		}
		return null;
	}

	/** The template's only term, null when it has none or several. */
	public Term getTerm() {
		return getTerms().ifExactlyOne().orElse(null);
	}

	public List<Bundle> getBundles() {
		List<Bundle> l = AUtil.arrayList(getRelated("Bundle-template", Bundle.class));
		l.sort(DbObject.CompareKeyStr);
		return l;
	}

	public IterableIterator<Wire> getWires() {
		return getRelated("Wire-deviceTemplate", Wire.class);
	}

	public IterableIterator<Metal> getMetals() {
		return getRelated("Metal-deviceTemplate", Metal.class);
	}

	public IterableIterator<Obstacle> getObstacles() {
		return getRelated("Obstacle-deviceTemplate", Obstacle.class);
	}

	public java.util.stream.Stream<Text> getTexts() {
		return AUtil.arrayList(getRelated("Text-owner", Text.class)).stream();
	}

	public IterableIterator<LayerShape> getLayerShapes() {
		return getRelated("LayerShape-owner", LayerShape.class);
	}

	// ---- scribe, seal ring, silicon remainder

	public Scribe getScribe() {
		return first(getRelated("Scribe-deviceTemplate", Scribe.class));
	}

	public void setScribe(long north, long south, long east, long west) {
		Scribe.create(this, north, south, east, west);
	}

	public void removeScribe() {
		Scribe s = getScribe();
		if (s != null) {
			s.deleteFromDb();
		}
	}

	public SealRing getSealRing() {
		return first(getRelated("SealRing-deviceTemplate", SealRing.class));
	}

	public void setSealRing(long north, long south, long east, long west) {
		SealRing.create(this, north, south, east, west);
	}

	public void removeSealRing() {
		SealRing s = getSealRing();
		if (s != null) {
			s.deleteFromDb();
		}
	}

	public SiliconRemainder getSiliconRemainder() {
		return first(getRelated("SiliconRemainder-deviceTemplate", SiliconRemainder.class));
	}

	public void setSiliconRemainder(long north, long south, long east, long west) {
		SiliconRemainder.create(this, north, south, east, west);
	}

	public void removeSiliconRemainder() {
		SiliconRemainder s = getSiliconRemainder();
		if (s != null) {
			s.deleteFromDb();
		}
	}

	protected static <T> T first(Iterable<T> items) {
		for (T t : items) {
			return t;
		}
		return null;
	}

	/** Logs the template and its children (debug aid used by the importers). */
	public void zDumpToLog(String title) {
		ALog.logInfo("%s: template %s type %s bounds %s", title, getKeyStr(), mType, mBounds);
		for (Device d : getChildren()) {
			ALog.logInfo("  %s: %s at %s rot %s mirror %b", d.getName(), d.getTemplate() == null ? null : d.getTemplate().getKeyStr(),
					d.getLoc(), d.getRotate(), d.getMirror());
		}
	}
}
