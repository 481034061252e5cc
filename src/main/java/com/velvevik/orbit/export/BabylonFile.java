/*
 * Exports the part of the design visible in the current 2D view as a standalone HTML page that
 * draws it in 3D with Babylon.js. writeFile runs the whole export in a fixed order. It writes the
 * page header, collects the wires, devices, obstacles and pins that touch the visible rectangle,
 * and picks a power-of-two scale from device sizes. It then writes the camera and fills the shared
 * color and pin-shape tables from the objects. Next it emits those tables as JavaScript arrays,
 * then one script call per object, and closes the page. The tables must be filled before objects
 * are written, because objects refer to materials and pin shapes by table index and are skipped
 * when their color has no index. Coordinates are divided by the scale, and design y and substrate
 * height are mapped to Babylon z and y.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.AFile;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AStream;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.db.SelectionCriteria;
import com.velvevik.acl.db.Selector;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APoint2DDouble;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The writer is opened in the constructor and closed at the end of writeFile, so each instance
 * produces one page.
 */
public class BabylonFile {

    /**
     * The target HTML page: a temp file, or __Orbit3DView.html in the user's home directory when
     * no temp file can be created.
     */
    private final File file;
    /**
     * All generated HTML and script text is appended here in emission order; endFile closes it.
     */
    private final FileWriter w;
    /**
     * Taken from the 2D canvas, so every 3D material uses the same colors the 2D view shows.
     */
    private final ViewColorizer colorizer;

    // colorIndex table (materials table)
    private final Map<Color, Long> colors = new LinkedHashMap<Color, Long>();
    /**
     * Distinct scaled pin vertices mapped to their position in the emitted vertex buffer;
     * insertion order gives the numbering, and writeBabylonShape iterates in that same order.
     */
    private final Map<APoint2DDouble, Long> pinShapeVertexMap = new LinkedHashMap<APoint2DDouble, Long>();
    /**
     * Distinct pin polygons mapped to their index in the emitted pinShapeBuffer; an equal polygon
     * met again reuses its index.
     */
    private final Map<APolygon, Long> pinShapeMap = new LinkedHashMap<APolygon, Long>();

    /**
     * Divisor applied to every emitted coordinate and length; findScale sets it to a power of two
     * of at least 1, and it must be set before any geometry is scaled.
     */
    private double scale;
    /**
     * Midpoint of the substrate height range found by findScale, used as the camera target height.
     */
    private double designMiddleZ;
    /**
     * Holds the values that setupCamera writes as camera alpha, beta and radius, in that order.
     */
    private final double[] cameraLocation = new double[3];
    /**
     * Unscaled design x and y of the camera target; setupCamera scales them.
     */
    private final long[] cameraTarget = new long[2];
    /**
     * Visible bounds of the 2D canvas at construction time; they set the selection area, the
     * camera target and the camera distance.
     */
    private ARect view;
    /**
     * Mixed list of DevicePath and HierInst entries; it stays null until getBabylonObjects fills
     * it.
     */
    private LinkedList<Object> objects;

    public BabylonFile() throws IOException {
        // Creating the FileWriter below truncates the fallback file if it already exists.
        this.file = AFile.createTempFile("Orbit3DView", ".html", Optional.of(ALog.LVL_ERR))
                // if temp file could not be created, return a new file
                .orElseGet(() -> new File(String.format("%s/__Orbit3DView.html", System.getProperty("user.home"))));
        try {
            this.w = new FileWriter(file);
        } catch (IOException ioe) {
            throw ioe;
        }
        // Requires the current view to be a DesignView2D; any other view type makes this cast
        // throw ClassCastException.
        DesignCanvas2D v2d = ((DesignView2D) OrbitIO.getCurView()).getCanvas();
        colorizer = v2d.getColorizer();

        // Captured once, so later pans or zooms of the canvas do not affect this export.
        view = v2d.getVisibleBounds();
    }

    public File getFile() {
        return file;
    }

