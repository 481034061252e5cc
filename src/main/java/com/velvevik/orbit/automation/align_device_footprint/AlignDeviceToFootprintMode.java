/*
 * Runs a canvas mode in which the user picks pairs of ports on a 2D design view, collects them in
 * a dialog table, and on Ok drives a scripted alignment that moves the chosen devices. Mouse moves
 * rebuild a PortGetter for the cursor, which lists the visible ports there and selects one by
 * index; the N key steps that index, and ESC drops a pending start port. A first valid click
 * stores the start port, and a second click on another device's port appends a ContactPortDef row.
 * Each row gets a default moved device that the row's combo editor can change. The Ok handler
 * turns the rows, grouped by moved device, into Cp script commands. The mouse handlers, key
 * actions and label updates share the mContactStart, mOverPort, mNthPort and mCurLoc fields, and
 * updateStatus relies on the labels that installedMode creates.
 */
package com.velvevik.orbit.automation.align_device_footprint;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * View mode to pick pairs of contact ports and align devices so that
 * the picked ports meet.
 */
@SuppressWarnings("serial")
public class AlignDeviceToFootprintMode extends AbstractViewMode
{

	/**
	 * Mode key
	 */
	public static final String MODE_KEY  = "AlignDeviceToFootprintMode";

	/**
	 * Mode name
	 */
	public static final String MODE_NAME = "Align device to footprints";
	
	/**
	 * Last cursor position, kept so the N key can rebuild the hovered-port lookup without a new
	 * mouse move.
	 */
	private Point      mCurLoc      = null; // in screen coords.
	private Db         mDb          = null;
	/**
	 * First port of a pending pair. While this is non-null, the next valid click completes the
	 * pair, and PortGetter skips ports on fixed pins.
	 */
	private PortGetter mContactStart= null;
	/**
	 * Set only while a completed pair is being added in mouseClicked, then cleared again.
	 */
	private PortGetter mContactEnd  = null;
	private PortGetter mOverPort    = null;
	/**
	 * Index into the ports stacked under the cursor. PortGetter wraps it modulo their count, and
	 * it resets to 0 when nothing is under the cursor.
	 */
	private int        mNthPort     = 0;	// show first port of group

	private JDialog              mDialog  = null;
	/**
	 * Remembers whether the dialog was showing when the view was hidden, so componentShown only
	 * reshows a dialog that was visible.
	 */
	private boolean              mWasVisible;
	
	private JLabel mFromPortName;
	private JLabel mToPortName;
	private JPanel panelOkButton = new JPanel();
	private JTable mTable ;
	private ContactPortList mContactPortListModel;
	
	/**
	 * Column indexes follow the order of ContactPortList.columnNames, and they also serve as the
	 * table column identifiers.
	 */
	private static final int MOVE_DEV_COLUMN = 0;
	private static final int FROM_PORT_COLUMN = 1;
	private static final int TO_PORT_COLUMN = 2;
	private static final int REMOVE_COLUMN = 3;
	
	/**
	 * Text colors for the From and To port labels.
	 */
	private static Color mStartColor= Color.red.darker();
	private static Color mEndColor  = Color.blue.darker();
	
	/**
	 * Mode the view had before this one. The dialog's closing handler restores it.
	 */
	private DesignView2D.ViewMode oldMode = null;
	/**
	 * Return the action to bring this mode
	 * @return The mode's action.
	 */
	public static Action getAction()
	{
		// The action is enabled only while a current database exists.
		return new AbstractAction(MODE_NAME)
		{
			public void actionPerformed(ActionEvent e)
			{
				AlignDeviceToFootprintMode.install((DesignView2D)OrbitIO.getCurView());
			}

			public boolean isEnabled()
			{
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}
		};
	}

	/**
	 * Install this mode
	 * @param view The viewer to install for
	 */
	public static void install(DesignView2D view)
	{
		if (view == null) return;
		// A null view is ignored, so the action does nothing when the current view is missing.
		view.setMode(new AlignDeviceToFootprintMode());
	}

