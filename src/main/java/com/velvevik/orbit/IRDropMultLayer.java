/*
 * Builds a multi-layer IR-drop problem for a named net of a top-level device and sends it to a
 * remote solver. Each pin is split into per-layer "pin shapes" named "device:pin:layer". Wires
 * between shapes and vias through a pin's own layer stack become conductance edges in an
 * undirected graph, and each metal of the net above a size limit records which pin shapes touch
 * it. The caller must first pick the net with selectPowerNet and set source and sink pins, because
 * solve and the connectivity builders read those fields. solve then flattens the graph, metals,
 * cutouts and pin outlines into arrays, scales coordinates by the geometry unit, posts them as
 * JSON and maps the returned voltage drops back to sink pin shapes.
 */
package com.velvevik.orbit;

import com.google.common.graph.MutableValueGraph;
import com.google.common.graph.ValueGraphBuilder;
import com.google.gson.Gson;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomWithCutouts;
import com.velvevik.acl.geom.AOutlineGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;

import java.awt.geom.AffineTransform;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

/**
 * Holds the selected net, the source and sink pins and the physical constants that every builder
 * shares. One instance serves one top device, and later calls to selectPowerNet or the pin setters
 * change that shared state before the next solve.
 */
public class IRDropMultLayer {

    // constructor
    public IRDropMultLayer(String topDevPath) {
        // Captured once here; every later device and net lookup in this class goes through this
        // db.
        mdb = OrbitIO.getCurDb();
        this.mTopDevPathStr = topDevPath;
        // Both forms are kept: the string goes into the result file header, and the parsed path
        // prefixes the device names in setSrcPins and setSinkPinsCurrents.
        this.mTopDevPath    = DevicePath.fromString(mdb, mTopDevPathStr);

        this.mDevTop = Device.fromPath(mdb, topDevPath);
        // Multiplier from raw geometry coordinates to the values sent to the solver. Lengths are
        // scaled by it once and areas by its square, e.g. a raw area of 1e12 becomes 1e-12.
        this.mGeoUnit = 1.0e-12;
        this.mSigMLayer = 5.96e7;    // conductivity of the metal layers
        // Vias through a pin stack use their own conductivity, which currently has the same value
        // as the metal layers.
        this.mSigVia    = 5.96e7;
    }

    // get poly of an circle/outline/rect/path. 
    public APolygon getGeomPoly(AGeom g){
        APolygon p = null;
        // Dispatches on the geometry's type-name string, not on its Java class, so a new geometry
        // type needs a new branch here. Unknown types fall through to a warning and a null result,
        // and every caller in this class treats null as fatal and exits.
        String type = g.getName();

        if (type.equals("circle")) {
            ACircle c = (ACircle) g;
            p = c.toClosedPoly(mArcToPolyResolution);
        } else if ( type.equals("outlinegeom") ) {
            AOutlineGeom h = (AOutlineGeom) (Object) g;
            // The arc resolution is changed only for this one conversion and the old value is put
            // back at 72, so the shared outline object keeps its own setting.
            int oldRes = h.setArcToPolyResultion(mArcToPolyResolution);
            p = h.toPoly();
            h.setArcToPolyResultion(oldRes);
        } else if ( type.equals("rect") ) {    
            ARect r = (ARect) g;
            p = r.toPoly();
        } else if ( type.contentEquals("path") ) {
            APath path = (APath) g;
            p = path.toPoly();
        } else if ( type.equals("polygon") ) {
            // A polygon is returned as the same object, only cast, so any change to the result
            // also changes the source geometry.
            p = (APolygon) g;
        } else {
            System.out.println("warnning....AGeom type: " + type + " could not convert to poly");
        }

        return p;
    }

    /**
     * Returns the metal's outer boundary as a polygon and refills cps with one polygon per cutout,
     * in child order. cps is cleared first, so it holds only this metal's cutouts. Geometries that
     * are neither with-cutouts nor outlines go through getGeomPoly and leave cps empty. The cutout
     * count here must match getMetalNumCutouts, because solve sizes its flat cutout array from
     * that method and fills it from this one.
     */
    public APolygon genMetalGeom(Metal metal, ArrayList<APolygon> cps){
        APolygon op = null;
        cps.clear();
        AGeom gm = metal.getGeom();
        String type = gm.getName();

        if ( type.equals("geomwithcutouts") ) {
            AGeomWithCutouts gc = (AGeomWithCutouts) (Object) gm;
            AOutlineGeom outer = (AOutlineGeom) (Object) gc.getOuter();
            outer.setArcToPolyResultion(mArcToPolyResolution);
            op = outer.toPoly();

            ACompositeGeom cutouts = (ACompositeGeom) gc.getCutout();
            for(AGeom h : cutouts.getChildren()) cps.add(getGeomPoly(h));
        } else if ( type.equals("outlinegeom") ) { 
            AOutlineGeom outer = (AOutlineGeom) (Object) gm;
            outer.setArcToPolyResultion(mArcToPolyResolution);
            op = outer.toPoly();
        } else {
            op = getGeomPoly(gm);
        }               

        return op;
    }

    /**
     * Counts cutouts without building any polygons, so solve can size the flat cutout array before
     * converting metals; every type other than geometry-with-cutouts counts as zero.
     */
    public long getMetalNumCutouts(Metal metal){
        AGeom gm = metal.getGeom();
        String type = gm.getName();

        if ( type.equals("geomwithcutouts") ) {
            AGeomWithCutouts gc = (AGeomWithCutouts) (Object) gm;
            ACompositeGeom cutouts = (ACompositeGeom) gc.getCutout();
            return cutouts.getChildCount();
        }

        return 0;
    }

