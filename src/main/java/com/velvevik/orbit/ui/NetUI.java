/*
 * Builds the Swing actions and dialogs used to work on nets: context-menu actions for a selection
 * of nets (classify as diff pair, signal, power, ground, term or interface, and select pins), a
 * net management dialog that opens one tab per device, and modal dialogs to add, rename and delete
 * a net. Most database edits are not made directly. Net key strings are formatted into command
 * strings and passed to Cp.exec, usually inside a DbTransaction opened on the current database's
 * history. ActionFactorySelection chooses which actions appear for a selection, and each action's
 * constructor decides whether it is enabled. getPowerNetPersonality and setInterfaceValue are
 * called by class and method name from inside those command strings, so renaming them or changing
 * their parameters breaks those calls.
 */
package com.velvevik.orbit.ui;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AActionGroup;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.ATabbedPane;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.eda.NetUtil;
import com.velvevik.orbit.DeviceFilters;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairUI;
import com.velvevik.orbit.DiffPairs;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.NetCmd;
import com.velvevik.orbit.cmd.NetCommands;
import com.velvevik.orbit.ui.netlist_editor.NetListEditorUI;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * User interface functions for dealing with nets
 *
 */
public class NetUI
{
	/** Display string for a deleted net */
	public static final String DELETED = "<Deleted>";

	/**
	 * Private so the class is never instantiated; it is used only through its static members and
	 * nested classes.
	 */
	private NetUI()
	{
	}

	/**
	 * Builds the menu for a selection: a "Classify" group first, then an optional multi-select
	 * action, then three pin-selection actions, in that order.
	 */
	public static final ObjectActionRegistry.ActionFactory<Selection> ActionFactorySelection = (selection, constraints) -> {
		long count = 0;
		final ArrayList<Net> nets = new ArrayList<>();
		// Each object returned for Net.class is cast to Net and collected in selection order, so
		// nets.get(0) below is the first selected net.
		for (Object o : selection.get(Net.class))
		{
			Net d = (Net) o;
			nets.add(d);
		}

		// The hierarchical instances pair a device path with a net. This list can be empty even
		// when nets is not. In that case the interface action is left out and the pin actions are
		// disabled.
		final List<HierInst<Net>> hierNets = AUtil.arrayList(selection.getSelectedHierInsts(Net.class));
		count = nets.size();
		// No actions are offered for an empty selection or for a lone unused net. Two nets where
		// one is unused still get the full menu.
		if (count == 0 || (count == 1 && nets.get(0).isUnused()))
			return AEmptyItr.create();

		final LinkedList<Action> actions = new LinkedList<>();
		final AActionGroup classify = new AActionGroup("Classify");
		actions.add(classify);

		// The diff pair entry is always present. Only with exactly two nets does it receive them;
		// with one or three nets it gets nulls, which disables it in its constructor.
		if (count == 2)
			classify.addAction(new ActionCreateDiffPair(nets.get(0), nets.get(1)));
		else
			classify.addAction(new ActionCreateDiffPair(null, null));

		classify.addSeparator();
		// count is at least 1 here because zero returned early, so these four classifications are
		// offered for any non-empty selection.
		if (count > 0)
		{
			classify.addAction(new ActionCreateSignalNets(nets));
			classify.addAction(new ActionCreatePowerNets(nets));
			classify.addAction(new ActionCreateGroundNets(nets));
			classify.addAction(new ActionCreateTerms(nets));
		}
		classify.addSeparator();
		// Interface classification needs the device path of each net, which only the hierarchical
		// instances carry.
		if (!hierNets.isEmpty())
		{
			classify.addAction(new ActionCreateInterface(hierNets));
		}
		// Selecting among several objects only makes sense with more than one net.
		if (count > 1)
			actions.add(new OrbitGuiObjectActionRegistry.ActionSelectMultiDbObject(hierNets, Net.class));
		actions.add(new ActionSelectPins(hierNets));
		actions.add(new ActionSelectDescendantPins(hierNets));
		actions.add(new ActionSelectAssociatedPins(hierNets));

		return actions.iterator();

	};

	/**
	 * Get the registered actions for a device path
	 */
	public static List<Action> getActions(DevicePath path)
	{
		// Returns three actions in a fixed order. DiffPairUI.ActionCreateDiffPair is a different
		// class from the nested ActionCreateDiffPair below and is built from the template rather
		// than from two nets.
		final ArrayList<Action> actions = new ArrayList<>();
		actions.add(new ActionCreateNet(path.getDeviceTemplate()));
		actions.add(NetListEditorUI.getAction(path));
		actions.add(new DiffPairUI.ActionCreateDiffPair(path.getDeviceTemplate()));
		return actions;
	}

	/**
	 * Resolves the template from its key string in the current database and delegates to
	 * NetCommands. An unknown key logs an error and returns null, which the power and ground
	 * actions treat as failure.
	 */
	public static Personality getPowerNetPersonality(String devTemplateKeyStr, String powerNetName)
	{
		Db db = OrbitIO.getCurDb();
		DeviceTemplate devT = db.getByKeyStr(DeviceTemplate.class, devTemplateKeyStr);
		if (devT == null)
		{
			ALog.logError("Invalid Device Template");
			return null;
		}
		return NetCommands.getPowerNetPersonality(devT, powerNetName);
	}

	/**
	 * Action for creating a new net
	 */
	public static class ActionCreateNet extends AbstractAction
	{
		/**
		 * The template on which the new net will be created, passed on to AddNetUI when the action
		 * fires.
		 */
		protected DeviceTemplate mDeviceTemplate;

		public ActionCreateNet(DeviceTemplate dt)
		{
			super("Create Net...");
			mDeviceTemplate = dt;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Opens the modal add dialog; the net it returns is not used here.
			AddNetUI.addNet(OrbitIO.getMainWindow(), mDeviceTemplate);
		}
	}


