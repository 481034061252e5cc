/*
 * Draws highlight outlines over a design view for chosen db objects and raw geometries. A static
 * weak map holds at most one highlighter per view. The static highlight methods create it on
 * demand, add entries and notify listeners, while clear empties it and later disposes it on the
 * event thread if it is still empty. Each change discards the current Renderer and repaints a
 * transparent overlay. The overlay's paint starts a new Renderer as a background process, which
 * draws every entry into a half-transparent image sized and transformed like the canvas, then
 * paints that image back on the event thread.
 */
package com.velvevik.orbit;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetObject;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import javax.swing.JComponent;

// Keeps track of db objects that have been selected.  Designed to be
// drawn on the UI component.
public class DbObjectHighlighter {

  // Notified when highlights are added or cleared.
  public static interface HighlightListener {
    /**
     * Called once per static highlight call, after every object from that call has been added.
     */
    public void highlight(DbObjectHighlighter h);
    /**
     * Called only when clear actually removed something from the highlighter.
     */
    public void clear(DbObjectHighlighter h);
  }

//////////////////////////////////////////////////////////////////////
//
//  Static
//
//////////////////////////////////////////////////////////////////////

  // Holds onto all highlighter objects so that they can be installed
  // on the UI when needed.  The views are held weakly so that when
  // the UI component is gone, the highlighter is automatically
  // removed.
  private static WeakHashMap<DesignView2D, DbObjectHighlighter> gHighliters =
    new WeakHashMap<DesignView2D, DbObjectHighlighter>();

  // Adds db object to the existing highlighter, creating one if
  // necessary.
  public static void highlight(DesignView2D v2d, Selection sel) {
    // Returns before any highlighter is created, so with drawing disabled no overlay is added and
    // no listener is told.
    if (DesignCanvas2D._DisableDrawing) { return; }
    if (sel == null) { return; }

    // computeIfAbsent builds a highlighter only for a view that has none yet, which is what the
    // assertion in create expects; construction also adds the overlay to the view.
    DbObjectHighlighter h = (DbObjectHighlighter)gHighliters.computeIfAbsent(v2d, DbObjectHighlighter::create);
    for (HierInst<DbObject> hobj : sel.getAllHierInsts()) {
      h.highlight(hobj);
    }
    // Listeners are told once per call, after all instances in the selection are added, not once
    // per instance.
    fireHighlight(h);
  }

  // Adds db object to the existing highlighter, creating one if
  // necessary.
  public static void highlight(DesignView2D v2d, HierInst<DbObject> hobj) {
    if (DesignCanvas2D._DisableDrawing) { return; }
    if (hobj == null) { return; }
    // An instance whose object is null is dropped here; drawHighlightObject would skip it anyway.
    if (hobj.getDbObject() == null) { return; }

    DbObjectHighlighter h = (DbObjectHighlighter)gHighliters.computeIfAbsent(v2d, DbObjectHighlighter::create);
    h.highlight(hobj);
    fireHighlight(h);
  }

  // Add a geometry to the highlighter.
  public static void highlight(DesignView2D v2d, DevicePath path, AGeom g) {
    if (DesignCanvas2D._DisableDrawing) { return; }
    DbObjectHighlighter h = (DbObjectHighlighter)gHighliters.computeIfAbsent(v2d, DbObjectHighlighter::create);
    // The geometry stays in the path's local coordinates and is placed by the path transform only
    // at draw time.
    h.highlight(new APair<DevicePath, AGeom>(path, g));
    fireHighlight(h);
  }

  /**
   * Wraps path and object in a HierInst and goes through the single-instance overload, so the same
   * checks apply there; dbo must not be null, since getDb is called on it first.
   */
  public static void highlight(DesignView2D v2d, DevicePath path, DbObject dbo) {
    if (DesignCanvas2D._DisableDrawing) { return; }
    if (dbo.getDb() == null) {
      // Object no longer belongs to a db, ignore
      return;
    }
    highlight(v2d, HierInst.create(path, dbo));
  }

