/*
 * Keeps a polygon as an ordered linked list of sides, where each side is meant to end where the
 * next one starts, and answers geometry questions about it for the partition tool. The static
 * newInstance factories build polygons by appending sides through addSide. The Set factory chains
 * sides end to start, and the List factory checks that the given order is already connected; both
 * log and return null on failure. Orientation comes from a shoelace sum, and inside tests count
 * ray crossings by parity, using two crossing sets that are filled on the first isInside call.
 * Equality ignores side order, and hashCode is cached until the next addSide.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.GOD;

import java.awt.geom.AffineTransform;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A polygon represented as connected sides
 */
public class SRPoly
{
   /**
    * True when any polygon in the list holds every side of this one flipped end to end, as tested
    * by isReverse.
    */
   public boolean containReverse(List<SRPoly> allPolys)
   {
      return allPolys.stream().anyMatch(this::isReverse);
   }

   /**
    * Returns the backing list itself, not a copy.
    */
   public List<ALine> getSides()
   {
      return mSides;
   }

   public ALine getLast()
   {
      return mSides.getLast();
   }

   /**
    * Stores the given list itself as the side list.
    */
   public void setSides(LinkedList<ALine> newSides)
   {
      mSides = newSides;
   }

   /**
    * Flipping each side and then reversing the order keeps the chain connected: A→B, B→C becomes
    * C→B, B→A, which newInstance(List) accepts.
    */
   public SRPoly reverseOrientation()
   {
      List<ALine> reverseSides = new LinkedList<>();
      for (ALine s : mSides) {
         reverseSides.add(new ALine(s.getLastPoint(), s.getFirstPoint()));
      }
      Collections.reverse(reverseSides);
      return newInstance(reverseSides);
   }

   /**
    * Transforms every side, takes the bounding box of all endpoints, and shifts the sides so the
    * origin sits at the box centre or lower-left corner. It returns that origin in transformed
    * coordinates together with the shifted copy. Example: a box with x 0..10 and y 4..8 under
    * CENTER gives origin (5,6), so the point (10,8) becomes (5,2).
    */
   public APair<APoint2D, SRPoly> normalize(AffineTransform relative2TemplateXform, AGeomUtil.AboutPt originPosition)
   {
      if (originPosition != AGeomUtil.AboutPt.CENTER && originPosition != AGeomUtil.AboutPt.LL) {
         throw new IllegalArgumentException("Origin can only be at center or lower left corner!");
      }
      List<ALine> relative2TemplateSides =
            mSides.stream().map(s -> s.transform(relative2TemplateXform)).collect(Collectors.toList());
      List<Long> allXs = relative2TemplateSides.stream()
            .flatMap(s -> Stream.of(s.getFirstPoint().getX(), s.getLastPoint().getX())).collect(Collectors.toList());
      List<Long> allYs = relative2TemplateSides.stream()
            .flatMap(s -> Stream.of(s.getFirstPoint().getY(), s.getLastPoint().getY())).collect(Collectors.toList());
      // getAsLong throws NoSuchElementException when the polygon has no sides.
      long xmin = allXs.stream().mapToLong(Long::longValue).min().getAsLong();
      long xmax = allXs.stream().mapToLong(Long::longValue).max().getAsLong();
      long ymin = allYs.stream().mapToLong(Long::longValue).min().getAsLong();
      long ymax = allYs.stream().mapToLong(Long::longValue).max().getAsLong();
      APoint2D origin = new APoint2D();
      if (originPosition == AGeomUtil.AboutPt.CENTER) {
         // Long division truncates toward zero, so x from -3 to 0 gives a centre of -1, not -2.
         origin.setX((xmin + xmax) / 2);
         origin.setY((ymin + ymax) / 2);
      }
      else {
         origin.setX(xmin);
         origin.setY(ymin);
      }
      List<ALine> offsetSides = new LinkedList<>();
      for (ALine s : relative2TemplateSides) {
         offsetSides.add(new ALine(s.getFirstPoint().sub(origin), s.getLastPoint().sub(origin)));
      }
      return new APair<>(origin, newInstance(offsetSides));
   }