	/**
	 * Declare a pair of nets to be a differential pair
	 */
	public static class ActionCreateDiffPair extends AbstractAction
	{
		/**
		 * Both nets stay null when the constructor gets a null, and that case leaves the action
		 * disabled.
		 */
		Net n1, n2;
		Personality p1, p2;

		public ActionCreateDiffPair(Net n1, Net n2)
		{
			super("As a Diff Pair");
			// A missing net disables the action immediately and skips the personality lookup.
			if (n1 == null || n2 == null)
			{
				setEnabled(false);
			}
			else
			{
				// Nets on different device templates disable the action, but the personalities are
				// still read below and may change the label.
				if (n1.getDeviceTemplate() != n2.getDeviceTemplate())
					setEnabled(false);

				// get both nets' personality
				p1 = Net.isDiffPair(n1);
				p2 = Net.isDiffPair(n2);

				// The same non-null personality means the two nets already form a pair, so the
				// action becomes removal. Cases: both X gives "Not As a Diff Pair"; X and null, or
				// X and Y, disables it; both null leaves creation.
				if (p1 == p2 && p1 != null)
					putValue(Action.NAME, "Not As a Diff Pair");
				else if (p1 != null || p2 != null)
					setEnabled(false);

				this.n1 = n1;
				this.n2 = n2;
			}
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Repeats the constructor's test so the label and the command always agree. Both nets
			// are identified only by key string inside the command.
			if (p1 == p2 && p1 != null)
			{
				// remove diff pair
				Cp.exec("%s.removePair(OrbitIO.getCurDb(), \"%s\", \"%s\")",
						DiffPairs.class.getName(), n1.getKeyStr(), n2.getKeyStr());
			}
			else
			{
				// create diff pair
				Cp.exec("%s.createPair(OrbitIO.getCurDb(), \"%s\", \"%s\")",
						DiffPairs.class.getName(), n1.getKeyStr(), n2.getKeyStr());
			}
			// The view is refreshed without waiting for any particular result from the command.
			OrbitIO.getApp().refreshCurrentView(false);
		}
	}

	/**
	 * Classify a set of nets as signal
	 */
	public static class ActionCreateSignalNets extends AbstractAction
	{
		/**
		 * The list is shared with the caller and other actions built from the same selection.
		 */
		List<Net> nets;

		public ActionCreateSignalNets(List<Net> nets)
		{
			super("As a Signal Net");
			this.nets = nets;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			final DbHistory history = OrbitIO.getCurDb().getHistory();
			// One transaction named for the operation wraps the per-net commands for every
			// selected net.
			try (DbTransaction transaction = history.newDbTransaction("Classify As a Signal Net"))
			{
				for (Net net : nets)
					Cp.exec("%s.classifyAsSignal(curDb(), \"%s\")", NetCommands.class.getName(),
							net.getKeyStr());
			}
		}
	}

	/**
	 * Classify a set of nets as power
	 */
	public static class ActionCreatePowerNets extends AbstractAction
	{
		List<Net> nets;

