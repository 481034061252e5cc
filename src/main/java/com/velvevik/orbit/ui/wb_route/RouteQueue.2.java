package com.velvevik.orbit.ui.wb_route;
import com.velvevik.acl.ABoolean;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.RegexFilterField;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.router.RouterConnectionOptimizer;
import com.velvevik.orbit.automation.router.SingleLayerRouter;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.tools.dbexplorer.DBEResources;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This class is the actual RouteQueue. Each row displays a request to
 * connect two pads.
 */
public class RouteQueue extends JPanel {
	static public enum DisplayOrder {
		RouteOrder, NetNameAscending, NetNameDescending, CompletionStatusAscending, CompletionStatusDescending, RuleNameAscending, RuleNameDescending, SeqOrder, SeqOrderAscending
	};

	/**
	 * Shared by all queues. The lookup is by Personality identity, not key string.
	 */
	static protected WeakHashMap<Personality, RoutePersonalizer> mPersonality2Personalizer = new WeakHashMap<Personality, RoutePersonalizer>();

	protected JTable mRouteQueueTable;

	protected JCheckBox mShowMeMode;
	protected JCheckBox mZoomToAllCB;
	protected JButton mSwapTo;
	protected JButton mSwapFrom;
	protected JButton mAddSelectedTo;
	protected JButton mRemoveSelectedTo;
	protected JButton mHighlightSelected;
	protected JButton mOptimize;
	protected JButton mRoute;
	protected JCheckBox mDissallowNetSwapping;
	protected JComboBox<PinTemplate.Type> mSelectPinFilter;
	protected JCheckBox mRemoveViasWhenDeletingWires;
	protected JButton mSeqUpButton;
	protected JButton mSeqDnButton;
	protected JButton mSeqRtButton;
	protected JButton mSeqLtButton;
	protected JButton mFat;
	protected JButton mSkinny;
	protected JButton mWarp;
	protected JLabel mMatchedLabel;
	protected JLabel mStatus;
	protected RegexFilterField mFilterField;

	public RouteQueueModel mRouteQueueModel;
	public static RouteQueue theRouteQueue;
	protected RouteQueueOverlay rqo;
	
	protected TableCellRenderer tcr;


	///////////////////////////////////////
	// Column Defines. Order matters //////
	///////////////////////////////////////
	protected int routeStatusColumn = 0;
	protected int ignoreRouteColumn = 1;
	protected int netNameColumn = 2;
	protected int fromPadNameColumn = 3;
	protected int toPadNameColumn = 4;
	protected int lengthNameColumn = 5;
	protected int hintThreatenColumn = 6;
	protected int ruleNameColumn = 7;
	
	protected String COLNET = "Net";
	protected String COLFROMPAD = "From Pad";
	protected String COLTOPAD = "To Pad";

	protected Font stdFont;
	protected DisplayOrder displayOrder = DisplayOrder.NetNameAscending;

	protected RouterConnectionOptimizer.LoadListener mOptimizerListener;
	protected SingleLayerRouter.LoadListener mRouteProgressListener;
	/**
	 * Static, so the zoom choice is shared by every queue.
	 */
	protected static boolean mZoomToAllStatus = false;
	protected boolean mSimple;
	protected boolean mIsFixed;
	static boolean showSubstrateNetName = true;

