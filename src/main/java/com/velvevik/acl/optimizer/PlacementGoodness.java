/*
 * Scores a placement within a domain template by the net bounding box half-perimeters of its
 * distinct topmost nets. The domain path is copied in the constructor. setDomain also computes a
 * worst-case reference value: the domain's bounding box width plus height, times its pin count.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.util.ArrayList;
import java.util.List;

public class PlacementGoodness extends GoodnessCalculator {
    private DevicePath mDomainPath;
    private double mWorseGoodness;

    public PlacementGoodness(DevicePath domainPath) {
        mDomainPath = new DevicePath(domainPath);
    }

    @Override
    public void setDomain(DeviceTemplate t) {
        mDomain = t;
        ARect b = t.getBB();
        long pinCount = t.getPinCount();
        // For example, a 100 by 50 bounding box with 4 pins gives (100 + 50) × 4 = 600.
        mWorseGoodness = (b.width() + b.height()) * pinCount;
    }

    public double getWorseGoodness() {
        return mWorseGoodness;
    }

    @Override
    public double getGoodness() {
        return getNetDevicePortGoodness();
    }

    // Sums the bounding box half-perimeters of all top-most nets in the domain.
    private double getNetDevicePortGoodness() {
        double total = 0;
        DeviceTemplate dt = mDomainPath.getDeviceTemplate();
        DevicePath path;
        // When the domain is the path's own template, a path rooted at that template is used
        // instead of the full domain path.
        if (dt != mDomain) {
            path = new DevicePath(mDomainPath);
        } else {
            path = new DevicePath(dt);
        }

        // Collect top most unique nets path
        ArrayList<Net> topNets = new ArrayList<>();
        for (Net n : dt.getNets()) {
            Net topNet = NetMap.getTopmostNet(n, path);
            // Several nets can share one topmost net; the linear contains check ensures each
            // topmost net is counted once.
            if (!topNets.contains(topNet)) {
                topNets.add(topNet);
            }
        }

        // Collect DPP list on each top-most net
        for (Net n : topNets) {
            ARect bound = getNetBound(path, n, null);
            if (bound != null) {
                total += bound.width() + bound.height();
            }
        }
        return total;
    }

    private ARect getNetBound(DevicePath path, Net net, ARect bound) {
        List<HierPin> dpps = NetMap.getConnectedDevicePathPorts(net, path);
        for (HierPin dpp : dpps) {
            // A net with no connected ports keeps a null bound, which getNetDevicePortGoodness
            // skips.
            if (bound == null) {
                bound = new ARect(dpp.getWorldBounds());
            } else {
                bound.expand(dpp.getWorldBounds());
            }
        }

        return bound;
    }
}
