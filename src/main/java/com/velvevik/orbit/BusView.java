/*
 * Draws a bus summary over the current 2D design view: for each two selected devices that share
 * more than two top-level nets, a colored line joins the centers of their connecting ports,
 * labeled with the shared-net count, with thin spokes out to each port. A single static instance
 * holds the state. showBusView binds it to the current view and database, clears old results and
 * calls show, which derives device pairs, then their centers, then adds or repaints the Overlay.
 * The Overlay reads devicePairSet and the view's screen transform on each paint, and unShowBusView
 * removes it and drops the instance.
 */
package com.velvevik.orbit;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.AVector;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JComponent;

public class BusView
{
    /**
     * The component added to the view by show; null until the first show and again after
     * unShowBusView.
     */
    protected Overlay overlay = null;
    /**
     * Set while paintComponent runs, so a nested paint call returns at once instead of drawing
     * over an unfinished pass.
     */
    protected boolean drawing = false;
    Db db;
    DesignView2D view;
    /**
     * Singleton created by showBusView; isActive reports whether it exists.
     */
    static BusView theBusView = null;
    
    /**
     * One net shared by two devices: a is the port on the pair's first device, b the matching port
     * on the second.
     */
    class PortPair
    {        
        HierPort a;
        HierPort b;
    }
    
    /**
     * Result of comparing two devices: the port pairs of the nets they share, plus c1 and c2, the
     * averaged world locations of each side's ports, which deriveCenters fills in.
     */
    class DevicePair
    {
        protected DevicePath p1;
        protected DevicePath p2;
        protected HashSet<PortPair> pairs = new HashSet<PortPair>();        
        APoint2D c1;
        APoint2D c2;
        
        /**
         * The number of shared nets, used as line width and label when drawing.
         */
        public int getSize()
        {
            return pairs.size();
        }
    }
    
    /**
     * Device pairs that passed the filter in derivePairs.
     */
    HashSet<DevicePair> devicePairSet = new HashSet<DevicePair>();
    
    /**
     * Private, so only showBusView creates an instance.
     */
    private BusView()
    {
        
    }
    
    public static boolean isActive()
    {
        if ( theBusView == null )
        {
            return false;
        }
        else
        {
            return true;
        }
    }
        
    /**
     * Reuses the instance if there is one; the view and database are read again each time, so the
     * overlay follows whatever view is current.
     */
    public static void showBusView()
    {
        if ( theBusView == null )
        {            
            theBusView = new BusView();
        }
        theBusView.view = (DesignView2D) OrbitIO.getCurView();
        theBusView.db = OrbitIO.getCurDb();
        // Clearing before show matters because derivePairs only adds to the set.
        theBusView.devicePairSet.clear();
        theBusView.show();
    }
        
    /**
     * Acts only when an overlay is showing: the overlay is removed, the singleton is released so
     * isActive turns false, and the view is refreshed to erase the drawing.
     */
    public static void unShowBusView()
    {
        if ( theBusView.overlay != null )
        {
            theBusView.view.removeOverlay( theBusView.overlay );
            theBusView.overlay = null;
            theBusView = null;
            OrbitIO.getApp().refreshCurrentView( true );
        }
    }
    
    /**
     * Pairs come first since deriveCenters averages over their port pairs. The overlay is added to
     * the view once; later calls only repaint it with the new data.
     */
    protected void show()
    {
        derivePairs();
        deriveCenters();
        if ( overlay == null )
        {
            overlay = new Overlay();
            view.addOverlay( overlay );
        }
        else
        {
            overlay.repaint();
        }
    }
    
    /**
     * Centers are plain averages of port world coordinates, truncated to long. Example: three
     * pairs whose first-device ports sit at x = 0, 10 and 25 give x0 = 35 / 3 ≈ 11.67, stored as
     * 11.
     */
    protected void deriveCenters()
    {
        for ( DevicePair devicePair : devicePairSet )
        {
            // Skipping empty pairs avoids dividing by zero.
            if ( devicePair.getSize() == 0 )
            {
                continue;
            }
            double x0 = 0.0;
            double y0 = 0.0;
            double x1 = 0.0;
            double y1 = 0.0;
            for ( PortPair pp : devicePair.pairs )
            {
                HierPort hpa = pp.a;
                HierPort hpb = pp.b;
                APoint2D pa = hpa.getWorldLoc();
                APoint2D pb = hpb.getWorldLoc();
                x0 += (double) pa.getX();
                y0 += (double) pa.getY();
                x1 += (double) pb.getX();
                y1 += (double) pb.getY();                
            }
            x0 /= (double) devicePair.getSize();
            y0 /= (double) devicePair.getSize();
            x1 /= (double) devicePair.getSize();
            y1 /= (double) devicePair.getSize();
            devicePair.c1 = new APoint2D( (long) x0, (long) y0 );
            devicePair.c2 = new APoint2D( (long) x1, (long) y1 );
        }
    }
    
    /**
     * A device counts as selected when the last element of its path is in the current selection.
     * Each unordered pair of selected devices is compared once because j starts at i+1, so n
     * devices give n(n-1)/2 comparisons; only pairs sharing three or more nets are kept.
     */
    protected void derivePairs()
    {
        ArrayList<DevicePath> deviceList = new ArrayList<DevicePath>();
        Design design = Design.getDesign( db );
        Selection s = design.getCurSelection();
        for ( DevicePath dp : design.getDescendantDevices() )
        {            
            if ( s.contains( dp.getLast() ) )
            {
                deviceList.add( dp );
            }            
        }
        int size = deviceList.size();
        for ( int i=0; i<size; i++ )
        {
            DevicePath dpA = deviceList.get( i );
            for ( int j=i+1; j<size; j++ )
            {
                DevicePath dpB = deviceList.get( j );
                DevicePair devicePair = derivePair( dpA, dpB );
                if ( devicePair.getSize() > 2 )
                {
                    devicePairSet.add( devicePair );
                }
            }
        }
    }    
    
