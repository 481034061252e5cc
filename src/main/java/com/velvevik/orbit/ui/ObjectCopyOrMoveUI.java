/*
 * Shows a Swing dialog that moves or copies the selected pins or devices, either by an offset
 * ("By:") or to an absolute position ("To:"), and in copy mode can also make a rectangular array
 * of copies. The dialog does not change the database itself. apply() opens a DbTransaction and
 * sends Cp command strings that call back into this class's static methods: setObjectTypeString,
 * setCopying, setNextName, moveAbsolute or moveRelative, and ParameterCopyEngine. Those methods
 * work through static state (object type, copying flag, one-shot next name), so the type must be
 * set before any move call. For pins, the objects connected to each pin are first stashed in a
 * soft field, then moved along with the pin, and the stash is cleared afterwards.
 */
package com.velvevik.orbit.ui;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AStringEscape;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.AclInfo;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection.SelObj;
import com.velvevik.acl.db.Selection.SelSet;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NetObject;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFieldValidator.AFieldValidationException;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitUtil;
import com.velvevik.orbit.ReferencePoint;
import com.velvevik.orbit.ReferencePoint.Reference;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.util.PhysicalNetUtil;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ObjectCopyOrMoveUI extends DbDialog {
    /** soft field name of the stash of connected objects */
    public static final String FldStashOfConnected = OrbitUtil.softFieldName(PinInstance.class, "mStashOfConnected");

    /**
     * Picks the branch in the static move methods. Those methods test only for PIN, so UNKNOWN,
     * like DEVICE, takes the device branches of moveAbsolute and moveRelative.
     */
    private enum OBJECT_TYPE {
        PIN,
        DEVICE,
        UNKNOWN;
    }

    /**
     * Static and shared by every dialog and every Cp command, so the most recent
     * setObjectTypeString call decides how all later move calls behave. It is null until the first
     * such call.
     */
    private static OBJECT_TYPE mObjectType = null;
    /**
     * Static as well. The constructor sets it from getObjectType(). apply() formats it back into a
     * setObjectTypeString command, so the command stream sets the type itself before the move
     * commands that depend on it.
     */
    static OBJECT_TYPE sThisObjectTypeString = null;

    /**
     * Matches case-insensitively, so the enum names "PIN" and "DEVICE" that apply() formats into
     * commands map back to the same values. Any other text yields UNKNOWN and is logged only in
     * debug mode. A null argument throws from toLowerCase.
     */
    public static void setObjectTypeString(final String objectTypeString) {
        final String _objectTypeString = objectTypeString.toLowerCase();
        if (_objectTypeString.equals("device")) {
            mObjectType = OBJECT_TYPE.DEVICE;
        } else if (_objectTypeString.equals("pin")) {
            mObjectType = OBJECT_TYPE.PIN;
        } else {
            mObjectType = OBJECT_TYPE.UNKNOWN;
            if (AclInfo.getDebugMode()) {
                ALog.logDebug(new Throwable(), "Unsupport: %s", _objectTypeString);
            }
        }
    }

    protected static ObjectCopyOrMoveUI.OBJECT_TYPE getObjectType() {
        // The assertion fires only when assertions are enabled. Otherwise a null type is returned,
        // no comparison with PIN matches, and callers take their device branches.
        assert mObjectType != null : "Please ObjectCopyOrMoveUI.setObjectTypeString() first.";
        return ObjectCopyOrMoveUI.mObjectType;
    }

    /**
     * Prepare the copy/move object operation: for a pin, stash the physically
     * and externally connected objects.
     *
     * @param db
     *            the db
     * @param devPathStr
     *            the dev path str
     * @param objStr
     *            the obj str
     */
    public static void prepareObjectForMove(final Db db,
            final String devPathStr, final String objStr) {
        // The path arrives as text because this method is called from a Cp command string built in
        // prepareObjectsForMove.
        final DevicePath dPath = DevicePath.fromString(db, devPathStr);
        // Devices need no preparation. Only a pin gets its connected objects stashed, and
        // moveRelative later moves them with it.
        if (getObjectType() == OBJECT_TYPE.PIN) {
            final PinInstance pinInst = getPinInst(db, objStr, dPath);
            stashPhysAndExternallyConnected(pinInst, dPath);
        }

    }

    /**
     * prepare all pins in the selection set for move: stash any physical and
     * externally connect
     *
     * @param objSet
     *            the obj set
     */
    public static void prepareObjectsForMove(final SelSet objSet) {
        // Reads the static field directly rather than through getObjectType, so a type that is
        // still null simply returns here without an assertion.
        if (mObjectType != OBJECT_TYPE.PIN) {
            return;
        }
        for (final HierInst<DbObject> hierInst : objSet.getHierInsts()) {
            final DbObject obj = hierInst.getDbObject();
            if (obj instanceof PinInstance) {
                final PinInstance pin = (PinInstance) obj;
                final PinTemplate pinT = pin.getPinTemplate();
                // the path string tells the current device
                final String objStr = pinT.getKeyStr();
                // Runs the stash step as a Cp command, for example prepareObjectForMove(curDb(),
                // "<path>", "<template key>"). getPinInst resolves the template key back to the
                // pin instance on that path.
                Cp.exec("%s.%s(curDb(), \"%s\", \"%s\")", ObjectCopyOrMoveUI.class.getName(),
                        "prepareObjectForMove",
                        hierInst.getPath().toString(), objStr);
                /*
                 * remove stashed pin templates whose pin instances are part of
                 * the selection set themselves
                 */
                @SuppressWarnings("unchecked")
                final Set<HierInst<NetObject>> stashed = (Set<HierInst<NetObject>>) pin
                        .getValue(FldStashOfConnected);
                // No stash means there is nothing to prune for this pin.
                if (stashed != null) {
                    // Streams over the list that AUtil.linkedList builds from the stash, while
                    // removals go to the stash set itself. The filter keeps only pin templates
                    // other than this pin's own, so wires and the pin's own template always stay
                    // stashed.
                    AUtil.linkedList(stashed).stream()
                    .filter(hno -> ((hno.getDbObject() != pinT)
                    && hno.getDbObject() instanceof PinTemplate))
                    .forEach(hno -> {
                        // HierInst exposes the path as first and the object as second. Only pin
                        // templates reach this point because of the filter above.
                        final PinTemplate stashedPinT = (PinTemplate) hno.second;
                        // The stashed template is expected to belong to the device template at the
                        // end of its path. Any other combination only trips the assertion.
                        if (stashedPinT
                                .getDeviceTemplate() == ((DevicePath) hno.first)
                                .getDeviceTemplate()) {
                            final PinInstance stashedPinInst = PinInstance
                                    .getPinInstance(((DevicePath) hno.first)
                                            .getDevice(), stashedPinT);
                            // A connected pin that is itself in the selection is moved by its own
                            // entry in the move loop. Dropping it from this stash keeps it from
                            // being moved a second time as a neighbour of this pin.
                            if (objSet.contains(
                                    (DevicePath) hno.first,
                                    stashedPinInst)) {
                                stashed.remove(hno);
                            }
                        } else {
                            assert false;
                        }
                    });
                }

            }
        }

    }

    /**
     * apply() sends setCopying(true) or setCopying(false) before the move commands. After a copy
     * it sends setCopying(false) again, so later commands go back to moving.
     */
    public static void setCopying(final boolean flag) {
        sCopying = flag;
    }

    public static void setCreateInstances(final boolean flag) {
        sCreateInstances = flag;
    }

    /**
     * Static because the static move methods that Cp commands call must read it. When true,
     * copyPin or Device.copy creates a new object and the copy receives the new placement.
     */
    protected static boolean sCopying = false;
    protected static boolean sCreateInstances = false;
    /**
     * Fixed for the life of the dialog. It decides the title wording, the advanced array panel and
     * the pin-name field.
     */
    protected boolean mCopyMode = false;
    /**
     * A one-shot name for the next copied pin. copyPin uses it and then clears it.
     */
    protected static String sNextName = null;

    protected boolean isCopyMode() {
        return mCopyMode;
    }

    protected void setCopyMode(final boolean copyMode) {
        this.mCopyMode = copyMode;
    }

    /**
     * A null or empty selection only logs an error naming the object type. getObjectType must
     * already be set, which showMoveObject does. loadData runs from addNotify when the dialog is
     * shown, not from the constructor.
     */
    public static void showMoveObjects(final Component uiOwner,
            final AAppView v, final SelSet objSet, final boolean doCopy) {
        if ((objSet == null) || objSet.isEmpty()) {
            ALog.logError("No %ss specified to %s.", getObjectType(),
                    doCopy ? "copy" : "move");
            return;
        }
        final Db db = v.getDb();
        final ObjectCopyOrMoveUI dlg = new ObjectCopyOrMoveUI(uiOwner, db, v, objSet, doCopy);
        dlg.setVisible(true);
    }

    public static void showMoveObject(final Component uiOwner,
            final AAppView v,
            final SelSet objSet,
            final String objectTypeString, final boolean doCopy) {
        // The type has to be set before showMoveObjects, because both its error message and the
        // constructor read it.
        ObjectCopyOrMoveUI.setObjectTypeString(objectTypeString);
        showMoveObjects(uiOwner, v, objSet, doCopy);
    }

    public static void movePinTemplateAbsolute(final PinTemplate pin, final long x,
            final long y, final float rot, final boolean mirror) {
        // Every port of the template gets the same location (x, y) and the same rotation.
        for (final PortTemplate port : pin.getPortTemplates()) {
            port.setLoc(new APoint2D(x, y));
            port.setRotate(rot);
        }
    }

    public static void movePinTemplateRelative(final PinTemplate pin, final long dx,
            final long dy, final float rot, final boolean mirror) {
        // Each port is shifted by the same offset, so ports keep their spacing: ports at (0,0) and
        // (10,0) moved by dx=5, dy=0 end at (5,0) and (15,0). Rotation is set to rot, not added to
        // the port's current rotation.
        for (final PortTemplate port : pin.getPortTemplates()) {
            port.moveBy(dx, dy);
            port.setRotate(rot);
        }
    }

    /**
     * Builds a new template on the same net with the same use, type, ports and pad template. The
     * new instance on the original device is marked as copied from the original, and its
     * personalities are copied within the same path. The new template is returned so the caller
     * moves the copy and leaves the original where it was.
     */
    private static PinTemplate copyPin(final DevicePath devPath, final PinTemplate originalPinT) {
        Objects.requireNonNull(devPath);
        final PinInstance originalPinInst = PinInstance.getPinInstance(
                devPath.getDevice(), originalPinT);

        // Consumes sNextName: the first copy after setNextName takes that name, and later copies
        // fall back to the original pin's name.
        final String name = (sNextName != null) ? sNextName : originalPinT.getName();
        if (sNextName != null) {
            sNextName = null;
        }

        final PinTemplate pinT = PinTemplate.create(originalPinT.getNet(), name);
        pinT.setUse(originalPinT.getUse());
        pinT.setType(originalPinT.getType());

        // copy the ports to the new pin in port number order
        for (final PortTemplate port : AUtil.sort(originalPinT.getPortTemplates(),
                PortTemplate.CompareByPortNum)) {
            port.copyTo(pinT);
        }
        pinT.setPadTemplate(originalPinT.getPadTemplate());

        // link the new pin instance to the original and copy its personalities
        final PinInstance pinInst = PinInstance.getPinInstance(originalPinInst.getDevice(),
                pinT);
        pinInst.setCopiedFrom(originalPinInst);
        PersonalityMap.copyPersonalities(originalPinInst, devPath, pinInst, devPath, true);

        return pinT;
    }

    @SuppressWarnings("unchecked")
    public static void moveAbsolute(final Db db,
            final String path, final String objName,
            final long x, final long y, final float rot, final boolean mirror) {
        // Entry point for Cp commands, which pass the db as curDb() and the path as text. A null
        // db is logged, and the message says whether a copy or a move was aborted.
        if (db == null) {
            ALog.logError("No Db specified to ObjectCopyOrMoveUI.moveAbsolute(), aborting %s.",
                    sCopying ? "copy" : "move");
            return;
        }

        final DevicePath dPath = DevicePath.fromString(db, path);
        moveAbsolute(dPath, objName, x, y, rot, mirror);
        return;

    }

    @SuppressWarnings("unchecked")
    public static void moveAbsolute(DevicePath dPath,
            final String objName, final long x, final long y, final float rot,
            final boolean mirror) {
        final Db db = dPath.getDb();
        // For pins, objName is a PinTemplate key string, because getObjKeyStr sends template keys
        // for pin instances.
        if (getObjectType() == OBJECT_TYPE.PIN) {
            PinTemplate pin = db.getByKeyStr(PinTemplate.class, objName);
            // When copying, the new template replaces pin, so only the copy is placed at (x, y).
            if (sCopying) {
				pin = ObjectCopyOrMoveUI.copyPin(dPath, pin);
            }
            movePinTemplateAbsolute(pin, x, y, rot, mirror);
            return;
        } else {
            // Every type other than PIN, including UNKNOWN, is placed as a device.
            moveDeviceAbsolute(dPath, objName, x, y, rot, mirror, db);
        }
    }

    @SuppressWarnings("unchecked")
    private static void moveDeviceAbsolute(DevicePath dPath, final String objName, final long x,
            final long y, final float rot, final boolean mirror, final Db db) {
        // A key that names no device passes null on to the overload below.
        final Device device = db.getByKeyStr(Device.class, objName);
        moveDeviceAbsolute(dPath, device, x, y, rot, mirror);
    }

    /**
     * x, y, rot and mirror are world values, and each is turned into a value relative to the
     * parent path. The point goes through the inverse of the parent transform, the parent rotation
     * is subtracted and the result normalised, and the mirror is XORed with the parent mirror.
     * Example: parent rotated 90 and a requested rotation of 180 gives the device a rotation of
     * 90. A mirrored parent with a mirrored request leaves the device unmirrored.
     */
    public static void moveDeviceAbsolute(DevicePath dPath, final Device device, final long x, final long y, final float rot,
            final boolean mirror) {
        // find(device, true) yields the full path ending at the device. A path that cannot be
        // resolved, or is empty, aborts with an error.
        dPath = dPath.find(device, true);
        if ((dPath == null) || dPath.isEmpty()) {
            ALog.logError("Invalid device path specified to ObjectCopyOrMoveUI.moveAbsolute(), aborting %s.",
                    sCopying ? "copy" : "move");
            return;
        }
        final DevicePath parentPath = dPath.getParent();
        Objects.requireNonNull(parentPath);
        // Inverting the parent transform maps a world point into the parent's coordinates, which
        // is where the device location is stored.
        final AffineTransform undoParentTrans = ATransformUtil.inverse(parentPath.getTransform());

        Device _device = device;
        if (sCopying) {
            // When copying, the copy is made from the device path string and receives all the
            // settings below, while the original stays where it was.
            _device = Device.copy(dPath.getString());
        }
        final APoint2D newLoc = new APoint2D(x, y).transform(undoParentTrans);
        _device.setLoc(newLoc);

        // the rotation is relative to the parent path rotation
        final float parentRot = parentPath.getRot();
        final float newRot = ATransformUtil.normRot(rot - parentRot);
        _device.setRotate(newRot);

        final boolean parentMirror = parentPath.getMirror();
        final boolean newMirror = mirror ^ parentMirror;
        // Mirror and flip are changed only when the result differs from the device's current
        // mirror, so a device whose mirror already matches is left alone.
        if (newMirror != _device.getMirror()) {
            _device.setMirror(newMirror);
            _device.setFlipped(newMirror);
        }
        // mark the device as placed
        _device.setIsPlaced(true);
    }

    /**
     * Stash the objects physically and externally connected to the pin
     * instance in its soft field.
     *
     * @param pinInst
     *            the pin inst
     * @param dPath
     *            the dev path
     */
    public static void stashPhysAndExternallyConnected(final PinInstance pinInst, final DevicePath dPath) {
        // Reuses an existing stash, so repeated calls before a move add to the same set instead of
        // replacing it. The soft field is registered on the PinInstance class of
        // OrbitApp.getCurDb() the first time it is needed, before the value is set.
        Set<HierInst<NetObject>> objs = (Set)pinInst.getValue(FldStashOfConnected);
        if (objs == null) {
            objs = new HashSet<>();
        }
        // PhysicalNetUtil receives the existing set and returns the set to store, which may be the
        // same object.
        objs = PhysicalNetUtil.getPhysAndExternallyConnected(pinInst, dPath, objs);
        final DbClass clazz = OrbitApp.getCurDb().getDbClass(PinInstance.class);
        final DbFieldDef c = clazz.getField(FldStashOfConnected);
        if (c == null) {
            clazz.addSoftField(FldStashOfConnected, Set.class, false);
        }
        pinInst.setValue(FldStashOfConnected, objs);
    }

    /**
     * When the pin has no stash, returns a one-element set holding only the pin's own template at
     * dPath, so an unprepared pin still moves itself. Otherwise returns the stored set.
     */
    public static Set<HierInst<NetObject>> getNetObjs(final PinInstance pinInst, final DevicePath dPath) {
        Set<HierInst<NetObject>> objs = (Set)pinInst.getValue(FldStashOfConnected);
        if (objs == null) {
            objs = AUtil.hashSet(new HierInst<>(dPath, pinInst.getPinTemplate()));
        }
        return objs;
    }

    /**
     * Cp sends this before each move or copy when the dialog shows a pin-name field, and copyPin
     * consumes it on the next copy.
     */
    public static void setNextName(final String name) {
        sNextName = name;
    }

    @SuppressWarnings("unchecked")
    public static void movePinInstRelative(final Db db,
            final String path, final String objName,
            final long dx, final long dy, final float rot, final boolean mirror) {
        // Checks for a null db in the same way as moveAbsolute. The message text names
        // moveAbsolute.
        if (db == null) {
            ALog.logError("No Db specified to ObjectCopyOrMoveUI.moveAbsolute(), aborting %s.",
                    sCopying ? "copy" : "move");
            return;
        }

        final DevicePath dPath = DevicePath.fromString(db, path);

        movePinInstRelative(dPath, objName, dx, dy, rot, mirror);
        return;
    }

    @SuppressWarnings("unchecked")
    public static void movePinInstRelative(final DevicePath dPath,
            final String objName,
            final long dx, final long dy, final float rot, final boolean mirror) {
        // Only pins are handled here. objName must be a PinInstance key, and an unknown key fails
        // when its template is read.
        assert getObjectType() == OBJECT_TYPE.PIN;
        final Db db = dPath.getDb();
        final PinInstance pinInst = db.getByKeyStr(PinInstance.class, objName);
        // either move or copy pin insts
        PinTemplate pin = pinInst.getPinTemplate();
        // When copying, the offset is applied to the new template and the original ports stay in
        // place.
        if (sCopying) {
			pin = ObjectCopyOrMoveUI.copyPin(dPath, pin);
        }
        movePinTemplateRelative(pin, dx, dy, rot, mirror);
    }

    public static void moveRelative(final Db db, final String path,
            final String objName, final long dx, final long dy, final float drot, final boolean dmirror) {
        // Entry point for Cp commands and ParameterCopyEngine. A null db is logged and nothing
        // moves.
        if (db == null) {
            ALog.logError("No Db specified to ObjectCopyOrMoveUI.moveRelative(), aborting %s.",
                    sCopying ? "copy" : "move");
            return;
        }
        final DevicePath dPath = DevicePath.fromString(db, path);
        moveRelative(dPath, objName, dx, dy, drot, dmirror);
    }

    public static void moveRelative(final DevicePath dPath, final String objName,
            final long dx, final long dy, final float drot, final boolean dmirror) {
        // PIN goes to the pin path, and every other type, including UNKNOWN, goes to the device
        // path.
        if (getObjectType() == OBJECT_TYPE.PIN) {
            movePinRelative(dPath, objName, dx, dy, drot, dmirror);
        } else {
            moveDeviceRelative(dPath, objName, dx, dy, drot, dmirror);
        }
    }

    public static void movePinRelative(final DevicePath dPath, final String objName,
            final long dx, final long dy, final float drot, final boolean dmirror) {

        final Db db = dPath.getDb();
        // getPinInst accepts either a PinInstance key or a PinTemplate key, resolving a template
        // key to its instance on dPath.
        final PinInstance pinInst = getPinInst(db, objName, dPath);
        movePinRelative(dPath, pinInst, dx, dy, drot, dmirror);
    }

    @SuppressWarnings("unchecked")
    private static void movePinRelative(final DevicePath dPath, final PinInstance pinInst,
            final long dx, final long dy, final float drot, final boolean dmirror) {
        // A bond finger pad moves only its own template and then has its connected wires
        // recomputed. Every other pin moves the whole set of stashed connected objects instead.
        if (pinInst.getType() == PinTemplate.Type.BONDFINGERPAD) {
            // bond fingers move by their template and update their wires
            PinTemplate pinT = pinInst.getPinTemplate();
            moveBondFingerRelative(dPath, pinT, dx, dy, drot, dmirror);
        } else {
            // get the original location
            final APoint2D origPt = pinInst.getWorldLoc(dPath);
            // Contains at least the pin's own template when nothing was stashed, so the pin itself
            // is always among the objects moved.
            final Set<HierInst<NetObject>> objs = getNetObjs(pinInst, dPath);
            for (final HierInst<NetObject> obj : objs) {
                // Wires are transformed as whole paths, connected pin templates are shifted in
                // their device's coordinates, and any other stashed object stays where it is and
                // is only logged.
                if (obj.second instanceof Wire) {
                    moveWireInst(obj.first, (Wire) obj.second, dx, dy, drot, origPt);
                } else if (obj.second instanceof PinTemplate) {
                    movePinTemplateRelative(obj.first,
                            (PinTemplate) obj.second, dx, dy, drot,
                            dmirror);
                } else {
                    ALog.logDebug("Connected object '%s' do not move, when moving '%s'.",
                            obj,
                            pinInst);
                }
            }

        }
        // clear the stash
        if (pinInst.getValue(FldStashOfConnected) != null) {
            // The stash is cleared on both branches, so the next move of this pin has to be
            // prepared again and never reuses an old neighbour set.
            pinInst.unsetSoftValue(FldStashOfConnected);
        }
    }

    /**
     * The template is moved first, and then the wires attached to it are recomputed through
     * Wire.updateWirePath so they follow the new port positions.
     */
    private static void moveBondFingerRelative(final DevicePath dPath, final PinTemplate pinT,
            final long dx,
            final long dy, final float drot, final boolean dmirror) {

        movePinTemplateRelative(dPath, pinT, dx, dy, drot, dmirror);
        updateConnectedWires(pinT);
    }

    @SuppressWarnings("unchecked")
    public static void moveDeviceRelative(final DevicePath dPath,
            final String objName, final long dx, final long dy, final float drot,
            final boolean dmirror) {
        // Resolves the device by key. A null result is logged as an invalid device and nothing
        // moves.
        final Db db = dPath.getDb();
        final Device device = db.getByKeyStr(Device.class, objName);
        if (device == null) {
            ALog.logError("Invalid device specified to ObjectCopyOrMoveUI.moveRelative(), aborting %s.",
                    sCopying ? "copy" : "move");
            return;
        }
        moveDeviceRelative(dPath, device, dx, dy, drot, dmirror);
    }

    /**
     * A fixed device is refused for a move but allowed for a copy. The target is built from the
     * device's current world location, rotation and mirror plus the deltas, then passed to
     * moveDeviceAbsolute. Example: a device at (100, 200) rotated 90 with dx=10, dy=-5, drot=90 is
     * sent to (110, 195) with rotation 180. The rotation is normalised there.
     */
    public static void moveDeviceRelative(DevicePath dPath, final Device device, final long dx, final long dy,
            final float drot, final boolean dmirror) {
        if (device.getIsFixed() && !sCopying) {
            ALog.logWarn("Cannot move fixed device '%s'.", device.getName());
            return;
        }
        // Resolves the full path only to read the current world placement. moveDeviceAbsolute
        // receives the original dPath and resolves it again itself.
        final DevicePath devPath = dPath.find(device, true);
        if ((devPath == null) || devPath.isEmpty()) {
            ALog.logError("Invalid device path specified to ObjectCopyOrMoveUI.moveRelative(), aborting %s.",
                    sCopying ? "copy" : "move");
            return;
        }
        final APoint2D curLoc = devPath.getLoc();
        final float curRot = devPath.getRot();
        final boolean curMirror = devPath.getMirror();
        final long x = curLoc.getX() + dx;
        final long y = curLoc.getY() + dy;
        final float rot = curRot + drot;
        // Toggle semantics: dmirror true flips the current mirror, and false keeps it.
        final boolean mirror = curMirror ^ dmirror;
        moveDeviceAbsolute(dPath, device, x, y, rot, mirror);
    }

    private static PinInstance getPinInst(final Db db, final String keyStr, final DevicePath dPath) {
        // First tried as a PinInstance key. If that fails, the key is read as a PinTemplate key
        // and its instance on dPath is used. A key naming neither fails when pin is dereferenced.
        PinInstance pinInst = db.getByKeyStr(PinInstance.class, keyStr);
        if (pinInst == null) {
            final PinTemplate pin = db.getByKeyStr(PinTemplate.class, keyStr);
            pinInst = pin.getPinInstance(dPath);
        }
        return pinInst;
    }

    private static Wire moveWireInst(final DevicePath dPath, final Wire wire, final long dx, final long dy,
            final float drot, final APoint2D origPt) {
        assert (dPath != null);
        // One transform rotates about the pin's original world location by drot and translates by
        // (dx, dy). It is applied to the whole wire path, so every vertex moves together with the
        // pin.
        final AffineTransform trans = ATransformUtil.rotAboutAndXlate(origPt.getX(),
                origPt.getY(), drot, dx, dy);
        wire.setPath(wire.getPath().transform(trans));
        return wire;
    }

    /**
     * Maps a world offset into the device's own coordinates before shifting the ports. The offset
     * is added to the device translation and then pushed through the inverse device transform, so
     * a purely translated device gives back the offset unchanged. Example: a device at (1000, 0)
     * with dx=50, dy=0 gives the point (1050, 0), which maps back to (50, 0). A rotated or
     * mirrored device turns the offset into the device frame. Returns null, after the assertion,
     * when the path or the pin is null.
     */
    private static PinTemplate movePinTemplateRelative(final DevicePath dPath, PinTemplate pin,
            final long dx, final long dy,
            final float drot, final boolean dmirror) {
        if ((dPath == null) || (pin == null)) {
            assert false;
            return null;
        }
        final float curRot = pin.getRotate();

        final boolean curMirror = pin.getMirror();
        // The translation is cast to long, so any fractional part of the device position is
        // truncated before it is added to the offset.
        final AffineTransform devPathTrans = new AffineTransform(dPath.getTransform());
        final long devX = (long) devPathTrans.getTranslateX();
        final long devY = (long) devPathTrans.getTranslateY();
        final AffineTransform undoParentTrans = ATransformUtil.inverse(devPathTrans);

        /*
         * Map the offset into the coordinates of the device.
         */
        APoint2D newLoc = new APoint2D(dx + devX, dy + devY);
        newLoc = newLoc.transform(undoParentTrans);
        final long x = newLoc.getX();
        final long y = newLoc.getY();
        // The rotation adds drot to the template's current rotation without normalising it, and
        // the port overload below then sets this value.
        final float rot = curRot + drot;
        final boolean mirror = curMirror ^ dmirror;
        // The mapped offset and rotation are computed from the original before copying, so a copy
        // lands at the same place the original would have moved to.
        if (sCopying) {
            pin = copyPin(dPath, pin);
        }
        // Calls the public overload with the mapped offset, which shifts each port and sets its
        // rotation.
        movePinTemplateRelative(pin, x, y, rot, mirror);

        final Device pinDev = dPath.getDevice();
        // Invalidates the extent of the device template once its ports have moved, so its bounds
        // are recomputed.
        if ((pinDev != null) && (dPath.getDeviceTemplate() != null)) {
            dPath.getDeviceTemplate().invalidateExtent(true);
        }

        return pin;
    }

    public static void updateConnectedWires(final PinTemplate pin) {
        // Each wire attached to the template recomputes its path from the template's new port
        // positions.
        pin.getConnectedWires().forEach(Wire::updateWirePath);
    }

    protected JTextField mTxtName = null;
    protected JLabel mLblX;
    protected JTextField mTxtX;
    protected JLabel mLblY;
    protected JTextField mTxtY;
    protected JLabel mLblRotation;
    protected JTextField mTxtRotation;
    protected JLabel mLbRefPoint;
    /**
     * Lists every Reference value. The listener enables the manual X/Y fields only for
     * Reference.XY.
     */
    protected JComboBox<ReferencePoint.Reference> mCoRefPoint;
    protected JLabel mLbRefX;
    protected JTextField mTxtRefX;
    protected JLabel mLbRefY;
    protected JTextField mTxtRefY;
    protected JLabel mLblMirror = null;
    protected JCheckBox mCbMirror = null;
    /**
     * the selection set of device paths or db objects
     */
    protected SelSet mObjSet;
    /**
     * the unit
     */
    protected Unit mUnit;
    /**
     * the reference point
     */
    protected ReferencePoint mRefPoint;
    protected JRadioButton mRbAbsolute;
    protected JRadioButton mRbRelative;
    /**
     * The advanced array controls exist only in copy mode and are null in move mode. apply() and
     * isValidConfig check for that before using them.
     */
    protected JComboBox<PARAMETER_MODE> mCboParaMode;
    protected JComboBox<PARAMETER_ORDER> mCboXOrder;
    protected JComboBox<PARAMETER_ORDER> mCboYOrder;
    protected JTextField mTxtXQty;
    protected JTextField mTxtYQty;
    protected JTextField mTxtXSpacing;
    protected JTextField mTxtYSpacing;

    /**
     * Switching between To and By reloads every field, which resets X, Y and rotation to the
     * defaults for the new mode.
     */
    protected ActionListener mMoveTypeChangedListener = e -> loadData();
    protected ActionListener mApplyListener = e -> {
        try {
            // A validation failure is logged only at debug level, and the dialog stays open for
            // the user to correct the entry.
            apply();

        } catch (final AFieldValidationException fve) {
            ALog.logDebug(fve);
        }
    };

    protected ActionListener mRefPointChangedListener = e -> {
        // Manual reference coordinates are editable only for Reference.XY. The other references
        // take their point from mRefPoint.
        if (mCoRefPoint.getSelectedItem() == Reference.XY) {
            mTxtRefX.setEnabled(true);
            mTxtRefY.setEnabled(true);
        } else {
            mTxtRefX.setEnabled(false);
            mTxtRefY.setEnabled(false);
        }

        mRefPoint.setRef((Reference)mCoRefPoint.getSelectedItem());
        // The reload writes the new reference point into the Reference X/Y fields and also resets
        // the X/Y/rotation fields.
        loadData();
    };

    /**
     * mBaseName is the stem that updateNewName adds numbers to. mGenName is the last name it
     * wrote, used to tell whether the user has since edited the field.
     */
    protected String mBaseName = null;
    protected String mGenName = null;

    protected ObjectCopyOrMoveUI(final Component uiOwner,
            final Db db, final AAppView view,
            final SelSet objSet,
            final boolean doCopy) {

        // Sets up the title, the reference point and the layout. Field values are filled later by
        // loadData, which runs from addNotify.
        super(db, uiOwner);
        setCopyMode(doCopy);
        // Copied out of the static type so apply() can set the same type again through Cp before
        // it sends the move commands.
        sThisObjectTypeString = getObjectType();

        // pins sharing a pin template are handled only once
        if (sThisObjectTypeString == OBJECT_TYPE.PIN) {
            // Pin instances that share a template are reduced to one entry, because moving a
            // template moves every instance of it.
            mObjSet = PinInstance.removePinsWithDuplicatePinTemplates(objSet);
        } else {
            mObjSet = objSet;
        }
        mUnit = view.getUnit();

        // Title
        String title = mCopyMode ? "Copy " : "Move ";
        // One object gives a title such as "Move PIN 'name'". Several give a count with the type
        // and an "s", such as "Copy 3 DEVICEs".
        title += (mObjSet.size() == 1) ? String.format("%s '%s'", getObjectType(), getFirstObjectName())
                : String.format("%d %s%s", mObjSet.size(), getObjectType(),
                        mObjSet.size() == 1 ? "" : "s");

        mRefPoint = new ReferencePoint();
        // The reference point is attached to the first selected object and starts at its origin.
        mRefPoint.setDbObj(mObjSet.getDbObjects().next());
        mRefPoint.setRef(Reference.ORIG);

        setTitle(title);

        // Layout.
        final GridBagManager l = GridBagManager.layout(this);

        mRbAbsolute = new JRadioButton("To:");
        mRbRelative = new JRadioButton("By:");
        final ButtonGroup bgMoveType = new ButtonGroup();
        bgMoveType.add(mRbAbsolute);
        bgMoveType.add(mRbRelative);
        // Relative is the default. With several objects only the By label is laid out, so this
        // preselection keeps every multi-object operation relative.
        mRbRelative.setSelected(true);

        String desc = mCopyMode ? "Copying " : "Moving ";
        desc += (mObjSet.size() == 1) ? String.format("'%s'", getFirstObjectName())
                : String.format("%d %s%s", mObjSet.size(), getObjectType(),
                        mObjSet.size() == 1 ? "" : "s");

        // The new-name row appears only when copying exactly one pin template that belongs to a
        // db, and it starts with a free name from updateNewName.
        getPinToCopy().ifPresent(pinT -> {
            final JLabel lbl = l.add("New pin name:");
            mTxtName = l.add(new JTextField(20));
            lbl.setLabelFor(mTxtName);
            l.newline();
            updateNewName();
        });

        // Long descriptions are cut to 20 characters: "Moving 'longdevicename'" becomes "Moving
        // 'longdevicena...".
        if (desc.length() > 20) {
            desc = desc.substring(0, 20) + "...";
        }
        l.pushFill(desc);
        l.add("Operator:", GridBagManager.LEFT.indent());
        // The To/By choice is offered only for a single object. Several objects show only a By
        // label.
        if (mObjSet.size() == 1) {
            l.add(mRbRelative, GridBagManager.LEFT);
            l.newline();
            l.indent();
            l.add(mRbAbsolute, GridBagManager.LEFT);
        } else {
            l.add("By:");
        }
        l.newline();

        mLblX = l.add("X:", GridBagManager.LEFT.indent());
        mTxtX = l.add(new JTextField(10));
        l.newline();

        mLblY = l.add("Y:", GridBagManager.LEFT.indent());
        mTxtY = l.add(new JTextField(10));
        l.newline();

        mLblRotation = l.add("Rotation:", GridBagManager.LEFT.indent());
        mTxtRotation = l.add(new JTextField(5));
        l.newline();

        // Pins get no mirror row, so mCbMirror and mLblMirror stay null, and getIsMirror and
        // loadData treat a pin as unmirrored.
        if (getObjectType() != OBJECT_TYPE.PIN) {
            mLblMirror = l.add("Mirror:", GridBagManager.LEFT.indent());
            mCbMirror = l.add(new JCheckBox());
            l.newline();
        }

        mLbRefPoint = l.add("Reference Point:", GridBagManager.LEFT.indent());
        mCoRefPoint = l.add(new JComboBox<>(ReferencePoint.Reference.values()));
        // Matches the ORIG reference set on mRefPoint above. The listener is added after this
        // call, so the initial selection does not trigger a reload.
        mCoRefPoint.setSelectedItem(Reference.ORIG);
        mCoRefPoint.addActionListener(mRefPointChangedListener);
        l.newline();

        mLbRefX = l.add("Reference X:", GridBagManager.LEFT.indent());
        mTxtRefX = l.add(new JTextField(10));
        // Reference X/Y stay disabled until the XY reference is chosen.
        mTxtRefX.setEnabled(false);
        l.newline();

        mLbRefY = l.add("Reference Y:", GridBagManager.LEFT.indent());
        mTxtRefY = l.add(new JTextField(10));
        mTxtRefY.setEnabled(false);
        l.newline();

        l.addFillY();
        l.addFillX();
        l.popNl();

        // Adds nothing outside copy mode.
        initAdvancedParameter(l);

        l.newline();
        l.pushFillXRemainX();
        l.addFillX();
        final JButton btnApply = l.add(new JButton("Apply"), GridBagManager.RIGHT);
        final JButton btnClose = l.add(new JButton("Close"), GridBagManager.RIGHT);

        // Add listeners.
        mRbAbsolute.addActionListener(mMoveTypeChangedListener);
        mRbRelative.addActionListener(mMoveTypeChangedListener);
        btnApply.addActionListener(mApplyListener);
        // Wires the close button and the Escape key to close the dialog, and sets the Apply
        // button.
        UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnApply);

        pack();
        UIUtil.center(this);
    }

    /**
     * Adds the array copy parameters; only in copy mode.
     *
     * @param l
     *            the layout manager
     */
    private void initAdvancedParameter(final GridBagManager l) {
        // In move mode none of the advanced fields are created, and they stay null.
        if (!mCopyMode) {
            return;
        }
        mCboParaMode = new JComboBox<>();
        mCboParaMode.addItem(PARAMETER_MODE.NONE);
        mCboParaMode.addItem(PARAMETER_MODE.RECTANGULAR);
        mCboXOrder = new JComboBox<>();
        mCboXOrder.addItem(PARAMETER_ORDER.RIGHT);
        mCboXOrder.addItem(PARAMETER_ORDER.LEFT);

        mCboYOrder = new JComboBox<>();
        mCboYOrder.addItem(PARAMETER_ORDER.DOWN);
        mCboYOrder.addItem(PARAMETER_ORDER.UP);

        mTxtXQty = new JTextField(5);
        mTxtXQty.setText("1");
        mTxtYQty = new JTextField(5);
        mTxtYQty.setText("1");
        mTxtXSpacing = new JTextField(10);
        mTxtXSpacing.setText("100.00");
        mTxtYSpacing = new JTextField(10);
        // Quantities of 1 by 1 with spacing 100.00 in user units make the rectangular default give
        // a single copy.
        mTxtYSpacing.setText("100.00");

        final JPanel paraPanel = new JPanel();
        l.push("Advanced Parameter", GridBagManager.FILLX);
        l.add("Mode:", mCboParaMode);
        l.newline();
        l.push(paraPanel, GridBagManager.FILLX_REMAINX);
        l.add("");
        l.add("Quantity");
        l.add("Spacing");
        l.add("Order");
        l.addFillX();
        l.newline();
        l.add("X:");
        l.add(mTxtXQty);
        l.add(mTxtXSpacing);
        l.add(mCboXOrder, GridBagManager.FILLX);
        l.newline();
        l.add("Y:");
        l.add(mTxtYQty);
        l.add(mTxtYSpacing);
        l.add(mCboYOrder, GridBagManager.FILLX);
        l.newline();
        l.addFillX();
        l.pop();
        l.addFillX();
        l.pop();
        l.addFillX();

        // The panel starts disabled. The listener enables it for any mode other than NONE, and
        // selecting RECTANGULAR at the end fires that listener, so copy mode opens with the array
        // panel enabled.
        UIUtil.setEnabled(paraPanel, false);
        mCboParaMode.addItemListener(e -> {
            UIUtil.setEnabled(paraPanel,
                    mCboParaMode.getSelectedItem() != PARAMETER_MODE.NONE);
        });
        // Shows the userName labels, such as "Rectangular", instead of the enum constant names.
        mCboParaMode.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    final JList<?> list,
                    final Object value,
                    final int index,
                    final boolean isSelected,
                    final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected,
                        cellHasFocus);
                final PARAMETER_MODE mode = (PARAMETER_MODE)value;
                setText(mode.getUserName());
                return this;
            }
        });
        final DefaultListCellRenderer orderRender = new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    final JList<?> list,
                    final Object value,
                    final int index,
                    final boolean isSelected,
                    final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected,
                        cellHasFocus);
                final PARAMETER_ORDER order = (PARAMETER_ORDER)value;
                setText(order.getUserName());
                return this;
            }
        };
        // One renderer instance serves both order combos, since it only replaces the text of the
        // cell.
        mCboXOrder.setRenderer(orderRender);
        mCboYOrder.setRenderer(orderRender);
        mCboParaMode.setSelectedItem(PARAMETER_MODE.RECTANGULAR);
    }

    protected Optional<PinTemplate> getPinToCopy() {
        // A name field is only offered when copying exactly one object, which must be a
        // PinTemplate attached to a db.
        if (!mCopyMode || (mObjSet.size() != 1)) {
            return Optional.empty();
        }
        final DbObject dbo = mObjSet.getDbObjects().findFirst().orElse(null);
        if (!(dbo instanceof PinTemplate)) {
            return Optional.empty();
        }
        final PinTemplate pinT = (PinTemplate) dbo;
        if (pinT.getDb() == null) {
            return Optional.empty();
        }
        return Optional.of(pinT);
    }

    protected void loadData() {
        // Fills the fields for the current mode. Relative mode shows zeros and hides the reference
        // controls. Absolute mode shows the first object's location in user units, its rotation
        // and mirror, and the reference coordinates.
        final APoint2D loc = getFirstLoc();
        if (loc == null) {

            ALog.logWarn("Unable to find physical location.");

            // We've got to close the dialog but we still need to be able to create it.
            // Invoke close later so when we returning from the initialization we'll be able to exit.
            EventQueue.invokeLater(() -> UIUtil.closeWindow(ObjectCopyOrMoveUI.this));
            return;
        }

        // Relative mode resets the offsets to zero on every reload, including after a
        // reference-point change.
        if (mRbRelative.isSelected()) {
            mLblX.setText("Offset X by:");
            mLblY.setText("Offset Y by:");
            mLblRotation.setText("Rotate by:");
            if (mLblMirror != null) {
                mLblMirror.setText("Toggle mirror:");
            }

            mTxtX.setText("0.00");
            mTxtY.setText("0.00");
            mTxtRotation.setText("0.00");
            if (mCbMirror != null) {
                mCbMirror.setSelected(false);
            }
            mLbRefPoint.setVisible(false);
            mCoRefPoint.setVisible(false);
            mLbRefX.setVisible(false);
            mTxtRefX.setVisible(false);
            mLbRefY.setVisible(false);
            mTxtRefY.setVisible(false);

        } else {
            mLblX.setText("X:");
            mLblY.setText("Y:");
            mLblRotation.setText("Rotation:");
            if (mLblMirror != null) {
                mLblMirror.setText("Mirror:");
            }
            // Absolute mode starts from the first object's current location, converted from
            // internal units to user text by mUnit.
            mTxtX.setText(mUnit.toUserStr(loc.getX()));
            mTxtY.setText(mUnit.toUserStr(loc.getY()));
            mTxtRotation.setText(AUtil.doubleToString(getFirstRot()));
            if (mCbMirror != null) {
                mCbMirror.setSelected(getFirstMirror());
            }
            mLbRefPoint.setVisible(true);
            mCoRefPoint.setVisible(true);
            mLbRefX.setVisible(true);
            mTxtRefX.setVisible(true);
            mTxtRefX.setText(mUnit.toUserStr(mRefPoint.getRefX()));
            mLbRefY.setVisible(true);
            mTxtRefY.setVisible(true);
            mTxtRefY.setText(mUnit.toUserStr(mRefPoint.getRefY()));
        }
        // Focus goes to the name field when there is one, otherwise to X.
        if (mTxtName != null) {
            mTxtName.requestFocus();
        } else {
            mTxtX.requestFocus();
        }

        // Set this size as the minimum size and prevent further shrinkage.
        setMinimumSize(getPreferredSize());
    }

    protected String getFirstObjectName() {
        final DbObject obj = mObjSet.getDbObjects().next();
        return AbstractViewMode.getDbObjectName(obj);
    }

    protected APoint2D getFirstLoc() {
        // Devices use the first selection path with the device appended, which gives the world
        // location, or the device's own location when no path is recorded. Pin instances and
        // templates use their own location. Any other type returns null, and loadData then closes
        // the dialog.
        final DbObject object = mObjSet.getDbObjects().next();
        if (object instanceof Device) {

            final DevicePath path = mObjSet.get(object).getPaths().stream().findFirst().orElse(null);
            if (path != null) {
                path.add((Device)object);
                return path.getLoc();
            } else {
                return ((Device) object).getLoc();
            }
        } else if (object instanceof PinInstance) {
            return ((PinInstance) object).getLoc();
        } else if (object instanceof PinTemplate) {
            return ((PinTemplate) object).getLoc();
        }
        return null;
    }

    /**
     * Only a device can report a mirror. Pins and every other type count as unmirrored.
     */
    protected boolean getFirstMirror() {
        final DbObject object = mObjSet.getDbObjects().next();
        if (object instanceof Device) {
            return ((Device) object).getMirror();
        } else if (object instanceof PinInstance) {
            return false;
        }
        return false;
    }

    /**
     * Devices and pin instances report their rotation. Anything else counts as 0.
     */
    protected float getFirstRot() {
        final DbObject object = mObjSet.getDbObjects().next();
        if (object instanceof Device) {
            return ((Device) object).getRotate();
        } else if (object instanceof PinInstance) {
            return ((PinInstance) object).getRotate();
        }
        return 0;
    }

    @Override
    public void addNotify() {
        // loadData runs when the dialog's peer is created, so the fields are filled before it
        // first shows.
        super.addNotify();
        loadData();
    }

    /**
     * Joins entries with commas, for example a path and an object giving "<path string>,<key
     * string>". Every entry must be a DevicePath or a DbObject.
     */
    public static String getKeyStrList(final List<Object> mObjList) {
        final StringBuilder listStr = new StringBuilder();
        for (final Object dbObj : mObjList) {
            if (listStr.length() != 0) {
                listStr.append(",");
            }
            if (dbObj instanceof DevicePath) {
                listStr.append(((DevicePath)dbObj).getString());
            } else {
                listStr.append(((DbObject) dbObj).getKeyStr());
            }
        }
        return listStr.toString();
    }

    /**
     * Checks the array fields only for a rectangular copy, and the mCopyMode test comes first
     * because those fields are null in move mode. Any exception is logged and reported as false.
     */
    private boolean isValidConfig() {
        try {
            if (mCopyMode && (mCboParaMode.getSelectedItem() == PARAMETER_MODE.RECTANGULAR)) {
                AFieldValidator.validateInt(mTxtXQty);
                AFieldValidator.validateInt(mTxtYQty);

                AFieldValidator.validateDouble(mTxtXSpacing);
                AFieldValidator.validateDouble(mTxtYSpacing);
            }
        } catch (final Exception e) {
            ALog.logError("Invalid parameters, unable to apply");
            return false;
        }
        return true;
    }

    protected void apply() throws AFieldValidationException {

        // Validate before starting any transaction.
        if (sThisObjectTypeString == OBJECT_TYPE.DEVICE) {
            // For devices, the orientation check may parse X/Y and ask the user. A "No" stops
            // apply() before any transaction opens.
            if (!preapplyDeviceCheck()) {
                return;
            }
        }

        // Copying a fixed device is allowed, so only a move is blocked here.
        if (!mCopyMode && hasFixedDevice()) {
            return; // fixed devices cannot be moved
        }
        if (!isValidConfig()) {
            return;
        }
        // Every command below runs inside one DbTransaction named, for example, "Copy Relative",
        // and the try-with-resources closes it when the block ends.
        try (DbTransaction trans = DbHistory
                .newDbTransaction(mDb, getTransactionName())) {

            // The type and copy flag are sent as commands first, so the move commands that follow
            // read the same static state.
            Cp.exec("com.velvevik.orbit.ui.ObjectCopyOrMoveUI.setObjectTypeString(\"%s\")",
                    sThisObjectTypeString);
            Cp.exec("com.velvevik.orbit.ui.ObjectCopyOrMoveUI.setCopying(%b)", mCopyMode);

            // A null combo means move mode. Both move mode and mode NONE use the single
            // copy-or-move path.
            if ((mCboParaMode == null) || (mCboParaMode.getSelectedItem() == PARAMETER_MODE.NONE)) {
                copyOrMoveObject();
            } else if (mCopyMode && (mCboParaMode.getSelectedItem() == PARAMETER_MODE.RECTANGULAR)) {
                copyObjectParameterized((PARAMETER_MODE) mCboParaMode.getSelectedItem());
            }
            // Resets the copy flag so later moves, from this dialog or elsewhere, do not copy.
            if (mCopyMode) {
                Cp.exec("com.velvevik.orbit.ui.ObjectCopyOrMoveUI.setCopying(false)");
            }
        }
        // Offers the next free pin name after a copy, so pressing Apply again makes a further copy
        // with a new name.
        updateNewName();
        OrbitIO.refreshViewsOf(mDb);
    }

    private void copyOrMoveObject() throws AFieldValidationException {
        prepareObjectsForMove(mObjSet);
        // The path string is empty when the selection spans more than one device path.
        final String devPathStr = (mObjSet.getDevicePathIfOnlyOne() == null) ? ""
                : mObjSet.getDevicePathIfOnlyOne().toString();

        // Only the XY reference takes its point from the text fields. Unparsable text falls back
        // to 0.
        if (mCoRefPoint.getSelectedItem() == Reference.XY) {
            mRefPoint.setRefPoint(new APoint2D(
                    mUnit.fromUserString(mTxtRefX.getText(), 0L),
                    mUnit.fromUserString(mTxtRefY.getText(), 0L)));
        }
        // The entered values pass through the reference point before they are sent. The rotation
        // is normalised, and the mirror is false for pins.
        final long x = mRefPoint.toRefX(getXFromUserString());
        final long y = mRefPoint.toRefY(getYFromUserString());
        final float r = getRotFromString();
        final boolean mirror = getIsMirror();

        // Clears any earlier _sync variable, creates a fresh ContactObjectSyncEngine, adds each
        // moved object to it, and finally executes and unsets it.
        Cp.exec("unset(\"_sync\");");
        Cp.exec(
                "_sync = new com.velvevik.orbit.automation.contact_sync.ContactObjectSyncEngine(curDb());");

        for (final SelObj selObj : mObjSet.values()) {
            // Sends setNextName before each object, so copyPin uses the edited name for each copy.
            if (mTxtName != null) {
                Cp.exec("com.velvevik.orbit.ui.ObjectCopyOrMoveUI.setNextName(\"%s\")",
                        AStringEscape.escapeJavaString(mTxtName.getText()));
            }
            // Pin instances are addressed by their template key, which moveAbsolute and getPinInst
            // expect.
            final String objStr = getObjKeyStr(selObj);
            if (mRbAbsolute.isSelected()) {
                // Builds a command such as moveAbsolute(curDb(), "", "<key>", 100L, 200L,
                // 90.000000f, false). %f writes six decimals, and the L and f suffixes keep the
                // arguments typed as long and float.
                Cp.exec("com.velvevik.orbit.ui.ObjectCopyOrMoveUI.moveAbsolute(curDb(), \"%s\", \"%s\", %dL, %dL, %ff, %b)",
                        devPathStr, objStr, x, y, r, mirror);
            } else {
                Cp.exec("com.velvevik.orbit.ui.ObjectCopyOrMoveUI.moveRelative(curDb(), \"%s\", \"%s\", %dL, %dL, %ff, %b)",
                        devPathStr, objStr, x, y, r, mirror);
            }
            Cp.exec("_sync.addToSyncLoc(%s);", CpHelper.getObjCmdStr(selObj.getDbObject()));
        }
        Cp.exec("_sync.execute()");
        Cp.exec("unset(\"_sync\");");
    }

    /**
     * Uses the same reference, rotation and mirror handling as copyOrMoveObject, and adds the grid
     * quantities and spacings. LEFT negates the X spacing and DOWN negates the Y spacing. Example:
     * X quantity 3 to the right with spacing s and Y quantity 2 downward put the copies at x, x+s,
     * x+2s and at y, y-s. Everything is handed to a ParameterCopyEngine built through Cp.
     */
    private void copyObjectParameterized(final PARAMETER_MODE mode) throws AFieldValidationException {
        assert mode == PARAMETER_MODE.RECTANGULAR;// only RECTANGULAR is supported
        prepareObjectsForMove(mObjSet);
        final String devPathStr = (mObjSet.getDevicePathIfOnlyOne() == null) ? ""
                : mObjSet.getDevicePathIfOnlyOne().toString();
        if (mCoRefPoint.getSelectedItem() == Reference.XY) {
            mRefPoint.setRefPoint(new APoint2D(
                    mUnit.fromUserString(mTxtRefX.getText(), 0L),
                    mUnit.fromUserString(mTxtRefY.getText(), 0L)));
        }
        final long x = mRefPoint.toRefX(getXFromUserString());
        final long y = mRefPoint.toRefY(getYFromUserString());
        final float r = getRotFromString();
        final boolean mirror = getIsMirror();

        // isValidConfig has already checked these as integers, so parseInt only sees validated
        // text.
        final int xQty = Integer.parseInt(mTxtXQty.getText());
        final int yQty = Integer.parseInt(mTxtYQty.getText());
        long spaceX = mUnit.fromUserString(mTxtXSpacing.getText());
        long spaceY = mUnit.fromUserString(mTxtYSpacing.getText());
        // RIGHT and UP keep the spacing positive, and only LEFT and DOWN flip its sign.
        if (mCboXOrder.getSelectedItem() == PARAMETER_ORDER.LEFT) {
            spaceX = -spaceX;
        }
        if (mCboYOrder.getSelectedItem() == PARAMETER_ORDER.DOWN) {
            spaceY = -spaceY;
        }

        // Builds a literal such as new String[] {"a","b"} that the Cp command passes to
        // setObjectKeys.
        final StringBuilder param = new StringBuilder("new String[] {");
        boolean firstItem = true;
        for (final SelObj selObj : mObjSet.values()) {
            if (!firstItem) {
                param.append(",");
            } else {
                firstItem = false;
            }
            param.append("\"" + getObjKeyStr(selObj) + "\"");
        }
        param.append("}");

        // The engine lives in the Cp variable _paraEngine, is cleared before and after use, and is
        // configured field by field through its setters before exec.
        Cp.exec("unset(\"_paraEngine\")");
        Cp.exec(
                "_paraEngine = new com.velvevik.orbit.ui.ObjectCopyOrMoveUI.ParameterCopyEngine(curDb())");
        Cp.exec("_paraEngine.setX(%dL)", x);
        Cp.exec("_paraEngine.setY(%dL)", y);
        Cp.exec("_paraEngine.setRotate(%ff)", r);
        Cp.exec("_paraEngine.setMirror(%b)", mirror);

        Cp.exec("_paraEngine.setXQty(%d)", xQty);
        Cp.exec("_paraEngine.setYQty(%d)", yQty);
        Cp.exec("_paraEngine.setXSpace(%dL)", spaceX);
        Cp.exec("_paraEngine.setYSpace(%dL)", spaceY);
        Cp.exec("_paraEngine.setDevicePath(\"%s\")", devPathStr);
        Cp.exec("_paraEngine.setObjectKeys(%s)", param.toString());
        Cp.exec("_paraEngine.setAbsolute(%b)", mRbAbsolute.isSelected());
        // The mode goes in as the enum constant name, such as "RECTANGULAR", and the engine only
        // stores it.
        Cp.exec("_paraEngine.setMode(\"%s\")", mCboParaMode.getSelectedItem());

        Cp.exec("_paraEngine.exec()");
        Cp.exec("unset(\"_paraEngine\")");

    }

    /**
     * Logs every fixed device in the selection, not just the first, then returns true if at least
     * one was found.
     */
    private boolean hasFixedDevice() {
        int numFixed = 0;
        for ( SelObj selObj : mObjSet.values()) {
            final DbObject obj = selObj.getDbObject();
            if ((obj instanceof Device) && ((Device) obj).getIsFixed()) {
                ALog.logWarn("Device, %s, is fixed.", ((Device) obj).getName());
                numFixed++;
            }
        }
        if (numFixed > 0) {
            ALog.logError("This command does not move fixed devices.");
            return true;
        } else {
            return false;
        }
    }

    private String getObjKeyStr(final SelObj selObj) {
        final DbObject obj = selObj.getDbObject();
        String objStr;
        if (obj instanceof PinInstance) {
            // A pin instance is addressed by its template key, matching the key lookups in
            // moveAbsolute and getPinInst.
            objStr = ((PinInstance) obj).getPinTemplate().getKeyStr();
        } else {
            objStr = obj.getKeyStr();
        }
        return objStr;
    }

    private Long getXFromUserString() throws AFieldValidationException {
        // Invalid text throws AFieldValidationException, which mApplyListener catches. Valid text
        // is converted from user units to internal units.
        return mUnit.fromUserString(AFieldValidator.validateDouble(mTxtX));
    }

    private Long getYFromUserString() throws AFieldValidationException {
        return mUnit.fromUserString(AFieldValidator.validateDouble(mTxtY));
    }

    private float getRotFromString() throws AFieldValidationException {
        final double rot = AUtil.doubleFromString(AFieldValidator.validateDouble(mTxtRotation));
        // The rotation is normalised through ATransformUtil.normRot before it goes into any
        // command.
        return ATransformUtil.normRot((float) rot);
    }

    private boolean getIsMirror() {
        // Pins have no mirror checkbox, so they are never mirrored from this dialog.
        return (mCbMirror != null) && mCbMirror.isSelected();
    }

    private String getTransactionName() {
        // Gives "Move Absolute", "Move Relative", "Copy Absolute" or "Copy Relative" as the undo
        // entry name.
        return String.format("%s %s", mCopyMode ? "Copy" : "Move", mRbAbsolute.isSelected() ? "Absolute" : "Relative");
    }

    /**
     * NONE means a single copy or move. RECTANGULAR sends the copy through ParameterCopyEngine.
     */
    private enum PARAMETER_MODE {
        NONE("None"),
        RECTANGULAR("Rectangular");

        public String getUserName() {
            return this.userName;
        }

        final String userName;

        PARAMETER_MODE(final String name) {
            this.userName = name;
        }
    }

    /**
     * Only LEFT and DOWN change the sign of the spacing in copyObjectParameterized.
     */
    private enum PARAMETER_ORDER {
        UP("Up"),
        DOWN("Down"),
        LEFT("Left"),
        RIGHT("Right");

        public String getUserName() {
            return this.userName;
        }

        final String userName;

        PARAMETER_ORDER(final String name) {
            this.userName = name;
        }
    }

    protected void updateNewName() {
        // Picks a new base name the first time, or when the field no longer shows the last
        // generated name because the user typed something. An empty field becomes "<pin
        // name>-copy". Numbers 1, 2, ... are then added until the device template has no pin of
        // that name. Example: with "A-copy" and "A-copy1" taken, the field shows "A-copy2". After
        // that copy, the next call yields "A-copy3".
        getPinToCopy().ifPresent(pinT -> {

            // generate a pin name that is not used yet in the device template

            if ((mBaseName == null) || (mGenName == null)
                    || !mGenName.equals(mTxtName.getText())) {
                mBaseName = mTxtName.getText().isEmpty() ? (pinT.getName()
                        + "-copy") : mTxtName.getText();
            }

            mGenName = mBaseName;
            final DeviceTemplate devT = pinT.getDeviceTemplate();
            long i = 1;
            while (devT.getPinByName(mGenName) != null) {
                mGenName = mBaseName + i;
                i++;
            }
            mTxtName.setText(mGenName);
        });
    }

    /**
     * A single object always passes. For several devices, and only when X or Y is non-zero,
     * instances of the same device are grouped. Any whose rotation or mirror differs from the
     * first recorded instance of that device is listed, and the user must confirm before
     * continuing. Every selected object must be a Device, since each one is cast.
     */
    protected boolean preapplyDeviceCheck() throws AFieldValidationException {
        final Collection<DevicePath> pathsToModify = Lists.newLinkedList();

        // With fewer than two objects there is nothing to compare, so the check always passes.
        if (mObjSet.size() < 2) {
            // only one device path to apply operation to
            pathsToModify.add(mObjSet.getDevicePaths().next());
        } else {

            // get move values
            final long x = getXFromUserString();
            final long y = getYFromUserString();
            // A pure rotation or mirror change, with zero X and Y, skips the orientation
            // comparison.
            final boolean moveRequested = ((x != 0) || (y != 0));

            final HashMap<Device, DevicePath> device2Path = Maps.newHashMap();
            final HashMultimap<DevicePath, DevicePath> ref2Invalid = HashMultimap.create();

            // record the first path of each device and collect the paths in another orientation
            for ( SelObj selObj : mObjSet.values()) {
                // Cast unchecked, because apply() calls this only for the DEVICE type.
                Device curDevice = (Device) selObj.getDbObject();

                for (DevicePath curPath : selObj.getPaths()) {
                    // The device is appended to the path so that rotation and mirror include the
                    // instance's own placement.
                    curPath = new DevicePath(curPath, curDevice);

                    DevicePath existPath = device2Path.get(curDevice);

                    if (existPath != null) {
                        if (moveRequested) {
                            // Example: the first instance at rotation 0 and another at 90, with an
                            // offset of (10, 0), lists the second. The same world offset gives it
                            // a different translation in its own frame.
                            if ((curPath.getRot() != existPath.getRot()) || (curPath.getMirror() != existPath.getMirror())) {
                                ref2Invalid.put(existPath, curPath);
                            }
                        }
                    } else {
                        device2Path.put(curDevice, curPath);
                    }
                }
            }

            long totalInvalid = 0;
            // Each device with differing instances gets one warning, listing each differing path
            // with its rotation and mirror.
            for (DevicePath refPath : ref2Invalid.keySet()) {
                Set<DevicePath> invalids = ref2Invalid.get(refPath);

                int count = invalids.size();
                totalInvalid += count;

                ALog.logWarn("%d instance(s) of device '%s' specified in orientation other than rotated %s mirrored %b:", count, refPath.toString(), AUtil.doubleToString(refPath.getRot()), refPath.getMirror());
                for (DevicePath invalid : invalids) {
                    ALog.logWarn("\t%s is rotated %s mirrored %b", invalid, AUtil.doubleToString(invalid.getRot()), invalid.getMirror());
                }
            }

            // one dialog for all
            if (totalInvalid > 0) {
                // A single confirmation dialog covers every differing instance, with the total
                // count and the entered X and Y.
                String msg = String.format("The selection contains %d device instances that are not in the same"
                        + "\norientation as the primary instances to be moved, continuing may result"
                        + "\nin unexpected results as the specified device trasnlation (%s, %s)"
                        + "\nwill be applied to the primary instances but will result in different"
                        + "\ntranslations for the instances in other orientations.\n\nDo you want to continue the move operation?",
                        totalInvalid, mTxtX.getText(), mTxtY.getText());
                // showConfirmDialog returns 0 for YES. No, or closing the dialog, cancels apply().
                if (0 != JOptionPane.showConfirmDialog(getOwner(), msg, "Move Devices", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * A parameter holder that Cp commands fill through setters and then run with exec. Fields not
     * set keep Java defaults, so an unset quantity of 0 makes exec move nothing.
     */
    public static class ParameterCopyEngine {
        public ParameterCopyEngine(final Db db) {
            this.db = db;
        }

        long x, y;
        float r;
        boolean mirror;
        int xQty, yQty;
        long spaceX;
        long spaceY;
        boolean isAbsolute;
        String pathStr;
        final List<String> objKeys = new LinkedList<>();
        String mode;
        Db db;

        public void setX(final long x) {
            this.x = x;
        }

        public void setY(final long y) {
            this.y = y;
        }

        public void setRotate(final float r) {
            this.r = r;
        }

        public void setMirror(final boolean m) {
            this.mirror = m;
        }

        public void setXQty(final int xQty) {
            this.xQty = xQty;
        }

        public void setYQty(final int yQty) {
            this.yQty = yQty;
        }

        public void setXSpace(final long spaceX) {
            this.spaceX = spaceX;
        }

        public void setYSpace(final long spaceY) {
            this.spaceY = spaceY;
        }

        public void setDevicePath(final String pathStr) {
            this.pathStr = pathStr;
        }

        public void setObjectKeys(final String[] objKeys) {
            // Appends rather than replaces, so a second call adds to the keys from the first.
            for (String objKey : objKeys) {
                this.objKeys.add(objKey);
            }
        }

        public void setAbsolute(final boolean isAbsolute) {
            this.isAbsolute = isAbsolute;
        }

        public void setMode(final String mode) {
            this.mode = mode;
        }

        public boolean exec() {
            // Runs a grid of xQty by yQty cells and moves each key once per cell. Absolute mode
            // places each copy at (x + i·spaceX, y + j·spaceY), and relative mode uses the same
            // sums as offsets. Example: x=y=0, two by two, spaceX=100 and spaceY=-100 give (0,0),
            // (0,-100), (100,0) and (100,-100). Each call copies when sCopying is set, which
            // apply() sends beforehand.
            for (int i = 0; i < xQty; i++) {
                for (int j = 0; j < yQty; j++) {
                    for (final String objKey : objKeys) {
                        if (isAbsolute) {
                            ObjectCopyOrMoveUI.moveAbsolute(db, pathStr, objKey, x + (i * spaceX), y + (j * spaceY), r,
                                    mirror);
                        } else {
                            ObjectCopyOrMoveUI.moveRelative(db, pathStr, objKey, x + (i * spaceX), y + (j * spaceY), r,
                                    mirror);
                        }
                    }
                }
            }
            // Views are refreshed once, after the whole grid is done, and exec always reports
            // true.
            OrbitIO.refreshViewsOf(db);
            return true;
        }

    }

}
