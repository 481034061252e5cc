/*
 * Central registry of the application's Swing icons, built as static constants when the class is
 * first initialized. Each constant comes from getIcon, which prefers an icon installed in
 * UIManager under an optional key and otherwise loads a resource under res/ next to this class;
 * some reuse AclResources icons or are rescaled to 16x16. The getSmallIcon pair maps database
 * objects or their classes to 16-pixel icons, the object form delegating per-object icons to
 * DbExplorerPanel and falling back to the class form. getDefTransformIcon builds a rotated or
 * mirrored copy of XFORM for a template's default transform.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ATransformableIcon;
import com.velvevik.acl.ui.AclResources;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.core.OrbitContextMenuWS;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * Fields are initialized in declaration order, so a constant may only refer to constants above it,
 * as CHECK does with ACCEPT. The UIManager lookup for every keyed icon happens once at that time,
 * so UIManager entries installed after this class loads do not change these constants.
 */
public class OrbitIcons {
  /** ACL icon resource */
  public static final Icon ORBIT = AclResources.ICON_ORBIT;

  /**
   * Fully transparent 16x16 icon that getSmallIcon returns for unmatched types, so they still get
   * an icon of the same 16-pixel size as the others.
   */
  public static final Icon BLANK16x16 =
      new AColorIcon(16, 16, AColor.CLEAR, AColor.CLEAR);
  public static final Icon EMPTY16x16 =
      OrbitContextMenuWS.AEmptyIcon.N;

  /**
   * No UIManager key is given, so this is always loaded from res/iconAccept.png; CHECK below is
   * this same instance.
   */
  public static final Icon ACCEPT = getIcon("iconAccept.png");
  public static final Icon ADD = getIcon("iconAdd.png");
  public static final Icon AVOID = getIcon("iconAvoid.gif");

  public static final Icon ALIGN = getIcon("iconAlign.gif");
  public static final Icon ROUTE_EDIT = getIcon("iconRouteEdit.png");
  public static final Icon BLOCKED_PERSONALITY_PIN =
      getIcon("iconBlockedPersonalitiesPin.png");
  public static final Icon BRIGHTNESS = getIcon("iconBrightness.png");
  public static final Icon BRIGHTNESS_LOW =
      getIcon("iconBrightnessLow.png");
  public static final Icon PERSONALITY_PIN =
      getIcon("iconPersonalitiesPin.png");

  /**
   * An alias, not a second load: CHECK and ACCEPT are the same object, and this line must stay
   * below ACCEPT since static fields are set in declaration order.
   */
  public static final Icon CHECK = ACCEPT;
  public static final Icon COG = getIcon("iconCogStandard.png");
  /**
   * A path with a slash resolves to a subfolder of res/, here res/db/iconCogAdvanced.png.
   */
  public static final Icon COG_ADVANCED =
      getIcon("db/iconCogAdvanced.png");
  public static final Icon COG_EDIT = getIcon("iconCogEdit.png");
  /**
   * When UIManager holds an icon under CDNS.annotateIcon, that icon is used and the file is never
   * loaded; otherwise res/iconComment.png is.
   */
  public static final Icon COMMENT =
      getIcon("iconComment.png", "CDNS.annotateIcon");
  /**
   * The scaling wraps whichever source getIcon picked, so a UIManager icon of another size is also
   * brought to 16x16.
   */
  public static final Icon CONSOLE =
      UIUtil.getScaledIcon(getIcon("iconConsole.png", "CDNS.outputIcon"), 16, 16);
  /**
   * The constraint icons live in res/consmgr/ and have no UIManager key.
   */
  public static final Icon CONS_ELECTRICAL =
      getIcon("consmgr/electrical_displayed.png");
  public static final Icon CONS_PHYSICAL =
      getIcon("consmgr/physical_displayed.png");
  public static final Icon CONS_PROPERTY =
      getIcon("consmgr/property_displayed.png");
  public static final Icon CONS_SAME_NET_SPACING =
      getIcon("consmgr/same_net_spacing_displayed.png");
  public static final Icon CONS_SPACING =
      getIcon("consmgr/spacing_displayed.png");
  public static final Icon COPY_FILE =
      getIcon("iconCopyDesign.png", "CDNS.copyIcon");
  public static final Icon CROSS = getIcon("iconCross.png", "CDNS.deleteIcon");