		/**
		 * Needs a non-empty list because get(0) defines the template. Any net on another template
		 * disables the action.
		 */
		public ActionCreatePowerNets(List<Net> nets)
		{
			super("As a Power Net");
			this.nets = nets;

			DeviceTemplate devT = nets.get(0).getDeviceTemplate();
			for (Net net : nets)
			{
				if (net.getDeviceTemplate() != devT)
				{
					setEnabled(false);
					break;
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			final DbHistory history = OrbitIO.getCurDb().getHistory();
			try (DbTransaction transaction = history.newDbTransaction("Classify As a Power Net"))
			{
				// A single personality is derived from the first net's template and name and then
				// applied to every net. For example, selecting A and B classifies both using the
				// personality for A's name.
				DeviceTemplate devT = nets.get(0).getDeviceTemplate();
				// The command stores its result under _powerNetPersonality, and the returned
				// object is cast to Personality. A null result is logged and nothing is
				// classified.
				Personality netPersonality = (Personality) Cp.exec("_powerNetPersonality = %s.getPowerNetPersonality(\"%s\", \"%s\")",
						NetUI.class.getName(), devT.getKeyStr(), nets.get(0).getName());
				if (netPersonality == null)
				{
					ALog.logInfo("Something wrong when creating power net personality. Please check the name `%s`", nets.get(0).getName());
					return;
				}
				for (Net net : nets)
					Cp.exec("%s.classifyAsPower(curDb(), \"%s\", \"%s\")", NetCommands.class.getName(),
							net.getKeyStr(), netPersonality.getKeyStr());
				// Removes the temporary _powerNetPersonality name once every net has been
				// classified.
				Cp.exec("unset(\"_powerNetPersonality\")");
			}
		}
	}

	/**
	 * Classify a set of nets as ground
	 */
	public static class ActionCreateGroundNets extends AbstractAction
	{
		List<Net> nets;

		/**
		 * The same template rule as the power action: a non-empty list is needed, and mixed
		 * templates disable the action.
		 */
		public ActionCreateGroundNets(List<Net> nets)
		{
			super("As a Ground Net");
			this.nets = nets;
			DeviceTemplate devT = nets.get(0).getDeviceTemplate();

			for (Net net : nets)
			{
				if (net.getDeviceTemplate() != devT)
				{
					setEnabled(false);
					break;
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			final DbHistory history = OrbitIO.getCurDb().getHistory();
			try (DbTransaction transaction = history.newDbTransaction("Classify As a Ground Net"))
			{
				DeviceTemplate devT = nets.get(0).getDeviceTemplate();
				// Ground classification also gets its personality through getPowerNetPersonality
				// and uses the same temporary name, based on the first net.
				Personality netPersonality = (Personality) Cp.exec("_powerNetPersonality = %s.getPowerNetPersonality(\"%s\", \"%s\")",
						NetUI.class.getName(), devT.getKeyStr(), nets.get(0).getName());
				if (netPersonality == null)
				{
					ALog.logInfo("Something wrong when creating power net personality. Please check the name `%s`", nets.get(0).getName());
					return;
				}
				for (Net net : nets)
					Cp.exec("%s.classifyAsGround(curDb(), \"%s\", \"%s\")", NetCommands.class.getName(),
							net.getKeyStr(), netPersonality.getKeyStr());
				Cp.exec("unset(\"_powerNetPersonality\")");
			}
		}
	}

	/**
	 * Classify a set of nets as an interface
	 */
	public static class ActionCreateInterface extends AbstractAction
	{
		/**
		 * Holds the nets that will be added to the interface. For a child interface these are key
		 * nets and can be fewer than the selected nets.
		 */
		List<Net> nets = new ArrayList<Net>();
		/**
		 * The interface the first net already belongs to on its path, or null when a new root
		 * interface should be made.
		 */
		Interface parentInf;

		public ActionCreateInterface(List<HierInst<Net>> hierNets)
		{
			super("As a Interface");
			// The first instance fixes the template and parent interface that every other net is
			// compared to.
			Net net = hierNets.get(0).getSecond();
			DevicePath path = hierNets.get(0).getFirst();
			DeviceTemplate devT = net.getDeviceTemplate();
			// must match the parent interfaces
			parentInf = net.getInterface(path);

			// All selected nets must share the device template and the parent
			// interface, otherwise the action is disabled.
			for (HierInst<Net> hierNet : hierNets)
			{
				net = hierNet.getSecond();
				path = hierNet.getFirst();
				// Both checks compare by identity, so every net must report the very same
				// Interface object for its own path.
				if (hierNet.getSecond().getDeviceTemplate() != devT ||
						hierNet.getSecond().getInterface(path) != parentInf)
				{
					setEnabled(false);
					break;
				}
			}

			// if this is child interface, only add nets under the parent interface
			if (parentInf != null)
			{
				// Each net is mapped to its key net under the parent. A net with no key net is
				// skipped and disables the action. For example, three selected with two key nets
				// found gives the label "(2)" and a disabled action.
				for (HierInst<Net> hierNet : hierNets)
				{
					Net keyNet = parentInf.connectedToKeyNet(hierNet.getSecond());
					if (keyNet != null)
						nets.add(keyNet);
					else
						setEnabled(false);
				}
				putValue(Action.NAME, String.format("As a Child Interface (%d) for '%s'", nets.size(), parentInf.getName()));
			}
			else
			{
				// Root case: the selected nets are used as they are.
				for (HierInst<Net> hierNet : hierNets)
					nets.add(hierNet.getSecond());
			}
		}

		/**
		 * Called by name from cpPerformed's command string. It finds the interface by its path
		 * string and sets name and IO count; if none is found it does nothing.
		 */
		public static void setInterfaceValue(Db db, String ancestry, String name, int IOcount)
		{
			Interface intf = Interface.find(db, ancestry);
			if (intf != null)
			{
				intf.setName(name);
				intf.setExpectedIOCount(IOcount);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The outer transaction is keyed by this action, so everything cpPerformed does falls
			// inside it.
			try (DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), this))
			{
				cpPerformed();
			}
		}

		/**
		 * Order matters: create a default interface, name it, let the user pick, delete the
		 * default if it was not picked, add the nets, then assign pins.
		 */
		private void cpPerformed()
		{
			Interface intf = null;
			if (parentInf == null)
				intf = (Interface) Cp.exec("com.velvevik.acl.db.std.Interface.createDefaultRoot(OrbitIO.getCurDb())");
			else
				intf = (Interface) Cp.exec("com.velvevik.acl.db.std.Interface.createDefault(OrbitIO.getCurDb(), \"%s\")",
						parentInf.toStringPath());
			// A null from creation ends the action with no further changes.
			if (intf == null)
				return;

			// The name comes from the nets' names through AUtil.getPrettyPrefixName, and the
			// expected IO count is the number of nets collected, not the number selected.
			String intfName = AUtil.getPrettyPrefixName(nets.stream().map(Net::getName).collect(Collectors.toList()));
			Cp.exec("%s.setInterfaceValue(OrbitIO.getCurDb(), \"%s\", \"%s\", %d)",
					getClass().getName(), intf.toStringPath(), intfName, nets.size());
			Interface selIntf = InterfaceUI.showSelectDialog(OrbitIO.getMainWindow(), intf);
			// If the user picks another interface or cancels, the freshly created default is
			// deleted so that it does not remain as an empty extra interface.
			if (selIntf != intf)
				Cp.exec("com.velvevik.acl.db.std.Interface.delete(curDb(), \"%s\")", intf.getKeyStr());

			if (selIntf == null)
				return;
			intf = (Interface) selIntf;

			final DbHistory history = OrbitIO.getCurDb().getHistory();
			// A second transaction is opened inside the one from actionPerformed while the nets
			// are added.
			try (DbTransaction transaction = history.newDbTransaction("EditFloorplanNets"))
			{
				for (Net net : nets)
				{
					// Built by concatenation rather than a format string; the interface is
					// addressed by its path and each net by its key string.
					Cp.exec("com.velvevik.acl.db.std.Interface.addNet(OrbitIO.getCurDb(), \"" +
							intf.toStringPath() + "\", \"" + net.getKeyStr() + "\");");
				}
			}
			// Runs once after all nets are added, for the chosen interface path.
			Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.assignExistingPinsToFloorplanForAllDecendents(OrbitIO.getCurDb(), \"" +
					intf.toStringPath() + "\");");
			OrbitIO.getApp().refreshCurrentView(false);
		}
	}

	/**
	 * Creates one term per selected net. This action never disables itself.
	 */
	public static class ActionCreateTerms extends AbstractAction
	{
		List<Net> nets;

		public ActionCreateTerms(List<Net> nets)
		{
			super("As a Term");
			this.nets = nets;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Unused nets are skipped. Each remaining net gets its own transaction, so three nets
			// make three transactions.
			for (Net net : nets)
			{
				if (net.isUnused())
					continue;

				try (DbTransaction transaction = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Create terms from nets"))
				{
					// The net is looked up by key string into the temporary _refNet, used to
					// create the term, then unset.
					Cp.exec("_refNet = curDb().getByKeyStr(Net.class, \"%s\")", net.getKeyStr());
					Cp.exec("com.velvevik.acl.db.std.Term.create(_refNet)");
					Cp.exec("unset(\"_refNet\");");
				}
			}
		}
	}

	/**
	 * A NetMapBulkCreateChildUI command to display a dialog box to input
	 * the net mapping information
	 */
	public static class ActionBulkCreateChildNet extends AbstractAction
	{
		/**
		 * The template passed to the bulk child-net dialog.
		 */
		protected DeviceTemplate devT;

		public ActionBulkCreateChildNet(DeviceTemplate devT)
		{
			super("Bulk Create Child Nets...");
			this.devT = devT;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			NetMapBulkCreateChildUI.show(OrbitIO.getMainWindow(), devT);
		}
	}

	/**
	 * Select all pins of nets
	 */
	public static class ActionSelectPins extends AbstractAction
	{
		/**
		 * Disabled when no hierarchical instances were selected; toCpString turns each instance
		 * into an argument of the command.
		 */
		protected List<HierInst<Net>> hierNets;

		public ActionSelectPins(List<HierInst<Net>> hierNets)
		{
			super("Select Pins");
			setEnabled(!hierNets.isEmpty());
			putValue(Action.SHORT_DESCRIPTION, "Select pins of nets");
			this.hierNets = hierNets;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// One command per instance, all against the current selection, each with the same
			// trailing true argument.
			for (HierInst<Net> netInst : hierNets)
				Cp.exec("com.velvevik.orbit.cmd.NetCmd.selectPins(" +
						"curSelection(), %s, true)", netInst.toCpString());
		}
	}

	/**
	 * Select pins of nets and descendants
	 */
	public static class ActionSelectDescendantPins extends AbstractAction
	{
		protected List<HierInst<Net>> hierNets;

		/**
		 * Same enabling rule as ActionSelectPins; only the NetCmd method differs.
		 */
		public ActionSelectDescendantPins(List<HierInst<Net>> hierNets)
		{
			super("Select Descendant Pins");
			setEnabled(!hierNets.isEmpty());
			putValue(Action.SHORT_DESCRIPTION, "Select pins of nets and descendant nets");
			this.hierNets = hierNets;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			for (HierInst<Net> netInst : hierNets)
				Cp.exec("com.velvevik.orbit.cmd.NetCmd.selectDescendantPins(" +
						"curSelection(), %s, true)", netInst.toCpString());
		}
	}

	/**
	 * Select pins of associated nets
	 */
	public static class ActionSelectAssociatedPins extends AbstractAction
	{
		protected List<HierInst<Net>> hierNets;

		/**
		 * Same enabling rule as ActionSelectPins; it calls selectAssociatedPins.
		 */
		public ActionSelectAssociatedPins(List<HierInst<Net>> hierNets)
		{
			super("Select Associated Pins");
			setEnabled(!hierNets.isEmpty());
			putValue(Action.SHORT_DESCRIPTION, "Select pins of nets and associated nets through net mapping");
			this.hierNets = hierNets;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			for (HierInst<Net> netInst : hierNets)
				Cp.exec("com.velvevik.orbit.cmd.NetCmd.selectAssociatedPins(" +
						"curSelection(), %s, true)", netInst.toCpString());
		}
	}

	/**
	 * Utility function to update a net's color. Descendant nets on bump
	 * devices are left unchanged.
	 *
	 * @param db              database containing the net to update and its descendants
	 * @param netKeyStr       keystring of the net
	 * @param colorStr        color in string form
	 * @param devicePathStr   not used
	 * @return true if the net was found and updated along with its descendants
	 */
	public static boolean updateNetColor(Db db, String netKeyStr, String colorStr, final String devicePathStr)
	{
		// An unknown key returns false before anything changes.
		final Net net = db.getByKeyStr(Net.class, netKeyStr);
		if (net == null)
			return false;
		// The color is parsed once and the same Color is set on the net and on each descendant.
		final Color c = AUtil.colorFromString(colorStr);
		net.setColor(c);

		for (NetMap nm : NetMap.getDescendantNets(net))
		{
			final Net n = nm.getChildNet();
			// The skip is decided by the child net's own template type.
			if (n.getDeviceTemplate().getType() == DeviceTemplate.Type.BUMP)
				continue;
			n.setColor(c);
		}

		return true;
	}


	/**
	 * Only constructs the dialog; the caller decides when to show it.
	 */
	public static NetDlg createDlg(Window owner, Db db)
	{
		return new NetDlg(owner, db);
	}

	/**
	 * Dialog box to manage device nets
	 * 
	 */
	public static class NetDlg extends DbDialog
	{
		/**
		 * Enum of options to show devices. DEVICE_PATH shows devices
		 * using the device path tree. LIST shows devices in a simple list.
		 */
		public enum DeviceDisplayStyle
		{
			/**
			 * The constant's name is the CardLayout key and desc is what the combo box shows.
			 */
			DEVICE_PATH("Show device path"),
			LIST("Show list");
			
			String desc;
		
			DeviceDisplayStyle(String desc)
			{
				this.desc = desc;
			}
		
			public String getDesc()
			{
				return desc;
			}

		}
		
		// GUI objects
		protected DevicePathChooser.Panel mDevicePathPanel;
		/**
		 * The list-style chooser; it is the other card beside the device path panel.
		 */
		protected DeviceChooser.DCPanel mDcPanel;
		protected JPanel mCardLayout;
		/**
		 * One tab per device panel; closing a tab removes it and updates mDevice2Panel through the
		 * container listener.
		 */
		protected ATabbedPane mTabs;
		protected JLabel mStatus;
		protected JComboBox<DeviceDisplayStyle> mCboShowName;
		protected JCheckBox mCbOnlyDevsWithChildren;
		protected JCheckBox mCbDisplayIOPad;
		protected JCheckBox mCbDisplayBump;
		
		// member data
		protected BiMap<Device, NetMgmtPanel> mDevice2Panel =
				HashBiMap.create();
		
		/**
		 * Create a new net management dialog
		 * 
		 * @param owner The owner pane
		 * @param db    The database to view
		 */
		public NetDlg(Window owner, Db db)
		{
			// The left side chooses a device (path tree or list, swapped by card), the right side
			// holds the tabs, and the bottom holds a status line and Close.
			super(db, owner);
			setTitle("Net Management");

			// layout
			final ASplitPane splitter = new ASplitPane();
			final GridBagManager l = new GridBagManager(getContentPane());
			l.add(splitter, GridBagManager.FILLALL);

			final JPanel pnlLeft = new JPanel();
			pnlLeft.setBorder(BorderFactory.createTitledBorder("Devices"));

			GridBagManager lLeft = GridBagManager.layout(pnlLeft);
			
			mCboShowName = new JComboBox<>(DeviceDisplayStyle.values());
			// Shows the card keyed by the selected item's toString, which is the enum name used
			// when the cards were added, while the renderer shows desc.
			mCboShowName.addActionListener(e -> {
				CardLayout cl = (CardLayout)(mCardLayout.getLayout());
				cl.show(mCardLayout, mCboShowName.getSelectedItem().toString());
			});
			
			mCboShowName.setRenderer(new DefaultListCellRenderer() {
				@Override
                public Component getListCellRendererComponent(JList<?> list, Object val, int idx, boolean isSel, boolean hasFocus)
                {
					// The super call sets colors and borders for selection state; only the text is
					// replaced.
					super.getListCellRendererComponent(list, val, idx, isSel, hasFocus);
					if (val instanceof DeviceDisplayStyle)
						setText(((DeviceDisplayStyle)val).getDesc());
	                return this;
                }
			});

			lLeft.pushFillX();
			lLeft.add("Show:");
			lLeft.add(mCboShowName, GridBagManager.FILLALL);
			lLeft.pop();
			lLeft.newline();

			// Starts with the with-children filter to match the checkbox that starts checked.
			mDevicePathPanel = new DevicePathChooser.Panel(mDb,
					DeviceFilters.DEVICEFILTER_WITHCHILDREN);
			mDevicePathPanel.addChooserListener(mDevicePathListener);
			mDevicePathPanel.addContextMenuListener(mMouseListener);
			mDevicePathPanel.setPreferredSize(mDevicePathPanel.getPreferredSize());
			
			mDcPanel = new DeviceChooser.DCPanel();
			mDcPanel.setDb(mDb);
			mDcPanel.setPreferredSize(mDcPanel.getPreferredSize());
			// The list includes the design placeholder; showNetPanel turns it into a null device.
			mDcPanel.setSpecial(NetUtil.DESIGN_PLACEHOLDER);
			mDcPanel.setDeviceFilter(DeviceFilters.DEVICEFILTER_WITHCHILDREN);
			mDcPanel.addDeviceListener(mDeviceListener);
			
			mCardLayout = new JPanel(new CardLayout());
			mCardLayout.add(mDevicePathPanel, DeviceDisplayStyle.DEVICE_PATH.toString());
			mCardLayout.add(mDcPanel, DeviceDisplayStyle.LIST.toString());
			
			lLeft.add(mCardLayout, GridBagManager.FILLALL.noInsets());
			lLeft.newline();
			
			mCbOnlyDevsWithChildren = lLeft.add(new JCheckBox("Only devices with children", true));
			// Both choosers get the same filter so the two cards stay in step whichever is
			// showing.
			mCbOnlyDevsWithChildren.addActionListener(e -> {
				mDevicePathPanel.setDeviceFilter(mCbOnlyDevsWithChildren.isSelected() ?
						DeviceFilters.DEVICEFILTER_WITHCHILDREN :
							DeviceFilters.DEVICEFILTER_ALL);
				mDcPanel.setDeviceFilter(mCbOnlyDevsWithChildren.isSelected() ?
						DeviceFilters.DEVICEFILTER_WITHCHILDREN :
							DeviceFilters.DEVICEFILTER_ALL);
			});
			lLeft.newline();
			// Both device-type checkboxes start unchecked, so new panels initially get false for
			// pads and bumps.
			mCbDisplayIOPad = lLeft.add(makeDevTypeCtrl("Display IO pad devices", DeviceTemplate.Type.PAD));
			lLeft.newline();
			mCbDisplayBump = lLeft.add(makeDevTypeCtrl("Display bump devices", DeviceTemplate.Type.BUMP));
			lLeft.newline();
			splitter.setLeftComponent(pnlLeft);

			mTabs = new ATabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
			mTabs.setDefaultToClosable(true);
			mTabs.setMinimumSize(new Dimension(320, 150));

			splitter.setRightComponent(mTabs);

			l.newline();
			l.pushFillXRemainX();
			mStatus = new JLabel();
			l.add(mStatus, GridBagManager.FILLX);
			final JButton btnClose = new JButton("Close");
			l.add(btnClose, GridBagManager.RIGHT);
			l.pop();

			// close button closes the dialog, no default button
			UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);

			// show
			pack();
			UIUtil.center(this);
			// The choosers receive the database only after layout and packing.
			setDb(db);
			// false shows the hint without writing it to the log.
			setStatus("Drag and drop nets between devices to create or modify mapping.", false);

			// track net panels added to or removed from the tabs
			mTabs.addContainerListener(mTabContainerListener);
		}
		
		/**
		 * Every open panel reloads with the current state of both checkboxes, not just the one
		 * clicked. So mCbDisplayIOPad and mCbDisplayBump must both be set before a click arrives;
		 * the constructor assigns them straight away.
		 */
		public JCheckBox makeDevTypeCtrl(String text, DeviceTemplate.Type type)
		{
			final JCheckBox cb = new JCheckBox(text, false);
			cb.addActionListener(e -> {
				boolean show = cb.isSelected();
				cb.setSelected(show);
				for (NetMgmtPanel panel : mDevice2Panel.values())
				{
					panel.reloadNetListsForDeviceType(mCbDisplayIOPad.isSelected(),
							mCbDisplayBump.isSelected());
				}
			});
			return cb;
		}
		
		/**
		 * Called to set the database for viewing/editing in the device choosers
		 */
		public void setDb(Db db)
		{
			// Both choosers are kept on the same database.
			mDevicePathPanel.setDb(db);
			mDcPanel.setDb(db);
		}

		public void setStatus(String text)
		{
			// The one-argument form always logs, with the "Net Management: " prefix.
			setStatus(text, true);
		}

		public void setStatus(String text, boolean log)
		{
			if (log)
				ALog.logInfo("Net Management: " + text);
			mStatus.setText(text);
		}

		protected DevicePathChooser.Panel.ContextMenuListener mMouseListener =
				new DevicePathChooser.Panel.ContextMenuListener()
		{
			@Override
			public void pathShowPopup(DevicePath p, MouseEvent e)
			{
				// The popup holds three import actions for the clicked path, sorted and then
				// grouped by first word before being added.
				final JPopupMenu m = new JPopupMenu();

				final List<JMenuItem> items = new ArrayList<>();
				items.add(new JMenuItem(new OrbitGuiObjectActionRegistry.ActionImportCSVNetList(p, true)));
				items.add(new JMenuItem(new OrbitGuiObjectActionRegistry.ActionImportCSVNetList(p, false)));
				items.add(new JMenuItem(new OrbitGuiObjectActionRegistry.ActionImportCSVDeviceList(p)));
				AMenuUtil.sort(items, false);
				for (final JMenuItem mi : AMenuUtil.groupByFirstWord(items.iterator()))
					m.add(mi);

				// Beautifying is optional and is skipped when no GUI workspace exists.
				if (OrbitIO.getGuiWorkspace() != null)
					OrbitIO.getGuiWorkspace().beautify(m);
				m.show(e.getComponent(), e.getX(), e.getY());
			}
		};

		/**
		 * Show the net panel for a device. If one is already showing for
		 * the device, make it the visible selection. If not, create and add a
		 * new
		 * one.
		 * 
		 * @param d The device
		 */
		private void showNetPanel(Device d)
		{
			// The placeholder becomes null, so the design-level panel is stored under a null key,
			// which HashBiMap allows.
			if (d == NetUtil.DESIGN_PLACEHOLDER)
				d = null;

			// already shown?
			NetMgmtPanel p = mDevice2Panel.get(d);
			// An existing panel is only brought to the front, so each device gets at most one tab.
			if (p != null)
			{
				mTabs.setSelectedComponent(p);
			}
			else
			{
				// A device that no longer has a database is treated as deleted and no tab is
				// opened.
				if (d != null && d.getDb() == null)
				{
					ALog.logWarn("Invalid device, perhaps it has been deleted.");
					return;
				}

				// add new panel
				p = new NetMgmtPanel(mDevicePathPanel.mDb, d, mCbDisplayIOPad.isSelected(),
						mCbDisplayBump.isSelected());
				String tabName = d == null ? NetUtil.DESIGN_PLACEHOLDER.getName() : d.getName();
				Icon tabIcon = DbExplorerPanel.getIconForDevice(d);

				// The panel is appended as the last tab. Its map entry is made by
				// mTabContainerListener, not here, so that listener is what lets later activations
				// find the tab.
				mTabs.insertTab(tabName, tabIcon, p, null, mTabs.getTabCount());
				mTabs.setSelectedComponent(p);
			}
		}

		/** Listens for device path selection */
		protected DevicePathChooser.Panel.ChooserListener mDevicePathListener =
				new DevicePathChooser.Panel.ChooserListener()
		{
			// Selection alone does nothing; only activation opens a panel.
			@Override
			public void pathSelected(DevicePath p)
			{
			}

			@Override
			public void pathActivated(DevicePath path)
			{
				showNetPanel(path.getDevice());
			}
		};
		
		protected DeviceChooser.DCPanel.DeviceListener mDeviceListener =
				new DeviceChooser.DCPanel.DeviceListener()
		{
			@Override
            public void deviceSelected(Device d)
            {
            }

			@Override
            public void deviceActivated(Device d)
            {
				// Same as path activation, but for the list card.
				showNetPanel(d);
            }
		};

		/** Cleanup our map when child panels are added/replaced/removed */
		protected ContainerListener mTabContainerListener = new ContainerListener()
		{
			@Override
			public void componentAdded(ContainerEvent e)
			{
				final Component c = e.getChild();
				if (!(c instanceof NetMgmtPanel))
					return;
				NetMgmtPanel p = (NetMgmtPanel) c;
				// Keyed by the panel's own device, so a null device for the design level is stored
				// under null.
				mDevice2Panel.put(p.getDevice(), p);
			}

			@Override
			public void componentRemoved(ContainerEvent e)
			{
				final Component c = e.getChild();
				if (!(c instanceof NetMgmtPanel))
					return;
				NetMgmtPanel p = (NetMgmtPanel) c;
				// Dropping the entry means activating the device again creates a fresh panel.
				mDevice2Panel.remove(p.getDevice());
			}
		};
	}

	//
	// Backwards compatibility methods
	//
	//
	@Deprecated
	public static void selectNetOfSelectedPorts()
	{
		// Each deprecated method here forwards its arguments unchanged to the NetCmd method of the
		// same name.
		NetCmd.selectNetOfSelectedPorts();
	}

	@Deprecated
	protected static void selectNet(Net n, boolean add)
	{
		NetCmd.selectNet(n, add);
	}

	@Deprecated
	public static void selectNet(Net n, boolean add, Selection s)
	{
		NetCmd.selectNet(n, add, s);
	}

	@Deprecated
	public static void selectNet(String keyStr, boolean add)
	{
		NetCmd.selectNet(keyStr, add);
	}

	@Deprecated
	public static void selectNetToggle(String keyStr)
	{
		NetCmd.selectNetToggle(keyStr);
	}

	@Deprecated
	public static boolean recordMapNet(Device childDevice, Net childNet, Net parentNet)
	{
		return NetCmd.recordMapNet(childDevice, childNet, parentNet);
	}

	@Deprecated
	public static void connect(String fromPathName, String fromPortName, String toPathName,
							   String toPortName, String netName)
	{
		NetCmd.connect(fromPathName, fromPortName, toPathName, toPortName, netName);
	}

	@Deprecated
	public static void reAssignNet(String pathName, String portName, String netName)
	{
		NetCmd.reAssignNet(pathName, portName, netName);
	}


	/**
	 * Modal dialog that asks for a name and creates a net on one template.
	 */
	public static class AddNetUI extends JDialog
	{
		public static Net addNet(Component owner, DeviceTemplate dt)
		{
			final AddNetUI dlg = new AddNetUI(owner, dt);
			// Application modality makes setVisible block until the dialog closes, so getNewNet
			// then returns the created net, or null after cancel or failure.
			dlg.setModalityType(ModalityType.APPLICATION_MODAL);
			dlg.setVisible(true);
			return dlg.getNewNet();
		}

		protected DeviceTemplate mDeviceTemplate;
		/**
		 * Set only when the create command returns a net.
		 */
		protected Net mNewNet = null;
		protected JLabel mTxtDeviceTemplate;
		protected JTextField mTxtNetName;
		protected JButton mBtnOk;

		public AddNetUI(Component owner, DeviceTemplate dt)
		{
			// The owner window is found by walking up from the given component.
			super((Window) UIUtil.getAncestorOfType(owner, Window.class, true), "Add Net");
			setTitle(String.format("Add Net on '%s'", dt.getName()));
			mDeviceTemplate = dt;

			// layout
			final GridBagManager l = GridBagManager.layout(this);

			mTxtDeviceTemplate = new JLabel(dt.getName());
			mTxtDeviceTemplate.setIcon(DbExplorerPanel.getIconForDbObject(dt));
			mTxtNetName = new JTextField(20);

			l.add("Device Template:");
			l.addNl(mTxtDeviceTemplate, GridBagManager.LEFT);
			l.add("Net Name:");
			l.addNl(mTxtNetName, GridBagManager.FILLX);

			l.pushFillXRemainX();
			l.addFillX();
			mBtnOk = l.add(new JButton("Create"));
			final JButton btnCancel = l.add(new JButton("Cancel"));
			l.pop();

			// show
			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);
			pack();
			// The packed preferred size becomes the minimum size.
			setMinimumSize(getPreferredSize());
			mTxtNetName.requestFocus();
			pack();
			UIUtil.center(this);

			mBtnOk.addActionListener(mOkListener);
			mTxtNetName.getDocument().addDocumentListener(mNewNameListener);
			// Called once with a null event so the Create button starts disabled for the empty
			// field.
			mNewNameListener.changedUpdate(null);
		}

		public Net getNewNet()
		{
			return mNewNet;
		}

		protected DocumentListener mNewNameListener = new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				changedUpdate(e);
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				final String netName = mTxtNetName.getText();
				final boolean ok = netNameOk(netName);
				// The button is touched only when its state actually changes.
				if (mBtnOk.isEnabled() != ok)
					mBtnOk.setEnabled(ok);
			}
		};

