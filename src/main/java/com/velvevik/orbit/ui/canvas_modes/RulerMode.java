/*
 * Interactive measuring mode for a 2D design view. The user clicks points, and each point can snap
 * to nearby device bounds or pin shapes; finished measurements are kept as rulers. Each mouse move
 * builds a CursorLoc (a world point plus snap candidates) through updateMeasure. Clicks start,
 * extend or end a measurement according to the selected RULE_MODE, and endMeasure turns the
 * collected points into a Ruler stored in a static map keyed by view. paintOverlay draws the ruler
 * being measured and the cursor cross. A floating window shows the coordinates, deltas, length and
 * direction of the live measurement or the focused ruler, and holds the mode, snap and color
 * options. Edge snap points are dynamic: they recompute their position on an edge from the ruler's
 * other end.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.google.common.collect.Lists;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppEnv;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DeviceRegionMap;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPortShape;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.DimensionsUI;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitHotkey;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class RulerMode extends AbstractViewMode {

	public final static String MODE_KEY="RulerMode";
    public final static String MODE_NAME="Ruler";

	/**
	 * These colors are mutable statics shared by every RulerMode instance; loadDefaultSettings and
	 * the three color actions overwrite them.
	 */
	private static Color COLOR_ORTHO=Color.RED, COLOR_ANY=Color.MAGENTA, COLOR_HIGHLIGHT=Color.PINK;

	private final BasicStroke stroke1=new BasicStroke(1,BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND);
	private final BasicStroke stroke3=new BasicStroke(3,BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND);
	/**
	 * Dashed variant (5 on, 3 off) used for a ruler's main line when either end is unsnapped.
	 */
	private final BasicStroke stroke1Dash=new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND,45f,new float[]{ 5f, 3f },0f);

	/**
	 * Shared by all instances and keyed by view, so each view keeps its own ruler list; weak keys
	 * let an entry go once its view is no longer referenced elsewhere. Assigned in the static
	 * block below.
	 */
	private static final Map<DesignView2D, LinkedList<Ruler>> sRulers;

    /**
     * Runs once, from the static initializer; under the themed environment both line colors become
     * yellow and the highlight orange.
     */
    private static void loadDefaultSettings(){
		if (AApp.getApp()!=null && AApp.getApp().hasEnv(AAppEnv.UI_THEME_INNOVUS)){
			COLOR_ORTHO=Color.YELLOW;
			COLOR_ANY=Color.YELLOW;
			COLOR_HIGHLIGHT=Color.ORANGE;
		}
	}

	/**
	 * A sub-mode contributes extra context-menu items at the clicked location while it is
	 * installed through startSubMode.
	 */
	public static interface SubMode{
		List<Component> getContextMenu(Point loc);
	}

	/**
	 * update recomputes derived data such as dynamic snap positions or segment lists; paint draws
	 * in screen coordinates on the given graphics.
	 */
	public static interface Ruler{
		void update();
		void paint(Graphics2D g);
	}

	/**
	 * SINGLE and CIRCLE take two clicks; ORTHOGONAL and MULTIPLE add a vertex per single click and
	 * finish on a double click; CROSS draws four axis arms from its end point.
	 */
	enum RULE_MODE{
		SINGLE, ORTHOGONAL, MULTIPLE, CROSS, CIRCLE,
	}

	public static class ActionClearRulers extends AbstractAction{
        public ActionClearRulers(){ super("Clear Ruler", UIManager.getIcon("CDNS.rulerClearAllIcon")); putValue(ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("Clear Ruler")); }
        @Override
		public void actionPerformed(ActionEvent e){
            // Clears only the current view's list; other views keep their rulers.
            resetRulers();
        }
	}

	public static class ActionRemoveLastRuler extends AbstractAction{
        public ActionRemoveLastRuler(){ super("Remove Last Ruler"); }
        @Override
		public void actionPerformed(ActionEvent e){
            removeLastRuler();
        }
	}

	public static class ActionChangeColor extends AbstractAction{
        public ActionChangeColor(){ super("Change Color"); putValue(SHORT_DESCRIPTION,"Default ruler color"); }
        @Override
		public void actionPerformed(ActionEvent e){
			// The dialog is seeded with the current color, and a null result (cancel) leaves it
			// unchanged.
			AColorChooserDlg dlg=AColorChooserDlg.createDialog(OrbitIO.getMainWindow(), "Ruler Color", COLOR_ANY);
			Color newColor=dlg.doModal();
			if (newColor!=null){
				COLOR_ANY=newColor;
				// The icon is refreshed only when the action fires from a button, such as the
				// swatch button in the option window.
				if (e.getSource() instanceof JButton){
					JButton btn=(JButton) e.getSource();
					btn.setIcon(new AColorIcon(16,16,COLOR_ANY));
					btn.repaint();
				}
			}
        }
	}

	public static class ActionChangeOrthoColor extends AbstractAction{
        public ActionChangeOrthoColor(){ super("Change Orthogonal Color"); putValue(SHORT_DESCRIPTION,"Default ruler color in orthogonal status"); }
        @Override
		public void actionPerformed(ActionEvent e){
			AColorChooserDlg dlg=AColorChooserDlg.createDialog(OrbitIO.getMainWindow(), "Ruler Orthogonal Color", COLOR_ORTHO);
			Color newColor=dlg.doModal();
			if (newColor!=null){
				COLOR_ORTHO=newColor;
				if (e.getSource() instanceof JButton){
					JButton btn=(JButton) e.getSource();
					btn.setIcon(new AColorIcon(16,16,COLOR_ORTHO));
					btn.repaint();
				}
			}
        }
	}

	public static class ActionChangeHighlightColor extends AbstractAction{
        public ActionChangeHighlightColor(){ super("Change Highlight Color"); putValue(SHORT_DESCRIPTION,"Default ruler color in highlight status"); }
        @Override
		public void actionPerformed(ActionEvent e){
			AColorChooserDlg dlg=AColorChooserDlg.createDialog(OrbitIO.getMainWindow(), "Ruler Highlight Color", COLOR_HIGHLIGHT);
			Color newColor=dlg.doModal();
			if (newColor!=null){
				COLOR_HIGHLIGHT=newColor;
				if (e.getSource() instanceof JButton){
					JButton btn=(JButton) e.getSource();
					btn.setIcon(new AColorIcon(16,16,COLOR_HIGHLIGHT));
					btn.repaint();
				}
			}
        }
	}

	/**
	 * Straight ruler between two CursorLocs, drawn as a line with tick marks and distance labels.
	 * It reads the enclosing mode's mView and mFocusRuler, so it only works inside a RulerMode.
	 */
	private class SingleRuler implements Ruler{
		protected final CursorLoc mStart, mEnd;
		/**
		 * Cleared for the later segments of a chain so that only the first point is labelled "0".
		 */
		protected boolean mShowOrigin=true;

		SingleRuler(CursorLoc start, CursorLoc end){ mStart=start; mEnd=end; }

		@Override
		public void update(){
			if (mStart.mSnapPreferred!=null)
				mStart.mSnapPreferred.updateDynamicSnap(mEnd.getSnap());
			if (mStart.mSnapInitial!=null)
				mStart.mSnapInitial.updateDynamicSnap(mEnd.getSnap());
		}

		@Override
		public void paint(Graphics2D g){
			// Rulers belong to one view, so nothing is drawn when another view is current.
			if (mView!=OrbitIO.getCurView()) return;
			long distance=mStart.getSnap().distance(mEnd.getSnap());
			DesignCanvas2D.XForm xform=mView.getCanvas().getXForm();
			Unit unit=mView.getUnit();
			// majorTick is the largest power of ten not above the length in user units. For dist
			// 347, log10 is 2.54, so majorTick is 100 and minorTick is 10.
			double
				dist=unit.toUser(distance),
				majorTick=Math.pow(10,Math.floor(Math.log10(dist))),
				minorTick=majorTick/10;
			// A zero length gives log10 of -Infinity, and 10 raised to that is 0, so zero-length
			// rulers draw nothing.
			if (minorTick==0) return;
			// Keeps the minor tick gap at least 2 user units. For dist 5.3, 0.1 becomes 1 and then
			// 10, so only the origin tick fits.
			while (minorTick<2) { minorTick*=10; majorTick*=10; }
			// Works on a copy so the stroke and color changes below do not leak into the caller's
			// graphics.
			g=(Graphics2D)g.create();
			Point start=mStart.getSnapScreen();
			Point end=mEnd.getSnapScreen();
			APoint2D
				worldStart=mStart.getSnap(), worldEnd=mEnd.getSnap();
			double angle=worldStart.getAngleRadians(worldEnd);
			boolean
				ortho=( (angle*2)%Math.PI==0 || worldStart.getX()==worldEnd.getX() || worldStart.getY()==worldEnd.getY());
			Color primary=ortho ? COLOR_ORTHO : COLOR_ANY;
			if (this==mFocusRuler) primary=COLOR_HIGHLIGHT;
			//draw the main line
			double
				nX=Math.cos(angle+Math.PI/2),
				nY=Math.sin(angle+Math.PI/2);
			boolean snapped=( mStart.isSnapped() && mEnd.isSnapped());
			// Solid only when both ends are snapped; any free end makes the line dashed.
			BasicStroke centerStroke=snapped ? stroke1 : stroke1Dash;
			g.setStroke(centerStroke);
			g.setColor(primary);
			g.drawLine(start.x,start.y,end.x,end.y);
			//draw tick marks
			long
				dbMajorExt=xform.getWorldLength(10),
				dbMinorGap=unit.fromUser(minorTick),
				dbMinorExt=xform.getWorldLength(6);
			if (dbMinorGap==0) return; //no tick gap to step by
			// Number of whole minor gaps. With distance 3470 and a gap of 100, 34 ticks follow the
			// origin tick.
			long count=distance/dbMinorGap;
			double
				scrNx=end.y-start.y, scrNy=start.x-end.x,
				scrLen=Math.hypot(scrNx,scrNy);
			scrNx/=scrLen; scrNy/=scrLen;
			if (mShowOrigin) g.drawString("0",(int)(start.x+scrNx*20),(int)(start.y+scrNy*20));
			g.drawString(unit.toUserStr(distance),(int)(end.x+scrNx*20),(int)(end.y+scrNy*20));
			ALine l=new ALine(worldStart,worldEnd);
			for(long i=0;i<=count;i++){
				APoint2D t0=l.fromP1(i*dbMinorGap);
				long d=dbMinorExt;
				// Every fifth tick, counting the origin, uses the longer major length.
				if (i%5==0) d=dbMajorExt;
				APoint2D t1=t0.add((long)(nX*d),(long)(nY*d));
				Point
					p0=xform.getScreenPt(t0),
					p1=xform.getScreenPt(t1);
				g.drawLine(p0.x,p0.y,p1.x,p1.y);
				// Labels the tick at 10 gaps only when there are more than 15, and the one at 50
				// only when there are more than 65, so short rulers do not get crowded labels.
				if ((i==10 && count>15) || (i==50 && count>65)){
					g.drawString(unit.toUserStr(i*dbMinorGap),(int)(p0.x+scrNx*20),(int)(p0.y+scrNy*20));
				}
			}
		}
	}

	/**
	 * Draws the straight ruler as a radius, then a circle centered at the start that passes
	 * through the end.
	 */
	private class CircleRuler extends SingleRuler{
		CircleRuler(CursorLoc start, CursorLoc end){
			super(start,end);
		}

		@Override
		public void paint(Graphics2D g){
			super.paint(g);
			if (mView!=OrbitIO.getCurView()) return;
			long distance=mStart.getSnap().distance(mEnd.getSnap());
			DesignCanvas2D.XForm xform=mView.getCanvas().getXForm();
			g=(Graphics2D)g.create();
			// scrDiameter holds the on-screen length of the radius; the ellipse box below is twice
			// that in each direction.
			double
				scrDiameter=xform.getScreenLength(distance);
			APoint2D
				worldStart=mStart.getSnap(),
				worldEnd=mEnd.getSnap();
			double
				angle=worldStart.getAngleRadians(worldEnd);
			// Unlike SingleRuler, only the angle decides the orthogonal color here.
			boolean
				ortho=(angle*2)%Math.PI==0;
			Color primary=ortho ? COLOR_ORTHO : COLOR_ANY;
			if (this==mFocusRuler) primary=COLOR_HIGHLIGHT;
			// Takes world (x - r, y + r) as the top-left corner of the circle's bounding box, so
			// the box is sized from the start point outward by the radius.
			APoint2D
				ul=new APoint2D(worldStart.getX()-distance, worldStart.getY()+distance);
			Point start=xform.getScreenPt(ul);
			Shape shape=new Ellipse2D.Double(
				start.getX(),
				start.getY(),
				scrDiameter*2,
				scrDiameter*2);
			g.setColor(primary);
			g.draw(shape);
		}
    }

	/**
	 * Polyline ruler: a chain of SingleRulers over consecutive points, plus a total-length label
	 * at the last point.
	 */
	private class ContinuousRuler implements Ruler{
		protected final List<CursorLoc> mPts;
		protected List<Ruler> mSubRulers;
		protected long mDistance;

		/**
		 * Copies the list because the caller's vertex list is later mutated: paintOverlay appends
		 * and removes the live end, and endMeasure clears it.
		 */
		ContinuousRuler(List<CursorLoc> pts){ mPts=new ArrayList<>(pts); update(); }

		@Override
		public void update(){
			// Rebuilds the segments and the summed length each time. With fewer than two points
			// there are no segments and the total is 0.
			int n=mPts.size();
			mSubRulers=new LinkedList<>();
			mDistance=0;
			for(int i=1;i<n;i++){
				mDistance+=mPts.get(i-1).getSnap().distance(mPts.get(i).getSnap());
				SingleRuler s=new SingleRuler(mPts.get(i-1),mPts.get(i));
				if (i>1) s.mShowOrigin=false;
				mSubRulers.add(s);
			}
		}

		@Override
		public void paint(Graphics2D g){
			// With a single point the total is 0, so the minorTick==0 return fires before
			// mPts.size()-2 is read.
			if (mView!=OrbitIO.getCurView() || mPts.isEmpty()) return;
			boolean highlight=this==mFocusRuler;
			// Makes each segment the focus in turn so that SingleRuler.paint's identity check
			// highlights every segment; the chain's own focus is restored afterwards.
			for (Ruler r : mSubRulers){
				if (highlight) mFocusRuler=r;
				r.paint(g);
			}
			if (highlight) mFocusRuler=this;
			//output total
			Unit unit=mView.getUnit();
			double
				dist=unit.toUser(mDistance),
				majorTick=Math.pow(10,Math.floor(Math.log10(dist))),
				minorTick=majorTick/10;
			if (minorTick==0) return;
			while (minorTick<2) { minorTick*=10; majorTick*=10; }
			g=(Graphics2D)g.create();
			Point
				start=mPts.get(mPts.size()-2).getSnapScreen(), end=mPts.get(mPts.size()-1).getSnapScreen();
			double
				nX=end.x-start.x, nY=end.y-start.y,
				scrLen=Math.hypot(nX,nY);
			nX/=scrLen; nY/=scrLen;
			double
				scrNx=end.y-start.y, scrNy=start.x-end.x,
				scrLen2=Math.hypot(scrNx,scrNy);
			scrNx/=scrLen2; scrNy/=scrLen2;
			// The total label always uses the orthogonal color, whatever the segments' state.
			g.setColor(COLOR_ORTHO);
			g.drawString("total="+unit.toUserStr(mDistance),(int)(end.x+scrNx*40+nX*20),(int)(end.y+scrNy*40+nY*20));
		}
	}

	/**
	 * Four axis-aligned arms from the origin to the edges of the visible area. They are rebuilt on
	 * every paint, so they follow panning and zooming.
	 */
	private class CrossRuler implements Ruler{

		protected final CursorLoc mOrigin;

		CrossRuler(CursorLoc origin){ mOrigin=origin; }

		/**
		 * Nothing is cached, so there is nothing to recompute.
		 */
		@Override
		public void update(){
		}

		@Override
		public void paint(Graphics2D g){
			if (mView!=OrbitIO.getCurView()) return;
			List<Ruler> list=new LinkedList<>();
			ARect visibleWorld=mView.getCanvas().getVisibleBounds();
			APoint2D worldOrigin=mOrigin.getSnap();
			// The far ends report themselves as snapped, so an arm is solid whenever the origin is
			// snapped.
			CursorLoc far=new CursorLoc(new APoint2D(worldOrigin.getX(),visibleWorld.top())){
				@Override public boolean isSnapped(){ return true; }
 			};
			SingleRuler s=new SingleRuler(mOrigin, far);
			s.mShowOrigin=true;
			list.add(s);
			far=new CursorLoc(new APoint2D(visibleWorld.right(),worldOrigin.getY())){
				@Override public boolean isSnapped(){ return true; }
 			};
			s=new SingleRuler(mOrigin, far);
			s.mShowOrigin=false;
			list.add(s);
			far=new CursorLoc(new APoint2D(worldOrigin.getX(),visibleWorld.bottom())){
				@Override public boolean isSnapped(){ return true; }
 			};
			s=new SingleRuler(mOrigin, far);
			s.mShowOrigin=false;
			list.add(s);
			far=new CursorLoc(new APoint2D(visibleWorld.left(),worldOrigin.getY())){
				@Override public boolean isSnapped(){ return true; }
 			};
			s=new SingleRuler(mOrigin, far);
			s.mShowOrigin=false;
			list.add(s);
			// Same temporary focus swap as the continuous ruler, so every arm is highlighted when
			// the cross has focus.
			boolean highlight=this==mFocusRuler;
			for (Ruler r : list){
				if (highlight) mFocusRuler=r;
				r.paint(g);
			}
			if (highlight) mFocusRuler=this;
		}
	}

	/**
	 * With no entry it returns a fresh, detached list, so clearing or trimming it has no effect;
	 * only addRuler creates map entries.
	 */
	public static LinkedList<Ruler> getRulers(){
		LinkedList<Ruler> ret=sRulers.get(OrbitIO.getCurView());
		if (ret==null) return new LinkedList<>();
		return ret;
	}

	public static void resetRulers(){
		getRulers().clear();
	}

	public static void removeLastRuler(){
		// Guarded because removeLast throws on an empty LinkedList.
		if (!getRulers().isEmpty()) getRulers().removeLast();
	}

	public static Ruler addRuler(DesignView2D view, Ruler r){
		// Creates the view's list on first use.
		LinkedList<Ruler> ret=sRulers.computeIfAbsent(view, k->new LinkedList<>());
		ret.add(r);
		return r;
	}

	/**
	 * Installed sub-mode, or null; only consulted when the context menu is built.
	 */
	protected SubMode mSubMode=null;
	protected RULE_MODE mRuleMode=RULE_MODE.SINGLE;
	/**
	 * Half-length in pixels of each arm of the cursor cross.
	 */
	protected int mCursorLegSize=8;
	/**
	 * Snap radius in screen pixels; it is converted to world units at the current zoom for each
	 * cursor update.
	 */
	protected int mNearDistScreen=24;
	protected CursorLoc mCurLoc=null;
	/**
	 * True between the first click and endMeasure.
	 */
	protected boolean mMeasuring=false;
	protected CursorLoc mMeasureStart=null, mMeasureEnd=null;
	/**
	 * Vertices for ORTHOGONAL and MULTIPLE measurements, seeded with the start point.
	 */
	protected LinkedList<CursorLoc> mMeasureMiddles=new LinkedList<>();
	protected AFloatWindow mWindow;
	protected String mWindowTitle="Rulers";
	/**
	 * Remembers whether the floating window was open when the view was hidden, so it can be
	 * restored when the view is shown.
	 */
	protected boolean mWasVisible;
	protected JCheckBox
		mSnapDevice=new JCheckBox("Snap to Device",true),
		mSnapPin=new JCheckBox("Snap to Pin",true),
		mSnapCenter=new JCheckBox("Snap to Center",true), mSnapEdge=new JCheckBox("Snap to Edge",true);
	/**
	 * Snapping happens only when at least one object type and at least one location type are
	 * checked.
	 */
	protected JCheckBox[]
		mSnapObjTypes=new JCheckBox[]{ mSnapDevice, mSnapPin },
		mSnapLocTypes=new JCheckBox[]{ mSnapCenter, mSnapEdge };
	protected JPanel mPnlInteractiveRulerStatus;
	protected JTextField mTxtStart, mTxtEnd, mTxtDx, mTxtDy, mTxtDt, mTxtDir;
	protected String
		mFloatDisplayFormat=null,
		mPointDisplayFormat=null;
	/**
	 * Drawn in the highlight color, and shown in the status panel when it is a SingleRuler. The
	 * live preview also takes this slot while measuring.
	 */
	protected Ruler mFocusRuler=null;

	@Override
	public void installMode(DesignView2D view){
		Unit unit=view.getUnit();
		// Falls back to four decimals with grouping when the view has no unit.
		mFloatDisplayFormat="%,.4f";
		if (unit!=null) mFloatDisplayFormat=unit.getShortFormat();
		super.installMode(view);
        // Enter on the canvas ends the measurement; refocusView keeps keyboard focus there.
        mView.getCanvas().addKeyListener(mKeyListener);
	}

	@Override
	public void uninstallMode(){
        mView.getCanvas().removeKeyListener(mKeyListener);
        mView.removeComponentListener(mViewComponentListener);
		super.uninstallMode();
		// The window is closed after the base class uninstalls the mode.
		UIUtil.closeWindow(mWindow);
	}

	@Override
	protected void installedMode(){
		// Closes a window left from an earlier install so that only one is open.
		if (mWindow!=null) UIUtil.closeWindow(mWindow);
		// Builds a coordinate pattern from the number format, for example "(%,.4f, %,.4f)".
		mPointDisplayFormat=String.format("(%s, %s)",mFloatDisplayFormat,mFloatDisplayFormat);
		initOptionWindow();
		Rectangle viewBounds=mView.getBounds();
		// Centers the window horizontally under the view's bottom edge; the point is in parent
		// coordinates, so it is converted to screen coordinates.
		Point p=new Point(
			viewBounds.x+viewBounds.width/2-mWindow.getBounds().width/2,
			viewBounds.y+viewBounds.height);
		SwingUtilities.convertPointToScreen(p,mView.getParent());
		mWindow.setLocation(p);
		mWindow.setVisible(true);
		mWasVisible=true;
		mView.addComponentListener(mViewComponentListener);
		updateStatus();
		informUser("<html>Snapping can be modified via the Measure window's Options button."
				+"<br/>Hold 'Shift' while moving to temporarily disable snapping.");
        // Uses an exact class match, so a subclass of the dialog does not trigger the extra hint.
        if (mSubMode !=null && mSubMode.getClass().equals(DimensionsUI.EditDimensionsDlg.class))
            informUser("<html>Once the 2 end points have been set, right-click on the mouse and select 'End & Commit Dimensions' to save the dimensions.<br/>");
	}

	/**
	 * Builds the option window: toolbar, status readouts, mode radio group, snap checkboxes, color
	 * swatches and a clear button, then packs it.
	 */
	private void initOptionWindow(){
		mWindow=AFloatWindow.createInstance(UIUtil.getParentWindow(mView),mWindowTitle,false);
		GridBagManager l=new GridBagManager(mWindow.getContentPane());
		mWindow.setForcePinned(true);
		initOptionToolbar(l);
		mPnlInteractiveRulerStatus=l.push("Current Status",GridBagManager.FILLX.width(2));
		mTxtStart= addFloatDisplay(l, "Start", 2);
		l.newline();
		mTxtEnd= addFloatDisplay(l, "End", 2);
		l.newline();
		mTxtDx= addFloatDisplay(l, "Horizontal", 1);
		l.newline();
		mTxtDy= addFloatDisplay(l, "Vertical", 1);
		l.newline();
		mTxtDt= addFloatDisplay(l, "Total", 1);
		l.newline();
		mTxtDir= addFloatDisplay(l, "Direction", 1);
		l.popNl();
		l.push("Mode",GridBagManager.FILLALL);
		ButtonGroup bg=new ButtonGroup();
		JRadioButton modeBtn;
		modeBtn=(JRadioButton) l.add(new JRadioButton("Single Edge"), GridBagManager.LEFT.insetVert(0));
		bg.add(modeBtn);
		// Each listener sets its mode on any item event, including deselection. The group
		// deselects the old button before the new one fires, so the newly chosen mode ends up
		// stored.
		modeBtn.addItemListener(e->mRuleMode=RULE_MODE.SINGLE);
		// Selecting this button fires its listener, which matches the SINGLE default of mRuleMode.
		modeBtn.setSelected(true);
		l.newline();
		modeBtn=(JRadioButton) l.add(new JRadioButton("Orthogonal Edges"), GridBagManager.LEFT.insetVert(0));
		bg.add(modeBtn);
		modeBtn.addItemListener(e->mRuleMode=RULE_MODE.ORTHOGONAL);
		l.newline();
		modeBtn=(JRadioButton) l.add(new JRadioButton("Multiple Edges"), GridBagManager.LEFT.insetVert(0));
		modeBtn.addItemListener(e->mRuleMode=RULE_MODE.MULTIPLE);
		bg.add(modeBtn);
		l.newline();
		modeBtn=(JRadioButton) l.add(new JRadioButton("Cross Ruler"), GridBagManager.LEFT.insetVert(0));
		modeBtn.addItemListener(e->mRuleMode=RULE_MODE.CROSS);
		bg.add(modeBtn);
		l.newline();
		modeBtn=(JRadioButton) l.add(new JRadioButton("Circle Ruler"), GridBagManager.LEFT.insetVert(0));
		modeBtn.addItemListener(e->mRuleMode=RULE_MODE.CIRCLE);
		bg.add(modeBtn);
		l.addFillX();
		l.addFillY();
		l.pop();
		l.push("Snap", GridBagManager.FILLALL);
		createOptionsPanel(l);
		l.popNl();
		l.push(GridBagManager.FILLALL_REMAINX);
		JButton colorBtn=new JButton(new ActionChangeColor()); UIUtil.makeToolBarButton(colorBtn); colorBtn.setIcon(new AColorIcon(16,16,COLOR_ANY)); colorBtn.setText("");
		JButton orthoBtn=new JButton(new ActionChangeOrthoColor()); UIUtil.makeToolBarButton(orthoBtn); orthoBtn.setIcon(new AColorIcon(16,16,COLOR_ORTHO)); orthoBtn.setText("");
		JButton highlightBtn=new JButton(new ActionChangeHighlightColor()); UIUtil.makeToolBarButton(highlightBtn); highlightBtn.setIcon(new AColorIcon(16,16,COLOR_HIGHLIGHT)); highlightBtn.setText("");
		l.add(colorBtn,GridBagManager.LEFT.insets(0));
		l.add(orthoBtn,GridBagManager.LEFT.insets(0));
		l.add(highlightBtn,GridBagManager.LEFT.insets(0));
		l.addFillX();
		JButton btnReset=(JButton)l.add(new JButton("Clear All Rulers"),GridBagManager.RIGHT);
		UIUtil.makeFootButton(btnReset);
		// Resets the in-progress measurement, removes this view's stored rulers and repaints.
		btnReset.addActionListener(e->{ resetInteractiveRuler(); resetRulers(); repaintOverlay(); });
		l.popNl();
		updateStatus();
		mWindow.revalidate();
		mWindow.pack();
	}

	/**
	 * Protected so a subclass can extend the toolbar row. It adds refresh and previous/next focus
	 * buttons, then starts a new layout line.
	 */
	protected void initOptionToolbar(GridBagManager l){
		//add toolbar
		JButton
			btnRefresh=new JButton(new ActionRefreshStatus()),
			btnPrevFocus=new JButton(new ActionPrevFocus()),
			btnNextFocus=new JButton(new ActionNextFocus());
		UIUtil.makeToolBarButton(btnRefresh);
		UIUtil.makeToolBarButton(btnPrevFocus);
		UIUtil.makeToolBarButton(btnNextFocus);
		l.push(GridBagManager.LEFT_REMAINX.insets(0));
		l.add(btnRefresh, GridBagManager.LEFT.insets(0));
		l.add(btnPrevFocus, GridBagManager.LEFT.insets(0));
		l.add(btnNextFocus, GridBagManager.LEFT.insets(0));
		l.addFillX();
		l.pop();
		l.newline();
	}

	@Override
	protected void removingMode(){
		// Detaches the visibility listener so a hidden view no longer toggles the window.
		mView.removeComponentListener(mViewComponentListener);
	}

	@Override
	public void mouseMoved(DesignView2D.MouseAction e){
		super.mouseMoved(e);
		//disable snapping if SHIFT is down
		LinkedList<JCheckBox> tempDisabled=Lists.newLinkedList();
		// Holding Shift unchecks the checked object-type boxes for this one update.
		// getSnapAnyDeviceTypes then returns false and the new CursorLoc skips snapping; only
		// boxes that were unchecked here are re-checked afterwards.
		if (e.isShiftDown()){
			for (JCheckBox cb : mSnapObjTypes)
				if (cb.isSelected()){ cb.setSelected(false); tempDisabled.add(cb); }
		}
		//update measuring
		updateMeasure(e);
		updateStatus();
		repaintOverlay();
		//re-enable snapping options
		for (JCheckBox cb : tempDisabled){
			cb.setSelected(true);
		}
	}

	@Override
	public void mouseClicked(DesignView2D.MouseAction e){
		super.mouseClicked(e);
		if (e.isConsumed()) return;
		if (e.getButton()!=MouseEvent.BUTTON1) return;
		// Refreshes mCurLoc at the click position before it is used.
		mouseMoved(e); //force update of the cursor location
		// First click starts a measurement. In ORTHOGONAL and MULTIPLE a single click adds the
		// current end as a vertex; any other click ends. The first click of a double click has
		// click count 1 and adds the final vertex, and the second click, with count 2, ends the
		// measurement.
		if (!mMeasuring)
		{
			startMeasure();
			if (!mWindow.isVisible()) mWindow.setVisible(true);
			mMeasuring=true;
		}
		else if (
			(mRuleMode==RULE_MODE.ORTHOGONAL || mRuleMode==RULE_MODE.MULTIPLE) &&
				e.getClickCount()<2)
			mMeasureMiddles.add(mMeasureEnd);
		else{
			endMeasure();
			mView.repaint();
		}
		repaintOverlay();
		updateStatus();
	}

	private void startMeasure(){
		// The end starts at the start, so the preview is zero-length until the mouse moves.
		mMeasureStart=mCurLoc;
		mMeasureEnd=mMeasureStart;
		if (mRuleMode==RULE_MODE.ORTHOGONAL || mRuleMode==RULE_MODE.MULTIPLE){
			mMeasureMiddles.clear();
			// Seeds the vertex list with the start so that the first segment begins there.
			mMeasureMiddles.add(mMeasureStart);
		}
	}
	/**
	 * Can also run from Enter or the context menu when nothing is being measured. SINGLE and
	 * CIRCLE then add nothing, and the other modes build from the empty list or the current cursor
	 * position.
	 */
	private void endMeasure(){
		mMeasureEnd=mCurLoc;
		Ruler r=null;
		if (mRuleMode==RULE_MODE.SINGLE){
			if (mMeasureStart!=null && mMeasureEnd!=null)
				r=addRuler(mView, new SingleRuler(mMeasureStart,mMeasureEnd));
		}
		else if (mRuleMode==RULE_MODE.CIRCLE){
			if (mMeasureStart!=null && mMeasureEnd!=null)
				r=addRuler(mView, new CircleRuler(mMeasureStart,mMeasureEnd));
		}
		else if (mRuleMode==RULE_MODE.ORTHOGONAL || mRuleMode==RULE_MODE.MULTIPLE)
			r=addRuler(mView, new ContinuousRuler(mMeasureMiddles));
		else if (mRuleMode==RULE_MODE.CROSS)
			r=addRuler(mView, new CrossRuler(mMeasureEnd));
		// The new ruler, or null, becomes the focus; then all measuring state is cleared.
		mFocusRuler=r;
		mMeasureStart=mMeasureEnd=null;
		mMeasuring=false;
		mMeasureMiddles.clear();
	}

	/**
	 * Hides the floating window together with the view and reopens it only if it was open before.
	 */
	ComponentListener mViewComponentListener=new ComponentAdapter(){
		@Override
		public void componentHidden(ComponentEvent e){
			mWasVisible=mWindow.isVisible();
			mWindow.setVisible(false);
		}

		@Override
		public void componentShown(ComponentEvent e){
			if (mWasVisible){
				mWindow.setVisible(true);
				refocusView();
			}
		}
	};
	static{
		// Theme colors are applied before any instance exists.
		loadDefaultSettings();
		sRulers=new WeakHashMap<>();
	}

	@Override
	protected void paintOverlay(Graphics2D g, Rectangle bounds){
		super.paintOverlay(g,bounds);
		RenderingHints
			oldRenderinngHints=g.getRenderingHints();
		g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		//draw measuring line directly to overlay
		Stroke oldStroke=g.getStroke();
		Color oldColor=g.getColor();
		// The live measurement is rebuilt on every paint and made the focus so that it is drawn in
		// the highlight color.
		if (mMeasureStart!=null && mMeasureEnd!=null){
			if (mRuleMode==RULE_MODE.SINGLE){
				Ruler r=new SingleRuler(mMeasureStart,mMeasureEnd);
				mFocusRuler=r;
				r.paint(g);
			}
			else if (mRuleMode==RULE_MODE.CIRCLE){
				Ruler r=new CircleRuler(mMeasureStart,mMeasureEnd);
				mFocusRuler=r;
				r.paint(g);
			}
			else if (mRuleMode==RULE_MODE.ORTHOGONAL || mRuleMode==RULE_MODE.MULTIPLE){
				// Appends the live end only long enough to build the preview. The constructor
				// copies the list, so removing the end afterwards leaves the stored vertices
				// unchanged.
				mMeasureMiddles.add(mMeasureEnd);
				Ruler r=new ContinuousRuler(mMeasureMiddles);
				mFocusRuler=r;
				mMeasureMiddles.removeLast();
				r.paint(g);
			}
			else if (mRuleMode==RULE_MODE.CROSS){
				Ruler r=new CrossRuler(mMeasureEnd);
				mFocusRuler=r;
				r.paint(g);
			}
		}
		if (mCurLoc!=null){
			int
				x=mCurLoc.getSnapScreen().x, y=mCurLoc.getSnapScreen().y;
			// A 3-pixel white cross under a thin black one keeps the cursor visible on both dark
			// and light backgrounds.
			g.setStroke(stroke3);
			g.setColor(Color.WHITE);
			g.drawLine(x-mCursorLegSize,y,x+mCursorLegSize,y);
			g.drawLine(x,y-mCursorLegSize,x,y+mCursorLegSize);
			g.setStroke(oldStroke);
			g.setColor(Color.BLACK);
			g.drawLine(x-mCursorLegSize,y,x+mCursorLegSize,y);
			g.drawLine(x,y-mCursorLegSize,x,y+mCursorLegSize);
		}
		// Restores the paint mode, color and rendering hints that were changed above.
		g.setPaintMode();
		g.setColor(oldColor);
		g.setRenderingHints(oldRenderinngHints);
	}

	/**
	 * Any previous sub-mode is always dropped first; a null argument just ends the current one.
	 */
	public void startSubMode(SubMode mode){
		endSubmode();
		if (mode!=null){
			mSubMode=mode;
		}
	}

	public void endSubmode(){
		if (mSubMode!=null){
			mSubMode=null;
		}
	}

	protected void concatMenuItems(JPopupMenu menu, Collection<Component> items){
		for (Component i : items) menu.add(i);
	}

	protected void removeMenuItems(JPopupMenu menu, Collection<Component> items){
		for (Component i : items) menu.remove(i);
	}

	@Override
	protected boolean showContextMenu(JPopupMenu menu, Point loc) {
		if (mSubMode!=null){
			List<Component> modeItems=mSubMode.getContextMenu(loc);
			// Sub-mode items are added just before the menu shows and removed as it hides. The
			// listener removes itself, so listeners do not pile up across showings.
			menu.addPopupMenuListener(new PopupMenuListener() {
				@Override public void popupMenuCanceled(PopupMenuEvent e){ }
				@Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
					menu.removePopupMenuListener(this);
					if (modeItems!=null) removeMenuItems(menu,modeItems);
				}
				@Override public void popupMenuWillBecomeVisible(PopupMenuEvent e){
					if (modeItems!=null) concatMenuItems(menu,modeItems);
				}
			});
		}
		return super.showContextMenu(menu, loc);
	}

	@Override
	public String getName(){
		return MODE_NAME;
	}

	@Override
	public Cursor getCursor(){
		return UIUtil.createCursor(OrbitIcons.RULER);
	}

	/**
	 * True when pin or device snapping is checked; Shift clears these boxes for a single move.
	 */
	public boolean getSnapAnyDeviceTypes(){
		for (JCheckBox cb : mSnapObjTypes)
			if (cb.isSelected()) return true;
		return false;
	}

	public boolean getSnapAnyLocTypes(){
		for (JCheckBox cb : mSnapLocTypes)
			if (cb.isSelected()) return true;
		return false;
	}

	/**
	 * A cursor position in world coordinates plus snap candidates. mSnapPreferred is the current
	 * best snap, and mSnapInitial is an independent copy taken at creation. mForceInitialSnap
	 * makes the getters use the initial copy, which keeps a circle start fixed.
	 */
	protected class CursorLoc {
		APoint2D mWorld;
		SnapPoint mSnapInitial=null, mSnapPreferred=null;
		boolean mForceInitialSnap=false;

		private CursorLoc(APoint2D world){ mWorld=world; }

		/**
		 * Converts the screen point to world, applies the orthogonal constraint, then either takes
		 * the opposite point of a circle the reference is snapped to or searches nearby pins and
		 * devices for the closest snap point. Without a design or any enabled snap option the
		 * location stays unsnapped.
		 */
		public CursorLoc(Point screenPt, CursorLoc snapReference){
			mWorld=mView.getCanvas().getWorldPt(screenPt);
			if (mRuleMode==RULE_MODE.ORTHOGONAL && snapReference!=null){
				// Quadrant 0 or 2 relative to the reference gives a horizontal leg at the
				// reference's y; any other quadrant gives a vertical leg at the reference's x.
				int q=mWorld.getQuadrant(snapReference.mWorld);
				if (q==0 || q==2) mWorld=new APoint2D(mWorld.getX(),snapReference.mWorld.getY());
				else mWorld=new APoint2D(snapReference.mWorld.getX(),mWorld.getY());
			}
			HierInst<DbObject> refObj=(snapReference==null || snapReference.getSnap()==null) ? null : snapReference.getSnappedToObj();
			if (getSnapAnyDeviceTypes() && getSnapAnyLocTypes()){
				Db db=mView.getDb();
				Design design=Design.getDesign(db, false);
				if (design==null)
					return;
				//if anything near cursor, or if near geoms, snap to that.
				SnapPoint bestPt=null;
				long bestDist=Long.MAX_VALUE;
				// Snap radius converted to world units at the current zoom.
				long snapDist=mView.getCanvas().getXForm().getWorldLength(mNearDistScreen);
				ViewColorizer visibility=mView.getColorizer();
				//initial priority is current reference object edge, like circle. If cursor is still nearby with current reference, inherit previous reference point.
				if (snapReference!=null){
					Supplier<AGeom> refDynOn=null;
					// Circle shortcut: when the reference's initial snap sits dynamically on a
					// circle, its opposite point on the diameter is tried first.
					if (snapReference.mSnapInitial!=null && snapReference.mSnapInitial.mRelPt!=null){
						refDynOn=snapReference.mSnapInitial.mRelPt.mDynOn;
					}
					if (refDynOn!=null && refDynOn.get() instanceof ACircle){
						ACircle c=(ACircle)refDynOn.get();
						// The line runs from the reference point through the center, and both ends
						// are extended by the radius; its P1 is taken as the opposite point. It is
						// compared with the cursor in the object's local coordinates.
						ALine l=new ALine(snapReference.mSnapInitial.mRelPt.getPt(),c.getC());
						l.extendEnds(c.getR());
						APoint2D oppositePtRel=l.getP1();
						DevicePath dp=refObj.getPath();
						APoint2D dpRelCursorPt=mWorld.transform(dp.getInverseTransform());
						long dist=oppositePtRel.distance(dpRelCursorPt);
						if (dist<snapDist){
							// The supplier recomputes the opposite point from the reference's
							// current position, so it follows if the reference slides. The snap is
							// forced to the initial copy and the object search is skipped.
							mSnapPreferred=new SnapPoint(new SnapObject(refObj),Pt.dynamic(()->{
								ACircle cc=(ACircle) (snapReference.mSnapInitial.mRelPt.mDynOn.get());
								APoint2D pt1=snapReference.mSnapInitial.mRelPt.getPt();
								ALine ll=new ALine(pt1,cc.getC());
								ll.extendEnds(cc.getR());
								return ll.getP1();
							},refDynOn));
							mSnapInitial=mSnapPreferred.copy();
							mForceInitialSnap=true;
							return;
						}
					}
				}
				DeviceRegionMap.ObjectFilter filter=new DeviceRegionMap.ObjectFilter();
				// Only pin templates and devices take part in snapping.
				filter.addDbClass(db.getDbClass(PortTemplate.class));
				filter.addDbClass(db.getDbClass(Device.class));
				for (HierInst<DbObject> hdbo : design.getObjectsNear(mWorld,snapDist,filter)){
					DevicePath dp=hdbo.getPath();
					DbObject dbo=hdbo.getDbObject();
					LayerShape.Filter visibleShapeFilter=visibility.getVisibleShapesFilter(dp);
					APoint2D dpRelPt=mWorld.transform(dp.getInverseTransform());
					// Reference for edge candidates. It is the cursor itself when there is no
					// reference or when the reference is on this same object; otherwise it is the
					// reference's snap point, in this object's local coordinates.
					APoint2D snapRef=snapReference==null || hdbo.equals(refObj) ? dpRelPt : snapReference.getSnapPref().transform(dp.getInverseTransform());
					if (mSnapPin.isSelected() && dbo instanceof PortTemplate){
						PortTemplate portT=(PortTemplate)dbo;
						for (LayerShape ls : portT.getLayerShapesFiltered(visibleShapeFilter)){
							HierPortShape pshape=new HierPortShape(dp,portT,ls);
							for (SnapPoint pt : getSnapPoints(new SnapObject(pshape), snapRef)){
								// Candidates are compared with the cursor in local coordinates.
								// The closest one within the snap radius wins across all objects,
								// and on a tie the earlier one is kept.
								long curDist=pt.getRelPt().distance(dpRelPt);
								if (curDist<snapDist && curDist<bestDist){
									bestDist=curDist;
									bestPt=pt;
								}
							}
						}
					} //end port case
					else if (mSnapDevice.isSelected() && dbo instanceof Device){
						for (SnapPoint pt : getSnapPoints(new SnapObject(hdbo), snapRef)){
							long curDist=pt.getRelPt().distance(dpRelPt);
							if (curDist<snapDist && curDist<bestDist){
								bestDist=curDist;
								bestPt=pt;
							}
						}
					}
				}
				if (bestPt!=null){
					mSnapPreferred=bestPt;
					// In polyline modes the dynamic geometry is dropped so that placed vertices
					// stay fixed; isFixed then turns updateDynamicSnap into a no-op.
					if (mSnapPreferred .mRelPt != null && (mRuleMode==RULE_MODE.ORTHOGONAL || mRuleMode==RULE_MODE.MULTIPLE)) mSnapPreferred.mRelPt.mDynOn=null;
					// Copying after the change gives the initial snap its own Pt, so later dynamic
					// updates to the preferred snap do not move it.
					mSnapInitial=mSnapPreferred.copy();
				}
			}
		}

		public boolean snappedToSameGeom(CursorLoc other){
			// False unless both sides are snapped to an object with geometry; then the object and
			// the geometry must both be equal.
			if ( mSnapPreferred==null || mSnapPreferred.getDbObject()==null || mSnapPreferred.getGeom()==null) return false;
			if ( other.mSnapPreferred==null || other.mSnapPreferred.getDbObject()==null || other.mSnapPreferred.getGeom()==null) return false;

			return mSnapPreferred.getDbObject().equals(other.mSnapPreferred.getDbObject())
				&& mSnapPreferred.getGeom().equals(other.mSnapPreferred.getGeom());
		}

		public Point getScreen(){ return mView.getCanvas().getXForm().getScreenPt(mWorld); }
		public APoint2D getWorld(){ return mWorld; }
		/**
		 * Each snap getter falls back to the raw world point when the chosen candidate is null.
		 */
		public APoint2D getSnap(){ return mForceInitialSnap?getSnapInit():getSnapPref(); }
		public Point getSnapScreen(){ return mForceInitialSnap?getSnapInitScreen():getSnapPrefScreen(); }
		public APoint2D getSnapPref(){ return mSnapPreferred==null ? mWorld : mSnapPreferred.getWorldPt(); }
		public Point getSnapPrefScreen(){ return mView.getCanvas().getXForm().getScreenPt(getSnapPref()); }
		public APoint2D getSnapInit(){ return mSnapInitial==null ? mWorld : mSnapInitial.getWorldPt(); }
		public Point getSnapInitScreen(){ return mView.getCanvas().getXForm().getScreenPt(getSnapInit()); }
		public HierInst<DbObject> getSnappedToObj(){ return mSnapPreferred==null?null:mSnapPreferred.getDbObject(); }

		public boolean isSnapped(){
			return mForceInitialSnap ? mSnapInitial != null : mSnapPreferred != null;
		}
	}

	/**
	 * Wraps a hierarchical instance as a snap target. The geometry is a device's template bounds,
	 * or a pin shape transformed by its port template, in the instance's local coordinates.
	 */
	static class SnapObject{
		final HierInst<? extends DbObject> hdbo;

		SnapObject(HierInst<? extends DbObject> hdbo){ this.hdbo=hdbo; }

		AGeom getGeom(){
			if (hdbo.getDbObject() instanceof Device){
				Device d=(Device) hdbo.getDbObject();
				return d.getTemplate().getBounds(true);
			}
			else if (HierPortShape.class.isInstance(hdbo)){
				HierPortShape hpshape=(HierPortShape)HierPortShape.class.cast(hdbo);
				LayerShape ls=hpshape.getLayerShape();
				PortTemplate portT=(PortTemplate) hpshape.getOwner();
				return ls.getGeom().transform(portT.getTransform());
			}
			// Any other instance kind trips the assertion when assertions are on and returns null
			// otherwise.
			assert false;
			return null;
		}

		/**
		 * Rectangles and paths are turned into polygon segments, and polygons give their segments
		 * directly; any other geometry, such as a circle, counts as one whole edge.
		 */
		IterableIterator<? extends AGeom> getEdges() {
			AGeom g=getGeom();
			if (g instanceof ARect)
				return g.toPoly().getSegments();
			if (g instanceof APath)
				return g.toPoly().getSegments();
			else if (g instanceof APolygon)
				return ((APolygon)g).getSegments();
			else
				return ASingletonItr.create(g);
		}

		HierInst<DbObject> getInst(){ return HierInst.cast(hdbo); }

		public Supplier<APoint2D> getCenterSupplier(){
			return ()->getGeom().getBounds().center();
		}

		/**
		 * One supplier per edge index. Each call re-reads the geometry and skips to its index, so
		 * the edge follows changes to the object; it returns null if the object now has fewer
		 * edges.
		 */
		public IterableIterator<Supplier<AGeom>> getEdgeSuppliers(){
			long n=getEdges().count();
			LinkedList<Supplier<AGeom>> suppliers=new LinkedList<>();
			for (int i=0;i<n;i++){
				int index=i;
				suppliers.add(()->{
					IterableIterator<? extends AGeom> edges=getEdges().skip(index);
					if (!edges.hasNext()) return null;
					return edges.next();
				});
			}
			return AIterableItr.itr(suppliers);
		}
	}

	/**
	 * A lazily computed point, plus the geometry it lies on when it is dynamic; without that
	 * geometry it is fixed.
	 */
	public static class Pt{
		Supplier<APoint2D> mPt;
		Supplier<AGeom> mDynOn;

		public static Pt fixed(Supplier<APoint2D> pt){ return new Pt(pt,null); }
		public static Pt dynamic(Supplier<APoint2D> pt, Supplier<AGeom> dynOn){ return new Pt(pt,dynOn); }

		public Pt(Supplier<APoint2D> pt, Supplier<AGeom> dynOn){ mPt=pt; mDynOn=dynOn; }
		public APoint2D getPt(){ return mPt.get(); }
		public boolean isFixed(){ return mDynOn==null; }

		/**
		 * Rebinds the point to the spot on the current geometry nearest refPt. The distance line
		 * has refPt at one end, so the geometry point is the other end; refPt is captured as it is
		 * at this call.
		 */
		public void dynUpdate(APoint2D refPt){
			if (mDynOn==null || refPt==null) return;
			ALine l=mDynOn.get().distanceToPoint(refPt, true);

			boolean isLeft=l.getP0().equals(refPt);
			mPt=()->{
				ALine line=mDynOn.get().distanceToPoint(refPt, true);
				return isLeft?line.getP1():line.getP0();
			};

		}

		public Pt copy(){ return new Pt(mPt,mDynOn); }
	}

	public static class SnapPoint{
		SnapObject mSnapObj;
		Pt mRelPt;

		/**
		 * Wraps each point from getPts as a SnapPoint for the same object and drops nulls.
		 */
		public static IterableIterator<SnapPoint> getFor(SnapObject snapObj, APoint2D refPt, boolean center, boolean edge){
			return getPts(snapObj,refPt,center,edge)
				.mapAndNonNull(pt->new SnapPoint(snapObj, pt));
		}

		public static IterableIterator<Pt> getPts(SnapObject snapObj, APoint2D refPt, boolean center, boolean edges){
			LinkedList<Pt> pts=new LinkedList<>();
			// Each edge with a distance line to refPt gives a dynamic point at the nearest spot on
			// that edge. The object's center is added as a fixed point.
			if (edges){
				for (Supplier<AGeom> edgeSupplier : snapObj.getEdgeSuppliers()){
					AGeom edge=edgeSupplier.get();
					ALine l=edge.distanceToPoint(refPt,true);
					if (l!=null){
						boolean isLeft=l.getP0().equals(refPt);
						pts.add(Pt.dynamic(()-> {
							AGeom e1=edgeSupplier.get();
							ALine l1=e1.distanceToPoint(refPt, true);
							return isLeft?l1.getP1():l1.getP0();
						},edgeSupplier));
					}
				}
			}
			if (center){
				Supplier<APoint2D> cSupplier=snapObj.getCenterSupplier();
				pts.add(Pt.fixed(cSupplier));
			}

			return AIterableItr.itr(pts);
		}

		protected SnapPoint(SnapObject snapObj, Pt pt){
			mSnapObj=snapObj;
			mRelPt=pt;
		}

		public HierInst<DbObject> getDbObject(){ return mSnapObj==null ? null: mSnapObj.getInst(); }
		public AGeom getGeom(){ return mSnapObj==null ? null : mSnapObj.getGeom(); }
		public APoint2D getRelPt(){ return mRelPt.getPt(); }
		public boolean isFixed(){ return mRelPt.isFixed(); }
		/**
		 * Snap points are stored in the object's local coordinates and mapped to world through the
		 * instance's path transform.
		 */
		public APoint2D getWorldPt(){
			return mRelPt.getPt().transform(getDbObject().getPathTransform());
		}

		/**
		 * Fixed points ignore updates. Otherwise the world reference is taken into the object's
		 * local frame before the point is rebound.
		 */
		public void updateDynamicSnap(APoint2D snapRef){
			if (isFixed()) return;
			DevicePath dp=(DevicePath)getDbObject().first;
			snapRef=snapRef.transform(dp.getInverseTransform());
			mRelPt.dynUpdate(snapRef);
		}

		public SnapPoint copy(){ return new SnapPoint(mSnapObj, mRelPt.copy()); }
	}

	/**
	 * Rebuilds the cursor location on every move. While measuring, the reference is the start, or
	 * in ORTHOGONAL the last vertex, so each leg is constrained against the previous point.
	 */
	protected void updateMeasure(DesignView2D.MouseAction e){
		CursorLoc snapRefPt=mMeasuring ? mMeasureStart : null;
		if (mRuleMode==RULE_MODE.ORTHOGONAL && mMeasuring && !mMeasureMiddles.isEmpty())
			snapRefPt=mMeasureMiddles.getLast();
		mCurLoc=new CursorLoc(e.getPoint(),snapRefPt);
		if (!mMeasuring) return;
		mMeasureEnd=mCurLoc;
		// An unsnapped start has no dynamic point to adjust.
		if (mMeasureStart.mSnapPreferred==null)
			return;
		// A start on a circle stays at its initial snap while the end is on the same circle, or
		// while an unsnapped end lies inside it. This keeps the start from sliding toward the end
		// when measuring across the circle.
		if (mMeasureStart.mSnapPreferred.getGeom() instanceof ACircle){
			boolean refSameCircle=mMeasureStart.snappedToSameGeom(mMeasureEnd);
			ACircle c=(ACircle) mMeasureStart.mSnapPreferred.getGeom();
			APoint2D relSnapRef=mMeasureEnd.getSnap().transform(mMeasureStart.mSnapPreferred.getDbObject().getPath().getInverseTransform());
			boolean refInside=c.intersects(relSnapRef);
			if (refSameCircle || (mMeasureEnd.getSnappedToObj()==null && refInside)){
				assert(mMeasureStart.mSnapInitial!=null);
				if (mMeasureStart.mSnapInitial!=null){
					mMeasureStart.mForceInitialSnap=true;
					return;
				}
			}
		}
		// In every other case the start follows the end: the forced initial snap is dropped and
		// its edge point slides toward the end.
		mMeasureStart.mForceInitialSnap=false;
		mMeasureStart.mSnapPreferred.updateDynamicSnap(mMeasureEnd.getSnap());
	}

	/**
	 * The center and edge checkboxes decide which kinds of candidate are produced.
	 */
	protected IterableIterator<SnapPoint> getSnapPoints(SnapObject snapObj, APoint2D snapRef){
		return SnapPoint.getFor(snapObj, snapRef, mSnapCenter.isSelected(), mSnapEdge.isSelected());
	}

	protected void updateStatus(){
		setVisible(mPnlInteractiveRulerStatus,true);
		Point2D.Double
			sp=null, ep=null;
		// The readouts come from the live measurement or, failing that, a focused SingleRuler
		// (CircleRuler included). Any other focus leaves the previous text in place.
		if (mMeasureStart!=null && mMeasureEnd!=null){
			sp=mView.getCanvas().worldToUser(mMeasureStart.getSnap());
			ep=mView.getCanvas().worldToUser(mMeasureEnd.getSnap());
		}
		else{
			SingleRuler sr=null;
			if (mFocusRuler instanceof SingleRuler) sr=(SingleRuler)mFocusRuler;
			if (sr!=null){
				sp=mView.getCanvas().worldToUser(sr.mStart.getSnap());
				ep=mView.getCanvas().worldToUser(sr.mEnd.getSnap());
			}
		}

		if (sp!=null && ep!=null){
			double
				dx=ep.x-sp.x,
				dy=ep.y-sp.y,
				dt=Math.sqrt(Math.pow(ep.x-sp.x, 2)+Math.pow(ep.y-sp.y, 2))
			;
			//direction angle in degrees, 0..360
			double angle=0d;
			// Direction in degrees counter-clockwise, from 0 to 360. Axis cases are set directly;
			// otherwise atan is corrected by quadrant. For dx=-1, dy=1, -45 plus 180 gives 135;
			// for dx=1, dy=-1, -45 plus 360 gives 315.
			if (dx==0d && dy==0d) angle=0d;
			else if (dx==0d) {
				if (dy>0d) angle=90d;
				else angle=270d;
			}
			else if (dy==0d) {
				if (dx>0d) angle=0d;
				else angle=180d;
			}
			else {
				angle=(Math.atan(dy/dx)*180)/Math.PI;
				if (dx<0d) angle+=180d;
				else if (dy<0d) angle+=360d;
			}
			mTxtStart.setText(String.format(mPointDisplayFormat, sp.x, sp.y));
			mTxtEnd.setText(String.format(mPointDisplayFormat, ep.x, ep.y));
			mTxtDx.setText(String.format(mFloatDisplayFormat, dx));
			mTxtDy.setText(String.format(mFloatDisplayFormat, dy));
			mTxtDt.setText(String.format(mFloatDisplayFormat, dt));
			// Direction always shows four decimals, independent of the unit format.
			mTxtDir.setText(String.format("%,.4f", angle));
		}
		if (mMeasuring){
			// An asterisk in the title marks a measurement in progress.
			mWindow.setTitle(mWindowTitle+" *");
		}
		else{
			mWindow.setTitle(mWindowTitle);
		}
		refocusView();
	}
	/**
	 * Both getters need a measurement in progress, since they dereference the start and end.
	 */
	public APoint2D getStartPt(){ return mMeasureStart.getSnap(); }
	public APoint2D getEndPt(){ return mMeasureEnd.getSnap(); }
	public AFloatWindow getWindow(){ return mWindow; }

	/**
	 * Drops the live measurement and blanks every readout.
	 */
	protected void resetInteractiveRuler(){
		mMeasuring=false;
		mMeasureStart=null;
		mMeasureEnd=null;
		mTxtStart.setText("");
		mTxtEnd.setText("");
		mTxtDx.setText("");
		mTxtDy.setText("");
		mTxtDt.setText("");
		mTxtDir.setText("");
	}

	/**
	 * Read-only, borderless, bold, copyable field about 8 columns wide per value. The optional
	 * bottom inset is applied to both the label and the field.
	 */
	protected JTextField addFloatDisplay(GridBagManager l, String lbl, int floatCount, Integer insetBottom){
		GridBagManager.GridBagConstraintsEx gbcLbl=GridBagManager.LEFT.insetTop(0);
		if (insetBottom!=null) gbcLbl=gbcLbl.insetBottom(insetBottom);
		l.add(lbl+": ",gbcLbl);
		JTextField tf=new JTextField(8*floatCount);
		tf.setBorder(null);
		tf.setEditable(false);
		UIUtil.addCopySupport(tf);
		tf.setFont(tf.getFont().deriveFont(Font.BOLD));
		GridBagManager.GridBagConstraintsEx gbcTxt=GridBagManager.FILLX.insetTop(0);
		if (insetBottom!=null) gbcTxt=gbcTxt.insetBottom(insetBottom);
		return (JTextField)l.add(tf,gbcTxt);
	}
	protected JTextField addFloatDisplay(GridBagManager l, String lbl, int floatCount){
		return addFloatDisplay(l,lbl,floatCount,null);
	}

	private void createOptionsPanel(GridBagManager l){
		// Object-type boxes are listed first, then location-type boxes, each on its own line.
		for (JCheckBox cb : mSnapObjTypes) l.addNl(cb,GridBagManager.LEFT.insetVert(0));
		for (JCheckBox cb : mSnapLocTypes) l.addNl(cb,GridBagManager.LEFT.insetVert(0));
		l.addFillX();
		l.addFillY();
	}

	protected void setVisible(JComponent c, boolean v){
		// Packs the window only when visibility actually changes.
		if (c.isVisible()==v) return;
		c.setVisible(v);
		mWindow.pack();
	}

	protected void refocusView(){
		// Deferred until the current event finishes. It acts only when the floating window is
		// active, returning focus to the canvas so that keys such as Enter reach its listener.
		EventQueue.invokeLater(()->{ if (mWindow.isActive()){
			Window parentWin=UIUtil.getParentWindow(mView);
			if (parentWin!=null){
				parentWin.setVisible(true);
				mView.getCanvas().requestFocusInWindow();
			}
		}});
	}

	@Override
	protected void loadContextMenu(ContextMenu menu, Point loc){
		LinkedList<Component> modeItems=getContextMenu();
		concatMenuItems(menu,modeItems);
		// Adds an "End & Commit" entry ahead of the base menu items.
		menu.setDelayUpdatedEnabled(false);
		super.loadContextMenu(menu, loc);
	}

	private LinkedList<Component> getContextMenu(){
		LinkedList<Component> menuItems=new LinkedList<>();
		menuItems.add(new JMenuItem(new AbstractAction("End & Commit"){
			@Override public void actionPerformed(ActionEvent e){ endMeasure(); }
		}));
		return menuItems;
	}

	protected class RulerKeyListener implements KeyListener{

		@Override
		public void keyTyped(KeyEvent e){ }

		@Override
		public void keyPressed(KeyEvent e){
			// Enter finishes the current measurement, like the context-menu entry.
			if (e.getKeyCode()==KeyEvent.VK_ENTER) endMeasure();
		}

		@Override
		public void keyReleased(KeyEvent ke){ }
	}

	protected KeyListener mKeyListener=new RulerKeyListener();

	protected class ActionRefreshStatus extends AbstractAction{
		ActionRefreshStatus(){ super("", OrbitIcons.REFRESH); putValue(SHORT_DESCRIPTION, "Refresh Current Status"); }
		@Override public void actionPerformed(ActionEvent e){ updateStatus(); }
	}

	protected class ActionPrevFocus extends AbstractAction{
		ActionPrevFocus(){ super("", OrbitIcons.SRCH_PREV); putValue(SHORT_DESCRIPTION, "Focus previous ruler"); }
		@Override public void actionPerformed(ActionEvent e){
			List<Ruler> rulers=getRulers();
			if (rulers.isEmpty()) return;
			// Steps back with wrap-around: with focus at index 0 of 3 rulers it moves to 2. An
			// unknown focus gives index -1, which lands on n-2.
			int i=(rulers.indexOf(mFocusRuler)-1+rulers.size())%rulers.size();
			if (i<0) i=0;
			mFocusRuler=rulers.get(i);
			updateStatus();
			repaintOverlay();
		}
	}

	protected class ActionNextFocus extends AbstractAction{
		ActionNextFocus(){ super("", OrbitIcons.SRCH_NEXT); putValue(SHORT_DESCRIPTION, "Focus next ruler"); }
		@Override public void actionPerformed(ActionEvent e){
			List<Ruler> rulers=getRulers();
			if (rulers.isEmpty()) return;
			// Steps forward with wrap-around. The last ruler wraps to 0, and an unknown focus
			// (index -1) also goes to the first ruler.
			int i=(rulers.indexOf(mFocusRuler)+1+rulers.size())%rulers.size();
			mFocusRuler=rulers.get(i);
			updateStatus();
			repaintOverlay();
		}
	}
}
