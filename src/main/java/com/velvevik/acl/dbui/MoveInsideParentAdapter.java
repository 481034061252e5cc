/*
 * Keeps a moving selection within its parent by handing each step to MovingSet. The background
 * spotlights the parent, a location is valid while elementsInsideParent holds, and
 * adjustLocInsideParent derives the corrected location from the previous valid one. Rotation picks
 * the fewest crossings and shortest length, and chooseOrigin and place return null and false.
 */
package com.velvevik.acl.dbui;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.ui.canvas_views.DefaultViewDrawer;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public class MoveInsideParentAdapter implements MovingSet.MovingSetListener {

    public String validToMove(MovingSet movingSet, String objectType) {
        return null;
    }

    public APoint2D chooseOrigin(MovingSet movingSet, APoint2D cursorLoc) {
        // Using default.
        return null;
    }

    public boolean drawBackground(MovingSet movingSet, Graphics2D g, Rectangle clipBounds, DesignView2D view) {
        movingSet.spotlightParent(g, clipBounds, view);
        return true;
    }

    public boolean drawDbObject(MovingSet movingSet, DevicePath devPath, DbObject dbo, DefaultViewDrawer viewDrawer, Graphics2D g) {
        // Continue to draw the database object
        return false;
    }

    public boolean isValidLoc(MovingSet movingSet) {
        return movingSet.elementsInsideParent();
    }

    public APoint2D adjustLoc(MovingSet movingSet, APoint2D prevValidLoc) {
        return movingSet.adjustLocInsideParent(prevValidLoc);
    }

    public float bestRot(MovingSet movingSet) {
        return movingSet.bestRotMinCrossingsAndLength();
    }

    public boolean place(MovingSet movingSet, boolean allowHierarchyChange, boolean smartRefPlacement) {
        // Return true to do default behavior
        return false;
    }

    public boolean drawDynamicConnections() {
        return true;
    }

    public int getPriority() {
        // Same priority, 2, as the orthogonal adapter.
        return 2;
    }
}
