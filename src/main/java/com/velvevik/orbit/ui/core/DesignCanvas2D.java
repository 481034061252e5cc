/*
 * Renders a design database into a pair of off-screen images and composites them onto a Swing
 * component. An XForm maps long world coordinates to screen pixels, with y pointing up in the
 * world and down on screen. A call to refresh queues reimageFromDb on the event thread. That
 * method sizes the buffers, prepares their graphics and hands drawing to a pluggable ViewDrawer,
 * which may finish on another thread; its completion callback disposes the graphics and triggers
 * repaint, and paintComponent then blits the visible part. Every change to the live transform is
 * announced to listeners; the built-in one keeps a zoom history of up to 50 views and stores the
 * last zoom in the design. Zoom, pan and refresh actions are registered in the action map by name
 * and bound to hotkeys under those same names.
 */
package com.velvevik.orbit.ui.core;

import com.velvevik.acl.AColor;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AThread;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Stopwatch;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbDoctor;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AArc;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.APolyline;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.acl.xml.AXmlUtil;
import com.velvevik.orbit.DesignSettings;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPortShape;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.canvas_views.DefaultViewDrawer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;

import org.w3c.dom.Element;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Canvas that owns the screen transform, the drawing buffers and the current ViewDrawer. Fields
 * declared further down, such as mBorder, mWorldListener and mViewDrawer, are still initialised
 * before the constructor body runs.
 */
public class DesignCanvas2D extends JComponent {

	/**
	 * Initial border thickness in pixels; loadConfig also passes it as the fallback value for the
	 * Border size attribute.
	 */
	public static final int BORDER_SIZE_DEFAULT = 1;

	/**
	 * Both names come from the class's simple name, so the config file is looked up by that name,
	 * and loadConfig ignores any file whose root tag differs from it.
	 */
	public static final String XMLCFG_ELEM_ROOT = DesignCanvas2D.class.getSimpleName();
	public static final String FILENAME_CONFIG = DesignCanvas2D.class.getSimpleName() + ".xml";
	
	protected Db mDb;
	/**
	 * Buffer rectangle recorded by the last reimage; it has a negative origin when mLargeBuffer is
	 * set.
	 */
	protected Rectangle mBufferBounds;
	protected Image mMainBuffer, mHighlightBuffer;	// off screen drawing buffers.
	/**
	 * The large buffer is three times the paint bounds in each direction, and the visible area is
	 * its centre cell, so short pans can show content that has already been drawn.
	 */
	protected boolean mLargeBuffer = true;					// If true, main buffer is large than the visible screen bounds in both x and y.

	protected float mUnhighlightAlpha = 1;			// If 0 draw only highlighted objects. If 1 draw all highlighted and unhighlighted. If between 0 and 1 blend between the two.
	/**
	 * updateSelectionColors turns selection colours on while mUnhighlightAlpha is at least this
	 * value.
	 */
	protected float mSelectionColorsThreshold = 0;
	
	/**
	 * Live world-to-screen transform; only this instance fires TransformListener events, and
	 * setXForm replaces it outright.
	 */
	protected XForm mScreenTransform = new XForm();
	/**
	 * Set while zoomPrevious or zoomNext applies a stored view, so the history listener does not
	 * record that view a second time.
	 */
	protected boolean inUndoRedo = false;
	/**
	 * Number of steps taken back from the newest history entry; the newest entry is the view
	 * currently shown.
	 */
	protected int mScreenUndone = 0;
	protected LinkedList<XForm> mScreenHistory = new LinkedList<XForm>();
	/**
	 * Last pointer position over the canvas; null while the pointer is outside, and it anchors
	 * zoomIn and zoomOut.
	 */
	protected Point mMouseLoc = null;
	protected MouseEvent mLastMouseEvent = null;

	protected ViewColorizer mColorizer;

	/**
	 * Graphics for the main and highlight buffers; they are non-null only between the start of a
	 * draw and its completion callback, which disposes them.
	 */
	protected Graphics2D mGMain = null;
	protected Graphics2D mGSelected = null;
	protected Design mDesign = null;
	protected Selection mSelected = null;
	/**
	 * Set from the full buffer bounds while a draw runs, so drawers can cull against everything
	 * the buffer can hold, not only the visible part.
	 */
	protected ARect mWorldDrawBounds = null;	// The world area covered by the drawing buffers while drawing.

	protected ArrayList<JMenuItem> mViewMenu;
  
  /**
   * Design field name under which the last world zoom rectangle is stored; mWorldListener writes
   * it and the constructor reads it back.
   */
  public static final String FLDNAME_LASTZOOM = String.format("%s.LastZoom", DesignCanvas2D.class.getName());
  
  static public final String PROP_COLORIZER = "Colorizer";
  
	/**
	 * Acts only when the current view is a 2D design view whose colorizer is in classic mode. It
	 * installs a new ViewColorizer built from the design path and the current colorizer.
	 * setViewSettings replaces mColorizer, so the classic flag is cleared on the new object, not
	 * the old one.
	 */
	public static void applyDefaultTheme()
	{

		Db db = OrbitIO.getCurDb();
		if( !(OrbitIO.getCurView() instanceof DesignView2D) )
		{
			ALog.flogError("Please change to 2D viewer");
			return ;
		}

		DesignView2D v = (DesignView2D) OrbitIO.getCurView();
		if( v == null )
			return;
		
		DesignCanvas2D c = v.getCanvas();
		if(!c.mColorizer.getUseClassicTheme())
			return;
		c.setViewSettings( new ViewColorizer(Design.getDesignPath(db), c.mColorizer) );
		c.mColorizer.setUseClassicTheme(false);
		OrbitIO.getApp().refreshCurrentView();
		
	}

	/**
	 * Does nothing if the classic theme is already active. Otherwise it installs a fresh
	 * colorizer, then sets a black canvas, white connections, dies and devices, and hollow pins,
	 * wires, floorplans, devices and metals. All of these go on the new colorizer before it is
	 * flagged as classic.
	 */
	public static void applyClassicTheme()
	{

		Db db = OrbitIO.getCurDb();
		if( !(OrbitIO.getCurView() instanceof DesignView2D) )
		{
			ALog.flogError("Please change to 2D viewer");
			return ;
		}
		
		DesignView2D v = (DesignView2D) OrbitIO.getCurView();
		if( v == null )
			return;
		
		DesignCanvas2D c = v.getCanvas();
		if(c.mColorizer.getUseClassicTheme())
			return;
		
		c.setViewSettings( new ViewColorizer(Design.getDesignPath(db), c.mColorizer) );
		
		c.mColorizer.setColor( Design.getDesignPath(db), ViewColorizer.KDesignCanvas, Color.BLACK);
		c.mColorizer.setColor( Design.getDesignPath(db), ViewColorizer.KConnection, Color.WHITE);
		c.mColorizer.setColor( Design.getDesignPath(db), ViewColorizer.KDeviceDie, Color.WHITE);
		c.mColorizer.setColor( Design.getDesignPath(db), ViewColorizer.KDevicePackageDie, Color.WHITE);
		c.mColorizer.setColor( Design.getDesignPath(db), ViewColorizer.KDevice, Color.WHITE);
		
		c.mColorizer.setHollowPins(true);
		c.mColorizer.setHollowWires(true);
		c.mColorizer.setHollowFloorplans(true);
		c.mColorizer.setHollowDevices(true);
		c.mColorizer.setHollowMetals(true);
		c.mColorizer.setUseClassicTheme(true);
		OrbitIO.getApp().refreshCurrentView();
		
	}
	
	/**
	 * Unlike the other two theme methods, this one does not check the classic flag; it always
	 * installs the alternate colorizer subclass, built from the design path and the current
	 * colorizer.
	 */
	public static void applyInnovusTheme()
	{

		Db db = OrbitIO.getCurDb();
		if( !(OrbitIO.getCurView() instanceof DesignView2D) )
		{
			ALog.flogError("Please change to 2D viewer");
			return ;
		}
		
		DesignView2D v = (DesignView2D) OrbitIO.getCurView();
		if( v == null )
			return;
		
		DesignCanvas2D c = v.getCanvas();
		c.setViewSettings( new InnovusViewColorizer(Design.getDesignPath(db), c.mColorizer) );
		OrbitIO.getApp().refreshCurrentView();
		
	}
	
	/**
	 * The drawer is created before this body runs, during field initialisation. At that point mDb
	 * is still null.
	 */
	public DesignCanvas2D( Db db )
	{
		if( _TimeRedraws )
			ALog.logDebug("Using default ViewDrawer: %s", mViewDrawer);
		
		mViewDrawerPrior = null;
		mBaseScale = IdentityScale;
		
		setDoubleBuffered(false);
	
		// Registering mWorldListener here means the restored-zoom call at the end of this
		// constructor already passes through the history listener.
		setBorder( mBorder );
		addFocusListener( mFocusHandler );
		addTransformListener( mWorldListener );
		
		mDb = db;
		mViewMenu = new ArrayList<JMenuItem>();
		
		initColorizer();
		
		setOpaque(true);
		setFocusable(true);
		addMouseMotionListener(mMouseHandler);
		addMouseListener(mMouseHandler);

		// loadConfig only changes the border size. loadDefaults has no body.
		loadConfig();
		loadDefaults();
		
		// initActions registers each action under its NAME, and bindKeys then maps hotkeys to
		// those same names in the input maps.
		initActions();
		bindKeys();
		
    Settings userPrefs = Settings.getSettings( "UserPreferences" );
    // When the preference is on (default true), the stored world rectangle is applied through
    // zoomTo. That setWorld call fires transformChanged, which counts toward the two changes the
    // history listener skips before it saves.
    if( (Boolean)userPrefs.getSetting("RestoreLastDesignZoomOnOpen", true) )
    {
      Design design = Design.getDesign(mDb, false);
      ARect rectLastZoom = design == null ? null : (ARect)design.getValue(FLDNAME_LASTZOOM, ARect.class);
      if( rectLastZoom != null )
      {
        zoomTo( rectLastZoom );
      }
    }
    
	}
    /**
     * Teardown is deferred to the event queue and skipped if the canvas has a parent again by
     * then. A canvas that is removed and re-added within one event keeps its listeners and
     * actions.
     */
    @Override
    public void removeNotify()
    {
      super.removeNotify();
      EventQueue.invokeLater( ()->
      {        
        if( getParent() != null )
        {
          return;
        }
        deinitialize();
      });        
    }
  