    /**
     * Stores the supply voltage that solve uses for percent figures, then scans every net in the
     * db for an exact name match. With duplicate names the last match wins. With no match mNet
     * becomes null, so a matching net must exist before any builder or solve runs.
     */
    public void selectPowerNet(String netName, double volt){
        this.mVolt = volt;
        mNet = null;
        for (Net n : mdb.getObjects(Net.class)) {
            if ( netName.contentEquals(n.getName()) ) {
                mNet = n;
            }
        }
        if (mNet != null){
            System.out.println( "net found: " + mNet.getName());
        }
    }

    /**
     * Turns each wire of the net into a conductance edge between two pin shapes on the wire's
     * layer. An end with a real pin uses that pin's last shape on the layer, moved into top
     * coordinates. An end without a pin becomes a virtual pin: a square as wide as the wire,
     * centred on the path end, kept only if it overlaps a metal of the net on that layer. Virtual
     * pin shapes are also registered on that metal, so the solver can tie the wire end into the
     * metal sheet.
     */
    public void genPinShapeConnDueToWires(Map<String, HashSet<Integer>> pinLayers,   // pin to layers map
                                                Map<String, APolygon> PinGeoms,     // PinGeoms["pinName"] is the final pin geom
                                                MutableValueGraph<String, Double> pinShapeConnGraph,  // graph that contains the connectivity between different pin shapes of this net
                                                Map<Metal, HashSet<String>> metalPinShapeMap    // metal to pin shapes map
                                                ){ 

        for (Wire wire : mNet.getWires()) {
            
            // Only the thickness is scaled by mGeoUnit; width and length stay raw, because only
            // their ratio is used at 239.
            double tz    = wire.getLayer().getHeight()*mGeoUnit;             // layer thickness

            Layer layer = wire.getLayer();
            int layerOrder = layer.getOrder();
            long wire_l = wire.getLength();
            long wire_w = wire.getWidth();


            HierInst<PinTemplate> pa = wire.getPinA();
            HierInst<PinTemplate> pb = wire.getPinB();
            
            String pia_name = "";
            String pib_name = "";
            AGeom pia_geom = null;
            AGeom pib_geom = null;
            Metal metal_a = null;
            Metal metal_b = null;

            if (pa != null) {
                PinInstance pia = PinInstance.getPinInstance(pa, true);
                pia_name = genPinInstName(pia);
                AffineTransform T = pia.getDevice().getTransform().getTransform();
                List<AGeom> geoms = (List<AGeom>) pia.getPinTemplate().getPortTemplate(0).getShapesOnLayer(layer).stream().collect(Collectors.toList());
                // Takes the last shape that the pin's first port has on this layer, transformed by
                // the device transform; the pin needs at least one shape on that layer.
                pia_geom = geoms.get(geoms.size()-1).transform(T);                
            } else {
                APoint2D pt_a = wire.getPath().getFirstPoint();
                // For example, width 1000 at point (5000, 200) gives the square from (4500, -300)
                // to (5500, 700). With an odd width, integer division drops the half unit.
                ARect pin_shape_a = ARect.create(pt_a.getX()-wire_w/2, pt_a.getY()-wire_w/2, pt_a.getX()+wire_w/2, pt_a.getY()+wire_w/2);
                // If no metal of the net on this layer covers the square, the name stays empty and
                // the wire is skipped at the check below.
                metal_a = findFirstOverlapMetal(pin_shape_a, layer);
                if ( metal_a != null ) {
                    pia_name = "virtual_pin_" + wire.getName() + "_A";
                    pia_geom = pin_shape_a;
                }
            }


            if (pb != null) {
                PinInstance pib = PinInstance.getPinInstance(pb, true);
                pib_name = genPinInstName(pib);
                AffineTransform T = pib.getDevice().getTransform().getTransform();
                List<AGeom> geoms = (List<AGeom>) pib.getPinTemplate().getPortTemplate(0).getShapesOnLayer(layer).stream().collect(Collectors.toList());
                pib_geom = geoms.get(geoms.size()-1).transform(T);                
            } else {
                APoint2D pt_b = wire.getPath().getLastPoint();
                ARect pin_shape_b = ARect.create(pt_b.getX()-wire_w/2, pt_b.getY()-wire_w/2, pt_b.getX()+wire_w/2, pt_b.getY()+wire_w/2);
                metal_b = findFirstOverlapMetal(pin_shape_b, layer);
                if ( metal_b != null ) {
                    pib_name = "virtual_pin_" + wire.getName() + "_B";
                    pib_geom = pin_shape_b;
                }
            }

            // if one of the end point is null (or unavailable), we simply neglect this wire
            // we also neglect the wire that terminates on a single pin
            if (pia_name.isEmpty() || pib_name.isEmpty() || pia_name.equals(pib_name)) continue;
         
            // The layer sets collect every layer each pin is touched on; genPinShapeConnDueToPin
            // later chains these layers with via edges.
            if ( !pinLayers.containsKey( pia_name ) ) {
                pinLayers.put(pia_name, new HashSet<>());
            }

            if ( !pinLayers.containsKey(pib_name) ) {
                pinLayers.put(pib_name, new HashSet<>());
            }

            pinLayers.get(pia_name).add(layerOrder);
            pinLayers.get(pib_name).add(layerOrder);

            // Only the first geometry seen for a pin is kept. It is then reused for every layer of
            // that pin, both for the via area and for the shape outlines sent to the solver.
            if ( !PinGeoms.containsKey(pia_name) ) {
                APolygon pinPoly = getGeomPoly(pia_geom);

                if (pinPoly == null) {
                    System.out.println("the pin " + pia_name + " has non supoorted geom type\n");
                    // Ends the whole JVM, not just this call.
                    System.exit(1);
                }
                PinGeoms.put(pia_name, pinPoly);
            }

            if ( !PinGeoms.containsKey(pib_name) ) {
                APolygon pinPoly = getGeomPoly(pib_geom);

                if (pinPoly == null) {
                    System.out.println("the pin " + pib_name + " has non supoorted geom type\n");
                    System.exit(1);
                }
                PinGeoms.put(pib_name, pinPoly);
            }

            // Uses the same "pin:layer" format as genPinShapeName; solve and the metal map match
            // shapes by this exact string.
            String pia_shape_name = pia_name + ":" + Integer.toString(layerOrder);
            String pib_shape_name = pib_name + ":" + Integer.toString(layerOrder);

            pinShapeConnGraph.addNode(pia_shape_name);
            pinShapeConnGraph.addNode(pib_shape_name);

            // Conductance of a bar: conductivity times cross-section (width times thickness) over
            // length. With width 1000, length 10000 and a layer height of 35000000 raw units: 0.1
            // * 3.5e-5 * 5.96e7 = 208.6.
            double wire_y = (double)wire_w / (double)wire_l * tz * mSigMLayer ;
            // Wires joining the same two shapes are in parallel, so their conductances add; two
            // wires like the one above give 417.2.
            if (pinShapeConnGraph.hasEdgeConnecting(pia_shape_name, pib_shape_name)) {
                Double value = pinShapeConnGraph.edgeValueOrDefault(pia_shape_name, pib_shape_name, 0.0);
                wire_y += value;
            }

            pinShapeConnGraph.putEdgeValue(pia_shape_name, pib_shape_name, wire_y);

            // record the metal with pin shapes on it
            if (metal_a != null) {
                if (!metalPinShapeMap.containsKey(metal_a)) metalPinShapeMap.put(metal_a, new HashSet<>());
                HashSet<String> pinShapesOnMetal = metalPinShapeMap.get(metal_a);
                pinShapesOnMetal.add(pia_shape_name);
                metalPinShapeMap.put(metal_a, pinShapesOnMetal);
            }

            if (metal_b != null) {
                if (!metalPinShapeMap.containsKey(metal_b)) metalPinShapeMap.put(metal_b, new HashSet<>());
                HashSet<String> pinShapesOnMetal = metalPinShapeMap.get(metal_b);
                pinShapesOnMetal.add(pib_shape_name);
                metalPinShapeMap.put(metal_b, pinShapesOnMetal);
            }
        } // end of loop over all wires
    }

