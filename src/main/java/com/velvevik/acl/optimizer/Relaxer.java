/*
 * Spreads devices by nudging each one toward the middle of the gap between its closest neighbors.
 * relax runs ten passes over the given paths. In each pass, every path's last device moves by one
 * eighth of the difference between the distances to its neighbors on opposite sides, and the view
 * is refreshed. relaxSelected applies this to the current selection.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.Neighborhood;
import com.velvevik.orbit.OrbitIO;

import java.util.ArrayList;

public class Relaxer {
    ArrayList<DevicePath> mSet = new ArrayList<>();

    /**
     * Iteratively move all instances to somewhere in their closest gap.
     * (the gap is between the bounding box of their closest neighbors).
     */
    public void relax(ArrayList<DevicePath> set) {
        for (int i = 0; i < 10; i++) {
            mSet = set;
            for (DevicePath dp : mSet) {
                relax(dp);
            }
            OrbitIO.getApp().refreshCurrentView(true);
        }
    }

    protected long relaxWB(DevicePath dp) {
        return 0;
    }

    protected long relax(DevicePath dp) {
        Neighborhood n = Device.closestNeighbor(dp);
        long l = n.getDist(AGeomUtil.CompassDir.W);
        long r = n.getDist(AGeomUtil.CompassDir.E);
        // Integer division truncates: with W = 40 and E = 120, hMove = (120 − 40) / 8 = 10, while
        // any difference smaller than 8 gives 0.
        long hMove = (r - l) / 8;

        long b = n.getDist(AGeomUtil.CompassDir.S);
        long t = n.getDist(AGeomUtil.CompassDir.N);
        long vMove = (t - b) / 8;

        dp.getLast().moveBy(hMove, vMove);
        // Returns the sum of the signed moves; relax(ArrayList) ignores this value.
        return hMove + vMove;
    }

    public static void relaxSelected() {
        ArrayList<DevicePath> set = new ArrayList<>();
        Selection s = OrbitIO.getCurDesign().getCurSelection();
        for (Device d : s.get(Device.class)) {
            // Each selected device contributes one of its device paths.
            set.add(d.getADevicePath());
        }
        Relaxer r = new Relaxer();
        r.relax(set);
    }
}
