/*
 * Offers bundle rake-pattern choices in three forms: a lazily built shared preferences panel, a
 * per-bundle edit dialog, and popup menus for an InteractiveBundleCreator. The panel's static
 * button groups feed derivePattern, which turns the current selections into a
 * BundleRakeFactory.rake command run through Cp.exec. The dialog keeps its own groups and issues
 * the same command from Apply. deriveBestPattern needs no user choice: it searches pattern pairs
 * by crossing count. The dialog snapshots the bundle when it is built so Reset can rebuild it, and
 * each rake run is bracketed by switching the bundle monitor off and back on.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.APair;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.BundleRakeUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.BundleUI;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class BundleRakeUI {
	final static String DEFAULT_PATTERN = "Default";
	/**
	 * The first entry is the default pattern string, so index 0 stands for the default alignment;
	 * deriveBestPattern uses that index.
	 */
	final static String[] ALIGNMENT = {DEFAULT_PATTERN, "Path Center", "Rake Center"};
	/**
	 * Built once by createBundleRakePanel and returned on every later call, so the static groups
	 * below belong to this single panel.
	 */
	private static JPanel mPreferencePanel = null;
	
	/**
	 * Assigned only while the panel is built; derivePattern reads them, so they stay null until
	 * createBundleRakePanel has run once.
	 */
	protected static ButtonGroup mPatternBtnGroup;
	protected static ButtonGroup mAlignGroup;
	protected static JCheckBox mMinRakeWidth;
	
	/**
	 * Lays out three labelled sections (pattern, alignment, modifier) with the first button of
	 * each group selected. Later calls return the existing panel untouched, so the user's
	 * selections persist between uses.
	 */
	public static JPanel createBundleRakePanel(JDialog owner){
		if(mPreferencePanel != null) {
			return mPreferencePanel;
		}
		mPreferencePanel = new JPanel();
		GridBagManager GB = new GridBagManager(mPreferencePanel);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1; gbc.weighty = 1;
		GridBagConstraints gridFillCS = new GridBagConstraints();
		gridFillCS.fill = GridBagConstraints.HORIZONTAL ;
		gridFillCS.insets = new Insets(2,4,2,4);
		GridBagConstraints gridFillCS2 = (GridBagConstraints) gridFillCS.clone();
		gridFillCS2.gridwidth = 2;
		GridBagConstraints gridLeft = new GridBagConstraints();
		gridLeft.anchor = GridBagConstraints.WEST;
		gridLeft.fill = GridBagConstraints.BOTH;
		gridLeft.weightx = 0.1;
		
		GB.push(gbc);
		ArrayList<String> pattern = new ArrayList<>();
		pattern.add(DEFAULT_PATTERN);
		// The Default entry is prepended, so the pattern group holds one more button than
		// RAKE_PATTERN has entries.
		pattern.addAll(Arrays.asList(BundleRakeFactory.RAKE_PATTERN));
		GB.pushFillX("Rake Pattern");
		mPatternBtnGroup = new ButtonGroup();
		// The wrap interval is pattern.size() / row in integer division. For example, 7 entries
		// give 3, so lines break after the 3rd and 6th buttons and the 7th lands on a third line.
		int row = 2;
		for(int i =0; i< pattern.size(); i++) {
			String text = pattern.get(i);
			JRadioButton btn = new JRadioButton(text);
			btn.setActionCommand(text);
			GB.add(btn, gridLeft);
			// lay the pattern buttons out in two rows
			if ( (i+1) % (  pattern.size() / row  )  == 0) GB.newline();
			mPatternBtnGroup.add(btn);
		}
		// Selecting the first element makes Default the initial choice, so the selection scans in
		// derivePattern find a selected button even if the panel was never shown.
		mPatternBtnGroup.getElements().nextElement().setSelected(true);
		GB.popNl();
		
		GB.pushFillX("Alignment");
		mAlignGroup = new ButtonGroup();
		for(String text : ALIGNMENT) {
			JRadioButton btn = new JRadioButton(text);
			btn.setActionCommand(text);
			GB.addNl(btn,gridLeft);
			mAlignGroup.add(btn);			
		}
		mAlignGroup.getElements().nextElement().setSelected(true);
		GB.popNl();
		
		GB.pushFillX("Modifier");
		mMinRakeWidth = new JCheckBox("Minimum Rake Width");
		GB.add(mMinRakeWidth, gridLeft);
		GB.popNl();
		GB.add(new JLabel("<html><i>Only support for auto-bundle</i></html>"));
		return mPreferencePanel;
	}
	
	/**
	 * Rakes the bundle with every ordered pair of patterns and keeps the pair with the fewest
	 * fixed-end crossings, using free-end crossings as the tie breaker. With n patterns this runs
	 * 2·n² rake calls, then applies the winner.
	 */
	public static void deriveBestPattern(Db db, String bundleKeyStr) {
		Bundle bundle = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);
		String[] patterns = BundleRakeFactory.RAKE_PATTERN;
		// Every trial uses the default alignment, and minimum rake width is passed as false
		// throughout.
		String alignment = ALIGNMENT[0];
		String patternFixed = patterns[0];
		String patternFree = patterns[0];
		createBundleRakePanel(null);
		
		OrbitIO.getBundleMonitor().setActive(false);
		
		// try every fixed/free pattern combination and keep the one with the fewest crossings
		int minFixCrosses = Integer.MAX_VALUE;
		int minFreeCrosses = Integer.MAX_VALUE;
		for (int i = 0; i < patterns.length; i++) {
			for (int j = 0; j < patterns.length; j++) {
				// In each trial the free end is raked before the fixed end, and crossings are
				// counted only once both ends are in place.
				BundleRakeFactory.rake(db, bundleKeyStr, false, patterns[j], false, alignment);
				BundleRakeFactory.rake(db, bundleKeyStr, true, patterns[i], false, alignment);
				int fixedCross = bundle.crosses(true);
				int freeCross = bundle.crosses(false);
				// The comparison is lexicographic: (1 fixed, 9 free) beats (2, 0), and (2, 3)
				// beats (2, 5). Strict comparisons keep the earliest pair when two pairs tie
				// exactly.
				if (fixedCross < minFixCrosses || (fixedCross == minFixCrosses &&  freeCross < minFreeCrosses)  ) {
					minFixCrosses = fixedCross;
					minFreeCrosses = freeCross;
					patternFixed = patterns[i];
					patternFree = patterns[j];
				}
			}
		}
		
		// The loop leaves the last tried pair applied, so the winning pair is raked again, with
		// the free end first as in the trials.
		BundleRakeFactory.rake(db, bundleKeyStr, false, patternFree, false, alignment);
		BundleRakeFactory.rake(db, bundleKeyStr, true, patternFixed, false, alignment);
		
		OrbitIO.getBundleMonitor().setActive(true);
	}

	/**
	 * Reads the pattern and alignment currently selected on the shared panel. If several were
	 * selected, the last one found would win, but each ButtonGroup allows only one selection.
	 */
	public static void derivePattern(String bundleKeyStr, boolean isFixedSide) {
		String pattern = null;
		String alignment = null;
		createBundleRakePanel(null);
		
		Enumeration<AbstractButton> btns = mPatternBtnGroup.getElements();
		while (btns.hasMoreElements()) {
			AbstractButton btn = btns.nextElement();
			if (btn.isSelected()) {
				pattern = btn.getActionCommand();
			}
		}
		 
		btns = mAlignGroup.getElements();
		while (btns.hasMoreElements()) {
			AbstractButton btn = btns.nextElement();
			if (btn.isSelected()) {
				alignment = btn.getActionCommand();
			}
		}
		
		OrbitIO.getBundleMonitor().setActive(false);
		// Placeholders are filled in order: key, side, pattern, minimum width, alignment. The
		// strings are wrapped in quotes and the booleans are inserted as true or false. A Default
		// pattern is passed through unchanged.
		Cp.exec("com.velvevik.orbit.automation.router.BundleRakeFactory.rake(OrbitIO.getCurDb(), \"%s\", %b, \"%s\", %b, \"%s\")", 
				new Object[] {bundleKeyStr, isFixedSide,  pattern, mMinRakeWidth.isSelected(), alignment });
		OrbitIO.getBundleMonitor().setActive(true);
	}
	
	/**
	 * Holds the most recently created rake dialog; createDialog closes it before replacing it, so
	 * at most one stays open through this path.
	 */
	static BundleRakeDlg mLastDialog = null;
	public static void decideRake(Db db, String bundleKeyStr) {
		Bundle bundle = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);
		// The dialog is built against the main window and shown immediately; its constructor takes
		// the backup.
		BundleRakeDlg dlg = BundleRakeDlg.createDialog(db, OrbitIO.getMainWindow(), bundle);
		dlg.setVisible(true);
	}
	
	public static class BundleRakeDlg extends DbDialog{
		protected Bundle mBundle;
		
		/**
		 * These fields hold a snapshot taken by backup. Zoom actions and recoverRake read them, so
		 * they describe the state from construction or from the last Reset, not from the last
		 * Apply.
		 */
		protected ArrayList<APoint2D> mBakFixedEndRake;
		protected ArrayList<APoint2D> mBakFreeEndRake;
		protected ArrayList<InteractiveBundleCreator.PreSchedConn> mBakSchedConn;
		protected APath mBakPath;
		protected List<Layer> mBakLayers;
		
		protected ButtonGroup mPatternBtnGroup;
		protected ButtonGroup mEndBtnGroup;
		protected ButtonGroup mAlignGroup;
		protected JCheckBox mMinRakeWidth;
		
		protected JCheckBox mZoomTo;
	
		public static BundleRakeDlg createDialog(Db db, Component owner, Bundle bundle){
			if (mLastDialog != null) {
				UIUtil.closeWindow(mLastDialog);
			}
			mLastDialog = new BundleRakeDlg(db, owner, bundle);
			return mLastDialog;
		}
		
		/**
		 * Copies both end rake patterns, the layers and the path. Each scheduled connection is
		 * rebuilt as a PreSchedConn from its two DPP ends and the bundle's template, which is the
		 * form recoverRake hands back to InteractiveBundleCreator.
		 */
		public void backup(Bundle bundle) {
			mBakFixedEndRake = bundle.getRakePattern(true);
			mBakFreeEndRake = bundle.getRakePattern(false);
			mBakSchedConn = new ArrayList<>();
			for (SchedConn sc : bundle.getSchedConn()) {
				InteractiveBundleCreator.PreSchedConn psc = new InteractiveBundleCreator.PreSchedConn(sc.getDPPA(), sc.getDPPB(), bundle.getTemplate());
				mBakSchedConn.add(psc);
			}
			mBakLayers = bundle.getLayers();
			mBakPath = bundle.getPath();
		}		
		public BundleRakeDlg(Db db, Component owner, Bundle bundle) {
			super(db, owner);
			// The backup is taken before any widget is built, so the zoom and Reset actions always
			// have snapshot data to use.
			backup(bundle);
			
			mBundle = bundle;
			setTitle( String.format("Edit Rake Pattern (%s)", bundle.getName() ));
			GridBagManager l = new GridBagManager(getContentPane());
			
			GridBagConstraints gridFillCS = new GridBagConstraints();
			gridFillCS.fill = GridBagConstraints.HORIZONTAL ;
			gridFillCS.insets = new Insets(2,4,2,4);
			GridBagConstraints gridFillCS2 = (GridBagConstraints) gridFillCS.clone();
			gridFillCS2.gridwidth = 2;
			GridBagConstraints gridLeft = new GridBagConstraints();
			gridLeft.anchor = GridBagConstraints.WEST;
			gridLeft.fill = GridBagConstraints.BOTH;
			gridLeft.weightx = 0.1;
			
			final String[] ends = {"Fixed", "Free"};
			l.pushNoFill("End");
			mEndBtnGroup = new ButtonGroup();
			for(String text : ends) {
				JRadioButton btn = new JRadioButton(text);
				btn.setActionCommand(text);
				btn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String actionCmd = e.getActionCommand();
						// A click on an end button zooms only while Zoom To is checked. mZoomTo is
						// assigned later in this constructor, but always before a click can
						// arrive.
						if (!mZoomTo.isSelected() ) {
							return;
						}
						if (actionCmd.equals("Fixed")) {
							// The zoom target is the backed-up point list, not the bundle's
							// current rake.
							BundleUI.ActionZoomBundle.zoomTo(bundle, mBakFixedEndRake);
						} else if (actionCmd.equals("Free")) {
							BundleUI.ActionZoomBundle.zoomTo(bundle, mBakFreeEndRake);
						}
					}
				});
				l.add(btn);
				mEndBtnGroup.add(btn);			
			}
			mEndBtnGroup.getElements().nextElement().setSelected(true);
			l.pop();
			
			
			mZoomTo = new JCheckBox("Zoom To");
			// Checking the box zooms straight to the selected end; unchecking it does nothing.
			mZoomTo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!mZoomTo.isSelected() ) {
						return;
					}
					String end = getSelectedEnd();
					if (end.equals("Fixed")) {
						BundleUI.ActionZoomBundle.zoomTo(bundle, mBakFixedEndRake);
					} else if (end.equals("Free")) {
						BundleUI.ActionZoomBundle.zoomTo(bundle, mBakFreeEndRake);
					}
				}
			});
			l.add(mZoomTo);
			l.newline();
			
		
			ArrayList<String> pattern = new ArrayList<>();
			pattern.add(DEFAULT_PATTERN);
			pattern.addAll(Arrays.asList(BundleRakeFactory.RAKE_PATTERN));
			// Pushing gridFillCS2 makes the pattern section span two grid columns. Buttons wrap by
			// the same interval rule as the shared panel.
			l.push(gridFillCS2);
			l.pushFillX("Rake Pattern");
			mPatternBtnGroup = new ButtonGroup();
			int row = 2;
			for(int i =0; i< pattern.size(); i++) {
				String text = pattern.get(i);
				JRadioButton btn = new JRadioButton(text);
				btn.setActionCommand(text);
				l.add(btn, gridLeft);
				if ( (i+1) % (  pattern.size() / row  )  == 0) l.newline();
				mPatternBtnGroup.add(btn);
			}
			mPatternBtnGroup.getElements().nextElement().setSelected(true);
			l.pop();
			l.newline();
			
			l.pushNoFill("Alignment");
			mAlignGroup = new ButtonGroup();
			for(String text : ALIGNMENT) {
				JRadioButton btn = new JRadioButton(text);
				btn.setActionCommand(text);
				l.add(btn);
				mAlignGroup.add(btn);			
			}
			mAlignGroup.getElements().nextElement().setSelected(true);
			l.pop();
			
			l.pushFill("Modifier");
			mMinRakeWidth = new JCheckBox("Minimum Rake Width");
			l.add(mMinRakeWidth, gridLeft);
			l.pop();
			l.newline();
			
			l.pushNoFill();
			JButton applyBtn = new JButton("Apply");
			applyBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Rakes only the chosen end; end.equals("Fixed") turns the Fixed/Free radio
					// choice into the isFixedSide flag passed to rake.
					String end = getSelectedEnd();
					String pattern = getSelectedPattern();
					OrbitIO.getBundleMonitor().setActive(false);
					Cp.exec("com.velvevik.orbit.automation.router.BundleRakeFactory.rake(OrbitIO.getCurDb(), \"%s\", %b, \"%s\", %b, \"%s\")", 
							new Object[] {mBundle.getKeyStr(), end.equals("Fixed"),  pattern, mMinRakeWidth.isSelected(), getSelectedAlignment() });
					OrbitIO.getBundleMonitor().setActive(true);
					// The view refresh follows the monitor re-enable, so the redraw shows the
					// finished rake.
					OrbitIO.getApp().refreshCurrentView(false);
				}
			});
			JButton resetBtn = new JButton ("Reset");
			resetBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
				OrbitIO.getBundleMonitor().setActive(false);
				// Runs recoverRake as a Cp command with no arguments, wrapped in the same monitor
				// toggle and refresh as Apply.
				Cp.exec("com.velvevik.orbit.automation.router.BundleRakeFactory.mLastDialog.recoverRake()", new Object[] {});
				OrbitIO.getBundleMonitor().setActive(true);
				OrbitIO.getApp().refreshCurrentView(false);
				}
			});
			l.add(applyBtn, GridBagManager.RIGHT);
			l.add(resetBtn, GridBagManager.RIGHT);
			pack();
			setMinimumSize(getPreferredSize());
			UIUtil.center(this);
		}
		
		/**
		 * Each getter returns the action command of the selected button in its group, or null if
		 * none is selected. Every group starts with its first button selected, so after
		 * construction a value is returned.
		 */
		public String getSelectedEnd() {
			Enumeration<AbstractButton> btns = mEndBtnGroup.getElements();
			while (btns.hasMoreElements()) {
				AbstractButton btn = btns.nextElement();
				if (btn.isSelected()) {
					return btn.getActionCommand();
				}
			}
			return null;
		}
		public String getSelectedPattern() {
			Enumeration<AbstractButton> btns = mPatternBtnGroup.getElements();
			while (btns.hasMoreElements()) {
				AbstractButton btn = btns.nextElement();
				if (btn.isSelected()) {
					return btn.getActionCommand();
				}
			}
			return null;
		}
		public String getSelectedAlignment() {
			Enumeration<AbstractButton> btns = mAlignGroup.getElements();
			while (btns.hasMoreElements()) {
				AbstractButton btn = btns.nextElement();
				if (btn.isSelected()) {
					return btn.getActionCommand();
				}
			}
			return null;
		}
		/**
		 * Rebuilds the bundle from the snapshot: it loads the saved connections and both end
		 * patterns into the InteractiveBundleCreator, restores the saved path, and re-adds the
		 * bundle to the database.
		 */
		public void recoverRake() {
			InteractiveBundleCreator ibr = InteractiveBundleCreator.show();
			Bundle bundle = mBundle;
			ibr.mBundle = bundle;
			ibr.mActive = mBakSchedConn;
			ibr.mFromPattern = mBakFixedEndRake;
			ibr.mToPattern = mBakFreeEndRake;
			// The creator's layer list is cleared and refilled from the bundle's current layers.
			ibr.mLayerList.clear();
			bundle.getLayers().stream().forEach(l-> ibr.mLayerList.add(l));
			// The path restore and re-add form one named history step, and try-with-resources
			// closes the transaction even if addBundleToDb throws.
			try (DbHistory.DbTransaction trans   = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Editing Rake Pattern")  ){
				ibr.mBundle.setPath(mBakPath);
				ibr.addBundleToDb();
			}
			// Taking a fresh snapshot makes the restored state the baseline for the next Reset and
			// for zooming.
			backup(bundle);
		}
	}
	

	
	/**
	 * Builds one menu item per factory pattern for the chosen end; the Default entry is not
	 * offered here.
	 */
	public static JMenu getRakePatternMenu (InteractiveBundleCreator ibr, boolean isFixedSide) {
		String name = isFixedSide? "Fixed End" : "Free End";
		JMenu menu = new JMenu( "Rake Pattern " + name);
		for (String pattern : BundleRakeFactory.RAKE_PATTERN) {
			menu.add(getMenuItem(pattern, ibr, isFixedSide));
		}
		return menu;
	}
	
	/**
	 * Returns null when the factory has no sorter for the given name; otherwise the action carries
	 * that sort order.
	 */
	public static JMenuItem getMenuItem (String name, InteractiveBundleCreator ibr, boolean isFixedSide) {
		RakeMenuAction rakeAction = new RakeMenuAction(name, ibr, isFixedSide);
		String[] sorter = BundleRakeFactory.getSorter(name);
		if (sorter == null) {
			return null;
		}
		rakeAction.setSorter(sorter);
		return new JMenuItem(rakeAction);
	}
	
	static class RakeMenuAction extends AbstractAction {
		InteractiveBundleCreator mIbr;
		boolean mIsFixedSide;
		String[] mSortOrder;
		public RakeMenuAction(String name, InteractiveBundleCreator ibr, boolean isFixedSide) {
			super(name);
			mIbr = ibr;
			mIsFixedSide = isFixedSide;
		}
		public void setSorter(String[] order) {
			mSortOrder = order;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Sorting needs both an active connection list and a bundle on the creator.
			if (mIbr.mActive == null || mIbr.mBundle == null) return;
			ArrayList<APoint2D> pts;
			if (mIsFixedSide) {
				pts = mIbr.mFromPattern;
			} else {
				pts = mIbr.mToPattern;
			}
			// The end's pattern must hold at least two points.
			if ( pts == null || pts.size() < 2 ) {
				return;
			}
			
			Bundle bundle = mIbr.mBundle;
			APair<ArrayList<APoint2D>,APoint2D> locs = bundle.getBundleFFPins(mIsFixedSide); 
			// The current location is the path's first point for the fixed end and its last point
			// for the free end, or the creator's last location when that point is null.
			APoint2D curLoc = mIsFixedSide ? bundle.getPath().getFirstPoint() : bundle.getPath().getLastPoint();
			if (curLoc == null) {
				curLoc = mIbr.mLastLoc;
			}
			
			ALine mySeqBar = BundleRakeUtil.getSeqBar(bundle, mIsFixedSide, curLoc, locs.first);
			// Both the active list and its backup copy are sorted with the same sequence bar and
			// order, so the two stay in the same sequence.
			BundleRakeFactory.activeSort(mIbr.mActive, mySeqBar, mSortOrder, mIsFixedSide);
			BundleRakeFactory.activeSort(mIbr.mActiveBak, mySeqBar, mSortOrder, mIsFixedSide);
			OrbitIO.getApp().refreshCurrentView(false);
		}
	}
	
}
