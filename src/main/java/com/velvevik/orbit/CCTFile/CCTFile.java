/*
 * Maps the nets, pins, ports and layers of a device into string identifiers for the file formats
 * in FileType, and holds the routing options that go into those files. deriveMaps must run first:
 * it clears and refills the net, pin, port, layer, pin-pair and bundle maps from a device path,
 * then computeClass groups differential pairs into named classes. The writer classes called from
 * write, and the reader called from importFile, are given this object and read its maps and
 * settings through the getters. The setters and setConfiguration only store values, and later
 * calls replace earlier ones.
 */
package com.velvevik.orbit.CCTFile;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.AExpression;
import com.velvevik.acl.AFile;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.BidiLinkHashMap;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.export.CCTFileIn;
import com.velvevik.orbit.export.CCTFileOutDo;
import com.velvevik.orbit.export.CCTFileOutDof;
import com.velvevik.orbit.export.CCTFileOutDsn;
import com.velvevik.orbit.export.CCTFileOutSes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

public class CCTFile {
	public static final String APR_VIA_NAME = "VIA_USER";
	public static final long APR_RESOLUTION = 1L;
	/**
	 * computeClass puts this prefix in front of the name that AUtil.getPrettyPrefixName gives for
	 * a pair of net names, to form each class name.
	 */
	public static final String CLASS_DIFF_PREFIX = "_difpr_"; // differential_pair
	
	/**
	 * write accepts only DesignFile, SessionFile, DoFile and DofFile, and importFile rejects
	 * DesignFile; deriveFileName gives null for WireFile and ConFile.
	 */
	public enum FileType {
		DesignFile, DoFile, DofFile, SessionFile, RouteFile, WireFile, ConFile
	}

	public enum ViaPattern {
		Spiral, Stagger, Staircase,
	}

	/**
	 * The first string is returned by toString and matched by equalsName; the second is the label
	 * for display.
	 */
	public enum RouteAngle {
		FortyFive("FortyFive", "45 °"), Ninety("Ninety", "90 °");

		private final String name;
		private final String userName;

		private RouteAngle(String name, String userName) {
			this.name = name;
			this.userName = userName;
		}

		/**
		 * Exact, case-sensitive match on the internal name: "Ninety" matches Ninety, but the label
		 * "90 °" does not.
		 */
		public boolean equalsName(String otherName) {
			return name.equals(otherName);
		}

		public String toString() {
			return this.name;
		}

		public String getUserName() {
			return this.userName;
		}
	}

	private RouteAngle mRouteAngle = RouteAngle.FortyFive;

	/**
	 * Port key such as "U1/-A:2" to its hierarchical pin; refilled by deriveMaps, and a repeated
	 * key keeps the pin mapped last.
	 */
	protected Map<String, HierInst<PinTemplate>> mHPinMap;
	/**
	 * Holds every layer passed to deriveMaps, selected or not; mSLayers holds only the keys of the
	 * selected ones.
	 */
	protected BidiLinkHashMap<String, Layer> mLayerMap;
	protected LinkedList<String> mSLayers;
	protected BiMap<String, Net> mNetMap;
	protected HashMap<String, Net> mSNetMap;
	/**
	 * Net identifier to the port keys of its kept pins; a net with no kept pins maps to an empty
	 * list.
	 */
	protected HashMap<String, ArrayList<String>> mNetPinMap;
	/**
	 * Each pin template gets one identifier, shared by all device instances that use the template.
	 */
	protected HashMap<PinTemplate, String> mPinTMap;
	/**
	 * Pair of port keys to the layer identifiers named for that pin pair.
	 */
	protected HashMap<APair<String, String>, LinkedList<String>> mSPinPairs;
	protected LinkedList<BundleConstraint> mBundleConstraints;
	/**
	 * Each pair is stored once, in one direction; the inverse view finds it from the other net.
	 */
	protected BiMap<String, String> mDiffPairs;
	protected List<PadTemplate> mLimitViaPadStackList;
	protected List<CCTFileConstraints.CCTConstraint> mConstraints;
	protected ViaPattern mViaPattern;
	protected double mDetourRatio;
	protected boolean mAllowLoop;
	protected boolean mSequenceDriven;
	protected boolean mFastMode;

