/*
 * Keeps an editable model of the IO ring around a die: five lists in mBlocks hold top-level
 * interface blocks, and their children are the cells along that edge. Building from the canvas
 * scans the root device's children, moves devices that sit in no interface into per-side interface
 * devices, builds IOViewBlock trees, sorts them along each edge, and derives gaps, insets and
 * transforms. Building the canvas from the view runs the other way and moves the devices. Most
 * static entry points act on theIOView, the current view, which the workspace and Db listeners
 * pick per Db; those listeners are registered when the class loads. Display settings are stored as
 * fields on the substrate, and each interface's spacing is stored on its personality so it
 * survives rebuilds.
 */
package com.velvevik.orbit.iov;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvevik.acl.AGridUtil;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ANameCloner;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.app.ViewListener;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.PersonalityUI;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.ToIntBiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.javatuples.Pair;

public class IOView {

    /**
     * Field names under which view state is stored on devices, personalities and the substrate.
     * FLDNAME_SEQ and FLDNAME_PARENT_INTERFACE are read back by getIOViewManagedDevices,
     * FLDNAME_MODE is copied onto cloned children, and FLDNAME_CRC holds the value written by
     * calcCRCAndSet.
     */
    public static final String FLDNAME_MODES = "IOView.Modes";
    public static final String FLDNAME_MODE = "IOView.Mode";
    public static final String FLDNAME_DECPASS = "IOView.DecorationPass";
    public static final String FLDNAME_SEQ = "IOView.SeqNum";
    public static final String FLDNAME_PTILESXML = "IOView.PTilesXML";
    public static final String FLDNAME_PTILESFILENAME = "IOView.PTilesFileName";

    /**
     * Boolean substrate settings read through getSubstrateBooleanValue; each getter below supplies
     * its own default for a substrate that never stored the field.
     */
    public static final String FLDNAME_AUTOSIZE = "IOView.AutoSize";
    public static final String FLDNAME_AVOIDOVERLAPS = "IOView.AvoidOverlaps";
    public static final String FLDNAME_CREATEDEFAULTNETSWHENCLONING = "IOView.CreateDefaultNets";
    public static final String FLDNAME_ADDINTERFACENAMESTONET = "IOView.AddInterfaceNames";
    public static final String FLDNAME_SHOWTEMPLATENAMES = "IOView.ShowTemplateNames";
    public static final String FLDNAME_SHOWDEVICENAMES = "IOView.ShowDeviceNames";
    public static final String FLDNAME_COLORBYPASS = "IOView.ColorByPass";

    public static final String FLDNAME_CRC = "IOView.CRC";
    public static final String FLDNAME_CREATOR = "IOView.Creator";
    /**
     * Integer per-device field read by getOrder, which reports 0 when it is unset.
     */
    public static final String FLDNAME_ORDER = "IOView.UndecoratedOrder";

    // Hide connections outside of boundary
    public static final String FLDNAME_HIDE_CONNECTIONS_OUTSIDE_SUBSTRATE = "IOView.HideConnectionsOutside";
    public static final String FLDNAME_EXCLUDE_NOT_EDGE_ALIGNED_COVER_DEVICES = "IOView.ExcludeNotEdgeAlignedCoverDevices";
    public static final String FLDNAME_EXCLUDE_NOT_EDGE_ALIGNED_BUMP_DEVICES = "IOView.ExcludeNotEdgeAlignedBumpDevices";
    public static final String FLDNAME_SHOWBYDEFINITIONORDER = "IOView.ShowByDefinitionOrder";
    public static final String FLDNAME_DISPLAY_PINS_IN_TECHNOLOGY_ORDER = "IOView.DisplayPinsInTechnologyOrder";
    public static final String FLDNAME_SHOW_TOP_LEVEL_NET_ICON = "IOView.ShowTopLevelNetIcon";

    /**
     * The short names below are keys on interface devices and their personalities. side holds a
     * side descriptor string that determineQuadrant reads before it looks at any geometry. gap,
     * inset, the two margins and the first-child values are the spacing saved to and restored from
     * personalities across rebuilds.
     */
    public static final String FLDNAME_PARENT_INTERFACE = "IOView.parentInterface";
    public static final String FLDNAME_INTERFACE_SIDE = "side";
    public static final String FLDNAME_INTERFACE_GAP = "gap";
    public static final String FLDNAME_INTERFACE_INSET = "inset";
    public static final String FLDNAME_INTERFACE_MARGIN_LEAD = "marginLead";
    public static final String FLDNAME_INTERFACE_MARGIN_TRAIL = "marginTrail";
    public static final String FLDNAME_FIRST_CHILD_GAP = "firstChildGap";
    public static final String FLDNAME_FIRST_CHILD_INSET = "firstChildInset";

    /**
     * Copied from the constructor argument. Its last device is the die whose children are scanned,
     * and its template bounds are the reference rectangle for every side.
     */
    private DevicePath mRootDevicePath;
    private Substrate mSubstrate;
    private Db mDb;
	/**
	 * When true, buildIOViewFromCanvasUser and the add methods skip rebuilding. cloneInterface
	 * uses this so it can add many blocks and rebuild only once at the end.
	 */
	boolean delayBuilding = false;
	boolean avoidOverlap = false;
	boolean autoSize;

	/**
	 * The current view used by every static entry point and by several instance methods. setup
	 * sets it, notifyViewChange switches it, and shutDown clears it; it is null when the active Db
	 * has no registered view.
	 */
	public static IOView theIOView;

	private static boolean isRegistered = false;
	private static ViewListener theViewListener = null;
	private static Db.DbListener theDbListener = null;

	/**
	 * Maps each Db to its view. Weak keys let a Db be collected even without an explicit shutDown.
	 */
	private static WeakHashMap<Db, IOView> db2view = new WeakHashMap<>();

	/**
	 * Idempotent: the isRegistered flag makes later calls return at once, so the listeners are
	 * added one time only. Runs from the static initializer and needs OrbitIO's workspace to exist
	 * by then.
	 */
	public static void registerIOView() {
		if (isRegistered)
			return;
		isRegistered = true;
		theViewListener = new ViewAdapter() {
			@Override
			public void activeViewChanged(AAppView oldView, AAppView newView) {
				notifyViewChange(newView == null ? null : newView.getDb());
			}

			@Override
			public void viewOpened(AAppView view) {
				notifyViewChange(view.getDb());
			}
		};

		theDbListener = new Db.DbListenerAdapter() {
			@Override
			public void dbObjectListenerStateChange(Db db, boolean listenersEnabled) {
				// Only the transition to enabled re-selects the view; disabling listeners leaves
				// theIOView as it is.
				if (listenersEnabled) {
					notifyViewChange(db);
				}
			}

			@Override
			public void dbLoaded(Db db) {
				notifyViewChange(db);
			}
		};
		OrbitIO app = OrbitIO.getApp();
		OrbitGuiWS ws = app.getWorkspace();
		ws.addViewListener(theViewListener);
		Db.addDbListener(theDbListener);
	}

	/**
	 * Picks the view registered for db, or null when there is none, so callers of theIOView must
	 * allow for null after switching to a Db without a view.
	 */
	public static void notifyViewChange(Db db) {
		theIOView = db2view.get(db);
	}

	/**
	 * Development function
	 * 
	 * @param parentDevicePath
	 *            the parent DevicePath
	 * @param pathName
	 *            the file path name. End with .csv
	 */
	public static void dbgWriteDeviceLocations(String parentDevicePath, String pathName) {
		// Writes one CSV row per descendant of the given path, in sorted order, holding the
		// lower-left and upper-right corners of its bounding box. A null file name only logs a
		// message.
		if (pathName == null) {
			ALog.logInfo("Pleaes specify path name");
			return;
		}

		try (FileWriter fileWriter = new FileWriter(pathName)) {

			fileWriter.write("DevicePath, lower left x, lower left y, upper right x, upper right y\n");

			DevicePath parent = DevicePath.fromString(OrbitApp.getCurDb(), parentDevicePath);

			parent.getDescendants(true).stream().sorted().forEach(dp -> {
				ARect rect = dp.getBB();
				APoint2D ll = rect.getLL();
				APoint2D ur = rect.getUR();
				String str = String.format("%d, %d, %d, %d%n", ll.getX(), ll.getY(), ur.getX(), ur.getY());
				// A failed row write logs that row and the loop continues, so the file may lack
				// rows while the done message still prints.
				try {
					fileWriter.write(dp.getString());
					fileWriter.write(", ");
					fileWriter.write(str);
				} catch (IOException e1) {
					ALog.logError("%s, %s", dp.getString(), str);
				}
			});
		} catch (IOException e) {
			// Catches failures to open the file or to write the header; the done message below is
			// logged in that case too.
			ALog.logError("Can not open %s for writing", pathName);
		}
		ALog.logInfo("Done dbgWriteDeviceLocations");
	}

	public Substrate getSubstrate() {
		return mSubstrate;
	}

	public DevicePath getRootDevicePath() {
		return mRootDevicePath;
	}

	/**
	 * Apply the expected rotation angle (in 90 degree increment) and return the
	 * resulted rotation angle with mirror.
	 *
	 * @param r
	 *            rotation angle to apply.
	 * @param m
	 *            mirror needed
	 * @return the default transform for the normalized angle and mirror
	 */
	public static DeviceTemplate.DefTransform createOrientForOrbit(float r, boolean m) {
		// Java's float remainder keeps the sign of r, so negative results are shifted up. r = -90
		// gives -90 % 360 = -90, which becomes 270; r = 450 gives 90. For finite r the angle
		// passed on lies in [0, 360).
		float ar = r % 360.0f;
		if (ar < 0.0f)
			ar += 360.0f;
		return DeviceTemplate.DefTransform.getDefTransform(ar, m);
	}

	/**
	 * When set, the next build from the canvas determines the sides by the IO cell
	 * rotation and resets the interfaces.
	 */
	private boolean fromCanvasByIOCellRotationWithInterfaceReset = false;

	/**
	 * Arms a one-shot switch. The next buildIOViewFromCanvas takes the rotation-based path and
	 * then clears the flag.
	 */
	public void setFromCanvasByRotation(boolean fromCanvasByRotation) {
		this.fromCanvasByIOCellRotationWithInterfaceReset = fromCanvasByRotation;
	}

	public IOView(DevicePath diePath) {
		// setup runs before the five side lists exist and before the dialog is synced, so
		// theIOView already points at this view during the sync call.
		mRootDevicePath = new DevicePath(diePath);
		mDb = diePath.getDb();
		mSubstrate = mRootDevicePath.getSubstrate();
		setup(this);
		// Five lists. Indices 0 to 3 are the right, top, left and bottom sides used by the
		// placement loops. Index 4 is an extra list that is included in flattening, lookup and
		// saving but is never placed by the loops in this class.
		mBlocks.add(new SideBlocks());
		mBlocks.add(new SideBlocks());
		mBlocks.add(new SideBlocks());
		mBlocks.add(new SideBlocks());
		mBlocks.add(new SideBlocks());
		IOViewDlg.synchToNewIOView(this);
	}

	public Db getDb() {
		return mDb;
	}

	public void setDelayBuilding(boolean d) {
		delayBuilding = d;
	}

	/**
	 * One side's ordered top-level blocks. After sortBlocks the order is edge order, and that
	 * order becomes placement order.
	 */
	class SideBlocks extends ArrayList<IOViewBlock> {
	}

	protected List<SideBlocks> mBlocks = new ArrayList<>();

	/**
	 * Blocks cut from the tree and waiting to be reinserted. Block building skips them, and
	 * getBlock still finds them.
	 */
	protected List<IOViewBlock> cpBuffer = new ArrayList<>();

	/**
	 * Returns a new list, so callers cannot reorder the buffer itself.
	 */
	protected List<IOViewBlock> getCPBuffer() {
		return new ArrayList<>(this.cpBuffer);
	}

	protected boolean isInCPBuffer(DevicePath dp) {
		return cpBuffer.stream().anyMatch(b -> b.getDevicePath().equals(dp));
	}

	/**
	 * Punt, clear the entire IO view. Note that sometimes we do not want to do that
	 * since the transform can not be properly handled.
	 */
	protected void clear() {
		// Saves each interface's spacing to its personality before dropping the blocks, then
		// recreates the five empty side lists that the builders index into.
		clearIOViewBlocks();
		mBlocks.add(new SideBlocks());
		mBlocks.add(new SideBlocks());
		mBlocks.add(new SideBlocks());
		mBlocks.add(new SideBlocks());
		mBlocks.add(new SideBlocks());
	}

	/**
	 * An absent field gives defaultValue. A present value must be a Boolean, or the cast throws
	 * ClassCastException.
	 */
	protected boolean getSubstrateBooleanValue(String field, boolean defaultValue) {
		Substrate s = getSubstrate();
		boolean rtnValue = defaultValue;
		Object b = s.getValue(field);
		return b == null ? rtnValue : ((Boolean) b).booleanValue();
	}

	// GUI SETTINGS, apply to substrate
	public boolean getAutoSize() {
		// Each getter reads one substrate field; its default argument is what a substrate reports
		// when it never stored that setting.
		return getSubstrateBooleanValue(FLDNAME_AUTOSIZE, false);
	}

	public boolean getAvoidOverlap() {
		return getSubstrateBooleanValue(FLDNAME_AVOIDOVERLAPS, true);
	}

	public boolean getCreateDefaultNetNames() {
		return getSubstrateBooleanValue(FLDNAME_CREATEDEFAULTNETSWHENCLONING, false);
	}

	public boolean getAddInterfaceNames() {
		return getSubstrateBooleanValue(FLDNAME_ADDINTERFACENAMESTONET, false);
	}

	public boolean getShowTemplateNames() {
		return getSubstrateBooleanValue(FLDNAME_SHOWTEMPLATENAMES, false);
	}

	public boolean getShowDeviceNames() {
		return getSubstrateBooleanValue(FLDNAME_SHOWDEVICENAMES, true);
	}

	public boolean getColorByPass() {
		return getSubstrateBooleanValue(FLDNAME_COLORBYPASS, true);
	}

	public boolean getShowByDefinitionOrder() {
		return getSubstrateBooleanValue(FLDNAME_SHOWBYDEFINITIONORDER, false);
	}

	public boolean getShowTopLevelNetIcon() {
		return getSubstrateBooleanValue(FLDNAME_SHOW_TOP_LEVEL_NET_ICON, false);
	}

	public boolean getDisplayInTechnologyOrder() {
		return getSubstrateBooleanValue(FLDNAME_DISPLAY_PINS_IN_TECHNOLOGY_ORDER, false);
	}

	// ---------------

	public boolean getHideOutsideSubstrate() {
		return getSubstrateBooleanValue(FLDNAME_HIDE_CONNECTIONS_OUTSIDE_SUBSTRATE, false);
	}

	public boolean getExcludeNotEdgeAlignedCoverDevices() {
		// Both exclusions default to true. Unless a substrate turns them off, determineQuadrant
		// drops BUMP and COVER devices that touch no die edge.
		return getSubstrateBooleanValue(FLDNAME_EXCLUDE_NOT_EDGE_ALIGNED_COVER_DEVICES, true);
	}

	public boolean getExcludeNotEdgeAlignedBumpDevices() {
		return getSubstrateBooleanValue(FLDNAME_EXCLUDE_NOT_EDGE_ALIGNED_BUMP_DEVICES, true);
	}

	public static int getOrder(Device d) {
		// An unset order reads as 0; a stored value must be an Integer.
		Object o = d.getValue(FLDNAME_ORDER);
		return o == null ? 0 : ((Integer) o).intValue();
	}

	public static void setOrder(Device d, int order) {
		d.setValue(FLDNAME_ORDER, order);
	}

	public static Device makeAnInterfaceByPersonalityAndDevice(DevicePath parentPath, String name, int side,
			boolean hard, boolean ignoreGrid) {
		// Convenience overload that passes zero gap, inset and margins.
		return makeAnInterfaceByPersonalityAndDevice(parentPath, name, side, hard, ignoreGrid, 0, 0, 0, 0);
	}

	public static Device makeAnInterfaceByPersonalityAndDevice(DevicePath parentPath, String name, int side,
			boolean hard, boolean ignoreGrid, long gap, long inset, long marginLead, long marginTrail) {
		// The personality is named by the parent path plus the interface name. If creation fails,
		// the failure is logged and thrown as IllegalArgumentException rather than returned as
		// null.
		String persName = getPersonalityNameForInterface(parentPath, name);
		Personality devicePersonality = createInterfacePersonality(persName, side, hard, ignoreGrid, gap, inset,
				marginLead, marginTrail);
		if (devicePersonality == null) {
			String msg = String.format(
					"Failed to createInterfacePersonality with parentPath:'%s' and name: '%s'", parentPath,
					persName);
			ALog.logError(msg);
			throw new IllegalArgumentException(msg);
		}
		return createInterfaceDevice(parentPath, devicePersonality, side, name);
	}

	private static Personality createInterfacePersonality(String name, int side, boolean hard, boolean ignoreGrid,
			long gap, long inset, long marginLead, long marginTrail) {
		// Needs a current view, because the personality is created on the template of theIOView's
		// die, which is not necessarily the template under the caller's path. getUniqueName may
		// add a suffix after an underscore when the name is already taken.
		Device die = theIOView.getRootDevicePath().getLast();
		name = Personality.getUniqueName(die.getTemplate(), Personality.Type.DEVICE, name, "_");
		Personality devicePersonality = Personality
				.create(die.getTemplate(), Personality.Type.DEVICE, name).orElse(null);
		if (devicePersonality == null) {
			return null;
		}
		// Each new interface takes the next color from Personality at half transparency, provided
		// the color string parses.
		Color c = AUtil.colorFromString(Personality.nextColor());
		if (c != null) {
			devicePersonality.setColor(AUtil.makeTransparent(c, 0.5f));
		}
		APair<String, Float> descriptorAndAngle = IOViewDlg.Side.getDescriptorAndAngle(side);
		// Stores the side descriptor and the spacing on the personality; createInterfaceDevice
		// later copies the side onto the device.
		IOViewBlock.setPersonalityFields(devicePersonality, descriptorAndAngle.first, gap, inset, marginLead,
				marginTrail);

		// After these calls DEVICE_MANAGED is true in every case, HARD_PERSONALITY equals hard,
		// and IGNORE_GRID follows ignoreGrid.
		Constraint.setConstraintValue(devicePersonality, Constraint.HARD_PERSONALITY, false);
		Constraint.setConstraintValue(devicePersonality, Constraint.DEVICE_MANAGED, true);

		if (hard) {
			Constraint.setConstraintValue(devicePersonality, Constraint.HARD_PERSONALITY, true);
		} else {
			Constraint.setConstraintValue(devicePersonality, Constraint.DEVICE_MANAGED, true);
		}
		Constraint.setConstraintValue(devicePersonality, Constraint.IGNORE_GRID, ignoreGrid);
		return devicePersonality;
	}

	private static Device createInterfaceDevice(DevicePath parentPath, Personality devicePersonality, int side,
			String name) {
		// createParent makes the device that hosts the personality under parentPath. The device is
		// turned to the side's angle and tagged with the side field, so determineQuadrant
		// classifies it by that field before it looks at geometry.
		Device parent = devicePersonality.createParent(parentPath, name);
		APair<String, Float> descriptorAndAngle = IOViewDlg.Side.getDescriptorAndAngle(side);
		parent.setRotate(descriptorAndAngle.second.floatValue());
		parent.setValue(FLDNAME_INTERFACE_SIDE, devicePersonality.getValue(FLDNAME_INTERFACE_SIDE));
		// The devices are arranged first, and then the bounds are fitted around them; this order
		// gives the interface its initial size.
		devicePersonality.arrangeDevicesInArea();
		devicePersonality.encompassChildDevices();
		return parent;
	}

	/**
	 * Pairs a StoredPath with one relation object that refers to it.
	 */
	class Info {
		StoredPath sp;
		DbObject.RelObj<?> rel;
	}

	protected List<DevicePath> getIOViewInterfaces(DevicePath rootDevicePath) {
		// Direct children of the root whose template type is PERSONALITY are interfaces; substrate
		// and DIE devices are excluded. LOGICAL children are searched recursively, so interfaces
		// nested in logical cores come after the direct ones in the result.
		List<DevicePath> intfs = rootDevicePath.getChildren().stream()
				.filter(dp -> !(dp.getLast().getIsSubstrate()
						|| dp.getDeviceTemplate().getType().equals(DeviceTemplate.Type.DIE)))
				.filter(dp -> dp.getDeviceTemplate().getType() == DeviceTemplate.Type.PERSONALITY)
				.collect(Collectors.toList());

		List<DevicePath> logicalCores = rootDevicePath.getChildren().stream()
				.filter(dp -> dp.getDeviceTemplate().getType() == DeviceTemplate.Type.LOGICAL)
				.collect(Collectors.toList());

		for (DevicePath lcore : logicalCores) {
			List<DevicePath> lowerLevelIntfs = getIOViewInterfaces(lcore);
			intfs.addAll(lowerLevelIntfs);
		}
		return intfs;
	}

