/*
 * Builds the Swing actions, menus and dialogs that act on Interface objects selected in a design.
 * ActionFactorySelection turns the current Selection into a list of actions. Most actions change
 * the database by passing a command string to Cp.exec; the show and zoom actions drive
 * ShowMeTheWay highlighting or the current DesignView2D directly. Net editing uses
 * GetDbObjectsChooserAdaptor, which answers GetObjectsChooserDlg's questions about which nets of a
 * chosen device template may be added, removed, colored or explained, then writes the final list
 * back on Done. Two modal dialogs rename an interface and set its expected IO count, and the
 * contract action uses the select dialog to confirm or pick a new common parent.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AActionGroup;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.InterfaceCmds;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Static holder for the interface actions and dialogs; the private constructor keeps it from being
 * instantiated.
 */
public class InterfaceUI {
	private InterfaceUI() {
	}

	/**
	 * Factory for a Selection: copies every selected Interface into a list and returns an empty
	 * iterator when there are none. It adds the eight single-interface actions only when exactly
	 * one is selected, and appends the contract action for any non-empty selection, so that action
	 * is always last. The constraints argument is not read.
	 */
	public static final ObjectActionRegistry.ActionFactory<Selection> ActionFactorySelection = (context, constraints) -> {
		long count = 0;
		ArrayList<Interface> infs = new ArrayList<>();
		for(Interface i: context.get(Interface.class)) {
			infs.add(i);
		}
		count = infs.size();
		if (count == 0) {
			return AEmptyItr.create();
		}
		LinkedList<Action> actions = new LinkedList<>();
		if (count == 1) {
			Interface intf = infs.get(0);
			actions.add(new ActionEditInterface(intf));
			actions.add(new ActionDeleteInterface(intf));
			actions.add(new ActionSelectInterfacePinMenu(intf));
			actions.add(new ActionShowInterfaceMenu(intf));
			actions.add(new ActionZoomToInterface(intf));
			actions.add(new ActionVisibleInterface(intf));
			actions.add(new ActionFixUpInterface(intf));
			actions.add(new ActionEditInterfaceNets(intf));
		}
		if (count > 0) {
			Interface[] intfsa = infs.toArray(new Interface[0]);
			actions.add(new ActionContractInterfaces(intfsa));
		}
		return actions.iterator();
	};

	/**
	 * Groups the given interfaces under one new or chosen parent interface. It is enabled only
	 * when all of them share the same parent. If they are all roots, they must also share the same
	 * template from getNetsReferencedWRT, because the new parent will sit at their level.
	 */
	public static class ActionContractInterfaces extends AbstractAction {

		private Interface[] intfs;

		/**
		 * Needs at least one interface, since intfs[0] supplies the reference parent and template;
		 * an empty array throws. The array is cloned, so later changes to the caller's array do
		 * not reach the action.
		 */
		public ActionContractInterfaces(Interface... interfaces) {
			super("Assign a Common Parent");
			this.intfs = interfaces.clone();
			Interface parentInf = intfs[0].getParent();
			for (Interface intf : intfs) {
				if (intf.getParent() != parentInf) {
					setEnabled(false);
					return;
				}
			}
			if (parentInf == null) {
				DeviceTemplate dt = intfs[0].getNetsReferencedWRT();
				for (Interface intf : intfs) {
					if (intf.getNetsReferencedWRT() != dt) {
						setEnabled(false);
						return;
					}
				}
			}
		}

		/**
		 * Finds the longest common leading run of characters, shortening it one string at a time.
		 * For busA0, busA1, busB it starts as busA0, stays busA0, becomes busA, then bus. If a
		 * string shares no first character, the prefix built so far is returned unchanged, so abc
		 * and xyz give abc, never an empty name. An empty list throws on get(0).
		 */
		public static String getPrefixName(List<String> strs) {
			String ret = strs.get(0);
			for (String s : strs) {
				int prefixLen = 0;
				while (prefixLen < s.length() && prefixLen < ret.length() && s.charAt(prefixLen) == ret.charAt(prefixLen)) {
					prefixLen = prefixLen + 1;
				}
				if (prefixLen > 0) {
					ret = ret.substring(0, prefixLen);
				} else {
					return ret;
				}
			}
			return ret;
		}