	protected String mDofLayer;
	public void setDofLayer(String s) { mDofLayer = s; }
	public String getDofLayer() { return mDofLayer; }

	protected File mOverrideDoFile; // null if no explicit do-file path is set
	protected int mMaxTimeSec;
	protected long mMaxPass;
	protected Map<String, Float> mEarlyStopParams;

	/**
	 * Class name to the two net identifiers of a differential pair; filled by computeClass.
	 */
	protected Map<String, List<String>> mClassMap = new HashMap<>();
	protected Map<Net, String> mDiffNet2ClassMap = new HashMap<>();

	/**
	 * Replaces space, parentheses, semicolon and apostrophe with '_', so "A (1)" becomes "A__1_".
	 */
	public static String formatId(String name) {
		name = name.replace(' ', '_');
		name = name.replace('(', '_');
		name = name.replace(')', '_');
		name = name.replace(';', '_');
		name = name.replace('\'', '_');
		return name;
	}

	/**
	 * Formats the path's string with formatId and appends '/', so a path printing as "U (2)" gives
	 * "U__2_/".
	 */
	public static String formatDeviceName(DevicePath devP) {
		String name = devP.toString();

		name = formatId(name);
		name = name + "/";

		return name;
	}

	/**
	 * Joins with single spaces and quotes each element through getElement, so ["a", "b c"] gives
	 * "a 'b c'"; an empty list gives "".
	 */
	public static String formatStringList(List<String> list) {
		StringBuilder sb = new StringBuilder();

		boolean first = true;

		for(String s : list) {
			if(!first) {
				sb.append(' ');
			}

			// Quote elements that need it before writing.
			sb.append(CCTFile.getElement(s));

			first = false;
		}

		return sb.toString();
	}

	/**
	 * Wraps the whole string in single quotes when it holds a space or a parenthesis, e.g. "x(1)"
	 * becomes "'x(1)'"; other strings come back unchanged.
	 */
	public static String getElement(String element) {
		// Add quotes if the string contains a space or a parenthesis.
		if(element.contains(" ") || element.contains("(") ||
				element.contains(")")) {
			element = String.format("'%s'", element);
		}

		return element;
	}

	/**
	 * Builds "<device name>-<pin id>:<port number>"; device "U1", pin id "A" and port 2 give
	 * "U1/-A:2". The pin id comes from mPinTMap, so deriveMaps must have mapped the template, or
	 * the text "null" is used.
	 */
	public String getPortMappedName(HierInst<PinTemplate> hP, PortTemplate port) {
		PinTemplate pT = hP.getDbObject();
		String pinId = mPinTMap.get(pT);

		String prefix = formatDeviceName((DevicePath)hP.first);

		prefix += "-"+pinId;

		return String.format("%s:%d", prefix, port.getPortNum());
	}

	/**
	 * The stream is lazy, so each name is built only while the result is iterated, using mPinTMap
	 * as it stands then.
	 */
	public IterableIterator<String> getPortMappedNames(HierInst<PinTemplate> hP) {
		PinTemplate pT = hP.getDbObject();

		return new StreamIterableIterator<String>(pT.getPortTemplates()
			.stream().map( port -> getPortMappedName(hP, port) ));
	}

