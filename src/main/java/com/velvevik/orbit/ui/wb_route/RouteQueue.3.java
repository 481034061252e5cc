package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.router.BundleRoutePrep;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumnModel;

public class RouteQueue extends JPanel
{
  
  protected JTable mRouteQueueTable;
  
  
  protected int toPadNameColumn      = 4;  // Name of destination pad.
  protected int lengthNameColumn     = 5;  // "Length" column.
  protected int hintThreatenColumn   = 6;  // "Cross" column.
  protected int ruleNameColumn       = 7;

  protected String COLNET     = "Net";
  protected String COLFROMPAD = "From Pad";
  protected String COLTOPAD   = "To Pad";
  
  protected boolean mSimple;
  
  /**
   * This list is static, so every RouteQueue instance shares the same personality keys.
   */
  protected static LinkedList<String> mPerStrList = new LinkedList<String>();

  protected LinkedList<String> columnNames = new LinkedList<String>();

  /**
   * This appends to columnNames, so calling it twice repeats every name. The index fields must
   * match the positions added here.
   */
  protected void defineColumns()
  {
    // Any column index checked against the table stays below this value, so a column set to it
    // never matches a real column.
    int INF = 1000;
    if (mSimple)
    {
      //                            Col
      columnNames.add( "Status");  // 0
      columnNames.add( "Fixed");   // 1
      columnNames.add( COLNET);    // 2
      columnNames.add( COLFROMPAD); // 3
      // Simple mode has no destination-pad or length column, so both indexes are moved out of
      // range. Cross and Rule Set then shift down to 4 and 5.
      toPadNameColumn      = INF;
      lengthNameColumn     = INF;
      columnNames.add( "Cross"); // 4
      hintThreatenColumn = 4;
      columnNames.add( "Rule Set"); // 5
      ruleNameColumn = 5;
    }
    else
    {
     //                              Col
     columnNames.add( "Status");      // 0
     columnNames.add( "Fixed");       // 1
     columnNames.add( COLNET);        // 2
     columnNames.add( COLFROMPAD);    // 3
     columnNames.add( COLTOPAD);      // 4
     columnNames.add( "Length");      // 5
     columnNames.add( "Cross");      // 6
     columnNames.add( "Rule Set");     // 7
    }
  }
  
  public static void commandChangeExpansion( double value, String str, String perStr )
  {
    Db db = OrbitIO.getCurDb();
    Bundle bundle = (Bundle) db.getByKeyStr( Bundle.class, str );
    Personality personality = (Personality) db.getByKeyStr( Personality.class, perStr );
    // The personality is unrouted before the expansion changes. The stale rake points are cleared
    // so that updateBundleRouteContacts rebuilds contacts for the new value.
    WbFcFeasibilityUI.unRouteRDLPersonality( perStr, false );
    boolean isFixed = false;
    if (isFixedSide( bundle, personality ))
    {
      bundle.setFixedRakePtsList( null );
      bundle.setFixedExpansion( value );
      isFixed = true;
    }
    else
    {
      bundle.setFreeRakePtsList( null );
      bundle.setFreeExpansion( value );
      isFixed = false;
    }
    BundleRoutePrep.updateBundleRouteContacts( bundle, isFixed, personality );
  }

  protected static boolean isFixedSide( Bundle b, Personality p )
  {
    // A bundle with no route group is always treated as the free side.
    if (b.getRouteGroup() == null)
      return false;
    else
      return b.getRouteGroup().equals( p );
  }
  
  protected void createKeyBindings()
  {
    getActionMap().put("rvOn",rvOn);
    bindKey( "W", "rvOn");

    getActionMap().put("rvOff", rvOff);
    bindKey( "shift W", "rvOff");    

    getActionMap().put("fatten", fatAction);
    bindKey("K","fatten");

    getActionMap().put("skinny",skinnyAction);
    bindKey("M","skinny");
    
    globalBind( "toZoom", "T", toZoom);
    globalBind( "fromZoom", "F", fromZoom);
    globalBind( "allZoom", "A", allZoom);
  }
  
  protected void globalBind( Object key, String keyStroke, Action action)
  {
    getActionMap().put(key, action);
    // The binding goes on both this panel and the current design view, so the key works while
    // either one is focused. This assumes the current view is a DesignView2D.
    InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
    inputMap.put( KeyStroke.getKeyStroke(keyStroke), key);
    DesignView2D v2 = (DesignView2D) OrbitIO.getCurView();
    v2.getActionMap().put(key, action);
    inputMap = v2.getInputMap(WHEN_IN_FOCUSED_WINDOW);
    inputMap.put( KeyStroke.getKeyStroke(keyStroke), key);
  }