    /**
     * Attaches pins to the net's metals by geometry. For each metal, every pin of the net under
     * the top device and every source and sink pin is tested for overlap on that metal's layer. An
     * overlapping pin gains that layer in pinLayers and a shape name in the metal's set. No graph
     * edges are made here; the layer entries only feed the via step. Every metal that passes the
     * size filter gets an entry, even an empty one, and so is sent to the solver.
     */
    public void genPinShapeConnDueToPinMetalOverlap(Map<String, HashSet<Integer>> pinLayers,   // pin to layers map
        Map<String, APolygon> PinGeoms,     // PinGeoms["pinName"] is the final pin geom
        Map<Metal, HashSet<String>> metalPinShapeMap    // metal to pin shapes map
        ){

        Set<PinInstance> all_pins = mNet.getPinInstances(mDevTop).stream().collect(Collectors.toSet());
        // Collected into a set, so a source or sink pin that is already on the net is tested only
        // once.
        all_pins.addAll(mSrcPins);
        all_pins.addAll(mSinkPins);

        for (Metal metal : mNet.getMetals()) {

            Layer layer = metal.getLayer();
            int layerOrder = layer.getOrder();
            AGeom metalGeom = metal.getGeom();

            // Bounding-box area is in raw squared units, so 1e18 corresponds to a 1e9 by 1e9 box.
            // Smaller metals are left out of the solve entirely.
            if (metal.getBB().getArea() < 1e18) {
                System.out.println("warnning.......neglect metal that is just too small: " + metal.toString());
                continue;
            }

            // Reuses any set started by genPinShapeConnDueToWires, so virtual pin shapes on this
            // metal are kept alongside the overlapping real pins.
            if (!metalPinShapeMap.containsKey(metal)) metalPinShapeMap.put(metal, new HashSet<>());
            HashSet<String> pinShapesOnMetal = metalPinShapeMap.get(metal);                

            for (PinInstance p : all_pins) {
                String pinName = genPinInstName(p);

                List<AGeom> geoms = (List<AGeom>) p.getPinTemplate().getPortTemplate(0).getShapesOnLayer(layer).stream().collect(Collectors.toList());

                if (!geoms.isEmpty()) {
                    AffineTransform T = p.getDevice().getTransform().getTransform();
                    AGeom geom = geoms.get(geoms.size()-1).transform(T);

                    // Pins with no shape on the metal's layer are never tested, so a pin that
                    // reaches the metal only through another layer is not attached.
                    if (metalGeom.intersects(geom)) {
                        // This pin is on this metal, we need to add its shape on this metal
                        // we also create the corresponding pin shape instance
                        
                        if ( !pinLayers.containsKey( pinName ) ) {
                            pinLayers.put(pinName, new HashSet<>());                                    
                        }
                        pinLayers.get(pinName).add(layerOrder);

                        if ( !PinGeoms.containsKey(pinName) ) {
                            APolygon pinPoly = getGeomPoly(geom);
                            if (pinPoly == null) {
                                System.out.println("the pin " + pinName + " has non supoorted geom type\n");
                                System.exit(1);
                            }
                            PinGeoms.put(pinName, pinPoly);
                        }

                        String p_shape_name = pinName + ":" + Integer.toString(layerOrder);
                        pinShapesOnMetal.add(p_shape_name);
                    }
                }
            }
            metalPinShapeMap.put(metal, pinShapesOnMetal);    // update metalPinShapeMap;
        } // end of loop over all metal of this net
    }

