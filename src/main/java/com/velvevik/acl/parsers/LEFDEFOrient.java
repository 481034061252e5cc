/*
 * Maps the eight LEF/DEF orientation names to a rotation in degrees plus a mirror flag, and
 * applies them to a placed box. Each constant supplies three operations: the box size after
 * orienting, an origin shift taken from the box corner that its transform moves to the new
 * lower-left, and its rotation and mirror pair. The static helpers find a constant by its exact
 * text and pass the call to it. getOrient(long, boolean) goes the other way, from a rotation and
 * mirror pair back to a constant.
 */
package com.velvevik.acl.parsers;

import com.velvevik.acl.APair;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

public class LEFDEFOrient {

    /**
     * Each constant's text is exactly its LEF/DEF keyword, and no two constants share a rotation
     * and mirror pair, so getOrient(long, boolean) can match at most one.
     */
    public static enum ORIENT {
        N("N") {

            ARect orientARect(ARect rect) {
                return new ARect(rect);
            }

            // Each moveOriginByOffset takes the corner of bb that its coordinate map sends to the
            // new lower-left, maps that corner, and subtracts it from ll. N uses the identity map,
            // so bb from (2,3) to (12,7) with ll at (100,100) gives (98,97).
            APoint2D moveOriginByOffset(APoint2D ll, ARect bb) {
                APoint2D corner = bb.getLL();
                return ll.sub(corner);
            }

            APair<Long, Boolean> getRotateMirror() {
                return new APair<Long, Boolean>(0L, false);
            }
        },
        E("E") {
            ARect orientARect(ARect rect) {
                // The quarter-turn orientations E, W, FE and FW return a rect starting at zero
                // with width and height swapped. N, S, FN and FS return a copy of the input rect.
                return new ARect(0L, 0L, rect.height(), rect.width());
            }

            APoint2D moveOriginByOffset(APoint2D ll, ARect bb) {
                // E maps (x,y) to (y,-x). For bb from (0,0) to (10,4), the lower-right corner
                // (10,0) becomes (0,-10), so ll at (100,100) gives (100,110).
                APoint2D corner = bb.getLR();
                corner = new APoint2D(corner.getY(), -corner.getX());
                return ll.sub(corner);
            }

            APair<Long, Boolean> getRotateMirror() {
                return new APair<Long, Boolean>(90L, false);
            }
        },
        S("S") {
            ARect orientARect(ARect rect) {
                return new ARect(rect);
            }

            APoint2D moveOriginByOffset(APoint2D ll, ARect bb) {
                APoint2D corner = bb.getUR();
                corner = new APoint2D(-corner.getX(), -corner.getY());
                return ll.sub(corner);
            }

            APair<Long, Boolean> getRotateMirror() {
                return new APair<Long, Boolean>(180L, false);
            }
        },
        W("W") {
            ARect orientARect(ARect rect) {
                return new ARect(0L, 0L, rect.height(), rect.width());
            }

            APoint2D moveOriginByOffset(APoint2D ll, ARect bb) {
                APoint2D corner = bb.getUL();
                corner = new APoint2D(-corner.getY(), corner.getX());
                return ll.sub(corner);
            }

            APair<Long, Boolean> getRotateMirror() {
                return new APair<Long, Boolean>(270L, false);
            }
        },
        FN("FN") {

            ARect orientARect(ARect rect) {
                return new ARect(rect);
            }

            APoint2D moveOriginByOffset(APoint2D ll, ARect bb) {
                APoint2D corner = bb.getLR();
                corner = new APoint2D(-corner.getX(), corner.getY());
                return ll.sub(corner);
            }

            APair<Long, Boolean> getRotateMirror() {
                return new APair<Long, Boolean>(0L, true);
            }
        },
        FE("FE") {

            ARect orientARect(ARect rect) {
                return new ARect(0L, 0L, rect.height(), rect.width());
            }

            APoint2D moveOriginByOffset(APoint2D ll, ARect bb) {
                APoint2D corner = bb.getUR();
                corner = new APoint2D(-corner.getY(), -corner.getX());
                return ll.sub(corner);
            }

            APair<Long, Boolean> getRotateMirror() {
                return new APair<Long, Boolean>(270L, true);
            }
        },
        FS("FS") {

            ARect orientARect(ARect rect) {
                return new ARect(rect);
            }

            APoint2D moveOriginByOffset(APoint2D ll, ARect bb) {
                APoint2D corner = bb.getUL();
                corner = new APoint2D(corner.getX(), -corner.getY());
                return ll.sub(corner);
            }

            APair<Long, Boolean> getRotateMirror() {
                return new APair<Long, Boolean>(180L, true);
            }
        },
        FW("FW") {

            ARect orientARect(ARect rect) {
                return new ARect(0L, 0L, rect.height(), rect.width());
            }

            APoint2D moveOriginByOffset(APoint2D ll, ARect bb) {
                APoint2D corner = bb.getLL();
                // FW maps (x,y) to (y,x), so the lower-left corner stays the one that lands at the
                // new lower-left.
                corner = new APoint2D(corner.getY(), corner.getX());
                return ll.sub(corner);
            }

            APair<Long, Boolean> getRotateMirror() {
                return new APair<Long, Boolean>(90L, true);
            }
        };

