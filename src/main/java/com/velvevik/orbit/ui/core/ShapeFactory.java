package com.velvevik.orbit.ui.core;

import com.velvevik.acl.geom.AArc;
import com.velvevik.acl.geom.ABezierCurve;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomWithCutouts;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOutlineGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.APolyline;
import com.velvevik.acl.geom.ARect;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * This is a convenience class for constructing Java2D Shapes, given
 * both: 1) The AGeom (geometry) in design coordinates and 2) The
 * current transformation between design and screen coordinates from a
 * {@link com.velvevik.orbit.ui.core.DesignCanvas2D}.
 */

public class ShapeFactory {
  
  /**
   * Only static methods, so no instances.
   */
  private ShapeFactory() { }

  /**
   * Public method which switches on the AGeom object passed in and
   * Constructs an appropriate Shape object (to be used by a
   * DesignCanvas2D)
   *
   * @param screenXform Screen Transform object which knows how to convert
   * from Design Coordinates -> Screen Coordinates
   *
   * @param geom geometry defining the OUTER Perimeter in Design
   * Coordinates of the shape to be constructed
   *
   * @param xform additional transformation applied to the geometry in
   * Design coordinates before converting it to screen coordinates
   *
   * @param outlineOnly if true, construct only the outline of the shape
   */
  public static Shape getShape(
      DesignCanvas2D.XForm screenXform,
      AGeom               geom,
      AffineTransform     xform,
      boolean             outlineOnly) 
  {
    // Branch order decides which overload handles a geometry that matches more than one listed
    // type. A type that matches none yields null.
    Shape ans = null;
    
    if (geom instanceof ACircle) {
      ans = getShape(screenXform, ((ACircle)geom), xform, outlineOnly);
    }
    else if (geom instanceof ARect) {
        // A rotated rectangle is no longer axis-aligned, so handle it as a polygon
        if (0 != (xform.getType() & AffineTransform.TYPE_GENERAL_ROTATION)) {
          ans = getShape(screenXform, ((ARect)geom).toPoly(), xform, outlineOnly);
        } else {
          ans = getShape(screenXform, ((ARect)geom), xform, outlineOnly);
        }

    }
    else if (geom instanceof ALine) {
      ans = getShape(screenXform, ((ALine)geom), xform);
    }
    else if (geom instanceof APolyline) {
      ans = getShape(screenXform, ((APolyline)geom), xform);
    }
    else if (geom instanceof AArc) {
      ans = getShape(screenXform, ((AArc)geom), xform);
    }
    else if (geom instanceof APath) {
      ans = getShape(screenXform, ((APath)geom), xform);
    }
    else if (geom instanceof APolygon) {
      ans = getShape(screenXform, ((APolygon)geom), xform, outlineOnly);
    }
    else if (geom instanceof AOutlineGeom) {
      ans = getShape(screenXform, ((AOutlineGeom)geom), xform, outlineOnly);
    }
    else if (geom instanceof ACompositeGeom) {
      ans = getShape(screenXform, ((ACompositeGeom)geom), xform, outlineOnly);
    }
    else if (geom instanceof AGeomWithCutouts) {
      ans = getShape(screenXform, ((AGeomWithCutouts)geom), xform, outlineOnly);
    }

    return ans;
  }
  
  /**
   * Construct a Shape instance for an ACircle
   * 
   * @param screenXform Screen transformation from Design to Screen
   * coordinates
   * 
   * @param geom Circular object in Design coordinates (i.e. its ACircle
   * definition which describes a particular size at a particular
   * location in DESIGN space)
   * 
   * @param xform additional transformation applied to the geometry in
   * Design coordinates before converting it to screen coordinates
   *
   * @param outlineOnly if true, construct the shape from two half arcs
   * rather than as a filled ellipse
   *
   * @return the actual Java2D Shape describing the object who's
   * outline was passed by geom in terms of the current screen
   * coordinates (screenXform adjusted for xform)
   */
  public static Shape getShape(
      DesignCanvas2D.XForm screenXform,
      ACircle             geom,
      AffineTransform     xform,
      boolean             outlineOnly) 
  {

    // xform is applied once here, so the half arcs below use an identity transform rather than
    // xform again.
    geom = geom.transform(xform);

    if (outlineOnly) {

      // Break circle out into a top and bottom arc, then combine the arcs
      // into a single Area
      AffineTransform t = new AffineTransform();
      Area a = new Area();
      // The outline is the union of a 0-180 and a 180-360 degree arc with the same center and
      // radius.
      AArc b = new AArc(geom.getC(), geom.getR(), 0.0, 180.0);
      Shape s;

      s = getShape(screenXform, b, t);
      a.add(new Area(s));

      b = new AArc(geom.getC(), geom.getR(), 180.0, 360.0);
      s = getShape(screenXform, b, t);
      a.add(new Area(s));

      return a;

    } else {

      ARect bounds = geom.getBounds();
      // One screen distance serves as both width and height, rounded to whole pixels by the int
      // return. The ellipse is anchored at the screen position of the upper-left corner of the
      // bounds.
      int scrDiameter = screenXform.toScreenDist(geom.getD());
      Point scrPoint  = screenXform.getScreenPt(bounds.getUL());
    
      return new Ellipse2D.Double(scrPoint.getX(), scrPoint.getY(), 
          scrDiameter, scrDiameter);
    }
  }

