/*
 * Builds the right-click actions offered when connections are selected in a design. The factory
 * reads the selected Connection objects and reduces their pin ends to distinct device paths sorted
 * by device name. Those paths feed a select-pins submenu and a two-device bundle action, alongside
 * delete and zoom actions. Each select action either runs one scripted command through Cp, when it
 * holds the database's own design selection, or marks each matching pin selected with one command
 * per pin. clearSelectedConnections separately removes every selected connection from the
 * selection and from the database.
 */
package com.velvevik.orbit.ui;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AActionGroup;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.AutoBundleNetUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitHotkey;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.NodeIcons;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;

public class ConnectionUI {
	private ConnectionUI() {
	}

	public static final OrbitGuiShortcutActionRegistry.ViewActionFactory ViewActionFactory = new OrbitGuiShortcutActionRegistry.ViewActionFactory() {
		// Each connection contributes both pin paths, and distinct() drops repeats. For example,
		// connections A.p1–B.q1 and A.p2–B.q2 yield [A, B], ordered by Device.CompareName on the
		// devices.
		private List<DevicePath> getConnectedDevices(List<Connection> selConn) {
			return selConn.stream().flatMap(c -> {
				APair<HierPin, HierPin> pair = c.getPins();
				return Stream.of(pair.getFirst(), pair.getSecond()).map(HierInst::getPath);
			}).distinct().sorted((a, b) -> Device.CompareName.compare(a.getDevice(), b.getDevice()))
					.collect(Collectors.toList());
		}

		@Override
		public Iterator<Object> getActions(Db db, Selection selection, APoint2D worldLoc) {
			DbClass connClass = db.getDbClass(Connection.class);
			int selConnCount = selection.getCount(connClass);
			List<Object> actions = new LinkedList<>();
			if (selConnCount > 0) {
				// Raw cast: every element returned by get(Connection.class) is assumed to be a
				// Connection.
				List<Connection> selConn = (List) selection.get(Connection.class).stream().collect(Collectors.toList());
				List<DevicePath> connDevices = getConnectedDevices(selConn);
				// Pin selection and bundling need at least one device path; delete and zoom are
				// added whenever any connection is selected.
				if (!connDevices.isEmpty()) {
					actions.add(new ActionSelectPinsOn(selection, connDevices));
					actions.add(new ActionCreateBundleFromConnection(selConn, connDevices));
				}
				actions.add(new ActionDeleteUnselectConnections(selection));
				actions.add(new ActionZoomToConnections(OrbitIO.getCurView(), selConn));
			}
			return actions.iterator();
		}

		@Override
		public String getGroupName() {
			return "Connection Actions";
		}
	};

	private static class ActionDeleteUnselectConnections extends AbstractAction {
		ActionDeleteUnselectConnections(Selection selection) {
			super("Remove Unselected Connection");
			// Enabled only when the given selection is the very object the current database uses
			// as its design selection, because the command acts on curDb().
			setEnabled(selection == Design.getSelection(OrbitIO.getCurDb()));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Db db = OrbitIO.getCurDb();
			// The command runs inside a transaction opened on the current database;
			// try-with-resources closes it even when the command throws.
			try (DbHistory.DbTransaction txt = DbHistory.newDbTransaction(db, this)) {
				Cp.exec("com.velvevik.orbit.cmd.ConnectionCommands.deleteUnselectedConnections(curDb())");
			}
		}
	}

	public static class ActionCreateBundleFromConnection extends AbstractAction {
		protected List<Connection> mConns;
		protected List<DevicePath> mDevices;

		public ActionCreateBundleFromConnection(List<Connection> conns, List<DevicePath> devices) {
			super(String.format("Create a Bundle (%d)", conns.size()));
			// A bundle needs exactly two devices: index 0 is "from" and index 1 is "to", in
			// name-sorted order. With any other count the action stays visible but disabled.
			if (devices.size() != 2) {
				setEnabled(false);
			}
			mConns = conns;
			mDevices = devices;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DevicePath deviceFrom = mDevices.get(0);
			DevicePath deviceTo = mDevices.get(1);
			List<HierPin> pinFrom = new ArrayList<>();
			List<HierPin> pinTo = new ArrayList<>();
			for (Connection c : mConns) {
				APair<HierPin, HierPin> pair = c.getPins();
				HierPin pinA = pair.getFirst();
				HierPin pinB = pair.getSecond();
				// Each pin end is sorted by its own path; a pin on neither device is ignored.
				Stream.of(pinA, pinB).forEach(hierPin -> {
					if (deviceFrom.equals(hierPin.getPath())) {
						pinFrom.add(hierPin);
					} else if (deviceTo.equals(hierPin.getPath())) {
						pinTo.add(hierPin);
					}
				});
			}
			AutoBundleNetUI.go(pinFrom, pinTo);
			OrbitIO.getApp().refreshCurrentView();
		}
	}

