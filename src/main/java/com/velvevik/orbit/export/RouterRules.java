/*
 * Builds an in-memory tree of router rule nodes from the design's constraint contexts and returns
 * it as a CCTFileOutDo.RuleNode. build runs fixed steps in order: board-wide width and clearance,
 * plain net classes, class-to-class clearances, device regions, then differential pairs. One
 * ClassCounter is shared by the class, class_class and region steps, so the generated class names
 * depend on that order and on the precedence sort inside each step. Each node holds a tag, an
 * ordered list of string values and an ordered list of children, and database values are converted
 * to user units before they are stored.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.ConstraintContext;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceRegion;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Each instance is one node; the root made by build has an empty tag and serves only as a
 * container for the top-level nodes.
 */
public class RouterRules implements CCTFileOutDo.RuleNode {

	protected static final String DEFINE       = "define";
	protected static final String RULE         = "rule";
	protected static final String CLASS        = "class";
	protected static final String WIDTH        = "width";
	protected static final String CLEARANCE    = "clearance";
	protected static final String PCB          = "PCB";
	protected static final String TYPE         = "type";
	protected static final String LAYER_RULE   = "layer_rule";
	protected static final String REGION       = "region";
	protected static final String REGION_CLASS = "region_class";
	protected static final String PAIR         = "pair";
	protected static final String NETS         = "nets";
	protected static final String CLASS_CLASS  = "class_class";
	protected static final String CLASSES      = "classes";
	
	String mTag;
	List<String> mValues;
	List<CCTFileOutDo.RuleNode>  mChildren;

	/**
	 * Hands out class names in sequence: the first getName call returns C_1, the next C_2, and so
	 * on, because the count starts at 1 and is incremented after each name is built.
	 */
	protected static class ClassCounter {
		int mCnt;
		public ClassCounter() {
			mCnt = 1;
		}
		
		public String getName() {
			String name = "C_" + mCnt;
			mCnt++;
			return name;
		}
	}
	
	/**
	 * The order of these calls fixes the names. For example, with two plain classes and one
	 * class-to-class context, the plain classes get C_1 and C_2, the pair gets C_3 and C_4, and
	 * region classes start at C_5.
	 */
	public static CCTFileOutDo.RuleNode build(Db db) {
		RouterRules root = new RouterRules("");
		ClassCounter counter = new ClassCounter();
		buildPCB(db, root);
		buildClass(db, root, counter);
		buildClassClass(db, root, counter);
		buildRegion(db, root, counter);
		buildDiffPair(db, root);
		return root;
	}
	
	/**
	 * Emits two separate rule PCB nodes, one holding only the width and one holding only the
	 * clearance. Both use the net-weighted majority values, formatted with the unit's toUserStr.
	 */
	protected static void buildPCB(Db db, RouterRules root) {
		APair<Long, Long> majorRule = getMajorityWidthClearance(db);
		Unit unit = Design.getUnit(db);
		String widthUU = unit.toUserStr(majorRule.first);
		String clearUU = unit.toUserStr(majorRule.second);
		RouterRules ruleNode = new RouterRules(RULE);
		ruleNode.addValue(PCB);
		RouterRules widthNode = new RouterRules(WIDTH);
		widthNode.addValue(widthUU);
		ruleNode.addChild(widthNode);
		root.addChild(ruleNode);
		RouterRules clearRuleNode = new RouterRules(RULE);
		clearRuleNode.addValue(PCB);
		RouterRules clearanceNode = new RouterRules(CLEARANCE);
		clearanceNode.addValue(clearUU);
		clearRuleNode.addChild(clearanceNode);
		root.addChild(clearRuleNode);
	}

