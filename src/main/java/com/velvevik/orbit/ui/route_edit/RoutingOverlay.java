/*
 * Transparent canvas layer for route editing that draws on top of the grid: it can dim the area
 * around the device, then draws an XOR crosshair at the edit mode's cursor location. Its mouse
 * listener redraws the crosshair on every mouse move without a full repaint. The listener is added
 * to the canvas when the overlay joins the component tree and removed when it leaves.
 */
package com.velvevik.orbit.ui.route_edit;

import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.ui.GridOverlay;
import com.velvevik.orbit.ui.canvas_modes.SpotLight;
import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class RoutingOverlay extends GridOverlay {
	public final static Color CURSOR_COLOR = Color.RED;
	public final static Color CURSOR_COLOR_XOR  = Color.WHITE;
	public final static int CURSOR_LEG_SIZE = 7;
	
	protected EditRouteMode mRouteMode;
	/**
	 * Read from user preferences and defaults to off; setSpotlight can change it later.
	 */
	protected boolean       mSpotlight = (boolean)Settings.get("UserPreferences", "EnableSpotlights", false);
	
    /**
     * Screen point where a crosshair is currently XOR-drawn, or null when none is visible.
     */
    protected Point mDrawnCursorLoc = null;
	
	public RoutingOverlay(EditRouteMode routeMode, NamedGrid grid) {
		super(routeMode.getView(), routeMode.getDevicePath(),grid);
		mRouteMode = routeMode;
	}
	
	public void setSpotlight(boolean b) {
		mSpotlight = b;
	}
	
    @Override
    public void addNotify() {
        super.addNotify();
        // Listeners go on the canvas, not the overlay, so cursor tracking follows canvas mouse
        // events.
        mView.getCanvas().addMouseListener( getMouseListener() );
        mView.getCanvas().addMouseMotionListener( getMouseMotionListener() );
    }
 
    @Override
    public void removeNotify() {
        mView.getCanvas().removeMouseMotionListener( getMouseMotionListener() );
        mView.getCanvas().removeMouseListener( getMouseListener() );
        super.removeNotify();
    }

    protected MouseListener getMouseListener() {
        return mMouseListener;
    }

    protected MouseMotionListener getMouseMotionListener() {
        // The same adapter serves both listener roles.
        return mMouseListener;
    }

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		if (!(graphics instanceof Graphics2D)) {
			assert false;
			return;
		}
		Graphics2D g = (Graphics2D)graphics;
		if (mSpotlight && mDevicePath != null) {
			DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
			ARect viewBounds  = mView.getViewBounds();
			ARect deviceBounds = mDevicePath.getBB();
			SpotLight.spotlight(g, viewBounds, deviceBounds, xform);
		}
	    // A full repaint has erased any earlier crosshair, so it must not be XOR-erased again.
	    mDrawnCursorLoc = null;
	    drawRoutingCursor(g);
	}

	protected void drawRoutingCursor(Graphics2D g)
	{
	    APoint2D cursorWorld = mRouteMode.getCursorLoc();
	    Point    cursorLoc   = (cursorWorld == null) ? null : mView.getCanvas().getXForm().getScreenPt( cursorWorld );
		Color  oldColor = g.getColor();

		g.setColor( CURSOR_COLOR );
	    g.setXORMode( CURSOR_COLOR_XOR );
	    
	    // Drawing again in XOR at the old spot erases the stale crosshair.
	    if (mDrawnCursorLoc != null && !mDrawnCursorLoc.equals(cursorLoc)) {
	        drawCursor(g, mDrawnCursorLoc);
	        mDrawnCursorLoc = null;
	    }

	    // Skips drawing when the crosshair is already at this point, since a second XOR draw would
	    // erase it.
	    if (cursorLoc != null && !cursorLoc.equals(mDrawnCursorLoc)) {
	        drawCursor(g, cursorLoc);
	        mDrawnCursorLoc = cursorLoc;
	    }
	    
	    g.setColor( oldColor );
	    g.setPaintMode();
	}
	
    protected void drawCursor(Graphics2D g, Point loc)
    {
        // Each leg stops one pixel short of the centre, leaving the exact cursor pixel uncovered.
        g.drawLine( loc.x - CURSOR_LEG_SIZE, loc.y, loc.x - 1, loc.y );
        g.drawLine( loc.x + 1, loc.y, loc.x + CURSOR_LEG_SIZE, loc.y );
        g.drawLine( loc.x, loc.y - CURSOR_LEG_SIZE, loc.x, loc.y - 1);
        g.drawLine( loc.x, loc.y + 1, loc.x, loc.y + CURSOR_LEG_SIZE);
    }
    
    protected MouseAdapter mMouseListener = new  MouseAdapter() {
        @Override
        public void mouseMoved(MouseEvent e)
        {
            // Paints straight onto the component's graphics and disposes of them afterwards; it
            // returns early when no graphics are available.
            Graphics2D g = (Graphics2D)getGraphics();
            if (g == null)
                return;
            drawRoutingCursor(g);
            g.dispose();
        }
    };

}
