package com.velvevik.orbit.cmd;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AMathUtil;
import com.velvevik.acl.APair;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class ShapeCommands {
    public static interface OwnedGeom<T extends DbObject> {
        public AGeom getGeom();
        public void setGeom(AGeom geom);

        public T getOwner();
        public void delete();

        public default Db getDb() { return getOwner() == null ? null : getOwner().getDb(); };
    }

    public static class HierGeom<T extends DbObject> implements OwnedGeom<T> {
        protected DevicePath mPath;
        protected OwnedGeom<T> mOwnedGeom;

        public static <T extends DbObject> HierGeom<T> create(DevicePath path, OwnedGeom<T> g) {
            return new HierGeom<>(path, g);
        }

        public HierGeom(DevicePath path, OwnedGeom<T> ownedGeom) { mPath = path; mOwnedGeom = ownedGeom; }

        public DevicePath getPath() { return mPath; }
        public OwnedGeom<T> getOwnedGeom() { return mOwnedGeom; }

        /**
         * The path transform maps the owned geometry into the coordinates of the path's context.
         * The geometry itself is stored untransformed.
         */
        public AffineTransform getPathTransform() { return getPath().getTransform(); }

        @Override
        public AGeom getGeom() { return mOwnedGeom.getGeom(); }
        @Override
        public void setGeom(AGeom geom) { mOwnedGeom.setGeom(geom); }

        @Override
        public T getOwner() { return mOwnedGeom.getOwner(); }
        @Override
        public void delete() { mOwnedGeom.delete(); }

        @Override
        public String toString() {
            return String.format("%s[OwnedGeom: %s; Path: %s]@%s",
                    getClass().getName(), mOwnedGeom, mPath == null ? null : mPath.escapedString(), Integer.toHexString(hashCode()));
        }
    }

    public static enum SnapAngle {
        None,
        Orthogonal
    }

    /**
     * Utility class that contains points and whether they are colinear with the first point.
     * Used to determine whether adjacent points can be freely moved or are restricted
     * to another axis.
     */
    public static class NeighborPoints extends APair<APoint2D, APoint2D> {
        boolean mFirstColinear;
        boolean mSecondColinear;

        public NeighborPoints(APoint2D first, boolean firstColinear, APoint2D second, boolean secondColinear) {
            super(first, second);
            mFirstColinear  = firstColinear;
            mSecondColinear = secondColinear;
        }

        public boolean getFirstColinear() { return mFirstColinear; }
        public boolean getSecondColinear() { return mSecondColinear; }

        public boolean eitherColinear() {
            return getFirstColinear() || getSecondColinear();
        }

        @Override
        public String toString() {
            return String.format("NeighborPoints[%s %b, %s %b]",
                    getFirst(), mFirstColinear,
                    getSecond(), mSecondColinear
            );
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof NeighborPoints)) { return false; }
            NeighborPoints o = (NeighborPoints) other;
            return super.equals(other) &&
                    mFirstColinear == o.mFirstColinear &&
                    mSecondColinear == o.mSecondColinear;
        }

        @Override
        public int hashCode() {
            // This stays consistent with equals because equal objects produce equal values. Note
            // that two true flags cancel out and hash the same as two false ones.
            return super.hashCode() ^
                    (mFirstColinear   ? 1: 0) ^
                    (mSecondColinear ? 1 : 0);
        }
    }

    public static void moveShape(OwnedGeom<?> ownedGeom, long x, long y) {
        AGeom g = ownedGeom.getGeom().copy();
        g.moveBy(x, y);
        ownedGeom.setGeom(g);
    }

    public static void deleteShape(OwnedGeom<?> ownedGeom) {
        // The Db is read before delete() because it is reached through the owner. For an obstacle,
        // that owner may itself be deleted once its last shape goes.
        Db db = ownedGeom.getDb();
        assert db != null;
        ownedGeom.delete();
        OrbitIO.refreshViewsOf(db);
    }

    /**
     * Add a vertex to a polygon-type shape, after the given point index.
     * @param ownedGeom GeomOwner that contains the polygon.
     * @param afterVert The vertex index that the new vertex should be added after.
     * @return Vertex index of the new point.  < 0 on error.
     */
    public static int addVertex(OwnedGeom<?> ownedGeom, int afterVert) {
        AGeom g = ownedGeom.getGeom();
        // A rectangle is turned into a polygon first, so any vertex edit leaves the owner holding
        // a polygon rather than a rectangle.
        if (g instanceof ARect) { g = g.toPoly(); }

        if (g instanceof APolygon) {
            APolygon poly = (APolygon) g;
            // Vertex indices refer to the open form of the polygon, which is the same form
            // getEditPoints returns.
            poly = poly.makeOpen();
            if (afterVert < 0 || afterVert > poly.getPointCount() - 1) {
                ALog.logError("Attempt to add a vertex to %s after invalid vertex index %d.",
                        ownedGeom.getGeom(), afterVert
                );
                return -1;
            }
            APoint2D afterPt = poly.getPoint(afterVert);
            int newVertIdx = afterVert + 1;
            // When afterVert is the last vertex, the new point goes on the closing edge back to
            // the first vertex. For a 4-point polygon and afterVert=3, the midpoint of points 3
            // and 0 is inserted at index 4.
            APoint2D beforePt = (afterVert > poly.getPointCount() - 2) ? poly.getFirstPoint() : poly.getPoint(newVertIdx);
            APoint2D newPt = new ALine(afterPt, beforePt).center();

            // The edit is made on a copy and handed back through setGeom, so the owner sees a new
            // geometry object.
            poly = poly.copy();
            poly.insertPoint(newVertIdx, newPt);

            ownedGeom.setGeom(poly);
            return newVertIdx;
        } else {
            ALog.logError("Adding a vertex to a %s is not currently supported.",
                    g.getName()
            );
        }

        return -1;
    }

    /**
     * Insert a vertex into a polygon-type shape, at the given point index.
     * @param ownedGeom GeomOwner that contains the polygon.
     * @param idx The vertex index that the new vertex should be inserted at, pushing down other vertices.
     */
    public static void insertVertex(OwnedGeom<?> ownedGeom, int idx, long x, long y) {
        AGeom g = ownedGeom.getGeom();
        if (g instanceof ARect) { g = g.toPoly(); }

        if (g instanceof APolygon) {
            APolygon poly = (APolygon) g;
            poly = poly.makeOpen();
            // idx may equal the point count, which appends the vertex after the last one.
            if (idx < 0 || idx > poly.getPointCount()) {
                ALog.logError("Attempt to insert a vertex into %s at invalid vertex index %d.",
                        ownedGeom.getGeom(), idx
                );
                return;
            }
            APoint2D newPt = new APoint2D(x,y);

            poly = poly.copy();
            poly.insertPoint(idx, newPt);

            ownedGeom.setGeom(poly);
        } else {
            ALog.logError("Inserting a vertex into a %s is not currently supported.",
                    g.getName()
            );
        }
    }

    /**
     * Insert a vertex into a polygon-type shape, at the given point index, between two selected points.
     * @param ownedGeom GeomOwner that contains the polygon.
     * @param stX start x value of selected line.
     * @param stY start y value of selected line.
     * @param endX end x value of selected line.
     * @param endY end y value of selected line.
     * @param ext extension value from start point of selected line to new vertex.
     * @param idx index that the new vertex should be inserted at, pushing down other vertices.
     */
    public static void insertVertex(OwnedGeom<?> ownedGeom, long stX, long stY, long endX, long endY, long ext, int idx) {
        AGeom g = ownedGeom.getGeom();
        if (g instanceof ARect) { g = g.toPoly(); }

        if (g instanceof APolygon) {
            APolygon poly = (APolygon) g;
            poly = poly.makeOpen();
            if (idx < 0 || idx > poly.getPointCount()) {
                ALog.logError("Attempt to insert a vertex into %s at invalid vertex index %d.",
                        ownedGeom.getGeom(), idx
                );
                return;
            }
            // The point is placed ext along the segment from (stX, stY), rounded to the closest
            // integer position. idx is independent of the segment, so the caller must pass the
            // index that lies between its two points.
            APoint2D newPt = ALine.getPointOnSegment(stX, stY, endX, endY, ext, ACircle.RoundDirection.CLOSEST);

            poly = poly.copy();
            poly.insertPoint(idx, newPt);

            ownedGeom.setGeom(poly);
        } else {
            ALog.logError("Inserting a vertex into a %s is not currently supported.",
                    g.getName()
            );
        }
    }

    /**
     * Delete a vertex from a polygon-type shape.
     * @param ownedGeom GeomOwner that contains the polygon.
     * @param vert The vertex index to delete.
     * @return whether the vertex was deleted successfully.
     */
    public static boolean deleteVertex(OwnedGeom<?> ownedGeom, int vert) {
        AGeom g = ownedGeom.getGeom();
        if (g instanceof ARect) { g = g.toPoly(); }

        if (g instanceof APolygon) {
            APolygon poly = (APolygon) g;
            poly = poly.makeOpen();
            // Only the index is checked here; nothing limits how few vertices the polygon keeps.
            if (vert < 0 || vert > poly.getPointCount() - 1) {
                ALog.logError("Attempt to delete invalid vertex %d from to %s.",
                        vert, ownedGeom.getGeom()
                );
                return false;
            }

            poly = poly.copy();
            poly.removePoint(vert);
            ownedGeom.setGeom(poly);
            return true;
        } else {
            ALog.logError("Deleting a vertex from a %s is not currently supported.",
                    g.getName()
            );
        }

        return false;
    }

    public static void moveEditPoint(OwnedGeom<?> ownedGeom, int idx, long newX, long newY) {
        if (ownedGeom == null) { return; }
        if (idx < 0) { return; }
        AGeom geom = ownedGeom.getGeom();
        if (geom == null) { return; }
        // idx is only checked for being negative. An index past the end is left for setPoint to
        // deal with.
        if (geom instanceof ARect) { geom = geom.toPoly(); }

        if (geom instanceof APolygon) {
            // Probably a vertices edit point
            APolygon poly = (APolygon) geom;
            poly = poly.makeOpen();

            poly = poly.copy();
            poly.setPoint(idx, new APoint2D(newX, newY));
            ownedGeom.setGeom(poly);
        } else if (geom instanceof ACircle) {
            ACircle c = (ACircle) geom;
            long newR = c.getC().distance(newX, newY);
            c = c.copy();
            c.setR(newR);
            ownedGeom.setGeom(c);

        } else {
            ALog.logError("Moving vertices of a %s is not currently supported.",
                    geom.getName()
            );
        }
    }

    /**
     * Move one ore more points within the given array in such a way that it matches the input new move.
     * Optionally will move the points such that it is aligned to a given axis.
     * @param pts the points to move.
     * @param move the offset to move the points by.
     * @param neighbors the neighboring points if path alignments need to match.
     * @param snapAngle the snap angle mode if moving points to an aligned angle is necessary.
     * @return an optional point of an additional point that was required to be inserted to account for aligning the new points.
     */
    public static Optional<APair<Integer, APoint2D>> move(APoint2D[] pts, APoint2D move, NeighborPoints neighbors, SnapAngle snapAngle) {
        // A null or empty array does nothing. With None, the given point objects are shifted in
        // place. With Orthogonal, array entries may be replaced by new points, so callers must
        // read back from pts.
        if (pts == null || pts.length == 0) { return Optional.empty(); }

        switch (snapAngle) {
            case Orthogonal:
                return moveOrthogonal(pts, move, neighbors);
            case None:
                // Free move
                for (APoint2D pt : pts) { pt.moveBy(move); }
                return Optional.empty();
            default:
                assert false : "Unknown snap angle option.";
                return Optional.empty();
        }
    }

    @SuppressWarnings({"ConstantConditions", "OptionalUsedAsFieldOrParameterType"})
    public static Optional<APair<Integer, APoint2D>> moveOrthogonal(APoint2D[] pts, APoint2D move, NeighborPoints neighbors) {
        // neighbors must be non-null. With one point, at least one neighbor must be set, because
        // the single-neighbor branch reads from whichever one is present. The moved point is built
        // from add(), and the result is written back into pts[0] rather than mutated in place.
        if (pts.length == 1) {
            APoint2D pt = pts[0].add(move);

            // Two fixed neighbors share an X or a Y when the point sits on a straight run; the
            // point is kept on that run, limited by the neighbors' coordinates. Otherwise the
            // point must become the corner of an L between them, and only two corners exist.
            if (neighbors.getFirst() != null && neighbors.getSecond() != null) {
                //Point is moving in between fixed neighbors, move such that horizontal / vertical line maintained
                if (neighbors.getFirst().getX() == neighbors.getSecond().getX()) {
                    pt.setX(neighbors.getFirst().getX());
                    pt.setY(AMathUtil.range(pt.getY(),
                            neighbors.getFirst().getY(),
                            neighbors.getSecond().getY()
                    ));

                } else if (neighbors.getFirst().getY() == neighbors.getSecond().getY()) {
                    pt.setY(neighbors.getFirst().getY());
                    pt.setX(AMathUtil.range(pt.getX(),
                            neighbors.getFirst().getX(),
                            neighbors.getSecond().getX()
                    ));

                } else {
                    //Both neighbors are at a diagonal, project the point onto the closes line.
                    pt = pt.closest(new APoint2D(neighbors.getFirst().getX(), neighbors.getSecond().getY()),
                            new APoint2D(neighbors.getSecond().getX(), neighbors.getFirst().getY())
                    );

                }
            } else {
                // With one neighbor, the point is snapped to whichever of the two orthogonal
                // positions relative to that neighbor lies nearest the dragged location.
                APoint2D relTo = neighbors.getFirst() != null ? neighbors.getFirst() : neighbors.getSecond();
                pt = pt.closest(new APoint2D(relTo.getX(), pt.getY()),
                        new APoint2D(pt.getX(), relTo.getY())
                );
            }

            pts[0] = pt;
            return Optional.empty();

        } else if (pts.length == 2) {
            // A zero-length segment has no direction, so it goes through the single-point case.
            // Only pts[1] receives the snapped result.
            if (pts[0].equals(pts[1])) {
                //Represent 0-length path by single point.
                APoint2D[] tempPts = new APoint2D[]{ pts[0] };
                moveOrthogonal(tempPts, move, neighbors);
                pts[1] = tempPts[0];
                return Optional.empty();
            }

            for (APoint2D pt : pts) { pt.moveBy(move); }

            // Jog points are only inserted when at least one neighbor is colinear. When neither
            // is, the ends simply take the neighbor coordinates.
            boolean freeOrtho = neighbors.eitherColinear();
            APair<Integer, APoint2D> result = null;

            // Both ends were already shifted by the full move, so a vertical segment has taken the
            // sideways part of the move. Each end is then reconciled with its neighbor. A
            // non-colinear neighbor joins by a horizontal edge, so the end takes that neighbor's
            // Y. A colinear neighbor gets the end's Y shift undone and a jog point reported
            // instead.
            if (pts[0].vert(pts[1])) {
                //Vertical movement
                if (neighbors.getFirst() != null) {
                    if (!neighbors.getFirstColinear()) {
                        pts[0].setY(neighbors.getFirst().getY());

                    } else if (freeOrtho) {
                        //Can freely move this line orthogonally.  To avoid infinitely moving path ends, maintain alignment by inserting additional point.
                        pts[0].moveBy(0, -move.getY());
                        // Index 0 means the extra point goes before pts[0]; index 2 means after
                        // pts[1]. Only one point is returned, so when both ends qualify, the
                        // second end's point replaces this one.
                        result = APair.create(0, new APoint2D(neighbors.getFirst().getX(), pts[0].getY()));
                    }
                }

                if (neighbors.getSecond() != null) {
                    if (!neighbors.getSecondColinear()) {
                        pts[1].setY(neighbors.getSecond().getY());

                    } else if (freeOrtho) {
                        //Can freely move this line orthogonally.  To avoid infinitely moving, maintain alignment by inserting additional point.
                        pts[1].moveBy(0, -move.getY());
                        result = APair.create(2, new APoint2D(neighbors.getSecond().getX(), pts[1].getY()));
                    }
                }

            } else if (pts[0].horiz(pts[1])) {
                //Horizontal movement
                if (neighbors.getFirst() != null) {
                    if (!neighbors.getFirstColinear()) {
                        pts[0].setX(neighbors.getFirst().getX());

                    } else if (freeOrtho) {
                        pts[0].moveBy(-move.getX(), 0);
                        result = APair.create(0, new APoint2D(pts[0].getX(), neighbors.getFirst().getY()));
                    }
                }

                if (neighbors.getSecond() != null) {
                    if (!neighbors.getSecondColinear()) {
                        pts[1].setX(neighbors.getSecond().getX());

                    } else if (freeOrtho) {
                        pts[1].moveBy(-move.getX(), 0);
                        result = APair.create(2, new APoint2D(pts[1].getX(), neighbors.getSecond().getY()));
                    }
                }

            } else {
                //Diagonal to ortho, set one of the points
                //Closest movement to ortho is based on the max offset from pts[0].
                long dx = Math.abs(pts[1].xDistance(pts[0]));
                long dy = Math.abs(pts[1].yDistance(pts[0]));
                if (dx <= dy) {
                    //Line would be vertical, just set X orthogonal to other point
                    pts[1].setX(pts[0].getX());
                } else {
                    //Line would be horizontal, just set Y ortho to other point
                    pts[1].setY(pts[0].getY());
                }
                moveOrthogonal(pts, move, neighbors);
            }

            return (result == null) ? Optional.empty() : Optional.of(result);

        } else {
            assert false : "Currently can only moveOrthogonal 1 or 2 points.";
        }

        return Optional.empty();
    }

    /**
     * Generates EditPoints for the given geometry.
     */
    public static Stream<APoint2D> getEditPoints(AGeom geom) {
        if (geom instanceof ARect) {
            //Return corners of rectangle.
            return Arrays.asList(((ARect) geom).getPoints()).stream();

        } else if (geom instanceof APolygon) {
            //Return vertices of polygon.
            APolygon g = ((APolygon) geom).makeOpen();
            return g.getPoints().stream();

        } else if (geom instanceof ACircle) {
            //Return points on edge of circle.
            ACircle c = (ACircle) geom;
            // Eight handles are placed at 45-degree steps, and the long casts truncate toward
            // zero. With center (0,0) and r=100, i=1 gives cos=sin of about 0.7071, so the point
            // is (71,70).
            return IntStream.range(0, 8).mapToObj(i -> {
                double a = ((double) i / 8d) * Math.PI * 2d;
                return new APoint2D(
                        (long) (c.getC().getX() + 1 + c.getR() * Math.cos(a)),
                        (long) (c.getC().getY() + 0 + c.getR() * Math.sin(a))
                );
            });

        } else if (geom instanceof AOctagon) {
            //Return corners of octagon.
            return ((AOctagon)geom).getPoints().stream();

        } else {
            // Assertions stop here on unknown or null geometry. Without assertions, a warning is
            // logged and an empty stream is returned.
            assert false;
            ALog.logWarn("Unhandled geometry type %s in ShapeEditMode.EditShapeMode.getScreenGrabPts.",
                    geom == null ? null : AReflection.getJavaClassName(geom.getClass())
            );
            return Stream.empty();
        }
    }

    public static class ObstacleGeom implements OwnedGeom<Obstacle> {
        protected LayerShape mLayerShape;

        public static ObstacleGeom create(LayerShape ls) { return new ObstacleGeom(ls); }

        /**
         * The wrapper only accepts layer shapes owned by an Obstacle, because getOwner casts to
         * one.
         */
        protected ObstacleGeom(LayerShape ls) { assert ls.getOwner() instanceof Obstacle; this.mLayerShape = ls; }

        public void setLayer(Layer l) { mLayerShape.setLayer(l); }
        public Layer getLayer() { return mLayerShape.getLayer(); }

        @Override
        public AGeom getGeom() { return mLayerShape.getGeom(); }
        @Override
        public void setGeom(AGeom geom) { mLayerShape.setGeom(geom); }

        @Override
        public Obstacle getOwner() { return (Obstacle) mLayerShape.getOwner(); }
        @Override
        public void delete() {
            // The owner is captured before the layer shape is removed. An obstacle left with no
            // layer shapes is deleted as well, so no empty obstacle remains.
            Obstacle owner = getOwner();
            mLayerShape.deleteFromDb();
            if (!owner.getLayerShapes().hasNext()) { owner.deleteFromDb(); }
        }

        @Override
        public String toString() {
            return String.format("%s[Obstacle: %s; LayerShape: %s]@%s",
                    getClass().getName(), getOwner(), mLayerShape, Integer.toHexString(hashCode()));
        }
    }

    /**
     * Create a new Obstacle Shape.
     * @return the new shape.
     */
    public static OwnedGeom<Obstacle> createObstacleShape(Db db, Obstacle owner, String layerKey, AGeom geom) {
        // A null return means the layer key did not resolve and no shape was created.
        Layer layer = db.getByKeyStr(Layer.class, layerKey);
        if (layer == null) {
            ALog.logError("Unable to start shape, layer key '%s' is invalid.", layerKey);
            return null;
        }

        LayerShape ls = LayerShape.create(db, layer, owner, geom);
        return ObstacleGeom.create(ls);
    }

    public static void setObstacleShapeLayer(ObstacleGeom obsGeom, String layerKey) {
        Db db = obsGeom.getDb();

        Layer l = db.getByKeyStr(Layer.class, layerKey);
        if (l == null) {
            ALog.logWarn("Layer key '%s' is not valid, can't set Layer.", layerKey);
            return;
        }
        obsGeom.setLayer(l);
        ALog.logInfo("Shape layer set to '%s'.", l.getName());
    }

    /**
     * Find an Obstacle shape located at the given coordinates, in design space.
     * @return HierGeom wrapper containing set shape.  Null if none present.
     */
    public static HierGeom<Obstacle> findObstacleShapeAtLoc(Db db, long x, long y, long delta, String devicePath) {
        DevicePath dpath = null;
        if (devicePath != null) {
            // This path is parsed with fromString, while the device lookups here use
            // fromEscapedString. Callers must pass the matching form.
            dpath = DevicePath.fromString(db, devicePath);
            if (dpath == null) {
                ALog.logWarn("Path '%s' specified to ShapeCommands.findObstacleShapeAtLoc() is invalid.", devicePath);
                return null;
            }
        }

        // The search area is a square of half-width delta around (x, y). Any shape touching it is
        // a candidate, and getBetter picks the preferred one among those on the requested path.
        ARect rect = new ARect(x - delta, y - delta, x + delta, y + delta);
        Selectors.ObstacleLayerShapeSelector selector = new Selectors.ObstacleLayerShapeSelector(SelectionContext.create(db));

        HierInst<DbObject> bestChoice = null;
        for (HierInst<DbObject> hls : selector.getMatching(rect, Selection.AreaMode.Touch, null, null)) {
            if ((dpath != null) && !dpath.equals(hls.getPath())) { continue; }
            if (bestChoice == null) { bestChoice = hls; }
            else { bestChoice = selector.getBetter(hls, bestChoice, null); }
        }
        if (bestChoice == null) { return null; }
        LayerShape ols = (LayerShape) bestChoice.getDbObject();

        return HierGeom.create(bestChoice.getPath(), ObstacleGeom.create(ols));
    }

    /**
     * Get a list of Obstacle Shapes for the given Path that would be selected for editing when clicking at the given point.
     * @param path the Path to search within.
     * @param x the x coordinate to test for Shapes.
     * @param y the y coordinate to test for Shapes.
     * @return the Shapes that would get selected from the given point.
     */
    public static Stream<LayerShape> getObstacleShapes(DevicePath path, long x, long y) {
        ARect r = new ARect(x, y, x, y);
        LinkedList<LayerShape> shapes = AUtil.linkedList(Selectors.ObstacleLayerShapeSelector.getLayerShapes(path, r, Selection.AreaMode.Touch));
        // Sorting gives a fixed order, so the n-th pick is repeatable across calls at the same
        // point.
        Collections.sort(shapes);
        return shapes.stream();
    }

    public static LayerShape getNthObstacleShape(Db db, String devicePath, long x, long y, int n) {
        DevicePath dpath = DevicePath.fromString(db, devicePath);
        if (dpath == null) {
            ALog.logWarn("Path '%s' specified to getNthObstacleShape() is invalid.", devicePath);
            return null;
        }

        // If n is at least the number of shapes, the result is null. A negative n makes
        // Stream.skip throw IllegalArgumentException.
        return getObstacleShapes(dpath, x, y).skip(n).findFirst().orElse(null);
    }

    public static class DeviceTemplateGeom implements OwnedGeom<DeviceTemplate> {
        protected DeviceTemplate mDevT;

        public static DeviceTemplateGeom create(DeviceTemplate devT) { return new DeviceTemplateGeom(devT); }
        protected DeviceTemplateGeom(DeviceTemplate devT) { this.mDevT = devT; }

        @Override
        public AGeom getGeom() { return mDevT.getBounds(); }
        @Override
        public void setGeom(AGeom geom) { mDevT.setBounds(geom); }

        @Override
        public DeviceTemplate getOwner() { return mDevT; }
        /**
         * Deleting a template's shape only clears its bounds; the template and its devices remain.
         */
        @Override
        public void delete() { mDevT.setBounds(null); }

        @Override
        public String toString() {
            return String.format("%s[DeviceTemplate: %s; Geom: %s]@%s",
                    getClass().getName(), mDevT == null ? null : mDevT.getName(), getGeom() == null ? null : getGeom(), Integer.toHexString(hashCode()));
        }
    }

    /**
     * Create a new Device with the given parameters.
     * @param parent the Path string to the parent Device.
     * @param name the Name to give the new Device.  Can be null or empty string to set a generated name.
     * @param loc the location of the Device.
     * @param geom the Geometry of the Device.
     * @return the created Device.
     */
    public static Device createDevice(Db db, String parent, String name, APoint2D loc, AGeom geom) {
        assert db != null;
        assert geom != null;

        DevicePath parentPath = DevicePath.fromEscapedString(db, parent);
        if (parentPath == null) {
            ALog.logError("Parent path '%s' specified to ShapeCommands.createDevice() is invalid.", parent);
            return null;
        }
        DeviceTemplate parentT = parentPath.getDeviceTemplate();

        // A generated name is checked against existing children like any supplied one, so an
        // explicit duplicate name fails rather than being renamed.
        if ((name == null) || name.isEmpty()) {
            name = getDeviceName(parentT, geom);
        }
        if (parentT.getChild(name) != null) {
            ALog.logError("Device name '%s' specified to ShapeCommands.createDevice() already exists in parent '%s', unable to create Device.", name, parent);
            return null;
        }

        Substrate subst = parentT.getSubstrate();
        // When the parent has no substrate, a new one is created for the device's template.
        if (subst == null) { subst = Substrate.create(db, "Substrate", true); }

        // Each device gets its own template named after it with a "T" suffix, for example Rect0
        // gets Rect0T, and the device geometry is stored as that template's bounds.
        String devTName = String.format("%sT", name);
        DeviceTemplate devT = DeviceTemplate.create(subst, devTName, true);
        devT.setBounds(geom);

        Device device = Device.create(name, devT, parentT);
        // The location is copied so that later changes to loc do not move the device.
        device.setLoc(loc.copy());

        return device;
    }

    /**
     * Generates a Device name
     * @param parentT the parent Template the new Device will be added to.  Null for Design root.
     * @param geom the geometry of the new Device to be added.  Type used as the base for the name.
     */
    public static String getDeviceName(DeviceTemplate parentT, AGeom geom) { return getDeviceName(parentT, geom == null ? null : geom.getClass()); }
    /**
     * Generates a Device name
     * @param parentT the parent Template the new Device will be added to.  Null for Design root.
     * @param geomType the type of geometry of the new Device to be added.
     */
    public static String getDeviceName(DeviceTemplate parentT, Class<? extends AGeom> geomType) {
        String devName = AGeom.getName(geomType);

        // Only the first character is upper-cased, so a base name x becomes X0, X1 and so on. An
        // empty base name yields 0, 1 and so on.
        if (devName.length() > 0) { devName = devName.substring(0, 1).toUpperCase() + devName.substring(1); }

        // With a null parent, the loop never runs and the bare base name is returned with no
        // number. Otherwise the lowest unused suffix starting at 0 is taken.
        for (long i = 0; parentT != null; i++) {
            String n = String.format("%s%d", devName, i);

            if (parentT.getChild(n) == null) {
                devName = n;
                break;
            }
        }

        return devName;
    }

    public static HierGeom<DeviceTemplate> findDeviceTemplateShapeAtLoc(Db db, long x, long y, long delta, String parentPath) {
        DevicePath dpath = null;
        if (parentPath != null) {
            dpath = DevicePath.fromEscapedString(db, parentPath);
            if (dpath == null) {
                ALog.logWarn("Path '%s' specified to ShapeCommands.findDeviceShapeAtLoc() is invalid.", parentPath);
                return null;
            }
        }

        ARect rect = new ARect(x - delta, y - delta, x + delta, y + delta);
        Selectors.DeviceSelector selector = new Selectors.DeviceSelector(SelectionContext.create(db));

        HierInst<DbObject> bestChoice = null;
        for (HierInst<DbObject> hiDev : selector.getMatching(rect, Selection.AreaMode.Touch, null, null)) {
            if ((dpath != null) && !dpath.equals(hiDev.getPath())) { continue; }
            Device d = (Device) hiDev.getDbObject();
            // Devices whose template has no bounds are skipped, because their DeviceTemplateGeom
            // would wrap a null geometry.
            if ((d == null) || (d.getTemplate() == null) || (d.getTemplate().getBounds() == null)) { continue; }

            if (bestChoice == null) { bestChoice = hiDev; }
            else { bestChoice = selector.getBetter(hiDev, bestChoice, null); }
        }
        if (bestChoice == null) { return null; }
        Device dev = (Device) bestChoice.getDbObject();

        // The device itself is appended to the returned path, since the bounds belong to its
        // template one level below the parent path.
        return HierGeom.create(bestChoice.getPath().withChild(dev), DeviceTemplateGeom.create(dev.getTemplate()));
    }

    /**
     * Get a list of Devices at the given coordinates, in design space.
     */
    public static Stream<OwnedGeom<DeviceTemplate>> getDeviceShapes(DevicePath path, long x, long y) {
        Selectors.DeviceSelector selector = new Selectors.DeviceSelector(SelectionContext.create(path.getDb()));
        ARect area = new ARect(x,y,x,y);

        LinkedList<HierInst<DbObject>> devices = AUtil.linkedList(selector.getMatching(area, Selection.AreaMode.Touch, null, null));
        Collections.sort(devices);

        // Only devices whose instance path equals the given path are kept. The result stays in
        // sorted order so that getNthDeviceShape can index into it.
        return devices.stream()
                .filter(hDev -> hDev.getPath().equals(path))
                .map(hDev -> {
                    Device dev = (Device) hDev.getDbObject();
                    return DeviceTemplateGeom.create(dev.getTemplate());
                });
    }

    public static OwnedGeom<DeviceTemplate> getNthDeviceShape(Db db, String path, long x, long y, int n) {
        DevicePath dpath = DevicePath.fromString(db, path);
        if (dpath == null) {
            ALog.logWarn("Path '%s' specified to getNthDeviceShape() is invalid.", path);
            return null;
        }

        // As with obstacle shapes, an n past the end yields null, and a negative n throws.
        return getDeviceShapes(dpath, x, y).skip(n).findFirst().orElse(null);
    }
}