	/**
	 * Returns the device that hosts the side interface called name. There are three cases. With no
	 * personality yet, one is made and placed at interfaceLoc. With a personality but no parent
	 * path, a device with that name anywhere in the Db is reused, or a new interface is made if
	 * none exists. Otherwise the result is the last device of the personality's parent path.
	 */
	private static Device getOrCreatePersonalityDevice(DevicePath rootDevicePath, String name, int side,
			APoint2D interfaceLoc) {
		Device personalityDeviceParent;
		String persName = getPersonalityNameForInterface(rootDevicePath, name);
		Optional<Personality> p = Personality.getPersonality(rootDevicePath.getDeviceTemplate(),
				Personality.Type.DEVICE, persName);
		if (!p.isPresent()) {
			personalityDeviceParent = makeAnInterfaceByPersonalityAndDevice(rootDevicePath, name, side, false,
					false);
			personalityDeviceParent.setLoc(interfaceLoc);
		} else {
			DevicePath path = p.get().getParentDevicePath();
			if (path == null || path.isEmpty()) {
				Device d = Device.getADeviceByName(rootDevicePath.getDb(), name);
				if (d == null) {
					personalityDeviceParent = makeAnInterfaceByPersonalityAndDevice(rootDevicePath, name, side,
							false, false);
					personalityDeviceParent.setLoc(interfaceLoc);
				} else {
					personalityDeviceParent = d;
				}
			} else {
				personalityDeviceParent = path.getLast();
			}
		}
		return personalityDeviceParent;
	}

	private void insertParentToStoredPaths(Device iso, Device newParent, DbRelationDef mDbrdStoredPath2Device,
			List<DbRelationDef> ignoreRelations) {
		// Gathers every StoredPath linked to iso through the StoredPath-path relation, and for
		// each one the objects related to it through relations not on the ignore list. The
		// distinct() call before toMap is needed, because toMap throws on duplicate keys.
		Map<StoredPath, List<DbObject.RelObj<?>>> changes = AUtil.linkedList(mDbrdStoredPath2Device.getRelated(iso, false, StoredPath.class)).parallelStream()
				// Collect all StoredPath objects and remove duplicates.
				.distinct()
				// Collect related objects (via relation) to StoredPath objects.
				.collect(Collectors.toMap(Function.identity(), sp -> sp.getAllRelated()
				// Collect unique related objects
						.distinct()
						// Filter out relation objects on the ignore list
						.filter(rel -> !ignoreRelations.contains(rel.getRel()))
				// Accumulate filtered related objects into a list
						.collect(Collectors.toList())));

		// Insert new parent between related object and iso where given
		// (StoredPath is found).
		// At this point, we have StoredPath and its related objects with iso inserted
		// while ignore list excluded
		changes.entrySet().stream().forEach(e -> {
			// Each relation object is repointed to a StoredPath whose path has newParent inserted
			// just above iso.
			StoredPath sp = e.getKey();
			e.getValue().stream().forEach(rel -> insertNewParent(rel, sp, iso, newParent));
		});
	}

	private static Map<Integer, IOViewInterface> createSideInterfaces(DevicePath rootDevicePath, ARect dieRect) {
		// Runs sequentially over sides 0 to 3. It creates or reuses one interface at each side's
		// name location on the die rectangle, so all four exist at this point even if some end up
		// with no children.
		return IntStream.range(0, 4).collect(HashMap::new, (m, side) -> {
			// Create side interface if necessary. Empty interfaces will be removed later.
			APair<String, APoint2D> synNameInterfaceLoc = IOViewDlg.Side.getSideInterfaceNameLoc(side, dieRect);
			Device d = getOrCreatePersonalityDevice(rootDevicePath, synNameInterfaceLoc.first, side,
					synNameInterfaceLoc.second);
			String persName = getPersonalityNameForInterface(rootDevicePath, synNameInterfaceLoc.first);
			Personality p = Personality.getPersonality(rootDevicePath.getDeviceTemplate(),
					Personality.Type.DEVICE, persName).orElse(null);
			m.put(side, IOViewInterface.newIOViewInterface(p, d));
		}, Map::putAll);
	}

	private List<DeviceSideInfo> getDeviceSideInfo(List<Device> isolated, Map<Integer, IOViewInterface> topLevelInterfaces,
			DevicePath rootDevicePath, ToIntBiFunction<DevicePath, DevicePath> lambdaToDetermineQuadrant) {
		// The quadrant function decides each device's side. Devices on a non-edge side, or on a
		// side without an interface, are dropped, so every returned DeviceSideInfo has a non-null
		// sideInterface. Each DeviceSideInfo records the device's location and rotation before any
		// reparenting.
		return isolated.parallelStream()
				// The child is in a quadrant
				.map(iso -> {
					DevicePath childPath = new DevicePath(rootDevicePath, iso);
					int side = lambdaToDetermineQuadrant.applyAsInt(childPath, rootDevicePath);
					if (IOViewDlg.Side.isEdge(side) && topLevelInterfaces.get(side) != null) {
						return new DeviceSideInfo(iso, topLevelInterfaces.get(side));
					} else {
						return null;
					}
				}).filter(Objects::nonNull).collect(Collectors.toList());
	}

	private void updateStoredPathForSideInterface(DevicePath rootDevicePath, List<DeviceSideInfo> pts) {
		Db db = rootDevicePath.getDb();
		// Listeners are turned off while StoredPaths are rewritten in parallel, and turned back on
		// at the end.
		db.setListenersEnabled(false);

		// Objects reached through the StoredPath's own path and anchor relations are left alone;
		// only other objects tied to those StoredPaths are repointed.
		List<DbRelationDef> ignoreRelations = new LinkedList<>();
		ignoreRelations.add(db.getRelation("StoredPath-path"));
		ignoreRelations.add(db.getRelation("StoredPath-anchor"));
		DbRelationDef mDbrdStoredPath2Device = db.getRelation("StoredPath-path");

		pts.parallelStream().forEach(info -> {
			Device iso = info.device;
			// The source type is set for every entry, even one whose interface is missing.
			iso.setSourceType(Device.SourceType.DIESPREADSHEET);
			if (info.sideInterface == null) {
				return;
			}
			Device sideInterface = info.sideInterface.device;
			if (sideInterface != null) {
				insertParentToStoredPaths(iso, sideInterface, mDbrdStoredPath2Device, ignoreRelations);
			} else {
				ALog.logError(
						"personalityDeviceParent can not be null. diePath:%s, Device:%s",
						rootDevicePath, iso);
			}
		});

		db.setListenersEnabled(true);
	}

	private void rewireNetmapForSideInterface(List<DeviceSideInfo> pts) {

		pts.stream().forEach(info -> {
			Device iso = info.device;
			if (info.sideInterface == null) {
				return;
			}
			Device sideInterface = info.sideInterface.device;
			// Reparents iso under its side interface. Then, for each mapping of a child net to a
			// root-level net, a net with the same name is inserted on the interface template: the
			// child net maps to the interface net, and the interface net maps to the original
			// parent net. For example, a pin net mapped to VDD becomes child net, then interface
			// VDD, then root VDD.
			iso.setParent(sideInterface, true, false);

			List<NetMap> nms = AUtil.arrayList(NetMap.getParentMappings(iso));
			for (NetMap nm : nms) {
				Net oldParentNet = nm.getParentNet();
				DeviceTemplate dt = sideInterface.getTemplate();
				// A net that already exists with this name on the interface template is reused, so
				// several devices tied to one root net share a single interface net.
				Net newParentNet = dt.getNet(oldParentNet.getName());
				if (newParentNet == null) {
					newParentNet = Net.create(dt, oldParentNet.getName());
				}
				NetMap.mapChildNet(iso, nm.getChildNet(), newParentNet);
				NetMap.mapChildNet(sideInterface, newParentNet, oldParentNet);
			}
		});
	}

	private void updateTransformForReParent(List<DeviceSideInfo> pts) {
		pts.stream().forEach(info -> {
			Device iso = info.device;
			if (info.sideInterface == null) {
				return;
			}
			// restore to no rotation for old interface for easier calculate inverse
			// transform
			iso.setRotate(0);
			// The rotation is made relative to the new parent: deltaRot = oldRot minus the
			// interface rotation, plus 360 when negative. For oldRot 0 and an interface at 90 this
			// is -90, stored as 270; equal rotations leave the device at 0.
			float curRot = info.sideInterface.device.getRotate();
			float deltaRot = info.oldRot - curRot;
			if (deltaRot != 0) {
				if (deltaRot < 0) {
					deltaRot += 360;
				}
				iso.setRotate(deltaRot);
			}

			// Moving iso unaffected
			DevicePath newPath = new DevicePath(info.sideInterface.device);
			// The old location is in root coordinates. The inverse transform of the path down to
			// the interface maps it into the interface's local coordinates, so the device keeps
			// its place on the canvas.
			newPath.add(iso);
			AffineTransform t = newPath.getParent().getInverseTransform();
			APoint2D newP = info.oldPos.transform(t);
			iso.moveTo(newP);
		});
	}

	/**
	 * Deletes an interface device, its template and its personality, but only when the device has
	 * no children. Returns whether it did so, which lets the caller filter out empty interfaces.
	 */
	private boolean removeEmptyInterface(IOViewInterface intf) {
		Personality p = intf.personality;
		Device d = intf.device;
		boolean removed = false;
		if (d != null && !d.hasChildren()) {
			DeviceTemplate t = d.getTemplate();
			d.deleteFromDb();
			t.deleteFromDb();
			if (p != null) {
				p.deleteFromDb();
			}
			removed = true;
		}
		return removed;
	}

	/**
	 * Snapshot of one device that sits in no interface, paired with its chosen side interface.
	 * oldPos and oldRot are read at construction, before reparenting changes them.
	 */
	static class DeviceSideInfo {
		Device device;
		IOViewInterface sideInterface;
		APoint2D oldPos;
		float oldRot;

		public DeviceSideInfo(Device device, IOViewInterface intf) {
			this.device = device;
			this.sideInterface = intf;
			oldPos = device.getLoc();
			oldRot = device.getRotate();
		}
	}