		/**
		 * Creates a default interface at the group's level and names it after the members' common
		 * prefix, made unique in the database. It gives that interface the sum of the members'
		 * expected IO counts; for example, counts 4, 4 and 8 give 16. The modal select dialog then
		 * lets the user keep it or pick another interface, and every member is moved under the
		 * result.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			Db db = intfs[0].getDb();
			Interface parentIntf = intfs[0].getParent();
			Interface targetIntf = null;
			if (parentIntf == null) {
				targetIntf = (Interface)Cp.exec("com.velvevik.acl.db.std.Interface.createDefaultRoot(OrbitIO.getCurDb())");
			} else {
				targetIntf = (Interface)Cp.exec("com.velvevik.acl.db.std.Interface.createDefault(OrbitIO.getCurDb(), \"%s\")", parentIntf.toStringPath());
			}
			// The command returned no interface, so nothing has been changed yet and the action
			// stops.
			if (targetIntf == null) {
				return;
			}
			String intfName = getPrefixName(Arrays.asList(intfs).stream().map(x -> x.getName()).collect(Collectors.toList()));
			intfName = Interface.getUniqueName(db, intfName);
			int ioCount = 0;
			for (Interface intf : intfs) {
				ioCount += intf.getExpectedIOCount();
			}
			Cp.exec("InterfaceCmds.setInterfaceValue(OrbitIO.getCurDb(), \"%s\", \"%s\", %d)", targetIntf.toStringPath(), intfName, ioCount);
			// Blocks until the modal dialog closes; null means the user cancelled.
			Interface selIntf = showSelectDialog(OrbitIO.getMainWindow(), targetIntf);
			// The freshly created default is deleted whenever it was not the one picked, including
			// on cancel, so no unused interface is left behind.
			if (selIntf != targetIntf) {
				Cp.exec("com.velvevik.acl.db.std.Interface.delete(curDb(), \"%s\")", targetIntf.getKeyStr());
			}
			if (selIntf == null) {
				return;
			}
			targetIntf = selIntf;
			// Every member is reparented under the target, and then the target is placed where the
			// members used to be: under their shared parent, or at root level when they had none.
			for (Interface intf : intfs) {
				Cp.exec("InterfaceCmds.setInterfaceParent(OrbitIO.getCurDb(), \"%s\", \"%s\")", intf.toStringPath(), targetIntf.toStringPath());
			}
			if (parentIntf != null) {
				Cp.exec("InterfaceCmds.setInterfaceParent(OrbitIO.getCurDb(), \"%s\", \"%s\")", targetIntf.toStringPath(), parentIntf.toString());
			} else {
				Cp.exec("InterfaceCmds.setInterfaceParent(OrbitIO.getCurDb(), \"%s\", null)", targetIntf.toStringPath());
			}
			// Status is reset on the old parent and on the target only after all parent changes
			// have been sent.
			if (parentIntf != null) {
				parentIntf.resetInterfaceStatus();
			}
			targetIntf.resetInterfaceStatus();
		}

	}

	/**
	 * Supplies GetObjectsChooserDlg with the nets of one interface. The related object passed to
	 * most methods is a DeviceTemplate whose nets are offered. getNetsReferencedWRT is the
	 * template the interface currently uses, and many answers differ when the two match. The two
	 * checkbox flags start from GUI settings and are written back in doClosingCommand.
	 */
	public static class GetDbObjectsChooserAdaptor implements GetObjectsChooserDlg.GetObjectsChooserHelper {
		protected Interface mSelectedInterface;
		protected Db mDb;
		/**
		 * Defaults to true when the setting is absent; the cast assumes the stored value is a
		 * Boolean.
		 */
		protected boolean showNonSelectableNets = (Boolean) Settings.get("GUI", "ShowNonSelectableNets", true);
		protected boolean showNetsAlreadySelected = (Boolean) Settings.get("GUI", "ShowAlreadySelectedNets", true);
		/**
		 * Optional callbacks run after Done and on close; the one-argument constructor leaves both
		 * null.
		 */
		protected Runnable mDoneRunner;
		protected Runnable mCloseRunner;

		public GetDbObjectsChooserAdaptor(Interface intf) {
			mSelectedInterface = intf;
			mDb = intf.getDb();
		}

		public GetDbObjectsChooserAdaptor(Interface intf, Runnable doneRunner, Runnable closeRunner) {
			this(intf);
			mDoneRunner = doneRunner;
			mCloseRunner = closeRunner;
		}

		@Override
		public Db getDb() {
			return mDb;
		}

		@Override
		public String getTitle() {
			return String.format("Edit Interface %s Nets", mSelectedInterface.getName());
		}

		@Override
		public String getUserObjectName() {
			return "Net";
		}

