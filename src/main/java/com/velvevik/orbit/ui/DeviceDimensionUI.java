/*
 * Attaches a per-device dimension overlay to a 2D design view and paints measurement annotations
 * on it. The static helpers find an existing DeviceDimensionUI by scanning the view's layers for a
 * DimensionOverlay whose UI holds the device, so the overlay component itself acts as the
 * registry. Each UI keeps three kinds of state: a device-outline flag, a set of ports, and a
 * two-level map of adjacent port pairs. Each draw call updates that state and then asks its
 * overlay mode to repaint. DimensionMode2D owns the Swing overlay, and its paint pass reads that
 * state, maps device points through the device path to screen pixels, and draws arrowed lines
 * labelled with lengths in microns.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class DeviceDimensionUI
{
	//device boundaries and coordinate
	protected Device mDevice;
	//device boundaries and coordinate
	protected boolean mShowDeviceDimension = false;
	
	//overlay manager
	protected DimensionOverlayMode mDimensionOverlay= null;
	
	//port locations and coordinate
	protected HashSet<PinInstance> mPorts = new HashSet<PinInstance>();
	
	//adjacent lines
	protected HashMap<PinInstance, HashMap<PinInstance, AdjacentPortPair>> mAdjacentLines = new HashMap<PinInstance, HashMap<PinInstance, DeviceDimensionUI.AdjacentPortPair>>();
	
	//positon of the dimension arrow line
	public static enum DIMELINEPOS
	{
		/**
		 * With PIN_CENTER the line joins the pin locations, while the edge values move each end by
		 * half of that pin's world-bounds width or height.
		 */
		PIN_CENTER,
		PIN_EDGE_LEFT,
		PIN_EDGE_TOP,
		PIN_EDGE_RIGHT,
		PIN_EDGE_BOTTOM
	};
	
	
	/**
	 * Reuses an already attached UI for this device; otherwise builds a DimensionMode2D, which
	 * adds its overlay to the view, and the UI constructor then links the two. Returns null for a
	 * null view, and also for a non-2D view when assertions are off.
	 */
	public static DeviceDimensionUI createInstance(AAppView aView, Device aDevice)
	{
		if (aView == null)
			return null;
		DeviceDimensionUI ui = getDimensionUI(aView, aDevice);
		if (ui != null)
			return ui;
		if (aView instanceof DesignView2D)
		{
			DimensionMode2D mode2D = new DimensionMode2D((DesignView2D)aView);
			ui = new DeviceDimensionUI(mode2D, aDevice);
		}
		else 
		{
			assert false;
		}
		
		return ui;
	}

	/**
	 * Linear scan over every layer from lowest to highest; the first DimensionOverlay whose UI
	 * holds the same Device reference (identity, not equals) is returned, and overlays with no UI
	 * yet are skipped.
	 */
	public static DeviceDimensionUI getDimensionUI(AAppView aView, Device aDevice)
	{
		if (aView == null)
			return null;
		if (aView instanceof DesignView2D)
		{
			DesignView2D view2D = (DesignView2D)aView;
			int hl = view2D.highestLayer();
			int ll = view2D.lowestLayer();
			for (int l = ll; l <= hl; ++l)
			{
				Component[]cs =view2D.getComponentsInLayer(l);
				for (Component c : cs)
				{
					if (c instanceof DimensionOverlay)
					{
						DeviceDimensionUI ui = ((DimensionOverlay)c).mUI;
						if (ui == null)
							continue;
						if (ui.mDevice == aDevice)
							return ui;
					}
				}
				
			}
		}
		
		return null;
	}
	
	/**
	 * Returns false only for a null view; true both when an overlay was removed and when none
	 * existed. Once the overlay leaves the view, later lookups no longer find the UI, since lookup
	 * works by scanning the view.
	 */
	public static boolean removeDimension(AAppView aView, Device aDevice)
	{
		if (aView == null)
			return false;
		DeviceDimensionUI ui = getDimensionUI(aView, aDevice);
		if (ui == null)
			return true;
		if (aView instanceof DesignView2D)
		{
			DesignView2D view2D = (DesignView2D)aView;
			view2D.removeOverlay(ui.mDimensionOverlay.getOverlay());
		}
		else 
		{
			assert false;
		}
		return true;
	}
	
	/**
	 * These static queries all answer false when no UI is attached for the device.
	 */
	public static boolean isShowDeviceDimension(AAppView aView, Device aDevice)
	{
		DeviceDimensionUI ui = getDimensionUI(aView, aDevice);
		if (ui == null)
		{
			return false;
		}
		return ui.isShowDeviceDimension();
	}
	
	public static boolean isShowPortDimensions(AAppView aView, Device aDevice, Iterator<PinInstance> aPorts)
	{
		DeviceDimensionUI ui = getDimensionUI(aView, aDevice);
		if (ui == null)
		{
			return false;
		}
		return ui.isShowPortDimensions(aPorts);
	}
	
	public static boolean isShowPortDimensions(AAppView aView, PinInstance aPort)
	{
		// The port must be non-null, because its device is read before any check.
		DeviceDimensionUI ui = getDimensionUI(aView, aPort.getDevice());
		if (ui == null)
		{
			return false;
		}
		return ui.isShowPortDimensions(aPort);
	}
	
	public static boolean isShowAdjacentDimensions(AAppView aView, Device aDevice, Iterator<PinInstance> aPorts)
	{
		DeviceDimensionUI ui = getDimensionUI(aView, aDevice);
		if (ui == null)
		{
			return false;
		}
		return ui.isShowAdjacentDimensions(aPorts);
	}
	
	public static boolean isShowAdjacentDimensions(AAppView aView, PinInstance aPort)
	{
		DeviceDimensionUI ui = getDimensionUI(aView, aPort.getDevice());
		if (ui == null)
		{
			return false;
		}
		return ui.isShowAdjacentDimensions(aPort);
	}
	
	/**
	 * Filters the design-wide selection down to pin instances of this exact device and returns an
	 * iterator over a new list.
	 */
	public static Iterator<PinInstance> getSelectedPorts(Device aDevice)
	{
		Selection sel = Design.getSelection(aDevice.getDb());
		ArrayList<PinInstance>ports = new ArrayList<PinInstance>();
		for (PinInstance port : sel.get(PinInstance.class))
		{
			if (port.getDevice() != aDevice)
				continue;
			ports.add(port);
		}
		return ports.iterator();
	}
	
	/**
	 * Converts a world length to screen pixels at the current zoom and clamps it; a bound of zero
	 * or less turns that side off. Example: with min 1 and max 4, a length that maps to 7 px gives
	 * 4, and one that maps to 0 px gives 1.
	 */
	public static int microToPixel(DesignView2D view2d, long distInNano, int minValue, int maxValue)
	{
		DesignCanvas2D.XForm xForm =  view2d.getCanvas().getXForm();
		int v = xForm.getScreenLength(distInNano);
		if (minValue > 0 && v < minValue)
			v = minValue;
		if (maxValue > 0 && v > maxValue)
			v = maxValue;
		return v;
	}
	
	/**
	 * Each world length below is paired with pixel bounds for microToPixel, so arrow parts keep a
	 * usable size at any zoom.
	 */
	protected static final long ARROWWIDTH = Design.getDefaultUnitDist().fromUser(400);
	protected static final int MIN_ARROWWIDTH = 1;
	protected static final int MAX_ARROWWIDTH = 4;
	
	protected static final long LINESPACING = Design.getDefaultUnitDist().fromUser(200);
	protected static final int MIN_LINESPACING = 0;
	protected static final int MAX_LINESPACING = 10;
	
	protected static final long ARROWHEIGHT = Design.getDefaultUnitDist().fromUser(1200);
	protected static final int MIN_ARROWHEIGHT = 1;
	protected static final int MAX_ARROWHEIGHT = 8;
	
	protected static final long ARROWLINELEN = Design.getDefaultUnitDist().fromUser(2000);
	protected static final int MIN_ARROWLINELEN = 0;
	protected static final int MAX_ARROWLINELEN = 12;
	
	/**
	 * The device must be set before assignDimensionUI, because that call makes the overlay visible
	 * and the visibility check reads the device through this UI.
	 */
	protected DeviceDimensionUI(DimensionOverlayMode aDimension, Device aDevice)
	{	
		mDevice = aDevice;
		mDimensionOverlay = aDimension;
		mDimensionOverlay.assignDimensionUI(this);
	}
	
	/**
	 * The overlay only becomes visible when the device is non-null.
	 */
	public void setVisible(boolean aVisible)
	{
		if (mDimensionOverlay != null)
			mDimensionOverlay.setVisiable(aVisible);
	}
	
	public void drawDeviceDimension(boolean drawFlag)
	{
		// Uses a queued repaint, so several flag changes in a row cost one paint.
		mShowDeviceDimension = drawFlag;
		repaintOverlay(false);
	}
	
	public void drawPortDimension(Iterator<PinInstance> aPorts,  boolean drawFlag)
	{
		while (aPorts.hasNext())
		{
			PinInstance p = aPorts.next();
			drawPortDimension(p, drawFlag);
		}
	}
	
	public void drawPortDimension(PinInstance aPort,  boolean drawFlag)
	{
		if (drawFlag)
		{
			// mPorts is a set, so marking a port twice has no further effect.
			mPorts.add(aPort);
		}
		else {
			mPorts.remove(aPort);
		}
		repaintOverlay(false);
	}
	
	public void drawAdjacentDimension(PinInstance aPort, boolean drawFlag)
	{
		drawAdjacentDimension(aPort, DIMELINEPOS.PIN_CENTER, drawFlag);
	}
	
	public void drawAdjacentDimension(PinInstance aPort, DIMELINEPOS pos, boolean drawFlag)
	{
		// The pair is recomputed from current geometry; when the port has no net or no other pin
		// on its net, nothing is stored and no repaint happens. Stored pairs are keyed by their
		// two ordered ports, not by pos, so a later call with a different pos replaces or removes
		// the same entry.
		AdjacentPortPair pair = getAdjacentPair(aPort, pos);
		if (pair != null)
		{
			if (drawFlag)
			{
				addAdjacentPortPair(pair);
			}
			else {
				removeAdjacentPortPair(pair);
			}
			repaintOverlay(false);
		}
	}
	
	public void drawAdjacentDimension(Iterator<PinInstance> aPorts, boolean drawFlag)
	{
		drawAdjacentDimension(aPorts, DIMELINEPOS.PIN_CENTER, drawFlag);
	}
	
	public void drawAdjacentDimension(Iterator<PinInstance> aPorts, DIMELINEPOS pos, boolean drawFlag)
	{
		while (aPorts.hasNext())
		{
			PinInstance p = aPorts.next();
			drawAdjacentDimension(p,pos, drawFlag);
		}
	}
	
	
	public void repaintOverlay(boolean aImmediately)
	{
		// mDimensionOverlay is always set by the constructor, so no null check is needed here.
		mDimensionOverlay.repaintOverlay(aImmediately);
	}
	
	//retrieve and test functions of the current mode
	public Device getDevice()
	{
		return mDevice;
	}
	
	public boolean isShowDeviceDimension()
	{
		return mShowDeviceDimension;
	}
	
	/**
	 * All-of test that consumes the iterator: it is true only when at least one port is given and
	 * every one is in mPorts, so an empty iterator gives false.
	 */
	public boolean isShowPortDimensions(Iterator<PinInstance> ports)
	{
		if (mDevice == null)
			return false;
		boolean bFound = false;
		while (ports.hasNext())
		{
			if(!mPorts.contains(ports.next()))
				return false;
			if (!bFound)
				bFound = true;
		}
		return bFound;
	}
	
	public boolean isShowPortDimensions(PinInstance port)
	{
		if (mDevice == null)
			return false;
		return mPorts.contains(port);
	}
	
	public boolean isShowAdjacentDimensions(Iterator<PinInstance> ports)
	{
		if (mDevice == null)
			return false;
		boolean bFound = false;
		// Ports with no adjacent pair are skipped rather than failing the test, so the result is
		// false when none of them has a pair.
		while (ports.hasNext())
		{
			PinInstance port = ports.next();
			AdjacentPortPair pair = getAdjacentPair(port);
			if (pair == null)
				continue;
			HashMap<PinInstance, AdjacentPortPair> m = mAdjacentLines.get(pair.mPort0);
			if (m == null)
				return false;
			if(!m.containsKey(pair.mPort1))
				return false;
			if (!bFound)
				bFound = true;
		}
		return bFound;
	}
	
	public boolean isShowAdjacentDimensions(PinInstance port)
	{
		if (mDevice == null)
			return false;
		// True when any pair whose first port equals this pair's mPort0 is recorded.
		AdjacentPortPair pair = getAdjacentPair(port);
		return pair == null ? false : mAdjacentLines.containsKey(pair.mPort0);
	}
	
	public Set<PinInstance> getPorts()
	{
		// Returns the live set, so changes made through it alter the next paint but do not trigger
		// one.
		return mPorts;
	}
	

	//protected interations
	protected void addAdjacentPortPair(AdjacentPortPair aPair)
	{
		// Outer key is mPort0 and inner key is mPort1; putting a pair for the same two ports again
		// replaces the earlier one, so the latest pos wins.
		HashMap<PinInstance, AdjacentPortPair>m = mAdjacentLines.get(aPair.mPort0);
		if (m == null)
		{
			m = new HashMap<PinInstance, AdjacentPortPair>();
			mAdjacentLines.put(aPair.mPort0, m);
		}
		m.put(aPair.mPort1, aPair);
	}
	
	protected void removeAdjacentPortPair(AdjacentPortPair aPair)
	{
		// Removing the last pair leaves an empty inner map under mPort0.
		HashMap<PinInstance, AdjacentPortPair>m = mAdjacentLines.get(aPair.mPort0);
		if (m != null)
			m.remove(aPair.mPort1);
	}
	
	protected AdjacentPortPair getAdjacentPair(PinInstance aPort)
	{
		return getAdjacentPair(aPort, DIMELINEPOS.PIN_CENTER);
		
	}
	
	protected ALine getAdjacentPair(PinInstance aPort1, PinInstance aPort2, DIMELINEPOS pos)
	{
		return null;
	}
	
	protected AdjacentPortPair getAdjacentPair(PinInstance aPort, DIMELINEPOS pos)
	{
		// Finds the nearest other pin on the same net by Euclidean distance between local
		// locations; on a tie, the first pin met in iteration order is kept.
		Net net = aPort.getNet();
		if (net == null )
			return null;
		APoint2D loc1= aPort.getLocalLoc();
		APoint2D loc2 = null;
		// Starting at Long.MAX_VALUE makes the first candidate always win.
		long minDist = Long.MAX_VALUE;
		PinInstance adjacentPort = null;
		for (PinInstance p : net.getPinInstances())
		{
			if (p == aPort)
				continue;
			loc2 = p.getLocalLoc();
			long dx = loc1.getX() - loc2.getX();
			long dy = loc1.getY() - loc2.getY();
			// The products are computed in double, so large coordinate differences cannot overflow
			// a long before the square root.
			long dist = (long)Math.sqrt((double)dx*dx + (double)dy*dy);
			if (dist < minDist)
			{
				adjacentPort = p;
				minDist = dist;
			}
		}
		if (adjacentPort == null)
			return null;
		AdjacentPortPair pair = null;
		loc2 = adjacentPort.getLocalLoc();
		//compare point postion
		if (loc1.getX() < loc2.getX() || ( loc1.getX() == loc2.getX() && loc1.getY() < loc2.getY()))
		{
			pair = new AdjacentPortPair(aPort, adjacentPort);
		}
		else 
		{
			pair = new AdjacentPortPair(adjacentPort, aPort);
		}
		// The line ends use getLoc, whereas the nearest search above used getLocalLoc.
		loc1 = pair.mPort0.getLoc();
		loc2 = pair.mPort1.getLoc();
		if (pos == DIMELINEPOS.PIN_CENTER)
		{
			pair.mLine= new ALine(loc1, loc2);
		}
		else 
		{
			// Edge positions shift x by half the pin's world-bounds width (left subtracts, right
			// adds) or y by half its height (top adds, bottom subtracts). Example: loc (100,50)
			// with width 20 gives a LEFT end of (90,50).
			DevicePath path0 = pair.mPort0.getDevice().getADevicePath();
			DevicePath path1 = pair.mPort1.getDevice().getADevicePath();
			ARect rc1 = pair.mPort0.getWorldBounds(path0);
			ARect rc2 = pair.mPort1.getWorldBounds(path1);
			if (pos == DIMELINEPOS.PIN_EDGE_LEFT)
			{
				pair.mLine = new ALine(loc1.getX()-rc1.width()/2, loc1.getY(), loc2.getX()-rc2.width()/2, loc2.getY());
			}
			else if  (pos == DIMELINEPOS.PIN_EDGE_RIGHT)
			{
				pair.mLine = new ALine(loc1.getX()+rc1.width()/2, loc1.getY(), loc2.getX()+rc2.width()/2, loc2.getY());
			}
			else if  (pos == DIMELINEPOS.PIN_EDGE_TOP)
			{
				pair.mLine = new ALine(loc1.getX(), loc1.getY()+rc1.height()/2, loc2.getX(), loc2.getY()+rc2.height()/2);
			}
			else if  (pos == DIMELINEPOS.PIN_EDGE_BOTTOM)
			{
				pair.mLine = new ALine(loc1.getX(), loc1.getY()-rc1.height()/2, loc2.getX(), loc2.getY()-rc2.height()/2);
			}
			else 
			{
				assert false;
			}
		}
		return pair;		
	}
	
	
	/**
	 * Stored as the value in mAdjacentLines, with mLine holding the line to draw. hashCode uses
	 * only mPort0, while equals also compares mPort1 and mLine; equal pairs always share mPort0,
	 * so the two stay consistent.
	 */
	protected static class AdjacentPortPair
	{
		protected PinInstance mPort0;
		protected PinInstance mPort1;
		protected ALine mLine = null;
		public AdjacentPortPair(PinInstance aPort0, PinInstance aPort1)
		{
			mPort0 = aPort0; mPort1 = aPort1;
		}
		
		@Override
		public int hashCode()
		{		
			return mPort0 != null ? mPort0.hashCode() : 0;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof AdjacentPortPair))
				return false;
			AdjacentPortPair o = (AdjacentPortPair)obj;
			return  (Objects.equals(mPort0,o.mPort0))
					&&(Objects.equals(mPort1, o.mPort1))
					&& (Objects.equals(mLine, o.mLine));
		
		}
		
	}
	
	/**
	 * Separates the UI state from the view-specific overlay; the spelling setVisiable is used as
	 * it stands.
	 */
	public static interface DimensionOverlayMode
	{
		public DimensionOverlay getOverlay();
		public void repaintOverlay(boolean aImmediately);
		public void assignDimensionUI(DeviceDimensionUI aDimensionUI);
		public DeviceDimensionUI getDimensionUI();
		public void setVisiable(boolean aVisible);
	}
	//user interface and overlay
	@SuppressWarnings("serial")
	public static class DimensionOverlay extends JComponent
	{
		/**
		 * Back-reference that getDimensionUI reads when scanning the view.
		 */
		DeviceDimensionUI mUI = null;
		public DimensionOverlay()
		{	
		}		
		public DimensionOverlay(DeviceDimensionUI aUI)
		{	
			mUI = aUI;	
		}			
	}
	
	public static class DimensionMode2D implements DimensionOverlayMode
	{
		protected DesignView2D mView;
		protected DeviceDimensionUI mDimensionUI = null;
		/**
		 * Paints only inside the overlay's inset bounds and hands the drawing to the enclosing
		 * mode's paintOverlay.
		 */
		protected DimensionOverlay mOverlay = new DimensionOverlay()
		{	
			{	setDoubleBuffered(true);	}		
			@Override
			protected void paintComponent(Graphics aGraphics)
			{	super.paintComponent(aGraphics);
				Graphics2D g = (Graphics2D)aGraphics;
				Rectangle bounds = UIUtil.getBoundsMinusInsets(mOverlay);
				bounds = SwingUtilities.convertRectangle(this, bounds, mOverlay);
				g.setClip(bounds);
				paintOverlay(g, bounds);
				g.dispose();
			}
		};
		
		public DimensionMode2D(DesignView2D aView)
		{
			mView = aView;
			// The overlay is added hidden and only shown once assignDimensionUI links a UI.
			mView.addOverlay(mOverlay);
			mOverlay.setVisible(false);	
		}
		
		@Override
		public DimensionOverlay getOverlay() {return mOverlay; }
		
		@Override
		public void assignDimensionUI(DeviceDimensionUI aDimensionUI)
		{
			// The overlay's mUI must be set before setVisiable, which reads the device through it.
			mOverlay.mUI = aDimensionUI;
			mDimensionUI = aDimensionUI;
			setVisiable(true);
		}
		
		@Override
		public DeviceDimensionUI getDimensionUI()
		{
			return mDimensionUI;
		}
		
		@Override
		public void setVisiable(boolean aVisible)
		{
			mOverlay.setVisible(aVisible && mOverlay.mUI.mDevice != null);
		}

		//refresh overlay
		@Override
		public void repaintOverlay(boolean aImmediately)
		{
			// paintImmediately paints synchronously in this call, while repaint only queues a
			// paint request.
			if (aImmediately)
			{
				mOverlay.paintImmediately(mOverlay.getBounds());
			}
			else
			{
				mOverlay.repaint();
			}
		}
		
		protected void paintOverlay(Graphics2D g, Rectangle bounds)
		{
			if (mDimensionUI == null)
				return;
			// XOR mode is used for the device and adjacent lines, and paint mode is restored
			// before the port dimensions are drawn. Every annotation uses the displayed device's
			// path transform.
			g.setXORMode(Color.WHITE);
			DevicePath path = mDimensionUI.mDevice.getADevicePath();
			AffineTransform transform = path.getTransform();
			// Two lines from the lower-left corner of the untransformed bounds: one up to the top
			// edge (height) and one right to the right edge (width).
			if (mDimensionUI.mShowDeviceDimension)
			{
				ARect bb =mDimensionUI.mDevice.getUntransformedShape().getBounds();
				drawDimensionLine(g, transform, new APoint2D(bb.getLL().getX(), bb.getLL().getY()), new APoint2D(bb.getLL().getX(), bb.getUR().getY()));
				drawDimensionLine(g, transform, new APoint2D(bb.getLL().getX(), bb.getLL().getY()), new APoint2D(bb.getUR().getX(), bb.getLL().getY()));
			}
			
			for (HashMap<PinInstance, AdjacentPortPair> paires : mDimensionUI.mAdjacentLines.values())
			{
				for (AdjacentPortPair pair : paires.values())
				{
					ALine line = pair.mLine;
					// Only pairs whose two ports belong to the same device are drawn.
					if (pair.mPort0.getDevice() == pair.mPort1.getDevice())
						drawDimensionLine(g, transform, line.getP0(), line.getP1());
				}
			}
			
			//draw port dimensions
			g.setPaintMode();
			drawPortDimension(g,transform);		
		}
		
		//dimension lines
		public static Font selectFitFont(Graphics2D aG2D, Rectangle aBound, String text)
		{
			int oldSize = aG2D.getFont().getSize();
			float fsize = UIUtil.getFontSizeToFitText(aG2D, text, aBound);
			Font oldFont = null;
			if (fsize >= 6f)
			{
				fsize = Math.min(oldSize, fsize);
				Font f = aG2D.getFont(); f = f.deriveFont(fsize);
				oldFont = aG2D.getFont();
				aG2D.setFont(f);
			}
			return oldFont;
		}
		
		/**
		 * Plain unlabelled line: device transform, then world-to-screen conversion.
		 */
		protected void drawLine(Graphics2D g,  AffineTransform transform, APoint2D p1, APoint2D p2)
		{
			assert this.mDimensionUI != null;
			p1 = p1.transform(transform);
			p2 = p2.transform(transform);
			DesignCanvas2D.XForm screenForm = mView.getCanvas().getXForm();
			Point pt1 = screenForm.getScreenPt(p1);
			Point pt2 = screenForm.getScreenPt(p2);
			g.drawLine((int)pt1.getX(), (int)pt1.getY(), (int)pt2.getX(), (int)pt2.getY());
		}

		public void drawDimensionLine(Graphics2D g,  AffineTransform transform, APoint2D  p1, APoint2D  p2)
		{
			assert mDimensionUI != null;
			drawDimLine(g, transform, p1, p2, mView, mDimensionUI.mDevice.getDb());
		}
		
		/**
		 * Defaults: label shifted to the line, red colour, current font.
		 */
		public static void drawDimLine(Graphics2D g,  AffineTransform transform, APoint2D  p1, APoint2D  p2, DesignView2D aView, Db aDb)
		{
			drawDimLine(g, transform, p1, p2, aView, aDb, false, null, null);
		}
		
		public static void drawDimLine(Graphics2D g,  AffineTransform transform, APoint2D  p1, APoint2D  p2, DesignView2D aView, Db aDb, boolean bNoShiftToUpDown, Color aColor, Font aFont)
		{
			if (transform != null)
			{
				p1 = p1.transform(transform);
				p2 = p2.transform(transform);
			}
			DesignCanvas2D.XForm screenForm = aView.getCanvas().getXForm();
			Point pt1 = screenForm.getScreenPt(p1);
			Point pt2 = screenForm.getScreenPt(p2);
			//left side is p1, right side is p2)
			if (pt1.x > pt2.x)
			{
				// Swapping the screen points makes pt1 the leftmost, which keeps the rotation
				// angle below within -90..90 degrees.
				Point pt3 = (Point)pt1.clone();
				pt1.setLocation(pt2);
				pt2.setLocation(pt3);
			}
			long dx= p2.getX() - p1.getX(); long dy = p2.getY() - p1.getY();
			Design design = Design.getDesign(aDb);
			if (design == null)
				return;
			// The label is the world length divided by internal units per micron, with two
			// decimals. Example: dx 3000 and dy 4000 at 1000 per micron give "5.00". With no
			// design, nothing is drawn.
			String microLen = String.format("%.02f", Math.sqrt((double)dx*dx + (double)dy*dy)/ (int)design.getInternalPerMicron());
			dx = (int)(pt2.getX() - pt1.getX());
			dy = (int)(pt2.getY() - pt1.getY());
			int pixelLen= (int)Math.sqrt((double)dx*dx + (double)dy*dy);
			// atan of the screen slope, with ±π/2 for vertical lines by the sign of dy. Rotating
			// about pt1 lays the segment along the horizontal ray from pt1, so everything below is
			// drawn horizontally out to pt1.x + pixelLen.
			double at= dx != 0 ? Math.atan(((double)dy)/ dx) :
					(dy < 0 ? -Math.PI/2 : Math.PI/2);
			
			g.setColor(aColor != null ? aColor : Color.RED);
			if (aFont != null)
				g.setFont(aFont);
			g.rotate(at, (int)pt1.getX(), (int)pt1.getY());
			pt2 = new Point((int)pt1.getX()+pixelLen, (int)pt1.getY());
			FontMetrics  metrics = g.getFontMetrics();
			int capHeight = metrics.getHeight();
			int capWidth = metrics.charsWidth(microLen.toCharArray(), 0, microLen.length());
			int lenAH = microToPixel(aView, ARROWHEIGHT, MIN_ARROWHEIGHT, MAX_ARROWHEIGHT);
			int lenALine = microToPixel(aView, ARROWLINELEN, MIN_ARROWLINELEN, MAX_ARROWLINELEN);
			// When the label, two arrowheads and 2 px do not fit, the arrows point inward from
			// outside, no line segments are drawn, and the font is shrunk. Example: pixelLen 40,
			// capWidth 30 and lenAH 8 give 30+16+2 = 48 > 40, so the direction changes.
			boolean changeDirec = (capWidth+2*(lenAH)+2) > pixelLen;
			Font oldFont = changeDirec ? selectFitFont(g, new Rectangle(0,0,pixelLen, capHeight), microLen) : null;
			if (oldFont != null)
			{
				metrics = g.getFontMetrics();
				capHeight = metrics.getHeight();
				capWidth = metrics.charsWidth(microLen.toCharArray(), 0, microLen.length());
			}
			// The label is centred along the line; the line is raised by half the text height to
			// run beside the label unless bNoShiftToUpDown is set.
			int xCaption = (int)pt1.getX() + (pixelLen-capWidth)/2;
			int yCaption = (int)pt1.getY();
			int yLine = bNoShiftToUpDown ? pt1.y :  yCaption - capHeight/2;
			
			if (!changeDirec)
			{
				// The two segments leave l pixels free at each end and a gap the width of the
				// label.
				int l= changeDirec ? 1 :(lenAH + lenALine + 1);
				g.drawLine(pt1.x + l, yLine, xCaption, yLine);
				g.drawLine(xCaption + capWidth, yLine, pt2.x - l, yLine);
			}
			
			// In the changed direction, the label is drawn only when a smaller font was installed.
			if (!changeDirec || changeDirec &&  oldFont != null)
			{						
				g.drawString(microLen, xCaption, yCaption);
			}
			
			Point ptArrow1 = new Point(pt1.x, yLine);
			Point ptArrow2 = new Point(pt2.x, yLine);
			
			DesignCanvas2D.drawArrow(aView, g, ptArrow1, changeDirec ? AGeomUtil.Orient.E : AGeomUtil.Orient.W);	
			DesignCanvas2D.drawArrow(aView, g, ptArrow2, changeDirec ? AGeomUtil.Orient.W : AGeomUtil.Orient.E);
			
			//restore matrix and font
			g.rotate(-at, (int)pt1.getX(), (int)pt1.getY());
			// The rotation is undone about the same pivot before the font is restored, so later
			// drawing on g is unrotated.
			if (oldFont != null)
				g.setFont(oldFont);
		}
		
		protected void  drawPortDimension(Graphics2D g, AffineTransform transform)
		{
			// Gathers the distinct x (columns) and y (rows) of the marked ports, sorted ascending.
			// Each column gets an extension line from its lowest port up above the device's
			// upper-right corner, and a dimension from that column to the right edge. Each row
			// gets an extension line from its leftmost port out to the right, and a dimension from
			// that row to the top edge.
			DesignCanvas2D.XForm xForm = mView.getCanvas().getXForm();
			FontMetrics  metrics = g.getFontMetrics();
			long lineSpace = LINESPACING;
			//caption height in world units
			long capHeight = xForm.getWorldLength(metrics.getHeight());
			long dimeSpace = lineSpace + capHeight;
			HashSet<Long> setCols = new HashSet<Long>();
			HashSet<Long> setRows = new HashSet<Long>();
			for (PinInstance p : mDimensionUI.mPorts)
			{
				APoint2D pt = p.getLoc();
				if (pt!= null)
				{
					setCols.add(pt.getX());
					setRows.add(pt.getY());
				}
			}
			Object[] arrayCols = setCols.toArray();
			Object[] arrayRows = setRows.toArray();
			// The arrays hold Long values, so the natural ordering sorts them numerically.
			Arrays.sort(arrayCols);
			Arrays.sort(arrayRows);
			if (mDimensionUI == null || mDimensionUI.mDevice == null 
					||  mDimensionUI.mDevice.getUntransformedShape() == null)
				return;
			ARect rcDevice = mDimensionUI.mDevice.getUntransformedShape().getBounds();
			APoint2D ptUr = rcDevice.getUR();
			
			//horizontal
			int colIndex = 0;
			for (Object o : arrayCols)
			{
				// r ends as the smallest y among the ports in column c.
				long c = (long)o, r = Long.MAX_VALUE;
				for (PinInstance p : mDimensionUI.mPorts)
				{
					APoint2D loc = p.getLoc();
					long x = loc.getX();
					if (!setCols.contains(x) || (x != c || r <= loc.getY()))
						continue;
					r = loc.getY();
				}
				APoint2D pt1 = new APoint2D(c, r);
				// Earlier columns sit farther out. Example: with 3 columns, they sit at UR.y +
				// L+3D, then L+2D, then L+D, where L is lineSpace and D is dimeSpace.
				long space = lineSpace + dimeSpace*(arrayCols.length - colIndex);
				APoint2D pt2 = new APoint2D(pt1.getX(), ptUr.getY()+space);
				drawLine(g, transform, pt1, pt2);
				APoint2D pt3 = new APoint2D(ptUr.getX(), pt2.getY() );
				// Only the first, outermost level draws the extension up from the upper-right
				// corner, and that line covers every inner level because all of them end at the
				// corner's x.
				if (colIndex == 0)
					drawLine(g, transform, ptUr, pt3);
				++colIndex;
				drawDimensionLine(g, transform, pt2, pt3);
			}
			//vertical
			int rowIndex = 0;
			for (Object o : arrayRows)
			{
				// c ends as the smallest x among the ports in row r.
				long r = (long)o, c = Long.MAX_VALUE;
				for (PinInstance p : mDimensionUI.mPorts)
				{
					APoint2D loc = p.getLoc();
					long y = loc.getY();
					if (!setRows.contains(y) || (y != r || c <= loc.getX()))
						continue;
					c = loc.getX();
				}
				APoint2D pt1 = new APoint2D(c, r);
				// Row levels stack to the right of the device in the same way, with the first row
				// outermost.
				long space = lineSpace + dimeSpace*(arrayRows.length - rowIndex);
				APoint2D pt2 = new APoint2D(ptUr.getX()+space, pt1.getY() );
				drawLine(g, transform, pt1, pt2);
				APoint2D pt3 = new APoint2D(pt2.getX(), ptUr.getY() );
				// The first row draws the single extension from the corner out to the outermost
				// level, which also reaches every inner level.
				if (rowIndex == 0)
					drawLine(g, transform, ptUr, pt3);
				++rowIndex;
				drawDimensionLine(g, transform, pt2, pt3);
			}
		}
	}
}
