package com.velvevik.acl.db.std;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.BundleRakeUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbMonitor;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.AbstractPin;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;

/**
 * A bundle of parallel routes in a template: its scheduled connections (ordered), the path the
 * bundle follows, wire width and clearance, its layers, the route groups of its fixed (A) and
 * free (B) side, the rake points where the wires fan out at each end and the contacts made for
 * the free side.
 */
public class Bundle extends DbObject {

	public enum BreakoutStatus {
		Unknown, Assigned, Routed
	}

	//! told (on the event thread of the caller) when a bundle was changed by a tool
	public interface Listener {
		void react(String started);
	}

	//! the connections of a bundle that a swap of two pins touches
	public static class SwapInfo {
		protected SchedConn mSc1, mSc2;
		protected Boolean mFixedSideInvolved;

		public int getInvolved() {
			return (mSc1 == null ? 0 : 1) + (mSc2 == null ? 0 : 1);
		}

		public SchedConn getSc1() {
			return mSc1;
		}

		public SchedConn getSc2() {
			return mSc2;
		}

		//! true: the pins are on the fixed side; false: free side; null: not known
		public Boolean getFixedSideInvolved() {
			return mFixedSideInvolved;
		}
	}

	protected static final List<Listener> sListeners = new CopyOnWriteArrayList<>();
	protected static final Map<DbClass, DbClass.DbObjectListener> sListened = new WeakHashMap<>();

	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mTemplate;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected APath mPath;
	@DbFieldDef.Hard
	protected Color mColor;
	@DbFieldDef.Hard
	protected long mWireWidth;
	@DbFieldDef.Hard
	protected long mWireClr;
	@DbFieldDef.Hard
	protected int mNumWires;
	@DbFieldDef.Hard
	protected int mNumRouted;
	@DbFieldDef.Hard
	protected List<Layer> mLayers = new ArrayList<>();
	@DbFieldDef.Hard
	protected Personality mRouteGroup;
	@DbFieldDef.Hard
	protected Personality mRouteGroupFree;
	@DbFieldDef.Hard
	protected Interface mInterface;
	@DbFieldDef.Hard
	protected double mFixedExpansion = 1.0;
	@DbFieldDef.Hard
	protected double mFreeExpansion = 1.0;
	@DbFieldDef.Hard
	protected ArrayList<APoint2D> mFixedRakePtsList;
	@DbFieldDef.Hard
	protected ArrayList<APoint2D> mFreeRakePtsList;
	@DbFieldDef.Hard
	protected List<PinTemplate> mFixedContacts = new ArrayList<>();
	@DbFieldDef.Hard
	protected List<PinTemplate> mFreeContacts = new ArrayList<>();
	@DbFieldDef.Hard
	protected String mAlignmentAlgo;
	@DbFieldDef.Hard
	protected boolean mOptimizedPattern;
	@DbFieldDef.Hard
	protected String mRakeVersions;
	@DbFieldDef.Hard
	protected boolean mIsVisible = true;
	@DbFieldDef.Hard
	protected boolean mContacted;
	@DbFieldDef.Hard
	protected BreakoutStatus mBreakoutStatus = BreakoutStatus.Unknown;

	protected Bundle() {
	}

	public Bundle(String name, DeviceTemplate template) {
		mName = name;
		mTemplate = template;
	}

	// ---- create / find

	public static Bundle createBundle(Db db, String name, String templateKeyStr) {
		DeviceTemplate t = db.getByKeyStr(DeviceTemplate.class, templateKeyStr);
		if (t == null) {
			ALog.logError("No device template '%s' for bundle '%s'.", templateKeyStr, name);
			return null;
		}
		Bundle b = getBundle(db, name, t);
		if (b != null)
			return b;
		b = db.add(new Bundle(name, t));
		b.setValue("color", Personality.nextAwtColor());
		b.setValue("path", new APath()); // callers set its width and add the points
		return b;
	}

