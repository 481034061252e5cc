/*
 * Runs an interactive editor for a single-layer route between two pins. startRoute builds one
 * Segment, and its constructor asks a PrettyRouter for up to SUGGEST_ROUTE_COUNT potential paths,
 * keeping the first as the proposed route. IGROverlay darkens the view except where potential
 * paths lie, then draws each segment's proposed route and the tack handles between segments.
 * Dragging a segment or a tack and releasing near a potential-path vertex replaces the dragged
 * segments with two new segments joined by a tack point added to the router. Routers are cached
 * per device path and layer, and are released when the IGRMode is removed; Save Wire hands every
 * segment's route information to the router, then restores the view mode that was active before.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AColor;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AMutableReference;
import com.velvevik.acl.APair;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.automation.router.PrettyRouter;
import com.velvevik.orbit.automation.router.SingleLayerRouter;
import com.velvevik.orbit.automation.router.Topstacle;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.route_edit.EditRouteMode;
import com.velvevik.orbit.ui.route_edit.RoutingOverlay;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Shared state is the ordered mSegments chain, where each segment's end Topstacle is the next
 * segment's start. Every edit below (remove tack, end drag) keeps that chain intact.
 */
public class InteractiveGuidedRouter implements EditRouteMode.SubMode {
  /*
   *  This mode allows the user to interact with the endpoints of a proposed route.
   *
   *  Basic operation.  Initialize suggestion engine with obstacle context.
   *  Specify start/end points (with layer).
   *  Specify other wire request params (min width, clearance, etc)
   */

  protected int SUGGEST_ROUTE_COUNT = 50;

  // some structure is needed...
  public static class TwoPoints extends APair<Point, Point> {
    public TwoPoints(APair<Point, Point> src) { super(src); }
    public TwoPoints(Point first, Point second) { super(first, second); }
  };
  /**
   * Carries the outer ends of a draggable span: first is where it starts and second is where it
   * ends.
   */
  public static class TwoAPoints2D extends APair<APoint2D, APoint2D> {
    public TwoAPoints2D(APair<APoint2D, APoint2D> src) { super(src); }
    public TwoAPoints2D(APoint2D first, APoint2D second) { super(first, second); }
  };

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  protected EditRouteMode mParent;

  /**
   * getRouter re-points this field when a cached router is reused from a different view.
   */
  protected DesignView2D mView = null;
  /**
   * Written in IGRMode.installMode and used by mCancelRoute to return to the launching mode.
   */
  protected DesignView2D.ViewMode mPriorViewMode = null; // capture mode that has launched this one

  protected PrettyRouter mRouter = null;

  /**
   * Ordered from the start pin to the end pin. isFirstSegment and isLastSegment use this order to
   * tell pin ends, which get no tack, from interior tack ends.
   */
  protected LinkedList<Segment> mSegments = new LinkedList<Segment>();

  // Some overlay objects...
  protected Point mRoutingCursorLoc = null;
  protected IGROverlay mOverlay = null;

  /**
   * When true, every suggested path repaints the overlay and then sleeps 500 ms, and
   * paintComponent fills each path with a colour from COLORS.
   */
  protected boolean mAnimatePotentialPaths = false;

  //----------------------------------------------------------------------------
  //-- IGR Model Classes
  //----------------------------------------------------------------------------

  // -- a class to hide the method of access to the routers in progress
  protected static class Key extends APair<DevicePath, Layer> {
    public Key(APair<DevicePath, Layer> src) { super(src); }
    public Key(DevicePath first, Layer second) { super(first, second); }
  }

  /**
   * Static cache shared by all views, holding at most one router per (device path, layer) key.
   */
  protected static HashMap<Key, InteractiveGuidedRouter> mRouters = new HashMap<Key, InteractiveGuidedRouter>();
  /**
   * Returns the cached router for path and layer, and creates and stores one only when create is
   * true; otherwise it returns null when none exists. A reused router is switched to the caller's
   * view.
   */
  public static InteractiveGuidedRouter getRouter(DesignView2D view, DevicePath path, Layer layer, boolean create) {
    Key key = new Key(path, layer);
    InteractiveGuidedRouter r = mRouters.get(key);
    if (r == null && create) {
      r = new InteractiveGuidedRouter(view, path, layer);
      mRouters.put(key, r);
    } else if (r != null && r.mView != view)
      r.mView = view;
    return r;
  }
  public static void releaseRouter(InteractiveGuidedRouter router) {
    // Rebuilds the key from the parent path and layer that the constructor gave mRouter, so it
    // names the same entry getRouter stored.
    Key key = new Key(router.mRouter.getParent(), router.mRouter.getLayer());
    mRouters.remove(key);
  }

  //----------------------------------------------------------------------------

  public InteractiveGuidedRouter(DesignView2D view, DevicePath path, Layer layer) {
    // The PrettyRouter is looked up by the template of the path's last device together with the
    // layer.
    mRouter  = PrettyRouter.getPrettyRouter(path.getLast().getTemplate(), layer, true);
    mView   = view;

    mRouter.setDB(layer.getDb());
    mRouter.setParent(path);
    mRouter.setLayer(layer);

    // Obstacles for this path and layer must be loaded before any Segment is built, because each
    // Segment constructor immediately calls suggestRoutes on this router.
    ArrayList<Topstacle> obstacles = new ArrayList<Topstacle>();
    RouterInterface.extractObstacles(obstacles, path, layer);
    mRouter.setObstacles(obstacles);

    mRouter.debugView();
  }