   /**
    * Same bounding-box shift as the overload above, but on the sides as stored, with no transform.
    */
   public APair<APoint2D, SRPoly> normalize(AGeomUtil.AboutPt originPosition)
   {
      if (originPosition != AGeomUtil.AboutPt.CENTER && originPosition != AGeomUtil.AboutPt.LL) {
         throw new IllegalArgumentException("Origin can only be at center or lower left corner!");
      }
      List<Long> allXs = mSides.stream().flatMap(s -> Stream.of(s.getFirstPoint().getX(), s.getLastPoint().getX()))
            .collect(Collectors.toList());
      List<Long> allYs = mSides.stream().flatMap(s -> Stream.of(s.getFirstPoint().getY(), s.getLastPoint().getY()))
            .collect(Collectors.toList());
      long xmin = allXs.stream().mapToLong(Long::longValue).min().getAsLong();
      long xmax = allXs.stream().mapToLong(Long::longValue).max().getAsLong();
      long ymin = allYs.stream().mapToLong(Long::longValue).min().getAsLong();
      long ymax = allYs.stream().mapToLong(Long::longValue).max().getAsLong();
      APoint2D origin = new APoint2D();
      if (originPosition == AGeomUtil.AboutPt.CENTER) {
         origin.setX((xmin + xmax) / 2);
         origin.setY((ymin + ymax) / 2);
      }
      else {
         origin.setX(xmin);
         origin.setY(ymin);
      }
      List<ALine> offsetSides = new LinkedList<>();
      for (ALine s : mSides) {
         offsetSides.add(new ALine(s.getFirstPoint().sub(origin), s.getLastPoint().sub(origin)));
      }
      return new APair<>(origin, newInstance(offsetSides));
   }

   /**
    * Takes only each side's first point as a vertex, since in a connected chain each last point
    * repeats the next side's first point.
    */
   public APolygon toAPolygon()
   {
      List<APoint2D> points = new LinkedList<>();
      for (ALine s : mSides) {
         points.add(s.getFirstPoint());
      }
      return new APolygon(points);
   }

   @Override
   public String toString()
   {
      // Presizes the buffer at 128 characters per side plus a header.
      StringBuilder sb = new StringBuilder((mSides.size() + 1) * 128);
      sb.append(String.format("%d sides:%n", mSides.size()));
      for (ALine s : mSides) {
         sb.append(s.toString());
      }
      return sb.toString();
   }

   /**
    * Ordered chain of sides; most queries scan it linearly.
    */
   LinkedList<ALine> mSides = new LinkedList<>();
   /**
    * Cache flag for mHashCode, cleared by addSide and set by computeHashCode.
    */
   boolean mHashCodeComputed = false;
   int mHashCode;

   /**
    * Order-free comparison: same side count, and every side here is found somewhere in the other
    * polygon. The same sides starting at a different vertex are therefore equal.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof SRPoly)) {
         return false;
      }
      SRPoly other = (SRPoly) obj;
      if (mSides.size() != other.mSides.size()) {
         return false;
      }
      return mSides.stream().allMatch(s -> other.mSides.stream().anyMatch(s::equals));
   }

   /**
    * The cached value depends only on a sum over the sides, so side order does not change it, in
    * line with equals.
    */
   @Override
   public int hashCode()
   {
      if (!mHashCodeComputed) {
         computeHashCode();
      }
      return mHashCode;
   }

   /**
    * With sides (x1,y1)→(x2,y2), a positive sum of (x2−x1)(y2+y1) means clockwise when y grows
    * upward. Example: (0,0)→(0,1)→(1,1)→(1,0)→(0,0) sums to 2, so it is clockwise.
    */
   public boolean isClockwise()
   {
      return shoelaceSum().compareTo(BigInteger.ZERO) > 0;
   }