    /**
     * Writes the HTML head and opens the script block, which stays open until endFile. Both
     * scripts and the icon are referenced by absolute paths under the install directory, built
     * with backslash separators.
     */
    public void initiateDefaultFile() {
        // path strings
        String filePath = OrbitIO.getInstallDir().getAbsolutePath();
        String babylonPath = filePath + "\\oem\\javascript\\babylon.js";
        String babylonExtraPath = filePath + "\\oem\\javascript\\3DExtension.js";
        // Drops the last three characters of the install path before appending the icon path; for
        // example "D:\tools\run" becomes "D:\tools\" followed by "src\art\icons\OrbitIcon16.png".
        String iconPath = filePath.substring(0, filePath.length() - 3);
        iconPath += "src\\art\\icons\\OrbitIcon16.png";

        // createScene is not defined in this page, so it must come from one of the two included
        // scripts. The later script lines rely on the scene, camera and engine variables declared
        // here.
        String code = "<html> " + "\n<head> " + "\n<meta http-equiv='Content-Type' content='text/html' charset='utf-8'> " + "\n<title>Orbit</title> "
                + "\n<link rel='icon' href='" + iconPath + "'> " + "\n<script src='" + babylonPath + "' type = text/javascript></script> "
                + "\n<script src='" + babylonExtraPath + "'></script> " + "\n<style> " + "\nhtml, body { " + "\noverflow: hidden; " + "\nwidth   : 100%; " + "\nheight  : 100%; "
                + "\nmargin  : 0; " + "\npadding : 0; " + "\n} " + "\n#renderCanvas { " + "\nwidth   : 100%; " + "\nheight  : 100%; " + "\ntouch-action: none; " + "\n} " + "\n</style> "
                + "\n</head> " + "\n<body> " + "\n<canvas id='renderCanvas' width='392' height='1078'></canvas> "
                + "\n<script> " + "\nvar scene = createScene(); " + "\nvar camera = scene.currentCamera; " + "\nvar engine = scene.engine; " + "\n";
        // Write errors are logged rather than thrown, so writeFile carries on and may leave a
        // partial page.
        try {
            w.append(code);
        } catch (IOException e) {
            ALog.logError(e, LOG_ERROR);
        }
    }

    // set camera
    public void setCameraLocation(double x, double y, double height) {
        cameraLocation[0] = x;
        cameraLocation[1] = y;
        cameraLocation[2] = height;
    }

    // set camera target
    public void setCameraTarget(long x, long y) {
        cameraTarget[0] = x;
        cameraTarget[1] = y;
    }

    // finds suitable scaling value
    // if scale factor is 2, design scaled to 1/2 its size
    public void findScale(boolean cameraDefaults) {
        long maxSize = 0;
        long minX = 0;
        long maxX = 0;
        long minY = 0;
        long maxY = 0;
        long maxZ = 0;
        long minZ = 0;
        // minZ and maxZ start at 0, so the z range always includes 0 even when every substrate
        // lies above it.
        for (Object o : objects) {
            if (o instanceof DevicePath) {
                DevicePath d = (DevicePath) o;
                if (Substrate.getZLoc(d) + d.getSubstrate().getHeight() > maxZ) {
                    maxZ = Substrate.getZLoc(d) + d.getSubstrate().getHeight();
                }
                if (Substrate.getZLoc(d) < minZ) {
                    minZ = Substrate.getZLoc(d);
                }
                if (d.getExtent().width() > maxSize) {
                    maxSize = d.getExtent().width();
                }
                if (d.getExtent().height() > maxSize) {
                    maxSize = d.getExtent().height();
                }

                if (d.getExtent().getLeftLine().getFirstPoint().getX() < minX) {
                    minX = d.getExtent().getLeftLine().getFirstPoint().getX();
                }
                if (d.getExtent().getRightLine().getFirstPoint().getX() > maxX) {
                    maxX = d.getExtent().getRightLine().getFirstPoint().getX();
                }
                if (d.getExtent().getTopLine().getFirstPoint().getY() > maxY) {
                    maxY = d.getExtent().getTopLine().getFirstPoint().getY();
                }
                if (d.getExtent().getBottomLine().getFirstPoint().getY() < minY) {
                    minY = d.getExtent().getBottomLine().getFirstPoint().getY();
                }
            }
        }
        // Example: maxSize 12000 gives 12000/1 and then 12000/2 = 6000, both over 5000, so scale
        // stops at 4 (3000); maxSize of 5000 or less keeps scale 1.
        scale = 1;
        // doubles the scale until the largest device extent fits within 5000 units
        while (maxSize / scale > 5000) {
            scale *= 2;
        }
        // Example: substrates spanning z 0 to 200 give a middle of 100; a single substrate at z 50
        // with height 40 gives (90 + 0) / 2 = 45.
        designMiddleZ = (maxZ + minZ) / 2.0;

    }

    // writes camera setup text
    private void setupCamera() {
        String code = "camera.setTarget(new BABYLON.Vector3(" + cameraTarget[0] / (double) scale + ", " + designMiddleZ / (double) scale + ", "
                + cameraTarget[1] / (double) scale + ")); " + "\ncamera.originalTarget = " + designMiddleZ / (double) scale + "; " + "\ncamera.alpha = " + cameraLocation[0]
                + "; " + "\ncamera.beta = " + cameraLocation[1] + "; " + "\ncamera.radius = " + cameraLocation[2] + "; " + "\n";

        try {
            w.append(code);
        } catch (IOException e) {
            ALog.logError(e, LOG_ERROR);
        }
    }

    // adds Babylon wire material to color map
    // uses material index instead of colors, added as occurs
    private void prepareBabylonWire(Wire wire, DevicePath devicePath) {
        APatternColor color = colorizer.getColor(devicePath, wire);
        addColorMap(color);
    }