  // Clears a particular UI highlighter.
  public static void clear(DesignView2D v2d) {
    // Find the highlighter. If the highlighter
    // still exists, clear it.
    DbObjectHighlighter h = (DbObjectHighlighter)gHighliters.get(v2d);
    // A view with no highlighter in the map has nothing to clear.
    if (h == null) { return; }
    h.clear();

    // Convert to the EDT. If it still has no nodes, dispose of it.
    EventQueue.invokeLater(() -> {
        // The check runs later on the event thread, so anything highlighted in between keeps the
        // highlighter alive instead of it being disposed.
        if (h.getHighlights().findAny().isPresent()) { return; }
        if (h.getHighlightsG().findAny().isPresent()) { return; }
        dispose(h);
      });
  }

  // Creates a highlighter for a particular view.
  protected static DbObjectHighlighter create(DesignView2D v2d) {
    // Holds because create is reached through computeIfAbsent, which calls it only for a missing
    // key.
    assert (!gHighliters.containsKey(v2d));
    return new DbObjectHighlighter(v2d);
  }

  // Removes a highlighter from the view.
  protected static void dispose(DbObjectHighlighter highlighter) {
    DesignView2D v2d = highlighter.getView();
    // Instance dispose empties both sets, stops the renderer and takes the overlay off the view
    // before the map entry is removed.
    highlighter.dispose();
    gHighliters.remove(v2d);
  }

//////////////////////////////////////////////////////////////////////
//
//
//////////////////////////////////////////////////////////////////////

    // All the objects being highlighted.
  protected final HashSet<HierInst<DbObject>> mHierObjs =
    new HashSet<HierInst<DbObject>>();
  /**
   * Raw geometries paired with the path whose transform places them; the renderer draws them as
   * thick outlines before the objects.
   */
  protected final HashSet<APair<DevicePath, AGeom>> mHierGeoms =
    new HashSet<APair<DevicePath, AGeom>>();
    // The view that we are drawing on.
  protected final DesignView2D mView;
    // This thread calculates the bit image to display graphics. It
    // saves cycles in the overlay repaint thread, but it doesn't
    // repaint until the overlay is needed.
  protected Renderer mRenderer = null;
  /**
   * Lets the renderer log a non-Graphics2D image only once per highlighter, not on every render.
   */
  boolean mInvalidGraphicsErrorLogged = false;

  // Draws the highlight on the view.
  protected JComponent mOverlay = new JComponent() {
      {
        // Kept transparent so the design below shows through wherever the rendered image has no
        // pixels.
        setOpaque(false);
        setBackground(AColor.CLEAR);
      }

      // Paints only a finished image that matches the canvas; otherwise it starts rendering and
      // returns, leaving the renderer to paint when it is done.
      @Override protected void paintComponent(Graphics graphics) {
        // No highlight means nothing to paint.
        if (mHierObjs.isEmpty() && mHierGeoms.isEmpty())
          return;
        if (!(graphics instanceof Graphics2D)) {
          ALog.logDebug("DbObjectHighlighter error: Image Graphics not Graphics2D.");
          return; }

        // While navigation is in progress, skip the redraw.
        DesignView2D.ViewMode viewMode = mView.getCurMode();
        if (viewMode instanceof AbstractViewMode) {
          AbstractViewMode avm = (AbstractViewMode)viewMode;
          // No new renderer starts during navigation, so panning or zooming is not slowed by
          // rerenders.
          if (avm.isNavigationInProgress()) { return; }
        }

          // If we're not up to date, we're calculating our image
          // on a separate thread. If our image that we would use
          // has changed, interrupt it and kick it off again.
        if ((mRenderer  == null) || (!mRenderer.isUpToDate())) {
          // The old process is interrupted so it stops at its next check and does not paint its
          // stale image.
          if (mRenderer != null) { mRenderer.interrupt(); }
          // Creating a Renderer starts its background process at once; this paint call draws
          // nothing.
          mRenderer = new Renderer();
          return;
        }

          // Once the renderer has finished, draw the highlight.
        if (!mRenderer.isAlive()) {
            // Draw on the graphics we have in hand.
          mRenderer.paintOverlay(java.util.Optional.of(graphics));
        }
      }
    };