	public static class ActionSelectPinsOn extends AActionGroup {
		private Selection selection;

		public ActionSelectPinsOn(Selection sel, List<DevicePath> connPaths) {
			super("Select Pins");
			this.selection = sel;
			Set<DevicePath> used = new HashSet<>();
			Multimap<DevicePath, DevicePath> childMap = HashMultimap.create();
			Map<DevicePath, Long> nodeSize = new HashMap<>();
			// Deepest paths (largest size) come out first, so each node's count has collected all
			// its children before the node itself is polled.
			PriorityQueue<DevicePath> q = new PriorityQueue<>((x, y) -> Integer.compare(y.size(), x.size()));
			q.addAll(connPaths);
			// nodeSize counts connection-end devices under each path; a leaf starts at 1 per
			// occurrence in connPaths.
			for (DevicePath path : connPaths) {
				Long n = nodeSize.get(path);
				nodeSize.put(path, n == null ? 1L : n + 1L);
			}
			while (!q.isEmpty()) {
				DevicePath path = q.poll();
				// A parent is queued once per child; the used set processes it only once, so its
				// count is never added to its own parent twice.
				if (used.contains(path)) {
					continue;
				}
				used.add(path);
				DevicePath parent = path.getParent();
				childMap.put(parent, path);
				Long n = nodeSize.get(parent);
				// Example: leaves /top/a/x and /top/a/y each have 1, so /top/a reaches 2, then
				// /top gets 2 when /top/a is processed.
				nodeSize.put(parent, n == null ? nodeSize.get(path) : n + nodeSize.get(path));
				// A null parent means the root was reached, so climbing stops there.
				if (parent != null) {
					q.add(parent);
				}
			}
			Db db = sel.getDb();
			// The menu tree is built downward from the design path, using the childMap and counts
			// gathered above.
			addSubmenu(this, Design.getDesignPath(db), childMap, nodeSize);
		}

		/**
		 * A node with no children gets its two select actions directly. A node with one child of
		 * the same count adds no choice, so it is skipped and the child is expanded in its place;
		 * for example, /top with count 2 and only child /top/a with count 2 goes straight to
		 * /top/a.
		 */
		void addSubmenu(AActionGroup g, DevicePath p, Multimap<DevicePath, DevicePath> childMap,
				Map<DevicePath, Long> nodeSize) {
			Collection<DevicePath> children = childMap.get(p);
			if (children == null || children.isEmpty()) {
				g.addAction(new ActionSelectConnectionPinOn(this.selection, p));
				g.addAction(new ActionSelectConnectionPinAt(this.selection, p));
				return;
			}
			if (children.size() == 1) {
				DevicePath childPath = children.stream().findFirst().orElse(null);
				if (AUtil.equals(nodeSize.get(p), nodeSize.get(childPath))) {
					addSubmenu(g, children.stream().findFirst().orElse(null), childMap, nodeSize);
					return;
				}
			}
			if (!p.isDesign()) {
				// Groups added at the top level are labelled with the full path string; nested
				// groups are renamed to the device name and given its icon.
				AActionGroup group = new AActionGroup(p.getString());
				g.addAction(group);
				if (g != this) {
					group.putValue(NAME, p.getDevice().getName());
					group.putValue(SMALL_ICON, NodeIcons.getIconForDevice(p.getDevice()));
				}
				// The select actions for p are added to g, beside p's group, while p's children go
				// into the group.
				g.addAction(new ActionSelectConnectionPinOn(this.selection, p));
				g.addAction(new ActionSelectConnectionPinAt(this.selection, p));
				for (DevicePath child : children) {
					addSubmenu(group, child, childMap, nodeSize);
				}
			} else {
				g.addAction(new ActionSelectConnectionPinOn(this.selection, p));
				g.addAction(new ActionSelectConnectionPinAt(this.selection, p));
				for (DevicePath child : children) {
					addSubmenu(g, child, childMap, nodeSize);
				}
			}
		}
	}

	private static class ActionSelectConnectionPinOn extends AbstractAction {
		protected final Selection mSel;
		protected final DevicePath mAssignDevice;