    // adds Babylon pin materials to color map
    private void prepareBabylonPin(PinInstance pinInst, DevicePath devicePath) {
        PadTemplate temp = pinInst.getPadTemplate();
        if (temp == null) {
            return;
        }
        for (Layer l : pinInst.getPadTemplate().getLayers()) {
            APatternColor color = colorizer.getColor(devicePath, l);
            addColorMap(color);
        }
        if (pinInst.getType().equals(PinTemplate.Type.VIA) && temp.getLayerShapeCount() >= 2) {
            ARect bounds = pinInst.getWorldTopLevelBounds(devicePath);
            if (bounds == null) {
                return;
            }
            Substrate sub = pinInst.getPortSubstrate();
            APair<Layer, Layer> layers = temp.getLayerSpans();

            // gets layer indices
            APair<Integer, Integer> index = new APair<>(-1, -1);
            // Layer positions here are counted from 1 at the bottom, as in writeBabylonPin; -1
            // means the span layer is not in the port substrate.
            int count = 1;
            for (Layer l : sub.getLayers(Layer.BottomFirstSort)) {
                if (l.equals(layers.getFirst())) {
                    index.first = count;
                }
                if (l.equals(layers.getSecond())) {
                    index.second = count;
                }
                count++;
            }
            if (index.getFirst() == -1 || index.getSecond() == -1) {
                return;
            }

            APair<LayerShape, LayerShape> shapes = new APair<>(null, null);
            shapes.first = temp.getLayerShapes(layers.getFirst()).next();
            shapes.second = temp.getLayerShapes(layers.getSecond()).next();
            if (shapes.getFirst() == null || shapes.getSecond() == null) {
                return;
            }

            // Via colors are looked up through the device template's path to the present user, not
            // through the devicePath argument.
            APair<APatternColor, APatternColor> colors = new APair<>(colorizer.getColor(pinInst.getDeviceTemplate().getPathToPresentUser(), layers.first),
                    colorizer.getColor(pinInst.getDeviceTemplate().getPathToPresentUser(), layers.second));
            if (colors.first == null || colors.second == null) {
                return;
            }

            APair<Long, Long> materials = new APair<>(getColorIndex(colors.first), getColorIndex(colors.second));
            if (materials.first == null || materials.second == null) {
                return;
            }
            addBabylonPinShape(shapes.first.getGeom().toPoly());
            addBabylonPinShape(shapes.second.getGeom().toPoly());
        } else {
            for (LayerShape ls : temp.getLayerShapes()) {
                APatternColor color = colorizer.getColor(devicePath, ls.getLayer());
                if (color == null) {
                    return;
                }
                Long materialIndex = getColorIndex(color);
                if (materialIndex == null) {
                    return;
                }
                addBabylonPinShape(ls.getGeom().toPoly());
            }
        }
    }

    // adds Babylon obstacle colors to color map
    private void prepareBabylonObstacle(Obstacle obs, DevicePath path) {
        for (LayerShape ls : obs.getLayerShapes()) {
            APatternColor color = colorizer.getColor(path, obs, ls.getLayer());
            addColorMap(color);
        }
    }

    // writes the wire in babylon format
    private void writeBabylonWire(Wire wire, DevicePath devicePath) {
        APath path = wire.getPath();
        // The path is moved into top-level coordinates by the device path transform before
        // scaling.
        LinkedList<APoint2D> points = new LinkedList<>(path.transform(devicePath.getTransform()).getPointList());

        Substrate s = wire.getSubstrate();
        Layer layer = wire.getLayer();
        int index = s.getLayerCount();
        int count = 0;
        for (Layer l : s.getLayers(Layer.BottomFirstSort)) {
            if (l.equals(layer)) {
                index = count;
            }
            count++;
        }

        double substrateLoc = Substrate.getZLoc(devicePath);
        double substrateHeight = wire.getSubstrate().getHeight();
        double layerHeight = substrateHeight / (double) wire.getSubstrate().getLayerCount();
        double height = substrateLoc + (index * layerHeight) + (0.5 * layerHeight);
        // pointList vector3 array
        String array = getPointArrayString(points, height / scale);
        // Although named radius, this is the full wire width, used as the rectangle width in
        // getWire2DShape.
        double radius = wire.getWidth() / scale;
        // write wire
        APatternColor color = colorizer.getColor(devicePath, wire);
        if (color == null) {
            return;
        }
        Long materialIndex = getColorIndex(color);
        if (materialIndex == null) {
            return;
        }

        // The emitted path, shape2D and call form one unit; shape2D is redeclared by the next
        // object, so it must be used right here.
        String code = "var path = " + array + "\n" + getWire2DShape(radius, layerHeight / scale) + "createCustomWire('" + toJsStringContent(wire.getName()) + "', shape2D, path, "
                + (height / scale) + ", " + getBabylonColorVar(materialIndex) + ", scene); " + "\n";
        try {
            w.append(code);
        } catch (IOException e) {
            ALog.logError(e, LOG_ERROR);
        }
    }