  /**
   * Cyclic gradient between yellow at (0,0) and red at (3,3), so fills and outlines come out as
   * diagonal stripes.
   */
  static final GradientPaint HIGHLIGHT_GRADIENT =
    new GradientPaint(0.0f, 0.0f, Color.yellow, 3.0f, 3.0f, Color.red, true);
  /**
   * Round-capped stroke 3 wide, used for floorplan hulls.
   */
  static final BasicStroke HIGHLIGH_STROKE =
    new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  /**
   * Dashed stroke 4 wide with 5 on and 5 off, since a one-element dash array repeats for both;
   * used for connection curves.
   */
  static final BasicStroke HIGHLIGHT_DASH =
    new BasicStroke(4.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f,
                    new float[]{5.0f}, 0.0f);
  /**
   * Shared by all highlighters; listeners are kept in insertion order, and adding the same
   * listener twice keeps one entry.
   */
  private static LinkedHashSet<HighlightListener> listeners = new LinkedHashSet<HighlightListener>();

  protected DbObjectHighlighter(DesignView2D view) {
    mView = view;
    // The overlay is added here and removed only by dispose.
    mView.addOverlay(mOverlay);

    // A canvas reimage makes the current image stale, so the image is dropped and the overlay
    // repainted.
    mView.getCanvas().observeReimage().subscribe(v -> {
        rerender();
      });
  }

  protected void dispose() {
    mHierObjs.clear();
    mHierGeoms.clear();
    disposeRenderer();
    if ((mView != null) && (mOverlay != null))
      mView.removeOverlay(mOverlay);
    // With the overlay null, rerender skips the repaint and paintOverlay finds no graphics to draw
    // on.
    mOverlay = null;
  }

  protected void disposeRenderer() {
    if (mRenderer != null)
      mRenderer.interrupt();
    // Dropped so that the next paint starts a fresh renderer.
    mRenderer = null;
  }

  protected DesignView2D getView() {
    return mView;
  }

  protected void highlight(HierInst<DbObject> dbo) {
    // The set ignores an equal duplicate, but rerender still runs.
    mHierObjs.add(dbo);
    rerender();
  }

  protected void highlight(APair<DevicePath, AGeom> hgeom) {
    mHierGeoms.add(hgeom);
    rerender();
  }

  protected void clear() {
    // No change
    if (mHierObjs.isEmpty() && mHierGeoms.isEmpty()) { return; }
    mHierObjs.clear();
    mHierGeoms.clear();

    // Now re-draw.
    rerender();

    // Listeners hear of a clear only when something was actually removed.
    fireClear(this);
  }

  public Stream<HierInst<DbObject>> getHighlights() {
    // Streams the live set, not a copy.
    return mHierObjs.stream();
  }

  protected Stream<APair<DevicePath, AGeom>> getHighlightsG() {
    return mHierGeoms.stream();
  }

  protected void rerender() {
      // Interrupt and discard the old renderer.
    disposeRenderer();
    // The repaint leads to paintComponent, which finds no renderer and starts a new one.
    if (mOverlay != null)
      mOverlay.repaint();
  }

  /**
   * Draws each object under the net, reached through its descendant contents, in the coordinates
   * of this path joined with the object's own path. Non-virtual pin templates go through
   * drawHighlightPin; other objects draw each shape that has both layer and geometry set and that
   * the colorizer shows.
   */
  protected void drawHighlightNet(Net net, DevicePath path, Graphics2D g,
                                  DesignCanvas2D.XForm xForm) {
    ViewColorizer viewColorizer = mView.getColorizer();
    for (HierInst<NetObject> descdendantNetObj : net.getDescendantContents()) {
      NetObject netObj = descdendantNetObj.getDbObject();
      if (netObj.getDb() == null) {
        // Object no longer belongs to a db, ignore
        continue;
      }
      // Checked per object, so an interrupted renderer stops early on large nets.
      if (Thread.currentThread().isInterrupted()) { return; }
      DevicePath dp = descdendantNetObj.getPath();
      // Descendant paths are relative to the net, so they are appended to the net's own path.
      DevicePath fullPath = path.addPath(dp);
      if (netObj instanceof PinTemplate) {
        PinTemplate pinT = (PinTemplate)netObj;
        if (!pinT.getIsVirtual()) {
          drawHighlightPin(pinT, fullPath, g, xForm);
        }
        continue;
      }
      netObj.getShapes()
        .filter(ls -> ls.first != null &&
                       ls.second != null &&
                       viewColorizer.isVisible(fullPath, netObj, ls.first))
        .forEach(ls -> {
                 g.setPaint(DbObjectHighlighter.HIGHLIGHT_GRADIENT);
                 DesignCanvas2D.drawGeom(g, xForm, ls.second, fullPath.getTransform(), Color.yellow);
               });
    }
  }