  public static final Icon DELETE = getIcon("iconDelete.png");
  public static final Icon DIFF = getIcon("iconDiff.png");
  public static final Icon DOCUMENT =
      getIcon("iconDocument.png");
  public static final Icon DOCUMENT_DEL =
      getIcon("iconDocumentDel.png");
  public static final Icon DOWN = getIcon("iconDown.png");
  public static final Icon ICON_BELOW = getIcon("iconBelow.png");
  public static final Icon DRC_ERROR = getIcon("iconDRCError.png");

  public static final Icon EXCLAMATION = getIcon("iconExclamation.png");

  public static final Icon FLIP_ABOUTX =
      getIcon("iconFlipAboutX.png", "CDNS.flipHorizontalAxisIcon");
  public static final Icon FLIP_ABOUTY =
      getIcon("iconFlipAboutY.png", "CDNS.flipVerticalAxisIcon");
  public static final Icon FLOORPLAN_BLOCKED =
      getIcon("iconBlockedFloorplan.png");
  public static final Icon FLOORPLAN_HAPPY =
      getIcon("iconHappyFloorplan.png");
  public static final Icon FILTER_MORE = getIcon("iconFilterMore.png");
  public static final Icon FILTER_LESS = getIcon("iconFilterLess.png");
  /**
   * Loads res/db/iconFolder.png, a different file from the res/iconFolder.png used by FOLDER.
   */
  public static final Icon FILE_OPEN =
      getIcon("db/iconFolder.png", "CDNS.fileOpenIcon");
  /**
   * FILE_SAVE and SAVE_DISK share the key CDNS.fileSaveIcon, so when UIManager defines it both
   * become the same icon; otherwise they load different files.
   */
  public static final Icon FILE_SAVE =
      getIcon("iconSave.png", "CDNS.fileSaveIcon");
  public static final Icon FOLDER = getIcon("iconFolder.png");
  public static final Icon FOLDER_DESIGN = getIcon("iconDesignFolder.png");
  public static final Icon FOLDER_DESIGN_COG =
      getIcon("iconDesignFolderCog.png");

  public static final Icon HISTORY =
      getIcon("iconRollback.png", "CDNS.historyIcon");

  public static final Icon INSPECT =
      getIcon("iconInspect.png", "CDNS.whatIsThisIcon");
  public static final Icon IOVIEW = getIcon("iconIOView.png");

  public static final Icon LAYERS = getIcon("iconLayers.png");
  /**
   * Uses the same file as FOLDER_DESIGN, so the two only look different when UIManager defines
   * CDNS.hierarchyIcon.
   */
  public static final Icon LIBRARY_HIERARCHY =
      getIcon("iconDesignFolder.png", "CDNS.hierarchyIcon");
  public static final Icon LOCK = getIcon("iconLock.png");
  /**
   * Reused from AclResources rather than loaded from res/.
   */
  public static final Icon LOG_FILE = AclResources.ICON_LOG_FILE;

  /**
   * Same file as SELECT_PORT and neither has a key, so both load the same resource.
   */
  public static final Icon MAKE_CONNECTIONS =
      getIcon("iconSelPin.png");
  /**
   * MOVE_DEVICE and MOVE_ORTH share one file and differ only through their UIManager keys.
   */
  public static final Icon MOVE_DEVICE =
      getIcon("iconMoveDevice.png", "CDNS.moveIcon");
  public static final Icon MOVE_ORTH =
      getIcon("iconMoveDevice.png", "CDNS.moveOrthIcon");
  public static final Icon MOVE_VIA = getIcon("iconViaMove.gif");

