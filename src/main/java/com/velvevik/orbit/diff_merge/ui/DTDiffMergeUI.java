/*
 * Lets the user pick two devices in the current Db and compare them, then opens an interactive
 * merge window on the result. A path or device request goes through the setup dialog, which is
 * kept in a static field and reused for the same Db. After the user confirms, a DTDiffMerge built
 * from the two devices or their templates runs its comparison and is handed to the merge window.
 * Nested dialogs edit lists of regular-expression exclude filters, save them to text files and
 * load them back. Static comparators and filter helpers sort diffs and drop the ones whose
 * description matches an exclude pattern.
 */
package com.velvevik.orbit.diff_merge.ui;

import static com.velvevik.acl.ui.GridBagManager.FILLALL;
import static com.velvevik.acl.ui.GridBagManager.FILLALL_REMAINX;
import static com.velvevik.acl.ui.GridBagManager.FILLX;
import static com.velvevik.acl.ui.GridBagManager.LEFT;
import static com.velvevik.acl.ui.GridBagManager.LEFT_REMAINX;
import static com.velvevik.acl.ui.GridBagManager.RIGHT;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.FileLineCounter;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AList;
import com.velvevik.acl.ui.AListModel;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.diff_merge.Compare;
import com.velvevik.orbit.diff_merge.DTDiffMerge;
import com.velvevik.orbit.ui.DeviceChooser.DCComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DTDiffMergeUI
{
	private DTDiffMergeUI() {}

	// Action that opens the compare/merge setup for the current Db.
	public static Action getAction()
	{
		// The action reads the current Db each time it fires, not when it is created, so one
		// instance can serve across Db changes.
		return new AbstractAction("Compare/Merge Devices...") {
			public void actionPerformed(ActionEvent e)
			{
				diff(OrbitIO.getCurDb());
			}

			@Override
			public boolean isEnabled()
			{
				// isEnabled is worked out again on every query, so the action turns itself off
				// while no Db is open without anyone having to update it.
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}
		};
	}

	// Choose two designs and merge.
	public static void diff(Db db)
	{
		// Null devices mean the setup dialog keeps what it last showed for this Db, or starts
		// empty when there is nothing to reuse.
		diff(db, (Device)null, (Device)null);
	}

	// Diff given design paths.
	public static void diff(Db db, String origPath, String updatedPath)
	{
		if (db == null) {
			ALog.logError("No Db specified.");
			return;
		}

		// Find original design.
		Device o;
		// A null path skips the lookup, so it reports the same error as a path that resolves to
		// nothing. The message then shows 'null' as the path.
		o = (origPath == null) ? null : Device.fromPath(db, origPath);
		if (o == null) {
			ALog.logError("Original device path '%s' is invalid.", origPath);
			return;
		}

		// Find updated design.
		Device u;
		u = (updatedPath == null) ? null : Device.fromPath(db, updatedPath);
		if (u == null) {
			ALog.logError("Updated device path '%s' is invalid.", updatedPath);
			return;
		}

		// Diff given devices
		diff(db, o, u);
	}

	// Let the user confirm the devices and options, then diff them.
	public static void diff(Db db, Device orig, Device updated)
	{
		final Window appWin = OrbitIO.getMainWindow();

		// The setup dialog is reused when it belongs to this Db and the requested devices fit what
		// it already holds. Otherwise a new one replaces the cached instance, so the user's option
		// choices live only as long as the device pair stays the same.
		DiffSetupDlg dlg;
		// If previous setup was done with the same Db...
		if (sPrevDiffSetupDlg != null && sPrevDiffSetupDlg.getDb() == db) {
			// If the previous dialog was for the same designs as given then keep it.
			// IE, the given designs match the previously used designs, so reuse the setup instance.
			// Null designs mean "Resuse as is, subject to Db being valid".
			boolean keepD =
				orig == null && updated == null &&
				sPrevDiffSetupDlg.getOrigDevice() != null &&
				sPrevDiffSetupDlg.getOrigDevice().getDb() == db &&
				sPrevDiffSetupDlg.getUpdatedDevice() != null &&
				sPrevDiffSetupDlg.getUpdatedDevice().getDb() == db ||
				sPrevDiffSetupDlg.getOrigDevice() == orig &&
				sPrevDiffSetupDlg.getUpdatedDevice() == updated;

			// && binds tighter than ||, so keepD is true in two cases. The first is when both
			// arguments are null and both previous devices exist in this Db. The second is when
			// the given devices are the very same references as before. Example: diff(db) after a
			// run on A and B reuses the dialog with A and B, and diff(db, A, B) also reuses it.
			// diff(db, A, C) builds a new dialog.
			if (keepD) {
				// Reuse designs from previous run.
				dlg = sPrevDiffSetupDlg;
			}
			else {
				// Designs don't match those from before.

				// Create new setup instance.
				dlg = new DiffSetupDlg(db, appWin);
				dlg.setOrigDevice(orig);
				dlg.setUpdatedDevice(updated);
				sPrevDiffSetupDlg = dlg;
			}
		}
		else {
			// Instance is null or for different db, cannot reuse it, create new instance.

			// Create new setup instance.
			dlg = new DiffSetupDlg(db, appWin);
			dlg.setOrigDevice(orig);
			dlg.setUpdatedDevice(updated);
			sPrevDiffSetupDlg = dlg;
		}

		// A cancelled or Esc-closed dialog leaves mUserOked false, so nothing is compared.
		if ( ! dlg.doModal() ) return;

		// The devices are read back because the user may have changed either chooser in the
		// dialog. The Compare button is only enabled when both are set.
		orig = dlg.getOrigDevice();
		updated = dlg.getUpdatedDevice();

		DTDiffMerge merger;
		// In template mode each device is swapped for its own template, and the templates are
		// merged instead of the instances.
		if( dlg.getIsCompareTemplate() ){
			merger = new DTDiffMerge(orig.getTemplate(), updated.getTemplate());
		}else{
			merger = new DTDiffMerge(orig, updated);
		}

		// Nothing is shown when the comparison reports failure. Hierarchy compression is applied
		// only after a successful compare.
		if ( ! merger.compare() ) return;
		
		if( dlg.getIgnoreCompressedHierarchy() ){
			merger.processHierarchyCompression();
		}
		
		// Interactivley merge.
		showUi(appWin, merger);
	}
	/**
	 * Cached setup dialog, replaced whenever diff(Db, Device, Device) cannot reuse it.
	 */
	private static DiffSetupDlg sPrevDiffSetupDlg = null;
	
	public static void showUi(Component owner, DTDiffMerge merger)
	{
		// Callers may pass a merger that has not run yet. The result of this compare is not
		// checked, so the window opens either way.
		if ( ! merger.getDiffRun() ){
			// Run the comparison if it has not been run yet.
			merger.compare();
		}
		ALog.logInfo("Preparing Diff UI...");
		final InteractiveMergeUI dlg = new InteractiveMergeUI(owner, merger);
		dlg.setVisible(true);
		ALog.logInfo("Diff UI is ready.");
	}

	// Filters for read/write plain text files.
	public static final AFileFilter FF_TEXTFILE = AFileFilter.TXT;



	/////////////////////////////////////////////////////////////////////////////
	protected static class FilterSet
	{
		/**
		 * Live pattern list. getAll returns this list itself, so changes made through it bypass
		 * updated() and leave the timestamp unchanged.
		 */
		protected LinkedList<Pattern> mPatterns = new LinkedList<Pattern>();
		/**
		 * Milliseconds since the epoch of the last clear or addAll, or 0 if neither has run.
		 * Callers can compare it with an older value to see whether the filters changed.
		 */
		protected long mLastModified = 0;

		public long getLastModified()
		{
			return mLastModified;
		}

		public void clear()
		{
			mPatterns.clear();
			updated();
		}

		public void addAll(Collection<? extends Pattern> patterns)
		{
			mPatterns.addAll(patterns);
			updated();
		}

		public int size()
		{
			return mPatterns.size();
		}

		public Collection<Pattern> getAll()
		{
			return mPatterns;
		}

		protected void updated()
		{
			// Stamps the current wall-clock time. Two changes within the same millisecond get
			// equal stamps.
			mLastModified = new Date().getTime();
		}
	}



	/////////////////////////////////////////////////////////////////////////////
	public static class DiffSetupDlg extends DbDialog
	{
		protected DCComponent mDTOrig;
		protected DCComponent mDTUpdated;

		private CompareLevelPanel mCompareLevelPanel;

		private OptionsPanel mOptionsPanel;
		
		protected JButton mBtnOk;

		protected JLabel mStatus;

		// User's template filter, shared by both choosers so the
		// browse selection stays consistent between the two designs.
		protected APair<String, String> mUserTemplateFilter = null;

		/**
		 * Set only by the Compare button. addNotify resets it whenever the dialog becomes
		 * displayable again.
		 */
		protected boolean mUserOked = false;

		public DiffSetupDlg(Db db, Component owner)
		{
			// The GridBagManager fills the content pane row by row. newline ends a row, and
			// push/pop open and close a titled sub-panel around the panels added between them.
			super(db, owner);
			setTitle("Compare and Merge Devices");
			final GridBagManager l = GridBagManager.layout((Container)getContentPane());

			l.add("Original:");
			mDTOrig = (DCComponent)l.add(new DCComponent(db), FILLX);
			mDTOrig.addUpdateListener(mChooserUpdateListener);
			l.newline();
	
			l.add("Updated:");
			mDTUpdated = (DCComponent)l.add(new DCComponent(db), FILLX);
			mDTUpdated.addUpdateListener(mChooserUpdateListener);
			l.newline();
			
			l.push("Compare", FILLALL);
			this.mCompareLevelPanel = (CompareLevelPanel)l.add(new CompareLevelPanel(), FILLALL);
			
			this.mCompareLevelPanel.setToolTipText("Compare the device templates.  Ignore differences in instance level.");
			
			l.pop();
			
			l.push("Options", FILLALL_REMAINX);
			this.mOptionsPanel = (OptionsPanel)l.add(new OptionsPanel(), FILLALL);
			
			this.mOptionsPanel.setToolTipText("Ignore differences where device hierarchy has been replaced by pins");
			
			l.pop();

			l.newline();

			l.pushFillXRemainX();
			mStatus = (JLabel)l.add(new JLabel(), FILLX);
			mBtnOk = (JButton)l.add(new JButton("Compare"), RIGHT);
			mBtnOk.addActionListener(mOK);
			JButton btnCancel = (JButton)l.add(new JButton("Cancel"), RIGHT);
			l.pop();

			// Esc and the Cancel button close the dialog without setting mUserOked. The Compare
			// button is made the default button.
			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);

			pack();

			UIUtil.center(this);

			// Runs once with empty choosers so Compare starts disabled until the caller or the
			// user supplies both devices.
			enableControls();
		}


		public void setOrigDevice(Device t)
		{
			mDTOrig.setDevice(t);
		}

		public Device getOrigDevice()
		{
			return mDTOrig.getDevice();
		}

		public void setUpdatedDevice(Device t)
		{
			mDTUpdated.setDevice(t);
		}

		public Device getUpdatedDevice()
		{
			return mDTUpdated.getDevice();
		}

		protected boolean getIsCompareTemplate(){
			return this.mCompareLevelPanel.isCompareTemplate();
		}
		
		public boolean getIgnoreCompressedHierarchy(){
			return this.mOptionsPanel.isIgnorecompressedhieararchy();
		}
		
		/**
		 * setVisible blocks on a modal dialog until it closes, so the flag read afterwards holds
		 * the user's choice from this showing.
		 */
		public boolean doModal()
		{
			setModal(true);
			setVisible(true);
			return mUserOked;
		}

		@Override
		public void addNotify()
		{
			super.addNotify();

			// Resets the result each time a cached dialog is shown again, so an OK from an earlier
			// run is not reported for a later cancel.
			mUserOked = false;
		}

		protected ActionListener mOK = 
			new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				mUserOked = true;
				UIUtil.closeWindow(DiffSetupDlg.this);
			}
		};



		protected static class CompareLevelPanel extends JPanel{
			
			protected AButtonGroup mBgCompareLevel = new AButtonGroup();
			protected JRadioButton devTButton;
			protected JRadioButton devInstButton;
			
			public CompareLevelPanel(){
				GridBagManager l = new GridBagManager(this);
				
				// The two radio buttons go into one AButtonGroup below, which decides which one
				// stays selected. isCompareTemplate reads only the Template button.
				this.devInstButton = new JRadioButton("Instance");
				this.devInstButton.setToolTipText("Compate the device instances");
				this.devInstButton.setSelected(true);
				l.add( this.devInstButton, LEFT.insets(0) );
				l.newline();
				
				this.devTButton = new JRadioButton("Template");
				this.devTButton.setToolTipText("Compare the device templates");
				this.devTButton.setSelected(true);
				l.add(this.devTButton, LEFT.insets(0) );
				l.newline();
				
				// Group so only one is selected.
				this.mBgCompareLevel.add(devInstButton);
				this.mBgCompareLevel.add(devTButton);
				
				l.addFillX();
				l.addFillY();
				// Fixing the minimum at the preferred size keeps the radio buttons from being
				// clipped when the dialog shrinks.
				setMinimumSize(getPreferredSize());
			}
			
			/**
			 * Any state other than Template selected is treated as an instance comparison.
			 */
			public boolean isCompareTemplate(){
				return this.devTButton.isSelected();
			}
		}
		protected static class OptionsPanel extends JPanel{
			
			protected JCheckBox mCbIgnoreCompressedHierarchy;
			
			public OptionsPanel(){
				GridBagManager l = new GridBagManager(this);
				mCbIgnoreCompressedHierarchy = (JCheckBox)l.add(new JCheckBox("Ignore compressed hieararchy"), LEFT_REMAINX);
				mCbIgnoreCompressedHierarchy.setToolTipText("Ignore differences where device hierarchy has been replaced by pins");
				l.newline();

				l.addFillX();
				l.addFillY();
				setMinimumSize(getPreferredSize());
			}
			public boolean isIgnorecompressedhieararchy(){
				return this.mCbIgnoreCompressedHierarchy.isSelected();
			}
			
		}

		protected DCComponent.UpdateListener mChooserUpdateListener = 
			new DCComponent.UpdateListener() {
			// Called before a chooser opens its browse dialog. With no saved filter yet, the
			// chooser keeps its own default.
			public void initBrowse(DCComponent dtc)
			{
				// Restore the user's chooser filter settings in the browse dialog,
				// so they stay consistent when switching between the two designs.
				if (mUserTemplateFilter != null)
					dtc.setUserFilter(mUserTemplateFilter);
			}

			public void deviceUpdated(DCComponent dtc)
			{
				// Every device change records the chooser's current filter, then rechecks whether
				// Compare may be enabled.
				mUserTemplateFilter = dtc.getUserFilter();
				enableControls();
			}
		};


		protected void enableControls()
		{
			// Both choosers must hold a device. This is the only guard that keeps diff from
			// reaching getTemplate or DTDiffMerge with a null device.
			boolean b = mDTOrig.getDevice() != null &&
				mDTUpdated.getDevice() != null;
			mBtnOk.setEnabled(b);
		}
	}



	/////////////////////////////////////////////////////////////////////////////
	public static class FilterSetupDlg extends ADialog
	{
		/**
		 * Source of the initial list only. Edits go to mPatterns and are read back through
		 * getFilters, so the FilterSet itself is not changed by this dialog.
		 */
		protected FilterSet mInitialFilters;
		protected AList<Pattern> mLstPatterns;
		protected JButton mBtnOk;
		protected JButton mBtnCancel;
		protected AListModel<Pattern> mPatterns;
		protected boolean mUserOked = false;

		public FilterSetupDlg(Component owner, FilterSet initialFilters)
		{
			super(owner);
			setTitle("Exclude Filters");

			mInitialFilters = initialFilters;
			final GridBagManager l = GridBagManager.layout((Container)getContentPane());

			l.add("Exclude differences matching:");
			l.newline();

			mPatterns = new AListModel<Pattern>();
			mLstPatterns = new AList<Pattern>(mPatterns);
			mLstPatterns.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mLstPatterns.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e)
				{
					enableControls();
				}
			});

			final JScrollPane spPatterns = new JScrollPane(mLstPatterns);
			// A fixed preferred size gives the list room for about a dozen rows before scrolling,
			// whatever the patterns' lengths.
			spPatterns.setPreferredSize(new Dimension(100, 200));
			l.add(spPatterns, FILLALL);

			l.newline();
			l.pushFillX();

			// Buttons in a new row.
			final Insets noMargins = new Insets(0, 0, 0, 0);
			((JButton)l.add(new JButton(mAdd)))
				.setMargin(noMargins);
			((JButton)l.add(new JButton(mEdit)))
				.setMargin(noMargins);
			((JButton)l.add(new JButton(mDelete)))
				.setMargin(noMargins);

			l.addFillX(12);
			(  (JButton)l.add(new JButton(mClear)))
			.setMargin(noMargins);
			l.addFillX(12);

			final JButton btnSave = (JButton)l.add(new JButton(mSave));
			btnSave.setMargin(noMargins);
			final Font btnFont = btnSave.getFont();
			// Save and Load are drawn two points smaller than the other buttons, with the same
			// font family and style.
			final float littleSize = btnFont.getSize() - 2;
			final Font littleBtnFont = btnFont.deriveFont(littleSize);
			btnSave.setFont(littleBtnFont);
			final JButton btnLoad = (JButton)l.add(new JButton(mLoad));
			btnLoad.setMargin(noMargins);
			btnLoad.setFont(littleBtnFont);

			l.popNl();
			l.pushFillXRemainX();
			l.addFillX();
			mBtnOk = (JButton)l.add(new JButton("OK"), RIGHT);
			mBtnOk.addActionListener(mOK);
			JButton btnCancel = (JButton)l.add(new JButton("Cancel"), RIGHT);
			l.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);

			pack();
			setMinimumSize(getPreferredSize());

			UIUtil.center(this);

			// The model is filled after pack, so the layout size does not depend on the pattern
			// text.
			mPatterns.setContents(mInitialFilters.getAll());

			enableControls();
		}

		public boolean doModal()
		{
			setModal(true);
			setVisible(true);
			return mUserOked;
		}

		public List<Pattern> getFilters()
		{
			// Returns the model's list of compiled patterns in display order. It reflects the OK'd
			// edits only when doModal returned true.
			return mPatterns.getList();
		}

		protected ActionListener mOK = 
			new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				mUserOked = true;
				UIUtil.closeWindow(FilterSetupDlg.this);
			}
		};

		protected void enableControls()
		{
			// OK is always allowed, because an empty filter list is valid. Edit and Delete need a
			// selected row.
			mBtnOk.setEnabled(true);

			boolean patternSelected = mLstPatterns.getSelectedIndex() >= 0;
			mEdit.setEnabled(patternSelected);
			mDelete.setEnabled(patternSelected);
		}

		protected Action mAdd = new AbstractAction("Add...") {
			public void actionPerformed(ActionEvent e)
			{
				final PatternEditDlg d = new PatternEditDlg(FilterSetupDlg.this, null);
				if (d.doModal()) {
					// d.getPattern is used only on OK. A cancelled add would return the null
					// pattern the dialog was built with.
					mPatterns.addItem(d.getPattern());
					enableControls();
				}
			}
		};

		protected Action mEdit = new AbstractAction("Edit...") {
			public void actionPerformed(ActionEvent e)
			{
				int idx = mLstPatterns.getSelectedIndex();
				// Action events can arrive without a selection, for example from a keyboard
				// binding, so a missing row is ignored.
				if (idx < 0) return;

				Pattern p = mPatterns.getElementAt(idx);
				PatternEditDlg d = new PatternEditDlg(FilterSetupDlg.this, p);

				if (d.doModal()) {
					// Replaces the row in place, so the pattern keeps its position in the list.
					mPatterns.setItemAt(idx, d.getPattern());
					enableControls();
				}
			}
		};

		protected Action mDelete = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e)
			{
				int i  = mLstPatterns.getSelectedIndex();
				if  (i < 0) return;
				mPatterns.removeItem(i);
				enableControls();
			}
		};

		protected Action mClear = new AbstractAction("Clear") {
			public void actionPerformed(ActionEvent e)
			{
				String msg = "Do you want to delete all filter patterns?";
				// showConfirmDialog returns 0 for Yes. Any other answer, including closing the
				// box, keeps the list.
				if (0 != JOptionPane.showConfirmDialog(
						FilterSetupDlg.this, msg, "Confirm Clear", JOptionPane.YES_NO_OPTION))
					return;
				mPatterns.clear();
			}
		};

		protected Action mSave = new AbstractAction("Save...") {
			public void actionPerformed(ActionEvent e)
			{
				AFileChooser fc = new AFileChooser();
				fc.setFileFilter(FF_TEXTFILE);

				// Only a zero result from the chooser goes on to write the file.
				if (0 != fc.showSaveDialog(FilterSetupDlg.this)) return;

				File file = fc.getSelectedFile();
				// Writes one pattern source per line, the format Load reads back. An existing file
				// is overwritten, and try-with-resources closes the writer even when writing
				// fails.
				try (PrintWriter out = new PrintWriter(file)) {
					for (Pattern p : mPatterns.getList()) {
						out.println(p.pattern());
					}
				}
				catch (Exception ex) {
					ALog.logError(ex, "Error writing file '%s'.", file.toString());
					JOptionPane.showMessageDialog(FilterSetupDlg.this,
							ex.getMessage(), "Error Writing File", JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		protected Action mLoad = new AbstractAction("Load...") {
			public void actionPerformed(ActionEvent e)
			{
				AFileChooser fc = new AFileChooser();
				fc.setFileFilter(FF_TEXTFILE);

				if (0 != fc.showOpenDialog(FilterSetupDlg.this)) return;

				File file = fc.getSelectedFile();

				// The line count is checked before parsing so that opening an unrelated large text
				// file by mistake asks first. Up to 10 lines load without a prompt.
				long lines = FileLineCounter.countLines(file);
				if (lines > 10) {
					String msg = String.format("The file '%s' " +
							"contains %d lines, are you sure you want to read each line as an exclusion pattern?",
							file.getPath(), lines);
					if (0 != JOptionPane.showConfirmDialog(
							FilterSetupDlg.this, msg, "Confirm Read", JOptionPane.YES_NO_OPTION))
						return;
				}

				try (LineNumberReader reader = new LineNumberReader(new FileReader(file))) {
					for (String s = reader.readLine(); s != null; s = reader.readLine()) {
						// Blank and whitespace-only lines are skipped, so spacing in a saved file
						// does not produce empty patterns. Other lines are compiled exactly as
						// written, leading spaces included.
						if (s.isEmpty() || s.trim().length() == 0) continue;
						// Loaded patterns are appended after the existing ones. Nothing is cleared
						// first, and duplicates are not removed.
						addPattern(file, reader, s);
					}
				}
				catch (Exception ex) {
					ALog.logError(ex, "Error reading file '%s'.", file.toString());
					JOptionPane.showMessageDialog(FilterSetupDlg.this,
							ex.getMessage(), "Error Reading File", JOptionPane.ERROR_MESSAGE);
				}
			}

			private void addPattern(File file, LineNumberReader reader, String s)
			{
				try {
					mPatterns.addItem(Pattern.compile(s));
				}
				catch (PatternSyntaxException pse) {
					ALog.logError(
							"Pattern syntax error on line %d of file '%s'.\n%s",
							reader.getLineNumber(), file.getPath(), pse.getMessage());
				}
			}
		};
	}



	/////////////////////////////////////////////////////////////////////////////
	/**
	 * A dialog that allows user to enter a pattern.
	 */
	public static class PatternEditDlg extends ADialog
	{
		protected JTextField mTxtPattern;
		protected boolean mUserOked = false;
		protected Pattern mPattern = null;

		public PatternEditDlg(Window owner, Pattern pattern)
		{
			super(owner);
			setTitle(pattern == null ? "Add Pattern" : "Edit Pattern");
			// Document-modal blocks only the owner's window hierarchy, here the filter dialog and
			// its owner, while setVisible waits in doModal.
			setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

			// Starts as the pattern being edited, or null for Add. It is replaced only by a
			// successful compile, so a cancel leaves getPattern returning the starting value.
			mPattern = pattern;

			final GridBagManager l = GridBagManager.layout((Container)getContentPane());

			JLabel lblPattern = (JLabel)l.add("Pattern:");
			mTxtPattern = (JTextField)l.add(new JTextField(20), FILLX);
			lblPattern.setLabelFor(mTxtPattern);
			l.add(new APatternHelpButton(), RIGHT);

			l.newline();

			l.pushFillXRemainX();
			l.addFillX();
			final JButton btnOk = (JButton)l.add(new JButton("OK"), RIGHT);
			btnOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					try {
						// A blank or whitespace-only entry is rejected before compiling and the
						// dialog stays open. Non-blank text is compiled untrimmed.
						if (mTxtPattern.getText().trim().length() == 0) {
							JOptionPane.showMessageDialog(PatternEditDlg.this, "No pattern specified.", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
							return;
						}
						mPattern = Pattern.compile(mTxtPattern.getText());
					}
					catch (PatternSyntaxException pse) {

						String s = pse.getMessage();
						// The syntax error message is shown in a monospaced text area, so the
						// caret line that marks the error position lines up under the pattern. The
						// transparent background blends the area into the message box.
						JTextArea m = new JTextArea(s);
						m.setFont(new Font("Monospaced", Font.PLAIN, m.getFont().getSize()));
						m.setFocusable(false);
						m.setOpaque(false);
						m.setBackground(new Color(0, 0, 0, 0));
						JOptionPane.showMessageDialog(PatternEditDlg.this, m, "Invalid Entry", JOptionPane.ERROR_MESSAGE);

						return;
					}
					mUserOked = true;
					UIUtil.closeWindow(PatternEditDlg.this);
				}
			});
			final JButton btnCancel = (JButton)l.add(new JButton("Cancel"), RIGHT);
			l.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);

			pack();
			setMinimumSize(getPreferredSize());

			UIUtil.center(this);

			if (mPattern != null) mTxtPattern.setText(mPattern.pattern());
		}

		public boolean doModal()
		{
			// No setModal call here, because the modality type set in the constructor already
			// makes setVisible block until the dialog closes.
			setVisible(true);
			return mUserOked;
		}

		public Pattern getPattern() { return mPattern; }
	}



	/////////////////////////////////////////////////////////////////////////////
	/**
	 * These routines are used for sorting/grouping types of differences.
	 * <p>
	 * Compare by classname.
	 */
	public static final Comparator<Class<?>> DiffTypeCompare = new Comparator<Class<?>>() {
		public int compare(Class<?> a, Class<?> b)
		{
			// Only the simple name is used, so two diff classes with the same name in different
			// packages sort as equal.
			return a.getSimpleName().compareTo(b.getSimpleName());
		}
	};

	/**
	 * Compare diff type first, so diffs of like type are grouped together.
	 * Then compare by db object, for same diffs on same thing are together.
	 * Then compare by modified type.
	 * Then compare by desc str.
	 */
	public static final Comparator<Compare.Diff<?>> DiffCompare = new Comparator<Compare.Diff<?>>() {
		public int compare(Compare.Diff<?> a, Compare.Diff<?> b)
		{
			int r;
			// Four keys in turn: diff class, owning object, modified type's full class name, then
			// description. Example: two diffs of the same class on the same owner and modified
			// type are ordered by description, so "Pin A" sorts before "Pin B".
			r = DiffTypeCompare.compare(a.getClass(), b.getClass());
			if (r != 0) return r;
			DbObject ownerA = a.getOwner();
			DbObject ownerB = b.getOwner();
			// Uses the DbObject's own ordering. Owners and modified types must be non-null,
			// because this comparison does not guard against null.
			r = ownerA.compareTo(ownerB);
			if (r != 0) return r;
			Class<?> modifiedA = a.getModifiedType();
			Class<?> modifiedB = b.getModifiedType();
			r = modifiedA.getName().compareTo(modifiedB.getName());
			if (r != 0) return r;
			return a.getDesc().compareTo(b.getDesc());
		}
	};


	/**
	 * A convenice routine to apply filters to a collection of diffs.
	 */
	public static void applyFilters(Collection<Compare.Diff<?>>all, Collection<Pattern> exclude, List<Compare.Diff<?>> filtered)
	{
		applyFilters(all.iterator(), exclude, filtered);
	}

	/**
	 * Apply exclude filters to given input,
	 * add result to given output.
	 */
	public static void applyFilters(Iterator<Compare.Diff<?>>all, Collection<Pattern> exclude, List<Compare.Diff<?>> filtered)
	{
		// The output list is emptied first, so callers can reuse one list for each filtering pass.
		filtered.clear(); // Clear previous entires from output
		// Apply exclude filters.
		FOR_DIFF:
			for (Compare.Diff<?> d : AUtil.getIterable(all)) {
				// A diff is dropped when any exclude pattern matches its whole description. An
				// empty exclude collection keeps every diff, in input order.
				if (anyMatches(d.getDesc(), exclude)) continue FOR_DIFF;
				filtered.add(d);
			}
	}


	public static boolean anyMatches(String s, Collection<Pattern> patterns)
	{
		for (Pattern p : patterns) {
			// matches requires the whole string to match, not a substring. Example: "Pin.*"
			// matches "Pin A added" but not "Added Pin A", which would need ".*Pin.*".
			if (p.matcher(s).matches()) return true;
		}
		// Reached when no pattern matched, including when the collection is empty.
		return false;
	}

}