  //----------------------------------------------------------------------------
  //------------------------------------------------------------------------------
  //-- SubMode interface needed for installation into an EditRouteMode

  @Override
  public boolean install(EditRouteMode erm) {
    // Only records the parent. getContextMenu later casts it to IGRMode, so this submode must be
    // installed into an IGRMode.
    mParent = erm;
    return true;
  }

  @Override
  public void uninstall() { }

  @Override
  public LinkedList<Component> getContextMenu(Point loc) {
    LinkedList<Component> items = new LinkedList<Component>();
    DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
    APoint2D worldCursorLoc = xform.getWorldPt(loc);
    APair<Draggable, Point> item = ((IGRMode) mParent).getIGROverlay().getPickupItem(xform, worldCursorLoc);
    if (item != null && item.first instanceof Tack) {
      items.add(new JMenuItem(new RemoveTackAction((Tack) item.first)));
    }
    items.add(new JMenuItem(mCommitWire));
    items.add(new JMenuItem(mCancelRoute));

    return items;
  }

  // Implement the "remove tack" action:
  protected class RemoveTackAction extends AbstractAction {
    protected Tack mTack;
    /** Construct the action for the given tack. */
    public RemoveTackAction(Tack tack) {
      super("Remove tack");
      mTack = tack;
    }
    /** Replaces the two segments around the tack with a single segment. */
    public void actionPerformed(ActionEvent e) {
      // The tack's second segment is expected at idx + 1, since the two segments it joins are
      // neighbours in the chain.
      int idx = mSegments.indexOf(mTack.mTackSegs.first);
      if (idx < 0) {
        ALog.logError("Error removing tack.");
        assert false;  // this is an oops!
        return;
      }
      // Editing the segment list... remove two segments and add one.
      SingleLayerRouter.RouteInformation from = mTack.getFirstSegment().getRouteInformation();
      Topstacle to = mTack.getSecondSegment().getTo();

      // Removing at idx twice drops both neighbours, because the list shifts down after the first
      // removal. For example, with [A, B, C] and a tack between B and C, idx is 1; two removals
      // leave [A], and the merged segment is inserted at 1.
      mSegments.remove(idx);
      mSegments.remove(idx);

      // Unregisters the tack point from the router, as endDrag had added it with addTackPoint.
      mRouter.removeTackPoint(mTack.mTackItem);

      // The merged segment keeps the first segment's width and clearance, and its constructor
      // starts a fresh route search.
      Segment s = new Segment(from.getFrom(), to, from.getWidth(), from.getClear());
      mSegments.add(idx, s);
    }
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  // Radius of the circle enclosing the bounds of the shape.
  public static int radius(Shape s) {
    // The cast binds to the hypot result before the integer division. The 9x9 route cursor gives
    // hypot 12.73, which becomes 12, so the radius is 6 pixels; this is the pickup radius.
    java.awt.Rectangle b = s.getBounds();
    return (int)Math.hypot((double)b.width, (double)b.height) / 2;
  }

  /** Common function for editing objects. */
  protected interface Draggable {
    /**
     * A segment or a tack the user can drag. getEndPoints gives the outer span used for the drag
     * preview, getSegments the segments replaced on drop, and getTacks the router tack points
     * removed on drop.
     */
    TwoAPoints2D getEndPoints();
    IterableIterator<Segment> getSegments();
    IterableIterator<Topstacle> getTacks();
    boolean contains(Segment seg);
    boolean contains(Topstacle tack);
  }

  /** Editing subclass that accepts a single segment. */
  protected class Segment implements Draggable {
    protected SingleLayerRouter.RouteInformation mRouteInfo = null;
    protected LinkedList<APath> mPotentialPaths = new LinkedList<APath>(); // to be displayed
    protected APath mProposedRoute = null;

    /**
     * The pin exit length is fixed at zero. update() runs at once, so mRouter must already hold
     * its obstacles.
     */
    public Segment(Topstacle from, Topstacle to, long width, long clear) {
      mRouteInfo = new SingleLayerRouter.RouteInformation();
      mRouteInfo.setFrom(from);
      mRouteInfo.setTo(to);
      mRouteInfo.setWidth(width);
      mRouteInfo.setClear(clear);
      mRouteInfo.setPinExitLength(0L);

      update();
    }

    public SingleLayerRouter.RouteInformation getRouteInformation() { return mRouteInfo; }
    public Iterable<APath> getPotentialPaths() { return mPotentialPaths; }
    public APath getProposedRoute() { return mProposedRoute; }

    public Topstacle getFrom() { return mRouteInfo.getFrom(); }
    public Topstacle getTo() { return mRouteInfo.getTo(); }
    public APoint2D getFromPt() { return mRouteInfo.getFrom().getPoint(); }
    public APoint2D getToPt() { return mRouteInfo.getTo().getPoint(); }