	/**
	 * Listens to the table's selection model. Re-entrant changes are skipped
	 * while an update is pending; the update itself runs later on the event
	 * queue and clears the flag when done.
	 */
	public class RouteQueueSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// While an update is queued, further events are dropped. The queued task reads the
			// selection as it stands when it runs, so the latest state is still handled.
			if (selectionChanging) {
				return;
			}
			selectionChanging = true;
			EventQueue.invokeLater(() -> {
				activateProperArrows();
				rebuildPrimSecondList();
				updateSelectionChangedStatus();
				// Cleared only after the three updates. Any selection change they cause returns
				// early above instead of queueing another update.
				selectionChanging = false;
			});
		}
	}

	protected static LinkedList<String> mPerStrList = new LinkedList<>();

	public static final Icon ICON_ARROW_UP = DBEResources.ICON_ARROW_UP;
	public static final Icon ICON_ARROW_DN = DBEResources.ICON_ARROW_DN;
	public static final Icon ICON_ARROW_RT = DBEResources.ICON_ARROW_RT;
	public static final Icon ICON_ARROW_LT = DBEResources.ICON_ARROW_LT;

	protected ActionListener mReRouteAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			reroute();
		}
	};

	protected ActionListener mSwapToPinAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			swapToPins();
		}
	};

	protected ActionListener mSwapIOAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			swapFromPins();
		}
	};

	protected ActionListener fatListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			fatProcess();
		}
	};

	protected ActionListener skinnyListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			skinnyProcess();
		}
	};

	protected ActionListener mShowMeChanged = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			showMeChanged();
		}
	};

	public RouteQueue(final List<String> pKeyStrList, final boolean isFixedSide) {
		// mPerStrList is static, so each new queue replaces the list for every instance, and the
		// plugin router actions read whichever list was set last. An empty list makes getFirst
		// throw NoSuchElementException.
		mPerStrList = new LinkedList<>(pKeyStrList);
		mIsFixed = isFixedSide;
		final Personality firstPers = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, mPerStrList.getFirst());

		// Any personality type other than RDL uses the simple layout, which starts in SeqOrder
		// instead of NetNameAscending.
		mSimple = !firstPers.getType().equals(Personality.Type.RDL);
		if (mSimple) {
			displayOrder = DisplayOrder.SeqOrder;
		}

		// showSubstrateNetName is static. When it is false, every queue built prefixes its net
		// column with "Topmost ".
		if (!showSubstrateNetName) {
			COLNET = "Topmost " + COLNET;
		}
		for (String s : pKeyStrList) {
			final Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
			// Every personality in the list needs an entry in mPersonality2Personalizer before
			// construction, or get returns null here. Entries are weakly keyed and drop out once
			// their Personality is no longer strongly reachable.
			final String fromName = mPersonality2Personalizer.get(per).getColumnFromName();
			final String toName = mPersonality2Personalizer.get(per).getColumnToName();
			// Adds each distinct side name once. For example, "From Pad" with "Bump" becomes "From
			// Pad/Bump". The check matches substrings, so a name already contained in the label
			// (such as "Pad") is never added.
			if (!COLFROMPAD.contains(fromName)) {
				COLFROMPAD = COLFROMPAD + "/" + fromName;
			}
			if (!COLTOPAD.contains(toName)) {
				COLTOPAD = COLTOPAD + "/" + toName;
			}
		}
		// If the label started out empty, the first append leaves a leading "/". This strips it.
		if (COLFROMPAD.startsWith("/")) {
			COLFROMPAD = COLFROMPAD.replaceFirst("/", "");
		}
		if (COLTOPAD.startsWith("/")) {
			COLTOPAD = COLTOPAD.replaceFirst("/", "");
		}
		// Runs only after COLNET, COLFROMPAD and COLTOPAD have their final text.
		defineColumns();

		mRouteQueueModel = new RouteQueueModel(pKeyStrList);

		GridBagManager layout = new GridBagManager(this);
		GridBagConstraints gridFillCS = new GridBagConstraints();
		gridFillCS.fill = GridBagConstraints.HORIZONTAL;
		gridFillCS.insets = new Insets(2, 4, 2, 4);

		mShowMeMode = new JCheckBox("Highlight Mode");

		stdFont = mShowMeMode.getFont();
		if (!mSimple) {
			String label = mPersonality2Personalizer.get(firstPers).getFromPinTypeName() + "/" + mPersonality2Personalizer.get(firstPers).getToPinTypeName() + " Highlight";
			layout.pushFillX(label);
			layout.add(mShowMeMode);

			// The null entry stands for both pin types, and the renderer shows it as "Both".
			PinTemplate.Type[] pinTypes = new PinTemplate.Type[] { mPersonality2Personalizer.get(firstPers).getToPinType(), mPersonality2Personalizer.get(firstPers).getFromPinType(), null };
			mSelectPinFilter = (JComboBox<PinTemplate.Type>) layout.add(new JComboBox<PinTemplate.Type>(pinTypes));
			mSelectPinFilter.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int idx, boolean isSelected, boolean hasFocus) {
					super.getListCellRendererComponent(list, value, idx, isSelected, hasFocus);
					if (value == null) {
						setText("Both");
						setIcon(null);
					} else if (value == mPersonality2Personalizer.get(firstPers).getToPinType()) {
						setText(mPersonality2Personalizer.get(firstPers).getToPinTypeName());
						setIcon(mPersonality2Personalizer.get(firstPers).toPadIcon());
					} else if (value == mPersonality2Personalizer.get(firstPers).getFromPinType()) {
						setText(mPersonality2Personalizer.get(firstPers).getFromPinTypeName());
						setIcon(mPersonality2Personalizer.get(firstPers).fromPadIcon());
					}
					return this;
				}
			});
			// Changing the filter and toggling highlight mode run the same handler.
			mSelectPinFilter.addActionListener(mShowMeChanged);
			mShowMeMode.addActionListener(mShowMeChanged);

			layout.newline();
			mAddSelectedTo = new JButton("Add Highlighted");
			layout.add(mAddSelectedTo, gridFillCS);
			mAddSelectedTo.addActionListener(mAddSelectedPorts);
			mRemoveSelectedTo = new JButton("Remove Highlighted");
			layout.add(mRemoveSelectedTo, gridFillCS);
			mRemoveSelectedTo.addActionListener(mRemoveSelectedPorts);

			layout.newline();
			mHighlightSelected = new JButton("Highlight Selected " + mPersonality2Personalizer.get(firstPers).getFromPinTypeName() + " or " + mPersonality2Personalizer.get(firstPers).getToPinTypeName());
			layout.add(mHighlightSelected, gridFillCS, 2);
			mHighlightSelected.addActionListener(mHighligthSelectedAction);

			layout.addFillX();
			layout.popNl();

			layout.pushFillX("Assign " + mPersonality2Personalizer.get(firstPers).getColumnFromName() + " to " + mPersonality2Personalizer.get(firstPers).getColumnToName());
			layout.newline();
			mOptimize = new JButton("Optimize " + mPersonality2Personalizer.get(firstPers).getColumnToName() + " Assignments");
			layout.add(mOptimize);
			mOptimize.addActionListener(mOptimizeAction);
			layout.newline();

			mDissallowNetSwapping = new JCheckBox("Don't Allow Changing Nets On " + mPersonality2Personalizer.get(firstPers).getColumnToName());
			mDissallowNetSwapping.setToolTipText("Useful in a fixed netlist scenario, for multiple power " + mPersonality2Personalizer.get(firstPers).getColumnToName().toLowerCase());
			layout.add(mDissallowNetSwapping);

			layout.addFillX();
			layout.popNl();
		}

		layout.pushFillX("Route");
		mRoute = new JButton("Feasibility Route");
		layout.add(mRoute, GridBagManager.FILLX);
		mRoute.addActionListener(mReRouteAction);

		JButton mUnRoute = new JButton(mUnRouteAction);
		layout.add(mUnRoute, GridBagManager.FILLX);

		if (!mSimple) {
			JButton mResort = new JButton(mResortAction);
			layout.add(mResort, GridBagManager.LEFT);
		}

		layout.addFillX();

		// One button per registered plugin router, in key order since the map is a TreeMap. The
		// key is the button text and the value is the command. With no entries, no row is added.
		if (!mPluginRouter.isEmpty()) {
			layout.newline();
			for (Map.Entry<String, String> e : mPluginRouter.entrySet()) {
				layout.add(new JButton(new ActionPluginRouter(e.getKey(), e.getValue())), GridBagManager.FILLX);
			}
		}

		layout.pop();
		layout.newline();

		layout.pushFillX("Constraints");
		JButton editConstraints = new JButton(mEditConstraints);
		layout.add(editConstraints, GridBagManager.LEFT);
		JButton createRule = new JButton(mCreateRule);
		layout.add(createRule, GridBagManager.LEFT);

		layout.addFillX();
		layout.pop();
		layout.newline();

		if (!mSimple) {
			layout.pushFillX("Options");
			mRemoveViasWhenDeletingWires = new JCheckBox("Remove Vias when deleting wires");
			mRemoveViasWhenDeletingWires.setToolTipText("If selected, associated vias will be removed when deleting wires");

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 0.1;
			layout.add(mRemoveViasWhenDeletingWires, gbc, 3);
			layout.pop();
			layout.newline();
		}

		if (!mSimple) {
			layout.pushFillX("Operate - Schedule Connection");
			mSwapFrom = new JButton("Swap " + mPersonality2Personalizer.get(firstPers).getColumnFromName());
			layout.add(mSwapFrom);
			mSwapFrom.addActionListener(mSwapIOAction);

			mSwapTo = new JButton("Swap " + mPersonality2Personalizer.get(firstPers).getColumnToName());
			layout.add(mSwapTo);
			mSwapTo.addActionListener(mSwapToPinAction);

			layout.add("Find Net:");
			mFilterField = (RegexFilterField) layout.add(new RegexFilterField(mFilterListener), GridBagManager.FILLX.noInsets());

			mMatchedLabel = new JLabel("");
			layout.add(mMatchedLabel);

			layout.pop();
			layout.newline();
		} else {
			layout.pushFillX("Operate - Schedule Connection");
			GridBagConstraints gbc = (GridBagConstraints) gridFillCS.clone();
			gbc.anchor = GridBagConstraints.WEST;
			layout.add(new JLabel("Breakout width:"), gbc);
			mFat = new JButton("+");
			mSkinny = new JButton("-");

			mFat.addActionListener(fatListener);
			mSkinny.addActionListener(skinnyListener);

			UIUtil.makeSmallButton(mFat);
			UIUtil.makeSmallButton(mSkinny);

			layout.add(mFat, gridFillCS);
			layout.add(mSkinny, gridFillCS);
			layout.newline();

			mSeqLtButton = new JButton(ICON_ARROW_LT);
			mSeqUpButton = new JButton(ICON_ARROW_UP);
			mSeqRtButton = new JButton(ICON_ARROW_RT);
			mSeqDnButton = new JButton(ICON_ARROW_DN);

			UIUtil.makeSmallButton(mSeqLtButton);
			UIUtil.makeSmallButton(mSeqUpButton);
			UIUtil.makeSmallButton(mSeqRtButton);
			UIUtil.makeSmallButton(mSeqDnButton);

			layout.add(new JLabel("Move connections:"), gbc);
			layout.add(mSeqLtButton, GridBagManager.LEFT);
			layout.add(mSeqUpButton, GridBagManager.LEFT);
			layout.add(mSeqRtButton, GridBagManager.LEFT);
			layout.add(mSeqDnButton, GridBagManager.LEFT);
			layout.addFillX();
			layout.newline();
			layout.popNl();

			layout.pushNoFill();
			String warpString = isFixedSide ? "Jump to Free Side" : "Jump to Fixed Side";
			mWarp = new JButton(warpString);
			layout.add(mWarp);
			mWarp.addActionListener(mWarpAction);

			// The checkbox starts from the static mZoomToAllStatus, so the last choice carries
			// over to the next queue.
			mZoomToAllCB = new JCheckBox("Zoom To", mZoomToAllStatus);
			mZoomToAllCB.addActionListener(e -> {
				if (mZoomToAllCB.isSelected()) {
					zoomToRouteRegion();
				}
				// Recorded after any zoom. Unchecking only records the state and does not zoom.
				mZoomToAllStatus = mZoomToAllCB.isSelected();
			});
			layout.add(mZoomToAllCB);

			layout.newline();
			layout.popNl();
		}

		mRouteQueueTable = new JTable();

		JTableHeader jth = mRouteQueueTable.getTableHeader();
		tcr = jth.getDefaultRenderer();

		FontMetrics metrics = getFontMetrics(getFont());
		// Widths are measured in 'm' widths of the panel font. With a 10 px 'm', the viewport is
		// 160 x 200 px and the net column prefers 200 px.
		int columnWidth = metrics.charWidth('m');

		int desireWidth = 16;
		int desiredHeight = 200;

		mRouteQueueTable.setPreferredScrollableViewportSize(new Dimension(desireWidth * columnWidth, desiredHeight));

		mRouteQueueTable.setFillsViewportHeight(true);
		mRouteQueueTable.setRowSelectionAllowed(false);

		mRouteQueueTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		mRouteQueueTable.setModel(mRouteQueueModel);
		mRouteQueueTable.addMouseListener(new TableButtonMouseListener(mRouteQueueTable));

		HeaderPopupListener headerListener = new HeaderPopupListener();
		mRouteQueueTable.getTableHeader().addMouseListener(headerListener);

		mRouteQueueTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mRouteQueueTable.getSelectionModel().addListSelectionListener(new RouteQueueSelectionListener());

		ColumnHeaderRender chr = new ColumnHeaderRender();
		TableColumn col = mRouteQueueTable.getColumnModel().getColumn(routeStatusColumn);
		// The status and ignore columns are fixed at two 'm' widths and cannot be resized.
		col.setPreferredWidth(2 * columnWidth);
		col.setMaxWidth(2 * columnWidth);
		// The identifier is the column's index, boxed as an Integer, not its header text.
		col.setIdentifier(routeStatusColumn);
		col.setResizable(false);
		col.setHeaderRenderer(chr);

		col = mRouteQueueTable.getColumnModel().getColumn(ignoreRouteColumn);
		col.setPreferredWidth(2 * columnWidth);
		col.setMaxWidth(2 * columnWidth);
		col.setIdentifier(ignoreRouteColumn);
		col.setResizable(false);
		col.setHeaderRenderer(chr);

		col = mRouteQueueTable.getColumnModel().getColumn(netNameColumn);
		col.setPreferredWidth(20 * columnWidth);
		col.setIdentifier(netNameColumn);
		col.setHeaderRenderer(chr);

		col = mRouteQueueTable.getColumnModel().getColumn(fromPadNameColumn);
		col.setPreferredWidth(8 * columnWidth);
		col.setIdentifier(fromPadNameColumn);
		col.setHeaderRenderer(chr);

		// In simple mode the to-pad and length columns are left unconfigured. The rule and hint
		// columns below are still looked up by index, so the model must expose at least eight
		// columns in both modes.
		if (!mSimple) {
			col = mRouteQueueTable.getColumnModel().getColumn(toPadNameColumn);
			col.setPreferredWidth(8 * columnWidth);
			col.setIdentifier(toPadNameColumn);
			col.setHeaderRenderer(chr);

			col = mRouteQueueTable.getColumnModel().getColumn(lengthNameColumn);
			col.setIdentifier(lengthNameColumn);
			col.setHeaderRenderer(chr);
		}
		
		col = mRouteQueueTable.getColumnModel().getColumn(ruleNameColumn);
		col.setIdentifier(ruleNameColumn);
		col.setHeaderRenderer(chr);
		
		col = mRouteQueueTable.getColumnModel().getColumn(hintThreatenColumn);
		col.setIdentifier(hintThreatenColumn);
		col.setHeaderRenderer(chr);

		// Set up default renderers
		mRouteQueueTable.setDefaultRenderer(Object.class, new RouteQueueCellRenderer());

		mRouteQueueTable.setRowSelectionAllowed(true);
		mRouteQueueTable.setColumnSelectionAllowed(false);

		// Create the scroll pane and add the table to it.
		JScrollPane scrollPane = new JScrollPane(mRouteQueueTable);

		// Add the scroll pane to this panel.
		layout.add(scrollPane, GridBagManager.FILLALL);
		layout.newline();
		mStatus = new JLabel("Status");
		// The status line uses the checkbox font, 4 points smaller.
		mStatus.setFont(stdFont.deriveFont(stdFont.getSize() - 4.0f));
		layout.add(mStatus);

		// Set before the scripted call below, so code that reaches the queue through this static
		// field sees this instance. Only the most recently built queue is held.
		theRouteQueue = this;

		Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.buildTableFromSchedConnForRouteQ();", new Object[0]);

		updateUI();
		// Minimum size is pinned to the preferred size computed after the UI update.
		setMinimumSize(getPreferredSize());

		// The current view must be a DesignView2D, or this cast throws ClassCastException.
		DesignView2D view = (DesignView2D) (OrbitIO.getCurView());
		rqo = new RouteQueueOverlay();
		view.addOverlay(rqo);

		updateSelectionChangedStatus();
		updateSchedList();
		updateStatus();
		createKeyBindings();

		RouterConnectionOptimizer.addLoadListener(mOptimizerListener = new RouterConnectionOptimizer.LoadListener() {
			@Override
			public void stats(int percent, boolean done, String data) {
				// mOptimize is created only when mSimple is false. This listener is registered in
				// both modes, so it must tolerate null.
				if (mOptimize == null) {
					return;
				}
				if (done) {
					mOptimize.setFont(stdFont.deriveFont((float) stdFont.getSize()));
					mOptimize.setText("Create Connections");
				} else {
					mOptimize.setFont(stdFont.deriveFont(stdFont.getSize() - 4.0f));
					mOptimize.setText(data);
				}

				Dimension d = mOptimize.getSize();
				// Repaints at once instead of queueing a repaint, so the progress text appears
				// even while the event queue is not being serviced.
				mOptimize.paintImmediately(0, 0, d.width, d.height);
			}
		});

		mRouteProgressListener = new SingleLayerRouter.LoadListener() {
			@Override
			public void stats(int percent, boolean done, String data) {
				// mRoute is created in both layouts, so no null check is needed.
				if (done) {
					mRoute.setText("Feasibility Re-route");
				} else {
					mRoute.setText(percent + "% Complete ");
				}

				Dimension d = mRoute.getSize();
				mRoute.paintImmediately(0, 0, d.width, d.height);
			}
		};
		SingleLayerRouter.addLoadListener(mRouteProgressListener);

		// Applies the carried-over zoom choice once everything, including the overlay, is set up.
		if (mZoomToAllStatus) {
			zoomToRouteRegion();
		}
	}

	private class ActionPluginRouter extends AbstractAction {
		protected String cmd;

		public ActionPluginRouter(final String name, final String cmd) {
			super(name);
			this.cmd = cmd;
		}

		/**
		 * Order matters. The selection is cleared first, then every scheduled connection of every
		 * listed personality is selected, and only then is the plugin command run, so the command
		 * sees exactly those connections selected.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			final Db db = OrbitIO.getCurDb();
			Cp.exec("OrbitIO.getCurDesign().getCurSelection().clear();", new Object[0]);
			for (String pKeyStr : mPerStrList) {
				Personality p = (Personality) db.getByKeyStr(Personality.class, pKeyStr);
				for (SchedConn sc : p.getSchedConns()) {
					Cp.exec("OrbitIO.getCurDesign().getCurSelection().setSelected(\"%s\", \"%s\", %s);", sc.getDbClass().getName(), sc.getKeyStr(), ABoolean.toString(true));
				}
			}
			Cp.exec(cmd, new Object[0]);
		}
	}

	/**
	 * Shared by all queues and read only when a queue is built, so routers added later appear only
	 * in queues built afterwards.
	 */
	private static Map<String, String> mPluginRouter = new TreeMap<>();

}
