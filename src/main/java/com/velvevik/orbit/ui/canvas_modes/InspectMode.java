/*
 * Logs, through ALog, the visible design objects found under a chosen location, formatted in the
 * view's user units. A left click converts the screen point to world coordinates with the canvas
 * transform. Mouse movement keeps the option panel's X/Y fields on the cursor's world position,
 * and pressing Enter in either field inspects the typed values. All of these end in
 * showInfoForWorldPt, which logs a header, any interface floorplan at the point, and then a line
 * for each matching object; logDevice and logPort write the device and pin lines themselves.
 * mUnit, taken from the view at install time, formats every coordinate, rectangle and width.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.google.common.collect.Lists;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.log.ALogHelper;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * InspectMode supports a user inspecting areas of the design.
 */
public class InspectMode extends AbstractViewMode {

    public static final String MODE_KEY = "InspectMode";
    public static final String MODE_NAME = "Inspect";
    /**
     * Starts as Unit.IDENTITY. installMode replaces it with the view's unit and falls back to
     * IDENTITY when there is no view or the view has no unit, so pt, rect and the width output
     * never format with a null unit.
     */
    protected Unit mUnit = Unit.IDENTITY;
    protected OptionWorkspace mOptionPanel;

    @Override
    public void installMode(DesignView2D _view) {
        super.installMode(_view);
        mUnit = mView == null ? null : mView.getUnit();
        // The panel exists only after installMode, so mouseMoved and getOptionPanel rely on the
        // mode having been installed first.
        mOptionPanel = new OptionWorkspace();
        if (mUnit == null) {
            mUnit = Unit.IDENTITY;
        }
    }

    @Override
    public void mouseClicked(DesignView2D.MouseAction e) {
        super.mouseClicked(e);

        // Only the left button inspects. Other buttons still reach the superclass handler above.
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }

        showInfoForScreenPt(e.getPoint());
    }

    @Override
    public void mouseMoved(DesignView2D.MouseAction e) {
        super.mouseMoved(e);
        // Because the fields follow every mouse move, pressing Enter without editing re-inspects
        // the last hovered world position.
        mOptionPanel.updateLocation(e.getPoint());
    }

    /**
     * Two-row X/Y form whose fields both show the hovered world location and accept a location to
     * inspect.
     */
    protected class OptionWorkspace extends JPanel {

        JTextField mTxtX;
        JTextField mTxtY;

        OptionWorkspace() {
            GridBagManager l = new GridBagManager(this);
            mTxtX = new JTextField("0", 12);
            mTxtY = new JTextField("0", 12);
            mTxtX.addActionListener(e -> {
                showInfo();
            });
            mTxtY.addActionListener(e -> {
                showInfo();
            });
            l.add(new JLabel("X:"), GridBagManager.LEFT);
            l.add(mTxtX, GridBagManager.LEFT.insets(0));
            l.newline();
            l.add(new JLabel("Y:"), GridBagManager.LEFT);
            l.add(mTxtY, GridBagManager.LEFT.insets(0));
            l.addFillX();

        }

        public void updateLocation(Point p) {
            // When no view is installed, the current view from OrbitIO is stored into the mode's
            // own mView, so later calls reuse it. The cast requires that view to be a
            // DesignView2D.
            if (mView == null) {
                // Fall back to the current view
                mView = (DesignView2D) OrbitIO.getCurView();
            }
            APoint2D worldPoint = mView.getCanvas().getXForm().getWorldPt(p);
            mTxtX.setText("" + worldPoint.getX());
            mTxtY.setText("" + worldPoint.getY());
        }

        private void showInfo() {
            try {
                // Both fields must parse as whole numbers, so text such as "12.5" throws
                // NumberFormatException. Any failure, including one inside the inspection, is
                // logged only at debug level and nothing is shown.
                long x = Long.parseLong(mTxtX.getText());
                long y = Long.parseLong(mTxtY.getText());
                showInfoForWorldPt(new APoint2D(x, y));
            } catch (Exception e) {
                ALog.logDebug(e, "Cannot show info");
            }
        }
    }

    @Override
    public JPanel getOptionPanel() {
        return mOptionPanel;
    }

    public void showInfoForUserPt(double x, double y) {
        // Converts each user-unit coordinate to world coordinates with mUnit.fromUser, the inverse
        // of the user formatting used in the output.
        APoint2D worldPt = new APoint2D(mUnit.fromUser(x), mUnit.fromUser(y));
        showInfoForWorldPt(worldPt);
    }

    public void showInfoForScreenPt(Point p) {
        // Same fallback as updateLocation: a missing view is replaced by OrbitIO's current view
        // before the screen point is transformed.
        if (mView == null) {
            // Fall back to the current view
            mView = (DesignView2D) OrbitIO.getCurView();
        }
        APoint2D worldPoint = mView.getCanvas().getXForm().getWorldPt(p);
        showInfoForWorldPt(worldPoint);
    }

    /**
     * Based on the colorizer 'colorizer', determine if hi is visible or not
     *
     * @param hi the object to check
     * @param colorizer the ViewColorizer, may be null
     * @return true, if hi is visible to colorizer
     */
    public static boolean isVisible(HierInst<DbObject> hi, ViewColorizer colorizer) {
        if (colorizer == null) {
            // No colorizer, in this case, we return true.
            return true;
        }
        return colorizer.isVisible(hi);
    }

    /**
     * Use ALog to output the info for device 'd'.
     *
     * @param path the path of the device
     * @param d the device
     */
    private void logDevice(DevicePath path, Device d) {
        DeviceTemplate t = d.getTemplate();
        APoint2D relLoc = d.getLoc();
        // The six placeholders are filled in order: the escaped path as a selectable element, the
        // template name ("" without a template), the absolute location, the relative location, the
        // bounds, and the template type ("-" without a template). Rotation, flip and mirror notes
        // are appended after all placeholders, so they never shift the arguments.
        String format = "Device '%s' template '%s' at absolute %s, relative %s, with bounds %s of type %s";
        float r = d.getRotate();
        if (r != 0f) {
            format += " rotated " + r;
        }
        boolean flip = d.getFlipped();
        if (flip) {
            format += " flipped";
        }
        boolean m = d.getMirror();
        if (m) {
            format += " and mirrored about Y-axis";
        }
        // The absolute location is a default-constructed point put through the device path's
        // transform, while the relative location is the device's own getLoc.
        ALog.logInfo(format,
                ALogHelper.createSelectElement(HierInst.create(path, d), path.escapedString()),
                t == null ? "" : t.getName(), pt(new APoint2D().transform(path.getTransform())),
                pt(relLoc), rect(d.getBounds()), t == null ? "-" : t.getType());
    }

    /**
     * Use ALog to output the info for port 'port' of PinTemplate 'pin'.
     *
     * @param path the path of the containing device
     * @param pin the pin template
     * @param port the port of the pin
     * @param dtRelPt -- point in device template relative coordinates
     */
    private void logPort(DevicePath path, PinTemplate pin, PortTemplate port,
                         APoint2D dtRelPt) {
        // Maps the hit point from device-template coordinates into the port's local frame, using
        // the inverse of the port's local transform, so it can be tested directly against the
        // pad's layer shapes.
        APoint2D portRelPt = dtRelPt.transform(ATransformUtil.inverse(port
                .getLocalTransform()));
        String s = "";
        ArrayList<LayerShape> lshapes = AUtil.arrayList(port.getPadTemplate().getLayerShapes());
        // Report layers in reverse layer order
        Collections.sort(lshapes, new Comparator<LayerShape>() {
            @Override
            public int compare(LayerShape o1, LayerShape o2) {
                // The comparator orders by each shape's layer and is reversed, so shapes on
                // higher-ordered layers are tested and logged first. Every intersecting shape
                // produces its own line.
                return o1.getLayer().compareTo(o2.getLayer());
            }
        }.reversed());
        for (LayerShape ls : lshapes) {
            AGeom g = ls.getGeom();
            if (g.intersects(portRelPt)) {
                // Hit the port shape, report.
                Net n = pin.getNet();
                // The comparison is by reference. The "Topmost" suffix appears only when NetMap
                // resolves the pin's net to a different net object along this path.
                Net topNet = NetMap.getTopmostNet(n, path);
                String topNetStr = "";
                if (topNet != n) {
                    topNetStr = String.format(" (Topmost: '%s')",
                            topNet.getFullPathName());
                }
                String portStr = "";
                // Port numbers are shown only for pins with more than one port, because otherwise
                // the pin name alone is unambiguous.
                if (pin.hasMultiplePorts()) {
                    portStr = String.format(" (port %d)", port.getPortNum());
                }
                Layer layer = ls.getLayer();
                APoint2D relLoc = port.getLoc();
                s = String.format(
                        "   PinTemplate '%s'%s type %s on Layer '%s', Net '%s'%s,",
                        pin.getName(), portStr, pin.getType(),
                        layer.getName(), n.getName(), topNetStr);
                // Both locations come from the port, not the pin. The absolute location is the
                // port location transformed by the device path, and the rotation and mirror text
                // come from getRotateMirrorDesc.
                s += String.format(
                        " at absolute %s , relative %s%s, with shape %s %s",
                        pt(relLoc.transform(path.getTransform())),
                        pt(relLoc), getRotateMirrorDesc(pin.getRotate(),
                                pin.getMirror()), g.getName(), g.toString(mUnit));

                // Instance details need the path's device, so they are skipped for an empty path.
                // They list a differing instance name and the personality string, joined by a
                // space, and the bracket is omitted when both are empty.
                if (path != null && !path.isEmpty()) {
                    PinInstance pinInst = PinInstance.getPinInstance(path.getDevice(), pin);
                    if (pinInst != null) {
                        String instInfo = "";
                        if (!AUtil.equals(pinInst.getName(), pin.getName())) {
                            instInfo += String.format("name '%s'", pinInst.getName());
                        }
                        String personalityStr = pinInst.getPersonalitiesString(true, false);
                        if (personalityStr.length() > 0) {
                            instInfo += String.format("%s%s",
                                    instInfo.length() > 0 ? " " : "",
                                    personalityStr);
                        }
                        if (instInfo.length() > 0) {
                            s += String.format(" [Instance info: %s]", instInfo);
                        }
                    }
                }
                s += ".";
                ALog.logInfo(s);
                s = null;
            }
        }
    }

    /**
     * Use ALog to output the information for everything intersecting with 'worldPoint'
     *
     * @param worldPoint the location in world coordinates
     */
    public void showInfoForWorldPt(APoint2D worldPoint) {
        // The limit is checked before each line is logged, and only after objectsShown exceeds it.
        // For example, lines are logged until objectsShown reaches 101, and the next object after
        // that logs the stop message instead of its own line.
        int MaxObjectsOutput = 100;

        Db db = mView.getDb();
        ViewColorizer colorizer = mView.getColorizer();

        final Design design = Design.getDesign(db);

        /**
         * For use to make sure that we do not write a PinTemplate more than
         * once.
         */
        HashSet<PinTemplate> printedPins = new HashSet<PinTemplate>();

        String s = String.format(
                "========= Inspecting Location %s %s =========", pt(worldPoint), mUnit.getUserName());
        ALog.logInfo(s);

        // Find Interface(s) under position
        Interface intf = Interface.find(db, worldPoint, false);
        // The floorplan returned for the point supplies the pin count and the actual IO count
        // string. The interface supplies the expected count for comparison.
        if (intf != null) {
            Floorplan fp = intf.find(worldPoint);
            s = null;
            String cnt = fp.getIOCountStr();
            s = String
                    .format("Interface '%s' Floorplan %s (%d pins, IO/Count(Actual: %s, Expected: %d)",
                            intf.getName(), fp.getName(),
                            fp.getNumFloorplanPins(), cnt, intf.getExpectedIOCount());
            ALog.logInfo(s);
        }

        int objectsShown = 0;

        // Objects hidden by the view's colorizer are skipped before any output. Hidden objects
        // neither log nor count toward the limit.
        for (final HierInst<DbObject> hierInst : design.getObjectsAt(worldPoint)) {
            if (!isVisible(hierInst, colorizer)) {
                continue;
            }

            final DevicePath path = hierInst.getPath();
            final DbObject dbo = hierInst.getDbObject();
            // The geometry tests below use this point, which is the world point expressed relative
            // to the object's device path, rather than the raw world point.
            final APoint2D dtRelPt = path.getDeviceRelativePoint(worldPoint);

            // Only the branches that assign s add a line here and increment objectsShown. Device
            // and pin lines are logged inside logDevice and logPort, so they never count toward
            // the limit.
            s = null;

            // Devices are logged without a geometry test; being returned by getObjectsAt is
            // enough.
            if (dbo instanceof Device) {
                final Device device = (Device) dbo;
                logDevice(path, device);
            } else if (dbo instanceof PortTemplate) {
                PortTemplate port = (PortTemplate) dbo;
                PinTemplate pin = port.getPinTemplate();

                // A pin is reported once per inspection, through whichever of its ports is found
                // first. This continue also skips the limit check.
                if (printedPins.contains(pin)) {
                    // Already printed this pin!
                    continue;
                }
                printedPins.add(pin);
                logPort(path, pin, port, dtRelPt);
            } else if (dbo instanceof Wire) {
                Wire wire = (Wire) dbo;
                APath gpath = wire.getPath();
                Layer layer = wire.getLayer();
                Net net = wire.getNet();
                // A wire is reported only when its path contains the point. Start and end points
                // are added only for a path with at least one point.
                if (gpath.intersects(dtRelPt)) {
                    s = String.format("   Wire %s of type %s; Layer '%s'; Net '%s'; width %s",
                            wire.getKeyStr(),
                            wire.getType(),
                            layer == null ? "" : layer.getName(),
                            net == null ? "" : net.getName(),
                            mUnit.toUserStr(wire.getWidth()));
                    APath wirePath = wire.getPath();
                    if (wirePath != null && wirePath.getPointCount() > 0) {
                        s += String.format("; start %s; end %s",
                                wirePath.getFirstPoint().toString(mUnit),
                                wirePath.getLastPoint().toString(mUnit));
                    }

                }
            } else if (dbo instanceof Metal) {
                Metal metal = (Metal) dbo;
                Layer layer = metal.getLayer();
                AGeom geom = metal.getGeom();
                if (geom.intersects(dtRelPt)) {
                    s = String.format("   Metal of shape '%s' on Layer %s (Net '%s')",
                            geom.copySimplestGeom().getUserName(),
                            layer.getName(),
                            metal.getNet().getName());
                }
            } else if (dbo instanceof Obstacle) {
                Obstacle o = (Obstacle) dbo;
                // A set collects the distinct layers whose shapes contain the point, skipping
                // shapes without geometry. The names are then sorted and joined with a trailing
                // space each.
                HashSet<Layer> layers = new HashSet<Layer>();
                for (LayerShape ls : o.getLayerShapes()) {
                    AGeom geom = ls.getGeom();
                    if (geom == null) {
                        continue;
                    }
                    if (geom.intersects(dtRelPt)) {
                        layers.add(ls.getLayer());
                    }
                }

                if (!layers.isEmpty()) {
                    String layerList = "";
                    LinkedList<String> layerNames = Lists.newLinkedList();
                    for (Layer l : layers) {
                        layerNames.add(l.getName());
                    }
                    Collections.sort(layerNames);
                    for (String l : layerNames) {
                        layerList += l + " ";
                    }
                    s = String.format("   %s on layers %s", o.toString(), layerList);

                }
            } else if (dbo instanceof Bundle) {
                // Bundles are reported without any geometry test. The width is the defined arity,
                // and layer names are deduplicated, sorted and comma-separated.
                Bundle b = (Bundle) dbo;
                s = String.format("   Bundle '%s'; width %d", b.getName(), b.getDefinedArity());
                HashSet<Layer> layers = new HashSet<Layer>();
                for (Layer l : b.getLayers()) {
                    layers.add(l);
                }

                if (!layers.isEmpty()) {
                    String layerList = layers.stream().map(l -> l.getName()).sorted().collect(Collectors.joining(", "));
                    s += String.format("; connections on layers: %s", layerList);
                }

            } else {
                // With assertions disabled, an unexpected type leaves s null, so nothing is logged
                // for it.
                assert false : "Unexpected database object found";
            }
            if (objectsShown > MaxObjectsOutput) {
                ALog.logInfo("Maximum number of items shown (%d), output stopped.",
                        MaxObjectsOutput);
                break;
            }
            if (s != null) {
                ALog.logInfo(s);
                ++objectsShown;
            }
        }
    }

    /**
     * For example, rot 90 and mirror true give " rotated 90.000000 mirrored", because %f prints
     * six decimals. Zero rotation without a mirror gives "".
     */
    protected static String getRotateMirrorDesc(float rot, boolean mirror) {
        return (rot == 0f ? "" : String.format(" rotated %f", rot))
                + (mirror ? " mirrored" : "");
    }

    @Override
    public String getName() {
        return MODE_NAME;
    }

    @Override
    public Cursor getCursor() {
        return UIUtil.createCursor(OrbitIcons.INSPECT);
    }

    /**
     * Both helpers print "[null]" for a missing value and otherwise format with mUnit.
     */
    protected String pt(APoint2D p) {
        return p == null ? "[null]" : p.toString(mUnit);
    }

    protected String rect(ARect r) {
        return r == null ? "[null]" : r.toString(mUnit);
    }
}
