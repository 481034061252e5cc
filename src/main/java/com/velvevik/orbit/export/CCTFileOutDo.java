/*
 * Writes a text do file of routing rules for the device at the end of a DevicePath, using data
 * already gathered in a CCTFile. The constructor replaces any existing file, opens a CCTFileWriter
 * on it and takes the constraints, diff pairs, class definitions and net map from the CCTFile.
 * writeDo writes a timestamped header and then follows one of two paths. If the device database
 * holds any ConstraintContext, it writes a rule tree built by RouterRules. Otherwise it writes
 * class definitions, pair definitions and the constraint sections, in that order, and then closes
 * the writer. Each section prints a banner directly to mOut and then builds nested elements with
 * startElement, putElement and closeElement.
 */
package com.velvevik.orbit.export;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.ConstraintContext;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.orbit.CCTFile.CCTFile;
import com.velvevik.orbit.CCTFile.CCTFileConstraints;
import com.velvevik.orbit.CCTFile.CCTFileConstraints.CCTConstraint;
import com.velvevik.orbit.CCTFile.CCTFileConstraints.ConstraintId;
import com.velvevik.orbit.CCTFile.CCTFileConstraints.ConstraintType;
import com.velvevik.orbit.CCTFile.CCTFileConstraints.RuleType;
import com.velvevik.orbit.DevicePath;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class CCTFileOutDo {

	protected static final String COMMENT_SEPARATOR = "################################################################################";

	/**
	 * Fixed switch that writeMisc reads to choose between stack_via on and off.
	 */
	protected static final boolean APR_ALLOW_STACK_VIAS = false;

	protected static final String DEFINE = "define";
	protected static final String WIDTH = "width";
	protected static final String CLEARANCE = "clearance";

	protected Device mDevice;
	protected CCTFile mCCTFile;
	protected CCTFileWriter mWriter;
	protected List<CCTConstraint> mConstraints;
	/**
	 * Pairs of net names; each key and its value are written together as one pair definition.
	 */
	protected BiMap<String, String> mDiffPairs;
	/**
	 * Maps an output net name to its database Net; lookups go through the inverse to turn a Net
	 * found in the template back into the name written to the file.
	 */
	protected BiMap<String, Net> mNetMap;

	/**
	 * Class name to member strings; each entry becomes one define class element.
	 */
	protected Map<String, List<String>> mClasses;

	/**
	 * The empty bimaps created first are replaced by the ones returned from cctFile, so the fields
	 * only hold what cctFile supplies.
	 */
	public CCTFileOutDo(File file, DevicePath rootPath, CCTFile cctFile) {
		this.mWriter = null;
		this.mConstraints = null;
		this.mDiffPairs = HashBiMap.create();
		this.mNetMap = HashBiMap.create();

		// The device's database decides which path writeDo takes, and its template is used to
		// resolve net names.
		this.mDevice = rootPath.getLast();

		if (file.exists())
			AUtil.deleteFile(file);
		this.mWriter = new CCTFileWriter();
		this.mWriter.init(file);
		this.mCCTFile = cctFile;
		this.mConstraints = cctFile.getConstraints();
		this.mDiffPairs = cctFile.getDiffPairs();
		this.mClasses = cctFile.getClassesDef();
		this.mNetMap = cctFile.getNetMap();
	}

	/**
	 * The header line embeds the current local time, and the writer is closed on both paths.
	 */
	public void writeDo() {
		String comment = String.format("# File is translated from OrbitIO file %s.", LocalDateTime.now().toString());
		this.mWriter.mOut.println(comment);
		this.mWriter.mOut.print("##");
		this.mWriter.startElementNewLine("Do file");
		this.mWriter.closeElement();
		this.mWriter.flush();
		// When this is true, the rule tree replaces all class, pair and constraint output.
		if (this.useConstraintContext()) {
			this.writeRuleTree();
		} else {
			this.writeClass();
			this.writeDiffPairs();
			this.writeConstraints(mConstraints);
			this.mWriter.flush();
		}
		this.mWriter.close();
	}

	/**
	 * True exactly when the device database counts at least one ConstraintContext object.
	 */
	protected boolean useConstraintContext() {
		boolean ret = false;
		if (this.mDevice.getDb().getObjectCount(ConstraintContext.class) > 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * A node of the rule tree: a tag, plain values written right after it, and children written
	 * after those values.
	 */
	public interface RuleNode {
		String getTag();

		List<String> getValues();

		List<RuleNode> getChildren();
	}

	protected void writeRuleTree() {
		RuleNode nodes = RouterRules.build(this.mDevice.getDb());
		this.writeRuleTreeRecr(nodes, 0);
	}

	/**
	 * Depth-first walk in which a node's values are always written before any of its descendants,
	 * because children are visited only after the value loop.
	 */
	protected void writeRuleTreeRecr(RuleNode node, int level) {
		// the two top levels start their own lines, deeper levels are nested elements
		if (level < 2) {
			this.mWriter.mOut.println();
			this.mWriter.putElement(node.getTag());
		} else {
			this.mWriter.startElement(node.getTag());
		}
		for (String val : node.getValues())
			this.mWriter.putElement(val);
		for (RuleNode child : node.getChildren())
			this.writeRuleTreeRecr(child, level + 1);
		// Only nodes at level 2 and deeper opened an element, so only they close one, while the
		// two top levels just flush their line.
		if (level < 2)
			this.mWriter.flush();
		else
			this.mWriter.closeElement();
	}

	/*
	 * Write DO file define definitions
	 */
	protected void writeClass() {
		// Each entry becomes define followed by a class element holding the class name and then
		// its members, and a class with no members is still written with its name.
		this.mWriter.mOut.println();
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mWriter.mOut.println("# CLASS DEFINITIONS");
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mClasses.entrySet().stream().forEach(c -> {
			this.mWriter.putElement(DEFINE);
			// note type class pin members values
			this.mWriter.startElement("class");
			this.mWriter.putElement(c.getKey());
			for (String e : c.getValue())
				this.mWriter.putElement(e);
			this.mWriter.closeElement();
			this.mWriter.flush();
		});
	}

	/*
	 * Write DO file class rule definitions
	 */
	protected void writeGroup(List<CCTConstraint> grpConsList) {
		// Writes a banner and then one class definition with per-layer rules for each GROUP
		// constraint.
		this.mWriter.mOut.println();
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mWriter.mOut.println("# CLASS RULE DEFINITIONS");
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		grpConsList.forEach(this::writeOneGroup);

	}

	/**
	 * Takes the same GROUP list as writeGroup but writes output only for constraints that carry
	 * region values.
	 */
	protected void writeRegions(List<CCTConstraint> grpConsList) {
		this.mWriter.mOut.println();
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mWriter.mOut.println("# REGION RULE DEFINITIONS");
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		grpConsList.forEach(this::writeOneClassRegionRule);
	}

	/**
	 * Members whose names cannot be mapped are dropped silently, so a class can be written with
	 * rules but no members.
	 */
	protected void writeOneGroup(CCTConstraint cons) {
		this.mWriter.putElement(DEFINE);
		// note type class pin members values
		this.mWriter.startElement("class");
		this.mWriter.putElement(cons.getName());
		for (String netName : cons.getMembers()) {
			this.isValidNet(netName).ifPresent(name -> this.mWriter.putElement(name));
		}
		this.writeLayeredRules(cons, false);
		this.mWriter.closeElement();
		this.mWriter.flush();
	}

	/**
	 * Resolves the name in the device template and then maps the Net back through the inverse net
	 * map, returning empty when either step fails. For example, if "A" resolves to net n and
	 * mNetMap holds "A_1"→n, the result is "A_1".
	 */
	protected Optional<String> isValidNet(String netName) {
		Net net = Net.get(this.mDevice.getTemplate(), netName);
		if (net == null) {
			return Optional.empty();
		}
		String mappedNetName = this.mNetMap.inverse().get(net);
		if (mappedNetName == null) {
			return Optional.empty();
		}
		return Optional.of(mappedNetName);
	}

	/*
	 * Write DO file class to class rule definitions
	 */
	protected void writeGroupGroup(List<CCTConstraint> grpConsList) {
		// Each constraint must have at least one member, because index 0 supplies the second
		// class. The rules are written clearance-only, so width-type values are left out.
		this.mWriter.mOut.println();
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mWriter.mOut.println("# CLASS_CLASS RULE DEFINITIONS");
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		grpConsList.forEach(cons -> {
			this.mWriter.putElement(DEFINE);
			// note type class class class2
			this.mWriter.startElement("class_class");
			this.mWriter.startElement("classes");
			this.mWriter.putElement(cons.getName());
			this.mWriter.putElement(cons.getMembers()[0]);
			this.mWriter.closeElement();
			this.writeLayeredRules(cons, true);
			this.mWriter.closeElement();
			this.mWriter.flush();
		});
	}

	/**
	 * Writes one layer_rule per entry of the layer rule map, labelled with the rule value's own
	 * name rather than the map key.
	 */
	protected void writeLayeredRules(CCTConstraint cons, boolean clearanceOnly) {
		cons.getLayerRule().forEach((layer, value) -> {
			this.mWriter.startElementNewLine("layer_rule");
			this.mWriter.putElement(value.getName());

			this.writeOneRule(value, clearanceOnly);

			this.mWriter.closeElement();
			this.mWriter.flush();
		});
		this.mWriter.flush();
	}

	/**
	 * Values without a set value and the entry named region are skipped. Clearance ids go under
	 * the fixed clearance tag, and other types appear under their own name only when clearanceOnly
	 * is false. For example, a width of 0.04 plus a clearance-id value of 0.05 writes both with
	 * clearanceOnly false, but only the clearance when it is true.
	 */
	protected void writeOneRule(CCTConstraint ruleValue, boolean clearanceOnly) {
		// rule width 0.04 clearance 0.05
		this.mWriter.startElement("rule");
		for (ConstraintType typ : ruleValue.getClearances()) {
			if (typ.hasValue() && typ.getName().compareTo("region") != 0) {
				if (CCTFileConstraints.isClearanceTypeId(typ.getId())) {
					this.mWriter.startElement(CLEARANCE);
					this.mWriter.putDouble(typ.getValue());
					this.mWriter.closeElement();
				} else if (!clearanceOnly) {
					this.mWriter.startElement(typ.getName());
					this.mWriter.putDouble(typ.getValue());
					this.mWriter.closeElement();
				}
			}
		}
		this.mWriter.closeElement();
	}

	/**
	 * Each region string is split on commas into areas and each area on spaces. The first token
	 * becomes the element tag, the layer key follows, and the remaining tokens are the
	 * coordinates. For example, "rect 0 0 10 10,rect 5 5 8 8" on layer L1 writes two region
	 * definitions, the first holding rect L1 0 0 10 10. Each definition is followed by the layer's
	 * full rule.
	 */
	protected void writeOneClassRegionRule(CCTConstraint cons) {
		cons.getLayerRule().forEach((layer, value) -> {
			for (ConstraintType typ : value.getClearances()) {
				// getStringValue is an Optional, so the emptiness check must come before get.
				if (typ.getId() == ConstraintId.region && !typ.getStringValue().isEmpty()) {
					String[] regionArr = typ.getStringValue().get().split(",");
					for (String areaString : regionArr) {
						this.mWriter.putElement(DEFINE);
						this.mWriter.startElement("region");
						String regionData[] = areaString.split(" ");
						this.mWriter.startElement(regionData[0]); // region
						this.mWriter.putElement(layer); // layer
						for (int i = 1; i < regionData.length; i++) { // region coordinate
							this.mWriter.putElement(regionData[i]);
						}
						this.mWriter.closeElement();

						this.writeOneRule(value, false);

						this.mWriter.closeElement();
						this.mWriter.flush();
					}
				}
			}
		});
	}

	/*
	 * Write DO file PAIR definitions
	 */
	protected void writeDiffPairs() {
		// Each bimap entry becomes define pair nets key value, with names written as stored.
		this.mWriter.mOut.println();
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mWriter.mOut.println("# PAIR DEFINITIONS");
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mDiffPairs.entrySet().stream().forEach(rec -> {
			// define pair nets NINT1_DM nint1_dm
			this.mWriter.putElement(DEFINE);
			this.mWriter.startElement("pair");
			this.mWriter.startElement("nets");
			this.mWriter.putElement(rec.getKey());
			this.mWriter.putElement(rec.getValue());
			this.mWriter.closeElement();
			this.mWriter.closeElement();
			this.mWriter.flush();
		});
	}

	/**
	 * Writes the pcb-level stack_via setting from the constant, giving "off" while it is false.
	 */
	protected void writeMisc() {
		this.mWriter.putElement("rule pcb");
		this.mWriter.startElement("stack_via");
		if (APR_ALLOW_STACK_VIAS)
			this.mWriter.putElement("on");
		else
			this.mWriter.putElement("off");
		this.mWriter.closeElement();
		this.mWriter.flush();
	}

	/*
	 * Write DO file PCB, class, region, class to class, net and diff pair rules
	 */
	protected void writeConstraints(List<CCTConstraint> consList) {
		// Splits the constraints by name and type, then writes PCB, class, region, class-to-class,
		// net and diff-pair sections in that order.
		this.mWriter.mOut.println();
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mWriter.mOut.println("# SAMENET CLEARANCE RULES");
		// divide the constraint into 4 lists
		List<CCTConstraint> pcbConstraint = consList.stream().filter(cons -> cons.getName().equals("PCB"))
				.collect(Collectors.toList());
		// Filters by name only, so GROUP and GROUP_GROUP constraints are also in this list.
		List<CCTConstraint> netConstraint = consList.stream().filter(cons -> !cons.getName().equals("PCB"))
				.collect(Collectors.toList());
		List<CCTConstraint> grpConstraint = consList.stream().filter(cons -> cons.getType().equals(RuleType.GROUP))
				.collect(Collectors.toList());
		List<CCTConstraint> grpGrpConstraint = consList.stream().filter(cons -> cons.getType().equals(RuleType.GROUP_GROUP))
				.collect(Collectors.toList());

		// no matter net constraint or group constraint should write PCB constraint first
		this.writePcbConstraint(pcbConstraint);
		// write group first
		this.writeGroup(grpConstraint);
		// Regions come from the same GROUP constraints written just above.
		this.writeRegions(grpConstraint);
		this.writeGroupGroup(grpGrpConstraint);
		// net rules are written only when there are no group rules
		if (grpConstraint.isEmpty())
			this.writeNetConstraint(netConstraint);
		// Diff-pair class rules are written on every call, whichever sections came before.
		this.writeDiffPairConstraint();
	}

	/**
	 * For each PCB constraint, clearances[0] is written as width and clearances[1] as clearance,
	 * so every PCB constraint needs at least two entries. The name is written without net mapping.
	 */
	protected void writePcbConstraint(List<CCTConstraint> consList) {
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mWriter.mOut.println("# rule assignments for PCB clearances");
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		consList.stream().forEach(cons -> {
			String netName = cons.getName();
			ConstraintType[] clearances = cons.getClearances();
			String mappedNetName = netName;

			this.mWriter.putFieldName("rule");
			this.mWriter.putElement(mappedNetName);
			this.mWriter.startElement(WIDTH);
			this.mWriter.putDouble(clearances[0].getValue());
			this.mWriter.closeElement();
			this.mWriter.flush();

			this.mWriter.putFieldName("rule");
			this.mWriter.putElement(mappedNetName);
			this.mWriter.startElement(CLEARANCE);
			this.mWriter.putDouble(clearances[1].getValue());
			this.mWriter.closeElement();
			this.mWriter.flush();
		});
	}

	/**
	 * Same layout as the PCB rules, but a name that does not resolve in the template or the
	 * inverse net map is skipped; the return only leaves the lambda, so the loop goes on to the
	 * next constraint.
	 */
	protected void writeNetConstraint(List<CCTConstraint> consList) {
		this.mWriter.mOut.println();
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mWriter.mOut.println("# rule assignments for net clearances");
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		consList.stream().forEach(cons -> {
			String netName = cons.getName();
			ConstraintType[] clearances = cons.getClearances();
			String mappedNetName = netName;
			Net net = Net.get(this.mDevice.getTemplate(), netName);
			if (net == null)
				return;

			mappedNetName = this.mNetMap.inverse().get(net);
			if (mappedNetName == null)
				return;

			this.mWriter.putFieldName("rule net");// rule net
			this.mWriter.putElement(mappedNetName);// NET1 2
			this.mWriter.startElement(WIDTH);// width
			this.mWriter.putDouble(clearances[0].getValue());
			this.mWriter.closeElement();
			this.mWriter.flush();

			this.mWriter.putFieldName("rule net");// rule net
			this.mWriter.putElement(mappedNetName);// NET1 2
			this.mWriter.startElement(CLEARANCE);// clearance
			this.mWriter.putDouble(clearances[1].getValue());
			this.mWriter.closeElement();
			this.mWriter.flush();

		});
	}

	/**
	 * Each diff constraint whose key no longer yields a pair class is skipped, and every
	 * constraint type of the rest becomes one rule class line carrying its own name and value.
	 */
	protected void writeDiffPairConstraint() {
		this.mWriter.mOut.println();
		this.mWriter.mOut.println(COMMENT_SEPARATOR);
		this.mWriter.mOut.println("# rule assignments for class diff pair");
		this.mWriter.mOut.println(COMMENT_SEPARATOR);

		this.mCCTFile.getDiffConstraints().entrySet().forEach(e -> {
			// Make sure it is still a diff pair
			// Make sure not to write this out if we no longer have the diff pairs
			String diffClass = this.mCCTFile.getDiffPairClass(e.getKey());
			if (diffClass == null)
				return;
			for (ConstraintType ct : e.getValue().getList()) {
				this.mWriter.putFieldName("rule class");
				this.mWriter.putElement(diffClass);
				this.mWriter.startElement(ct.getName());
				this.mWriter.putDouble(ct.getValue());
				this.mWriter.closeElement();
				this.mWriter.flush();
			}
		});
	}

}