		/**
		 * Rewrites the interface's net list from the dialog's final list. If the user picked a
		 * different template, the template is switched first and all nets are removed with the
		 * true flag; otherwise they are removed with false. Each chosen net is then re-added.
		 * Before that, the net is removed from any ancestor that holds it, which is the pull to
		 * this level that the current-list tooltip describes.
		 */
		@Override
		public void doDoneCommand(Vector<Object> list, Object relObject) {
			DeviceTemplate devTemplate = (DeviceTemplate) relObject;
			final String interfacePath = mSelectedInterface.toStringPath();
			if (mSelectedInterface.getNetsReferencedWRT() != devTemplate) {
				Cp.exec("com.velvevik.acl.db.std.Interface.setSubstrateDevTemplate(curDb(), \"" + mSelectedInterface.toStringPath() + "\", \"" + devTemplate.getKeyStr() + "\");");
				Cp.exec("com.velvevik.acl.db.std.Interface.removeAllNets(curDb(), \"%s\", true);", interfacePath);
			} else {
				Cp.exec("com.velvevik.acl.db.std.Interface.removeAllNets(curDb(), \"%s\", false);", interfacePath);
			}
			// The removals from ancestors and the re-adds share one history transaction, which
			// try-with-resources closes even if a command throws.
			try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Edit Floorplan Nets")) {
				for (Object obj : list) {
					Net netObj = (Net) obj;
					final String netKeyStr = netObj.getKeyStr();
					Interface intf;
					if ((intf = mSelectedInterface.isNetInAncestor(netObj)) != null) {
						Cp.exec("com.velvevik.acl.db.std.Interface.removeNet(curDb(), \"%s\", \"%s\");", intf.toStringPath(), netKeyStr);
					}
					Cp.exec("com.velvevik.acl.db.std.Interface.addNet(curDb(), \"%s\", \"%s\");", interfacePath, netKeyStr);
				}
			}
			// After the net list changes, existing pins are reassigned for all descendants. When a
			// template is set, its floorplan, fetched with getFloorplan(..., true), gets nets
			// assigned to its pins automatically, and then the view refreshes.
			Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.assignExistingPinsToFloorplanForAllDecendents(curDb(), \"" + mSelectedInterface.toStringPath() + "\");");
			if (mSelectedInterface.getNetsReferencedWRT() != null) {
				Cp.exec("com.velvevik.acl.db.std.Interface.autoAssignNetsToFloorplanPins(curDb(), \"" + mSelectedInterface.getFloorplan(mSelectedInterface.getNetsReferencedWRT(), true).getKeyStr() + "\");");
				OrbitApp.getApp().refreshCurrentView(false);
			}
			if (mDoneRunner != null) {
				mDoneRunner.run();
			}
		}

		@Override
		public void doClosingCommand() {
			if (mCloseRunner != null) {
				mCloseRunner.run();
			}
			Settings.set("GUI", "ShowNonSelectableNets", showNonSelectableNets);
			Settings.set("GUI", "ShowAlreadySelectedNets", showNetsAlreadySelected);
		}

		@Override
		public String getObjectString(Object obj) {
			return ((Net) obj).getName();
		}

		/**
		 * A net can be added only if the interface lists it among the nets allowed for this
		 * template.
		 */
		@Override
		public boolean getObjectCanBeAdded(Object obj, Object relObject) {
			List<Net> lst = mSelectedInterface.getNetsAllowedToBeAdded((DeviceTemplate) relObject);
			return lst.contains(obj);
		}

		/**
		 * The inverse test: a net listed as non-removeable stays locked in the current list.
		 */
		@Override
		public boolean getObjectCanBeRemoved(Object obj, Object relObject) {
			List<Net> lst = mSelectedInterface.getNonRemoveableNets((DeviceTemplate) relObject);
			return !lst.contains(obj);
		}

		/**
		 * Explains entries of the current list, but only when the shown template is the
		 * interface's own one. An ancestor match is reported before a descendant match; otherwise
		 * the result is an empty string.
		 */
		@Override
		public String getCurrentListToolTipText(Object net, Object relObject) {
			Interface intf;
			if (mSelectedInterface.getNetsReferencedWRT() != null) {
				if (mSelectedInterface.getNetsReferencedWRT() == relObject) {
					if ((intf = mSelectedInterface.isNetInAncestor((Net) net)) != null) {
						return "This net exists in an ancestor, '" + intf.getName() + "'. Pressing 'Done' will pull it to this level.";
					} else if ((intf = mSelectedInterface.isNetInDescendant((Net) net)) != null) {
						return "This net exists in decendent interface '" + intf.getName() + "'. It is already inherited at this level.";
					}
				}
			}
			return "";
		}

		/**
		 * Tooltip for the full list. Membership in an unrelated interface is checked first, for
		 * any template. The remaining checks run only for the interface's own template, in this
		 * order: descendant, another branch of an ancestor, then ancestor.
		 */
		@Override
		public String getCompleteListToolTipText(Object net, Object relObject) {
			Interface intf;
			if ((intf = mSelectedInterface.isNetInAnotherInterface((Net) net)) != null) {
				return "This net is defined in Interface '" + intf.getName() + "'.";
			}
			if (mSelectedInterface.getNetsReferencedWRT() == relObject) {
				if ((intf = mSelectedInterface.isNetInDescendant((Net) net)) != null) {
					return "This net is already defined in decendent interface '" + intf.getName() + "' and is aleady being inherited at this level.";
				} else if ((intf = mSelectedInterface.isNetInAncestorDescendants((Net) net)) != null) {
					return "This net is defined in another branch (Interface '" + intf.getName() + "') of an ansestor of this interface";
				} else if ((intf = mSelectedInterface.isNetInAncestor((Net) net)) != null) {
					return "This net is defined in ansestor Interface '" + intf.getName() + "'.";
				}
			}
			return "";
		}