    /**
     * Returns null when there are no potential paths. It also returns null as soon as any single
     * path reports no distance, rather than skipping that path.
     */
    public ALine getClosestPoint(APoint2D from) {
      ALine closest = null;
      for (APath path:mPotentialPaths) {
        // -- distance from the point to the center line of the potential path:
        ALine l = path.distanceToCenterLine(from);
        if (l == null)
          return null;
        if (closest == null || l.getLength() < closest.getLength())
          closest = l;
      }
      return closest;
    }

    /**
     * Scans every vertex of every potential path. It returns null when there are no paths or no
     * points; dist starts at 0 but is only compared once closest is set.
     */
    public APoint2D getClosestVertex(APoint2D from) {
      APoint2D closest = null;
      long dist = 0L;
      for (APath path:mPotentialPaths) {
        for (APoint2D pt:path.getPoints()) {
          long d = from.distance(pt);
          if (closest == null || d < dist) {
            closest = pt;
            dist = d;
          }
        }
      }
      return closest;
    }

    /**
     * Null until the listener has received at least one suggestion.
     */
    public ALine getClosestPreferredRoutePoint(APoint2D from) {
      if (mProposedRoute == null) {
        return null;
      }
      return mProposedRoute.distanceToCenterLine(from);
    }

    /**
     * Clears earlier results before searching, so the listener rebuilds both the potential paths
     * and the proposed route from scratch.
     */
    protected void update() {
      mProposedRoute = null;
      mPotentialPaths.clear();
      mRouter.suggestRoutes(mRouteInfo, mPotentialPathListener);
    }

    /**
     * Called once per suggested path. Returning false stops the search: when the 50th path is
     * added, the size is 50, which is not below SUGGEST_ROUTE_COUNT, so the search ends.
     */
    protected SingleLayerRouter.PotentialPathListener mPotentialPathListener = new SingleLayerRouter.PotentialPathListener() {
      @Override
      public boolean notifyPotentialPath(APath path) {
        mPotentialPaths.add(path);    // just store 'em for now.
        if (mProposedRoute == null) { // the route is the first one that comes though
          // A copy is taken so that setting the wire width does not alter the stored potential
          // path.
          mProposedRoute = path.copy();
          mProposedRoute.setWidth(mRouteInfo.getWidth());
        }
        if (mParent != null) {
          if (!mAnimatePotentialPaths)
            mParent.repaintView();
          else {
            mParent.repaintOverlay(true);
            try {
              // Sleeps on the thread that delivers suggestions, so each path stays visible long
              // enough to be seen.
              Thread.sleep(500);
            } catch(InterruptedException ei) {
            }
          }
        }
        return (mPotentialPaths.size() < SUGGEST_ROUTE_COUNT);
      }
    };

    @Override
    public boolean contains(Segment s) { return s == this; }
    @Override
    public boolean contains(Topstacle t) { return false; }
    @Override
    public String toString() { return String.format("%s from %s to %s", super.toString(), getFromPt(), getToPt()); }
    @Override
    public TwoAPoints2D getEndPoints() { return new TwoAPoints2D(getFromPt(), getToPt()); }
    @Override
    public IterableIterator<Segment> getSegments() {
      return new ASingletonItr<Segment>(this);
    }
    @Override
    public IterableIterator<Topstacle> getTacks() { return AEmptyItr.<Topstacle>create(); }
  }

  /**
   * Both checks compare by identity against the list ends; an empty list makes both false.
   */
  protected boolean isFirstSegment(Segment s) { return !mSegments.isEmpty() && mSegments.get(0) == s; }
  protected boolean isLastSegment(Segment s)  { int c = mSegments.size(); return c > 0 && mSegments.get(c - 1) == s; }

  protected ALine getClosestPathPoint(APoint2D from) { return getClosestPathPoint(from, null); }
  /**
   * Picks the segment whose potential paths come closest to the point. A null from any segment
   * aborts with null, but that segment is still recorded in closestSeg.
   */
  protected ALine getClosestPathPoint(APoint2D from, AMutableReference<Segment> closestSeg) {
    ALine closest = null;
    for (Segment seg : mSegments) {
      ALine l = seg.getClosestPoint(from);
      if (l == null) {
        if (closestSeg != null)
          closestSeg.set(seg);
        return null;
      }
      if (closest == null || l.getLength() < closest.getLength()) {
        if (closestSeg != null)
          closestSeg.set(seg);
        closest = l;
      }
    }
    return closest;
  }

  /**
   * Finds the nearest potential-path vertex over all segments. Drags use it to snap both the
   * cursor and the drop point onto a suggested path.
   */
  protected APoint2D getClosestPathVertex(APoint2D from) {
    APoint2D closest = null;
    long dist = 0L;
    for (Segment seg : mSegments) {
      APoint2D pt = seg.getClosestVertex(from);
      long d = from.distance(pt);
      if (closest == null || d < dist) {
        closest = pt;
        dist = d;
      }
    }
    return closest;
  }

  protected ALine getClosestPreferredRoutePoint(APoint2D from) { return getClosestPreferredRoutePoint(from, null); }
  /**
   * Works like getClosestPathPoint but measures against proposed routes. With a non-empty list,
   * closestSeg is always set, because the first segment either aborts or becomes the first
   * closest.
   */
  protected ALine getClosestPreferredRoutePoint(APoint2D from, AMutableReference<Segment> closestSeg) {
    ALine closest = null;
    for (Segment seg : mSegments) {
      ALine l = seg.getClosestPreferredRoutePoint(from);
      if (l == null) {
        if (closestSeg != null)
          closestSeg.set(seg);
        return null;
      }
      if (closest == null || l.getLength() < closest.getLength()) {
        if (closestSeg != null)
          closestSeg.set(seg);
        closest = l;
      }
    }
    return closest;
  }