	/**
	 * Devices in main canvas not in any interface will need a parent interface to
	 * start if it is not inside the interest region. Here we create interfaces (in
	 * each quadrant) for devices outside the interest region at edges in their
	 * respective quadrant.
	 *
	 * @param isolated
	 *            devices in root parent device, but are not in any IO interface
	 */
	private Map<Integer, IOViewInterface> createSideInterfacesParentingUnmanaged(List<Device> isolated,
			ToIntBiFunction<DevicePath, DevicePath> lambdaToDetermineQuadrant) {
		// The steps must run in this order. StoredPaths are rewritten while the device still sits
		// under the root; net maps and reparenting follow; transforms are then recomputed from the
		// saved position and rotation; only after that is the personality assigned.
		DevicePath rootDevicePath = getRootDevicePath();
		ARect dieRect = getRootDevicePath().getDeviceTemplate().getBB();

		// Create side interface if necessary. Empty interfaces will be removed later.
		Map<Integer, IOViewInterface> topLevelInterfaces = createSideInterfaces(rootDevicePath, dieRect);

		List<DeviceSideInfo> dsi = getDeviceSideInfo(isolated, topLevelInterfaces, rootDevicePath,
				lambdaToDetermineQuadrant);

		// Update StoredPath
		updateStoredPathForSideInterface(rootDevicePath, dsi);

		// Update NetMap
		rewireNetmapForSideInterface(dsi);

		// Update Transform
		updateTransformForReParent(dsi);

		// Assign the child to appropriate side interface by inserting parent
		// intermediate.
		dsi.stream().forEach(info -> {
			// getDeviceSideInfo only yields entries that have an interface, so sideInterface is
			// not null here.
			Device iso = info.device;
			iso.assignToPersonality(info.sideInterface.personality);
		});

		// Collect only non-empty interfaces
		Map<Integer, IOViewInterface> nonEmptySideInterfaces = topLevelInterfaces.entrySet().stream()
				.filter(e -> !removeEmptyInterface(e.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		// Sides whose interface was deleted as empty are absent from the result, which the
		// builders pass to updateSideInterfaceBounds.
		return nonEmptySideInterfaces;
	}

	private List<Device> getUnmanagedDevices(Device rootDevice) {
		// Devices not in any interface are direct children of the root that are not substrate,
		// DIE, PERSONALITY or LOGICAL. They are sorted by the Device natural order, so reparenting
		// follows a stable order.
		return rootDevice.getChildren().stream()
				.filter(child -> !(child.getIsSubstrate()
						|| child.getTemplate().getType().equals(DeviceTemplate.Type.DIE)))
				.filter(child -> child.getTemplate().getType() != DeviceTemplate.Type.PERSONALITY
						&& child.getTemplate().getType() != DeviceTemplate.Type.LOGICAL)
				.sorted().collect(Collectors.toList());
	}

	private Optional<Personality> getPersonalityByDevicePath(DevicePath dp, Device rootDevice) {
		// Interface personalities are named by the interface path string and live on the root
		// device's template.
		String psnName = getPersonalityNameForInterface(dp);
		return Personality.getPersonality(rootDevice.getTemplate(), Personality.Type.DEVICE, psnName);
	}

	/**
	 * Assign the side property for each interface device and its personality,
	 * based on the rotation of the device. Reset gap, inset, marginLead,
	 * marginTrail, and firstChildInset to 0
	 *
	 * @param interfaces
	 *            interfaces to reset gap, inset, marginLead, marginTrail, and
	 *            firsChildInset
	 */
	private void resetInterfaceByAngle(List<DevicePath> interfaces) {
		// Each interface's side comes from its own device rotation. The personality gets that side
		// with all six spacing fields set to zero, and the device gets the side descriptor.
		Device rootDevice = this.getRootDevicePath().getLast();
		interfaces.stream().forEach(dp -> {
			Optional<Personality> p = getPersonalityByDevicePath(dp, rootDevice);
			Device d = dp.getDevice();
			float angle = d.getRotate();

			int side = IOViewDlg.Side.determineSide(angle);
			APair<String, Float> desc = IOViewDlg.Side.getDescriptorAndAngle(side);

			// update side for personality device
			if (p.isPresent()) {
				IOViewBlock.setPersonalityFields(p.get(), desc.first, 0, 0, 0, 0, 0, 0);
			}
			// update side for interface device
			d.setSide(desc.first);
		});
	}

	/**
	 * Debug snapshot of every descendant's bounding box under a path, keyed by Device. When a
	 * device appears under more than one path the first box is kept, which also stops toMap from
	 * throwing.
	 */
	private class DeviceState {
		String comment;
		DevicePath devicePath;
		Map<Device, ARect> state;

		DeviceState(DevicePath dp, String comment) {
			this.comment = comment;
			this.devicePath = dp;
			state = dp.getDescendants(true).stream()
					.collect(Collectors.toMap(DevicePath::getLast, DevicePath::getBB, (k1, k2) -> k1));
		}
	}

	private List<DeviceState> mDeviceStateStack = new LinkedList<>();

	/**
	 * Snapshots are taken only when debugPlacementDetails is set.
	 */
	private void dbgPushDeviceState(DevicePath dp, String comment) {
		if (!debugPlacementDetails)
			return;

		DeviceState deviceState = new DeviceState(dp, comment);

		mDeviceStateStack.add(deviceState);
	}

	/**
	 * Logs the differences between each consecutive pair of pushed snapshots, then empties the
	 * stack. At least one snapshot must have been pushed, since get(0) throws on an empty list.
	 */
	private void dbgDiffDeviceStatesAndPopAll() {
		if (!debugPlacementDetails)
			return;

		DeviceState current = mDeviceStateStack.get(0);
		for (int i = 1; i < mDeviceStateStack.size(); i++) {
			DeviceState next = mDeviceStateStack.get(i);
			dbgPrintDiff(current, next);
			current = next;
		}
		mDeviceStateStack.clear();
	}

	/**
	 * Reports devices from the first snapshot whose box changed or is missing in the second, with
	 * the absolute lower-left shift. Devices that appear only in the second snapshot are not
	 * reported.
	 */
	private void dbgPrintDiff(DeviceState s1, DeviceState s2) {
		if (!debugPlacementDetails)
			return;
		ALog.logInfo("Diff Device:%s (%d) of %s and %s", s1.devicePath, s1.state.size(),
				s1.comment, s2.comment);
		s1.state.entrySet().stream().forEach(e -> {
			Device d = e.getKey();
			ARect r1 = e.getValue();
			ARect r2 = s2.state.get(d);
			if (r2 == null || !r1.equals(r2)) {
				// A device missing from the second state has no offset
				ALog.logInfo("%s: %s <-> %s, (%d, %d)", d, r1, r2,
						r2 == null ? null : Math.abs(r1.getLL().getX() - r2.getLL().getX()),
						r2 == null ? null : Math.abs(r1.getLL().getY() - r2.getLL().getY()));
			}
		});
	}

	/**
	 * Debug snapshot of placed boxes for sides 0 to 3, keyed by block path.
	 */
	private class IOViewState {
		String comment;
		Map<Integer, Map<DevicePath, ARect>> state = new HashMap<>();

		IOViewState(String comment) {
			this.comment = comment;
		}

		void addState(int side, Map<DevicePath, ARect> dpAndBBs) {
			state.put(side, dpAndBBs);
		}
	}

	private List<IOViewState> mIOViewStateStack = new LinkedList<>();

	/**
	 * Gates every dbg and debugOutput helper; each returns at once when this is false.
	 */
	protected static boolean debugPlacementDetails = false;

	/**
	 * toMap has no merge function here, so two blocks with the same path on one side would throw
	 * IllegalStateException.
	 */
	private void dbgPushIOViewState(String comment) {
		if (!debugPlacementDetails)
			return;

		IOViewState iovState = new IOViewState(comment);
		for (int s = 0; s < 4; s++) {
			List<IOViewBlock> blocks = getSideFlat(s);
			Map<DevicePath, ARect> dpAndBBs = blocks.stream().map(IOViewBlock::getDevicePath)
					.collect(Collectors.toMap(Function.identity(), DevicePath::getBB));
			iovState.addState(s, dpAndBBs);
		}
		mIOViewStateStack.add(iovState);
	}

	/**
	 * Same pairwise diff as for device states; at least one state must have been pushed.
	 */
	private void dbgDiffIOViewStatesAndPopAll() {
		if (!debugPlacementDetails)
			return;
		IOViewState current = mIOViewStateStack.get(0);
		for (int i = 1; i < mIOViewStateStack.size(); i++) {
			IOViewState next = mIOViewStateStack.get(i);
			dbgPrintDiff(current, next);
			current = next;
		}
		mIOViewStateStack.clear();
	}

	private void dbgPrintDiff(IOViewState s1, IOViewState s2) {
		if (!debugPlacementDetails)
			return;
		// Compares the two states side by side and reports paths from the earlier state whose box
		// differs or is missing later.
		s1.state.entrySet().stream().forEach(state -> {
			Map<DevicePath, ARect> m1 = state.getValue();
			Map<DevicePath, ARect> m2 = s2.state.get(state.getKey());
			ALog.logInfo("Diff Side:%d (%d) of %s and %s", state.getKey(), m1.size(), s1.comment,
					s2.comment);
			m1.entrySet().forEach(e -> {
				DevicePath dp = e.getKey();
				ARect r1 = e.getValue();
				ARect r2 = m2.get(dp);
				if (r2 == null || !r1.equals(r2)) {
					ALog.logInfo("%s: %s <-> %s", dp, r1, r2);
				}
			});
		});
	}

	/**
	 * Rebuild driven by rotation. Sides come from each device's rotation and interface spacing is
	 * set to zero. Unlike the location path, nothing is read back from personalities afterwards,
	 * so the zeroed values stay in place.
	 */
	private void buildIOViewFromCanvasByIOCellRotationWithInterfaceReset() {
		// 1. Clear out IOView
		clear();
		// The clear() above first saved the old blocks' spacing to personalities;
		// resetInterfaceByAngle below then overwrites that spacing with zeros.
		List<Device> unmanaged = getUnmanagedDevices(getRootDevicePath().getLast());
		if (!unmanaged.isEmpty()) {
			ALog.logInfo("There are " + unmanaged.size()
					+ " devices not in an interface. Appropriate interfaces have been created.");
		}
		// Create side interface if necessary. Empty interfaces will be removed later.
		Map<Integer, IOViewInterface> sideInterfaces = createSideInterfacesParentingUnmanaged(unmanaged,
				IOView::determineQuadrantByRotation);
		List<DevicePath> interfaces = getIOViewInterfaces(getRootDevicePath());
		// 2. Set the personality side by rotation, and reset gap, inset, etc to 0.
		resetInterfaceByAngle(interfaces);
		// 3. Build gap, inset, xform
		interfaces = createIOViewBlocksForManagedDevices(interfaces, IOView::determineQuadrantByRotation);
		// Missing personalities are created from the blocks just built, before side interface
		// bounds and gaps are derived.
		ensureInterfacePersonality(interfaces);
		updateSideInterfaceBounds(sideInterfaces);
		// With the blocks in place, gaps and insets are read from where the devices already sit.
		// Default transforms and cover data are computed next, and listeners are notified once at
		// the end.
		buildGapsAndInsets();
		buildDefaultXForms();
		buildCovers();
		buildPinNetStuff();
		fireIOViewChanged();
	}

	/**
	 * Rebuild the IO view from the canvas.
	 */
	protected void buildIOViewFromCanvas() {
		// Rotation mode runs once; clearing the flag afterwards makes later rebuilds use locations
		// again.
		if (fromCanvasByIOCellRotationWithInterfaceReset) {
			buildIOViewFromCanvasByIOCellRotationWithInterfaceReset();
			fromCanvasByIOCellRotationWithInterfaceReset = false;
		} else {
			buildIOViewByIOCellLocationWithInterface();
		}
	}

	/**
	 * This method is for moving of IO
	 *
	 */
	private void buildIOViewByIOCellLocationWithInterface() {
		// 1. Clear out IOView
		clear();
		// Same pipeline as the rotation variant, with two differences. Sides come from the stored
		// side field or from edge alignment, and saved spacing is restored from personalities
		// before gaps are derived.
		List<Device> unmanaged = getUnmanagedDevices(getRootDevicePath().getLast());
		if (!unmanaged.isEmpty()) {
			ALog.logInfo("There are " + unmanaged.size()
					+ " devices not in an interface. Appropriate interfaces have been created.");
		}
		// Create side interface if necessary. Empty interfaces will be removed later.
		Map<Integer, IOViewInterface> sideInterfaces = createSideInterfacesParentingUnmanaged(unmanaged,
				IOView::determineQuadrant);

		// 2. get IOView Interfaces
		List<DevicePath> interfaces = getIOViewInterfaces(getRootDevicePath());
		interfaces = createIOViewBlocksForManagedDevices(interfaces, IOView::determineQuadrant);
		ensureInterfacePersonality(interfaces);
		// Copies saved gap, inset, margins and flags onto the new blocks, after the blocks exist
		// and before the gap pass runs.
		restoreAttributesFromPersonalities();
		updateSideInterfaceBounds(sideInterfaces);
		buildGapsAndInsets();
		buildDefaultXForms();
		buildCovers();
		buildPinNetStuff();
		fireIOViewChanged();
	}

	private void ensureInterfacePersonality(List<DevicePath> intfPaths) {
		Device rootDevice = getRootDevicePath().getLast();
		// The lookup result is discarded. orElseGet is used only to create a personality from the
		// matching block when none exists, and a missing block only logs an error.
		intfPaths.stream().forEach(dp -> getPersonalityByDevicePath(dp, rootDevice).orElseGet(() -> {
			// Personality missing. Create it.
			String psnName = getPersonalityNameForInterface(dp);
			IOViewBlock b = IOViewBlock.findBlockOfName(dp.toString());
			if (b == null) {
				ALog.logError("Failed to find iovb for %s, psn:%s", dp.toString(), psnName);
				return null;
			}
			return createInterfacePersonality(psnName, b.side, b.hard, b.ignoreGrid, b.gap,
					b.inset, b.marginLead, b.marginTrail);
		}));
	}

	private List<DevicePath> createIOViewBlocksForManagedDevices(List<DevicePath> interfaces
			, ToIntBiFunction<DevicePath, DevicePath> lambdaToDetermineQuadrant) {
		// Creates one top-level block per interface on its quadrant, skipping interfaces in the
		// cut buffer and those whose quadrant is -1. Each tree is then filled and sorted. Only the
		// interfaces that got a block are returned, and later steps work on that list.
		List<DevicePath> validInterfaces = new LinkedList<>();
		DevicePath rootDevicePath = getRootDevicePath();
		// Parent block for the interfaces
		IOViewBlock rootDeviceBlock = new IOViewBlock(null, -1, null);
		rootDeviceBlock.devicePath = rootDevicePath;
		for (DevicePath anInterface : interfaces) {
			if (isInCPBuffer(anInterface))
				continue;
			int quadrant = lambdaToDetermineQuadrant.applyAsInt(anInterface, rootDevicePath);
			if (quadrant == -1)
				continue; // Floating (non-edge)
			// Represent the devicePath in quadrant using an IOViewBlock
			mBlocks.get(quadrant).add(new IOViewBlock(anInterface, quadrant, rootDeviceBlock));
			validInterfaces.add(anInterface);
		}

		// --------------------------------------------
		// Add children
		// --------------------------------------------
		for (int i : IOViewDlg.Side.getOrdinals()) {
			SideBlocks sb = mBlocks.get(i);
			for (IOViewBlock b : sb) {
				recurseChildren(b);
			}
		}

		for (int i : IOViewDlg.Side.getOrdinals()) {
			SideBlocks sb = mBlocks.get(i);
			sortBlocks(sb, i);
		}
		return validInterfaces;
	}

	/**
	 * Do nothing to canvas, set templates and default transforms. Must recurse all
	 * the way to the leaf nodes?
	 */
	protected void buildDefaultXForms() {
		// All five lists get default transforms, but only for the direct children of each
		// top-level block; deeper descendants keep what they had. Children are processed in
		// parallel.
		for (int side = 0; side < 5; side++) {
			List<IOViewBlock> sb = mBlocks.get(side);
			int theSide = side;
			for (IOViewBlock b : sb) {
				b.children.parallelStream().forEach(c -> {
					DeviceTemplate.DefTransform o = setIOViewBlockXFormFromDevice(c.getDevicePath(), theSide);
					c.setDefaultXForm(o);
				});
			}
		}
	}

	protected void collectChanges(DbObject.RelObj<?> r, StoredPath sp, LinkedList<Info> list) {
		Info info = new Info();
		info.rel = r;
		info.sp = sp;
		list.add(info);
	}

	/**
	 * Inserts newParent just above d in the stored path. It does so only when d is on the path and
	 * newParent is not, so repeated calls for the same path insert it once. Example: root, d
	 * becomes root, newParent, d.
	 */
	protected void insertNewParent(DbObject.RelObj<?> r, StoredPath sp, Device d, Device newParent) {
		DevicePath oldDevicePath = sp.getDevicePath();
		int idx = oldDevicePath.indexOf(d);
		int idxNew = oldDevicePath.indexOf(newParent);
		if (idx >= 0 && idxNew < 0) { // iso found, not new parent
			oldDevicePath.add(idx, newParent);
			StoredPath newStoredPath = StoredPath.get(oldDevicePath);
			r.replaceRelated(newStoredPath);
		}
	}

	protected DeviceTemplate.DefTransform setIOViewBlockXFormFromDevice(DevicePath devicePath, int side) {
		// Needs theIOView. The path is taken relative to its die template, then the first element,
		// the interface, is dropped so the interface's own rotation and mirror are not counted.
		DevicePath pathToDie = devicePath.getRelativePath(theIOView.getRootDevicePath().getDeviceTemplate());
		// remove the rot/reflection in interface, too
		pathToDie.removeFirst();
		float rot = pathToDie.getRot();
		boolean m = pathToDie.getMirror();
		// The result is relative to the side's angle. A path rotation of 90 on a side whose angle
		// is 180 gives 90 - 180 = -90, which normalizes to 270.
		float angle = IOViewDlg.Side.getAngle(side);
		// Default transform relative to the side angle
		return createOrientForOrbit(rot - angle, m);
	}

	/**
	 * Saves the interface's own spacing together with its first child's gap and inset as the
	 * first-child values that normalizeInterfaceLL and addGapInsetMargins read later. An interface
	 * with no children saves zeros for those two values.
	 */
	private void saveAttributeToPersonality(IOViewBlock b, Personality devicePersonality) {
		long firstChildGap = 0;
		long firstChildInset = 0;
		IOViewBlock firstChild = b.getChildren().isEmpty() ? null : b.getChildren().get(0);
		if (firstChild != null) {
			firstChildGap = firstChild.gap;
			firstChildInset = firstChild.inset;
		}
		b.setPersonalityFields(devicePersonality, firstChildGap, firstChildInset);
		Constraint.setConstraintValue(devicePersonality, Constraint.IGNORE_GRID, b.ignoreGrid);
		Constraint.setConstraintValue(devicePersonality, Constraint.HARD_PERSONALITY, b.hard);
	}

	/**
	 * Walks the four placed sides of theIOView, which is not necessarily this view. Interfaces
	 * without a personality are skipped.
	 */
	private void saveAttributesToPersonalities() {
		for (int s = 0; s < 4; s++) {
			List<IOViewBlock> sideBlocks = theIOView.mBlocks.get(s);
			for (IOViewBlock b : sideBlocks) {
				if (b.isInterface()) {
					Personality.getPersonality(b.getDie().getTemplate(), Personality.Type.DEVICE,
							getPersonalityNameForInterface(b.getDevicePath()))
							.ifPresent(p -> saveAttributeToPersonality(b, p));
				}
			}
		}
	}

	private void resotreAttributesFromPersonality(IOViewBlock b, Personality devicePersonality) {
		// Each field falls back to the block's current value when the personality lacks it. The
		// result of AUtil.getField is cast to long, so a stored value of another numeric type
		// would fail the cast.
		b.gap = (long) AUtil.getField(devicePersonality, FLDNAME_INTERFACE_GAP, b.gap);
		b.inset = (long) AUtil.getField(devicePersonality, FLDNAME_INTERFACE_INSET, b.inset);
		b.marginLead = (long) AUtil.getField(devicePersonality, FLDNAME_INTERFACE_MARGIN_LEAD, b.marginLead);
		b.marginTrail = (long) AUtil.getField(devicePersonality, FLDNAME_INTERFACE_MARGIN_TRAIL, b.marginTrail);
		Db db = devicePersonality.getDb();
		// When a constraint is missing, the block's own ignoreGrid and hard values are kept.
		b.ignoreGrid = getBooleanConstraint(db, devicePersonality, Constraint.IGNORE_GRID, b.ignoreGrid);
		b.hard = getBooleanConstraint(db, devicePersonality, Constraint.HARD_PERSONALITY, b.hard);
	}

	protected void restoreAttributesFromPersonalities() {
		for (int s = 0; s < 4; s++) {
			List<IOViewBlock> sideBlocks = theIOView.mBlocks.get(s);
			for (IOViewBlock b : sideBlocks) {
				if (b.isInterface()) {
					Personality.getPersonality(b.getDie().getTemplate(), Personality.Type.DEVICE,
							getPersonalityNameForInterface(b.getDevicePath()))
							.ifPresent(devicePersonality -> resotreAttributesFromPersonality(b, devicePersonality));
				}
			}
		}
	}

	/**
	 * Post-order: children go into flat before their parent, so parents draw over their children.
	 * With includePersonality false, interface blocks are left out, but their children are still
	 * included.
	 */
	private void addToFlatten(List<IOViewBlock> hierarchy, List<IOViewBlock> flat, boolean includePersonality) {
		for (IOViewBlock block : hierarchy) {
			// first add children, then parent, so that drawing happen more properly.
			if (block.children != null && !block.children.isEmpty())
				addToFlatten(block.children, flat, includePersonality); // Recurse
			if (!block.isInterface() || includePersonality) {
				flat.add(block);
			}
		}
	}

	/**
	 * Return a list of IO Cell IOViewBlock in the side, excluding interface
	 * blocks
	 *
	 * @param side
	 *            side to get IO Cell IOViewBlocks
	 * @return a list of IOViewBlocks of IO Cells
	 */
	public List<IOViewBlock> getIOCells(int side) {
		// Every non-interface block of the side at any depth, with children before parents.
		return flattenSide(side, false);
	}

	/**
	 * Because the order of addition to the array determines drawing z order, not
	 * just the sequence in the array, so we make parents draw over the children.
	 *
	 * @param side
	 *            the numeric value of the Side
	 * @param includePersonality
	 *            flag to specify whether to include Personalities
	 * @return List of IOViewBlocks flattened
	 */
	public List<IOViewBlock> flattenSide(int side, boolean includePersonality) {
		ArrayList<IOViewBlock> list = new ArrayList<>();
		// Reads theIOView's lists rather than this view's, unlike getSideFlat.
		List<IOViewBlock> sideBlocks = theIOView.mBlocks.get(side);
		addToFlatten(sideBlocks, list, includePersonality);
		return list;
	}

	public List<DevicePath> getIOCells() {

		// Returns the paths of blocks with no children. This includes empty interface blocks as
		// well as cells.
		List<IOViewBlock> list = flattenAll();
		return list.stream().filter(b -> ((b.children == null) || (b.children.isEmpty())))
				.map(b -> b.devicePath).collect(Collectors.toCollection(ArrayList::new));
	}

	protected List<IOViewBlock> flattenAll() {
		ArrayList<IOViewBlock> list = new ArrayList<>();
		// Sides are joined in the order 2, 3, 0, 1, then 4; getDevicesInSequence and the
		// whole-view operations walk blocks in this order.
		list.addAll(flattenSide(2, true));
		list.addAll(flattenSide(3, true));
		list.addAll(flattenSide(0, true));
		list.addAll(flattenSide(1, true));
		list.addAll(flattenSide(4, true));
		return list;
	}

	protected void buildPinNetStuff() {
		List<IOViewBlock> flat = flattenAll();
		for (IOViewBlock block : flat) {
			block.buildPinNetStuff();
		}
	}

	protected void updateNames() {
		List<IOViewBlock> flat = flattenAll();
		for (IOViewBlock block : flat) {
			// When a block's desired name differs from its device's name, the device is renamed to
			// a name that is unique within the parent template, and the block is refreshed. The
			// unique name can differ from the desired one.
			if (!block.getName().equals(block.devicePath.getLast().getName())) {
				DeviceTemplate dt = block.devicePath.getLast().getParent();
				String name = Device.getUniqueName(dt, block.getName());
				ALog.logInfo("Renaming " + block.devicePath.getLast().getName() + " to " + name);
				block.devicePath.getLast().setName(name);
				block.updateName();
			}
		}
	}

	/**
	 * return a list of interfaces at the same level as the block
	 *
	 * @param intf
	 *            the interface
	 * @return list of list of interfaces
	 */
	List<IOViewBlock> getInterfacesAtSameLevel(IOViewBlock intf) {
		// Only top-level blocks on intf's side are considered; nested interfaces are not.
		return mBlocks.get(intf.side).stream().filter(iovb -> iovb.isInterface() && !iovb.equals(intf))
				.collect(Collectors.toList());
	}

	List<String> getNamesOfInterfacesAtSameLevel(IOViewBlock intf) {
		return getInterfacesAtSameLevel(intf).stream().map(IOViewBlock::getDesiredName).collect(Collectors.toList());
	}

	/**
	 * Get flattened blocks, includes personality. Used for drawing.
	 *
	 * @param s
	 *            side
	 * @return list of blocks to draw
	 */
	protected List<IOViewBlock> getSideFlat(int s) {
		List<IOViewBlock> side = mBlocks.get(s);
		List<IOViewBlock> flat = new ArrayList<IOViewBlock>();
		addToFlatten(side, flat, true);
		return flat;
	}

	protected ARect sideRect(int s) {
		List<IOViewBlock> side = mBlocks.get(s);
		List<IOViewBlock> flat = new ArrayList<IOViewBlock>();
		addToFlatten(side, flat, true);
		// Union of the boxes of every block on the side, parents included. Returns null when the
		// union is not a normal rect.
		ARect r = flat.parallelStream().map(b -> b.devicePath.getBB()).collect(ARect::createAFaultyRect,
				ARect::expand, ARect::expand);
		return r.isNormal() ? r : null;
	}

	private long getHorizontalExtent(int side, ARect r) {
		// Sides 0 and 2 measure width; sides 1 and 3 measure height.
		return (side == 0 || side == 2) ? r.width() : r.height();
	}

	/**
	 * Required gap addition, if any, to be added. If does not overlap, return value
	 * should be zero. The r should be the expanded first range if the first
	 * interface fits the die, or be the intersection of the first IO Cell and the
	 * first interface (not yet moved to cleared field to satisfy spacing)
	 *
	 * @param side
	 *            0-3
	 * @param first
	 *            whether need return the first gap or the last gap
	 * @return required gap to eliminate overlap
	 */
	// TODO: Refactor with rOfLast()
	protected long deriveRequiredGap(int side, boolean first, long l) {
		// Both branches do the same work for the first or the last interface. The interface's
		// region, from rOfFirstInterface or rOfLastInterface, is grown to cover every IO cell box
		// that intersects it, and the result's extent for the side is returned. No interface, or
		// no region, gives 0.
		if (first) {
			IOViewBlock b = firstInterface(side);
			if (b != null) {
				List<IOViewBlock> s = getIOCells(side);
				ARect pR = b.rOfFirstInterface();
				if (pR != null) {
					// bb of the intersection of all IOViewBlocks
					ARect intersectedUnion = s.parallelStream().map(c -> c.devicePath.getBB())
							.filter(bb -> bb.intersects(pR))
							.collect(ARect::createAFaultyRect, ARect::expand, ARect::expand);

					ARect r = new ARect(pR);
					if (intersectedUnion.isNormal()) {
						r.expand(intersectedUnion);
					}
					return getHorizontalExtent(side, r);
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			IOViewBlock b = lastInterface(side);
			if (b != null) {
				List<IOViewBlock> s = getIOCells(side);
				ARect pR = b.rOfLastInterface();
				if (pR != null) {
					// bb of the intersection of all IOViewBlocks
					ARect intersectedUnion = s.parallelStream().map(c -> c.devicePath.getBB())
							.filter(bb -> bb.intersects(pR))
							.collect(ARect::createAFaultyRect, ARect::expand, ARect::expand);

					ARect r = new ARect(pR);
					if (intersectedUnion.isNormal()) {
						r.expand(intersectedUnion);
					}
					return getHorizontalExtent(side, r);
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		}
	}

	/*************************************************************************/

	public static void removeAllGaps() {

		// Zeroes gap and inset only on the top-level blocks of the four placed sides, then
		// re-places all sides.
		for (int side = 0; side < 4; side++) {
			List<IOViewBlock> sideBlocks = theIOView.mBlocks.get(side);
			sideBlocks.parallelStream().forEach(interfaceDevice -> {
				interfaceDevice.gap = 0L;
				interfaceDevice.inset = 0L;
			});
		}
		buildCanvasFromIOView(-1);
	}

	public static void removeAllIOCellGaps(String parentName, String name) {
		IOViewBlock b = IOViewBlock.findBlockOfName(parentName, name);
		// Only an interface block found by parent and name is processed.
		if (b != null && b.isInterface()) {
			removeAllIOCellGapsAndInsets(b);
		}
	}

	private static void removeAllIOCellGapsAndInsets(IOViewBlock personality) {
		// Recurses through nested interfaces and zeroes the gap and inset of every cell except
		// those in placement group 1, which is where decorate puts COVER devices.
		personality.children.stream().forEach(b -> {
			if (b.isInterface()) {
				removeAllIOCellGapsAndInsets(b);
			} else if (b.isInPlacementGroup1() == false) {
				b.gap = b.inset = 0;
			}
		});
	}
	/*************************************************************************/

	public static void forceToGrid() {
		// Snaps cells on the canvas first, then rebuilds the view so the gaps reflect the snapped
		// positions.
		theIOView.snapIOCells();
		theIOView.buildIOViewFromCanvas();
	}

	/**
	 * Search for minimum-sized die given current configuration
	 * Disregard IOCell gaps; disregard gaps between personalities
	 */
	public static void searchForMinumumDieSizeExhaustive() {
		// Resets a minimum-die-size manager on the current view and runs it with layout(false);
		// padLimitDie runs the same manager with true.
		LayoutManager lm = new LayoutManagerMinimumDieSizeClearIOCellGapPersonalityGap();
		lm.reset(theIOView);
		lm.layout(false);
	}

	/*
	 * search for smallest-sized die that can hold gaps and insets of the
	 * current configuration
	 */
	public static void resizeToFitGapsAndInsets() {
		// Resets a minimum-die-size manager on the current view and runs it with layout(false).
		LayoutManager lm = new LayoutManagerMinimumDieSize();
		lm.reset(theIOView);
		lm.layout(false);
	}

	public static List<DevicePath> getDevicesInSequence() {
		// Paths in flattenAll order: sides 2, 3, 0, 1, 4, with children before parents.
		List<IOViewBlock> flat = theIOView.flattenAll();
		return flat.stream().map(IOViewBlock::getDevicePath).collect(Collectors.toList());
	}

	public static List<IOViewBlock> getIOVIewBlocksInSequence() {
		List<IOViewBlock> sequence = new LinkedList<IOViewBlock>();
		// Unlike getDevicesInSequence, this returns an empty list when there is no current view.
		if (theIOView == null) {
			return sequence;
		}
		sequence = theIOView.flattenAll().stream().collect(Collectors.toList());
		return sequence;
	}

	public static void resetCornersToZero() {
		// Zeroes only the gap of the first interface on each side, which sets its distance from
		// the side's starting corner to zero, then re-places every side.
		for (int i = 0; i < 4; i++) {
			IOViewBlock first = theIOView.firstInterface(i);
			if (first != null) {
				first.gap = 0l;
			}
		}
		buildCanvasFromIOView(-1);
	}


	// Methods to avoid corner overlaps
	private static long getMaxHorizontalFromIntersection(ARect leftRect, List<ARect> rightRects) {
		// For each right rect that intersects leftRect, the overlap is leftRect.right minus
		// rightRect.left, and the largest overlap is returned; no intersection gives 0. Example: a
		// left rect ending at x=100 over a rect starting at x=80 gives 20.
		return rightRects.parallelStream().filter(leftRect::intersects)
			.map(rightRect -> leftRect.right() - rightRect.left())
			.max(Long::compare).orElse(0L);
	}
	
	private static long getMaxVerticalFromIntersection(ARect bottomRect, List<ARect> topRects) {
		// Vertical counterpart: bottomRect.top minus topRect.bottom, maximized over the
		// intersecting rects.
		return topRects.parallelStream().filter(bottomRect::intersects)
			.map(topRect -> bottomRect.top() - topRect.bottom())
			.max(Long::compare).orElse(0L);
	}
	
	// Left corners take precedence

	/**
	 * Moves the bottom side in order to avoid intersection of bounding boxes
	 * for rects within a bottom block and a left block. Returns true if moved.
	 */
	private static boolean avoidLowerLeftCornerOverlapByMovingBottomSide(List<IOViewBlock> leftSet, List<IOViewBlock> bottomSet) {
		 // Placement group 1 blocks are ignored on both sides. The largest horizontal overlap is
		 // added to the gap of the bottom side's first interface, and only that side is re-placed.
		 List<ARect> leftWorldBBs = leftSet.parallelStream().filter(s -> s.isInPlacementGroup1() == false).map(s -> s.devicePath.getBB()).collect(Collectors.toList());
		 List<ARect> bottomWorldBBs = bottomSet.parallelStream().filter(s -> s.isInPlacementGroup1() == false).map(s -> s.devicePath.getBB()).collect(Collectors.toList());
		 long shift = leftWorldBBs.parallelStream()
				 .map(bb -> getMaxHorizontalFromIntersection(bb, bottomWorldBBs))
				 .max(Long::compare).orElse(0L);
		 if (shift != 0L) {
			 IOViewBlock first = theIOView.firstInterface(3);
			 first.gap += shift;
			 buildCanvasFromIOView(3);
		 }
		 return shift != 0L;
	}

	/**
	 * Moves the right side in order to avoid intersection of bounding boxes
	 * for rects within a bottom block and a right block. Returns true if moved.
	 */
	private static boolean avoidLowerRightCornerOverlapByMovingRightSide(List<IOViewBlock> bottomSet, List<IOViewBlock> rightSet) {
		// The vertical overlap between bottom and right boxes is added to the gap of the right
		// side's first interface.
		List<ARect> rightWorldBBs = rightSet.parallelStream().filter(s -> s.isInPlacementGroup1() == false).map(s -> s.devicePath.getBB()).collect(Collectors.toList());
		List<ARect> bottomWorldBBs = bottomSet.parallelStream().filter(s -> s.isInPlacementGroup1() == false).map(s -> s.devicePath.getBB()).collect(Collectors.toList());
		long shift = bottomWorldBBs.parallelStream()
				.map(bb -> getMaxVerticalFromIntersection(bb, rightWorldBBs))
				.max(Long::compare).orElse(0L);
		if (shift != 0L) {
			IOViewBlock first = theIOView.firstInterface(0);
			first.gap += shift;
			buildCanvasFromIOView(0);
		}
		return shift != 0L;
	}

	/**
	 * Moves the top side in order to avoid intersection of bounding boxes
	 * for rects within a top block and a right block. Returns true if moved.
	 */
	private static boolean avoidTopRightCornerOverlapByMovingTopSide(List<IOViewBlock> rightSet, List<IOViewBlock> topSet) {
		// The horizontal overlap between top and right boxes is added to the gap of the top side's
		// first interface.
		List<ARect> rightWorldBBs = rightSet.parallelStream().filter(s -> s.isInPlacementGroup1() == false).map(s -> s.devicePath.getBB()).collect(Collectors.toList());
		List<ARect> topWorldBBs = topSet.parallelStream().filter(s -> s.isInPlacementGroup1() == false).map(s -> s.devicePath.getBB()).collect(Collectors.toList());
		long shift = topWorldBBs.parallelStream()
				.map(bb -> getMaxHorizontalFromIntersection(bb, rightWorldBBs))
				.max(Long::compare).orElse(0L);
		if (shift != 0L) {
			IOViewBlock first = theIOView.firstInterface(1);
			first.gap += shift;
			buildCanvasFromIOView(1);
		}
		return shift != 0L;
	}

	/**
	 * Moves the left side in order to avoid intersection of bounding boxes
	 * for rects within a top block and a left block. Returns true if moved.
	 */
	private static boolean avoidTopLeftCornerOverlapByMovingLeftSide(List<IOViewBlock> topSet, List<IOViewBlock> leftSet) {
		// The vertical overlap between left and top boxes is added to the gap of the left side's
		// first interface.
		List<ARect> leftWorldBBs = leftSet.parallelStream().filter(s -> s.isInPlacementGroup1() == false).map(s -> s.devicePath.getBB()).collect(Collectors.toList());
		List<ARect> topWorldBBs = topSet.parallelStream().filter(s -> s.isInPlacementGroup1() == false).map(s -> s.devicePath.getBB()).collect(Collectors.toList());
		long shift = leftWorldBBs.parallelStream()
				 .map(bb -> getMaxVerticalFromIntersection(bb, topWorldBBs))
				 .max(Long::compare).orElse(0L);
		if (shift != 0L) {
			IOViewBlock first = theIOView.firstInterface(2);
			first.gap += shift;
			buildCanvasFromIOView(2);
		}
		return shift != 0L;
	}

	/**
	 * If any overlaps between corners occur, then shift (by adjusting gap)
	 * such that overlaps are no longer present. Both corners are part of the 
	 * same side, and overlapping rect corner occurs with respect to the 
	 * adjacent side.
	 */
	public static void avoidCornerOverlaps() {
		// The side lists are fetched once, but boxes are read from the devices on each call, so
		// each check sees the moves made by the checks before it. The order is bottom, right, top,
		// left.
		List<IOViewBlock> rightSet = theIOView.getSideFlat(0);
		List<IOViewBlock> topSet = theIOView.getSideFlat(1);
		List<IOViewBlock> leftSet = theIOView.getSideFlat(2);
		List<IOViewBlock> bottomSet = theIOView.getSideFlat(3);
		avoidLowerLeftCornerOverlapByMovingBottomSide(leftSet, bottomSet);
		avoidLowerRightCornerOverlapByMovingRightSide(bottomSet, rightSet);
		avoidTopRightCornerOverlapByMovingTopSide(rightSet, topSet);
		avoidTopLeftCornerOverlapByMovingLeftSide(topSet, leftSet);
	}

	/**
	 * Returns null on an empty side; lastInterface below behaves the same way.
	 */
	protected IOViewBlock firstInterface(int side) {
		IOViewBlock ret = null;
		List<IOViewBlock> sideBlocks = mBlocks.get(side);
		if (!sideBlocks.isEmpty()) {
			return sideBlocks.get(0);
		}
		return ret;
	}

	protected IOViewBlock lastInterface(int side) {
		IOViewBlock ret = null;
		List<IOViewBlock> sideBlocks = mBlocks.get(side);
		if (!sideBlocks.isEmpty()) {
			return sideBlocks.get(sideBlocks.size() - 1);
		}
		return ret;
	}


	public static void padLimitDie() {
		// Same manager as searchForMinumumDieSizeExhaustive, run with layout(true).
		LayoutManager lm = new LayoutManagerMinimumDieSizeClearIOCellGapPersonalityGap();
		lm.reset(theIOView);
		lm.layout(true);
	}

	//********* Common functions

	protected ARect deriveBoundingRect(int side) {
		// Union of the boxes of the direct children of each top-level block; deeper descendants
		// and the interfaces themselves are not included. Returns null when the union is not
		// normal.
		ARect r = mBlocks.get(side).parallelStream()
				.flatMap(b -> b.children.parallelStream())
				.map(bChild -> bChild.getDevicePath().getBB())
				.collect(ARect::createAFaultyRect, ARect::expand, ARect::expand);
		return r.isNormal() ? r : null;
	}

	protected long deriveMaxHeight(int side) {
		ARect r = deriveBoundingRect(side);
		if (r != null) {
			return r.height();
		}
		return 0L;
	}

	protected long deriveMaxWidth(int side) {
		ARect r = deriveBoundingRect(side);
		if (r != null) {
			return r.width();
		}
		return 0L;
	}

	// Essentially height or width depending on side.
	protected long deriveMinOtherDimension(int side) {
		// The spread of child boxes across the side: the x span for sides 0 and 2, the y span for
		// sides 1 and 3. Children with boxes from x 10 to 40 and from x 20 to 70 give 60. A side
		// with no children gives 0, and any other side number throws.
		List<IOViewBlock> sb = mBlocks.get(side);
		Long start = null;
		Long end = null;
		switch (side) {
		case 0:
		case 2: // height
			start = sb.parallelStream().flatMap(b -> b.children.parallelStream())
					.map(bChild -> bChild.getDevicePath().getBB().left())
					.reduce(Math::min).orElse(null);
			end = sb.parallelStream().flatMap(b -> b.children.parallelStream())
					.map(bChild -> bChild.getDevicePath().getBB().right())
					.reduce(Math::max).orElse(null);
			break;
		case 1:
		case 3: // width
			start = sb.parallelStream().flatMap(b -> b.children.parallelStream())
					.map(bChild -> bChild.getDevicePath().getBB().bottom())
					.reduce(Math::min).orElse(null);
			end = sb.parallelStream().flatMap(b -> b.children.parallelStream())
					.map(bChild -> bChild.getDevicePath().getBB().top())
					.reduce(Math::max).orElse(null);
			break;
		default:
			String msg = String.format("Not a valid side:%d", side);
			ALog.logError(msg);
			throw new IllegalArgumentException(msg);
		}
		if (start != null && end != null) {
			return Math.abs(start - end);
		}
		return 0;
	}

	private void findAndMarkCovers(List<IOViewBlock> flat) {
		// Marks each block whose template type is COVER; blocks without a path keep their current
		// flag.
		flat.parallelStream().forEach(block -> {
			DevicePath dp = block.getDevicePath();
			if (dp != null) {
				if (dp.getDeviceTemplate().getType() == DeviceTemplate.Type.COVER) {
					block.iAmACover = true;
				} else {
					block.iAmACover = false;
				}
			}
		});
	}

	private void setSequenceNumber(List<IOViewBlock> covers) {
		// Numbers covers 0, 1, 2, ... in list order.
		int i = 0;
		for (IOViewBlock cover : covers) {
			cover.nthCover = i++;
		}
	}

	private List<IOViewBlock> getCovers(List<IOViewBlock> flat) {
		// Covers here are blocks in placement group 1. This set can differ from the blocks flagged
		// as COVER type by findAndMarkCovers.
		return flat.parallelStream().filter(IOViewBlock::isInPlacementGroup1).collect(Collectors.toList());
	}

	private void computeCoverOverlayAndIntersectons(IOViewBlock block,
			List<IOViewBlock> covers) {
		// overlay ends up as the last cover, in list order, whose box contains the block's box, or
		// null if none does. numCovers goes up by one for each cover that intersects the block.
		block.overlay = null;
		ARect dRect = block.getDevicePath().getBB();
		covers.stream().forEach(cover -> {
			ARect cRect = cover.getDevicePath().getBB();
			if (cRect.contains(dRect)) {
				block.overlay = cover;
			}
			if (cRect.intersects(dRect)) block.numCovers++;
		});
	}

	protected void buildCovers() {
		// Covers are removed from the list first. Each remaining block that is neither a
		// PERSONALITY nor a synthesized MACRO then gets its overlay and cover count. Finally the
		// covers are sorted with BlockSorter and numbered.
		List<IOViewBlock> flat = flattenAll();
		findAndMarkCovers(flat);
		List<IOViewBlock> covers = getCovers(flat);
		flat.removeAll(covers);
		flat.stream().forEach(block -> {
			DevicePath dp = block.getDevicePath();
			DeviceTemplate t = dp.getDeviceTemplate();
			if (t.getType() != DeviceTemplate.Type.PERSONALITY
				&& (t.getType() != DeviceTemplate.Type.MACRO || !t.getIsSynthesized())) 
				computeCoverOverlayAndIntersectons(block, covers);
		});
		Collections.sort(covers, new BlockSorter());
		setSequenceNumber(covers);
	}

	//**********



	///////////////////////////////////////////////
	protected void buildGapsAndInsets() {
		// Reads gaps and insets from the current canvas for the four placed sides of theIOView,
		// without moving any device.
		for (int s = 0; s < 4; s++) {
			List<IOViewBlock> sideBlocks = theIOView.mBlocks.get(s);
			theIOView.buildCanvasFromIOView(s, sideBlocks, true);
		}
	}

	protected IOViewBlock getBlock(DevicePath path) {
		// Searches all five lists, descending through each top-level block, then falls back to the
		// cut buffer. Returns null when the path is in neither.
		for (int side = 0; side < 5; side++) {
			Optional<IOViewBlock> found = mBlocks.get(side).parallelStream()
					.map(child -> child.getBlock(path))
					.filter(Objects::nonNull)
					.findAny();
			if (found.isPresent()) { return found.get(); }
		}
		return cpBuffer.parallelStream()
				.filter(b -> b.getDevicePath().equals(path)).findAny().orElse(null);
	}


	//********** Sorting IO Cells
	protected void sortBlocks(ArrayList<IOViewBlock> blocks, int side) {
		// Top-level blocks use the level-0 sorter, which gives edge order. Each top-level block's
		// children use the level-1 sorter, which works in local coordinates.
		Collections.sort(blocks, SideSorterFactory.getSideSorter(side, 0));
		blocks.parallelStream()
				.forEach(childBlock ->
						Collections.sort(childBlock.children, SideSorterFactory.getSideSorter(side, 1)));
	}

	/**
	 * Orders covers for numbering. When definition order is enabled and both blocks have
	 * sequences, that decides first. Otherwise blocks sort by side, then by distance from the
	 * side's starting point, and on a tie the wider device comes first.
	 */
	class BlockSorter implements Comparator<IOViewBlock> {

		@Override
		public int compare(IOViewBlock o1, IOViewBlock o2) {
			if (getShowByDefinitionOrder()) {
				Integer seq1 = o1.getSequenceInParent();
				Integer seq2 = o2.getSequenceInParent();
				if (seq1 != null && seq2 != null) {
					if (seq1 < seq2) return -1;
					if (seq2 < seq1) return 1;
				}
			}
			int side0 = o1.side;
			int side1 = o2.side;
			if (side0 < side1) {
				return -1;
			}
			if (side1 < side0) {
				return 1;
			}
			long d = compareDistanceToSideStartingPoint(side1, o1, o2);
			if (d < 0) {
				return -1;
			} else if (d > 0) {
				return 1;
			} else {
				if (o1.devicePath.getLast().getBounds().width() > o2.devicePath.getLast().getBounds().width()) {
					return -1;
				} else {
					return 1;
				}
			}
		}
	}

	/**
	 * Sorters are created on theIOView, so they read that view's settings.
	 */
	static class SideSorterFactory {
		private SideSorterFactory() {
			throw new IllegalStateException("SideSorterFactory is a utility class");
		}
		static SideSorter getSideSorter(int side, int level){
			return theIOView.new SideSorter(side, level);
		}
	}

	/**
	 * Level 0 orders top-level blocks along an edge by local distance from the side's starting
	 * corner, breaking ties by world position across the edge. Other levels order children by
	 * definition order when enabled, then by local left edge, then with the higher bottom edge
	 * first. Any remaining tie puts overlays first, orders two overlays by reverse natural order,
	 * and otherwise puts the wider device first, or returns 0.
	 */
	class SideSorter implements Comparator<IOViewBlock> {
		int side;
		int level;
		public SideSorter(int side, int level) {
			this.side = side;
			this.level = level;
		}

		/**
		 * Tie-break in world boxes: side 0 puts the larger left first, side 1 the larger top, side
		 * 2 the smaller left, and side 3 the smaller bottom.
		 */
		private long compareSideDirectionExtent(int side, IOViewBlock o1,
				IOViewBlock o2) {
			long d;
			if (side == 0) {
				d = o2.devicePath.getBB().left() - o1.devicePath.getBB().left();
			} else if (side == 1) {
				d = o2.devicePath.getBB().top() - o1.devicePath.getBB().top();
			} else if (side == 2) {
				// reverse of side 0
				d = o1.devicePath.getBB().left() - o2.devicePath.getBB().left();
			} else {
				// reverse of side 1
				d = o1.devicePath.getBB().bottom() - o2.devicePath.getBB().bottom();
			}
			return d;
		}

		@Override
		public int compare(IOViewBlock o1, IOViewBlock o2) {
			long d;
			if (level == 0) {
				d = compareDistanceToSideStartingPoint(this.side, o1, o2);
			} else {
				if (getShowByDefinitionOrder()) {
					Integer seq1 = o1.getSequenceInParent();
					Integer seq2 = o2.getSequenceInParent();
					if (seq1 != null && seq2 != null) {
						if (seq1 < seq2) return -1;
						if (seq2 < seq1) return 1;
					}
				}
				// Children are compared by their local left edge, so on every side they run left
				// to right in the interface's own frame.
				d = o1.devicePath.getLocalBB().left() - o2.devicePath.getLocalBB().left();
			}

			if (d < 0) {
				return -1;
			} else if (d > 0) {
				return 1;
			} else {
				if (level == 0) {
					d = compareSideDirectionExtent(side, o1, o2);
					if (d < 0) {
						return -1;
					} else if (d > 0){
						return 1;
					}
				}
				else {
					if (o1.devicePath.getLocalBB().bottom() < o2.devicePath.getLocalBB().bottom()) {
						return 1;
					} else if (o2.devicePath.getLocalBB().bottom() < o1.devicePath.getLocalBB().bottom()) {
						return -1;
					}
				}
				// overlays are ordered before devices, so that devices stay visible
				if (o1.devicePath.getLast().getIsOverlay()
						&& !o2.devicePath.getLast().getIsOverlay() 
				    ) {
					return -1;
				} else if (!o1.devicePath.getLast().getIsOverlay() 
						&& o2.devicePath.getLast().getIsOverlay() 
					) {
					return 1;
				} else if (o1.devicePath.getLast().getIsOverlay() 
						&& o2.devicePath.getLast().getIsOverlay()
					) {
					return o2.devicePath.getLast().compareTo(o1.devicePath.getLast());
				} else if (o1.devicePath.getLast().getBounds().width() > o2.devicePath.getLast().getBounds().width()) {
					return -1;
				} else if (o1.devicePath.getLast().getBounds().width() < o2.devicePath.getLast().getBounds().width()) {
					return 1;
				} 
				return 0;
			}	
		}
	}

	/**
	 * Builds blocks for the template children of the block's device, skipping substrate and DIE
	 * devices and anything in the cut buffer. Only LOGICAL and PERSONALITY children are descended
	 * into, so cells end up as leaves.
	 */
	protected void recurseChildren(IOViewBlock block) {
		if (block.devicePath == null) return;
		if (isInCPBuffer(block.devicePath)) return;
		for (Device d : block.devicePath.getDeviceTemplate().getChildren()) {
			if (d.getIsSubstrate() || d.getType().equals(DeviceTemplate.Type.DIE)) continue;
			DevicePath childPath = new DevicePath(block.devicePath, d);
			if (isInCPBuffer(childPath)) continue;
			IOViewBlock dblock = new IOViewBlock(childPath, block.side, block);
			block.children.add(dblock);
			DeviceTemplate dt = childPath.getDeviceTemplate();
			DeviceTemplate.Type type = dt.getType();
			if (type == DeviceTemplate.Type.LOGICAL || type == DeviceTemplate.Type.PERSONALITY) {
				recurseChildren(dblock);
			}
		}
	}

	private class ArrayAndIndex {
		List<IOViewBlock> array;
		int index;
	}

	/**
	 * A block whose parent is null, or whose parent has no children, is looked up in its side's
	 * top-level list; otherwise it is looked up in its parent's children. index is -1 when the
	 * block is absent.
	 */
	public ArrayAndIndex findArrayAndIndex(IOViewBlock b) {
		ArrayAndIndex aai = new ArrayAndIndex();
		if (b.parent == null || b.parent.children.isEmpty()) {
			aai.array = mBlocks.get(b.side);
			aai.index = aai.array.indexOf(b);
		} else {
			aai.array = b.parent.children;
			aai.index = aai.array.indexOf(b);
		}
		return aai;
	}

	public void remove(IOViewBlock b) {
		// Chooses the list the same way as findArrayAndIndex, and notifies listeners after the
		// removal.
		if (b.parent == null || b.parent.children.isEmpty()) {
			mBlocks.get(b.side).remove(b);
		} else {
			b.parent.children.remove(b);
		}
		fireIOViewChanged();
	}

	/**
	 * checks if any descendents are pads
	 */
	protected boolean anyDescendentsAreIO(DevicePath parent) {
		// True when any descendant's template type is PAD.
		return parent.getDescendants().parallelStream()
				.anyMatch(desc -> desc.getDeviceTemplate().getType() == DeviceTemplate.Type.PAD);
	}

	/**
	 * A bottom-aligned cell that also touches the right edge at 270 degrees goes to Right, and one
	 * that touches the left edge at 90 goes to Left; otherwise it stays Bottom.
	 */
	private static IOViewDlg.Side determineQBottom(ARect dieRect, ARect ioRect, float ioAngle) {
		IOViewDlg.Side q =  IOViewDlg.Side.Bottom;
		if (isRightAligned(dieRect, ioRect) && ioAngle == 270) {
			q = IOViewDlg.Side.Right;
		} else if (isLeftAligned(dieRect, ioRect) && ioAngle == 90) {
			q= IOViewDlg.Side.Left;
		}
		return q;
	}

	/**
	 * A right-aligned cell at the top with angle 180 goes to Top, and one at the bottom with angle
	 * 0 goes to Bottom.
	 */
	private static IOViewDlg.Side determineQRight(ARect dieRect, ARect ioRect, float ioAngle) {
		IOViewDlg.Side q = IOViewDlg.Side.Right;
		if (isTopAligned(dieRect, ioRect) && ioAngle == 180) {
			q = IOViewDlg.Side.Top;
		} else if (isBottomAligned(dieRect, ioRect) && ioAngle == 0) {
			q = IOViewDlg.Side.Bottom;
		}
		return q;
	}

	/**
	 * A top-aligned cell at the right with angle 270 goes to Right, and one at the left with angle
	 * 90 goes to Left.
	 */
	private static IOViewDlg.Side determineQTop(ARect dieRect, ARect ioRect, float ioAngle) {
		IOViewDlg.Side q = IOViewDlg.Side.Top;
		if (isRightAligned(dieRect, ioRect) && ioAngle == 270) {
			q = IOViewDlg.Side.Right;
		} else if (isLeftAligned(dieRect, ioRect) && ioAngle == 90) {
			q = IOViewDlg.Side.Left;
		}
		return q;
	}

	/**
	 * A left-aligned cell at the top with angle 180 goes to Top, and one at the bottom with angle
	 * 0 goes to Bottom.
	 */
	private static IOViewDlg.Side determineQLeft(ARect dieRect, ARect ioRect, float ioAngle) {
		IOViewDlg.Side q = IOViewDlg.Side.Left;
		if (isTopAligned(dieRect, ioRect) && ioAngle == 180) {
			q = IOViewDlg.Side.Top;
		} else if (isBottomAligned(dieRect, ioRect) && ioAngle == 0) {
			q = IOViewDlg.Side.Bottom;
		}
		return q;
	}

	private static int getIndexOfMin(long[] edgeDist) {
		// The stream is sequential, so on equal distances the lowest index wins: right, then top,
		// left, bottom. An empty array throws.
		return IntStream.range(0, edgeDist.length)
				.boxed()
				.min((i, j) -> Long.compare(edgeDist[i], edgeDist[j]))
				.orElseThrow(() -> new IllegalArgumentException(
						String.format("getIndexOfMin failed to work on:'%s'", new Object[] {edgeDist})));
	}

	/**
	 * By using rotation to determine which side the interface should be at.
	 *
	 * @param ioPath
	 * @param rootDevicePath
	 * @return the side ordinal
	 */
	private static int determineQuadrantByRotation(DevicePath ioPath, DevicePath rootDevicePath) {
		// rootDevicePath is ignored; the side comes from the device's rotation alone.
		Device d = ioPath.getLast();
		float angle = d.getRotate();
		return IOViewDlg.Side.determineSide(angle);
	}

	private static boolean isBottomAligned(ARect a, ARect b) {
		// Edges must be exactly equal; a cell that is one unit off is not aligned.
		return a.bottom() == b.bottom();
	}

	private static boolean isTopAligned(ARect a, ARect b) {
		return a.top() == b.top();
	}

	private static boolean isLeftAligned(ARect a, ARect b) {
		return a.left() == b.left();
	}

	private static boolean isRightAligned(ARect a, ARect b) {
		return a.right() == b.right();
	}

	public static int determineQuadrant(DevicePath ioPath, DevicePath rootDevicePath) {
		Device d = ioPath.getLast();
		// A stored side field wins over geometry. Otherwise edges are tested in the order bottom,
		// right, top, left, each with its corner rules. A BUMP or COVER device that touches no
		// edge returns -1 when the substrate settings exclude it; any other device goes to the
		// nearest edge.
		String side = (String) d.getValue(FLDNAME_INTERFACE_SIDE);
		if (side != null && !side.isEmpty()) {
			return IOViewDlg.Side.determineSide(side);
		}

		ARect dieRect = rootDevicePath.getDeviceTemplate().getBB();
		ARect ioRect = ioPath.getLocalBB();
		IOViewDlg.Side q = null;
		if (isBottomAligned(dieRect, ioRect)) {
			q = determineQBottom(dieRect, ioRect, ioPath.getRot());
		} else if (isRightAligned(dieRect, ioRect)) {
			q = determineQRight(dieRect, ioRect, ioPath.getRot());
		} else if (isTopAligned(dieRect, ioRect)) {
			q = determineQTop(dieRect, ioRect, ioPath.getRot());
		} else if (isLeftAligned(dieRect, ioRect)){
			q = determineQLeft(dieRect, ioRect, ioPath.getRot());
		}

		if (q != null) {
			return q.getOrdinal();
		}

		// We have BUMP/COVER devices which are not aligned with the edges of DIE, but still
		// represent IOView Cells. Do not map them to interfaces.
		DeviceTemplate.Type devType = ioPath.getDeviceTemplate().getType();
		if (theIOView != null && theIOView.getExcludeNotEdgeAlignedBumpDevices()
				&& devType == DeviceTemplate.Type.BUMP) {
			return -1;
		}
		if (theIOView != null && theIOView.getExcludeNotEdgeAlignedCoverDevices()
				&& devType == DeviceTemplate.Type.COVER) {
			return -1;
		}

		// Otherwise, we still has cells close enough to the border. To group it,
		// we will calculate and see which edge it's closest to.
		long[] edgeDist = {
				Math.abs(dieRect.right() - ioRect.right()),
				Math.abs(dieRect.top() - ioRect.top()),
				Math.abs(dieRect.left() - ioRect.left()),
				Math.abs(dieRect.bottom() - ioRect.bottom())
		};
		// Distances are listed in side order 0 to 3. On a die from (0,0) to (1000,800), a cell
		// spanning x 900 to 995 and y 300 to 350 gives [5, 450, 900, 300], so side 0.
		return getIndexOfMin(edgeDist);
	}

	/**
	 * Bottom mapping: the gap is -dx and the inset is -dy, and the running gap grows by -dx.
	 */
	private long adjustGapInsetBottom(IOViewBlock dblock, long dx, long dy, long gap) {
		dblock.gap = -dx;
		dblock.inset = -dy;
		gap += -dx;
		return gap;
	}

	private long adjustGapInsetRight(IOViewBlock dblock, long dx, long dy, long gap) {
		dblock.gap = -dy;
		dblock.inset = dx;
		gap += -dy;
		return gap;
	}

	private long adjustGapInsetTop(IOViewBlock dblock, long dx, long dy, long gap) {
		dblock.gap = dx;
		dblock.inset = dy;
		gap += dx;
		return gap;
	}

	private long adjustGapInsetLeft(IOViewBlock dblock, long dx, long dy, long gap) {
		dblock.gap = dy;
		dblock.inset = -dx;
		gap += dy;
		return gap;
	}

	/**
	 * Turns a canvas move (dx, dy) into a gap and inset in the side's frame. Top-level blocks on
	 * sides 0 to 2 use their own side's mapping, while side 3 and every child block use the bottom
	 * mapping. On side 1, dx = 30 and dy = -4 give gap 30 and inset -4. Returns the running gap
	 * with the new component added.
	 */
	private long adjustGapInsetBySide(IOViewBlock dblock, int side, int level, long gap, long dx, long dy) {
		if (dx != 0 || dy != 0) {
			ALog.logInfo("setting gap and inset for %d,%d", dx, dy);
		}
		if (level == 0 && side != 3) {
			if (side == 0) {
				// gap/inset start at bottom right of the rectangle
				// bounding the die
				gap = adjustGapInsetRight(dblock, dx, dy, gap);
			} else if (side == 1) {
				gap = adjustGapInsetTop(dblock, dx, dy, gap);
			} else if (side == 2) {
				// going counterclockwise, we reference the left top corner
				// of the rectangle bounding the die
				gap = adjustGapInsetLeft(dblock, dx, dy, gap);
			}
		} else {
			gap = adjustGapInsetBottom(dblock, dx, dy, gap);
		}
		return gap;
	}

	/**
	 * Obtain the location next to the marginLead, either starting from the left
	 * of the bounding rectangle of the die, or from the right
	 */
	private Pair<Long, Long> getLLBySide(int side, IOViewBlock dblock, long start, long gap, long inset) {
		// Computes a top-level block's lower-left target, starting from the die corner where its
		// side begins. It moves start + gap along the edge and inset inwards, plus the lead margin
		// for an interface. Example for side 0 on a die from (0,0) to (1000,800) with start 100,
		// gap 20 and inset 5: x = 1000 - 5 = 995, y = 0 + 120 = 120.
		long x;
		long y;
		ARect dieRect = new ARect(getRootDevicePath().getDeviceTemplate().getBB());
ALog.logInfo("rePlaceBlock with die rect:%s, side:%d", new Object[] {dieRect, side});
		if (side == 0) {
			y = dieRect.bottom();
			x = dieRect.right();
			y += start + gap;
			x -= inset;
			if (dblock.isInterface()) {
				y += dblock.marginLead;
			}
		} else if (side == 1) {
			y = dieRect.top();
			x = dieRect.right();
			x -= start + gap;
			y -= inset;
			if (dblock.isInterface()) {
				x -= dblock.marginLead;
			}
		} else if (side == 2) {
			y = dieRect.top();
			x = dieRect.left();
			y -= start + gap;
			x += inset;
			if (dblock.isInterface()) {
				y -= dblock.marginLead;
			}
		} else {
			y = dieRect.bottom();
			x = dieRect.left();
			x += start + gap;
			y += inset;
			if (dblock.isInterface()) {
				x += dblock.marginLead;
			}
		}

		return new Pair<Long, Long>(x, y);
	}

	protected RePlaceState rePlaceBlock(int level, int side, IOViewBlock dblock,
			RePlaceState state, boolean justAddGapInset) {
		// Move and add margins
		// Children are at level > 0.

		long inset = dblock.inset;
		long gap = dblock.gap;

		long newLLx = 0;
		long newLLy = 0;

		// Overlays and other devices advance separate cursors, so covers are laid along their own
		// track without pushing cells.
		long start;
		Device dev = dblock.devicePath.getLast();
		// Look at overlays, also
		if (dev.getIsOverlay()) {
			start = state.lastCover;
		} else {
			start = state.lastNonCover;
		}
		// A top-level block gets a position based on the die. A child is placed in the interface's
		// local frame at x = start + gap (plus the lead margin for a nested interface) and y =
		// inset. Example: a child with start 0, gap 10 and inset 3 goes to (10, 3).
		if (level == 0) {
			Pair<Long, Long> ll = getLLBySide(side, dblock, start, gap, inset);
			newLLx = ll.getValue0();
			newLLy = ll.getValue1();
		} else if (level > 0) {
			newLLx = start;
			newLLx += gap;
			newLLy += inset;
			if (dblock.isInterface()) {
				newLLx += dblock.marginLead;
			}
		} else {
			ALog.logError("Unexpected level:%d. Level should be larger than 0.", level);
			throw new IllegalArgumentException();
		}

		// Translate (move) the device
		 APoint2D currenLL;
		// The current reference point is compared with the target above, and any difference
		// becomes the move. For a top-level block it is the side's name location on the block's
		// world box; for a child it is the local lower-left.
		if(level == 0) {
			ARect cRect = dev.getBB();
			currenLL = new APoint2D(IOViewDlg.Side.getSideInterfaceNameLoc(side,cRect).second);
		}
		else {
			currenLL = new APoint2D(dev.getLocalBB().getLL());
		}
		if (currenLL.getX() != newLLx || currenLL.getY() != newLLy) {
			long dx = newLLx - currenLL.getX();
			long dy = newLLy - currenLL.getY();
			// In gap mode the offset is recorded as gap and inset instead of moving the device;
			// otherwise the device moves unless it is fixed.
			if (justAddGapInset) {
				gap = adjustGapInsetBySide(dblock, side, level, gap, dx, dy);
			} else if (!dev.getIsFixed()) {
				dev.moveBy(dx, dy);
			}
		}

		// Calculate the width after move block to newLLx, newLLy
		long myWidth = dblock.devicePath.getLast().getBB().width();

		// An interface advances both tracks by its gap plus lead margin. A cell advances only its
		// own track, by gap plus width: a cell with gap 10 and width 50 moves lastNonCover from 0
		// to 60.
		if (dblock.isInterface()) {
			// Update commonLength and lastEnd for all children devices
			state.lastCover += gap + dblock.marginLead;
			state.lastNonCover += gap + dblock.marginLead;
		} else {
			if (dev.getIsOverlay()) {
				state.lastCover += gap + myWidth;
			} else {
				state.lastNonCover += gap + myWidth;
			}
		}
		// Recurse for my children
		RePlaceState newState = new RePlaceState();
		// Children are placed only from level 0, so recursion stops one level below the top. The
		// children share a fresh state that starts at zero, and its totals are then added to this
		// block's cursors.
		for (IOViewBlock childBlock : dblock.children) {
			if (level <= 0) {
				newState = rePlaceBlock(level + 1, side, childBlock, newState, justAddGapInset);
			}
		}

		state.lastCover = newState.lastCover + state.lastCover;
		state.lastNonCover = newState.lastNonCover + state.lastNonCover;

		// Returns a new state object separate from the one passed in.
		return new RePlaceState(state);
	}

	/**
	 * Used when the target block is not an interface. The device joins the target's personality,
	 * moves under that personality's parent device, and the block's path is refreshed.
	 */
	private void assignInterface(Personality p, IOViewBlock fromBlock, Device fromDevice) {
		fromBlock.devicePath.getLast().assignToPersonality(p);
		fromDevice.setParent(p.getParentDevicePath().getLast(), true, true);
		fromDevice.assignToPersonality(p);
		fromBlock.devicePath = fromDevice.getADevicePath();
	}

	protected void insert(DevicePath from, DevicePath to, int index) {
		IOViewBlock fromBlock = getBlock(from);
		IOViewBlock toBlock = getBlock(to);
		// Moving a block forward within the same list shifts the target: moving from index 1 to
		// index 4 in one children list inserts at 3 once the block is removed. A block taken from
		// the cut buffer is only removed from the buffer.
		if (!isInCPBuffer(from)) {
			ArrayAndIndex fromAAI = findArrayAndIndex(fromBlock);
			if (fromAAI.array.equals(toBlock.children) &&
					fromAAI.index < index) {
				--index;
			}
			remove(fromBlock);
		} else {
			cpBuffer.remove(fromBlock);
		}

		// A negative index appends.
		if (index < 0) {
			toBlock.children.add(fromBlock);
		} else {
			toBlock.children.add(index, fromBlock);
		}

		fromBlock.parent = toBlock;
		fromBlock.side = toBlock.side;
		Device fromDevice = fromBlock.devicePath.getLast();
		// Interface blocks keep their device as it is. A cell dropped on an interface gets its pin
		// and net data built, is reparented there, joins the interface's personality if one
		// exists, gets a path under to, and has its pins remapped. A cell dropped on a
		// non-interface joins that block's personality instead.
		if (!fromBlock.isInterface()) {
			Device d = toBlock.devicePath.getLast();
			if(toBlock.isInterface()) {
				fromBlock.buildPinNetStuff(); 
				Optional<Personality> p = Personality.getPersonality(toBlock.getDie().getTemplate(), Personality.Type.DEVICE, getPersonalityNameForInterface(toBlock.getDevicePath()));
				fromDevice.setParent(toBlock.devicePath.getLast(), true, true);
				if (p.isPresent()) {
						fromDevice.assignToPersonality(p.get());
				}
				DevicePath dp = to.withChild(fromDevice);
				fromBlock.devicePath = dp;
				fromBlock.remapPins(); 	
			} else {
				assignInterface(d.getPersonality(), fromBlock, fromDevice);
			}	
		}
		// The device transform is recomputed for the new position in every case.
		fromBlock.transformMe();
	}

	/**
	 * Cursor pair for rePlaceBlock: how far the cover track and the non-cover track have advanced
	 * along the edge.
	 */
	protected class RePlaceState {
		long lastCover;
		long lastNonCover;

		public RePlaceState() {}
		public RePlaceState( RePlaceState other) {
			lastCover = other.lastCover;
			lastNonCover = other.lastNonCover;
		}
	}


	///////////////////////////////////////////////

	private void setSequence(IOViewBlock dblock) {
		// Numbers an interface's children 0, 1, 2, ... in list order.
		int sequence = 0;
		for (IOViewBlock child : dblock.children) {
			child.setSequence(sequence);
			sequence++;
		}
	}

	protected void buildCanvasFromIOView(int side, List<IOViewBlock> blocks, boolean justBuildGapAndInset) {
		// Empty sides are left untouched. The origin is the side's name location on a die-sized
		// rectangle placed at (0, 0), so it is in the die's local frame.
		if (blocks.isEmpty()) return;
		// Placement is derived first, then interface children are numbered. After that, either
		// gaps are read from the canvas or devices are moved.
		LayoutManager.deriveIOViewPlacement(blocks);
		for (IOViewBlock dblock : blocks) {
			if (dblock.isInterface()) {
				setSequence(dblock);
			}
		}
		ARect bounds = getRootDevicePath().getLast().getBB();
		ARect asParentBounds = new ARect(0, 0, bounds.width(), bounds.height());
		APair<String, APoint2D> np = IOViewDlg.Side.getSideInterfaceNameLoc(side, asParentBounds);
		if (justBuildGapAndInset) {
			deriveIOViewGapsInsetsMargins(np.second, side, blocks);
		} else {
			buildCanvasFromIOView(np.second, side, blocks);
		}
	}

	private void deriveIOViewGapsInsetsMargins(APoint2D origin, int side, List<IOViewBlock> blocks) {
		LayoutManager.buildGapInset(origin, side, blocks);
		debugOutputBuiltGapAndInset(blocks);
		debugOutputDevicesLoc(blocks, "");
	}

	private void buildCanvasFromIOView(APoint2D origin, int side, List<IOViewBlock> blocks) {
		LayoutManager.placement(origin, side, blocks);
		debugOutputDevicesLoc(blocks, "");
	}

	private void debugOutputDevicesLoc(List<IOViewBlock> blocks, String indent) {
		if (!debugPlacementDetails) return;
		for(IOViewBlock b : blocks) {
			if (b.isInPlacementGroup1()) continue;
			ALog.logInfo(indent + "%s loc:%s"
					, b.getDevicePath().getDevice().getName()
					, b.getDevicePath().getDevice().getLoc());
			if (b.isInterface())
				debugOutputDevicesLoc(b.children, indent + " ");	
		}
	}

	private void debugOutputBuiltGapAndInset(List<IOViewBlock> blocks) {
		if (!debugPlacementDetails) return;
		for(IOViewBlock b : blocks) {
			if (b.isInPlacementGroup1()) continue;
			if (b.isInterface()) debugOutputBuiltGapAndInset(b.children);
		}
	}

	/**
	 * set Personality fields. Set locations of all Devices.
	 *
	 * @param side
	 *            0 (right), 1 (top), 2 (left), 3 (bottom), or -1 for all sides
	 */
	public static void buildCanvasFromIOView(int side) {
		// Passing -1 selects all four sides. Covers and names are refreshed once afterwards in
		// either case. Needs theIOView.
		for (int s = 0; s < 4; s++) {
			if (side == -1 || side == s) {
				List<IOViewBlock> sideBlocks = theIOView.mBlocks.get(s);
				theIOView.buildCanvasFromIOView(s, sideBlocks, false);
			}
		}
		theIOView.buildCovers();
		theIOView.updateNames();
	}

	public static void debugOutputPlacementDetails(String header) {
		if (!debugPlacementDetails)
			return;
		ALog.logInfo("PLACEMENT DETAILS @ " + header);
		for (int s = 0; s < 4; s++) {
			ALog.logInfo("side %d", s);
			List<IOViewBlock> sideBlocks = theIOView.mBlocks.get(s);
			for (IOViewBlock b : sideBlocks) {
				debugOutputPlacementDetails(b);
			}
		}
	}

	/**
	 * Logs a block's spacing, its placement in the view and its location on the canvas, then
	 * recurses into the children of an interface.
	 */
	private static void debugOutputPlacementDetails(IOViewBlock b) {
		ALog.logInfo("%s, gap:%d, inset:%d, lead margin:%d, trail margin:%d"
			, b.getName(), b.gap, b.inset, b.marginLead, b.marginTrail);
		ALog.logInfo(" IOView placement:%s, %s"
			, b.ll, b.placementRect);
		ALog.logInfo(" Canvas placement:%s, %s,  %s"
			, b.getDevicePath().getLast().getLoc()
			, b.getDevicePath().getLoc()
			, b.getDevicePath().getLocalBB());
		if (b.isInterface()) {
			for (IOViewBlock child : b.getChildren()) {
				debugOutputPlacementDetails(child);
			}
		}
	}

	private void normalizeInterfaceChildrenTransform(IOViewBlock b, Personality psn) {
		class TransformToDie {
			TransformToDie(boolean m, float r) {
				this.rot = r;
				this.mirror = m;
			}
			float rot;
			boolean mirror;
		}
		Map<Device, TransformToDie> tToDie = new HashMap<Device, TransformToDie>();
		// Built the rotation and mirror of the children
		for (IOViewBlock child : b.children) {
			if (child.isInPlacementGroup1()) continue;
			DevicePath pathToDie = new DevicePath(child.devicePath);
			pathToDie.removeFirst();
			boolean m = pathToDie.getMirror();
			float r = pathToDie.getRot();
			TransformToDie t = new TransformToDie(m, r);
			tToDie.put(pathToDie.getLast(), t);
		}

		float interfaceAngle = IOViewDlg.Side.getDescriptorAndAngle(b.side).second;

		// Update the children's transform
		for (IOViewBlock child : b.children) {
			if (child.isInPlacementGroup1()) continue;
			DevicePath pathToDie = new DevicePath(child.devicePath);
			pathToDie.removeFirst();
			Device cDev = pathToDie.getLast();
			TransformToDie t = tToDie.get(cDev);
			cDev.setMirror(t.mirror);
			cDev.setRotate(t.rot - interfaceAngle);
		}
	}

	/**
	 * Realigns an interface so its first IO pad sits at firstChildGap plus the lead margin along
	 * the edge and firstChildInset across it, in interface coordinates. The offset is turned into
	 * the side's frame. The interface moves by it and its children move back by the same amount,
	 * so the pads keep their places on the canvas.
	 */
	private void normalizeInterfaceLL(IOViewBlock b, Personality psn) {
		IOViewBlock firstChild = getFirstChildIOPad(b);
		if (firstChild == null) return;

		long firstChildGap = (long) AUtil.getField(psn, FLDNAME_FIRST_CHILD_GAP, 0L);
		long firstChildInset = (long) AUtil.getField(psn, FLDNAME_FIRST_CHILD_INSET, 0L);

		DevicePath intfPath = b.getDevicePath();
		DevicePath rel2Intf = intfPath.getRelativePath(firstChild.getDevicePath());
		ARect bb = rel2Intf.getLocalBB();

		APoint2D ll = bb.getLL();
		long xoff = ll.getX() - firstChildGap - b.marginLead;
		long yoff = ll.getY() - firstChildInset;
		// Nothing moves when the first pad is already at its expected spot.
		if (xoff == 0 && yoff == 0) return;

		long tx, ty;
		// Example on side 3: a first pad at lower-left (30, 5), with firstChildGap 10, lead margin
		// 5 and inset 0, gives the offset (15, 5). The interface moves by (15, 5) and each child
		// by (-15, -5) in the interface frame. The other sides rotate or negate the offset.
		switch (b.side) {
		// Exterior interfaces:
		case 3: // bottom
			tx = xoff;
			ty = yoff;
			break;
		case 1: // top
			tx = -xoff;
			ty = -yoff;
			break;
		case 2: // left
			tx = yoff;
			ty = -xoff;
			break;
		case 0: // right
			tx = -yoff;
			ty = xoff;
			break;
		default:
			throw new IllegalArgumentException();
		}
		APoint2D t = new APoint2D(-tx, -ty);
		DevicePath dp = b.getDevicePath();
		dp.getDevice().moveBy(tx, ty);
		dp.getChildren().stream().forEach(child -> 
			child.getDevice().moveBy(intfPath, t));
	}

	/**
	 * First child that is neither in placement group 1 nor an interface; null when there is none.
	 */
	private IOViewBlock getFirstChildIOPad(IOViewBlock intf) {
		return intf
		.getChildren()
		.stream().filter(b -> !b.isInPlacementGroup1() && !b.isInterface())
		.findFirst().orElse(null);
	}

	private ARect getIOPadChildrenBoundsUnion(IOViewBlock intf) {
		DevicePath intfPath = intf.getDevicePath();
		ARect rc = intf.children.parallelStream()
		.filter(child -> !child.isInPlacementGroup1())
		.map(child -> {
			DevicePath rel2Intf = intfPath.getRelativePath(child.getDevicePath());
			return rel2Intf.getBB();
		}).collect(ARect::createAFaultyRect, ARect::expand, ARect::expand);
		return !rc.isNormal() ? ARect.zero() : rc;		
	}

	/**
	 * Union of the group 0 and group 1 child boxes, in interface coordinates. A group with no
	 * members contributes ARect.zero().
	 */
	private ARect getMaxPlacementGroupBounds(IOViewBlock intf) {
		ARect group1 = getPlacementGroupBounds(intf, 0);
		ARect group2 = getPlacementGroupBounds(intf, 1);
		group1.expand(group2);
		return group1;
	}

	private ARect getPlacementGroupBounds(IOViewBlock intf, long group) {
		DevicePath intfPath = intf.getDevicePath();
		ARect rc = intf.children.parallelStream()
				.filter(child -> child.getPlacementGroup() == group)
				.map(child -> {
					DevicePath rel2Intf = intfPath.getRelativePath(child.getDevicePath());
					return rel2Intf.getBB();
				}).collect(ARect::createAFaultyRect, ARect::expand, ARect::expand);
				return !rc.isNormal() ? ARect.zero() : rc;		
	}

	/**
	 * Resizes the interface template to enclose its children plus spacing. The child bounds are
	 * padded by addGapInsetMargins, the interface is set to the side's angle without mirror, and
	 * the template bounds change only when they differ. The padded rect is also passed to
	 * getOrCreate for the personality's PLACE_AREA constraint.
	 */
	protected void normalizeInterfaceBounds(IOViewBlock b, Personality psn) {
		// 2. Create interface that covers all elements
		Device theInterface = b.getDevicePath().getLast();
		// arbitrary assumption: placementGroup 0 first, placementGroup 1 next to
		ARect rc = getMaxPlacementGroupBounds(b);
		addGapInsetMargins(rc, b, psn);
		ARect interfaceBounds = setInterfaceBySide(theInterface, rc, b.side);
	
		DeviceTemplate tplParent = theInterface.getTemplate();
		if (tplParent != null && !AUtil.equals(tplParent.getBounds(), interfaceBounds)) {
			ALog.logInfo("Normalize %s bounds from %s to %s",
				tplParent.getName(), tplParent.getBounds(), interfaceBounds);
			tplParent.setBounds(interfaceBounds);
		}
		if (psn != null)
			Constraint.getOrCreate(psn, Constraint.PLACE_AREA, rc);
	}

	/**
	 * front is the lead margin plus the first-child gap, and back is the trail margin. A negative
	 * front or inset shifts the rect instead of growing it. Lead 10, first-child gap 5, trail 20
	 * and inset 3 grow the rect by 35 in width and 3 in height. A first-child gap of -8 with
	 * everything else zero shifts the rect by -8 and grows nothing.
	 */
	private void addGapInsetMargins(ARect rc, IOViewBlock intf, Personality psn) {
		assert intf.marginLead >= 0;
		assert intf.marginTrail >= 0;
		long firstChildGap = 0;
		long firstChildInset = 0;
		if (psn != null) {
			Long fcGap = (Long) psn.getValue(FLDNAME_FIRST_CHILD_GAP);
			if (fcGap != null)
				firstChildGap = fcGap;
			Long fcInset = (Long) psn.getValue(FLDNAME_FIRST_CHILD_INSET);
			if (fcInset != null)
				firstChildInset = fcInset;
		}
		long front = intf.marginLead + firstChildGap;
		long back = intf.marginTrail;
		if (front == 0 && back == 0 && firstChildInset == 0) return;
		long xOffset = (front < 0) ? front : 0;
		long yOffset = (firstChildInset < 0) ? firstChildInset : 0;
		if (xOffset != 0 || yOffset != 0)
			rc.moveBy(xOffset, yOffset);
		long xExpand = (front > 0) ? front + back : back;
		long yExpand = (firstChildInset < 0) ? 0 : firstChildInset;
		if (xExpand != 0 || yExpand != 0)
			rc.expandBy(0, 0, xExpand, yExpand);
	}

	/**
	 * Sets the angle and clears the mirror on the device only. The returned bounds sit at the
	 * origin with rc's size.
	 */
	private ARect setInterfaceBySide(Device theInterface, ARect rc, int side) {
		// Don't remap pins. This is important, because the parent XForm
		// remains as when the interface was selected, yet the start of
		// the die shape will change.
		theInterface.setRotate(IOViewDlg.Side.getAngle(side));
		theInterface.setMirror(false);
		ARect newBounds = new ARect(0, 0, rc.width(), rc.height());
		return newBounds;
	}
	
	/**
	 * Handles each surviving side interface that has a block: its position first, then its bounds.
	 */
	protected void updateSideInterfaceBounds(Map<?, IOViewInterface> sideInterfaces) {
		List<IOViewInterface> intfs = sideInterfaces.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
		for (IOViewInterface intf : intfs) {
				IOViewBlock intfBlock = IOViewBlock.findBlock(intf.device);
				if (intfBlock != null) {
					normalizeInterfaceLL(intfBlock, intf.personality);
					normalizeInterfaceBounds(intfBlock, intf.personality);
				}
		}	
	}

	/**
	 * Let all children determine the interface bounds 
	 */
	protected void updateInterfaceBoundsBACK(Map<?, IOViewInterface> sideInterfaces
			)
	{
		// Alternative pass over every top-level interface on the four sides, creating missing
		// personalities. On each side, all positions are normalized before any bounds are.
		for (int s = 0; s < 4; s++) {
			List<IOViewBlock> sideBlocks = theIOView.mBlocks.get(s);
			List<APair<IOViewBlock, Personality>> interfaces = sideBlocks.stream()
					.filter(IOViewBlock::isInterface)
					.map(this::getIOViewInterface)
					.collect(Collectors.toList());

			// Normalize the position of interface
			for (APair<IOViewBlock, Personality> intf : interfaces) {
				normalizeInterfaceLL(intf.first, intf.second);
			}

			// now, let the children tell where it is located
			for (APair<IOViewBlock, Personality> intf : interfaces) {
				normalizeInterfaceBounds(intf.first, intf.second);
			}
		}
	}

	/**
	 * Looks up the interface's personality and creates one from the block's settings when it is
	 * absent.
	 */
	private APair<IOViewBlock, Personality> getIOViewInterface(IOViewBlock b) {
		String psnName = getPersonalityNameForInterface(b.getDevicePath());
		Optional<Personality> p = Personality.getPersonality(b.getDie().getTemplate(),
				Personality.Type.DEVICE, psnName);
		Personality devicePersonality = null;
		if (!p.isPresent()) {
			// create personality if none exists
			devicePersonality = createInterfacePersonality(psnName,
					b.side, b.hard, b.ignoreGrid, b.gap, b.inset, b.marginLead, b.marginTrail);
			ALog.logInfo("Create personality '%s' for IO interface '%s'",
				new Object[] {devicePersonality.getName(), b.getName()});

		} else {
			devicePersonality = p.get();
		}
		return new APair<IOViewBlock, Personality>(b, devicePersonality);
	}

	/**
	 * Attributes are saved from the blocks before the lists are dropped; reversing these two steps
	 * would lose them.
	 */
	private void clearIOViewBlocks() {
		// Session info: save to personalities
		saveAttributesToPersonalities();
		mBlocks.clear();
	}

	public static void buildIOViewFromCanvasUser() {
		// Does nothing without a current view or while building is delayed.
		if (theIOView == null) return;
		if (theIOView.delayBuilding) return;
		theIOView.buildIOViewFromCanvas();
		debugOutputPlacementDetails("buildIOViewFromCanvasUser");
	}

	public static void createUniqueDeviceNames(String pathString) {
		DevicePath child = getDevicePathFromString(pathString);
		if (child == null) {
			ALog.logError("%s is not a valid device path.", pathString);
			return;
		}
		// Renames leaf devices below the path to side + "_" + base. base is the old name with
		// every edge_, top_, left_, right_ and bottom_ removed wherever they occur, and devices
		// without a side field use edge as the side. Example: left_PAD3 with side top becomes
		// top_PAD3.
		child.getDescendants().parallelStream().forEach(c -> {
			Device d = c.getLast();
			if (!d.getIsSubstrate() && !d.hasChildren()) {
				String side = (String) d.getValue(FLDNAME_INTERFACE_SIDE);
				if (side == null)
					side = "edge";
				String baseName = d.getName();
				baseName = baseName.replace("edge_", "");
				baseName = baseName.replace("top_", "");
				baseName = baseName.replace("left_", "");
				baseName = baseName.replace("right_", "");
				baseName = baseName.replace("bottom_", "");
				String newName = side + "_" + baseName;
				if (!newName.equals(d.getName()))
					d.setName(newName);
			}
		});
	}

	/**
	 * Detaches the child's block from the parent block and deletes its device from the Db.
	 * cutBlockFromParent below only detaches.
	 */
	public static void removeBlockFromParent(String childPath, String parentPath) {
		DevicePath child = getDevicePathFromString(childPath);
		if (child == null) {
			ALog.logInfo(childPath + " is not a device");
			return;
		}
		DevicePath parent = getDevicePathFromString(parentPath);
		if (parent == null) {
			ALog.logInfo(parentPath + " is not a device");
			return;
		}
		IOViewBlock parentBlock = theIOView.getBlock(parent);
		IOViewBlock childBlock = theIOView.getBlock(child);
		parentBlock.children.remove(childBlock);
		child.getLast().deleteFromDb();
		theIOView.fireIOViewChanged();
	}

	/**
	 * Detaches the block but keeps its device in the Db.
	 */
	public static void cutBlockFromParent(String childPath, String parentPath) {
		DevicePath child = getDevicePathFromString(childPath);
		if (child == null) {
			ALog.logInfo(childPath + " is not a device");
			return;
		}
		DevicePath parent = getDevicePathFromString(parentPath);
		if (parent == null) {
			ALog.logInfo(parentPath + " is not a device");
			return;
		}
		IOViewBlock parentBlock = theIOView.getBlock(parent);
		IOViewBlock childBlock = theIOView.getBlock(child);
		parentBlock.children.remove(childBlock);
		theIOView.fireIOViewChanged();
	}

	/**
	 * The canvas is rebuilt from the current blocks first, then the view is rebuilt from the
	 * canvas.
	 */
	public static void buldCanvasAndIOView() {
		buildCanvasFromIOView(-1);
		buildIOViewFromCanvasUser();
	}

	/* Notify listeners that something changed */
	public static void somethingChanged() {
		theIOView.fireIOViewChanged();
	}

	/**
	 * Deletes the interface personality, each child device, the interface device and its template,
	 * then re-places that side and rebuilds the view.
	 */
	public static void removeBlockFromSide(String fromPath, int side) {
		SideBlocks sb = theIOView.mBlocks.get(side);
		DevicePath from = getDevicePathFromString(fromPath);
		if (from == null) {
			ALog.logInfo(fromPath + " is not a device");
			return;
		}
		IOViewBlock block = theIOView.getBlock(from);
		PersonalityUI.deletePersonalityOfDevTemp(block.getName(), Personality.Type.DEVICE, block.getDie().getTemplate().getKeyStr());
		block.children.stream().forEach(childBlock -> {
			Device child = childBlock.devicePath.getLast();
			child.deleteFromDb();
		});
		block.children.clear();
		sb.remove(block);
		Device interfaceD = block.devicePath.getLast();
		DeviceTemplate interfaceT = interfaceD.getTemplate();
		block.devicePath.getLast().deleteFromDb();
		interfaceT.deleteFromDb();
		theIOView.buildCanvasFromIOView(side, sb, false);
		buildIOViewFromCanvasUser();
	}

	/**
	 * Removes the block from its side list without deleting anything, then re-places the side and
	 * rebuilds.
	 */
	public static void cutBlockFromSide(String fromPath, int side) {
		SideBlocks sb = theIOView.mBlocks.get(side);
		DevicePath from = getDevicePathFromString(fromPath);
		if (from == null) {
			ALog.logInfo(fromPath + " is not a device");
			return;
		}
		IOViewBlock block = theIOView.getBlock(from);
		sb.remove(block);
		theIOView.buildCanvasFromIOView(side, sb, false);
		buildIOViewFromCanvasUser();
	}

	/**
	 * An index of -1 appends; any other index inserts at that position. Rebuilding is skipped
	 * while delayBuilding is set.
	 */
	public static void addBlockToSide(IOViewBlock block, int side, int index) {
		SideBlocks sb = theIOView.mBlocks.get(side);
		if (index == -1) {
			sb.add(block);
		} else {
			sb.add(index, block);
		}

		if (!theIOView.delayBuilding) {
			theIOView.buildCanvasFromIOView(side, sb, false);
			buildIOViewFromCanvasUser();
		}
	}

	/**
	 * Puts the path's block in the cut buffer; it stays in its tree until it is reinserted.
	 */
	public static void addDeviceToCPBuffer(String devicePath) {
		DevicePath from = getDevicePathFromString(devicePath);
		if (from == null) {
			ALog.logInfo(devicePath + " is not a device");
			return;
		}
		IOViewBlock fromBlock = theIOView.getBlock(from);
		theIOView.cpBuffer.add(fromBlock);
	}

	public static void addBlockToParent(IOViewBlock block, IOViewBlock parent, int index) {
		if (index == -1) {
			parent.children.add(block);
		} else {
			parent.children.add(index, block);
		}
		if (!theIOView.delayBuilding) {
			buildCanvasFromIOView(-1);
			buildIOViewFromCanvasUser();
		}
	}

	/**
	 * Appends the block to its own side without re-placing; listeners are only notified.
	 */
	public static void addToSide(IOViewBlock block) {
		SideBlocks sb = theIOView.mBlocks.get(block.side);
		sb.add(block);
		theIOView.fireIOViewChanged();
	}

	/**
	 * Takes the block out of the cut buffer or out of its tree and puts it on side at index,
	 * appending when index is at or past the end. Its direct children are moved to that side too,
	 * and all sides are then re-placed.
	 */
	public static void insertToSide(String fromPath, int side, int index) {
		DevicePath from = getDevicePathFromString(fromPath);
		if (from == null) {
			ALog.logInfo(fromPath + " is not a device");
			return;
		}
		IOViewBlock fromBlock = theIOView.getBlock(from);
		if (theIOView.isInCPBuffer(from)) {
			theIOView.cpBuffer.remove(fromBlock);
		} else {
			theIOView.remove(fromBlock);
		}
		if (index >= theIOView.mBlocks.get(side).size()) {
			theIOView.mBlocks.get(side).add(fromBlock);
		} else {
			theIOView.mBlocks.get(side).add(index, fromBlock);
		}
		fromBlock.side = side;
		fromBlock.children.parallelStream().forEach(c -> c.side = side);
		fromBlock.transformMe();
		buildCanvasFromIOView(-1);
		theIOView.fireIOViewChanged();
	}

	/**
	 * A leading slash means an absolute path from the current Db. Otherwise a leading copy of the
	 * root's last segment is stripped and the rest is appended to the parent; an empty rest
	 * returns a copy of the parent.
	 */
	private static DevicePath merge(DevicePath parent, String child) {
		if(child.startsWith("/")) {
			return DevicePath.fromString(OrbitApp.getCurDb(), child);
		}
		int depth = DevicePath.getDepth(parent);
		String last = parent.getSubPath(depth - 1, depth).toString();
		if(!last.startsWith(".")) {
			last = "." + last;
		}
		if (child.startsWith(last)) {
			child = child.substring(last.length());
		}
		if(!child.isEmpty()) {
			child = "." + child;
			return parent.addPath(child);
		}
		return new DevicePath(parent);
	}

	/**
	 * Strings are resolved relative to theIOView's root, so a current view is required.
	 */
	public static DevicePath getDevicePathFromString(String pathString) {
		DevicePath parentPath = theIOView.getRootDevicePath();
		return merge(parentPath, pathString);
	}

	/**
	 * After the move, the canvas is rebuilt from the blocks and then the view is rebuilt from the
	 * canvas.
	 */
	public static void insert(String fromPath, String toPath, int index) {
		DevicePath from = getDevicePathFromString(fromPath);
		if (from == null) {
			ALog.logError("%s is not a valid device path", fromPath);
			return;
		}
		DevicePath to = getDevicePathFromString(toPath);
		if (to == null) {
			ALog.logError("%s is not a valid device path", toPath);
			return;
		}
		theIOView.insert(from, to, index);
		buildCanvasFromIOView(-1);
		buildIOViewFromCanvasUser();
		theIOView.fireIOViewChanged();
	}

	/**
	 * The block path string prefixed with RG_.
	 */
	static String getPersonalityNameForRouteGroup(DevicePath iovBlockDevicePath) {
		return "RG_" + iovBlockDevicePath.toString();
	}

	/**
	 * generate the name for an interface personality
	 * 
	 * @param parentPath
	 *          DevicePath of the parent of the interface
	 * @param name
	 *          name of the interface
	 * @return Personality name based on the device path string
	 */
	static String getPersonalityNameForInterface(DevicePath parentPath, String name) {
		// The parent path string, then a slash, then the interface name.
		return parentPath.toString() + "/" + name;
	}

	static String getPersonalityNameForInterface(DevicePath iovBlockDevicePath) {
		return iovBlockDevicePath.toString();
	}

	/**
	 * Net personalities are named Net_ followed by the net name.
	 */
	public static String getPersonalityNameForNet(String netName) {
		return String.format("Net_%s", netName);
	}

	/**
	 * Migrate an old-styled personality name
	 * @param path
	 */
	@Deprecated
	public static void migratePersonalityName(String path) {
		// Renames a personality found under the block's desired name to the path-based name. Any
		// personality that already had the new name is deleted first.
		DevicePath from = getDevicePathFromString(path);
		if (from == null) {
			ALog.logInfo(path + " is not a device");
			return;
		}
		IOViewBlock fromBlock = theIOView.getBlock(from);
		String psnName = getPersonalityNameForInterface(fromBlock.getDevicePath());
		Optional<Personality> newp = Personality.getPersonality(fromBlock.getDie().getTemplate(),
				Personality.Type.DEVICE, psnName);
		String psnNameOld = fromBlock.getDesiredName();
		Optional<Personality> oldp = Personality.getPersonality(fromBlock.getDie().getTemplate(),
				Personality.Type.DEVICE, psnNameOld);
		if (oldp.isPresent()) {
			if (newp.isPresent()) newp.get().deleteFromDb(); // Remove the dup of new naming
			oldp.get().setName(psnName);  // Change the name for the old existing psn
		} else {
			ALog.logWarn("No personality has the old-styled name:%s", fromBlock.getDesiredName());
		}
		
	}
	/*
	 * Migrate all old-styled personality names
	 */
	@Deprecated
	public static void migrateAllPersonalityNames() {
		// Runs the rename for every interface block in flattenAll order.
		List<IOViewBlock> flat = theIOView.flattenAll();
		for (IOViewBlock b : flat) {
			if (b.isInterface()) {
				migratePersonalityName(b.devicePath.toString());
			}
		}		
	}

	/**
	 * Returns the default when the constraint is absent.
	 */
	private static boolean getBooleanConstraint(Db db, DbObject owner,
			Constraint.Descriptor<Boolean> constraintKey, boolean defaultValue) {
		Constraint<Boolean> constraint = Constraint.getConstraint(db, owner, constraintKey);
		return constraint != null ? constraint.getValue() : defaultValue;
	}

	/**
	 * Look for the closest parent with a rule that applies to this path
	 *
	 * @param from
	 *            the interface path
	 * @param rule
	 *            name of the rule to apply
	 */
	private static ProgramableTilePlacer createPTPWithClosestParent(DevicePath from, String rule) {
		// Tries ever shorter prefixes of from, from depth - 1 down to 1, and returns a placer for
		// the last device of the first prefix that knows the rule. The full path itself is not
		// tried. Returns null when no prefix knows the rule.
		int len = DevicePath.getDepth(from);
		for (int i = len - 1; i > 0; i--) {
			DevicePath dp = from.getSubPath(0, i);
			ProgramableTilePlacer ptp = new ProgramableTilePlacer(dp.getLast());
			if (ptp.getTileRule(rule) != null) {
				return ptp;
			}
		}
		return null;
	}


	/**
	 * 
	 * @param path String represents DevicePath for the interface to decorate
	 * @param rule String represents the name for the decoration 
	 */
	public static void decorate(String path, String rule) {
		// Decoration finds the placer, skips interfaces that are already decorated, and transforms
		// the children. On success it records the rule on the personality, reloads the spacing the
		// transform may have changed, notifies external listeners, replaces the children,
		// re-places the side, rebuilds, and stores a CRC.
		Db db = OrbitApp.getCurDb();
		DevicePath from = getDevicePathFromString(path);
		if (from == null) {
			ALog.logInfo(path + " is not a device");
			return;
		}
		IOViewBlock fromBlock = theIOView.getBlock(from);

		ProgramableTilePlacer ptp = createPTPWithClosestParent(from, rule);
		if (ptp == null) {
			ALog.logInfo("Could not find tile defintion:%s from %s", rule, from);
			return;
		}
		if(ptp.alreadyDecorated(fromBlock)) {
			ALog.logInfo(fromBlock.getName() + " is already decorated");
			return;
		}
		List<IOViewBlock> newchildren = ptp.transform(fromBlock, rule);
		if (newchildren != null) {
			setPlacementGroup(newchildren);
			String persName = getPersonalityNameForInterface(fromBlock.getDevicePath());
			Optional<Personality> p = Personality.getPersonality(fromBlock.getDie().getTemplate(),
					Personality.Type.DEVICE, persName);
			if (!p.isPresent())
				ALog.logError("P should always be present");
			assert p.isPresent();
			Personality psn = p.get();
			Constraint.getOrCreate(psn, Constraint.DECORATION_NAME, rule);
			fromBlock.marginLead = (long) AUtil.getField(psn, FLDNAME_INTERFACE_MARGIN_LEAD, fromBlock.marginLead);
			fromBlock.marginTrail = (long) AUtil.getField(psn, FLDNAME_INTERFACE_MARGIN_TRAIL, fromBlock.marginTrail);
			fromBlock.gap = (long) AUtil.getField(psn, FLDNAME_INTERFACE_GAP, fromBlock.gap);
			fromBlock.inset = (long) AUtil.getField(psn, FLDNAME_INTERFACE_INSET, fromBlock.inset);
			theIOView.fireInterfaceDecorated(from);
			fromBlock.children = newchildren;
			buildCanvasFromIOView(fromBlock.side);
			buildIOViewFromCanvasUser();
			fromBlock.calcCRCAndSet();
		} else {
			// A null result rolls the Db back by one undo step, then rebuilds the view.
			DbHistory h = db.getHistory();
			h.undo();
			buildIOViewFromCanvasUser();
		}
	}

	/**
	 * COVER devices among the new children go into placement group 1, which several spacing passes
	 * in this class skip.
	 */
	private static void setPlacementGroup(List<IOViewBlock> iovbs) {
		iovbs.stream().forEach(iovb -> {
			Device d = iovb.getDevicePath().getDevice();
			if (d.getType() == DeviceTemplate.Type.COVER)
				d.setPlacementGroup(1L);
		});
	}

	public static void mirrorInterface(String path) {
		DevicePath from = getDevicePathFromString(path);
		if (from == null) {
			ALog.logError("%s is not a valid device path");
			return;
		}
		// Reverses the order of the children and flips the mirror bit of each default transform
		// while keeping its rotation, then applies the transform to each device again.
		IOViewBlock fromBlock = theIOView.getBlock(from);
		ArrayList<IOViewBlock> list = new ArrayList<>();
		for (IOViewBlock c : fromBlock.children) {
			list.add(0, c);
			// Reverse the mirror part
			c.defaultXform = createOrientForOrbit(c.defaultXform.getRot(), !c.defaultXform.getMirror());
			c.setDeviceXFormFromIOViewBlock(c.devicePath.getLast());
		}
		fromBlock.children = list;
		buildCanvasFromIOView(-1);
		buildIOViewFromCanvasUser();
	}

	/**
	 * Copies the source's settings and both margins, detaches the clone from any parent, starts it
	 * at the root path and sets its gap to zero.
	 */
	private static IOViewBlock newInterfaceBlock(IOViewBlock interfaceBlock, String interfaceName) {
		IOViewBlock interfaceClone = new IOViewBlock(interfaceName);
		copyDeviceBlock(interfaceClone, interfaceBlock);
		interfaceClone.marginLead = interfaceBlock.marginLead;
		interfaceClone.marginTrail = interfaceBlock.marginTrail;
		interfaceClone.parent = null;
		interfaceClone.devicePath = theIOView.getRootDevicePath().copy();
		interfaceClone.gap = 0;
		return interfaceClone;
	}

	// TODO: Does not copy everything yet
	private static void copyDeviceBlock(IOViewBlock target, IOViewBlock source) {
		Objects.requireNonNull(target, "Clone target cannot be null value.");
		Objects.requireNonNull(source, "Clone source cannot be null value.");

		target.byTemplate = source.byTemplate;
		target.template = source.template;

		target.side = source.side;
		target.height = source.height;
		target.width = source.width;
		target.inset = source.inset;
		target.gap = source.gap;
		target.inset = source.inset;
		target.hard = source.hard;
		target.ignoreGrid = source.ignoreGrid;
		target.overlay = source.overlay;
		target.defaultXform = source.defaultXform;
	}

	/**
	 * Clones an interface copies times. delayBuilding stops addBlockToSide from rebuilding for
	 * every clone, and a single rebuild runs at the end. Each clone goes right after the previous
	 * one, so the copies stay in order after the original.
	 */
	public static void cloneInterface(String path, int copies) {
		theIOView.setDelayBuilding(true);
		DevicePath from = getDevicePathFromString(path);
		IOViewBlock interfaceB = theIOView.getBlock(from);
		String baseName = interfaceB.getName();
		ANameCloner anc = new ANameCloner();
		anc.setBaseName(baseName);
		SideBlocks sb = theIOView.mBlocks.get(interfaceB.side);
		int thisIndex = sb.indexOf(interfaceB);
		for (int i = 0; i < copies; i++) {
			String interfaceName = anc.getNextName();
			IOViewBlock interfaceClone = newInterfaceBlock(interfaceB, interfaceName);
			// The clone becomes the working block and is read back from IOViewBlock.workingBlock,
			// and that object is used for device creation.
			IOViewBlock.setWorkingBlock(null, interfaceClone);
			interfaceClone = IOViewBlock.workingBlock;
			Device interfaceDevice = interfaceClone.createDevicePersonality(interfaceName);
			DevicePath myConstructedPath = from.getParent().withChild(interfaceDevice);
			interfaceClone.devicePath = myConstructedPath;

			// The personality is looked up by the clone's name under from's parent. If it is
			// missing, the error is logged and the clone is still added.
			String clonePersName = getPersonalityNameForInterface(from.getParent(), interfaceClone.getName());
			Optional<Personality> clonePersonality = Personality.getPersonality(interfaceB.getDie().getTemplate(),
				Personality.Type.DEVICE, clonePersName);
			if (clonePersonality.isPresent()) {
				Personality p = clonePersonality.get();
				interfaceClone.setPersonalityFields(p);
			} else {
				ALog.logError("Failed to create clone interface, for device:%s", interfaceClone.getDevicePath());
				assert false;
			}
			addBlockToSide(interfaceClone, interfaceClone.side, ++thisIndex);
			// Children are copied after the clone is on the side, with net names rewritten from
			// the source interface's name to the clone's.
			copyChildren(interfaceClone, interfaceB, baseName, interfaceName);
		}
		theIOView.setDelayBuilding(false);
		buildCanvasFromIOView(-1);
		buildIOViewFromCanvasUser();
	}

	private static void copyChildren(IOViewBlock targetInterface, IOViewBlock sourceInterface,
			String netNameChangeSrc, String netNameChangeTgt) {
		// Each child clone copies the base block's settings and creates its own Db device under
		// the target. It also copies the source type, placement group and mode field before its
		// nets are mapped.
		for (IOViewBlock baseBlock : sourceInterface.children) {
			IOViewBlock clone = new IOViewBlock(baseBlock.getName());
			Device baseDevice = baseBlock.devicePath.getLast();
			copyDeviceBlock(clone, baseBlock);
			clone.parent = targetInterface;
			clone.makeDbDevice();
			Device cloneDevice = clone.devicePath.getLast();
			cloneDevice.setSourceType(baseDevice.getSourceType());
			copyPlacementGroup(cloneDevice, baseDevice);
			targetInterface.children.add(clone);
			if(baseDevice.getValue(FLDNAME_MODE) != null )
				cloneDevice.setValue(FLDNAME_MODE, baseDevice.getValue(FLDNAME_MODE));
			duplicateNetMap(baseDevice, cloneDevice, clone.getDevicePath(), netNameChangeSrc, netNameChangeTgt); 
		}
	}

	private static void copyPlacementGroup(Device target, Device source) {
		long g = 0;
		// Any exception while reading the group leaves group 0.
		try {
			g = source.getPlacementGroup();
		} catch (Exception e) {};
		target.setPlacementGroup(g);
	}

	/**
	 * For each base pin mapped to a parent net, maps the clone's matching pin through its path to
	 * a renamed net. The source interface name in the net name is replaced by the clone's name, or
	 * the clone's name is added as a prefix when absent. With names IOA and IOB, IOA_D0 becomes
	 * IOB_D0 and VDD becomes IOB_VDD. Pins the clone lacks are skipped.
	 */
	private static void duplicateNetMap(Device baseDevice, Device cloneDevice, DevicePath cloneDevicePath,
			String netNameChangeSrc, String netNameChangeTgt) {
		PinInstance pad = null;
		for (PinInstance basePinInstance : baseDevice.getPins()) {
			PinTemplate dtp = basePinInstance.getPinTemplate();
			Net parentNet = NetMap.getParentNet(baseDevice, basePinInstance.getNet());
			if (parentNet != null) {
				pad = cloneDevice.getPin(dtp);
				if(pad == null)
					continue;
				String parentName = parentNet.getName();
				String cloneName;
				if (parentName.contains(netNameChangeSrc)) {
					cloneName = parentName.replace(netNameChangeSrc, netNameChangeTgt);
				} else {
					cloneName =  netNameChangeTgt + "_" + parentName;
				}
				NetMap.mapThroughPath(cloneDevicePath, pad, cloneName); 				
			}
		}
	}

	/**
	 * True when the block has a non-null first child.
	 */
	private static boolean isNonEmptyInterface(IOViewBlock b) {
		return b.children != null && !b.children.isEmpty() && b.children.get(0) != null;
	}

	/**
	 * Returns null for an interface with no children, no personality, or no decoration-name
	 * constraint.
	 */
	public static String getDecorationName(IOViewBlock b) {
		Db db = OrbitApp.getCurDb();
		if (!isNonEmptyInterface(b))
			return null;
		String persName = getPersonalityNameForInterface(b.getDevicePath());
		Optional<Personality> p = Personality.getPersonality(b.getDie().getTemplate(),
				Personality.Type.DEVICE, persName);
		if (!p.isPresent())
			return null;
		Constraint<String> constraint = Constraint.getConstraint(db, p.get(), Constraint.DECORATION_NAME);
		if (constraint == null)
			return null;
		return constraint.getValue();
	}

	/**
	 * Associate the decoration rule's name with the associated personality for bookkeeping
	 * 
	 * @param b
	 * @param name
	 */
	public static void setDecorationName(IOViewBlock b, String name) {
		// Only interface blocks are tagged; a missing personality is logged.
		if (!b.isInterface())
			return;
		String persName = getPersonalityNameForInterface(b.getDevicePath());
		Optional<Personality> p = Personality.getPersonality(b.getDie().getTemplate(),
				Personality.Type.DEVICE, persName);	
		if (p.isPresent()) {
			Constraint.getOrCreate(p.get(), Constraint.DECORATION_NAME, name);
		} else {
			ALog.logError("Personality '%s' does not exist!", persName);
		}
	}

	/**
	 * With true, each interface's stored rule is applied again where one is set. With false, every
	 * interface is undecorated using its stored name, which may be null.
	 */
	public static void changeDecorationAll(boolean decorate) {
		List<IOViewBlock> flat = theIOView.flattenAll();
		for (IOViewBlock b : flat) {
			if (b.isInterface()) {
				String decorationName = getDecorationName(b);
				if (decorate) {
					if (!(decorationName == null || decorationName.isEmpty())) {
ALog.logInfo("Decorating " + b.devicePath.getString() + " with " + decorationName);
						decorate(b.devicePath.toString(),  decorationName);
					}
				} else {
					unDecorate(b.devicePath.toString(), decorationName);
				}
			}
		}
	}

	/**
	 * Stores a CRC on every interface block.
	 */
	public static void approveAll() {
		List<IOViewBlock> flat = theIOView.flattenAll();
		for (IOViewBlock b : flat) {
			if (b.isInterface()) {
				b.calcCRCAndSet();
			}
		}
	}
		
	/**
	 * True when a current view exists and has a block for path, either in its trees or in its cut
	 * buffer.
	 */
	public static boolean doIManage(DevicePath path) {
		return theIOView != null && theIOView.getBlock(path) != null;
	}

	/**
	 * Only one axis is snapped per side: x on top and bottom, y on left and right. Top and left
	 * pass false as the last argument, bottom and right pass true. Any other name gives (0, 0).
	 */
	private Pair<Long, Long> getSnapDS(String sideName, APoint2D p, AGrid grid) {
		long dx = 0L, dy = 0L;

		if (sideName.equals("top")) {
			dx = AGridUtil.snapDS(p.getX(), grid.getOrignX(), grid.getDeltaX(), false);
		} else if (sideName.equals("bottom")) {
			dx = AGridUtil.snapDS(p.getX(), grid.getOrignX(), grid.getDeltaX(), true);
		} else if (sideName.equals("left")) {
			dy = AGridUtil.snapDS(p.getY(), grid.getOrignY(), grid.getDeltaY(), false);
		} else if (sideName.equals("right")) {
			dy = AGridUtil.snapDS(p.getY(), grid.getOrignY(), grid.getDeltaY(), true);
		}
		return new Pair<>(dx, dy);
	}

	/**
	 * Returns the first port of the first BUMP or COVER child. The search stops at that child even
	 * when it has no pin or port, and then the result is null.
	 */
	private HierPort getFirstPortOfBumpOrCoverDevice(IOViewBlock interfaceDevice) {
		HierPort sBump = null;

		for (IOViewBlock child : interfaceDevice.children) {
			Device d = child.devicePath.getLast();
			if (d.getTemplate().getType() == DeviceTemplate.Type.BUMP ||
					d.getTemplate().getType() == DeviceTemplate.Type.COVER) {
				PinInstance pinInstance = d.getAnyPin();
				if (pinInstance != null) {
					PortTemplate portTemplate = pinInstance.getPinTemplate().getFirstPortTemplate();
					if (portTemplate != null) sBump = new HierPort(child.devicePath, portTemplate);
				}
				break;
			}
		}
		return sBump;
	}

	/**
	 * Snap offset for an interface, taken from the substrate location of its first bump or cover
	 * port. Zero when there is no grid or no port.
	 */
	APoint2D getSnapForThisInterface(IOViewBlock interfaceDevice) {
		APoint2D snapDs = new APoint2D();

		AGrid grid = interfaceDevice.getGrid();
		if (grid == null) return snapDs;

		HierPort sBump = getFirstPortOfBumpOrCoverDevice(interfaceDevice);
		if (sBump == null) return snapDs;

		APoint2D p = sBump.getSubstrateLoc();
		Pair<Long, Long> ds = getSnapDS(interfaceDevice.getSideName(), p, grid);
		snapDs.setX(ds.getValue0());
		snapDs.setY(ds.getValue1());
		return snapDs;
	}

	/**
	 * For each side, the pads are walked as one flat list of every top-level block's children,
	 * reversed on sides 1 and 2. Each pad first moves by the sum of the earlier pads' snaps so
	 * spacing is kept, then by its own snap, which is added to that sum. Pads whose substrate has
	 * no Manufacturing Grid are skipped and add nothing.
	 */
	protected void snapIOCells() {
		ALog.logInfo("snapping phase 1");
		for (int side = 0; side < 4; side++) {
			// Do clockwise, storing snapDs
			APoint2D addSnapDs = new APoint2D(0L, 0L);
			ArrayList<IOViewBlock> sideBlocks = mBlocks.get(side);
			List<IOViewBlock> flatList = sideBlocks.stream()
					.flatMap(iDevice -> iDevice.children.stream())
					.collect(Collectors.toList());

			if (side == 1 || side == 2)
				Collections.reverse(flatList);

			for (IOViewBlock ioPad : flatList) {
				Substrate s = ioPad.devicePath.getSubstrate();

				NamedGrid ng = NamedGrid.get(s, "Manufacturing Grid");
				AGrid grid = null;
				if (ng != null) {
					grid = ng.getGrid();
				}
				// This snap is used to jump to next grid cell.
				// But if grid is not valid, no need to do this!
				if (grid == null) {
					continue;
				}
				long dx = 0, dy = 0;

				if (side == 0) {
					ioPad.devicePath.getLast().moveBy(addSnapDs);
					APoint2D p = ioPad.getSubstrateLoc();
					dy = AGridUtil.snapDS(p.getY(), grid.getOrignY(), grid.getDeltaY(), true);
					APoint2D thisSnapDs = new APoint2D(dy, 0);
					if (thisSnapDs.getX() != 0) {
						ioPad.devicePath.getLast().moveBy(thisSnapDs);
						ALog.logInfo("Moving " + ioPad.devicePath.toString() +
								" by " + thisSnapDs.getX() + "," + +thisSnapDs.getY());
					}
					addSnapDs = addSnapDs.add(thisSnapDs);
				} else if (side == 1) {
					ioPad.devicePath.getLast().moveBy(addSnapDs);
					APoint2D p = ioPad.getSubstrateLoc();
					dx = AGridUtil.snapDS(p.getX(), grid.getOrignX(), grid.getDeltaX(), true);

					APoint2D thisSnapDs = new APoint2D(-dx, 0);
					if (thisSnapDs.getX() != 0 || thisSnapDs.getY() != 0) {
						ioPad.devicePath.getLast().moveBy(thisSnapDs);
						p = ioPad.getSubstrateLoc();
						dx = AGridUtil.snapDS(p.getX(), grid.getOrignX(), grid.getDeltaX(), true);
						ALog.logInfo("Moving " + ioPad.devicePath.toString() +
								" by " + thisSnapDs.getX() + "," + +thisSnapDs.getY());
					}

					addSnapDs = addSnapDs.add(thisSnapDs);
				} else if (side == 2) {
					ioPad.devicePath.getLast().moveBy(addSnapDs);
					APoint2D p = ioPad.getSubstrateLoc();
					dy = AGridUtil.snapDS(p.getY(), grid.getOrignY(), grid.getDeltaY(), true);

					APoint2D thisSnapDs = new APoint2D(-dy, 0);
					if (thisSnapDs.getX() != 0) {
						ioPad.devicePath.getLast().moveBy(thisSnapDs);
						p = ioPad.getSubstrateLoc();
						dy = AGridUtil.snapDS(p.getY(), grid.getOrignY(), grid.getDeltaY(), true);
						ALog.logInfo("Moving " + ioPad.devicePath.toString() +
								" by " + thisSnapDs.getX() + "," + +thisSnapDs.getY());
					}

					addSnapDs = addSnapDs.add(thisSnapDs);
				} else {
					ioPad.devicePath.getLast().moveBy(addSnapDs);
					APoint2D p = ioPad.getSubstrateLoc();
					dx = AGridUtil.snapDS(p.getX(), grid.getOrignX(), grid.getDeltaX(), true);
					APoint2D thisSnapDs = new APoint2D(dx, 0);
					if (thisSnapDs.getX() != 0 || thisSnapDs.getY() != 0) {
						ioPad.devicePath.getLast().moveBy(thisSnapDs);
						ALog.logInfo("Moving " + ioPad.devicePath.toString() +
								" by " + thisSnapDs.getX() + "," + +thisSnapDs.getY());
					}
					addSnapDs = addSnapDs.add(thisSnapDs);
				}
			}
		}
	}

	/**
	 * Each interface carries the running snap along the side axis only, y on sides 0 and 2 and x
	 * on sides 1 and 3. It then moves by its own snap, which is added to the running total.
	 */
	protected void snapInterfaces() {
		for (int side = 0; side < 4; side++) {
			APoint2D addSnapDs = new APoint2D(0L, 0L);
			ArrayList<IOViewBlock> sideBlocks = mBlocks.get(side);
			for (IOViewBlock interfaceDevice : sideBlocks) {
				long dx = 0;
				long dy = 0;
				if (side == 0 || side == 2) {
					// move along the side
					dy = addSnapDs.getY();
				} else if (side == 1 || side == 3) {
					// move along the side
					dx = addSnapDs.getX();
				} else {
					String msg = String.format("Unexpected side. Side can only be from 0 to 3. side:%d", side);
					throw new IllegalArgumentException(msg);
				}
				interfaceDevice.devicePath.getLast().moveBy(dx, dy);
				APoint2D thisSnapDs = getSnapForThisInterface(interfaceDevice);
				interfaceDevice.devicePath.getLast().moveBy(thisSnapDs);
				addSnapDs = addSnapDs.add(thisSnapDs);
			}
		}
	}

	/**
	 * Registers view for its Db and makes it the current view.
	 */
	protected static void setup(IOView view) {
		db2view.put(view.getDb(), view);
		IOView.theIOView = view;
	}

	/**
	 * Removes the current view's Db entry and clears theIOView.
	 */
	protected static void shutDown() {
		if (theIOView != null) {
			if (theIOView.getDb() != null) {
				db2view.remove(theIOView.getDb());
			}
		}
		IOView.theIOView = null;
	}

	/**
	 * Stores a new CRC on one block.
	 */
	public static void approveInterface(String path) {
		DevicePath from = getDevicePathFromString(path);
		if (from == null) {
			ALog.logError("%s is not a valid device path", path);
			return;
		}
		IOViewBlock fromBlock = theIOView.getBlock(from);
		fromBlock.calcCRCAndSet();
	}

	/**
	 * Undecoration uses a placer built on the first device of the block's path and replaces the
	 * children with its result.
	 */
	public static void unDecorate(String path, String rule) {
		DevicePath from = getDevicePathFromString(path);
		if (from == null) {
			ALog.logError("%s is not a valid device path", path);
			return;
		}
		IOViewBlock fromBlock = theIOView.getBlock(from);
		ProgramableTilePlacer ptp =  new ProgramableTilePlacer(fromBlock.getDevicePath().getFirst());
		List<IOViewBlock> newchildren = ptp.untransform(fromBlock.children, rule);
		fromBlock.children = newchildren;
		buildCanvasFromIOView(-1);
		buildIOViewFromCanvasUser();
	}

	/**
	 * Same flow as unDecorate, but the placer only marks the children as undecorated.
	 */
	public static void markAsUndecorated(String path, String rule) {
		DevicePath from = getDevicePathFromString(path);
		if (from == null) {
			ALog.logError("%s is not a valid device path", path);
			return;
		}
		IOViewBlock fromBlock = theIOView.getBlock(from);
		ProgramableTilePlacer ptp =  new ProgramableTilePlacer(fromBlock.getDevicePath().getFirst());
		List<IOViewBlock> newchildren = ptp.markAsUndecorated(fromBlock.children, rule);
		fromBlock.children = newchildren;
		buildCanvasFromIOView(-1);
		buildIOViewFromCanvasUser();
	}

	/**
	 * Returns null when no CRC is stored; a stored value must be a Long.
	 */
	public static Long getCRC(Device device) {
		Object crc = device.getValue(FLDNAME_CRC);
		return crc != null ? (Long) crc : null;
	}

	/**
	 * A null CRC is not stored, so any previous value stays.
	 */
	public static void setCRC(Device device, Long crc) {
		if (crc == null) ALog.logInfo("");
		else device.setValue(FLDNAME_CRC, crc);
	}

	/**
	 * Create a default net name for this IOPad
	 *
	 * @param interfaceName
	 *            the name of the interface
	 * @param cellName
	 *            the name of the cell containing the port
	 * @param thisPort
	 *            the port of this IOPad
	 * @param ioPorts
	 *            ports on other IOPads
	 * @return the net name to use
	 */
	public static String createDefaultNetNameForIOPAD(String interfaceName,
			String cellName, PinTemplate thisPort, List<PinTemplate> ioPorts) {
		// Builds a call to makeANetName with the port key, the cell name, null, true and the
		// interface name, each string escaped for a double-quoted literal. The call is evaluated
		// in the command processor's BeanShell interpreter. An EvalError is logged and null is
		// returned.
		String stmt = String.format("makeANetName(\"%s\", \"%s\", null, %b, \"%s\")",
			escapeScriptString(thisPort.getKeyStr()), escapeScriptString(cellName), true,
			escapeScriptString(interfaceName));
		Interpreter interpreter = Cp.getCp().getInterpreter();
		String netName = null;
		try {
			netName = (String)interpreter.eval(stmt);
		} catch (EvalError e) {
			ALog.logError(e, "Error executing makeANetName command for device '%s' pin '%s'.", cellName, thisPort.getName());
		}
		return netName;
	}

	// Escape a value placed inside a double-quoted script string literal
	private static String escapeScriptString(String s) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. For example, the input a"b\c becomes a\"b\\c.
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Starts a grouping session by clearing the chosen interfaces and setting the base name.
	 * addToGroup then collects paths, and makeGroup consumes them.
	 */
	public static void setNewGroup(String groupName) {
		interfacePathsToGroup.clear();
		newGroupName = groupName;
	}

	public static void addToGroup(String interfaceName) {
		interfacePathsToGroup.add(getDevicePathFromString(interfaceName));
	}

	/**
	 * Orders paths by the index of their blocks within their containing lists; blocks from
	 * different lists are compared by index alone.
	 */
	static class PathSorter implements Comparator<DevicePath> {
		@Override
		public int compare(DevicePath o1, DevicePath o2) {
			IOViewBlock b1 = theIOView.getBlock(o1);
			IOViewBlock b2 = theIOView.getBlock(o2);
			ArrayAndIndex a1 = theIOView.findArrayAndIndex(b1);
			ArrayAndIndex a2 = theIOView.findArrayAndIndex(b2);
			return a1.index - a2.index;
		}
	}

	public interface Listener {
		void ioViewChanged();
	}

	public interface ExternalListener {
		void interfaceChangedHierarchy(DevicePath intrface, DevicePath oldParent, DevicePath newParent);

		void interfaceDecorated(DevicePath path);
	}

	/**
	 * Hook that decides whether a pin template instance may change nets; it is installed through
	 * AllowNetChangesInIOViewRegistry.
	 */
	public interface AllowNetChangesInIOView {
		boolean allow(HierInst<PinTemplate> inst);

		String description();
	}

	/**
	 * The side shared by all the paths; -1 when they differ or the list is empty.
	 */
	private static int getSide(List<DevicePath> interfacePaths) {
		// Determine the side that the child interfaces are
		int side = -1;
		for (DevicePath interfacePath : interfacePaths) {
			IOViewBlock oldInterface = theIOView.getBlock(interfacePath);
			if (side == -1) {
				side = oldInterface.side;
			} else if (side != oldInterface.side) {
				return -1;
			}
		}
		return side;
	}

	/**
	 * Appends 1, 2, ... until the root template has no child device with that name. If G and G1
	 * exist, the result is G2.
	 */
	private static String getGroupName(String baseGroupName) {
		String groupName = baseGroupName;
		int i = 1;
		while (Device.getChildDevice(theIOView.getRootDevicePath().getDeviceTemplate(), groupName) != null) {
			groupName = baseGroupName + i++;
		}
		return groupName;
	}

	/**
	 * Makes a new interface block with zero spacing and creates its device and personality under
	 * the root. Its path is then resolved again from the path string.
	 */
	private static IOViewBlock createInterfaceBlock(String name, int side) {
		IOViewBlock newInterface = new IOViewBlock(name);
		newInterface.setSide(side);
		newInterface.parent = null;
		newInterface.devicePath = new DevicePath(theIOView.getRootDevicePath());
		newInterface.gap = 0;
		newInterface.inset = 0;
		newInterface.hard = false;
		newInterface.ignoreGrid = false;
		newInterface.createDevicePersonality(name);
		newInterface.devicePath = getDevicePathFromString(newInterface.devicePath.toString());
		return newInterface;
	}

	/**
	 * Prefixes each child's name with the interface name and records its origin, then ungroups the
	 * interface so the children move up a level.
	 */
	private static void ungroupDevicesFromInterface(IOViewBlock intf,
			List<DevicePath> devicePool, Map<Device, APoint2D> deviceToLoc) {
		for (DevicePath dp : intf.getDevicePath().getChildren()) {
			dp.getLast().setName(intf.getName() + dp.getLast().getName());
			devicePool.add(dp);
			deviceToLoc.put(dp.getLast(), dp.getOrigin());
		}
		Device.unGroup(intf.devicePath);
	}

	/**
	 * Groups the pooled devices into a new device named groupName under the new interface. Each
	 * device's rotation is cleared, it is moved to psn when psn is given, and its recorded
	 * location is restored through reparentPosition. Returns the devices' previous personalities
	 * so the caller can delete them.
	 */
	private static Set<Personality> groupDevicesToInterface(List<DevicePath> devicePool,
			String groupName, IOViewBlock newInterface, Personality psn,
			Map<Device, APoint2D> deviceToLoc) {
		List<Device> devices = devicePool.stream().map(DevicePath::getLast).collect(Collectors.toList());
		Device.group(devices, groupName, newInterface.devicePath.getLast());
		Set<Personality> oldPs = new HashSet<>();
		for (DevicePath dp : devicePool) {
			Device d = dp.getLast();
			d.setRotate(0);
			oldPs.add(d.getPersonality());
			if (psn != null) {
				d.assignToPersonality(psn);
			}
			// Restore the location the device had before ungrouping
			APoint2D oldLoc = deviceToLoc.get(d);
			DevicePath dpInterface = dp.getLast().getADevicePath().getParent();
			Device.reparentPosition(d.getKeyStr(), dpInterface.toString(), oldLoc.getX(), oldLoc.getY());
		}
		return oldPs;
	}

	/**
	 * Create a group from all the interfaces selected by interfacePathsToGroup
	 */
	public static void makeGroup() {
		// All interfaces must be on one side. They are sorted by list index, and a new interface
		// is put first on that side at the first interface's location. The old interfaces are
		// ungrouped into it, and their personalities are deleted.
		int side = getSide(interfacePathsToGroup);
		if (side == -1) {
			ALog.logInfo("Can not group interfaces on different sides");
			return;
		}
		String groupName = getGroupName(newGroupName);

		// Sorting reorders the shared interfacePathsToGroup list itself.
		Collections.sort(interfacePathsToGroup, new PathSorter());
		// Create the new interface as the owner of the children interface
		IOViewBlock newInterface = createInterfaceBlock(groupName, side);
		String persName = getPersonalityNameForInterface(newInterface.devicePath, groupName);
		Optional<Personality> p = Personality.getPersonality(theIOView.getRootDevicePath().getDeviceTemplate(),
				Personality.Type.DEVICE, persName);

		// Insert the group to the side first
		addBlockToSide(newInterface, side, 0);
		newInterface.devicePath.getLast().setLoc(interfacePathsToGroup.get(0).getLast().getLoc());
		List<DevicePath> newChildren = new ArrayList<>();
		Map<Device, APoint2D> deviceToLoc = new HashMap<>();
		for (DevicePath interfacePath : interfacePathsToGroup) {
			IOViewBlock oldInterface = theIOView.getBlock(interfacePath);
			ungroupDevicesFromInterface(oldInterface, newChildren, deviceToLoc);
		}
		Set<Personality> oldPs = groupDevicesToInterface(newChildren, groupName, newInterface, p.isPresent()? p.get() : null, deviceToLoc);
		for (Personality oldP : oldPs) {
			if (oldP != null)
				oldP.deleteFromDb();
		}
		buildIOViewFromCanvasUser();
	}

	/**
	 * Static grouping-session state shared by setNewGroup, addToGroup and makeGroup.
	 */
	static ArrayList<DevicePath> interfacePathsToGroup = new ArrayList<DevicePath>();

	static String newGroupName = "";

	/** Listener support. */
	protected ArrayList<Listener> mListeners = new ArrayList<>();

	/**
	 * A duplicate listener is rejected and the call returns false.
	 */
	public boolean addListener(Listener l) {
		if (mListeners.contains(l))
			return false;

		return mListeners.add(l);
	}

	public boolean removeListener(Listener l) {
		// Passing null clears every listener.
		if (l == null) {
			mListeners.clear();
			return true;
		}

		return mListeners.remove(l);
	}

	protected void fireIOViewChanged() {
		for (Listener l : mListeners)
			l.ioViewChanged();
	}

	public static AffineTransform getTransformIgnoringLogicalHierarchy(DevicePath path) {
		return null; 
	}

	protected ArrayList<ExternalListener> mExternalListeners = new ArrayList<>();
	static {
		// Registers the listeners when the class is initialized; the static fields declared above
		// are already set by then.
		registerIOView();
	}

	public boolean addListener(ExternalListener l) {
		if (mExternalListeners.contains(l))
			return false;
		return mExternalListeners.add(l);
	}

	public boolean removeListener(ExternalListener l) {
		return mExternalListeners.remove(l);
	}

	protected void fireInterfaceChangedHierarchy(DevicePath intrface, DevicePath oldParent, DevicePath newParent) {
		for (ExternalListener l : AUtil.linkedList(mExternalListeners)) {
			l.interfaceChangedHierarchy(intrface, oldParent, newParent);
		}
	}

	protected void fireInterfaceDecorated(DevicePath path) {
		for (ExternalListener l : AUtil.linkedList(mExternalListeners)) {
			l.interfaceDecorated(path);
		}		
	}

	protected static boolean ALLOW_LOGICAL_CORE_DEVICES = true;

	/**
	 * A single global slot: the last call to set wins, and it is null until set.
	 */
	public static class AllowNetChangesInIOViewRegistry {
		protected static AllowNetChangesInIOView registry = null;

		public static void set(AllowNetChangesInIOView method) {
			registry = method;
		}

		protected static AllowNetChangesInIOView getCurrentMethod() {
			return registry;
		}
	}

	/**
	 * Position along the side measured from its starting corner, going counterclockwise in local
	 * boxes. Side 0 orders by rising bottom, side 1 by falling right, side 2 by falling top, and
	 * side 3 by rising left.
	 */
	private long compareDistanceToSideStartingPoint(int side, IOViewBlock o1, IOViewBlock o2) {
		long d;
		if (side == 0) {
			// right side, relative BB
			d = o1.devicePath.getLocalBB().bottom() - o2.devicePath.getLocalBB().bottom();
		} else if (side == 1) {
			// top side
			d = o2.devicePath.getLocalBB().right() - o1.devicePath.getLocalBB().right();
		} else if (side == 2) {
			// left side
			d = o2.devicePath.getLocalBB().top() - o1.devicePath.getLocalBB().top();
		} else {
			// bottom side
			d = o1.devicePath.getLocalBB().left() - o2.devicePath.getLocalBB().left();
		}
		return d;
	}

	// TODO: Refactor out this into save(), and saveSessionInfo()
	public static void save() {
		// Does nothing without a current view.
		if (theIOView != null)
			theIOView.saveSessionInfo();
	}

	private void saveSessionInfo() {
		// For every top-level interface with a valid path on all five lists, writes to each valid
		// child its sequence number and the interface path relative to the root template. Invalid
		// children do not take a number, so the sequence numbers stay consecutive.
		for (int s = 0; s < 5; s ++) {
			APair<String, Float> da = IOViewDlg.Side.getDescriptorAndAngle(s);
			String sideStr = da.first;
			SideBlocks sb = mBlocks.get(s);
			for (IOViewBlock intf : sb) {
				if (!intf.getDevicePath().isValid()) continue; 
				String intfName = intf.getDevicePath().getRelativePathFromAnchor(
					mRootDevicePath.getDeviceTemplate()).toString();
				int seq = 0;
				for (IOViewBlock dev : intf.getChildren()) {
					if (!dev.getDevicePath().isValid()) continue;
						dev.setSequence(seq++);
						dev.setParentInterfacePath(intfName);
				}
			}
		}
	}

	// TODO: unfinished prototype
	public static IOView restoreFromSessionInfo(DevicePath rootDevice) {
		Map<String, List<Device>> managedDevices = getIOViewManagedDevices(rootDevice);
		recoverInterfaces(rootDevice, managedDevices);
		return null;
	}

	/**
	 * Collects the descendants that carry both a sequence number and a parent interface path,
	 * grouped by that path in walk order.
	 */
	private static Map<String, List<Device>> getIOViewManagedDevices(DevicePath rootDevice) {
		Map<String, List<Device>> managedDevices = new HashMap<String,List<Device>>();
		rootDevice.getDescendants(false).stream().forEach(dp -> {
			// Integer.MIN_VALUE marks a missing sequence number.
			int seqno = (int) AUtil.getField(dp.getDevice(), IOView.FLDNAME_SEQ, Integer.MIN_VALUE);
			String interfacePath = (String) AUtil.getField(dp.getDevice(), IOView.FLDNAME_PARENT_INTERFACE, null);
			if (seqno != Integer.MIN_VALUE && (interfacePath != null))
				managedDevices.computeIfAbsent(interfacePath, k -> new LinkedList<>())
				.add(dp.getDevice());
		});
		return managedDevices;
	}

	private static void recoverInterfaces(DevicePath rootDevicePath, Map<String, ?> interfacePaths) {
		interfacePaths.entrySet().forEach(entry -> {
			String intf = entry.getKey();
			ALog.logInfo("[INTERFACE] %s", intf);
		});
	}
}