	/**
	 * Returns with no change to any map when devPath is null or layers is null or empty. The step
	 * order matters: pin ids must exist before port keys are built, and layer identifiers before
	 * pin pairs and bundles look them up.
	 */
	public void deriveMaps(DevicePath devPath, Set<Net> selectedNets,
			List<Bundle> selectBundles, Map<Layer, Boolean> layers,
			Map<APair<HierInst<PinTemplate>, HierInst<PinTemplate>>, LinkedList<Layer>> selectedPinPairs) {

		if(devPath == null) return;
		if(layers == null || layers.isEmpty()) return;

		// One-element array so the lambdas below can change the counter; it is reset before pin
		// and layer numbering.
		int[] index = new int[] { 1 };

		mNetMap.clear();
		mSNetMap.clear();
		mClassMap.clear();
		mBundleConstraints.clear();

		// Topology-point pins are kept only when they belong to one of these selected pairs.
		Set<PinTemplate> pinPairSet = new LinkedHashSet<PinTemplate>();
		// Collect the pin templates of the selected pin pairs.
		for(APair<HierInst<PinTemplate>, HierInst<PinTemplate>> e : selectedPinPairs.keySet()) {
			pinPairSet.add(e.getFirst().getDbObject());
			pinPairSet.add(e.getSecond().getDbObject());
		}

		setPinPairSet(pinPairSet);

		// Map net to a unique string.
		DeviceTemplate dT = devPath.getDeviceTemplate();
		dT.getNets()
			.stream()
			.filter( net -> !net.isUnused() )
			.forEach( net -> {

					// With name massaging on, nets are named net1, net2, … in the order of
					// getNets, and unused nets take no number; mSNetMap reuses the same key for
					// selected nets.
					if(mMassageNames) {
						mNetMap.put(String.format("net%s", index[0]), net);

						if(selectedNets.contains(net)) {
							mSNetMap.put(String.format("net%s", index[0]), net);
						}

						index[0]++;
					} else {
						mNetMap.put(net.getName(), net);

						if(selectedNets.contains(net)) {
							mSNetMap.put(net.getName(), net);
						}
					}

			} );

		// Map pinTemplate to a unique string.
		index[0] = 1;
		mPinTMap.clear();
		// Walks every descendant device and gives each pin template an identifier once.
		devPath.getDescendants().stream()
			.forEach( devP -> {

					Device dev = devP.getLast();
					DeviceTemplate devT = dev.getTemplate();

					devT.getPins().forEach( pinT -> {

							if(pinT.getType() == PinTemplate.Type.TOPOLOGYPOINT /* topology pins */
									&& !pinPairSet.contains(pinT) /* not part of a selected pin pair */) {
								return;
							}

							// A template already seen under another device keeps its first
							// identifier.
							if(mPinTMap.get(pinT) != null) return;

							// Deal with accidental name equality.
							if(mPinTMap.containsValue(pinT.getName())) {
								// The first template named "A" keeps "A"; a later different
								// template also named "A" gets "A_" plus the counter, e.g. "A_1",
								// and the counter grows only on such clashes.
								mPinTMap.put(pinT, String.format("%s_%d", pinT.getName(), index[0]));
								index[0]++;
							} else {
								mPinTMap.put(pinT, pinT.getName());
							}

							} );

					} );

		// Map the port names of the connected pins to their hierarchical pins
		// and collect them per net.
		mHPinMap.clear();
		mNetPinMap.clear();

		// For each mapped net, collects the connected hierarchical pins and turns every port of
		// each kept pin into a key in both mHPinMap and the net's list.
		mNetMap.entrySet().stream().forEach( n -> {
				Net net = n.getValue();
				String netName = n.getKey();
				ArrayList<String> list = new ArrayList<String>();

				NetMap.getConnectedHierPins(devPath, net).stream().forEach( hP -> {

						PinTemplate pT = (PinTemplate)hP.getSecond();
						// Same filter as in the pin-id step, so pins left without an id are
						// normally skipped here rather than reaching the warning below.
						if(pT.getType() == PinTemplate.Type.TOPOLOGYPOINT && !pinPairSet.contains(pT)) {
							return;
						}

						if(pT.getSubstrate() != devPath.getSubstrate()) {
							// Skip pins that are not on the substrate of the device.
							return;
						}

						String pinId = mPinTMap.get(pT);

						if(pinId == null) {
							ALog.flogWarn("A problem encountered with pin template pin mapping.");
							return;
						}

						for (String key: getPortMappedNames(hP)) {
							mHPinMap.put(key, hP);
							list.add(key);
						}

						index[0]++;

						} );

				mNetPinMap.put(netName, list);
				} );

		// Find the differential pairs.
		mNetMap.entrySet().stream().forEach( rec -> {
				String name = rec.getKey();
				Net net = rec.getValue();

				// net may already be a diff pair
				if(mDiffPairs.get(name) != null ||
					mDiffPairs.inverse().get(name) != null) return;

				Net mate = Net.getDiffPairMate(net, devPath);

				if(mate == null) {
					return;
				}

				String mateName = mNetMap.inverse().get(mate);

				// The mate must itself be a mapped net, for example not an unused one, or no pair
				// is stored.
				if(mateName == null) return;

				mDiffPairs.put(name, mateName);
				} );

		// Map layers to unique strings.
		mLayerMap.clear();
		mSLayers.clear();
		index[0] = 1;

		layers.entrySet().stream().forEach( rec -> {
				Layer layer = rec.getKey();
				boolean selected = rec.getValue();

				// Layers are numbered in the iteration order of the given map. Every layer is
				// mapped, but only selected ones go to mSLayers. Kept names are made
				// unique (two substrates may both have a "Top").
				String layerName = mMassageNames ?
					String.format("layer%s", index[0]) : getUniqueName(layer.getName());

				mLayerMap.put(layerName, layer);

				index[0]++;

				if(selected) {
					mSLayers.add(layerName);
				}
				} );

		mSPinPairs.clear();
		// Every port of pin A is paired with every port of pin B, so a pin with two ports against
		// one with three ports gives six entries, each with the same layer list.
		selectedPinPairs.entrySet().stream().forEach( entry -> {
			boolean hasPortA = false, hasPortB = false; // make sure we map something

			// A relative pin path under an absolute device path is made absolute by prefixing the
			// path from devPath to the pin path's root.
			UnaryOperator<HierInst<PinTemplate>> convertToFullPath = (hp) -> {
				DevicePath pinPath = hp.getPath();
				if (!pinPath.getIsAbsolute() && devPath.getIsAbsolute()) {
					DeviceTemplate pinPathRoot = pinPath.getRoot();
					DevicePath absolutePinPath = devPath.pathTo(pinPathRoot).addPath(pinPath);
					return new HierInst<>(absolutePinPath, hp.getDbObject());
				} else {
					// Try to use the given path even if it does not have the same root
					// as devPath; e.g. the selected item was a pin of the device itself
					return hp;
				}
			};

			// convert relative to absolute device path, assuming that the given device path is absolute and one contains the other
			HierInst<PinTemplate> hpA = convertToFullPath.apply(entry.getKey().first);
			HierInst<PinTemplate> hpB = convertToFullPath.apply(entry.getKey().second);

			// A pin may map to several ports.
			for (String portKeyA : getPortMappedNames(hpA)) {
				hasPortA = true;
				for (String portKeyB : getPortMappedNames(hpB)) {
					hasPortB = true;

					LinkedList<String> layerStrs = new LinkedList<String>();
					if(entry.getValue() != null) {
						for(Layer l : entry.getValue()) {
							// Null layers and layers missing from mLayerMap are dropped from the
							// list.
							String layerStr = l != null ? mLayerMap.getKey(l) : "";

							if(layerStr == null || layerStr.isEmpty()) {
								continue;
							}

							layerStrs.add(layerStr);
						}
					}

					mSPinPairs.put(new APair<String, String>(portKeyA, portKeyB),
							layerStrs);
				}
			}

			// Warns when either pin gave no port key; hasPortB can only become true when pin A
			// gave at least one.
			if(!hasPortA || !hasPortB) {
				ALog.flogWarn("A problem encountered with selected pin pair mapping '%s'."
						, entry.getKey());
			}

     	} );

     	ALog.logDebug("APR select %d pin pairs.", mSPinPairs.size());

     	// Each bundle becomes one BundleConstraint with a formatted id, the identifiers of its
     	// nets, port-to-port pairs and one layer group.
     	selectBundles.stream().forEach( entry -> {

     		BundleConstraint bc = new BundleConstraint();

     		bc.mBundleId = CCTFile.formatId(entry.getName());

     		for(SchedConn sc : entry.getSchedConn()) {

     			// The net at the A end is resolved to the net of the bundle's template before
     			// lookup; an unmapped net is only logged, and its port pairs are still added.
     			Net topANet =  NetMap.getNetAt( sc.getDPPA().getNet(), sc.getDPPA().getPath(), entry.getTemplate());

     			String netName = mNetMap.inverse().get(topANet);

     			if(netName == null) {
     				ALog.logInfo("A problem encountered with selected bundle net mapping.");
     			} else {
	     			bc.mNets.add(netName);
     			}

     			// Each scheduled connection may give several port-to-port pairs.

     			HierInst<PinTemplate> hip1 = new HierInst<PinTemplate>((DevicePath)sc.getAbsDPPA().first,
	     					((PinInstance)sc.getAbsDPPA().second).getPinTemplate());
     			HierInst<PinTemplate> hip2 = new HierInst<PinTemplate>((DevicePath)sc.getAbsDPPB().first,
	     					((PinInstance)sc.getAbsDPPB().second).getPinTemplate());

     			for (String portKeyA : getPortMappedNames(hip1)) {
     				for (String portKeyB : getPortMappedNames(hip2)) {
     					bc.mFromTo.add(new APair<String, String>(portKeyA, portKeyB));
     				}
     			}
     		}

     		// collect the mapped names of the bundle layers
     		LinkedList<String> ls = new LinkedList<String>();
     		for(Layer l : entry.getLayers()) {
     			String layerName = mLayerMap.getKey(l);

				if(layerName == null) {
					ALog.logInfo("A problem encountered with selected bundle layer mapping.");
					continue;
				}
	 			ls.add(layerName);
     		}

     		// All mapped bundle layers go into a single group with width -1.
     		bc.mLayerGroup.add( new APair<Integer, LinkedList<String>>(-1, ls) );

     		mBundleConstraints.add(bc);
     	} );

		// Runs last because it reads mDiffPairs and mNetMap as filled above.
		computeClass();
	}

