package com.velvevik.orbit.automation;

import com.velvevik.acl.AExpression;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.automation.placement.LayerShapeParameters;
import com.velvevik.orbit.automation.placement.PlaceableDevice;
import com.velvevik.orbit.automation.placement.PlaceableFactory;
import com.velvevik.orbit.factory.DeviceMatrixFactory;
import com.velvevik.orbit.ui.wb_route.RDLRouterInterface;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The engine of the bump feasibility dialog, driven by script commands on a variable "bf":
 * makes a bump pattern (a cover cell named after the group holding a matrix of bumps) in a die,
 * schedules connections from the die's IO pads to the nearest bumps in an RDL route group, and
 * routes that group; escapes the bumps to the vias of a test package and removes it again.
 *
 * <pre>
 * bf = new BumpFactory(); bf.setParentDevicePathString("DIE"); bf.setBumpGroupTemplateName("B1");
 * bf.setBumpParams(50, "M1", "Circle");  (or bf.setBumpTemplateName("BUMP"))
 * bf.setMatrixParams(150, 150, 10, 10, false, "null"); bf.goMatrix(0, 0);
 * bf.scheduleFromDieIOtoBump(); bf.rdlRoute("10", "10", "RDL");
 * bf.escapeRouteBumps("10", "10", "40", false); bf.removeTermPackage();
 * </pre>
 * Sizes and pitches are in the design's distance unit.
 */
public class BumpFactory {

	protected Db mDb;
	protected DevicePath mParentPath;
	protected String mGroupName = "BumpPattern";
	protected DeviceTemplate mBumpTemplate;
	protected long mBumpSize;
	protected String mLayerName;
	protected PadTemplate.PadShapeStyle mShape = PadTemplate.PadShapeStyle.Circle;
	protected long mPitchX;
	protected long mPitchY;
	protected int mCols;
	protected int mRows;
	protected boolean mStagger;
	protected String mPersonalityName;
	protected boolean mUsePersonalities = false;
	protected final Set<Personality> mActivePersonalities = new LinkedHashSet<>();

	public BumpFactory() {
		mDb = OrbitApp.getCurDb();
	}

	protected Unit.Distance unit() {
		return Design.getUnit(mDb);
	}

	protected long toDbu(double userValue) {
		Long v = unit().fromUserString(Double.toString(userValue));
		return v == null ? 0 : v;
	}

	protected long toDbu(String userValue) {
		Long v = unit().fromUserString(userValue);
		if (v == null) {
			throw new IllegalArgumentException(String.format("'%s' is not a distance.", userValue));
		}
		return v;
	}

	/** The die (or other device) the pattern is made in. */
	public void setParentDevicePathString(String path) {
		mParentPath = DevicePath.fromString(mDb, path);
		if (mParentPath == null || mParentPath.getLast() == null) {
			ALog.logError("Invalid device path '%s'.", path);
		}
	}

	/** The name of the pattern's device and template. */
	public void setBumpGroupTemplateName(String name) {
		mGroupName = name;
	}

	/** Bumps made from parameters: size (diameter or width), layer name and PadShapeStyle name. */
	public void setBumpParams(double size, String layerName, String shape) {
		mBumpTemplate = null;
		mBumpSize = toDbu(size);
		mLayerName = layerName;
		mShape = PadTemplate.PadShapeStyle.valueOf(shape);
	}

	/** Bumps are instances of this template of the die's substrate. */
	public void setBumpTemplateName(String name) {
		mBumpTemplate = DeviceTemplate.get(mDb, parentTemplate().getSubstrate(), name);
		if (mBumpTemplate == null) {
			ALog.logError("There is no bump template '%s'.", name);
		}
	}

	/** Pitches, columns and rows of the matrix; personality "null" (or null) for none. */
	public void setMatrixParams(double pitchX, double pitchY, int cols, int rows, boolean stagger, String personality) {
		mPitchX = toDbu(pitchX);
		mPitchY = toDbu(pitchY);
		mCols = cols;
		mRows = rows;
		mStagger = stagger;
		mPersonalityName = (personality == null || personality.equals("null") || personality.isEmpty()) ? null : personality;
	}

	protected DeviceTemplate parentTemplate() {
		return mParentPath.getLast().getTemplate();
	}

