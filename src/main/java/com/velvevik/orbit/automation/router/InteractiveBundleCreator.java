/*
 * Drives the interactive building, content editing and free-end optimization of bundles on a 2D
 * design view. A caller sets hints and constraints and then calls start. start gathers fixed and
 * free pins into an ordered list of PreSchedConn wires (mActive), opens a DbHistory transaction,
 * creates the Bundle and hands control to an EditRouteMode with hot keys bound. While the cursor
 * moves, paintOverlay recomputes both rake patterns from the bundle path, untangles the fixed side
 * and reassigns free pins on each repaint, and clicks add bend points to the path. commit repeats
 * that work until it settles, and addBundleToDb turns mActive into SchedConns and connections;
 * commit, cancel and the standalone optimize and untangle commands clear the shared singleton so
 * the next show() starts from fresh state.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.BundleRakeUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.PinPairConnectionFactory;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.acl.ui.ACanvasInfo;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.AbstractPin;
import com.velvevik.orbit.CandidatePairs;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairFinder;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPinHull;
import com.velvevik.orbit.HierPinT;
import com.velvevik.orbit.LineUnCrosser;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.ConnectivityMgmt;
import com.velvevik.orbit.automation.PinSpreadOptimizer;
import com.velvevik.orbit.cmd.BundleCommands;
import com.velvevik.orbit.ui.BundleCreationDlg;
import com.velvevik.orbit.ui.FixedFreePinSelection;
import com.velvevik.orbit.ui.PersonalityMappingMgmt;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.canvas_views.DefaultViewDrawer;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.route_edit.EditRouteMode;
import com.velvevik.orbit.ui.route_edit.InteractiveWireCreator;
import com.velvevik.orbit.ui.wb_route.LayerSelectorDlg;
import com.velvevik.orbit.ui.wb_route.RouteQueueDlg;
import com.velvevik.orbit.util.PinUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One shared instance is reached through show(). The inherited mParent edit mode is set in install
 * and supplies cursor location, screen conversion and repaints, so most drawing and mouse methods
 * need install to have run first.
 */
public class InteractiveBundleCreator extends InteractiveWireCreator {

    /**
     * Chooses the free-pin matcher in findClosest: true uses DiffPairFinder.find with pair-aware
     * assignment, false uses a greedy nearest search per free rake point weighted by the squish
     * multiplier.
     */
    public static boolean useDiffPairFinder=true;
    /**
     * Passed to the connection factory just before connect in addBundleToDb; the static setter
     * changes it for every later commit made by any instance.
     */
    private static boolean isVerifyContactSync = true;

    public static void setIsVerifyContactSync(boolean b) {
        isVerifyContactSync = b;
    }

    /**
     * Supports the ability to create, open, and do free end optimization
     * on bundles. In bundle creation mode it presents a rubber band line
     * from the last active point to the cursor location.
     *
     */
    public static enum UseMode {
        /**
         * Lifecycle of mMode: it starts at Unknown. A Create or AutoCreate request sets Create or
         * AutoCreate. BeginEdit and BeginEditOptPath snapshot and delete the old bundle, and a
         * later Create while in either of those becomes DoingEdit. optimizeStateStart sets
         * Optimize, and returnEditedBundle resets the mode to Unknown.
         */
        Create("Create"),
        BeginEdit("BeginEdit"), // to edit contents
        DoingEdit("DoingEdit"),
        Optimize("Optimize"), // to run free end optimization
        BeginEditOptPath("BeginEditOptPath"), // to optimize the path
        AutoCreate("AutoCreate"),
        Unknown("Unknown");
        private final String name;
        UseMode(String name) {
            this.name = name;
        }
        /**
         * Compares against the label given at construction; each label equals its constant's name,
         * which is why start(String, String) can turn the same text into a constant with valueOf.
         */
        public boolean equalsName(String otherName) {
            return (otherName != null) && name.equals(otherName);
        }
        public String toString() {
            return this.name;
        }
    }

    protected long WireEndCount = 0L;


    /**
     * Multipliers applied to the x distance when matching free pins, indexed by mCostDir and
     * cycled with the S key; values below 1.0 make horizontal distance count less than vertical
     * distance. Example at index 4 (0.60): a candidate 100 away in x and 50 in y scores 60 + 50 =
     * 110, beating one 0 away in x and 120 in y. After index 13 the cycle wraps to 0.
     */
    protected static final double[] mXSquishCost = {1.0, 0.9, 0.80, 0.70, 0.60, 0.50, 0.40, 0.30, 0.2, 1.1, 1.25, 1.42, 1.66, 2.0};

    /**
     * Labels for the DbHistory transactions opened by start, optimizeStateStart and
     * untangleStart(Bundle).
     */
    protected static final String CreateBundleCommand = "Create Bundle";
    protected static final String EditBundleCommand = "Edit Bundle";
    protected static final String OptimizeBundleCommand = "Optimize Free End";
    protected static final String UntangleStartCommand = "Untangle Start";


    //User DiffPair Optimizer
    	private static final String[] optAlgos=DiffPairFinder.CostFunctionCatalog;
		/**
		 * Shared instance. commit, cancelCreatingBundle, optimizeStateStart and
		 * untangleStart(Bundle) set it back to null, and the edit-dialog receiver treats null as
		 * the end of the session.
		 */
		private static InteractiveBundleCreator theInteractiveBundleCreator;
	    /**
	     * Creates the instance lazily, so after any of those resets the next call returns a new
	     * object with empty lists and default flags.
	     */
	    public static InteractiveBundleCreator show() {
			if (theInteractiveBundleCreator==null) {
				theInteractiveBundleCreator = new InteractiveBundleCreator();
			}
			return theInteractiveBundleCreator;
		}

    /**
     * Toggled by Q: when set, algorithms other than x draw with drawSimplePairs instead of
     * drawComplexDiffPairs.
     */
    boolean mSimpleDraw=false;
    /**
     * Toggled by W: when set, findClosest and paintOverlay extend the line from the last bend
     * point through the cursor by getBundleProjectionLength, and use or mark that projected point.
     */
    boolean mProjectOutPoint=false;

    protected Bundle mBundle;
    protected String mCurrentName;

    /**
     * Fixed-pin locations in the sorted mActiveBak order, filled by loadPreSchedConn and fed to
     * BundleRakeUtil.deriveOptimizedPattern for the fixed side.
     */
    protected ArrayList<APoint2D> mFixedPinsLocs = new ArrayList<APoint2D>();
    /**
     * Locations of the wires that currently have a free pin, rebuilt on each repaint and each
     * commit pass; wires without one are skipped, so its index need not line up with mActive.
     */
    protected ArrayList<APoint2D> mFreePinsLocs = new ArrayList<APoint2D>();
    /**
     * Rake points from deriveOptimizedPattern in bundle-local coordinates; point i belongs to
     * mActive wire i, and mToPattern plays the same role on the free side.
     */
    protected ArrayList<APoint2D> mFromPattern = new ArrayList<APoint2D>();
    protected ArrayList<APoint2D> mToPattern=new ArrayList<APoint2D>();
    /**
     * Free pins matching mFreePinsLocs one for one, rebuilt together with it.
     */
    protected ArrayList<AbstractPin> mToFiltered = new ArrayList<AbstractPin>();

    /**
     * Fixed pins of mActive in current order, rebuilt before each fixed-side pattern is derived.
     */
    protected ArrayList<AbstractPin> mFromCandidates = new ArrayList<AbstractPin>();
    /**
     * Every free pin that lies inside the common template, added by loadPreSchedConn;
     * filterAvailableCandidates narrows it into mFilteredToCandidates.
     */
    protected ArrayList<AbstractPin> mToCandidates = new ArrayList<AbstractPin>();

    /**
     * One planned wire: the fixed pin and the free pin or null, both wrapped as AbstractPin
     * relative to the common template; the matching passes overwrite to many times before commit.
     */
    protected static class PreSchedConn {
        protected AbstractPin from, to;
        public PreSchedConn(HierPin from, HierPin to, DeviceTemplate common) {
            this.from = new AbstractPin(from, common);
            if (to != null) {
                this.to = new AbstractPin(to, common);
            } else {
                this.to = null;
            }
        }
        @Override
        public String toString() {
            return String.format("%s(%s-%s)", getClass().getSimpleName(), Objects.toString(from), Objects.toString(to));
        }
    }

    /**
     * Working order of the planned wires. Its index is the rake index, and untangling, diff-pair
     * moves and free-end matching all swap or reassign entries in place.
     */
    protected ArrayList<PreSchedConn> mActive = new ArrayList<PreSchedConn>();
    /**
     * Order settled by loadPreSchedConn. commit copies it back into mActive before its own passes,
     * so the committed order starts from the sorted order rather than from whatever the repaints
     * left behind.
     */
    protected ArrayList<PreSchedConn> mActiveBak = new ArrayList<PreSchedConn>();

    protected ArrayList<AbstractPin> mFilteredToCandidates = new ArrayList<AbstractPin>();
    /**
     * Index into mXSquishCost, advanced by the S key.
     */
    protected int mCostDir = 0;
    protected UseMode mMode=UseMode.Unknown;

    /**
     * Least common device path of the chosen pins, lifted to a substrate; the bundle's template
     * comes from it.
     */
    protected DevicePath mCommonPath = null;

    /**
     * Lock mode, toggled by L: when it turns on, mLockSet takes a snapshot of the free pins now
     * assigned, and filterAvailableCandidates then keeps only those.
     */
    protected boolean mLock = false;
    protected HashSet<HierPin> mLockSet = new HashSet<HierPin>();
    /**
     * Every key stroke bound by bindKey, so removeKeyBindings can remap each one.
     */
    protected HashSet<KeyStroke> mMappedKeyStrokes = new HashSet<KeyStroke>();

    /**
     * Hierarchical instances of the bundle template, filled on the first draw and reused; each
     * drawn item is repeated once per instance.
     */
    protected LinkedList<DevicePath> mInstancesOfTemplate = new LinkedList<DevicePath>();
    /**
     * View mode in place before install; uninstall restores it unless a creation had to be
     * cancelled.
     */
    protected DesignView2D.ViewMode oldViewMode = null;

    /**
     * Name, color and path of a bundle under edit. They are saved before it is deleted and reused
     * by the next Create while mMode is BeginEdit or BeginEditOptPath; oldPath is cleared once
     * applied.
     */
    protected String oldName=null;
    protected Color oldColor=null;
    protected APath oldPath=null;

    /**
     * Algorithm to carry into a new bundle; the Create path applies it only when mOptAlgorithm is
     * empty and then clears it.
     */
    protected String oldAlgo= DiffPairFinder.getInitialDiffPairAlgo(OrbitIO.getCurDb(), null, optAlgos);


    /**
     * Readable name of the current cost function, shown in the status bar and in the cursor
     * message.
     */
    protected String mOptDescription = "";

    /**
     * Set by the Restart item after it removes every bend point; start resets it.
     */
    protected boolean mRestart=false;
    /**
     * Keeps uninstall from being entered again while it is still running, since it cancels
     * creation and ends the submode from inside.
     */
    boolean uninstallingNow=false;
    /**
     * Last answer of the delete dialog, shared by all callers; a delete with rememberLast reuses
     * it instead of asking again.
     */
    protected static String mDeleteOpt = "";


    /**
     * Last DiffPairFinder result: first holds the matched pairs, second the single pins. null
     * means it must be recomputed, so start and an algorithm change clear it.
     */
    APair<LinkedList<CandidatePairs>, LinkedList<AbstractPin>> mLastFreeSide = null;
    /**
     * Layers chosen for the bundle, copied onto it in addBundleToDb; start loads them from
     * BundleCreationDlg and the Select layers item may replace them.
     */
    Set <Layer> mLayerList = new HashSet <Layer>();
    /**
     * Create an BundleCreator that allows interactive
     * completion of a Bundle design object.
     */
    protected InteractiveBundleCreator() {
        // mBundle is still null here, so the initial algorithm is the database-wide one;
        // setOptAlgorithm also fills mOptDescription.
        setOptAlgorithm(DiffPairFinder.getInitialDiffPairAlgo(OrbitIO.getCurDb(), mBundle,optAlgos));
    }

    public Bundle getBundle() {
        return this.mBundle;
    }

    protected DbHistory.DbTransaction mTransaction=null;


