package com.velvevik.acl.dbui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.AclInfo;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection.SelSet;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetObject;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Text;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.transformers.Rotater;
import com.velvevik.eda.NetCutManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitGridUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.automation.BundleMover;
import com.velvevik.orbit.ui.ObjectCopyOrMoveUI;
import com.velvevik.orbit.ui.PlaceableItemUI;
import com.velvevik.orbit.ui.canvas_modes.SpotLight;
import com.velvevik.orbit.ui.canvas_views.DefaultViewDrawer;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.util.PhysicalNetUtil;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Class MovingSet
 * 
 * This class defines a set of objects that are being moved, placed or
 * copied during interactive editing. The objects are specified by a
 * SelectionSet. A MovingSet includes adjustments for rotating and mirroring
 * the objects.
 * 
 * MovingSets are also used to define the related objects (other than
 * those being copied) that will then be drawn along with the objects.
 */
public class MovingSet
{
    
    /*
    * ===========================================================================
    *  Instance Variables
    * ===========================================================================
    */
    // elements that are currently being interactively moved
    protected SelSet selSet = null;

    // kept separately from selSet in case we need to temporarily change
    // the drawn objects without changing the moving set
    protected SelSet dynamicDrawingSet = null;

    // all the elements must have this same device parent
    protected DevicePath mCommonParentDevicePath = null;

    // the point in the design corresponding to the origin point of
    // this MovingSet, weather that is initially set the start location
    // or is chosen by listener
    protected APoint2D mStartLoc = new APoint2D();

    // reference element (parent path and object) used for determining loc adjustments,
    // e.g. the element under or nearest to the cursor when the origin was chosen
    protected APair<DevicePath, DbObject> mCurRefObj = null;
    protected DesignView2D mView = null;

    /*
    * ===========================================================================
    *  Constructors
    * ===========================================================================
    */
    public MovingSet(boolean init)
    {
        if (init)
        {
            // Passing true discards every listener registered so far, because the list is static
            // and shared by all moving sets.
            sMovePOListeners = new LinkedList<MovingSetListener>();
        }
        
        // The default adapter is only added when no listener is registered. Without at least one
        // listener, fireChooseOrigin returns null and getLoc cannot shift the bounding box.
        if (sMovePOListeners.isEmpty())
        {
            addMovingListener(new MoveAnywhereAdapter());
        }
        
        mLoc = null;
        mView = null;
        userRequestedTransform = new AffineTransform();
    }

    // begin constructor
    public MovingSet(SelSet s)
    {
        // Unlike MovingSet(true), this constructor keeps the existing listeners and only supplies
        // the default when the list is empty.
        if (sMovePOListeners.isEmpty())
        {
            this.addMovingListener(new MoveAnywhereAdapter());
        }
        
        dynamicDrawingSet = s;
        selSet = s;
        mCommonParentDevicePath = s.getCommonParentDevicePath();
        userRequestedTransform = new AffineTransform();

        mView = null;
    }

    /*
    * ===========================================================================
    *  Public Methods
    * ===========================================================================
    */
    public String verifyOkToMove(String objectType)
    {
        // Pin personalities and floorplans skip the common-parent check.
        if (objectType.equals("Pin Personality") || 
        	objectType.equals("Floorplan") )
        {
            // OK
        }
        else
        {
            DevicePath devPath = getSelSet().getDevicePathIfOnlyOne();

            if (devPath == null)
            {
                return "Can not move " + objectType + "s from different parents";
            }
        }

        return null;
    }

