/*
 * Aligns the tops of the selected objects in a database. getSelected turns the current selection
 * into one HierInst per object and selected path, AObjectArranger computes an offset for each from
 * the world-space bounds that getBounds supplies, and moveOrbitObject applies each offset.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AObjectArranger;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class OrbitObjectArrangerDlg {


  public static  Long getMinSep(Object o1, Object o2) {
    return 0L;
  }

  /**
   * Bounds in world coordinates: a pin uses its template's largest shape, mapped first by the
   * pin's local transform and then by the path transform; a template uses its own bounds mapped by
   * the path transform. Other objects, and pins with no shape, give null.
   */
  public static APolygon getBounds(HierInst<DbObject> ho) {
    if (ho.getDbObject() instanceof PinInstance) {
      PinInstance pinInstance = (PinInstance)ho.getDbObject();
      APair<LayerShape, Double> pI = pinInstance.getPinTemplate().getLargestGeom(
          null);
      if (pI != null) {
        LayerShape ls = (LayerShape)pI.first;
        AGeom g = ls.getGeom();
        APolygon p = g.toPoly();
        p = p.transform(pinInstance.getLocalTransform());
        return p.transform(ho.getPathTransform());
      }
    } else if (ho.getDbObject() instanceof DeviceTemplate) {
      DeviceTemplate dt =(DeviceTemplate)ho.getDbObject();
      AGeom g= dt.getBounds();
      APolygon p = g.toPoly();
      return p.transform(ho.getPathTransform());
    }
    return null;
  }

  protected static List<HierInst<DbObject>> getSelected(Db db) {
    Selection s = Selection.getCurrentSelectionForDb(db);
    List<HierInst<DbObject>> list = new LinkedList<>();
    for (DbObject obj : s.getAll()) {
        // An object selected through several paths gets one entry per path.
        for(DevicePath dp : s.getSelectedPaths(obj)) {
            list.add(new HierInst(dp, obj));
        }
    }
    return list;
  }

  protected static void moveOrbitObject(HierInst<DbObject> hi, APoint2D ds) {
    if (hi.getDbObject() instanceof PinInstance) {
      PinInstance pi = (PinInstance)hi.getDbObject();
      pi.getPinTemplate().moveBy(ds);
    } else if (hi.getDbObject() instanceof DeviceTemplate) {
      // Moves the last element on the path rather than the template itself.
      hi.getPath().getLast().moveBy(ds);
    }
  }

  public static void alignTop(Db db) {

    List<HierInst<DbObject>> os = getSelected(db);
    AObjectArranger<HierInst<DbObject>> oa = new AObjectArranger<>();
    HashMap<HierInst<DbObject>,APoint2D> instructions = oa.arrangeObjects(
        "aligntop",
        os,
        OrbitObjectArrangerDlg::getBounds,
        OrbitObjectArrangerDlg::getMinSep);

    instructions.keySet().forEach(o -> OrbitObjectArrangerDlg.moveOrbitObject(o,instructions.get(o)));

  }
}