  /** The user handles (at the tack points) to change the path of the proposed route wire. */
  protected class Tack implements Draggable {
    /**
     * mTackItem is the Topstacle shared by the two segments in mTackSegs: the end of the first
     * segment and the start of the second.
     */
    protected Topstacle mTackItem;
    protected APair<Segment, Segment> mTackSegs = null;
    public Tack(Topstacle tackItem, Segment seg1, Segment seg2) { mTackItem = tackItem; mTackSegs = new APair<Segment,Segment>(seg1, seg2); }
    /**
     * With firstSeg true, seg lies before the tack and the next segment is its partner; otherwise
     * seg lies after the tack and the previous segment is its partner. Callers must ensure that
     * neighbour exists, which getPickupItem does by checking isFirstSegment and isLastSegment.
     */
    public Tack(Segment seg, boolean firstSeg) {
      if (firstSeg) {
        int idx1 = mSegments.indexOf(seg);
        Segment seg2 = mSegments.get(idx1 + 1);
        mTackSegs = new APair<Segment,Segment>(seg, seg2);
        mTackItem = seg.getTo();
      } else {
        int idx2 = mSegments.indexOf(seg);
        Segment seg1 = mSegments.get(idx2 - 1);
        mTackSegs = new APair<Segment,Segment>(seg1, seg);
        mTackItem = seg.getFrom();
      }
    }
    public Topstacle getTackItem() { return mTackItem; }
    public Segment getFirstSegment() { return mTackSegs.first; }
    public Segment getSecondSegment() { return mTackSegs.second; }
    @Override
    public boolean contains(Segment s) { return mTackSegs.first == s || mTackSegs.second == s; }
    @Override
    public boolean contains(Topstacle t) { return mTackItem == t; }

    @Override
    public TwoAPoints2D getEndPoints() { return new TwoAPoints2D(getFirstSegment().getFromPt(), getSecondSegment().getToPt()); }
    @Override
    public IterableIterator<Segment> getSegments() { return new AIterableItr<Segment>(new Segment[]{mTackSegs.first, mTackSegs.second}); }
    @Override
    public IterableIterator<Topstacle> getTacks() { return new ASingletonItr<Topstacle>(mTackItem); }
  }

  //----------------------------------------------------------------------------
  //-- IGR Mode
  //----------------------------------------------------------------------------

  // Mandatory Step 1 for the IGR Submode system: create a concrete specialization class.
  protected class IGRMode extends EditRouteMode {
    @Override
    public void installMode(DesignView2D view) {
      // Reads the prior mode before the base install runs; mCancelRoute later restores it.
      mPriorViewMode = view.getPriorMode();
      super.installMode(view);
    }

    @Override
    protected RoutingOverlay createOverlay(NamedGrid grid) {
      return new IGROverlay(this, grid);
    }

    @Override
    protected void removingMode() {
      // Dropping the cached router means a later getRouter with create builds a new one and
      // extracts obstacles again.
      super.removingMode();
      releaseRouter(InteractiveGuidedRouter.this);
    }

    public InteractiveGuidedRouter getOwner() { return InteractiveGuidedRouter.this; }
    protected void createOptionsDisplay() { /* do nothing */ }
    @Override
    protected void concatMenuItems(JPopupMenu menu, Collection<Component> items) {
      // Insert at the head.... FIXME: merge alpha sorted menu items.
      int idx = 0;
      for (Component c : items) {
        menu.insert(c, idx++);
      }
      menu.insert(new JSeparator(), idx++);
    }

    /**
     * The cast holds because createOverlay always returns an IGROverlay.
     */
    public IGROverlay getIGROverlay() { return (IGROverlay) mRoutingOverLay; }
  };

  // Mandatory Step 2 for the IGR Submode system: Create the overlay class.

  protected class IGROverlay extends RoutingOverlay {
    /**
     * A non-null value means a drag is in progress; inDrag and the drag highlighting all test this
     * field.
     */
    protected Draggable mDragItem = null;

    protected IGRKeyListener mIGRKeyListener = new IGRKeyListener();
    /**
     * A single adapter serves as both the mouse listener and the motion listener.
     */
    protected IGRMouseAdapter mIGRMouseListener = new IGRMouseAdapter();

    public IGROverlay(EditRouteMode erm, NamedGrid grid) {
      super(erm, grid);
      // Widens the erase rectangle to cover both cursor shapes: the route square spans -4 to 4,
      // the tack diamond -5 to 5, so the union is (-5, -5, 10, 10).
      CURSOR_BOUNDS.add(CURSOR_SHAPE_TACK.getBounds());
    }

    @Override
    public void addNotify() {
      super.addNotify();
      // The key listener lives exactly as long as the overlay is attached, so Escape aborts drags
      // only while the overlay is shown.
      mView.getCanvas().addKeyListener(mIGRKeyListener);
    }