        private final String text;

        private ORIENT(String text) {
            this.text = text;
        }

        /**
         * Matching is exact and case-sensitive, so "n" or " N" throws IllegalArgumentException
         * instead of returning null.
         */
        public static ORIENT getOrient(String text) {
            for (ORIENT o : ORIENT.values()) {
                if (o.toLEFDEFString().equals(text)) {
                    return o;
                }
            }
            throw new IllegalArgumentException(String.format("Unknown orient:%s", text));
        }

        public String toLEFDEFString() {
            return text;
        }

        abstract ARect orientARect(ARect rect);

        abstract APoint2D moveOriginByOffset(APoint2D ll, ARect bb);

        abstract APair<Long, Boolean> getRotateMirror();

        public static ARect orientARect(ARect rect, String orient) {
            for (ORIENT o : ORIENT.values()) {
                if (o.toLEFDEFString().equals(orient)) {
                    return o.orientARect(rect);
                }
            }
            throw new IllegalArgumentException(String.format("Unknown orient:%s", orient));
        }

        public static APoint2D moveOriginByOffset(APoint2D ll, ARect bb, String orient) {
            for (ORIENT o : ORIENT.values()) {
                if (o.toLEFDEFString().equals(orient)) {
                    return o.moveOriginByOffset(ll, bb);
                }
            }
            throw new IllegalArgumentException(String.format("Unknown orient:%s", orient));
        }

        /**
         * This is the only lookup that accepts null, returning null for it. orientARect and
         * moveOriginByOffset throw for a null orient, because no constant's text equals null.
         */
        public static APair<Long, Boolean> getRotateMirror(String orient) {
            if (orient == null)
                return null;
            for (ORIENT o : ORIENT.values()) {
                if (o.toLEFDEFString().equals(orient)) {
                    return o.getRotateMirror();
                }
            }
            throw new IllegalArgumentException(String.format("Unknown orient:%s", orient));
        }

        public static ORIENT getOrient(long rotation, boolean mirror) {
            for (ORIENT o : ORIENT.values()) {
                APair<Long, Boolean> rotateAndMirror = o.getRotateMirror();
                // first and second are unboxed when compared with the primitive arguments, so this
                // compares values. The rotation must be exactly 0, 90, 180 or 270, so 360 or -90
                // throws.
                if (rotateAndMirror.first == rotation && rotateAndMirror.second == mirror) {
                    return o;
                }
            }
            throw new IllegalArgumentException(String.format("No orient for %d, %b", rotation, mirror));
        }

    }
}
