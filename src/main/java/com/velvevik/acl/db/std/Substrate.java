package com.velvevik.acl.db.std;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.w3c.dom.Element;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.DevicePath;

/**
 * A substrate (die, package, board ...): the library of layers and device templates that are
 * built on one piece of material. Substrates are stacked in the design: each device that starts a
 * new substrate (Device.getIsSubstrate) has a z location, the substrate gives the height.
 */
public class Substrate extends DbObject {

	/** The kinds of substrate, named like the matching template types. */
	public enum SubstrateType {
		DIE, PACKAGE, PACKAGEDDIE, INTERPOSER, BOARD, COVER, SPACER;

		/** The substrate type of a template type, null when it has none. */
		public static SubstrateType get(DeviceTemplate.Type t) {
			if (t == null) {
				return null;
			}
			for (SubstrateType st : values()) {
				if (st.name().equals(t.name())) {
					return st;
				}
			}
			return null;
		}

		public DeviceTemplate.Type getTemplateType() {
			return DeviceTemplate.Type.valueOf(name());
		}
	}

	public static final Comparator<Substrate> NameComparator = (a, b) -> DbObject.CompareKeyStr.compare(a, b);

	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected long mHeight;
	@DbFieldDef.Hard
	protected double mScale = Double.NaN;
	@DbFieldDef.Hard
	protected SubstrateType mSubstrateType;
	@DbFieldDef.Hard
	protected DeviceTemplate.SourceType mSourceType;
	@DbFieldDef.Hard
	protected String mSourceFile;
	@DbFieldDef.Hard
	protected long mSourceFileModifiedTime;
	@DbFieldDef.Hard
	protected List<String> mImportedLEF;

	protected Substrate() {
	}

	public Substrate(String name) {
		mName = name;
	}

	public static Substrate create(Db db, String name) {
		return create(db, name, false);
	}

	/**
	 * With makeUnique a taken name is replaced by a free one (name_1, name_2 ...); without it a
	 * taken name is an error and null is returned.
	 */
	public static Substrate create(Db db, String name, boolean makeUnique) {
		String n = makeUnique ? getUniqueName(db, name) : name;
		if (getSubstrate(db, n) != null) {
			ALog.logError("Substrate '%s' already exists.", n);
			return null;
		}
		return db.add(new Substrate(n));
	}

	public static Substrate getSubstrate(Db db, String name) {
		if (db == null || name == null) {
			return null;
		}
		return db.getByKeyStr(Substrate.class, name);
	}

	public static IterableIterator<Substrate> getSubstrates(Db db) {
		List<Substrate> l = AUtil.arrayList(db.getObjects(Substrate.class));
		l.sort(NameComparator);
		return AIterableItr.itr((Iterable<Substrate>) l);
	}

	public static String getUniqueName(Db db, String name) {
		return getUniqueName(db, name, "_", false);
	}

	/**
	 * A substrate name not yet used: the base itself when free (and alwaysNumber is false), else
	 * base + sep + 1, 2, ...
	 */
	public static String getUniqueName(Db db, String base, String sep, boolean alwaysNumber) {
		String b = PrimaryKey.getValidField(base);
		if (!alwaysNumber && getSubstrate(db, b) == null) {
			return b;
		}
		for (int i = 1;; i++) {
			String n = b + sep + i;
			if (getSubstrate(db, n) == null) {
				return n;
			}
		}
	}

	/** The height of the substrate of a device's template (0 when it has none). */
	public static long getHeight(Device d) {
		Substrate s = d == null || d.getTemplate() == null ? null : d.getTemplate().getSubstrate();
		return s == null ? 0 : s.getHeight();
	}

	/** The z location of a substrate device within its parent substrate stack. */
	public static long getZLoc(Device d) {
		return d == null ? 0 : d.getZLoc();
	}

	public static void setZLoc(Device d, long z) {
		d.setZLoc(z);
	}

	/** Script form: the child substrate device childName of template parentTemplateName (null substrate: the design). */
	public static boolean setZLoc(Db db, String parentSubstrateName, String parentTemplateName, String childName, long z) {
		Substrate s = parentSubstrateName == null ? null : getSubstrate(db, parentSubstrateName);
		Device d = Device.getChildDevice(db, s, parentTemplateName, childName);
		if (d == null || !d.getIsSubstrate()) {
			ALog.logWarn("'%s' in '%s' is not a substrate device, its z location is not set.", childName, parentTemplateName);
			return false;
		}
		d.setZLoc(z);
		return true;
	}