	/**
	 * Gives each differential pair one class name and records it for both nets. Names are unique
	 * only within this call: a second pair yielding the same base gets the base plus "1", a third
	 * the base plus "2".
	 */
	private void computeClass() {
		// classes = collection of differential pairs
		Set<String> classNameSet = new HashSet<String>();
		for (Map.Entry<String, String> diffPair : mDiffPairs.entrySet()) {
			List<String> nets = List.of(diffPair.getKey(), diffPair.getValue());
			String groupName = AUtil.getPrettyPrefixName(nets);
			String baseName = CLASS_DIFF_PREFIX + groupName;

			String result = baseName;
			int i = 1;
			while (classNameSet.contains(result)) {
				result = baseName + i;
				i++;
			}
			classNameSet.add(result);

			mDiffNet2ClassMap.put(mNetMap.get(diffPair.getKey()), result);
			mDiffNet2ClassMap.put(mNetMap.get(diffPair.getValue()), result);
			mClassMap.put(result, nets);
		}
	}

	public Map<String, HierInst<PinTemplate>> getHPinMap() {
		return mHPinMap;
	}

	public HashMap<PinTemplate, String> getPinTMap() {
		return mPinTMap;
	}

	public HashMap<String, ArrayList<String>> getNetPinMap() {
		return mNetPinMap;
	}