  /**
   * Returns a Shape description in Java2D screen coordinates which
   * corresponds to the APolygon object (design coordinates) passed
   * in. This includes accounting for conversion of the APolygon
   * instance in design coordinates to screen coordinates AFTER
   * having applied an additional transformation via the xform
   * parameter passed in
   *
   * @param screenXform Screen transformation from Design to Screen
   * coordinates
   *
   * @param geom APolygon in Design coordinates
   *
   * @param xform additional transformation applied to the geometry in
   * Design coordinates before converting it to screen coordinates
   *
   * @param outlineOnly if true, construct the shape from the polygon's
   * edges only
   *
   * @return the actual Java2D Shape describing the object who's
   * outline was passed by geom in terms of the current screen
   * coordinates (screenXform adjusted for xform)
   */
  public static Shape getShape(
      DesignCanvas2D.XForm  screenXform,
      APolygon              geom,
      AffineTransform       xform,
      boolean               outlineOnly)
  {
    Shape shape;

    if (outlineOnly) {

      // Transformed once here, and each segment below then uses an identity transform.
      geom = geom.transform(xform);

      // Break outline down into line segments, then combine the
      // segments into a single Area
      AffineTransform t = new AffineTransform();
      Area a = new Area();
      APoint2D pt_prev = null;

      // Each consecutive pair of points gives one segment, so n points give n-1 segments, and no
      // edge from the last point back to the first is added here. Segments go through
      // getShapeAsPolygon because an Area built from a plain line shape encloses nothing and would
      // add nothing to the union.
      for (APoint2D pt : geom.getPoints()) {
        if (pt_prev == null) {
          // First point, do nothing
        }
        else {
          ALine b = new ALine(pt_prev, pt);
          Shape s;
          s = getShapeAsPolygon(screenXform, b, t);
          a.add(new Area(s));
        }
        pt_prev = pt;
      }
      shape = a;
    } else {
      shape = screenXform.getScreenPolygon(geom.transform(xform));
    }
    
    return shape;
  }

  /**
   * Converts the line to a polygon and returns that polygon in
   * screen coordinates (after applying xform).
   */
  public static Polygon getShapeAsPolygon(
      DesignCanvas2D.XForm  screenXform,
      ALine                 geom,
      AffineTransform       xform)
  {
    return screenXform.getScreenPolygon(geom.toPoly().transform(xform));
  }

  /**
   * Returns a Shape description in Java2D screen coordinates which
   * corresponds to the ARect object (design coordinates) passed
   * in. This includes accounting for conversion of the ARect
   * instance in design coordinates to screen coordinates AFTER
   * having applied an additional transformation via the xform
   * parameter passed in
   *
   * @param screenXform Screen transformation from Design to Screen
   * coordinates
   *
   * @param geom ARect in Design coordinates
   *
   * @param xform additional transformation applied to the geometry in
   * Design coordinates before converting it to screen coordinates
   *
   * @param outlineOnly if true, construct only the rectangle's
   * 1 pixel wide edges
   *
   * @return the actual Java2D Shape describing the object who's
   * outline was passed by geom in terms of the current screen
   * coordinates (screenXform adjusted for xform)
   */
  public static Shape getShape(
      DesignCanvas2D.XForm  screenXform,
      ARect                 geom,
      AffineTransform       xform,
      boolean               outlineOnly)
  {


    // getBounds after the transform yields an axis-aligned box. For a generally rotated rectangle
    // that box would be larger than the rectangle, which is why such rectangles arrive here only
    // after conversion to polygons.
    geom = geom.transform(xform).getBounds();
    int     scrW    = screenXform.toScreenDist(geom.width());
    int     scrH    = screenXform.toScreenDist(geom.height());
    Point   scrPoint  = screenXform.getScreenPt(geom.getUL());

    // Both sides must be at least one pixel. A rectangle thinner than a pixel falls through to a
    // plain Rectangle2D, which may have zero width or height. Example: a 10 x 5 pixel rectangle
    // gives strips of 10 x 1 and 1 x 5 at the upper-left corner, 10 x 1 at the lower-left corner
    // and 1 x 5 at the upper-right corner.
    if (outlineOnly && (scrW > 0) && (scrH > 0)) {

      // Construct a rectangular Area describing the rectangle's outline,
      // as it draws a small number of rectangles, 1 pixel wide and the
      // full W/H of the rectangle, respectively
      Area a = new Area();
      Rectangle2D.Double rect;

      rect = new Rectangle2D.Double(scrPoint.getX(), scrPoint.getY(), scrW, 1);
      a.add(new Area(rect));

      rect = new Rectangle2D.Double(scrPoint.getX(), scrPoint.getY(), 1, scrH);
      a.add(new Area(rect));

      scrPoint  = screenXform.getScreenPt(geom.getLL());
      rect = new Rectangle2D.Double(scrPoint.getX(), scrPoint.getY(), scrW, 1);
      a.add(new Area(rect));

      scrPoint  = screenXform.getScreenPt(geom.getUR());
      rect = new Rectangle2D.Double(scrPoint.getX(), scrPoint.getY(), 1, scrH);
      a.add(new Area(rect));

      return a;

    } else {

      return new Rectangle2D.Double(scrPoint.getX(), scrPoint.getY(), scrW, scrH);

    }
  }

