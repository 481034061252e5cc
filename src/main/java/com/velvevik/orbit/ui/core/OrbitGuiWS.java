/*
 * Builds and runs the main Swing window of the design application: a tabbed design area and a
 * command/message pane inside a docking control, a second docking control for toolbars, menus and
 * toolbars loaded from an XML configuration, and a status bar. OrbitViewMgr owns the tab pane and
 * turns tab changes into view-opened and active-view-changed events. The workspace listeners use
 * those events to rebind the status bar, the current database, the mode option panel and the
 * undo-history listener. Most user actions become script statements run through Cp, and each
 * finished statement refreshes action enabled states and queues a title refresh. init must run
 * first, since it creates the frame, dock controls and toolbars that later methods use; panel
 * visibility, docking layout and recent-file lists are saved through Settings and brought back by
 * restoreSettings.
 */
package com.velvevik.orbit.ui.core;

import bibliothek.gui.dock.ExpandableToolbarItemStrategy;
import bibliothek.gui.dock.FlapDockStation;
import bibliothek.gui.dock.ToolbarDockStation;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;
import bibliothek.gui.dock.common.event.CVetoClosingEvent;
import bibliothek.gui.dock.common.event.CVetoClosingListener;
import bibliothek.gui.dock.common.group.CGroupBehavior;
import bibliothek.gui.dock.common.intern.CDockFrontend;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.toolbar.CToolbarContentArea;
import bibliothek.gui.dock.toolbar.CToolbarItem;
import bibliothek.gui.dock.toolbar.expand.DefaultExpandableToolbarItemStrategy;
import bibliothek.gui.dock.toolbar.location.CToolbarAreaLocation;
import bibliothek.gui.dock.util.IconManager;
import bibliothek.util.Filter;

import com.pribefen.plaf.InnovusLookAndFeel;
import com.google.common.collect.Maps;
import com.velvevik.acl.ABoolean;
import com.velvevik.acl.AColor;
import com.velvevik.acl.AFile;
import com.velvevik.acl.AFileExplorer;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APlatformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.MutableInteger;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppGuiWS;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.app.StatusChangeListener;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.app.ViewListener;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.ui.AActionGroup;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ADynamicMenu;
import com.velvevik.acl.ui.ADynamicMenuItem;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.AImageIcon;
import com.velvevik.acl.ui.ALogPanel;
import com.velvevik.acl.ui.AQueryUser;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.ATabbedPane;
import com.velvevik.acl.ui.About;
import com.velvevik.acl.ui.AclResources;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.flowman.FlowStepRegistry;
import com.velvevik.flowman.FlowWS;
import com.velvevik.flowman.step.ActionBasedStep;
import com.velvevik.orbit.BusView;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitDbReader;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitIOEnv;
import com.velvevik.orbit.spd2000.Spd2000;
import com.velvevik.orbit.spd2000.SpdImportOptionsPanel;
import com.velvevik.orbit.ui.DesignCanvasInfoDisplay;
import com.velvevik.orbit.ui.DesignStartPanel;
import com.velvevik.orbit.ui.ImportDbUI;
import com.velvevik.orbit.ui.LefDefUI;
import com.velvevik.orbit.ui.NetLengthExportOptionsPanel;
import com.velvevik.orbit.ui.NetMappingExportOptionsPanel;
import com.velvevik.orbit.ui.OrbitGuiObjectActionRegistry;
import com.velvevik.orbit.ui.OrbitGuiShortcutActionRegistry;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.canvas_modes.InteractiveSelectionUI;
import com.velvevik.orbit.ui.docking.CommandDockUI;
import com.velvevik.orbit.ui.docking.DbExplorerDockUI;
import com.velvevik.orbit.ui.docking.DbResourceDockUI;
import com.velvevik.orbit.ui.docking.DesignDockUI;
import com.velvevik.orbit.ui.docking.DockingUtil;
import com.velvevik.orbit.ui.docking.OrbitDockingToolBar;
import com.velvevik.orbit.ui.side_panels.CurDbDeviceHierarchyPanel;
import com.velvevik.orbit.ui.side_panels.CurDbExplorerPanel;
import com.velvevik.orbit.ui.side_panels.CurDbHistoryPanel;
import com.velvevik.orbit.ui.side_panels.CurDbNetExplorerPanel;
import com.velvevik.orbit.ui.side_panels.CurDbSelectionPanel;
import com.velvevik.orbit.ui.side_panels.CurModeOptionPanel;
import com.velvevik.orbit.ui.side_panels.EditAttributePanel;
import com.velvevik.orbit.ui.side_panels.FlowManPanel;
import com.velvevik.orbit.ui.side_panels.ResourceManPanel;
import com.velvevik.orbit.ui.side_panels.ViewOptionsPanel;
import com.velvevik.orbit.ui.side_panels.sel_option.InteractiveSelModePnl;
import com.velvevik.orbit.updio.UPDImportOptionsPanel;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

/**
 * The OrbitGuiWS class implements the GUI workspace for OrbitIO.
 */
public final class OrbitGuiWS extends AAppGuiWS {
	static {
		// Runs once when the class loads, before any component exists, so the alternative look and
		// feel chosen by the environment flag applies to every component built afterwards; if it
		// cannot be installed, the error is logged and the default look and feel stays.
		if (OrbitApp.getApp().hasEnv(OrbitIOEnv.UI_THEME_INNOVUS)) {
			try {
				UIManager.setLookAndFeel(new InnovusLookAndFeel());
			} catch (UnsupportedLookAndFeelException e) {
				ALog.logError(e);
			}
		}
	}

	/**
	 * Resolves the optional override for the menu and toolbar XML. The environment key is this
	 * class's full name plus ".config". An absolute path is used as given, while a relative one is
	 * searched among the configuration locations and may yield null. A null result makes
	 * loadToolBarConfig fall back to the product-specific or standard file.
	 */
	protected File getCustomConfig() {
		String customConfig = AUtil.getEnv(OrbitGuiWS.class.getName() + ".config");
		if (customConfig == null)
			return null;
		File f = new File(customConfig);
		if (f.isAbsolute())
			return f;
		return Settings.findConfigFile(customConfig);
	}

	/**
	 * Unique id of the command/message dockable; deployDockingUI builds the same string again to
	 * look the dockable up, so the two must stay equal.
	 */
	public static final String DOCK_ID_CMD_MSG = OrbitGuiWS.class.getName() + ".MessagePanel";
	/**
	 * Keys under which readActionProps stores the configured name and the prepend flag on an
	 * Action; shouldPrepend reads the second one back.
	 */
	public static final String ACTIONPROPKEY_NAME = OrbitGuiWS.class.getName() + ".name";
	public static final String ACTIONPROPKEY_PREPEND = OrbitGuiWS.class.getName() + ".prepend";

	/**
	 * System property read by extendedUIEnabled; its presence with any value, even an empty one,
	 * turns the extended View menu entries on.
	 */
	private static final String ENABLE_EXTENDED_UI = "com.velvevik.orbit.extendedui";

	public static final String BUTTONTEXT = "ButtonText";
	public static final String BUTTONPOPUPMENU = "ButtonPopupMenu";
	public static final String ISSELECTED = "IsSelected";
	public static final String GROUP = "Group";

	/**
	 * OIO actions are registered as flow steps with group name equals to "FLOWSTEPGRP".
	 */
	public static final String FLOWSTEPGRP = OrbitGuiWS.class.getName();

	/**
	 * This is the key for environment variable.
	 */
	public static final String ENVVAR_CONFIG = "config";

	/**
	 * XML file name of recover docking layout.
	 */
	public static final String XML_DOCKING_LAYOUT = "DockingLayout.xml";

	protected OrbitIO mApp;
	protected OrbitMainFrame mMainFrame;

	/**
	 * The context-menu and flow workspaces are created here rather than in init because
	 * initStandardActions and the menu loading use them. The listener added here keeps
	 * design-action enabled states and the undo-history status listener in step with the active
	 * view; mViewListener, added later in init, handles the rest of a view change. The mViewMgr
	 * field initializer has already run by this point, so the tab pane and start page exist.
	 */
	public OrbitGuiWS(OrbitIO app) {
		mApp = app;
		mContextMenuWS = new OrbitContextMenuWS(app);
		mFlowWS = new FlowWS(this);
		addViewListener(new ViewAdapter() {
			@Override
			public void activeViewChanged(AAppView oldView, AAppView newView) {
				updateEnabledStates();
				setupStatusListeners(oldView, newView);
			}
		});
	}

	/**
	 * Entry of the recent-designs list. Equality and hash use only the file, so indexOf and remove
	 * find an entry whatever snapshot it holds. image carries the snapshot text saved as
	 * DesignSnapshot<n> next to File<n> in the MRU settings.
	 */
	private static class RecentDesignFile {
		final File file;
		String image;

