package com.velvevik.orbit;

import com.google.gson.Gson;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomWithCutouts;
import com.velvevik.acl.geom.AOutlineGeom;
import com.velvevik.acl.geom.APolygon;

import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collects the power plane outline, its holes and the via shapes for one layer and net, then posts
 * them as JSON to an IR drop server. Call selectPowerPlane, setSrcDevs and setSinkDevs before
 * solve.
 */
public class IRDropCalc {
    public IRDropCalc(String topDevPath) {
        mdb = OrbitIO.getCurDb();
        mTopDevPath = topDevPath;
    }

    /**
     * Searches for vias in a device on a specific layer and connected to a specific net.
     * @param dev The device to search
     * @param layer The layer to search on
     * @param net The net to search for
     * @return A list of all vias matching the search criteria
     */
    public static List<String> findPowerPlaneVias(Device dev, Layer layer, Net net) {
        List<String> viaNames = new ArrayList<String>();
        List<PinTemplate> pps = new ArrayList<PinTemplate>();
        for(PinInstance p: dev.getPins()) {
            for(Wire w: p.getConnectedWires(false).collect(Collectors.toList())) {
                for(HierInst<PinTemplate> hp : w.getPins()) {
                    if (hp == null) continue;
                    PinTemplate pt = hp.getSecond();
                    // Nets and layers are compared by identity, not by name.
                    if(pt.getNet() == net) {
                        boolean isRightLayer = false;
                        for(Layer l: pt.getLayersInUse().collect(Collectors.toList())) {
                            if (l == layer) {
                                isRightLayer = true;
                            }
                        }
                        if (isRightLayer) {
                            pps.add(pt);
                        }
                    }
                }
            }
        }
        // distinct drops pins reached through several wires and keeps the order of first sighting.
        for (PinTemplate pt: pps.stream().distinct().collect(Collectors.toList())) {
            viaNames.add(pt.getName());
        }
        return viaNames;
    }