    @Override
    public void removeNotify() {
      mView.getCanvas().removeKeyListener(mIGRKeyListener);
      super.removeNotify();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      if (!(graphics instanceof Graphics2D)) {
        assert (false);
        return;
      }
      Graphics2D g = (Graphics2D)graphics;
      DesignCanvas2D.prepareGraphics(g);

      DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
      Color oldColor = g.getColor();
      // Starts from the whole overlay and subtracts each potential path, so the fill below dims
      // everything except the suggested corridors.
      Area area = new Area(getBounds());

      for (Segment seg:mSegments) {
        for (APath geom:seg.getPotentialPaths()) {
          Shape screenPath = xform.getScreenShape(geom);
          area.subtract(new Area(screenPath));
        }
      }
      g.setColor(AColor.withAlpha(Color.BLACK, 0xC0));
      g.fill(area);
      if (mAnimatePotentialPaths) {
        // --- Mark all of the potential paths by coloring them.
        int i = 0;
        for (Segment seg:mSegments) {
          for (APath geom:seg.getPotentialPaths()) {
            Shape screenPath = xform.getScreenShape(geom);
            // The pre-increment makes the first path PINK (index 1); colours cycle every 8 paths,
            // so the ninth path gets 9 % 8 = 1, PINK again.
            g.setColor(COLORS[(++i)%COLORS.length]);
            g.fill(screenPath); //!< @5 ideally we would merge these into a single area, like what's done for the obstacle field.
          }
        }
      }
      for (Segment seg:mSegments) {
        // --- Mark the preferred route.
        APath path = seg.getProposedRoute();
        Shape screenPath = xform.getScreenShape(path);
        // Segments being dragged are drawn at low alpha so the user can see the drag preview over
        // them.
        if (isDragSegment(seg))
          g.setColor(AColor.withAlpha(COLOR_PROPOSED_ROUTE, 0x55));
        else
          g.setColor(COLOR_PROPOSED_ROUTE);
        g.fill(screenPath);

        // Tacks are drawn only at interior ends. Each tack is therefore painted twice, once as one
        // segment's end and once as the next segment's start, at the same point.
        if (!isFirstSegment(seg)) {
          APoint2D p1 = seg.getFromPt();
          paintTack(g, xform.getScreenPt(p1), isDragTack(p1));
        }
        if (!isLastSegment(seg)) {
          APoint2D p2 = seg.getToPt();
          paintTack(g, xform.getScreenPt(p2), isDragTack(p2));
        }
      }

      // --- Finally repaint the cursor / update tip
      if (mRoutingCursorLoc != null) {
        Point p = mRoutingCursorLoc;
        // Clearing the stored location first makes equalPoint see a change, so paintRoutingCursor
        // redraws after a full repaint and skips erasing.
        mRoutingCursorLoc = null;
        Draggable d = mDragItem;
        // When no drag is active, the cursor shape follows whatever lies under the pointer.
        if (d == null) {
          APair<Draggable, Point> pu = getPickupItem(xform, xform.getWorldPt(p));
          if (pu != null)
            d = pu.first;
        }
        paintRoutingCursor(g, p, d);
      }
      g.setColor(oldColor);
    }

    @Override
    protected MouseListener getMouseListener() { return mIGRMouseListener; }

    @Override
    protected MouseMotionListener getMouseMotionListener() { return mIGRMouseListener; }

    protected class IGRKeyListener extends KeyAdapter {
      @Override
      public void keyPressed(KeyEvent e) {
        // Escape is ignored unless a drag is active.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE && inDrag()) {
          abortDrag();
        }
      }
    }

    protected class IGRMouseAdapter extends MouseAdapter {
      @Override
      public void mouseMoved(MouseEvent e) {
        updateMouseCursor(e.getX(), e.getY());
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        updateMouseCursor(e.getX(), e.getY());
      }

      @Override
      public void mousePressed(MouseEvent e) {
        // Only a plain left-button press can start a drag.
        if (e.isPopupTrigger())
          return;
        if (e.getButton() != MouseEvent.BUTTON1)
          return;
        startDrag(e.getX(), e.getY());
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1)
          return;
        endDrag(e.getX(), e.getY());
      }
    }

    // -- Mouse drag support code.
    final Shape CURSOR_SHAPE_ROUTE = new Rectangle(-4, -4, 9, 9); // @4 draw this like an arrow
    /**
     * A diamond used as the cursor over tacks, one pixel larger in each direction than TACK_SHAPE.
     */
    final Shape CURSOR_SHAPE_TACK = new Polygon(new int[]{0, 5, 0, -5}, new int[]{-5, 0, 5, 0}, 4);
    final Shape TACK_SHAPE = new Polygon(new int[]{0, 4, 0, -4}, new int[]{-4, 0, 4, 0}, 4);
    Rectangle CURSOR_BOUNDS = CURSOR_SHAPE_ROUTE.getBounds();

