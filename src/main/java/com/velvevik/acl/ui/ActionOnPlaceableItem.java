/*
 * A Swing action that moves, copies or deletes devices and pins, either from a selection or for a
 * single object. Each constructor fixes the kind ("Device" or "Pin"), the ACTION and the target.
 * On each run, processData lazily derives the object set from the selection, then cpPerformed
 * reselects the stored selection if it is not the current one. MOVE and COPY then open the
 * ObjectCopyOrMoveUI dialog. Every other action sends formatted PlaceableItemUI calls to Cp.exec,
 * optionally prefixed by a start location. Both paths end by refreshing the 2D canvas.
 */
package com.velvevik.acl.ui;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.ObjectCopyOrMoveUI;
import com.velvevik.orbit.ui.PlaceableItemUI;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ActionOnPlaceableItem extends AbstractAction {

  /**
   * "Device" or "Pin"; it is formatted into the Do%s.Start() call and passed to the move dialog.
   */
  final String mType;
  final ACTION mAction;
  final DbObject mObj;
  /**
   * command names the PlaceableItemUI method that is formatted into the Cp.exec string; MOVE and
   * COPY have none because they go through the dialog instead.
   */
  public enum ACTION {
    MOVE_SEL_INT("moveSelectedInteractively"),
    MOVE_OBJ_INT("moveObjectInteractively"),
    MOVE(null), // UI only via ObjectCopyOrMoveUI
    COPY(null), // UI only via ObjectCopyOrMoveUI
    DELETE_SEL("deleteSelected"),
    DELETE_OBJ("deleteObject");
    private String command;
    private ACTION(String cmd) {
      command = cmd;
    }
    public String getCommand() {
      return command;
    }
  }

  /**
   * Tested with Boolean.TRUE.equals, so only true adds the location prefix.
   */
  Boolean mIncludeLoc = false;
  /**
   * Appended verbatim to the command. In the single-object path, isEmpty is called on it, so it
   * must not be null there.
   */
  String mArgs;

  DevicePath mDevicePath = null;
  /**
   * Set at construction for a single object, or filled by processData from the selection on the
   * first run and then reused on later runs.
   */
  Selection.SelSet mObjSet = null;

  //Supports Device and Pin Copy/Move on Graphic (Canvas) view,
  //PinTemplate* and PinInstance* Selection can be different
  Selection mSelection = null;
  DbClass mDbc;

  APoint2D mStartLoc = null;
    
  /**
   * The label shows the count, e.g. "Delete (3)". mObj stays null, so running it uses the
   * selection-based command form.
   */
  public ActionOnPlaceableItem(Selection selection, int count, String type, ACTION action, boolean includeLoc, String args, String userCommand) {
    super(String.format("%s (%d)",
        userCommand, count));

    mType = type;
    mAction = action;
    mIncludeLoc = includeLoc;
    mArgs = args;    
    mSelection = selection;
    mObj = null;
  }
    
  //Supports Device and Pin Copy/Move on Graphic (Canvas) view,
  //PinTemplate* and PinInstance* Selection can be different
  //Must call processData later before move object dialog show
  public ActionOnPlaceableItem(Selection s, DbClass dbc, ACTION copyOrMove, String userCommand) {
    // The label count comes from s.getCount(dbc). The type comes from dbc's Java class: Device
    // gives "Device", and PinTemplate or PinInstance gives "Pin".
    super(String.format("%s (%d)", userCommand, s.getCount(dbc)));

    assert (copyOrMove == ACTION.COPY || copyOrMove == ACTION.MOVE);

    if ( dbc.getJavaClass()==Device.class ) {
      mType = "Device";
    }
    else if ( dbc.getJavaClass()== PinTemplate.class
        || dbc.getJavaClass()== PinInstance.class ) {
      mType = "Pin";
    }
    else {
      assert false;
      mType = "";
    }
        
    mAction = copyOrMove;
    mDbc = dbc;
    // mObjSet is left null here; processData derives it when the action runs.
    mSelection = s;
    mObj = null;  
  }

    /**
     * Single-object copy or move. The label has no count, the set is built at once from the device
     * path and object, and with mSelection null no reselection happens.
     */
    public ActionOnPlaceableItem(DevicePath devicePath, DbObject obj, ACTION copyOrMove, String userCommand) {
      super(String.format("%s", userCommand));

      assert (copyOrMove == ACTION.COPY || copyOrMove == ACTION.MOVE);
      mDevicePath = devicePath;
      if ( obj instanceof Device ) {
        mType = "Device";
      }
      else if ( obj instanceof PinTemplate
              || obj instanceof PinInstance ) {
        mType = "Pin";
      }
      else {
        assert false;
        mType = "";
      }
      mDbc = obj.getDbClass();
      mObjSet = Selection.getSelSet(devicePath, obj);
      mAction = copyOrMove;
      // The object reaches the dialog only through mObjSet; mObj stays null.
      mObj = null;
    }

  /**
   * Single-object command. mObj is kept, so cpPerformed uses the forms that carry the device path
   * and key string.
   */
  public ActionOnPlaceableItem(DevicePath devicePath, DbObject obj, ACTION action, boolean includeLoc, String args, String userCommand) {
    super(String.format("%s", userCommand));

    mDevicePath = devicePath;
    mObj = obj;
    if (obj instanceof Device) {
      mType = "Device";
    }
    else if(obj instanceof PinTemplate || obj instanceof PinInstance ) {
      mType = "Pin";
    }
    else {
      assert false;
      mType = "";
    }
    mAction = action;
    mIncludeLoc = includeLoc;
    mArgs = args;    
  }

  /**
   * Runs only when a selection exists and no set has been derived yet. A null result becomes an
   * empty SelSet, so the dialog never receives null.
   */
  private void processData() {
      //Supports device and pin copy/move on graphic view,
      //PinTemplate and PinInstance selection can be different
    if ( mSelection!=null && mObjSet==null ) {
      mObjSet = mSelection.getSelSet(mDbc);
      if ( mObjSet==null ) {
        mObjSet = new Selection.SelSet();
      }
    }   
  }

  /**
   * A null location is ignored, so the run falls back to the last inspected point unless a
   * location was set earlier.
   */
  public void setStartLoc(APoint2D worldLoc) {
    if (worldLoc != null) {
        mStartLoc = worldLoc.copy();
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // processData must come first so that mObjSet exists before the dialog is shown.
    processData();
    cpPerformed();
  }

  private void cpPerformed() {
    // Compared by identity. If the stored selection is not the current design's selection, the
    // current one is cleared and replaced with all of its objects and hierarchical instances
    // before anything runs.
    if( mSelection != null && mSelection != OrbitIO.getCurDesign().getCurSelection()) {
      //Preselect objects if mSelection is valid object but
      //different with current selection
      CpHelper.cpClearSelection();
      CpHelper.cpSelect(mSelection.getAll());
      CpHelper.cpHierSelect(mSelection.getAllHierInsts());
    }
    // The current view must be a DesignView2D; otherwise the cast throws ClassCastException.
    DesignCanvas2D d2d = ((DesignView2D)OrbitIO.getCurView()).getCanvas();
    if ((mAction == ACTION.MOVE) || (mAction == ACTION.COPY)) {//show 'Move Objects' dialog
      ObjectCopyOrMoveUI.showMoveObject(OrbitIO.getMainWindow(),
              OrbitIO.getCurView(),
              mObjSet, mType, (mAction == ACTION.COPY));
      d2d.refresh();
    } else { //run command
      String locStr = "";
      // An explicit start location wins; otherwise the last inspected screen point is converted to
      // world coordinates.
      APoint2D startLoc = (mStartLoc == null) ? d2d.getWorldPt(AbstractViewMode.getLastInspectedPoint()) : mStartLoc;
      if (Boolean.TRUE.equals(mIncludeLoc)) {
          // The trailing comma lets the remaining arguments follow. For example, the point (10,20)
          // with args "x" yields "moveSelectedInteractively(10L, 20L, x)".
          locStr = String.format("%dL, %dL,", startLoc.getX(), startLoc.getY());
      }
      // initial value
      Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.Do%s.Start()", mType);
      if (mObj == null) {
        Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.%s(%s %s)", mAction.getCommand(), locStr, mArgs);
      } else {
        // For a single object, the key string is sent first as the initial keep-inside-parent
        // value, before the action call.
        Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.setKeepInsideParentInitialValue(\"%s\")", mObj.getKeyStr());
        // Non-empty args follow the path and key. DELETE_OBJ with no args is recorded as a comment
        // and deleted directly. Every other action sends just the path and key.
        if (!mArgs.isEmpty()) {
            Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.%s(%s \"%s\",\"%s\", %s)",
                     mAction.getCommand(),locStr,mDevicePath, mObj.getKeyStr(), mArgs);
        } else if (mAction==ActionOnPlaceableItem.ACTION.DELETE_OBJ){
            // Recorded as a comment only; the deletion is run directly below
            Cp.exec("// com.velvevik.orbit.ui.PlaceableItemUI.%s(%s \"%s\",\"%s\");",
                     mAction.getCommand(),locStr,mDevicePath, mObj.getKeyStr());
            PlaceableItemUI.deleteObject(mDevicePath.toString(), mObj.getKeyStr());
        } else {
            Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.%s(%s \"%s\",\"%s\")",
                     mAction.getCommand(),locStr,mDevicePath, mObj.getKeyStr());
        }
      }
      // The canvas is refreshed after the commands, as in the dialog branch.
      d2d.refresh();
    }
  }

}
