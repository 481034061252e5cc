/*
 * Runs a design-rule check that looks, layer by layer, for conductors on different nets that sit
 * closer than the required clearance. For each layer it pairs device pins on the layer with the
 * layer's wires, then pairs wires with each other, then metals with each other. The scope option
 * and the engine's just-selected flag decide which layers and items take part. Each failing pair
 * becomes a ClearanceViolation appended to mViolations, which execute clears at the start and
 * whose size it returns. Each violation keeps the device path it was found under, and uses it to
 * turn the two items into world shapes, text and Select/Show actions.
 */
package com.velvevik.orbit.drc.checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.drc.DRC;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class LayerInterconnectCheck implements DRC.Check {

    /**
     * ALL checks every layer and item. SELECTED_LAYERS skips layers missing from the engine's
     * selection. SELECTED_INTERCONNECT keeps every layer but only pairs whose pins, wires or
     * metals are all in that selection.
     */
    public enum Scope {
        ALL,
        SELECTED_LAYERS,
        SELECTED_INTERCONNECT,
    }

    /*[doc]
     *** Options for the Layer Interconnect Check
     */
    public DRC.Option<Scope> OptScope
            = new DRC.OptionEnum<Scope>("Scope of items to check", Scope.class, Scope.ALL);

    public DRC.Option<Boolean> OptCheckPadToTrace
            = new DRC.OptionBoolean("Check clearance between pads and traces", true);

    /**
     * Read inside checkWireToWire rather than in execute, so the wire pair loop still runs and
     * each call returns at once when this is off.
     */
    public DRC.Option<Boolean> OptTraceToTrace
            = new DRC.OptionBoolean("Check clearance between traces", true);

    /**
     * When false, pad-to-wire and wire-to-wire pairs are skipped if either net reports isUnused.
     */
    public DRC.Option<Boolean> OptCheckClearToNetUnused
            = new DRC.OptionBoolean("Check clearance to NetUnused", true);

    // convenience methods for set
    public void setOptScope(Scope b) {
        OptScope.set(b);
    }
    public void setOptCheckPadToTrace(boolean b) {
        OptCheckPadToTrace.set(b);
    }
    public void setOptTraceToTrace(boolean b) {
        OptTraceToTrace.set(b);
    }
    public void setOptCheckClearToNetUnused(boolean b) {
        OptCheckClearToNetUnused.set(b);
    }

    // convenience methods for get
    public Scope getOptScope() {
        return OptScope.get();
    }
    public boolean getOptCheckPadToTrace() {
        return OptCheckPadToTrace.get();
    }
    public boolean getOptTraceToTrace() {
        return OptTraceToTrace.get();
    }
    public boolean getOptCheckClearToNetUnused() {
        return OptCheckClearToNetUnused.get();
    }

    /**
     * Instance initializers run in textual order, so the four option fields are already set here;
     * declaring this array above them would fill it with nulls.
     */
    protected DRC.Option<?> OPTIONS[] = new DRC.Option<?> [] {
        OptScope,
        OptCheckPadToTrace,
        OptTraceToTrace,
        OptCheckClearToNetUnused
    };

    protected DRC.Options mOptions = new DRC.Options(OPTIONS);
    /**
     * Results of the most recent execute; checkPadToWire and checkWireToWire append to it
     * directly.
     */
    protected DRC.Violations mViolations = new DRC.Violations();

    @Override
    public String getName() {
        return "Layer Interconnect";
    }

    @Override
    public DRC.Options getOptions() {
        return mOptions;
    }

    @Override
    public long execute(DRC.Engine context) {
        Db db = context.getDb();
        Selection selection = context.getSelection();
        // The database's current selection, distinct from the engine's selection; it serves only
        // the just-selected filter, while the engine's selection drives the scope option.
        Selection cursel = Selection.getCurrentSelectionForDb(db);

        // clear previous results
        mViolations.clear();

        // check pad to conductor distances
        for(Layer layer : db.getObjects(Layer.class)) {
            if (OptScope.get() == Scope.SELECTED_LAYERS && selection.contains(layer) == false) {
                continue;
            }

            Substrate substrate = layer.getSubstrate();
            // A layer without a substrate is logged and skipped entirely, so none of its pins,
            // wires or metals are checked.
            if (substrate == null) {
                ALog.logError("Layer '%s' has no substrate.", layer.getName());
                continue;
            }

            // skip all objects that belong to an unselected layer
            if (context.isJustSelected()
                && cursel.contains(layer) == false) {
                continue;
            }

            // check device pins to traces
            ArrayList<HierPin> portsOnLayer = layer.getDPPOnLayer();
            // Every pin on the layer is tested against every wire of the same layer, so the cost
            // is pins times wires; under SELECTED_INTERCONNECT both the pin and the wire must be
            // selected.
            for (int i = 0; i < portsOnLayer.size(); i++) {
                PinInstance dport = portsOnLayer.get(i).getPin();
                if (OptScope.get() != Scope.SELECTED_INTERCONNECT
                    || selection.contains(dport)) {
                    if (OptCheckPadToTrace.get() == true) {
                        for(Wire wire : layer.getWires()) {
                            if (OptScope.get() == Scope.SELECTED_INTERCONNECT
                                && selection.contains(wire) == false) {
                                continue;
                            }
                            checkPadToWire(portsOnLayer.get(i), wire);
                        }
                    }
                }
            }

            // check trace to trace clearance
            ArrayList<Wire> wires = AUtil.arrayList(layer.getWires());
            // Index pairs with j > i visit each unordered pair once with no self-pairs; three
            // wires give (0,1), (0,2) and (1,2).
            for (int i = 0; i < wires.size(); ++i) {
                Wire wire1 = wires.get(i);
                if (OptScope.get() == Scope.SELECTED_INTERCONNECT
                    && selection.contains(wire1) == false) {
                    continue;
                }

                for (int j = i+1; j < wires.size(); ++j) {
                    Wire wire2 = wires.get(j);
                    if (OptScope.get() == Scope.SELECTED_INTERCONNECT
                        && selection.contains(wire2) == false) {
                        continue;
                    }

                    this.checkWireToWire(wire1, wire2);
                }
            }

            // check metal to metal
            ArrayList<Metal> metals = AUtil.arrayList(layer.getMetals());
            for (int i = 0; i < metals.size(); i++) {
                Metal metal1 = metals.get(i);
                if (OptScope.get() == Scope.SELECTED_INTERCONNECT
                    && selection.contains(metal1) == false) {
                    continue;
                }

                for (int j = i+1; j < metals.size(); j++) {
                    Metal metal2 = metals.get(j);
                    if (OptScope.get() == Scope.SELECTED_INTERCONNECT
                        && selection.contains(metal2) == false) {
                        continue;
                    }

                    // Only a non-null result from checkMetalToMetal is kept.
                    addIfNotNull(mViolations, checkMetalToMetal(metal1, metal2));
                }
            }

        }

        // The count equals the violations added in this run, since the list was cleared at the
        // start.
        return mViolations.size();
    }

    @Override
    public DRC.Violations getViolations() {
        return mViolations;
    }

    /**
     * Early exits run cheapest first: a wire with no points, a pin on the same net, unused nets
     * when that option is off, no pad shape on the wire's layer, and disjoint bounding boxes; only
     * then is the path distance computed.
     */
    public void checkPadToWire(HierPin dpp, Wire wire) {
        DevicePath path = dpp.getPath();
        PinInstance port = dpp.getPin();

        Net trace_net = wire.getNet();
        // The pin's net comes from the hierarchical pin's substrate net and is compared with the
        // wire's net by identity.
        Net port_net = dpp.getSubstrateNet();

        // do not check the port if the trace has no path data
        if (wire.getPath().getPointCount() == 0) {
            return;
        }

        // do not check the port if it is connected to the trace
        if (port_net == trace_net) {
            return;
        }

        // do not check if clearance to NetUnused is disabled
        if (OptCheckClearToNetUnused.get() == false
            && (port_net.isUnused() || trace_net.isUnused())) {
            return;
        }

        Layer layer = wire.getLayer();
        // The pad shape is taken on the wire's own layer; null means the pin has nothing there to
        // compare.
        AGeom padgeom = port.getSubstrateShapeOnLayer(path, layer);
        if (padgeom == null) {
            return;
        }

        // check drawn objects
        APath wirepath = wire.getPath();
        APath padpath = padgeom.toPoly().toPath();

        // Pairs whose bounding boxes do not intersect are dropped before the costlier path-to-path
        // distance is computed.
        ARect ri = wire.getBB();
        ARect rj = padpath.getBounds();
        if (ri.intersects(rj) == false) {
            return;
        }

        long dist = wirepath.distanceToPath(padpath);

        // check against clearance
        long clear = Math.max(getPortClearance(port), getWireClearance(path.getLast(), wire));
        // The clearance is the larger of the pin and wire rules, and 0 turns the test off. With
        // clear 10, a distance of 8 is reported and a distance of 9 is not.
        if (clear > 0
            && dist < clear - 1) {  // Reduce by one, allow for rounding error. Prevent spurious violations when dis==1 and clear==2
            mViolations.add(new ClearanceViolation(path, port, wire, clear, dist));
        }
    }

    /**
     * Check for clearance violation between two wires.
     */
    public void checkWireToWire(Wire wire1, Wire wire2) {
        // implicit DRC option check
        if (OptTraceToTrace.get() == false) {
            return;
        }

        // Nets are compared by identity; the same Net object on both wires counts as connected.
        Net trace_net1 = wire1.getNet();
        Net trace_net2 = wire2.getNet();

        // do not check wires if they are connected
        if (trace_net1 == trace_net2) {
            return;
        }

        // do not check if clearance to NetUnused is disabled
        if (OptCheckClearToNetUnused.get() == false
            && (trace_net1.isUnused() || trace_net2.isUnused())) {
            return;
        }

        APath wirepath1 = wire1.getPath();
        APath wirepath2 = wire2.getPath();
        // The distance is computed before the bounding-box test, and pairs with disjoint boxes are
        // discarded afterwards anyway.
        long dist = wirepath1.distanceToPath(wirepath2);

        // if two wires don't overlap, skip
        ARect ri = wire1.getBB();
        ARect rj = wire2.getBB();
        if (ri.intersects(rj) == false) {
            return;
        }

        // check against clearance
        for (Device d : wire1.getDeviceTemplate().getDeviceInstances()) {
            // One candidate is made per instance of wire1's device template, each carrying that
            // instance's device path. getWireClearance does not read its device argument, so clear
            // and dist are the same for every instance, and a template placed three times yields
            // either no violations or three for one wire pair.
            long clear = Math.max(getWireClearance(d, wire1), getWireClearance(d, wire2));
            if (clear > 0
                && dist < clear - 1) { // Reduce by one, allow for rounding error. Prevent spurious violations when dis==1 and clear==2.
                DevicePath path = d.getADevicePath();
                mViolations.add(new ClearanceViolation(path, wire1, wire2, clear, dist));
            }
        }
    }

    public DRC.Violation checkMetalToMetal(Metal metal1, Metal metal2) {
        /* not implemented */
        return null;
    }

    long getPortClearance(PinInstance pin) {
        /* not implemented */
        return 0;
    }

    /**
     * A missing layer gives 0, which disables the comparison in the callers. A missing rule set
     * gives twice the default unit distance in database units. Otherwise the WIRE_CLEAR constraint
     * for the layer is returned, and it must be a non-null Long for the cast and unboxing to
     * succeed.
     */
    long getWireClearance(Device device, Wire wire) {
        Layer layer = wire.getLayer();
        if (layer == null) {
            return 0;
        }
        RuleSet rs = RuleSetMgr.getMyRuleSet(wire);
        if (rs == null) {
            // no spacing value defined, use reasonable default
            return 2L*Design.getDefaultUnitDistDbuCount();
        }
        long dist = (Long) RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_CLEAR, layer);
        return dist;
    }

    long getMetalClearance(Metal metal) {
        /* not implemented */
        return 0;
    }

    /**
     * Generic helper so that a check returning null for "no violation" can be passed straight in.
     */
    static public <T> void addIfNotNull(Collection<T> c, T i) {
        if (i != null) {
            c.add(i);
        }
    }

    //------------------------------------------------------------------------

    public class ClearanceViolation implements DRC.Violation {

        /**
         * Distances are in database units. path is later used to move local geometry into world
         * coordinates and to resolve net names up the hierarchy.
         */
        public ClearanceViolation(DevicePath path, DbObject dbo1, DbObject dbo2, long min, long actual) {
            this.mPath = path;
            this.mDbo1 = dbo1;
            this.mDbo2 = dbo2;
            this.mMin = min;
            this.mActual = actual;
        }

        @Override
        public String getDescription() {
            // The unit comes from the first object's database and turns both distances into
            // user-facing strings.
            Unit u = Design.getUnit(mDbo1.getDb());
            return String.format("<h1>Clearance violation</h1>"
                + "<div><span class='label'>%s:</span><span class='value'> %s</span></div>"
                + "<div><span class='label'>%s:</span><span class='value'> %s</span></div>"
                + "<div><span class='label'>Required separation:</span><span class='value'> %ss</span></div>"
                + "<div><span class='label'>Actual separation:</span><span class='value'> %ss</span></div>",
                getName(mDbo1), getDesc(mDbo1),
                getName(mDbo2), getDesc(mDbo2),
                u.toUserStr(mMin, true), u.toUserStr(mActual, true));
        }

        @Override
        public APoint2D getLocation() {
            // Computed once and cached; the centre of whatever distanceTo returns for the two
            // shapes.
            if (mLocation == null) {
                AGeom shape1 = getShape(mDbo1);
                AGeom shape2 = getShape(mDbo2);
                mLocation = shape1.distanceTo(shape2).center();
            }
            return mLocation;
        }

        @Override
        public String getName() {
            return String.format("%s to %s", getName(mDbo1), getName(mDbo2));
        }

        @Override
        public List<Action> getActions() {
            return List.of(mSelect, mShow);
        }

        /**
         * Adds both objects to the database's current selection without clearing it, then
         * refreshes the view.
         */
        Action mSelect = new AbstractAction("Select") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Selection s = Selection.getCurrentSelectionForDb(mDbo1.getDb());
                s.add(mDbo1);
                s.add(mDbo2);
                OrbitIO.getApp().refreshCurrentView();
            }
        };

        Action mShow = new AbstractAction("Show") {
            @Override
            public void actionPerformed(ActionEvent e) {
                show(mDbo1);
                show(mDbo2);
            }
        };

        @Override
        public ARect getBounds() {
            // expand enlarges r in place, so the result covers both shapes.
            ARect r = getShape(mDbo1).getBounds();
            r.expand(getShape(mDbo2).getBounds());
            return r;
        }

        @Override
        public DRC.Check getCheck() {
            return LayerInterconnectCheck.this;
        }

        public AGeom getShape(DbObject dbo) {
            // Dispatch is on the exact class, so subclasses fall to the last branch and get null.
            // A pin shape is fetched through mPath with no layer, while wire and metal geometry is
            // transformed by mPath's transform.
            Class<?> cls = dbo.getClass();
            if (cls == PinInstance.class) {
                PinInstance port = (PinInstance)dbo;
                return port.getSubstrateShapeOnLayer(mPath, null);
            } else if (cls == Wire.class) {
                Wire w = (Wire)dbo;
                return w.getPath().transform(mPath.getTransform());
            } else if (cls == Metal.class) {
                Metal m = (Metal)dbo;
                return m.getGeom().transform(mPath.getTransform());
            } else {
                assert(false);
                return null;
            }
        }

        public String getName(DbObject dbo) {
            if (dbo == null) {
                return "null";
            }
            Class<?> cls = dbo.getClass();
            if (cls == PinInstance.class) {
                PinInstance port = (PinInstance)dbo;
                return port.getName();
            } else {
                return dbo.getDbClass().getName();
            }
        }

        /**
         * A null net, or one with no topmost net along mPath, yields the text "null" through
         * string concatenation.
         */
        public String getNetName(Net net) {
            if (net == null) {
                return "" + net;
            }
            Net topnet = NetMap.getTopmostNet(net, mPath);
            if (topnet == null) {
                return "" + topnet;
            }
            return topnet.getName();
        }

        public String getDesc(DbObject dbo) {
            if (dbo == null) {
                return "null";
            }
            Class<?> cls = dbo.getClass();
            if (cls == PinInstance.class) {
                PinInstance port = (PinInstance)dbo;
                String net = getNetName(port.getNet());
                return String.format("Net '%s'", net);
            } else if (cls == Wire.class) {
                Wire wire = (Wire)dbo;
                // The wire's net name is used directly rather than through getNetName, so it is
                // not mapped to the topmost net as it is for pins and metals.
                String net = wire.getNet().getName();
                String lyr = "" + wire.getLayer().getName();
                return String.format("Net '%s' on Layer '%s'", net, lyr);
            } else if (cls == Metal.class) {
                Metal metal = (Metal)dbo;
                String net = getNetName(metal.getNet());
                String lyr = "" + metal.getLayer().getName();
                return String.format("Net '%s' on Layer '%s'", net, lyr);
            } else  {
                // Any other class shows its "name" field if the class defines one, and otherwise
                // its key string.
                DbClass dbc = dbo.getDbClass();
                if (dbc.getField("name") != null) {
                    return "" + dbo.getStringValue("name");
                } else {
                    return "Key: " + dbo.getKeyStr();
                }
            }
        }

        public void show(DbObject dbo) {
            Class<?> cls = dbo.getClass();
            if (cls == PinInstance.class) {
                PinInstance port = (PinInstance)dbo;
                ShowMeTheWay.addHierPin(new HierPin(mPath, port));
            } else if (cls == Wire.class) {
                // Wire and metal markers need the current view, cast to DesignView2D; with no view
                // nothing is shown.
                DesignView2D view = (DesignView2D) OrbitIO.getCurView();
                if (view == null) {
                    return;
                }
                Wire w = (Wire)dbo;
                // The marker goes at the wire's central point, moved into world coordinates
                // through mPath.
                APoint2D pt = w.getPath().getCentralPoint().transform(mPath.getTransform());
                ShowMeTheWay smtw = view.getShowMeTheWay();
                smtw.addShowMe(pt, "Wire");
            } else if (cls == Metal.class) {
                Metal m = (Metal)dbo;
                DesignView2D view = (DesignView2D) OrbitIO.getCurView();
                if (view == null) {
                    return;
                }
                APoint2D pt = m.getGeom().getBounds().center().transform(mPath.getTransform());
                ShowMeTheWay smtw = view.getShowMeTheWay();
                smtw.addShowMe(pt, "Metal");
            } else {
                assert(false);
            }
        }

        // member data
        protected DevicePath mPath;
        protected DbObject mDbo1;
        protected DbObject mDbo2;
        protected long mMin;
        protected long mActual;
        /**
         * Stays null until the first getLocation call fills it.
         */
        protected APoint2D mLocation = null;

    } // class ClearanceViolation
}
