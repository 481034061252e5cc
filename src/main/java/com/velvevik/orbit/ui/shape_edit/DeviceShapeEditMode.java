/*
 * Edits a device template's shapes in a 2D design view by finding, creating and renaming devices
 * under the current device path. Shape lookup either queries the database directly or runs a
 * command that leaves the hit in the session variable iseShape and makes the hit's path current.
 * Creation maps the drawn geometry into device coordinates and runs the create commands in one
 * history transaction. It then reads iseShape back and wraps it with mDevicePath. The options
 * panel has a name field that renames the device when the name is free, and a button that switches
 * the view to the partition tool.
 */
package com.velvevik.orbit.ui.shape_edit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.ATextField;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.cmd.ShapeCommands;
import com.velvevik.orbit.cmd.ShapeCommands.HierGeom;
import com.velvevik.orbit.cmd.ShapeCommands.OwnedGeom;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.partitionTool.PartitionToolMode;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Optional;

import javax.swing.JButton;

/**
 * DesignViewMode for editing a device-template's shapes.
 */
public class DeviceShapeEditMode extends ShapeEditMode<DeviceTemplate> {
    /**
     * The settings key is the fully qualified class name, so each mode class stores its settings
     * separately.
     */
    public static final String SettingsSection = DeviceShapeEditMode.class.getName();
    public static final String MODE_NAME = DeviceShapeEditMode.class.getSimpleName();

    /**
     * Creates and installs a new DeviceShapeEditMode into the given design-view
     *  but does not alter any of the contents of the design-view.
     */
    public static DeviceShapeEditMode install(DesignView2D view) {
        // No device path is set here, so the mode starts with whatever path the base class holds.
        DeviceShapeEditMode dse = new DeviceShapeEditMode();
        view.setMode(dse);
        return dse;
    }

    /**
     * Creates and installs a new DeviceShapeEditMode into the given design-view, and sets
     *  it to edit the given device path.
     */
    public static DeviceShapeEditMode startEdit(DesignView2D view, DevicePath path,
                                                boolean showOptionsUI)
    {
        // A null view yields null, and no mode is created.
        if (view == null) { return null; }

        DeviceShapeEditMode dsem = new DeviceShapeEditMode();
        // The flag is set before the view installs the mode, so it is already in place when
        // installation runs.
        dsem.setShowOptionsUIOnInstall(showOptionsUI);
        view.setMode(dsem);
        // The path is applied only after the mode is installed in the view.
        dsem.setDevicePath(path);
        return dsem;
    }

    /** {@inheritDoc} */
    @Override
    public String getSettingsSection() { return SettingsSection; }

    /** {@inheritDoc} */
    @Override
    public String getModeName() { return MODE_NAME; }

    /** {@inheritDoc} */
    @Override
    public String getCreatedObjectName() { return "device"; }

    /** {@inheritDoc} */
    @Override
    protected HierGeom<DeviceTemplate>
    findShape(APoint2D loc, boolean useCp) {
        // One screen pixel converted to world units serves as the hit tolerance.
        final long delta = getWorldLen(1); // 1 pixel

        // The direct lookup leaves the session variables, the edit shape and the device path
        // untouched.
        if (!useCp) {
            final String devPath = (mDevicePath == null) ? null : mDevicePath.escapedString();
            final HierGeom<DeviceTemplate> hgo =
                    ShapeCommands.findDeviceTemplateShapeAtLoc(mView.getDb(), loc.getX(), loc.getY(), delta, devPath);
            return hgo;
        }

        // Inside the command text the path becomes either a quoted string literal or the bare
        // keyword null.
        final String strDPath = (mDevicePath == null) ? "null" :
                String.format("\"%s\"", mDevicePath.escapedString());
        clearEditShape(false);
        final HierGeom<DeviceTemplate> hgo = (HierGeom<DeviceTemplate>) Cp.exec(
                "iseShape = ShapeCommands.findDeviceTemplateShapeAtLoc(curDb(), %dL, %dL, %dL, %s)",
                loc.getX(), loc.getY(), delta, strDPath);
        // On a hit, iseShape is narrowed from the hierarchical wrapper to its owned geometry, and
        // the mode adopts the hit's path. On a miss the result is returned unchanged.
        if (hgo instanceof HierGeom) {
            Cp.exec("iseShape = iseShape.getOwnedGeom()");
            setDevicePath(hgo.getPath());
        }
        return hgo;
    }

    /** {@inheritDoc} */
    @Override
    protected HierGeom<DeviceTemplate>
    createOwnedGeom(AGeom geom) {
        // Inverse transform the geometry so it is in the device's coordinate system.
        geom = geom.transform(mDevicePath.getInverseTransform());

        // Determine the shape anchor point.
        final APoint2D anchor = AGeomUtil.normalizeOrigin(geom);
        // Anchor and geometry are rendered as argument text for the command interpreter.
        final String anchorPtCmd = anchor.getAsStringArg();
        final String geomCmd = geom.getAsStringArg();
        // Without an options panel the new device gets an empty name.
        final String name = (mOptionsUI == null) ? "" : mTxtName.getText();

        // The commands are grouped as one "Create Shape" history step, and the transaction closes
        // before the result is read.
        try ( DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mView.getDb(), "Create Shape") ) {
            // Both session variables are cleared first, so a failed creation cannot leave a stale
            // shape to be read back below.
            Cp.exec("unset(\"iseShape\")");
            Cp.exec("unset(\"iseOwner\")");
            final Object iseOwner = Cp.exec("iseOwner = ShapeCommands.createDevice(curDb(), \"%s\", \"%s\", %s, %s)",
                    mDevicePath.escapedString(), quoteArg(name), anchorPtCmd, geomCmd);
            // If createDevice returns null, iseShape stays unset and the check below reports the
            // failure.
            if (iseOwner != null) {
                Cp.exec("iseShape = ShapeCommands.DeviceTemplateGeom.create(iseOwner.getTemplate())");
                Cp.exec("unset(\"iseOwner\")");
            }
        }