  /**
   * Returns a Shape description in Java2D screen coordinates which
   * corresponds to the ALine object (design coordinates) passed
   * in. This includes accounting for conversion of the ALine
   * instance in design coordinates to screen coordinates AFTER
   * having applied an additional transformation via the xform
   * parameter passed in
   *
   * @param screenXform Screen transformation from Design to Screen
   * coordinates
   *
   * @param geom ALine in Design coordinates
   *
   * @param xform additional transformation applied to the geometry in
   * Design coordinates before converting it to screen coordinates
   *
   * @return the Java2D Shape of the line in terms of the current screen
   * coordinates (screenXform adjusted for xform)
   */
  public static Shape getShape(
      DesignCanvas2D.XForm  screenXform,
      ALine                 geom,
      AffineTransform       xform)
  {
    return screenXform.getScreenLine(geom.transform(xform));
  }

  /**
   * Returns a Shape description in Java2D screen coordinates which
   * corresponds to the APolyline object (design coordinates) passed
   * in. This includes accounting for conversion of the APolyline
   * instance in design coordinates to screen coordinates AFTER
   * having applied an additional transformation via the xform
   * parameter passed in
   *
   * @param screenXform Screen transformation from Design to Screen
   * coordinates
   *
   * @param geom APolyline in Design coordinates
   *
   * @param xform additional transformation applied to the geometry in
   * Design coordinates before converting it to screen coordinates
   *
   * @return the GeneralPath object from Java2D which matches our
   * APolyline in design coordinates but in Java2D screen
   * coordinates
   */
  public static GeneralPath getShape(
      DesignCanvas2D.XForm  screenXform,
      APolyline             geom,
      AffineTransform       xform)
  {
    GeneralPath   ans = new GeneralPath ();

    geom = geom.transform(xform);

    // Expects at least one point. The first point is used here for moveTo and skipped in the loop
    // below, where pt_first only marks that it has been seen.
    Point scrPoint = screenXform.getScreenPt(geom.getPoint(0));
    ans.moveTo (scrPoint.getX (), scrPoint.getY ());

    APoint2D  pt_first = null;
    for (APoint2D pt : geom.getPoints()) {
      if (pt_first == null) {
        pt_first = pt;
        continue;
      }
      scrPoint = screenXform.getScreenPt (pt);
      ans.lineTo (scrPoint.getX (), scrPoint.getY ());
    }

    return ans;
  }

  /**
   * Returns a Shape description in Java2D screen coordinates which
   * corresponds to the AArc object (design coordinates) passed
   * in. This includes accounting for conversion of the AArc
   * instance in design coordinates to screen coordinates AFTER
   * having applied an additional transformation via the xform
   * parameter passed in.
   *
   * @param screenXform Screen transformation from Design to Screen
   * coordinates
   *
   * @param geom AArc in Design coordinates
   *
   * @param xform additional transformation applied to the geometry in
   * Design coordinates before converting it to screen coordinates
   *
   * @return the Java2D Shape of the arc in terms of the current screen
   * coordinates (screenXform adjusted for xform)
   */
  public static Shape getShape(
      DesignCanvas2D.XForm  screenXform,
      AArc                  geom,
      AffineTransform       xform)
  {
    AArc arc = geom.transformArc(xform);
    return screenXform.getScreenArc(arc);
  }