		RecentDesignFile(File file) {
			this.file = file;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(file);
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof RecentDesignFile))
				return false;
			RecentDesignFile rf = (RecentDesignFile) o;
			return AUtil.equals(file, rf.file);
		}
	}

	/**
	 * Shows a context menu for design tabs on the platform popup trigger, which arrives on press
	 * on some platforms and on release on others, so both handlers forward to the same method.
	 */
	static class DesignTabAdapter extends MouseAdapter {
		private ATabbedPane tabbedPane;
		private OrbitViewMgr viewMgr;

		public DesignTabAdapter(ATabbedPane tabbedPane, OrbitViewMgr viewMgr) {
			this.tabbedPane = tabbedPane;
			this.viewMgr = viewMgr;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			showContextMenu(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			showContextMenu(e);
		}

		void showContextMenu(MouseEvent e) {
			if (!e.isPopupTrigger())
				return;
			// The tab under the mouse is mapped to a view by skipping through the view sequence.
			// With a start page at tab 0 the index shifts by one: a click on tab 3 takes skip(2),
			// the third view, and a click on tab 0 gives no view, which offers only the refresh
			// entry.
			int index = tabbedPane.getUI().tabForCoordinate(tabbedPane, e.getX(), e.getY());
			AAppView curView;
			boolean hasStartPanel = viewMgr.mStartPage != null;
			if (hasStartPanel) {
				if (index >= 1) {
					curView = viewMgr.getViews().skip(index - 1).findFirst().orElse(null);
				} else {
					curView = null;
				}
			} else {
				curView = viewMgr.getViews().skip(index).findFirst().orElse(null);
			}
			JPopupMenu menu = new JPopupMenu();
			if (curView != null) {
				JMenuItem close = new JMenuItem("Close");
				// Close removes the tab directly; the tab pane's closeTab override is not involved
				// here, while Close All and Close Other go through the application's closeDesign.
				close.addActionListener(ae -> tabbedPane.removeTabAt(index));
				menu.add(close);
				JMenuItem closeAll = new JMenuItem("Close All");
				closeAll.addActionListener(ae -> {
					// The views are copied into a list first because each closeDesign removes a
					// tab, which would shift the live view sequence while it is being walked.
					ArrayList<AAppView> views = AUtil.arrayList(viewMgr.getViews());
					for (AAppView v : views)
						OrbitIO.getApp().closeDesign(v.getDb());
				});
				menu.add(closeAll);
				JMenuItem closeOther = new JMenuItem("Close Other");
				closeOther.addActionListener(ae -> {
					ArrayList<AAppView> views = AUtil.arrayList(viewMgr.getViews());
					for (AAppView v : views)
						if (v != curView)
							OrbitIO.getApp().closeDesign(v.getDb());
				});
				menu.add(closeOther);
				menu.addSeparator();
				JMenuItem openContaining = new JMenuItem("Open Containing Folder");
				// A design that has never been saved has no file, so the folder entry is shown
				// disabled instead of being left out.
				if (curView.getDb().getFile() != null)
					openContaining.addActionListener(ae -> {
						AFileExplorer.browseFileDirectory(curView.getDb().getFile());
					});
				else
					openContaining.setEnabled(false);
				menu.add(openContaining);
			} else if (hasStartPanel) {
				JMenuItem refresh = new JMenuItem("Refresh Start Page");
				refresh.addActionListener(ae -> {
					viewMgr.mStartPage.reload();
				});
				menu.add(refresh);
			}
			// The menu opens just below the clicked tab, using the tab's bounds rather than the
			// mouse position.
			Rectangle tabBounds = tabbedPane.getBoundsAt(index);
			OrbitIO.getGuiWorkspace().beautify(menu);
			menu.show(tabbedPane, tabBounds.x, tabBounds.y + tabBounds.height);
		}
	}

	/**
	 * Owns the design tab pane and the map from each tab component to its view. Tab 0 is the start
	 * page when one exists; it has no map entry, so lookups for it give null. mCurView caches the
	 * view last announced as active, and mOpening marks a just-added view until its first
	 * selection reports viewOpened.
	 */
	public class OrbitViewMgr {
		protected DesignStartPanel mStartPage;
		protected ATabbedPane mTabs;
		protected HashMap<Component, AAppView> mComp2View = new HashMap<Component, AAppView>();
		protected AAppView mCurView = null;
		protected AAppView mOpening = null;

		public OrbitViewMgr() {
			// Closing a design tab is sent through the scripted closeDesign command with the
			// database id, so the close runs the application's checks and can be refused; the tab
			// is removed only when the script returns true. Tabs with no view, such as the start
			// page, use the default close.
			mTabs = new ATabbedPane() {
				@Override
				public boolean closeTab(Component c) {
					AAppView v = mComp2View.get(c);
					if (v == null)
						return super.closeTab(c);
					Boolean b = (Boolean) Cp.exec("OrbitIO.closeDesign(\"%s\")", new Object[] { mApp.getDbId(v.getDb()) });
					return Boolean.TRUE.equals(b);
				}
			};

			mTabs.setOpaque(false);
			mTabs.setPreferredSize(new Dimension(500, 400));
			mTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
			// Both selection-model changes and added or removed components feed
			// processChangeEvent, which drops events that leave the current view unchanged.
			mTabs.getModel().addChangeListener(mChangeListener);
			mTabs.addContainerListener(mContainterListener);
			mTabs.setDefaultToClosable(true);

			DesignTabAdapter tabAdapter = new DesignTabAdapter(mTabs, this);
			mTabs.addMouseListener(tabAdapter);

			// Selecting a tab or focusing the tab strip hands keyboard focus on to the selected
			// canvas, so shortcuts reach the design at once.
			mTabs.addChangeListener(e -> {
				setFocusToView();
			});
			mTabs.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					setFocusToView();
				}
			});
			// Watches the permanent focus owner for the whole application. From the new owner it
			// walks up two parents and then down two first children; if that lands on this tab
			// pane, focus is passed on to the selected canvas. Any level that is missing or empty
			// ends the check early.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", evt -> {
				// add to tab from canvas
				if (!(evt.getNewValue() instanceof Component))
					return;
				Component c = (Component) evt.getNewValue();
				if (c.getParent() == null || c.getParent().getParent() == null)
					return;
				c = c.getParent().getParent();
				if (!(c instanceof Container))
					return;
				Container cn = (Container) c;
				if (cn.getComponentCount() < 1)
					return;
				c = cn.getComponent(0);
				if (!(c instanceof Container))
					return;
				cn = (Container) c;
				if (cn.getComponentCount() < 1)
					return;
				c = cn.getComponent(0);
				if (c.equals(mTabs)) {
					// invokeLater for workaround. Prevent mTabs focus to focused
					EventQueue.invokeLater(() -> {
						setFocusToView();
					});
				}
			});

			// The start page is added with closable switched off so it gets no close button, then
			// the default is restored for design tabs. It is left out when no application object
			// exists yet or the environment disables it.
			if (AApp.getApp() != null && !AApp.getApp().hasEnv(OrbitIOEnv.UI_DISABLE_START_PAGE)) {
				mStartPage = new DesignStartPanel();
				mTabs.setDefaultToClosable(false);
				mTabs.addTab("Start Page", mStartPage);
				mTabs.setDefaultToClosable(true);
			}
		}

		/**
		 * Only 2D design views have a canvas to focus; any other selected tab content is left
		 * alone.
		 */
		protected void setFocusToView() {
			Component c = mTabs.getSelectedComponent();
			if (c instanceof DesignView2D) {
				// requestFocus() might not work
				((DesignView2D) c).getCanvas().requestFocusInWindow();
			}
		}

		public void addView(AAppView v) {
			// mOpening is set and the map entry stored before the tab is added, because adding and
			// selecting the tab fire processChangeEvent at once, and that call must resolve the
			// new tab to this view to report viewOpened.
			mOpening = v;

			mComp2View.put(v.getComponent(), v);
			mTabs.addTab(v.getTitle(), null, v.getComponent(), v.getDescription());
			int idx = mTabs.getTabCount() - 1;
			mTabs.getModel().setSelectedIndex(idx);

			if (v instanceof DesignView2D) {
				// Keep the mode option panel in sync with the mode of the new DesignView2D
				((DesignView2D) v).addModeListener(new DesignView2D.ViewModeListener() {
					@Override
					public boolean settingMode(DesignView2D.ViewMode newMode) {
						// All modes can be active.
						return true;
					}

					@Override
					public void setMode(DesignView2D.ViewMode newMode) {
						// The listener reads the field mCurModeOptionPanel at the time of each
						// mode change, so it loads into whichever panel is open then and does
						// nothing while the panel is hidden.
						if (newMode != null && mCurModeOptionPanel != null) {
							mCurModeOptionPanel.load(newMode.getOptionPanel());
						}
					}
				});
			}
		}

		/**
		 * Scans the tabs comparing views by identity; returns false for null or for a view not
		 * shown in any tab.
		 */
		public boolean activateView(AAppView v) {
			if (v == null)
				return false;
			for (int i = 0; i < mTabs.getTabCount(); i++) {
				if (mComp2View.get(mTabs.getComponentAt(i)) == v) {
					mTabs.setSelectedIndex(i);
					return true;
				}
			}
			return false;
		}

		/**
		 * Iterates over the tabs after the start page, reading the tab pane live, so tabs added or
		 * removed during iteration change what it yields. remove deletes the tab last returned by
		 * next; callers that close several views copy the sequence first.
		 */
		public IterableIterator<AAppView> getViews() {
			return new IterableIterator<AAppView>() {
				int mCurTab = mStartPage == null ? 0 : 1;

				@Override
				public boolean hasNext() {
					return mTabs.getTabCount() > mCurTab;
				}

				@Override
				public AAppView next() {
					if (!hasNext())
						throw new NoSuchElementException();
					return mComp2View.get(mTabs.getComponentAt(mCurTab++));
				}

				@Override
				public void remove() {
					try {
						mTabs.remove(mCurTab - 1); // invokes the change listener
					} catch (IndexOutOfBoundsException e) {
						throw new IllegalStateException("Invalid view iterator state", e);
					}
				}

				@Override
				public Iterator<AAppView> iterator() {
					return this;
				}
			};
		}

		/**
		 * Listeners can refuse through fireViewClosing before anything is removed. Removing the
		 * tab updates the active view through the container listener; then the map entry is
		 * dropped, the start page reloads to show the closed design in its list, and viewClosed
		 * fires last. Returns false for null, an unknown view or a refusal.
		 */
		public boolean close(AAppView v) {
			if (v == null)
				return false;
			Iterator<AAppView> itr = getViews();
			while (itr.hasNext()) {
				if (itr.next().equals(v)) {
					if (!fireViewClosing(v))
						return false;
					itr.remove();
					mComp2View.remove(v.getComponent());
					if (mStartPage != null)
						mStartPage.reload();
					fireViewClosed(v);
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns null when nothing is selected or the selected tab is the start page, which has
		 * no map entry; the component-count check keeps getComponentAt within range.
		 */
		public AAppView getCurrentView() {
			int idx = mTabs.getModel().getSelectedIndex();
			if (idx < 0)
				return null;
			if (idx >= mTabs.getComponentCount())
				return null;
			return mComp2View.get(mTabs.getComponentAt(idx));
		}

		/**
		 * Brings each design tab's title and tooltip in line with its view. When the selected
		 * tab's title changed, an event is pushed through processChangeEvent, which returns early
		 * if the active view is the same. Ends by updating the frame title.
		 */
		public void refreshTitles() {
			for (int i = 0; i < mTabs.getTabCount(); i++) {
				AAppView view = mComp2View.get(mTabs.getComponentAt(i));
				if (view == null)
					continue;
				String oldTitle = mTabs.getTitleAt(i);
				String newTitle = view.getTitle();
				if (!oldTitle.equals(newTitle)) {
					mTabs.setTitleAt(i, newTitle);
					if (mTabs.getSelectedIndex() == i)
						processChangeEvent(new ChangeEvent(mTabs.getComponentAt(i)));
				}
				String oldDesc = mTabs.getToolTipTextAt(i);
				String newDesc = view.getDescription();
				if (!AUtil.equals(oldDesc, newDesc))
					mTabs.setToolTipTextAt(i, newDesc);
			}
			refreshAppTitle();
		}

		public void switchView(int dir) {
			// Any zero or positive direction counts as +1. Selection wraps: with 4 tabs, index 3
			// going +1 gives 0 and index 0 going -1 gives 3; with one tab it stays put.
			dir = dir >= 0 ? 1 : -1;
			int curIdx = mTabs.getSelectedIndex();
			if (curIdx < 0)
				return;
			int newIdx = curIdx + dir;
			if (newIdx >= mTabs.getTabCount())
				newIdx = 0;
			if (newIdx < 0)
				newIdx = mTabs.getTabCount() - 1;
			if (newIdx == curIdx)
				return; // only have one tab
			// The target is activated only if it maps to a view, so when the neighbouring tab is
			// the start page the selection does not move.
			AAppView v = mComp2View.get(mTabs.getComponentAt(newIdx));
			if (v != null)
				activateView(v);
		}

		protected JComponent getComponent() {
			return mTabs;
		}

		// ///////////////////////////////////////////////////////////////////////////
		// GUI event tracking stuff

		// This method is called on the event-dispatch thread
		protected ChangeListener mChangeListener = OrbitViewMgr.this::processChangeEvent;

		protected ContainerListener mContainterListener = new ContainerListener() {
			@Override
			public void componentAdded(ContainerEvent e) {
				// Adding or removing a tab may change the selected component, so container events
				// are treated as change events too.
				processChangeEvent(new ChangeEvent(e));
			}

			@Override
			public void componentRemoved(ContainerEvent e) {
				processChangeEvent(new ChangeEvent(e));
			}
		};

		/**
		 * Reports viewOpened once for the view added by addView, the first time it is found
		 * selected, and clears the marker. An event that leaves the current view unchanged ends
		 * here, so fireActiveViewChanged runs only on a real change, with the previously cached
		 * view as the old value.
		 */
		protected void processChangeEvent(ChangeEvent e) {
			AAppView newView = getCurrentView();
			if (mOpening != null && mOpening == newView) {
				fireViewOpened(newView);
				mOpening = null;
			}
			if (newView == mCurView)
				return; // event redundant or re-sent

			AAppView oldView = mCurView;
			mCurView = getCurrentView();
			fireActiveViewChanged(oldView, mCurView);
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// View events

	protected void fireViewOpened(AAppView view) {
		// Listeners are walked over a copy so a listener may add or remove listeners during its
		// callback.
		for (ViewListener l : AUtil.linkedList(mViewListeners))
			l.viewOpened(view);
	}

	protected boolean fireViewClosing(AAppView view) {
		// The first listener that returns false refuses the close, and the remaining listeners are
		// not asked.
		for (ViewListener l : AUtil.linkedList(mViewListeners))
			if (!l.viewClosing(view))
				return false;
		return true;
	}

	protected void fireViewClosed(AAppView view) {
		for (ViewListener l : AUtil.linkedList(mViewListeners))
			l.viewClosed(view);
	}

	protected void fireActiveViewChanged(AAppView oldView, AAppView newView) {
		for (ViewListener l : AUtil.linkedList(mViewListeners))
			l.activeViewChanged(oldView, newView);
	}

	/**
	 * Maximum number of entries in the most recently used scripts list.
	 */
	protected static final int MAX_RECENT_SCRIPTS = 16;

	// i18n
	protected OrbitGuiI18n mI18n = new OrbitGuiI18n();

	// Dock, toolbar and menu
	protected CControl mToolBarDockControl;
	/**
	 * Docking control for the centre of the frame; initDockingUI replaces it and destroys the old
	 * one, so references to it must not be kept across a rebuild.
	 */
	protected CControl mDockControl;
	/**
	 * Keyed by toolbar name in insertion order. setupDockingToolBar places the toolbars after the
	 * View one in this order, and loadToolBar reuses an entry with the same name, so two XML
	 * toolbars with one name are merged.
	 */
	protected LinkedHashMap<String, JToolBar> mToolBars = new LinkedHashMap<String, JToolBar>();
	/**
	 * Main menu bar, filled from the XML configuration by loadToolBarConfig.
	 */
	protected JMenuBar mMainMenuBar = new CadenceMenuBar();

	// Command line, command and message pane, it is placed inside docking control.
	protected JPanel mCmdMsgPnl;
	protected GuiCommandLine mCmdLine;
	protected ALogPanel mMsgPnl = new ALogPanel(ALog.getDefaultLogger());
	protected ASplitPane mSideBarSplitter;

	// Docked document container
	protected OrbitViewMgr mViewMgr = new OrbitViewMgr();

	// Action Registry
	protected OrbitGuiObjectActionRegistry mGuiActionRegistry;

	// Toolbar manager
	protected OrbitToolBarWS mToolbarWS;

	// Orbit special components
	protected OrbitViewToolBar mViewToolBar;
	protected OrbitDockingToolBar mDockToolBar;
	protected OrbitStatusBar mStatusBar;
	/**
	 * The view whose status is bound to the status bar. designViewChanged moves the status
	 * listener from it to the new view, mViewListener skips changes to this same view, and
	 * mDbListener compares against it.
	 */
	protected AAppView mStatusCurView;

	/**
	 * One entry per panel or status widget that can be toggled, built by initWindowConfig; used as
	 * the toggle actions, to save visibility and to restore it.
	 */
	private List<VisibleWindowConfig> mWindowConfigs = new ArrayList<>();

	/**
	 * Most recent first and at most 16 entries; each addition or removal rewrites the MRU
	 * settings.
	 */
	protected List<RecentDesignFile> mRecentDesigns = new ArrayList<>();

	/**
	 * Builds the GUI in a fixed order: window configs before the standard actions, since each
	 * config is itself a toggle action; the View toolbar before the XML toolbars are loaded;
	 * docking before shortcut keys; and the docking control before restoreSettings reads a saved
	 * layout into it. The frame is made displayable and checked to lie on a screen here, but it is
	 * not shown.
	 */
	public void init() {
		if (OrbitApp.getApp().hasEnv(OrbitIOEnv.UI_THEME_DARK))
			OrbitContextMenuWS.blackOcean();
		boolean heavyPopups = ABoolean.fromString(AUtil.getEnv(getClass().getName() + ".heavyWeightPopups"));

		ToolTipManager ttm = ToolTipManager.sharedInstance();
		ttm.setDismissDelay(ttm.getDismissDelay() * 2); // 4000->8000
		// Heavyweight popups are turned on by the environment key named after this class plus
		// ".heavyWeightPopups", and are not applied on macOS.
		if (heavyPopups && !AApp.isOSX()) {
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
			ttm.setLightWeightPopupEnabled(false);
		}
		ADialog.setSettingsSection("GUI");
		ADialog.setSettingsPrefix("DLG_");
		Settings prefs = Settings.getSettings("UserPreferences");
		// Floating windows start pinned unless the user preference says otherwise; the default is
		// true.
		AFloatWindow.setPinByDefault((Boolean) prefs.getSetting("FloatWindowsDefaultPinned", true));

		Cp cp = mApp.getCp();
		// Exposes this workspace to scripts as OrbitWS; the Cp listener refreshes action states
		// and titles after every command.
		cp.setInterpreterValue("OrbitWS", this);
		cp.addListener(mCpListener);

		initWindowConfig();

		initStandardActions();

		mViewToolBar = new OrbitViewToolBar("View", JToolBar.HORIZONTAL);
		mToolBars.put(mViewToolBar.getName(), mViewToolBar);
		mDockToolBar = new OrbitDockingToolBar("Docking", JToolBar.VERTICAL);

		// Setup the GUI.
		mMainFrame = new OrbitMainFrame(mApp.getName(true) + " " + mApp.getVersion());
		mMainFrame.setLayout(new BorderLayout());
		mMainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // control close via action listener rather than hiding

		mCmdLine = new GuiCommandLine(mApp.getCp());
		mCmdMsgPnl = new JPanel();
		mCmdMsgPnl.setLayout(new BorderLayout(0, 2));
		mCmdMsgPnl.add(mCmdLine, BorderLayout.NORTH);
		mCmdMsgPnl.add(mMsgPnl, BorderLayout.CENTER);

		// Dock. Must before enableShortcutKeys().
		initDockingUI();

		// Tool Bar
		loadToolBarConfig();

		// Key Accelerator
		enableShortcutKeys();

		File iconPath = new File(AApp.getInstallDir(), "res/img/icon32.png");
		ImageIcon icon = new AImageIcon(iconPath.getPath());
		mMainFrame.setIconImage(icon.getImage());

		mMainFrame.setJMenuBar(mMainMenuBar);
		mMainMenuBar.getInputMap().setParent(null); // detach the default menu bar key bindings

		// The toolbar docking control is set up only after loadToolBarConfig, because
		// setupDockingToolBar places every toolbar already held in mToolBars.
		setupDockingToolBar();
		mMainFrame.add(mDockToolBar, BorderLayout.WEST);

		mStatusBar = new OrbitStatusBar();
		mMainFrame.add(mStatusBar, BorderLayout.SOUTH);

		// mViewListener rebinds toolbars, status and current database on active-view changes and
		// asks to save when the last view of a modified design closes.
		addViewListener(mViewListener);

		// When the scripted current database changes, mDbListener brings a view of it to the
		// front.
		mApp.addCurrentDbListener(mDbListener);

		// Register GUI object action registry.
		mGuiActionRegistry = new OrbitGuiObjectActionRegistry(this);

		// Enable File-Open for some file types
		mApp.registerFileHandler("Open", Spd2000.FileHandler);

		// Restore settings.
		restoreSettings();

		// addNotify makes the frame displayable without showing it, so its bounds can be checked
		// against the available screens.
		mMainFrame.addNotify();
		UIUtil.verifyWindowOnScreen(mMainFrame);
		// Closing is handled entirely by this listener, because the frame's default close
		// operation does nothing.
		mMainFrame.addWindowListener(mMainFrameWindowListener);

		if (APlatformUtil.isMacPlatform()) {
			// Workaround for a mac-specific resize issue: the bounds of the window may be
			// overridden after they have been set, so they are reset later.
			final Rectangle desiredBounds = mMainFrame.getBounds();
			EventQueue.invokeLater(() -> {
				if (desiredBounds != null && !AUtil.equals(desiredBounds, mMainFrame.getBounds())) {
					mMainFrame.setBounds(desiredBounds);
				}
			});
		}

		/*
		 * Add a default uncaught exception handler, so that exceptions which would otherwise be swallowed are logged.
		 */
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			// Uncaught exceptions from any thread are only logged, at debug level, with the thread
			// name.
			ALog.logDebug(e, "Error '%s' in thread %s", e.getMessage(), t.getName());
		});

		// With the dark theme, the already created component tree is updated so existing
		// components pick up the changed UI defaults.
		if (OrbitApp.getApp().hasEnv(OrbitIOEnv.UI_THEME_DARK))
			SwingUtilities.updateComponentTreeUI(mMainFrame);

		// The flow manager starts only if restoreSettings made its panel visible.
		if (getFlowManVisible())
			initFlowManager();

		// Selects the default view colorizer named for the alternative theme, through a script
		// statement.
		if (OrbitApp.getApp().hasEnv(OrbitIOEnv.UI_THEME_INNOVUS))
			Cp.exec("com.velvevik.orbit.ui.core.ViewColorizer.setDefaultViewColorizer(\"Innovus\");");
	}

	/**
	 * Places the File, Edit and View toolbars, then every other toolbar from mToolBars, in the
	 * north area of a separate docking control. File sits at group 0, toolbar (0,0), item 0; Edit
	 * at toolbar (0,1) item 0 and View at item 2 of that toolbar; the configured toolbars continue
	 * from item 3, so two extra toolbars get items 3 and 4.
	 */
	private void setupDockingToolBar() {
		mToolBarDockControl = new CControl(mMainFrame);
		mToolBarDockControl.putProperty(ExpandableToolbarItemStrategy.STRATEGY, new DefaultExpandableToolbarItemStrategy());

		CToolbarContentArea area = new CToolbarContentArea(mToolBarDockControl, "center");
		mToolBarDockControl.addStationContainer(area);
		mMainFrame.add(area, BorderLayout.NORTH);

		// Place dockables on the area
		CToolbarAreaLocation location = area.getNorthToolbar().getStationLocation();
		mToolbarWS = new OrbitToolBarWS(this);
		mToolBarDockControl.putProperty(ToolbarDockStation.SIDE_GAP, 0);

		// package 1
		CToolbarItem fileItem = new CToolbarItem("File");
		mToolBarDockControl.addDockable(fileItem);
		fileItem.setLocation(location.group(0).toolbar(0, 0).item(0));
		mToolbarWS.setupFileToolBar(fileItem);

		// package 2
		CToolbarItem editItem = new CToolbarItem("Edit");
		mToolBarDockControl.addDockable(editItem);
		editItem.setLocation(location.group(0).toolbar(0, 1).item(0));
		mToolbarWS.setupEditToolBar(editItem);

		// package 3
		CToolbarItem viewItem = new CToolbarItem("View");
		mToolBarDockControl.addDockable(viewItem);
		viewItem.setLocation(location.group(0).toolbar(0, 1).item(2));
		mViewToolBar.placeOnDockable(viewItem);

		// the toolbars of the configuration file follow View
		int idx = 3;
		for (JToolBar tb : mToolBars.values()) {
			// The View toolbar was already placed above, so it is skipped here even though it is
			// the first entry in mToolBars.
			if (tb == mViewToolBar)
				continue;
			CToolbarItem item = new CToolbarItem(tb.getName());
			mToolBarDockControl.addDockable(item);
			item.setLocation(location.group(0).toolbar(0, 1).item(idx++));
			tb.setFloatable(false);
			item.setItem(tb);
			item.setVisible(true);
		}
	}

	private FlowManPanel mFlowManPanel = null;

	/**
	 * Delegates to the flow workspace; init calls it only when the flow manager panel is visible.
	 */
	private void initFlowManager() {
		mFlowWS.initFlowManager();
	}

	/**
	 * Each entry names the settings key, the default visibility, the action map key and label, and
	 * three callbacks: the getter, the plain setter used by the toggle action, and the setter used
	 * when a saved docking layout was loaded. A null default, as for the design explorer, leaves
	 * the panel as it is when no setting exists. The status-bar widgets use one setter for both
	 * cases.
	 */
	private void initWindowConfig() {
		mWindowConfigs.add(new VisibleWindowConfig("CurDbExplorerVisible", null, "ToggleDesignExplorerDisplay", "Toggle Design Explorer Display", this::getCurDbExplorerVisible, this::setCurDbExplorerVisible, b -> setCurDbExplorerVisible(b, true)));
		mWindowConfigs.add(new VisibleWindowConfig("CurDbDeviceHierarchyVisible", true, "ToggleDeviceHierarchyDisplay", "Toggle Device Hierarchy Display", this::getCurDbDeviceHierarchyVisible, this::setCurDbDeviceHierarchyVisible, b -> setCurDbDeviceHierarchyVisible(b, true)));
		mWindowConfigs.add(new VisibleWindowConfig("CurDbNetExplorerVisible", false, "ToggleNetExplorerDisplay", "Toggle Net Explorer Display", this::getCurDbNetExplorerVisible, this::setCurDbNetExplorerVisible, b -> setCurDbNetExplorerVisible(b, true)));
		mWindowConfigs.add(new VisibleWindowConfig("CurDbHistoryVisible", false, "ToggleUndoHistoryDisplay", "Toggle Undo History Display", this::getCurDbHistoryVisible, this::setCurDbHistoryVisible, b -> setCurDbHistoryVisible(b, true)));
		mWindowConfigs.add(new VisibleWindowConfig("CurDbSelectStatusVisible", true, "ToggleSelectionStatusDisplay", "Toggle Selection Status Display", this::getCurDbSelectionVisible, this::setCurDbSelectionVisible, b -> setCurDbSelectionVisible(b, true)));
		mWindowConfigs.add(new VisibleWindowConfig("SelectionStatusWidgetVisible", true, "ToggleSelectionStatusWidget", "Toggle Selection Status Widget", this::getSelStatWidgetVisible, this::setSelStatWidgetVisible, this::setSelStatWidgetVisible));
		mWindowConfigs.add(new VisibleWindowConfig("MemoryStatusVisible", true, "ToggleMemStatDisplay", "Toggle Mem Stat Display", this::getMemStatVisible, this::setMemStatVisible, this::setMemStatVisible));
		mWindowConfigs.add(new VisibleWindowConfig("FlowManagerVisible", true, "ToggleFlowManDisplay", "Toggle Flow Man Display", this::getFlowManVisible, this::setFlowManVisible, b -> setFlowManVisible(b, true)));
		mWindowConfigs.add(new VisibleWindowConfig("CurDbResourceVisible", false, "ToggleResourceManagerDisplay", "Toggle Resource Manager Display", this::getCurDbResourceVisible, this::setCurDbResourceVisible, b -> setCurDbResourceVisible(b, true)));
		mWindowConfigs.add(new VisibleWindowConfig("CurModeOptionVisible", true, "ToggleModeOptionDisplay", "Toggle Mode Option Display", this::getCurModeOptionVisible, this::setCurModeOptionVisible, b -> setCurModeOptionVisible(b, true)));
		mWindowConfigs.add(new VisibleWindowConfig("AttrEditorVisible", true, "ToggleAttrEditorDisplay", "Toggle Attribute Editor Display", this::getEditAttributeVisible, this::setEditAttributeVisible, b -> setEditAttributeVisible(b, true)));
	}

	/**
	 * Creates a fresh docking control for the centre of the frame, with custom window-button icons
	 * and a zero minimum size for flap stations. On a rebuild, the old control's backup factories
	 * are copied to the new one, its content area is removed and it is destroyed, all before
	 * deployDockingUI adds the permanent dockables. Each panel class then registers its own
	 * docking UI.
	 */
	private void initDockingUI() {
		CControl oldControl = mDockControl;
		// Docking framework
		mDockControl = new CControl(mMainFrame);
		IconManager icons = mDockControl.getController().getIcons();
		icons.setIconClient("locationmanager.normalize", OrbitIcons.WIN_NORMALIZE);
		icons.setIconClient("locationmanager.maximize", OrbitIcons.WIN_MAXIMIZE);
		icons.setIconClient("locationmanager.minimize", OrbitIcons.WIN_MINIMIZE);
		icons.setIconClient("locationmanager.externalize", OrbitIcons.WIN_EXTERNALIZE);
		icons.setIconClient("locationmanager.unexternalize", OrbitIcons.WIN_UNEXTERNALIZE);
		icons.setIconClient("close", OrbitIcons.WIN_CLOSE);
		if (OrbitApp.getApp().hasEnv(OrbitIOEnv.UI_THEME_INNOVUS))
			InnovusLookAndFeel.initDockTheme(mDockControl.getController());

		mDockControl.putProperty(FlapDockStation.MINIMUM_SIZE, new Dimension(0, 0));

		// Give backup dockables to the control
		mDockControl.addSingleDockableFactory(new OrbitSingleDockableFactory(), new OrbitSingleDockableFactory());
		mDockControl.setGroupBehavior(CGroupBehavior.TOPMOST);
		// On a rebuild the panels, registered once, keep their factories on the new control.
		if (oldControl != null) {
			for (String id : oldControl.getRegister().listSingleBackupFactories())
				mDockControl.addSingleDockableFactory(id, oldControl.getSingleDockableFactory(id));
			mMainFrame.remove(oldControl.getContentArea());
			oldControl.destroy();
		}
		mMainFrame.add(mDockControl.getContentArea(), BorderLayout.CENTER);
		
		mDockToolBar.reset();
		deployDockingUI();
		
		InteractiveSelModePnl.registerDockingUI();
		InteractiveSelectionUI.registerDockingUI();
		ViewOptionsPanel.registerDockingUI();
		CurDbExplorerPanel.registerDockingUI();
		CurDbDeviceHierarchyPanel.registerDockingUI();
		CurDbNetExplorerPanel.registerDockingUI();
		CurDbHistoryPanel.registerDockingUI();
		CurDbSelectionPanel.registerDockingUI();
		FlowManPanel.registerDockingUI();
		ResourceManPanel.registerDockingUI();
		CurModeOptionPanel.registerDockingUI();
		EditAttributePanel.registerDockingUI();
	}
	
	/**
	 * Adds the two permanent dockables: the Designs area holding the tab pane, which cannot be
	 * closed, externalized or minimized, and the command/message pane, placed on the south side
	 * with a 0.2 share. Both are also added to the docking toolbar. Called at startup and after a
	 * reset or settings load, once the other dockables have been removed.
	 */
	private void deployDockingUI() {
		mDockToolBar.reset();
		DefaultSingleCDockable viewDock = new DefaultSingleCDockable(OrbitViewMgr.class.getName(), "Designs");
		viewDock.getContentPane().add(mViewMgr.getComponent());
		viewDock.setCloseable(false);
		viewDock.setExternalizable(false);
		viewDock.setMinimizable(false);
		viewDock.setTitleIcon(DBEResources.ICON_DESIGN);
		DesignDockUI.installToolBar(viewDock);
		mDockControl.addDockable(viewDock);
		mDockToolBar.addDockable(viewDock);
		
		DefaultSingleCDockable msgDock = new DefaultSingleCDockable(DOCK_ID_CMD_MSG, "Commands and Messages");
		CommandDockUI.initCommandsAndMessage(msgDock, mCmdMsgPnl);
		mDockControl.addDockable(msgDock);
		mDockToolBar.addDockable(msgDock);
		
		SingleCDockable viewDockable = mDockControl.getSingleDockable(OrbitViewMgr.class.getName());
		viewDockable.setVisible(true);
		SingleCDockable msgDockable = mDockControl.getSingleDockable(OrbitGuiWS.class.getName() + ".MessagePanel");
		// Place message window at south of OrbitApp window
		msgDockable.setLocation(CLocation.base().normalSouth(0.2));
		msgDockable.setVisible(true);
	}
	
	/**
	 * Starts the normal window close, which runs confirmation, view closing and the settings save
	 * in mMainFrameWindowListener. Returns whether mMainFrame was cleared, which that listener
	 * does only after every view closed; an already closed workspace returns true.
	 */
	public boolean close() {
		if (mMainFrame == null)
			return true;
		UIUtil.closeWindow(mMainFrame);
		return mMainFrame == null;
	}

	public ObjectActionRegistry getObjectActionRegistry() {
		return mGuiActionRegistry;
	}

	public OrbitGuiShortcutActionRegistry getObjectShortcutActionRegistry() {
		return OrbitGuiShortcutActionRegistry.get();
	}

	public String getStatus() {
		return mStatusBar.getStatusText();
	}

	public void setStatus(String text) {
		mStatusBar.setStatusText(text);
	}

	public void setStatus(float percent) {
		mStatusBar.setStatusPercent(percent);
	}

	// //////////////////////////////////////////////////////////////
	// Views and related GUI components

	public void openView(Db db) {
		DesignView2D v = new DesignView2D(db);
		trackView(v);
	}

	/**
	 * When the current view already shows this database, the 3D view is derived from it and a null
	 * result ends the call; otherwise a new 3D view is built and its content reset before it is
	 * tracked.
	 */
	public void openView3d(Db db) {
		DesignView3D v;
		if (getCurrentView() != null && getCurrentView().getDb() == db) {
			v = DesignView3D.show3D(getCurrentView(), db);
			if (v == null)
				return;
		} else {
			v = new DesignView3D(db);
			v.resetContent();
		}
		trackView(v);
		v.requestFocus();
	}

	/**
	 * Adding the view selects its tab; then the database file, if any, is recorded in the recent
	 * list. Databases that have never been saved have no file and are not recorded.
	 */
	protected void trackView(AAppView v) {
		mViewMgr.addView(v);
		Db db = v.getDb();
		if (db != null) {
			File f = db.getFile();
			if (f != null)
				addMRU(f);
		}
	}

	/**
	 * Moves the file to the front of the recent list, reusing the existing entry so its snapshot
	 * survives: with [A, B, C], adding B gives [B, A, C]. Paths are made absolute so the same file
	 * matches however it was named. The list is trimmed to 16 and saved on each call.
	 */
	public void addMRU(File f) {
		int curIdx = -1;
		RecentDesignFile rf = new RecentDesignFile(f.getAbsoluteFile());
		curIdx = mRecentDesigns.indexOf(rf);
		if (curIdx != -1) {
			rf = mRecentDesigns.get(curIdx);
			mRecentDesigns.remove(curIdx);
		}
		mRecentDesigns.add(0, rf);
		while (mRecentDesigns.size() > 16)
			mRecentDesigns.remove(mRecentDesigns.size() - 1);
		saveMRU();
	}

	public void removeMRU(File f) {
		// The entry is found by absolute file alone, so its snapshot does not need to match.
		mRecentDesigns.remove(new RecentDesignFile(f.getAbsoluteFile()));
		saveMRU();
	}

	/**
	 * First removes File<n> and DesignSnapshot<n> keys from index 0 up to the first missing File
	 * key, then writes the current list at indices 0 to size-1. The clearing matters when the list
	 * has shrunk: with 5 stored and 3 current, keys 3 and 4 would otherwise remain and be read
	 * back by restoreSettings.
	 */
	private void saveMRU() {
		Settings s = Settings.getSettings("MRU");
		for (int i = 0; i < Integer.MAX_VALUE; i++) {
			String k = "File" + i;
			if (s.getSettingOfClass(k, String.class) == null)
				break;
			s.removeSetting(k);
			s.removeSetting("DesignSnapshot" + i);
		}
		for (int i = 0; i < mRecentDesigns.size(); i++) {
			RecentDesignFile rf = mRecentDesigns.get(i);
			s.putSetting("File" + i, rf.file.getAbsolutePath());
			if (rf.image != null)
				s.putSetting("DesignSnapshot" + i, rf.image);
		}
		s.save();
	}

	public void clearMRU() {
		// Only empties the list in memory; the stored settings keep their entries until the next
		// save.
		mRecentDesigns.clear();
	}

	public List<File> getMostRecentUsedDesign() {
		List<File> list = new LinkedList<File>();
		for (RecentDesignFile rf : mRecentDesigns)
			list.add(rf.file);
		return list;
	}

	public String getMostRecentUsedDesignSnapshot(File f) {
		// Compares the file exactly as given, so callers should pass the absolute file under which
		// it was stored.
		for (RecentDesignFile rf : mRecentDesigns) {
			if (AUtil.equals(rf.file, f))
				return rf.image;
		}
		return null;
	}

	public void activateView(AAppView v) {
		mViewMgr.activateView(v);
	}

	public boolean closeView(AAppView v) {
		return mViewMgr.close(v);
	}

	/**
	 * Counts only views of this exact database object that the application agreed to close.
	 */
	public int closeViews(Db db) {
		int closed = 0;
		for (AAppView v : mViewMgr.getViews()) {
			if (v.getDb() != db)
				continue;
			if (mApp.closeView(v))
				closed++;
		}
		return closed;
	}

	public boolean closeCurrentView() {
		return closeView(mViewMgr.getCurrentView());
	}

	public AAppView getCurrentView() {
		return mViewMgr.getCurrentView();
	}

	public void refreshCurrentView(boolean now) {
		// Runs the view's own "Refresh Now" or deferred "Refresh" action with a null event; a view
		// without that action gets an error logged and nothing is refreshed.
		AAppView v = getCurrentView();
		if (v == null)
			return;
		ActionMap am = v.getActions();
		Action refresh;
		if (now)
			refresh = am.get("Refresh Now");
		else
			refresh = am.get("Refresh");
		if (refresh == null) {
			ALog.logError(new Exception("Lost Action"), "Please setup refresh action in canvas.");
			return;
		}
		refresh.actionPerformed(null); // canvas: refresh view
	}

	public void zoomFitCurrentView() {
		// Does nothing when there is no current view or the view has no "Zoom Fit" action.
		AAppView v = getCurrentView();
		if (v == null)
			return;
		Action a = v.getActions().get("Zoom Fit");
		if (a == null)
			return;
		a.actionPerformed(null); // canvas: zoom fit
	}

	public void snapShotCurrentView() {
		AAppView v = getCurrentView();
		if (v == null)
			return;
		Action a = v.getActions().get("SnapShot");
		if (a == null)
			return;
		a.actionPerformed(null); // canvas: snapshot
	}

	public void refreshViewToolbar() {
		mViewToolBar.resetViewActions(getCurrentView());
		mViewToolBar.validate();
	}

	/**
	 * Returns the first view in tab order whose database equals the argument, or null.
	 */
	public AAppView getView(Db db) {
		for (AAppView v : mViewMgr.getViews()) {
			if (v.getDb().equals(db))
				return v;
		}
		return null;
	}

	public IterableIterator<AAppView> getViews(Db db) {
		// Unlike getView, this matches databases by identity.
		return mViewMgr.getViews().filter(v -> v.getDb() == db);
	}

	public JFrame getMainFrame() {
		return mMainFrame;
	}

	/**
	 * Gets this GUI's docking controller.
	 * 
	 * @return this GUI's docking controller
	 */
	public CControl getDockingController() {
		return mDockControl;
	}

	/**
	 * Gets the log panel used by this instance
	 * 
	 * @return the log panel
	 */
	public ALogPanel getMessagePanel() {
		return mMsgPnl;
	}

	/**
	 * Fallback creator for single dockables whose id is otherwise unknown, such as ids named in a
	 * saved layout. New dockables start on the west side with a 0.25 share, can be closed but not
	 * minimized, and get an empty transparent title icon; their content is added later by the code
	 * that shows the panel.
	 */
	protected static class OrbitSingleDockableFactory implements SingleCDockableFactory, Filter<String> {
		@Override
		public boolean includes(String item) {
			return true;
		}

		@Override
		public SingleCDockable createBackup(String id) {
			DefaultSingleCDockable dockable = new DefaultSingleCDockable(id);
			dockable.setLocation(CLocation.base().normalWest(0.25));
			// Set the closeable to be true rather than false so that user can close this panel.
			dockable.setCloseable(true);
			dockable.setMinimizable(false);
			dockable.setTitleIcon(new AColorIcon(0, 16, AColor.CLEAR, AColor.CLEAR));
			return dockable;
		}

	}

	public interface OnDockClosed {
		public void closed();
	}

	/**
	 * Records which dockables already have a close listener, so setSingleDockableVisible installs
	 * at most one per dockable.
	 */
	protected Map<SingleCDockable, OnDockClosed> mSingleDockToCloseListener = Maps.newHashMap();

	/**
	 * Returns the dockable with this id, creating one through the registered factory or, failing
	 * that, the default factory, and adding it to the control. Only DefaultSingleCDockable has a
	 * content pane that can be swapped, so anything else is rejected with an error. The result is
	 * added to the docking toolbar on every call.
	 */
	public DefaultSingleCDockable getSingleDockable(String dockId) {
		String id = dockId;
		SingleCDockable dockable = mDockControl.getSingleDockable(id);
		if (dockable == null) {
			SingleCDockableFactory f = mDockControl.getSingleDockableFactory(id);
			if (f != null)
				dockable = f.createBackup(id);
			if (dockable == null) {
				OrbitSingleDockableFactory factory = new OrbitSingleDockableFactory();
				dockable = factory.createBackup(id);
			}
			if (dockable == null) {
				ALog.logError("Unable to get a single dockable for '%s'.", id);
				assert (false);
				return null;
			}
			mDockControl.addDockable(dockable);
		}
		if (!(dockable instanceof DefaultSingleCDockable)) {
			ALog.logError("Single dockable for '%s' is not a DefaultSingleCDockable, unable to show or hide content.", id);
			assert (false);
			return null;
		}
		mDockToolBar.addDockable((DefaultSingleCDockable) dockable);
		return (DefaultSingleCDockable) dockable;
	}

	/**
	 * The dockable id is the component's class name, so each panel class maps to one dockable.
	 * Showing adds the component and takes the title from its name; hiding clears the content.
	 * With a closed callback, the first call for a dockable installs a listener that empties it
	 * and runs the callback after the user closes it.
	 */
	public DefaultSingleCDockable setSingleDockableVisible(JComponent comp, boolean show, OnDockClosed closed) {
		if (comp == null)
			return null;
		String id = comp.getClass().getName();
		SingleCDockable dockable = getSingleDockable(id);
		if (!mSingleDockToCloseListener.containsKey(dockable) && closed != null) {
			CVetoClosingListener vcl = new CVetoClosingListener() {
				@Override
				public void closing(CVetoClosingEvent event) {
				}

				@Override
				public void closed(CVetoClosingEvent event) {
					for (int i = 0; i < event.getDockableCount(); i++) {
						DefaultSingleCDockable d = (DefaultSingleCDockable) event.getDockable(i);
						d.getContentPane().removeAll();
					}
					closed.closed();
				}
			};
			dockable.addVetoClosingListener(vcl);
			mSingleDockToCloseListener.put(dockable, closed);
		}
		DefaultSingleCDockable d = (DefaultSingleCDockable) dockable;
		if (show) {
			d.getContentPane().add(comp);
			d.setTitleText(comp.getName());
			d.setVisible(true);
		} else {
			d.setVisible(false);
			d.getContentPane().removeAll();
		}
		return d;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// This section controls the visible state of specific components.
	// ////////////////////////////////////////////////////////////////////////////

	private CurDbExplorerPanel mCurDbExplorer = null;

	/**
	 * Public entry for the toggle action and scripts; the private overload with fromXML also
	 * serves restoration after a saved layout is loaded.
	 */
	public void setCurDbExplorerVisible(boolean show) {
		setCurDbExplorerVisible(show, false);
	}

	/**
	 * Shared pattern for the panel toggles. Showing creates the panel on first use. Normally
	 * setSingleDockableVisible shows or hides it; after a saved layout was loaded (fromXML), the
	 * layout already placed the dockable, so the existing one is fetched and refilled. Hiding
	 * drops the panel reference, which is what the getter reports, so the next show builds a new
	 * panel.
	 */
	private void setCurDbExplorerVisible(boolean show, boolean fromXML) {
		if (show && mCurDbExplorer == null)
			mCurDbExplorer = new CurDbExplorerPanel(mApp, mExploreNetListener);
		DefaultSingleCDockable dock = null;
		if (!fromXML) {
			dock = setSingleDockableVisible(mCurDbExplorer, show, null);
		} else {
			if (mCurDbExplorer != null)
				dock = getSingleDockable(mCurDbExplorer.getClass().getName());
		}
		if (dock != null) {
			// Content is replaced rather than added, so repeated calls leave exactly one panel in
			// the dockable; the explorer toolbar is then reinstalled for the current panel.
			dock.getContentPane().removeAll();
			dock.getContentPane().add(mCurDbExplorer);
			if (mCurDbExplorer != null) {
				dock.setTitleText(mCurDbExplorer.getName());
			}
			DbExplorerDockUI.installToolBar(dock, mCurDbExplorer);
		}
		if (!show && mCurDbExplorer != null) {
			mCurDbExplorer = null;
		}
	}

	public boolean getCurDbExplorerVisible() {
		return mCurDbExplorer != null;
	}

	private CurDbDeviceHierarchyPanel mCurDbDeviceHierarchy = null;

	public void setCurDbDeviceHierarchyVisible(boolean show) {
		setCurDbDeviceHierarchyVisible(show, false);
	}

	/**
	 * Same show, restore and hide pattern as the design explorer, with the explorer toolbar
	 * installed for the hierarchy panel.
	 */
	private void setCurDbDeviceHierarchyVisible(boolean show, boolean fromXML) {
		if (show && mCurDbDeviceHierarchy == null)
			mCurDbDeviceHierarchy = new CurDbDeviceHierarchyPanel(mApp, mExploreNetListener);
		DefaultSingleCDockable dock = null;
		if (!fromXML) {
			dock = setSingleDockableVisible(mCurDbDeviceHierarchy, show, null);
		} else {
			if (mCurDbDeviceHierarchy != null)
				dock = getSingleDockable(mCurDbDeviceHierarchy.getClass().getName());
		}
		if (dock != null) {
			dock.getContentPane().removeAll();
			dock.getContentPane().add(mCurDbDeviceHierarchy);
			if (mCurDbDeviceHierarchy != null) {
				dock.setTitleText(mCurDbDeviceHierarchy.getName());
			}
			DbExplorerDockUI.installToolBar(dock, mCurDbDeviceHierarchy);
		}
		if (!show && mCurDbDeviceHierarchy != null) {
			mCurDbDeviceHierarchy = null;
		}
	}

	public boolean getCurDbDeviceHierarchyVisible() {
		return mCurDbDeviceHierarchy != null;
	}

	private CurDbNetExplorerPanel mCurDbNetExplorer = null;

	public void setCurDbNetExplorerVisible(boolean show) {
		setCurDbNetExplorerVisible(show, false);
	}

	/**
	 * Same pattern as the other explorers, but no toolbar is installed on the net explorer's
	 * dockable.
	 */
	private void setCurDbNetExplorerVisible(boolean show, boolean fromXML) {
		if (show && mCurDbNetExplorer == null)
			mCurDbNetExplorer = new CurDbNetExplorerPanel(mApp, mExploreNetListener);
		DefaultSingleCDockable dock = null;
		if (!fromXML) {
			dock = setSingleDockableVisible(mCurDbNetExplorer, show, null);
		} else {
			if (mCurDbNetExplorer != null)
				dock = getSingleDockable(mCurDbNetExplorer.getClass().getName());
		}
		if (dock != null) {
			dock.getContentPane().removeAll();
			dock.getContentPane().add(mCurDbNetExplorer);
			if (mCurDbNetExplorer != null) {
				dock.setTitleText(mCurDbNetExplorer.getName());

			}
		}
		if (!show && mCurDbNetExplorer != null) {
			mCurDbNetExplorer = null;
		}
	}

	public boolean getCurDbNetExplorerVisible() {
		return mCurDbNetExplorer != null;
	}
	
	//
	// This allows different panels to request that the "Curdb Net Explorer" panel show and go to a specific net.
	//
	DbExplorerPanel.ExploreNetListener mExploreNetListener = new DbExplorerPanel.ExploreNetListener() {
		@Override
		public void exploreNet(DevicePath devicePath, Net net) {
			// Showing first makes sure mCurDbNetExplorer is set before gotoNet uses it; the
			// explorer and hierarchy panels share this listener to jump to a net.
			setCurDbNetExplorerVisible(true);
			mCurDbNetExplorer.gotoNet(devicePath, net);
		}
	};

	private CurDbSelectionPanel mCurDbSelectionPanel = null;

	public void setCurDbSelectionVisible(boolean show) {
		setCurDbSelectionVisible(show, false);
	}

	/**
	 * Same show, restore and hide pattern; the selection panel gets no dockable toolbar.
	 */
	private void setCurDbSelectionVisible(boolean show, boolean fromXML) {
		if (show && mCurDbSelectionPanel == null)
			mCurDbSelectionPanel = new CurDbSelectionPanel(mApp);
		DefaultSingleCDockable dock = null;
		if (!fromXML) {
			dock = setSingleDockableVisible(mCurDbSelectionPanel, show, null);
		} else {
			if (mCurDbSelectionPanel != null)
				dock = getSingleDockable(mCurDbSelectionPanel.getClass().getName());
		}
		if (dock != null) {
			dock.getContentPane().removeAll();
			dock.getContentPane().add(mCurDbSelectionPanel);
			if (mCurDbSelectionPanel != null) {
				dock.setTitleText(mCurDbSelectionPanel.getName());
			}
		}
		if (!show && mCurDbSelectionPanel != null) {
			mCurDbSelectionPanel = null;
		}
	}

	public boolean getCurDbSelectionVisible() {
		return mCurDbSelectionPanel != null;
	}

	private CurDbHistoryPanel mCurDbHistoryPanel = null;

	public void setCurDbHistoryVisible(boolean show) {
		setCurDbHistoryVisible(show, false);
	}

	/**
	 * Same show, restore and hide pattern for the undo history panel.
	 */
	private void setCurDbHistoryVisible(boolean show, boolean fromXML) {
		if (show && mCurDbHistoryPanel == null)
			mCurDbHistoryPanel = new CurDbHistoryPanel(mApp);
		DefaultSingleCDockable dock = null;
		if (!fromXML) {
			dock = setSingleDockableVisible(mCurDbHistoryPanel, show, null);
		} else {
			if (mCurDbHistoryPanel != null)
				dock = getSingleDockable(mCurDbHistoryPanel.getClass().getName());
		}
		if (dock != null) {
			dock.getContentPane().removeAll();
			dock.getContentPane().add(mCurDbHistoryPanel);
			if (mCurDbHistoryPanel != null) {
				dock.setTitleText(mCurDbHistoryPanel.getName());
			}
		}
		if (!show && mCurDbHistoryPanel != null) {
			mCurDbHistoryPanel = null;
		}
	}

	public boolean getCurDbHistoryVisible() {
		return mCurDbHistoryPanel != null;
	}

	// add for resource manager
	private ResourceManPanel mCurDbResourcePanel = null;

	public void setCurDbResourceVisible(boolean show) {
		setCurDbResourceVisible(show, false);
	}

	/**
	 * Same pattern, but the dockable's actions are cleared and a refresh action bound to the
	 * current panel object is added, so a panel rebuilt after hide and show gets its own refresh
	 * action.
	 */
	private void setCurDbResourceVisible(boolean show, boolean fromXML) {
		if (show && mCurDbResourcePanel == null)
			mCurDbResourcePanel = new ResourceManPanel(mApp);
		DefaultSingleCDockable dock = null;
		if (!fromXML) {
			dock = setSingleDockableVisible(mCurDbResourcePanel, show, null);
		} else {
			if (mCurDbResourcePanel != null)
				dock = getSingleDockable(mCurDbResourcePanel.getClass().getName());
		}
		if (dock != null) {
			dock.getContentPane().removeAll();
			dock.getContentPane().add(mCurDbResourcePanel);
			if (mCurDbResourcePanel != null) {
				dock.setTitleText(mCurDbResourcePanel.getName());
			}

			// Clear all existing toolbar buttons and create refresh button.
			DockingUtil.clearActions(dock);
			dock.addAction(new DbResourceDockUI.RefreshNodeAction(mCurDbResourcePanel));
		}
		if (!show && mCurDbResourcePanel != null) {
			mCurDbResourcePanel = null;
		}
	}

	public boolean getCurDbResourceVisible() {
		return mCurDbResourcePanel != null;
	}

	private CurModeOptionPanel mCurModeOptionPanel = null;

	public void setCurModeOptionVisible(boolean show) {
		setCurModeOptionVisible(show, false);
	}

	/**
	 * The mode option panel is also fed by designViewChanged and by the per-view mode listener in
	 * addView; both skip loading while this field is null.
	 */
	private void setCurModeOptionVisible(boolean show, boolean fromXML) {
		if (show && mCurModeOptionPanel == null)
			mCurModeOptionPanel = new CurModeOptionPanel(mApp);

		DefaultSingleCDockable dock = null;
		if (!fromXML) {
			dock = setSingleDockableVisible(mCurModeOptionPanel, show, null);
		} else {
			if (mCurModeOptionPanel != null)
				dock = getSingleDockable(mCurModeOptionPanel.getClass().getName());
		}

		if (dock != null) {
			dock.getContentPane().removeAll();
			dock.getContentPane().add(mCurModeOptionPanel);
			if (mCurModeOptionPanel != null) {
				dock.setTitleText(mCurModeOptionPanel.getName());
			}

			// Clear all existing toolbar buttons.
			DockingUtil.clearActions(dock);
		}

		if (!show && mCurModeOptionPanel != null) {
			mCurModeOptionPanel = null;

		}
	}

	public boolean getCurModeOptionVisible() {
		return mCurModeOptionPanel != null;
	}

	private EditAttributePanel mEditAttributePanel = null;

	public void setEditAttributeVisible(boolean show) {
		setEditAttributeVisible(show, false);
	}

	/**
	 * Same show, restore and hide pattern; getEditAttributePanel returns null while the panel is
	 * hidden.
	 */
	private void setEditAttributeVisible(boolean show, boolean fromXML) {
		if (show && mEditAttributePanel == null)
			mEditAttributePanel = new EditAttributePanel();

		DefaultSingleCDockable dock = null;
		if (!fromXML) {
			dock = setSingleDockableVisible(mEditAttributePanel, show, null);
		} else {
			if (mEditAttributePanel != null)
				dock = getSingleDockable(mEditAttributePanel.getClass().getName());
		}

		if (dock != null) {
			dock.getContentPane().removeAll();
			dock.getContentPane().add(mEditAttributePanel);
			if (mEditAttributePanel != null) {
				dock.setTitleText(mEditAttributePanel.getName());
				// Detaching the parent input map drops the look-and-feel key bindings from the
				// panel, as is done for the main menu bar.
				mEditAttributePanel.getInputMap().setParent(null);
			}

			// Clear all existing toolbar buttons.
			DockingUtil.clearActions(dock);
		}

		if (!show && mEditAttributePanel != null) {
			mEditAttributePanel = null;
		}
	}

	public boolean getEditAttributeVisible() {
		return mEditAttributePanel != null;
	}

	public EditAttributePanel getEditAttributePanel() {
		return mEditAttributePanel;
	}

	/**
	 * The status widgets live on the status bar, not in a dockable. Before init creates the status
	 * bar, the setter does nothing and the getter reports false; a hidden status bar also reports
	 * false.
	 */
	public void setSelStatWidgetVisible(boolean visible) {
		if (mStatusBar != null)
			mStatusBar.setSelStatWidgetVisible(visible);
	}

	public boolean getSelStatWidgetVisible() {
		return mStatusBar != null && mStatusBar.isVisible() && mStatusBar.getSelStatWidgetVisible();
	}

	public void setMemStatVisible(boolean visible) {
		if (mStatusBar != null)
			mStatusBar.setMemStatusVisible(visible);
	}

	public boolean getMemStatVisible() {
		return mStatusBar != null && mStatusBar.isVisible() && mStatusBar.getMemStatusVisible();
	}

	public void setFlowManVisible(boolean show) {
		setFlowManVisible(show, false);
	}

	/**
	 * Public because callers outside this class restore the flow manager with the fromXML flag;
	 * otherwise it follows the same pattern as the other panels.
	 */
	public void setFlowManVisible(boolean show, boolean fromXML) {
		if (show && mFlowManPanel == null)
			mFlowManPanel = new FlowManPanel(mApp);
		DefaultSingleCDockable dock = null;
		if (!fromXML) {
			dock = setSingleDockableVisible(mFlowManPanel, show, null);
		} else {
			if (mFlowManPanel != null)
				dock = getSingleDockable(mFlowManPanel.getClass().getName());
		}
		if (dock != null) {
			dock.getContentPane().removeAll();
			dock.getContentPane().add(mFlowManPanel);
			if (mFlowManPanel != null) {
				dock.setTitleText(mFlowManPanel.getName());
			}
		}
		if (!show && mFlowManPanel != null) {
			mFlowManPanel = null;
		}
	}

	public boolean getFlowManVisible() {
		return mFlowManPanel != null;
	}

	public FlowManPanel getFlowManPanel() {
		return mFlowManPanel;
	}

	public FlowWS getFlowWS() {
		return mFlowWS;
	}

	// //////////////////////////////////////////////////////////////
	// Persistence of window geometry, MRU list, etc.

	public void saveSettings() {
		// Saves frame bounds and each panel's visibility to the GUI settings, then writes the
		// docking layout to the user configuration. It runs from the window-closing handler just
		// before the frame is disposed, which matters because the hidden dockables are removed
		// from the live control before writing.
		Settings s = Settings.getSettings("GUI");
		s.putSetting("MainFrameBounds", mMainFrame.getBounds());

		for (VisibleWindowConfig wc : mWindowConfigs)
			s.putSetting(wc.settingKey, wc.visibleGetter.getAsBoolean());

		// save floating window settings by default with the general GUI settings
		s.save();

		File file = Settings.getConfigFileLoc(XML_DOCKING_LAYOUT, Settings.Type.User);
		if (file != null) {
			try {
				// The recover layout only saves visible dockings.
				CDockFrontend frontend = mDockControl.intern();

				// Hidden dockables are collected first and removed afterwards, since removing them
				// while indexing would shift getCDockable's numbering; the written layout then
				// holds only visible dockables.
				List<CDockable> noSave = new ArrayList<>();
				for (int i = 0; i < mDockControl.getCDockableCount(); ++i) {
					CDockable d = mDockControl.getCDockable(i);
					if (frontend.isHidden(d.intern())) {
						noSave.add(d);
					}
				}

				for (CDockable d : noSave) {
					mDockControl.intern().remove(d.intern());
				}

				mDockControl.writeXML(file);
			} catch (IOException e) {
				ALog.logError(e, "Error saving docking layout.");
			}
		}

		mI18n.save();
	}

	/**
	 * Deletes the user's GUI settings and saved docking layout, removes every dockable, redeploys
	 * the two permanent dockables and restores settings, which now fall back to the standard
	 * layout file and default visibilities.
	 */
	protected void resetGuiSettings() {
		File configDir = Settings.getUserConfDir();

		// Delete gui settings and recover layout settings.
		Settings s = Settings.getSettings("GUI");
		s.removeAll(Settings.Type.User);

		File dockSetting = new File(configDir, XML_DOCKING_LAYOUT);
		if (dockSetting.isFile() && !dockSetting.delete())
			ALog.logWarn("Unable to delete GUI settings file '%s'.", dockSetting.getAbsolutePath());

		File guiSetting = new File(configDir, s.getSettingsFileName());
		if (guiSetting.isFile() && !guiSetting.delete())
			ALog.logWarn("Unable to delete GUI settings file '%s'.", guiSetting.getAbsolutePath());

		// Dockables are copied into a list first because each removal changes the indexed count.
		List<CDockable> docks = new ArrayList<>();
		for (int i = 0; i < mDockControl.getCDockableCount(); ++i)
			docks.add(mDockControl.getCDockable(i));
		for (CDockable dockable : docks)
			mDockControl.removeSingleDockable(((DefaultSingleCDockable) dockable).getUniqueId());

		deployDockingUI();
		restoreSettings();
	}

	/**
	 * Writes a zip with two entries: the docking layout XML, passed through a temporary file
	 * because the control writes its layout to a file, and the GUI settings under their own file
	 * name. Unlike saveSettings, hidden dockables are kept, and the settings go into the zip
	 * rather than being saved in place.
	 */
	protected void saveGuiSettings(File path) {
		// Main frame configuration.
		Settings s = Settings.getSettings("GUI");
		s.putSetting("MainFrameBounds", mMainFrame.getBounds());

		for (VisibleWindowConfig wc : mWindowConfigs)
			s.putSetting(wc.settingKey, wc.visibleGetter.getAsBoolean());

		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(path.getAbsolutePath()))) {
			ZipEntry ze = new ZipEntry(XML_DOCKING_LAYOUT);
			File dockFile = File.createTempFile("OrbitDocking", ".xml");
			zos.putNextEntry(ze);
			mDockControl.writeXML(dockFile);
			zos.write(Files.readAllBytes(dockFile.toPath()));
			zos.closeEntry();

			ze = new ZipEntry(s.getSettingsFileName());
			zos.putNextEntry(ze);
			s.save(Settings.Type.User, zos);
			zos.closeEntry();
		} catch (IOException e) {
			ALog.logError(e, "Cannot save GUI settings to '%s'", path);
		}
	}

	/**
	 * Replaces the user's layout file with the zip's layout entry and reads the zip's settings
	 * entry into the user GUI settings. The layout is copied to disk because restoreSettings reads
	 * it from the user configuration. Old files are deleted first, then all dockables are removed
	 * and the permanent ones redeployed before settings are restored.
	 */
	protected void loadGuiSettings(File path) {
		File configDir = Settings.getUserConfDir();

		// Delete old settings file.
		Settings s = Settings.getSettings("GUI");
		File dockSetting = new File(configDir, XML_DOCKING_LAYOUT);
		if (dockSetting.isFile() && !dockSetting.delete())
			ALog.logWarn("Unable to delete GUI settings file '%s'.", dockSetting.getAbsolutePath());

		File guiSetting = new File(configDir, s.getSettingsFileName());
		if (guiSetting.isFile() && !guiSetting.delete())
			ALog.logWarn("Unable to delete GUI settings file '%s'.", guiSetting.getAbsolutePath());

		// Set up new settings.
		try (ZipFile zf = new ZipFile(path.getAbsolutePath())) {
			ZipEntry dockFile = zf.getEntry(XML_DOCKING_LAYOUT);
			try (InputStream in = zf.getInputStream(dockFile)) {
				Files.copy(in, dockSetting.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			ZipEntry guiFile = zf.getEntry(s.getSettingsFileName());
			try (InputStream in = zf.getInputStream(guiFile)) {
				s.read(Settings.Type.User, in);
			}
		} catch (IOException e) {
			ALog.logError(e, "Cannot save GUI settings to '%s'", path);
		}

		// docking needs to be torn down before restore settings.
		List<CDockable> docks = new ArrayList<>();
		for (int i = 0; i < mDockControl.getCDockableCount(); ++i) {
			docks.add(mDockControl.getCDockable(i));
		}
		for (CDockable dockable : docks) {
			mDockControl.removeSingleDockable(((DefaultSingleCDockable) dockable).getUniqueId());
		}

		deployDockingUI();
		restoreSettings();
	}

	/**
	 * Entries with a default use it when the setting is missing; an entry without one, such as the
	 * design explorer, is left untouched. The view options and selection panels keep their
	 * visibility as strings that default to "true".
	 */
	private void restoreVisibleWindowSetting(boolean fromXML) {
		Settings s = Settings.getSettings("GUI");
		for (VisibleWindowConfig wc : mWindowConfigs) {
			Boolean b;
			if (wc.defaultVisible != null)
				b = (Boolean) s.getSetting(wc.settingKey, wc.defaultVisible);
			else
				b = (Boolean) s.getSettingOfClass(wc.settingKey, Boolean.class);
			if (b != null)
				wc.setVisible(b, fromXML);
		}

		ViewOptionsPanel.setPanelVisible(Boolean.parseBoolean((String) s.getSetting(ViewOptionsPanel.SettingNameVisible, "true")), fromXML);
		InteractiveSelectionUI.setPanelVisible(Boolean.parseBoolean((String) s.getSetting("SelectDockPanelVisible", "true")), fromXML);
	}

	/**
	 * Uses the user's saved layout if it exists, setting fromXML so panels are refilled in their
	 * placed dockables, otherwise the standard layout file. An unreadable layout rebuilds the
	 * docking control and falls back to normal showing. Then frame bounds are restored (600 by 500
	 * at the origin when none were saved), followed by panel visibility, recent designs, recent
	 * scripts and flow settings, and the start page reloads.
	 */
	public void restoreSettings() {
		File file = Settings.getConfigFileLoc(XML_DOCKING_LAYOUT, Settings.Type.User);
		boolean fromXML = false;
		if (file != null && file.exists()) {
			fromXML = true;
		} else {
			file = Settings.findConfigFile("DefaultDockingLayout.xml");
		}

		// restore docking settings
		if (file != null && file.exists()) {
			try {
				mDockControl.readXML(file);
			} catch (Throwable e) {
				// Invalid docking layout format.
				ALog.logWarn(e, "Error loading docking layout.");
				initDockingUI();
				fromXML = false;
			}
		}

		// restore the main frame's dimensions
		Settings s = Settings.getSettings("GUI");
		Rectangle r = (Rectangle) s.getSettingOfClass("MainFrameBounds", Rectangle.class);
		if (r == null)
			r = new Rectangle(600, 500);
		mMainFrame.setBounds(r);

		restoreVisibleWindowSetting(fromXML);

		// Restore most recent used files.
		mRecentDesigns.clear();
		Settings mruSettings = Settings.getSettings("MRU");
		// Reads File0, File1 and so on until the first missing index. Files that are no longer
		// readable are dropped, so the remaining entries close up in memory and take new indices
		// at the next save.
		for (int i = 0;; i++) {
			String f = (String) mruSettings.getSettingOfClass("File" + i, String.class);
			if (f == null)
				break;
			String base64 = (String) mruSettings.getSettingOfClass("DesignSnapshot" + i, String.class);
			RecentDesignFile rf = new RecentDesignFile(new File(f).getAbsoluteFile());
			if (AFile.isFileReadable(rf.file)) {
				rf.image = base64;
				mRecentDesigns.add(rf);
			}
		}

		// Most recently used scripts should be now restored
		mRecentScripts.clear();
		Settings mruScriptSettings = Settings.getSettings("MRUScripts");
		for (int i = 0;; ++i) {
			String scriptPath = (String) mruScriptSettings.getSettingOfClass("File" + i, String.class);
			if (scriptPath == null)
				break;
			if (AFile.isFileReadable(scriptPath))
				mRecentScripts.add(scriptPath);
		}

		FlowWS.restoreSettings();

		if (mViewMgr.mStartPage != null)
			mViewMgr.mStartPage.reload();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// GUI-Wide scripted listeners
	protected OrbitApp.CurrentDbListener mDbListener = newDb -> {
		// Brings a view of the newly current database to the front, unless that database is
		// already bound to the status bar, either as the same object or, when both have files, as
		// a database with the same id. A database with no open view only logs a warning.
		if (newDb == null)
			return;

		if (mStatusCurView != null) {
			if (mStatusCurView.getDb() == newDb) {
				// the database is now the same database being used for the primary view
				return;
			}

			// Check if the database file is the same
			if (mStatusCurView.getDb().getFile() != null && newDb.getFile() != null && mApp.getDbId(mStatusCurView.getDb()).equals(mApp.getDbId(newDb)))
				return;
		}

		for (AAppView v : mViewMgr.getViews()) {
			if (v.getDb() == newDb) {
				mViewMgr.activateView(v);
				return;
			}
		}
		ALog.logWarn("There is no view of the active database ('%s').", mApp.getDbId(newDb));
	};

	// ///////////////////////////////////////////////////////////////////////////
	// Cp synchronization stuff

	protected Cp.Listener mCpListener = new Cp.Listener() {
		public void cmdStart(String cmd, boolean record) {
		}

		public void cmdEnd(String cmd, boolean record) {
			// A finished command may have changed the design or its history, so enabled states and
			// titles are refreshed after each one.
			updateEnabledStates();
			refreshTitles();
		}
	};

	// ///////////////////////////////////////////////////////////////////////////
	// File-based actions, used by main menu

	protected static class OpenFileAction extends AbstractAction {
		public static final int DISPLAY_MAXPATH_LEN = 80;

		protected String mPath;

		public OpenFileAction(String prefix, String path) {
			mPath = path;
			String displayPath = path;
			// Long paths are cut to their first 40 characters, "..." and their last 39: a
			// 100-character path keeps characters 0 to 39 and 61 to 99.
			if (path.length() > DISPLAY_MAXPATH_LEN) {
				displayPath = String.format("%s...%s", path.substring(0, DISPLAY_MAXPATH_LEN / 2)
						, path.substring(path.length() - DISPLAY_MAXPATH_LEN / 2 + 1));
			}
			String name = prefix + " " + displayPath;
			putValue(Action.NAME, name);
			putValue("OrbitIOI18n.Disable", true);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The design is opened by issuing a script command with the path passed as a file
			// argument, not by calling the application directly.
			Cp.exec("OrbitIO.openDesign(%s);", Cp.getFileAsArgument(mPath));
		}
	};

	/**
	 * Menu entry for a recent script. A missing or unreadable file is removed from the list in
	 * memory only; a valid one moves to the front, the list is saved, and then the script is
	 * sourced.
	 */
	protected class PlayScriptAction extends AbstractAction {

		protected String mScript;

		public PlayScriptAction(String prefix, String scriptPath) {
			mScript = scriptPath;
			String name = prefix + " " + scriptPath;
			putValue(Action.NAME, name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			File f = new File(mScript);
			if (!f.exists()) { // no longer exists?
				ALog.logError("The script '%s' does not exist.", mScript);
				mRecentScripts.remove(mScript);
				return;
			}
			if (!f.canRead()) { // no longer readable?
				ALog.logError("The script '%s' cannot be read.", mScript);
				mRecentScripts.remove(mScript);
				return;
			}
			addRecentScript(mScript);
			ALog.logDebug("Starting script '%s'.", f);
			Cp.exec("Cp.source(%s)", Cp.getFileAsArgument(mScript));
		}
	};

	// ///////////////////////////////////////////////////////////////////////////
	// Actions defined in menus and toolbars

	protected void loadToolBarConfig() {
		// Picks the configuration: the product's <config>WS.xml if it can be found, else
		// OrbitGuiWS.xml, with the environment override taking precedence. Actions are read first,
		// so each CmdAction is registered under a "config." prefix before the main menu bar and
		// then the toolbars are built. With no file or no readable document, menus and extra
		// toolbars stay empty.
		final String ACTIONS = "Actions";
		final String MAINMENUBAR = "MainMenuBar";
		final String TOOLBARS = "ToolBars";

		String mFileName = "OrbitGuiWS.xml";
		String cfgName = mApp.getProduct().getConfigName();
		if (cfgName != null && cfgName.length() > 0) {
			String fn = String.format("%sWS.xml", cfgName);
			if (Settings.findConfigFile(fn) != null)
				mFileName = fn;
		}

		File file = getCustomConfig();
		if (file == null)
			file = Settings.findConfigFile(mFileName);
		else
			ALog.logInfo("Using custom Orbit GUI configuration from '%s'.", file.getPath());
		if (file == null)
			return;
		Element elDoc = AXDomUtil.getDocumentElement(file);
		if (elDoc == null)
			return;

		for (Element elAction : AXDomUtil.getElements(elDoc, "Actions/*")) {
			String tag = elAction.getTagName();
			if (tag.equals("CmdAction")) {
				String context = String.format("'%s' section '%s'", mFileName, ACTIONS);
				addCmdAction(elAction, context, "config.");
			} else {
				ALog.logWarn("Unknown element '%s' in '%s' section '%s', it is being ignored.", tag, mFileName, ACTIONS);
			}
		}

		// The listener styles each menu as it is added to the bar.
		mMainMenuBar.addContainerListener(new OrbitContextMenuWS.DynamicBeautifyAdapter(mMainMenuBar));
		for (Element elTopMenu : AXDomUtil.getElements(elDoc, "MainMenuBar/Menu")) {
			String context = "the main menu bar";
			JMenuItem mi = loadMenuItem(elTopMenu, context);
			mMainMenuBar.add(mi);
			UIUtil.setUniqueMnemonic(mMainMenuBar, mi);
		}

		for (Element elToolBar : AXDomUtil.getElements(elDoc, "ToolBars/ToolBar"))
			loadToolBar(elToolBar);
	}

	/**
	 * Fills the named toolbar from its child elements, creating the toolbar if it is new. A
	 * separator marked prepend uses the marker subclass so it can be told apart from ordinary
	 * separators. An action that fails to load is skipped; added buttons get toolbar styling and
	 * their action name as tooltip.
	 */
	protected JToolBar loadToolBar(Element elToolBar) {
		String name = elToolBar.getAttribute("name");
		if (name == null) {
			ALog.logError("Error loading ToolBar from configuration file, no 'name' attribute was specified.");
			return null;
		}

		JToolBar tb = mToolBars.get(name);
		if (tb == null) {
			tb = new JToolBar(name, JToolBar.HORIZONTAL);
			mToolBars.put(tb.getName(), tb);
		}

		for (Element el : AXDomUtil.getChildElems(elToolBar)) {
			String type = el.getTagName();
			if (type.equals("Separator")) {
				if (ABoolean.fromString(el.getAttribute("prepend")))
					tb.add(new TBSepPrepend());
				else
					tb.addSeparator();
			} else if (type.equals("Action")) {
				Action a = loadToolBarAction(el, "Toolbar " + name);
				if (a == null)
					continue;
				JButton b = tb.add(a);
				UIUtil.makeToolBarButton(b);
				String text = (String) a.getValue(Action.NAME);
				if (text != null)
					b.setToolTipText(text);
			}
		}
		return tb;
	}

	/**
	 * Marker type only; it behaves like a plain toolbar separator.
	 */
	private static class TBSepPrepend extends JToolBar.Separator {
	}

	/**
	 * Evaluates the action attribute as a script expression. A result that is not an Action logs
	 * an error unless failok is true, and returns null; a missing action attribute also returns
	 * null.
	 */
	protected Action loadToolBarAction(Element el, String context) {
		String strAction = el.getAttribute("action");
		Action action = null;
		if (strAction != null && strAction.length() > 0) {
			Object o = Cp.getCp().eval(strAction);
			if (!(o instanceof Action)) {
				String failok = el.getAttribute("failok");
				if (!ABoolean.fromString(failok))
					ALog.logError("Error loading an Action for %s as the statement '%s' does not evaluate to an Action object.", context, strAction);
				return null;
			}
			action = (Action) o;
		}
		if (action == null)
			return null;
		readActionProps(action, el, "a ToolBar Action");
		return action;
	}

	/**
	 * Separators that would lead the menu or follow another separator are skipped. Items with
	 * their own mnemonic keep it, and items without one get a unique mnemonic only after every
	 * item is added, so they avoid all the explicit ones.
	 */
	protected void loadMenuItems(JMenu mParentMenu, Element elItemsParent, String context) {
		Map<Integer, JMenuItem> mnemonics = new HashMap<Integer, JMenuItem>();
		List<JMenuItem> needMnemoic = new LinkedList<JMenuItem>();
		for (Element elItem : AXDomUtil.getChildElems(elItemsParent)) {
			String tag = elItem.getTagName();
			if (tag.equals("Separator")) {
				// avoid sequential or leading separators.
				int count = mParentMenu.getMenuComponentCount();
				if (count < 1)
					continue;
				Component prev = mParentMenu.getMenuComponent(count - 1);
				if (prev instanceof JSeparator)
					continue;
				mParentMenu.add(new JSeparator());

				continue;
			}
			JMenuItem mi = loadMenuItem(elItem, context);
			if (mi == null)
				continue;
			mParentMenu.add(mi);
			int mnemonic = mi.getMnemonic();
			if (mnemonic != KeyEvent.VK_UNDEFINED)
				mnemonics.put(mnemonic, mi);
			else
				needMnemoic.add(mi);
		}
		// always do this last, to avoid mnemonic conflicts.
		for (JMenuItem mi : needMnemoic) {
			UIUtil.setUniqueMnemonic(mParentMenu, mi);
		}
	}

	/**
	 * Accepts only Menu and MenuItem elements. The action attribute is evaluated as a script;
	 * exceptions are swallowed, and a non-Action result logs an error (unless failok is set) and
	 * drops the item. Without an action, a no-op action carries the configured name and
	 * properties. Menus come from an action group's own menu, a plain dynamic menu, or a scripted
	 * one when dynCmd is set, and are filled recursively.
	 */
	public JMenuItem loadMenuItem(Element elMenuItem, String context) {
		String tag = elMenuItem.getTagName();
		if (!tag.equals("Menu") && !tag.equals("MenuItem"))
			return null;

		String name = elMenuItem.getAttribute("name");
		String strAction = elMenuItem.getAttribute("action");
		Action action = null;
		if (strAction != null && strAction.length() > 0) {
			Object o = null;
			try {
				o = Cp.getCp().eval(strAction);
			} catch (Exception ex) {
			}

			if (!(o instanceof Action)) {
				String failok = elMenuItem.getAttribute("failok");
				if (!ABoolean.fromString(failok)) {
					ALog.logError("Error loading a '%s' in %s as the statement '%s' does not evaluate to an Action object.", tag, context, strAction);
					ALog.flogWarn("Please check the application configuration. (Tools > Preferences > General > Configuration File > (Fill Empty as Default))");
				}
				return null;
			}
			action = (Action) o;
		}
		if (action == null) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
				}
			};
		}
		readActionProps(action, elMenuItem, context);

		JMenuItem menuItem = null;
		if (tag.equals("Menu")) {
			JMenu m = null;
			String dynCmd = elMenuItem.getAttribute("dynCmd");
			if (action instanceof AActionGroup)
				m = ((AActionGroup) action).getJMenu();
			else if (dynCmd == null || dynCmd.length() == 0)
				m = new ADynamicMenu(action);
			else
				m = new ScriptedDynamicMenu(action, dynCmd);

			String menuDesc = String.format("a menu named '%s' in %s", name, context);
			loadMenuItems(m, elMenuItem, menuDesc);
			menuItem = m;
		} else {
			String type = elMenuItem.getAttribute("type");
			// A MenuItem with type "checkbox" becomes a check-box item; any other type gives a
			// plain item.
			if (type.equals("checkbox"))
				menuItem = new JCheckBoxMenuItem(action);
			else
				menuItem = new JMenuItem(action);
		}
		// Icons are scaled to 16 by 16 so configured icons of any size fit the menu.
		menuItem.setIcon(UIUtil.getScaledIcon(menuItem.getIcon(), 16, 16));
		UIUtil.disableActionMapToParent(menuItem);
		return menuItem;
	}

	/**
	 * Inserts mi by a slash-separated path of menu texts; "/" alone means the bar itself, placing
	 * it first or last. "File/Save" inserts before or after the Save item in File. A trailing
	 * slash, as in "File/Recent/", drops into that submenu at its start or end, and a single name
	 * such as "File" also drops into that top-level menu. Any unknown or malformed path logs an
	 * error and returns false.
	 */
	public boolean installMenuItem(JMenuItem mi, String menuPath, boolean before) {
		JFrame f = getMainFrame();
		JMenuBar menuBar = f == null ? null : f.getJMenuBar();
		if (menuBar == null) {
			ALog.logError("Unable to install menu item '%s', there is no main menu bar.", mi.getText());
			return false;
		}

		if (menuPath.equals("/")) {
			int idx = before ? 0 : menuBar.getMenuCount();
			menuBar.add(mi, idx);
		} else {
			JMenu curMenu = null;
			JMenuItem menuItem = null;
			int menuItemIdx = -1;
			String[] path = menuPath.split("/");
			for (int curPathIdx = 0; curPathIdx < path.length; curPathIdx++) {
				String curPathEnt = path[curPathIdx];
				if (curPathEnt.isEmpty())
					continue;
				boolean lastPathEnt = curPathIdx == path.length - 1;
				if (menuItem != null) { // a menu item was followed by further path elements
					ALog.logError("Unable to install menu item '%s', the menu path '%s' is invalid for the main menu bar (menu item '%s' followed by additional path elements).", mi.getText(), menuPath, menuItem.getText());
					return false;
				}
				boolean found = false;

				////////////////// Top Level //////////////////
				if (curMenu == null) { // at the top level
					for (int i = 0; i < menuBar.getMenuCount(); i++) {
						JMenu menu = menuBar.getMenu(i);
						if (menu == null)
							continue;
						if (curPathEnt.equals(menu.getText())) {
							// reset for next path element
							curMenu = menu;
							found = true;
							break;
						}
					}
				} else { // have a position in the menu system
					for (int i = 0; i < curMenu.getItemCount(); i++) {
						JMenuItem curItem = curMenu.getItem(i);
						if (curItem == null)
							continue;
						if (curPathEnt.equals(curItem.getText())) {
							// dropping into a menu?
							if (lastPathEnt && !menuPath.endsWith("/")) { // nope
								menuItem = curItem;
								menuItemIdx = i;
							} else {
								if (!(curItem instanceof JMenu)) { // cannot drop into a menu item
									ALog.logError("Unable to install menu item '%s', the final entry '%s' in menu path '%s' is not a Menu entry as specified in the path.", mi.getText(), curPathEnt, menuPath);
									return false;
								}
								curMenu = (JMenu) curItem;
							}
							found = true;
							break;
						}
					}
				}
				if (!found) {
					ALog.logError("Unable to install menu item '%s', the menu path '%s' does not exist in the main menu bar.", mi.getText(), menuPath);
					return false;
				}
			}
			if (curMenu == null) {
				ALog.logError("Cannot find menu '%s' to insert menu item", menuPath);
				return false;
			}
			if (menuItem == null) {
				// dropping into a menu
				if (before)
					curMenu.insert(mi, 0);
				else
					curMenu.add(mi);
			} else {
				if (before)
					curMenu.insert(mi, menuItemIdx);
				else
					curMenu.insert(mi, menuItemIdx + 1);
			}
		}
		menuBar.revalidate();
		return true;
	}

	/**
	 * Runs a script each time the menu is about to show. dynCmd is a MessageFormat pattern in
	 * which {0} is the interpreter variable holding this menu and {1} the quoted hint; for example
	 * "OrbitWS.updateRecentScripts({0}, {1})" becomes a call with __jmenu and "prepareContents".
	 */
	protected class ScriptedDynamicMenu extends ADynamicMenu {
		protected String mCmdFmt;

		public ScriptedDynamicMenu(Action a, String cmdFmt) {
			super(a);
			mCmdFmt = cmdFmt;
		}

		@Override
		public void prepareToDisplay() {
			// this calls update on the item before the parent or content is updated
			callScript("prepareItem");
		}

		@Override
		public void prepareToDisplayContents() {
			// this calls update on the submenu
			callScript("prepareContents");
		}

		/**
		 * The interpreter variable exists only during the script call and is removed afterwards;
		 * the menu is styled after the script has changed its items.
		 */
		protected void callScript(String hint) {
			hint = String.format("\"%s\"", hint);
			String var = "__jmenu";
			Cp cp = Cp.getCp();
			cp.setInterpreterValue(var, this);
			String cmd = MessageFormat.format(mCmdFmt, var, hint);
			cp.eval(cmd);
			// Make sure menu items are updated - should really be done before menu is displayed
			// but this is sufficient for now.
			OrbitGuiWS.this.mContextMenuWS.light(this);
			cp.unsetInterpreterValue(var);
		}
	};

	/**
	 * Coalesces title refreshes: any number of requests before the queued task runs lead to a
	 * single refresh, and the flag is cleared when the task starts.
	 */
	protected boolean mRefreshTitlesQueued = false;

	public void refreshTitles() {
		if (!mRefreshTitlesQueued) {
			mRefreshTitlesQueued = true;

			SwingUtilities.invokeLater(() -> {
				mRefreshTitlesQueued = false;
				mViewMgr.refreshTitles();
			});
		}
	}

	/**
	 * Holds each View menu's configured items from the first update, keyed weakly by the menu, so
	 * the menu can be rebuilt from them every time it opens.
	 */
	protected WeakHashMap<JMenu, List<Component>> mMenu2DynViewItems = new WeakHashMap<JMenu, List<Component>>();

	private void loadDefaultPrefixViewMenuItems(JMenu viewMenu) {
		List<Component> initViewItems = mMenu2DynViewItems.get(viewMenu);
		if (initViewItems == null) {
			initViewItems = new LinkedList<Component>();
			for (Component c : viewMenu.getMenuComponents())
				initViewItems.add(c);
			mMenu2DynViewItems.put(viewMenu, initViewItems);
		}
		viewMenu.removeAll();
		for (Component c : initViewItems)
			viewMenu.add(c);
	}

	/**
	 * Rebuilds the View menu: configured items, a separator, the current view's own items (null
	 * entries become separators), then for 2D views an Info View submenu, an optional Bus View
	 * submenu, a View Type submenu and an optional 3D entry. Info View and View Type are added
	 * only with more than one entry; Info View, for example, needs at least one factory besides
	 * "None".
	 */
	public void updateCurrentViewActions(JMenu viewMenu) {
		loadDefaultPrefixViewMenuItems(viewMenu);
		AAppView v = getCurrentView();
		if (v == null)
			return;
		if (viewMenu.getMenuComponentCount() > 0)
			viewMenu.addSeparator();

		for (JMenuItem item : v.getViewMenu()) {
			if (item == null) {
				viewMenu.addSeparator();
				continue;
			}
			UIUtil.disableActionMapToParent(item);
			viewMenu.add(item);
		}

		getContextMenuWorkspace().beautify(viewMenu);

		viewMenu.addSeparator();
		if (!(v instanceof DesignView2D))
			return;
		final DesignView2D v2d = (DesignView2D) v;
		JMenu infoViewMenu = new JMenu("Info View");
		final DesignCanvasInfoDisplay.Implementation curInfoView = DesignCanvasInfoDisplay.getManager().getInstalled(v2d);
		// Each radio item marks itself selected in its action's initializer; the items are not
		// joined in a button group, and the menu is rebuilt on each opening, so the marks follow
		// the installed state.
		JMenuItem miNoInfoDisplay = new JRadioButtonMenuItem(new AbstractAction("None") {
			{
				if (curInfoView == null)
					putValue(Action.SELECTED_KEY, true);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				setCanvasInfoDisplay(v2d, null);
			}
		});
		infoViewMenu.add(miNoInfoDisplay);
		UIUtil.setUniqueMnemonic(infoViewMenu, miNoInfoDisplay);
		for (final DesignCanvasInfoDisplay.Factory infoDisplayFactory : DesignCanvasInfoDisplay.getRegistry().getFactories()) {
			JMenuItem mi = new JRadioButtonMenuItem(new AbstractAction() {
				{
					putValue(AbstractAction.NAME, infoDisplayFactory.getName());
					// The installed display is matched by factory class, so its factory need not
					// be the same object as the registered one.
					if (curInfoView != null && curInfoView.getFactory() != null && curInfoView.getFactory().getClass().equals(infoDisplayFactory.getClass()))
						putValue(Action.SELECTED_KEY, true);
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					setCanvasInfoDisplay(v2d, infoDisplayFactory);
				}
			});
			infoViewMenu.add(mi);
			UIUtil.setUniqueMnemonic(infoViewMenu, mi);
		}
		if (infoViewMenu.getMenuComponentCount() > 1) {
			viewMenu.add(infoViewMenu);
			UIUtil.setUniqueMnemonic(viewMenu, infoViewMenu);
		}

		if (extendedUIEnabled()) {
			JMenu busView = new JMenu("Bus View");
			viewMenu.add(busView);
			UIUtil.setUniqueMnemonic(viewMenu, busView);

			if (BusView.isActive()) {
				JMenuItem m1 = new JMenuItem("ReCalculate for Selected Devices");
				JMenuItem m2 = new JMenuItem("Close");
				m1.addActionListener(mBusViewShowAction);
				m2.addActionListener(mBusViewCloseAction);
				busView.add(m1);
				busView.add(m2);
				UIUtil.setUniqueMnemonic(busView, m1);
				UIUtil.setUniqueMnemonic(busView, m2);
			} else {
				JMenuItem m1 = new JMenuItem("Calculate for Selected Devices");
				m1.addActionListener(mBusViewShowAction);
				busView.add(m1);
				UIUtil.setUniqueMnemonic(busView, m1);
			}
		}

		final DesignCanvas2D canvas = ((DesignView2D) v).getCanvas();
		final DesignCanvas2D.ViewDrawer curDrawer = canvas.getCurDrawer();
		JMenu viewSelector = new JMenu("View Type");
		for (final DesignCanvas2D.ViewDrawerFactory vdf : DesignCanvas2D.getViewDrawerRegistry().getAll()) {
			// Drawers that cannot work with this canvas are left out, and the current drawer is
			// matched by name.
			if (!vdf.isAvailable(canvas))
				continue;
			JMenuItem mi = new JRadioButtonMenuItem(new AbstractAction() {
				{
					putValue(AbstractAction.NAME, vdf.getName());
					if (curDrawer.getName().equals(vdf.getName()))
						putValue(Action.SELECTED_KEY, true);
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					canvas.setDrawer(vdf.create(canvas));
				}
			});
			viewSelector.add(mi);
			UIUtil.setUniqueMnemonic(viewSelector, mi);
		}
		if (viewSelector.getMenuComponentCount() > 1) {
			viewMenu.add(viewSelector);
			UIUtil.setUniqueMnemonic(viewMenu, viewSelector);
		}
		if (extendedUIEnabled()) {
			JMenuItem mi = new DesignMenuItem(mCreate3dView);
			viewMenu.add(mi);
			UIUtil.setUniqueMnemonic(viewMenu, mi);
		}
	}

	/**
	 * Called from a scripted dynamic menu. On "prepareContents" it lists the recent scripts
	 * labelled in hexadecimal from 1, so the tenth is "A:" and the sixteenth "10:"; on
	 * "prepareItem" it disables the menu when the list is empty.
	 */
	public void updateRecentScripts(JMenu jmenu, String hint) {
		if ("prepareContents".equals(hint)) {
			jmenu.removeAll();
			for (int i = 0; i < mRecentScripts.size(); i++) {
				String label = Integer.toHexString(i + 1).toUpperCase() + ":";
				JMenuItem mi = jmenu.add(new PlayScriptAction(label, mRecentScripts.get(i)));
				UIUtil.setUniqueMnemonic(jmenu, mi);
			}
		} else if ("prepareItem".equals(hint)) {
			jmenu.setEnabled(!mRecentScripts.isEmpty());
		}
	}

	public void updateRecentFlows(JMenu jmenu, String hint) {
		mFlowWS.updateRecentFlows(jmenu, hint);
	}

	/**
	 * Entries are unique by file, so at most one matches when the same absolute file is passed;
	 * the MRU settings are saved when it does.
	 */
	public void updateSnapshot(File f, String base64Image) {
		for (RecentDesignFile rf : mRecentDesigns) {
			if (AUtil.equals(rf.file, f)) {
				rf.image = base64Image;
				saveMRU();
			}
		}
	}

	/**
	 * Removes recent-file items and null entries, which is how separators appear, from the end of
	 * the menu, stopping at the first other item. Then a separator and numbered entries for the
	 * current list are appended, each with the full path as tooltip.
	 */
	public void updateMRU(JMenu jmenu) {
		// Remove previous OpenFileAction items.
		while (true) {
			int last = jmenu.getItemCount() - 1;
			JMenuItem mi = jmenu.getItem(last);
			if (mi == null)
				jmenu.remove(last);
			else if (mi.getAction() instanceof OpenFileAction)
				jmenu.remove(last);
			else
				break;
		}

		if (!mRecentDesigns.isEmpty())
			jmenu.addSeparator();

		// Add current items.
		int i = 1;
		for (RecentDesignFile rf : mRecentDesigns) {
			File f = rf.file;
			String prefix = Integer.toString(i);
			i++;
			JMenuItem mi = jmenu.add(new OpenFileAction(prefix, f.getAbsolutePath()));
			mi.setToolTipText(f.getAbsolutePath());
			UIUtil.setUniqueMnemonic(jmenu, mi);
		}
	}

	public void openDesign() {
		// file filter
		AFileChooser fc = new AFileChooser();
		fc.setFileFilter(OrbitIO.OIO_FILE_FILTER);

		if (fc.showOpenDialog(mMainFrame) != AFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();
		// The chosen file is opened through a script command, as with the recent-file entries.
		Cp.exec("OrbitIO.openDesign(%s);", Cp.getFileAsArgument(f));
	}

	/**
	 * Saves the current design using the "Save As..." semantics.
	 * 
	 * @return true if the design was saved, false if user cancelled interaction
	 */
	public boolean saveDesignAs() {
		return saveDesignAs(null);
	}

	/**
	 * Saves the current design using the "Save As..." semantics.
	 * 
	 * @param userResponse a value indicating how the user ended interaction. If non-null, will be modified.
	 * @return true if the design was saved, false if user cancelled interaction
	 */
	public boolean saveDesignAs(MutableInteger userResponse) {
		// approveSelection refuses a target file used by another open design, while still allowing
		// the current design's own file. ".oio" is added only when the OIO filter is active and
		// the name has no dot: "board" becomes "board.oio" but "board.v2" is kept. A successful
		// scripted save adds the file to the recent list; on cancel, the chooser's response code
		// goes into userResponse.
		Db db = OrbitIO.getCurDb();
		File curFile = db == null ? null : db.getFile();

		AFileChooser fc = new AFileChooser() {
			@Override
			public void approveSelection() {
				addDefaultExtIfApplicable();
				File selectedFile = getSelectedFile();
				for (AAppView v : mViewMgr.getViews()) {
					Db viewDb = v.getDb();
					if (viewDb == db)
						continue;
					File curSavedFile = db.getFile();
					if (curSavedFile != null && curSavedFile.equals(selectedFile))
						continue;
					File viewFile = viewDb == null ? null : viewDb.getFile();
					if (viewFile != null && viewFile.equals(selectedFile)) {
						String msg = String.format("Unable to overwrite file:\n" + "  %s\nas another design in this %s session is already using it. Please choose a different file.", selectedFile, mApp.getName());
						JOptionPane.showMessageDialog(this, msg, "File in Use", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				super.approveSelection();
			}
		};

		fc.setFileFilter(OrbitIO.OIO_FILE_FILTER);
		if (curFile != null)
			fc.setSelectedFile(curFile);
		String userName = db == null ? null : db.getUserName();
		if (userName != null && userName.length() > 0)
			fc.setDialogTitle(String.format("Save %s As", userName));

		int response = fc.showSaveDialog(mMainFrame);
		if (response != AFileChooser.APPROVE_OPTION) {
			if (userResponse != null)
				userResponse.setValue(response);
			return false;
		}

		File f = fc.getSelectedFile();
		String path = f.getPath();
		if (fc.getFileFilter() == OrbitIO.OIO_FILE_FILTER) {
			if (!f.getName().contains("."))
				path += ".oio";
		}

		Object o = Cp.exec("OrbitIO.saveCurrentDesignAs(%s);", Cp.getFileAsArgument(path));
		if (Boolean.TRUE.equals(o)) {
			addMRU(new File(path));
			refreshTitles(); // file name or location changed.
			return true;
		}
		return false;
	}

	/**
	 * Reads only the file's scope first, with database change warnings silenced while it does. An
	 * empty or "Design" scope imports the whole design through a script; any other scope goes to
	 * the partial import dialog. Only a successful import zooms the view to fit and refreshes the
	 * explorers.
	 */
	public void importOIO(DeviceTemplate.Type tx) {
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = AclResources.OIO_FILE_FILTER;
		fc.setFileFilter(filter);
		if (fc.showOpenDialog(mMainFrame) != AFileChooser.APPROVE_OPTION)
			return;

		File file = fc.getSelectedFile();
		if (!file.canRead()) {
			ALog.logError("Unable to read '%s'.", file.getAbsolutePath());
			return;
		}

		OrbitDbReader.Scope scope = null;
		try (OrbitApp.ChangeWarningSilencer c = OrbitApp.suppressDbChangeMonitorWarnings()) {
			scope = OrbitDbReader.readScope(file.getPath());
		}

		String scopeStr = scope == null ? null : scope.getScope();
		boolean res = false;
		if (scopeStr == null || scopeStr.length() == 0 || scopeStr.equalsIgnoreCase("Design")) {
			ALog.logInfo("Importing complete Orbit design...");
			Object o = Cp.exec("new OrbitDbReaderImport(curDb()).read(%s)", Cp.getFileAsArgument(file));
			if (!Boolean.TRUE.equals(o)) {
				ALog.logError("Import failed.");
				return;
			}
			ALog.logInfo("Import complete");
			res = true;
		} else {
			res = ImportDbUI.importOIO(file, scope, scopeStr);
		}
		if (!res)
			return;

		zoomFitCurrentView();
		DbExplorerPanel.refreshAll();
	}

	public void importUPD(DeviceTemplate.Type t) {
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = new AFileFilter("upd", "UPD Files");
		fc.setFileFilter(filter);

		// attach options to file chooser
		UPDImportOptionsPanel options = new UPDImportOptionsPanel(true, t);
		fc.setAccessory(options);

		// select to import
		if (fc.showOpenDialog(mMainFrame) != AFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();

		// The template type is passed as its enum class's canonical name and constant name, so the
		// script can name the constant directly.
		Cp.exec("OrbitIO.importUpd(%s, \"%s\", \"%s\", %s.%s)", Cp.getFileAsArgument(f), options.getRootDeviceName(), options.getDeviceTemplatePrefix()
				, options.getTemplateType().getClass().getCanonicalName(), options.getTemplateType().name());

		zoomFitCurrentView();
		DbExplorerPanel.refreshAll();
	}

	/**
	 * ".csv" is added only when the CSV filter is active and the chosen name has no dot.
	 */
	public void exportNetLengths() {
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = AFileFilter.CSV;
		fc.setFileFilter(AFileFilter.CSV);

		// attach options to file chooser
		NetLengthExportOptionsPanel options = new NetLengthExportOptionsPanel();
		fc.setAccessory(options);

		// select file to save
		if (fc.showSaveDialog(mMainFrame) != AFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();
		String path = f.getPath();
		if (fc.getFileFilter() == filter) {
			if (!f.getName().contains("."))
				path += ".csv";
		}

		Cp.exec("OrbitIO.exportNetLength(%s, %s, %s);", Cp.getFileAsArgument(path), options.getJustSelected(), options.getOpenWhenFinished());
	}

	public void exportNetMapping() {
		AFileChooser fc = new AFileChooser();

		// attach options to file chooser
		NetMappingExportOptionsPanel options = new NetMappingExportOptionsPanel();
		fc.setAccessory(options);

		// select file to save
		if (fc.showSaveDialog(mMainFrame) != AFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();
		String path = f.getPath();

		// A name without a dot gets ".html" or ".csv" depending on the chosen output; if no device
		// path is selected, the export stops without a message.
		if (!f.getName().contains(".")) {
			if (options.isSelectedHTML())
				path = path + ".html";
			else
				path = path + ".csv";
		}

		DevicePath pathExport = options.getSelectedDevicePath();
		if (pathExport == null)
			return;
		String childParam = toStringArrayParam(options.getSelectedChildDevices().iterator());

		Cp.exec("OrbitIO.exportNetMapping(%s, \"%s\", %s, %s, %s, %b);", Cp.getFileAsArgument(path), pathExport.toString()
				, childParam, options.isProducePicture(), options.isOpenHtmlImmediately(), options.isSelectedHTML());
	}

	/**
	 * Builds Java array source for a script: items "a" and "b" give new String[] {"a","b"}, and no
	 * items give new String[] {}.
	 */
	protected static String toStringArrayParam(Iterator<?> i) {
		StringBuilder param = new StringBuilder("new String[] {");
		boolean firstItem = true;
		while (i.hasNext()) {
			if (!firstItem)
				param.append(",");
			else
				firstItem = false;
			param.append("\"" + i.next().toString() + "\"");
		}
		param.append("}");
		return param.toString();
	}

	public void importSpeed(DeviceTemplate.Type t) {
		importSpeed(t, null);
	}

	/**
	 * initialFile, if given, is preselected in the chooser; the boolean options are passed to the
	 * script as quoted strings.
	 */
	public void importSpeed(DeviceTemplate.Type t, File initialFile) {
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = new AFileFilter("spd", "Speed Files");
		fc.setFileFilter(filter);

		// attach options to file chooser
		SpdImportOptionsPanel options = new SpdImportOptionsPanel(t);
		fc.setAccessory(options);
		fc.setMinimumSize(fc.getPreferredSize());
		if (initialFile != null)
			fc.setSelectedFile(initialFile);

		// select to import
		if (fc.showOpenDialog(mMainFrame) != AFileChooser.APPROVE_OPTION)
			return;
		File f = fc.getSelectedFile();

		Cp.exec("OrbitIO.importSpd(%s, \"%s\", \"%s\", %s.%s, \"%s\", \"%s\", \"%s\") "
				, Cp.getFileAsArgument(f), options.getRootDeviceName(), options.getDeviceTemplatePrefix()
				, options.getTemplateType().getClass().getCanonicalName(), options.getTemplateType().name()
				, options.getSubstrateKeyStr(), Boolean.toString(options.isIgnoreLayerPrefix()), Boolean.toString(options.isIgnoreDielectric()));
		zoomFitCurrentView();
	}

	/**
	 * Imports through a script, then zooms to fit and refreshes the explorers without checking the
	 * script's result.
	 */
	public void importAif(DeviceTemplate.Type t) {
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = new AFileFilter("aif", "AIF Files");
		fc.setFileFilter(filter);

		// select to import
		if (fc.showOpenDialog(mMainFrame) != AFileChooser.APPROVE_OPTION)
			return;

		Cp.exec("OrbitIO.importAIF(%s);", Cp.getFileAsArgument(fc.getSelectedFile()));
		zoomFitCurrentView();
		DbExplorerPanel.refreshAll();
	}

	public void importLefDef() {
		LefDefUI.showDialog(OrbitIO.getMainWindow());
	}

	/**
	 * Handles active-view changes not already bound to the status bar, and decides whether a view
	 * may close, asking to save when needed.
	 */
	protected ViewListener mViewListener = new ViewAdapter() {
		@Override
		public void activeViewChanged(AAppView oldView, AAppView newView) {
			if (newView == mStatusCurView)
				return; // change event was already processed and action enabled states changed.
			designViewChanged(newView);
		}

		@Override
		public boolean viewClosing(AAppView v) {
			// Only closing the last view of a modified database prompts; closing one of several
			// views, or a view without a database, goes ahead.
			Db db = v == null ? null : v.getDb();
			if (db == null || AUtil.moreThanOne(getViews(db))) { // just closing a view, not db, always allow
				return true;
			}

			// the only view of this db to be closed
			if (!db.getDirty())
				return true;

			// The prompt can be turned off with the system property named after this class plus
			// ".queryUserToSaveOnExit"; when it is missing the user is asked.
			String strQrySave = System.getProperty(OrbitGuiWS.class.getName() + ".queryUserToSaveOnExit");
			boolean qrySave = strQrySave == null || ABoolean.fromString(strQrySave);
			if (!qrySave)
				return true;

			File curFile = db.getFile();
			Design design = Design.getDesign(db, false);
			String msg;
			if (curFile != null) {
				msg = String.format("The file %s has not been saved since it was last modified.\n" + "Do you want to save the changes before closing?", curFile.getAbsolutePath());
			} else if (design != null) {
				String title = v.getTitle();
				if (title.startsWith("*"))
					title = title.substring(1);
				msg = String.format("The design '%s' has not been saved. " + "Do you want to save it before closing?", title);
			} else {
				msg = String.format("The database has been modified. " + "Do you want to save it before closing?");
			}
			Integer res;
			// Asks until the answer is Yes, No or Cancel. A null answer (dialog disabled) or
			// Cancel refuses the close, No allows it without saving, and Yes goes on to save.
			for (;;) {
				res = AQueryUser.ask(true, "Save Design", msg, 3
						, new String[] { "Yes", "No", "Cancel" }, -1, mApp.getMainWin());
				if (res == null)
					return false; // disabled
				if (res == 2) // cancel
					return false;
				if (res == 1) // no
					return true;
				if (res == 0) // yes
					break;
			}

			// Save
			if (curFile != null) { // save existing
				// A failed save or an I/O error keeps the view open, so unsaved changes are not
				// lost.
				try {
					if (mApp.saveCurrentDesignAs(curFile.getCanonicalPath()))
						return true;
					// failed, prevent close
					return false;
				} catch (IOException e) {
					ALog.logError(e, "Error saving design.");
					return false;
				}
			}

			// never been saved
			if (!saveDesignAs())
				return false;
			return true;
		}
	};

	// ////////////////////////////////////////////////////////////////////////
	// Standard actions

	public static Action getCreateDesignAction() {
		// Each of these static factories builds a new action on every call, so each menu or
		// toolbar gets its own object.
		Action a = new AbstractAction("New", UIUtil.getScaledIcon(OrbitIcons.NEW_FILE, 16, 16)) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				OrbitIO.getApp().createDesign();
			}
		};
		a.putValue(Action.SHORT_DESCRIPTION, "Create a new design");
		return a;
	}

	public static Action getOpenDesignAction() {
		Action a = new AbstractAction("Open", UIUtil.getScaledIcon(OrbitIcons.FILE_OPEN, 16, 16)) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				OrbitIO.getApp().getWorkspace().openDesign();
			}
		};
		a.putValue(Action.SHORT_DESCRIPTION, "Open a design");
		return a;
	}

	public static Action getSaveDesignAction() {
		Action a = new AbstractAction("Save", UIUtil.getScaledIcon(OrbitIcons.FILE_SAVE, 16, 16)) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				Cp.exec("OrbitIO.saveCurrentDesign();");
			}
		};
		a.putValue(Action.SHORT_DESCRIPTION, "Save the current design");
		// The accelerator comes from the hotkey table under "Save Design".
		a.putValue(Action.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("Save Design"));
		return a;
	}

	public static Action getInteractiveSelectionModeAction() {
		// Runs the current view's InteractiveSelectMode action; isEnabled mirrors that action and
		// is computed again on each query.
		return new AbstractAction("Interactive Select Mode", OrbitIcons.SELECT) {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				AAppView view = OrbitIO.getOrbitIO().getCurrentView();
				if (view == null) {
					ALog.logWarn("No current view, unable to switch to Interactive Select Mode.");
					return;
				}
				Action a = view.getActions().get("InteractiveSelectMode");
				a.actionPerformed(e);
			}

			@Override
			public boolean isEnabled() {
				AAppView v = OrbitIO.getOrbitIO().getCurrentView();
				if (v == null)
					return false;
				Action a = v.getActions().get("InteractiveSelectMode");
				if (a == null)
					return false;
				return a.isEnabled();
			}
		};
	}

	/**
	 * Rebinds everything tied to the active view: the view toolbars and their visibility, status
	 * text, the per-view status component, the current database (set by script, null when there is
	 * no view), the frame title and the mode option panel. mStatusCurView is switched before the
	 * current database is set, so the resulting current-database notification finds the view
	 * already bound and returns.
	 */
	protected void designViewChanged(AAppView newView) {
		mViewToolBar.resetViewActions(newView);
		mToolbarWS.resetView(newView);
		if (newView == null)
			mViewToolBar.setVisible(false);
		else {
			if (!mViewToolBar.isVisible())
				mViewToolBar.setVisible(true);
		}
		mStatusBar.setStatusText("");
		if (mStatusCurView != null)
			mStatusCurView.registerStatusListener(mStatusListener, false);
		mStatusBar.removeViewStatusComponent();
		mStatusCurView = newView;
		if (newView == null) {
			Cp.exec("OrbitIO.setCurrentDb(null)");
		} else {
			// The script runs only when the database differs, which spares a command for the
			// common case where they already match.
			if (mApp.getCurrentDb() != newView.getDb())
				Cp.exec("OrbitIO.setCurrentDb(\"%s\")", mApp.getDbId(newView.getDb()));
			AAppView.ViewStatus viewStat = newView.registerStatusListener(mStatusListener, true);
			if (viewStat != null)
				mStatusBar.setViewStatusComponent(viewStat);
		}
		refreshAppTitle();

		if (newView instanceof DesignView2D) {
			DesignView2D.ViewMode newMode = ((DesignView2D) newView).getCurMode();
			if (newMode != null && mCurModeOptionPanel != null) {
				mCurModeOptionPanel.load(newMode.getOptionPanel());
			}
		} else {
			if (mCurModeOptionPanel != null)
				mCurModeOptionPanel.clear();

		}
	}

	/**
	 * With no view the title shows name, version and the build date formatted as month/day/year;
	 * with a view it shows name and view title. The frame title is set only when it changes.
	 */
	public void refreshAppTitle() {
		if (mMainFrame == null)
			return;
		AAppView view = getCurrentView();
		String curAppTitle = mMainFrame.getTitle();
		String newAppTitle = view == null ? String.format("%s %s (%s)", mApp.getName(true), mApp.getVersion(), new SimpleDateFormat("M/d/yyyy").format(mApp.getBuildTimestamp())
		) : String.format("%s - %s", mApp.getName(true), view.getTitle());
		if (!curAppTitle.equals(newAppTitle))
			mMainFrame.setTitle(newAppTitle);
	}

	public void refreshStartPage() {
		if (mViewMgr.mStartPage != null)
			mViewMgr.mStartPage.reload();
	}

	/**
	 * Forwards a view's status text to the status bar while that view is bound in
	 * designViewChanged.
	 */
	private StatusChangeListener mStatusListener = text -> { mStatusBar.setStatusText(text); };

	public static boolean extendedUIEnabled() {
		// Either the system property, with any value, or the environment flag enables the extended
		// UI.
		return System.getProperty(ENABLE_EXTENDED_UI) != null || (AApp.getApp() != null && AApp.getApp().hasEnv(OrbitIOEnv.UI_EXTENDED));
	}

	private ActionListener mBusViewShowAction = e -> {
		BusView.showBusView();
	};

	private ActionListener mBusViewCloseAction = e -> {
		BusView.unShowBusView();
	};

	private Action mViewCloser = new AbstractAction("Close Current View") {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			// Closes the current view through a script inside a history transaction named "Close
			// View" on the current database, ended when the try block exits.
			try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Close View")) {
				Cp.exec("OrbitIO.closeCurrentView();");
			}
		}
	};

	/**
	 * Toggle action and persistence record for one panel. actionPerformed flips visibility through
	 * the plain setter. isEnabled always returns true and also refreshes SELECTED_KEY from the
	 * getter, so check-box items show the current state whenever Swing asks whether the action is
	 * enabled.
	 */
	static class VisibleWindowConfig extends AbstractAction {
		final String settingKey;
		final Boolean defaultVisible;
		final String actionMapKey;
		final String actionName;
		final BooleanSupplier visibleGetter;
		final Consumer<Boolean> visibleFromXMLSetter;
		final Consumer<Boolean> visibleSetter;

		VisibleWindowConfig(String settingKey, Boolean defaultVisible, String actionMapKey, String actionName, BooleanSupplier visibleGetter, Consumer<Boolean> visibleSetter, Consumer<Boolean> visibleFromXMLSetter) {
			super(actionName);
			this.settingKey = settingKey;
			this.defaultVisible = defaultVisible;
			this.actionMapKey = actionMapKey;
			this.actionName = actionName;
			this.visibleGetter = visibleGetter;
			this.visibleSetter = visibleSetter;
			this.visibleFromXMLSetter = visibleFromXMLSetter;
		}

		/**
		 * Picks the layout-restore setter after a saved layout was loaded, and the plain setter
		 * otherwise.
		 */
		public void setVisible(boolean visible, boolean fromXML) {
			if (fromXML) {
				visibleFromXMLSetter.accept(visible);
			} else {
				visibleSetter.accept(visible);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			visibleSetter.accept(!visibleGetter.getAsBoolean());
		}

		@Override
		public boolean isEnabled() {
			putValue(Action.SELECTED_KEY, visibleGetter.getAsBoolean());
			return true;
		}
	}

	private Action mCreate3dView = new AbstractAction("3D Viewer") {
		@Override
		public void actionPerformed(ActionEvent e) {
			Db db = mApp.getCurrentDb();
			if (db != null)
				openView3d(db);
		}
	};

	private AbstractAction mResetSettingAction = new AbstractAction("Reset UI to Cadence Default") {
		@Override
		public void actionPerformed(ActionEvent e) {
			String message = "Do you want to reset UI? The stored configruation will be removed.";
			// Proceeds only on Yes; in JOptionPane, YES_OPTION and OK_OPTION share the same value,
			// so the comparison matches a Yes answer.
			if (JOptionPane.showConfirmDialog(OrbitIO.getMainWindow(), message, (String) getValue(AbstractAction.NAME), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
				resetGuiSettings();
			}
		}
	};

	private AbstractAction mLoadSettingAction = new AbstractAction("Load Settings") {
		@Override
		public void actionPerformed(ActionEvent e) {
			AFileChooser fc = new AFileChooser();
			fc.setFileFilter(new AFileFilter("ogui", "Orbit GUI Settings"));
			if (fc.showOpenDialog(getMainFrame()) != AFileChooser.APPROVE_OPTION)
				return;
			// Resetting first returns dockables and settings to defaults before the loaded file
			// replaces them.
			resetGuiSettings();
			loadGuiSettings(fc.getSelectedFile());
		}
	};

	private AbstractAction mSaveSettingAction = new AbstractAction("Save Settings") {
		@Override
		public void actionPerformed(ActionEvent e) {
			AFileChooser fc = new AFileChooser();
			fc.setFileFilter(new AFileFilter("ogui", "Orbit GUI Settings"));
			if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
				return;
			saveGuiSettings(fc.getSelectedFile());
		}
	};

	// most recently used scripts, newest first
	private LinkedList<String> mRecentScripts = new LinkedList<String>();

	/**
	 * Returns the live list, so a caller's changes show up in the menu and in later saves.
	 */
	public List<String> getRecentScripts() {
		return mRecentScripts;
	}

	/**
	 * Removes any earlier copy, pushes the script to the front, trims the list to 16 and saves it:
	 * with [a, b, c], adding c gives [c, a, b].
	 */
	public void addRecentScript(String script) {
		mRecentScripts.remove(script);
		mRecentScripts.push(script); // script becomes the first in this deque
		while (mRecentScripts.size() > MAX_RECENT_SCRIPTS)
			mRecentScripts.removeLast();
		// saving the list of most recent scripts for next session
		saveRecentScriptList();
	}

	protected void saveRecentScriptList() {
		// All user keys of the section are cleared before File0 to File<n-1> are written, so a
		// shorter list leaves no stale keys behind.
		Settings s = Settings.getSettings("MRUScripts");
		s.removeAll(Settings.Type.User);
		for (int i = 0; i < mRecentScripts.size(); i++) {
			s.putSetting("File" + i, mRecentScripts.get(i));
		}
		s.save();
	}

	private Action mPlayScript = new AbstractAction("Play Script...", OrbitIcons.RUN_SCRIPT) {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			AFileChooser fc = new AFileChooser();
			// Debug mode widens the chooser filter to every script type.
			if (AUtil.getAclDebugMode())
				fc.setFileFilter(AclResources.ALL_SCRIPT_FILE_FILTER);
			else
				fc.setFileFilter(OrbitIO.SCRIPT_FILE_FILTER);
			if (fc.showOpenDialog(getMainFrame()) != AFileChooser.APPROVE_OPTION)
				return;
			String script = fc.getSelectedFile().getAbsolutePath();
			sourceScript(script);
		}
	};

	private Action mRecordScript = ALogPanel.getRecordScriptAction();

	public void sourceScript(String script) {
		// The script is added to the recent list before it runs, so a script that fails still
		// appears there.
		addRecentScript(script);
		ALog.logDebug("Starting script '%s'.", script);
		Cp.exec("Cp.source(%s)", Cp.getFileAsArgument(script));
	}

	private Action mAbout = new AbstractAction("About OrbitIO") {
		class AboutImageSetting {
			String imgPath;
			int borderThickness;

			AboutImageSetting(String imgPath, int borderThickness) {
				this.imgPath = imgPath;
				this.borderThickness = borderThickness;
			}
		}

		// Maps a release key to the header image and border width; a version missing from the map
		// uses one fixed entry.
		final Map<String, AboutImageSetting> setting = Map.of(
				"17.2", new AboutImageSetting("res/img/OIOAboutHeader.png", 0)
				, "17.4", new AboutImageSetting("res/img/OrbitIO_174.jpg", 12)
		);

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			String release = mApp.getVersion();
			AboutImageSetting ais = setting.get(release);
			if (ais == null)
				ais = setting.get("17.4");
			File fileHead = new File(AApp.getInstallDir(), ais.imgPath);

			// Load Image for ABoutDialog
			ImageIcon imgHead = null;
			try {
				// A bad image URL is logged and the error icon is used instead, so the dialog
				// still opens.
				imgHead = new AImageIcon(fileHead.toURI().toURL());
			} catch (MalformedURLException ex) {
				ALog.logWarn(ex, "Error loading about screen image.");
				imgHead = (AImageIcon) UIUtil.ICON_ERR;
			}

			About about = new About(
					(Frame) OrbitIO.getMainWindow()
					, mApp.getName(true)
					, ""
					, "version " + release
					, release.equals("17.4") ? "" : OrbitIO.getApp().getCopyright()
					, "Inspecting system..." // used while waiting for delayed system text
					, imgHead.getImage()
					, null
					, null
					, Color.WHITE
					, ais.borderThickness);
			about.setVisible(true);
			EventQueue.invokeLater(() -> {
				updateSystemText(about);
			});
		}
	};

	protected void updateSystemText(About about) {
		String text = mApp.getAppInfo();
		about.setScrollText(text);
	}

	// ////////////////////////////////////////////////////////////////////////
	// DesignView state-dependent actions

	// Set enabled state based on whether there is a current design view
	// Override enabled state definition by extending
	protected class DesignMenuItem extends JMenuItem implements ADynamicMenuItem {
		public DesignMenuItem() {
			super();
		}

		public DesignMenuItem(Action a) {
			super(a);
		}

		public DesignMenuItem(Icon icon) {
			super(icon);
		}

		public DesignMenuItem(String text, Icon icon) {
			super(text, icon);
		}

		public DesignMenuItem(String text, int mnemonic) {
			super(text, mnemonic);
		}

		public DesignMenuItem(String text) {
			super(text);
		}

		@Override
		public void prepareToDisplay() {
			// Evaluated each time the containing dynamic menu prepares to show, enabling the item
			// only when a view is current.
			setEnabled(getCurrentView() != null);
		}
	};

	/**
	 * Held weakly so actions dropped by their menus can be collected; updateEnabledStates prunes
	 * the dead references.
	 */
	protected LinkedList<WeakReference<AbstractDesignAction>> mDesignActions = new LinkedList<WeakReference<AbstractDesignAction>>();

	/**
	 * Scratch list: dead references are gathered during the loop and removed afterwards, since the
	 * list being walked must not change inside the loop.
	 */
	protected LinkedList<WeakReference<AbstractDesignAction>> mDeadDesignActions = new LinkedList<WeakReference<AbstractDesignAction>>();

	// invoked as a result of cp statement completion
	protected void updateEnabledStates() {
		// Update enabled state of data dependent actions.
		for (WeakReference<AbstractDesignAction> wr : mDesignActions) {
			AbstractDesignAction da = wr.get();
			if (da == null) {
				mDeadDesignActions.add(wr); // action has been garbage collected
				continue;
			}
			// currentlyEnabled gives the base rule that a view must be current; comparing first
			// avoids redundant enabled-state events.
			boolean curEnabled = da.currentlyEnabled(); // method of AbstractDesignAction
			if (da.isEnabled() != curEnabled)
				da.setEnabled(curEnabled);
		}
		if (!mDeadDesignActions.isEmpty()) {
			for (WeakReference<AbstractDesignAction> wr : mDeadDesignActions)
				mDesignActions.remove(wr);
			mDeadDesignActions.clear();
		}
	}

	/**
	 * Shows the open transaction's name while a coalesce is open, and "Idle" once it closes,
	 * queued to the event thread; exceptions here are ignored.
	 */
	protected DbHistory.Listener mHistoryListener = new DbHistory.ListenerAdapter() {
		public void coalesceChange(boolean newCoalesceState) {
			try {
				if (newCoalesceState) { // a coalesce has been opened
					Db db = OrbitIO.getCurDb();
					DbHistory history = db == null ? null : db.getHistory();
					String transName = history == null ? null : history.getCurTransactionName();
					mStatusBar.setStatusText(transName);
				} else {
					SwingUtilities.invokeLater(() -> {
						mStatusBar.setStatusText("Idle"); // no coalesce open
					});
				}
			} catch (Exception e) {
			} // ignore exception
		}
	};

	/**
	 * Moves the history listener from the old view's database to the new one's; views without a
	 * database or history are skipped.
	 */
	protected void setupStatusListeners(AAppView oldView, AAppView newView) {
		if (oldView != null && oldView.getDb() != null) {
			DbHistory oldHistory = oldView.getDb().getHistory();
			if (oldHistory != null)
				oldHistory.removeListener(mHistoryListener);
		}
		if (newView != null && newView.getDb() != null) {
			DbHistory newHistory = newView.getDb().getHistory();
			if (newHistory != null)
				newHistory.addListener(mHistoryListener);
		}
	}

	/**
	 * Each instance registers itself weakly in mDesignActions on construction, so
	 * updateEnabledStates revisits it after every command. The constructor seeds the enabled flag
	 * from isEnabled, which subclasses may compute themselves.
	 */
	protected abstract class AbstractDesignAction extends AbstractAction {
		public AbstractDesignAction() {
			mDesignActions.add(new WeakReference<AbstractDesignAction>(this));
			// init state
			setEnabled(isEnabled());
		}

		public AbstractDesignAction(String name, Icon icon) {
			super(name, icon);
			mDesignActions.add(new WeakReference<AbstractDesignAction>(this));
			// init state
			setEnabled(isEnabled());
		}

		public AbstractDesignAction(String name) {
			super(name);
			mDesignActions.add(new WeakReference<AbstractDesignAction>(this));
			// init state
			setEnabled(isEnabled());
		}

		public boolean currentlyEnabled() {
			return getCurrentView() != null;
		}
	}

	protected class UndoAction extends AbstractDesignAction {
		public static final String BASENAME = "Undo";

		public UndoAction() {
			super(BASENAME, OrbitIcons.UNDO);
		}

		@Override
		public boolean isEnabled() {
			// Also renames the action after the next undo transaction, e.g. "Undo Move"; it is
			// enabled only with a current view whose history can undo.
			boolean enabled = super.currentlyEnabled();
			String name = BASENAME;
			AAppView v = getCurrentView();
			DbHistory history = v == null ? null : v.getDb().getHistory();
			if (history == null || !history.canUndo()) {
				enabled = false;
			} else {
				String txnName = history.getNextUndoName();
				if (txnName != null && txnName.length() > 0)
					name = String.format("%s %s", BASENAME, txnName);
			}
			putValue(Action.NAME, name);
			return enabled;
		}

		/**
		 * Undo runs as a script on the current database, then the view is told its contents
		 * changed.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (OrbitIO.getCurDb() == null)
				return;
			Cp.exec("curDb().getHistory().undo()");
			OrbitIO.getOrbitIO().refreshCurrentView(false); // inform view contents have changed
		}
	}

	protected class RedoAction extends AbstractDesignAction {
		public static final String BASENAME = "Redo";

		public RedoAction() {
			super(BASENAME, OrbitIcons.REDO);
		}

		@Override
		public boolean isEnabled() {
			// Mirror of UndoAction: renames after the next redo transaction and needs a history
			// that can redo.
			boolean enabled = super.currentlyEnabled();
			String name = BASENAME;
			AAppView v = getCurrentView();
			DbHistory history = v == null ? null : v.getDb().getHistory();
			if (history == null || !history.canRedo()) {
				enabled = false;
			} else {
				String txnName = history.getNextRedoName();
				if (txnName != null && txnName.length() > 0)
					name = String.format("%s %s", BASENAME, txnName);
			}
			putValue(Action.NAME, name);
			return enabled;
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (OrbitIO.getCurDb() == null)
				return;
			Cp.exec("curDb().getHistory().redo()");
			OrbitIO.getOrbitIO().refreshCurrentView(false); // inform view contents have changed
		}
	}

	/**
	 * Every put also registers the action as a flow step in the FLOWSTEPGRP group. The step
	 * fetches the action by name through a script when it runs, so it uses whatever action is
	 * mapped at that time. Replacing an action unregisters the previous step first.
	 */
	public static class WSActionMap extends HashMap<String, Action> {
		@Override
		public Action put(String key, Action value) {
			Action old = super.put(key, value);
			if (old != null) {
				FlowStepRegistry.unregisterStep(FLOWSTEPGRP, key);
			}
			String getActionCmd = String.format("com.velvevik.orbit.OrbitIO.getApp().getWorkspace().getAction(\"%s\")", key);
			ActionBasedStep step = new ActionBasedStep();
			step.setGetActionScript(getActionCmd);

			// NOTE: all actions are registered to the flows here.
			FlowStepRegistry.registerStep(FLOWSTEPGRP, key, step);
			return old;
		}

		public Action remove(Object key) {
			FlowStepRegistry.unregisterStep(FLOWSTEPGRP, (String) key);
			return super.remove(key);
		}

		public void clear() {
			// iterate over a copy, remove() modifies the key set
			for (String name : new ArrayList<>(keySet()))
				remove(name);
		}
	}

	protected WSActionMap mActions = new WSActionMap();

	/**
	 * On open, republishes this workspace to scripts. On close, it asks for confirmation if the
	 * preference says so, then closes each view through closeView so a save prompt can cancel the
	 * exit. Only after every view closes are settings saved, the script variable removed and the
	 * frame disposed and cleared, which close() checks.
	 */
	protected WindowListener mMainFrameWindowListener = new WindowAdapter() {
		@Override
		public void windowOpened(WindowEvent e) {
			mApp.getCp().setInterpreterValue("OrbitWS", OrbitGuiWS.this);
		}

		@Override
		public void windowClosing(WindowEvent e) {
			Settings s = Settings.getSettings("UserPreferences");
			boolean confirm = (Boolean) s.getSetting("ConfirmAppClose", true);

			if (confirm && !confirmExit())
				return;

			// Views are copied first because each close removes a tab from the live sequence.
			for (AAppView v : AUtil.linkedList(mViewMgr.getViews())) {
				if (!closeView(v))
					return;
			}
			saveSettings();
			mApp.getCp().unsetInterpreterValue("OrbitWS");
			mMainFrame.dispose();
			mMainFrame = null;
		}
	};

	/**
	 * Needs mWindowConfigs to be filled already, since each config is itself the toggle action
	 * stored under its action map key.
	 */
	protected void initStandardActions() {
		mActions.put(UndoAction.BASENAME, new UndoAction());
		mActions.put(RedoAction.BASENAME, new RedoAction());

		for (VisibleWindowConfig wc : mWindowConfigs)
			mActions.put(wc.actionMapKey, wc);

		mActions.put("StartInteractiveSelectMode", getInteractiveSelectionModeAction());

		mActions.put("PlayScript", mPlayScript);
		mActions.put("RecordScript", mRecordScript);
		mActions.put("OpenFlow", mFlowWS.getActionOpenFlow());

		mActions.put("ShowAbout", mAbout);

		mActions.put("ResetGuiSetting", mResetSettingAction);
		mActions.put("LoadGuiSetting", mLoadSettingAction);
		mActions.put("SaveGuiSetting", mSaveSettingAction);
	}

	/**
	 * The flow-step script built by WSActionMap calls this on the application's workspace to
	 * resolve an action by name.
	 */
	public Action getAction(String name) {
		return mActions.get(name);
	}

	// populates basic action properties
	protected void readActionProps(Action a, Element e, String context) {
		// Copies optional attributes onto the action: name (also stored under ACTIONPROPKEY_NAME),
		// text (overrides the shown name but not the stored one), desc, small and large icons
		// looked up relative to the OrbitIO class, a mnemonic evaluated as a script that must give
		// an Integer such as a KeyEvent constant, and the prepend flag. Empty attributes are
		// ignored.
		String s = e.getAttribute("name");
		if (s != null && s.length() > 0) {
			a.putValue(Action.NAME, s);
			a.putValue(ACTIONPROPKEY_NAME, s);
		}
		s = e.getAttribute("text"); // alternative to name
		if (s != null && s.length() > 0)
			a.putValue(Action.NAME, s);
		s = e.getAttribute("desc");
		if (s != null && s.length() > 0)
			a.putValue(Action.SHORT_DESCRIPTION, s);
		s = e.getAttribute("iconSmall");
		if (s != null && s.length() > 0) {
			Icon i = UIUtil.getIcon(OrbitIO.class, s);
			if (i != null) {
				a.putValue(Action.SMALL_ICON, i);
			} else {
				ALog.logWarn("The small icon '%s' specified for an Action definition for %s could not be found, no small icon is being used.", s, context);
			}
		}
		s = e.getAttribute("iconLarge");
		if (s != null && s.length() > 0) {
			Icon i = UIUtil.getIcon(OrbitIO.class, s);
			if (i != null) {
				a.putValue(Action.LARGE_ICON_KEY, i);
			} else {
				ALog.logWarn("The large icon '%s' specified for an Action definition for %s could not be found, no large icon is being used.", s, context);
			}
		}
		s = e.getAttribute("mnemonic");
		if (s != null && s.length() > 0) {
			Object o = Cp.getCp().eval(s);
			if (o != null && Integer.class.isAssignableFrom(o.getClass())) {
				a.putValue(Action.MNEMONIC_KEY, o);
			} else {
				ALog.logWarn("The mnemonic '%s' specified for an Action definition for %s does not evaluate to a KeyCode (integer).", s, context);
			}
		}

		s = e.getAttribute("prepend");
		if (s != null && ABoolean.fromString(s))
			a.putValue(ACTIONPROPKEY_PREPEND, true);
	}

	public void addCmdAction(Element elCmdAction, String context, String prefix) {
		// Skips definitions with no name, a prereq script that does not give true, a name already
		// taken once the prefix is added, or no cmd. With name "ZoomIn" and prefix "config.", the
		// action is stored as "config.ZoomIn". The text attribute names the history transaction,
		// dnd disables the action when no design exists, and record passes the record flag to
		// Cp.exec.
		String name = elCmdAction.getAttribute("name");
		if (name == null || name.length() == 0) {
			ALog.logWarn("The following CmdAction action definition in '%s' has no name, it is being ignored: \n%s", context, AXDomUtil.serialize(elCmdAction));
			return;
		}
		String prereq = elCmdAction.getAttribute("prereq");
		if (prereq != null && !prereq.isEmpty()) {
			Object o = Cp.getCp().eval(prereq);
			if (!(o instanceof Boolean) || !Boolean.TRUE.equals(o))
				return; // no need to warn for commands that are intentionally missing
		}
		if (prefix != null && prefix.length() > 0)
			name = prefix + name;
		if (mActions.containsKey(name)) {
			ALog.logWarn("An Action named '%s' is defined in '%s', however an Action with that name is already defined, the new Action is being ignored.", name, context);
			return;
		}

		String cmd = elCmdAction.getAttribute("cmd");
		if (cmd == null || cmd.length() == 0) {
			ALog.logWarn("The CmdAction action definition '%s' in '%s' has no cmd specified, it is being ignored.", name, context);
			return;
		}
		CpCmdAction a = new CpCmdAction(name, cmd);
		a.setText(elCmdAction.getAttribute("text"));
		String context2 = String.format("'%s' in '%s'", name, context);
		readActionProps(a, elCmdAction, context2);
		String dnd = elCmdAction.getAttribute("dnd");
		if (ABoolean.fromString(dnd))
			a.setDisableIfNoDesign(true);
		String record = elCmdAction.getAttribute("record");
		if (ABoolean.fromString(record))
			a.setRecord(true);

		// Allow to set the icon of CmdAction by UIManager.getIcon(iconKey)
		String iconKey = elCmdAction.getAttribute("iconKey");
		// An iconKey found in the UIManager defaults gives a 16 by 16 small icon, replacing any
		// iconSmall set by readActionProps just before.
		if (UIManager.getIcon(iconKey) != null)
			a.putValue(Action.SMALL_ICON, UIUtil.getScaledIcon(UIManager.getIcon(iconKey), 16, 16));

		mActions.put(name, a);
	}

	/**
	 * Runs its command inside a history transaction on the current database, named by the user
	 * text, which defaults to "Cp Action". With mDisableIfNoDesign set, isEnabled checks for a
	 * design on every query and updates the stored flag when it changes.
	 */
	public static class CpCmdAction extends AbstractAction {
		protected final String mCmd;
		protected boolean mDisableIfNoDesign = false;
		protected boolean mRecord = false;
		private String mUserText = "Cp Action";

		public CpCmdAction(String name, Icon icon, String cmd) {
			super(name, icon);
			mCmd = cmd;
		}

		public CpCmdAction(String name, String cmd) {
			this(name, null, cmd);
		}

		public CpCmdAction(String cmd) {
			this(null, null, cmd);
		}

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), mUserText)) {
				Cp.exec(mRecord, mCmd);
			}
		}

		public String getCmd() {
			return mCmd;
		}

		public void setDisableIfNoDesign(boolean f) {
			mDisableIfNoDesign = f;
		}

		public void setRecord(boolean f) {
			mRecord = f;
		}

		@Override
		public boolean isEnabled() {
			if (!mDisableIfNoDesign)
				return super.isEnabled();

			boolean b = Design.getDesign(OrbitIO.getCurDb(), false) != null;
			if (super.isEnabled() != b)
				super.setEnabled(b);
			return b;
		}

		public void setText(String text) {
			if (text != null)
				mUserText = text;
		}
	};

	/**
	 * Alt+backquote focuses the command line; the keys for closing the current view and moving to
	 * the next or previous view come from the hotkey table. All bindings apply while focus is
	 * anywhere inside the content pane.
	 */
	protected void enableShortcutKeys() {
		JComponent contentPane = (JComponent) mMainFrame.getContentPane();
		contentPane.registerKeyboardAction(mFocusGuiCmdLine, "" + mFocusGuiCmdLine.getValue(Action.NAME), KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE, InputEvent.ALT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		ActionMap am = contentPane.getActionMap();
		InputMap im = contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		am.put(mViewCloser.getValue(Action.NAME), mViewCloser);
		im.put(OrbitHotkey.getKeyStroke((String) mViewCloser.getValue(Action.NAME)), mViewCloser.getValue(Action.NAME));

		am.put("Next View", new ViewSwitcher(1));
		im.put(OrbitHotkey.getKeyStroke("Next View"), "Next View");
		am.put("Previous View", new ViewSwitcher(-1));
		im.put(OrbitHotkey.getKeyStroke("Previous View"), "Previous View");
	}

	protected class ViewSwitcher extends AbstractAction {
		protected int mDir;

		public ViewSwitcher(int dir) {
			// Any negative direction counts as -1 and anything else as +1.
			mDir = dir < 0 ? -1 : 1;
		}

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			mViewMgr.switchView(mDir);
		}
	}

	private Action mFocusGuiCmdLine = new AbstractAction("Focus GUI Command Line") {
		@Override
		public void actionPerformed(ActionEvent e) {
			mCmdLine.requestFocusInWindow();
		}
	};

	/**
	 * Shows a modal Yes/No dialog with an optional question icon and a check box. Yes returns true
	 * and, if the box is checked, stores ConfirmAppClose as false so windowClosing skips the
	 * prompt next time; No, Escape or closing the window return false. The mutable holder lets the
	 * button listener set the result that is read after the modal dialog returns.
	 */
	protected boolean confirmExit() {
		MutableBoolean result = new MutableBoolean(false);
		final String msg = String.format("Exit %s?", mApp.getName());
		Object qio = UIManager.getDefaults().get("OptionPane.questionIcon");
		Icon icon = qio instanceof Icon ? (Icon) qio : null;
		final JButton btnOk = new JButton("Yes");
		btnOk.setMnemonic('y');

		final JButton btnCancel = new JButton("No");
		btnCancel.setMnemonic('n');

		final JDialog dlg = new JDialog(mMainFrame, Dialog.ModalityType.APPLICATION_MODAL) {
			@Override
			public void addNotify() {
				super.addNotify();
				// Focus goes to Yes once the dialog becomes displayable, so Enter or Space
				// confirms.
				btnOk.requestFocus();
			}
		};
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.setTitle("Confirm Exit");
		GridBagManager l = GridBagManager.layout(dlg);
		if (icon != null)
			l.add(new JLabel(icon));
		l.addNl(msg);
		JCheckBox cbNoPrompt = (JCheckBox) l.addNl(new JCheckBox("Always exit without prompt"), GridBagManager.LEFT_REMAINX);
		l.pushFillXRemainX();
		l.addFillX();
		l.add(btnOk);
		l.add(btnCancel);
		l.pop();
		btnOk.addActionListener(e -> {
			result.setValue(true);
			// Turn off the setting of ConfirmAppClose if setting is checked
			if (cbNoPrompt.isSelected()) {
				Settings s = Settings.getSettings("UserPreferences");
				s.putSetting("ConfirmAppClose", false);
				s.save();
			}
			UIUtil.closeWindow(dlg);
		});
		btnCancel.addActionListener(e -> {
			UIUtil.closeWindow(dlg);
		});
		dlg.pack();
		dlg.setResizable(false);
		UIUtil.center(dlg, true);
		UIUtil.enableEscapeClose(dlg, btnCancel);
		dlg.setVisible(true);
		return result.getValue();
	}

	protected void setCanvasInfoDisplay(DesignView2D v2d, DesignCanvasInfoDisplay.Factory infoDisplayFactory) {
		// A null factory removes the info display from the canvas; otherwise the given factory's
		// display is installed.
		if (infoDisplayFactory == null)
			DesignCanvasInfoDisplay.getManager().uninstall(v2d);
		else
			DesignCanvasInfoDisplay.getManager().install(v2d, infoDisplayFactory);
	}

	/**
	 * True only for a Boolean true value, as readActionProps stores when the prepend attribute is
	 * set.
	 */
	public static boolean shouldPrepend(Action a) {
		Object o = a.getValue(ACTIONPROPKEY_PREPEND);
		return o instanceof Boolean && (Boolean) o;
	}

	public static boolean shouldPrepend(AbstractButton b) {
		return shouldPrepend(b.getAction());
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Dynamic active context menu handling

	protected OrbitContextMenuWS mContextMenuWS = null;

	public void beautify(JComponent m) {
		mContextMenuWS.beautify(m);
	}

	public OrbitContextMenuWS getContextMenuWorkspace() {
		return mContextMenuWS;
	}

	public OrbitDockingToolBar getDockToolBar() {
		return mDockToolBar;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Flow related work space

	protected FlowWS mFlowWS = null;

	// ////////////////////////////////////////////////////////////////////////

	public void startGuiI18n() {
		// Translates the menu bar's texts under the "workspace" section; init must have created
		// the frame first.
		JMenuBar menuBar = mMainFrame.getJMenuBar();
		OrbitGuiI18n.translate("workspace", menuBar);
	}
}