		/**
		 * Colors follow the tooltips. ColorErr marks nets owned by another interface, or, in the
		 * full list, nets in another branch of an ancestor. ColorWarn marks nets held by an
		 * ancestor, and ColorInherit marks nets held by a descendant. Warn and inherit colors are
		 * skipped for selected rows, while the branch error shows even when selected; null leaves
		 * the default background.
		 */
		@Override
		public Color getObjectBackground(Object net, boolean selected, Object relObject, boolean completeList) {
			if (mSelectedInterface.isNetInAnotherInterface((Net) net) != null) {
				return InterfaceTreeUI.ColorErr;
			}
			if (completeList) {
				if (mSelectedInterface.getNetsReferencedWRT() == relObject) {
					if (mSelectedInterface.isNetInAncestor((Net) net) != null) {
						if (!selected) {
							return InterfaceTreeUI.ColorWarn;
						}
					} else if (mSelectedInterface.isNetInDescendant((Net) net) != null) {
						if (!selected) {
							return InterfaceTreeUI.ColorInherit;
						}
					} else if (mSelectedInterface.isNetInAncestorDescendants((Net) net) != null) {
						return InterfaceTreeUI.ColorErr;
					}
				}
			} else {
				if (!selected) {
					if (mSelectedInterface.getNetsReferencedWRT() != null) {
						if (mSelectedInterface.getNetsReferencedWRT() == relObject) {
							if (mSelectedInterface.isNetInAncestor((Net) net) != null) {
								return InterfaceTreeUI.ColorWarn;
							} else if (mSelectedInterface.isNetInDescendant((Net) net) != null) {
								return InterfaceTreeUI.ColorInherit;
							}
						}
					}
				}
			}
			return null;
		}

		/**
		 * Full list of candidate nets for the chosen template. With the first checkbox off, nets
		 * in another interface or in another branch of an ancestor are dropped, so only selectable
		 * nets remain.
		 */
		@Override
		public List<Object> getPropertyValueList(Object relObject) {
			List<Object> ans = new LinkedList<>();
			// If interface tree currently is empty, this is possible.
			if (mSelectedInterface == null) {
				return ans;
			}
			for (Net net : mSelectedInterface.getCandidateNets((DeviceTemplate) relObject)) {
				if (!showNonSelectableNets && (mSelectedInterface.isNetInAnotherInterface(net) != null || mSelectedInterface.isNetInAncestorDescendants(net) != null)) {
					continue;
				}
				ans.add(net);
			}
			return ans;
		}

		/**
		 * Starts the current list from the interface's nets, guarded against a null interface and
		 * against a null result from getNets(false).
		 */
		@Override
		public List<Object> getDefaultCurrentList() {
			List<Object> ans = new LinkedList<>();
			if (mSelectedInterface != null) {
				if (mSelectedInterface.getNets(false) != null) {
					for (Net net : mSelectedInterface.getNets(true)) {
						ans.add(net);
					}
				}
			}
			return ans;
		}

		@Override
		public boolean includeRelObjectFilter() {
			return true;
		}

		@Override
		public boolean includeRelObjectNone() {
			return false;
		}

		@Override
		public boolean onlyShowList() {
			return false;
		}

		/**
		 * Preselects the interface's own template; null when it has none.
		 */
		@Override
		public Object getDefaultRelObject() {
			if (mSelectedInterface != null) {
				if (mSelectedInterface.getNetsReferencedWRT() != null) {
					return mSelectedInterface.getNetsReferencedWRT();
				}
			}
			return null;
		}

		@Override
		public String relObjectLabel() {
			return "Choose Nets From:";
		}

		@Override
		public String getRelObjectToString(Object relObject) {
			return DeviceTemplate.getUserDisplayName((DeviceTemplate) relObject);
		}

		/**
		 * Offers one template per floorplan, in the order given by getSortedFloorplanList; a
		 * template appears once for each floorplan that uses it.
		 */
		@Override
		public LinkedList<Object> getSortedRelObjectList() {
			LinkedList<Floorplan> relFloorplans = mSelectedInterface.getSortedFloorplanList();
			LinkedList<Object> relObjects = new LinkedList<>();

			for (Floorplan floorplan : relFloorplans) {
				relObjects.add(floorplan.getDeviceTemplate());
			}

			return relObjects;
		}

		/**
		 * Asks before a template switch would wipe nets. With no template set yet, it asks only
		 * when the current list is non-empty. Otherwise it asks when the new template differs and
		 * either the list is non-empty or other levels of the root's tree hold nets; that second
		 * case uses the stronger message. Only No and Cancel veto the switch; Yes or closing the
		 * prompt allows it.
		 */
		@Override
		public boolean doValidateRelObjectChange(Object newRelObject, Vector<Object> list) {
			if (mSelectedInterface.getNetsReferencedWRT() == null ? !list.isEmpty() : (newRelObject != mSelectedInterface.getNetsReferencedWRT() && (mSelectedInterface.getRoot().hasNetsAtOtherHierarchyLevels(mSelectedInterface) || !list.isEmpty()))) {
				String msg = "Changing the substrate requires removing all nets from this interface. Change Anyway?";
				if (mSelectedInterface.getRoot().hasNetsAtOtherHierarchyLevels(mSelectedInterface)) {
					msg = "Changing the substrate requires removing all nets from this interface at all hierarchal levels. Change Anyway?";
				}
				int r = JOptionPane.showConfirmDialog(null, msg, "Confirm Change", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.NO_OPTION) {
					return false;
				}

			}
			return true;
		}