    /**
     * Adds the vertical path through each pin. Its sorted layers are chained pairwise, and each
     * link is a via whose cross-section is the area of the stored pin polygon and whose length is
     * the gap between the two layers' z locations. A pin on a single layer gets no via edge. With
     * layers {1, 3, 4} the edges are 1-3 and 3-4, never 1-4. putEdgeValue replaces any value
     * already on an edge between those two shapes instead of adding to it.
     */
    public void genPinShapeConnDueToPin(Map<String, HashSet<Integer>> pinLayers,   // pin to layers map
                                            Map<String, APolygon> PinGeoms,     // PinGeoms["pinName"] is the final pin geom
                                            MutableValueGraph<String, Double> pinShapeConnGraph  // graph that contains the connectivity between different pin shapes of this net
                                            ){
        Substrate subst = mDevTop.getSubstrate();
        List<Layer> all_layers = subst.getLayers().stream().collect(Collectors.toList());
        double[]    layerLocZ  = new double[all_layers.size()]; 
        for (Layer layer : all_layers) {
            // Indexed by layer order, so layer orders must run from 0 to the layer count minus
            // one.
            layerLocZ[layer.getOrder()] = layer.getZLoc() * mGeoUnit;
        }

        for (Map.Entry<String, HashSet<Integer> > me : pinLayers.entrySet()) {
            System.out.println("------------------------------------------");
            String pinName = me.getKey();
            System.out.println(pinName);
            // PinGeoms must hold every pin in pinLayers; both earlier steps store a geometry
            // whenever they add a layer for a new pin.
            double pinArea = PinGeoms.get( pinName ).getArea()* mGeoUnit * mGeoUnit;      //  pin geom area
            double via_y_fac = mSigVia * pinArea;

            Integer[] layers = new Integer[me.getValue().size()];
            layers = me.getValue().toArray(layers);
            Arrays.sort(layers);

            for (int i = 0; i < layers.length; i ++) {
                System.out.print(layers[i]); System.out.print(" ");
                if (i < layers.length-1) {
                    String pinShapeName1 = pinName + ":" + Integer.toString(layers[i    ]);
                    String pinShapeName2 = pinName + ":" + Integer.toString(layers[i + 1]);
                    // For example, a raw area of 1e12 becomes 1e-12, so via_y_fac is 5.96e-5.
                    // Layers at raw z 0 and 20000000 are 2e-5 apart, giving 5.96e-5 / 2e-5 = 2.98.
                    double via_y = via_y_fac / Math.abs(layerLocZ[layers[i + 1]] - layerLocZ[layers[i]]) ;
                    pinShapeConnGraph.putEdgeValue(pinShapeName1, pinShapeName2, via_y);
                }
            }
            System.out.print("\n");
        }        
    }

