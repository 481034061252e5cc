/*
 * Draws temporary guide marks on a design view: lines from marked world points toward the mouse
 * cursor, fixed lines between point pairs, and filled rectangles. The static helpers turn pins,
 * ports, nets, wires and device paths into world points and labels, then add them to the current
 * view's instance. The first entry added creates a transparent overlay and registers this object
 * for mouse motion. Later entries, and cursor moves to a new pixel, drop the renderer and repaint.
 * Each overlay paint starts a Renderer in a background process, which draws into an off-screen
 * image and copies it onto the overlay on the event thread.
 */
package com.velvevik.orbit;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.AVector;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;

public class ShowMeTheWay extends MouseAdapter {
	
	protected DesignView2D mView;
	protected Db mDb;
	protected Design mDesign;
	/**
	 * Null whenever nothing is shown; it also tells the add methods whether the overlay and the
	 * motion listener still have to be installed.
	 */
	protected Overlay mOverlay = null;
	/**
	 * Set only by mouseMoved, so it stays null until the first motion event after the overlay is
	 * installed.
	 */
	protected Point mCursorLoc;
	/**
	 * Updated field by field after each motion event, so it holds the previous cursor pixel rather
	 * than sharing the event's point.
	 */
	protected Point mLastPoint = new Point();
	
	boolean mInvalidGraphicsErrorLogged = false;
	protected Renderer mRenderer = null;
	
	protected static class ShowMePair extends APair<ShowMe, ShowMe> {
		public ShowMePair(ShowMe first, ShowMe second) {
			super(first, second);
		}	}
	
	protected static class ShowMeArea{
		LinkedList<ARect> rs = new LinkedList<ARect>();
		public ShowMeArea(List<ARect> rs) {
			this.rs.addAll(rs);
		}
	}
	
	/**
	 * The three lists below are read by the renderer on its background thread while the add
	 * methods may change them; run catches the resulting ConcurrentModificationException and skips
	 * that pass.
	 */
	protected ArrayList<ShowMe> showMeList = new ArrayList<ShowMe>();
	protected ArrayList<ShowMePair> showMePairList = new ArrayList<ShowMePair>();
	protected ArrayList<ShowMeArea> showMeAreaList = new ArrayList<ShowMeArea>();
	
	
	public enum LineStyle{Straight, Dashed, Circles, Resistor};
	public ShowMeTheWay(DesignView2D view){
		mView = view;
		mDb = view.getDb();
		mDesign = Design.getDesign(mDb, false);
	}
	
	protected class ShowMe{
		protected APoint2D p;
		protected String label;
		protected DbObject dbo;
		protected LineStyle lStyle = LineStyle.Straight;
		protected Color c;
	}
	
	public Color getDefaultColor(){
		return mView.getColorizer().getColor(null, ViewColorizer.KShowMe).getColor();
	}
	
    /**
     * Each selected hierarchical pin instance arrives as a pair of device path and pin instance,
     * which is cast into a HierPin.
     */
    public static void addSelectedPins() {
        Selection s = Design.getSelection(OrbitIO.getCurDb());
        s.getSelectedHierInsts(PinInstance.class).forEach(pinInst -> addHierPin(new HierPin((DevicePath) pinInst.first, (PinInstance) pinInst.second)));
    }
	
	public static void addHierPin(HierPin dpp){
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		smtw.addShowMe(dpp.getWorldLoc(), dpp.getPin().getName());
	}	
	public static void addHierPort(DevicePath path, PortTemplate port){
		String name = String.format("%s (%d)", 
				port.getPinTemplate().getName(),
				port.getPortNum());
		
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		smtw.addShowMe(port.getWorldLoc(path), name);	
	}
	
	/**
	 * Only the first connected port on each side is used, so each call adds at most one line;
	 * nothing is added if either net has no connected port.
	 */
	public static void addHierNetPairs(Net n1, DevicePath path1, Net n2, DevicePath path2){
		DesignView2D view = (DesignView2D)OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		List<HierPin> dpps1 = NetMap.getConnectedDevicePathPorts(n1, path1);
		List<HierPin> dpps2 = NetMap.getConnectedDevicePathPorts(n2, path2);
		if (dpps1.isEmpty() || dpps2.isEmpty()) return;
		HierPin dpp1 = dpps1.get(0);
		HierPin dpp2 = dpps2.get(0);
		smtw.addShowMePair(dpp1.getWorldLoc(), dpp2.getWorldLoc());
	}
	