   /**
    * If the other polygon has a common side with this polygon
    */
   private boolean hasCommonSides(SRPoly other)
   {
      // A shared side counts in either direction.
      return other.getSides().stream().anyMatch(s -> has(s) || has(s.reverse()));
   }

   /**
    * Looks only at other polygons that share at least one side with this one. It returns true when
    * any of their sides that is not on this polygon lies inside it.
    */
   public boolean enclosesAnySide(List<SRPoly> polys)
   {
      List<SRPoly> questionables = polys.stream()
            .filter(p -> !p.equals(this))
            .filter(this::hasCommonSides)
            .collect(Collectors.toList());
      // Sides lying on this polygon, in either direction, are skipped because isInside would test
      // them against their own boundary.
      List<ALine> inSidesOfOtherPolygons = questionables.stream()
            .flatMap(p -> p.getSides().stream())
            .filter(s -> !has(s) && !has(s.reverse()))
            .filter(this::isInside)
            .collect(Collectors.toList());
      // if there is any such outside lines that is inside the polygon, it cannot be a enclosing polyogn - minimal
      return !inSidesOfOtherPolygons.isEmpty();
   }

   /**
    * Unlike enclosesAnySide, checks the sides of every other polygon, not only the neighbours.
    * Polygons equal to this one by side set are excluded as well as this instance.
    */
   public boolean isMinimal(List<SRPoly> polys)
   {
      /* For each polygon, if there are some sides of other polygons that
       * - not on this polygon
       * - inside
       * , then it is not minimal
       */
      List<ALine> inSidesOfOtherPolygons = polys.stream()
            .filter(p -> !p.equals(this))
            .flatMap(p -> p.getSides().stream())
            .filter(s -> !has(s) && !has(s.reverse()))
            .filter(this::isInside)
            .collect(Collectors.toList());
      return inSidesOfOtherPolygons.isEmpty();
   }

   /**
    * Accepts the other polygon in either orientation.
    */
   public boolean isSameShape(SRPoly other)
   {
      return equals(other) || equals(other.reverseOrientation());
   }

   BigInteger shoelaceSum()
   {
      // BigInteger keeps products of large long coordinates from overflowing.
      return mSides.stream()
            .map(this::shoelace)
            .reduce(BigInteger.ZERO, BigInteger::add);
   }

   /**
    * Shoelace formula sum += (x2 ‒ x1) * (y2 + y1)
    */
   BigInteger shoelace(ALine side)
   {
      APoint2D p0 = side.getFirstPoint();
      APoint2D p1 = side.getLastPoint();
      BigInteger p0x = BigInteger.valueOf(p0.getX());
      BigInteger p0y = BigInteger.valueOf(p0.getY());
      BigInteger p1x = BigInteger.valueOf(p1.getX());
      BigInteger p1y = BigInteger.valueOf(p1.getY());
      return p1x.subtract(p0x).multiply(p1y.add(p0y));
   }

   /**
    * Updates the hashcode of this instance
    */
   private void computeHashCode()
   {
      /* The hashcode is lazily generated
       * just before it is accessed.
       */
      long sumOfFirstPointX = mSides.stream().mapToLong(s -> s.getFirstPoint().getX()).sum();
      mHashCode = new HashCodeBuilder(17, 37).append(sumOfFirstPointX).toHashCode();
      mHashCodeComputed = true;
   }

   /**
    * Single-side polygon, open until more sides are added.
    */
   static public SRPoly newInstance(ALine initialSide)
   {
      SRPoly p = new SRPoly();
      p.addSide(initialSide);
      return p;
   }

   /**
    * Copies base's sides into a new polygon, then appends tail; base is unchanged.
    */
   static public SRPoly newInstance(SRPoly base, ALine tail)
   {
      SRPoly p = new SRPoly();
      for (ALine side : base.getSides()) {
         p.addSide(side);
      }
      p.addSide(tail);
      return p;
   }