    // returns Vector3 array definition for wire pointList
    private String getPointArrayString(LinkedList<APoint2D> points, double height) {
        StringBuilder script = new StringBuilder("[");
        for (APoint2D p : points) {
            script.append(
                    "new BABYLON.Vector3(" + (p.getX() / (double) scale) + ", " + height + ", " + (p.getY() / (double) scale) + "), ");
        }
        script.setLength(script.length() - 2);
        script.append("];");
        return script.toString();
    }

    // writes pin to Babylon output path
    private void writeBabylonPin(PinInstance pinInst, DevicePath devicePath) throws IOException {
        PadTemplate temp = pinInst.getPadTemplate();
        if (temp == null) {
            return;
        }
        double substrateLoc = Substrate.getZLoc(devicePath);
        double substrateHeight = temp.getSubstrate().getHeight();
        double layerHeight = substrateHeight / (double) temp.getSubstrate().getLayerCount();
        double rotation = pinInst.getRotate();

        // via pins
        if (pinInst.getType().equals(PinTemplate.Type.VIA) && temp.getLayerShapeCount() >= 2) {
            ARect bounds = pinInst.getWorldTopLevelBounds(devicePath);
            if (bounds != null) {
                Substrate sub = pinInst.getPortSubstrate();
                // locations for instantiation of both parts of via pin
                APoint2D loc = pinInst.getWorldCenterLoc(devicePath);
                // overlapped layer values
                APair<Layer, Layer> layers = temp.getLayerSpans();
                // indices, pair stores position of each given layer
                APair<Integer, Integer> index = new APair<>(-1, -1);
                int count = 1;
                for (Layer l : sub.getLayers(Layer.BottomFirstSort)) {
                    if (l.equals(layers.getFirst())) {
                        index.first = count;
                    }
                    if (l.equals(layers.getSecond())) {
                        index.second = count;
                    }
                    count++;
                }
                if (index.getFirst() == -1 || index.getSecond() == -1) {
                    return;
                }
                // layerShapes
                APair<LayerShape, LayerShape> shapes = new APair<>(null, null);
                shapes.first = temp.getLayerShapes(layers.getFirst()).next();
                shapes.second = temp.getLayerShapes(layers.getSecond()).next();
                if (shapes.getFirst() == null || shapes.getSecond() == null) {
                    return;
                }
                // top and bottom of pin shape
                double top = substrateLoc + (index.first * layerHeight) + layerHeight;
                double bottom = substrateLoc + (index.second * layerHeight);
                double middle = (top + bottom) / 2;
                APair<Double, Double> zLocation = new APair<>((top + middle) / 2, (middle + bottom) / 2);
                // double for height of each semi extrusion
                double height = Math.abs(top - middle);
                APair<APatternColor, APatternColor> colors = new APair<>(colorizer.getColor(pinInst.getDeviceTemplate().getPathToPresentUser(), layers.first),
                        colorizer.getColor(pinInst.getDeviceTemplate().getPathToPresentUser(), layers.second));
                if (colors.first == null || colors.second == null) {
                    return;
                }
                APair<Long, Long> materials = new APair<>(getColorIndex(colors.first), getColorIndex(colors.second));
                if (materials.first == null || materials.second == null) {
                    return;
                }
                // Via shapes are written inline with getPolygonStrings rather than through
                // pinShapeBuffer; each createPolyPin call reads the shape2D and extrusion
                // variables declared just before it.
                APair<String, String> arrays = new APair<>(getPolygonStrings(shapes.first.getGeom().toPoly(), height / scale),
                        getPolygonStrings(shapes.second.getGeom().toPoly(), height / scale));
                // script strings: sets two pin shapes, one at top and one at bottom
                String code = arrays.first + "createPolyPin('" + toJsStringContent(pinInst.getName()) + "', shape2D, extrusion, " + (loc.getX() / (double) scale) + ", "
                        + (zLocation.first / (double) scale) + ", " + (loc.getY() / (double) scale) + ", " + rotation + ", " + materials.first + ", scene); " + "\n"
                        + arrays.second + "createPolyPin('" + toJsStringContent(pinInst.getName()) + "', shape2D, extrusion, " + (loc.getX() / (double) scale) + ", "
                        + (zLocation.second / (double) scale) + ", " + (loc.getY() / (double) scale) + ", " + rotation + ", " + materials.second + ", scene); " + "\n";

                w.append(code);
            }
        } // normal pins
        else {
            // A return inside this loop skips the rest of this pin's layer shapes but not other
            // pins.
            for (LayerShape ls : temp.getLayerShapes()) {
                APoint2D loc = pinInst.getWorldCenterLoc(devicePath);

                Substrate sub = pinInst.getPortSubstrate();
                Layer layer = ls.getLayer();
                int index = sub.getLayerCount();
                int count = 0;
                for (Layer l : sub.getLayers(Layer.BottomFirstSort)) {
                    if (l.equals(layer)) {
                        index = count;
                    }
                    count++;
                }

                // height value
                double z = (substrateLoc + (index * layerHeight) + (0.5 * layerHeight));

                APatternColor color = colorizer.getColor(devicePath, ls.getLayer());
                if (color == null) {
                    return;
                }
                Long materialIndex = getColorIndex(color);
                if (materialIndex == null) {
                    return;
                }

                // Declares the extrusion variable that the next createPolyPin call reads; the
                // shape itself comes from the shared pinShapeBuffer.
                writeBabylonExtrusion(layerHeight / scale);
                String shapeVar = getBabylonPinShapeVar(ls.getGeom().toPoly());
                String obstacle = "createPolyPin('" + toJsStringContent(pinInst.getName()) + "', " + shapeVar + ", extrusion, " + (loc.getX() / (double) scale) + ", " + (z / scale)
                        + ", " + (loc.getY() / (double) scale) + ", " + rotation + ", " + getBabylonColorVar(materialIndex) + ", scene); " + "\n";

                w.append(obstacle);
            }
        }
    }