		/**
		 * Orders nets by Net.compareByNameTo.
		 */
		final Comparator<Net> NET_BY_NAME_ORDER = new Comparator<Net>() {
			public int compare(Net e1, Net e2) {
				return e1.compareByNameTo(e2);
			}
		};

		/**
		 * Unchecked cast: the dialog must compare only Net objects with it, or the call fails with
		 * a ClassCastException.
		 */
		@Override
		public <T> Comparator<T> getComparator() {
			return (Comparator<T>) NET_BY_NAME_ORDER;
		}

		/**
		 * Two checkboxes: index 0 shows non-selectable nets, index 1 shows nets already in the
		 * current list.
		 */
		@Override
		public int getNumCheckboxes() {
			return 2;
		}

		/**
		 * Any index other than 0 reports the second flag.
		 */
		@Override
		public boolean getCheckboxChecked(int index) {
			switch (index) {
			case 0:
				return showNonSelectableNets;
			default:
				return showNetsAlreadySelected;
			}
		}

		@Override
		public String getCheckboxTitle(int index) {
			switch (index) {
			case 0:
				return "Show nets that cannot be selected (already in another interface).";
			case 1:
				return "Show nets already in 'Current Nets' list.";
			default:
				return null;
			}
		}

		@Override
		public String getCheckboxTooltip(int index) {
			switch (index) {
			case 0:
				return "Show nets with red background, that are not selectable.";
			case 1:
				return "Show nets in left 'Nets' list (below) that also appear in the right 'Current Nets' list(below)";
			default:
				return null;
			}
		}

		/**
		 * Matches on the exact title text returned for index 0 by getCheckboxTitle. Any other
		 * title updates the second flag, so both texts must be changed together.
		 */
		@Override
		public void notifyCheckboxChanged(String title, boolean newValue) {
			if (title.equals("Show nets that cannot be selected (already in another interface).")) {
				showNonSelectableNets = newValue;
			} else {
				showNetsAlreadySelected = newValue;
			}
		}

		/**
		 * The second checkbox also decides whether already chosen nets stay visible in the main
		 * list.
		 */
		@Override
		public boolean includeItemsInCurSelectionInMainList() {
			return showNetsAlreadySelected;
		}
	}

	/**
	 * Opens the net chooser for one interface without Done or close callbacks; the false argument
	 * is passed straight to createDialog.
	 */
	public static class ActionEditInterfaceNets extends AbstractAction {
		protected Interface intf;

		public ActionEditInterfaceNets(Interface intf) {
			super("Edit Nets");
			this.intf = intf;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			GetObjectsChooserDlg.createDialog(OrbitIO.getMainWindow(), new GetDbObjectsChooserAdaptor(intf), false);
		}

	}

	/**
	 * Submenu named Show; its two entries are renamed after construction, replacing the names
	 * their constructors set.
	 */
	public static class ActionShowInterfaceMenu extends AActionGroup {
		public ActionShowInterfaceMenu(Interface intf) {
			putValue("Name", "Show");
			Action me = new ActionShowInterfacePin(intf);
			Action meAndZoom = new ActionShowZoomInterfacePin(intf);
			me.putValue("Name", "Me All Pins");
			meAndZoom.putValue("Name", "Me All Pins and Zoom");
			addActions(AUtil.arrayList(me, meAndZoom).iterator());
		}
	}

	/**
	 * Highlights pins the way ActionShowInterfacePin does, then zooms the current view to their
	 * bounds.
	 */
	public static class ActionShowZoomInterfacePin extends AbstractAction {
		private Interface[] intfs;

		public ActionShowZoomInterfacePin(Interface... interfaces) {
			super("Show Me All Pins And Zoom");
			intfs = interfaces.clone();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A fresh show action is run directly so that its collected bounds can be read back
			// afterwards; it does not use the event.
			ActionShowInterfacePin showPins = new ActionShowInterfacePin(intfs);
			showPins.actionPerformed(null);
			ARect ans = showPins.getShowBounds();
			// Null bounds mean no pin matched, and the view is left as it is.
			if (ans != null) {
				// The bounds are adjusted by changeSizeBy(0.1) and set as the canvas world window,
				// then the canvas refreshes; the current view must be a DesignView2D or the cast
				// throws.
				ans.changeSizeBy(0.1);
				((DesignView2D) OrbitIO.getCurView()).getCanvas().getXForm().setWorld(ans);
				((DesignView2D) OrbitIO.getCurView()).getCanvas().refresh();
			}
		}
	}

	/**
	 * Adds a ShowMeTheWay highlight for each placed pin of the interfaces' floorplans and records
	 * their combined world bounds for the zoom action.
	 */
	public static class ActionShowInterfacePin extends AbstractAction {

		private Interface[] intfs;
		private ARect showBounds;