    /**
     * Builds the same three maps in one pass, with some differences from genPinShapeConn. A wire
     * counts only when both ends are real pins and not the same reference, so no virtual pins are
     * made. A pin's geometry is stored only if it has a shape on the wire's layer. Each metal's
     * shape set starts empty. Only the three maps are cleared, not the graph.
     */
    public void genPinShapeConnStr(Map<String, HashSet<Integer>> pinLayers,   // pin to layers map
        Map<String, APolygon> PinGeoms,     // PinGeoms["pinName"] is the final pin geom
        MutableValueGraph<String, Double> pinShapeConnGraph,  // graph that contains the connectivity between different pin shapes of this net
        Map<Metal, HashSet<String>> metalPinShapeMap    // metal to pin shapes map
        ){

        pinLayers.clear();
        metalPinShapeMap.clear();
        PinGeoms.clear();            

        // we firstly deal with pin shapes connectivity due to wires
        for (Wire wire : mNet.getWires()) {
            
            double tz    = wire.getLayer().getHeight()*mGeoUnit;             // layer thickness

            Layer layer = wire.getLayer();
            int layerOrder = layer.getOrder();

            HierInst<PinTemplate> pa = wire.getPinA();
            HierInst<PinTemplate> pb = wire.getPinB();

            if (pa == null || pb == null || pa == pb) continue; // we only deal with wire that connects two pins
            PinInstance pia = PinInstance.getPinInstance(pa, true);
            PinInstance pib = PinInstance.getPinInstance(pb, true);

            String pia_name = genPinInstName(pia);
            String pib_name = genPinInstName(pib);

            if ( !pinLayers.containsKey( pia_name ) ) {
                pinLayers.put(pia_name, new HashSet<>());
            }

            if ( !pinLayers.containsKey(pib_name) ) {
                pinLayers.put(pib_name, new HashSet<>());
            }

            pinLayers.get(pia_name).add(layerOrder);
            pinLayers.get(pib_name).add(layerOrder);

            if ( !PinGeoms.containsKey(pia_name) ) {
                AffineTransform T = pia.getDevice().getTransform().getTransform();
                List<AGeom> geoms = (List<AGeom>) pia.getPinTemplate().getPortTemplate(0).getShapesOnLayer(layer).stream().collect(Collectors.toList());
                // With no shape on this layer, no geometry is stored for the pin here; the overlap
                // pass below may still store one.
                if ( !geoms.isEmpty() ) {
                    APolygon pinPoly = getGeomPoly(geoms.get(geoms.size()-1).transform(T));
                    if (pinPoly == null) {
                        System.out.println("the pin " + pia_name + " has non supoorted geom type\n");
                        System.exit(1);
                    }
                    PinGeoms.put(pia_name, pinPoly);
                }
            }

            if ( !PinGeoms.containsKey(pib_name) ) {
                AffineTransform T = pib.getDevice().getTransform().getTransform();
                List<AGeom> geoms = (List<AGeom>) pib.getPinTemplate().getPortTemplate(0).getShapesOnLayer(layer).stream().collect(Collectors.toList());
                if ( !geoms.isEmpty() ) {
                    APolygon pinPoly = getGeomPoly(geoms.get(geoms.size()-1).transform(T));
                    if (pinPoly == null) {
                        System.out.println("the pin " + pib_name + " has non supoorted geom type\n");
                        System.exit(1);
                    }
                    PinGeoms.put(pib_name, pinPoly);
                }
            }

            String pia_shape_name = genPinShapeName(pia, layerOrder);
            String pib_shape_name = genPinShapeName(pib, layerOrder);

            long wire_l = wire.getLength();
            long wire_w = wire.getWidth();

            pinShapeConnGraph.addNode(pia_shape_name);
            pinShapeConnGraph.addNode(pib_shape_name);

            double wire_y = (double)wire_w / (double)wire_l * tz * mSigMLayer ;
            if (pinShapeConnGraph.hasEdgeConnecting(pia_shape_name, pib_shape_name)) {
                Double value = pinShapeConnGraph.edgeValueOrDefault(pia_shape_name, pib_shape_name, 0.0);
                wire_y += value;
            }

            pinShapeConnGraph.putEdgeValue(pia_shape_name, pib_shape_name, wire_y);

        } // end of loop over all wires

        // we deal with pin metal overlap
        Set<PinInstance> all_pins = mNet.getPinInstances(mDevTop).stream().collect(Collectors.toSet());
        all_pins.addAll(mSrcPins);
        all_pins.addAll(mSinkPins);
        
        for (Metal metal : mNet.getMetals()) {

            Layer layer = metal.getLayer();
            int layerOrder = layer.getOrder();
            AGeom metalGeom = metal.getGeom();

            if (metal.getBB().getArea() < 1e18) continue;

            // A fresh set per metal, since the wire pass in this method registers nothing on
            // metals.
            HashSet<String> pinShapesOnMetal = new HashSet<>();                

            for (PinInstance p : all_pins) {
                String pinName = genPinInstName(p);

                List<AGeom> geoms = (List<AGeom>) p.getPinTemplate().getPortTemplate(0).getShapesOnLayer(layer).stream().collect(Collectors.toList());

                if (!geoms.isEmpty()) {
                    AffineTransform T = p.getDevice().getTransform().getTransform();
                    AGeom geom = geoms.get(geoms.size()-1).transform(T);

                    if (metalGeom.intersects(geom)) {
                        // This pin is on this metal, we need to add its shape on this metal
                        // we also create the corresponding pin shape instance
                        
                        if ( !pinLayers.containsKey( pinName ) ) {
                            pinLayers.put(pinName, new HashSet<>());                                    
                        }
                        pinLayers.get(pinName).add(layerOrder);

                        if ( !PinGeoms.containsKey(pinName) ) {
                            APolygon pinPoly = getGeomPoly(geom);
                            if (pinPoly == null) {
                                System.out.println("the pin " + pinName + " has non supoorted geom type\n");
                                System.exit(1);
                            }
                            PinGeoms.put(pinName, pinPoly);
                        }

                        String p_shape_name = pinName + ":" + Integer.toString(layerOrder);
                        pinShapesOnMetal.add(p_shape_name);
                    }
                }
            }
            metalPinShapeMap.put(metal, pinShapesOnMetal);    // update metalPinShapeMap;
        } // end of loop over all metal of this net

        // we deal with pin itself
        Substrate subst = mDevTop.getSubstrate();
        List<Layer> all_layers = subst.getLayers().stream().collect(Collectors.toList());
        double[]    layerLocZ  = new double[all_layers.size()]; 
        for (Layer layer : all_layers) {
            layerLocZ[layer.getOrder()] = layer.getZLoc() * mGeoUnit;
        }

        for (Map.Entry<String, HashSet<Integer> > me : pinLayers.entrySet()) {
            System.out.println("------------------------------------------");
            String pinName = me.getKey();
            System.out.println(pinName);
            double pinArea = PinGeoms.get( pinName ).getArea()* mGeoUnit * mGeoUnit;      //  pin geom area
            double via_y_fac = mSigVia * pinArea;

            Integer[] layers = new Integer[me.getValue().size()];
            layers = me.getValue().toArray(layers);
            Arrays.sort(layers);

            for (int i = 0; i < layers.length; i ++) {
                System.out.print(layers[i]); System.out.print(" ");
                if (i < layers.length-1) {
                    String pinShapeName1 = pinName + ":" + Integer.toString(layers[i    ]);
                    String pinShapeName2 = pinName + ":" + Integer.toString(layers[i + 1]);
                    double via_y = via_y_fac / Math.abs(layerLocZ[layers[i + 1]] - layerLocZ[layers[i]]) ;
                    pinShapeConnGraph.putEdgeValue(pinShapeName1, pinShapeName2, via_y);
                }
            }
            System.out.print("\n");
        }
    }

    /**
     * Returns the first metal, in the net's iteration order, on exactly this layer object
     * (compared by reference) whose geometry intersects geom. Returns null when none does, and the
     * callers read null as "no virtual pin".
     */
    public Metal findFirstOverlapMetal(AGeom geom, Layer layer) {
        for (Metal metal : mNet.getMetals()) {
            if ( metal.getLayer() == layer && metal.getGeom().intersects(geom) ) {
                return metal;
            }
        }

        return null;
    }