  /**
   * Drops the database and colorizer and detaches every listener and key binding this class added.
   * Refresh and paint paths that read mDb or mColorizer are not usable after this call.
   */
  public void deinitialize()
  {
    mDb = null;
    
    mColorizer = null;
		
    removeFocusListener( mFocusHandler );
    removeTransformListener( mWorldListener );
    removeMouseMotionListener(mMouseHandler);
    removeMouseListener(mMouseHandler);
    
    mViewMenu.clear();
    
    getActionMap().clear();
    getInputMap( WHEN_IN_FOCUSED_WINDOW ).clear();
    getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).clear();
  }
  
	public Db getDb()
	{
		return( mDb );
	}
	
	public Point getMouseLoc()
	{
		return( mMouseLoc );
	}
  
  /**
   * mMouseLoc is cleared when the pointer leaves, so this falls back to the point of the last
   * mouse event, typically the exit event.
   */
  public Point getLastKnownMouseLoc()
  {
    if( mMouseLoc != null )
      return mMouseLoc;
    
    if( mLastMouseEvent != null )
      return mLastMouseEvent.getPoint();
    
    return null;
  }

  /**
   * The client property change notifies any component property listeners. The colorizer is
   * persisted in the design settings only when a design exists. A refresh is always queued.
   */
  private void setViewSettings( ViewColorizer colorizer )
  {
    mColorizer = colorizer;
    putClientProperty( PROP_COLORIZER, mColorizer );
    
    Design design = Design.getDesign(mDb, false);
    if( design != null )
    {
      DesignSettings.set( design, "ViewColorizer", mColorizer );
    }

		refresh();
  }
  
  /**
   * Does nothing without a design, which can leave mColorizer null when initColorizer falls
   * through to here.
   */
  public void resetViewSettings()
  {
    if( Design.getDesign(mDb, false) == null  )
      return;
    setViewSettings( ViewColorizer.createViewColorizer(mDb, Design.getDesignPath(mDb)) );
  }
  
 
	/**
	 * Reads only the first config file found. A Border element with a size attribute resizes the
	 * border. An error caused by NoSuchAttrException is ignored, so the default size stays; any
	 * other XML error is logged as a warning.
	 */
	protected void loadConfig()
	{
		File f = Settings.findConfigFile(FILENAME_CONFIG);
		if( f == null )
			return;
		
		Element xdoc = AXDomUtil.getDocumentElement(f);
		if( (xdoc == null) || !xdoc.getTagName().equals( XMLCFG_ELEM_ROOT ) )
			return;
		
		Element elBorder = AXDomUtil.getFirstChildElement( xdoc, "Border");
		if( elBorder != null )
		{
			try {
				int s = AXDomUtil.getIntAttribute( elBorder, "size", BORDER_SIZE_DEFAULT, true );
				mBorder.setSize(s);
			} catch( AXmlUtil.AXmlException e )
			{
				if( !(e.getCause() instanceof AXmlUtil.NoSuchAttrException) )
					ALog.logWarn( e, "Error reading file '%s' elment 'Border' attribute 'size'. %s", f.getAbsolutePath(), e.getMessage() );
			}
		}
	}
	
	/**
	 * Prefers the colorizer saved with the design and publishes it as a client property; otherwise
	 * resetViewSettings builds one.
	 */
	protected void initColorizer()
	{
    mColorizer = DesignSettings.getViewColorizer( mDb );
		if( mColorizer != null )
			putClientProperty( PROP_COLORIZER, mColorizer );
    else
      resetViewSettings();
	}
	
	/**
	 * The newest history entry is the current view, so undo steps back two from the end, adjusted
	 * by the steps already undone. Example: 5 entries, 0 undone → index 3; after one undo, 1
	 * undone → index 2.
	 */
	private XForm getNextUndo() {
		int index = mScreenHistory.size() - mScreenUndone - 2;
		if(index >= 0 && index < mScreenHistory.size())
			return mScreenHistory.get(index);
		
		return null;
	}
	
	/**
	 * The redo target is the entry just after the current one. Example: 5 entries, 1 undone →
	 * index 4. With 0 undone the index is 5, which is out of range, so the result is null.
	 */
	private XForm getNextRedo() {
		int index = mScreenHistory.size() - mScreenUndone;
		if(index >= 0 && index < mScreenHistory.size())
			return mScreenHistory.get(index);
		
		return null;
	}
	
	public void zoomPrevious() {
		XForm x = getNextUndo();
		if(x == null) {
			ALog.logWarn("There is nothing to previous view.");
			return;
		}
		
		// setXForm fires transformChanged synchronously, so the flag must be set before it and
		// cleared after. Otherwise the restored view would be appended to the history and wipe the
		// redo entries.
		inUndoRedo = true;
		mScreenTransform.setXForm(x);
		refresh();
		mScreenUndone++;
		
		inUndoRedo = false;
	}
	
	public void zoomNext() {
		XForm x = getNextRedo();
		if(x == null) {
			ALog.logWarn("There is nothing to next view.");
			return;
		}
		
		inUndoRedo = true;
		mScreenTransform.setXForm(x);
		refresh();
		mScreenUndone--;
		
		inUndoRedo = false;
	}
	
	/**
	 * Removes the entries ahead of the current view, so recording a new view after some undos
	 * discards the redo chain.
	 */
	public void truncateView() {
		while(mScreenUndone > 0) {
			mScreenHistory.removeLast();
			mScreenUndone--;
		}
	}

	protected TransformListener mWorldListener = new TransformListener() {
    
    @Override
    public void transformPreChange( XForm newXForm )
    {
    }
    
    // The first two notifications are still recorded in the history but never saved to the design;
    // saving starts with the third change, for example the initial screen and world setup followed
    // by a restored zoom.
    protected int mProcessedChanges = 0;
		
		@Override
		public void transformChanged(XForm newXForm) {

			// A view is recorded only once both world and screen are known. Old entries are
			// dropped from the front until fewer than 50 remain, redo entries are discarded, and a
			// copy of the transform is appended so later in-place edits do not alter it.
			if(newXForm.mWorld != null && newXForm.mScreen != null && !inUndoRedo)
			{
				while( mScreenHistory.size() >= 50 ) {
					mScreenHistory.removeFirst();
				}
				truncateView();
				mScreenHistory.add(new XForm(newXForm));
			}
      
      if( mProcessedChanges < 2 )
      {
        ++mProcessedChanges;
        return;
      }
			
      // Saving needs an open workspace. It then writes the current world rectangle into the design
      // inside a "Save Zoom" transaction, with change-monitor warnings suppressed, and refreshes
      // the workspace titles.
      if( OrbitIO.getApp().getWorkspace() == null )
      {
        return;
      }
      
      Design design = Design.getDesign(mDb, false);
      if( design != null )
      {
        try( OrbitApp.ChangeWarningSilencer cm = OrbitApp.suppressDbChangeMonitorWarnings() )
        {
          DbHistory history = mDb.getHistory();
          try( DbHistory.DbTransaction transaction = history.newDbTransaction("Save Zoom") )
          {
            // Caching is enabled on the field before the value is set, within the same
            // transaction.
            design.getDbClass().getField(FLDNAME_LASTZOOM).setCache(true);
            design.setValue(FLDNAME_LASTZOOM, mScreenTransform.getWorld());
          }
        }
        OrbitIO.getApp().getWorkspace().refreshTitles();
      }
		}
	};
  

	protected MyBorder mBorder = new MyBorder();
	/**
	 * Draws mSize nested one-pixel rectangles, each inset by one more pixel. Example: size 2 on a
	 * 100x50 area draws (0,0,99,49) and (1,1,97,47). The colour follows whether the canvas owns
	 * focus.
	 */
	protected class MyBorder implements Border
	{
		protected int  mSize = BORDER_SIZE_DEFAULT;
		protected Insets mInsets = new Insets( mSize, mSize, mSize, mSize );

		protected Color mColorFocus = UIManager.getColor("TabbedPane.focus");
		protected Color mColorNoFocus = UIManager.getColor("windowBorder");

		@Override public Insets getBorderInsets(Component c) {	return( mInsets ); }
		@Override public boolean isBorderOpaque() { return true; }
		
		/**
		 * The insets object is rebuilt because getBorderInsets returns it directly, so layout sees
		 * the new thickness.
		 */
		public void setSize( int size )
		{
			mSize = size;
			mInsets = new Insets( mSize, mSize, mSize, mSize );
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y,
								int width, int height)
		{
			Color oldColor = g.getColor();
			
			boolean focused = isFocusOwner();
			g.setColor( focused ? mColorFocus : mColorNoFocus );
			for( int i = 0 ; i < mSize ; i++ )
			{
				g.drawRect( x+i, y+i, width-1-i-i, height-1-i-i );
			}

			g.setColor(oldColor);
		}

	}

	/**
	 * Focus changes repaint only the border, so the focus colour updates without redrawing the
	 * design.
	 */
	protected FocusListener mFocusHandler = new FocusListener()
	{
		@Override
		public void focusGained(FocusEvent e)
		{
			repaintBorder();
		}

		@Override
		public void focusLost(FocusEvent e)
		{
			repaintBorder();
		}
	};
	
	protected void repaintBorder()
	{
		// getGraphics returns null when the component is not displayable, in which case nothing is
		// painted.
		Graphics g = getGraphics();
		if( g == null )
			return;

		mBorder.paintBorder(this, g, getX(), getY(), getWidth(), getHeight() );
		
		g.dispose();
	}
	

	/**
	 * Redefines validity to mean the transform has a world rectangle, which paintComponent also
	 * checks before painting the buffers.
	 */
	@Override
	public boolean isValid()
	{
		return ( (mScreenTransform != null) && mScreenTransform.isWorldValid() );
	}
  
  /**
   * Coalesces refresh calls. It is set by the first refresh and cleared only at the end of
   * reimageFromDb, so later calls until then are dropped.
   */
  protected boolean mReimagePending = false;
  /**
   * zoomOut passes this factor to the zoom command and zoomIn passes its reciprocal (about 0.667).
   * Both are anchored at the point under the mouse.
   */
  public static final double ZOOM_FACTOR = 1.5;

	public synchronized void refresh()
	{
    if( mReimagePending )
      return;
    
    mReimagePending = true;
    // The queued task checks the flag again because a reimage run in between, for example from
    // paintComponent or refreshNow, clears it and makes this one redundant.
    EventQueue.invokeLater( ()->
    {
      if( !mReimagePending )
        return;
      
      if( Design.getDesign(mDb, false) != null )
      {
        reimageFromDb();
        repaint();
      }
    } );
	}
  
  /**
   * Synchronous variant. The top-level container is validated first so the paint bounds reflect
   * the current layout, then the buffers are redrawn and painted without waiting for the event
   * queue.
   */
  public void refreshNow()
  {
    Container topAncestor = getTopLevelAncestor();
    if( topAncestor != null ) topAncestor.validate();

		reimageFromDb();
    paintImmediately(getBounds());
  }
	
	public APoint2D getWorldPt( Point screenPt )
	{
		return( mScreenTransform.getWorldPt(screenPt) );
	}

	/**
	 * Returns the raw screen coordinates when there is no design. Otherwise the screen point is
	 * mapped to world units and each axis is converted with the design's user-unit conversion.
	 */
	public Point2D.Double screenToUser( Point p )
	{
		if( mScreenTransform == null )
			return( new Point2D.Double() );

		APoint2D worldPoint = mScreenTransform.getWorldPt(p);

		Design design = Design.getDesign(mDb, false);
		if( design == null )
		{
			return( new Point2D.Double(p.getX(), p.getY()) );
		}
		double ux = design.getUser(worldPoint.getX());
		double uy = design.getUser(worldPoint.getY());

		return( new Point2D.Double(ux, uy) );
	}

	/**
	 * Returns 0.0 when no design is loaded.
	 */
	public Double worldToUserDist( long worldDist )
	{
		Design design = Design.getDesign(mDb, false);
		if( design == null )
    {
			return( 0.0 );
    }
		return( design.getUser(worldDist) );
	}

	/**
	 * Without a design the world coordinates are returned unconverted.
	 */
	public Point2D.Double worldToUser( APoint2D p )
	{
		Design design = Design.getDesign( mDb, false );
		if( design == null )
    {
			return( new Point2D.Double( p.getX(), p.getY() ) );
    }
		return( new Point2D.Double( design.getUser(p.getX()), design.getUser(p.getY()) ) );
	}

	/**
	 * Returns the bounding box of the design, or of the top level devices when there is no design.
	 * @return A <code>ARect</code> representing the design bounds, never <code>null</code>.
	 */
	public ARect getWorldBounds()
	{
		// With a design, its extent is used directly.
		Design design = Design.getDesign(mDb, false);
		if( design != null )
			return( design.getExtent().copy() );
		
		ARect bounds = null;
		// Without a design, the box covers only devices that have no parent. It starts from the
		// first such device's bounding box and grows with each later one; an empty database gives
		// a default ARect.
		for( Device d : mDb.getObjects(Device.class) )
		{
			if( d.getParent() != null )
			{
				continue;
			}
			if( bounds == null )
			{
				bounds = new ARect( d.getBB() );
			} else
			{
				bounds.expand( d.getBB() );
			}
		}
		
		if( bounds != null )
			return( bounds );
			
		return( new ARect() );
	}
	
	/**
	 * Non-null only while a draw is in progress; the completion callback clears it.
	 */
	public ARect getWorldDrawBounds()
	{
		return( mWorldDrawBounds );
	}
	
	public Selection getSelected()
	{
		return( mSelected );
	}
	
	public Graphics2D getGraphicsMain()
	{
		return( mGMain );
	}
	
	public Graphics2D getGraphicsSelected()
	{
		return( mGSelected );
	}
	
	public XForm getXForm()
	{
		return( mScreenTransform );
	}

	public XForm copyXForm( XForm src )
	{
		return( new XForm( src ) );
	}

	/**
	 * Listeners receive the new object. From then on only this object fires events from its own
	 * update calls, because preupdate and update compare against mScreenTransform.
	 */
	public void setXForm( XForm xform )
	{
		fireTransformPreChange(xform);
		mScreenTransform = xform;
    fireTransformChanged(xform);
	}
	
	public Image getImage()
	{
		return( getImage( false ) );
	}
	
	public Image getImage(boolean oversize)
	{
		return getImage(oversize, -1, -1);
	}
	
	/**
	 * Snapshot of the current buffers. With a large buffer and no oversize, the source is the
	 * centre cell. Example: a 900x600 buffer gives dx=300, dy=200 and copies (300,200)-(600,400).
	 * A positive width and height stretch that cell to the requested size. Oversize copies the
	 * whole buffer.
	 */
	public Image getImage(boolean oversize, int width, int height)
	{
		if( mMainBuffer == null )
			return( null );
		
		int dx = mMainBuffer.getWidth(null);
		int dy = mMainBuffer.getHeight(null);
		if( !oversize && mLargeBuffer )
		{
			dx /= 3;
			dy /= 3;
		}
		boolean userSize = (width > 0 && height > 0);
		Image img = new BufferedImage(userSize ? width : dx, userSize ? height : dy, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = (Graphics2D) img.getGraphics();
		
		prepareGraphics(g);
		
		g.setColor( getBackgroundColor() );
		g.fillRect( 0, 0, userSize ? width : dx, userSize ? height : dy );
		Composite oldComposite = g.getComposite();
		// Uses the same compositing as paintComponent. The main buffer is skipped at alpha 0,
		// blended below 1 and drawn opaque at 1, and the highlight buffer always goes on top at
		// full opacity.
		if( mUnhighlightAlpha > 0 )
		{
			if( mUnhighlightAlpha >= 1 )
			{
				g.setComposite(AlphaComposite.SrcOver);
			} else
			{
				g.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, mUnhighlightAlpha) );
			}

			if( !oversize && mLargeBuffer )
				g.drawImage( mMainBuffer, 0, 0, userSize ? width : dx,  userSize ? height : dy, dx, dy, 2*dx, 2*dy, null);
				else
					g.drawImage( mMainBuffer, 0, 0, null);
		}
		
		g.setComposite(AlphaComposite.SrcOver);
		if( !oversize && mLargeBuffer )
			g.drawImage( mHighlightBuffer, 0, 0, userSize ? width : dx,  userSize ? height : dy, dx, dy, 2*dx, 2*dy, null);
	 	else
			g.drawImage( mHighlightBuffer, 0, 0, null);
		
		g.setComposite( oldComposite );
		g.dispose();
		
		return( img );
	}

	public boolean hasLargeBuffer()
	{
		return( mLargeBuffer );
	}
	
	public void setUnhighlightAlpha(float alpha)
	{
		// Clamps to the 0–1 range, so 1.4 becomes 1. Only repaint is needed afterwards, because
		// alpha is applied when compositing, not when drawing the buffers.
		alpha = Math.max( 0, Math.min( 1, alpha ) );
		if( mUnhighlightAlpha == alpha )
			return;
		
		mUnhighlightAlpha = alpha;
		
		updateSelectionColors();
		
		repaint();
	}
	
	public float getUnhighlightAlpha()
	{
		return( mUnhighlightAlpha );
	}
	
	public void setUseSelectionColorThreshold( float threshold )
	{
		if( mSelectionColorsThreshold == threshold )
			return;
		mSelectionColorsThreshold = threshold;
		updateSelectionColors();
	}
	
	public void updateSelectionColors()
	{
		// Example: threshold 0.5 with alpha 0.3 turns selection colours off. The colorizer is
		// written only when the value changes, and no redraw is queued here.
		boolean useSelColors = mUnhighlightAlpha >= mSelectionColorsThreshold;
		if( useSelColors != mColorizer.getUseSelectionColors() )
			mColorizer.setUseSelectionColors(useSelColors);
	}
	
	public float getUseSelectionColorsThreshold()
	{
		return( mSelectionColorsThreshold );
	}
	
	public void addAction( Action action )
	{
    // Actions are keyed by their NAME. A duplicate replaces the earlier action and is only logged
    // at debug level.
    if( getActionMap().get(action.getValue(AbstractAction.NAME)) != null )
    {
      ALog.logDebug("Duplicate Action Setting in Design Canvas");
    }
		getActionMap().put( action.getValue( AbstractAction.NAME ), action );
	}
	
	public void removeAction( Action action )
	{
		getActionMap().remove( action.getValue( AbstractAction.NAME ) );
	}
	
	public void bindKeyGlobal( String action )
	{
		bindKey( action, true );
	}

	public void bindKey( String action )
	{
		bindKey( action, false );
	}
	
	/**
	 * Looks up the hotkey by action name and binds the keystroke to that same name, which
	 * addAction used as the action-map key. Actions with no hotkey are left unbound. Global
	 * bindings use the focused-window map; the others need the canvas or a descendant to hold
	 * focus.
	 */
	public void bindKey( String action, boolean global )
	{
		KeyStroke keyStroke = OrbitHotkey.getKeyStroke(action);
		if( keyStroke == null )
			return;
		
		InputMap inputMap = getInputMap( global ? WHEN_IN_FOCUSED_WINDOW : WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		inputMap.put( keyStroke, action );
	}
	
	public void unbindKeyGlobal( String key )
	{
		unbindKey(key, true);
	}
	
	public void unbindKey( String key )
	{
		unbindKey(key, false);
	}
	
	/**
	 * Unlike bindKey, this takes a keystroke description in KeyStroke syntax, not an action name.
	 */
	public void unbindKey( String key, boolean global )
	{
		KeyStroke keyStroke = KeyStroke.getKeyStroke(key);
		if( keyStroke == null )
		{
			ALog.logWarn( "Invalid key stroke '%s' specified while attempting to unbind key stroke.", key );
			return;
		}
		
		InputMap inputMap = getInputMap( global ? WHEN_IN_FOCUSED_WINDOW : WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
		inputMap.remove( keyStroke );
	}
	
	public MouseEvent getLastMouseEvent()
	{
		return( mLastMouseEvent );
	}
	
	public ViewColorizer getColorizer()
	{
		return( mColorizer );
	}
	
	public void saveDefaults()
	{
		getColorizer().saveAsDefaults();
	}
	
	public void loadDefaults()
	{
	}

	public static void resetDefaults()
	{
		ViewColorizer.resetDefaults();
	}
	
	/**
	 * Returns null when no design is loaded.
	 */
	public Unit getUnit()
	{
		Design d = Design.getDesign(mDb, false);
		if( d != null )
		{
			return( d.getUnit() );
		}
		
		return( null );
	}

	/**
	 * Sets the world rectangle of the canvas to the bounds of the design in the database. If an object
	 * is added or removed from the db an invocation of this method adjusts the canvas to "fit the design".
	 */
	public boolean setWorldRectToDesignBounds()
	{
		// Adds the margin to the box from getWorldBounds and sets it as the world, which fires the
		// transform listeners. No refresh is queued here; zoomFit does that.
		ARect world = getWorldBounds();
		if( world == null )
    {
			mScreenTransform.invalidateWorld();
      return false;
    }
    world.expand( .05 );	// add in 5% margin
    mScreenTransform.setWorld(world);
    return true;
	}

	public void zoomOut()
	{
		if( !mScreenTransform.isWorldValid() )
		{
			return;
		}
		// The anchor is the world point under the pointer, or null when the pointer is outside.
		// The zoom runs as a command string through Cp rather than calling scale directly.
		APoint2D about = (mMouseLoc == null) ? null : mScreenTransform.getWorldPt(mMouseLoc);
    
    Cp.exec(
      "%s.zoom(%f, %s)", 
          UserCommands.class.getName(),  
          ZOOM_FACTOR,   
          APoint2D.getAsStringArg(about)
      );
	}

	public void zoomIn()
	{
		if( !mScreenTransform.isWorldValid() )
		{
			return;
		}
		APoint2D about = (mMouseLoc == null) ? null : mScreenTransform.getWorldPt(mMouseLoc);
    
    Cp.exec(
      "%s.zoom(%f, %s)", 
          UserCommands.class.getName(),  
          (1/ZOOM_FACTOR),   
          APoint2D.getAsStringArg(about)
      );
	}
	
	public void zoomFit()
	{
    if( setWorldRectToDesignBounds() )
    {
      refresh();
    }
	} 
	
	public void zoomSelected()
	{
		ARect rc = getBBOfSelected();
		// A selection with zero width and height, such as a single point, is grown by one micron
		// in internal units so the zoom has a non-empty area. The zoom command then runs inside a
		// "Zoom To" transaction on the current database.
		if( (rc != null) && (rc.width() == 0) && (rc.height() == 0)  )
		{
			long min = Design.micronToInternal(mDb, 1);
			rc.grow(min);
		}
		if( rc != null )
		{
			Db db = OrbitIO.getCurDb();
			try( DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Zoom To") )
			{
				Cp.exec("%s.zoomTo(%s)", UserCommands.class.getName(), rc.getAsStringArg());
			}
		}
	}
	
	/**
	 * Returns false, and queues nothing, when the world is not yet set.
	 */
	public boolean scale( double factor, APoint2D about )
	{
		if( !mScreenTransform.scale( factor, about ) )
      return false;
    
    refresh();
    return true;
	}
	
	/**
	 * Pans the view in the specified direction.
	 * @param xDir
	 * @param yDir
	 */
	public void pan( int xDir, int yDir )
	{
		if( !mScreenTransform.isWorldValid() )
		{
			return;
		}
		
		// Moves the view centre to a point near the edge: half the width or height minus 10
		// pixels. Example: bounds (1,1,800,600) give centre (401,301), and a right pan recentres
		// on x=791. Only the sign of each direction is used.
		Rectangle b = getPaintBounds();
		Point center = new Point( (int)b.getCenterX(), (int)b.getCenterY() );
		if( xDir != 0 )
		{
			center.x += (int) ((b.width / 2.0 - 10) * Math.signum(xDir));
		}
		if( yDir != 0 )
		{
			center.y += (int) ((b.height / 2.0 - 10) * Math.signum(yDir));
		}
		mScreenTransform.recenter(center);
		refresh();
	}
	
	public void zoomTo( ARect worldRect )
	{
		// A null rectangle is ignored. The rectangle is passed to setWorld as is.
		if( worldRect != null )
		{
			mScreenTransform.setWorld(worldRect);
			refresh();
		}
	}
	
	public void zoomTo( long llx, long lly, long urx, long ury )
	{
		ARect worlRect = new ARect( llx,  lly, urx, ury );
		zoomTo(worlRect);
	}

	public void zoomToUser( double llx, double lly, double urx, double ury )
	{
		Design design = Design.getDesign(mDb, false);
		if( design == null )
		{
			ALog.logError("Unable to get Design for view, cannot zoom using user coordinates.");
			return;
		}
		Unit unit = design.getUnit();
		// User coordinates are converted to world units through the design's Unit. This fails with
		// an error log when no design is loaded.
		ARect worldRect = new ARect(unit.fromUser(llx), unit.fromUser(lly), unit.fromUser(urx), unit.fromUser(ury));
		zoomTo(worldRect);
	}

	public void zoomToUser( Rectangle2D.Double userRect )
	{
		zoomToUser( userRect.x, userRect.y, userRect.x + userRect.width, userRect.y + userRect.height );
	}

	/**
	 * Every mouse event records the last event and the pointer location used by zoom anchoring; an
	 * exit event clears the location.
	 */
	protected MouseInputAdapter mMouseHandler = new MouseInputAdapter()
	{
		@Override
		public void mouseEntered(MouseEvent e)
		{
			mLastMouseEvent = e;
			mMouseLoc = e.getPoint();
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			mLastMouseEvent = e;
			mMouseLoc = null;
		}
		
		@Override
		public void mouseMoved(MouseEvent e)
		{
			mLastMouseEvent = e;
			mMouseLoc = e.getPoint();
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			mLastMouseEvent = e;
			mMouseLoc = e.getPoint();
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			// Clicking takes focus so the focus-scoped key bindings start working.
			if( !isFocusOwner() )
			{
				requestFocusInWindow();
			}
			mLastMouseEvent = e;
			mMouseLoc = e.getPoint();
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			mLastMouseEvent = e;
			mMouseLoc = e.getPoint();
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			mLastMouseEvent = e;
			mMouseLoc = e.getPoint();
		}
	};

	
	@Override
	protected void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);

		Graphics2D g = (Graphics2D) graphics;
		Composite oldComposite = g.getComposite();
		
    // Drawing happens under BaseScale, which undoes HiDPI scaling when the fix is on. The
    // transform is restored when the try block closes.
    try( BaseScale scale = openIdentityScale(g) )
    {

      Rectangle viewBounds = getPaintBounds();
      Rectangle bufferBounds = getBufferBounds(viewBounds);

      // If the buffers are missing, the wrong size, or the world is unset, the method reimages and
      // returns without drawing anything this pass. The drawer's completion callback calls
      // repaint, which paints the new buffers.
      if( (mMainBuffer == null) || !mScreenTransform.isWorldValid()
          || (bufferBounds.width != mMainBuffer.getWidth(null))
          || (bufferBounds.height != mMainBuffer.getHeight(null)) )
      {
        reimageFromDb();
        return;
      }
      g.setColor(getBackgroundColor());
      g.fillRect(viewBounds.x, viewBounds.y, viewBounds.width, viewBounds.height);
      if( mUnhighlightAlpha > 0 )
      {
        if( mUnhighlightAlpha >= 1 )
        {
          g.setComposite(AlphaComposite.SrcOver);
        } else
        {
          g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, mUnhighlightAlpha));
        }
        // The source rectangle is the centre cell of the triple-size buffer. Example: an 800x600
        // view copies buffer region (800,600)-(1600,1200), matching the translate applied in
        // _reimageFromDb.
        if( mLargeBuffer )
          g.drawImage(mMainBuffer, viewBounds.x, viewBounds.y, viewBounds.x + viewBounds.width, viewBounds.y + viewBounds.height, viewBounds.width, viewBounds.height, viewBounds.width + viewBounds.width, viewBounds.height + viewBounds.height, null);
        else
          g.drawImage(mMainBuffer, viewBounds.x, viewBounds.y, null);
      }
      
      g.setComposite(AlphaComposite.SrcOver);
      if( mLargeBuffer )
        g.drawImage(mHighlightBuffer, viewBounds.x, viewBounds.y, viewBounds.x + viewBounds.width, viewBounds.y + viewBounds.height, viewBounds.width, viewBounds.height, viewBounds.width + viewBounds.width, viewBounds.height + viewBounds.height, null);
       else
        g.drawImage(mHighlightBuffer, viewBounds.x, viewBounds.y, null);
      
      g.setComposite( oldComposite );
      
    } catch( Exception e )
    {
      // Painting errors are logged and swallowed, so one bad frame does not propagate out of the
      // Swing paint call.
      ALog.logError(e, "Error painting 2D design view." );
    }
	}

	/**
	 * Origin is kept and the size scaled, with fractions truncated toward zero.
	 */
	public static Rectangle scaleRect( Rectangle r, Point2D.Double scale )
	{
		return( new Rectangle( r.x, r.y, (int) (r.width * scale.x ), (int) (r.height * scale.y ) ) );
	}

	protected static Dimension scaleDim( Dimension r, Point2D.Double scale )
	{
		return( new Dimension( (int) (r.width * scale.x ), (int) (r.height * scale.y ) ) );
	}
	
	/**
	 * Returns the bounds in which we desire to draw.
	 * @return
	 */
	public Rectangle getPaintBounds()
	{
		// Size is multiplied by the HiDPI scale when the fix is enabled, then the insets are
		// removed. Example: 1000x800 at scale 2 with a 1-pixel border gives (1,1,1998,1598).
		Dimension size = getSize();
		Insets insets = getInsets();
		
		size = scaleDim( size, getScale( (Graphics2D)getGraphics()) );
		
		return( new Rectangle( insets.left, insets.top, size.width - insets.left - insets.right, size.height - insets.top - insets.bottom ) );
	}
	
	/**
	 * Returns the bounds of the drawing buffers.
	 */
	protected Rectangle getBufferBounds()
	{
		// Returns the rectangle cached by the last reimage if there is one, else computes it from
		// the current paint bounds.
		if( mBufferBounds != null )
			return( mBufferBounds );
		
		return( getBufferBounds( null ) );
	}
	
	public Rectangle getBufferBounds(Rectangle viewBounds)
	{
		// With a large buffer the rectangle triples and its origin shifts back by one cell.
		// Example: (1,1,800,600) becomes (-799,-599,2400,1800).
		Rectangle bufferBounds = viewBounds == null ? getPaintBounds()  : new Rectangle(viewBounds);
		if( mLargeBuffer )
		{
			bufferBounds.x -= bufferBounds.width;
			bufferBounds.width *= 3;
			bufferBounds.y -= bufferBounds.height;
			bufferBounds.height *= 3;
		}
		
		return( bufferBounds );
	}

	public static boolean _TimeRedraws = false;
  
	protected void reimageFromDb()
	{
    // Nothing is drawn while drawing is disabled or the database is missing or closed. In those
    // cases mReimagePending stays set.
    if( _DisableDrawing )
    {
      return;
    }
		
		if( (mDb == null) || mDb.closed() )
    {
			return;
    }
    
    Stopwatch timer = _TimeRedraws ? new Stopwatch() : null;
		
		_reimageFromDb();
		
		if( timer != null )
      ALog.logInfo("Redraw %s", timer.elapsedStr() );
  
    mReimagePending = false;
	}

  
	public static boolean _DisableDrawing = false;
	protected void _reimageFromDb()
	{
		Rectangle visibleBounds = getPaintBounds();
		Rectangle bufferBounds = getBufferBounds(visibleBounds);
		
		mBufferBounds = bufferBounds;

		// A zero-size view discards the main buffer, so the next paintComponent tries to reimage
		// again.
		if( visibleBounds.width <= 0 || visibleBounds.height <=0 )
		{
			mMainBuffer = null;
			return;
		}

		// Buffers are reallocated only when their size no longer matches. Only then is the
		// transform's screen rectangle reset, and it uses the visible bounds, not the buffer
		// bounds.
		if( mMainBuffer == null
				|| (mMainBuffer.getWidth(null)!=bufferBounds.width)
				|| (mMainBuffer.getHeight(null)!=bufferBounds.height)
				|| (mHighlightBuffer == null )
				|| (mHighlightBuffer.getWidth(null) != bufferBounds.width)
				|| (mHighlightBuffer.getHeight(null) != bufferBounds.height) )
		{
			GraphicsConfiguration gc = getGraphicsConfiguration();
			mMainBuffer = gc.createCompatibleImage( bufferBounds.width, bufferBounds.height, Transparency.TRANSLUCENT );
			mHighlightBuffer = gc.createCompatibleImage( bufferBounds.width, bufferBounds.height, Transparency.TRANSLUCENT );

			mScreenTransform.setScreen(visibleBounds);

		}

		if( (mMainBuffer == null) || (mHighlightBuffer == null) )
		{
			ALog.logError( "Error allocating drawing buffers, unable to draw design." );
			return;
		}

		// If the world is unset, it is fitted to the design bounds first; failure to do so aborts
		// the draw.
		if( !mScreenTransform.isWorldValid() )
		{
			setWorldRectToDesignBounds();
			if( !mScreenTransform.isWorldValid() )
			{
				ALog.logError( "Error setting world to screen transform." );
				return;
			}
			
			repaint(visibleBounds);
		}

		mGMain = (Graphics2D) mMainBuffer.getGraphics();
		prepareGraphics( mGMain );
		
		mGSelected = (Graphics2D) mHighlightBuffer.getGraphics();
		prepareGraphics( mGSelected );
		
		mDesign = Design.getDesign(mDb);
		if( mDesign != null )
		{
			mSelected = mDesign.getCurSelection();
		}

		// The highlight buffer is cleared to fully transparent so it can overlay the main buffer.
		// The main buffer is filled with the background.
		mGSelected.setBackground( AColor.CLEAR );
		mGSelected.clearRect( 0, 0, bufferBounds.width, bufferBounds.height );
		
		mGMain.setColor( getBackgroundColor() );
		mGMain.fillRect( 0, 0, bufferBounds.width, bufferBounds.height );
		
		// Shifts both buffers by one cell, so coordinates computed against the visible screen
		// rectangle land in the centre cell that paintComponent copies.
		if( mLargeBuffer )
		{
			int dx = mMainBuffer.getWidth(null)/3;
			int dy = mMainBuffer.getHeight(null)/3;
			mGMain.translate( dx , dy );
			mGSelected.translate( dx , dy );
		}
		
		mWorldDrawBounds = mScreenTransform.getWorldRect( bufferBounds );
		
		Stopwatch timer = _TimeRedraws ? new Stopwatch() : null;
    
    /* onComplete will be called when the drawer completes. In the case of synchronous drawers
     * this will happen during the call to draw(). In the case of asynchronous drawers
     * it will be called in the background thread. */
    Runnable onComplete = () ->
    {
      // The order matters. Listeners hear that drawing ended before the graphics are disposed and
      // nulled, and repaint comes last so the finished buffers get shown. For asynchronous drawers
      // this runs on the drawer's thread.
      if( _TimeRedraws )
        AThread.print("Drawing complete");
      setDrawing(false);

      fireDbRepainted();

      mWorldDrawBounds = null;

      mGMain.dispose();
      mGMain = null;
      mGSelected.dispose();
      mGSelected = null;

      repaint();

      if( timer != null )
        ALog.logInfo("ViewDrawer.draw() %s", timer.elapsedStr());
    };

    // A ViewDrawer2 receives the callback and calls it itself when done, possibly after returning.
    // A plain drawer is treated as synchronous, so the callback runs right after draw returns.
    if( mViewDrawer instanceof ViewDrawer2 )
    {
      ((ViewDrawer2)mViewDrawer).draw(onComplete);
      setDrawing(true);
      if( _TimeRedraws )
        AThread.print("Drawing started");
    }
    else
    {
      if( _TimeRedraws )
        AThread.print("Drawing started");
      setDrawing(true);
      mViewDrawer.draw();
      onComplete.run();
    }
	}

	/**
	 * Favours rendering speed but keeps antialiasing on. getImage and the reimage path both apply
	 * it.
	 */
	public static void prepareGraphics( Graphics2D g )
	{
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED );
		
 		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
	}
	
	/**
	 * Falls back to white when the colorizer has no canvas colour.
	 */
	public Color getBackgroundColor()
	{
		APatternColor c = mColorizer.getCanvasColor();
		return( c != null ? c.getColor()  : Color.WHITE  );
	}
	
  protected boolean mIsDrawing = false;
  /**
   * Emits true when a draw starts and false from the completion callback, which may run on a
   * drawer thread.
   */
  protected PublishSubject<Boolean> mDrawingActiveSubject = PublishSubject.create();
  
  public boolean isDrawing()
  {
    return( mIsDrawing );
  }
  
  public PublishSubject<Boolean> drawingActive()
  {
    return( mDrawingActiveSubject );
  }
  
  protected void setDrawing( boolean drawing )
  {
    mIsDrawing = drawing;
    mDrawingActiveSubject.onNext(drawing);
  }
  
  // ---------------------------------------------------------------------------

  public class ActionZoomFit extends AbstractAction
	{
		/**
		 * Named "Zoom Fit", which is also its action-map key and hotkey name. It runs the fit
		 * command through Cp inside a transaction on the current database.
		 */
		public ActionZoomFit()
		{
			super( "Zoom Fit",  OrbitIcons.ZOOM_FIT );
			putValue( AbstractAction.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke( "Zoom Fit" ) );
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
      Db db = OrbitIO.getCurDb();
			try( DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Zoom Fit") )
			{
				Cp.exec("%s.zoomFit()", UserCommands.class.getName());
			}
		}
	}

	public class ActionZoomIn extends AbstractAction
	{
		public ActionZoomIn()
		{
			// The same name serves as the menu text, action-map key and hotkey lookup, so renaming
			// it breaks the binding made in bindKeys.
			super( "Zoom In",  OrbitIcons.ZOOM_IN );
			putValue( AbstractAction.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke( "Zoom In" ) );
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			zoomIn();
		}
	}

	public class ActionZoomOut extends AbstractAction
	{
		public ActionZoomOut()
		{
			super( "Zoom Out",  OrbitIcons.ZOOM_OUT );
			putValue( AbstractAction.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke( "Zoom Out" ) );
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			zoomOut();
		}
	}

	public class ActionZoomSelected extends AbstractAction
	{
		public ActionZoomSelected()
		{
			super( "Zoom Selected",  OrbitIcons.ZOOM_SELECTED );
			putValue( AbstractAction.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke( "Zoom Selected" ) );
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			zoomSelected();
		}
	}

	public class ActionZoomPrevious extends AbstractAction{
		
		public ActionZoomPrevious(){
			super("Zoom Previous", OrbitIcons.ZOOM_PREVIOUS);
			putValue( AbstractAction.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke( "Zoom Previous") );
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			zoomPrevious();
		}
		
	}
	
	public class ActionZoomNext extends AbstractAction{
		
		public ActionZoomNext(){
			super("Zoom Next", OrbitIcons.ZOOM_NEXT);
			putValue( AbstractAction.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke( "Zoom Next") );
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			zoomNext();
		}
		
	}
	
	public class ActionRefresh extends AbstractAction
	{
		/**
		 * Stored as the "ButtonPopupMenu" property. It offers a plain refresh and a cache reset.
		 */
		private JPopupMenu mMenu = new JPopupMenu();
		public ActionRefresh()
		{
			super( "Refresh", OrbitIcons.REFRESH );
			mMenu.add( new JMenuItem( new AbstractAction( "Refresh", OrbitIcons.REFRESH)
			{
				{
					putValue( AbstractAction.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke( "Refresh" ) );
				}

				@Override
				public void actionPerformed(ActionEvent e)
				{
					refresh();
				}
			}));
			mMenu.add( new JMenuItem( new ActionRefreshCache()));
			
			putValue( "ButtonPopupMenu", mMenu );
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// If the popup is showing, a click only closes it instead of refreshing.
			if( mMenu.isVisible() )
			{
				mMenu.setVisible(false);
			} else
			{
				refresh();
			}
		}
	}
	
	public class ActionRefreshCache extends AbstractAction
	{
		public ActionRefreshCache()
		{
			putValue( NAME, "Force Refresh Cache" );
			putValue( AbstractAction.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke( "Force Refresh Cache" ) );
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Resets the cache of the current database, not necessarily this canvas's own, before
			// queuing a redraw.
			Db db = OrbitIO.getCurDb();
			DbDoctor.resetCache(db);
			refresh();
		}
	}
	
	public enum PAN_DIR
	{
		/**
		 * Each text doubles as the action name, and so as the hotkey name used by bindKeys.
		 */
		RIGHT( "Pan Right", OrbitIcons.PAN_RIGHT ),
		LEFT( "Pan Left", OrbitIcons.PAN_LEFT ),
		UP( "Pan Up", OrbitIcons.PAN_UP ),
		DOWN( "Pan Down", OrbitIcons.PAN_DOWN );

		protected String text;
		protected Icon icon;
		
		PAN_DIR( String text, Icon icon )
		{
			this.text = text;
			this.icon = icon;
		}
	}
	
	public class ActionPanDirection extends AbstractAction
	{
		protected PAN_DIR dir;
		
		public ActionPanDirection( PAN_DIR dir )
		{
			super( dir.text,  dir.icon );
			this.dir = dir;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Screen y grows downward, so UP pans by -1 and DOWN by +1.
			if( dir == PAN_DIR.RIGHT )
			{
				pan(1,0);
			} else if( dir == PAN_DIR.LEFT )
			{
				pan(-1,0);
			} else if( dir == PAN_DIR.UP )
			{
				pan(0,-1);
			} else if( dir == PAN_DIR.DOWN )
			{
				pan(0,1);
			}
		}
	}
	
	protected void initActions()
	{
		// Rebuilds the view menu from scratch. Each action is added to the action map and also to
		// the menu. "Refresh Now" and "Focus Canvas" go only into the action map, reachable by key
		// binding.
		mViewMenu.clear();
		
		JMenu zoom = new JMenu( "Zoom" );
		Action action = new ActionZoomIn();
		addAction( action );
		JMenuItem  mi = new JMenuItem(action);
		mi.setText( "In" );
		zoom.add(mi);

		action = new ActionZoomOut();
		addAction( action );
		mi = new JMenuItem(action);
		mi.setText( "Out" );
		zoom.add(mi);

		action = new ActionZoomSelected();
		addAction( action );
		mi = new JMenuItem(action);
		mi.setText( "Selected" );
		zoom.add(mi);
    
    action = new ActionZoomPrevious();
    addAction( action );
    mi = new JMenuItem(action);
    mi.setText( "Previous" );
    zoom.add(mi);
    
    action = new ActionZoomNext();
    addAction( action );
    mi = new JMenuItem(action);
    mi.setText( "Next" );
    zoom.add(mi);

		action = new ActionZoomFit();
		addAction( action );
		mi = new JMenuItem(action);
		mi.setText( "Fit" );
		zoom.add(mi);
		
		mViewMenu.add( zoom );
		
		JMenu pan = new JMenu( "Pan" );
		
		action = new ActionPanDirection(PAN_DIR.RIGHT);
		addAction( action );
		pan.add( action );
		
		action = new ActionPanDirection(PAN_DIR.LEFT);
		addAction( action );
		pan.add( action );
		
		action = new ActionPanDirection(PAN_DIR.UP);
		addAction( action );
		pan.add( action );
		
		action = new ActionPanDirection(PAN_DIR.DOWN);
		addAction( action );
		pan.add( action );
		
		mViewMenu.add( pan );
		mViewMenu.add(null);
		
		action = new ActionRefresh();
		addAction( action );
		mViewMenu.add(new JMenuItem(action));

		action = new ActionRefreshCache();
		addAction( action );
		mViewMenu.add(new JMenuItem(action));

		action = new AbstractAction( "Refresh Now", OrbitIcons.REFRESH )
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				refreshNow();
			}
		};
		addAction( action );
		
		action = new AbstractAction( "Focus Canvas" )
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				requestFocusInWindow();
			}
		};
		addAction( action );
	}


	protected void bindKeys()
	{
		// The first three bindings work anywhere in the window. The rest need focus inside the
		// canvas, which mousePressed obtains.
		bindKeyGlobal( "Focus Canvas" );
		bindKeyGlobal( "Refresh" );
		bindKeyGlobal( "Force Refresh Cache" );
		bindKey( "Zoom In" );
		bindKey( "Zoom Out" );
		bindKey( "Zoom Fit" );
		bindKey( "Zoom Selected" );
    bindKey( "Zoom Previous" );
    bindKey( "Pan Up" );
		bindKey( "Pan Down" );
		bindKey( "Pan Left" );
		bindKey( "Pan Right" );
	}

	/**
	 * Returns the live list, so callers see the menu that initActions rebuilt.
	 */
	public List<JMenuItem> getViewMenu()
	{
		return( mViewMenu );
	}

  /**
   * Gets a contiguous bounding box of the selected objects of the specified type.
   * @param dbObjectType
   * @return 
   */
	public <T extends DbObject> ARect getBBOfSelected( Class<T> dbObjectType )
	{
		// Reads the selection captured during the last reimage. Hierarchical port shapes
		// contribute their world box; other objects contribute their box within their hierarchy
		// path. The result is the union of all of them, or null when none has a box.
		Selection sel = mSelected;
		ARect selBB = null;
		
		for( HierInst<T> selObj : sel.getSelectedHierInsts( dbObjectType ) )
		{
 			ARect bb = null;
 			if( HierPortShape.class.isInstance(selObj) )
 			{
 				HierPortShape hierPort = HierPortShape.class.cast( selObj );
 				bb = hierPort.getWorldBB();
 			} else
 			{
 				bb = selObj.getPath().getBBOfChildObj( selObj.getDbObject(), false );
 			}
			
			if( bb != null )
			{
				if( selBB == null )
				{
					selBB = new ARect( bb );
				} else
				{
					selBB.expand(bb);
				}
			}
		}

		// Connections are also merged directly from the selection, in addition to any found as
		// hierarchical instances.
		if( dbObjectType == Connection.class )
		{
			for( Connection c : sel.get( Connection.class ) )
			{
				if( selBB == null )
				{
					selBB = c.getBounds();
				} else
				{
					selBB.expand( c.getBounds() );
				}
			}
		}
		
		return( selBB );
	}
	
	public ARect getBBOfSelected()
	{
		// Unions the per-type boxes across nine object types. The first non-null box becomes the
		// result and is expanded in place by the rest.
		ARect bbs[] = new ARect[]
		{
			getBBOfSelected( Device.class ),
			getBBOfSelected( Connection.class ),
			getBBOfSelected( PinTemplate.class ),
			getBBOfSelected( PinInstance.class ),
			getBBOfSelected( LayerShape.class ),
			getBBOfSelected( Obstacle.class ),
			getBBOfSelected( Wire.class ),
      getBBOfSelected( Metal.class ),
			getBBOfSelected( Bundle.class )
		};
		
		ARect result = null;
		for( ARect bb : bbs )
    {
			if( bb != null )
			{
				if( result == null )
				{
					result = bb;
				} else
				{
					result.expand( bb );
				}
			}
    }
    return( result );
	}

	/**
	 * Returns the bounds of the visible portion of this view in world coordinates
	 * @return The visible portion of the view in terms of world coordinates.
	 */
	public ARect getVisibleBounds()
	{
		Rectangle paintBounds = getPaintBounds();
		
		// Screen y is flipped, so the bottom edge of the paint bounds gives the world's lower y
		// and the top edge the upper y.
		long llx = mScreenTransform.getWorldX(paintBounds.x);
		long lly = mScreenTransform.getWorldY(paintBounds.y + paintBounds.height );
		long urx = mScreenTransform.getWorldX(paintBounds.x + paintBounds.width );
		long ury = mScreenTransform.getWorldY(paintBounds.y );
		
		return( new ARect( llx, lly, urx, ury ) );
	}


	/**
	 * Mapping between world and screen: screenX = round(worldX*mM + mAx), and screenY =
	 * (2*screen.y + screen.height) - round(worldY*mM + mAy). update derives these from the world
	 * and screen rectangles.
	 */
	public class XForm
	{

		/**
		 * mM is pixels per world unit, mAx and mAy are screen offsets, and mS is the device scale
		 * applied to screen coordinates before mapping back to the world.
		 */
		protected double mM = 1;
		protected double mAx = 0;
		protected double mAy = 0;
		protected ARect mWorld = null;
		protected Rectangle mScreen = null;
		protected double mS=1.0;

		public XForm()
		{
		}

		public XForm( XForm src )
		{
			mM = src.mM;
			mAx = src.mAx;
			mAy = src.mAy;
			mS = src.mS;
			if( src.mScreen != null )
				mScreen = new Rectangle( src.mScreen );
			if( src.mWorld != null )
				mWorld = new ARect( src.mWorld );
		}

		@Override
		public boolean equals(Object obj)
		{
			if ( !(obj instanceof XForm) )
				return false;
			
			XForm other = (XForm) obj;
			
			// mS is not compared, so transforms that differ only in device scale are equal.
			return( (mM == other.mM) && (mAx == other.mAx) && (mAy == other.mAy)
							&& AUtil.equals(mWorld, other.mWorld) 
							&& AUtil.equals(mScreen, other.mScreen) );
		}
		
		@Override
		public int hashCode()
		{
			return( Double.hashCode(mM) ^ Double.hashCode(mAx) ^ Double.hashCode(mAy) ^ mWorld.hashCode() ^ mScreen.hashCode() );
		}

		@Override
		public String toString()
		{
			return( String.format( "XForm[mWorld=%s,mScreen=%s,%f,%f,%f]", mWorld, mScreen, mM, mAx, mAy ) );
		}

		public XForm copy()
		{
			return( new XForm( this ) );
		}

		public AffineTransform getWorldToScreenTransform()
		{
			// Gives the same mapping as getScreenX and getScreenY without rounding: scale, offset,
			// then a y flip about 2*screen.y + screen.height. Without a screen rectangle there is
			// no flip.
			AffineTransform xform = AffineTransform.getScaleInstance(mM, mM);
			xform.preConcatenate(AffineTransform.getTranslateInstance(mAx, mAy));

			if( mScreen != null )
			{
				xform.preConcatenate(AffineTransform.getScaleInstance(1, -1));
				xform.preConcatenate(AffineTransform.getTranslateInstance(0, mScreen.y + (mScreen.height + mScreen.y) ));
			}

			return( xform );
		}

		/**
		 * Sets a graphics object to use world coordinates.
		 *
		 * @param g
		 */
		public AffineTransform apply( Graphics2D g )
		{
			// Requires a screen rectangle. Translating to (mAx, screen.y + screen.height - mAy)
			// and scaling by (mM, -mM) lets world coordinates be drawn directly; the returned
			// transform is for restoring afterwards.
			AffineTransform orig = g.getTransform();
			g.translate(mAx, mScreen.y + mScreen.height - mAy);
			g.scale(mM, -mM);

			return( orig );
		}

		public boolean isWorldValid()
		{
			return( mWorld != null );
		}

		public void invalidateWorld()
		{
			mWorld = null;
		}

		public ARect getWorld()
		{
			return( mWorld );
		}

		public boolean isScreenValid()
		{
			return( mScreen != null );
		}

		public Rectangle getScreen()
		{
			return( mScreen );
		}

		public void setScreen( Rectangle r )
		{
			// preupdate and update bracket every mutation so listeners of the live transform see a
			// pre-change event and then the recomputed result.
			preupdate();
			mScreen = r;
			update();
		}

		public void setWorld( ARect r )
		{
			preupdate();
			mWorld = r;
			update();
		}
		
		public void setXForm( XForm src )
		{
			// Null world or screen fields in the source leave the current ones unchanged instead
			// of clearing them.
			preupdate();
			mM = src.mM;
			mAx = src.mAx;
			mAy = src.mAy;
			mS = src.mS;
			if( src.mScreen != null )
				mScreen = new Rectangle( src.mScreen );
			if( src.mWorld != null )
				mWorld = new ARect( src.mWorld );
			update();
		}

		public int getScreenX(long worldX)
		{
			return( (int) Math.round( worldX * mM + mAx ) );
		}

		public int getScreenY(long worldY)
		{
			// Example, with world (0,0)-(1000,1000) on screen (0,0,800,600) giving mM 0.6 and mAy
			// 0: world y 1000 gives 600 before the flip and 0 after it. A transform without a
			// screen rectangle returns 0.
			int y = (int) Math.round( worldY * mM + mAy );
			return( mScreen != null ? (mScreen.y + (mScreen.height + mScreen.y)) - y : 0);
		}

		public long getWorldX(int screenX)
		{
			if( mM == 0 )
			{
				return( 0 );
			}
			// Inverse of getScreenX after applying mS. Example: mM 0.6, mAx 100, mS 1, screenX 100
			// gives (100+1-100)/0.6 ≈ 1.67, truncated to 1. A zero scale yields 0 instead of
			// dividing.
			return( (long) ((mS*screenX + 1 - mAx) / mM) );
		}

		public long getWorldY(int screenY)
		{
			if( (mM == 0) || (mScreen == null) )
			{
				return( 0 );
			}

			// Undoes the flip, then the offset and scale. Example: screen (0,0,800,600), mM 0.6,
			// mAy 0 maps screen y 0 to world 1000 and screen y 600 to world 0.
			double y = mScreen.height - (mS*screenY - mScreen.y);
			return( (long) ((y - mAy) / mM) );
		}

		public Point getScreenPt( APoint2D worldPoint )
		{

			return( new Point( getScreenX( worldPoint.getX() ), getScreenY( worldPoint.getY() ) ) );
		}

		public APoint2D getWorldPt( Point screenPoint )
		{
			if( screenPoint == null )
			{
				return( new APoint2D() );
			}

			return( new APoint2D( getWorldX( screenPoint.x ), getWorldY( screenPoint.y ) ) );
		}

		public Rectangle getScreenRect( ARect worldRect )
		{
			Point p0 = getScreenPt( worldRect.getLL() );
			Point p1 = getScreenPt( worldRect.getUR() );
			// The upper-right world corner has the smaller screen y after the flip, so it supplies
			// the top edge, and the height is the difference of the two screen y values.
			return( new Rectangle( p0.x, p1.y, p1.x - p0.x, p0.y - p1.y ) );
		}

		public Polygon getScreenPolygon( APolygon worldPoly )
		{
			Polygon p = new Polygon();
			for( APoint2D pt : worldPoly.getPoints() )
			{
				Point screenPt = getScreenPt( pt );
				p.addPoint( screenPt.x, screenPt.y );
			}
			return( p );
		}

		public Polygon getScreenPolyline( APolyline worldPoly )
		{
			Polygon p = new Polygon();
			for( APoint2D pt : worldPoly.getPoints() )
			{
				Point screenPt = getScreenPt( pt );
				p.addPoint( screenPt.x, screenPt.y );
			}
			return( p );
		}
    
    public Arc2D getScreenCircle(ACircle in)
		{
      Point c = getScreenPt(in.getC());
      long r = getScreenLength(in.getR());
      // A full 360-degree arc around the centre; the radius is rounded to whole pixels first.
      return new Arc2D.Float((float)c.x - r, (float)c.y - r, r * 2f, r * 2f, 0, 360, Arc2D.CHORD);
    }
    public Arc2D getScreenArc(AArc in)
		{
      Point c = getScreenPt(in.getCenter());
      long r = getScreenLength(in.getRadius());
      return new Arc2D.Double((float)c.x - r, (float)c.y - r, r * 2f, r * 2f, in.startA(), in.getSweepAngle(), Arc2D.OPEN);
    }
    public Line2D getScreenLine(ALine in)
		{
      Point scrPoint0 = getScreenPt(in.getP0());
      Point scrPoint1 = getScreenPt(in.getP1());
      return new Line2D.Double(scrPoint0.getX(), scrPoint0.getY(), scrPoint1.getX(), scrPoint1.getY());
    }

		public Shape getScreenShape( AGeom geom )
		{  
			if( geom == null )
				return( null );

			// Rectangles and circles map directly. Composites become the union of their children
			// as an Area, and any other geometry goes through its polygon form.
			if( geom instanceof ARect )
			{
				return( getScreenRect((ARect)geom) );
			} else if( geom instanceof ACompositeGeom )
			{
				Area a = new Area();
				for( AGeom g : ((ACompositeGeom)geom).getChildren() )
				{
					a.add( new Area( getScreenShape( g ) ) );
				}
				return( a );
			} else if( geom instanceof ACircle )
			{
				return( getScreenCircle( (ACircle)geom ) );
			} else
			{
				return( getScreenPolygon( geom.toPoly() ) );
			}
		}

		public ARect getWorldRect( Rectangle screenRect )
		{
			// The bottom-left screen corner maps to the world lower-left because of the y flip.
			APoint2D p0 = getWorldPt( new Point( screenRect.x, screenRect.y + screenRect.height  ) );
			APoint2D p1 = getWorldPt( new Point( screenRect.x + screenRect.width, screenRect.y ) );
			return( new ARect( p0, p1 ) );
		}

		public APolygon getWorldPolygon( Polygon screenPoly )
		{
			APolygon ans = new APolygon();
			for( int i = 0 ; i < screenPoly.npoints ; i++ )
			{
				ans.addPoint( getWorldPt( new Point( screenPoly.xpoints[i], screenPoly.ypoints[i] ) ) );
			}
			return( ans );
		}


		public APoint2D getWorldCenter()
		{
			return( mWorld.center() );
		}

		public int getScreenLength(long worldLength)
		{
			return( (int) Math.round( worldLength * mM ) );
		}

		public long getWorldLength(int screenLength)
		{
			return( Math.round( screenLength / mM ) );
		}
		
		public void recenter( Point screenPoint )
		{
			preupdate();
			// The world point is computed with the current transform, before the world moves.
			mWorld.moveCenterTo( getWorldPt( screenPoint ) );
			update();
		}

		public void moveWorldBy( long dx, long dy )
		{
			preupdate();
			mWorld.moveBy( dx, dy );
			update();
		}

		public void recenter( APoint2D worldPoint )
		{
			preupdate();
			mWorld.moveCenterTo( worldPoint );
			update();
		}

		public void resize( double percent )
		{
			preupdate();
			mWorld.changeSizeBy(percent);
			update();
		}
		
		public int toScreenDist( long w )
		{
			return( (int) Math.round(w * mM ) );
		}

		public double getWorldToScreenMultiple()
		{
			return( mM );
		}
		
		public void scale( double factor )
		{
			scale(factor, null);
		}
		
		public boolean scale( double factor, APoint2D about )
		{
			if( !isWorldValid() )
				return( false );

			preupdate();
			
			/* What we want to have happen is... we have a point about which we wish to scale.
			 * This point must remain at the same location (in screen coordinates) before
			 * and after the scale. When we scale, the (world) point we are specifying as
			 * about (anchor) will move. This is because the point does not specifically 
			 * lie on the location of any of the four corners of the world box. To fix this,
			 * once we have re-scaled the world, we will calculate where the point we
			 * are using as a fixed point within the screen box is on the screen. After
			 * refreshing the screen box based on the re-scaled world box, we can then
			 * determine the delta of this same screen-anchored point where it currently
			 * exists in the re-scaled world box, compared with where it now exists after
			 * the re-scaled world box has been refreshed to the screen coordinates. Using
			 * this difference in location, we can move (translate, offset) the world box
			 * so that the same original location in (world) space is held to the same
			 * location in (screen) space as it was before we re-scaled. We scale it
			 * in the correct direction such that the original screen location is always 
			 * preserved. */
			Point anchor = about == null ? null : getScreenPt(about);
			// The anchor's screen position is taken before the world changes, so each correction
			// pass can compare against it.
			mWorld.scale( factor );
			// A world that collapses to zero width or height would make update divide by zero, so
			// it is widened to one unit.
			if( mWorld.width() == 0 )
			{
				mWorld.right(mWorld.left()+1);
			}
			if( mWorld.height() == 0 )
			{
				mWorld.top(mWorld.bottom()+1);
			}
			if( about != null )
			{
				update(false);
				
				/* This is required, add an outer loop to iteratively repeat this 
				 * calculation. This will not only increase accuracy (compared to the case
				 * where we zoom in and out by the exact same amount of times one right
				 * after the other), but this loop will also prevent us from zooming
				 * all the way in to zero width/height size where things become
				 * ill defined. */
				for( int i = 0; i < 10; i++ )
				{
					// Each pass re-derives the mapping with update(false), which stays silent, and
					// shifts the world by the world-space drift of the anchor. Listeners hear only
					// the final update after all ten passes.
					Point afterScreenPt = getScreenPt( about );
					APoint2D currentPt = getWorldPt( afterScreenPt );
					APoint2D startPt = getWorldPt( anchor );
					long dx = startPt.getX() - currentPt.getX();
					long dy = startPt.getY() - currentPt.getY();
					mWorld.moveBy( -dx, -dy );
					update(false);
				}
			}
			update();
			return( true );
		}

		protected void preupdate()
		{
			// Copies such as history entries never notify; only the canvas's live transform does.
			if( this == mScreenTransform )
        fireTransformPreChange( this );
		}

		protected void update()
		{
			update(true);
		}
		protected void update(boolean complete)
		{
			if( (mWorld != null) && (mScreen != null) )
			{
				// The smaller of the two axis scales is used, so the whole world fits and the
				// other axis gets slack. Example: screen 800x600 and world 1000x1000 give sx 0.8
				// and sy 0.6, so mM 0.6, mAx 400-500*0.6=100, mAy 300-500*0.6=0.
				double sx = (double) mScreen.width / mWorld.width();
				double sy = (double) mScreen.height / mWorld.height();

				mM = Math.abs(sx) < Math.abs(sy) ? sx : sy;

				mAx = (mScreen.x + (mScreen.width / 2.0) - (mWorld.centerX() * mM));
				mAy = (mScreen.y + (mScreen.height / 2.0) - (mWorld.centerY() * mM));
				
				// The device scale is read from the canvas graphics on every recompute; it stays 1
				// unless the HiDPI fix is on.
				Point2D.Double scale = getScale( (Graphics2D)getGraphics());
        double s = Math.min(scale.x,scale.y);
				mS = s;
			}
			if(complete && (this == mScreenTransform))
        fireTransformChanged( this );
		}
	}

	/**
	 * transformPreChange fires before the live transform mutates and transformChanged after. Both
	 * receive the live object, not a copy.
	 */
	public interface TransformListener 
  {
		public void transformPreChange(XForm newXForm);
		public void transformChanged(XForm newXForm);
	}
  
  @Deprecated
	public interface DbRepaintedListener 
  {
		public void dbRepainted();
	}
  

  protected boolean mTransforming = false;
  /**
   * Insertion-ordered and free of duplicates, so mWorldListener, added in the constructor, is
   * notified before any later listener.
   */
  protected LinkedHashSet<TransformListener> mXFormListeners = new LinkedHashSet<TransformListener>();
  
  public boolean addTransformListener( TransformListener l )
	{
		return( mXFormListeners.add( l ) );
	}

  public boolean removeTransformListener( TransformListener l )
	{
		return( mXFormListeners.remove( l ) );
	}
  
	protected void fireTransformPreChange( XForm newXForm )
	{
		for( TransformListener l : mXFormListeners )
		{
			l.transformPreChange(newXForm);
		}
	}
  
	protected void fireTransformChanged( XForm newXForm )
	{
		for( TransformListener l : mXFormListeners )
		{
			l.transformChanged(newXForm);
		}
	}
  
	/**
	 * Emits once per completed draw from fireDbRepainted, possibly on a drawer thread.
	 */
	protected PublishSubject<Void> mReimageSubject = PublishSubject.create();
  
  public Observable<Void> observeReimage()
  {
    return( mReimageSubject );
  }
  
  @Deprecated
	protected HashSet<DbRepaintedListener> mDbRepainedtedListeners = new HashSet<DbRepaintedListener>();

  @Deprecated
	public boolean addDbRepaintedListener( DbRepaintedListener l )
	{
		return( mDbRepainedtedListeners.add( l ) );
	}
  
  @Deprecated
	public boolean removeDbRepaintedListener( DbRepaintedListener l )
	{
		return( mDbRepainedtedListeners.remove( l ) );
	}
  
  @Deprecated
	protected void fireDbRepainted( )
	{
    // The subject fires first, then any legacy listeners.
    mReimageSubject.onNext( null );
    
		for( DbRepaintedListener l : mDbRepainedtedListeners )
		{
			l.dbRepainted( );
		}
	}
  
  public static void drawArrow( DesignView2D view, Graphics2D g, Point point, AGeomUtil.Orient direction )
  {
    drawArrow( view, g, point, direction, g.getColor(), g.getColor() );
  }

  /**
   * Only east and west arrows are handled. For east, the filled triangle has its tip at the point
   * and its base 18 pixels back with a half-width of 6. A vertical split line through the tip
   * spans ±13 pixels, and a 24-pixel tail runs from 42 to 18 pixels back, meeting the base. West
   * mirrors this.
   */
  public static void drawArrow( DesignView2D view, Graphics2D g, Point point, AGeomUtil.Orient direction, Color lineColor, Color splitColor )
  {
    Polygon pol = new Polygon(); 
    ALine lineSplit = null;
    ALine lineArrow = null;
    
    int lenAW = 6; // arrow width
    int lenAH = lenAW * 3; // arrow height
    int lenLine = lenAW * 4; // tail length 
    int arrowWidth = lenAW * 2 + 1; // height of split
    int arrowLineWidth = lenAH + lenLine;     // index line width 
     
    if( direction == AGeomUtil.Orient.E )
    {
      int x = (int) (point.getX() - lenAH);
      pol.addPoint(x, (int) point.getY() + lenAW);
      pol.addPoint(x, (int) point.getY() - lenAW);
      pol.addPoint((int) point.getX() , (int) point.getY()); 
      
      lineSplit = new ALine((long) point.getX() , (long)( point.getY() - arrowWidth), (long) point.getX(), (long)(point.getY() + arrowWidth));
      
      x= (int) (point.getX() - arrowLineWidth);
      lineArrow = new ALine(x, (long) point.getY(),  x + lenLine , (long) point.getY()); 
      
    }    
    else if( direction == AGeomUtil.Orient.W )
    {
      int x = (int) (point.getX() + lenAH);
      pol.addPoint(x, (int) point.getY() + lenAW);
      pol.addPoint(x, (int) point.getY() - lenAW);
      pol.addPoint((int) point.getX() , (int) point.getY()); 
      
      lineSplit = new ALine((long) point.getX() , (long)( point.getY() - arrowWidth), (long) point.getX(), (long)(point.getY() + arrowWidth));
      
      x= (int) (point.getX() + arrowLineWidth);
      lineArrow = new ALine(x, (long) point.getY(),  x - lenLine , (long) point.getY());
    }
    else
    {
      assert false;
    }
    g.fillPolygon(pol);
    Color oldColor = g.getColor();
    // A null colour skips that line. The triangle uses whatever colour the graphics already had,
    // and that colour is restored at the end.
    if( splitColor != null  )
    {
      g.setColor(splitColor);
      g.drawLine((int) lineSplit.getP0().getX(), (int) lineSplit.getP0().getY(), (int) lineSplit.getP1().getX(), (int) lineSplit.getP1().getY());
    }
    if( lineColor != null  )
    {
      g.setColor(lineColor);
      g.drawLine((int) lineArrow.getP0().getX(), (int) lineArrow.getP0().getY(), (int) lineArrow.getP1().getX(), (int) lineArrow.getP1().getY());
    }
    g.setColor(oldColor);
  }
  
	public static Rectangle drawLine(Graphics2D g, XForm screenXform, ALine line, AffineTransform xform, Color outline, boolean fill)
	{
		// The line is moved by the object transform, mapped to screen, and drawn with a 1-pixel
		// round stroke. The stroke is set on the passed graphics itself, so the caller sees it
		// afterwards.
		line = line.transform(xform); 
    Line2D shape =  screenXform.getScreenLine(line);
    int screenWidth = 1;
		g.setStroke( new BasicStroke( screenWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );
    g.draw( shape );
    return( shape.getBounds() );
  }    

	public static Rectangle drawPath( Graphics2D g, XForm screenXform, APath path, AffineTransform xform, Color outline, boolean fill )
	{
    Shape area;
		// Path width in screen pixels, at least 1. Example: width 200 at 0.01 pixels per unit
		// gives 2, which takes the thin-stroke branch.
		int screenWidth = Math.max( screenXform.getScreenLength( path.getWidth() ), 1 );

		// Works on a copy of the graphics, so the stroke and colour changes stay local.
		g = (Graphics2D) g.create();
		Rectangle bounds = screenXform.getScreenRect(path.transform(xform).getBounds());
		
		// Paths 3 pixels wide or less are drawn as a centreline with a stroke that carries the
		// path's cap and join. Wider paths are converted to their full outline in screen space and
		// optionally filled.
		if( screenWidth <= 3 )
		{
			Stroke pathStroke = getAPathStroke(path, screenWidth);
      
			g.setStroke( pathStroke );
			GeneralPath screenPath = new GeneralPath();
			
			for( APoint2D pt : path.getPoints() )
			{
				APoint2D worldPoint = pt.transform(xform);
				Point screenPt = screenXform.getScreenPt( worldPoint );
				if( screenPath.getCurrentPoint() == null )
				{
					screenPath.moveTo( screenPt.x, screenPt.y );
				} else
				{
					screenPath.lineTo( screenPt.x, screenPt.y );
				}
			}

			if( outline != null )
			{
				g.setColor(outline);
			}
			
			g.draw( screenPath );
		} else
		{
			// The object transform is applied first, then world-to-screen, so the outline is built
			// directly in pixels.
			AffineTransform trans = new AffineTransform(xform);
			trans.preConcatenate( screenXform.getWorldToScreenTransform() );
			path = path.transform(trans);
			
 			area = path.getAwtShape();

			if( fill )
			{
				g.fill(area);
			}
			if( outline != null )
			{
				g.setColor(outline);
			}
			
			g.draw( area );
		}
		
		return( bounds );
	}
	
	
	public static Rectangle drawGeom( Graphics2D g, XForm screenXform, AGeom geom, AffineTransform xform, Color outline )
	{
		return( drawGeom( g, screenXform, geom, xform, outline, true ) );
	}
	
	public static Rectangle drawGeom( Graphics2D g, XForm screenXform, AGeom geom, AffineTransform xform, Color outline, boolean fill )
	{
		// Works on a copy of the graphics; paths and lines are handed to their own routines before
		// any shape is built.
		g = (Graphics2D) g.create();
 		Shape shape = null;
		Rectangle bounds = null;

		if( geom instanceof APath )
		{
			return( drawPath(g, screenXform, (APath)geom, xform, outline, fill) );
		}
    
		if( geom instanceof ALine )
		{
			return( drawLine(g, screenXform, (ALine)geom, xform, outline, fill) );
		}

		/* Because we are just drawing outlines of the objects inside of composite
		 * geoms we can just draw the children individually, then the real bounds
		 * are the total of the children bounds. */
		if( !fill && geom instanceof ACompositeGeom )
		{
			// Unfilled composites are drawn child by child, and the returned bounds grow from the
			// first child's rectangle to cover the rest.
			ACompositeGeom cg = (ACompositeGeom) geom;
			for( AGeom child : cg.getChildren() )
			{
				Rectangle r = drawGeom( g, screenXform, child, xform, outline, fill );
				if( bounds == null )
				{
					bounds = r;
				} else if( r != null )
				{
					bounds.add( r );
				}
			}
			return( bounds );
		}

		shape = RegionShapeFactory.getShape(screenXform, geom, xform, false);

		if( shape == null )
			return( null );

		bounds = shape.getBounds();

		// Anything 1 pixel or less in either direction is filled as a rectangle at least 1x1, so
		// tiny objects stay visible. Example: bounds 0x3 fill a 1x3 block.
		if( (bounds.width > 1) && (bounds.height > 1) )
		{
			if( fill )
			{
				g.fill(shape);
				if( outline != null )
				{
					g.setColor(outline);
					g.draw(shape);
				}
			} else
			{
				if( outline == null )
				{
					g.draw(shape);
				} else
				{
					g.setColor(outline);
					g.draw(shape);
				}
			}
		} else
		{
			if( outline != null )
			{
				g.setColor(outline);
			}
			g.fill( new Rectangle2D.Double( bounds.x, bounds.y, Math.max( 1, bounds.width ), Math.max( 1, bounds.height ) ) );
		}
		return( bounds );
	}
  
	/**
	 * Cap style comes from the path's extension style and join from its stroke type: NONE butt,
	 * SQUARE square, ROUND round, DEFAULT round join, OCTAGON bevel. Any other value trips an
	 * assertion; with assertions off it keeps a square cap and round join.
	 */
	public static Stroke getAPathStroke(APath path, int screenWidth)
	{
		int cap = BasicStroke.CAP_SQUARE;
		int join = BasicStroke.JOIN_ROUND;

		APath.ExtStyle capStroke = path.getExtStyle();
		APath.StrokeType stroke = path.getStrokeType();
		
		if( capStroke == APath.ExtStyle.NONE )
		{
			cap = BasicStroke.CAP_BUTT;
		} else if( capStroke == APath.ExtStyle.SQUARE )
		{
			cap = BasicStroke.CAP_SQUARE;
		} else if( capStroke == APath.ExtStyle.ROUND )
		{
			cap = BasicStroke.CAP_ROUND;
		} else
		{
			assert false;
		}

		if( stroke == APath.StrokeType.DEFAULT )
		{
			join = BasicStroke.JOIN_ROUND;
		} else if( stroke == APath.StrokeType.OCTAGON )
		{
			join = BasicStroke.JOIN_BEVEL;
		} else
		{
			assert false;
		}
		
		return( new BasicStroke( screenWidth, cap, join ) );
	}
	
	public static Stroke getWireStroke( Wire w, int screenWidth )
	{
		int join = BasicStroke.JOIN_ROUND;
		int cap = BasicStroke.CAP_SQUARE;

		Long extension = w.getExtension();
		// An explicit zero extension forces a butt cap whatever the cap type. Otherwise NONE gives
		// butt, ROUND gives round, and every other type keeps square.
		if( (extension != null) && (extension== 0) )
		{
			cap = BasicStroke.CAP_BUTT;
		} else
		{
			Constraint.EndCapType capType = w.getEndCapType();
			switch(capType)
			{
				case NONE:
					cap = BasicStroke.CAP_BUTT;
					break;

				case ROUND:
					cap = BasicStroke.CAP_ROUND;
					break;
			}
		}
		return( new BasicStroke( screenWidth, cap, join ) );
	}
	
	/**
	 * Shared by all canvases and built when the class loads, so config-declared drawers are loaded
	 * once per run.
	 */
	static ViewDrawerRegistry gViewDrawRegistry = new ViewDrawerRegistry();
	public static ViewDrawerRegistry getViewDrawerRegistry()
	{
		return( gViewDrawRegistry );
	}
	/**
	 * A registry of ViewDrawer factories. The first registered factory is the default.
	 */
	public static class ViewDrawerRegistry
	{
		/**
		 * Kept in order with the default at the front. The constructor first installs
		 * DefaultViewDrawer's factory, then lets config files add to or replace it.
		 */
		protected LinkedList<ViewDrawerFactory> mFactories = new LinkedList<ViewDrawerFactory>();
		public ViewDrawerRegistry()
		{
			setDefault( DefaultViewDrawer.Factory );
			loadConfig();
		}
		
		public void setDefault( ViewDrawerFactory f ) // the first entry is the default.
		{
			// Removing before inserting at the front moves an existing factory instead of
			// duplicating it.
			mFactories.remove( f );
			mFactories.add( 0, f );
		}
		
		public void add( ViewDrawerFactory f )
		{
			if( !mFactories.contains( f ) )
				mFactories.add( f );
		}
		
		public ViewDrawerFactory getDefault() // the first entry is the default.
		{
			return( mFactories.isEmpty() ? null : mFactories.get( 0 ) );
		}
		
		public IterableIterator<ViewDrawerFactory> getAll() 
		{
			return( AIterableItr.itr( mFactories ) );
		}
		
		/**
		 * If this is the only view drawer in the list, it will not be removed and a warning will be logged.
		 * @param f The ViewDrawerFactory to remove.
		 * @return <code>true</code> if the specified ViewDrawerFactory was removed and <code>false</code>
		 * otherwise.
		 */
		public boolean remove( ViewDrawerFactory f )
		{
			// Once a single factory is left, removal is refused for any argument, not only for
			// that factory.
			if( mFactories.size() == 1 )
			{
				ALog.logWarn( "Attempt to remove the only registered drawer '%s' from the ViewDrawerRegistry, the drawer is not being removed.", mFactories.get(0).getName() );
				return( false );
			}
			return( mFactories.remove( f ) );
		}
		
		protected void loadConfig()
		{
			// A lambda cannot assign a local variable, so an AtomicBoolean carries the "default
			// already chosen" flag across elements.
			AtomicBoolean defViewDrawerSet = new AtomicBoolean(false);
			Settings.findConfigFiles(FILENAME_CONFIG).stream().
				map( f -> AXDomUtil.getDocumentElement(f) ).
				filter( Objects::nonNull ).
				flatMap( xdoc -> { return( AXDomUtil.getElements( xdoc, "ViewDrawers/ViewDrawer" ).stream() ); } ).
				forEach( elViewDrawer -> 
				{
					ViewDrawerFactory factory = null;
					
					String strFactory = elViewDrawer.getAttribute( "factory" );
				
					Object evaluated = null;
					try 
					{
						// The factory attribute is evaluated as an expression by the Cp
						// interpreter. An element that fails to evaluate, or does not produce a
						// ViewDrawerFactory, is logged and skipped.
						evaluated = Cp.getCp().getInterpreter().eval( strFactory);
					} catch( Exception e )
					{
						ALog.logError( e, "The factory '%s' specified for a ViewDrawer in '%s' is invalid.", strFactory, elViewDrawer.getOwnerDocument().getBaseURI() );
						return;
					}
					if( !(evaluated instanceof ViewDrawerFactory) )
					{
						ALog.logError( "The factory '%s' specified for a ViewDrawer in '%s' does not implement '%s'.", strFactory, elViewDrawer.getOwnerDocument().getBaseURI(), ViewDrawerFactory.class.getName() );
						return;
					}
					
					factory = (ViewDrawerFactory) evaluated;

					boolean dflt = false;
					// Across every config file, only the first element marked default moves to the
					// front; later default flags are treated as plain additions.
					if( !defViewDrawerSet.get() )	// Only allow one default, otherwise who knows which will be chosen? First found?
					{																// This keeps things predictable.
						dflt = AXDomUtil.getBooleanAttribute( elViewDrawer, "default" );
						if( dflt )
							defViewDrawerSet.set(true);
					}
					if( dflt )
					{
						setDefault( factory );
					} else
					{
						add( factory );
					}
				});
		}
	}
	
	/**
	 * Produces ViewDrawers. setDrawer calls create when it falls back to the registry default.
	 */
	public interface ViewDrawerFactory
	{
		public String getName();
		
		public boolean isAvailable(DesignCanvas2D canvas);
		
		/**
		 * Creates a ViewDrawer for the given canvas.
		 * @param canvas The canvas the drawer is created for.
		 * @return The newly created ViewDrawer.
		 */
		public ViewDrawer create(DesignCanvas2D canvas);
	}
	
	public interface ViewDrawer
	{
		public String getName();
		
		/**
		 * Called when the ViewDrawer is enabled, this happens during a setDrawer( drawer ) call.
		 * @param canvas The <code>DesignCanvas2D</code> to which the <code>ViewDrawer</code> is assigned.
		 */
		public void installDrawer(DesignCanvas2D canvas);
		
		/**
		 * Called when the ViewDrawer is disabled, this happens during a setDrawer(drawer) call.
		 */
		public void uninstallDrawer();


		/** The draw method starts the ViewDrawer. This can be called when the
		 * ViewDrawer is synchronous or asynchronous. If it is asynchronous,
		 * the call will return immediately without blocking regardless of the 
		 * threading implementation and can insure the call is non-blocking calling
		 * the draw() method from an appropriate thread. If the ViewDrawer is
		 * synchronous the method will return only after drawing is complete.
		 */
		public void draw();
	}

	public interface ViewDrawer2 extends ViewDrawer
	{
		/**
		 * A plain draw call passes a callback that does nothing.
		 */
		@Override default public void draw()
		{
			draw(()->{});
		}
    
		/** The draw method starts the ViewDrawer. This can be called when the
		 * ViewDrawer is synchronous or asynchronous. If it is asynchronous,
		 * the call will return immediately without blocking regardless of the 
		 * threading implementation and can insure the call is non-blocking calling
		 * the draw() method from an appropriate thread. If the ViewDrawer is
		 * synchronous the method will return only after drawing is complete. The
    * given command is only called once drawing is complete.
     * @param onComplete A command to run when drawing has finished completely.
		 */
		public void draw( Runnable onComplete );
	}
  
	/**
	 * Created from the registry default while fields are still being initialised, so the canvas
	 * passed in has no database set yet.
	 */
	protected ViewDrawer mViewDrawer = gViewDrawRegistry.getDefault().create( this );
	protected ViewDrawer mViewDrawerPrior;
	
	public ViewDrawer getCurDrawer()
	{
		return( mViewDrawer );
	}

	public ViewDrawer getPriorDrawer()
	{
		return( mViewDrawerPrior );
	}

	public void setDrawer(ViewDrawer drawer)
	{
		// A null argument means the registry default, and a fresh drawer is created from it.
		// Failure at either step is logged and the current drawer stays.
		if( drawer == null )
		{
			ViewDrawerFactory dfltFactory = getViewDrawerRegistry().getDefault();
			if( dfltFactory == null )
			{
				ALog.logError( "Unable to obtain a default ViewDrawerFactory." );
				return;
			}
			drawer = dfltFactory.create(this);
			if( drawer == null )
			{
				ALog.logError( "Unable to create a default ViewDrawer." );
				return;
			}
		}
		// Setting the same or an equal drawer changes nothing and queues no redraw.
		if( drawer == mViewDrawer || drawer.equals( mViewDrawer ) )
		{
			return;
		}

		if( mViewDrawer != null )
    {
			// The outgoing drawer is remembered as the prior drawer and uninstalled before the new
			// one is installed and a redraw is queued.
			mViewDrawerPrior = mViewDrawer;
    }

		if( mViewDrawer != null )
    {
			mViewDrawer.uninstallDrawer();
    }
    mViewDrawer = drawer;
		drawer.installDrawer(this);

		if( _TimeRedraws )
			ALog.logDebug("Drawer set to '%s'.", drawer.getName() );
		
		refresh();
	}
  
  public static void resetCanvasViewSettings()
  {
    // Assumes the current view is a 2D design view; any other view type fails the cast.
    DesignView2D view = (DesignView2D)OrbitIO.getCurView();
    DesignCanvas2D canvas = view.getCanvas();
    canvas.resetViewSettings();
  }
  
  protected static final Point2D.Double IdentityScale = new Point2D.Double(1, 1);
  protected Point2D.Double mBaseScale;
  /**
   * Read once from user preferences when the class loads (default false), and changeable only
   * through setAppFixBlurry.
   */
  protected static boolean mAppFixBlurry = (boolean)Settings.getSettings( "UserPreferences" ).getSetting("UserFixHDPI", /*def*/false);
  
  public static void setAppFixBlurry( boolean fix )
  {
    mAppFixBlurry = fix;
  }
  
  /**
   * Opened around painting. When the HiDPI fix is on and the graphics are scaled, it divides that
   * scale out so drawing happens in device pixels, and it records the scale in mBaseScale.
   * Example: scale 2 applies g.scale(0.5, 0.5). close restores the saved transform and resets the
   * base scale.
   */
  public class BaseScale implements Closeable
  {
    protected Graphics2D mG2d;
    protected AffineTransform mOldTransform;
    protected Point2D.Double mScale;
    
    protected BaseScale( Graphics2D g )
    {
      mG2d = g;
      mOldTransform = g.getTransform();
      mScale = DesignCanvas2D.this.getScale( g );
      if( !mScale.equals(IdentityScale) && mAppFixBlurry )
      {
        assert( mBaseScale == IdentityScale );
        mBaseScale = mScale;
        g.scale( 1./mScale.getX(), 1./mScale.getY() );
      }
    }
    public Point2D.Double getScale()
    {
      return( mScale );
    }
    
    @Override
    public void close()
    {
      if( mAppFixBlurry )
      {
        mG2d.setTransform( mOldTransform );
        mBaseScale = IdentityScale;
      }
    }
    
    protected AffineTransform mFixup = null;
    
    /**
     * Returns the device scale to reapply on top of the identity setup, or identity when the fix
     * is off. It is built on first use and cached.
     */
    public AffineTransform getFixup()
    {
      if( !mAppFixBlurry )
      {
        return( AffineTransform.getScaleInstance(1,1) );
      }
      if( mFixup == null )
      {
        mFixup = AffineTransform.getScaleInstance(mScale.x, mScale.y);
      }
      return( mFixup );
    }
  }
  
	public Point2D.Double getScale( Graphics2D g )
  {
    // Identity unless the fix is on and a graphics object is available. Only when both axis scales
    // differ from 1 are they returned: 1.5 by 1.5 gives (1.5, 1.5), while 1.5 by 1 gives identity.
    if( !mAppFixBlurry )
      return( IdentityScale );
    
    if( g == null )
      g = (Graphics2D)getGraphics();
    if( g == null )
    {
      return( IdentityScale );
    }
    AffineTransform transform = g.getTransform();
    if( (transform.getScaleX() != 1) && (transform.getScaleY() != 1) )
    {
      return( new Point2D.Double(transform.getScaleX(), transform.getScaleY()) );
    }
    return( IdentityScale );
  }
  
  public BaseScale openIdentityScale( Graphics2D g )
  {
    return( new BaseScale(g) );
  }
}