   /**
    * Starts from whichever side the set iterator gives first. It repeatedly appends the side that
    * begins at the current endpoint until the chain returns to the first side's start point. Sides
    * not on that loop are ignored. An empty set throws from iterator().next(), outside the try.
    */
   static public SRPoly newInstance(Set<ALine> sides)
   {
      SRPoly p = new SRPoly();
      ALine initialSide = sides.iterator().next();
      p.addSide(initialSide);
      APoint2D startPoint = initialSide.getFirstPoint();
      APoint2D currentEndpoint = initialSide.getLastPoint();
      try {
         do {
            // When no side starts here, startWith returns null and the next line throws a
            // NullPointerException. The catch turns that into a logged error and a null result.
            ALine next = startWith(currentEndpoint, sides);
            currentEndpoint = next.getLastPoint();
            p.addSide(next);
         } while (!currentEndpoint.equals(startPoint));
      } catch (Exception e) {
         ALog.logError("Exception:%s @ SRPoly::newInstance", e);
         p = null;
      }
      return p;
   }

   /**
    * Returns null when no side begins at point. If several do, findAny may pick any of them.
    */
   private static ALine startWith(APoint2D point, Set<ALine> sides)
   {
      return sides.stream()
            .filter(s -> s.getFirstPoint().equals(point))
            .findAny()
            .orElse(null);
   }

   /**
    * The ArrayList copy makes the call resolve to the List overload, which checks the given order.
    */
   static public SRPoly newInstance(ALine[] array)
   {
      return newInstance(new ArrayList<>(Arrays.asList(array)));
   }

   /**
    * Checks only that each side starts where the previous one ended, not that the chain closes. A
    * gap throws IllegalArgumentException, which is caught, logged, and turned into a null result.
    * An empty list gives an empty polygon.
    */
   static public SRPoly newInstance(List<ALine> initialSides)
   {
      SRPoly p = new SRPoly();
      APoint2D expectPoint = null;
      try {
         for (ALine s : initialSides) {
            if (expectPoint != null) {
               if (!expectPoint.equals(s.getFirstPoint())) {
                  throw new IllegalArgumentException(
                        "Could not create a new instance as the initial sides are not connected in order!");
               }
            }
            p.addSide(s);
            expectPoint = s.getLastPoint();
         }
      } catch (Exception e) {
         ALog.logError("Exception %s with input: %s", e.getMessage(), initialSides);
         p = null;
      }
      return p;
   }

   /**
    * Checks if the side is inside of the given polygon
    * 
    * @param side side to be checked
    * @return true if it is inside
    */
   public boolean isInside(ALine side)
   {
      // The crossing sets are filled on the first call, when both are still empty.
      if (mHorizontalCross.isEmpty() && mVerticalCross.isEmpty()) {
         buildCrossInformation();
      }
      int nCrossedSides =
            side.isVertical() ? getNumCrossedHoriztonalSidesOnTheTop(side) : getNumCrossedVerticalSidesOnTheRight(side);
      return (nCrossedSides & 1) == 1;
   }

   Set<ALine> mHorizontalCross = new HashSet<>();
   Set<ALine> mVerticalCross = new HashSet<>();

   /**
    * Splits the sides into horizontal ones and all others, keeping chain order. A side is marked
    * in its set when it runs the same way as the previous side of its kind, so a ray that meets
    * such a side at its first point counts as crossing there. Example: horizontal directions +x,
    * −x, −x mark only the third side, since the wrap compares the first side with the last.
    */
   void buildCrossInformation()
   {
      mHorizontalCross.clear();
      mVerticalCross.clear();
      List<ALine> orderedHorizontalSides = new LinkedList<>();
      List<ALine> orderedVerticalSides = new LinkedList<>();
      for (ALine s : mSides) {
         if (s.isHorizontal()) {
            orderedHorizontalSides.add(s);
         }
         else {
            orderedVerticalSides.add(s);
         }
      }
      // Appending the first side again lets the last side be compared with the first. get(0)
      // throws if the polygon has no side of that kind.
      orderedHorizontalSides.add(orderedHorizontalSides.get(0));
      orderedVerticalSides.add(orderedVerticalSides.get(0));
      ALine prevHorizontalSide = null;
      for (ALine s : orderedHorizontalSides) {
         if (prevHorizontalSide != null) {
            if (sameHorizontalDirection(s, prevHorizontalSide)) {
               mHorizontalCross.add(s);
            }
         }
         prevHorizontalSide = s;
      }
      ALine prevVerticalSide = null;
      for (ALine s : orderedVerticalSides) {
         if (prevVerticalSide != null) {
            if (sameVerticalDirection(s, prevVerticalSide)) {
               mVerticalCross.add(s);
            }
         }
         prevVerticalSide = s;
      }
   }

