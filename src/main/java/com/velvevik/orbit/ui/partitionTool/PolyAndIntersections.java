/*
 * Pairs an SRPoly with the intersection points found on it and derives candidate cut lines from
 * those points. getCuts joins every pair of points and keeps only the segments that the poly does
 * not already have and reports as inside. It then adds the reverse of each kept cut, unless the
 * poly already has that reverse.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

class PolyAndIntersections
{
    final SRPoly poly;
    final List<LineAndIntersectedPoint> intersections;

    public SRPoly getPoly()
    {
        return poly;
    }

    public List<LineAndIntersectedPoint> getIntersections()
    {
        return intersections;
    }

    ///////////
    PolyAndIntersections(final SRPoly poly, final List<LineAndIntersectedPoint> intersections)
    {
        this.poly = poly;
        this.intersections = intersections;
    }

    List<ALine> getCuts()
    {
        List<ALine> cuts = new LinkedList<>();
        // Each unordered pair is joined once: 3 points give (0,1), (0,2) and (1,2), while fewer
        // than 2 points give no cuts.
        for (int i = 0; i < intersections.size() - 1; i++)
        {
            final APoint2D pt0 = intersections.get(i).getPoint();
            for (int j = i + 1; j < intersections.size(); j++)
            {
                final APoint2D pt1 = intersections.get(j).getPoint();
                cuts.add(new ALine(pt0, pt1));
            }
        }
        // keep only cuts inside the poly that are not already its edges
        cuts = cuts.stream().filter(c -> ! poly.has(c)).filter(poly::isInside).collect(Collectors.toList());

        // add the reversed twins that the poly does not already have
        final List<ALine> twins = cuts.stream().map(ALine::reverse).filter(c -> ! poly.has(c)).collect(Collectors.toList());
        cuts.addAll(twins);
        return cuts;
    }
}