	public static Bundle getBundle(Db db, String name, DeviceTemplate template) {
		if (template == null)
			return null;
		return db.getByKeyStr(Bundle.class, template.getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	//! deletes the bundle of that key (with its connections); false when there is none
	public static boolean deleteFromDb(Db db, String keyStr) {
		Bundle b = db.getByKeyStr(Bundle.class, keyStr);
		return b != null && b.deleteFromDb();
	}

	//! makes the free end the fixed one: each connection's ends, the route groups, expansions,
	//! rakes and contacts change sides and the path runs the other way
	public static void swapSide(Db db, String keyStr) {
		Bundle b = db.getByKeyStr(Bundle.class, keyStr);
		for (SchedConn sc : b.getSchedConn()) {
			StoredPath p = sc.getPathA();
			PortTemplate t = sc.getPortA();
			sc.setValue("pathA", sc.getPathB());
			sc.setValue("portA", sc.getPortB());
			sc.setValue("pathB", p);
			sc.setValue("portB", t);
		}
		Personality g = b.mRouteGroup;
		b.setValue("routeGroup", b.mRouteGroupFree);
		b.setValue("routeGroupFree", g);
		double e = b.mFixedExpansion;
		b.setValue("fixedExpansion", b.mFreeExpansion);
		b.setValue("freeExpansion", e);
		b.setRakePts(b.mFreeRakePtsList, b.mFixedRakePtsList);
		List<PinTemplate> c = b.getFixedContacts();
		b.setValue("fixedContacts", b.getFreeContacts());
		b.setValue("freeContacts", c);
		if (b.mPath != null) {
			APath path = new APath(b.mPath);
			path.reverse();
			b.setValue("path", path);
		}
	}

	//! the bundle whose fixed or free route group is p, or null
	public static Bundle getBundle(Personality p) {
		if (p == null)
			return null;
		for (Bundle b : p.getRelated("Bundle-routeGroup", Bundle.class))
			return b;
		for (Bundle b : p.getRelated("Bundle-routeGroupFree", Bundle.class))
			return b;
		return null;
	}

	// ---- listeners

	public static void addBundleChangedListener(Listener l) {
		sListeners.add(l);
	}

	public static void remBundleChangedListener(Listener l) {
		sListeners.remove(l);
	}

	public static void bundleChanged(String what) {
		for (Listener l : sListeners)
			l.react(what);
	}

	/**
	 * Tells the bundle listeners when a scheduled connection of a bundle is added, changed or
	 * removed in any database (outside undo/redo).
	 */
	public static void initSchedConnListener() {
		new DbMonitor() {
			{
				start();
			}

			@Override
			protected void watch(Db db) {
				listen(db);
			}
		};
	}

	protected static void listen(Db db) {
		DbClass dbc = db.getDbClass(SchedConn.class);
		if (sListened.containsKey(dbc))
			return;
		DbClass.DbObjectAdapter l = new DbClass.DbObjectAdapter() {
			@Override
			public void addedObject(DbClass.ObjectAdd add) {
				notify(add.getDbObject());
			}

			@Override
			public void changedObject(DbClass.ObjectChange change) {
				notify(change.getDbObject());
			}

			@Override
			public void removedObject(DbClass.ObjectRemove remove) {
				notify(remove.getDbObject());
			}

			protected void notify(DbObject o) {
				if (((SchedConn) o).getOwner() instanceof Bundle && !db.getHistory().isInUndoRedo())
					bundleChanged("schedConn");
			}
		};
		sListened.put(dbc, l);
		dbc.addObjectListener(l, DbClass.DbObjectEventType.getUpdated());
	}

	// ---- scheduled connections (ordered)

	public static int getOrder(SchedConn sc) {
		return sc.getOrder();
	}

	public static void setInOrder(SchedConn sc, int order) {
		sc.setValue("order", order);
	}

	public static void setInOrder(SchedConn sc, Integer order) {
		setInOrder(sc, order == null ? 0 : order.intValue());
	}

	public LinkedList<SchedConn> getSchedConn() {
		LinkedList<SchedConn> l = AUtil.linkedList(getRelated("SchedConn-owner", SchedConn.class));
		l.sort(Comparator.comparingInt(SchedConn::getOrder));
		return l;
	}

	public int getSchedConnCount() {
		return getRelatedCount("SchedConn-owner", false);
	}

	//! the connection at position order, or null
	public SchedConn getNth(int order) {
		for (SchedConn sc : getSchedConn())
			if (sc.getOrder() == order)
				return sc;
		return null;
	}

	//! swaps the connection at order with its neighbour order+dir; false when there is none
	public static boolean moveSchedConn(Db db, String bundleKey, int order, int dir) {
		Bundle b = db.getByKeyStr(Bundle.class, bundleKey);
		if (b == null)
			return false;
		SchedConn sc = b.getNth(order), next = b.getNth(order + dir);
		if (sc == null || next == null)
			return false;
		setInOrder(sc, order + dir);
		setInOrder(next, order);
		bundleChanged("move");
		return true;
	}

	public void removeSchedConns() {
		for (SchedConn sc : getSchedConn())
			sc.deleteFromDb();
	}

	//! deletes the connections that lost an end and renumbers the rest; the number deleted
	public static int fixUpBundle(Bundle b) {
		int bad = 0;
		int i = 0;
		for (SchedConn sc : b.getSchedConn()) {
			if (sc.getPortA() == null || sc.getPortA().getDb() == null
					|| (sc.getPortB() != null && sc.getPortB().getDb() == null)) {
				sc.deleteFromDb();
				bad++;
			} else {
				if (sc.getOrder() != i)
					setInOrder(sc, i);
				i++;
			}
		}
		return bad;
	}

	public static int fixUpBundles(Db db) {
		int bad = 0;
		for (Bundle b : db.getObjects(Bundle.class))
			bad += fixUpBundle(b);
		return bad;
	}

	//! drops the rake points of every bundle (they follow the pins, which tools like fanout
	//! creation change); they are derived again when next needed
	public static void rollbackBundles(Db db) {
		for (Bundle b : db.getObjects(Bundle.class))
			if (b.mFixedRakePtsList != null || b.mFreeRakePtsList != null)
				b.setRakePts(null, null);
	}

	//! every connection has both ends
	public boolean validate() {
		List<SchedConn> l = getSchedConn();
		if (l.isEmpty())
			return false;
		for (SchedConn sc : l)
			if (!sc.isValidBoth())
				return false;
		return true;
	}

	//! the wire count follows the connections
	public void update() {
		int n = getSchedConnCount();
		if (n != mNumWires)
			setNumWires(n);
	}

	public int getDefinedArity() {
		int n = getSchedConnCount();
		return n > 0 ? n : mNumWires;
	}

	//! the bundles in pin's template whose connections start or end at pin
	public static List<Bundle> bundlesUsingHierPin(HierPin pin) {
		List<Bundle> l = new ArrayList<>();
		Db db = pin.getPinTemplate().getDb();
		for (Bundle b : db.getObjects(Bundle.class))
			if (b.findSchedConn(pin) != null)
				l.add(b);
		return l;
	}

	public static Bundle isHierPinInvolvedInBundleOnTemplate(HierPin pin, DeviceTemplate t) {
		for (Bundle b : bundlesUsingHierPin(pin))
			if (b.getTemplate() == t)
				return b;
		return null;
	}

	//! the connection with pin (its path from the design) at one end, or null
	protected SchedConn findSchedConn(HierPin pin) {
		DevicePath rel = pin.getPath().getRelativePathFromAnchor(mTemplate);
		if (rel == null)
			return null;
		PinTemplate pt = pin.getPinTemplate();
		for (SchedConn sc : getSchedConn()) {
			if (sc.getPortA() != null && sc.getPortA().getPinTemplate() == pt && PersonalityMap.samePath(rel, sc.getDevicePathA()))
				return sc;
			if (sc.getPortB() != null && sc.getPortB().getPinTemplate() == pt && PersonalityMap.samePath(rel, sc.getDevicePathB()))
				return sc;
		}
		return null;
	}

	//! the connection whose fixed (A) end is pin (its device's path from the design), or null
	public SchedConn getSchedConnOfA(HierPin pin) {
		return findEnd(pin, true);
	}

	//! the connection whose free (B) end is pin, or null
	public SchedConn schedConnUsingFreeHierPin(HierPin pin) {
		return findEnd(pin, false);
	}

	protected SchedConn findEnd(HierPin pin, boolean a) {
		if (pin == null || pin.getPath() == null)
			return null;
		DevicePath rel = pin.getPath().getRoot() == mTemplate ? pin.getPath()
				: pin.getPath().getRelativePathFromAnchor(mTemplate);
		if (rel == null)
			return null;
		PinTemplate pt = pin.getPinTemplate();
		for (SchedConn sc : getSchedConn()) {
			PortTemplate port = a ? sc.getPortA() : sc.getPortB();
			if (port != null && port.getPinTemplate() == pt
					&& PersonalityMap.samePath(rel, a ? sc.getDevicePathA() : sc.getDevicePathB()))
				return sc;
		}
		return null;
	}

	//! the free (B) ends of the connections, at paths from the design
	public List<HierPin> getFreePins() {
		List<HierPin> l = new ArrayList<>();
		for (SchedConn sc : getSchedConn()) {
			HierPin hp = sc.getAbsDPPB();
			if (hp != null)
				l.add(hp);
		}
		return l;
	}

	/**
	 * The pins of the free-side devices whose world location lies in the box around the free pins
	 * (the free pins themselves included), at the free pins' paths.
	 */
	public List<HierPin> getEnclosedFreePins() {
		List<HierPin> free = getFreePins();
		List<HierPin> l = new ArrayList<>();
		ARect box = null;
		Map<String, DevicePath> paths = new java.util.LinkedHashMap<>();
		for (HierPin hp : free) {
			APoint2D loc = hp.getWorldLoc();
			if (loc == null)
				continue;
			box = (box == null) ? new ARect(loc, loc) : box.expand(loc);
			paths.putIfAbsent(hp.getPath().toString(), hp.getPath());
		}
		if (box == null)
			return l;
		for (DevicePath path : paths.values()) {
			Device d = path.getDevice();
			if (d == null)
				continue;
			for (PinInstance pi : d.getPins()) {
				HierPin hp = new HierPin(path, pi);
				APoint2D loc = hp.getWorldLoc();
				if (loc != null && box.contains(loc))
					l.add(hp);
			}
		}
		return l;
	}

	public boolean isMyWire(Wire w) {
		return w != null && w.getBundle() == this;
	}

	//! a wire of bundle b that starts or ends at pin's pin template, or null
	public static Wire getARouteFromBundle(Bundle b, HierPin pin) {
		PinTemplate pt = pin.getPinTemplate();
		for (Wire w : b.getRelated("Wire-bundle", Wire.class))
			for (HierInst<PinTemplate> end : w.getPins())
				if (end != null && end.getDbObject() == pt)
					return w;
		return null;
	}

	//! the connections of b that end at pin1 and pin2, and on which side
	public static SwapInfo deriveInvolved(Db db, Bundle b, HierPin pin1, HierPin pin2) {
		SwapInfo si = new SwapInfo();
		si.mSc1 = b.findSchedConn(pin1);
		si.mSc2 = b.findSchedConn(pin2);
		SchedConn any = si.mSc1 != null ? si.mSc1 : si.mSc2;
		HierPin p = si.mSc1 != null ? pin1 : pin2;
		if (any != null) {
			DevicePath rel = p.getPath().getRelativePathFromAnchor(b.getTemplate());
			si.mFixedSideInvolved = any.getPortA() != null && any.getPortA().getPinTemplate() == p.getPinTemplate()
					&& PersonalityMap.samePath(rel, any.getDevicePathA());
		}
		return si;
	}

	//! two pins may swap when they are not both used by one bundle on different sides
	public static boolean canSwapInBundle(DevicePath pathA, PinInstance pinA, DevicePath pathB, PinInstance pinB) {
		HierPin a = new HierPin(pathA, pinA), b = new HierPin(pathB, pinB);
		for (Bundle bundle : bundlesUsingHierPin(a)) {
			if (bundle.findSchedConn(b) == null)
				continue;
			SwapInfo si = deriveInvolved(bundle.getDb(), bundle, a, b);
			SwapInfo sj = deriveInvolved(bundle.getDb(), bundle, b, a);
			if (!Objects.equals(si.getFixedSideInvolved(), sj.getFixedSideInvolved()))
				return false;
		}
		return true;
	}

	// ---- attributes

	public String getName() {
		return mName;
	}

	public DeviceTemplate getTemplate() {
		return mTemplate;
	}

	public APath getPath() {
		return mPath;
	}

	public void setPath(APath p) {
		setValue("path", p == null ? null : new APath(p));
	}

	public void addBundlePoint(long x, long y) {
		APath p = (mPath == null) ? new APath(bundleWidth()) : new APath(mPath);
		p.addPoint(x, y);
		setValue("path", p);
	}

	public Color getColor() {
		return mColor;
	}

	public void setColor(Color c) {
		setValue("color", c);
	}

	public long getWireWidth() {
		return mWireWidth;
	}

	public void setWireWidth(long w) {
		setValue("wireWidth", w);
	}

	public long getWireClr() {
		return mWireClr;
	}

	public void setWireClr(long c) {
		setValue("wireClr", c);
	}

	public void setNumWires(int n) {
		setValue("numWires", n);
	}

	public int getNumRouted() {
		return mNumRouted;
	}

	public void setNumRouted(int n) {
		setValue("numRouted", n);
	}

	//! the width of all wires side by side with their clearances
	public long bundleWidth() {
		int n = Math.max(1, getDefinedArity());
		return n * mWireWidth + (n - 1) * mWireClr;
	}

	public List<Layer> getLayers() {
		return new ArrayList<>(mLayers);
	}

	public void clearLayers() {
		setValue("layers", new ArrayList<Layer>());
	}

	public void addLayer(Layer l) {
		if (mLayers.contains(l))
			return;
		List<Layer> n = new ArrayList<>(mLayers);
		n.add(l);
		setValue("layers", n);
	}

	public Personality getRouteGroup() {
		return mRouteGroup;
	}

	public void setRouteGroup(Personality p) {
		setValue("routeGroup", p);
	}

	public Personality getRouteGroupFree() {
		return mRouteGroupFree;
	}

	public void setRouteGroupFree(Personality p) {
		setValue("routeGroupFree", p);
	}

	public Interface getInterface() {
		return mInterface;
	}

	public void setInterface(Interface i) {
		setValue("interface", i);
	}

	public double getFixedExpansion() {
		return mFixedExpansion;
	}

	public void setFixedExpansion(double e) {
		setValue("fixedExpansion", e);
	}

	public double getFreeExpansion() {
		return mFreeExpansion;
	}

	public void setFreeExpansion(double e) {
		setValue("freeExpansion", e);
	}

	public String getAlignmentAlgo() {
		return mAlignmentAlgo;
	}

	public void setAlignmentAlgo(String a) {
		setValue("alignmentAlgo", a);
	}

	public void setOptimizedPattern(boolean b) {
		setValue("optimizedPattern", b);
	}

	public boolean getOptimizedPattern() {
		return mOptimizedPattern;
	}

	public void setRakeVersions(String v) {
		setValue("rakeVersions", v);
	}

	public boolean getIsVisible() {
		return mIsVisible;
	}

	public void setIsVisible(boolean b) {
		setValue("isVisible", b);
	}

	public boolean getContacted() {
		return mContacted;
	}

	public void setContacted() {
		setValue("contacted", true);
	}

	public BreakoutStatus getBreakoutStatus() {
		return mBreakoutStatus;
	}

	public void setBreakoutStatus(BreakoutStatus s) {
		setValue("breakoutStatus", s);
	}

	// ---- contacts (pins made for the route of each side)

	public List<PinTemplate> getFixedContacts() {
		return new ArrayList<>(mFixedContacts);
	}

	public List<PinTemplate> getFreeContacts() {
		return new ArrayList<>(mFreeContacts);
	}

	public void addFixedContact(PinTemplate p) {
		List<PinTemplate> l = getFixedContacts();
		if (!l.contains(p)) {
			l.add(p);
			setValue("fixedContacts", l);
		}
	}

	public void addFreeContact(PinTemplate p) {
		List<PinTemplate> l = getFreeContacts();
		if (!l.contains(p)) {
			l.add(p);
			setValue("freeContacts", l);
		}
	}

	//! deletes the contact pins of one side
	public void removeAllContacts(boolean fixed) {
		List<PinTemplate> l = fixed ? getFixedContacts() : getFreeContacts();
		setValue(fixed ? "fixedContacts" : "freeContacts", new ArrayList<PinTemplate>());
		for (PinTemplate p : l)
			if (p.getDb() != null)
				p.deleteFromDb();
	}

	// ---- rake points

	//! one side's rake points; when none are stored, the default rake (see deriveRakePattern)
	public ArrayList<APoint2D> getRakePattern(boolean fixed) {
		ArrayList<APoint2D> l = fixed ? mFixedRakePtsList : mFreeRakePtsList;
		return (l == null) ? deriveRakePattern(fixed) : new ArrayList<>(l);
	}

	//! the default rake of one side (not stored): its pins in connection order one pitch apart
	//! across the path's end, centred on it; null without a path or when a connection has no pin
	//! on that side
	protected ArrayList<APoint2D> deriveRakePattern(boolean fixed) {
		if (mPath == null || mPath.getPointCount() == 0)
			return null;
		ArrayList<AbstractPin> pins = new ArrayList<>();
		for (SchedConn sc : getSchedConn()) {
			HierPin pin = fixed ? sc.getDPPA() : sc.getDPPB();
			if (pin == null)
				return null;
			pins.add(new AbstractPin(pin));
		}
		if (pins.isEmpty())
			return null;
		APoint2D end = fixed ? mPath.getFirstPoint() : mPath.getLastPoint();
		ALine bar = BundleRakeUtil.getSeqBar(this, fixed, end, getBundleFFPins(fixed).first);
		return BundleRakeUtil.derivePatternBySequence(this, pins, fixed, bar, false, true);
	}

	public ArrayList<APoint2D> getFixedRakePtsList() {
		return getRakePattern(true);
	}

	public ArrayList<APoint2D> getFreeRakePtsList() {
		return getRakePattern(false);
	}

	public void setRakePtsList(boolean fixed, ArrayList<APoint2D> pts) {
		setValue(fixed ? "fixedRakePtsList" : "freeRakePtsList", pts == null ? null : new ArrayList<>(pts));
	}

	public void setFixedRakePtsList(ArrayList<APoint2D> pts) {
		setRakePtsList(true, pts);
	}

	public void setFreeRakePtsList(ArrayList<APoint2D> pts) {
		setRakePtsList(false, pts);
	}

	public void setRakePts(ArrayList<APoint2D> fixed, ArrayList<APoint2D> free) {
		setRakePtsList(true, fixed);
		setRakePtsList(false, free);
	}

	/**
	 * Rakes one side again with the connections grouped by route layer: those routed on the
	 * bundle's first layer get the first slots along the sequence bar at the path's end, then
	 * those of the next layer, each group in connection order; connections without a route on one
	 * of the bundle's layers come last. The slots are centred on the path's end.
	 */
	public void rakeBundleByRouteLayer(boolean fixed) {
		if (mPath == null || mPath.getPointCount() == 0)
			return;
		List<SchedConn> conns = getSchedConn();
		List<Layer> layers = getLayers();
		List<AbstractPin> pins = new ArrayList<>();
		List<Integer> ranks = new ArrayList<>();
		for (SchedConn sc : conns) {
			HierPin pin = fixed ? sc.getDPPA() : sc.getDPPB();
			if (pin == null)
				continue;
			Wire w = getARouteFromBundle(this, pin);
			int r = w == null ? -1 : layers.indexOf(w.getLayer());
			pins.add(new AbstractPin(pin));
			ranks.add(r < 0 ? layers.size() : r);
		}
		int n = pins.size();
		if (n == 0)
			return;
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < n; i++)
			order.add(i);
		order.sort(Comparator.comparingInt(ranks::get));
		ArrayList<AbstractPin> sorted = new ArrayList<>();
		for (int i : order)
			sorted.add(pins.get(i));
		APoint2D end = fixed ? mPath.getFirstPoint() : mPath.getLastPoint();
		ALine bar = BundleRakeUtil.getSeqBar(this, fixed, end, getBundleFFPins(fixed).first);
		ArrayList<APoint2D> slots = BundleRakeUtil.derivePatternBySequence(this, sorted, fixed, bar, false, true);
		APoint2D[] byConn = new APoint2D[n];
		for (int k = 0; k < n; k++)
			byConn[order.get(k)] = slots.get(k);
		ArrayList<APoint2D> pattern = new ArrayList<>();
		for (APoint2D p : byConn)
			pattern.add(p);
		setRakePtsList(fixed, pattern);
	}

	//! the centre of one side's rake points, or null
	public APoint2D getRakePtsCentroid(boolean fixed) {
		List<APoint2D> l = getRakePattern(fixed);
		return (l == null || l.isEmpty()) ? null : centroid(l);
	}

	protected static APoint2D centroid(List<APoint2D> pts) {
		long x = 0, y = 0;
		for (APoint2D p : pts) {
			x += p.getX();
			y += p.getY();
		}
		return new APoint2D(x / pts.size(), y / pts.size());
	}

	/**
	 * The world locations (in the bundle's template) of one side's pins in connection order, and
	 * their centre.
	 */
	public APair<ArrayList<APoint2D>, APoint2D> getBundleFFPins(boolean fixed) {
		ArrayList<APoint2D> pts = new ArrayList<>();
		for (SchedConn sc : getSchedConn()) {
			PortTemplate port = fixed ? sc.getPortA() : sc.getPortB();
			DevicePath rel = fixed ? sc.getDevicePathA() : sc.getDevicePathB();
			if (port == null || rel == null)
				continue;
			APoint2D loc = port.getPinTemplate().getLoc();
			pts.add(rel.isEmpty() ? loc : rel.transformPt(loc));
		}
		return new APair<>(pts, pts.isEmpty() ? null : centroid(pts));
	}

	/**
	 * The number of crossing pairs between the order of one side's pins and the order of its rake
	 * points: connections i &lt; j whose pins lie in the other order along the rake than their
	 * rake points.
	 */
	public int crosses(boolean fixed) {
		List<APoint2D> rake = getRakePattern(fixed);
		List<APoint2D> pins = getBundleFFPins(fixed).first;
		if (rake == null || rake.size() < 2 || pins.size() != rake.size())
			return 0;
		APoint2D a = rake.get(0), z = rake.get(rake.size() - 1);
		double dx = z.getX() - a.getX(), dy = z.getY() - a.getY();
		int n = 0;
		for (int i = 0; i < pins.size(); i++)
			for (int j = i + 1; j < pins.size(); j++) {
				double pi = (pins.get(i).getX() - a.getX()) * dx + (pins.get(i).getY() - a.getY()) * dy;
				double pj = (pins.get(j).getX() - a.getX()) * dx + (pins.get(j).getY() - a.getY()) * dy;
				if (pi > pj)
					n++;
			}
		return n;
	}

	@Override
	public String toString() {
		return mName;
	}
}