    /**
     * Asks whether to drop fixed pins that already sit in other bundles. Returns 0 for Ignore
     * Pins, 1 for Cancel or when no database is open, and 2 for any other value such as closing
     * the dialog; start continues only on 0. Example: full = 10 and overlap = 3 offers a bundle of
     * 7 pins.
     */
    protected int filterChoice(int full,int overlap) {
        final String [ ] options= {"Ignore Pins","Cancel"};

        String selOpt = options[1];
        if (OrbitIO.getCurDb() != null) {
            final String msg = String.format(
                    "<html>You have selected a total of "+full+" pins. "+overlap+" of these belong to other bundles. <br>"+
                            "Do you want to ignore these "+overlap+" pins and create a bundle of "+(full-overlap)+" pins?");
            JOptionPane op = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE);
            op.setOptions(options);
            final JDialog dlg =op.createDialog(OrbitIO.getMainWindow(), "Pins in use");
            dlg.setVisible(true);
            selOpt = (String)op.getValue();
        }
        if (options[0].equals(selOpt)) {
            return 0;
        } else if (options[1].equals(selOpt)) {
            return 1;
        }
        return 2;
    }

    //The below methods are set before calling start method

    protected Color mColorHint = null;
    /**
     * The name and color hints apply only when start builds a new bundle outside edit mode; a
     * color hint wins over the first fixed pin's personality color.
     */
    protected String mNameHint = null;
    /**
     * When true, untangleStart follows its uncrossing passes with two diff-pair regrouping passes.
     */
    protected boolean mOptDiff = true;

    /**
     * Parses the text with AUtil.colorFromString and stores the result as the hint.
     */
    public void setColorHint(String string) {
        setColorHint(AUtil.colorFromString(string));
    }

    public void setColorHint(Color hint) {
        mColorHint=hint;
    }

    public void setNameHint(String hint) {
        mNameHint=hint;
    }

    protected Interface mInterfaceHint=null;

    /**
     * Looks the interface up by key string in the current database; start attaches it to the next
     * bundle it builds and then clears it.
     */
    public void setInterfaceHint(String interfaceKeyStr) {
        Db db=OrbitIO.getCurDb();
        Interface intf=(Interface)db.getByKeyStr(Interface.class, interfaceKeyStr);
        setInterfaceHint(intf);
    }

    public void setInterfaceHint(Interface intrface) {
        mInterfaceHint=intrface;
    }

    /**
     * When true, paintOverlay and commit rerun free-pin matching and uncrossing, and
     * loadPreSchedConn sorts the fixed side even in BeginEdit.
     */
    protected boolean mOptimizeFreeEndFlag;
    public void setOptimizeFreeEndFlag(boolean hint) {
        mOptimizeFreeEndFlag=hint;
    }

    /**
     * Spread settings used only by AutoCreate: when mSpreadPins is above zero and an algorithm is
     * set, the free pins are filtered through it with the user data before pairing.
     */
    protected PinSpreadOptimizer.PinSpreadAlgo mSpreadAlgo;
    protected long mSpreadPins;
    protected Object mSpreadUserData;

    public void setSpreadAlgo(PinSpreadOptimizer.PinSpreadAlgo algo) {
        this.mSpreadAlgo=algo;
    }
    public void setSpreadPins(long extraPins) {
        this.mSpreadPins=extraPins;
    }
    public void setSpreadUserData(Object userData) {
        this.mSpreadUserData=userData;
    }

    public DevicePath getCommonPath() {
        return mCommonPath;
    }

    /**
     * Takes both pin lists from the active PortPairOpt and does nothing when there is none or when
     * mode is null. mode must spell a UseMode constant exactly, or valueOf throws
     * IllegalArgumentException.
     */
    public void start(String bundleKeyStr, String mode) {
        Db db=OrbitIO.getCurDb();
        Bundle bundle=null;
        if (bundleKeyStr!=null){
            bundle=(Bundle)db.getByKeyStr(Bundle.class, bundleKeyStr);
        }

        PortPairOpt ppo = PortPairOpt.getActive(db);
        if (ppo != null && mode!=null) {
            start(bundle, ppo.getAPorts(), ppo.getBPorts(), UseMode.valueOf(mode));
        }
    }

    /**
     * Dispatches on mode through independent if blocks. Create and AutoCreate build a new bundle
     * and enter the interactive mode. BeginEditOptPath takes a snapshot of the bundle, deletes it
     * and immediately re-enters as Create. BeginEdit takes a snapshot, deletes the bundle and
     * opens the contents dialog, and Optimize hands off to optimizeStateStart. The Create path
     * reads mMode, so its outcome depends on which mode ran before.
     */
    public void start(Bundle bundle, List<HierPin> createFromArray, List<HierPin> createToArray, UseMode mode) {
        Db db=OrbitIO.getCurDb();
        // Drops any cached free-side match and the restart mark left by a previous session.
        mLastFreeSide=null;
        mRestart = false;

        //only set at start of creating a bundle or when editing one
        this.mLayerList = BundleCreationDlg.getLayers();
        showDiffPairStatus(true); // show the initialDiffPair status

        if (mode == UseMode.Create || mode == UseMode.AutoCreate) {
            // Creation may begin only from Unknown, BeginEdit, BeginEditOptPath or Create;
            // DoingEdit, AutoCreate and Optimize make the call a no-op.
            if (mMode != UseMode.Unknown && mMode != UseMode.BeginEdit && mMode != UseMode.BeginEditOptPath && mMode != UseMode.Create) {
                return;
            }

            if (createFromArray.isEmpty()) {
                ALog.logWarn("Nothing to bundle");
                return;
            }
            // Create may run single-sided with no free pins; AutoCreate may not.
            if (mode == UseMode.AutoCreate && createToArray.isEmpty()) {
                ALog.logWarn("Missing free pins for bundling");
                return;
            }

            if (mode==UseMode.AutoCreate && mSpreadPins > 0 && mSpreadAlgo != null) {
                createToArray = mSpreadAlgo.filter(createToArray, mSpreadPins, mSpreadUserData);
            }

            LinkedHashSet<HierPin> fromSet = new LinkedHashSet<HierPin>();
            LinkedHashSet<HierPin> toSet = new LinkedHashSet<HierPin>();

            // A pin counts only when a pin instance was found, and the loop stops once as many
            // fixed pins as free pins are kept. Example: 8 fixed and 5 free pins keep the first 5
            // usable fixed pins. With no free pins the count never equals 0 after incrementing, so
            // all fixed pins are kept.
            int numPins = 0;
            for (HierPin startPin : createFromArray) {
                // Each pin is mapped through PinUtil.getBundlePin and PinInstance.getPinInstance;
                // a null instance drops the pin.
                HierInst<PinTemplate> hPinT = PinUtil.getBundlePin(startPin, true);//from Diff Pairs
                PinInstance pin = PinInstance.getPinInstance(hPinT, true);
                if (pin == null) {
                    continue;
                }
                HierPin hPin = new HierPin(hPinT.first, pin);
                fromSet.add(hPin);
                numPins++;
                if (numPins == createToArray.size()) {
                    // only use as many pins as end pins
                    break;
                }
            }
            // Free pins go through the same mapping with no count limit; the LinkedHashSet keeps
            // the caller's order and drops duplicates.
            for (HierPin endPin : createToArray) {
                HierInst<PinTemplate> hPinT = PinUtil.getBundlePin(endPin, true);//from Diff Pairs
                PinInstance pin = PinInstance.getPinInstance(hPinT, true);
                if (pin != null) {
                    HierPin hPin = new HierPin(hPinT.first, pin);
                    toSet.add(hPin);
                }

            }

            // Any transaction left open by an earlier session is closed first, so this bundle's
            // changes are grouped under Create Bundle. The transaction stays open through the
            // interactive session until returnEditedBundle or uninstall closes it.
            if (mTransaction != null) {
                mTransaction.close();
                mTransaction = null;
            }
            mTransaction = DbHistory.newDbTransaction(db, CreateBundleCommand);

            // Least common device path from the caller's lists, taken before already-bundled pins
            // are removed.
            mCommonPath = FixedFreePinSelection.deriveLeastCommonDevicePath(createFromArray, createToArray);

            // An empty path with no root means the fixed and free pins share no substrate, so
            // nothing is built.
            if (mCommonPath.isEmpty() && mCommonPath.getRoot() == null) {
                ALog.logWarn("There does not seem to be a common substrate joining the fixed and free pins.");
                return;
            }
            if (!mCommonPath.getDeviceTemplate().amIASubstrate()) {
                mCommonPath = mCommonPath.pathToSubstrate(); // must be on a substrate.
            }

            // Fixed pins already used by some bundle are collected. If there are any, the user
            // must choose Ignore Pins or start returns; on Ignore Pins they leave both the
            // caller's list and fromSet.
            HashSet<HierPin> alreadyBundledPins = new HashSet<HierPin>();
            for (HierPin pin : fromSet) {
                if (!Bundle.bundlesUsingHierPin(pin).isEmpty()) {
                    alreadyBundledPins.add(pin);
                }
            }

            if (!alreadyBundledPins.isEmpty()) {
                int choice = filterChoice(fromSet.size(), alreadyBundledPins.size());
                if (choice != 0) {
                    return;
                }
                createFromArray.removeAll(alreadyBundledPins);
                fromSet.removeAll(alreadyBundledPins);
            }

            // The wire count comes from the caller's fixed-pin list after that removal.
            int numWires = createFromArray.size();
            if (numWires == 0) {
                ALog.logWarn("Nothing to bundle");
                return;
            }
            // With no free pins and a path longer than one element, the bundle goes one level up,
            // to the parent path.
            if (createToArray.isEmpty() && mCommonPath.size() > 1) {
                mCommonPath = mCommonPath.getParent();
            }
            DeviceTemplate deviceTemplate = mCommonPath.getDeviceTemplate();

            // Pairs fixed and free pins and settles the fixed-side order; mActive and mActiveBak
            // are ready after this call.
            loadPreSchedConn(fromSet, toSet, deviceTemplate);


            // Defaults used when neither an edit snapshot nor a hint supplies a name or color.
            Color c = Color.orange;
            String name = "bundle.0";

            // When an edited bundle is re-created, the saved name and color from the snapshot are
            // reused unchanged.
            if (mMode.equals(UseMode.BeginEdit)||mMode.equals(UseMode.BeginEditOptPath)) {
                //in BeginEdit the color and name were already set when showing the gui
                //so use this.oldColor and this.oldName;
                c = this.oldColor;
                name = this.oldName;
            } else {
                if (this.mNameHint != null) {
                    name = this.mNameHint;
                }

                // Without a color hint, the first fixed pin with a personality lends its color;
                // orange stays if none has one.
                if (this.mColorHint == null) {
                    for (HierPin pin : createFromArray) {
                        if (pin.getPin().getPersonality() != null) {
                            c = pin.getPin().getPersonality().getColor();
                            break;
                        }
                    }
                } else {
                    c = this.mColorHint;
                }
            }

            // Clearance goes before width, matching makeABundle's parameter order; both come from
            // setConstraints, called earlier.
            mBundle = makeABundle(name, deviceTemplate.getKeyStr(), numWires, mWireClear, mWireWidth, AUtil.colorToString(c));

            if (mInterfaceHint != null) {
                mBundle.setInterface(mInterfaceHint);
                mInterfaceHint = null;
            }
            // oldAlgo is applied only while no algorithm is set, then cleared so it is used once.
            if (this.oldAlgo != null && mOptAlgorithm.isEmpty()) {
                mBundle.setAlignmentAlgo(this.oldAlgo);
                this.mOptAlgorithm = this.oldAlgo;
                this.oldAlgo = null;
            }
            // A saved path is restored with its width reset to bundleWidth(). The anchor moves to
            // its last point, converted to world coordinates, so the rubber band continues from
            // the old end.
            if (this.oldPath != null) {
                mBundle.setPath(this.oldPath);
                mBundle.getPath().setWidth(mBundle.bundleWidth());
                this.oldPath = null;
                this.mAnchor = mBundle.getPath().getLastPoint();
                AffineTransform t = this.getADevicePath().getTransform();
                this.mAnchor = this.mAnchor.transform(t);
                OrbitIO.getApp().refreshCurrentView(true);
            }
            // The active PortPairOpt's expansion moves onto the bundle, and the optimizer's own
            // value goes back to 1.0.
            PortPairOpt ppo = PortPairOpt.getActive(db);
            if (ppo != null) {
                mBundle.setFixedExpansion(ppo.getExpansion());
                ppo.setExpansion(1.0);
            }

            // A bundle rebuilt from an edit snapshot is marked DoingEdit, so returnEditedBundle
            // undoes both its creation and the earlier delete; fresh bundles take the requested
            // creation mode.
            if (mMode == UseMode.BeginEdit || mMode == UseMode.BeginEditOptPath) {
                mMode = UseMode.DoingEdit;
            } else {
                if (mode == UseMode.AutoCreate) {
                    mMode = UseMode.AutoCreate;
                } else {
                    mMode = UseMode.Create;
                }
            }

            // Switches the view into the bundle edit mode and binds the hot keys.
            this.start();
        }

        // Re-routes an existing bundle. Its wires, name, color, path, interface, algorithm and
        // wire sizes are saved, it is force-deleted, and start runs again as Create with the saved
        // pins and free-end optimization turned on.
        if (mode == UseMode.BeginEditOptPath) {  // optimize the path only
            mMode = UseMode.BeginEditOptPath;
            if (mTransaction != null) {
                mTransaction.close();
                mTransaction = null;
            }
            mTransaction = DbHistory.newDbTransaction(db, EditBundleCommand);

            mBundle = bundle;
            mBundle.setBreakoutStatus(Bundle.BreakoutStatus.Unknown);//for change route strategy
            // Uses the active optimizer or a fresh one and loads its A and B ports from the
            // bundle's connections in order. A connection without a B end adds nothing to toArray,
            // so that list can be shorter.
            PortPairOpt ppo = PortPairOpt.getActive(db);
            if (ppo == null) {
                ppo = new PortPairOpt();
            }
            ArrayList<HierPin> fromArray = new ArrayList<HierPin>();
            ArrayList<HierPin> toArray = new ArrayList<HierPin>();
            for (SchedConn sc : bundle.getSchedConn()) {
                fromArray.add(sc.getDPPA());
                if (sc.getDPPB() != null) {
                    toArray.add(sc.getDPPB());
                }
            }
            ppo.setAPorts(fromArray);
            ppo.setBPorts(toArray);
            ppo.setExpansion(bundle.getFixedExpansion());

            this.oldName = bundle.getName();
            this.oldColor = bundle.getColor();
            // The path is saved before the delete below; the Create pass restores it as the
            // starting route.
            this.oldPath = bundle.getPath().copy();
            this.oldAlgo= DiffPairFinder.getInitialDiffPairAlgo(db, bundle, optAlgos);
            this.mInterfaceHint = bundle.getInterface();
            this.mWireWidth = bundle.getWireWidth();
            this.mWireClear = bundle.getWireClr();

            this.mOptimizeFreeEndFlag = true;
            // forceDelete answers the dialog with Remove Nets without asking, so the free pins are
            // unhooked before the bundle is rebuilt.
            delete(null,bundle, false, true);
            // mMode is BeginEditOptPath here, so the Create pass reuses the snapshot and ends in
            // DoingEdit.
            start(bundle, fromArray, toArray, UseMode.Create);
        }

        // Edits contents in two steps. Here the bundle's fields are saved, the dialog is shown and
        // the bundle is deleted. A later Create call while mMode is still BeginEdit rebuilds it
        // from the saved name, color and path.
        if (mode == UseMode.BeginEdit) {
            //we can't use restart so use DbHistory
            mMode = UseMode.BeginEdit;
            if (mTransaction != null) {
                mTransaction.close();
                mTransaction = null;
            }
            mTransaction = DbHistory.newDbTransaction(db, EditBundleCommand);

            mBundle = bundle;
            mBundle.setBreakoutStatus(Bundle.BreakoutStatus.Unknown);//for change route strategy
            BundleCreationDlg bundleDlg = BundleCreationDlg.showMeOnTab(OrbitIO.getMainWindow(), 0, "Change Contents " + mBundle.getName(),mBundle.getKeyStr());
            // Registers a receiver so that dialog messages can end the edit while the mode is
            // still BeginEdit or DoingEdit.
            this.myMessageReceiver = new MyMessageReceiverFromBundleCreation();
            BundleCreationDlg.addLoadListener(this.myMessageReceiver);

            PortPairOpt ppo = PortPairOpt.getActive(db);
            if (ppo == null) {
                ppo = new PortPairOpt();
            }
            ArrayList<HierPin> fromArray = new ArrayList<HierPin>();
            ArrayList<HierPin> toArray = new ArrayList<HierPin>();
            for (SchedConn sc : bundle.getSchedConn()) {
                fromArray.add(sc.getDPPA());
                if (sc.getDPPB() != null) {
                    toArray.add(sc.getDPPB());
                }
            }
            ppo.setAPorts(fromArray);
            ppo.setBPorts(toArray);
            ppo.setExpansion(bundle.getFixedExpansion());

            this.oldName = bundle.getName();
            this.oldColor = bundle.getColor();
            this.oldPath = new APath(bundle.getPath());
            this.oldAlgo= DiffPairFinder.getInitialDiffPairAlgo(db, bundle, optAlgos);
            this.mInterfaceHint = bundle.getInterface();
            // Counts are refreshed while the bundle still exists, just before the forced delete.
            bundleDlg.updateCounts();
            delete(null, bundle, false, true);
        } else if (mode == UseMode.Optimize) {
            optimizeStateStart(bundle);
        }

    }

    public void editContents(String bundleKeyStr) {
        Bundle bundle = (Bundle) OrbitIO.getCurDb().getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle == null)
            return;

        this.editContents(bundle);
    }

    public void editContents(Bundle bundle) {

        // A zero or missing width or clearance falls back to 10 * 1000 = 10000 internal units
        // each, and the route angle is fixed at 45 degrees.
        long wireWidth = bundle != null && bundle.getWireWidth() != 0 ? bundle.getWireWidth(): 10 * 1000;
        long wireClr = bundle != null && bundle.getWireClr() != 0 ? bundle.getWireClr(): 10 * 1000;


        this.setConstraints(wireWidth, wireClr, Constraint.RouteAngle.FortyFive);

        this.start(bundle, null, null, UseMode.BeginEdit);
    }

    public void optimizeFreeEndPath(String bundleKeyStr) {
        Bundle bundle = (Bundle) OrbitIO.getCurDb().getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle == null)
            return;

        this.optimizeFreeEndPath(bundle);
    }

    /**
     * Same defaults as editContents, then re-routes the bundle through BeginEditOptPath.
     */
    public void optimizeFreeEndPath(Bundle bundle) {
        long wireWidth = bundle != null && bundle.getWireWidth() != 0 ? bundle.getWireWidth(): 10 * 1000;
        long wireClr = bundle != null && bundle.getWireClr() != 0 ? bundle.getWireClr(): 10 * 1000;


        this.setConstraints(wireWidth, wireClr, Constraint.RouteAngle.FortyFive);

        this.start(bundle, null, null, UseMode.BeginEditOptPath);
    }


    public void optimizeFreeEnd(String bundleKeyStr) {
        Bundle bundle = (Bundle) OrbitIO.getCurDb().getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle == null)
            return;
        this.optimizeFreeEnd(bundle);
    }

    /**
     * Same defaults as editContents. "x" sets mOptDescription, but optimizeStateStart then reads
     * mOptAlgorithm from the database and bundle without updating the description.
     */
    public void optimizeFreeEnd(Bundle bundle) {
        long wireWidth = bundle != null && bundle.getWireWidth() != 0 ? bundle.getWireWidth(): 10 * 1000;
        long wireClr = bundle != null && bundle.getWireClr() != 0 ? bundle.getWireClr(): 10 * 1000;


        this.setConstraints(wireWidth, wireClr, Constraint.RouteAngle.FortyFive);
        this.setOptAlgorithm("x");

        this.start(bundle, null, null, UseMode.Optimize);
    }

    /**
     * Reassigns the free ends of an existing bundle without interaction, inside its own Optimize
     * Free End transaction. The bundle's rake patterns are read back, free pins are matched, fixed
     * assignments are protected and the SchedConns rewritten. The loop would repeat while any free
     * rake point moved, but maxPass allows one pass. Nothing changes when the bundle has no
     * free-side pattern.
     */
    protected void optimizeStateStart(Bundle bundle) {
        Db db = OrbitIO.getCurDb();
        // separate transaction
        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, OptimizeBundleCommand)) {
            mMode = UseMode.Optimize;
            mBundle = bundle;
            this.mOptAlgorithm= DiffPairFinder.getInitialDiffPairAlgo(db, mBundle, optAlgos);
            loadPreSchedConnFromBundle();
            // true selects the fixed-side pattern and false the free side, here and in the related
            // calls below.
            mFromPattern = bundle.getRakePattern(true);
            mToPattern = bundle.getRakePattern(false);
            if (mToPattern == null || mToPattern.isEmpty())
                return;

            ArrayList<APoint2D> last = new ArrayList<>(mToPattern);
            int maxPass = 1;
            boolean gettingBetter = true;
            for (int pass = 0; gettingBetter && (pass < maxPass); pass++) {
                // Free pins are uncrossed and diff-pair matched. filterSchedConns takes wires with
                // fixed free pins out of mActive, and changeAfterOpt writes the rest back as new B
                // ports and connections.
                optimizeFreeEnd();
                filterSchedConns();
                changeAfterOpt();

                //set the rake points again with new path
                bundle.setRakePtsList(false, null);
                mToPattern = bundle.getRakePattern(false);

                // Progress means some free rake point, at an index below mActive's size, differs
                // from the previous pass.
                gettingBetter = false;
                int size = mActive.size();
                for (int i = 0; i < size; i++) {
                    if (!mToPattern.get(i).equals(last.get(i))) {
                        gettingBetter = true;
                        break;
                    }
                }

                last.clear();
                last.addAll(mToPattern);
            }


            // Both patterns are stored, the bundles fixed up and the swap update run before the
            // view refresh; the singleton is then cleared.
            bundle.setRakePts(mFromPattern, mToPattern);

            Bundle.fixUpBundles(bundle.getDb());

            Bundle.bundleChanged("optimize");

            BundleCommands.updateBundleAfterSwap(mBundle, true);
            OrbitIO.getApp().refreshCurrentView(true);
            theInteractiveBundleCreator = null;
        }
    }
    //Message Receiver from loadListener
    protected BundleCreationDlg.MessageReceiver myMessageReceiver = null;
    /**
     * Receives dialog stats. Once the singleton is gone the session is over and the message is
     * ignored; otherwise, in BeginEdit or DoingEdit, the edit is rolled back.
     */
    class MyMessageReceiverFromBundleCreation implements BundleCreationDlg.MessageReceiver {
        @Override
        public void stats(String data) {
            if (InteractiveBundleCreator.theInteractiveBundleCreator == null)
                return;
            if (mMode == UseMode.BeginEdit ||
                    mMode == UseMode.DoingEdit) {
                returnEditedBundle();//for commit or cancel button when running a loop
            }
        }
    }

    /**
     * Deletes every selected bundle. The first one asks the delete dialog, and later ones pass
     * rememberLast as true and reuse that answer. The bundles are collected into a set first, so
     * the loop does not iterate the selection while it is cleared.
     */
    public static void delete(){
        Selection s = Design.getSelection(OrbitIO.getCurDb());

        int i=0;
        Set<Bundle> toDelete = s.get(Bundle.class).stream().collect(Collectors.toSet());
        for(Bundle o : toDelete){
            delete(o, ++i > 1);
        s.clear();
        }
    }

    /**
     * Wraps one delete in its own Delete Bundle transaction. The route queue dialog, if any, gets
     * removeNotify first, and the view refreshes after the transaction closes.
     */
    public static void deleteWithTrans(Bundle bundle) {
        if(RouteQueueDlg.getLastDialog()!=null)
            RouteQueueDlg.getLastDialog().removeNotify();
        Db db = OrbitIO.getCurDb();
        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Delete Bundle")) {
            delete(bundle, false);
        }
        OrbitIO.getApp().refreshCurrentView(false);
    }
    public static void delete(Bundle bundle, boolean rememberLast) {
        delete(OrbitIO.getMainWindow(), bundle, rememberLast);
    }

    public static void delete(Window uiOwner, Bundle bundle, boolean rememberLast) {
        delete(uiOwner, bundle, rememberLast, false);
    }

    /**
     * Asks about free-side nets only when the first connection has a free device path; forceDelete
     * picks Remove Nets silently and stores it. Cancel, or closing the dialog, closes the creation
     * dialog and leaves the bundle. The command strings then remove the free nets if asked, the
     * contact pins, the route group's strategy and finally the bundle. The first two look the
     * bundle up by key, so they must come before deleteFromDb.
     */
    public static void delete(Window uiOwner, Bundle bundle, boolean rememberLast, boolean forceDelete) {

        Personality routeGroup = bundle.getRouteGroup();
        // Option 0 keeps nets, 1 removes them and 2 cancels; mDeleteOpt holds the text of the one
        // chosen.
        final String [ ] options= {"Keep Nets","Remove Nets","Cancel"};
        SchedConn sc = bundle.getNth(0);
        if (sc != null && sc.getDevicePathB() != null) {
            if (forceDelete) {
                mDeleteOpt = options[1];
                rememberLast = true;
            }

            String selOpt;
            if (!rememberLast) {
                final String msg = String.format(
                        "Would you like to remove the nets on the free pins of selected bundle(s) after deleting?");
                JOptionPane op = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE);
                op.setOptions(options);
                final JDialog dlg =op.createDialog(uiOwner, "Delete Bundles");
                dlg.setVisible(true);
                selOpt = (String)op.getValue();
                if (selOpt == null) {
                    // dialog closed without a choice
                    selOpt = options[2];
                }
            } else {
                selOpt = mDeleteOpt;
            }
            mDeleteOpt = selOpt;

            if (selOpt.equals(options[2])) {
                if (BundleCreationDlg.getCurrent() != null) {
                    UIUtil.closeWindow(BundleCreationDlg.getCurrent());
                }
                return;
            }
            //set the nets on the free pins to unused
            if (selOpt.equals(options[1])) {
                Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.commandSetFreePinsToUnused(\"%s\");", bundle.getKeyStr());
            }
        }

        Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.deletePotentialContacts(\"%s\");", bundle.getKeyStr());
        if(routeGroup!=null)
            Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.deleteStrategy (\"%s\")", routeGroup.getKeyStr());
        Cp.exec("com.velvevik.acl.db.std.Bundle.deleteFromDb(OrbitIO.getCurDb(), \"%s\");", bundle.getKeyStr());
        OrbitIO.getApp().refreshCurrentView(false);
    }

    /**
     * For every connection with a free device path and port, unhooks each pin externally connected
     * to the free pin and then the free pin itself; a missing bundle or pin template changes
     * nothing.
     */
    public static void commandSetFreePinsToUnused(String bundleKeyStr) {
        Bundle bundle = (Bundle) OrbitIO.getCurDb().getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle == null)
            return;

        for (SchedConn sc : bundle.getSchedConn()) {
            if (sc.getDevicePathB() == null)
                continue;
            if (sc.getHierPortB() == null)
                continue;

            PinTemplate pt = sc.getDPPB().getPinTemplate();
            if (pt != null) {
                PinInstance pi = (PinInstance) sc.getDPPB().second;
                for (PinInstance contact : pi.getExternallyConnected()) {
                    ConnectivityMgmt.unHookPin(contact.getDevice().getADevicePath(), contact.getPinTemplate());
                }
                ConnectivityMgmt.unHookPin(sc.getDevicePathB(), sc.getPortB().getPinTemplate());
            }
        }
    }

    /**
     * Collects the B pin templates of type CONTACT from every connection of the bundle's route
     * group whose B port is complete, then deletes them. Gathering into a set first avoids
     * deleting while iterating, and a shared contact is deleted only once.
     */
    public static void deletePotentialContacts(String bundleKeyStr) {
        Bundle bundle = (Bundle) OrbitIO.getCurDb().getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle == null)
            return;

        Personality routeGroup = bundle.getRouteGroup();
        if (routeGroup == null)
            return;

        HashSet<PinTemplate> toBeDeleted = new HashSet<PinTemplate>();
        for (SchedConn sc : routeGroup.getSchedConns()) {
            if (sc.getHierPortB().complete()) {
                PinTemplate contact = sc.getHierPortB().getPinTemplate();
                if (contact.getType().equals(PinTemplate.Type.CONTACT)) {
                    toBeDeleted.add(contact);
                }
            }
        }

        for (PinTemplate pt : toBeDeleted) {
            pt.deleteFromDb();
        }
    }

    /**
     * Closes the open transaction, then undoes one history step in BeginEdit and two in DoingEdit,
     * so the original bundle returns in either case. It then leaves the submode and resets mMode
     * to Unknown.
     */
    protected void returnEditedBundle() {
        DbHistory history = OrbitIO.getCurDb().getHistory();
        if(mTransaction !=null){
            mTransaction.close();
            mTransaction=null;
        }
        if (mMode == UseMode.BeginEdit) {
            history.undo();//for undo the deleting
        }
        if (mMode == UseMode.DoingEdit) {
            history.undo();//undo of addBundleToDb
            history.undo();//for undo the deleting
        }

        if(mParent!=null)
            mParent.endSubmode();

        OrbitIO.getApp().refreshCurrentView(false);
        mMode = UseMode.Unknown;
    }

    /**
     * Puts the view into an EditRouteMode bound to an instance path of the bundle's template. It
     * binds the hot keys, starts the bundle in that mode and moves focus to the canvas; mBundle
     * must be set first.
     */
    public void start() {

        DesignView2D v =(DesignView2D) OrbitIO.getCurView();
        EditRouteMode erm = new EditRouteMode();

        DevicePath dp = mBundle.getTemplate().getAnInstance().getADevicePath();
        erm.setBundle(dp);
        v.setMode(erm);

        mLastLoc = null;

        ci.show(((DesignView2D) OrbitIO.getCurView()));
        // add some hot keys to aid in the interactive bundle creation.
        this.createKeyBindings();

        erm.startBundle(this);
        v.getCanvas().requestFocus();

    }

    /**
     * Rebinds each recorded key stroke to "none" in the focused-window map of the current view;
     * with no view nothing changes.
     */
    protected void removeKeyBindings() {
        DesignView2D v2 = (DesignView2D) OrbitIO.getCurView();
        if (v2 == null)
            return;
        InputMap inputMap = v2.getInputMap(DesignView2D.WHEN_IN_FOCUSED_WINDOW);
        for (KeyStroke keyStroke : mMappedKeyStrokes) {
            inputMap.put(keyStroke, "none");
        }
    }

    /**
     * install keybindings for the interactive Bundle creator
     */
    protected void createKeyBindings() {
        DesignView2D v2 = ((DesignView2D) OrbitIO.getCurView());
        // Register the actions and bind them to hot keys.
        v2.getActionMap().put("toZoom", toZoom);
        bindKey("T", "toZoom", true);

        v2.getActionMap().put("allZoom", allZoom);
        bindKey("A", "allZoom", true);

        v2.getActionMap().put("fromZoom", fromZoom);
        bindKey("F", "fromZoom", true);

        v2.getActionMap().put("squish", changeCost);
        bindKey("S", "squish", true);

        v2.getActionMap().put("commit", commit);
        bindKey("E", "commit", true);

        v2.getActionMap().put("lock", lock);
        bindKey("L", "lock", true);

        v2.getActionMap().put("diff", changeDiffAlgorithm);
        bindKey("O", "diff", true);

        v2.getActionMap().put("simple", simpleToggle);
        bindKey("Q", "simple", true);

        v2.getActionMap().put("project", projectToggle);
        bindKey("W", "project", true);


    }

    /**
     * Zooms to the free pins' bounds with a 1.5 margin. A single point, zero wide and zero high,
     * is first grown by one micron in internal units so the zoom has an area.
     */
    protected Action toZoom = new AbstractAction() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent e) {
            DesignCanvas2D dv2d = ((DesignView2D) OrbitIO.getCurView()).getCanvas();
            ARect rc = InteractiveBundleCreator.this.getToRect();
            if (rc == null)
                return;
            if (rc.width() == 0 && rc.height() == 0) {
                long min = Design.micronToInternal(OrbitIO.getCurDb(), 1);
                rc.grow(min);
            }
            rc.expand(1.5);
            dv2d.zoomTo(rc);
        }
    };
    /**
     * Example: at index 13 the increment gives 14, which equals the array length, so the index
     * wraps to 0.
     */
    protected Action changeCost = new AbstractAction() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent e) {
            InteractiveBundleCreator.this.mCostDir++;
            if (InteractiveBundleCreator.this.mCostDir >= InteractiveBundleCreator.mXSquishCost.length) {
                InteractiveBundleCreator.this.mCostDir = 0;
            }
            InteractiveBundleCreator.this.mParent.repaintOverlay();
        }
    };

    /**
     * Turning the lock on takes a snapshot of the pins currently assigned as free ends. Turning it
     * off keeps the old set, which is ignored while unlocked. The candidates are filtered again in
     * both cases.
     */
    protected Action lock = new AbstractAction() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!InteractiveBundleCreator.this.mLock) {
                InteractiveBundleCreator.this.mLockSet.clear();
                for (PreSchedConn hpp : InteractiveBundleCreator.this.mActive) {
                    InteractiveBundleCreator.this.mLockSet.add(hpp.to.pin);
                }
            }
            InteractiveBundleCreator.this.mLock = !InteractiveBundleCreator.this.mLock;
            InteractiveBundleCreator.this.filterAvailableCandidates();
        }
    };
    /**
     * Steps to the next catalog algorithm, wrapping past the last. It drops mLastFreeSide so the
     * next match is computed with the new cost function.
     */
    protected Action changeDiffAlgorithm = new AbstractAction() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent e) {
            if (mBundle == null)
                return;
            String oa = mOptAlgorithm;
            int idx = DiffPairFinder.indexOfAlgo(optAlgos, oa);
            idx++;
            if (idx >= optAlgos.length) {
                idx = 0;
            }
            mOptAlgorithm = optAlgos[idx];
            mOptDescription = DiffPairFinder.costToFunction(mOptAlgorithm).getName();
            mLastFreeSide = null; // invalidate the past known state.
            showMessage();
            optimizeFreeEnd();
            InteractiveBundleCreator.this.mParent.repaintOverlay();
        }
    };

    protected Action simpleToggle = new AbstractAction() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent e) {
            mSimpleDraw = !mSimpleDraw;
            optimizeFreeEnd();
            InteractiveBundleCreator.this.mParent.repaintOverlay();
        }
    };

    protected Action projectToggle = new AbstractAction() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent e) {
            mProjectOutPoint = !mProjectOutPoint;
            optimizeFreeEnd();
            InteractiveBundleCreator.this.mParent.repaintOverlay();
        }
    };

    /**
     * Pauses the bundle monitor, places a final bend point at the last cursor location, sends the
     * "_ibr.commit()" command string and then resumes the monitor.
     */
    protected Action commit = new AbstractAction() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent e) {
            OrbitIO.getBundleMonitor().setActive(false);
            InteractiveBundleCreator.this.mouseClicked(1, mLastLoc);
            Cp.exec("_ibr.commit()");
            OrbitIO.getBundleMonitor().setActive(true);
        }
    };

    /**
     * Finishes the bundle in two loops, each capped at min(20, wires) + 1 passes. The first
     * rebuilds the fixed-side rake from mActiveBak's order and untangles until untangleStart
     * returns false. The second rebuilds the free-side rake and, with free-end optimization on,
     * rematches until no assigned free pin changes. Then the bundle is written to the database,
     * its algorithm becomes the database default and the session ends. Example: 5 wires allow up
     * to 6 passes per loop.
     */
    public void commit() {
        // With no bundle there is nothing to write: the singleton is cleared and the submode
        // ended.
        if (mBundle == null) {
            theInteractiveBundleCreator = null;
            if (mParent != null)
                mParent.endSubmode();
            return;
        }

        APoint2D lastCurLoc = null;
        if (mParent != null) {
            lastCurLoc = mParent.getCursorLoc() != null ? mParent.getCursorLoc() : null;
        }
        APoint2D lastBundleLoc = null;
        if (mBundle.getPath() != null) {
            lastBundleLoc = mBundle.getPath().getLastPoint();
        }
        // The cursor wins over the bundle's last point; with neither there is nothing to commit.
        APoint2D curLoc = lastCurLoc != null ? lastCurLoc : lastBundleLoc;
        if (curLoc == null)
            return;

        AffineTransform t = this.getADevicePath().getTransform();
        AffineTransform tI = ATransformUtil.inverse(t);
        // The cursor is in world coordinates and needs the inverse instance transform; the path
        // point is already bundle-local.
        APoint2D bundleLoc = lastCurLoc != null ? curLoc.transform(tI) : lastBundleLoc;

        int loop =0;
        this.mActive.clear();
        this.mActive.addAll(mActiveBak);

        int maxLoop = Math.min(20 , this.mActive.size());

        boolean reseq = true;
        while (loop <= maxLoop && reseq) {
            mFromCandidates.clear();
            for (PreSchedConn con : mActive) {
                mFromCandidates.add(con.from);
            }
            mFromPattern = BundleRakeUtil.deriveOptimizedPattern(mBundle, true, mFixedPinsLocs,
                    mFromCandidates, bundleLoc, this.getFromCenter());
            reseq = untangleStart();
            if (reseq && loop <= maxLoop)
                loop++;
        }

        loop=0; reseq =true;

        for (; loop <= maxLoop && reseq; loop++) {
            mFreePinsLocs.clear();
            mToFiltered.clear();
            for (PreSchedConn con : mActive) {
                if (con.to == null) {
                    continue;
                }
                mFreePinsLocs.add(con.to.loc);
                mToFiltered.add(con.to);
            }
            mToPattern = BundleRakeUtil.deriveOptimizedPattern(mBundle, false, mFreePinsLocs, mToFiltered, bundleLoc,
                    this.getToCenter());
            if (mOptimizeFreeEndFlag) {
                // Free pins before rematching, compared wire by wire with the result.
                ArrayList<AbstractPin> mBackup = new ArrayList<>();
                for (PreSchedConn p : mActive) {
                    mBackup.add(p.to);
                }
                findClosest();
                optimizeFreeEnd();

                ArrayList<AbstractPin> mNew = new ArrayList<>();
                for (PreSchedConn p : mActive) {
                    mNew.add(p.to);
                }

                // Wires with a null on either side are skipped. The loop reaches the end only when
                // every other wire kept the same pin object, and that stops the passes.
                int i = 0;
                for (; i < mBackup.size(); i++) {
                    if (mBackup.get(i) == null || mNew.get(i) == null)
                        continue;
                    if (mBackup.get(i).pin != mNew.get(i).pin)
                        break;
                }
                if (i == mBackup.size())
                    reseq = false;
            }
            else
                reseq=false;
        }


        this.addBundleToDb();



        // The chosen algorithm becomes the initial one for later bundles in this database.
        DiffPairFinder.setInitialDiffPairAlog(mBundle.getDb(), mBundle.getAlignmentAlgo());
        ci.hide();
        showDiffPairStatus(false); // clear the status bar
        BundleCreationDlg.resetStatus();
        InteractiveBundleCreator.theInteractiveBundleCreator = null;

        mParent.endSubmode();
    }

    /**
     * Shows the current algorithm description in the workspace status bar, or clears it.
     */
    protected void showDiffPairStatus(boolean show) {
        if (show) {
            OrbitIO.getApp().getWorkspace().setStatus(this.mOptDescription);
        } else {
            OrbitIO.getApp().getWorkspace().setStatus("");
        }
    }

    /**
     * Same as toZoom, but for the fixed pins.
     */
    protected Action fromZoom = new AbstractAction() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent e) {
            DesignCanvas2D dv2d = ((DesignView2D) OrbitIO.getCurView()).getCanvas();
            ARect rc = InteractiveBundleCreator.this.getFromRect();
            if (rc == null)
                return;
            if (rc.width() == 0 && rc.height() == 0) {
                long min = Design.micronToInternal(OrbitIO.getCurDb(), 1);
                rc.grow(min);
            }
            rc.expand(1.5);
            dv2d.zoomTo(rc);
        }
    };
    /**
     * Zooms to the union of free and fixed pin bounds with no extra margin; it returns when either
     * side has no bounds.
     */
    protected Action allZoom = new AbstractAction() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent e) {
            DesignCanvas2D dv2d = ((DesignView2D) OrbitIO.getCurView()).getCanvas();
            ARect rc1 = InteractiveBundleCreator.this.getToRect();
            if (rc1 == null)
                return;
            ARect rc2 = InteractiveBundleCreator.this.getFromRect();
            if (rc2 == null)
                return;
            rc1.expand(rc2);
            if (rc1.width() == 0 && rc1.height() == 0) {
                long min = Design.micronToInternal(OrbitIO.getCurDb(), 1);
                rc1.grow(min);
            }

            dv2d.zoomTo(rc1);
        }
    };

    /**
     * KeyStroke.getKeyStroke returns null for text it cannot parse, and that case only logs a
     * warning. global selects the focused-window input map, otherwise the ancestor-of-focused map;
     * every stroke bound is recorded for later removal.
     */
    public void bindKey(String key, String action, boolean global) {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(key);
        if (keyStroke == null) {
            ALog.logWarn("Invalid key stroke '%s' specified while attempting to bind key stroke" + "to action '%s'.", key, action);
            return;
        }
        DesignView2D v2 = (DesignView2D) OrbitIO.getCurView();
        InputMap inputMap = v2.getInputMap(global ? DesignView2D.WHEN_IN_FOCUSED_WINDOW : DesignView2D.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        inputMap.put(keyStroke, action);
        mMappedKeyStrokes.add(keyStroke);
    }

    /**
     * Bounds of the assigned free pins in world coordinates. The first assigned pin seeds the
     * rectangle before the rest expand it, and null is returned when there are no wires or none
     * has a free pin.
     */
    public ARect getToRect() {
        ARect r = new ARect();
        int i = 0;
        int size = mActive.size();
        if (size > 0) {
            for ( ; i < size; i++) {
                if (mActive.get(i).to != null) {
                    break;
                }
            }
            if (i == size)
                return null;

            r.setBounds(mActive.get(i).to.pin.getWorldBounds());
            for (PreSchedConn hpp : mActive) {
                if (hpp != null && hpp.to != null && hpp.to.pin != null)
                    r.expand(hpp.to.pin.getWorldBounds());
            }
        } else {
            return null;
        }
        return r;
    }

    /**
     * Converts a bundle-local point through the transform of an instance path taken relative to
     * the bundle's template.
     */
    protected APoint2D worldLocOnABundle(APoint2D p) {
        DevicePath dp = this.getADevicePath();
        dp = dp.getRelativePath(mBundle.getTemplate());
        AffineTransform t = dp.getTransform();

        return p.transform(t);
    }

    /**
     * Bounds of all fixed pins in world coordinates, seeded by the first, or null when there are
     * no wires.
     */
    public ARect getFromRect() {
        ARect r = new ARect();
        if (!mActive.isEmpty()) {
            r.setBounds(mActive.get(0).from.pin.getWorldBounds());
            for (PreSchedConn hpp : mActive) {
                r.expand(hpp.from.pin.getWorldBounds());
            }
        } else {
            return null;
        }
        return r;
    }


    /**
     * Folds commonParent over both lists, starting from null. It returns null, or the empty
     * rootless path unchanged, after logging; otherwise it returns a new DevicePath built from the
     * result.
     */
    public DevicePath deriveLeastCommonTemplate(List<HierPin> staticSet, List<HierPin> dynamicSet) {
        DevicePath common = null;
        for (HierPin dpp : staticSet) {
            common = dpp.getPath().commonParent(common);
        }
        for (HierPin dpp : dynamicSet) {
            common = dpp.getPath().commonParent(common);
        }

        if (common == null || (common.isEmpty() && common.getRoot() == null)) {
            ALog.logInfo("There is no common template");
        } else {
            common = new DevicePath(common);
        }

        return common;
    }

    /**
     * Builds one wire per connection in the bundle's order, relative to the bundle template;
     * previous wires are discarded.
     */
    protected void loadPreSchedConnFromBundle() {
        this.mActive.clear();
        for (SchedConn sc : mBundle.getSchedConn()) {
            PreSchedConn psc = new PreSchedConn(sc.getDPPA(), sc.getDPPB(), mBundle.getTemplate());
            mActive.add(psc);
        }
    }

    /**
     * Builds the planned wires in four steps. It pairs fixed pins with free pins reachable on
     * their nets and registers every free pin as a candidate. It then pairs each left-over fixed
     * pin with the first free pin still unused, and finally sorts by the fixed pins' spread.
     * Copying into LinkedHashSets keeps the caller's order.
     */
    protected void loadPreSchedConn(HashSet<HierPin> inFromSet, HashSet<HierPin> inToSet, DeviceTemplate common) {
        LinkedHashSet<HierPin> fromSet = new LinkedHashSet<HierPin>(inFromSet);
        LinkedHashSet<HierPin> toSet = new LinkedHashSet<HierPin>(inToSet);

        HashMap<HierPin, HierPin> originalMapping = new HashMap<HierPin, HierPin>();

        this.mFixedPinsLocs.clear();
        this.mFreePinsLocs.clear();
        this.mToFiltered.clear();
        this.mActive.clear();
        this.mActiveBak.clear();

        LinkedHashSet<HierPin> candidateTo = new LinkedHashSet<HierPin>();
        candidateTo.addAll(toSet);
        // A free pin on a fixed pin's net is claimed for it and leaves the pool. If several match,
        // the last one found becomes the mapping, but all of them leave the pool.
        for (HierPin from : fromSet) {
            for (HierPin candidate : (List<HierPin>) (List) NetMap.getConnectedDevicePathPorts(((PinInstance)from.second).getNet(), from.first)) {
                if (candidateTo.contains(candidate)) {
                    originalMapping.put(from, candidate);
                    candidateTo.remove(candidate);
                }
            }
        }

        //establish the set of availables pins.
        for (HierPin hp : toSet) {
            if (hp == null || hp.getPath() == null) {
                continue;
            }
            // Free pins are re-expressed relative to the common template; a null path means the
            // pin lies outside it, so it is logged and skipped.
            HierPin z = new HierPin(hp.getPath().getRelativePathFromAnchor(common), (PinInstance) hp.second);
            if (z.first == null) {
                ALog.logWarn("Found that pin %s is out of DeviceTemplate %s. Please check the physical connections of Wire/VIAs.\n", hp.getPin(),
                        common.getName());
                continue;
            }
            mToCandidates.add(new AbstractPin(z));
        }

        // The pool is refilled for the actual pairing. Example: fixed A, B, C and free X, Y, Z,
        // with only A's net reaching Y, give A-Y, then B-X and C-Z from the first pins still free.
        candidateTo.clear();
        candidateTo.addAll(toSet);
        for (HierPin from : fromSet) {
            HierPin to = originalMapping.get(from);

            if (to == null) {
                //No Diff Pair/Net Name matching, all available pins are candidates
                if (!candidateTo.isEmpty()) {
                    to = candidateTo.iterator().next();
                }
            }
            if (to != null) {
                candidateTo.remove(to);
            }

            HierPin f = new HierPin(from.getPath().getRelativePathFromAnchor(common), (PinInstance) from.second);
            HierPin t = null;
            // A free pin without an instance leaves the wire's free end empty.
            if (to != null && to.second != null) {
                t = new HierPin(to.getPath().getRelativePathFromAnchor(common), (PinInstance) to.second);
            }
            PreSchedConn psc = new PreSchedConn(f, t, common);
            mActiveBak.add(psc);
        }

        //If Bundle edit, use old order
        if (!mMode.equals(UseMode.BeginEdit) || this.mOptimizeFreeEndFlag)
        {
            // Sorting is skipped only for BeginEdit without free-end optimization. The spread of
            // the fixed pins along x and y decides the axis, and the mean compared with the device
            // center picks one of four directions for ActiveSorter.
            long lowestX = Long.MAX_VALUE;
            long highestX = Long.MIN_VALUE;
            long lowestY = Long.MAX_VALUE;
            long highestY = Long.MIN_VALUE;

            long sumX = 0 ;
            long sumY = 0 ;

            boolean horizontal = true; //so that left to right and up to down has priority

            for(PreSchedConn p: mActiveBak){
                long ptX = p.from.pin.getWorldLoc().getX(), ptY = p.from.pin.getWorldLoc().getY();
                lowestX = Math.min(lowestX,ptX); 	lowestY = Math.min(lowestY,ptY);
                highestX = Math.max(highestX,ptX); 	highestY = Math.max(highestY,ptY);

                sumX+= ptX;
                sumY+= ptY;

            }

            long skewX = highestX - lowestX;
            long skewY = highestY - lowestY;

            // Example: fixed pins spanning x 0 to 500 and y 0 to 100 give skewX 500 over skewY
            // 100, so horizontal is true; a tie makes it false.
            horizontal = skewX > skewY;

            // Integer mean of the fixed pin locations.
            APoint2D meanPt = new APoint2D(sumX/mActiveBak.size(), sumY/mActiveBak.size());
            //compare the direction

            ARect deviceBound = ((PinInstance) mActiveBak.get(0).from.pin.second).getDevice().getBounds();

            // Center of the first fixed pin's device bounds, the reference point for the direction
            // test.
            long midDevX = deviceBound.centerX() , midDevY = deviceBound.centerY();
            APoint2D midDevPt = new APoint2D(midDevX, midDevY);

            // The direction stays n unless one of three cases applies. A vertical spread with the
            // mean right of center gives e, a horizontal spread with a greater mean y gives s, and
            // a vertical spread with the mean left of center gives w.
            char dir = 'n';
            if(meanPt.getX()> midDevPt.getX() && skewY> skewX )//move to right
                dir = 'e';
            else if(meanPt.getY() > midDevPt.getY() && skewX > skewY )//move down
                dir = 's';
            else if(meanPt.getX() < midDevPt.getX() && skewY> skewX )//move to left
                dir = 'w';


            // Collections.sort is stable, so pairs that ActiveSorter treats as equal keep the
            // order they had after pairing.
            Collections.sort(mActiveBak, new ActiveSorter(horizontal,dir));
        }

        for (PreSchedConn p : mActiveBak) {
            this.mFixedPinsLocs.add(p.from.loc);
        }

        mActive.addAll(mActiveBak);
    }


    /**
     * Orders wires by their fixed pin's world location in four cases. n with a horizontal spread
     * sorts by ascending x, then descending y. e with a vertical spread sorts by descending y,
     * then descending x. s with a horizontal spread sorts by descending x, then ascending y, and w
     * with a vertical spread by ascending y, then ascending x. Any other combination compares as
     * equal.
     */
    private static class ActiveSorter implements Comparator<PreSchedConn> {
        boolean horiz = true;
        char dir = 'n'; //n(north) by default, else e(east), w(west) or s(south)
        public ActiveSorter(boolean horizontal, char direction) {
            this.horiz = horizontal;
            this.dir = direction;
        }
        @Override
        public int compare(PreSchedConn o1, PreSchedConn o2) {
            APoint2D pinLoc1 = o1.from.pin.getWorldLoc();
            APoint2D pinLoc2 = o2.from.pin.getWorldLoc();
            int x = 0;
            if(dir == 'n' && horiz){
                x = Long.compare(pinLoc1.getX(), pinLoc2.getX());
                if(x==0){
                    return Long.compare(pinLoc2.getY(), pinLoc1.getY());
                }
                return x;
            }
            else if(dir == 'e' && !horiz){
                x = Long.compare(pinLoc2.getY(), pinLoc1.getY());
                if(x==0){
                    return Long.compare(pinLoc2.getX(), pinLoc1.getX());
                }
                return x;
            }
            else if(dir == 's' && horiz){
                x = Long.compare(pinLoc2.getX(), pinLoc1.getX());
                if(x==0){
                    return Long.compare(pinLoc1.getY(), pinLoc2.getY());
                }
                return x;
            }
            else if(dir == 'w' && !horiz){
                x = Long.compare(pinLoc1.getY(), pinLoc2.getY());
                if(x==0){
                    return Long.compare(pinLoc1.getX(), pinLoc2.getX());
                }
                return x;
            }
            return x;
        }
    }
    /**
     * All dimensions are in internal units
     */
    public void setConstraints(long width, long clr, String ra) {
        setConstraints(width, clr, Constraint.RouteAngle.valueOf(ra));
    }


    protected long mWireWidth;
    protected long mWireClear;
    protected Constraint.RouteAngle mRouteAngle;

    /**
     * start reads the width and clearance when it builds the bundle.
     */
    public void setConstraints(long width, long clr, Constraint.RouteAngle ra) {
        this.mWireWidth = width;
        this.mWireClear = clr;
        this.mRouteAngle = ra;
    }

    protected String mOptAlgorithm="";
    /**
     * Also refreshes mOptDescription from DiffPairFinder.costToFunction.
     */
    public void setOptAlgorithm(String algorithm) {
        mOptAlgorithm = algorithm;
        this.mOptDescription = DiffPairFinder.costToFunction(mOptAlgorithm).getName();
    }

    /**
     * Context-menu items built by createOptionMenus during install; filterAvailableCandidates and
     * paintOverlay read their states.
     */
    protected JCheckBoxMenuItem mSnap45Deg;
    protected JMenuItem mLayers;
    protected JCheckBoxMenuItem mOptimize;
    protected JCheckBoxMenuItem mUseOnlyUnused;
    protected JCheckBoxMenuItem mUseOnlyUnBundled;
    protected JCheckBoxMenuItem mShowHull;

    /**
     * Reads the Optimize Free End item, so createOptionMenus must have run.
     */
    protected boolean getOptimize() {
        return this.mOptimize.isSelected();
    }

    protected void setOptimize(boolean b) {
        this.mOptimize.setSelected(b);
    }

    /**
     * Builds the option items: layer selection, 45-degree snapping, free-end optimization saved
     * back through BundleCreationDlg, and three filters that each filter the candidates again.
     * Unbundled-only, hull and snapping start on, unused-only starts off, and optimization follows
     * the current flag.
     */
    protected void createOptionMenus() {
        // The dialog opens with the current layers preselected; the list is replaced only when the
        // user confirms.
        mLayers = new JMenuItem(new AbstractAction("Select layers...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                HashSet<Layer> preSelected = new HashSet<Layer>();
                preSelected.addAll(mLayerList);

                LayerSelectorDlg layerDialog = LayerSelectorDlg.showMe(OrbitIO.getCurView(),BundleCreationDlg.getSubstrate(), preSelected);
                if(layerDialog.getUserOked()){
                    mLayerList.clear();
                    layerDialog.getSelected().stream().forEach(l -> mLayerList.add(l));
                }
            }
        });
        mSnap45Deg = new JCheckBoxMenuItem(new AbstractAction("Snap 45 Degree") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (mSnap45Deg.isSelected()) {
                    constrainAngle45();
                } else {
                    constrainAngleAny();
                }
            }
        });
        mOptimize = new JCheckBoxMenuItem(new AbstractAction("Optimize Free End") {
            @Override
            public void actionPerformed(ActionEvent e) {
                mOptimizeFreeEndFlag= mOptimize.isSelected();
                BundleCreationDlg.setOptimizeFreeEnd(OrbitIO.getCurDb(), mOptimizeFreeEndFlag);
            }
        });
        mUseOnlyUnused = new JCheckBoxMenuItem(new AbstractAction("Optimize to Unconnected Pins Only") {
            @Override
            public void actionPerformed(ActionEvent e) {
                filterAvailableCandidates();
            }
        });
        mUseOnlyUnBundled = new JCheckBoxMenuItem(new AbstractAction("Optimize to UnBundled Pins Only") {
            @Override
            public void actionPerformed(ActionEvent e) {
                filterAvailableCandidates();
            }
        });
        mShowHull = new JCheckBoxMenuItem(new AbstractAction("Show Dynamic Hull") {
            @Override
            public void actionPerformed(ActionEvent e) {
                filterAvailableCandidates();
            }
        });

        mUseOnlyUnBundled.setSelected(true);
        mOptimize.setSelected(mOptimizeFreeEndFlag);
        mShowHull.setSelected(true);

        mSnap45Deg.setSelected(true);

    }

    /**
     * An instance path of the bundle's template. Its transform maps bundle-local points to world
     * coordinates, and its inverse maps the cursor back.
     */
    protected DevicePath getADevicePath() {
        return mBundle.getTemplate().getAnInstance().getADevicePath();
    }

    /**
     * Folds the path back to the cursor when it sits on an earlier segment; without a cursor
     * location nothing happens.
     */
    protected void foldBack() {

        APoint2D curLoc;
        curLoc = this.mParent.getCursorLoc();
        if (curLoc == null)
            return;

        foldBack(curLoc);
    }

    /**
     * Tests path polygons 0 through getSize() - 2 against the cursor in bundle-local coordinates.
     * A hit on polygon i keeps the first i + 1 points and moves the anchor to the new last point
     * in world coordinates. Example: on a 4-point path, a cursor inside polygon 1 sends
     * undoSegment with 2, which removes 2 points.
     */
    protected void foldBack(APoint2D curPt) {
        if (mBundle == null || mBundle.getTemplate() == null) {
            return;
        }

        APath p = mBundle.getPath();
        AffineTransform t = this.getADevicePath().getTransform();
        AffineTransform tI = ATransformUtil.inverse(t);

        curPt = curPt.transform(tI);

        for (int i=0;i<p.getSize()-1;i++) {
            APolygon poly = p.getPoly(i);
            if (poly.pointInside(curPt)) {
                Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.undoSegment(\"%s\", %d);",
                        mBundle.getKeyStr(),i+1);
                mAnchor=mBundle.getPath().getLastPoint();
                mAnchor=mAnchor.transform(t);
            }
        }
    }

    /**
     * Remembers the prior view mode, attaches to the edit mode, builds the menus and snaps to 45
     * degrees; the result is false when every free candidate was filtered out.
     */
    @Override
    public boolean install(EditRouteMode erm) {
        DesignView2D v = (DesignView2D) OrbitIO.getCurView();
        oldViewMode = v.getPriorMode();
        this.mParent = erm;
        mAnchor = null;
        createOptionMenus();
        this.constrainAngle45();

        return filterAvailableCandidates();
    }

    /**
     * Cancels a creation still in progress, removes the key bindings, closes the transaction,
     * clears the status and lets the parent uninstall. The prior view mode is restored only when
     * no creation had to be cancelled.
     */
    @Override
    public void uninstall() {
        if (uninstallingNow) {
            return;
        }
        uninstallingNow = true;
        boolean inTheMiddleOfBundleCreation = false;
        if (InteractiveBundleCreator.theInteractiveBundleCreator != null) {
            theInteractiveBundleCreator.cancelCreatingBundle();
            inTheMiddleOfBundleCreation=true;
        }
        removeKeyBindings();
        Db db = OrbitIO.getCurDb();
        if (db != null && mTransaction != null) {
            mTransaction.close();
            mTransaction = null;
        }


        ci.hide();
        showDiffPairStatus(false); // clear the status bar
        super.uninstall();
        if (oldViewMode != null) {
            DesignView2D v = (DesignView2D) OrbitIO.getCurView();
            if(!inTheMiddleOfBundleCreation)
                v.setMode(oldViewMode);
        }
        uninstallingNow = false;
    }

    /**
     * Built once and cached, so later option changes act on the same item objects.
     */
    @Override
    public LinkedList<Component> getContextMenu(Point loc) {
        if (mContextMenu == null) {
            mContextMenu = new LinkedList<Component>();
            mContextMenu.add(new JSeparator());
            mContextMenu.add(mLayers);

            mContextMenu.add(mSnap45Deg);
            mContextMenu.add(mOptimize);
            mContextMenu.add(mUseOnlyUnused);
            mContextMenu.add(mUseOnlyUnBundled);
            mContextMenu.add(new JSeparator());
            mContextMenu.add(mShowHull);
            mContextMenu.add(new JSeparator());

            mContextMenu.add(BundleRakeUI.getRakePatternMenu(this, true));
            mContextMenu.add(BundleRakeUI.getRakePatternMenu(this, false));

            // Adds the final bend point at the last cursor location, sends the commit command
            // string and then unsets "_ibr".
            mContextMenu.add(new JMenuItem(new AbstractAction("End & Commit Bundle") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    InteractiveBundleCreator.this.mouseClicked(1, mLastLoc);
                    Cp.exec("_ibr.commit()");
                    Cp.exec("unset(\"_ibr\");");
                }
            }));
            mContextMenu.add(new JSeparator());
            // Removes every bend point by passing -1. The anchor may then be null, so it is
            // converted to world coordinates only when present.
            mContextMenu.add(new JMenuItem(new AbstractAction("Restart") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.undoSegment(\"%s\", %d);",
                            mBundle.getKeyStr(),-1);
                    mAnchor=mBundle.getPath().getLastPoint();
                    mRestart = true;
                    if(mAnchor!=null){
                        mAnchor=mAnchor.transform(InteractiveBundleCreator.this.getADevicePath().getTransform());
                    }
                    OrbitIO.getApp().refreshCurrentView(true);
                }
            }));
            mContextMenu.add(new JMenuItem(new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cancelCreatingBundle();
                }
            }));

        }

        return mContextMenu;
    }

    /**
     * Ends the session without keeping the new bundle. The singleton is cleared and the bundle
     * under construction is deleted through a command string. returnEditedBundle then rolls back
     * any edit-mode steps, and the submode ends.
     */
    public void cancelCreatingBundle() {

        ci.hide();
        showDiffPairStatus(false); // clear the status bar

        InteractiveBundleCreator.theInteractiveBundleCreator = null;
        if(mBundle!=null && mBundle.getTemplate()!=null && OrbitIO.getCurDb()!=null) {
            Cp.exec("%s.deleteFromDb();", CpHelper.getObjCmdStr(mBundle));
            returnEditedBundle();
        }

        mParent.endSubmode();
        OrbitIO.getApp().refreshCurrentView(true);
    }

    /**
     * While the context popup is open the cursor is passed through untouched. Otherwise the point
     * is snapped, kept as mLastLoc, the overlay repainted and the update timer restarted.
     * Fold-back uses the unsnapped point so it follows the real cursor.
     */
    @Override
    public APoint2D mouseMoved(APoint2D oldLoc, APoint2D newLoc) {
        AbstractViewMode.ContextMenu cm = this.mParent.getContextPopUp();
        if (cm != null) {
            return newLoc;
        }

        APoint2D preSnap = new APoint2D(newLoc);
        newLoc = snap(newLoc);
        mLastLoc = new APoint2D(newLoc);
        this.mParent.repaintOverlay();

        this.scheduleUpdate();
        this.ci.hide();

        this.foldBack(preSnap);//fold back when cursor moved on bendpoint

        return newLoc;
    }

    /**
     * Only button 1 acts: the snapped point becomes the anchor and a bend point. getAnchor reads
     * the path, so it is null only before the first point, and that first click also seeds
     * mLastLoc.
     */
    @Override
    public APoint2D mouseClicked(int button, APoint2D location) {
        location = snap(location);

        if (button == 1) {
            mAnchor = location;
            if (getAnchor() == null) {
                mLastLoc = new APoint2D(location);
                this.createSegment(location);
            } else {
                this.createSegment(location);
            }
        }
        return location;
    }


    /**
     * Last snapped cursor location in world coordinates; commit and the End & Commit item place
     * the final bend point here.
     */
    protected APoint2D mLastLoc = null;
    protected ACanvasInfo ci = new ACanvasInfo();
    protected ALine mDynamicLine = new ALine();

    /**
     * Create a bundle on the given template (valid only at creation)
     * @param name Name of the Bundle
     * @param templateKeyStr DeviceTemplate of the Bundle
     * @param numWires Number of wires in the Bundle
     * @param clr Wire Clearance in Bundle
     * @param width Wire Width in Bundle
     * @param colorString Color of the Bundle
     * @return the Bundle created
     */
    public static Bundle makeABundle(String name, String templateKeyStr, int numWires, long clr, long width, String colorString) {
        // The path width is read from bundleWidth() after the wire count, clearance and width are
        // set; colorString is parsed back with AUtil.colorFromString.
        Bundle b = Bundle.createBundle(OrbitIO.getCurDb(), name, templateKeyStr);
        b.setNumWires(numWires);
        b.setWireClr(clr);
        b.setWireWidth(width);
        b.getPath().setWidth(b.bundleWidth());
        b.setColor(AUtil.colorFromString(colorString));
        b.setRakeVersions("2.0");
        b.setOptimizedPattern(true);
        return b;
    }

    /**
     * Keeps free ends that are fixed in the database. Wires whose stored free pin is fixed leave
     * mActive. The non-fixed free pin that the matcher had given such a wire is handed, in order,
     * to the remaining wire that took the fixed pin. Example: stored A1-B1 with B1 fixed and a
     * match of A1-B2 and A2-B1 end with A1 out of mActive and A2 given B2, and changeAfterOpt then
     * leaves A1-B1 as it was.
     */
    private void filterSchedConns() {
        ArrayList<PinInstance> fixedPropsA = new ArrayList<>();
        ArrayList<PinInstance> fixedPropsB = new ArrayList<>();
        ArrayList<AbstractPin> reassignA = new ArrayList<>();
        ArrayList<AbstractPin> reassignB = new ArrayList<>();
        ArrayList<PreSchedConn> mToDelete = new ArrayList<>();
        for (SchedConn sc : mBundle.getSchedConn()) {
            PinInstance pinB = sc.getDPPB().getPin();
            if (!pinB.fixed())
                continue;

            fixedPropsB.add(pinB);
            fixedPropsA.add(sc.getDPPA().getPin());
        }
        for (PinInstance pinA : fixedPropsA) {
            for (PreSchedConn psc : mActive) {
                if (((Object) psc.from.pin.getPin()).equals(pinA)) {
                    PinInstance pinB = psc.to.pin.getPin();
                    if (!pinB.fixed())
                        reassignB.add(psc.to);
                    break;
                }
            }
        }
        for (PreSchedConn psc : mActive) {
            for (PinInstance pinA : fixedPropsA) {
                if (((Object) psc.from.pin.getPin()).equals(pinA)) {
                    mToDelete.add(psc);
                    break;
                }
            }
        }

        for (PreSchedConn psc : mToDelete) {
            mActive.remove(psc);
        }
        for (PinInstance pinB : fixedPropsB) {
            for (PreSchedConn psc : mActive) {
                if (((Object) psc.to.pin.getPin()).equals(pinB)) {
                    reassignA.add(psc.from);
                }
            }
        }
        int index = 0;
        for (AbstractPin absPinA : reassignA) {
            for (PreSchedConn psc : mActive) {
                if (((Object) psc.from).equals(absPinA)) {
                    psc.to = reassignB.get(index++);
                    break;
                }
            }
        }

    }

    /**
     * Rewrites each stored connection whose fixed pin is still in mActive with its new free pin,
     * relative to the bundle template. Each is loaded into a connection factory, and all are
     * connected at the end; connections with no match or no free pin are logged and kept.
     */
    public void changeAfterOpt() {
        PinPairConnectionFactory cf = new PinPairConnectionFactory();
        cf.setBaseName(mBundle.getName() + "_");
        cf.setConnectTemplate(mBundle.getTemplate());

        for (SchedConn sc : mBundle.getSchedConn()) {
            HierPin from = sc.getDPPA();
            boolean found = false;
            for (PreSchedConn psc : mActive) {
                if (psc.from.pin.equals(from)) {
                    if (psc.to != null) {
                        sc.setPortB(psc.to.pin.getPath().getRelativePathFromAnchor(mBundle.getTemplate()),
                                ((PinInstance) psc.to.pin.second).getPinTemplate().getFirstPortTemplate());
                        cf.load(sc);
                        found = true;
                    }
                    break;
                }
            }
            if (found == false) {
                ALog.logInfo("not optimized from pin " + sc.getDPPA().getSecond().getName() + " to "
                        + sc.getDPPB().getSecond().getName());
            }
        }
        cf.connect();
    }

    /**
     * Writes the session into the bundle. It sets the layers, then one SchedConn per mActive wire
     * in order, with a free end where one is assigned. It then adds the connections, status,
     * algorithm and floorplan pins, runs fix-up and the swap update, and stores the rake patterns
     * last. Outside AutoCreate the interface floorplan pins are removed before connecting and
     * re-added from the new free pins afterwards.
     */
    public void addBundleToDb() {
        if (mBundle == null)
            return;
        mBundle.clearLayers();
        for(Layer l : mLayerList){
            mBundle.addLayer(l);
        }

        mBundle.removeSchedConns();
        int i = 0;
        PinPairConnectionFactory cf = new PinPairConnectionFactory();
        cf.setBaseName(mBundle.getName() + "_");
        // The sched conn ports actually were led by a fixed HierPort and
        // will connect via contacts if needed to any free hier port.

        DeviceTemplate bundleDevT = mBundle.getTemplate();
        cf.setConnectTemplate(bundleDevT);
        for (PreSchedConn psc : mActive) {
            DevicePath fromRelPath = psc.from.pin.getPath().getRelativePathFromAnchor(bundleDevT);
            PinTemplate fromPinT = ((PinInstance) psc.from.pin.second).getPinTemplate();
            SchedConn sc = SchedConn.create(mBundle, fromRelPath, fromPinT.getFirstPortTemplate(), null, null);
            if (psc.to != null) {
                DevicePath toRelPath = psc.to.pin.getPath().getRelativePathFromAnchor(bundleDevT);
                PinTemplate toPinT = ((PinInstance) psc.to.pin.second).getPinTemplate();
                sc.setPortB(toRelPath, toPinT.getFirstPortTemplate());
            }

            // Position i records the order, so connection i lines up with rake point i of the
            // patterns saved below.
            Bundle.setInOrder(sc, i);
            cf.load(sc);
            i++;
        }
        if (!mMode.equals(UseMode.AutoCreate)) {
            removeFloorplanPins(mBundle);
        }

        cf.setIsVerifyContactSync(isVerifyContactSync);
        cf.connect();
        mBundle.setBreakoutStatus(Bundle.BreakoutStatus.Assigned);
        mBundle.setAlignmentAlgo(mOptAlgorithm);
        if (!mMode.equals(UseMode.AutoCreate))
            setFloorplanPinsToFreePins(mBundle);

        mBundle.update();

        // fixUpBundle returns how many connections it dropped; any drop is only logged.
        int badCount = Bundle.fixUpBundle(mBundle);
        if (badCount > 0) {
            ALog.logWarn("Some connections were removed.");
        }

        BundleCommands.updateBundleAfterSwap(mBundle, true);

        mBundle.setRakePts(mFromPattern, mToPattern);//now save the patterns
    }

    /**
     * Key-string form for command strings; a missing bundle does nothing.
     */
    public static void removeFloorplanPins(Db db, String bundleKeyStr) {
        Bundle bundle = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle != null)
            removeFloorplanPins(bundle);
    }

    // Remove the pins from the interface floorplan of the free side.
    public static void removeFloorplanPins(Bundle bundle) {
        Interface intf = bundle.getInterface();
        if (intf == null) {
            return;
        }
        SchedConn aSchedConn = bundle.getNth(0);
        if (aSchedConn == null || aSchedConn.getPathB() == null) {
            return;
        }

        if (aSchedConn.getPathA() == aSchedConn.getPathB()) {
            return;//no fp is created
        }
        DeviceTemplate freeTemplate = aSchedConn.getDevicePathB().pathToSubstrate().getDeviceTemplate();
        Floorplan fp = intf.getFloorplan(freeTemplate, true);
        if (fp != null) {
            fp.removePins(false);
        }
    }

    // Add the free pins to the interface floorplan.
    public static void setFloorplanPinsToFreePins(Bundle bundle) {
        Interface intf = bundle.getInterface();
        if (intf == null) {
            return;
        }
        SchedConn aSchedConn = bundle.getNth(0);
        if (aSchedConn.getPathB() == null) {
            return;
        }

        DeviceTemplate freeTemplate = aSchedConn.getDevicePathB().pathToSubstrate().getDeviceTemplate();
        Floorplan fp = intf.getFloorplan(freeTemplate, false);
        if (fp != null) {
            for (SchedConn sc : bundle.getSchedConn()) {
                if (sc.getPathB() == null) {
                    continue;
                }
                DevicePath devicePath = sc.getPathB().getDevicePath();
                Device d = devicePath.getLast();
                if (d == null) {
                    d = freeTemplate.getAnInstance();
                }
                devicePath = devicePath.getRelativePathFromAnchor(freeTemplate);
                StoredPath relativePath = StoredPath.get(devicePath);
                PinTemplate pt = sc.getPortB().getPinTemplate();
                PinInstance pi = d.getPin(pt);
                if (!pi.isWireEnd()) {
                    fp.addPin(relativePath, pi);
                }
            }
        }
    }

    //first point UNDER the cursor is the anchor, then it is wherever the cursor was last
    @Override
    public boolean createSegment(APoint2D loc) {
        // Converts the click to bundle-local coordinates and ignores a point closer than a quarter
        // of the bundle width to the last bend point. Example: a bundle width of 400 ignores
        // clicks within 100 of the last point. Always returns true.
        AffineTransform t = this.getADevicePath().getTransform();
        AffineTransform tI = ATransformUtil.inverse(t);
        APoint2D o = loc.transform(tI);

        if(mBundle.getPath().getPointCount() > 0) {
            long dist = Math.abs(o.distance(mBundle.getPath().getLastPoint()));
            if (dist < 0.25 * mBundle.bundleWidth())
                return true;
        }

        Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.addSegment (\"%s\", %dL, %dL);", mBundle.getKeyStr(), o.getX(),
                o.getY());

        this.mParent.repaintView();

        return true;
    }

    /**
     * Adds one bend point, in bundle-local coordinates, to the bundle found by key; a missing
     * bundle does nothing.
     */
    public static void addSegment(String bundleKeyStr, long x, long y) {
        Db db = OrbitIO.getCurDb();
        Bundle bundle = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle != null) {
            bundle.addBundlePoint(x, y);
        }
    }

    protected Graphics2D mGraphics;

    /**
     * Recomputes and draws the whole preview on each repaint: the rubber band from the last bend
     * point to the cursor and both rake patterns for the current cursor. It also untangles the
     * fixed side, matches free pins when enabled, and draws the fixed and free lines, the hull and
     * the projected point. A bundle that has gone missing cancels the session, and the graphics
     * color and stroke are restored at the end.
     */
    @Override
    public void paintOverlay(Graphics2D g, Rectangle bounds) {
        if (mBundle == null || mBundle.getTemplate() == null) {
            this.cancelCreatingBundle();
            return;
        }

        APoint2D curLoc = this.mParent.getCursorLoc();
        if (curLoc == null)
            return;

        AffineTransform t = this.getADevicePath().getTransform();
        AffineTransform tI = ATransformUtil.inverse(t);
        APoint2D bundleLoc = curLoc.transform(tI);

        mGraphics = g;

        Color colorOld = g.getColor();
        Stroke strokeOld = g.getStroke();

        // Bundle width in screen pixels, so the rubber band is drawn as wide as the bundle.
        int screenWidth = mParent.getScreenLen(mBundle.bundleWidth());

        Stroke stroke = new BasicStroke(screenWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);

        g.setColor(mBundle.getColor());
        g.setStroke(stroke);

        APoint2D anchor = this.getAnchor();
        if (anchor != null)
            anchor = anchor.transform(this.getADevicePath().getTransform());
        if (anchor != null) {
            Point p1 = mParent.getScreenPoint(anchor);
            Point p2 = mParent.getScreenPoint(curLoc);
            Line2D line = new Line2D.Float(p1, p2);

            g.draw(line);
            // A round dot marks the anchor once the path has a bend, matching the round line join.
            if (mBundle.getPath().getPointCount() > 1) {
                g.fillOval(p1.x - screenWidth / 2, p1.y - screenWidth / 2, screenWidth, screenWidth);
            }
        }

        if (curLoc == null)
            return;

        // The lists are rebuilt from the current mActive order before both patterns are derived
        // for the cursor position.
        mFreePinsLocs.clear();
        mToFiltered.clear();
        mFromCandidates.clear();
        for (PreSchedConn con : mActive) {
            mFromCandidates.add(con.from);
            if (con.to == null) {
                continue;
            }
            mFreePinsLocs.add(con.to.loc);
            mToFiltered.add(con.to);
        }

        mFromPattern = BundleRakeUtil.deriveOptimizedPattern(mBundle, true, mFixedPinsLocs, mFromCandidates, bundleLoc, this.getFromCenter());
        mToPattern = BundleRakeUtil.deriveOptimizedPattern(mBundle, false, mFreePinsLocs, mToFiltered, bundleLoc, this.getToCenter());

        untangleStart();

        if (mOptimizeFreeEndFlag) {
            findClosest();
            optimizeFreeEnd();
        }

        drawFromSet(g);
        drawToSet(g);

        if (this.mShowHull.isSelected()) {
            drawToHull2(g);
        }

        // Shows the projected point as a translucent red dot half the bundle width across.
        if(mProjectOutPoint && mBundle.getPath().getPointCount() >0) {
            APoint2D lastPoint = mBundle.getPath().getLastPoint();
            lastPoint = lastPoint.transform(t);
            ALine p = new ALine(lastPoint, curLoc);
            p.extendEnds(this.getBundleProjectionLength());
            int r = mParent.getScreenLen(mBundle.bundleWidth()/2);
            Point p1 = mParent.getScreenPoint(curLoc), p2 = mParent.getScreenPoint(p.getP1());

            Line2D line = new Line2D.Float(p1, p2);

            g.setColor(new Color(0xff,0, 0,64));
            g.fillOval((int) line.getX2()-r/2,(int)line.getY2()-r/2,r,r);

        }

        g.setStroke(strokeOld);
        g.setPaintMode();
        g.setColor(colorOld);

    }

    /**
     * For each wire, takes the topmost net of the fixed pin and applies its name to that pin, with
     * the design template as the stopping point.
     */
    protected void setNets() {
        Db db = OrbitIO.getCurDb();
        DeviceTemplate stop = Design.getDesign(db);

        for (PreSchedConn psc : mActive) {
            HierPin dpp = psc.from.pin;
            Net n = NetMap.getTopmostNet(dpp.getNet(), dpp.getPath());
            HierPin endDPP = psc.from.pin;
            endDPP.getPin().setNetFromHereToTemplate(n.getName(), stop);
        }
    }

    /**
     * Anchor and start are bundle-local path points.
     */
    protected APoint2D getAnchor() {
        return mBundle.getPath().getLastPoint();
    }

    protected APoint2D getStart() {
        return mBundle.getPath().getFirstPoint();
    }

    //Removes the last bendpoint
    public static void undoSegment(String bundleKeyStr) {
        // The only remaining point is never removed.
        Db db = OrbitIO.getCurDb();
        Bundle bundle = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle != null) {
            APath path = bundle.getPath();
            if (path.getPointCount() == 0)
                return;
            if (path.getPointCount() > 1) {
                bundle.getPath().removeLast();
                OrbitIO.getApp().refreshCurrentView(true);
            }
        }
    }
    //keeps the first i bendpoints, -1 removes all of them
    public static void undoSegment(String bundleKeyStr, int i) {
        // Example: i = 2 on a 5-point path removes 3 points; an i at or above the count removes
        // none. With -1, removeAllPoints clears the path.
        Db db = OrbitIO.getCurDb();
        Bundle bundle = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle != null) {
            APath path = bundle.getPath();
            if (path.getPointCount() == 0)
                return;

            if (i == -1) {
                bundle.getPath().removeAllPoints();
            }
            if (path.getPointCount() > 1) {
                int numToRemove = path.getPointCount() - i;
                for (int j = 0; j < numToRemove; j++) {
                    bundle.getPath().removeLast();
                }
                OrbitIO.getApp().refreshCurrentView(true);
            }
        }
    }


    /**
     * Key-string form; a missing bundle does nothing.
     */
    public void untangleStart(String bundleKeyStr) {
        Bundle bundle = (Bundle) OrbitIO.getCurDb().getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle == null)
            return;

        this.untangleStart(bundle);
    }

    /**
     * Untangles the fixed side of an existing bundle inside an Untangle Start transaction. It
     * loads the bundle's wires, resets and rereads the fixed-side rake points, runs the uncrossing
     * passes, resets the points again and writes the new order back to the connections. The
     * singleton is then cleared.
     */
    public void untangleStart(Bundle bundle) {

        if (bundle == null)
            return;

        Db db = bundle.getDb();

        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, UntangleStartCommand)) {
            mBundle = bundle;
            loadPreSchedConnFromBundle();
            bundle.setRakePtsList(true, null);
            mFromPattern = bundle.getRakePattern(true);
            this.untangleStart();
            bundle.setRakePtsList(true, null);

            //move active to bundle
            moveActiveToSchedConn(bundle);

            OrbitIO.getApp().refreshCurrentView(true);
            theInteractiveBundleCreator = null;
        }
    }

    /**
     * Renumbers the bundle's connections to follow mActive's order. Each wire is matched to the
     * connection whose fixed pin instance is the same object, and the new position is passed in
     * command strings that use "_sc1".
     */
    protected void moveActiveToSchedConn(Bundle bundle) {
        int i =0;
        LinkedList<SchedConn> list  = new LinkedList<>(bundle.getSchedConn());

        for(PreSchedConn psc : mActive){
            for(SchedConn sc :list){
                if(sc.getDPPA().second==psc.from.pin.second){
                    Cp.exec("SchedConn _sc1 = OrbitIO.getCurDb().getByKeyStr(SchedConn.class, \"%s\");", sc.getKeyStr());
                    Cp.exec("Bundle.setInOrder(_sc1,  %d);", i++);
                    break;
                }
            }
        }
    }

    /**
     * Repeats reseq until two passes in a row count zero crossings, or the first pass counts zero.
     * The cap is one more pass than the smaller of the wire and rake counts. Returns false when
     * the first pass found no crossing or the cap was hit, and true when crossings were found and
     * then removed. Example: counts of 3, 0, 0 stop on the third pass and return true.
     */
    protected boolean untangleStart() {
        // renumber the sched conns such that the lines from their a ends to the rake do not cross.
        boolean gettingBetter = true;
        int lastx = -1;
        int thisx = 0;
        int pass = 0;
        int size = Math.min(mActive.size(), mFromPattern.size());
        int maxPass = size;
        boolean reseq = true;
        while (gettingBetter) { // only continue to try to fix it while it improves.
            thisx = this.reseq(true);
            if (lastx == -1) {
                if (thisx == 0) {
                    gettingBetter = false;
                    reseq = false;
                } else {
                    gettingBetter = true;
                }
            } else if (thisx >= lastx && thisx <= lastx) {
                if (thisx == 0) {
                    gettingBetter = false;
                }
            } else {
                gettingBetter = true;
            }
            lastx = thisx;
            if ((++pass) > maxPass) {
                reseq = false;
                break;
            }
        }
        // Diff-pair regrouping runs whatever the result of the passes above.
        if (mOptDiff) {
            optDiffPairOnRake();
            optDiffPairOnRake();//for now it's two-fold
        }
        return reseq;
    }

    //Just resequence the rake
    protected int reseq(boolean fixed) {
        int size = Math.min(mActive.size(), mFromPattern.size());

        DevicePath dp = getADevicePath();
        AffineTransform t = dp.getRelativePathFromAnchor(mBundle.getTemplate()).getTransform();
        int thisx = 0;
        for (int i = 0; i < size - 1; i++) {
            for (int j = i + 1; j < size; j++) {
                APoint2D iFrom = mActive.get(i).from.loc;
                APoint2D iTo = mFromPattern.get(i);
                iTo = iTo.transform(t);
                ALine lI = new ALine(iFrom, iTo);
                APoint2D jFrom = mActive.get(j).from.loc;
                APoint2D jTo = mFromPattern.get(j);
                jTo = jTo.transform(t);
                ALine lJ = new ALine(jFrom, jTo);
                if (lI.intersects(lJ)) {
                    PreSchedConn temp = mActive.get(i);
                    mActive.set(i, mActive.get(j));
                    mActive.set(j, temp);
                    thisx++;//numCrosses!

                }
            }
        }
        return thisx;
    }

    /**
     * Moves entry i to position j and shifts the entries between them by one. Example on a, b, c,
     * d: moveActive(3, 1) gives a, d, b, c, and moveActive(0, 2) gives b, c, a, d.
     */
    protected void moveActive(int i, int j) {
        if (i > j) { // move up the file
            PreSchedConn temp = mActive.get(i);
            for (int k = (i) - 1; k >= j; k--) {
                mActive.set(k + 1, mActive.get(k));
            }
            mActive.set(j, temp);
        } else // move down to the file
        {
            PreSchedConn temp = mActive.get(i);
            for (int k = i + 1; k <= j; k++) {
                mActive.set(k - 1, mActive.get(k));
            }
            mActive.set(j, temp);
        }
    }


    /**
     * Tries two ways to make the pair at i and j adjacent: move j to just after i, or i to just
     * before j. Each try is applied, scored by crossesToStart and undone. A try is skipped when
     * the wire it would displace belongs to a personality already processed. The lower count wins,
     * a tie goes to the first, and the result says whether a move was made. Example: a pair at 1
     * and 4 tries 4 to 2 and 1 to 3.
     */
    protected boolean fixThisOne(int i, int j, Personality pI, HashSet<Personality> processed) {

        int size = mActive.size();
        processed.add(pI);
        Long[] opt = new Long[4];
        opt[0] = null;
        opt[1] = null;
        if (i < size - 1) { // can move j up
            int k = i + 1;
            Personality pK = PersonalityMappingMgmt
                    .getConnectedPersonality(((PinInstance) mActive.get(k).from.pin.second).getNet(), mActive.get(k).from.pin.getPath());

            if (!processed.contains(pK)) {
                moveActive(j, k);
                opt[0] = this.crossesToStart();
                moveActive(k, j);
            }
        }
        if (j > 0) { // can move i down
            int k = j - 1;
            Personality pK = PersonalityMappingMgmt
                    .getConnectedPersonality(((PinInstance) mActive.get(k).from.pin.second).getNet(), mActive.get(k).from.pin.getPath());
            if (!processed.contains(pK)) {
                moveActive(i, k);
                opt[1] = this.crossesToStart();
                moveActive(k, i);
            }
        }

        Integer minOne = null;
        for (int m = 0; m < 2; m++) {
            if (opt[m] != null) {
                minOne = m;
                break;
            }
        }
        if (minOne != null) {
            Long val = opt[minOne];
            for (int m = 0; m < 2; m++) {
                if (opt[m] != null && opt[m] < val) {
                    minOne = m;
                    val = opt[m];
                }
            }
            if (minOne == 0) { // move up j to i_1
                int a = j;
                int b = i + 1;
                this.moveActive(a, b);
            } else if (minOne == 1) {
                int a = i;
                int b = j - 1;
                this.moveActive(a, b);
            }
            return true;
        }

        return false;
    }

    //find midpoints between the free ends of diffpairs
    protected ArrayList<APoint2D> getDiffPairFreeEndNaturalPoints() {

        ArrayList<APoint2D> pts = new ArrayList<APoint2D>();

        int size = Math.min(mActive.size(), mToPattern.size());

        HashSet<Personality> seen = new HashSet<Personality>();
        for (int i = 0; i < size; i++) {
            Personality pI = PersonalityMappingMgmt
                    .getConnectedPersonality(((PinInstance) mActive.get(i).from.pin.second).getNet(), mActive.get(i).from.pin.getPath());
            Boolean matchLength = (Boolean) Constraint.getValue(OrbitIO.getCurDb(), pI, Constraint.NET_MATCHLENGTH);

            if (seen.contains(pI) || matchLength == null || !matchLength)
                continue;
            seen.add(pI);
            for (int j = i + 0; j < size; j++) {
                Personality pJ = PersonalityMappingMgmt.getConnectedPersonality(((PinInstance) mActive.get(j).from.pin.second).getNet(),
                        mActive.get(j).from.pin.getPath());

                if (pI == pJ && mActive.get(i) != null && mActive.get(i).to != null) {
                    APoint2D pointi = mActive.get(i).to.loc;
                    APoint2D pointj = mActive.get(j).to.loc;
                    ALine l = new ALine(pointi, pointj);
                    pts.add(l.center());
                    break;
                }
            }
        }
        return pts;
    }


    /**
     * Finds every personality with the NET_MATCHLENGTH constraint set and locates its first and
     * last wire in mActive. When they are not adjacent, fixThisOne moves one next to the other.
     * The processed set is shared, so a pair already moved is not split again; personalities are
     * visited in HashSet order, which is unspecified. Example: a pair at 2 and 5 is fixed, and one
     * at 3 and 4 is left alone.
     */
    protected void optDiffPairOnRake() {

        int size = mActive.size();

        HashSet<Personality> toBeFixed = new HashSet<Personality>();
        HashSet<Personality> processed = new HashSet<Personality>();

        for (int i = 0; i < size; i++) {
            Personality pI = PersonalityMappingMgmt
                    .getConnectedPersonality(((PinInstance) mActive.get(i).from.pin.second).getNet(), mActive.get(i).from.pin.getPath());
            Boolean matchLength = (Boolean) Constraint.getValue(OrbitIO.getCurDb(), pI, Constraint.NET_MATCHLENGTH);
            if (matchLength == null || !matchLength)
                continue;
            if (toBeFixed.contains(pI))
                continue;
            toBeFixed.add(pI);
        }

        for (Personality pI : toBeFixed) {
            // is this a dirty pair?
            int i = -1;
            int j = -1;
            for (int m = 0; m < size; m++) {
                Personality pM = PersonalityMappingMgmt.getConnectedPersonality(((PinInstance) mActive.get(m).from.pin.second).getNet(),
                        mActive.get(m).from.pin.getPath());

                if (pM == pI) {
                    if (i == -1) {
                        i = m;
                    } else {
                        j = m;
                    }
                }
            }
            if (i == -1 || j == -1)
                continue;
            if (Math.abs(i - j) == 1)
                continue; // matched already.
            fixThisOne(i, j, pI, processed);
        }
    }

    /**
     * Counts crossing pairs of fixed-pin-to-rake lines without changing the order; rake points are
     * transformed with the instance path's full transform.
     */
    protected Long crossesToStart() {
        AffineTransform t = this.getADevicePath().getTransform();
        int size = Math.min(mActive.size(), mFromPattern.size());
        Long crosses = 0L;
        for (int i = 0; i<  size - 1; i++) {
            for (int j = i + 1; j < size; j++) {
                APoint2D iFrom = mActive.get(i).from.loc;
                APoint2D iTo = mFromPattern.get(i);
                iTo = iTo.transform(t);
                ALine lI = new ALine(iFrom, iTo);
                APoint2D jFrom = mActive.get(j).from.loc;
                APoint2D jTo = mFromPattern.get(j);
                jTo = jTo.transform(t);
                ALine lJ = new ALine(jFrom, jTo);
                if (lI.intersects(lJ)) {
                    crosses++;
                }
            }
        }
        return crosses;
    }

    /**
     * Rebuilds mFilteredToCandidates from all free candidates. Under lock only locked pins stay,
     * unused-only drops pins whose net is not unused and that have a substrate net, and
     * unbundled-only drops pins already in a bundle on this template. Returns true for a
     * single-sided bundle with no candidates at all, and false when candidates existed but none
     * survived.
     */
    protected boolean filterAvailableCandidates() {
        boolean useOnlyUnused = mUseOnlyUnused.isSelected();
        boolean useOnlyUnBundled = mUseOnlyUnBundled.isSelected();
        mFilteredToCandidates.clear();
        int unMappedCount = 0, unUsedCount = 0, bundledCount = 0;

        for (AbstractPin hpp : mToCandidates) {

            if (mLock && !mLockSet.contains(hpp.pin)) {
                continue;
            }

            Net netAtSubstrate = hpp.pin.getSubstrateNetOrNull();
            if (useOnlyUnused && !((PinInstance) hpp.pin.second).getNet().isUnused() && netAtSubstrate != null) {
                unUsedCount++;
                continue;
            }

            if (useOnlyUnBundled) {
                if(hpp.pin == null){
                    ALog.logInfo("");
                }
                if (Bundle.isHierPinInvolvedInBundleOnTemplate(hpp.pin, mBundle.getTemplate()) != null) {
                    bundledCount++;
                    continue;
                }
            }

            mFilteredToCandidates.add(hpp);
        }
        if (mToCandidates.isEmpty()) {
            // sometimes you start a bundle only at one side of the connection

            ALog.logInfo("Starting single sided bundle");
            return true;
        }
        // Logs how many candidates each rule removed whenever any was removed.
        if (mFilteredToCandidates.size() != mToCandidates.size()) {
            String buffer = "";
            if (unMappedCount > 0) {
                buffer += " " + unMappedCount + " ignored because they were not mapped.";
            }
            if (unUsedCount > 0) {
                buffer += " " + unUsedCount + " ignored because they were NetUnused.";
            }
            if (bundledCount > 0) {
                buffer += " " + bundledCount + " ignored because they were already in a bundle.";
            }

            ALog.logInfo("Of the original " + mToCandidates.size() + " free side pins" + buffer + " Leaving "
                    + mFilteredToCandidates.size() + " free pins.");
        }
        if (mFilteredToCandidates.isEmpty()) {
            ALog.logInfo("No available free pins");
            return false;
        }
        return true;
    }

    /**
     * Four bundle widths by default, or four times the span between the first and last free rake
     * points when there are two or more. Example: endpoints 3000 apart give 12000.
     */
    protected long getBundleProjectionLength() {
        long w = mBundle.bundleWidth() * 4; // default of 4 bundle widths.
        if (mToPattern != null && mToPattern.size() >= 2) {
            ALine l = new ALine(mToPattern.get(0), mToPattern.get(mToPattern.size() - 1)); // default of the direct line between all points.
            w = l.getLength() * 4;
        }
        return w;
    }

    /**
     * Assigns free pins to the first min(wires, free rake points) wires, using one of two
     * strategies chosen by useDiffPairFinder.
     */
    protected void findClosest() {
        AffineTransform t = this.getADevicePath().getRelativePathFromAnchor(mBundle.getTemplate()).getTransform();
        // start at the begining of the rake ends
        int size = Math.min(mActive.size(), mToPattern.size());
        if(useDiffPairFinder) {
            // The cursor, or the last bend point when there is no cursor, optionally projected
            // forward, is the reference point for DiffPairFinder.
            APoint2D curLoc = this.mParent != null && this.mParent.getCursorLoc() != null ? this.mParent.getCursorLoc() : mBundle
                    .getPath()
                    .getLastPoint();
            if (curLoc == null)
                return;
            if(mProjectOutPoint && mBundle.getPath().getPointCount() > 0) {
                AffineTransform t1 = this.getADevicePath().getTransform();
                APoint2D lastPoint = mBundle.getPath().getLastPoint();
                lastPoint = lastPoint.transform(t1);
                ALine p = new ALine(lastPoint, curLoc);
                p.extendEnds(this.getBundleProjectionLength());
                curLoc = p.getP1();
            }

            AffineTransform tJ = this.getADevicePath().getTransform();
            AffineTransform tI = ATransformUtil.inverse(tJ);
            // A cursor needs the inverse instance transform; the path's last point is already
            // bundle-local.
            APoint2D bundleLoc = this.mParent.getCursorLoc() != null ? curLoc.transform(tI) : mBundle.getPath().getLastPoint();
            APair<Integer, Integer> numPins = characterizeDiffPairs();
            DiffPairFinder.DistCostFunction costFunction = DiffPairFinder.costToFunction(mOptAlgorithm);
            ArrayList<APoint2D> pts = this.getDiffPairFreeEndNaturalPoints();

            // The finder gets the pair and single counts, the current squish factor, the cost
            // function and the natural points, and returns pairs and singles.
            mLastFreeSide = DiffPairFinder.find(bundleLoc, mFilteredToCandidates, numPins.first, numPins.second, mXSquishCost[mCostDir],
                    costFunction, pts);

            // Assignments are laid out singles first, then each pair on two consecutive wires.
            // Example: 2 singles and 1 pair fill wires 0 and 1 with the singles and wires 2 and 3
            // with the pair.
            for (int i = 0; i < size; i++) {
                mActive.get(i).to = null;
            }
            int i = 0;
            for (AbstractPin hp : mLastFreeSide.second) {
                mActive.get(i).to = hp;
                i++;
            }

            for (CandidatePairs cp : mLastFreeSide.first) {
                mActive.get(i).to = cp.first;
                i++;
                mActive.get(i).to = cp.second;
                i++;
            }
            return;
        }

        // Greedy strategy: each free rake point in order takes the nearest unused candidate,
        // scored by squished x distance plus y distance. A tie keeps the earlier candidate, and a
        // wire gets null when none is left.
        HashSet<AbstractPin> usedA = new HashSet<AbstractPin>();

        for (int i = 0; i < size; i++) {
            APoint2D p0 = mToPattern.get(i);
            p0 = p0.transform(t);// is a free side endpoint in device
            mActive.get(i).to = null; // assume no candidate found.
            Long bestDist = null;
            AbstractPin bestPin = null;
            for (AbstractPin hpp : mFilteredToCandidates) {
                if (usedA.contains(hpp)) { // only one-to-one mapping.
                    continue;
                }

                long xDist = Math.abs(p0.xDistance(hpp.loc));
                long yDist = Math.abs(p0.yDistance(hpp.loc));

                // the canidate with the closest match should be accepted
                // also the horizontal squish has been applied
                long dist = (long) (xDist * mXSquishCost[mCostDir]) + yDist;
                //pick the closest one
                if (bestPin == null) {
                    bestPin = hpp;
                    bestDist = dist;
                } else if (dist < bestDist) {
                    bestPin = hpp;
                    bestDist = dist;
                }
            }
            if (bestPin != null) {
                mActive.get(i).to = bestPin;
                usedA.add(bestPin);
            }
        }


    }

    /**
     * Counts same-personality pairs among wires with a free pin, greedily pairing each wire with
     * the next unpaired one that shares its non-null personality. It returns the pair count, with
     * the rest as singles. Example: six wires with personalities P, Q, P, R, Q and none give pairs
     * 0-2 and 1-4, so 2 pairs and 2 singles.
     */
    protected APair<Integer, Integer> characterizeDiffPairs() {

        int size = Math.min(mActive.size(), mToPattern.size());
        int numSingles = size;
        int numPairs = 0;
        HashSet<Integer> used = new HashSet<Integer>();

        for (int i = 0; i < size; i++) {
            if (mActive.get(i).to != null && !used.contains(i)) {
                Personality pI = PersonalityMappingMgmt.getConnectedPersonality(
                        ((PinInstance) mActive.get(i).from.pin.second).getNet(), mActive.get(i).from.pin.getPath());
                for (int j = i + 1; j < size; j++) {
                    if (mActive.get(j).to != null && !used.contains(j)) {
                        Personality pJ = PersonalityMappingMgmt.getConnectedPersonality(
                                ((PinInstance) mActive.get(j).from.pin.second).getNet(), mActive.get(j).from.pin.getPath());
                        if (pI != null && pJ != null && pI == pJ) {
                            used.add(i);
                            used.add(j);
                            numPairs++;
                            numSingles -= 2;
                            break;
                        }
                    }
                }
            }
        }
        return new APair<Integer, Integer>(numPairs, numSingles);
    }

    /**
     * Reorders the assigned free pins against the free rake points with LineUnCrosser so their
     * lines do not cross. Unless the cost function is MinCross, it then builds pseudo pins at each
     * rake point carrying the wire's personality and index. DiffPairFinder.diffPairMatch then
     * reassigns the free side from mLastFreeSide, which is computed first when missing.
     */
    protected void optimizeFreeEnd() {

        int size = Math.min(mActive.size(), mToPattern.size());


        ArrayList<AbstractPin> fixed = new ArrayList<AbstractPin>();

        DiffPairFinder.DistCostFunction costFunction = DiffPairFinder.costToFunction(mOptAlgorithm);
        LineUnCrosser<APoint2D, AbstractPin> lus = new LineUnCrosser<APoint2D, AbstractPin>();
        for (PreSchedConn psc : mActive) {
            fixed.add(psc.to);
        }
        // Rake points are used as they are, and pins are placed by their loc.
        ArrayList<AbstractPin> answer = lus.uncross(mToPattern, fixed, p1 -> p1, q -> q.loc);
        for (int i = 0; i < mActive.size() && i < answer.size(); i++) {
            mActive.get(i).to = answer.get(i);
        }
        if (costFunction instanceof DiffPairFinder.MinCross)
            return;//no need to rematch diffPairs

        fixed.clear();

        for (int i = 0; i < size; i++) {
            Personality p = null;
            if (mActive.get(i).to == null)
                continue;
            if (mToPattern.get(i) == null)
                continue;
            p = PersonalityMappingMgmt.getConnectedPersonality(((PinInstance) mActive.get(i).from.pin.second).getNet(),
                    mActive.get(i).from.pin.getPath());
            AbstractPin ap = new AbstractPin(mToPattern.get(i), p);
            fixed.add(ap);
            ap.index = i;
        }
        if (mLastFreeSide == null) {
            this.characterizeFreeEnd();
        }
        answer.clear();
        answer = DiffPairFinder.diffPairMatch(mLastFreeSide, fixed);
        if (!answer.isEmpty()) {
            int thisSize = Math.min(mActive.size(), answer.size());

            for (int i = 0; i < thisSize; i++) {
                mActive.get(i).to = answer.get(i);
            }
        }
    }

    /**
     * Recomputes mLastFreeSide from the free pins now assigned, with a squish factor of 1, then
     * lays them back out singles first and pairs after. The reference point is the last bend point
     * or, failing that, the cursor.
     */
    protected void characterizeFreeEnd() {
        AffineTransform t = this.getADevicePath().getRelativePathFromAnchor(mBundle.getTemplate()).getTransform();
        int size = mActive.size();

        APoint2D curLoc = mBundle.getPath().getLastPoint();
        if (curLoc == null) {
            curLoc = this.mParent.getCursorLoc();
            if (curLoc == null)
                return;
        }
        curLoc = curLoc.transform(t);
        if (curLoc == null)
            return;
        AffineTransform tJ = this.getADevicePath().getTransform();
        AffineTransform tI = ATransformUtil.inverse(tJ);
        APoint2D bundleLoc = curLoc.transform(tI);
        APair<Integer, Integer> numPins = characterizeDiffPairs();
        DiffPairFinder.DistCostFunction costFunction = DiffPairFinder.costToFunction(mOptAlgorithm);
        ArrayList<AbstractPin> freePins = new ArrayList<AbstractPin>();
        for (PreSchedConn ap : mActive) {
            freePins.add(ap.to);
        }

        ArrayList<APoint2D> pts = this.getDiffPairFreeEndNaturalPoints();
        mLastFreeSide = DiffPairFinder.find(bundleLoc, freePins, numPins.first, numPins.second, 1, costFunction, pts);

        for (int i = 0; i < size; i++) {
            mActive.get(i).to = null;
        }
        int i = 0;
        for (AbstractPin hp : mLastFreeSide.second) {
            mActive.get(i).to = hp;
            i++;
        }

        for (CandidatePairs cp : mLastFreeSide.first) {
            mActive.get(i).to = cp.first;
            i++;
            mActive.get(i).to = cp.second;
            i++;
        }
    }

    /**
     * Integer mean of the fixed-pin locations, or null with no wires. Example: x values of 100,
     * 200 and 400 give 233.
     */
    public APoint2D getFromCenter() {
        if (mActive != null && !mActive.isEmpty()) {
            long xSum = 0L;
            long ySum = 0L;
            for (PreSchedConn psc : mActive) {
                xSum += psc.from.loc.getX();
                ySum += psc.from.loc.getY();
            }
            return new APoint2D(xSum / mActive.size(), ySum / mActive.size());
        }
        return null;
    }

    /**
     * Sums the assigned free-pin locations and divides by the count of all wires; returns null
     * when there are no wires.
     */
    public APoint2D getToCenter() {
        if (mActive != null && !mActive.isEmpty()) {
            long xSum = 0L;
            long ySum = 0L;
            for (PreSchedConn psc : mActive) {
                if (psc.to != null && psc.to.loc != null) {
                    xSum += psc.to.loc.getX();
                    ySum += psc.to.loc.getY();
                }
            }
            return new APoint2D(xSum / mActive.size(), ySum / mActive.size());
        }
        return null;
    }

    /**
     * Returns full's parent when full is non-empty and ends at the bundle template, otherwise
     * appendedPath.
     */
    protected DevicePath makeFullPath(DevicePath full, DevicePath appendedPath) {
        if ((full.getDeviceTemplate() == mBundle.getTemplate()) && (!full.isEmpty()))
            return full.getParent();
        else
            return appendedPath;
    }

    /**
     * Draws, for each instance of the bundle template, a line from each fixed pin to its rake
     * point, up to the bundle's defined arity. The first wire is thick yellow, the rest thin in
     * personality color or blue, and thick red links join consecutive drawn rake points in drawing
     * order.
     */
    protected void drawFromSet(Graphics2D g) {
        BasicStroke stroke;
        Point p1, p2;
        Point prevPoint = null;
        int i = 0;
        if (mInstancesOfTemplate.isEmpty()) {
            for (DevicePath dp : mBundle.getTemplate().getHierarchicalInstances()) {
                mInstancesOfTemplate.add(dp);
            }
        }

        for (PreSchedConn psc : this.mActive) {
            if (i >= mBundle.getDefinedArity())
                break;
            if (i == 0) {
                stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g.setStroke(stroke);
                g.setColor(Color.YELLOW);
            } else {
                stroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g.setStroke(stroke);
                g.setColor(Color.BLUE);
                Personality pI = PersonalityMappingMgmt
                        .getConnectedPersonality(((PinInstance) mActive.get(i).from.pin.second).getNet(), mActive.get(i).from.pin.getPath());
                if (pI != null) {
                    g.setColor(pI.getColor());
                }
            }
            for (DevicePath dp : mInstancesOfTemplate) {
                APoint2D p = psc.from.loc;
                AffineTransform t = dp.getTransform();//get the transform from the sub substrate to the top.
                p = p.transform(t);
                p1 = mParent.getScreenPoint(p);
                APoint2D onPattern = mFromPattern.get(i);
                onPattern = onPattern.transform(dp.getTransform());
                p2 = mParent.getScreenPoint(onPattern);
                Line2D line = new Line2D.Float(p1, p2);
                g.draw(line);
                if (prevPoint != null) {
                    stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    Line2D fromLine = new Line2D.Float(p2, prevPoint);
                    g.setStroke(stroke);
                    g.setColor(Color.RED);
                    g.draw(fromLine);
                }
                prevPoint = p2;
            }
            i++;
        }
    }

    /**
     * Builds a hull from the assigned free pins, relative to the bundle template, and paints it in
     * the bundle color at alpha 128 once per template instance.
     */
    protected void drawToHull2(Graphics2D g) {
        HierPinHull hph = new HierPinHull();
        for (PreSchedConn psc : mActive) {
            if (psc.to == null) {
                continue;
            }

            HierPin hp = psc.to.pin;
            DevicePath relPath = hp.getPath().getRelativePathFromAnchor(mBundle.getTemplate());
            hph.add(new HierPinT(relPath, (PinInstance) hp.second));
        }
        Color bundleColor = mBundle.getColor();
        Color c = new Color(bundleColor.getRed(), bundleColor.getGreen(), bundleColor.getBlue(), 128);

        g.setColor(c);
        BasicStroke stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        g.setStroke(stroke);

        for (DevicePath dp : mBundle.getTemplate().getHierarchicalInstances()) {
            DevicePath relPath = dp.getRelativePath(mBundle.getTemplate());
            AffineTransform t = relPath.getTransform();
            DefaultViewDrawer.paintGeom(g, hph.getGeom(t), this.mParent.getView().getCanvas().getXForm(), true, false);

        }
    }

    /**
     * Hull of the corners of each assigned free pin's world bounds, filled in blue at 20 percent
     * opacity.
     */
    protected void drawToHull(Graphics2D g) {
        ArrayList<APoint2D> pts = new ArrayList<APoint2D>();
        for (PreSchedConn psc : mActive) {
            if (psc.to == null) {
                continue;
            }
            //find the hull of a set of port bounds.
            ARect r = psc.to.pin.getWorldBounds();
            if (r != null) {
                pts.add(r.getLL());
                pts.add(r.getUL());
                pts.add(r.getLR());
                pts.add(r.getUR());
            }
        }

        APolygon hull = APolygon.makePrettyHull(pts);
        if (hull != null) {
            Color c = new Color(0, 0, 1f, .2f);
            g.setColor(c);
            Polygon screenPoly = mParent.getScreenPolygon(hull);
            g.fillPolygon(screenPoly);
        }
    }

    /**
     * Draws a thick green line between the two pins of each pair in mLastFreeSide, for each
     * template instance; nothing is drawn before a free-side result exists.
     */
    protected void drawDiffPairs(Graphics2D g) {
        Point p1,p2;

        BasicStroke stroke;
        stroke = new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g.setStroke(stroke);
        g.setColor(Color.green);

        for (DevicePath dp : mInstancesOfTemplate) {
            DevicePath relPath = dp.getRelativePath(mBundle.getTemplate());
            AffineTransform t = relPath.getTransform();
            if (mLastFreeSide == null)
                continue;
            for (CandidatePairs cp : mLastFreeSide.first) {
                APoint2D pp = cp.first.loc;
                pp = pp.transform(t);
                APoint2D pn = cp.second.loc;
                pn = pn.transform(t);
                p1 = mParent.getScreenPoint(pp);
                p2 = mParent.getScreenPoint(pn);
                Line2D line = new Line2D.Float(p1, p2);
                g.draw(line);
            }
        }
    }

    /**
     * Draws the free side with pair highlighting, for each wire and instance. It draws a line from
     * the free pin to its rake point, green links between consecutive rake points, a magenta line
     * from the rake points' mean to the cursor, and an outline of the free pin in its personality
     * color. The mean ignores null rake points; if none are left nothing is drawn.
     */
    protected void drawComplexDiffPairs(Graphics2D g) {
        int size;
        long xSum, ySum;
        int i;
        BasicStroke stroke;
        Point p1, p2;
        Point prevPoint = null;
        xSum = 0;
        ySum = 0;
        i = 0;
        size = 0;
        if(mToPattern.isEmpty()) return;

        size = mToPattern.size();
        for (APoint2D pt : mToPattern) {
            if (pt == null) {
                size--;
                continue;
            }
            xSum += pt.getX();
            ySum += pt.getY();
        }

        if(size <= 0) return;

        final APoint2D midSeqBar = new APoint2D(xSum / size, ySum / size);
        for (PreSchedConn psc : this.mActive) {
            if (i >= mBundle.getDefinedArity())
                break;

            Personality pI = null;

            pI = PersonalityMappingMgmt
                    .getConnectedPersonality(((PinInstance) mActive.get(i).from.pin.second).getNet(), mActive.get(i).from.pin.getPath());
            if (i == 0) {
                stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g.setStroke(stroke);
                g.setColor(Color.YELLOW);
            } else {
                stroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g.setStroke(stroke);
                g.setColor(Color.BLUE);
                if (pI != null) {
                    g.setColor(pI.getColor());
                }
            }
            if (psc.to == null) {
                continue;
            }
            for (DevicePath dp : mInstancesOfTemplate) {
                APoint2D p = psc.to.loc;
                AffineTransform t = dp.getTransform();
                p = p.transform(t);
                p1 = mParent.getScreenPoint(p);

                if (i >= this.mToPattern.size())
                    break;
                APoint2D onPattern = this.mToPattern.get(i);
                if (onPattern == null)
                    break;
                onPattern = onPattern.transform(dp.getTransform());
                p2 = mParent.getScreenPoint(onPattern);
                Line2D line = new Line2D.Float(p1, p2);
                g.draw(line);
                if (prevPoint != null) {
                    stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    Line2D fromLine = new Line2D.Float(p2, prevPoint);
                    g.setStroke(stroke);
                    g.setColor(Color.GREEN);
                    g.draw(fromLine);
                }
                prevPoint = p2;
                Point midSeqBarScreenPt = this.mParent.getScreenPoint(midSeqBar.transform(dp.getTransform()));
                Point curPt = mParent.getScreenPoint(this.mParent.getCursorLoc());

                if (curPt != null && midSeqBarScreenPt!= null) {
                    stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    Line2D fromLine = new Line2D.Float(midSeqBarScreenPt, curPt);
                    g.setStroke(stroke);
                    g.setColor(Color.MAGENTA);
                    g.draw(fromLine);
                }
                if (pI != null) {
                    ARect r = psc.to.pin.getPinTemplate().getBounds();
                    DevicePath full = psc.to.pin.first; // these values are relative to
                    // their topmosts. Weirdly need to
                    // remove anchor use presentUser
                    if (full.isEmpty()) {
                        full = full.getDeviceTemplate().getPathToPresentUser();
                    }
                    AffineTransform tp = full.getTransform();
                    r = r.transform(tp).getBounds();

                    Rectangle rs = this.mParent.getScreenRect(r);
                    stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    g.setStroke(stroke);
                    g.setColor(pI.getColor());
                    g.draw(rs);
                }
            }
            i++;
        }
    }

    /**
     * Draws one line per diff pair instead of one per wire. When a wire and the next share a
     * personality, a line joins the midpoint of their free pins to the midpoint of their rake
     * points; a wire with no personality gets its own blue line. Free pins with a personality are
     * outlined, and green lines link consecutive drawn points and join the rake mean to the
     * cursor.
     */
    protected void drawSimplePairs(Graphics2D g) {
        int size;
        int i;
        BasicStroke stroke;
        Point p1, p2;
        Point prevPoint = null;
        long xSum = 0, ySum = 0;
        i = 0;
        size = 0;
        if(mToPattern.isEmpty()) return;

        size = mToPattern.size();
        for (APoint2D pt : mToPattern) {
            if (pt == null) {
                size--;
                continue;
            }
            xSum += pt.getX();
            ySum += pt.getY();
        }

        if(size <= 0) return;

        APoint2D midSeqBar = new APoint2D(xSum / size, ySum / size);
        for (i = 0; i < mBundle.getDefinedArity(); i++) {
            Personality pI = null , pJ = null;
            final PreSchedConn psc = this.mActive.get(i);
            if (psc.to == null) continue;

            pI = PersonalityMappingMgmt.getConnectedPersonality(((PinInstance) mActive.get(i).from.pin.second).getNet(),
                    mActive.get(i).from.pin.getPath());

            if (pI != null) {
                ARect r = psc.to.pin.getPinTemplate().getBounds();
                DevicePath full = psc.to.pin.first; // these values are relative to
                // their topmosts. Weirdly need to
                // remove anchor use presentUser
                if (full.isEmpty()) {
                    full = full.getDeviceTemplate().getPathToPresentUser();
                }
                AffineTransform tp = full.getTransform();
                r = r.transform(tp).getBounds();
                Rectangle rs = mParent.getScreenRect(r);
                stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g.setStroke(stroke);
                g.setColor(pI.getColor());
                g.draw(rs);

            }

            // The last wire has no next wire to pair with.
            if (i >= mBundle.getDefinedArity() - 1) continue;

            final PreSchedConn pscNext = mActive.get(i + 1);
            pJ = PersonalityMappingMgmt.getConnectedPersonality(((PinInstance) mActive.get(i + 1).from.pin.second).getNet(),
                    mActive.get(i + 1).from.pin.getPath());

            Point lastPoint = null;

            for (DevicePath dp : mInstancesOfTemplate) {
                if (pI == null) {
                    stroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    g.setStroke(stroke);
                    g.setColor(Color.BLUE);
                    APoint2D p = psc.to.loc;
                    AffineTransform t = dp.getTransform();
                    p = p.transform(t);
                    p1 = mParent.getScreenPoint(p);
                    APoint2D onPattern = this.mToPattern.get(i);
                    onPattern = onPattern.transform(dp.getTransform());
                    p2 = mParent.getScreenPoint(onPattern);
                    Line2D line = new Line2D.Float(p1, p2);
                    g.draw(line);
                    lastPoint = p2;
                } else if (pI == pJ) {

                    g.setColor(pI.getColor());
                    final AffineTransform t = dp.getTransform();
                    APoint2D pFromA = psc.to.loc;
                    pFromA = pFromA.transform(t);
                    APoint2D pFromB = pscNext.to.loc;
                    pFromB = pFromB.transform(t);
                    ALine lineFrom = new ALine(pFromA, pFromB);
                    APoint2D pFrom = lineFrom.center();
                    p1 = mParent.getScreenPoint(pFrom);
                    APoint2D pToA = this.mToPattern.get(i);
                    pToA = pToA.transform(dp.getTransform());
                    APoint2D pToB = this.mToPattern.get(i + 1);
                    pToB = pToB.transform(dp.getTransform());
                    ALine lineTo = new ALine(pToA, pToB);
                    APoint2D pTo = lineTo.center();
                    p2 = mParent.getScreenPoint(pTo);
                    lastPoint = p2;
                    Line2D line = new Line2D.Float(p1, p2);
                    g.draw(line);
                }
                if (prevPoint != null && lastPoint != null) {
                    stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    Line2D fromLine = new Line2D.Float(lastPoint, prevPoint);
                    g.setStroke(stroke);
                    g.setColor(Color.GREEN);
                    g.draw(fromLine);
                }
                prevPoint = lastPoint;
                Point midSeqBarScreenPt = mParent.getScreenPoint(midSeqBar.transform(dp.getTransform()));
                Point curPt = mParent.getScreenPoint(this.mParent.getCursorLoc());

                if (curPt != null && midSeqBarScreenPt!= null) {
                    stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    Line2D fromLine = new Line2D.Float(midSeqBarScreenPt, curPt);
                    g.setStroke(stroke);
                    g.setColor(Color.GREEN);
                    g.draw(fromLine);
                }

            }
        }
    }

    /**
     * Algorithms other than x draw the pair-oriented views. x draws each wire on its own, like
     * drawComplexDiffPairs but with the mean-to-cursor line in green.
     */
    protected void drawToSet(Graphics2D g) {

        int size;
        int i;
        BasicStroke stroke;
        Point p1, p2;
        Point prevPoint = null;

        i = 0;

        if (mInstancesOfTemplate.isEmpty()) {
            for (DevicePath dp : mBundle.getTemplate().getHierarchicalInstances()) {
                mInstancesOfTemplate.add(dp);
            }
        }
        if (!this.mOptAlgorithm.equals("x")) {
            drawDiffPairs(g);
            if(mSimpleDraw)
                drawSimplePairs(g);
            else
                drawComplexDiffPairs(g);

            return;
        }

        long xSum = 0, ySum = 0;

        size = 0;

            // With no free rake points there is nothing to draw.
            if(mToPattern.isEmpty()) return;

        size = mToPattern.size();
        for (APoint2D pt : mToPattern) {
            if (pt == null) {
                size--;
                continue;
            }
            xSum += pt.getX();
            ySum += pt.getY();
        }

        if( size <=0) return;

        APoint2D midSeqBar = new APoint2D(xSum / size, ySum / size);
        for (PreSchedConn psc : this.mActive) {
            if (i >= mBundle.getDefinedArity())
                break;

            Personality pI = null;
            // use the decreasing color
            pI = PersonalityMappingMgmt
                    .getConnectedPersonality(((PinInstance) mActive.get(i).from.pin.second).getNet(), mActive.get(i).from.pin.getPath());
            if (i == 0) {
                stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g.setStroke(stroke);
                g.setColor(Color.YELLOW);
            } else {
                stroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                g.setStroke(stroke);
                g.setColor(Color.BLUE);
                if (pI != null) {
                    g.setColor(pI.getColor());
                }
            }
            if (psc.to == null) {
                continue;
            }
            for (DevicePath dp : mInstancesOfTemplate) {
                APoint2D p = psc.to.loc;
                AffineTransform t = dp.getTransform();
                p = p.transform(t);
                p1 = mParent.getScreenPoint(p);

                APoint2D onPattern = this.mToPattern.get(i);
                onPattern = onPattern.transform(dp.getTransform());
                p2 = mParent.getScreenPoint(onPattern);
                Line2D line = new Line2D.Float(p1, p2);
                g.draw(line);
                if (prevPoint != null) {
                    stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    Line2D fromLine = new Line2D.Float(p2, prevPoint);
                    g.setStroke(stroke);
                    g.setColor(Color.GREEN);
                    g.draw(fromLine);
                }
                prevPoint = p2;
                Point midSeqBarScreenPt = this.mParent.getScreenPoint(midSeqBar.transform(dp.getTransform()));
                Point curPt = mParent.getScreenPoint(this.mParent.getCursorLoc());

                if (curPt != null && midSeqBarScreenPt!= null) {
                    stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    Line2D fromLine = new Line2D.Float(midSeqBarScreenPt, curPt);
                    g.setStroke(stroke);
                    g.setColor(Color.GREEN);
                    g.draw(fromLine);
                }
                if (pI != null) {
                    ARect r = psc.to.pin.getPinTemplate().getBounds();
                    DevicePath full = psc.to.pin.first; // these values are relative to
                    // their topmosts. Weirdly need to
                    // remove anchor use presentUser
                    if (full.isEmpty()) {
                        full = full.getDeviceTemplate().getPathToPresentUser();
                    }
                    AffineTransform tp = full.getTransform();
                    r = r.transform(tp).getBounds();
                    Rectangle rs = this.mParent.getScreenRect(r);
                    stroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    g.setStroke(stroke);
                    g.setColor(pI.getColor());
                    g.draw(rs);
                }
            }
            i++;
        }
    }

    /**
     * A one-second single-shot timer restarted on every mouse move or text change, so callAction
     * fires only after a second of quiet. mUpdatePending is set and then cleared on the next
     * event-queue turn, so repeated firings collapse into one.
     */
    protected boolean mUpdatePending = false;
    protected Timer mUpdateTimer;
    protected Runnable mActionHandler = null;

    public void setActionHandler(Runnable r) {
        mActionHandler = r;
    }

    /**
     * Schedules the same delayed update on any document change.
     */
    protected DocumentListener mTextChanged = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            scheduleUpdate();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            scheduleUpdate();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            scheduleUpdate();
        }
    };

    /**
     * The timer is created lazily; restart pushes an already running timer a full second forward.
     */
    protected void scheduleUpdate() {
        if (mUpdateTimer == null) {
            mUpdateTimer = new Timer(1000, mUpdateTask);
            mUpdateTimer.setRepeats(false);
        }
        if (mUpdateTimer.isRunning()) {
            mUpdateTimer.restart();
        } else {
            mUpdateTimer.start();
        }
    }

    protected ActionListener mUpdateTask = (ActionEvent e) -> {
        callAction();
    };

    /**
     * Stops the timer if it is still running, and returns early while a previous call's reset is
     * still queued.
     */
    protected void callAction() {
        if (mUpdateTimer != null && mUpdateTimer.isRunning()) {
            mUpdateTimer.stop();
        }
        if (mUpdatePending)
            return;
        mUpdatePending = true;
        EventQueue.invokeLater(() -> mUpdatePending = false);
    }

    /**
     * The message lists the bundle name, defined arity and algorithm description separated by <br>
     * breaks, and the status bar is refreshed too.
     */
    protected void showMessage() {
        String message = "Bundle: " + mBundle.getName() + "<br>";
        message += "Wires: " + mBundle.getDefinedArity() + "<br>";
        message += "Optimization: " + this.mOptDescription + "<br>";
        ci.message(mLastLoc, message);

        showDiffPairStatus(true);
    }


    /**
     * Runs the non-interactive free-end optimization on each selected bundle with its own wire
     * sizes and stored algorithm. optimizeStateStart clears the singleton, so each bundle gets a
     * fresh instance.
     */
    public static void optimizeFreeEndOfSelected(){
        Selection s = Design.getSelection(OrbitIO.getCurDb());
        for(Bundle b : s.get(Bundle.class)){
            InteractiveBundleCreator ibr = InteractiveBundleCreator.show();
            long wireWidth = b.getWireWidth();
            long wireClr = b.getWireClr();
            ibr.setConstraints(wireWidth, wireClr, Constraint.RouteAngle.FortyFive);
            String oa = b.getAlignmentAlgo();
            ibr.setOptAlgorithm(oa);
            ibr.start(b, null,null, UseMode.Optimize);
        }
    }


    /**
     * Thin wrapper that forwards every call to one PinPairConnectionFactory. Use it in the same
     * order as addBundleToDb: base name and template first, then the loads, then connect.
     */
    public static class ConnectFactory {

        protected PinPairConnectionFactory ppcf=null;

        public ConnectFactory(){
            ppcf=new PinPairConnectionFactory();
        }

        public void setIsVerifyContactSync(boolean b){
            ppcf.setIsVerifyContactSync(b);
        }

        public void load(SchedConn sc) {
            ppcf.load(sc);
        }

        public void setConnectTemplate(String keyStr) {
            ppcf.setConnectTemplate(keyStr);
        }

        public void setConnectTemplate(DeviceTemplate dt) {
            ppcf.setConnectTemplate(dt);
        }

        public void setBaseName(String name) {
            ppcf.setBaseName(name);
        }

        public void load(String keyStr) {
            ppcf.load(keyStr);
        }

        public void connect(){
            ppcf.connect();
        }

    }

    public static interface InteractiveBundleListener {
        public void update(Db newDb);
    }

    /**
     * Listeners are told about a new database through fireCurrentDbChanged, in registration order.
     */
    protected ArrayList<InteractiveBundleListener> mListeners = new ArrayList<InteractiveBundleListener>();

    public void addCurrentDbListener(InteractiveBundleListener l) {
        mListeners.add(l);
    }

    public boolean removeCurrentDbListener(InteractiveBundleListener l) {
        return mListeners.remove(l);
    }

    protected void fireCurrentDbChanged(Db newDb) {
        for (InteractiveBundleListener l : mListeners) {
            l.update(newDb);
        }
    }

}