  /**
   * Draws the template bounds with a 5-wide gradient stroke on a copy of the graphics, leaving the
   * caller's stroke and paint unchanged. A device without a template, or whose template returns no
   * bounds, draws nothing.
   */
  protected void drawHighlightDevice(Device device, DevicePath path,
                                     Graphics2D g, DesignCanvas2D.XForm xForm) {
    g = (Graphics2D)g.create();
    g.setStroke(new BasicStroke(5.0f));
    g.setPaint(HIGHLIGHT_GRADIENT);
    DeviceTemplate devT = device.getTemplate();
    AGeom shape = (devT == null ? null : devT.getBounds(true));
    if (shape != null) {
      // When the path ends at the device's parent, the device is appended so its placement is part
      // of the transform; a copy is used so the stored HierInst path is not changed.
      if (path.getDeviceTemplate() == device.getParent()) {
        path = path.copy();
        path.add(device);
      }
      DesignCanvas2D.drawGeom(g, xForm, shape, path.getTransform(), null, false);
    }
  }

  protected void drawHighlightPin(PinTemplate pt, DevicePath path,
                                  Graphics2D g, DesignCanvas2D.XForm xForm) {

    DesignCanvas2D canvas = mView.getCanvas();
    // The visible screen area is mapped to world coordinates and then back through the inverse
    // path transform, so the test runs in the pin's local coordinates and off-screen pins are
    // skipped.
    ARect worldBound = xForm.getWorldRect(canvas.getPaintBounds());
    AGeom localBound = worldBound.transform(ATransformUtil.inverse(path.getTransform()));
    if (!pt.intersects(localBound)) { return; }

    for (PortTemplate port : pt.getPortTemplates()) {
      if (Thread.currentThread().isInterrupted()) { return; }
      drawHighlightPort(port, path, g, xForm);
    }
  }

  protected void drawHighlightPort(PortTemplate port, DevicePath path,
                                   Graphics2D g, DesignCanvas2D.XForm xForm) {
    ViewColorizer colorizer = mView.getColorizer();
    DesignCanvas2D canvas = mView.getCanvas();
    ARect worldBound = xForm.getWorldRect(canvas.getPaintBounds());
    AGeom localBound = worldBound.transform(ATransformUtil.inverse(path.getTransform()));
    if (!port.intersects(localBound)) { return; }

    AffineTransform transform = path.getTransform();
    g.setPaint(HIGHLIGHT_GRADIENT);
    // Each shape is placed by the port's own transform, then by the path transform inside
    // drawGeom; shapes on layers the colorizer does not display are skipped.
    for (LayerShape ls : port.getLayerShapes()) {
      if (Thread.currentThread().isInterrupted()) { return; }
      if (colorizer.getDisplay(path, ls.getLayer())) {
        DesignCanvas2D.drawGeom(g, xForm, ls.getGeom().transform(port.getTransform()),
                   transform, Color.yellow);
      }
    }
  }

  /**
   * Draws the bundle's path only when the colorizer shows the bundle under this path.
   */
  protected void drawHighlightBundle(Bundle bundle, DevicePath path,
                                   Graphics2D g, DesignCanvas2D.XForm xForm) {
    ViewColorizer viewColorizer = mView.getColorizer();
    AffineTransform transform = path.getTransform();
    g.setPaint(HIGHLIGHT_GRADIENT);
    if (viewColorizer.isVisible(path, bundle)) {
      DesignCanvas2D.drawGeom(g, xForm, bundle.getPath(), transform, Color.yellow);
    }
  }

  /**
   * Draws the obstacle's shapes only if the obstacle is visible, and then only those on layers the
   * colorizer displays.
   */
  protected void drawHighlightObstacle(Obstacle obs, DevicePath path,
                                   Graphics2D g, DesignCanvas2D.XForm xForm) {
    ViewColorizer colorizer = mView.getColorizer();
    AffineTransform transform = path.getTransform();
    g.setPaint(HIGHLIGHT_GRADIENT);
    if (colorizer.isVisible(path, obs)) {
      for (LayerShape ls : obs.getLayerShapes()) {
        if (colorizer.getDisplay(path, ls.getLayer())) {
          DesignCanvas2D.drawGeom(g, xForm, ls.getGeom(), transform, Color.yellow);
        }
      }
    }
  }

