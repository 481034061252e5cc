/*
 * Imports an XML drawing into the current database, either as a board or as a library of packages.
 * parseArrowXML chooses the path. Each parser reads the file's layers into a new substrate and
 * turns each package into a device template whose pins carry pad shapes. For a board it also
 * places elements, text and routed signals. Coordinates are read as millimetres and converted
 * through a Unit built from the design's database units per micron. Pads are resolved through
 * PadTemplate.getEquiv under one shared context name, which each parser releases only after its
 * last pad.
 */
package com.velvevik.orbit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Text;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.xml.AXDomUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Holds only static methods; its one field is shared by both parsers and by nothing else in the
 * class.
 */
public class ArrowXMLRead
{
    /**
     * Context name passed to every PadTemplate.getEquiv call and to the releaseAdoptContext call
     * that ends each parse, so all pads made in one parse go through the same context.
     */
    private static String ContactContextName = "ArrowXML";

    /**
     * Entry point: checks the file is readable and parseable, then sends it to the board or
     * library parser depending on its drawing contents; brdName is used only on the board path.
     */
    public static void parseArrowXML(String pathName, String brdName)
    {
        File f = new File(pathName);

        if (!f.canRead())
        {
            ALog.logError("Can not open " + f.getAbsolutePath() + " for reading");
            return;
        }

        // A null root ends the method without creating anything in the database.
        Element xeRoot = AXDomUtil.getDocumentElement(f);
        if (xeRoot == null)
            return;

        for (Element xeDrawing : AXDomUtil.getChildElems(xeRoot,"drawing"))
        {
            // The choice is made per drawing; the first drawing that has a board hands the whole
            // file to parseBrdXML and returns, so later drawings are not examined.
            boolean board = AXDomUtil.checkIfElementExists(xeDrawing, "board", "");
            if (board == true)
            {
                parseBrdXML(pathName, brdName);
                return;
            }

            // parseLibXML reads the whole file again rather than just this drawing, so a file with
            // two board-less drawings is imported as a library once per drawing.
            parseLibXML(pathName);
        }

    }