	public BiMap<String, Net> getNetMap() {
		return mNetMap;
	}

	public HashMap<String, Net> getSNetMap() {
		return mSNetMap;
	}

	public BidiLinkHashMap<String, Layer> getLayerMap() {
		return mLayerMap;
	}

	public HashMap<APair<String, String>, LinkedList<String>> getSelectedPinPairs() {
		return mSPinPairs;
	}

	public BiMap<String, String> getDiffPairs() {
		return mDiffPairs;
	}

	public LinkedList<String> getSelectedLayers() {
		return mSLayers;
	}

	public List<CCTFileConstraints.CCTConstraint> getConstraints() {
		return mConstraints;
	}

	public LinkedList<BundleConstraint> getBundleConstraints() {
		return mBundleConstraints;
	}

	public List<PadTemplate> getLimitViaPadStackList() {
		return mLimitViaPadStackList;
	}

	public ViaPattern getViaPattern() {
		return mViaPattern;
	}

	public double getDetourRatio() {
		return mDetourRatio;
	}

	public boolean getAllowLoop() {
		return mAllowLoop;
	}

	public boolean getSequenceDriver() {
		return mSequenceDriven;
	}

	public boolean getFastMode() {
		return mFastMode;
	}

	public Set<PinTemplate> getPinPairSet() {
		return mPinPairSet;
	}