		public ActionShowInterfacePin(Interface ...interfaces) {
			super("Show Me All Pins");
			this.intfs = interfaces.clone();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Reset on each run so bounds never carry over from a previous run; stays null if
			// nothing matches.
			showBounds = null;
			for (Interface intf : intfs) {
				for (Floorplan fp : intf.getFloorplans()) {
					for(FloorplanPin fpp: fp.getPins()) {
						for(PinInstance pinInst: AIterableItr.itr(fpp.getPinInstances())) {
							Device device = pinInst.getDevice();
							// Pin instances without a device have no hierarchical paths to place
							// them, so they are skipped.
							if(device==null) {
								continue;
							}
							// A device may appear under several hierarchical paths; only the paths
							// for which the floorplan pin's device path reports isEndOf are
							// highlighted and measured.
							for (DevicePath pinDevPath : device.getHierarchicalInstances()) {
								if (fpp.getDevicePath().isEndOf(pinDevPath)) {
									ShowMeTheWay.addHierPin(new HierPin(pinDevPath, pinInst));
									// The first rectangle is kept as returned, and later ones are
									// merged into it with expand.
									if (showBounds == null) {
										showBounds = pinInst.getWorldBounds(pinDevPath);
									} else {
										showBounds.expand(pinInst.getWorldBounds(pinDevPath));
									}
								}
							}
						}
					}
				}
			}
		}

		public ARect getShowBounds() {
			return showBounds;
		}
	}

	/**
	 * Submenu named Select, with one entry for the interface's own IO pins and one for all of its
	 * floorplan pins.
	 */
	public static class ActionSelectInterfacePinMenu extends AActionGroup {

		public ActionSelectInterfacePinMenu(Interface intf) {
			putValue("Name", "Select");
			Action self = new ActionSelectInterfacePin(intf, true);
			Action descendant = new ActionSelectInterfacePin(intf, false);
			self.putValue("Name", "Interface Pins");
			descendant.putValue("Name", "Interface Descendant Pins");
			addActions(AUtil.arrayList(self, descendant).iterator());
		}
	}

	/**
	 * Check-box style action. SwingSelectedKey holds the visibility at the time the menu is built,
	 * and each click requests the opposite of the current visibility through a command.
	 */
	public static class ActionVisibleInterface extends AbstractAction {

		protected Interface intf;

		public ActionVisibleInterface(Interface intf) {
			super("Visible");
			this.intf = intf;
			putValue("SwingSelectedKey", intf.getVisible());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Cp.exec("com.velvevik.acl.db.std.Interface.setVisible(curDb(), \"%s\", %b);", intf.toStringPath(), !intf.getVisible());
		}
	}

	/**
	 * Opens the modal dialog for the name and IO count.
	 */
	public static class ActionEditInterface extends AbstractAction {

		protected Interface intf;

		public ActionEditInterface(Interface intf) {
			super("Edit");
			this.intf = intf;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			InterfaceUI.showEditDialog(OrbitIO.getMainWindow(), intf);
		}
	}

	/**
	 * Deletes the interface, identified by its path, through a command.
	 */
	public static class ActionDeleteInterface extends AbstractAction {

		protected Interface intf;

		public ActionDeleteInterface(Interface intf) {
			super("Delete");
			this.intf = intf;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Cp.exec("com.velvevik.acl.db.std.Interface.delete(curDb(), \"%s\");", intf.toStringPath());
		}
	}

	/**
	 * With ioOnly true, each floorplan's IO pins are selected; with false, its full pin set is.
	 * Both add to the design's current selection, and the view is redrawn afterwards.
	 */
	public static class ActionSelectInterfacePin extends AbstractAction {

		protected Interface intf;
		protected boolean ioOnly;

		public ActionSelectInterfacePin(Interface intf, boolean ioOnly) {
			super(ioOnly ? "Select Interface Pins" : "Select Descendant Interface Pins");
			this.intf = intf;
			this.ioOnly = ioOnly;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Design currentDesign = OrbitIO.getCurDesign();
			Selection s = currentDesign.getCurSelection();
			for (Floorplan floorplan : intf.getFloorplans()) {
				if (ioOnly) {
					InterfaceCmds.selectFloorplanIOPins(s, floorplan);
				} else {
					InterfaceCmds.selectFloorplanPins(s, floorplan);
				}
			}
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}

	/**
	 * Sends the fix-up command for the interface's path.
	 */
	public static class ActionFixUpInterface extends AbstractAction {

		protected Interface intf;

		public ActionFixUpInterface(Interface intf) {
			super("Fix Up");
			this.intf = intf;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Cp.exec("Interface.fixUpInterface(curDb(), \"%s\")", intf.toStringPath());
		}
	}

	/**
	 * Zooms the current DesignView2D to the bounds of the interface's own geometry after
	 * changeSizeBy(0.1), rather than to its pin positions.
	 */
	public static class ActionZoomToInterface extends AbstractAction {

		protected Interface intf;
		protected DevicePath dp;

		public ActionZoomToInterface(Interface intf) {
			super("Zoom To");
			this.intf = intf;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ARect overallBounds = intf.getGeom().getBounds();
			overallBounds.changeSizeBy(0.1);
			((DesignView2D) OrbitIO.getCurView()).getCanvas().getXForm().setWorld(overallBounds);
			((DesignView2D) OrbitIO.getCurView()).getCanvas().refresh();
		}
	}