    // writes the device to the Babylon output
    private void createBabylonDevice(DevicePath path) {
        APatternColor color = colorizer.getColor(path);
        if (color == null) {
            return;
        }
        Long materialIndex = getColorIndex(color);
        if (materialIndex == null) {
            return;
        }

        String device = "";
        AGeom geom = path.getDeviceTemplate().getBounds();
        if (geom == null) {
            return;
        }
        APolygon p = geom.toPoly();
        APoint2D loc = path.getBB().center();
        double thickness = path.getSubstrate().getHeight() / scale;
        // Orbit axes & Babylon axes are different, so swap y & z. Also, convert from degrees to radians
        double rotation = path.getLast().getWorldRotation(path) * 0.017453292519943295;
        double positionX = loc.getX() / scale;
        // Centers the device vertically in its substrate. Example: substrate z 100, height 40,
        // scale 2 give thickness 20 and positionY 50 + 10 = 60.
        double positionY = Substrate.getZLoc(path) / (double) scale + 0.5 * thickness;
        double positionZ = loc.getY() / scale;
        String polyString = getPolygonStrings(p, thickness);
        if (geom instanceof ARect) {
            ARect r = (ARect) geom;
            device = "createDevice('" + toJsStringContent(path.toString()) + "', " + positionX + ", " + positionY + ", " + positionZ + ", " + (r.width() / scale) + ", " + thickness
                    + ", " + (r.height() / scale) + ", " + rotation
                    + ", " + getBabylonColorVar(materialIndex) + ", scene); " + "\n";
        } else {
            device = polyString + "createCustomDevice('" + toJsStringContent(path.toString()) + "', shape2D, extrusion, " + (positionY) + ", " + thickness + ", " + rotation
                    + ", " + getBabylonColorVar(materialIndex) + ", scene); " + "\n";
        }
        try {
            w.append(device);
        } catch (IOException e) {
            ALog.logError(e, LOG_ERROR);
        }
    }

    // writes an obstacle to Babylon output
    private void writeBabylonObstacle(Obstacle o, DevicePath devicePath) {
        Substrate sub = o.getSubstrate();
        double substrateHeight = sub.getHeight();
        double layerHeight = substrateHeight / (double) sub.getLayerCount() / (double) scale;
        double substrateLoc = Substrate.getZLoc(devicePath) / (double) scale;
        List<Layer> layers = sub.getLayers(Layer.BottomFirstSort).stream().collect(Collectors.toList());
        for (LayerShape ls : o.getLayerShapes()) {
            Layer layer = ls.getLayer();
            int index = sub.getLayerCount();
            int count = 1;
            for (Layer l : layers) {
                if (l.equals(layer)) {
                    index = count;
                }
                count++;
            }
            // z location
            double z = substrateLoc + (index * layerHeight) - (long) (0.5 * layerHeight);
            APolygon p = ls.getGeom().transform(devicePath.getTransform()).toPoly();
            APatternColor color = colorizer.getColor(devicePath, o, ls.getLayer());
            if (color == null) {
                return;
            }
            Long materialIndex = getColorIndex(color);
            if (materialIndex == null) {
                return;
            }
            String obstacle = getPolygonStrings(p, layerHeight) + "createPolyObstacle('" + toJsStringContent(o.getTypeName()) + "', shape2D, extrusion, " + z + ", "
                    + getBabylonColorVar(materialIndex) + ", scene); " + "\n";

            try {
                w.append(obstacle);
            } catch (IOException e) {
                ALog.logError(e, LOG_ERROR);
            }
        }
    }

    // writes vector3 array of none-rectangular shape of APolygon p
    private String getPolygonStrings(APolygon p, double thickness) {
        StringBuilder script = new StringBuilder("var shape2D = [");
        AIterableItr<APoint2D> points = p.getPoints();
        for (APoint2D point : points) {
            script.append("new BABYLON.Vector3(" + (point.getX() / (double) scale) + ", " + (point.getY() / (double) scale) + ", 0), ");
        }
        script.setLength(script.length() - 2);
        script.append("]; \n");
        script.append("shape2D.push(shape2D[0]); \n");
        script.append("var extrusion = [new BABYLON.Vector3(0,0,0), new BABYLON.Vector3(0,0," + thickness + ")]; \n");
        return script.toString();
    }