    // begin rotateAndMirror
    public void rotateAndMirror()
    {
        APoint2D anchor = getLoc(null);
        userRequestedTransform.setToIdentity();
        userRequestedTransform.rotate(Math.toRadians((double) mRotate), anchor.getX(), anchor.getY());

        if (mMirrorAboutY)
        {

            // Reflects across the vertical line x = anchor.x: x maps to 2*anchor.x - x. With
            // anchor x 100, x 130 maps to 70.
            AffineTransform mirror = new AffineTransform(-1.0, 0.0, 0.0, 1.0, 2L * anchor.getX(), 0.0);
            // Concatenating means the mirror is applied to points before the rotation about the
            // same anchor.
            userRequestedTransform.concatenate(mirror);
        }

        if (mMirrorAboutX)
        {

            // Reflects across the horizontal line y = anchor.y: y maps to 2*anchor.y - y.
            AffineTransform mirror = new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, 2L * anchor.getY());
            userRequestedTransform.concatenate(mirror);
            
        }
    } // end rotateAndMirror

    protected float mRotate = 0; // incoming rotation in degrees
    protected boolean mMirrorAboutX = false; // mirror and rotate have been set
    protected boolean mMirrorAboutY = false; // mirror and rotate have been set
    protected boolean mMirrorInverted = false; // rotations to show with mirroring

    public void rotateAndMirror(float rot, boolean mirrorX, boolean mirrorY)
    {
        // mRotate is chosen using the previous mMirrorInverted, before the mirror flags below are
        // updated. The plain case stores the opposite sense: rot 90 becomes 270, and 0 or 360
        // becomes 0.
        if (mMirrorInverted || mirrorX || mirrorY)
        { // look for regular transition
            // Only both mirrors together, without a prior inversion, use the opposite sense. A
            // single mirror or an inverted state keeps rot as given.
            if (!mMirrorInverted && mirrorX && mirrorY)
            {
                mRotate = (360 - rot) % 360;
            }
            else
            {
                mRotate = rot;
            }
        }
        else
        {
            mRotate = (360 - rot) % 360;
        }

        // Float tolerance so that only quarter turns of 90 or 270 degrees count.
        if ((Math.abs(rot - 90f) < 0.0001f) || (Math.abs(rot - 270f) < 0.0001f))
        {
            // On a quarter turn with a mirror already active, the X and Y mirror requests swap
            // roles and the state is marked inverted. The next quarter turn swaps them back.
            if (!mMirrorInverted && (mMirrorAboutX || mMirrorAboutY))
            {
                mMirrorAboutX = mirrorY;
                mMirrorAboutY = mirrorX;
                mMirrorInverted = true;
            }
            else
            {
                mMirrorAboutX = mirrorX;
                mMirrorAboutY = mirrorY;
                mMirrorInverted = false;
            }
        }
        else
        {
            mMirrorAboutX = mirrorX;
            mMirrorAboutY = mirrorY;
            mMirrorInverted = false;
        }
        // Rebuilds userRequestedTransform from the new angle and flags about the current origin.
        rotateAndMirror();
    } // end rotateAndMirror


    // Less-used mementos for floorplan use
    protected List<Net> mNetsList = null;
    public void setNetsList(List<Net> list) { mNetsList = list; }

    protected AffineTransform userRequestedTransform = null;

    // This sct is only true when we are placing objects that were just copied, and
    // if false otherwise.


    public boolean getObjectsAreCopy()
    {
        return objectsAreCopy;
    }

    public void setObjectsAreCopy(boolean val)
    {
        objectsAreCopy = val;
    }

    protected boolean objectsAreCopy = false;

    // begin set
    public void setSelSet(SelSet selSet)
    {
        setSelSet(selSet, null);
    }

    public void setSelSet(SelSet selSet, APoint2D moveStartLoc)
    {
        // Both the moving set and the drawing set point to the same instance. With a start
        // location, paths are first made absolute around it.
        this.selSet = dynamicDrawingSet = moveStartLoc == null ? selSet : selSet.ensureAllPathsAreAbsolute(moveStartLoc);
        // Clearing mLoc forces the next getLoc to choose a new origin and recompute
        // mBBoxRelativeToZero.
        mLoc = null;
        mCommonParentDevicePath = selSet.getCommonParentDevicePath();
        userRequestedTransform = new AffineTransform();
    } // end set// begin getSelSet
    public SelSet getSelSet(){
	    if (selSet == null)
	    {
	        // Lazily creates an empty set shared as both moving and drawing set, so callers never
	        // get null.
	        selSet = dynamicDrawingSet = new SelSet();
	    }
	    return selSet;
    }// end getSelSet 

    // begin setDynamicDrawingSet
    public void setDynamicDrawingSet(SelSet val){
    	dynamicDrawingSet = val;
    }// end setDynamicDrawingSet

    public SelSet getDynamicDrawingSet(){
    	return dynamicDrawingSet;
    }

    public void setView(DesignView2D view){
    	mView = view;
    }

    // begin addAttachedToDrawingSet
    public static SelSet addAttachedToDrawingSet(SelSet dynamicDrawSet){
    	// Null input gives null. Every element must be a PinInstance, or the cast throws.
    	if (dynamicDrawSet == null)
    	{
    		return dynamicDrawSet;
    	}

    	// A set, so objects connected to several pins appear once.
    	Set<HierInst<NetObject>> objs = new HashSet<HierInst<NetObject>>();
    	for (HierInst<DbObject> hierInst : dynamicDrawSet.getHierInsts()){
    		// cast to hierarchical pin
    		PhysicalNetUtil.getPhysAndExternallyConnected((PinInstance) hierInst.getDbObject(), hierInst.getPath(), objs);
    	}

    	SelSet ans = new SelSet();
    	for (HierInst<NetObject> netObj : objs){
    		ans.add(netObj);
    	}
    	return ans;
    }// end addAttachedToDrawingSet


    // Get the bounding box of a set of objects, including transforms if set
    // begin getBB
    public ARect getBB()
    {
        ARect ans = selSet.getBB();

        if (ans == null)
        {
            return ans;
        }

        // The transformed box is re-bounded to stay axis-aligned under rotation.
        return ans.transform(userRequestedTransform).getBounds();
    } // end getBB

    // begin chooseOriginLLOrFirstLoc
    APoint2D chooseOriginLLOrFirstLoc(APoint2D cursorLoc)
    {
        // An element whose box contains the cursor becomes the reference at once. Otherwise the
        // nearest element is kept for multi-element sets.
        APoint2D ans = null;
        long bestDist = 0;
        mCurRefObj = null;
        if (cursorLoc != null)
        {

            for (APair<DevicePath, DbObject> thePair : getSelSet().getElements())
            {
                ARect bbox = thePair.first.getBBOfChildObj(thePair.second, true);

                if (bbox.contains(cursorLoc))
                {
                    mCurRefObj = thePair;
                    ans = getAdjustedLoc(thePair.first, thePair.second);
                    return ans;
                }
                long dist = bbox.distance(cursorLoc);
                // A bestDist of 0 means "unset", so the first element always seeds the search.
                if (bestDist == 0 || dist < bestDist)
                {
                    bestDist = dist;
                    mCurRefObj = thePair;
                }
            }
        }
            
        // A single element is always its own reference, whatever the cursor search found.
        if (selSet.size() == 1)
        {
            APair<DevicePath, DbObject> thePair = selSet.getElements().next();
            mCurRefObj = thePair;
            ans = getAdjustedLoc(thePair.first, thePair.second);
        }
        else
        {
            if (cursorLoc != null)
            {
                ans = getAdjustedLoc(mCurRefObj.first, mCurRefObj.second);
            }
            else
            {
                // Without a cursor, a multi-element set uses the lower-left corner of its
                // transformed bounding box.
                ans = getBB().getLL().copy();
            }
        }

        return ans;
    } // end chooseOriginLLOrFirstLoc

    // Origin of Moving set as selected by BOTH the user and the chooseOrigin routine.


    protected APoint2D mLoc = null;

    // the bounding box of the moving set relative to the Moving Set origin at time of creation
    protected ARect mBBoxRelativeToZero = null;

    // begin updateBBoxRelativeToZero
    public void updateBBoxRelativeToZero()
    {
        // This is a no-op until getLoc has chosen an origin.
        if (mLoc != null)
        {
            mBBoxRelativeToZero = getBB();
            mBBoxRelativeToZero.moveBy(-mLoc.getX(), -mLoc.getY());
        }
    } // end updateBBoxRelativeToZero
    // return origin of Move set, running chooseOrigin the first time if needed
    // begin getLoc
    public APoint2D getLoc(APoint2D cursorLoc)
    {
        if (mLoc == null)
        {
            // Runs only the first time. A listener must return a non-null origin here, because the
            // bounding box is shifted by it right after.
            selSet = selSet.ensureAllPathsAreAbsolute(cursorLoc);
            mLoc = fireChooseOrigin(this, cursorLoc);

            // update bounding box

            mBBoxRelativeToZero = getBB();
            mBBoxRelativeToZero.moveBy(-mLoc.getX(), -mLoc.getY());
        }
        return mLoc;
    } // end getLoc

    // set up an added adjustment to the location based on the angle of the rotation
    // begin getLocAdjustment
    public APoint2D getLocAdjustment(double angle)
    {
        // Exact comparisons, so only 90, 180 and 270 shift the location. For a box of height 40,
        // 90 degrees gives (0,40) and 270 gives (0,-40).
        if (angle == 90)
        {
            return new APoint2D(0, getBB().height());
        }
        else if (angle == 180)
        {
            return new APoint2D(getBB().width(), 0);
        }
        else if (angle == 270)
        {
            return new APoint2D(0, -getBB().height());
        }
        else
        {
            return new APoint2D(0, 0);
        }
    } // end getLocAdjustment
    // the point in the design corresponding to the origin point of
    // this MovingSet
    // begin getStartLoc
    public APoint2D getStartLoc()
    {
        return mStartLoc;
    } // end getStartLoc

    // begin initialize
    public void initialize()
    {
        mMirrorAboutX = false;
        mMirrorAboutY = false;
        mMirrorInverted = false;
        mRotate = 0;
        setStartLoc(0, 0);
    } // end initialize
    
    // begin setStartLoc
    public void setStartLoc(long x, long y)
    {
        mStartLoc.setLoc(x, y);
    } // end setStartLoc

    // draw the devices being moved at the new location and orientation
    private void drawDevice(DevicePath devPath, Device device, DefaultViewDrawer viewDrawer, Graphics2D g, AffineTransform parentXForm)
    {
        DevicePath path = new DevicePath(devPath, device);
        try
        {
			DefaultViewDrawer.DeviceDrawer dd = viewDrawer.getDeviceDrawer(path, parentXForm, null);
			dd.setGraphics(g);
			dd.draw(true/*useCursor*/);
        }
        catch (Exception e)
        {
            ALog.logError(e, "Unexpected error while drawing a device.");
        }
    }//end drawDevice

    private void drawPin(DevicePath devPath, PinInstance pin, DefaultViewDrawer viewDrawer, Graphics2D g, AffineTransform parentXForm)
    {
        try
        {
			DefaultViewDrawer.DeviceDrawer dd = viewDrawer.getDeviceDrawer(devPath, parentXForm, null);
			dd.setGraphics(g);
			dd.drawPin(pin, true/*useCursor*/);
        }
        catch (Exception e)
        {
            ALog.logError(e, "Unexpected error while drawing a pin.");
        }
    }//end drawPin

    private void drawWire(DevicePath devPath, Wire wire, DefaultViewDrawer viewDrawer, Graphics2D g, AffineTransform parentXForm)
    {
        try
        {
			DefaultViewDrawer.DeviceDrawer dd = viewDrawer.getDeviceDrawer(devPath, parentXForm, null);
			dd.setGraphics(g);
			dd.drawWire(wire, true/*useCursor*/);
        }
        catch (Exception e)
        {
            ALog.logError(e, "Unexpected error while drawing a wire.");
        }
    }//end drawWire

    private void drawFloorplan(DevicePath devPath, Floorplan floorplan, DefaultViewDrawer viewDrawer, Graphics2D g, AffineTransform parentXForm)
    {
        try
        {

            DefaultViewDrawer.DrawContext drawContext = new DefaultViewDrawer.DrawContext(viewDrawer.getCanvas());
            drawContext.setGMain(g);

			viewDrawer.drawFloorplan(drawContext, floorplan, devPath, parentXForm, PlaceableItemUI.getIncludeNonIOPins(), true/*useCursor*/);
        }
        catch (Exception e)
        {
            ALog.logError(e, "Unexpected error while drawing a floorplan.");
        }
    }//end drawFloorplan
    
    private void drawTextHtml(DevicePath devPath, Text text, DefaultViewDrawer viewDrawer, Graphics2D g, AffineTransform parentXForm)
    {

        try
        {
			DefaultViewDrawer.DeviceDrawer dd = viewDrawer.getDeviceDrawer(devPath, parentXForm, null);
			dd.setGraphics(g);
			dd.drawText(text, true/*useCursor*/);
        }
        catch (Exception e)
        {
            ALog.logError(e, "Unexpected error while drawing a text.");
        }
    }//end drawText
	
	/**
	*  Draw a single db object in its current location and offset in the move set
	*
	*  @param	devPath	Path of parent descriptions for the object
	*  @param  dbo     object to draw
	*  @param   g	2D graphics used for drawing
	*/
	// begin drawDbObject 
    void drawDbObject(DevicePath devPath, DbObject dbo, DefaultViewDrawer viewDrawer, Graphics2D g)
    {
		if (dbo instanceof Device)
		{
			AffineTransform localTrans = devPath.getTransform();
			// preConcatenate applies the user rotation and mirroring in world coordinates, after
			// the path's own transform.
			localTrans.preConcatenate(userRequestedTransform);
			drawDevice(devPath, (Device) dbo, viewDrawer, g, localTrans);
		}
		else if (dbo instanceof PinInstance)
		{
			// Pins and text are drawn with their parent's transform. Devices and wires use the
			// path transform itself.
			AffineTransform localTrans = devPath.getParent().getTransform();
			localTrans.preConcatenate(userRequestedTransform);
			drawPin(devPath, (PinInstance) dbo, viewDrawer, g, localTrans);
		}
		else if (dbo instanceof PinTemplate)
		{
			AffineTransform localTrans = getLocalTrans(devPath);
            PinInstance pinInst = ((PinTemplate)dbo).getPinInstance(devPath);
            if (pinInst != null)
                drawPin(devPath, pinInst, viewDrawer, g, localTrans);
		}
		else if (dbo instanceof Text)
		{
			AffineTransform localTrans = devPath.getParent().getTransform();
			localTrans.preConcatenate(userRequestedTransform);
			drawTextHtml(devPath, (Text) dbo, viewDrawer, g, localTrans);
		}
		else if (dbo instanceof Wire)
		{
			AffineTransform localTrans = devPath.getTransform();
			localTrans.preConcatenate(userRequestedTransform);
			drawWire(devPath, (Wire) dbo, viewDrawer, g, localTrans);
		}
		else if (AclInfo.getDebugMode())
		{
			ALog.logDebug(new Throwable(),"Unsupport: draw object '%s'", dbo);
		}
    }// end drawDbObject
    
    protected AffineTransform getLocalTrans(DevicePath devPath){
        AffineTransform localTrans;
        // A path at the top has no parent, so only the user transform applies.
        if (devPath.getParent() == null){
            localTrans = new AffineTransform();
        }
        else {
            localTrans = devPath.getParent().getTransform();
        }
        localTrans.preConcatenate(userRequestedTransform); 
        return localTrans;
    }

    private void drawDbObjectFloorplan(DevicePath devPath, DbObject dbo, DefaultViewDrawer viewDrawer, Graphics2D g)
    {
		if (dbo instanceof PinInstance)
		{
			AffineTransform localTrans = devPath.getParent().getTransform();
			localTrans.preConcatenate(userRequestedTransform);
			drawPin(devPath, (PinInstance) dbo, viewDrawer, g, localTrans);
		}
		else if (dbo instanceof Floorplan)
		{
            // floorplans are drawn with only the user requested transform
            drawFloorplan(devPath, (Floorplan)dbo, viewDrawer, g, userRequestedTransform);
		}
    }// end drawDbObjectFloorplan


	/**
	*  Draw all graphical indications for the Move Set by passing each
	*  element of the dynamic drawing set to the listeners.
	*
	*  @param   g	2D graphics used for drawing
	*/
	// begin draw
	public void draw(DefaultViewDrawer viewDrawer, Graphics2D g)
	{
		for (APair<DevicePath, DbObject> thePair : getDynamicDrawingSet().getElements())
		{
            fireDrawDbObject( this, thePair.first, thePair.second, viewDrawer, g);
		}
	}// end draw

    /**
    *  Get the starting location of a particular object.
    *
    *  @param   devPath	path of the parent of the object
    *  @param   object	the underlying DB object
    */
    private APoint2D getStartLoc(DevicePath devPath, DbObject object)
    {
        DevicePath path = devPath;

        if (object instanceof Device)
        {
            path = new DevicePath(devPath, (Device) object);
        }
        return path.getLoc(object);
    }

    /**
	*  Get the location of an object relative to the start location of the set
	*
	*  @param   devPath	path of the parent of the object
	*  @param   object	the underlying DB object
	*/
	// begin getRelativeLoc
	private APoint2D getRelativeLoc(DevicePath devPath, DbObject object)
	{
		return getStartLoc(devPath, object).sub(mStartLoc);
	}// end getRelativeLoc



	/**
	*  Adjust location of an object relative to the start location of the set
	*
	*  @param   devPath	path of the parent of the object
	*  @param   object	the underlying DB object
	*/
	// begin getAdjustedLoc
	private APoint2D getAdjustedLoc(DevicePath devPath, DbObject object)
	{
		return getRelativeLoc(devPath, object);
	}// end getAdjustedLoc
		

	/**
    *  Returns the location of an object at the current destination design location.
    *  Accomplishes this by identifying the offset between the cursor position and
    *  this moving set start position, and this adding this offset to a the coresponding
    *  relative object offset.
    *
    *  @param   devPath	path of the parent of the object
    *  @param   object	the underlying DB object
    */
	public APoint2D getDesignLocation(DevicePath devPath, DbObject object)
	{
		// The offset from the set's start position to the cursor is added after the object's own
		// start position has been rotated and mirrored about mStartLoc.
		APoint2D delta = new APoint2D(mCursorLoc.sub(mStartLoc));

        AffineTransform localTransform = new AffineTransform();
        localTransform.setToIdentity();
        localTransform.rotate(Math.toRadians((double) mRotate), mStartLoc.getX(), mStartLoc.getY());
	    
	    if (mMirrorAboutY)
	    {    
	        AffineTransform mirror = new AffineTransform(-1.0, 0.0, 0.0, 1.0, 2L * mStartLoc.getX(), 0.0);
		    localTransform.concatenate(mirror);
        }
	    
        if (mMirrorAboutX)
        {
            AffineTransform mirror = new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, 2.0 * mStartLoc.getY());
            localTransform.concatenate(mirror);
        }

        APoint2D startLoc = getStartLoc(devPath, object);

        // Example: start (0,0), cursor (100,50), object at (10,0), mRotate 90. Rotating gives
        // (0,10), so the result is (100,60).
        return startLoc.transform(localTransform).add(delta);
	}


	/**
    *  Returns the rotation of an object at the current design location.
    *  Accomplishes this by identifying the difference between the rotation
    *  found at the Start position and the result rotation at the Cursor point.
    *
    *  @param   devPath	path of the parent of the object
    *  @param   object	the underlying DB object
    */
    public double getDesignRotation(DevicePath devPath, DbObject object)
    {
        // Assumption that objects only come from same parent
        if (object instanceof Device)
        {
            Device d = (Device) object;

            float SpinBase = (float)(360 - d.getWorldRotation(devPath));
            SpinBase = mRotate + SpinBase;
            return Math.toRadians(SpinBase) % 360;
        }
        else if (object instanceof PinInstance)
        {
            PinInstance pin = (PinInstance) object;

            float SpinBase = (float)(360 - pin.getWorldRotation(devPath));
            SpinBase = mRotate + SpinBase;
            return Math.toRadians(SpinBase) % 360;
        }
        else
        {
            return 0;
        }
    }


    /**
	*  Returns the Bounding Box of an object at the current destination design location.
	*
	*  @param   devPath	path of the parent of the object
	*  @param   object	the underlying DB object
	*/
	// begin getDesignBB
	public ARect getDesignBB(DevicePath devPath, DbObject object)
	{
		ARect originBB = devPath.getBBOfChildObj(object, false);

		if (originBB == null)
		{
			return null;
		}

        // The same rotation and mirroring about mStartLoc as getDesignLocation, applied to the
        // object's box, then shifted by the cursor offset.
        APoint2D delta = new APoint2D(mCursorLoc.sub(mStartLoc));

        AffineTransform localTransform = new AffineTransform();
        localTransform.rotate(Math.toRadians((double) mRotate), mStartLoc.getX(), mStartLoc.getY());

	    
		if (mMirrorAboutY)
		{	
	        AffineTransform mirror = new AffineTransform(-1.0, 0.0, 0.0, 1.0, 2L * mStartLoc.getX(), 0.0);
			localTransform.concatenate(mirror);
        }
	    
		if (mMirrorAboutX)
		{
			AffineTransform mirror = new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, 2.0 * mStartLoc.getY());
			localTransform.concatenate(mirror);
		}
	        
		AGeom g = originBB.transform(localTransform);
	        
		g.moveBy(delta.getX(), delta.getY());

		// getBounds makes the transformed box axis-aligned again, so a rotated box can grow.
		return g.getBounds();
	}// end getDesignBB

	/**
	*  Returns the DESIGN location to match the current moving set boundingbox.
	*
	*/
	// begin getDesignLocationOfBBox
	public ARect getDesignLocationOfBBox()
	{
		// get the boundingbox at origin point
		// then adjust by the current cursor location
		ARect ans = mBBoxRelativeToZero.copy();
		// mBBoxRelativeToZero must already be set by getLoc or updateBBoxRelativeToZero. Here the
		// rotation is about the cursor, not about mStartLoc.
		ans.moveBy(mCursorLoc);
        AffineTransform localTransform = new AffineTransform();
        localTransform.setToIdentity();
        localTransform.rotate(Math.toRadians((double) mRotate), mCursorLoc.getX(), mCursorLoc.getY());
        
        if (mMirrorAboutY)
        {    
            AffineTransform mirror = new AffineTransform(-1.0, 0.0, 0.0, 1.0, 2L * mCursorLoc.getX(), 0.0);
            localTransform.concatenate(mirror);
        }
        
        if (mMirrorAboutX)
        {
	        AffineTransform mirror = new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, 2L * mCursorLoc.getY());
            localTransform.concatenate(mirror);
        }
    	
    	ans = ans.transform(localTransform).getBounds();
		return ans;
	}// end getDesignLocationOfBBox

	public static boolean doPlace(boolean allowHierarchyChange,boolean smartAlign, float userPendingRot, boolean mirrorAboutX, boolean mirrorAboutY)
	{
		// This is static: it places the moving set held by PlaceableItemUI, not a particular
		// instance.
		MovingSet movingSet = PlaceableItemUI.getMovingSet();

		DevicePath devPath = movingSet.getSelSet().getDevicePathIfOnlyOne();
        boolean first = true;
        // Only checked when assertions are enabled. The elements must share one parent path.
        assert devPath != null;
        for (DbObject object : movingSet.getSelSet().getDbObjects())
        {
            float rot = userPendingRot;
            APoint2D startLoc = movingSet.getStartLoc(devPath, object);
            APoint2D curLoc = movingSet.getDesignLocation(devPath, object);

            if (object instanceof Device)
            {
                Device device = (Device) object;
                DevicePath path = new DevicePath(devPath, device);
                boolean deviceMirror = device.getMirror();
                if (mirrorAboutY)
                {
                    deviceMirror = !deviceMirror;
                }

                // Mirroring about X is a Y mirror plus a half turn, so it toggles the device
                // mirror and adds 180.
                if (mirrorAboutX)
                {
                    deviceMirror = !deviceMirror;
                    rot = (180 + rot) % 360;
                }
                // Under a mirrored parent, a quarter-turn request points the opposite way and gets
                // an extra 180.
                if (devPath.getMirror() && (userPendingRot % 180) != 0)
                {
                    rot = (180 + rot) % 360;
                }

                // Exactly one mirror on a device at 90 or 270 also needs the extra half turn.
                if ((mirrorAboutX ^ mirrorAboutY) && (device.getRotate() % 180) != 0)
                {
                    rot = (180 + rot) % 360;
                }

                // The angle passed is not reduced below 360; for example, 270 plus a device
                // rotation of 180 gives 450.
                UserCommands.moveDevice(path.toString(), curLoc.getX(), curLoc.getY(), (rot + device.getRotate()), deviceMirror, smartAlign, false, false, false, false, allowHierarchyChange);
                                        
            }//end true case (is Device)
            else if(object instanceof PinInstance)
            {
                    PinInstance pin = (PinInstance) object;
                    PinTemplate pinT = pin.getPinTemplate();
                    String objStr = pin.getPinTemplate().getKeyStr();
                    // The object type string is set only once, for the first pin.
                    if(first == true)
                    {
                        ObjectCopyOrMoveUI.setObjectTypeString("pin"); 
                    }
                    if(movingSet.objectsAreCopy)
                    {
                        ObjectCopyOrMoveUI.setCreateInstances(true);
                    }
                    first = false;


                    // Pins are moved by the offset from their start position, not to an absolute
                    // point.
                    curLoc = curLoc.sub(startLoc);

                  DevicePath newPath = (DevicePath)devPath;
                  ObjectCopyOrMoveUI.movePinRelative(newPath,objStr, curLoc.getX(),curLoc.getY(), rot, mirrorAboutX);
                  // Clears the dynamic flag that addToSelSet set on copied pin templates.
                  pinT.setIsDynamic(false);
            } //end else if(object instanceof PinInstance)
            else if(object instanceof Text)
            {
                
                DbObject owner = ((Text)object).getOwner();
                if(owner instanceof Device)
                {
                    // Only text owned by a device is moved, and the location is converted into
                    // that device's coordinates.
                    APoint2D textLoc = Device.getALocRelativeToMeFromWorld(devPath, new APoint2D(curLoc.getX(), curLoc.getY()));
                    ((Text)object).setLoc(textLoc);
                }
            } //end else if(objext instanceof Text)
        }//end for loop

        // After placing, start and origin move to the cursor, so the next placement measures from
        // here. mLoc must already be set by getLoc.
        movingSet.setStartLoc(movingSet.mCursorLoc.getX(), movingSet.mCursorLoc.getY());
        movingSet.mLoc.setLoc(movingSet.mCursorLoc.getX(), movingSet.mCursorLoc.getY());
        return true;
    } // end doPlace()


	// begin place 
	public boolean place(boolean allowHierarchyChange, boolean smartAlign)
	{
        MovingSet movingSet = PlaceableItemUI.getMovingSet();
		// Undoes the opposite sense stored by rotateAndMirror: mRotate 270 is passed on as 90.
		return doPlace(allowHierarchyChange, smartAlign, (360 - mRotate) % 360, movingSet.mMirrorAboutX, movingSet.mMirrorAboutY);
	}// end place 


	// Return the size of the largest object in the selection set
	// Size is the larger of the horizontal or vertical size
	// begin maxObjectSize
	public long maxObjectSize()
	{
		// Only pin instances count; a set without pins gives 0, and snap distances derived from it
		// are then 0.
		long ans = 0;

		for (DbObject object : getSelSet().getDbObjects())
		{
			if (object instanceof PinInstance)
			{
                APair<LayerShape, Double> info = ((PinInstance) object).getPinTemplate().getLargestGeom(null);
                ARect bounds = info.first.getBounds();
                long size = bounds.height();
                if (size > ans)
                    ans = size;
                size = bounds.width();
                if (size > ans)
                    ans = size;
			}
		}

		return ans;
	}// end maxObjectSize

    /**
     * Not all personalities can be copied to a differnt substrate. Check here
     * @return
     */
    // begin okToCopyPersonalitiesToDifferentSubstrate
    public boolean okToCopyPersonalitiesToDifferentSubstrate()
    {
        int numMismatchSubstrates = 0;
        int numMissingSubstrateNames = 0;
        // Snap distance is a quarter of the largest pin size: 200 gives 50.
        long snapDist = maxObjectSize() / 4; // this will give OK results
        Map<APair<DevicePath, DbObject>, HierInst<PinInstance>> srcAndDst = getClosestPins(getSelSet().getElements(), snapDist);
        for (Map.Entry<APair<DevicePath, DbObject>, HierInst<PinInstance>> snd : srcAndDst.entrySet())
        {
            APair<DevicePath, DbObject> src = snd.getKey();
            PinInstance pin = (PinInstance)src.second;          

            HierInst<PinInstance> closest = snd.getValue();
            // Substrates are compared by reference, not by name.
            if (closest.first != null)
            {
                // we have found the "closest" pin. Check to see if the substrates match
                // first check for substrate match
                if (pin.getPinTemplate().getSubstrate() != closest.getDbObject().getPinTemplate().getSubstrate())
                {
                    ALog.logDebug("pin = " + pin.getName() + "(" + pin.getType() + ") closest = " +
                        closest.getDbObject().getName() + "(" + closest.getDbObject().getType() + ")");
                    ALog.logDebug("  pin = " + src + " closest = " + closest);
                    numMismatchSubstrates++;
                    // A mismatched pin without a personality counts as a mismatch but cannot be
                    // missing a name.
                    if (pin.getPersonality() == null)
                        continue;
                    // we have mismatched substrates check now check for personality match
                    Personality p = Personality.getPersonality(closest.first.getDeviceTemplate(), Personality.Type.PORT, pin.getPersonality().getName()).orElse(null);
                    if (p == null)
                        numMissingSubstrateNames++;
                }
            }
        }
        // With no mismatch the copy goes ahead without asking the user.
        if (numMismatchSubstrates == 0)
            return true;
        String msg;
        if (numMissingSubstrateNames > 0)
            msg = numMismatchSubstrates + " pin(s) are on a different substrate than the associated source pin. "+ 
                numMissingSubstrateNames + " have personailty name(s) are that are missing on the destination substrate. Continue copy by using and creating the same personality names?";
        else
            msg = numMismatchSubstrates + " pin(s) are on a different substrate than the associated source pin. Continue copy using the same personality names?";

        int answer = OrbitApp.showConfirmDialog(msg,
            "Confirm Personality Copy", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
        return (answer == JOptionPane.YES_OPTION);
    }// end okToCopyPersonalitiesToDifferentSubstrate

    /**
     * Place personalities
     * @param allowHierarchyChange
     * @param smartAlign
     * @return
     */
    public boolean placePersonalities(boolean allowHierarchyChange, boolean smartAlign)
    {
        boolean overwrite = PlaceableItemUI.getOverwriteExisting();

        long snapDist = maxObjectSize() / 4; // this will give OK results

        // Moves the cursor exactly onto the pin matched by the reference pin, so every other pin
        // is matched at aligned offsets. mCursorLoc stays changed.
        if (mCurRefObj != null && mCurRefObj.second != null && mCurRefObj.second instanceof PinInstance)
        {
            APoint2D curLoc = getDesignLocation(mCurRefObj.first, mCurRefObj.second);
            PinInstance pin = (PinInstance)mCurRefObj.second;

            HierInst<PinInstance> closest = pin.getClosestInst(mCurRefObj.first, curLoc, null, snapDist);
            if (closest != null && closest.getDbObject() != null)
                mCursorLoc = getStartLoc(closest.getPath(), closest.getDbObject());
        }

        if (!okToCopyPersonalitiesToDifferentSubstrate())
            return false;

        // run the whole copy inside a single transaction
        boolean success = false;
        // The copy runs in one transaction. The view is refreshed in finally even if the copy
        // throws.
        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Copy Personalities"))
        {
            Map<APair<DevicePath, DbObject>, HierInst<PinInstance>> srcAndDst = getClosestPins(getSelSet().getElements(), snapDist);
            success = PersonalityMap.copyPersonalities(srcAndDst, overwrite);
        }
        finally
        {
            OrbitApp.getApp().refreshCurrentView(false);
        }
        return success;
    }//end placePersonalities

	/**
	 * Given a set of objects and a distance away from them, calculate where the closest place would be to copy
	 * one of the source objects.
	 * 
	 * @param sourcePins
	 * @param snapDist
	 * @return
	 */
	// begin getClosestPins
	private Map<APair<DevicePath, DbObject>, HierInst<PinInstance>> getClosestPins(IterableIterator<APair<DevicePath, DbObject>> sourcePins, long snapDist)
	{
		Map<APair<DevicePath, DbObject>, HierInst<PinInstance>> closestPins = new HashMap<APair<DevicePath, DbObject>, HierInst<PinInstance>>();

		HashMap<String, HierInst<PinInstance>> pinMap = null;

		for (APair<DevicePath, DbObject> thePair : sourcePins)
		{
			if (thePair.second instanceof PinInstance)
			{
				// The cached map is looked up from the first pin's db. It is asked again while it
				// is still null.
				if (pinMap == null)
					pinMap = getPinMap(thePair.first.getDb());

				APoint2D curLoc = getDesignLocation(thePair.first, thePair.second);
				PinInstance pin = (PinInstance) thePair.second;

				HierInst<PinInstance> closest;

				// With a cached map the lookup is an exact location match with no snap distance.
				// Without one, the nearest pin within snapDist is searched.
				if (pinMap != null)
					closest = getPinForLoc(pinMap, curLoc);
				else
					closest = pin.getClosestInst(thePair.first, curLoc, getSelSet(), snapDist);

				// Pins with no match are left out, so the result may have fewer entries than the
				// pins.
				if (closest != null && closest.getDbObject() != null)
					closestPins.put(thePair, closest);
			}
		}
		return closestPins;
	}//end getClosestPins



	// Listener for colorizer changes: if layer visibility changes then set
	// the pinmap to null so that a later paste will re-find approximate pin locations.
	protected static PropertyChangeListener mColorizerListener = 
		new PropertyChangeListener()
		{ 
			@Override
			public void propertyChange(PropertyChangeEvent e)
			{
				String prop = e.getPropertyName();
				// The cached map is built from visible pins, so a layer visibility change drops it
				// and it is rebuilt later.
				if (prop != null && prop.startsWith("Visible:LayerKey"))
				{	
					setPinMap(((DesignView2D)OrbitIO.getCurView()).getDb(), null);
				}
			}
		};

	/**
	 * Throws IllegalStateException when the db has no design. Passing null clears the cache.
	 */
	static void setPinMap(Db db, HashMap<String, HierInst<PinInstance>> map)
	{
		Design design = Design.getDesign(db);
		if (design == null)
			throw new IllegalStateException("Design not found");

		// The value is stored without triggering db change warnings; the silencer closes when the
		// block ends.
		try (OrbitApp.ChangeWarningSilencer cm = OrbitIO.suppressDbChangeMonitorWarnings())
		{
			// store the map as a value on the design without db change warnings
            design.setValue(FLD_PINMAP, map);
		}

		AAppView curView = OrbitIO.getCurView();
		if (curView instanceof DesignView2D)
		{	
			DesignCanvas2D c2d = ((DesignView2D)curView).getCanvas();
			ViewColorizer vc = c2d == null ? null : c2d.getColorizer();				
			if (vc != null)
				vc.addChangeListener(mColorizerListener);
		}
	}//end setPinMap

	public static final String FLD_PINMAP = "pinMap";
	
	/**
	 * Returns the map of x,y locations to PinInstances stored on the design
	 * by setPinMap(), or null if there is none.
	 */
	private static HashMap<String, HierInst<PinInstance>> getPinMap(Db db)
	{
		Design design = Design.getDesign(db);
		if (design != null)
		{
			// Returns null instead of reading when the design class has no such field.
			DbFieldDef fd = design.getDbClass().getField(FLD_PINMAP);
			if (fd == null)
				return null;

			return (HashMap<String, HierInst<PinInstance>>)design.getValue(FLD_PINMAP);
		}
		return null;
	}//end getPinMap

	private static HierInst<PinInstance> getPinForLoc(Map<String, HierInst<PinInstance>> map, APoint2D pt)
	{
		// Keys are the integer coordinates "x,y", for example "120,-40". A point one unit off
		// finds nothing.
		String key = String.format("%d,%d", pt.getX(), pt.getY());
		return map.get(key);
	}//end getPinForLoc

	public static void resetPinMap(Db db)
	{
		setPinMap(db, null);
	}//end resetPinMap
	
	// clear the pin map when the current db changes
	protected static OrbitApp.CurrentDbListener mDbListener = 
		new OrbitApp.CurrentDbListener()
		{
			@Override
			public void currentDbChanged(final Db newDb)
			{
				setPinMap(newDb, null);
			}
		};

	public boolean validPinsAtLoc(long snapDist, boolean allowMissingSlots, boolean allowExistingFloorplanPin, boolean forcePersonalityMatch, boolean restrictToParent, DesignView2D view){
        // The view falls back to the set's view, then to the current view, which must be a
        // DesignView2D.
        if(view == null){
            view = mView;
            if(view == null){
                view = (DesignView2D)  OrbitIO.getCurView();
            }
        }
        ViewColorizer visibility = view.getColorizer();
        
        
        int numFound = 0, numMissing = 0;
    	Floorplan movingFloorplan = null;
    	LinkedList<Personality> ioPersonalities = null;
    	APoint2D mPointForCurrentRefObj = null;
    	// The cursor is saved here and restored on every exit after it, because checks below move
    	// mCursorLoc temporarily.
    	APoint2D startCursorLoc = new APoint2D(mCursorLoc);
        
		if (mCurRefObj != null && mCurRefObj.second != null && mCurRefObj.second instanceof PinInstance)
		{
			APoint2D curLoc = getDesignLocation(mCurRefObj.first, mCurRefObj.second);
			PinInstance pin = (PinInstance)mCurRefObj.second;

			HierInst<PinInstance> closest = visibility.getClosestInst(pin, mCurRefObj.first, curLoc, null, snapDist);
			if (closest != null && closest.getDbObject() != null){
				mPointForCurrentRefObj = getStartLoc(closest.getPath(), closest.getDbObject());
		        // When missing slots are allowed, one matched reference pin is enough, and the
		        // check returns before the cursor is touched.
		        if (allowMissingSlots)
		        {
		            return true;
		        }
		        else
		        {
					// The cursor snaps to the matched location, so the other pins are evaluated at
					// exact offsets from it.
					mCursorLoc = mPointForCurrentRefObj;
		        }
			}

			if (mCurRefObj == null || mCurRefObj.second == null)
			{
				if (AclInfo.getDebugMode())
					ALog.logDebug(new Exception(),"unexpected?");
				return false;
			}

			if (getPinMap(mCurRefObj.second.getDb()) == null)
			{
				// This is the first time being run, so set up the cached info.

				// We only do this if the current object we are about to paste is on a pin
				// and missing slots are not allowed.
				
				if (!allowMissingSlots && closest != null && closest.getDbObject() != null)
				{
					setPinMap(mCurRefObj.second.getDb(), visibility.getAllPinLocsMap(mCurRefObj.second.getDb()));
				}
			}
		}

		for (APair<DevicePath, DbObject> thePair : getSelSet().getElements())
		{
			
			// The floorplan must come before its pins in the set, because the IO-pin filter below
			// reads movingFloorplan and its IO personalities.
			if (thePair.second instanceof Floorplan)
			{
				movingFloorplan = (Floorplan)thePair.second;
				ioPersonalities = movingFloorplan.getIOPersonalities();
			}
			else if (thePair.second instanceof PinInstance)
			{
				if (!PlaceableItemUI.getIncludeNonIOPins())
				{

					APair<Boolean, List<Personality>> validAndPersonalityList = 
					PersonalityMap.getPersonalityList(((PinInstance) thePair.second).getPinTemplate(), thePair.first);
					boolean isIOPin = false;

					List<Personality> pinPerList = validAndPersonalityList.second;
					// A pin without personalities counts as IO only if the floorplan includes
					// "none" in its IO list.
					if(movingFloorplan.getIncludeNoneInIOPersonalityList() && (pinPerList == null || pinPerList.isEmpty()))
						isIOPin = true;
					else
					{
	                    for (Personality personality : pinPerList)
	                    {
	    					if(ioPersonalities.contains(personality))
	    						isIOPin = true;
	                    }
					}
					if(!isIOPin)
						continue;
				}
				APoint2D curLoc = getDesignLocation(thePair.first, thePair.second);
				PinInstance pin = (PinInstance) thePair.second;

				HierInst<PinInstance> closest = null;
				HashMap<String, HierInst<PinInstance>> pinMap = getPinMap(pin.getDb());
				if (pinMap != null)
					closest = getPinForLoc(pinMap, curLoc);
				else
					closest = pin.getClosestInst(thePair.first, curLoc, null, (mPointForCurrentRefObj == null ? (long) snapDist : 0));

				if (closest != null && closest.getDbObject() != null)
				{
					numFound++;
					if (restrictToParent)
					{
						FloorplanPin floorplanPin = closest.getDbObject().getPinTemplate().findFloorplanPin(closest.getPath());
						if (floorplanPin == null)
						{
							// A target pin outside any floorplan is rejected only when the moving
							// floorplan's interface has a parent.
							if (movingFloorplan.getMyInterface().getParent() != null)
							{
					            mCursorLoc = startCursorLoc;
								return false;
							}
						}
						else if(!movingFloorplan.isInThisOrParentOrHasNoParent(floorplanPin))
						{
				            mCursorLoc = startCursorLoc;
							return false;
						}
					}
				
					if (!allowExistingFloorplanPin)
					{
						FloorplanPin floorplanPin = closest.getDbObject().getPinTemplate().findFloorplanPin(closest.getPath());
						if (floorplanPin != null && floorplanPin.getOwner() != movingFloorplan)
						{
				            mCursorLoc = startCursorLoc;
							return false;
						}
					}
					
					if (forcePersonalityMatch && !PersonalityMap.personalitiesMatch(thePair.first, ((PinInstance) thePair.second).getPinTemplate(), closest.getPath(), closest.getDbObject().getPinTemplate()))
					{
			            mCursorLoc = startCursorLoc;
						return false;
					}

				}
				else {
					if (!allowMissingSlots)
					{
			            mCursorLoc = startCursorLoc;
						return false;
					}
					else
						numMissing++;
				}
			}
		}
        mCursorLoc = startCursorLoc;
		// With missing slots allowed, at least one match is needed. Otherwise no pin may be
		// unmatched.
		if (allowMissingSlots)
			return numFound > 0;
		else
			return numMissing == 0;
	}// end validPinsAtLoc

	/**
	 * Add the given dbObject to the given selset at parentPath.
	 * If the object is a device, a copy of the device will be created in the affort database and
	 * placed into the selset, along with a copy of all of its personalities
	 * If the object is a pininstance, a copy of the pin template and associated instance will be created
	 * along with the copy of all personalities
	 * 
	 * @param theSet
	 * @param object
	 * @param devPath
	 */
	// begin addToSelSet
	public static void addToSelSet(SelSet theSet, DbObject object, DevicePath devPath)
	{
		// A floorplan is added as is; devices and pins are copied first.
		if (object instanceof Floorplan)
		{
			theSet.add(devPath, object);
		}
        else if (object instanceof Device)
        {
        	Device d = (Device)object;
        	DeviceTemplate tmpl = d.getParent();
      	
        	Device copy = Device.copy(d.getDb(), (String)tmpl.getKeyStr(), d.getName(), (String)tmpl.getKeyStr());
			theSet.add(devPath, copy);
			PersonalityMap.copyPersonalities(object, devPath, copy, devPath, true);
        }
        else if (object instanceof PinInstance)
        {
        	PinTemplate pin = ((PinInstance) object).getPinTemplate();
            // we need to copy all of the attributes of this pin, so we need to get the actual originla pinTemplate, not just a pintemplate copy
            // So use the instance to get the originalpin template
            
            PinTemplate original = pin; 
        	// The copy is a new template on the original net. The original template stays
        	// unchanged.
        	pin = PinTemplate.create(original.getNet(), "", original.getName());
        	pin.setIsDynamic(true);
            
            // We also need to copy all the ports too
            LinkedList<PortTemplate> ports = AUtil.linkedList(original.getPortTemplates());
            // Ports are copied in port-number order so the copy keeps the original numbering
            // order.
            Collections.sort(ports, PortTemplate.CompareByPortNum);
            for (PortTemplate port: ports)
                port.copyTo(pin);
            
    		pin.setPadTemplate(original.getPadTemplate());
    		pin.setUse(original.getUse());
    		pin.setType(original.getType());
        	
        	PinInstance pinInst = PinInstance.getPinInstance(((PinInstance)object).getDevice(), pin);
        	pinInst.setCopiedFrom((PinInstance)object);

			theSet.add(devPath, pinInst);
			PersonalityMap.copyPersonalities((DbObject) object, devPath, (DbObject) pinInst, devPath, true);
        }
        else
        	assert false : "Unimplemented";
	}// end addToSelSet
	
	/**
	 * Copy all of the selected objects (and relevant dependent objects), and save these
	 * as the working set for moving.
	 * 
	 * @return
	 */
	public DevicePath copyAllObjects()
	{
		SelSet copies = new SelSet();
		DevicePath aPath = null;
		for (APair<DevicePath, DbObject> thePair : getSelSet().getElements())
		{
			addToSelSet(copies, thePair.second, thePair.first);
		}
		// The original set is cleared before the copies replace both the moving and the drawing
		// set.
		getSelSet().clear();
		selSet = dynamicDrawingSet = copies.copy();
		objectsAreCopy = true;
		return aPath;
	}// end copyAllObjects

	/** 
	 * Clears the moving and drawing sets and resets the copy flag.
	 */
	public void clearSelSet()
	{
		objectsAreCopy = false;
		if (selSet != null)
			selSet.clear();
		// The drawing set is cleared separately only when it is a different instance.
		if (selSet != dynamicDrawingSet)
			dynamicDrawingSet.clear();
	}//end clearSelSet

	/**
	*  Adjust a moving objects location so that it is inside the bounds of it's
	*  potential parent.  The location to be adjusted is the design location of the
	*  object if it were placed at the specified location.
	*
	*  @param   prevOkPoint location being considered
	*/
	public APoint2D adjustLocInsideParent(APoint2D prevOkPoint)
	{
		DevicePath parentPath = getSelSet().getDevicePathIfOnlyOne();
		// Mixed parents or top-level placement leave the point unchanged.
		if (parentPath == null || parentPath.isDesign())
		{
			return prevOkPoint;
		}

		// Shift the moving bounding box back inside each edge of the parent.
		parentPath = parentPath.pathToSubstrate();
		ARect parentBB = parentPath.getBB();
		ARect childBB = getDesignLocationOfBBox();

		APoint2D ans = prevOkPoint.copy();
		long dist;

		// left edge
		if ((dist = parentBB.left() - childBB.left()) > 0)
		{
			ans.moveBy(dist, 0);
			childBB.moveBy(dist, 0);
		}
		// bottom edge
		if ((dist = parentBB.bottom() - childBB.bottom()) > 0)
		{
			ans.moveBy(0, dist);
			childBB.moveBy(0, dist);
		}
		// right edge
		if ((dist = childBB.right() - parentBB.right()) > 0)
		{
			ans.moveBy(-dist, 0);
			childBB.moveBy(-dist, 0);
		}
		// top edge
		if ((dist = childBB.top() - parentBB.top()) > 0)
		{
			ans.moveBy(0, -dist);
			childBB.moveBy(0, -dist);
		}
		// If the child still does not fit, the previous point is kept instead of a partial shift.
		if(!parentBB.inOrOnRect(childBB)){
			return prevOkPoint;
		}
		return ans;
	}// end adjustLocInsideParent

    /**
     * Returns true if all objects are inside the bounds of their parent.
     * Note: will return true if they have no parent
     * @return True if all objects are inside of their parents
     */

	public boolean elementsInsideParent()
	{
		DevicePath parentPath = getSelSet().getDevicePathIfOnlyOne();
		// Mixed parents pass without checking.
		if (parentPath == null)
		{
			return true;
		}
		// if object is being place in hierarchy, there will be no bounding box
		// so there can be no checking for being inside the geometry of it.
		if (parentPath.isDesign())
		{
			return true;
		}
		parentPath = parentPath.pathToSubstrate();
		ARect parentBB = parentPath.getBB();
		AGeom childGeom = getDesignLocationOfBBox();

		// If child == null, then probably the user is trying to place a type of object with no bounds.
		if (childGeom != null && parentBB != null)
		{
			if (!parentBB.inOrOnRect(childGeom.getBounds()))
			{
				return false;
			}
		}

		return true;
	}// end elementsInsideParent

	// return the inst of the object that is being snapped to
	// if this object itself is not being snapped, then return a DbObject that is suitable
	// for doing a getClosest call
	public HierInst<DbObject> getSnapInst()
	{
        if (mCurRefObj == null)
        {
            return null;
        }
		DbObject obj = (DbObject)mCurRefObj.second;
		HierInst<DbObject> hObject = null;
		// A reference pair without an object falls back to the first element.
		if (obj == null)
		{
			hObject = getAnyItemOnCursor();
			if (hObject == null)
				return null;
		}
		else
			hObject = new HierInst<DbObject>(mCurRefObj.first, mCurRefObj.second);
		return hObject;
	}// end getSnapInst
	
	/**
	*  The fiducial object being moved should have it's position adjusted
	*  so it will be exactly on the snap grid.
	*
	*  @param   prevOkPoint the non-adjusted destination location
	*/
	public APoint2D snapMe(APoint2D prevOkPoint)
	{
		HierInst<DbObject> hObject = getSnapInst();
		if (hObject == null)
			return prevOkPoint;

		APoint2D curLoc = getDesignLocation(hObject.first, hObject.second);
		APoint2D snappedPosition = OrbitGridUtil.getSnapWorld(hObject, curLoc);

		if (snappedPosition == null)
		{
			// no snapped position found, so return the previous point
			 return prevOkPoint;
		}

		// Now snap to what we found. We calculate this by determining the delta between what we found, and what we had,
		// and adjust the previous okay point by the same delta to make it consistent.
		APoint2D diff = snappedPosition.sub(curLoc);
		APoint2D ans = prevOkPoint.add(diff);
		return ans;
	}// end snapMe

	/**
	*  Is the fiducial point 'on' to any of the grid points of any objects.
	*
	*/
	public boolean onSnap()
	{

		HierInst<DbObject> any = getAnyItemOnCursor();
		// Returns true only when there is nothing to snap or no snap point exists.
		if (any == null)
			return true;

		APoint2D curLoc = getDesignLocation(any.first, any.second);
		APoint2D snappedPosition = OrbitGridUtil.getSnapWorld(any, curLoc);

		if (snappedPosition == null)
		{
			return true;
		}

		if (snappedPosition.equals(curLoc))
		{
			return false;
		}
		else
		{
			return false;
		}
	}// end onSnap

	// return the first element of the moving set, or null if it is empty
	protected HierInst<DbObject> getAnyItemOnCursor()
	{
		IterableIterator<APair<DevicePath, DbObject>> elems = getSelSet().getElements();
		if (!elems.hasNext())
			return null;
			
		APair<DevicePath, DbObject> any = elems.next();
		return new HierInst<DbObject>(any.first, any.second);
	}// end getAnyItemOnCursor

	/**
	 * The destination of the origin point. It is reassigned, not only mutated, by adjust and
	 * validation, so references to it go stale.
	 */
	protected APoint2D mCursorLoc = new APoint2D();
	
	/**
	*  Draw 'spotlight' effects on canvas for the parent
	*
	*  @param g - graphics to draw on
	*  @param bounds - drawing bounds
	*  @param view - the view being drawn
	*/
	public void spotlightParent(Graphics2D g, Rectangle bounds, DesignView2D view)
	{
		// Spotlights are off unless the user preference is set.
		if (!(Boolean) Settings.get("UserPreferences", "EnableSpotlights", false))
		{
			return;
		}

		DevicePath parentPath = getSelSet().getDevicePathIfOnlyOne();

		if (parentPath == null)
		{
			return;
		}

		ARect parentBB;

		// note: we do not use pathToSubstrate for the case of stuff that is
		// not inside a device.
		parentBB = parentPath.getBB();

		if (parentBB == null)
		{
			return;
		}

		DesignCanvas2D.XForm xform = view.getCanvas().getXForm();

		ARect viewBounds = view.getViewBounds();
		SpotLight.spotlight(g, viewBounds, parentBB, xform);
	}//end spotLightParent

	/**
	*  Get a transform representing the current location of this move set, adjusted
	*  by an additional amount (additionalRot) that is used to locate candidate
	*  positions during rotation evaluation.
	*
	*  @param additionalRot amount of new rotation to be applied.
	*
	*/
	public AffineTransform getTransformForCurrentLoc(float additionalRot)
	{
		AffineTransform ans = new AffineTransform();
		// 360 - mRotate undoes the opposite sense stored by rotateAndMirror, and the candidate
		// rotation is added to it.
		ans.rotate(Math.toRadians((double) (360 - mRotate + additionalRot)), mStartLoc.getX(), mStartLoc.getY());
        
        
        if (mMirrorAboutY)
        {	
            AffineTransform mirror = new AffineTransform(-1.0, 0.0, 0.0, 1.0, 2L * mStartLoc.getX(), 0.0);
            ans.concatenate(mirror);
        }
        
        if (mMirrorAboutX)
        {
            AffineTransform mirror = new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, 2L * mStartLoc.getY());
            ans.concatenate(mirror);
            
        }
	        
		// Now figure out how much we need to translate by
		ans.translate(mStartLoc.getX() - mCursorLoc.getX(), mStartLoc.getY() - mCursorLoc.getY());

		try
		{
			// Rotations, mirrors and translations have determinant +1 or -1, so inversion
			// succeeds. On failure the transform is returned uninverted.
			ans.invert();
		}
		catch (NoninvertibleTransformException e)
		{
			ALog.logDebug(e, "Failed on inverted transformation in Moving Set.");
		}

		return ans;
	}//end getTransformForCurrentLoc

	// when the current location changes, check with the listeners whether the new
	// location is valid, and let them adjust it if it is not.
	public APoint2D setCurLoc(APoint2D p)
	{

		// The incoming point is copied before mCursorLoc is overwritten, so fireAdjustLoc starts
		// from the requested point. The returned object may be a different instance than p.
		APoint2D prevPoint = p.copy();
		mCursorLoc.setLoc(p);
		if (!fireIsValidLoc(this))
			mCursorLoc = fireAdjustLoc(this, prevPoint);
		return mCursorLoc;
	}//end setCurLoc
	

	//******** Dynamic ratsnest and auxiliary methods ******** /

	/** 
	 * Find the number of connection crosses that occur if the
	 * connections for this dynamic item set were drawn from
	 * the current cursor location to their correct locations.
	 * 
	*/
	public int crossingCount(AffineTransform transform)
	{
        // A new manager is built for every call and uses selSet, not the drawing set.
        NetCutManager mNCM = new NetCutManager();
        // find all the closest connections
        mNCM.addDynamicForSelSet(selSet);
        mNCM.deriveNetCutSet();
        ArrayList<Connection> dynConnections = mNCM.getClosestConnectionSet(mCursorLoc);
		// The transform is stored statically on Connection, so later connection evaluation uses
		// the last candidate set here.
		Connection.setDynamictransform(transform);
        return Rotater.determineConnectionCrossings(dynConnections);
	}// end crossingCount

	public int crossingCount(float rot)
	{
		return crossingCount(getTransformForCurrentLoc(rot));
	}// end crossingCount

	/** 
	 * Find the total connection length that occur if the
	 * connections for this dynamic item set were drawn from
	 * the current cursor location to their correct locations.
	 */
	public double getTotalLength(AffineTransform transform)
	{
        NetCutManager mNCM = new NetCutManager();
        // find all the closest connections
        mNCM.addDynamicForSelSet(selSet);
        mNCM.deriveNetCutSet();
        ArrayList<Connection> dynConnections = mNCM.getClosestConnectionSet(mCursorLoc);
		Connection.setDynamictransform(transform);
		
		int size = dynConnections.size();
		double length = 0;
        for (int i = 0; i < size; i++)
        {
		ALine aL = dynConnections.get(i).getLine();
		length += aL.getLength();
        }
		return length;
	}// end getTotalLength
    
	/** 
	 * Find the total connection length that occur if the
	 * connections for this dynamic item set were drawn from
	 * the current cursor location to their correct locations.
	 * 
	*/
	public double getTotalLength(float rot)
	{
		return getTotalLength(getTransformForCurrentLoc(rot));
	}// end getTotalLength

	/**
    * Choose the 90 degree rotation that minimizes crossings,
	* followed by minimizing length.
    */
	// begin bestRotMinCrossingsAndLength
	public float bestRotMinCrossingsAndLength()
	{

		int bestRot = 0;
		int bestCrosses = 0;
        double minLength = 0;
        
        // Four quarter turns. The first seeds the best, fewer crossings win, shorter length breaks
        // ties, and full ties keep the smaller angle. Each candidate builds the connection set
        // twice.
        for (int i = 0; i < 4; i++)
		{
			int crosses = crossingCount(i * 90.0f);
            double length = getTotalLength(i * 90.0f); 
			if ((i == 0) || (crosses < bestCrosses) || ((crosses == bestCrosses) && (length < minLength)))
			{
				bestRot = i;
				bestCrosses = crosses;
                minLength = length;
			}
		}
		return bestRot * 90.0f;
	}
	// end bestRotMinCrossingsAndLength

	/*
	* ===========================================================================
	*  Nested Classes
	* ===========================================================================
	*/
    public interface MovingSetListener
    {
        int getPriority();
        
        /**
         * Returns null for valid move, otherwise returns an error as a string
         * @param movingSet
         * @param objectType
         * @return
         */
        String validToMove(MovingSet movingSet, String objectType);

        APoint2D chooseOrigin(MovingSet movingSet, APoint2D cursorLoc);

        boolean drawBackground(MovingSet movingSet, Graphics2D g, Rectangle bounds, DesignView2D view);

        boolean drawDbObject(MovingSet movingSet, DevicePath devPath, DbObject dbo, DefaultViewDrawer viewDrawer, Graphics2D g);

        boolean drawDynamicConnections();

        boolean isValidLoc(MovingSet movingSet);

        APoint2D adjustLoc(MovingSet movingSet, APoint2D prevValidLoc);

        float bestRot(MovingSet movingSet);

        boolean place(MovingSet movingSet, boolean allowHierarchyChange, boolean smartAlign);

    }//end MovingSetListener

    public static class CopyPersonalityAdapter implements MovingSetListener
    {
        // set when chooseOrigin is called
        static long mSnapDist = 0;

        @Override
        public String validToMove(MovingSet movingSet, String objectType)
        {
            // we don't need to check this now since all we are doing is copying personalities which can always be copied over.
            return null;
        }//end validToMove
		
        /**
         * Records the snap distance for the moving set; does not choose an origin.
         */
		public APoint2D chooseOrigin(MovingSet movingSet, APoint2D cursorLoc)
		{		
			// Quarter of the largest pin size; shared with every instance of this adapter.
			mSnapDist = movingSet.maxObjectSize() / 4; // this will give OK results	

			return null;
		}//end chooseOrigin

		public boolean drawBackground(MovingSet movingSet, Graphics2D g, Rectangle bounds, DesignView2D view)
		{
			return true;
		}//end drawBackground

		public boolean drawDbObject(MovingSet movingSet, DevicePath devPath, DbObject dbo, DefaultViewDrawer viewDrawer, Graphics2D g)
		{
			return false;
		}//end drawDbObject

		public boolean isValidLoc(MovingSet movingSet)
		{
			boolean validLoc = movingSet.validPinsAtLoc(mSnapDist, PlaceableItemUI.getAllowMissingSlots(), true, false, false, null);
            PlaceableItemUI.DoPinPersonality.setValidLoc(validLoc);
            return validLoc;
		}//end isValidLoc

		/**
		 * Moving set wants to know how to adjust a 'valid' location so that it is
		 * properly positioned relative to this adaptor.
		 */
		public APoint2D adjustLoc(MovingSet movingSet, APoint2D prevValidLoc)
		{
			return movingSet.mCursorLoc.copy();
		}//end adjustLoc

		public float bestRot(MovingSet movingSet)
		{
			return 0;
		}//end bestRot


		public boolean place(MovingSet movingSet, boolean allowHierarchyChange, boolean smartAlign)
		{
			if (!movingSet.validPinsAtLoc(mSnapDist, PlaceableItemUI.getAllowMissingSlots(), true, false, false, null))
				return true;
			boolean ans = movingSet.placePersonalities(allowHierarchyChange,smartAlign);
			return ans;
		}//end place

		public boolean drawDynamicConnections()
		{
			return false;
		}//drawDynamicConnections

        @Override
        public int getPriority()
        {
            return 0;
        }		
	}// end CopyPersonalityAdapater
    
	public boolean placeFloorplanPins(boolean allowHierarchyChange, boolean smartAlign)
	{
        // An invalid location is logged and reported as handled, and nothing is changed.
        if (!validPinsAtLoc(maxObjectSize() / 4, false, PlaceableItemUI.getOverwriteExistingFloorplan(), PlaceableItemUI.getRequirePersonalityMatch(), PlaceableItemUI.getRestrictToParent(), null))
        {
            ALog.logWarn("Invalid location to place floorplan. Try again and wait until cursor indicates the location is valid before clicking.");
            return true;
        }
        // Owners are collected before pins are moved or removed below, because those calls change
        // which floorplan a pin belongs to.
        List<Floorplan> floorplansList = new LinkedList<Floorplan>();
		for (APair<DevicePath, DbObject> thePair : getSelSet().getElements())
		{
			if (thePair.second instanceof PinInstance)
			{
				FloorplanPin fpPin = FloorplanPin.find(((PinInstance) thePair.second).getPinTemplate(), thePair.first);
				floorplansList.add(fpPin.getOwner());
			}
		}
		if (PlaceableItemUI.getRestrictToParent())
		{
			getMovingFloorplan().movePinsToParent(true /*addUndo*/);
		} 
		else
		{
			getMovingFloorplan().removePins(true /*addUndo*/);
		}	

		long snapDist = maxObjectSize() / 4; // this will give OK results
		int netIndex = 0, i = 0;
		for (APair<DevicePath, DbObject> thePair : getSelSet().getElements())
		{
			
			
			if (thePair.second instanceof PinInstance)
			{
				// Advances for every pin, in step with floorplansList.
				Floorplan destFloorplan = floorplansList.get(i++); 
				if (!PlaceableItemUI.getIncludeNonIOPins())
				{
					APair<Boolean, List<Personality>> validAndPersonalityList = 
					PersonalityMap.getPersonalityList(((PinInstance) thePair.second).getPinTemplate(), thePair.first);
					boolean isIOPin = false;

					List<Personality> pinPerList = validAndPersonalityList.second;
					if(getMovingFloorplan().getIncludeNoneInIOPersonalityList() && (pinPerList == null || pinPerList.isEmpty()))
						isIOPin = true;
					else
					{
	                    for (Personality personality : pinPerList)
	                    {
	    					if(getMovingFloorplan().getIOPersonalities().contains(personality))
	    						isIOPin = true;
	                    }
					}
					if(!isIOPin)
					{
						// netIndex advances for skipped pins too: mNetsList holds one net per pin
						// position, in set order.
						netIndex++;
						continue;
					}
				}
				Net net = mNetsList.get(netIndex++);
				APoint2D curLoc = getDesignLocation(thePair.first, thePair.second);
				PinInstance pin = (PinInstance) thePair.second;

				HierInst<PinInstance> closest = pin.getClosestInst(thePair.first, curLoc, null, snapDist);

				if (closest != null && closest.first != null)
				{
					if (pin.getPinTemplate().getSubstrate() != closest.getDbObject().getPinTemplate().getSubstrate())
					{
						ALog.logWarn("Substrates do not match");
						continue;
					}
					// The first instance of the matched template is used as the floorplan pin.
					destFloorplan.getMyInterface().addPinToFloorplan(destFloorplan, closest.getPath(), (PinInstance)closest.getDbObject().getPinTemplate().getPinInstances().next(), net);
				}
			}
		}
        BundleMover bundleMover = null;
        netIndex = 0;
        int cnt = 0;
		for (APair<DevicePath, DbObject> thePair : getSelSet().getElements())
		{
			if (thePair.second instanceof PinInstance)
			{
				if (!PlaceableItemUI.getIncludeNonIOPins())
				{
					APair<Boolean, List<Personality>> validAndPersonalityList = 
					PersonalityMap.getPersonalityList(((PinInstance) thePair.second).getPinTemplate(), thePair.first);
					boolean isIOPin = false;

					List<Personality> pinPerList = validAndPersonalityList.second;
					if(getMovingFloorplan().getIncludeNoneInIOPersonalityList() && (pinPerList == null || pinPerList.isEmpty()))
						isIOPin = true;
					else
					{
	                    for (Personality personality : pinPerList)
	                    {
	    					if(getMovingFloorplan().getIOPersonalities().contains(personality))
	    						isIOPin = true;
	                    }
					}
					if(!isIOPin)
						continue;
				}
                APoint2D curLoc = getDesignLocation(thePair.first, thePair.second);
                PinInstance pin = (PinInstance) thePair.second;

                HierInst<PinInstance> closest = pin.getClosestInst(thePair.first, curLoc, null, (long) snapDist);

				if (closest != null && closest.first != null)
				{
					if(pin.getPinTemplate().getSubstrate() != closest.getDbObject().getPinTemplate().getSubstrate())
						continue;
					DevicePath newAbsDevicePath = closest.getPath();
					DevicePath originalAbsDevicePath = thePair.first;

					Device originalDevice = originalAbsDevicePath.getLast();
					// A path ending at a template has no device, so any instance of that template
					// stands in.
					if(originalDevice == null)
					{
						DeviceTemplate dt = originalAbsDevicePath.getDeviceTemplate();
						originalDevice = dt.getAnInstance();
					}
					PinTemplate originalPinTemplate = ((PinInstance)thePair.second).getPinTemplate();
					PinInstance originalPinInstance = originalDevice.getPin(originalPinTemplate);

					Device newDevice = newAbsDevicePath.getLast();
					if(newDevice == null)
					{
						DeviceTemplate dt = newAbsDevicePath.getDeviceTemplate();
						newDevice = dt.getAnInstance();
					}
					PinTemplate newPinTemplate = ((PinInstance)closest.getDbObject()).getPinTemplate();
					PinInstance newPinInstance = newDevice.getPin(newPinTemplate);
					// The bundle move starts on the first match and is ended only if it was
					// started.
					if(cnt == 0)
					{
						bundleMover = new BundleMover();
						bundleMover.startBundleMove();
					}
					cnt++;
					bundleMover.moveBundlePin(originalAbsDevicePath, originalPinInstance, closest.getPath(), newPinInstance);
				}
			}
		}
		if(cnt > 0)
		{
			bundleMover.endBundleMove();
		}

        OrbitApp.getApp().refreshCurrentView(false);   
        return true;
	}//end placeFloorplanPins

	static Floorplan mMovingFloorplan = null;  
    public static void setMovingFloorplan(Db db, String keyStr)
    {
    	mMovingFloorplan = (Floorplan)db.getByKeyStr(Floorplan.class, keyStr);
    }
    
    static void setMovingFloorplan(Floorplan fp)
    {
    	mMovingFloorplan = fp;
    }
    
    static Floorplan getMovingFloorplan()
    {
    	return mMovingFloorplan;
    }
    
	/**
	 * The MoveFloorplanAdapter is responsible for movement and rendering of floorplans
	 * and the selset of PinInstances under it.
	 *
	 */
	public static class MoveFloorplanAdapter implements MovingSetListener
	{
		// max distance between pin centers allowed for its closest pins
		static long mSnapDist = 0;

		public String validToMove(MovingSet movingSet, String objectType)
		{
			return null;
		}

		public APoint2D chooseOrigin(MovingSet movingSet, APoint2D cursorLoc)
		{
			mSnapDist = movingSet.maxObjectSize() / 4; // this will give OK results
			
			return null;
		}

		public boolean drawBackground(MovingSet movingSet, Graphics2D g, Rectangle bounds, DesignView2D view)
		{
			return true;
		}

		public boolean drawDbObject(MovingSet movingSet, DevicePath devPath, DbObject dbo, DefaultViewDrawer viewDrawer, Graphics2D g)
		{
			movingSet.drawDbObjectFloorplan(devPath, dbo, viewDrawer, g);
			return true;
		}

		public boolean isValidLoc(MovingSet movingSet)
		{
			boolean validLoc = movingSet.validPinsAtLoc(mSnapDist, false, PlaceableItemUI.getOverwriteExistingFloorplan(), PlaceableItemUI.getRequirePersonalityMatch(), PlaceableItemUI.getRestrictToParent(), null);
            PlaceableItemUI.DoFloorplan.setValidLoc(validLoc);
			return validLoc;
		}

		/**
		 * Moving set wants to know how to adjust a 'valid' location so that it is
		 * properly positioned relative to this adaptor.
		 */
		public APoint2D adjustLoc(MovingSet movingSet, APoint2D prevValidLoc)
		{
			return movingSet.mCursorLoc.copy();
		}

		public float bestRot(MovingSet movingSet)
		{
			return 0;
		}


		public boolean place(MovingSet movingSet, boolean allowHierarchyChange, boolean smartAlign)
		{
			boolean ans = movingSet.placeFloorplanPins(allowHierarchyChange, smartAlign);
			
			// The set is cleared after placement whether or not it succeeded.
			movingSet.clearSelSet();
			return ans;
		}

		public boolean drawDynamicConnections()
		{
			return false;
		}// end drawDynamicConnections

        @Override
        public int getPriority()
        {
            return 0;
        }
	}// end MoveFloorplanAdapter

    /**
     * Static and shared by every moving set. addMovingListener puts the newest listener first,
     * which is the order the unsorted fire methods use.
     */
    protected static LinkedList<MovingSetListener> sMovePOListeners = new LinkedList<MovingSetListener>();
    
    public static void addMovingListener(MovingSetListener l)
    {
        sMovePOListeners.addFirst(l);
    }
    public static void addMovingListener(MovingSetListener l, boolean last)
    {
        if(last){
            
            sMovePOListeners.addLast(l);
        }
        else {
            
            sMovePOListeners.addFirst(l);
        }
    }
    
    public static boolean removeMovingListener(MovingSetListener l)
    {
        return sMovePOListeners.remove(l);
    }
    
    public static String fireValidToMove(MovingSet movingSet, String objectType)
    {
        for (MovingSetListener l : sMovePOListeners)
        {
            String ans = l.validToMove(movingSet, objectType);
            // The first listener reporting an error decides the result; null means every listener
            // allowed the move.
            if(ans != null){
                return ans;
            }
        }
        return null;
    }//end fireValidToMove
    
    public static APoint2D fireChooseOrigin(MovingSet movingSet, APoint2D cursorLoc)
    {
        // The shared static list is sorted in place by ascending priority before origins are asked
        // for. The sort is stable, so listeners of equal priority keep their insertion order. The
        // new order also stays in effect for the fire methods that do not sort.
        Collections.sort(sMovePOListeners, new MovingSetListenerSorter());
        for (MovingSetListener l : sMovePOListeners)
        {
            APoint2D ans = l.chooseOrigin(movingSet, cursorLoc);
            if (ans != null)
            {
                return ans;
            }
        }
        return null;
    }//end fireChooseOrigin
    
    public static void fireDrawDbObject(MovingSet movingSet, DevicePath devPath, DbObject dbo, DefaultViewDrawer viewDrawer, Graphics2D g)
    {
        for (MovingSetListener l : sMovePOListeners)
        {
            // The first listener that returns true has drawn the object, and later listeners are
            // skipped.
            if (l.drawDbObject(movingSet, devPath, dbo, viewDrawer, g))
            {
                return;
            }
        }
    }//end fireDrawDbObject
    
    public static void fireDrawBackground(MovingSet movingSet, Graphics2D g, Rectangle bounds, DesignView2D view)
    {
        for (MovingSetListener l : sMovePOListeners)
        {
            if (l.drawBackground(movingSet, g, bounds, view))
            {
                return;
            }
        }
    }//end fireDrawBackground
    
    public static boolean fireDrawDynamicConnections()
    {
        for (MovingSetListener l : sMovePOListeners)
        {
            boolean ans = l.drawDynamicConnections();
            if (ans == false)
            {
                return ans;
            }
        }
        return false;
    }
    
    public static boolean fireIsValidLoc(MovingSet movingSet)
    {
        boolean state = true;
        for (MovingSetListener l : sMovePOListeners)
        {
            // Uses the non-short-circuit &= so every listener's isValidLoc runs even after one has
            // failed. The copy-personality and floorplan adapters update UI validity state inside
            // isValidLoc, so each must be called on every cursor move.
            state &= l.isValidLoc(movingSet);
        }
        return state;
    }//end fireIsValidLoc
    
    public static APoint2D fireAdjustLoc(MovingSet movingSet, APoint2D prevValidLoc)
    {
        // A null previous location means "start from the current cursor".
        if(prevValidLoc == null){
            prevValidLoc = movingSet.mCursorLoc.copy();
        }
        // mCursorLoc is replaced by the caller's point before the chain runs, so listeners that
        // read movingSet.mCursorLoc see the unadjusted location.
        movingSet.mCursorLoc = prevValidLoc;
        Collections.sort(sMovePOListeners, new MovingSetListenerSorter());
        for (MovingSetListener l : sMovePOListeners)
        {
            // Each adjustLoc receives the location left by the previous listener, so adjustments
            // chain in priority order. An adapter that returns mCursorLoc.copy() keeps whatever
            // the earlier listeners chose.
            movingSet.mCursorLoc = l.adjustLoc(movingSet, movingSet.mCursorLoc);
        }
        return movingSet.mCursorLoc;
    }//end fireAdjustLoc
    
    public static float fireBestRot(MovingSet movingSet)
    {
        for (MovingSetListener l : sMovePOListeners)
        {
            float rotate = l.bestRot(movingSet);
            // Zero means "no preference", so the first nonzero rotation wins. A listener cannot
            // force 0 over a later listener's choice.
            if (rotate != 0)
            {
                return rotate;
            }
        }
        return 0;
    }//end fireBestRot
    
    public static void firePlace(MovingSet movingSet, boolean allowHierarchyChange, boolean smartAlign)
    {
        for (MovingSetListener l : sMovePOListeners)
        {
            // Placement stops at the first listener that returns true. Adapters return true even
            // after rejecting an invalid location, so that later listeners do not place as well.
            if (l.place(movingSet, allowHierarchyChange, smartAlign))
            {
                return;
            }
        }
    }//end firePlace
    
    // Creating a single static instance 
    static MoveInsideParentAdapter restrictAdaptor = null;
    public static void restrictMovementInsideParent(){
        // Added last, so among listeners of equal priority it adjusts after the others.
        addMovingListener(restrictAdaptor = new MoveInsideParentAdapter(), true);
    }//end restrictMovementInsideParent

    // Creating a single static instance for orthogonal restriction
    static MoveOrthogonalAdapter orthogonalAdaptor = null;
    public static void restrictOrthogonalMovement(){
        addMovingListener(orthogonalAdaptor = new MoveOrthogonalAdapter());
    }//end restrictOrthogonalMovement

    public static void removeRestrictOrthogonalMovement(){
        if(orthogonalAdaptor != null){
            removeMovingListener(orthogonalAdaptor);
        }
        // also remove any other instances of this adapter type
        for (MovingSetListener l : AUtil.linkedList(sMovePOListeners))
        {
            if (l instanceof MoveOrthogonalAdapter)
            {
                sMovePOListeners.remove(l);
            }
        }
        orthogonalAdaptor = null;
    }//end removeRestrictOrthogonalMovement

    public static void removeRestrictMovementInsideParent(){
        if(restrictAdaptor != null){
            removeMovingListener(restrictAdaptor);
        }
        // also remove any other instances of this adapter type
        for (MovingSetListener l : AUtil.linkedList(sMovePOListeners))
        {
            if (l instanceof MoveInsideParentAdapter)
            {
                sMovePOListeners.remove(l);
            }
        }
        restrictAdaptor = null;
    }

    static MoveAuxiliaryAdapter auxiliaryAdapter = null;
    public static void setAxuiliaryLine(boolean enable){
        if(auxiliaryAdapter == null){
            auxiliaryAdapter = new MoveAuxiliaryAdapter();
        }
        if(enable)
        {
            // The same instance is reused. Enabling twice adds it twice, and one disable removes
            // only one occurrence.
            addMovingListener(auxiliaryAdapter);
        }
        else {
            
            removeMovingListener(auxiliaryAdapter);
        }
    }// end setAxuiliaryLine
	
	public static class MovingSetListenerSorter implements Comparator<MovingSetListener>{

        @Override
        public int compare(MovingSetListener a, MovingSetListener b)
        {
            // Lower priority sorts first. The subtraction requires priorities whose difference
            // fits in an int; all adapters in this file use 0.
            return a.getPriority() - b.getPriority();
        }

    }//end MovingSetListenerSorter

    // Creating a single static instance for snapping
    static MoveSnapAdapter snapAdapter = null;
    public static void addSnapAdapter(){
        addMovingListener(snapAdapter = new MoveSnapAdapter());
    }
    public static void removeSnapAdapter(){
        if(snapAdapter != null){
            removeMovingListener(snapAdapter);
        }
        // also remove any other instances of this adapter type
        for (MovingSetListener l : AUtil.linkedList(sMovePOListeners))
        {
            if (l instanceof MoveSnapAdapter)
            {
                sMovePOListeners.remove(l);
            }
        }
        snapAdapter = null;
    }

	
    static CopyPersonalityAdapter copyPersonalityAdaptor = null;

    public static void initCopyPersonalityAdapter(){
        addMovingListener(copyPersonalityAdaptor = new CopyPersonalityAdapter());
    }//end initCopyPersonalityAdapter

    /**
     * Removes the copy personality listener.
     */
    public static void stopCopyPersonalityAdapter(){
        // Only the recorded instance is removed, without sweeping other instances of this type.
        if(copyPersonalityAdaptor != null){
            removeMovingListener(copyPersonalityAdaptor);
        }
        copyPersonalityAdaptor = null;
    }//end stopCopyPersonalityAdapter
	


	static MoveFloorplanAdapter moveFloorplanAdaptor = null;

	public static void initMoveFloorplanAdapter(){
		addMovingListener(moveFloorplanAdaptor = new MoveFloorplanAdapter());
	}//end initMoveFloorplanAdapter

	/**
	 * Removes the move floorplan listener.
	 */
	public static void stopMoveFloorplanAdapter(){
		if(moveFloorplanAdaptor != null){
			removeMovingListener(moveFloorplanAdaptor);
		}
		moveFloorplanAdaptor = null;
	}//end calls

	public void setRotation(float pendingRot)
	{
		// Only sets the angle; call rotateAndMirror() to rebuild userRequestedTransform.
		mRotate = pendingRot;
	}

}//end class MovingSet
