/*
 * Limits a move to a horizontal or vertical line through the start location by clearing whichever
 * axis the cursor has drifted from least. Rotation is fixed and the remaining hooks return null or
 * false.
 */
package com.velvevik.acl.dbui;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.ui.canvas_views.DefaultViewDrawer;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Manage the object on the vertical or the horizontal line
 */
public class MoveOrthogonalAdapter implements MovingSet.MovingSetListener {

    @Override
    public String validToMove(MovingSet movingSet, String objectType) {
        return null;
    }

    @Override
    public APoint2D chooseOrigin(MovingSet movingSet, APoint2D cursorLoc) {
        return null;
    }

    @Override
    public boolean drawBackground(MovingSet movingSet, Graphics2D g, Rectangle clipBounds, DesignView2D view) {
        return true;
    }

    @Override
    public boolean drawDbObject(MovingSet movingSet, DevicePath devPath, DbObject dbo, DefaultViewDrawer viewDrawer,
            Graphics2D g) {
        // Continue to draw the database object
        return false;
    }

    @Override
    public boolean isValidLoc(MovingSet movingSet) {
        // Valid only when the cursor shares the start's x or y exactly.
        return Math.abs(movingSet.mStartLoc.getX() - movingSet.mCursorLoc.getX()) == 0
            || Math.abs(movingSet.mStartLoc.getY() - movingSet.mCursorLoc.getY()) == 0;
    }

    @Override
    public APoint2D adjustLoc(MovingSet movingSet, APoint2D prevValidLoc) {
        // For example, start (0, 0) and cursor (3, 10) give dx 3, less than dy 10, so x is reset
        // and the result is (0, 10), a vertical move; when dx equals dy, y is reset instead and
        // the move becomes horizontal.
        long dx = Math.abs(movingSet.mStartLoc.getX() - movingSet.mCursorLoc.getX());
        long dy = Math.abs(movingSet.mStartLoc.getY() - movingSet.mCursorLoc.getY());

        APoint2D ans = movingSet.mCursorLoc.copy();
        if (dx < dy)
            ans.setX(movingSet.mStartLoc.getX());
        else
            ans.setY(movingSet.mStartLoc.getY());

        return ans;
    }

    @Override
    public float bestRot(MovingSet movingSet) {
        // Always 0, so a move under this adapter never rotates.
        return 0.0f;
    }

    @Override
    public boolean place(MovingSet movingSet, boolean allowHierarchyChange, boolean smartAlign) {
        return false;
    }

    @Override
    public boolean drawDynamicConnections() {
        return true;
    }

    @Override
    public int getPriority() {
        return 2;
    }

}
