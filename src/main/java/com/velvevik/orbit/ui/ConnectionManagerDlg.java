/*
 * Builds and drives a per-database dialog that optimizes pin connections between a fixed side and
 * a free side. The constructor lays out a pin-selection panel, a standard options tab and an
 * optional advanced tab, shows the dialog, and records it in a Db-keyed map so that showMe and
 * showMeOnTab reuse it. The optimize button takes one of two paths. One configures the active
 * PortPairOpt through Cp script commands and creates connections at once. The other starts a
 * genetic run whose progress comes back through MyUpdateListener into a custom progress bar with a
 * stop control. Closing the window clears the active PortPairOpt and the map entry.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizationControllerThread;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizer;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.WeightedGoalFunction;
import com.velvevik.orbit.automation.WeightedGoalRegistry;
import com.velvevik.tools.dbexplorer.DBEResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ConnectionManagerDlg extends DbDialog {
	/**
	 * Read only while the constructor builds the tabs. When it is false only the standard tab
	 * exists, so the optimize button can never see tab index 1 and always takes the standard path.
	 */
	public static boolean useAdvancedTab = false;
	protected static final Icon ICON_STANDARD = OrbitIcons.COG;
	protected static final Icon ICON_ADVANCED = OrbitIcons.COG_ADVANCED;
	protected static final String CFG_SECTION_UI = "ConnectionOptimizationUI";
	protected static final String CFG_ITEM_LASTUSEDTABIDX = "LastUsedOptTabIdx";
	/**
	 * Default for the remembered tab. The constructor clamps it to the last existing tab, so 2
	 * lands on index 1 with two tabs and on index 0 with one.
	 */
	protected static final int CFG_ITEM_LASTUSEDTABIDX_DFLT = 2;

	protected static String mPreferredButtonText = "";
	/**
	 * One dialog per database. The constructor adds the entry and windowClosed removes it. Weak
	 * keys also let an entry drop once its Db is no longer referenced.
	 */
	protected static Map<Db, ConnectionManagerDlg> dialogMap = new WeakHashMap<>();

	public static enum Effort {
		/**
		 * Each constant carries a combo label, a run time in seconds, a maximum population and a
		 * tooltip. The advanced path passes seconds and maxPopulation to gom.setEvolveParameters,
		 * so E3 sends (300, 2).
		 */
		E1("Short (10 seconds)", 10, 1, "A Solution requiring about 2 minutes"), E2("Short (2 minutes)", 120, 1,
				"A Solution requiring about 2 minutes"), E3("Medium (5 minutes)", 5 * 60, 2,
						"A Solution requiring about 5 minutes"), E4("Long (30 minutes)", 30 * 60, 15,
								"A Solution requiring about 30 minutes"), E5("Exhaustive (2 hours)", 120 * 60, 15,
										"A Solution requiring about 6 Hours");

		private String longDescriptor;
		private int seconds;
		private String toolTip;
		private int maxPopulation;

		private Effort(String ld, int time, int mp, String tt) {
			longDescriptor = ld;
			seconds = time;
			toolTip = tt;
			maxPopulation = mp;

		}

		@Override
		public String toString() {
			return longDescriptor;
		}

		public int getTime() {
			return seconds;
		}

		public String getToolTip() {
			return toolTip;
		}

		public int getMaxPopulation() {
			return maxPopulation;
		}
	}



	/**
	 * Opens the connection optimization dialog on the given tab
	 * @param owner
	 */
	public static ConnectionManagerDlg showMeOnTab(Frame owner, int tab,
				String buttonText) {
		// Looks up the dialog for the current Db first. A new one is built only when none is
		// registered, and the constructor makes it visible itself.
		ConnectionManagerDlg cmd = getCurrent();
		mPreferredButtonText = buttonText;
		if (cmd == null) {
			cmd = new ConnectionManagerDlg(owner);
		}
		// A negative tab, as showMe passes, leaves the remembered or current tab selected.
		if (0 <= tab)
			cmd.setTab(tab);
		return cmd;
	}

	public static ConnectionManagerDlg getCurrent() {
		Db db = OrbitIO.getCurDb();
		return dialogMap.get(db);
	}

	/**
	 * Opens the connection optimization dialog
	 * @param owner
	 */
	public static void showMe(Frame owner) {
		showMeOnTab(owner, -1, "");
	}

	public interface MessageReciever {
		public void stats(String data);
	}

	/**
	 * Shared by every dialog. The constructor clears it, so any receiver added before a new dialog
	 * opens is dropped.
	 */
	protected static LinkedList<MessageReciever> sChannels = new LinkedList<MessageReciever>();

	public static boolean addLoadListener(MessageReciever l) {
		return sChannels.add(l);
	}

	public static boolean removeLoadListener(MessageReciever l) {
		return sChannels.remove(l);
	}

	protected static void sendMessage(String data) {
		// Delivers the message to each registered receiver in the order they were added, on the
		// calling thread.
		for (MessageReciever l : sChannels) {
			l.stats(data);
		}
	}

	/**
	 * Set in addNotify and cleared in removeNotify, so each field holds a listener only while the
	 * dialog has a native peer.
	 */
	protected DbRelationDef.DbRelationListener mFL = null;
	protected DbRelationDef.DbRelationListener mPL = null;

	protected class FloorplanListener implements DbRelationDef.DbRelationListener {
		@Override
		public void related(DbRelationDef.RelationChange change) {
			// Rebuilds the pin trees whenever a floorplan pin gains or loses its owner, keeping
			// the selectable pins in line with the database.
			pinSelectionPanel.refreshTrees();

		}

		@Override
		public void unrelated(DbRelationDef.RelationChange change) {
			pinSelectionPanel.refreshTrees();
		}

		@Override
		public boolean relating(DbRelationDef.RelationChange change) {
			return false;
		}

		@Override
		public boolean unrelating(DbRelationDef.RelationChange change) {
			return false;
		}
	}

	protected class PersonalityListener implements DbRelationDef.DbRelationListener {
		@Override
		public void related(DbRelationDef.RelationChange change) {
			pinSelectionPanel.refreshTrees();

		}

		@Override
		public void unrelated(DbRelationDef.RelationChange change) {
			pinSelectionPanel.refreshTrees();
		}

		@Override
		public boolean relating(DbRelationDef.RelationChange change) {
			return false;
		}

		@Override
		public boolean unrelating(DbRelationDef.RelationChange change) {
			return false;
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();

		// Listeners are attached here rather than in the constructor so they track the dialog's
		// displayable lifetime. Both relations must exist on mDb.
		mFL = new FloorplanListener();
		DbRelationDef rd = mDb.getRelation("FloorplanPin-owner");
		assert (rd != null);
		rd.addRelationListener(mFL, DbRelationDef.RELATION_UPDATED);

		mPL = new PersonalityListener();
		rd = mDb.getRelation("Personality-owner");
		assert (rd != null);
		rd.addRelationListener(mPL, DbRelationDef.RELATION_UPDATED);
	}

	@Override
	public void removeNotify() {
		// Detaches the same listener objects attached in addNotify. It tolerates a null mDb or a
		// missing relation before the fields are cleared.
		super.removeNotify();
		if (mDb != null) {
			DbRelationDef rd = mDb.getRelation("FloorplanPin-owner");
			if (rd != null)
				rd.removeRelationListener(mFL, DbRelationDef.RELATION_UPDATED);
			rd = mDb.getRelation("Personality-owner");
			if (rd != null)
				rd.removeRelationListener(mPL, DbRelationDef.RELATION_UPDATED);
			mFL = null;
			mPL = null;
		}
	}

	protected ActionListener updateFilter = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Pushes both checkbox states into the pin panel. It then reruns the selection action
			// for each tree so the current selections are filtered again under the new settings.
			pinSelectionPanel.setOnePinOneNet(mOnePinPerNet.isSelected());
			pinSelectionPanel.setRemoveNetMapping(mRemoveNetMappingOnFreeSide.isSelected());

			pinSelectionPanel.doTreeASelectionAction();
			pinSelectionPanel.doTreeBSelectionAction();
		}
	};

	protected final FixedFreePinSelection pinSelectionPanel = new FixedFreePinSelection();
	protected CustomProgressBar mProgressBar = null;
	protected StopButton mStopButton;
	private javax.swing.JRadioButton mSwapNets;
	private javax.swing.JRadioButton mSwapDevices;
	private javax.swing.JButton mOptimize;
	private javax.swing.JTextField mBaseNetNameText;
	private javax.swing.JCheckBox mOnePinPerNet;
	private javax.swing.JCheckBox mRemoveNetMappingOnFreeSide;
	private javax.swing.JComboBox<CanConnectRegistry.CanConnectFunction> mConnectionCriteria;
	protected final AAppView mView;
	protected javax.swing.JPanel advancedOptionsPanel;
	protected javax.swing.JTabbedPane tabbedPane;
	protected javax.swing.JPanel advancedPanel;
	private javax.swing.JComboBox<Effort> mTime;
	/**
	 * Controller of the running genetic optimization. The stop button and the completion handler
	 * both read it, and the standard path resets it to null.
	 */
	protected AGeneticOptimizationControllerThread agoct;

	private ConnectionManagerDlg(Frame owner) {
		super(OrbitIO.getCurDb(), owner);
		setTitle("Connection Optimization");
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		final Settings settings = Settings.getSettings(CFG_SECTION_UI);
		// Clears receivers left from an earlier dialog before this one registers itself for its
		// Db.
		sChannels.clear();
		dialogMap.put(getDb(), this);
		mView = OrbitIO.getCurView();
		// Unselect all
		Cp.exec("UserCommands.unselectAll()");
		GridBagManager l = new GridBagManager(this);
		l.add(pinSelectionPanel, GridBagManager.FILLALL);
		l.newline();
		JPanel standardOptionsPanel = new JPanel();
		GridBagManager mGB1 = new GridBagManager(standardOptionsPanel);
		ButtonGroup optGroup = new ButtonGroup();
		mSwapNets = new JRadioButton("Updating Nets or NetMaps");
		mSwapDevices = new JRadioButton("Swap Devices");
		optGroup.add(mSwapNets);
		optGroup.add(mSwapDevices);
		mSwapDevices.setSelected(false);
		mSwapNets.setSelected(true);
		mGB1.push("Optimize By", GridBagManager.FILLALL.width(2));
		mGB1.add(mSwapNets, GridBagManager.LEFT.insetVert(0));
		mGB1.newline();
		mGB1.add(mSwapDevices, GridBagManager.LEFT.insetVert(0));
		mGB1.addFillX();
		mGB1.pop();
		mGB1.newline();
		mRemoveNetMappingOnFreeSide = new JCheckBox("Remove Net Mappings on Free Side Before Optimization");
		mRemoveNetMappingOnFreeSide.addActionListener(updateFilter);
		// Both checkboxes start from the current PortPairOpt settings. The one-pin option is the
		// inverse of treating fixed-side pins as individuals.
		mRemoveNetMappingOnFreeSide.setSelected(PortPairOpt.isRemoveNetMappingOnToSide());
		mGB1.add(mRemoveNetMappingOnFreeSide, GridBagManager.LEFT.width(2).insetVert(0));
		mGB1.newline();
		mOnePinPerNet = new JCheckBox("Use One Pin On the Fixed Side For Each Net");
		mOnePinPerNet.addActionListener(updateFilter);
		mOnePinPerNet.setSelected(!PortPairOpt.getTreatFromAsIndividuals());
		mOnePinPerNet.setToolTipText("Select only one pin on the Fixed side to represent multi-pin nets");
		mGB1.add(mOnePinPerNet, GridBagManager.LEFT.width(2).insetVert(0));
		mGB1.newline();
		mBaseNetNameText = new JTextField(10);
		mBaseNetNameText.setText("NewNet_");
		mGB1.add("Base Net Name:", mBaseNetNameText, GridBagManager.LEFT);
		mGB1.newline();
		mConnectionCriteria = new JComboBox<>();
		mConnectionCriteria.setRenderer(new CriteriaBoxRenderer());
		// Offers every registered connection criterion in registry order. The selected entry's
		// id() is what both optimize paths send.
		for (CanConnectRegistry.CanConnectFunction ccf : CanConnectRegistry.getRegistry()) {
			mConnectionCriteria.addItem(ccf);
		}
		mGB1.add("Connection Criteria:", mConnectionCriteria, GridBagManager.LEFT);
		mGB1.newline();
		mGB1.addFillY();

		advancedOptionsPanel = new javax.swing.JPanel();
		GridBagManager mGB2 = new GridBagManager(advancedOptionsPanel);
		mGB2.pushFillX();
		mGB2.pushNoFill();

		mGB2.pop();
		mGB2.addFillX();
		mGB2.newline();

		advancedPanel = new javax.swing.JPanel();
		mGB2.push(advancedPanel, GridBagManager.FILLALL_REMAINX);
		mGB2.pushNoFill();
		JLabel label1 = new javax.swing.JLabel("Effort:");
		mGB2.add(label1, GridBagManager.LEFT);
		mTime = new javax.swing.JComboBox<>();
		for (int i = 0; i < Effort.values().length; i++)
			mTime.addItem(Effort.values()[i]);
		mTime.setRenderer(new EffortComboBoxRender());
		mGB2.add(mTime, GridBagManager.FILLX_REMAINX);
		mGB2.pop();
		mGB2.addFillX();
		mGB2.newline();
		mGB2.push(GridBagManager.FILLX_REMAINX);

		// Each goal function gets a 0..100 slider that is stored back on the function. The button
		// handler and CustomProgressBar later read the slider through getSlider().
		for (WeightedGoalFunction f : WeightedGoalRegistry.getRegistry()) {
			JSlider slider = addWeightSlider(mGB2, f.name(), f.toolTip(), f.color());
			slider.setForeground(f.color());
			f.setSlider(slider);
			mGB2.newline();
		}
		mGB2.pop();
		mGB2.addFillX();
		mGB2.newline();
		mGB2.pushFillAllRemainX();
		// The progress bar starts inactive, so until a run begins it paints the goal weight
		// segments instead of progress.
		mProgressBar = new CustomProgressBar();
		mProgressBar.setVisible(true);
		mProgressBar.setStringPainted(true);
		mGB2.add(mProgressBar, GridBagManager.FILLALL);
		mStopButton = new StopButton();
		mGB2.add(mStopButton, GridBagManager.RIGHT.noInsets());
		mStopButton.setEnabled(false);
		mGB2.add(new JLabel());

		mGB2.pop();
		mGB2.newline();

		mGB2.pop();
		mGB2.newline();

		mGB2.addFillY();

		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Standard Options", ICON_STANDARD, standardOptionsPanel, "Performs a Quick Optimization");

		if (useAdvancedTab)
			tabbedPane.addTab("Advanced Options", ICON_ADVANCED, advancedOptionsPanel,
					"Performs a Genetic Optimization");

		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Swaps the optimize button's text and icon and the advanced panel's enablement
				// whenever the selected tab changes.
				if (e.getSource() instanceof JTabbedPane) {
					updateEnablementForStandardChoice();
				}
			}
		});

		l.add(tabbedPane, GridBagManager.FILLX);
		l.newline();

		l.push(GridBagManager.RIGHT_REMAINX);
		mOptimize = new JButton("Standard Optimize", ICON_STANDARD);
		mOptimize.addActionListener(ae -> {
			int curTab = tabbedPane.getSelectedIndex();
			// Stores the tab used for this optimization, so the next dialog opens on the same tab.
			settings.putSetting(CFG_ITEM_LASTUSEDTABIDX, curTab);
			settings.save();
			// Index 1 is the advanced tab, which exists only when useAdvancedTab is true.
			if (curTab == 1) {
				if (!readyToOptimize())
					return;
				mStopButton.setEnabled(true);
				tabbedPane.setSelectedComponent(advancedOptionsPanel);
				mProgressBar.active = true;
				AGeneticOptimizer.removeLoadListers();
				// Replaces any earlier status listeners so that only this dialog's
				// MyUpdateListener receives progress from the new run.
				AGeneticOptimizer.addLoadListener(new MyUpdateListener());
				for (WeightedGoalFunction gf : WeightedGoalRegistry.getRegistry()) {
					// Slider values are scaled to fractions, so 75 becomes a weight of 0.75. Each
					// weight is applied through a script lookup by name, and a name the registry
					// does not find is skipped.
					double weight = ((double) gf.getSlider().getValue()) / 100;
					Cp.exec("wgf = com.velvevik.orbit.automation.WeightedGoalRegistry.getFunction (\"%s\");", gf.name());
					Cp.exec("if (wgf != null) wgf.setWeight(%f)", weight);
				}
				ConnectionManagerDlg.Effort e = (ConnectionManagerDlg.Effort) mTime.getSelectedItem();
				// The script variable gom created here is reused by the later exec calls,
				// including gom.finish() in MyUpdateListener after the run ends.
				Cp.exec("com.velvevik.orbit.automation.connOpt.GeneticConnectionOptimizerManager gom = new com.velvevik.orbit.automation.connOpt.GeneticConnectionOptimizerManager ();");
				Cp.exec("gom.getConnectionsFromPPO();");
				Cp.exec("gom.setEvolveParameters (%d, %d);", e.seconds, e.maxPopulation);
				Cp.exec("gom.setRemoveOriginalConnections (%b);", mRemoveNetMappingOnFreeSide.isSelected());
				CanConnectRegistry.CanConnectFunction ccf1 = (CanConnectRegistry.CanConnectFunction) mConnectionCriteria.getSelectedItem();
				String name = ccf1.id();
				Cp.exec("gom.setConnectionCriteria (\"%s\");", name);
				// gom.evolve() returns the controller thread, which is kept so the stop button can
				// halt the run.
				agoct = (AGeneticOptimizationControllerThread) Cp.exec("gom.evolve();");
			} else {
				agoct = null;
				if (!readyToOptimize())
					return;
				CanConnectRegistry.CanConnectFunction ccf1 = (CanConnectRegistry.CanConnectFunction) mConnectionCriteria.getSelectedItem();
				String name = ccf1.id();
				Cp.exec("com.velvevik.acl.optimizer.PortPairOpt.getActive().setCanConnectFunction(\"%s\")", name);
				Cp.exec("com.velvevik.acl.optimizer.PortPairOpt.getActive().setRemoveNetMappingOnToSide(%b)",
						mRemoveNetMappingOnFreeSide.isSelected());
				Cp.exec("com.velvevik.acl.optimizer.PortPairOpt.getActive().setTreatFromAsIndividuals(%b)",
						!mOnePinPerNet.isSelected());
				Cp.exec("com.velvevik.acl.optimizer.PortPairOpt.getActive().setUseOnlyUsedPortsOnFixedSide(false);");
				Cp.exec("com.velvevik.acl.optimizer.PortPairOpt.getActive().setUseOnlyUnusedPortsOnFreeSide(false);");
				// Devices are swapped unless the net-update radio button is selected. Because the
				// two buttons share a ButtonGroup, that mirrors the Swap Devices choice.
				boolean swapDevices = true;
				if (mSwapNets.isSelected())
					swapDevices = false;
				// Options are set before optimize runs, and connections are created only after it
				// returns, so the new connections reflect these settings.
				Cp.exec("com.velvevik.acl.optimizer.PortPairOpt.getActive().optimize(%b)", swapDevices);
				Cp.exec("UserCommands.createConnections();");
				OrbitIO.getApp().refreshCurrentView(false);

			}
		});
		l.add(mOptimize, GridBagManager.RIGHT);
		JButton close = new JButton("Close");
		l.add(close, GridBagManager.RIGHT);
		l.pop();

		updateEnablementForStandardChoice();

		UIUtil.enableEscCloseDefaultMinSize(this, close, mOptimize);
		pack();
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);
		setVisible(true);
		addWindowListener(mDialogListener);
		// get default selected tab
		int tabIdx = Math.min((Integer) settings.getSetting(CFG_ITEM_LASTUSEDTABIDX, CFG_ITEM_LASTUSEDTABIDX_DFLT),
				tabbedPane.getComponentCount());
		if (tabIdx >= tabbedPane.getComponentCount()) {
			tabIdx = tabbedPane.getComponentCount() - 1;
		}
		tabbedPane.setSelectedIndex(tabIdx);
	}

	public void setTab(int tab) {
		// Only the upper bound is clamped. Values past the last tab select the last tab.
		if (tab >= tabbedPane.getComponentCount())
			tab = tabbedPane.getComponentCount() - 1;
		tabbedPane.setSelectedIndex(tab);
	}

	/**
	 * Checks the active optimizer exists and has both fixed (A) and free (B) ports. On the first
	 * failure it logs the reason and returns false.
	 */
	protected boolean readyToOptimize() {
		if (PortPairOpt.getActive() == null) {
			ALog.logInfo("No Pins have been selected");
			return false;
		}
		if (PortPairOpt.getActive().getAPorts().isEmpty()) {
			ALog.logInfo("No Fixed Pins have been selected");
			return false;
		}
		if (PortPairOpt.getActive().getBPorts().isEmpty()) {
			ALog.logInfo("No Free Pins have been selected");
			return false;
		}
		return true;
	}

	class StopButton extends JLabel {
		public StopButton() {
			super(DBEResources.ICON_STOP);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A disabled label ignores clicks. It also disables itself before stopping, so
					// a second click cannot reach stopEvolution again.
					if (isEnabled()) {
						mStopButton.setEnabled(false);
						agoct.stopEvolution();
					}
				}
			});
		}

	}

	// While idle, paints the goal weights as gradient segments proportional to their slider values
	static class CustomProgressBar extends JProgressBar {

		/**
		 * True from the start of a genetic run until MyUpdateListener reports done. While it is
		 * true the bar paints as a normal progress bar.
		 */
		protected boolean active = false;

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			int w = getWidth();
			int h = getHeight();
			if (active) {
				super.paintComponent(g);
			}
			else {
				// Sums the values of all goal sliders that exist. Functions without a slider are
				// skipped in both loops.
				int total = 0;
				for (WeightedGoalFunction f : WeightedGoalRegistry.getRegistry()) {
					JSlider slider = f.getSlider();
					if (slider == null)
						continue;
					total += slider.getValue();
				}
				// A zero total means every slider reads 0, so each segment below gets zero width
				// and the gray fill remains.
				if (total == 0) {
					g2d.setColor(Color.gray);
					g2d.fillRect(0, 0, w, h);
				}
				int start = 0;
				for (WeightedGoalFunction f : WeightedGoalRegistry.getRegistry()) {
					JSlider slider = f.getSlider();
					if (slider == null)
						continue;
					Color color = f.color();
					// A disabled bar paints every segment as a black-to-white gradient instead of
					// the goal's color.
					if (!isEnabled())
						color = Color.black;
					int v = f.getSlider().getValue();
					// Each segment's width is its share of the total. With sliders at 30 and 10 on
					// a 200-pixel bar, the shares 0.75 and 0.25 give segments of 150 and 50
					// pixels, laid left to right.
					double p = (total == 0) ? v : ((double) v) / total;
					int myW = (int) (p * w);
					GradientPaint gp = new GradientPaint(start, 0, color, start + myW, h, Color.white);
					g2d.setPaint(gp);
					g2d.fillRect(start, 0, myW, h);

					start += myW;
				}
			}
		}

	}

	class MyUpdateListener implements AGeneticOptimizer.GeneticOptimizerStatusListener {
		@Override
		public void stats(int percent, boolean done, String data) {
			// On completion it shows 100 and "Done" and forces the repaint now instead of queuing
			// it. It then clears active, so the bar returns to showing weights.
			if (done) {
				mProgressBar.setValue(100);
				mProgressBar.setString("Done");
				Dimension d = mProgressBar.getSize();
				mProgressBar.paintImmediately(0, 0, d.width, d.height);
				mProgressBar.active = false;
				mStopButton.setEnabled(false);

				OrbitIO.getApp().refreshCurrentView(true);

				// Finishing is deferred to the event queue and runs only if the database still has
				// a design. gom.finish() uses the script variable created when the run started.
				EventQueue.invokeLater(() -> {
					if (Design.getDesign(mDb, false) != null) {
						agoct.getGO().getBestIndividual();
						Cp.exec("gom.finish();");
					}
				});
			} else {
				// While the run continues, the reported percent and message are shown and painted
				// immediately.
				mProgressBar.setValue(percent);
				mProgressBar.setString(data);
				Dimension d = mProgressBar.getSize();
				mProgressBar.paintImmediately(0, 0, d.width, d.height);
			}
		}

	}

	/**
	 * Adds a bold label in the goal's color, with the tooltip, and a 0..100 slider. Each change of
	 * the slider repaints the progress bar's weight segments.
	 */
	protected JSlider addWeightSlider(GridBagManager c, String name, String toolTip, Color color) {
		javax.swing.JSlider slider = new javax.swing.JSlider(0, 100);
		javax.swing.JLabel l = new javax.swing.JLabel(name + ":");
		c.add(l);
		l.setFont(l.getFont().deriveFont(Font.BOLD));
		l.setForeground(color);
		l.setToolTipText(toolTip);
		slider.setMajorTickSpacing(1);
		slider.setPaintTicks(false);
		slider.setPaintLabels(false);
		c.add(slider, GridBagManager.FILLX);
		final javax.swing.JTextField f = new javax.swing.JTextField(3);
		slider.addChangeListener(new SliderIsChanging(slider, f));
		return slider;
	}

	public class SliderIsChanging implements ChangeListener {
		JSlider slider;
		JTextField f;

		public SliderIsChanging(JSlider slider, JTextField f) {
			this.slider = slider;
			this.f = f;
			// The progress bar may not exist yet when the first sliders are built, since they are
			// created before it, so the refresh is skipped then.
			if (mProgressBar != null)
				mProgressBar.updateUI();
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// updateUI makes the idle bar redraw its segments as the slider moves.
			if (mProgressBar != null)
				mProgressBar.updateUI();
			if (slider.getValueIsAdjusting()) {
				return;
			}
		}

	}

	/**
	 * Walks depth first and sets each child's nested components before the child itself. The
	 * container passed in keeps its own state.
	 */
	protected void recurseComponentsAndSetEnable(Container container, boolean e) {
		Component[] cs = container.getComponents();
		for (Component cc : cs) {
			if (cc instanceof Container)
				recurseComponentsAndSetEnable((Container) cc, e);
			cc.setEnabled(e);
		}
	}

	protected void updateEnablementForStandardChoice() {
		// On the advanced tab the effort and weight controls become usable. The stop button is
		// disabled again after the recursive enable, so it only becomes clickable once a run
		// starts.
		if (tabbedPane.getSelectedIndex() == 1) {
			mOptimize.setText("Advanced Optimize");
			mOptimize.setIcon(ICON_ADVANCED);
			recurseComponentsAndSetEnable(advancedPanel, true);
			mStopButton.setEnabled(false);
		} else {
			mOptimize.setText("Standard Optimize");
			mOptimize.setIcon(ICON_STANDARD);
			recurseComponentsAndSetEnable(advancedPanel, false);
		}
	}

	protected WindowListener mDialogListener = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
			super.windowClosing(e);
			// Drops the active optimizer for the current Db when the user closes the window, so
			// its pin selection is not carried over.
			PortPairOpt.clearActive(OrbitIO.getCurDb());
		}

		@Override
		public void windowClosed(WindowEvent e) {
			mPreferredButtonText = "";
			// Removing the entry makes the next showMe build a fresh dialog instead of returning
			// this disposed one.
			dialogMap.remove(getDb());

		}
	};

	public static class CriteriaBoxRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list,
			Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
			CanConnectRegistry.CanConnectFunction ccf = (CanConnectRegistry.CanConnectFunction) value;
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				// Index -1 is the combo's own display cell, so the list tooltip follows only a
				// highlighted entry in the open popup.
				if (-1 < index)
					list.setToolTipText(ccf.toolTip());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setFont(list.getFont());
			setText((value == null) ? "" : ccf.menuName());

			// The icon is set only for a non-null entry. An empty combo cell keeps whatever icon
			// was last rendered.
			if (ccf != null) {
				setIcon(ccf.icon());
			}
			return this;
		}
	}

	public static class EffortComboBoxRender extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list,
			Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				if (-1 < index)
					list.setToolTipText(Effort.values()[index].getToolTip());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setFont(list.getFont());
			setText((value == null) ? "" : value.toString());
			return this;
		}
	}

	public static void createConnections(String baseName, boolean useOnlyFreeSideWithUsedNets,
			boolean useOnlyFixedSideWithUnusedNets, boolean swapDevices) {
		// Works on the active optimizer of the current Db and does nothing when there is none. All
		// four options are set before assign runs.
		PortPairOpt ppo = PortPairOpt.getActive(OrbitIO.getCurDb());
		if (ppo != null) {
			ppo.setUseOnlyUsedPortsOnFixedSide(useOnlyFreeSideWithUsedNets);
			ppo.setUseOnlyUnusedPortsOnFreeSide(useOnlyFixedSideWithUnusedNets);
			ppo.setSwapDevices(swapDevices);
			ppo.setBaseNewNetName(baseName);
			ppo.assign();
		}
	}

	/**
	 * These static entry points forward to the FixedFreePinSelection methods of the same names.
	 */
	public static void retrieveSelectedPathObjectsOnA() {
		FixedFreePinSelection.retrieveSelectedPathObjectsOnA();
	}

	public static void retrieveSelectedPathObjectsOnB() {
		FixedFreePinSelection.retrieveSelectedPathObjectsOnB();
	}

	public static void selectPortOnPersonality(String devicePath, String pinPersonalityKey) {
		FixedFreePinSelection.selectPortOnPersonality(devicePath, pinPersonalityKey);
	}

	public static void selectBondFingerPorts(String dPathString) {
		FixedFreePinSelection.selectBondFingerPorts(dPathString);
	}

	@Deprecated
	public static void selectPortsOnFloorplan(String floorPlanKey) {
		FixedFreePinSelection.selectPortsOnFloorplan(floorPlanKey);
	}

}
