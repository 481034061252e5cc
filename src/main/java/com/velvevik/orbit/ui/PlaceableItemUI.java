/*
 * Drives interactive moving, copying and placing of design objects in the 2D design view, keeping
 * all of its state in static fields shared by every call. A TypeInfo strategy, installed with
 * setThePOType, tells the shared code how to look objects up, filter and draw them, delete them,
 * cancel a move and fill the context menu; the nested Do* classes are those strategies, and their
 * Start methods switch the view into MovePlaceableItemMode. A move begins when
 * moveObjectInteractively, moveSelectedInteractively or moveFloorplanInteractively fills the
 * MovingSet and calls startMove. endDynamicMoveAt turns the mouse release into a command-processor
 * call of placeDynamicMoveAt, which places the set inside a database transaction. moveFinished
 * then either restarts the move for copy modes or restores the previous view mode. Menu actions
 * mostly go through Cp.exec command strings that call back into this class's static setters.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.Selection.SelSet;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Text;
import com.velvevik.acl.dbui.MovingSet;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.contact_sync.ContactObjectSyncEngine;
import com.velvevik.orbit.ui.PostPlaceActionRegistry.PostPlaceActionRegistryFunction;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode.ContextMenu;
import com.velvevik.orbit.ui.canvas_modes.MovePlaceableItemMode;
import com.velvevik.orbit.ui.canvas_views.DefaultViewDrawer;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.DesignView2D.MouseAction;
import com.velvevik.orbit.ui.core.DesignView2D.ViewMode;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public class PlaceableItemUI {
   /**
    * Active strategy for the current kind of object. It stays null until a Start or
    * StartWithoutObject installs one, and most methods below dereference it without checking, so a
    * strategy must be installed before a move is started.
    */
   private static TypeInfo thePOType = null;

   /**
    * The outgoing strategy's cleanup runs before it is replaced. This stops adapters that
    * DoPinPersonality and DoFloorplan register in their Start methods when another kind is
    * started.
    */
   static void setThePOType (TypeInfo newType) {
     if (thePOType != null)
        thePOType.cleanup ();
     thePOType = newType;
   }


   /**
    * World point where the move was grabbed. prepareSelectedObjectsForMove and
    * getPlaceableItemScreenBoundsAndOrigin read it; it stays null until setStartLoc or one of the
    * overloads taking coordinates runs.
    */
   static APoint2D mMoveStartLoc = null;
   static public void setStartLoc (long x, long y) {
     mMoveStartLoc = new APoint2D (x, y);
     }

   // DbClass used to get selection set...
   // pins -- uses regular classes, but filters for duplicate pins
   protected static DbClass mdbc = null;

   // if set to true, then will copy objects interactively
   static boolean mCopyMode = false;
   /**
    * Copy-first-time copies only on the initial startMove(true), while mCopyMode copies on every
    * start and restart of the move.
    */
   static boolean mCopyFirstTime = false;

   // Instance of the MovingSet which is used to store
   // all of the information for items that are moving.
   static MovingSet movingSet = null;

   /**
    * Device path shared by the moving objects, or null when they span several paths. DoDevice also
    * sets it to the clicked device, and DoDevice.isDynamicConnection reads it.
    */
   static DevicePath mDevicePath = null;
   static DevicePath mMovingDevicePath = null;

   /**
    * Set by startMove, so it is null until the first move starts; the rotate and mirror helpers
    * check for null for that reason.
    */
   static MovePlaceableItemMode movePlaceableItemMode = null;

   // This is the mode we should return to when we are done.
   static DesignView2D.ViewMode prevMode;


   // So contact sync uses will call this method to disable contact sync.
   private static boolean isVerifyContactSync = true;
   /**
    * placeDynamicMoveAt passes the negation of this flag to the sync engine's execute, so setting
    * it to false makes execute receive true.
    */
   public static void setIsVerifyContactSync (boolean b)
   {
      isVerifyContactSync = b;
   }


   /**
    * movingSet starts as null, so this or one of the move entry points must run before
    * getMovingSelectSet and the other accessors. The entry points also replace the set with a
    * fresh instance.
    */
   public static void init () {
      movingSet = new MovingSet (true);
   }

   static public DesignView2D.ViewMode getPrevMode() {
     return prevMode;
   }

   static public void setPrevMode (DesignView2D.ViewMode mode ) {
      prevMode = mode;
   }

   static public TypeInfo getThePOType() {
     return thePOType;
   }

   static public SelSet getMovingSelectSet () {
     return movingSet.getSelSet ();
   }

   static public MovingSet getMovingSet () {
     return movingSet;
   }

   static public void setCopyMode (boolean flag) {
      mCopyMode = flag;
   }

   static public boolean getCopyMode () {
      return mCopyMode;
   }

   static public void setCopyFirstTime (boolean flag) {
      mCopyFirstTime = flag;
   }

   static public boolean getCopyFirstTime () {
      return mCopyFirstTime;
   }

   /**
    * fireValidToMove returns a message when the objects may not be moved for the strategy's type
    * name, and null otherwise. A refusal is logged as a warning; on success, mDevicePath is
    * refreshed to the single shared device path, or to null.
    */
   public static boolean verifyObjectListOkToMove() {

     String ans = MovingSet.fireValidToMove (movingSet, thePOType.getType ());
     if (ans != null) {
       ALog.logWarn (ans);
       return false;
     }
     else {
       mDevicePath = movingSet.getSelSet ().getDevicePathIfOnlyOne ();
       return true;
     }
   }

   /**
    * Dynamic connections are cleared before copying. mDevicePath is then reset to whatever path
    * copyAllObjects returns for the copies, so later path checks look at the copies and not the
    * originals.
    */
   public static void copyAllObjects() {

      if (movePlaceableItemMode != null) {
	 movePlaceableItemMode.clearDynConnections();
      }

      mDevicePath = movingSet.copyAllObjects();
   }

   /**
    * When the set holds copies made for this move and deleteObjects is true, each copy is removed
    * through deleteFromDb, which maps it through the strategy first. The copy flag is reset in
    * either case, and the view's moving set is cleared afterwards.
    */
   static public void clearSelSet (boolean deleteObjects) {
     if (movingSet.getObjectsAreCopy()) {
       if (deleteObjects) {
	 for (DbObject d : movingSet.getSelSet ().getDbObjects ()) {
	   deleteFromDb (d);
	 }
       }
       movingSet.setObjectsAreCopy(false);
     }

     movingSet.clearSelSet ();
     DesignView2D view = (DesignView2D) OrbitIO.getCurView ();
     if (view != null) view.setBeingMoved (null);
   }

   /**
    * firstMove is true from the interactive entry points and false when moveFinished restarts a
    * copy move. The steps run in a fixed order: enter move mode, configure it, copy if needed,
    * validate, initialize the set, then build the cursor image. Validation has to see the copies,
    * and initialization must not run on a refused set.
    */
   public static void startMove (boolean firstMove) {

     ViewMode vm;
     DesignView2D v = (DesignView2D) OrbitIO.getCurView ();

     // The current view is dereferenced without a null check, so this assumes a design view is
     // open.
     vm = v.getMode("MovePlaceableItemMode");

     // The mode is only switched when needed, so a copy restart keeps the installed mode. Unlike
     // prepareBeforeStart, prevMode is not saved here.
     if (!(v.getCurMode() instanceof MovePlaceableItemMode))
       v.setMode(vm);

     movePlaceableItemMode = (MovePlaceableItemMode) vm;
     // The second argument is false only on a restart in copy-first-time mode. For example,
     // firstMove=false with copyFirstTime=true gives false || false, which is false.
     movePlaceableItemMode.setPlaceableItemMode(thePOType, firstMove|| !getCopyFirstTime());

     // The copy goes through Cp.exec rather than a direct call. For copy=false and
     // copyFirstTimeOnly=true, the first startMove(true) copies, while the restart from
     // moveFinished, startMove(false), does not.
     if (getCopyMode () || (firstMove && getCopyFirstTime())) {
       Cp.exec (false, "com.velvevik.orbit.ui.PlaceableItemUI.copyAllObjects();");
     }

     // On refusal, the view returns to prevMode and the method stops, leaving the set
     // uninitialized and the view's moving set unchanged.
     if (!verifyObjectListOkToMove ()) {
       v.setMode (prevMode);
       return;
     }

     movingSet.initialize ();

     assert movePlaceableItemMode != null;

     // Reset moving object parameters
     if (movePlaceableItemMode != null) {
       movePlaceableItemMode.setItemOnCursor (true);
       movePlaceableItemMode.createCursorContentsImage ();

       ALog.logInfo("Beginning dynamic %s of %s(s).",
                  ((getCopyMode() || getCopyFirstTime())?"copy":"move"),
                  thePOType.getType().toLowerCase()
                  );

       // A restart refreshes the cursor image: through a zero-degree dynRotate in copy-first-time
       // mode, and through refreshImage otherwise. The first move relies on
       // createCursorContentsImage alone.
       if (getCopyFirstTime() && !firstMove) {
         movePlaceableItemMode.dynRotate(0);
       }
       else if (!firstMove) {
	 movePlaceableItemMode.refreshImage();
       }

       movePlaceableItemMode.repaintView();
     }

     // Marking the set as being moved lets the view know what is in flight; clearSelSet and
     // moveFinished reset this to null.
     v.setBeingMoved (movingSet);
   }



   /**
    * Works out where the moving items sit on screen and where the grab origin falls inside that
    * rectangle, clipped to the canvas size. As side effects, it applies pending rotation and
    * mirroring to the set and stores the origin back as the set's start location. If the set has
    * no bounding box, it returns an empty BoundsAndOrigin.
    */
   public static BoundsAndOrigin getPlaceableItemScreenBoundsAndOrigin(DesignView2D view) {
      BoundsAndOrigin ans = new BoundsAndOrigin();

      APoint2D placeableItemWorldOrigin = movingSet.getLoc (mMoveStartLoc);
      movingSet.rotateAndMirror();
      ARect placeableItemWorldBounds = movingSet.getBB();
      if (placeableItemWorldBounds == null) {
	 return ans;
      }
      java.awt.Point deviceImageOrigin = new java.awt.Point();

      // Transform boundingRect
      DesignCanvas2D canvas = view.getCanvas();
      DesignCanvas2D.XForm xform = canvas.getXForm();
      java.awt.Rectangle placeableItemScreenBounds = xform.getScreenRect(placeableItemWorldBounds);

      // Offset from the lower-left corner of the world bounds to the origin. For example, an
      // origin at (150,120) with the lower-left corner at (100,100) gives wdx=50 and wdy=20, which
      // are then scaled to pixels.
      long wdx = placeableItemWorldOrigin.getX() - placeableItemWorldBounds.getLL().getX();
      long wdy = placeableItemWorldOrigin.getY() - placeableItemWorldBounds.getLL().getY();
      int sdx = xform.getScreenLength(wdx);
      int sdy = xform.getScreenLength(wdy);

      // Adjust for y coordinate
      java.awt.Point p = new java.awt.Point(sdx, placeableItemScreenBounds.height - sdy);
      deviceImageOrigin.setLocation(p);

      // This deals with some border issues.
      java.awt.Rectangle clip = canvas.getBounds();
      // Bounds wider than the canvas are cut down to the canvas width. If the origin falls in the
      // removed part, the origin and the rectangle shift together. For example, width 500, canvas
      // 400 and origin x 450 give clipX=100 and an offset of 100+50=150, so the origin x becomes
      // 300 and the width becomes 400.
      if (placeableItemScreenBounds.width > clip.width) {
	 int clipX = placeableItemScreenBounds.width - clip.width;
	 if (deviceImageOrigin.x > placeableItemScreenBounds.width-clipX) {
	    int originOffset = clipX + Math.max(0,placeableItemScreenBounds.width-deviceImageOrigin.x);
	    deviceImageOrigin.x -= originOffset;
	    placeableItemScreenBounds.x += originOffset;
	 }
	 placeableItemScreenBounds.width -= clipX;
      }

      // Same clipping as above for height, with the y origin measured from the top.
      if (placeableItemScreenBounds.height > clip.height) {
	 int clipY = placeableItemScreenBounds.height - clip.height;
	 if (deviceImageOrigin.y > placeableItemScreenBounds.height-clipY) {
	    int orginOffset = clipY + Math.max(0,placeableItemScreenBounds.height-deviceImageOrigin.y);
	    deviceImageOrigin.y -= orginOffset;
	    placeableItemScreenBounds.y += orginOffset;
	 }
	 placeableItemScreenBounds.height -= clipY;
      }

      // A rectangle clipped to nothing or below is forced to 1x1 pixel, so callers never receive a
      // zero or negative size.
      if (placeableItemScreenBounds.width <= 0 || placeableItemScreenBounds.height <= 0) {
	 placeableItemScreenBounds.width = 1;
	 placeableItemScreenBounds.height = 1;
      }

      ans.setWorldBounds(placeableItemWorldBounds);
      ans.setOrigin(deviceImageOrigin);
      movingSet.setStartLoc (placeableItemWorldOrigin.getX(), placeableItemWorldOrigin.getY());

      ans.setScreenBounds(placeableItemScreenBounds);

      return ans;
   }


   /**
    * Renders the moving set into an off-screen ABGR image 10 pixels larger in each direction,
    * drawn with a 5-pixel margin. Returns null when there are no screen bounds or the transform
    * has no screen.
    */
   public static BufferedImage getImage(DesignView2D view, DefaultViewDrawer viewDrawer, BoundsAndOrigin boundsAndOrigin) {
      // Transform boundingRect
      DesignCanvas2D canvas = view.getCanvas();
      java.awt.Rectangle deviceIOScreenBounds = boundsAndOrigin.getScreenBounds();

      if (deviceIOScreenBounds == null || canvas.getXForm().getScreen() == null) {
	 return null;
      }

      int ansWidth = deviceIOScreenBounds.width + 10;
      int ansHeight = deviceIOScreenBounds.height + 10;

      int ansType = BufferedImage.TYPE_4BYTE_ABGR;
      BufferedImage ans = new BufferedImage(ansWidth, ansHeight, ansType);
      Graphics2D g = (Graphics2D) ans.getGraphics();
      //draw into the new BufferedImage
      g.translate(5,5); // so the device doesn't touch the sides
      // Save the current transform
      DesignCanvas2D.XForm oldXForm = canvas.copyXForm(canvas.getXForm());
      // Default place xform
      ARect drawWorldBounds = canvas.getXForm().getWorldRect(deviceIOScreenBounds);
      canvas.getXForm().setWorld(drawWorldBounds);
      Rectangle drawScreenBounds = new Rectangle(0, 0, deviceIOScreenBounds.width, deviceIOScreenBounds.height);
      canvas.getXForm().setScreen(drawScreenBounds);

      movingSet.draw(viewDrawer, g);
      // Restore the Translate Matrix
      canvas.setXForm(oldXForm);
      g.dispose();

      return ans;
   }

   /**
    * Runs as one "Place At" transaction. Holding Shift inverts the ChangeHeirarchyDuringMove user
    * preference; for example, the preference false with Shift down allows hierarchy changes. After
    * the transaction closes, the view is refreshed and moveFinished(false) either restarts a copy
    * move or ends the move.
    */
   static public void placeDynamicMoveAt (long x, long y, float pendingRot, boolean pendingMirrorX, boolean pendingMirrorY, boolean isShiftDown) {
     Settings prefs = Settings.getSettings ("UserPreferences");
     APoint2D worldPoint = new APoint2D (x,y);
     boolean allowHierarchyChange = (Boolean) prefs.getSetting ("ChangeHeirarchyDuringMove", false);

     if (isShiftDown) {
       allowHierarchyChange = !allowHierarchyChange;
     }

     Db db = OrbitIO.getCurDb();
     try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction (db,"Place At")) {

       ContactObjectSyncEngine sync = new ContactObjectSyncEngine(db);
       // Each moving object is registered with the contact sync engine before the set is relocated
       // and placed, and the engine is executed only after firePlace.
       movingSet.getSelSet ().getDbObjects ().forEach (sync::addToSyncLoc);
       movingSet.setCurLoc (worldPoint);
       movingSet.rotateAndMirror();

       MovingSet.firePlace (movingSet, allowHierarchyChange, getSmartAlign());
       // Post-place actions run only for plain moves, never when either copy flag is set.
       if (!getCopyMode() && !getCopyFirstTime())
	 postPlaceActions(getMovingSet ());

       sync.execute (!isVerifyContactSync);
     }

     OrbitIO.getApp().refreshCurrentView(true);

     moveFinished (false);
   }

  /**
   * Registered functions run in the registry's iteration order. An exception from one stops the
   * rest and is logged as an error instead of being thrown to the caller.
   */
  public static void postPlaceActions(MovingSet movingSet) {
    try {
      for (PostPlaceActionRegistryFunction f : PostPlaceActionRegistry.getRegistry()) {
	f.postPlace(movingSet);
      }
    }
    catch (Exception e) {
      ALog.logError (e, "Error running postPlaceActions");
    }
  }


    /**
     * The mouse point is converted to world coordinates and placement is issued as a command
     * string. The L and F suffixes make the formatted numbers parse as long and float literals,
     * and the booleans are written as true or false.
     */
    static public void endDynamicMoveAt (DesignView2D view, MouseAction e, float pendingRot, boolean pendingMirrorX, boolean pendingMirrorY) {
	Point newLoc = new Point(e.getPoint ());

	APoint2D worldPoint = view.getCanvas ().getXForm ().getWorldPt (newLoc);

	Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.placeDynamicMoveAt(%dL, %dL, %fF, %s, %s, %s)", worldPoint.getX (), worldPoint.getY (),
		pendingRot, Boolean.toString(pendingMirrorX), Boolean.toString(pendingMirrorY), Boolean.toString(e.isShiftDown()));
    }

  static public float getBestRotation () {
    return MovingSet.fireBestRot (movingSet);
  }


   /**
    * The strategy decides what is actually deleted; for the pin kinds it is the PinInstance's
    * template. Objects that map to null or are no longer in a database are skipped.
    */
   public static void deleteFromDb (DbObject d) {
      DbObject dbo;

      dbo = thePOType.objectToManipulate (d);
      if (dbo != null && dbo.getDb () != null) dbo.deleteFromDb ();
   }




   /**
    * Refills the moving set from the current UI selection, restricted to mdbc, so deletion from
    * the current view acts on what the user selected. Each object is taken out of the UI selection
    * and queued with the sync engine; the engine runs before any object is deleted, so it still
    * sees every object in the database.
    */
   public static void deleteSelected() {
     Selection s;

     Design currentDesign = OrbitIO.getCurDesign ();
     s = currentDesign.getCurSelection ();

     // sync the selset with UI selection set to support delete via curview
     movingSet.getSelSet ().clear ();
     movingSet.setSelSet(s.getSelSet(mdbc));
     thePOType.removeDuplicateObjectIdentifiers ();

     // Copied into a separate list because the loops below change the selection while iterating.
     List<DbObject> deletedObjs = AUtil.arrayList(movingSet.getSelSet ().getDbObjects ());
     ContactObjectSyncEngine sync = new ContactObjectSyncEngine(OrbitIO.getCurDb());
     deletedObjs.forEach (obj -> {
       s.remove(obj);
       sync.addToSyncDelete(obj);
     });
     sync.execute ();
     deletedObjs.forEach (PlaceableItemUI::deleteFromDb);
   }


   /**
    * Loads the current selection of class mdbc, filtered by the strategy, into the moving set with
    * the grab point. It then labels the object type for the Edit->Objects commands and lets
    * ObjectCopyOrMoveUI prepare the objects. Finally the strategy may widen the drawing set; DoPin
    * adds attached objects.
    */
   private static void prepareSelectedObjectsForMove () {
     Design currentDesign = OrbitIO.getCurDesign ();
     Selection s = currentDesign.getCurSelection ();

     movingSet.setSelSet(
       thePOType.filterSelectSet(
         s.getSelSet(mdbc))
       ,mMoveStartLoc);


     //
     // The code below is to handle "move via" and "move device"
     // appearing in the "Edit->Objects" menu.
     if (mdbc.equals(OrbitIO.getCurDb().getDbClass(PinInstance.class))) {
        ObjectCopyOrMoveUI.setObjectTypeString("pin");
     }
     else if (mdbc.equals(OrbitIO.getCurDb().getDbClass(Device.class))) {
        ObjectCopyOrMoveUI.setObjectTypeString("device");
     }
     else {
        assert false : "Unkown DbObject type";
        ObjectCopyOrMoveUI.setObjectTypeString(null);
     }

     ObjectCopyOrMoveUI.prepareObjectsForMove(movingSet.getSelSet());
     SelSet drawingSet = thePOType.modifyDrawingSet(movingSet.getDynamicDrawingSet());
     movingSet.setDynamicDrawingSet(drawingSet);
   }

   public static void moveObjectInteractively (long x, long y, String devicePathStr, String objectKeyStr, boolean copy, boolean copyFirstTimeOnly) {
     setStartLoc (x,y);
     moveObjectInteractively (devicePathStr, objectKeyStr, copy, copyFirstTimeOnly);
   }

   /**
    * Looks the object up by key through the strategy and builds a fresh MovingSet whose
    * constructor flag is true only for Text. When a device's path ends with the device itself, the
    * parent path is used, so the set holds the device under its container's path.
    */
   public static void moveObjectInteractively (String devicePathStr, String objectKeyStr, boolean copy, boolean copyFirstTimeOnly) {
     setCopyMode (copy);
     setCopyFirstTime (copyFirstTimeOnly);

     DbObject object = thePOType.getFromKeyStr(objectKeyStr);
     boolean initMovingSet = object instanceof Text;

     movingSet = new MovingSet(initMovingSet);
     DevicePath devPath = DevicePath.fromString(object.getDb (), devicePathStr);

     if (object instanceof Device) {
       if (devPath.getLast () == object)
	 devPath = devPath.getParent ();
     }

     movingSet.getSelSet ().add (devPath, object);

     startMove (true);
   }


   public static void moveSelectedInteractively (long startX, long startY, boolean copy, boolean copyFirstTimeOnly) {
     setStartLoc (startX, startY);
     moveSelectedInteractively (copy, copyFirstTimeOnly);
   }


   /**
    * Selections spanning several device paths are refused with an error unless the strategy allows
    * them. Among the shown strategies, only DoPinPersonality and DoFloorplan allow them.
    */
   public static void moveSelectedInteractively (boolean copy, boolean copyFirstTimeOnly) {
     setCopyMode (copy);
     setCopyFirstTime (copyFirstTimeOnly);

     // Must be called before calling getDynamicDrawingSet
     prepareSelectedObjectsForMove();

     if (movingSet.getSelSet ().getDevicePathIfOnlyOne () == null &&
         !thePOType.allowMovesFromMultipleDevicePaths () ) {
        ALog.logError ("Cannot move items from multiple device paths at the same time. Please change your selection.");
        return ;
     }

     startMove (true);
   }




   /**
    * Builds two sets. One holds everything that moves: the floorplan plus the instantiated pins
    * found under each floorplan pin's device path. The other holds just the floorplan, used for
    * the dynamic drawing. Both copy flags are cleared before starting, and copy-first-time is
    * cleared again once startMove returns.
    */
   public static void moveFloorplanInteractively (Db db, String floorplanStr, String pathStr) {
      movingSet = new MovingSet (false);

      DevicePath devPath = DevicePath.fromString(db, pathStr);

      Floorplan floorplan = (Floorplan)db.getByKeyStr(Floorplan.class, floorplanStr);

      MovingSet.setMovingFloorplan(db, floorplanStr);

      setCopyMode (false);
      setCopyFirstTime (false);

      SelSet objects = new SelSet();
      SelSet objectsToDraw = new SelSet();              // used for the dynamic draw of the floorplan
      objectsToDraw.add(devPath, floorplan);

      objects.add (devPath, floorplan);
      List<Net> pinsNets = new LinkedList<Net> ();

      for (FloorplanPin fpPin : floorplan.getAllDescendantPins ()) {
         // devPath is reassigned for each pin, so the path parsed from pathStr is used only for
         // the floorplan entries added above.
         devPath = fpPin.getDevicePath();
         // add all instantiated pins
         for (HierPin hierPin : fpPin.getPinTemplate().getHierarchicalInstances()) {
            // Only hierarchical instances whose path ends with the floorplan pin's device path are
            // moved. The debug log prints each accepted instance's path and object together with
            // that device path.
            if (devPath.isEndOf (hierPin.first)) {
               objects.add (hierPin.first, hierPin.second);
               ALog.logDebug ("%s %s, %s", hierPin.first, hierPin.second, devPath);
            }
         }

         // One substrate net is collected per floorplan pin, in pin order, and handed to the
         // moving set as its nets list.
         Net net = fpPin.getSubstrateNet();
         pinsNets.add (net);
      }

      movingSet.setSelSet(objects);
      movingSet.setNetsList(pinsNets);
      movingSet.setDynamicDrawingSet(objectsToDraw);


      // Must be called before calling startDynamicMove ();
      if (movingSet.getSelSet ().getDevicePathIfOnlyOne () == null &&
          !thePOType.allowMovesFromMultipleDevicePaths () ) {
         ALog.logError ("Cannot move items from multiple device paths at the same time. Change your selection to use this command.");
         return ;
      }

      startMove(true);
      setCopyFirstTime (false);
   }


   /**
    * Copies made for this move are deleted through a Cp call to clearSelSet(true). A plain move
    * only empties the set, leaving the objects where they were. The item is then removed from the
    * cursor if a move mode exists.
    */
   public static void moveCanceled () {

     if (getCopyMode () || getCopyFirstTime ())
       Cp.exec ("com.velvevik.orbit.ui.PlaceableItemUI.clearSelSet(true);");
     else
       getMovingSet ().clearSelSet ();

     // Remove Placeable Item from contents when cancelling moves
     if (movePlaceableItemMode != null)
       movePlaceableItemMode.removePlaceableItemFromCursor ();
   }


   /**
    * On cancel, control passes to the strategy, and every shown strategy's cancel ends in
    * moveCanceled. Otherwise, copy modes restart the move so the user can place another copy, and
    * plain moves hand the view back to prevMode.
    */
   public static void moveFinished (boolean cancel) {

     if (cancel) {
       thePOType.cancel ();
       return;
     }

     if (getCopyMode () || getCopyFirstTime()) {
       startMove (false);
     }

     else {
       DesignView2D v = (DesignView2D) OrbitIO.getCurView ();
       v.setBeingMoved (null);
       v.setMode(prevMode);

       // When the restored mode is itself a MovePlaceableItemMode, setMode alone does not clear
       // the cursor item, so the flag is reset explicitly.
       if (prevMode instanceof MovePlaceableItemMode)
	 movePlaceableItemMode.setItemOnCursor (false);
     }

   }


   /**
    * The object is resolved by key through the strategy and passed to its deleteUI. DoDevice shows
    * the delete dialog, DoPin deletes the pin template, and the other strategies do nothing.
    */
   static public void deleteObject (String devicePathStr, String objectKeyStr) {
     thePOType.deleteUI (thePOType.getFromKeyStr(objectKeyStr));
   }

   /**
    * Option flags read by the getters below and by the isSelected overrides of the checkbox menu
    * items, so each checkmark always reflects the current static value.
    */
   protected static boolean sOverwriteExistingFloorplanFlag = false;
   protected static boolean sSmartAlign = false;
   protected static boolean sKeepInsideParent = false;
   protected static boolean sRestrictOrthogonalMovement = false;
   protected static boolean sAuxiliaryLine = false;
   protected static boolean sUseAppropriateGrid = false;
   protected static boolean sOverwriteExistingPersonality = true;
   protected static boolean sRestrictToParent = false;
   protected static boolean sAllowMissingSlots = false;
   protected static boolean sIncludeNonIOPins = true;
   protected static boolean sRequirePersonalityMatch = false;


  static protected boolean getSmartAlign() { return sSmartAlign; }

  static protected void setSmartAlign(boolean enable) { sSmartAlign = enable; }

  /**
   * Defaults to keeping the item inside its parent. The default is only turned off for a Device
   * whose parent template has type GROUP; a device without a parent template, or any non-device,
   * keeps true.
   */
  public static void setKeepInsideParentInitialValue(String objectKeyStr) {
    boolean keepInsideParent = true;
    DbObject object = thePOType.getFromKeyStr(objectKeyStr);

    if (object instanceof Device) {
      Device d = (Device)object;
      DeviceTemplate parentT = d.getParent();
      if (parentT != null) {
	keepInsideParent = (parentT.getType() != DeviceTemplate.Type.GROUP);
      }
    }

    setKeepInsideParent(keepInsideParent);
  }
  /**
   * The flag is mirrored into MovingSet's static movement restriction, so it affects any move that
   * follows, not only the current one.
   */
  public static void setKeepInsideParent(boolean flag) {
    sKeepInsideParent = flag;

    if (flag) {
      MovingSet.restrictMovementInsideParent();
    }
    else {
      MovingSet.removeRestrictMovementInsideParent();
    }

  }

   /**
    * Same pattern as setKeepInsideParent: the static flag feeds the checkbox, and MovingSet
    * carries the actual restriction.
    */
   public static void setOrthogonalMovement(boolean flag) {
     sRestrictOrthogonalMovement = flag;

     if (flag)
       MovingSet.restrictOrthogonalMovement ();
     else
       MovingSet.removeRestrictOrthogonalMovement ();
   }

   public static void setAuxiliaryLine(boolean e) {
     sAuxiliaryLine = e;

     MovingSet.setAxuiliaryLine(e);
   }

   /**
    * Turning the flag on adds MovingSet's snap adapter, and turning it off removes it.
    */
   public static void setUseAppropriateGrid(boolean flag) {
     sUseAppropriateGrid = flag;

     if (flag)
       MovingSet.addSnapAdapter ();
     else
       MovingSet.removeSnapAdapter ();
   }

  public static boolean getOverwriteExisting() {
    return sOverwriteExistingPersonality;
  }

  public static void setOverwriteExistingPersonality(boolean flag) {
    sOverwriteExistingPersonality = flag;
  }

  public static boolean getOverwriteExistingFloorplan() {
    return sOverwriteExistingFloorplanFlag;
  }

  public static void setOverwriteExistingFloorplan(boolean enable) {
    sOverwriteExistingFloorplanFlag = enable;
  }


  public static boolean getAllowMissingSlots() { return sAllowMissingSlots; }
  public static boolean getIncludeNonIOPins() { return sIncludeNonIOPins; }
  public static boolean getRequirePersonalityMatch() { return sRequirePersonalityMatch; }
  /**
   * Unlike the other getters, this value lives per database in InterfaceTreeUI, and
   * setRestrictToParent writes it there too.
   */
  public static boolean getRestrictToParent() {
    return InterfaceTreeUI.getRestrictToParent(OrbitIO.getCurDb());
  }

  public static void setAllowMissingSlots(boolean flag) { sAllowMissingSlots = flag; }

  /**
   * Unlike the other setters, this rebuilds the cursor image and repaints, because the pins drawn
   * on the cursor depend on the flag. movePlaceableItemMode is dereferenced without a null check,
   * so a move mode must already have been started.
   */
  public static void includeNonIOPins(boolean flag) {
    sIncludeNonIOPins = flag;
    movePlaceableItemMode.setItemOnCursor (true);
    movePlaceableItemMode.createCursorContentsImage ();
    movePlaceableItemMode.repaintView();
  }

  public static void setRequirePersonalityMatch(boolean flag) { sRequirePersonalityMatch = flag; }

  public static void setRestrictToParent(boolean flag) {
    InterfaceTreeUI.setRestrictToParent(OrbitIO.getCurDb(), flag);
  }


  /**
   * Turns on both keep-inside-parent and appropriate-grid snapping together, updating the static
   * flags and MovingSet.
   */
  public static void initKeepInsideParent() {
    sKeepInsideParent = true;
    setUseAppropriateGrid(true);
    MovingSet.restrictMovementInsideParent();
    MovingSet.addSnapAdapter();
  }


   /**
    * Before the first startMove, this and the mirror and best-rotation helpers below do nothing,
    * because movePlaceableItemMode is still null.
    */
   public static void rotateOnCursor (float rotation) {
      if (movePlaceableItemMode != null)
         movePlaceableItemMode.dynRotate (rotation);
   }


  static public void dynMirror (boolean aboutX) {
    if (movePlaceableItemMode != null)
      movePlaceableItemMode.dynMirror(aboutX);
  }

  public static void mirrorAboutXAxis () {
     if (movePlaceableItemMode != null)
        movePlaceableItemMode.dynMirrorX ();
  }
   public static void mirrorAboutYAxis () {
     if (movePlaceableItemMode != null)
        movePlaceableItemMode.dynMirrorY ();
   }


   public static void dynRotateBest () {
      if (movePlaceableItemMode != null)
         movePlaceableItemMode.dynRotateBest ();
   }

   /**
    * Each checkbox item follows the same pattern: the action sends a Cp command with the negated
    * flag, and isSelected reads the static field directly. The checkmark therefore stays correct
    * even when the flag is changed by a command or script.
    */
   public static JCheckBoxMenuItem createMenuItemOverwriteExistingFloorplans() {
      JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
	 new AbstractAction("Overwrite existing floorplans", null) {
	       public void actionPerformed(ActionEvent e) {
		  Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setOverwriteExistingFloorplan(%b);", !sOverwriteExistingFloorplanFlag);
	       }
	    }
	 )
	 {
	    public boolean isSelected() {
	       return PlaceableItemUI.sOverwriteExistingFloorplanFlag;
	    }
	 };
      return menuItem;
   }

  /**
   * Unlike the other checkbox items, Smart Align flips its flag with a direct call instead of a Cp
   * command.
   */
  public static JCheckBoxMenuItem createMenuItemSmartAlign() {
      JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
	 new AbstractAction("Smart Align", OrbitIcons.ALIGN) {
	       public void actionPerformed(ActionEvent e) {
		 setSmartAlign(!PlaceableItemUI.sSmartAlign);
	       }
	    }
	 )
	 {
	    public boolean isSelected() {
	       return PlaceableItemUI.sSmartAlign;
	    }
	 };
      return menuItem;
  }

  public static JCheckBoxMenuItem createMenuItemKeepInsideParent() {
    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
       new AbstractAction("Keep inside parent", null) {
	     public void actionPerformed(ActionEvent e) {
               Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setKeepInsideParent(%b);", !sKeepInsideParent);
	     }
	  }
       )
      {
         public boolean isSelected() {
            return PlaceableItemUI.sKeepInsideParent;
         }
      };
    return menuItem;
  }

  public static JCheckBoxMenuItem createMenuItemRestrictOrthogonalMovement() {
    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
       new AbstractAction("Orthogonal Movements Only", null) {
	     public void actionPerformed(ActionEvent e) {
               Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setOrthogonalMovement(%b);", !sRestrictOrthogonalMovement);
	     }
	  }
       )
      {
         public boolean isSelected() {
            return PlaceableItemUI.sRestrictOrthogonalMovement;
         }
      };
    return menuItem;
  }

  public static JCheckBoxMenuItem createMenuItemAuxiliaryLine() {
    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
       new AbstractAction("Use Auxiliary Line", null) {
	     public void actionPerformed(ActionEvent e) {
               Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setAuxiliaryLine(%b);", !sAuxiliaryLine);
	     }
	  }
       )
      {
         public boolean isSelected() {
            return PlaceableItemUI.sAuxiliaryLine;
         }
      };
    return menuItem;
  }


  public static JCheckBoxMenuItem createMenuItemAppropriateGrid() {
    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
       new AbstractAction("Use Appropriate Grid", null) {
	     public void actionPerformed(ActionEvent e) {
               Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setUseAppropriateGrid(%b);", !sUseAppropriateGrid);
	     }
	  }
       )
      {
         public boolean isSelected() {
            return PlaceableItemUI.sUseAppropriateGrid;
         }
      };
    return menuItem;
  }

  public static JCheckBoxMenuItem createMenuItemOverwriteExistingPersonality() {
    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
       new AbstractAction("Overwrite existing personalities", null) {
	     public void actionPerformed(ActionEvent e) {
               Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setOverwriteExistingPersonality(%b);", !sOverwriteExistingPersonality);
	     }
	  }
       )
    {
      public boolean isSelected() {
	return PlaceableItemUI.sOverwriteExistingPersonality;
      }
    };
    return menuItem;
  }

  public static JCheckBoxMenuItem createMenuItemRestrictToParent() {
    JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
       new AbstractAction("Restrict to Parent", null) {
	     public void actionPerformed(ActionEvent e) {
               Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setRestrictToParent(%b);", !sRestrictToParent);
	     }
	  }
       )
      {
         public boolean isSelected() {
            return PlaceableItemUI.sRestrictToParent;
         }
      };
    return menuItem;
  }

  /**
   * The rotate, mirror and Done items are single static instances that appear in the context menu
   * arrays of several strategies.
   */
  protected static JMenuItem mRotate90 = new JMenuItem(new AbstractAction("Rotate 90 Clockwise",
									  OrbitIcons.ROTATE_90CW) {
      public void actionPerformed(ActionEvent evt) {
	Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.rotateOnCursor(90.0F);");
      }
    });

    protected static JMenuItem mRotate180 = new JMenuItem(new AbstractAction("Rotate 180",
  									     OrbitIcons.ROTATE_180) {
        public void actionPerformed(ActionEvent evt) {
	  Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.rotateOnCursor(180.0F);");
    }
  });

  /**
   * With 90 meaning clockwise in the first item, 270 degrees clockwise is the 90-degree
   * counterclockwise turn named by this item's label.
   */
  protected static JMenuItem mRotate270 = new JMenuItem(new AbstractAction("Rotate 90 Counterclockwise",
  									     OrbitIcons.ROTATE_90CCW) {
      public void actionPerformed(ActionEvent evt) {
	  Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.rotateOnCursor(270.0F);");
      }
  });

  protected static JMenuItem mBestRotate = new JMenuItem(new AbstractAction("Best Rotate") {
				public void actionPerformed(ActionEvent e) {
				    Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.dynRotateBest();");
				}
	   });

  /**
   * Done calls doneAction directly rather than through a Cp command.
   */
  protected static JMenuItem mStopDynamics = new JMenuItem(new AbstractAction("Done") {

					   public void actionPerformed(ActionEvent e) {
                                               doneAction();
					   }
				       });

  /**
   * The "and Flip" items go through dynMirror with a boolean axis, while the plain mirror items
   * below call the separate X and Y mirror methods of the mode.
   */
  protected static JMenuItem mMirrorAboutYAndFlip = new JMenuItem(new AbstractAction("Mirror About Y Axis and Flip",
										     OrbitIcons.FLIP_ABOUTY) {
      public void actionPerformed(ActionEvent evt) {
	Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.dynMirror(false);");
      }
    });
  protected static JMenuItem mMirrorAboutXAndFlip = new JMenuItem(new AbstractAction("Mirror About X Axis and Flip",
										     OrbitIcons.FLIP_ABOUTX) {
      public void actionPerformed(ActionEvent evt) {
	Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.dynMirror(true);");
      }
    });

  protected static JMenuItem mMirrorAboutY = new JMenuItem(new AbstractAction("Mirror About Y Axis",
										     OrbitIcons.FLIP_ABOUTY) {
      public void actionPerformed(ActionEvent evt) {
	Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.mirrorAboutYAxis();");
      }
    });

  protected static JMenuItem mMirrorAboutX = new JMenuItem(new AbstractAction("Mirror About X Axis",
										     OrbitIcons.FLIP_ABOUTX) {
      public void actionPerformed(ActionEvent evt) {
	Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.mirrorAboutXAxis();");
      }
    });


   public static JCheckBoxMenuItem createMenuItemAllowMissingSlots() {
     JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
        new AbstractAction("Allow Missing Slots", null) {
	      public void actionPerformed(ActionEvent e) {
		Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setAllowMissingSlots(%b);", !sAllowMissingSlots);
	      }
	    }
	) {
	public boolean isSelected() {
	  return PlaceableItemUI.sAllowMissingSlots;
        }
      };
    return menuItem;
   }

  public static JCheckBoxMenuItem createMenuItemIncludeNonIOPins() {
      JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
         new AbstractAction("Include Non-IO Pins", null) {
               public void actionPerformed(ActionEvent e) {
                  Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.includeNonIOPins(%b);",!sIncludeNonIOPins);
               }
         }
      ) {
         public boolean isSelected() {
            return PlaceableItemUI.sIncludeNonIOPins;
         }
      };
      return menuItem;
   }

  public static JCheckBoxMenuItem createMenuItemRequirePersonalityMatch() {
      JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
         new AbstractAction("Require Personality Match", null) {
               public void actionPerformed(ActionEvent e) {
                  Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setRequirePersonalityMatch(%b);", !sRequirePersonalityMatch);
               }
         }
      ) {
         public boolean isSelected() {
            return PlaceableItemUI.sRequirePersonalityMatch;
         }
      };
      return menuItem;
   }


  /**
   * Strategy contract for one kind of movable object; the shared static code calls it instead of
   * testing object types. Each implementation declares its own TYPE_NAME, which hides this
   * constant.
   */
  public interface TypeInfo {
    public String TYPE_NAME = "UNKOWN";

    public DbObject getFromKeyStr(String keyStr);
    public SelSet modifyDrawingSet(SelSet dynamicDrawingSet);
    public void cancel();
    public void cleanup();
    public boolean isOfType (DbObject obj);
    public void deleteUI(DbObject obj);
    public DbObject objectToManipulate (DbObject obj);
    public boolean isDynamicConnection(Connection c);
    public void startDynamicMoveAt(DesignView2D view, MouseAction e);
    public String getType();
    /**
     * @return true if we will allow moves of selected pins outside of a
     * single device path.
     */
    public boolean allowMovesFromMultipleDevicePaths();
    /**
     * Some objects are duplicated on every level in hierarchy (such as pins from
     * InterfaceModel ) so we need to filter those out from the selection set so
     * that it is in sync with the next Object Selection.
     *
     * See DoPin for example implemenation.
     */
    public void removeDuplicateObjectIdentifiers();

    /**
     * This method should add/remove items from the context menu. It should
     * place new items/separators as indicated in the mContextMenuItems
     * datamember.
     *
     * See DoPin for example implementation.
     */
    public void insertItemsInContextMenu(ContextMenu contextMenu);
    /**
     * @return the actions which should be placed on the current toolbar.
     * Actions which are null should be replaced with separators
     */
    public List<AbstractButton> getToolBarActions ();
    /**
     * @return the cursor to use when moving the items.
     */
    public Cursor getCursor();

    /**
     * This is used to filter a set of selected objects as needed
     * @param initSet the initial selection
     * @return a filtered selection set
     */
    public SelSet filterSelectSet(SelSet initSet);
  }

   // ------------------------------------------------------------------------
   public static class DoDevice implements TypeInfo {
     /**
      * Returned by getType and passed to fireValidToMove, as well as lower-cased into the
      * start-of-move log line.
      */
     public static final String TYPE_NAME = "Device";

     static TypeInfo me = null;

     public DbObject objectToManipulate (DbObject obj) { return obj; }
     public void cleanup() {     }
     public void removeDuplicateObjectIdentifiers () { }

     public String getType() { return TYPE_NAME; }

     public DbObject getFromKeyStr(String keyStr) {
       return OrbitIO.getCurDb ().getByKeyStr (Device.class, keyStr);
     }


     /**
      * Constructing a strategy overwrites the shared mdbc, which the selection helpers read. This
      * happens even before setThePOType installs the strategy.
      */
     public DoDevice() {
       mdbc = OrbitIO.getCurDb().getDbClass(Device.class);
       ObjectCopyOrMoveUI.setObjectTypeString("device");
     }

     /**
      * Saves and switches the view mode first, then installs the strategy. Installing also cleans
      * up whatever strategy was active before.
      */
     public static void Start() {
       prepareBeforeStart();

       TypeInfo me = new DoDevice();
       setThePOType (me);
     }


     public static void end() { endOfMode(); }

     /**
      * Skips prepareBeforeStart, installing the mode through MovePlaceableItemMode.install
      * instead. It asks that mode to start again after each placement.
      */
     public static void StartWithoutObject() {
       TypeInfo me = new DoDevice();
       setThePOType (me);

       DesignView2D view = (DesignView2D) OrbitIO.getCurView ();
       MovePlaceableItemMode vm = MovePlaceableItemMode.install (view, me);
       vm.setStartAgainAfterPlacing (true);
     }

     public boolean isOfType(DbObject o) {
       return o instanceof Device;
     }

     public void deleteUI(DbObject obj) {
       DeleteDeviceUI.showUI(OrbitIO.getMainWindow (), (Device) obj);
     }

     /**
      * A connection counts as dynamic when either endpoint's device path is contained in
      * mDevicePath. With no recorded path, nothing is dynamic.
      */
     public boolean isDynamicConnection (Connection c) {
       if (mDevicePath != null)
         return (mDevicePath.contains (c.getDPPA ().first) || mDevicePath.contains (c.getDPPB ().first));

       return false;
     }


     /**
      * Guessing the best device is used when Ctrl is held, or when the DevicePickGuessBestDevice
      * preference is on and Shift is not held. For example, with the preference on, Shift alone
      * disables guessing, while Ctrl always enables it. The picked device is then moved without
      * copying.
      */
     public void startDynamicMoveAt(DesignView2D view, MouseAction e) {
       Settings prefs = Settings.getSettings("UserPreferences");
       APoint2D worldPoint = view.getCanvas().getXForm().getWorldPt(e.getPoint());
       boolean defGuess = (Boolean) prefs.getSetting("DevicePickGuessBestDevice", false);
       boolean guess = e.isControlDown() ||
	  (defGuess && !e.isShiftDown());
       DevicePath clickedDPath = view.getDeviceAt(worldPoint,
	  "Select Device to Move", guess);

       mDevicePath = clickedDPath;

       moveObjectInteractively (mDevicePath.toString (), mDevicePath.getLast ().getKeyStr(), false, false);
     }


     /**
      * Null entries become separators in insertItemsInMenu. This array is an instance field, so
      * each new DoDevice creates fresh checkbox items.
      */
     protected AbstractButton[] mContextMenuItems = { mRotate90, mRotate270,
       mRotate180,
       mBestRotate, mStopDynamics, null,
       mMirrorAboutXAndFlip, mMirrorAboutYAndFlip, null,
       createMenuItemKeepInsideParent(), createMenuItemAppropriateGrid(),
       createMenuItemSmartAlign(), createMenuItemRestrictOrthogonalMovement (), createMenuItemAuxiliaryLine (), null
   };

    public void insertItemsInContextMenu(ContextMenu contextMenu) {
      insertItemsInMenu(contextMenu, mContextMenuItems);
    }


    public Cursor getCursor() {
      return UIUtil.createCursor(OrbitIcons.MOVE_DEVICE);
    }

    public boolean allowMovesFromMultipleDevicePaths () {
      return false;
    }

    public void cancel() { PlaceableItemUI.moveCanceled (); }

    public SelSet filterSelectSet(SelSet initSet) { return initSet; }

    public SelSet modifyDrawingSet(SelSet dynamicDrawingSet) { return dynamicDrawingSet; }

    public List<AbstractButton> getToolBarActions () {
        return AUtil.arrayList(mContextMenuItems);
     }
   }

   // ------------------------------------------------------------------------
   public static class DoPin implements TypeInfo {
     public static final String TYPE_NAME = "Pin";
     /**
      * The selection holds PinInstances but operations act on their PinTemplate, so the cast
      * assumes every object passed in is a PinInstance.
      */
     public DbObject objectToManipulate (DbObject obj) { return ((PinInstance) obj).getPinTemplate (); }
     public void cleanup() {     }

     /**
      * Several PinInstances can share one PinTemplate, so the set is reduced to one instance per
      * template before deletion acts on the templates.
      */
     public void removeDuplicateObjectIdentifiers () {
       PlaceableItemUI.movingSet.setSelSet (PinInstance.removePinsWithDuplicatePinTemplates (PlaceableItemUI.movingSet.getSelSet ()));
     }


     public String getType() { return TYPE_NAME; }

     public DbObject getFromKeyStr(String keyStr) {
       return OrbitIO.getCurDb ().getByKeyStr (PinTemplate.class, keyStr);
     }


     public DoPin() {
       mdbc = OrbitIO.getCurDb().getDbClass(PinInstance.class);
       ObjectCopyOrMoveUI.setObjectTypeString("pin");
     }

     public static void Start() {
       prepareBeforeStart();
       setThePOType(new DoPin());
     }


     public static void end() { endOfMode(); }

     public boolean isOfType(DbObject o) {
       return o instanceof PinInstance;
     }

     /**
      * The sync engine is created as the script variable _sync, which is unset before and after
      * use, so a leftover value is never reused. Contact sync runs before the pin template is
      * deleted, all in one transaction. A null argument only logs an error, and views are
      * refreshed after the transaction closes.
      */
     public void deleteUI(DbObject obj) {
       if (obj == null)
         ALog.logError ("No pins specified to delete.");
       else if (obj instanceof PinTemplate) {
         PinTemplate curPT = (PinTemplate) obj;

         try (DbTransaction trans = DbHistory.newDbTransaction (curPT.getDb (), "Delete pin...")) {
           Cp.exec ("unset(\"_sync\");");
           Cp.exec ("_sync = new com.velvevik.orbit.automation.contact_sync.ContactObjectSyncEngine(curDb());");
           Cp.exec ("_sync.addToSyncDelete(%s);", CpHelper.getObjCmdStr (curPT));
           Cp.exec ("_sync.execute()");
           Cp.exec ("unset(\"_sync\");");
           Cp.exec ("%s.deleteFromDb()", CpHelper.getObjCmdStr (curPT));
         }

         OrbitIO.refreshViewsOf (OrbitIO.getCurDb ());
       }
       else
         assert false;

     }

     public boolean isDynamicConnection (Connection c) {
       return false;
     }

     public void startDynamicMoveAt(DesignView2D view, MouseAction e) {

     }


   /**
    * Static, so this array and its checkbox items are created once, when the class is initialized,
    * and shared by every DoPin.
    */
   protected static AbstractButton[] mContextMenuItems = { mRotate90, mRotate180,
       mRotate270,
       mBestRotate, mStopDynamics, null,
       createMenuItemKeepInsideParent(), createMenuItemAppropriateGrid (), null
   };

    public void insertItemsInContextMenu(ContextMenu contextMenu) {
      insertItemsInMenu(contextMenu, mContextMenuItems);
    }

    public Cursor getCursor() {
      return UIUtil.createCursor(OrbitIcons.MOVE_VIA);
    }


    public boolean allowMovesFromMultipleDevicePaths () {
      return false;
    }

    public void cancel() { PlaceableItemUI.moveCanceled (); }

    /**
     * Reduces the selection to pins without duplicate vias before they enter the moving set.
     */
    public SelSet filterSelectSet(SelSet initSet) {
      return initSet.getPinsWithoutDuplicateVias ();
    }

    /**
     * Pins are drawn during the move together with the objects attached to them.
     */
    public SelSet modifyDrawingSet(SelSet dynamicDrawingSet) {
      return MovingSet.addAttachedToDrawingSet (dynamicDrawingSet);
    }

    public List<AbstractButton> getToolBarActions () {
      return  AUtil.arrayList(mContextMenuItems);
    }

   }

   // ------------------------------------------------------------------------
   public static class DoPinPersonality implements TypeInfo {
     public static final String TYPE_NAME = "Pin Personality";
     public DbObject objectToManipulate (DbObject obj) { return ((PinInstance) obj).getPinTemplate (); }
     public void cleanup() {
       MovingSet.stopCopyPersonalityAdapter ();
     }
     public void removeDuplicateObjectIdentifiers () {
       PlaceableItemUI.movingSet.setSelSet (PinInstance.removePinsWithDuplicatePinTemplates (PlaceableItemUI.movingSet.getSelSet ()));
     }


     public String getType() { return TYPE_NAME; }

     public DbObject getFromKeyStr(String keyStr) {
       return OrbitIO.getCurDb ().getByKeyStr (PinTemplate.class, keyStr);
     }


     /**
      * Unlike DoDevice and DoPin, this constructor sets mdbc but leaves the object type string
      * untouched.
      */
     public DoPinPersonality() {
       mdbc = OrbitIO.getCurDb().getDbClass(PinInstance.class);
     }

     /**
      * The moving-set monitor is switched off for this mode, and cancel switches it back on. The
      * two personality flags are re-applied through Cp so their MovingSet side is in place. The
      * copy adapter is started only after setThePOType has cleaned up the previous strategy's
      * adapters.
      */
     public static void Start() {
       prepareBeforeStart();
       OrbitIO.getMovingSetMonitor().setActive (false);
       Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setOverwriteExistingPersonality(%b);", sOverwriteExistingPersonality);
       Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setAllowMissingSlots(%b);", sAllowMissingSlots);
       setThePOType(new DoPinPersonality());
       MovingSet.initCopyPersonalityAdapter ();
     }


     public static void end() { endOfMode(); }

     public boolean isOfType(DbObject o) {
       return o instanceof PinInstance;
     }

     public void deleteUI(DbObject obj) { }

     public boolean isDynamicConnection (Connection c) {
       return false;
     }

     public void startDynamicMoveAt(DesignView2D view, MouseAction e) {

     }

   protected static AbstractButton[] mContextMenuItems = {
     mRotate90, mRotate180, mRotate270, mMirrorAboutX, mMirrorAboutY,
     createMenuItemOverwriteExistingPersonality(), createMenuItemAllowMissingSlots(), createMenuItemKeepInsideParent(),
     null, mStopDynamics, null};

    public void insertItemsInContextMenu(ContextMenu contextMenu) {
      insertItemsInMenu(contextMenu, mContextMenuItems);
    }

    /**
     * Built once, when the class is initialized; getCursor picks between them by mValidLoc.
     */
    static final Cursor validLocCursor = UIUtil.createCursor(OrbitIcons.PERSONALITY_PIN);
    static final Cursor invalidLocCursor = UIUtil.createCursor(OrbitIcons.BLOCKED_PERSONALITY_PIN);

    static boolean mValidLoc = true;
    /**
     * The cursor is updated only when validity actually changes, and it is taken from the
     * installed strategy's getCursor.
     */
    static public void setValidLoc(boolean flag) {
      if (mValidLoc != flag) {
	mValidLoc = flag;
	((DesignView2D) OrbitIO.getCurView ()).setCursor (thePOType.getCursor ());
      }
    }
    public Cursor getCursor() {
      if (mValidLoc)
	return validLocCursor;
      return invalidLocCursor;
    }

    public boolean allowMovesFromMultipleDevicePaths () {
      return true;
    }

    /**
     * Pin templates marked dynamic among the moving pins were created for this operation, so they
     * are deleted to restore the earlier database state. After that the usual cancel runs and the
     * monitor is reactivated.
     */
    public void cancel() {
      // If moving, remove from DB all new objects to restore the previous
      // DB state.
      for (DbObject object : movingSet.getSelSet ().getDbObjects ()) {
	if (object instanceof PinInstance) {
	  PinInstance pin = (PinInstance) object;
	  PinTemplate pinT = pin.getPinTemplate ();
	  if (pinT.getIsDynamic ()) {
            pinT.deleteFromDb ();
	  }
	}
      }

      PlaceableItemUI.moveCanceled ();
      OrbitIO.getMovingSetMonitor().setActive (true);
    }

    public SelSet filterSelectSet(SelSet initSet) {
      return initSet;
    }

    public SelSet modifyDrawingSet(SelSet dynamicDrawingSet) { return dynamicDrawingSet; }

    public List<AbstractButton> getToolBarActions () {
        return AUtil.arrayList(mContextMenuItems);
     }

   }

   // ------------------------------------------------------------------------
   public static class DoFloorplan implements TypeInfo {
     public static final String TYPE_NAME = "Floorplan";
     public DbObject objectToManipulate (DbObject obj) { return ((PinInstance) obj).getPinTemplate (); }
     public void cleanup() {
       MovingSet.stopMoveFloorplanAdapter ();
     }
     public void removeDuplicateObjectIdentifiers () {
       PlaceableItemUI.movingSet.setSelSet (PinInstance.removePinsWithDuplicatePinTemplates (PlaceableItemUI.movingSet.getSelSet ()));
     }


     public String getType() { return TYPE_NAME; }

     public DbObject getFromKeyStr(String keyStr) {
       return OrbitIO.getCurDb ().getByKeyStr (PinTemplate.class, keyStr);
     }


     public DoFloorplan() {
       mdbc = OrbitIO.getCurDb().getDbClass(PinInstance.class);
     }

     /**
      * The overwrite flag and the per-database restrict-to-parent setting are written back through
      * their setters before installing the strategy. The floorplan adapter starts only after the
      * previous strategy's cleanup.
      */
     public static void Start() {
       prepareBeforeStart();
       setOverwriteExistingFloorplan (sOverwriteExistingFloorplanFlag);
       setRestrictToParent (InterfaceTreeUI.getRestrictToParent (OrbitIO.getCurDb ()));
       setThePOType(new DoFloorplan());
       MovingSet.initMoveFloorplanAdapter ();
     }

     public static void end() { endOfMode(); }

     public boolean isOfType(DbObject o) {
       return o instanceof PinInstance;
     }

     public void deleteUI(DbObject obj) { }

     public boolean isDynamicConnection (Connection c) {
       return false;
     }


     public void startDynamicMoveAt(DesignView2D view, MouseAction e) {

     }

    protected static AbstractButton[] mContextMenuItems = {
       mRotate90, mRotate180, mRotate270, mMirrorAboutX, mMirrorAboutY, createMenuItemOverwriteExistingFloorplans (),
       createMenuItemIncludeNonIOPins(), createMenuItemRequirePersonalityMatch(), createMenuItemRestrictToParent(),
       null, mStopDynamics, null};


    public void insertItemsInContextMenu(ContextMenu contextMenu) {
      insertItemsInMenu(contextMenu, mContextMenuItems);
    }

    /**
     * Same valid and blocked cursor scheme as DoPinPersonality, using floorplan icons.
     */
    static final Cursor validLocCursor = UIUtil.createCursor(OrbitIcons.FLOORPLAN_HAPPY);
    static final Cursor invalidLocCursor = UIUtil.createCursor(OrbitIcons.FLOORPLAN_BLOCKED);

    static boolean mValidLoc = true;
    static public void setValidLoc(boolean flag) {
      if (mValidLoc != flag) {
	mValidLoc = flag;
	((DesignView2D) OrbitIO.getCurView ()).setCursor (thePOType.getCursor ());
      }
    }

    public Cursor getCursor() {
      if (mValidLoc)
	return validLocCursor;
      return invalidLocCursor;
    }

    public boolean allowMovesFromMultipleDevicePaths () {
      return true;
    }

    public void cancel() { PlaceableItemUI.moveCanceled (); }

    public SelSet filterSelectSet(SelSet initSet) {
      return initSet;
    }

    public SelSet modifyDrawingSet(SelSet dynamicDrawingSet) { return dynamicDrawingSet; }

    public List<AbstractButton> getToolBarActions () {
       return AUtil.arrayList (mContextMenuItems);
     }
   }

   // ------------------------------------------------------------------------
   public static class DoText implements TypeInfo {
     public static final String TYPE_NAME = "Text";

     static TypeInfo me = null;

     public DbObject objectToManipulate (DbObject obj) { return obj; }
     public void cleanup() {     }
     public void removeDuplicateObjectIdentifiers () { }

     public String getType() { return TYPE_NAME; }

     public DbObject getFromKeyStr(String keyStr) {
       return OrbitIO.getCurDb ().getByKeyStr (Text.class, keyStr);
     }


     public DoText() {
       mdbc = OrbitIO.getCurDb().getDbClass(Text.class);
       ObjectCopyOrMoveUI.setObjectTypeString("text");
     }

     public static void Start() {
       prepareBeforeStart();
       setThePOType(new DoText());
     }

     public static void end() { endOfMode(); }

     public boolean isOfType(DbObject o) {
       return o instanceof Text;
     }

     public void deleteUI(DbObject obj) { }

     public boolean isDynamicConnection (Connection c) {
       return false;
     }


     public void startDynamicMoveAt(DesignView2D view, MouseAction e) {

     }

   /**
    * Holds a single null, so the context menu only gains one separator.
    */
   protected AbstractButton[] mContextMenuItems = { null };

    public void insertItemsInContextMenu(ContextMenu contextMenu) {
      insertItemsInMenu(contextMenu, mContextMenuItems);
    }

    public Cursor getCursor() {
      return UIUtil.createCursor(OrbitIcons.MOVE_DEVICE);
    }


    public boolean allowMovesFromMultipleDevicePaths () {
      return false;
    }

    public void cancel() { PlaceableItemUI.moveCanceled (); }

    public SelSet filterSelectSet(SelSet initSet) {
      return initSet;
    }

    public SelSet modifyDrawingSet(SelSet dynamicDrawingSet) { return dynamicDrawingSet; }

    public List<AbstractButton> getToolBarActions () {
        return AUtil.arrayList (mContextMenuItems);
     }

   }


   /**
    * Only restores the previous mode; the moving set is left as it is.
    */
   static public void doneAction() {
       DesignView2D v = (DesignView2D) OrbitIO.getCurView ();
       v.setMode(getPrevMode());
   }

   /**
    * prevMode is saved only when the view is not already in move mode. Starting a second strategy
    * while moving therefore keeps the mode that was active before the first one. With no current
    * view, nothing happens.
    */
   private static void prepareBeforeStart() {
     ViewMode vm;

     DesignView2D v = (DesignView2D) OrbitIO.getCurView ();
     if (v == null) return;


     // If the current mode is not MovePlaceableItemMode then save the current mode and set the current mode to MovePlaceableItemMode
     vm = v.getMode("MovePlaceableItemMode");
     if (!(v.getCurMode() instanceof MovePlaceableItemMode)) {
       PlaceableItemUI.setPrevMode (v.getCurMode());
       v.setMode(vm);
     }
   }


   /**
    * Uninstalls the move mode only when it is the current mode; otherwise, and with no view,
    * nothing happens.
    */
   private static void endOfMode () {
     DesignView2D v = (DesignView2D) OrbitIO.getCurView ();
     if (v == null) return;

     if (v.getCurMode () instanceof MovePlaceableItemMode)
       v.getCurMode().uninstallMode ();
   }



  /**
   * Items are inserted at their array index, so they land at the top of the menu in array order,
   * ahead of the mode's own entries, and null entries become separators. Labels starting with
   * "Rotate " take their eighth character as the mnemonic, so "Rotate 90 Clockwise" gets '9' and
   * "Rotate 180" gets '1'. All other items get a mnemonic that is unique within the menu.
   */
  static public void insertItemsInMenu(ContextMenu contextMenu, AbstractButton[] contextMenuItems) {
    for (int i = 0; i < contextMenuItems.length; i++) {
      AbstractButton b = contextMenuItems[i];

      if (b == null) {
        contextMenu.insert(new JSeparator(), i);
      }
      else {
        contextMenu.insert(b, i);

         if (b.getText().startsWith ("Rotate "))
         b.setMnemonic(b.getText().charAt(7));
         else
         UIUtil.setUniqueMnemonic(contextMenu, b);
      }
    }
  }
}