		protected ActionListener mOkListener = e -> {
			final String netName = mTxtNetName.getText();
			// The name is checked again on click, and a bad name shows an error and keeps the
			// dialog open.
			if (!netNameOk(netName))
			{
				final String msg = String.format("Net name '%s' is invalid or already exists.",
						netName);
				JOptionPane.showMessageDialog(this, msg, "Invalid New Name", JOptionPane.ERROR_MESSAGE);
				return;
			}
			final Substrate substrate = mDeviceTemplate.getSubstrate();
			// The substrate name is quoted into the command, or the word null is passed unquoted
			// when the template has no substrate.
			final String substrateName = substrate == null ? null : String.format("\"%s\"", substrate.getName());
			mNewNet = ((Net) Cp.exec("Net.create(curDb(), \"%s\", \"%s\", %s)",
					mDeviceTemplate.getName(), netName, substrateName));
			// If creation returns null the dialog stays open.
			if (mNewNet != null)
				UIUtil.closeWindow(AddNetUI.this);
		};

		protected boolean netNameOk(String newName)
		{
			// Valid means non-empty and not already a net name on this template.
			return newName.length() > 0 && mDeviceTemplate.getNet(newName) == null;
		}
	}

	/**
	 * Renames a net, or merges it into an existing net when the new name is already taken on the
	 * same template.
	 */
	public static class RenameNetUI extends JDialog
	{
		public static final String BTNTXT_OK = "OK";
		public static final String BTNTXT_MERGE = "Merge";