  public static final Icon NAVIGATE =
      getIcon("iconPanView.png", "CDNS.panIcon");
  public static final Icon NETMAP = getIcon("iconNetMap.png");
  public static final Icon NETMAP_NO = getIcon("iconNetMapNo.png");
  public static final Icon NETMAP_DOWN = getIcon("iconNetMapDown.png");
  public static final Icon NETMAP_UP = getIcon("iconNetMapUp.png");
  public static final Icon NEW_FILE =
      getIcon("db/iconDesign.png", "CDNS.newFileIcon");

  public static final Icon PAINT_PALETTE = getIcon("iconPaintPalette.png");
  public static final Icon PAN_DOWN = getIcon("iconPanDown.gif", "CDNS.downIcon");
  public static final Icon PAN_LEFT = getIcon("iconPanLeft.gif", "CDNS.leftIcon");
  public static final Icon PAN_RIGHT = getIcon("iconPanRight.gif", "CDNS.rightIcon");
  public static final Icon PAN_UP = getIcon("iconPanUp.gif", "CDNS.upIcon");
  public static final Icon PARTITION_TOOL = getIcon("iconTemplate.png");
  public static final Icon PIN = getIcon("iconPin.png");

  public static final Icon RECORD_SCRIPT =
      getIcon("iconRecord.png", "CDNS.scriptCreateIcon");
  public static final Icon RECORDING =
      UIUtil.getScaledIcon(getIcon("iconRecording.png", "CDNS.recordIcon"), 16, 16);
  public static final Icon REFRESH =
      getIcon("iconRefresh.gif", "CDNS.refreshIcon");
  public static final Icon ROTATE_180 = getIcon("iconRot180.png");
  public static final Icon ROTATE_90CW =
      getIcon("iconRot90CW.png", "CDNS.rotate90RightIcon");
  public static final Icon ROTATE_90CCW =
      getIcon("iconRot90CCW.png", "CDNS.rotate90LeftIcon");
  public static final Icon RULER =
      getIcon("iconRuler.png", "CDNS.rulerCreateIcon");
  public static final Icon RUN_SCRIPT =
      UIUtil.getScaledIcon(getIcon("iconRunScript.png", "CDNS.scriptRunIcon"), 16, 16);

  public static final Icon SCRIPT_FILE = AclResources.ICON_OJS_FILE;
  public static final Icon SELECT = getIcon("iconSelect.png", "CDNS.selectIcon");
  public static final Icon SELECT_LASSO =
      getIcon("iconSelectLasso.png");
  public static final Icon SELECT_CLEAR =
      getIcon("iconSelectionClear.png", "CDNS.deselectAllIcon");
  public static final Icon SELECT_DEVICE = getIcon("iconSelDevice.png");
  public static final Icon SELECT_PORT = getIcon("iconSelPin.png");
  public static final Icon SELECT_NET = getIcon("iconSelNets.png");
  public static final Icon SHAPE_EDIT = getIcon("iconShapeEdit.png");
  public static final Icon SNAP_TO_CLIPBOARD =
      getIcon("iconSnapshot.png", "CDNS.snapshotIcon");
  public static final Icon SRCH =
      UIUtil.getScaledIcon(getIcon("iconSearch.gif", "CDNS.findTextIcon"), 16, 16);
  public static final Icon SRCH_GOTO = getIcon("iconSearchGoto.gif");
  public static final Icon SRCH_GOTO_X = getIcon("iconSearchGotoX.gif");
  public static final Icon SRCH_HIST = getIcon("iconSearchHist.gif");
  public static final Icon SRCH_HIST_X = getIcon("iconSearchHistX.gif");
  public static final Icon SRCH_NEXT = getIcon("iconSearchNext.gif");
  public static final Icon SRCH_NEXT_X = getIcon("iconSearchNextX.gif");
  public static final Icon SRCH_PREV = getIcon("iconSearchPrev.gif");
  public static final Icon SRCH_PREV_X = getIcon("iconSearchPrevX.gif");
  public static final Icon SRCH_X = getIcon("iconSearchX.gif");
  public static final Icon STACK = getIcon("iconStack.png");
  /**
   * Shares the file of FLIP_ABOUTX but has its own key, CDNS.swapIcon.
   */
  public static final Icon SWAP = getIcon("iconFlipAboutX.png", "CDNS.swapIcon");

