/*
 * Pairs a line with a point and reports whether that point equals the line's first or last point,
 * using the point type's own equals rather than any distance tolerance.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;

class LineAndIntersectedPoint {
    final ALine line;
    final APoint2D point;

    public ALine getLine() {
        return this.line;
    }

    public APoint2D getPoint() {
        return this.point;
    }

    LineAndIntersectedPoint(ALine line, APoint2D point) {
        this.line = line;
        this.point = point;
    }

    boolean isConcidentWithEndpoints() {
        return line.getFirstPoint().equals(point) || line.getLastPoint().equals(point);
    }
}
