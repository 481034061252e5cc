/*
 * Builds a Swing dialog that shows the current design's devices in a tree, with a popup menu to
 * route the selected connections on a chosen substrate, to turn its route-layer wires back into
 * connections, or to edit its route constraints in the nested RuleEditDlg. One static instance is
 * kept and reused while the current database stays the same. Routing and wire removal are sent as
 * command strings through Cp.exec. Routing progress arrives through a listener registered with
 * SingleLayerRouter, which updates the progress bar. RuleEditDlg finds or creates a device
 * personality named "SIP_Placement" on the template and saves its constraints, and the route
 * action reads the layer, clearance and width from that same personality.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.router.SingleLayerRouter;
import com.velvevik.orbit.ui.common.DeviceTree;
import com.velvevik.orbit.ui.wb_route.BondRingDefinitionEditDlg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.tree.TreePath;

public class RouteConnectionDlg extends ADialog
{
  //----------------------------------------------------------------------------
  // Static
  //----------------------------------------------------------------------------
  static public void showMe(Frame owner)
  {
    // A new dialog is built when none exists or the current database has changed since the stored
    // one was made. The constructor shows the dialog itself, so only the reuse branch calls
    // setVisible.
    if (mDlg == null || mDlg.mDb != OrbitIO.getCurDb())
    {
      mDlg = new RouteConnectionDlg(owner);
    }
    else
    {
      mDlg.setVisible(true);
    }
  }

  public static class RuleEditDlg extends ADialog
  {
    protected AAppView mView;

    /**
     * Construction, title and init run in this order. init returns before setModal and any layout
     * when setPersonality cannot find or create the personality.
     */
    public static RuleEditDlg createDialog(
      Window owner, Db db, DeviceTemplate devTemp, boolean saveOnlyChanged)
    {
      RuleEditDlg dlg = null;

      dlg = new RuleEditDlg(owner);
      dlg.setTitle("Route Constraints");
      dlg.init(db, devTemp, saveOnlyChanged);

      return dlg;
    }

    /**
     * Uses the first template returned by the substrate's getDeviceTemplates() iterator as the
     * template whose personality is edited.
     */
    @Deprecated
    public static RuleEditDlg createDialog(
      Window owner, Db db, Substrate substrate, boolean saveOnlyChanged)
    {
      RuleEditDlg dlg = null;

      dlg = new RuleEditDlg(owner);
      dlg.setTitle("Route Constraints");
      dlg.init(db, (DeviceTemplate)substrate.getDeviceTemplates().next(),
        saveOnlyChanged);

      return dlg;
    }

    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------
    protected Personality mPersonality = null;
    protected DeviceTemplate mDeviceTemplate = null;
    protected JTextField mTxtName;
    /**
     * Starts with the dialog's background colour. setPersonality runs before any layout, so this
     * starting colour is the one passed to addPersonality when the personality has to be created.
     */
    protected AColorIcon mIconColor = new AColorIcon(16, 16, getBackground());
    /**
     * Set to true after any save, by Apply or OK, and never reset, so it stays true even if the
     * user later cancels.
     */
    protected boolean mAccepted = false;
    protected SimpleConstraintFrame mConstraintFrame;
    /**
     * Passed straight to SimpleConstraintFrame.doSave on every save.
     */
    protected boolean mSaveOnlyChanged;

    //--------------------------------------------------------------------------
    // Start of class
    //--------------------------------------------------------------------------
    public RuleEditDlg(Window owner) throws HeadlessException
    {
      super(owner);
      setRecallBounds(false);
    }

    public boolean getAccepted()
    {
      return mAccepted;
    }

    public String getPersonalityName()
    {
      return mTxtName.getText();
    }

    public Color getPersonalityColor()
    {
      return mIconColor.getColor();
    }

    protected void init(Db db, DeviceTemplate devTemp, boolean saveOnlyChanged)
    {
      mView = OrbitIO.getCurView();
      mSaveOnlyChanged = saveOnlyChanged;
      mDeviceTemplate = devTemp;

      // Must run before the layout, because the constraint frame and the panel title both need
      // mPersonality and mDeviceTemplate.
      if (!setPersonality(db)) return;

      setModal(true);

      GridBagManager l = new GridBagManager(getContentPane());

      Border etch = BorderFactory.createEtchedBorder();

      {
        JPanel basicPanel = new JPanel();
        basicPanel.setBorder(
          BorderFactory.createTitledBorder(
            etch, "Personality of " + mDeviceTemplate.getName()));
        // Until the matching pop, the Name label and the text field are placed inside basicPanel
        // instead of the content pane.
        l.push(basicPanel, GridBagManager.LEFT);
        {
          {
            l.add("Name:");
            mTxtName = new JTextField(10);
            l.add(mTxtName, GridBagManager.FILLX);
          }
          l.pop();

          l.newline();
        }
      }

      {
        // These eight descriptors are the constraints the frame edits. The route action later
        // reads ROUTE_LAYER, WIRE_CLEAR and WIRE_WIDTH from the same personality.
        Constraint.DescriptorList descList = new Constraint.DescriptorList();
        descList.add(Constraint.WIRE_WIDTH);
        descList.add(Constraint.WIRE_CLEAR);
        descList.add(Constraint.ROUTE_LAYER);
        descList.add(Constraint.ROUTE_ANGLE);
        descList.add(Constraint.PIN_EXIT_LENGTH);
        descList.add(Constraint.ROUTE_STRATEGY);
        descList.add(Constraint.ROUTING_GRID);
        descList.add(Constraint.ANIMATION);

        mConstraintFrame = new SimpleConstraintFrame(
          descList, mPersonality, devTemp.getSubstrate(),
          BondRingDefinitionEditDlg.BondRingDialogType.Edit);
        mConstraintFrame.setOpaque(true);
      }
      l.add(mConstraintFrame, GridBagManager.FILLY);

      l.newline();

      l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
      {
        JButton btnApply = new JButton("Apply");
        l.add(btnApply, GridBagManager.RIGHT);
        btnApply.addActionListener(mApply);

        JButton btnOk = new JButton("OK");
        l.add(btnOk, GridBagManager.RIGHT);
        btnOk.addActionListener(mOk);

        JButton btnClose = new JButton("Cancel");
        l.add(btnClose, GridBagManager.RIGHT);

        l.pop();

        // Cancel has no listener of its own. It is handed to enableEscCloseDefaultMinSize together
        // with OK.
        UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
      }

      pack();
      // Fixes the minimum size at the packed preferred size, so the window cannot shrink below its
      // laid-out contents.
      setMinimumSize(getPreferredSize());
      UIUtil.center(this);
      // Fills the name only after the layout exists, because mTxtName is created there. The field
      // is disabled, so the saved name is always the personality's own.
      updateUI();
    }

    protected boolean setPersonality(Db db)
    {
      // This fixed name must match the lookup in mRouteConnection, or routing will not find the
      // constraints edited here.
      String personalityName = "SIP_Placement";
      mPersonality =
        (Personality)Personality.getPersonality(
          mDeviceTemplate, Personality.Type.DEVICE, personalityName)
          .orElse(null);

      if (mPersonality == null)
      {
        String templateKeyStr = mDeviceTemplate.getKeyStr();
        // The three %s placeholders receive the personality name, the template key string and the
        // icon colour as text. The command's result is cast to Personality, and a null result
        // makes init stop.
        Personality personality =
          (Personality)
            Cp.exec(
              "com.velvevik.orbit.ui.PersonalityUI." +
                "addPersonality(\"%s\", " +
                "com.velvevik.acl.db.std.Personality.Type.DEVICE, " +
                "\"%s\", \"%s\")",
              personalityName, templateKeyStr,
              AUtil.colorToString(getPersonalityColor())
            );

        // The command can fail. The pre-condition is not checked here.
        if (personality == null) return false;
        else mPersonality = personality;
      }
      return true;
    }

    protected void updateUI()
    {
      mTxtName.setText(mPersonality.getName());
      mTxtName.setEnabled(false);
    }

    protected ActionListener mChangeColor = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        AColorChooserDlg ccd = AColorChooserDlg.createDialog(
          RuleEditDlg.this, "Select Color", mIconColor.getColor());
        ccd.setShowOpacity(true);
        Color c = ccd.doModal();
        if (c != null) mIconColor.setColor(c);
      }
    };

    protected ActionListener mOk = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        saveConstraints();
        UIUtil.closeWindow(RuleEditDlg.this);
      }
    };

    protected ActionListener mApply = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        saveConstraints();
      }
    };

    private void saveConstraints()
    {
      try
      {
        // If validation throws, nothing is saved and mAccepted keeps its previous value.
        AFieldValidator.validateText(mTxtName);
      }
      catch (AFieldValidator.AFieldValidationException ve)
      {
        return;
      }

      mConstraintFrame.doSave(
        mPersonality, mDeviceTemplate.getSubstrate(), mSaveOnlyChanged);
      mAccepted = true;
    }
  }

  //----------------------------------------------------------------------------
  // Members
  //----------------------------------------------------------------------------
  protected static RouteConnectionDlg mDlg = null;
  protected DeviceTree mDeviceTree;
  private JProgressBar mProgressMeter;
  protected SingleLayerRouter.LoadListener mListener;
  /**
   * The database at construction time, which showMe compares with the current one.
   */
  private Db mDb;
  private Design mDesign;

  private RouteConnectionDlg(Frame owner)
  {
    super(owner);
    setTitle("Route Connections");
    {
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }
    GridBagManager gb = new GridBagManager(this);

    JLabel label1 = new JLabel("Route Selected Connections on ");
    gb.add(label1, GridBagManager.LEFT);

    gb.newline();

    mDb = OrbitIO.getCurDb();
    mDesign = Design.getDesign(mDb);

    mDeviceTree = new DeviceTree(mDesign);
    mDeviceTree.setPopupMenuHandler(mPopupMenuHandler);
    JScrollPane scrollDeviceTree = new JScrollPane(mDeviceTree);
    scrollDeviceTree.setBorder(
      BorderFactory.createTitledBorder("New Parent:"));
    gb.add(scrollDeviceTree, GridBagManager.FILLALL);

    gb.newline();

    mProgressMeter = new JProgressBar(0, 100);
    mProgressMeter.setStringPainted(true);

    gb.add(mProgressMeter, GridBagManager.FILLX);
    gb.newline();

    // The listener is kept in mListener and stays registered with SingleLayerRouter for as long as
    // it is added there.
    SingleLayerRouter.addLoadListener(
      mListener = new SingleLayerRouter.LoadListener()
      {
        @Override
        public void stats(int percent, boolean done, String data)
        {
          // A finished report always shows a full bar, whatever percent is passed in.
          if (done)
          {
            percent = 100;
          }
          mProgressMeter.setValue(percent);

          String s;
          if (done)
          {
            s = data;
          }
          else
          {
            // For example, percent 40 with data "net 3" shows "40% net 3". When done, the text is
            // data alone.
            s = percent + "% " + data;
          }
          mProgressMeter.setString(s);
          Dimension d = mProgressMeter.getSize();
          // Paints the bar at once instead of queuing a repaint, so each progress report appears
          // right away.
          mProgressMeter.paintImmediately(0, 0, d.width, d.height);

          if (done)
          {
            // After routing finishes, the current view is zoomed to fit.
            OrbitIO.getApp().zoomFitCurrentView();
          }
        }
      });

    // Always put the default button first!
    gb.push(new JPanel(), GridBagManager.RIGHT_REMAINX);

    JButton btnClose = new JButton("Close");
    btnClose.addActionListener(
      new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          UIUtil.closeWindow(RouteConnectionDlg.this);
        }
      });
    gb.add(btnClose, GridBagManager.RIGHT);

    gb.pop();

    // This dialog has no default button, so null is passed where RuleEditDlg passes OK.
    UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);

    pack();
    UIUtil.center(this);
    // Showing the dialog inside the constructor is what makes showMe's new-instance branch display
    // it.
    setVisible(true);
  }

  //----------------------------------------------------------------------------
  // Extension point
  //----------------------------------------------------------------------------
  protected DeviceTree.PopupMenuHandler mPopupMenuHandler =
    new DeviceTree.PopupMenuHandler()
    {
      @Override
      public void handlePopup(int x, int y)
      {
        // getSelectedDevicePath selects the first row when nothing is selected. The menu is
        // suppressed only when it returns null, which happens when the tree has no root.
        DevicePath path = getSelectedDevicePath();

        if (path != null)
        {
          mPopupMenu.show(mDeviceTree, x, y);
        }
      }
    };

  protected ActionListener mEditConstraints = new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      // Assumes a non-null path, which the popup guarantees by enabling this item only for a
      // non-empty path. getLast is the deepest device on that path.
      DevicePath path = getSelectedDevicePath();
      Device d = path.getLast();

      RuleEditDlg dlg =
        RuleEditDlg.createDialog(RouteConnectionDlg.this, mDb, d.getTemplate(),
          false);

      // init made the dialog modal, so this call blocks until the user closes it. The window is
      // closed afterwards in any case.
      dlg.setVisible(true);
      UIUtil.closeWindow(dlg);
    }
  };

  protected ActionListener mRouteConnection = new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      DevicePath dp = getSelectedDevicePath();
      if (dp == null)
      {
        ALog.logWarn("Please select a substrate to be routed on.");
        return;
      }

      // Check if device or template
      Device d = dp.getLast();
      if (d == null)
      {
        ALog.logWarn("Please select a substrate to be routed on.");
        return;
      }

      DeviceTemplate dt = d.getTemplate();
      if (dt == null)
      {
        ALog.logWarn("Please select a substrate to be routed on.");
        return;
      }
      // ConnectionCommands routes the selected connections with a layer name and the clearances
      // and width in microns, taken from this template's rules (Edit Constraints).
      Personality rules = Personality.getPersonality(dt, Personality.Type.DEVICE, "SIP_Placement").orElse(null);
      // Each value stays null when the template has no "SIP_Placement" personality. A null layer
      // becomes a literal null in the command, and a null clearance or width becomes 0.
      com.velvevik.acl.db.std.Layer layer = rules == null ? null : Constraint.getValue(mDb, rules, Constraint.ROUTE_LAYER);
      Long clr = rules == null ? null : Constraint.getValue(mDb, rules, Constraint.WIRE_CLEAR);
      com.velvevik.acl.AExpression w = rules == null ? null : Constraint.getValue(mDb, rules, Constraint.WIRE_WIDTH);
      long perMicron = Design.getUnitDistDbuPerMicron(mDb);
      // Integer division truncates. For example, 2500 database units at 1000 units per micron
      // gives 2 microns.
      long clrMicron = clr == null ? 0 : clr / perMicron;
      // The width expression is evaluated, turned into a string, parsed into database units by the
      // design's unit, and then divided by units per micron.
      long widthMicron = w == null ? 0 : Design.getUnit(mDb).fromUserString(String.valueOf(w.evaluate())) / perMicron;
      // The same clearance value fills both the second and third arguments. The %dL placeholders
      // produce Java long literals in the command text.
      Cp.exec("com.velvevik.orbit.cmd.ConnectionCommands.routeSelectedConnections(%s, %dL, %dL, %dL);",
        layer == null ? "null" : "\"" + layer.getName() + "\"", clrMicron, clrMicron, widthMicron);
    }
  };

  protected ActionListener mRemoveRoute = new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      DevicePath dp = getSelectedDevicePath();
      if (dp == null)
      {
        ALog.logWarn("Please select a substrate to remove wires.");
        return;
      }

      // Check if device or template
      Device d = dp.getLast();
      if (d == null)
      {
        ALog.logWarn("Please select a substrate to remove wires.");
        return;
      }

      DeviceTemplate dt = d.getTemplate();
      if (dt == null)
      {
        ALog.logWarn("Please select a substrate to remove wires.");
        return;
      }
      // The device path is put into the command through its string form, inside quotes.
      Cp.exec(
        "com.velvevik.orbit.ui.wb_route.RouterInterface." +
          "turnRoutesToSelectedConnections(\"%s\");", dp);
    }
  };

  /**
   * Field initializers run in textual order, so the three listener fields above already hold
   * values when this menu's initializer block uses them.
   */
  JPopupMenu mPopupMenu = new JPopupMenu()
  {
    protected Action mItemEditConstraints;

    protected Action mItemRouteConnection;

    protected Action mItemRemoveRoute;

    // Dynamic initialization (obtains mItem...) must be declared
    // ONLY after all the members have been declared or created.
    {
      mItemEditConstraints = add("Edit Constraints...", mEditConstraints);
      mItemRouteConnection = add("Route Selected Connections", mRouteConnection
      );
      mItemRemoveRoute = add(
        "Turn Route Layer Wires to Selected Connections", mRemoveRoute);
    }

    // Wraps the listener in a named Action, adds it as a menu item and returns it, so prepare can
    // enable or disable each item later.
    protected Action add(String text, final ActionListener listener)
    {
      Action a =
        new AbstractAction(text)
        {
          protected ActionListener mListener = listener;

          @Override
          public void actionPerformed(ActionEvent e)
          {
            mListener.actionPerformed(e);
          }
        };
      add(a);
      return a;
    }

    @Override
    public void show(Component invoker, int x, int y)
    {
      // Each item's enabled state is refreshed from the current selection just before the menu
      // appears.
      prepare(x, y);
      super.show(invoker, x, y);
    }

    protected void prepare(int x, int y)
    {
      // The path is empty when only the root row is selected, because devicePathFromTreePath skips
      // the RootNode. In that case all three items are disabled.
      boolean popup = getSelectedDevicePath() != null &&
        !getSelectedDevicePath().isEmpty();

      mItemEditConstraints.setEnabled(popup);
      mItemRouteConnection.setEnabled(popup);
      mItemRemoveRoute.setEnabled(popup);
    }
  };

  protected DevicePath getSelectedDevicePath()
  {
    // With no root, this asserts, and when assertions are disabled it returns null. The callers
    // check for that null.
    if (mDeviceTree.getModel().getRoot() == null)
    {
      assert (false);
      return null;
    }

    // With no selection, the first row is selected, so the returned path reflects that row instead
    // of nothing.
    if (mDeviceTree.getSelectionCount() == 0)
      mDeviceTree.setSelectionRow(0);

    TreePath selPath = mDeviceTree.getSelectionPath();
    return devicePathFromTreePath(selPath);
  }

  /**
   * Walks the tree path from the root downwards, skipping the RootNode and collecting each
   * DeviceNode's device. Any other node type fails the assertion and is otherwise skipped. For
   * example, root, then A, then B gives the path [A, B], whose last device is B.
   */
  protected DevicePath devicePathFromTreePath(TreePath tp)
  {
    LinkedList<Device> path = new LinkedList<Device>();
    for (Object o : tp.getPath())
    {
      if (o instanceof DeviceTree.RootNode)
      {
        continue;
      }
      else if (o instanceof DeviceTree.DeviceNode)
      {
        path.add(((DeviceTree.DeviceNode)o).getDevice());
      }
      else
      {
        assert (false);
      }
    }
    return DevicePath.fromList(path);
  }
}