    // generate pin shapes
    // generate the connectivity graph between pin shapes
    // pins directly overlapping with top level metal are also recorded as pin shapes on that metal
    public void genPinShapeConn(	Map<String, HashSet<Integer>> pinLayers,   // pin to layers map
                                        Map<String, APolygon> PinGeoms,     // PinGeoms["pinName"] is the final pin geom
                                        MutableValueGraph<String, Double> pinShapeConnGraph,  // graph that contains the connectivity between different pin shapes of this net
                                        Map<Metal, HashSet<String>> metalPinShapeMap    // metal to pin shapes map
                                        ){
        // The graph is not cleared, so any edges already in it stay and wire conductances add onto
        // them; solve always passes a new graph.
        pinLayers.clear();
        metalPinShapeMap.clear();
        PinGeoms.clear();

        System.out.println("------generating pin shape connectivity due to wires--------");
        // Order matters. The wire pass creates the metal entries for virtual pins, which the
        // overlap pass then extends. The via pass must run last because it reads the finished
        // layer sets from both.
        genPinShapeConnDueToWires(pinLayers, PinGeoms, pinShapeConnGraph, metalPinShapeMap);        

        System.out.println("------generating pin shape connectivity due to pin metal overlap--------");
        genPinShapeConnDueToPinMetalOverlap(pinLayers, PinGeoms, metalPinShapeMap);

        System.out.println("------generating pin shape connectivity due to pin itself--------");
        genPinShapeConnDueToPin(pinLayers, PinGeoms, pinShapeConnGraph);
    }

    /**
     * Each key is a device path relative to the top device, and its value is that device's pin
     * names. The list is rebuilt from scratch in map iteration order. The full device path is the
     * top path's string form plus "/" plus the key.
     */
    public void setSrcPins(Map<String, List<String>> srcPins) {
        mSrcPins.clear();
        for (Map.Entry<String, List<String> > me : srcPins.entrySet()) {
            String devname = me.getKey();
            Device dev = Device.fromPath(mdb,  mTopDevPath + "/" + devname);

            for (String pinName : me.getValue() ) {
                mSrcPins.add(dev.getPinByName(pinName));
            }
        }        
    }

    /**
     * Keeps mSinkPins and mSinkCurrents index-aligned, so position k in both lists is the same
     * sink. solve relies on this pairing, and the server reply is read in the same order.
     */
    public void setSinkPinsCurrents(Map<String, List<Pair<String, Double>>> sinkPinsCurrents) {
        mSinkPins.clear(); mSinkCurrents.clear();
        for (Map.Entry<String, List<Pair<String, Double>> > me : sinkPinsCurrents.entrySet()) {
            String devname = me.getKey();
            Device dev = Device.fromPath(mdb,  mTopDevPath + "/" + devname);

            for (Pair<String, Double> pinNameCurrent : me.getValue() ) {
                mSinkPins.add(   dev.getPinByName(pinNameCurrent.getKey()   ));
                mSinkCurrents.add(pinNameCurrent.getValue());
            }
        }        
    }
    
    /**
     * Appends ":" and the layer order to the pin name, e.g. "U1:VDD" on layer 3 gives "U1:VDD:3".
     */
    public static String genPinShapeName(PinInstance p, int layerOrder) {
        String layerName = Integer.toString(layerOrder);
        return genPinInstName(p) + ":" + layerName;
    }

    /**
     * Device name and pin name joined by ":"; the inline name building elsewhere in this class
     * must keep the same format.
     */
    public static String genPinInstName(PinInstance p) {
        String dev_name = p.getDevice().getName();
        String pinTemplate_name = p.getName();
        return dev_name + ":" + pinTemplate_name;
    }