   boolean sameHorizontalDirection(ALine s0, ALine s1)
   {
      // The sign product is positive only when both deltas are non-zero and share a sign.
      return cmpZero(s0.dX()) * cmpZero(s1.dX()) > 0;
   }

   boolean sameVerticalDirection(ALine s0, ALine s1)
   {
      return cmpZero(s0.dY()) * cmpZero(s1.dY()) > 0;
   }

   private long cmpZero(long v)
   {
      return v < 0 ? -1 : v == 0 ? 0 : 1;
   }

   /**
    * Strict bounds: a ray through an endpoint is not counted here but through the marked sides.
    */
   private boolean isIn(long v0, long v1, long v)
   {
      long min = Math.min(v0, v1);
      long max = Math.max(v0, v1);
      return v < max && v > min;
   }

   /**
    * Casts a ray upward from (x, midpoint y). type1 counts marked horizontal sides that start
    * exactly at x, and type2 counts horizontal sides strictly spanning x. Sides at or above the
    * midpoint height are included. Example: for side (5,0)-(5,4), y is 2, and side (0,10)-(10,10)
    * adds one to type2.
    */
   int getNumCrossedHoriztonalSidesOnTheTop(ALine verticalSide)
   {
      long x = verticalSide.getFirstPoint().getX();
      long y = (verticalSide.getFirstPoint().getY() + verticalSide.getLastPoint().getY()) / 2;
      // odd number indicates vertical is inside of polygon
      int type1Cross = (int) mSides.stream()
            .filter(ALine::isHorizontal)
            .filter(s -> s.getFirstPoint().getY() >= y)
            .filter(s -> s.getFirstPoint().getX() == x)
            .filter(s -> mHorizontalCross.contains(s))
            .count();
      int type2Cross = (int) mSides.stream()
            .filter(ALine::isHorizontal)
            .filter(s -> s.getFirstPoint().getY() >= y)
            .filter(s -> isIn(s.getFirstPoint().getX(), s.getLastPoint().getX(), x))
            .count();
      return type1Cross + type2Cross;
   }

   /**
    * Mirror of the upward count: a rightward ray from (midpoint x, y), counting vertical sides at
    * or to the right of the midpoint.
    */
   int getNumCrossedVerticalSidesOnTheRight(ALine horizontalSide)
   {
      long x = (horizontalSide.getFirstPoint().getX() + horizontalSide.getLastPoint().getX()) / 2;
      long y = horizontalSide.getFirstPoint().getY();
      // odd number indicates horizontal is inside of polygon
      int type1Cross = (int) mSides.stream()
            .filter(ALine::isVertical)
            .filter(s -> s.getFirstPoint().getX() >= x)
            .filter(s -> s.getFirstPoint().getY() == y)
            .filter(s -> mVerticalCross.contains(s))
            .count();
      int type2Cross = (int) mSides.stream()
            .filter(ALine::isVertical)
            .filter(s -> s.getFirstPoint().getX() >= x)
            .filter(s -> isIn(s.getFirstPoint().getY(), s.getLastPoint().getY(), y))
            .count();
      return type1Cross + type2Cross;
   }

