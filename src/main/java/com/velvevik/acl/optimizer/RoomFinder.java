/*
 * Moves the last device of a path to a position computed from where its origin sits relative to
 * its own bounding-box center and where the parent's origin sits relative to the parent's
 * bounding-box center; a path without a parent is left untouched.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;

// -- optimizer> room finder

public class RoomFinder
{
    public static void findCenter(DevicePath d)
    {
        DevicePath parent = d.getParent();

        if (parent != null)
        {
            ARect myBB = d.getLast().getLocalBB();
            APoint2D myOrigin = new APoint2D(d.getLast().getLoc());
            APoint2D myOriginOffset = new APoint2D();
            myOriginOffset.setX(myOrigin.getX() - myBB.left());
            myOriginOffset.setY(myOrigin.getY() - myBB.bottom());
            APoint2D myCenterOffset = new APoint2D();
            myCenterOffset.setX(myOrigin.getX() - myBB.centerX());
            myCenterOffset.setY(myOrigin.getY() - myBB.centerY());

            ARect bbOfParent = parent.getLast().getLocalBB();
            APoint2D parentsOrigin = new APoint2D(parent.getLast().getLoc());
            APoint2D parentsOriginOffset = new APoint2D();
            parentsOriginOffset.setX(parentsOrigin.getX() - myBB.left());
            parentsOriginOffset.setY(parentsOrigin.getY() - myBB.bottom());
            APoint2D parentsCenterOffset = new APoint2D();
            parentsCenterOffset.setX(parentsOrigin.getX() - bbOfParent.centerX());
            parentsCenterOffset.setY(parentsOrigin.getY() - bbOfParent.centerY());

            // Target is the device's own center offset minus the parent's center offset; e.g.
            // parent origin (100,50) with box center (120,70) gives (-20,-20), own origin (10,10)
            // with center (15,5) gives (-5,5), so the device moves to (15,25).
            d.getLast().moveTo(-parentsCenterOffset.getX()+myCenterOffset.getX(),
                    -parentsCenterOffset.getY()+myCenterOffset.getY());
        }
    }

}