	/**
	 * Install into a view
	 * @param view View to install into.
	 */
	public void installMode(DesignView2D view)
	{
		// Captured before delegating to the superclass install.
		oldMode = view.getPriorMode();
		super.installMode(view);
	}

	/**
	 * Uninstall
	 */
	public void uninstallMode()
	{
		// Cleared before uninstallMe closes the dialog, so the window-closing handler, if it runs,
		// does not switch the view back to the prior mode.
		oldMode = null;
		uninstallMe();
	}

	/**
	 * Uninstall from the view
	 */
	protected void uninstallMe()
	{
		if (mOverlay != null)
			mView.removeOverlay(mOverlay);
		if (mDialog != null)
			UIUtil.closeWindow(mDialog);
		super.uninstallMode();
	}

	/**
	 * Build and show the dialog once installed into a view
	 */
	protected void installedMode()
	{
		// Closes a dialog left from an earlier install, so reinstalling does not leave two dialogs
		// open.
		if (mDialog != null)
			UIUtil.closeWindow(mDialog);
		
		mDb = OrbitIO.getCurDb();
		mDialog = new JDialog(OrbitIO.getMainWindow(), getName());
		GridBagManager layout = new GridBagManager(mDialog.getContentPane());

		layout.newline();
		
		layout.push("Select Ports", GridBagManager.FILLALL);
		layout.pushFillX();
		layout.add(new JLabel("From Port:"));
		mFromPortName = (JLabel) layout.add(new JLabel(), GridBagManager.FILLX);
		mFromPortName.setForeground(mStartColor);
		layout.popNl();
		layout.pushFillX();
		layout.add(new JLabel("To Port:"));
		mToPortName = (JLabel) layout.add(new JLabel(), GridBagManager.FILLX);
		mToPortName.setForeground(mEndColor);
		layout.popNl();
		layout.pop();

		layout.newline();

		layout.push("Contact Ports", GridBagManager.FILLALL);

		mTable = new JTable();

		int columnWidth = 10;
		int desireWidth = 80;
		int desiredHeight = 100;

		// Preferred viewport is 80 * 10 = 800 pixels wide and 100 high.
		mTable.setPreferredScrollableViewportSize(new Dimension(desireWidth*columnWidth, desiredHeight));
		mTable.setFillsViewportHeight(true);
		mTable.setRowSelectionAllowed(false);
		mTable.setAutoResizeMode(	JTable.AUTO_RESIZE_ALL_COLUMNS ) ;

		mContactPortListModel = new ContactPortList();
		mTable.setModel(mContactPortListModel);

		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		/**
		 * add vertical space between rows.
		 */
		mTable.setRowHeight(mTable.getRowHeight() + 8);

		/**
		 * set moved device column
		 */
		TableColumn col = mTable.getColumnModel().getColumn(MOVE_DEV_COLUMN);;
		// Preferred widths are 150, 250, 250 and 10 pixels across the four columns.
		col.setPreferredWidth(15 * columnWidth);
		col.setIdentifier(MOVE_DEV_COLUMN);
		col.setResizable(true);
		// put the combo box on the row
		col.setCellEditor(new MovedDeviceComboBoxEditor());

		/**
		 * now set from port column
		 * no editor, only modified by picking contact ports on the design graphics area 
		 */
		col = mTable.getColumnModel().getColumn(FROM_PORT_COLUMN);;
		col.setPreferredWidth(25 * columnWidth);
		col.setIdentifier(FROM_PORT_COLUMN);
		col.setResizable(true);

		/**
		 * now set to port column
		 * no editor, only modified by picking contact ports on the design graphics area 
		 */
		col = mTable.getColumnModel().getColumn(TO_PORT_COLUMN);;
		col.setPreferredWidth(25 * columnWidth);
		col.setIdentifier(TO_PORT_COLUMN);
		col.setResizable(true);
		
		/**
		 * now set to delete row column
		 */
		col = mTable.getColumnModel().getColumn(REMOVE_COLUMN);;
		col.setPreferredWidth(1 * columnWidth);
		col.setIdentifier(REMOVE_COLUMN);
		col.setResizable(true);
		/**
		 * change the render from super class, such as change the color of the row
		 * to give notification to the user
		 */
		mTable.setDefaultRenderer(Object.class, new ContactPortRowRenderer());
		
        // Turns selection back on after the earlier call disabled it, so the renderer's isSelected
        // flag can tint clicked cells orange.
        mTable.setRowSelectionAllowed(true);
        mTable.setColumnSelectionAllowed(true);
        // Handles clicks on the delete icon column and on the moved-device column.
        mTable.addMouseListener(new TableButtonMouseListener(mTable));
        

		JScrollPane scrollPane = new JScrollPane(mTable);  
		layout.add(scrollPane,GridBagManager.FILLALL);

		layout.pop();

		layout.newline();

		// The list is still empty here, so this only clears the selection and repaints.
		mContactPortListModel.rebuildTable();

		layout.push(GridBagManager.FILLX_REMAINX.noInsets());
		layout.addFillX();

		JButton btnOk  = new JButton("Ok");
		btnOk.addActionListener(mOkHandler);
		panelOkButton.add(btnOk);
		layout.add(panelOkButton);
        layout.pop();

		updateStatus();
		mDialog.pack();

		// Position right below the view...
		Rectangle viewBounds = (Rectangle) mView.getBounds();
		// Centers the dialog horizontally under the view. For example, a view at x 0 with width
		// 1000 and an 800-wide dialog gives x = 0 + 500 - 400 = 100, and y is the view's bottom
		// edge.
		Point     dialogLoc  = new Point(viewBounds.x + viewBounds.width / 2 - mDialog.getBounds().width / 2,
		                                 viewBounds.y + viewBounds.height);
		// The view bounds are in its parent's coordinates, so the point is converted from the
		// parent to screen space.
		SwingUtilities.convertPointToScreen(dialogLoc, mView.getParent());
		mDialog.setLocation(dialogLoc );
		mDialog.setVisible(true);
		mDialog.setMinimumSize(mDialog.getMinimumSize());
		mWasVisible = true;

		// Closing the dialog detaches the view listener, drops the dialog reference and reinstalls
		// the prior mode if one was recorded.
		mDialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				mView.removeComponentListener(mViewComponentListener);
				mDialog = null;
				if (oldMode != null)
					mView.setMode(oldMode);

				super.windowClosing(event);
			}
		});

		// Mirrors the view's hide and show events onto the dialog.
		mView.addComponentListener(mViewComponentListener);
		updateStatus();
		createKeyBindings();
	}

	/**
	 * With no rows, Ok just closes the dialog. Otherwise it builds script commands: a fresh
	 * _autoMounting object, one MovedDevice per run of rows sharing a moved device, and one
	 * addContactedPortPair per row. For example, rows whose moved devices are X, X, Y give two
	 * MovedDevice objects, the first holding two pairs.
	 */
	protected ActionListener mOkHandler = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if (mContactPortListModel.contactPortRows.isEmpty())
			{
				UIUtil.closeWindow(mDialog);
				return;
			}

			// Removes any leftover script variable before a new one is created.
			Cp.exec("unset(\"_autoMounting\");");
			
			// Always a new one
			Cp.exec("_autoMounting = new com.velvevik.orbit.automation.align_device_footprint.AlignDeviceToFootprint();");
			
			DevicePath curPath = null;
			for (ContactPortDef contactPortDef : mContactPortListModel.contactPortRows)
			{
				// On the first row curPath is null, so the comparison fails and a MovedDevice is
				// always started.
				if (!contactPortDef.moveDevice.equals(curPath))
				{
					if (curPath != null)
					{
						// A change of moved device means the previous group is complete, so it is
						// handed over before a new one starts.
						Cp.exec("_autoMounting.addMovedDevice(_mountedDevice);");
					}
					Cp.exec("_mountedDevice = new com.velvevik.orbit.automation.align_device_footprint.AlignDeviceToFootprint.MovedDevice(\"%s\")", 
							contactPortDef.moveDevice.toString());
					curPath = contactPortDef.moveDevice;
				}
				// The script receives only text, so each port is passed as an expression that
				// looks it up by key string in the current database.
				String portAGetByKeyStr = String.format("curDb().getByKeyStr(PortTemplate.class, \"%s\")", contactPortDef.portA.getKeyStr());
				String portBGetByKeyStr = String.format("curDb().getByKeyStr(PortTemplate.class, \"%s\")", contactPortDef.portB.getKeyStr()); 
				
				Cp.exec("_mountedDevice.addContactedPortPair(\"%s\", %s, \"%s\", %s);", 
						contactPortDef.devicePathA.toString(), 
						portAGetByKeyStr, 
						contactPortDef.devicePathB.toString(), 
						portBGetByKeyStr);
			}
			// add the last one
			Cp.exec("_autoMounting.addMovedDevice(_mountedDevice);");
			// Runs only after every group, including the last one, has been added; then the script
			// variable is removed.
			Cp.exec("_autoMounting.autoMoveDevices();");
			Cp.exec("unset(\"_autoMounting\");");
			UIUtil.closeWindow(mDialog);
		}
		
	};
	
	/**
	 * Create key bindings for the mode
	 */
	protected void createKeyBindings()
	{
		((JComponent) getViewComponent()).getActionMap().put("NextPin", incrPin);
		// N cycles through stacked ports and ESC cancels a pending start port. Both are bound on
		// the view component.
		bindKey("N", "NextPin");
		((JComponent) getViewComponent()).getActionMap().put("BackMode", backMode);
		bindKey("ESCAPE", "BackMode");
	}
	
	
	protected Action backMode = new AbstractAction()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Clearing the start sends the next hovered port back to the From label.
			if (mContactStart != null)
			{
				mContactStart = null;
			}
			updateStatus();
		}
	};
	
	protected Action incrPin = new AbstractAction()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The counter grows without bound; PortGetter wraps it modulo the port count.
			mNthPort++;
			mOverPort = new PortGetter(mCurLoc, mNthPort);
			repaintOverlay();
			updateStatus();
		}
	};

	/**
	 * Bind key to an action name
	 * @param key Key stroke
	 * @param action Action name
	 */
	public void bindKey(String key,
	                    String action)
	{
		// KeyStroke.getKeyStroke returns null for a string it cannot parse, and such a key is
		// logged and skipped.
		KeyStroke keyStroke = KeyStroke.getKeyStroke(key);
		if (keyStroke == null)
		{
			ALog.logWarn("Invalid key stroke '%s' specified while attempting to bind key stroke" +
			             "to action '%s'.",
			             key,
			             action);
			return;
		}

		// This input map fires while focus is on the view or any of its descendants.
		InputMap inputMap = ((JComponent) getViewComponent()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(keyStroke, action);
	}

	/**
	 * Handle mouse moved
	 * @param e Mouse action
	 */
	public void mouseMoved(DesignView2D.MouseAction e)
	{
		super.mouseMoved(e);
		mCurLoc = e.getPoint();
		mOverPort = new PortGetter(mCurLoc, mNthPort);
		// With no port under the cursor the index restarts, so the next stack begins at its first
		// port.
		if (mOverPort.mHierPort == null) mNthPort = 0;
		updateStatus();
		repaintOverlay();
	}

	/**
	 * Handle mouse clicks. We attempt to create a link.
	 * @param e Mouse action
	 */
	public void mouseClicked(DesignView2D.MouseAction e)
	{
		super.mouseClicked(e);
		// Events already consumed, and any button other than the left one, are ignored.
		if (e.isConsumed()) return;
		if (e.getButton() != MouseEvent.BUTTON1) return;

		// Be sure what we'll click on is up to date
		mouseMoved(e);

		// See if we get anything
		PortGetter overPort = mOverPort;
		// A click that finds no valid port changes nothing.
		if (!overPort.validPort()) return;

		if (mContactStart == null)
		{
			// Start a link from the port under the mouse
			if (overPort.mHierPort != null)
			{
				mContactStart = overPort;
			}
		}
		else
		{
			// Both ports sit on the same device path, so the pair is rejected and the start port
			// stays pending.
			if (overPort.getPinPath().equals(mContactStart.getPinPath()))
			{
				ALog.logError("Cannot mount two ports on the same device.");
			}
			else if (overPort.mHierPort != null)
			{
				// Finish the link to the port under the mouse
				mContactEnd = overPort;
				
				// Appends the pair, then re-sorts the rows by moved device and repaints.
				mContactPortListModel.setRow(mContactStart.mHierPort, mContactEnd.mHierPort);
				mContactPortListModel.rebuildTable();

				// Both ends are cleared, so the next click starts a new pair.
				mContactEnd = null;
				mContactStart = null;
			}
		}

		repaintOverlay();
		updateStatus();
	}

	/**
	 * Map a screen point to the visible ports found at that point,
	 * selecting the nth one of them.
	 */
	protected class PortGetter
	{
		/**
		 * Cursor position converted to world coordinates.
		 */
		APoint2D              mWorldClick; // point where clicked
		HierInst<PortTemplate> mHierPort = null;
		/**
		 * Candidate ports at the point, in the order design.getObjectsAt returns them.
		 */
		LinkedList<HierInst<PortTemplate>> portsAtLoc = new LinkedList<HierInst<PortTemplate>>();
		
		public APoint2D getWorldClick()
		{
			return mWorldClick;
		}

		/**
		 * Get the port location on the screen
		 * @return Screen location
		 */
		public Point getScreenSnap()
		{
			// Converts the port's world center to a screen point; it needs a non-null mHierPort.
			APoint2D worldPt = mHierPort.getDbObject().getCenterLoc(mHierPort.first);
			return mView.getCanvas().getXForm().getScreenPt(worldPt);
		}

		/**
		 * Get whether there is a valid port found near the point.
		 * @return Whether there is a valid port found near the point.
		 */
		public boolean validPort()
		{
			return (mHierPort != null && mHierPort.isValid());
		}

		/**
		 * Returns null when no port was found.
		 */
		public PinTemplate getPinTemplate()
		{
			if (mHierPort != null)
				return mHierPort.second.getPinTemplate();
			return null;
		}
		
		public DevicePath getPinPath()
		{
			if (mHierPort != null)
				return mHierPort.first;
			return null;
		}
		
		public PortGetter(Point screenPt, int nth)
		{
			// Collects the visible ports at the point and picks the nth one. When there is no
			// design or no port, mHierPort stays null.
			mWorldClick     = mView.getCanvas().getWorldPt(screenPt);
			Db     db       = mView.getDb();
			Design design   = Design.getDesign(db, false);

			if (design == null) return;

			mHierPort = null;
			for (HierInst<DbObject> hdbo : design.getObjectsAt(mWorldClick))
			{
				DevicePath dp = hdbo.getPath();
				DbObject dbo = hdbo.getDbObject();
				// skip non port templates
				if (!(dbo instanceof PortTemplate))
					continue;
				PortTemplate portT = (PortTemplate) dbo;
				if (!visiblePort(portT)) // only keep visible ports
					continue;
				PinTemplate pinTemplate = portT.getPinTemplate();
				// The pin instance is looked up on the last device of the object's path.
				PinInstance pinInstance = dp.getLast().getPin(pinTemplate);

				// While a start port is pending, ports on fixed pins are skipped, so only the end
				// of a pair is barred from a fixed pin.
				if ((mContactStart != null) && pinInstance.fixed()) 
					continue;

				portsAtLoc.add(new HierInst<PortTemplate>(dp, portT));
			}

			if (!portsAtLoc.isEmpty())
			{
				// Wraps the index. For example, with 3 ports and nth 4, 4 % 3 = 1 picks the second
				// port.
				nth = nth % portsAtLoc.size();
				mHierPort = portsAtLoc.get(nth);
			}
		}

		/**
		 * A port counts as visible when any one of its layers is displayed by the current
		 * colorizer, so a port with no layers is never visible.
		 */
		private boolean visiblePort(PortTemplate port)
		{
			ViewColorizer colorizer = OrbitIO.getCurColorizer();

			for (Layer layer : port.getLayers())
			{
				ViewColorizer.Key key = colorizer.getLayerKey(layer, true);
				if (colorizer.getDisplay(null, key))
				{
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Update the port labels of the dialog
	 */
	protected void updateStatus()
	{
		// Before a start is picked, the hovered port fills From and clears To. After that it fills
		// To, and From keeps the start port's text. Both use the form pinName.portNum on
		// deviceName.
		if (mOverPort != null && mOverPort.mHierPort != null)
		{
			PortTemplate pt = mOverPort.mHierPort.second;
			DevicePath   path = mOverPort.mHierPort.first;
			
			if (mContactStart == null)	
			{
				Icon icon = DbExplorerPanel.getIconForPinTemplate(pt.getPinTemplate());
				mFromPortName.setIcon(icon);
				String fromPinNameStr = String.format("%s.%s on %s", pt.getPinTemplate().getName(), pt.getPortNum(), path.getLast().getName());
				mFromPortName.setText(fromPinNameStr);
				mToPortName.setText(" ");
				mToPortName.setIcon(null);
			}
			else
			{
				Icon icon = DbExplorerPanel.getIconForPinTemplate(pt.getPinTemplate());
				mToPortName.setIcon(icon);
				String toPinNameStr = String.format("%s.%s on %s", pt.getPinTemplate().getName(), pt.getPortNum(), path.getLast().getName());
				mToPortName.setText(toPinNameStr);
			}
		}
		else
		{
			// With nothing hovered, the label currently being picked shows an unknown icon and
			// blank text.
			if (mContactStart == null)
			{
				mFromPortName.setText(" ");
				mFromPortName.setIcon(DBEResources.ICON_UNKNOWN);
			}
			else
			{
				mToPortName.setText(" ");
				mToPortName.setIcon(DBEResources.ICON_UNKNOWN);
			}
		}
		refocusView();
	}

	/**
	 * Set focus back to the view.  Need to do in an invokeLater since
	 * must do after a repaint.
	 */
	protected void refocusView()
	{
		// Grab focus back
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				// Only while the dialog is active, the view's window is shown again to pull focus
				// back from the dialog.
				if (mDialog.isActive())
					UIUtil.getParentWindow(mView).setVisible(true);
			}
		});
	}

	ComponentListener mViewComponentListener = new ComponentAdapter()
	{
		public void componentHidden(ComponentEvent e)
		{
			// Records visibility before hiding, so a dialog the user had already hidden stays
			// hidden on componentShown.
			mWasVisible = mDialog.isVisible();
			mDialog.setVisible(false);
		}

		public void componentShown(ComponentEvent e)
		{
			if (mWasVisible)
			{
				mDialog.setVisible(true);
				refocusView();
			}
		}
	};

	@Override
	public String getName()
	{
		return MODE_NAME;
	}

	@Override
	public Cursor getCursor()
	{
		return Cursor.getDefaultCursor();
	}
	
	/**
	 * Table model over the contact pairs. getValueAt returns null, and the renderer reads each
	 * row's ContactPortDef by index instead.
	 */
	class ContactPortList extends AbstractTableModel
	{

		LinkedList<ContactPortDef> contactPortRows = new LinkedList<ContactPortDef>();

		public ContactPortList() {}
		
		public ContactPortDef getRow(int row)
		{
			// Returns null for an index past the end.
			if (row < contactPortRows.size())
				return contactPortRows.get(row);
			return null;
		}
		
		/**
		 * Appends without firing table events; callers repaint through rebuildTable.
		 */
		public void setRow(ContactPortDef contactPortDef)
		{
			contactPortRows.add(contactPortDef);
		}

		public void setRow(HierInst<PortTemplate> fromPort, HierInst<PortTemplate> toPort)
		{
			setRow(new ContactPortDef(fromPort, toPort));
		}
		
		public void removeRow(ContactPortDef contactPortDef)
		{
			contactPortRows.remove(contactPortDef);
		}
		
		public void removeRow(int row)
		{
			contactPortRows.remove(row);
		}
		
		public void rebuildTable()
		{
			mTable.clearSelection();
			// Sort the link table model
			Collections.sort(contactPortRows);
			mTable.repaint();
		}

		private String[] columnNames = {"Move Device", "From port", "To port", ""};

		@Override
		public int getColumnCount()
		{
			return columnNames.length;
		}

		@Override
		public String getColumnName(int col)
		{
			return columnNames[col];
		}

		@Override
		public boolean isCellEditable(int row, int col)
		{
			// only the first column is editable, automount moved device
			if (col == MOVE_DEV_COLUMN)
				return true;
			return false;
		}
		
		@Override
		public int getRowCount()
		{
			return contactPortRows.size();
		}

		@Override
		public void setValueAt(Object value, int row, int col)
		{
			// A null value, such as a combo with no choice, leaves the row unchanged.
			if (value == null)
				return;

			if (col == MOVE_DEV_COLUMN)
			{
				ContactPortDef contactPort = contactPortRows.get(row);
				// The edited value replaces the moved device, and the rows are re-sorted to keep
				// groups together.
				contactPort.moveDevice = (DevicePath) value;
				rebuildTable();
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return null;
		}
		
	}
	
	public class ContactPortRowRenderer extends DefaultTableCellRenderer
	{
		protected ArrayList<PinTemplate> ioPorts = null;
		protected DeviceTemplate lastDT = null;

		public ContactPortRowRenderer()
		{
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The cell text comes from the row object, not from the value argument.
			ContactPortDef def = mContactPortListModel.getRow(row);

			// The renderer component is reused for every cell, so icon, text, colors and tooltip
			// are reset on each call.
			setIcon(null);
			setText(null);
			setForeground(Color.black);
			setBackground(Color.white);
			setToolTipText("");

			if (isSelected)
				setBackground(Color.orange);

			if (column == MOVE_DEV_COLUMN)
			{
				setText(def.moveDevice.toString());
			}
			else if (column == FROM_PORT_COLUMN)
			{
				setText(def.getPortAStr());
			}
			else if (column == TO_PORT_COLUMN)
			{
				setText(def.getPortBStr());
			}
			else if (column == REMOVE_COLUMN)
			{
				setIcon(OrbitIcons.DELETE);
			}
			return this;
		}
	}
	
	/**
	 * One picked pair, with A the first-clicked port and B the second, plus the device to move.
	 * Rows order by moved device.
	 */
	static class ContactPortDef implements Comparable<ContactPortDef>
	{
		DevicePath devicePathA;
		PortTemplate portA;
		
		DevicePath devicePathB;
		PortTemplate portB;
		
		DevicePath moveDevice; // which device to be moved
		
		ContactPortDef(HierInst<PortTemplate> fromPort, HierInst<PortTemplate> toPort)
		{
			this.devicePathA = fromPort.getPath();
			this.portA = fromPort.getPortTemplate();
			
			this.devicePathB = toPort.getPath();
			this.portB = toPort.getPortTemplate();
			
			setDefaultMovedDevice();
		}
		
		public String getPortAStr()
		{
			return getPortStr(devicePathA, portA);
		}
		
		public String getPortBStr()
		{
			return getPortStr(devicePathB, portB);
		}
		
		public String getPortStr(DevicePath devPath, PortTemplate port)
		{
			return String.format("%s.%s.%s", 
					devPath.toString(), 
					port.getPinTemplate().getName(), 
					port.getPortNum());
		}
		
		/**
		 * Find the port path's common ansector.
		 * @return The common ancestor path
		 */
		public DevicePath getPortsCommonAnsector()
		{
			// Common ancestor of the two ports' device paths, which bounds the moved-device
			// choices.
			return devicePathA.commonAnscestor(devicePathB);
		}
		
		@Override
		public int compareTo(ContactPortDef o)
		{
			return this.moveDevice.compareTo(o.moveDevice);
		}
		
		private void setDefaultMovedDevice()
		{
			// include common common ansector point in this subPath
			int endIdx = DevicePath.getDepth(getPortsCommonAnsector())+1;
			
			// 1 should be under the root path, as the root path is empty
			this.moveDevice = devicePathA.getSubPath(0, endIdx);
		}
		
	}

	
	/**
	 * Finds the clicked cell from raw mouse coordinates rather than the table's selection.
	 */
	class TableButtonMouseListener extends MouseAdapter
	{
		protected JTable table;
		
		
		public TableButtonMouseListener(JTable table)
		{
			this.table = table;
		}
		
		public void mouseClicked(MouseEvent e)
		{
			if (!e.isPopupTrigger())
			{
				// Works because every row has the same height. For example, with rows 24 pixels
				// high, y 50 gives row 2.
				int row = e.getY()/table.getRowHeight();
				if (row >= mContactPortListModel.getRowCount())
					return;
				
				TableColumnModel columnModel = (TableColumnModel)table.getColumnModel();
				// getColumnIndexAtX returns -1 outside all columns, which matches neither branch.
				int column = columnModel.getColumnIndexAtX(e.getX());
				if (column == REMOVE_COLUMN)
				{
					// Removes by index and repaints without re-sorting, since removal keeps the
					// order.
					mContactPortListModel.removeRow(row);
					mTable.repaint();
				}
				if (column == MOVE_DEV_COLUMN)
				{
					TableColumn moveDeviceColumn = columnModel.getColumn(column);
					// change move device to the selected one
					DevicePath newPath = (DevicePath) moveDeviceColumn.getCellEditor().getCellEditorValue();
					if (newPath != null)
					{
						ContactPortDef def = mContactPortListModel.getRow(row);
						def.moveDevice = newPath;
						mTable.repaint();
					}
				}
			}
		}
	}
	
	/**
	 * Combo editor whose choices are rebuilt for each row when editing starts.
	 */
	public class MovedDeviceComboBoxEditor extends DefaultCellEditor
	{
		private DefaultComboBoxModel<DevicePath> model;

		@SuppressWarnings("unchecked")
		public MovedDeviceComboBoxEditor()
		{
			super(new JComboBox());
			this.model = (DefaultComboBoxModel<DevicePath>) ((JComboBox)getComponent()).getModel();
		}
		
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column)
		{
			if (column == MOVE_DEV_COLUMN)
			{
				// Clears the previous row's choices.
				this.model.removeAllElements();

				ContactPortDef def = mContactPortListModel.getRow(row);
				// only care about A, as this is where we know when to stop searching 
				DevicePath candidatePath = new DevicePath(def.devicePathA);
				
				// go to the common anscestor will stop
				while (!candidatePath.isEmpty() && !candidatePath.equals(def.getPortsCommonAnsector()))
				{
					// A copy is stored because candidatePath keeps shrinking on later passes.
					this.model.addElement(new DevicePath(candidatePath));
					candidatePath.removeLast();
				}
			}
			return super.getTableCellEditorComponent(table, value, isSelected,
					row, column);
		}
		
	}
}
