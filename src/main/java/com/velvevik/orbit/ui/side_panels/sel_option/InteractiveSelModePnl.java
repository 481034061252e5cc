/*
 * Hosts terms, nets, pins and devices tables in a docking area and points all four at the current
 * selection. The docking area, dock map and dock factories are static and shared by every
 * instance. registerDockingUI adds the factories to the workspace's docking controller once, and
 * each constructor fills the four docks with its own tables. updateSel stores the latest selection
 * and queues one refresh on the JavaFX thread. That refresh resolves a device path, hands it to
 * every table, then asks Swing to lay the panel out again.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import bibliothek.gui.dock.common.CContentArea;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;
import bibliothek.gui.dock.common.action.CAction;
import bibliothek.gui.dock.common.mode.ExtendedMode;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.table_editor.EditDeviceUI;
import com.velvevik.orbit.ui.table_editor.EditNetUI;
import com.velvevik.orbit.ui.table_editor.EditPinUI;
import com.velvevik.orbit.ui.table_editor.EditTermUI;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class InteractiveSelModePnl extends JPanel
{
	private final EditTermUI.TermTableBodyPanel		mTermsTable;
	private final EditNetUI.NetTableBodyPanel		mNetsTable;
	private final EditPinUI.PinTableBodyPanel		mPinsTable;
	private final EditDeviceUI.DeviceTableBodyPanel	mDevicesTable;

	private static final String		DEVICESTABLE_NAME	= "Devices Table";
	private static final String		NETSTABLE_NAME		= "Nets Table";
	private static final String		TERMSTABLE_NAME		= "Terms Table";
	private static final String		PINSTABLE_NAME		= "Pins Table";

	/**
	 * Holds the latest selection handed to updateSel; it is read later on the JavaFX thread, so
	 * only the most recent value is used.
	 */
	private HierInst<DbObject>		hierInst;

	/**
	 * True while a refresh is queued but has not yet run, so repeated updateSel calls share that
	 * one queued refresh.
	 */
	private boolean					isUpdating			= false;
	/**
	 * Per instance, so each new panel fills the shared docks once with its own tables.
	 */
	private boolean					initDocking			= false;

	/**
	 * Static, so the factories are registered at most once per class load.
	 */
	private static boolean			isRegistered		= false;

	/**
	 * Created when the class loads, before any instance exists, so the workspace must already be
	 * available. Every instance adds this same area, and since a Swing component has only one
	 * parent, the newest panel takes it over.
	 */
	private static CContentArea		mDockingArea		= registerDockingArea();
	private static Map<String, DefaultSingleCDockable> mDockingMap		= new HashMap<>();

	static class UtilDockable extends DefaultSingleCDockable
	{	
		/**
		 * Builds a dock with no actions that cannot be closed; a null panel leaves the content
		 * pane empty until getOrCreateDock fills it.
		 */
		public UtilDockable(String id, String title, Icon icon, JComponent panel)
		{
			super(id, new CAction[] {});
			setTitleText(title);
			setTitleIcon(icon);
			getContentPane().setLayout(new BorderLayout());
			if( panel != null )
				getContentPane().add(panel, BorderLayout.CENTER);
			setCloseable(false);
		}
	}

	/**
	 * Records the dock, adds it to the shared area's controller, and places it normalized in the
	 * area's centre as both its default and its current location.
	 */
	private static void initUtilDock(UtilDockable dock)
	{
		mDockingMap.put(dock.getUniqueId(), dock);
		mDockingArea.getControl().addDockable(dock);
		dock.setDefaultLocation(ExtendedMode.NORMALIZED, CLocation.normalized(mDockingArea.getCenterArea()));
		dock.setLocation(CLocation.normalized(mDockingArea.getCenterArea()));
		dock.setVisible(true);
	}

	/**
	 * The four factories differ only in title. Each builds an empty dock for the id it is given
	 * and registers it.
	 */
	private static SingleCDockableFactory devicesDockableFactory = (String id) -> {
		UtilDockable dockable = new UtilDockable(id, DEVICESTABLE_NAME, OrbitIcons.TABLE, null);
		initUtilDock(dockable);
		return dockable;
	};

	private static SingleCDockableFactory netsDockableFactory = (String id) -> {
		UtilDockable dockable = new UtilDockable(id, NETSTABLE_NAME, OrbitIcons.TABLE, null);
		initUtilDock(dockable);
		return dockable;
	};

	private static SingleCDockableFactory termsDockableFactory = (String id) -> {
		UtilDockable dockable = new UtilDockable(id, TERMSTABLE_NAME, OrbitIcons.TABLE, null);
		initUtilDock(dockable);
		return dockable;
	};

	private static SingleCDockableFactory pinsDockableFactory = (String id) -> {
		UtilDockable dockable = new UtilDockable(id, PINSTABLE_NAME, OrbitIcons.TABLE, null);
		initUtilDock(dockable);
		return dockable;
	};

	static String getDockingId(String title)
	{
		// Example: the Nets Table id is the full class name followed by ":Nets Table".
		return InteractiveSelModePnl.class.getName() + ":" + title;
	}

	public static void registerDockingUI()
	{
		if( isRegistered )
			return;

		OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
		// Without a workspace nothing is registered and isRegistered stays false, so a later call
		// tries again.
		if( ws == null )
			return;
		CControl dockControl = ws.getDockingController();

		dockControl.addSingleDockableFactory(getDockingId(DEVICESTABLE_NAME), devicesDockableFactory);
		dockControl.addSingleDockableFactory(getDockingId(NETSTABLE_NAME), netsDockableFactory);
		dockControl.addSingleDockableFactory(getDockingId(TERMSTABLE_NAME), termsDockableFactory);
		dockControl.addSingleDockableFactory(getDockingId(PINSTABLE_NAME), pinsDockableFactory);

		isRegistered = true;
	}

	private static CContentArea registerDockingArea()
	{
		OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
		CControl dockControl = ws.getDockingController();
		return dockControl.createContentArea(String.format("%s", InteractiveSelModePnl.class.getName()));
	}

	public InteractiveSelModePnl()
	{
		super(new BorderLayout());

		DevicePath rootPath = Design.getDesignPath(OrbitApp.getCurDb());

		Window mainWindow = OrbitIO.getMainWindow();
		mTermsTable = EditTermUI.getEditTermPanel(mainWindow, rootPath);
		mNetsTable = EditNetUI.getEditNetPanel(mainWindow, rootPath);
		mPinsTable = EditPinUI.getEditPinPanel(mainWindow, rootPath);
		mDevicesTable = EditDeviceUI.getEditDevicePanel(mainWindow, rootPath);

		registerDockingUI();

		add(mDockingArea, BorderLayout.CENTER);

		initDocks();
	}

	private void initDocks()
	{
		if( initDocking )
			return;

		initDocking = true;
		getOrCreateDock(TERMSTABLE_NAME, createTablePanel(mTermsTable));
		getOrCreateDock(NETSTABLE_NAME, createTablePanel(mNetsTable));
		getOrCreateDock(PINSTABLE_NAME, createTablePanel(mPinsTable));
		getOrCreateDock(DEVICESTABLE_NAME, createTablePanel(mDevicesTable));
	}

	/**
	 * Searches the controller first, then the local map, and last asks the registered factory, so
	 * registerDockingUI must have run. Whichever dock is found has its content replaced by the
	 * given panel.
	 */
	private static DefaultSingleCDockable getOrCreateDock(String title, JComponent panel)
	{
		String dockId = getDockingId(title);
		OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
		CControl controller = ws.getDockingController();

		DefaultSingleCDockable dock = (DefaultSingleCDockable) controller.getSingleDockable(dockId);
		if( dock == null )
		{
			dock = mDockingMap.get(dockId);
		}

		if( dock == null )
		{
			dock = (DefaultSingleCDockable) controller.getSingleDockableFactory(dockId).createBackup(dockId);
		}

		dock.getContentPane().removeAll();
		dock.getContentPane().add(panel);
		return dock;
	}

	public void updateSel(HierInst<DbObject> hier)
	{
		hierInst = hier;

		if( !isUpdating )
		{
			// Calls arriving before the queued task runs only replace hierInst; for example, three
			// quick selections give one refresh that uses the third.
			isUpdating = true;

			Platform.runLater(() -> {
				// Cleared before updating, so a selection arriving during updateTable queues a
				// fresh refresh instead of being dropped.
				isUpdating = false;
				updateTable();

				// Refresh Swing Components
				SwingUtilities.invokeLater(() -> {
					this.validate();
					this.revalidate();
					this.repaint();
				});
			});
		}
	}

	private JPanel createTablePanel(JFXPanel fxTable)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(fxTable, BorderLayout.CENTER);
		return panel;
	}

	private void updateTable()
	{
		// Falls back to the current design's path for a null selection, a non-device object or an
		// invalid path.
		DevicePath path = Design.getDesignPath(OrbitApp.getCurDb());
		if( hierInst != null && hierInst.getDbObject() instanceof Device && hierInst.getPath() != null && hierInst.getPath().isValid() )
		{
			path = hierInst.getPath();
			Device dev = (Device) hierInst.getDbObject();
			// Appends the device only when the path ends at the template that contains it, so the
			// tables get a path ending at the selected device.
			if( path.getDeviceTemplate() == dev.getParent() )
			{
				path.add(dev);
			}
		}
		updateTermsTable(path);
		updateNetsTable(path);
		updatePinsTable(path);
		updateDevicesTable(path);
	}

	private void updateDevicesTable(DevicePath path)
	{
		mDevicesTable.updateDevPath(path);
	}

	private void updateNetsTable(DevicePath path)
	{
		mNetsTable.updateDevPath(path);
	}

	private void updateTermsTable(DevicePath path)
	{
		mTermsTable.updateDevPath(path);
	}

	private void updatePinsTable(DevicePath path)
	{
		mPinsTable.updateDevPath(path);
	}

}