  /**
   * Returns a Shape description in Java2D screen coordinates which
   * corresponds to the APath object (design coordinates) passed
   * in. This includes accounting for conversion of the APath
   * instance in design coordinates to screen coordinates AFTER
   * having applied an additional transformation via the xform
   * parameter passed in
   *
   * @param screenXform Screen transformation from Design to Screen
   * coordinates
   *
   * @param geom APath in Design coordinates
   *
   * @param xform additional transformation applied to the geometry in
   * Design coordinates before converting it to screen coordinates
   *
   * @return the GeneralPath object from Java2D which matches our
   * APath in design coordinates but in Java2D screen
   * coordinates
   */
  public static GeneralPath getShape(
      DesignCanvas2D.XForm  screenXform,
      APath                 geom,
      AffineTransform       xform)
  {
    GeneralPath   ans = new GeneralPath ();

    geom = geom.transform(xform);

    // Same scheme as for APolyline: only getPoints is used, the first point moves and the rest are
    // joined with straight segments.
    Point scrPoint = screenXform.getScreenPt(geom.getPoint(0));
    ans.moveTo (scrPoint.getX (), scrPoint.getY ());

    APoint2D  pt_first = null;
    for (APoint2D pt : geom.getPoints()) {
      if (pt_first == null) {
        pt_first = pt;
        continue;
      }
      scrPoint = screenXform.getScreenPt (pt);
      ans.lineTo (scrPoint.getX (), scrPoint.getY ());
    }

    return ans;
  }

  /**
   * Returns a Shape description in Java2D screen coordinates which
   * corresponds to the AOutlineGeom object (design coordinates) passed
   * in. This includes accounting for conversion of the AOutlineGeom
   * instance in design coordinates to screen coordinates AFTER
   * having applied an additional transformation via the xform
   * parameter passed in
   *
   * @param screenXform Screen transformation from Design to Screen
   * coordinates
   *
   * @param geom AOutlineGeom in Design coordinates
   *
   * @param xform additional transformation applied to the geometry in
   * Design coordinates before converting it to screen coordinates
   *
   * @param outlineOnly not used for an AOutlineGeom
   *
   * @return the Java2D path of the outline in terms of the current
   * screen coordinates (screenXform adjusted for xform)
   */
  public static Shape getShape(
      DesignCanvas2D.XForm  screenXform,
      AOutlineGeom          geom,
      AffineTransform       xform,
      boolean               outlineOnly)
  {
    geom = geom.transform(xform);

    // Initial capacity of the Path2D based on the number of children
    // (lines/polylines/arcs) that make up the outline
    Path2D.Double screenPath = new Path2D.Double(Path2D.WIND_NON_ZERO,
        (int)geom.getChildCount() * 4);

    // Only the first piece issues moveTo, and every later piece continues from the current point.
    // Children are therefore expected in order, each starting where the previous one ended. A gap
    // becomes a straight edge from the current point.
    boolean  first = true;
    for (AGeom g : geom.getChildren()) {
      if (g instanceof ALine) {
        addToPath2D(screenPath, screenXform, (ALine)g, first);
        first = false;
      }
      else if (g instanceof APolyline) {
        addToPath2D(screenPath, screenXform, (APolyline)g, first);
        first = false;
      }
      else if (g instanceof AArc) {
        // Arcs are split into pieces of at most 90 degrees, each
        // approximated by a bezier curve (or a line)
        AArc[] arcs = ((AArc)g).breakInto90s();
        for (int i = 0; i < arcs.length; i++) {
          AGeom curve = arcs[i].approximateAsABezierCurve();
          // A null approximation adds nothing and leaves first unchanged, so the next piece can
          // still issue the first moveTo.
          if (curve != null) {
            if (curve instanceof ABezierCurve) {
              addToPath2D(screenPath, screenXform, (ABezierCurve)curve, first);
            }
            else {
              addToPath2D(screenPath, screenXform, (ALine)curve, first);
            }
            first = false;
          }
        }
      }
      else if (g instanceof ABezierCurve) {
        addToPath2D(screenPath, screenXform, (ABezierCurve)g, first);
        first = false;
      }
    }

    return screenPath;
  }