  /**
   * Draws a dashed Bezier curve between the connection's end points in the colorizer's color for
   * it. Both control points are the end points shifted by 0.3 of the line turned a quarter turn,
   * so the curve bows to one side. From (0,0) to (100,0), dx is 0 and dy is 100, scaled to 30,
   * which gives control points (0,30) and (100,30).
   */
  protected void drawHighlightConnection(Connection c, Graphics2D g,
                                         DesignCanvas2D.XForm xForm) {
    ViewColorizer viewColorizer = mView.getColorizer();
    APatternColor color = viewColorizer.getColor(c);
    ALine line = c.getLine();
    long dx = (line.getP0().getY() - line.getP1().getY());
    long dy = line.getP1().getX() - line.getP0().getX();
    // Multiplying a long by 0.3 truncates back to a long, so a line of length 3 gets an offset of
    // 0 and a straight curve.
    dx *= 0.3;
    dy *= 0.3;
    APoint2D c1 = line.getP0().add(new APoint2D(dx, dy));
    APoint2D c2 = line.getP1().add(new APoint2D(dx, dy));

    // The curve is built from screen points, so no path transform applies; the connection's points
    // are used as they stand.
    Point screenSt = xForm.getScreenPt(line.getP0());
    Point screenEd = xForm.getScreenPt(line.getP1());
    Point screenC1 = xForm.getScreenPt(c1);
    Point screenC2 = xForm.getScreenPt(c2);

    // Create the curve

    Path2D.Double curve = new Path2D.Double();
    curve.moveTo(screenSt.getX(), screenSt.getY());
    curve.curveTo(screenC1.getX(), screenC1.getY(), screenC2.getX(), screenC2.getY(),
                  screenEd.getX(), screenEd.getY());
    // A copy of the graphics keeps the dash stroke and color out of later drawing.
    g = (Graphics2D)g.create();
    g.setStroke(HIGHLIGHT_DASH);
    g.setColor(color.getColor());
    g.draw(curve);
  }

  /**
   * Draws one layer shape of a port, placed by the port transform and then the path transform, if
   * the colorizer shows that layer for the port.
   */
  private void drawHighlightPortShape(LayerShape ls, PortTemplate port, DevicePath path,
                                   Graphics2D g, DesignCanvas2D.XForm xForm) {
    ViewColorizer viewColorizer = mView.getColorizer();
    AffineTransform transform = path.getTransform();
    g.setPaint(HIGHLIGHT_GRADIENT);
    if (viewColorizer.isVisible(path, port, ls.getLayer())) {
      DesignCanvas2D.drawGeom(g, xForm, ls.getGeom().transform(port.getTransform()), transform, Color.yellow);
    }
  }