	/**
	 * The majorities of width and clearance counted by the number of net.
	 */
	protected static APair<Long, Long> getMajorityWidthClearance(Db db) {
		// When no context has a width or a clearance, the user value "20.0" converted to database
		// units is returned for that slot.
		Long defaultDbu = Design.getUnit(db).fromUserString("20.0");
		Map<Long, Long> widthCounter = new HashMap<>();
		Map<Long, Long> clearanceCounter = new HashMap<>();
		db.getObjects(ConstraintContext.class).stream().forEach(cc -> {

			// Each context's vote is weighted by the number of nets in its primary personality.
			Long numNets = cc.getPrimary().getObjects(Net.class).count();
			
			// Sums net counts per distinct width. For example, A with width 5 and 3 nets, B with
			// width 5 and 2 nets, and C with width 8 and 4 nets give 5→5 and 8→4, so 5 wins.
			getWidth(cc).ifPresent(w -> {
				if (widthCounter.containsKey(w)) {
					Long newSum = numNets + widthCounter.get(w);
					widthCounter.put(w, newSum);
				} else {
					widthCounter.put(w, numNets);
				}
			});
			// A context's clearance vote is the smallest of its typed clearances, taken from
			// getClearance.
			getClearance(cc).ifPresent(c -> {
				if (clearanceCounter.containsKey(c)) {
					Long newSum = numNets + clearanceCounter.get(c);
					clearanceCounter.put(c, newSum);
				} else {
					clearanceCounter.put(c, numNets);
				}
			});
		});
		APair<Long, Long> ret = new APair<>(defaultDbu, defaultDbu);
		if (!widthCounter.isEmpty()) {
			// Collections.max keeps the first maximum it meets, so on a tie the winner follows
			// HashMap iteration order, which is not specified.
			ret.first = Collections.max(widthCounter.entrySet(), Comparator.comparingLong(
					Map.Entry::getValue)).getKey();
		}
		if (!clearanceCounter.isEmpty()) {
			ret.second = Collections.max(clearanceCounter.entrySet(), Comparator.comparingLong(
					Map.Entry::getValue)).getKey();
		}
		return ret;
	}

	/**
	 * Sorts in ascending precedence, so lower precedence values receive earlier class names.
	 * Collections.sort is stable, so contexts with equal precedence keep the order the database
	 * returned.
	 */
	protected static void sortByPrecedence(List<ConstraintContext> classes) {
		Collections.sort(classes, (c1, c2) -> {
			return c1.getPrecedence() - c2.getPrecedence();
		});
	}
	
	/**
	 * Handles contexts that pass isClass and gives each one the next counter name.
	 */
	protected static void buildClass(Db db, RouterRules root, ClassCounter counter) {
		List<ConstraintContext> classes = db.getObjects(ConstraintContext.class).stream()
				.filter(RouterRules::isClass).collect(Collectors.toList());
		sortByPrecedence(classes);
		// class counter

		for (ConstraintContext cc : classes) {
			String name = counter.getName();
			buildOneClass(root, cc, name);
		}
	}
	
	/**
	 * True when the related personality is absent or is the same object as the primary, and there
	 * is no region. The related test is the exact opposite of the filter in buildClassClass.
	 * Region contexts are left to buildRegion.
	 */
	protected static boolean isClass(ConstraintContext cc) {
		boolean noRelatedClass = false;
		Optional<Personality> rel = cc.getRelated();
		if (rel.isPresent()) {
			if (rel.get()==cc.getPrimary()) {
				noRelatedClass = true;
			}
		} else {
			noRelatedClass = true;
		}
		return noRelatedClass && cc.getRegion().isEmpty();
	}
	
	/**
	 * Defines the net class, then attaches one layer_rule per layer of the context directly under
	 * the class node.
	 */
	protected static void buildOneClass(RouterRules root, ConstraintContext cc, String name) {
		RouterRules classNode = buildOneNetGrpClass(root, cc.getPrimary(), name);
		// layer rule
		buildLayeredRules(classNode, cc, false);
	}
	
	/**
	 * Creates one layer_rule node per layer, named after the layer, each holding a single rule
	 * child. If the context has no layers, nothing is added. clearOnly set to true leaves out the
	 * non-clearance router rules.
	 */
	protected static void buildLayeredRules(RouterRules classNode, ConstraintContext cc, boolean clearOnly) {
		cc.getLayer().getObjects(Layer.class).forEach(l -> {
			RouterRules layerNode = new RouterRules(LAYER_RULE);
			layerNode.addValue(l.getDbObject().getName());
			classNode.addChild(layerNode);
			RouterRules ruleNode = new RouterRules(RULE);
			layerNode.addChild(ruleNode);
			buildConstraints(cc, ruleNode, clearOnly);
		});
	}
	
	/**
	 * Clearance nodes always come before the other router rule nodes inside a rule.
	 */
	protected static void buildConstraints(ConstraintContext cc, RouterRules ruleNode, boolean clearOnly) {
		addClearance(cc, ruleNode);
		if (!clearOnly) {
			addRouterRules(cc, ruleNode);
		}
	}
	
