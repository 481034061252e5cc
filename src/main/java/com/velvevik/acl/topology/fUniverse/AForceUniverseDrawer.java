/*
 * Paints the overlay: drawV is called for each vertex, then drawE for each force, both with the
 * world-to-screen transform.
 */
package com.velvevik.acl.topology.fUniverse;

import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.awt.Graphics2D;

public interface AForceUniverseDrawer<V,E>
{

  public void drawE(AForce<V,E> e,Graphics2D g, DesignCanvas2D.XForm w2s );
  public void drawV(V n,Graphics2D g, DesignCanvas2D.XForm w2s );


}