    // some lines for generating the json string for using
    // send the json string for irdrop calculation to the server
    // the connection to the server is achieved via rest api
    public Map<String, Double> solve(String endpointUrl, int Nx, int Ny) {
        // Nx and Ny are passed to the server unchanged. The result maps each found sink's pin
        // shape name to its voltage drop from the reply, and it is empty or only partly filled if
        // the request or parsing fails.
        long start = System.currentTimeMillis();

        Map<String, HashSet<Integer>> pinLayers = new HashMap<>();                                      // pin to layers map
        Map<String, APolygon> pinGeoms = new HashMap<>();                                               // PinGeoms["pinName"] is the final pin geom
        MutableValueGraph<String, Double> pinShapeConnGraph = ValueGraphBuilder.undirected().build();   // graph that contains the connectivity between different pin shapes of this net
        Map<Metal, HashSet<String>> metalPinShapeMap = new HashMap<>();                                 // metal to pin shapes map

        {
            // firstly generate pin shapes, pin shapes graph, metal to pin shapes map
            System.out.println("========  generating pin, shape, connectivity ===============");
            // The graph and maps are fresh on each call, so repeated solves do not accumulate
            // edges.
            genPinShapeConn(pinLayers, pinGeoms, pinShapeConnGraph, metalPinShapeMap);
        }

        // One solver node per pin and layer, e.g. a pin on layers {2, 5} counts as two.
        int pinShapesNum = 0;
        for (Map.Entry<String, HashSet<Integer> > me : pinLayers.entrySet()) pinShapesNum += me.getValue().size();

        String[] pinShapeNames             = new String[pinShapesNum];
        double[][] pinShapes               = new double[pinShapesNum][];
        Map<String, Integer> pinShapeNameIdMap    = new HashMap<>(); 
        int indx = 0;
        // Ids follow pinLayers iteration and sorted layers, so a pin's shapes get consecutive ids,
        // and every shape of a pin reuses the pin's single stored polygon.
        for (Map.Entry<String, HashSet<Integer> > me : pinLayers.entrySet()) {
            String pinName = me.getKey();
            APolygon pinGeom = pinGeoms.get( pinName );

            Integer[] layers = new Integer[me.getValue().size()];
            layers = me.getValue().toArray(layers);
            Arrays.sort(layers);

            for (int i = 0; i < layers.length; i ++) {
                String pinShapeName = pinName + ":" + Integer.toString(layers[i]);
                pinShapeNameIdMap.put(pinShapeName, indx);
                pinShapeNames[indx] = pinShapeName;
                pinShapes[indx]     = pinGeom.getPointsFloat();
                indx ++;
            }            
        }  // id is the index in pinShapeNames

        int metalsNum = 0;
        int totCutoutsNum = 0;
        for (Map.Entry<Metal, HashSet<String> > me : metalPinShapeMap.entrySet()) {
            Metal metal = me.getKey();

            metalsNum++;
            totCutoutsNum += getMetalNumCutouts(metal);
        }

        // Both loops walk metalPinShapeMap in the same order with no change in between, so metal i
        // refers to the same Metal in every array.
        double[][] metals          = new double[metalsNum][];
        int[] metalNumCutouts      = new int[metalsNum   ];
        int[] metalLayers          = new int[metalsNum   ];
        int[][] metalPinShapes     = new int[metalsNum][];

        // Cutouts of all metals are packed into one array. Metal i owns the next
        // metalNumCutouts[i] slots after the cutouts of earlier metals; e.g. counts 2, 0 and 1 use
        // slots 0-1, none, and 2.
        double[][] metalCutouts    = new double[totCutoutsNum][];
        int indx_metal = 0; int indx_cutout=0;
        for (Map.Entry<Metal, HashSet<String> > me : metalPinShapeMap.entrySet()) {
            Metal metal = me.getKey();

            metalPinShapes[indx_metal] = new int[me.getValue().size()];
            int ind_p = 0;
            for (String pinShapeName : me.getValue()) {
                // Every name in a metal's set was also put into pinLayers, so this lookup finds an
                // id.
                int pinShapeId = pinShapeNameIdMap.get(   pinShapeName  );
                metalPinShapes[indx_metal][ind_p] = pinShapeId;
                ind_p ++;
            }

            metalLayers[indx_metal] = metal.getLayer().getOrder();

            ArrayList<APolygon> cutoutsPolys = new ArrayList<>();
            APolygon outerPoly = genMetalGeom(metal, cutoutsPolys);
            metals[indx_metal] = outerPoly.getPointsFloat();
            metalNumCutouts[indx_metal] = cutoutsPolys.size();
            for (APolygon h : cutoutsPolys) {
                metalCutouts[indx_cutout] = h.getPointsFloat();
                indx_cutout ++;
            }
            indx_metal ++;
        }

        Substrate subst = mDevTop.getSubstrate();
        List<Layer> all_layers = subst.getLayers().stream().collect(Collectors.toList());
        // Per-layer thickness times conductivity, indexed by layer order.
        double[]    layerSigLz = new double[all_layers.size()];
        for (Layer layer : all_layers) {
            double Lz = layer.getHeight() * mGeoUnit;
            layerSigLz[layer.getOrder()] = Lz * mSigMLayer;
        }

        int[] srcPinShapeIndx    = new int[mSrcPins.size()];
        int[] sinkPinShapeIndx   = new int[mSinkPins.size()];
        double[] sinkPinShapeCurrent = new double[mSinkCurrents.size()];

        for (int k = 0; k < mSrcPins.size(); ++k) {
            PinInstance p = mSrcPins.get(k);
            boolean isFound = false;

            // Tries layer orders from 0 upward, so a pin with shapes on several layers is tied to
            // its lowest-order layer; e.g. a pin on {2, 5} uses its layer 2 shape.
            for (int i=0; i<all_layers.size(); i++) {
                String pinShapeName = genPinShapeName(p, i);
                if ( pinShapeNameIdMap.containsKey(pinShapeName) ) {
                    srcPinShapeIndx[k] = pinShapeNameIdMap.get( pinShapeName );
                    isFound = true;
                    break;
                }
            }

            if (!isFound){
                // -1 marks a source that is not on the net. It keeps its slot, so positions still
                // line up with mSrcPins.
                srcPinShapeIndx[k] = -1;
                System.out.println("warning.....src pin " + p.toString() + " not found in net " + mNet.getName());
            }
        }        

        for (int k = 0; k < mSinkPins.size(); ++k) {
            PinInstance p = mSinkPins.get(k);
            double pinCurrent = mSinkCurrents.get(k);
            boolean isFound = false;

            for (int i=0; i<all_layers.size(); i++) {
                String pinShapeName = genPinShapeName(p, i);
                if ( pinShapeNameIdMap.containsKey(pinShapeName) ) {
                    sinkPinShapeIndx[k] = pinShapeNameIdMap.get( pinShapeName );
                    sinkPinShapeCurrent[k] = pinCurrent;
                    isFound = true;
                    break;
                }
            }

            if (!isFound){
                // A missing sink keeps its slot with index -1 and current 0, so reply position k
                // still lines up with mSinkPins; the report below skips these sinks.
                sinkPinShapeIndx[k] = -1;      
                sinkPinShapeCurrent[k] = 0;          
                System.out.println("warning.....sink pin " + p.toString() + " not found in net " + mNet.getName());
            }
        }

        // Triplet (row, column, value) form of the undirected conductance graph, sized by its edge
        // count.
        int numEdges = pinShapeConnGraph.edges().size();
        int [] pinShapeConnRowId = new int [numEdges];
        int [] pinShapeConnColId = new int [numEdges];
        double [] pinShapeConnVal= new double [numEdges];

        {
            int indx_edge = 0;
            Set<String> all_nodes = pinShapeConnGraph.nodes();
            for (String node : all_nodes) {
                for ( String nbr_node : pinShapeConnGraph.adjacentNodes(node)  ) {
                    int id1 = pinShapeNameIdMap.get(node);
                    int id2 = pinShapeNameIdMap.get(nbr_node);
                    // adjacentNodes reports each undirected edge from both ends. Keeping only id1
                    // <= id2 writes each edge once, which fills exactly numEdges entries.
                    if (id1 <= id2){
                        pinShapeConnRowId[indx_edge] = id1;
                        pinShapeConnColId[indx_edge] = id2;
                        pinShapeConnVal[indx_edge]   = pinShapeConnGraph.edgeValueOrDefault(node, nbr_node, 0.0);
                        indx_edge ++;
                    }
                }
            }
        }

        // Scaling runs only after all ids and counts are fixed, just before serialization. The
        // arrays are changed in place.
        scaleArrayArrayValues(metalCutouts, mGeoUnit);
        scaleArrayArrayValues(  metals,     mGeoUnit);
        scaleArrayArrayValues(pinShapes,    mGeoUnit);

        IRDropServerInput obj = new IRDropServerInput();
        obj.Nx = Nx;
        obj.Ny = Ny;
        obj.layerSigLz = layerSigLz;

        obj.pinShapes          = pinShapes;
        obj.metalCutouts       = metalCutouts;
        obj.metalLayers        = metalLayers;
        obj.metalNumCutouts    = metalNumCutouts;
        obj.metalPinShapes     = metalPinShapes;
        obj.metals             = metals;
        obj.srcPinShapeIndx    = srcPinShapeIndx;
        obj.sinkPinShapeIndx   = sinkPinShapeIndx;
        obj.sinkPinShapeCurrent= sinkPinShapeCurrent;
        obj.pinShapeConnRowId  = pinShapeConnRowId;
        obj.pinShapeConnColId  = pinShapeConnColId;
        obj.pinShapeConnVal    = pinShapeConnVal;
        obj.pinShapeNames      = pinShapeNames;

        Map<String, Double>  irdrop_results = new HashMap<String, Double>();

        Gson gson = new Gson();
        // Gson writes the fields of IRDropServerInput as JSON members.
        String gson_str = gson.toJson(obj);

        long end = System.currentTimeMillis();
        float sec = (end - start) / 1000F; 
        System.out.println("time to prepare json obj for server : " + sec + " seconds");

        double[] irdrop = new double[0];
        try {

            System.out.println("sending request to server....\n");
            HttpClient client = HttpClient.newHttpClient();
            // The JSON string is the POST body; send blocks until the whole reply has arrived.
            HttpRequest request = HttpRequest.newBuilder( new URL(endpointUrl).toURI() ) 
                .POST(HttpRequest.BodyPublishers.ofString(gson_str))                
                .build();

            HttpResponse<String> response;
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // The reply is read as a plain JSON array of numbers, one for each entry of
            // sinkPinShapeIndx, in the same order.
            irdrop = gson.fromJson(response.body(), double[].class);  

            String file_content = "Device : " + mTopDevPathStr + "\n";
            file_content += "Net : " + mNet.getName() + "\n";
            file_content += "V: "    + Double.toString(mVolt) + "\n";

            for (int k=0; k < sinkPinShapeIndx.length; k++) {
                if (sinkPinShapeIndx[k] >= 0) {
                    // This holds the full shape name including its layer, which is also the key in
                    // the returned map.
                    String pinName = pinShapeNames[sinkPinShapeIndx[k]]; 

                    // For example, a drop of 0.012 with mVolt 1.2 prints "12.000mV 1.0000%".
                    String Vdrop_mv  = String.format("%.3f", irdrop[k]*1000)          + "mV";
                    String Vdrop_p   = String.format("%.4f", irdrop[k]/mVolt*100) + "%";
		
                    System.out.println(pinName + " :  " + Vdrop_mv + " " + Vdrop_p);

                    file_content += pinName + ": " + Vdrop_mv + " " + Vdrop_p + "\n";
                    irdrop_results.put(pinName, irdrop[k]);
                }
            }

            try {
                String file_path = (String)Settings.get("IRDropServer", "ResultFile", "IRDropResult.txt");
                BufferedWriter writer = new BufferedWriter(new FileWriter(file_path));
                writer.write(file_content);
                writer.close();	
            } catch (IOException e) {
                // A failed write only prints the stack trace; the results are still returned.
                e.printStackTrace();
            }

            return irdrop_results;

        } catch(Exception e) {
            // Any failure while building the request, sending it or reading the reply lands here,
            // including a reply shorter than the sink list; the results gathered so far are
            // returned.
            System.out.println("exception of response from server\n");
        }

        return irdrop_results;
    }