	/**
	 * Looks up the constraint whose descriptor is named "width" and returns empty when the context
	 * has none. The cast assumes the value is a Long.
	 */
	protected static Optional<Long> getWidth(ConstraintContext cc) {
		@SuppressWarnings("unchecked")
		Constraint<Long> cons = (Constraint<Long>) Constraint.getConstraint(cc, Constraint.getDescriptor(WIDTH));
		if (cons==null) {
			return Optional.empty();
		}
		return Optional.of(cons.getValue());
	}

	protected static void addWidth(ConstraintContext cc, RouterRules parent) {
		getWidth(cc).ifPresent(w -> {
			RouterRules widthNode = new RouterRules(WIDTH);
			parent.addChild(widthNode);
			widthNode.addValue(toUserUnit(w, cc));			
		});
	}
	
	/**
	 * Returns the minimum over all typed clearances. For example, values 6, 4 and 8 give 4.
	 */
	protected static Optional<Long> getClearance(ConstraintContext cc) {
		List<APair<Long, String>> cData = getClearances(cc);
		if (cData.isEmpty()) {
			return Optional.empty();
		}
		return cData.stream().map(d -> d.first).min(Long::compareTo);
	}
	
	/**
	 * Collects one (value, type) pair for each router-typed clearance descriptor present on the
	 * context. When the constraint name contains an underscore, the type joins its second and
	 * third underscore-separated parts, so "x_y_z" gives "y_z". Otherwise the type is the empty
	 * string.
	 */
	protected static List<APair<Long, String>> getClearances(ConstraintContext cc) {
		List<APair<Long, String>> ret = new ArrayList<>();
		for (Constraint.Descriptor<?> desc : Constraint.getRouterTypedClearanceDescriptors()) {
			@SuppressWarnings("unchecked")
			Constraint<Long> cons = (Constraint<Long>) Constraint.getConstraint(cc, desc);
			if (cons==null) {
				continue;
			}
			String typeStr = "";
			if (cons.getName().contains("_")) {
				String[] typeArr = cons.getName().split("_");
				typeStr = typeArr[1] + "_" + typeArr[2];
			}
			ret.add(new APair<>(cons.getValue(), typeStr));
		}
		return ret;
	}

	/**
	 * Adds one clearance node per typed clearance. A type child is added only when the type string
	 * was built from an underscored name, because only those strings contain "_".
	 */
	protected static void addClearance(ConstraintContext cc, RouterRules parent) {
		List<APair<Long, java.lang.String>> cDataList = getClearances(cc);
		for (APair<Long, String> pair : cDataList) {
			String clearUU = toUserUnit(pair.first, cc);
			RouterRules clearanceNode = new RouterRules(CLEARANCE);
			clearanceNode.addValue(clearUU);
			parent.addChild(clearanceNode);
			if (pair.second.contains("_")) {
				RouterRules typeNode = new RouterRules(TYPE);
				typeNode.addValue(pair.second);
				clearanceNode.addChild(typeNode);
			}
		}
	}

	/**
	 * Adds one node for each router descriptor present on the context. The node is tagged with the
	 * descriptor's name and holds the value in user units.
	 */
	protected static void addRouterRules(ConstraintContext cc, RouterRules parent) {
		for (Constraint.Descriptor<?> desc : Constraint.getRouterDescriptors()) {
			@SuppressWarnings("unchecked")
			Constraint<Long> cons = (Constraint<Long>) Constraint.getConstraint(cc, desc);
			if (cons==null) {
				continue;
			}
			RouterRules ruleNode = new RouterRules(desc.getName());
			parent.addChild(ruleNode);
			ruleNode.addValue(toUserUnit(cons.getValue(), cc));
		}
	}
	
	/**
	 * Picks every context that has a region, whatever its related personality. Each context gets
	 * one name, which is shared by all instances of its region's owner.
	 */
	protected static void buildRegion(Db db, RouterRules root, ClassCounter counter) {
		List<ConstraintContext> classes = db.getObjects(ConstraintContext.class).stream()
				.filter(cc -> cc.getRegion().isPresent()).collect(Collectors.toList());
		sortByPrecedence(classes);
		// class counter
		for (ConstraintContext cc : classes) {
			String name = counter.getName();
			buildOneDeviceRegion(root, cc, name);
		}
	}
	