    // writes extrusion path definition
    private void writeBabylonExtrusion(double thickness) throws IOException {
        w.write("var extrusion = [new BABYLON.Vector3(0,0,0), new BABYLON.Vector3(0,0," + thickness + ")];" + "\n");
    }

    // adds shape to pin shape map and its points to vertex map
    private long addBabylonPinShape(APolygon p) {
        if (pinShapeMap.containsKey(p)) {
            return pinShapeMap.get(p);
        }
        long ret = pinShapeMap.size();
        pinShapeMap.put(p, ret);
        // add points to vertex buffer
        List<APoint2D> points = p.getPointList();
        for (APoint2D pt : points) {
            APoint2DDouble dpt = new APoint2DDouble(pt.getX() / scale, pt.getY() / scale);
            if (!pinShapeVertexMap.containsKey(dpt)) {
                pinShapeVertexMap.put(dpt, (long) pinShapeVertexMap.size());
            }
        }
        return ret;
    }

    // writes default wire shape
    private String getWire2DShape(double width, double height) {
        return "var shape2D = ["
                // upper left
                + "new BABYLON.Vector3(" + (-0.5 * width) + ", " + (-0.5 * height) + ", 0),"
                // lower left
                + "new BABYLON.Vector3(" + (-0.5 * width) + ", " + (height / 2) + ", 0),"
                // lower right
                + "new BABYLON.Vector3(" + (width / 2) + ", " + (height / 2) + ", 0),"
                // upper right
                + "new BABYLON.Vector3(" + (width / 2) + ", " + (-0.5 * height) + ", 0),]; \n"
                + "shape2D.push(shape2D[0]);";
    }

    // adds color to map
    private void addColorMap(APatternColor pcolor) {
        Color color = null == pcolor ? null : pcolor.getColor();
        if (color != null && !this.colors.containsKey(color)) {
            colors.put(color, (long) colors.size());
        }
    }

    // gets color index from PatternColor
    private Long getColorIndex(APatternColor pcolor) {
        Color color = null == pcolor ? null : pcolor.getColor();
        return this.colors.get(color);
    }

    // assigns color indices to all objects and collects pin shapes
    private void prepareObjects() {
        for (Object o : objects) {
            Object x = null;
            DevicePath path = null;
            if (o instanceof DevicePath) {
                path = (DevicePath) o;
                x = path;
            } else if (o instanceof HierInst) {
                HierInst<?> inst = (HierInst<?>) o;
                DbObject dbo = inst.getDbObject();
                x = dbo;
                path = inst.getPath();
            }

            if (x instanceof Wire) {
                Wire wire = (Wire) x;
                prepareBabylonWire(wire, path);
            } else if (x instanceof PinInstance) {
                PinInstance p = (PinInstance) x;
                prepareBabylonPin(p, path);
            } else if (x instanceof DevicePath) {
                DevicePath d = (DevicePath) x;
                APatternColor color = colorizer.getColor(d);
                addColorMap(color);
            } else if (x instanceof Obstacle) {
                Obstacle obs = (Obstacle) x;
                prepareBabylonObstacle(obs, path);
            }
        }
    }