  public static final Icon UNDO = getIcon("iconUndo.png", "CDNS.undoIcon");
  public static final Icon REDO = getIcon("iconRedo.png", "CDNS.redoIcon");
  public static final Icon UP = getIcon("iconUp.png");

  public static final Icon VIEW_HORIZONTAL = getIcon("view-horizontal.png");
  public static final Icon VIEW_VERTICAL = getIcon("view-vertical.png");

  public static final Icon WAIT = getIcon("iconWait.png");
  public static final Icon WIN_CLOSE = getIcon("iconWinClose.png");
  public static final Icon WIN_EXTERNALIZE =
      getIcon("iconWinExternalize.png");
  public static final Icon WIN_MAXIMIZE = getIcon("iconWinMaximize.png");
  public static final Icon WIN_MINIMIZE = getIcon("iconWinMinimize.png");
  public static final Icon WIN_NORMALIZE = getIcon("iconWinNormalize.png");
  public static final Icon WIN_UNEXTERNALIZE =
      getIcon("iconWinUnexternalize.png");
  public static final Icon WORKFLOW = getIcon("iconWorkflow.png");
  public static final Icon WRENCH = getIcon("iconWrench.png");

  public static final Icon XFORM = getIcon("iconXForm.png");

  public static final Icon ZOOM_FIT =
      getIcon("iconZoomFit.png", "CDNS.zoomFitIcon");
  public static final Icon ZOOM_IN = getIcon("iconZoomIn.png", "CDNS.zoomInIcon");
  public static final Icon ZOOM_OUT =
      getIcon("iconZoomOut.png", "CDNS.zoomOutIcon");
  public static final Icon ZOOM_REGION =
      getIcon("iconZoomRegion.png", "CDNS.zoomByPointsIcon");
  public static final Icon ZOOM_SELECTED =
      getIcon("iconZoomSelected.png", "CDNS.zoomSelectedIcon");
  public static final Icon ZOOM_PREVIOUS =
      getIcon("iconZoomPrevious.png", "CDNS.zoomPreviousIcon");
  public static final Icon ZOOM_NEXT =
      getIcon("iconZoomNext.png", "CDNS.zoomNextIcon");
  public static final Icon SHOW_RATS =
      getIcon("iconShowRats.png", "CDNS.flightIcon");
  public static final Icon BLANK_RATS =
      getIcon("iconBlankRats.png", "CDNS.deflightIcon");
  public static final Icon SHOW_ME =
      UIUtil.getScaledIcon(
          getIcon("iconShowMe.png", "CDNS.searchlightIcon"), 16, 16);
  public static final Icon SHOWME_CLEAR =
      getIcon("iconShowMeClear.png", "CDNS.desearchlightAllIcon");