	/**
	 * Emits region rules once for each hierarchical instance of the template that owns the region.
	 * The same class name is reused, so a define class node with that name is added once per
	 * instance.
	 */
	protected static void buildOneDeviceRegion(RouterRules root, ConstraintContext cc, String name) {
		Optional<DeviceRegion> regionOpt = cc.getRegion();
		if (regionOpt.isEmpty()) {
			return;
		}
		DeviceRegion region = regionOpt.get();
		DeviceTemplate devT = region.getOwner();
		for (DevicePath devicePath : devT.getHierarchicalInstances()) {
			// each hier inst
			buildOneRegion(devicePath, region, root, cc, name);
		}
	}
	
	/**
	 * Converts with the design unit and formats with Double.toString, which uses scientific
	 * notation for magnitudes of 10^7 or more and below 10^-3.
	 */
	protected static String toUserUnit(long dbUnitVal, ConstraintContext cc) {
		Double retValue = Design.getUnit(cc.getDb()).toUser(dbUnitVal);
		return retValue.toString();
	}

	/**
	 * Returns two strings, x first and then y.
	 */
	protected static List<String> toUserUnit(APoint2D pt, ConstraintContext cc) {
		ArrayList<String> ret = new ArrayList<>();
		ret.add(toUserUnit(pt.getX(), cc));
		ret.add(toUserUnit(pt.getY(), cc));
		return ret;
	}
	
	protected static void buildOneRegion(DevicePath devicePath, DeviceRegion region, RouterRules root, ConstraintContext cc, 
			String name) {
		// The shape is offset by the instance location, so the emitted coordinates follow where
		// this instance is placed.
		APoint2D loc = devicePath.getLoc();
		AGeom shape = region.getShape().copy();
		shape.moveBy(loc.getX(), loc.getY());
		buildOneNetGrpClass(root, cc.getPrimary(), name);
		// For each layer of the context, adds a define region holding the shape on that layer, a
		// region_class naming the class, and a rule with all of the context's constraints.
		cc.getLayer().getObjects(Layer.class).forEach(l -> {
			RouterRules defineNode = new RouterRules(DEFINE);
			root.addChild(defineNode);
			RouterRules regionNode = new RouterRules(REGION);
			defineNode.addChild(regionNode);
			buildShapeNode(shape, regionNode, l.getDbObject().getName(), cc);
			RouterRules classNode2 = new RouterRules(REGION_CLASS);
			regionNode.addChild(classNode2);
			classNode2.addValue(name);
			RouterRules ruleNode = new RouterRules(RULE);
			regionNode.addChild(ruleNode);
			buildConstraints(cc, ruleNode, false);
		});
	}
	
	/**
	 * The tag is "polygon" only when the shape's getName equals "APolygon". Any other shape is
	 * tagged "rect" and cast to ARect. Values are the layer name followed by LL x, LL y, UR x, UR
	 * y for a rect, or by x, y for each point in order for a polygon.
	 */
	protected static RouterRules buildShapeNode(AGeom shape, RouterRules parent, String layerName, ConstraintContext cc) {
		String shapeStr = "rect";
		if (shape.getName().compareTo("APolygon")==0) {
			shapeStr = "polygon";
		}
		RouterRules shapeNode = new RouterRules(shapeStr);
		parent.addChild(shapeNode);
		shapeNode.addValue(layerName);
		if (shapeStr.compareTo("rect")==0) {
			toUserUnit(((ARect) shape).getLL(), cc).forEach(shapeNode::addValue);
			toUserUnit(((ARect) shape).getUR(), cc).forEach(shapeNode::addValue);
		} else {
			for (APoint2D pt : ((APolygon) shape).getPointList()) {
				toUserUnit(pt, cc).forEach(shapeNode::addValue);
			}
		}
		return shapeNode;
	}
	
