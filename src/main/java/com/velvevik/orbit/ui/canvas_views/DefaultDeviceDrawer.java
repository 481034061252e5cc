/*
 * Renders one device of a design hierarchy onto a 2D canvas and then recurses into its child
 * devices through the owning view drawer. The constructor builds the device-to-world transform by
 * concatenating the inherited parent transform with the device's local matrix. When the draw
 * context limits drawing to world bounds, it inverts that transform into a local culling
 * rectangle, which every "in view" query for children, pins, wires, obstacles and metals then
 * uses. draw() filters out dragged or template-less devices, and drawDevice paints in a fixed
 * back-to-front order: background, layer shapes, texts, dimensions, substrate-gated electrical
 * objects, scheduled connections, personality overlays, grid, terms, outlines, children,
 * indicators and names. Items too small on screen are painted as translucent rough boxes instead
 * of full geometry, and a graphics object given through setGraphics overrides the context's
 * graphics for all drawing.
 */
package com.velvevik.orbit.ui.canvas_views;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Dimensions;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Scribe;
import com.velvevik.acl.db.std.SealRing;
import com.velvevik.acl.db.std.SiliconRemainder;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.acl.db.std.Text;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomWithCutouts;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.AVector;
import com.velvevik.acl.topology.Binner;
import com.velvevik.acl.topology.SpatialIndex2D;
import com.velvevik.acl.ui.ADraw2D;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPinHull;
import com.velvevik.orbit.HierPinT;
import com.velvevik.orbit.HierShape;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitIOSettings;
import com.velvevik.orbit.iov.IOView;
import com.velvevik.orbit.ui.DeviceDimensionUI;
import com.velvevik.orbit.ui.OrbitFonts;
import com.velvevik.orbit.ui.PersonalityMappingMgmt;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.wb_route.RouteQueue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DefaultDeviceDrawer implements DefaultViewDrawer.DeviceDrawer {

    /**
     * Upper bound in screen pixels for the fixed and synthesized marker size, so a deep zoom does
     * not turn a marker into something covering most of the canvas.
     */
    static final int MAX_INDICATOR_SIZE_PIXELS = 300;
    /**
     * Clamp range for fitted text: drawName, drawText and the mInnovusTheme bundle-name branch cap
     * a fitted font size at 128, and drawName truncates a name instead of shrinking it below 8.
     */
    static final int MAX_FONT_SIZE = 128, MIN_FONT_SIZE = 8;
    /**
     * A truncated name keeps at least this many characters after the indicator prefix; a name this
     * short or shorter is not drawn at all when it does not fit at the minimum size.
     */
    static final int MIN_TRUNCATED_NAME_LEN = 3;
    /**
     * Prefix put in front of a name whose leading characters were cut off to fit at the minimum
     * font size.
     */
    static final String TRUNCATED_NAME_INDICATOR = "...";
    /**
     * Half-transparent red and green used by drawPositionIndicator for the local X and Y axis
     * arrows.
     */
    static final AColor COLOR_XAXIS = new AColor(255, 0, 0, 127);
    static final AColor COLOR_YAXIS = new AColor(0, 255, 0, 127);

    /**
     * Scale applied to the width of pin text areas and to fixed-marker size on pads; at 1.0 the
     * widening step in drawPortText moves and grows nothing.
     */
    public static final double TEXTZOOMFACTOR = 1.0;
    /** ViewDrawer that created this instance */
    protected final DefaultViewDrawer mViewDrawer;
    /** The drawing context for this draw call */
    protected final DefaultViewDrawer.DrawContext mDrawContext;
    /** DevicePath of our parent to device we are drawing */
    protected final DevicePath mPath;
    /** Device we are drawing */
    protected final Device mDevice;
    /** Transform relative from device path local to world coors **/
    protected AffineTransform mTransform;
    /** General drawing settings */
    protected DrawSettings mSettings;
    /**
     * World draw bounds transformed into the local coordinates of the device (world -> device xform)
     * Will be null if not limiting drawing to known display bounds
     */
    protected ARect mLocalWorldBound;
    /** Items which are being moved in the gui (Loaded from associated DesignView2D if exists) */
    protected final Selection.SelSet mBeingMoved;
    /**
     * Graphics override set through setGraphics; when non-null, getDrawGraphics returns it for
     * both selected and unselected drawing, and drawChildren hands it on to each child drawer.
     */
    protected Graphics2D mGraphics;

    /**
     * @param viewDrawer ViewDrawer that creating this instance
     * @param canvas Host canvas
     * @param path DevicePath of our parent to device we are drawing
     * @param inheritedXform Transform inherited from the parent (device->world xform). This should be the transform of our parent at least.
     * @param drawContext The drawing context for this draw call
     */
    public DefaultDeviceDrawer(DefaultViewDrawer viewDrawer, DesignCanvas2D canvas, DevicePath path,
            AffineTransform inheritedXform, DefaultViewDrawer.DrawContext drawContext) {
        mViewDrawer = viewDrawer;
        // A missing context is replaced by a new one built for the canvas, so mDrawContext is
        // never null after construction.
        mDrawContext = drawContext != null ? drawContext : new DefaultViewDrawer.DrawContext(canvas);
        mPath = path;
        // The device being drawn is the last element of the path; with a null path both stay null
        // and draw() returns before any drawing.
        mDevice = path == null ? null : path.getLast();
        // Example: if the inherited transform translates by (100,0) and the device's local matrix
        // rotates by 90 degrees, the local point (10,0) first rotates to (0,10) and then
        // translates to (100,10), because concatenate applies the local matrix before the
        // inherited one.
        if (inheritedXform != null && mPath != null) { // Ensure our possibly-inherited transform is for our device, it should at least have our parent
            // Concat inherited transform with current device, so our transform is situated as if we are the final part of the device path.
            mTransform = new AffineTransform(inheritedXform);
            mTransform.concatenate(mPath.getLast().getLocalTransformMatrix());
        } else { // Top-level device - no inheritance
            // With no inherited transform or no path, local coordinates are treated as world
            // coordinates.
            mTransform = new AffineTransform();
        }
        // Net display settings are looked up in the draw context by the DrawSettings class, with
        // the DrawSettings constructor as the supplier when the context has none.
        mSettings = mDrawContext.get(DrawSettings.class, DrawSettings.class, DrawSettings::new);
        // Culling bounds exist only when the context limits drawing to known world bounds;
        // otherwise mLocalWorldBound stays null and each getX helper returns every item
        // unfiltered.
        if (mDrawContext.worldDrawBounds != null) {
            loadLocalWorldBound();
        }
        // The enclosing DesignView2D, if any, supplies the set of items currently being dragged;
        // draw code skips those unless cursorDraw is set, so only the drag preview shows them.
        DesignView2D v = (DesignView2D) UIUtil.getAncestorOfType(mDrawContext.canvas, DesignView2D.class);
        mBeingMoved = v == null ? null : v.getBeingMoved().getDynamicDrawingSet();
    }

    /**
     * Maps the context's world draw bounds into this device's local coordinates through the
     * inverse of mTransform and keeps the axis-aligned box of the result, so a rotated device gets
     * a local box slightly larger than the view. A singular transform such as a zero scale cannot
     * be inverted; the error is logged and mLocalWorldBound stays null, which turns culling off
     * for this device.
     */
    private void loadLocalWorldBound() {
        try {
            AffineTransform t = mTransform.createInverse();
            mLocalWorldBound = mDrawContext.worldDrawBounds.transform(t).getBounds();
        } catch (NoninvertibleTransformException e) {
            ALog.logError(e);
        }
    }

    /**
     * Once set, all later drawing of this device and its children goes to this graphics instead of
     * the context's main or selected graphics.
     */
    @Override
    public void setGraphics(Graphics2D g) {
        mGraphics = g;
    }

    /**
     * Draws a single pin instance filled, since hollow is passed as false here.
     */
    @Override
    public void drawPin(PinInstance pin, boolean cursorDraw) {
        drawPinInst(pin, cursorDraw, false);
    }

    /**
     * Draws one wire on the override graphics with no outline colour and filled.
     */
    @Override
    public void drawWire(Wire wire, boolean cursorDraw) {
        drawWire(mGraphics, wire, null, false);
    }

    /**
     * Paints a filled approximation of geometry too small to render in detail, on a copy of g so
     * the colour change does not leak to the caller. worldGeom is already in world coordinates,
     * which is why an identity transform is passed to drawGeom.
     */
    private void drawRough(AGeom worldGeom, Color c, Graphics2D g) {
        g = (Graphics2D) g.create();
        g.setColor(AColor.withAlpha(c, 128));
        DesignCanvas2D.drawGeom(g, mDrawContext.screenTransform, worldGeom, new AffineTransform(), c, true);
    }

    /**
     * Entry point for one device: a device being dragged is skipped outside cursor drawing, a
     * device with no template or extent is skipped, and otherwise the main or selected graphics is
     * chosen by whether the device is selected under its parent path before drawDevice does the
     * work.
     */
    @Override
    public void draw(boolean cursorDraw) {
        if (!cursorDraw && mBeingMoved != null && mBeingMoved.contains(mPath, mPath.getLast())) {
            return; // Don't draw yet, we are being moved
        }
        if (mDevice == null || mDevice.getTemplate() == null) {
            return;
        }
        // The template extent is transformed to world space and boxed; this box is what drawDevice
        // receives as deviceBB for placing fixed and synthesized markers.
        ARect devTExtent = mDevice.getTemplate().getExtent();

        // The extent bounding box, in world coordinates
        ARect deviceExtent = devTExtent == null ? null : devTExtent.transform(mTransform).getBounds();
        if (deviceExtent == null) { // Should only happen under unexpected circumstances
            // The assert trips only when assertions are enabled; in a normal run the device is
            // simply not drawn.
            assert false; // Catch in debug
            return;
        }

        boolean select = isSelected(mPath.getParent(), mDevice);
        Graphics2D g = getDrawGraphics(select);
        drawDevice(g, cursorDraw, deviceExtent, select);
    }

    /**
     * A null colour from the colorizer means the device is hidden, and nothing at all is drawn for
     * it, including its children.
     */
    protected void drawDevice(Graphics2D g, boolean cursorDraw, ARect deviceBB, boolean select) {
        // Get color, and make sure we should actually draw this device.
        APatternColor colorDevice = mDrawContext.colorizer.getColor(mPath);
        if (colorDevice == null) {
            return;
        }
        // Bump devices are hidden when all their pins use only invisible layers; see isBumpVisible
        // for the case of a bump with no pins.
        if (isDeviceBump() && !isBumpVisible()) {
            return;
        }

        // The device shape and its scribe, seal ring and silicon remainder extent are both taken
        // to screen space; their pixel boxes decide which overlays have room to be drawn.
        AGeom deviceShape = getDeviceShape();
        AGeom extentShape = getExtentShape();
        Shape screenShape = getScreenShape(deviceShape);
        Shape scribeScreenShape = getScreenShape(extentShape);
        Rectangle screenBounds = screenShape == null ? null : screenShape.getBounds(); // The drawn elements
        Rectangle scribeScreenBounds = scribeScreenShape == null ? null : scribeScreenShape.getBounds(); // The drawn elements
        // Draw first, so nothing else overlaps it.
        if (screenShape != null //
                && screenBounds.getHeight() > 0 && screenBounds.getWidth() > 0) { // Only when actually drawn to screen
            // The background is painted first and only when its screen box is at least one pixel
            // wide and tall.
            drawDeviceBackground(g, colorDevice, screenShape, deviceBB, select);
        }

        // STRUCTURE IN BACK //
        drawLayerShapes();
        drawTexts(screenBounds); // Device texts are drawn first, so they do not interfere with pin or other texts.

        // ELECTRONICS IN FRONT OF THE STRUCTURE //
        drawDimensions(screenBounds);
        // Metals, obstacles, pins, wires and bundles are drawn only while the device's substrate
        // is visible in this context, whereas layer shapes, texts and dimensions above are drawn
        // regardless.
        if (mDrawContext.isSubstrateVisible(mDevice.getSubstrate())) {
            drawMetals();
            drawObstacles();
            drawPins();
            drawWires();
            drawBundles();
        }
        drawSchedConns();

        // Draw personality areas, after all contents (it's transparent!)
        // But before personality/page indicator since that should take priority
        drawPersonalityAreas(g);
        drawGrid();
        drawTerm(screenBounds);
        // A screen box less than one pixel in either direction is dropped here, so outlines,
        // symmetry lines, origin and rotation indicators and names are all skipped for such a
        // device.
        if (screenBounds != null && (screenBounds.width < 1 || screenBounds.height < 1)) {
            screenBounds = null; // ignore temp <<render-hack>> for overlay
        }
        if (screenBounds != null) {
            // The scribe/extent outline is always drawn unselected and before the device outline,
            // so the device's own outline lands on top.
            if (scribeScreenBounds != null) {
                drawBackgroundOutline(g, scribeScreenBounds, scribeScreenShape, false);
            }
            drawBackgroundOutline(g, screenBounds, screenShape, select);
            drawSymmetryLines(g, screenBounds, screenShape, select);
        }
        // Children are drawn after the outlines but before the origin, rotation and name overlays,
        // so this device's labels stay above its children's geometry.
        drawChildren(cursorDraw);
        if (screenBounds != null) {
            Point screenOrigin = drawOriginIndicator(g, screenBounds, null);
            drawPositionIndicator(g, screenBounds, screenOrigin);
            drawNameAndAttributes(g, screenBounds);
        }
        // Draw on top of all other children regardless of how much smaller they might be
        drawForegroundOutline(g, screenShape, select);
    }

    /**
     *
     * @return The device shape in scaled world coordinates
     */
    protected AGeom getDeviceShape() {
        // The untransformed shape is in local coordinates and mTransform takes it to world; a null
        // shape comes back as null.
        AGeom deviceShape = mDevice.getUntransformedShape();
        if (deviceShape != null && mTransform != null) {
            deviceShape = deviceShape.transform(mTransform);
        }
        return deviceShape;
    }

    /**
     *
     * @return The extent outside of the device shape in scaled world coordinates
     */
    protected AGeom getExtentShape() {
        // Returns null when the template has no scribe, no seal ring and no silicon remainder, so
        // drawDevice then draws no extent outline.
        if (mDevice.getTemplate() == null) {
            return null;
        }
        // Each present margin grows the rectangle in turn by its west, south, east and north
        // amounts; for example a 100x50 device with a scribe of 5 and a seal ring of 2 on every
        // side becomes 114x64.
        Scribe scribe = mDevice.getTemplate().getScribe();
        SealRing ring = mDevice.getTemplate().getSealRing();
        SiliconRemainder remainder = mDevice.getTemplate().getSiliconRemainder();
        if (scribe == null && ring == null && remainder == null) {
            return null;
        }
        AGeom deviceShape = mDevice.getUntransformedShape();
        if (deviceShape != null && mTransform != null) {
            // Only rectangular shapes receive the margins; any other shape is returned transformed
            // but without them.
            if (deviceShape instanceof ARect) {
                ARect rect = (ARect) deviceShape.copy();
                if (scribe != null) {
                    rect.expandBy(scribe.getWest(), scribe.getSouth(), scribe.getEast(), scribe.getNorth());
                }
                if (ring != null) {
                    rect.expandBy(ring.getWest(), ring.getSouth(), ring.getEast(), ring.getNorth());
                }
                if (remainder != null) {
                    rect.expandBy(remainder.getWest(), remainder.getSouth(), remainder.getEast(), remainder.getNorth());
                }
                deviceShape = rect.toPoly();
            }
            deviceShape = deviceShape.transform(mTransform);
        }
        return deviceShape;
    }

    /**
     *
     * @param shape Shape with world coordinates
     * @return null, a ARect or a APolygon transformed to screen coordinates
     */
    protected Shape getScreenShape(AGeom shape) {
        return mDrawContext.screenTransform.getScreenShape(shape);
    }

    /**
     * Draws vertical and horizontal centre lines across the device's screen box in the colorizer's
     * symmetry-line colour, plus both diagonals when the path bounding box is square; a null
     * colour turns this off. Any exception is logged with the path name, so a failure here does
     * not stop the rest of the device from drawing.
     */
    protected void drawSymmetryLines(Graphics2D g, Rectangle screenBounds, Shape screenShape, boolean select) {
        try {
            APatternColor colorOrigin = mDrawContext.colorizer.getSymLineColor(mPath); //Is there a color for symmetry lines?
            if (colorOrigin != null) { //If yes
                g.setColor(colorOrigin.getColor()); //Set color
                int ulX = screenShape.getBounds().x; //Find x coord of upper left corner
                int ulY = screenShape.getBounds().y; //Find y coord of upper left corner
                int height = screenShape.getBounds().height; //Find height
                int width = screenShape.getBounds().width; //Find width
                // Example: for a 40x20 box at (10,10), the vertical line runs at x=30 from y=10 to
                // y=30, and the horizontal one at y=20 from x=10 to x=50.
                int midX = ulX + width / 2; //Find x coord of the horizontal middle
                int midY = ulY + height; //find y coord of the bottom of screenBox
                Shape l = new Line2D.Double(midX, ulY, midX, midY); //Draw vertical line from top-middle to bottom-middle
                g.draw(l);
                midX = ulX + width; //set x coord to the right edge
                midY = ulY + height / 2; //set y coord to halfway down screen shape
                l = new Line2D.Double(ulX, midY, midX, midY); //Draw horizontal line from half of left to right
                g.draw(l);
                // The square test uses the path's bounding box, not the screen box, and needs
                // exactly equal height and width.
                if (mPath.getBB().height() == mPath.getBB().width()) {
                    midX = ulX + width; //set x coord to the right edge
                    midY = ulY + height; //set y coord to the bottom edge
                    l = new Line2D.Double(ulX, midY, midX, ulY); //draw diagonal line
                    g.draw(l);
                    l = new Line2D.Double(ulX, ulY, midX, midY); // draw diagonal line
                    g.draw(l);
                }
            }
        } catch (Exception e) { //if exception is caught
            // Logged as an error and then swallowed, so the caller continues with the next
            // overlay.
            ALog.logError(e, "An error occured drawing symmetry lines for '%s'.", mPath.getString()); //log error
        }
    }

    /**
     * Splits the screen box into one row per enabled label, device name and orientation text, and
     * puts the name in the top row with the orientation text below it; with neither enabled it
     * returns at once.
     */
    protected void drawNameAndAttributes(Graphics2D g, Rectangle screenBounds) {

        int numRows = 0;
        if (mDrawContext.colorizer.getShowTextualTransfom()) {
            numRows++;
        }
        if (mDrawContext.colorizer.getShowDeviceNames()) {
            numRows++;
        }
        if (numRows == 0) {
            return;
        }
        Rectangle textBox = new Rectangle(screenBounds);

        // The classic theme sets a thin font and a translucent white colour on the caller's
        // graphics and recomputes the box from the transformed device shape.
        if (mDrawContext.colorizer.getUseClassicTheme()) {
            g.setFont(OrbitFonts.WORK_SANS_THIN);
            g.setColor(new Color(255, 255, 255, 200));
            textBox = getScreenShape(getDeviceShape()).getBounds();
        }

        final int h = textBox.height; // Total height available

        // Example: with both labels on and a box 100 pixels tall, each row is 100/2-1 = 49 pixels,
        // and the second row starts 50 pixels below the first.
        int slotH = h / numRows - 1; // Height of one of the rows

        // Personality devices get no name row, so the orientation text then keeps the full height
        // of the box.
        if (mDrawContext.colorizer.getShowDeviceNames() && (mDevice.getType() != DeviceTemplate.Type.PERSONALITY)) {

            textBox.height = slotH;

            drawName(g, textBox);
            textBox.y += slotH + 1;

        }

        // drawDefXformName checks its own enable flag, so it is called whether or not that label
        // is on.
        drawDefXformName(g, textBox);

    }

    /**
     * Shows the device's orientation relative to the nearest substrate above its parent, as the
     * name of the DefTransform built from that relative path's rotation and mirror flag. Nothing
     * is drawn when the box is under 12 pixels in either direction or when no substrate lies above
     * the parent.
     */
    protected void drawDefXformName(Graphics2D g, Rectangle screenBounds) {
        if (!mDrawContext.colorizer.getShowTextualTransfom()) {
            return;
        }
        if (screenBounds.width < 12 || screenBounds.height < 12) {
            return;
        }
        // The substrate path is found from the parent, and this device's path is then expressed
        // relative to that substrate's template, so the rotation is accumulated from the substrate
        // down.
        DevicePath parentPath = mPath.getParent();
        DevicePath dp = parentPath.pathToSubstrate();
        if (dp == null || dp.isEmpty()) {
            return;
        }
        DevicePath mySubstratePath = mPath.getRelativePathFromAnchor(dp.getLast().getTemplate());
        if (mySubstratePath == null || mySubstratePath.isEmpty()) {
            return;
        }
        float rot = mySubstratePath.getRot();
        boolean mirror = mySubstratePath.getMirror();
        DeviceTemplate.DefTransform devOrient = IOView.createOrientForOrbit(rot, mirror);
        String rotString = devOrient.name();

        //get the orientation text
        Rectangle orientRect = null;
        int w = screenBounds.width;
        int h = screenBounds.height;

        // The text is fitted into a box a quarter of the width and half of the height, placed a
        // quarter in from the left and top; for a 200x80 box at (0,0) that is a 50x40 box at
        // (50,20).
        orientRect = new Rectangle(screenBounds.x + w / 4,
                screenBounds.y + h / 4,
                w / 4,
                h / 2);
        g.setColor(Color.WHITE);
        drawName(g, rotString, orientRect);

    }

    /**
     * Draws the device name, either fitted into the box by the shared drawName(g, text, bounds)
     * or, when mInnovusTheme is set, at a fixed 16 point size in the lower left corner. Names are
     * not drawn into boxes of 12 pixels or less in either direction.
     */
    protected Rectangle drawName(Graphics2D g, Rectangle screenBounds) {
        if (!mDrawContext.colorizer.getShowDeviceNames()) {
            return null;
        }
        if (screenBounds.width <= 12 || screenBounds.height <= 12) {
            return null;
        }
        String name = mDevice.getName();

        if (name == null) {
            return null;
        }
        // Names of devices on the bottom side are reversed with AUtil.reverse before drawing.
        if (mDevice.isOnBottomSide()) {
            name = AUtil.reverse(name);
        }
        // Without mInnovusTheme the fitted drawing returns the text rectangle; the other branch
        // always returns null.
        if (!mDrawContext.mInnovusTheme) {
            return drawName(g, name, screenBounds);
        }
        // The 16 point font is set on the caller's graphics before the copy is made below, so it
        // stays set after this method returns.
        g.setFont(g.getFont().deriveFont(16.0f));
        FontRenderContext frc = g.getFontRenderContext();
        TextLayout tl = new TextLayout(name, g.getFont(), frc);
        Rectangle textBounds = tl.getPixelBounds(frc, 0, 0);
        if (screenBounds.getWidth() < textBounds.getWidth()) {
            return null;
        }

        // The copy keeps the complementary colour, 2-pixel stroke and disabled anti-aliasing from
        // leaking to the caller.
        g = (Graphics2D) g.create();
        g.setColor(AColor.getComplementary(mDrawContext.colorizer.getColor(null, ViewColorizer.KDesignCanvas).getColor()));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setStroke(new BasicStroke(2.0f));
        // The baseline is placed so the text's pixel box sits on the bottom edge: with pixel
        // bounds y=-12 and height 15, the baseline lands 3 pixels above the edge and the
        // descenders end exactly on it.
        Point loc = new Point((int) screenBounds.getMinX() + textBounds.x + 2,
                (int) screenBounds.getMaxY() - textBounds.height - textBounds.y);
        g.drawString(name, loc.x, loc.y);
        return null;
    }

    /**
     * Draws a white dashed outline for a selected device after its children, so the selection
     * stays visible where children cover the device.
     */
    protected void drawForegroundOutline(Graphics2D g, Shape screenShape, boolean select) {
        if (!select || screenShape == null) {
            return;
        }
        g = (Graphics2D) g.create();
        g.setStroke(DefaultViewDrawer.DASHED);
        g.setColor(Color.WHITE);
        g.draw(screenShape);
    }

    /**
     * Draw outline for screen bounds
     *
     * @param g graphics context
     * @param screenBounds screen bounds
     * @param screenShape screen visual shape
     * @param select true if selected
     */
    protected void drawBackgroundOutline(Graphics2D g, Rectangle screenBounds, Shape screenShape, boolean select) {
        // A selected device gets the dashed foreground outline instead, so this background one is
        // skipped.
        if (select) {
            return; // redundant
        }
        // Interfaces, groups and boxes 3 pixels or less in either direction get no outline.
        boolean outline = !isDeviceInterface() && !isDeviceGroup() && screenBounds.width > 3 && screenBounds.height > 3;
        if (!outline) {
            return;
        }
        g = (Graphics2D) g.create();
        final Color drawColor;
        // Bumps get a faint dashed black outline, the classic theme uses the device colour made
        // fully opaque, and everything else uses solid black.
        if (isDeviceBump()) {
            g.setStroke(DefaultViewDrawer.DASHED);
            drawColor = AColor.withAlpha(Color.BLACK, 32);
        } else if (mDrawContext.colorizer.getUseClassicTheme()) {
            APatternColor c = mDrawContext.colorizer.getColor(mPath);
            drawColor = AColor.withAlpha(c.getColor(), 255);
        } else {
            drawColor = Color.BLACK;
        }
        g.setColor(drawColor);
        g.draw(screenShape);
    }

    /**
     * Draw X and Y axis arrows at the device origin, oriented by the device rotation, if enabled and large enough
     *
     * @param g drawing context
     * @param screenBounds bounding box of area available to draw
     */
    protected void drawPositionIndicator(Graphics2D g, Rectangle screenBounds, Point screenOrigin) {
        // Drawn only when rotation indicators are enabled and the box is at least 24 pixels in
        // both directions.
        if (!mDrawContext.colorizer.getShowRotationIndicators()) {
            return;
        }
        if (screenBounds.width < 24 || screenBounds.height < 24) {
            return; // Too small
        }
        if (screenOrigin == null) {
            screenOrigin = getScreenOrigin();
        }
        ARect templBounds = mDevice.getTemplate().getBB();
        Rectangle scrTmplBB = mDrawContext.screenTransform.getScreenRect(templBounds);
        // Arrow lengths are a twelfth of the template's screen box, and line width and head size
        // grow with them. For a 240x120 pixel box, dx=20, dy=10, the line width is max(1, 30/24) =
        // 1 and the head size max(2, 30/8) = 3.
        int dx = scrTmplBB.width / 12;
        int dy = scrTmplBB.height / 12;

        int lineWidth = Math.max(1, (dx + dy) / 24); // At least one pixel
        int headSize = Math.max(2, (dx + dy) / 8); // Head size in pixels

        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();

        g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        // Translate to the screen origin, and rotate by device rotation
        AffineTransform t = AffineTransform.getTranslateInstance(screenOrigin.x, screenOrigin.y);
        // Arrows are drawn in a frame rotated and mirrored by the full path, centred on the screen
        // origin; preConcatenate keeps the transform already on g as the outermost step.
        t.concatenate(ATransformUtil.createTransform(0, 0, mPath.getRot(), mPath.getMirror()));
        t.preConcatenate(oldTransform);
        g.setTransform(t);

        g.setColor(COLOR_XAXIS);
        ADraw2D.drawArrow(g, 0, 0, dx, 0, headSize);
        g.setColor(COLOR_YAXIS);
        // The Y arrow points to negative screen y, which is up on screen since screen y grows
        // downward.
        ADraw2D.drawArrow(g, 0, 0, 0, 0 - dy, headSize);

        // Stroke and transform are restored because g may be the shared context graphics.
        g.setStroke(oldStroke);
        g.setTransform(oldTransform);
    }

    /**
     * Draw item origin indicator within specified bounding box. For now it's drawn as a plus
     *
     * @param g drawing context
     * @param screenBounds only drawn when this is large enough
     * @param screenOrigin the screen origin, if null then translated from world origin
     * @return the screen origin used for other overlay
     */
    protected Point drawOriginIndicator(Graphics2D g, Rectangle screenBounds, Point screenOrigin) {
        APatternColor colorOrigin = mDrawContext.colorizer.getOriginColor(mPath);
        if (colorOrigin != null) {
            // The plus is 5 pixels across and drawn only when the box exceeds 6 pixels in both
            // directions.
            if (screenBounds.width > 6 && screenBounds.height > 6) { // Only when area provided
                if (screenOrigin == null) {
                    screenOrigin = getScreenOrigin();
                }
                g.setColor(colorOrigin.getColor());
                g.drawLine(screenOrigin.x - 2, screenOrigin.y, screenOrigin.x + 2, screenOrigin.y);
                g.drawLine(screenOrigin.x, screenOrigin.y - 2, screenOrigin.x, screenOrigin.y + 2);
            }
        }
        // When there is no origin colour the input comes back unchanged, null from drawDevice, and
        // drawPositionIndicator then computes the origin itself.
        return screenOrigin;
    }

    /**
     *
     * @param g drawing context
     * @param color device color
     * @param screenShape device shape in screen coordinates
     * @param deviceBB device bounds in world coordinates
     * @param select true if selected
     */
    protected void drawDeviceBackground(Graphics2D g, APatternColor color, Shape screenShape, ARect deviceBB, boolean select) {
        // Groups draw no background; interfaces and unselected bumps are outlined instead of
        // filled further down.
        if (isDeviceGroup()) {
            return; // Ignore groups
        }
        // A selected device with selection colours on gets a cyclic gradient; for a 100x60 box at
        // (0,0) the paint runs from the start colour at (0,0) to the end colour at (50,30) and
        // repeats beyond.
        if (select && mDrawContext.colorizer.getUseSelectionColors()) {
            Color startColor = color.getColor();
            Color endColor = Color.WHITE;
            // The start and end colours are swapped when the device is not selected under its
            // parent path.
            if (!isSelected(mPath.getParent(), mDevice)) {
                Color t = endColor;
                endColor = startColor;
                startColor = t;
            }
            Rectangle screenBB = screenShape.getBounds();
            GradientPaint gradient = new GradientPaint(screenBB.x, screenBB.y, startColor, screenBB.x + (screenBB.width / 2.0f),
                    screenBB.y + (screenBB.height / 2.0f), endColor, true);
            g.setPaint(gradient);
        } else {
            g.setPaint(color.getPaint());
        }
        // Interfaces are never filled, bumps are filled only while selected, and hollow-devices
        // mode turns fill off for every device.
        boolean fill = !isDeviceInterface();
        if (fill && isDeviceBump() && !select) {
            fill = false; // Bump devices do not have a filled background, except when selected
        }

        // In the classic theme the current colour is reduced to alpha 64 and combined with the
        // device pattern, and this paint replaces the one chosen above.
        if (mDrawContext.colorizer.getUseClassicTheme()) {
            Color c = g.getColor();
            g.setPaint(APatternColor.copy(new Color(c.getRed(), c.getGreen(), c.getBlue(), 64), color).getPaint());
        }

        // Hollow mode still draws the outline with the same paint.
        if (mDrawContext.colorizer.getHollowDevices()) {
            fill = false;
        }
        if (fill) {
            g.fill(screenShape);
        } else {
            g.draw(screenShape);
        }

        // Fixed and synthesized markers are placed using the world box deviceBB, not the screen
        // box.
        if (mDevice.getIsFixed() && mDrawContext.colorizer.getShowFixedMarkers()) {
            drawFixedSymbol(g, deviceBB);
        }

        if (mDevice.getSynthesized() && mDrawContext.colorizer.getShowSynthMarkers()) {
            drawSynthesizedSymbol(g, deviceBB);
        }
    }

    /**
     * Draw the child devices in view; those too small to draw are drawn as rough bounds
     *
     * @param cursorDraw If true, draw in preview mode
     */
    public void drawChildren(boolean cursorDraw) {
        // mViewDrawer supplies the child drawers; without it no children are drawn.
        assert mDevice != null : "Lost device to draw";
        if (mViewDrawer == null) { // No drawer to handle stuff
            return; // Nothing to draw
        }
        // Children and the local bounds of those too small to draw are gathered first, and the
        // children are then put in draw order by DefaultViewDrawer.sortDrawDevices.
        APair<List<Device>, List<AGeom>> deviceInView = getChildren();
        List<Device> children = deviceInView.getFirst();
        DefaultViewDrawer.sortDrawDevices(children);

        // Draw temp cheap geometry
        final APatternColor roughDeviceColor = mDrawContext.colorizer.findColor(mPath, ViewColorizer.KDevice);
        // Too-small children are painted as rough boxes in the device colour key: each local box
        // is transformed to world and boxed again before drawing; with no colour for that key they
        // are not drawn at all.
        if (roughDeviceColor != null) {
            for (final AGeom roughGeom : deviceInView.second) {
                AGeom roughGeomTransformed = roughGeom.getBounds().transform(mTransform).getBounds();
                drawRough(roughGeomTransformed, roughDeviceColor.getColor(), this.getDrawGraphics(false));
            }
        }

        if (children.isEmpty()) {
            return;
        }
        // One DevicePath is reused for all children: the first pass removes the seeded first child
        // and adds it back, later passes swap the last element, so each child drawer sees the
        // parent path plus that child. A child drawer therefore must not keep the path beyond its
        // draw call.
        DevicePath childPath = new DevicePath(mPath, children.get(0));
        for (Device child : children) {
            childPath.removeLast(); // Remove old child position
            childPath.add(child);

            // The child drawer receives this device's world transform as its inherited transform
            // and concatenates its own local matrix onto it.
            DefaultViewDrawer.DeviceDrawer drawer = mViewDrawer.getDeviceDrawer(childPath, mTransform, mDrawContext);
            if (drawer != null) {
                if (mGraphics != null) {
                    drawer.setGraphics(mGraphics);
                }
                // An exception in one child is logged as a warning naming the child path, and the
                // loop goes on with the next child.
                try {
                    // Draw each child with pass through transform
                    drawer.draw(cursorDraw);
                } catch (Exception e) {
                    ALog.logWarn(e, "Internal error drawing device '%s', display may be inaccurate.", childPath.escapedString());
                }
            }
        }
    }

    /**
     * Return all children in view and the bounds of those too small to draw.
     *
     * @return children and ignored geom
     */
    private APair<List<Device>, List<AGeom>> getChildren() {
        // Without culling every child is returned and nothing is marked too small.
        if (mLocalWorldBound == null) { // No bounds, no ignored geom!
            return new APair<>(AUtil.arrayList(mDevice.getChildren()), (List<AGeom>) Collections.<AGeom>emptyList());
        }
        return getChildrenInView();
    }

    /**
     * Queries the child spatial index with the local culling box; the filter sends each candidate
     * box smaller than the minimum draw size in both width and height to ignoredGeom, still in
     * local coordinates, and rejects it. A child that is small in only one direction is still
     * drawn in full.
     */
    private APair<List<Device>, List<AGeom>> getChildrenInView() {
        List<Device> devices = new ArrayList<>();
        List<AGeom> ignoredGeom = new ArrayList<>();
        SpatialIndex2D<Device> deviceIndex = mDevice.getChildSpatialIndex();
        for (Device child : deviceIndex.intersects(mLocalWorldBound, rect -> {
            if (mDrawContext.isSmallerThanMinDrawSize(rect.width()) //
                    && mDrawContext.isSmallerThanMinDrawSize(rect.height())) {
                ignoredGeom.add(rect);
                return false;
            }
            return true;
        })) {
            // Index entries whose parent is no longer this device's template are skipped.
            if (child.getParent() != mDevice.getTemplate()) {
                continue; // Parent device no longer linked to that template
            }
            devices.add(child);
        }
        return new APair<>(devices, ignoredGeom);
    }

    /**
     * Draws the pins of this device: rough boxes for tiny pins, then via pins, then all other
     * pins, so regular pins land on top of vias.
     */
    protected void drawPins() {
        DeviceTemplate t = mDevice.getTemplate();
        if (t == null) {
            return;
        }

        // The device-port colour acts as an on/off switch for the pin layer: when it is null,
        // nothing pin-related is drawn, not even rough boxes.
        final APatternColor roughPinColor = mDrawContext.colorizer.findColor(mPath, ViewColorizer.KDevicePort);
        if (roughPinColor == null) {
            // Entire layer is invisible
            return;
        }

        // Via pins are drawn only when the via key has a colour; when it has none they are left
        // out entirely.
        final APatternColor viaColor = mDrawContext.colorizer.findColor(mPath, ViewColorizer.KVia);

        boolean hollow = mDrawContext.colorizer.getHollowPins();
        APair<List<PinInstance>, List<AGeom>> pinsInView = getPins();
        // Draw temp cheap geometry
        for (final AGeom roughGeom : pinsInView.second) {
            // Rough pin boxes are already in world coordinates, because getPinsInView transforms
            // them, unlike the local boxes collected for children.
            drawRough(roughGeom, roughPinColor.getColor(), this.getDrawGraphics(false));
        }
        // Draw actual geom, vias first
        if (viaColor != null) {
            for (PinInstance pinInst : pinsInView.first) {
                if (Selectors.VIA_PIN_TYPE.contains(pinInst.getType())) {
                    drawPinInst(pinInst, false, hollow);
                }
            }
        }
        // The second pass draws every pin whose type is not a via type.
        for (PinInstance pinInst : pinsInView.first) {
            if (!Selectors.VIA_PIN_TYPE.contains(pinInst.getType())) {
                drawPinInst(pinInst, false, hollow);
            }
        }
    }

    private APair<List<PinInstance>, List<AGeom>> getPins() {
        if (mLocalWorldBound == null) {
            return APair.create(AUtil.arrayList(mDevice.getPins()), (List<AGeom>) Collections.<AGeom>emptyList());
        }
        return getPinsInView();
    }

    /**
     * Queries pin templates in view and wraps each in a PinInstance for this device. The lookups
     * run inside a DbHistory transaction labelled as auto-creating display pin instances, and
     * try-with-resources closes it even when a lookup throws.
     */
    private APair<List<PinInstance>, List<AGeom>> getPinsInView() {
        SpatialIndex2D<PinTemplate> pinIndex = mDevice.getPinSpatialIndex();
        DbHistory history = mDevice.getDb().getHistory();
        List<PinInstance> pinsInView = new ArrayList<>();
        List<AGeom> ignoredGeom = new ArrayList<>();
        // Pin boxes smaller than the minimum draw size in both directions are moved to world
        // coordinates through mTransform and returned as rough geometry instead of instances.
        try (DbHistory.DbTransaction transaction = history.newDbTransaction("[Auto] Create PinInstance for Display")) {
            for (PinTemplate pt : pinIndex.intersects(mLocalWorldBound, rect -> {
                if (mDrawContext.isSmallerThanMinDrawSize(rect.width()) //
                        && mDrawContext.isSmallerThanMinDrawSize(rect.height())) {
                    ignoredGeom.add(rect.transform(mTransform));
                    return false;
                }
                return true;
            })) {
                // A pin template that no longer belongs to this device's template is skipped.
                if (pt.getDeviceTemplate() != mDevice.getTemplate()) {
                    continue; // Parent device no longer linked to that template
                }
                pinsInView.add(PinInstance.getPinInstance(mDevice, pt));
            }
        }
        return APair.create(pinsInView, ignoredGeom);
    }

    /**
     * Tests selection of the object anywhere; the overload below tests it only under a given
     * device path, and callers combine both to tell "selected somewhere" from "selected here".
     */
    protected boolean isSelected(DbObject dbo) {
        return mDrawContext.selected != null && mDrawContext.selected.contains(dbo);
    }

    /**
     * Both tests return false when the context holds no selection.
     */
    protected boolean isSelected(DevicePath path, DbObject dbo) {
        return mDrawContext.selected != null && mDrawContext.selected.contains(path, dbo);
    }

    /**
     * Pins without a template and topology-point pins are never drawn.
     */
    protected void drawPinInst(PinInstance pinInst, boolean cursorDraw, boolean hollow) {
        PinTemplate pinTmplt = pinInst.getPinTemplate();
        if (pinTmplt == null || pinTmplt.getType() == PinTemplate.Type.TOPOLOGYPOINT) {
            return;
        }
        // A pin is skipped while dragged, whether the drag set holds it by path, by template or by
        // instance.
        if (!cursorDraw && mBeingMoved != null && (mBeingMoved.contains(mPath, pinInst) || //
                mBeingMoved.contains(pinTmplt) || mBeingMoved.contains(pinInst))) {
            return; // Don't draw yet, we are being moved
        }
        boolean pinSelect = isSelected(pinInst) || isSelected(pinTmplt);
        // pathSelected narrows pinSelect to selections made through this exact device path.
        boolean pathSelected = pinSelect && (isSelected(mPath, pinInst) || isSelected(mPath, pinTmplt));
        // Layer colours are cached across all ports of the pin, so the colorizer is asked at most
        // once per layer for each pin.
        Map<Layer, APatternColor> colorTable = new LinkedHashMap<>();
        for (PortTemplate portTmplt : pinTmplt.getPortTemplates()) {
            PadTemplate pt = portTmplt.getPadTemplate();
            if (pt == null || pt.getLayerShapeCount() == 0) {
                // If pin is just through hole. It will have ports but no pad templates
                continue; // ignore irrelevant port instances
            }
            // The port's transform is extended with mTransform, so pad geometry maps straight from
            // port coordinates to world.
            AffineTransform xform = portTmplt.getTransform();
            xform.preConcatenate(mTransform);
            List<Layer> layers = mDrawContext.getDrawOrder(pt);

            // Port selection inherits from the pin: portSelect holds if the pin or this port is
            // selected, and portPathSelect if that selection was made under this path.
            boolean portSelect = pinSelect || isSelected(portTmplt);
            boolean portPathSelect = portSelect && (pathSelected || isSelected(mPath, portTmplt));
            for (Layer l : layers) {
                if (!colorTable.containsKey(l)) {
                    APatternColor pcolor = mDrawContext.colorizer.getColor(mPath, pinInst, pinTmplt, l);
                    // A null colour is stored as well, so a hidden layer is not asked for again
                    // and drawPortPad skips it.
                    colorTable.put(l, pcolor == null ? null : pcolor);
                }
                APatternColor lcolor = colorTable.get(l);
                drawPortPad(pinInst, portTmplt, pt, l, lcolor, cursorDraw, xform, portSelect, portPathSelect, hollow);
            }
        }
    }

    /**
     * Stacks up to four text lines over a pad: pin name, net name, topmost net name and custom
     * text. Each line is fitted by drawName into a slot of 1/n of the pad's screen height, and
     * when a line was drawn the next one starts just below it.
     */
    private void drawPortText(PinInstance pinInst, PortTemplate portTmplt, Rectangle screenBounds, Graphics2D g,
            boolean cursorDraw) {
        // Pads 8 pixels or smaller in either direction get no text.
        if (screenBounds == null || screenBounds.width <= 8 || screenBounds.height <= 8) {
            return;
        }
        // Got scaled screen bounds, divide rectangle by pin text lines enabled
        int numPinTextLines = 0;
        if (mDrawContext.colorizer.getShowPinNames()) {
            numPinTextLines++;
        }
        if (mDrawContext.colorizer.getShowPinNetNames()) {
            numPinTextLines++;
        }
        if (mDrawContext.colorizer.getShowPinTopmostNetNames()) {
            numPinTextLines++;
        }
        if (mDrawContext.colorizer.getShowCustomPinText()) {
            numPinTextLines++;
        }
        // The box is widened around its centre by TEXTZOOMFACTOR, changing the caller's rectangle
        // in place: at 1.0 a 40-pixel box stays put, at 1.5 it becomes 60 pixels and moves 10
        // pixels left.
        int curWidth = screenBounds.width;
        int newWidth = (int) (screenBounds.width * TEXTZOOMFACTOR);
        screenBounds.x -= (newWidth - curWidth) / 2;
        screenBounds.width = newWidth;

        Rectangle textArea = new Rectangle(screenBounds);
        // Example: with three lines enabled on a 62-pixel pad, each slot is 62/3-1 = 19 pixels.
        if (numPinTextLines > 1) {
            textArea.height = textArea.height / numPinTextLines - 1;
        }
        Rectangle textRect = null;
        g = (Graphics2D) g.create();
        if (mDrawContext.colorizer.getUseClassicTheme()) {
            g.setFont(OrbitFonts.WORK_SANS_THIN);
        } else {
            g.setFont(new Font("SansSerif", Font.PLAIN, 16));
        }
        g.setColor(Color.WHITE);

        // Draw pin name
        if (mDrawContext.colorizer.getShowPinNames()) {
            textRect = drawName(g, pinInst.getName(), textArea);
        }

        // Draw Pin Net Name
        PinTemplate pinTmplt = pinInst.getPinTemplate();
        if (mDrawContext.colorizer.getShowPinNetNames()) {
            Net pinNet = pinInst.getNet();
            // Unused nets, and pins whose floorplan pin owner is being dragged, show the
            // configured unused text in its own font and colour, unless the unused option is Hide.
            if (pinNet.isUnused() || isFloorplanPinThatIsBeingMoved(pinTmplt, cursorDraw, mBeingMoved)) {
                if (mSettings.mNetUnusedOpt != OrbitIOSettings.NetDisplayTextOpt.Hide) {
                    g.setFont(mSettings.mNetUnusedFont);
                    g.setColor(mSettings.mNetUnusedColor);
                    if (textRect != null) {
                        textArea.y = textRect.y + textRect.height + 1;
                    }
                    textRect = drawName(g, mSettings.mNetUnusedText, textArea);
                }
            } else {
                // The net label prefers the net mapped up to the substrate, drawn in the current
                // white colour; when there is none, the topmost net through the path is used with
                // the unconnected font and colour.
                boolean substNet = true;
                Net n = NetMap.getSubstrateNet(pinNet, mPath, true);
                if (n == null) {

                    substNet = false;
                    n = NetMap.getTopmostNet(pinInst.getNet(), mPath);
                }
                if (n != null) {
                    String name = n.getName();
                    if (textRect != null) {
                        textArea.y = textRect.y + textRect.height + 1;
                    }
                    if (substNet) {
                        textRect = drawName(g, name, textArea);
                    } else {
                        g.setFont(mSettings.mNetUnconnFont);
                        g.setColor(mSettings.mNetUnconnColor);
                        // StaticText draws the configured text and TopmostNetName the net's name;
                        // any other option draws nothing here.
                        switch (mSettings.mNetUnconnOpt) {
                            case StaticText:
                                textRect = drawName(g, mSettings.mNetUnconnText, textArea);
                                break;
                            case TopmostNetName:
                                textRect = drawName(g, name, textArea);
                                break;
                        }
                    }
                }
            }
        }
        // Draw (Topmost) Pin Net Name
        if (mDrawContext.colorizer.getShowPinTopmostNetNames()) {
            Net pinNet = pinInst.getNet();
            if (pinNet.isUnused() || isFloorplanPinThatIsBeingMoved(pinTmplt, cursorDraw, mBeingMoved)) {
                if (mSettings.mNetUnusedOpt != OrbitIOSettings.NetDisplayTextOpt.Hide) {
                    g.setFont(mSettings.mNetUnusedFont);
                    g.setColor(mSettings.mNetUnusedColor);
                    if (textRect != null) {
                        textArea.y = textRect.y + textRect.height + 1;
                    }
                    textRect = drawName(g, mSettings.mNetUnusedText, textArea);
                }
            } else {
                // The topmost-net line always uses the unconnected font and colour, whether or not
                // the net reaches the substrate.
                Net n = NetMap.getTopmostNet(pinInst.getNet(), mPath);
                if (n != null) {
                    String name = n.getName();
                    if (textRect != null) {
                        textArea.y = textRect.y + textRect.height + 1;
                    }

                    g.setFont(mSettings.mNetUnconnFont);
                    g.setColor(mSettings.mNetUnconnColor);
                    textRect = drawName(g, name, textArea);

                }
            }
        }


        // Draw Custom TEXT
        if (mDrawContext.colorizer.getShowCustomPinText()) {
            // Custom text comes from the colorizer per port, pin and path, is drawn in white, and
            // is skipped when it is null.
            String custPinText = mDrawContext.colorizer.getTextForPin(portTmplt, pinInst, mPath);
            if (custPinText != null) {
                if (textRect != null) {
                    textArea.y = textRect.y + textRect.height + 1;
                }
                g.setColor(Color.WHITE);
                drawName(g, custPinText, textArea);
            }
        }
    }

    /**
     * Draws the shapes of one pad on one layer: tiny shapes as rough boxes, the others filled or
     * outlined according to selection and hollow mode, with fixed and preferred-attachment marks
     * and the pin text on top.
     */
    private void drawPortPad(PinInstance pinInst, PortTemplate portTmplt, PadTemplate padTmplt, Layer layer, //
            APatternColor pcolor, boolean cursorDraw, AffineTransform xform, boolean portSelect, boolean pathSelected,
            boolean hollow) {
        if (pcolor == null) {
            return;
        }
        final Color color = pcolor.getColor();
        // Pad shapes come from a per-pad, per-layer index in the draw context and are queried in
        // pad coordinates, which is why the local culling box is mapped through the inverse of the
        // port's local transform.
        Binner<LayerShape> shapeIndex = mDrawContext.getPadIndex(padTmplt, layer);
        ARect padLocalBound = null;
        if (mLocalWorldBound != null) {
            padLocalBound = mLocalWorldBound.transform(ATransformUtil.inverse(portTmplt.getLocalTransform())).getBounds();
        }
        // Extract all screen size too small LayerShapes into ignoredGeom list, the remaining in lsInView list.
        final List<AGeom> ignoredGeom = new LinkedList<>();
        List<LayerShape> lsInView = new LinkedList<>();

        // A shape becomes rough when its smaller side rounds to zero screen length, or when both
        // its sides are under the minimum draw size.
        for (LayerShape ls : shapeIndex.intersects(padLocalBound, rect -> {
            if (mDrawContext.screenTransform.getScreenLength(Math.min(rect.width(), rect.height())) == 0) {
                ignoredGeom.add(rect);
                return false;
            }
            if (mDrawContext.isSmallerThanMinDrawSize(rect.width()) //
                    && mDrawContext.isSmallerThanMinDrawSize(rect.height())) {
                ignoredGeom.add(rect);
                return false;
            }
            return true;
        })) {
            lsInView.add(ls);
        }
        // Cheap rough draw of the shapes too small to draw
        for (AGeom r : ignoredGeom) {
            // Rough pad boxes are in pad coordinates and are moved to world through xform before
            // they are painted.
            drawRough(r.transform(xform), color, this.getDrawGraphics(false));
        }

        for (LayerShape ls : lsInView) {

            AGeom geom = ls.getGeom();
            if (geom == null) {
                continue;
            }

            // Determine if we are individually part of a path determined to be highlighted, if any.
            boolean shapeSelected = isSelected(ls);
            // mDrawContext.selected is dereferenced only after isSelected returned true, and that
            // can only happen when the selection is non-null.
            boolean shapePathSelected = shapeSelected
                    && mDrawContext.selected.contains(new HierShape(mPath, portTmplt, ls));

            Graphics2D g = (Graphics2D) getDrawGraphics(pathSelected || shapePathSelected).create();
            // Select draw paint
            Color alt = null; // Default to not filled with something alt, just draw outlined pad
            Color outline = color; // Default outline color just same as fill color if filled
            // Unselected ports, or selection colours turned off, use the layer's pattern; a
            // selected port gets a cyclic gradient repeating every 2 pixels between the colour and
            // its complement.
            if (!portSelect || !mDrawContext.colorizer.getUseSelectionColors()) { // Port not selected, or disabled
                g.setPaint(pcolor.getPaint()); // Pin port pad
            } else {
                // When the port is selected but not through this path, the complement is mixed
                // with the layer colour at factor 0.9 before it is used, and shape-level selection
                // can still draw fully highlighted.
                alt = AUtil.findComplimentColor(color);
                if (!pathSelected) { // If path not selected at all, then all items get alt color mixed a bit, but shape paths still can draw fully different
                    alt = AColor.mix(color, alt, 0.9f);
                }

                GradientPaint gradient = new GradientPaint(0, 0, color, 2, 2, alt, true);
                g.setPaint(gradient);
                outline = alt; // Default outline alt fill color
            }
            // Override specific shape color if it has a selection
            if (shapeSelected && mDrawContext.colorizer.getUseSelectionColors()) {
                // A selected shape gets a white outline when selected through this path, or white
                // mixed with the layer colour at factor 0.4 otherwise.
                Color selBrightColor = Color.WHITE;
                if (!shapePathSelected) { // Mixed if parent hosting this was not selected, so other shapes can draw fully highlighted
                    outline = AColor.mix(color, selBrightColor, 0.4f);
                } else {
                    outline = selBrightColor;
                }

            }
            // First draw fill shape pad, then overlay following
            Rectangle r = drawPad(g, xform, ls, outline, null, hollow);
            // If hollow and selected, also draw dashed alt outline
            if (hollow && alt != null) {
                // In hollow mode a selected port gets a second, dashed pass in the alternate
                // colour; the dashed stroke then stays on this graphics copy for the marks drawn
                // afterwards.
                g.setStroke(DefaultViewDrawer.DASHED);
                drawPad(g, xform, ls, alt, null, hollow);
            }

            // drawPad reports the shape's screen rectangle; with none, no marks or text are drawn
            // for this shape.
            if (r == null) {
                continue; // To small to draw now
            }
            if (pinInst.fixed() && mDrawContext.colorizer.getShowFixedMarkers()) {
                drawFixedSymbol(g, (int) (r.width * TEXTZOOMFACTOR), new Point(r.x + (r.width / 2), r.y + (r.height / 2)));
            }

            // Mark PREFERRED_ATTACHMENT shape with white inner circle, obscured by text
            if (ls.isPreferredAttachment()) {
                // A preferred-attachment shape gets a white oval half its size, centred: for a
                // 40x20 pad at (0,0) the oval is 20x10 at (10,5), and the pin text is drawn over
                // it.
                int w = r.width / 4;
                int h = r.height / 4;
                g.setColor(Color.WHITE);
                g.fillOval(r.x + w, r.y + h, 2 * w, 2 * h);
            }

            // Finally draw resulting text scaled pin name/net name/etc. over this
            drawPortText(pinInst, portTmplt, r, g, cursorDraw);
        }
    }

    /**
     * True only outside cursor drawing, when a drag set exists and the owner of this template's
     * floorplan pin under mPath is in that set; the pin text then shows the unused-net text while
     * that owner is being dragged.
     */
    private boolean isFloorplanPinThatIsBeingMoved(PinTemplate pinTmplt, boolean cursorDraw, Selection.SelSet beingMoved) {
        boolean isFpPinBeingMoved = false;
        if (cursorDraw || beingMoved == null) {
            return isFpPinBeingMoved;
        }
        FloorplanPin fpp = pinTmplt.findFloorplanPin(mPath);
        if (fpp != null && beingMoved.contains(fpp.getOwner())) {
            isFpPinBeingMoved = true;
        }
        return isFpPinBeingMoved;
    }

    /**
     * Draw bundles: first the bundle sides (rakes), then the bundle path and its name
     */
    protected void drawBundles() {
        // For each bundle visible under this path: sides first, then the bus path with its paint,
        // then the name, so the path and name lie above the rakes.
        DeviceTemplate t = mDevice.getTemplate();
        if (t == null) {
            return;
        }

        for (Bundle bundle : t.getBundles()) {
            // Invisible bundles are skipped, including their rakes and silhouette.
            if (!mDrawContext.colorizer.isVisible(mPath, bundle)) {
                continue;
            }
            APatternColor bundleColor = mDrawContext.colorizer.getColor(mPath, bundle);

            boolean select = isSelected(bundle);
            Graphics2D g = getDrawGraphics(select);

            // drawBundleSides works on its own copy of g, so its stroke and colour do not affect
            // the bus path drawn next.
            drawBundleSides(bundle, bundleColor, g);

            // DRAW THE BUS
            if (select && mDrawContext.colorizer.getUseSelectionColors()) {
                // A selected bundle gets a 2-pixel cyclic gradient from its colour to the
                // complement; when not selected through this path the complement is first mixed
                // with the bundle colour at factor 0.4.
                Color startColor = bundleColor.getColor();
                Color endColor = AColor.getComplementary(bundleColor.getColor());;
                if (!isSelected(mPath, bundle)) {
                    endColor = AColor.mix(bundleColor.getColor(), endColor, 0.4f);
                }

                GradientPaint gradient = new GradientPaint(0, 0, startColor, 2, 2, endColor, true);
                g.setPaint(gradient);
            } else if (mDrawContext.colorizer.getUseClassicTheme()) {
                // The classic theme uses the bundle pattern with its colour reduced to alpha 160.
                final Color c = bundleColor.getColor();
                g.setPaint(APatternColor.copy(new Color(c.getRed(), c.getGreen(), c.getBlue(), 160), bundleColor).getPaint());
            } else {
                g.setPaint(bundleColor.getPaint());
            }

            drawBundlePath(bundle, g);


            // DRAW THE NAME
            drawBundleName(bundle, bundleColor, g);

        }

    }

    /**
     * Strokes the bundle path at its screen width with butt caps; a width that rounds to zero is
     * drawn 5 pixels wide. When the unclamped width exceeds one pixel and the path has at least
     * two points, a triangle in the complementary colour is drawn at each end, oriented along the
     * first and last segments.
     */
    protected void drawBundlePath(Bundle bundle, Graphics2D gOrigin) {
        APath path = bundle.getPath();

        Graphics2D g = (Graphics2D) gOrigin.create();
        int screenWidth = mDrawContext.screenTransform.getScreenLength(bundle.bundleWidth());
        // Only the stroke gets the 5-pixel minimum; the triangle size below is recomputed from the
        // raw width and can still be 0 or 1, which skips the triangles.
        if (screenWidth == 0) {
            screenWidth = 5;
        }

        GeneralPath screenPath = new GeneralPath();
        for (APoint2D pt : path.getPoints()) {
            APoint2D worldPoint = pt.transform(mTransform);
            Point screenPt = mDrawContext.screenTransform.getScreenPt(worldPoint);
            if (screenPath.getCurrentPoint() == null) { // First one
                screenPath.moveTo(screenPt.x, screenPt.y);
            } else {
                screenPath.lineTo(screenPt.x, screenPt.y);
            }
        }
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke(screenWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g.draw(screenPath);
        g.setStroke(oldStroke);
        int side = mDrawContext.screenTransform.getScreenLength(bundle.bundleWidth());
        // The triangles are drawn by translating g to the end point's screen position and rotating
        // it by the segment angle, adjusted by a quarter turn and the device rotation in degrees
        // converted to radians.
        if (side > 1 && path.getPointCount() > 1) {

            Color oldColor = g.getColor();
            AffineTransform oldT;

            oldT = g.getTransform();

            // Draw a triangle at the first point on the bundle path
            // first, set paint to the complement
            g.setColor(AColor.getComplementary(oldColor));
            APoint2D first = path.getFirstPoint();
            APoint2D second = path.getPoint(1);
            AVector v = new AVector(first.getX(), first.getY(), second.getX(), second.getY());
            double angle = -v.angle() + Math.PI / 2.0 - Math.toRadians(mDevice.getRotate()); // Account for device
            // Create transform for the triangle
            AffineTransform t = new AffineTransform(oldT);
            Point screenLoc = mDrawContext.screenTransform.getScreenPt(first.transform(mTransform));
            t.translate(screenLoc.x, screenLoc.y);
            t.rotate(-angle);
            g.setTransform(t);
            ADraw2D.drawTriangle(g, 0, side / 2, side, side / 2, 1);

            // Draw a triangle at the last point on the bus path, oriented by the last segment
            first = path.getPoint(path.getPointCount() - 2);
            second = path.getLastPoint();
            v = new AVector(first.getX(), first.getY(), second.getX(), second.getY());
            angle = -v.angle() + Math.PI / 2.0 - Math.toRadians(mDevice.getRotate()); // Account for device
            t = new AffineTransform(oldT);
            screenLoc = mDrawContext.screenTransform.getScreenPt(second.transform(mTransform));
            t.translate(screenLoc.x, screenLoc.y);
            t.rotate(-angle);
            g.setTransform(t);
            // The end triangle is shifted back by half its size along x compared with the start
            // triangle; colour and transform are restored and paint mode set afterwards.
            ADraw2D.drawTriangle(g, -side / 2, side / 2, side, side / 2, 1);
            g.setColor(oldColor);
            g.setTransform(oldT);
            g.setPaintMode();
        }
    }

    /**
     *
     * @param rake list of rake points (local coordinates) paired with the pin each connects to
     */
    protected void drawBundleRake(ArrayList<APair<APoint2D, HierPin>> rake, APatternColor bundleColor, boolean isFixed,
            Graphics2D g) {
        // For each rake entry, draws a line from the pin's position to its rake point, then joins
        // consecutive rake points with a bar, red on the fixed side and green on the free side
        // outside the classic theme; each pass resets the colour before its pin line.
        g = (Graphics2D) g.create();
        Point prevPoint = null;

        for (APair<APoint2D, HierPin> e : rake) {
            GeneralPath spider = new GeneralPath();
            APoint2D rakePoint = e.getFirst();
            HierPin pinA = e.getSecond();
            // The pin line takes the colour of the personality connected to the pin's net, or the
            // bundle colour when there is none.
            Personality personality = PersonalityMappingMgmt.getConnectedPersonality(pinA.getNet(), pinA.getPath());
            if (personality != null) {
                g.setColor(personality.getColor());
            } else {
                g.setColor(bundleColor.getColor());
            }
            HierInst<PinTemplate> hPinT = HierInst.create(pinA.first, pinA.second.getPinTemplate());
            // A pin with an empty hierarchy path is looked up directly on this device; any other
            // goes through its hierarchical template.
            PinInstance pin = hPinT.getPath().isEmpty() ? PinInstance.getPinInstance(mDevice, hPinT.getDbObject()) : PinInstance.getPinInstance(hPinT);
            assert (pin != null);
            if (pin == null) {
                continue;
            }
            HierPin hpAux = new HierPin(hPinT.getPath(), pin);

            // Both the pin location and the local rake point go through mTransform before being
            // turned into screen points.
            APoint2D p0 = hpAux.getWorldLoc().transform(mTransform);
            APoint2D p1 = rakePoint; // in local coordinates
            p1 = p1.transform(mTransform);
            Point screenPt0 = mDrawContext.screenTransform.getScreenPt(p0);
            Point screenPt1 = mDrawContext.screenTransform.getScreenPt(p1);
            spider.moveTo(screenPt0.x, screenPt0.y);
            spider.lineTo(screenPt1.x, screenPt1.y);
            g.draw(spider);

            // The first entry has no previous rake point, so it draws only its pin line.
            if (prevPoint != null) { // Draw line to the prev point, bus shaped
                Line2D fromLine = new Line2D.Float(screenPt1, prevPoint);

                // In the classic theme the bar keeps the pin line's colour.
                if (!mDrawContext.colorizer.getUseClassicTheme()) {
                    if (isFixed) {
                        g.setColor(Color.RED);
                    } else {
                        g.setColor(Color.GREEN);
                    }
                }
                g.draw(fromLine);
            }
            prevPoint = screenPt1;

        }
    }

    /**
     * Draws the fixed side from each connection's A-end pin and rake pattern true, the free side
     * from B-end pins and rake pattern false, then a green link from the free rake centroid to the
     * end of the bus, and finally a half-transparent silhouette of the free-side pins that have no
     * floorplan pin. Rake points are matched to connections by position in order.
     */
    protected void drawBundleSides(Bundle bundle, APatternColor bundleColor, Graphics2D gOrigin) {

        Graphics2D g = (Graphics2D) gOrigin.create();
        Color rakeColor = new Color(255, 0, 0);
        if (mDrawContext.colorizer.getUseClassicTheme()) {
            g.setStroke(new BasicStroke(1.0f));
        } else {
            g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        }
        g.setColor(rakeColor);

        // A null fixed pattern skips the fixed side entirely.
        ArrayList<APoint2D> listIn = bundle.getRakePattern(true);
        if (listIn != null) { // This list might be null if there is no fixed driven pin
            ArrayList<APair<APoint2D, HierPin>> fixedRakes = new ArrayList<>();
            int i = 0;

            for (SchedConn sc : bundle.getSchedConn()) {
                HierPin hp = sc.getDPPA();
                if (hp == null) {
                    continue;
                }
                // On the fixed side only connections valid at both ends use up a rake point, and
                // an already routed one still uses its point without being drawn.
                if (sc.isValidBoth()) {
                    if (RouteQueue.hasARouteFromBundle(bundle, hp) == false) {
                        if (i < listIn.size()) {
                            fixedRakes.add(new APair<>(listIn.get(i), hp));
                        } else {
                            ALog.logDebug("Lost Fixed End Rake Point at %s.", bundle);
                        }
                    }
                    i++;
                }
            }

            drawBundleRake(fixedRakes, bundleColor, true, g);
        }

        // The hull gathers free-side pins that have no floorplan pin; its geometry is painted as
        // the silhouette at the end.
        HierPinHull hph = new HierPinHull();
        ArrayList<APoint2D> listOut = bundle.getRakePattern(false);
        if (listOut != null) {
            ArrayList<APair<APoint2D, HierPin>> freeRakes = new ArrayList<>();
            int i = 0;
            for (SchedConn sc : bundle.getSchedConn()) {
                HierPin hp = sc.getDPPB();
                if (hp == null) {
                    continue;
                }

                // The hull is filled before the route check, so routed pins still count in the
                // silhouette.
                FloorplanPin fpin = hp.second.getPinTemplate().findFloorplanPin(hp.first);
                if (fpin == null) {
                    hph.add(new HierPinT(hp.first, hp.second));
                }
                // On the free side every connection with a B-end pin uses up a rake point, routed
                // or not; extra connections beyond the pattern are logged at debug level.
                if (RouteQueue.hasARouteFromBundle(bundle, hp) == false) {
                    if (i < listOut.size()) {
                        freeRakes.add(new APair<>(listOut.get(i), hp));
                    } else {
                        ALog.logDebug("Lost Free End Rake Point at %s.", bundle);
                    }
                }
                i++;
            }

            drawBundleRake(freeRakes, bundleColor, false, g);
        }

        // Connect the free rake end with a line from the rake midpoint to the end of the bundle path
        if (listOut != null && listOut.isEmpty() == false) {
            // The link is drawn only when the free pattern has points, from their centroid to the
            // last point of the bus path.
            APoint2D midSeqBar = bundle.getRakePtsCentroid(false);
            Point midSeqBarScreenPt = mDrawContext.screenTransform.getScreenPt(midSeqBar.transform(mTransform));
            Point lastPt = mDrawContext.screenTransform.getScreenPt(bundle.getPath().getLastPoint().transform(mTransform));
            if (lastPt != null && midSeqBarScreenPt != null) {
                Line2D fromLine = new Line2D.Float(midSeqBarScreenPt, lastPt);
                g.setColor(Color.GREEN);
                g.draw(fromLine);
            }
        }

        // Draw the bus silhouette now
        Color c = new Color(bundleColor.getRed(), bundleColor.getGreen(), bundleColor.getBlue(), 128);
        // The silhouette uses the bundle colour at alpha 128 and is filled through the hull
        // geometry in world coordinates.
        g.setColor(c); // 50% transparent bus
        DefaultViewDrawer.paintGeom(g, hph.getGeom(mTransform), mDrawContext.screenTransform, true, true);
    }

    /**
     * Classic theme: the upper-cased name is drawn along every path segment. Otherwise only along
     * the longest segment within the canvas's visible bounds. Each segment is taken left to right,
     * the name is fitted into a box as long as the segment and half as tall as the bundle width,
     * then drawn rotated along it, offset by half the text height along the normal and centred
     * lengthwise, as a 2-pixel outline with a complementary-coloured fill.
     */
    protected void drawBundleName(Bundle b, APatternColor bundleColor, Graphics2D gOrigin) {
        Graphics2D g = (Graphics2D) gOrigin.create();
        APath path = b.getPath();
        String bundleName = b.getName();
        final int default_fonst_size = 16;


        if (mDrawContext.colorizer.getUseClassicTheme()) {

            Color oldColor = g.getColor();
            Stroke oldStroke = g.getStroke();

            // The upper-case conversion applies only in the classic theme.
            bundleName = bundleName.toUpperCase();
            g.setFont(new Font("SansSerif", Font.PLAIN, default_fonst_size));
            Font oldFont = g.getFont();

            // Draw the name along each path segment
            for (ALine line : path.getSegments()) {

                APoint2D first = line.getP0();
                APoint2D second = line.getP1();
                if (first.getX() > second.getX()) {
                    APoint2D temp = first; // Swap - we always draw from "left to right", so text isn't upside down
                    first = second;
                    second = temp;
                }
                // Example: a horizontal segment 1000 units long in a bundle 40 wide gives a
                // 1000x20 fit box centred on the segment's midpoint.
                long length = first.distance(second);
                long height = b.bundleWidth();
                ARect r = new ARect(0, 0, length, height / 2); // The bounds we want to fit the bundle name into, rotated to align with the line
                APoint2D center = line.center();
                Point screenLoc = mDrawContext.screenTransform.getScreenPt(first.transform(mTransform));
                r.moveCenterTo(center); // Now centered around the midpoint desired
                Rectangle rect = mDrawContext.screenTransform.getScreenRect(r);

                // Get max font size that fits the bounds
                float fsize = UIUtil.getFontSizeToFitText(g, bundleName, rect);
                // An out-of-range fitted size ends the whole method, so later segments go
                // unlabelled too.
                if (fsize > 1024.0f || fsize < 1.0f) {
                    return;
                }

                Font f = oldFont.deriveFont(fsize);
                g.setFont(f);
                FontRenderContext frc = g.getFontRenderContext();
                TextLayout tl = new TextLayout(bundleName, g.getFont(), frc); // Recalc new bounds for now
                Rectangle textBounds = tl.getPixelBounds(frc, 0, 0);
                AffineTransform oldT = g.getTransform();
                // Create a transform to translate and rotate rendering - we want the name centered around the bounds
                AVector v = new AVector(first.getX(), first.getY(), second.getX(), second.getY());
                ALine l = new ALine(first, second);
                // The normal is the segment direction minus 90 degrees; cos and sin of it times
                // half the text height give the offset applied before rotating.
                double normalAngle = l.getAngle() - 90; // Offset with -90 degrees: point at 90 degrees in direction of the normal
                normalAngle = Math.toRadians(normalAngle);
                int halfHeight = textBounds.height / 2;
                double dx = Math.cos(normalAngle) * halfHeight;
                double dy = Math.sin(normalAngle) * halfHeight;
                double angle = -v.angle() + Math.PI / 2.0;
                AffineTransform t = new AffineTransform(oldT);
                // Half the unused width of the fit box is added along the rotated x axis, which
                // centres the name on the segment.
                int excessW = (rect.width - textBounds.width) / 2; // Center
                t.translate(screenLoc.x + dx, screenLoc.y - dy);
                t.rotate(-angle); // negative for positive being clockwise angle calc
                t.translate(excessW, 0.0);
                TextLayout textTl = new TextLayout(bundleName, f, frc);
                Shape outline = textTl.getOutline(null);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setFont(f);
                g.setTransform(t);
                g.setStroke(new BasicStroke(2.0f));
                g.draw(outline);
                g.setColor(AColor.getComplementary(oldColor));
                g.drawString(bundleName, 0, 0);
                g.setStroke(oldStroke);
                g.setFont(oldFont);
                g.setColor(oldColor);
                g.setTransform(oldT);
                g.setPaintMode();

            }

        } else {  // Innovus Theme

            // The visible canvas bounds and mTransform choose the longest segment in view; with
            // none in view nothing is drawn.
            ARect wr = mDrawContext.canvas.getVisibleBounds();
            ALine seg = path.getLongestSegment(wr, mTransform);
            if (seg == null) {
                return; // Not in view
            }
            APoint2D first = seg.getP0();
            APoint2D second = seg.getP1();
            if (first.getX() > second.getX()) {
                APoint2D temp = first; // Swap - we always draw from "left to right", so text isn't upside down
                first = second;
                second = temp;
            }
            long length = first.distance(second);
            long height = b.bundleWidth();
            ARect r = new ARect(0, 0, length, height / 2); // The bounds we want to fit the bundle name into, rotated to align with the line
            APoint2D center = seg.center();
            Point screenLoc = mDrawContext.screenTransform.getScreenPt(first.transform(mTransform));
            r.moveCenterTo(center); // Now centered around the midpoint desired
            Rectangle rect = mDrawContext.screenTransform.getScreenRect(r);
            // The name is skipped when the fit box is under 8 pixels on its shorter side, or when
            // the fitted size, capped at MAX_FONT_SIZE, falls below MIN_FONT_SIZE.
            if (Math.min(rect.getWidth(), rect.getHeight()) < 8.0) {
                return; // Too small!
            }

            // Get max font size that fits the bounds
            float fsize = UIUtil.getFontSizeToFitText(g, bundleName, rect);
            fsize = Math.min(MAX_FONT_SIZE, fsize);
            if (fsize < MIN_FONT_SIZE) {
                return;
            }
            // The font size is rounded up to a whole point, so it can slightly exceed the fitted
            // size.
            Font f = new Font("SansSerif", Font.PLAIN, (int) Math.ceil(fsize));
            g.setFont(f);
            FontRenderContext frc = g.getFontRenderContext();
            TextLayout tl = new TextLayout(bundleName, g.getFont(), frc); // Recalc new bounds for now
            Rectangle textBounds = tl.getPixelBounds(frc, 0, 0);
            AffineTransform oldT = g.getTransform();
            // Create a transform to translate and rotate rendering - we want the name centered around the bounds
            AVector v = new AVector(first.getX(), first.getY(), second.getX(), second.getY());
            ALine l = new ALine(first, second);
            double normalAngle = Math.toRadians(l.getAngle() - 90); // Offset with -90 degrees: point at 90 degrees in direction of the normal
            int halfHeight = textBounds.height / 2;
            double dx = Math.cos(normalAngle) * halfHeight;
            double dy = Math.sin(normalAngle) * halfHeight;
            double angle = -v.angle() + Math.PI / 2.0;
            AffineTransform t = new AffineTransform(oldT);
            int excessW = (rect.width - textBounds.width) / 2; // Center
            t.translate(screenLoc.x + dx, screenLoc.y - dy);
            t.rotate(-angle);
            t.translate(excessW, 0);
            TextLayout textTl = new TextLayout(bundleName, f, frc);
            Shape outline = textTl.getOutline(null);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setFont(f);
            g.setTransform(t);
            g.setStroke(new BasicStroke(2.0f));
            g.draw(outline);
            g.setColor(AColor.getComplementary(bundleColor.getColor()));
            g.drawString(bundleName, 0, 0);
        }

    }

    /**
     * Draws every scheduled connection related to this template through the "SchedConn-owner"
     * relation, only when the colorizer enables them.
     */
    protected void drawSchedConns() {

        DeviceTemplate t = mDevice.getTemplate();
        if (t == null) {
            return;
        }
        if (mDrawContext.colorizer.getShowSchedConns() == false) {
            return;
        }
        // Each connection is drawn independently; one with no colour, a missing port or no line is
        // skipped.
        for (SchedConn sc : t.getRelated("SchedConn-owner", SchedConn.class)) {
            drawSchedConn(sc);
        }
    }

    /**
     * Draws a straight line between the connection's ends in its colour.
     */
    protected void drawSchedConn(SchedConn sc) {
        APatternColor color = mDrawContext.colorizer.getColor(mPath, sc);
        if (color == null) {
            return;
        }
        Graphics2D g = getDrawGraphics(false);

        if (sc.getPortA() == null || sc.getPortB() == null) {
            return;
        }

        ALine line = sc.getLine();
        if (line == null) {
            return;
        }
        g.setColor(color.getColor());
        // The line's ends are converted to screen directly, without passing through mTransform.
        Point p0 = mDrawContext.screenTransform.getScreenPt(line.getP0());
        Point p1 = mDrawContext.screenTransform.getScreenPt(line.getP1());
        g.drawLine(p0.x, p0.y, p1.x, p1.y);

    }

    /**
     * Gets Wires in view, wires smaller than the min draw size are ignored
     *
     * @return iterator over wires
     */
    private IterableIterator<Wire> getWires() {
        return mLocalWorldBound == null ? mDevice.getTemplate().getWires() : getWiresInView();
    }

    /**
     * Unlike children and pins, wires below the minimum draw size in both directions are dropped
     * instead of drawn rough.
     */
    private IterableIterator<Wire> getWiresInView() {
        SpatialIndex2D<Wire> wireIndex = mDevice.getTemplate().getWireSpatialIndex();
        return wireIndex.intersects(mLocalWorldBound, rect -> {
            return !mDrawContext.isSmallerThanMinDrawSize(rect.width()) //
                    || !mDrawContext.isSmallerThanMinDrawSize(rect.height());
        });
    }

    /**
     * Draws the wires in view in layer order, each in its colour, with selection highlighting and
     * vertex crosses on thick wires.
     */
    protected void drawWires() {
        DeviceTemplate t = mDevice.getTemplate();
        if (t == null) {
            return;
        }
        boolean hollow = mDrawContext.colorizer.getHollowWires();
        boolean showVertices = mDrawContext.colorizer.getShowWireVertices();
        LinkedList<Wire> wires = new LinkedList<>();
        for (Wire wire : getWires()) {
            // A second size check on the whole path drops wires that passed the box filter but
            // still fall below the minimum draw size.
            if (!mDrawContext.isSmallerThanMinDrawSize(wire.getPath())) {
                wires.add(wire);
            }
        }
        // Sort by layer order
        Collections.sort(wires, (Wire w1, Wire w2) -> Layer.OrderComparator.compare(w1.getLayer(), w2.getLayer()));
        // Sorting with Layer.OrderComparator makes drawing follow layer order, so later layers
        // paint over earlier ones.
        for (Wire wire : wires) {
            // Draw wire
            final APatternColor color = mDrawContext.colorizer.getColor(mPath, wire);
            if (color == null) {
                continue;
            }
            Color outline = color.getColor();
            // Check if wire is selected or part of a selected object
            boolean select = isSelected(mPath, wire);
            Graphics2D g = getDrawGraphics(select);
            // A selected wire with selection colours on gets a red-to-yellow cyclic gradient every
            // 2 pixels and a red outline.
            if (select && mDrawContext.colorizer.getUseSelectionColors()) {
                Color startColor = Color.RED;
                Color endColor = Color.YELLOW;
                if (!isSelected(mPath, wire)) {
                    endColor = AColor.mix(color.getColor(), endColor, 0.4f);
                }
                GradientPaint gradient = new GradientPaint(0, 0, startColor, 2, 2, endColor, true);
                g.setPaint(gradient);
                outline = startColor;
            } else {
                g.setPaint(color.getPaint());
            }
            APath path = wire.getPath();
            boolean drawn = drawWire(g, wire, outline, hollow);
            // Vertex crosses are drawn only for wires wider than 3 screen pixels.
            if (drawn && showVertices) {
                int screenWidth = mDrawContext.screenTransform.toScreenDist(path.getWidth());
                if (screenWidth > 3) { // Only when thick enough
                    drawVertices(g, path);
                    continue;
                }
            }
        }
    }

    /**
     * Returns false only when the wire has no path; a hollow wire is drawn as outline only and a
     * filled one with the given outline colour.
     */
    protected boolean drawWire(Graphics2D g, Wire w, Color outline, boolean hollow) {
        APath path = w.getPath();
        if (path == null) {
            return false;
        }
        DesignCanvas2D.drawPath(g, mDrawContext.screenTransform, path, mTransform, outline, !hollow);
        return true;
    }

    /**
     *
     * @param ng Grid to draw
     */
    protected void drawThisGrid(NamedGrid ng) {
        // The grid goes to the override graphics or the main context graphics, never the selected
        // one.
        Graphics2D g = mGraphics != null ? mGraphics : mDrawContext.gMain;
        if (g == null) {
            return;
        }
        if (ng == null || !ng.isValid()) {
            return;
        }
        // Make a local/view fixed copy (scale grid by current screenTransform)
        AGrid screenGrid = ng.getGrid().transform(mDrawContext.screenTransform.getWorldToScreenTransform());
        // The grid is taken to screen space only to test its spacing: fewer than 5 pixels between
        // points in either direction draws nothing.
        if (screenGrid == null || screenGrid.getDeltaX() < 5L || screenGrid.getDeltaY() < 5L) { // Too small (under 5 pixels) or just invalid
            return;
        }
        // Grid points are walked inside the local culling box and placed relative to the path
        // origin.
        drawGridInArea(ng, g, mLocalWorldBound, mPath.getOrigin(), mDrawContext.screenTransform);
    }

    /**
     *
     * @param g the Graphics2D
     * @param bounds The bounds in world coordinates (drawn grid WILL be snapped outside bounds as needed)
     * @param origin the origin in world coordinates
     */
    protected void drawGridInArea(NamedGrid ng, Graphics2D g, ARect bounds, APoint2D origin, DesignCanvas2D.XForm xform) {

        // Walks grid points from the snapped lower-left corner of the bounds, transforms each
        // through mTransform and the given screen transform, and draws a single pixel, or a
        // 3-pixel plus at major points; the point at the origin is drawn black.
        APatternColor gColor = mDrawContext.colorizer.getColor(mPath, ng);
        if (gColor == null) {
            return;
        }
        AGrid grid = ng.getGrid();
        // Snapping the lower-left corner to the grid can start the walk below or left of the
        // bounds; those rows and columns are skipped inside the loops.
        APoint2D ll = grid.snapToGrid(bounds.getLL());

        int major = ng.getMajor();
        // A major count of zero or less falls back to 10.
        if (major <= 0) {
            major = 10; // Default
        }
        long yMajor = 0;
        long xMajor = 0;
        for (long y = ll.getY(); y < bounds.top(); y += grid.getDeltaY()) {
            yMajor++;
            // Rows below the bounds still advance the row counter, so major positions are counted
            // from the snapped start.
            if (y < bounds.bottom()) { // Skip outside bounds
                continue;
            }
            for (long x = ll.getX(); x < bounds.right(); x += grid.getDeltaX()) {
                xMajor++;
                if (x < bounds.left()) {
                    continue;
                }
                // The origin point is tested in the same coordinates as the grid walk, before
                // transforming.
                if (x == origin.getX() && y == origin.getY()) { // At origin always black
                    g.setColor(Color.black);
                } else {
                    g.setColor(gColor.getColor());
                }
                APoint2D loc = new APoint2D(x, y);
                loc = loc.transform(mTransform);
                int sx = xform.getScreenX(loc.getX());
                int sy = xform.getScreenY(loc.getY());
                // A point counts as major when both counters are multiples of major.
                if (xMajor % major == 0 && yMajor % major == 0) { // Display each major with a "plus" sign so it is easier to line up than single pixels
                    g.drawLine(sx - 1, sy, sx + 1, sy);
                    g.drawLine(sx, sy - 1, sx, sy + 1);
                } else {
                    g.drawLine(sx, sy, sx, sy);
                }
            }

        }

    }

    /**
     * Draws the pin grid of the substrate, or its manufacturing grid if there is no pin grid
     */
    protected void drawGrid() {
        // Only substrate devices draw a grid, and only when their substrate exists.
        DeviceTemplate t = mDevice.getTemplate();
        if (t == null || !mDevice.getIsSubstrate()) {
            return;
        }
        Substrate s = mDevice.getSubstrate();
        if (s == null) {
            return;
        }
        // The "Pin Grid" is preferred; the "Manufacturing Grid" is used only when the substrate
        // has no pin grid.
        NamedGrid ng = NamedGrid.get(s, "Pin Grid");
        if (ng == null) {
            ng = NamedGrid.get(s, "Manufacturing Grid");
        }
        if (ng == null) {
            return;
        }
        drawThisGrid(ng);

    }

    /**
     * Term markers are drawn only when the term key is displayed for this path, and only for bump
     * and die devices.
     */
    protected void drawTerm(Rectangle screenBounds) {
        if (mDevice == null) {
            return;
        }
        if (!mDrawContext.colorizer.getDisplay(mPath, ViewColorizer.KTerm)) {
            return;
        }
        if (mDevice.getType() == DeviceTemplate.Type.BUMP) {
            drawBumpTerm(screenBounds);
        }
        if (mDevice.getType() == DeviceTemplate.Type.DIE) {
            drawDieTerm(screenBounds);
        }
    }

    /**
     * A bump gets a term marker only when it has terms and every one of them maps to a parent net;
     * a single unmapped term means no marker.
     */
    protected void drawBumpTerm(Rectangle screenBounds) {
        if (mDevice.getTemplate().getTermCount() == 0) {
            return;
        }
        // Are all terms connected?
        for (Term term : mDevice.getTerms()) {
            // The loop returns at the first term with no parent net.
            if (TermMap.getParentNet(mDevice, term) != null) {
                continue;
            }
            return;
        }
        // Are we selected?
        boolean hasIn = false, hasSelectedIn = false, hasOut = false, hasSelectedOut = false;
        // INOUT terms count as both input and output, and their selection marks both directions
        // selected.
        for (Term term : mDevice.getTerms()) {
            if (term.getType() == Term.Type.IN) {
                hasIn = true;
                if (isSelected(mPath, term)) {
                    hasSelectedIn = true;
                }
            } else if (term.getType() == Term.Type.OUT) {
                hasOut = true;
                if (isSelected(mPath, term)) {
                    hasSelectedOut = true;
                }
            } else if (term.getType() == Term.Type.INOUT) {
                hasIn = true;
                hasOut = true;
                if (isSelected(mPath, term)) {
                    hasSelectedIn = true;
                    hasSelectedOut = true;
                }
            }
        }
        drawTermSymbol(hasIn, hasSelectedIn, hasOut, hasSelectedOut, screenBounds);
    }

    /**
     * Only terms with no net, or whose net has no child hierarchical nets under this path, count
     * toward the die's marker.
     */
    protected void drawDieTerm(Rectangle screenBounds) {

        if (mDevice.getTemplate().getTermCount() == 0) {
            return;
        }
        // Only terms that have no connected child nets are considered
        boolean hasIn = false, hasSelectedIn = false, hasOut = false, hasSelectedOut = false;
        for (Term term : mDevice.getTerms()) {
            // The direction and selection rules match drawBumpTerm, applied only to the terms that
            // pass this filter.
            if (term.getNet() == null || !TermMap.getChildHierNets(mPath, term.getNet()).hasNext()) {
                if (term.getType() == Term.Type.IN) {
                    hasIn = true;
                    if (isSelected(mPath, term)) {
                        hasSelectedIn = true;
                    }
                } else if (term.getType() == Term.Type.OUT) {
                    hasOut = true;
                    if (isSelected(mPath, term)) {
                        hasSelectedOut = true;
                    }
                } else if (term.getType() == Term.Type.INOUT) {
                    hasIn = true;
                    hasOut = true;
                    if (isSelected(mPath, term)) {
                        hasSelectedOut = true;
                        hasSelectedIn = true;
                    }
                }

            }
        }
        drawTermSymbol(hasIn, hasSelectedIn, hasOut, hasSelectedOut, screenBounds);
    }

    /**
     * Draws term triangles at the lower-left corner of the screen box: one triangle 12 pixels tall
     * with base 6 for input-only (direction 1) or output-only (direction -1), raised by 6 pixels,
     * and two 6-pixel triangles in both directions when there are both. Selected terms use the
     * contrasting term colour.
     */
    protected void drawTermSymbol(boolean hasIn, boolean hasSelectedIn, boolean hasOut, boolean hasSelectedOut, Rectangle screenBounds) {

        APatternColor c = mDrawContext.colorizer.getTermColor(mPath);

        Graphics2D g;

        int base = 6;
        int height = 6;
        int locX = (int) screenBounds.getMinX();
        int locY = (int) screenBounds.getMaxY();

        // With neither inputs nor outputs, nothing is drawn.
        if (hasIn && !hasOut) {
            g = getDrawGraphics(hasSelectedIn);
            g = (Graphics2D) g.create();
            if (hasSelectedIn) {
                g.setPaint(c.getColorContrasting().getPaint());
            } else {
                g.setPaint(c.getPaint());
            }
            ADraw2D.drawTriangleVert(g, locX, locY - height, base, height * 2, 1);
        } else if (hasOut && !hasIn) {
            g = getDrawGraphics(hasSelectedOut);
            g = (Graphics2D) g.create();
            if (hasSelectedOut) {
                g.setPaint(c.getColorContrasting().getPaint());
            } else {
                g.setPaint(c.getPaint());
            }
            ADraw2D.drawTriangleVert(g, locX, locY - height, base, height * 2, -1);
        } else if (hasOut && hasIn) {
            // For mixed terms the graphics is chosen by input selection but the colour by output
            // selection; INOUT terms set both together.
            g = getDrawGraphics(hasSelectedIn);
            g = (Graphics2D) g.create();
            if (hasSelectedOut) {
                g.setPaint(c.getColorContrasting().getPaint());
            } else {
                g.setPaint(c.getPaint());
            }
            ADraw2D.drawTriangleVert(g, locX, locY, base, height, 1);
            ADraw2D.drawTriangleVert(g, locX, locY, base, height, -1);
        }

    }

    /**
     * Get Obstacles in view
     *
     * @return iterator over obstacles
     */
    private IterableIterator<Obstacle> getObstacles() {
        // Without culling every obstacle of the template is returned.
        return mLocalWorldBound == null ? mDevice.getTemplate().getObstacles() : getObstaclesInView();
    }

    /**
     * Get Obstacles in view, obstacles smaller than the min draw size are ignored
     *
     * @return iterator over obstacles
     */
    private IterableIterator<Obstacle> getObstaclesInView() {
        // Obstacles below the minimum draw size in both directions are dropped, not drawn rough.
        SpatialIndex2D<Obstacle> obsIndex = mDevice.getTemplate().getObstacleSpatialIndex();
        return obsIndex.intersects(mLocalWorldBound, rect -> {
            return !mDrawContext.isSmallerThanMinDrawSize(rect.width()) //
                    || !mDrawContext.isSmallerThanMinDrawSize(rect.height());
        });
    }

    protected void drawObstacles() {
        DeviceTemplate t = mDevice.getTemplate();
        if (t == null) {
            return;
        }
        // Each obstacle shape is coloured per layer and drawn on the selected or main graphics
        // according to the obstacle's selection under this path.
        for (Obstacle obstacle : getObstacles()) {
            boolean select = isSelected(mPath, obstacle);
            Graphics2D g = getDrawGraphics(select);
            for (LayerShape ls : obstacle.getLayerShapes()) {
                if (mDrawContext.isSmallerThanMinDrawSize(ls)) {
                    continue;
                }
                APatternColor c = mDrawContext.colorizer.getColor(mPath, obstacle, ls.getLayer());
                if (c == null) {
                    continue;
                }
                Color outline = null;
                // A selected obstacle with selection colours on uses the contrasting pattern and a
                // red outline.
                if (select && mDrawContext.colorizer.getUseSelectionColors()) {
                    c = c.getColorContrasting();
                    outline = Color.RED;
                }
                drawObstacleShape(g, obstacle, ls, c, outline);
            }
        }
    }

    /**
     * Draw a obstacle shape, using the obstacle color pattern if visible
     *
     * @param g host drawing context
     * @param obstacle Obstacle containing the shape
     * @param ls shape to draw
     */
    protected void drawObstacleShape(Graphics2D g, Obstacle obstacle, LayerShape ls) {
        drawObstacleShape(g, obstacle, ls, null, null);
    }

    /**
     * Draw a obstacle shape
     *
     * @param g host drawing context
     * @param obstacle owning obstacle
     * @param ls shape to draw
     * @param c color to draw with, nothing is drawn if null
     * @param outline outline color, null for black
     */
    protected void drawObstacleShape(Graphics2D g, Obstacle obstacle, LayerShape ls, APatternColor c, Color outline) {
        // A null colour means the layer is hidden and nothing is drawn.
        if (c == null) {
            return;
        }
        AGeom shape = ls.getGeom();
        ARect bound = shape.getBounds();
        // A shape under 2 screen pixels on either side is only filled in the layer colour; larger
        // shapes are drawn twice, first through the five-argument drawGeom with the pattern and
        // outline colour, then again in the layer colour without fill.
        boolean rough = mDrawContext.screenTransform.getScreenLength(bound.width()) < 2 //
                || mDrawContext.screenTransform.getScreenLength(bound.height()) < 2;

        g = (Graphics2D) g.create();
        if (!rough) { // Shape is large enough to draw outlined, without anti-aliasing
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // Layers with even order use the normal pattern, and odd-order or layerless shapes the
            // flipped one, so neighbouring layer orders alternate between the two.
            if (ls.getLayer() != null && ls.getLayer().getOrder() % 2 == 0) {
                g.setPaint(c.getPaint());
            } else {
                g.setPaint(c.getFlipPatternPaint());
            }

            // Draw outline
            DesignCanvas2D.drawGeom(g, mDrawContext.screenTransform, shape, mTransform, //
                    outline == null ? Color.BLACK : outline);

            // Draw over without fill
            DesignCanvas2D.drawGeom(g, mDrawContext.screenTransform, shape, mTransform, c.getColor(), false);
        } else { // Simply fill with the color
            // Rough shapes keep the incoming anti-aliasing setting.
            DesignCanvas2D.drawGeom(g, mDrawContext.screenTransform, shape, mTransform, c.getColor(), true);
        }
    }

    /**
     * Draw all layer shapes which are under this device, sorted by order
     */
    protected void drawLayerShapes() {
        // Draws all of the template's layer shapes in their sorted order, so later shapes paint
        // over earlier ones.
        DeviceTemplate t = mDevice.getTemplate();
        if (t == null) {
            return;
        }
        // Each shape is drawn through drawLayerShape, which skips hidden layers.
        t.getLayerShapes().sorted().forEach(this::drawLayerShape);
    }

    /**
     * Draw a single layer shape in its layer color, if visible.
     *
     * @param ls layer shape to draw
     */
    protected void drawLayerShape(LayerShape ls) {
        // Shapes with no layer or no geometry are skipped.
        Layer layer = ls.getLayer();
        AGeom geom = ls.getGeom();
        if (layer == null || geom == null) {
            return;
        }
        APatternColor color = mDrawContext.colorizer.getColor(mPath, layer);
        if (color == null) {
            return;
        }
        Graphics2D g = getDrawGraphics(false);
        g.setColor(color.getColor());

        // Layer shapes are drawn as outlines only, in the layer colour.
        DesignCanvas2D.drawGeom(g, mDrawContext.screenTransform, geom, mTransform, null, false);
    }

    /**
     * Draw any dimensions assigned to this device
     *
     * @param screenBounds screen bounds of the device
     */
    protected void drawDimensions(Rectangle screenBounds) {
        // Each dimension of the device is drawn with cursorDraw false.
        DeviceTemplate t = mDevice.getTemplate();
        if (t == null) {
            return;
        }
        mDevice.getDimensions().forEach((dim) -> {
            drawDimensions(dim, screenBounds, false);
        });
    }

    /**
     * Draw a Dimension to the screen.
     *
     * @param dim Dimension to draw
     * @param cursorDraw ignored
     */
    public void drawDimensions(Dimensions dim, Rectangle screenBounds, boolean cursorDraw) {
        // The layer's visibility decides whether the dimension is shown.
        if (!mDrawContext.colorizer.isVisible(mPath, dim.getLayer())) {
            return; // visibility determined by layer
        }

        AAppView view = OrbitIO.getCurView();
        Graphics2D g = this.getDrawGraphics(false);
        AffineTransform oldTransform = g.getTransform();
        Font oldFont = g.getFont();
        Color color = Dimensions.getColor(dim);
        int size = Dimensions.getSize(dim);
        // A size of 0 means no font override, so drawDimLine gets null.
        final Font newFont = size == 0 ? null : new Font("Serif", Font.PLAIN, size);
        DevicePath path = mDevice.getADevicePath();
        AffineTransform transform = path.getTransform();

        // Device dimensions draw two lines from the device's lower-left corner, one up to the
        // top-left and one along to the bottom-right, using the transform of a path obtained from
        // the device; a DeviceDimensionUI is created for the current view the first time one is
        // needed.
        if (dim.getDimensionsType() == Dimensions.DimensionsType.Device) {
            DeviceDimensionUI ui = DeviceDimensionUI.getDimensionUI(view, mDevice);
            if (ui == null) {
                DeviceDimensionUI.createInstance(view, mDevice);
            }
            ARect bb = mDevice.getUntransformedShape().getBounds();
            DeviceDimensionUI.DimensionMode2D.drawDimLine(g, transform, bb.getLL(), new APoint2D(bb.left(), bb.top()), (DesignView2D) view, mDevice.getDb(), false, color, newFont);
            DeviceDimensionUI.DimensionMode2D.drawDimLine(g, transform, bb.getLL(), new APoint2D(bb.right(), bb.bottom()), (DesignView2D) view, mDevice.getDb(), false, color, newFont);
        } else {
            // Other dimensions draw one line between their stored points, with no transform;
            // missing points skip the dimension.
            APair<APoint2D, APoint2D> pts = dim.getPoints();
            if (pts == null) {
                return;
            }
            APoint2D startPt = pts.getFirst();
            APoint2D endPt = pts.getSecond();
            if (startPt == null || endPt == null) {
                return;
            }
            DeviceDimensionUI.DimensionMode2D.drawDimLine(g, null, startPt, endPt, (DesignView2D) view, mDevice.getDb(), true, color, newFont);
        }

        // Transform and font are restored because g is the shared context or override graphics.
        g.setTransform(oldTransform);
        g.setFont(oldFont);
        return;
    }

    /**
     * Draws the template's texts and then the device's own texts; when any was drawn and the
     * device box does not cover the whole canvas, a dashed frame is added around the box.
     */
    protected void drawTexts(Rectangle screenBounds) {
        if (!mDrawContext.colorizer.getShowTexts()) {
            return;
        }
        DeviceTemplate t = mDevice.getTemplate();
        if (t == null) {
            return;
        }
        // Only texts that drawText reports as drawn are counted.
        long textsDrawn = t.getTexts().map((text) -> drawText(text, screenBounds, false)).filter(Boolean::booleanValue).count();
        textsDrawn += mDevice.getTexts().map((text) -> drawText(text, screenBounds, false)).filter(Boolean::booleanValue).count();
        // Example: for a box at (10,10) sized 100x50, the 3-pixel dashed frame is drawn at (8,8)
        // sized 104x54.
        if (textsDrawn > 0 && screenBounds != null && !screenBounds.contains(mDrawContext.canvas.getBounds())) {
            // RENDER HACK
            Graphics2D g = this.getDrawGraphics(false);
            Stroke oldStroke = g.getStroke();
            Stroke dashed = new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{9}, 0);
            g.setStroke(dashed);
            Rectangle r2 = new Rectangle((int) screenBounds.getMinX() - 2, (int) screenBounds.getMinY() - 2, screenBounds.width + 4, screenBounds.height + 4);
            g.draw(r2);
            g.setStroke(oldStroke);
        }
    }

    /**
     * TextObject shapes are in same local coordinate space as device.
     *
     * @param cursorDraw If true, draw in preview mode
     */
    @Override
    public void drawText(Text text, boolean cursorDraw) {
        drawText(text, null, cursorDraw);
    }

    /**
     * Returns whether anything was drawn. Fit-to-size texts need a screen box, so the public
     * overload, which passes null, draws only anchored texts.
     */
    protected boolean drawText(Text text, Rectangle screenBounds, boolean cursorDraw) {
        if (text.getPlaceType() == Text.PlacementType.FitToSize && screenBounds == null) {
            return false;
        }
        Layer layer = text.getLayer();

        // Ensure layer still exists and that our display option allows for it.
        APatternColor vis = mDrawContext.colorizer.getColor(mPath, layer);
        // A null colour for the text's layer means hidden, and the text is not drawn.
        if (vis == null) {
            return false;
        }

        if (!cursorDraw && mBeingMoved != null && mBeingMoved.contains(text)) {
            return false; // Don't draw yet, we are being moved
        }

        Graphics2D g = this.getDrawGraphics(false);
        Font oldFont = g.getFont();
        AffineTransform oldTransform = g.getTransform();
        Object oldAntiAliasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        String str = Text.removeHtml(text.getText());

        // Empty text after HTML removal draws nothing and returns false.
        if (layer == null || str == null || str.isEmpty()) {
            return false;
        }

        // The text's own colour wins; otherwise the layer colour is used.
        Color color = Text.getColor(text);
        if (color == null) {
            color = mDrawContext.colorizer.getColor(mPath, layer).getColor();
        }
        g.setColor(color);

        ARect textBoundsInternalUnits = null;
        if (text.getPlaceType() == Text.PlacementType.FitToSize) {
            // Compute number of lines in the label and then size of the text label.
            int count = 0;
            // Counting newlines sets the number of rows the fit box is split into.
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) == '\n') {
                    count++;
                }
            }

            Rectangle textBox = new Rectangle(screenBounds);

            // One row is used for single-line text and the newline count plus two otherwise; for
            // three lines in a 100-pixel box that gives 4 rows of 100/4-1 = 24 pixels, and the
            // size is fitted to the first row.
            final int numRows = count == 0 ? 1 : count + 2;
            final int h = textBox.height; // Total height available

            textBox.height = h / numRows - 1;
            if (mDevice.isOnBottomSide()) {
                str = AUtil.reverse(str);
            }
            // Get max possible size for the label.
            float fsize = UIUtil.getFontSizeToFitText(g, str, textBox);
            // The whole string, newlines included, is fitted to the row, and the result is capped
            // at MAX_FONT_SIZE.
            fsize = Math.min(MAX_FONT_SIZE, fsize);

            int style = Font.PLAIN;
            if (Text.isBold(text)) {
                style |= Font.BOLD;
            }
            if (Text.isItalic(text)) {
                style |= Font.ITALIC;
            }
            // Bold and italic flags are applied to the derived font along with the fitted size.
            Font newFont = oldFont.deriveFont(style, fsize);
            g.setFont(newFont);

            FontRenderContext frc = g.getFontRenderContext();
            TextLayout tl = new TextLayout(str, g.getFont(), frc);
            final Rectangle textBounds = tl.getPixelBounds(frc, 0, 0);

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            // Center text in middle of text box
            Point loc = new Point((int) textBox.getCenterX() - (textBounds.width / 2) - textBounds.x + 1, (int) textBox.getCenterY() - (textBounds.height / 2) - textBounds.y);

            // Every line is drawn from the same left edge; only y moves down.
            String[] outputs = str.split("\n");
            for (int i = 0; i < outputs.length; ++i) {
                g.drawString(outputs[i], loc.x, loc.y);
                Rectangle2D bounds = tl.getBounds();
                if (textBoundsInternalUnits == null) { // First pass, so assign new bounds
                    textBoundsInternalUnits = mDrawContext.screenTransform.getWorldRect(bounds.getBounds());
                } else { // Subsequent, expand as needed
                    textBoundsInternalUnits.expand(mDrawContext.screenTransform.getWorldRect(bounds.getBounds()));
                }
                // Each line moves down by the font's point size; the layout measured is that of
                // the whole string, so every line adds the same bounds.
                loc.y += newFont.getSize();
            }
        } else {
            // Anchored text uses the text's own font at its location in world then screen, with
            // the graphics rotated by the path rotation plus the text rotation, both in degrees.
            Font font = Text.getFont(text);
            g.setFont(font);
            APoint2D wloc = text.getLoc();
            wloc = wloc.transform(mTransform);
            Point loc = mDrawContext.screenTransform.getScreenPt(wloc);
            AffineTransform at = new AffineTransform(oldTransform);
            double rot = Math.toRadians(mPath.getRot() + text.getRotate());
            at.rotate(rot);
            g.setTransform(at);

            // The two following lines rotate the screen point by -rot so that drawing in the
            // rotated graphics lands on it: at 90 degrees the point (100,50) becomes (50,-100).
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            // Rotate the location back into the rotated graphics space
            int dx = (int) ((loc.x) * Math.cos(rot) + (loc.y) * Math.sin(rot));
            int dy = (int) ((loc.x) * -Math.sin(rot) + (loc.y) * Math.cos(rot));
            String[] outputs = str.split("\n");
            for (int i = 0; i < outputs.length; ++i) {
                g.drawString(outputs[i], dx, dy);
                TextLayout txt = new TextLayout(outputs[i], font, g.getFontRenderContext());
                Rectangle2D bounds = txt.getBounds();
                if (textBoundsInternalUnits == null) { // First pass, so assign new bounds
                    textBoundsInternalUnits = mDrawContext.screenTransform.getWorldRect(bounds.getBounds());

                } else { // Subsequent, expand as needed
                    textBoundsInternalUnits = textBoundsInternalUnits.expandBy(mDrawContext.screenTransform.getWorldRect(bounds.getBounds()));
                }
                dy += font.getSize();
            }

        }

        // The drawn size, converted to world units, is stored on the text through
        // setLastBoundsDisplayed.
        if (textBoundsInternalUnits != null) {
            text.setLastBoundsDisplayed(textBoundsInternalUnits.width(), textBoundsInternalUnits.height());
        }
        // Transform, font and anti-aliasing are restored, since g is shared with the rest of this
        // device.
        g.setTransform(oldTransform);
        g.setFont(oldFont);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasing);

        return true;

    }

    /**
     * Draws the metals in view after sorting them by layer, so later layers paint over earlier
     * ones.
     */
    protected void drawMetals() {
        DeviceTemplate t = mDevice.getTemplate();
        if (t == null) {
            return;
        }
        // The comparator treats two layerless metals as equal and puts a layerless left operand
        // first; otherwise Layer.compareTo decides.
        List<Metal> metals = (List<Metal>) getMetals().stream().collect(Collectors.toList());
        // Sort metals by layer order.
        metals.sort((Metal m1, Metal m2) -> {
            Layer l1 = m1.getLayer();
            Layer l2 = m2.getLayer();
            if (l1 == null && l2 == null) {
                return 0;
            }
            if (l1 == null) {
                return -1;
            }
            return l1.compareTo(l2);
        });
        for (Metal metal : metals) {
            drawMetal(metal);
        }
    }

    /**
     * Without culling, every metal of the template is returned.
     */
    private IterableIterator<Metal> getMetals() {
        return mLocalWorldBound == null ? mDevice.getTemplate().getMetals() : getMetalsInView();
    }

    /**
     * The metal index comes from the device, and metals below the minimum draw size in both
     * directions are dropped.
     */
    private IterableIterator<Metal> getMetalsInView() {
        SpatialIndex2D<Metal> metalIndex = mDevice.getMetalSpatialIndex();
        return metalIndex.intersects(mLocalWorldBound, rect -> {
            return !mDrawContext.isSmallerThanMinDrawSize(rect.width()) //
                    || !mDrawContext.isSmallerThanMinDrawSize(rect.height());
        });
    }

    protected void drawMetal(Metal metal) {
        AGeom geom = metal.getGeom();
        // A geometry below the minimum draw size is not drawn.
        if (mDrawContext.isSmallerThanMinDrawSize(geom)) {
            return; // Too small to draw
        }
        // Test if it is supposed to display this layer
        APatternColor color = mDrawContext.colorizer.getColor(mPath, metal);

        if (color == null) {
            return;
        }

        boolean select = isSelected(metal);
        Graphics2D g = getDrawGraphics(select);
        // A selected metal with selection colours on gets a cyclic gradient every 2 pixels toward
        // white, mixed with the metal colour at factor 0.4 when not selected through this path.
        if (select && mDrawContext.colorizer.getUseSelectionColors()) {
            Color startColor = color.getColor();
            Color endColor = Color.WHITE;
            if (!isSelected(mPath, metal)) { // Not directly highlighted, mix the colors
                endColor = AColor.mix(color.getColor(), endColor, 0.4f);
            }
            GradientPaint gradient = new GradientPaint(0, 0, startColor, 2, 2, endColor, true);
            g.setPaint(gradient);
        } else { // Metal not selected, or disabled
            g.setPaint(color.getPaint());
        }

        // The classic theme then sets a colour at alpha 160, which replaces whatever paint was
        // chosen above.
        if (mDrawContext.colorizer.getUseClassicTheme()) {
            final Color c = g.getColor();
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 160));
        }

        boolean hollow = mDrawContext.colorizer.getHollowMetals();
        // Hollow metals with cutouts have both the outer boundary and the hole outlined
        // separately.
        if (hollow && (geom instanceof AGeomWithCutouts)) {
            AGeomWithCutouts cutout = (AGeomWithCutouts) geom;
            DesignCanvas2D.drawGeom(g, mDrawContext.screenTransform, cutout.getOuter(), mTransform, null, false); // Outer boundary
            DesignCanvas2D.drawGeom(g, mDrawContext.screenTransform, cutout.getCutout(), mTransform, null, false); // Cutout (hole)
        } else {
            DesignCanvas2D.drawGeom(g, mDrawContext.screenTransform, geom, mTransform, null, !hollow); // Fill or outline
        }
    }

    /**
     * Draw Personality Areas as transparent overlays
     */
    protected void drawPersonalityAreas(Graphics2D g) {
        // Overlays personality areas on substrate devices only: FC personalities' route areas in
        // red at alpha 64, then place areas of device personalities that are not device-managed in
        // their own colour at alpha 128.
        if (!mDevice.getIsSubstrate()) {
            return;
        }
        Db db = mDevice.getDb();
        DeviceTemplate devT = mDevice.getTemplate();
        Personality.getPersonalities(devT, Personality.Type.FC).forEach((pers) -> {

            AGeom rg = (AGeom) Constraint.getValue(db, pers, Constraint.ROUTE_AREA);
            if (rg != null) {
                // The route area is cast to APolygon and converted to screen without mTransform.
                APolygon poly = (APolygon) rg;
                Color color = Color.RED;
                g.setColor(AColor.withAlpha(color, 64));
                Polygon screenPoly = mDrawContext.screenTransform.getScreenPolygon(poly);
                g.fillPolygon(screenPoly);
            }
        });

        // Now the place areas of device personalities that are not device managed
        Personality.getPersonalities(devT, Personality.Type.DEVICE).forEach((pers) -> {
            // A personality flagged device-managed is skipped; a missing flag counts as not
            // managed.
            Boolean dm = (Boolean) Constraint.getValue(db, pers, Constraint.DEVICE_MANAGED);
            if (dm != null && dm) {
                return;
            }
            ARect r = (ARect) Constraint.getValue(db, pers, Constraint.PLACE_AREA);

            if (r != null) {
                Color color = pers.getColor();
                g.setColor(AColor.withAlpha(color, 128));
                // Place areas go through the path transform and are boxed before being filled.
                ARect rnew = r.transform(mPath.getTransform()).getBounds();
                Rectangle rs = mDrawContext.screenTransform.getScreenRect(rnew);
                g.fillRect(rs.x, rs.y, rs.width, rs.height);
            }
        });
    }

    /**
     * Draws one pad shape, or the override geometry when given, through xform, filled unless
     * hollow, and returns the screen rectangle from drawGeom.
     */
    protected Rectangle drawPad(Graphics2D g, AffineTransform xform, LayerShape ls, Color outline, AGeom overrideGeom, boolean hollow) {
        return DesignCanvas2D.drawGeom(g, mDrawContext.screenTransform, overrideGeom == null ? ls.getGeom() : overrideGeom, xform, outline, !hollow);
    }

    /**
     * Draw pin name within specified area
     */
    protected Rectangle drawName(Graphics2D gOrigin, String text, Rectangle bounds) {
        // Fits text into bounds, centres it and returns the drawn text's screen rectangle, or null
        // when nothing was drawn; callers use that rectangle to place the next line.
        if (text == null || text.length() == 0) { // It seems pointless to draw nothing
            return null;
        }
        Graphics2D g = (Graphics2D) gOrigin.create();
        double pinWidth = bounds.getBounds2D().getWidth();
        double pinHeight = bounds.getBounds2D().getHeight();

        // Areas 10 pixels or smaller in either direction get no text.
        if (pinWidth <= 10.0 || pinHeight <= 10.0) { // Don't display the name if the area is 10 pixels or smaller on screen
            return null;
        }

        // The classic theme scales the fitted size by 0.8 and rounds it, skips sizes above 1024
        // and draws in paint mode; otherwise the size is capped at MAX_FONT_SIZE and the text is
        // drawn in XOR mode with black.
        float fsize = UIUtil.getFontSizeToFitText(g, text, bounds);
        if (mDrawContext.colorizer.getUseClassicTheme()) {
            fsize = Math.round(fsize * 0.8f);
            if (fsize > 1024.0f) {
                return null; // don't draw labels that are too large
            }
            g.setPaintMode();
        } else {
            fsize = Math.min(MAX_FONT_SIZE, fsize);
            g.setXORMode(Color.BLACK);
        }

        Font oldFont = g.getFont();
        Font newFont = oldFont.deriveFont(fsize);
        if (fsize >= MIN_FONT_SIZE) { // Can draw at minimum
            g.setFont(newFont);
        } else { // Truncate the text to fit at the minimum font size
            // Below MIN_FONT_SIZE the text is redrawn at MIN_FONT_SIZE with leading characters cut
            // one at a time behind the indicator, until it fits the width or would be shorter than
            // 6 characters. For "CLOCK_DIVIDER" the tries are "...LOCK_DIVIDER", "...OCK_DIVIDER"
            // and so on.
            if (text.length() <= MIN_TRUNCATED_NAME_LEN) { // Nothing to truncate
                return null;
            }
            fsize = MIN_FONT_SIZE;
            Font f = newFont.deriveFont(fsize);
            g.setFont(f);
            FontMetrics fm = g.getFontMetrics();
            String origText = text;
            int truncateLoc = 1; // Remove the first char by default
            final int minTextLen = TRUNCATED_NAME_INDICATOR.length() + MIN_TRUNCATED_NAME_LEN;
            do {
                text = TRUNCATED_NAME_INDICATOR + origText.substring(truncateLoc++); // Remove leading characters
            } while (text.length() >= minTextLen && fm.stringWidth(text) > pinWidth);
            if (text.length() < minTextLen) {
                g.setFont(oldFont);
                return null; // Unable to fit to truncated bounds
            }
        }

        FontRenderContext frc = g.getFontRenderContext();
        TextLayout tl = new TextLayout(text, g.getFont(), frc); // Recalc new bounds for now
        Rectangle textBounds = tl.getPixelBounds(frc, 0, 0);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // Centring subtracts half the pixel width and height and the pixel box offsets, so the
        // visible ink, not the baseline, is centred in the area.
        Point loc = new Point((int) bounds.getCenterX() - (textBounds.width / 2) - textBounds.x + 1,
                (int) bounds.getCenterY() - (textBounds.height / 2) - textBounds.y);
        if (mDrawContext.colorizer.getUseClassicTheme()) {
            // Draw contrasting text outline
            Shape outline = tl.getOutline(AffineTransform.getTranslateInstance(loc.x, loc.y));
            Color c = g.getColor();
            g.setStroke(new BasicStroke(2.0f));
            g.setColor(AColor.getComplementary(c));
            g.draw(outline);
            g.setColor(c);
        }
        g.drawString(text, loc.x, loc.y);
        // The rectangle starts at the drawing x and the text's top and has the pixel box size;
        // drawPortText uses its bottom to start the next line.
        Rectangle r = new Rectangle(loc.x, loc.y + textBounds.y, (int) textBounds.getWidth(), (int) textBounds.getHeight());
        g.setFont(oldFont);
        return r;
    }

    /**
     * Strokes a path at its screen width, at least 1 pixel, with round caps and joins, restoring
     * the previous stroke.
     */
    protected void drawPath(Graphics2D g, APath path) {
        int screenWidth = mDrawContext.screenTransform.getScreenLength(path.getWidth());
        if (screenWidth == 0) {
            screenWidth = 1;
        }

        GeneralPath screenPath = new GeneralPath();
        for (APoint2D pt : path.getPoints()) {
            APoint2D worldPoint = pt.transform(mTransform);
            Point screenPt = mDrawContext.screenTransform.getScreenPt(worldPoint);
            if (screenPath.getCurrentPoint() == null) { // First one
                screenPath.moveTo(screenPt.x, screenPt.y);
            } else {
                screenPath.lineTo(screenPt.x, screenPt.y);
            }
        }
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke(screenWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(screenPath);
        g.setStroke(oldStroke);
    }

    /**
     * Draws a 5-pixel cross at each vertex in XOR mode, black XORed with white, which flips the
     * colour of each pixel it covers; paint mode is restored at the end.
     */
    protected void drawVertices(Graphics2D g, APath path) {
        g.setXORMode(Color.WHITE);
        g.setColor(Color.BLACK);
        for (APoint2D pt : path.getPoints()) {
            APoint2D worldPoint = pt.transform(mTransform);
            Point screenPt = mDrawContext.screenTransform.getScreenPt(worldPoint);
            g.drawLine(screenPt.x - 2, screenPt.y, screenPt.x + 2, screenPt.y);
            g.drawLine(screenPt.x, screenPt.y - 2, screenPt.x, screenPt.y + 2);
        }
        g.setPaintMode();
    }

    /**
     * The marker size is half the smaller side of the world box, centred on that box.
     */
    protected void drawSynthesizedSymbol(Graphics2D g, ARect deviceBB) {
        long diameter = Math.min(deviceBB.width(), deviceBB.height()) / 2;
        drawSynthesizedSymbol(g, diameter, deviceBB.center());
    }

    /**
     * The marker is a triangle above the centre with its apex at the centre, clamped to
     * MAX_INDICATOR_SIZE_PIXELS on screen and outlined in white.
     */
    protected void drawSynthesizedSymbol(Graphics2D g, long size, APoint2D center) {
        Color startColor = Color.green;
        Color endColor = Color.white;
        Point pScreen = mDrawContext.screenTransform.getScreenPt(center);
        int width = mDrawContext.screenTransform.toScreenDist(size);
        if (width > MAX_INDICATOR_SIZE_PIXELS) {
            width = MAX_INDICATOR_SIZE_PIXELS;
        }
        // The gradient runs from green at the apex to white at the upper-left corner; for a
        // 40-pixel marker the top edge runs from (x-20, y-20) to (x+20, y-20).
        GradientPaint gradient = new GradientPaint(pScreen.x, pScreen.y, startColor, pScreen.x - (width / 2.0f), pScreen.y
                - (width / 2.0f), endColor);

        g.setPaint(gradient);
        Polygon p = new Polygon();
        p.addPoint(pScreen.x - (width / 2), pScreen.y - (width / 2));
        p.addPoint(pScreen.x + (width / 2), pScreen.y - (width / 2));
        p.addPoint(pScreen.x, pScreen.y);
        g.fillPolygon(p);
        g.setColor(Color.WHITE);
        g.drawPolygon(p);
    }

    /**
     * The marker size is half the smaller side of the world box, centred on that box.
     */
    protected void drawFixedSymbol(Graphics2D g, ARect deviceBB) {
        long diameter = Math.min(deviceBB.width(), deviceBB.height()) / 2;
        drawFixedSymbol(g, diameter, deviceBB.center());
    }

    /**
     * The world size is converted to screen pixels and clamped to MAX_INDICATOR_SIZE_PIXELS before
     * drawing.
     */
    protected void drawFixedSymbol(Graphics2D g, long size, APoint2D center) {
        Point pScreen = mDrawContext.screenTransform.getScreenPt(center);
        int width = mDrawContext.screenTransform.toScreenDist(size);
        if (width > MAX_INDICATOR_SIZE_PIXELS) {
            width = MAX_INDICATOR_SIZE_PIXELS;
        }
        drawFixedSymbol(g, width, pScreen);
    }

    /**
     * Draws a red X made of four diagonal arms from the centre; because the same GeneralPath keeps
     * growing, each draw call also redraws the arms already added.
     */
    protected void drawFixedSymbol(Graphics2D g, int width, Point pScreen) {
        g.setColor(Color.red);
        // Each arm reaches half the width in both x and y: a width of 40 gives arms ending 20
        // pixels out in each diagonal direction.
        width /= 2;

        //draw 4 lines from center to a little bit out diagonally
        GeneralPath screenPath = new GeneralPath();

        screenPath.moveTo(pScreen.x, pScreen.y);
        screenPath.lineTo(pScreen.x + width, pScreen.y + width);
        g.draw(screenPath);

        screenPath.moveTo(pScreen.x, pScreen.y);
        screenPath.lineTo(pScreen.x + width, pScreen.y - width);
        g.draw(screenPath);

        screenPath.moveTo(pScreen.x, pScreen.y);
        screenPath.lineTo(pScreen.x - width, pScreen.y - width);
        g.draw(screenPath);

        screenPath.moveTo(pScreen.x, pScreen.y);
        screenPath.lineTo(pScreen.x - width, pScreen.y + width);
        g.draw(screenPath);
    }

    /**
     * Return the current context draw graphics, optionally a selected state
     *
     * @param selected if selected
     * @return graphics to draw with
     */
    protected Graphics2D getDrawGraphics(boolean selected) {
        // The override graphics, when set, is used for both states, so selection then changes only
        // colours and paints.
        if (mGraphics != null) {
            return mGraphics;
        }
        return selected ? mDrawContext.gSelected : mDrawContext.gMain;
    }

    /**
     * Get the screen position of local origin
     *
     * @return screen position of device origin
     */
    protected Point getScreenOrigin() {
        // The local origin (0,0) goes through mTransform and then the screen transform.
        APoint2D loc = new APoint2D();
        loc = loc.transform(mTransform);
        return mDrawContext.screenTransform.getScreenPt(loc);
    }

    /**
     * Returns false here; being protected it can be overridden, and a true result turns off
     * background fill and outlines.
     */
    protected boolean isDeviceInterface() {
        return false;
    }

    protected boolean isDeviceBump() {
        return mDevice.getType() == DeviceTemplate.Type.BUMP;
    }

    /**
     * True when any pin uses a visible layer, or when the bump has no pins at all; false only when
     * it has pins and none of them uses a visible layer.
     */
    private boolean isBumpVisible() {
        boolean any = false;
        for (PinInstance pt : mDevice.getPins()) {
            if (pt.getLayersInUse().anyMatch((l) -> mDrawContext.colorizer.isVisible(mPath, l))) {
                return true;
            }
            any = true;
        }
        return !any;
    }

    protected boolean isDeviceGroup() {
        return mDevice.isGroup();
    }

    /**
     * Net label preferences read from the "NetDisplay" settings group, with fallbacks, each time
     * an instance is created; drawPortText uses them for unused and unconnected net labels.
     */
    protected static class DrawSettings {

        /**
         * The unused and unconnected options both fall back to StaticText, and each text falls
         * back to its literal default.
         */
        protected OrbitIOSettings.NetDisplayTextOpt mNetUnusedOpt = (OrbitIOSettings.NetDisplayTextOpt) Settings.get("NetDisplay", "NetUnusedTextOpt", OrbitIOSettings.NetDisplayTextOpt.StaticText);
        protected String mNetUnusedText = (String) Settings.get("NetDisplay", "NetUnusedText", "NetUnused");
        protected Font mNetUnusedFont = Font.decode((String) Settings.get("NetDisplay", "NetUnusedFont", ""));
        /**
         * A colour string that cannot be decoded falls back to the matching default colour
         * constant.
         */
        protected Color mNetUnusedColor = AColor.decode((String) Settings.get("NetDisplay", "NetUnusedColor", ""), OrbitIOSettings.ND_NETUNUSED_COLOR_DFLT);
        protected OrbitIOSettings.NetDisplayTextOpt mNetUnconnOpt = (OrbitIOSettings.NetDisplayTextOpt) Settings.get("NetDisplay", "NetUnconnectedTextOpt", OrbitIOSettings.NetDisplayTextOpt.StaticText);
        protected String mNetUnconnText = (String) Settings.get("NetDisplay", "NetUnconnectedText", "- NC -");
        protected Font mNetUnconnFont = Font.decode((String) Settings.get("NetDisplay", "NetUnconnectedFont", ""));
        protected Color mNetUnconnColor = AColor.decode((String) Settings.get("NetDisplay", "NetUnconnectedColor", ""), OrbitIOSettings.ND_UNCONNECTED_COLOR_DFLT);

    }

}