  // Draws the highlighted object onto the graphics provided.
  public void drawHighlightObject(HierInst<DbObject> hierInst, Graphics2D g,
                                  DesignCanvas2D.XForm xForm) {
    DbObject dbo = hierInst.getDbObject();
    DevicePath path = hierInst.getPath();

    if (dbo == null || dbo.getDb() == null) {
      // Object no longer belongs to a db, ignore
      return;
    }

    // A null path or graphics leaves nothing to draw.
    if ((path == null) || (g == null)) {
      return;
    }
    if (dbo instanceof Net) {
      drawHighlightNet((Net)dbo, path, g, xForm);
    } else if (dbo instanceof Device) {
      drawHighlightDevice((Device)dbo, path, g, xForm);
    } else if (dbo instanceof PinTemplate) {
      drawHighlightPin((PinTemplate)dbo, path, g, xForm);
    } else if (dbo instanceof PinInstance) {
      // A pin instance is drawn as its template under the same path, going back through this
      // dispatch.
      PinTemplate pt = ((PinInstance)dbo).getPinTemplate();
      drawHighlightObject(HierInst.create(path, pt), g, xForm);
    } else if (dbo instanceof Floorplan) {
      Floorplan fp = (Floorplan) dbo;
      g.setStroke(HIGHLIGH_STROKE);
      g.setColor(fp.getMyInterface().getColor());
      // The hull is requested with the path already applied, so it is drawn with an identity
      // transform.
      AGeom hull = fp.getHull(path, true);
      DesignCanvas2D.drawGeom(g, xForm, hull, new AffineTransform(), fp.getMyInterface().getColor(), false);
    } else if (dbo instanceof Wire) {
      Wire wire = (Wire) dbo;
      g.setPaint(HIGHLIGHT_GRADIENT);
      DesignCanvas2D.drawGeom(g, xForm, wire.getPath(), path.getTransform(), Color.yellow);
    } else if (dbo instanceof Design) {
      // Do nothing.
    } else if (dbo instanceof PortTemplate) {
      drawHighlightPort((PortTemplate)dbo, path, g, xForm);
    } else if (dbo instanceof Bundle) {
      drawHighlightBundle((Bundle)dbo, path, g, xForm);
    } else if (dbo instanceof Obstacle) {
      drawHighlightObstacle((Obstacle)dbo, path, g, xForm);
    } else if (dbo instanceof Layer || dbo instanceof Substrate) {
      // Do nothing.
    } else if (dbo instanceof Connection) {
      drawHighlightConnection((Connection)dbo, g, xForm);
    } else if (dbo instanceof Term) {
      // A term is drawn as the whole net it belongs to.
      drawHighlightNet(((Term)dbo).getNet(), path, g, xForm);
    } else if (HierShape.class.isInstance(hierInst)) {
      HierShape<?> hiShape = HierShape.class.cast(hierInst);
      if (hiShape.getOwner() instanceof PortTemplate) {
        drawHighlightPortShape((LayerShape)dbo, (PortTemplate)hiShape.getOwner(), path, g, xForm);
      } else {
        ALog.logDebug("Unsupport highlight object %s.", hierInst);
      }
    } else {
      ALog.logDebug("Unsupport highlight object %s.", hierInst);
    }
  }

  /**
   * Counts object highlights only, so a highlighter that holds geometries alone reports false.
   */
  public static boolean hasHighlight(DesignView2D v2d) {
    DbObjectHighlighter h = (DbObjectHighlighter)gHighliters.get(v2d);
    if (h == null) return false;
    else           return !h.mHierObjs.isEmpty();
  }

  public static void addHighlightListener(HighlightListener l) {
    listeners.add(l);
  }
  public static void removeHighlightListener(HighlightListener l) {
    listeners.remove(l);
  }
  /**
   * One exception ends the loop, so listeners after the one that threw are not called for this
   * event; the error is only logged.
   */
  private static void fireHighlight(DbObjectHighlighter lighter) {
    try {
      for (HighlightListener l : listeners) {
        l.highlight(lighter);
      }
    } catch (Exception e) {
      ALog.logDebug(e, "Something wrong during notifing listener");
    }
    return;
  }
  /**
   * As in fireHighlight, a listener that throws stops the remaining ones from being called.
   */
  private static void fireClear(DbObjectHighlighter lighter) {
    try {
      for (HighlightListener l : listeners) {
        l.clear(lighter);
      }
    } catch (Exception e) {
      ALog.logDebug(e, "Something wrong during notifing listener");
    }
    return;
  }