        final Object o = Cp.exec(false, "iseShape");
        final OwnedGeom<DeviceTemplate> og =
                ((o instanceof OwnedGeom) && (((OwnedGeom)o).getOwner() instanceof DeviceTemplate)) ?
                        ((OwnedGeom)o) : null;

        // Anything other than an owned geometry whose owner is a DeviceTemplate is logged,
        // iseShape is cleared, and null is returned.
        if (og == null) {
            ALog.logError(new RuntimeException(String.format("Unexpected command result %s", o)),
                    "Error creating LayerShape.");
            Cp.exec("unset(\"iseShape\")");
            return null;
        }
        return HierGeom.create(mDevicePath, og);
    }

    /** {@inheritDoc} */
    @Override
    protected ShapeEditMode<DeviceTemplate>.OptionsUI createOptionsUI() {
        return new ShapeEditMode<DeviceTemplate>.OptionsUI() {
            /** {@inheritDoc} */
            @Override
            protected void initUI() {
                // The field is created before the base setup runs, so it is already assigned if
                // that setup reaches initOwnerOpts or updateData.
                mTxtName = createTextDisplay();

                super.initUI();
                setTitle("Device Shape Editing");
            }
            /** {@inheritDoc} */
            @Override
            protected void initOwnerOpts(GridBagManager l) {
                l.add("Name:", GridBagManager.LEFT);
                l.add(mTxtName, GridBagManager.FILLX);
                // A rename is attempted both on Enter and when the field loses focus.
                mTxtName.addActionListener(e -> updateDeviceName());
                mTxtName.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusLost(FocusEvent e) {
                        updateDeviceName();
                    }
                });
                l.newline();
            }

            @Override
            protected void loadFootOpts(GridBagManager l) {
                //add the command button here
                final JButton btnPartition = new JButton("Partition");
                btnPartition.setIcon(OrbitIcons.PARTITION_TOOL);
                btnPartition.setToolTipText("Partition a device");
                btnPartition.addActionListener(e-> {
                    // The partition tool needs a device path, so without one the click only logs a
                    // warning.
                    if (mDevicePath == null) {
                        ALog.logWarn("Please select a device first!");
                        return;
                    }
                    ALog.logInfo("Selected devicepath:%s", mDevicePath);
                    PartitionToolMode ptm = PartitionToolMode.newInstance(mDevicePath);
                    mView.setMode(ptm);
                });
                initCmdButton(btnPartition);
                l.add(btnPartition);
            }
            /** {@inheritDoc} */
            @Override
            public void updateData() {
                super.updateData();
                final Optional<Device> oDev = getDevice();
                // An existing device supplies its own name. While a shape is being created, a name
                // is guessed from the parent template and the shape type being drawn.
                String name = oDev.map(d -> d.getName()).orElse(null);
                if (name == null && mState instanceof StateCreate) {
                    // guess name
                    final StateCreate sc = (StateCreate) mState;
                    name = ShapeCommands.getDeviceName(
                            (mDevicePath == null) ? null : mDevicePath.getDeviceTemplate(),
                            sc.mShapeType);
                }
                if (name == null) { name = ""; }
                updateText(mTxtName, name);
                // An empty name means there is no device and no guess, so editing stays disabled.
                mTxtName.setEditable(!name.isEmpty());
            }

            // Validates the typed name against the sibling names and renames the existing device
            // through a command only when the name is unused.
            void updateDeviceName() {
                final String uiName = mTxtName.getText();
                final Device device = getDevice().orElse(null);
                final DeviceTemplate parentT = (mDevicePath == null) ? null : mDevicePath.getDeviceTemplate();

                if (device != null) {
                    // An empty or unchanged name is ignored, and the status icon is left as it is.
                    if (uiName.isEmpty() || uiName.equals(device.getName())) { return; }
                    if (device.getParent().getChild(uiName) != null) {
                        mTxtName.setStatus(ATextField.IconError, "The specified name is already in use");
                    } else {
                        // The device is addressed by its key string, and the new name is escaped
                        // for the quoted literal.
                        Cp.exec("curDb().getByKeyStr(Device.class, \"%s\").setName(\"%s\")",
                                device.getKeyStr(), quoteArg(uiName));
                        mTxtName.clearStatus();
                    }
                } else {
                    // With no device yet, the name is only checked against the parent template's
                    // children; createOwnedGeom uses it later.
                    if (parentT != null && parentT.getChild(uiName) != null) {
                        mTxtName.setStatus(ATextField.IconError, "The specified name is already in use");
                    } else {
                        mTxtName.clearStatus();
                    }
                }
            }
        };
    }

    /**
     * Escapes a value for use inside a double-quoted string literal of a command.
     */
    private static String quoteArg(String s) {
        // A null value yields an empty string. For example, a"b becomes a\"b and a backslash is
        // doubled.
        if (s == null) { return ""; }
        final StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"':  sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns empty when there is no edit shape, its path is null, or the path has no device.
     */
    public Optional<Device> getDevice() {
        final HierGeom<DeviceTemplate> hDevT = getEditHierShape();
        final DevicePath path = (hDevT == null) ? null : hDevT.getPath();
        final Device device = (path == null) ? null : path.getDevice();
        return Optional.ofNullable(device);
    }

    /**
     * Holds the name field shared by the options panel and createOwnedGeom.
     */
    ATextField mTxtName;
}