   /**
    * Unlike equals, looks up each side flipped end to end in the other polygon.
    */
   public boolean isReverse(SRPoly other)
   {
      if (mSides.size() != other.mSides.size()) {
         return false;
      }
      return mSides.stream().allMatch(s -> other.has(s.reverse()));
   }

   /**
    * The duplicate check runs only with assertions enabled; without them a repeated side is
    * stored. Any add clears the cached hash.
    */
   public boolean addSide(ALine side)
   {
      assert !has(side);
      mSides.add(side);
      mHashCodeComputed = false;
      return true;
   }

   /**
    * An empty polygon accepts any side. Otherwise the side must not already be present in either
    * direction and must start at the current tail's end point.
    */
   public boolean canAddToTail(ALine side)
   {
      if (mSides.isEmpty()) {
         return true;
      }
      if (has(side) || has(side.reverse())) {
         return false;
      }
      return mSides.getLast().getLastPoint().equals(side.getFirstPoint());
   }

   /**
    * Looks up the tail's end point in the map without checking whether that side is already in
    * this polygon. getLast throws when there are no sides.
    */
   public Optional<ALine> findOneCanAddToTail(Map<APoint2D, ALine> linesByBeginpoint)
   {
      APoint2D currentEndpoint = mSides.getLast().getLastPoint();
      if (linesByBeginpoint.containsKey(currentEndpoint)) {
         return Optional.of(linesByBeginpoint.get(currentEndpoint));
      }
      return Optional.empty();
   }

   public boolean isClosed()
   {
      // Closed when the last side ends at the first side's start point; an empty polygon is not
      // closed.
      return mSides.isEmpty() ? false
            : mSides.getLast().getLastPoint().equals(mSides.getFirst().getFirstPoint());
   }

   /**
    * Pairs each vertical side whose x is within or on the cut's x range with the point at that x
    * on the cut's height. Only the x position is tested; the side's own y extent is not.
    */
   List<LineAndIntersectedPoint> getIntersectionsOnVerticalSides(ALine horizontalCut)
   {
      List<ALine> verticalSides = mSides.stream().filter(ALine::isVertical).collect(Collectors.toList());
      long y = horizontalCut.getFirstPoint().getY();
      List<LineAndIntersectedPoint> intersections = verticalSides.stream()
            .filter(s -> horizontalCut.xInOrOn(s.getFirstPoint().getX()))
            .map(s -> new LineAndIntersectedPoint(s, new APoint2D(s.getFirstPoint().getX(), y)))
            .collect(Collectors.toList());
      return intersections;
   }

   /**
    * Mirror for a vertical cut: only each horizontal side's y is tested against the cut's y range.
    */
   List<LineAndIntersectedPoint> getIntersectionsOnHorizontalSides(ALine verticalCut)
   {
      List<ALine> horizontalSides = mSides.stream().filter(ALine::isHorizontal).collect(Collectors.toList());
      long x = verticalCut.getFirstPoint().getX();
      List<LineAndIntersectedPoint> intersections = horizontalSides.stream()
            .filter(s -> verticalCut.yInOrOn(s.getFirstPoint().getY()))
            .map(s -> new LineAndIntersectedPoint(s, new APoint2D(x, s.getFirstPoint().getY())))
            .collect(Collectors.toList());
      return intersections;
   }

   boolean has(ALine line)
   {
      // Linear scan that uses ALine.equals, so a side flipped end to end is checked separately by
      // callers.
      return mSides.stream().anyMatch(s -> s.equals(line));
   }

   /**
    * Draws each side through GOD. Auto-close is off while the lines are added and turned back on
    * after flush.
    */
   public void testDebugGod(boolean reset)
   {
      if (reset) {
         GOD.reset();
      }
      GOD.setAutoClose(false);
      for (ALine l : mSides) {
         GOD.line(l.getFirstPoint().getX(), l.getFirstPoint().getY(), l.getLastPoint().getX(), l.getLastPoint().getY(),
               false);
      }
      GOD.flush();
      GOD.setAutoClose(true);
   }
}
