package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.route_edit.InteractiveRouteEditMode;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class RouteQueue extends JPanel {
  /**
   * Static and weakly keyed, so one personalizer per personality is shared by all queues. An entry
   * disappears once its personality is no longer strongly referenced elsewhere.
   */
  static protected WeakHashMap<Personality, RoutePersonalizer> mPersonality2Personalizer = new WeakHashMap<Personality, RoutePersonalizer>();
  protected JTable mRouteQueueTable;

  public RouteQueueModel mRouteQueueModel;

  protected RouteQueueOverlay rqo;

  /**
   * Column index whose plain left click toggles the row's ignore flag.
   */
  protected int ignoreRouteColumn = 1;

  protected int curStartPin;

  int mCurRow;

  InteractiveRouteEditMode mInteractiveRouteEditMode = null;

  /**
   * When set, the reorder, remove and reselect items are left out of the popup.
   */
  protected boolean mSimple;

  protected static LinkedList<String> mPerStrList = new LinkedList<String>();

  /*
   * Shows the route queue popup menu and toggles the ignore flag on clicks in the ignore column.
   */
  class TableButtonMouseListener extends MouseAdapter {
    protected JTable table;
    JPopupMenu popup;

    public TableButtonMouseListener(JTable table) {
      this.table = table;
    }

    protected void showPopup(MouseEvent e) {
      // Maps the click to a row by dividing by a single row height, which assumes every row has
      // the same height. Anything past the last row opens no menu.
      final int row = e.getY() / table.getRowHeight();

      if (row >= mRouteQueueTable.getRowCount()) {
        return;
      }

      // Popup actions act on this remembered row (the one under the mouse), while the ganged
      // actions act on the table selection; the two can differ.
      mCurRow = row;
      curStartPin = getCol(e.getX());

      // The popup always reads its rules from the first personality in the shared static list, not
      // from the clicked row. LinkedList.getFirst throws NoSuchElementException when that list is
      // empty, so at least one key must be registered before a popup can open.
      Personality p = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class,
          mPerStrList.getFirst());

      final RouteQueueRow rqr = (RouteQueueRow) mRouteQueueModel.routeQueueRows.get(row);
      SchedConn sc = rqr.fromto;

      popup = new JPopupMenu();

      Substrate theSubstrate = p.getOwner().getSubstrate();

      // The else branch covers every count other than one, including zero selected rows.
      int numSelected = mRouteQueueTable.getSelectedRowCount();      // find out if multiple rows selected or not

      if (numSelected == 1) {
        if (!mSimple) {
          JMenuItem moveUpMenuItem = new JMenuItem("Move to Top");
          popup.add(moveUpMenuItem);

          JMenuItem moveDnMenuItem = new JMenuItem("Move to Bottom");
          popup.add(moveDnMenuItem);

          JMenuItem removeItem = new JMenuItem("Remove From Route Group");
          popup.add(removeItem);
          removeItem.addActionListener(removeAction);

          popup.addSeparator();

          JMenuItem selectNewPinSame = new JMenuItem("Select new "
              + mPersonality2Personalizer.get(rqr.per).getColumnToName() + " of same Net");
          selectNewPinSame.addActionListener(mSelectNewToPinSame);

          JMenuItem selectNewPinAny = new JMenuItem("Select new "
              + mPersonality2Personalizer.get(rqr.per).getColumnToName() + " (any net)");
          selectNewPinAny.addActionListener(mSelectNewToPinAny);

          popup.add(selectNewPinSame);
          popup.add(selectNewPinAny);
          popup.addSeparator();

        }

        boolean thereIsAValidPin = true;
        RuleSet rs = null;
        // Rule items need a pin at end A. A rule found there is dropped when it does not apply to
        // this row's personality, so "Edit" and "Apply" are offered only for an applicable rule.
        if (sc.getHierPortA() != null && sc.getHierPortA().getPin() != null) {
          rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
          if (rs != null && !isRuleSetApplicable(rqr.per, rs)) {
            rs = null;
          }
        } else {
          thereIsAValidPin = false;
        }

        boolean thereIsACurrentRule = (rs != null);

        JMenuItem editRule = new JMenuItem(editRuleAction);
        JMenuItem createRule = new JMenuItem(createRuleAction);
        JMenuItem applyToNet = new JMenuItem(applyToNetAction);
        JMenuItem applyToInterface = new JMenuItem("Apply This Rule For Route Group");
        applyToInterface.addActionListener(applyToInterfaceListener);

        JMenu useExisting = new JMenu("Use Existing Rule...");
        // Only top-level rule sets are offered for reuse.
        for (RuleSet srs : theSubstrate.getRuleSets()) {
          if (srs.isTopLevel()) {
            JMenuItem ruleSetItem = new JMenuItem(new AddToRuleSet(srs));
            useExisting.add(ruleSetItem);
          }
        }

        if (thereIsACurrentRule) {
          popup.add(editRule);      // allow edit of selected rule
          popup.add(applyToNet);
          popup.add(applyToInterface);
        }

        if (thereIsAValidPin) {
          popup.add(createRule);      // allow creation of new rule
          popup.add(useExisting);        // allow applying any existing rule
          popup.addSeparator();
        }

        JMenu personalityMenu = new JMenu("Add To Personality");
        for (DeviceTemplate devTemp : theSubstrate.getDeviceTemplates()) {
          Personality.getPersonalities(devTemp, Personality.Type.PORT).forEach((Personality personality) -> {
            if (personality.getType() == Personality.Type.PORT) {
              JMenuItem personalityItem = new JMenuItem(
                  personality.getOwner().getName() + ":" + personality.getName());
              Icon icon = new AColorIcon(16, 16, personality.getColor());
              personalityItem.setIcon(icon);
              personalityItem.addActionListener(new AddToPersonality(personality));
              personalityMenu.add(personalityItem);
            }
          });
        }
        popup.add(personalityMenu);
      } else {

        /*
         * We have more than one route selected. Give the "ganged" popup menu option set
         */

        if (!mSimple) {
          JMenuItem moveUpMenuItem = new JMenuItem("Move to Top (" + numSelected + ")");

          popup.add(moveUpMenuItem);

          JMenuItem moveDnMenuItem = new JMenuItem("Move to Bottom (" + numSelected + ")");
          popup.add(moveDnMenuItem);

          popup.addSeparator();
          JMenuItem toggleItem = new JMenuItem("Toggle Fix Status (" + numSelected + ")");
          popup.add(toggleItem);
          toggleItem.addActionListener(toggleStatus);

          popup.addSeparator();
          JMenuItem removeItem = new JMenuItem("Remove From Route Group (" + numSelected + ")");
          popup.add(removeItem);
          removeItem.addActionListener(removeAction);

          popup.addSeparator();

          moveUpMenuItem.addActionListener(mMoveToTop);
          moveDnMenuItem.addActionListener(mMoveToBottom);
        }

        JMenu useExisting = new JMenu("Use Existing Rule...");
        for (RuleSet rs : theSubstrate.getRuleSets()) {
          if (rs.isTopLevel()) {
            JMenuItem ruleSetItem = new JMenuItem(rs.getName());
            Icon icon = new AColorIcon(16, 16, rs.getColor());
            ruleSetItem.setIcon(icon);
            ruleSetItem.addActionListener(new AddToRuleSet(rs));
            useExisting.add(ruleSetItem);
          }
        }
        popup.add(useExisting);        // allow applying any existing rule
        popup.addSeparator();

        JMenu personalityMenu = new JMenu("Add  To Personality  (" + numSelected + ")");
        for (DeviceTemplate devTemp : theSubstrate.getDeviceTemplates()) {
          Personality.getPersonalities(devTemp, Personality.Type.PORT).forEach((Personality personality) -> {
            JMenuItem personalityItem = new JMenuItem(
                personality.getOwner().getName() + ":" + personality.getName());
            Icon icon = new AColorIcon(16, 16, personality.getColor());
            personalityItem.setIcon(icon);
            personalityItem.addActionListener(new AddToPersonality(personality));
            personalityMenu.add(personalityItem);
          });
        }
        popup.add(personalityMenu);
      }

      JMenuItem showMeItem = new JMenuItem("Show Me");
      popup.add(showMeItem);
      showMeItem.addActionListener(mShowMeActionListener);

      JMenuItem zoomToItem = new JMenuItem("Zoom to");
      popup.add(zoomToItem);
      zoomToItem.addActionListener(mZoomToAction);

      popup.show(e.getComponent(),
          e.getX(), e.getY());
    }

    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }

    public void mouseClicked(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      } else {
        final int column = getCol(e.getX());
        final int row = e.getY() / table.getRowHeight();

        if (row >= 0 && row < mRouteQueueModel.getRowCount() &&
            column == ignoreRouteColumn) {

          // Goes through the command processor with the model row index instead of toggling
          // directly, so the change is issued as a replayable command.
          Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.ignoreSchedConn(%d)", row);
        }

        updateUI();
      }
    }

    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }
  }

  /*
   * Edit permutations of rows in the route queue.
   */

  protected ActionListener mSelectNewToPinSame = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
      Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
      // true limits the new pin choice to the same net; the "any net" listener passes false.
      doNewToPinSelection(per, sc, true);
      mRouteQueueTable.updateUI();
    }
  };

  protected ActionListener mSelectNewToPinAny = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
      Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
      doNewToPinSelection(per, sc, false);
    }
  };

  protected ActionListener mMoveToTop = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.userMoveToTop(%d)", row);
      }
      mRouteQueueTable.updateUI();
    }
  };

  protected ActionListener mMoveToBottom = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.userMoveToBottom(%d)", row);
      }
      mRouteQueueTable.updateUI();
    }
  };

  protected ActionListener toggleStatus = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        RouteQueueRow rqr = (RouteQueueRow) mRouteQueueModel.getRow(row);
        SchedConn sc = rqr.fromto;

        // Each selected row is flipped on its own. A mixed selection stays mixed, with every row's
        // state reversed.
        setIgnore(sc, !getIgnore(sc));
      }

      mRouteQueueTable.updateUI();
    }
  };

  /*
   * This is an encapsulation of routeQueue row extras so that the currency of the row is easier.
   */

  protected class RouteQueueRow {
    Personality per;
    SchedConn fromto;
    boolean toggleFlag;
    DeviceTemplate routingTemplate;

    boolean editing = false;

    public Net getNet() {
      // Null when end A is missing or has no port template. Otherwise the net comes from end A
      // only.
      if (fromto.getHierPortA() == null || fromto.getHierPortA().getDPort() == null) {
        return null;
      }

      return fromto.getHierPortA().getSubstrateNet();
    }
  }

  class AddToPersonality implements ActionListener {
    Personality p;

    public AddToPersonality(Personality p) {
      this.p = p;
    }

    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        RouteQueueRow rqr = (RouteQueueRow) mRouteQueueModel.getRow(row);
        SchedConn sc = rqr.fromto;
        // Both ends are added to the personality; an end without a pin entry is skipped.
        if (sc.getDPPA() != null) {
          PinInstance pi = sc.getDPPA().getPin();
          Cp.exec(
              "com.velvevik.orbit.ui.PersonalityUI.addPinToPersonality(curDb(), \"%s\", \"%s\")",
              pi.getKeyStr(), p.getKeyStr());
        }
        if (sc.getDPPB() != null) {
          PinInstance pi = sc.getDPPB().getPin();
          Cp.exec(
              "com.velvevik.orbit.ui.PersonalityUI.addPinToPersonality(curDb(), \"%s\", \"%s\")",
              pi.getKeyStr(), p.getKeyStr());
        }
      }
      updateUI();
    }
  }

  class AddToRuleSet extends AbstractAction {
    protected final RuleSet rs;

    public AddToRuleSet(RuleSet rs) {
      super(rs.getName(), new AColorIcon(16, 16, rs.getColor()));
      this.rs = rs;
    }

    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        RouteQueueRow rqr = (RouteQueueRow) mRouteQueueModel.getRow(row);
        SchedConn sc = rqr.fromto;
        // Only the pin at end A of each selected row is assigned to the rule set.
        Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.addToRuleSet (\"%s\", \"%s\");",
            rs.getKeyStr(), sc.getHierPortA().getPin().getKeyStr());
      }
      updateUI();
    }
  }

  protected ActionListener mShowMeActionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        RouteQueueRow rqr = mRouteQueueModel.routeQueueRows.get(row);

        // Ends whose second part is null are skipped. Pins are highlighted with their full
        // hierarchical path.
        if ((rqr.fromto.getHierPortA() != null) && (rqr.fromto.getHierPortA().second != null)) {
          HierPin dppFrom = new HierPin(rqr.fromto.getHierPortA().getPath(),
              rqr.fromto.getHierPortA().getPin());
          ShowMeTheWay.addHierPin(fullPathHierPin(dppFrom));
        }

        if ((rqr.fromto.getHierPortB() != null) && (rqr.fromto.getHierPortB().second != null)) {
          HierPin dppTo = new HierPin(rqr.fromto.getHierPortB().getPath(),
              rqr.fromto.getHierPortB().getPin());
          ShowMeTheWay.addHierPin(fullPathHierPin(dppTo));
        }
      }
    }
  };

  /**
   * This is a helper function that zooms the view to the region that the currently selected (or all if
   * none are selected) routing items occupy.
   */
  public void zoomToRouteRegion() {
    ARect bounds = null;
    if (mRouteQueueTable == null) {
      return;
    }

    int[] selectedRows = mRouteQueueTable.getSelectedRows();

    // If none are selected, do them all
    if (selectedRows.length == 0) {
      // With nothing selected, every row's endpoints are used.
      selectedRows = new int[this.mRouteQueueTable.getRowCount()];
      for (int i = 0; i < selectedRows.length; i++) {
        selectedRows[i] = i;
      }
    }

    for (int row : selectedRows) {
      RouteQueueRow rqr = (RouteQueueRow) mRouteQueueModel.routeQueueRows.get(row);

      if ((rqr.fromto.getHierPortA() != null) && (rqr.fromto.getHierPortA().second != null)) {
        APoint2D p = fullPathHierPin(rqr.fromto.getDPPA()).getWorldLoc();
        // The first endpoint found seeds a zero-size rectangle and later points grow it. If no row
        // has a usable endpoint, bounds stays null and the view does not move.
        if (bounds == null) {
          bounds = new ARect(p, p);
        } else {
          bounds.expand(p);
        }
      }
      if ((rqr.fromto.getHierPortB() != null) && (rqr.fromto.getHierPortB().second != null)) {
        APoint2D p = fullPathHierPin(rqr.fromto.getDPPB()).getWorldLoc();
        if (bounds == null) {
          bounds = new ARect(p, p);
        } else {
          bounds.expand(p);
        }
      }
    }

    if (bounds != null) {
      // Enlarges the box by a factor of 1.1 so endpoints on its edge are not clipped at the view
      // border.
      bounds.expand(1.1);    // add a little extra bit
      final DesignView2D view = (DesignView2D) OrbitIO.getCurView();
      view.getCanvas().zoomTo(bounds);
    }
  }

  protected ActionListener mZoomToAction = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      zoomToRouteRegion();
    }
  };

  /*
   * Deletes the wire that has been set on this listener.
   */

  protected class DelWireListener implements ActionListener {
    Wire w;

    /**
     * The wire must be set before the action fires, since actionPerformed uses it without a check.
     */
    public void setSchedConn(Wire w) {
      this.w = w;
    }

    public void actionPerformed(ActionEvent e) {
      w.deleteFromDb();

      OrbitIO.getApp().refreshCurrentView(false);
      updateUI();
    }
  }

  /**
   * Use this for 'dynamic painting' of the currently selected route.
   */
  static class MyDynamicRoutePainter implements InteractiveRouteEditMode.OverlayPainter {
    /**
     * Draws only end B of the connection, as a filled yellow pad.
     */
    SchedConn sc;

    public void setSchedConn(SchedConn sc) {
      this.sc = sc;
    }

    protected void drawIOPad(Graphics2D g, HierPort hp) {
      PortTemplate pt = hp.getDPort();
      DevicePath devPath = hp.getPath();

      ARect r = pt.getBounds();
      // A port template without bounds has nothing to draw.
      if (r == null) {
        return;
      }

      // Only the lower-left and upper-right corners are moved into world space, and the screen
      // rectangle is built from those two points.
      ARect transformedR = new ARect(devPath.transformPt(r.getLL()), devPath.transformPt(r.getUR()));

      DesignView2D view = (DesignView2D) OrbitIO.getCurView();
      DesignCanvas2D.XForm xform = view.getCanvas().getXForm();
      Rectangle screenRect = xform.getScreenRect(transformedR);

      g.fill(screenRect);
      g.fillRect(100, 100, 100, 100);
    }

    protected void paintMe(Graphics2D g) {
      Color oldColor = g.getColor();
      g.setColor(Color.yellow);
      drawIOPad(g, sc.getHierPortB());
      // Restores the caller's color so later overlay painting is not tinted yellow.
      g.setColor(oldColor);
    }

    public void paintOverlay(Graphics2D g) {
      paintMe(g);
    }
  }

  /*
   * Inner class to listen for the Interactive edit mode to get de-installed so that
   * we can hook back into the RouteQueueOverlay
   */

  class InteractiveEditModeListener implements AbstractViewMode.ViewModeListener {
    public void modeUninstalled() {
      // Unhooks itself and clears the field before re-adding the queue overlay, so the next edit
      // mode starts from a fresh listener. Without a current view the overlay is not re-added.
      mInteractiveRouteEditMode.removeViewModeListener(this);
      mInteractiveRouteEditMode = null;

      final DesignView2D v2 = (DesignView2D) OrbitIO.getCurView();

      if (v2 != null) {
        v2.addOverlay(rqo);
      }
    }

    public void modeInstalled() {
    }
  }

  public static void addToRuleSet(String ruleSetKeyStr, String pinInstanceString) {
    Db db = OrbitIO.getCurDb();
    RuleSet ruleSet = (RuleSet) db.getByKeyStr(RuleSet.class, ruleSetKeyStr);
    PinInstance pinInstance = (PinInstance) db.getByKeyStr(PinInstance.class, pinInstanceString);

    // An unknown pin key is logged and ignored. The rule set lookup result is passed on as found.
    if (pinInstance == null) {
      ALog.logError(new IllegalArgumentException(),
          "Invalid pinInstance key '%s' specified to addToRuleSet.", pinInstanceString);
      return;
    }
    addToRuleSet(ruleSet, pinInstance);
  }

  public static void addToRuleSet(RuleSet ruleSet, PinInstance pinInstance) {
    if (pinInstance == null) {
      ALog.logError(new IllegalArgumentException(), "Invalid null pin instance specified to addToRuleSet.");
      return;
    }
    RuleSetMgr.setMyRuleSet(ruleSet, pinInstance);
  }

  protected ActionListener applyToInterfaceListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
      Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
      RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());

      if (rs != null) {
        if (isRuleSetApplicable(per, rs)) {
          // Applies the current row's end-A rule to every connection of the personality whose end
          // A is complete. Each assignment is a separate command.
          for (SchedConn scto : per.getSchedConns()) {
            if (scto.getHierPortA() != null && scto.getHierPortA().complete()) {
              Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.addToRuleSet (\"%s\", \"%s\");",
                  rs.getKeyStr(), scto.getHierPortA().getPin().getKeyStr());
            }
          }
        }
      }

      mRouteQueueTable.updateUI();
    }
  };

  protected Action applyToNetAction = new AbstractAction("Apply This Rule For This Net") {
    public void actionPerformed(ActionEvent e) {
      SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
      Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
      RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());

      if (rs != null) {
        if (isRuleSetApplicable(per, rs)) {
          Net net = sc.getHierPortA().getSubstrateNet();
          for (SchedConn scto : per.getSchedConns()) {
            HierPort fromPin = scto.getHierPortA();
            HierPort toPin = scto.getHierPortB();

            // A connection's net comes from end A when complete, else from end B. Only connections
            // on the current row's net receive the rule, and only when their own end A is
            // complete.
            Net netTo = null;
            if (fromPin.complete()) {
              netTo = fromPin.getSubstrateNet();
            } else if (toPin.complete()) {
              netTo = toPin.getSubstrateNet();
            }

            if (netTo != null && netTo.equals(net)) {
              if (scto.getHierPortA().complete()) {
                Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.addToRuleSet (\"%s\", \"%s\");",
                    rs.getKeyStr(), scto.getHierPortA().getPin().getKeyStr());
              }
            }
          }
        }
      }
      mRouteQueueTable.updateUI();
    }
  };

}