	private void setPinPairSet(Set<PinTemplate> pinPairSet) {
		mPinPairSet = pinPairSet;
	}
	protected Set<PinTemplate> mPinPairSet = new HashSet<PinTemplate>();

	/**
	 * Stores the given lists as they are, without copying; until it is called, the via list and
	 * constraints are null.
	 */
	public void setConfiguration(List<PadTemplate> limitViaPadStackList,
			List<CCTFileConstraints.CCTConstraint> constraints,
			ViaPattern viaPattern, double detourRatio, boolean allowLoop, boolean sequenceDriver, boolean fastMode) {
		mLimitViaPadStackList = limitViaPadStackList;
		mConstraints = constraints;
		mViaPattern = viaPattern;
		mDetourRatio = detourRatio;
		mAllowLoop = allowLoop;
		mSequenceDriven = sequenceDriver;
		mFastMode = fastMode;
	}

	/**
	 * Returns 0 when the device has no rule set or no wire-width constraint; otherwise the
	 * expression must evaluate to a String, which the design's unit converts to a long.
	 */
	public static long getWidthRule(DeviceTemplate devT) {
		long cons = 0;

		RuleSet aRuleSet = RuleSetMgr.getMyRuleSet(devT);
		if(aRuleSet == null) {
			return cons;
		}

		AExpression expr = (AExpression) RuleSetMgr.getConstraintValue(aRuleSet,
				Constraint.WIRE_WIDTH, null);
		if(expr == null) {
			return cons;
		}
		Unit unit = Design.getUnit(aRuleSet.getDb());
		Object value = expr.evaluate();
		cons = unit.fromUserString((String)value);

		return cons;
	}

	/**
	 * Returns 0 when the device has no rule set; otherwise the wire-clearance value must be a
	 * Long, which is unboxed as the result.
	 */
	public static long getClearanceRule(DeviceTemplate devT) {
		long cons = 0;

		RuleSet aRuleSet = RuleSetMgr.getMyRuleSet(devT);
		if(aRuleSet == null) {
			return cons;
		}

		return (Long) RuleSetMgr.getConstraintValue(aRuleSet,
				Constraint.WIRE_CLEAR, null);
	}

	/**
	 * Appends a counter starting at 1 until the name is not a key of mLayerMap: "Top" taken gives
	 * "Top1", and "Top2" when that is taken too.
	 */
	protected String getUniqueName(String baseName) {
		String unique = baseName;
		int i = 1;
		while(mLayerMap.containsKey(unique)) {
			unique = baseName + (i++);
		}
		return unique;
	}

	/**
	 * True for Route, Signal, Power, Mixed, Jumper and Unknown layers; any other type gives false.
	 */
	public static boolean isCCTLayer(Layer layer) {
		return layer.getType() == Layer.LayerType.Route ||
			layer.getType() == Layer.LayerType.Signal ||
			layer.getType() == Layer.LayerType.Power ||
			layer.getType() == Layer.LayerType.Mixed ||
			layer.getType() == Layer.LayerType.Jumper ||
			layer.getType() == Layer.LayerType.Unknown;
	}