    public static void scaleArrayValues(double[] array, double unit) {
        // Multiplies each element in place; an empty array is left unchanged.
        for (int i = 0; i < array.length; i++) {
            array[i] = array[i] * unit;
        }
    }

    public static void scaleArrayArrayValues(double[][] array, double unit) {
        // Rows may differ in length. Each row is scaled in place, so calling this twice on the
        // same arrays scales them twice.
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array[i].length; j++) {
                array[i][j] = array[i][j] * unit;
            }
        }
    }    

    private String mTopDevPathStr;
    private DevicePath mTopDevPath;

    private Device mDevTop;
    private Db mdb;

    /**
     * Set by selectPowerNet; null until a net with the given name is found.
     */
    private Net mNet;
    /**
     * Reference voltage for the percent column of the report.
     */
    private double mVolt;
    private double mGeoUnit;
    private double mSigMLayer;
    private double mSigVia;

    /**
     * Passed to every arc-to-polygon conversion for pins and metal outlines.
     */
    private int mArcToPolyResolution=12;

    // source pins, sink pins and sink currents
    private ArrayList<PinInstance> mSrcPins = new ArrayList<>();
    /**
     * Index-aligned with mSinkCurrents.
     */
    private ArrayList<PinInstance> mSinkPins= new ArrayList<>();
    private ArrayList<Double>      mSinkCurrents = new ArrayList<>();
}
