/*
 * A canvas mode in which the user picks a "from" pin and then a "to" pin in the design view, and
 * the code connects them. Each mouse move builds a PortGetter that collects the ports within the
 * snap distance of the cursor. The 'n' key steps through overlapping ports and ESC drops the
 * chosen start. The second left click runs the static connect method through Cp.exec and keeps
 * each returned SchedConn in dynamicConnections, which paintOverlay draws. A companion dialog
 * shows pin and net names, the snap distance and two options, and updateStatus refreshes it after
 * every move, click or key. Closing the dialog saves the snap distance and switches the view back
 * to the prior mode, if one was recorded.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.edaMgrs.HConnEngine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * View mode to make connections between pins.
 */
public class MakeConnectionMode extends AbstractViewMode {
  /** Key to install Mode. */
  public static final String MODE_KEY = "MakeAConnectionMode";

  /** Name of Mode for Menus. */
  public static final String MODE_NAME = "Make A Connection";

  /**
   * Install MakeConnectionMode onto passed in DesignView2D.
   * 
   * @param view View to install this mode on.
   */
  public static void install(DesignView2D view) {
    // A null view is ignored silently and no mode is installed.
    if (view == null) {
      return;
    }

    // Install will replace current mode so just create a new one.

    view.setMode(new MakeConnectionMode());
  }

  /** Within snap distance from click to check for pin. */
  private static Double snapDistUser = 100.0;

  /**
   * Remembers the prior mode of the view before installing this one.
   */
  @Override
  public void installMode(DesignView2D view) {
    // oldMode is static, so one prior mode is shared by every instance. The dialog's windowClosing
    // handler reads it to switch the view back.
    oldMode = view.getPriorMode();
    super.installMode(view);
  }

  @Override
  public void uninstallMode() {
    // oldMode is cleared before the dialog is closed. If the dialog's windowClosing handler runs
    // during uninstall, it then finds null and does not set another mode.
    oldMode = null;

    uninstallMe();
  }

  /**
   * Removes the overlay and closes the dialog before the base class uninstalls the mode; each step
   * is skipped when its object is null.
   */
  protected void uninstallMe() {
    if (mOverlay != null) {
      mView.removeOverlay(mOverlay);
    }
    if (mDialog != null) {
      UIUtil.closeWindow(mDialog);
    }

    super.uninstallMode();
  }

  /** Within snap distance from click to check for pin, in Internal units. */
  protected long snapDistInternal;

  /** Design units. */
  protected Unit unit;

  /**
   * Nothing is set up here; the dialog, unit and snap distance are built in installedMode once a
   * view is attached.
   */
  public MakeConnectionMode() {

  }

  /**
   * Last cursor position in screen pixels. It stays null until the first mouse move; paintOverlay
   * and PortGetter read it.
   */
  protected Point mCurLoc = null;
  protected Db mDb = null;

  protected boolean mConnecting = false;

  /**
   * Identifies the first pin in a connection.
   */
  protected PortGetter mConnectingStart = null;

  /**
   * Identifies the last pin in a connection.
   */
  protected PortGetter mConnectingEnd = null;

  /**
   * Port under the cursor. It is rebuilt on every mouse move and every 'n' press, and the first or
   * second click takes it as start or end.
   */
  protected PortGetter mOverPort = null;

  /**
   * Index among the overlapping ports under the cursor. It grows without bound on each 'n' press,
   * PortGetter wraps it with a modulo, and it resets to 0 when nothing is under the cursor.
   */
  protected int mNthPort = 0;

  protected JDialog mDialog = null;
  protected String mWindowTitle = "Make A Connection";

  /**
   * Whether the dialog was showing when the view was hidden, so the dialog is shown again only if
   * it had been visible.
   */
  protected boolean mWasVisible;