  /**
   * Appends g to screenPath. When first is false, P0 is assumed to match the current point and
   * only P1 is added.
   */
  static void addToPath2D(
      Path2D.Double         screenPath,
      DesignCanvas2D.XForm  screenXform,
      ALine                 g,
      boolean               first)
  {
    Point scrPoint;
    if (first) {
      scrPoint   = screenXform.getScreenPt(g.getP0());
      screenPath.moveTo(scrPoint.getX(), scrPoint.getY());
    }
    scrPoint   = screenXform.getScreenPt(g.getP1());
    screenPath.lineTo(scrPoint.getX(), scrPoint.getY());
  }

  /**
   * The first point only feeds moveTo when first is true. Later points that land on the current
   * screen point are skipped.
   */
  static void addToPath2D(
      Path2D.Double         screenPath,
      DesignCanvas2D.XForm  screenXform,
      APolyline             g,
      boolean               first)
  {
    Point scrPoint;
    if (first) {
      scrPoint = screenXform.getScreenPt(g.getPoint(0));
      screenPath.moveTo(scrPoint.getX(), scrPoint.getY());
    }
    APoint2D pt_first = null;
    for (APoint2D pt : g.getPoints()) {
      if (pt_first == null) {
        pt_first = pt;
      }
      else {
        scrPoint = screenXform.getScreenPt(pt);
        // Skipping points on the current pixel avoids zero-length segments when nearby design
        // points round to the same screen point. Point2D equality compares coordinates, so
        // comparing a Point2D.Double with a Point works.
        if (!(screenPath.getCurrentPoint().equals(scrPoint))) {
          screenPath.lineTo(scrPoint.getX(), scrPoint.getY());
        }
      }
    }
  }

  /**
   * Appends one cubic segment, with the start, both control points and the end converted to screen
   * points.
   */
  static void addToPath2D(
      Path2D.Double         screenPath,
      DesignCanvas2D.XForm  screenXform,
      ABezierCurve          g,
      boolean               first)
  {
    Point scrPoint;
    scrPoint = screenXform.getScreenPt(g.getStart());
    // A start that differs from the current screen point is joined with a straight line so the
    // path stays connected.
    if (first) {
      screenPath.moveTo(scrPoint.getX(), scrPoint.getY());
    } else if (!(screenPath.getCurrentPoint().equals(scrPoint))) {
      screenPath.lineTo(scrPoint.getX(), scrPoint.getY());
    }
    scrPoint = screenXform.getScreenPt(g.getEnd());
    Point c1 = screenXform.getScreenPt(g.getC1());
    Point c2 = screenXform.getScreenPt(g.getC2());
    screenPath.curveTo(c1.getX(), c1.getY(), c2.getX(), c2.getY(),
        scrPoint.getX(), scrPoint.getY());
  }

  /**
   * Returns a Shape description in Java2D screen coordinates which
   * corresponds to the ACompositeGeom object (design coordinates) passed
   * in. This includes accounting for conversion of the ACompositeGeom
   * instance in design coordinates to screen coordinates AFTER
   * having applied an additional transformation via the xform
   * parameter passed in
   *
   * @param screenXform Screen transformation from Design to Screen
   * coordinates
   *
   * @param geom ACompositeGeom in Design coordinates
   *
   * @param xform additional transformation applied to the geometry in
   * Design coordinates before converting it to screen coordinates
   *
   * @param outlineOnly passed on to each child geometry
   *
   * @return the Area object for the resulting ACompositeGeom
   */
  public static Area getShape(
      DesignCanvas2D.XForm    screenXform,
      ACompositeGeom geom,
      AffineTransform xform,
      boolean outlineOnly)
  {
    ACompositeGeom cg = geom;

    // Collect the shapes of all children into a single non-zero
    // winding path, then convert the path into an Area
    Path2D path = new Path2D.Float(Path2D.WIND_NON_ZERO, 1024*1024);

    for (AGeom child : cg.getChildren()) {
      Shape shape = getShape(screenXform, child, xform, outlineOnly);

      // Finally, add this shape to the path
      path.append(shape, false);
    }

    return new Area(path);
  }

  /**
   * Area of the outer geometry minus the cutout, both built with the same xform and outlineOnly. A
   * null cutout leaves the outer Area as it is.
   */
  public static Area getShape(
      DesignCanvas2D.XForm  screenXform,
      AGeomWithCutouts      geom,
      AffineTransform       xform,
      boolean               outlineOnly)
  {

    // Create an Area out of the outer geometry
    Area ans = new Area(getShape(screenXform, (AGeom)geom.getOuter(), xform, outlineOnly));

    // Now, subtract/exclude any cutout geometry from the outer geometry area
    if (geom.getCutout() != null) {
      ans.subtract(new Area(getShape(screenXform, (AGeom)geom.getCutout(), xform, outlineOnly)));
    }

    return ans;
  }


} // ShapeFactory