    /**
     * Searches for vias in a device on a specific layer and connected to a specific net.  It checks if the via is
     * inside the provided shape, otherwise it does not add it.
     * @param dev The device to search
     * @param layer The layer to search on
     * @param net The net to search for
     * @param planeShape A shape to check whether the via is on the power plane or not.  This should be a shape on the
     *                   power plane.
     * @return A list of all vias matching the search criteria and is on this shape
     */
    public static List<String> findPowerPlaneVias(Device dev, Layer layer, Net net, AGeom planeShape) {
        List<String> viaNames = new ArrayList<String>();

        for(PinInstance pi: dev.getPins()) {
            // Each device pin gets a fresh visited set, so one via may be found from several pins;
            // the final distinct removes those repeats.
            Set<PinTemplate> visited = new HashSet<>();
            for(PinTemplate pt: findConnPinsOnPowPlane(pi.getPinTemplate(), null, layer, net, planeShape, visited)) {
                viaNames.add(pt.getName());
            }
        }

        return viaNames.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Recursive search function.
     * @param p PinTemplate to start the search from, connected
     * @param parent_wire The parent wire.  Used by the recursion to avoid searching again on the same wire.  Should
     *                    be set to null when first called.
     * @param layer The layer to search on
     * @param net The net to search for
     * @param planeShape The shape of the power plane polygon
     * @param visited Set of visited pins to avoid loops and double search.  Should be passed an empty set when first
     *                called.
     * @return List of PinTemplates that represent vias
     */
    public static List<PinTemplate> findConnPinsOnPowPlane(PinTemplate p, Wire parent_wire, Layer layer, Net net,
                                                           AGeom planeShape, Set<PinTemplate> visited) {
        // The visited set stops endless recursion around wire loops.
        if (visited.contains(p)) {
            return Collections.emptyList();
        }
        visited.add(p);

        // first, check if the pin passed in is on the power plane
        if (p.getNet() == net) {
            List<AGeom> geoms1 = p.getPortTemplate(0).getShapesOnLayer(layer).stream().collect(Collectors.toList());
            if (!geoms1.isEmpty()) {
                // this is the outer shape, since shapes are in order from inner to outer
                APolygon pinShape = geoms1.get(geoms1.size() - 1).toPoly();
                // TODO: way to set arc to poly resolution?
                if (pinShape != null && pinShape.intersects(planeShape.toPoly())) {
                    return new ArrayList<PinTemplate>(
                            Arrays.asList(p) );
                }
            }
        }

        List<PinTemplate> res = new ArrayList<PinTemplate>();
        for (Wire w: p.getConnectedWires()) {
            // Skips the wire the search arrived on.
            if (w == parent_wire) {
                continue;
            }
            // Only wires of the target net are followed, so the search never leaves that net.
            if (w.getNet() == net) {
                for (HierInst<PinTemplate> hp: w.getPins()) {
                    if (hp == null) continue;
                    PinTemplate pt = hp.getSecond();
                    if (pt != p) {
                        res.addAll(findConnPinsOnPowPlane(pt, w, layer, net, planeShape, visited));
                    }
                }
            }
        }
        return res;
    }

    /**
     * Set power plane layer and net name from UI.
     */
    public void selectPowerPlane(String layerName, String netName) {
        // If several layers share the name, the last match wins. mLayer stays null when none
        // matches; the same applies to the net below.
        mLayer = null;
        for ( Layer l : mdb.getObjects(Layer.class)) {
            if(layerName.equals(l.getName())) {
                mLayer = l;
            }
        }

        // TODO: selected layer is not found. Raise error
        if (mLayer != null) {
            System.out.println("layer found: "+mLayer.getName());
        }

        mNet = null;
        for (Net n: mdb.getObjects(Net.class)) {
            if (netName.equals(n.getName())) {
                mNet = n;
            }
        }
        // TODO: selected net is not found. Raise error
        if (mNet != null) {
            System.out.println("net found: "+mNet.getName());
        }
    }


    public void setSrcDevs(String[] srcDevs) {
        mSrcDevs = srcDevs;
        mViasSrc.clear();
    }

    /**
     * generate list of power plane vias from selected source devices
     */
    private void genSrcVias() {
        // srcDevices is list of source device strings
        mViasSrc.clear();
        System.out.println("-----showing src pins-----");
        for(String devname: mSrcDevs) {
            List<String> vias_dev = findPowerPlaneVias(Device.fromPath(mdb, mTopDevPath + "/" +devname), mLayer, mNet,
                    mPowerPlaneShape);
            Collections.sort(vias_dev);
            System.out.println(devname + " : " + vias_dev);
            mViasSrc.addAll(vias_dev);
        }
    }

    public void setSrcVias(String[] vias) {
        // TODO: do we need src current?
        mViasSrc = Arrays.asList(vias);
    }

    public void setSinkDevs(String[] sinkDevs, double[] sinkDevCurrents) {
        mSinkDevs = sinkDevs;
        mViasSink.clear();
        mSinkDevCurrents = sinkDevCurrents;
    }

    /**
     * generate list of power plane vias from selected sink devices and a list of sink currents
     */
    private void genSinkViasCurrents() {
        List<Double> sinks_current_list = new ArrayList<Double>();
        System.out.println("-----showing sink pins-----");
        int i = 0;
        for(String devname: mSinkDevs) {
            List<String> vias_dev = findPowerPlaneVias(Device.fromPath(mdb, mTopDevPath + "/" +devname), mLayer, mNet,
                    mPowerPlaneShape);
            Collections.sort(vias_dev);
            System.out.println(devname + " : " + vias_dev);
            mViasSink.addAll(vias_dev);
            // TODO: check if bus devices are exclusive devices
            double I = mSinkDevCurrents[i]/vias_dev.size();
            for( int j=0; j<vias_dev.size(); j++) {
                sinks_current_list.add(I);
            }
            i++;
        }

        // mSinkCurrents ends up index-aligned with the vias added to mViasSink.
        mSinkCurrents = new double[sinks_current_list.size()];
        for (int k = 0; k < mSinkCurrents.length; k++) {
            mSinkCurrents[k] = sinks_current_list.get(k);
            System.out.println("sink current: "+" "+mViasSink.get(k)+" "+mSinkCurrents[k]);
        }
    }

    public void setSinks(String[] vias, double[] currents) {
        mViasSink = Arrays.asList(vias);
        mSinkCurrents = currents;
    }

    /**
     * Converts a circle or outline shape to a flat list of point coordinates, with arcs split at
     * mArcToPolyResolution.
     */
    public double[] getGeomPoly(AGeom g) {
        APolygon poly = null;
        String type = g.getName();
        if (type.equals("circle")) {
            poly = ((ACircle)g).toClosedPoly(mArcToPolyResolution);
        } else if (type.equals("outlinegeom")) {
            ((AOutlineGeom)g).setArcToPolyResultion(mArcToPolyResolution);
            poly = ((AOutlineGeom)g).toPoly();
        }
        return poly.getPointsFloat();
    }

    /**
     * Sends the layout information for this power plane, the ports and sources, and the requested grid resolution, and
     * calculates the voltage drop at each sink.
     * @param endpointUrl The URL of the IR drop server endpoint
     * @param Nx The resolution of the power plane in the x-axis
     * @param Ny The resolution of the power plane in the y-axis
     * @return The IR drop at the selected sinks
     */
    public double[] solve(String endpointUrl, int Nx, int Ny) {
        // Grab the layout details
        List<AGeom> geoms = mNet.getMetalShapesOnLayer(mLayer).stream().collect(Collectors.toList());

        // The outer boundary and the holes are stored in the same AGeomWithCutouts object
        // The getCutout also returns an ACompositeGeom object that contains all of the shapes that make up the hole
        // This in is order from inner to outer
        AGeom g = geoms.get(geoms.size()-1);
        AGeomWithCutouts gc = (AGeomWithCutouts)g;
        AGeom outer = gc.getOuter();
        AGeom cutout = gc.getCutout();

        System.out.println("outer type is "+ outer.getName());
        System.out.println("cutout type is "+ cutout.getName());

        ((AOutlineGeom)outer).setArcToPolyResultion(mArcToPolyResolution);
        // mPowerPlaneShape must be set before genSrcVias and genSinkViasCurrents run, because the
        // via search tests each pin against it.
        mPowerPlaneShape = outer.toPoly();
        double[] outline = mPowerPlaneShape.getPointsFloat();

        ACompositeGeom compositeCutout = (ACompositeGeom)cutout;
        List<AGeom> holes = compositeCutout.getChildren().parallelStream().collect(Collectors.toList());
        int i = 0;
        double[][] cutouts = new double[holes.size()][];
        for(AGeom h: holes) {
            cutouts[i] = getGeomPoly(h);
            i++;
        }

        genSrcVias();
        genSinkViasCurrents();

        double[][] sources = new double[mViasSrc.size()][];
        i = 0;
        for (String vname: mViasSrc) {
            List<AGeom> pinGeoms = mNet.getPinTemplate(vname).getPortTemplate(0).getShapesOnLayer(mLayer).stream().collect(Collectors.toList());
            // The last shape is the outer pad outline, the same choice findConnPinsOnPowPlane
            // makes.
            AGeom pinGeom = pinGeoms.get(pinGeoms.size()-1);
            sources[i] = getGeomPoly(pinGeom);
            i++;
        }

        double[][] sinks = new double[mViasSink.size()][];
        i = 0;
        for (String vname: mViasSink) {
            List<AGeom> pinGeoms = mNet.getPinTemplate(vname).getPortTemplate(0).getShapesOnLayer(mLayer).stream().collect(Collectors.toList());
            AGeom pinGeom = pinGeoms.get(pinGeoms.size()-1);
            sinks[i] = getGeomPoly(pinGeom);
            i++;
        }

         // convert geom points to SI unit
         for (int k = 0; k < outline.length; k++) {
             outline[k] *= mGeoUnit;
         }

         for (int m = 0; m < cutouts.length; m++) {
             for (int n = 0; n < cutouts[m].length; n++) {
                 cutouts[m][n] *= mGeoUnit;
             }
         }

         for (int m = 0; m < sources.length; m++) {
             for (int n = 0; n < sources[m].length; n++) {
                 sources[m][n] *= mGeoUnit;
             }
         }

         for (int m = 0; m < sinks.length; m++) {
             for (int n = 0; n < sinks[m].length; n++) {
                 sinks[m][n] *= mGeoUnit;
             }
         }

         // send request data to IR drop server
        IRDropInput obj = new IRDropInput();
        obj.Nx = Nx;
        obj.Ny = Ny;
        obj.sig = 5.96e7;
        // convert thickness to SI unit
        obj.Lz = mLayer.getHeight()*mGeoUnit;
         System.out.println("thickness: "+Double.toString(mLayer.getHeight()));
        obj.outline = outline;
        obj.holes = cutouts;
        obj.sources = sources;
        obj.sinks = sinks;
        obj.sinkCurrents = mSinkCurrents;

        Gson gson = new Gson();
        String gson_str = gson.toJson(obj);
        // Stays an empty array if the request or the parse fails, so callers then see a length of
        // 0.
        double[] irdrop = new double[0];
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder(
                new URL(endpointUrl).toURI())
                .POST(HttpRequest.BodyPublishers.ofString(gson_str))
                .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Expects a JSON number array with one entry per sink via, in mViasSink order.
            irdrop = gson.fromJson(response.body(), double[].class);
            for (int k = 0; k < mViasSink.size(); k++) {
                System.out.println(mViasSink.get(k)+": "+Double.toString(irdrop[k]));
            }
        } catch (Exception e) {
        }
        
        return irdrop;

    }


    private Db mdb;    
    private String[] mSrcDevs;
    private String[] mSinkDevs;
    private double[] mSinkDevCurrents;
    private double[] mSinkCurrents;
    private Layer mLayer;
    private Net mNet;
    private String mTopDevPath;
    /**
     * Arc segmentation resolution used for circles, outlines and the plane outline.
     */
    private int mArcToPolyResolution = 12;
    private double mGeoUnit = 1e-12;
    private APolygon mPowerPlaneShape;
    private List<String> mViasSrc = new ArrayList<String>();    
    private List<String> mViasSink = new ArrayList<String>();

}