	/**
	 * The time and pass limits start at the largest values of their types, and the name-to-object
	 * maps start empty.
	 */
	public CCTFile() {
		mHPinMap = new HashMap<String, HierInst<PinTemplate>>();
		mNetMap = HashBiMap.create();
		mNetPinMap = new HashMap<String, ArrayList<String>>();
		mPinTMap = new HashMap<PinTemplate, String>();
		mLayerMap = new BidiLinkHashMap<String, Layer>();
		mSLayers = new LinkedList<String>();
		mSNetMap = new HashMap<String, Net>();
		mBundleConstraints = new LinkedList<BundleConstraint>();
		mDiffPairs = HashBiMap.create();

		mSPinPairs = new HashMap<APair<String, String>, LinkedList<String>>();
		mLimitViaPadStackList = null;
		mConstraints = null;

		mDofLayer = "";
		mOverrideDoFile = null;
		mMaxTimeSec = Integer.MAX_VALUE;
		mMaxPass = Long.MAX_VALUE;
		mEarlyStopParams = null;

		mDetourRatio = 0;
		mAllowLoop = false;
		mFastMode = false;
	}

	public void setOverrideDoFile(File f) {
		mOverrideDoFile = f;
	}

	public void setMaxTimeSec(int r) {
		mMaxTimeSec = r;
	}

	public int getMaxTimeSec() {
		return mMaxTimeSec;
	}

	public void setMaxPass(long r) {
		mMaxPass = r;
	}

	public long getMaxPass() {
		return mMaxPass;
	}

	/**
	 * Pairs the reader's outcome with the reader itself; cctIn is null when importFile fails
	 * before reading.
	 */
	public static class ImportData {
		public final boolean result;
		public final CCTFileIn cctIn;

		ImportData(boolean result, CCTFileIn cctIn) {
			this.result = result;
			this.cctIn = cctIn;
		}
	}

	/**
	 * Fails without reading for design files, when there is no current Db, or when the path string
	 * gives no DevicePath; otherwise the result of CCTFileIn.read is returned with the reader.
	 */
	public ImportData importFile(File file, String devicePathString, FileType fileType) {
		if(fileType == FileType.DesignFile) {
			ALog.logError("Do not support reading design file '%s' yet!", file.getName());
			return new ImportData(false, null);
		}

		final Db db = OrbitIO.getCurDb();
		if (db == null) {
			return new ImportData(false, null);
		}

		DevicePath rootPath = DevicePath.fromString(db, devicePathString);
		if (rootPath == null) {
			ALog.logError(new RuntimeException(String.format("Invalid DevicePath '%s'.", devicePathString)));
			return new ImportData(false, null);
		}

		CCTFileIn reader = new CCTFileIn();
		boolean ret = reader.read(file, rootPath, fileType, this);
		return new ImportData(ret, reader);
	}

	/**
	 * Each writer gets this object for its maps and settings; only the dof writer also gets the
	 * override do-file path, when set, and the routing flow.
	 */
	public boolean write(File file, DevicePath rootPath, FileType type) {
		if(type == FileType.DesignFile) {
			CCTFileOutDsn dsn = new CCTFileOutDsn(file, rootPath, this);
			dsn.writeDesign();
		} else if(type == FileType.SessionFile) {
			CCTFileOutSes ses = new CCTFileOutSes(file, rootPath, this);
			ses.writeSession();
		} else if(type == FileType.DoFile) {
			CCTFileOutDo doo = new CCTFileOutDo(file, rootPath, this);
			doo.writeDo();
		} else if(type == FileType.DofFile) {
			CCTFileOutDof dof = new CCTFileOutDof(file, rootPath, this);
			if(mOverrideDoFile != null) {
				dof.setDoPath(mOverrideDoFile);
			}
			dof.setRoutingFlow(mRoutingFlow);
			dof.writeDof();
		} else {
			throw new IllegalArgumentException(String.format("Unsupport file type %s", type));
		}

		// An unreadable or empty result is only logged, so true comes back whenever no exception
		// was thrown.
		if(!AFile.isFileReadable(file)) {
			ALog.logWarn("Cannot read file %s.", file);
		}

		if(file.length() == 0) {
			ALog.logWarn("Found empty output file %s.", file);
		}

		return true;
	}