	/**
	 * When labels exist, each one goes to the one-argument addPinLabel, which resolves its own
	 * path, so devPath is used only for the net fallback.
	 */
	public static void addHierTerm(DevicePath devPath, Term term){
		IterableIterator<PinLabel> pinLabelItr = PinLabel.get(term);
		if (pinLabelItr.hasNext()){
			pinLabelItr.forEach(ShowMeTheWay::addPinLabel);
		} else {
			// No pin labels on the term: highlight the connected net instead.
			addNet(term.getNet(), devPath);
		}		
	}
	
	/**
	 * Adds one entry for every port of the pin on every full path; for example, 2 full paths and 3
	 * ports give 6 entries.
	 */
	public static void addPinLabel(PinLabel pinLabel) {
	   DevicePath relPath = pinLabel.getPinPath();        
        PinTemplate pin = pinLabel.getPin();
        relPath.getAllFullPaths().forEach(
        		fullPath -> pin.getPortTemplates().forEach(
        				port -> addHierPort(fullPath, port))
        		);
	}
	
		
	public static void addPinLabel(DevicePath devPath, PinLabel pinLabel){
		DevicePath pinPath = pinLabel.getPinPath();
		
		// Check that our pinlabel path is within the DevicePath
		if (devPath.getDeviceTemplate() != pinPath.getRoot()){
			// With assertions disabled, a pin label from another root template simply adds
			// nothing.
			assert(false);
			return;
		}
		
		// The label's path is re-rooted under devPath before it is expanded to full paths.
		DevicePath relPath = new DevicePath(devPath, pinPath);
		PinTemplate pin = pinLabel.getPin();	

		relPath.getAllFullPaths().forEach(
		        fullPath -> pin.getPortTemplates().forEach(
		                port -> addHierPort(fullPath, port))
		        );

		
	}
	
	public static void addWireVertex(Wire w, APoint2D p){
		DesignView2D view = (DesignView2D)OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		smtw.addShowMe(p, w.getNet().getName());
	}
	public static void addWire(DevicePath path, Wire w){
		APath p = w.getPath().transform(path.getTransform());
		// Uses the middle vertex of the transformed wire path: 5 points give index 2, and 4 points
		// also give index 2.
		APoint2D pt = p.getPoint(p.getPointCount() / 2);
		DesignView2D view = (DesignView2D)OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		smtw.addShowMe(pt, w.getNet().getName());
	}
	
	public static void addNet(Net n, DevicePath path){
		List<HierPin> dpps = NetMap.getConnectedDevicePathPorts(n, path);
		for (HierPin dpp : dpps)
			addHierPin(dpp);
	}
	
	public static void addDevicePath(DevicePath dp){
		if (dp == null) return;
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		smtw.addShowMe(dp.getOrigin(), dp.getLast().getName());
	}
	
	public static void addDevicePath(DevicePath dp, String text){
		if (dp == null) return;
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		smtw.addShowMe(dp.getOrigin(), text);
	}
	
	public static boolean showMePopulated(){
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		// Area entries are not checked here; an area always comes with a point entry, though, so
		// showMeList is non-empty whenever an area exists.
		return !smtw.showMeList.isEmpty() || !smtw.showMePairList.isEmpty();
	}
	
	public static void clear(){
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		smtw.clearShowMe();
	}
	/**
	 * Adds two independent entries, each drawn to the cursor, rather than a pair joined to each
	 * other.
	 */
	public static void showMeTwoPts(APoint2D p1, APoint2D p2, String label, LineStyle ls, Color c){
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		smtw.addShowMe(p1, label, ls, c);
		smtw.addShowMe(p2, label, ls, c);
	}
	public static void showMeAPt(APoint2D p1, String label, LineStyle ls, Color c){
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		smtw.addShowMe(p1, label, ls, c);
	}
	
	public static void showMeArea(APoint2D p1, List<ARect> rs, String label, LineStyle ls, Color c){
		DesignView2D view = (DesignView2D) OrbitIO.getCurView();
		ShowMeTheWay smtw = view.getShowMeTheWay();
		// Delegates to addShowMeArea, which records p1 as an unlabeled straight entry and the
		// rectangles as one area.
		smtw.addShowMeArea(p1, rs);
	}
	