	/**
	 * The z of the substrate reached by path in the design's stack: the z locations of the
	 * substrate devices on the path added up.
	 */
	public static long getZLoc(DevicePath path) {
		long z = 0;
		if (path != null) {
			for (Device d : path) {
				if (d.getIsSubstrate()) {
					z += d.getZLoc();
				}
			}
		}
		return z;
	}

	public static final Comparator<DevicePath> ZOrderAscendingComparator = Comparator.comparingLong(Substrate::getZLoc);
	public static final Comparator<DevicePath> ZOrderDescendingComparator = ZOrderAscendingComparator.reversed();

	/** The full paths of every substrate device in the design. */
	public static List<DevicePath> getSubstrateInstances(Db db) {
		List<DevicePath> l = new ArrayList<>();
		Design d = Design.getDesign(db, false);
		if (d == null) {
			return l;
		}
		for (DevicePath p : new DevicePath(d).getDescendants()) {
			if (p.getLast().getIsSubstrate()) {
				l.add(p);
			}
		}
		return l;
	}

	/** The substrates of dp and of everything below it, each once. */
	public static List<Substrate> getDescendantSubstrates(DevicePath dp) {
		Set<Substrate> set = new LinkedHashSet<>();
		if (dp.getSubstrate() != null) {
			set.add(dp.getSubstrate());
		}
		for (DevicePath p : dp.getDescendants()) {
			if (p.getSubstrate() != null) {
				set.add(p.getSubstrate());
			}
		}
		return new ArrayList<>(set);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		setValue("name", name);
	}

	public long getHeight() {
		return mHeight;
	}

	public void setHeight(long h) {
		setValue("height", h);
	}

	/** The scale applied to the imported data; NaN when none was recorded. */
	public double getScale() {
		return mScale;
	}

	public void setScale(double scale) {
		setValue("scale", scale);
	}

	public SubstrateType getSubstrateType() {
		return mSubstrateType;
	}

	public void setSubstrateType(SubstrateType t) {
		setValue("substrateType", t);
	}

	public DeviceTemplate.SourceType getSourceType() {
		return mSourceType;
	}