  public static final Icon EDIT = getIcon("iconEdit.png");
  public static final Icon VIEW_SETTING =
      getIcon("iconViewSettings16.png", "CDNS.colorIcon");
  public static final Icon DECOR_ADDED = getIcon("idecorAdd.png");
  public static final Icon DECOR_DELETED = getIcon("idecorDelete.png");
  public static final Icon DECOR_ACCEPT = getIcon("idecorAccept.png");
  public static final Icon DECOR_MODIFIED = getIcon("idecorModify.png");
  public static final Icon SAVE_DISK =
      getIcon("iconDisk.png", "CDNS.fileSaveIcon");
  public static final Icon SAVE_AS_DISK =
      getIcon("iconSaveAs.png", "CDNS.fileSaveAsIcon");
  public static final Icon BACK_TO = getIcon("iconBackTo.png");
  public static final Icon UP_TO = getIcon("iconUpTo.png");
  public static final Icon ADD_ROWS = getIcon("iconAddRows.png");
  public static final Icon DELETE_ROWS = getIcon("iconDeleteRows.png");
  public static final Icon INSERT_ROW_ABOVE =
      getIcon("iconInsertRowAbove.png");
  public static final Icon INSERT_ROW_BELOW =
      getIcon("iconInsertRowBelow.png");
  public static final Icon INSERT_COLUMN_LEFT =
      getIcon("iconInsertColumnLeft.png");
  public static final Icon INSERT_COLUMN_RIGHT =
      getIcon("iconInsertColumnRight.png");
  public static final Icon DELETE_ROW = getIcon("iconDeleteRow.png");
  public static final Icon DELETE_COLUMN = getIcon("iconDeleteColumn.png");
  public static final Icon TABLE = getIcon("iconTable.png");
  public static final Icon INFORMATION =
      UIUtil.getScaledIcon(
          getIcon("iconInformation.png", "CDNS.instanceObjectIcon"), 16, 16);

  public static final Icon GRAPHNET =
      UIUtil.getScaledIcon(getIcon("iconGraphNet.png"), 16, 16);
  public static final Icon FILTER_TABLE = getIcon("iconFilterTable.png");
  public static final Icon IMPORT = getIcon("iconImport.png");
  public static final Icon EXPORT = getIcon("iconExport.png");
  public static final Icon EXPORT_PIN =
      getIcon("iconExportPin.png");

  public static final Icon POWER =
      getIcon("iconPower.png");
  public static final Icon GROUND =
      getIcon("iconGround.png");
  public static final Icon SIGNAL =
      getIcon("iconSignal.png");
  /**
   * The placement icons live in res/placement/ and are each rescaled to 16x16 after the UIManager
   * lookup.
   */
  public static final Icon ALIGN_BOTTOM =
      UIUtil.getScaledIcon(
          getIcon("placement/iconAlignBottom.png", "CDNS.alignBottomIcon"), 16, 16);
  public static final Icon ALIGN_CENTER_X =
      UIUtil.getScaledIcon(
          getIcon("placement/iconAlignCenterX.png", "CDNS.alignCenterHorizIcon"), 16, 16);
  public static final Icon ALIGN_CENTER_Y =
      UIUtil.getScaledIcon(
          getIcon("placement/iconAlignCenterY.png", "CDNS.alignCenterVerticalIcon"), 16, 16);
  public static final Icon ALIGN_LEFT =
      UIUtil.getScaledIcon(
          getIcon("placement/iconAlignLeft.png", "CDNS.alignLeftIcon"), 16, 16);
  public static final Icon ALIGN_RIGHT =
      UIUtil.getScaledIcon(
          getIcon("placement/iconAlignRight.png", "CDNS.alignRightIcon"), 16, 16);
  public static final Icon ALIGN_TOP =
      UIUtil.getScaledIcon(
          getIcon("placement/iconAlignTop.png", "CDNS.alignTopIcon"), 16, 16);
  public static final Icon SPACE =
      UIUtil.getScaledIcon(getIcon("placement/iconSpace.png"), 16, 16);

  public static final Icon ROUTER_APR =
      getIcon("iconAPR.png");

  /**
   * Disable instantiation of this class.
   */
  protected OrbitIcons() {
    // nothing
  }