  protected JLabel mFromPinLabel;
  protected JLabel mToPinLabel;
  protected JLabel mFromPinName;
  protected JLabel mFromNetName;
  protected JLabel mToPinName;
  protected JLabel mToNetName;
  protected JLabel mCommonSubstrate;
  protected JTextField mSnapDistance;
  protected JCheckBox mDisconnectPrior;
  protected JCheckBox mRescheduleAfterEach;

  protected HierInst<PortTemplate> mFromPort = null;

  protected LinkedList<HierInst<PortTemplate>> mToPortList =
      new LinkedList<HierInst<PortTemplate>>();
  /**
   * Connections made since this mode was installed. installedMode clears the list and paintOverlay
   * draws each entry in mDoneColor.
   */
  protected LinkedList<SchedConn> dynamicConnections = new LinkedList<SchedConn>();

  /**
   * The start, end and done colours are shared by the dialog labels and the overlay lines, so the
   * same side has the same colour in both.
   */
  protected Color mStartColor = Color.red.darker();
  protected Color mEndColor = Color.green.darker();
  protected Color mDoneColor = Color.blue.darker();

  /** Design view mode swithed from when this mode started. */
  protected static DesignView2D.ViewMode oldMode = null;

  /**
   * Method installedMode.
   * 
   * @see
   * com.velvevik.orbit.ui.canvas_modes.AbstractViewMode#installedMode()
   */
  @Override
  protected void installedMode() {
    // A repeated installedMode first closes any dialog left from an earlier run.
    if (mDialog != null) {
      UIUtil.closeWindow(mDialog);
    }

    // Build Layout

    dynamicConnections.clear();

    mDb = OrbitIO.getCurDb();

    unit = Design.getUnit(mDb);
    // snapDistUser is in user units and is static, so the value carries over between instances.
    // The internal value is what PortGetter's proximity search and the snap circle use.
    snapDistInternal = unit.fromUser(snapDistUser);

    mDialog = new JDialog(OrbitIO.getMainWindow(), mWindowTitle);

    // Each row is opened with pushFillX and ended with popNl; the value label added with FILLX
    // takes the extra width.
    GridBagManager l = new GridBagManager(mDialog.getContentPane());

    l.pushFillX();
    mFromPinLabel = new JLabel("From Pin:");
    l.add(mFromPinLabel);
    mFromPinName = (JLabel) l.add(new JLabel(), GridBagManager.FILLX);
    mFromPinName.setForeground(mStartColor);
    l.popNl();

    l.pushFillX();
    l.add("From Net:");
    mFromNetName = (JLabel) l.add(new JLabel(), GridBagManager.FILLX);
    mFromNetName.setForeground(mStartColor);
    l.popNl();

    l.pushFillX();
    mToPinLabel = new JLabel("To Pin:");
    l.add(mToPinLabel);
    mToPinName = (JLabel) l.add(new JLabel(), GridBagManager.FILLX);
    mToPinName.setForeground(mEndColor);
    l.popNl();

    l.pushFillX();
    l.add("To Net:");
    mToNetName = (JLabel) l.add(new JLabel(), GridBagManager.FILLX);
    mToNetName.setForeground(mEndColor);
    l.popNl();

    l.pushFillX();
    l.add("Snap Distance:");
    mSnapDistance = (JTextField) l.add(new JTextField(6), GridBagManager.LEFT);
    l.addFillX();
    l.popNl();
    mSnapDistance.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Pressing Enter parses the field as a Double. Text that is not a number makes
        // Double.valueOf throw, and both snap distances keep their previous values.
        snapDistUser = Double.valueOf(mSnapDistance.getText());
        snapDistInternal = unit.fromUser(snapDistUser);
      }

    });

    // Selected by default, so connect first moves the target pin to its template's unused net
    // before assigning the source net.
    mDisconnectPrior = (JCheckBox) l.add(
        new JCheckBox("Disconnect TO Pins prior to connection"), GridBagManager.LEFT);

    mDisconnectPrior.setSelected(true);

    l.newline();
    l.newline();

    // Off by default; when selected, each successful connection is followed by a run of reschedule
    // through Cp.exec.
    mRescheduleAfterEach = (JCheckBox) l.add(new JCheckBox(
        "Reschedule afer each connection"),  GridBagManager.FILLX_REMAINX);
    mRescheduleAfterEach.setSelected(false);
    l.addFillY();

    // Labels get their text before pack, so the dialog is sized with the label rows filled in.
    updateStatus();

    // Set Location

    mDialog.pack();

    // The dialog is centred horizontally under the view. For example, a view at x 0 with width 800
    // and a dialog 300 wide gives x = 0 + 400 - 150 = 250, with y at the view's bottom edge. The
    // point is then converted from the parent's coordinates to the screen.
    Rectangle viewBounds = mView.getBounds();

    Point p = new Point(viewBounds.x + viewBounds.width / 2
        - mDialog.getBounds().width / 2, viewBounds.y + viewBounds.height);

    SwingUtilities.convertPointToScreen(p, mView.getParent());

    Settings settings = Settings.getSettings("MakeConnection");

    // A saved "SnapDistance" replaces the static value, which serves as the default; only the text
    // field and snapDistUser are updated here.
    snapDistUser = (Double) settings.getSetting("SnapDistance", snapDistUser);
    mSnapDistance.setText("" + snapDistUser);

    mDialog.setLocation(p);

    mDialog.setVisible(true);
    mWasVisible = true;

    // On close this handler detaches the view listener, saves the snap distance and drops the
    // dialog reference. It then restores the prior mode when one was recorded.
    mDialog.addWindowListener(new WindowAdapter() {
      /**
       * @see
       * java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
       */
      @Override
      public void windowClosing(WindowEvent e) {
        mView.removeComponentListener(mViewComponentListener);
        settings.putSetting("SnapDistance", snapDistUser);
        settings.save();

        mDialog = null;

        if (oldMode != null) {
          mView.setMode(oldMode);
        }

        super.windowClosing(e);
      }
    });

    mDialog.addWindowListener(new WindowAdapter() {

      /**
       * @see
       * java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
       */
      @Override
      public void windowClosing(WindowEvent e) {
        super.windowClosing(e);
      }
    });

    // Lets the dialog hide and show along with the view.
    mView.addComponentListener(mViewComponentListener);

    updateStatus();
    createKeyBindings();
    String html =
        "<html>" + " Click The "
            + "<font color=\"red\"> From </font>" + "pin and then a "
            + "<font color=\"green\">To </font>" + "pin"
            + "." + "<br>" + "Use " + "'n'"
            + " to cycle through overlapping pads. " + "<br>"
            + "Use " + "ESC"
            + " to back out of starting pin selection."+"</html>";

    // Shows the user the click order and the 'n' and ESC keys.
    informUser(html);
  }

  /**
   * Each Action is stored in the view's ActionMap under a name, and bindKey then maps a keystroke
   * to that name in the InputMap.
   */
  protected void createKeyBindings() {
    ((JComponent) getViewComponent()).getActionMap().put("NextPin",
        incrPin);
    // KeyStroke.getKeyStroke("N") parses as pressing the N key with no modifiers, so an unshifted
    // n triggers it.
    bindKey("N", "NextPin");

    ((JComponent) getViewComponent()).getActionMap().put("BackMode", backMode);
    bindKey("ESCAPE", "BackMode");
  }

  /**
   * Cancels the selection of the starting pin.
   */
  protected Action backMode = new AbstractAction() {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Only the start is cleared; the mode goes back to picking a from pin.
      if (mConnectingStart != null) {
        mConnectingStart = null;
      }

      updateStatus();
    }
  };

  /**
   * Cycle through overlapping pads in the pin list.
   */
  protected Action incrPin = new AbstractAction() {
    /**
     * Cycle through overlapping pads in the pin list.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      ++mNthPort;

      // A new PortGetter with the larger index picks the next overlapping port at the same cursor
      // spot.
      mOverPort = new PortGetter(mCurLoc, mNthPort);

      repaintOverlay();
      updateStatus();
    }
  };

  /**
   * Binds with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so a key fires only while focus is in the view
   * or inside it. A key string that KeyStroke cannot parse returns null, is logged, and binds
   * nothing.
   */
  public void bindKey(String key, String action) {
    KeyStroke keyStroke = KeyStroke.getKeyStroke(key);
    if (keyStroke == null) {
      ALog.logWarn(
          "Invalid key stroke '%s' specified while attempting to bind key stroke"
          + "to action '%s'.",
          new Object[] { key, action });
      return;
    }

    InputMap inputMap = ((JComponent) getViewComponent())
        .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    inputMap.put(keyStroke, action);
  }

  @Override
  public void mouseMoved(DesignView2D.MouseAction e) {
    super.mouseMoved(e);
    // The cursor position is stored first because PortGetter and paintOverlay both read it.
    mCurLoc = e.getPoint();
    mOverPort = new PortGetter(mCurLoc, mNthPort);
    // With nothing under the cursor the index resets, so the next hovered group starts from its
    // first port.
    if (mOverPort.mPortTemplate == null) {
      mNthPort = 0;
    }
    updateStatus();
    repaintOverlay();
  }

  @Override
  public void mouseClicked(DesignView2D.MouseAction e) {
    super.mouseClicked(e);

    if (e.isConsumed()) {
      return;
    }

    // Only left clicks act; clicks consumed by the base class or other buttons are ignored.
    if (e.getButton() != MouseEvent.BUTTON1) {
      return;
    }

    // Rebuilds mOverPort at the click point, since the last move event may be stale.
    mouseMoved(e); // Make sure the PortGetter is up to date.

    PortGetter c = null;

    c = mOverPort;

    // First click: a start is recorded only on a port whose pin net is not the unused net. A click
    // on empty space does nothing.
    if (mConnectingStart == null) {
      if (c.mPortTemplate != null) {
          if(!((PortTemplate)c.mPortTemplate.getDbObject()).getPinTemplate()
                  .getNet().isUnused()) {

          mConnectingStart = c;
        } else {
            ALog.logWarn("Can not start a connection from NetUnused");
        }
      }
    } else {
      // Second click away from any port logs a warning and returns without repainting or updating
      // the status.
      if (c.mPortTemplate == null) {
        ALog.logWarn("No Pin");
        return; // Nothing to connect.
      }

      mConnectingEnd = c;

      // Invoke CP API

      SchedConn sc = null;

        // The connection runs as a command string through the command processor, which calls the
        // static connect below. Device paths and pin names are quoted as strings, and the
        // disconnect flag is passed as a boolean.
        sc = (SchedConn) Cp.exec("com.velvevik.orbit.ui.canvas_modes.MakeConnectionMode.connect ("
          + "\"%s\", \"%s\",\"%s\",\"%s\",%b);",
          new Object[] { mConnectingStart.getPinPath().toString(),
          mConnectingStart.getPinTemplate().getName(),
          mConnectingEnd.getPinPath().toString(),
          mConnectingEnd.getPinTemplate().getName(),
          Boolean.valueOf(mDisconnectPrior.isSelected()) });
      // Check if connection succeeded and add this schedconn to include when
      // creating topology.
      if (sc != null) {
        // On success both ends are cleared for the next connection. On a null result
        // mConnectingStart stays set, so another target can be clicked.
        dynamicConnections.add(sc);
        mConnectingStart = null;
        mConnectingEnd = null;

        if (mRescheduleAfterEach.isSelected()) {
          Cp.exec(
              "com.velvevik.orbit.ui.canvas_modes.MakeConnectionMode.reschedule ();",
              new Object[] {});
        }

        // Repaint

        OrbitIO.getApp().refreshCurrentView(false/* full */);
      }
    }

    repaintOverlay();
    updateStatus();
  }

  /**
   * Rebuilds connections for the whole current database with HConnEngine.
   */
  public static void reschedule() {
    Db db = OrbitIO.getCurDb();
    HConnEngine ce = new HConnEngine(db);

    ce.createConnections();
  }

  /**
   * Make a connection between two pins.
   *
   * @param fromPathString path of the device holding the source pin.
   * @param fromPinTemplateName name of the source pin.
   * @param toPathString path of the device holding the target pin.
   * @param toPinTemplateName name of the target pin.
   * @param disconnect whether to disconnect the target pin first.
   * @return SchedConn representing the invoked connection
   */
  public static SchedConn connect(String fromPathString,
      String fromPinTemplateName, String toPathString,
      String toPinTemplateName, boolean disconnect) {
    // Every lookup failure logs a warning and returns null before any net is changed; changes to
    // the data begin only at the disconnect step.
    Db db = OrbitIO.getCurDb();
    DevicePath fromPath = DevicePath.fromString(db, fromPathString);

    if (fromPath == null) {
      ALog.logWarn(fromPathString + " " + "is not a valid path");
      return null;
    }

    DevicePath toPath = DevicePath.fromString(db, toPathString);
    if (toPath == null) {
      ALog.logWarn(toPathString + " " + "is not a valid path");
      return null;
    }

    // The pin is looked up by name on the template of the last device in the path, so the path
    // must end at the device that owns the pin.
    PinTemplate fromPin =
        fromPath.getLast().getTemplate().getPinByName(fromPinTemplateName);

    if (fromPin == null) {
      ALog.logWarn(
          fromPinTemplateName + " " + "is a not a valid pin");
      return null;
    }

    // Repeats the click-time check, so callers of the command are also refused a source on the
    // unused net.
    if(fromPin.getNet().isUnused()) {
        ALog.logWarn("Can not connect from a net unused");
        return null;

    }

    PinTemplate toPin =
        toPath.getLast().getTemplate().getPinByName(toPinTemplateName);

    if (toPin == null) {
      ALog.logWarn(
          toPinTemplateName + " " + "is a not a valid pin");
      return null;
    }

    // The name carried to the target is the source net's topmost name as seen through fromPath,
    // not the local net name.
    String netName =
        NetMap.getTopmostNet(fromPin.getNet(), fromPath).getName();

    // With disconnect set, the target pin is moved to its template's unused net, so the branch
    // below always applies.
    if (disconnect) {
      toPin.setNet(toPin.getDeviceTemplate().getNetUnused());
    }

    Net net = toPin.getNet();

    // For a target on the unused net, a net named netName is created in the target's device
    // template when none by that name exists there, and net is then assigned to the pin. A target
    // already on another net keeps it.
    if (net.isUnused()) {
      DeviceTemplate dt = toPin.getDeviceTemplate();
      if (dt.getNet(netName) == null) {
        net = Net.create(dt, netName);
      }

      toPin.setNet(net);
    }

    // The shared substrate template, which may be null, is passed to mapNetUpPath together with
    // toPath and netName.
    DeviceTemplate highestCommonTemplate =
        highestCommonSubstrate(net.getDb(), fromPath, toPath);

    toPin.mapNetUpPath(toPath, highestCommonTemplate, netName);

    PinInstance pi = toPath.getLast().getPin(toPin);

    // Marks the target pin instance as having its net set by the connection option.
    pi.setNetSetterType(PinInstance.NetSetterType.CONNECTION_OPT);

    // Finally, construct 'passive' schedconn object to return.

    SchedConn sc = new SchedConn();

    sc.setPortA(fromPath, fromPin.getFirstPortTemplate());
    sc.setPortB(toPath, toPin.getFirstPortTemplate());

    return sc;
  }

  /**
   * highestCommonSubstrate.
   * 
   * @return the highest substrate template shared by both paths, or null
   */
  public static DeviceTemplate highestCommonSubstrate(Db db,
                                                      DevicePath from,
                                                      DevicePath to) {
    // Collects substrate templates in the order each path iterates its devices. It returns the
    // first from-side one that also appears on the to side. For example, from [A, B] and to [C, B]
    // it returns B; with no overlap, or an empty list, it returns null.
    ArrayList<DeviceTemplate> fromSubstrates =
        new ArrayList<DeviceTemplate>();

    ArrayList<DeviceTemplate> toSubstrates =
        new ArrayList<DeviceTemplate>();

    for (Device d : from) {
      if (d.getIsSubstrate()) {
        fromSubstrates.add(d.getTemplate());
      }
    }

    for (Device d : to) {
      if (d.getIsSubstrate()) {
        toSubstrates.add(d.getTemplate());
      }
    }

    // Find the highest substrate on the from side that exists in the
    // path of the to side.

    // These lists are short, so iterate.

    for (int i = 0; i < fromSubstrates.size(); ++i) {
      if (toSubstrates.contains(fromSubstrates.get(i))) {
        return fromSubstrates.get(i);
      }
    }

    return null;
  }

  /** Hides and shows the dialog together with the view. */
  ComponentListener mViewComponentListener = new ComponentAdapter() {
    /** componentHidden. */
    @Override
    public void componentHidden(ComponentEvent e) {
      // Remembers whether the dialog was visible before hiding it with the view.
      mWasVisible = mDialog.isVisible();
      mDialog.setVisible(false);
    }

    /** componentShown. */
    @Override
    public void componentShown(ComponentEvent e) {
      // Reshows the dialog only if it was visible when the view was hidden.
      if (mWasVisible) {
        mDialog.setVisible(true);
        refocusView();

      }
    }
  };

  /**
   * Paint overlay for lines while connecting.
   *
   * @see
   * com.velvevik.orbit.ui.canvas_modes.AbstractViewMode#paintOverlay(java.awt.Graphics2D,
   * java.awt.Rectangle)
   */
  @Override
  protected void paintOverlay(Graphics2D g, Rectangle bounds) {
    // Rendering hints and colour are saved here and restored at the end, so the canvas painting
    // after this is unaffected.
    super.paintOverlay(g, bounds);

    // Turn on anti-aliasing for primitives drawn.

    RenderingHints oldRenderinngHints = g.getRenderingHints();
    g.setRenderingHint(RenderingHints.KEY_RENDERING,
                       RenderingHints.VALUE_RENDER_QUALITY);

    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_ON);

    Color oldColor = g.getColor();

    BasicStroke stroke3;

    stroke3 =
        new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    BasicStroke stroke1;

    stroke1 = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);

    // Draw New Conections

    for (SchedConn sc : dynamicConnections) {
      // Endpoints are kept in world coordinates and converted through the canvas transform on each
      // paint, so finished lines follow zoom and pan.
      APoint2D from = sc.getDPPA().getWorldLoc();
      APoint2D to = sc.getDPPB().getWorldLoc();

      Point start = mView.getCanvas().getXForm().getScreenPt(from);
      Point end = mView.getCanvas().getXForm().getScreenPt(to);

      g.setColor(mDoneColor);
      g.setStroke(stroke3);
      g.drawLine(start.x, start.y, end.x, end.y);
    }

    Point end = mCurLoc;

    // With a start chosen but no end, a resistor-style line is drawn from the start pin's snapped
    // centre to the cursor.
    if (mConnectingStart != null && mConnectingEnd == null) {
      Point start = mConnectingStart.getScreenSnap();

      AffineTransform oldTransform = g.getTransform();

      // Draw Circle

      g.setStroke(stroke3);
      g.setColor(Color.WHITE);

      // When a candidate port is hovered, a white dot 10 pixels across is centred on the cursor.
      // It is translated by 5 each way, then the transform is restored. A thin line joins the
      // cursor to the port's centre.
      if (mOverPort.mPortTemplate != null) {
        int circleRad = 10;
        g.translate((end.x - (circleRad / 2)), (end.y - (circleRad / 2)));
        g.fillArc(0, 0, circleRad, circleRad, 0, 360);
        g.setTransform(oldTransform);
        g.setColor(mEndColor);
        g.setStroke(stroke1);

        Point pc = mOverPort.getScreenSnap();

        g.drawLine(end.x, end.y, pc.x, pc.y);
      }

      // Draw line from the start pin to the cursor

      g.setColor(mEndColor);
      g.setStroke(stroke3);

      ShowMeTheWay.drawResistorLine(start.x, start.y, end.x, end.y, g);
    } else if (mConnectingStart == null) {
      // Before a start is chosen, a thin line in the start colour joins the cursor to the hovered
      // port's centre.
      if (mOverPort != null && mOverPort.mPortTemplate != null) {
        // Draw the 1-side of resistor for this
        g.setColor(mStartColor);
        g.setStroke(stroke1);

        Point pc = mOverPort.getScreenSnap();

        g.drawLine(end.x, end.y, pc.x, pc.y);
      }
    }

    // Draw an arc on canvas for a searching area where pins will be
    // selected to connect for current snap distance.

    if (mCurLoc != null) {
      // The snap distance is converted to screen pixels and drawn as a circle around the cursor,
      // showing the search area PortGetter uses.
      int rad = mView.getCanvas().getXForm().getScreenLength(snapDistInternal);
      int x = mCurLoc.x;
      int y = mCurLoc.y;

      g.setColor(Color.WHITE);
      g.drawArc(x - rad, y - rad, rad * 2, rad * 2, 0, 360);
    }

    // Returns the Graphics to normal paint mode before the colour and hints are restored.
    g.setPaintMode();
    g.setColor(oldColor);
    g.setRenderingHints(oldRenderinngHints);
  }

  /**
   * A snapshot of the ports near one screen point, with one of them chosen by index. It reads
   * mConnectingStart when built, so which ports qualify depends on whether a start is already
   * chosen.
   */
  protected class PortGetter {
    APoint2D mWorldClick;
    HierInst<PortTemplate> mPortTemplate = null;

    LinkedList<HierInst<PortTemplate>> portsAtLoc =
        new LinkedList<HierInst<PortTemplate>>();

    public int getNumPorts() {
      return portsAtLoc.size();
    }

    public APoint2D getWorldClick() {
      return mWorldClick;
    }

    /**
     * Needs a chosen port; the port's world centre along its device path is converted to screen
     * pixels.
     */
    public Point getScreenSnap() {
      APoint2D w =
          ((PortTemplate) mPortTemplate.getDbObject())
              .getCenterLoc((DevicePath) mPortTemplate.first);

      return mView.getCanvas().getXForm().getScreenPt(w);
    }

    public PinTemplate getPinTemplate() {
      if (mPortTemplate != null) {
        // first holds the DevicePath and second the PortTemplate of the chosen HierInst.
        return ((PortTemplate) mPortTemplate.second).getPinTemplate();
      }

      return null;
    }

    public DevicePath getPinPath() {
      if (mPortTemplate != null) {
        return ((DevicePath) mPortTemplate.first);
      }

      return null;
    }

    public PortGetter(Point screenPt, int nth) {
      mWorldClick = mView.getCanvas().getWorldPt(screenPt);

      Db db = mView.getDb();

      Design design = Design.getDesign(db, false);
      // Without a design, no ports are collected and mPortTemplate stays null.
      if (design == null) {
        return;
      }

      mPortTemplate = null;

      for (HierInst<DbObject> hdbo : design.getObjectsNear(mWorldClick,
                                                           snapDistInternal)) {
        DevicePath dp = hdbo.getPath();
        DbObject dbo = hdbo.getDbObject();

        if (dbo instanceof PortTemplate) {
          PortTemplate portT = (PortTemplate) dbo;

          PinTemplate pinTemplate = portT.getPinTemplate();
          PinInstance pinInstance = dp.getLast().getPin(pinTemplate);

          // While picking the target pin, skip pins that are fixed.

          if (!(mConnectingStart != null && pinInstance.fixed())) {
            portsAtLoc.add(new HierInst(dp, portT));
          }
        }
      }

      // Indexes past the end wrap around: with 3 ports, nth 4 selects 4 % 3 = 1. An empty list
      // leaves mPortTemplate null.
      if (!portsAtLoc.isEmpty()) {
        if (nth < portsAtLoc.size()) {
          mPortTemplate = portsAtLoc.get(nth);
        } else {
          // Over-flow.

          if (nth > portsAtLoc.size() - 1) {
            nth = nth % portsAtLoc.size();
          }

          mPortTemplate = portsAtLoc.get(nth);
        }
      }
    }
  }

  /**
   * updateStatus.
   */
  protected void updateStatus() {

    // Update component that have changed after mouse was clicked.

    mFromPinLabel.setText("From Pin:");
    // Labels go back to singular first; the plural form is set below only when two or more ports
    // overlap, as in "From Pins:(3)".
    mToPinLabel.setText("To Pin:");

    // A hovered port fills the from fields while no start is chosen and clears the to fields. Once
    // a start is chosen, it fills the to fields instead.
    if (mOverPort != null && mOverPort.mPortTemplate != null) {
      PortTemplate pt = (PortTemplate) mOverPort.mPortTemplate.second;
      DevicePath path = (DevicePath) mOverPort.mPortTemplate.first;

      if (mConnectingStart == null) {
        Icon icon = DbExplorerPanel.getIconForPinTemplate(pt.getPinTemplate());

        mFromPinName.setText(pt.getPinTemplate()
            .getName()
            + " " + "on" +
            " "
            +
            path.getLast().getName());
        mFromPinName.setIcon(icon);

        Net n = NetMap.getTopmostNet(pt.getPinTemplate().getNet(), path);

        String fNet = n.getName();

        int numOver = mOverPort.getNumPorts();
        if (numOver < 2) {
          mFromPinLabel.setText("From Pin:");
        } else {
          mFromPinLabel.setText("From Pins:(" + numOver + ")");
        }

        mFromNetName.setText(fNet);

        mToPinName.setText(" ");
        mToNetName.setText(" ");
        mToPinName.setIcon(null);
      } else {
        mFromPinLabel.setText("From Pin:");
        Icon icon = DbExplorerPanel.getIconForPinTemplate(pt.getPinTemplate());

        mToPinName.setIcon(icon);
        mToPinName.setText(pt.getPinTemplate().getName() + " " + "on" + " "
                           + path.getLast().getName());

        Net n = NetMap.getTopmostNet(pt.getPinTemplate().getNet(), path);

        String tNet = n.getName();
        mToNetName.setText(tNet);

        int numOver = mOverPort.getNumPorts();

        if (numOver < 2) {
          mToPinLabel.setText("To Pin:");
        } else {
          mToPinLabel.setText("To Pins:(" + numOver + ")");
        }
      }
    } else if (mConnectingStart == null) {
      mFromPinName.setText(" ");
      mFromNetName.setText(" ");
      mFromPinName.setIcon(DBEResources.ICON_UNKNOWN);
    } else {
      mToPinName.setText(" ");
      mToNetName.setText(" ");
      mToPinName.setIcon(DBEResources.ICON_UNKNOWN);
    }

    refocusView();
  }

  protected void refocusView() {
    // Runs later on the event thread. If the dialog is active, it sets the view's window visible
    // so the view is returned to the front.
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (mDialog.isActive()) {
          UIUtil.getParentWindow(mView).setVisible(true);
        }
      }
    });

  }

  @Override
  public String getName() {
    return MODE_NAME;
  }

  @Override
  public Cursor getCursor() {
    return Cursor.getDefaultCursor();
  }

}