	public void setSourceType(DeviceTemplate.SourceType t) {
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

	public List<String> getImportedLEF() {
		return mImportedLEF == null ? new LinkedList<>() : new LinkedList<>(mImportedLEF);
	}

	public void setImportedLEF(List<String> files) {
		setValue("importedLEF", files == null ? null : new ArrayList<>(files));
	}

	/** Records one more imported LEF file (once). */
	public void addImportedLEF(String file) {
		List<String> l = getImportedLEF();
		if (!l.contains(file)) {
			l.add(file);
			setImportedLEF(l);
		}
	}

	/**
	 * The type recorded on the substrate, else (with fromTemplates) the type shared by its
	 * substrate-level templates (DIE, PACKAGE ...).
	 */
	public Optional<DeviceTemplate.Type> getInferredType(boolean fromTemplates) {
		if (mSubstrateType != null) {
			return Optional.of(mSubstrateType.getTemplateType());
		}
		if (!fromTemplates) {
			return Optional.empty();
		}
		DeviceTemplate.Type found = null;
		for (DeviceTemplate dt : getDeviceTemplates()) {
			if (SubstrateType.get(dt.getType()) == null) {
				continue;
			}
			if (found != null && found != dt.getType()) {
				return Optional.empty();
			}
			found = dt.getType();
		}
		return Optional.ofNullable(found);
	}

	// ---- layers

	/** The layers, bottom first. */
	public List<Layer> getLayers() {
		return sortedLayers(Layer.BottomFirstSort);
	}

	/** The layers in the given order (bottom first for null). */
	public IterableIterator<Layer> getLayers(Comparator<Layer> order) {
		return AIterableItr.itr((Iterable<Layer>) sortedLayers(order));
	}

	protected List<Layer> sortedLayers(Comparator<Layer> order) {
		List<Layer> l = AUtil.arrayList(getRelated("Layer-substrate", Layer.class));
		l.sort(order == null ? Layer.BottomFirstSort : order);
		return l;
	}

	public int getLayerCount() {
		return getRelatedCount("Layer-substrate", false);
	}

	public boolean hasAtLeastOneLayer() {
		return getLayerCount() > 0;
	}

	public Layer getLayer(String name) {
		return Layer.get(getDb(), this, name);
	}

	public Layer getTopLayer() {
		List<Layer> l = getLayers();
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	public Layer getBottomLayer() {
		List<Layer> l = getLayers();
		return l.isEmpty() ? null : l.get(0);
	}

	/** The bump layer: the top layer (bumps sit on top of a die). */
	public Layer getBump() {
		return getTopLayer();
	}

	/** The first metal layer: the lowest routable layer. */
	public Layer getM1() {
		for (Layer l : getLayers()) {
			if (l.isRoutable()) {
				return l;
			}
		}
		return getBottomLayer();
	}

	/** Renumbers the layer orders 0..n-1, keeping their present bottom-to-top order. */
	public void validateLayerOrder() {
		int i = 0;
		for (Layer l : getLayers()) {
			if (l.getOrder() != i) {
				l.setOrder(i);
			}
			i++;
		}
	}

	/**
	 * Makes the substrate height the sum of its layer heights. Without force a height that is
	 * already at least that sum is kept.
	 */
	public void normalizeThickness(boolean force) {
		long sum = 0;
		for (Layer l : getLayers()) {
			sum += l.getHeight();
		}
		if (sum == 0) {
			return;
		}
		if (force || mHeight < sum) {
			setHeight(sum);
		}
	}

	// ---- templates and instances

	public IterableIterator<DeviceTemplate> getDeviceTemplates() {
		List<DeviceTemplate> l = AUtil.arrayList(getRelated("DeviceTemplate-substrate", DeviceTemplate.class));
		l.sort(DbObject.CompareKeyStr);
		return AIterableItr.itr((Iterable<DeviceTemplate>) l);
	}

	public int getDeviceTemplateCount() {
		return getRelatedCount("DeviceTemplate-substrate", false);
	}

	public DeviceTemplate getDeviceTemplate(String name) {
		return DeviceTemplate.getDeviceTemplate(this, name);
	}

	/** The devices placed inside the templates of this substrate. */
	public long getDeviceCount() {
		long n = 0;
		for (DeviceTemplate dt : getDeviceTemplates()) {
			n += dt.childCount();
		}
		return n;
	}

	/** The templates of this substrate that are placed as substrates (the top of this substrate). */
	public IterableIterator<DeviceTemplate> getSubstrateTemplates() {
		List<DeviceTemplate> l = new ArrayList<>();
		for (DeviceTemplate dt : getDeviceTemplates()) {
			for (Device d : dt.getDeviceInstances()) {
				if (d.getIsSubstrate()) {
					l.add(dt);
					break;
				}
			}
		}
		return AIterableItr.itr((Iterable<DeviceTemplate>) l);
	}

	/** The devices that place this substrate: substrate devices whose template is on it. */
	public List<Device> getInstances() {
		List<Device> l = new ArrayList<>();
		for (DeviceTemplate dt : getDeviceTemplates()) {
			for (Device d : dt.getDeviceInstances()) {
				if (d.getIsSubstrate()) {
					l.add(d);
				}
			}
		}
		return l;
	}

	// ---- default layers

	/** The config file that describes the default layers of each substrate type. */
	public static final String DEFAULT_LAYERS_CONFIG = "DefaultSubstrateLayers.xml";

	/**
	 * The default layer description of a substrate type from the config file: the element
	 * {@code <Substrate type="DIE">} holding {@code <Layer name="..."/>} elements, top layer last.
	 * Null when there is no config file or no entry for the type.
	 */
	public static Element getDefaultLayerConfig(String typeName) {
		File f = Settings.findConfigFile(DEFAULT_LAYERS_CONFIG);
		if (f == null || typeName == null) {
			return null;
		}
		Element root = AXDomUtil.getDocumentElement(f);
		if (root == null) {
			return null;
		}
		for (Element e : AXDomUtil.getChildElems(root, "Substrate")) {
			if (typeName.equalsIgnoreCase(e.getAttribute("type"))) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The default layers of a substrate of type t, top first, not in any database: the layers of
	 * the config file (50 microns each), else Top and Bottom (150 user units each).
	 */
	public static List<Layer> getDefaultLayers(DeviceTemplate.Type t, Unit unit) {
		Unit u = unit == null ? Design.getDefaultUnitDist() : unit;
		List<Layer> l = new ArrayList<>();
		Element e = t == null ? null : getDefaultLayerConfig(t.name());
		if (e == null) {
			l.add(new Layer(null, "Top", 1, u.fromUser(150.0), Layer.LayerType.Signal));
			l.add(new Layer(null, "Bottom", 0, u.fromUser(150.0), Layer.LayerType.Signal));
		} else {
			long h = Math.round(50.0 * u.getUnitPerMicron());
			int i = 0;
			for (Element el : AXDomUtil.getChildElems(e, "Layer")) {
				l.add(0, new Layer(null, el.getAttribute("name"), i++, h, Layer.LayerType.Signal));
			}
		}
		return l;
	}

	/**
	 * Creates the default layers of type t in this substrate (see getDefaultLayers), makes the
	 * substrate height their sum and marks the substrate as made by the user. Returns the layers, top first.
	 */
	public List<Layer> createDefaultLayers(DeviceTemplate.Type t) {
		List<Layer> created = new ArrayList<>();
		setSourceType(DeviceTemplate.SourceType.USER);
		for (Layer d : getDefaultLayers(t, Design.getUnit(getDb()))) {
			Layer l = Layer.create(this, Layer.getUniqueName(this, d.getName()), d.getOrder(), d.getHeight(), d.getType());
			if (l != null) {
				created.add(l);
			}
		}
		normalizeThickness(true);
		return created;
	}

	/** Renumbers the layer orders of every substrate of db (see validateLayerOrder). */
	public static void validateAllSubstrates(Db db) {
		for (Substrate s : db.getObjects(Substrate.class)) {
			s.validateLayerOrder();
		}
	}

	/** The personalities of type t owned by the templates of this substrate. */
	public Stream<Personality> getPersonalitiesStream(Personality.Type t) {
		return getDeviceTemplates().stream().flatMap(dt -> Personality.getPersonalities(dt, t));
	}

	/** The rule sets of this substrate. */
	public List<RuleSet> getRuleSets() {
		return AUtil.arrayList(getRelated("RuleSet-substrate", RuleSet.class));
	}

	/**
	 * Scales the geometry of the substrate by f: its height, the layer heights and widths, the
	 * template boundaries, the device locations and pin locations in its templates, and the shapes
	 * on its layers. The recorded scale is multiplied by f (set to f when none was recorded).
	 */
	public void scaleDependents(double f) {
		AffineTransform t = AffineTransform.getScaleInstance(f, f);
		setHeight(Math.round(mHeight * f));
		for (Layer l : getLayers()) {
			l.setHeight(Math.round(l.getHeight() * f));
			l.setWidth(Math.round(l.getWidth() * f));
			for (LayerShape ls : l.getLayerShapes()) {
				ls.transform(t);
			}
		}
		for (DeviceTemplate dt : getDeviceTemplates()) {
			dt.transform(t);
			for (PinTemplate p : dt.getPins()) {
				for (PortTemplate pt : p.getPortTemplates()) {
					pt.setLoc(pt.getLoc().transform(t));
				}
			}
		}
		setScale(Double.isNaN(mScale) ? f : mScale * f);
	}

	/** Deletes the substrate with everything on it. */
	public void forceDeleteFromDb() {
		deleteFromDb(true);
	}

	/**
	 * Deletes what of the substrate named name is not used: its templates that are not placed
	 * anywhere, then the substrate itself when no template is left.
	 */
	public static void removeImmaterial(Db db, String name) {
		Substrate s = getSubstrate(db, name);
		if (s == null) {
			ALog.logError("Substrate '%s' does not exist.", name);
			return;
		}
		int n = 0;
		for (DeviceTemplate dt : s.getDeviceTemplates()) {
			if (dt.getDb() != null && dt.hasNoDeviceInstance()) {
				dt.deleteFromDb();
				n++;
			}
		}
		ALog.logInfo("Deleted %d unplaced templates of substrate '%s'.", n, name);
		if (s.getDeviceTemplateCount() == 0) {
			s.deleteFromDb();
			ALog.logInfo("Deleted substrate '%s'.", name);
		}
	}

	/** The full paths of the devices that place this substrate. */
	public List<DevicePath> getInstancePaths() {
		List<DevicePath> l = new ArrayList<>();
		for (Device d : getInstances()) {
			d.getAllPaths().forEach(l::add);
		}
		return l;
	}

	/** A full path to a device that places this substrate, null when it is not placed. */
	public DevicePath getADevicePathUsing() {
		for (Device d : getInstances()) {
			DevicePath p = d.getAllPaths().findFirst().orElse(null);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Deletes the substrate with its layers and templates. deleteTemplates=false refuses while
	 * templates still exist on it.
	 */
	public void deleteFromDb(boolean deleteTemplates) {
		if (!deleteTemplates && getDeviceTemplateCount() > 0) {
			ALog.logError("Substrate '%s' still has %d device templates, it is not deleted.", mName, getDeviceTemplateCount());
			return;
		}
		for (DeviceTemplate dt : getDeviceTemplates()) {
			if (dt.getDb() != null) {
				dt.deleteFromDb();
			}
		}
		deleteFromDb();
	}
}
