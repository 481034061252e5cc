/*
 * Each Descriptor registers itself by name in a shared static map when it is constructed, and each
 * Constraint stores only that name, its owner and its value. A DbObject value is kept as the
 * object itself and any other value as a string, which getValue converts back through
 * Descriptor.convert and caches. Lookups build the owner's chain with getLookupChain and take the
 * first constraint found by key along it. Setters convert the input first and then update or
 * create the owner's own constraint through getOrCreate.
 */
package com.velvevik.acl.db.std;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.velvevik.acl.AExpression;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.OrbitIO;

/**
 * A named design rule (a descriptor and its value) attached to an owner: a personality, a rule set,
 * a layer, a substrate, a constraint context or the design itself. Looking a rule up for an owner
 * walks the owner's context (its contexts, its parents) and ends at the design default.
 */
public class Constraint<T> extends DbObject {

	/**
	 * getUserName gives the text shown to users; the constant's name is what gets stored.
	 */
	public enum RouteAngle {
		Any("Any Angle"), FortyFive("45 Degree"), Ninety("90 Degree");

		private final String mUserName;

		RouteAngle(String userName) {
			mUserName = userName;
		}

		public String getUserName() {
			return mUserName;
		}
	}

	/**
	 * The constant names of every enum here are what toStored writes and what convert reads back
	 * with Enum.valueOf, so renaming a constant makes values stored under the old name unreadable:
	 * getValue logs them and returns null.
	 */
	public enum FinishingFunction {
		Default, Fatten
	}

	public enum LayerUseStrategy {
		JustPrimary, PrimaryThenSecondary, Alternate
	}

	public enum RouteStrategy {
		GlobalRoute, DetailRoute, Direct
	}

	public enum ConnectToStrategy {
		SAMEPERSONALITY, FREE
	}

	public enum RingType {
		FINGER, METAL
	}

	public enum RingGeom {
		ARC, RECT
	}

	public enum BondSide {
		DEFAULT, NORTH, EAST, SOUTH, WEST
	}

	public enum BondFingerAngle {
		ORTHOGONAL, FOLLOWWIRE
	}

	public enum MaxRoutesPerBump {
		One, Two, Three, Four, All
	}

	public enum PlacementMode {
		PIN, SIDES, HYBRID1, HYBRID2
	}

	public enum SIPSearch {
		FAST, MEDIUM, EXHAUSTIVE
	}

	public enum EndCapType {
		NONE, ROUND
	}

	public enum WireExtensionModel {
		ZERO, SPECIAL
	}

	/**
	 * The kind of a rule: its name (the constraint's key), value type, user text and default.
	 */
	public static class Descriptor<T> {
		/**
		 * The name is both the key in sDescriptors and the name each Constraint stores, so it also
		 * forms part of the constraint's primary key.
		 */
		protected final String mName;
		protected final Class<T> mType;
		protected final String mDesc;
		protected final String mToolTip;
		protected final T mDefault;

		/**
		 * Registration happens as a side effect of construction, so every static descriptor below
		 * is known to getDescriptor once the class is initialised. A later descriptor with the
		 * same name replaces the earlier map entry, and constraints stored under that name then
		 * resolve to the new one.
		 */
		public Descriptor(String name, Class<T> type, String desc, String toolTip, T dflt) {
			mName = name;
			mType = type;
			mDesc = desc;
			mToolTip = toolTip;
			mDefault = dflt;
			sDescriptors.put(name, this);
		}

		/**
		 * The tool tip defaults to the description text.
		 */
		public Descriptor(String name, Class<T> type, String desc, T dflt) {
			this(name, type, desc, desc, dflt);
		}

		public String getName() {
			return mName;
		}

		public Class<T> getType() {
			return mType;
		}

		public String getDesc() {
			return mDesc;
		}

		public String getToolTip() {
			return mToolTip;
		}

		public T getDefault() {
			return mDefault;
		}