    // returns text for use inside a quoted JavaScript string within an HTML script block
    private static String toJsStringContent(String s) {
        String value = String.valueOf(s);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x7f
                    || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // returns the color index string in "materials[0]" format
    private String getBabylonColorVar(Long index) {
        assert (index != null);
        return "materials[" + index + "]";
    }

    // returns pinShape string
    private String getBabylonPinShapeVar(APolygon p) {
        Long index = pinShapeMap.get(p);
        assert (index != null);
        return "pinShapeBuffer[" + index + "]";
    }

    // writes the colors to the Babylon output
    private void writeBabylonColors() throws IOException {
        w.append("var colorVector = [");
        boolean first = true;
        for (Color c : colors.keySet()) {
            if (!first) {
                w.append(",");
            }
            first = false;
            w.append("" + (double) c.getRed() / 255);
            w.append("," + (double) c.getGreen() / 255);
            w.append("," + (double) c.getBlue() / 255);
        }
        w.append("];" + "\n");
        w.append("var materials = [];" + "\n");
        w.append("for (var i = 0; i < colorVector.length; i += 3) {" + "\n");
        w.append("    var material = new BABYLON.StandardMaterial('material' + (i/3), scene);" + "\n");
        w.append("    material.diffuseColor = new BABYLON.Color3(colorVector[i], colorVector[i+1], colorVector[i+2]);" + "\n");
        w.append("    materials.push(material);" + "\n");
        w.append("}" + "\n");
    }

    // writes objects to Babylon output
    private void writeBabylonObjects() throws IOException {
        for (Object o : objects) {
            if (o instanceof DevicePath) {
                createBabylonDevice((DevicePath) o);
            }

            if (o instanceof HierInst) {
                HierInst<?> inst = (HierInst<?>) o;
                DbObject dbo = inst.getDbObject();
                if (dbo instanceof Wire) {
                    writeBabylonWire((Wire) dbo, inst.getPath());
                } else if (dbo instanceof PinInstance) {
                    writeBabylonPin((PinInstance) dbo, inst.getPath());
                } else if (dbo instanceof Obstacle) {
                    writeBabylonObstacle((Obstacle) dbo, inst.getPath());
                }
            }
        }
    }

    // write pinShape buffer to Babylon output
    private void writeBabylonShape() throws IOException {
        // vertex buffer
        w.append("var pinShapeVertexBuffer = [");
        boolean first = true;
        for (APoint2DDouble dpt : pinShapeVertexMap.keySet()) {
            if (!first) {
                w.append(",");
            }
            first = false;
            w.append("[" + dpt.getX() + ", " + dpt.getY() + "]");
        }
        w.append("];" + "\n");
        w.append("for (var i = 0; i < pinShapeVertexBuffer.length; i++) {" + "\n");
        w.append("    pinShapeVertexBuffer[i] = new BABYLON.Vector3(pinShapeVertexBuffer[i][0], pinShapeVertexBuffer[i][1], 0);");
        w.append("}" + "\n");
        // shape buffer
        w.append("var pinShapeBuffer = [");
        first = true;
        for (APolygon poly : pinShapeMap.keySet()) {
            if (!first) {
                w.append(",");
            }
            first = false;

            List<APoint2D> pts = poly.getPointList();
            w.append("[");
            for (int i = 0; i < pts.size(); i++) {
                APoint2D p = pts.get(i);
                // Rebuilds the key with the same division as addBabylonPinShape, so the lookup
                // finds the stored index.
                APoint2DDouble dpt = new APoint2DDouble(p.getX() / scale, p.getY() / scale);
                if (i != 0) {
                    w.append(",");
                }
                w.append("" + pinShapeVertexMap.get(dpt));
            }
            w.append("]");
        }
        w.append("];" + "\n");
        w.append("for (var i = 0; i < pinShapeBuffer.length; i++) {" + "\n");
        w.append("    for (var j = 0; j < pinShapeBuffer[i].length; j++) {" + "\n");
        w.append("        pinShapeBuffer[i][j] = pinShapeVertexBuffer[pinShapeBuffer[i][j]];" + "\n");
        w.append("    }" + "\n");
        w.append("    pinShapeBuffer[i].push(pinShapeBuffer[i][0])" + "\n");
        w.append("}" + "\n");
    }

    // finishes the Babylon output
    private void endFile() {
        String code = "scene.createOrUpdateSelectionOctree(); " + "\n" + "engine.runRenderLoop(function(){ " + "\n" + "scene.render(); " + "\n" + "}); " + "\n"
                + "window.addEventListener('resize', function(){ " + "\n" + "engine.resize(); " + "\n" + "}); " + "\n" + "</script></body></html>";
        try {
            w.append(code);
        } catch (IOException e) {
            ALog.logError(e, LOG_ERROR);
        }
        try {
            w.close();
        } catch (IOException e) {
            ALog.logError(e, LOG_ERROR);
        }
    }

    // opens the View
    public void open() {
        try {
            Desktop.getDesktop().browse(file.toURI());
        } catch (IOException e) {
            ALog.logError(e, LOG_OPEN_ERROR);
        }
    }

    // determines where the camera should start outside the View
    private double findCameraHeight() {
        double heightX = view.width() / Math.tan(.8);
        double heightY = view.height() / Math.tan(.8);
        double height = heightX > heightY ? heightX : heightY;
        return height / scale;
    }

    // writes file
    public void writeFile() throws IOException {
        initiateDefaultFile();
        setCameraTarget(view.centerX(), view.centerY());
        getBabylonObjects();
        findScale(false);

        setCameraLocation(4.7124, 0, findCameraHeight());
        setupCamera();
        prepareObjects();
        writeBabylonShape();
        writeBabylonColors();
        writeBabylonObjects();
        endFile();
    }

    // aggregates objects to be written to Babylon output
    public void getBabylonObjects() {
        objects = (LinkedList<Object>) AUtil.<Object>linkedList(AStream.of(getWires(view),
                getDevices(view),
                getObstacles(view),
                getPins(view)).flatMap(x -> x));
    }

    /**
     * Selects obstacle layer shapes that touch r and replaces each with its owning obstacle on the
     * same path. The set collapses entries that compare equal, such as several shapes of one
     * obstacle. Class.cast throws ClassCastException if an owner is not an Obstacle.
     */
    public static AStream<HierInst<Obstacle>> getObstacles(ARect r) {
        SelectionCriteria criteria = new SelectionCriteria();
        criteria.clearFilters();
        criteria.clearPropertyFilters();

        criteria.setSelArea(r);
        criteria.setNetFilterConsidersConnectedNets(false);
        criteria.setMode(Selection.Mode.Intersect);

        SelectionContext selCtx = SelectionContext.create(OrbitIO.getCurDb());
        Selector<LayerShape> selector = Selectors.ObstacleLayerShapeSelector.Descriptor.createSelector(selCtx);
        // Only the cleared property filters and aggregated filters come from the criteria; the
        // area and Touch mode are passed directly.
        List<HierInst<DbObject>> items = selector.getMatching(r, Selection.AreaMode.Touch, criteria.getPropertyFilters(),
                Selection.Filters.aggregate(criteria.getFilters()))
                .stream().collect(Collectors.toList());
        Set<HierInst<Obstacle>> selObsShapes = new HashSet<>();
        for (HierInst<DbObject> hierInst : items) {
            if (hierInst.getDbObject() instanceof LayerShape) {
                LayerShape ls = (LayerShape) hierInst.getDbObject();
                Obstacle obs = Obstacle.class.cast(ls.getOwner());
                selObsShapes.add(HierInst.create(hierInst.getPath(), obs));
            }
        }
        return AStream.of(selObsShapes);
    }

    /**
     * Each selected Device is wrapped with its hierarchy path in a DevicePath, which carries its
     * substrate, extent and transform.
     */
    public static AStream<DevicePath> getDevices(ARect r) {
        SelectionCriteria criteria = new SelectionCriteria();
        criteria.clearFilters();
        criteria.clearPropertyFilters();

        criteria.setSelArea(r);
        criteria.setNetFilterConsidersConnectedNets(false);
        criteria.setMode(Selection.Mode.Intersect);

        SelectionContext selCtx = SelectionContext.create(OrbitIO.getCurDb());
        Selector<Device> selector = Selectors.DeviceSelector.Descriptor.createSelector(selCtx);
        List<HierInst<DbObject>> items = selector.getMatching(r, Selection.AreaMode.Touch, criteria.getPropertyFilters(),
                Selection.Filters.aggregate(criteria.getFilters()))
                .stream().collect(Collectors.toList());
        List<DevicePath> selPaths = new LinkedList<>();
        for (HierInst<DbObject> hierInst : items) {
            if (hierInst.getDbObject() instanceof Device) {
                selPaths.add(new DevicePath(hierInst.getPath(), (Device) hierInst.getDbObject()));
            }
        }
        return AStream.of(selPaths);
    }

    /**
     * Keeps only Wire results, each paired with its hierarchy path.
     */
    public static AStream<HierInst<Wire>> getWires(ARect r) {
        SelectionCriteria criteria = new SelectionCriteria();
        criteria.clearFilters();
        criteria.clearPropertyFilters();

        criteria.setSelArea(r);
        criteria.setNetFilterConsidersConnectedNets(false);
        criteria.setMode(Selection.Mode.Intersect);

        SelectionContext selCtx = SelectionContext.create(OrbitIO.getCurDb());
        Selector<Wire> selector = Selectors.WireSelector.Descriptor.createSelector(selCtx);
        List<HierInst<DbObject>> items = selector.getMatching(r, Selection.AreaMode.Touch, criteria.getPropertyFilters(),
                Selection.Filters.aggregate(criteria.getFilters()))
                .stream().collect(Collectors.toList());
        List<HierInst<Wire>> selWires = new LinkedList<>();
        for (HierInst<DbObject> hierInst : items) {
            if (hierInst.getDbObject() instanceof Wire) {
                selWires.add(HierInst.create(hierInst.getPath(), (Wire) hierInst.getDbObject()));
            }
        }
        return AStream.of(selWires);
    }

    /**
     * Selects device ports touching r and keeps only PinInstance results with their paths.
     */
    public static AStream<HierInst<PinInstance>> getPins(ARect r) {
        SelectionCriteria criteria = new SelectionCriteria();
        criteria.clearFilters();
        criteria.clearPropertyFilters();

        criteria.setSelArea(r);
        criteria.setNetFilterConsidersConnectedNets(false);
        criteria.setMode(Selection.Mode.Intersect);

        LinkedList<HierInst<DbObject>> dbObjects = AUtil
                .linkedList(new Selectors.DevicePortSelector(SelectionContext.create(OrbitIO.getCurDb())).getMatching(r, Selection.AreaMode.Touch,
                        criteria.getPropertyFilters(), Selection.Filters.aggregate(criteria.getFilters())));
        LinkedList<HierInst<PinInstance>> pins = new LinkedList<HierInst<PinInstance>>();
        for (HierInst<DbObject> h : dbObjects) {
            if (h.getDbObject() instanceof PinInstance) {
                pins.add(HierInst.create(h.getPath(), (PinInstance) h.getDbObject()));
            }
        }
        // The raw cast only retypes the stream to the declared element type.
        return (AStream<HierInst<PinInstance>>) (AStream) AStream.of(pins);
    }

    /**
     * Message logged for any write failure while building the page.
     */
    private static final String LOG_ERROR = "Cannot write Orbit 3D Viewer file";
    private static final String LOG_OPEN_ERROR = "Cannot open 3D Viewer with default browser";

}