    /**
     * During a drag, the marker snaps to the nearest potential-path vertex and the preview is
     * drawn. Otherwise the marker jumps to the pickup point, and the hand cursor appears only
     * within 6 pixels of it.
     */
    protected void updateMouseCursor(int x, int y) {
      if (mSegments.isEmpty())
        return;
      DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
      Point cursorLoc = new Point(x, y);
      APoint2D worldCursorLoc = xform.getWorldPt(cursorLoc);
      if (inDrag()) {
        APoint2D snap = getClosestPathVertex(worldCursorLoc);
        cursorLoc = xform.getScreenPt(snap);
        paintRoutingCursor(null, cursorLoc, mDragItem);
      } else {
        APair<Draggable, Point> pickup = getPickupItem(xform, worldCursorLoc);
        if (pickup != null)
          paintRoutingCursor(null, pickup.second, pickup.first);
        // For example, a pickup point 10 pixels away still gets the marker but keeps the default
        // cursor, because 10 is more than 6.
        if (pickup == null || cursorLoc.distance(pickup.second) > radius(CURSOR_SHAPE_ROUTE))
          setCursor(null);
        else
          setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
    }

    /** Check to see if the mouse cursor is near a draggable path, and grab it. */
    protected void startDrag(int x, int y) {
      // A drag starts only when the press is within the 6-pixel radius of a pickup point; any
      // other press leaves mDragItem null.
      if (mSegments.isEmpty())
        return;
      DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
      Point cursorLoc = new Point(x, y);
      APoint2D worldCursorLoc = xform.getWorldPt(cursorLoc);
      APair<Draggable, Point> pickupPoint = getPickupItem(xform, worldCursorLoc);
      if (pickupPoint != null && cursorLoc.distance(pickupPoint.second) <= radius(CURSOR_SHAPE_ROUTE)) {
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        mDragItem = pickupPoint.first;
      }
    }

    /** Cancel the current drag and restore the cursor. */
    protected void abortDrag() {
      if (!inDrag())
        return;

      mDragItem = null;
      mParent.repaintOverlay(true);

      // With no event to read from, the pointer position is taken from the screen and converted to
      // canvas coordinates to refresh the cursor.
      Point mouseLoc = MouseInfo.getPointerInfo().getLocation();
      SwingUtilities.convertPointFromScreen(mouseLoc, mView.getCanvas());
      updateMouseCursor(mouseLoc.x, mouseLoc.y);
    }

    protected void endDrag(int x, int y) {
      // Dropping onto one of the dragged item's own outer ends changes nothing. Any other snapped
      // vertex becomes a new tack.
      if (!inDrag())
        return;
      DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
      Point cursorLoc = new Point(x, y);
      APoint2D worldCursorLoc = xform.getWorldPt(cursorLoc);
      APoint2D tackAt = getClosestPathVertex(worldCursorLoc);
      if (tackAt != null) {
        TwoAPoints2D endPoints = mDragItem.getEndPoints();
        if (tackAt.equals(endPoints.first) || tackAt.equals(endPoints.second)) {
          // @7 Just snap back to the released point... (maybe not).
        } else {
          // --- Delete the containers for the route points, retain the info members and run the routes.
          SingleLayerRouter.RouteInformation from = mDragItem.getSegments().next().getRouteInformation();
          SingleLayerRouter.RouteInformation to = from;
          int startIdx = -1;
          for (Segment s:mDragItem.getSegments()) {
            if (s.getRouteInformation() != to)
              to = s.getRouteInformation();
            // The index is looked up again for each segment. Because the dragged segments are
            // adjacent, the second one shifts into startIdx after the first is removed. Example:
            // dragging the tack in [A, B, C] between A and B removes A and B, leaving [C], then
            // inserts s1 at 0 and s2 at 1.
            int idx = mSegments.indexOf(s);
            if (startIdx < 0) {
              startIdx = idx;
            }
            mSegments.remove(idx);  // --- eliminate the donut.
          }
          // --- get rid of the old tack points before reseting segements.
          for (Topstacle t : mDragItem.getTacks()) {
            mRouter.removeTackPoint(t);
          }

          // --- Re-constitute the endpoints
          Topstacle tack = mRouter.addTackPoint(tackAt);
          // need a new RI for to & from with the tap point as an endpoint.
          //!< @5 add pin exit by finding a loose point on the segment points.
          Segment s1 = new Segment(from.getFrom(), tack, from.getWidth(), from.getClear());
          mSegments.add(startIdx, s1);

          Segment s2 = new Segment(tack, to.getTo(), to.getWidth(), to.getClear());
          mSegments.add(startIdx+1, s2);
        }
      }
      // @7 re-cursor to the new position.
      setCursor(null);
      // The drag state is cleared before the cursor is refreshed, so updateMouseCursor takes its
      // non-drag branch.
      mDragItem = null;
      updateMouseCursor(x, y);
    }

    protected boolean inDrag() { return mDragItem != null; }

    protected boolean isDragSegment(Segment s) { return mDragItem != null && mDragItem.contains(s); }
    protected boolean isDragTack(Topstacle t) { return mDragItem != null && mDragItem.contains(t); }
    /**
     * Compares by position because paintComponent has only segment end points, not Topstacles;
     * only a Tack drag can match.
     */
    protected boolean isDragTack(APoint2D p) {
      if (mDragItem instanceof Tack) {
        Tack t = (Tack) mDragItem;
        APoint2D pt = t.getTackItem().getPoint();
        if (pt.equals(p))
          return true;
      }
      return false;
    }

    /**
     * First finds the nearest proposed-route point and accepts it only within 18 screen pixels.
     * When no proposed route exists, a zero-length line at the cursor is used, so the cursor
     * itself is picked. An interior end within 8 screen pixels then turns the pickup into a Tack.
     */
    protected APair<Draggable, Point> getPickupItem(DesignCanvas2D.XForm xform, APoint2D worldCursorLoc) {
      //-- Judge distance to the segment wrt the view
      Point closestPoint = null;

      // -- search for the closest valid route
      AMutableReference<Segment> segRef = new AMutableReference<Segment>();
      ALine l = getClosestPreferredRoutePoint(worldCursorLoc, segRef);
      Segment seg = segRef.get();
      if (l == null)
        l = new ALine(worldCursorLoc, worldCursorLoc);

      long d = l.getLength();
      int screenDist = xform.getScreenLength(d);

      //-- pick up this point only if it is near.
      if (screenDist < 18) {
        APoint2D pointOnPath = l.getP1();
        closestPoint = xform.getScreenPt(pointOnPath);
      }

      // nothing close, outside of the bounds
      if (closestPoint == null)
        return null;

      // --- create a pick-up object with a point, holding either a segment or tack designation.
      Tack t = null;
      long wThreshold = xform.getWorldLength(8);
      if (!isFirstSegment(seg)) {
        APoint2D pt = seg.getFromPt();
        long dist = pt.distance(worldCursorLoc);
        if (dist < wThreshold){
          d = dist;
          closestPoint = xform.getScreenPt(pt);
          t = new Tack(seg, false);
        }
      }
      if (!isLastSegment(seg)) {
        APoint2D pt = seg.getToPt();
        long away = pt.distance(worldCursorLoc);
        // The away < d test lets the end tack win over the start tack when it is nearer: after a
        // start match, d holds that start distance.
        if (away < wThreshold || away < d){
          d = away;
          closestPoint = xform.getScreenPt(pt);
          t = new Tack(seg, true);
        }
      }
      return new APair<Draggable,Point>((t != null) ? t : seg, closestPoint);
    }

    /**
     * Skips the work when the location has not changed. It draws with the given graphics, or with
     * its own, which it then disposes. It erases the old marker, together with the drag span ends,
     * by repainting that rectangle, then draws the new marker and, during a drag, orange lines
     * from the span start through the cursor to the span end.
     */
    public void paintRoutingCursor(Graphics2D g, Point newLoc, Draggable dragItem) {
      if (equalPoint(mRoutingCursorLoc, newLoc))
        return;

      Graphics2D g2 = (g != null) ? g : (Graphics2D)getGraphics();
      DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
      TwoAPoints2D changeEnds = (dragItem == null) ? null : dragItem.getEndPoints();
      Point start = (changeEnds == null) ? null : xform.getScreenPt(changeEnds.first);
      Point end = (changeEnds == null) ? null : xform.getScreenPt(changeEnds.second);

      // --- Erase the old (or all) routing cursor.
      if (mRoutingCursorLoc != null) {
        Rectangle b = new Rectangle(CURSOR_BOUNDS);
        // The extra pixel covers the outline stroke, which draw() places on the right and bottom
        // edges of the bounds.
        b.width++;
        b.height++;
        b.translate(mRoutingCursorLoc.x, mRoutingCursorLoc.y);
        if (changeEnds != null) {
          b.add(start);
          b.add(end);
        }
        repaint(b);
      }

      if (newLoc != null) {
        // @6 Add a snap to grid.
        Shape shape = (dragItem instanceof Tack) ? CURSOR_SHAPE_TACK : CURSOR_SHAPE_ROUTE;

        g2.setColor(COLOR_MARKER_CENTER);
        AffineTransform oldXform = g2.getTransform();
        g2.translate(newLoc.x, newLoc.y);
        g2.fill(shape);
        g2.setColor(COLOR_MARKER_OUTLINE);
        g2.draw(shape);
        g2.setTransform(oldXform);

        // -- now extra information needed to overlay a preview of the drag motion:
        if (inDrag() && start != null) {
          g2.setColor(COLOR_DRAG_ROUTE);
          g2.drawLine(start.x, start.y, newLoc.x, newLoc.y);
          g2.drawLine(newLoc.x, newLoc.y, end.x, end.y);
        }
      }

      // Remembered so that the next call knows which area to erase.
      mRoutingCursorLoc = newLoc;

      if (g == null)
        g2.dispose();
    }

    public void paintTack(Graphics2D g2, Point loc, boolean dragTack) {
      g2.setColor(COLOR_MARKER_CENTER);
      AffineTransform oldXform = g2.getTransform();
      g2.translate(loc.x, loc.y);
      // A dragged tack is drawn at alpha 0xC0 so that it reads as being in motion.
      g2.setColor(dragTack ? AColor.withAlpha(COLOR_MARKER_CENTER, 0xC0) : COLOR_MARKER_CENTER);
      g2.fill(TACK_SHAPE);
      g2.setColor(dragTack ? AColor.withAlpha(COLOR_MARKER_OUTLINE, 0xC0) : COLOR_MARKER_OUTLINE);
      g2.draw(TACK_SHAPE);
      g2.setTransform(oldXform);
    }
  }
  //----------------------------------------------------------------------------
  //-- Coloring
  static final Color COLOR_PROPOSED_ROUTE = Color.RED;
  static final Color COLOR_DRAG_ROUTE     = Color.ORANGE;
  static final Color COLOR_MARKER_CENTER  = Color.WHITE;
  static final Color COLOR_MARKER_OUTLINE = Color.BLACK;