		//! the value in this descriptor's type; strings are parsed, DbObjects looked up by key in db
		@SuppressWarnings({"unchecked", "rawtypes"})
		public T convert(Object value, Db db) {
			// A null, or a value already of the type (such as a DbObject held in mValue), is
			// returned unchanged.
			if (value == null || mType.isInstance(value))
				return (T) value;
			// Numbers move between the boxed types, so Integer 5 for a Long descriptor gives 5L,
			// and Double 2.7 gives 2L because longValue truncates.
			if (value instanceof Number && Number.class.isAssignableFrom(mType)) {
				Number n = (Number) value;
				if (mType == Long.class)
					return (T) Long.valueOf(n.longValue());
				if (mType == Integer.class)
					return (T) Integer.valueOf(n.intValue());
				if (mType == Double.class)
					return (T) Double.valueOf(n.doubleValue());
			}
			// This comes before the String check, so any value works through its toString: Long 10
			// becomes the expression "10".
			if (mType == AExpression.class)
				return (T) new AExpression(value.toString());
			// Past this point only strings are parsed.
			if (!(value instanceof String))
				throw new IllegalArgumentException(String.format("Constraint '%s' takes %s, not %s.", mName,
						mType.getSimpleName(), value.getClass().getSimpleName()));
			// The trimmed text is used for parsing, but a String descriptor returns the original
			// untrimmed value.
			String s = ((String) value).trim();
			if (mType == String.class)
				return (T) value;
			// Long.valueOf throws NumberFormatException, an IllegalArgumentException, on text such
			// as "1.5".
			if (mType == Long.class)
				return (T) Long.valueOf(s);
			if (mType == Integer.class)
				return (T) Integer.valueOf(s);
			if (mType == Double.class)
				return (T) Double.valueOf(s);
			// Boolean.valueOf alone would turn any other text into false, so text such as "yes" is
			// rejected here instead.
			if (mType == Boolean.class) {
				if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
					throw new IllegalArgumentException(String.format("'%s' is not a boolean.", s));
				return (T) Boolean.valueOf(s);
			}
			// Enum.valueOf is case-sensitive and needs the constant name: "FortyFive" works, while
			// the user name "45 Degree" throws.
			if (mType.isEnum())
				return (T) Enum.valueOf((Class<Enum>) mType, s);
			// For object references, empty text means no reference and gives null; otherwise the
			// key string is looked up first.
			if (DbObject.class.isAssignableFrom(mType)) {
				if (s.isEmpty())
					return null;
				// With no db, o stays null and the lookup ends in the exception below.
				DbObject o = (db == null) ? null : db.getByKeyStr((Class<? extends DbObject>) mType, s);
				// a reference in the untyped value field is read back from a file as the object's id
				if (o == null && db != null && s.matches("\\d+") && mType.isInstance(db.getObjectById(Long.parseLong(s))))
					o = db.getObjectById(Long.parseLong(s));
				// Both the key lookup and the id fallback failed, so the text names no object of
				// this type.
				if (o == null)
					throw new IllegalArgumentException(String.format("No %s '%s'.", mType.getSimpleName(), s));
				return (T) o;
			}
			// Other types are tried through a public static fromString(String) and then
			// valueOf(String) that return the type. A failing invoke raises
			// InvocationTargetException, which is a ReflectiveOperationException, so it also moves
			// on to the next form.
			for (String n : new String[] {"fromString", "valueOf"}) {
				try {
					Method m = mType.getMethod(n, String.class);
					if (Modifier.isStatic(m.getModifiers()) && mType.isAssignableFrom(m.getReturnType()))
						return (T) m.invoke(null, s);
				} catch (ReflectiveOperationException e) {
					// try the next form
				}
			}
			// As a last resort the text is read as JSON; Gson throws a RuntimeException on text it
			// cannot parse.
			return sGson.fromJson(s, mType);
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	/**
	 * An ordered list of descriptors (the rows of a constraint editor).
	 */
	public static class DescriptorList extends ArrayList<Descriptor<?>> {
		private static final long serialVersionUID = 1L;

		/**
		 * The list keeps the order the descriptors are given in.
		 */
		public static DescriptorList of(Descriptor<?>... descs) {
			DescriptorList l = new DescriptorList();
			for (Descriptor<?> d : descs)
				l.add(d);
			return l;
		}
	}

	/**
	 * One Gson instance is shared; Gson instances are thread-safe.
	 */
	protected static final Gson sGson = new Gson();
	/**
	 * This must stay above every descriptor constant: static initialisers run in textual order, so
	 * a descriptor built before this map exists would fail in its constructor. LinkedHashMap keeps
	 * registration order for getDescriptors.
	 */
	protected static final Map<String, Descriptor<?>> sDescriptors = new LinkedHashMap<>();

	// routing
	public static final Descriptor<Layer> ROUTE_LAYER = new Descriptor<>("RouteLayer", Layer.class, "Route Layer", null);
	public static final Descriptor<Layer> SEC_ROUTE_LAYER = new Descriptor<>("SecRouteLayer", Layer.class, "Secondary Route Layer", null);
	public static final Descriptor<Layer> BUMP_LAYER = new Descriptor<>("BumpLayer", Layer.class, "Bump Layer", null);
	public static final Descriptor<Layer> BUMP_CONTACT_LAYER = new Descriptor<>("BumpContactLayer", Layer.class, "Bump Contact Layer", null);
	public static final Descriptor<AExpression> WIRE_WIDTH = new Descriptor<>("WireWidth", AExpression.class, "Wire Width", null);
	public static final Descriptor<Long> MIN_WIRE_WIDTH = new Descriptor<>("MinWireWidth", Long.class, "Min Wire Width", null);
	public static final Descriptor<Long> MAX_WIRE_WIDTH = new Descriptor<>("MaxWireWidth", Long.class, "Max Wire Width", null);
	public static final Descriptor<Long> WIRE_CLEAR = new Descriptor<>("WireClear", Long.class, "Wire Clearance", null);
	public static final Descriptor<Long> MIN_WIRE_CLEAR = new Descriptor<>("MinWireClear", Long.class, "Min Wire Clearance", null);
	public static final Descriptor<Long> MAX_WIRE_CLEAR = new Descriptor<>("MaxWireClear", Long.class, "Max Wire Clearance", null);
	public static final Descriptor<Long> DEF_TRACE_TO_BUMP_CLEAR = new Descriptor<>("TraceToBumpClear", Long.class, "Trace To Bump Clearance", null);
	public static final Descriptor<Long> BUMP_TO_BUMP_CLEAR = new Descriptor<>("BumpToBumpClear", Long.class, "Bump To Bump Clearance", null);
	public static final Descriptor<RouteAngle> ROUTE_ANGLE = new Descriptor<>("RouteAngle", RouteAngle.class, "Route Angle", RouteAngle.FortyFive);
	public static final Descriptor<RouteStrategy> ROUTE_STRATEGY = new Descriptor<>("RouteStrategy", RouteStrategy.class, "Route Strategy", RouteStrategy.GlobalRoute);
	public static final Descriptor<ConnectToStrategy> CONNECT_STRATEGY = new Descriptor<>("ConnectStrategy", ConnectToStrategy.class, "Connect To", ConnectToStrategy.SAMEPERSONALITY);
	public static final Descriptor<FinishingFunction> FINISHING_FUNCTION = new Descriptor<>("FinishingFunction", FinishingFunction.class, "Finishing Function", FinishingFunction.Default);
	public static final Descriptor<LayerUseStrategy> LAYER_USE_STRATEGY = new Descriptor<>("LayerUseStrategy", LayerUseStrategy.class, "Layer Use Strategy", LayerUseStrategy.JustPrimary);
	public static final Descriptor<MaxRoutesPerBump> MAX_WIRE_PER_PIN = new Descriptor<>("MaxWirePerPin", MaxRoutesPerBump.class, "Max Routes Per Bump", MaxRoutesPerBump.One);
	public static final Descriptor<Long> PIN_EXIT_LENGTH = new Descriptor<>("PinExitLength", Long.class, "Pin Exit Length", null);
	public static final Descriptor<NamedGrid> ROUTING_GRID = new Descriptor<>("RoutingGrid", NamedGrid.class, "Routing Grid", null);
	public static final Descriptor<Boolean> ANIMATION = new Descriptor<>("Animation", Boolean.class, "Animate", false);
	public static final Descriptor<AGeom> ROUTE_AREA = new Descriptor<>("RouteArea", AGeom.class, "Route Area", null);
	public static final Descriptor<String> PADSTACK = new Descriptor<>("Padstack", String.class, "Padstack", null);
	public static final Descriptor<Long> VIA_DIAMETER = new Descriptor<>("ViaDiameter", Long.class, "Via Diameter", null);
	public static final Descriptor<Long> VIA_CLEAR = new Descriptor<>("ViaClear", Long.class, "Via Clearance", null);
	public static final Descriptor<Long> VIA_MIN_DISTANCE_FROM_BALL = new Descriptor<>("ViaMinDistFromBall", Long.class, "Via Min Distance From Ball", null);
	public static final Descriptor<Long> VIA_MAX_DISTANCE_FROM_BALL = new Descriptor<>("ViaMaxDistFromBall", Long.class, "Via Max Distance From Ball", null);
	public static final Descriptor<Long> BUMP_VIA_DIAMETER = new Descriptor<>("BumpViaDiameter", Long.class, "Bump Via Diameter", null);
	public static final Descriptor<Long> BUMP_VIA_CLEAR = new Descriptor<>("BumpViaClear", Long.class, "Bump Via Clearance", null);
	public static final Descriptor<Long> BUMP_VIA_MIN_DISTANCE_FROM_BUMP = new Descriptor<>("BumpViaMinDistFromBump", Long.class, "Bump Via Min Distance From Bump", null);
	public static final Descriptor<String> WIRE_EXTENSION_MODEL = new Descriptor<>("Wire Extension Model", String.class, "Wire Extension Model", null);
	public static final Descriptor<String> WIRE_EXTENSION_LEN = new Descriptor<>("Wire Extension Length", String.class, "Wire Extension Length", null);
	public static final Descriptor<Boolean> NET_MATCHLENGTH = new Descriptor<>("MatchLength", Boolean.class, "Match Length", false);
	public static final Descriptor<Boolean> IS_POWER = new Descriptor<>("IsPower", Boolean.class, "Power", false);
	public static final Descriptor<Boolean> ALLOW_SWAPPING = new Descriptor<>("AllowSwapping", Boolean.class, "Allow Swapping", false);

	// wire bonding
	public static final Descriptor<RingType> BONDRING_TYPE = new Descriptor<>("BondRingType", RingType.class, "Bond Ring Type", RingType.FINGER);
	public static final Descriptor<RingGeom> RING_GEOM = new Descriptor<>("RingGeom", RingGeom.class, "Ring Geometry", RingGeom.ARC);
	public static final Descriptor<BondSide> BOND_SIDE = new Descriptor<>("BondSide", BondSide.class, "Bond Side", BondSide.DEFAULT);
	public static final Descriptor<Long> BONDFINGER_WIDTH = new Descriptor<>("BondFingerWidth", Long.class, "Bond Finger Width", null);
	public static final Descriptor<Long> BONDFINGER_LENGTH = new Descriptor<>("BondFingerLength", Long.class, "Bond Finger Length", null);
	public static final Descriptor<Long> BONDFINGER_SEPARATION = new Descriptor<>("BondFingerSeparation", Long.class, "Bond Finger Separation", null);
	public static final Descriptor<Long> BONDFINGER_TIER_DIST = new Descriptor<>("BondFingerTierDist", Long.class, "Bond Finger Tier Distance", null);
	public static final Descriptor<BondFingerAngle> BONDFINGER_ANGLE = new Descriptor<>("BondFingerAngle", BondFingerAngle.class, "Bond Finger Angle", BondFingerAngle.ORTHOGONAL);
	public static final Descriptor<Layer> BONDFINGER_LAYER = new Descriptor<>("BondFingerLayer", Layer.class, "Bond Finger Layer", null);
	public static final Descriptor<Layer> WIREBOND_LAYER = new Descriptor<>("WireBondLayer", Layer.class, "Wire Bond Layer", null);
	public static final Descriptor<Layer> BALL_LAYER = new Descriptor<>("BallLayer", Layer.class, "Ball Layer", null);
	public static final Descriptor<Long> BONDWIRE_TO_BONDWIRE_CLR = new Descriptor<>("BondWireToBondWireClear", Long.class, "Bond Wire To Bond Wire Clearance", null);
	public static final Descriptor<Long> BONDMIN_LENGTH = new Descriptor<>("BondMinLength", Long.class, "Bond Min Length", null);
	public static final Descriptor<Long> BONDMAX_LENGTH = new Descriptor<>("BondMaxLength", Long.class, "Bond Max Length", null);
	public static final Descriptor<Long> BONDWIRE_WIDTH = new Descriptor<>("BondWireWidth", Long.class, "Bond Wire Width", null);
	public static final Descriptor<Double> BONDMIN_ANGLE = new Descriptor<>("BondMinAngle", Double.class, "Bond Min Angle", null);
	/**
	 * Unlike most numeric rules, this one has a non-null default of 0.
	 */
	public static final Descriptor<Integer> MAX_BONDFINGERGROUPING = new Descriptor<>("MaxBondFingerGrouping", Integer.class, "Max Bond Finger Grouping", 0);
	public static final Descriptor<Long> METALRING_WIDTH = new Descriptor<>("MetalRingWidth", Long.class, "Metal Ring Width", null);
	public static final Descriptor<Long> METALRING_DIST = new Descriptor<>("MetalRingDist", Long.class, "Metal Ring Distance", null);

	// placement
	public static final Descriptor<Boolean> HARD_PERSONALITY = new Descriptor<>("HardPersonality", Boolean.class, "Hard", false);
	public static final Descriptor<Boolean> IGNORE_GRID = new Descriptor<>("IgnoreGrid", Boolean.class, "Ignore Grid", false);
	public static final Descriptor<Boolean> DEVICE_MANAGED = new Descriptor<>("DeviceManaged", Boolean.class, "Device Managed", false);
	public static final Descriptor<ARect> PLACE_AREA = new Descriptor<>("PlaceArea", ARect.class, "Placement Area", null);
	public static final Descriptor<Boolean> PLACE_AREA_EXCLUSIVE = new Descriptor<>("PlaceAreaExclusive", Boolean.class, "Exclusive Placement Area", false);
	public static final Descriptor<AGrid> PLACE_GRID = new Descriptor<>("PlaceGrid", AGrid.class, "Placement Grid", null);
	public static final Descriptor<Long> PORT_ASSIGN_RATIO = new Descriptor<>("PortAssignRatio", Long.class, "Assignment Ratio", null);
	public static final Descriptor<String> POSITION = new Descriptor<>("Position", String.class, "Position", null);
	public static final Descriptor<String> DECORATION_NAME = new Descriptor<>("DecorationName", String.class, "Decoration", null);
	public static final Descriptor<PlacementMode> PLACEMENT_MODE = new Descriptor<>("PlacementMode", PlacementMode.class, "Placement Mode", PlacementMode.PIN);
	public static final Descriptor<Boolean> MIRROR_ENABLE = new Descriptor<>("MirrorEnable", Boolean.class, "Allow Mirroring", false);
	public static final Descriptor<SIPSearch> SIP_SEARCH = new Descriptor<>("SIPSearch", SIPSearch.class, "Search Effort", SIPSearch.FAST);
	public static final Descriptor<Integer> TIME_TO_RUN = new Descriptor<>("TimeToRun", Integer.class, "Time To Run (s)", 60);
	/**
	 * The default must be written as 0L: with T bound to Long, a plain 0 would be an Integer and
	 * would not compile.
	 */
	public static final Descriptor<Long> DEVICE_TO_DEVICE_CLEAR = new Descriptor<>("DeviceToDeviceClear", Long.class, "Device To Device Clearance", 0L);
	public static final Descriptor<Long> DEVICE_TO_PARENT_CLEAR = new Descriptor<>("DeviceToParentClear", Long.class, "Device To Parent Clearance", 0L);

	// router (DSN) rules: the descriptor name is the rule's tag; typed clearances are clearance_<type>
	public static final Descriptor<Long> ROUTER_WIDTH = new Descriptor<>("width", Long.class, "Width", null);
	/**
	 * Each type gives a descriptor named "clearance_" plus the type, for example
	 * clearance_wire_wire.
	 */
	protected static final String[] CLEARANCE_TYPES = {"wire_wire", "wire_smd", "wire_pin", "wire_via", "smd_smd",
			"smd_pin", "smd_via", "pin_pin", "pin_via", "via_via"};
	/**
	 * List.of is immutable, so callers of getRouterDescriptors cannot change it; the clearance
	 * list is a mutable ArrayList returned as is.
	 */
	protected static final List<Descriptor<?>> sRouterDescriptors = List.of(ROUTER_WIDTH);
	protected static final List<Descriptor<?>> sRouterClearanceDescriptors = new ArrayList<>();
	static {
		// The plain "clearance" rule comes first, then one per type, eleven in all; each is also
		// registered in sDescriptors through its constructor.
		sRouterClearanceDescriptors.add(new Descriptor<>("clearance", Long.class, "Clearance", null));
		for (String t : CLEARANCE_TYPES)
			sRouterClearanceDescriptors.add(new Descriptor<>("clearance_" + t, Long.class, "Clearance " + t, null));
	}

	/**
	 * Owner class name, owner and rule name form the key; keyOf builds the lookup string in this
	 * same order.
	 */
	@DbFieldDef.Hard(key = true)
	protected String mOwnerType;
	@DbFieldDef.Hard(key = true, owner = true)
	protected DbObject mOwner;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	//! a DbObject value itself, any other value in its string form
	@DbFieldDef.Hard
	protected Object mValue;
	/**
	 * The stored object last converted and its result; comparing by identity means any newly
	 * stored object is converted again.
	 */
	protected transient Object mCacheRaw;
	protected transient T mCacheValue;

	protected Constraint() {
	}

	/**
	 * Only builds the object; create adds it to the owner's Db.
	 */
	protected Constraint(DbObject owner, Descriptor<T> desc, T value) {
		mOwner = owner;
		mOwnerType = owner.getDbClass().getName();
		mName = desc.getName();
		mValue = toStored(value);
	}

	/**
	 * Stored forms: Long 5 becomes "5", RouteAngle.FortyFive becomes "FortyFive", and an
	 * expression becomes its text. DbObjects are kept as references, and anything else goes
	 * through DbFieldDef.getStringValue.
	 */
	protected static Object toStored(Object value) {
		if (value == null || value instanceof DbObject || value instanceof String)
			return value;
		if (value instanceof AExpression)
			return ((AExpression) value).getExpression(false);
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		return DbFieldDef.getStringValue(value);
	}

	/**
	 * Returns null for a name no descriptor registered.
	 */
	public static Descriptor<?> getDescriptor(String name) {
		return sDescriptors.get(name);
	}

	/**
	 * The map's live value view, in registration order.
	 */
	public static Collection<Descriptor<?>> getDescriptors() {
		return sDescriptors.values();
	}

	public static List<Descriptor<?>> getRouterDescriptors() {
		return sRouterDescriptors;
	}

	public static List<Descriptor<?>> getRouterTypedClearanceDescriptors() {
		return sRouterClearanceDescriptors;
	}

	public DbObject getOwner() {
		return mOwner;
	}

	public String getName() {
		return mName;
	}

	@SuppressWarnings("unchecked")
	public Descriptor<T> getDescriptor() {
		// This is null when the stored name matches no registered descriptor, for example a rule
		// read from a file under a name not defined here.
		return (Descriptor<T>) sDescriptors.get(mName);
	}

	//! the value in the descriptor's type
	@SuppressWarnings("unchecked")
	public T getValue() {
		Descriptor<T> d = getDescriptor();
		// Without a descriptor there is nothing to convert to, so the raw stored value, usually a
		// string, is returned.
		if (d == null || mValue == null || d.getType().isInstance(mValue))
			return (T) mValue;
		// Conversion runs once per stored value; setValue stores a new object, which triggers a
		// fresh conversion on the next read.
		if (mValue != mCacheRaw) {
			try {
				mCacheValue = d.convert(mValue, getDb());
			} catch (RuntimeException e) {
				ALog.logError(e, "Constraint '%s' of '%s' has an invalid value '%s'.", mName, mOwner, mValue);
				mCacheValue = null;
			}
			mCacheRaw = mValue;
		}
		return mCacheValue;
	}

	public boolean setValue(T value) {
		// Stores the stored form through the inherited field setter and passes its boolean result
		// on unchanged.
		return setValue("value", toStored(value));
	}

	@Override
	public String toString() {
		return String.format("%s=%s", mName, DbFieldDef.getStringValue(getValue()));
	}

	protected static String keyOf(DbObject owner, String name) {
		// The class name is the same getName used for mOwnerType, so a layer keyed "L1" with rule
		// WireWidth gives its class name, KEY_SEP, "L1", KEY_SEP, "WireWidth".
		return owner.getDbClass().getName() + PrimaryKey.KEY_SEP + owner.getKeyStr() + PrimaryKey.KEY_SEP + name;
	}

	//! the rule stored on owner itself, or null
	@SuppressWarnings("unchecked")
	public static <T> Constraint<T> getConstraint(DbObject owner, Descriptor<T> desc) {
		// An owner that is not in a Db cannot hold rules.
		if (owner == null || desc == null || owner.getDb() == null)
			return null;
		// A direct key lookup; no scan over all constraints.
		return (Constraint<T>) owner.getDb().getByKeyStr(Constraint.class, keyOf(owner, desc.getName()));
	}

	//! the rule on owner; with inherit, the first one found along owner's context
	public static <T> Constraint<T> getConstraint(DbObject owner, Descriptor<T> desc, boolean inherit) {
		if (owner == null)
			return null;
		// With inherit, the chain is resolved in the owner's own Db.
		return inherit ? getConstraint(owner.getDb(), owner, desc) : getConstraint(owner, desc);
	}

	/**
	 * The rule that applies to owner: its own, else its contexts' (highest precedence first), else
	 * its parents' (personality -> template, net -> template, layer -> substrate, bundle -> route
	 * group), else the design default. Null when none is set anywhere. A rule set answers only for
	 * itself: its referenced (parent) sets are resolved by the rule set manager.
	 */
	public static <T> Constraint<T> getConstraint(Db db, DbObject owner, Descriptor<T> desc) {
		if (desc == null)
			return null;
		// The first rule found along the chain wins, so the owner's own rule overrides every
		// context, parent and the design.
		for (DbObject o : getLookupChain(db, owner)) {
			Constraint<T> c = getConstraint(o, desc);
			if (c != null)
				return c;
		}
		return null;
	}

	//! the applicable rule; with create, a missing one is created on owner with the descriptor default
	public static <T> Constraint<T> getConstraint(Db db, DbObject owner, Descriptor<T> desc, boolean create) {
		Constraint<T> c = getConstraint(db, owner, desc);
		// A missing rule is created on owner itself with the default, not on the design, and only
		// when no level of the chain had one.
		if (c == null && create && owner != null)
			c = create(owner, desc, desc.getDefault());
		return c;
	}

	//! the applicable value (see getConstraint), else the descriptor default
	public static <T> T getValue(Db db, DbObject owner, Descriptor<T> desc) {
		Constraint<T> c = getConstraint(db, owner, desc);
		// A found rule whose value failed to convert gives null here, not the descriptor default.
		if (c != null)
			return c.getValue();
		return desc.getDefault();
	}

	//! owner, its contexts and parents in lookup order, ending with the design
	public static List<DbObject> getLookupChain(Db db, DbObject owner) {
		List<DbObject> chain = new ArrayList<>();
		// A rule set's chain is just itself, without even the design.
		if (owner instanceof RuleSet) {
			chain.add(owner);
			return chain;
		}
		// The seen set stops the walk at the first repeated object, so a cycle of parents cannot
		// loop forever.
		Set<DbObject> seen = new HashSet<>();
		DbObject o = owner;
		while (o != null && seen.add(o)) {
			chain.add(o);
			if (o instanceof Personality && o.getDb() != null) {
				final Personality p = (Personality) o;
				// Only contexts with p as primary and no related objects or region take part.
				// Sorting by descending precedence puts a precedence 5 context before a precedence
				// 1 one, and the seen filter skips any already on the chain.
				o.getDb().getObjects(ConstraintContext.class).stream()
						.filter(cc -> cc.getPrimary() == p && cc.getRelated().isEmpty() && cc.getRegion().isEmpty())
						.sorted(Comparator.comparingInt(ConstraintContext::getPrecedence).reversed())
						.filter(seen::add).forEach(chain::add);
			}
			// The walk then moves to the parent; for example, personality, then its contexts, then
			// its owner, and so on up to an object with no parent.
			o = getContextParent(o);
		}
		// Without a given Db, the design is found through the owner's.
		if (db == null && owner != null)
			db = owner.getDb();
		Design d = (db == null) ? null : Design.getDesign(db);
		// The design is added last and only once, even when it was the owner itself.
		if (d != null && seen.add(d))
			chain.add(d);
		return chain;
	}

	protected static DbObject getContextParent(DbObject o) {
		if (o instanceof ConstraintContext)
			return ((ConstraintContext) o).getPrimary();
		if (o instanceof Personality)
			return ((Personality) o).getOwner();
		if (o instanceof Bundle)
			return ((Bundle) o).getRouteGroup();
		if (o instanceof Layer)
			return ((Layer) o).getSubstrate();
		if (o instanceof Net)
			return ((Net) o).getDeviceTemplate();
		// Every other kind of object ends the walk.
		return null;
	}

	public static <T> Constraint<T> create(DbObject owner, Descriptor<T> desc, T value) {
		// The owner must belong to a Db, since the new rule is added to it.
		return owner.getDb().add(new Constraint<>(owner, desc, value));
	}

	//! owner's own rule set to value (created when missing)
	public static <T> Constraint<T> getOrCreate(DbObject owner, Descriptor<T> desc, T value) {
		// Only the owner's own rule counts, so setting a value never changes a rule it inherits.
		Constraint<T> c = getConstraint(owner, desc);
		if (c == null)
			return create(owner, desc, value);
		// The result of setValue is ignored; the existing rule is returned either way.
		c.setValue(value);
		return c;
	}

	public static <T> Constraint<T> setConstraintValue(DbObject owner, Descriptor<T> desc, T value) {
		return getOrCreate(owner, desc, value);
	}

	//! sets owner's rule from its string form (or a value of the descriptor's type)
	public static <T> Constraint<T> setConstraint(DbObject owner, Descriptor<T> desc, Object value) {
		T v;
		try {
			// The same parsing as reading a stored value, so "45 Degree" fails for ROUTE_ANGLE
			// while "FortyFive" works.
			v = desc.convert(value, owner.getDb());
		} catch (RuntimeException e) {
			ALog.logError(e, "Invalid value '%s' for constraint '%s'.", value, desc.getName());
			// A bad value is logged and nothing is created or changed.
			return null;
		}
		return getOrCreate(owner, desc, v);
	}

	//! script form: the owner by class name and key string, the rule by name
	@SuppressWarnings("unchecked")
	public static Constraint<?> setConstraintValue(Db db, String ownerClass, String ownerKey, String descName,
			Object value) {
		if (db == null) {
			ALog.logError("No database to set constraint '%s'.", descName);
			return null;
		}
		// Each unresolved input (class, key or rule name) is logged and gives null.
		DbClass dbc = db.getDbClass(ownerClass);
		DbObject owner = (dbc == null) ? null : dbc.getInstanceByKeyStr(ownerKey);
		if (owner == null) {
			ALog.logError("No %s '%s' to set constraint '%s' on.", ownerClass, ownerKey, descName);
			return null;
		}
		// The unchecked cast lets any converted value through to setConstraint.
		Descriptor<Object> desc = (Descriptor<Object>) getDescriptor(descName);
		if (desc == null) {
			ALog.logError("Unknown constraint '%s'.", descName);
			return null;
		}
		return setConstraint(owner, desc, value);
	}

	public static Constraint<?> setConstraintValue(String ownerClass, String ownerKey, String descName, Object value) {
		return setConstraintValue(OrbitIO.getCurDb(), ownerClass, ownerKey, descName, value);
	}

	//! deletes owner's own rule; true when there was one
	public static boolean removeConstraint(Db db, DbObject owner, String descName) {
		Descriptor<?> desc = getDescriptor(descName);
		// An unknown name, or a rule that is only inherited, gives false; inherited rules are
		// never deleted here.
		Constraint<?> c = (desc == null) ? null : getConstraint(owner, desc);
		if (c == null)
			return false;
		c.deleteFromDb();
		return true;
	}

	public static List<Constraint<?>> getConstraints(DbObject owner) {
		if (owner == null || owner.getDb() == null)
			return new ArrayList<>();
		// Scans every constraint in the Db and matches the owner by identity.
		return owner.getDb().getObjects(Constraint.class).stream().filter(c -> c.getOwner() == owner)
				.map(c -> (Constraint<?>) c).collect(Collectors.toList());
	}

	//! copies every rule of from onto to (replacing to's rules of the same name)
	@SuppressWarnings("unchecked")
	public static void copyConstraints(DbObject from, DbObject to) {
		for (Constraint<?> c : getConstraints(from)) {
			// Rules with an unregistered name are skipped. Values are copied in converted form, so
			// an unconvertible value is copied as null, and rules already on to under other names
			// stay.
			Descriptor<Object> d = (Descriptor<Object>) c.getDescriptor();
			if (d != null)
				getOrCreate(to, d, c.getValue());
		}
	}

	/**
	 * The route width for a route group: its WIRE_WIDTH expression evaluated (or the router width
	 * rule when no expression is set). The layer and net narrow nothing yet and may be null.
	 */
	public static Long getRouteWidth(Layer layer, Net net, DbObject routeGroup) {
		// The Db and owner come from the route group when given, else from the layer; net takes no
		// part.
		Db db = (routeGroup != null) ? routeGroup.getDb() : (layer != null ? layer.getDb() : null);
		DbObject owner = (routeGroup != null) ? routeGroup : layer;
		// WIRE_WIDTH is resolved along the owner's whole lookup chain.
		AExpression e = getValue(db, owner, WIRE_WIDTH);
		if (e != null) {
			Object v = e.evaluate();
			try {
				// The result is read as a double and rounded half up: "12.5" gives 13 and "12.4"
				// gives 12.
				return Math.round(Double.parseDouble(v.toString()));
			} catch (NumberFormatException ex) {
				// not a number: fall through to the router width
			}
			// A non-numeric result is warned about and the router "width" rule is used instead.
			ALog.logWarn("Wire width '%s' of '%s' is not a number.", e.getExpression(false), owner);
		}
		// Resolved along the same chain; its default is null, so this may return null.
		return getValue(db, owner, ROUTER_WIDTH);
	}
}