		protected static class ActionRenameNet extends AbstractAction
		{
			protected Net mNet;

			public ActionRenameNet(Net net)
			{
				super("Rename Net...");
				mNet = net;
			}

			@Override
			public void actionPerformed(ActionEvent e)
			{
				RenameNetUI.rename(OrbitIO.getMainWindow(), mNet);
			}

		}

		/**
		 * Blocks like AddNetUI.addNet and returns true only after a rename or a successful merge.
		 */
		public static boolean rename(Component owner, Net n)
		{
			final RenameNetUI dlg = new RenameNetUI(owner, n);
			dlg.setModalityType(ModalityType.APPLICATION_MODAL);
			dlg.setVisible(true);
			return dlg.getRenamed();
		}


		protected Net mNet;
		/**
		 * Stays false on cancel and when a merge returns false or null.
		 */
		protected boolean mRenamed = false;
		protected JTextField mTxtCurName;
		protected JTextField mTxtNewName;
		protected JButton mBtnOk;

		public RenameNetUI(Component owner, Net n)
		{
			super((Window) UIUtil.getAncestorOfType(owner, Window.class, true), "Rename Net");
			mNet = n;

			// layout
			final GridBagManager l = GridBagManager.layout(this);

			l.push("Net", GridBagManager.FILLX);
			l.add("Current name:");
			mTxtCurName = l.addNl(new JTextField(20), GridBagManager.FILLX);
			mTxtCurName.setEditable(false);
			l.add("New name:");
			mTxtNewName = l.addNl(new JTextField(20), GridBagManager.FILLX);
			l.pop();
			l.newline();

			l.push(GridBagManager.RIGHT_REMAINX);
			mBtnOk = l.add(new JButton(BTNTXT_OK), GridBagManager.RIGHT);
			final JButton btnCancel = l.add(new JButton("Cancel"), GridBagManager.RIGHT);
			l.pop();

			// show
			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);
			pack();
			setMinimumSize(getPreferredSize());
			// Both fields get the current name, so OK starts disabled until the text differs.
			mTxtCurName.setText(n.getName());
			mTxtNewName.setText(n.getName());
			mTxtNewName.requestFocus();
			UIUtil.center(this);