		public ActionSelectConnectionPinOn(Selection sel, DevicePath devicePath) {
			super(String.format("Select Pins on '%s'", devicePath));
			mSel = sel;
			mAssignDevice = devicePath;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The identity check picks the path: the design's own selection uses one scripted
			// command, while any other selection is walked pin by pin.
			if (mSel == Design.getSelection(mAssignDevice.getDb())) {
				Cp.exec("com.velvevik.orbit.cmd.SelectionCmds.selectPinsOnDeviceWithConnections(curDb(), %s)",
						CpHelper.getCmdStr(mAssignDevice));
			} else {
				for (Connection c : mSel.get(Connection.class)) {
					APair<HierPin, HierPin> pair = c.getPins();
					HierPin pinA = pair.getFirst();
					HierPin pinB = pair.getSecond();
					Stream.of(pinA, pinB).forEach(hierPin -> {
						// Matches any pin whose path satisfies isStartOf for this device path,
						// unlike the "At" action's exact comparison.
						if (mAssignDevice.isStartOf(hierPin.getPath())) {
							String className = hierPin.getDbObject().getDbClass().getName();
							String key = hierPin.getDbObject().getKeyStr();
							DevicePath path = hierPin.getPath();
							// A null pin path is passed as the literal null; otherwise the escaped
							// path is quoted inside the command string.
							Cp.exec("com.velvevik.acl.db.Selection.setSelected(\"%s\", \"%s\", %s, %b)", className, key,
									path == null ? "null" : String.format("\"%s\"", path.escapedString()), true);
						}
					});
				}
			}
			OrbitIO.getApp().refreshCurrentView();
		}
	}

	private static class ActionSelectConnectionPinAt extends AbstractAction {
		protected final Selection mSel;
		protected final DevicePath mAssignDevice;

		public ActionSelectConnectionPinAt(Selection sel, DevicePath devicePath) {
			super(String.format("Select Pins at '%s'", devicePath));
			mSel = sel;
			mAssignDevice = devicePath;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (mSel == Design.getSelection(mAssignDevice.getDb())) {
				Cp.exec("com.velvevik.orbit.cmd.SelectionCmds.selectPinsAtDeviceWithConnections(curDb(), %s)",
						CpHelper.getCmdStr(mAssignDevice));
			} else {
				for (Connection c : mSel.get(Connection.class)) {
					APair<HierPin, HierPin> pair = c.getPins();
					HierPin pinA = pair.getFirst();
					HierPin pinB = pair.getSecond();
					Stream.of(pinA, pinB).forEach(hierPin -> {
						// Only pins whose path equals this device path exactly are selected.
						if (AUtil.equals(mAssignDevice, hierPin.getPath())) {
							String className = hierPin.getDbObject().getDbClass().getName();
							String key = hierPin.getDbObject().getKeyStr();
							DevicePath path = hierPin.getPath();
							Cp.exec("com.velvevik.acl.db.Selection.setSelected(\"%s\", \"%s\", %s, %b)", className, key,
									path == null ? "null" : String.format("\"%s\"", path.escapedString()), true);
						}
					});
				}
			}
			OrbitIO.getApp().refreshCurrentView();
		}
	}

	public static class ActionZoomToConnections extends AbstractAction {
		protected List<Connection> mConns;
		protected DesignView2D mView;

		public ActionZoomToConnections(AAppView view, List<Connection> connections) {
			super("Zoom To");
			mConns = connections;
			// With a view that is not 2D the action is disabled and mView stays null.
			if (!(view instanceof DesignView2D)) {
				setEnabled(false);
				return;
			}
			mView = (DesignView2D) view;

			putValue(ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Zoom"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ARect bounds = null;
			// The first box is taken as is and each later one is expanded into it, giving the
			// union of all connection bounds; an empty list leaves null.
			for (Connection c : mConns) {
				ARect b = c.getBounds();
				if (bounds == null) {
					bounds = b;
					continue;
				}
				bounds = bounds.expandBy(b);
			}
			if (bounds == null) {
				return;
			}

			// A new ARect built from the union becomes the view's world window, and the canvas is
			// then refreshed to redraw.
			ARect r = new ARect(bounds);
			mView.getCanvas().getXForm().setWorld(r);
			mView.getCanvas().refresh();
		}
	}

	public static void clearSelectedConnections() {
		Selection s = Design.getSelection(OrbitIO.getCurDb());
		// The selected connections are collected into a list first so the selection is not changed
		// while it is being iterated.
		List<Connection> toBeRemoved = (List) s.get(Connection.class).stream().collect(Collectors.toList());
		for (DbObject dbo : toBeRemoved) {
			// Each object leaves the selection before it is deleted from the database.
			s.remove(dbo);
			dbo.deleteFromDb();
		}
	}

}