  // There could be multiple highlight objects that need to be drawn.
  // And there could be a rescale, requiring a recalculation. This
  // little class keeps all of that together and paints the overlay
  // when it can.
  protected class Renderer
    implements Runnable {

    // Internal states that keep track of saved image and transformation.
    BufferedImage mImg = null;
    /**
     * Copy of the canvas transform taken when rendering began; isUpToDate compares it with the
     * current one.
     */
    DesignCanvas2D.XForm mXForm = null;
    /**
     * Handle of the background process, used to check liveness and to interrupt it.
     */
    DesignView2D.BgProc mBgProc = null;

    /**
     * Starts rendering as soon as the Renderer is built, so constructing one is what begins a
     * redraw.
     */
    public Renderer() {
      mBgProc = mView.runBackgroundProc("Rendering highlights " + this,
                                        this);
    }

    public boolean isAlive() {
      return mView.isAlive(mBgProc);
    }

    public void interrupt() {
      mView.interrupt(mBgProc);
    }

    public boolean isUpToDate() {
      Dimension canvasSize = mView.getCanvas().getSize();
      // True only for an image that exists and matches the canvas width, height and transform; any
      // change to size or transform makes it stale.
      return ((mImg != null) &&
              (AUtil.equals(mImg.getWidth(), canvasSize.width)) &&
              (AUtil.equals(mImg.getHeight(), canvasSize.height)) &&
              (AUtil.equals(mXForm, mView.getCanvas().getXForm())));
    }

    public void paintOverlay(java.util.Optional<Graphics> optGraphics) {
      // Re-posts itself to the event thread, since Swing drawing belongs there; run calls this
      // method from the background process.
      if (!EventQueue.isDispatchThread()) {
        EventQueue.invokeLater(() -> {
            paintOverlay(optGraphics);
          });
        return;
      }

      // With no graphics given, the overlay's own graphics are fetched, and they are disposed
      // after drawing because this method created them.
      Graphics graphics = optGraphics.orElseGet(() -> (mOverlay == null) ? null : mOverlay.getGraphics());
      // An interrupted thread, a disposed overlay or a stale image leaves the overlay as it is.
      if (Thread.currentThread().isInterrupted() ||
          (graphics == null) ||
          (!isUpToDate())) { return; }

      // The image is drawn one pixel right and down from the overlay's origin.
      int offset = 1;
      graphics.drawImage(mImg, offset, offset, null);
      if (!optGraphics.isPresent()) {
        graphics.dispose();
      }
    }

    @Override public void run() {
        // Get a current image of the design view.
      DesignCanvas2D canvas = mView.getCanvas();
      Dimension dim = canvas.getSize();
      // Copied so that later canvas changes show up as a mismatch in isUpToDate instead of
      // altering the saved transform.
      mXForm = canvas.getXForm().copy();

        // Create a screen compatible image of the canvas size on
        // which to render.
      mImg = canvas.getGraphicsConfiguration().createCompatibleImage(dim.width, dim.height, Transparency.TRANSLUCENT);

        // Get the main graphics.
      Graphics graphics = mImg.getGraphics();
      // If the image graphics cannot draw 2D, rendering stops and no image is painted; the log
      // line appears once per highlighter.
      if (!(graphics instanceof Graphics2D)) {
        if (!mInvalidGraphicsErrorLogged) {
          ALog.logDebug("DbObjectHighlighter error: Image Graphics not Graphics2D.");
          mInvalidGraphicsErrorLogged = true; }
        assert(false);
        return;
      }
      Graphics2D g = (Graphics2D)graphics;

      // Undo the canvas scale, for high resolution monitors.
      Point2D.Double scale = canvas.getScale(null);
      // Dividing by the canvas scale cancels the scale a high-resolution screen applies; a scale
      // of 2 becomes 0.5.
      g.scale(1D/scale.getX(), 1D/scale.getY());

      // Every highlight is composited at half opacity, so overlapping highlights and the design
      // under them stay visible.
      AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                     0.5f);
      g.setComposite(ac);

      // The sets are read here on the background thread while the event thread may change them. A
      // ConcurrentModificationException ends this render without painting, and the change's own
      // rerender starts another one.
      try {
        // Draw the highlight geometries.
        for (APair<DevicePath, AGeom> hGeom : mHierGeoms) {
          // Interrupt checks between entries let a discarded renderer quit early.
          if (Thread.currentThread().isInterrupted()) { return; }
          g.setPaint(HIGHLIGHT_GRADIENT);
          APolygon p = hGeom.second.toPoly();
          APath contour = p.toPath();
          // Each geometry becomes its polygon outline, a path whose width is
          // mXForm.getWorldLength(5) under the saved transform.
          long w = mXForm.getWorldLength(5);
          contour.setWidth(w);
          DesignCanvas2D.drawGeom(g, mXForm, contour, hGeom.first.getTransform(), Color.yellow);
        }

      // Draw the highlight objects.
        for (HierInst<DbObject> hobj : mHierObjs) {

          if (Thread.currentThread().isInterrupted()) { return; }
          drawHighlightObject(hobj, g, mXForm);
        }
      } catch (ConcurrentModificationException cme) {
        return;
      }

      // Paints with the overlay's own graphics, since no paint call is in progress here.
      if (!Thread.currentThread().isInterrupted()) { paintOverlay(java.util.Optional.empty()); }
    }
  }
}