    /**
     * Builds a board in order: substrate layers, then the board template with its outline and
     * text, then package templates, then placed elements, then signal nets with their wires.
     * Elements must follow packages because they look templates up by package name, and signals
     * must follow elements because contact references look devices up by element name.
     */
    public static void parseBrdXML(String pathName, String brdName) {
        // Stays 0 when no layer is named Dimension, in which case outline wires are those whose
        // layer attribute is 0.
        int dimLayer = 0;

        File f = new File(pathName);

        Db db = OrbitIO.getCurDb();
        Design currentDesign = Design.getDesign(db);
        double designDbuPerMicron = Design.getUnitDistDbuPerMicron(db);
        // One millimetre is 1000 microns, so the scale is dbu per micron times 1000; at 1000 dbu
        // per micron, 1 mm is 1,000,000 dbu.
        Unit unit = new Unit("mm", designDbuPerMicron * 1000.0);

        if (!f.canRead())
        {
            ALog.logError("Can not open " + f.getAbsolutePath() + " for reading");
            return;
        }


        Element xeRoot = AXDomUtil.getDocumentElement(f);
        if (xeRoot == null)
            return;

        // The substrate is named after the board and is created only once the file has parsed.
        Substrate s = Substrate.create(OrbitIO.getCurDb(), brdName);
        // Declared outside the drawing loop, so the height keeps adding up across drawings.
        long sHeight = 0;
        for (Element xeDrawing : AXDomUtil.getChildElems(xeRoot,"drawing"))
        {
            for (Element xeLayers : AXDomUtil.getChildElems(xeDrawing, "layers"))
            {
                for (Element xeLayer : AXDomUtil.getChildElems(xeLayers, "layer"))
                {
                    // The Dimension number is recorded whether or not that layer is visible;
                    // Integer.parseInt throws NumberFormatException if the number attribute is not
                    // an integer.
                    if (xeLayer.getAttribute("name").equals("Dimension"))
                        dimLayer = Integer.parseInt(xeLayer.getAttribute("number"));

                    String visible = xeLayer.getAttribute("visible");
                    // Only visible layers become substrate layers. DOM getAttribute returns an
                    // empty string, not null, for a missing attribute, so a layer without
                    // visible="yes" is skipped.
                    if (visible != null && visible.equals("yes"))
                    {
                        String name = xeLayer.getAttribute("name");
                        if (name != null && !name.isEmpty())
                        {
                            Layer l = Layer.create(s, name);
                            // Every layer gets the same fixed height, so the substrate height is
                            // that height times the count; three visible layers give 3,000,000.
                            l.setHeight(1000000L);
                            sHeight += l.getHeight();
                        } // end of if name not null
                    } // end of if visible attribute yes
                } // end of for each layer
            } // end of for each layers
            // Set after each drawing's layers, before any board content is read.
            s.setHeight(sHeight);

            for (Element xeBoard : AXDomUtil.getChildElems(xeDrawing, "board"))
            {
                // The board template shares the substrate's name, which later lets text and
                // signals find it again with a name lookup.
                DeviceTemplate dtParent = DeviceTemplate.create(s, brdName, true);

                for (Element xePlain : AXDomUtil.getChildElems(xeBoard, "plain"))
                {

                    // Board outline is the extent of the wires on the dimension layer
                    ARect bounds = null;
                    for (Element xeWire : AXDomUtil.getChildElems(xePlain, "wire"))
                    {
                        // Only wires on the Dimension layer shape the outline; the layer attribute
                        // must parse as an integer or the whole import stops with an exception.
                        if (Integer.parseInt(xeWire.getAttribute("layer")) == dimLayer)
                        {
                            long x1 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("x1")));
                            long x2 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("x2")));
                            long y1 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("y1")));
                            long y2 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("y2")));
                            // Endpoints are normalised into a rectangle; a wire from (10,5) to
                            // (2,8) gives xMin 2, yMin 5, xMax 10, yMax 8.
                            long xMin = Math.min(x1,x2);
                            long yMin = Math.min(y1,y2);
                            long xMax = Math.max(x1,x2);
                            long yMax = Math.max(y1,y2);
                            ARect r = new ARect(xMin,yMin,xMax,yMax);
                            // The first rectangle is copied and each later one widens it.
                            // Rectangles (2,5)-(10,8) and (0,0)-(4,6) give bounds (0,0)-(10,8).
                            if (bounds == null) {
                                bounds = new ARect(new ARect(r));
                            } else {
                                bounds.expand(r);
                            }

                        }
                    } // end of for each wire
                    // bounds is still null when this plain element has no Dimension-layer wire,
                    // and is passed on unchanged.
                    dtParent.setBounds(bounds);
                    dtParent.setType(DeviceTemplate.Type.BOARD);
                    // Runs once per plain element, each time placing the board template in the
                    // current design under the board name.
                    Device.create(brdName, dtParent, currentDesign);


                    for (Element xeText : AXDomUtil.getChildElems(xePlain, "text"))
                    {
                        // Resolves to the board template created above, since it was created with
                        // the same name.
                        DeviceTemplate dtTextParent = s.getDeviceTemplate(brdName);
                        String textValue = xeText.getTextContent();
                        String textX = xeText.getAttribute("x");
                        String textY = xeText.getAttribute("y");
                        // getLayerName opens and parses the file again for every text element.
                        String textLayerStr = ArrowXMLRead.getLayerName(xeText.getAttribute("layer"), f);
                        Layer textLayer = s.getLayer(textLayerStr);
                        // Coordinates are parsed before the layer check, so a malformed x or y
                        // throws even for text on a layer that is then skipped.
                        long x = unit.fromUser(Double.parseDouble(textX));
                        long y = unit.fromUser(Double.parseDouble(textY));
                        APoint2D loc = new APoint2D(x,y);
                        // Text is created only when its layer exists in the substrate, which in
                        // practice means the layer was visible.
                        if (textLayer != null)
                        {
                            Text text = Text.create(dtTextParent, textLayer, textValue);
                            text.setHeight(Long.MIN_VALUE);
                            Text.PlacementType pType = Text.PlacementType.Manual;
                            text.setPlaceType(pType);
                            text.setLoc(loc);
                            // R90 maps to 270 and R270 to 90, while R180 stays 180. The MR forms
                            // use the same angles plus mirroring. Any other value, including an
                            // empty attribute, leaves rotation and mirroring unchanged.
                            if (xeText.getAttribute("rot").equals("R90"))
                                text.setRotate(270F);
                            else if (xeText.getAttribute("rot").equals("R180"))
                                text.setRotate(180F);
                            else if (xeText.getAttribute("rot").equals("R270"))
                                text.setRotate(90F);
                            else if (xeText.getAttribute("rot").equals("MR90"))
                            {
                                text.setRotate(270F);
                                text.setMirror(true);
                            }
                            else if (xeText.getAttribute("rot").equals("MR180"))
                            {
                                text.setRotate(180F);
                                text.setMirror(true);
                            }
                            else if (xeText.getAttribute("rot").equals("MR270"))
                            {
                                text.setRotate(90F);
                                text.setMirror(true);
                            }
                        }
                    } // end of for each text
                } // end of for each plain

                for (Element xeLibraries : AXDomUtil.getChildElems(xeBoard, "libraries"))
                {
                    for (Element xeLibrary : AXDomUtil.getChildElems(xeLibraries, "library"))
                    {
                        for (Element xePackages : AXDomUtil.getChildElems(xeLibrary, "packages"))
                        {
                            for (Element xePackage : AXDomUtil.getChildElems(xePackages, "package"))
                            {
                                // Unlike the outline, a package's bounds take every wire
                                // regardless of layer; a package with no wires keeps null bounds.
                                ARect bounds = null;
                                for (Element xeWire : AXDomUtil.getChildElems(xePackage, "wire"))
                                {
                                    long x1 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("x1")));
                                    long x2 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("x2")));
                                    long y1 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("y1")));
                                    long y2 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("y2")));
                                    long xMin = Math.min(x1,x2);
                                    long yMin = Math.min(y1,y2);
                                    long xMax = Math.max(x1,x2);
                                    long yMax = Math.max(y1,y2);
                                    ARect r = new ARect(xMin,yMin,xMax,yMax);
                                    if (bounds == null) {
                                        bounds = new ARect(new ARect(r));
                                    } else {
                                        bounds.expand(r);
                                    } // end of if bounds != null
                                } // end of for each wire


                                // The template is created only after its wires are measured, and
                                // the pins below attach to it.
                                DeviceTemplate dt = DeviceTemplate.create(s, xePackage.getAttribute("name"), true);
                                dt.setType(DeviceTemplate.Type.PACKAGEDDIE);
                                dt.setBounds(bounds);
                                for (Element xePad : AXDomUtil.getChildElems(xePackage, "pad"))
                                {
                                    String pinName = xePad.getAttribute("name");
                                    String pinX = xePad.getAttribute("x");
                                    String pinY = xePad.getAttribute("y");
                                    String diam = xePad.getAttribute("diameter");
                                    // When diameter is absent or empty, the drill size is used as
                                    // the diameter.
                                    if (diam == null || diam.isEmpty())
                                        diam = xePad.getAttribute("drill");
                                    long radius = unit.fromUser(Double.parseDouble(diam));
                                    // Integer division truncates, so a diameter of 1,500,001 dbu
                                    // gives radius 750,000.
                                    radius = radius / 2;

                                    long x = unit.fromUser(Double.parseDouble(pinX));
                                    long y = unit.fromUser(Double.parseDouble(pinY));

                                    // Each pin starts on the template's unused net; the signals
                                    // section later moves pins that a contact reference names onto
                                    // a real net.
                                    PinTemplate pinTemplate = PinTemplate.create(dt.getNetUnused(), pinName);
                                    pinTemplate.setLoc(new APoint2D(x,y));

                                    // The circle is centred on the origin; the pin location set
                                    // above carries the pad's position.
                                    com.velvevik.acl.geom.ACircle c =  new com.velvevik.acl.geom.ACircle(0, 0, radius);

                                    List<LayerShape> shapes = new ArrayList<LayerShape>();

                                    // Through-hole pad: same circle on every layer
                                    for (Layer l : s.getLayers())
                                    {
                                        // Uses every layer in the substrate at this point, namely
                                        // the visible layers created above; with no visible layers
                                        // the shape list is empty.
                                        LayerShape ls = LayerShape.create(null, l,null, c);
                                        shapes.add(ls);
                                    }

                                    MutableBoolean created = new MutableBoolean();
                                    // Resolves a pad template for this shape list within the
                                    // shared context, passing the package name; the context stays
                                    // open until releaseAdoptContext after all boards.
                                    PadTemplate padTemplate = PadTemplate.getEquiv(db, ContactContextName, s, shapes, dt.getName(), created);
                                    pinTemplate.setPadTemplate(padTemplate);
                                    // Every through-hole pin gets a fixed 90 degree rotation,
                                    // whatever rotation the XML gives.
                                    float angle = (float)90;
                                    pinTemplate.setRotate(angle);

                                } // end of for each pad
                                for (Element xeSMD : AXDomUtil.getChildElems(xePackage, "smd"))
                                {
                                    String pinName = xeSMD.getAttribute("name");
                                    String pinX = xeSMD.getAttribute("x");
                                    String pinY = xeSMD.getAttribute("y");
                                    String pindx = xeSMD.getAttribute("dx");
                                    String pindy = xeSMD.getAttribute("dy");
                                    String rot = xeSMD.getAttribute("rot");
                                    long x = unit.fromUser(Double.parseDouble(pinX));
                                    long y = unit.fromUser(Double.parseDouble(pinY));

                                    PinTemplate pinTemplate = PinTemplate.create(dt.getNetUnused(), pinName);
                                    pinTemplate.setLoc(new APoint2D(x,y));

                                    long dx = unit.fromUser(Double.parseDouble(pindx));
                                    long dy = unit.fromUser(Double.parseDouble(pindy));
                                    // SMD pads are placed only on the layer named Top, so their
                                    // shape depends on that layer having been created.
                                    Layer layer = s.getLayer("Top");
                                    // The pad is centred on the origin with half the size each
                                    // way; dx of 1,600,001 truncates to -800,000..800,000, so the
                                    // width becomes 1,600,000.
                                    ARect r = new ARect(-dx/2, - dy/2, dx/2, dy/2);

                                    List<LayerShape> shapes = new ArrayList<LayerShape>();
                                    LayerShape ls = LayerShape.create(null, layer, null, r);
                                    shapes.add(ls);
                                    MutableBoolean created = new MutableBoolean();
                                    PadTemplate padTemplate = PadTemplate.getEquiv(db, ContactContextName, s, shapes, dt.getName(), created);
                                    pinTemplate.setPadTemplate(padTemplate);
                                    // Only R90 is handled here, and it maps straight to 90, unlike
                                    // the element and text mapping; any other value leaves the pin
                                    // unrotated.
                                    if (rot.equals("R90"))
                                        pinTemplate.setRotate(90F);

                                } // end of forEachSMD

                            } // end of for each package
                        } // end of for each packages
                    } // end of for each library
                } // end of for each libraries

                // Taken after all layers exist; it is the first layer in top-first order and is
                // used as the mount layer for every element.
                Layer topLayer = ((Layer)s.getLayers(Layer.TopFirstSort).next());

                for (Element xeElements : AXDomUtil.getChildElems(xeBoard, "elements"))
                {
                    for (Element xeElement : AXDomUtil.getChildElems(xeElements, "element"))
                    {
                        // The package must have been defined in the libraries section above, since
                        // the template is looked up by that name.
                        DeviceTemplate dt = DeviceTemplate.getDeviceTemplate(s, xeElement.getAttribute("package"));
                        // Each element becomes a child device of the board template, not of the
                        // design.
                        Device d = Device.create(xeElement.getAttribute("name"), dt,dtParent);
                        long deviceX = unit.fromUser(Double.parseDouble(xeElement.getAttribute("x")));
                        long deviceY = unit.fromUser(Double.parseDouble(xeElement.getAttribute("y")));
                        APoint2D devLoc = new APoint2D (deviceX, deviceY);
                        d.setLoc(devLoc);
                        // Same rotation mapping as for board text.
                        if (xeElement.getAttribute("rot").equals("R90"))
                            d.setRotate(270F);
                        else if (xeElement.getAttribute("rot").equals("R180"))
                            d.setRotate(180F);
                        else if (xeElement.getAttribute("rot").equals("R270"))
                            d.setRotate(90F);
                        else if (xeElement.getAttribute("rot").equals("MR90"))
                        {
                            d.setRotate(270F);
                            d.setMirror(true);
                        }
                        else if (xeElement.getAttribute("rot").equals("MR180"))
                        {
                            d.setRotate(180F);
                            d.setMirror(true);
                        }
                        else if (xeElement.getAttribute("rot").equals("MR270"))
                        {
                            d.setRotate(90F);
                            d.setMirror(true);
                        }

                        // Set on the shared template, so a package used by several elements gets
                        // the same value written once per element.
                        dt.setValue("height", 1000000L);
                        d.setMountLayer(topLayer);
                    } // end of for each element
                } // end of for each elements
            // Despite its indentation this loop sits inside the board loop, after elements, so
            // contact references can find the devices placed above.
            for (Element xeSignals : AXDomUtil.getChildElems(xeBoard, "signals"))
            {
                // Looked up by the board name, so it is the same template as dtParent.
                DeviceTemplate dtBoard = DeviceTemplate.getDeviceTemplate(s, brdName);
                for (Element xeSignal : AXDomUtil.getChildElems(xeSignals, "signal"))
                {
                    String netName = xeSignal.getAttribute("name");
                    // One board-level net is made for each signal, named after it.
                    Net boardNet = dtBoard.createNet(netName);

                    for (Element xeContactRef : AXDomUtil.getChildElems(xeSignal, "contactref"))
                    {
                        String deviceName = xeContactRef.getAttribute("element");
                        // A contact reference to an element that is not a child of the board is
                        // skipped.
                        Device device = dtBoard.getChild(deviceName);
                        if (device != null)
                        {
                            DeviceTemplate dt = device.getTemplate();
                            String padName = xeContactRef.getAttribute("pad");
                            PinTemplate pt = dt.getPinByName(padName);
                            Net deviceNet = pt.getNet();
                            // The first reference to a pad moves its pin off the unused net onto a
                            // device net named after the pad, reusing one if it exists. Later
                            // references to that pad skip this step because the pin's net is no
                            // longer unused.
                            if (deviceNet.isUnused())
                            {
                                deviceNet = dt.getNet(padName);
                                if (deviceNet == null)
                                    deviceNet = dt.createNet(padName);
                                pt.setNet(deviceNet);
                            }
                            // Links the device-level net to the signal's board net through this
                            // device.
                            NetMap.mapChildNet(device, deviceNet, boardNet);
                        }
                    }  // end of for each contactref

                    for (Element xeWire : AXDomUtil.getChildElems(xeSignal, "wire"))
                    {
                        long x1 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("x1")));
                        long x2 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("x2")));
                        long y1 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("y1")));
                        long y2 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("y2")));
                        long width = unit.fromUser(Double.parseDouble(xeWire.getAttribute("width")));
                        // Each XML wire becomes a two-point path with the wire's width.
                        APath path = new APath(width);
                        path.addPoint(x1, y1);
                        path.addPoint(x2, y2);
                        String layerNum = xeWire.getAttribute("layer");
                        // Resolved by reparsing the file. A layer number with no match gives null,
                        // and the wire is dropped after getLayerName logs an error.
                        String layerName = getLayerName(layerNum, f);
                        if (layerName != null)
                        {
                            Layer layer = s.getLayer(layerName);
                            Wire.create(boardNet, layer, path);
                        }
                    }  // end of for each wire

                }  // end of for each signal
            } // end of for each signals
            } // end of for each board
        } // end of for each drawing

        // Released after every getEquiv call in this parse; the early returns above happen before
        // any pad is made, so no context is left open on those paths.
        PadTemplate.releaseAdoptContext(db, ContactContextName);

    }

    /**
     * Maps a layer number to its name by reopening and parsing the file. Returns null, after
     * logging, when the file is unreadable or unparseable or no layer matches.
     */
    public static String getLayerName(String layerNum, File f) {
        if (!f.canRead())
        {
            ALog.logError("Can not open " + f.getAbsolutePath() + " for reading");
            return null;
        }


        Element xeRoot = AXDomUtil.getDocumentElement(f);
        if (xeRoot == null)
            return null;
        for (Element xeDrawing : AXDomUtil.getChildElems(xeRoot,"drawing"))
        {
            for (Element xeLayers : AXDomUtil.getChildElems(xeDrawing, "layers"))
            {
                for (Element xeLayer : AXDomUtil.getChildElems(xeLayers, "layer"))
                {
                    // Compares strings, so "01" does not match "1". The first match across all
                    // drawings wins, and invisible layers match too.
                    if (xeLayer.getAttribute("number").equals(layerNum))
                        return xeLayer.getAttribute("name");
                }  // end of for each layer
            } // end of for each layers

        } // end of for each drawing

        ALog.logError("No layer name found for layer number \'%s\'", layerNum);
        return null;
    }

    /**
     * Library import: creates a substrate and its visible layers, then one device template with
     * pins and pads per named package. It places no devices, text or nets.
     */
    public static void parseLibXML(String pathName)
    {
        Db db = OrbitIO.getCurDb();
        double designDbuPerMicron = Design.getUnitDistDbuPerMicron(db);
        Unit unit = new Unit("mm", designDbuPerMicron * 1000.0);


        File f = new File(pathName);

        if (!f.canRead())
        {
            ALog.logError("Can not open " + f.getAbsolutePath() + " for reading");
            return;
        }


        Element xeRoot = AXDomUtil.getDocumentElement(f);
        if (xeRoot == null)
            return;

        // Unlike the board path, the substrate name is a fixed literal rather than taken from the
        // caller.
        Substrate s = Substrate.create(OrbitIO.getCurDb(), "eagle");

        for (Element xeDrawing : AXDomUtil.getChildElems(xeRoot,"drawing"))
        {
            for (Element xeLayers : AXDomUtil.getChildElems(xeDrawing, "layers"))
            {
                for (Element xeLayer : AXDomUtil.getChildElems(xeLayers, "layer"))
                {
                    // Same visibility filter as the board parser, but no layer heights and no
                    // substrate height are set here.
                    String visible = xeLayer.getAttribute("visible");
                    if (visible != null && visible.equals("yes"))
                    {
                        String name = xeLayer.getAttribute("name");
                        if (name != null && !name.isEmpty())
                        {
                            Layer.create(s, name);
                        }
                    } // end of if visible attribute yes
                } // end of for each layer
            } // end of for each layers
            for (Element xeLibrary : AXDomUtil.getChildElems(xeDrawing, "library"))
            {
                for (Element xePackages : AXDomUtil.getChildElems(xeLibrary, "packages"))
                {
                    for (Element xePackage : AXDomUtil.getChildElems(xePackages, "package"))
                    {
                        String name = xePackage.getAttribute("name");
                        // Packages with a missing or empty name are skipped entirely, wires and
                        // pins included.
                        if (name != null && !name.isEmpty()) {
                            ARect bounds = null;

                            for (Element xeWire : AXDomUtil.getChildElems(xePackage, "wire"))
                            {
                                long x1 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("x1")));
                                long x2 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("x2")));
                                long y1 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("y1")));
                                long y2 = unit.fromUser(Double.parseDouble(xeWire.getAttribute("y2")));
                                long xMin = Math.min(x1,x2);
                                long yMin = Math.min(y1,y2);
                                long xMax = Math.max(x1,x2);
                                long yMax = Math.max(y1,y2);
                                ARect r = new ARect(xMin,yMin,xMax,yMax);
                                if (bounds == null) {
                                    bounds = new ARect(new ARect(r));
                                } else {
                                    bounds.expand(r);
                                } // end of if bounds != null
                            } // end of for each wire

                            // Created after the wire pass, so a package without wires gets null
                            // bounds.
                            DeviceTemplate dt = DeviceTemplate.create(s, name, true);
                            dt.setBounds(bounds);
                            dt.setType(DeviceTemplate.Type.PACKAGEDDIE);

                            // Here SMD pins are added before through-hole pins, the reverse of the
                            // board parser; pins are created in file order within each kind.
                            for (Element xeSMD : AXDomUtil.getChildElems(xePackage, "smd"))
                            {
                                String pinName = xeSMD.getAttribute("name");
                                String pinX = xeSMD.getAttribute("x");
                                String pinY = xeSMD.getAttribute("y");
                                String pindx = xeSMD.getAttribute("dx");
                                String pindy = xeSMD.getAttribute("dy");
                                String rot = xeSMD.getAttribute("rot");
                                long x = unit.fromUser(Double.parseDouble(pinX));
                                long y = unit.fromUser(Double.parseDouble(pinY));

                                PinTemplate pinTemplate = PinTemplate.create(dt.getNetUnused(), pinName);
                                pinTemplate.setLoc(new APoint2D(x,y));

                                long dx = unit.fromUser(Double.parseDouble(pindx));
                                long dy = unit.fromUser(Double.parseDouble(pindy));
                                Layer layer = s.getLayer("Top");
                                // Centred rectangle built the same way as on the board path, with
                                // the same truncation of odd sizes.
                                ARect r = new ARect(-dx/2, -dy/2, dx/2, dy/2);

                                List<LayerShape> shapes = new ArrayList<LayerShape>();
                                LayerShape ls = LayerShape.create(null, layer, null, r);
                                shapes.add(ls);
                                MutableBoolean created = new MutableBoolean();
                                PadTemplate padTemplate = PadTemplate.getEquiv(db, ContactContextName, s, shapes, dt.getName(), created);
                                // Writes the pin's x coordinate in database units to standard
                                // output.
                                System.out.println(x);
                                pinTemplate.setPadTemplate(padTemplate);
                                if (rot.equals("R90"))
                                    pinTemplate.setRotate(90F);
                            }

                            for (Element xePad : AXDomUtil.getChildElems(xePackage, "pad"))
                            {
                                String pinName = xePad.getAttribute("name");
                                String pinX = xePad.getAttribute("x");
                                String pinY = xePad.getAttribute("y");
                                String diam = xePad.getAttribute("diameter");
                                if (diam == null || diam.isEmpty())
                                    diam = xePad.getAttribute("drill");
                                long radius = unit.fromUser(Double.parseDouble(diam));
                                radius = radius / 2;

                                long x = unit.fromUser(Double.parseDouble(pinX));
                                long y = unit.fromUser(Double.parseDouble(pinY));

                                PinTemplate pinTemplate = PinTemplate.create(dt.getNetUnused(), pinName);
                                pinTemplate.setLoc(new APoint2D(x,y));

                                com.velvevik.acl.geom.ACircle c =  new com.velvevik.acl.geom.ACircle(0, 0, radius);
                                // In the library path the round pad is placed only on the Top
                                // layer, whereas the board path puts it on every layer.
                                Layer layer = s.getLayer("Top");
                                List<LayerShape> shapes = new ArrayList<LayerShape>();
                                LayerShape ls = LayerShape.create(null, layer,null, c);
                                shapes.add(ls);
                                MutableBoolean created = new MutableBoolean();
                                PadTemplate padTemplate = PadTemplate.getEquiv(db, ContactContextName, s, shapes, dt.getName(), created);
                                pinTemplate.setPadTemplate(padTemplate);
                                float angle = (float)90;
                                // Through-hole pins get the fixed 90 degree rotation here too.
                                pinTemplate.setRotate(angle);

                            }
                        } // end of if name not null
                    } // end of for each package
                } // end of for each packages
            } // end of for each library
        } // end of for each drawing

        // Closes the shared pad context after every package has been processed.
        PadTemplate.releaseAdoptContext(db, ContactContextName);
    }



    /**
     * Places one instance of every other template in the substrate inside the template named by
     * the device path, in a single row along y = 0 from x = 0.
     */
    public static void instantiateAll(String devicePathString)
    {
        // An unknown path logs a warning and returns before anything is created.
        DevicePath devicePath = DevicePath.fromEscapedString(OrbitIO.getCurDb(), devicePathString);
        if (devicePath == null)
        {
            ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
            return;
        }
        DeviceTemplate dt = devicePath.getDeviceTemplate();
        Substrate s = dt.getSubstrate();
        LinkedList<DeviceTemplate> list = new LinkedList<DeviceTemplate>();
        // Collects every template except the target itself into a separate list before any device
        // is created.
        for (DeviceTemplate part : AUtil.linkedList(s.getDeviceTemplates()))
            if (part != dt)
                list.add(part);
        // Place every other template in a row, left to right
        int max = 900;
        long lastX = 0L;
        long maxY = 0L;
        // Each device's name is the template's name, and it sits at the running x offset on the
        // row.
        for (DeviceTemplate part : list) {
            Device d = Device.create(part.getName(), part, dt);
            d.setLoc(new APoint2D(lastX,0L));
            // maxY tracks the tallest bounding box seen so far.
            maxY = Math.max(part.getBB().height(),maxY);
            // The next x is this one plus the template's width plus a 100 dbu gap; widths 500 then
            // 300 put the devices at x = 0, 600 and then 1000.
            lastX = lastX + part.getBB().width() + 100L;
            --max;
            // max counts down from 900, so after the 901st device the method returns at once and
            // the scheduling call below does not run.
            if (max < 0)
                return;

        }
        // Runs only when the loop finishes without the counter running out.
        Device.scheduleManageAllUnplaceQs(OrbitIO.getCurDb());

    }



}
