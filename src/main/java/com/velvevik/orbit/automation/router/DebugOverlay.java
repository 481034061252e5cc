/*
 * Collects router debug geometry and draws it over a 2D design view. Flood lines, aisles with
 * their costs, and coloured paths are gathered in lists. The inner Overlay component's helpers
 * draw those lists, plus the router's Delaunay regions, node spans, channel edges and route order,
 * in screen coordinates. The constructor attaches a fresh Overlay to the view and removes the one
 * owned by the previous instance, which is tracked in a static field. paintComponent runs only in
 * debug mode and refreshes the Graphics2D and world-to-screen transform that every draw helper
 * reads, so those helpers depend on it having run first.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

import javax.swing.JComponent;

public class DebugOverlay {

	
	protected DesignView2D mView;
	protected Db mDb;
	protected Design mDesign;
	protected Overlay mOverlay;
	/**
	 * Reentry guard for Overlay.paintComponent: set while a paint is in progress so a nested paint
	 * call returns immediately.
	 */
	protected boolean mDrawing = false;
	protected SingleLayerRouter slr;
	/**
	 * Most recently attached instance; a new constructor uses it to detach the old overlay, so a
	 * view carries at most one overlay attached this way.
	 */
	protected static DebugOverlay theDebugOverlay = null;
	/**
	 * Device path transform applied to span endpoints in drawSpans before they are mapped to the
	 * screen; the other helpers map points directly.
	 */
	protected AffineTransform aT;
	
	/**
	 * A null view returns at once, leaving every field null and nothing attached.
	 */
	public DebugOverlay(DesignView2D view, SingleLayerRouter pr) {
		if (view == null) {
			return;
		}
		
		this.mView = view;
		// The old overlay is removed before the new one is added, so repeated router runs do not
		// stack overlays on the view.
		if (theDebugOverlay != null) {
			view.remove(theDebugOverlay.mOverlay);
		}
		
		slr = pr;
		
		this.mDb = view.getDb();
		this.mDesign = Design.getDesign(this.mDb);
		if (!(view instanceof DesignView2D)) {
			return;
		}
		
		DesignView2D v2 = (DesignView2D)view;
		mOverlay = new Overlay();
		v2.addOverlay(mOverlay);
		theDebugOverlay = this;
		// Taken from the router's parent device template instance, so the router must have a
		// parent with a device template when the overlay is built.
		aT = pr.getParent().getDeviceTemplate().getAnInstance().getADevicePath().getTransform();
	}
	
    protected void remove(DesignView2D view)
    {
    } 
    
    /**
     * Line to draw with a numeric label c written at its midpoint.
     */
    protected class FloodLine {
    	ALine l;
    	double c;
    }
    
    /**
     * Path to draw in colour c; a non-null name is written at its last point.
     */
    protected class ColoredPath {
    	APath p;
    	Color c;
    	String name;
    }
    
    /**
     * as and cs are parallel lists: the cost at index i belongs to the aisle at index i, and add
     * and resetAs keep them aligned.
     */
    private ArrayList<SingleLayerRouter.Aisle> as = new ArrayList<SingleLayerRouter.Aisle>();
    private ArrayList<Double> cs = new ArrayList<Double>();
    private ArrayList<FloodLine> mFloodLines = new ArrayList<FloodLine>();
    private ArrayList<ColoredPath> mPaths = new ArrayList<ColoredPath>();
    
    /**
     * Stores a new ALine built from l together with its label value; entries accumulate until the
     * instance is replaced.
     */
    public void addFloodLine(ALine l, double c) {
    	FloodLine fl = new FloodLine();
    	fl.l = new ALine(l);
    	fl.c = c;
    	mFloodLines.add(fl);
    }
    
    public void add(SingleLayerRouter.Aisle a, double c) {
    	as.add(a);
    	cs.add(c);
    }
    
    /**
     * Clears both the aisle list and the cost list together so they stay the same length.
     */
    public void resetAs() {
    	as.clear();
    	cs.clear();
    }
    
    /**
     * A null path is ignored; otherwise a copy is stored without a name, so no label is drawn for
     * it.
     */
    public void drawPath(APath p, Color c) {
    	if (p == null) {
    		return;
    	}
    	ColoredPath cp = new ColoredPath();
    	cp.c = c;
    	cp.p = p.copy();
    	cp.name = null;
    	mPaths.add(cp);
    }
     
    public void deletePaths() {
    	mPaths.clear();
    }

    public void drawPath(APath p, Color c, String name) {
    	ColoredPath cp = new ColoredPath();
    	cp.c = c;
    	cp.name = name;
    	cp.p = p.copy();
    	mPaths.add(cp);
    }
    
    public void drawPath(APath p) {
    	drawPath(p, Color.BLACK);
    }
    
    /**
     * Transparent, double-buffered component layered over the design canvas. Its draw helpers
     * share the g and w2s fields set in paintComponent.
     */
    public class Overlay extends JComponent {
        /**
         * World-to-screen transform, refreshed from the canvas on each paint.
         */
        protected DesignCanvas2D.XForm w2s;
        
        public Overlay() {
            setOpaque(false);
            setDoubleBuffered(true);
            setBackground(new Color(0, 0, 0, 0));
        }

        /**
         * Fills one translucent red triangle per Delaunay region. The first two vertices are the
         * endpoints of the first node's channel, and the third comes from the second node's
         * channel.
         */
        protected void drawDT() {
        	g.setColor(new Color(255, 0, 0, 64));
        	for (PrettyRouter.DelaunayRegion dr : slr.regions) {
        		Polygon p = new Polygon();
        		APoint2D p1 = ((Topstacle)((FloodableNode)dr.get(0)).mChannel.getP1()).getPoint();
        		Point screenPt = w2s.getScreenPt(p1);
        		p.addPoint(screenPt.x, screenPt.y);
        		APoint2D p2 = ((Topstacle)((FloodableNode)dr.get(0)).mChannel.getP2()).getPoint();
        		screenPt = w2s.getScreenPt(p2);
        		p.addPoint(screenPt.x, screenPt.y);
        		
        		// If the second channel's P1 matches the first channel's P1, its P2 is used as the
        		// third vertex; otherwise its P1 is used.
        		if (((Topstacle)((FloodableNode)dr.get(0)).mChannel.getP1()).getPoint().equals(((Topstacle)((FloodableNode)dr.get(1)).mChannel.getP1()).getPoint())) {
        			p2 = ((Topstacle)((FloodableNode)dr.get(1)).mChannel.getP2()).getPoint();
        		} else {
        			p2 = ((Topstacle)((FloodableNode)dr.get(1)).mChannel.getP1()).getPoint();
        		}
        		screenPt = w2s.getScreenPt(p2);
        		p.addPoint(screenPt.x, screenPt.y);
        		g.fillPolygon(p);
        	}
        }
        
        /**
         * Draws each flood node's span, with a dot at its start, and labels it "id length load" at
         * the midpoint and at both ends.
         */
        protected void drawSpans() {
            if (slr == null) {
            	return;
            }
            
            g.setColor(new Color(0, 0, 0, 128));
        	for (FloodableNode fn : slr.mFloodableNodes) {
        		// Recomputes the span on every paint, so the drawing reflects current channel
        		// geometry.
        		fn.updateSpan();
        		ALine span = fn.span;
        		if (span == null) {
        			continue;
        		}
        		
        		// Matched-pair nodes are drawn green even when they are unrouteable; red is used
        		// only for unrouteable nodes that are not matched pairs.
        		if (fn.endsAreMatchedPairs) {
        			g.setColor(new Color(0, 255, 0, 128));
        		} else if (!fn.routeable) {
        			g.setColor(new Color(255, 0, 0, 128));
        		} else {
        			g.setColor(new Color(0, 0, 0, 128));
        		}
        		

        		Point screenPt = w2s.getScreenPt(span.getP0().transform(aT));
	    		GeneralPath screenPath = new GeneralPath();
                screenPath.moveTo(screenPt.x, screenPt.y);
                Point screenPt2 = w2s.getScreenPt(span.getP1().transform(aT));
                screenPath.lineTo(screenPt2.x, screenPt2.y);
                g.draw(screenPath);
                
                g.fillOval(screenPt.x-5, screenPt.y-5, 10, 10);
                
                // For example, node 7 with a span of length 120 and load 40 is labelled "7 120
                // 40".
                Long capacity = span.getLength();
                String s = Long.toString(fn.mId);
                s += " " + capacity;
                s += " " + fn.mLoad;
                g.drawString(s, (screenPt.x + screenPt2.x) / 2, (screenPt.y + screenPt2.y) / 2);
                g.drawString(s, screenPt.x, screenPt.y); 
                g.drawString(s, screenPt2.x, screenPt2.y); 
        	}
        }
        
        /**
         * Draws each channel node's vertex-to-vertex line in translucent blue, labelled
         * "id(numLoads)".
         */
        protected void drawEdges() {
        	if (slr == null) {
        		return;
        	}
        	g.setColor(new Color(0, 0, 255, 120));
        	for (FloodableNode fn : slr.mFloodableNodes) {
        		if (fn.isChannel) {
                	APoint2D p1 = ((Topstacle)fn.mChannel.getP1()).getPoint();
                	APoint2D p2 = ((Topstacle)fn.mChannel.getP2()).getPoint();
                	Point screenPt = w2s.getScreenPt(p1);
	        		GeneralPath screenPath = new GeneralPath();
	                screenPath.moveTo(screenPt.x, screenPt.y);
	                Point screenPt2 = w2s.getScreenPt(p2);
	                screenPath.lineTo(screenPt2.x, screenPt2.y);
	                g.draw(screenPath);

	                String s = Integer.toString(fn.mId) + "(" + fn.mNumLoads + ")";
	                // Node 0 keeps its line but gets no label.
	                if (fn.mId > 0) {
	                    g.drawString(s, (screenPt.x + screenPt2.x) / 2, (screenPt.y + screenPt2.y) / 2);
	                }
        		}
        	}
        }
        
        /**
         * Writes each route's order number in red at both its from and to points.
         */
        protected void drawOrder() {
            if (slr == null) {
            	return;
            }
            g.setColor(Color.RED);
            for (SingleLayerRouter.RouteInformation ri : slr.mRouteInfo) {
            	// Routes with order -1 are skipped.
            	if (ri.iTh == -1) {
            		continue;
            	}
            	Topstacle tf = ri.getFrom();
            	Topstacle tt = ri.getTo();
            	APoint2D p1 = tf.getPoint();
            	APoint2D p2 = tt.getPoint();
            	Point screenPt = w2s.getScreenPt(p1);
            	String s = Integer.toString(ri.iTh);
            	g.drawString(s, screenPt.x, screenPt.y); 
            	screenPt = w2s.getScreenPt(p2);
            	g.drawString(s, screenPt.x, screenPt.y); 
            }
        	
        }
        
        /**
         * Draws the stored flood lines in dark grey, each labelled with its value at the midpoint.
         */
        protected void drawFloodLines() {
        	g.setColor(Color.DARK_GRAY);
        	for (FloodLine fl : mFloodLines) {
            	APoint2D p1 = fl.l.getP0();
            	APoint2D p2 = fl.l.getP1();
            	Point screenPt = w2s.getScreenPt(p1);
        		GeneralPath screenPath = new GeneralPath();
                screenPath.moveTo(screenPt.x, screenPt.y);
                Point screenPt2 = w2s.getScreenPt(p2);
                screenPath.lineTo(screenPt2.x, screenPt2.y);
                g.draw(screenPath);
                String s = Double.toString(fl.c);
                g.drawString(s, (screenPt.x + screenPt2.x)/2, (screenPt.y + screenPt2.y)/2);
        	}
        }
        
        /**
         * Draws the span of each recorded aisle with its cost. Aisles with no node or no span yet
         * are skipped.
         */
        protected void drawFlood() {
        	g.setColor(Color.DARK_GRAY);
        	for (SingleLayerRouter.Aisle a : as) {
        		FloodableNode fn = a.fn;
        		if (fn == null || fn.span == null) {
        			continue;
        		}
            	APoint2D p1 = fn.span.getP0();
            	APoint2D p2 = fn.span.getP1();
            	Point screenPt = w2s.getScreenPt(p1);
        		GeneralPath screenPath = new GeneralPath();
                screenPath.moveTo(screenPt.x, screenPt.y);
                Point screenPt2 = w2s.getScreenPt(p2);
                screenPath.lineTo(screenPt2.x, screenPt2.y);
                g.draw(screenPath);
                // indexOf returns the first match, so an aisle added twice shows its first cost.
                String s = "" + cs.get(as.indexOf(a));
                g.drawString(s, (screenPt.x + screenPt2.x)/2, (screenPt.y + screenPt2.y)/2);
        	}
        }
        
        /**
         * Draws each stored path in its colour, with a filled dot at the start, a hollow dot at
         * the end and the optional name at the last point.
         */
        public void drawPaths() {
        	for (ColoredPath cp : mPaths) {
        		g.setColor(cp.c);
	        	
	        	APath path = cp.p;
	        	// Paths with zero or one point are skipped because they have no segment to draw.
	        	if (path.getPointCount() <= 1) continue;
	        	APoint2D p = path.getFirstPoint();
	        	
	        	Point screenPt = w2s.getScreenPt(p);
	        	GeneralPath screenPath = new GeneralPath();
	            screenPath.moveTo(screenPt.x, screenPt.y);
	
	            g.fillOval(screenPt.x - 5, screenPt.y - 5, 10, 10);

	            // Starts at the first point, so the end marker falls back to the start if the loop
	            // adds no point.
	            Point screenPt2 = new Point(screenPt);
	            
	            for (int i = 1; i < path.getPointCount(); i++){
	        		screenPt2 = w2s.getScreenPt(path.getPoint(i));
	        		screenPath.lineTo(screenPt2.x, screenPt2.y);
	        	}
	        	g.draw(screenPath);
	        	
	            g.drawOval(screenPt2.x - 5, screenPt2.y - 5, 10, 10);
	            
	            if (cp.name != null) {
	            	p = path.getLastPoint();
	            	Point sp2 = w2s.getScreenPt(p);
	            	String s = cp.name;
	            	g.drawString(s, sp2.x, sp2.y);
	            }
        	}
        }
        
        /**
         * Graphics context for the current paint, read by every draw helper.
         */
        Graphics2D g;
        
        @Override
        protected void paintComponent(Graphics graphics) {
            // Nothing is painted unless the ACL debug mode flag is on.
            if (!AUtil.getAclDebugMode()) {
                return;
            }

            
        	if (mDrawing) {
                return;
            }
            mDrawing = true;
            
            // g and w2s must be set here before any draw helper runs, since each helper reads
            // them.
            g = (Graphics2D)graphics;
            DesignView2D v2 = (DesignView2D)mView;
            w2s = v2.getCanvas().getXForm();
            
            if (DbExplorerPanel.enableExtendedUI())
            {

            }  

            mDrawing = false;
        }
    }

}