	/**
	 * True makes deriveMaps use generated names such as "net1" and "layer1" instead of the
	 * objects' own names.
	 */
	protected boolean mMassageNames = true;
	public void setMassageNames(boolean set) {
		mMassageNames = set;
	}

	protected RoutingFlow mRoutingFlow = RoutingFlow.Unspecified;
	public void setRoutingFlow(RoutingFlow rf) {
		mRoutingFlow = rf;
	}

	public static class BundleConstraint {
		public String mBundleId;
		/**
		 * The Integer is the group width and the list holds layer identifiers.
		 */
		public List<APair<Integer, LinkedList<String>>> mLayerGroup;  // pair: group width, list of layer strings

		public List<String> mNets;
		public List<APair<String, String>> mFromTo;

		public BundleConstraint() {
			mLayerGroup = new LinkedList<APair<Integer, LinkedList<String>>>();
			mNets = new LinkedList<String>();
			mFromTo = new LinkedList<APair<String, String>>();
		}
	}

	public enum RoutingFlow { Full, Global, Detail, Unspecified };

	/**
	 * Returns null for an empty name and for types without an extension here; "top" with DoFile
	 * gives "top.do".
	 */
	public static String deriveFileName(String devName, FileType type) {

		String fileName = null;

		if(devName.isEmpty()) return fileName;

		if(type.equals(CCTFile.FileType.DesignFile)) {
			fileName = String.format("%s.dsn", devName);
		}  else if(type.equals(CCTFile.FileType.DoFile)) {
			fileName = String.format("%s.do", devName);
		} else if(type.equals(CCTFile.FileType.DofFile)) {
			fileName = String.format("%s.dof", devName);
		} else if(type.equals(CCTFile.FileType.RouteFile)) {
			fileName = String.format("%s.rte", devName);
		}  else if(type.equals(CCTFile.FileType.SessionFile)) {
			fileName = String.format("%s.ses", devName);
		}

		return fileName;
	}

	public void setRouteAngle(RouteAngle routeAngle) { this.mRouteAngle = routeAngle; }

	public RouteAngle getRouteAngle() {
		return mRouteAngle;
	}

	public Map<String, List<String>> getClassesDef() {
		return mClassMap;
	}

	private Map<Net, CCTFileConstraints.CCTConstraint> mDiffPairCons = new HashMap<>();

	/**
	 * Replaces the whole map with the one given, without copying it.
	 */
	public void setDiffPairConstraints(Map<Net, CCTFileConstraints.CCTConstraint> diffPairCons) {
		this.mDiffPairCons = diffPairCons;
	}

	public Map<Net, CCTFileConstraints.CCTConstraint> getDiffConstraints() {
		return mDiffPairCons;
	}

	/**
	 * Null for a net that computeClass put in no differential-pair class.
	 */
	public String getDiffPairClass(Net net) {
		return mDiffNet2ClassMap.get(net);
	}

	/**
	 * Null until set.
	 */
	public void setEarlyStopParams(Map<String, Float> params) { mEarlyStopParams = params; }
	public Map<String, Float> getEarlyStopParams() { return mEarlyStopParams; }

	/**
	 * Token-level input operations: the next or current token, pushing a token back, skipping
	 * lines or tokens, finding a token, and reading a list of a given number of tokens.
	 */
	protected interface Reader
	{
		String newLineString();

		String nextToken();
		String currentToken();
		void pushbackToken(String token);

		void skipLine();
		boolean skipTokens(int count);
		boolean findToken(String target);
		ArrayList<String> readTokens(int count);
	};

}