  /**
   * Treats two nulls as equal, so moving from no cursor to no cursor does nothing.
   */
  public static boolean equalPoint(Point p1, Point p2) {
    if (p1 == null && p2 == null) return true;
    if (p1 == null || p2 == null) return false;
    return p1.equals(p2);
  }

  static final Color COLORS[] = new Color[] {
    Color.WHITE,
    Color.PINK,
    Color.ORANGE,
    Color.YELLOW,
    Color.GREEN,
    Color.MAGENTA,
    Color.CYAN,
    Color.BLUE
  };

  protected Action mCommitWire = new AbstractAction("Save Wire") {
    // Passes every segment's route information, in chain order, to the router to build one wire.
    // It always ends by running Cancel Route, even when there are no segments.
    public void actionPerformed(ActionEvent e) {
      if (!mSegments.isEmpty()) {
        LinkedList<SingleLayerRouter.RouteInformation> routeInfos = new LinkedList<SingleLayerRouter.RouteInformation>();
        for (Segment s:mSegments) {
          routeInfos.add(s.getRouteInformation());
        }
        mRouter.addWireFromPotentialPath(routeInfos);
        mView.getCanvas().refresh();
      }
      mCancelRoute.actionPerformed(e);
    }
  };
  protected Action mCancelRoute = new AbstractAction("Cancel Route") {
    public void actionPerformed(ActionEvent e) {
      // Restores the prior mode only when an IGRMode is current, so calling this after the mode
      // has already changed does nothing.
      if (mView.getCurMode() instanceof IGRMode) {
        // Restore the mode that launched this one
        mView.setMode(mPriorViewMode);
      }
    }
  };