  protected APoint2D worldLocOnABundle(Bundle b, APoint2D p)
  {
    // This uses any one instance of the bundle's template and maps the point through its path
    // relative to that template.
    DevicePath dp = b.getTemplate().getAnInstance().getADevicePath();  
    dp = dp.getRelativePath( b.getTemplate() );
    AffineTransform t = dp.getTransform();
    return p.transform(t);
  }

  protected Action fromZoom = new AbstractAction() {
    public void actionPerformed(ActionEvent e)
    {
      zoomTo(false);  
    }
  };
  
  protected Action toZoom = new AbstractAction() {
    public void actionPerformed(ActionEvent e)
    {
      zoomTo(true);  
    }
  };
  
  protected Action allZoom = new AbstractAction() {
    public void actionPerformed(ActionEvent e)
    {
      zoomTo(null);  
    }
  };
  
  /**
   * A null type zooms to both ends together, true zooms to the "to" pads only, and false to the
   * "from" pads only.
   */
  public void zoomTo(Boolean type)
  {
    ARect rc1 = null, rc2 = null;
    if (type == null  || type == true)
      rc1 = getToRect();
    if (type == null  || type == false)
      rc2 = getFromRect();
    if (rc1 != null)
      rc1.expand( rc2 );
    else if (rc2 != null) 
    {
      rc2.expand( rc1 );
      rc1 = rc2;
    }
      if (rc1 == null)
        return;
    DesignCanvas2D dv2d = ((DesignView2D)OrbitIO.getCurView()).getCanvas();

    // Give a single-point rectangle some extent before zooming.
    if (rc1.width() == 0 && rc1.height() == 0 )
    {
      long min = Design.micronToInternal( OrbitIO.getCurDb(), 1.0);
      rc1.grow(min);
    }


    // Only a single-end zoom gets 1.5 times the margin; the combined view is framed exactly.
    if(type != null) rc1.expand(1.5);
    dv2d.zoomTo(rc1);
  }
  
  protected ARect getToRect()
  {
    ARect r = null;
    // Outside simple mode there is no rectangle, so zoomTo returns without zooming.
    if (!mSimple)
      return null;
    for (String s : mPerStrList)
    {
      Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr( Personality.class, s);
      Bundle bundle = Bundle.getBundle(per);
      if (bundle != null)
      {
        for (SchedConn sc : bundle.getSchedConn())
        {
          // The "to" end is DPPB; getFromRect uses DPPA for the "from" end.
          if (sc.getDPPB() != null)
          {
            APoint2D to = worldLocOnABundle(bundle, sc.getDPPB().getWorldLoc());
            if (r == null)
              r = new ARect( to, to );
            else
              r.expand(to);
          }
        }
      }
    }
    return r;
  }
  
  protected ARect getFromRect()
  {
    ARect r = null;
    if (!mSimple)
      return null;
    for (String s : mPerStrList)
    {
      Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr( Personality.class, s);
      Bundle bundle = Bundle.getBundle(per);
      if (bundle != null)
      {
        for (SchedConn sc : bundle.getSchedConn())
        {
          if (sc.getDPPA() != null)
          {
            APoint2D to = worldLocOnABundle(bundle, sc.getDPPA().getWorldLoc());
            if (r == null)
              r = new ARect( to, to );
            else
              r.expand(to);
          }
        }
      }
    }
    return r;
  }

  protected Action fatAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      fatProcess();
    }
  };

  protected Action skinnyAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      skinnyProcess();
    }
  };
  
  protected Action rvOn = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      for (String s : mPerStrList)
      {
        Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr( Personality.class, s );
        routeVisionOn(per);
      }
    }
  };

  protected Action rvOff = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      routeVisionOff();
    }
  };
  public void bindKey(String key, String action) 
  {
    KeyStroke keyStroke = KeyStroke.getKeyStroke(key);
    // An unparseable key string is logged and skipped, and nothing is bound.
    if (keyStroke == null) {
      ALog.logWarn(
        "Invalid key stroke '%s' specified while attempting to bind key stroke" +
        "to action '%s'.", new Object[]{key, action});
      return;
    }
    InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
    inputMap.put(keyStroke, action);
  }

  protected void updateSelectionChangedStatus()
  {
    updateCanSwapToPins();
    updateCanSwapFromPins();
    updateSelectedToPins();
  }
  protected int getCol( int x )
  {
    int c;
    TableColumnModel columnModel = mRouteQueueTable.getColumnModel();
    // The Swing column model returns -1 when x falls outside every column.
    c = columnModel.getColumnIndexAtX(x);
    return c;
  }
  
}
