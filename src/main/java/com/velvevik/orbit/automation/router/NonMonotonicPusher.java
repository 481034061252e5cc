/*
 * Reshapes routed wires so they keep their width and clearance from pin shapes, then writes the
 * reshaped paths back to the wires. nonMonotonicPush runs a fixed chain: pick a snapping grid,
 * turn wires into flexible TopologicalObjects and pin sides into rigid ones, give rigid faces a
 * wedge-shaped Frontier listing the wires it crosses nearest first, link face and wires into
 * chains in pushGraph, then push paths outward along each chain. All stages share the object
 * lists, snapGrid and the PrettyRouter pr, which must be set before the run because determineGrid
 * reads its substrate. Pin conversion also runs developSprings, which builds SpringSets recording
 * the minimum spacing of wires that cross whiskers drawn from a pin and can pull wire vertices
 * into place along those whiskers.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.AGridUtil;
import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.AVector;
import com.velvevik.orbit.HierPin;

import edu.uci.ics.jung.graph.DirectedSparseGraph;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class NonMonotonicPusher
{

    /**
     * Eight directions in 45 degree steps counterclockwise from Right, plus Unknown; a direction
     * decides which way each axis of a point is snapped.
     */
    public enum PushDir { Right, UpRight, Up, UpLeft, Left, DnLeft, Dn, DnRight, Unknown };
    
    /**
     * The angle is truncated to an int before matching, so only exact multiples of 45 from 0 to
     * 315 select their direction; 44.9 becomes 44 and is not matched.
     */
    protected PushDir fromAngle(double angle)
    {
        int intAngle = (int)angle;
        switch(intAngle)
        {
            case 0: return PushDir.Right; 
            case 45: return PushDir.UpRight;
            case 90: return PushDir.Up;
            case 135: return PushDir.UpLeft;
            case 180:return PushDir.Left;
            case 225: return PushDir.DnLeft;
            case 270: return PushDir.Dn;
            case 315: return PushDir.DnRight;
        }
        // Every unmatched angle, including 360, negative values and non-multiples of 45, falls
        // through to Up, so Unknown is never returned from here.
        return PushDir.Up;
    }
    
    /**
     * The path is modified in place: each point is replaced by its directional snap, so angle 270
     * (Dn) moves every point's y down onto the grid and leaves x alone.
     */
    protected void snapPath(APath p, double angle)
    {
        PushDir dir = fromAngle(angle);
       
        for(int i = 0; i < p.getPointCount(); i++)
        {
            p.setPoint(i, snap(p.getPoint(i), dir));
        }
    }
    
    /**
     * isUp, isDn, isLeft and isRight each accept the pure direction and its two diagonal
     * neighbours, so a diagonal such as UpLeft satisfies two predicates and gets both axes
     * snapped.
     */
    protected boolean isUp(PushDir dir)
    {
        if ( (dir == PushDir.Up) ||
             (dir == PushDir.UpLeft) ||
             (dir == PushDir.UpRight) )
        {
            return true;
        }
        return false;
    }
    
    protected boolean isDn(PushDir dir)
    {
        if ( (dir == PushDir.Dn) ||
             (dir == PushDir.DnLeft) ||
             (dir == PushDir.DnRight) )
        {
            return true;
        }
        return false;
    }
    
    protected boolean isLeft(PushDir dir)
    {
        if ( (dir == PushDir.Left) ||
             (dir == PushDir.UpLeft) ||
             (dir == PushDir.DnLeft) )
        {
            return true;
        }
        return false;
    }
    
    protected boolean isRight(PushDir dir)
    {
        if ( (dir == PushDir.Right) ||
             (dir == PushDir.UpRight) ||
             (dir == PushDir.DnRight) )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Works on a copy, so the caller's point is never changed; with no grid the copy is returned
     * as is. Each axis is touched at most once because Up and Dn, and Left and Right, share no
     * members.
     */
    protected APoint2D snap(APoint2D p, PushDir dir)
    {
        APoint2D newP = new APoint2D(p);
        
        if(snapGrid != null)
        {
            if(isUp(dir))
            {
                // The offset from AGridUtil.snapDS is added to the coordinate; the flag is true
                // for the upward and rightward cases and false for the downward and leftward ones,
                // which is the only difference between the paired branches.
                long dy = AGridUtil.snapDS(p.getY(), snapGrid.getOrignY(), snapGrid.getDeltaY(), true);
                newP = newP.add(0, dy);
            }
              
            if(isDn(dir))
            {
                long dy = AGridUtil.snapDS(p.getY(), snapGrid.getOrignY(), snapGrid.getDeltaY(), false);
                newP = newP.add(0, dy);
            }
              
            if(isRight(dir))
            {
                long dx = AGridUtil.snapDS(p.getX(), snapGrid.getOrignX(), snapGrid.getDeltaX(), true);
                newP = newP.add(dx, 0);
            }  
              
            if(isLeft(dir))
            {
                long dx = AGridUtil.snapDS(p.getX(), snapGrid.getOrignX(), snapGrid.getDeltaX(), false);
                newP = newP.add(dx, 0);
            }  
        }
        
        return newP;
    }  
    
    /**
     * Result of pinToWireRelation: Connected when the pin point equals an end of the wire path,
     * SameNet when the nets match without that contact, DifferentNet otherwise.
     */
    public static enum ObstacleRelation { DifferentNet, SameNet, Connected };
    
    /**
     * Degrees; 90 keeps every pin as a four-sided rectangle, 45 lets useRectangle choose octagons,
     * and developSprings spaces its whiskers by half this value.
     */
    double mMinAngle = 90.0;

    /**
     * Holds every object, wires and pin faces alike; the flexible list holds only wires and the
     * rigid list only pin faces, and the same instances appear in both lists that contain them.
     */
    ArrayList<TopologicalObject> mTopologicalSet = new ArrayList<TopologicalObject>();
    
    ArrayList<TopologicalObject> mFlexibleTopologicalSet = new ArrayList<TopologicalObject>();
    ArrayList<TopologicalObject> mRigidTopologicalSet = new ArrayList<TopologicalObject>();
    
    /**
     * Filled only for wires, keyed by the Wire itself.
     */
    HashMap<DbObject,TopologicalObject> mDbToMo = new HashMap<DbObject, TopologicalObject>();
    
    /**
     * Set by determineGrid; snap accepts null, but getIntersectionOfPathAndFN and inGridAll read
     * it unguarded, so determineGrid has to run first.
     */
    AGrid snapGrid = null;
    
    /**
     * Source of floodable nodes, route information, the debug overlay and the parent substrate;
     * several stages dereference it, so setPrettyRouter must come before nonMonotonicPush.
     */
    protected PrettyRouter pr;
    
    public void setMinAngle(double angle)
    {
        mMinAngle = angle;
    }
    
    public void setPrettyRouter(PrettyRouter pr)
    {
        this.pr = pr;    
    }
    
    /**
     * Each step consumes the previous one: frontiers need both object lists, the graph needs
     * frontiers, relaxation walks the graph and the write-back copies the results. Lists and graph
     * are never cleared here, so a second call adds new objects beside those of the first.
     */
    public void nonMonotonicPush()
    {
        determineGrid();
        convertDbToTopologicalObjects();
        developOrderedNearFlexibleObjects();
        buildPushGraph();
        relaxPushGraph(true);
        convertTopologicalObjectsToDb();
    }
    
    /**
     * Holds a grid-snapped crossing point and the index of the path segment it lies on; idx stays
     * -1 only in an instance that is never returned.
     */
    static class IntersectionIndex
    {
        APoint2D intersection = null;
        int idx = -1;
    }
    
    /**
     * Finds where the path crosses the span of each floodable node; if the stretch between the two
     * crossings is diagonal, a corner is inserted to turn it into a horizontal and a vertical leg.
     * Returns true only when points were inserted; a missing crossing or an axis-aligned stretch
     * returns false.
     */
    protected boolean adjustInRegion(APath p, FloodableNode from, FloodableNode to)
    {
        IntersectionIndex pFrom = getIntersectionOfPathAndFN(p, from);
        IntersectionIndex pTo = getIntersectionOfPathAndFN(p, to);
        
        if( (pFrom != null) &&
            (pTo != null) )
        {
            // Both lookups may return null when no segment crosses, which is why both are tested
            // before building this line.
            ALine l = new ALine(pFrom.intersection, pTo.intersection);
            
            if( !l.isHorizontal() &&
                !l.isVertical() )
            {
                Topstacle anchor = pr.anchor(from, to);
                APoint2D center = anchor.getPoint();
                // The two candidate corners share one coordinate with each crossing, so either
                // yields a right-angled bend.
                APoint2D option0 = new APoint2D(pFrom.intersection.getX(), pTo.intersection.getY());
                APoint2D option1 = new APoint2D(pTo.intersection.getX(), pFrom.intersection.getY());
                long d0 = center.distance(option0);
                long d1 = center.distance(option1);
                
                // The corner farther from the anchor point is kept. Crossings (0,0) and (10,10)
                // with anchor (10,0): option0 (0,10) is about 14 away, option1 (10,0) is 0 away,
                // so option0 is inserted.
                if(d0 > d1)
                {
                    // The corner and then the second crossing go right after the segment index
                    // found for to, so they land between that segment's endpoints.
                    p.insertPoint(pTo.idx + 1, option0);
                    p.insertPoint(pTo.idx + 2, pTo.intersection);
                }
                else
                {
                    p.insertPoint(pTo.idx + 1, option1);
                    p.insertPoint(pTo.idx + 2, pTo.intersection);
                }
                return true;
            }
            
            return false;
        }
        return false; // No intersection. 
    }
    
    /**
     * Walks the segments in path order and returns the first one that crosses the node's span, so
     * a path crossing a span twice reports the earlier crossing.
     */
    protected IntersectionIndex getIntersectionOfPathAndFN(APath p, FloodableNode fn)
    {
        IntersectionIndex returnPt = new IntersectionIndex();
        
        ALine fnLine = new ALine(fn.span);
        // Both the span and each segment go through extendEnds(2) before the test, as every
        // intersects call in this class does.
        fnLine.extendEnds(2);
        
        for(int i = 0; i < (p.getPointCount() - 1); i++)
        {
            ALine l = new ALine(p.getPoint(i), p.getPoint(i + 1));
            l.extendEnds(2);
            
            if(l.intersects(fnLine))
            {
                returnPt.idx = i;
                
                APoint2D s = l.getIntersectLines(fnLine);
                
                // Unlike snap, which rounds in a chosen direction, each axis here goes to
                // AGridUtil.snap independently.
                long x = AGridUtil.snap(s.getX(), snapGrid.getOrignX(), snapGrid.getDeltaX());
                long y = AGridUtil.snap(s.getY(), snapGrid.getOrignY(), snapGrid.getDeltaY());
                
                returnPt.intersection = new APoint2D(x, y);
               
                return returnPt;
            }
        }

        return null;
    }

    private void obstacleClear()
    {
        for(TopologicalObject w : mFlexibleTopologicalSet)
        {
            APath p = w.current;
            
            FloodableNode prev = null;
            int i = 0;
            for(FloodableNode fn : pr.mWireToOrderedNodes.getCollection(w.w))
            {
                ALine l = fn.span;
                
                if(prev != null)
                    adjustInRegion(p, prev, fn);
                
                prev = fn;
                i++;
            }
        }
    }
    
    /**
     * Grid snapping runs before orthogonalising, so orthoAll compares the dx and dy of already
     * snapped points.
     */
    protected void cleanAll()
    {
        inGridAll();
        orthoAll();
    }
    
    /**
     * Builds a fresh path for each wire with every point snapped on both axes, then replaces
     * current with its cleanPath result; original is not touched.
     */
    protected void inGridAll()
    {
        for(TopologicalObject w : mFlexibleTopologicalSet)
        {
            APath path = w.current;
                
            APath newPath = new APath();
            for(int i = 0; i < path.getPointCount(); i++)
            {
                APoint2D p = new APoint2D(path.getPoint(i));
                long x = AGridUtil.snap(p.getX(), snapGrid.getOrignX(), snapGrid.getDeltaX());
                long y = AGridUtil.snap(p.getY(), snapGrid.getOrignY(), snapGrid.getDeltaY());
                
                newPath.addPoint(new APoint2D(x,y));
            }
            
            w.current = newPath.cleanPath();    
        }      
    }
    
    /**
     * Rewrites each wire's current path so every segment is either an exact 45 degree diagonal or
     * is preceded by an added corner that takes the next point's x and this point's y.
     */
    protected void orthoAll()
    {
        for(TopologicalObject w : mFlexibleTopologicalSet)
        {
            APath path = w.current;
                
            APath newPath = new APath();
            for(int i = 0; i < path.getPointCount() - 1; i++)
            {
                newPath.addPoint(path.getPoint(i));
                
                long dx = path.getPoint(i+1).xDistance(path.getPoint(i));
                long dy = path.getPoint(i+1).yDistance(path.getPoint(i));
                
                // (0,0) to (10,4): abs dx 10 differs from abs dy 4, so the corner (10,0) is added
                // and the segment becomes horizontal then vertical. (0,0) to (5,5) is kept as one
                // diagonal.
                if((Math.abs(dx) != Math.abs(dy)) || (dx == 0) || (dy == 0))
                    newPath.addPoint(path.getPoint(i+1).getX(), path.getPoint(i).getY());
            }
            // The loop only adds segment starts and corners, so the final point has to be added
            // here; a one-point path yields just that point.
            newPath.addPoint(path.getLastPoint());
            
            w.current = newPath;    
        }              
    }
    
    /**
     * Uses the substrate's grid named Manufacturing Grid when there is one; otherwise a grid from
     * AGrid(5,5,0,0) is used.
     */
    protected void determineGrid()
    {
    	NamedGrid ngGrid = (NamedGrid)NamedGrid.get(pr.mParent.getSubstrate(), "Manufacturing Grid");
    	if(ngGrid != null)
        {
            snapGrid = ngGrid.getGrid();    
        }
    	else
    	{
    		snapGrid = new AGrid(5,5,0,0);
    	}	
    }
    
    /**
     * Only wire objects are written back, since pin faces have no Wire. The width of the wire's
     * existing path is set on current before setPath, so reshaping never changes a wire's width.
     */
    protected void convertTopologicalObjectsToDb()
    {
        for(int i = 0; i < mTopologicalSet.size(); i++)
        {
            TopologicalObject iMO = mTopologicalSet.get(i);
            
            if(iMO.w != null)
            {
               long w = iMO.w.getPath().getWidth();
               iMO.current.setWidth(w);
               iMO.w.setPath(iMO.current);
            }
            
        }
    }
    
    /**
     * Points at one vertex of a path; springs keep these so pullWiresThroughSpring can move the
     * vertex and removeWireFromSpring can keep the indices valid after a deletion.
     */
    static class PathIndex
    {
        APath path;
        int index;
    }
    
    /**
     * One wire crossing a whisker. d is the distance from the whisker start; index and
     * dFromVertex, set only by the four-argument constructor, give the crossed segment and the
     * distance from that segment's first vertex.
     */
    static class SortedIntersection implements Comparable<SortedIntersection>
    {
        long d;
        long dFromVertex;
        int index;
        
        TopologicalObject t;
    
        PathIndex pathIndex = new PathIndex();
        
        public SortedIntersection(long d, TopologicalObject t)
        {
            this.d = d;
            this.t = t;
        }
        
        public SortedIntersection(long d, TopologicalObject t, int index, long dFromVertex)
        {
            this.d = d;
            this.t = t;
            this.index = index;
            this.dFromVertex = dFromVertex;
        }
        /**
         * Orders by d alone, so two crossings at the same distance compare equal and
         * Collections.sort, being stable, keeps their input order.
         */
        @Override
        public int compareTo(SortedIntersection o)
        {
            if(d < o.d)
                return (-1);
            else if(d > o.d)
                return (1);
            
            return (0);
        }    
    }
    
    
    /**
     * Produces at most one entry per wire object, in the order that object first appears in the
     * input; the processed set skips its later entries.
     */
    protected LinkedList<SortedIntersection> cleanIntersections(LinkedList<SortedIntersection> intersections)
    {
        LinkedList<SortedIntersection> clean = new LinkedList<SortedIntersection>();
        
        HashSet<TopologicalObject> processed = new HashSet<TopologicalObject>(); 
        
        for(int i = 0; i < intersections.size(); i++)
        {
            if(processed.contains(intersections.get(i).t))
                continue;
            
            processed.add(intersections.get(i).t);
            
            Integer best = i;
            
            for(int j = i+i; j < intersections.size(); j++)
            {
                if(intersections.get(i).t.equals( intersections.get(j).t) &&
                   (intersections.get(j).d < intersections.get(best).d) )
                {
                    best = j;
                }
            }
            
            clean.add(intersections.get(best));
        }
        
        return (clean);
    }

    
    /**
     * A wedge in front of a pin face: whisker is the centre ray, and startSection and endSection
     * are rays of the same length turned by minus and plus half of cAngle. Whisker angle 90 with
     * cAngle 90 gives section rays at 45 and 135 degrees.
     */
    protected static class Frontier
    {
        protected ALine whisker;
        protected ALine startSection;
        protected ALine endSection;
        protected ALine startSectionExpanded;
        protected ALine endSectionExpanded;
        protected APath frontier;
        
        protected double cAngle;
        
        /**
         * flexibleList holds the crossing wires nearest first; pushNodes receives the root node
         * that buildPushGraph creates for this frontier.
         */
        protected LinkedList<SortedIntersection> flexibleList = new LinkedList<SortedIntersection>();
        protected LinkedList<PushNode> pushNodes = new LinkedList<PushNode>();
        
        /**
         * The pin face owning this frontier; it is assigned after construction, and
         * developPusherPath and push read its point, centre and angleFace, so it must be set
         * before any push.
         */
        protected TopologicalObject from;
         
        public Frontier(ALine whisker, double angle, APath frontier)
        {
            this.whisker = whisker;
            this.frontier = frontier;
            this.cAngle = angle;
            
            double a = whisker.getAngle();
            double a0 = a - (cAngle / 2.0);
            double a1 = a0 + cAngle;
            
            startSection = new ALine();
            endSection = new ALine();
            
            startSection = whisker.getP0().makeVector(whisker.getLength(), a0);
            endSection = whisker.getP0().makeVector(whisker.getLength(), a1);
            
            // startSectionExpanded is startSection moved 500 units toward a0 - 90 degrees;
            // endSectionExpanded below is endSection moved 500 units toward a0 + 90 degrees.
            AVector push0 = new AVector(500, Math.toRadians(a0 - 90.0));
            startSectionExpanded = new ALine(startSection);
            startSectionExpanded.moveBy((long)push0.getX(), (long)push0.getY());
            
            AVector push1 = new AVector(500, Math.toRadians(a0 + 90.0));
            endSectionExpanded = new ALine(endSection);
            endSectionExpanded.moveBy((long)push1.getX(), (long)push1.getY());
        }
        
        public double angle()
        {
            return whisker.getAngle();
        }
        
        public void setFlexibleList(LinkedList<SortedIntersection> intersections)
        {
            flexibleList = intersections;
        }
        
        /**
         * Returns the wires in flexibleList order, nearest first, keeping any repeats.
         */
        public LinkedList<TopologicalObject> getFlexibleFrontier()
        {
            LinkedList<TopologicalObject> list =new LinkedList<TopologicalObject>();
            for (SortedIntersection intersection : flexibleList)
            {
                list.add(intersection.t);
            }
            return (list);
        }
    }
    
    static class PushSet extends LinkedList<TopologicalObject> {}
    
    /**
     * Vertex of pushGraph pairing an object with the frontier it was created for; as an inner
     * class it reaches pr, pushGraph and snap of the enclosing pusher.
     */
    protected class PushNode
    {
        protected TopologicalObject t;
        protected Frontier frontierTri;
        
        public PushNode(TopologicalObject t, Frontier frontierTri)
        {
            this.t = t;
            this.frontierTri = frontierTri;
        }

        protected APath extractInfluentialSection()
        {
            if(!t.flexible)
                return (t.original);

            return (t.original);
        }

        protected class AreaPusher
        {
            Frontier frontierArea;
        }
        
        /**
         * Rotates both paths about the pin point by 90 - angle degrees, which maps direction angle
         * onto 90, lets PathUtil.moveAbove work in that frame and rotates the result back. For
         * angle 0 the rotation is 90 degrees, so a rightward push becomes an upward one.
         */
        protected APath maxPath(Frontier frontier, APath above, APath below, double angle)
        {
            AffineTransform t = new AffineTransform();
            AffineTransform t0 = new AffineTransform();
            
            long cx = frontier.from.t.point.getX();
            long cy = frontier.from.t.point.getY();
            
            double incrAngle = 90.0 - angle;
            
            t.setToRotation(Math.toRadians(incrAngle), cx, cy);
            t0.setToRotation(Math.toRadians(-incrAngle), cx, cy);
            
            APath aboveT = above.transform(t);
            APath belowT = below.transform(t);
            
            APath pushedPath = PathUtil.moveAbove(aboveT, belowT);
            
            return (pushedPath.transform(t0));
        }
        
        /**
         * Builds the lines that cut the pushed path: in the rotated frame the pusher's ends are
         * snapped UpLeft and UpRight, l0 and l1 run from the pin's y level to those ends, and
         * test0 and test1 run from the pin point to them.
         */
        class Plunger
        {
            APath face;
            
            ALine l0;
            ALine l1;
            
            ALine test0;
            ALine test1;
            
            public void develop(APath source, APoint2D center, double angle)
            {
                face = source.copy();
                AffineTransform t = new AffineTransform();
                AffineTransform t0 = new AffineTransform();
                
                long cx = center.getX();
                long cy = center.getY();
                
                double incrAngle = 90.0 - angle;
                
                t.setToRotation(Math.toRadians(incrAngle), cx, cy);
                t0.setToRotation(Math.toRadians(-incrAngle), cx, cy);
                
                APath faceT = face.transform(t);
                
                if(faceT.getFirstPoint().getX() > faceT.getLastPoint().getX())
                {
                    APoint2D p1 = snap(faceT.getFirstPoint(), PushDir.UpLeft);
                    APoint2D p0 = snap(faceT.getLastPoint(), PushDir.UpRight);
                    
                    l0 = new ALine(p1.getX(), cy, p1.getX(), p1.getY());
                    l1 = new ALine(p0.getX(), cy, p0.getX(), p0.getY());
                    
                    test0 = new ALine(cx, cy, p1.getX(), p1.getY());
                    test1 = new ALine(cx, cy, p0.getX(), p0.getY());
                }
                else
                {
                    APoint2D p0 = snap(faceT.getFirstPoint(), PushDir.UpLeft);
                    APoint2D p1 = snap(faceT.getLastPoint(), PushDir.UpRight);
                    
                    l0 = new ALine(p0.getX(), cy, p0.getX(), p0.getY());
                    l1 = new ALine(p1.getX(), cy, p1.getX(), p1.getY());  
                    
                    test0 = new ALine(cx, cy, p0.getX(), p0.getY());
                    test1 = new ALine(cx, cy, p1.getX(), p1.getY());   
                }
                
                APoint2D p0 = snap(faceT.getFirstPoint(), PushDir.UpLeft);
                APoint2D p1 = snap(faceT.getLastPoint(), PushDir.UpRight);
                
                l0 = new ALine(p0.getX(), cy, p0.getX(), p0.getY());
                l1 = new ALine(p1.getX(), cy, p1.getX(), p1.getY());
                
                // All four lines are mapped back with t0, so callers can cut paths in world
                // coordinates.
                l0 = l0.transform(t0);
                l1 = l1.transform(t0);
                
                test0 = test0.transform(t0);
                test1 = test1.transform(t0);                
            }
        }
        
        /**
         * Turns the part of belowPath inside the wedge into a pusher offset by separation. Returns
         * null when the wedge section has no middle part. The offset is taken in a frame rotated
         * so the frontier direction points to 90 degrees.
         */
        protected APath developPusherPath(Frontier frontier, APath belowPath, long separation)
        {
            PathSection belowSection = PathSection.createPathSection2(belowPath, frontier.startSection, frontier.endSection);
            
            if(belowSection.getMid() == null)
                return null;
            
            AffineTransform t = new AffineTransform();
            AffineTransform t0 = new AffineTransform();
            
            long cx = frontier.from.t.point.getX();
            long cy = frontier.from.t.point.getY();
            
            double incrAngle = 90.0 - frontier.angle();
            
            t.setToRotation(Math.toRadians(incrAngle), cx, cy);
            t0.setToRotation(Math.toRadians(-incrAngle), cx, cy);
            
            APath below = belowSection.getMid().copy();
            below = below.cleanPath();
                
            APath transformed = below.transform(t);
            
            // Reversing makes the first point the leftmost, so the chord angle and its two normals
            // below are measured the same way whatever the path's direction.
            boolean leftToRight = transformed.getFirstPoint().getX() < transformed.getLastPoint().getX();
            
            if(!leftToRight)
                transformed.reverse();
              
            ALine l = new ALine(transformed.getFirstPoint(), transformed.getLastPoint());
            double transformedAngle = l.getAngle();
            double pushDir0 = transformedAngle + 90.0;
            double pushDir1 = transformedAngle - 90;
            
            APath test0 = transformed.copy();
            APath test1 = transformed.copy();
            
            AVector push0 = new AVector(separation, Math.toRadians(pushDir0));
            AVector push1 = new AVector(separation, Math.toRadians(pushDir1));
            test0.movePathBy(push0);
            test1.movePathBy(push1);
            
            // Both sides are tried and the copy lying farther from the pin centre is kept, so the
            // pusher always sits on the side away from the pin.
            if(test0.distance(frontier.from.c) > test1.distance(frontier.from.c))
            {
                transformed = test0;
            }
            else
            {
                transformed = test1;    
            }
            
            long s = separation;
            double sectionAngle;
            
            if(useRectangle(frontier.from.t))
                sectionAngle = 45.0;
            else
                sectionAngle = 22.5;
            
            // The ends are lengthened along the chord by separation times tan(sectionAngle):
            // rectangle faces use 45 degrees, so separation 100 adds 100 at each end; octagon
            // faces use 22.5 degrees, adding about 41.
            s = (long)((double)s * Math.tan(Math.toRadians(sectionAngle)));
            AVector end1 = new AVector(s, Math.toRadians(transformedAngle ));
            
            transformed.insertPoint(0, transformed.getFirstPoint().sub(end1));
            transformed.addPoint(transformed.getLastPoint().add(end1));
            
            below =  transformed.transform(t0);
            
            // Snapped in the direction of this node's face angle, which comes from fromAngle, so
            // non-multiples of 45 snap as Up.
            snapPath(below, this.t.angleFace);
            
            return (below);
        }
        
        /**
         * Rebuilds abovePath so its part in front of the pusher is moved clear of it. abovePath
         * itself is returned unchanged when no pusher can be built or the test lines cut fewer
         * than two points from it.
         */
        protected APath moveAboveInSection(Frontier frontier, APath belowPath, APath abovePath, long separation, boolean debug, int ply)
        {
            APath pusherPath = developPusherPath(frontier, belowPath, separation);
            
            if(pusherPath == null)
                return (abovePath);
            
            if(debug)
            {
                developPusherPath(frontier, belowPath, separation);
                
                pr.overlay.drawPath(pusherPath, Color.RED);
                pr.overlay.drawPath(frontier.startSection.toPath(1), Color.PINK);
                pr.overlay.drawPath(frontier.endSection.toPath(1), Color.PINK);
            }
            
            Plunger p = new Plunger();
            
            p.develop(pusherPath, frontier.from.t.point, frontier.from.angleFace);
            
            PathSection ps = PathSection.createPathSection2(abovePath, p.test0, p.test1);
            
            // Only when the test lines find a real section is the path cut again between l0 and
            // l1; that second cut is the section that gets replaced.
            if((ps.mid != null) && (ps.mid.getPointCount() >= 2))
                ps = PathSection.createPathSection2(abovePath, p.l0, p.l1);
            else
                return abovePath;
            
            if(debug)
            {
                pr.overlay.drawPath(abovePath, Color.PINK);
                pr.overlay.drawPath(p.l0.toPath(1), Color.BLACK);
                pr.overlay.drawPath(p.l1.toPath(1), Color.BLACK);
            }
            
            if( (ps.mid == null) || // No obstacle, or not between us.
                (ps.mid.getPointCount() <= 1))
            {
                return abovePath;
            }
            
            // The middle section is cleaned, pushed above the pusher by maxPath and put back in
            // place of the old middle, so the parts outside l0 and l1 keep their geometry.
            ps.setMid(ps.getMid().cleanPath());
            APath returnMidPath = maxPath(frontier, ps.getMid(), pusherPath, frontier.from.angleFace);
            
            if(debug)
                pr.overlay.drawPath(ps.getMid(), Color.YELLOW);
            
            ps.setMid(returnMidPath);
            
            APath returnPath = ps.assemble();
            
            if(debug)
            {
                PathSection psTest = PathSection.createPathSection2(abovePath, p.l0, p.l1);
            }
            
            return returnPath;
        }
        
        /**
         * Pushes beingPushed away from this node's current path and then pushes onward from the
         * result. Clearance: with no route information for the pusher, such as a pin face, a
         * Connected pin logs and leaves it 0, SameNet uses only the pushed wire's clearance, and
         * anything else uses the larger of the two.
         */
        public void push(PushNode beingPushed, Frontier frontier, APath plunger, int ply, boolean debug)
        {
            debugCounter++;

            // Debug drawing is always on.
            debug = true;

            APath toPath = beingPushed.t.current.copy();
            toPath.setWidth(beingPushed.t.current.getWidth() );
            
            long c0 = 0;
            long c1 = 0;
            
            SingleLayerRouter.RouteInformation r0 = pr.mWireToRouteInformation.get(t.w);
            if(r0 != null)
                c0 = r0.getClear();

            SingleLayerRouter.RouteInformation r1 = pr.mWireToRouteInformation.get(beingPushed.t.w);
            
            if(r1 != null)
                c1 = r1.getClear();

            long clr = 0;
            
            if(r0 == null)  
            {
                ObstacleRelation r = pinToWireRelation(t, beingPushed.t);
                if(r == ObstacleRelation.Connected)
                {
                    ALog.logInfo("Problem");   
                }
                else if(r == ObstacleRelation.SameNet)
                {
                    clr = c1;   
                }
                else
                {
                    clr = Math.max(c1, c0);
                }
            }
            else
            {
                clr = Math.max(c1, c0);
            }
            
            // Half of each width plus clearance: widths 100 and 60 with clearance 20 give 50 + 30
            // + 20 = 100.
            long separation = (t.current.getWidth() / 2) + (toPath.getWidth() / 2);
            
            APath resultingPath = null;
                
            resultingPath = moveAboveInSection(frontier, plunger, toPath, separation + clr, debug, ply);
                    
            if(resultingPath != null)
            {
                // The width is reapplied from toPath onto the new current path.
                beingPushed.t.current = resultingPath;
                beingPushed.t.current.setWidth(toPath.getWidth());
                
                // The reshaped path becomes the plunger for the next wire in the chain, one ply
                // deeper. buildPushGraph creates fresh nodes per frontier and links them only
                // forward, so this recursion ends at the chain's last wire.
                for(PushNode pnNext : pushGraph.getSuccessors(beingPushed))
                {
                    beingPushed.push(pnNext, frontier, resultingPath, ply + 1, debug);
                }
            }  
        }
    }
    
    
    protected static class PushEdge
    {
        double angle;    
    }
    
    protected DirectedSparseGraph<PushNode, PushEdge> pushGraph = new DirectedSparseGraph<PushNode, PushEdge>();
    
    /**
     * For each rigid face with a frontier, makes a root node and one node per flexible wire in
     * nearest-first order, each linked from the one before, so every frontier yields a separate
     * chain face, wire1, wire2 and so on.
     */
    protected void buildPushGraph()
    {
        for(TopologicalObject p0 : mRigidTopologicalSet)
        {
            Frontier frontier = p0.getFrontier();
            
            if(frontier == null)
                continue;
            
            // Push nodes for the Frontier
            PushNode pn0 = new PushNode(p0, frontier);
            frontier.pushNodes.add(pn0);
            pushGraph.addVertex(pn0);
            TopologicalObject wireAttachedToPad = netToMonotonicWire(p0.net);
            wireAttachedToPad = null;
            
            PushNode pnw = null;
            
            // Add all wire nodes in the frontier
            
            boolean first = true;
            PushNode lastRigid = pn0;
            
            for(TopologicalObject p1 : frontier.getFlexibleFrontier())
            {
                 PushNode pn = new PushNode(p1, frontier);
                 pushGraph.addVertex(pn);
                 
                 if(first)
                 {
                     if(pnw != null)
                     {
                         PushEdge e = new PushEdge();
                         pushGraph.addEdge(e, pnw, pn);
                     }
                     first = false;
                 }
                 
                 PushEdge e = new PushEdge();
                 pushGraph.addEdge(e, lastRigid, pn);
                 lastRigid = pn;
            }
        }
    }
    
    int debugCounter = 0;
    
    /**
     * Processes rigid faces in the order of TopologicalObject.compareTo. The first plunger is the
     * straight line between the face's first and last points; the rest of each chain is driven by
     * recursion inside push.
     */
    protected void relaxPushGraph(boolean debug)
    {
        debug = false;
        
        boolean seen = false;
        
        Collections.sort(mRigidTopologicalSet);
        
        for(TopologicalObject p0 : mRigidTopologicalSet)
        {
            Frontier frontier = p0.getFrontier();
            
            if(frontier == null)
                continue;
            
            APath plunger = new APath();
            
            plunger.addPoint(frontier.frontier.getFirstPoint());
            plunger.addPoint(frontier.frontier.getLastPoint());
            
            // Only frontiers whose whisker angle is exactly 0, 45, 90, 180 or 315 degrees are
            // pushed; any other angle skips the face.
            if(  (frontier.angle() != 180.0) &&
                 (frontier.angle() != 45.0) &&
                 (frontier.angle() != 90.0) &&
                 (frontier.angle() != 315.0) &&
                 (frontier.angle() != 0.0) )
                continue;
                
            for (PushNode pnFromPin : frontier.pushNodes)
            {
                // getNeighbors includes predecessors as well as successors, but a root node has no
                // incoming edges here, so these are just its first wire.
                Collection<PushNode> pushNodes = pushGraph.getNeighbors(pnFromPin);

                for (PushNode pnPushed : pushNodes)
                {
                    pnFromPin.push(pnPushed, frontier, plunger, 0, debug);
                }
            }
        }
    }
    
    /**
     * Delegates with the face's pin shape.
     */
    protected ObstacleRelation pinToWireRelation(TopologicalObject pinT, TopologicalObject wireT)
    {
        return pinToWireRelation(pinT.t, wireT);
    }

    /**
     * Checks run in order: null pin, a net that is not the same object, a missing wire path or a
     * missing pin point each give DifferentNet; a pin point equal to either end of the wire's
     * database path gives Connected; anything left is SameNet.
     */
    protected ObstacleRelation pinToWireRelation(Topstacle topstacle, TopologicalObject wireT)
    {
        if(topstacle == null)
        {
            return (ObstacleRelation.DifferentNet);
        }

        if(topstacle.net != wireT.net)
            return (ObstacleRelation.DifferentNet);

        Wire w = (Wire)wireT.w;

        if(w.getPath() == null)
            return (ObstacleRelation.DifferentNet);

        if(topstacle.point == null)
            return (ObstacleRelation.DifferentNet);

        if(topstacle.point.equals(w.getPath().getFirstPoint()))
            return (ObstacleRelation.Connected);

        if(topstacle.point.equals(w.getPath().getLastPoint()))
            return (ObstacleRelation.Connected);

        return (ObstacleRelation.SameNet);
    }
    
    
    static class Intersections extends LinkedList<SortedIntersection>{}
    
    /**
     * Collects candidate crossing lists; sort returns the one with the most entries, keeping the
     * earliest added on a tie because only a strictly larger size replaces it. Sizes 3, 5, 5
     * select the second list; no lists gives null.
     */
    protected class IntersectionSorter
    {
        LinkedList<Intersections> sets = new LinkedList<Intersections>();
        
        public void add(Intersections list)
        {
            sets.add(list);
        }
        
        public Intersections sort()
        {
            Intersections returnSet = new Intersections();
            
            LinkedList<Intersections> work = new LinkedList<Intersections>();
            
            Intersections best = null;
            int bestSize = 0;
            
            for(Intersections intersections : sets)
            {
                
                if( (best == null) || intersections.size() > bestSize) 
                {
                    best = intersections;
                    bestSize = intersections.size();
                }
            }
            
            return (best);
        }
    }
    
    // Collectively representing a rigid interface on the aggressor(pin)
    // and a frontier.
    
    protected void developOrderedNearFlexibleObjects()
    {
        // For each rigid face, the whiskers reach past every intersection point of the pin's
        // floodable nodes: maxLength is the farthest such point plus 2, and half the larger bound
        // side is added on top.
        for(TopologicalObject pin : mRigidTopologicalSet)
        {
            Topstacle topstacle = (Topstacle) pin.t ;
            
            HierPin hp = (HierPin)topstacle.owner; 
            
            ArrayList<FloodableNode> fns = pr.topstacleToFloodableNodes(topstacle);
            long maxLength = 0;
            
            for(FloodableNode fn : fns)
            {
                for(APoint2D intersection : pr.intersectionPoints(fn))
                {
                    long length = topstacle.point.distance(intersection) + 2;
                    maxLength = Math.max(length, maxLength); 
                }
            }
            
            // With debugPins empty, debug stays false and no pin is skipped; adding net name
            // fragments would restrict the work to matching pins whose pin is named IOVia.
            LinkedList<String> debugPins = new LinkedList<String>();
            
            boolean debug = false;

            for(String dp : debugPins)
            {
                if( (pin.t.net.getName().contains(dp)) &&
                    (hp.getPin().getName().equals("IOVia")) ) 
                {
                    debug = true;
                    break;
                }
            }
            
            if( (debug  == false) && 
                (debugPins.size() > 0) )
            {
                continue;    
            }
       
            double facetAngle;
            
            if(useRectangle(topstacle))
            {
                facetAngle = 90.0;
            }
            else
            {
                facetAngle = 45.0;
            }
                
            // Only the step equal to the face's angleFace is used, so a face whose angleFace is
            // not a multiple of facetAngle gets no frontier.
            for(double angle = 0; angle < 360.0; angle += facetAngle)
            {
                if(pin.angleFace != angle)
                    continue;

                long distanceToEdge = Math.max(topstacle.getBounds().height() / 2, topstacle.getBounds().width() / 2);
                
                ALine whisker = topstacle.point.makeVector(maxLength + distanceToEdge, angle);

                ALine whisker1 = null;
                ALine whisker2 = null;
                
                double halfAngle = 45;
                
                if(facetAngle == 90.0)
                {
                    // The half angle is the angle from the centre to the corner. For faces 0 and
                    // 180, UR at 45 and LR at 315 in a square give (45 + 45) / 2 = 45; bounds 200
                    // wide and 100 high give UR at about 26.6 and half angle 26.6.
                    if((angle == 0) || (angle == 180))
                    {
                        ALine test1 = new ALine(topstacle.getBounds().center(), topstacle.getBounds().getUR());
                        ALine test2 = new ALine(topstacle.getBounds().center(), topstacle.getBounds().getLR());
                    
                        double angle1 = test1.getAngle();
                        double angle2 = test2.getAngle();
                    
                        halfAngle = angle1 + (360.0 - angle2);
                        halfAngle = halfAngle / 2;
                    
                    }
                    else
                    {
                        ALine test1 = new ALine(topstacle.getBounds().center(), topstacle.getBounds().getUR());
                        ALine test2 = new ALine(topstacle.getBounds().center(), topstacle.getBounds().getUL());
                    
                        double angle1 = test1.getAngle();
                        double angle2 = test2.getAngle();
                    
                        // For faces 90 and 270 it is half the gap between UL and UR: a square
                        // gives (135 - 45) / 2 = 45, while bounds 200 by 100 give (153.4 - 26.6) /
                        // 2, about 63.4.
                        halfAngle = angle2 - angle1;
                        halfAngle = halfAngle / 2;
                    }
                }
                else
                {
                    // Octagon faces are 45 degrees apart, so each wedge spans 45 degrees.
                    halfAngle = 45.0 / 2.0;
                }
                    
                // The two side whiskers lie on the wedge edges and have the same length as the
                // centre one.
                whisker1 = topstacle.point.makeVector(maxLength + distanceToEdge, angle - halfAngle);
                whisker2 = topstacle.point.makeVector(maxLength + distanceToEdge, angle + halfAngle);
               
                Frontier frontierArea = new Frontier(whisker, (halfAngle * 2), pin.original);
                frontierArea.from = pin;
                
                Intersections intersections = new Intersections();
                Intersections intersections1 = new Intersections();
                Intersections intersections2 = new Intersections();
        
                // Wires touching this pin are left out. The test uses each wire's database path,
                // not its current working path, and records at most one nearest crossing per wire
                // on each whisker.
                for(TopologicalObject wireObject : mFlexibleTopologicalSet)
                {
                    Wire w = (Wire)wireObject.w;
            
                    if(pinToWireRelation(pin, wireObject) == ObstacleRelation.Connected)
                        continue;
                    
                    APath p = w.getPath();

                    {
                    Long minD = null;
                    Long minD1 = null;
                    Long minD2 = null;
                    
                    {
                       for(ALine lOfPath : p.getLines())
                       {
                           lOfPath.extendEnds(2);
                           
                           if(whisker.intersects(lOfPath))
                           {
                               APoint2D intersection = whisker.getIntersectLines(lOfPath);
                               long d = Math.abs(whisker.getP0().distance(intersection));
                           
                               if( (minD == null) || (d < minD) )
                               {
                                   minD = d;
                               }
                           }
                           
                           if(whisker1.intersects(lOfPath))
                           {
                               APoint2D intersection = whisker1.getIntersectLines(lOfPath);
                               long d = Math.abs(whisker1.getP0().distance(intersection));
                           
                               if( (minD1 == null) || (d < minD1) )
                               {
                                   minD1 = d;
                               }
                           }
                          
                           if(whisker2.intersects(lOfPath))
                           {
                               APoint2D intersection = whisker2.getIntersectLines(lOfPath);
                               long d = Math.abs(whisker2.getP0().distance(intersection));
                           
                                if( (minD2 == null) || (d < minD2) )
                                {
                                    minD2 = d;
                                }
                           }
                       }
                    }
                    
                    if(minD != null)
                    {
                        intersections.add(new SortedIntersection(minD, wireObject));
                    }
                    
                    if(minD1 != null)
                    {
                        intersections1.add(new SortedIntersection(minD1, wireObject));
                    }
                    
                    if(minD2 != null)
                    {
                        intersections2.add(new SortedIntersection(minD2, wireObject));
                    }
                 }
                }

                // Sorting by d puts the nearest wire first in each list.
                Collections.sort(intersections);
                Collections.sort(intersections1);
                Collections.sort(intersections2);
                
                // The whisker set with the most intersections becomes the flexible frontier.
                IntersectionSorter is = new IntersectionSorter();
                
                is.add(intersections);
                is.add(intersections1);
                is.add(intersections2);
                
                Intersections complete = is.sort();
                
                frontierArea.setFlexibleList(complete);
                
                pin.setFrontier(frontierArea);
            }
        }
    }

    /**
     * Takes the wires from the keys of pr.mWiretoLastFn, cleans each one before copying its path,
     * and gives every object a working copy through close. The list is then ordered by PathSorter.
     */
    protected void convertWiresToTopologicalObjects()
    {
        for(Wire w : pr.mWiretoLastFn.keySet())
        {
            w.clean();
            TopologicalObject tObject = new TopologicalObject();
            tObject.original =(APath) w.getPath().copy();
            tObject.net = w.getNet();
            tObject.flexible = true;
            tObject.close();
            tObject.w = w;
            
            mFlexibleTopologicalSet.add(tObject);
            mTopologicalSet.add(tObject);
            mDbToMo.put(w, tObject);
            
        }
        
        Collections.sort(mFlexibleTopologicalSet, new PathSorter());
    }

    /**
     * Ascending by x of the first point, then by its y; paths starting at the same point compare
     * equal.
     */
    public static class PathSorter implements Comparator<TopologicalObject>
    {
        @Override
        public int compare(TopologicalObject o1, TopologicalObject o2)
        {
            APath p0 = o1.original;
            APath p1 = o2.original;
            
            if(p0.getFirstPoint().getX() < p1.getFirstPoint().getX())
                return (-1);
            
            if(p0.getFirstPoint().getX() > p1.getFirstPoint().getX())
                return (1);
            
            if(p0.getFirstPoint().getY() < p1.getFirstPoint().getY())
                return (-1);

            if(p0.getFirstPoint().getY() > p1.getFirstPoint().getY())
                return (1);
            
            return (0);
        }
    }
    
    /**
     * Any mMinAngle other than 45 always yields a rectangle. At 45, an AOctagon shape uses octagon
     * faces, and so does any other shape whose polygon has at least 8 points and square bounds: 16
     * points in 100 by 100 bounds gives an octagon, in 100 by 120 bounds a rectangle.
     */
    protected boolean useRectangle(Topstacle topstacle)
    {
        boolean useRectangle = true;
        
        ARect r = topstacle.getBounds();
        if(mMinAngle == 45.0)
        {
            if(topstacle.getShape() instanceof AOctagon)
            {
                useRectangle = false;
            }
            else
            {
                APolygon poly = (APolygon)topstacle.getShape().toPoly();
                if(poly.getPointCount() >= 8)
                {
                    if(r.width() == r.height())
                    {
                        useRectangle = false;
                    }
                }
            }
        }
        
        return (useRectangle);
    }
    
    protected void convertPinsToTopologicalObjects()
    {
        // A set, so a pin shared by several channels is converted once.
        HashSet<Topstacle> topstacles = new HashSet<Topstacle>();
        
        for(FloodableNode fn : pr.mFloodableNodes)
        {
            if(fn.isChannel)
            {
                topstacles.add((Topstacle)fn.mChannel.getP1());
                topstacles.add((Topstacle)fn.mChannel.getP2());
            }
        }
        
        for(Topstacle topstacle : topstacles)
        {
            Net n = topstacle.net;
            
            // Pins without a net get no faces.
            if(n == null)
                continue;
            
            ARect r = topstacle.getBounds();
                            
            boolean useRectangle = useRectangle(topstacle);
           
            if(useRectangle)
            {
                // Four faces, right, top, left and bottom, facing 0, 90, 180 and 270 degrees; they
                // all share the pin's net, centre and shape.
                for(int i = 0; i < 4; i++)
                {
                    TopologicalObject tObject = new TopologicalObject();
                    tObject.net = n;
                    tObject.c = r.center();
                    tObject.flexible = false;
                    
                    tObject.t = topstacle;
                    if(i == 0)
                    {
                        tObject.original = r.rightEdge().toPath(0);
                        tObject.angleFace = 0;
                    }
                    else if(i == 1)
                    {
                        tObject.original = r.topEdge().toPath(0);
                        tObject.angleFace = 90;
                    }
                    else if(i == 2)
                    {
                        tObject.original = r.leftEdge().toPath(0);
                        tObject.angleFace = 180;
                    }
                    else if(i == 3)
                    {
                        tObject.original = r.bottomEdge().toPath(0);
                        tObject.angleFace = 270;
                    }
    
                    tObject.close();
                
                    mTopologicalSet.add(tObject);
                    mRigidTopologicalSet.add(tObject);
                }
            }
            else
            {
                // The octagon is sized from half the bound width and centred on the bounds, not
                // taken from the pin's own outline.
                long radius = r.width() / 2;
                
                AOctagon oct = new AOctagon(radius);
                
                oct.moveCenterTo(r.center());
                
                for(ALine side : oct.getLines())
                {
                    TopologicalObject tObject = new TopologicalObject();
                    tObject.net = n;
                    tObject.c = r.center();
                    tObject.flexible = false;
                    
                    tObject.t = topstacle;
                    tObject.original = side.toPath(0);
                    
                    // Each face looks 90 degrees clockwise of its side's direction, wrapped into 0
                    // to 360: a side at 180 faces 90, a side at 30 faces 300.
                    double normal = side.getAngle();
                    tObject.angleFace = normal - 90.0;
                    
                    if(tObject.angleFace < 0.0)
                        tObject.angleFace += 360.0;
                
                    tObject.close();
                
                    mTopologicalSet.add(tObject);
                    mRigidTopologicalSet.add(tObject);
                }
                
            }
        }
        
        // Faces are in place at this point, and the wires are already in mFlexibleTopologicalSet,
        // which findIntersections needs when developSprings runs.
        Collections.sort(mTopologicalSet, new UniqueGeomSorter());            
        developSprings(topstacles);
    }
    
    /**
     * Like the whisker scan for frontiers, but also records the crossed segment index and the
     * distance from that segment's first vertex, for use by Info ordering; the result is sorted
     * nearest first and reduced to one entry per wire.
     */
    protected LinkedList<SortedIntersection> findIntersections(Topstacle topstacle, ALine whisker)
    {
        LinkedList<SortedIntersection> intersections = new LinkedList<SortedIntersection>();
        
        for(TopologicalObject wireObject : mFlexibleTopologicalSet)
        {
            Wire w = (Wire)wireObject.w;
    
            if(pinToWireRelation(topstacle, wireObject) == ObstacleRelation.Connected)
                continue;
            
            APath p = w.getPath();
            Long minD = null;
            
            int minIndex = 0;
            long minDistFromVertex = -1;
            
            for(int i = 0; i < p.getPointCount() - 1; i++)
            {
                ALine lOfpath = new ALine(p.getPoint(i), p.getPoint(i + 1));
               
                {
                lOfpath.extendEnds(2);
                
                if(whisker.intersects(lOfpath))
                {
                   APoint2D intersection = whisker.getIntersectLines(lOfpath);
                   long d = Math.abs(whisker.getP0().distance(intersection));
                   
                   if( (minD == null) || (d < minD) )
                   {
                       minD = d;
                       minIndex = i;
                       
                       minDistFromVertex = intersection.distance(p.getPoint(i));
                   }
                       
                }
                }
            }

            if(minD != null)
            {
                intersections.add(new SortedIntersection(minD, wireObject, minIndex, minDistFromVertex));
            }
        }
        
        Collections.sort(intersections);
        
        return (cleanIntersections(intersections));
    }
    
    /**
     * wireToSpring lists, per wire, every SpringSet in which it has a spring; topToSpring lists,
     * per pin, the sets built from its whiskers.
     */
    AHashCollection<TopologicalObject, SpringSet> wireToSpring = new AHashCollection<TopologicalObject, SpringSet>();
    
    AHashCollection<Topstacle, SpringSet> topToSpring = new AHashCollection<Topstacle, SpringSet>();

    /**
     * Returns the crossing of the extended line with the first polygon side, in side order, that
     * it meets; that need not be the nearest side. null when no side is crossed.
     */
    protected APoint2D surface(APolygon p, ALine l)
    {
        ALine v = new ALine(l);
        
        v.extendEnds(2);
        
        for(ALine pLine : p.getLines())
        {
            pLine.extendEnds(2);
           
            if(pLine.intersects(v))
            {
                return pLine.getIntersectLines(v);
            }
        }
        
        return null;
    }
    
    /**
     * Makes one spring per crossing wire, nearest first. Each spring's separation is the space
     * needed from the previous wire, or from the pin for the first one. Returns null when nothing
     * crosses the whisker.
     */
    protected SpringSet createSpringsForWhisker(Topstacle topstacle, ALine whisker, long distanceToSurface, double angle)
    {
        LinkedList<SortedIntersection> intersections = findIntersections(topstacle, whisker);

        if(intersections.size() == 0)
            return null;
        
        SpringSet ms = SpringSet.create(whisker, topstacle);
        Wire lastWire = null;   
        
        for(SortedIntersection si : intersections)
        {
            Wire w = (Wire)si.t.w;
            
            long c0 = 0;
            long c1 = 0;

            SingleLayerRouter.RouteInformation r0 = pr.mWireToRouteInformation.get(lastWire);
            if(r0 != null)
                c0 = r0.getClear();
            SingleLayerRouter.RouteInformation r1 = pr.mWireToRouteInformation.get(w);
            if(r1 != null)
                c1 = r1.getClear();
            
            long clr = 0;

            // r0 is null when the previous wire has no route information, which includes the first
            // spring; then the pin's relation to this wire chooses the clearance as in push.
            if(r0 == null)
            {
            // Pin
                ObstacleRelation r = pinToWireRelation(topstacle, si.t);
            
                if(r == ObstacleRelation.Connected)
                {
                    ALog.logInfo("Problem");   
                }
                else if(r == ObstacleRelation.SameNet)
                {
                    clr = c1;   
                }
                else
                {
                    clr = Math.max(c1, c0);
                }
            }
            else
            {
                clr = Math.max(c1, c0);
            }
            long separation = w.getWidth() / 2;
            
            if(lastWire != null)
                separation += (lastWire.getWidth() / 2);
                                        
            separation += clr;
            
            // Diagonal whiskers need sqrt 2 times the distance. At 45 degrees, a first wire of
            // width 40 with clearance 10 needs 30 times 1.414, about 42, before the surface
            // distance is added.
            if((angle % 90.0) != 0.0)
                separation = (long)((double)separation *  Math.sqrt(2.0));
            
            // Only the first spring includes the distance from whisker start to the pin surface,
            // and it is added after the diagonal scaling.
            if(lastWire == null)
                separation += distanceToSurface;
            
            ms.addSpring(separation, null, si);
            
            wireToSpring.add(si.t, ms);
            
            lastWire = w;
        }
       
        return ms;
    }
    
    /**
     * Orders spans by first point x, then y, then second point x, then y.
     */
    public static class FloodableNodeSorter implements Comparator<FloodableNode>
    {
        @Override
        public int compare(FloodableNode o1, FloodableNode o2)
        {
            ALine p0 = o1.span;
            ALine p1 = o2.span;
            
            if(p0.getP0().getX() < p1.getP0().getX())
                return (-1);
            
            if(p0.getP0().getX() > p1.getP0().getX())
                return (1);
            
            if(p0.getP0().getY() < p1.getP0().getY())
                return (-1);

            if(p0.getP0().getY() > p1.getP0().getY())
                return (1);

            
            if(p0.getP1().getX() < p1.getP1().getX())
                return (-1);
            
            if(p0.getP1().getX() > p1.getP1().getX())
                return (1);
            
            if(p0.getP1().getY() < p1.getP1().getY())
                return (-1);

            if(p0.getP1().getY() > p1.getP1().getY())
                return (1);
            
            return (0);
        }
    }
    
    protected void developSprings(HashSet<Topstacle> topstacles)
    {
        // Global spring state is restarted before any set is created, so sets from an earlier run
        // do not mix in.
        SpringSet.restart();
        
        LinkedList<Topstacle> sortedTopstacles = new LinkedList<Topstacle>();
        
        sortedTopstacles.addAll(topstacles);
        Collections.sort(sortedTopstacles);
        
        for(Topstacle topstacle : sortedTopstacles)
        {
            ARect bound = topstacle.getBounds();
            
            if(topstacle.point.getX() != 5103650)
                continue;
            
            if(topstacle.point.getY() != 215650)
                continue;
            
            ArrayList<FloodableNode> fns = pr.topstacleToFloodableNodes(topstacle);
          
            Collections.sort(fns, new FloodableNodeSorter());
            
            long maxLength = 0;

            for(FloodableNode fn : fns)
            {
                for(APoint2D intersection : pr.intersectionPoints(fn))
                {
                    long length = topstacle.point.distance(intersection) + 2;
                    maxLength = Math.max(length, maxLength); 
                }
            }
     
           // A pin with no intersection points has nothing for whiskers to reach and is skipped.
           if(maxLength == 0)
                continue;

            // Whiskers go out every mMinAngle / 2 degrees: 8 whiskers at the default 90, 16 at 45.
            for(double angle = 0; angle < 360.0; angle += (mMinAngle / 2))
            {
                APoint2D start = new APoint2D(topstacle.point); 
                long min = Math.min(bound.width(), bound.height());
                min = min / 2;
                
                // Diagonal whiskers start inside the corner instead of at the pin point, inset by
                // half the shorter side on both axes: with bounds 200 by 100, min is 50 and the 45
                // degree whisker starts 50 less in x and y than UR. Other angles start at the pin
                // point.
                if(angle == 45.0)
                {
                    start.setX(bound.getUR().getX() - min);
                    start.setY(bound.getUR().getY() - min);
                }
                else if(angle == 135.0)
                {
                    start.setX(bound.getUL().getX() + min);
                    start.setY(bound.getUL().getY() - min);
                }
                else if(angle == 225.0)
                {
                    start.setX(bound.getLL().getX() + min);
                    start.setY(bound.getLL().getY() + min);
                }
                else if(angle == 315.0)
                {
                    start.setX(bound.getLR().getX() - min);
                    start.setY(bound.getLR().getY() + min);
                }
                
                long distanceToEdge = topstacle.getBounds().height() / 2;
                ALine whisker = start.makeVector(maxLength + distanceToEdge, angle);
                APoint2D onSurface = surface((APolygon)topstacle.getShape().toPoly(), whisker);
            
                if(onSurface != null)
                {
                    // Distance from whisker start to the pin outline, added to the first spring's
                    // separation.
                    long distanceToSurface = whisker.getP0().distance(onSurface);
                    SpringSet ss = createSpringsForWhisker(topstacle, whisker, distanceToSurface, angle);
                
                    topToSpring.add(topstacle, ss);
                }
            }
        }
    }
    
    /**
     * Orders one wire's crossings along its path: by segment index, and within a segment by
     * distance from the segment's first vertex.
     */
    static class Info implements Comparable<Info>
    {
        SortedIntersection si;
        SpringSet ms;
        Spring spring;
        
        boolean ok;
        
        @Override
        public int compareTo(Info o)
        {
            if(o.si.index == si.index)
            {
                if(o.si.dFromVertex > si.dFromVertex)
                    return (-1);
                
                return (1);
            }
            
            return (si.index - o.si.index);
        }    
        
        public String toString()
        {
            return ("" + ms.id);
        }
    }
    
    /**
     * Defaults: no debug drawing and percent 1.0.
     */
    private void pullWiresThroughSpring(SpringSet ss, boolean exact)
    {
        pullWiresThroughSpring(ss, exact, false, 1.0);
    }
    
    private void pullWiresThroughSpring(SpringSet ss, boolean exact, boolean debug)
    {
        pullWiresThroughSpring(ss, exact, debug, 1.0);
    }
    
    /**
     * Walks a set's springs in order along its line and moves each spring's path vertex onto the
     * line. previousRequired keeps the distance each spring must keep from the start: minimum
     * slacks 30 then 40 put the first vertex at 30 or beyond; if it snaps to 35, the next must be
     * at 75.
     */
    private void pullWiresThroughSpring(SpringSet ss, boolean exact, boolean debug, double percent)
    {
        ALine span = new ALine(ss.l);
        
        long previousRequired = 0;
        
        int ith = 0;
        for(Spring spring : ss.springs)
        {
            SortedIntersection si = (SortedIntersection)spring.o;
            
            int thisWireIndex = si.pathIndex.index;
            
            // Path endpoints are never moved, since they attach to pins or other objects.
            if( (thisWireIndex == 0) ||
                (thisWireIndex == (si.pathIndex.path.getPointCount() - 1)) )
            {
                continue;
            }

            Wire w = (Wire)si.t.w;
            
            {
                previousRequired += spring.minSlackFromLast();
                
                APoint2D p0 = si.pathIndex.path.getPoint(thisWireIndex - 1);
                APoint2D p1 = si.pathIndex.path.getPoint(thisWireIndex + 1);
                
                if( (p0 == null) ||
                    (p1 == null) )
                {
                    continue;
                }
                else
                {
                    ALine l = new ALine(p0, p1);
                    
                    double alpha;
                    
                    if((span.dX() == 0) || (span.dY() == 0))
                    {
                        alpha = 1.0;
                    }
                    else
                    {
                    	if(Math.abs(span.dX()) > Math.abs(span.dY()))
                    		alpha = Math.abs(Math.cos(span.getAngleInRadians()));
                    	else
                    		alpha = Math.abs(Math.sin(span.getAngleInRadians()));
                    	
                    }
                    
                    // The vertex is placed on limitedSpan, the span reduced by shrink with
                    // previousRequired times percent as its first amount, instead of on the full
                    // span.
                    ALine limitedSpan = span.shrink((long)((double)previousRequired * percent), 0);
                    long distanceFromStart = 0;
                    
                    PushDir pushDir = fromAngle(limitedSpan.getAngle());
                    
                    ALine lineOfTrace = new ALine(l);
                    ALine lineOfSpan = new ALine(limitedSpan);
                    
                    lineOfTrace.extendEnds(2);
                    lineOfSpan.extendEnds(2);
                    
                    // In exact mode the vertex goes where the line through its two neighbours
                    // crosses the span, keeping it on the straight line between them; otherwise
                    // the span point closest to that line is used.
                    if(exact && lineOfTrace.intersects(lineOfSpan))
                    {
                        APoint2D p = lineOfTrace.getIntersectLines(lineOfSpan);
                        APoint2D pSnap = snap(p, pushDir);
                        si.pathIndex.path.setPoint(thisWireIndex, pSnap);
                        distanceFromStart = Math.abs(pSnap.distance(span.getP0()));
                    }
                    else
                    {
                        APoint2D p = limitedSpan.pointOnMeClosestToLine(l);

                        APoint2D pSnap = snap(p, pushDir);
                        //  Simple case with no intersection.   
                        
                        si.pathIndex.path.setPoint(thisWireIndex, pSnap);
                        
                        distanceFromStart = Math.abs(pSnap.distance(span.getP0()));
                        
                        if(debug)
                        {
                            APath seg = new APath();
                            
                            seg.addPoint(si.pathIndex.path.getPoint(thisWireIndex - 1));
                            seg.addPoint(si.pathIndex.path.getPoint(thisWireIndex));
                            seg.addPoint(si.pathIndex.path.getPoint(thisWireIndex + 1));
                                         
                            pr.overlay.drawPath(limitedSpan.toPath(3), Color.PINK); 
                            
                            pr.overlay.drawPath(seg, Color.WHITE);    
                        }
                    }
                    // Reset to where this vertex actually landed, so the next spring's slack is
                    // added to the real position.
                    previousRequired = distanceFromStart;		
                }
                ith++;
            }
        }
    }
    
    /**
     * Searches every spring of every set for one whose path is the same as this spring's path and
     * whose index is offset away; null when no spring holds that vertex, such as a path end.
     */
    protected Spring getNeighbor(Spring s, int offset)
    {
        SortedIntersection si = (SortedIntersection)s.o;
        PathIndex pi = si.pathIndex;
        APath myPath = pi.path;
        int neighborIndex = pi.index + offset;
       
        for(SpringSet as : SpringSet.world)
        {
            if(as.id == 16)
            {
                if(s.springSet.id == 44)
                {
                    ALog.logInfo("");
                }
            }
            for(Spring aspring : as.springs)
            {
                SortedIntersection asi = (SortedIntersection)aspring.o;
                PathIndex api = asi.pathIndex;
            
                if(api.path.equals(myPath)  && 
                   (api.index == neighborIndex))
                {

                    return (aspring);
                }
            }
        }
        
        return (null);
    }
    
    /**
     * Excess is the gap from the previous spring's vertex, or from the line start for the first
     * spring, minus the required slack: previous at 0, this vertex at 80, minimum 60 gives 20.
     * null when the spring is not in its own set.
     */
    protected Long getMyExcess(Spring s)
    {
        SpringSet ss = s.springSet;
        ALine l = ss.l;
        APoint2D lastSpringPos = l.getP0();
        
        for(Spring as : ss.springs)
        {
            SortedIntersection si = (SortedIntersection)as.o;
            
            if(as.equals(s))
            {
                PathIndex pi = si.pathIndex;
                long slackToLast = pi.path.getPoint(pi.index).distance(lastSpringPos);
                long excess = slackToLast - s.minSlackFromLast(); 
        
                return (excess);
            }
            
            lastSpringPos = si.pathIndex.path.getPoint(si.pathIndex.index);
        }
            
        return null;
    }
    
    /**
     * Marks a spring for removal when its excess is strictly larger than that of both path
     * neighbours, unless both neighbours belong to sets whose lines start at the same point object
     * as this one. Excess 20 between 5 and 10 is removed.
     */
    protected void removeIrrelevantSprings()
    {
        LinkedList<Spring> toBeRemoved = new LinkedList<Spring>();
        
        
    	for(SpringSet as : SpringSet.world)
    	{
            ALine l = as.l;
           
            if(as.id == 44)
            {
            	ALog.logInfo("");
            }
            	
            for(Spring s : as.springs)
            {
                long myExcess = getMyExcess(s);
                    
                Spring prev = getNeighbor(s, -1);
                Spring next = getNeighbor(s, 1);
                
                if( (prev != null) &&
                    (next != null) )
                {
                    if((prev.springSet.l.getP0() == as.l.getP0()) && (next.springSet.l.getP0() == as.l.getP0()))
                        continue;
                    
                    long prevSpringExcess = getMyExcess(prev);
                    long nextSpringExcess = getMyExcess(next);
                    
                    if((myExcess > prevSpringExcess) &&
                       (myExcess > nextSpringExcess))
                    {
                        if(as.id == 137)
                        {
                            ALog.logInfo("");
                        }
                        toBeRemoved.add(s);
                    }
                }
            }
    	}
        
        // Removal waits until every set has been scanned, since removing during the loop would
        // change the lists being iterated.
        for(Spring s : toBeRemoved)
        {
            removeWireFromSpring(s);
        }
    }
    
    /**
     * Deletes the spring and its path vertex; the loop below then lowers the index of every later
     * vertex on that path, so removing index 3 turns index 4 into 3.
     */
    protected void removeWireFromSpring(Spring s)
    {
        SpringSet ss = s.springSet;
        SortedIntersection si = (SortedIntersection)s.o;
        
        ss.springs.remove(s);
        
        PathIndex pi = si.pathIndex;
        pi.path.removePointAt(pi.index);
        
        // Later points of the same path shift down by one.
        for(SpringSet as : SpringSet.world)
        {
            for(Spring aSpring : as.springs)
            {
                SortedIntersection asi = (SortedIntersection)aSpring.o;
                PathIndex api = asi.pathIndex;
                
                if(api.path.equals(pi.path) && api.index > pi.index)
                    api.index--;  
            }
        }
    }
    
    
    /**
     * Rebuilds each wire that has springs as a path from its first point, through one vertex per
     * spring crossing and on to its last point, then pulls all sets three times in exact mode with
     * debug drawing.
     */
    protected void convertPathsToSpringJoints()
    {
        // Turn our free floating objects into springs
        
        int wireNum = 0;
        
        for(TopologicalObject wTop : mFlexibleTopologicalSet)
        {
            wireNum++;
            
            LinkedList<Info> springIntersections = new LinkedList<Info>();
            
            if(wireToSpring.get(wTop) == null)
                continue;
                
                for(SpringSet ms : wireToSpring.get(wTop))
                {
                    for(Spring spring : ms.springs)
                    {
                        SortedIntersection si = (SortedIntersection)spring.o;

                        // Sets also hold springs of other wires; only this wire's crossings go
                        // into its path.
                        if(si.t == wTop)
                        {
                            {
                                Info info = new Info();
                                info.si = si;
                                info.ms = ms;
                                info.spring = spring;
                            
                                springIntersections.add(info);
                            }
                            
                            APoint2D c = ms.l.center();
            
                            spring.draw(pr, si.d, "" + ms.id);
                        }
                    }
                }
                
                // We're going to relax temporarily as we work our way across
                
                Collections.sort(springIntersections);
                APath xfer = new APath();
                
                xfer.addPoint(wTop.current.getFirstPoint());
                xfer.addPoint(wTop.current.getLastPoint());
                
                // Starting at 1 places each vertex after the first point, and each insertion
                // pushes the last point one further right.
                int index = 1;
                
                for(Info tight : springIntersections)
                {
                    APoint2D newPoint = tight.ms.pointFromStart(tight.si.d);
                
                    tight.spring.setCur(tight.si.d);
                    
                    xfer.insertPoint(index, newPoint);               
                    
                    // Each spring now points into the new path, which becomes the wire's current
                    // path, so later pulls move the vertices of current directly.
                    tight.si.pathIndex.path = xfer;
                    tight.si.pathIndex.index = index;
                   
                    index++;
                }
                
                wTop.current = xfer;
        }

        SpringSet.sort();
        
        for(int pass = 0; pass < 3; pass++)
        {
            for(int i = 0; i < 1; i++)
            {
            for(SpringSet ss : SpringSet.world)
            {
                ALog.logInfo("");
                pullWiresThroughSpring(ss, true, true);
            }
        }
        }
    }
    
    /**
     * Returns the first pin with springs whose net has the given name, in key set order; null when
     * none matches.
     */
    protected Topstacle getPin(String net)
    {
        for(Topstacle t : topToSpring.keySet())
        {
            if(t.net.getName().equals(net))
                return (t);
        }
        return null;
    }
    
    /**
     * Wires must be converted first, since pin conversion runs developSprings, which only finds
     * crossings among wires already in the flexible list.
     */
    protected void convertDbToTopologicalObjects()
    { 
        convertWiresToTopologicalObjects();
        convertPinsToTopologicalObjects();
    }

    protected ArrayList<TopologicalObject> obstacleToOrderedWires(TopologicalObject obstacle)
    {
        return null;
    }
    
    protected static class Neighborhood extends ArrayList<TopologicalObject>
	{

	}

    protected static class PushFrontier
    {
        double angle;
        LinkedList<TopologicalObject> tos = new LinkedList<TopologicalObject>();
    }
    
    protected static APath movePath(APath p, ALine v)
    {
        return null;
    }

    /**
     * Either a wire (flexible, w set) or one pin face (rigid, t, c and angleFace set). original is
     * the starting geometry and current the working copy that pushes edit; close must run after
     * original is set.
     */
    protected static class TopologicalObject implements Comparable<TopologicalObject>
    {
        Frontier frontier = null;
        
        boolean flexible = false; // If true you have a wire
        /**
         * Degrees; the direction a pin face looks out, compared with whisker angles in
         * developOrderedNearFlexibleObjects.
         */
        double angleFace = 0;
        
        APath original = null;
        APath current = null;
        APoint2D c = null;
        
        Net net = null;
        Wire w = null;
        Topstacle t = null;

        int changes = 0;
        
        public TopologicalObject()
        {
            
        }
        
        public void close()
        {
            current = (APath)original.copy();
        }
        
        public void setFrontier(Frontier frontierArea)
        {
            frontier = frontierArea;
        }
        
        public Frontier getFrontier()
        {
            return (frontier);
        }
        
        /**
         * Compares the sum of first and last points, twice the chord midpoint, using APoint2D's
         * own ordering.
         */
        @Override
        public int compareTo(TopologicalObject o)
        {
            return (original.getFirstPoint().add(original.getLastPoint()).compareTo(o.original.getFirstPoint().add(o.original.getLastPoint())));
        }
    }

    /**
     * Returns the first wire on the net, in PathSorter order; null when the net has no wire.
     */
    protected TopologicalObject netToMonotonicWire(Net n)
    {
        for(TopologicalObject wire : mFlexibleTopologicalSet)
        {
            if(wire.net.equals(n))
                return (wire);
        }
        return (null);
    }

    
    /**
     * Descending by y of the first point, then descending by x; equal first points compare equal.
     */
    public static class UniqueGeomSorter implements Comparator<TopologicalObject>
    {
        @Override
        public int compare(TopologicalObject m0, TopologicalObject m1)
        {   
            if(m0.original.getFirstPoint().getY() < m1.original.getFirstPoint().getY())
                return (1);

            if(m0.original.getFirstPoint().getY() > m1.original.getFirstPoint().getY())
                return (-1);
            
            if(m0.original.getFirstPoint().getX() < m1.original.getFirstPoint().getX())
                return (1);
            
            if(m0.original.getFirstPoint().getX() > m1.original.getFirstPoint().getX())
                return (-1);
            
            return (0);
        }
        
    }
}