	public void addShowMe(APoint2D p, String label){
		addShowMe(p, label, LineStyle.Straight, null);
	}
	
	public void addShowMeArea(APoint2D p1, List<ARect> rs){
		// Adding the point first installs the overlay if needed, so the check below always finds
		// it set and rerenders, this time with the area already in the list.
		addShowMe(p1, "");
		showMeAreaList.add(new ShowMeArea(rs));
		if (mOverlay == null){
			mOverlay = new Overlay();
			mView.addOverlay(mOverlay);
			mView.getCanvas().addMouseMotionListener(this);
		} else {
			rerender();
		}
	}
	
	/**
	 * Pair entries are drawn as a fixed line between the two points and do not follow the cursor.
	 */
	public void addShowMePair(APoint2D p1, APoint2D p2){
		ShowMe sm1 = new ShowMe();
		sm1.p = p1;
		sm1.label = "";
		sm1.lStyle = LineStyle.Straight;
		ShowMe sm2 = new ShowMe();
		sm2.p = p2;
		sm2.label = "";
		sm2.lStyle = LineStyle.Straight;		
		showMePairList.add(new ShowMePair(sm1, sm2));
		if (mOverlay == null){
			mOverlay = new Overlay();
			mView.addOverlay(mOverlay);
			mView.getCanvas().addMouseMotionListener(this);
		} else {
			rerender();
		}
	}
	