  //-------------------------------------------------------------------------------------------
  // Concrete implementation of the SubMode interface methods.
  @Override
  public APoint2D mouseClicked(int button, APoint2D location) { return null; }
  /**
   * These SubMode hooks are no-ops here; input and drawing go through IGROverlay's listeners and
   * paintComponent.
   */
  @Override
  public APoint2D mouseMoved(APoint2D oldLoc, APoint2D newLoc) { return null; }
  @Override
  public void paintOverlay(Graphics2D g, Rectangle bounds) { }

  //----------------------------------------------------------------------------
  //-- Start routing between two pins.

  public void startRoute(HierPin from, HierPin to) {
    Personality routeGroup = from.getDbObject().getRouteGroup();
    if (routeGroup == null)
      routeGroup = to.getDbObject().getRouteGroup();
    if (routeGroup == null) {
      ALog.logWarn("Cannot route from pin '%s' to pin '%s', unable to determine routing parameters (RouteGroup).", from.getDbObject().getName(), to.getDbObject().getName());
      return; // #cease -- Throw some kind of error dialog
    }
    Db db = from.getDbObject().getDb();

    //-- @5 Make sure that each one of the required "next-in" parameters is valid before entering the mode.
    Long w = Constraint.getRouteWidth(null, null, routeGroup);
    if (w == null) {
      ALog.logWarn("Cannot route from pin '%s' to pin '%s', unable to determine routing wire width (no WIRE_WIDTH constraint on RouteGroup '%s').", from.getDbObject().getName(), to.getDbObject().getName(), routeGroup.getName());
      return; // #cease -- Throw some kind of error dialog
    }
    Constraint<Long> cwc = Constraint.getConstraint(db, routeGroup, Constraint.WIRE_CLEAR);
    if (cwc == null) {
      ALog.logWarn("Cannot route from pin '%s' to pin '%s', unable to determine routing wire clearance (no WIRE_CLEAR constraint on RouteGroup '%s').", from.getDbObject().getName(), to.getDbObject().getName(), routeGroup.getName());
      return; // #cease -- Throw some kind of error dialog
    }

    Topstacle tFrom = Topstacle.fromDevicePathPort(from);
    // Each pin's Topstacle gets the pin's world shape on the router's layer.
    tFrom.setShape(from.getDbObject().getWorldShapeOnLayer(from.getPath(), mRouter.getLayer()));
    Topstacle tTo   = Topstacle.fromDevicePathPort(to);
    tTo.setShape(to.getDbObject().getWorldShapeOnLayer(to.getPath(), mRouter.getLayer()));
    Segment seg = new Segment(tFrom, tTo, w, cwc.getValue());
    mSegments.clear();
    mSegments.add(seg);

    DesignView2D.ViewMode currentMode = mView.getCurMode();
    IGRMode erm = null;
    // If the current IGRMode belongs to a different router, erm stays null and the view is left
    // unchanged.
    if (currentMode instanceof IGRMode) {
      IGRMode curIGRMode = (IGRMode) currentMode;
      if (curIGRMode.getOwner() == this)
        erm = curIGRMode;
    } else {
      erm = new IGRMode();
      // A new mode gets the router's parent path and layer, is made current, and then receives
      // this router as its submode, which is where install records mParent.
      erm.setContext(mRouter.getParent(), mRouter.getLayer());
      mView.setMode(erm);
      erm.startSubmode(this);
    }
  }

}