    /**
     * Each pin's net is first mapped to its topmost net through the device path, so devices at
     * different hierarchy levels can still match. For the first device only the first pin seen on
     * each topmost net is recorded, through that pin's first port. Example: a has pins on N1, N1,
     * N2 and b has pins on N1, N2, N2; this yields two port pairs, one for N1 and one for N2.
     */
    protected DevicePair derivePair( DevicePath a, DevicePath b )    
    {
        DevicePair devicePair = new DevicePair();
        devicePair.p1 = a;
        devicePair.p2 = b;
        HashMap<Net,HierPort> netToDevicePath = new HashMap<Net,HierPort>();
        HashSet<Net> topNets = new HashSet<Net>();
        for ( PinTemplate pinTemplateA : a.getDeviceTemplate().getPins() )
        {
            Net topNet = NetMap.getTopmostNet( pinTemplateA.getNet(), a );
            if ( !topNets.contains( topNet ) )
            {
                topNets.add( topNet );
                PortTemplate portTemplate = pinTemplateA.getFirstPortTemplate();
                netToDevicePath.put( topNet, new HierPort( a, portTemplate ) );
            }
        }
        for ( PinTemplate pinTemplateB : b.getDeviceTemplate().getPins() )
        {
            Net topNet = NetMap.getTopmostNet( pinTemplateB.getNet(), b );
            if ( topNets.contains( topNet ) )
            {
                // Removing the net stops later pins of b on the same net from adding duplicate
                // pairs, so each net pairs at most once.
                topNets.remove( topNet );
                HierPort hpa = netToDevicePath.get( topNet );
                HierPort hpb = new HierPort( b, pinTemplateB.getFirstPortTemplate() ); 
                PortPair portPair = new PortPair();
                portPair.a = hpa;
                portPair.b = hpb;
                devicePair.pairs.add( portPair );
            }
        }
        return devicePair;
    }
    
    /**
     * Swing component painted on top of the design view; draws from the enclosing BusView's
     * devicePairSet.
     */
    public class Overlay extends JComponent
    {         
        int colorIndex = 0;
        /**
         * Returns the next entry of a fixed twelve-entry color string table and wraps to the start
         * after the last, so colors repeat when there are more than twelve pairs.
         */
        public String nextColor()
        {
            String [] colorTable =
            {
                "ffff0000",
                "ff00ff00",
                "ff0000ff",
                "ffffff00",
                "ffff00ff",
                "ff00ffff",
                "ff7f0000",
                "ff007f00",
                "ff00007f",
                "ff7f7f00",
                "ff7f007f",
                "ff007f7f",
            };
            String retColor = colorTable[colorIndex];
            colorIndex++;
            if ( colorIndex >= colorTable.length )
            {
                colorIndex = 0;
            }
            return retColor;
        }
        
        @Override
        protected void paintComponent(Graphics graphics)
        {
            if ( drawing )
            {
                return;
            }            
            AbstractViewMode avm = (AbstractViewMode) view.getCurMode();
            // Skips drawing while the view's mode reports navigation in progress.
            if ( avm.isNavigationInProgress() )
            {
                return;
            }
            // Restarting the color cycle on each paint keeps a pair's color from drifting between
            // repaints of an unchanged set.
            colorIndex = 0;
            drawing = true;

            Graphics2D g = (Graphics2D) graphics;
            DesignCanvas2D.prepareGraphics( g );
            g.setFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
            DesignView2D v2 = view;
            DesignCanvas2D.XForm xform = v2.getCanvas().getXForm();
            for ( DevicePair devicePair : devicePairSet )
            {
                APoint2D c1 = devicePair.c1;
                Point a = xform.getScreenPt( c1 );
                APoint2D c2 = devicePair.c2;
                Point b = xform.getScreenPt( c2 );
                int w = devicePair.getSize();
                Color c = AUtil.colorFromString( nextColor() );                
                g.setColor( c );
                // Stroke width grows with the shared-net count as w / 50, so 100 nets give a
                // 2-pixel line.
                g.setStroke( new BasicStroke( (float) w / 50.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL ) );                                
                g.drawLine( a.x, a.y, b.x, b.y );

                // The count is drawn in a transform moved to the line's screen midpoint and
                // rotated by an angle derived from the line's direction; the saved transform is
                // restored so later drawing is not rotated.
                AffineTransform oldT = g.getTransform();
                AVector v = new AVector( a.x, a.y, b.x, b.y );
                ALine l = new ALine( a.x, a.y, b.x, b.y );
                APoint2D center = l.center();
                double angle = -v.angle() + Math.PI / 2.0;
                AffineTransform t = new AffineTransform( oldT );
                t.translate( center.getX(), center.getY() );
                t.rotate( angle );
                g.setTransform( t );
                g.setColor( Color.BLACK );
                g.drawString( Integer.toString( w ), 0, 0 );
                g.setTransform( oldT );

                // A width-zero stroke gives the thinnest line for the spokes from each center to
                // each of its side's ports.
                g.setStroke( new BasicStroke( (float) 0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL ) );
                g.setColor( c );
                for ( PortPair pp : devicePair.pairs )
                {
                    APoint2D pppa = pp.a.getWorldLoc();
                    Point p1 = xform.getScreenPt( pppa );
                    g.drawLine( a.x, a.y, p1.x, p1.y );
                    APoint2D pppb = pp.b.getWorldLoc();
                    Point p2 = xform.getScreenPt( pppb );
                    g.drawLine( b.x, b.y, p2.x, p2.y );
                }
            }
            drawing = false;
        }
    }
}
