/*
 * Draws a force universe on top of a design view. The constructor registers a transparent Overlay
 * with the view, and each paint passes every vertex, then every force, to the supplied drawer
 * along with the view's world-to-screen transform. As an update listener, update repaints the
 * overlay synchronously, so changes appear while the caller is still running.
 */
package com.velvevik.acl.topology.fUniverse;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JComponent;

public class AForceOverlay<V,E> implements AForceUpdateListener
{
  DesignView2D mView;
  Db mDb;
  Design mDesign;

  public Overlay mOverlay;

  // true while painting, guards against re-entrant painting.
  boolean mDrawing = false;
  ForceUniverse<V, E> su;

  public void update(){

    mOverlay.paintImmediately(mOverlay.getBounds());

  }
  AForceUniverseDrawer<V,E> drawer;
  public AForceOverlay(
    DesignView2D view,
    ForceUniverse<V,E> su,
    AForceUniverseDrawer<V,E> d)
  {
    drawer = d;
    mView = view;
    this.su = su;
    mDb = view.getDb();
    mDesign = Design.getDesign(mDb);

    DesignView2D v2;
    if (!(view instanceof DesignView2D))
      return;

    v2 = (DesignView2D)view;

    mOverlay = new Overlay();
    v2.addOverlay(mOverlay);
  }

  /**
   Overlay is a transparent JComponent, where we are free to draw anything with
   the Graphics2D passed to paint.
   */
  public class Overlay extends JComponent
  {
    protected DesignCanvas2D.XForm w2s;
    Graphics2D g;


    public Overlay()
    {
      setOpaque(false);
      setDoubleBuffered(true);
      setBackground(new Color(0, 0, 0, 0));
    }

    /**
     * Relies on g and w2s having just been set by paintComponent; the translucent red is only a
     * default that the drawer may replace on g.
     */
    protected void drawSpringUniverse()
    {

      g.setColor(new Color(255, 0, 0, 64));

      ArrayList<V> vs = su.getVs();

      for (V n : vs)
        drawer.drawV(n, g, w2s);
      for (AForce<V, E> e : su.getEs())
        drawer.drawE(e, g, w2s);
    }

    protected void paintComponent(Graphics graphics) {
      if (mDrawing)
        return;
      mDrawing = true;

      g = (Graphics2D) graphics;
      DesignView2D v2 = mView;
      w2s = v2.getCanvas().getXForm();
      // Nothing is drawn unless the explorer's extended UI is enabled, and the re-entry flag is
      // also reset on this early exit.
      if (!DbExplorerPanel.enableExtendedUI())
      {
        mDrawing = false;
        return;
      }

      drawSpringUniverse();
      mDrawing = false;
    }
  }
}