	public void addShowMe(APoint2D p, String label, LineStyle ls, Color c){
		ShowMe sm = new ShowMe();
		sm.p = p;
		sm.label = label;
		sm.lStyle = ls;
		// A null colour leaves sm.c null, so the renderer picks the view's default colour at draw
		// time.
		if (c != null)
			sm.c = c;
		showMeList.add(sm);
		// Only the first entry installs the overlay and listener; painting the new overlay then
		// starts the first render.
		if (mOverlay == null){
			mOverlay = new Overlay();
			mView.addOverlay(mOverlay);
			mView.getCanvas().addMouseMotionListener(this);
		} else {
			rerender();
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e){
		mCursorLoc = e.getPoint();
		// Skips repainting when the event reports the same pixel as the previous one.
		if (!mLastPoint.equals(mCursorLoc))
			rerender();
		mLastPoint.x = mCursorLoc.x;
		mLastPoint.y = mCursorLoc.y;
	}
	
	/**
	 * With mRenderer null, the next paintComponent cannot find an up-to-date renderer and starts a
	 * new one.
	 */
	protected void rerender(){
		disposeRenderer();
		if (mOverlay != null)
			mOverlay.repaint();
	}
	
	public void clearShowMe(){
		showMeList.clear();
		showMePairList.clear();
		showMeAreaList.clear();
		// Listener and overlay are detached only if they were installed; the whole canvas is
		// repainted so that the drawn lines disappear.
		if (mOverlay != null){
			mView.getCanvas().removeMouseMotionListener(this);
			mView.removeOverlay(mOverlay);
			disposeRenderer();
			mOverlay = null;
			mView.getCanvas().repaint();
		}
	}
	
	protected void disposeRenderer() {
	    if (mRenderer != null) {
            // The background job is stopped before the reference is dropped, so an old render
            // cannot paint after it has been replaced.
            mRenderer.interrupt();
            mRenderer = null;
        }
	}
	
	protected Point getReferencePoint(){
		// Use mousemotion location if available
		if (mCursorLoc != null)
			return mCursorLoc;
		// otherwise use the last location the mouse 
		// was seen outside of mouse-motion events
		Point lastKnownCursorloc = mView.getCanvas().getLastKnownMouseLoc();
		if (lastKnownCursorloc != null)
			return lastKnownCursorloc;
		
		// default to the center of the canvas
		Rectangle viewBounds = mView.getCanvas().getBounds();
		// Last fallback: the canvas centre, so run always has a point to draw toward.
		return new Point((int)viewBounds.getCenterX(), (int)viewBounds.getCenterY());
		
	}
	
	/**
	 * Little oval thingies
	 */
	protected void drawSpringLine(int fromX, int fromY, int toX, int toY, Graphics2D g){
		ALine l = new ALine(fromX, fromY, toX, toY);
		// Ovals s wide and 2s high, placed every s pixels along the line; a length of 23 gives 23
		// / 5 = 4 ovals with their top-left corners at the step positions.
		int s = 5;
		double angle = l.getAngleInRadians();
		double x = fromX;
		double y = fromY;
		double dx = Math.cos(angle) * s;
		double dy = Math.sin(angle) * s;
		int length = (int) l.getLength();
		int steps = length / s;
		
		
		for (int i = 0; i < steps; i++){
			g.drawOval((int)x,(int) y, s, s * 2);
			x += dx;
			y += dy;
		}
		
	}
	
	
	public static void drawResistorLine(int fromX,int fromY, int toX, int toY, Graphics2D g){
		ALine l = new ALine (fromX, fromY, toX, toY);
		int length = (int) l.getLength();
		int s = 5;
		int h = 2;
		// A tick every s pixels, each 2h = 4 pixels tall; a length of 23 gives 4 ticks.
		int steps = length / s;
		
		// The caller's transform is saved and restored at the end, because ticks are drawn in a
		// frame translated to the start point and rotated by the angle taken from the vector.
		AffineTransform oldT = g.getTransform();
		AVector v = new AVector(fromX, fromY, toX, toY);
		double angle = -v.angle() + Math.PI/2;
		AffineTransform t = new AffineTransform(oldT);
		t.translate(fromX, fromY);
		t.rotate(angle);
		
		g.setTransform(t);
		double x = 0;
		double y = 0;
		double dx = s;
		double dy = 0;
		for (int i = 0; i < steps; i++){
			g.drawLine((int)x, (int)y-h, (int)x, (int)y+h);
			x += dx;
			y += dy;
		}
		g.setTransform(oldT);	
	}
	
	/**
	 * Transparent component added to the view; its paintComponent draws nothing itself and only
	 * decides whether a new Renderer must start.
	 */
	public class Overlay extends JComponent {
		
		public Overlay(){
			super();
			setOpaque(false);
			setBackground(AColor.CLEAR);
		}
		
		@Override
		public void paintComponent(Graphics graphics){
			if (mRenderer != null && mRenderer.isUpToDate()){
				// Up to date: stop the running renderer.
				mRenderer.interrupt();
			} else {
				// Need to regenerate the graphics layer. 
				// Interrupt old image-renderer task. We're moving on.
				if (mRenderer != null)
					mRenderer.interrupt();
					
				// Create a new one.
				mRenderer = new Renderer();
				// Leave what we paint to callers of Renderer.
			}
	
		}
	
	}
	
	protected class Renderer implements Runnable {
		BufferedImage mImg = null;
		DesignCanvas2D.XForm mXForm = null;
		DesignView2D.BgProc mBgProc = null;
		/**
		 * Set by interrupt and checked by paintOverlay, so a renderer that was cancelled after its
		 * image was finished still never paints.
		 */
		boolean mInterrupt = false;
		
		protected final Stroke mDashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {9}, 0);
		protected final Font mTextFont = new Font("SansSerif", Font.PLAIN, 12);
		
		
		
		public Renderer(){
			// Creating a Renderer hands it to the view's background processing at once; there is
			// no separate start call.
			mBgProc = mView.runBackgroundProc("Rendering ShowMeTheWay", this); 
		}
		
		public boolean isAlive(){
			return mView.isAlive(mBgProc);
		}
		
		public void interrupt(){
			mView.interrupt(mBgProc);
			mInterrupt = true;
		}
		
		/**
		 * True only when an image exists and matches the canvas's current size and transform; any
		 * pan, zoom or resize makes it false.
		 */
		public boolean isUpToDate(){
			Dimension canvasSize = mView.getCanvas().getSize();
			return mImg != null 
					&& AUtil.equals(mImg.getWidth(), canvasSize.width) 
					&& AUtil.equals(mImg.getHeight(), canvasSize.height) 
					&& AUtil.equals(mXForm,  mView.getCanvas().getXForm());
		}
		
		
		/**
		 * Draws the finished image into the given graphics, or into the overlay's own graphics,
		 * which it then disposes because it obtained them itself.
		 */
		public void paintOverlay(Optional<Graphics> optGraphics){
			if (mInterrupt) return;
			if (!EventQueue.isDispatchThread()){
				// paintOverlay needs to be run on the EDT.
				EventQueue.invokeLater(()->paintOverlay(optGraphics));
			} else {
				// Paint to the image we created, either to the graphics we were given, 
				// or a new one pulled from our parent component.
				Graphics g;
				g = optGraphics.orElseGet(mOverlay::getGraphics);
				g.drawImage(mImg, 0, 0, null);
				if (!optGraphics.isPresent())
					g.dispose();
			}
		} 
		
		public void run(){
			// With no entries the image is never created, so isUpToDate stays false.
			if (showMeList.isEmpty() && showMePairList.isEmpty() && showMeAreaList.isEmpty())
				return;
			Dimension dim = mView.getCanvas().getSize();
			// A copy is stored so that isUpToDate compares the current transform with the one in
			// effect when this image was drawn.
			mXForm = mView.getCanvas().getXForm().copy();
			mImg = mView.getCanvas().getGraphicsConfiguration().createCompatibleImage(dim.width, dim.height,Transparency.TRANSLUCENT);

			Graphics graphics = mImg.getGraphics();
			if (!(graphics instanceof Graphics2D)){
				// The error is logged once per ShowMeTheWay, not once per render.
				if (!mInvalidGraphicsErrorLogged ){
					ALog.logDebug("ShowMeTheWay error: Image Graphics not Graphics2D.");
					mInvalidGraphicsErrorLogged = true;
				}
				assert(false);
				return;
			}
			Graphics2D g = (Graphics2D)graphics;
			
			Color defaultColor = getDefaultColor();
			
			try {
				DesignCanvas2D.prepareGraphics(g);
				g.setFont(mTextFont);		

				DesignView2D v2 = mView;
				DesignCanvas2D.XForm xform = v2.getCanvas().getXForm();

				//draw selected things...
				boolean showText = showMeList.size() < 100;

				for (ShowMe sm : showMeList) {
					// Checked before each entry so an interrupted render stops early and paints
					// nothing.
					if (Thread.currentThread().isInterrupted())
						return;

					Point p = xform.getScreenPt(sm.p);

					Point c = getReferencePoint();
					if (c == null)
						continue;
			
					// Each line uses the entry's own colour or the default, but labels are always
					// drawn in black.
					g.setColor(sm.c == null ? defaultColor : sm.c);
					switch(sm.lStyle){
					case Resistor:
						drawResistorLine(p.x, p.y, c.x, c.y, g);
						break;
					case Circles:
						drawSpringLine(p.x, p.y, c.x, c.y, g);
						break;
					case Dashed:
						Stroke s = g.getStroke();
						g.setStroke(mDashStroke);
						g.drawLine(p.x, p.y, c.x, c.y);
						g.setStroke(s);
						break;
					default:
						g.drawLine(p.x, p.y, c.x, c.y);
						break;
					}
					if (showText){
						// The label is drawn at the marked point, in a frame rotated by the angle
						// of the line toward the cursor, and the transform is restored afterwards.
						AffineTransform oldT = g.getTransform();
						AVector v = new AVector(p.x,p.y,c.x,c.y);
						double angle = -v.angle() + Math.PI/2;
						AffineTransform t = new AffineTransform(oldT);
						t.translate(p.x, p.y);
						t.rotate(angle);
						g.setTransform(t);
						g.setColor(Color.BLACK);
						g.drawString(sm.label, 0, 0);
						g.setTransform(oldT);
					}
				}
				
				
				// Pairs are always drawn as straight blue lines, whatever colour or style their
				// entries carry.
				for (ShowMePair smpair : showMePairList){
					Point p1 = xform.getScreenPt(smpair.first.p);
					Point p2 = xform.getScreenPt(smpair.second.p);
					g.setColor(Color.blue);
					g.drawLine(p1.x,p1.y,p2.x,p2.y);
				}
				
				for (ShowMeArea smarea  : showMeAreaList){
					// Areas are filled only after a mouse-motion event has set mCursorLoc.
					if (mCursorLoc != null){
						g.setColor(Color.blue);
						for (ARect ar : smarea.rs){
							Rectangle r = xform.getScreenRect(ar);
							g.fillRect(r.x, r.y, r.width, r.height);
						}
					}
				}				

			}
			catch (ConcurrentModificationException cme){
				// The lists changed while drawing; skip this pass.
				return;
			}
			
			// The image is copied to the overlay only if this render was not interrupted;
			// paintOverlay moves the copy onto the event thread.
			if (!(Thread.currentThread().isInterrupted()))
				paintOverlay(Optional.empty());

		}
	}
	
}