	/**
	 * Picks contexts whose related personality exists, is a different object from the primary, and
	 * that have no region. Each one takes two consecutive names, for example C_3 for the primary
	 * and C_4 for the related group.
	 */
	protected static void buildClassClass(Db db, RouterRules root, ClassCounter counter) {
		List<ConstraintContext> classes = db.getObjects(ConstraintContext.class).stream()
				.filter(cc -> cc.getRelated().isPresent() &&
				cc.getRelated().get()!=cc.getPrimary() &&
				cc.getRegion().isEmpty()).collect(Collectors.toList());
		sortByPrecedence(classes);
		// class counter
		for (ConstraintContext cc : classes) {
			String name1 = counter.getName();
			String name2 = counter.getName();
			buildOneClassClass(root, cc, name1, name2);
		}
	}

	/**
	 * Adds a define class node whose values are the class name followed by every net name in the
	 * personality. It returns the class node so callers can attach rules under it. An empty
	 * personality yields a class holding only its name.
	 */
	protected static RouterRules buildOneNetGrpClass(RouterRules root, Personality netGrp, String name) {
		RouterRules defineNode = new RouterRules(DEFINE);
		root.addChild(defineNode);
		RouterRules classNode = new RouterRules(CLASS);
		classNode.addValue(name);
		defineNode.addChild(classNode);
		netGrp.getObjects(Net.class).forEach(n -> {
			classNode.addValue(n.getDbObject().getName());
		});
		return classNode;
	}
	
	/**
	 * Defines both net groups as classes, then a class_class whose classes child lists both names.
	 * Only clearances are attached here, because clearOnly is true.
	 */
	protected static void buildOneClassClass(RouterRules root, ConstraintContext cc, String name1, String name2) {
		Optional<Personality> rel = cc.getRelated();
		if (rel.isPresent()) {
			buildOneNetGrpClass(root, cc.getPrimary(), name1);
			buildOneNetGrpClass(root, rel.get(), name2);
			RouterRules defineNode = new RouterRules(DEFINE);
			root.addChild(defineNode);
			RouterRules classNode = new RouterRules(CLASS_CLASS);
			defineNode.addChild(classNode);
			RouterRules classesNode = new RouterRules(CLASSES);
			classNode.addChild(classesNode);
			classesNode.addValue(name1);
			classesNode.addValue(name2);
			buildLayeredRules(classNode, cc, true);
		}
	}
	
	protected static void buildDiffPair(Db db, RouterRules root) {
		Design design = Design.getDesign(db);
		// Differential pairs are emitted only when ifExactlyOne yields a child of the design.
		// Otherwise the method returns without adding anything.
		Device topDevice = (Device) AUtil.ifExactlyOne(design.getChildren().stream()).orElse(null);
		if (topDevice==null) {
			return;
		}
		DeviceTemplate devT = topDevice.getTemplate();
		DevicePath path = devT.getPathToPresentUser();
		Set<Net> diffPairSet = new HashSet<>();
		for (Net net : devT.getNets()) {
			Net mate = Net.getDiffPairMate(net, path);
			// Skips unused nets, nets without a mate on the path, and nets whose mate is already
			// recorded. This emits each pair once: for nets P and N, P emits (P, N), and N is
			// later skipped because its mate P is already in the set.
			if (net.isUnused() || mate==null || diffPairSet.contains(mate)) {
				continue;
			}
			diffPairSet.add(net);
			diffPairSet.add(mate);
			RouterRules defineNode = new RouterRules(DEFINE);
			root.addChild(defineNode);
			RouterRules pairNode = new RouterRules(PAIR);
			defineNode.addChild(pairNode);
			RouterRules netNode = new RouterRules(NETS);
			pairNode.addChild(netNode);
			netNode.addValue(net.getName());
			netNode.addValue(mate.getName());
		}		
	}
	
	/**
	 * New nodes start with empty value and child lists, and values keep the order in which they
	 * were added.
	 */
	protected RouterRules(String tag) {
		mTag = tag;
		mValues = new ArrayList<>();
		mChildren = new ArrayList<>();
	}
	
	protected void addChild(CCTFileOutDo.RuleNode c) {
		mChildren.add(c);
	}
	
	protected void addValue(String val) {
		mValues.add(val);
	}

	@Override
	public String getTag() {
		return mTag;
	}

	@Override
	public List<String> getValues() {
		// Returns the node's own list rather than a copy, so changes made by a caller alter the
		// node.
		return mValues;
	}

	@Override
	public List<com.velvevik.orbit.export.CCTFileOutDo.RuleNode> getChildren() {
		return mChildren;
	}
	
}
