/*
 * Shows an HTML message in a translucent box whose bottom-right corner sits at a world point on a
 * design view. show must come first: it makes the text pane and adds an Overlay component to the
 * view. message stores the point and text, turns display on and repaints the overlay. hide only
 * turns display off, and the pane is then hidden on the next paint. The Overlay's painting shares
 * the point, message and flags of its enclosing object.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This is the little mechanism for popping up an info box over
 * the parts of the canvas that it belongs.
 * It is meant to be little balloon thing with a pointer on a point
 * on the screen that is text driven. The text can be changed on the
 * fly, and is assumed to be html.
 * <p>
 * To the right is a sniplet of howto:<p/>
 * <p>
 * ACanvasInfo mCanvasInfo;<br>
 * ...
 * <ol>
 * <li>mCanvasInfo = new ACanvasInfo;</li>
 * <li>mCanvasInfo.show(mView;);
 * <li>mCanvasInfo.message(p, "Some Message");
 * <li>mCanvasInfo.hide(); // at some point (i.e., end of tool)
 *</ol>
 * 
 *
 */
public class ACanvasInfo 
{

  protected String message;
  protected APoint2D p;
  protected JTextPane pane;
  protected boolean showMe = false;
  Overlay myOverlay;
  /**
   * Set while a paint is running, so that a paint entered meanwhile returns at once.
   */
  boolean mDrawing = false;
  DesignView2D mView;
  
  public void show ( DesignView2D view ) 
  {
    pane = new JTextPane ( );
    mView = view;
    
    myOverlay = new Overlay ( );
    mView.addOverlay ( myOverlay );
    
  }
  
  public void message ( APoint2D p, String message ) 
  {
    this.p = p;
    this.message = message;
    showMe = true;
    // Needs show to have run first, since the overlay is created there.
    myOverlay.repaint ( );
  }

  public void hide ( ) 
  {
    showMe = false;
  }
  
  
  public class Overlay extends JComponent 
  {
    
    protected DesignCanvas2D.XForm w2s;
    
    public Overlay ( ) 
    {
      setOpaque(false);
      setBackground(new Color(0,0,0,0));
      setDoubleBuffered(true);
      
    }
    
    Graphics2D g;
    
    protected void paintComponent(Graphics graphics )
    {
      // Hidden before the checks, so once hide clears the flag the next paint leaves the pane
      // invisible.
      pane.setVisible(false);
      if ( mDrawing ) return;
      if ( showMe == false ) return;
      mDrawing = true;
      g = (Graphics2D) graphics;
      DesignView2D v2 = mView;
      
      w2s = v2.getCanvas().getXForm();
      
      DesignCanvas2D.XForm xform = v2.getCanvas().getXForm();
      // Maps the stored world point to screen pixels through the canvas transform.
      Point sP = xform.getScreenPt ( p );

      pane.setOpaque ( false );
      pane.setBackground(new Color(0,0,0,0));
      
      pane.setEditable(false);
      HTMLEditorKit ek = new HTMLEditorKit();
      pane.setEditorKit(ek);
      String st = "<style type='text/css'>body {color: blue; text-align: left; font-weight:bold; font-size: 12pt; font-family: arial, sans-serif};</style><body>"+message+"</body>";
      pane.setText(st);
      add(pane);
      
      Dimension d = pane.getPreferredSize();
      
      // For example, a pane preferring 100 by 40 at screen point (300, 200) gives a box 150 wide
      // from (150, 160) to (300, 200), and the pane is placed at (172, 160).
      int xSize = (int) (1.5 * d.width);
      int ySize = d.height;
      
      Rectangle r = new Rectangle ( sP.x - xSize, 
				    sP.y - ySize, 
				    xSize,
				    ySize );
      
      int newXSize = r.width;
      int newYSize = r.height;
      
      pane.setSize ( newXSize, newYSize );
      pane.setLocation ( sP.x - newXSize + 22, sP.y - newYSize );
      
      // Alpha 200 of 255 keeps the box and its border partly see-through.
      g.setColor ( new Color ( 255, 255, 255, 200 ) );
      g.fill ( r );
      g.setColor ( new Color ( 0, 0, 0, 200 ) );
      g.draw ( r );
      
      pane.setVisible ( true );
      


      mDrawing = false;
      
    }
  }
  
  /**
   * create a bubble shape for drawing.
   */
  Polygon callOut ( Rectangle r )
  {
    // Builds the outline clockwise on screen: the top edge, then the four rounded corners as arcs
    // of radius 20, with the pointer's three points inserted along the bottom edge.
    int pointl = r.height / 3;
    int pointw = r.width / 6;
    int pointxc = r.width / 3 * 2;
    
    double angle = Math.toDegrees ( 270 );
    
    int arcsize = 20;
    
    Polygon p = new Polygon ( );
    p.addPoint ( r.x + arcsize, r.y );

    {
      int xc = r.x + r.width - arcsize;
      int yc = r.y + arcsize;
      double start = 270;
      addArc ( p, xc, yc, arcsize, start, 90 );
    }

    {
      int xc = r.x + r.width - arcsize;
      int yc = r.y + r.height - arcsize;
      double start = 0;
      addArc ( p, xc, yc, arcsize, start, 90 );
    }

    p.addPoint ( r.x + pointxc + pointw/2, r.y + r.height );
    {
      int dx = (int) ( pointl * Math.cos ( angle ) );
      int dy = (int) ( pointl * Math.sin ( angle ) );
      p.addPoint ( r.x + pointxc + dx, r.y + r.height + dy );
      p.addPoint ( r.x + pointxc - pointw/2, r.y + r.height );
    
    }

    {
      int xc = r.x + arcsize;
      int yc = r.y + r.height - arcsize;
      double start = 90;
      addArc ( p, xc, yc, arcsize, start, 90 );
    
    }
    {
      int xc = r.x + arcsize;
      int yc = r.y + arcsize;
      double start = 180;
      addArc ( p, xc, yc, arcsize, start, 90 );
    
    }

    p.translate ( (int) ( pointl * Math.cos ( angle ) ), 
		    -(int) ( pointl * Math.sin ( angle ) ) );

    return p;
    
    
  }
  
  /**
   * Adds numsegs points from start in steps of sweep/numsegs, and the end angle itself is not
   * added, so a 90 degree sweep gives points from 0 to 78.75 degrees past start. Radius offsets
   * are truncated to whole pixels.
   */
  protected void addArc ( Polygon p, int x, int y, int radius, double start, double sweep )
  {
    int numsegs = 8;
    double da = sweep / numsegs;
    for ( int i=0; i<numsegs; i++ )
    {
      double thisAngle = Math.toRadians ( start + da * i );
      int dx = (int) ( Math.cos ( thisAngle ) * radius );
      int dy = (int) ( Math.sin ( thisAngle ) * radius ); 
	      
      p.addPoint ( x + dx, y + dy );
    }
  }
  
}
