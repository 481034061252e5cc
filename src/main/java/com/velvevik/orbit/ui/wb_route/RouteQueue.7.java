package com.velvevik.orbit.ui.wb_route;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.ui.RegexFilterField;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.router.InteractiveFilteredPortSelectMode;
import com.velvevik.orbit.automation.router.RouterConnectionOptimizer;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class RouteQueue extends JPanel {

   /**
    * Weak keys let an entry drop once its Personality is no longer referenced elsewhere, so a
    * lookup can return null.
    */
   protected static WeakHashMap<Personality, RoutePersonalizer> mPersonality2Personalizer = new WeakHashMap<Personality, RoutePersonalizer>();
   protected JTable mRouteQueueTable;
   protected JCheckBox mShowMeMode;
   protected JButton mSwapTo,
         mSwapFrom,
         mAddSelectedTo,
         mRemoveSelectedTo,
         mHighlightSelected;

   protected JCheckBox mDissallowNetSwapping;
   protected JComboBox<PinTemplate.Type> mSelectPinFilter;
   protected JButton mSeqUpButton,
         mSeqDnButton,
         mSeqRtButton,
         mSeqLtButton;

   protected JLabel mMatchedLabel,
         mStatus;
   public RouteQueueModel mRouteQueueModel;
   public static RouteQueue theRouteQueue;

   protected void updateCanSwapToPins() {
      int numSelected	= mRouteQueueTable.getSelectedRowCount();
      if (mSimple) {
         //check if they are all in sequence
         int[]	rows	= mRouteQueueTable.getSelectedRows();
         // A selection must be one contiguous block. For example, rows {3,4,6} fail at 4 and 6, so
         // all four sequence buttons are disabled and the later checks are skipped.
         if (numSelected > 1) {
            for (int i = 0; i < rows.length - 1; i++) {
               if (Math.abs(rows[i] - rows[i + 1]) != 1) {
                  mSeqUpButton.setEnabled(false);
                  mSeqDnButton.setEnabled(false);
                  mSeqRtButton.setEnabled(false);
                  mSeqLtButton.setEnabled(false);
                  return;
               }
            }
         }
         // Up and left are only ever disabled here, never enabled. They go off when nothing is
         // selected, when the first selected row is row 0, or when the row above belongs to
         // another personality, so a block never moves across a personality boundary. The checks
         // short-circuit in this order so getRow(rows[0]-1) is only reached with a valid index.
         if (numSelected <= 0
               || rows[0] <= 0
               || rows[0]-1 < 0
               || mRouteQueueModel.getRow(rows[0]).per != mRouteQueueModel.getRow(rows[0]-1).per) {
            if (mSeqUpButton.isEnabled()) {
               mSeqUpButton.setEnabled(false);
            }
            if (mSeqLtButton.isEnabled()) {
               mSeqLtButton.setEnabled(false);
            }
         }
         // Same rule for down and right, using the last selected row: off at the table's last row
         // or when the next row has a different personality. The earlier bounds checks keep
         // getRow(last+1) in range.
         if (numSelected <= 0
               || rows[numSelected-1] >= mRouteQueueModel.getRowCount()-1
               || rows[numSelected-1]+1 > mRouteQueueModel.getRowCount()-1
               || mRouteQueueModel.getRow(rows[numSelected-1]).per != mRouteQueueModel.getRow(rows[numSelected-1]+1).per) {
            if (mSeqDnButton.isEnabled()) {
               mSeqDnButton.setEnabled(false);
            }
            if (mSeqRtButton.isEnabled()) {
               mSeqRtButton.setEnabled(false);
            }
         }
      }
      else {
         if (numSelected == 2) {
            mSwapTo.setEnabled(true);
         }
         else {
            mSwapTo.setEnabled(false);
         }
      }
   }

   protected void updateCanSwapFromPins() {
      if (mSimple) {
         return;
      }
      int	numSelected	= mRouteQueueTable.getSelectedRowCount();
      if (numSelected == 2) {
         mSwapFrom.setEnabled(true);
         int[]	 selectedrows	= mRouteQueueTable.getSelectedRows();
         RouteQueueRow	r1	= mRouteQueueModel.getRow(selectedrows[0]);
         RouteQueueRow	r2	= mRouteQueueModel.getRow(selectedrows[1]);

         // Both rows need a device path before getLast can be called on it.
         if (r1.fromto.getDevicePathA() == null || r2.fromto.getDevicePathA() == null) {
            mSwapFrom.setEnabled(false);
            return ;
         }
         Device			d1	= r1.fromto.getDevicePathA().getLast();
         Device			d2	= r2.fromto.getDevicePathA().getLast();

         // Swapping between two pins of the same device is not offered.
         if (d1 == d2) {
            mSwapFrom.setEnabled(false);
            return ;
         }

         DeviceTemplate	t1	= null;
         if (!r1.fromto.getDevicePathA().isEmpty()) {
            t1	= r1.fromto.getDevicePathA().getLast().getTemplate();
         }
         DeviceTemplate	t2	= null;
         if (r2.fromto.getDevicePathA().size() > 0)	 {
            t2	= r2.fromto.getDevicePathA().getLast().getTemplate();
         }
         // If either template is null, the tooltip and colour keep whatever an earlier call set.
         // Green means a shared template, orange means different templates with equal bounds, red
         // means different sizes.
         if (t1 != null && t2 != null) {
            // The cast makes the call use equals(Object) rather than any equals overload declared
            // on DeviceTemplate.
            if (((Object)t1).equals(t2)) {
               mSwapFrom.setToolTipText(t1.getName() + " is used by both pads");
               mSwapFrom.setForeground(Color.green);
            }
            else {
               if (AUtil.equals(t1.getBounds(), t2.getBounds())) {
                  mSwapFrom.setToolTipText(t1.getName() + " and " + t2.getName() + " are the same size");
                  mSwapFrom.setForeground(Color.orange);
               }
               else {
                  mSwapFrom.setToolTipText(t1.getName() + " and " + t2.getName()
                        + " are different sizes");
                  mSwapFrom.setForeground(Color.red);
               }
            }
         }
      }
      else {
         mSwapFrom.setEnabled(false);
      }
   }

   protected void updateSelectedToPins() {
      if (mSimple) {
         return;
      }
      if (mPinSelectMode != null) {
         // Shows the count in the checkbox, for example "Highlight Mode(3)". The three buttons are
         // enabled only while a select mode exists and has at least one port selected.
         int selectedCount	= mPinSelectMode.getSelectedPorts().size();
         if (selectedCount > 0) {
            mAddSelectedTo.setEnabled(true);
            mRemoveSelectedTo.setEnabled(true);
            mHighlightSelected.setEnabled(true);
            mShowMeMode.setText("Highlight Mode(" + selectedCount + ")");
         }
         else {
            mAddSelectedTo.setEnabled(false);
            mRemoveSelectedTo.setEnabled(false);
            mHighlightSelected.setEnabled(false);
            mShowMeMode.setText("Highlight Mode");
         }
      }
      else {
         mAddSelectedTo.setEnabled(false);
         mRemoveSelectedTo.setEnabled(false);
         mHighlightSelected.setEnabled(false);
         mShowMeMode.setText("Highlight Mode");
      }
   }

   protected void updateStatus() {
      int		fromCount	= 0;
      int		toCount	= 0;
      int		assigned	= 0;
      int		wires	= 0;
      for (int row = 0; row < mRouteQueueModel.getRowCount(); row++) {
         RouteQueueRow rqr = mRouteQueueModel.getRow(row);
         SchedConn sc = rqr.fromto;
         boolean hasFrom = false;
         boolean hasTo = false;
         // An end counts only when both its device path and its port are set.
         if (sc.getDevicePathA() != null && sc.getPortA() != null) {
            hasFrom	= true;
         }
         if (sc.getDevicePathB() != null && sc.getPortB() != null) {
            hasTo	= true;
         }
         if (hasFrom) {
            fromCount++;
         }
         if (hasTo) {
            toCount++;
         }
         // Only fully assigned rows can count as wires, and only with CompletionStatus.All.
         if (hasFrom && hasTo) {
            assigned++;
            CompletionStatus cs = getCompletionStatus(sc);
            if (cs.equals(CompletionStatus.All)) {
               wires++;
            }
         }
      }
      // For example: "From Pad: 5 To Pad: 4 Assigned: 4 Wires: 2".
      String status	= COLFROMPAD + ": " + fromCount + " " + COLTOPAD + ": " + toCount + " Assigned: " + assigned + " Wires: " + wires;
      mStatus.setForeground(Color.red);
      if (fromCount == assigned) {
         mStatus.setForeground(Color.blue);
      }
      // Colour precedence is red, then blue, then green, with the later test winning. An empty
      // table gives fromCount = wires = 0, so it shows green.
      if (fromCount == wires) {
         mStatus.setForeground(Color.green);
      }
      // Reflect the routed count on each personality's bundle
      if (mSimple) {
         // Every personality's bundle gets the same wires total, counted over all rows of the
         // table rather than per personality. _bundle is unset first so a failed lookup cannot
         // leave the previous bundle in place.
         for (String s : mPerStrList) {
            Personality per	= (Personality)OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            Bundle bundle	= Bundle.getBundle(per);
            if (bundle != null) {
               Cp.exec("unset(\"_bundle\")");
               Cp.exec("_bundle = %s;", CpHelper.getObjCmdStr(	bundle));
               Cp.exec("_bundle.setNumRouted(%d);", wires);
            }
         }

      }

      mStatus.setText(status);

   }

   protected void updateSchedList() {
      ArrayList<SchedConn> current = new ArrayList<SchedConn>();
      for (RouteQueueRow r : mRouteQueueModel.routeQueueRows) {
         current.add(r.fromto);
      }
      // The overlay receives the connections in current table order.
      rqo.setInterfaceList(current);

   }

   protected ActionListener mOptimizeAction = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
         for (String s : mPerStrList) {

            if (mDissallowNetSwapping.isSelected()) {
               // The personality key sits unescaped between double quotes in the command, so it
               // must not contain a double quote.
               Cp.exec(	"com.velvevik.orbit.ui.wb_route.RouteQueue.optimizeWithoutSwap (\""+s+"\");");
            } // otherwise we allow swapping
            else {
               Cp.exec(	"com.velvevik.orbit.ui.wb_route.RouteQueue.optimizeWithSwap (\""+s+"\");");
            }
            Cp.exec(	"com.velvevik.orbit.ui.wb_route.RouteQueue.resetOrder(\""+s+"\");");
         }
         // Every row is selected after optimizing.
         mRouteQueueTable.selectAll();
         mRouteQueueTable.updateUI();
      }
   };

   /**
    * Does nothing while no RouteQueue instance is registered.
    */
   public static void scChanged() {
      if (theRouteQueue != null) {
         theRouteQueue.mRouteQueueModel.buildTableFromSchedConn();
         theRouteQueue.mRouteQueueTable.updateUI();
      }
   }

   public static void optimizeWithoutSwap(String personalityKey) {
      Db db = OrbitIO.getCurDb();
      Personality	personality	= Personality.getByKeyStr(db, personalityKey);
      final RouterConnectionOptimizer	rco	= new RouterConnectionOptimizer();
      rco.allowSwapping(false);
      int count	= personality.getSchedConnCount();
      // An empty personality returns before scChanged, so the table is not rebuilt.
      if (count == 0) {
         return;
      }

      // Locked (ignored) connections are not loaded, and an end is loaded only when it has both a
      // port and a path. The optimizer therefore never sees half-defined ends.
      for (SchedConn sc : personality.getSchedConns()) {
         if (getIgnore(sc)) {
            continue;
         }
         HierPort from	= sc.getHierPortA();
         HierPort to	= sc.getHierPortB();
         if (from != null && from.getDPort() != null && from.getPath() != null) {
            rco.loadFromPad(from);
         }
         if (to != null && to.getDPort() != null && to.getPath() != null) {
            rco.loadToPad(to);
         }
      }
      rco.setPersonality(personality);
      // The personalizer may be null when none is registered for this personality. Existing
      // connections are replaced and reordered only when go reports success, but scChanged runs
      // either way.
      if (rco.go(mPersonality2Personalizer.get(personality))) {
         removeSchedConnFromPersonality(personality);
         ArrayList<SchedConn>	best	= rco.getBest(personality);
         for (SchedConn sc2 : best) {
            addSchedToPersonality(sc2, personality);
         }
         resetOrder(personality);
      }
      scChanged();
   }

   public static void optimizeWithSwap(String personalityKey) {
      Db db = OrbitIO.getCurDb();
      Personality	personality	= Personality.getByKeyStr(db, personalityKey);
      final RouterConnectionOptimizer	rco	= new RouterConnectionOptimizer();
      rco.allowSwapping(true);
      int count	= personality.getSchedConnCount();
      if (count == 0) {
         return;
      }

      for (SchedConn sc : personality.getSchedConns()) {
         if (getIgnore(sc)) {
            continue;
         }
         HierPort from	= sc.getHierPortA();
         HierPort to	= sc.getHierPortB();
         if (from != null && from.getDPort() != null && from.getPath() != null	) {
            rco.loadFromPad(from);
         }
         if (to != null && to.getDPort() != null && to.getPath() != null) {
            rco.loadToPad(to);
         }
      }
      rco.setPersonality(personality);
      if (rco.go(mPersonality2Personalizer.get(personality))) {
         removeSchedConnFromPersonality(personality);
         ArrayList<SchedConn>	best	= rco.getBest(personality);
         for (SchedConn sc2 : best) {
            addSchedToPersonality(sc2, personality);
         }
         resetOrder(personality);
      }
      scChanged();
   }

   InteractiveFilteredPortSelectMode	mPinSelectMode	= null;
   protected boolean							mSimple;
   /**
    * Static, so it is shared by every RouteQueue instance and by the static optimize methods.
    */
   protected static LinkedList<String>			mPerStrList	= new LinkedList<String>();

   public void showMeChanged() {
      if (mShowMeMode.isSelected()) {
         doCanvasFindMode((PinTemplate.Type)mSelectPinFilter.getSelectedItem());
         // In simple mode the add, remove and highlight buttons are left untouched.
         if (mSimple) {
            return;
         }
         mAddSelectedTo.setEnabled(true);
         mRemoveSelectedTo.setEnabled(true);
         mHighlightSelected.setEnabled(true);
      }
      else {
         // The mode is uninstalled before the reference is dropped, and the view is refreshed
         // afterwards so its highlighting goes away.
         if (mPinSelectMode != null) {
            mPinSelectMode.iAmUninstallingMySelf();
         }
         mPinSelectMode	= null;
         OrbitIO.getApp().refreshCurrentView(true);
         if (mSimple) {
            return;
         }
         mAddSelectedTo.setEnabled(false);
         mRemoveSelectedTo.setEnabled(false);
         mHighlightSelected.setEnabled(false);
      }
   }

   protected ActionListener mShowMeChanged	= new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
         showMeChanged();
      }

   };
   protected RegexFilterField.FilterListener mFilterListener	= new RegexFilterField.FilterListener() {
      @Override
      public void filter(Pattern pattern) {
         // The label and selection are cleared before the null check, so a null pattern leaves
         // nothing selected.
         mMatchedLabel.setText("");
         mRouteQueueTable.clearSelection();
         if (pattern == null) {
            return ;
         }
         int	matches	= 0;
         int i	= 0;
         for (RouteQueueRow r : mRouteQueueModel.routeQueueRows) {
            if (r.getNet() != null) {
               // matches() must match the whole net name, not a substring. Rows without a net are
               // skipped, but i still advances so it stays equal to the model row index.
               if (pattern.matcher(r.getNet().getName()).matches()) {
                  mRouteQueueTable.addRowSelectionInterval(i, i);
                  matches++;
               }
            }
            i++;
         }
         mRouteQueueTable.updateUI();
         mMatchedLabel.setText("Matches: " + matches);
      }
   };

   public static enum CompletionStatus {
      All,
      Partial,
      None
   };

   protected static SchedConn findSCThatMatches(Personality p, HierPin from, HierPin to) {
      if (from == null) {
         return null;
      }
      if (to == null) {
         return null;
      }
      if (from.getPath() == null) {
         return null;
      }
      if (from.getPin() == null) {
         return null;
      }
      if (to.getPath() == null) {
         return null;
      }
      if (to.getPin() == null) {
         return null;
      }
      if (to.getPinTemplate() == null) {
         return null;
      }
      // Returns the first connection with both ports set whose paths match and whose ports equal
      // each pin's first port template. Any null input or missing part returns null.
      for (SchedConn sc : p.getSchedConns()) {
         if (sc.getPortB() != null && sc.getPortA() != null) {

            if (sc.getDevicePathA().equals(from.getPath())
                  && sc.getDevicePathB().equals(to.getPath())
                  && ((Object)sc.getPortA()).equals(from.getPinTemplate().getFirstPortTemplate())
                  && ((Object)sc.getPortB()).equals(to.getPinTemplate().getFirstPortTemplate())) {
               return sc;
            }
         }

      }
      return null;
   }

   /**
    * This overload has no null guards: from, its path and its pin template must be non-null. Only
    * connections valid at both ends are considered.
    */
   protected static SchedConn findSCThatMatches(Personality p, HierPin from) {

      for (SchedConn sc : p.getSchedConns()) {
         if (sc.isValidBoth()) {
            if (sc.getDevicePathA().equals(from.getPath())
                  && ((Object)sc.getPortA()).equals(from.getPinTemplate().getFirstPortTemplate())) {
               return sc;
            }
         }
      }
      return null;
   }

   protected class RouteQueueRow {
      Personality		per;
      SchedConn		fromto;
      boolean			toggleFlag;
      DeviceTemplate	routingTemplate;
      boolean			editing	= false;

      public Net getNet() {
         // Returns null when the A end has no port.
         if (fromto.getHierPortA() != null && fromto.getHierPortA().getDPort() != null) {
            return fromto.getHierPortA().getSubstrateNet();
         }
         return null;
      }
   }

   protected RouteQueueOverlay	rqo;

   protected TableCellRenderer	tcr;

   /**
    * The header renderer compares against these indices. The to-pad and length headers get
    * tooltips only outside simple mode.
    */
   protected int	routeStatusColumn	= 0;
   protected int	ignoreRouteColumn	= 1;
   protected int	netNameColumn		= 2;
   protected int	fromPadNameColumn	= 3;
   protected int	toPadNameColumn		= 4;
   protected int	lengthNameColumn	= 5;
   protected int	hintThreatenColumn	= 6;
   protected int	ruleNameColumn		= 7;
   protected String COLFROMPAD			= "From Pad";
   protected String COLTOPAD				= "To Pad";

   public class ColumnHeaderRender implements TableCellRenderer {

      @Override
      public Component getTableCellRendererComponent(
            JTable table,					Object value,									boolean isSelected,
            boolean hasFocus,				int row,											int column) {
         // Returns null when there is no delegate renderer or it does not produce a JLabel.
         if (tcr == null) {
            return null;
         }
         Component c	= tcr.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         JLabel	label	= null;
         if (c instanceof JLabel) {
            label	= (JLabel)c;
            // The tooltip is reset on every call so text set for one header does not carry over to
            // the next.
            label.setToolTipText("");
            if (column == routeStatusColumn) {
               label.setText("");
               label.setIcon(OrbitIcons.CHECK);
               label.setToolTipText("Shows if a route has fully met the rule set, right click to sort");
            }
            else if (column == ignoreRouteColumn) {
               label.setText("");
               label.setIcon(OrbitIcons.LOCK);
               label.setToolTipText("Locking the connection will prevent further changes");
            }
            else if (column == netNameColumn) {
               label.setToolTipText("Right clicking here allows you to sort the nets by net name");
            }
            else if (column == fromPadNameColumn) {
               label.setToolTipText("Right clicking here allows you to show different features of the " + COLFROMPAD);
            }
            else if (!mSimple && column == toPadNameColumn) {
               label.setToolTipText("Right clicking here allows you to show different features of the " + COLTOPAD);
            }
            else if (!mSimple && column == lengthNameColumn) {
               label.setToolTipText("Right clicking here allows you to show different length representations of the connection");
            }
            else if (column == ruleNameColumn) {
               label.setToolTipText("The rule to be used for the connection, right click for sorting");
            }
            else if (column == hintThreatenColumn) {
               label.setToolTipText("Reflect the crossing count of schedule connection");
            }
            return c;
         }
         else {
            return null;
         }
      }
   }
}
