/*
 * A MovingSet listener with a "move anywhere" policy: every location counts as valid, the last
 * valid location is returned unchanged, and no background is drawn. Validity checks, origin
 * choice, object drawing, best rotation and final placement are handed back to the MovingSet's own
 * methods. Dynamic connections are enabled, and the priority is a fixed 0.
 */
package com.velvevik.acl.dbui;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.ui.canvas_views.DefaultViewDrawer;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public class MoveAnywhereAdapter implements MovingSet.MovingSetListener{

    @Override
    public String validToMove(MovingSet movingSet, String objectType) {
        // The verdict comes entirely from the moving set's own check for this object type.
        return movingSet.verifyOkToMove(objectType);
    }

    @Override
    public APoint2D chooseOrigin(MovingSet movingSet, APoint2D cursorLoc) {
        // The origin comes from the moving set's lower-left-or-first-location rule applied to the
        // cursor.
        return movingSet.chooseOriginLLOrFirstLoc(cursorLoc);
    }

    @Override
    public boolean drawBackground(MovingSet movingSet, Graphics2D g, Rectangle bounds, DesignView2D view) {
        //Do NOT draw background
        return true;
    }

    @Override
    public boolean drawDbObject(MovingSet movingSet, DevicePath devPath, DbObject dbo, DefaultViewDrawer viewDrawer, Graphics2D g) {
        // The moving set draws the object, and the listener always returns true afterwards.
        movingSet.drawDbObject(devPath, dbo, viewDrawer, g);
        return true;
    }

    @Override
    public boolean isValidLoc(MovingSet movingSet) {
        //Always move anywhere, ignore overlaps
        return true;
    }

    @Override
    public APoint2D adjustLoc(MovingSet movingSet, APoint2D prevValidLoc) {
        // Always move anywhere, ignore overlaps
        return prevValidLoc;
    }

    @Override
    public float bestRot(MovingSet movingSet) {
        //Rotation with minimal connection crossings and length
        return movingSet.bestRotMinCrossingsAndLength();
    }

    @Override
    public boolean place(MovingSet movingSet, final boolean allowHierarchyChange, boolean smartAlign) {
        // Both flags are passed through unchanged, and the result is the moving set's own.
        return movingSet.place(allowHierarchyChange, smartAlign);
    }

    @Override
    public boolean drawDynamicConnections() {
        return true;
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