	/**
	 * Escapes text for a double-quoted command argument. Backslashes must be doubled before quotes
	 * are escaped: a"b becomes a\"b, whereas the reverse order would double the backslash just
	 * added and give a\\"b, which ends the string early.
	 */
	private static String quoteScriptString(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Returns null for a null interface or one without a database. Otherwise initEdit builds the
	 * dialog and makes it modal, so setVisible blocks and the returned dialog has already closed.
	 */
	public static InterfaceEditDialog showEditDialog(Window owner, Interface intf) {
		InterfaceEditDialog dlg = null;
		if (intf == null || intf.getDb() == null) {
			return null;
		}
		dlg = new InterfaceEditDialog(intf, owner);
		dlg.initEdit();
		dlg.setVisible(true);
		return dlg;
	}

	/**
	 * Builds the select dialog for the current database, preselects intf, and blocks until the
	 * dialog closes; the result is the chosen interface, or null when cancelled.
	 */
	public static Interface showSelectDialog(Window owner, Interface intf) {
		InterfaceSelectDialog dlg = new InterfaceSelectDialog(OrbitIO.getCurDb(), OrbitIO.getMainWindow());
		dlg.setSelectedInterface(intf);
		dlg.setVisible(true);
		return dlg.getAnswer();
	}

	/**
	 * Modal picker that can also rename the picked interface and set its expected IO count.
	 */
	public static class InterfaceSelectDialog extends DbDialog {
		/**
		 * Set by the combo listener and cleared by Cancel; getAnswer returns it.
		 */
		Interface mAnswer = null;
		JComboBox<Interface> mInterfaceCb = null;
		JTextField mName = null;
		JTextField mCount = null;

		public InterfaceSelectDialog(Db db, Component owner) {
			super(db, owner);

			setTitle("Select Interface");
			GridBagManager l = new GridBagManager(getContentPane());

			// All interfaces in the database, sorted by name.
			List<Interface> intfs = db.getObjects(Interface.class).stream().sorted((x, y) -> x.getName().compareTo(y.getName())).collect(Collectors.toList());
			mInterfaceCb = new JComboBox<Interface>(intfs.toArray(new Interface[intfs.size()]));
			// Picking an item makes it the answer and copies its name and count into the fields.
			// The fields are created below, before any selection can run this listener.
			mInterfaceCb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Interface t = (Interface) mInterfaceCb.getSelectedItem();
					if (t != null) {
						mAnswer = t;
						mName.setText(t.getName());
						mCount.setText("" + t.getExpectedIOCount());
					}
				}
			});
			mName = new JTextField("", 5);
			mCount = new JTextField("", 5);
			l.pushFill();
			l.add(new JLabel("Interface:"), GridBagManager.LEFT);
			l.add(mInterfaceCb, GridBagManager.FILLX);
			l.newline();
			l.add(new JLabel("Name:"), GridBagManager.LEFT);
			l.add(mName, GridBagManager.FILLX);
			l.newline();
			l.add(new JLabel("Count:"), GridBagManager.LEFT);
			l.add(mCount, GridBagManager.FILLX);
			l.pop();
			l.newline();
			JButton mOkBtn = new JButton("Ok");
			JButton mCancelBtn = new JButton("Cancel");
			mOkBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// With nothing picked, the dialog just closes with a null answer.
					if (mAnswer != null) {
						Interface intf = Interface.find(mAnswer.getDb(), mAnswer.toStringPath());
						String newNamePath;
						// Builds the path the interface would have after renaming, under its
						// current parent, to check for a clash.
						if (mAnswer.getParent() != null) {
							newNamePath = mAnswer.getParent().toStringPath() + "/" + mName.getText();
						} else {
							newNamePath = mName.getText();
						}
						Interface newInterface = Interface.find(mAnswer.getDb(), newNamePath);
						// Finding the interface itself means the name is unchanged, which is
						// allowed. Another interface at that path blocks the rename and keeps the
						// dialog open.
						if (newInterface != null && newInterface != intf) {
							JOptionPane.showMessageDialog(InterfaceSelectDialog.this, "An interface with this name already exists. Choose a new name.", "Warning", JOptionPane.ERROR_MESSAGE);
							return;
						}
						int count;
						// The count text is trimmed and parsed; non-numeric text, or a number
						// outside the int range, keeps the dialog open.
						try {
							count = Integer.parseInt(mCount.getText().trim());
						} catch (NumberFormatException ex) {
							JOptionPane.showMessageDialog(InterfaceSelectDialog.this, "The count must be a whole number.", "Warning", JOptionPane.ERROR_MESSAGE);
							return;
						}
						// The rename and the count update are sent as commands with both strings
						// escaped; the result of setCount is passed to
						// InterfaceTreeUI.setEditedNode.
						Cp.exec("com.velvevik.acl.db.std.Interface.rename(curDb(), \"" + quoteScriptString(mAnswer.toStringPath()) + "\", \"" + quoteScriptString(mName.getText()) + "\");");
						Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setEditedNode(com.velvevik.acl.db.std.Interface.setCount(curDb(), \"" + quoteScriptString(mAnswer.toStringPath()) + "\", " + count + "));");
					}
					// Closes by posting the same window-closing event a user close would send.
					dispatchEvent(new WindowEvent(InterfaceSelectDialog.this, WindowEvent.WINDOW_CLOSING));
				}
			});
			mCancelBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Cancel clears the answer so the caller sees null.
					mAnswer = null;
					dispatchEvent(new WindowEvent(InterfaceSelectDialog.this, WindowEvent.WINDOW_CLOSING));
				}
			});
			l.add(mOkBtn, GridBagManager.RIGHT);
			l.add(mCancelBtn, GridBagManager.RIGHT);
			UIUtil.enableDefaultBtn(this, mOkBtn);
			UIUtil.enforceDialogMinSize(this);
			setModal(true);
			UIUtil.center(this);
		}

		/**
		 * Selecting through the combo box runs its listener, which fills in the answer and the
		 * fields.
		 */
		public void setSelectedInterface(Interface intf) {
			mInterfaceCb.setSelectedItem(intf);
		}

		public Interface getAnswer() {
			return mAnswer;
		}
	}

	/**
	 * Modal editor for one interface's name and expected IO count. Construct it, call initEdit to
	 * build the layout, then show it, as showEditDialog does.
	 */
	public static class InterfaceEditDialog extends DbDialog {
		protected InterfaceEditDialog theDialog = null;
		protected JTextField mName = null;
		protected JTextField mCount = null;
		/**
		 * Static, so it holds the interface of the most recently constructed editor; initEdit and
		 * the OK listener read it.
		 */
		static Interface editedNode = null;
		protected JButton mButOk = new JButton("Ok");
		protected JButton mButCancel = new JButton("Cancel");

		public InterfaceEditDialog(Interface intf, Window owner) {
			super(intf.getDb(), owner);
			editedNode = intf;
			mDb = intf.getDb();
		}

		protected void initEdit() {
			setTitle("Interface Editor");
			GridBagManager l = new GridBagManager(getContentPane());

			l.push("Interface", GridBagManager.FILLALL);
			JLabel la = new JLabel("Name:");
			mName = new JTextField("", 20);
			mName.setText(editedNode.getName());
			mName.addActionListener(mNameChanged);
			la.setLabelFor(mName);
			l.add(la, GridBagManager.LEFT);
			l.add(mName, GridBagManager.LEFT);
			l.newline();
			la = new JLabel("IO Count:");
			mCount = new JTextField("", 5);
			mCount.setText(String.valueOf(editedNode.getExpectedIOCount()));
			mCount.addActionListener(mCountChanged);
			la.setLabelFor(mCount);
			l.add(la, GridBagManager.LEFT);
			l.add(mCount, GridBagManager.LEFT);
			l.addFillX();
			l.addFillY();
			l.popNl();

			mButOk.addActionListener(mOk);
			l.push(GridBagManager.RIGHT_REMAINX);
			l.add(mButOk, GridBagManager.RIGHT);
			l.add(mButCancel, GridBagManager.RIGHT);
			UIUtil.enableDefaultBtn(this, mButOk);
			UIUtil.enableEscapeClose(this, mButCancel);
			l.popNl();
			pack();
			setMinimumSize(new Dimension(540, 300));
			setMinimumSize(getPreferredSize());
			setModal(true);
			// Lets the anonymous listeners refer to the dialog; it is set only here, so initEdit
			// must run before OK can be pressed.
			theDialog = this;
			UIUtil.center(this);
			UIUtil.enforceDialogMinSize(this);
		}

		protected ActionListener mCountChanged = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		};

		protected ActionListener mNameChanged = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}

		};

		/**
		 * Applies the same checks as the select dialog's OK. A name clash with another interface,
		 * or a non-numeric count, shows a message and keeps the editor open. Otherwise the rename
		 * and count are sent as escaped commands and the editor closes.
		 */
		protected ActionListener mOk = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Interface intf = Interface.find(editedNode.getDb(), editedNode.toStringPath());
				String newNamePath;
				if (editedNode.getParent() != null) {
					newNamePath = editedNode.getParent().toStringPath() + "/" + mName.getText();
				} else {
					newNamePath = mName.getText();
				}
				Interface newInterface = Interface.find(editedNode.getDb(), newNamePath);
				if (newInterface != null && newInterface != intf) {
					JOptionPane.showMessageDialog(theDialog, "An interface with this name already exists. Choose a new name.", "Warning", JOptionPane.ERROR_MESSAGE);
					return;
				}
				int count;
				try {
					count = Integer.parseInt(mCount.getText().trim());
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(theDialog, "The IO count must be a whole number.", "Warning", JOptionPane.ERROR_MESSAGE);
					return;
				}
				Cp.exec("com.velvevik.acl.db.std.Interface.rename(curDb(), \"" + quoteScriptString(editedNode.toStringPath()) + "\", \"" + quoteScriptString(mName.getText()) + "\");");
				Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setEditedNode(com.velvevik.acl.db.std.Interface.setCount(curDb(), \"" + quoteScriptString(editedNode.toStringPath()) + "\", " + count + "));");
				theDialog.dispatchEvent(new WindowEvent(theDialog, WindowEvent.WINDOW_CLOSING));
			}
		};
	}
}