			mBtnOk.addActionListener(mOkListener);
			mTxtNewName.getDocument().addDocumentListener(mNewNameListener);
			mNewNameListener.changedUpdate(null);
		}

		public boolean getRenamed()
		{
			return mRenamed;
		}

		protected DocumentListener mNewNameListener = new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				changedUpdate(e);
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				final String newName = mTxtNewName.getText();
				final boolean ok = newNameOk(newName);
				if (mBtnOk.isEnabled() != ok)
					mBtnOk.setEnabled(ok);

				// A new name that matches an existing net on the template relabels the button to
				// Merge. For example, renaming A to an existing B shows "Merge".
				if (ok && mNet.getDeviceTemplate().getNet(newName) != null)
				{
					if (!mBtnOk.getText().equals(BTNTXT_MERGE))
						mBtnOk.setText(BTNTXT_MERGE);
				}
				else
				{
					if (!mBtnOk.getText().equals(BTNTXT_OK))
						mBtnOk.setText(BTNTXT_OK);
				}
			}
		};

		protected ActionListener mOkListener = e -> {
			final String oldName = mNet.getName();
			final String newName = mTxtNewName.getText();
			if (!newNameOk(newName))
			{
				final String msg = String.format("New net name '%s' is invalid or already exists.",
						newName);
				JOptionPane.showMessageDialog(this, msg, "Invalid New Name", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// If no net has the new name, the net is renamed in place; otherwise its contents are
			// moved into the named net.
			if (mNet.getDeviceTemplate().getNet(newName) == null)
			{
				Cp.exec("curDb().getByKeyStr(Net.class, \"%s\").setName(\"%s\")",
						mNet.getKeyStr(), newName);
				mRenamed = true;
			}
			else
			{
				// The result is a boxed Boolean that may be null; only TRUE marks the merge as
				// done and logs it.
				Boolean b = (Boolean) Cp.exec(
						"curDb().getByKeyStr(Net.class, \"%s\").moveContents(\"%s\", true)",
						mNet.getKeyStr(), newName);
				if (b != null && b)
				{
					mRenamed = b;
					ALog.logInfo("Net '%s' merged into Net '%s'.",
							oldName, newName);
				}
			}
			// The dialog closes after either path, even when the merge returned false.
			UIUtil.closeWindow(RenameNetUI.this);
		};

		protected boolean newNameOk(String newName)
		{
			// Only empty or unchanged names are rejected; existing names are allowed because they
			// lead to a merge.
			return !newName.equals(mNet.getName()) && newName.length() > 0;
		}
	}

	public static class DeleteNetUI
	{
		private DeleteNetUI()
		{
		}

		/**
		 * Returns false when the user declines. The net is deleted only after its contents, if
		 * any, were moved.
		 */
		public static boolean delete(Component owner, Net n)
		{
			String msg = String.format("Delete Net '%s'?", n.getName());
			int res = JOptionPane.showConfirmDialog(owner, msg,
					"Confirm Delete Net",
					JOptionPane.YES_NO_OPTION);
			if (res != JOptionPane.YES_OPTION)
				return false;

			// if the net has contents, move them to the unused net first
			if (n.getContents().hasNext())
			{
				// The result is unboxed to boolean, and a false result stops the delete and logs
				// an error.
				boolean moved = (boolean) Cp.exec(
						"curDb().getByKeyStr(Net.class, \"%s\").moveContents(null)", n.getKeyStr());
				if (!moved)
				{
					ALog.logError("Unable to move net '%s' contents to NetUnused, the net is not being deleted.",
							n.getName());
					return false;
				}
			}

			// The return value is the result of deleteFromDb.
			return (boolean) Cp.exec(
					"curDb().getByKeyStr(Net.class, \"%s\").deleteFromDb()", n.getKeyStr());
		}
	}
}