  /**
   * Each test asks whether type is the listed class or a supertype of it, and the first match
   * wins. For example Object.class matches the DeviceTemplate test and gets ICON_TEMPLATE, while a
   * subclass of Net fails the Net test and, unless it is a supertype of a later class, falls
   * through to BLANK16x16. Device has no branch of its own here; per-device icons come only from
   * the DbObject overload. A null type throws NullPointerException.
   */
  public static Icon getSmallIcon(Class<?> type) {
    if (type.isAssignableFrom(DeviceTemplate.class)) {
      return DBEResources.ICON_TEMPLATE;
    }
    if (type.isAssignableFrom(Net.class)) {
      return DBEResources.ICON_NET;
    }
    if (type.isAssignableFrom(NetMap.class)) {
      return OrbitIcons.NETMAP;
    }
    if (type.isAssignableFrom(PinTemplate.class)) {
      return OrbitIcons.PIN;
    }
    // PinTemplate and PinInstance both map to PIN, so the order of these two tests does not change
    // the result.
    if (type.isAssignableFrom(PinInstance.class)) {
      return OrbitIcons.PIN;
    }
    // LAYERS is passed through getScaledIcon on every call rather than once like the scaled
    // constants.
    if (type.isAssignableFrom(Layer.class)) {
      return UIUtil.getScaledIcon(OrbitIcons.LAYERS, 16, 16);
    }
    // Fallback for any type not matched above.
    return OrbitIcons.BLANK16x16;
  }

  /**
   * The tests here run the other way, checking whether the object's runtime class is the listed
   * class or a subclass, so subclasses of DeviceTemplate, Device and Net get DbExplorerPanel's
   * per-object icon. Anything else goes to the class overload with its exact runtime class, which
   * only matches classes it equals or is a supertype of. A null dbo throws NullPointerException at
   * getClass.
   */
  public static Icon getSmallIcon(DbObject dbo) {
    if (DeviceTemplate.class.isAssignableFrom(dbo.getClass())) {
      return DbExplorerPanel.getIconForTemplate((DeviceTemplate)dbo);
    }
    if (Device.class.isAssignableFrom(dbo.getClass())) {
      return DbExplorerPanel.getIconForDevice((Device)dbo);
    }
    if (Net.class.isAssignableFrom(dbo.getClass())) {
      return DbExplorerPanel.getIconForNet((Net)dbo);
    }
    return OrbitIcons.getSmallIcon(dbo.getClass());
  }

  /**
   * Returns a new ATransformableIcon on each call, carrying the template's rotation and mirror
   * over the XFORM image, so callers can show different transforms at once without sharing state.
   * XFORM must be an ImageIcon or the cast throws ClassCastException.
   */
  public static Icon getDefTransformIcon(DeviceTemplate.DefTransform dt) {
    ATransformableIcon ti = new ATransformableIcon();
    ti.setIconRot(dt.getRot());
    ti.setIconMirror(dt.getMirror());
    ti.setImageIcon((ImageIcon)OrbitIcons.XFORM);
    return ti;
  }

  /**
   * Retrieves image icon.
   *
   * @param name Name of the image to get, relative to the <code>res/</code>
   * folder, ie. <code>getIcon("iconRefresh.gif")</code>.
   * @return Image icon.
   */
  public static Icon getIcon(String name) {
    // A null key skips the UIManager check entirely.
    return getIcon(name, null);
  }

  /**
   * Resolves an icon in two steps: a non-null defaultIconKey whose UIManager value is non-null
   * wins, and every other case loads res/ plus name relative to this class through UIUtil.getIcon.
   * For example getIcon("iconZoomIn.png", "CDNS.zoomInIcon") returns the installed CDNS.zoomInIcon
   * if one exists, else res/iconZoomIn.png. A UIManager value that is not an Icon makes the cast
   * throw ClassCastException.
   */
  public static Icon getIcon(String name, String defaultIconKey) {
    if (defaultIconKey != null && UIManager.get(defaultIconKey) != null) {
      return (Icon)UIManager.get(defaultIconKey);
    }
    return UIUtil.getIcon(OrbitIcons.class, "res/" + name);
  }
}