	/**
	 * Makes the pattern: a centre matrix of bumps in the parent, named after the group and placed
	 * at (x, y) of the parent. Its bumps join the personality, when one is given.
	 */
	public Device goMatrix(long x, long y) {
		if (mParentPath == null || mParentPath.getLast() == null) {
			ALog.logError("No parent device is set for the bump pattern.");
			return null;
		}
		DeviceTemplate parent = parentTemplate();
		DeviceMatrixFactory dmf;
		try {
			dmf = new DeviceMatrixFactory(mDb, parent.getKeyStr());
		} catch (LSession.NoLicenseException e) {
			return null;
		}
		PlaceableFactory<? extends DbObject> pf;
		if (mBumpTemplate != null) {
			pf = new PlaceableDevice.DeviceFromTemplateFactory(mBumpTemplate);
		} else {
			LayerShapeParameters shape = new LayerShapeParameters(
					PadTemplate.PadShapeStyle.createShape(mShape, new Object[] { mBumpSize }), mLayerName);
			pf = new PlaceableDevice.DeviceFromParametersFactory(parent.getSubstrate(), shape, mGroupName + "_pad",
					mGroupName + "_bump");
		}
		@SuppressWarnings("unchecked")
		PlaceableFactory<DbObject> anyPf = (PlaceableFactory<DbObject>) pf;
		dmf.setPlaceableFactory(anyPf);
		dmf.setStagger(mStagger);
		dmf.setBumpBaseName(mGroupName);
		Device group;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(mDb, "Create Bump Pattern")) {
			group = dmf.createCenterMatrix(mCols, mRows, mPitchX, mPitchY);
			if (group == null) {
				return null;
			}
			group.getTemplate().setName(DeviceTemplate.getUniqueName(parent.getSubstrate(), mGroupName));
			group.setName(Device.getUniqueName(parent, mGroupName));
			group.setLoc(new APoint2D(x, y));
			if (mPersonalityName != null) {
				Personality p = Personality.getOrCreate(parent, Personality.Type.PORT, mPersonalityName);
				DevicePath toGroup = new DevicePath(parent).withChild(group);
				for (Device bump : group.getTemplate().getChildren()) {
					for (PinInstance pi : bump.getPins()) {
						p.apply(toGroup.withChild(bump), pi);
					}
				}
				BumpFactoryData bfd = BumpFactoryData.getForTemplate(group.getTemplate(), true);
				bfd.setBumpPersonality(p);
			}
		}
		return group;
	}

	public void usePersonalities(boolean b) {
		mUsePersonalities = b;
	}

	public void clrActivePersonalities() {
		mActivePersonalities.clear();
	}

	public void addActivePersonality(String key) {
		Personality p = Personality.getByKeyStr(mDb, key);
		if (p == null) {
			ALog.logError("There is no personality '%s'.", key);
			return;
		}
		mActivePersonalities.add(p);
	}

	/**
	 * The template the parent device is placed in. It holds the RDL route group, so that the
	 * parent's own pins are reached through the parent device as pin instances (the router needs
	 * an instance at each end).
	 */
	protected DeviceTemplate routeTemplate() {
		return mParentPath.getLast().getParent();
	}

	/** The path of the parent device in routeTemplate(). */
	protected DevicePath routeRoot() {
		return new DevicePath(routeTemplate(), mParentPath.getLast());
	}

	/** The RDL route group of the pattern, in routeTemplate(). */
	protected Personality getRdlPersonality() {
		return Personality.getOrCreate(routeTemplate(), Personality.Type.RDL, mGroupName + "_RDL");
	}

	/**
	 * Schedules a connection from each IO pad on the parent's substrate (only the pads of the active
	 * personalities when personalities are used) to the nearest free bump of the pattern, in the
	 * pattern's RDL route group; earlier connections of the group are replaced. Returns how many.
	 */
	public int scheduleFromDieIOtoBump() {
		DeviceTemplate parent = parentTemplate();
		Device group = Device.getChildDevice(parent, mGroupName);
		if (group == null) {
			ALog.logError("There is no bump pattern '%s' in '%s'.", mGroupName, parent.getName());
			return 0;
		}
		DevicePath root = routeRoot();
		List<HierInst<PinTemplate>> pads = new ArrayList<>();
		for (HierInst<PinTemplate> hp : parent.getPinsAndDescendants(true)) {
			if (hp.getDbObject().getType() == PinTemplate.Type.IOPAD && !hp.getPath().contains(group)) {
				pads.add(HierInst.create(new DevicePath(root, hp.getPath()), hp.getDbObject()));
			}
		}
		if (mUsePersonalities) {
			pads.clear();
			for (Personality p : mActivePersonalities) {
				p.getObjects().forEach(hi -> {
					if (hi.getDbObject() instanceof PinInstance && ((PinInstance) hi.getDbObject()).getType() == PinTemplate.Type.IOPAD) {
						pads.add(HierInst.create(new DevicePath(root, hi.getPath()), ((PinInstance) hi.getDbObject()).getPinTemplate()));
					}
				});
			}
		}
		List<HierInst<PinTemplate>> bumps = new ArrayList<>();
		DevicePath toGroup = root.withChild(group);
		for (Device bump : group.getTemplate().getChildren()) {
			for (PinTemplate pt : bump.getTemplate().getPins()) {
				bumps.add(HierInst.create(toGroup.withChild(bump), pt));
			}
		}
		Personality rdl = getRdlPersonality();
		int n = 0;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(mDb, "Schedule IO to Bumps")) {
			for (SchedConn sc : AUtil.linkedList(rdl.getSchedConns())) {
				sc.deleteFromDb();
			}
			for (HierInst<PinTemplate> pad : pads) {
				APoint2D at = worldLoc(pad);
				HierInst<PinTemplate> best = null;
				double bestDist = Double.MAX_VALUE;
				for (HierInst<PinTemplate> b : bumps) {
					double d = at.distance(worldLoc(b));
					if (d < bestDist) {
						bestDist = d;
						best = b;
					}
				}
				if (best == null) {
					break;
				}
				bumps.remove(best);
				SchedConn.create(rdl, pad.getPath(), pad.getDbObject().getFirstPortTemplate(), best.getPath(),
						best.getDbObject().getFirstPortTemplate());
				// as RouteQueue.addSchedToPersonality: the bump joins the pad's net (the router
				// routes on the bump's substrate net); a bump pin on the unused net gets a net of
				// its own name first, so each bump device maps it apart
				Net padNet = new HierPin(pad.getPath(), pad.getDbObject()).getSubstrateNet();
				if (padNet != null && !padNet.isUnused()) {
					PinTemplate bp = best.getDbObject();
					if (bp.getNet().isUnused()) {
						bp.setNet(Net.getOrCreate(bp.getDeviceTemplate(), bp.getName()));
					}
					DevicePath inParent = new DevicePath(parent);
					for (int i = 1; i < best.getPath().size(); i++) {
						inParent.add(best.getPath().get(i));
					}
					NetMap.mapThroughPath(inParent, bp.getNet(), padNet.getName(), true);
				}
				n++;
			}
		}
		ALog.logInfo("%d IO pads scheduled to bumps of '%s'%s.", n, mGroupName,
				n < pads.size() ? String.format(" (%d pads found no free bump)", pads.size() - n) : "");
		return n;
	}

	/** The pin's location in the parent template. */
	protected static APoint2D worldLoc(HierInst<PinTemplate> pin) {
		APoint2D p = pin.getDbObject().getLoc();
		DevicePath path = pin.getPath();
		for (int i = path.size() - 1; i >= 0; i--) {
			p = path.get(i).toParent(p);
		}
		return p;
	}

	/**
	 * Routes the pattern's RDL route group with the given wire width and clearance (design units)
	 * on the named layer of the parent's substrate.
	 */
	public void rdlRoute(String width, String clearance, String layerName) {
		Personality rdl = getRdlPersonality();
		Layer layer = parentTemplate().getSubstrate().getLayer(layerName);
		if (layer == null) {
			ALog.logError("There is no layer '%s'.", layerName);
			return;
		}
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(mDb, "RDL Route Bumps")) {
			route(rdl, width, clearance, layer);
		}
	}

	/** Routes the connections of route group p with the RDL router on layer. */
	protected void route(Personality p, String width, String clearance, Layer layer) {
		// the router reads the rules from the rule set of each connection's end A
		RuleSet rs = RuleSetMgr.create(parentTemplate(), RuleSet.RULECLASS.PHYSICAL, p.getName());
		Constraint.setConstraintValue(rs, Constraint.WIRE_WIDTH, new AExpression(width));
		Constraint.setConstraintValue(rs, Constraint.MAX_WIRE_WIDTH, toDbu(width));
		Constraint.setConstraintValue(rs, Constraint.WIRE_CLEAR, toDbu(clearance));
		Constraint.setConstraintValue(rs, Constraint.ROUTE_LAYER, layer);
		for (SchedConn sc : p.getSchedConns()) {
			RuleSetMgr.setMyRuleSet(rs, sc.getHierPortA().getPin());
		}
		RDLRouterInterface router = new RDLRouterInterface();
		router.setDiePath(mParentPath.toString());
		router.addPersonality(p.getKeyStr());
		router.setRoutingPath(mParentPath.toString());
		router.route();
	}

	protected String termPackageName() {
		return mGroupName + "_TermPackage";
	}

	/** The escape route group of the pattern, in routeTemplate(). */
	protected Personality getEscapePersonality() {
		return Personality.getOrCreate(routeTemplate(), Personality.Type.RDL, mGroupName + "_ESC");
	}

	/**
	 * Escapes the bumps of the pattern that are on a net (those of the active personalities when
	 * personalities are used): makes a test package (a cover cell "&lt;group&gt;_TermPackage" in the parent) with a
	 * via pad of the given diameter beside each bump, outward from the pattern's centre at the
	 * clearance from the bump, schedules a connection from each bump to its via in the pattern's
	 * escape route group and, unless justSchedule, routes that group with the given trace width and
	 * clearance on the bumps' layer. An earlier test package and schedule are replaced. Returns how
	 * many bumps were scheduled.
	 */
	public int escapeRouteBumps(String width, String clearance, String viaSize, boolean justSchedule) {
		DeviceTemplate parent = parentTemplate();
		Device group = Device.getChildDevice(parent, mGroupName);
		if (group == null) {
			ALog.logError("There is no bump pattern '%s' in '%s'.", mGroupName, parent.getName());
			return 0;
		}
		long clear = toDbu(clearance);
		long viaR = toDbu(viaSize) / 2;
		DevicePath toGroup = new DevicePath(parent).withChild(group);
		APoint2D centre = group.getLoc();
		Layer layer = null;
		Personality esc = getEscapePersonality();
		int n = 0;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(mDb, "Escape Route Bumps")) {
			removeTermPackage();
			DeviceTemplate termT = DeviceTemplate.create(parent.getSubstrate(), termPackageName(), true);
			termT.setType(DeviceTemplate.Type.COVER);
			termT.setIsSynthesized(true);
			List<HierPin> bumps = new ArrayList<>();
			List<PinTemplate> terms = new ArrayList<>();
			for (Device bump : group.getTemplate().getChildren()) {
				for (PinInstance pi : bump.getPins()) {
					if (mUsePersonalities && !mActivePersonalities.contains(pi.getPersonality())) {
						continue;
					}
					HierPin b = new HierPin(toGroup.withChild(bump), pi);
					// only bumps on a net (as by scheduleFromDieIOtoBump) have something to escape
					Net bumpNet = new HierPin(new DevicePath(routeRoot(), b.getPath()), pi.getPinTemplate()).getSubstrateNet();
					Layer l = pi.getPinTemplate().getLayersInUse().findFirst().orElse(null);
					if (bumpNet == null || bumpNet.isUnused() || l == null) {
						continue;
					}
					layer = l;
					APoint2D at = b.getWorldLoc();
					double dx = at.getX() - centre.getX();
					double dy = at.getY() - centre.getY();
					double len = Math.hypot(dx, dy);
					if (len == 0) {
						dx = 1;
						len = 1;
					}
					long d = pi.getPinTemplate().getBoundsOfLargestGeom(l).width() / 2 + clear + viaR;
					PadTemplate pad = PadTemplate.create(mDb, parent.getSubstrate());
					LayerShape.create(mDb, l, pad, PadTemplate.PadShapeStyle.createShape(PadTemplate.PadShapeStyle.Circle,
							new Object[] { 2 * viaR }));
					String name = bump.getName() + "_" + pi.getName();
					PinTemplate term = PinTemplate.create(Net.getOrCreate(termT, name), name, pad,
							at.getX() + Math.round(d * dx / len), at.getY() + Math.round(d * dy / len));
					term.setType(PinTemplate.Type.VIA);
					bumps.add(b);
					terms.add(term);
				}
			}
			Device termD = Device.create(mDb, termPackageName(), termT, parent);
			termD.setLoc(new APoint2D(0, 0));
			DevicePath root = routeRoot();
			for (int i = 0; i < bumps.size(); i++) {
				HierPin b = bumps.get(i);
				PinTemplate term = terms.get(i);
				DevicePath bumpPath = new DevicePath(root, b.getPath());
				SchedConn.create(esc, bumpPath, b.getPinTemplate().getFirstPortTemplate(), root.withChild(termD),
						term.getFirstPortTemplate());
				// the via joins the bump's net
				Net bumpNet = new HierPin(bumpPath, b.getPinTemplate()).getSubstrateNet();
				NetMap.mapThroughPath(new DevicePath(parent).withChild(termD), term.getNet(), bumpNet.getName(), true);
				n++;
			}
			ALog.logInfo("%d bumps of '%s' scheduled to vias of '%s'.", n, mGroupName, termD.getName());
			if (!justSchedule && layer != null) {
				route(esc, width, clearance, layer);
			}
		}
		return n;
	}

	/**
	 * Removes the pattern's test package (made by escapeRouteBumps): its device and template, the
	 * wires ending on its vias, and the connections of the escape route group.
	 */
	public void removeTermPackage() {
		DeviceTemplate parent = parentTemplate();
		Device termD = Device.getChildDevice(parent, termPackageName());
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(mDb, "Remove Test Package")) {
			for (SchedConn sc : AUtil.linkedList(getEscapePersonality().getSchedConns())) {
				sc.deleteFromDb();
			}
			if (termD == null) {
				return;
			}
			DeviceTemplate termT = termD.getTemplate();
			for (Wire w : AUtil.linkedList(mDb.getObjects(Wire.class))) {
				if (w.getPins().stream().anyMatch(p -> p.getDbObject().getDeviceTemplate() == termT)) {
					w.deleteFromDb();
				}
			}
			termD.deleteFromDb(true);
		}
	}
}
